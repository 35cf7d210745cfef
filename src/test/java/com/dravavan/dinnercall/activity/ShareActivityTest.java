/*
 * Shares the user's referral link from ShareActivity through mail, SMS, Facebook, Twitter and the
 * clipboard, checking what each channel gets. The link is put in shared preferences before the
 * screen opens, and fake apps are registered so that the mail and SMS intents have an activity to
 * resolve to. Mail, SMS and Facebook receive a link made for their channel and feature, while
 * Twitter and the clipboard get the stored link unchanged. assertReferral checks that each made
 * link still names this user and reward rule.
 */
package com.dravavan.dinnercall.activity;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /** The user's link, as the settings download leaves it. */
    private static final String SHARE_LINK = "https://link.example/?channel=plain&feature=referral&user_id=ann%40example.com&reward_rule=1";

    @Test
    public void referralLinkGoesOutByEmailSmsFacebookTwitterAndClipboard() {
        rule.signIn("ann@example.com");
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the screen sees the link when it is created on the next
        // lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("share_link", SHARE_LINK).commit();
        handle("com.example.mail", Intent.ACTION_SENDTO, "mailto");
        handle("com.example.sms", Intent.ACTION_VIEW, "sms");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();

        activity.findViewById(R.id.emailImageButton).performClick();
        // Idling the main looper lets any posted work finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The mail body is styled text; its first URLSpan holds the link.
        Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertReferral(body.getSpans(0, body.length(), URLSpan.class)[0].getURL(), "plain", "referral");

        activity.findViewById(R.id.textImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The body is split on CRLF and the link is taken from its last line.
        String[] lines = sms.getStringExtra("sms_body").split("\r\n");
        assertReferral(lines[lines.length - 1], "plain", "referral");

        activity.findViewById(R.id.facebookImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String invite = ShadowLog.getLogsForTag("AppInviteDialog").get(0).msg;
        assertReferral(invite.substring(invite.indexOf("https://")), "facebook", "app_invite");

        activity.findViewById(R.id.twitterImageButton).performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // Twitter gets the stored link unchanged, with its plain channel.
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains(SHARE_LINK));

        activity.findViewById(R.id.linkTextView).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets exactly the stored link, with nothing added.
        assertEquals(SHARE_LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Lets an app of the device take the action for the scheme. */
    static void handle(String packageName, String action, String scheme) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The component's class name is made from the package name plus ".ComposeActivity".
        ComponentName component = new ComponentName(packageName, packageName + ".ComposeActivity");
        IntentFilter filter = new IntentFilter(action);
        // The default category is added because implicit intents started through startActivity are
        // matched with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // addActivityIfNotPresent leaves an activity already registered in place, so calling
        // handle twice for one package adds a second filter rather than failing.
        shadowOf(packages).addActivityIfNotPresent(component);
        shadowOf(packages).addIntentFilterForActivity(component, filter);
    }

    /** The link is this user's referral link, made for the channel and feature. */
    private static void assertReferral(String link, String channel, String feature) {
        // Only the host and four query parameters are compared, so a link with a different path or
        // extra parameters still passes.
        Uri uri = Uri.parse(link);
        assertEquals("link.example", uri.getHost());
        assertEquals(channel, uri.getQueryParameter("channel"));
        assertEquals(feature, uri.getQueryParameter("feature"));
        assertEquals("ann@example.com", uri.getQueryParameter("user_id"));
        assertEquals("1", uri.getQueryParameter("reward_rule"));
    }
}
