/*
 * Shows the pickup ticket for the order held in the application's GlobalVars: store picture and
 * address, order number, pickup date, the meal rows and, for a to-cook meal, its recipe. The same
 * screen places a voice call to the store through the DinnerCallPhone singleton, opens Google Maps
 * directions from the stored device location to the store, and shares the order by HTML email or
 * text message. Phone and location work depend on runtime permissions: initActivity asks for them,
 * onRequestPermissionsResult resumes the pending work, and two boolean flags remember which button
 * started a prompt. Phone events come back through the listener callbacks, which redraw the call
 * button, and onDestroy detaches this activity from the phone and the location manager.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.FormattedProduct;
import com.dravavan.dinnercall.twilio.DinnerCallPhone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class NewOrderDetailsActivity extends CustomActionBarActivity implements DinnerCallPhone.LoginListener, DinnerCallPhone.BasicConnectionListener, DinnerCallPhone.BasicDeviceListener, LocationListener {

    /**
     * A single request code for every permission prompt on this screen, so
     * onRequestPermissionsResult tells results apart by permission name, not by code.
     */
    private final static int PERMISSIONS_REQUEST = 1338;

    /**
     * Static, so every instance of this activity posts its dialog and call-button updates through
     * the same Handler.
     */
    private static final Handler handler = new Handler();
    /**
     * Taken from GlobalVars in initActivity; the share, call and directions code reads store,
     * pickup, phone and meal data from this object rather than from the views.
     */
    private FormattedOrder mOrder;
    /**
     * Day-and-date text built once in initActivity, shown on the ticket and reused as the pickup
     * day in both share messages.
     */
    private String mFormattedDate;
    private TextView mToolBarTitle;
    private TextView mInfoTextView;
    private TextView mCallUsNowTextView;
    private TextView mRecipeTextView;
    private TextView mRtcRecipeTitleTextView;
    private TextView mHeadTitle1TextView;
    private TextView mHeadTitle2TextView;
    private TextView mHeadTitle3TextView;
    private TextView mPickupTimeTextView;
    private TextView mOrderDateTextView;
    private TextView mStoreAddressTextView;
    private TextView mOrderNumberTextView;
    private TextView mOrderTextView;
    private ImageButton mCallImageButton;
    private ImageButton mDirectionToStoreImageButton;
    private ImageView mStoreImageView;
    private LinearLayout mTicketContainerLayout;
    private DisplayMetrics mDisplayMetrics;
    private ListView mOrderRowsListView;
    /**
     * Stays null until twilioLogin or the fully granted branch of initActivity sets it; onDestroy
     * sets it back to null.
     */
    private DinnerCallPhone mPhone;
    private LocationManager mLocationManager;
    /**
     * Non-null while an incoming-call dialog is up, which keeps showIncomingAlert from opening a
     * second one.
     */
    private AlertDialog mIncomingAlertDialog;

    /**
     * Set when the call button had to ask for audio permission, so that twilioLogin passes the
     * store number to login once the permission is granted.
     */
    private boolean mTryToCallStore = false;
    /**
     * Set by the directions button so that a later location grant opens the map instead of only
     * starting location updates.
     */
    private boolean mTryToDisplayMap = false;

    /**
     * The system back path runs backAction after the default handling; the toolbar back icon calls
     * finish directly and does not go through backAction.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backAction();
    }

    /**
     * When the launching intent carries start_previous_activity set to true, the order list is
     * started again with the same flag before this screen finishes; without the flag the activity
     * just finishes.
     */
    private void backAction() {
        if (getIntent().hasExtra("start_previous_activity") && getIntent().getBooleanExtra("start_previous_activity", false)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("start_previous_activity", true);
            Service.startActivity(NewOrderDetailsActivity.this, OrderListActivity.class, bundle, null, false);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_details);

        // After recreation the order and its meals are put back into GlobalVars before
        // initActivity reads them; the order has to be set first because the meals are attached to
        // whatever getDisplayedOrder returns.
        if (savedInstanceState != null) {
            ((GlobalVars) getApplication()).setDisplayedOrder((FormattedOrder) savedInstanceState.getParcelable("displayed_order"));
            ((GlobalVars) getApplication()).getDisplayedOrder().setMeals(savedInstanceState.<FormattedProduct>getParcelableArrayList("displayed_meals"));
        }

        initActivity();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so onResume hands the newest intent to the phone, for example
        // one announcing an incoming call.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The meals are saved under their own key and reattached to the restored order in
        // onCreate.
        outState.putParcelable("displayed_order", ((GlobalVars) getApplication()).getDisplayedOrder());
        outState.putParcelableArrayList("displayed_meals", ((GlobalVars) getApplication()).getDisplayedOrder().getMeals());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        // Supplies the share choices for the toolbar icon registered in initActivity; the chosen
        // item is handled in onContextItemSelected.
        inflater.inflate(R.menu.menu_new_order, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Binds every view, fills it from the displayed order, wires the share, back, call and
     * directions controls, then starts the permission, phone and location setup. It needs
     * GlobalVars to hold an order already; onCreate puts one back first after recreation.
     */
    private void initActivity() {

        // Records the screen view for analytics each time the activity is created.
        Service.recordView("Order Detail Screen", this);

        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mCallImageButton = (ImageButton) findViewById(R.id.callImageButton);
        mOrderRowsListView = (ListView) findViewById(R.id.entryList);
        mInfoTextView = (TextView) findViewById(R.id.infoTextView);
        mCallUsNowTextView = (TextView) findViewById(R.id.callUsNowTextView);
        mHeadTitle1TextView = (TextView) findViewById(R.id.headerTitle1TextView);
        mHeadTitle2TextView = (TextView) findViewById(R.id.headerTitle2TextView);
        mHeadTitle3TextView = (TextView) findViewById(R.id.headerTitle3TextView);
        mPickupTimeTextView = (TextView) findViewById(R.id.pickupTimeTextView);
        mOrderDateTextView = (TextView) findViewById(R.id.orderDateTextView);
        mStoreAddressTextView = (TextView) findViewById(R.id.storeAddressTextView);
        mDirectionToStoreImageButton = (ImageButton) findViewById(R.id.directionToStoreImageButton);
        mOrderNumberTextView = (TextView) findViewById(R.id.orderNumberTextView);
        mOrderTextView = (TextView) findViewById(R.id.orderTextView);
        mStoreImageView = (ImageView) findViewById(R.id.storeImageImgView);
        mRecipeTextView = (TextView) findViewById(R.id.recipeTextView);
        mRtcRecipeTitleTextView = (TextView) findViewById(R.id.rtcRecipeTitleTextView);
        mTicketContainerLayout = (LinearLayout) findViewById(R.id.containerLayout);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText("Order pickup");

        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        final ImageView sendOrderImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        View backTitle = toolbar.findViewById(R.id.backTitleTextView);
        backTitle.setVisibility(View.GONE);
        sendOrderImageView.setImageResource(R.drawable.ic_ac_share_button);

        registerForContextMenu(sendOrderImageView);

        // The share icon opens its context menu on a plain tap instead of the usual long press.
        sendOrderImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendOrderImageView.showContextMenu();
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the ticket at least screen height minus 235 dp tall; for example, on a
        // 1920-pixel-high screen where Service.dpToPx(235) gives 705, the minimum height is 1215
        // pixels.
        mTicketContainerLayout.setMinimumHeight(mDisplayMetrics.heightPixels - Service.dpToPx(235));

        mInfoTextView.setText("When you have arrive at the grocery store, click the \"Call us now\" button below and tell us your name and order number" +
                "(above).We will bring your order right out to your car!");

        mOrder = ((GlobalVars) getApplication()).getDisplayedOrder();

        // Only the first meal decides: if its type is to_cook its recipe is shown and the end line
        // is hidden; a null or empty meal list, or any other type, hides both the recipe title and
        // the recipe text.
        if (mOrder.getMeals() != null && mOrder.getMeals().size() > 0 && mOrder.getMeals().get(0).getType().equals("to_cook")) {
            mRecipeTextView.setText(mOrder.getMeals().get(0).getRecipe());
            findViewById(R.id.endLineView).setVisibility(View.GONE);
        } else {
            mRtcRecipeTitleTextView.setVisibility(View.GONE);
            mRecipeTextView.setVisibility(View.GONE);
        }

        // Loads the order picture into the store image view in the background.
        new DownloadImageTask(this, mStoreImageView, mOrder, DownloadImageTask.ImageType.ORDER, -1).execute(mOrder.getPicture());

        mOrderNumberTextView.setText(Html.fromHtml(String.format("%s", mOrder.getNumber())));

        mCallImageButton.setOnClickListener(mCallEventClick);

        // Street address and city are joined with a comma and rendered bold.
        mStoreAddressTextView.setText(Html.fromHtml("<b>" + mOrder.getStore_address() + ", " + mOrder.getStore_city() + "</b>"));

        mDirectionToStoreImageButton.setOnClickListener(mDirectionToStoreEventClick);

        // Both the day name and the date come from the pickup time.
        mFormattedDate = String.format("%s, %s", Service.formatDay(mOrder.getPickup_time()), Service.formatDate(mOrder.getPickup_time()));
        mOrderDateTextView.setText(mFormattedDate);

        // One list row per meal; see OrderRowsAdapter.
        mOrderRowsListView.setAdapter(new OrderRowsAdapter(this, mOrder.getMeals()));

        // ask for permission to the user
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // When both permissions are missing, they are requested together in one prompt. When only
        // one is missing, only that one is requested. The phone logs in here whenever audio is
        // granted, and location updates start here when location is granted too; what is still
        // missing starts from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST);
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                twilioLogin();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST);
            } else {
                // Both permissions are already granted: this repeats the twilioLogin setup for the
                // case with no pending call, then starts location updates.
                mPhone = DinnerCallPhone.getInstance(getApplicationContext());
                mPhone.setListeners(this, this, this);
                mPhone.login(null);
                requestLocation();
            }
        }

        applyCustomFont();
    }

    /**
     * Each typeface is loaded from assets separately for each view; the toolbar title, pickup time
     * and order label use Raleway bold, the order number uses Helvetica bold, and the rest use
     * Raleway regular.
     */
    private void applyCustomFont() {
        mInfoTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCallUsNowTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mHeadTitle1TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mHeadTitle2TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mHeadTitle3TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPickupTimeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mOrderDateTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mStoreAddressTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mOrderTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mOrderNumberTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mRecipeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mRtcRecipeTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Both share routes use the store name and the address joined with the city; only email also
     * passes the pickup time. Sharing runs only while mMessage is null, otherwise the no-internet
     * dialog is shown. Each route first records an ordershare Countly event with the method set to
     * email or text, and the method always returns true to mark the item handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String storeName = mOrder.getCompany();
        String storeAddress = String.format("%s, %s", mOrder.getStore_address(), mOrder.getStore_city());
        String storePickupTime = Service.formatTime(mOrder.getPickup_time());

        HashMap<String, String> segmentation = new HashMap<>();

        if (mMessage == null) {
            switch (item.getItemId()) {
                case R.id.sendViaEmail:
                    segmentation.put("method", "email");
                    Service.setCountlyEvent("ordershare", segmentation, this);
                    sendViaEmail(storeName, storeAddress, storePickupTime, mFormattedDate);
                    break;
                case R.id.sendViaSMS:
                    segmentation.put("method", "text");
                    Service.setCountlyEvent("ordershare", segmentation, this);
                    sendViaMMS(storeName, storeAddress, mFormattedDate);
                    break;
            }
        } else {
            Service.displayDialog(this, R.string.no_internet_connection);
        }
        return true;
    }

    /**
     * Builds the HTML message from store, pickup and order fields and hands it to
     * SendEmailActivity under the email_content key; the email is not sent from here.
     */
    private void sendViaEmail(String storeName, String storeAddress, String storePickupTime, String pickupDay) {
        StringBuilder orderRows = new StringBuilder();

        for (FormattedProduct formattedProduct : mOrder.getMeals()) {
            float totalPrice = formattedProduct.getPrice() * formattedProduct.getServing_number();
            String priceString = String.format(Locale.US, "%.2f", totalPrice);
            int index = priceString.indexOf(".");
            String dollars = priceString.substring(0, index);
            String cents = priceString.substring(index + 1, priceString.length());

            orderRows.append(String.format("<tr><td style=\"font-size: small;text-align: left\">%s</td><td style=\"color: #D7A93B\">%d</td><td style=\"color: #D7A93B\"><sup>$</sup>%s<sup>.%s</sup></td></tr>" +
                    "<tr style=\"height: 10px\"><td style=\"font-size: small;text-align: left\"></td><td style=\"color: #D7A93B\"></td><td style=\"color: #D7A93B\"></td></tr>", formattedProduct.getTitle(), formattedProduct.getServing_number(), dollars, cents));
        }

        // Format arguments fill the placeholders in order: host for the logo, pickup time, store
        // name, store address, host for the ticket header, order picture, order number, pickup
        // day, store address again, and host for the flipped footer image. Each host value has
        // https replaced with http before use.
        String mailContent = String.format("<html>" +
                        "<style> @import url(http://fonts.googleapis.com/css?family=Raleway); html *{font-family: Raleway !important;} " +
                        "hr { margin-bottom: 0px; margin-top: -10px} </style> <body> " +
                        "<table style='margin:0 auto;width:500px'> " +
                        "<tr> <td style='background-color: #c5350c; padding: 10px'> <center><img src='%simg/dc-logo.png' width=300px></center> </td> </tr> " +
                        "<tr> <td style='padding: 20px'> <p> Hi!<br/> I just ordered dinner tonight from DinnerCall. " +
                        "Could you pick it up please? it will be ready for pickup at %s from %s at %s.<br/> </p> </td> </tr> " +
                        "<tr> <td> <img src='%suploads/assets/ticket_header_img.png' height='50px' width='500px'/> <br><br> " +
                        "<table> <tr> <td><img src='%s' width='80px' height='80px' style='border: 2px solid #e8e8e8; " +
                        "border-radius: 10px;' ></td> <td style='padding-left: 10px'> <p> <b> ORDER # %s</b> <hr/> Pickup:<br/> %s<br/> " +
                        "%s<br/> </p> </td> </tr> " +
                        "</table> <br> <img src='%suploads/assets/ticket_header_img.png' height='50px' width='500px' style='transform: rotate(180deg);'/> " +
                        "</td> </tr> </table> " +
                        "</body> </html>",
                ((GlobalVars) getApplication()).host.replace("https", "http"), storePickupTime, storeName, storeAddress, ((GlobalVars) getApplication()).host.replace("https", "http"), mOrder.getPicture(), mOrder.getNumber(), pickupDay, storeAddress, ((GlobalVars) getApplication()).host.replace("https", "http"));

        Bundle data = new Bundle();
        data.putString("email_content", mailContent);

        // The finished HTML travels only inside the bundle; this activity keeps running
        // underneath.
        Service.startActivity(NewOrderDetailsActivity.this, SendEmailActivity.class, data, null, false);

    }

    /**
     * Targets the com.android.mms package directly and puts the text in the sms_body extra; if
     * starting the intent throws, for example because no activity accepts it, a toast is shown
     * instead.
     */
    private void sendViaMMS(String storeName, String storeAddress, String pickupDay) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setPackage("com.android.mms");
            // The text holds the formatted pickup day, the store name and address, and the order
            // number after a hash sign.
            String message = String.format("Don\u2019t forget to pickup tonight\u2019s dinner!\n Pickup time: %s\n Location: %s %s\n DinnerCall Order: #%s", pickupDay, storeName, storeAddress, mOrder.getNumber());
            sendIntent.putExtra("sms_body", message);
            sendIntent.setType("image/png");
            startActivity(sendIntent);
        } catch (Exception ex) {
            Toast.makeText(this, "No app to handle this action", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The intent is given to the phone only when audio permission is granted and the phone
        // exists; if the phone accepts it as an incoming call, the answer dialog opens and the
        // call button is redrawn.
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && mPhone != null && mPhone.handleIncomingIntent(getIntent())) {
            showIncomingAlert();
            syncMainButton();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Countly session tracking is stopped and started in step with the activity's visible
        // lifetime.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Directions run from the device coordinates stored in GlobalVars to the order's latitude and
     * longitude, pinned to the Google Maps app; when Service.isIntentSafe rejects the intent, a
     * toast asks the user to install Google Maps.
     */
    private void startGoogleMapsActivity() {
        String uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                ((GlobalVars) getApplication()).getLatitude(), ((GlobalVars) getApplication()).getLongitude(),
                mOrder.getLat(), mOrder.getLng());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        mapIntent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");

        if (Service.isIntentSafe(this, mapIntent)) {
            startActivity(mapIntent);
        } else {
            Toast.makeText(this, "Please install Google Maps to continue!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing without fine-location permission. It restarts location updates, then opens the
     * map only if both stored coordinates are non-zero, where zero is treated as no fix yet;
     * otherwise a searching dialog is shown and the user must tap directions again after
     * onLocationChanged has stored a fix.
     */
    private void startGoogleMapApp() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            if (((GlobalVars) getApplication()).getLatitude() != 0 && ((GlobalVars) getApplication()).getLongitude() != 0) {
                startGoogleMapsActivity();
            } else {
                Service.displayDialog(NewOrderDetailsActivity.this, "Searching for your location...");
            }
        }
    }

    /**
     * GPS is preferred and the network provider is the fallback; with neither enabled, no updates
     * are requested. Updates use no minimum time and a 20-metre minimum distance and arrive in
     * onLocationChanged.
     */
    private void requestLocation() {
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 20, this);
        } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 20, this);
        }
    }

    /**
     * Takes the shared phone, points its three listeners at this activity and logs in. When the
     * call button started the audio prompt, a calldeli event is recorded and the store number,
     * plus the extension when it is non-empty, goes to login; otherwise login receives null.
     */
    private void twilioLogin() {
        mPhone = DinnerCallPhone.getInstance(getApplicationContext());
        mPhone.setListeners(this, this, this);
        if (mTryToCallStore) {

            Service.setCountlyEvent("calldeli", this);
            Map<String, String> map = new HashMap<String, String>();
            map.put("PhoneNumber", mOrder.getPhone_number());
            if (mOrder.getExtension_number() != null && !mOrder.getExtension_number().equals("")) {
                map.put("ExtensionNumber", mOrder.getExtension_number());
            }

            mPhone.login(map);
        } else {
            mPhone.login(null);
        }
    }

    /**
     * Proceeds only when the GPS provider is enabled; otherwise Service shows its no-GPS alert and
     * nothing else happens.
     */
    private View.OnClickListener mDirectionToStoreEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Set before any permission prompt so that a location grant in
                // onRequestPermissionsResult goes on to open the map.
                mTryToDisplayMap = true;
                if (ActivityCompat.checkSelfPermission(NewOrderDetailsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(NewOrderDetailsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST);
                } else {
                    startGoogleMapApp();
                }
            } else {
                Service.displayAlertMessageNoGps(NewOrderDetailsActivity.this);
            }
        }
    };


    /**
     * With audio permission the button toggles the call at once; without it, the flag is set and
     * the prompt shown, and call setup continues from onRequestPermissionsResult through
     * twilioLogin.
     */
    private View.OnClickListener mCallEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (ActivityCompat.checkSelfPermission(NewOrderDetailsActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                connectDisconnectPhone();
            } else {
                mTryToCallStore = true;
                ActivityCompat.requestPermissions(NewOrderDetailsActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
            }
        }
    };

    /**
     * Toggles on the phone's connection state: when not connected it records calldeli and dials
     * the store number with the optional extension; when connected it hangs up. It relies on
     * mPhone having been set by one of the login paths.
     */
    private void connectDisconnectPhone() {
        if (!mPhone.isConnected()) {

            Service.setCountlyEvent("calldeli", this);
            Map<String, String> map = new HashMap<String, String>();
            map.put("PhoneNumber", mOrder.getPhone_number());
            if (mOrder.getExtension_number() != null && !mOrder.getExtension_number().equals("")) {
                map.put("ExtensionNumber", mOrder.getExtension_number());
            }
            mPhone.connect(map);
        } else {
            mPhone.disconnect();
        }
    }

    /**
     * permissions and grantResults are parallel arrays: each granted entry resumes its work,
     * denied entries are ignored, and a cancelled prompt yields empty arrays so nothing runs. An
     * audio grant logs the phone in; a location grant opens the map if the directions button asked
     * for it, otherwise it only starts updates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                // If the permission is granted, the result will be PackageManager.PERMISSION_GRANTED
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            twilioLogin();
                        } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (mTryToDisplayMap)
                                startGoogleMapApp();
                            else
                                requestLocation();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listeners stops the shared phone from calling back into a destroyed
        // activity; the permission check matches the paths that set them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && mPhone != null) {
            mPhone.setListeners(null, null, null);
            mPhone = null;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mLocationManager != null) {
            // Stops any location updates still registered to this activity.
            mLocationManager.removeUpdates(this);
        }
    }

    private void addStatusMessage(String message) {
    }

    /**
     * Resolves a string resource and forwards the text to the String overload.
     */
    private void addStatusMessage(int messageId) {
        addStatusMessage(getString(messageId));
    }

    /**
     * Posted through the shared handler rather than run inline. A connected phone shows the
     * in-progress icon in the CONNECTED state and the dial icon in the DISCONNECTED state, while
     * other states leave the icon as it is; a phone that is not connected always shows the dial
     * icon.
     */
    private void syncMainButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mPhone.isConnected()) {
                    switch (mPhone.getConnectionState()) {
                        case DISCONNECTED:
                            mCallImageButton.setImageResource(R.drawable.ic_dial_btn);
                            break;
                        case CONNECTED:
                            mCallImageButton.setImageResource(R.drawable.ic_in_progress_btn);
                            break;
                    }
                } else {
                    mCallImageButton.setImageResource(R.drawable.ic_dial_btn);
                }
            }
        });
    }

    /**
     * Builds and shows the dialog only when none is already up. Answer accepts and Ignore rejects
     * the incoming connection, and both clear the field so a later call can open a new dialog;
     * cancelling the dialog also ignores the call.
     */
    private void showIncomingAlert() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mIncomingAlertDialog == null) {
                    mIncomingAlertDialog = new AlertDialog.Builder(NewOrderDetailsActivity.this)
                            .setTitle(R.string.incoming_call)
                            .setMessage(R.string.incoming_call_message)
                            .setPositiveButton(R.string.answer, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPhone.acceptConnection();
                                    mIncomingAlertDialog = null;
                                }
                            })
                            .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPhone.ignoreIncomingConnection();
                                    mIncomingAlertDialog = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mPhone.ignoreIncomingConnection();
                                }
                            })
                            .create();
                    mIncomingAlertDialog.show();
                }
            }
        });
    }

    /**
     * Dismisses and forgets the dialog, so a later incoming call can open a fresh one.
     */
    private void hideIncomingAlert() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mIncomingAlertDialog != null) {
                    mIncomingAlertDialog.dismiss();
                    mIncomingAlertDialog = null;
                }
            }
        });
    }

    @Override
    public void onLoginStarted() {
        addStatusMessage(R.string.logging_in);
    }

    @Override
    public void onLoginFinished() {
        addStatusMessage(mPhone.canMakeOutgoing() ? R.string.outgoing_ok : R.string.no_outgoing_capability);
        addStatusMessage(mPhone.canAcceptIncoming() ? R.string.incoming_ok : R.string.no_incoming_capability);

        // After login the call button is redrawn from the phone's connection state.
        syncMainButton();
    }

    @Override
    public void onLoginError(Exception exception) {
        if (exception != null) {
            addStatusMessage(String.format(getString(R.string.login_error_fmt), exception.getLocalizedMessage()));
        } else {
            addStatusMessage(R.string.login_error_unknown);
        }
        syncMainButton();
    }

    @Override
    public void onIncomingConnectionDisconnected() {
        // The caller hung up before an answer, so the pending answer dialog is removed.
        hideIncomingAlert();
        addStatusMessage(R.string.incoming_disconnected);
        syncMainButton();
    }

    @Override
    public void onConnectionConnecting() {
        addStatusMessage(R.string.attempting_to_connect);
        syncMainButton();
    }

    @Override
    public void onConnectionConnected() {
        addStatusMessage(R.string.connected);
        syncMainButton();
    }

    @Override
    public void onConnectionFailedConnecting(Exception exception) {
        if (exception != null) {
            addStatusMessage(String.format(getString(R.string.couldnt_establish_outgoing_fmt), exception.getLocalizedMessage()));
        } else {
            addStatusMessage(R.string.couldnt_establish_outgoing);
        }
    }

    @Override
    public void onConnectionDisconnecting() {
        addStatusMessage(R.string.disconnect_attempt);
        syncMainButton();
    }

    @Override
    public void onConnectionDisconnected() {
        addStatusMessage(R.string.disconnected);
        syncMainButton();
    }

    @Override
    public void onConnectionFailed(Exception exception) {
        if (exception != null) {
            addStatusMessage(String.format(getString(R.string.connection_error_fmt), exception.getLocalizedMessage()));
        } else {
            addStatusMessage(R.string.connection_error);
        }
        syncMainButton();
    }

    @Override
    public void onDeviceStartedListening() {
        addStatusMessage(R.string.device_listening);
    }

    @Override
    public void onDeviceStoppedListening(Exception exception) {
        if (exception != null) {
            addStatusMessage(String.format(getString(R.string.device_listening_error_fmt), exception.getLocalizedMessage()));
        } else {
            addStatusMessage(R.string.device_not_listening);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first non-null fix is stored in GlobalVars, where startGoogleMapsActivity and
        // startGoogleMapApp read it, and updates are then removed until requestLocation runs
        // again.
        if (location != null) {
            ((GlobalVars) getApplication()).setLatitude(location.getLatitude());
            ((GlobalVars) getApplication()).setLongitude(location.getLongitude());
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * List adapter over the order's meals: one row per product with its title, servings and unit
     * price. The list must not be null, since getCount reads its size.
     */
    public class OrderRowsAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<FormattedProduct> mProducts;
        private LayoutInflater mInflater;

        public OrderRowsAdapter(Context context, ArrayList<FormattedProduct> formattedProducts) {
            mProducts = formattedProducts;
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every position is disabled, so rows cannot be selected or clicked.
            return false;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FormattedProduct row = mProducts.get(position);
            ViewHolder holder;

            // New rows are inflated and get their fonts once; recycled rows take the ViewHolder
            // stored in their tag and only receive new text.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_order, null);

                holder = new ViewHolder();

                holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.quantityTextView = (TextView) convertView.findViewById(R.id.quantityTextView);
                holder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);

                holder.titleTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                holder.quantityTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
                holder.priceTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleTextView.setText(row.getTitle());
            // The serving count is shown enlarged through the big tag.
            holder.quantityTextView.setText(Html.fromHtml("<big>" + row.getServing_number() + "</big>"));
            // The list shows the unit price, not price times servings.
            holder.priceTextView.setText(formatPrice(row.getPrice()));

            return convertView;
        }

        /**
         * Splits a price into superscript dollar sign, enlarged dollars and superscript cents: 7.5
         * formats as 7.50 and splits at the dot into 7 and 50. Locale.US keeps the separator a
         * dot, which indexOf depends on; with a comma separator indexOf would return -1 and the
         * substrings would fail.
         */
        private Spanned formatPrice(float price) {
            String priceString = String.format(Locale.US, "%.2f", price);
            int index = priceString.indexOf(".");
            String dollars = priceString.substring(0, index);
            String cents = priceString.substring(index + 1, priceString.length());

            return Html.fromHtml("<sup>$</sup><big>" + dollars + "</big>.<sup>" + cents + "</sup>");

        }

        /**
         * Holds the three row views so getView avoids findViewById when a row is reused.
         */
        class ViewHolder {
            TextView titleTextView;
            TextView quantityTextView;
            TextView priceTextView;

        }
    }
}
