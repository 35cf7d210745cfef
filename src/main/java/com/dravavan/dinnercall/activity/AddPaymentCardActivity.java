/*
 * Links a payment card to the account in two steps: the card data is first turned into a Stripe
 * token, then the token id is posted to the server. The card comes either from a card.io scan,
 * handled in onActivityResult, or from the manual form, handled by mLinkCardClick. Both paths open
 * a non-cancelable progress dialog, then run the same createToken callback. Its onSuccess stores
 * the token in mKey and starts AddCardNetworkOperation, which reads mKey and closes the dialog
 * when the post returns. If the reply parses, the activity finishes and, on the accepted code, the
 * GlobalVars credit-cards-fetched flag is cleared.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class AddPaymentCardActivity extends CustomActionBarActivity {

    private TextView mEnterCardManuallyTextView, mUploadCardInfoTextView, mLinkCardTxtV, mScanCardTextView, mToolBarTitle;
    private TextView mNumberTextView, mExpireDateTextView, mCvvTextView, mCityTextView, mAddressTextView, mZipCodeTextView;
    private EditText mCardNumberEditText, mExpirationDateEditText, mCVCEditText, mZipCodeEditText, mAddress1EditText, mAddress2EditText, mCityEditText;
    private ImageButton mLinkCardImageButton, mScanCardButton;
    private ProgressDialog mProgressDialog;
    /**
     * startCardIO passes this code to startActivityForResult, and onActivityResult handles only
     * results that carry it.
     */
    private static final int MY_SCAN_REQUEST_CODE = 10; // arbitrary int
    private String mBaseURL;
    /**
     * mKey is written in the Stripe onSuccess callback before AddCardNetworkOperation starts, so
     * doInBackground always sees the token of the current attempt.
     */
    private Token mKey;
    /**
     * mMonth and mYear are set as a side effect of verifyExpirationDate. The manual path reads
     * them right after that check passes.
     */
    private int mMonth, mYear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        initActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // A cancelled scan, or one with no result extra, falls through without opening a
            // dialog or changing any state.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

                mProgressDialog = new ProgressDialog(AddPaymentCardActivity.this);
                // Not cancelable, so the user cannot dismiss it while tokenizing and uploading.
                // onPostExecute, a refused token's onError, or a refused key, dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.show();

                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // A scanned card carries only number, expiry and CVV. The manual path also sends
                // address, city and zip.
                Card card = new Card(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv);

                try {
                    Stripe stripe = new Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");

                    // createToken reports through callbacks. On success the network task takes
                    // over and closes the dialog. On error the dialog is closed here and a message
                    // is shown.
                    stripe.createToken(card, new TokenCallback() {
                        public void onSuccess(Token token) {

                            mKey = token;
                            AddCardNetworkOperation addCardNetworkOperation = new AddCardNetworkOperation();
                            addCardNetworkOperation.execute();
                        }

                        public void onError(Exception error) {
                            mProgressDialog.dismiss();
                            Service.displayDialog(AddPaymentCardActivity.this, "Please enter a valid card information");
                        }
                    });
                } catch (AuthenticationException e) {
                    mProgressDialog.dismiss();
                    Toast.makeText(this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Initializes the activity
     */
    private void initActivity() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The base URL is read once here and kept for AddCardNetworkOperation to build the post
        // URL.
        mBaseURL = ((GlobalVars) this.getApplication()).getBaseURL();

        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mExpireDateTextView = (TextView) findViewById(R.id.expireDateTextView);
        mCvvTextView = (TextView) findViewById(R.id.cvvTextView);
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        mAddressTextView = (TextView) findViewById(R.id.address1TextView);
        mZipCodeTextView = (TextView) findViewById(R.id.zipCodeTextView);
        mAddress1EditText = (EditText) findViewById(R.id.address1EditText);
        mAddress2EditText = (EditText) findViewById(R.id.address2EditText);
        mCityEditText = (EditText) findViewById(R.id.cityEditText);
        mZipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);
        mEnterCardManuallyTextView = (TextView) findViewById(R.id.enterCardManuallyTextView);
        mUploadCardInfoTextView = (TextView) findViewById(R.id.uploadCardInfoTextView);
        mLinkCardTxtV = (TextView) findViewById(R.id.linkCardTextView);
        mCardNumberEditText = (EditText) findViewById(R.id.cardNumberEditText);
        mExpirationDateEditText = (EditText) findViewById(R.id.expirationDateEditText);
        mCVCEditText = (EditText) findViewById(R.id.cvvEditText);
        mScanCardButton = (ImageButton) findViewById(R.id.scanCardImageButton);
        mLinkCardImageButton = (ImageButton) findViewById(R.id.linkCardImageButton);


        mScanCardTextView = (TextView) findViewById(R.id.scanCardTextView);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Credit Card Info");
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);
        toolbar.findViewById(R.id.backTitleTextView).setVisibility(View.GONE);

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mScanCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardIO();
            }
        });

        mLinkCardImageButton.setOnClickListener(mLinkCardClick);

        applyCustomFont();
    }

    private void startCardIO() {
        Intent scanIntent = new Intent(AddPaymentCardActivity.this, CardIOActivity.class);
        // Requiring expiry and CVV in the scanner means the scan result can supply all four values
        // the Card constructor below needs.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    private View.OnClickListener mLinkCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only number, expiry and CVC are required. Address lines, city and zip are sent as
            // typed, possibly empty.
            if (!mCardNumberEditText.getText().toString().equals("") && !mExpirationDateEditText.getText().toString().equals("") && !mCVCEditText.getText().toString().equals("")) {
                // This check must run before the Card is built, because it is what writes mMonth
                // and mYear.
                if (verifyExpirationDate(mExpirationDateEditText.getText().toString())) {
                    mProgressDialog = new ProgressDialog(AddPaymentCardActivity.this);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("Loading...");
                    mProgressDialog.show();

                    // Empty strings fill the Card constructor positions this form does not
                    // collect.
                    Card card = new Card(
                            mCardNumberEditText.getText().toString(),
                            mMonth,
                            mYear,
                            mCVCEditText.getText().toString(),
                            "",
                            mAddress1EditText.getText().toString(),
                            mAddress2EditText.getText().toString(),
                            mCityEditText.getText().toString(),
                            "",
                            mZipCodeEditText.getText().toString(),
                            "",
                            ""
                    );

                    try {
                        Stripe stripe = new Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");
                        stripe.createToken(card, new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                mKey = token;
                                AddCardNetworkOperation addCardNetworkOperation = new AddCardNetworkOperation();
                                addCardNetworkOperation.execute();
                            }

                            @Override
                            public void onError(Exception e) {
                                mProgressDialog.dismiss();
                                Service.displayDialog(AddPaymentCardActivity.this, "Please enter a valid card information");
                            }
                        });
                    } catch (AuthenticationException e) {
                        mProgressDialog.dismiss();
                        Toast.makeText(AddPaymentCardActivity.this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Service.displayDialog(AddPaymentCardActivity.this, "Please enter a valid expiration date MM/YY");
            }
            else
                Service.displayDialog(AddPaymentCardActivity.this, "Please fill the form");
        }
    };

    /**
     * Splits the text on "/" and parses both parts into mMonth and mYear. For example, "04/27"
     * gives month 4 and year 27 and returns true. "0427" yields one element, so array[1] throws
     * and the result is false. "ab/27" fails Integer.parseInt and also returns false.
     */
    private boolean verifyExpirationDate(String expirationDate) {

        boolean success = true;

        String[] array = expirationDate.split("/");

        try {
            mMonth = Integer.parseInt(array[0]);
            mYear = Integer.parseInt(array[1]);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Apply a custom font to the UI elements
     */
    private void applyCustomFont() {
        // Each label gets its Typeface built from assets, Raleway Regular for the form labels and
        // Raleway Bold for the title.
        mNumberTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mExpireDateTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCvvTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEnterCardManuallyTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mUploadCardInfoTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLinkCardTxtV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mScanCardTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCityTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mZipCodeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mAddressTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    private class AddCardNetworkOperation extends AsyncTask<String, String, Integer> {

        private String mReceivedData;

        @Override
        protected Integer doInBackground(String... params) {

            Response response;
            // The post URL is mBaseURL followed by "add_payment_method". It sends the Stripe token
            // id as "payment_method_nonce", along with the access token from GlobalVars.
            String url = String.format("%s%s", mBaseURL, "add_payment_method");
            HashMap<String, String> postParameter = new HashMap<>();
            postParameter.put("payment_method_nonce", mKey.getId());
            postParameter.put("access_token", ((GlobalVars) AddPaymentCardActivity.this.getApplication()).getAccessToken());
            try {
                response = NetworkHelper.performPostHttpsCall(AddPaymentCardActivity.this, url, postParameter);
            } catch (Exception e) {
                // A failed call becomes code 0, which onPostExecute reports with the generic error
                // toast.
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {

            // The dialog is closed before any branch runs, so every outcome of the post clears it,
            // even one whose parsing throws.
            mProgressDialog.dismiss();

            if (value == 200) {

                try {

                    Gson gson = new Gson();
                    AddPaymentCardModel addPaymentCardModel = gson.fromJson(mReceivedData, AddPaymentCardModel.class);

                    // Only response_code 30 takes the success branch: it records the
                    // "paymentlinkcard" Countly event and sets the credit-cards-fetched flag to
                    // false. Any other code shows the server's response_text. Either way the
                    // activity finishes, but a parse exception keeps the user on the form with an
                    // error toast.
                    if (addPaymentCardModel.getResponse_code() != 30) {
                        Toast.makeText(AddPaymentCardActivity.this, addPaymentCardModel.getResponse_text(), Toast.LENGTH_LONG).show();
                    } else {
                        Service.setCountlyEvent("paymentlinkcard", AddPaymentCardActivity.this);
                        ((GlobalVars) getApplication()).setCreditCardsFetched(false);
                    }

                    finish();

                } catch (Exception e) {
                    Toast.makeText(AddPaymentCardActivity.this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
                }

            } else
                Toast.makeText(AddPaymentCardActivity.this, "An error occurred, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gson maps the reply's "response_code" and "response_text" JSON keys onto these fields by
     * name. An absent code stays 0, which the caller treats as not accepted.
     */
    public class AddPaymentCardModel {

        private int response_code;
        private String response_text;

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
    }
}
