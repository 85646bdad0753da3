package com.elteren.infinitysdk.internal.interceptor;

import android.provider.Settings;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AclDataInterceptor extends AppConstants implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Headers are added only when isFreegNeeded(); otherwise the request passes through
        // unchanged.
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            String mua = InfinitySdk.getSdk().getModifiedUserAgent();
            // The modified User-Agent replaces any the request has.
            request = request.newBuilder().header("User-Agent", mua).addHeader("UDID", getUdid()).build();
        }
        return chain.proceed(request);
    }

    private String getUdid() {
        return Settings.System.getString(InfinitySdk.getSdk().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
