/*
 * Reports whether mobile data is connected, pushed to a static listener on each broadcast or
 * fetched on demand through the static isConnected(). Both paths scan every network the
 * ConnectivityManager lists and give true if any network typed MOBILE (ignoring case) is
 * connected, so a connected Wi-Fi alone gives false.
 */
package com.evdelia.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver
        extends BroadcastReceiver {

    /**
     * The listener is static and so shared by every receiver instance. While it is null, onReceive
     * computes the state and discards it.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;
    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] activeNetwork = conMgr.getAllNetworkInfo();

        // isConnected stays false unless some network typed MOBILE is connected, and one connected
        // mobile entry among several is enough.
        boolean isConnected = false;
        for(NetworkInfo info: activeNetwork)
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    isConnected = true;

        if(connectivityReceiverListener != null)
            connectivityReceiverListener.onMobileDataConnectionChanged(isConnected);

    }

    public interface ConnectivityReceiverListener {
        void onMobileDataConnectionChanged(boolean isConnected);
    }

    /**
     * Runs the same check as onReceive, using the application context from MyApplication so it can
     * be called without a broadcast.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] activeNetwork = connectivityManager.getAllNetworkInfo();
        boolean isConnected = false;
        for(NetworkInfo info: activeNetwork)
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                isConnected = true;

        return isConnected;
    }

}
