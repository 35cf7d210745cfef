package com.dravavan.dinnercall.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;

/**
 * Activity to select login or signup option
 *
 */
public class StartAppActivity extends CustomActionBarActivity {

    // widget declaration
    private ImageButton mLoginImageButton;
    private ImageButton mSignUpImageButton;
    private TextView mFirstDescriptionTextView;
    private TextView mSecondDescriptionTextView;
    private TextView mSignUpTextView;
    private TextView mLogInTextView;

    // event handler on signup image button click
    private final View.OnClickListener signUpEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // redirect user to sign up options page
            Service.startActivity(StartAppActivity.this, SignUpOptionsActivity.class, null, null, true);
        }
    };

    // event handler on login image button click
    private final View.OnClickListener loginEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // redirect user to login page
            Service.startActivity(StartAppActivity.this, LogInActivity.class, null, null, true);
        }
    };

    /**
     * Initialize views and save this activity as the last closed one in SharedPreferences.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or each lookup returns null
        // and the listener setup fails.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_app);
        mLoginImageButton = (ImageButton) findViewById(R.id.logInImageButton);
        mSignUpImageButton = (ImageButton) findViewById(R.id.signUpImageButton);
        mFirstDescriptionTextView = (TextView) findViewById(R.id.firstDescriptionTextView);
        mSecondDescriptionTextView = (TextView) findViewById(R.id.secondDescriptionTextView);
        mSignUpTextView = (TextView) findViewById(R.id.signUpTextView);
        mLogInTextView = (TextView) findViewById(R.id.logInTextView);
        mLoginImageButton.setOnClickListener(loginEventClick);
        mSignUpImageButton.setOnClickListener(signUpEventClick);
        // Each creation records "start_activity" under "last_closed_activity", overwriting
        // whatever screen was stored there before.
        Service.saveDataInSharedPreferences("last_closed_activity", "start_activity", this);
        // Runs after the text views are looked up, since it dereferences all four fields.
        applyCustomFont();
    }

    /**
     * Apply raleway font on text views.
     */
    private void applyCustomFont() {
        // Each call loads the font file from assets again, so these four views get four separate
        // Typeface objects of the same font.
        mFirstDescriptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSecondDescriptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSignUpTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLogInTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
    }
}
