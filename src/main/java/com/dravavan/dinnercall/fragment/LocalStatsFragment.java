/*
 * Shows nearby statistics from the application's StatsModel: counts for the last 7 and 30 days,
 * average participants, average time and a total, each beside a label. onCreateView inflates the
 * layout, and initFragment fills the values, sets typefaces, then registers a one-shot layout
 * listener. After the first layout pass, getMaxWidth picks the widest of the five value views plus
 * a fixed margin. That width is then given to all five value views so they line up in one column.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.StatsModel;

public class LocalStatsFragment extends Fragment {

    /**
     * Label views only get a typeface; their text comes from the layout.
     */
    private TextView mAvgParticipantsLabelTextView;
    private TextView mAvgTimeLabelTextView;
    private TextView mTotalLabelTextView;
    private TextView mSevenDaysLabelTextView;
    private TextView mThirtyDaysLabelTextView;

    /**
     * Value views are filled from the stats model and later all share one width.
     */
    private TextView mSevenDaysTextView;
    private TextView mThirtyDaysTextView;
    private TextView mAvgParticipantsTextView;
    private TextView mAvgTimeTextView;
    private TextView mTotalTextView;

    
     /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_local_stats, container, false);

        initFragment(v);

        return v;
    }

    private void initFragment(final View v) {

        // Stats are read from the application object; getNearby() must not return null, as every
        // value below dereferences it.
        StatsModel statsModel = ((GlobalVars) getActivity().getApplication()).getStatsModel();

        mSevenDaysTextView = (TextView) v.findViewById(R.id.sevenDays);
        mSevenDaysLabelTextView = (TextView) v.findViewById(R.id.sevenDaysLabel);
        mThirtyDaysLabelTextView = (TextView) v.findViewById(R.id.thirtyDaysLabel);
        mAvgParticipantsLabelTextView = (TextView) v.findViewById(R.id.avgparticipantsLabel);
        mAvgTimeLabelTextView = (TextView) v.findViewById(R.id.avgTimeLabel);
        mTotalLabelTextView = (TextView) v.findViewById(R.id.totalLabel);
        // %s formats the value through its string form, so a number shows with no grouping or
        // padding.
        mSevenDaysTextView.setText(String.format("%s", statsModel.getNearby().getLast7Days()));
        // measure(0, 0) passes UNSPECIFIED specs on both axes, so the view sizes to its text with
        // no parent limit.
        mSevenDaysTextView.measure(0, 0);
        mThirtyDaysTextView = (TextView) v.findViewById(R.id.thirtyDays);
        mThirtyDaysTextView.setText(String.format("%s", statsModel.getNearby().getLast30Days()));
        mSevenDaysTextView.measure(0, 0);

        mAvgParticipantsTextView = (TextView) v.findViewById(R.id.avgparticipants);
        // The cast drops any fraction before formatting, so an average of 3.8 participants would
        // show as 3.
        mAvgParticipantsTextView.setText(String.format("%s", (int) statsModel.getNearby()
                .getAvgParticipants()));

        mAvgTimeTextView = (TextView) v.findViewById(R.id.avgTime);
        mSevenDaysTextView.measure(0, 0);

        // The average time is truncated to whole minutes and then passed to the service's
        // converter for display; the total below takes the same path.
        mAvgTimeTextView.setText(Service.convertMinutesToHoursAndMinutes((int) statsModel
                .getNearby().getAvgTime()));
        mTotalTextView = (TextView) v.findViewById(R.id.total);
        mTotalTextView.setText(Service.convertMinutesToHoursAndMinutes((int) statsModel.getNearby()
                .getTotal()));
        mTotalTextView.measure(0, 0);

        // Called only after every view field is bound, since it touches all ten views.
        applyCustomFont();
        
        // Once laid out, give all value views the same width
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first: each pass adds the margin from getMaxWidth, and setLayoutParams
                // asks for a new layout, so a listener left attached would keep widening the
                // views.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                // Measured widths are read here, after a real layout pass, rather than from the
                // measure calls above.
                int maxWidth = getMaxWidth();
                // Each cast needs the value view's parent to be a LinearLayout; the params object
                // is edited in place and set back so the new width is applied.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSevenDaysTextView.getLayoutParams();
                layoutParams.width = maxWidth;
                mSevenDaysTextView.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) mThirtyDaysTextView.getLayoutParams();
                layoutParams.width = maxWidth;
                mThirtyDaysTextView.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) mAvgParticipantsTextView.getLayoutParams();
                layoutParams.width = maxWidth;
                mAvgParticipantsTextView.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) mAvgTimeTextView.getLayoutParams();
                layoutParams.width = maxWidth;
                mAvgTimeTextView.setLayoutParams(layoutParams);
                layoutParams = (LinearLayout.LayoutParams) mTotalTextView.getLayoutParams();
                layoutParams.width = maxWidth;
                mTotalTextView.setLayoutParams(layoutParams);
            }
        });
    }

    private int getMaxWidth() {
        // Pairwise maxima: the 7-day width against the 30-day width, then participants against
        // time, then the larger of those against the total.
        int maxDaysWidth = mSevenDaysTextView.getMeasuredWidth() > mThirtyDaysTextView
                .getMeasuredWidth() ? mSevenDaysTextView.getMeasuredWidth() : mThirtyDaysTextView
                .getMeasuredWidth();
        int maxAvgWidth = mAvgParticipantsTextView.getMeasuredWidth() > mAvgTimeTextView
                .getMeasuredWidth() ? mAvgParticipantsTextView.getMeasuredWidth() : mAvgTimeTextView
                .getMeasuredWidth();
        int maxOfAll = maxDaysWidth > maxAvgWidth ? maxDaysWidth : maxAvgWidth;
        // Fixed margin in pixels added to the winning width so the widest text is not clipped.
        int errorWith = 10;
        // Example: widths 120, 140, 90, 100 and a total of 130 give 140 and 100, then 140 beats
        // 130, so 150 is returned.
        maxOfAll = maxOfAll > mTotalTextView.getMeasuredWidth() ? maxOfAll + errorWith : mTotalTextView.getMeasuredWidth() + errorWith;
        return maxOfAll;
    }

    // Applying fonts
    private void applyCustomFont() {

        // Value views all use one face, labels another, with only the total's label in bold.
        mSevenDaysTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/helvetica-neue-medium.ttf"));
        mThirtyDaysTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/helvetica-neue-medium.ttf"));
        mAvgParticipantsTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/helvetica-neue-medium.ttf"));
        mAvgTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/helvetica-neue-medium.ttf"));
        mTotalTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/helvetica-neue-medium.ttf"));

        mSevenDaysLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mThirtyDaysLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mAvgParticipantsLabelTextView.setTypeface(Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/Raleway-Regular.ttf"));
        mAvgTimeLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        // Only the total's label takes the bold face, which sets it apart from the other four
        // labels.
        mTotalLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Bold.ttf"));

    }

   

}
