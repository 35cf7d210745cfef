/*
 * Walks a forgotten-password reset from end to end against the rule's backend and then logs in
 * with the result. The reset code is taken straight from the backend account, so the second form
 * can only be filled after the server has confirmed sending it. Each step waits for the alert the
 * screen shows before going on. The final login proves the new password is the one the server now
 * checks.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.widget.EditText;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dravavan.dinnercall.BackendRule.follow;
import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void aResetCodeSetsTheNewPasswordThatThenLogsIn() throws Exception {
        // The returned account object is read again after the requests, to see what the server
        // stored.
        final Accounts.Account account = rule.backend.accounts.create("ana@example.com", "secret1", "10001");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();

        type(reset, R.id.emailEditText, "ana@example.com");
        reset.findViewById(R.id.getResetCodeImageButton).performClick();
        // The code is created by this request, so reading it from the account any earlier would
        // give nothing usable.
        idleUntil(() -> messageShown("A reset code has been sent to your email address."));

        // The code the mail carries.
        type(reset, R.id.resetCodeEditText, account.getResetCode());
        type(reset, R.id.passwordEditText, "newpass1");
        type(reset, R.id.retypePasswordEditText, "newpass1");
        reset.findViewById(R.id.setNewPasswordImageButton).performClick();
        idleUntil(() -> messageShown("Your password has been changed."));
        assertEquals("newpass1", account.getPassword());

        reset.findViewById(R.id.logInTextView).performClick();
        // The login form is reached through the link on the reset screen, not opened directly, so
        // that navigation is covered too.
        LogInActivity logIn = follow(reset, LogInActivity.class);
        type(logIn, R.id.userEditText, "ana@example.com");
        type(logIn, R.id.passwordEditText, "newpass1");
        logIn.findViewById(R.id.logInImageButton).performClick();
        // Reaching PermissionsActivity is the only check that the login with the new password
        // succeeded.
        follow(logIn, PermissionsActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean messageShown(String message) {
        // Alerts stay reachable after they close, so this reads the newest one whether or not it
        // is still showing; it returns false while no alert exists, which keeps idleUntil waiting.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
