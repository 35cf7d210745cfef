/*
 * Shows the meals kept in the GlobalVars application object as a list split into one section per
 * day, under two tabs: ready to eat and ready to cook. Each tab's text view stores its selection
 * state in its tag. onResume reads that tag to choose which list to rebuild, and the tab click
 * handlers rebuild the list when the selection switches. Tapping a meal stores it in GlobalVars
 * and opens ItemDetailsActivity; the cart icon opens PickUpTimeActivity once products exist. The
 * three lists are saved in onSaveInstanceState and written back into GlobalVars in onCreate, under
 * the same keys.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.ReadyToCookListAdapter;
import com.dravavan.dinnercall.adapter.ReadyToCookListViewAdapter;
import com.dravavan.dinnercall.adapter.ReadyToEatListAdapter;
import com.dravavan.dinnercall.adapter.ReadyToEatListViewAdapter;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ly.count.android.sdk.Countly;

/**
 * mMessage is not declared here, so it comes from the base class; onListItemClick treats a
 * non-null mMessage as the no-connection case.
 */
public class MealsListActivity extends ActionBarListActivity{
    private TextView mRTEButtonTextView;
    private TextView mRTCButtonTextView;
    private TextView mToolBarTitle;
    private ImageView mShoppingIconImageView;
    /**
     * Sectioned adapter for the ready-to-cook tab; this override only supplies the day caption row
     * shown above each section.
     */
    ReadyToCookListAdapter mReadyToCookListAdapter =new ReadyToCookListAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            // A recycled header row is reused as is, and a new one is inflated only when
            // convertView is null; the font and caption are set again either way.
            View result = convertView;

            if (convertView == null) {
                result = getLayoutInflater().inflate(R.layout.view_section_title, null);
            }

