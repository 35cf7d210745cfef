/*
 * Pages through a dinner's pictures in a ViewPager, one ImageView per picture. Each page shows the
 * bitmap already held in the model, or otherwise starts a DownloadImageTask given the view, the
 * list and the position, so the task can fill in both.
 */
package com.dravavan.dinnercall.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.model.DinnerPictureModel;

import java.util.ArrayList;

/**
 * Pager over a family dinner's pictures. A page whose picture is not loaded yet downloads it, which
 * also keeps the bitmap in the model for the exports.
 */
public class ImageAdapter extends PagerAdapter {

    private Activity mActivity;
    private ArrayList<DinnerPictureModel> mPictures;

    public ImageAdapter(Activity activity, ArrayList<DinnerPictureModel> pictures) {
        mActivity = activity;
        mPictures = pictures;
    }

    @Override
    public int getCount() {
        return mPictures.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page's key object is the ImageView itself, since instantiateItem returns the view it
        // adds.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (mPictures.get(position).getImage() == null) {
            // THREAD_POOL_EXECUTOR lets several pages download in parallel instead of waiting on
            // AsyncTask's serial default.
            new DownloadImageTask(mActivity, imageView, mPictures, DownloadImageTask.ImageType.ALBUM, position)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPictures.get(position).getPicture_url());
        } else {
            imageView.setImageBitmap(mPictures.get(position).getImage());
        }
        ((ViewPager) container).addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
    }
}
