/*
 * Collects a feedback message with a name, an email and a section picked from a fixed list, and
 * POSTs it to submit_feedback under the base URL from GlobalVars. initActivity wires a right-side
 * navigation drawer, prefills name and email from shared preferences, links the privacy and terms
 * pages to an external viewer, and fills the spinner. The confirm button checks the form and
 * starts SendFeedbackNetworkTask. A successful reply closes the screen with a toast; other
 * outcomes keep the form. Countly is told when the activity starts and stops, and the screen view
 * and link taps are recorded through Service.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.adapter.SpinnerArrayAdapter;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.SuccessResponseModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class FeedbackActivity extends CustomActionBarActivity
{
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationItemAdapter navigationAdapter;
    private String mBaseURL;
    private EditText mEmailEditText;
    private EditText mCommentEditText;
    private Spinner mSectionSpinner;
    private ImageButton mConfirmImageButton;
    private TextView mTermsOfServiceTextView;
    private TextView mPrivacyTextView;
    private TextView mTitleTextView;
    private TextView mToolBarTitle;
    private TextView mConfirmTextView;
    private EditText mNameEditText;

    /**
     * Filled by fillSpinner. Index i holds the label shown at spinner position i, and the confirm
     * handler sends that label as the section.
     */
    private ArrayList<String> mSectionSpinnerList;

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is already
     * closed. The toolbar menu icon toggles the same drawer.
     */
    @Override
    public void onBackPressed()
    {
        // Navigation drawer visible, close it
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        else
            super.onBackPressed();
    }

    private void createNavigationDrawer()
    {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, Gravity.END);

        // The adapter gets its items from Service.getNavigationDrawerListItems and is handed the
        // drawer layout as well.
        navigationAdapter = new NavigationItemAdapter(this, Service.getNavigationDrawerListItems(this), mDrawerLayout);
        mDrawerList.setAdapter(navigationAdapter);
    }

    private View.OnClickListener mConfirmButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // Only empty text is rejected, so a field holding just spaces passes, and the email
            // text is not checked for format here.
            if (!mEmailEditText.getText().toString().equals("") && !mCommentEditText.getText().toString().equals("") && !mNameEditText.getText().toString().equals(""))
            {
                // The order must match the map keys in doInBackground: email, message, section,
                // name, token. With spinner position 2, the section sent is "DinnerBucks
                // questions".
                String[] params = new String[]{mEmailEditText.getText().toString(),
                        mCommentEditText.getText().toString(),
                        mSectionSpinnerList.get(mSectionSpinner.getSelectedItemPosition()),
                        mNameEditText.getText().toString(), ((GlobalVars) getApplication()).getAccessToken()};

                // An AsyncTask instance can execute only once, so each tap builds a new task. Its
                // non-cancelable dialog covers the form while the request runs.
                SendFeedbackNetworkTask sendFeedbackNetworkTask = new SendFeedbackNetworkTask();
                sendFeedbackNetworkTask.execute(params);
            } else
            {
                Service.displayDialog(FeedbackActivity.this, "Please complete the form!");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_feedback);
        // applyCustomFont must follow initActivity, because the views it styles are found there.
        initActivity();
        applyCustomFont();
    }

    private void initActivity()
    {
        // Record screen view
        Service.recordView("Help & Support Screen", this);

        // Create navigation drawer
        createNavigationDrawer();

        // Read once here. The send task builds its URL from this field.
        mBaseURL = ((GlobalVars) getApplication()).getBaseURL();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mCommentEditText = (EditText) findViewById(R.id.commentEditText);
        mSectionSpinner = (Spinner) findViewById(R.id.sectionSpinner);
        mConfirmImageButton = (ImageButton) findViewById(R.id.confirmImageButton);
        mTermsOfServiceTextView = (TextView) findViewById(R.id.termsOfServiceTextView);
        mPrivacyTextView = (TextView) findViewById(R.id.privacyTextView);
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mConfirmTextView = (TextView) findViewById(R.id.confirmTextView);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);

        // Set the toolbar icons
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        final ImageView navigationDrawerImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        // The back icon and back title are hidden, so the screen is left by system back or through
        // the drawer.
        backImageView.setVisibility(View.GONE);
        final TextView backTextView = (TextView) toolbar.findViewById(R.id.backTitleTextView);
        backTextView.setVisibility(View.GONE);

        mToolBarTitle.setTextSize(25);
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));
        navigationDrawerImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigation drawer visible, close it
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else // Navigation drawer close, open it
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        // The name is always set, even to an empty stored value, while the email is set only when
        // one is stored. The equals checks need Service.getFromSharedPreferences to return
        // non-null.
        mNameEditText.setText(Service.getFromSharedPreferences(this, "first_name"));

        if (!Service.getFromSharedPreferences(FeedbackActivity.this, "user_email").equals(""))
        {
            mEmailEditText.setText(Service.getFromSharedPreferences(FeedbackActivity.this, "user_email"));
        }

        mPrivacyTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mealapp.example/privacy.html"));

                //
                // Verify that the intent will resolve to an activity
                //
                if (Service.isIntentSafe(FeedbackActivity.this, intent))
                {
                    // The event is recorded only when a handler exists and the page is actually
                    // opened.
                    Service.setCountlyEvent("pirvacypolicy", FeedbackActivity.this);
                    startActivity(intent);
                }
                else
                    Toast.makeText(FeedbackActivity.this, "No app found to handle this action!", Toast.LENGTH_LONG).show();
            }
        });

        mTermsOfServiceTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mealapp.example/terms.html"));

                //
                // Verify that the intent will resolve to an activity
                //
                if (Service.isIntentSafe(FeedbackActivity.this, intent))
                {
                    // The event is recorded only when a handler exists and the page is actually
                    // opened.
                    Service.setCountlyEvent("termsofservice", FeedbackActivity.this);
                    startActivity(intent);
                }
                else
                    Toast.makeText(FeedbackActivity.this, "No app found to handle this action!", Toast.LENGTH_LONG).show();
            }
        });

        mConfirmImageButton.setOnClickListener(mConfirmButtonClick);

        // Must run before any confirm tap, which reads mSectionSpinnerList. Here it runs during
        // onCreate.
        fillSpinner();

        // Focus goes to the comment when a name is already stored, and to the name field
        // otherwise.
        if (!Service.getFromSharedPreferences(this, "first_name").equals(""))
        {
            mCommentEditText.requestFocus();
        } else
        {
            mNameEditText.requestFocus();
        }
    }

    private void applyCustomFont()
    {
        mEmailEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mNameEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCommentEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mConfirmTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPrivacyTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTermsOfServiceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Paired with onStart so Countly sees each visible period of this screen.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Countly.sharedInstance().onStart(this);
    }

    private void fillSpinner()
    {
        // List order fixes the spinner positions. With no choice made, position 0 is selected and
        // "Request a grocery location" is sent.
        mSectionSpinnerList = new ArrayList<>();

        mSectionSpinnerList.add("Request a grocery location");
        mSectionSpinnerList.add("Complement a grocery location");
        mSectionSpinnerList.add("DinnerBucks questions");
        mSectionSpinnerList.add("Payment issues and options");
        mSectionSpinnerList.add("Account balance");
        mSectionSpinnerList.add("Automatic reload");
        mSectionSpinnerList.add("Profile settings");
        mSectionSpinnerList.add("Food quality");
        mSectionSpinnerList.add("Grocery service");
        mSectionSpinnerList.add("App glitches and bugs");

        // Initializing an ArrayAdapter
        SpinnerArrayAdapter customArrayAdapter = new SpinnerArrayAdapter(
                this,
                R.layout.row_spinner_feedback,
                mSectionSpinnerList
        );
        mSectionSpinner.setAdapter(customArrayAdapter);

    }

    private class SendFeedbackNetworkTask extends AsyncTask<String, Void, Integer>
    {
        ProgressDialog mProgressDialog;
        private String mReceivedData;

        /**
         * The dialog is built in the constructor, which runs in the click handler on the main
         * thread.
         */
        public SendFeedbackNetworkTask()
        {
            mProgressDialog = new ProgressDialog(FeedbackActivity.this);
        }

        @Override
        protected void onPreExecute()
        {
            // Not cancelable, so the user cannot dismiss it and resubmit while the request is
            // pending.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            Response responseObject;
            // mBaseURL is prefixed with nothing in between, so it must end with a path separator.
            String url = String.format("%ssubmit_feedback", mBaseURL);
            // The keys are the form fields posted to the server, filled from params in the order
            // set by the confirm handler.
            HashMap<String, String> map = new HashMap<>();
            map.put("email", params[0]);
            map.put("message", params[1]);
            map.put("section", params[2]);
            map.put("name", params[3]);
            map.put("access_token", params[4]);
            try
            {
                responseObject = NetworkHelper.performPostHttpsCall(FeedbackActivity.this, url, map);
            } catch (Exception execptionObject)
            {
                // A thrown call becomes code 0 with empty content, which onPostExecute handles in
                // its default branch.
                responseObject = new Response("", 0);
            }

            mReceivedData = responseObject.getContent();
            return responseObject.getCode();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Dismissed before any branch, so no outcome leaves the dialog open.
            mProgressDialog.dismiss();
            switch (result)
            {
                // A failed call, code 0 or any other code that is not 200, closes the progress
                // dialog and says so. The form keeps its input.
                default:
                    Service.displayDialog(FeedbackActivity.this, R.string.unable_to_connect_try_again);
                    break;
                case 200:
                    // A body that fails to parse is swallowed: no message, form kept.
                    try
                    {
                        Gson gson = new Gson();
                        SuccessResponseModel responseModel = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                        // Only an explicit success flag closes the screen. A false flag keeps the
                        // form so the user can correct it.
                        if (responseModel.isSuccess())
                        {
                            // finish only schedules the close and returns, so the toast and event
                            // calls after it still run.
                            FeedbackActivity.this.finish();
                            Toast.makeText(FeedbackActivity.this, "message submitted!", Toast.LENGTH_SHORT).show();
                            Service.setCountlyEvent("submitfeedback", FeedbackActivity.this);
                        } else
                        {
                            // The form and its input stay on screen for another try.
                            Toast.makeText(FeedbackActivity.this, "failed operation, verify your data", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e)
                    {
                    }
                    break;
            }
        }
    }
}
