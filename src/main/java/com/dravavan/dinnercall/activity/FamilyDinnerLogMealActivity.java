/*
 * Hosts the meal-logging fragment. onCreate inflates the layout, and initActivity sets up the
 * toolbar the same way the info screen does: the title is set, the back icon finishes the screen
 * and the right icon is hidden. The info, stats and album icons open their screens through
 * Service.startActivity, while the log meal icon, which stands for this screen, gets no listener.
 * A LogMealFragment is placed in the log_meal_content container only when none is there yet, and
 * the two text views get their custom fonts last.
 */
package com.dravavan.dinnercall.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.fragment.LogMealFragment;
import com.dravavan.dinnercall.helper.Service;

/**
 * FamilyDinnerLogMealActivity hosts the log meal fragment
 * 
 */
public class FamilyDinnerLogMealActivity extends CustomActionBarActivity {
    private DisplayMetrics mDisplaymetrics;

    private ImageView mInfoImageView, mStatImageView, mLogMealImageView, mAlbumPhotoImageView;

    /**
     * mLogMyMealTextView only receives the Raleway typeface here; mToolBarTitle is the title view
     * found inside the toolbar.
     */
    private TextView mLogMyMealTextView,mToolBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_meal);

        // Runs after setContentView because every lookup, and the fragment container, relies on
        // the inflated layout.
        initActivity();
    }

    /*
     * initiates activity layout
     */
    private void initActivity() {
        // common screen specific code
        mDisplaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplaymetrics);

        // initializing the views
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mAlbumPhotoImageView = (ImageView) findViewById(R.id.albumImageView);
        mLogMyMealTextView = (TextView) findViewById(R.id.logMyMealTextView);
        
        // custom action bar layout, setting left heading, hiding right icons
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        // Title markup from GlobalVars.BFD_TITLE is rendered through Html.fromHtml at 25 scaled
        // pixels, matching the info screen.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25f);
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closes only this activity; the hosted fragment goes with it.
                finish();
            }
        });

        // custom bottom menu bar onClick actions
        mInfoImageView.setOnClickListener(mInfoClick);
        // mLogMealImageView is left without a listener, so tapping the current screen's icon does
        // nothing.
        mStatImageView.setOnClickListener(mStatClick);
        mAlbumPhotoImageView.setOnClickListener(mAlbumPhotoClick);

        // Same argument order as the info screen: log meal, stats, info, album.
        Service.setNavigationLayout(this, mLogMealImageView, mStatImageView, mInfoImageView, mAlbumPhotoImageView);
        // A new LogMealFragment is shown on a fresh start. When the activity is recreated with a
        // saved state, the fragment restored with it is kept.
        if (getFragmentManager().findFragmentById(R.id.log_meal_content) == null)
            Service.replaceFragment(this, R.id.log_meal_content, new LogMealFragment());
        
        // Fonts are applied only after the views above are found; the label uses Raleway Regular
        // and the title the bold Gotham face.
        mLogMyMealTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    /*
     * onclick handler for info view
     */
    private final View.OnClickListener mInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Each handler differs only in the target class passed to Service.startActivity; the
            // remaining arguments match those used on the info screen.
            Service.startActivity(FamilyDinnerLogMealActivity.this, FamilyDinnerInfoActivity.class, null, null, true);
        }
    };

    /*
     * onclick handler for stat view
     */
    private final View.OnClickListener mStatClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Service.startActivity(FamilyDinnerLogMealActivity.this, FamilyDinnerStatsActivity.class, null, null, true);
        }
    };

    /*
     * onclick handler for album view
     */
    private final View.OnClickListener mAlbumPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Service.startActivity(FamilyDinnerLogMealActivity.this, FamilyDinnerAlbumActivity.class, null, null, true);
        }
    };
}
