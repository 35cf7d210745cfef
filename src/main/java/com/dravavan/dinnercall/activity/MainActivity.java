/*
 * Drives the home screen. It shows favourite-store squares, the preloaded balance and DinnerBucks,
 * and two buttons that start a meal search either near the saved ZIP code or near the device's
 * location. Each meal search builds a URL from the application object's base URL and values in
 * shared preferences, adds a refreshed access token, and hands the URL to a background task.
 * onResume does the work for each visit: it starts location updates, registers a receiver that
 * redraws balance and reward, reuses or refetches favourite stores and settings as the launching
 * intent's extras say, and fetches payment cards. onPause undoes the location updates and the
 * receiver registration from the matching onResume.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.RetrieveFavoriteStores;
import com.dravavan.dinnercall.helper.RetrieveMealsNetworkTask;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.CardsResponse;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.Response;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.count.android.sdk.Countly;

public class MainActivity extends CustomActionBarActivity implements LocationListener {
    private LocationManager mLocationManager;
    private DisplayMetrics displaymetrics;
    private MainActivityReceiver mReceiver;
    private TextView mMyAccountTextView, mAccountBalanceTitleTextView, mToolBarTitle, mAccountBalanceValueTextView,
            mRewardTitleTextView, mRewardValueTextView,  mStoreFavoriteTextView, mNearMyHomeTextView, mBrowseDinnersNearMeTextView;
    private RelativeLayout mPreloadBalanceLayout, mDinnerBucksLayout;
    private ImageButton mNearMyHomeImageButton, mNearMeImageButton;
    /**
     * Request code that onRequestPermissionsResult matches to continue the near-me search once
     * fine location is granted.
     */
    private static final int LOCATION_REQUEST = 1337;
    private HorizontalGridView horizontalGridView;
    /**
     * Starts at -1 and is changed only through setmFavoriteStoresNumber.
     */
    private int mFavoriteStoresNumber = -1;
    /**
     * Values last parsed by displaySettings; they keep their previous values when parsing fails.
     */
    private double mReward, mBalance;
    private NavigationItemAdapter mNavigationAdapter;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    /**
     * Set in initActivity from the application object, so every handler and onResume that builds a
     * URL relies on onCreate having run first.
     */
    private String mBaseURL;
    //LEFT BUTTON (HOME ICON) CLICK
    private OnClickListener mLeftButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //Check Network connectivity
            if (mMessage == null) {
                // A stored ZIP code of "0" counts as not set, so the user is asked to set one
                // instead of searching. The URL deliberately ends with "access_token=" because
                // retrieveMeals appends the token itself.
                if (!Service.getFromSharedPreferences(MainActivity.this, "zip_code").equals("0")) {
                    Service.setCountlyEvent("browsehome", MainActivity.this);
                    retrieveMeals(String.format("%sdinners?zip=%s&radius=%s&access_token=",
                            mBaseURL, Service.getFromSharedPreferences(MainActivity.this, "zip_code"),
                            Service.getFromSharedPreferences(MainActivity.this, "radius")));
                } else {
                    Service.displayDialog(MainActivity.this, R.string.setting_up_zip_code);
                }
            } else {
                //NETWORK ERROR
                Service.displayDialog(MainActivity.this, R.string.no_internet_connection);
            }
        }
    };

    /**
     * Called from onResume when the intent says favourite stores are already downloaded; p sets
     * the size of every square and DpAsPixels is used as the margin around each one.
     */
    public void fillHorizontalListView(RelativeLayout.LayoutParams p, int DpAsPixels) {
        //Initializes the GridFavoriteStoresAdapter
        //Horizontal List View displays the favorite companies
        GridFavoriteStoresAdapter adapter = new GridFavoriteStoresAdapter(((GlobalVars) getApplication()).getFavoriteStores(), p, DpAsPixels);
        horizontalGridView.setAdapter(adapter);
    }

    //GETS ALL MEALS AROUND USER'S LOCATION
    private void tryRetrieveMealNearMe() {
        // A coordinate of exactly 0 counts as unknown, so both latitude and longitude must be
        // non-zero, which means onLocationChanged has stored a fix. Without a fix the user is
        // asked to turn on GPS if it is off, or otherwise told that the location is still being
        // searched for.
        if (((GlobalVars) getApplication()).getLatitude() != 0 && ((GlobalVars) getApplication()).getLongitude() != 0) {
            Service.setCountlyEvent("browsenearme", this);
            retrieveMeals(String.format("%sdinners?long=%s&lat=%s&radius=%s&access_token=",
                    mBaseURL, ((GlobalVars) getApplication()).getLongitude(),
                    ((GlobalVars) getApplication()).getLatitude(), Service.getFromSharedPreferences(MainActivity.this, "radius")));
        } else if (!mLocationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            //ENABLE GPS DIALOG
            Service.displayAlertMessageNoGps(MainActivity.this);
        } else {
            Service.displayDialog(MainActivity.this, "Searching for your location...");
        }
    }

    /**
     * mealsURL must end with "access_token=" since the token is appended as is. refreshToken runs
     * before the token is read, and the cached ready-to-eat and ready-to-cook lists are set to
     * null before the task starts, so results from an earlier search are not left in place.
     */
    private void retrieveMeals(String mealsURL) {
        Service.refreshToken(this);
        mealsURL += ((GlobalVars) getApplication()).getAccessToken();
        clearMeals();
        RetrieveMealsNetworkTask retrieveMealsNetworkTask = new RetrieveMealsNetworkTask(this, SplashScreenActivity.DisplayedActivity.MEAL_LIST, true);
        retrieveMealsNetworkTask.execute(mealsURL);
    }

    private void clearMeals() {
        ((GlobalVars) getApplication()).setReadyToEats(null);
        ((GlobalVars) getApplication()).setReadyToCooks(null);
    }

    //RIGHT BUTTON (GPS ICON) CLICK
    private final OnClickListener mRightButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //Check Network connectivity
            if (mMessage == null) {
                // Ask for the location permission if it has not been granted yet
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without permission no search runs here; it continues from
                    // onRequestPermissionsResult only if the user grants it, and a denial does
                    // nothing further.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                } else {
                    // With permission already held, onResume has started location updates, so the
                    // search runs at once if a fix has arrived, and otherwise a dialog explains
                    // why it cannot.
                    tryRetrieveMealNearMe();
                }
            } else {
                //Display network error dialog
                Service.displayDialog(MainActivity.this, R.string.no_internet_connection);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initActivity binds the views that applyCustomFont sets typefaces on, so it has to run
        // first.
        initActivity();
        applyCustomFont();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the Countly onStart call in onStart, so each start is matched by a stop.
        Countly.sharedInstance().onStop();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void initActivity() {
        Service.recordView("DC Main Screen", this);
        // The extra must be present and true; a missing or false extra skips the ZIP-code dialog.
        if (getIntent().hasExtra("setting_up_zip_code") && getIntent().getBooleanExtra("setting_up_zip_code", false)) {
            //ZIP code dialog
            Service.displayDialog(this, R.string.setting_up_zip_code);
        }

        //Detects the screen size of the device
        displaymetrics = new DisplayMetrics();
        // displaymetrics is kept as a field so onResume can refill it and size the favourite-store
        // squares from the screen width.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        mBaseURL = ((GlobalVars) getApplication()).getBaseURL();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        horizontalGridView = (HorizontalGridView) findViewById(R.id.gridView);
        mMyAccountTextView = (TextView) findViewById(R.id.myAccountTextView);
        mNearMyHomeImageButton = (ImageButton) findViewById(R.id.homeImageButton);
        mNearMeImageButton = (ImageButton) findViewById(R.id.gpsImageView);
        mDinnerBucksLayout = (RelativeLayout) findViewById(R.id.rewardsLayout);
        mPreloadBalanceLayout = (RelativeLayout) findViewById(R.id.balanceLayout);
        mRewardValueTextView = (TextView) findViewById(R.id.rewardValueTextView);
        mAccountBalanceValueTextView = (TextView) findViewById(R.id.accountBalanceValueTextView);
        mRewardTitleTextView = (TextView) findViewById(R.id.dinnerBucksTextView);
        mAccountBalanceTitleTextView = (TextView) findViewById(R.id.accountBalanceTextView);
        mStoreFavoriteTextView = (TextView) findViewById(R.id.storeFavoritesTextView);
        mBrowseDinnersNearMeTextView = (TextView) findViewById(R.id.nearMeTextView);
        mNearMyHomeTextView = (TextView) findViewById(R.id.nearMyHomeTextView);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        //Hide the back button and its title in the toolbar
        toolbar.findViewById(R.id.backImageView).setVisibility(View.GONE);
        toolbar.findViewById(R.id.backTitleTextView).setVisibility(View.GONE);

        // DC_TITLE is rendered as HTML, so any markup in it shapes the toolbar title.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));
        mToolBarTitle.setTextSize(25);
        ImageView navigationDrawerImageView = (ImageView)toolbar.findViewById(R.id.rightIcon);
        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);
        // The drawer is toggled on the right edge, the same edge onBackPressed checks before
        // closing the activity.
        navigationDrawerImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        mNearMyHomeImageButton.setOnClickListener(mLeftButtonClick);

        mPreloadBalanceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check Network connectivity
                if (mMessage == null) {
                    HashMap<String,String> segmentation = new HashMap<>();
                    segmentation.put("from", "DC main screen");
                    Service.setCountlyEvent("paymentsettings", segmentation, MainActivity.this);

                    // The flag is stored as the string "true"; once the dialog is shown it is
                    // saved as "false", so only the first tap shows the explanation and later taps
                    // open payment settings directly. On that first tap payment settings opens
                    // only when "Got it!" is pressed.
                    if (Service.getFromSharedPreferencesForBackup(MainActivity.this, "show_preload_balance_dialog").equals("true")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage("Purchase dinners with your credit card to earn 5% back in DinnerBucks. Or, pre-load your account to earn another 5% back!")
                                .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //START PAYMENT SETTINGS ACTIVITY
                                        Service.startActivity(MainActivity.this, PaymentSettingsActivity.class, null, null, false);
                                    }
                                }).create();
                        alertDialog.show();
                        //We set this boolean to false since the user has already seen the dialog
                        Service.saveDataInSharedPreferencesForBackup("show_preload_balance_dialog", "false", MainActivity.this);
                    } else {
                        //START PAYMENT SETTINGS ACTIVITY
                        Service.startActivity(MainActivity.this, PaymentSettingsActivity.class, null, null, false);
                    }
                } else {
                    //NETWORK ERROR
                    Service.displayDialog(MainActivity.this, R.string.no_internet_connection);
                }
            }
        });

        mDinnerBucksLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check Network connectivity
                if (mMessage == null) {
                    HashMap<String,String> segmentation = new HashMap<>();
                    segmentation.put("from", "DC main screen");
                    Service.setCountlyEvent("rewards", segmentation, MainActivity.this);

                    // Same one-time pattern as the balance layout, with its own flag: the first
                    // tap explains DinnerBucks and opens rewards from the dialog button, and later
                    // taps open rewards directly.
                    if (Service.getFromSharedPreferencesForBackup(MainActivity.this, "show_dinner_bucks_dialog").equals("true")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.dinner_bucks_text_dialog)
                                .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //START REWARD ACTIVITY
                                        Service.startActivity(MainActivity.this, RewardActivity.class, null, null, false);
                                    }
                                }).create();
                        alertDialog.show();

                        //We set this boolean to false since the user has already seen the dialog
                        Service.saveDataInSharedPreferencesForBackup("show_dinner_bucks_dialog", "false", MainActivity.this);
                    } else {
                        //START REWARDS ACTIVITY
                        Service.startActivity(MainActivity.this, RewardActivity.class, null, null, false);
                    }
                } else {
                    //NETWORK ERROR
                    Service.displayDialog(MainActivity.this, R.string.no_internet_connection);
                }
            }
        });

        // The location manager is obtained just after this; requestLocation, onPause and
        // tryRetrieveMealNearMe all use it, and onCreate always runs before them.
        mNearMeImageButton.setOnClickListener(mRightButtonClick);

        //Creating location service to get user's latitude and longitude
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //Creating and initializing all items from slide menu
        createNavigationDrawer();
    }

    /**
     * mNavigationAdapter must exist before onResume calls notifyDataSetChanged on it, which holds
     * because onCreate runs this before the first resume.
     */
    private void createNavigationDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, Gravity.END);

        //Create the adapter for the slider menu
        mNavigationAdapter = new NavigationItemAdapter(this, Service.getNavigationDrawerListItems(this), mDrawerLayout);

        //The slider menu uses it's own adapter
        mDrawerList.setAdapter(mNavigationAdapter);
    }

    /**
     * Reads the balance and reward strings from shared preferences and shows each with two
     * decimals after a small superscript dollar sign, so a reward of "3.456" is shown as $3.46. A
     * missing or non-numeric value throws and the rest is skipped; if only the reward fails,
     * mBalance is already updated but neither text view changes.
     */
    private void displaySettings() {
        try {
            mBalance = Double.parseDouble(Service.getFromSharedPreferences(this, "balance"));
            mReward = Double.parseDouble(Service.getFromSharedPreferences(this, "reward"));
            mRewardValueTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mReward)));
            mAccountBalanceValueTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));
        } catch (Exception ex) {
            //Missing or malformed values are ignored
        }
    }

    /**
     * Each view gets its own Typeface loaded from the assets by path, so the font files named here
     * must exist in the assets folder.
     */
    private void applyCustomFont() {
        //CUSTOM FONT
        mMyAccountTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mStoreFavoriteTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mRewardValueTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica Bold.ttf"));
        mAccountBalanceValueTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica Bold.ttf"));
        mRewardTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mAccountBalanceTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mBrowseDinnersNearMeTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mNearMyHomeTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause.
        AppEventsLogger.activateApp(this);
        //Requests location updates if the location permission was granted
        requestLocation();

        ((GlobalVars) getApplication()).setProducts(new ArrayList<>());
        ((GlobalVars) getApplication()).setCurrentOrderId(null);

        //update the slide menu
        mNavigationAdapter.notifyDataSetChanged();

        //This receiver refreshes the displayed balance and rewards when the settings are updated
        IntentFilter mFilter = new IntentFilter();
        // The action is the package name followed by "_update_settings", so only broadcasts built
        // the same way reach the receiver. A new receiver is registered on every resume and the
        // one held in mReceiver is unregistered in onPause.
        mFilter.addAction(String.format("%s_update_settings", getPackageName()));
        mReceiver = new MainActivityReceiver();
        registerReceiver(mReceiver, mFilter);

        //If the accessToken has expired we ask server for another one
        Service.refreshToken(this);

        // Use the favorite stores already downloaded if the intent says so
        if (getIntent().hasExtra("is_favorite_stores_downloaded")) {
            // True shows the favourite stores already held by the application object without a
            // request; a false or missing extra fetches them again. Each square's side is a
            // quarter of the screen width and the margin is 15 dp in pixels, so a width of 1080
            // and a density of 2.0 give 270-pixel squares and (int)(30 + 0.5) = 30-pixel margins.
            if (getIntent().getBooleanExtra("is_favorite_stores_downloaded", false)) {
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                float scale = displaymetrics.density;
                int width = displaymetrics.widthPixels;

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width / 4, width / 4);

                //Hardcoded in DP and transformed in pixels
                int DpAsPixels = (int) (15 * scale + 0.5f);

                //Fill horizontal list view
                fillHorizontalListView(p, DpAsPixels);
            } else {
                //Retrieve user favorite stores from DC
                retrieveFavoriteStores();
            }
        } else {
            //Retrieve user favorite stores from DC
            retrieveFavoriteStores();
        }

        // Use the user's settings already downloaded if the intent says so
        if (getIntent().hasExtra("is_user_settings_downloaded")) {
            // True shows balance and reward from shared preferences; false or a missing extra lets
            // Service.getUserSettings fetch them.
            if (getIntent().getBooleanExtra("is_user_settings_downloaded", false)) {
                //Display user's settings
                displaySettings();
            } else {
                //If the user's settings were not downloaded
                Service.getUserSettings(this);
            }
        } else {
            //Simply retrieve user's settings if nothing was passed
            Service.getUserSettings(this);
        }

        //Retrieve User's payment cards (Every time this activity is resumed)
        GetCardsNetworkOperation getCardsNetworkOperation = new GetCardsNetworkOperation();
        // The token is read after the refreshToken call above, and cards are fetched again on
        // every resume.
        getCardsNetworkOperation.execute(((GlobalVars) getApplication()).getAccessToken());
    }

    /**
     * The favourite-stores task runs on the thread-pool executor, so it does not wait behind tasks
     * started with execute, which share AsyncTask's serial executor.
     */
    private void retrieveFavoriteStores() {
        //Retrieve user favorite stores
        String favoriteStoresUrl = String.format("%suser_favorite_stores?access_token=%s", mBaseURL, ((GlobalVars) getApplication()).getAccessToken());
        RetrieveFavoriteStores retrieveFavoriteStoresTask = new RetrieveFavoriteStores(MainActivity.this);
        //Starting a different thread for fetching the favorite stores
        retrieveFavoriteStoresTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteStoresUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only LOCATION_REQUEST is handled, and only a grant continues; an empty result array
        // means the request was cancelled.
        switch (requestCode) {
            case LOCATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do what was blocked
                    requestLocation();
                    // Updates are requested first so that a fix can arrive later; if none has
                    // arrived yet, tryRetrieveMealNearMe shows the searching or enable-GPS dialog
                    // instead of searching.
                    tryRetrieveMealNearMe();
                }
                break;
        }
    }

    /**
     * GPS is preferred and the network provider is used only when GPS is off; with neither
     * enabled, or without permission, no updates start and the stored coordinates stay as they
     * were. Updates have no minimum time but need at least 20 metres of movement.
     */
    private void requestLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 20, this);
            } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 20, this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeUpdates is called only when the permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(this);
        }
        AppEventsLogger.deactivateApp(this);
        // mReceiver is set in onResume, which always runs before onPause, so the receiver
        // registered there is the one removed here.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        //Sets the user's latitude and longitude in global variables and remove location updates;
        if (location != null) {
            ((GlobalVars) getApplication()).setLatitude(location.getLatitude());
            ((GlobalVars) getApplication()).setLongitude(location.getLongitude());
            // Updates stop after the first non-null fix, so the stored coordinates are not
            // refreshed until requestLocation runs again on the next resume or after a permission
            // grant.
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press; only a closed drawer lets the activity finish.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            //Close the slide menu
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            //Finish the activity
            super.onBackPressed();
            // exitApp runs after the default back handling has finished the activity.
            Service.exitApp(this);
        }
    }

    /**
     * Shows one square per favourite store, plus dotted placeholder squares with a plus sign, at
     * the size and margin given by onResume.
     */
    public class GridFavoriteStoresAdapter extends RecyclerView.Adapter<GridFavoriteStoresAdapter.ImageViewHolder> {
        private List<Company> mCompanies;
        private int mLength;
        private RelativeLayout.LayoutParams mLayoutParams;

        /**
         * Pads the list to at least three squares with empty Company objects, whose null id marks
         * a placeholder; one favourite gives two placeholders and a size of 3, and three or more
         * are left as they are. The placeholders are added to the passed list object itself.
         */
        public GridFavoriteStoresAdapter(ArrayList<Company> mCompanies, RelativeLayout.LayoutParams p, int length) {
            //Represents the user's favorite companies
            this.mCompanies = mCompanies;

            //As long as the user does not have 3 favorite stores the remaining squares
            // will have a dotted lined border
            if (this.mCompanies.size() < 3) {
                for (int i = this.mCompanies.size(); i < 3; i++) {
                    this.mCompanies.add(new Company());
                }
            }

            mLength = length;
            mLayoutParams = p;
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView textView;

            public ImageViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.storeImageImgView);
                textView = (TextView) view.findViewById(R.id.plusTextView);
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.grid_element, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, final int position) {
            final Company favoriteStore = mCompanies.get(position);
            //Is the user's favorite store an actual store or simply a square with a dotted line border
            if (favoriteStore.getId() != null) {
                // A real store hides the plus sign and gets a solid border. If the Company has no
                // bitmap yet, a DownloadImageTask is given the view and the Company to fetch the
                // picture URL; otherwise the bitmap the Company already holds is shown.
                holder.textView.setVisibility(View.INVISIBLE);
                holder.imageView.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.image_border));
                if (favoriteStore.getBitmapImage() == null) {
                    //Having a new thread fetch the store's image
                    new DownloadImageTask(MainActivity.this, holder.imageView, favoriteStore, DownloadImageTask.ImageType.COMPANY, -1)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteStore.getPicture());
                } else {
                    holder.imageView.setImageBitmap(favoriteStore.getBitmapImage());
                }
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Check network connectivity
                        if (mMessage == null) {
                            HashMap<String,String> segmentation = new HashMap<>();
                            // The square number sent with the event is 1-based, so the first
                            // square is "1".
                            segmentation.put("square_number", String.format("%s", position + 1));
                            segmentation.put("company_uid", favoriteStore.getId());
                            Service.setCountlyEvent("browsefavorite", segmentation, MainActivity.this);

                            //If the accessToken has expired we ask server for another one
                            Service.refreshToken(MainActivity.this);

                            // This search filters by the stored ZIP code and the store id and does
                            // not go through retrieveMeals, so the cached meal lists are not
                            // cleared before it runs.
                            String favoriteStoreMealsURL = String.format("%sfavorite_stores_dinners?zip=%s&companyId=%s&access_token=%s",
                                    ((GlobalVars) getApplication()).getBaseURL(), Service.getFromSharedPreferences(MainActivity.this, "zip_code"),
                                    favoriteStore.getId(),  ((GlobalVars) getApplication()).getAccessToken());
                            RetrieveMealsNetworkTask retrieveMealsNetworkTask = new RetrieveMealsNetworkTask(MainActivity.this, SplashScreenActivity.DisplayedActivity.MEAL_LIST, true);

                            //Start another thread for fetching the store's meals
                            retrieveMealsNetworkTask.execute(favoriteStoreMealsURL);
                        } else {
                            //NETWORK ERROR
                            Service.displayDialog(MainActivity.this, R.string.no_internet_connection);
                        }
                    }
                });
            } else {
                //Displays a dotted line border
                holder.imageView.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.dotted_image_border));

                //Makes the plus sign visible in the middle of the border
                holder.textView.setVisibility(View.VISIBLE);
                // Placeholder squares get a dotted border, a visible plus sign and no click
                // listener.
                holder.textView.setTypeface(Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/Raleway-Bold.ttf"));
            }

            // On API 18 and below the left margin gets 25 extra pixels. The same layout params
            // object is set on every square, so all squares share one size and one set of margins.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mLayoutParams.setMargins(mLength + 25, mLength, mLength, mLength);
            } else {
                mLayoutParams.setMargins(mLength, mLength, mLength, mLength);
            }
            holder.imageView.setLayoutParams(mLayoutParams);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves.
            return position;
        }

        @Override
        public int getItemCount() {
            return mCompanies.size();
        }
    }

    /**
     * Accessors for the favourite-store count, which starts at -1.
     */
    public int getmFavoriteStoresNumber() {
        return mFavoriteStoresNumber;
    }

    public void setmFavoriteStoresNumber(int mFavoriteStoresNumber) {
        this.mFavoriteStoresNumber = mFavoriteStoresNumber;
    }

    //BROADCAST RECEIVERS
    class MainActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver is registered without a handler, and
            // redraws balance and reward from shared preferences.
            displaySettings();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the user's payment cards on a background thread and records in the application
     * object whether they were fetched.
     */
    private class GetCardsNetworkOperation extends AsyncTask<String, String, Integer> {
        private CardsResponse mCardsResponse;
        private String mReceivedData;

        @Override
        protected Integer doInBackground(String... params) {
            //Fetches the user's payment cards
            String cardsURL = String.format("%spayments_methods?access_token=%s", mBaseURL, params[0]);
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(MainActivity.this, cardsURL);
            } catch (Exception e) {
                // Any exception becomes an empty response with code 0, so onPostExecute marks the
                // cards as not fetched.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Only code 200 is parsed. A parse error, or a response whose cards cannot be read,
            // also sets the fetched flag to false, so the flag is true only after the cards were
            // stored.
            if (code == 200) {
                try {
                    Gson gson = new Gson();
                    mCardsResponse = gson.fromJson(mReceivedData, CardsResponse.class);

                    //Save card in global variable for when the user chooses his/her credit card
                    ((GlobalVars) getApplication()).setPaymentCards(mCardsResponse.getCards());

                    //Marks that the cards were fetched
                    ((GlobalVars) getApplication()).setCreditCardsFetched(true);
                } catch (Exception e) {
                    ((GlobalVars) getApplication()).setCreditCardsFetched(false);
                }
            } else {
                ((GlobalVars) getApplication()).setCreditCardsFetched(false);
            }
        }
    }
}
