package com.evdelia.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoLinks {
    @SerializedName("urls")
    @Expose
    private List<String> urls;

    /**
     * Null when the response has no urls key.
     */
    public List<String> getUrls() {
        return urls;
    }
}
