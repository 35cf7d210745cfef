/*
 * Chooses the first screen on launch. It seeds default preferences, starts a Branch session with
 * the opening link and saves any referral data the session returns. It then routes on the saved
 * last_closed_activity value. For a logged-in user, openHome reads and clears a saved deep link,
 * and for meal and order links it starts a network task to load the data instead of opening a
 * screen directly. All routing runs inside the Branch callback, so it waits for the session to
 * finish, whether or not it failed.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.helper.RetrieveMealsNetworkTask;
import com.dravavan.dinnercall.helper.RetrieveOrdersListNetworkTask;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.receiver.SignUpAlarmReceiver;

import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

/**
 * The launcher: reads the referral link that opened the app, then reopens the screen the user
 * last left, or the screen a deep link ("meal/ID", "meals" or "order/ID") names.
 */
public class SplashScreenActivity extends Activity {

    /**
     * The screen that a meals task opens when it is not run from the meals screens.
     */
    public enum DisplayedActivity {
        MEAL_LIST, MEAL_DETAILS
    }

    private static final long SIGN_UP_REMINDER_DELAY = AlarmManager.INTERVAL_DAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeding runs before the session starts, so the defaults exist before any routed screen
        // reads them.
        seedPreferences();

        // A push notification hands its link over in the "branch" extra.
        String branchLink = getIntent().getStringExtra("branch");
        // The "branch" extra takes priority over the intent's data Uri; with neither, the link
        // passed to the session is null.
        Uri link = branchLink != null ? Uri.parse(branchLink) : getIntent().getData();
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Referral data is kept only when the session succeeded; an error or null
                // parameters skip it.
                if (error == null && referringParams != null) {
                    saveReferral(referringParams);
                }
                // Routing runs on every outcome, so a failed session still opens a screen.
                route();
            }
        }, link, this);
    }

    /**
     * On a fresh install: onboarding asks for each permission, and a reminder to finish signing up
     * is set.
     */
    private void seedPreferences() {
        for (String permission : new String[]{"facebook", "twitter", "location"}) {
            // For example, "location" gives the key asked_for_location_permission. An empty value
            // counts as never set, and only then is it written as not_now, so answers already
            // saved are kept.
            String key = "asked_for_" + permission + "_permission";
            if (Service.getFromSharedPreferences(this, key).equals(""))
                Service.saveDataInSharedPreferences(key, "not_now", this);
        }
        // The flag is written before the alarm is set, so later launches skip this block, and a
        // saved access token skips it from the start.
        if (Service.getFromSharedPreferences(this, "show_sign_up_notification").equals("")
                && Service.getFromSharedPreferences(this, "access_token").equals("")) {
            Service.saveDataInSharedPreferences("show_sign_up_notification", "true", this);
            // Request code 0 with no flags targets SignUpAlarmReceiver. The alarm fires one day
            // after this launch and wakes the device because it uses RTC_WAKEUP.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, SignUpAlarmReceiver.class), 0);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + SIGN_UP_REMINDER_DELAY, pendingIntent);
        }
    }

    /**
     * Keeps who referred the user for the sign up, and the page the link points to.
     */
    private void saveReferral(JSONObject referringParams) {
        // referrer and reward_rule are saved only when the link carries user_id. optString gives
        // an empty string when reward_rule is absent.
        if (referringParams.has("user_id")) {
            Service.saveDataInSharedPreferences("referrer", referringParams.optString("user_id"), this);
            Service.saveDataInSharedPreferences("reward_rule", referringParams.optString("reward_rule"), this);
        }
        if (referringParams.has("$deeplink_path"))
            Service.saveDataInSharedPreferences("deep_link", referringParams.optString("$deeplink_path"), this);
    }

    private void route() {
        // Any value not listed below, including an empty one, leads to StartAppActivity.
        String lastClosedActivity = Service.getFromSharedPreferences(this, "last_closed_activity");
        if (lastClosedActivity.equals("log_in_activity"))
            Service.startActivity(this, LogInActivity.class, null, null, true);
        else if (lastClosedActivity.equals("sign_up_activity"))
            Service.startActivity(this, SignUpOptionsActivity.class, null, null, true);
        else if (lastClosedActivity.equals("reset_password_activity"))
            Service.startActivity(this, ResetPasswordActivity.class, null, null, true);
        else if (lastClosedActivity.equals("home_activity"))
            openHome();
        else
            Service.startActivity(this, StartAppActivity.class, null, null, true);
    }

    /**
     * A logged in user goes to the module switch, or to the meal or order a deep link names.
     */
    private void openHome() {
        GlobalVars globalVars = (GlobalVars) getApplication();
        String deepLink = Service.getFromSharedPreferences(this, "deep_link");
        // Cleared right after it is read, so each deep link is followed only once, even if the
        // load below fails.
        Service.saveDataInSharedPreferences("deep_link", "", this);
        // The prefix "meal" matches both "meals" and "meal/ID". For example, "meal/42" stores meal
        // id 42 and asks for the details screen, while "meals" asks for the list.
        if (deepLink.startsWith("meal")) {
            Service.refreshToken(this);
            // The meals query uses the saved zip_code and radius preferences and the current
            // access token.
            String mealsURL = String.format("%sdinners?zip=%s&radius=%s&access_token=%s", globalVars.getBaseURL(),
                    Service.getFromSharedPreferences(this, "zip_code"), Service.getFromSharedPreferences(this, "radius"),
                    globalVars.getAccessToken());
            DisplayedActivity displayedActivity = DisplayedActivity.MEAL_LIST;
            if (deepLink.startsWith("meal/")) {
                globalVars.setMealId(deepLink.substring("meal/".length()));
                displayedActivity = DisplayedActivity.MEAL_DETAILS;
            }
            new RetrieveMealsNetworkTask(this, displayedActivity, false).execute(mealsURL);
        } else if (deepLink.startsWith("order/")) {
            Service.refreshToken(this);
            globalVars.setOrderId(deepLink.substring("order/".length()));
            // For example, "order/7" stores order id 7, then loads the new_orders list.
            new RetrieveOrdersListNetworkTask(this, "new_orders", false)
                    .execute(globalVars.getBaseURL() + "new_orders?access_token=" + globalVars.getAccessToken());
        } else {
            // Any other link, or none, opens SwitchModuleActivity.
            Service.startActivity(this, SwitchModuleActivity.class, null, null, true);
        }
    }
}
