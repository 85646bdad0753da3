/*
 * Holds the access-data reply that API.getAccessData fetches from the aclaccessdata endpoint. Gson
 * fills each field from the JSON key in its SerializedName annotation, so Java field names can
 * change freely but the annotation values must match the server keys. It is Serializable, so the
 * nested UserQuota must stay Serializable as well.
 */
package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccessData implements Serializable {

    /**
     * Stays 0 when the key is absent from the JSON, because Gson leaves primitive defaults
     * untouched.
     */
    @SerializedName("error")
    private int error;

    /**
     * Stays null when the reply has no "eu" object, and toString then prints quota=null.
     */
    @SerializedName("eu")
    private UserQuota quota;

    /**
     * Kept as the raw server text and never parsed here.
     */
    @SerializedName("uexp")
    private String nextDate;

    @SerializedName("msisdn")
    private String msisdn;

    @SerializedName("op")
    private String op;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public UserQuota getQuota() {
        return quota;
    }

    public void setQuota(UserQuota quota) {
        this.quota = quota;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }

    @Override
    public String toString() {
        return "AccessData{" +
                "error=" + error +
                ", quota=" + quota +
                ", nextDate='" + nextDate + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", op='" + op + '\'' +
                '}';
    }
}
