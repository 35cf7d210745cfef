/*
 * Runs the sign-up screen, offering two account-creation chains that each end with the user logged
 * in and the default activity started. The password chain checks the zip code, registers the email
 * and password, fetches client keys, exchanges the credentials for tokens and optionally posts a
 * referral. The Facebook chain logs in through the Facebook SDK, reads the profile, registers it,
 * fetches client keys and exchanges the Facebook identity for tokens. Each step is an AsyncTask
 * whose onPostExecute starts the next one, so every step runs only after the previous one
 * succeeds. The steps share mProgressDialog, mEmail and mRegisterResponse, and pass client keys
 * and profile data through default SharedPreferences.
 */
package com.dravavan.dinnercall.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.AccessKeysModel;
import com.dravavan.dinnercall.model.AccountFacebookModel;
import com.dravavan.dinnercall.model.AuthorisationResponse;
import com.dravavan.dinnercall.model.MessageAuth;
import com.dravavan.dinnercall.model.MessageAuth400;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.SuccessResponseModel;
import com.dravavan.dinnercall.model.ZipCodeResponseModel;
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
 * Listeners are plain fields and are attached in initActivity, so they only act once onCreate has
 * bound the views they read.
 */
public class SignUpOptionsActivity extends CustomActionBarActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mZipCodeEditText;
    private EditText mRetypePasswordEditText;

    private TextView mSignUpFBTxtV;
    private TextView mLoginTextView;
    private TextView mSignUpNowTextView;
    private TextView mSignUpTitleTextView;
    private TextView mTermsOfUseTextView;
    private TextView mToolBarTitle;

    private ImageButton mFacebookSignUpImageButton;
    private ImageButton mRegisterImgB;

    private WebView mWebView;

    /**
     * Email returned by the Facebook Graph request; GetAccessKeysNetworkOperation reads it again
     * when its type is "facebook".
     */
    private String mEmail;

    /**
     * Stays null until the Facebook button is first tapped, which is why onActivityResult checks
     * it before forwarding.
     */
    private CallbackManager mCallbackManager;

    /**
     * Set only when Facebook registration returns status 200; GetFacebookAuthorizationCodes later
     * copies the user profile into preferences from it.
     */
    private MessageAuth mRegisterResponse;

    /**
     * One spinner is shared by a whole chain: CheckZipCodeNetworkOperation or
     * FacebookRegistrationNetworkOperation creates it, and whichever step ends the chain dismisses
     * it. NewReferralNetworkOperation shows the same instance again.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Opens the terms-of-use dialog from the underlined link text.
     */
    private final View.OnClickListener mTermsOfUseEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createTermsOfUseAlertDialog();
        }
    };

    /**
     * Starts the Facebook chain; nothing is validated locally first, because all the data comes
     * from the Facebook profile.
     */
    private final View.OnClickListener mFacebookSignUpEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            facebookConnect();
        }
    };

    /**
     * Leaves sign-up for LogInActivity through Service.startActivity.
     */
    private final View.OnClickListener mLoginButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(SignUpOptionsActivity.this, LogInActivity.class, null, null, true);
        }
    };

    /**
     * Runs only the cheap local checks. Password length and password matching are checked later,
     * after the zip-code request returns.
     */
    private final View.OnClickListener mRegisterButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A field counts as empty only when it has no characters at all; nothing is trimmed,
            // so a field of spaces passes this check.
            if(mZipCodeEditText.getText().toString().equals("") || mEmailEditText.getText().toString().equals("") || mRetypePasswordEditText.getText().toString().equals("") || mPasswordEditText.getText().toString().equals("")){
                Service.displayDialog(SignUpOptionsActivity.this, R.string.fill_form);
            }else{
                // A well-formed email starts the network chain with the zip code as the only
                // parameter; otherwise an invalid_email dialog is shown and nothing is sent.
                if(Service.isValidEmail(mEmailEditText.getText().toString())){
                    CheckZipCodeNetworkOperation checkZipCodeNetworkOperation = new CheckZipCodeNetworkOperation();
                    checkZipCodeNetworkOperation.execute(mZipCodeEditText.getText().toString());
                }else{
                    Service.displayDialog(SignUpOptionsActivity.this, R.string.invalid_email);
                }
            }
        }
    };

    /**
     * Runs after GetAccessKeysNetworkOperation has committed the client keys, so the two reads
     * below get the values just stored. The array is positional and its order must match the
     * indices read in GetFacebookAuthorizationCodes.doInBackground.
     */
    private void getFacebookAuthorization(String email, String fbId, String token) {
        String clientId = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "public_id");
        String clientSecret = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "secret_id");

        // Index 0 is the Facebook grant type, 1 and 2 are the client id and secret, and 3 to 5 are
        // the email, the Facebook user id and the access token.
        String[] params = new String[]{
                "http://platform.local/grants/fosuser_facebook",
                clientId,
                clientSecret,
                email,
                fbId,
                token
        };

        GetFacebookAuthorizationCodes getAuthorizationCodesNetworkOperation = new GetFacebookAuthorizationCodes();
        getAuthorizationCodesNetworkOperation.execute(params);
    }

    /**
     * The Facebook SDK is initialised here, before any click handler can reach AccessToken or
     * LoginManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_sign_up_options);
        initActivity();
    }

    /**
     * Reads the email and password fields when called, not when the user tapped sign-up. Any edits
     * made while the chain runs are therefore what gets sent.
     */
    private void getNormalAuthorization() {
        String clientId = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "public_id");
        String clientSecret = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "secret_id");

        // Same positional layout as the Facebook variant, but only five entries: grant type,
        // client id, secret, login and password, read by index in GetPasswordAuthorizationCodes.
        String[] params = new String[]{
                "http://platform.local/grants/fosuser_password",
                clientId,
                clientSecret,
                mEmailEditText.getText().toString(),
                mPasswordEditText.getText().toString(),
        };

        GetPasswordAuthorizationCodes getPasswordAuthorizationCodes = new GetPasswordAuthorizationCodes();
        getPasswordAuthorizationCodes.execute(params);
    }

    /**
     * Every tap builds a new CallbackManager and registers a new callback on the LoginManager
     * singleton, then starts the login. Results come back through onActivityResult.
     */
    private void facebookConnect() {
        // Logging out any existing session forces a fresh login, so the callback sees a new token
        // and the permissions granted this time.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null){
            LoginManager.getInstance().logOut();
        }

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A user who declined the email permission cannot register, because
                        // registration is keyed by email. In that case only the
                        // email_unavailable_sign_up dialog is shown.
                        if (AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            try {
                                                Gson gson = new Gson();
                                                // Parses the raw response JSON rather than the
                                                // callback's object argument. A null body or a
                                                // missing field throws, and the catch below turns
                                                // that into the same email-unavailable dialog.
                                                AccountFacebookModel accountFacebookModel = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);
                                                mEmail = accountFacebookModel.getEmail();
                                                // The token is checked again because
                                                // FacebookRegistrationNetworkOperation reads the
                                                // current token's value and user id in the
                                                // background.
                                                if (mEmail != null && AccessToken.getCurrentAccessToken() != null) {
                                                    // Splits on single spaces and takes only the first
                                                    // two pieces. "Ann Marie Lee" becomes first name
                                                    // "Ann" and last name "Marie", and "Lee" is dropped.
                                                    // A one-word name gives an empty last name.
                                                    String[] parts = accountFacebookModel.getName().split(" ");
                                                    FacebookRegistrationNetworkOperation facebookRegistrationNetworkOperation = new FacebookRegistrationNetworkOperation();
                                                    facebookRegistrationNetworkOperation.execute(
                                                            accountFacebookModel.getEmail(),
                                                            parts[0],
                                                            parts.length > 1 ? parts[1] : "");

                                                } else {
                                                    Service.displayDialog(SignUpOptionsActivity.this, R.string.email_unavailable_sign_up);
                                                }
                                            } catch (Exception ex) {
                                                Service.displayDialog(SignUpOptionsActivity.this, R.string.email_unavailable_sign_up);
                                            }

                                        }
                                    });
                            // Limits the Graph response to the three fields the model needs.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else {
                            Service.displayDialog(SignUpOptionsActivity.this, R.string.email_unavailable_sign_up);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Service.displayDialog(SignUpOptionsActivity.this, R.string.email_unavailable_sign_up);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Service.displayDialog(SignUpOptionsActivity.this, R.string.email_unavailable_sign_up);
                    }
                });
        // Read permissions are requested first, then a separate publish request is issued. Both
        // results arrive through the same registered callback.
        Collection<String> readPermissions = Arrays.asList("public_profile", "email");
        Collection<String> writePermissions = Arrays.asList("publish_actions");
        LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
        LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
    }

    /**
     * Without forwarding to mCallbackManager, the Facebook login result never reaches the
     * registered FacebookCallback and the chain stops silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mCallbackManager != null){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a borderless dialog sized to 90 % of the window's visible area. For a 1080×1920
     * visible frame it becomes 972×1728.
     */
    private void createTermsOfUseAlertDialog() {
        final Dialog mTermsOfUseDialog = new Dialog(this);
        mTermsOfUseDialog.setCanceledOnTouchOutside(false);
        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        // The visible display frame leaves out system bars, so the 90 % is measured against the
        // space actually usable.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_terms_of_use, null);
        // A transparent window background lets the inflated layout draw its own shape instead of
        // the default dialog frame.
        mTermsOfUseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires window features to be requested before setContentView; moving this line
        // below the next one throws at runtime.
        mTermsOfUseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTermsOfUseDialog.setContentView(layout);
        // The explicit size is set after the content, because the window layout would otherwise
        // fall back to wrapping its content.
        mTermsOfUseDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.height() * 0.9f));

        // The same TextView variable is reused to restyle three labels with the regular Raleway
        // font.
        TextView textViewRegular = (TextView) mTermsOfUseDialog.findViewById(R.id.agreeTextView);
        textViewRegular.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        textViewRegular = (TextView) mTermsOfUseDialog.findViewById(R.id.disagreeTextView);
        textViewRegular.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        textViewRegular = (TextView) mTermsOfUseDialog.findViewById(R.id.termsOfUseTitleTextView);
        textViewRegular.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));

        // The terms are a bundled HTML asset, so nothing is fetched over the network. mWebView is
        // replaced each time the dialog is opened.
        mWebView = (WebView) mTermsOfUseDialog.findViewById(R.id.termsOfUseWebView);
        mWebView.loadUrl("file:///android_asset/terms_of_use.htm");

        // Disagreeing only closes the dialog; nothing is stored and the sign-up form stays as it
        // was.
        final View disagreeButton = mTermsOfUseDialog.findViewById(R.id.disagreeImageButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTermsOfUseDialog.dismiss();
            }
        });

        // Agreeing also just dismisses; no acceptance flag is written anywhere here.
        final View agreeButton = mTermsOfUseDialog.findViewById(R.id.agreeImageButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTermsOfUseDialog.dismiss();
            }
        });
        mTermsOfUseDialog.show();
    }

    /**
     * Binds every view, attaches the listeners, sets the toolbar branding and applies fonts. It
     * must run after setContentView, or every findViewById returns null.
     */
    private void initActivity() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mRegisterImgB = (ImageButton)findViewById(R.id.signUpImageButton);
        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mZipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);
        mRetypePasswordEditText = (EditText) findViewById(R.id.retypePasswordEditText);
        mFacebookSignUpImageButton = (ImageButton) findViewById(R.id.signUpFBImageButton);
        mLoginTextView = (TextView) findViewById(R.id.logInTextView);
        mSignUpFBTxtV = (TextView) findViewById(R.id.signUpFBTextView);
        mSignUpNowTextView = (TextView) findViewById(R.id.signUpNowTextView);
        mSignUpTitleTextView = (TextView) findViewById(R.id.signUpTitleTextView);
        mTermsOfUseTextView = (TextView) findViewById(R.id.termsOfUseTextView);
        // The title view is looked up inside the toolbar, not on the activity root.
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));
        ((ImageView)toolbar.findViewById(R.id.backImageView)).setImageResource(R.drawable.ic_dinnercall_logo);

        mTermsOfUseTextView.setOnClickListener(mTermsOfUseEventClick);
        mFacebookSignUpImageButton.setOnClickListener(mFacebookSignUpEventClick);
        mRegisterImgB.setOnClickListener(mRegisterButtonClick);
        mLoginTextView.setOnClickListener(mLoginButtonClick);

        // Html.fromHtml renders the <u> tag, so only the phrase about the terms appears
        // underlined.
        mTermsOfUseTextView.setText(Html.fromHtml("By clicking sign up you agree to <u>the terms of use.</u>"));

        // Records this screen in preferences under "last_closed_activity" on every creation.
        Service.saveDataInSharedPreferences("last_closed_activity", "sign_up_activity", this);
        applyCustomFont();
    }

    /**
     * Each call loads its own Typeface from assets; nine views get the regular face and the
     * toolbar title gets the bold one.
     */
    private void applyCustomFont() {
        mSignUpFBTxtV.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mSignUpTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mSignUpNowTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mLoginTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mEmailEditText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mPasswordEditText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mRetypePasswordEditText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mZipCodeEditText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mTermsOfUseTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Final step of the password chain. It trades the email and password plus the freshly fetched
     * client keys for OAuth-style tokens, then finishes login.
     */
    private class GetPasswordAuthorizationCodes extends AsyncTask<String, String, Integer> {

        private String receivedData;

        public GetPasswordAuthorizationCodes() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            HashMap<String, String> postData = new HashMap<String, String>();
            // Posts to the application's tokenURL field, not to a path built from getBaseURL.
            final String url = ((GlobalVars) getApplication()).tokenURL;

            postData.put("grant_type", params[0]);
            postData.put("client_id", params[1]);
            postData.put("client_secret", params[2]);
            // The email is sent under the key "login", unlike the Facebook grant, which uses
            // "email".
            postData.put("login", params[3]);
            postData.put("password", params[4]);

            Response response;
            try {
                // Any network exception becomes a Response with empty content and code 0, which
                // onPostExecute handles in its default branch.
                response = NetworkHelper.performPostHttpsCall(SignUpOptionsActivity.this, url, postData);
            } catch (Exception e) {
                response = new Response("", 0);
            }

            receivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Dismissed first so the spinner clears on every outcome; this ends the dialog that
            // CheckZipCodeNetworkOperation opened.
            mProgressDialog.dismiss();
            AuthorisationResponse response;
            JSONObject obj;
            String referrer;
            String rewardRule;
            switch (code) {
                case 200:
                    Gson gson = new Gson();
                    try {
                        // A malformed body makes Gson or the getters throw, and the catch shows
                        // "Invalid credential" even though the HTTP status was 200.
                        response = gson.fromJson(receivedData, AuthorisationResponse.class);
                        Service.saveLoginData(SignUpOptionsActivity.this,
                                response.getAccess_token(),
                                response.getExpires_in(),
                                response.getToken_type(),
                                response.getScope(),
                                response.getRefresh_token());
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor spe = SP.edit();
                        spe.putString("user_email", mEmailEditText.getText().toString().trim());
                        // The password itself is never kept; an empty value is stored and the
                        // connection type marks this as a password account.
                        spe.putString("password", "");
                        spe.putString("connection_type", "password");
                        spe.commit();

                        // Identifies the user to Branch by trimmed email and logs a "register"
                        // event carrying the same email.
                        obj = new JSONObject();
                        obj.put("email", mEmailEditText.getText().toString().trim());
                        final Branch branch = Branch.getInstance();
                        branch.setIdentity(mEmailEditText.getText().toString().trim());
                        branch.userCompletedAction("register", obj);


                        referrer = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "referrer");
                        rewardRule = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "reward_rule");
                        // A referral is posted only when both the referrer and the reward rule
                        // were stored earlier and are non-empty; the new access token authorises
                        // it.
                        if(!referrer.equals("") && !rewardRule.equals("")){
                            String[] params = new String[]{
                                    referrer,
                                    rewardRule,
                                    response.getAccess_token(),
                            };
                            NewReferralNetworkOperation newReferralNetworkOperation = new NewReferralNetworkOperation();
                            // Runs on the thread pool so the referral is not queued behind other
                            // tasks on the serial executor while the next activity starts.
                            newReferralNetworkOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }

                        Service.createCountlyProfile(SignUpOptionsActivity.this);
                        // Only the password chain asks for user settings here; the Facebook chain
                        // fills its profile from the registration response instead.
                        Service.getUserSettings(SignUpOptionsActivity.this);
                        Service.startDefaultActivity(SignUpOptionsActivity.this);
                    } catch (Exception e) {
                        Service.displayDialog(SignUpOptionsActivity.this, "Invalid credential");
                    }

                    break;
                // A 400 from the token endpoint is shown as bad credentials; any other code,
                // including 0 from a failed call, falls to the connection message.
                case 400:
                    Service.displayDialog(SignUpOptionsActivity.this, "Invalid credential");
                    break;
                default:
                    Service.displayDialog(SignUpOptionsActivity.this, "Unable to connect to DinnerCall");
            }
        }
    }

    /**
     * Fetches a client id and secret for this device, then continues to the grant that matches
     * type: "facebook" leads to getFacebookAuthorization and anything else to
     * getNormalAuthorization.
     */
    private class GetAccessKeysNetworkOperation extends AsyncTask<String, String, Integer> {

        private String receivedData;
        private String type;
        public GetAccessKeysNetworkOperation(String type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            HashMap<String, String> postData = new HashMap<String, String>();
            // The path is appended straight after getBaseURL's value, so that value supplies any
            // separator.
            final String url = String.format("%sapi_client_keys",
                    ((GlobalVars) getApplication()).getBaseURL());

            postData.put("type", type);
            postData.put("name", "android");
            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(SignUpOptionsActivity.this, url, postData);
            } catch (Exception e) {
                response = new Response("", 0);
            }

            //Get Response
            receivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            switch (code) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        AccessKeysModel accessKeysResponse = gson.fromJson(receivedData, AccessKeysModel.class);
                        // Both keys must be non-empty before they are stored and used for the
                        // grant.
                        if (!"".equals(accessKeysResponse.getPublic_id()) && !"".equals(accessKeysResponse.getSecret_id())) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("public_id", accessKeysResponse.getPublic_id());
                            editor.putString("secret_id", accessKeysResponse.getSecret_id());
                            // commit writes synchronously, so the authorisation call on the next
                            // lines reads the keys just saved.
                            editor.commit();
                            if(type.equals("facebook")){
                                // Uses mEmail from the Graph callback and the current Facebook
                                // token, both set earlier in the Facebook chain.
                                getFacebookAuthorization(mEmail, AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
                            }else{
                                getNormalAuthorization();
                            }

                        } else {
                            // The chain ends here, so the shared spinner opened by an earlier step
                            // is dismissed before the error is shown.
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();
                            Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect);
                        }
                    } catch (Exception ex) {
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        Service.displayDialog(SignUpOptionsActivity.this,R.string.unable_to_connect);
                    }
                    break;
                default:
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    Service.displayDialog(SignUpOptionsActivity.this,R.string.unable_to_connect);
            }
        }
    }

    /**
     * First network step of the password chain. It opens the shared spinner, asks the server
     * whether the zip code is served, and only then applies the password rules.
     */
    private class CheckZipCodeNetworkOperation extends AsyncTask<String, String, Integer> {

        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            // Not cancelable, and left showing on success, so it covers registration and key
            // fetching until a later step dismisses it.
            mProgressDialog = new ProgressDialog(SignUpOptionsActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String code = params[0];
            // The zip code is placed into the query string exactly as entered.
            final String url = String.format("%scheck_zip_code?zip=%s",
                    ((GlobalVars) SignUpOptionsActivity.this.getApplication()).getBaseURL(),
                    code);
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(SignUpOptionsActivity.this, url);
            } catch (Exception e) {
                response = new Response("", 0);
            }

            //Get Response
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            switch (code) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        ZipCodeResponseModel zipCodeResponse = gson.fromJson(mReceivedData, ZipCodeResponseModel.class);
                        if (zipCodeResponse.isFound()) {
                            // Needs at least four characters: "abc" shows password_must_be, while
                            // "abcd" moves on to the match check.
                            if(mPasswordEditText.getText().toString().length() >= 4){
                                if(mPasswordEditText.getText().toString().equals(mRetypePasswordEditText.getText().toString())){
                                    PasswordRegistrationNetworkOperation passwordRegistrationNetworkOperation = new PasswordRegistrationNetworkOperation();
                                    // Order is email, password, zip, matching the indices read in
                                    // PasswordRegistrationNetworkOperation.doInBackground.
                                    String []params = new String[]{
                                        mEmailEditText.getText().toString(),
                                        mPasswordEditText.getText().toString(),
                                        mZipCodeEditText.getText().toString(),
                                    };
                                    passwordRegistrationNetworkOperation.execute(params);
                                }else{
                                    mProgressDialog.dismiss();
                                    Service.displayDialog(SignUpOptionsActivity.this, R.string.password_not_match);
                                }
                            }else{
                                mProgressDialog.dismiss();
                                Service.displayDialog(SignUpOptionsActivity.this, R.string.password_must_be);
                            }
                        } else {
                            mProgressDialog.dismiss();
                            Service.displayDialog(SignUpOptionsActivity.this, R.string.wrong_zip_code);
                        }

                    } catch (Exception e) {
                        mProgressDialog.dismiss();
                        // Parse errors and non-200 codes get a short Toast here rather than the
                        // dialog used elsewhere.
                        Toast.makeText(SignUpOptionsActivity.this, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    mProgressDialog.dismiss();
                    Toast.makeText(SignUpOptionsActivity.this, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Creates the account from email, password and zip code. On success it stores the email and
     * zip locally and moves on to fetching client keys.
     */
    private class PasswordRegistrationNetworkOperation extends AsyncTask<String, String, Integer> {

        private String receivedData;
        private MessageAuth mMessageAuth;
        private MessageAuth400 mMessageAuth400;

        public PasswordRegistrationNetworkOperation() {

        }

        @Override
        protected Integer doInBackground(String... params) {

            final String url = String.format("%sregister",
                    ((GlobalVars) SignUpOptionsActivity.this.getApplication()).getBaseURL());
            HashMap<String, String> postData = new HashMap<String, String>();
            // Only the email is trimmed; the password and zip are sent as given.
            postData.put("email", params[0].trim());
            postData.put("pass", params[1]);
            postData.put("home_zip_code", params[2]);

            Response response;
            try {
                //Perform network call
                response = NetworkHelper.performPostHttpsCall(SignUpOptionsActivity.this, url, postData);
            } catch (Exception ex) {
                response = new Response("", 0);
            }

            receivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Any code other than 200, including 0 from a failed call, skips parsing and shows the
            // retry message.
            if (code == 200) {
                Gson gson = new Gson();

                try {
                    // The body is first read as MessageAuth; only if that throws is it read again
                    // as MessageAuth400 to get the server's error text.
                    mMessageAuth = gson.fromJson(receivedData, MessageAuth.class);
                } catch (Exception ex) {
                    try {
                        mMessageAuth400 = gson.fromJson(receivedData, MessageAuth400.class);
                    }catch (Exception e){
                        mMessageAuth400 = null;
                    }
                }

                if (mMessageAuth != null) {
                    // The HTTP status and the status inside the body are checked separately; a 200
                    // response whose body reports another status is still a failure.
                    if (mMessageAuth.getStatus() == 200) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor spe = SP.edit();
                        // The stored email is the one the server returned, not the text in the
                        // field.
                        spe.putString("user_email", mMessageAuth.getResult().getEmail());
                        spe.putString("password", "");
                        spe.putString("connection_type", "password");
                        spe.putString("zip_code", mZipCodeEditText.getText().toString());
                        spe.commit();
                        // A pending sign-up reminder is cancelled once, and the flag is set to
                        // "false" so it is not cancelled again.
                        if (Service.getFromSharedPreferences(SignUpOptionsActivity.this, "show_sign_up_notification").equals("true")) {
                            Service.cancelAlarm(SignUpOptionsActivity.this, SignUpAlarmReceiver.class);
                            Service.saveDataInSharedPreferences("show_sign_up_notification", "false", SignUpOptionsActivity.this);
                        }

                        // The spinner stays up, and GetAccessKeysNetworkOperation dismisses it if
                        // the chain fails.
                        GetAccessKeysNetworkOperation getAccessKeysNetworkOperation = new GetAccessKeysNetworkOperation("password");
                        getAccessKeysNetworkOperation.execute();
                    } else {
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect_try_again);
                    }
                } else if (mMessageAuth400 != null) {

                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // Shows the server's own message, such as why the email was refused, instead
                    // of a fixed string.
                    Service.displayDialog(SignUpOptionsActivity.this, mMessageAuth400.getResult());
                } else {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect_try_again);
                }
            }
            else
            {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect_try_again);
            }
        }
    }

    /**
     * Final step of the Facebook chain. It exchanges the email, Facebook id and token for app
     * tokens, then copies the registered profile into preferences.
     */
    private class GetFacebookAuthorizationCodes extends AsyncTask<String, String, Integer> {

        private String receivedData;

        public GetFacebookAuthorizationCodes() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            HashMap<String, String> postData = new HashMap<String, String>();
            final String url = ((GlobalVars) getApplication()).tokenURL;

            // Same grant order as the array built in getFacebookAuthorization: grant type, id,
            // secret, email, fb_id, token.
            postData.put("grant_type", params[0]);
            postData.put("client_id", params[1]);
            postData.put("client_secret", params[2]);
            postData.put("email", params[3]);
            postData.put("fb_id", params[4]);
            postData.put("token", params[5]);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(SignUpOptionsActivity.this, url, postData);
            } catch (Exception e) {
                response = new Response("", 0);
            }

            receivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Dismissed up front, which closes the spinner opened by
            // FacebookRegistrationNetworkOperation whatever the result.
            mProgressDialog.dismiss();
            AuthorisationResponse response;
            JSONObject obj;
            String referrer;
            String rewardRule;
            switch (code) {
                case 200:
                    Gson gson = new Gson();
                    try {
                        response = gson.fromJson(receivedData, AuthorisationResponse.class);
                        Service.saveLoginData(SignUpOptionsActivity.this,
                                response.getAccess_token(),
                                response.getExpires_in(),
                                response.getToken_type(),
                                response.getScope(),
                                response.getRefresh_token());


                        // Every profile value comes from mRegisterResponse, stored by the
                        // registration step. An exception anywhere here is reported as invalid
                        // credentials.
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor spe = SP.edit();
                        spe.putString("user_email", mRegisterResponse.getResult().getEmail().trim());
                        // String.format("%s", x) turns any value into text, so a radius of 25 is
                        // stored as "25" and a null object as "null".
                        spe.putString("zip_code", String.format("%s", mRegisterResponse.getResult().getZip_code()));
                        spe.putString("picture", mRegisterResponse.getResult().getPicture());
                        spe.putString("phone", mRegisterResponse.getResult().getPhone());
                        spe.putString("first_name", mRegisterResponse.getResult().getFirst_name());
                        spe.putString("last_name", mRegisterResponse.getResult().getLast_name());
                        spe.putString("id_user", mRegisterResponse.getResult().getId());
                        spe.putString("radius", String.format("%s", mRegisterResponse.getResult().getRadius()));
                        spe.putString("connection_type", "facebook");
                        spe.putString("balance", String.format("%s", mRegisterResponse.getResult().getBalance()));
                        spe.putString("reward", String.format("%s", mRegisterResponse.getResult().getReward()));
                        spe.putString("share_link", String.format("%s", mRegisterResponse.getResult().getShare_link()));
                        spe.putString("reload_limit", String.format("%s", mRegisterResponse.getResult().getReload_limit()));
                        spe.putString("reload_amount", String.format("%s", mRegisterResponse.getResult().getReload_amount()));

                        // Booleans are stored as the strings "true" or "false", since every
                        // preference here is written with putString.
                        if (mRegisterResponse.getResult().isGrown_up_questions()) {
                            spe.putString("grown_up_questions", String.format("%s", "true"));
                        } else {
                            spe.putString("grown_up_questions", String.format("%s", "false"));
                        }
                        if (mRegisterResponse.getResult().isAutomatic_reload()) {
                            spe.putString("automatic_reload", String.format("%s", "true"));
                        } else {
                            spe.putString("automatic_reload", String.format("%s", "false"));
                        }

                        // Marks that Facebook permissions were already requested for this account.
                        spe.putString("asked_for_facebook_permission", "true");
                        spe.commit();

                        obj = new JSONObject();
                        obj.put("email", mRegisterResponse.getResult().getEmail().trim());
                        final Branch branch = Branch.getInstance();
                        branch.setIdentity(mRegisterResponse.getResult().getEmail().trim());
                        // Same Branch identity and "register" event as the password chain, keyed
                        // by the server-returned email.
                        branch.userCompletedAction("register", obj);


                        referrer = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "referrer");
                        rewardRule = Service.getFromSharedPreferences(SignUpOptionsActivity.this, "reward_rule");
                        // The same referral rule as the password chain: both stored values must be
                        // non-empty before the post is sent with the new token.
                        if(!referrer.equals("") && !rewardRule.equals("")){
                            String[] parameters = new String[]{
                                    referrer,
                                    rewardRule,
                                    response.getAccess_token(),
                            };
                            NewReferralNetworkOperation newReferralNetworkOperation = new NewReferralNetworkOperation();
                            newReferralNetworkOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,parameters);
                        }

                        Service.createCountlyProfile(SignUpOptionsActivity.this);

                        // Unlike the password chain, no user settings request is made before the
                        // default activity starts.
                        Service.startDefaultActivity(SignUpOptionsActivity.this);
                    } catch (Exception e) {
                        Service.displayDialog(SignUpOptionsActivity.this, R.string.invalid_credentials);
                    }

                    break;
                case 400:
                    Service.displayDialog(SignUpOptionsActivity.this, R.string.invalid_credentials);
                    break;
                default:
                    Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect);
            }
        }
    }

    /**
     * Registers the Facebook user on the server with a GET request. On status 200 it keeps the
     * response for the token step and fetches client keys.
     */
    private class FacebookRegistrationNetworkOperation extends AsyncTask<String, String, Integer> {

        private String receivedData;

        public FacebookRegistrationNetworkOperation() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the shared spinner for the Facebook chain; if showing it throws, the exception
            // is swallowed and the request still runs.
            mProgressDialog = new ProgressDialog(SignUpOptionsActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            try{
                mProgressDialog.show();
            }catch (Exception e){

            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Each value is percent-encoded, so "Ann Marie" is sent as Ann%20Marie. The token and
            // Facebook user id are read from the current AccessToken on the background thread.
            final String url = String.format("%sfacebook_register?email=%s&first_name=%s&last_name=%s&token=%s&fb_id=%s",
                    ((GlobalVars) SignUpOptionsActivity.this.getApplication()).getBaseURL(),
                    Uri.encode(params[0]),
                    Uri.encode(params[1]),
                    Uri.encode(params[2]),
                    Uri.encode(AccessToken.getCurrentAccessToken().getToken()),
                    Uri.encode(AccessToken.getCurrentAccessToken().getUserId()));

            Response response;
            try {
                //Perform network call
                response = NetworkHelper.performGetHttpsCall(SignUpOptionsActivity.this, url);

            } catch (Exception ex) {
                response = new Response("", 0);
            }

            //Get Response
            receivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            switch (code) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        MessageAuth response = gson.fromJson(receivedData, MessageAuth.class);

                        // The body must also report status 200; otherwise the spinner is closed
                        // and a connection error is shown.
                        if (response.getStatus() == 200) {
                            if(Service.getFromSharedPreferences(SignUpOptionsActivity.this, "show_sign_up_notification").equals("true")){
                                Service.cancelAlarm(SignUpOptionsActivity.this,SignUpAlarmReceiver.class);
                                Service.saveDataInSharedPreferences("show_sign_up_notification", "false", SignUpOptionsActivity.this);
                            }
                            // Stored before the next task starts, because
                            // GetFacebookAuthorizationCodes reads it once the keys arrive.
                            mRegisterResponse = response;
                            GetAccessKeysNetworkOperation getAccessKeysNetworkOperation = new GetAccessKeysNetworkOperation("facebook");
                            getAccessKeysNetworkOperation.execute();
                        } else {
                            mProgressDialog.dismiss();
                            Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect);
                        }
                    } catch (Exception ex) {
                        // A body that does not fit MessageAuth is retried as MessageAuth400 so
                        // that a server error message can be shown; if that fails too, a generic
                        // connection error is shown.
                        Gson gson = new Gson();
                        MessageAuth400 response = null;
                        try {
                            response = gson.fromJson(receivedData, MessageAuth400.class);
                        } catch (Exception e) {
                        }
                        mProgressDialog.dismiss();
                        if (response != null && response.getResult() != null)
                            Service.displayDialog(SignUpOptionsActivity.this, response.getResult());
                        else
                            Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect);
                    }
                    break;
                default:
                    mProgressDialog.dismiss();
                    Service.displayDialog(SignUpOptionsActivity.this, R.string.unable_to_connect);
            }
        }
    }

    /**
     * Posts the stored referrer and reward rule with the new access token; on confirmed success it
     * clears the stored referral data.
     */
    private class NewReferralNetworkOperation extends AsyncTask<String, String, Integer> {

        private String mReceivedData;
        private SuccessResponseModel mResponseModel;

        @Override
        protected void onPreExecute() {
            // Reuses the activity's spinner, which the calling task has already dismissed, and
            // shows it again until this request returns.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The base URL comes from the application context cast to GlobalVars, the same object
            // the other tasks reach through getApplication.
            final String URL = String.format("%snew_referral",
                    ((GlobalVars) getApplicationContext()).getBaseURL());

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("referrer_id", params[0]);
            postDataParams.put("reward_rule", params[1]);
            postDataParams.put("access_token",  params[2]);

            Response response;
            try{
                response = NetworkHelper.performPostHttpsCall(SignUpOptionsActivity.this,URL,postDataParams);
            }catch (Exception ex){
                response = new Response("",0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Dismissal is wrapped because the activity may already have moved on to the default
            // screen when this finishes.
            try{
                mProgressDialog.dismiss();
            }catch (Exception ex){

            }
            if(code == 200){
                try {
                    Gson gson = new Gson();
                    mResponseModel = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                    // Only a success body clears deep_link, referrer and reward_rule; on any
                    // failure those values stay as they are.
                    if(mResponseModel.isSuccess()){
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor spe = SP.edit();
                        spe.putString("deep_link", "");
                        spe.putString("referrer", "");
                        spe.putString("reward_rule", "");
                        spe.commit();
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
