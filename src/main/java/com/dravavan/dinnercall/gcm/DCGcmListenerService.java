/*
 * Turns an incoming cloud message into a system notification that opens the splash screen with the
 * message's branch code. onMessageReceived checks the payload and passes the branch and body to
 * normalNotification, which posts the notification and, if the screen is off, briefly wakes the
 * device. Any exception is swallowed, so a malformed message shows nothing.
 */
package com.dravavan.dinnercall.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class DCGcmListenerService extends GcmListenerService {

    private String mTitle = "DinnerCall";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // Both the "branch" key and a nested "notification" bundle must be present; a message
            // missing either is ignored without notifying.
            if (data.containsKey("branch") && data.getBundle("notification") != null) {
                normalNotification(data.getString("branch"), data.getBundle("notification").getString("body"));
            }
        } catch (Exception e) {
        }
    }

    private void normalNotification(String code, String body) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("branch", code);
        // NEW_TASK together with CLEAR_TASK makes a tap start the splash screen in a fresh task,
        // dropping any activities already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap delivers the branch of the newest message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_luncher)
                .setContentTitle(mTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 makes each new message replace the notification already shown instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive exists from API 20 on; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 5000 ms timeout releases each
            // lock by itself, so no release call follows.
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
            wl.acquire(5000);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(5000);
        }
    }
}
