/*
 * Routes a WebView through the proxy of an InfinitySdk Campaign while InfinitySdk.isFreegNeeded()
 * is true, and removes that proxy otherwise. The navigation, page-start, intercept and error
 * callbacks share one cached campaign field: each fills it from getBestCampaign() when it is null
 * and passes its host and port to ProxySettings.setProxy. handleFreegError suspends the campaign
 * and clears the field, so the next callback picks the reselected one. Top-level http(s)
 * navigations are reloaded with extra headers, and other schemes are handed to an external
 * activity. Proxy removals and direct loads are recorded with writeToExceptionLog followed by
 * sendLogToServer. Helper methods fetch a URL outside the WebView and wrap the reply as a
 * WebResourceResponse; shouldInterceptRequest calls fetchHttps for https requests.
 */
package com.elteren.infinitysdk.internal.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.ExceptionLogData;
import com.elteren.infinitysdk.internal.http.ProxySettings;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InfinityWebViewClient extends WebViewClient {
    private static final String TAG = "ContentValues";
    private static final String LOGTAG = "InfinitySdk";
    private static final String HTTPCLIENT = "HTTPCLIENT";

    /**
     * Read once when the client is constructed, so it may start out null if no campaign exists
     * yet. Every callback refills it lazily whenever it is null, and handleFreegError sets it back
     * to null.
     */
    private Campaign appliedCampaign = InfinitySdk.getSdk().getBestCampaign();

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        // WebView calls this for every resource, subresources included, on a worker thread rather
        // than the UI thread.
        Uri requestUri = request.getUrl();

        // The prefix test is case-sensitive. Other schemes, such as data: or file:, skip all proxy
        // handling and go straight to the base class.
        if (requestUri.toString().startsWith("http:") || requestUri.toString().startsWith("https:")) {

            Log.d(LOGTAG, "Is freeg needed at shouldInterceptRequest() ************** " + InfinitySdk.getSdk().isFreegNeeded());
            if (InfinitySdk.getSdk().isFreegNeeded()) {
                Log.d(TAG, "shouldInterceptRequest Url is: " + request.getUrl().toString() + " " + System.getProperty("https.proxyHost"));
                if (appliedCampaign == null) {
                    appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
                }

                if (appliedCampaign != null) {
                    Log.d("TOKEN", "Webview set proxy" + appliedCampaign.getProxy() + ":" + appliedCampaign.getPort());
                    // The campaign port must be a decimal int string. parseInt throws
                    // NumberFormatException otherwise, and no handler in this method catches it.
                    ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());

                }

                try {
                    String newUrl = requestUri.getScheme()
                            .concat("://").concat(requestUri.getAuthority())
                            .concat(requestUri.getPath())
                            .concat((requestUri.getQuery() != null ? "?" + URLEncoder.encode(requestUri.getQuery(), "UTF-8") : ""));

                    Log.d(TAG, "url to hit" + newUrl);
                    // Plain http requests get no separate fetch here. They continue to the
                    // base-class return below, after the proxy has been set.
                    if(requestUri.toString().startsWith("https:"))
                        fetchHttps(newUrl,request);

                } catch (IOException e) {
                    // URLEncoder.encode declares UnsupportedEncodingException, an IOException. A
                    // failure there answers the request with a 500 text/plain response whose body
                    // reads IOException.
                    Log.d(TAG, e.toString());
                    InputStream data = new ByteArrayInputStream("IOException".getBytes());
                    return new WebResourceResponse("text/plain", "UTF-8", 500, e.getMessage(), Collections.<String, String>emptyMap(), data);
                } catch (Exception x) {
                    // Any other exception escaping the try, such as a runtime failure inside
                    // fetchHttps, gets the same kind of 500 answer. Its body reads
                    // ClientProtocolException and its reason phrase is the exception message.
                    Log.d(TAG, x.getMessage());
                    InputStream data = new ByteArrayInputStream("ClientProtocolException".getBytes());
                    return new WebResourceResponse("text/plain", "UTF-8", 500, x.getMessage(), Collections.<String, String>emptyMap(), data);
                }

            } else {

                // When isProxydisabled() reports true, only a debug line is written. Otherwise the
                // proxy is removed and one log entry is written and sent to the server for this
                // request.
                if (!ProxySettings.isProxydisabled()) {
                    ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
                    ExceptionLogData exData = new ExceptionLogData("Proxy removed for webview ");
                    InfinitySdk.getSdk().writeToExceptionLog(exData);
                    InfinitySdk.getSdk().sendLogToServer();
                } else {
                    Log.d(TAG, "shouldInterceptRequest Url without proxy is: " + request.getUrl().toString());
                }


            }
        }
        // The base WebViewClient returns null, which makes the WebView perform the request itself.
        return super.shouldInterceptRequest(view, request);
    }

    // Proxy credentials: campaign id as user name with an empty password
    private String getCredentials(Campaign campaign) {
        // For example, campaign id "42" encodes "42:" to "Basic NDI6". The value is sent as the
        // Proxy-Authorization header when a campaign proxy applies.
        return "Basic " + Base64.encodeToString((campaign.getCmpId() + ":").getBytes(), Base64.NO_WRAP);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // The older String overload, which WebView uses before API 24. The WebResourceRequest
        // overload below repeats the same flow for newer levels.
        Log.d(HTTPCLIENT, "shouldOverrideUrlLoading");

        if (url.startsWith("http:") || url.startsWith("https:")) {

            Log.d(LOGTAG, "Is freeg needed at shouldOverrideUrlLoading() ************** " + InfinitySdk.getSdk().isFreegNeeded());

            if (InfinitySdk.getSdk().isFreegNeeded()) {

                if (appliedCampaign == null) {
                    appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
                }

                Log.d(TAG, "Within shouldOverrideUrl campaign is " + appliedCampaign);
                Map<String, String> extraHeaders = new HashMap<String, String>();


                if (appliedCampaign != null) {
                    // Proxy credentials and the modified user agent are sent as extra headers on
                    // this top-level load only. Subresource requests do not carry them. An https
                    // load tunnels through the proxy, so its headers would reach the site: the
                    // credentials go on plain http loads only, which the proxy itself reads.
                    if (url.startsWith("http:")) extraHeaders.put("Proxy-Authorization", getCredentials(appliedCampaign));
                    // The modified agent travels as a header because setUserAgentString is only
                    // queued below and has not yet run when loadUrl is called.
                    extraHeaders.put("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
                    extraHeaders.put("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent());

                    // Posting queues the settings change on the view's message queue, so it runs
                    // after this callback returns and affects later requests from this WebView.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.getSettings().setUserAgentString(InfinitySdk.getSdk().getModifiedUserAgent());
                        }
                    });

                    Log.d(TAG, "Within shouldOverrideUrl with headers as " + extraHeaders.keySet());
                    // The proxy is set before loadUrl so that the replacement load is started
                    // after the campaign proxy has been applied.
                    ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
                    // Because this method returns true, the WebView drops its own navigation and
                    // only this header-carrying load proceeds.
                    view.loadUrl(url, extraHeaders);
                    InfinitySdk.getSdk().showNotification();
                    return true;

                } else {
                    // Without a campaign, the URL loads unchanged and the event is logged and
                    // sent.
                    view.loadUrl(url);
                    ExceptionLogData exData = new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct, campaign not found");
                    InfinitySdk.getSdk().writeToExceptionLog(exData);

                    InfinitySdk.getSdk().sendLogToServer();
                }
            } else {
                Log.d(TAG, "Within shouldOverrideUrl no proxy needed. Going direct");
                // The URL is loaded explicitly because the method returns true in every branch, so
                // the WebView will not navigate by itself.
                view.loadUrl(url);
                ExceptionLogData exData = new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct");
                InfinitySdk.getSdk().writeToExceptionLog(exData);
                InfinitySdk.getSdk().sendLogToServer();
            }
        } else {
            try {
                // A non-web scheme opens an external activity instead of loading in the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector left empty, the system resolves the intent only by
                // action, BROWSABLE category and data URI.
                intent.setComponent(null);
                intent.setSelector(null);
                // The app context has no task of its own to start the activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                InfinitySdk.getSdk().getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // If no app handles the URI, the failure is only logged. The method still returns
                // true, so the WebView does not try to load the scheme.
                Log.d(TAG, "Within shouldOverrideUrl activity not found");
            }
        }

        // Every path ends here or at the early return above, so this overload always returns true.
        return true;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest requestUri) {

        Log.d(HTTPCLIENT, "new shouldOverrideUrlLoading");
        // Takes the URL string from the request and then follows the same branches, headers and
        // return values as the String overload.
        String url = requestUri.getUrl().toString();
        if (url.startsWith("http:") || url.startsWith("https:")) {

            Log.d(LOGTAG, "Is freeg needed at shouldOverrideUrlLoading(2) ************** " + InfinitySdk.getSdk().isFreegNeeded());

            if (InfinitySdk.getSdk().isFreegNeeded()) {
                if (appliedCampaign == null) {
                    appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
                }

                Log.d(TAG, "Within shouldOverrideUrl campaign is " + appliedCampaign);
                Map<String, String> extraHeaders = new HashMap<String, String>();


                if (appliedCampaign != null) {
                    // As in the String overload, credentials are added only for http: URLs.
                    if (url.startsWith("http:")) extraHeaders.put("Proxy-Authorization", getCredentials(appliedCampaign));
                    extraHeaders.put("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
                    extraHeaders.put("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent());
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.getSettings().setUserAgentString(InfinitySdk.getSdk().getModifiedUserAgent());
                        }
                    });
                    Log.d(TAG, "Within shouldOverrideUrl with headers as " + extraHeaders.keySet());
                    ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
                    view.loadUrl(url, extraHeaders);
                    InfinitySdk.getSdk().showNotification();

                    // Returning true cancels the WebView's navigation in favour of the loadUrl
                    // call above.
                    return true;
                } else {
                    view.loadUrl(url);
                    ExceptionLogData exData = new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct, campaign not found");
                    InfinitySdk.getSdk().writeToExceptionLog(exData);
                    InfinitySdk.getSdk().sendLogToServer();
                }
            } else {

                Log.d(TAG, "Within shouldOverrideUrl no proxy needed. Going direct");
                // A direct load still writes and sends a log entry on every navigation while no
                // proxy is needed.
                view.loadUrl(url);
                ExceptionLogData exData = new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct");
                InfinitySdk.getSdk().writeToExceptionLog(exData);
                InfinitySdk.getSdk().sendLogToServer();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // The app context has no task of its own to start the activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                InfinitySdk.getSdk().getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.d(TAG, "Within shouldOverrideUrl activity not found");
            }
        }

        // This overload returns true on every path.
        return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // This runs once per loaded resource on KITKAT and later. Unlike onPageStarted, it has no
        // isProxydisabled() check, so every resource loaded while not needed triggers a removal
        // and a sent log entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!InfinitySdk.getSdk().isFreegNeeded()) {

                ProxySettings.removeWebViewProxy(InfinitySdk
                        .getSdk().getAppContext());
                Log.d(TAG, "proxy removed : onLoadResource.");
                ExceptionLogData exData = new ExceptionLogData("proxy removed for webview : onLoadResource");
                InfinitySdk.getSdk().writeToExceptionLog(exData);
                InfinitySdk.getSdk().sendLogToServer();
            }
        }
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted starting " + url);


        // Applies the campaign proxy at each page start while needed, so a page begun after a
        // campaign change uses the current campaign.
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            Log.d(TAG, "enabling proxy for page Url: " + url);
            if (appliedCampaign == null) {
                appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
            }

            if (appliedCampaign != null) {
                Log.d(TAG, "Webview set proxy");
                ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());

            }

        } else {

            // Removal and its log entry happen only while isProxydisabled() reports false.
            if (!ProxySettings.isProxydisabled()) {
                ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
                ExceptionLogData exData = new ExceptionLogData("proxy removed for webview : onPageSarted ");
                InfinitySdk.getSdk().writeToExceptionLog(exData);
                InfinitySdk.getSdk().sendLogToServer();
                Log.d(TAG, "proxy removed : onPageStarted.");
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // On API 23 and later, this overload receives errors for any resource, not just the main
        // page.
        Log.d(TAG, "in onError error code : " + error.getErrorCode() + " Description " + error.getDescription().toString() + " for " + request.getUrl().toString());


        Log.d(LOGTAG, "Is freeg needed at onReceivedError() ************** " + InfinitySdk.getSdk().isFreegNeeded());
        // When needed, setProxy runs here and again in the legacy overload it forwards to, so a
        // single error applies the proxy twice.
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            Log.d(TAG, "enabling proxy for onReceivedError M: ");

            if (appliedCampaign == null) {
                appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
            }

            if (appliedCampaign != null) {
                Log.d(TAG, "Webview set proxy");
                ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());

            }
        }

        // Forwards to the legacy overload, which checks isFreegNeeded() again and handles freeg
        // errors.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    /**
     * Re-applies the campaign proxy on a load error while sponsored routing is needed.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Runs directly on older levels and through the forward above on newer ones.
        Log.d(TAG, "in onError error code : " + errorCode + " Description " + description + " for " + failingUrl);
        Log.d(LOGTAG, "Is freeg needed at onReceivedError(2) ************** " + InfinitySdk.getSdk().isFreegNeeded());
        Log.d(TAG, "enabling proxy for onReceivedError: ");
        // The campaign is refilled even when isFreegNeeded() is false, so the field is ready for
        // the next callback that needs it.
        if (appliedCampaign == null) {
            appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
        }

        // Unlike the newer overload, this one checks the campaign before isFreegNeeded().
        if (appliedCampaign != null && InfinitySdk.getSdk().isFreegNeeded()) {
            Log.d(TAG, "Webview set proxy");
            ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
        }
        // This runs after setProxy, so on a matching error the proxy that was just applied is
        // removed again.
        handleFreegError(errorCode, description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * One int carries two kinds of code: WebViewClient ERROR_ constants from onReceivedError and
     * HTTP status codes from onReceivedHttpError. ERROR_FAILED_SSL_HANDSHAKE is the constant
     * inherited from WebViewClient. A code equal to AppConstants.HTTP_STATUS_FORBIDDEN matches
     * only when the message contains "freeg :". For example, a reason phrase of "freeg : blocked"
     * matches, while "Forbidden" does not.
     */
    private void handleFreegError(int statusCode, String message) {
        if ((statusCode == AppConstants.HTTP_STATUS_FORBIDDEN && message.contains("freeg :")) || statusCode == ERROR_FAILED_SSL_HANDSHAKE) {
            Log.d(TAG, "proxy removed : handleFreegError.");
            // The proxy is removed before suspendAndReselectCampaign() runs, so the suspended
            // campaign's proxy is gone first.
            ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
            ExceptionLogData exData = new ExceptionLogData("proxy removed webview : handleFreegError : ");
            InfinitySdk.getSdk().writeToExceptionLog(exData);
            InfinitySdk.getSdk().sendLogToServer();
            InfinitySdk.getSdk().suspendAndReselectCampaign();
            // The suspended campaign's proxy must not be applied again; the next callback takes
            // the reselected campaign.
            appliedCampaign = null;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        // WebView calls this for any resource whose server replies with status 400 or higher.
        Log.d(TAG, "in onhttpError error code : " + errorResponse.getStatusCode() + " Description " + errorResponse.getReasonPhrase() + " for " + request.getUrl().toString());
        // This runs first, so after a freeg error the lines below fetch the campaign again from
        // getBestCampaign(), which now runs after suspendAndReselectCampaign().
        handleFreegError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());

        Log.d(TAG, "checking isfreegNeeded() on onReceivedHttpError: " + InfinitySdk.getSdk().isFreegNeeded());
        Log.d(TAG, "enabling proxy on onReceivedHttpError");
        // Like the error callbacks, this sets the proxy again on an HTTP error while
        // isFreegNeeded().
        if (appliedCampaign == null) {
            appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
        }

        // The proxy is reapplied only while a campaign exists and isFreegNeeded() is true.
        if (appliedCampaign != null && InfinitySdk.getSdk().isFreegNeeded()) {
            Log.d(TAG, "Webview set proxy");
            ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
        }

        super.onReceivedHttpError(view, request, errorResponse);
    }


    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        // A URL without an extension yields an empty string. MimeTypeMap then finds no type, so
        // the method returns null.
        if (extension != null) {
            // The comparisons are case-sensitive, so an extension such as JS falls through to
            // MimeTypeMap.
            if (extension.equals("js")) {
                return "text/javascript";
            } else if (extension.equals("woff")) {
                return "application/font-woff";
            } else if (extension.equals("woff2")) {
                return "application/font-woff2";
            } else if (extension.equals("ttf")) {
                return "application/x-font-ttf";
            } else if (extension.equals("eot")) {
                return "application/vnd.ms-fontobject";
            } else if (extension.equals("svg")) {
                return "image/svg+xml";
            }
            // Extensions outside the six fixed ones are looked up in the platform table.
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String injectIsParams(String uriStr) {
        if (uriStr != null) {
            if (!uriStr.contains("xxx=")) {
                if (uriStr.contains("?")) {
                    return uriStr + "&xxx=1";
                } else {
                    return uriStr + "?xxx=1";
                }
            }
        }
        return uriStr;
    }


    WebResourceResponse getOkHttpclient(String newUrl) {

        try {
            // A new client is built on each call, so no connection pool is shared between calls.
            OkHttpClient client = new OkHttpClient();
            Request okRequest = new Request.Builder()
                    .url(newUrl)
                    .addHeader("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent())
                    .addHeader("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent())
                    .build();
            // execute() blocks the calling thread until the response arrives, so the method cannot
            // run on the UI thread.
            Response response = client.newCall(okRequest).execute();
            // The MIME type comes from the URL extension. The encoding comes from the
            // content-encoding header and defaults to utf-8 when that header is absent. The body
            // stream is left open for the WebView to read.
            return new WebResourceResponse(getMimeType(newUrl), response.header("content-encoding", "utf-8"), response.body().byteStream());
        } catch (IOException e) {
            Log.d(TAG, "IO Exception --->  okhttp client " + e.getMessage());
            // On an I/O failure the WebView gets the body EXCEPTION with the URL's MIME type.
            return new WebResourceResponse(getMimeType(newUrl), "UTF-8",  new ByteArrayInputStream("EXCEPTION".getBytes()));
        }

    }

    void getHttpUrlConnection(String newUrl, WebResourceRequest request){
        try {
            URL url = new URL(newUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
            connection.setRequestProperty("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent());
            // WebView request headers are set after the two fixed ones, so a User-Agent or
            // Keep-Alive header from the request replaces the modified value.
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            InputStream is;

            is = connection.getInputStream();

            byte[] byteChunk = new byte[AppConstants.NETWORK_READ_BUFFER_SIZE_IN_BYTES];
            int n;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in chunks of NETWORK_READ_BUFFER_SIZE_IN_BYTES until read() returns -1 at end
            // of stream.
            while ((n = is.read(byteChunk)) > 0) {
                baos.write(byteChunk, 0, n);
            }

            // Copy the first value of each response header into the request's header map
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                ((Map) request.getRequestHeaders()).put(entry.getKey(), entry.getValue().get(0));
            }
        } catch (Exception e) {
            // Every failure, including a non-HTTP URL failing the cast, is only logged, and the
            // method returns normally.
            Log.d(TAG, "IOException --> URLConnectionClient" + e.getMessage());

        }
    }

    WebResourceResponse getDefaultHttpClient(String newUrl, WebResourceRequest request) throws IOException {
        // Takes no catch of its own, so any IOException from execute reaches the caller.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String charset = "UTF-8";
        String contentType = "text/html";

        // The client is passed to InfinitySdk before the request is built and executed.
        InfinitySdk.getSdk().setFreegApacheClient(httpClient);
        HttpGet httpGet = new HttpGet(newUrl);
        // Every WebView request header is copied onto the GET, and setHeader replaces any earlier
        // value with the same name.
        for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
            httpGet.setHeader(entry.getKey(), entry.getValue());
        }
        HttpResponse httpResponse = httpClient.execute(httpGet);
        Header contentTypeResponse = httpResponse.getEntity().getContentType();
        Header contentEncodingResponse = httpResponse.getEntity().getContentEncoding();
        InputStream contentStream = httpResponse.getEntity().getContent();
        Log.d(TAG, "" + httpResponse.getStatusLine() + " " + newUrl);
        if (contentTypeResponse != null) {
            Log.d(TAG, "received " + contentTypeResponse.getValue());
            // Parameters are cut off. For example, text/html; charset=UTF-8 becomes text/html.
            contentType = contentTypeResponse.getValue().split(";")[0];
        }
        if (contentEncodingResponse != null) {
            // The value comes from the Content-Encoding header, such as gzip, and replaces the
            // UTF-8 default.
            charset = contentEncodingResponse.getValue();
        }
        Log.d(TAG, "encoding and contenttype " + contentType + " " + charset);

        // The MIME type returned is the one getMimeType derives from the URL. The contentType
        // parsed above is only written to the log.
        return new WebResourceResponse(getMimeType(newUrl), charset, contentStream);
    }

    WebResourceResponse getUrlConnection(String newUrl, WebResourceRequest request) {
        try {
            // The target is request.getUrl() with injectIsParams applied, so the fetched URL
            // carries xxx=1.
            URL url=new URL(injectIsParams(request.getUrl().toString()));
            URLConnection urlConnection = url.openConnection();
            urlConnection.setRequestProperty("User-Agent", InfinitySdk.getSdk().getModifiedUserAgent());
            urlConnection.setRequestProperty("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent());

            // getContentType() opens the connection. The encoding is read from a header literally
            // named encoding and is null when no such header exists.
            return new WebResourceResponse(urlConnection.getContentType(), urlConnection.getHeaderField("encoding"), urlConnection.getInputStream());
        } catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException --> URLConnectionClient" + e.getMessage());
            ExceptionLogData exData = new ExceptionLogData("webview geturlconnection malformurlexception ");
            InfinitySdk.getSdk().writeToExceptionLog(exData);
            InfinitySdk.getSdk().sendLogToServer();
        } catch (IOException e) {
            Log.d(TAG, "IOException --> URLConnectionClient" + e.getMessage());
            ExceptionLogData exData = new ExceptionLogData("webview geturlconnection IOException ");
            InfinitySdk.getSdk().writeToExceptionLog(exData);
            InfinitySdk.getSdk().sendLogToServer();
        } catch (Exception e) {
            Log.d(TAG, "Exception --> URLConnectionClient" + e.getMessage());
            ExceptionLogData exData = new ExceptionLogData("webview geturlconnection Exception ");
            InfinitySdk.getSdk().writeToExceptionLog(exData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        // Each failure is logged locally, written to the exception log and sent, and then null is
        // returned.
        return null;
    }


    WebResourceResponse fetchHttps(String newUrl, WebResourceRequest request) {

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The client is passed to InfinitySdk before execute, as in getDefaultHttpClient.
            InfinitySdk.getSdk().setFreegApacheClient(httpClient);
            HttpGet httpGet = new HttpGet(newUrl);
            httpGet.setHeader("Keep-Alive", InfinitySdk.getSdk().getModifiedUserAgent());
            httpGet.setHeader("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent());
            // Only the two fixed headers are sent; the WebView request's own headers are not
            // copied.
            HttpResponse httpResponse=httpClient.execute(httpGet);

            Header contentTypeResponse = httpResponse.getEntity().getContentType();
            Header contentEncodingResponse = httpResponse.getEntity().getContentEncoding();
            InputStream contentStream = httpResponse.getEntity().getContent();

            String contenttype = null;
            String contentencoding = null;

            if (contentTypeResponse != null) {
                // The full header value is kept, including parameters such as charset.
                contenttype = contentTypeResponse.getValue();
            }
            if (contentEncodingResponse != null) {
                contentencoding = contentEncodingResponse.getValue();
            }
            // Either argument is null when its header is absent from the response.
            return new WebResourceResponse(contenttype, contentencoding, contentStream);
        } catch (ClientProtocolException clientProtocolException) {
            // ClientProtocolException extends IOException, so it must be caught first or the later
            // catch would not compile.
            Log.d("InfinitySdk", "error at httpsworkOn()  ***" + clientProtocolException.getMessage());
        } catch (IOException iOException) {
            Log.d("InfinitySdk", "error at httpsworkOn()  ***" + iOException.getMessage());
        }

        // Reached only after a logged ClientProtocolException or IOException. Other exceptions
        // propagate to the caller.
        return null;


    }

}
