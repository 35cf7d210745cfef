/*
 * Shows the order confirmation screen after payment: the paid balance, one row per payment method,
 * and a sectioned list of pickups with their meals. It reads the payment result and pending orders
 * from the shared application object, can add each pickup to the device calendar, and then clears
 * that shared order state. Because the shared state is cleared on every create, the activity keeps
 * its own reference to the payment result and writes it, with its nested lists, into the
 * saved-instance bundle so a recreated screen can restore it. A share icon opens a context menu
 * that posts a promotional message to Facebook or Twitter.
 */
package com.dravavan.dinnercall.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.OrderCompleteListAdapter;
import com.dravavan.dinnercall.adapter.OrderCompleteListViewAdapter;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.MealsResponse;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.PayResponse;
import com.dravavan.dinnercall.model.PaymentMethod;
import com.dravavan.dinnercall.model.SubOrderResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import ly.count.android.sdk.Countly;

public class OrderCompleteActivity extends ActionBarListActivity {

    private TextView mDinnerSolvedTextView, mViewOrdersTextView;
    private TextView mTotalAmountTextView, mOrderAmountTextView, mTotalAmountText;
    private TextView mPaidTextView, mToolBarTitle, mToolBarBackTitle;
    private ImageButton mViewOrdersImageButton;
    /**
     * Kept after resetSession nulls the shared copy, so onSaveInstanceState and createList can
     * still reach the order after the application object forgets it.
     */
    private PayResponse mPayResponse;

    /**
     * Created once in initActivity, then reused for each Facebook share.
     */
    private ShareDialog mShareDialog;
    /**
     * Receives the results that onActivityResult forwards so the share dialog's callback can run.
     */
    private CallbackManager mCallbackManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the layout and the ShareDialog are built so the Facebook classes used
        // in initActivity are ready.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_order_complete);

        // The restore runs before initActivity because initActivity reads the payment result and
        // orders from the application object, and resetSession has already cleared them. The
        // nested lists are saved under separate keys and put back piece by piece. Only the first
        // sub-order and its first meal get their lists back, and this needs at least one of each.
        if(savedInstanceState != null) {
            ((GlobalVars) getApplication()).setPayResponse((PayResponse) savedInstanceState.getParcelable("pay_response"));
            ((GlobalVars) getApplication()).getPayResponse().getOrder().setPayment_methods(savedInstanceState.<PaymentMethod>getParcelableArrayList("payment_methods"));

            ((GlobalVars) getApplication()).getPayResponse().getOrder().setSuborders(savedInstanceState.<SubOrderResponse>getParcelableArrayList("sub_orders"));

            ((GlobalVars) getApplication()).getPayResponse().getOrder().getSuborders().get(0).setMeals(savedInstanceState.<MealsResponse>getParcelableArrayList("meals"));

            ((GlobalVars) getApplication()).getPayResponse().getOrder().getSuborders().get(0).getMeals().get(0).setItems(savedInstanceState.getParcelableArrayList("items"));

            ((GlobalVars) getApplication()).setAddPickUpToCalendar(savedInstanceState.getBoolean("add_pickup_to_calendar"));

            ((GlobalVars) getApplication()).setOrders(savedInstanceState.<Order>getParcelableArrayList("orders"));
        }

        // The order matters: initActivity fills the view fields that applyCustomFont styles and
        // reads the shared state that resetSession then clears.
        initActivity();
        applyCustomFont();

