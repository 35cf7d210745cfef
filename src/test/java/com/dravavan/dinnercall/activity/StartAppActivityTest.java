/*
 * Checks the app's first screens with Robolectric. The splash screen hands over to the start
 * screen, whose texts and two buttons show and open their own screens. The banner that the
 * activity's mMessage holds appears while Wi-Fi supplicant broadcasts report a disconnect, and
 * leaves after a connect. Each test builds its activities directly and moves the main looper by
 * hand; the last test pauses the Choreographer so that broadcasts can land while the banner is
 * still sliding.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravavan.dinnercall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAppActivityTest {

    @Test
    public void freshInstallOpensTheStartScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs the work the splash screen posted to the main looper, so an activity it starts from
        // posted work is recorded before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartAppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds the start screen from the intent the splash screen sent, so it gets the same
        // extras the real hand-over would pass.
        StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class, next).setup().get();
        for (int id : new int[]{R.id.firstDescriptionTextView, R.id.secondDescriptionTextView,
                R.id.logInTextView, R.id.signUpTextView}) {
            TextView text = start.findViewById(id);
            // isShown is true only when the view and all its ancestors are visible and attached.
            assertTrue(text.isShown());
            assertTrue(text.getText().length() > 0);
        }
        assertTrue(start.findViewById(R.id.logInImageButton).isShown());
        assertTrue(start.findViewById(R.id.signUpImageButton).isShown());
    }

    @Test
    public void signUpAndLogInOpenTheirScreens() {
        StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        start.findViewById(R.id.signUpImageButton).performClick();
        assertEquals(SignUpOptionsActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // A new instance is needed because the first one is already finishing.
        start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        start.findViewById(R.id.logInImageButton).performClick();
        assertEquals(LogInActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void bannerShowsWhileWifiIsDisconnected() {
        StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        // Broadcasts sent to the application reach receivers the activity registered; the idle on
        // the next line delivers them.
        RuntimeEnvironment.getApplication().sendBroadcast(supplicantChange(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(start.mMessage);
        assertEquals("No internet connection", start.mMessage.getText().toString());
        // A non-null window token means the banner view is attached to a window, not just created.
        assertNotNull(start.mMessage.getWindowToken());

        RuntimeEnvironment.getApplication().sendBroadcast(supplicantChange(true));
        // Four seconds on the clock let delayed or animated removal finish, after which the
        // activity clears mMessage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(start.mMessage);
    }

    @Test
    public void bannerEventsDuringTheSlideOutAndLeavingTheScreen() {
        // Frames run only as the clock moves, so events can arrive while the banner slides.
        ShadowChoreographer.setPaused(true);
        ActivityController<StartAppActivity> screen = Robolectric.buildActivity(StartAppActivity.class).setup();
        StartAppActivity start = screen.get();
        // Heard once after a return to the screen, and not while it is away.
        screen.pause();
        // Robolectric lists the receivers that match the intent. An empty list after pause shows
        // the activity unregistered; exactly one after resume shows that coming back does not
        // register twice.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(supplicantChange(true)).isEmpty());
        screen.resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(supplicantChange(true)).size());

        // A second connect during the slide-out.
        broadcast(false);
        broadcast(true);
        broadcast(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(start.mMessage);

        // A disconnect during the slide-out keeps the new banner.
        broadcast(false);
        broadcast(true);
        // A disconnect that arrives mid slide-out must leave a banner attached once the clock has
        // run on.
        broadcast(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(start.mMessage.getWindowToken());

        // Leaving the screen during the slide-out.
        broadcast(true);
        // The screen is destroyed mid slide-out. There is no assertion: the test passes if the
        // remaining frames and callbacks run without throwing.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Sends one supplicant event and moves the clock 100 ms. This delivers the event and plays
     * only part of any animation, so the next event overlaps it.
     */
    private static void broadcast(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(supplicantChange(connected));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The boolean extra carries the connected state that the activity's receiver reads for this
     * action.
     */
    private static Intent supplicantChange(boolean connected) {
        return new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected);
    }
}
