/*
 * Keeps one process-wide SDK object that downloads campaign manifests, stores them in TinyDb,
 * picks the stored campaign that matches the device SIM's mcc/mnc with the lowest priority value,
 * and routes app traffic through that campaign's HTTP proxy. initSdk registers a network receiver,
 * saves the device id, may select a campaign, and retries manifests whose earlier download failed.
 * Each DownloadManifest stores what it fetched and calls reStartCampaign, which filters, picks and
 * hands the result to setBestCampaign; startBestCamp then starts a repeating token timer. Each
 * successful token fetch enables proxying and is followed by a quota fetch; a quota error body
 * suspends the campaign and reselects. State lives in the singleton's fields and in JVM system
 * properties, and the context and activity must be set (initSdk, setActivity) before most calls.
 */
package com.elteren.infinitysdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elteren.infinitysdk.internal.domain.AccessData;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.ExceptionLogData;
import com.elteren.infinitysdk.internal.domain.LogData;
import com.elteren.infinitysdk.internal.domain.Plan;
import com.elteren.infinitysdk.internal.domain.UserToken;
import com.elteren.infinitysdk.internal.http.APIImpl;
import com.elteren.infinitysdk.internal.http.ProxySettings;
import com.elteren.infinitysdk.internal.interceptor.OKInterceptor;
import com.elteren.infinitysdk.internal.listeners.InitListener;
import com.elteren.infinitysdk.internal.receiver.NetworkChangeReceiver;
import com.elteren.infinitysdk.internal.rules.RuleAnalyzer;
import com.elteren.infinitysdk.internal.rules.RuleFetcher;
import com.elteren.infinitysdk.internal.service.ChatHeadService;
import com.elteren.infinitysdk.internal.service.FreeGQuotaFetcher;
import com.elteren.infinitysdk.internal.utils.AppConstants;
import com.elteren.infinitysdk.internal.utils.TinyDb;
import com.elteren.infinitysdk.internal.view.NotificationActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * It is the main class for SDK. It takes care of application requirements
 */
public class InfinitySdk extends AppConstants {
    /**
     * Delay in milliseconds before the first quota timer run in startBackgroundQuotaAccess.
     */
    public static final int ONE_SEC_DELAY_IN_MILLI_SECONDS = 1000;
    /**
     * Instance of context. This is set during initialization
     */
    private Context appContext;
    /**
     * Instance of activity.
     */
    private Activity activity;
    /**
     * InitListener for communication back to the application
     */
    private InitListener initListener;

    /**
     * This is the id to fetch the manifest from the server
     */
    private String campaignId;

    /**
     * Notification manager
     */

    private NotificationManager notificationManager;
    /**
     * Base Url o fetch the manifest
     */
    private String baseUrl = "";
    /**
     * Base Url o send logs
     */
    private String mLogUrl = getBaseUrl2()+"/app/logs/";
    /**
     * Flag to check if Free G is required or not.
     */
    private boolean freegNeeded;
    /**
     * This flag determines if SDK is initialized or not
     */
    private boolean initialized;
    /**
     * Broadcast receiver to start proxy when network changes
     */

    private NetworkChangeReceiver receiver;

    /**
     * Cleared after the first quota-left broadcast in UserAccessDataFetcher.onPostExecute and not
     * set back in this class, so only the first successful quota result is broadcast; later
     * results only re-post the ongoing notification.
     */
    private boolean shouldSendBroadcast = true;

    /**
     * Written by setCampaign and read by the private initSdk: when a stored campaign is found on
     * mobile data, true makes that call also retry pending manifests on the caller's thread.
     */
    private boolean startBackgroundTask = true;

    /**
     * Campaign id to operator key from the campaign's opMap, filled as a side effect of
     * doesCampaignHaveMccMnc; setBestCampaignAttributes reads it, so the mcc/mnc match must have
     * run for a campaign before it is started.
     */
    private Map<String, String> campaignPlanMap = new HashMap<>();

    /**
     * Campaign currently served: its proxy and port build connections, and its token field feeds
     * getToken and the modified user agent. Changed only through setBestCampaign.
     */
    private Campaign bestCampaign;

    /**
     * Token refresh timer; startBackgroundTokenAccess replaces it on every start and cancelTimers
     * cancels and nulls it.
     */
    private Timer jwtTimer;
    /**
     * Bound to the main looper, so each timer tick hops to the main thread before it starts the
     * token AsyncTask.
     */
    private Handler jwtHandler;
    /**
     * Task of jwtTimer; it is discarded together with its timer when the timer is cancelled.
     */
    private TimerTask jwtTimerTask;
    /**
     * Static, so shared by all code in the process; while true, getOkClientWithProxy hands out a
     * plain client even when a best campaign exists.
     */
    static public boolean flag = false;


    /**
     * Quota polling timer, created only by startBackgroundQuotaAccess and nulled by cancelTimers
     * so that a later start can create a new one.
     */
    private Timer quotaTimer;
    /**
     * Checked together with quotaTimer; both must be null for a new quota timer to start.
     */
    private TimerTask quotaTimerTask;
    /**
     * Last non-empty mcc/mnc seen by getMccValidatedManifests; stays "" until a SIM value has been
     * read once.
     */
    private String cachedMccMnc = "";
    /**
     * JVM http.agent value read once when the singleton is built; it is the part before "::" in
     * getModifiedUserAgent.
     */
    private final String httpAgent = System.getProperty("http.agent");

    /**
     * Private constructor to prevent public instantiation
     */
    private InfinitySdk() {
    }

    /**
     * Instance of sdk
     */
    private static InfinitySdk sdk;

    /**
     * Stops all campaigns
     */
    public void stopCampaign() {
        // Clears the flag first so connection methods go direct from now on, then removes the
        // notification and the chat head (needs the activity), stops token and quota timers and
        // finally drops the JVM proxy properties. Stored campaigns and bestCampaign are left in
        // place.
        Log.d("InfinitySdk", "freeg stopped stop campaign ");
        setFreegNeeded(false);
        disableNotification();
        removeChatHead();
        cancelTimers();
        setIsWifi(true);
        setIsMobileData(false);
        removeProxyProperties();

    }


    /**
     * Get Campaign for the campaign id.
     *
     * @param campaignId is the campaign id
     * @return a campaign if found. Null otherwise
     */
    public Campaign getCampaign(String campaignId) {
        // Campaigns are stored under "campaign" + id, the same key scheme used by storeCampaign,
        // removeCampaign and the prefix scan in fetchAllCampaigns.
        TinyDb tinyDb = new TinyDb(getAppContext());
        return tinyDb.getObject("campaign" + campaignId, Campaign.class);
    }

    /**
     * Get the single sdk instance, creating it on first use
     *
     * @return the sdk instance
     */
    public static synchronized InfinitySdk getSdk() {
        // The method is synchronized, so two threads calling it at once still share one instance.
        if (sdk == null) {
            sdk = new InfinitySdk();
        }
        return sdk;
    }

    /**
     * Get campaign map
     *
     * @return plan map
     */
    private Map<String, String> getCampaignPlanMap() {
        // Returns the live map, not a copy; callers that change it change the SDK's state.
        return campaignPlanMap;
    }

    /**
     * This method provides the way to check if the network connection should go through proxy or not
     *
     * @return true if data link should go through proxy, false otherwise.
     */
    public boolean isFreegNeeded() {
        // True from enableFreeg until stopCampaign, disableFreeg, tearDownSdk or
        // removeAllCampaigns clears it; the connection methods consult it on every call.
        return freegNeeded;
    }

    /**
     * Sets the flag used elsewhere during connection establishment
     *
     * @param freegNeeded true if freeG is needed, false otherwise.
     */
    public void setFreegNeeded(boolean freegNeeded) {
        // Only flips the flag; proxy properties, notification and chat head are left as they are.
        this.freegNeeded = freegNeeded;
    }

    /**
     * Get the campaign id
     *
     * @return a string representing campaign id
     */
    public String getCampaignId() {
        // Holds the id of the campaign chosen by setBestCampaignAttributes, not the id passed to
        // initSdk or setCampaign.
        return campaignId;
    }

    /**
     * Sets the camapign id
     *
     * @param campaignId the campaign id
     */
    private void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Get the application context
     *
     * @return a reference to context
     */
    public Context getAppContext() {
        // Null until initSdk stores it; almost every method dereferences it.
        return appContext;
    }

