/*
 * Lists the user's orders with a toolbar spinner that switches between "New orders" and "Picked
 * orders", plus a right-hand navigation drawer. The order type is part of the request URL, which
 * is the base URL followed by the type and the access token. New orders are either taken from
 * GlobalVars, when the launching intent says they are already loaded, or fetched by
 * RetrieveOrdersListNetworkTask. Picked orders are fetched on first selection and then read from
 * GlobalVars after setIsPickedOrderLoaded(true). fillListView lets the network task put the
 * finished adapter on the list.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.adapter.OrderListAdapter;
import com.dravavan.dinnercall.adapter.SpinnerArrayAdapter;
import com.dravavan.dinnercall.helper.RetrieveOrdersListNetworkTask;
import com.dravavan.dinnercall.helper.Service;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

public class OrderListActivity extends ActionBarListActivity {
    private ListView mOrderListView, mDrawerList;
    private DrawerLayout mDrawerLayout;
    private NavigationItemAdapter mNavigationAdapter;

    private String mUrl, mOrderType;
    private boolean mIsPickedOrderLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void createNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The shadow is set for the END edge, while the toolbar icon and back handling open and
        // close the drawer by Gravity.RIGHT.
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.END);

        mNavigationAdapter = new NavigationItemAdapter(this, Service.getNavigationDrawerListItems(this), mDrawerLayout);
        mDrawerList.setAdapter(mNavigationAdapter);
    }

    private void initActivity() {
        Service.recordView("Orders Screen", this);
        createNavigationDrawer();

        // The token is refreshed before the first URL is built below, since the URL includes the
        // access token that GlobalVars holds at that point.
        Service.refreshToken(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mOrderListView = (ListView) findViewById(R.id.entryList);
        ImageView navigationDrawerImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);

        Spinner spinner = (Spinner) toolbar.findViewById(R.id.spinner);
        ArrayList<String> mSpinnerList = new ArrayList<>();
        mSpinnerList.add("New orders");
        mSpinnerList.add("Picked orders");
        SpinnerArrayAdapter customArrayAdapter = new SpinnerArrayAdapter(this, R.layout.spinner_orders, mSpinnerList);
        spinner.setAdapter(customArrayAdapter);
        spinner.setOnItemSelectedListener(orderTypeSelectEvent);

        navigationDrawerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        mOrderType = "new_orders";
        // For new orders, the URL is the base URL followed by "new_orders?access_token=" and the
        // current token.
        mUrl = String.format("%s%s?access_token=%s", ((GlobalVars) getApplication()).getBaseURL(), mOrderType, ((GlobalVars) getApplication()).getAccessToken());

        // When the launching intent carries "orders_loaded", the list is built from the new orders
        // cached in GlobalVars and no request is made.
        if (getIntent().hasExtra("orders_loaded")) {
            mOrderListView.setAdapter(new OrderListAdapter(this, ((GlobalVars) OrderListActivity.this.getApplication()).getNewOrders(), mOrderType));
        } else {
            retrieveOrders();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and does nothing else.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            if (getIntent().hasExtra("start_previous_activity")) {
                // MainActivity is started again only when "start_previous_activity" is present and
                // true.
                if (getIntent().getBooleanExtra("start_previous_activity", false)) {
                    Service.startActivity(this, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP, false);
                }
            }

            ((GlobalVars) getApplication()).setPickedOrders(null);
            ((GlobalVars) getApplication()).setNewOrders(null);

            // Both cached order lists are set to null before leaving, so the next visit cannot
            // reuse them through the "orders_loaded" path or the picked-orders flag.
            super.onBackPressed();
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.entryList;
    }

    private void retrieveOrders() {
        // The task receives the current order type, so the same method serves both spinner
        // positions; mUrl has to be built for that type first.
        RetrieveOrdersListNetworkTask getOrdersListNetworkTask = new RetrieveOrdersListNetworkTask(this, mOrderType, true);
        getOrdersListNetworkTask.execute(mUrl);
    }

    /**
     * Once this is true, selecting "Picked orders" builds the list from GlobalVars instead of
     * making a new request.
     */
    public void setIsPickedOrderLoaded(boolean isPickedOrderLoaded) {
        mIsPickedOrderLoaded = isPickedOrderLoaded;
    }

    public void fillListView(OrderListAdapter adapter) {
        mOrderListView.setAdapter(adapter);
    }

    private AdapterView.OnItemSelectedListener orderTypeSelectEvent = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            // Spinner position 0 is "New orders" and position 1 is "Picked orders", in the order
            // they were added to mSpinnerList.
            switch (position) {
                case 0:
                    Service.setCountlyEvent("newtickets", OrderListActivity.this);
                    mOrderType = "new_orders";
                    // Switching back to new orders always uses the list cached in GlobalVars and
                    // never makes a new request.
                    mOrderListView.setAdapter(new OrderListAdapter(OrderListActivity.this, ((GlobalVars) OrderListActivity.this.getApplication()).getNewOrders(), mOrderType));
                    break;
                case 1:
                    Service.setCountlyEvent("oldtickets", OrderListActivity.this);
                    mOrderType = "picked_orders";

                    if (!mIsPickedOrderLoaded) {
                        // The token is refreshed and the URL rebuilt for "picked_orders" before
                        // the request, so mUrl points at the picked-orders endpoint from this
                        // point on.
                        Service.refreshToken(OrderListActivity.this);
                        mUrl = String.format("%s%s?access_token=%s", ((GlobalVars) getApplication()).getBaseURL(), mOrderType, ((GlobalVars) getApplication()).getAccessToken());
                        retrieveOrders();
                    } else {
                        mOrderListView.setAdapter(new OrderListAdapter(OrderListActivity.this, ((GlobalVars) OrderListActivity.this.getApplication()).getPickedOrders(), mOrderType));
                    }
                    break;
            }
        }


        public void onNothingSelected(AdapterView parent) {
        }
    };
}
