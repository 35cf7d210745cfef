/*
 * Shows the account screen and reloads its order and history list every time the activity resumes.
 * onResume refreshes the token and starts GetAccountHistoriesCounter, which fetches the account
 * histories page in the background. On the UI thread it parses the JSON with Gson into
 * AccountOverViewModel and passes the orders, histories and total count to a new
 * AutoLoadHistoriesListFragment in R.id.list_content. onPause removes that fragment so the next
 * resume places a fresh one. The toolbar's right icon and the back key both work the right-side
 * drawer, whose items come from Service.
 */
package com.dravavan.dinnercall.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.fragment.AutoLoadHistoriesListFragment;
import com.dravavan.dinnercall.helper.DateDeserializer;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.History;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

import ly.count.android.sdk.Countly;

public class AccountOverviewActivity extends CustomActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationItemAdapter navigationAdapter;
    private TextView mToolBarTitle;
    /**
     * Both lists hold the most recent load. onPostExecute fills them, and they go into the
     * fragment's arguments as parcelable lists.
     */
    private ArrayList<FormattedOrder> mNewOrders;
    private ArrayList<History> mHistories;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_overview);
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

    @Override
    protected void onPause() {

        super.onPause();
        // Drops the list fragment on pause, when the first load has placed one. onResume then
        // fetches fresh data and puts a new fragment into R.id.list_content, so each return to
        // the screen shows a new list.
        Fragment listFragment = getFragmentManager().findFragmentById(R.id.list_content);
        if (listFragment != null)
            getFragmentManager().beginTransaction().remove(listFragment).commit();
    }

    private void initActivity() {
        Service.recordView("Account & Settings Screen", AccountOverviewActivity.this);
        createNavigationDrawer();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView navigationDrawerImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        toolbar.findViewById(R.id.backTitleTextView).setVisibility(View.GONE);

        toolbar.findViewById(R.id.backImageView).setVisibility(View.GONE);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Account and Settings");
        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);

        navigationDrawerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened and closed at Gravity.RIGHT here and in onBackPressed, so
                // one toolbar icon toggles it both ways.
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));

    }

    /**
     * Create the navigation drawer
     */
    private void createNavigationDrawer() {


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, Gravity.END);
        // The adapter gets the drawer layout as well as the item list built by Service for this
        // context.
        navigationAdapter = new NavigationItemAdapter(this,
                Service.getNavigationDrawerListItems(this), mDrawerLayout);
        mDrawerList.setAdapter(navigationAdapter);
    }

    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display and every later return
        // both start a fresh fetch.
        Service.refreshToken(AccountOverviewActivity.this);
        GetAccountHistoriesCounter getAccountHistoriesCounter = new GetAccountHistoriesCounter();
        getAccountHistoriesCounter.execute();
    }

    private class GetAccountHistoriesCounter extends AsyncTask<String, String, Integer> {

        ProgressDialog mProgressDialog;

        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(AccountOverviewActivity.this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... params) {

            Response response;
            // The base URL and access token come from the GlobalVars application object. With base
            // "B/" and token "T", the URL is "B/account_histories_page?access_token=T".
            String url = String.format("%saccount_histories_page?access_token=%s", ((GlobalVars) AccountOverviewActivity.this.getApplication()).getBaseURL(), ((GlobalVars) AccountOverviewActivity.this.getApplication()).getAccessToken());
            try {
                response = NetworkHelper.performGetHttpsCall(AccountOverviewActivity.this, url);

            } catch (Exception e) {
                // Any network exception becomes an empty Response with code 0, so onPostExecute
                // skips parsing and builds the list from an empty model.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {

            // The default model stands in when the code is not 200 or parsing throws. Its getters
            // then return empty lists and totalItems stays 0, so the fragment still gets valid,
            // empty arguments.
            AccountOverViewModel accountOverViewModel = new AccountOverViewModel();
            if (value == 200) {
                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                    Gson gson = gsonBuilder.create();
                    accountOverViewModel = gson.fromJson(mReceivedData, AccountOverViewModel.class);
                } catch (Exception e) {

                }
            }
            try {
                // Orders go through Service.linkFormattedOrders before they are stored and passed
                // on. Histories are passed as parsed.
                mNewOrders = Service.linkFormattedOrders(accountOverViewModel.getOrders());
                mHistories = accountOverViewModel.getHistories();
                Bundle bundle = new Bundle();
                // The fragment receives the total under "number" and the two lists under
                // "new_orders" and "histories".
                bundle.putInt("number", accountOverViewModel.getTotalItems());
                bundle.putParcelableArrayList("new_orders", mNewOrders);
                bundle.putParcelableArrayList("histories", mHistories);
                AutoLoadHistoriesListFragment autoLoadHistoriesListFragment = new AutoLoadHistoriesListFragment();
                autoLoadHistoriesListFragment.setArguments(bundle);
                Service.replaceFragment(AccountOverviewActivity.this, R.id.list_content, autoLoadHistoriesListFragment);
                // The dialog opened in onPreExecute is closed only after the fragment replacement
                // call returns.
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Gson fills these fields by name from the response JSON. The list getters create empty lists
     * on demand, so callers never get null when the JSON leaves out "orders" or "histories".
     */
    private class AccountOverViewModel {

        private ArrayList<FormattedOrder> orders;

        private float balance;

        private ArrayList<History> histories;

        private int totalItems;

        public int getTotalItems() {
            return totalItems;
        }

        public void setTotalItems(int totalItems) {
            this.totalItems = totalItems;
        }

        public ArrayList<FormattedOrder> getOrders() {
            if (orders == null)
                orders = new ArrayList<FormattedOrder>();
            return orders;
        }

        public void setOrders(ArrayList<FormattedOrder> orders) {
            this.orders = orders;
        }

        public float getBalance() {
            return balance;
        }

        public void setBalance(float balance) {
            this.balance = balance;
        }

        public ArrayList<History> getHistories() {
            if (histories == null)
                histories = new ArrayList<History>();
            return histories;
        }

        public void setHistories(ArrayList<History> histories) {
            this.histories = histories;
        }
    }

}