    /**
     * Sets the context for use later
     *
     * @param appContext set the context
     */
    private void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Get the operator name from shared preferences
     *
     * @return a string representing operator name
     */
    public String getOperatorName() {
        // Persisted, so it survives restarts; written from campaignPlanMap when a campaign starts
        // and read by isDateWithinCampaignDate to choose the plan.
        return new TinyDb(getAppContext()).getString("operatorName");
    }

    /**
     * Set the operator name in shared preferences
     *
     * @param operatorName the operator name
     */
    public void setOperatorName(String operatorName) {
        new TinyDb(getAppContext()).putString("operatorName", operatorName);
    }

    /**
     * Set the Notification manager object used by the SDK to show notifications
     *
     * @param notificationManager the notification manager
     */
    private void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Used when network changes. Get campaigns that are either available or
     * with expired quota
     *
     * @return list of campaigns
     */
    private List<Campaign> getCampaigns() {
        // Reads every stored campaign through the singleton, which is this same object.
        List<Campaign> campaigns = getSdk().fetchAllCampaigns(getSdk().getAppContext());
        List<Campaign> campaignsTobeProcessed = new ArrayList<>();
        Log.d("InfinitySdk", "All campaign size :" + campaigns.size());
        if (!campaigns.isEmpty()) {
            for (Campaign campaign : campaigns) {
                // Keeps a campaign whose status is true, or one with a next attempt date that has
                // already passed. A campaign with status false and no next attempt date is left
                // out, which is what suspendAndReselectCampaign() with no date produces.
                if (campaign.isStatus() || (campaign.getNextAttemptDate() != null && isTodaySuitableToAccessCampaign(campaign))) {
                    campaignsTobeProcessed.add(campaign);
                }
            }
        }
        // Empty when nothing is stored or nothing qualifies.
        return campaignsTobeProcessed;
    }

    /**
     * Checks if quota lapse date has reached. Only when quota lapse date is reached, will the camapign be
     * tried for user quota
     *
     * @param campaign the camapign to check
     * @return true if access to user quota for the specific camapign is possible
     */
    private boolean isTodaySuitableToAccessCampaign(Campaign campaign) {
        // Defaults to true when the campaign has no next attempt date.
        boolean isTodaySuitable = true;
        if (campaign.getNextAttemptDate() != null) {
            String lapseDate = campaign.getNextAttemptDate();
            // The stored date must carry milliseconds and a zone offset; a string in any other
            // form makes Joda throw IllegalArgumentException, which propagates to getCampaigns and
            // its callers.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            DateTime dateTime = dtf.parseDateTime(lapseDate);
            DateTime today = DateTime.now();
            // Strictly after: at the exact instant of the date the campaign is still not suitable.
            isTodaySuitable = today.isAfter(dateTime);
        }
        return isTodaySuitable;
    }

