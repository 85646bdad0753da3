package com.elteren.infinitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.ExceptionLogData;
import com.elteren.infinitysdk.internal.domain.LogData;
import com.elteren.infinitysdk.internal.service.ChatHeadService;
import com.elteren.infinitysdk.internal.utils.TinyDb;
import com.elteren.infinitysdk.internal.view.DraggableView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Network changes, the quota buttons and the SDK's log files. */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
    /**
     * Every test gets its own local server, so no answer set by one test reaches the next.
     */
    private Support.Server server;
    private InfinitySdk sdk;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        server = new Support.Server();
        sdk = InfinitySdk.getSdk();
        sdk.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        sdk.initSdk(Support.app(), Support.listener(new ArrayList<>()));
        sdk.setBaseUrl(server.base());
    }

    @After
    public void tearDown() throws Exception {
        // Settled before teardown, so no background task runs against a torn-down SDK or a closed
        // server.
        Support.settle();
        sdk.tearDownSdk();
        server.close();
    }

    private Campaign storeBest(String mccMncs) throws Exception {
        // The proxy port is the local server's, and registration goes to it as well.
        String json = Support.campaign("C1", 1, mccMncs, server.port(), server.base() + "/register/");
        Campaign best = Support.best(json);
        // Stored under "campaignC1" as well as made the best campaign.
        new TinyDb(Support.app()).putObject("campaignC1", best);
        return best;
    }

    private void networkChanged() {
        Support.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper; idling delivers the broadcast before the asserts.
        shadowOf(Support.app().getMainLooper()).idle();
    }

    private File todaysLog() {
        // The name the SDK writes to: one file per day, by today's date.
        return new File(Support.app().getFilesDir(),
                "SDKLOG - " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    @Test
    public void wifiStopsFreegAndTheReturnToTheSimRestartsIt() throws Exception {
        sdk.enableFreeg(storeBest(Support.MCCMNC));

        Support.wifi();
        networkChanged();
        assertFalse(sdk.isFreegNeeded());
        assertEquals(null, System.getProperty("http.proxyHost"));
        assertEquals(1, Support.broadcasts("104").size());
        assertTrue(new String(Files.readAllBytes(todaysLog().toPath())).contains("SIM to Wi-Fi"));
        // The same network reported again sends no second 104.
        networkChanged();
        assertEquals(1, Support.broadcasts("104").size());

        Support.mobile(Support.MCCMNC);
        networkChanged();
        assertTrue(sdk.isFreegNeeded());
        // Back on the SIM, the stored C1 is used again.
        assertEquals("C1", sdk.getBestCampaign().getCmpId());
        assertEquals(1, Support.broadcasts("601").size());

        // a device without Wi-Fi has no Wi-Fi info
        shadowOf((ConnectivityManager) Support.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The missing info must not throw, and FreeG stays on.
        networkChanged();
        assertTrue(sdk.isFreegNeeded());
    }

    @Test
    public void aSimChangeKeepsFreegForAListedSimAndStopsItOtherwise() throws Exception {
        // Two listed SIMs: the raw fragment becomes ["40410","40420"] in the campaign's list.
        storeBest(Support.MCCMNC + "\",\"40420");
        sdk.reStartCampaign();

        Support.mobile("40420");
        networkChanged();
        assertEquals(1, Support.broadcasts("603").size());
        assertTrue(sdk.isFreegNeeded());

        // A SIM outside the list ends FreeG.
        Support.mobile("99999");
        networkChanged();
        assertEquals(1, Support.broadcasts("604").size());
        assertFalse(sdk.isFreegNeeded());
    }

    @Test
    public void theQuotaButtonAndTheChatHeadFetchTheQuota() throws Exception {
        // The expected quota of 40 is iniu 50 minus usage 10.
        server.serve("aclaccessdata", 200, "{\"eu\":{\"usage\":10,\"iniu\":50}}");
        Campaign best = storeBest(Support.MCCMNC);
        sdk.enableFreeg(best);
        // Enabling FreeG starts the chat head service.
        assertEquals(ChatHeadService.class.getName(),
                shadowOf(Support.app()).getNextStartedService().getComponent().getClassName());

        DraggableView activity = Robolectric.buildActivity(DraggableView.class).setup().get();
        tap(activity.findViewById(R.id.draggable_view));
        Support.waitFor(() -> !Support.broadcasts("201").isEmpty());
        assertEquals("40", Support.broadcasts("201").get(0).getStringExtra("quota"));

        // A start is only recorded by Robolectric, so the service is built and created here.
        ServiceController<ChatHeadService> chatHead = Robolectric.buildService(ChatHeadService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(Support.app().getSystemService(Context.WINDOW_SERVICE));
        List<View> icons = chatHeads(windows);
        assertEquals(1, icons.size());
        tap(icons.get(0));
        Support.waitFor(() -> !Support.broadcasts("401").isEmpty());
        assertEquals("40", Support.broadcasts("401").get(0).getStringExtra("quota"));
        chatHead.destroy();
        assertTrue(chatHeads(windows).isEmpty());

        // an error answer that is not JSON stops FreeG
        server.serve("aclaccessdata", 500, "Server Error");
        tap(activity.findViewById(R.id.draggable_view));
        Support.waitFor(() -> !sdk.isFreegNeeded());
    }

    /**
     * The chat head icons are the windows that are ImageViews.
     */
    private static List<View> chatHeads(ShadowWindowManagerImpl windows) {
        List<View> icons = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view instanceof ImageView) {
                icons.add(view);
            }
        }
        return icons;
    }

    private static void tap(View view) {
        // Down and up at the same point, 10 ms apart, so the view sees a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void logsAreWrittenToTheDaysFileUploadedAndDeleted() throws Exception {
        server.serve("/app/logs/", 200, "");
        sdk.writeToLog(new LogData("event", "1", "device1", "tok", "C1", "info", "hello log"));
        sdk.writeToExceptionLog(new ExceptionLogData("boom"));
        String written = new String(Files.readAllBytes(todaysLog().toPath()));
        assertTrue(written.contains("hello log"));
        assertTrue(written.contains("boom"));

        sdk.sendLogToServer();
        // An empty files dir marks the end of upload and deletion; any other file there keeps this
        // waiting until the timeout.
        Support.waitFor(() -> Support.app().getFilesDir().list().length == 0);
        RecordedRequest upload = server.request("/app/logs/");
        String body = upload.getBody().readUtf8();
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        // device1 is the ANDROID_ID that Support.reset sets.
        assertTrue(body.contains("name=\"upload\"; filename=\"upload_device1_"));
        // the version part is the plain text, not a JSON string
        assertTrue(body.matches("(?s).*name=\"sdk_version\"\r\n.*?\r\n\r\n1\r\n.*"));
        assertTrue(body.contains("hello log"));
    }
}
