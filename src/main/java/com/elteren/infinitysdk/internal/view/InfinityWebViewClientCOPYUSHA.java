/*
 * Routes a WebView's traffic through a campaign proxy while the SDK reports that freeg is needed,
 * and removes that proxy when it is not. The WebView callbacks share the appliedCampaign field:
 * each callback that sets a proxy refills it from the SDK's best campaign when it is null, and
 * handleFreegError clears it after a freeg error so the next callback picks up the campaign the
 * SDK reselected. Page navigations go through shouldOverrideUrlLoading, which sets the proxy and
 * adds headers before loading the url itself; onPageStarted and shouldInterceptRequest set or
 * remove the proxy again for each page and request. The remaining helpers fetch a url with OkHttp,
 * HttpURLConnection, Apache's client or URLConnection, and all but getHttpUrlConnection wrap the
 * result in a WebResourceResponse.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *This is a web view Client to be set on app side.
 *
 * {@link #shouldOverrideUrlLoading(WebView, String)} and {@link #onPageStarted(WebView, String, Bitmap)}
 * set or remove the proxy for the WebView as per campaign.
 *
 * {@link #onReceivedHttpError(WebView, WebResourceRequest, WebResourceResponse)}, {@link #onReceivedError(WebView, WebResourceRequest, WebResourceError)},
 * {@link #onReceivedError(WebView, int, String, String)} pass the error to {@link #handleFreegError(int, String)}
 * and then on to the default handling.
 *
 * {@link #onLoadResource(WebView, String)} removes the proxy when freeg is not needed.
 *
 * {@link #shouldInterceptRequest(WebView, WebResourceRequest)} is called for every request and sets the
 * proxy for the WebView as per campaign.
 */
public class InfinityWebViewClientCOPYUSHA extends WebViewClient {
    private static final String TAG = "ContentValues";

    /**
     * Campaign whose proxy host and port are applied to the WebView; null until a best campaign
     * exists or after a freeg error, and refilled lazily by the callbacks.
     */
    private Campaign appliedCampaign;

