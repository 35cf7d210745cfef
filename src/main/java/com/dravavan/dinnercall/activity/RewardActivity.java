/*
 * Shows the user's stored reward value, a server-rendered reward description page, a navigation
 * drawer, a share action and an instant account reload. initActivity reads the "reward"
 * preference, starts a payment-methods request that sets mCanReload, and loads the description URL
 * into the WebView. The reload button opens the amount dialog only once mCanReload is true. The
 * dialog's three options set mReloadAmount to 25, 50 or 100. Confirming posts that amount, and a
 * success reply writes balance and reward into the default shared preferences and refreshes the
 * shown value. Countly is started and stopped with the activity's onStart and onStop.
 */
package com.dravavan.dinnercall.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.CardsResponse;
import com.dravavan.dinnercall.model.ReloadAccountModel;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;

import java.util.HashMap;

import ly.count.android.sdk.Countly;

/**
 * Holds view references in fields so that the dialog builder, the click listeners and the inner
 * AsyncTasks can all update the screen. Those tasks reach the activity's views and application
 * state directly.
 */
public class RewardActivity extends CustomActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationItemAdapter navigationAdapter;

    private TextView mRewardLabelTopTextView;
    private TextView mRewardLabelBottomTextView;
    private TextView mRewardValueTextView;
    private TextView mShareTextView;
    private TextView mNextRewardTextView;
    private TextView mReloadTextView;
    private TextView mToolBarTitle;
    private ImageButton mShareImageButton;
    private ImageButton mInstantReloadImageButton;
    private ImageButton mConfirmImageButton;
    private Dialog mReloadDialog;
    private TextView mTitleReloadDialogTextView;
    private TextView mCancelTitleDialogTextView;
    private TextView mConfirmTitleDialogTextView;
    private TextView mFirstOptionTextView;
    private TextView mSecondOptionTextView;
    private TextView mThirdOptionTextView;
    private TextView mEarn1TextView;
    private TextView mEarn2TextView;
    private TextView mEarn3TextView;

    /**
     * Amount chosen in the reload dialog, in whole dollars. The value 0 means no option is
     * selected, and the confirm button refuses to send while it is 0.
     */
    private int mReloadAmount;
    /**
     * Starts false and becomes true only after the payment-methods call returns 200 with a
     * non-empty card list. A failed or unparsable reply leaves it unchanged.
     */
    private boolean mCanReload = false;

    /**
     * Parsed once in initActivity. It stays 0.0 when the preference is missing or not a number,
     * and the screen then shows $0.00.
     */
    private double mReward;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        initActivity();
    }

    /**
     * Each select and deselect helper sets the tag together with the background. The option click
     * listeners read the tag, not the drawable, to decide whether an option is already selected,
     * so the two must always change together.
     */
    private void selectFirstOption() {
        mFirstOptionTextView.setTag(R.drawable.ic_red_circle);
        mFirstOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mFirstOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectSecondOption() {
        mSecondOptionTextView.setTag(R.drawable.ic_red_circle);
        mSecondOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mSecondOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectThirdOption() {
        mThirdOptionTextView.setTag(R.drawable.ic_red_circle);
        mThirdOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mThirdOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /**
     * Sets the tag back to the gray circle id, which makes the option's click listener accept the
     * next tap again.
     */
    private void deselectFirstOption() {
        mFirstOptionTextView.setTag(R.drawable.ic_gray_circle);
        mFirstOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mFirstOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectSecondOption() {
        mSecondOptionTextView.setTag(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the Countly onStart call in onStart, so the analytics session covers only
        // the time the activity is visible.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void deselectThirdOption() {
        mThirdOptionTextView.setTag(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    /**
     * The shadow is attached to the END edge, and the toolbar icon and onBackPressed open and
     * close the drawer on the RIGHT side.
     */
    private void createNavigationDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.END);

        // The adapter receives the drawer layout, presumably so that picking an item can close the
        // drawer.
        navigationAdapter = new NavigationItemAdapter(this, Service.getNavigationDrawerListItems(this), mDrawerLayout);
        mDrawerList.setAdapter(navigationAdapter);
    }

    /**
     * Builds a new dialog on every call, inflating a new layout and reassigning the option and
     * label fields. The select and deselect helpers therefore always act on the most recently
     * created dialog.
     */
    private void createReloadDialog() {

        // Every new dialog starts with no option selected
        mReloadAmount = 0;

        mReloadDialog = new Dialog(this);

        Rect displayRectangle;
        displayRectangle = new Rect();
        Window window = getWindow();
        // Measures the visible display frame of the activity window. The dialog width later takes
        // 95% of this width; for example, a 1080 px frame gives a 1026 px dialog.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_instant_reload, null);

        ImageButton cancelImageButton = (ImageButton) layout.findViewById(R.id.cancelImgB);
        mTitleReloadDialogTextView = (TextView) layout.findViewById(R.id.titleReloadDialogTxtV);
        mCancelTitleDialogTextView = (TextView) layout.findViewById(R.id.cancelTxtV);
        mConfirmTitleDialogTextView = (TextView) layout.findViewById(R.id.confirmTextView);
        mFirstOptionTextView = (TextView) layout.findViewById(R.id.firstReloadAmountTextView);
        mSecondOptionTextView = (TextView) layout.findViewById(R.id.secondReloadAmountTextView);
        mThirdOptionTextView = (TextView) layout.findViewById(R.id.thirdReloadAmountTextView);
        mEarn1TextView = (TextView) layout.findViewById(R.id.earn1TextView);
        mEarn2TextView = (TextView) layout.findViewById(R.id.earn2TextView);
        mEarn3TextView = (TextView) layout.findViewById(R.id.earn3TextView);

        mTitleReloadDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCancelTitleDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mConfirmTitleDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEarn1TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEarn2TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEarn3TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        // The HTML shrinks the word "reload" and raises a small dollar sign before the amount.
        // This text is only a label, and the amount actually sent comes from the click listeners.
        mFirstOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>25"));
        mSecondOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>50"));
        mThirdOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>100"));

        mFirstOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mSecondOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mThirdOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        // All options start with the gray tag so that the first tap on any of them passes the gray
        // check in its listener.
        mFirstOptionTextView.setTag(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setTag(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setTag(R.drawable.ic_gray_circle);

        mFirstOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap acts only when this option is gray. Tapping an option that is already
                // selected does nothing, and no option can be cleared except through cancel. For
                // example, tapping 50 and then 25 leaves mReloadAmount at 25, with the first
                // option red and the other two gray.
                if (mFirstOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mReloadAmount = 25;
                    selectFirstOption();
                    deselectSecondOption();
                    deselectThirdOption();
                }
            }
        });

        mSecondOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSecondOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mReloadAmount = 50;
                    selectSecondOption();
                    deselectFirstOption();
                    deselectThirdOption();
                }
            }
        });

        mThirdOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThirdOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mReloadAmount = 100;
                    selectThirdOption();
                    deselectFirstOption();
                    deselectSecondOption();
                }
            }
        });

        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the cancel event and resets mReloadAmount to 0, so a later dialog starts
                // with no amount carried over.
                HashMap<String, String> segmentation = new HashMap<>();
                segmentation.put("from", "rewards_screen");
                Service.setCountlyEvent("reloadcancel", segmentation, RewardActivity.this);
                mReloadAmount = 0;
                mReloadDialog.dismiss();
            }
        });

        mConfirmImageButton = (ImageButton) layout.findViewById(R.id.confirmImageButton);
        mConfirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no option is chosen, a prompt appears and the dialog stays open. Otherwise
                // the dialog closes before the request starts.
                if (mReloadAmount != 0) {
                    mReloadDialog.dismiss();
                    // The token is refreshed before it is read from GlobalVars. The params order,
                    // amount first and token second, matches params[0] and params[1] in
                    // doInBackground. For example, an amount of 50 becomes "50".
                    Service.refreshToken(RewardActivity.this);
                    String[] params = {String.format("%s", mReloadAmount), ((GlobalVars) getApplication()).getAccessToken()};
                    InstantReloadNetworkOperation instantReloadNetworkOperation = new InstantReloadNetworkOperation();
                    instantReloadNetworkOperation.execute(params);
                } else {
                    Service.displayDialog(RewardActivity.this, "Please select an option");
                }
            }
        });

        // The Android framework requires requestWindowFeature to run before setContentView.
        // setLayout is called after the content is set so that the computed width takes effect.
        mReloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mReloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mReloadDialog.setContentView(layout);
        mReloadDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.95f), RelativeLayout.LayoutParams.WRAP_CONTENT);
        mReloadDialog.show();

    }

    /**
     * The order matters here. The drawer and the views are bound first, then the stored reward is
     * parsed, then the cards request starts. The value is shown and the listeners are wired after
     * that, and the description page loads last.
     */
    private void initActivity() {

        Service.recordView("Rewards Screen", this);

        createNavigationDrawer();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mRewardLabelTopTextView = (TextView) findViewById(R.id.dinnerBucksTextView);
        mRewardValueTextView = (TextView) findViewById(R.id.rewardValueTextView);
        mRewardLabelBottomTextView = (TextView) findViewById(R.id.rewardLabelBottomTextView);
        mShareTextView = (TextView) findViewById(R.id.shareTextView);
        mReloadTextView = (TextView) findViewById(R.id.reloadTextView);
        mNextRewardTextView = (TextView) findViewById(R.id.nextRewardTextView);
        mShareImageButton = (ImageButton) findViewById(R.id.shareImageButton);
        mInstantReloadImageButton = (ImageButton) findViewById(R.id.reloadImageButton);

        mWebView = (WebView) findViewById(R.id.rewardWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        ImageView navigationDrawerImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        toolbar.findViewById(R.id.backTitleTextView).setVisibility(View.GONE);
        toolbar.findViewById(R.id.backImageView).setVisibility(View.GONE);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("DinnerCall Rewards");

        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);
        navigationDrawerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // Any parse failure, including a missing preference, is ignored and mReward keeps its
        // default of 0.0.
        try {
            mReward = Double.parseDouble(Service.getFromSharedPreferences(this, "reward"));
        } catch (Exception e) {

        }

        // The token is refreshed before GlobalVars supplies it as the only parameter of the
        // payment-methods request.
        Service.refreshToken(this);
        GetCardsNetworkOperation getCardsNetworkOperation = new GetCardsNetworkOperation();
        String[] params = {((GlobalVars) getApplication()).getAccessToken()};
        getCardsNetworkOperation.execute(params);

        // Formats the reward to two decimals after a raised small "$"; for example, 12.5 is shown
        // as $12.50. The value comes from preferences, not from any network reply.
        mRewardValueTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mReward)));

        mShareImageButton.setOnClickListener(mShareAppEventClick);
        mInstantReloadImageButton.setOnClickListener(mReloadAccountEventClick);

        applyCustomFont();

        // The token is refreshed again because it is embedded directly in the description URL's
        // query string.
        Service.refreshToken(this);
        String link = String.format("%sget_reward_description?access_token=%s",
                ((GlobalVars) getApplication()).getBaseURL(),
                ((GlobalVars) getApplication()).getAccessToken());
        LoadHtmlPageNetworkUrlTask loadHtmlPageNetworkUrlTask = new LoadHtmlPageNetworkUrlTask();
        // Runs on the thread pool executor instead of the default serial executor, so it does not
        // wait behind the payment-methods task.
        loadHtmlPageNetworkUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);

    }

    /**
     * Each call loads every typeface from assets again. Raleway is used for labels, Helvetica Bold
     * for the amount, and Raleway Bold for the toolbar title.
     */
    private void applyCustomFont() {
        mRewardLabelTopTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mRewardValueTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mRewardLabelBottomTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mShareTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mNextRewardTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mReloadTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Asks the server for the user's payment methods only to set mCanReload. The reload button
     * checks that flag.
     */
    private class GetCardsNetworkOperation extends AsyncTask<String, String, Integer> {

        /**
         * This progress dialog is not cancelable, so it blocks the screen until onPostExecute
         * dismisses it.
         */
        private ProgressDialog mProgressDialog = new ProgressDialog(RewardActivity.this);

        private String mReceivedData;
        private CardsResponse mCardsResponse;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the access token, sent as a query parameter on a GET request.
            String url = String.format("%spayments_methods?access_token=%s", ((GlobalVars) getApplication()).getBaseURL(), params[0]);
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(RewardActivity.this, url);
            } catch (Exception e) {
                // Any exception becomes code 0 with empty content. onPostExecute then treats it as
                // non-200 and leaves mCanReload untouched.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer aResponseCode) {
            mProgressDialog.dismiss();

            int responseCode = aResponseCode;

            // A JSON parse failure or a null card list is swallowed, and mCanReload keeps its
            // previous value.
            try {
                if (responseCode == 200) {
                    Gson gson = new Gson();
                    mCardsResponse = gson.fromJson(mReceivedData, CardsResponse.class);
                    // An empty list sets the flag to false, and any card at all sets it to true.
                    if (mCardsResponse.getCards().size() == 0) {
                        mCanReload = false;
                    } else {
                        mCanReload = true;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * POSTs the chosen amount and applies the returned balance and reward. Three cases end in the
     * same toast: a non-200 status, a response_code other than 30, and an exception while parsing.
     */
    private class InstantReloadNetworkOperation extends AsyncTask<String, String, Integer> {

        private ProgressDialog mProgressDialog = new ProgressDialog(RewardActivity.this);

        private String mReceivedData;
        private ReloadAccountModel mReloadAccountModel;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The access token is sent in the POST body here, unlike the GET calls, which put it
            // in the URL.
            String url = String.format("%s%s", ((GlobalVars) getApplication()).getBaseURL(), "instant_reload_account");
            HashMap<String, String> postData = new HashMap<>();
            postData.put("amount", params[0]);
            postData.put("access_token", params[1]);
            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(RewardActivity.this, url, postData);
            } catch (Exception e) {
                // A failed call is mapped to code 0 with empty content, which reaches the generic
                // error toast.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer aResponseCode) {
            mProgressDialog.dismiss();

            int responseCode = aResponseCode;

            if (responseCode == 200) {
                try {
                    Gson gson = new Gson();
                    mReloadAccountModel = gson.fromJson(mReceivedData, ReloadAccountModel.class);
                    // Only response_code 30 is handled as success. It logs the confirm event,
                    // stores both returned values, and redraws the reward.
                    if (mReloadAccountModel.getResponse_code() == 30) {
                        HashMap<String, String> segmentation = new HashMap<String, String>();
                        segmentation.put("from", "rewards_screen");
                        Service.setCountlyEvent("reloadconfirm", segmentation, RewardActivity.this);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Both values are stored as strings formatted with %s. commit() writes
                        // synchronously before the screen is updated.
                        editor.putString("balance", String.format("%s", mReloadAccountModel.getBalance()));
                        editor.putString("reward", String.format("%s", mReloadAccountModel.getReward()));
                        editor.commit();

                        // Uses the same superscript format as initActivity, so the redrawn reward
                        // looks the same as the initial value.
                        mRewardValueTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mReloadAccountModel.getReward())));
                    } else {
                        Toast.makeText(RewardActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(RewardActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RewardActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the reload dialog only after the payment-methods check found at least one card.
     * Otherwise it asks the user to add a payment method first.
     */
    private final View.OnClickListener mReloadAccountEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            if (mCanReload) {
                HashMap<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("from", "rewards_screen");
                Service.setCountlyEvent("reloadbalance", segmentation, RewardActivity.this);
                createReloadDialog();
            } else {
                Service.displayDialog(RewardActivity.this, "Please add a payment method first!");
            }
        }
    };

    /**
     * Logs the share event and then starts ShareActivity through Service.
     */
    private final View.OnClickListener mShareAppEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            HashMap<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("from", "rewards_screen");
            Service.setCountlyEvent("rewardsharenow", segmentation, RewardActivity.this);
            Service.startActivity(RewardActivity.this, ShareActivity.class, null, null, false);
        }
    };

    /**
     * Back first closes an open right drawer, and only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    // Hands the URL to the UI thread via publishProgress so the WebView can load it
    class LoadHtmlPageNetworkUrlTask extends AsyncTask<String, String, Void> {

        /**
         * Runs on the UI thread, where the WebView must be used. Errors from loadUrl are only
         * printed.
         */
        @Override
        protected void onProgressUpdate(String... link) {
            try {
                mWebView.loadUrl(link[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does no network work itself, because the WebView fetches the page once it receives the
         * URL. The task returns null because its result type is Void.
         */
        @Override
        protected Void doInBackground(String... link) {
            try {
                publishProgress(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
