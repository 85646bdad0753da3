package com.elteren.infinitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elteren.infinitysdk.internal.http.ApacheClientWrapper;
import com.elteren.infinitysdk.internal.http.InfinityApacheClient;
import com.elteren.infinitysdk.internal.http.InfinityHttpClient;
import com.elteren.infinitysdk.internal.interceptor.AclDataInterceptor;
import com.elteren.infinitysdk.internal.interceptor.ApacheInterceptor;
import com.elteren.infinitysdk.internal.utils.TinyDb;
import com.elteren.infinitysdk.internal.view.InfinityWebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The proxied connections the SDK hands to the app: the local server plays the campaign's proxy. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private final MockWebServer proxy = new MockWebServer();
    private InfinitySdk sdk;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        proxy.start();
        sdk = InfinitySdk.getSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setActivity(activity);
        sdk.initSdk(Support.app(), Support.listener(new ArrayList<>()));
        Support.best(Support.campaign("C1", 1, Support.MCCMNC, String.valueOf(proxy.getPort()), "http://127.0.0.1/"))
                .setToken("T1");
        sdk.setFreegNeeded(true);
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        sdk.tearDownSdk();
        proxy.shutdown();
    }

    private String userAgent() {
        return System.getProperty("http.agent") + "::T1";
    }

    @Test
    public void theOkClientAnswersTheProxyChallengeWithTheCampaignCredentials() throws Exception {
        proxy.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"freeg\""));
        proxy.enqueue(new MockResponse().setBody("page"));

        Response response = sdk.getOkClientWithProxy().newCall(
                new Request.Builder().url("http://site.example/page").build()).execute();

        assertEquals("page", response.body().string());
        assertEquals("GET http://site.example/page HTTP/1.1", proxy.takeRequest().getRequestLine());
        RecordedRequest again = proxy.takeRequest();
        assertEquals("QzE6", again.getHeader("Proxy-Authorization"));
        assertTrue(again.getHeaders().values("User-Agent").contains(userAgent()));
    }

    @Test
    public void aRefusedRequestRestartsTheCampaignAndIsSentAgain() throws Exception {
        proxy.enqueue(new MockResponse().setResponseCode(403));
        proxy.enqueue(new MockResponse().setBody("again"));

        Response response = sdk.getOkClientWithProxy().newCall(
                new Request.Builder().url("http://site.example/x").build()).execute();

        assertEquals("again", response.body().string());
        assertEquals(2, proxy.getRequestCount());
        // restarting finds no stored campaign for this SIM, so FreeG stops
        assertFalse(sdk.isFreegNeeded());
    }

    @Test
    public void aTimeoutIsBroadcast() throws Exception {
        proxy.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        proxy.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        OkHttpClient client = sdk.getOkClientWithProxy().newBuilder().readTimeout(200, TimeUnit.MILLISECONDS).build();
        try {
            client.newCall(new Request.Builder().url("http://site.example/slow").build()).execute();
            fail();
        } catch (IOException expected) {
            assertEquals(1, Support.broadcasts("106").size());
        }
    }

    @Test
    public void theAppsConnectionsGoThroughTheCampaignProxyWithTheModifiedUserAgent() throws Exception {
        for (int i = 0; i < 6; i++) {
            proxy.enqueue(new MockResponse().setBody("ok"));
        }
        URLConnection connection = sdk.getUrlConnection("http://site.example/a");
        assertEquals("ok", new String(connection.getInputStream().readAllBytes()));
        HttpURLConnection okConnection = sdk.getUrlConnectionWithOkClient(new URL("http://site.example/b"));
        assertEquals("ok", new String(okConnection.getInputStream().readAllBytes()));
        OkHttpClient wrapped = InfinityHttpClient.getClient().getClient();
        wrapped.newCall(new Request.Builder().url("http://site.example/c").build()).execute().close();
        ApacheClientWrapper apache = InfinityApacheClient.getClient();
        assertEquals(1, apache.getMode());
        apache.getClient().execute(new HttpGet("http://site.example/d")).getEntity().getContent().close();
        new ApacheInterceptor("http://site.example").process(new BasicHttpRequest("GET", "/e?q=1"), new BasicHttpContext());
        new OkHttpClient.Builder().addInterceptor(new AclDataInterceptor())
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getPort()))).build()
                .newCall(new Request.Builder().url("http://site.example/f").build()).execute().close();

        for (String path : new String[] {"a", "b", "c", "d", "e?q=1", "f"}) {
            RecordedRequest request = proxy.takeRequest();
            assertEquals("GET http://site.example/" + path + " HTTP/1.1", request.getRequestLine());
            assertTrue(path, request.getHeaders().values("User-Agent").contains(userAgent()));
        }
        DefaultHttpClient client = new DefaultHttpClient();
        sdk.setFreegApacheClient(client);
        assertEquals(userAgent(), client.getParams().getParameter(CoreProtocolPNames.USER_AGENT));

        new TinyDb(Support.app()).putString("operatorName", "other");
        assertNull(InfinityHttpClient.getClient().getClient());
        assertEquals(2, InfinityApacheClient.getClient().getMode());
    }

    @Test
    public void aFreegRefusalInTheWebViewDropsTheProxyAndReselects() throws Exception {
        WebView webView = new WebView(activity);
        sdk.setProxyToView(webView);
        assertEquals(String.valueOf(proxy.getPort()), System.getProperty("http.proxyPort"));

        InfinityWebViewClient client = new InfinityWebViewClient();
        client.onReceivedHttpError(webView, request("http://site.example/"),
                new WebResourceResponse("text/html", "UTF-8", 403, "freeg : quota", Collections.emptyMap(), null));
        assertEquals(1, Support.broadcasts("202").size());
        assertNull(sdk.getBestCampaign());
        assertFalse(sdk.isFreegNeeded());

        Support.best(Support.campaign("C2", 1, Support.MCCMNC, String.valueOf(proxy.getPort()), "http://127.0.0.1/"));
        client.onReceivedError(webView, -11, "SSL handshake failed", "https://site.example/");
        assertEquals(2, Support.broadcasts("202").size());
        client.onReceivedError(webView, -2, "host lookup", "https://site.example/");
        assertEquals(2, Support.broadcasts("202").size());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
