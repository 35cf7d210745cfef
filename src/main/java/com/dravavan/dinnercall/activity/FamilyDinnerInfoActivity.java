/*
 * Shows a static information screen: onCreate inflates the layout, then initActivity looks up the
 * views, styles the toolbar title, hides the toolbar's right icon and makes the back icon close
 * the screen. The stats, log meal and album icons in the bottom bar each open another screen
 * through Service.startActivity, and the sign-up button tries to open a web page. Custom fonts are
 * applied once the views have been found. When Service reports no network, a loading message is
 * shown about 100 ms after onCreate returns.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;

/**
 * This information activity presents all static information about the BFD
 * 
 */
public class FamilyDinnerInfoActivity extends CustomActionBarActivity {

    private DisplayMetrics mDisplayMetrics;

    /**
     * Bottom navigation icons. The info icon stands for this screen and gets no click listener.
     */
    private ImageView mInfoImageView, mStatImageView, mLogMealImageView, mPicturesImageView;

    /**
     * Body text views are never given text here; they only get the Raleway typeface in
     * applyCustomFont.
     */
    private TextView mFirstTextView, mSecondTextView, mThirdTextView, mFourthTextView, mFifthTextView, mSixthTextView, mSeventhTextView, mEighthTextView,
            mSignUpTextView, mToolBarTitle;

    private ImageButton mSignUpImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_family_dinner);

        // Every view lookup and listener depends on the layout inflated just above, so
        // initActivity must run after setContentView.
        initActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /*
     * initiates activity layout
     */
    private void initActivity() {
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // initializing the views
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mPicturesImageView = (ImageView) findViewById(R.id.albumImageView);
        mSignUpImageButton = (ImageButton) findViewById(R.id.signUpImageButton);

        mFirstTextView = (TextView) findViewById(R.id.firstTextView);
        mSecondTextView = (TextView) findViewById(R.id.secondTextView);
        mThirdTextView = (TextView) findViewById(R.id.thirdTextView);
        mFourthTextView = (TextView) findViewById(R.id.fourthTextView);
        mFifthTextView = (TextView) findViewById(R.id.fifthTextView);
        mSixthTextView = (TextView) findViewById(R.id.sixthTextView);
        mSeventhTextView = (TextView) findViewById(R.id.seventhTextView);
        mEighthTextView = (TextView) findViewById(R.id.eighthTextView);
        mSignUpTextView = (TextView) findViewById(R.id.signUpTextView);

        // custom action bar layout, setting left heading, hiding right icons
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        // Html.fromHtml reads the title string as markup, so tags in GlobalVars.BFD_TITLE are
        // rendered rather than shown as text; setTextSize(25f) takes the value in scaled pixels.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25f);
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        // GONE rather than INVISIBLE, so the hidden icon takes no room in the toolbar.
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closes only this activity, returning to whatever screen lies below it in the
                // back stack.
                finish();
            }
        });

        // custom bottom menu bar onClick actions
        mStatImageView.setOnClickListener(statImageViewClick);
        // No listener is set on mInfoImageView, so tapping the icon for the current screen does
        // nothing.
        mLogMealImageView.setOnClickListener(logMealImageViewClick);
        mPicturesImageView.setOnClickListener(picturesImageViewClick);
        mSignUpImageButton.setOnClickListener(signUpClick);

        // Icons are passed in the order log meal, stats, info, album, the same order the log meal
        // screen uses.
        Service.setNavigationLayout(this, mLogMealImageView, mStatImageView, mInfoImageView, mPicturesImageView);
        // Must follow the findViewById calls, because applyCustomFont dereferences every text view
        // field.
        applyCustomFont();

        // Display Loading Message when there is no network connection
        if (!Service.isNetworkAvailable(this)) {
            // A Handler created here is bound to the looper of the thread running onCreate, so the
            // runnable runs on the UI thread after onCreate has returned.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoadingMessage();
                }
            }, 100);
        }
    }

    /**
     * Each call to Typeface.createFromAsset loads the font file again. The nine body and sign-up
     * views get Raleway Regular, and the toolbar title gets the bold Gotham face.
     */
    private void applyCustomFont() {
        mFirstTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSecondTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mThirdTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mFourthTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mFifthTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSixthTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSeventhTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEighthTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSignUpTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    /*
     * sign up heading linked to bfd website
     */
    private final View.OnClickListener signUpClick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // ACTION_VIEW with a web address hands the sign-up page to whichever installed app can
            // open links.
            final Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mealsignup.example/"));
            // When Service.isIntentSafe returns false, a long toast is shown instead of calling
            // startActivity.
            if (Service.isIntentSafe(FamilyDinnerInfoActivity.this, mIntent)) {
                startActivity(mIntent);
            } else {
                Toast.makeText(FamilyDinnerInfoActivity.this, "No app found to handle this action!", Toast.LENGTH_LONG).show();
            }
        }
    };

    /*
     * onclick handler for stat view
     */
    private final View.OnClickListener statImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Every bottom-bar handler passes the same arguments to Service.startActivity; only
            // the target activity class differs.
            Service.startActivity(FamilyDinnerInfoActivity.this, FamilyDinnerStatsActivity.class, null, null, true);
        }
    };

    /*
     * onclick handler for log meal view
     */
    private final View.OnClickListener logMealImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Service.startActivity(FamilyDinnerInfoActivity.this, FamilyDinnerLogMealActivity.class, null, null, true);
        }
    };

    /*
     * onclick handler for pictures view
     */
    private final View.OnClickListener picturesImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Service.startActivity(FamilyDinnerInfoActivity.this, FamilyDinnerAlbumActivity.class, null, null, true);
        }
    };
}
