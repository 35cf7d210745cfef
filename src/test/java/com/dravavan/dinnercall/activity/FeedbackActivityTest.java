/*
 * Robolectric tests of the feedback screen, run against the backend that BackendRule supplies. A
 * signed-in account and a stored first name fill in the form. The privacy and terms labels start
 * VIEW intents. A completed form lands in the account's feedback list and closes the screen. A
 * stopped backend keeps the screen open with a connection message, and an empty comment is refused
 * before anything is sent. The @Before step runs before each activity is built, because the name
 * and email fields are filled from that state when the screen is created.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.dravavan.dinnercall.activity.PaymentSettingsActivityTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    private Accounts.Account account;

    @Before
    public void signIn() {
        // The account is kept so the tests can read the feedback that reached the backend.
        account = rule.signIn("ann@example.com");
        // commit() writes at once, so the first name is already stored when setup() creates the
        // activity and fills the name field.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("first_name", "Ann").commit();
    }

    @Test
    public void messageIsSentWithItsSectionAndTheLinksOpenABrowser() throws Exception {
        // Sets up a handler for http VIEW intents through ShareActivityTest.handle before the
        // screen is built, so the two link taps have an activity to resolve to.
        ShareActivityTest.handle("com.example.browser", Intent.ACTION_VIEW, "http");

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.emailEditText)).getText().toString());
        activity.findViewById(R.id.privacyTextView).performClick();
        assertEquals("http://mealapp.example/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.termsOfServiceTextView).performClick();
        assertEquals("http://mealapp.example/terms.html", shadowOf(activity).getNextStartedActivity().getDataString());

        ((Spinner) activity.findViewById(R.id.sectionSpinner)).setSelection(4);
        ((EditText) activity.findViewById(R.id.commentEditText)).setText("My balance is missing a reload.");
        // Sending is asynchronous. idleUntil keeps the loopers running until the activity
        // finishes, which in this test follows the successful submit.
        activity.findViewById(R.id.confirmImageButton).performClick();
        BackendRule.idleUntil(activity::isFinishing);
        assertEquals("message submitted!", ShadowToast.getTextOfLatestToast());
        // assertEquals on maps compares entries, not order, so the insertion order here only
        // mirrors the form.
        Map<String, String> sent = new LinkedHashMap<String, String>();
        sent.put("name", "Ann");
        sent.put("email", "ann@example.com");
        // Spinner position 4, chosen above, is expected to arrive as this label.
        sent.put("section", "Account balance");
        sent.put("message", "My balance is missing a reload.");
        assertEquals(1, account.getFeedback().size());
        assertEquals(sent, account.getFeedback().get(0));
    }

    @Test
    public void unsentMessageIsReported() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.commentEditText)).setText("My balance is missing a reload.");
        // The backend is stopped only after the screen is built, so creation works and only the
        // submit fails.
        rule.backend.stop();
        activity.findViewById(R.id.confirmImageButton).performClick();
        String unsent = activity.getString(R.string.unable_to_connect_try_again);
        // The failure message comes back asynchronously, so the test waits for it and then checks
        // that the screen stayed open.
        BackendRule.idleUntil(() -> unsent.equals(latestMessage()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyMessageIsRefused() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // No comment was typed. The refusal is checked right after the click with no idling, so it
        // happens on the spot.
        activity.findViewById(R.id.confirmImageButton).performClick();
        assertEquals("Please complete the form!", latestMessage());
        assertFalse(activity.isFinishing());
        // The account's feedback is still empty, so nothing reached the backend.
        assertTrue(account.getFeedback().isEmpty());
    }
}
