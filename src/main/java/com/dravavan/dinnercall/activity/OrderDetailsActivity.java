/*
 * Shows the details of one order chosen elsewhere and held in GlobalVars as the displayed order:
 * the order picture, an optional recipe and a list of its meals. The displayed order and its meal
 * list are saved separately and restored in that order before initActivity reads them.
 * initActivity finds the views, sizes the ticket area to the screen, decides whether the recipe is
 * shown, and attaches OrderDetailsAdapter, which draws one row per meal.
 */
package com.dravavan.dinnercall.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.FormattedProduct;

import ly.count.android.sdk.Countly;

public class OrderDetailsActivity extends CustomActionBarActivity {
    private TextView mTitleTextView, mRecipeTextView, mToolBarTitle, mRtcRecipeTitleTextView;
    private ListView mEntryList;
    private OrderDetailsAdapter mOrderDetailsAdapter;
    private FormattedOrder mOrder;
    private LinearLayout mTicketContainerLayout;
    private DisplayMetrics mDisplayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picked_order_details);
        if (savedInstanceState != null) {
            ((GlobalVars) getApplication()).setDisplayedOrder((FormattedOrder) savedInstanceState.getParcelable("displayed_order"));
            ((GlobalVars) getApplication()).getDisplayedOrder().setMeals(savedInstanceState.getParcelableArrayList("displayed_meals"));
        }
        initActivity();
        applyCustomFont();
    }

    private void applyCustomFont() {
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mRecipeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mRtcRecipeTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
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

    private void initActivity() {
        Service.recordView("Order Detail Screen", this);
        mDisplayMetrics = new DisplayMetrics();
        // The screen metrics are read here because the ticket container's minimum height below
        // depends on the display height in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mEntryList = (ListView) findViewById(R.id.entryList);
        mRecipeTextView = (TextView) findViewById(R.id.recipeTextView);
        mRtcRecipeTitleTextView = (TextView) findViewById(R.id.rtcRecipeTitleTextView);
        mTicketContainerLayout = (LinearLayout) findViewById(R.id.ticketContainer);
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);

        mToolBarTitle.setText("Order detail");

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        View backTextView = toolbar.findViewById(R.id.backTitleTextView);
        View rightIconView = toolbar.findViewById(R.id.rightIcon);

        backTextView.setVisibility(View.GONE);
        rightIconView.setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OrderDetailsActivity.this.finish();
            }
        });

        // The ticket area is kept at least as tall as the screen minus Service.dpToPx(165). For
        // example, on a screen 1920 pixels high where dpToPx(165) gives 495, the minimum height is
        // 1425.
        mTicketContainerLayout.setMinimumHeight(mDisplayMetrics.heightPixels - Service.dpToPx(165));

        mOrder = ((GlobalVars)getApplication()).getDisplayedOrder();

        // The recipe is shown only when there is at least one meal and the first meal's type is
        // "to_cook". In every other case, including a null or empty meal list, the recipe title
        // and text are hidden.
        if (mOrder.getMeals() != null && mOrder.getMeals().size() > 0 && mOrder.getMeals().get(0).getType().equals("to_cook")) {
            mRecipeTextView.setText(mOrder.getMeals().get(0).getRecipe());
        } else {
            mRtcRecipeTitleTextView.setVisibility(View.GONE);
            mRecipeTextView.setVisibility(View.GONE);
        }

        // Starts a download of the order's own picture with image type ORDER and no target view;
        // the rows below look for the bitmap stored on the order.
        new DownloadImageTask(OrderDetailsActivity.this, null, mOrder, DownloadImageTask.ImageType.ORDER, -1).execute(mOrder.getPicture());
        mOrderDetailsAdapter = new OrderDetailsAdapter(this, mOrder);
        mEntryList.setAdapter(mOrderDetailsAdapter);
        // Clearing the item click listener keeps the meal rows from responding to taps, to match
        // the null click listener set on each row view.
        mEntryList.setOnItemClickListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("displayed_order", ((GlobalVars) getApplication()).getDisplayedOrder());
        // The meals are stored as a separate list next to the order, matching the two-step restore
        // in onCreate.
        outState.putParcelableArrayList("displayed_meals", ((GlobalVars) getApplication()).getDisplayedOrder().getMeals());
        super.onSaveInstanceState(outState);
    }

    /**
     * Lists the meals of the order passed in, one row per meal. getCount depends on getMeals being
     * non-null.
     */
    class OrderDetailsAdapter extends BaseAdapter {
        private Context mContext;
        private FormattedOrder mOrder;

        public OrderDetailsAdapter(Context context, FormattedOrder order) {
            this.mContext = context;
            this.mOrder = order;
        }

        public int getCount() {
            return this.mOrder.getMeals().size();
        }

        public Object getItem(int position) {
            return this.mOrder.getMeals().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FormattedProduct product = this.mOrder.getMeals().get(position);

            // A new row is inflated on every call and convertView is not reused, so each call also
            // sets up the image and the fonts again.
            View view = LayoutInflater.from(this.mContext).inflate(R.layout.row_meal_order, null);

            TextView productNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView productAddressTextView = (TextView) view.findViewById(R.id.itemAddressTextView);
            ImageView productImageView = (ImageView) view.findViewById(R.id.storeImageView);
            TextView productPriceTextView = (TextView) view.findViewById(R.id.itemPriceTextView);
            TextView productFeedTextView = (TextView) view.findViewById(R.id.itemFeedTextView);

            productNameTextView.setText(product.getTitle());

            // If the order's store bitmap is not loaded yet, a download fills this row's image
            // view directly. Otherwise the stored bitmap is drawn with a corner radius of 20.
            if (product.getFormattedOrder().getStoreBitmapImage() == null) {
                new DownloadImageTask(this.mContext, productImageView, null, DownloadImageTask.ImageType.NOTHING, -1).execute(product.getFormattedOrder().getPicture());
            } else {
                productImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(product.getFormattedOrder().getStoreBitmapImage(), 20));
            }

            productAddressTextView.setText(String.format("%s, %s", mOrder.getStore_address(), mOrder.getStore_city()));
            // Shows the feed range from the meal's minimum and maximum, for example "Feeds 2-4".
            productFeedTextView.setText(String.format("Feeds %s-%s", product.getMin_feed(), product.getMax_feed()));
            // The price is printed with two decimals, so 12.5 becomes "$12.50".
            productPriceTextView.setText(String.format("$%.2f", product.getPrice()));

            view.setOnClickListener(null);

            productPriceTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
            productNameTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
            productAddressTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
            productAddressTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
            productFeedTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
            return view;
        }
    }
}
