package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Usage block of a campaign manifest.
 */
public class Usage implements Serializable {

    /**
     * Data limit in bytes.
     */
    @SerializedName("limit")
    private long limit;

    public long getLimit() {
        return limit;
    }

    /**
     * Equal by limit alone; unlike Plan, a subclass with the same limit also counts as equal. A
     * missing limit reads as 0.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Usage && ((Usage) o).limit == limit;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(limit);
    }

    @Override
    public String toString() {
        return "Usage{" +
                "limit=" + limit +
                '}';
    }
}
