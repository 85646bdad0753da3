package com.evdelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.Support;
import com.evdelia.app.network.Constants;
import com.evdelia.app.notification.FireBaseService;
import com.evdelia.app.notification.SingletonClass;
import com.evdelia.app.receiver.BroadCastReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What reaches the running app: push messages, SDK status broadcasts, network changes; its logs. */
@RunWith(RobolectricTestRunner.class)
public class AppReceiversTest {
    private Support.Server server;
    private ActivityController<WelcomeScreenActivity> controller;
    private WelcomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        server = new Support.Server();
        // Requests to the app's fixed campaign hosts reach the local server through this proxy.
        server.proxyAll();
        // Committed before the activity is built; the later manifest requests for C10 on
        // 8185.campaign.example come from these two values.
        Support.app().getSharedPreferences("CAMPAIGN_DETAILS", Context.MODE_PRIVATE).edit()
                .putString("fgBaseUrl", "http://8185.campaign.example").putString("campaignId", "C10").commit();
        controller = Robolectric.buildActivity(WelcomeScreenActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        InfinitySdk.getSdk().tearDownSdk();
        server.close();
    }

    private AlertDialog send(String code, String message, String quota) {
        Intent intent = new Intent(Support.ACTION).putExtra("code", code).putExtra("message", message);
        // The quota extra is added only when one is given.
        Support.app().sendBroadcast(quota == null ? intent : intent.putExtra("quota", quota));
        shadowOf(activity.getMainLooper()).idle();
        // If the broadcast showed no dialog, this is an earlier dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    @Test
    public void aPushMessageWithCampaignDataDownloadsTheCampaign() throws Exception {
        Intent other = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "Hello")
                .putExtra("promo", "1");
        // A push without campaign data comes first; it must send no request, since the first
        // request seen is the manifest.
        Robolectric.buildService(FireBaseService.class, other).create().startCommand(0, 1);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("campaignId", "C8")
                .putExtra("opid", "8184").putExtra("fgdomain", "campaign.example");
        Robolectric.buildService(FireBaseService.class, push).create().startCommand(0, 2);

        Support.waitFor(() -> !server.seen.isEmpty());
        // The host is opid, a dot, then fgdomain: 8184 and campaign.example give
        // 8184.campaign.example.
        assertEquals("GET http://8184.campaign.example/app/manifest/C8 HTTP/1.1", server.seen.get(0).getRequestLine());
        assertEquals("http://8184.campaign.example/app/manifest/", InfinitySdk.getSdk().getBaseUrl());
    }

