/*
 * Tests the onboarding screen, which shows three prompts in turn: link Facebook, link Twitter,
 * then allow location. Each test taps OK or cancel on them and checks account linking, the
 * location permission request and the final move to the module switch. The @Before method clears
 * the Facebook and Twitter SDK sessions and writes the three asked_for_ preference keys before any
 * screen opens. The tap helper waits for a dialog by its title, so the order of the prompts is
 * checked along the way.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.helper.Service;
import com.facebook.AccessToken;
import com.twitter.sdk.android.Twitter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dravavan.dinnercall.BackendRule.follow;
import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The Robolectric application context is used for reading and writing shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Accounts.Account account;

    /** Just signed up: onboarding has asked nothing yet, as on a fresh install. */
    @Before
    public void signedUp() {
        // The SDK sessions are cleared so that no token or session is carried in from another
        // test. The refusal test relies on the Facebook token staying null.
        AccessToken.setCurrentAccessToken(null);
        Twitter.getSessionManager().clearActiveSession();
        account = rule.signIn("ana@example.com");
        // This writes "not_now" under keys such as "asked_for_location_permission". The no-thanks
        // test later expects that key to read "true".
        for (String permission : new String[]{"facebook", "twitter", "location"}) {
            Service.saveDataInSharedPreferences("asked_for_" + permission + "_permission", "not_now", app);
        }
    }

    @Test
    public void linkFacebookAndTwitterAndAllowLocationThenOpenTheModuleSwitch() throws Exception {
        // Both LocalAccount values are set before the screen opens, so they are in place when the
        // OK taps run.
        com.facebook.LocalAccount.set("200000000000042", "Ana Lopez", "ana@example.com", "ana-facebook-token");
        com.twitter.sdk.android.core.LocalAccount.set(4242L, "analopez", "ana-twitter-token", "ana-twitter-secret");
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();

        tap(R.id.okImg, "Link your Facebook account");
        idleUntil(() -> "200000000000042".equals(account.getFacebookId()));

        tap(R.id.okImg, "Link your Twitter account");
        // The Twitter id is stored as a string, so the long 4242L is expected back as "4242".
        idleUntil(() -> "4242".equals(account.getTwitterId()));

        tap(R.id.okImg, "Allow location access");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(permissions).getLastRequestedPermission()
                .requestedPermissions[0]);
        // The user allows it in the system's dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric shows no system dialog, so the result is delivered by hand with the recorded
        // request code. The grant just above keeps the app's permission state in line with this
        // result.
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        follow(permissions, SwitchModuleActivity.class);
    }

    @Test
    public void noThanksMovesOnToTheModuleSwitch() throws Exception {
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();

        // Each prompt is declined in turn, and each tap waits for its title, which also checks the
        // order of the prompts.
        tap(R.id.cancelImgB, "Link your Facebook account");
        tap(R.id.cancelImgB, "Link your Twitter account");
        tap(R.id.cancelImgB, "Allow location access");

        follow(permissions, SwitchModuleActivity.class);
        assertNull(account.getFacebookId());
        assertNull(account.getTwitterId());
        // Declining the location prompt still records that it was asked.
        assertEquals("true", Service.getFromSharedPreferences(app, "asked_for_location_permission"));
    }

    @Test
    public void aFacebookAccountLinkedToAnotherUserIsRefused() throws Exception {
        // Another account already holds this Facebook id, so linking it to the signed-in account
        // has to be refused.
        rule.backend.accounts.create("bea@example.com", "secret1", "10001").setFacebookId("200000000000042");
        com.facebook.LocalAccount.set("200000000000042", "Ana Lopez", "ana@example.com", "ana-facebook-token");
        Robolectric.buildActivity(PermissionsActivity.class).setup();

        tap(R.id.okImg, "Link your Facebook account");
        idleUntil(() -> "Your Facebook account is already linked with DinnerCall account!"
                .equals(ShadowToast.getTextOfLatestToast()));

        // After the refusal, no id is stored on the account and the SDK token is left cleared.
        assertNull(account.getFacebookId());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Waits for the onboarding dialog with this title, and taps one of its buttons. */
    private static void tap(int button, final String title) throws Exception {
        // Polls until the latest dialog is showing with the given title. The null check covers the
        // time before any dialog has appeared.
        idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && title.equals(((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        });
        // The latest dialog is the one the wait matched, and the button is clicked on it.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
