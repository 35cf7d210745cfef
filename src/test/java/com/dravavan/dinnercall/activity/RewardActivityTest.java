/*
 * Drives the rewards screen against the rule's backend: the DinnerBucks figure, the description
 * page, a reload, sharing, and the side drawer that links it to the other screens. Each test signs
 * in first and opens the screen through openWhenLoaded, which waits for the loading dialog to
 * close. tapRow and frames step the drawer's slide animation by hand, because nothing else draws
 * frames in the test. A reload without a saved card is checked to charge nothing.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.dravavan.dinnercall.activity.PaymentSettingsActivityTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void dinnerBucksDescriptionReloadAndShare() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // Without a saved card the reload only shows a prompt, as the second test shows, so the
        // card must be added before the screen opens.
        Settings.addCard(account, "Visa", "**** 4242");
        RewardActivity activity = openWhenLoaded();
        TextView dinnerBucks = activity.findViewById(R.id.rewardValueTextView);
        assertEquals("$0.00", dinnerBucks.getText().toString());

        WebView description = activity.findViewById(R.id.rewardWebView);
        // The WebView only records the URL here, so the test fetches that page itself over HTTP to
        // check that the server serves an HTML description.
        BackendRule.idleUntil(() -> shadowOf(description).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(description).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("DinnerBucks"));
        }

        activity.findViewById(R.id.reloadImageButton).performClick();
        // The reload picker is the newest dialog right after the tap; its second amount is chosen
        // and then confirmed.
        Dialog reload = ShadowDialog.getLatestDialog();
        reload.findViewById(R.id.secondReloadAmountTextView).performClick();
        reload.findViewById(R.id.confirmImageButton).performClick();
        // The label updates after the reload request returns, so the test waits for it before
        // reading the account's balance.
        BackendRule.idleUntil(() -> dinnerBucks.getText().toString().equals("$2.50"));
        assertEquals(50, account.getBalance(), 0.001);

        activity.findViewById(R.id.shareImageButton).performClick();
        // getNextStartedActivity also takes the intent off the queue, so later checks don't see it
        // again.
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutACardReloadAsksForOneFirst() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        RewardActivity activity = openWhenLoaded();
        activity.findViewById(R.id.reloadImageButton).performClick();
        assertEquals("Please add a payment method first!", latestMessage());
        assertEquals(0, account.getBalance(), 0);
    }

    @Test
    public void drawerOnRewardsAndHelpOpensTheOtherScreens() throws Exception {
        rule.signIn("ann@example.com");
        RewardActivity rewards = openWhenLoaded();
        tapRow(rewards, 2);
        // Row 2 is this screen's own entry, so tapping it starts nothing, while row 5 starts the
        // overview and finishes this screen.
        assertNull(shadowOf(rewards).getNextStartedActivity());
        tapRow(rewards, 5);
        assertEquals(AccountOverviewActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rewards.isFinishing());

        // The help screen mirrors the check: row 6 is its own entry and row 2 leads back to
        // rewards.
        FeedbackActivity help = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        tapRow(help, 6);
        assertNull(shadowOf(help).getNextStartedActivity());
        tapRow(help, 2);
        assertEquals(RewardActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the drawer from the toolbar, taps a row and checks that the drawer closes. */
    private static void tapRow(Activity activity, int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.toolbar).findViewById(R.id.rightIcon).performClick();
        frames(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        ListView rows = activity.findViewById(R.id.left_drawer);
        // getView builds a new row view and clicks it directly, so this depends on the row's own
        // click listener, not on the ListView's item click.
        rows.getAdapter().getView(position, null, rows).performClick();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /** Lets a second pass, drawing frames as the screen would, so the drawer's slide ends. */
    private static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size so that each draw pass covers the whole screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            // Twenty passes of 50 ms advance the main looper by one second in total, which gives
            // the slide time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
    }

    private static RewardActivity openWhenLoaded() throws Exception {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // The newest dialog right after setup is the loading dialog; it is kept so the wait can
        // watch that one dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        BackendRule.idleUntil(() -> !loading.isShowing());
        return activity;
    }
}