    /**
     * Checks if internet is available
     *
     * @return true if connected to internet
     */
    boolean isInternetAvailable() {
        // Counts a network that is still connecting as available, unlike isWifi and isMobileData,
        // which require CONNECTED.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Remove chat heads if any used by application cleanly
     */
    public void removeChatHead() {
        // Needs an activity set through setActivity; stopping a service that is not running does
        // nothing.
        Activity activity = getActivity();
        activity.stopService(new Intent(activity, ChatHeadService.class));
    }

    /**
     * Get base url for fetching the maniest
     *
     * @return base url
     */
    public String getBaseUrl() {
        // Same field as getBaseUrl2; after setBaseUrl it already ends with "/app/manifest/", after
        // setBaseUrl2 it is the raw value.
        return baseUrl;
    }

    /**
     * Set base url for fetching manifest
     *
     * @param baseUrl base url
     */
    public void setBaseUrl(String baseUrl) {
        // The manifest url is built into baseUrl and the log url from the same argument; for an
        // argument X the results are "X/app/manifest/" and "X/app/logs/".
        this.baseUrl = baseUrl+"/app/manifest/";
        this.mLogUrl = baseUrl+"/app/logs/";
        Log.d("InfinitySdk","URLS : " + this.baseUrl +"  "+this.mLogUrl);
    }

    /**
     * Get base url for fetching the maniest
     *
     * @return base url
     */
    public String getBaseUrl2() {
        // fetchCampaign passes this value as the manifest service base while proxying.
        return baseUrl;
    }

    /**
     * Set base url for fetching manifest
     *
     * @param baseUrl base url
     */
    public void setBaseUrl2(String baseUrl) {
        // Stores the value without any suffix and leaves mLogUrl as it was.
        this.baseUrl = baseUrl;
    }

    /**
     * Get log url
     *
     * @return base url
     */
    public String getLogUrl() {
        // Used by uploadFile as the base of the upload service.
        return mLogUrl;
    }

    /**
     * Set log url
     *
     * @param logUrl log url
     */
    public void setLogUrl(String logUrl) {
        this.mLogUrl = logUrl;
    }

    /**
     * Get the activity for which sdk is used. This is required to send signature
     * and also to decide to show chat heads
     *
     * @return the activity
     */
    public Activity getActivity() {
        // Null until setActivity; getAppId, removeChatHead, enableFreeg and the failure callbacks
        // dereference it.
        return activity;
    }

    /**
     * Set the activity for which sdk is used. This is required to send signature
     * and also to decide to show chat heads
     *
     * @param activity sets the activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the static field, so every caller sees the same value.
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * Writes the static field through the instance, so the change is process-wide.
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Context and base url are stored before the private initSdk, which calls
     * handleSystemNotifications and getUdid and so needs the context.
     */
    public void initSdk(Context context, String baseUrl, String campaignId, InitListener initListener) {
        setAppContext(context);//store the context for later use
        setBaseUrl(baseUrl);
        initSdk(context, campaignId, initListener);
    }

    /**
     * Initiates SDK by setting different listeners, properties and starting the freeg protocol
     *
     * @param context reference to the activity context
     */
    public void initSdk(Context context, InitListener initListener) {
        // Stored first because every later step reads the context.
        setAppContext(context);//store the context for later use
        // A permit-all thread policy on the calling thread stops StrictMode from flagging disk and
        // network work done synchronously on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Stored before setBestCampaign can run, since startBestCamp may call onFailure on it.
        this.initListener = initListener;
        //handle system notifications
        handleSystemNotifications(context);
        //fetch udid and store in shared preferences
        String udid = getUdid();
        // Saved under "udid" in TinyDb.
        saveUdid(udid);

        // A campaign is selected only on connected mobile data with at least one stored, due and
        // SIM-matching campaign; getAllCampaigns runs twice here, each time re-reading storage and
        // redoing the mcc/mnc match.
        if (isMobileData() && !getAllCampaigns().isEmpty()) {
            Campaign bestCampaign = getTopPriorityCampaign(getAllCampaigns());
            // When a campaign is started, the listener hears back later, from startBestCamp on
            // failure or from PeriodicAccessTokenFetcher after the first token round.
            if (bestCampaign != null) {
                setBestCampaign(bestCampaign);
            } else {
                this.initListener.onSuccess();
            }
        } else {
            this.initListener.onSuccess();
        }
        // The downloads wait on the network, so they run off the caller's (main) thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                startBackgroundPendingManifest();
            }
        });
    }

    /**
     * Each call creates and registers a new receiver and keeps only the newest in the field, which
     * is the one tearDownSdk unregisters.
     */
    private void handleSystemNotifications(Context context) {
        //Registers broadcast receiver to monitor network change
        receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //Set up the notification manager
        NotificationManager mNotificationManager =
                (NotificationManager)
                        getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        setNotificationManager(mNotificationManager);
    }

    /**
     * Initialize SDK
     */
    private void initSdk(Context context, String campaignId, InitListener initListener) {


        // Also reached from setCampaign with the stored listener; it sets neither the context nor
        // the thread policy, so the caller must have stored the context already.
        handleSystemNotifications(context);

        String udid = getUdid();
        saveUdid(udid);

        this.initListener = initListener;

        // A manifest already stored for this id means no download is made.
        TinyDb tinyDb = new TinyDb(context);
        Campaign campaignObj = tinyDb.getObject("campaign" + campaignId, Campaign.class);

        if (campaignObj != null) {
            Log.d("InfinitySdk", "Got Campaign skipping download: " + tinyDb.getObject("campaign" + campaignId, Campaign.class));

            // On Wi-Fi success is reported at once and no campaign is selected.
            if (isWifi()) {
                this.initListener.onSuccess();
            }

            // isWifi and isMobileData are checked independently, so when both report CONNECTED the
            // listener hears onSuccess twice.
            if (isMobileData()) {
                if (startBackgroundTask) {
                    // Runs on the caller's thread and waits for each pending download to finish
                    // before returning.
                    startBackgroundPendingManifest();
                }
                this.initListener.onSuccess();
            }
        } else {
            // With no stored manifest the listener is not called here;
            // DownloadManifest.onPostExecute later reaches it through reStartCampaign. With
            // neither network connected nothing happens at all.
            if (isWifi()) {
                new DownloadManifest(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, campaignId);
            } else if (isMobileData()) {
                new DownloadManifest(startBackgroundTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, campaignId);
            }
        }

    }

    /**
     * Only the CONNECTED state counts; a Wi-Fi network that is still connecting reads as false.
     */
    private boolean isWifi() {
        ConnectivityManager conMan = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    public boolean isMobileData() {
        ConnectivityManager conMan = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Start background thread that keeps polling for manifests that have not
     * finished downloading
     */

    public void startBackgroundPendingManifest() {
        // Pending ids are those stored under "failedTx" by storeFailedCampaignId after a failed
        // download.
        Log.d("InfinitySdk", "Within startBackgroundPendingManifest");
        List<String> pendingManifest = getPendingManifests();
        Log.d("InfinitySdk", "Within startBackgroundPendingManifest, pending manifest " + pendingManifest);
        if (pendingManifest != null && !pendingManifest.isEmpty()) {
            for (String campaignId : pendingManifest) {
                // The id is removed before its download; if the download fails again
                // DownloadManifest adds it back, so it is tried on the next call rather than in
                // this loop.
                removeFromPendingList(campaignId);
                try {
                    // SERIAL_EXECUTOR plus get() runs one download at a time and blocks this
                    // thread until each doInBackground ends; onPostExecute, and so
                    // reStartCampaign, runs later on the main thread.
                    new DownloadManifest(false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, campaignId).get();
                } catch (InterruptedException e) {
                    Log.e("InfinitySdk", "Download manifest failed! ", e);
                    // Restores the interrupt status so the caller can see it; the loop still goes
                    // on to the next id.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Log.d("InfinitySdk", "Download manifest failed ", e);
                }
            }
        }
    }

    public void reStartCampaign() {
        // Selection path: stored and due campaigns, then SIM match, then lowest priority value,
        // then setBestCampaign. getAllCampaigns already applies the mcc/mnc filter, so it runs a
        // second time here with the same result and refills campaignPlanMap.
        List<Campaign> allCampaigns = getAllCampaigns();
        List<Campaign> campaignsToProcess = getMccValidatedManifests(allCampaigns);
        Campaign bestCampaign = getTopPriorityCampaign(campaignsToProcess);
        setBestCampaign(bestCampaign);
    }

    private void startBestCamp(Campaign bestCampaign) {
        // A campaign starts only on connected mobile data; on Wi-Fi, or with no campaign, proxying
        // is switched off instead.
        if (bestCampaign != null && isMobileData()) {
            Log.d("InfinitySdk", "Best campaign " + bestCampaign);
            setBestCampaignAttributes(bestCampaign);
            // Campaign id and operator name are set before the token timer starts; the operator
            // name is what isDateWithinCampaignDate later uses to pick the plan.
            startBackgroundTokenAccess();
        } else {
            Log.d("InfinitySdk", "No campaign found. Stopping proxy");
            disableFreeg();
            // onFailure is sent only before the first initialization; it goes through the activity
            // so the listener runs on the UI thread whichever thread got here.
            if (!initialized) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initListener.onFailure();
                    }
                });
            }
        }
    }

    private void setBestCampaignAttributes(Campaign bestCampaign) {
        // The map holds an entry only if doesCampaignHaveMccMnc matched this campaign; otherwise
        // the operator read here is null.
        setCampaignId(bestCampaign.getCmpId());
        String operator = getCampaignPlanMap().get(bestCampaign.getCmpId());
        setOperatorName(operator);
    }

    private void disableFreeg() {
        // Same clean-up as stopCampaign except that the token and quota timers keep running.
        Log.d("InfinitySdk", "freeg stopped stop disableFreeg ");
        setFreegNeeded(false);
        removeProxyProperties();
        removeChatHead();
        disableNotification();
    }

    /**
     * The flag is set even for a null campaign; only a non-null one also sets JVM proxy
     * properties, shows the notification and starts the chat head service through the activity.
     */
    public void enableFreeg(Campaign campaign){
        Log.d("InfinitySdk", "freeg started enable freeg ");
        setFreegNeeded(true);
        if (campaign!= null){
            setProxyProperties(campaign.getProxy(),campaign.getPort());
            showNotification();
            getActivity().startService(new Intent(getActivity(), ChatHeadService.class));
        }
    }

    /**
     * Get top priority camapign for the current network
     *
     * @param campaigns list of campaigns baed on current network
     * @return the top priority camapign
     */
    private Campaign getTopPriorityCampaign(List<Campaign> campaigns) {
        // The lowest getPriority value wins; the strict comparison keeps the earliest campaign on
        // ties, so priorities [2, 1, 1] pick the first campaign with 1.
        Log.d("InfinitySdk", "Getting top priority campaign");
        if (campaigns != null && !campaigns.isEmpty()) {
            Campaign tmpCamp = campaigns.iterator().next();
            for (Campaign campaign : campaigns) {
                if (campaign.getPriority() < tmpCamp.getPriority()) {
                    tmpCamp = campaign;
                }
            }
            Log.d("InfinitySdk", "Top priority campaign is " + tmpCamp);
            return tmpCamp;
        } else {
            // Null for a null or empty list.
            Log.d("InfinitySdk", "No campaign found!");
        }
        return null;
    }

    /**
     * Checks if the given campaign is configured for the current sim
     *
     * @param bestCampaign a campaign
     * @return true if the campaign has the current mcc mnc
     */
    public boolean sendBroadcastForValidSim(Campaign bestCampaign) {

        // Sends no broadcast itself; the match also records the campaign's operator in
        // campaignPlanMap.
        String mccMnc = getMccMnc();
        Log.d("InfinitySdk", "MCCMNC combination in sendBroadcastForValidSim is  " + mccMnc);

        return doesCampaignHaveMccMnc(bestCampaign, mccMnc);
    }

    /**
     * Get valid manifests
     *
     * @param campaigns list of campaigns
     * @return campaigns that has mccmnc matching current configuration
     */
    private List<Campaign> getMccValidatedManifests(List<Campaign> campaigns) {
        // An empty mcc/mnc (no SIM, or the reflective read failed) yields an empty list, so
        // nothing can be selected and the cached value is not updated.
        String mccMnc = getMccMnc();
        Log.d("InfinitySdk", "MCCMNC combination is " + mccMnc);
        List<Campaign> allCampaigns = new ArrayList<>();
        if (mccMnc != null && !mccMnc.isEmpty()) {
            setCachedMccMnc(mccMnc);
            for (Campaign tmp : campaigns) {
                // Each match also records the operator in campaignPlanMap as a side effect.
                if (doesCampaignHaveMccMnc(tmp, mccMnc)) {
                    allCampaigns.add(tmp);
                }
            }
        }
        Log.d("InfinitySdk", "Campaigns with current mcc mnc " + allCampaigns);
        return allCampaigns;
    }


    /**
     * Removes all expired camapigns
     *
     * @param context the app context
     */
    private void removeDefunctCampaigns(Context context) {
        // A campaign is removed when the current time is not strictly between its plan's
        // activation and deactivation dates, or when it has no plan for the stored operator name.
        List<Campaign> allCampaigns = fetchAllCampaigns(context);
        List<Campaign> campaignsToBeRemoved = new ArrayList<>();
        for (Campaign campaign : allCampaigns) {
            boolean valid = isDateWithinCampaignDate(campaign);
            if (!valid) {
                campaignsToBeRemoved.add(campaign);
            }
        }
        for (Campaign camp : campaignsToBeRemoved) {
            // Deletes through the same "campaign" + id key scheme used to store it.
            removeCampaign(camp, context);
        }
    }

    private boolean isDateWithinCampaignDate(Campaign campaign) {
        // Plans are keyed by operator name; the name saved by setOperatorName chooses which plan
        // is checked.
        Map<String, Plan> plans = campaign.getPlans();
        Plan plan = plans.get(getOperatorName());
        if (plan != null) {
            String adate = plan.getAdate();
            String ddate = plan.getDdate();
            DateTimeFormatter fm = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            DateTime activationDate = fm.parseDateTime(adate);
            DateTime deactivationDate = fm.parseDateTime(ddate);
            DateTime todayDate = DateTime.now();
            // Both bounds are exclusive; each date string must match the same
            // millisecond-and-offset pattern used in isTodaySuitableToAccessCampaign or parsing
            // throws.
            return todayDate.isAfter(activationDate) && todayDate.isBefore(deactivationDate);

        }
        // A campaign with no plan for the current operator counts as out of date, so
        // removeDefunctCampaigns deletes it.
        return false;
    }

    /**
     * Remove all campaigns
     */
    public void removeAllCampaigns() {
        // Deletes every stored campaign, then stops proxying; unlike stopCampaign it leaves the
        // JVM proxy properties and bestCampaign as they were.
        List<Campaign> allCampaigns = fetchAllCampaigns(getAppContext());
        for (Campaign campaign : allCampaigns) {
            removeCampaign(campaign, getAppContext());
        }
        Log.d("InfinitySdk", "freeg stopped removeAllCampaigns ");
        setFreegNeeded(false);
        removeChatHead();
        disableNotification();
        cancelTimers();
        // The broadcast carries no quota extra.
        sendBroadcast(CODE_MANIFESTS_REMOVED, "All Manifests removed", null);
    }


    /**
     * Remove camapign for the given id
     *
     * @param id the campaign id
     */
    public void removeCampaign(String id) {
        // Ids match case-insensitively and only the first match is removed; after a removal the
        // pending retry runs on this thread and blocks until those downloads end.
        boolean manifestRemoved = false;
        List<Campaign> allCampaigns = fetchAllCampaigns(getAppContext());
        for (Campaign campaign : allCampaigns) {
            if (campaign.getCmpId().equalsIgnoreCase(id)) {
                removeCampaign(campaign, getAppContext());
                sendBroadcast(CODE_SINGLE_MANIFEST_REMOVED, "Manifest removed", null);
                manifestRemoved = true;
                break;
            }
        }
        // Failure broadcast when no stored campaign has that id.
        if (!manifestRemoved) {
            sendBroadcast(CODE_SINGLE_MANIFEST_REMOVED_FAILED, "Manifest removed failed", null);
        } else {
            startBackgroundPendingManifest();
        }
    }

    /**
     * Disables notification. Sets freeg needed to false, removes chat heads and removes
     * proxy
     */
    public void tearDownSdk() {
        // Same clean-up as stopCampaign plus unregistering the receiver; the
        // IllegalArgumentException thrown for a receiver that is not registered is ignored, so
        // repeated calls do no harm.
        Log.d("InfinitySdk", "freeg stopped teradown() ");
        setFreegNeeded(false);
        removeProxyProperties();
        disableNotification();
        removeChatHead();
        cancelTimers();
        try {
            getAppContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            //Do nothing
        }
    }

    /**
     * Sets proxy for the jvm
     *
     * @param proxy the proxy
     * @param port  the proxy port
     */
    private void setProxyProperties(String proxy, String port) {
        // These JVM properties affect every HttpURLConnection in the process that uses default
        // proxy selection, not only the SDK's; System.setProperty throws NullPointerException for
        // a null host or port.
        System.setProperty("http.proxyHost", proxy);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", proxy);
        System.setProperty("https.proxyPort", port);
        // Called from enableFreeg right after saveToken, so the user agent stored here carries the
        // fresh token.
        System.setProperty("User-Agent", getModifiedUserAgent());
        System.setProperty("Keep-Alive", getModifiedUserAgent());
    }

    /**
     * Removes proxy for the jvm
     */
    public void removeProxyProperties() {
        // Removes the same six keys setProxyProperties writes; removing an absent key does
        // nothing.
        Properties p = System.getProperties();
        p.remove("http.proxyHost");
        p.remove("http.proxyPort");
        p.remove("https.proxyHost");
        p.remove("https.proxyPort");
        p.remove("User-Agent");
        p.remove("Keep-Alive");
    }

    /**
     * Start a timer and keep on monitoring user quota
     */
    void startBackgroundQuotaAccess() {
        // A Handler built this way binds to the calling thread's looper, so this must be called on
        // a thread that has one; each timer tick posts back to that thread.
        final Handler quotaHandler = new Handler();
        // The guard keeps a second quota timer from starting; cancelTimers nulls both fields so a
        // later call can start a new one.
        if ((quotaTimerTask == null) && (quotaTimer == null)) {
            quotaTimer = new Timer();
            quotaTimerTask = new TimerTask() {
                @Override
                public void run() {
                    quotaHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks are skipped until a token exists for the best campaign.
                            if (getToken() != null && !getToken().isEmpty()) {
                                new UserAccessDataFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBestCampaign());
                            }
                        }
                    });
                }
            };
            // First run after one second, then every QUOTA_TOKEN_INTERVAL milliseconds measured
            // from the end of the previous run.
            quotaTimer.schedule(quotaTimerTask, ONE_SEC_DELAY_IN_MILLI_SECONDS, QUOTA_TOKEN_INTERVAL);
        }
    }

    /**
     * Start a timer and keep on fetching token
     */
    private void startBackgroundTokenAccess() {
        // a restart replaces the running timer
        if (jwtTimer != null) {
            jwtTimer.cancel();
        }
        // Ticks post to the main thread, so each token AsyncTask is started from there.
        jwtHandler = new Handler(Looper.getMainLooper());
        jwtTimer = new Timer();
        // The previous task needs no separate cancel, since cancelling its timer drops all of that
        // timer's scheduled tasks.
        jwtTimerTask = new TimerTask() {
            @Override
            public void run() {
                jwtHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("InfinitySdk", "Running....");
                        new PeriodicAccessTokenFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        };
        // Runs at once, then at a fixed rate of JWT_TOKEN_INTERVAL milliseconds; with a fixed
        // rate, runs delayed by a busy thread are made up in quick succession.
        jwtTimer.scheduleAtFixedRate(jwtTimerTask, 0, JWT_TOKEN_INTERVAL);
    }

    /**
     * Fetches a token for the campaign and enables freeg on success
     */
    String fetchToken(Campaign campaign) {
        // Runs on a worker thread and blocks on the request, which sends the campaign id, the
        // package name, the hex SHA-1 of the signing certificate and the Android id.
        Log.d("InfinitySdk", "Fetching fetchToken  for " + campaign);
        try {
            String jwtUrl = campaign.getRegistrationUrl();
            Log.d("InfinitySdk", "fetchToken *********************  : " + jwtUrl);
            Response<UserToken> response = APIImpl.getRegisterService(jwtUrl).getToken(campaign.getCmpId(),
                    getAppId(), getSigningKey(appContext), getUdid()).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    UserToken userToken = response.body();
                    Log.d("TOKEN", "Received new token");
                    // The token is kept on the campaign object passed in, which is bestCampaign
                    // when called from the timer, so getToken sees it; storage is updated only by
                    // storeCampaign.
                    saveToken(response.body(), campaign);
                    // Enables proxying from this worker thread, which also shows the notification
                    // and starts the chat head service.
                    enableFreeg(campaign);
                    return userToken.getUa();
                } else {
                    Log.d("InfinitySdk", "failed url " + campaign.getRegistrationUrl());
                    // A non-2xx answer is written to the day's log file and all log files are
                    // uploaded.
                    ExceptionLogData data = new ExceptionLogData("fetching token failed : " + response.code());
                    writeToExceptionLog(data);
                    sendLogToServer();
                    // HTTP_STATUS_BAD_REQUEST deletes the stored campaign through the public
                    // removeCampaign, which broadcasts and then retries pending manifests,
                    // blocking this worker thread.
                    if (response.code() == HTTP_STATUS_BAD_REQUEST) {
                        removeCampaign(campaign.getCmpId());
                    }
                    // onFailure reaches the listener at most once; initialized is set inside the
                    // posted runnable on the UI thread.
                    if (!initialized) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initListener.onFailure();
                                initialized = true;
                            }
                        });
                    }
                }
            } else {
                // A null response is logged and uploaded like an HTTP failure but leaves the
                // listener alone.
                Log.d("TOKEN", "Received null response " + campaign.getRegistrationUrl());
                ExceptionLogData data = new ExceptionLogData("fetching token failed wit nll response ");
                writeToExceptionLog(data);
                sendLogToServer();
            }
        } catch (Exception ex) {
            // Any exception, such as a network error or a null campaign, is logged to file and
            // uploaded instead of reaching the timer.
            Log.e("InfinitySdk", "error", ex);
            ExceptionLogData data = new ExceptionLogData("exception at fetching token : " + ex.getMessage());
            writeToExceptionLog(data);
            sendLogToServer();

        }
        // Null means no token was obtained in this round.
        return null;
    }

    /**
     * Cancels the timer task for token generation and user quota
     */
    public void cancelTimers() {
        // Cancelling stops future ticks only; runnables already posted to a handler and AsyncTasks
        // already running still finish.
        if (jwtTimer != null) {
            jwtTimer.cancel();
            jwtTimer = null;
        }

        if (jwtTimerTask != null) {
            jwtTimerTask.cancel();
            jwtTimerTask = null;
        }

        if (quotaTimer != null) {
            quotaTimer.cancel();
            quotaTimer = null;
        }

        if (quotaTimerTask != null) {
            quotaTimerTask.cancel();
            quotaTimerTask = null;
        }
    }

    /**
     * Check if proxy is needed.
     *
     * @return true if proxy needed, false otherwise
     */
    private boolean isProxyRequired() {
        // Both the SDK flag and RuleAnalyzer's decision must agree before a connection is proxied.
        return isFreegNeeded() && RuleAnalyzer.shouldGoThroughProxy();
    }

    /**
     * Of the three branches only flag plus rule yields a proxied client; the other two return a
     * plain client and clear the notifications. Each call builds a new OkHttpClient, so no
     * connection pool is shared between calls.
     */
    public HttpURLConnection getUrlConnectionWithOkClient(URL url) {
        HttpURLConnection connection;
        if (isFreegNeeded()) {
            if (RuleAnalyzer.shouldGoThroughProxy()) {
                OkHttpClient okHttpClient = getOkClientWithProxy();
                connection = new OkUrlFactory(okHttpClient).open(url);
                // The token-bearing user agent is set only on proxied connections.
                connection.setRequestProperty("User-Agent", getModifiedUserAgent());
                // notify with the same id replaces the notification instead of stacking a new one.
                showNotification();
            } else {
                disableNotification();
                OkHttpClient okHttpClient = new OkHttpClient();
                connection = new OkUrlFactory(okHttpClient).open(url);
            }
        } else {
            disableNotification();
            OkHttpClient okHttpClient = new OkHttpClient();
            connection = new OkUrlFactory(okHttpClient).open(url);
        }
        return connection;
    }

    /**
     * Get a HTTPProxy object with appropriate credentials
     *
     * @return a HTTPProxy object if the connection is to pass through proxy,
     * null otherwise
     */
    private Proxy getHttpProxy() {
        // Null when no proxy is required, or when building it throws; for example port "8080"
        // gives 8080, while a non-numeric port or a null best campaign is caught and the caller
        // goes direct.
        if (isProxyRequired()) {
            try {
                Campaign campaign = getBestCampaign();
                String proxy = campaign.getProxy();
                String port = campaign.getPort();
                return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, Integer.parseInt(port)));
            } catch (Exception e) {
                Log.d("InfinitySdk", "exception at getHttpProxy() -----> " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * This method is used by the application in order to get a proxied connection.
     * If {@link #isFreegNeeded()} returns true and the rules allow the URL to go
     * through proxy, the method returns a proxied url connection otherwise non
     * proxied connection is returned
     *
     * @param urlString the url for which connection is needed.
     * @return an url connection object.
     */
    public URLConnection getUrlConnection(String urlString) {
        // When opening through the proxy throws IOException it falls back to a direct connection;
        // the result is null only if the direct attempt also fails.
        URLConnection connection;

        Log.d("InfinitySdk", " user agent from geturlconnection method " + httpAgent);
        Proxy httpProxy = getHttpProxy();
        if (httpProxy != null) {
            try {
                URL url = new URL(urlString);
                connection = url.openConnection(httpProxy);
                // Only proxied connections carry the token in the user agent.
                connection.setRequestProperty("User-Agent", getModifiedUserAgent());
            } catch (IOException e) {
                Log.e("InfinitySdk", "Could not set proxy", e);
                try {
                    URL url = new URL(urlString);
                    connection = url.openConnection();
                } catch (IOException ce) {
                    connection = null;
                    Log.e("InfinitySdk", "Could not set proxy", e);
                }
            }
            showNotification();
        } else {
            Log.d("InfinitySdk", " This connection does not need proxy. Going direct");
            try {
                URL url = new URL(urlString);
                // MalformedURLException is an IOException, so a bad url string lands in the catch
                // below; openConnection does not connect yet.
                connection = url.openConnection();
            } catch (IOException ce) {
                Log.e("InfinitySdk", "Could not open connection", ce);
                try {
                    URL newurl = new URL(urlString);
                    return newurl.openConnection();
                } catch (IOException e) {
                    connection = null;
                    Log.e("InfinitySdk", "Could not set campaign", e);
                }
            }
            // A direct connection clears every notification the app has posted.
            disableNotification();
        }
        return connection;
    }

    /**
     * Get the list of campaigns excluding the ones whose quota has not lapsed. Also this
     * method filters camapign based on mccmnc, i.e. if camapign is configured for any of
     * the sim in a multi sim devices then only that campaign is returned
     *
     * @return a list of campaigns
     */
    public List<Campaign> getAllCampaigns() {
        // Stored campaigns, then those available or due, then those matching the SIM; this also
        // refreshes campaignPlanMap and cachedMccMnc.
        List<Campaign> manifests = getCampaigns();
        return getMccValidatedManifests(manifests);
    }


    /**
     * Sends log to server
     */
    public void sendLogToServer() {
        // Each matching file is renamed to upload_<udid>_<millis>.txt before upload, so new lines
        // go into a fresh SDKLOG file while the renamed one is in flight.
        File folder = getAppContext().getFilesDir();
        //Log files start with SDKLOG or end with .txt
        for (String fileName : folder.list()) {
            // The .txt test also matches upload_ files kept from earlier failed uploads, so they
            // are renamed again and retried.
            if (fileName.startsWith("SDKLOG") || fileName.endsWith(".txt")) {
                File file = new File(folder + "/" + fileName);
                File newFile = new File(folder + "/upload_" + getUdid() + "_" + System.currentTimeMillis() + ".txt");
                // renameTo reports failure by returning false, not by throwing.
                if (file.renameTo(newFile)) {
                    Log.d("InfinitySdk", "File " + newFile + " renamed successfully");
                    uploadFile(newFile);
                } else {
                    Log.d("InfinitySdk", "File " + newFile + " could not be renamed successfully");
                    // Just upload the file under its old name
                    uploadFile(file);
                }
            }
        }
    }

    /**
     * Upload file to server
     *
     * @param file the file to be uploaded
     */
    private void uploadFile(File file) {
        // enqueue returns before the upload runs and the body reads the file when sent, so the
        // file must still exist until the callback.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), file);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("upload", file.getName(), requestBody);
        APIImpl.getRegisterService(mLogUrl)
                .upload("", RequestBody.create(MediaType.parse("text/plain"), getSdkVersion()), fileToUpload)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response) {
                        Log.d("InfinitySdk", file.getName() + " uploaded successfully");
                        Log.d("InfinitySdk", "File upload response: " +response.code());
                        // a refused upload keeps the file for the next one
                        if (!response.isSuccessful() || !file.delete()) {
                            // Reached for a non-2xx response, or when the delete itself returns
                            // false; the || short-circuits, so delete is tried only after a 2xx
                            // response.
                            Log.d("InfinitySdk","Local log file was not deleted");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d("InfinitySdk", file.getName() + " could not be uploaded", t);
                        // The failure goes into today's SDKLOG file, which the next
                        // sendLogToServer call picks up.
                        LogData logData = new LogData("On Log upload API error", String.valueOf(System.currentTimeMillis()),
                                getUdid(), getToken(), getCampaignId(), "error", "Log upload error " + t.getMessage());
                        writeToLog(logData);
                        //The file is kept for the next upload
                    }
                });
    }

    /**
     * Manual setting of campaign
     *
     * @param id                the campaign id
     * @param backgroundManifest the resume flag
     */
    public void setCampaign(String id, Boolean backgroundManifest) {
        // Read by the private initSdk; timers are cancelled first so the old campaign's token
        // refresh stops before reselection. Uses the stored context and listener, so initSdk must
        // have run before.
        startBackgroundTask = backgroundManifest;
        cancelTimers();

        initSdk(getAppContext(), id, initListener);
    }


    public void addCampaign(String id) {
        // Downloads on the thread pool; onPostExecute then reselects, and a failure puts the id on
        // the pending list.
        new DownloadManifest(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Show notification that proxy is running
     */
    public void showNotification() {
        // Notification id 1 and request code 1 are shared by every call, so the ongoing
        // notification is replaced rather than duplicated.
        Bitmap icon = BitmapFactory.decodeResource(getAppContext().getResources(), R.mipmap.ic_launcher);
        Intent mainIntent = new Intent(getAppContext(), NotificationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getAppContext(), 1, mainIntent, 0);
        Notification serviceNotification = createNotification(icon, pendingIntent, "FREEGCHANNEL");
        // Ongoing and not clearable by the user; only disableNotification's cancelAll removes it.
        serviceNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager mNotificationManager =
                (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs an existing channel; creating a channel again with the
        // same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("FREEGCHANNEL", "FREEG", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Posts through the manager stored by handleSystemNotifications, not the local one, so an
        // initSdk call must have run first.
        notificationManager.notify(1, serviceNotification);
    }


    private Notification createNotification(Bitmap icon, PendingIntent pendingIntent, String channelId) {
        Notification notification;
        // Both builds give the same content; only API 26 and up set the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getAppContext())
                    .setContentTitle("FreeG Started")
                    .setContentText("You are using FreeG")
                    .setSmallIcon(R.mipmap.ic_launcher_2)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(getAppContext())
                    .setContentTitle("FreeG Started")
                    .setContentText("You are using FreeG")
                    .setSmallIcon(R.mipmap.ic_launcher_2)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        return notification;
    }

    /**
     * Disables notification
     */
    public void disableNotification() {
        // cancelAll removes every notification the app has posted, not only the SDK's.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Creates a okhttp3 client object
     *
     * @return a okhttp3 client object
     */
    public OkHttpClient getOkClientWithProxy() {
        // Starts from a plain client and replaces it with a proxied one only when a best campaign
        // exists and the static flag is false; if building throws, for example on a non-numeric
        // port, the plain client is returned.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Campaign campaign = getBestCampaign();
        if (campaign != null && !flag) {
            try {
                final String proxy = campaign.getProxy();
                final String port = campaign.getPort();
                Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                        // OkHttp calls the proxy authenticator when the proxy answers 407; the
                        // retried request carries Basic credentials from getCredentials.
                        String credential = getCredentials(campaign);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .header("Proxy-Connection", proxy + ":" + port)
                                .header("User-Agent", getModifiedUserAgent())
                                .header("Keep-Alive", getModifiedUserAgent())
                                .build();
                    }
                };
                okHttpClient = new OkHttpClient.Builder()
                        .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, Integer.parseInt(port))))
                        .proxyAuthenticator(proxyAuthenticator)
                        .addInterceptor(new OKInterceptor())
                        .build();
            } catch (Exception e) {
                Log.d("InfinitySdk", "Exception at getOkClientWithProxy() ----> " + e.getMessage());
            }
        } else {
            // Same plain client as the default above.
            okHttpClient = new OkHttpClient.Builder().build();
        }
        return okHttpClient;
    }


    /**
     * this method sends broadcast for communicating with user
     *
     * @param code    the code
     * @param message the message to be sent
     * @param quota   the quota information if available
     */
    public void sendBroadcast(String code, String message, String quota) {
        // The action embeds the host package, for example package "a.b" gives
        // "a.b.infinitysdk.USER_ACTION"; this needs the activity set.
        String appId = getAppId();
        Intent userIntent = new Intent(appId + ".infinitysdk.USER_ACTION");
        userIntent.putExtra("code", code);
        userIntent.putExtra("message", message);
        // The quota extra is present only when a value is given, so receivers must treat its
        // absence as no quota information.
        if (quota != null) {
            userIntent.putExtra("quota", quota);
        }
        getAppContext().sendBroadcast(userIntent);
    }

    public Campaign getBestCampaign() {
        // Null until setBestCampaign stores a campaign; read by timer tasks and connection methods
        // on other threads.
        return bestCampaign;
    }

    private void setBestCampaign(Campaign bestCampaign) {
        try {
            // Three cases: the same campaign (or both null) restarts it, null to non-null and
            // non-null to anything different store it first; startBestCamp runs in each, so
            // passing the same campaign again replaces the token timer.
            if (this.bestCampaign == null ? bestCampaign == null : this.bestCampaign.equals(bestCampaign)) {
                startBestCamp(bestCampaign);
            } else if (this.bestCampaign == null && bestCampaign != null) {
                this.bestCampaign = bestCampaign;
                startBestCamp(bestCampaign);

            } else if (this.bestCampaign != null && !this.bestCampaign.equals(bestCampaign)) {
                this.bestCampaign = bestCampaign;
                startBestCamp(bestCampaign);
            }
        } catch (Exception e) {
            // Branches that store before starting have already assigned the field when
            // startBestCamp throws, so this retry condition is then false; it re-runs only when
            // the exception came from equals before any assignment.
            Log.d("Infinitysdk", "Exception at setBestCampaign()---> " + e.getMessage());
            if ((this.bestCampaign == null && bestCampaign != null) || (this.bestCampaign != null && (!this.bestCampaign.equals(bestCampaign)))) {
                this.bestCampaign = bestCampaign;
                startBestCamp(bestCampaign);
            }
        }
    }


    /**
     * Removes a camapign from local storage
     *
     * @param campaign camapign to be removed
     * @param context  the app context
     */
    private void removeCampaign(Campaign campaign, Context context) {
        // A null campaign is ignored; the two log lines read the key before and after removal.
        if (campaign != null) {
            TinyDb tinyDb = new TinyDb(context);
            Log.d("InfinitySdk", "Inside remove campaign : " + tinyDb.getObject("campaign" + campaign.getCmpId(), Campaign.class));
            tinyDb.remove("campaign" + campaign.getCmpId());
            Log.d("InfinitySdk", "after removing campaign : " + tinyDb.getObject("campaign" + campaign.getCmpId(), Campaign.class));
        }
    }

    /**
     * Fetches all campaign from local storage
     *
     * @param context the app context
     * @return a list of campaigns
     */
    private List<Campaign> fetchAllCampaigns(Context context) {
        // Every preference key beginning with "campaign" is taken as a campaign stored as a Gson
        // string, so other keys must not use that prefix.
        TinyDb tinyDb = new TinyDb(context);
        Map<String, ?> allPreferences = tinyDb.getAll();

        List<Campaign> campaignList = new ArrayList<>();

        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
            if (entry.getKey().startsWith("campaign")) {
                // The cast needs a String value; a fresh Gson parses each entry.
                Campaign campaign = new Gson().fromJson((String) allPreferences.get(entry.getKey()), Campaign.class);
                campaignList.add(campaign);
            }
        }
        return campaignList;
    }

    /**
     * Gets the mcc mnc tuple
     *
     * @return a string representing mcc and mnc
     */
    public String getMccMnc() {

        // Calls getSimOperator reflectively and falls back to "" on any failure; the value is the
        // SIM's mcc followed by its mnc, and it can be empty when no SIM is present.
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = "";
        try {
            Class<?> telManagerClass = telephonyManager.getClass();
            Method getSimOperatorMethod = telManagerClass.getDeclaredMethod("getSimOperator");
            getSimOperatorMethod.setAccessible(true);
            //Obtain the SIM operator information.
            simOperator = (String) getSimOperatorMethod.invoke(telephonyManager);
        } catch (Exception e) {
            Log.e("InfinitySdk", "Error getting MccMNC", e);
        }
        Log.d("InfinitySdk", "MCCMNC in use: " + simOperator);
        return simOperator;
    }


    /**
     * Write some important data to file
     * This file will be read and uploaded using log upload service.
     *
     * @param data the data to be written
     */
    public void writeToLog(LogData data) {
        // One file per day, "SDKLOG - " plus the date in yyyy-MM-dd, opened in append mode and
        // closed by try-with-resources.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String today = dateFormat.format(date);
        try (BufferedWriter file = new BufferedWriter(new OutputStreamWriter(getAppContext().openFileOutput("SDKLOG - " + today + ".txt", Context.MODE_APPEND)))) {
            file.write(data.toString());
            file.write("\n");
            Log.d("InfinitySdk", "Writing done: " + data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed ", e);
        }

    }

    /**
     * Write some important data to file
     * This file will be read and uploaded using log upload service.
     *
     * @param data the data to be written
     */
    public void writeToExceptionLog(ExceptionLogData data) {
        // Writes into the same daily file as writeToLog, so both kinds of entries end up mixed in
        // one upload.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String today = dateFormat.format(date);
        try (BufferedWriter file = new BufferedWriter(new OutputStreamWriter(getAppContext().openFileOutput("SDKLOG - " + today + ".txt", Context.MODE_APPEND)))) {
            file.write(data.toString());
            file.write("\n");
            Log.d("InfinitySdk", "Writing done: " + data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed ", e);
        }
    }

    public void setIsWifi(boolean iswifi) {

    }

    public void setIsMobileData(boolean isMobileData) {

    }

    /**
     * Stores the token on the campaign
     *
     * @param response the token response
     */
    private void saveToken(UserToken response, Campaign campaign) {
        // The response's ua value becomes the campaign's token in memory only.
        String token = response.getUa();
        campaign.setToken(token);
        Log.d("TOKEN", "set token");
    }

    /**
     * Get the token of the best campaign
     *
     * @return token string, or null if there is no best campaign
     */
    public String getToken() {
        // Also null while no token has been fetched yet; getModifiedUserAgent then ends in "null".
        if (getBestCampaign() == null) {
            return null;
        }
        Log.d("TOKEN", "get token");
        return getBestCampaign().getToken();
    }

    private void saveUdid(String udid) {
        TinyDb tinyDb = new TinyDb(getAppContext());
        tinyDb.putString("udid", udid);
    }

    /**
     * Appends even when the id is already listed, so duplicates are possible;
     * removeFromPendingList removes one occurrence at a time.
     */
    private void storeFailedCampaignId(String id) {
        TinyDb tinyDb = new TinyDb(getAppContext());
        List<String> failedTxInLocalStorage = tinyDb.getListString("failedTx");
        if (failedTxInLocalStorage == null) {
            failedTxInLocalStorage = new ArrayList<>();
        }
        failedTxInLocalStorage.add(id);
        tinyDb.putListString("failedTx", (ArrayList<String>) failedTxInLocalStorage);
    }

    /**
     * Overwrites the stored manifest with the in-memory best campaign, including its token, status
     * and next attempt date.
     */
    public void storeCampaign() {
        TinyDb tinyDb = new TinyDb(getAppContext());
        if (bestCampaign != null) {
            tinyDb.putObject("campaign" + bestCampaign.getCmpId(), bestCampaign);
        }
    }

    /**
     * The caller checks for both null and empty.
     */
    private List<String> getPendingManifests() {
        TinyDb tinyDb = new TinyDb(getAppContext());
        return tinyDb.getListString("failedTx");
    }

    /**
     * Re-reads the list each time, so removals made during the retry loop add up; List.remove
     * drops only the first occurrence.
     */
    private void removeFromPendingList(String id) {
        TinyDb tinyDb = new TinyDb(getAppContext());
        List<String> failedTxInLocalStorage = tinyDb.getListString("failedTx");
        failedTxInLocalStorage.remove(id);
        tinyDb.putListString("failedTx", (ArrayList<String>) failedTxInLocalStorage);
    }

    /**
     * Operators are scanned in opMap order and the first whose "mccmnc" list contains the key wins
     * and is recorded in campaignPlanMap. Each operator must have that list; an empty list never
     * matches. Example: opA lists only other codes and opB lists the key, so the result is true
     * and the map holds cmpId to opB.
     */
    private boolean doesCampaignHaveMccMnc(Campaign camp, String key) {
        boolean hasCurrentSim = false;
        Map<String, Map<String, List<String>>> operators = camp.getOpMap();
        for (String operator : operators.keySet()) {
            Map<String, List<String>> simMap = operators.get(operator);
            List<String> sims = simMap.get("mccmnc");
            for (String sim : sims) {
                if (sims.contains(key)) {
                    hasCurrentSim = true;
                    campaignPlanMap.put(camp.getCmpId(), operator);
                    break;
                }
            }
            if (hasCurrentSim) {
                break;
            }
        }
        return hasCurrentSim;
    }

    public String getModifiedUserAgent() {
        // Agent "A" and token "t" give "A::t".
        return this.httpAgent + "::" + getToken();
    }

    public static String bytesToHex(byte[] bytes) {
        // Two uppercase hex digits per byte, high nibble first: 0x3F gives "3F", and -1 is masked
        // to 255 and gives "FF".
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private String getSigningKey(Context context) {
        Signature sig = null;
        String hash = "";
        try {
            // The loop keeps the last signature listed; with none, sig stays null and the digest
            // is taken over no input.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;
            // Keeps the last signature of the package
            for (Signature signature : sigs) {
                sig = signature;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("InfinitySdk", "Error retrieving signing key ", e);
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            if (sig != null) {
                messageDigest.update(sig.toByteArray());
            }
            // SHA-1 yields 20 bytes, so the hash is 40 hex characters.
            hash = bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            Log.e("InfinitySdk", "Error retrieving signing key ", e);
        }
        return hash;
    }

    private String getAppId() {
        // The activity's package name; needs setActivity.
        return getActivity().getPackageName();
    }

    public String getCredentials(Campaign campaign) {
        // Campaign id as user name with an empty password, Base64 without line breaks: id "c1"
        // gives "c1:" and then "Basic YzE6".
        String credential = campaign.getCmpId() + ":";
        return "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
    }

    Campaign fetchCampaign(String id) throws IOException {
        // A url is passed only while proxying with a best campaign, and then it is the raw baseUrl
        // field; otherwise the service receives null.
        String url =null;
        if (isFreegNeeded() && (bestCampaign != null)) {
            url = getBaseUrl2();
        }
        Log.d("InfinitySdk", "Manifest manifestUrl *********************  : " + url);
        try {
            // Blocking call, so it must run off the main thread; DownloadManifest calls it in
            // doInBackground.
            Response<Campaign> response = APIImpl.getManifestService(url).getCampaign(id, getUdid(), getSdkVersion()).execute();
            Log.d("InfinitySdk", "Manifest Response code: " + response.code());
            if (response.isSuccessful()) {
                return response.body();
            } else {
                // A non-2xx answer is logged and uploaded, and null goes back so the caller marks
                // the id as pending.
                ExceptionLogData failure = new ExceptionLogData("Manifest download failed.");
                writeToExceptionLog(failure);
                sendLogToServer();
            }
        } catch (Exception e) {
            // catch (Exception) also catches IOException, so callers see a failure only as a null
            // return.
            Log.d("InfinitySdk", "Manifest url error: " + e.getMessage());
            ExceptionLogData failure = new ExceptionLogData("Manifest download url error.");
            writeToExceptionLog(failure);
            sendLogToServer();
        }
        return null;
    }

    public String getCachedMccMnc() {
        // "" until a non-empty mcc/mnc has been read once.
        return cachedMccMnc;
    }

    private void setCachedMccMnc(String cachedMccMnc) {
        this.cachedMccMnc = cachedMccMnc;
    }

    private String getUdid() {
        // ANDROID_ID serves as device id in requests, log file names, log entries and TinyDb.
        return Settings.System.getString(getAppContext().getContentResolver(), Settings.System.ANDROID_ID);
    }


    public void suspendAndReselectCampaign() {
        // Suspends the current best campaign with no next attempt date.
        suspendAndReselectCampaign(getBestCampaign(), null);
    }

    public void suspendAndReselectCampaign(Campaign campaign, String nextAttemptDate) {
        Log.d("InfinitySdk", "suspend and reselect ");
        if (campaign != null) {
            // With a date, getCampaigns admits the campaign again once that instant has passed;
            // with null it stays out while its status is false.
            campaign.setNextAttemptDate(nextAttemptDate);
            campaign.setStatus(false);
            // storeCampaign persists the bestCampaign field, so the change reaches storage only
            // when campaign is that same object.
            storeCampaign();
            // Reselection now skips this campaign, since its status is false.
            reStartCampaign();
            sendBroadcast(CODE_QUOTA_EXHAUSTED, "Quota Exhausted", null);
        }
    }

    public void setFreegApacheClient(DefaultHttpClient defaultHttpClient) {
        // Only the user agent is set, from API 22 up and while proxying; no proxy is configured on
        // the client here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (isFreegNeeded()) {
                defaultHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getSdk().getModifiedUserAgent());
            }
        }
    }

    public void checkQuota() {
        // Fetches quota for the current best campaign on the thread pool.
        new FreeGQuotaFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBestCampaign());
    }

    /**
     * Proxies a WebView only while proxying with a best campaign: sets the JVM properties, then
     * hands a built PROXY_CHANGE intent directly to each registered receiver whose class name
     * contains "ProxyChangeListener". Returns true once that loop finishes, false on any of the
     * caught exceptions or when proxying is off, in which case ProxySettings removes the proxy.
     */
    public boolean setProxyToView(WebView webView) {
        Log.d("webview", "Setting proxy with >= 4.4 API.");
        if (InfinitySdk.getSdk().isFreegNeeded()) {
            Campaign camp = InfinitySdk.getSdk().getBestCampaign();
            if (camp != null) {
                String proxy = camp.getProxy();
                // A non-numeric port throws NumberFormatException, which is not among the
                // exceptions caught below.
                int port = Integer.parseInt(camp.getPort());
                Context appContext = webView.getContext().getApplicationContext();
                System.setProperty("http.proxyHost", proxy);
                System.setProperty("http.proxyPort", port + "");
                System.setProperty("https.proxyHost", proxy);
                System.setProperty("https.proxyPort", port + "");
                try {
                    Class applicationClass = Class.forName("android.app.Application");
                    // Reads the app's LoadedApk, then its receiver map, whose values map each
                    // registered receiver object to its data.
                    Field mLoadedApkField = applicationClass.getField("mLoadedApk");
                    mLoadedApkField.setAccessible(true);
                    Object mloadedApk = mLoadedApkField.get(appContext);
                    Class loadedApkClass = Class.forName("android.app.LoadedApk");
                    Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
                    mReceiversField.setAccessible(true);
                    ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
                    for (Object receiverMap : receivers.values()) {
                        for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                            Class clazz = rec.getClass();
                            if (clazz.getName().contains("ProxyChangeListener")) {
                                Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                                // Builds the proxy object from host, port and a null exclusion
                                // list; on platforms without this class the ClassNotFoundException
                                // is caught and false is returned.
                                final String CLASS_NAME = "android.net.ProxyProperties";
                                Class cls = Class.forName(CLASS_NAME);
                                Constructor constructor = cls.getConstructor(String.class, Integer.TYPE, String.class);
                                constructor.setAccessible(true);
                                Object proxyProperties = constructor.newInstance(proxy, port, null);

                                intent.putExtra("proxy", (Parcelable) proxyProperties);
                                onReceiveMethod.invoke(rec, appContext, intent);
                            }
                        }
                    }
                    // Also reached when no matching receiver was found.
                    Log.d("webview", "Setting proxy with >= 4.4 API successful!");
                    return true;
                } catch (ClassNotFoundException e) {
                    // Each catch writes the message and stack trace at verbose level and falls
                    // through to return false.
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (NoSuchFieldException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (IllegalAccessException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (IllegalArgumentException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (NoSuchMethodException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (InvocationTargetException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                } catch (InstantiationException e) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    String stackTrace = writer.toString();
                    Log.v("webview", e.getMessage());
                    Log.v("webview", stackTrace);
                }
            }
        } else {
            ProxySettings.removeWebViewProxy(InfinitySdk.getSdk().getAppContext());
        }
        return false;
    }

    public String getSdkVersion(){
        // Sent as a form part in uploadFile and with the manifest request in fetchCampaign.
        return "1";
    }

    /**
     * Static, so it reaches the SDK only through the singleton; runs the blocking upload pass on
     * the thread pool.
     */
    private static class PostLogToServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            getSdk().sendLogToServer();
            return null;
        }
    }


    /**
     * doInBackground blocks on the token request, and onPostExecute runs on the main thread after
     * it.
     */
    private class PeriodicAccessTokenFetcher extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("InfinitySdk", "Going to fetch token");
            fetchToken(getBestCampaign());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Only the first finished round reports success, prunes out-of-date campaigns and sets
            // initialized; later rounds skip all three.
            if (!initialized) {
                initListener.onSuccess();
                removeDefunctCampaigns(getAppContext());
                initialized = true;
            }
            // A quota fetch follows every token round, whether or not a token was obtained.
            new UserAccessDataFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBestCampaign());
        }
    }

    private class UserAccessDataFetcher extends AsyncTask<Campaign, Void, AccessData> {

        /**
         * onPostExecute reads this field rather than its parameter; both hold the value
         * doInBackground returned.
         */
        private AccessData data;

        @Override
        protected AccessData doInBackground(Campaign... campaigns) {
            // Returns null when not proxying, which onPostExecute logs and uploads as missing
            // access data.
            if (!isFreegNeeded()) {
                return null;
            }
            Log.d("InfinitySdk", "Fetching quota info for: " + campaigns[0]);
            try {
                Response<AccessData> accessDataResponse = APIImpl.getAccessDataService(campaigns[0]).getAccessData().execute();
                Log.d("InfinitySdk", "Received response " + accessDataResponse.body());

                if (accessDataResponse.isSuccessful()) {
                    data = accessDataResponse.body();
                } else {
                    ExceptionLogData failure = new ExceptionLogData("fetching quota info failed.");
                    writeToExceptionLog(failure);
                    sendLogToServer();
                    // The error body is parsed as AccessData with a lenient Gson; this Retrofit
                    // instance is used only for its converter, and no call is made through it.
                    Gson gson = new GsonBuilder().setLenient().create();
                    Log.d("InfinitySDk","access daata url ********* "+"http://"+campaigns[0].getCmpId()+"/");
                    Retrofit retrofit = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson)).baseUrl("http://" + campaigns[0].getCmpId()+ "/").client(getOkClientWithProxy()).build();
                    data = (AccessData) retrofit.responseBodyConverter(AccessData.class, new Annotation[0]).convert(accessDataResponse.errorBody());
                    if (data != null) {
                        Campaign tmpCamp = campaigns[0];
                        // Parsed data on a non-2xx answer suspends the campaign: timers stop, the
                        // campaign waits until data.getNextDate, and reselection runs on this
                        // worker thread.
                        cancelTimers();
                        suspendAndReselectCampaign(tmpCamp, data.getNextDate());
                    }
                }
            } catch (Exception e) {
                Log.d("InfinitySDk", "access data is null ********* "+e.getMessage());
                // Any exception, including an invalid base url built from the campaign id, becomes
                // an ACCES_DATA_NULL broadcast; data keeps whatever value it already had.
                sendBroadcast(ACCES_DATA_NULL, "Access data is null", null);
            }
            return data;
        }


        @Override
        protected void onPostExecute(AccessData accessData) {
            super.onPostExecute(accessData);
            if (data != null) {
                if (shouldSendBroadcast) {
                    shouldSendBroadcast = false;
                    try {
                        // Quota left is initial minus usage, for example 500 and 120 give "380"; a
                        // missing quota object throws and is handled below as an expired quota.
                        sendBroadcast(CODE_QUOTA_LEFT, "Quota Left", String.valueOf((data.getQuota().getInitialQuota() - data.getQuota().getUsage())));
                        // Schedules a log upload after the first quota broadcast.
                        new PostLogToServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ee) {
                        Log.d("InfinitySdk", "Quota expired! " + ee.getMessage());
                        ExceptionLogData failure = new ExceptionLogData("user quots expired. ");
                        writeToExceptionLog(failure);
                        sendLogToServer();
                    }
                } else {
                    // Later successful results only re-post the ongoing notification.
                    showNotification();
                }
            } else {
                Log.d("InfinitySdk", "Access data is null");
                // Null access data, either not proxying or a failed fetch, is logged to file and
                // uploaded.
                ExceptionLogData failure = new ExceptionLogData("Access data is null.");
                writeToExceptionLog(failure);
                sendLogToServer();
            }
        }
    }

    /**
     * Downloads one manifest on a worker thread, stores it or records the id as pending, then
     * reselects a campaign on the main thread.
     */
    private class DownloadManifest extends AsyncTask<String, Void, Void> {

        public DownloadManifest(boolean background) {
        }

        @Override
        protected Void doInBackground(String... args) {
            Log.d("InfinitySdk", "Downloading manifest for id " + args[0]);
            try {
                Campaign campaignReceived = fetchCampaign(args[0]);
                Log.d("InfinitySdk", "Downloaded manifest " + args[0]);
                if (campaignReceived != null) {
                    RuleFetcher.putCampaignInSharedPreference(getAppContext(), campaignReceived, true);
                } else {
                    // A null result puts the id on the pending list for the next
                    // startBackgroundPendingManifest call.
                    storeFailedCampaignId(args[0]);
                }

            } catch (IOException e) {
                Log.e("InfinitySdk", "Exception while getting rules", e);
                // Reached only if something inside throws IOException, since fetchCampaign catches
                // its own exceptions.
                storeFailedCampaignId(args[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reselects after every download, even a failed one, so the serial retry loop triggers
            // one reselection per id.
            reStartCampaign();
        }

    }
}
