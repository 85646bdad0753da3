/*
 * Gson-mapped limits of a user, with the same JSON keys and shape as CampaignLimitModel: a renewal
 * period as text plus total and periodic float limits.
 */
package com.evdelia.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserLimitModel {
    @SerializedName("renewalPeriod")
    @Expose
    private String renewalPeriod;
    @SerializedName("totalLimit")
    @Expose
    private float totalLimit;
    @SerializedName("periodicLimit")
    @Expose
    private float periodicLimit;

    public String getRenewalPeriod() {
        return renewalPeriod;
    }

    public void setRenewalPeriod(String renewalPeriod) {
        this.renewalPeriod = renewalPeriod;
    }

    public float getTotalLimit() {
        return totalLimit;
    }

    public void setTotalLimit(float totalLimit) {
        this.totalLimit = totalLimit;
    }

    public float getPeriodicLimit() {
        return periodicLimit;
    }

    public void setPeriodicLimit(float periodicLimit) {
        this.periodicLimit = periodicLimit;
    }
}
