/*
 * Binds a list of ReadyToEat meals to list rows, one row per list element, and reuses row views
 * through a ViewHolder kept in each row's tag. Each bind fills the title, price, address and feed
 * range. It shows a selection indicator when the app-wide product list held by GlobalVars contains
 * the meal's id. It also starts background DownloadImageTask work for the company logo and for the
 * meal's first picture. The adapter keeps the list reference it was given, so getCount and getItem
 * follow that list's current contents.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.ReadyToEat;

import java.util.List;

public class ReadyToEatListViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Positions index this list directly, so every position passed to getItem or getView must be
     * below its size.
     */
    private List<ReadyToEat> mReadyToEats;

    public ReadyToEatListViewAdapter(Context context, List<ReadyToEat> readyToEats) {
        this.mContext = context;
        this.mReadyToEats = readyToEats;
    }


    @Override
    public int getCount() {
        return mReadyToEats.size();
    }

    @Override
    public Object getItem(int position) {

        return mReadyToEats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an id does not follow a meal if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReadyToEat readyToEatItem = mReadyToEats.get(position);
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so row_meal_new is inflated, its
        // six child views are looked up once, and the holder is stored in the tag; otherwise the
        // holder comes back from the tag.
        if (convertView == null) {
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_meal_new, null);
            viewHolder = new ViewHolder();

            viewHolder.mealNameViewItem = (TextView) convertView.findViewById(R.id.itemNameTextView);
            viewHolder.mealPriceViewItem = (TextView) convertView.findViewById(R.id.itemPriceTextView);
            viewHolder.storeImageViewItem = (ImageView) convertView.findViewById(R.id.storeImageView);
            viewHolder.mealAddressViewItem = (TextView) convertView.findViewById(R.id.itemAddressTextView);
            viewHolder.mealFeedViewItem = (TextView) convertView.findViewById(R.id.itemFeedTextView);
            viewHolder.selectionIndicatorImageViewItem = (ImageView) convertView.findViewById(R.id.indicatorImageView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // For example, min_feed 2 and max_feed 4 gives "Feeds 2-4".
        viewHolder.mealFeedViewItem.setText(String.format("Feeds %s-%s", readyToEatItem.getMin_feed(), readyToEatItem.getMax_feed()));
        // The indicator is reset on every bind so a recycled row does not keep the previous meal's
        // indicator; it becomes visible only when the product list exists and verifyProduct
        // matches this meal's id.
        viewHolder.selectionIndicatorImageViewItem.setVisibility(View.INVISIBLE);

        // The cast requires the application context to be a GlobalVars, or it throws.
        if (((GlobalVars) mContext.getApplicationContext()).getProducts() != null) {
            if (Service.verifyProduct(readyToEatItem.getId(), ((GlobalVars) mContext.getApplicationContext()).getProducts())) {
                viewHolder.selectionIndicatorImageViewItem.setVisibility(View.VISIBLE);
            }
        }
        // A company bitmap already on the model is shown directly with corner radius 20; otherwise
        // the download task fills the store image.
        // The logo view is tagged with the row's company and cleared until its logo is known, so
        // a rebound row neither keeps another company's logo nor takes a late download of it.
        viewHolder.storeImageViewItem.setTag(readyToEatItem.getStore().getCompany());
        if (readyToEatItem.getStore().getCompany().getBitmapImage() == null) {
            viewHolder.storeImageViewItem.setImageDrawable(null);
            new DownloadImageTask(mContext, viewHolder.storeImageViewItem, readyToEatItem.getStore().getCompany(), DownloadImageTask.ImageType.COMPANY, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, readyToEatItem.getStore().getCompany().getPicture());
        } else {
            viewHolder.storeImageViewItem.setImageBitmap(ImageHelper.getRoundedCornerBitmap(readyToEatItem.getStore().getCompany().getBitmapImage(), 20));
        }

        // This task gets no view, only the model, and uses the first picture, so getPictures must
        // not be empty; it starts again on every bind, including rebinds of recycled rows.
        new DownloadImageTask(mContext, null, readyToEatItem, DownloadImageTask.ImageType.RTE, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, readyToEatItem.getPictures().get(0));

        viewHolder.mealNameViewItem.setText(readyToEatItem.getTitle());
        viewHolder.mealPriceViewItem.setText(Service.formatPrice(readyToEatItem.getPrice()));
        // For example, an address, city and zip are joined as "address, city, zip".
        viewHolder.mealAddressViewItem.setText(String.format("%s, %s, %s", readyToEatItem.getStore().getAddress(), readyToEatItem.getStore().getCity(), readyToEatItem.getStore().getZip_code()));

        // Setting custom font
        viewHolder.mealNameViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
        viewHolder.mealAddressViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
        viewHolder.mealPriceViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
        viewHolder.mealFeedViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeue-Regular.ttf"));

        return convertView;

    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        TextView mealNameViewItem;
        TextView mealPriceViewItem;
        ImageView storeImageViewItem;
        TextView mealAddressViewItem;
        TextView mealFeedViewItem;
        ImageView selectionIndicatorImageViewItem;
    }
}
