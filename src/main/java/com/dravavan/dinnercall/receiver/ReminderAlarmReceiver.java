package com.dravavan.dinnercall.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.helper.Service;

import java.util.Calendar;

public class ReminderAlarmReceiver extends BroadcastReceiver {

    private String mTitle = "DinnerCall";
    private String mMessage = "It's almost dinnertime! Grab your crew to track your dinner and share the #BillionDinners experience.";

    /**
     * Notification to remind the user of dinner time.
     * The next reminder is scheduled from the stored reminder time.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        reminderNotification(context);
    }

    /**
     * Posts the reminder, wakes the screen if it is off, then schedules the next reminder.
     */
    private void reminderNotification(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1000, as the notification id: the sign-up notification's one-shot action
        // opens the same screen with request code 0, and each tap must find its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_luncher).setContentTitle(mTitle)
                .setContentText(mMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage)).setAutoCancel(true).setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1000 keeps this separate from the sign-up (1001) and count-up (0) notifications. Each
        // new reminder replaces the previous one.
        notificationManager.notify(1000, notificationBuilder.build());

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(!Service.isScreenOn(context)) {
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(5000);
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(5000);
        }

        // setting next day reminder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // reminder_time is HHMM text, as EditAccountActivity stores it: "1705" gives 17:05.
                // If the value is missing or not a number, parsing throws, the exception is
                // swallowed and no next alarm is set.
                String reminderTime = Service.getFromSharedPreferences(context, "reminder_time");
                startAlarm(Integer.parseInt(reminderTime.substring(0, 2)), Integer.parseInt(reminderTime.substring(2)), context);
            } catch (Exception e) {
            }
        }
    }

    // for setting next day reminder
    @SuppressLint("InlinedApi")
    private void startAlarm(int hour, int minute, Context context) {
        Calendar calendar = Calendar.getInstance();

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // If the target hour has started or passed, the alarm moves to tomorrow. Firing at 18:05
        // for 18:05 yields tomorrow 18:05, not an immediate repeat.
        if(currentHour >= hour){
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent nextDayreminderIntent = new Intent(context, ReminderAlarmReceiver.class);
        // Request code 0 and no flags means an existing matching PendingIntent is reused, so this
        // replaces any earlier pending reminder alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, nextDayreminderIntent, 0);
        // Wake up the device to fire the alarm at the given hour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The alarm fires only once, which is why each reminder schedules the next one.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

}
