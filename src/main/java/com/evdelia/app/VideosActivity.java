/*
 * Shows each URL from HomeScreenActivity.mVideoList in its own WebView, stacked in a linear
 * layout, with every view set up through the InfinitySdk proxy and user agent. The views are built
 * once in onCreate from whatever the shared list holds at that moment, and an empty list leaves
 * the layout blank. Like the home screen, it registers connectivity and SDK action receivers in
 * onResume, removes them in onPause or onStop, and calls startFreegWithCampaignDetails when
 * connectivity events report a connection. Errors while building the views go to Crashlytics and
 * to SingletonClass's log writing and sending.
 */
package com.evdelia.app;

import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evdelia.app.model.NetworkListener;
import com.evdelia.app.notification.SingletonClass;
import com.evdelia.app.receiver.BroadCastReceiver;
import com.evdelia.app.receiver.ConnectivityReceiver;
import com.evdelia.app.receiver.MyApplication;
import com.crashlytics.android.Crashlytics;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.view.InfinityWebViewClient;

public class VideosActivity extends AppCompatActivity implements NetworkListener,  ConnectivityReceiver.ConnectivityReceiverListener{

    BroadCastReceiver sdkReceiver;
    ConnectivityReceiver connectivityReceiver;
    LinearLayout mVideoBaseLayout;

    @Override protected void onCreate(Bundle savedInstanceState) {
        InfinitySdk.getSdk();
        // The SDK is given this activity before super.onCreate, so it is set before the layout and
        // the WebViews are created.
        InfinitySdk.getSdk().setActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // only a debuggable build lets a connected computer inspect the pages
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mVideoBaseLayout=findViewById(R.id.videobaseLayout);

        // mVideoBaseLayout must be found first, since setVideoView adds each WebView to it.
        setVideoView();
    }

    @Override public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A fresh receiver on each resume, paired with the unregister in onPause.
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
        MyApplication.getInstance().setConnectivityListener(this);
        InfinitySdk infinitySdk = InfinitySdk.getSdk();
        infinitySdk.setActivity(this);
        // Package-specific action name, so only this app's SDK broadcasts reach sdkReceiver.
        String filter = getPackageName() + ".infinitysdk.USER_ACTION";

        IntentFilter sdkFilter = new IntentFilter(filter);
        sdkReceiver = new BroadCastReceiver();
        sdkReceiver.setOnEventListener(this);
        registerReceiver(sdkReceiver, sdkFilter);
        SingletonClass.getInstance().checkForWifi(getApplicationContext());
    }

    @Override protected void onStop() {
        super.onStop();
        // Skipped when onPause has already unregistered; a second unregister of the same receiver
        // would throw IllegalArgumentException.
        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }
        if (connectivityReceiver != null){
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override protected void onPause() {
        super.onPause();

        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }


    private class CustomWebViewClient extends InfinityWebViewClient {
        /**
         * Loads every clicked link inside the same WebView and returns true, so navigation stays
         * in the view instead of going to an external browser.
         */
        @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(
                WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void setVideoView()
    {
        try {
            Log.d("Videos","mVideoList.size()"+ HomeScreenActivity.mVideoList.size());
            if (!HomeScreenActivity.mVideoList.isEmpty()) {
                // One WebView per URL; view i shows list entry i and gets i as its id.
                for (int i = 0; i < HomeScreenActivity.mVideoList.size(); i++) {
                    WebView webView = new WebView(this);
                    // The height is 800 pixels, not density-independent units, so its on-screen
                    // size varies with screen density.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            800));
                    final WebSettings webSettings = webView.getSettings();
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);

                    // The SDK sets up the view before its first load.
                    InfinitySdk.getSdk().setProxyToView(webView);
                    // JELLY_BEAN_MR2 is API 18, so only API 19 and later skip the cache; older
                    // devices keep the default cache mode.
                    if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    }

                    webView.getSettings().setBlockNetworkLoads(false);
                    webView.setId(i);
                    webView.setWebViewClient(new CustomWebViewClient());
                    /*
                     * Set  modified user agent for WebView.
                     * */
                    webView.getSettings().setUserAgentString(
                            InfinitySdk.getSdk().getModifiedUserAgent());
                    // With the app cache off and the existing cache cleared, each view loads its
                    // page fresh.
                    webView.getSettings().setAppCacheEnabled(false);
                    webView.clearCache(true);
                    // trim() drops surrounding whitespace, so an entry ending in a newline still
                    // loads.
                    webView.loadUrl(HomeScreenActivity.mVideoList.get(i).trim());
                    // Playback has to be started by a tap on the page.
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
                    mVideoBaseLayout.addView(webView);
                }
            }
        }catch (Exception e)
        {
            // Any exception stops the loop, so views added before it stay and later URLs are not
            // shown; the error goes to Crashlytics, and the log data is written to a file before
            // it is sent.
            Crashlytics.logException(e);
            SingletonClass.getInstance().writeLogDataToFile(getApplicationContext());
            SingletonClass.getInstance().sendLogDataToServer(getApplicationContext());
        }
    }

    @Override public void onMobileDataConnectionChanged(boolean isConnected) {
        if (isConnected) {
            SingletonClass.getInstance().startFreegWithCampaignDetails();
        } else {
            // A lost connection only shows a toast; the loaded pages stay in place.
            Toast.makeText(this, "Mobile data connection lost.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onNetworkChanged() {
        SingletonClass.getInstance().startFreegWithCampaignDetails();
    }

    @Override public void mobileDataHasStarted() {
        // Checks the current state itself before starting.
        if (ConnectivityReceiver.isConnected()) {
            SingletonClass.getInstance().startFreegWithCampaignDetails();
        }else
        {
            Toast.makeText(this, "Mobile data connection lost.", Toast.LENGTH_SHORT).show();
        }
    }
}
