/*
 * Builds the pick-up time screen from the products held in GlobalVars. It groups them by store and
 * then by day into Order objects, sorts the orders by full date and stores them back in
 * GlobalVars. It then shows one list section per order, headed by a day label. Two toggle buttons
 * record choices in GlobalVars: adding the pick-up to the calendar, which first needs the
 * WRITE_CALENDAR runtime permission, and saving the stores' companies as favorites. Each toggle
 * keeps its state in its button's tag. The product list is saved in and restored from the instance
 * bundle so the grouping can be rebuilt after the activity is recreated.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.PickUpTimeListAdapter;
import com.dravavan.dinnercall.adapter.PickUpTimeListViewAdapter;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.Product;
import com.dravavan.dinnercall.model.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class PickUpTimeActivity extends ActionBarListActivity {

    /**
     * These drawable ids double as toggle state: a button whose tag equals mCheckedBackground
     * counts as checked, and any other tag counts as unchecked.
     */
    private int mCheckedBackground = R.drawable.ic_checked_radio_button;
    private int mUnCheckedBackground = R.drawable.ic_unchecked_radio_button;

    private ImageButton mCompleteOrderImageButton;
    private ImageButton mAddPickUpToCalendarImageButton;
    private ImageButton mAddLocationToFavoritesImageButton;

    private TextView mToolBarTitle;
    private TextView mTitleChooseTimeTextView;
    private TextView mAddPickUpTextView;
    private TextView mAddLocationToFavoritesTextView;
    private TextView mCompleteOrderTextView;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * only its identity matters.
     */
    private static final int WRITE_CALENDAR = 1330;
    /**
     * Company ids, one per distinct store id among the products, filled by createOrders and handed
     * to GlobalVars when favorites is checked.
     */
    private ArrayList<String> mPreferredStores;
    /**
     * Distinct store ids taken from the grouping map, so their order follows HashMap iteration
     * rather than any sort.
     */
    private ArrayList<String> mGroupedStoresKeySet;

    /**
     * Listener for Calendar Add button
     */
    private View.OnClickListener mAddPickUpToCalendarButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is unboxed and compared as an int, so the initial unchecked tag and any
            // non-checked tag take the enable path.
            if(((Integer)mAddPickUpToCalendarImageButton.getTag()) != mCheckedBackground){
                // Without the permission the box stays unchecked here; it is ticked later in
                // onRequestPermissionsResult, and only if the user grants.
                if (ActivityCompat.checkSelfPermission(PickUpTimeActivity.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PickUpTimeActivity.this, new String[]{Manifest.permission.WRITE_CALENDAR}, WRITE_CALENDAR);
                }
                else {
                    Service.setCountlyEvent("addtocal", PickUpTimeActivity.this);
                    checkAddPickUpToCalendar();

                }
            }else{
                // Unchecking needs no permission check; it resets image and tag together and
                // clears the GlobalVars flag.
                mAddPickUpToCalendarImageButton.setImageResource(mUnCheckedBackground);
                mAddPickUpToCalendarImageButton.setTag(mUnCheckedBackground);
                ((GlobalVars)getApplication()).setAddPickUpToCalendar(false);
            }


        }

    };

    /**
     * Event handler for the Add Location to Favorites button
     */
    private View.OnClickListener addLocationToFavoriteButtonClick = new View.OnClickListener() {

        public void onClick(View v) {
            // Same tag-based toggle as the calendar button, but with no permission step.
            if(((Integer)mAddLocationToFavoritesImageButton.getTag()) != mCheckedBackground){
                mAddLocationToFavoritesImageButton.setImageResource(mCheckedBackground);
                mAddLocationToFavoritesImageButton.setTag(mCheckedBackground);
                ((GlobalVars)getApplication()).setAddStoreToFavorite("yes");
                ((GlobalVars)getApplication()).setPreferredStores( mPreferredStores );
                HashMap<String, String> segmentation = new HashMap<String, String>();
                // The analytics segment uses the store of the first product only, so a basket from
                // several stores reports one store id; an empty product list throws here.
                segmentation.put("store_uid", ((GlobalVars)getApplication()).getProducts().get(0).getStore().getId() );
                Service.setCountlyEvent("addtofave", segmentation, PickUpTimeActivity.this);
            }else{
                ((GlobalVars)getApplication()).setAddStoreToFavorite("no");
                ((GlobalVars)getApplication()).setPreferredStores( new ArrayList<String>() );
                // Before this, GlobalVars gets an empty preferred list, while mPreferredStores
                // itself is kept, so checking again hands the same company ids over.
                mAddLocationToFavoritesImageButton.setImageResource(mUnCheckedBackground);
                mAddLocationToFavoritesImageButton.setTag(mUnCheckedBackground);
            }

        }

    };

    /**
     * Listener for Complete Order button
     */
    private final View.OnClickListener mCompleteOrderClickButton = new View.OnClickListener() {

        public void onClick(View v) {
            // Checkout proceeds only while mMessage is null; otherwise a no-connection dialog is
            // shown instead.
            if (mMessage == null) {
                // An empty stored user_email makes the click do nothing at all, with no dialog.
                if(!Service.getFromSharedPreferences(PickUpTimeActivity.this, "user_email").equals("")) {

                    // The failed order id in GlobalVars is cleared after the event is logged and
                    // before OrderCreatedActivity starts.
                    Service.setCountlyEvent("timecheckout", PickUpTimeActivity.this);
                    ((GlobalVars) getApplication()).setFailedOrderId("");

                    Service.startActivity(PickUpTimeActivity.this, OrderCreatedActivity.class, null, null, false);
                }
            }
            else {
                Service.displayDialog(PickUpTimeActivity.this, R.string.no_internet_connection);
            }
        }

    };

    /**
     * Shared by the click path, where permission is already held, and the permission callback, so
     * both leave the image, the tag and the GlobalVars flag in the same checked state.
     */
    private void checkAddPickUpToCalendar(){
        mAddPickUpToCalendarImageButton.setImageResource(mCheckedBackground);
        mAddPickUpToCalendarImageButton.setTag(mCheckedBackground);
        ((GlobalVars)getApplication()).setAddPickUpToCalendar(true);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_CALENDAR: {
                // An empty result array is handled like a denial, and the box stays unchecked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAddPickUpToCalendar();
                    Service.setCountlyEvent("addtocal", PickUpTimeActivity.this);
                }
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Countly session tracking is paired with onStart, so it follows the activity's visible
        // lifetime.
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pickup_time);

        // Products are restored into GlobalVars before initActivity, because createOrders reads
        // them from there.
        if(savedInstanceState != null) {
            ((GlobalVars)getApplication()).setProducts(savedInstanceState.<Product>getParcelableArrayList("products"));
        }

        // initActivity must run first, since applyCustomFont uses the views it looks up.
        initActivity();
        applyCustomFont();
    }

    /**
     * Method to set a font to the UI components
     */
    private void applyCustomFont() {

        // Each call loads the font asset anew rather than sharing one Typeface.
        mTitleChooseTimeTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mAddPickUpTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mAddLocationToFavoritesTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mCompleteOrderTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Bold.ttf"));

    }

    /**
     * Method to initialize the activity
     */
    private void initActivity(){
        Service.recordView("Pickup Time Screen", PickUpTimeActivity.this);
        mPreferredStores = new ArrayList<String>();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mCompleteOrderImageButton = (ImageButton) findViewById(R.id.completeOrderImageButton);
        mAddPickUpToCalendarImageButton = (ImageButton) findViewById(R.id.addPickUpImageButton);
        mAddLocationToFavoritesImageButton = (ImageButton) findViewById(R.id.addLocationToFavoritesImageButton);

        mTitleChooseTimeTextView = (TextView) findViewById(R.id.titleChooseTimeTextView);
        mAddPickUpTextView = (TextView) findViewById(R.id.addPickUpTextView);
        mAddLocationToFavoritesTextView = (TextView) findViewById(R.id.addLocationToFavoritesTextView);
        mCompleteOrderTextView = (TextView) findViewById(R.id.completeOrderTextView);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText("Select Pick-up time");
        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.setCountlyEvent("timeselectback", PickUpTimeActivity.this);
                finish();
            }
        });

        // Tags are set before the listeners are attached, because the click handlers cast the tag
        // to Integer and a null tag could not be unboxed.
        mAddPickUpToCalendarImageButton.setTag(mUnCheckedBackground);
        mAddLocationToFavoritesImageButton.setTag(mUnCheckedBackground);

        mAddPickUpToCalendarImageButton.setImageResource( mUnCheckedBackground );
        mAddLocationToFavoritesImageButton.setImageResource( mUnCheckedBackground );

        mCompleteOrderImageButton.setOnClickListener( mCompleteOrderClickButton );
        mAddPickUpToCalendarImageButton.setOnClickListener(mAddPickUpToCalendarButtonClick);
        mAddLocationToFavoritesImageButton.setOnClickListener(addLocationToFavoriteButtonClick);
        // createOrders runs last, after mPreferredStores has been reset, so a second run does not
        // add to an old list.
        createOrders();
    }

    /**
     * Handle user press on the back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The analytics event is sent after super.onBackPressed, using the same name as the
        // toolbar back arrow.
        Service.setCountlyEvent("timeselectback", PickUpTimeActivity.this);
    }

    /**
     * Save the products to the bundle according to the activity life cycle
     * @param savedInstanceState bundle sent by the system
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // The products go into the bundle before super is called, so onCreate can put them back
        // into GlobalVars.
        savedInstanceState.putParcelableArrayList("products", ((GlobalVars) getApplication()).getProducts());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sectioned list adapter; createOrders adds one section per order, and this override builds
     * each section's caption view.
     */
    PickUpTimeListAdapter adapter = new PickUpTimeListAdapter() {

        @Override
        protected View getHeaderView(String caption, int index, View convertView,
                                     ViewGroup parent) {

            View view = convertView;
            // A recycled header view is reused, so only a fresh one is inflated; the font and
            // caption are set either way.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.view_section_title, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.titleTextView);
            textView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf"));
            textView.setText(caption);
            return view;
        }

    };

    /**
     * Groups products into orders in two levels. For a store with products at 18:30 and 19:00 on
     * the same day, both dates are set to midnight and keyed together, giving one order whose time
     * comes from the first product's pick-up start time. Date keys compare equal only when seconds
     * and milliseconds also match, as those are left unchanged.
     */
    private void createOrders(){

        ArrayList<Product> products = ((GlobalVars)getApplication()).getProducts();
        ArrayList<Order> orders = new ArrayList<>();
        // Ids are numbered in creation order, before the final sort, so ids need not follow the
        // displayed order.
        int i = 0;

        // STEP 1 :  CREATE MAP FROM PRODUTS GROUPED BY STORE
        Map<String, ArrayList<Product>> groupedByStores = new HashMap<>();

        for (Product product : products) {
            String storeId = product.getStore().getId();
            // The first product seen for a store adds that store's company id, so two stores of
            // one company give the company id twice.
            if (groupedByStores.get(storeId) == null){
                groupedByStores.put(storeId, new ArrayList<Product>());
                mPreferredStores.add(product.getStore().getCompany().getId());
            }

            groupedByStores.get(storeId).add(product);

        }

        mGroupedStoresKeySet = new ArrayList<>(groupedByStores.keySet());
        //PROCESS FOR EACHE STORE
        for (String key : mGroupedStoresKeySet) {
            List<Product> subProducts = groupedByStores.get(key);

            //FOR EACHE STORE CREATE MAP FROM GROUPED PRODUCTS BY PICKUP DATE
            Map<Date, List<Product>> groupedMealByDate = new HashMap<>();
            for (Product elt:subProducts) {
                Date key1 = elt.getDate();
                // Hours and minutes are set on the Date returned by getDate so that products of
                // one day share a key; that same Date object later becomes the order's full date.
                key1.setHours(0);
                key1.setMinutes(0);
                if (groupedMealByDate.get(key1) == null){
                    groupedMealByDate.put(key1, new ArrayList<Product>());
                }
                groupedMealByDate.get(key1).add(elt);
            }

            //SORT AND PROCESS BY DATE
            List<Date> groupedProductsKeySet = new ArrayList<>(groupedMealByDate.keySet());
            // Dates sort chronologically, so within one store ids rise with the day.
            Collections.sort(groupedProductsKeySet );
            for (Date date:groupedProductsKeySet) {
                List<Product> orderDetails = groupedMealByDate.get(date);
                Order order = new Order();
                order.setId(String.format("%s", i) );
                // The first product's start time and store stand for the whole group, even if
                // other products in it differ.
                String startTime = orderDetails.get(0).getPickup_start_time();
                Store store = orderDetails.get(0).getStore();
                order.setStore(store);
                // The start time is read as hours from its first two characters and minutes from
                // the rest, so "1830" gives 18:30; a shorter or non-numeric string throws.
                date.setHours(Integer.parseInt(startTime.substring(0, 2)));
                date.setMinutes(Integer.parseInt(startTime.substring(2, startTime.length())));
                order.setFullDate( date );
                order.setPickup_time_start_12( Service.convertTimeFrom24To12(orderDetails.get(0).getPickup_start_time()) );
                order.setPickup_time_start_24( orderDetails.get(0).getPickup_start_time());
                for (Product product:orderDetails) {
                    // Each product keeps a link back to the order it was grouped into.
                    product.setOrder(order);
                }

                order.setProducts(orderDetails);
                orders.add( order );
                i++;

            }

        }

        // Sorting across stores gives a chronological list regardless of HashMap order;
        // Collections.sort is stable, so equal dates keep their creation order.
        Collections.sort(orders, new Comparator<Order>() {
            @Override
            public int compare(Order order1, Order order2) {

                return order1.getFullDate().compareTo(order2.getFullDate());
            }
        });
        ((GlobalVars)getApplication()).setOrders(orders);

        for (Order order:orders) {
            // The header label is the English weekday, month and day, and it is replaced by Today
            // when it matches the label of the current time.
            String s = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(order.getFullDate() );
            final Calendar c = Calendar.getInstance();
            String sday = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(c.getTime());
            if(s.equals(sday)){
                s = "Today";
            }
            // One section per order, so two stores on the same day give two sections with the same
            // caption.
            adapter.addSection(s, new PickUpTimeListViewAdapter(this, order.getProducts()));
        }

        setListAdapter(adapter);

    }

    @Override
    protected int getListViewId() {
        return R.id.entryList;
    }

}
