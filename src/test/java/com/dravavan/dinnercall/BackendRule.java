/*
 * JUnit rule that starts a new Backend on the app's configured base and token URLs before each
 * test and stops it afterwards, with static helpers that drive Robolectric's paused main looper.
 * signIn writes the login state that a screen finds when it starts, so call it before building the
 * screen; idleUntil and follow then let a test wait for background work and step from screen to
 * screen.
 */
package com.dravavan.dinnercall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.Backend;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the backend replacement on the app's configured address for each test, and lets a test wait
 * for the app's background tasks.
 */
public class BackendRule extends ExternalResource {

    /**
     * Public so tests can add accounts, orders and histories to the server between steps.
     */
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        backend = new Backend(app.getString(R.string.base_url), app.getString(R.string.token_url));
        backend.start();
    }

    @Override
    protected void after() {
        // JUnit calls this even when the test fails, so the backend never outlives its test.
        backend.stop();
    }

    /**
     * A user signed in on this device, as a log in leaves it: the account on the server, its token
     * and the preferences the app reads.
     */
    public Accounts.Account signIn(String email) {
        // Creates the server account first, because both the token and the stored id come from it.
        Accounts.Account account = backend.accounts.create(email, "secret1", "10001");
        Map<String, Object> token = backend.accounts.issueToken(account);
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Every setting is stored as text, numbers and flags included, e.g. "10" and "false".
        editor.putString("access_token", (String) token.get("access_token"));
        editor.putString("user_email", email);
        editor.putString("id_user", account.getId());
        editor.putString("zip_code", "10001");
        editor.putString("radius", "10");
        editor.putString("balance", String.valueOf(account.getBalance()));
        editor.putString("reward", String.valueOf(account.getReward()));
        editor.putString("reload_limit", "10");
        editor.putString("reload_amount", "25");
        editor.putString("grown_up_questions", "false");
        editor.putString("automatic_reload", "false");
        editor.putString("reminder_time", "0");
        editor.putString("last_closed_activity", "home_activity");
        for (String permission : new String[]{"facebook", "twitter", "location"}) {
            editor.putString("asked_for_" + permission + "_permission", "true");
        }
        // commit writes at once, so a screen built right after this reads these values.
        editor.commit();
        // Sets the token on the application as well as in the preferences, so both hold the same
        // value.
        app.setAccessToken((String) token.get("access_token"));
        return account;
    }

    /**
     * Runs the main looper, while background tasks work, until the condition holds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second limit; the condition is checked after each idle and before the time check, so
        // a success that comes late is still returned.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-thread work that is due, including results that background tasks have
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Sleeping gives background threads time to finish before the next idle.
            Thread.sleep(20);
        }
    }

    /**
     * Follows a screen's navigation as the host would: runs the app until the screen has started
     * another, checks that it is the one expected, and opens it.
     */
    public static <T extends Activity> T follow(final Activity from, Class<T> next) throws Exception {
        // peek leaves the intent in place while waiting; getNextStartedActivity then takes it, so
        // it is not seen twice.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Built with the started intent, so the new screen gets its extras.
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /**
     * @return a 64 x 48 JPEG picture of one color
     */
    public static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the single color as close as JPEG allows.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
