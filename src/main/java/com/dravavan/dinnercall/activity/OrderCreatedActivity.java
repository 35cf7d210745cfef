/*
 * Shows the order the user has just built, before payment, as a list of sections grouped by pickup
 * date, with the order total at the bottom. The orders come from the shared GlobalVars application
 * object; they are written into the saved state and put back before initActivity reads them.
 * createList merges products that share a pickup date and sorts the dates into sections, and
 * mAdapter draws each section's header. The cancel button asks for confirmation, clears the
 * products in GlobalVars and returns to MainActivity. The pay button passes the total on to
 * SelectPaymentMethodActivity.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.MealOrderCreatedListAdapter;
import com.dravavan.dinnercall.adapter.MealOrderCreatedListViewAdapter;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class OrderCreatedActivity extends ActionBarListActivity {
    private ImageButton mCancelImageButton, mPayNowImageButton;
    private TextView mCancelTextView, mPayNowTextView, mTotalAmountTextView, mToolBarTitle;
    private ArrayList<Order> mOrders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_created);
        // Put the saved orders back into GlobalVars before initActivity runs, because initActivity
        // reads mOrders from GlobalVars and not from the Bundle.
        if (savedInstanceState != null) {
            ((GlobalVars) getApplication()).setOrders(savedInstanceState.<Order>getParcelableArrayList("orders"));
        }
        initActivity();
        applyCustomFont();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the list that GlobalVars holds at this moment, so the order restored in onCreate
        // matches what was on screen.
        outState.putParcelableArrayList("orders", ((GlobalVars) getApplication()).getOrders());
        super.onSaveInstanceState(outState);
    }

    private void applyCustomFont() {
        mCancelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPayNowTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTotalAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly is started and stopped together with the activity's visible lifetime, so
        // analytics sessions cover only the time the screen is shown.
        Countly.sharedInstance().onStart(this);
    }

    private void initActivity() {
        Service.recordView("Meal Order Created Screen", this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mCancelImageButton = (ImageButton) findViewById(R.id.cancelStartOverImageButton);
        mCancelTextView = (TextView) findViewById(R.id.cancelStartOverTextView);
        mPayNowImageButton = (ImageButton) findViewById(R.id.payNowImageButton);
        mPayNowTextView = (TextView) findViewById(R.id.payNowTextView);
        mTotalAmountTextView = (TextView) findViewById(R.id.totalAmountTextView);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText("Meal Order Created");

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Service.setCountlyEvent("orderconfirmback", OrderCreatedActivity.this);
                finish();
            }
        });
        // mOrders is the same list object that GlobalVars holds, and both createList and the total
        // below depend on it being set first.
        mOrders = ((GlobalVars) getApplication()).getOrders();
        createList();

        mCancelImageButton.setOnClickListener(mCancelButtonClick);
        mCancelTextView.setText("Cancel & start over");
        mPayNowImageButton.setOnClickListener(mPayNowButtonClick);
        mTotalAmountTextView.setVisibility(View.VISIBLE);
        mPayNowTextView.setVisibility(View.VISIBLE);
        // The total shown here uses the same calculateTotalOrder call that both button handlers
        // make again when they are clicked.
        mTotalAmountTextView.setText(Service.formatPrice(Service.calculateTotalOrder(mOrders)));
    }

    @Override
    public void onBackPressed() {
        // The back event is logged after super.onBackPressed, and finish is then called
        // explicitly.
        super.onBackPressed();
        Service.setCountlyEvent("orderconfirmback", this);
        finish();
    }

    /**
     * Products are grouped by each order's full date, so two orders with the same date end up in
     * one section. The sorted keys then put the sections in ascending date order.
     */
    public void createList() {
        Map<Date, ArrayList<Product>> groupedProductsByDate = new HashMap<>();
        for (Order o : mOrders) {
            Date key = o.getFullDate();
            // Creates the bucket on the first order for a date; later orders with the same date
            // add to that same list.
            if (groupedProductsByDate.get(key) == null) {
                groupedProductsByDate.put(key, new ArrayList<Product>());
            }
            groupedProductsByDate.get(key).addAll(o.getProducts());
        }
        ArrayList<Date> groupedProductsKeySet = new ArrayList(groupedProductsByDate.keySet());
        Collections.sort(groupedProductsKeySet);
        for (Date date : groupedProductsKeySet) {
            ArrayList<Product> subGroup = groupedProductsByDate.get(date);
            String formattedDate = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(date);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH);
            String formattedDateToDay = df.format(c.getTime());
            // The comparison uses only weekday, month and day as formatted text, so any date that
            // formats the same as today is shown as "Today", whatever its year.
            if (formattedDate.equals(formattedDateToDay)) {
                formattedDate = "Today";
            }


            // The caption takes the pickup time and id from the first product's order, so this
            // needs at least one product in each date group. For example, with a pickup time of
            // "6:30 PM", all whitespace is removed and the text is lowercased, giving "Today at
            // 6:30pm".
            String[] captions = new String[]{formattedDate + " at " + subGroup.get(0).getOrder().getPickup_time_start_12().toLowerCase().replaceAll("\\s", ""), subGroup.get(0).getOrder().getId()};
            // Each date adds two sections with the same captions: one that holds the products and
            // one with an empty product list. getHeaderView then tells them apart by index parity.
            mAdapter.addSection(captions, new MealOrderCreatedListViewAdapter(this, subGroup));
            mAdapter.addSection(captions, new MealOrderCreatedListViewAdapter(this, new ArrayList<Product>()));
        }

        setListAdapter(mAdapter);
    }

    private MealOrderCreatedListAdapter mAdapter = new MealOrderCreatedListAdapter() {
        @Override
        public View getHeaderView(String[] caption, int index, View convertView, ViewGroup parent) {
            View view;
            // Odd indexes get the "Pick up ..." title header, which reuses convertView when one is
            // given. Even indexes always inflate a fresh view_order layout.
            if (index % 2 != 0)  {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.view_order_title, null);
                }
                final TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
                // caption[0] is the date-and-time text built in createList, so the header reads,
                // for example, "Pick up Today at 6:30pm".
                titleTextView.setText(String.format("Pick up %s", caption[0]));
                view = convertView;
            }else {
                view = getLayoutInflater().inflate(R.layout.view_order, null);
            }
            return view;
        }

    };

    @Override
    protected int getListViewId() {
        return R.id.entryList;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    private final View.OnClickListener mCancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The total is captured once, when the dialog opens, and both answers report that same
            // value with their Countly event.
            final Double totalOrder = Service.calculateTotalOrder(mOrders);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(OrderCreatedActivity.this)
                    .setMessage("Are you sure that you want to start over?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            HashMap<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "ordercancel");
                            Service.setCountlyEvent("orderconfirmcancel", segmentation, totalOrder, OrderCreatedActivity.this);
                            ((GlobalVars) getApplication()).setFailedOrderId("");
                            ((GlobalVars) getApplication()).setProducts(new ArrayList());
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and
                            // closes the activities above it, this one included.
                            Service.startActivity(OrderCreatedActivity.this, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP, true);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            HashMap<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "ordercontinue");
                            // Choosing "No" only logs the event under action "ordercontinue"; the
                            // dialog closes and the order stays as it is.
                            Service.setCountlyEvent("orderconfirmcancel", segmentation, totalOrder, OrderCreatedActivity.this);
                        }
                    });

            Dialog dialog = alertDialog.create();
            dialog.show();
        }
    };

    private View.OnClickListener mPayNowButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The payment screen opens only when mMessage is null; otherwise the user sees the
            // no-internet-connection dialog.
            if (mMessage == null) {
                Double totalOrder = Service.calculateTotalOrder(mOrders);
                Service.setCountlyEvent("orderconfirmpay", totalOrder, OrderCreatedActivity.this);
                Bundle bundle = new Bundle();
                // SelectPaymentMethodActivity receives the amount under the key "total_amount" as
                // a double.
                bundle.putDouble("total_amount", totalOrder);
                Service.startActivity(OrderCreatedActivity.this, SelectPaymentMethodActivity.class, bundle, null, false);
            } else {
                Service.displayDialog(OrderCreatedActivity.this, R.string.no_internet_connection);
            }
        }
    };
}