        resetSession();
    }

    private View.OnClickListener viewOrdersClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates only when mMessage is null; any other value shows the no-connection
                // dialog and keeps the user here.
                if (mMessage == null) {
                    // Tags the analytics event with where the orders screen was opened from.
                    HashMap<String, String> segmentation = new HashMap<>();
                    segmentation.put("from", "payment_confirmation");
                    Service.setCountlyEvent("myorders", segmentation, OrderCompleteActivity.this);
                    Bundle bundle = new Bundle();
                    // Passed to the order list screen in the bundle under this key.
                    bundle.putBoolean("start_previous_activity", true);
                    Service.startActivity(OrderCompleteActivity.this, OrderListActivity.class, bundle, null, true);
                } else {
                    Service.displayDialog(OrderCompleteActivity.this, R.string.no_internet_connection);
                }
            }
        };
    }

    @Override
    protected int getListViewId()
    {
        // The list view that receives the sectioned adapter set in createList.
        return R.id.entryList;
    }

    /**
     * Relies on initActivity having assigned every field used here; a call made before that would
     * hit null views.
     */
    private void applyCustomFont() {
        mDinnerSolvedTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mViewOrdersTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        // Both balance views get the same bold face. One shows the raw two-decimal amount and the
        // other the amount formatted by Service.
        mTotalAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mTotalAmountText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mOrderAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPaidTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the share menu for any view registered with registerForContextMenu; in this
        // class that is only the toolbar share icon.
        getMenuInflater().inflate(R.menu.menu_share_order, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart so the analytics session follows when the screen is visible.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void shareViaTwitter(String message) {
        // Opens the composer with the text already filled in; the user still has to post it.
        TweetComposer.Builder builder = new TweetComposer.Builder(this).text(message);
        builder.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved from the field, not from the application object, because resetSession has already
        // set the shared copy to null.
        outState.putParcelable("pay_response", mPayResponse);

        // After resetSession this is the empty list set there. A recreated screen therefore
        // restores no orders, and the calendar loop adds nothing again.
        outState.putParcelableArrayList("orders", ((GlobalVars) getApplication()).getOrders());

        outState.putBoolean("add_pickup_to_calendar", ((GlobalVars) getApplication()).isAddPickUpToCalendar());

        // The nested lists are written separately, and onCreate sets them back on the restored
        // objects under the same keys. The meals and items come only from sub-order 0 and meal 0.
        outState.putParcelableArrayList("payment_methods", mPayResponse.getOrder().getPayment_methods());

        outState.putParcelableArrayList("meals", mPayResponse.getOrder().getSuborders().get(0).getMeals());

        outState.putParcelableArrayList("items", mPayResponse.getOrder().getSuborders().get(0).getMeals().get(0).getItems());

        outState.putParcelableArrayList("sub_orders", mPayResponse.getOrder().getSuborders());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every menu item, including unknown ones, returns true, so the selection is always
        // treated as handled.
        switch (item.getItemId()) {
            case R.id.shareViaFacebook:
                // The link comes from shared preferences under "share_link" and is passed on as
                // the content URL.
                shareViaFacebook("I just got a great deal on tonight's family dinner through @DinnerCall! Download today for $10 off your 1st purchase!", Service.getFromSharedPreferences(this, "share_link"));
                break;

            case R.id.shareViaTwitter:
                // The link is added straight to the end of the message text with %s, so the tweet
                // carries both.
                shareViaTwitter(String.format("I just got a great deal on tonight's family dinner through @DinnerCall!Download today for $10 off your 1st purchase!%s", Service.getFromSharedPreferences(this, "share_link")));
                break;

            default:
                break;
        }
        return true;
    }

    private void shareViaFacebook(String message, String link) {
        // Builds link content with the message as its description and the stored link as the URL,
        // then shows it through the dialog created in initActivity.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentDescription(message)
                .setContentUrl(Uri.parse(link))
                .build();
        mShareDialog.show(linkContent);
    }

    private void initActivity() {
        Service.recordView("Payment Confirmation Screen", this);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mViewOrdersImageButton = (ImageButton) findViewById(R.id.viewOrdersImageButton);
        mDinnerSolvedTextView = (TextView) findViewById(R.id.dinnerSolvedTextView);
        mViewOrdersTextView = (TextView) findViewById(R.id.viewOrdersTxtV);
        mTotalAmountTextView = (TextView) findViewById(R.id.totalAmountTextView);
        mOrderAmountTextView = (TextView) findViewById(R.id.orderAmountTextView);
        mPaidTextView = (TextView) findViewById(R.id.paidTextView);
        mTotalAmountText = (TextView) findViewById(R.id.totalAmountText);

        // The title, back label and icons are looked up inside the toolbar, not the whole layout,
        // because they are part of the toolbar's own views.
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));

        mToolBarBackTitle = (TextView) toolbar.findViewById(R.id.backTitleTextView);
        final ImageView sendOrderImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        sendOrderImageView.setImageResource(R.drawable.ic_ac_share_button);
        mToolBarBackTitle.setText("Home");

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        // Registered so the icon can open the share context menu. The click listener below opens
        // the same menu after logging an event.
        registerForContextMenu(sendOrderImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes to MainActivity, as the system back button does in
                // onBackPressed.
                Service.startActivity(OrderCompleteActivity.this, MainActivity.class, null, null, true);
            }
        });

        sendOrderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.setCountlyEvent("ordersocialshare", OrderCompleteActivity.this);
                sendOrderImageView.showContextMenu();
            }
        });

        mShareDialog = new ShareDialog(this);

        mCallbackManager = CallbackManager.Factory.create();

        // All three results are ignored; the callback is registered so the dialog has a receiver
        // for what onActivityResult forwards.
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // nothing to do.
            }

            @Override
            public void onCancel() {
                    // nothing to do.
            }

            @Override
            public void onError(FacebookException e) {
                // nothing to do.
            }
        });

        // Read before resetSession runs in onCreate; on a recreated screen the object was put back
        // from the bundle a moment earlier.
        mPayResponse = ((GlobalVars) getApplication()).getPayResponse();
        // A balance of 12.5 shows here as "$12.50".
        mTotalAmountTextView.setText(String.format("$%.2f", mPayResponse.getOrder().getBalance()));
        mTotalAmountText.setText(Service.formatPrice(mPayResponse.getOrder().getBalance()));
        mPaidTextView.setText(Html.fromHtml("<big>PAID</big>"));
        createPaymentMethodOptions();

        // The flag is not cleared by resetSession, so on a restored screen it stays as it was
        // saved, while the orders list it uses is then empty.
        if(((GlobalVars) getApplication()).isAddPickUpToCalendar()) {
            insertEvenToCalendar(((GlobalVars) getApplication()).getOrders());
        }

        mViewOrdersImageButton.setOnClickListener(viewOrdersClick());

        // Called last, once mPayResponse is set, because createList reads the store details from
        // it.
        createList(mPayResponse.getOrder().getSuborders());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            // Hands the result to the Facebook callback manager, which completes the share flow
            // started by mShareDialog.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the cart and order state held on the application object so the next order starts
     * empty. The payment result stays reachable only through mPayResponse here.
     */
    private void resetSession() {
        ((GlobalVars) getApplication()).setOrders(new ArrayList<Order>());
        ((GlobalVars) getApplication()).setProducts(new ArrayList<>());
        ((GlobalVars) getApplication()).setCurrentOrderId(null);
        ((GlobalVars) getApplication()).setReadyToEat(null);
        ((GlobalVars) getApplication()).setReadyToCook(null);
        ((GlobalVars) getApplication()).setReadyToEats(new ArrayList<>());
        ((GlobalVars) getApplication()).setReadyToCooks(new ArrayList<>());
        ((GlobalVars) getApplication()).setPayResponse(null);
    }

    /**
     * Adds one calendar event per order, each with a 15-minute alert reminder.
     */
    private void insertEvenToCalendar(ArrayList<Order> orders) {

        try {

            ContentResolver cr = getContentResolver();
            Uri EVENTS_URI = Uri.parse(getCalendarUriBase(true) + "events");
            Uri REMINDERS_URI = Uri.parse(getCalendarUriBase(true) + "reminders");

            TimeZone timeZone = TimeZone.getDefault();
            String timeZoneId = timeZone.getID();

            // Every order is written to calendar id 1, the first calendar, as the reminder is.
            int index = 1;
            // Always ends up as 1, because index is never changed in the loop.
            int calendarId = 0;

            for(Order o : orders) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(o.getFullDate());

                calendarId = index;

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, "Your Dinner is waiting for pickup.");
                values.put(CalendarContract.Events.DESCRIPTION, "");
                values.put(CalendarContract.Events.ALL_DAY, 0);
                values.put(CalendarContract.Events.EVENT_LOCATION, o.getStore().getAddress());

                // Start and end are the same instant, so each event has zero length at the pickup
                // time.
                values.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis());
                values.put(CalendarContract.Events.DTEND, cal.getTimeInMillis());
                values.put(CalendarContract.Reminders.HAS_ALARM, 1);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZoneId);
                // The returned URI ends with the new event's row id. The reminder row needs that
                // id, so it is inserted second.
                Uri event = cr.insert(EVENTS_URI, values);

                ContentValues reminders = new ContentValues();
                // If the insert returned null, this line throws. The catch below then stops the
                // loop, so orders after a failed one get no event.
                reminders.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                reminders.put(CalendarContract.Reminders.MINUTES, 15);
                cr.insert(REMINDERS_URI, reminders);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "This pick up can't be add to calender\nPlease check your calendar app!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a single event one to two minutes from now, with a 10-minute alert reminder, and toasts
     * the new event id.
     */
    private void addReminderInCalendar() {
        Calendar cal = Calendar.getInstance();
        Uri EVENTS_URI = Uri.parse(getCalendarUriBase(true) + "events");
        ContentResolver cr = getContentResolver();
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, "Jordan Reminder 01");
        values.put(CalendarContract.Events.DESCRIPTION, "A test Reminder.");
        values.put(CalendarContract.Events.ALL_DAY, 0);
        // The offsets are in milliseconds: 1 × 60000 is one minute after now and 2 × 60000 is two
        // minutes after.
        values.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis() + 1 * 60000);
        values.put(CalendarContract.Events.DTEND, cal.getTimeInMillis() + 2 * 60000);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        values.put(CalendarContract.Reminders.HAS_ALARM, 1);
        Uri event = cr.insert(EVENTS_URI, values);

        // Display event id;
        Toast.makeText(getApplicationContext(), "Event added :: ID :: " + event.getLastPathSegment(), Toast.LENGTH_SHORT).show();

        Uri REMINDERS_URI = Uri.parse(getCalendarUriBase(true) + "reminders");
        ContentValues reminders = new ContentValues();
        reminders.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        reminders.put(CalendarContract.Reminders.MINUTES, 10);
        cr.insert(REMINDERS_URI, reminders);
    }

    /**
     * Returns the calendar provider base. With eventUri true it is the provider root ending in
     * "/", to which callers add "events" or "reminders". With eventUri false it is the calendars
     * table.
     */
    private String getCalendarUriBase(boolean eventUri) {
        Uri calendarURI = null;
        try {
            // Devices at API level 7 or lower use the old "calendar" authority; later ones use
            // com.android.calendar.
            if (Build.VERSION.SDK_INT
                    <= Build.VERSION_CODES.ECLAIR_MR1) {
                if (eventUri) {
                    calendarURI = Uri.parse("content://calendar/");
                } else {
                    calendarURI = Uri.parse("content://calendar/calendars");
                }
            } else {
                if (eventUri) {
                    calendarURI = Uri.parse("content://com.android.calendar/");
                } else {
                    calendarURI = Uri.parse("content://com.android.calendar/calendars");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendarURI.toString();
    }

    /**
     * Supplies the section header views for the list. The per-section rows come from the adapters
     * added in createList.
     */
    OrderCompleteListAdapter adapter = new OrderCompleteListAdapter() {

        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            // Reuses the recycled header view when one is given and inflates a new one only when
            // convertView is null.
            View result = convertView;
            if (convertView == null) {
                result = getLayoutInflater().inflate(R.layout.view_title_order_complete, null);
            }
            TextView textView = (TextView) result.findViewById(R.id.titleTextView);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
            textView.setText(caption);
            return result;
        }
    };

    /**
     * Each sub-order becomes one section captioned "Pick up " plus its formatted date. The store
     * address and picture passed to every section are taken from sub-order 0, not from the
     * sub-order being added.
     */
    public void createList(ArrayList<SubOrderResponse> orders) {
        for(SubOrderResponse order : orders) {
            adapter.addSection(String.format("Pick up %s", order.getDate_formatted()), new OrderCompleteListViewAdapter(this, order.getMeals(), mPayResponse.getOrder().getSuborders().get(0).getStore_address(), mPayResponse.getOrder().getSuborders().get(0).getStore_picture()));
        }

        // Set after all sections are added so the list is built from the complete adapter.
        setListAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen; MainActivity is then started so back leads home instead of
        // to the payment screens.
        super.onBackPressed();
        Service.startActivity(this, MainActivity.class, null, null, true);
    }

    /**
     * Adds one horizontal row per payment method to the items layout: a right-aligned label and a
     * right-aligned amount.
     */
    private void createPaymentMethodOptions() {
        getResources().getDisplayMetrics();

        LinearLayout linesLinearLayout = (LinearLayout) findViewById(R.id.itemsListLayout);

        for(PaymentMethod pm : mPayResponse.getOrder().getPayment_methods()) {

            LinearLayout mainContainer = new LinearLayout(this);

            LinearLayout.LayoutParams mainContainerLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mainContainerLp.setMargins(0,0,0,0);
            mainContainer.setLayoutParams(mainContainerLp);
            mainContainer.setOrientation(LinearLayout.HORIZONTAL);

            TextView notesTextView = new TextView(this);
            TextView priceTextView = new TextView(this);

            // The width of 0 combined with weights splits the row: 1.05 and 1.95 add up to 3.0, so
            // the label takes 35% and the amount 65%.
            LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.05f);

            notesLp.setMargins(0,0,0,0);
            notesTextView.setLayoutParams(notesLp);
            notesTextView.setGravity(Gravity.RIGHT);
            notesTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            notesTextView.setTextSize(16);
            notesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
            String method = null;
            // Maps the payment code to a display label. A code not in these three cases leaves
            // method null, so that row shows no label.
            switch (pm.getMethod()) {
                case "DB" :
                    method = "DinnerBucks";
                    break;
                case "AB" :
                    method = "Pre-Load Balance";
                    break;
                case "CC" :
                    method = "Credit Card";
                    break;
            }
            notesTextView.setText(method);
            // This later size overrides the 16 set above, so the label is drawn at 14sp while the
            // amount stays at 16sp.
            notesTextView.setTextSize(14);

            LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.95f);

            priceLp.setMargins(0,0,0,0);
            priceTextView.setLayoutParams(priceLp);
            priceTextView.setTextSize(16);
            priceTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/HelveticaNeue-Regular.ttf"));
            // An amount of 7.5 shows as "$7.50", in the same format as the total.
            priceTextView.setText(String.format("$%.2f", pm.getAmount()));
            priceTextView.setGravity(Gravity.RIGHT);
            priceTextView.setTextColor(ContextCompat.getColor(this,android.R.color.black));

            mainContainer.addView(notesTextView);
            mainContainer.addView(priceTextView);
            linesLinearLayout.addView(mainContainer);
        }
    }
}
