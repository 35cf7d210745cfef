/*
 * Resets a forgotten password in two steps: the entered email is sent to request_reset_password to
 * ask for a reset code, then the email, code and new password are posted to reset_password. Each
 * click handler validates its form fields first, then starts an AsyncTask. The task shows a
 * non-cancelable progress dialog, makes the HTTPS call off the main thread, and on the main thread
 * shows the message from the server's JSON reply or a generic error. Opening the screen records it
 * as the last closed activity in shared preferences, and the log-in link switches to
 * LogInActivity.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ResetPasswordActivity extends CustomActionBarActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mResetCodeEditText;
    private EditText mRetypePasswordEditText;

    private TextView mToolBarTitle;
    private TextView mPasswordResetTextView;
    private TextView mEnterYourEmailTextView;
    private TextView mGetResetCodeTextView;
    private TextView mSetNewPasswordTextView;
    private TextView mLoginTextView;

    private ImageButton mGetResetCodeImgB;
    private ImageButton mSetNewPasswordImgB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initActivity();

    }

    /**
     * Method to find and initialize layout components
     */
    private void initActivity(){

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mPasswordResetTextView = (TextView) findViewById(R.id.passwordResetTextView);
        mEnterYourEmailTextView = (TextView) findViewById(R.id.enterYourEmailTextView);
        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mGetResetCodeTextView = (TextView) findViewById(R.id.getResetCodeTextView);
        mResetCodeEditText = (EditText) findViewById(R.id.resetCodeEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mRetypePasswordEditText = (EditText) findViewById(R.id.retypePasswordEditText);
        mSetNewPasswordTextView = (TextView) findViewById(R.id.setNewPasswordTextView);
        mLoginTextView = (TextView) findViewById(R.id.logInTextView);
        mGetResetCodeImgB = (ImageButton) findViewById(R.id.getResetCodeImageButton);
        mSetNewPasswordImgB = (ImageButton) findViewById(R.id.setNewPasswordImageButton);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        // The title comes from GlobalVars.DC_TITLE and is parsed as HTML, so markup in it is
        // rendered rather than shown as text.
        mToolBarTitle.setText( Html.fromHtml( GlobalVars.DC_TITLE ) );

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        // The toolbar's back image is replaced with the logo and given no click listener here, so
        // on this screen it does not act as a back button.
        backImageView.setImageResource(R.drawable.ic_dinnercall_logo);

        mGetResetCodeImgB.setOnClickListener( mRequestCodeEventClick );
        mSetNewPasswordImgB.setOnClickListener( mResetPasswordEventClick );
        mLoginTextView.setOnClickListener( mLoginEventClick );

        // This is stored on every creation, so shared preferences record this screen as the last
        // one opened.
        Service.saveDataInSharedPreferences("last_closed_activity", "reset_password_activity", ResetPasswordActivity.this);

        applyCustomFont();
    }

    /**
     * Method to apply custom font to text components
     */
    private void applyCustomFont() {

        mPasswordResetTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mEnterYourEmailTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mEmailEditText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mGetResetCodeTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mResetCodeEditText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mPasswordEditText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mRetypePasswordEditText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mSetNewPasswordTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mLoginTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Bold.ttf"));

    }

    /**
     * Encodes a value for use in a URL query string
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On this path the raw, unencoded value is returned instead of failing the request.
            return value;
        }
    }

    /**
     * Listener for Get Reset Code button
     */
    private View.OnClickListener mRequestCodeEventClick = new View.OnClickListener() {

        public void onClick(View v) {
            String email = mEmailEditText.getText().toString();
            // The empty case is checked before the format check, so each case gets its own dialog
            // text.
            if (!email.equals("")) {
                if (Service.isValidEmail(email)) {
                    RequestResetPassword requestResetPassword = new RequestResetPassword();
                    requestResetPassword.execute(email);

                } else {
                    Service.displayDialog(ResetPasswordActivity.this, R.string.invalid_email);
                }
            } else {
                Service.displayDialog(ResetPasswordActivity.this,"Please enter an email");
            }

        }

    };

    /**
     * Listener for Set New Password button
     */
    private View.OnClickListener mResetPasswordEventClick = new View.OnClickListener() {

        public void onClick(View v) {

            String email = mEmailEditText.getText().toString();
            String resetCode = mResetCodeEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();
            String retypePassword = mRetypePasswordEditText.getText().toString();

            // All four fields are required before any other check runs.
            if (email.equals("") || resetCode.equals("") || password.equals("") || retypePassword.equals("")) {
                Service.displayDialog(ResetPasswordActivity.this, R.string.fill_form);
            } else {

                if( Service.isValidEmail(email) ) {
                    // Minimum length is four characters: "abcd" passes, while "abc" shows the
                    // password_must_be dialog.
                    if (password.length() >= 4) {
                        // The match is checked only after the length, so a short mismatched pair
                        // reports the length rule.
                        if (password.equals(retypePassword)) {

                            ResetPassword resetPassword = new ResetPassword();
                            // The argument order must match the indices read in doInBackground:
                            // email, reset code, then new password.
                            resetPassword.execute(email,resetCode,password);

                        } else {
                            Service.displayDialog(ResetPasswordActivity.this, R.string.password_not_match);
                        }
                    } else {
                        Service.displayDialog(ResetPasswordActivity.this, R.string.password_must_be);
                    }
                } else {
                    Service.displayDialog(ResetPasswordActivity.this, R.string.invalid_email);
                }

            }

        }

    };

    /**
     * Listener for Login button
     */
    private final View.OnClickListener mLoginEventClick = new View.OnClickListener() {

        public void onClick(View v) {
            Service.startActivity(ResetPasswordActivity.this, LogInActivity.class, null, null, true);
        }

    };

    /**
     * Class for password reset server JSON response
     */
    class ResetResponse {
        /**
         * Gson fills these fields by name from the JSON keys "message" and "success"; only the
         * message is read in this class.
         */
        private String message;
        private boolean success;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Async class for requesting a password reset code
     */
    private class RequestResetPassword extends AsyncTask<String, String, Integer> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the main
         * thread.
         */
        private ProgressDialog mProgressDialog;
        /**
         * Holds the response body for onPostExecute, since doInBackground returns only the status
         * code.
         */
        private String mReceivedData;

        protected void onPreExecute() {
            super.onPreExecute();

            //Create a new progress dialog
            mProgressDialog = new ProgressDialog(ResetPasswordActivity.this);

            //Set the progress dialog to not be cancelable
            mProgressDialog.setCancelable(false);
            // Being non-cancelable, the dialog blocks input until onPostExecute dismisses it.
            mProgressDialog.setMessage("Loading...");

            //Display the progress dialog
            mProgressDialog.show();

        }

        protected Integer doInBackground(String... params) {

            String url = String.format("%srequest_reset_password?email=%s",
                    ((GlobalVars)getApplication()).getBaseURL(),encodeQueryValue(params[0]));

            Response responseWrapper = null;

            try {
                // Any exception becomes code 0 with empty content, which onPostExecute routes to
                // the generic error dialog.
                responseWrapper = NetworkHelper.performGetHttpsCall(ResetPasswordActivity.this, url);
            }
            catch (Exception e) {
                responseWrapper = new Response("", 0);
            }

            mReceivedData = responseWrapper.getContent();

            return responseWrapper.getCode();
        }

        protected void onPostExecute(Integer value) {

            mProgressDialog.dismiss();

            // Bodies with status 200 and 404 are both parsed, and their message is shown; any
            // other code, including 0, shows the generic error.
            if (value == 200 || value == 404) {
                try {
                    Gson gson = new Gson();
                    // An unparsable body makes Gson throw, and an empty one yields null so that
                    // getMessage throws; the catch below turns both into the generic error.
                    ResetResponse resetResponse = gson.fromJson(mReceivedData, ResetResponse.class);
                    Service.displayDialog(ResetPasswordActivity.this, resetResponse.getMessage());
                } catch (Exception e) {
                    Service.displayDialog(ResetPasswordActivity.this, R.string.an_error_occurred_try_again);
                }
            }
            else {
                Service.displayDialog(ResetPasswordActivity.this, R.string.an_error_occurred_try_again);
            }
        }

    }

    /**
     * Async class for reset password
     */
    private class ResetPassword extends AsyncTask<String, String, Integer> {

        private ProgressDialog mProgressDialog;
        private String mReceivedData;

        protected void onPreExecute() {
            super.onPreExecute();

            //Create a new progress dialog
            mProgressDialog = new ProgressDialog(ResetPasswordActivity.this);

            //Set the progress dialog to not be cancelable
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");

            //Display the progress dialog
            mProgressDialog.show();

        }

        protected Integer doInBackground(String... params) {

            // The code and the new password travel in the POST body, not in the URL.
            String url = String.format("%sreset_password", ((GlobalVars)getApplication()).getBaseURL());
            // These keys form the POST body passed to performPostHttpsCall.
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", params[0]);
            parameters.put("reset_token", params[1]);
            parameters.put("new_password", params[2]);

            Response responseWrapper = null;

            try {
                responseWrapper = NetworkHelper.performPostHttpsCall(ResetPasswordActivity.this, url, parameters);
            }
            catch (Exception e) {
                // As in the request task, a failed call becomes code 0 with empty content.
                responseWrapper = new Response("", 0);
            }

            mReceivedData = responseWrapper.getContent();

            return responseWrapper.getCode();
        }

        protected void onPostExecute( Integer value ) {

            mProgressDialog.dismiss();

            // Unlike the code request, 403 is also accepted here, and its JSON message is shown to
            // the user.
            if( value == 200 || value == 404 || value == 403 ) {
                try {
                    Gson gson = new Gson();
                    ResetResponse resetResponse = gson.fromJson(mReceivedData, ResetResponse.class);
                    Service.displayDialog(ResetPasswordActivity.this, resetResponse.getMessage());
                } catch (Exception e) {
                    Service.displayDialog(ResetPasswordActivity.this, R.string.an_error_occurred_try_again);
                }
            }
            else {
                Service.displayDialog(ResetPasswordActivity.this, R.string.an_error_occurred_try_again);
            }
        }

    }

}
