/*
 * Lets the user send the HTML stored under "email_content" as an email from one of the device's
 * Google accounts. On creation it asks for GET_ACCOUNTS if needed and then opens the account
 * chooser. The chosen name is saved as "email_user" and shown in the locked sender field. Pressing
 * send clears the saved token, finds the matching account and asks AccountManager for an OAuth2
 * token, relaunching any consent screen it returns and then asking again. A received token is
 * saved as "email_token", and sendEmailAsync passes subject, body, user and token to GMailSender
 * off the main thread, closing the screen on success.
 */
package com.dravavan.dinnercall.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.GMailSender;
import com.dravavan.dinnercall.helper.Service;

import ly.count.android.sdk.Countly;

public class SendEmailActivity extends CustomActionBarActivity {


    /**
     * Kept as a one-element array so it can go straight into AsyncTask.execute as its varargs;
     * index 0 holds the body HTML loaded in initActivity, which is both displayed and sent.
     */
    private String[] mParams = new String[1];
    private ImageButton mSendImageButton;
    private EditText mSenderEditText;
    private EditText mRecipientEditText;
    private WebView mEmailBodyWebView;
    private EditText mSubjectEditText;
    /**
     * True while the account chooser was opened at startup; the first send click sets it false, so
     * an account picked after that goes straight on to fetch a token and send.
     */
    private boolean mLoadAccount;
    private TextView mSendTextView;
    private TextView mToolBarTitle;

    /**
     * Request codes only have to differ from each other, because onActivityResult and
     * onRequestPermissionsResult branch on them.
     */
    private static final int ACCOUNT_CODE = 1601;
    private static final int AUTHORIZATION_CODE = 1993;
    private static final int ACCOUNT_INFORMATION_REQUEST = 1335;

