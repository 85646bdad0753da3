/*
 * Builds the process-wide Retrofit instance for the app's endpoints. Each call assembles a new
 * OkHttp client, but the Retrofit is created only while the static field is null. The client, the
 * ACCESS_DATANULL choice and WelcomeScreenActivity.originalurl in effect on the first call
 * therefore stay fixed for all later calls.
 */
package com.evdelia.app.network;

import android.util.Log;

import com.evdelia.app.WelcomeScreenActivity;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.interceptor.OKInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientInstance {
    private static Retrofit retrofit;

    private RetrofitClientInstance() {
    }

    public static Retrofit getRetrofitInstance() {
        OkHttpClient okClient;
        OkHttpClient.Builder httpClient;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // When ACCESS_DATANULL is false, the SDK's proxied client is copied with newBuilder, which
        // keeps its settings, and it gets the SDK interceptor ahead of the HEADERS logger.
        if (!Constants.ACCESS_DATANULL) {
            okClient = InfinitySdk.getSdk().getOkClientWithProxy();
            httpClient = okClient.newBuilder();
            httpClient.addInterceptor(new OKInterceptor());
            httpClient.addInterceptor(interceptor);
        } else {
            httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(interceptor);
        }


        Log.d("CLIENT", " originalurl + RETROFIT_BASE_URL ----> " + WelcomeScreenActivity.originalurl + Constants.BASE_TWO_LOGIN);
        OkHttpClient client = httpClient.build();
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(WelcomeScreenActivity.originalurl + Constants.RETROFIT_BASE_URL).client(client).addConverterFactory(GsonConverterFactory.create()).build();
        }
        return retrofit;
    }
}