            TextView textView = (TextView) result.findViewById(R.id.titleTextView);
            // The typeface is created from the asset on every header bind, not cached.
            textView.setTypeface(Typeface.createFromAsset(
                    getAssets(), "fonts/Raleway-Regular.ttf"));
            textView.setText(caption);
            return result;
        }
    };
    /**
     * Same header behaviour as the ready-to-cook adapter, used for the ready-to-eat tab.
     */
    ReadyToEatListAdapter mReadyToEatListAdapter=new ReadyToEatListAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            View result = convertView;

            if (convertView == null) {
                result = getLayoutInflater().inflate(R.layout.view_section_title, null);
            }

            TextView textView = (TextView) result.findViewById(R.id.titleTextView);
            textView.setTypeface(Typeface.createFromAsset(
                    getAssets(), "fonts/Raleway-Regular.ttf"));
            textView.setText(caption);
            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meals_list);
        // The dialog appears only when the extra is present and true; a missing extra counts as
        // false.
        if (getIntent().hasExtra("meal_not_found_dialog") && getIntent().getBooleanExtra("meal_not_found_dialog", false)) {
            Service.displayDialog(this, "Whoops! This meal is no longer available. Take a look at what's being offered this week!");
        }
        // After the process is recreated, GlobalVars may no longer hold the lists, so they are put
        // back from the bundle before onResume builds the list from them. The keys must match
        // those in onSaveInstanceState.
        if (savedInstanceState!=null){
            ((GlobalVars) getApplication()).setReadyToEats(savedInstanceState.<ReadyToEat>getParcelableArrayList("rte"));
            ((GlobalVars) getApplication()).setReadyToCooks(savedInstanceState.<ReadyToCook>getParcelableArrayList("rtc"));
            ((GlobalVars) getApplication()).setProducts(savedInstanceState.getParcelableArrayList("products"));
        }
        // initActivity assigns the text view fields, so it must run before applyCustomFont, which
        // dereferences them.
        initActivity();
        applyCustomFont();
    }

    private void applyCustomFont() {
        mRTEButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mRTCButtonTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Gotham-Bold_21010.ttf"));
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Countly session tracking is stopped and started in step with the activity's visibility.
        Countly.sharedInstance().onStop();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }
    /**
     * Goes back to MainActivity only when the launching intent asked for it with
     * start_previous_activity; either way this activity finishes.
     */
    private void lunchPreviousActivity(){
        if (getIntent().getBooleanExtra("start_previous_activity",false)) {
            Service.startActivity(this, MainActivity.class, null,  null, false);
        }
        finish();
    }
    private void askUserToComplete(){
        if (((GlobalVars)getApplicationContext()).getProducts().size()!=0){
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("Are you sure you don't want to order this for dinner?")
                    .setPositiveButton("I'm sure", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lunchPreviousActivity();
                        }
                    })
                    .setNegativeButton("Continue to purchase", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create();
            dialog.show();
        }
        else {
            lunchPreviousActivity();
        }
    }
    @Override
    public void onBackPressed(){
        // super is not called, so the system back action never closes the activity directly;
        // closing happens only through lunchPreviousActivity's finish().
        askUserToComplete();
    }
    private void initActivity() {
        Service.recordView("Meal Listing Screen",this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mRTEButtonTextView = (TextView) findViewById(R.id.rteButtonTextView);
        mRTCButtonTextView = (TextView) findViewById(R.id.rtcButtonTextView);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mShoppingIconImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        mShoppingIconImageView.setImageResource(R.drawable.ic_shopping_cart);
        // The title string is parsed as HTML, so any markup in DC_TITLE is rendered rather than
        // shown literally.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.DC_TITLE));
        mToolBarTitle.setTextSize(25);
        ImageView backButtonLayout = (ImageView) toolbar.findViewById(R.id.backImageView);
        // A tap does nothing while the cart is empty; onResume also makes the icon invisible in
        // that case.
        mShoppingIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((GlobalVars) getApplicationContext()).getProducts().size() != 0 ) {
                    Service.startActivity(MealsListActivity.this, PickUpTimeActivity.class, null, null, false);
                }
            }
        });
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askUserToComplete();
            }
        });
        // Ready to eat is the starting tab. onCreate builds no list itself; the first list appears
        // in onResume, which reads the tag set here.
        selectRTESection();
        unSelectRTCSection();

        mRTEButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tag equal to rounded_view means this tab is currently unselected, so tapping
                // the tab that is already selected does nothing. The comparison works because
                // setTag stored the same boxed Integer resource id.
                if (mRTEButtonTextView.getTag().equals(R.drawable.rounded_view)) {
                    Service.setCountlyEvent("RTEmenu", MealsListActivity.this);
                    selectRTESection();
                    unSelectRTCSection();
                    createRTEList(((GlobalVars) getApplication()).getReadyToEats());
                }
            }
        });

        mRTCButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRTCButtonTextView.getTag().equals(R.drawable.rounded_view)) {
                    Service.setCountlyEvent("RTCmenu",MealsListActivity.this);
                    selectRTCSection();
                    unSelectRTESection();
                    createRTCList(((GlobalVars) getApplication()).getReadyToCooks());
                }
            }
        });
    }

    /**
     * The tag and the background are set to the same drawable id, so the tag always mirrors what
     * the tab looks like.
     */
    private void unSelectRTESection() {
        mRTEButtonTextView.setTag(R.drawable.rounded_view);
        mRTEButtonTextView.setBackgroundResource(R.drawable.rounded_view);
        mRTEButtonTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    private void unSelectRTCSection() {
        mRTCButtonTextView.setTag(R.drawable.rounded_view);
        mRTCButtonTextView.setBackgroundResource(R.drawable.rounded_view);
        mRTCButtonTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so the icon matches the current product count.
        if (((GlobalVars)getApplicationContext()).getProducts().size()!=0) {
            mShoppingIconImageView.setVisibility(View.VISIBLE);
        }
        else {
            mShoppingIconImageView.setVisibility(View.INVISIBLE);
        }
        // Any tag other than the selected drawable falls to the ready-to-cook branch, so exactly
        // one of the two lists is built.
        if (mRTEButtonTextView.getTag().equals(R.drawable.rounded_selected_radio_button)) {
            createRTEList(((GlobalVars) getApplication()).getReadyToEats());
        } else {
            createRTCList(((GlobalVars) getApplication()).getReadyToCooks());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // These keys are read back in onCreate; changing one here without changing it there loses
        // that list after recreation.
        outState.putParcelableArrayList("products", ((GlobalVars) getApplication()).getProducts());
        outState.putParcelableArrayList("rte", ((GlobalVars) getApplication()).getReadyToEats());
        outState.putParcelableArrayList("rtc", ((GlobalVars) getApplication()).getReadyToCooks());
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the tab selected through both its tag and its look; callers pair it with unselecting
     * the other tab.
     */
    private void selectRTESection() {
        mRTEButtonTextView.setTag(R.drawable.rounded_selected_radio_button);
        mRTEButtonTextView.setBackgroundResource(R.drawable.rounded_selected_radio_button);
        mRTEButtonTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    private void selectRTCSection() {
        mRTCButtonTextView.setTag(R.drawable.rounded_selected_radio_button);
        mRTCButtonTextView.setBackgroundResource(R.drawable.rounded_selected_radio_button);
        mRTCButtonTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    @Override
    protected int getListViewId() {
        return R.id.entryList;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {
        if (mMessage==null){
            Bundle bundle = new Bundle();
            HashMap<String,String>segmentation = new HashMap<>();
            if (mRTEButtonTextView.getTag().equals(R.drawable.rounded_selected_radio_button)) {
                // The cast depends on the tab because the attached adapter is whichever of the two
                // lists the selected tab last built.
                ReadyToEat selectedValue = (ReadyToEat) getListAdapter().getItem(position);
                // Formatting with "%s" turns the price into its string form for the analytics map.
                segmentation.put("meal_price", String.format("%s", selectedValue.getPrice()));
                segmentation.put("meal_name", String.format("%s", selectedValue.getTitle()));
                segmentation.put("RTE", "true");
                segmentation.put("meal_uid", selectedValue.getId());
                ((GlobalVars)getApplication()).setReadyToEat(selectedValue);
                bundle.putString("meal_type", "ready_to_eat");
            }
            else {
                ReadyToCook selectedValue = (ReadyToCook) getListAdapter().getItem(position);
                segmentation.put("meal_price",String.format("%s", selectedValue.getPrice()));
                segmentation.put("meal_name",String.format("%s",selectedValue.getTitle()));
                segmentation.put("RTE","false");
                segmentation.put("meal_uid",selectedValue.getId());
                ((GlobalVars) getApplication()).setReadyToCook(selectedValue);
                bundle.putString("meal_type", "ready_to_cook");
            }
            // The analytics event is sent before navigating. meal_type in the bundle names which
            // kind of meal was just stored in GlobalVars.
            Service.setCountlyEvent("mealdetails",segmentation,this);
            Service.startActivity(MealsListActivity.this, ItemDetailsActivity.class, bundle, null, false);
        }
        else {
            Service.displayDialog(this,R.string.no_internet_connection);
        }
    }

    /**
     * Clears both adapters, groups the meals by day, sorts the days, and adds one section per day
     * to the ready-to-eat adapter before attaching it.
     */
    public void createRTEList(ArrayList<ReadyToEat> readyToEats) {
        mReadyToEatListAdapter.clear();
        mReadyToCookListAdapter.clear();
        Map<Date, List<ReadyToEat>> groupedReadyToEatByDate = new HashMap<>();
        // There is no null check here, unlike createRTCList, so readyToEats must not be null.
        for (ReadyToEat readyToEat : readyToEats) {
            // This changes each meal's own Date object in place. For example, 18:30:15 becomes
            // 00:00:15 on the same day. Seconds and milliseconds are left unchanged, so two meals
            // share a key only if those also match.
            readyToEat.getDate().setHours(0);
            readyToEat.getDate().setMinutes(0);
            Date key = readyToEat.getDate();
            // The list for a day is created the first time its key appears; later meals on that
            // day are appended in input order.
            if (groupedReadyToEatByDate.get(key) == null) {
                groupedReadyToEatByDate.put(key, new ArrayList<ReadyToEat>());
            }
            groupedReadyToEatByDate.get(key).add(readyToEat);
        }
        List<Date> groupedReadyToEatKeySet = new ArrayList<Date>(groupedReadyToEatByDate.keySet());
        // Date sorts chronologically, so sections appear from earliest to latest day.
        Collections.sort(groupedReadyToEatKeySet);
        for (Date date : groupedReadyToEatKeySet) {
            List<ReadyToEat> subGroup = groupedReadyToEatByDate.get(date);
            // The default locale is used here, so day and month names follow the device language;
            // the day only becomes "Today" when its formatted text equals today's.
            String formattedDate = new SimpleDateFormat("EEEE, MMMM dd").format(date);
            Calendar c = Calendar.getInstance();
            String formattedDateToDay = new SimpleDateFormat("EEEE, MMMM dd").format(c.getTime());
            if (formattedDate.equals(formattedDateToDay)) {
                formattedDate="Today";
            }
            mReadyToEatListAdapter.addSection(formattedDate, new ReadyToEatListViewAdapter(this, subGroup));
        }
        // Set after all sections are added, so the list view receives the finished adapter.
        setListAdapter(mReadyToEatListAdapter);
    }

    public void createRTCList(ArrayList<ReadyToCook> readyToCooks) {
        mReadyToEatListAdapter.clear();
        mReadyToCookListAdapter.clear();
        Map<Date, List<ReadyToCook>> groupedReadyToCookByDate = new HashMap<>();
        // For a null list, both adapters are cleared but setListAdapter is not called, so the list
        // view keeps whichever adapter it already had.
        if (readyToCooks != null) {
            for (ReadyToCook readyToCook : readyToCooks) {
                readyToCook.getDate().setHours(0);
                readyToCook.getDate().setMinutes(0);
                Date key = readyToCook.getDate();
                if (groupedReadyToCookByDate.get(key) == null) {
                    groupedReadyToCookByDate.put(key, new ArrayList<ReadyToCook>());
                }
                groupedReadyToCookByDate.get(key).add(readyToCook);
            }
            List<Date> groupedReadyToCookKeySet = new ArrayList<Date>(groupedReadyToCookByDate.keySet());
            Collections.sort(groupedReadyToCookKeySet);
            for (Date date : groupedReadyToCookKeySet) {
                List<ReadyToCook> subGroup = groupedReadyToCookByDate.get(date);
                // Locale.ENGLISH keeps day and month names in English whatever the device
                // language. The same locale is used for today's string, so the "Today" comparison
                // matches like with like.
                String formattedDate = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(date);
                Calendar c = Calendar.getInstance();
                String formattedDateToDay = new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(c.getTime());
                if (formattedDate.equals(formattedDateToDay)) {
                    formattedDate = "Today";
                }
                mReadyToCookListAdapter.addSection(formattedDate, new ReadyToCookListViewAdapter(this, subGroup));
            }
            setListAdapter(mReadyToCookListAdapter);
        }
    }
}
