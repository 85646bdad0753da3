package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which no registry here serves: it only
 * logs the exception.
 */
public class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs here; Crashlytics records a non-fatal report.
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
