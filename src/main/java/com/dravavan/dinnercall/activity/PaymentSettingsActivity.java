/*
 * Runs a payment settings screen that shows the account balance, the user's stored payment cards,
 * an automatic reload setting (a reload amount and the balance level it triggers at) and a dialog
 * for an instant reload. Initial state comes from stored preferences and from the card list kept
 * on the GlobalVars application object, and onResume fetches cards from the server until one fetch
 * succeeds. Each server call is an AsyncTask inner class that posts form data or issues a GET,
 * parses the reply with Gson, and then writes the balance and settings back to the default
 * SharedPreferences and to the views. Round option views record whether they are selected in their
 * view tag, which holds the drawable id of their current background. Click handlers and tasks
 * share the selection, balance and can-reload fields.
 */
package com.dravavan.dinnercall.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.ReloadAccountModel;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.UserCard;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import ly.count.android.sdk.Countly;

/**
 * The tasks are inner classes, so they read and write this activity's fields directly. Their
 * onPostExecute runs on the main thread, where the click handlers also run, while doInBackground
 * reads the reload fields on a worker thread.
 */
public class PaymentSettingsActivity extends AppCompatActivity {
    private TextView mToolBarTitle;
    private ImageButton mAutomaticReloadImageButton;
    private ImageButton mInstantReloadImageButton;
    /**
     * Amount picked in the instant reload dialog. It stays 0 until the user taps an option, and it
     * keeps its value between dialogs, so a reopened dialog preselects the last choice.
     */
    private int mInstantReloadAmount = 0;
    private ListView mUserCardsListView;
    /**
     * These two drawable ids serve as both the image and the tag of the automatic reload toggle,
     * and verifyConfirmButton and mAutoReloadClick compare the tag against mCheckedBackground.
     */
    private int mCheckedBackground = R.drawable.ic_checked_radio_button;
    private int mUnCheckedBackground = R.drawable.ic_unchecked_radio_button;
    /**
     * Prefix that endpoint names are appended to with no separator, for example prefix +
     * "user_automatic_reload".
     */
    private String mBaseURL;
    private ScrollView mScrollView;
    private TextView mFirstAutomaticReloadAmountTextView;
    private TextView mSecondAutomaticReloadAmountTextView;
    private TextView mThirdAutomaticReloadAmountTextView;
    /**
     * Chosen automatic reload amount. Only 25, 50 and 100 pass verifyConfirmButton, and 0 means
     * nothing is chosen.
     */
    private int mAutomaticReloadAmount = 0;
    /**
     * Balance threshold for automatic reload. Only 10, 15 and 25 pass verifyConfirmButton, and 0
     * means nothing is chosen.
     */
    private int mAutomaticReloadLimit = 0;
    private TextView mFirstAutomaticReloadLimitTextView;
    private TextView mSecondAutomaticReloadLimitTextView;
    private TextView mThirdAutomaticReloadLimitTextView;
    /**
     * Last known balance. It is replaced by the card fetch, by a successful instant reload and by
     * enabling automatic reload, and each of these also rewrites the stored "balance" preference.
     */
    private double mBalance;
    private TextView mAccountBalanceTextView;
    /**
     * True while at least one payment card is known. When it is false, both the automatic reload
     * toggle and the instant reload button show a prompt to add a payment method and do nothing
     * else.
     */
    private boolean mCanReload = false;
    /**
     * Dialog most recently built by createReloadDialog. InstantReload dismisses it when its reply
     * arrives.
     */
    private Dialog mReloadDialog;
    private ImageButton mConfirmAutomaticReloadImgB;
    private TextView mConfirmTextView;

    private TextView mBalanceLabelTextView;
    private TextView mReloadNowTextView;
    private TextView mDescriptionTextView;
    private TextView mEarn1TextView;
    private TextView mEarn2TextView;
    private TextView mEarn3TextView;
    private LinearLayout mReloadAccountLinearLayout;

    /**
     * Built once in initActivity. The card fetch and card delete tasks refill its list in place,
     * and the default-card task replaces the list.
     */
    private PaymentCardAdapter paymentCardAdapter;
    private TextView mReloadAmountTextView;
    private TextView mReloadAccountDownTextView;
    private TextView mPayingTitleTextView;
    private TextView mAutomaticReloadTextView;

    public PaymentSettingsActivity() {
    }

    /**
     * These point at the option views of the latest instant reload dialog. createReloadDialog
     * reassigns them each time it runs, so the instant select and deselect helpers below always
     * act on the newest dialog.
     */
    private TextView mFirstOptionTextView;
    private TextView mSecondOptionTextView;
    private TextView mThirdOptionTextView;

