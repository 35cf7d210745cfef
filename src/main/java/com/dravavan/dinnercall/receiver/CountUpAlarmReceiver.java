/*
 * Handles the count-up alarm broadcast by alerting the user once and then cancelling the alarm so
 * it does not fire again. If GlobalVars reports that the activity is not visible, it posts a
 * notification that opens FamilyDinnerHomeActivity; otherwise it plays the app's sound directly.
 * In both cases, a screen that is off is woken for five seconds.
 */
package com.dravavan.dinnercall.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.FamilyDinnerHomeActivity;
import com.dravavan.dinnercall.helper.Service;

public class CountUpAlarmReceiver extends BroadcastReceiver {

    private String mTitle = "DinnerCall";
    private String mMessage = "Did you enjoyed your family dinner?";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!GlobalVars.isActivityVisible()){
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, FamilyDinnerHomeActivity.class), PendingIntent.FLAG_ONE_SHOT);

            // The URI names the raw sound resource by its numeric id inside this package, so the
            // notification plays the app's own sound instead of the system default.
            Uri defaultSoundUri = Uri.parse(String.format("android.resource://%s/%s", context.getPackageName(), R.raw.sound));
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_luncher).setContentTitle(mTitle)
                    .setContentText(mMessage).setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With id 0, a later count-up notification replaces this one instead of stacking next
            // to it.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            MediaPlayer mPlayer;
            mPlayer = MediaPlayer.create(context, R.raw.sound);
            // The player is released once the sound has played.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mPlayer.start();
        }
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(!Service.isScreenOn(context)) {
            // Both locks are acquired with a 5000 ms timeout, so they release themselves after
            // five seconds without a release call.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(5000);
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(5000);
        }
        stopAlarm(context);

    }

    private void stopAlarm(Context context){
        // AlarmManager.cancel only finds the alarm if this intent and request code 0 match the
        // ones the alarm was set with. Cancelling the PendingIntent as well makes it unusable for
        // anyone else who holds it.
        Intent intent = new Intent(context, CountUpAlarmReceiver.class );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