    public static final String GMAIL_COMPOSE = "https://www.googleapis.com/auth/gmail.compose";
    public static final String GMAIL_MODIFY = "https://www.googleapis.com/auth/gmail.modify";
    public static final String MAIL_GOOGLE_COM = "https://mail.google.com";
    /**
     * requestToken prefixes this with "oauth2:", giving one token type that asks for all three
     * scopes at once.
     */
    private final String SCOPE = GMAIL_COMPOSE + " " + GMAIL_MODIFY + " " + MAIL_GOOGLE_COM;
    private AccountManager mAccountManager;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only an explicit denial closes the screen; an empty grantResults (an interrupted
        // request) falls through to the chooser like a grant.
        switch (requestCode) {
            case ACCOUNT_INFORMATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    this.finish();
                    Toast.makeText(SendEmailActivity.this,"You should grant permission to send your order, please try again!",Toast.LENGTH_LONG).show();
                } else {
                    chooseAccount();
                }
                break;
            default:
                break;
        }
    }

    private View.OnClickListener sendEmailClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mLoadAccount = false;
            // Nothing happens unless mMessage is null. With no sender yet the chooser reopens, and
            // because mLoadAccount is now false, onActivityResult continues into sending once an
            // account is picked.
            if (mMessage == null) {
                if (!mRecipientEditText.getText().toString().equals("")) {
                    if (!mSenderEditText.getText().toString().equals("")) {
                        // The old token is invalidated first so getAuthToken cannot hand back a
                        // cached, possibly expired one.
                        // The screen stays open until the mail is sent, so a consent screen can
                        // answer it and a failed send can be tried again.
                        invalidateToken();
                        requestToken();
                    } else {
                        chooseAccount();
                    }
                } else {
                    Toast.makeText(SendEmailActivity.this,"You must enter a recipient", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        initActivity();
    }

    private void initActivity() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mAccountManager = AccountManager.get(this);
        mSendImageButton = (ImageButton) findViewById(R.id.sendEmailImageButton);
        mSenderEditText = (EditText) findViewById(R.id.fromEmailEditText);
        mRecipientEditText = (EditText) findViewById(R.id.toEmailEditText);
        mEmailBodyWebView = (WebView) findViewById(R.id.bodyEmailWebView);
        mSubjectEditText = (EditText) findViewById(R.id.subjectEditText);
        mSendTextView = (TextView) findViewById(R.id.sendTextView);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Send Email");
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        View rightMenuIcon = toolbar.findViewById(R.id.rightIcon);
        rightMenuIcon.setVisibility(View.GONE);
        View backTextTitleTextView = toolbar.findViewById(R.id.backTitleTextView);
        backTextTitleTextView.setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The sender can only come from the account chooser, so the field is not editable.
        mSenderEditText.setEnabled(false);
        mParams[0] = Service.getStringFromActivity(SendEmailActivity.this, "email_content");
        // The same string kept in mParams[0] is what sendEmailAsync later sends, so the preview
        // matches the mail.
        mEmailBodyWebView.loadData(mParams[0],"text/html",null);
        // Shown at 200 percent with a wide viewport so the HTML body lays out at page width.
        mEmailBodyWebView.setInitialScale(200);
        mEmailBodyWebView.getSettings().setUseWideViewPort(true);
        // Posted so the focus request runs after onCreate returns and the view is attached.
        mRecipientEditText.post(new Runnable() {
            @Override
            public void run() {
                mRecipientEditText.requestFocusFromTouch();
            }
        });
        mSubjectEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSendImageButton.setOnClickListener(sendEmailClick);
        mAccountManager = AccountManager.get(this);
        mLoadAccount = true;
        mSendTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));


        // Either branch ends in chooseAccount: directly, or from onRequestPermissionsResult after
        // the user answers.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.GET_ACCOUNTS}, ACCOUNT_INFORMATION_REQUEST);
        } else {
            chooseAccount();
        }

    }

    private void chooseAccount() {
        // Only accounts of type "com.google" are offered. The result returns to onActivityResult
        // under ACCOUNT_CODE.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]
                {"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, ACCOUNT_CODE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Countly's onStart and onStop are paired with the activity's own lifecycle calls.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart()    {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {

            try {
                Bundle bundle = result.getResult();
                // KEY_INTENT means the user must approve access first. Its result comes back as
                // AUTHORIZATION_CODE, and onActivityResult then calls requestToken again.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, AUTHORIZATION_CODE);
                } else {
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // Saved so doInBackground and invalidateToken can read the token from shared
                    // preferences rather than from this callback.
                    Service.saveDataInSharedPreferences("email_token",token,SendEmailActivity.this);
                    doCoolAuthenticatedStuff(mParams);
                }

            } catch (Exception e) {
                // Any failure from getResult, such as a cancelled or failed request, closes the
                // screen without a message.
                SendEmailActivity.this.finish();
            }

        }
    }
    /**
     * mSuccess is written in doInBackground and read in onPostExecute; AsyncTask orders those two
     * calls.
     */
    private class sendEmailAsync extends AsyncTask <String, Void, Void> {

        private boolean mSuccess;
        private String mSubject;
        private String mRecipient;

        public sendEmailAsync (String subject,String recipient) {
            mSubject = subject;
            mRecipient = recipient;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(SendEmailActivity.this,"Sending message...",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            GMailSender gmailSender = new GMailSender();
            // strings[0] is the body from mParams. The user and token are read from shared
            // preferences at send time, so they reflect the latest chooser and token callbacks.
            mSuccess = gmailSender.sendMail(mSubject,strings[0],Service.getFromSharedPreferences(SendEmailActivity.this,"email_user"),
                    Service.getFromSharedPreferences(SendEmailActivity.this,"email_token"),mRecipient);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure the screen stays open with its fields intact.
            if (mSuccess) {
                Toast.makeText(SendEmailActivity.this,"Email submitted",Toast.LENGTH_SHORT).show();
                SendEmailActivity.this.finish();
            } else {
                Toast.makeText(SendEmailActivity.this,"Email not submitted",Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void doCoolAuthenticatedStuff(String[] strings) {
        //This is the method that is going to be called for sending the email when the token has been received
        new sendEmailAsync(mSubjectEditText.getText().toString(),mRecipientEditText.getText().toString()).execute(strings);

    }

    private void requestToken() {
        Account userAccount = null;
        // Matches the saved "email_user" against the device's Google accounts by exact name; if
        // none matches, userAccount stays null.
        String user = Service.getFromSharedPreferences(SendEmailActivity.this,"email_user");

        for (Account account : mAccountManager.getAccountsByType("com.google")) {
            if (account.name.equals(user)) {
                userAccount = account;
                break;
            }
        }

        // No handler is given, so AccountManager delivers OnTokenAcquired on the main thread.
        mAccountManager.getAuthToken(userAccount,
                "oauth2:" + SCOPE,
                null,
                this,
                new OnTokenAcquired(),
                null);
    }

    private void invalidateToken() {
        AccountManager accountManager = AccountManager.get(this);
        // The saved token is invalidated and then blanked, so a later read of "email_token" cannot
        // pick up the revoked value.
        accountManager.invalidateAuthToken("com.google", Service.getFromSharedPreferences(this,"email_token"));
        Service.saveDataInSharedPreferences("email_token","",SendEmailActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored: a cancelled chooser leaves the sender blank, and a
        // cancelled consent screen means no token and no send.
        if (resultCode == RESULT_OK) {

            if (requestCode == AUTHORIZATION_CODE) {
                requestToken();
            } else if (requestCode == ACCOUNT_CODE) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Service.saveDataInSharedPreferences("email_user",accountName,SendEmailActivity.this);
                mSenderEditText.setText(accountName);
                // At startup the choice only fills the sender field; when the chooser was reopened
                // by a send click, the token refresh and send go ahead here.
                if (!mLoadAccount)
                {
                    invalidateToken();
                    requestToken();
                }

            }
        }
    }


}