    @Test
    public void eachSdkStatusShowsItsDialog() {
        Map<String, Integer> dialogs = new LinkedHashMap<>();
        dialogs.put("202", R.string.case_freeg_quota_exausted);
        dialogs.put("102", R.string.case_without_freeg);
        dialogs.put("103", R.string.case_free_app_pass_exausted);
        dialogs.put("104", R.string.case_wifi_network);
        dialogs.put("501", R.string.case_all_manifest_removed);
        dialogs.put("502", R.string.case_maniest_removed);
        dialogs.put("503", R.string.case_manifest_removal_failed);
        dialogs.put("504", R.string.case_access_data_null);
        dialogs.put("601", R.string.case_wifi_to_sim);
        dialogs.put("603", R.string.case_eligible_sim);
        dialogs.put("604", R.string.case_non_eligible_sim);
        dialogs.put("605", R.string.case_non_eligible_sim_on_downloading_manifest);
        for (Map.Entry<String, Integer> dialog : dialogs.entrySet()) {
            AlertDialog shown = send(dialog.getKey(), "m", null);
            assertTrue(dialog.getKey(), shown.isShowing());
            assertEquals(dialog.getKey(), activity.getString(dialog.getValue()), message(shown));
            // Only 504 raises the flag; the status after it lowers it again.
            assertEquals("504".equals(dialog.getKey()), Constants.ACCESS_DATANULL);
        }
        ShadowAlertDialog.reset();
        // A broadcast with no code shows no dialog.
        Support.app().sendBroadcast(new Intent(Support.ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theDialogsButtonsContinueStopOrTellTheScreen() throws Exception {
        AlertDialog wifi = send("104", null, null);
        // The flag stays up until the dialog's positive button is pressed.
        assertTrue(Constants.WIFI_POPUP_SHOWING_ON_RESUME);
        press(wifi, AlertDialog.BUTTON_POSITIVE);
        assertFalse(Constants.WIFI_POPUP_SHOWING_ON_RESUME);

        // stop buttons tear the SDK down; some also close the screen
        Support.best(Support.campaign("C1", 1, Support.MCCMNC, "1", "http://127.0.0.1/"));
        // The second column is the button to press: -1 is BUTTON_POSITIVE, -2 is BUTTON_NEGATIVE.
        String[][] stops = {{"201", "-2"}, {"301", "-2"}, {"202", "-1"}, {"103", "-1"}, {"104", "-2"}, {"102", "-2"},
            {"604", "-2"}, {"605", "-2"}};
        for (String[] stop : stops) {
            // Turned on each round, so every button is seen to turn it off.
            InfinitySdk.getSdk().setFreegNeeded(true);
            AlertDialog dialog = send(stop[0], "C3:2099-06-01T10", "1");
            press(dialog, Integer.parseInt(stop[1]));
            assertFalse(stop[0], dialog.isShowing());
            assertFalse(stop[0], InfinitySdk.getSdk().isFreegNeeded());
        }
        // Some of these buttons finish the screen.
        assertTrue(activity.isFinishing());

        // the screen is told that the new SIM is eligible, and starts FreeG again
        server.proxyAll();
        press(send("603", null, null), AlertDialog.BUTTON_POSITIVE);
        Support.waitFor(() -> server.request("GET http://8185.campaign.example/app/manifest/C10 ") != null);
    }

    @Test
    public void quotaDialogsShowMegabytesAndTheOutOfPolicyDialogShowsOnce() throws Exception {
        Support.best(Support.campaign("C1", 1, Support.MCCMNC, "1", "http://127.0.0.1/").replace("1048576", "1572864"));
        // Remaining is 1572864 bytes / 1048576 = 1.5MB.
        assertTrue(message(send("201", "Quota Left", "1572864")).contains("Data Limit: 1.0MB\nData Remaining:  1.5MB\nExpiry: 2099"));
        Locale locale = Locale.getDefault();
        try {
            // a locale whose decimal separator is a comma
            Locale.setDefault(Locale.GERMANY);
            // Still a dot under a locale whose decimal separator is a comma.
            assertTrue(message(send("201", "Quota Left", "1572864")).contains("Data Remaining:  1.5MB"));
        } finally {
            Locale.setDefault(locale);
        }

        // "C3:2099-06-01T10:00:00.000+0000" shows campaign C3 and the date 2099-06-01 10:00:00; a
        // quota that is not a number shows 0.0 MB.
        String eligible = message(send("301", "C3:2099-06-01T10:00:00.000+0000", "abc"));
        assertTrue(eligible, eligible.endsWith("C3\n0.0 MB\n2099-06-01 10:00:00"));
        ShadowAlertDialog.reset();
        // Reset first, so a null proves that a message without a date shows no dialog.
        assertEquals(null, send("301", "no date", "1"));

        AlertDialog outOfPolicy = send("401", "Quota Left", "0");
        assertTrue(message(outOfPolicy).contains("Campaign C1 with free access"));
        // A second 401 while the first dialog is up returns the same dialog, yet the count still
        // reaches 2.
        assertSame(outOfPolicy, send("401", "Quota Left", "0"));
        assertEquals(2, BroadCastReceiver.count);
        press(outOfPolicy, AlertDialog.BUTTON_POSITIVE);
        // After the button, a 401 opens a new dialog.
        AlertDialog again = send("401", "Quota Left", "0");
        assertNotSame(outOfPolicy, again);

        // the screen is recreated while the dialog is up: the new screen shows it
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        assertNotSame(again, send("401", "Quota Left", "0"));
    }

    @Test
    public void mobileDataRestartsFreegAndItsLossIsShownAgainOnResume() throws Exception {
        // The network left by reset is mobile data with a listed SIM.
        Support.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.waitFor(() -> server.request("GET http://8185.campaign.example/app/manifest/C10 ") != null);

        Support.wifi();
        Support.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Mobile data connection lost.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.case_wifi_network), message(ShadowAlertDialog.getLatestAlertDialog()));

        ShadowAlertDialog.reset();
        // A resume alone shows the lost-connection dialog again.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.message_resume_dialog),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void appLogFilesAreUploadedToTheCampaignBaseAndDeleted() throws Exception {
        server.serve("/app/logs/", 200, "");
        WelcomeScreenActivity.baseUrl = server.base();
        // The upload takes this file even though its date is not today.
        File log = new File(activity.getFilesDir(), "SDKDEMOAPPLOG - 2026-12-13.txt");
        Files.write(log.toPath(), "app log line".getBytes());

        SingletonClass.getInstance().sendLogDataToServer(activity);

        Support.waitFor(() -> activity.getFilesDir().list().length == 0);
        RecordedRequest upload = server.request("POST /app/logs/");
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("filename=\"uploadingapplogdata_"));
        assertTrue(body.contains("app log line"));
    }
}
