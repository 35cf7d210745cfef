/*
 * Follows a push message from broadcast to deep link. A RECEIVE broadcast carrying a "branch" link
 * leads to DCGcmListenerService being queued, and the test runs that service by hand. It then
 * checks the notification's text, and that tapping it opens the splash screen with the link.
 * Finally it follows the splash screen and checks that the link's path "meals" was stored as
 * "deep_link" in preferences.
 */
package com.dravavan.dinnercall.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.activity.StartAppActivity;
import com.dravavan.dinnercall.helper.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dravavan.dinnercall.BackendRule.follow;
import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DCGcmListenerServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushWithALinkShowsANotificationThatOpensTheSplashScreenWithIt() throws Exception {
        // %24 is the percent-encoding of "$", so the link carries $deeplink_path=meals, the value
        // checked at the end.
        String link = "https://link.example/?channel=push&%24deeplink_path=meals";
        Bundle notification = new Bundle();
        notification.putString("body", "Tonight's dinners are in!");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "dinnercall").putExtra("branch", link).putExtra("notification", notification));

        // Waits until the broadcast's handling has queued a service, which Robolectric records but
        // does not run.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DCGcmListenerService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildService(DCGcmListenerService.class, push).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).size() == 1);

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tonight's dinners are in!", shadowOf(shown).getContentText().toString());
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, which a tap
        // would launch.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(link, tap.getStringExtra("branch"));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // Runs the splash screen on to the start screen, where the deep link has been stored.
        follow(splash, StartAppActivity.class);
        assertEquals("meals", Service.getFromSharedPreferences(app, "deep_link"));
    }
}
