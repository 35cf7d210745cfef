/*
 * Shows the details of one meal and lets the user choose how many to order. The meal is either
 * ready-to-eat or ready-to-cook, chosen by the "meal_type" intent string, and the chosen quantity
 * is written straight into the product list that GlobalVars holds for the whole application.
 * onCreate restores that shared state when it was saved, initActivity binds the views,
 * applyCustomFont sets the typefaces, and displayMeal fills the text, pictures and ingredient rows
 * from the meal object GlobalVars holds. The three quantity buttons (one, two, more) keep their
 * selected state in their view tags. Selecting a button calls addMeal and deselecting calls
 * removeMeal. The product list may hold only this meal, or be empty, unless the user agrees to
 * clear it first. The complete-order button moves on to PickUpTimeActivity only once that list is
 * non-empty.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.ZoomOutPageTransformer;
import com.dravavan.dinnercall.helper.widget.InputFilterMinMax;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.Item;
import com.dravavan.dinnercall.model.Product;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;
import com.dravavan.dinnercall.model.Store;
import com.facebook.FacebookSdk;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class ItemDetailsActivity extends CustomActionBarActivity {

    /**
     * Pairs a picture URL with its bitmap. A null bitmap is what makes ImageAdapter start a
     * download for that page.
     */
    public class ItemPictureModel {

        private String url;

        private Bitmap image;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }
    }

    /**
     * Builds the picture pager's pages from the list it is given. It stores a reference to the
     * activity's mPictures list, so the pager and the activity work on the same list.
     */
    public class ImageAdapter extends PagerAdapter {

        private ArrayList<ItemPictureModel> mPictures;

        public ImageAdapter(ArrayList<ItemPictureModel> pictures) {
            mPictures = pictures;
        }

        @Override
        public int getCount() {

            // The page count is read from the list each time the pager asks, so the list must be
            // filled before the adapter is attached.
            return mPictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            // instantiateItem returns the ImageView itself as the page key, so comparing
            // identities is enough to match a view to its page.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(ItemDetailsActivity.this);
            imageView.setScaleType(ScaleType.FIT_CENTER);

            // A page with no bitmap yet starts a download. A page whose bitmap is already known
            // shows it at once.
            if (mPictures.get(position).getImage() == null) {
                // The task gets the view, the shared list and this page's position. It runs on
                // AsyncTask's thread pool executor so that several pages can load at once rather
                // than waiting on the default serial executor.
                new DownloadImageTask(ItemDetailsActivity.this, imageView, mPictures, DownloadImageTask.ImageType.PICTURES_ITEM, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPictures.get(position).getUrl());

            } else {
                // Uses a corner radius of 20, the same radius as the company logo in displayMeal.
                imageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(mPictures.get(position).getImage(), 20));
            }
            ((ViewPager) container).addView(imageView, 0);

            // This returned view is the key object that isViewFromObject and destroyItem later
            // receive.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            ((ViewPager) container).removeView((ImageView) object);
        }

    }

    /**
     * This meal's existing entry in the global product list, looked up once in displayMeal. It is
     * null when the meal was not yet in the list.
     */
    private Product mProduct;

    /**
     * Height, in raw pixels rather than dp, of the white separator drawn under each ingredient
     * row.
     */
    private int mLineHeight = 2;

    /**
     * Pager that shows the meal's pictures through ImageAdapter.
     */
    private ViewPager mPicturesViewPager;

    private ArrayList<ItemPictureModel> mPictures;

    /**
     * The three quantity buttons in the fixed order one, two, more. resetDigitsButtons walks this
     * list.
     */
    private ArrayList<TextView> mDigitsButtons;

    /**
     * These two drawable ids also serve as tag values. A button whose tag equals
     * mSelectedBackgroundDigitButton counts as selected, and any other tag value counts as
     * unselected.
     */
    private int mSelectedBackgroundDigitButton = R.drawable.round_button_pressed;

    private int mBackgroundDigitButton = R.drawable.ic_gray_circle_number;

    /**
     * Quantity field of the most recently built dialog. It stays null until createDialog runs, and
     * showSoftKeyboard relies on it.
     */
    private EditText mQteEditEditText;

    /**
     * The "even more" quantity dialog. It is null until createDialog first runs, and
     * selectEvenMoreButton tests it for that.
     */
    private Dialog mDialog;

    /**
     * Read and cleared only at the end of displayMeal.
     */
    private boolean mDisplayProgressBar;

    /**
     * The value "ready_to_eat" selects the ready-to-eat object. Any other value is treated as
     * ready-to-cook throughout.
     */
    private String mMealType;

    /**
     * Only one of mReadyToCook and mReadyToEat is assigned, depending on mMealType. The other
     * stays null.
     */
    private ReadyToCook mReadyToCook;

    private ReadyToEat mReadyToEat;

    private TextView mSecondButtonTextView;

    private TextView mFirstButtonTextView;

    private TextView mEvenMoreButtonTextView;

    private TextView mToolBarTitle;

    private ImageButton mCompleteOrderImageButton;

    private ImageView mItemImageView;

    private TextView mItemTitleTextView;

    private TextView mItemServesTextView;

    private TextView mCompleteOrderTextView;

    private TextView mHowManyTitleTextView;

    private TextView mFeedsLabelTextView;

    private TextView mItemCutoffTimeTextView;

    private TextView mTotalFeedTextView;

    private TextView mItemTypeTextTextView;

    private TextView mPickupTimeLabelTextView;

    private TextView mItemRemainingLabelTextView;

    private TextView mItemRemainingTextView;

    private TextView mItemPriceTextView;

    private TextView mItemAddressTextView;

    private ImageView mItemTypeImageView;

    /**
     * Stock left for this meal. It decides which quantity buttons can be selected and is the upper
     * value handed to the dialog's input filter.
     */
    private int mStockLeft;

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes the activity first. startPreviousActivity may then relaunch
        // the meals list, and it calls finish again.
        super.onBackPressed();
        startPreviousActivity();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Countly session tracking is started and stopped together with the activity's visible
        // lifetime.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    private void startPreviousActivity() {

        // Logs the back event to Countly before any navigation happens.
        Service.setCountlyEvent("mealdetailsback", this);

        // The list is relaunched only when the caller passed this flag as true. A missing extra
        // defaults to false, which means no relaunch. The flag is forwarded so the list screen
        // receives the same hint.
        if (getIntent().hasExtra("start_previous_activity") && getIntent().getBooleanExtra("start_previous_activity", false)) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("start_previous_activity", true);
            Service.startActivity(this, MealsListActivity.class, bundle, null, false);
        }

        // Runs on every path, so this screen always closes whether or not the list was relaunched.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the layout is inflated.
        FacebookSdk.sdkInitialize(this);

        // Inflates the layout whose views initActivity looks up by id.
        setContentView(R.layout.activity_item_details);

        // After the activity is recreated, the meal objects and product list are put back into
        // GlobalVars before displayMeal reads them. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            ((GlobalVars) getApplication()).setReadyToCook((ReadyToCook) savedInstanceState.getParcelable("rtc"));
            ((GlobalVars) getApplication()).setReadyToEat((ReadyToEat) savedInstanceState.getParcelable("rte"));
            ((GlobalVars) getApplication()).setProducts(savedInstanceState.getParcelableArrayList("products"));
        }

        // This order matters. initActivity binds the view fields, and applyCustomFont and
        // displayMeal use those fields, so calling them earlier would dereference null views.
        initActivity();

        applyCustomFont();

        displayMeal();

    }

    /**
     * Returns true when this meal's id is already in the product list, or when the list is empty.
     * It returns false when the list holds only other meals. For example, a list holding [A] while
     * viewing B gives false, [B] gives true and [] gives true.
     */
    private boolean isMealCanBeAdded() {

        boolean add = true;

        ArrayList<Product> products = ((GlobalVars) getApplication()).getProducts();

        String id = "";

        // The id comes from whichever meal object displayMeal assigned, so this must run after
        // displayMeal.
        if (mMealType.equals("ready_to_eat")) {
            id = mReadyToEat.getId();
        } else {
            id = mReadyToCook.getId();
        }

        // Returns on the first matching id, so duplicate ids in the list change nothing here.
        for (Product article : products) {
            if (id.equals(article.getId())) {
                add = true;

                return add;
            }
        }

        // Reached only when no entry matched, so the answer depends only on whether the list is
        // empty.
        add = products.size() == 0;

        return add;
    }

    /**
     * Each call loads a fresh Typeface from the bundled asset fonts. It depends on initActivity
     * having bound every field used here.
     */
    private void applyCustomFont() {

        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));

        mCompleteOrderTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mItemTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));

        mItemServesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mHowManyTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mItemCutoffTimeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mItemRemainingLabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mItemRemainingTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mItemPriceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mItemAddressTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial-Regular.ttf"));

        mFeedsLabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mPickupTimeLabelTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mItemTypeTextTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mTotalFeedTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mFirstButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mSecondButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

        mEvenMoreButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Writes the three shared values under the keys that onCreate reads back, so quantities
        // chosen on this screen survive recreation.
        outState.putParcelable("rte", ((GlobalVars) getApplication()).getReadyToEat());
        outState.putParcelable("rtc", ((GlobalVars) getApplication()).getReadyToCook());
        outState.putParcelableArrayList("products", ((GlobalVars) getApplication()).getProducts());

        // super is called after the puts, so the framework's own view state is saved into the same
        // bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the complete-order button. It moves on only when mMessage is null and at least one
     * product is in the list.
     */
    private OnClickListener mCompleteOrderEventClick = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // A non-null mMessage leads only to the no-internet dialog. Nothing is logged and
            // nothing is navigated.
            if (mMessage == null) {

                // An empty product list means no quantity has been chosen yet, so the user is
                // asked to pick one.
                if (((GlobalVars) getApplication()).getProducts().size() != 0) {

                    // The segmentation sent with the "schedulemeal" event carries the price,
                    // title, a ready-to-eat flag and the id of whichever meal type is shown.
                    HashMap<String, String> segmentation = new HashMap<String, String>();

                    if (mMealType.equals("ready_to_eat")) {
                        // String.format with %s turns the price into text whatever its numeric
                        // type is.
                        segmentation.put("meal_price", String.format("%s", mReadyToEat.getPrice()));
                        segmentation.put("meal_name", String.format("%s", mReadyToEat.getTitle()));
                        segmentation.put("RTE", "true");
                        segmentation.put("meal_uid", mReadyToEat.getId());
                    } else {
                        segmentation.put("meal_price", String.format("%s", mReadyToCook.getPrice()));
                        segmentation.put("meal_name", String.format("%s", mReadyToCook.getTitle()));
                        segmentation.put("RTE", "false");
                        segmentation.put("meal_uid", mReadyToCook.getId());
                    }

                    Service.setCountlyEvent("schedulemeal", segmentation, ItemDetailsActivity.this);

                    Bundle b = new Bundle();
                    b.putString("meal_type", mMealType);
                    // The meal type is passed on so the next screen can tell which of the two
                    // global meal objects applies.
                    Service.startActivity(ItemDetailsActivity.this, PickUpTimeActivity.class, b, null, false);

                } else {
                    Service.displayDialog(ItemDetailsActivity.this, "Please select how many meals you want to order.");
                }

            } else {
                Service.displayDialog(ItemDetailsActivity.this, R.string.no_internet_connection);
            }
        }
    };

    /**
     * Binds the views, sets the toolbar title and back action, and prepares the quantity buttons
     * and the picture list. It does not read any meal data.
     */
    private void initActivity() {

        // Records the screen view under the "Meal Details Screen" name.
        Service.recordView("Meal Details Screen", this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mSecondButtonTextView = (TextView) findViewById(R.id.secondButtonTextView);
        mFirstButtonTextView = (TextView) findViewById(R.id.firstButtonTextView);
        mEvenMoreButtonTextView = (TextView) findViewById(R.id.evenMoreButtonTextView);
        mItemImageView = (ImageView) findViewById(R.id.itemImageImageView);
        mItemTitleTextView = (TextView) findViewById(R.id.itemNameTextView);
        mCompleteOrderImageButton = (ImageButton) findViewById(R.id.completeOrderImageButton);
        mItemServesTextView = (TextView) findViewById(R.id.itemServesTextView);
        mHowManyTitleTextView = (TextView) findViewById(R.id.howManyTitleTextView);
        mCompleteOrderTextView = (TextView) findViewById(R.id.completeOrderTextView);
        mItemCutoffTimeTextView = (TextView) findViewById(R.id.itemCutOffTimeTextView);
        mItemRemainingTextView = (TextView) findViewById(R.id.itemRemainingTextView);
        mItemPriceTextView = (TextView) findViewById(R.id.itemPriceTextView);
        mItemAddressTextView = (TextView) findViewById(R.id.storeAddressTextView);
        mItemRemainingLabelTextView = (TextView) findViewById(R.id.mealsRemainingLabelTextView);
        mItemTypeImageView = (ImageView) findViewById(R.id.itemTypeImageView);
        mFeedsLabelTextView = (TextView) findViewById(R.id.feedsLabelTextView);
        mPickupTimeLabelTextView = (TextView) findViewById(R.id.pickupTimeLabelTextView);
        mItemTypeTextTextView = (TextView) findViewById(R.id.itemTypeTextView);
        mTotalFeedTextView = (TextView) findViewById(R.id.totalFeedTextView);
        mPicturesViewPager = (ViewPager) findViewById(R.id.picturesViewPager);

        // The title and back image are looked up inside the toolbar rather than in the whole
        // layout.
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText("Meal Info");

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        // The toolbar back arrow takes the same path as the system back key, except that it does
        // not call super.onBackPressed.
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startPreviousActivity();
            }
        });

        // The order added here fixes the order in which resetDigitsButtons visits the buttons.
        mDigitsButtons = new ArrayList<TextView>();
        mDigitsButtons.add(mFirstButtonTextView);
        mDigitsButtons.add(mSecondButtonTextView);
        mDigitsButtons.add(mEvenMoreButtonTextView);

        // Every tag starts as the unselected drawable id, so the later (Integer) getTag casts
        // never see null and every button begins unselected.
        for (TextView b : mDigitsButtons) {
            b.setTag(mBackgroundDigitButton);
        }

        // The complete-order click checks for an empty product list itself, so the button can be
        // wired before any quantity exists.
        mCompleteOrderImageButton.setOnClickListener(mCompleteOrderEventClick);

        // Starts empty. fillPicturesList fills it in displayMeal before the adapter is attached.
        mPictures = new ArrayList<ItemPictureModel>();

    }

    /**
     * Reads the meal type, takes the matching meal object from GlobalVars, fills every label, the
     * ingredient rows and the pictures from it, and then restores the button selection from any
     * existing product entry. The two branches mirror each other and differ only in which object
     * they read and which download type they use.
     */
    private void displayMeal() {

        // Assumes the "meal_type" string is present, because equals is called on it directly.
        mMealType = Service.getStringFromActivity(this, "meal_type");

        if (mMealType.equals("ready_to_eat")) {

            mReadyToEat = ((GlobalVars) getApplication()).getReadyToEat();

            mItemTypeImageView.setImageResource(R.drawable.ic_to_eat_white);
            mItemTypeTextTextView.setText("Ready to eat");
            // Ingredient rows are built from this meal's items, one row and one separator for each
            // item.
            createTable(mReadyToEat.getItems());
            mStockLeft = mReadyToEat.getStock_left();

            try {
                // The cutoff time is turned into text, converted to 12-hour form and lower-cased
                // for display.
                mItemCutoffTimeTextView.setText(Service.convertHourFrom24To12(String.format("%s", mReadyToEat.getCutoff_time())).toLowerCase());
            } catch (Exception e) {
                // If conversion throws, an alert is shown whose OK button closes the screen. The
                // rest of this method still runs meanwhile.
                new AlertDialog.Builder(ItemDetailsActivity.this).setMessage("An error occurred, please try again!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ItemDetailsActivity.this.finish();
                    }
                }).create().show();
            }

            mItemTitleTextView.setText(mReadyToEat.getTitle());
            // The serves label shows the feed range of one meal. For example, a minimum of 2 and a
            // maximum of 4 gives "2-4".
            mItemServesTextView.setText(String.format("%s-%s", mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed()));
            // The total-feeds label starts at the range of a single meal. The button selection
            // below may scale it.
            formatTotalFeeds(mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed());
            mItemPriceTextView.setText(Service.formatPrice(mReadyToEat.getPrice()));
            mItemAddressTextView.setText(String.format("%s, %s, %s", mReadyToEat.getStore().getAddress(), mReadyToEat.getStore().getCity(), mReadyToEat.getStore().getZip_code()));
            // Finds whether this meal is already in the product list. Later code uses this to
            // reselect the matching quantity button.
            mProduct = Service.findProductById(mReadyToEat.getId(), ((GlobalVars) getApplication()).getProducts());

            // The company logo is cached as a bitmap on the Company object. It is downloaded only
            // when no bitmap is there yet, and -1 is passed because this image is not a pager
            // page.
            if (mReadyToEat.getStore().getCompany().getBitmapImage() == null) {
                new DownloadImageTask(ItemDetailsActivity.this, mItemImageView, mReadyToEat, DownloadImageTask.ImageType.RTE, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReadyToEat.getStore().getCompany().getPicture());

            } else {
                mItemImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(mReadyToEat.getStore().getCompany().getBitmapImage(), 20));
            }

            // The meal's own bitmap, when present, becomes the first picture so that page needs no
            // download.
            fillPicturesList(mReadyToEat.getPictures(), mReadyToEat.getImage());

        } else {

            mReadyToCook = ((GlobalVars) getApplication()).getReadyToCook();

            // Same steps as the ready-to-eat branch, using the ready-to-cook object and its icon.
            mItemTypeImageView.setImageResource(R.drawable.ic_to_cook_white);
            mItemTypeTextTextView.setText("Ready to cook");
            createTable(mReadyToCook.getItems());
            mStockLeft = mReadyToCook.getStock_left();

            try {
                mItemCutoffTimeTextView.setText(Service.convertHourFrom24To12(String.format("%s", mReadyToCook.getCutoff_time())).toLowerCase());
            } catch (Exception e) {
                new AlertDialog.Builder(ItemDetailsActivity.this).setMessage("An error occurred, please try again!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ItemDetailsActivity.this.finish();
                    }
                }).create().show();
            }

            formatTotalFeeds(mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed());
            mItemTitleTextView.setText(mReadyToCook.getTitle());
            mItemPriceTextView.setText(Service.formatPrice(mReadyToCook.getPrice()));
            mItemAddressTextView.setText(String.format("%s, %s, %s", mReadyToCook.getStore().getAddress(), mReadyToCook.getStore().getCity(), mReadyToCook.getStore().getZip_code()));
            mItemServesTextView.setText(String.format("%s-%s", mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed()));
            mProduct = Service.findProductById(mReadyToCook.getId(), ((GlobalVars) getApplication()).getProducts());

            if (mReadyToCook.getStore().getCompany().getBitmapImage() == null) {
                new DownloadImageTask(ItemDetailsActivity.this, mItemImageView, mReadyToCook, DownloadImageTask.ImageType.RTC, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReadyToCook.getStore().getCompany().getPicture());

            } else {
                mItemImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(mReadyToCook.getStore().getCompany().getBitmapImage(), 20));
            }

            fillPicturesList(mReadyToCook.getPictures(), mReadyToCook.getImage());
        }

        // Shows the stock count read above for either meal type.
        mItemRemainingTextView.setText(String.format("%s", mStockLeft));

        // Restores the selection from the stored quantity. A quantity of 1 selects the first
        // button, 2 selects the second and anything above 2 selects "more" without a popup. No
        // entry, or a quantity of 0 or less, leaves all buttons unselected. The first two calls
        // run addMeal again, which only rewrites the same quantity because the entry already
        // exists.
        if (mProduct != null) {
            if (mProduct.getQuantity() == 1) {
                selectFirstButton();
            } else if (mProduct.getQuantity() == 2) {
                selectSecondButton();

            } else if (mProduct.getQuantity() > 2) {
                selectEvenMoreButton(false);
            }
        }

        // The adapter is attached only after fillPicturesList, so the page count is already right.
        mPicturesViewPager.setAdapter(new ImageAdapter(mPictures));
        mPicturesViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The circle indicator follows the pager's current page.
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.picturesIndicator);
        mIndicator.setViewPager(mPicturesViewPager);

        mFirstButtonTextView.setOnClickListener(firstButtonEventClick);
        mSecondButtonTextView.setOnClickListener(mSecondButtonEventClick);
        mEvenMoreButtonTextView.setOnClickListener(evenMoreEventClick);

        // Dims every button whose count exceeds the stock. A stock of 0 dims all three, 1 dims two
        // and "more", and 2 dims only "more". The stock checks inside the select methods make
        // dimmed buttons ignore taps that would select them.
        switch (mStockLeft) {
            case 0:
                mFirstButtonTextView.setAlpha(0.5f);
                mSecondButtonTextView.setAlpha(0.5f);
                mEvenMoreButtonTextView.setAlpha(0.5f);
                break;
            case 1:
                mSecondButtonTextView.setAlpha(0.5f);
                mEvenMoreButtonTextView.setAlpha(0.5f);
                break;
            case 2:
                mEvenMoreButtonTextView.setAlpha(0.5f);
                break;
            default:
                break;
        }

        if (getIntent().getData() != null) {
            if (mDisplayProgressBar) {

                mDisplayProgressBar = false;
            }
        }
    }

    /**
     * Builds one ItemPictureModel per URL, in order. Only the first one receives firstImage, and
     * only when that bitmap is non-null. For example, URLs [a, b, c] with a bitmap give three
     * models, and only the one for a has an image. Entries are appended, so earlier contents of
     * mPictures are kept.
     */
    private void fillPicturesList(ArrayList<String> urls, Bitmap firstImage) {

        int i = 0;

        for (String s : urls) {

            ItemPictureModel itemPictureModel = new ItemPictureModel();
            itemPictureModel.setUrl(s);

            if (i == 0) {
                if (firstImage != null) {
                    itemPictureModel.setImage(firstImage);
                }
            }
            i++;
            mPictures.add(itemPictureModel);
        }
    }

    /**
     * For each item, appends a horizontal row to itemListLayout followed by a white separator
     * line. The row holds the item name with a colon on the left two thirds and its size in black
     * bold on the right third. Existing children are kept, so every call appends more rows.
     */
    private void createTable(ArrayList<Item> items) {

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels, rounded by adding 0.5 before truncating. A density of 2.0
        // gives 20.5, which becomes 20 px, and 1.5 gives 15.5, which becomes 15 px.
        int dpAsPixels = (int) (10 * scale + 0.5f);

        LinearLayout linesLinearLayout = (LinearLayout) findViewById(R.id.itemListLayout);

        for (Item item : items) {

            LinearLayout parent = new LinearLayout(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // This margin of 10 is in raw pixels, unlike the dp-based margins of the two text
            // views.
            params.setMargins(10, 0, 0, 0);
            parent.setLayoutParams(params);
            parent.setOrientation(LinearLayout.HORIZONTAL);

            TextView leftTextView = new TextView(this);
            TextView rightTextView = new TextView(this);

            /* Left */

            LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);

            // With width 0, the weights 2 and 1 split the row, so the name takes two thirds of the
            // width and the size takes one third.
            paramsLeft.setMargins(dpAsPixels, 0, 0, 0);
            leftTextView.setLayoutParams(paramsLeft);
            leftTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial-Regular.ttf"));
            // For example, an item named "Rice" is shown as "Rice:".
            leftTextView.setText(String.format("%s:", item.getName()));
            leftTextView.setTextSize(14);

            /* Right */

            LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);

            paramsRight.setMargins(0, 0, dpAsPixels, 0);
            rightTextView.setLayoutParams(paramsRight);

            rightTextView.setTextSize(16);
            rightTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Helvetica Bold.ttf"));
            rightTextView.setText(item.getSize());
            rightTextView.setGravity(Gravity.LEFT);
            rightTextView.setTextColor(ContextCompat.getColor(ItemDetailsActivity.this, android.R.color.black));

            parent.addView(leftTextView);
            parent.addView(rightTextView);

            View v = new View(this);
            // The separator spans the full width at mLineHeight pixels tall.
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLineHeight));
            v.setBackgroundColor(ContextCompat.getColor(ItemDetailsActivity.this, android.R.color.white));

            linesLinearLayout.addView(parent);
            linesLinearLayout.addView(v);
        }
    }

    /**
     * Un-highlights the given button and removes this meal from the product list entirely,
     * whichever button it was. The feeds label then returns to the range of a single meal.
     */
    private void deselectButton(TextView textView) {

        textView.setBackgroundResource(mBackgroundDigitButton);
        textView.setTag(mBackgroundDigitButton);

        if (mMealType.equals("ready_to_eat")) {
            removeMeal(mReadyToEat, null);
            formatTotalFeeds(mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed());

        } else {
            removeMeal(null, mReadyToCook);
            formatTotalFeeds(mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed());
        }
    }

    private OnClickListener mSecondButtonEventClick = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // A tag equal to the unselected drawable means this tap selects the button. Any other
            // tag means it deselects.
            if ((Integer) mSecondButtonTextView.getTag() == mBackgroundDigitButton) {
                selectSecondButton();
            } else {
                deselectButton(mSecondButtonTextView);
            }
        }
    };

    private OnClickListener firstButtonEventClick = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Same toggle as the second button, for quantity one.
            if ((Integer) mFirstButtonTextView.getTag() == mBackgroundDigitButton) {
                selectFirstButton();
            } else {
                deselectButton(mFirstButtonTextView);
            }

        }
    };

    private OnClickListener evenMoreEventClick = new OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Selecting from a tap passes true so that the quantity dialog opens.
            if ((Integer) mEvenMoreButtonTextView.getTag() == mBackgroundDigitButton) {
                selectEvenMoreButton(true);
            } else {
                deselectButton(mEvenMoreButtonTextView);
            }

        }
    };

    /**
     * Acts only when the stock is at least 3. When displayPopup is true (a tap), it opens the
     * quantity dialog, after the clear-list alert if other meals are in the list. When false
     * (restoring on open), it only shows the feeds for the stored quantity, which needs mProduct
     * to be non-null. displayMeal ensures that by calling it only when mProduct is set.
     */
    private void selectEvenMoreButton(boolean displayPopup) {

        if (mStockLeft >= 3) {

            // Clears the other buttons first so that only one is ever highlighted.
            resetDigitsButtons();

            mEvenMoreButtonTextView.setBackgroundResource(mSelectedBackgroundDigitButton);
            mEvenMoreButtonTextView.setTag(mSelectedBackgroundDigitButton);

            if (displayPopup) {
                // When a dialog was already built earlier, its quantity field is cleared and
                // focused again before the new dialog is made.
                if (mDialog != null) {
                    showSoftKeyboard();
                }

                // The list holds other meals, so the user must agree to clear it before this meal
                // can be added.
                if (!isMealCanBeAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailsActivity.this);
                    builder.setCancelable(false);

                    AlertDialog alert = builder.setMessage(R.string.more_meals_alert).setTitle("Alert").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Yes replaces the global list with a new empty one and then opens the
                            // quantity dialog. This only happens when mMessage is null.
                            if (mMessage == null) {
                                ((GlobalVars) getApplication()).setProducts(new ArrayList<Product>());
                                createDialog();
                            } else {
                                Service.displayDialog(ItemDetailsActivity.this, R.string.no_internet_connection);
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No only removes the highlight. The product list stays as it was.
                            mEvenMoreButtonTextView.setBackgroundResource(mBackgroundDigitButton);
                            mEvenMoreButtonTextView.setTag(mBackgroundDigitButton);
                        }
                    }).create();

                    alert.show();
                } else {
                    // The list is empty or already holds this meal, so the dialog opens straight
                    // away.
                    createDialog();
                }

            } else {
                // Scales the single-meal range by the stored quantity. For example, a minimum of
                // 2, a maximum of 3 and a quantity of 4 give "Feeds 8-12".
                formatTotalFeeds(mProduct.getMin_feed() * mProduct.getQuantity(), mProduct.getMax_feed() * mProduct.getQuantity());
            }
        }
    }

    /**
     * Acts only when the stock is at least 1. It highlights the first button and sets this meal's
     * quantity to 1 in the product list. If other meals are in the list, it first asks to clear
     * them, and the highlight is already applied before the user answers.
     */
    private void selectFirstButton() {

        if (mStockLeft >= 1) {

            resetDigitsButtons();

            mFirstButtonTextView.setBackgroundResource(mSelectedBackgroundDigitButton);
            mFirstButtonTextView.setTag(mSelectedBackgroundDigitButton);

            if (!isMealCanBeAdded()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailsActivity.this);
                builder.setCancelable(false);

                AlertDialog alert = builder.setMessage(R.string.more_meals_alert).setTitle("Alert").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // A non-null mMessage shows the no-internet dialog and leaves the
                        // highlight on, without changing the list.
                        if (mMessage == null) {
                            ((GlobalVars) getApplication()).setProducts(new ArrayList<Product>());

                            if (mMealType.equals("ready_to_eat")) {
                                addMeal(1, mReadyToEat, null);
                                formatTotalFeeds(mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed());
                            } else {
                                addMeal(1, null, mReadyToCook);
                                formatTotalFeeds(mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed());
                            }
                        } else {
                            Service.displayDialog(ItemDetailsActivity.this, R.string.no_internet_connection);
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    // No removes the highlight and leaves the list as it was.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mFirstButtonTextView.setBackgroundResource(mBackgroundDigitButton);
                        mFirstButtonTextView.setTag(mBackgroundDigitButton);
                    }
                }).create();

                alert.show();
            } else {
                // With the list empty or already holding this meal, the quantity is written
                // straight away.
                if (mMealType.equals("ready_to_eat")) {
                    addMeal(1, mReadyToEat, null);
                    formatTotalFeeds(mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed());
                } else {
                    addMeal(1, null, mReadyToCook);
                    formatTotalFeeds(mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed());
                }
            }
        }
    }

    /**
     * Un-highlights any button tagged as selected. It changes only backgrounds and tags, never the
     * product list.
     */
    private void resetDigitsButtons() {

        for (TextView b : mDigitsButtons) {
            if ((Integer) b.getTag() == mSelectedBackgroundDigitButton) {
                b.setBackgroundResource(mBackgroundDigitButton);
                b.setTag(mBackgroundDigitButton);
            }
        }
    }

    /**
     * Acts only when the stock is at least 2. It follows the same flow as selectFirstButton but
     * stores a quantity of 2 and doubles the feeds range, so a range of 3 to 5 is shown as "Feeds
     * 6-10".
     */
    private void selectSecondButton() {

        if (mStockLeft >= 2) {

            resetDigitsButtons();

            mSecondButtonTextView.setBackgroundResource(mSelectedBackgroundDigitButton);
            mSecondButtonTextView.setTag(mSelectedBackgroundDigitButton);

            if (!isMealCanBeAdded()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailsActivity.this);
                builder.setCancelable(false);

                AlertDialog alert = builder.setMessage(R.string.more_meals_alert).setTitle("Alert").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (mMessage == null) {
                            ((GlobalVars) getApplication()).setProducts(new ArrayList<Product>());
                            if (mMealType.equals("ready_to_eat")) {
                                addMeal(2, mReadyToEat, null);
                                formatTotalFeeds(mReadyToEat.getMin_feed() * 2, mReadyToEat.getMax_feed() * 2);
                            } else {
                                addMeal(2, null, mReadyToCook);
                                formatTotalFeeds(mReadyToCook.getMin_feed() * 2, mReadyToCook.getMax_feed() * 2);
                            }
                        } else {
                            Service.displayDialog(ItemDetailsActivity.this, R.string.no_internet_connection);
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSecondButtonTextView.setBackgroundResource(mBackgroundDigitButton);
                        mSecondButtonTextView.setTag(mBackgroundDigitButton);
                    }
                }).create();

                alert.show();
            } else {
                if (mMealType.equals("ready_to_eat")) {
                    addMeal(2, mReadyToEat, null);
                    formatTotalFeeds(mReadyToEat.getMin_feed() * 2, mReadyToEat.getMax_feed() * 2);
                } else {
                    addMeal(2, null, mReadyToCook);
                    formatTotalFeeds(mReadyToCook.getMin_feed() * 2, mReadyToCook.getMax_feed() * 2);
                }
            }
        }
    }

    /**
     * Writes the total-feeds label. For example, (4, 6) becomes "Feeds 4-6".
     */
    private void formatTotalFeeds(int min_feed, int max_feed) {
        mTotalFeedTextView.setText(String.format("Feeds %s-%s", min_feed, max_feed));
    }

    /**
     * Posted to the field's message queue so that it runs after the dialog's view is attached. It
     * clears any earlier entry, focuses the field and asks the input method to show the keyboard.
     * mQteEditEditText must already be non-null.
     */
    private void showSoftKeyboard() {

        mQteEditEditText.post(new Runnable() {

            public void run() {

                mQteEditEditText.setText("");
                mQteEditEditText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(mQteEditEditText, 0);
            }
        });
    }

    /**
     * Builds a new quantity dialog on every call and keeps it in mDialog and its field in
     * mQteEditEditText. Confirm stores the typed quantity and cancel removes the meal from the
     * list.
     */
    public void createDialog() {

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        // Takes the visible window frame, which excludes system bars, to size the dialog.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        mDialog = new Dialog(this);

        // The dialog cannot be cancelled, so only the confirm and cancel buttons close it.
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_even_more);
        // The dialog is 90% of the visible width. For example, 1080 px gives 972 px, and its
        // height wraps the content.
        mDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), LayoutParams.WRAP_CONTENT);

        mQteEditEditText = (EditText) mDialog.findViewById(R.id.qtyEditText);
        Button confirmDialogButton = (Button) mDialog.findViewById(R.id.confirmEvenMoreButton);
        Button cancelDialogButton = (Button) mDialog.findViewById(R.id.cancelEvenMoreButton);
        TextView textView = (TextView) mDialog.findViewById(R.id.questionTextView);

        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        confirmDialogButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        cancelDialogButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        // Passes 1 and the current stock, both as strings, to InputFilterMinMax for the quantity
        // field.
        mQteEditEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", String.format("%s", mStockLeft))});

        // Opens the keyboard on the new field before the dialog is shown, since the posted
        // runnable runs later.
        showSoftKeyboard();

        confirmDialogButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Empty text does nothing and leaves the dialog open.
                if (!mQteEditEditText.getText().toString().equals("")) {

                    // The typed quantity replaces any earlier quantity for this meal. addMeal
                    // overwrites the quantity rather than adding to it.
                    int qty = Integer.parseInt(mQteEditEditText.getText().toString());

                    if (mMealType.equals("ready_to_eat")) {
                        addMeal(qty, mReadyToEat, null);
                        // Feeds scale by the typed quantity. For example, 5 times a range of 2 to
                        // 3 gives "Feeds 10-15".
                        formatTotalFeeds(qty * mReadyToEat.getMin_feed(), qty * mReadyToEat.getMax_feed());
                    } else {
                        addMeal(qty, null, mReadyToCook);
                        formatTotalFeeds(qty * mReadyToCook.getMin_feed(), qty * mReadyToCook.getMax_feed());
                    }

                    // For 1 or 2, the matching digit button is highlighted in place of "more".
                    // Those select methods also write the same quantity again. Larger values keep
                    // "more" highlighted.
                    switch (Integer.parseInt(mQteEditEditText.getText().toString())) {
                        case 1:
                            selectFirstButton();
                            break;
                        case 2:
                            selectSecondButton();
                            break;
                        default:
                            break;
                    }

                    // The dialog closes only after a non-empty quantity has been handled.
                    mDialog.dismiss();
                }

            }
        });

        // Cancel un-highlights "more", closes the dialog and removes this meal from the list, even
        // if it held a quantity before.
        cancelDialogButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mEvenMoreButtonTextView.setBackgroundResource(mBackgroundDigitButton);
                mEvenMoreButtonTextView.setTag(mBackgroundDigitButton);

                mDialog.dismiss();

                if (mMealType.equals("ready_to_eat")) {
                    removeMeal(mReadyToEat, null);
                    formatTotalFeeds(mReadyToEat.getMin_feed(), mReadyToEat.getMax_feed());
                } else {
                    removeMeal(null, mReadyToCook);
                    formatTotalFeeds(mReadyToCook.getMin_feed(), mReadyToCook.getMax_feed());
                }

            }
        });

        mDialog.show();
    }

    /**
     * Adds or updates this meal's entry in the global product list, keyed by id. A new entry
     * copies the meal's fields and its type string. An existing entry only has its quantity
     * replaced, so choosing 2 and then 3 leaves 3. Exactly one of rte and rtc is expected to be
     * non-null, and rte is checked first.
     */
    private void addMeal(int qty, ReadyToEat rte, ReadyToCook rtc) {

        Product product;
        ArrayList<Product> products = ((GlobalVars) getApplication()).getProducts();
        int index;

        if (rte != null) {

            // Returns -1 when this id is not in the list yet, which leads to a new entry being
            // created.
            index = findIndexById(products, rte.getId());

            if (index == -1) {

                product = new Product();

                product.setId(rte.getId());
                product.setTitle(rte.getTitle());
                product.setQuantity(qty);
                product.setStock_left(rte.getStock_left());
                product.setMax_feed(rte.getMax_feed());
                product.setMin_feed(rte.getMin_feed());
                product.setDate(rte.getDate());
                product.setPictures(rte.getPictures());
                product.setImage(rte.getImage());
                product.setPrice(rte.getPrice());
                // Pickup times come from the meal's store rather than from the meal itself.
                product.setPickup_start_time(rte.getStore().getPickup_start_time());
                product.setPickup_end_time(rte.getStore().getPickup_end_time());
                product.setCutoff_time(rte.getCutoff_time());
                product.setCustomer_rate(rte.getCustomer_rate());
                product.setType("ready_to_eat");

                // The product's store is the one held in the global store list, with its company
                // set from the global company list. setCompany changes that shared Store object in
                // place.
                ArrayList<Company> companies = ((GlobalVars) getApplicationContext()).getCompanies();
                Company company = Service.findCompanyById(rte.getStore().getCompany().getId(), companies);

                ArrayList<Store> stores = ((GlobalVars) getApplicationContext()).getStores();
                Store store = Service.findStoreById(rte.getStore().getId(), stores);

                store.setCompany(company);

                product.setStore(store);
                product.setItems(rte.getItems());

                products.add(product);

            } else {

                // set puts the same object back at the same index, so the list order is kept.
                product = products.get(index);
                product.setQuantity(qty);

                products.set(index, product);
            }

        } else {

            index = findIndexById(products, rtc.getId());

            if (index == -1) {

                product = new Product();

                product.setQuantity(qty);
                product.setDate(rtc.getDate());
                product.setId(rtc.getId());
                product.setImage(rtc.getImage());
                product.setPictures(rtc.getPictures());
                product.setMax_feed(rtc.getMax_feed());
                product.setMin_feed(rtc.getMin_feed());
                product.setPrice(rtc.getPrice());
                product.setStock_left(rtc.getStock_left());
                product.setPickup_start_time(rtc.getStore().getPickup_start_time());
                product.setPickup_end_time(rtc.getStore().getPickup_end_time());
                product.setCutoff_time(rtc.getCutoff_time());
                product.setTitle(rtc.getTitle());
                // This store is replaced below by the one looked up in the global store list.
                product.setStore(rtc.getStore());
                product.setCustomer_rate(rtc.getCustomer_rate());
                product.setCooking_time(rtc.getCooking_time());
                // The type string written here matches the "ready_to_eat" and "ready_to_cook"
                // checks used elsewhere.
                product.setType("ready_to_cook");

                ArrayList<Company> companies = ((GlobalVars) getApplicationContext()).getCompanies();
                Company company = Service.findCompanyById(rtc.getStore().getCompany().getId(), companies);

                ArrayList<Store> stores = ((GlobalVars) getApplicationContext()).getStores();
                Store store = Service.findStoreById(rtc.getStore().getId(), stores);

                store.setCompany(company);

                product.setStore(store);
                product.setItems(rtc.getItems());

                products.add(product);

            } else {

                // Same in-place quantity update as the ready-to-eat branch.
                Product meal = products.get(index);
                meal.setQuantity(qty);

                products.set(index, meal);

            }
        }
    }

    /**
     * Removes this meal's entry from the global product list when its id is found, and does
     * nothing otherwise. A non-null rte takes precedence, so otherwise rtc must be non-null.
     */
    private void removeMeal(ReadyToEat rte, ReadyToCook rtc) {

        int index;

        ArrayList<Product> products = ((GlobalVars) getApplication()).getProducts();

        if (rte != null) {
            index = findIndexById(products, rte.getId());

        } else {
            index = findIndexById(products, rtc.getId());

        }

        if (index != -1) {
            // Removes by index, so only the first entry with a matching id is dropped.
            products.remove(index);
        }
    }

    /**
     * Scans the list in order and returns the index of the first product whose id matches, or -1
     * when none does or the list is empty. id must be non-null, since equals is called on it.
     */
    private int findIndexById(ArrayList<Product> mealsList, String id) {

        int size = mealsList.size();
        int index = 0;

        while (index < size && !id.equals(mealsList.get(index).getId())) {
            index++;
        }

        // Reaching the end without a match turns the index into -1. For example, a list of 3 with
        // no match ends with index 3, which becomes -1.
        if (index == size) {
            index = -1;
        }

        return index;
    }
}
