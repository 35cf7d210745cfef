/*
 * Holds static helpers that the screens call directly; the class keeps no state of its own.
 * Persistent values live in two preference files: the default one holds the OAuth tokens and the
 * user's downloaded settings, and a separate backup file holds values that must outlive a log out.
 * saveLoginData stores tokens and their expiry, and refreshToken, called before a token is read,
 * renews them from that expiry. getUserSettings and updateFaceBookUser run their HTTP calls
 * through NetworkHelper on an AsyncTask and report back by broadcasts. The rest formats times,
 * dates and prices, and links or searches the meal, store and order models of server replies.
 */
package com.dravavan.dinnercall.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.ImageView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.activity.FamilyDinnerAlbumActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerInfoActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerLogMealActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerPictureDetailsActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerStatsActivity;
import com.dravavan.dinnercall.activity.PermissionsActivity;
import com.dravavan.dinnercall.activity.SwitchModuleActivity;
import com.dravavan.dinnercall.model.AuthorisationResponse;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.Dinner;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.FormattedProduct;
import com.dravavan.dinnercall.model.MessageAuth;
import com.dravavan.dinnercall.model.NavigationItem;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.Product;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.Store;
import com.dravavan.dinnercall.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import ly.count.android.sdk.Countly;

/**
 * Service - static helpers shared by the screens: navigation, dialogs, preferences, the OAuth
 * token, the user's settings, Countly, and the formatting and lookups of the meal and order data.
 */
public class Service {

    /*Preferences file kept apart from the default one, so that it survives a log out*/
    private static final String BACKUP_PREFERENCES = "dinnercall_backup";
    /*A token is refreshed when it expires within this many milliseconds*/
    private static final long TOKEN_REFRESH_MARGIN = 60 * 1000L;

    /**
     * Starts an activity of this app.
     *
     * @param context      the caller; an Activity when finishCaller is true
     * @param cls          the activity to start
     * @param bundle       extras for the new activity, or null
     * @param flags        Intent flags, or null. CLEAR_TASK works only with NEW_TASK, so NEW_TASK
     *                     is added whenever CLEAR_TASK is given
     * @param finishCaller true to finish the caller once the new activity is started
     */
    public static void startActivity(Context context, Class<?> cls, Bundle bundle, Integer flags, boolean finishCaller) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (flags != null) {
            intent.setFlags(flags);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        context.startActivity(intent);
        // finishCaller requires an Activity context; any other type throws ClassCastException on
        // the cast below.
        if (finishCaller) {
            ((Activity) context).finish();
        }
    }

    /**
     * Opens the screen shown after signing in, and closes the caller.
     *
     * @param activity the sign in screen
     */
    public static void startDefaultActivity(Activity activity) {
        // finishCaller is true, so the sign in screen is removed from the back stack once the next
        // screen starts.
        startActivity(activity, PermissionsActivity.class, null, null, true);
    }

