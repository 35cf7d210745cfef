/*
 * Builds one list row per Product and is the row adapter that MealOrderCreatedListAdapter holds
 * for each section. That adapter calls getCount, getItem and getView here with positions counted
 * from the start of the section. getView inflates a new row_meal_new_qty view and fills in the
 * store logo, type icon and label, title, price, quantity and address. It then calls createCard,
 * which appends one horizontal name and size line plus a 2 pixel white divider for each of the
 * product's Items.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Item;
import com.dravavan.dinnercall.model.Product;

import java.util.ArrayList;

public class MealOrderCreatedListViewAdapter extends BaseAdapter  {
    private Context  mContext;
    private ArrayList<Product> mProducts;
    /**
     * Height of each divider, in raw pixels.
     */
    private int mLineHeight = 2;
    public MealOrderCreatedListViewAdapter(Context context, ArrayList<Product> products){
        this.mContext = context;
        this.mProducts = products;
    }
    @Override
    public int getCount() {
        // The section adapter adds one header row to this count, so a product list of 3 yields 4
        // rows in its section.
        return mProducts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions start at 0 for the first product; the section adapter subtracts its header
        // before calling this.
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // create a name TextView and a size TextView for each item of the product
    private void createCard(Product product, View convertView) {
        // 10dp after converting to pixels
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float scale = metrics.density;
        // Converts 10dp to pixels, rounding to the nearest whole pixel: at density 2.0 this gives
        // (int)(20 + 0.5) = 20, and at density 1.5 it gives (int)(15 + 0.5) = 15.
        int dpAsPixels = (int) (10 * scale + 0.5f);
        // Each line is added to this layout, so calling this twice on the same inflated row would
        // list every item twice.
        LinearLayout linesLinearLayout = (LinearLayout) convertView.findViewById(R.id.itemsListLayout);

        // create linear layout to display item name, size and view
        for (Item item : product.getItems()) {
            LinearLayout nameSizeLayout = new LinearLayout(this.mContext);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // This left margin is 10 raw pixels, not the density-converted dpAsPixels used for the
            // text views.
            rowLayoutParams.setMargins(10, 0, 0, 0);
            nameSizeLayout.setLayoutParams(rowLayoutParams);
            nameSizeLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView nameTextView = new TextView(this.mContext);
            TextView sizeTextView = new TextView(this.mContext);
            // Zero width with weight 2 here and weight 1 on the size view gives the name two
            // thirds of the row's width and the size one third, before margins.
            LinearLayout.LayoutParams itemNameLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
            itemNameLayoutParams.setMargins(dpAsPixels, 0, 0, 0);
            nameTextView.setLayoutParams(itemNameLayoutParams);
            nameTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
            nameTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
            // Appends a colon, so a name of "Rice" shows as "Rice:".
            nameTextView.setText(String.format("%s:", item.getName()));
            nameTextView.setTextSize(14);


            LinearLayout.LayoutParams itemSizeLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            itemSizeLayoutParams.setMargins(0, 0, dpAsPixels, 0);
            sizeTextView.setLayoutParams(itemSizeLayoutParams);
            sizeTextView.setTextSize(16);
            sizeTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
            sizeTextView.setText(item.getSize());
            sizeTextView.setGravity(Gravity.LEFT);
            sizeTextView.setTextColor(ContextCompat.getColor(this.mContext, android.R.color.black));
            nameSizeLayout.addView(nameTextView);
            nameSizeLayout.addView(sizeTextView);
            // create line below everyone product detail view for each item
            View v = new View(this.mContext);
            // The divider spans the full width and is mLineHeight pixels tall.
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight));
            v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));

            // add views to item line linear layout
            linesLinearLayout.addView(nameSizeLayout);
            // The name and size line is added before its divider, so every item, including the
            // last one, is followed by a line.
            linesLinearLayout.addView(v);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Product product = mProducts.get(position);

        // inflate the layout for each list row
        convertView = LayoutInflater.from(mContext).inflate(R.layout.row_meal_new_qty, null);

        ImageView storeImage = (ImageView) convertView.findViewById(R.id.storeImageView);
        TextView productName = (TextView) convertView.findViewById(R.id.itemNameTextView);
        TextView productPrice = (TextView) convertView.findViewById(R.id.itemPriceTextView);
        TextView productAddress = (TextView) convertView.findViewById(R.id.itemAddressTextView);
        TextView productQty = (TextView) convertView.findViewById(R.id.itemQtyTextView);
        TextView productType = (TextView) convertView.findViewById(R.id.itemTypeTextView);
        ImageView productImageType = (ImageView) convertView.findViewById(R.id.itemTypeImageView);

        // Passes the store's company bitmap and 20 to ImageHelper.getRoundedCornerBitmap and shows
        // the result.
        storeImage.setImageBitmap(ImageHelper.getRoundedCornerBitmap(product.getStore().getCompany().getBitmapImage(), 20));
        // getType must not be null; any value other than "ready_to_eat" is shown as "Ready to
        // cook".
        if (product.getType().equals("ready_to_eat")) {
            productImageType.setImageResource(R.drawable.ic_to_eat_white);
            productType.setText("Ready to eat");
        } else {
            productImageType.setImageResource(R.drawable.ic_to_cook_white);
            productType.setText("Ready to cook");
        }
        productName.setText(product.getTitle());
        productPrice.setText(String.format("$%.2f", product.getPrice()));
        // The feed range is scaled by quantity: quantity 2 with min_feed 3 and max_feed 4 shows
        // "Quantity: 2 (feeds 6-8)".
        productQty.setText(String.format("Quantity: %s (feeds %s-%s)", product.getQuantity(), product.getMin_feed() * product.getQuantity(), product.getMax_feed() * product.getQuantity()));
        // Address, city and zip code are joined with ", ".
        productAddress.setText(String.format("%s, %s, %s", product.getStore().getAddress(), product.getStore().getCity(), product.getStore().getZip_code()));

        // empty clickable listener
        convertView.setOnClickListener(null);

        // create items list
        createCard(product, convertView);

        // apply custom fonts on text views
        productName.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
        productAddress.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(), "fonts/Arial-Regular.ttf"));
        productPrice.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
        productQty.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(), "fonts/helvetica-neue-medium.ttf"));
        productType.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
        // Replaces the "$%.2f" text set above, so the price shown is whatever Service.formatPrice
        // returns.
        productPrice.setText(Service.formatPrice(product.getPrice()));

        return convertView;
    }
}
