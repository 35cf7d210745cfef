/*
 * Lets the user pick a meal length in minutes with two arrow images, and keeps the shared
 * application object's timer duration in step with each change. After the view is inflated,
 * initFragment binds the views, pushes the starting value, wires the arrows, sets fonts and
 * relabels the host activity's track text. Each arrow handler changes the local duration field,
 * the shown number and the shared value together.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;

public class MealDurationFragment extends Fragment {
    private TextView mText1TextView;
    private TextView mText2TextView;
    private TextView mText3TextView;
    private TextView mText4TextView;
    private TextView mText5TextView;
    private TextView mValTextView;
    private TextView mMinTextView;

    //duration in minutes, stored in GlobalVars
    private int duration = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meal_duration, container, false);
        initFragment(v);
        return v;
    }


    private void initFragment(View v) {
        ((GlobalVars) getActivity().getApplication()).setTimerDuration(duration);
        mValTextView = (TextView) v.findViewById(R.id.valEditText);
        mMinTextView = (TextView) v.findViewById(R.id.minutesTextView);
        mText1TextView = (TextView) v.findViewById(R.id.text1);
        mText2TextView = (TextView) v.findViewById(R.id.text2);
        mText3TextView = (TextView) v.findViewById(R.id.text3);
        mText4TextView = (TextView) v.findViewById(R.id.text4);
        mText5TextView = (TextView) v.findViewById(R.id.fifthTextView);

        ImageView rightButton = (ImageView) v.findViewById(R.id.rightButtonImageView);
        ImageView leftButton = (ImageView) v.findViewById(R.id.leftButtonImageView);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper bound: from 70 a tap gives 75, and at 75 taps do nothing.
                if (duration < 75) {
                    duration += 5;
                    mValTextView.setText(String.format("%s", duration));
                    ((GlobalVars) getActivity().getApplication()).setTimerDuration(duration);
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound mirrors the right arrow: from 20 a tap gives 15, and at 15 nothing
                // changes.
                if (duration > 15) {
                    duration -= 5;
                    mValTextView.setText(String.format("%s", duration));
                    ((GlobalVars) getActivity().getApplication()).setTimerDuration(duration);
                }
            }
        });

        applyCustomFont();
        // The track label lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through the activity.
        TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
        ((GlobalVars) getActivity().getApplication()).setFragmentNumber(2);
        myLabel.setText("Set meal duration");
    }

    /**
     * Must run after initFragment has bound the views; each call loads a fresh Typeface from the
     * assets.
     */
    private void applyCustomFont() {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText3TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText4TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText5TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mValTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mMinTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf"));
    }
}
