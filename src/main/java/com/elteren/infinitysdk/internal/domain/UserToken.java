package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of the registration call.
 */
public class UserToken implements Serializable {

    /**
     * A registration answer of {"ua":"TOKEN1"} ends up as the campaign token TOKEN1.
     */
    @SerializedName("ua")
    private String ua;

    public String getUa() {
        return ua;
    }

    @Override
    public String toString() {
        return "UserToken{" +
                "ua='" + ua + '\'' +
                '}';
    }
}
