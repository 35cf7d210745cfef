/*
 * Offers several ways to share a referral for the app: email, SMS, a Facebook app invite, a tweet,
 * or copying the stored link. Email and SMS each create a Branch short link on demand. That link
 * carries the saved "user_email" as user_id and in the deeplink path, and an uncancellable
 * progress dialog stays up until its callback arrives. Facebook builds an equivalent link through
 * Branch.getShortUrl and opens an app invite dialog with it. The tweet and clipboard actions use
 * the ready-made "share_link" from shared preferences instead of creating a link. Countly events
 * are recorded per channel, and Countly's session calls follow the activity lifecycle.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {

    private TextView mDescriptionTextView;
    private TextView mShareNowTextView;
    private TextView mEmailTextView;
    private TextView mTextTextView;
    private TextView mFacebookTextView;
    private TextView mReloadTextView;
    private TextView mYourLinkTextView;
    private TextView mLinkTextView;
    private TextView mTapCopyTextView;
    private TextView mToolBarTitle;
    private ImageButton mEmailImageButton;
    private ImageButton mTextImageButton;
    private ImageButton mFacebookImageButton;
    private ImageButton mTwitterImageButton;
    /**
     * The "dinnercall_link" placeholder is overwritten in this field by the first generated URL.
     * Later email clicks in the same activity find no placeholder and keep sending that first URL.
     */
    private String emailContent = "<!DOCTYPE html><html><body>Hey there! </br></br> " +
            "I'm committing to more family dinners by using the DinnerCall app to order meals from my favorite grocers," +
            " and I think you would love it, too! Download the app today by using my link below to get $10 off your first purchase!" +
            " <a href='dinnercall_link'>Download link.</a>." +
            "</br></br> Enjoy! </body></html>";
    /**
     * Ends with CRLF, so the URL appended in the SMS callback starts on its own line.
     */
    private String smsContent = "I'm committing to more family dinners by using the DinnerCall app to order meals from my favorite grocers, and I think you would love, it too!" +
            " Download the app today by using my link to get $10 off your first purchase!\r\n";


    private View.OnClickListener copyLinkEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Service.setCountlyEvent("linkcopy",ShareActivity.this);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("link",Service.getFromSharedPreferences(ShareActivity.this,"share_link"));
            clipboard.setPrimaryClip(clip);
        }
    };

    private View.OnClickListener shareViaEmailEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog cannot be dismissed by the user, so every path must close it: at once
            // when there is no user, otherwise in the link callback whatever the outcome.
            final ProgressDialog progressDialog = new ProgressDialog(ShareActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            String userId = Service.getFromSharedPreferences(ShareActivity.this,"user_email");
            // With no saved "user_email" no link is made and nothing is shared; the dialog just
            // closes.
            if (!userId.equals("")) {

                BranchUniversalObject buo = new BranchUniversalObject()
                        .setTitle("DinnerCall")
                        .setContentDescription("DinnerCall")
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                // For a user id "user42" the deeplink path becomes "referrer/user42", and the same
                // id also goes in as user_id.
                LinkProperties lp = new LinkProperties()
                        .setChannel("plain")
                        .setFeature("referral")
                        .addControlParameter("$deeplink_path", String.format("referrer/%s",userId))
                        .addControlParameter("user_id", userId)
                        .addControlParameter("reward_rule", "1");

                buo.generateShortUrl(ShareActivity.this, lp,
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                progressDialog.dismiss();
                                // Only a link with no error and a non-empty URL is shared;
                                // anything else shows a retry message.
                                if (error == null && ! url.equals("")) {
                                    emailContent = emailContent.replaceAll("dinnercall_link",url);
                                    inviteViaEmail();
                                } else {
                                    Toast.makeText(ShareActivity.this,"An error has been occurred, please try again!",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                progressDialog.dismiss();
            }
        }
    };

    private View.OnClickListener shareViaSmsEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ProgressDialog progressDialog = new ProgressDialog(ShareActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            String userId = Service.getFromSharedPreferences(ShareActivity.this,"user_email");
            if (!userId.equals("")) {

                BranchUniversalObject buo = new BranchUniversalObject()
                        .setTitle("DinnerCall")
                        .setContentDescription("DinnerCall")
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                // Same link properties as the email path, so both channels produce equivalent
                // referral links.
                LinkProperties lp = new LinkProperties()
                        .setChannel("plain")
                        .setFeature("referral")
                        .addControlParameter("$deeplink_path", String.format("referrer/%s",userId))
                        .addControlParameter("user_id", userId)
                        .addControlParameter("reward_rule", "1");

                buo.generateShortUrl(ShareActivity.this, lp,
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                progressDialog.dismiss();
                                if (error == null && !url.equals("")) {
                                    // The message is smsContent followed directly by the URL, for
                                    // example the invitation text, a line break, then the short
                                    // link.
                                    inviteViaSMS(String.format("%s%s",smsContent,url));
                                } else {
                                    Toast.makeText(ShareActivity.this, "An error has been occurred, please try again!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                progressDialog.dismiss();
            }
        }
    };

    private View.OnClickListener shareViaFBEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            inviteViaFacebook();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the layout and any share dialog is used.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_share_app);
        initActivity();
    }


    private void inviteViaFacebook () {
        String userId = Service.getFromSharedPreferences(this,"user_email");
        if (!userId.equals("")) {
            JSONObject controlParams = new JSONObject();

            // These keys and values are non-null strings, so put does not fail here, and the empty
            // catch never runs in practice.
            try {
                controlParams.put("$deeplink_path", String.format("referrer/%s",userId));
                controlParams.put("user_id", userId);
                controlParams.put("reward_rule", "1");
            }catch (JSONException ignored){

            }

            Branch branch = Branch.getInstance();

            // Channel "facebook" and feature "app_invite" mark this link apart from the
            // "plain"/"referral" links made for email and SMS.
            branch.getShortUrl("facebook", "app_invite", null, controlParams, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // When the invite dialog cannot be shown nothing happens, and no "fbshare"
                    // event is recorded.
                    if (AppInviteDialog.canShow()) {
                        Service.setCountlyEvent("fbshare",ShareActivity.this);
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(url)
                                .build();

                        AppInviteDialog.show(ShareActivity.this, content);
                    }
                }
            });
        }
    }

    private void inviteViaSMS (String content) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        // A bare "sms:" URI leaves the recipient for the user to pick; the "sms_body" extra
        // pre-fills the text.
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body",content);

        // The event is recorded and the activity started only when Service.isIntentSafe accepts
        // the intent; otherwise a toast explains why nothing opened.
        if (Service.isIntentSafe(ShareActivity.this,smsIntent)) {
            Service.setCountlyEvent("textshare",this);
            startActivity(smsIntent);
        } else {
            Toast.makeText(ShareActivity.this,"No app found to complete this action!",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Countly's onStart and onStop mirror the activity lifecycle here as well.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart()    {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void initActivity() {
        Service.recordView("Share Screen",ShareActivity.this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDescriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        mShareNowTextView = (TextView) findViewById(R.id.shareNowTextView);
        mEmailTextView = (TextView) findViewById(R.id.emailTextView);
        mTextTextView = (TextView) findViewById(R.id.textTextView);
        mFacebookTextView = (TextView) findViewById(R.id.facebookTextView);
        mReloadTextView = (TextView) findViewById(R.id.reloadNowTextView);
        mYourLinkTextView = (TextView) findViewById(R.id.yourLinkTextView);
        mLinkTextView = (TextView) findViewById(R.id.linkTextView);
        mTapCopyTextView = (TextView) findViewById(R.id.tapCopyTextView);
        mEmailImageButton = (ImageButton) findViewById(R.id.emailImageButton);
        mTextImageButton = (ImageButton) findViewById(R.id.textImageButton);
        mFacebookImageButton = (ImageButton) findViewById(R.id.facebookImageButton);
        mTwitterImageButton = (ImageButton) findViewById(R.id.twitterImageButton);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Share DinnerCall");
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        View backTextTitleTextView = toolbar.findViewById(R.id.backTitleTextView);
        backTextTitleTextView.setVisibility(View.GONE);
        View rightImageView = toolbar.findViewById(R.id.rightIcon);
        rightImageView.setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mEmailImageButton.setOnClickListener(shareViaEmailEventClick);
        mTextImageButton.setOnClickListener(shareViaSmsEventClick);
        mFacebookImageButton.setOnClickListener(shareViaFBEventClick);
        mTwitterImageButton.setOnClickListener(shareViaTwitterEventClick);
        mLinkTextView.setOnClickListener(copyLinkEventClick);
        mLinkTextView.setText(Service.getFromSharedPreferences(this,"share_link").replace("http://",""));
        applyCustomFont();
    }

    private void inviteViaEmail () {
        // ACTION_SENDTO with a bare "mailto:" narrows the choice to email apps. The body is the
        // HTML turned into styled text by Html.fromHtml, so the anchor becomes a link span.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent));

        if (Service.isIntentSafe(ShareActivity.this,emailIntent)) {
            Service.setCountlyEvent("emailshare",this);
            startActivity(emailIntent);
        } else {
            Toast.makeText(ShareActivity.this,"No email client configured!",Toast.LENGTH_SHORT).show();
        }
    }

    private void applyCustomFont() {
        // Every text view on the screen uses the regular Raleway face, while the toolbar title
        // uses the bold face.
        mDescriptionTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mShareNowTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mEmailTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mTextTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mFacebookTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mReloadTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mFacebookTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mReloadTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mYourLinkTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mLinkTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mTapCopyTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Bold.ttf"));

    }

    private View.OnClickListener shareViaTwitterEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.setCountlyEvent("twittershare",ShareActivity.this);
            TweetComposer.Builder builder = new TweetComposer.Builder(ShareActivity.this)
                    .text(String.format("I'm committing to more family dinners. Will you? Download @Dinnercall today at (%s) for $10 off your 1st purchase!",Service.getFromSharedPreferences(ShareActivity.this,"share_link")));
            builder.show();
        }
    };
}
