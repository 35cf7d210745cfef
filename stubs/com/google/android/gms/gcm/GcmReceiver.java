/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm): push stand-in. It
 * takes a message broadcast (action com.google.android.c2dm.intent.RECEIVE) and hands it to the
 * app's service that handles that action, a GcmListenerService.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Receives push messages and starts the app's listener service with them. The message's extras,
 * including "from", go with it.
 */
public class GcmReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "No service of this app handles " + intent.getAction());
            return;
        }
        service.setClassName(context, services.get(0).serviceInfo.name);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // No wake lock is held while the service starts, unlike the real GcmReceiver, a
        // WakefulBroadcastReceiver.
        context.startService(service);
    }
}
