/*
 * Tests log-in with a password and with Facebook against the BackendRule backend. The successful
 * flows move on to PermissionsActivity and store an access token. The settings downloaded
 * afterwards, such as user id, zip code and reminder time, end up in shared preferences. A wrong
 * password shows the invalid-credentials alert, stores no token and starts nothing. Each test
 * begins with the Facebook access token cleared, so neither flow inherits a session from an
 * earlier test.
 */
package com.dravavan.dinnercall.activity;

import android.content.Context;
import android.widget.EditText;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.helper.Service;
import com.facebook.AccessToken;
import com.facebook.LocalAccount;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dravavan.dinnercall.BackendRule.follow;
import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * Shared preferences are read through this context with Service.getFromSharedPreferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedOutOfFacebook() {
        // Clears any Facebook token an earlier test may have left, so the screen opens signed out.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void logInWithPasswordStoresTheTokenAndDownloadsTheSettings() throws Exception {
        // The account is created on the backend directly, with a password and a zip code that the
        // settings download should return.
        final Accounts.Account account = rule.backend.accounts.create("ana@example.com", "secret1", "10003");
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();

        logIn(logIn, "ana@example.com", "secret1");
        // BackendRule.follow moves on from the log-in screen, with PermissionsActivity named as
        // the expected next screen.
        follow(logIn, PermissionsActivity.class);

        assertFalse(Service.getFromSharedPreferences(app, "access_token").isEmpty());
        // The token is kept, but the password preference reads as empty after a successful log-in.
        assertEquals("", Service.getFromSharedPreferences(app, "password"));
        // The settings come back only for the token the app stored.
        idleUntil(() -> account.getId().equals(Service.getFromSharedPreferences(app, "id_user")));
        assertEquals("10003", Service.getFromSharedPreferences(app, "zip_code"));
        // The reminder time arrives as the string "0" from the downloaded settings.
        assertEquals("0", Service.getFromSharedPreferences(app, "reminder_time"));
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() throws Exception {
        rule.backend.accounts.create("ana@example.com", "secret1", "10003");
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();

        logIn(logIn, "ana@example.com", "secret2");
        // getLatestAlertDialog is null until an alert appears, so it is checked first.
        // String.valueOf turns a null message into "null" instead of throwing.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.invalid_credentials)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        assertFalse(logIn.isFinishing());
        assertNull(shadowOf(logIn).getNextStartedActivity());
        assertEquals("", Service.getFromSharedPreferences(app, "access_token"));
    }

    @Test
    public void logInWithFacebookStoresTheTokenAndDownloadsTheSettings() throws Exception {
        // This account has no password and zip "0". It is linked only through the Facebook id set
        // on the next line.
        final Accounts.Account account = rule.backend.accounts.create("bea@example.com", null, "0");
        account.setFacebookId("200000000000042");
        // Sets up the Facebook identity and token that the log-in flow will see, with the same id
        // as the backend account so the two match.
        LocalAccount.set("200000000000042", "Bea Ortiz", "bea@example.com", "bea-facebook-token");
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();

        logIn.findViewById(R.id.logInFBImageButton).performClick();
        follow(logIn, PermissionsActivity.class);

        assertEquals("facebook", Service.getFromSharedPreferences(app, "connection_type"));
        assertFalse(Service.getFromSharedPreferences(app, "access_token").isEmpty());
        idleUntil(() -> account.getId().equals(Service.getFromSharedPreferences(app, "id_user")));
    }

    /**
     * Fills both fields and taps the log-in button. Any result is asynchronous, so callers must
     * idle or follow before they assert.
     */
    private static void logIn(LogInActivity logIn, String email, String password) {
        ((EditText) logIn.findViewById(R.id.userEditText)).setText(email);
        ((EditText) logIn.findViewById(R.id.passwordEditText)).setText(password);
        logIn.findViewById(R.id.logInImageButton).performClick();
    }
}
