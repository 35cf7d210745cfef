/*
 * Drives sign-in by email and password or through Facebook, and both paths end in the same
 * two-step server exchange. A button handler gathers credentials into activity fields. These are
 * either the typed fields, or the email, token and user id from a Facebook Graph request. The
 * handler then starts GetAccessKeys with a type of "password" or "facebook". That task fetches
 * client keys, stores them in shared preferences and chains into GetPasswordAuthorization or
 * GetFacebookAuthorization, passing a positional string array. The authorization task saves the
 * returned tokens and user details, cancels sign-up notifications, sets analytics identities and
 * opens the default screen, while one ProgressDialog shown by the first task stays up across the
 * whole chain.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.dravavan.dinnercall.model.AccessKeysModel;
import com.dravavan.dinnercall.model.AccountFacebookModel;
import com.dravavan.dinnercall.model.AuthorisationResponse;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.receiver.SignUpAlarmReceiver;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import io.branch.referral.Branch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Screen holding both login paths; the credential fields below are written by click handlers or
 * the Facebook callback and read later by the background tasks, so they must be set before
 * GetAccessKeys runs.
 */
public class LogInActivity extends CustomActionBarActivity {
    private EditText mUserEditText;
    private EditText mPasswordEditText;
    private TextView mResetPasswordTextView;
    private ImageButton mPasswordLogInImageButton;
    private ImageButton mFacebookLoginImageButton;
    /**
     * Copied from the text fields on each password login click; GetAccessKeys reads both in
     * onPostExecute to build the password grant, and mUserName is later stored as the user email
     * and Branch identity.
     */
    private String mUserName;
    private String mPassword;
    /**
     * Filled only in the Facebook Graph callback; used by the facebook grant request and saved as
     * the user email after a successful authorization.
     */
    private String mEmail;
    private String mFBToken;
    private String mFBUserId;
    private TextView mSignUpTextView;
    private TextView mLogInTextView;
    private TextView mLoginFBTextView;
    private TextView mOrTextView;
    private TextView mLogInTitleTextView;
    /**
     * Created anew on every Facebook button click and null until then; onActivityResult forwards
     * results to it so the registered callback runs.
     */
    private CallbackManager mCallbackManager;
    /**
     * Shared by the task chain: created and shown in GetAccessKeys.onPreExecute, then dismissed
     * either on a failed key fetch or in the authorization task's onPostExecute, so it stays
     * visible across both network calls.
     */
    ProgressDialog mProgressDialog;
    private TextView mToolBarTitle;


