/*
 * Maps the nested "eu" object of the access-data reply, reporting usage against an initial quota
 * with an expiry. Gson binds each field to the key in its SerializedName, and both counters stay 0
 * when their key is missing.
 */
package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserQuota implements Serializable {

    @SerializedName("usage")
    private long usage;

    @SerializedName("expiry")
    private String expiry;

    /**
     * Comes from the "iniu" key and, like usage, is a long, so large counts do not overflow an
     * int.
     */
    @SerializedName("iniu")
    private long initialQuota;

    public long getUsage() {
        return usage;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public long getInitialQuota() {
        return initialQuota;
    }

    public void setInitialQuota(long initialQuota) {
        this.initialQuota = initialQuota;
    }

    /**
     * The usage value is wrapped in quotes here even though it is numeric, so do not parse this
     * output as data.
     */
    @Override
    public String toString() {
        return "UserQuota{" +
                "usage='" + usage + '\'' +
                ", expiry='" + expiry + '\'' +
                ", initialQuota=" + initialQuota +
                '}';
    }
}
