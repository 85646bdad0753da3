package com.elteren.infinitysdk.internal.interceptor;

import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds the modified User-Agent when isFreegNeeded(). On a 403 it posts reStartCampaign() to the UI
 * thread of the SDK's activity.
 */
public class OKInterceptor extends AppConstants implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            if (InfinitySdk.getSdk().isFreegNeeded()) {
                String modifiedUserAgent = InfinitySdk.getSdk().getModifiedUserAgent();
                Request request = chain.request();
                RequestBody requestBody = request.body();
                Headers headers = request.headers();
                Request newRequest;
                // The body is reattached only for methods whose builders take one. Any other
                // method, including DELETE with a body, goes through the plain builder and keeps
                // its original method.
                if (request.method().equalsIgnoreCase("POST")) {
                    newRequest = request.newBuilder().headers(headers).header("User-Agent", modifiedUserAgent).post(requestBody).build();
                } else if (request.method().equalsIgnoreCase("PUT")) {
                    newRequest = request.newBuilder().headers(headers).header("User-Agent", modifiedUserAgent).put(requestBody).build();
                } else if (request.method().equalsIgnoreCase("PATCH")) {
                    newRequest = request.newBuilder().headers(headers).header("User-Agent", modifiedUserAgent).patch(requestBody).build();
                } else {
                    newRequest = request.newBuilder().headers(headers).header("User-Agent", modifiedUserAgent).build();
                }

                Response response = chain.proceed(newRequest);
                if (response.code() != HTTP_STATUS_FORBIDDEN) {
                    Log.d("InfinitySdk","Returning proxy response");
                    return response;
                } else {
                    // getActivity() must be non-null here, or the resulting NullPointerException
                    // escapes the catch blocks below.
                    InfinitySdk.getSdk().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InfinitySdk.getSdk().reStartCampaign();
                        }
                    });
                }

                // The refused response holds its connection until it is closed.
                response.close();
                return chain.proceed(newRequest);
            }
            Log.d("InfinitySdk","Proxy not needed. Going direct");
            return chain.proceed(chain.request());
        } catch (SocketTimeoutException s) {
            InfinitySdk.getSdk().sendBroadcast(CODE_SOCKET_TIMEOUT, "Timeout while sending request", null);
        } catch (IOException e) {
            InfinitySdk.getSdk().setFlag(true);
        }
        return chain.proceed(chain.request());
    }
}
