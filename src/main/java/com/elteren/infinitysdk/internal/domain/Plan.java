package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * An operator's plan in a campaign manifest. Dates are yyyy-MM-dd'T'HH:mm:ss.SSSZ strings.
 */
public class Plan implements Serializable {

    /**
     * Parse with the pattern above; together with ddate this bounds the plan, and a plan already
     * over drops routing and its campaign.
     */
    @SerializedName("adate")
    private String adate;

    @SerializedName("ddate")
    private String ddate;

    /**
     * Bytes, as text; callers parse it.
     */
    @SerializedName("dataAllocated")
    private String dataAllocated;

    public String getAdate() {
        return adate;
    }

    public String getDdate() {
        return ddate;
    }

    public String getDataAllocated() {
        return dataAllocated;
    }

    /**
     * By value, so Campaign.equals can compare the plans map of a stored campaign with a new one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Plan plan = (Plan) o;
        return Objects.equals(adate, plan.adate)
                && Objects.equals(ddate, plan.ddate)
                && Objects.equals(dataAllocated, plan.dataAllocated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adate, ddate, dataAllocated);
    }

    @Override
    public String toString() {
        return "Plan{" +
                "adate='" + adate + '\'' +
                ", ddate='" + ddate + '\'' +
                ", dataAllocated='" + dataAllocated + '\'' +
                '}';
    }
}
