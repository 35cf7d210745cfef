/*
 * Shows family dinner statistics under three radio-style tabs (you, nearby, global), with
 * navigation icons to the album, meal log and info screens. initActivity wires the views, then
 * starts GetStatsNetworkOperation with the location, time zone and access token held by the
 * GlobalVars application object. On a 200 reply whose three sections all parse, the task stores
 * the StatsModel in GlobalVars, marks the You tab and puts a YouStatsFragment in the stats
 * container. Any other outcome shows the unable-to-connect dialog. Each tab's selected state lives
 * in its view tag, which the click listeners read and selectButton and deselectButton write.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.fragment.GlobalStatsFragment;
import com.dravavan.dinnercall.fragment.LocalStatsFragment;
import com.dravavan.dinnercall.fragment.YouStatsFragment;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.StatsModel;
import com.google.gson.Gson;

public class FamilyDinnerStatsActivity extends CustomActionBarActivity
{
    private ImageView mInfoImageView;
    private ImageView mStatImageView;
    private ImageView mPicturesImageView;
    private ImageView mLogMealImageView;
    private DisplayMetrics mDisplaymetrics;
    private TextView mToolBarTitle;

    private TextView mLocalButtonTextView;
    private TextView mYouButtonTextView;
    private TextView mGlobalButtonTextView;
    /**
     * Kept so onDestroy can cancel the request and dismiss its progress dialog. It is assigned in
     * initActivity, which onCreate always runs, so it is set before onDestroy can run.
     */
    private GetStatsNetworkOperation mStatsTask;

    /**
     * Each navigation listener opens one screen through Service.startActivity with the same null,
     * null, true arguments.
     */
    private final View.OnClickListener picturesImageViewClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Service.startActivity(FamilyDinnerStatsActivity.this, FamilyDinnerAlbumActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener logMealImageViewClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Service.startActivity(FamilyDinnerStatsActivity.this, FamilyDinnerLogMealActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener infoImageViewClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Service.startActivity(FamilyDinnerStatsActivity.this, FamilyDinnerInfoActivity.class, null, null, true);
        }
    };

    /**
     * The tag serves as the selected flag, and rounded_view means deselected. A tap on the tab
     * that is already selected fails the check and does nothing, so its fragment is not rebuilt. A
     * tap on a deselected tab selects it, deselects the other two and swaps in its own fragment.
     */
    private final View.OnClickListener localRadioButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds a boxed Integer set by selectButton or deselectButton, and the
            // resource id is autoboxed here, so Integer.equals compares the two values.
            if (mLocalButtonTextView.getTag().equals(R.drawable.rounded_view))
            {
                selectButton(mLocalButtonTextView);
                deselectButton(mYouButtonTextView);
                deselectButton(mGlobalButtonTextView);
                Service.replaceFragment(FamilyDinnerStatsActivity.this, R.id.stats_content, new LocalStatsFragment());
            }
        }
    };

    /**
     * Same pattern as the local tab, with the global tab selected and GlobalStatsFragment placed.
     */
    private final View.OnClickListener globalRadioButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mGlobalButtonTextView.getTag().equals(R.drawable.rounded_view))
            {
                selectButton(mGlobalButtonTextView);
                deselectButton(mLocalButtonTextView);
                deselectButton(mYouButtonTextView);
                Service.replaceFragment(FamilyDinnerStatsActivity.this, R.id.stats_content, new GlobalStatsFragment());
            }
        }
    };

    /**
     * Same pattern as the local tab, with the you tab selected and YouStatsFragment placed.
     */
    private final View.OnClickListener youRadioButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mYouButtonTextView.getTag().equals(R.drawable.rounded_view))
            {
                selectButton(mYouButtonTextView);
                deselectButton(mLocalButtonTextView);
                deselectButton(mGlobalButtonTextView);
                Service.replaceFragment(FamilyDinnerStatsActivity.this, R.id.stats_content, new YouStatsFragment());
            }
        }
    };

    /**
     * Each call builds a new Typeface from the app's assets. The tab labels share the regular face
     * and the toolbar title uses a bold face.
     */
    private void applyCustomFont()
    {
        mYouButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLocalButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mGlobalButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initActivity must run after setContentView, because every findViewById in it reads the
        // inflated layout.
        setContentView(R.layout.activity_stats);
        initActivity();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        System.gc();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A stats request still running is dropped, with its dialog, which belongs to this screen.
        mStatsTask.cancel(false);
        mStatsTask.mProgressDialog.dismiss();

        System.gc();
    }

    private void initActivity()
    {
        mDisplaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplaymetrics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mPicturesImageView = (ImageView) findViewById(R.id.albumImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        // The title constant is markup, rendered through Html.fromHtml.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25);

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        // Set on click listeners
        backImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        mInfoImageView.setOnClickListener(infoImageViewClick);
        mLogMealImageView.setOnClickListener(logMealImageViewClick);
        mPicturesImageView.setOnClickListener(picturesImageViewClick);

        // Radio-style stats buttons, all deselected initially
        mYouButtonTextView = (TextView) findViewById(R.id.youButtonTextView);
        // Each tab's tag must be set before any tap, because the listeners call getTag().equals on
        // it and a null tag would throw.
        mYouButtonTextView.setBackgroundResource(R.drawable.rounded_view);
        mYouButtonTextView.setTag(R.drawable.rounded_view);
        mYouButtonTextView.setOnClickListener(youRadioButtonClick);

        mLocalButtonTextView = (TextView) findViewById(R.id.nearbyButtonTextView);
        mLocalButtonTextView.setBackgroundResource(R.drawable.rounded_view);
        mLocalButtonTextView.setTag(R.drawable.rounded_view);
        mLocalButtonTextView.setOnClickListener(localRadioButtonClick);

        mGlobalButtonTextView = (TextView) findViewById(R.id.globallyButtonTextView);
        mGlobalButtonTextView.setBackgroundResource(R.drawable.rounded_view);
        mGlobalButtonTextView.setTag(R.drawable.rounded_view);
        mGlobalButtonTextView.setOnClickListener(globalRadioButtonClick);

        applyCustomFont();

        Service.refreshToken(FamilyDinnerStatsActivity.this);

        String accessToken = ((GlobalVars) getApplication()).getAccessToken();
        double longitude = ((GlobalVars) getApplication()).getLongitude();
        double latitude = ((GlobalVars) getApplication()).getLatitude();

        // The order must match the format in doInBackground: latitude, longitude, time zone,
        // token. %s on a double gives Double.toString, so a latitude of 40.5 becomes "40.5".
        String[] params = new String[]{String.format("%s", latitude), String.format("%s", longitude), String.format("%s", Service.getTimeZone()), accessToken};
        mStatsTask = new GetStatsNetworkOperation();
        // execute runs onPreExecute at once on this thread, so the progress dialog is already
        // showing before the navigation layout is set.
        mStatsTask.execute(params);

        // Navigation layout
        Service.setNavigationLayout(this, mLogMealImageView, mStatImageView, mInfoImageView, mPicturesImageView);

        // Validate if the network is available
        if (!Service.isNetworkAvailable(FamilyDinnerStatsActivity.this))
        {
            // With no network, showLoadingMessage runs after 100 ms through a main-thread Handler.
            // The stats request above has already been started either way.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showLoadingMessage();
                }
            }, 100);
        }
    }

    /**
     * deselectButton and selectButton keep tag, background and text colour in step. The listeners
     * read only the tag, so any new tab state must set the tag as well as the look.
     */
    private void deselectButton(TextView button)
    {
        button.setTag(R.drawable.rounded_view);
        button.setBackgroundResource(R.drawable.rounded_view);
        button.setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    private void selectButton(TextView button)
    {
        button.setTag(R.drawable.rounded_selected_radio_button);
        button.setBackgroundResource(R.drawable.rounded_selected_radio_button);
        button.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /**
     * Runs the stats GET off the main thread. Its params are latitude, longitude, time zone and
     * access token, in that order. The result is the HTTP code, or 0 when the call throws.
     */
    private class GetStatsNetworkOperation extends AsyncTask<String, String, Integer>
    {
        /**
         * Package-private so onDestroy can dismiss it. It is created in onPreExecute, which runs
         * inside execute in initActivity.
         */
        ProgressDialog mProgressDialog;
        private String receivedData;

        @Override
        protected void onPreExecute()
        {
            mProgressDialog = new ProgressDialog(FamilyDinnerStatsActivity.this);
            // Not cancelable, so back cannot close it. It stays until onPostExecute or onDestroy
            // dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            String baseURL = ((GlobalVars) getApplication()).getBaseURL();
            // The base URL is prefixed with nothing in between, so it must end with a path
            // separator for the endpoint name to join correctly.
            String url = String.format("%sfamily_dinners_stats?lat=%s&lng=%s&time_zone=%s&access_token=%s", baseURL, params[0], params[1], params[2], params[3]);
            Response responseObject;
            try
            {
                responseObject = NetworkHelper.performGetHttpsCall(FamilyDinnerStatsActivity.this, url);
            } catch (Exception execptionObject)
            {
                // A thrown call becomes code 0 with empty content, which onPostExecute sends to
                // its default branch.
                responseObject = new Response("", 0);
            }

            receivedData = responseObject.getContent();
            return responseObject.getCode();
        }

        @Override
        protected void onPostExecute(Integer value)
        {
            mProgressDialog.dismiss();
            // Any code other than 200 shows the unable-to-connect dialog.
            switch (value)
            {
                case 200:
                    try
                    {
                        Gson gson = new Gson();
                        // For well-formed JSON, Gson leaves any missing section null, which the
                        // check below catches. Malformed text throws and lands in the catch.
                        StatsModel mainModel = gson.fromJson(receivedData, StatsModel.class);
                        ((GlobalVars) getApplication()).setStatsModel(mainModel);
                        if (mainModel.getYou() == null || mainModel.getNearby() == null || mainModel.getGlobally() == null)
                        {
                            displayDialog();
                            // Leaves the switch, so the tab selection and fragment setup are
                            // skipped.
                            break;
                        }
                        // The You fragment replaces whatever the container holds, such as a fragment
                        // restored with a saved state, and the You tab is marked to match it.
                        // Until then all tabs are deselected, so an early tap replaces into the
                        // container.
                        selectButton(mYouButtonTextView);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.stats_content, new YouStatsFragment())
                                .commit();
                    } catch (Exception e)
                    {
                        displayDialog();
                    }
                    break;
                default:
                    displayDialog();
                    break;
            }
        }

        /**
         * runOnUiThread runs the runnable at once when called on the main thread, as it is from
         * onPostExecute.
         */
        private void displayDialog()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Service.displayDialog(FamilyDinnerStatsActivity.this, R.string.unable_to_connect);
                }
            });
        }
    }
}
