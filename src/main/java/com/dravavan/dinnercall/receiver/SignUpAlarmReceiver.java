/*
 * When its alarm broadcast arrives, this receiver posts a notification asking the user to finish
 * setting up the account, and tapping it opens SplashScreenActivity. If the screen is off, it
 * wakes the screen for five seconds. It then stores show_sign_up_notification as "false" in shared
 * preferences.
 */
package com.dravavan.dinnercall.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.helper.Service;

public class SignUpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = "You're almost ready to log your first dinner! Complete your account set up to join #BillionDinners movement.";
        completeSignUpNotification(context, message);
    }

    private void completeSignUpNotification(Context context, String message) {

        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once. CLEAR_TOP finishes any
        // activities that sit above an existing SplashScreenActivity in the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_luncher)
                .setContentTitle("DinnerCall").setAutoCancel(true).setSound(alarmSound).setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1001 keeps this notification separate from the dinner reminder, which uses 1000, so
        // posting one does not replace the other.
        notificationManager.notify(1001, notificationBuilder.build());

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(!Service.isScreenOn(context)) {
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(5000);
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(5000);
        }

        // The flag is written only here, after the notification is posted, and this receiver never
        // reads it.
        Service.saveDataInSharedPreferences("show_sign_up_notification", "false", context);
    }

}
