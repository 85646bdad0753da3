/*
 * Builds Retrofit implementations of API in three setups: the SDK's default base URL, a direct
 * no-proxy URL, and a campaign host reached through the proxied client. Each public getter runs a
 * private constructor only for its side effect of assigning a static field, then returns that
 * field. As a result, every call builds a fresh service, and each static holds the most recently
 * built service of its kind. All three setups use lenient Gson, so slightly malformed JSON is
 * still parsed.
 */
package com.elteren.infinitysdk.internal.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.interceptor.AclDataInterceptor;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIImpl extends AppConstants {
    private static API service;
    private static API aclService;
    private static API registerService;

    private APIImpl() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        // The AclDataInterceptor is added to every request made through this default service.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(new AclDataInterceptor())
                .build();

        service = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(InfinitySdk.getSdk().getBaseUrl2())
                .client(okClient)
                .build()
                .create(API.class);
    }

    private APIImpl(String url) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        // Proxy.NO_PROXY makes these calls go straight to the server, bypassing any system proxy.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .build();

        registerService = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(url.contains("http") ? url : "https://" + url)
                .client(okClient)
                .build()
                .create(API.class);
    }

    private APIImpl(Campaign campaign) {
        try {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            String ip = campaign.getProxy();
            // Integer.parseInt throws on a non-numeric port. The catch below then only logs the
            // error, and aclService keeps its previous value, which is null if it was never set.
            String port = campaign.getPort();
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, Integer.parseInt(port))))
                    .addInterceptor(new AclDataInterceptor())
                    .build();

            Log.d("InfinitySDk", "Access data url at apiimpl *********** http://" + campaign.getCmpId() + "/");
            aclService = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl("http://" + campaign.getCmpId() + "/")
                    .client(InfinitySdk.getSdk().getOkClientWithProxy())
                    .build()
                    .create(API.class);
        } catch (Exception e) {
            Log.e("InfinitySdk", "Exception at APIImpl() ------> " + e.getMessage());
        }
    }

    /**
     * A null url selects the default base URL. Any other url behaves exactly like
     * getRegisterService.
     */
    public static API getManifestService(String url) {
        if (url == null) {
            new APIImpl();
            return service;
        } else {
            new APIImpl(url);
            return registerService;
        }
    }

    public static API getRegisterService(String url) {
        new APIImpl(url);
        return registerService;
    }

    /**
     * The result may be null, or a service built for an earlier campaign, if the constructor
     * failed for this campaign.
     */
    public static API getAccessDataService(Campaign campaign) {
        new APIImpl(campaign);
        return aclService;
    }


}
