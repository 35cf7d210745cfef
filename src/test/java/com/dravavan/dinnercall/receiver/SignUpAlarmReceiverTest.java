/*
 * Checks the sign-up reminder. Opening the splash screen with no account schedules an alarm.
 * Firing the alarm's PendingIntent posts notification 1001, which opens the splash screen, and
 * stores "false" under show_sign_up_notification in preferences.
 */
package com.dravavan.dinnercall.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.helper.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpAlarmReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theReminderToSignUpFiresForSomeoneWhoHasNotSignedUp() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Takes the next alarm the splash screen scheduled; when none is scheduled the result is
        // null and the next line fails.
        ShadowAlarmManager.ScheduledAlarm reminder =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();

        // Fires the alarm's PendingIntent at once, without waiting for its trigger time.
        reminder.operation.send();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).size() == 1);

        // The reminder is looked up by its notification id, 1001.
        Notification shown = shadowOf(notifications).getNotification(1001);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("false", Service.getFromSharedPreferences(app, "show_sign_up_notification"));
    }
}
