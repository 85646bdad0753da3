package com.elteren.infinitysdk.internal.http;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.rules.RuleAnalyzer;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import okhttp3.OkHttpClient;

/**
 * OkHttp counterpart of the Apache chooser, except that it checks only RuleAnalyzer and not
 * whether a best campaign exists. The method is synchronized, so the shared static client and
 * wrapper are reassigned by one caller at a time.
 */
public class InfinityHttpClient extends OkHttpClient {
    private static OkHttpClient client;
    private static InfinityClientWrapper wrapper;

    /**
     * Shows the notification first, then hands back the SDK's shared proxied client rather than
     * building a new one.
     */
    public static OkHttpClient getClientWithProxy() {
        InfinitySdk.getSdk().showNotification();
        return InfinitySdk.getSdk().getOkClientWithProxy();
    }

    public static synchronized InfinityClientWrapper getClient() {
        if (RuleAnalyzer.shouldGoThroughProxy()) {
            client = getClientWithProxy();
            wrapper = new InfinityClientWrapper(client, AppConstants.WRAPPER_NEW_CLIENT);
        } else {
            wrapper = new InfinityClientWrapper(null, AppConstants.WRAPPER_SAME_CLIENT);
            InfinitySdk.getSdk().disableNotification();
        }
        return wrapper;
    }


}
