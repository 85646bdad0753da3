package com.elteren.infinitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.LogData;
import com.elteren.infinitysdk.internal.listeners.InitListener;
import com.elteren.infinitysdk.internal.rules.RuleAnalyzer;
import com.elteren.infinitysdk.internal.utils.TinyDb;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Campaign selection, manifest download, token and quota, campaign management. */
@RunWith(RobolectricTestRunner.class)
public class CampaignFlowTest {
    /**
     * Far enough ahead that a suspended campaign stays suspended for the whole test.
     */
    private static final String FUTURE = "2099-01-01T00:00:00.000+0000";
    private Support.Server server;
    private InfinitySdk sdk;
    private TinyDb db;
    private final List<String> init = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Support.reset();
        server = new Support.Server();
        sdk = InfinitySdk.getSdk();
        sdk.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        db = new TinyDb(Support.app());
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        sdk.tearDownSdk();
        server.close();
    }

    private String manifest(String id, int priority, String mccMnc) {
        return Support.campaign(id, priority, mccMnc, server.port(), server.base() + "/register/");
    }

    private void store(String id, int priority, String mccMnc) {
        // Writes straight to storage, skipping the download, under the key the SDK reads.
        db.putObject("campaign" + id, new Gson().fromJson(manifest(id, priority, mccMnc), Campaign.class));
    }

    private void initSdk() {
        sdk.initSdk(Support.app(), Support.listener(init));
        // The base URL is set after init, so tests whose init must reach the server set it before
        // initSdk.
        sdk.setBaseUrl(server.base());
    }

    /** Serves campaign C1, its token and its quota, and adds it. */
    private void startC1(int quotaCode, String quotaAnswer) throws Exception {
        server.serve("/app/manifest/C1", 200, manifest("C1", 1, Support.MCCMNC));
        server.serve("/register/C1", 200, "{\"ua\":\"TOKEN1\"}");
        // Matched by path; the quota call goes to the campaign's own host through the proxy, see
        // the request line below.
        server.serve("aclaccessdata", quotaCode, quotaAnswer);
        sdk.addCampaign("C1");
        // addCampaign returns before download and registration finish, so wait for the token.
        Support.waitFor(() -> sdk.getToken() != null);
    }

    @Test
    public void addCampaignDownloadsStoresAndStartsFreegWithTheQuotaLeft() throws Exception {
        // E has a plan already over and another operator; it must be gone after init.
        db.putObject("campaignE", new Gson().fromJson(manifest("E", 5, "99999").replace("2099-12-31", "2020-01-01"),
                Campaign.class));

        initSdk();
        // Logged before any campaign exists; the first quota broadcast uploads it.
        sdk.writeToLog(new LogData("start", "1", "device1", null, null, "info", "before the campaign"));
        server.serve("/app/logs/", 200, "");
        // Quota left is iniu minus usage: 1048576 - 524288 = 524288.
        startC1(200, "{\"eu\":{\"usage\":524288,\"iniu\":1048576}}");
        Support.waitFor(() -> !Support.broadcasts("201").isEmpty());
        // the first quota broadcast sends the logs
        Support.waitFor(() -> server.request("/app/logs/") != null);

        assertEquals("device1", server.request("/app/manifest/C1").getHeader("UUID"));
        assertEquals("1", server.request("/app/manifest/C1").getHeader("sdkVersion"));
        assertEquals("C1:2099-12-31T23:00:00.000+0000", Support.broadcasts("301").get(0).getStringExtra("message"));
        // 301 carries the initial allowance iniu, not what is left.
        assertEquals("1048576", Support.broadcasts("301").get(0).getStringExtra("quota"));
        assertNotNull(sdk.getCampaign("C1"));
        assertTrue(server.request("/register/C1").getBody().readUtf8().contains("UDID=device1"));
        assertEquals("TOKEN1", sdk.getToken());
        assertTrue(sdk.isFreegNeeded());
        // FreeG sets the JVM-wide proxy properties to the campaign's proxy.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("GET http://c1/aclaccessdata HTTP/1.1", server.request("aclaccessdata").getRequestLine());
        assertEquals("524288", Support.broadcasts("201").get(0).getStringExtra("quota"));
        assertEquals(Arrays.asList("success", "success"), init);
        // a campaign past its plan's end is removed once the SDK is initialised
        assertNull(sdk.getCampaign("E"));
    }

    @Test
    public void initSdkPicksTheLowestPriorityForThisSimSkipsSuspendedOnesAndRetriesPendingDownloads() throws Exception {
        // A fits this SIM at priority 2; B has a lower number but another operator; C has the
        // lowest but is suspended until FUTURE.
        store("A", 2, Support.MCCMNC);
        store("B", 1, "99999");
        Campaign suspended = new Gson().fromJson(manifest("C", 0, Support.MCCMNC), Campaign.class);
        suspended.setStatus(false);
        suspended.setNextAttemptDate(FUTURE);
        db.putObject("campaignC", suspended);
        db.putListString("failedTx", new ArrayList<>(Arrays.asList("P1")));
        sdk.setBaseUrl(server.base());
        // The 2 s header delay shows the retry runs off the caller's thread; the 500 keeps P1
        // pending.
        server.serve("/app/manifest/P1", new MockResponse().setResponseCode(500).setHeadersDelay(2, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        initSdk();
        // the pending download does not hold up the caller's thread
        assertTrue(System.currentTimeMillis() - start < 2000);

        assertEquals("A", sdk.getBestCampaign().getCmpId());
        Support.waitFor(() -> server.request("/app/manifest/P1") != null && db.getListString("failedTx").contains("P1"));
        // A failed retry leaves the id in the list once, not twice.
        assertEquals(Arrays.asList("P1"), db.getListString("failedTx"));

        // With the next attempt in the past C becomes eligible on restart, and priority 0 beats A.
        suspended.setNextAttemptDate("2020-01-01T00:00:00.000+0000");
        db.putObject("campaignC", suspended);
        sdk.reStartCampaign();
        assertEquals("C", sdk.getBestCampaign().getCmpId());
    }

    @Test
    public void initSdkWithACampaignIdDownloadsOnlyWhatIsNotStored() throws Exception {
        store("S", 1, "99999");
        server.serve("/app/manifest/N", 200, manifest("N", 1, "99999"));
        InitListener listener = Support.listener(init);
        // S is stored already, so no request is made and success comes at once.
        sdk.initSdk(Support.app(), server.base(), "S", listener);
        assertEquals(Arrays.asList("success"), init);
        assertTrue(server.seen.isEmpty());

        sdk.initSdk(Support.app(), server.base(), "N", listener);
        Support.waitFor(() -> sdk.getCampaign("N") != null);
        // none of the campaigns is for this SIM
        Support.waitFor(() -> init.contains("failure"));
    }

    @Test
    public void manifestForAnotherSimIsRefusedAndFailedDownloadsAreRetried() throws Exception {
        // Manifest for operator 99999, not this SIM's.
        server.serve("/app/manifest/X", 200, manifest("X", 1, "99999"));
        server.serve("/app/manifest/F", 500, "");
        initSdk();

        sdk.addCampaign("X");
        // 605 and no 301: a manifest for another SIM never starts.
        Support.waitFor(() -> !Support.broadcasts("605").isEmpty());
        assertTrue(Support.broadcasts("301").isEmpty());

        sdk.addCampaign("F");
        // A 500 puts F in failedTx and stores nothing.
        Support.waitFor(() -> db.getListString("failedTx").contains("F"));
        assertNull(sdk.getCampaign("F"));

        server.serve("/app/manifest/F", 200, manifest("F", 3, Support.MCCMNC));
        // The retry takes the now good manifest, starts it and clears F from failedTx.
        sdk.startBackgroundPendingManifest();
        Support.waitFor(() -> !Support.broadcasts("301").isEmpty());
        assertNotNull(sdk.getCampaign("F"));
        assertTrue(db.getListString("failedTx").isEmpty());
    }

    @Test
    public void anErrorBodySuspendsTheCampaignUntilItsNextDateAndReselects() throws Exception {
        initSdk();
        // A 429 body with error and uexp suspends C1 until uexp.
        startC1(429, "{\"error\":1,\"uexp\":\"" + FUTURE + "\"}");
        Support.waitFor(() -> !Support.broadcasts("202").isEmpty());

        Campaign stored = sdk.getCampaign("C1");
        assertFalse(stored.isStatus());
        assertEquals(FUTURE, stored.getNextAttemptDate());
        assertNull(sdk.getBestCampaign());
        assertFalse(sdk.isFreegNeeded());
        // Suspending the only campaign clears the proxy properties.
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    public void aRefusedTokenRequestRemovesTheCampaign() throws Exception {
        server.serve("/app/manifest/C1", 200, manifest("C1", 1, Support.MCCMNC));
        // A refused registration removes the campaign and broadcasts 502, the code removeCampaign
        // uses.
        server.serve("/register/C1", 400, "");
        initSdk();
        sdk.addCampaign("C1");
        Support.waitFor(() -> !Support.broadcasts("502").isEmpty());

        assertNull(sdk.getCampaign("C1"));
        assertFalse(sdk.isFreegNeeded());
    }

    @Test
    public void quotaChecksBroadcastTheQuotaLeft() throws Exception {
        initSdk();
        startC1(200, "{\"eu\":{\"usage\":100,\"iniu\":1000}}");
        Support.waitFor(() -> !Support.broadcasts("201").isEmpty());

        sdk.checkQuota();
        Support.waitFor(() -> Support.broadcasts("401").size() == 1);
        // 1000 - 100 = 900 left.
        assertEquals("900", Support.broadcasts("401").get(0).getStringExtra("quota"));

        // Opening NotificationActivity runs a second quota check.
        Robolectric.buildActivity(com.elteren.infinitysdk.internal.view.NotificationActivity.class).setup();
        Support.waitFor(() -> Support.broadcasts("401").size() == 2);

        // a restart replaces the token timer
        Timer tokenTimer = ReflectionHelpers.getField(sdk, "jwtTimer");
        sdk.reStartCampaign();
        try {
            // Timer.schedule throws IllegalStateException only on a cancelled timer, proving the
            // restart cancelled the old one.
            tokenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the old token timer still runs");
        } catch (IllegalStateException cancelled) {
            // expected
        }
    }

    @Test
    public void campaignManagement() throws Exception {
        initSdk();
        store("A", 1, Support.MCCMNC);
        store("B", 2, Support.MCCMNC);

        sdk.removeCampaign("A");
        assertNull(sdk.getCampaign("A"));
        // 502 for a removed campaign, 503 for an unknown id, 501 for removing all.
        assertEquals(1, Support.broadcasts("502").size());
        sdk.removeCampaign("Z");
        assertEquals(1, Support.broadcasts("503").size());
        sdk.removeAllCampaigns();
        assertNull(sdk.getCampaign("B"));
        assertEquals(1, Support.broadcasts("501").size());

        Campaign best = Support.best(manifest("M", 1, Support.MCCMNC));
        best.setToken("T1");
        assertEquals(System.getProperty("http.agent") + "::T1", sdk.getModifiedUserAgent());
        sdk.enableFreeg(best);
        assertEquals(server.port(), System.getProperty("http.proxyPort"));
        sdk.stopCampaign();
        assertFalse(sdk.isFreegNeeded());
        assertNull(System.getProperty("http.proxyPort"));

        // Suspends the best campaign, M, and broadcasts 202.
        sdk.suspendAndReselectCampaign();
        assertFalse(sdk.getCampaign("M").isStatus());
        assertEquals(1, Support.broadcasts("202").size());
    }

    @Test
    public void proxyOnlyWithinThePlanWindowOfTheOperator() throws Exception {
        initSdk();
        // No best campaign yet, so no proxy.
        assertFalse(RuleAnalyzer.shouldGoThroughProxy());
        Support.best(manifest("W", 1, Support.MCCMNC));
        assertTrue(RuleAnalyzer.shouldGoThroughProxy());
        // The plan is looked up by operator name; an operator without a plan gets no proxy.
        sdk.setOperatorName("other");
        assertFalse(RuleAnalyzer.shouldGoThroughProxy());
        // Same operator, but its plan window is already over.
        Support.best(manifest("W", 1, Support.MCCMNC).replace("2099-12-31", "2021-01-01"));
        assertFalse(RuleAnalyzer.shouldGoThroughProxy());
    }
}
