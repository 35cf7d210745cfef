/*
 * Builds an account screen as a single list: a header with profile, balance, rewards and open
 * orders, then a paged list of account history entries that loads more as the user scrolls. The
 * fragment arguments supply the first page of histories, the open orders and the total history
 * count. When scrolling nears the end, onScroll posts mAddItemsRunnable after a delay, the
 * runnable starts GetAccountHistoriesNetworkTask for the next page, and onPostExecute appends the
 * result to HistoryAdapter or steps the page counter back. The flags mIsLoading and mWasLoading
 * are shared by these steps and by onStop and onStart, which cancel and re-post a pending load.
 * onResume refreshes balance, reward, email and picture from shared preferences each time the
 * screen is shown.
 */
package com.dravavan.dinnercall.fragment;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.EditAccountActivity;
import com.dravavan.dinnercall.activity.PaymentSettingsActivity;
import com.dravavan.dinnercall.activity.RewardActivity;
import com.dravavan.dinnercall.activity.ShareActivity;
import com.dravavan.dinnercall.adapter.OrderListAdapter;
import com.dravavan.dinnercall.helper.DateDeserializer;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.widget.CustomTypefaceSpan;
import com.dravavan.dinnercall.helper.widget.RoundedImageView;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.History;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AutoLoadHistoriesListFragment extends ListFragment implements AbsListView.OnScrollListener {
    /*
     * AUTO_LOAD_THRESHOLD declares how many items before the end of the list
     * the next page of histories is requested.
     */
    private final int AUTO_LOAD_THRESHOLD = 4;
    /**
     * True from the moment a load is scheduled until its response is handled, so onScroll does not
     * queue a second request for the same page.
     */
    private boolean mIsLoading = false;
    /**
     * Set to false for good once every history is in the list; after that onScroll does nothing.
     */
    private boolean mMoreDataAvailable = true;
    /**
     * Remembers across onStop and onStart that a load was cancelled, so it can be scheduled again
     * when the fragment becomes visible.
     */
    private boolean mWasLoading = false;

    /**
     * The same list object is handed to HistoryAdapter, so pages the adapter appends also show up
     * here.
     */
    private ArrayList<History> histories;
    private ArrayList<FormattedOrder> newOrders;
    /**
     * Total number of histories the account has, read from the "number" argument; it ends paging
     * and hides the history title when it is zero.
     */
    public int mMaximumItems;
    private ListView mOpenOrdersListView;
    private LinearLayout mOpenOrdersLayout;
    private double mBalance;
    private double mReward;
    private ImageButton mEditAccountImageButton;
    private TextView mAccountBalance;
    private TextView mAccountHistoryTitle;
    private TextView mRewardsTitle;
    private TextView mOpenOrdersTitle;

    private TextView mEditProfileTextView;
    private TextView mReloadDescriptionTextView;
    private ImageButton mFinancialSettingsImageButton;
    private TextView mFinancialSettingsTextView;
    private TextView mAccountBalanceTitle;
    private TextView mEmailTextView;
    private TextView mReferringFriends;
    private TextView mDinnerBucksTextView;
    private TextView mYouHaveEarnedTextView;
    private RoundedImageView mProfileImageView;
    private TextView mRewardValueTextView;
    private TextView mShareTextView;
    private LinearLayout mAccountHistoryTitleLayout;
    private LinearLayout mDinnerBucksLinearLayout;
    private ImageButton mShareImageButton;

    /**
     * A loading row that stays at the end of the list until all histories are loaded, then is
     * removed.
     */
    private View mFooterView;
    private View mHeaderView;
    private Handler mHandler;
    /**
     * The histories passed in the arguments count as the first page, so the first request asks for
     * page 2. The counter moves on as each request is started, and back when the request fails.
     */
    private int mPageNumber = 2;
    private HistoryAdapter mHistoriesAdapter;

    /**
     * Reads the arguments, inflates the header and finds its views, wires the header buttons, then
     * attaches header, footer and adapter to the list; the views must be found before the
     * listeners and fonts use them.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keys "new_orders", "histories" and "number" must be set by whoever creates this
        // fragment; a missing list leaves a null that later calls would use.
        newOrders = getArguments().getParcelableArrayList("new_orders");
        histories = getArguments().getParcelableArrayList("histories");
        mMaximumItems = getArguments().getInt("number");
        mHandler = new Handler();

        mHistoriesAdapter = new HistoryAdapter(getActivity(), histories);
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.view_loading, null);
        
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_first_part, null);
        mOpenOrdersListView = (ListView) mHeaderView.findViewById(R.id.entryList);
        mOpenOrdersListView.setAdapter(new OrderListAdapter(getActivity(), newOrders, "new_orders"));
        mEditAccountImageButton = (ImageButton) mHeaderView.findViewById(R.id.editProfileImgBTN);
        mFinancialSettingsImageButton = (ImageButton) mHeaderView.findViewById(R.id.financialSettingsImgB);
        mAccountBalance = (TextView) mHeaderView.findViewById(R.id.accountBalanceTextView);
        mAccountHistoryTitleLayout = (LinearLayout) mHeaderView.findViewById(R.id.accountHistoryLayout);
        mOpenOrdersTitle = (TextView) mHeaderView.findViewById(R.id.openOrdersTitle);
        mRewardsTitle = (TextView) mHeaderView.findViewById(R.id.rewardsTitle);
        mAccountBalanceTitle = (TextView) mHeaderView.findViewById(R.id.accountBalanceTitle);
        mAccountHistoryTitle = (TextView) mHeaderView.findViewById(R.id.accountHistoryTitle);
        mRewardValueTextView = (TextView) mHeaderView.findViewById(R.id.rewardValueTextView);
        mEditProfileTextView = (TextView) mHeaderView.findViewById(R.id.editProfileTxtV);
        mReferringFriends = (TextView) mHeaderView.findViewById(R.id.referringFriendsTextView);
        mDinnerBucksLinearLayout = (LinearLayout) mHeaderView.findViewById(R.id.dinnerBucksLayout);
        mShareTextView = (TextView) mHeaderView.findViewById(R.id.shareTextView);
        mReloadDescriptionTextView = (TextView) mHeaderView.findViewById(R.id.reloadDescription);
        mFinancialSettingsTextView = (TextView) mHeaderView.findViewById(R.id.financialSettingsTxtV);
        mEmailTextView = (TextView) mHeaderView.findViewById(R.id.email);
        mProfileImageView = (RoundedImageView) mHeaderView.findViewById(R.id.profileImageView);
        mOpenOrdersLayout = (LinearLayout) mHeaderView.findViewById(R.id.openOrdersLayout);
        mDinnerBucksTextView = (TextView) mHeaderView.findViewById(R.id.dinnerBucksTextView);
        mYouHaveEarnedTextView = (TextView) mHeaderView.findViewById(R.id.youHaveEarnedTextView);
        mShareImageButton = (ImageButton) mHeaderView.findViewById(R.id.shareImageButton);

        // Must run after the open orders adapter is set, since it measures that adapter's rows.
        getTotalHeightOfListView();

        // With no histories at all, the history heading is hidden and only the header content is
        // shown.
        if(mMaximumItems == 0) {
            mAccountHistoryTitleLayout.setVisibility(View.GONE);
        }

        mEditAccountImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.setCountlyEvent("editaccount", getActivity());
                Intent intent = new Intent(getActivity(), EditAccountActivity.class);
                intent.putExtra("title", "Back");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.incoming_activity, R.anim.outgoing_activity);
            }
        });
        mFinancialSettingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> segmentation = new HashMap<String, String>();
                segmentation.put("from", "account_screen");
                Service.setCountlyEvent("paymentsettings", segmentation, getActivity());
                Intent intent = new Intent(getActivity(), PaymentSettingsActivity.class);
                intent.putExtra("title", "Back");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.incoming_activity, R.anim.outgoing_activity);
            }
        });
        mShareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> segmentation = new HashMap<String, String>();
                segmentation.put("from", "account_screen");
                Service.setCountlyEvent("rewardsharenow", segmentation, getActivity());
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("title", "Back");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.incoming_activity, R.anim.outgoing_activity);
            }
        });
        mDinnerBucksLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> segmentation = new HashMap<String, String>();
                segmentation.put("from", "account_screen");
                Service.setCountlyEvent("rewards", segmentation, getActivity());
                // The explanation dialog is shown only while the stored flag reads "true"; it is
                // set to "false" right after showing, so later taps go straight to the rewards
                // screen.
                if (Service.getFromSharedPreferencesForBackup(getActivity(), "show_dinner_bucks_dialog").toString().equals("true")) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dinner_bucks_text_dialog)
                            .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the dialog's positive button opens the rewards screen;
                                    // dismissing the dialog another way opens nothing.
                                    Service.startActivity(getActivity(), RewardActivity.class, null, null, false);
                                }
                            })
                            .create();
                    dialog.show();
                    Service.saveDataInSharedPreferencesForBackup("show_dinner_bucks_dialog", "false", getActivity());
                } else {
                    Service.startActivity(getActivity(), RewardActivity.class, null, null,false);
                }
            }
        });

        // Passing false makes the header and footer unselectable; on older Android versions
        // ListView needs these added before the adapter is set.
        getListView().addHeaderView(mHeaderView, null, false);
        getListView().addFooterView(mFooterView,null,false);
        getListView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dinnerCallBackgroundColor));
        getListView().setOnItemClickListener(null);
        getListView().setDivider(null);
        setListAdapter(mHistoriesAdapter);
        // This fragment's onScroll drives the paging.
        getListView().setOnScrollListener(this);

        applyCustomFont();
    }
    public void onResume(){
        super.onResume();

        // Any stored value other than "true", including an empty one, shows the reload as off.
        if (Service.getFromSharedPreferences(getActivity(), "automatic_reload").equals("true")) {
            mReloadDescriptionTextView.setText(Html.fromHtml("Automatic reload is <b>on</b>"));
        } else {
            mReloadDescriptionTextView.setText(Html.fromHtml("Automatic reload is <b>off</b>"));
        }
        // Balance is parsed first, so a value that fails to parse leaves both fields at their
        // earlier values, 0.0 on the first display, and a bad balance also skips the reward.
        try {
            mBalance = Double.parseDouble(Service.getFromSharedPreferences(getActivity(), "balance"));
            mReward = Double.parseDouble(Service.getFromSharedPreferences(getActivity(), "reward"));
        } catch (Exception ex) {
        }
        // Prints a small raised dollar sign before the amount rounded to two places, so 12.5 shows
        // as $12.50.
        mAccountBalance.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));
        mRewardValueTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mReward)));
        formatReferringFriends();

        // The open orders section is hidden when the arguments carried no open orders.
        if (newOrders.size() == 0) {
            mOpenOrdersLayout.setVisibility(View.GONE);
        }
        if (!Service.getFromSharedPreferences(getActivity(), "user_email").equals("")) {
            mEmailTextView.setText(Service.getFromSharedPreferences(getActivity(), "user_email"));
        }
        // Uses the picture held by the application object, falling back to the default profile
        // icon.
        if (((GlobalVars) getActivity().getApplication()).getProfilePicture() != null) {
            mProfileImageView.setImageBitmap(((GlobalVars) getActivity().getApplication()).getProfilePicture());
        } else {
            mProfileImageView.setImageResource(R.drawable.ic_profile_icon);
        }
    }
    private void formatReferringFriends(){
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf");
        // The text is 38 characters long, so the regular span covers 0 to 8 and the bold span
        // covers 5 to 17, which is "DinnerBucks" and the space after it.
        SpannableStringBuilder SS = new SpannableStringBuilder("Earn DinnerBucks by referring friends!");
        SS.setSpan(new CustomTypefaceSpan("", regular), 0, SS.length() - 30, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(new CustomTypefaceSpan("", bold), 5, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mReferringFriends.setText(SS);

    }

    /**
     * Sets the Raleway face on titles and labels and the Helvetica bold face on the two money
     * amounts.
     */
    private void applyCustomFont() {
        mOpenOrdersTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mRewardsTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mAccountBalanceTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mAccountHistoryTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mEditProfileTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mReloadDescriptionTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mFinancialSettingsTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mEmailTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mAccountBalance.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mReferringFriends.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mShareTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mDinnerBucksTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mRewardValueTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mYouHaveEarnedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
    }


    // Checks on every scroll whether more data should be loaded
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        if (!mIsLoading && mMoreDataAvailable) {
            // ListView counts the header and footer in totalItemCount, so these two are taken off
            // before comparing the number of histories with mMaximumItems. Paging stops, and the
            // loading footer is removed for good, once every history is loaded.
            if (totalItemCount - 2 >= mMaximumItems) {
                mMoreDataAvailable = false;
                getListView().removeFooterView(mFooterView);
            } else if ((totalItemCount - AUTO_LOAD_THRESHOLD) <= (firstVisibleItem + visibleItemCount)) {
                // For example, with 20 histories the list counts 22 items, so a load starts once
                // firstVisibleItem plus visibleItemCount reaches 18 while fewer than mMaximumItems
                // are loaded.
                mIsLoading = true;
                // The load runs one second later on the main thread; mIsLoading is already set, so
                // scroll events in between schedule nothing more.
                mHandler.postDelayed(mAddItemsRunnable, 1000);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-schedules the load that onStop cancelled, marking it as in progress again first.
        if (mWasLoading) {
            mWasLoading = false;
            mIsLoading = true;
            mHandler.postDelayed(mAddItemsRunnable, 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a load that has been posted but not started, and records whether one was in
        // progress so onStart can post it again.
        mHandler.removeCallbacks(mAddItemsRunnable);
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }
    //Add new items
    private Runnable mAddItemsRunnable = new Runnable() {
        // Refreshes the access token, then requests the page held in mPageNumber and advances the
        // counter before the request completes.
        public void run() {
            Service.refreshToken(getActivity());
            String[] params = {String.format("%s", mPageNumber)};
            mPageNumber++;
            GetAccountHistoriesNetworkTask task = new GetAccountHistoriesNetworkTask();
            task.execute(params);
        }
    };

    /**
     * Adapter for the history rows below the header; rows are display only and it appends pages in
     * place.
     */
    public class HistoryAdapter extends BaseAdapter {
        private Context mContext;
        private final LayoutInflater mLayoutInflater;
        private ArrayList<History> mHistories;

        public HistoryAdapter(Context context, ArrayList<History> histories) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            // Keeps the list passed in rather than a copy, so appends also change the fragment's
            // histories field.
            mHistories = histories;
        }

        /**
         * Appends a loaded page and notifies the list so the new rows appear below the existing
         * ones.
         */
        public void addMoreItems(ArrayList<History> histories) {
            mHistories.addAll(histories);
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so history entries cannot be tapped or selected.
            return false;
        }

        @Override
        public int getCount() {
            return mHistories.size();
        }

        @Override
        public History getItem(int position) {
            return mHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row is inflated and its views and fonts set up only when no recycled row is
            // given; recycled rows reuse the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_history, null);
                viewHolder = new ViewHolder();
                viewHolder.historyNameViewItem = (TextView) convertView.findViewById(R.id.historyNameTextView);
                viewHolder.historyDateViewItem = (TextView) convertView.findViewById(R.id.historyDateTextView);
                viewHolder.historyDescriptionViewItem = (TextView) convertView.findViewById(R.id.historyDescriptionTextView);
                viewHolder.historyPriceViewItem = (TextView) convertView.findViewById(R.id.historyPriceTextView);
                viewHolder.historyNameViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
                viewHolder.historyPriceViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeue-Regular.ttf"));
                viewHolder.historyDescriptionViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                viewHolder.historyDateViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeue-Regular.ttf"));


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            History historyTemp = mHistories.get(position);

            viewHolder.historyNameViewItem.setText(historyTemp.getName());
            // Entries with no date show an empty date line instead of being passed to formatDate.
            if (historyTemp.getDate() != null) {
                viewHolder.historyDateViewItem.setText(formatDate(historyTemp.getDate(), historyTemp.getType()));
            } else {
                viewHolder.historyDateViewItem.setText("");
            }
            viewHolder.historyDescriptionViewItem.setText(historyTemp.getDescription());
            viewHolder.historyPriceViewItem.setText(String.format("$%.2f", historyTemp.getPrice()));

            return convertView;
        }

        /**
         * Builds the date line as month/day/two-digit year, then the time with a lower-case am or
         * pm, joined by "at", such as "6:05 pm" for the time part.
         */
        private String formatDate(Date dateTime, String type) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTime);
            // Entries of any type other than "order" are shifted by the hour offset from
            // Service.getTimeZone(); order entries are shown as they are.
            if (!type.equals("order")) {
                cal.add(Calendar.HOUR_OF_DAY, Service.getTimeZone());
            }
            String date = new SimpleDateFormat("M/d/yy").format(cal.getTime());
            String time = new SimpleDateFormat("h:mm a").format(cal.getTime()).toLowerCase();
            return String.format("%s at %s", date, time);
        }

        class ViewHolder {
            TextView historyNameViewItem;
            TextView historyDateViewItem;
            TextView historyDescriptionViewItem;
            TextView historyPriceViewItem;
        }
    }

    /**
     * Fetches one page of histories off the main thread and hands the result back to the list on
     * the main thread.
     */
    private class GetAccountHistoriesNetworkTask extends AsyncTask<String, String, Integer> {
        private String mReceivedData;
        // Read on the main thread: the fragment may have left its activity before the request runs.
        private final GlobalVars mApplication = (GlobalVars) getActivity().getApplication();

        @Override
        protected Integer doInBackground(String... params) {
            // The page number arrives as the only parameter, a string built by mAddItemsRunnable.
            String url = String.format("%saccount_histories?currentPage=%s&access_token=%s",
                    mApplication.baseURL,
                    params[0],
                    mApplication.getAccessToken());

            Response response;

            // Any exception becomes code 0 with empty content, which onPostExecute treats like
            // any other code that is not 200.
            try {
                response = NetworkHelper.performGetHttpsCall(mApplication, url);
            } catch (Exception ex) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            // The next page may be asked for once this one has arrived.
            mIsLoading = false;
            // Only status 200 is parsed; any other code, including the 0 from a failed call,
            // leaves the list unchanged.
            if (value == 200) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                // Registers DateDeserializer so date fields in the response are read by it when
                // the JSON becomes History objects.
                gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                final Gson gson = gsonBuilder.create();
                final Type historyListType = new TypeToken<List<History>>() {
                }.getType();

                ArrayList<History> histories = gson.fromJson(mReceivedData, historyListType);
                // A parse that yields null adds nothing to the list.
                if (histories != null) {
                    mHistoriesAdapter.addMoreItems(histories);
                }
            } else {
                // The page was not loaded, so the next load asks for it again.
                mPageNumber--;
            }
        }
    }
    /**
     * Gives the nested open orders list, which sits inside the outer list's header, a fixed height
     * that fits all its rows rather than letting it scroll on its own.
     */
    public void getTotalHeightOfListView() {

        ListAdapter mAdapter = mOpenOrdersListView.getAdapter(); //get adapter from listview

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Each row is built fresh with no recycled view so it can be measured on its own.
            View mView = mAdapter.getView(i, null, mOpenOrdersListView);
            mView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            // Unspecified measure specs let each row report its natural height.
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mOpenOrdersListView.getLayoutParams();
        // The total adds one divider between each pair of rows, so three rows of 60 pixels with a
        // 2 pixel divider give 180 plus 4, which is 184.
        params.height = totalHeight + (mOpenOrdersListView.getDividerHeight() * (mAdapter.getCount() - 1));
        mOpenOrdersListView.setLayoutParams(params);
        mOpenOrdersListView.requestLayout();

    }
}
