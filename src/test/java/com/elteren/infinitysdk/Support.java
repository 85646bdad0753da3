package com.elteren.infinitysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.http.ProxySettings;
import com.elteren.infinitysdk.internal.listeners.InitListener;
import com.elteren.infinitysdk.internal.receiver.NetworkChangeReceiver;
import com.evdelia.app.HomeScreenActivity;
import com.evdelia.app.WelcomeScreenActivity;
import com.evdelia.app.network.Constants;
import com.evdelia.app.network.RetrofitClientInstance;
import com.evdelia.app.receiver.BroadCastReceiver;
import com.evdelia.app.receiver.ConnectivityReceiver;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Puts the app and the SDK back to a fresh process: Robolectric keeps static fields between tests.
 * Also plays the device's network and SIM, and waits for background work.
 */
public final class Support {
    public static final String MCCMNC = "40410";
    public static final String ACTION = "com.evdelia.app.infinitysdk.USER_ACTION";

    private Support() {
    }

    /**
     * A new static with state in the app or the SDK needs its own line here, or it leaks from one
     * test into the next.
     */
    public static void reset() throws Exception {
        // Retrofit delivers callbacks on the main thread when it runs on Android's VM
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder().baseUrl("http://localhost/").build();
        // The property is put back at once, so no other code reads the faked VM name.
        System.setProperty("java.vm.name", vm);

        // Cleared before any getSdk call below, so those calls do not reach the previous test's
        // instance.
        setStatic(InfinitySdk.class, "sdk", null);
        InfinitySdk.flag = false;
        setStatic(RetrofitClientInstance.class, "retrofit", null);
        WelcomeScreenActivity.originalurl = null;
        WelcomeScreenActivity.baseUrl = null;
        BroadCastReceiver.count = 0;
        BroadCastReceiver.dialogShown = false;
        Constants.ACCESS_DATANULL = false;
        Constants.WIFI_POPUP_SHOWING_ON_RESUME = false;
        ConnectivityReceiver.connectivityReceiverListener = null;
        setStatic(ProxySettings.class, "proxydisabled", true);
        setStatic(NetworkChangeReceiver.class, "lastKnownNetwork", "");
        HomeScreenActivity.mVideoList.clear();
        // System properties, such as those proxyAll sets, outlive a test just as these fields do.
        InfinitySdk.getSdk().removeProxyProperties();
        mobile(MCCMNC);
        // The log upload names its file after this id, as in upload_device1_.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        Settings.System.putString(app().getContentResolver(), Settings.System.ANDROID_ID, "device1");
        // an installed app is signed
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An SDK listener that notes each call in the list. */
    public static InitListener listener(List<String> calls) {
        return new InitListener() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }
        };
    }

    /** Makes this campaign the SDK's best one, as the campaign selection does. */
    public static Campaign best(String json) throws Exception {
        Campaign campaign = new Gson().fromJson(json, Campaign.class);
        Field field = InfinitySdk.class.getDeclaredField("bestCampaign");
        field.setAccessible(true);
        field.set(InfinitySdk.getSdk(), campaign);
        // "op" matches the plan and operator-map key that campaign() writes.
        InfinitySdk.getSdk().setOperatorName("op");
        return campaign;
    }

    /** Mobile data connected with this SIM, Wi-Fi off. */
    public static void mobile(String mccMnc) {
        network(false);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(mccMnc);
    }

    /** Wi-Fi connected, mobile data off. */
    public static void wifi() {
        network(true);
    }

    /**
     * Both types get an info and the active one matches the chosen side, so code that asks by type
     * sees the same state as code that asks for the active network.
     */
    private static void network(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
        NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, "MOBILE", !wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
    }

    private static NetworkInfo info(int type, String name, boolean connected) {
        // Only State differs between connected and not; DetailedState is CONNECTED for both.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // So getTypeName reports WIFI or MOBILE for this info.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Runs the main looper until the condition holds, for background work to finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline, polled every 20 ms; the main looper is idled each round so that work a
        // background thread posts there runs.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test on timeout instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the background work a test started end within it, so that none of it reaches the next test. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold at once: nothing running, nothing queued, and no main-thread message
        // pending.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The SDK's status broadcasts sent so far with this code. */
    public static List<Intent> broadcasts(String code) {
        List<Intent> found = new ArrayList<>();
        // the SDK also broadcasts from its background threads: read a copy
        for (Intent intent : shadowOf(app()).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null && ACTION.equals(intent.getAction()) && code.equals(intent.getStringExtra("code"))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A campaign manifest whose plan runs from last year to next year. */
    public static String campaign(String id, int priority, String mccMnc, String proxyPort, String registrationUrl) {
        // mccMnc is pasted into the JSON array without escaping: "40410\",\"40420" yields
        // ["40410","40420"]. The proxy is the loopback address at proxyPort.
        return "{\"cmpId\":\"" + id + "\",\"priority\":" + priority + ",\"proxy\":\"127.0.0.1\",\"port\":\""
                + proxyPort + "\",\"registrationUrl\":\"" + registrationUrl + "\",\"plans\":{\"op\":{"
                + "\"adate\":\"2020-01-01T00:00:00.000+0000\",\"ddate\":\"2099-12-31T23:00:00.000+0000\","
                + "\"dataAllocated\":\"2097152\"}},\"opMap\":{\"op\":{\"mccmnc\":[\"" + mccMnc + "\"]}},"
                + "\"usage\":{\"limit\":1048576}}";
    }

    /**
     * A local server that answers by the longest fragment of the request line it was given, and keeps
     * what it received.
     */
    public static final class Server {
        public final MockWebServer web = new MockWebServer();
        public final List<RecordedRequest> seen = new CopyOnWriteArrayList<>();
        private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

        public Server() throws IOException {
            web.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // seen and answers are concurrent collections because MockWebServer dispatches
                    // on its own threads while the test reads them.
                    seen.add(request);
                    String best = "";
                    for (String fragment : answers.keySet()) {
                        // The longest match wins: with both "/app/" and "/app/logs/" served, a log
                        // upload gets the second. No match answers 404.
                        if (request.getRequestLine().contains(fragment) && fragment.length() > best.length()) {
                            best = fragment;
                        }
                    }
                    // The same MockResponse object answers every matching request.
                    return best.isEmpty() ? new MockResponse().setResponseCode(404) : answers.get(best);
                }
            });
            web.start();
        }

        public void serve(String fragment, int code, String body) {
            // Serving a fragment again replaces its answer for later requests.
            answers.put(fragment, new MockResponse().setResponseCode(code).setBody(body));
        }

        public void serve(String fragment, MockResponse response) {
            answers.put(fragment, response);
        }

        public String base() {
            return "http://127.0.0.1:" + web.getPort();
        }

        public String port() {
            return String.valueOf(web.getPort());
        }

        /** The first request received whose request line has this fragment, or null. */
        public RecordedRequest request(String fragment) {
            // Oldest first, so a repeated request returns the earliest one.
            for (RecordedRequest request : seen) {
                if (request.getRequestLine().contains(fragment)) {
                    return request;
                }
            }
            return null;
        }

        /** The JVM's proxy: requests for the code's fixed hosts come here. */
        public void proxyAll() {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port());
        }

        public void close() throws IOException {
            web.shutdown();
        }
    }
}
