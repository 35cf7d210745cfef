/*
 * Binds ReadyToCook meals to rows showing title, price, address, feed range, company logo and a
 * selection mark. Rows are recycled through a ViewHolder in the view tag, so every bind resets
 * whatever it sets. The mark is hidden, then shown again only when Service.verifyProduct finds the
 * meal's id among the GlobalVars products. Logo and meal picture downloads run as
 * DownloadImageTask instances on AsyncTask.THREAD_POOL_EXECUTOR, so several rows can load at once.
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
import com.dravavan.dinnercall.model.ReadyToCook;

import java.util.List;

public class ReadyToCookListViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference as given; getCount and getView read it directly.
     */
    private List<ReadyToCook> mReadyToCooks;

    public ReadyToCookListViewAdapter(Context context, List<ReadyToCook> readyToCooks) {
        mContext = context;
        mReadyToCooks = readyToCooks;
    }

    @Override
    public int getCount() {
        return mReadyToCooks.size();
    }

    @Override
    public Object getItem(int position) {
        return mReadyToCooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        // A new row has its six views looked up once and stored in the tag, and a recycled row
        // reuses them.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_meal_new, null);
            viewHolder = new ViewHolder();
            viewHolder.mealNameViewItem = (TextView) view.findViewById(R.id.itemNameTextView);
            viewHolder.mealPriceViewItem = (TextView) view.findViewById(R.id.itemPriceTextView);
            viewHolder.storeImageViewItem = (ImageView) view.findViewById(R.id.storeImageView);
            viewHolder.mealAddressViewItem = (TextView) view.findViewById(R.id.itemAddressTextView);
            viewHolder.mealFeedViewItem = (TextView) view.findViewById(R.id.itemFeedTextView);
            viewHolder.selectionIndicatorImageViewItem = (ImageView) view.findViewById(R.id.indicatorImageView);
            view.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) view.getTag();
        }


        ReadyToCook rtc = mReadyToCooks.get(position);

        // Hidden first because a recycled row may still show the mark of the meal it held before.
        viewHolder.selectionIndicatorImageViewItem.setVisibility(View.INVISIBLE);

        // With no products list in GlobalVars, verifyProduct is skipped and the mark stays hidden.
        if (((GlobalVars) mContext.getApplicationContext()).getProducts() != null) {
            if (Service.verifyProduct(rtc.getId(), ((GlobalVars) mContext.getApplicationContext()).getProducts())) {
                viewHolder.selectionIndicatorImageViewItem.setVisibility(View.VISIBLE);
            }
        }

        // A meal with min 2 and max 4 shows "Feeds 2-4".
        viewHolder.mealFeedViewItem.setText(String.format("Feeds %s-%s", rtc.getMin_feed(), rtc.getMax_feed()));


        // Without a company bitmap the logo is downloaded into this row's image view; with one,
        // the bitmap is drawn through getRoundedCornerBitmap with 20.
        // The logo view is tagged with the row's company and cleared until its logo is known, so
        // a rebound row neither keeps another company's logo nor takes a late download of it.
        viewHolder.storeImageViewItem.setTag(rtc.getStore().getCompany());
        if (rtc.getStore().getCompany().getBitmapImage() == null) {
            viewHolder.storeImageViewItem.setImageDrawable(null);
            DownloadImageTask downloadImageTask = new DownloadImageTask(mContext, viewHolder.storeImageViewItem,
                    rtc.getStore().getCompany(), DownloadImageTask.ImageType.COMPANY, -1);
            downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rtc.getStore().getCompany().getPicture());
        }

        else {
            viewHolder.storeImageViewItem.setImageBitmap(ImageHelper.getRoundedCornerBitmap(rtc.getStore().getCompany().getBitmapImage(), 20));
        }


        // A meal picture download starts on every bind, with no image view and the ReadyToCook
        // itself as target. It uses the first entry of getPictures, so that list must not be
        // empty.
        DownloadImageTask downloadImageTask = new DownloadImageTask(mContext, null,
                rtc, DownloadImageTask.ImageType.RTC, -1);
        downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rtc.getPictures().get(0));


        viewHolder.mealNameViewItem.setText(rtc.getTitle());
        viewHolder.mealPriceViewItem.setText(Service.formatPrice(rtc.getPrice()));
        // Address, city and zip code are joined with ", ", for example "Main St 1, Springfield,
        // 12345".
        viewHolder.mealAddressViewItem.setText(String.format("%s, %s, %s", rtc.getStore().getAddress(),
                rtc.getStore().getCity(), rtc.getStore().getZip_code()));

        // Typefaces are loaded from assets on each bind, recycled rows included.
        viewHolder.mealNameViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Bold.ttf"));
        viewHolder.mealAddressViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Arial-Regular.ttf"));
        viewHolder.mealPriceViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica Bold.ttf"));
        viewHolder.mealFeedViewItem.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeue-Regular.ttf"));


        return view;
    }

    /**
     * One holder per inflated row; the tag on storeImageViewItem is separate from this one and
     * holds the row's company.
     */
    class ViewHolder {
        TextView mealNameViewItem;
        TextView mealPriceViewItem;
        TextView mealAddressViewItem;
        TextView mealFeedViewItem;
        ImageView storeImageViewItem;
        ImageView selectionIndicatorImageViewItem;
    }
}
