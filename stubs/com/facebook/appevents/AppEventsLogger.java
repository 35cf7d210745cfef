/*
 * Stand-in for the Facebook Android SDK 4.x: app events. There is no analytics service here, so the
 * activations are only written to the log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Reports when the app comes to the front and leaves it.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        Log.d(TAG, "App activated: " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "App deactivated: " + context.getClass().getName());
    }
}
