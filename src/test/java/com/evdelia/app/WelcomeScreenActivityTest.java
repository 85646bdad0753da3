package com.evdelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.Support;
import com.elteren.infinitysdk.internal.receiver.NetworkChangeReceiver;
import com.evdelia.app.notification.BackStackTaskRemoveService;
import com.evdelia.app.receiver.ConnectivityReceiver;
import com.evdelia.app.receiver.MyApplication;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The first screen: start, login URL, login, and a launch with campaign data. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenActivityTest {
    private Support.Server server;

    @Before
    public void setUp() throws Exception {
        // Unlike the home tests, nothing is proxied by default; only the campaign-launch test
        // calls proxyAll.
        Support.reset();
        server = new Support.Server();
    }

    @After
    public void tearDown() throws Exception {
        Support.settle();
        InfinitySdk.getSdk().tearDownSdk();
        server.close();
    }

    private WelcomeScreenActivity launch(Intent intent) {
        return Robolectric.buildActivity(WelcomeScreenActivity.class, intent).setup().get();
    }

    private void login(WelcomeScreenActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void launchShowsTheLoginFormAndStartsTheSdk() throws Exception {
        WelcomeScreenActivity activity = launch(null);

        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals("Email", ((EditText) activity.findViewById(R.id.input_email)).getHint().toString());
        EditText password = activity.findViewById(R.id.input_password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals("Login", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
        // Launch also starts the service that tears the SDK down when the task is removed.
        assertEquals(BackStackTaskRemoveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The SDK's network receiver is registered on the application, not the activity.
        boolean networkReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(Support.app()).getRegisteredReceivers()) {
            networkReceiver |= wrapper.getBroadcastReceiver() instanceof NetworkChangeReceiver;
        }
        assertTrue(networkReceiver);
        assertSame(activity, ConnectivityReceiver.connectivityReceiverListener);
        assertSame(activity, InfinitySdk.getSdk().getActivity());

        // removing the app's task tears the SDK down
        InfinitySdk.getSdk().setFreegNeeded(true);
        // Setting the flag first makes the false below prove that onTaskRemoved tore the SDK down;
        // a null intent is accepted.
        Robolectric.buildService(BackStackTaskRemoveService.class).create().get().onTaskRemoved(null);
        assertFalse(InfinitySdk.getSdk().isFreegNeeded());
    }

    @Test
    public void theLoginUrlIsEnteredFromTheMenu() {
        WelcomeScreenActivity activity = launch(null);

        shadowOf(activity).clickMenuItem(R.id.url_setup);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter Login URL", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        EditText url = find(dialog.getWindow().getDecorView(), EditText.class);
        // An empty URL gets a field error and the saved login URL stays empty.
        url.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Enter the valid URL", url.getError().toString());
        assertEquals("", WelcomeScreenActivity.loadLoginUrl(activity));

        shadowOf(activity).clickMenuItem(R.id.url_setup);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("http://login.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The dialog stores the URL under sharedPrefs/myKey.
        assertEquals("http://login.example",
                activity.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getString("myKey", null));
    }

    /**
     * Depth-first search returning the first view of the type, or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loginPostsTheFormStoresTheTokenAndOpensHome() throws Exception {
        server.serve("/openid-connect/token", 200, "{\"access_token\":\"AT1\"}");
        // The login URL points at the mock server before the screen reads it.
        WelcomeScreenActivity.saveData(Support.app(), server.base());
        WelcomeScreenActivity activity = launch(null);

        login(activity, "user@example.com", "secret");
        Support.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        RecordedRequest request = server.request("/token");
        // The token path is appended to the saved login URL.
        assertEquals("POST /auth/realms/spring-boot-application/protocol/openid-connect/token HTTP/1.1",
                request.getRequestLine());
        // The form is URL-encoded, so "@" becomes "%40"; client_id and grant_type are fixed.
        assertEquals("username=user%40example.com&password=secret&client_id=trusted-app&grant_type=password",
                request.getBody().readUtf8());
        SharedPreferences login = activity.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        assertEquals("AT1", login.getString("token", null));
        assertTrue(login.getBoolean("islogin", false));
        assertFalse(login.getString("signkey", "").isEmpty());
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Welcome finishes so that back from home does not return to the login form.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginNeedsItsFieldsAndUrlAndReportsRefusalsAndSilence() throws Exception {
        WelcomeScreenActivity activity = launch(null);
        // Empty fields get errors and, with no login URL yet, a toast; no request is sent.
        login(activity, "", "");
        assertNotNull(((EditText) activity.findViewById(R.id.input_email)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.input_password)).getError());
        assertEquals("Please configure the Login URL.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.seen.isEmpty());

        WelcomeScreenActivity.saveData(Support.app(), server.base());
        server.serve("/token", 401, "{\"error\":\"invalid_grant\"}");
        login(activity, "user@example.com", "wrong");
        // The field errors clear once valid input is given.
        assertNull(((EditText) activity.findViewById(R.id.input_email)).getError());
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Login failed!"));

        server.serve("/token", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        login(activity, "user@example.com", "secret");
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));
        // A dropped connection must not open home.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the screen is recreated, as on rotation, before the answer comes
        ActivityController<WelcomeScreenActivity> rotated = Robolectric.buildActivity(WelcomeScreenActivity.class).setup();
        // The answer arrives after this screen is destroyed; the toast must still appear without a
        // crash. The reset keeps the earlier toast from passing the wait.
        login(rotated.get(), "user@example.com", "secret");
        rotated.pause().stop().destroy();
        ShadowToast.reset();
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));

        activity.onBackPressed();
        assertEquals("Please click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        // one press alone exits nothing
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaunchWithCampaignDataSavesItAndDownloadsTheCampaign() throws Exception {
        server.proxyAll();
        Intent intent = new Intent(Support.app(), WelcomeScreenActivity.class)
                .putExtra("campaignId", "C7").putExtra("opid", "8182").putExtra("fgdomain", "campaign.example");
        WelcomeScreenActivity activity = launch(intent);

        SharedPreferences campaign = activity.getSharedPreferences("CAMPAIGN_DETAILS", Context.MODE_PRIVATE);
        assertEquals("http://8182.campaign.example", campaign.getString("fgBaseUrl", null));
        assertEquals("C7", campaign.getString("campaignId", null));
        // The SDK adds "/app/manifest/" and the download appends the campaign id, C7.
        assertEquals("http://8182.campaign.example/app/manifest/", InfinitySdk.getSdk().getBaseUrl());
        Support.waitFor(() -> server.request("GET http://8182.campaign.example/app/manifest/C7 ") != null);
    }
}
