package com.evdelia.app.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;

//Tears the SDK down (proxy, notification, timers) when the app's task is removed.
public class BackStackTaskRemoveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called only while the service still runs as the task goes; stopSelf then ends it.
        Log.d("demoapp", "Task removed, tearing down the SDK.");
        InfinitySdk.getSdk().tearDownSdk();
        stopSelf();
    }
}
