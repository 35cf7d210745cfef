/*
 * Lets the user split an order total across a reward balance, a pre-load balance and one saved
 * card, then sends the payment to the server. The adapter keeps three slots in mPaymentMethods in
 * step with the tapped rows. Each slot records whether it is used, the share it covers and the
 * order in which it was chosen, and after every tap the remainder is recomputed to enable or
 * disable Pay Now. Pay Now sends the chosen slot types in selection order, either with freshly
 * built sub-orders to submit_pay_cart or, when an earlier response left a failed order id, with
 * that id to pay_cart. Order data, the favourite flag, the card-fetch flag and the failed order id
 * live in the application object, which this screen saves to and restores from its instance state.
 * Saved cards are fetched in onResume while the fetch flag is false and spliced into the list
 * between the balance rows and the add-card row.
 */
package com.dravavan.dinnercall.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dravavan.dinnercall.model.CardsResponse;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.PayResponse;
import com.dravavan.dinnercall.model.Product;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.UserCard;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ly.count.android.sdk.Countly;

/**
 * Amounts shown in the summary layouts and sent on Pay Now come from the slots in mPaymentMethods.
 * In the click handlers, each row's check mark visibility stands for that row's selected state.
 */
public class SelectPaymentMethodActivity extends CustomActionBarActivity {

