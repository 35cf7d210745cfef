/*
 * Walks the family-dinner bottom bar from home to album, info, stats and log meal, then back to
 * album. The tap helper checks which activity each icon starts and whether the current screen
 * finishes. It then builds the next screen from that exact intent, so the chain follows the app's
 * own navigation.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family-dinner bar at the bottom of each family-dinner screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerNavigationTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void theBottomBarMovesBetweenTheScreens() throws Exception {
        rule.signIn("ann@example.com");
        Activity screen = Robolectric.buildActivity(FamilyDinnerHomeActivity.class).setup().get();
        // Leaving home is the one step where the source screen stays open; every later screen is
        // expected to finish itself.
        screen = tap(screen, R.id.albumImageView, FamilyDinnerAlbumActivity.class, false);
        screen = tap(screen, R.id.infoImageView, FamilyDinnerInfoActivity.class, true);
        screen = tap(screen, R.id.statsImageView, FamilyDinnerStatsActivity.class, true);
        screen = tap(screen, R.id.logMyMealImageView, FamilyDinnerLogMealActivity.class, true);
        tap(screen, R.id.albumImageView, FamilyDinnerAlbumActivity.class, true);
    }

    /**
     * Taps an icon of the bar, checks whether the screen closes, and opens the screen it starts.
     */
    private static Activity tap(Activity from, int icon, Class<? extends Activity> expected, boolean closes) {
        // Idles first, so work posted while the screen started has run before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        from.findViewById(icon).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals(closes, from.isFinishing());
        // Building from the recorded intent passes on any extras the source put in it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
