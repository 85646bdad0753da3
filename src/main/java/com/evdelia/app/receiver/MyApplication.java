package com.evdelia.app.receiver;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate; getInstance returns null before that.
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        // Static field, so only one listener at a time; a later call replaces the earlier one.
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
