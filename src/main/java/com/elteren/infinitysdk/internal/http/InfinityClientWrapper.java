package com.elteren.infinitysdk.internal.http;

import okhttp3.OkHttpClient;

/**
 * An OkHttp client and its mode: AppConstants.WRAPPER_NEW_CLIENT (1) for a proxied client,
 * AppConstants.WRAPPER_SAME_CLIENT (2) with no client.
 */
public class InfinityClientWrapper {
    /**
     * Null in mode 2, as when the stored operator has no plan; check getMode first.
     */
    private final OkHttpClient client;
    private final int mode;

    public InfinityClientWrapper(OkHttpClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public int getMode() {
        return mode;
    }
}
