/*
 * Gson-mapped record of an API key with its tag and validity window; each field is bound to the
 * JSON key of the same name, and the getters and setters read and write it directly.
 */
package com.evdelia.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiKeyModel {
    @SerializedName("apiKey")
    @Expose
    private String apiKey;
    @SerializedName("apiTag")
    @Expose
    private String apiTag;
    /**
     * Start and end times stay as raw strings; nothing here parses or compares them.
     */
    @SerializedName("startTime")
    @Expose
    private String startTime;
    @SerializedName("endTime")
    @Expose
    private String endTime;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiTag() {
        return apiTag;
    }

    public void setApiTag(String apiTag) {
        this.apiTag = apiTag;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
