package com.elteren.infinitysdk.internal.http;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.rules.RuleAnalyzer;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Chooses the Apache HttpClient for the caller. When there is a best campaign and RuleAnalyzer
 * says traffic should be proxied, it returns a new client routed through the campaign proxy and
 * shows the SDK notification. Otherwise it disables the notification and returns a null client
 * flagged WRAPPER_SAME_CLIENT, telling the caller to keep its own client.
 */
public class InfinityApacheClient extends AppConstants {

    private InfinityApacheClient() {
    }

    /**
     * Builds a new client on every call. The proxy and the credential scope both use the
     * campaign's IP and port, the campaign id is the username, and the password is empty. A
     * non-numeric port throws NumberFormatException back up through getClient.
     */
    private static HttpClient getClientWithProxy(Campaign campaign) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String ip = campaign.getProxy();
        String port = campaign.getPort();

        HttpHost proxy = new HttpHost(ip, Integer.parseInt(port), "http");
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(ip, Integer.parseInt(port)),
                new UsernamePasswordCredentials(campaign.getCmpId(), ""));
        HttpProtocolParams.setUserAgent(httpClient.getParams(), InfinitySdk.getSdk().getModifiedUserAgent());
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        return httpClient;
    }

    public static ApacheClientWrapper getClient() {
        ApacheClientWrapper clientWrapper;
        Campaign campaign = InfinitySdk.getSdk().getBestCampaign();
        if (campaign != null) {
            if (RuleAnalyzer.shouldGoThroughProxy()) {
                // The client is built before the notification is shown, so if building it throws,
                // no notification appears.
                HttpClient client = getClientWithProxy(campaign);
                InfinitySdk.getSdk().showNotification();
                clientWrapper = new ApacheClientWrapper(client, WRAPPER_NEW_CLIENT);
            } else {
                InfinitySdk.getSdk().disableNotification();
                // Same fallback as when there is no campaign: disable the notification and keep
                // the caller's client.
                clientWrapper = new ApacheClientWrapper(null, WRAPPER_SAME_CLIENT);
            }
        } else {
            InfinitySdk.getSdk().disableNotification();
            clientWrapper = new ApacheClientWrapper(null, WRAPPER_SAME_CLIENT);
        }
        return clientWrapper;
    }
}
