/*
 * Shows one row with the pickup address, company logo and an adjustable pickup time for the first
 * product in the given list. It writes the chosen time into the matching orders held by
 * GlobalVars. getView fills mMinTime and mMaxTime from the product's pickup window, and the plus
 * and minus buttons use them as bounds. Each tap moves the shown time by five minutes through
 * Service's add and subtract helpers. The increment and decrement methods then copy the new
 * 12-hour and 24-hour strings, and an updated date, into every order whose id matches the
 * product's order.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Order;
import com.dravavan.dinnercall.model.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PickUpTimeListViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<Product> mProducts;
    /**
     * Both bounds are 12-hour strings, set on each getView call and read later by the click
     * handlers and the step methods.
     */
    private String mMaxTime;
    private String mMinTime;
    /**
     * The shared order list from GlobalVars; the step methods change its orders in place.
     */
    private ArrayList<Order> mOrders;

    public PickUpTimeListViewAdapter(Context context, List<Product> products) {
        mContext = context;
        // Only the first product is shown
        mProducts = new ArrayList<>();
        // The given list needs at least one product, and with this single-element copy getCount is
        // always 1.
        mProducts.add(products.get(0));
        mOrders = ((GlobalVars) mContext.getApplicationContext()).getOrders();
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Object getItem(int position) {
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Product product = mProducts.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pickup_time, null);
        }

        mMinTime = Service.convertTimeFrom24To12(product.getPickup_start_time());
        mMaxTime = Service.convertTimeFrom24To12(product.getPickup_end_time());

        final TextView mPickUpTimeTextView = (TextView) convertView.findViewById(R.id.pickupTimeValue);
        ImageView storeImageView = (ImageView) convertView.findViewById(R.id.storeImageImgView);
        TextView storeAddressTextView = (TextView) convertView.findViewById(R.id.storeAddressTextView);
        ImageView mPickupTimeUpImageView = (ImageView) convertView.findViewById(R.id.pickupTimePlusImageView);
        ImageView mPickupTimeDownImageView = (ImageView) convertView.findViewById(R.id.pickupTimeMinusImageView);

        // Every bind shows the window's start time in lower case. That is why the bounds are
        // lower-cased before being compared with this text.
        mPickUpTimeTextView.setText(Service.convertTimeFrom24To12(product.getPickup_start_time()).toLowerCase());
        storeAddressTextView.setText(String.format("%s, %s", product.getStore().getAddress(), product.getStore().getCity()));

        storeImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(product.getStore().getCompany().getBitmapImage(), 20));

        mPickupTimeUpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping up stops once the shown text equals the lower-cased end time; the end
                // time is also passed to Service.addTime.
                if (!mPickUpTimeTextView.getText().toString().equals(mMaxTime.toLowerCase())) {
                    incrementPickupTime(mPickUpTimeTextView, product, 5);
                }
            }
        });

        mPickupTimeDownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Likewise, stepping down stops at the lower-cased start time, which is also
                // passed to Service.subTime.
                if (!mPickUpTimeTextView.getText().toString().equals(mMinTime.toLowerCase())) {
                    decrementPickupTime(mPickUpTimeTextView, product, -5);
                }
            }
        });

        // Clears any row click listener, leaving the two buttons as the row's only tap targets.
        convertView.setOnClickListener(null);

        storeAddressTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
        mPickUpTimeTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));

        return convertView;
    }

    private void decrementPickupTime(TextView mPickUpTimeTextView, Product product, int value) {
        String currentTime = mPickUpTimeTextView.getText().toString();
        // Both formats are derived from the same shown text; the 12-hour one is lower-cased to
        // match how the view is filled.
        String updatedTime12 = Service.subTime(currentTime, mMinTime, value).toLowerCase();
        String updatedTime24 = Service.sub24Time(currentTime, mMinTime, value);

        mPickUpTimeTextView.setText(updatedTime12);

        // Every order carrying the product's order id is updated, not just the first match.
        for (Order order : mOrders) {
            if (order.getId().equals(product.getOrder().getId())) {
                order.setPickup_time_start_12(updatedTime12);
                order.setPickup_time_start_24(updatedTime24);

                Date date = order.getFullDate();
                // Reads the 24-hour string as two-digit hours, then minutes after the colon:
                // "14:35" gives hours 14 and minutes 35. The date from getFullDate is changed in
                // place and then set back on the order.
                date.setHours(Integer.parseInt(updatedTime24.substring(0, 2)));
                date.setMinutes(Integer.parseInt(updatedTime24.substring(3, updatedTime24.length())));

                order.setFullDate(date);
            }
        }
    }

    private void incrementPickupTime(TextView mPickUpTimeTextView, Product product, int value) {
        String currentTime = mPickUpTimeTextView.getText().toString();
        // Mirrors decrementPickupTime, with a positive five-minute step bounded by mMaxTime
        // instead of mMinTime.
        String updatedTime12 = Service.addTime(currentTime, mMaxTime, value).toLowerCase();
        String updatedTime24 = Service.add24Time(currentTime, mMaxTime, value);

        mPickUpTimeTextView.setText(updatedTime12);

        for (Order order : mOrders) {
            if (order.getId().equals(product.getOrder().getId())) {
                order.setPickup_time_start_12(updatedTime12);
                order.setPickup_time_start_24(updatedTime24);

                Date date = order.getFullDate();
                date.setHours(Integer.parseInt(updatedTime24.substring(0, 2)));
                date.setMinutes(Integer.parseInt(updatedTime24.substring(3, updatedTime24.length())));

                order.setFullDate(date);
            }
        }
    }
}
