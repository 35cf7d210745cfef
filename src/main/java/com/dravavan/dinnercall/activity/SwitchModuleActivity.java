/*
 * Serves as the selection screen that leads either to the meal ordering flow or to the family
 * dinner tracking flow. onCreate calls initActivity, which wires the two image buttons, marks this
 * screen in shared preferences, starts device registration, and starts downloading favorite stores
 * and user settings. The two boolean flags are set from outside through the public setters and
 * copied into the Bundle at the moment a button is tapped. Countly tracking is started in onStart
 * and stopped in onStop so the session follows the activity's visible lifetime.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.gcm.RegistrationIntentService;
import com.dravavan.dinnercall.helper.RetrieveFavoriteStores;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.TypefaceSpan;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class SwitchModuleActivity extends AppCompatActivity {

    // widget declaration
    private ImageButton mDinnerMadeEasyImageButton;
    private ImageButton mTrackFamilyDinnerImageButton;
    private TextView mDinnerCallTextView;
    private TextView mBillionFamilyDinnerTextView;
    private TextView mTitleTextView;

    // instance of is user settings downloaded
    private boolean isUserSettingsDownloaded = false;

    // instance of is favorite stores downloaded
    private boolean isFavoriteStoresDownloaded = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_module);
        initActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the onStart call below; both must stay in these lifecycle methods so Countly
        // sees matching start and stop calls.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Initialize activity elements.
     */
    private void initActivity() {

        // Records the view under the name "Selection screen" before the widgets are set up.
        Service.recordView("Selection screen", this);
        // widget declaration
        mDinnerMadeEasyImageButton = (ImageButton) findViewById(R.id.dinnerMadeEasyImageButton);
        mTrackFamilyDinnerImageButton = (ImageButton) findViewById(R.id.trackFamilyDinnerImageButton);
        mDinnerCallTextView = (TextView) findViewById(R.id.dinnerMadeEasyTextView);
        mBillionFamilyDinnerTextView = (TextView) findViewById(R.id.trackFamilyDinnerTextView);
        mTitleTextView = (TextView) findViewById(R.id.dcTextView);
        mDinnerMadeEasyImageButton.setOnClickListener(mDinnerMadeEasyEventClick);
        mTrackFamilyDinnerImageButton.setOnClickListener(mTrackFamilyDinnerEventClick);
        // Uses the same key that StartAppActivity writes "start_activity" under, so the stored
        // value reflects whichever of the two screens was created last.
        Service.saveDataInSharedPreferences("last_closed_activity", "home_activity", this);
        trackDevice();
        // The format joins the base URL directly to "user_favorite_stores" with no separator, so
        // the base URL must already end with one; the access token travels as a query parameter.
        String favoriteStoresUrl = String.format("%suser_favorite_stores?access_token=%s", ((GlobalVars) getApplication()).getBaseURL(), ((GlobalVars) getApplication()).getAccessToken());
        RetrieveFavoriteStores retrieveFavoriteStoresTask = new RetrieveFavoriteStores(SwitchModuleActivity.this);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        retrieveFavoriteStoresTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteStoresUrl);
        Service.getUserSettings(this);
        applyCustomFont();
    }

    /**
     * Apply raleway font on text views.
     */
    private void applyCustomFont() {
        mDinnerCallTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mBillionFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        // Html.fromHtml turns the markup into styled text: a bold name followed by a superscript
        // mark shrunk by three nested small tags.
        SpannableString titleSpannableString = new SpannableString(Html.fromHtml("<strong>DinnerCall</strong><sup><small><small><small>&#174;</small></small></small></sup>"));
        // The span covers index 0 to the full length, so the bold Raleway face applies to the
        // whole title, superscript included; EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge unstyled.
        titleSpannableString.setSpan(new TypefaceSpan(this, "Raleway-Bold.ttf"), 0, titleSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitleTextView.setText(titleSpannableString);
    }

    /**
     * Track device if google play services are available
     */
    private void trackDevice() {
        // When Play Services are unavailable the registration service is not started and nothing
        // else is done.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Check whether google play services are available on device
     *
     * @return true if google play services are available, false otherwise
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Only SUCCESS counts; any other result code, such as one asking for an update, makes this
        // return false.
        return (resultCode == ConnectionResult.SUCCESS);
    }

    // event handler on dinner made easy image button click
    private final View.OnClickListener mDinnerMadeEasyEventClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String migrationUrl = ((GlobalVars) getApplication()).getMigrationUrl();
            // An empty migration URL keeps the user inside the app; any non-empty value sends them
            // to that URL instead.
            if (migrationUrl.length() == 0) {
                // redirect user to main activity
                HashMap<String, String> segmentation = new HashMap<>();
                segmentation.put("from", "selection_screen");
                Service.setCountlyEvent("DC_open", segmentation, SwitchModuleActivity.this);
                Bundle bundle = new Bundle();
                // The flags are read at tap time, so a download that finishes after the tap is not
                // reflected in this Bundle.
                bundle.putBoolean("is_favorite_stores_downloaded", isFavoriteStoresDownloaded);
                bundle.putBoolean("is_user_settings_downloaded", isUserSettingsDownloaded);
                Service.startActivity(SwitchModuleActivity.this, MainActivity.class, bundle, null, true);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(migrationUrl));
                // Checked first so that startActivity is never called with an intent that no
                // installed app can handle; in that case a dialog is shown.
                if (Service.isIntentSafe(SwitchModuleActivity.this, intent)) {
                    startActivity(intent);
                } else {
                    Service.displayDialog(SwitchModuleActivity.this, "No app found to handle this action!");
                }
            }
        }
    };

    /**
     * Set is user settings downloaded.
     *
     * @param userSettingsDownloaded is user settings downloaded.
     */
    public void setUserSettingsDownloaded(boolean userSettingsDownloaded) {
        // Public so that code outside this activity can report that the settings download
        // finished; the value only matters when a button is tapped.
        isUserSettingsDownloaded = userSettingsDownloaded;
    }

    // event handler on track family dinner image button click
    private final View.OnClickListener mTrackFamilyDinnerEventClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // redirect user to family dinner home activity
            HashMap<String, String> segmentation = new HashMap<>();
            segmentation.put("from", "selection_screen");
            // Logged under "BD_open" with the same "from" segmentation as the other button's
            // "DC_open" event, so the two choices can be compared.
            Service.setCountlyEvent("BD_open", segmentation, SwitchModuleActivity.this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_favorite_stores_downloaded", isFavoriteStoresDownloaded);
            bundle.putBoolean("is_user_settings_downloaded", isUserSettingsDownloaded);
            Service.startActivity(SwitchModuleActivity.this, FamilyDinnerHomeActivity.class, bundle, null, true);
        }
    };

    /**
     * Set is favorite stores downloaded.
     *
     * @param favoriteStoresDownloaded is favorite stores downloaded.
     */
    public void setFavoriteStoresDownloaded(boolean favoriteStoresDownloaded) {
        // Same pattern as setUserSettingsDownloaded: the value is stored here and only read when
        // one of the two buttons is tapped.
        isFavoriteStoresDownloaded = favoriteStoresDownloaded;
    }
}
