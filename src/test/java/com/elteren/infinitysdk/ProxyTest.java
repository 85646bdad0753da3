package com.elteren.infinitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.http.ApacheClientWrapper;
import com.elteren.infinitysdk.internal.http.InfinityApacheClient;
import com.elteren.infinitysdk.internal.http.InfinityHttpClient;
import com.elteren.infinitysdk.internal.http.ProxySettings;
import com.elteren.infinitysdk.internal.interceptor.AclDataInterceptor;
import com.elteren.infinitysdk.internal.interceptor.ApacheInterceptor;
import com.elteren.infinitysdk.internal.utils.TinyDb;
import com.elteren.infinitysdk.internal.view.InfinityWebClientWithChanges;
import com.elteren.infinitysdk.internal.view.InfinityWebViewClient;
import com.elteren.infinitysdk.internal.view.InfinityWebViewClientCOPYUSHA;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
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
    /**
     * Plays the campaign's proxy, so requests arrive with absolute URIs.
     */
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
        // C1's proxy is the local server; token T1 feeds the user agent.
        Support.best(Support.campaign("C1", 1, Support.MCCMNC, String.valueOf(proxy.getPort()), "http://127.0.0.1/"))
                .setToken("T1");
        // Routing is forced on without going through the download flow.
        sdk.setFreegNeeded(true);
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        sdk.tearDownSdk();
        proxy.shutdown();
    }

    private String userAgent() {
        // Every proxied request must carry this agent.
        return System.getProperty("http.agent") + "::T1";
    }

    @Test
    public void theOkClientAnswersTheProxyChallengeWithTheCampaignCredentials() throws Exception {
        // A 407 with a Basic challenge makes the client authenticate and send again.
        proxy.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"freeg\""));
        proxy.enqueue(new MockResponse().setBody("page"));

        Response response = sdk.getOkClientWithProxy().newCall(
                new Request.Builder().url("http://site.example/page").build()).execute();

        assertEquals("page", response.body().string());
        assertEquals("GET http://site.example/page HTTP/1.1", proxy.takeRequest().getRequestLine());
        RecordedRequest again = proxy.takeRequest();
        // The same credential header the WebView clients must send below.
        assertEquals("Basic QzE6", again.getHeader("Proxy-Authorization"));
        // User-Agent may occur more than once; only the modified one has to be among them.
        assertTrue(again.getHeaders().values("User-Agent").contains(userAgent()));
    }

    @Test
    public void aRefusedRequestRestartsTheCampaignAndIsSentAgain() throws Exception {
        // A 403 from the proxy restarts the campaign, and the request is sent once more.
        proxy.enqueue(new MockResponse().setResponseCode(403).setBody("refused"));
        proxy.enqueue(new MockResponse().setBody("again"));

        Response response = sdk.getOkClientWithProxy().newCall(
                new Request.Builder().url("http://site.example/x").build()).execute();

        assertEquals("again", response.body().string());
        assertEquals(2, proxy.getRequestCount());
        proxy.takeRequest();
        // the refused response was closed, so its connection carries the request again
        assertEquals(1, proxy.takeRequest().getSequenceNumber());
        // restarting finds no stored campaign for this SIM, so FreeG stops
        assertFalse(sdk.isFreegNeeded());
    }

    @Test
    public void aTimeoutIsBroadcast() throws Exception {
        // Two silent answers in case the call is tried again; neither ever replies.
        proxy.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        proxy.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // newBuilder keeps the SDK's interceptors; the short read timeout keeps the test fast.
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
        // One answer for each route checked below, a to f.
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
        // Called with no client, yet the request reaches the proxy as site.example/e?q=1.
        new ApacheInterceptor("http://site.example").process(new BasicHttpRequest("GET", "/e?q=1"), new BasicHttpContext());
        // AclDataInterceptor adds the agent even on a client the SDK did not build.
        new OkHttpClient.Builder().addInterceptor(new AclDataInterceptor())
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getPort()))).build()
                .newCall(new Request.Builder().url("http://site.example/f").build()).execute().close();

        // Requests arrive in the order sent, so each path is checked in turn.
        for (String path : new String[] {"a", "b", "c", "d", "e?q=1", "f"}) {
            RecordedRequest request = proxy.takeRequest();
            assertEquals("GET http://site.example/" + path + " HTTP/1.1", request.getRequestLine());
            assertTrue(path, request.getHeaders().values("User-Agent").contains(userAgent()));
        }
        DefaultHttpClient client = new DefaultHttpClient();
        sdk.setFreegApacheClient(client);
        assertEquals(userAgent(), client.getParams().getParameter(CoreProtocolPNames.USER_AGENT));

        // An operator with no plan turns both wrappers off at once, with no restart.
        new TinyDb(Support.app()).putString("operatorName", "other");
        assertNull(InfinityHttpClient.getClient().getClient());
        assertEquals(2, InfinityApacheClient.getClient().getMode());
    }

    @Test
    public void theApacheInterceptorSendsAPostThroughTheProxyWithItsBody() throws Exception {
        proxy.enqueue(new MockResponse().setBody("proxied"));
        // Second answer left in case a direct send follows.
        proxy.enqueue(new MockResponse().setBody("direct"));
        DefaultHttpClient appClient = new DefaultHttpClient();
        appClient.addRequestInterceptor(new ApacheInterceptor("http://site.example"));
        HttpPost post = new HttpPost(proxy.url("/p").toString());
        post.setEntity(new StringEntity("form=1"));
        appClient.execute(post).getEntity().getContent().close();

        RecordedRequest proxied = proxy.takeRequest();
        assertEquals("POST http://site.example/p HTTP/1.1", proxied.getRequestLine());
        assertEquals("form=1", proxied.getBody().readUtf8());
    }

    @Test
    public void aTappedLinkGivesTheCredentialsToTheProxyAloneAndOtherSchemesToOtherApps() throws Exception {
        WebView webView = new WebView(activity);
        InfinityWebViewClient client = new InfinityWebViewClient();
        // http links load with the credential header, so it reaches the proxy only.
        client.shouldOverrideUrlLoading(webView, "http://site.example/a");
        assertEquals("http://site.example/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Basic QzE6", shadowOf(webView).getLastAdditionalHttpHeaders().get("Proxy-Authorization"));
        client.shouldOverrideUrlLoading(webView, request("https://site.example/b"));
        assertEquals("https://site.example/b", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("Proxy-Authorization"));
        // Other schemes go to another app; the new task flag is set as the context is the
        // application.
        client.shouldOverrideUrlLoading(webView, "mailto:someone@site.example");
        assertTrue((shadowOf(Support.app()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        new InfinityWebClientWithChanges().shouldOverrideUrlLoading(webView, "http://site.example/c");
        assertEquals("Basic QzE6", shadowOf(webView).getLastAdditionalHttpHeaders().get("Proxy-Authorization"));
        InfinityWebViewClientCOPYUSHA copy = new InfinityWebViewClientCOPYUSHA();
        // the client loaded the page itself
        assertTrue(copy.shouldOverrideUrlLoading(webView, "https://site.example/d"));
        assertFalse(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("Proxy-Authorization"));
        copy.shouldOverrideUrlLoading(webView, request("tel:123"));
        assertTrue((shadowOf(Support.app()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theOtherWebViewClientsSuspendOneCampaignPerErrorAndTakeTheNextOnesProxy() throws Exception {
        TinyDb db = new TinyDb(Support.app());
        // Stored out of priority order; selection goes by priority, and C1 is saved last.
        db.putObject("campaignC2", Support.best(Support.campaign("C2", 2, Support.MCCMNC, "2002", "http://127.0.0.1/")));
        db.putObject("campaignC3", Support.best(Support.campaign("C3", 3, Support.MCCMNC, "2003", "http://127.0.0.1/")));
        db.putObject("campaignC1", Support.best(Support.campaign("C1", 1, Support.MCCMNC, "2001", "http://127.0.0.1/")));
        WebView webView = new WebView(activity);
        WebResourceError handshake = new WebResourceError() {
            @Override
            public int getErrorCode() {
                // Each such error suspends the current campaign and broadcasts 202.
                return -11;
            }

            @Override
            public CharSequence getDescription() {
                return "SSL handshake failed";
            }
        };
        InfinityWebClientWithChanges changes = new InfinityWebClientWithChanges();
        changes.onReceivedError(webView, request("https://site.example/"), handshake);
        assertEquals(1, Support.broadcasts("202").size());
        changes.onPageStarted(webView, "http://site.example/", null);
        // Next by priority, C2, now sets proxy port 2002.
        assertEquals("2002", System.getProperty("http.proxyPort"));

        InfinityWebViewClientCOPYUSHA copy = new InfinityWebViewClientCOPYUSHA();
        copy.onReceivedError(webView, request("https://site.example/"), handshake);
        assertEquals(2, Support.broadcasts("202").size());
        copy.onPageStarted(webView, "http://site.example/", null);
        // The second client suspends C2 in turn, so C3's port 2003 takes over.
        assertEquals("2003", System.getProperty("http.proxyPort"));
    }

    @Test
    public void aFreegRefusalInTheWebViewDropsTheProxyAndReselects() throws Exception {
        WebView webView = new WebView(activity);
        // Sets the proxy properties to the campaign's port.
        sdk.setProxyToView(webView);
        assertEquals(String.valueOf(proxy.getPort()), System.getProperty("http.proxyPort"));

        InfinityWebViewClient client = new InfinityWebViewClient();
        // A 403 with reason "freeg : quota" counts as a FreeG refusal.
        client.onReceivedHttpError(webView, request("http://site.example/"),
                new WebResourceResponse("text/html", "UTF-8", 403, "freeg : quota", Collections.emptyMap(), null));
        assertEquals(1, Support.broadcasts("202").size());
        assertNull(sdk.getBestCampaign());
        assertFalse(sdk.isFreegNeeded());
        // routing is off, so the HTTP error sets no proxy again
        assertTrue(ProxySettings.isProxydisabled());

        Support.best(Support.campaign("C2", 1, Support.MCCMNC, String.valueOf(proxy.getPort()), "http://127.0.0.1/"));
        // The handshake error suspends C2; a host lookup error suspends nothing.
        client.onReceivedError(webView, -11, "SSL handshake failed", "https://site.example/");
        assertEquals(2, Support.broadcasts("202").size());
        client.onReceivedError(webView, -2, "host lookup", "https://site.example/");
        assertEquals(2, Support.broadcasts("202").size());
    }

    /**
     * Main-frame GET with no headers; only the URL varies.
     */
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
