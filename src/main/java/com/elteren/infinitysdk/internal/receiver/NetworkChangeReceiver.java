/*
 * Reacts to connectivity broadcasts by comparing the current Wi-Fi and mobile state with a
 * remembered last network and with the SDK singleton's cached operator code. It then sets the
 * SDK's Wi-Fi and mobile flags, stops or restarts the campaign, and broadcasts a result code.
 * There are three cases: Wi-Fi coming up, mobile after Wi-Fi, and mobile with a changed operator
 * code. In the last case the new code is checked against the best campaign's operator map. Wi-Fi
 * switches and eligible SIM-to-SIM switches are appended to a daily log file in the app's private
 * storage.
 */
package com.elteren.infinitysdk.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.LogData;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so every instance of this receiver in the process shares it. It starts with no
     * network recorded, so the first Wi-Fi broadcast passes the Wi-Fi check, and the
     * mobile-after-Wi-Fi branch cannot run until Wi-Fi has been seen once.
     */
    private static String lastKnownNetwork = "";

    private static String getLastKnownNetwork() {
        return lastKnownNetwork;
    }

    private static void setLastKnownNetwork(String network) {
        lastKnownNetwork = network;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read; the current state is queried fresh from the system on
        // every broadcast.
        checkNetworkStatus(context);
    }

    void checkNetworkStatus(final Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The last-known check stops repeated broadcasts from stopping the campaign and logging
        // again while Wi-Fi stays up.
        // A device without Wi-Fi or without a mobile radio has no info of that type.
        if (mWifi != null && mWifi.isConnected() && !getLastKnownNetwork().equalsIgnoreCase("wifi")) {
            InfinitySdk.getSdk().setIsWifi(true);
            InfinitySdk.getSdk().setIsMobileData(false);
            InfinitySdk.getSdk().stopCampaign();
            // The previous network in the message comes from getMccMnc, because this branch does
            // not compare it with the cached code.
            LogData logData = new LogData("On network change SIM to Wi-Fi", String.valueOf(System.currentTimeMillis()),
                    getUdid(), InfinitySdk.getSdk().getToken(), InfinitySdk.getSdk().getCampaignId(), "info",
                    "Network switch " + InfinitySdk.getSdk().getMccMnc() + " to " + "Wi-Fi");
            writeToLog(logData);
            // Recorded after logging, so later broadcasts while Wi-Fi stays up skip this branch.
            setLastKnownNetwork("wifi");
            InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_WIFI_STARTED, "WiFi started", "0");

        } else if (mMobile != null && mMobile.isConnected() && getLastKnownNetwork().equalsIgnoreCase("wifi")) {
            InfinitySdk.getSdk().setIsWifi(false);
            InfinitySdk.getSdk().setIsMobileData(true);
            InfinitySdk.getSdk().setFreegNeeded(true);
            InfinitySdk.getSdk().reStartCampaign();
            InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_WIFI_SIM, "WiFI to SIM", "0");
            InfinitySdk.getSdk().startBackgroundPendingManifest();
            setLastKnownNetwork("mobile");
        } else if (mMobile != null && mMobile.isConnected() && !InfinitySdk.getSdk().getCachedMccMnc().equalsIgnoreCase(InfinitySdk.getSdk().getMccMnc())) {
            // Reached when mobile is up, no Wi-Fi-to-mobile transition applies, and the live
            // operator code differs from the cached one, as after a SIM swap.
            InfinitySdk.getSdk().setIsWifi(false);
            InfinitySdk.getSdk().setIsMobileData(true);
            InfinitySdk.getSdk().setFreegNeeded(true);
            String firstMapKey;
            try {
                // A null best campaign, a missing map entry or a missing "mccmnc" list throws
                // inside this try. It ends at the catch below, which only logs, so the campaign is
                // neither restarted nor stopped.
                final Map<String, Map<String, List<String>>> operatorMap = InfinitySdk.getSdk().getBestCampaign().getOpMap();
                firstMapKey = null;
                // The loop keeps overwriting the key, so it ends holding the key of the last entry
                // visited; with a one-entry map that is its only key.
                for (Map.Entry<String, Map<String, List<String>>> entry : operatorMap.entrySet()) {
                    firstMapKey = entry.getKey();
                }
                List<String> mccmncList = Objects.requireNonNull(operatorMap.get(firstMapKey)).get("mccmnc");


                // A listed operator code restarts the campaign and resumes pending manifest work.
                // Any other code stops the campaign.
                if (mccmncList.contains(InfinitySdk.getSdk().getMccMnc())) {
                    InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_SIM_ELIGIBLE, "SIM to SIM", "0");
                    if (InfinitySdk.getSdk().getBestCampaign() != null) {
                        LogData logData;
                        logData = new LogData("On network change SIM to SIM", String.valueOf(System.currentTimeMillis()),
                                getUdid(), InfinitySdk.getSdk().getToken(), InfinitySdk.getSdk().getCampaignId(), "info",
                                "Network switch " + InfinitySdk.getSdk().getCachedMccMnc() + " to " + InfinitySdk.getSdk().getMccMnc());
                        writeToLog(logData);

                    }
                    InfinitySdk.getSdk().setIsWifi(false);
                    InfinitySdk.getSdk().setIsMobileData(true);
                    InfinitySdk.getSdk().setFreegNeeded(true);
                    InfinitySdk.getSdk().reStartCampaign();
                    InfinitySdk.getSdk().startBackgroundPendingManifest();
                } else {
                    InfinitySdk.getSdk().stopCampaign();
                    InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_SIM_NOT_ELIGIBLE, "SIM to SIM", "0");

                }
            } catch (Exception e) {
                Log.d("InfinitySdk", "exception at SIM to SIM " + e.getMessage());
            }
            // Recorded whether the code was eligible, ineligible or threw.
            setLastKnownNetwork("mobile");

        }
    }


    /**
     * Appends one line per entry to a file named from today's date in the default time zone, so
     * each calendar day gets its own file. It uses the SDK's app context, not the broadcast
     * context. Write failures are logged and dropped, and try-with-resources closes the writer
     * either way.
     */
    private void writeToLog(LogData logData) {


        String filename;

        filename = "SDKLOG" + " - " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";

        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                InfinitySdk.getSdk().getAppContext().openFileOutput(filename, Context.MODE_APPEND)))) {
            bufferedWriter.write(logData.toString());
            bufferedWriter.write("\n");
            Log.d("InfinitySdk", "Writing done: " + logData);
        } catch (IOException e) {
            Log.e("Exception", "File write failed ", e);
        }
    }

    /**
     * Reads the Android ID through the content resolver of the SDK's app context.
     */
    private String getUdid() {
        return Settings.System.getString(InfinitySdk.getSdk().getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }
}