    /**
     * Leaves the app: closes the activities of the task and shows the home screen.
     *
     * @param activity the screen the user leaves from
     */
    public static void exitApp(Activity activity) {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity; the home intent then brings the launcher to the front.
        activity.finishAffinity();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the launcher come up in its own task rather than in this app's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Reads a string extra of the intent that started an activity.
     *
     * @param activity the activity
     * @param key      the name of the extra
     * @return the extra, or null when the intent has none by that name
     */
    public static String getStringFromActivity(Activity activity, String key) {
        // getStringExtra returns null both for a missing key and for an extra stored under that
        // key with another type.
        return activity.getIntent().getStringExtra(key);
    }

    /**
     * Replaces the fragment shown in a container of an activity.
     *
     * @param activity    the activity holding the container
     * @param containerId the id of the container view
     * @param fragment    the new fragment
     */
    public static void replaceFragment(Activity activity, int containerId, Fragment fragment) {
        // commit is asynchronous: the new fragment appears once the main thread runs the
        // transaction. Calling this after the activity has saved its state throws
        // IllegalStateException.
        activity.getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /**
     * Shows a message in a dialog with an OK button.
     *
     * @param context the screen showing the dialog
     * @param resId   the string resource of the message
     */
    public static void displayDialog(Context context, int resId) {
        displayDialog(context, context.getString(resId));
    }

    /**
     * Shows a message in a dialog with an OK button.
     *
     * @param context the screen showing the dialog
     * @param message the message
     */
    public static void displayDialog(Context context, String message) {
        // A null listener still dismisses the dialog when OK is tapped; nothing else happens
        // afterwards.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Tells the user that the location is off and offers to open the location settings.
     *
     * @param context the screen showing the dialog
     */
    public static void displayAlertMessageNoGps(final Context context) {
        // setCancelable(false) stops Back and taps outside the dialog from closing it, so the user
        // must answer Yes or No.
        new AlertDialog.Builder(context)
                .setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings on top of the app; nothing here waits
                        // for the user's choice.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * @param context any context
     * @return true when the device has a connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network at all, for example in airplane
        // mode, and that counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @param context any context
     * @param intent  the intent to start
     * @return true when at least one activity can handle the intent
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // activity can handle an implicit intent.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    /**
     * @param packageName the package of the app
     * @param context     any context
     * @return true when that app is installed
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param context any context
     * @return true when the screen is on
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists only from API 20; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    /**
     * @param email the text typed as an e-mail address
     * @return true when it has the form of an e-mail address
     */
    public static boolean isValidEmail(String email) {
        // email must not be null, because matcher throws NullPointerException on null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Cancels the alarm that broadcasts to a receiver of this app.
     *
     * @param context any context
     * @param cls     the receiver the alarm was set for
     */
    public static void cancelAlarm(Context context, Class<?> cls) {
        // To match the alarm, the alarm must have been set with request code 0 and an intent for
        // the same receiver class; extras are ignored in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, cls), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling an alarm that was never set has no effect.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Reads a value of the default preferences.
     *
     * @param context any context
     * @param key     the name of the value
     * @return the value, or "" when it is not set
     */
    public static String getFromSharedPreferences(Context context, String key) {
        // An empty string stands both for an unset key and for an empty value that was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Writes a value of the default preferences.
     *
     * @param key     the name of the value
     * @param value   the value
     * @param context any context
     */
    public static void saveDataInSharedPreferences(String key, String value, Context context) {
        // commit writes synchronously, so the value is on disk once this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Reads a value of the preferences that survive a log out.
     *
     * @param context any context
     * @param key     the name of the value
     * @return the value; when it is not set, "true" for a show_*_dialog key and "" otherwise
     */
    public static String getFromSharedPreferencesForBackup(Context context, String key) {
        // A key such as "show_intro_dialog" reads as "true" until another value is saved under it.
        String missing = key.startsWith("show_") && key.endsWith("_dialog") ? "true" : "";
        return context.getSharedPreferences(BACKUP_PREFERENCES, Context.MODE_PRIVATE).getString(key, missing);
    }

    /**
     * Writes a value of the preferences that survive a log out.
     *
     * @param key     the name of the value
     * @param value   the value
     * @param context any context
     */
    public static void saveDataInSharedPreferencesForBackup(String key, String value, Context context) {
        // This is a separate file from the default preferences, so clearing the default file
        // leaves these values in place.
        context.getSharedPreferences(BACKUP_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Keeps the OAuth tokens of a sign in or a refresh, in the default preferences and in the
     * application.
     *
     * @param context      any context
     * @param accessToken  the access token
     * @param expiresIn    the lifetime of the access token, in seconds
     * @param tokenType    the token type
     * @param scope        the scope
     * @param refreshToken the refresh token
     */
    public static void saveLoginData(Context context, String accessToken, long expiresIn, String tokenType,
                                     String scope, String refreshToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("access_token", accessToken);
        editor.putString("expires_in", String.format("%s", expiresIn));
        editor.putString("token_type", tokenType);
        editor.putString("scope", scope);
        editor.putString("refresh_token", refreshToken);
        // The moment the access token expires, in epoch milliseconds.
        editor.putString("token_expiry", String.format("%s", System.currentTimeMillis() + expiresIn * 1000L));
        // commit is synchronous, so the tokens are on disk before the in-memory copy changes. With
        // expiresIn 3600, token_expiry becomes now plus 3,600,000 ms.
        editor.commit();
        ((GlobalVars) context.getApplicationContext()).setAccessToken(accessToken);
    }

    /**
     * Gets a new access token when the stored one has expired or expires within a minute. The
     * caller reads the token right after this returns, so the request runs on a worker thread
     * that this method waits for. Nothing happens when no token was saved, or when the refresh
     * fails.
     *
     * @param context any context
     */
    public static void refreshToken(Context context) {
        String tokenExpiry = getFromSharedPreferences(context, "token_expiry");
        // Returns early when no expiry was saved, or while now is still before the expiry minus 60
        // s. A token expiring at T is therefore renewed on any call from T minus 60000 ms on,
        // including after it has expired.
        if (tokenExpiry.equals("") || System.currentTimeMillis() < Long.parseLong(tokenExpiry) - TOKEN_REFRESH_MARGIN) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        // The refresh posts to tokenURL from the application object, not to the base URL used by
        // the other calls.
        final String url = ((GlobalVars) appContext).tokenURL;
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("grant_type", "refresh_token");
        parameters.put("refresh_token", getFromSharedPreferences(context, "refresh_token"));
        // The client credentials come from the default preferences; an unset value is sent as an
        // empty string.
        parameters.put("client_id", getFromSharedPreferences(context, "public_id"));
        parameters.put("client_secret", getFromSharedPreferences(context, "secret_id"));

        // A one-element array lets the anonymous Runnable hand back its result, since a captured
        // local must be effectively final.
        final Response[] response = new Response[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    response[0] = NetworkHelper.performPostHttpsCall(appContext, url, parameters);
                } catch (IOException e) {
                    // A request that fails becomes code 0, which the 200 check below treats like
                    // any refusal.
                    response[0] = new Response("", 0);
                }
            }
        });
        worker.start();
        try {
            // join blocks this thread until the worker finishes. Its happens-before guarantee
            // makes the worker's write to response[0] visible here.
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and keeps the old token; response[0] may not be set yet,
            // so this path never reads it.
            Thread.currentThread().interrupt();
            return;
        }

        // Only a 200 replaces the tokens. Any other code keeps the stored ones, so the next call
        // tries again.
        if (response[0].getCode() == 200) {
            try {
                AuthorisationResponse authorisationResponse = new Gson().fromJson(response[0].getContent(), AuthorisationResponse.class);
                // saveLoginData also resets token_expiry from the new expires_in, so no further
                // refresh happens until 60 s before the new expiry.
                saveLoginData(context,
                        authorisationResponse.getAccess_token(),
                        authorisationResponse.getExpires_in(),
                        authorisationResponse.getToken_type(),
                        authorisationResponse.getScope(),
                        authorisationResponse.getRefresh_token());
            } catch (JsonParseException e) {
                // The token stays as it was.
            }
        }
    }

    /**
     * Downloads the user's settings in the background and stores them in the default
     * preferences. Then it broadcasts "<package>_update_settings" and, on the module selection
     * screen, marks the settings as downloaded.
     *
     * @param context the calling screen
     */
    public static void getUserSettings(final Context context) {
        GlobalVars globalVars = (GlobalVars) context.getApplicationContext();
        // The access token is read when the task is built, not when the request runs.
        final String url = String.format("%suser_settings?access_token=%s", globalVars.getBaseURL(), globalVars.getAccessToken());

        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                try {
                    // doInBackground runs on a worker thread; an IOException becomes code 0, which
                    // onPostExecute drops.
                    return NetworkHelper.performGetHttpsCall(context, url);
                } catch (IOException e) {
                    return new Response("", 0);
                }
            }

            @Override
            protected void onPostExecute(Response response) {
                // onPostExecute runs on the main thread. A reply other than 200, or no reply at
                // all, leaves the stored settings as they were.
                if (response.getCode() != 200) {
                    return;
                }
                MessageAuth messageAuth;
                try {
                    messageAuth = new Gson().fromJson(response.getContent(), MessageAuth.class);
                } catch (JsonParseException e) {
                    return;
                }
                // The body carries its own status besides the HTTP code, and both must be 200.
                // messageAuth is null when Gson reads an empty body.
                if (messageAuth == null || messageAuth.getStatus() != 200) {
                    return;
                }

                // getResult must not be null here, since every field below is read from it.
                User user = messageAuth.getResult();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // These keys are the ones read back with getFromSharedPreferences;
                // createCountlyProfile, for example, reads first_name, last_name, user_email and
                // phone.
                editor.putString("user_email", user.getEmail());
                editor.putString("id_user", user.getId());
                editor.putString("first_name", user.getFirst_name());
                editor.putString("last_name", user.getLast_name());
                editor.putString("phone", user.getPhone());
                editor.putString("picture", user.getPicture());
                editor.putString("share_link", user.getShare_link());
                editor.putString("zip_code", user.getZip_code());
                // Every preference here is a string, so numbers go through %s and the flags are
                // stored as "true" or "false".
                editor.putString("radius", String.format("%s", user.getRadius()));
                editor.putString("balance", String.format("%s", user.getBalance()));
                editor.putString("reward", String.format("%s", user.getReward()));
                editor.putString("reload_limit", String.format("%s", user.getReload_limit()));
                editor.putString("reload_amount", String.format("%s", user.getReload_amount()));
                editor.putString("grown_up_questions", user.isGrown_up_questions() ? "true" : "false");
                editor.putString("automatic_reload", user.isAutomatic_reload() ? "true" : "false");
                editor.putString("reminder_time", user.getReminder_time());
                editor.commit();

                // The broadcast goes out after commit, so a receiver that reads the preferences
                // sees the new values.
                context.sendBroadcast(new Intent(String.format("%s_update_settings", context.getPackageName())));
                // Only the module selection screen records that the download finished; any other
                // caller just gets the broadcast.
                if (context instanceof SwitchModuleActivity) {
                    ((SwitchModuleActivity) context).setUserSettingsDownloaded(true);
                }
            }
        }.execute();
    }

    /**
     * Links the user's Facebook account to the DinnerCall account in the background. When the
     * server answers 409, the Facebook account already belongs to another user, and
     * "<package>_facebook_alert" is broadcast.
     *
     * @param context the calling screen
     * @param params  the Facebook user id, first name, last name, e-mail and the app's access token
     */
    public static void updateFaceBookUser(final Context context, String[] params) {
        // "user_facebook_id" is appended directly to the base URL. This POST carries the access
        // token as a form field rather than in the query string.
        final String url = String.format("%suser_facebook_id", ((GlobalVars) context.getApplicationContext()).getBaseURL());
        final HashMap<String, String> parameters = new HashMap<String, String>();
        // params must hold five entries in this order; a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        parameters.put("id", params[0]);
        parameters.put("first_name", params[1]);
        parameters.put("last_name", params[2]);
        parameters.put("email", params[3]);
        parameters.put("access_token", params[4]);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Only the status code is kept and the body is dropped; an IOException gives
                    // 0.
                    return NetworkHelper.performPostHttpsCall(context, url, parameters).getCode();
                } catch (IOException e) {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Any code other than 409, whether success or failure, passes silently.
                if (code == 409) {
                    context.sendBroadcast(new Intent(String.format("%s_facebook_alert", context.getPackageName())));
                }
            }
        }.execute();
    }

    /**
     * Sends the signed in user's name and contact details to Countly.
     *
     * @param context any context
     */
    public static void createCountlyProfile(Context context) {
        // Every Countly helper in this class checks initialization first, so before Countly is set
        // up these calls do nothing.
        if (!Countly.sharedInstance().isInitialized()) {
            return;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        // trim removes the space left when one part is empty, so a first name with no last name
        // gives "<first>" rather than "<first> ".
        data.put("name", String.format("%s %s", getFromSharedPreferences(context, "first_name"),
                getFromSharedPreferences(context, "last_name")).trim());
        data.put("username", getFromSharedPreferences(context, "user_email"));
        data.put("email", getFromSharedPreferences(context, "user_email"));
        data.put("phone", getFromSharedPreferences(context, "phone"));
        Countly.userData.setUserData(data);
        Countly.userData.save();
    }

    /**
     * Records a screen view in Countly.
     *
     * @param viewName the name of the screen
     * @param context  any context
     */
    public static void recordView(String viewName, Context context) {
        if (Countly.sharedInstance().isInitialized()) {
            // Before Countly is initialized, the view is dropped without any error.
            Countly.sharedInstance().views().recordView(viewName);
        }
    }

    /**
     * Records a Countly event.
     *
     * @param key     the event
     * @param context any context
     */
    public static void setCountlyEvent(String key, Context context) {
        if (Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().events().recordEvent(key);
        }
    }

    /**
     * Records a Countly event with segmentation.
     *
     * @param key          the event
     * @param segmentation the segmentation
     * @param context      any context
     */
    public static void setCountlyEvent(String key, HashMap<String, String> segmentation, Context context) {
        if (Countly.sharedInstance().isInitialized()) {
            // The String map is copied into a HashMap<String, Object> to match the segmentation
            // type passed to recordEvent.
            Countly.sharedInstance().events().recordEvent(key, new HashMap<String, Object>(segmentation));
        }
    }

    /**
     * Records a Countly event with a sum.
     *
     * @param key     the event
     * @param sum     the amount
     * @param context any context
     */
    public static void setCountlyEvent(String key, double sum, Context context) {
        if (Countly.sharedInstance().isInitialized()) {
            // Records a count of 1 carrying the given sum.
            Countly.sharedInstance().events().recordEvent(key, 1, sum);
        }
    }

    /**
     * Records a Countly event with segmentation and a sum.
     *
     * @param key          the event
     * @param segmentation the segmentation
     * @param sum          the amount
     * @param context      any context
     */
    public static void setCountlyEvent(String key, HashMap<String, String> segmentation, double sum, Context context) {
        if (Countly.sharedInstance().isInitialized()) {
            // Combines the two cases above: the copied segmentation, a count of 1 and the sum.
            Countly.sharedInstance().events().recordEvent(key, new HashMap<String, Object>(segmentation), 1, sum);
        }
    }

    /**
     * Builds the entries of the navigation drawer. Entry 0 is the header; the adapter picks each
     * entry's screen by its position.
     *
     * @param context any context
     * @return the header, then My orders, Rewards, DinnerCall home, Family dinner, Account and
     * Help; or, when the app moves to a migration URL, the header, Family dinner, Account and Help
     */
    public static ArrayList<NavigationItem> getNavigationDrawerListItems(Context context) {
        ArrayList<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
        // The empty header takes position 0, so the first real entry is at position 1.
        navigationItems.add(new NavigationItem("", ""));
        // getMigrationUrl must not be null. An empty one keeps the three ordering entries, for 7
        // items; otherwise the list has 4. The positions after the header then shift: Account
        // moves from 5 to 2.
        if (((GlobalVars) context.getApplicationContext()).getMigrationUrl().length() == 0) {
            navigationItems.add(new NavigationItem("My orders", "ic_nav_orders"));
            navigationItems.add(new NavigationItem("Rewards", "ic_nav_rewards"));
            navigationItems.add(new NavigationItem("DinnerCall home", "ic_nav_home"));
        }
        navigationItems.add(new NavigationItem("Family dinner", "ic_nav_family"));
        navigationItems.add(new NavigationItem("Account", "ic_nav_account"));
        navigationItems.add(new NavigationItem("Help", "ic_nav_help"));
        return navigationItems;
    }

    /**
     * Highlights the icon of the current screen in the family dinner navigation bar: it is
     * selected and the other icons are dimmed. On a screen without an icon, none is.
     *
     * @param activity the current screen
     * @param logMeal  the log meal icon
     * @param stats    the stats icon
     * @param info     the info icon
     * @param album    the album icon
     */
    public static void setNavigationLayout(Activity activity, ImageView logMeal, ImageView stats, ImageView info, ImageView album) {
        // current stays null on any other screen, which leaves every icon unselected at full
        // opacity.
        ImageView current = null;
        if (activity instanceof FamilyDinnerLogMealActivity) {
            current = logMeal;
        } else if (activity instanceof FamilyDinnerStatsActivity) {
            current = stats;
        } else if (activity instanceof FamilyDinnerInfoActivity) {
            current = info;
        } else if (activity instanceof FamilyDinnerAlbumActivity || activity instanceof FamilyDinnerPictureDetailsActivity) {
            current = album;
        }
        // All four icons must be non-null, since each one is updated here.
        for (ImageView icon : new ImageView[]{logMeal, stats, info, album}) {
            icon.setSelected(icon == current);
            icon.setAlpha(current == null || icon == current ? 1f : 0.5f);
        }
    }

    /**
     * @return the offset of the device's time zone from UTC now, in whole hours
     */
    public static int getTimeZone() {
        // getOffset includes daylight saving in force now. Integer division truncates toward zero,
        // so +5:30 gives 5 and -3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * @param minutes a duration in minutes
     * @return the duration as hours and minutes, e.g. "1h 30min", or only minutes under an hour
     */
    public static String convertMinutesToHoursAndMinutes(int minutes) {
        if (minutes >= 60) {
            // 90 gives "1h 30min", and 120 gives "2h 0min", because the minutes are always
            // printed.
            return String.format(Locale.US, "%dh %dmin", minutes / 60, minutes % 60);
        }
        // Below 60 only minutes are shown: 45 gives "45min". A negative value also lands here.
        return String.format(Locale.US, "%dmin", minutes);
    }

    /**
     * @param hour an hour of the day, 0 to 23, e.g. "17"
     * @return the hour on the 12-hour clock, e.g. "5 PM"
     */
    public static String convertHourFrom24To12(String hour) {
        int hours = Integer.parseInt(hour);
        // Hours 0 and 12 both map to 12: "0" gives "12 AM" and "12" gives "12 PM".
        return String.format(Locale.US, "%d %s", hours % 12 == 0 ? 12 : hours % 12, hours < 12 ? "AM" : "PM");
    }

    /**
     * @param time24 a time of the day as "HHmm", e.g. "1700"
     * @return the time on the 12-hour clock, e.g. "5:00 PM"
     */
    public static String convertTimeFrom24To12(String time24) {
        // Needs at least four characters with the hours first: "0930" is 570 minutes, "9:30 AM". A
        // shorter string throws StringIndexOutOfBoundsException.
        return formatMinutesOfDay12(Integer.parseInt(time24.substring(0, 2)) * 60 + Integer.parseInt(time24.substring(2, 4)));
    }

    /**
     * Moves a pickup time later, up to the end of the pickup window.
     *
     * @param time12 the current time, e.g. "5:00 pm"
     * @param max12  the end of the window, e.g. "7:00 PM"
     * @param value  the minutes to add
     * @return the new time on the 12-hour clock, e.g. "5:05 PM"
     */
    public static String addTime(String time12, String max12, int value) {
        // Both times are converted to minutes since midnight, so the clamp works across noon.
        // "11:55 AM" plus 10 with a limit of "7:00 PM" gives 725, "12:05 PM".
        return formatMinutesOfDay12(Math.min(minutesOfDay12(time12) + value, minutesOfDay12(max12)));
    }

    /**
     * Moves a pickup time earlier, down to the start of the pickup window.
     *
     * @param time12 the current time, e.g. "5:05 pm"
     * @param min12  the start of the window, e.g. "5:00 PM"
     * @param value  the minutes to add, negative
     * @return the new time on the 12-hour clock, e.g. "5:00 PM"
     */
    public static String subTime(String time12, String min12, int value) {
        // value is added, so it must be negative to move the time earlier. "5:05 PM" with -10
        // would be 1015, which is under the floor of 1020, so "5:00 PM" is returned.
        return formatMinutesOfDay12(Math.max(minutesOfDay12(time12) + value, minutesOfDay12(min12)));
    }

    /**
     * Moves a pickup time later, up to the end of the pickup window.
     *
     * @param time12 the current time, e.g. "5:00 pm"
     * @param max12  the end of the window, e.g. "7:00 PM"
     * @param value  the minutes to add
     * @return the new time on the 24-hour clock as "HH:mm", e.g. "17:05"
     */
    public static String add24Time(String time12, String max12, int value) {
        // Same clamp as addTime; only the output form differs, so 1025 gives "17:05".
        return formatMinutesOfDay24(Math.min(minutesOfDay12(time12) + value, minutesOfDay12(max12)));
    }

    /**
     * Moves a pickup time earlier, down to the start of the pickup window.
     *
     * @param time12 the current time, e.g. "5:05 pm"
     * @param min12  the start of the window, e.g. "5:00 PM"
     * @param value  the minutes to add, negative
     * @return the new time on the 24-hour clock as "HH:mm", e.g. "17:00"
     */
    public static String sub24Time(String time12, String min12, int value) {
        // Same clamp as subTime: "12:20 AM" with -30 and a minimum of "12:00 AM" gives 0, "00:00".
        return formatMinutesOfDay24(Math.max(minutesOfDay12(time12) + value, minutesOfDay12(min12)));
    }

    /**
     * Reads a time on the 12-hour clock, in either case.
     *
     * @param time12 e.g. "5:05 pm"
     * @return the minutes since midnight, e.g. 1025
     */
    private static int minutesOfDay12(String time12) {
        // Splitting on colons and spaces gives three parts: "5:05 pm" gives [5, 05, pm]. Input
        // without the AM or PM part throws ArrayIndexOutOfBoundsException.
        String[] parts = time12.trim().split("[: ]+");
        // % 12 turns 12 into 0, so 12 AM is midnight and 12 PM, after 12 hours are added below, is
        // noon.
        int hours = Integer.parseInt(parts[0]) % 12;
        if (parts[2].equalsIgnoreCase("PM")) {
            hours += 12;
        }
        return hours * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * @param minutes the minutes since midnight, e.g. 1025
     * @return the time on the 12-hour clock, e.g. "5:05 PM"
     */
    private static String formatMinutesOfDay12(int minutes) {
        int hours = minutes / 60;
        // 0 gives "12:00 AM" and 720 gives "12:00 PM"; %02d pads the minutes, so 545 gives "9:05
        // AM".
        return String.format(Locale.US, "%d:%02d %s", hours % 12 == 0 ? 12 : hours % 12, minutes % 60, hours < 12 ? "AM" : "PM");
    }

    /**
     * @param minutes the minutes since midnight, e.g. 1025
     * @return the time on the 24-hour clock as "HH:mm", e.g. "17:05"
     */
    private static String formatMinutesOfDay24(int minutes) {
        // Both fields are zero-padded, so 65 gives "01:05".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * @param date a pickup date
     * @return the day of the week, e.g. "Monday"
     */
    public static String formatDay(Date date) {
        // Locale.US keeps the English day names whatever the device language. A new formatter on
        // each call means no SimpleDateFormat, which is not thread-safe, is shared.
        return new SimpleDateFormat("EEEE", Locale.US).format(date);
    }

    /**
     * @param date a pickup date
     * @return the date, e.g. "March 5, 2018"
     */
    public static String formatDate(Date date) {
        // Formatted in the device's default time zone, so the same instant can fall on different
        // days on devices in different zones.
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date);
    }

    /**
     * @param date a pickup date
     * @return the time on the 12-hour clock, e.g. "5:00 PM"
     */
    public static String formatTime(Date date) {
        // "h" gives hours 1 to 12 without a leading zero, so 17:05 prints as "5:05 PM".
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /**
     * @param price an amount in dollars
     * @return the amount with two decimals, e.g. "$12.50"
     */
    public static CharSequence formatPrice(double price) {
        return String.format("$%.2f", price);
    }

    /**
     * @param orders the pickup groups of the cart
     * @return the sum of price times quantity of every product
     */
    public static Double calculateTotalOrder(ArrayList<Order> orders) {
        double total = 0;
        for (Order order : orders) {
            for (Product product : order.getProducts()) {
                // Lines of 4.25 x 2 and 3.00 x 1 add up to 11.5. The total is a plain double and
                // is not rounded here, and an empty list gives 0.
                total += product.getPrice() * product.getQuantity();
            }
        }
        return total;
    }

    /**
     * @param dp a length in density-independent pixels
     * @return the length in pixels of this screen
     */
    public static int dpToPx(int dp) {
        // Uses the system display density: at 2.0, 16 dp is 32 px; at 1.5, 15 dp is 22.5, rounded
        // to 23.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @param id        the company id
     * @param companies the companies, or null when none were loaded; placeholders with a null id
     *                  are skipped
     * @return the company with that id, or null
     */
    public static Company findCompanyById(String id, ArrayList<Company> companies) {
        // A null list returns null, unlike the other finders, whose lists must not be null.
        if (companies != null) {
            for (Company company : companies) {
                // A null id argument matches nothing, since equals(null) is false.
                if (company.getId() != null && company.getId().equals(id)) {
                    return company;
                }
            }
        }
        return null;
    }

    /**
     * @param id     the store id
     * @param stores the stores
     * @return the store with that id, or null
     */
    public static Store findStoreById(String id, ArrayList<Store> stores) {
        // stores must not be null; when two stores share an id, the first one wins.
        for (Store store : stores) {
            if (store.getId() != null && store.getId().equals(id)) {
                return store;
            }
        }
        return null;
    }

    /**
     * @param id       the meal id
     * @param products the cart
     * @return the cart line of that meal, or null
     */
    public static Product findProductById(String id, ArrayList<Product> products) {
        // products must not be null; entries with a null id are skipped.
        for (Product product : products) {
            if (product.getId() != null && product.getId().equals(id)) {
                return product;
            }
        }
        return null;
    }

    /**
     * @param id       the meal id
     * @param products the cart
     * @return true when the meal is in the cart
     */
    public static boolean verifyProduct(String id, ArrayList<Product> products) {
        // True exactly when findProductById finds a line, so its null rules apply here too.
        return findProductById(id, products) != null;
    }

    /**
     * @param id      the dinner id
     * @param dinners the album; the fillers with a null id are skipped
     * @return the dinner with that id, or null
     */
    public static Dinner findImageItemById(String id, ArrayList<Dinner> dinners) {
        // dinners must not be null; when two dinners share an id, the first one wins.
        for (Dinner dinner : dinners) {
            if (dinner.getId() != null && dinner.getId().equals(id)) {
                return dinner;
            }
        }
        return null;
    }

    /**
     * Collects the ready-to-eat meals of every store of every company, linking each meal to its
     * store and each store to its company.
     *
     * @param companies the companies of a meals reply
     * @return the ready-to-eat meals
     */
    public static ArrayList<ReadyToEat> linkDataReadyToEat(ArrayList<Company> companies) {
        ArrayList<ReadyToEat> readyToEats = new ArrayList<ReadyToEat>();
        // linkDataStores also sets each store's company, so every meal reaches its company through
        // its store; each store's getReady_to_eat must not be null.
        for (Store store : linkDataStores(companies)) {
            for (ReadyToEat readyToEat : store.getReady_to_eat()) {
                // The link is set on the reply's own objects, so all the meals of a store share
                // that same store object.
                readyToEat.setStore(store);
                readyToEats.add(readyToEat);
            }
        }
        return readyToEats;
    }

    /**
     * Collects the ready-to-cook meals of every store of every company, linking each meal to its
     * store and each store to its company.
     *
     * @param companies the companies of a meals reply
     * @return the ready-to-cook meals
     */
    public static ArrayList<ReadyToCook> linkDataReadyToCook(ArrayList<Company> companies) {
        ArrayList<ReadyToCook> readyToCooks = new ArrayList<ReadyToCook>();
        for (Store store : linkDataStores(companies)) {
            // The same pass as linkDataReadyToEat, run over each store's ready-to-cook list, which
            // must not be null.
            for (ReadyToCook readyToCook : store.getReady_to_cook()) {
                readyToCook.setStore(store);
                readyToCooks.add(readyToCook);
            }
        }
        return readyToCooks;
    }

    /**
     * Collects the stores of every company, linking each store to its company.
     *
     * @param companies the companies of a meals reply
     * @return the stores
     */
    public static ArrayList<Store> linkDataStores(ArrayList<Company> companies) {
        ArrayList<Store> stores = new ArrayList<Store>();
        for (Company company : companies) {
            for (Store store : company.getStores()) {
                // The reply objects are changed in place; companies and each getStores list must
                // not be null.
                store.setCompany(company);
                stores.add(store);
            }
        }
        return stores;
    }

    /**
     * Links every meal of the orders to its order.
     *
     * @param formattedOrders the orders of a reply
     * @return the same list
     */
    public static ArrayList<FormattedOrder> linkFormattedOrders(ArrayList<FormattedOrder> formattedOrders) {
        for (FormattedOrder formattedOrder : formattedOrders) {
            for (FormattedProduct formattedProduct : formattedOrder.getMeals()) {
                // Set in place, so the returned list is the argument itself, now with links from
                // each meal to its order; each getMeals list must not be null.
                formattedProduct.setFormattedOrder(formattedOrder);
            }
        }
        return formattedOrders;
    }
}
