/*
 * Shows a summary of the session: the elapsed time as whole minutes and the participant count,
 * both read from the shared application object when the view is created. It also sets the host
 * activity's track label and moves the shared fragment number from 5 to 6.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;

public class ShareSessionFragment extends Fragment {

    private TextView mText1TextView;
    private TextView mText2TextView;
    private TextView mText3TextView;

    private TextView minutesTextView;
    private TextView peopleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_dinner_session, container, false);

        initFragment(v);

        return v;
    }

    private void initFragment(View v) {
        mText1TextView = (TextView) v.findViewById(R.id.text1);
        mText2TextView = (TextView) v.findViewById(R.id.text2);
        mText3TextView = (TextView) v.findViewById(R.id.text3);

        minutesTextView = (TextView) v.findViewById(R.id.minutesTxt);
        peopleTextView = (TextView) v.findViewById(R.id.peopleTxtV);

        // The stored time is divided by 60 and rounded down, with anything under 60 shown as 1: 45
        // shows 1, and 150 shows 2.
        minutesTextView.setText(String.format("%s", ((GlobalVars) getActivity().getApplication()).getCurrentTime() < 60 ? 1 :
                ((GlobalVars) getActivity().getApplication()).getCurrentTime() / 60));
        peopleTextView.setText(String.format("%s", ((GlobalVars) getActivity().getApplication()).getParticipantsNumber()));

        applyCustomFont();

        TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
        // Only a step number of exactly 5 advances to 6; any other value, such as when the view is
        // rebuilt after already reaching 6, is left as is.
        if (((GlobalVars) getActivity().getApplication()).getFragmentNumber() == 5){
            ((GlobalVars) getActivity().getApplication()).setFragmentNumber(6);
        }
        myLabel.setText("Log My Meal!");
    }

    /**
     * Must run after initFragment binds the views; the minute and people numbers use the bold
     * face, and the other text uses the regular one.
     */
    private void applyCustomFont() {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText2TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mText3TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));

        minutesTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        peopleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
    }
}
