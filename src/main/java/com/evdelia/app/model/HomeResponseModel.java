package com.evdelia.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeResponseModel {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("campaignId")
    @Expose
    private String campaignId;
    @SerializedName("startDate")
    @Expose
    private String startDate;
    @SerializedName("endDate")
    @Expose
    private String endDate;
    @SerializedName("status")
    @Expose
    private String status;

    public String getName() {
        return name;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }
}
