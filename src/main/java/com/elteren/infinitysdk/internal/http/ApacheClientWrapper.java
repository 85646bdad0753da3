package com.elteren.infinitysdk.internal.http;

import org.apache.http.client.HttpClient;

/**
 * An Apache client and its mode: AppConstants.WRAPPER_NEW_CLIENT (1) for a proxied client,
 * AppConstants.WRAPPER_SAME_CLIENT (2) with no client.
 */
public class ApacheClientWrapper {
    /**
     * Null in mode 2; check getMode before using it.
     */
    private final HttpClient client;
    private final int mode;

    public ApacheClientWrapper(HttpClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    public HttpClient getClient() {
        return client;
    }

    public int getMode() {
        return mode;
    }
}
