/*
 * Seeds dinners for three accounts and checks the three tabs of the stats screen: your figures,
 * nearby figures, and global digit rows with the map URL. The second test uses native graphics and
 * queued AsyncTasks to finish two profile-picture downloads in reverse order, and checks that a
 * reused grid row keeps the picture it was bound to last. The third test destroys the screen while
 * its load never runs and checks that the loading dialog is closed. The helpers read view text by
 * id, and digits builds ids from names.
 */
package com.dravavan.dinnercall.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.FamilyDinners;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.fragment.YouStatsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerStatsActivityTest {

    /**
     * The long literal keeps products such as 40 * DAY (3,456,000,000) from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public BackendRule rule = new BackendRule();

    private FamilyDinnerStatsActivity stats;

    @Test
    public void theTabsShowTheFiguresOfTheHeldDinnersThePeopleAndTheMap() throws Exception {
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        // The app's location is the same point as Ann's dinners, and it reappears as lat and lng
        // in the map URL.
        app.setLatitude(40.75);
        app.setLongitude(-73.98);
        Accounts.Account ann = rule.signIn("ann@example.com");
        // Bob logs at 40.76,-73.97, close to Ann, and Eve at 48.85,2.35, far away, so only Bob
        // counts as nearby.
        Accounts.Account bob = rule.backend.accounts.create("bob@example.com", "secret1", "10001");
        Accounts.Account eve = rule.backend.accounts.create("eve@example.com", "secret1", "75001");
        FamilyDinners dinners = rule.backend.familyDinners;
        // This is two hours back, and every dinner lasts at most 3600 seconds, so all are over;
        // the global "currently" row is expected to read zero.
        Date today = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
        dinners.log(ann, 4, 3600, today, 40.75, -73.98);
        dinners.log(ann, 2, 1800, new Date(today.getTime() - 10 * DAY), 40.75, -73.98);
        dinners.log(ann, 6, 2700, new Date(today.getTime() - 40 * DAY), 40.75, -73.98);
        dinners.log(bob, 3, 2400, today, 40.76, -73.97);
        dinners.log(eve, 5, 1200, today, 48.85, 2.35);

        stats = Robolectric.buildActivity(FamilyDinnerStatsActivity.class).setup().get();
        BackendRule.idleUntil(() -> stats.getFragmentManager().findFragmentById(R.id.stats_content) instanceof YouStatsFragment);
        // Ann: 1 dinner in 7 days and 2 in 30 (the 40-day one is outside); (4+2+6)/3 = 4 people;
        // (3600+1800+2700)/3 = 2700 s = 45min; 8100 s = 2h 15min.
        assertEquals("1 2 4 45min 2h 15min", figures());
        // The 8 is Bob's 3 plus Eve's 5, the other people who dined today.
        assertTrue(text(R.id.currentPeople).startsWith("You just shared a dinner with 8 other"));
        // Two grid rows, one each for Bob and Eve.
        assertEquals(2, ((GridView) stats.findViewById(R.id.gridView)).getAdapter().getCount());

        tab(R.id.nearbyButtonTextView);
        // Ann's three dinners plus Bob's: 2 in 7 days and 3 in 30; 15/4 = 3.75 people shown as 3;
        // 10500/4 = 2625 s, shown as 43min; 10500 s = 2h 55min. The averages are truncated.
        assertEquals("2 3 3 43min 2h 55min", figures());

        tab(R.id.globallyButtonTextView);
        // All five dinners: 4+2+6+3+5 = 20 people, and 11700 s = 195 minutes of total time, each
        // zero-padded to ten digits.
        assertEquals("0000000005", digits("TotalFamilyDinner"));
        assertEquals("0000000000", digits("FamilyDinnerCurrently"));
        assertEquals("0000000020", digits("PeopleInvolved"));
        assertEquals("0000000195", digits("TotalTime"));
        WebView map = stats.findViewById(R.id.map);
        // The map page loads asynchronously, so this waits for a URL before comparing it.
        BackendRule.idleUntil(() -> shadowOf(map).getLastLoadedUrl() != null);
        assertEquals(app.getBaseURL() + "family_dinners_map?lat=40.75&lng=-73.98&zip=10001&type=all&access_token="
                + app.getAccessToken(), shadowOf(map).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReusedPeopleRowShowsItsOwnPicture() throws Exception {
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        Accounts.Account ann = rule.signIn("ann@example.com");
        Accounts.Account bob = rule.backend.accounts.create("bob@example.com", "secret1", "10001");
        Accounts.Account eve = rule.backend.accounts.create("eve@example.com", "secret1", "10001");
        // Bob gets a red profile picture and Eve a blue one, so the row's colour shows whose
        // download it displays.
        ServerState.picture(rule.backend, bob, app.getBaseURL(), BackendRule.jpeg(Color.RED));
        ServerState.picture(rule.backend, eve, app.getBaseURL(), BackendRule.jpeg(Color.BLUE));
        Date today = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
        rule.backend.familyDinners.log(ann, 4, 3600, today, 0, 0);
        rule.backend.familyDinners.log(bob, 3, 2400, today, 0, 0);
        rule.backend.familyDinners.log(eve, 5, 1200, today, 0, 0);
        List<Runnable> requests = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);

        stats = Robolectric.buildActivity(FamilyDinnerStatsActivity.class).setup().get();
        // Runs the first queued request by hand; the grid only appears once it has run, as the
        // next wait expects.
        requests.remove(0).run();
        BackendRule.idleUntil(() -> stats.findViewById(R.id.gridView) != null);
        GridView grid = stats.findViewById(R.id.gridView);
        shadowOf(Looper.getMainLooper()).idle();
        // Bob's row is reused for Eve while both downloads run; Bob's ends last.
        View row = grid.getAdapter().getView(0, null, grid);
        // Position 0 (Bob) is bound to a fresh row, then the same row is rebound to position 1
        // (Eve), as a scrolling grid reuses rows. Each binding queues a download.
        grid.getAdapter().getView(1, row, grid);
        // The second-to-last request is Bob's. Eve's runs first, so Bob's stale result arrives
        // last.
        Runnable bobs = requests.get(requests.size() - 2);
        requests.get(requests.size() - 1).run();
        bobs.run();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView picture = row.findViewById(R.id.profilePictureImageView);
        // The centre pixel must be blue, Eve's, so Bob's late download did not overwrite the
        // reused row. The 127/128 bounds allow for JPEG colour loss.
        int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(32, 24);
        assertTrue(Color.blue(pixel) > 127 && Color.red(pixel) < 128);
    }

    @Test
    public void leavingWhileTheStatsLoadClosesItsDialog() throws Exception {
        rule.signIn("ann@example.com");
        // The executor drops every request, so the load never finishes and its dialog is still up
        // when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });
        Robolectric.buildActivity(FamilyDinnerStatsActivity.class).setup().pause().stop().destroy();
        // The latest dialog is the one the stats screen showed; after destroy it must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Switches tab and idles, so the tab's content is in place before it is read.
     */
    private void tab(int id) {
        stats.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last 7 and 30 days, the people on average, the average time and the total time. */
    private String figures() {
        return String.join(" ", text(R.id.sevenDays), text(R.id.thirtyDays), text(R.id.avgparticipants),
                text(R.id.avgTime), text(R.id.total));
    }

    /** A row of ten digits of the global figures, e.g. "TotalTime": tenTotalTime ... oneTotalTime. */
    private String digits(String row) {
        String digits = "";
        // Builds ids such as tenTotalTime by name and joins the ten digits from the highest place
        // to the lowest.
        for (String place : new String[]{"ten", "nine", "eight", "seven", "six", "five", "four", "three", "two", "one"}) {
            digits += text(stats.getResources().getIdentifier(place + row, "id", stats.getPackageName()));
        }
        return digits;
    }

    private String text(int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }
}
