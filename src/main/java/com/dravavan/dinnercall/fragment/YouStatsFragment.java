/*
 * Shows the user's dinner statistics from the StatsModel in GlobalVars, along with a grid of
 * people they dined with. initFragment fills the value and label views only when the model is
 * non-null. After the first layout pass, a one-shot listener gives the five value views a shared
 * width so their values line up. For each person without a cached bitmap, the grid adapter starts
 * a background download. The finished task caches the bitmap on the People object and draws it
 * only if the image view still shows that person.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.People;
import com.dravavan.dinnercall.model.StatsModel;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class YouStatsFragment extends Fragment
{
    private TextView mSevenDaysTextView;
    private TextView mCurrentPeople;
    private TextView mThirtyDaysTextView;
    private TextView mAvgParticipantsTextView;
    private TextView mAvgTimeTextView;
    private TextView mTotalTextView;

    private TextView mSevenDaysLabelTextView;
    private TextView mThirtyDaysLabelTextView;
    private TextView mAvgParticipantsLabelTextView;
    private TextView mAvgTimeLabelTextView;
    private TextView mTotalLabelTextView;
    private PeopleGridViewAdapter mGridAdapter;
    private GridView mGridView;

    public YouStatsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_you_stats, container, false);
        initFragment(v);
        return v;
    }

    private void initFragment(final View v)
    {
        // When the model is null no view field is assigned and no adapter is set; applyCustomFont,
        // the layout listener and getMaxWidth are reached only inside this branch.
        StatsModel stats = ((GlobalVars)getActivity().getApplication()).getStatsModel();
        if(stats != null)
        {
            mSevenDaysTextView = (TextView) v.findViewById(R.id.sevenDays);
            mSevenDaysLabelTextView = (TextView) v.findViewById(R.id.sevenDaysLabel);
            mThirtyDaysLabelTextView = (TextView) v.findViewById(R.id.thirtyDaysLabel);
            mAvgParticipantsLabelTextView = (TextView) v.findViewById(R.id.avgparticipantsLabel);
            mAvgTimeLabelTextView = (TextView) v.findViewById(R.id.avgTimeLabel);
            mTotalLabelTextView = (TextView) v.findViewById(R.id.totalLabel);

            // measure(0, 0) passes an UNSPECIFIED spec, so the view's measured width becomes its
            // natural text width, which getMaxWidth reads later.
            mSevenDaysTextView.setText(String.format("%s", stats.getYou().getLast7Days()));
            mSevenDaysTextView.measure(0, 0);
            mThirtyDaysTextView = (TextView) v.findViewById(R.id.thirtyDays);
            mThirtyDaysTextView.setText(String.format("%s", stats.getYou().getLast30Days()));
            mSevenDaysTextView.measure(0, 0);
            mAvgParticipantsTextView = (TextView) v.findViewById(R.id.avgparticipants);
            // The int cast drops any fraction, so an average of 3.8 participants shows as 3.
            mAvgParticipantsTextView.setText(String.format("%s", (int)stats.getYou().getAvgParticipants()));
            mAvgTimeTextView = (TextView) v.findViewById(R.id.avgTime);
            mSevenDaysTextView.measure(0, 0);
            // Minutes are truncated to an int before Service formats them as hours and minutes.
            mAvgTimeTextView.setText(Service.convertMinutesToHoursAndMinutes((int) stats.getYou().getAvgTime()));
            mTotalTextView = (TextView) v.findViewById(R.id.total);
            mCurrentPeople = (TextView) v.findViewById(R.id.currentPeople);
            mGridView = (GridView) v.findViewById(R.id.gridView);
            mTotalTextView.setText(Service.convertMinutesToHoursAndMinutes((int) stats.getYou().getTotal()));
            mTotalTextView.measure(0, 0);

            applyCustomFont();
            // Html.fromHtml turns the br tag into a line break; the count comes from the people
            // holder's total.
            mCurrentPeople.setText(Html.fromHtml(String.format("You just shared a dinner with %s other<br> people around the world.",
                    ((GlobalVars) getActivity().getApplication()).getStatsModel().getYou().getPeopleHolder().getTotal())),
                    TextView.BufferType.SPANNABLE);
            // Once laid out, give all value views the width of the widest one
            ViewTreeObserver observer = v.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")

                @Override
                public void onGlobalLayout()
                {

                    // The listener removes itself first; otherwise the width changes below, which
                    // trigger another layout, would run it again.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Called after layout, so each value view's measured width is filled in by the
                    // layout pass.
                    int maxWith = getMaxWidth();
                    LinearLayout.LayoutParams parms1 = (LinearLayout.LayoutParams) mSevenDaysTextView.getLayoutParams();
                    parms1.width = maxWith;
                    mSevenDaysTextView.setLayoutParams(parms1);
                    LinearLayout.LayoutParams parms2 = (LinearLayout.LayoutParams) mThirtyDaysTextView.getLayoutParams();
                    parms2.width = maxWith;
                    mThirtyDaysTextView.setLayoutParams(parms2);
                    LinearLayout.LayoutParams parms3 = (LinearLayout.LayoutParams) mAvgParticipantsTextView.getLayoutParams();
                    parms3.width = maxWith;
                    mAvgParticipantsTextView.setLayoutParams(parms3);
                    LinearLayout.LayoutParams parms4 = (LinearLayout.LayoutParams) mAvgTimeTextView.getLayoutParams();
                    parms4.width = maxWith;
                    mAvgTimeTextView.setLayoutParams(parms4);
                    LinearLayout.LayoutParams parms5 = (LinearLayout.LayoutParams) mTotalTextView.getLayoutParams();
                    parms5.width = maxWith;
                    mTotalTextView.setLayoutParams(parms5);
                }
            });

            // The adapter indexes the people list from the model in GlobalVars.
            mGridAdapter = new PeopleGridViewAdapter(getActivity(), R.layout.view_people_grid, ((GlobalVars) getActivity().getApplication()).getStatsModel().getYou().getPeopleHolder().getPeople());
            mGridView.setAdapter(mGridAdapter);
        }
    }
    /**
     * Takes pairwise maxima of the measured widths and adds 10 pixels of slack. Widths of 40, 55,
     * 30, 62 and a total of 48 give 55, then 62, then 62, so the result is 72. On a tie the else
     * branch picks the other, equal value.
     */
    private int getMaxWidth()
    {
        int maxWith1;
        int maxWith2;
        int maxWith3;
        if(mSevenDaysTextView.getMeasuredWidth() > mThirtyDaysTextView.getMeasuredWidth())
        {
            maxWith1 = mSevenDaysTextView.getMeasuredWidth();
        }
        else
        {
            maxWith1 = mThirtyDaysTextView.getMeasuredWidth();
        }
        if(mAvgParticipantsTextView.getMeasuredWidth() > mAvgTimeTextView.getMeasuredWidth())
        {
            maxWith2 = mAvgParticipantsTextView.getMeasuredWidth();
        }
        else
        {
            maxWith2 = mAvgTimeTextView.getMeasuredWidth();
        }
        if(maxWith1 > maxWith2)
        {
            maxWith3 = maxWith1;
        }
        else
        {
            maxWith3 = maxWith2;
        }
        if(maxWith3 > mTotalTextView.getMeasuredWidth())
        {
            return maxWith3 + 10;
        }
        else
        {
            return mTotalTextView.getMeasuredWidth() + 10;
        }
    }
    /**
     * Values use the medium Helvetica face and labels Raleway Regular, except the total label,
     * which is bold. Each call loads a new Typeface from assets.
     */
    private void applyCustomFont()
    {
        mSevenDaysTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mThirtyDaysTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mAvgParticipantsTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mAvgTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTotalTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mSevenDaysLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mThirtyDaysLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mAvgParticipantsLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mAvgTimeLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));

        mCurrentPeople.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mTotalLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf"));
    }
    public class PeopleGridViewAdapter extends ArrayAdapter
    {
        private Context context;
        private int layoutResourceId;
        /**
         * Holds the same list passed to super; getView reads people from it by position.
         */
        private ArrayList<People> data = new ArrayList<People>();

        public PeopleGridViewAdapter(Context context, int layoutResourceId, ArrayList<People> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated with a holder and given the rounded default picture, which is
            // set only at inflation. A recycled row reuses its holder.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.profilePictureImageView = (ImageView) row.findViewById(R.id.profilePictureImageView);
                holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(ImageHelper.getDefaultBitmap(), 20));
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The view's tag is replaced on every bind, so earlier downloads for this row no
            // longer match.
            People item = data.get(position);
            // The image view is tagged with the person it now shows, so a download started for
            // the row's earlier person does not land on it.
            holder.profilePictureImageView.setTag(item);
            // A cached bitmap is shown at once. With no picture URL, a Facebook id selects the
            // Graph profile picture; failing that, a Twitter id selects the profile image by
            // screen name. Otherwise the picture URL itself is downloaded. Each bind of a person
            // without a cached bitmap starts another download.
            if(item.getBitmapPicture() != null)
            {
                holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(item.getBitmapPicture(), 20));
            }
            else if(item.getPicture()== null)
            {
                if(item.getFacebook_user_id()!= null)
                {
                    try
                    {
                        new DownloadPictureTask(holder.profilePictureImageView, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format("https://graph.facebook.com/%s/picture?type=large", item.getFacebook_user_id()));

                    }
                    catch(Exception ex)
                    {

                    }
                }
                else if(item.getTwitter_user_id()!= null)
                {
                    try
                    {
                        new DownloadPictureTask(holder.profilePictureImageView, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format("https://twitter.com/%s/profile_image?size=original", item.getTwitter_screen_name()));
                    }
                    catch(Exception ex)
                    {

                    }
                }
            }
            else
            {
                try
                {
                    new DownloadPictureTask(holder.profilePictureImageView, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getPicture());
                }
                catch(Exception ex)
                {

                }
            }

            return row;
        }

        /**
         * Caches the image view lookup so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView profilePictureImageView;

        }
        /**
         * Downloads one picture. On failure mPicture stays null and the view is left unchanged.
         */
        private class DownloadPictureTask extends AsyncTask<String, Void, Void> {

            /**
             * Written on the background thread in doInBackground and read on the UI thread in
             * onPostExecute; AsyncTask runs these in that order.
             */
            private Bitmap mPicture;
            private URL img_value;
            ImageView user_img;
            private People people;
            public DownloadPictureTask(ImageView input, People item)
            {
                user_img = input;
                people = item;
            }
            protected Void doInBackground(String... strings)
            {
                try
                {
                    // Only the first URL string is used. Any failure leaves mPicture null, and
                    // onPostExecute then does nothing.
                    img_value = new URL(strings[0]);
                    InputStream in = img_value.openConnection().getInputStream();
                    mPicture = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }
            protected void onPostExecute(Void param)
            {
                if(mPicture!= null)
                {
                    // The identity check against the tag set in getView keeps a late download off
                    // a row now showing someone else. The bitmap is still cached on the person, so
                    // the next bind shows it at once.
                    if (user_img.getTag() == people)
                        user_img.setImageBitmap(ImageHelper.getRoundedCornerBitmap(mPicture, 20));
                    people.setBitmapPicture(mPicture);
                }
            }
        }
    }
}
