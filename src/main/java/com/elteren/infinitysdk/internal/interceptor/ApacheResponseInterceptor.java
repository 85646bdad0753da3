package com.elteren.infinitysdk.internal.interceptor;

import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the JSON body of 403 responses, and only when isFreegNeeded().
 */
public class ApacheResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        Log.d("HTTPCLIENT","interceptor called ");
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            if (response.getStatusLine().getStatusCode() == AppConstants.HTTP_STATUS_FORBIDDEN) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // A buffered copy of the body, so the caller can still read it.
                    entity = new BufferedHttpEntity(entity);
                    response.setEntity(entity);
                    try {
                        // A non-JSON body is only logged.
                        String jsonStr = EntityUtils.toString(entity);
                        JSONObject json = new JSONObject(jsonStr);
                        Log.d("InfinitySdk", json.toString());
                    } catch (JSONException e) {
                        Log.d("HTTPCLIENT", e.toString());
                    }

                }
            }

        }

    }
}