    private View.OnClickListener mPasswordLogInEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUserName = mUserEditText.getText().toString();
            mPassword = mPasswordEditText.getText().toString();
            // Validation happens before any network call: both fields must be non-empty, then the
            // user field must pass the email check. For example, user "bob" with a password shows
            // the invalid email dialog, while an empty password shows the required-fields dialog
            // whatever the user text is.
            if (!mUserName.equals("") && !mPassword.equals("")) {
                if (Service.isValidEmail(mUserName)) {
                    GetAccessKeys getAccessKeys = new GetAccessKeys("password");
                    getAccessKeys.execute();
                } else {
                    Service.displayDialog(LogInActivity.this, R.string.invalid_email);
                }
            } else {
                Service.displayDialog(LogInActivity.this, R.string.login_password_required);
            }
        }
    };


    /**
     * Launch sign up activity
     */
    private final View.OnClickListener mSignUpEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(LogInActivity.this, SignUpOptionsActivity.class,
                    null, null, true);
        }
    };


    /**
     * Launch Reset Password event
     */
    private final View.OnClickListener mResetPasswordEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(LogInActivity.this, ResetPasswordActivity.class,
                    null, null, true);
        }
    };

    /**
     * Provide facebook login
     */
    private View.OnClickListener mFacebookLogInEventClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // already logged in Facebook
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // Logging out any existing Facebook session makes the login below start fresh, so the
            // callback receives a new LoginResult and permission set.
            if (accessToken != null) {
                LoginManager.getInstance().logOut();
            }

            // create the callback manager used by the facebook sdk
            mCallbackManager = CallbackManager.Factory.create();

            // register callback for facebook login
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            // The Graph request is only issued when the granted permissions
                            // include email, since the facebook grant sends an email address; a
                            // user who declines it gets the email-unavailable dialog instead.
                            if (AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                // Any failure while mapping the Graph response, such
                                                // as a missing JSON body, lands in the catch and
                                                // shows a retry dialog instead of starting the key
                                                // fetch.
                                                try {
                                                    Gson gson = new Gson();
                                                    AccountFacebookModel userFB = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);
                                                    mEmail = userFB.getEmail();
                                                    // The token and user id come from the current
                                                    // AccessToken rather than the Graph JSON, so only
                                                    // the email is taken from the response.
                                                    mFBToken = AccessToken.getCurrentAccessToken().getToken();
                                                    mFBUserId = AccessToken.getCurrentAccessToken().getUserId();
                                                    GetAccessKeys getAccessKeys = new GetAccessKeys("facebook");
                                                    getAccessKeys.execute();
                                                } catch (Exception e) {
                                                    // unable to get details
                                                    Service.displayDialog(LogInActivity.this, R.string.an_error_occurred_try_login);
                                                }
                                            }
                                        });
                                Bundle parameters = new Bundle();
                                // Limits the Graph response to id, name and email; email is only
                                // present when that permission was granted.
                                parameters.putString("fields", "id,name,email");
                                request.setParameters(parameters);
                                request.executeAsync();
                            } else {
                                Service.displayDialog(LogInActivity.this, R.string.email_unavailable_log_in);
                            }
                        }

                        // Cancelling the Facebook dialog and a Facebook error both end in the same
                        // email-unavailable dialog, and neither starts a network task.
                        @Override
                        public void onCancel() {
                            // user cancelled permission
                            Service.displayDialog(LogInActivity.this, R.string.email_unavailable_log_in);
                        }

                        // unable to open facebook and provide email address. Unable to use fb connect
                        @Override
                        public void onError(FacebookException exception) {
                            Service.displayDialog(LogInActivity.this, R.string.email_unavailable_log_in);
                        }

                    });

            // The login result is not returned here; it arrives through onActivityResult, which
            // hands it to mCallbackManager and so to the callback registered above.
            Collection<String> readPermissions = Arrays.asList("public_profile", "email");
            Collection<String> writePermissions = Arrays.asList("publish_actions");
            LoginManager.getInstance().logInWithReadPermissions(LogInActivity.this, readPermissions);
            LoginManager.getInstance().logInWithPublishPermissions(LogInActivity.this, writePermissions);
        }
    };


    /**
     * First network step for both login types. mType selects both the type value in the
     * api_client_keys query and which authorization task is chained after a successful response.
     */
    private class GetAccessKeys extends AsyncTask<String, String, Integer> {
        private String mType;
        private String mReceivedData;

        public GetAccessKeys(String type) {
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog replaces the shared field on each run; failures from show() are
            // swallowed so the task still proceeds without a visible dialog.
            mProgressDialog = new ProgressDialog(LogInActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            try {
                mProgressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Builds the URL from the application's base URL; for mType "facebook" the path part
            // reads api_client_keys?type=facebook&name=android.
            String urlString = String.format(
                    "%sapi_client_keys?type=%s&name=android",
                    ((GlobalVars) getApplication()).getBaseURL(), mType);
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(LogInActivity.this, urlString);
            } catch (Exception e) {
                // A thrown network error is mapped to code 0 with empty content, which
                // onPostExecute treats like any non-200 code and reports as unable to connect.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Only 200 continues the chain; on every other path the dialog is dismissed here
            // because no further task will run to dismiss it.
            switch (responseCode) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        AccessKeysModel accessKeysResponse = gson.fromJson(mReceivedData, AccessKeysModel.class);
                        // Both keys must be non-empty to continue; they are persisted before
                        // chaining so later requests can read them from shared preferences.
                        if (!"".equals(accessKeysResponse.getPublic_id()) && !"".equals(accessKeysResponse.getSecret_id())) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("public_id", accessKeysResponse.getPublic_id());
                            editor.putString("secret_id", accessKeysResponse.getSecret_id());
                            editor.commit();

                            if (mType.equals("password")) {
                                // Array positions are fixed: grant type, client id, client secret,
                                // login, password, matching params[0] to params[4] in
                                // GetPasswordAuthorization.
                                String[] passwordAuthParams = {"http://platform.local/grants/fosuser_password", accessKeysResponse.getPublic_id(), accessKeysResponse.getSecret_id(), mUserName, mPassword};
                                GetPasswordAuthorization getPasswordAuthorization = new GetPasswordAuthorization();
                                getPasswordAuthorization.execute(passwordAuthParams);
                            } else if (mType.equals("facebook")) {
                                // Six positional values, the last three being email, Facebook user
                                // id and token, matching params[3] to params[5] in
                                // GetFacebookAuthorization.
                                String[] facebookAuthParams = {"http://platform.local/grants/fosuser_facebook", accessKeysResponse.getPublic_id(), accessKeysResponse.getSecret_id(), mEmail, mFBUserId, mFBToken};
                                GetFacebookAuthorization getFacebookAuthorization = new GetFacebookAuthorization();
                                getFacebookAuthorization.execute(facebookAuthParams);
                            }

                        } else {
                            mProgressDialog.dismiss();
                            Service.displayDialog(LogInActivity.this, R.string.unable_to_connect);
                        }
                    } catch (Exception e) {
                        mProgressDialog.dismiss();
                        Service.displayDialog(LogInActivity.this, R.string.unable_to_connect);
                    }
                    break;
                default:
                    mProgressDialog.dismiss();
                    Service.displayDialog(LogInActivity.this, R.string.unable_to_connect);
                    break;
            }
        }
    }

    /**
     * Second step of password login: posts the grant to the token URL and, on 200, records the
     * session and moves to the default activity.
     */
    private class GetPasswordAuthorization extends AsyncTask<String, String, Integer> {
        private String mReceivedData;

        @Override
        protected Integer doInBackground(String... params) {
            // params must hold at least five entries in the order built by GetAccessKeys, or
            // indexing throws an ArrayIndexOutOfBoundsException in the background thread.
            String urlString = ((GlobalVars) getApplication()).tokenURL;
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("grant_type", params[0]);
            parameters.put("client_id", params[1]);
            parameters.put("client_secret", params[2]);
            parameters.put("login", params[3]);
            parameters.put("password", params[4]);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(LogInActivity.this, urlString, parameters);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Dismissed before the switch because this task ends the chain on every outcome.
            mProgressDialog.dismiss();
            // 200 means success, 400 is read as rejected credentials, and anything else, including
            // the 0 produced by a thrown exception, shows the connection error.
            switch (responseCode) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        // If parsing or any later step throws, the catch shows the
                        // invalid-credentials dialog, so a malformed 200 body is reported the same
                        // way as a rejected login.
                        AuthorisationResponse authorizationKeysResponse = gson.fromJson(mReceivedData, AuthorisationResponse.class);
                        Service.saveLoginData(LogInActivity.this,
                                authorizationKeysResponse.getAccess_token(),
                                authorizationKeysResponse.getExpires_in(),
                                authorizationKeysResponse.getToken_type(),
                                authorizationKeysResponse.getScope(),
                                authorizationKeysResponse.getRefresh_token());
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores the typed email, clears the stored password and records
                        // "password" as the connection type; the deep link, referrer and reward
                        // rule entries are reset to empty.
                        editor.putString("user_email", mUserName);
                        editor.putString("password", "");
                        editor.putString("connection_type", "password");
                        editor.putString("deep_link", "");
                        editor.putString("referrer", "");
                        editor.putString("reward_rule", "");
                        editor.commit();

                        // Cancel any scheduled sign up notifications
                        if (Service.getFromSharedPreferences(LogInActivity.this, "show_sign_up_notification").equals("true")) {
                            // The alarm is only cancelled while the flag reads "true", and the
                            // flag is then set to "false" so later logins skip this step.
                            Service.cancelAlarm(LogInActivity.this, SignUpAlarmReceiver.class);
                            Service.saveDataInSharedPreferences("show_sign_up_notification", "false", LogInActivity.this);
                        }

                        // setting the identity of user for Branch
                        Branch branch = Branch.getInstance();
                        branch.setIdentity(mUserName); // user email address

                        // create a countly profile
                        Service.createCountlyProfile(LogInActivity.this);

                        // get user's preferences
                        Service.getUserSettings(LogInActivity.this);

                        // move to default activity
                        Service.startDefaultActivity(LogInActivity.this);
                    } catch (Exception e) {
                        Service.displayDialog(LogInActivity.this, R.string.invalid_credentials);
                    }
                    break;
                case 400:
                    Service.displayDialog(LogInActivity.this, R.string.invalid_credentials);
                    break;
                default:
                    Service.displayDialog(LogInActivity.this, R.string.unable_to_connect);
                    break;
            }
        }
    }

    /**
     * Facebook counterpart of GetPasswordAuthorization: same token URL and response handling, but
     * it sends email, fb_id and token instead of login and password.
     */
    private class GetFacebookAuthorization extends AsyncTask<String, String, Integer> {
        private String mReceivedData;

        @Override
        protected Integer doInBackground(String... params) {
            // Expects six params in the order built by GetAccessKeys; fewer entries make the
            // indexing below throw.
            String urlString = ((GlobalVars) getApplication()).tokenURL;
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("grant_type", params[0]);
            parameters.put("client_id", params[1]);
            parameters.put("client_secret", params[2]);
            parameters.put("email", params[3]);
            parameters.put("fb_id", params[4]);
            parameters.put("token", params[5]);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(LogInActivity.this, urlString, parameters);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Dismissed first because this is the last step of the Facebook chain whatever the
            // response code.
            mProgressDialog.dismiss();
            switch (responseCode) {
                case 200:
                    Gson gson = new Gson();
                    try {
                        // As in the password task, a parse failure or any exception in the
                        // follow-up steps is reported as invalid credentials rather than a
                        // connection error.
                        AuthorisationResponse authorizationKeysResponse = gson.fromJson(mReceivedData, AuthorisationResponse.class);
                        Service.saveLoginData(LogInActivity.this,
                                authorizationKeysResponse.getAccess_token(),
                                authorizationKeysResponse.getExpires_in(),
                                authorizationKeysResponse.getToken_type(),
                                authorizationKeysResponse.getScope(),
                                authorizationKeysResponse.getRefresh_token());
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("user_email", mEmail);
                        editor.putString("password", "");
                        editor.putString("connection_type", "facebook");
                        // Besides the entries shared with password login, a Facebook login also
                        // records that the Facebook permission was asked for.
                        editor.putString("asked_for_facebook_permission", "true");
                        editor.putString("deep_link", "");
                        editor.putString("referrer", "");
                        editor.putString("reward_rule", "");
                        editor.commit();

                        // removing scheduled sign up notifications
                        if (Service.getFromSharedPreferences(LogInActivity.this, "show_sign_up_notification").equals("true")) {
                            Service.cancelAlarm(LogInActivity.this, SignUpAlarmReceiver.class);
                            Service.saveDataInSharedPreferences("show_sign_up_notification", "false", LogInActivity.this);
                        }

                        // setting the identity of user for Branch
                        Branch branch = Branch.getInstance();
                        branch.setIdentity(mEmail); // user email address

                        // create a countly profile
                        Service.createCountlyProfile(LogInActivity.this);

                        // get user's preferences
                        Service.getUserSettings(LogInActivity.this);

                        // move to default activity
                        Service.startDefaultActivity(LogInActivity.this);
                    } catch (Exception e) {
                        Service.displayDialog(LogInActivity.this, R.string.invalid_credentials);
                    }

                    break;
                case 400:
                    Service.displayDialog(LogInActivity.this, R.string.invalid_credentials);
                    break;
                default:
                    Service.displayDialog(LogInActivity.this, R.string.unable_to_connect);
                    break;
            }
        }
    }

    /**
     * Handle the response received from Facebook
     *
     * @param data        facebook payload
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding is skipped until the Facebook button has created mCallbackManager, so before
        // that only the superclass sees activity results.
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Invoke when activity launches and calling initialize members
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the layout and handlers are set up, so
        // LoginManager and AccessToken are ready when the Facebook button is tapped.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_log_in);
        initActivity();
        applyCustomFont();
    }

    /**
     * Initialize members
     */
    private void initActivity() {
        // Initializing members
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mUserEditText = (EditText) findViewById(R.id.userEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mPasswordLogInImageButton = (ImageButton) findViewById(R.id.logInImageButton);
        mLogInTitleTextView = (TextView) findViewById(R.id.logInTitleTextView);
        mSignUpTextView = (TextView) findViewById(R.id.signUPTextView);
        mResetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);
        mLogInTextView = (TextView) findViewById(R.id.logInTextView);
        mLoginFBTextView = (TextView) findViewById(R.id.loginFBTextView);
        mOrTextView = (TextView) findViewById(R.id.orTextView);
        mFacebookLoginImageButton = (ImageButton) findViewById(R.id.logInFBImageButton);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        // Changing the title of the activity in toolbar
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));

        // The toolbar's back image view is reused to show the app logo on this screen.
        final ImageView titleImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        titleImageView.setImageResource(R.drawable.ic_dinnercall_logo);


        // Initializing event handlers
        mPasswordLogInImageButton.setOnClickListener(mPasswordLogInEventClick);
        // Listeners are attached only after every view is looked up, since the handlers read the
        // fields assigned above.
        mFacebookLoginImageButton.setOnClickListener(mFacebookLogInEventClick);
        mSignUpTextView.setOnClickListener(mSignUpEventClick);
        mResetPasswordTextView.setOnClickListener(mResetPasswordEventClick);

        // remember the last activity
        Service.saveDataInSharedPreferences("last_closed_activity", "log_in_activity", LogInActivity.this);
    }

    /**
     * Applying custom Font to various text views
     */
    private void applyCustomFont() {
        // Each view gets its own Typeface loaded from assets; all use the regular face except the
        // toolbar title, which uses the bold one.
        mUserEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPasswordEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSignUpTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLogInTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLogInTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLoginFBTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mOrTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mResetPasswordTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }
}