    private LinearLayout mAccountBalanceLayout;
    private LinearLayout mDinnerBucksLayout;
    private LinearLayout mCreditCardLayout;
    private TextView mSelectPaymentMethodsTextView;
    private ImageView mCheckMarkImageView;
    private TextView mTotalAmountTextView;
    private TextView mOrderAmountTextView;
    private TextView mRemainderTextView;
    private TextView mRemainderValueTextView;
    private TextView mAccountBalanceTextView;
    private TextView mDinnerBucksTextView;
    private TextView mCreditCardTextView;
    private TextView mPayNowTextView;
    private TextView mAccountBalanceValueTextView;
    private TextView mDinnerBucksValueTextView;
    private TextView mCreditCardValueTextView;
    private ScrollView mScrollView;
    /**
     * Holds three slots in fixed order, filled in initActivity: 0 is the reward balance (type DB),
     * 1 the pre-load balance (type AB) and 2 the card slot, whose type becomes the chosen card's
     * id. The adapter and Pay Now reach them by position, so the order must not change.
     */
    private ArrayList<PaymentMethod> mPaymentMethods;
    /**
     * Order total from the launching intent, 0 when the extra is absent.
     */
    private Double mTotalAmount;
    private TextView mToolBarTitle;
    private String mBaseURL;
    private ListView mUserCardsListView;
    /**
     * Kept as a field so GetCardsNetworkOperation can splice fetched cards into its row list.
     */
    private PaymentMethodAdapter paymentCardAdapter;
    private ImageButton mPayNowImageButton;
    /**
     * Rebuilt by createSubOrders on each Pay Now that goes to submit_pay_cart, then serialized by
     * Gson.
     */
    private ArrayList<SubOrder> mSubOrders;
    /**
     * Types of the used slots in selection order, for example AB followed by a card id. It is set
     * on Pay Now and reused by the success analytics event in both payment tasks.
     */
    private ArrayList<String> formattedPaymentMethods;
    List<String> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);
        // Restores the application-wide order state before initActivity, because the adapter,
        // createSubOrders and the Pay Now branch read it from the application object rather than
        // from the intent.
        if (savedInstanceState != null) {
            ((GlobalVars) getApplication()).setOrders(savedInstanceState.<Order>getParcelableArrayList("orders"));
            ((GlobalVars) getApplication()).setAddStoreToFavorite(savedInstanceState.getString("add_store_to_favorite"));
            ((GlobalVars) getApplication()).setCreditCardsFetched(savedInstanceState.getBoolean("is_credit_card_fetched"));
            ((GlobalVars) getApplication()).setFailedOrderId(savedInstanceState.getString("order_id"));
        }
        initActivity();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same four values under the same keys that onCreate reads back.
        outState.putParcelableArrayList("orders", ((GlobalVars) getApplication()).getOrders());
        outState.putString("add_store_to_favorite", ((GlobalVars) getApplication()).getAddStoreToFavorite());
        outState.putBoolean("is_credit_card_fetched", ((GlobalVars) getApplication()).isCreditCardsFetched());
        outState.putString("order_id", ((GlobalVars) getApplication()).getFailedOrderId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the onStart call so the analytics session follows the time this screen is
        // started.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void initActivity() {
        Service.recordView("Payment Screen", this);
        // Must be read before the adapter is built below, because loadPaymentMethods seeds the
        // card slot's amount and value from it.
        mTotalAmount = getIntent().getDoubleExtra("total_amount", 0);
        mBaseURL = ((GlobalVars) getApplication()).baseURL;

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        mUserCardsListView = (ListView) findViewById(R.id.entryList);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        mTotalAmountTextView = (TextView) findViewById(R.id.totalAmountTextView);
        mOrderAmountTextView = (TextView) findViewById(R.id.orderAmountTextView);
        mAccountBalanceTextView = (TextView) findViewById(R.id.accountBalanceTextView);
        mDinnerBucksTextView = (TextView) findViewById(R.id.dinnerBucksTextView);
        mCreditCardTextView = (TextView) findViewById(R.id.creditCardTextView);
        mRemainderTextView = (TextView) findViewById(R.id.remainderTextView);
        mRemainderValueTextView = (TextView) findViewById(R.id.remainderValueTextView);
        mPayNowTextView = (TextView) findViewById(R.id.payNowTxtV);
        mSelectPaymentMethodsTextView = (TextView) findViewById(R.id.selectPaymentMethodsTextView);
        mAccountBalanceValueTextView = (TextView) findViewById(R.id.accountBalanceValueTextView);
        mDinnerBucksValueTextView = (TextView) findViewById(R.id.dinnerBucksValueTextView);
        mCreditCardValueTextView = (TextView) findViewById(R.id.creditCardValueTextView);

        mAccountBalanceLayout = (LinearLayout) findViewById(R.id.accountBalanceLayout);
        mDinnerBucksLayout = (LinearLayout) findViewById(R.id.dinnerBucksLayout);
        mCreditCardLayout = (LinearLayout) findViewById(R.id.creditCardLyout);

        mCheckMarkImageView = (ImageView) findViewById(R.id.checkMarkImageView);

        mPayNowImageButton = (ImageButton) findViewById(R.id.payNowImageButton);

        mToolBarTitle = (TextView) toolBar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Payment");

        ImageView backImageView = (ImageView) toolBar.findViewById(R.id.backImageView);

        // The toolbar arrow logs the same paymentback event as the system Back key in
        // onBackPressed, then finishes.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.setCountlyEvent("paymentback", SelectPaymentMethodActivity.this);
                finish();
            }
        });
        // The button is enabled only by checkPayment, so a tap here comes with the used slots
        // covering the total. Only slot types and their selection order are sent; the per-slot
        // shares stay on this screen.
        mPayNowImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PaymentMethod> methods = new ArrayList<>();
                int i;
                // Copies type and index of each used slot into new objects, so sorting never
                // reorders mPaymentMethods, whose positions the adapter relies on.
                for (i=0; i<mPaymentMethods.size(); i++) {
                    if (mPaymentMethods.get(i).isUsed()) {
                        PaymentMethod paymentMethod = new PaymentMethod();
                        paymentMethod.setType(mPaymentMethods.get(i).getType());
                        paymentMethod.setIndex(mPaymentMethods.get(i).getIndex());
                        methods.add(paymentMethod);
                    }
                }
                // Orders by the index each slot received when tapped. For example, a card chosen
                // first (index 0) and the pre-load balance second (index 1) gives the card id,
                // then AB.
                Collections.sort(methods);
 
                formattedPaymentMethods = new ArrayList<>();

                for (i=0; i<methods.size(); i++) {
                    formattedPaymentMethods.add(methods.get(i).getType());
                }
                Gson gson = new Gson();
                Type list = new TypeToken<ArrayList<String>>() {}.getType();
                Service.refreshToken(SelectPaymentMethodActivity.this);
                // The failed order id is set from a response with code 50 and cleared to an empty
                // string on code 30. While it is empty a new cart is submitted; otherwise payment
                // is sent again for the stored order without rebuilding sub-orders.
                if (((GlobalVars) getApplication()).getFailedOrderId().equals("")) {
                    createSubOrders();
                    String add_store_to_favourite = ((GlobalVars) getApplication()).getAddStoreToFavorite();
                    // Positions must match the keys read in
                    // SubmitPayNetworkOperation.doInBackground: favourite flag, sub-orders JSON,
                    // payment methods JSON, token.
                    String[] params = {add_store_to_favourite, gson.toJson(mSubOrders), gson.toJson(formattedPaymentMethods, list), ((GlobalVars) getApplication()).getAccessToken()};
                    SubmitPayNetworkOperation submitPay = new SubmitPayNetworkOperation();
                    submitPay.execute(params);
                }
                else {
                    // Positions must match PayOrderNetworkOperation.doInBackground: order id,
                    // payment methods JSON, token.
                    String[] params = {((GlobalVars) getApplication()).getFailedOrderId(), gson.toJson(formattedPaymentMethods, list), ((GlobalVars) getApplication()).getAccessToken()};
                    PayOrderNetworkOperation payOrder = new PayOrderNetworkOperation();
                    payOrder.execute(params);
                }

            }
        });
        // The amounts and values set here are overwritten by loadPaymentMethods when the adapter
        // is built below. An index only counts once its slot is used.
        mPaymentMethods = new ArrayList<>();
        PaymentMethod DBPaymentMethod = new PaymentMethod();
        DBPaymentMethod.setType("DB");
        DBPaymentMethod.setAmount(0);
        DBPaymentMethod.setIndex(0);
        DBPaymentMethod.setIsUsed(false);
        mPaymentMethods.add(DBPaymentMethod);
        PaymentMethod ABPaymentMethod = new PaymentMethod();
        ABPaymentMethod.setType("AB");
        ABPaymentMethod.setAmount(0);
        ABPaymentMethod.setIndex(0);
        ABPaymentMethod.setIsUsed(false);
        mPaymentMethods.add(ABPaymentMethod);
        PaymentMethod CCPaymentMethod = new PaymentMethod();
        CCPaymentMethod.setType("CC");
        CCPaymentMethod.setAmount(0);
        CCPaymentMethod.setIndex(0);
        CCPaymentMethod.setIsUsed(false);
        mPaymentMethods.add(CCPaymentMethod);

        // Summary lines start hidden; each is shown when its slot is selected.
        mAccountBalanceLayout.setVisibility(View.GONE);
        mDinnerBucksLayout.setVisibility(View.GONE);
        mCreditCardLayout.setVisibility(View.GONE);
        mCheckMarkImageView.setVisibility(View.GONE);

        mTotalAmountTextView.setText(String.format("$%.2f", mTotalAmount));
        // With nothing selected, the remainder equals the total.
        mRemainderValueTextView.setText(String.format("$%.2f", mTotalAmount));
        disablePayNowButton();

        paymentCardAdapter = new PaymentMethodAdapter(this);
        mUserCardsListView.setAdapter(paymentCardAdapter);
        // Must run after setAdapter, since it measures every row through the list's adapter.
        getTotalHeightOfListView();

        mScrollView.fullScroll(ScrollView.FOCUS_UP);

        applyCustomFont();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Logs the same event as the toolbar back arrow.
        Service.setCountlyEvent("paymentback", this);
    }

    /**
     * Dimmed to half opacity as well as disabled, so the state can be seen.
     */
    private void disablePayNowButton() {
        mPayNowImageButton.setEnabled(false);
        mPayNowImageButton.setAlpha((float) 0.5);
    }

    private void enablePayNowButton() {
        mPayNowImageButton.setEnabled(true);
        mPayNowImageButton.setAlpha((float) 1);    }

    /**
     * Turns each order in the application object into one sub-order. Each product becomes a meal
     * entry with its id and its quantity as serving, and the sub-order also gets the pickup start
     * time as an int. Gson writes the field names meals, pickuptime, id and serving as the JSON
     * keys.
     */
    private void createSubOrders() {
        ArrayList<Order> orders = ((GlobalVars) getApplication()).getOrders();
        mSubOrders = new ArrayList<>();
        for (Order order : orders) {
            SubOrder subOrder = new SubOrder();
            ArrayList<SubOrderDetail> meals = new ArrayList<>();
            for (Product article : order.getProducts()) {
                SubOrderDetail meal = new SubOrderDetail();
                meal.setId(article.getId());
                meal.setServing(article.getQuantity());
                meals.add(meal);
            }
            subOrder.setMeals(meals);
            // Drops the colons from the 24-hour start time and parses the digits: 18:30 becomes
            // 1830 and 09:05 becomes 905. Any other non-digit character makes parseInt throw
            // NumberFormatException.
            subOrder.setPickuptime(Integer.parseInt(order.getPickup_time_start_24().replace(":","")));
            mSubOrders.add(subOrder);
        }
    }

    /**
     * Each call loads the typeface from the app's assets, so the named font files must be present
     * there.
     */
    private void applyCustomFont() {
        mTotalAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mAccountBalanceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mDinnerBucksTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCreditCardTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mOrderAmountTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mRemainderTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mPayNowTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSelectPaymentMethodsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mRemainderValueTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
        mAccountBalanceValueTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mDinnerBucksValueTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mCreditCardValueTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Rows are laid out as position 0 reward balance, 1 pre-load balance, 2 to count-2 saved
     * cards, and count-1 the add-card row. Each balance row drives the slot at its own position,
     * while every card row shares slot 2.
     */
    public class PaymentMethodAdapter extends BaseAdapter {
        private final LayoutInflater mLayoutInflater;
        private Context mContext;
        /**
         * Number of used slots, which is also the index the next selected slot receives. Selecting
         * increments it; deselecting decrements it while updateIndex closes the gap, so used slots
         * hold indexes 0 to index-1.
         */
        private int index = 0;

        /**
         * Read and rewritten in place by GetCardsNetworkOperation. The empty card at the end must
         * stay last, because getView treats the last position as the add-card row.
         */
        private ArrayList<UserCard> mUserCards = new ArrayList<>();

        public PaymentMethodAdapter(Context context) {
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            loadPaymentMethods();
        }

        /**
         * Seeds each slot's amount, the most it can supply, and value, the share it covers. Value
         * starts equal to amount and is capped when the slot is selected.
         */
        private void loadPaymentMethods() {
            // Both preference strings must parse as doubles, or the adapter constructor throws.
            double reward = Double.parseDouble(Service.getFromSharedPreferences(mContext, "reward"));
            double balance = Double.parseDouble(Service.getFromSharedPreferences(mContext, "balance"));
            UserCard dinnerBucks = new UserCard();
            dinnerBucks.setName("DinnerBucks");
            dinnerBucks.setAmount(reward);
            mPaymentMethods.get(0).setAmount(reward);
            mPaymentMethods.get(0).setValue(reward);
            UserCard accountBalance = new UserCard();
            accountBalance.setName("Pre-Load Balance");
            accountBalance.setAmount(balance);
            mPaymentMethods.get(1).setAmount(balance);
            mPaymentMethods.get(1).setValue(balance);
            // The card slot can supply the whole total, so updateAmounts lets it take up any
            // remainder left when another slot is unselected.
            mPaymentMethods.get(2).setValue(mTotalAmount);
            mPaymentMethods.get(2).setAmount(mTotalAmount);

            mUserCards.add(dinnerBucks);
            mUserCards.add(accountBalance);
            // Cards already held by the application object; GetCardsNetworkOperation replaces
            // these rows after a successful fetch.
            mUserCards.addAll(((GlobalVars) getApplication()).getPaymentCards());
            // Empty entry that holds the add-card row's place at the end.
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final UserCard userCard = mUserCards.get(position);
            View view;

            if (position == 0) {
                view = mLayoutInflater.inflate(R.layout.row_payement_balance, null);
                TextView balanceTextView = (TextView) view.findViewById(R.id.balanceTextView);
                TextView paymentTitleTextView = (TextView) view.findViewById(R.id.TitleTextView);
                final ImageView checkMarkPaymentMethodImageView = (ImageView) view.findViewById(R.id.checkMarkImageView);
                if (mPaymentMethods.get(0).isUsed())
                    checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                balanceTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
                paymentTitleTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
                balanceTextView.setText(String.format("$%.2f", userCard.getAmount()));
                paymentTitleTextView.setText(userCard.getName());
                balanceTextView.setTextColor(ContextCompat.getColor(SelectPaymentMethodActivity.this, android.R.color.white));
                paymentTitleTextView.setTextColor(ContextCompat.getColor(SelectPaymentMethodActivity.this, android.R.color.white));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deselecting returns the slot's value to its full amount, closes the
                        // index gap, marks it unused with index -1, and lets updateAmounts hand
                        // the freed share to a used slot that can cover the whole total.
                        if (checkMarkPaymentMethodImageView.getVisibility() == View.VISIBLE) {
                            index--;
                            mPaymentMethods.get(0).setIsUsed(false);
                            mPaymentMethods.get(0).setValue(mPaymentMethods.get(0).getAmount());
                            updateIndex(mPaymentMethods.get(0).getIndex());
                            mPaymentMethods.get(0).setIndex(-1);
                            updateAmounts();
                            checkMarkPaymentMethodImageView.setVisibility(View.INVISIBLE);
                            mDinnerBucksLayout.setVisibility(View.GONE);
                        } else {
                            // Selecting needs something left to pay and a positive balance;
                            // otherwise the tap changes nothing but the checkPayment refresh.
                            if (remainderAmount() > 0 && mPaymentMethods.get(0).getAmount() > 0) {
                                // Value becomes the smaller of the balance and what is still owed,
                                // computed while this slot is still unused. For example, total
                                // 12.00 and balance 5.00 gives value 5.00 and leaves 7.00; if only
                                // 3.00 were owed, value would be 3.00.
                                mPaymentMethods.get(0).setValue((remainderAmount() > mPaymentMethods.get(0).getValue()) ? mPaymentMethods.get(0).getValue() : remainderAmount());
                                mPaymentMethods.get(0).setIsUsed(true);
                                // Records selection order for the sort done on Pay Now.
                                mPaymentMethods.get(0).setIndex(index);
                                index++;
                                checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                                mDinnerBucksLayout.setVisibility(View.VISIBLE);
                                updateAmounts();
                            }
                        }

                        // Runs after every tap, even one that changed nothing, to refresh the
                        // remainder display and Pay Now state.
                        checkPayment();
                    }
                });
            } else if (position == 1) {
                // Same handling as row 0, but for slot 1 and its summary layout.
                view = mLayoutInflater.inflate(R.layout.row_payement_balance, null);
                // Clears the layout's background; text in this row is drawn black, where row 0
                // uses white.
                view.findViewById(R.id.backgroundLayout).setBackground(null);
                TextView balanceTextView = (TextView) view.findViewById(R.id.balanceTextView);
                TextView paymentTitleTextView = (TextView) view.findViewById(R.id.TitleTextView);
                final ImageView checkMarkPaymentMethodImageView = (ImageView) view.findViewById(R.id.checkMarkImageView);
                if (mPaymentMethods.get(1).isUsed())
                    checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                balanceTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
                paymentTitleTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
                balanceTextView.setText(String.format("$%.2f", userCard.getAmount()));
                paymentTitleTextView.setText(userCard.getName());
                balanceTextView.setTextColor(ContextCompat.getColor(SelectPaymentMethodActivity.this, android.R.color.black));
                paymentTitleTextView.setTextColor(ContextCompat.getColor(SelectPaymentMethodActivity.this, android.R.color.black));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkMarkPaymentMethodImageView.getVisibility() == View.VISIBLE) {
                            index--;
                            mPaymentMethods.get(1).setIsUsed(false);
                            mPaymentMethods.get(1).setValue(mPaymentMethods.get(1).getAmount());
                            updateIndex(mPaymentMethods.get(1).getIndex());
                            mPaymentMethods.get(1).setIndex(-1);
                            updateAmounts();
                            checkMarkPaymentMethodImageView.setVisibility(View.INVISIBLE);
                            mAccountBalanceLayout.setVisibility(View.GONE);

                        } else {
                            if (remainderAmount() > 0 && mPaymentMethods.get(1).getAmount() > 0) {
                                mPaymentMethods.get(1).setValue((remainderAmount() > mPaymentMethods.get(1).getValue()) ? mPaymentMethods.get(1).getValue() : remainderAmount());
                                mPaymentMethods.get(1).setIsUsed(true);
                                mPaymentMethods.get(1).setIndex(index);
                                index++;
                                checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                                mAccountBalanceLayout.setVisibility(View.VISIBLE);
                                updateAmounts();
                            }
                        }
                        checkPayment();
                    }
                });
            } else if (position == (mUserCards.size() - 1)) {
                // Last row: opens the add-card screen.
                final View newRowPaymentCardView = mLayoutInflater.inflate(R.layout.row_new_payement_card, null);
                view = newRowPaymentCardView;
                TextView addCardTextView = (TextView) view.findViewById(R.id.addCardTextView);
                addCardTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                newRowPaymentCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only while something is owed; once the selection covers the total,
                        // the tap is ignored.
                        if (remainderAmount() > 0) {
                            HashMap<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("from", "payment_screen");
                            Service.setCountlyEvent("paymentaddnew", segmentation, SelectPaymentMethodActivity.this);
                            Service.startActivity(SelectPaymentMethodActivity.this, AddPaymentCardActivity.class, null, null, false);
                        }
                    }
                });
            } else {
                // Saved card rows use the card layout with its delete control hidden.
                view = mLayoutInflater.inflate(R.layout.row_payement_card,null);
                // Each bind sets the card's amount to the order total; the card slot's own amount
                // was set to the same total in loadPaymentMethods.
                userCard.setAmount(mTotalAmount);
                view.findViewById(R.id.deleteLayout).setVisibility(View.INVISIBLE);
                TextView UserCardBrandViewItem = (TextView) view.findViewById(R.id.paymentCardBrandTextView);
                TextView UserCardNumberViewItem = (TextView) view.findViewById(R.id.paymentCardNumberTextView);
                final ImageView checkMarkPaymentMethodImageView = (ImageView) view.findViewById(R.id.checkMarkImageView);
                UserCardBrandViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
                UserCardNumberViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));

                ((TextView) view.findViewById(R.id.descriptionNumberTextView)).setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                ((TextView) view.findViewById(R.id.editTextView)).setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
                UserCardBrandViewItem.setText(userCard.getBrand());
                UserCardNumberViewItem.setText(userCard.getNumber());
                // The card held by the card slot shows its check mark again when the list is rebuilt.
                if (mPaymentMethods.get(2).isUsed() && mPaymentMethods.get(2).getType().equals(userCard.getId()))
                    checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check mark belongs to this row's view while slot 2 is shared by all
                        // cards, so unselecting also clears the slot's card id to an empty string.
                        if (checkMarkPaymentMethodImageView.getVisibility() == View.VISIBLE) {
                            index--;
                            mPaymentMethods.get(2).setType("");
                            mPaymentMethods.get(2).setIsUsed(false);
                            mPaymentMethods.get(2).setValue(mPaymentMethods.get(2).getAmount());
                            updateIndex(mPaymentMethods.get(2).getIndex());
                            mPaymentMethods.get(2).setIndex(-1);
                            updateAmounts();
                            checkMarkPaymentMethodImageView.setVisibility(View.INVISIBLE);
                            mCreditCardLayout.setVisibility(View.GONE);
                        } else {
                            // Once a card covers the rest, the remainder subtracts exactly the
                            // value it was computed from and is no longer positive. A different
                            // card can therefore be chosen only after the first is unselected.
                            if (remainderAmount() > 0) {
                                // The slot's type carries the card id, which Pay Now sends instead
                                // of a fixed code.
                                mPaymentMethods.get(2).setType(mUserCards.get(position).getId());
                                // Slot 2's value starts at the total, so this yields what is still
                                // owed. For example, total 20.00 with 8.00 of pre-load balance
                                // used gives 12.00.
                                mPaymentMethods.get(2).setValue((remainderAmount() > mPaymentMethods.get(2).getValue()) ? mPaymentMethods.get(2).getValue() : remainderAmount());
                                mPaymentMethods.get(2).setIsUsed(true);
                                mPaymentMethods.get(2).setIndex(index);
                                index++;
                                checkMarkPaymentMethodImageView.setVisibility(View.VISIBLE);
                                mCreditCardLayout.setVisibility(View.VISIBLE);
                                updateAmounts();
                            }
                        }
                        checkPayment();
                    }
                });
            }

            return view;
        }

        /**
         * Switches between two states: the summary check mark with Pay Now enabled, or the
         * remainder text with Pay Now disabled.
         */
        private void checkPayment() {
            // Pay Now is enabled once less than half a cent is left, since the sums of doubles
            // rarely come out at exactly 0.
            if (Math.abs(remainderAmount()) < 0.005) {
                mCheckMarkImageView.setVisibility(View.VISIBLE);
                mRemainderValueTextView.setVisibility(View.INVISIBLE);
                mRemainderTextView.setVisibility(View.INVISIBLE);
                enablePayNowButton();
            } else {
                mCheckMarkImageView.setVisibility(View.INVISIBLE);
                mRemainderValueTextView.setVisibility(View.VISIBLE);
                mRemainderValueTextView.setText(String.format("$%.2f", remainderAmount()));
                mRemainderTextView.setVisibility(View.VISIBLE);
                disablePayNowButton();
            }

        }

        /**
         * Order total minus the value of every used method. Selection caps each value at the
         * remainder left at that moment, and checkPayment enables Pay Now once this is within half
         * a cent of 0.
         */
        private double remainderAmount() {
            double amount = mTotalAmount;
            for (int i=0; i<mPaymentMethods.size(); i++)
                if (mPaymentMethods.get(i).isUsed())
                    amount = amount - mPaymentMethods.get(i).getValue();
            return amount;
        }

        /**
         * Shifts down every used slot ranked after the removed one. For example, with reward 0,
         * pre-load 1 and card 2, removing reward (0) leaves pre-load 0 and card 1. Callers pass
         * the slot's index before setting it to -1, and that slot is already unused, so it is
         * skipped.
         */
        private void updateIndex(int removedIndex) {
            for (int i=0; i<mPaymentMethods.size(); i++) {
                if (mPaymentMethods.get(i).isUsed() && mPaymentMethods.get(i).getIndex() > removedIndex)
                    mPaymentMethods.get(i).setIndex(mPaymentMethods.get(i).getIndex() - 1);
            }
        }

        /**
         * Lets each used slot whose balance covers the whole total take up the current remainder,
         * then shows each used slot's value. Slots are checked in order and the remainder is
         * recomputed each time, so once one slot absorbs it, later slots see 0. Example: total 10
         * with reward 4 and pre-load 20 used at values 4 and 6. Unselecting reward leaves 4 owed,
         * and pre-load (20 ≥ 10) grows to 10.
         */
        private void updateAmounts() {
            if (mPaymentMethods.get(0).isUsed()) {
                if (mPaymentMethods.get(0).getAmount() >= mTotalAmount)
                    mPaymentMethods.get(0).setValue(mPaymentMethods.get(0).getValue() + remainderAmount());
                mDinnerBucksValueTextView.setText(String.format("$%.2f", mPaymentMethods.get(0).getValue()));
            }
            if (mPaymentMethods.get(1).isUsed()) {
                if (mPaymentMethods.get(1).getAmount() >= mTotalAmount)
                    mPaymentMethods.get(1).setValue(mPaymentMethods.get(1).getValue() + remainderAmount());
                mAccountBalanceValueTextView.setText(String.format("$%.2f", mPaymentMethods.get(1).getValue()));
            }
            if (mPaymentMethods.get(2).isUsed()) {
                if (mPaymentMethods.get(2).getAmount() >= mTotalAmount)
                    mPaymentMethods.get(2).setValue(mPaymentMethods.get(2).getValue() + remainderAmount());
                mCreditCardValueTextView.setText(String.format("$%.2f", mPaymentMethods.get(2).getValue()));
            }
        }

    }

    /**
     * One payment slot, ordered by index so Pay Now can sort used slots into selection order.
     */
    public class PaymentMethod implements Comparable {
        /**
         * DB, AB, or, for the card slot, the chosen card id; empty after a card is unselected.
         */
        private String type;
        /**
         * Most this slot can supply.
         */
        private double amount;
        /**
         * Position in selection order among used slots; -1 after unselecting.
         */
        private int index;
        private boolean isUsed;
        /**
         * Share of the total this slot covers; remainderAmount subtracts it only while the slot is
         * used.
         */
        private double value;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        @Override
        public int compareTo(Object another) {
            int compareIndex = ((PaymentMethod) another).getIndex();
            return this.index - compareIndex;
        }

        public boolean isUsed() {
            return isUsed;
        }

        public void setIsUsed(boolean used) {
            isUsed = used;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }

    /**
     * Sends payment again for the order id stored after a code 50 response, posting to pay_cart.
     */
    private class PayOrderNetworkOperation extends AsyncTask<String, String, Integer> {
        private ProgressDialog mProgressDialog;
        private String mReceivedData;
        private PayResponse mPayResponse;

        public PayOrderNetworkOperation() {
            mProgressDialog = new ProgressDialog(SelectPaymentMethodActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The endpoint name is appended directly to the base URL, with nothing inserted
            // between them.
            String url = String.format("%s%s", mBaseURL, "pay_cart");
            HashMap<String, String> map = new HashMap<>();
            map.put("orderId", params[0]);
            map.put("payment_methods", params[1]);
            map.put("access_token", params[2]);
            Response responseHelper;
            try {
                responseHelper = NetworkHelper.performPostHttpsCall(SelectPaymentMethodActivity.this, url, map);
            } catch (Exception e) {
                // Any failure in the call becomes code 0 with empty content, which onPostExecute
                // treats as an error.
                responseHelper = new Response("", 0);
            }
            mReceivedData = responseHelper.getContent();
            return responseHelper.getCode();
        }



        @Override
        protected void onPostExecute(Integer value) {
            mProgressDialog.dismiss();
            // Codes other than 200 and 401, including 0 for a call that threw, show an error.
            if (value == 200) {
                try {
                    Gson gson = new Gson();
                    // The server's own status is the response code in the body, separate from the
                    // HTTP 200.
                    mPayResponse = gson.fromJson(mReceivedData, PayResponse.class);

                    switch (mPayResponse.getResponse_code()) {
                        // On code 30 the failed id is cleared, the cart products are emptied, and
                        // the response is stored in the application object. The new-task and
                        // clear-task flags then empty the back stack, so Back cannot return to
                        // this screen.
                        case 30:
                            HashMap<String, String> segmentation = new HashMap<String, String>();
                            Type list = new TypeToken<ArrayList<String>>() {}.getType();
                            segmentation.put("payment_methods", gson.toJson(formattedPaymentMethods, list));
                            Service.setCountlyEvent("finalpaynow", segmentation, mPayResponse.getOrder().getBalance(), SelectPaymentMethodActivity.this);
                            ((GlobalVars) getApplication()).setFailedOrderId("");
                            ((GlobalVars) getApplication()).setProducts(new ArrayList<Product>());
                            ((GlobalVars) getApplication()).setPayResponse(mPayResponse);

                            Service.startActivity(SelectPaymentMethodActivity.this, OrderCompleteActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                            break;

                        // Stores the order id from the response, so the next Pay Now takes the
                        // pay_cart branch instead of submitting a new cart.
                        case 50:
                            ((GlobalVars) getApplication()).setFailedOrderId(mPayResponse.getOrderId());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Service.displayDialog(SelectPaymentMethodActivity.this, mPayResponse.getResponse_text());
                                }
                            });
                            break;

                        // Any other body code shows the server's text.
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Service.displayDialog(SelectPaymentMethodActivity.this, mPayResponse.getResponse_text());
                                }
                            });
                            break;
                    }
                }
                catch (Exception e) {
                    // Parse failures land here, including a response whose fields read above are
                    // null.
                    Toast.makeText(SelectPaymentMethodActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }

            } else if (value == 401) {
                Service.displayDialog(SelectPaymentMethodActivity.this, "Unauthorized access");
            } else {
                Toast.makeText(SelectPaymentMethodActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Submits the cart and pays in one call, posting sub-orders, the favourite flag and payment
     * methods to submit_pay_cart. Response handling matches PayOrderNetworkOperation, except that
     * 401 gets no separate message.
     */
    private class SubmitPayNetworkOperation extends AsyncTask<String, String, Integer> {
        private ProgressDialog mProgressDialog;
        private String mReceivedData;
        private PayResponse mPayResponse;

        public SubmitPayNetworkOperation() {
            mProgressDialog = new ProgressDialog(SelectPaymentMethodActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = String.format("%s%s", mBaseURL, "submit_pay_cart");
            HashMap<String, String> map = new HashMap<>();
            map.put("add_store_to_favourite", params[0]);
            map.put("data", params[1]);
            map.put("payment_methods", params[2]);
            map.put("access_token", params[3]);
            Response responseHelper;
            try {
                responseHelper = NetworkHelper.performPostHttpsCall(SelectPaymentMethodActivity.this, url, map);
            } catch (Exception e) {
                Log.d("DinnerCallLog", String.valueOf(e.getMessage()));
                // Logs the exception message and falls back to code 0, so onPostExecute shows the
                // generic error.
                responseHelper = new Response("", 0);
            }
            mReceivedData = responseHelper.getContent();
            return responseHelper.getCode();
        }



        @Override
        protected void onPostExecute(Integer value) {
            mProgressDialog.dismiss();
            if (value == 200) {
                try {
                    Gson gson = new Gson();
                    mPayResponse = gson.fromJson(mReceivedData, PayResponse.class);

                    switch (mPayResponse.getResponse_code()) {
                        case 30:
                            HashMap<String, String> segmentation = new HashMap<String, String>();
                            Type list = new TypeToken<ArrayList<String>>() {}.getType();
                            segmentation.put("payment_methods", gson.toJson(formattedPaymentMethods, list));
                            Service.setCountlyEvent("finalpaynow", segmentation, mPayResponse.getOrder().getBalance(), SelectPaymentMethodActivity.this);
                            ((GlobalVars) getApplication()).setFailedOrderId("");
                            ((GlobalVars) getApplication()).setProducts(new ArrayList<Product>());
                            ((GlobalVars) getApplication()).setPayResponse(mPayResponse);

                            Service.startActivity(SelectPaymentMethodActivity.this, OrderCompleteActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                            break;

                        // As in the pay_cart path, the returned order id makes the next Pay Now go
                        // to pay_cart.
                        case 50:
                            ((GlobalVars) getApplication()).setFailedOrderId(mPayResponse.getOrderId());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Service.displayDialog(SelectPaymentMethodActivity.this, mPayResponse.getResponse_text());
                                }
                            });
                            break;

                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Service.displayDialog(SelectPaymentMethodActivity.this, mPayResponse.getResponse_text());
                                }
                            });
                            break;
                    }
                }
                catch (Exception e) {
                    Log.d("DinnerCallLog", String.valueOf(e.getMessage()));
                    Toast.makeText(SelectPaymentMethodActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Every non-200 code, including 401 and the 0 from a failed call, shows the
                // generic error.
                Log.d("DinnerCallLog", "error");
                Toast.makeText(SelectPaymentMethodActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Fetches the saved cards for the access token and puts them into both the application object
     * and the adapter's rows.
     */
    private class GetCardsNetworkOperation extends AsyncTask<String, String, Integer> {
        private ProgressDialog mProgressDialog;
        private String mReceivedData;
        private CardsResponse mCardsResponse;

        public GetCardsNetworkOperation() {
            mProgressDialog = new ProgressDialog(SelectPaymentMethodActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The token is passed in the query string of a GET.
            final String url = String.format("%spayments_methods?access_token=%s", mBaseURL, params[0]);
            Response responseHelper;
            try {
                responseHelper = NetworkHelper.performGetHttpsCall(SelectPaymentMethodActivity.this, url);
            } catch (Exception e) {
                responseHelper = new Response("", 0);
            }
            mReceivedData = responseHelper.getContent();
            return responseHelper.getCode();
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == 200) {
                try {
                    Gson gson = new Gson();
                    mCardsResponse = gson.fromJson(mReceivedData, CardsResponse.class);
                    // An empty card list changes nothing and leaves the fetched flag unset, so the
                    // next onResume fetches again.
                    if (mCardsResponse.getCards().size() > 0) {
                        ((GlobalVars) getApplication()).setPaymentCards(mCardsResponse.getCards());
                        ((GlobalVars) getApplication()).setCreditCardsFetched(true);
                        // Replace the card rows between the two balance rows and the trailing add-card row
                        int n = paymentCardAdapter.mUserCards.size();
                        // i stays at 2 and n is re-read after each removal, so rows are removed at
                        // position 2 until only the two balance rows and the add-card row remain.
                        // For example, size 5 (two cards) goes to 4, then 3, then the loop stops.
                        for (int i=2; i < n-1; n = paymentCardAdapter.mUserCards.size())
                            paymentCardAdapter.mUserCards.remove(i);
                        // Inserts the fetched cards before the add-card row.
                        paymentCardAdapter.mUserCards.addAll(2, ((GlobalVars) getApplication()).getPaymentCards());
                        paymentCardAdapter.notifyDataSetChanged();
                        // The row count changed, so the list's fixed height is recomputed.
                        getTotalHeightOfListView();
                    }
                } catch (Exception e) {
                    // A failure clears the fetched flag so the next onResume tries again.
                    Toast.makeText(SelectPaymentMethodActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                    ((GlobalVars) getApplication()).setCreditCardsFetched(false);
                }

            } else {
                Toast.makeText(SelectPaymentMethodActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                ((GlobalVars) getApplication()).setCreditCardsFetched(false);
            }
        }
    }

    /**
     * Sets the list's height to the sum of all row heights plus dividers, so it shows every row at
     * once instead of scrolling on its own. Each row is built fresh through getView and measured
     * without limits. For example, 4 rows of 120 px with 2 px dividers give 480 + 3 × 2 = 486.
     */
    public void getTotalHeightOfListView() {

        ListAdapter mAdapter = mUserCardsListView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, mUserCardsListView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = mUserCardsListView.getLayoutParams();
        params.height = totalHeight + (mUserCardsListView.getDividerHeight() * (mAdapter.getCount() - 1));
        mUserCardsListView.setLayoutParams(params);
        mUserCardsListView.requestLayout();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!((GlobalVars) getApplication()).isCreditCardsFetched()) {
            Service.refreshToken(this);
            String[] params = { ((GlobalVars) getApplication()).getAccessToken() };
            GetCardsNetworkOperation getCardsNetworkOperation = new GetCardsNetworkOperation();
            getCardsNetworkOperation.execute(params);
        }
    }

    /**
     * One entry of the JSON sent as data to submit_pay_cart. Gson names the keys after these
     * fields, so renaming a field changes the request.
     */
    class SubOrder {
        private ArrayList<SubOrderDetail> meals;
        /**
         * Pickup start time as digits, for example 1830; see createSubOrders.
         */
        private int pickuptime;

        public int getPickuptime() {
            return pickuptime;
        }

        public void setPickuptime(int pickuptime) {
            this.pickuptime = pickuptime;
        }

        public ArrayList<SubOrderDetail> getMeals() {
            return meals;
        }

        public void setMeals(ArrayList<SubOrderDetail> meals) {
            this.meals = meals;
        }
    }

    /**
     * One product line within a sub-order.
     */
    public class SubOrderDetail {
        private String id;
        /**
         * Product quantity taken from the cart.
         */
        private int serving;

        public String getId() {
            return  id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getServing() {
            return serving;
        }

        public void setServing(int serving) {
            this.serving = serving;
        }
    }
}