    /**
     * Each select or deselect helper changes the tag and the background together. The click guards
     * read the tag, so setting only the background would leave a circle that looks selected but
     * still reacts as unselected.
     */
    private void selectInstantFirstOption() {
        mFirstOptionTextView.setTag(R.drawable.ic_red_circle);
        mFirstOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mFirstOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectInstantSecondOption() {
        mSecondOptionTextView.setTag(R.drawable.ic_red_circle);
        mSecondOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mSecondOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectInstantThirdOption() {
        mThirdOptionTextView.setTag(R.drawable.ic_red_circle);
        mThirdOptionTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mThirdOptionTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /**
     * Returns the option to the unselected state: gray circle background and tag, with gray text.
     */
    private void deselectInstantFirstOption() {
        mFirstOptionTextView.setTag(R.drawable.ic_gray_circle);
        mFirstOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mFirstOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectInstantSecondOption() {
        mSecondOptionTextView.setTag(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectInstantThirdOption() {
        mThirdOptionTextView.setTag(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    /**
     * The automatic reload amount circles use the same tag convention as the instant dialog
     * circles, and their value mapping is first=25, second=50, third=100.
     */
    private void selectAutoReloadFirstOption() {
        mFirstAutomaticReloadAmountTextView.setTag(R.drawable.ic_red_circle);
        mFirstAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mFirstAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectAutoSecondOption() {
        mSecondAutomaticReloadAmountTextView.setTag(R.drawable.ic_red_circle);
        mSecondAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mSecondAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectAutoThirdOption() {
        mThirdAutomaticReloadAmountTextView.setTag(R.drawable.ic_red_circle);
        mThirdAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mThirdAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void deselectAutoReloadFirstOption() {
        mFirstAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mFirstAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mFirstAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectAutoReloadSecondOption() {
        mSecondAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectAutoReloadThirdOption() {
        mThirdAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadAmountTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadAmountTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    /**
     * The threshold circles map first=10, second=15, third=25, which matches the labels set in
     * initActivity.
     */
    private void selectReloadFromFirstOption() {
        mFirstAutomaticReloadLimitTextView.setTag(R.drawable.ic_red_circle);
        mFirstAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mFirstAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectReloadFromSecondOption() {
        mSecondAutomaticReloadLimitTextView.setTag(R.drawable.ic_red_circle);
        mSecondAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mSecondAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectReloadFromThirdOption() {
        mThirdAutomaticReloadLimitTextView.setTag(R.drawable.ic_red_circle);
        mThirdAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_red_circle);
        mThirdAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void deselectReloadFromFirstOption() {
        mFirstAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);
        mFirstAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mFirstAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectReloadFromSecondOption() {
        mSecondAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    private void deselectReloadFromThirdOption() {
        mThirdAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadLimitTextView.setBackgroundResource(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadLimitTextView.setTextColor(ContextCompat.getColor(this, R.color.dinnerCallGrayColor));
    }

    /**
     * onResume runs after onCreate, so the adapter and the balance view that the fetch's
     * onPostExecute uses are already set up by initActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs on every resume until it succeeds, because GetCardsNetworkOperation sets
        // the fetched flag to true only on a parsed 200 reply and resets it to false on any
        // failure.
        if (!((GlobalVars) getApplication()).isCreditCardsFetched()) {
            // refreshToken is called before the access token is read from GlobalVars, and that
            // token becomes the only task parameter.
            Service.refreshToken(this);
            String[] params = {((GlobalVars) getApplication()).getAccessToken()};
            GetCardsNetworkOperation getCardsNetworkOperation = new GetCardsNetworkOperation();
            getCardsNetworkOperation.execute(params);
        }
    }

    /**
     * All view lookup, restored selections and listener wiring happen in initActivity, right after
     * the layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_settings);
        initActivity();
    }

    /**
     * Pairs with the Countly onStart call in onStart, so the analytics SDK sees this activity's
     * start and stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    /**
     * Countly is told that this activity has become visible; onStop makes the matching call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Greys out both the confirm button and its label at half opacity and blocks clicks. It is
     * called at start-up and after each successful automatic reload update.
     */
    private void disableConfirmButton() {
        mConfirmAutomaticReloadImgB.setEnabled(false);
        mConfirmAutomaticReloadImgB.setAlpha(0.5f);
        mConfirmTextView.setAlpha(0.5f);
    }

    /**
     * Restores full opacity and clickability. verifyConfirmButton is its only caller.
     */
    private void enableConfirmButton() {
        mConfirmAutomaticReloadImgB.setEnabled(true);
        mConfirmAutomaticReloadImgB.setAlpha(1f);
        mConfirmTextView.setAlpha(1f);
    }

    /**
     * Order matters here. Views are looked up first, then stored settings select the matching
     * circles, then listeners are attached, and last the card list is bound and sized. The confirm
     * button starts disabled even when valid settings are restored, so the user has to change a
     * choice before confirming again.
     */
    private void initActivity() {
        Service.recordView("Payment Settings Screen", this);
        // Read once here and then used by the activity-level tasks to build their URLs.
        mBaseURL = ((GlobalVars) getApplication()).baseURL;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mUserCardsListView = (ListView) findViewById(R.id.entryList);
        mAutomaticReloadImageButton = (ImageButton) findViewById(R.id.automaticReloadImageButton);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mBalanceLabelTextView = (TextView) findViewById(R.id.balanceLabelTextView);
        mAccountBalanceTextView = (TextView) findViewById(R.id.accountBalanceTextView);
        mReloadNowTextView = (TextView) findViewById(R.id.reloadNowTextView);
        mDescriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        mAutomaticReloadTextView = (TextView) findViewById(R.id.automaticReloadTextView);
        mInstantReloadImageButton = (ImageButton) findViewById(R.id.reloadNowImageButton);
        mReloadAmountTextView = (TextView) findViewById(R.id.reloadAmountTextView);
        mReloadAccountDownTextView = (TextView) findViewById(R.id.reloadAccountDownTextView);
        mPayingTitleTextView = (TextView) findViewById(R.id.payingTitleTextView);
        mConfirmAutomaticReloadImgB = (ImageButton) findViewById(R.id.confirmImageButton);
        mReloadAccountLinearLayout = (LinearLayout) findViewById(R.id.reloadAccountFragment);
        mConfirmTextView = (TextView) findViewById(R.id.confirmTextView);

        mFirstAutomaticReloadAmountTextView = (TextView) findViewById(R.id.firstReloadAmountTextView);
        mSecondAutomaticReloadAmountTextView = (TextView) findViewById(R.id.secondReloadAmountTextView);
        mThirdAutomaticReloadAmountTextView = (TextView) findViewById(R.id.thirdReloadAmountTextView);
        mFirstAutomaticReloadLimitTextView = (TextView) findViewById(R.id.firstReloadLimitTextView);
        mSecondAutomaticReloadLimitTextView = (TextView) findViewById(R.id.secondReloadLimitTextView);
        mThirdAutomaticReloadLimitTextView = (TextView) findViewById(R.id.thirdReloadLimitTextView);

        mEarn1TextView = (TextView) findViewById(R.id.earn1TextView);
        mEarn2TextView = (TextView) findViewById(R.id.earn2TextView);
        mEarn3TextView = (TextView) findViewById(R.id.earn3TextView);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Payment Settings");

        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentSettingsActivity.this.finish();
            }
        });

        // The label text must match the values the click handlers assign: amount circles show 25,
        // 50 and 100, and threshold circles show 10, 15 and 25.
        mFirstAutomaticReloadAmountTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>25"));
        mSecondAutomaticReloadAmountTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>50"));
        mThirdAutomaticReloadAmountTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>100"));
        mFirstAutomaticReloadLimitTextView.setText(Html.fromHtml("<sup><small><small>$</small></small></sup>10"));
        mSecondAutomaticReloadLimitTextView.setText(Html.fromHtml("<sup><small><small>$</small></small></sup>15"));
        mThirdAutomaticReloadLimitTextView.setText(Html.fromHtml("<sup><small><small>$</small></small></sup>25"));

        // Every circle starts tagged gray, so if a stored value matches no case in the switches
        // below, all circles in that group stay unselected and tappable.
        mFirstAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadAmountTextView.setTag(R.drawable.ic_gray_circle);
        mFirstAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);
        mSecondAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);
        mThirdAutomaticReloadLimitTextView.setTag(R.drawable.ic_gray_circle);

        // The toggle's tag is set further down by the automatic_reload branch, so
        // verifyConfirmButton is not called during setup.
        this.disableConfirmButton();

        mConfirmAutomaticReloadImgB.setOnClickListener(mConfirmAutoReloadClick);


        // The stored string is parsed as an int. For example, "15" goes to case 15, which sets the
        // limit to 15 and selects the second circle, while "0" matches no case, leaving the field
        // at 0 and all circles gray.
        int reloadLimit = Integer.parseInt(Service.getFromSharedPreferences(this, "reload_limit"));
        switch (reloadLimit) {
            case 10:
                mAutomaticReloadLimit = 10;
                selectReloadFromFirstOption();
                deselectReloadFromSecondOption();
                deselectReloadFromThirdOption();
                break;
            case 25:
                mAutomaticReloadLimit = 25;
                selectReloadFromThirdOption();
                deselectReloadFromFirstOption();
                deselectReloadFromSecondOption();
                break;
            case 15:
                mAutomaticReloadLimit = 15;
                selectReloadFromSecondOption();
                deselectReloadFromFirstOption();
                deselectReloadFromThirdOption();
                break;
        }


        // The same mapping applies to the stored amount. For example, "100" selects the third
        // circle and sets the amount to 100.
        int reloadAmount = Integer.parseInt(Service.getFromSharedPreferences(this, "reload_amount"));
        switch (reloadAmount) {
            case 25:
                mAutomaticReloadAmount = 25;
                selectAutoReloadFirstOption();
                deselectAutoReloadSecondOption();
                deselectAutoReloadThirdOption();
                break;
            case 100:
                mAutomaticReloadAmount = 100;
                selectAutoThirdOption();
                deselectAutoReloadFirstOption();
                deselectAutoReloadSecondOption();
                break;
            case 50:
                mAutomaticReloadAmount = 50;
                selectAutoSecondOption();
                deselectAutoReloadFirstOption();
                deselectAutoReloadThirdOption();
                break;
        }


        // Any stored value other than "false" counts as enabled here. This branch also sets the
        // toggle's tag, which later tag comparisons depend on.
        if (Service.getFromSharedPreferences(this, "automatic_reload").equals("false")) {
            deselectAutomaticReloadButton();
            mReloadAccountLinearLayout.setVisibility(View.GONE);
        } else {
            selectAutomaticReloadButton();
            mReloadAccountLinearLayout.setVisibility(View.VISIBLE);

        }

        // set balance value
        if (Service.getFromSharedPreferences(this, "balance").equals("")) {
            // An empty stored balance is shown as 0.00.
            mBalance = 0.0;
        } else {
            mBalance = Double.parseDouble(Service.getFromSharedPreferences(this, "balance"));
        }

        // %.2f rounds for display. A stored "12.5" shows as a superscript dollar sign followed by
        // 12.50.
        mAccountBalanceTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));
        mAutomaticReloadImageButton.setOnClickListener(mAutoReloadClick);
        mInstantReloadImageButton.setOnClickListener(mInstantReloadClick);

        mFirstAutomaticReloadAmountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unselected circle reacts, so tapping the circle that is already selected
                // neither changes state nor calls verifyConfirmButton.
                if (mFirstAutomaticReloadAmountTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadAmount = 25;
                    selectAutoReloadFirstOption();
                    deselectAutoReloadSecondOption();
                    deselectAutoReloadThirdOption();
                    // Each new choice rechecks the confirm button. verifyConfirmButton only
                    // enables it, so an invalid combination leaves it as it was.
                    verifyConfirmButton();
                }
            }
        });

        mSecondAutomaticReloadAmountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSecondAutomaticReloadAmountTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadAmount = 50;
                    selectAutoSecondOption();
                    deselectAutoReloadFirstOption();
                    deselectAutoReloadThirdOption();
                    verifyConfirmButton();
                }
            }
        });

        mThirdAutomaticReloadAmountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThirdAutomaticReloadAmountTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadAmount = 100;
                    selectAutoThirdOption();
                    deselectAutoReloadFirstOption();
                    deselectAutoReloadSecondOption();
                    verifyConfirmButton();
                }
            }
        });

        mFirstAutomaticReloadLimitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFirstAutomaticReloadLimitTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadLimit = 10;
                    selectReloadFromFirstOption();
                    deselectReloadFromSecondOption();
                    deselectReloadFromThirdOption();
                    verifyConfirmButton();

                }
            }
        });

        mSecondAutomaticReloadLimitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSecondAutomaticReloadLimitTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadLimit = 15;
                    selectReloadFromSecondOption();
                    deselectReloadFromFirstOption();
                    deselectReloadFromThirdOption();
                    verifyConfirmButton();

                }
            }
        });

        mThirdAutomaticReloadLimitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThirdAutomaticReloadLimitTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mAutomaticReloadLimit = 25;
                    selectReloadFromThirdOption();
                    deselectReloadFromFirstOption();
                    deselectReloadFromSecondOption();
                    verifyConfirmButton();
                }
            }
        });

        // Reads the card list cached on the application before any fetch in this activity.
        // onResume may then correct this value once the server replies.
        if (((GlobalVars) getApplication()).getPaymentCards().size() > 0) {
            mCanReload = true;
        } else {
            mCanReload = false;
        }

        // The adapter copies the cached cards and appends one extra row for adding a card.
        paymentCardAdapter = new PaymentCardAdapter(this, ((GlobalVars) getApplication()).getPaymentCards());
        mUserCardsListView.setAdapter(paymentCardAdapter);
        // The list sits inside a scroll view, so its height is set to the full content height.
        getTotalHeightOfListView(mUserCardsListView);
        // Scrolls back to the top after the list height changes.
        mScrollView.fullScroll(ScrollView.FOCUS_UP);

        applyCustomFont();
    }

    /**
     * Confirm always sends automaticReload=true with a progress dialog, using the amount and limit
     * the fields hold at the time the request runs.
     */
    private final View.OnClickListener mConfirmAutoReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateAutomaticReload(true, true);
        }
    };

    /**
     * Enables confirm only when the toggle's tag equals the checked drawable, the amount is 25, 50
     * or 100, and the limit is 10, 15 or 25. For example, checked with amount 50 and limit 15
     * enables it, while amount 50 and limit 0 leaves the button unchanged. The Integer tag is
     * unboxed for an int comparison.
     */
    private void verifyConfirmButton() {
        if (((Integer) mAutomaticReloadImageButton.getTag() == mCheckedBackground
                && (mAutomaticReloadAmount == 100 || mAutomaticReloadAmount == 50 || mAutomaticReloadAmount == 25)
                && (mAutomaticReloadLimit == 10 || mAutomaticReloadLimit == 15 || mAutomaticReloadLimit == 25))) {
            enableConfirmButton();

        }
    }

    /**
     * Each call to createFromAsset loads the font asset anew. The regular, bold, italic and medium
     * faces each go to their own group of labels.
     */
    private void applyCustomFont() {

        mReloadAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mReloadAccountDownTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mBalanceLabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mReloadNowTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPayingTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mDescriptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial Italic.ttf"));
        mAccountBalanceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mAutomaticReloadTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mFirstAutomaticReloadAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mSecondAutomaticReloadAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mThirdAutomaticReloadAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mFirstAutomaticReloadLimitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mSecondAutomaticReloadLimitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mThirdAutomaticReloadLimitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mEarn1TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEarn2TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEarn3TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Builds and shows a new instant reload dialog on each call. Its three amount circles reuse
     * the shared option fields and mInstantReloadAmount, and confirming starts InstantReload.
     */
    private void createReloadDialog() {
        mReloadDialog = new Dialog(this);
        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        // The visible display frame excludes system bars, and its width sets the dialog size
        // further down.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_instant_reload, null);

        ImageButton cancelImageButton = (ImageButton) layout.findViewById(R.id.cancelImgB);

        final TextView mTitleReloadDialogTextView = (TextView) layout.findViewById(R.id.titleReloadDialogTxtV);
        final TextView mCancelTitleDialogTextView = (TextView) layout.findViewById(R.id.cancelTxtV);
        final TextView mConfirmTitleDialogTextView = (TextView) layout.findViewById(R.id.confirmTextView);

        // Reassigning these fields points the instant select and deselect helpers at this dialog's
        // views. Listeners from earlier dialogs also go through the fields, so they act on the
        // newest dialog.
        mFirstOptionTextView = (TextView) layout.findViewById(R.id.firstReloadAmountTextView);
        mSecondOptionTextView = (TextView) layout.findViewById(R.id.secondReloadAmountTextView);
        mThirdOptionTextView = (TextView) layout.findViewById(R.id.thirdReloadAmountTextView);

        TextView mEarn1LabelTextView = (TextView) layout.findViewById(R.id.earn1TextView);
        TextView mEarn2LabelTextView = (TextView) layout.findViewById(R.id.earn2TextView);
        TextView mEarn3LabelTextView = (TextView) layout.findViewById(R.id.earn3TextView);


        mEarn1LabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEarn2LabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEarn3LabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTitleReloadDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCancelTitleDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mConfirmTitleDialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mFirstOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>25"));
        mSecondOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>50"));
        mThirdOptionTextView.setText(Html.fromHtml("<small><small>reload</small></small><br><sup><small><small>$</small></small></sup>100"));

        mFirstOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mSecondOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mThirdOptionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        // Tags start gray, and the switch below then marks the previously chosen amount.
        mFirstOptionTextView.setTag(R.drawable.ic_gray_circle);
        mSecondOptionTextView.setTag(R.drawable.ic_gray_circle);
        mThirdOptionTextView.setTag(R.drawable.ic_gray_circle);


        // Restores the last instant choice. Any value other than 25, 50 or 100, including the
        // initial 0, leaves all three circles gray.
        switch (mInstantReloadAmount) {
            case 25:
                selectInstantFirstOption();
                deselectInstantSecondOption();
                deselectInstantThirdOption();
                break;
            case 100:
                selectInstantThirdOption();
                deselectInstantFirstOption();
                deselectInstantSecondOption();
                break;
            case 50:
                selectInstantSecondOption();
                deselectInstantFirstOption();
                deselectInstantThirdOption();
                break;
            default:
                deselectInstantFirstOption();
                deselectInstantSecondOption();
                deselectInstantThirdOption();
                break;
        }

        mFirstOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the main screen circles, only an unselected circle responds. Choosing one
                // sets the amount and deselects the other two.
                if (mFirstOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mInstantReloadAmount = 25;
                    selectInstantFirstOption();
                    deselectInstantSecondOption();
                    deselectInstantThirdOption();
                }
            }
        });

        mSecondOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSecondOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mInstantReloadAmount = 50;
                    selectInstantSecondOption();
                    deselectInstantFirstOption();
                    deselectInstantThirdOption();
                }
            }
        });

        mThirdOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mThirdOptionTextView.getTag().equals(R.drawable.ic_gray_circle)) {
                    mInstantReloadAmount = 100;
                    selectInstantThirdOption();
                    deselectInstantFirstOption();
                    deselectInstantSecondOption();
                }
            }
        });

        // Cancel records a "reloadcancel" event with from=account_screen and closes the dialog
        // without touching mInstantReloadAmount.
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap segmentationCancelReloadDialog = new HashMap();
                segmentationCancelReloadDialog.put("from", "account_screen");
                Service.setCountlyEvent("reloadcancel", segmentationCancelReloadDialog, PaymentSettingsActivity.this);
                mReloadDialog.dismiss();
            }
        });

        ImageButton confirmImageButton = (ImageButton) layout.findViewById(R.id.confirmImageButton);
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm proceeds only for 25, 50 or 100. At the initial 0 it shows "Please
                // select an option" and the dialog stays open.
                if (mInstantReloadAmount == 25 || mInstantReloadAmount == 50 || mInstantReloadAmount == 100) {
                    Service.refreshToken(PaymentSettingsActivity.this);
                    // The parameter order is amount first and token second, which matches the
                    // indexes InstantReload.doInBackground reads. The amount is sent as its
                    // decimal text, such as "50".
                    String[] params = {String.format("%s", mInstantReloadAmount), ((GlobalVars) getApplication()).getAccessToken()};
                    InstantReload instantReload = new InstantReload();
                    instantReload.execute(params);

                } else {
                    Service.displayDialog(PaymentSettingsActivity.this, "Please select an option");
                }
            }
        });

        mReloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mReloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mReloadDialog.setContentView(layout);
        // The width is 95% of the visible frame; a 1080-pixel frame gives 1026 pixels. The height
        // wraps the content.
        mReloadDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.95f), ViewGroup.LayoutParams.WRAP_CONTENT);
        mReloadDialog.show();

    }

    /**
     * When a card exists, this records a "reloadbalance" event before opening the dialog. Without
     * one it only shows the add-payment-method prompt.
     */
    private View.OnClickListener mInstantReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCanReload) {
                HashMap segmentation = new HashMap();
                segmentation.put("from", "account_screen");
                Service.setCountlyEvent("reloadbalance", segmentation, PaymentSettingsActivity.this);
                createReloadDialog();
            } else {
                Service.displayDialog(PaymentSettingsActivity.this, "Please add a payment method first!");
            }
        }
    };

    // Sizes the list view to its full content height so it can sit inside the scroll view
    public void getTotalHeightOfListView(ListView listView) {
        // Each row is inflated and measured with no size limits, the measured heights are summed,
        // and the dividers between rows are added on top.
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        int widthMs = 0;
        int heightMs = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            // An UNSPECIFIED spec ignores its size argument, so each row reports its natural
            // height regardless of the list width.
            mView.measure(View.MeasureSpec.makeMeasureSpec(widthMs, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(heightMs, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows. For example, two cards plus the add row
        // at 120 pixels each with 2-pixel dividers give 360 + 2*2 = 364 pixels.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));

        listView.setLayoutParams(params);

        listView.requestLayout();


    }


    /**
     * Saves the automatic reload flag together with the limit and amount the fields hold when this
     * runs, each as decimal text. For example, limit 15 is saved as "15", which initActivity
     * parses back on the next launch.
     */
    private void setAutomaticReload(String actionType) {
        SharedPreferences.Editor edit;
        SharedPreferences ListPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = ListPreferences.edit();
        edit.putString("automatic_reload", actionType);
        edit.putString("reload_limit", String.format("%s", mAutomaticReloadLimit));
        edit.putString("reload_amount", String.format("%s", mAutomaticReloadAmount));

        // commit writes synchronously on the main thread and returns before the UI updates that
        // follow in onPostExecute.
        edit.commit();
    }




    /**
     * Toggles automatic reload when a card exists. Turning it on is local only: the section
     * appears and confirm is rechecked, and nothing is sent until confirm is tapped. Turning it
     * off sends the update at once.
     */
    private View.OnClickListener mAutoReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCanReload) {

                // The tag is always set by initActivity through one of the two toggle helpers, so
                // it is an Integer drawable id at this point.
                if ((Integer) mAutomaticReloadImageButton.getTag() != mCheckedBackground) {
                    HashMap segmentationAutoReloadSelected = new HashMap();
                    segmentationAutoReloadSelected.put("action", "select");
                    Service.setCountlyEvent("autoreloadselect", segmentationAutoReloadSelected, PaymentSettingsActivity.this);
                    selectAutomaticReloadButton();
                    mReloadAccountLinearLayout.setVisibility(View.VISIBLE);
                    verifyConfirmButton();

                } else {
                    HashMap segmentationAutoReloadDeselected = new HashMap();
                    segmentationAutoReloadDeselected.put("action", "deselect");
                    Service.setCountlyEvent("autoreloadselect", segmentationAutoReloadDeselected, PaymentSettingsActivity.this);
                    // The section is hidden immediately, but the toggle image switches to
                    // unchecked only after the server reports success. If the request fails, the
                    // toggle still shows as checked while the section is hidden.
                    updateAutomaticReload(false, true);
                    mReloadAccountLinearLayout.setVisibility(View.GONE);

                }
            } else {
                Service.displayDialog(PaymentSettingsActivity.this, "Please add a payment method first!");
            }
        }
    };

    /**
     * The image and tag change together, because later checks read the tag rather than the image.
     */
    private void selectAutomaticReloadButton() {
        mAutomaticReloadImageButton.setImageResource(mCheckedBackground);
        mAutomaticReloadImageButton.setTag(mCheckedBackground);
    }

    private void deselectAutomaticReloadButton() {
        mAutomaticReloadImageButton.setImageResource(mUnCheckedBackground);
        mAutomaticReloadImageButton.setTag(mUnCheckedBackground);
    }

    // Automatic reload

    private void updateAutomaticReload(boolean automaticReload, boolean loadDialog) {
        // The token is refreshed before it is read below. The request is started here and finishes
        // asynchronously.
        Service.refreshToken(PaymentSettingsActivity.this);
        String status = "false";
        if (automaticReload) {
            status = "true";
        }
        // The token is the task's only parameter, and the on or off choice travels as a
        // constructor argument in the strings "true" and "false".
        String[] params = {((GlobalVars) getApplication()).getAccessToken()};
        UpdateAutomaticReload updateAutomaticReloadNetworkOperation = new UpdateAutomaticReload(status, loadDialog);
        updateAutomaticReloadNetworkOperation.execute(params);
    }


    /**
     * Posts the automatic reload setting. On a reply with success=true it saves the setting
     * locally and, when enabling, takes the balance returned by the server.
     */
    private class UpdateAutomaticReload extends AsyncTask<String, String, Integer> {

        ProgressDialog mProgressDialog;
        private String mReceivedData;
        private String mActionType;
        private boolean mLoadDialog;
        UpdateAutomaticReload(String actionType, boolean loadDialog) {
            mProgressDialog = new ProgressDialog(PaymentSettingsActivity.this);
            mActionType = actionType;
            mLoadDialog = loadDialog;

        }

        @Override
        protected void onPreExecute() {
            // The delete-card path passes false here, so that update runs without a progress
            // dialog.
            if (mLoadDialog) {
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.show();
            }
        }


        @Override
        protected Integer doInBackground(String... params) {
            // Builds the endpoint URL by appending the name to mBaseURL.
            String url = String.format("%s%s", mBaseURL, "user_automatic_reload");
            HashMap<String, String> data = new HashMap<>();
            // The amount and limit are sent only when enabling. They are read from the activity
            // fields on the worker thread, so they are the values held when the task runs.
            if (mActionType.equals("true")) {
                data.put("reload_amount", String.format("%s", mAutomaticReloadAmount));
                data.put("reload_limit", String.format("%s", mAutomaticReloadLimit));

            }
            data.put("access_token", params[0]);
            data.put("automatic_reload", mActionType);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(
                        PaymentSettingsActivity.this, url, data);
            } catch (Exception exception) {
                // Any exception during the call becomes an empty body with code 0, which reaches
                // the generic error toast in onPostExecute.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            if (mLoadDialog) {
                mProgressDialog.dismiss();
            }

            // Only HTTP 200 is parsed. Any other code, including the 0 from a failed call, only
            // shows a toast.
            if (value == 200) {

                try {
                    Gson gson = new Gson();
                    UpdateAutomaticReloadModel updateAutomaticReloadModel = gson.fromJson(mReceivedData, UpdateAutomaticReloadModel.class);
                    // A body that parses with success=false shows a toast, and a body that fails
                    // to parse is caught below with the same toast.
                    if (updateAutomaticReloadModel.isSuccess()) {
                        disableConfirmButton();
                        // The amount and limit fields are saved as they are now. In the delete
                        // path they have already been set to 0 by the time this runs, so "0" is
                        // stored for both.
                        setAutomaticReload(mActionType);
                        if (mActionType.equals("false")) {
                            // Only disabling clears the toggle here. When enabling, the toggle was
                            // already checked by mAutoReloadClick.
                            deselectAutomaticReloadButton();
                        } else {
                            Service.setCountlyEvent("autoreloadconfirm", PaymentSettingsActivity.this);
                            // An enable reply carries a balance, which replaces the shown and
                            // stored balance. For example, 37.0 is stored as "37.0" and shown as
                            // 37.00.
                            mBalance = updateAutomaticReloadModel.getBalance();
                            SharedPreferences.Editor edit;
                            SharedPreferences ListPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            edit = ListPreferences.edit();
                            edit.putString("balance", String.format("%s", mBalance));
                            edit.commit();
                            mAccountBalanceTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));
                        }

                    } else {
                        Toast.makeText(PaymentSettingsActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(PaymentSettingsActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PaymentSettingsActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gson target for the automatic reload reply. Missing JSON fields leave balance at 0.0 and
     * success at false.
     */
    private class UpdateAutomaticReloadModel {
        private double balance;
        private boolean success;

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Posts an instant reload of the chosen amount. On a reply whose response_code is 30 it saves
     * the new balance and reward and refreshes the balance view.
     */
    private class InstantReload extends AsyncTask<String, String, Integer> {

        ProgressDialog mProgressDialog;
        private ReloadAccountModel mReloadAccountModel;
        private String mReceivedData;

        InstantReload() {
            mProgressDialog = new ProgressDialog(PaymentSettingsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = String.format("%s%s", mBaseURL, "instant_reload_account");
            HashMap<String, String> data = new HashMap<>();
            // params[0] is the amount text and params[1] is the access token, in the order
            // createReloadDialog builds them.
            data.put("amount", params[0]);
            data.put("access_token", params[1]);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(
                        PaymentSettingsActivity.this, url, data);
            } catch (Exception exception) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The reload dialog is closed whatever the result, so after an error the user must
            // reopen it to retry.
            mProgressDialog.dismiss();
            mReloadDialog.dismiss();

            if (result == 200) {

                try {
                    Gson gson = new Gson();
                    mReloadAccountModel = gson.fromJson(mReceivedData, ReloadAccountModel.class);
                    // The code accepts only response_code 30 as success. Any other code shows an
                    // error toast without changing the balance.
                    if (mReloadAccountModel.getResponse_code() == 30) {
                        HashMap segmentationReloadBalanceConfirmed = new HashMap();
                        segmentationReloadBalanceConfirmed.put("from", "account_screen");
                        Service.setCountlyEvent("reloadconfirm", segmentationReloadBalanceConfirmed, PaymentSettingsActivity.this);
                        SharedPreferences.Editor edit;
                        SharedPreferences ListPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        edit = ListPreferences.edit();
                        // The balance and reward are saved as String.format("%s") text of the
                        // model's values, and initActivity parses the balance back as a double.
                        edit.putString("balance", String.format("%s", mReloadAccountModel.getBalance()));
                        edit.putString("reward", String.format("%s", mReloadAccountModel.getReward()));

                        edit.commit();
                        mBalance = mReloadAccountModel.getBalance();
                        mAccountBalanceTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));
                    } else {
                        Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the card list and account totals. It refreshes the stored balance and reward, marks
     * the cards as fetched on the application, and refills the adapter when cards exist.
     */
    private class GetCardsNetworkOperation extends AsyncTask<String, String, Integer> {

        ProgressDialog mProgressDialog;
        private com.dravavan.dinnercall.model.CardsResponse mCardsResponse;
        private String mReceivedData;

        GetCardsNetworkOperation() {
            mProgressDialog = new ProgressDialog(PaymentSettingsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The access token is placed in the query string of a GET request as given, without
            // URL encoding.
            String url = String.format("%spayments_methods?access_token=%s", mBaseURL, params[0]);
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(
                        PaymentSettingsActivity.this, url);
            } catch (Exception exception) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress dialog is non-cancelable, so it is dismissed here before any outcome.
            mProgressDialog.dismiss();

            if (result == 200) {

                try {
                    Gson gson = new Gson();
                    mCardsResponse = gson.fromJson(mReceivedData, com.dravavan.dinnercall.model.CardsResponse.class);
                    SharedPreferences.Editor edit;
                    SharedPreferences ListPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    edit = ListPreferences.edit();
                    // The balance and reward are saved even when the card list is empty.
                    edit.putString("balance", String.format("%s", mCardsResponse.getBalance()));
                    edit.putString("reward", String.format("%s", mCardsResponse.getReward()));
                    edit.commit();
                    mBalance = mCardsResponse.getBalance();
                    mAccountBalanceTextView.setText(Html.fromHtml(String.format("<sup><small><small>$</small></small></sup>%.2f", mBalance)));

                    ((GlobalVars) getApplication()).setCreditCardsFetched(true);

                    // With no cards, only mCanReload changes. The adapter keeps whatever rows it
                    // had and the cached card list is not replaced.
                    if (mCardsResponse.getCards().size() == 0) {
                        mCanReload = false;
                    } else {
                        mCanReload = true;
                        ((GlobalVars) getApplication()).setPaymentCards(mCardsResponse.getCards());
                        // The list is refilled in place, so the adapter's own reference stays the
                        // same. The cards come from GlobalVars, which was just set to the server
                        // list.
                        paymentCardAdapter.mUserCards.clear();
                        paymentCardAdapter.mUserCards.addAll(((GlobalVars) getApplication()).getPaymentCards());
                        // The placeholder row is added back last, because getView treats the final
                        // position as the add-card row.
                        paymentCardAdapter.mUserCards.add(new UserCard());
                        paymentCardAdapter.notifyDataSetChanged();
                        getTotalHeightOfListView(mUserCardsListView);
                    }


                } catch (Exception e) {
                    Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    ((GlobalVars) getApplication()).setCreditCardsFetched(false);
                }
            } else {
                Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                ((GlobalVars) getApplication()).setCreditCardsFetched(false);

            }
        }
    }

    /**
     * Deletes one card by its id. It refreshes the card list from the reply and, once no cards
     * remain, turns automatic reload off and clears its choices.
     */
    private class DeleteCardNetworkOperation extends AsyncTask<String, String, Integer> {

        ProgressDialog mProgressDialog;
        private SuccessDeleteCardModel mSuccessDeleteCardModel;
        private ErrorDeleteCardModel mErrorDeleteCardModel;
        private String mReceivedData;

        DeleteCardNetworkOperation() {
            mProgressDialog = new ProgressDialog(PaymentSettingsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = String.format("%s%s", mBaseURL, "delete_payment_method");
            HashMap<String, String> data = new HashMap<>();
            // The card id is sent under the key "finger", followed by the access token.
            data.put("finger", params[0]);
            data.put("access_token", params[1]);

            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(
                        PaymentSettingsActivity.this, url, data);
            } catch (Exception exception) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            mProgressDialog.dismiss();

            if (value == 200) {

                Gson gson = new Gson();
                try {

                    mSuccessDeleteCardModel = gson.fromJson(mReceivedData, SuccessDeleteCardModel.class);
                    // Only response_code 30 changes state. Its branch records a "paymentdelete"
                    // event.
                    if (mSuccessDeleteCardModel.getResponse_code() == 30) {
                        Service.setCountlyEvent("paymentdelete",PaymentSettingsActivity.this);
                        // When the last card is gone, automatic reload is turned off without a
                        // progress dialog. The amount and limit are then cleared before that
                        // request's reply can arrive, because this method keeps running on the
                        // main thread.
                        if (mSuccessDeleteCardModel.getData().getCards().size() == 0) {
                            mCanReload = false;
                            updateAutomaticReload(false, false);
                            // With both fields at 0, verifyConfirmButton cannot enable confirm
                            // until the user picks a new amount and limit.
                            mAutomaticReloadLimit = 0;
                            mAutomaticReloadAmount = 0;
                            deselectAutoReloadFirstOption();
                            deselectAutoReloadSecondOption();
                            deselectAutoReloadThirdOption();
                            deselectReloadFromFirstOption();
                            deselectReloadFromSecondOption();
                            deselectReloadFromThirdOption();
                            mReloadAccountLinearLayout.setVisibility(View.GONE);
                        } else {
                            mCanReload = true;
                        }
                        ((GlobalVars) getApplication()).setPaymentCards(mSuccessDeleteCardModel.getData().getCards());
                        // The same in-place refill as the card fetch: copy the cached cards,
                        // append the add-card placeholder, notify the adapter and resize the list.
                        paymentCardAdapter.mUserCards.clear();
                        paymentCardAdapter.mUserCards.addAll(((GlobalVars) getApplication()).getPaymentCards());
                        paymentCardAdapter.mUserCards.add(new UserCard());
                        paymentCardAdapter.notifyDataSetChanged();
                        getTotalHeightOfListView(mUserCardsListView);
                    }

                } catch (Exception ex) {
                    // A 200 body that parses but has a code other than 30 changes nothing. Any
                    // exception above is handled by re-reading the body as an error model and
                    // showing its response_text; a body that is not one either gets the plain
                    // error message.
                    try {
                        mErrorDeleteCardModel = gson.fromJson(mReceivedData, ErrorDeleteCardModel.class);
                        Toast.makeText(PaymentSettingsActivity.this, mErrorDeleteCardModel.response_text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                Toast.makeText(PaymentSettingsActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows one row for each card, followed by one add-card row. Each card row can make that card
     * the default or delete it.
     */
    public class PaymentCardAdapter extends BaseAdapter {

        private final LayoutInflater mLayoutInflater;
        private Context mContext;
        private ArrayList<UserCard> mUserCards;

        public PaymentCardAdapter(Context context, ArrayList<UserCard> userCards) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            mUserCards = new ArrayList<>();
            // Copies the given cards into a new list, so later clear and add calls on mUserCards
            // do not touch the caller's list.
            for (int i = 0; i < userCards.size(); i++) {
                mUserCards.add(userCards.get(i));
            }
            // This placeholder makes the count always one more than the number of cards, even when
            // there are no cards.
            mUserCards.add(new UserCard());
        }

        @Override
        public int getCount() {
            return mUserCards.size();
        }

        @Override
        public UserCard getItem(int position) {
            return mUserCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // The last row is the "add new card" entry
            if (position != mUserCards.size() - 1) {

                // A new row is inflated on every call and convertView is not reused, which also
                // suits getTotalHeightOfListView passing null.
                view = mLayoutInflater.inflate(R.layout.row_payement_card, null);
                // The default card gets its own rounded background and a visible check mark. Other
                // cards keep the check mark invisible so that every row has the same layout.
                if (mUserCards.get(position).is_default()) {
                    view.findViewById(R.id.paymentCardLayout).setBackground(ContextCompat.getDrawable(mContext, R.drawable.default_payment_card_rounded_layout));
                    view.findViewById(R.id.checkMarkImageView).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.paymentCardLayout).setBackground(ContextCompat.getDrawable(mContext, R.drawable.payment_card_rounded_layout));
                    view.findViewById(R.id.checkMarkImageView).setVisibility(View.INVISIBLE);
                }

                TextView userCardBrandViewItem = (TextView) view.findViewById(R.id.paymentCardBrandTextView);
                final TextView userCardNumberViewItem = (TextView) view.findViewById(R.id.paymentCardNumberTextView);
                final ImageButton userCardDeleteButtonViewItem = (ImageButton) view.findViewById(R.id.editImageButton);
                LinearLayout userCardSelectViewItem = (LinearLayout) view.findViewById(R.id.paymentOptionLayout);
                TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionNumberTextView);
                TextView editTextView = (TextView) view.findViewById(R.id.editTextView);
                userCardBrandViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
                userCardNumberViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
                descriptionTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                editTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));


                final UserCard userCard = mUserCards.get(position);

                userCardBrandViewItem.setText(userCard.getBrand());
                userCardNumberViewItem.setText(userCard.getNumber());


                // Tapping the card area asks the server to make this card the default.
                userCardSelectViewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the card that is already the default does nothing.
                        if (!userCard.is_default()) {
                            UpdateCardNetworkOperation updateCardNetworkOperation = new UpdateCardNetworkOperation();
                            String[] params = {userCard.getId(), ((GlobalVars) getApplication()).getAccessToken()};
                            updateCardNetworkOperation.execute(params);
                        }


                    }
                });

                // The delete button sends the card id with no confirmation step.
                userCardDeleteButtonViewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteCardNetworkOperation deleteCardNetworkOperation = new DeleteCardNetworkOperation();
                        String[] params = {userCard.getId(), ((GlobalVars) getApplication()).getAccessToken()};
                        deleteCardNetworkOperation.execute(params);
                    }
                });

            } else {
                // The last row only opens the add-card screen after recording a "paymentaddnew"
                // event. On return, onResume refetches only if no fetch has succeeded yet.
                view = mLayoutInflater.inflate(R.layout.row_new_payement_card, null);
                TextView addCardTextView = (TextView) view.findViewById(R.id.addCardTextView);
                addCardTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap segmentationAddNewCard = new HashMap();
                        segmentationAddNewCard.put("from","account_screen");
                        Service.setCountlyEvent("paymentaddnew",segmentationAddNewCard,PaymentSettingsActivity.this);
                        Service.startActivity(PaymentSettingsActivity.this, AddPaymentCardActivity.class, null, null, false);
                    }
                });
            }

            return view;

        }

        /**
         * Reply shape for the default-card change, which is a response_code and a flat card list.
         * The card fetch uses a separate CardsResponse model class.
         */
        public class CardsResponse {
            private int response_code;
            private ArrayList<UserCard> data;

            public int getResponse_code() {
                return response_code;
            }

            public void setResponse_code(int response_code) {
                this.response_code = response_code;
            }

            public ArrayList<UserCard> getData() {
                return data;
            }

            public void setData(ArrayList<UserCard> data) {
                this.data = data;
            }
        }

        /**
         * Posts the chosen card id to the default_payment_method endpoint. On response_code 30 it
         * replaces the adapter's list with the server's list.
         */
        private class UpdateCardNetworkOperation extends AsyncTask<String, String, Integer> {

            ProgressDialog mProgressDialog;
            private CardsResponse mCardsResponse;
            private String mReceivedData;

            UpdateCardNetworkOperation() {
                // mContext is the activity that initActivity passed in, so the progress dialog
                // attaches to this screen.
                mProgressDialog = new ProgressDialog(mContext);
            }

            @Override
            protected void onPreExecute() {
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.show();
            }

            @Override
            protected Integer doInBackground(String... params) {
                // The base URL is read through the application's getBaseURL rather than from the
                // mBaseURL field.
                String url = String.format("%s%s", ((GlobalVars)
                        mContext.getApplicationContext()).getBaseURL(), "default_payment_method");
                HashMap<String, String> data = new HashMap<>();
                data.put("finger", params[0]);
                data.put("access_token", params[1]);

                Response response;
                try {
                    response = NetworkHelper.performPostHttpsCall(
                            PaymentSettingsActivity.this, url, data);
                } catch (Exception exception) {
                    response = new Response("", 0);
                }
                mReceivedData = response.getContent();

                return response.getCode();
            }

            @Override
            protected void onPostExecute(Integer value) {
                // Dismissed first, so every outcome below closes the progress dialog.
                mProgressDialog.dismiss();

                if (value == 200) {
                    try {

                        Gson gson = new Gson();
                        mCardsResponse = gson.fromJson(mReceivedData, CardsResponse.class);
                        // A 200 reply with any other response_code leaves the list and the cached
                        // cards unchanged, with no message.
                        if (mCardsResponse.getResponse_code() == 30) {
                            mUserCards.clear();
                            // The server's cards are stored in GlobalVars without the blank
                            // add-card row. That row is then appended to the server's list, which
                            // replaces mUserCards. Later activity refills clear and fill this list.
                            ((GlobalVars) getApplication()).setPaymentCards(new ArrayList<>(mCardsResponse.getData()));
                            mCardsResponse.getData().add(new UserCard());
                            mUserCards = mCardsResponse.getData();
                            notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        Toast.makeText(mContext, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-200 reply, including code 0 from a failed call, shows a long "Error"
                    // toast.
                    Toast.makeText(mContext, "Error", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fallback shape tried when the delete reply cannot be handled as a success model. Only
     * response_text is displayed.
     */
    public class ErrorDeleteCardModel {
        public int getResponse_code() {
            return response_code;
        }

        public void setResponse_code(int response_code) {
            this.response_code = response_code;
        }

        public String getResponse_text() {
            return response_text;
        }

        public void setResponse_text(String response_text) {
            this.response_text = response_text;
        }

        private int response_code;
        private String response_text;

    }

    /**
     * Delete reply shape: response_code plus a data object that holds the remaining cards.
     */
    public class SuccessDeleteCardModel {
        public int getResponse_code() {
            return response_code;
        }

        public void setResponse_code(int response_code) {
            this.response_code = response_code;
        }

        public DataModel getData() {
            return data;
        }

        public void setData(DataModel data) {
            this.data = data;
        }

        private int response_code;
        private DataModel data;

    }

    /**
     * Wrapper for the remaining card list inside a delete reply. If the reply has no data object,
     * the cards lookup throws and the delete handler falls back to the error model.
     */
    public class DataModel {


        public ArrayList<UserCard> getCards() {
            return cards;
        }

        public void setCards(ArrayList<UserCard> cards) {
            this.cards = cards;
        }

        private ArrayList<UserCard> cards;

    }


}
