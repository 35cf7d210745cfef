/*
 * Covers the ways to sign up: by e-mail, by Facebook, and through a referral link, plus refused
 * input, unusable server replies and the terms dialog. Each test drives SignUpOptionsActivity
 * against the rule's backend, then checks the account the server keeps and the values the app
 * stores in shared preferences. openFromFreshInstall goes through the splash and start screens
 * first, which also schedules the reminder alarm that a finished sign-up cancels. Facebook
 * sign-ups use the LocalAccount set up in the test and start from a cleared access token.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.BackendServer;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

import static com.dravavan.dinnercall.BackendRule.follow;
import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpOptionsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The application context is used both for the string resources and for the stored
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedOutOfFacebook() {
        // Clearing the current token before each test keeps one test's Facebook login from
        // carrying into the next.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndStartsOnboarding() throws Exception {
        SignUpOptionsActivity signUp = openFromFreshInstall(null);
        // The fresh install schedules exactly one alarm, the reminder to finish signing up.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());

        // The password holds "&" and "+" so that the request's encoding is checked: the server
        // must store it exactly as typed.
        signUp(signUp, "ana@example.com", "se&cret+1", "se&cret+1", "10002");
        follow(signUp, PermissionsActivity.class);

        final Accounts.Account account = rule.backend.accounts.find("ana@example.com");
        assertEquals("se&cret+1", account.getPassword());
        // The password is not kept in the app's preferences after signing up.
        assertEquals("", Service.getFromSharedPreferences(app, "password"));
        // The settings come back only for the token the app stored.
        idleUntil(() -> account.getId().equals(Service.getFromSharedPreferences(app, "id_user")));
        assertEquals("10002", Service.getFromSharedPreferences(app, "zip_code"));
        // After the account is made, the Facebook-link dialog is the newest dialog.
        assertEquals("Link your Facebook account", dialogTitle(ShadowDialog.getLatestDialog()));
        // The reminder to finish signing up is cancelled.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertEquals("false", Service.getFromSharedPreferences(app, "show_sign_up_notification"));
    }

    @Test
    public void signUpRefusesDifferentPasswordsAndAnUnknownZip() throws Exception {
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();

        // The mismatch is caught before any request, and the unknown zip 94105 is refused without
        // creating an account.
        signUp(signUp, "ana@example.com", "secret1", "secret2", "10002");
        idleUntil(() -> messageShown(app.getString(R.string.password_not_match)));

        signUp(signUp, "ana@example.com", "secret1", "secret1", "94105");
        idleUntil(() -> messageShown(app.getString(R.string.wrong_zip_code)));

        assertNull(rule.backend.accounts.find("ana@example.com"));
        // Neither refusal closes the screen, so the user can correct the form.
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signUpWithAUsedEmailShowsTheServersMessage() throws Exception {
        // The email already exists with a different password, so the server's refusal message is
        // shown and the old password stays.
        rule.backend.accounts.create("ana@example.com", "secret1", "10001");
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();

        signUp(signUp, "ana@example.com", "other12", "other12", "10002");
        idleUntil(() -> messageShown("This email address is already used by another account."));

        assertEquals("secret1", rule.backend.accounts.find("ana@example.com").getPassword());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signUpWithFacebookCreatesTheAccountAndStoresTheProfile() throws Exception {
        LocalAccount.set("200000000000042", "Bea Ortiz", "bea@example.com", "bea-facebook-token");
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();

        signUp.findViewById(R.id.signUpFBImageButton).performClick();
        follow(signUp, PermissionsActivity.class);

        Accounts.Account account = rule.backend.accounts.find("bea@example.com");
        assertEquals("200000000000042", account.getFacebookId());
        assertEquals(account.getId(), Service.getFromSharedPreferences(app, "id_user"));
        // The Facebook name "Bea Ortiz" is split at the space into a first and a last name.
        assertEquals("Bea", Service.getFromSharedPreferences(app, "first_name"));
        assertEquals("Ortiz", Service.getFromSharedPreferences(app, "last_name"));
        assertEquals("facebook", Service.getFromSharedPreferences(app, "connection_type"));
        assertFalse(Service.getFromSharedPreferences(app, "access_token").isEmpty());
    }

    @Test
    public void signUpWithFacebookTakesAOneWordNameAndReservedCharacters() throws Exception {
        // A one-word name with a non-ASCII letter and an email holding "+" check that the name is
        // kept whole and the email reaches the server unchanged.
        LocalAccount.set("200000000000043", "Zoë", "zoe+dc@example.com", "zoe-facebook-token");
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();

        signUp.findViewById(R.id.signUpFBImageButton).performClick();
        follow(signUp, PermissionsActivity.class);

        assertEquals("200000000000043", rule.backend.accounts.find("zoe+dc@example.com").getFacebookId());
        assertEquals("Zoë", Service.getFromSharedPreferences(app, "first_name"));
    }

    @Test
    public void registrationRepliesThatCannotBeUsedAreReported() throws Exception {
        // A reply with HTTP status 200 but a status of 500 in its body is treated as a failed
        // sign-up and reported as a connection problem.
        rule.backend.server.route("POST", "register", request ->
                BackendServer.Reply.json(200, "{\"status\":500,\"result\":{}}"));
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();
        signUp(signUp, "ana@example.com", "secret1", "secret1", "10002");
        idleUntil(() -> messageShown(app.getString(R.string.unable_to_connect_try_again)));

        // An empty body to the Facebook registration gives the plainer connection message, and the
        // screen stays open.
        rule.backend.server.route("GET", "facebook_register", request -> BackendServer.Reply.json(200, ""));
        LocalAccount.set("200000000000042", "Bea Ortiz", "bea@example.com", "bea-facebook-token");
        signUp.findViewById(R.id.signUpFBImageButton).performClick();
        idleUntil(() -> messageShown(app.getString(R.string.unable_to_connect)));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signUpThroughAReferralLinkCreditsTheReferrer() throws Exception {
        // The referrer must exist before the link is opened, because the server credits that
        // account.
        Accounts.Account referrer = rule.backend.accounts.create("carl@example.com", "secret1", "10001");
        // A link as the Share screen makes it for carl.
        Uri link = Uri.parse("https://link.example/?channel=plain&feature=referral"
                + "&%24deeplink_path=referrer%2Fcarl%40example.com&user_id=carl%40example.com&reward_rule=1");
        // The link is passed as the launch intent's data, the way an opened link reaches the app.
        SignUpOptionsActivity signUp = openFromFreshInstall(link);

        signUp(signUp, "dana@example.com", "secret1", "secret1", "10003");

        // The server adds the history line just after the reward.
        idleUntil(() -> referrer.getReward() == 5.0 && referrer.getHistories().size() == 1);
        // The stored referrer is cleared once the credit is done, so it is not applied again.
        idleUntil(() -> Service.getFromSharedPreferences(app, "referrer").isEmpty());
    }

    @Test
    public void termsOfUseShowTheTermsFromTheAssets() throws Exception {
        SignUpOptionsActivity signUp = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();

        signUp.findViewById(R.id.termsOfUseTextView).performClick();

        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        String url = shadowOf((WebView) terms.findViewById(R.id.termsOfUseWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/terms_of_use.htm", url);
        InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()));
        // The "\A" delimiter makes the Scanner return the whole asset as one token.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("DinnerCall Terms of Use"));

        terms.findViewById(R.id.agreeImageButton).performClick();
        // Agreeing only closes the dialog.
        assertFalse(terms.isShowing());
    }

    /**
     * Opens the app as a fresh install does, optionally through a link, and taps Sign up.
     */
    private SignUpOptionsActivity openFromFreshInstall(Uri link) throws Exception {
        // A null link leaves the intent without data, as a plain launch would.
        Intent launch = new Intent(app, SplashScreenActivity.class).setData(link);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        StartAppActivity start = follow(splash, StartAppActivity.class);
        start.findViewById(R.id.signUpImageButton).performClick();
        return follow(start, SignUpOptionsActivity.class);
    }

    private static void signUp(SignUpOptionsActivity signUp, String email, String password, String retyped,
                               String zipCode) {
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) signUp.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) signUp.findViewById(R.id.retypePasswordEditText)).setText(retyped);
        ((EditText) signUp.findViewById(R.id.zipCodeEditText)).setText(zipCode);
        // The form is submitted on every call, even when the two passwords differ, so the app's
        // own checks are what get tested.
        signUp.findViewById(R.id.signUpImageButton).performClick();
    }

    private static boolean messageShown(String message) {
        // Unlike the reset test's check, this one also requires the alert to be showing, because
        // one screen here shows several alerts in turn.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    private static String dialogTitle(Dialog dialog) {
        // The title is read from the dialog's own layout view rather than through an AlertDialog
        // shadow.
        return ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString();
    }

    private AlarmManager alarmManager() {
        // The alarm service is looked up on each call, so the shadow reads the current list of
        // scheduled alarms.
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
}
