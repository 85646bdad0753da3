package com.elteren.infinitysdk.internal.interceptor;

import android.util.Base64;
import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.http.InfinityApacheClient;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Apache request interceptor. When isFreegNeeded(), it re-executes the request against uriHost
 * with the modified User-Agent.
 */
public class ApacheInterceptor extends AppConstants implements HttpRequestInterceptor {
    private String uriHost = "";
    private boolean isHttps;

    public ApacheInterceptor(String uriHost) {
        if (uriHost.contains("http") || uriHost.contains("https")) {
            if (uriHost.contains("https")) {
                isHttps = true;
            }
            uriHost = uriHost.split("//")[1];
        }
        this.uriHost = uriHost;
    }

    /**
     * Credentials are the campaign id with an empty password, so id "42" encodes "42:".
     * Base64.DEFAULT ends the output with a newline.
     */
    String getCredentials(Campaign campaign) {
        String cmpId = campaign.getCmpId();
        String credentials = cmpId + ":";
        return Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        Log.d("HTTPCLIENT", "Processing " + request.getRequestLine().getUri());
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            try {
                Log.d("HTTPCLIENT", "Processing " + request.getRequestLine().getUri() + System.getProperty("http.proxyHost"));
                HttpClient client = InfinityApacheClient.getClient().getClient();
                if (client != null) {
                    // Only the path and query of the original URI are kept. Host and scheme come
                    // from the constructor value, and any fragment is dropped.
                    URI uri = new URI(request.getRequestLine().getUri());
                    URIBuilder uriBuilder = new URIBuilder();
                    uriBuilder.setHost(uriHost);
                    uriBuilder.setPath(uri.getPath());
                    uriBuilder.setScheme(isHttps?"https":"http");
                    uriBuilder.setParameters(URLEncodedUtils.parse(new URI(request.getRequestLine().getUri()), "UTF-8"));
                    uri = uriBuilder.build();
                    Log.d("InfinitySdk",uri+" with agent "+InfinitySdk.getSdk().getModifiedUserAgent());
                    // Methods other than POST and PUT are re-sent as GET. POST and PUT keep the
                    // request's entity, whose length headers the client sets again.
                    if (request.getRequestLine().getMethod().equalsIgnoreCase("POST")) {
                        HttpPost httpPostRequest = new HttpPost(uri);
                        httpPostRequest.setHeaders(request.getAllHeaders());
                        httpPostRequest.setHeader("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
                        httpPostRequest.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
                        httpPostRequest.removeHeaders(HTTP.CONTENT_LEN);
                        httpPostRequest.removeHeaders(HTTP.TRANSFER_ENCODING);
                        client.execute(httpPostRequest);

                    } else if (request.getRequestLine().getMethod().equalsIgnoreCase("PUT")) {
                        HttpPut httpPutRequest = new HttpPut(uri);
                        httpPutRequest.setHeaders(request.getAllHeaders());
                        httpPutRequest.setHeader("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
                        httpPutRequest.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
                        httpPutRequest.removeHeaders(HTTP.CONTENT_LEN);
                        httpPutRequest.removeHeaders(HTTP.TRANSFER_ENCODING);
                        client.execute(httpPutRequest);
                    }else {
                        HttpGet httpGetRequest = new HttpGet(uri);
                        httpGetRequest.setHeaders(request.getAllHeaders());
                        httpGetRequest.setHeader("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
                        client.execute(httpGetRequest);

                    }

                }

            } catch (URISyntaxException e) {
                Log.e("InfinitySdk", "Issue while parsing URL", e);
            }

        }
    }
}
