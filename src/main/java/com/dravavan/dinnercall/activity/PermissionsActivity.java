/*
 * Runs a one-time onboarding chain of consent dialogs (link Facebook, link Twitter, grant fine
 * location) and then hands off to SwitchModuleActivity. initActivity picks the first step whose
 * shared-preference flag reads "not_now", and each dialog button writes "true" to its flag so a
 * step is not offered again. Facebook login goes through mCallbackManager and a Graph "me"
 * request, Twitter through mTwitterAuthClient, and both results arrive in onActivityResult, which
 * forwards them to each client. Facebook cancel, error or a failed profile update leads on to the
 * Twitter dialog, and every Twitter outcome leads to startNextAction, which opens the location
 * dialog only while that permission is not granted. A receiver registered between onResume and
 * onPause logs out of Facebook when an already-linked alert is broadcast.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.twitter.UpdateTwitterUserInfo;
import com.dravavan.dinnercall.model.AccountFacebookModel;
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
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Permissions Activity that handles Location, Facebook and Twitter main permissions of the application.
 */
public class PermissionsActivity extends CustomActionBarActivity {

    // Constants and variables that are used in the activity:
    private static final int LOCATION_REQUEST = 1337;
    /**
     * Created once with the activity and never reassigned, so the null check in onActivityResult
     * always passes; authorize and onActivityResult must use this same instance for the login
     * result to reach the callback given to authorize.
     */
    final TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    /**
     * Stays null until facebookConnect runs, which is why onActivityResult checks it before
     * forwarding; each facebookConnect call replaces it with a new manager.
     */
    private CallbackManager mCallbackManager;
    // Variables used to initialize the Facebook/Twitter/Request-Location dialogs:
    private Dialog mFacebookRegistrationDialog, mTwitterRegistrationDialog, mRequestLocationPermissionDialog;
    /**
     * These views are shared by all three dialogs: each create method reassigns them, so they
     * always point at the views of the dialog built most recently.
     */
    private TextView mTitleTextView, mText1TextView, mText2TextView, mCancelTextView, mOkTextView;
    /**
     * Each dialog layout uses the same ids, cancelImgB and okImg, so the same two fields are
     * rebound on every dialog and their listeners are set per dialog.
     */
    private ImageButton mNoThanksImageButton, mOkImageButton;
    /**
     * A new receiver is created on every onResume and this field holds the latest one for onPause
     * to unregister.
     */
    private PermissionsActivityReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the layout and before any AccessToken or LoginManager use
        // below.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_permissions);
        this.initActivity();
    }

    /**
     * Sets up the toolbar and shows the next pending permission dialog, or continues to the next activity.
     */
    private void initActivity() {

        // Custom Activity Bar:
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        TextView toolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        toolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));
        Typeface ralewayTypeFace = Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Bold.ttf");
        toolBarTitle.setTypeface(ralewayTypeFace);

        ImageView backIV = (ImageView) toolbar.findViewById(R.id.backImageView);
        backIV.setImageResource(R.drawable.ic_dinnercall_logo);

        // Written on every entry to this screen, before the dialog choice is made.
        Service.saveDataInSharedPreferences("last_closed_activity", "home_activity", this);

        // Facebook registration dialog alert message:
        if (Service.getFromSharedPreferences(this, "asked_for_facebook_permission").equals("not_now"))
            createLinkFacebookAccountAlertDialog();
            // Twitter registration dialog alert message:
        else if (Service.getFromSharedPreferences(this, "asked_for_twitter_permission").equals("not_now"))
            createLinkTwitterAccountAlertDialog();

            // Location registration dialog alert message:
        else if (Service.getFromSharedPreferences(this, "asked_for_location_permission").equals("not_now"))
            createRequestLocationPermissionAlertDialog();

            // Otherwise, continue to the next activity.
        else {
            // Reached only when none of the three flags reads "not_now"; the flags are checked in
            // the order Facebook, Twitter, location. For example, with facebook="true" and
            // twitter="not_now" the Twitter dialog opens instead and this branch is skipped. Here
            // all three flags are set to "true" so the chain is treated as done.
            Service.saveDataInSharedPreferences("asked_for_facebook_permission", "true", this);
            Service.saveDataInSharedPreferences("asked_for_twitter_permission", "true", this);
            Service.saveDataInSharedPreferences("asked_for_location_permission", "true", this);
            // The same call ends the flow at every exit point of this activity.
            Service.startActivity(this, SwitchModuleActivity.class, null, null, true);
        }
    }

    /**
     * Authorize user to facebook and open facebook intents.
     */
    private void facebookConnect() {

		    		/* Update Facebook user info in the centralized database: START */
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An existing token is logged out first, so the login below starts a new session rather
        // than reusing the previous one.
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
        // A fresh manager is created and the callback is registered on the LoginManager singleton;
        // the login result reaches it only because onActivityResult forwards to this manager.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After login, the new token is used to fetch the user's own profile; the fields
                // asked for are set just below, before the request runs.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try{
                                    // The database update and the move to the Twitter dialog
                                    // happen only when a user_email is stored; with an empty value
                                    // this callback opens nothing further.
                                    if(!Service.getFromSharedPreferences(PermissionsActivity.this, "user_email").equals("")){
                                        // Called before params[4] reads the access token from the
                                        // application object.
                                        Service.refreshToken(PermissionsActivity.this);
                                        Gson gson = new Gson();
                                        // string response to model convert
                                        AccountFacebookModel accountFacebookModel = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);

                                        // Parameter layout: [0] Facebook user id, [1] first word
                                        // of the name, [2] second word, [3] email, [4] app access
                                        // token. For "Ann Lee" this gives "Ann" and "Lee"; for
                                        // "Ann van Lee" it gives "Ann" and "van"; a one-word name
                                        // makes parts[1] throw, and the catch below skips the
                                        // update.
                                        String[] params = new String[5];
                                        params[0] = AccessToken.getCurrentAccessToken().getUserId();
                                        String[] parts = accountFacebookModel.getName().split(" ");
                                        params[1] = parts[0];
                                        params[2] = parts[1];
                                        params[3] = accountFacebookModel.getEmail();
                                        params[4] = ((GlobalVars) PermissionsActivity.this.getApplication()).getAccessToken();
                                        Service.updateFaceBookUser(PermissionsActivity.this, params);

                                        // Runs only after updateFaceBookUser has returned without
                                        // throwing.
                                        PermissionsActivity.this.createLinkTwitterAccountAlertDialog();
                                    }



                                }
                                catch (Exception ex){
                                    // Any exception here, such as a null JSON response, a null
                                    // name or a one-word name, skips the update and still moves on
                                    // to the Twitter dialog.
                                    PermissionsActivity.this.createLinkTwitterAccountAlertDialog();
                                }

                            }
                        });
                // Only id, name and email are requested, matching the getters read from the model
                // above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                // Runs asynchronously, so onCompleted is called later and control returns from
                // onSuccess at once.
                request.executeAsync();


            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login is not retried; the chain simply continues to
                // Twitter.
                PermissionsActivity.this.createLinkTwitterAccountAlertDialog();
            }

            @Override
            public void onError(FacebookException e) {
                // A login error is handled the same way as a cancel.
                PermissionsActivity.this.createLinkTwitterAccountAlertDialog();
            }
        });

        // Read permissions cover the name and email fetched in onSuccess; publish_actions is
        // requested separately.
        Collection<String> permissions = Arrays.asList("public_profile", "email");
        Collection<String> writePermissions = Arrays.asList("publish_actions");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        // Both login requests are issued here, one after the other, and their results are
        // delivered through mCallbackManager in onActivityResult.
        LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
                /* Update Facebook user info in the centralized database: END */
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to both SDKs regardless of request code; each one acts only
        // on the results it recognises.
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (mTwitterAuthClient != null) {
            try {
                mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                // If the Twitter client throws while handling a result, the chain is abandoned and
                // the app continues to the next activity.
                Service.startActivity(this, SwitchModuleActivity.class, null, null, true);
            }
        }
    }

    /**
     * Creates the dialog to link facebook accounts.
     */
    private void createLinkFacebookAccountAlertDialog() {
        // Built anew on each call, which replaces the reference to any earlier Facebook dialog.
        mFacebookRegistrationDialog = new Dialog(this);
        mFacebookRegistrationDialog.setCanceledOnTouchOutside(false);

        // Set up dialog size according to the actual window size:
        final Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        // The visible display frame excludes system bars, so the dialog is sized against the area
        // the user actually sees.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Facebook registration alert dialog:
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_link_facebook_account, null);
        // The transparent window background lets the layout's own background be the only visible
        // frame.
        mFacebookRegistrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        mFacebookRegistrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mFacebookRegistrationDialog.setContentView(layout);
        // With this and the outside-touch setting, the dialog cannot be dismissed by the back key
        // or an outside tap; only the two buttons close it.
        mFacebookRegistrationDialog.setCancelable(false);
        // The dialog takes 75% of the visible frame in each direction; for a 1080x1920 frame,
        // 1080*0.75 = 810 and 1920*0.75 = 1440, truncated to int.
        mFacebookRegistrationDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.75f), (int) (displayRectangle.height() * 0.75f));

        // Action buttons:
        mNoThanksImageButton = (ImageButton) mFacebookRegistrationDialog.findViewById(R.id.cancelImgB);
        mOkImageButton = (ImageButton) mFacebookRegistrationDialog.findViewById(R.id.okImg);

        mNoThanksImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Close current dialog:
                mFacebookRegistrationDialog.dismiss();
                // Marks the step as answered so initActivity no longer reopens it, then moves on
                // to Twitter.
                Service.saveDataInSharedPreferences("asked_for_facebook_permission", "true", PermissionsActivity.this);
                // Continue with next registration -> Twitter:
                createLinkTwitterAccountAlertDialog();
            }
        });

        mOkImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Close current dialog:
                mFacebookRegistrationDialog.dismiss();
                // Create a new Facebook Session:
                Service.saveDataInSharedPreferences("asked_for_facebook_permission", "true", PermissionsActivity.this);
                // The flag is written before login starts, so even if login never finishes this
                // dialog will not be offered again.
                facebookConnect();
            }
        });

        // Text Views:
        mTitleTextView = (TextView) mFacebookRegistrationDialog.findViewById(R.id.titleTextView);
        // Each view loads the font asset again with its own createFromAsset call.
        mTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText1TextView = (TextView) mFacebookRegistrationDialog.findViewById(R.id.text1);
        mText1TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView = (TextView) mFacebookRegistrationDialog.findViewById(R.id.text2);
        mText2TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mCancelTextView = (TextView) mFacebookRegistrationDialog.findViewById(R.id.cancelTxtV);
        mCancelTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mOkTextView = (TextView) mFacebookRegistrationDialog.findViewById(R.id.okTxtV);
        mOkTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));

        // SHOW DIALOG:
        mFacebookRegistrationDialog.show();

    }

    /**
     * Creates the dialog that asks the user for the location permission.
     */
    private void createRequestLocationPermissionAlertDialog() {
        // Same construction and sizing as the Facebook dialog, using the location layout.
        mRequestLocationPermissionDialog = new Dialog(this);
        mRequestLocationPermissionDialog.setCanceledOnTouchOutside(false);

        // Set up dialog size according to the actual window size:
        final Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Location permission alert dialog:
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root parameters are replaced by the window
        // size set below.
        View layout = layoutInflater.inflate(R.layout.dialog_location_permission, null);
        mRequestLocationPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mRequestLocationPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestLocationPermissionDialog.setContentView(layout);
        mRequestLocationPermissionDialog.setCancelable(false);
        // Uses the same 75% sizing rule as the other two dialogs.
        mRequestLocationPermissionDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.75f), (int) (displayRectangle.height() * 0.75f));

        // Action buttons:
        mNoThanksImageButton = (ImageButton) mRequestLocationPermissionDialog.findViewById(R.id.cancelImgB);
        mOkImageButton = (ImageButton) mRequestLocationPermissionDialog.findViewById(R.id.okImg);

        mNoThanksImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set preference when user clicks on action:
                Service.saveDataInSharedPreferences("asked_for_location_permission", "true", PermissionsActivity.this);
                // Declining skips the system prompt and leaves straight away without the location
                // permission.
                mRequestLocationPermissionDialog.dismiss();
                // Continue with the application without requiring location permission:
                	Service.startActivity(PermissionsActivity.this, SwitchModuleActivity.class, null, null, true);
            }
        });

        mOkImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set preference when user clicks on action:
                Service.saveDataInSharedPreferences("asked_for_location_permission", "true", PermissionsActivity.this);
                // Close current dialog:
                mRequestLocationPermissionDialog.dismiss();
                // Opens the system permission prompt; the answer comes back to
                // onRequestPermissionsResult, tagged with LOCATION_REQUEST.
                ActivityCompat.requestPermissions(PermissionsActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST);
            }
        });

        // Text Views:
        mTitleTextView = (TextView) mRequestLocationPermissionDialog.findViewById(R.id.titleTextView);
        mTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText1TextView = (TextView) mRequestLocationPermissionDialog.findViewById(R.id.text1);
        mText1TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView = (TextView) mRequestLocationPermissionDialog.findViewById(R.id.text2);
        mText2TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mCancelTextView = (TextView) mRequestLocationPermissionDialog.findViewById(R.id.cancelTxtV);
        mCancelTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mOkTextView = (TextView) mRequestLocationPermissionDialog.findViewById(R.id.okTxtV);
        mOkTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));

        // SHOW DIALOG:
        mRequestLocationPermissionDialog.show();

    }

    /**
     * The request code and grant results are not inspected, so the flow continues the same way
     * whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Proceed  with next activity:
        Service.startActivity(this, SwitchModuleActivity.class, null, null, true);
    }

    /**
     * Creates the dialog to link twitter accounts.
     */

    private void createLinkTwitterAccountAlertDialog() {
        // Same construction and sizing as the other dialogs, using the Twitter layout.
        mTwitterRegistrationDialog = new Dialog(this);
        mTwitterRegistrationDialog.setCanceledOnTouchOutside(false);

        // Set up dialog size according to the actual window size:
        final Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Twitter registration alert dialog:
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_link_twitter_account, null);
        mTwitterRegistrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mTwitterRegistrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTwitterRegistrationDialog.setContentView(layout);
        mTwitterRegistrationDialog.setCancelable(false);
        mTwitterRegistrationDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.75f), (int) (displayRectangle.height() * 0.75f));

        // Action buttons:
        mNoThanksImageButton = (ImageButton) mTwitterRegistrationDialog.findViewById(R.id.cancelImgB);
        mOkImageButton = (ImageButton) mTwitterRegistrationDialog.findViewById(R.id.okImg);

        mNoThanksImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set preference when user clicks on action:
                Service.saveDataInSharedPreferences("asked_for_twitter_permission", "true", PermissionsActivity.this);
                // Close current dialog:
                mTwitterRegistrationDialog.dismiss();
                // startNextAction opens the location dialog while ACCESS_FINE_LOCATION is not
                // granted, and otherwise starts SwitchModuleActivity.
                PermissionsActivity.this.startNextAction();
            }

        });

        // The OK path writes the flag and then starts Twitter authorization; the result returns
        // through onActivityResult to mTwitterAuthClient.
        mOkImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close current dialog:
                mTwitterRegistrationDialog.dismiss();
                // Create a new Twitter Session:
                Service.saveDataInSharedPreferences("asked_for_twitter_permission", "true", PermissionsActivity.this);
                try {
                    // authorize can throw before any callback runs, which is why the call is
                    // wrapped in try.
                    mTwitterAuthClient.authorize(PermissionsActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {

                        @Override
                        public void success(Result<TwitterSession> twitterSessionResult) {
                            // Update Twitter user info in the centralized database:
                            PermissionsActivity.this.updateTwitterUserId();
                            // The user info update is started first and the location check follows
                            // right after it.
                            PermissionsActivity.this.startNextAction();
                        }

                        @Override
                        public void failure(TwitterException e) {
                            // A failed Twitter login is not retried; the flow moves on to the
                            // location step.
                            PermissionsActivity.this.startNextAction();
                        }
                    });
                } catch (Exception e) {
                    // If authorization could not even start, the flow still moves on instead of
                    // leaving the user on a dismissed dialog.
                    PermissionsActivity.this.startNextAction();
                }
            }
        });

        // Text Views:
        mTitleTextView = (TextView) mTwitterRegistrationDialog.findViewById(R.id.titleTextView);
        mTitleTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText1TextView = (TextView) mTwitterRegistrationDialog.findViewById(R.id.text1);
        mText1TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView = (TextView) mTwitterRegistrationDialog.findViewById(R.id.text2);
        mText2TextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mCancelTextView = (TextView) mTwitterRegistrationDialog.findViewById(R.id.cancelTxtV);
        mCancelTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
        mOkTextView = (TextView) mTwitterRegistrationDialog.findViewById(R.id.okTxtV);
        mOkTextView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));

        // SHOW DIALOG:
        mTwitterRegistrationDialog.show();

    }

    /**
     * Start next activity function.
     */
    private void startNextAction() {
        // Check if is necessary to ask for the location permission:
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            createRequestLocationPermissionAlertDialog();
            // If you have location permission, start the next activity:
        else
            Service.startActivity(this, SwitchModuleActivity.class, null, null, true);
    }

    /**
     * Update twitter userId on the centralized server.
     */

    private void updateTwitterUserId() {
        // Update Twitter user info in the centralized database:
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        // Without an active session nothing is sent.
        if (session != null) {
            // Order sent: Twitter user id, user name, OAuth token, OAuth secret, app access token;
            // the "%s" formats turn the numeric id into text.
            String[] parameters = new String[]{
                    String.format("%s", session.getUserId()),
                    String.format("%s", session.getUserName()),
                    String.format("%s", session.getAuthToken().token),
                    String.format("%s", session.getAuthToken().secret),
                    ((GlobalVars) getApplication()).getAccessToken()};
            // The network operation gets this activity and the key "user_twitter_id" as arguments.
            UpdateTwitterUserInfo updateSocialMediaUserIdNetworkOperation = new UpdateTwitterUserInfo(this, "user_twitter_id");
            updateSocialMediaUserIdNetworkOperation.execute(parameters);
        }
    }

    /**
     * With an empty body the back key does nothing here, so the user leaves only through the
     * dialog buttons.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action is built from the package name; for com.dravavan.dinnercall it is
        // "com.dravavan.dinnercall_facebook_alert".
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(String.format("%s_facebook_alert", this.getPackageName()));
        mReceiver = new PermissionsActivityReceiver();
        // Registration happens while the activity is in the foreground, paired with unregistration
        // in onPause.
        this.registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check protects against onPause running before any receiver was registered.
        if (mReceiver != null)
            this.unregisterReceiver(mReceiver);
    }

    /**
     * Receives the alert that the Facebook account is already linked and forgets the Facebook session.
     */
    class PermissionsActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Show a message that user has already linked his account with Facebook:
            Toast.makeText(PermissionsActivity.this, "Your Facebook account is already linked with DinnerCall account!", Toast.LENGTH_SHORT).show();

            // Forget Facebook Session:
            LoginManager.getInstance().logOut();
            // After logging out, the token is cleared as well, so a later getCurrentAccessToken
            // returns null and facebookConnect skips its own logout.
            AccessToken.setCurrentAccessToken(null);

        }

    }

}
