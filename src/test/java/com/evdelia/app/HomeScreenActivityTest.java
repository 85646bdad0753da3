package com.evdelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.Support;
import com.elteren.infinitysdk.internal.view.InfinityWebViewClient;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens after login: home, videos and the campaign list. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    /**
     * proxyAll sends the app's HTTP through this server, so requests keep their absolute URLs, as
     * in the request line asserted below.
     */
    private Support.Server server;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        server = new Support.Server();
        server.proxyAll();
        // as after a login
        WelcomeScreenActivity.saveData(Support.app(), "http://login.example");
        // The SDK and campaign-list tests expect this token, sent as "bearer AT1" and still stored
        // after a failed refresh.
        Support.app().getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE).edit()
                .putString("token", "AT1").commit();
        Support.app().getSharedPreferences("CAMPAIGN_DETAILS", Context.MODE_PRIVATE).edit().putString("fgBaseUrl", "http://8183.campaign.example")
                .putString("campaignId", "C9").commit();
        // the app starts on its first screen, which initialises the SDK
        Robolectric.buildActivity(WelcomeScreenActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        InfinitySdk.getSdk().tearDownSdk();
        server.close();
    }

    @Test
    public void homeFetchesTheVideoLinksAndItsBannerOpensTheVideos() throws Exception {
        server.serve("/demo/http_videos.json", 200, "{\"urls\":[\"http://video.example/1\"]}");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        // The fetch is asynchronous and mVideoList is static, so the test polls the list rather
        // than the activity.
        Support.waitFor(() -> HomeScreenActivity.mVideoList.size() == 1);
        // The host is the app's own API host, not the mock server's; the proxy catches it anyway.
        assertEquals("GET http://test.api-host.example/demo/http_videos.json HTTP/1.1", server.seen.get(0).getRequestLine());
        home.findViewById(R.id.banner_campaign).performClick();
        assertEquals(VideosActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.logout);
        assertEquals("Are you sure? you want to Logout!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clearing the record means the next dialog can only come from the back press, not the
        // logout dialog still open.
        ShadowAlertDialog.reset();
        home.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aFailedVideoFetchShowsAToast() throws Exception {
        server.serve("/demo/http_videos.json", 500, "");
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        Support.waitFor(() -> "fetching video url link has failed..".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachVideoLinkGetsAWebViewWithTheSdksClientAndUserAgent() {
        // The trailing space is deliberate: the loaded URL asserted below has none.
        HomeScreenActivity.mVideoList.add("http://video.example/1 ");
        HomeScreenActivity.mVideoList.add("http://video.example/2");
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class).setup().get();

        LinearLayout layout = videos.findViewById(R.id.videobaseLayout);
        assertEquals(2, layout.getChildCount());
        for (int i = 0; i < 2; i++) {
            WebView view = (WebView) layout.getChildAt(i);
            assertEquals("http://video.example/" + (i + 1), shadowOf(view).getLastLoadedUrl());
            assertTrue(shadowOf(view).getWebViewClient() instanceof InfinityWebViewClient);
            assertEquals(InfinitySdk.getSdk().getModifiedUserAgent(), view.getSettings().getUserAgentString());
        }
    }

    @Test
    public void theSimDialogsOkRestartsFreegWithTheSavedCampaign() throws Exception {
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // The broadcast code selects the SIM dialog; both 601 and 603 lead to the same restart
        // with the saved campaign.
        sendCodeAndPressOk("601");
        Support.waitFor(() -> server.request("GET http://8183.campaign.example/app/manifest/C9 ") != null);

        // Clearing stops the second wait from passing on the first screen's request.
        server.seen.clear();
        // the failed download left no campaign: the SDK reports the failure and drops the proxy
        Support.waitFor(() -> System.getProperty("http.proxyHost") == null);
        // The SDK dropped the proxy, so it is set again before the second download.
        server.proxyAll();
        Robolectric.buildActivity(VideosActivity.class).setup();
        sendCodeAndPressOk("603");
        Support.waitFor(() -> server.request("GET http://8183.campaign.example/app/manifest/C9 ") != null);
    }

    /**
     * The first idle lets the receiver run and show its dialog; the second runs the work OK posts.
     */
    private static void sendCodeAndPressOk(String code) {
        Support.app().sendBroadcast(new Intent(Support.ACTION).putExtra("code", code));
        shadowOf(Support.app().getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Support.app().getMainLooper()).idle();
    }

    @Test
    public void theCampaignListShowsTheActiveCampaignsAndRefreshes() throws Exception {
        // Only the ACTIVE campaign should become a row; the ENDED one is filtered out.
        server.serve("/campaign-service/campaign/all", 200, "["
                + "{\"name\":\"Spring\",\"campaignId\":\"C1\",\"startDate\":\"2026-03-01T00:00:00\","
                + "\"endDate\":\"2026-05-31T00:00:00\",\"status\":\"ACTIVE\"},"
                + "{\"name\":\"Winter\",\"campaignId\":\"C2\",\"startDate\":\"2025-12-01T00:00:00\","
                + "\"endDate\":\"2026-02-28T00:00:00\",\"status\":\"ENDED\"}]");
        CampaignListActivity list = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.campign_recycerview);
        Support.waitFor(() -> recycler.getAdapter() != null);

        // The campaign list uses a different host and path prefix from the video fetch.
        assertEquals("GET http://stage.api-host.example/app/campaign-service/campaign/all HTTP/1.1",
                server.seen.get(0).getRequestLine());
        assertEquals("bearer AT1", server.seen.get(0).getHeader("Authorization"));
        RecyclerView.Adapter adapter = recycler.getAdapter();
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Spring", ((TextView) row.itemView.findViewById(R.id.camp_name)).getText());
        assertEquals("C1", ((TextView) row.itemView.findViewById(R.id.camp_id)).getText());
        // The time part is cut off: "2026-03-01T00:00:00" shows as "2026-03-01".
        assertEquals("2026-03-01", ((TextView) row.itemView.findViewById(R.id.camp_start_date)).getText());
        assertEquals("2026-05-31", ((TextView) row.itemView.findViewById(R.id.camp_end_date)).getText());

        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout has no getter for its listener, so the private field is read; a
        // rename of mListener in the library breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh repeats the same request, so a second recorded request shows it ran.
        Support.waitFor(() -> server.seen.size() == 2);

        // no answer keeps the login
        server.serve("/campaign-service/campaign/all", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The loading dialog is captured now, since later dialogs would replace it as the latest.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        Support.waitFor(() -> !loading.isShowing());
        assertEquals("AT1", list.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE).getString("token", null));
        assertFalse(list.isFinishing());

        shadowOf(list).clickMenuItem(R.id.logout);
        assertEquals("Are you sure? you want to Logout!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
