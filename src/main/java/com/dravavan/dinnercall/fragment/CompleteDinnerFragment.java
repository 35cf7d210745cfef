/*
 * Shows the finished dinner session's summary: when the view is created it looks up six text
 * views, gives them typefaces from the app's font assets, and then fills two of them from the
 * fragment arguments, minutes from the "time" string and head count from the "peopleNumber"
 * string.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavan.dinnercall.R;

public class CompleteDinnerFragment extends Fragment {

    private TextView mMinutesTextView,mPeopleNumberTextView;
    private TextView mText1TextView,mText2TextView,mText3TextView,mText4TextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_complete_dinner_session, container, false);
        initFragment(v);

        return v;
    }

    private void initFragment(View v)
    {
        mText1TextView = (TextView) v.findViewById(R.id.text1);

        mText2TextView = (TextView) v.findViewById(R.id.text2);

        mText3TextView = (TextView) v.findViewById(R.id.text3);

        mText4TextView = (TextView) v.findViewById(R.id.text4);

        mMinutesTextView = (TextView) v.findViewById(R.id.minutesTxt);

        mPeopleNumberTextView = (TextView) v.findViewById(R.id.peopleNumberTxtV);

        applyCustomFont();

        // Both arguments are read as strings and shown as they are, so whoever creates this
        // fragment must put "time" and "peopleNumber" into its argument bundle before it is shown.
        Bundle bundle = getArguments();
        mMinutesTextView.setText(bundle.getString("time"));
        mPeopleNumberTextView.setText(bundle.getString("peopleNumber"));
    }

    private void applyCustomFont()
    {
        // Each call loads a fresh Typeface from assets; the four body labels share the regular
        // face, while the two value labels get bold faces.
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText3TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText4TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mMinutesTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mPeopleNumberTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf"));
    }
}
