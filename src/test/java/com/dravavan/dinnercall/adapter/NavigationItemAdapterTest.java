/*
 * Exercises the right-hand navigation drawer on each of the six screens that host it. On every
 * screen the test opens the drawer from the toolbar's right icon, taps each row, and checks that
 * the drawer closed. It then checks that the row's screen started, or that nothing started when
 * the row is the current screen. Drawer motion is played by stepping the main looper clock and
 * calling computeScroll, because no real drawing happens under Robolectric.
 */
package com.dravavan.dinnercall.adapter;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.AccountOverviewActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerHomeActivity;
import com.dravavan.dinnercall.activity.FeedbackActivity;
import com.dravavan.dinnercall.activity.MainActivity;
import com.dravavan.dinnercall.activity.OrderListActivity;
import com.dravavan.dinnercall.activity.RewardActivity;
import com.dravavan.dinnercall.activity.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationItemAdapterTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The order matches the drawer rows: adapter position n opens ROW_SCREENS.get(n - 1), and
     * position 0 is never tapped. For example, position 5 opens AccountOverviewActivity.
     */
    private static final List<Class<? extends Activity>> ROW_SCREENS = Arrays.asList(OrderListActivity.class,
            RewardActivity.class, MainActivity.class, FamilyDinnerHomeActivity.class, AccountOverviewActivity.class,
            FeedbackActivity.class);

    @Test
    public void theDrawerOpensOnEachOfItsScreensAndEachRowOpensItsScreen() throws Exception {
        rule.signIn("ann@example.com");
        for (Class<? extends Activity> screen : ROW_SCREENS) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            openDrawer(activity);
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            assertTrue(screen.getSimpleName(), drawer.isDrawerOpen(Gravity.RIGHT));
            // Clears earlier starts so that the null check below sees only what the taps start.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            for (int row = 1; row <= ROW_SCREENS.size(); row++) {
                tapRow(activity, row);
                assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
                if (ROW_SCREENS.get(row - 1) == screen) {
                    // Tapping the row of the screen already shown must start nothing.
                    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                } else {
                    assertEquals(ROW_SCREENS.get(row - 1).getName(), Screens.nextIntent().getComponent().getClassName());
                }
                // Each tap closes the drawer, so it is reopened before the next row.
                openDrawer(activity);
            }
        }
    }

    @Test
    public void leavingHelpThroughTheDrawerClosesIt() throws Exception {
        rule.signIn("ann@example.com");
        Activity help = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        openDrawer(help);
        // Position 5 is AccountOverviewActivity, the fifth entry of ROW_SCREENS.
        tapRow(help, 5);
        assertEquals(AccountOverviewActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    private static void openDrawer(Activity activity) {
        activity.findViewById(R.id.toolbar).findViewById(R.id.rightIcon).performClick();
        playFrames(activity);
    }

    private static void tapRow(Activity activity, int row) {
        ListView rows = activity.findViewById(R.id.left_drawer);
        // The row view is built with no view to reuse and is clicked directly. This relies on the
        // row carrying its own click listener, because a view clicked outside the ListView raises
        // no item click.
        rows.getAdapter().getView(row, null, rows).performClick();
        playFrames(activity);
    }

    /**
     * Lets a second of frames pass; each frame moves the drawer's slide as drawing it would.
     */
    private static void playFrames(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms give about 0.96 s, long enough for the drawer slide to finish.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll lets DrawerLayout's drag helper continue settling toward the open or
            // closed position, which a real draw pass would trigger.
            drawer.computeScroll();
        }
    }
}