    public InfinityWebViewClientCOPYUSHA() {
        // May be null if the SDK has no campaign yet; the callbacks retry getBestCampaign when
        // they find it null.
        this.appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // Runs for every request the WebView makes, not only for top-level pages. Only http and
        // https requests touch the proxy; every path except the two catch blocks ends in super's
        // response, so the WebView loads the request itself.
        Uri url=request.getUrl();
        if (url.toString().startsWith("http:") || url.toString().startsWith("https:")) {
            if (InfinitySdk.getSdk().isFreegNeeded()) {
                Log.d(TAG, "shouldInterceptRequest Url is: " + request.getUrl().toString() +" "
                        + System.getProperty("https.proxyHost"));

                if (appliedCampaign == null) {
                    appliedCampaign = InfinitySdk.getSdk().getBestCampaign();

                }

                if (appliedCampaign != null) {
                    Log.d("TOKEN", "Webview set proxy" + appliedCampaign.getProxy() + ":" + appliedCampaign.getPort());
                    // The port is stored as a string and must parse as a decimal int, otherwise
                    // NumberFormatException escapes this method, because it is thrown outside the
                    // try.
                    ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
                }

                try {
                    //need to append query to make the request correct.
                    String urlToHit=url.getScheme().concat("://").concat(url.getAuthority()).concat(url.getPath()).
                            concat((url.getQuery()!=null)?"?"+ URLEncoder.encode(url.getQuery(),"UTF-8"):"");
                    Log.d(TAG, "url to hit"+urlToHit);
                    // getHttpUrlConnection catches its own exceptions, so the catches below are
                    // reached through the url rebuilding above, such as the encoding failing or a
                    // null authority in concat.
                    if(url.toString().startsWith("https:")) {
                        getHttpUrlConnection(urlToHit,request);
                    }
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                    ByteArrayInputStream inputStream=new ByteArrayInputStream("IOException".getBytes());
                    // Replaces the real response with a 500 text/plain response whose reason
                    // phrase is the exception message and whose body is a fixed marker string.
                    return  new WebResourceResponse("text/plain","UTF-8",500,
                            e.getMessage(), Collections.<String,String>emptyMap(),inputStream);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    ByteArrayInputStream inputStream=new ByteArrayInputStream("ClientProtocolException".getBytes());
                    return  new WebResourceResponse("text/plain","UTF-8",500,
                            e.getMessage(), Collections.<String,String>emptyMap(),inputStream);
                }
             }
            else {
                // Removes the proxy once when freeg stops being needed; later requests take the
                // else branch and only log while isProxydisabled reports true.
                if(!ProxySettings.isProxydisabled()) {
                    ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
                    ExceptionLogData exceptionLogData=new ExceptionLogData("Proxy removed for webview ");
                    InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
                    InfinitySdk.getSdk().sendLogToServer();
                }
                else{
                    Log.d(TAG, "shouldInterceptRequest Url without proxy is: " + request.getUrl().toString());
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Builds a Basic auth value with the campaign id as the user and an empty password, for
     * example cmpId "42" gives "42:" and "Basic NDI6"; NO_WRAP keeps it on one line, as a header
     * value needs.
     */
    private String  getCredentials(Campaign campaign){
        return "Basic " + Base64.encodeToString((campaign.getCmpId()+":").getBytes(),Base64.NO_WRAP);
    }

    /**
     * Sets the proxy and the proxy headers for the page to be loaded when freeg is needed,
     * otherwise loads the page directly. Non-http urls are handed to an activity.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("HTTPCLIENT","shouldOverrideUrlLoading");
        // Schemes other than http and https, such as mailto or intent links, are handed to an
        // activity. NEW_TASK is needed because the app context, not an activity, starts it.
        // Returning true stops the WebView from trying to load the scheme even when no activity is
        // found.
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                InfinitySdk.getSdk().getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Within shouldOverrideUrl activity not found");
            }
            return true;
        }
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            if (appliedCampaign == null) {
                appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
            }
            Log.d(TAG, "Within shouldOverrideUrl campaign is " + appliedCampaign);

            Map<String, String> headers = new HashMap<>();
            if (appliedCampaign != null) {
                // only a plain http load carries the credentials: an https load tunnels to the site
                if (url.startsWith("http:")) headers.put("Proxy-Authorization", getCredentials(appliedCampaign));
                headers.put("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent());
                headers.put("Keep-Alive",InfinitySdk.getSdk().getModifiedUserAgent());
                // The setting is posted to the view's message queue, so it runs after this
                // callback returns; the explicit User-Agent header covers the load started below.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.getSettings().setUserAgentString(InfinitySdk.getSdk().getModifiedUserAgent());
                    }
                });
                Log.d(TAG, "Within shouldOverrideUrl with headers as " + headers.keySet());
                // The proxy must be set before loadUrl so that this navigation already goes
                // through it.
                ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()),
                        InfinitySdk.getSdk().getAppContext());
                view.loadUrl(url, headers);
                InfinitySdk.getSdk().showNotification();
            }
            else {
                // With freeg needed but no campaign available, the page loads directly and the
                // event is logged to the server.
                view.loadUrl(url);
                ExceptionLogData exceptionLogData=new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct, campaign not found");
                InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
                InfinitySdk.getSdk().sendLogToServer();
            }
        }
        else {
            Log.d(TAG, "Within shouldOverrideUrl no proxy needed. Going direct");
            view.loadUrl(url);
            ExceptionLogData exceptionLogData=new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        // The page was loaded above; the WebView must not load it again.
        return true;
    }

    /**
     * Same flow as the string overload, for the request-based callback; the url is taken from the
     * request, and the request's own headers are not forwarded to loadUrl.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d("HTTPCLIENT","new shouldOverrideUrlLoading");
        String url;
        url = request.getUrl().toString();

        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                InfinitySdk.getSdk().getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Within shouldOverrideUrl activity not found");
            }
            return true;
        }
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            if (appliedCampaign == null) {
                appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
            }
            Log.d(TAG, "Within shouldOverrideUrl campaign is " + appliedCampaign);

            Map<String, String> headers = new HashMap<>();
            if (appliedCampaign != null) {
                // only a plain http load carries the credentials: an https load tunnels to the site
                if (url.startsWith("http:")) headers.put("Proxy-Authorization", getCredentials(appliedCampaign));
                headers.put("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent());
                headers.put("Keep-Alive",InfinitySdk.getSdk().getModifiedUserAgent());
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.getSettings().setUserAgentString(InfinitySdk.getSdk().getModifiedUserAgent());
                    }
                });
                Log.d(TAG, "Within shouldOverrideUrl with headers as " + headers.keySet());
                ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()),
                        InfinitySdk.getSdk().getAppContext());
                view.loadUrl(url, headers);
                InfinitySdk.getSdk().showNotification();
            }
            else {
                view.loadUrl(url);
                ExceptionLogData exceptionLogData=new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct, campaign not found");
                InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
                InfinitySdk.getSdk().sendLogToServer();
            }
        }
        else {
            Log.d(TAG, "Within shouldOverrideUrl no proxy needed. Going direct");
            view.loadUrl(url);
            ExceptionLogData exceptionLogData=new ExceptionLogData("Within shouldOverrideUrl no proxy needed. Going direct");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Unlike onPageStarted and shouldInterceptRequest, this does not check isProxydisabled, so
        // while freeg is not needed it removes the proxy and sends a log for every resource the
        // page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !InfinitySdk.getSdk().isFreegNeeded()) {
            ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
            Log.d(TAG, "proxy removed : onLoadResource.");
            ExceptionLogData exceptionLogData=new ExceptionLogData("proxy removed for webview : onLoadResource");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted starting " + url);
        // Sets the proxy again at each page start, because a freeg error between pages may have
        // cleared appliedCampaign and reselected a campaign.
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            Log.d(TAG, "enabling proxy for page Url: " + url);
            if (appliedCampaign == null) {
                appliedCampaign = InfinitySdk.getSdk().getBestCampaign();
            }
            if (appliedCampaign != null) {
                Log.d(TAG, "Webview set proxy");
                ProxySettings.setProxy(view, appliedCampaign.getProxy(), Integer.parseInt(appliedCampaign.getPort()), InfinitySdk.getSdk().getAppContext());
            }
        }
        else {
            if(!ProxySettings.isProxydisabled()) {
                ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
                ExceptionLogData exceptionLogData=new ExceptionLogData("proxy removed for webview : onPageSarted ");
                InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
                InfinitySdk.getSdk().sendLogToServer();
                Log.d(TAG, "proxy removed : onPageStarted.");
            }
        }
    }

    /**
     * On a freeg error the proxy is removed and the sdk suspends the campaign
     * and reselects the best campaign.
     */
    private void handleFreegError(int code, String description){
        // A freeg error is either the forbidden status with a description containing "freeg :", or
        // WebViewClient's SSL handshake failure code; the description must be non-null when the
        // code is the forbidden status. Clearing appliedCampaign makes the next callback fetch the
        // campaign the SDK just reselected.
        if ((code == AppConstants.HTTP_STATUS_FORBIDDEN && description.contains("freeg :")) || code == ERROR_FAILED_SSL_HANDSHAKE) {
            Log.d(TAG, "proxy removed : handleFreegError.");
            ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
            ExceptionLogData exceptionLogData=new ExceptionLogData("proxy removed webview : handleFreegError : ");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
            InfinitySdk.getSdk().suspendAndReselectCampaign();
            appliedCampaign = null;
        }
    }

    /**
     * Freeg errors make the sdk fetch the next best campaign.
     * @see #handleFreegError(int, String) 
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Called for HTTP error statuses of the main page and its subresources; the reason phrase
        // serves as the description that handleFreegError searches.
        Log.d(TAG, "in onhttpError error code : " + errorResponse.getStatusCode() + " Description " + errorResponse.getReasonPhrase()
                + " for " + request.getUrl().toString());
        handleFreegError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d(TAG, "in onError error code : " + error.getErrorCode() + " Description " + error.getDescription().toString()
         + " for " + request.getUrl().toString());
        // the legacy overload handles the freeg error
        onReceivedError(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "in onError error code : " + errorCode + " Description " + description + " for " + failingUrl);
        handleFreegError(errorCode,description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Returns Mime Type from url ends with like .js ,.css,.jpg etc, null otherwise
     *
     * @param url
     * @return MimeType
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            if(extension.equals("js")){
                return "text/javascript";
            }
            else if(extension.equals("woff")){
                return "application/font-woff";
            }
            else if(extension.equals("woff2")){
                return "application/font-woff2";
            }
            else if(extension.equals("ttf")){
                return "application/x-font-ttf";
            }
            else if(extension.equals("eot")){
                return "application/vnd.ms-fontobject";
            }
            else if(extension.equals("svg")){
                return "image/svg+xml";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Adds the xxx=1 marker once: "h/p" becomes "h/p?xxx=1", "h/p?q=1" becomes "h/p?q=1&xxx=1",
     * and a url that already contains "xxx=", or null, comes back unchanged.
     */
    public static String injectIsParams(String url) {
        if (url == null || url.contains("xxx=")) {
            return url;
        }
        return url + (url.contains("?") ? "&xxx=1" : "?xxx=1");
    }

    WebResourceResponse getOkHttpclient(String url){
        // Builds a new OkHttpClient for each call, with no proxy configured here.
        OkHttpClient client=new OkHttpClient();
        Request request=    new Request.Builder().url(url)
                .addHeader("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent())
                .addHeader("Keep-Alive",InfinitySdk.getSdk().getModifiedUserAgent()).build();
        try {
            Response response=client.newCall(request).execute();
            // The value of the Content-Encoding header, defaulting to "utf-8", is passed as the
            // response's encoding. The body stream stays open and is read by the WebView. On
            // failure the body is the marker text "EXCEPTION", typed by the url's extension.
            return  new WebResourceResponse( getMimeType(url), response.header("content-encoding", "utf-8"),
                    response.body().byteStream());
        } catch (IOException e) {
            Log.d(TAG,"IO Exception --->  okhttp client "+ e.getMessage());
            ByteArrayInputStream inputStream=new ByteArrayInputStream("EXCEPTION".getBytes());
            return  new WebResourceResponse( getMimeType(url), "UTF-8",
                    inputStream);
        }

    }

    /**
     * Fetches the url with the SDK's user agent plus the request's own headers, which are applied
     * afterwards and so win on a clash. It returns nothing and logs and swallows any exception.
     * Its only effect outside is writing the first value of each response header into the
     * request's header map.
     */
    void getHttpUrlConnection(String url, WebResourceRequest resourceRequest)  {
        try{
            URL requestUrl = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestProperty("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent());
            urlConnection.setRequestProperty("Keep-Alive",InfinitySdk.getSdk().getModifiedUserAgent());
            for(Map.Entry<String,String > e :resourceRequest.getRequestHeaders().entrySet()){
                urlConnection.setRequestProperty(e.getKey(),e.getValue());
            }

           InputStream in = urlConnection.getInputStream();
           // The whole body is read in chunks of the configured buffer size into memory before the
           // headers are copied.
           byte[] buffer = new byte[AppConstants.NETWORK_READ_BUFFER_SIZE_IN_BYTES];
            int ret;
           ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
           while ((ret = in.read(buffer)) != -1) {
               byteArrayOutputStream.write(buffer,0,ret);
           }
           in.close();

               for(Map.Entry<String,List<String> > e :urlConnection.getHeaderFields().entrySet()){
                   resourceRequest.getRequestHeaders().put(e.getKey(),e.getValue().get(0));
               }
        }
        catch (Exception e){
            Log.d(TAG,"IOException --> URLConnectionClient"+ e.getMessage());
        }
    }



    WebResourceResponse getDefaultHttpClient(String url, WebResourceRequest resourceRequest) throws IOException {
        // The client is registered with the SDK before executing, so the SDK holds this instance.
        // Any IOException from execute reaches the caller.
        DefaultHttpClient client = new DefaultHttpClient();
        InfinitySdk.getSdk().setFreegApacheClient(client);
        HttpGet getRequest = new HttpGet(url);
        for(Map.Entry<String,String > e :resourceRequest.getRequestHeaders().entrySet()){
            getRequest.setHeader(e.getKey(),e.getValue());
        }
        HttpResponse response = client.execute(getRequest);
        Header contentType = response.getEntity().getContentType();
        Header contentEncoding=response.getEntity().getContentEncoding();
        InputStream data = response.getEntity().getContent();

        Log.d(TAG,""+response.getStatusLine()+ " "+url);
        String mimeType="text/html";
        if (contentType != null) {
        Log.d(TAG, "received " + contentType.getValue());
        // For "text/html; charset=utf-8" this gives "text/html"; with no Content-Type it stays
        // "text/html". The response below takes its type from getMimeType(url), so this value
        // appears only in the log.
        mimeType = contentType.getValue().split(";")[0]; //strip parameters such as the charset
    }

        String encoding;
        // Uses the Content-Encoding header when present, otherwise UTF-8, as the response's
        // encoding.
        if(contentEncoding!=null){
            encoding=contentEncoding.getValue();
        }else{
            encoding="UTF-8";
        }

        Log.d(TAG, "encoding and contenttype "+mimeType+" "+encoding);

        return new WebResourceResponse(getMimeType(url), encoding, data);
    }

    WebResourceResponse getUrlConnection(String url,WebResourceRequest resourceRequest){
        try {
            // Fetches the request's own url with the xxx marker added; the url parameter is not
            // read. Every failure is logged locally and to the server and ends in null.
            URL requestUrl = new URL(injectIsParams(resourceRequest.getUrl().toString()));
            URLConnection urlConnection = requestUrl.openConnection();
                  urlConnection.setRequestProperty("User-Agent",InfinitySdk.getSdk().getModifiedUserAgent());
        urlConnection.setRequestProperty("Keep-Alive",InfinitySdk.getSdk().getModifiedUserAgent());
    // The encoding comes from a header literally named "encoding", which gives null when the
    // response lacks it; the input stream is handed to the WebView open.
    return  new WebResourceResponse(urlConnection.getContentType(),urlConnection.getHeaderField("encoding"),
            urlConnection.getInputStream()) ;
        }
        catch (MalformedURLException e ){
            Log.d(TAG,"MalformedURLException --> URLConnectionClient"+ e.getMessage());
            ExceptionLogData exceptionLogData=new ExceptionLogData("webview geturlconnection malformurlexception ");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        catch (IOException e){
            Log.d(TAG,"IOException --> URLConnectionClient"+ e.getMessage());
            ExceptionLogData exceptionLogData=new ExceptionLogData("webview geturlconnection IOException ");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        catch (Exception e){
            Log.d(TAG,"Exception --> URLConnectionClient"+ e.getMessage());
            ExceptionLogData exceptionLogData=new ExceptionLogData("webview geturlconnection Exception ");
            InfinitySdk.getSdk().writeToExceptionLog(exceptionLogData);
            InfinitySdk.getSdk().sendLogToServer();
        }
        return null;
    }

}
