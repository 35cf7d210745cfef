/*
 * Shows the home screen: it loads a bundled HTML page into a WebView that takes no touches and
 * sets its zoom, then fetches a people-involved count from the server in an AsyncTask and spreads
 * the result's digits over ten text views. The request uses the base URL and access token held by
 * the application object, read after Service.refreshToken has been called. A progress dialog
 * covers the call and is dismissed when it ends. Only a 200 response whose JSON number field
 * parses as an integer changes the digits; any other outcome leaves the views as laid out. It also
 * sets the activity's track label to "Track".
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;

public class HomeSessionFragment extends Fragment {

    private View mView;
    private TextView mOneTextView;
    private TextView mTwoTextView;
    private TextView mThreeTextView;
    private TextView mFourTextView;
    private TextView mFiveTextView;
    private TextView mSixTextView;
    private TextView mSevenTextView;
    private TextView mEightTextView;
    private TextView mNineTextView;
    private TextView mTenTextView;
    private TextView mText1TextView;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home_session, container, false);
        initActivity();

        return mView;
    }

    private void initActivity() {

        mOneTextView = (TextView) mView.findViewById(R.id.one);

        mTwoTextView = (TextView) mView.findViewById(R.id.two);

        mThreeTextView = (TextView) mView.findViewById(R.id.three);

        mFourTextView = (TextView) mView.findViewById(R.id.four);

        mFiveTextView = (TextView) mView.findViewById(R.id.five);

        mSixTextView = (TextView) mView.findViewById(R.id.six);

        mSevenTextView = (TextView) mView.findViewById(R.id.seven);

        mEightTextView = (TextView) mView.findViewById(R.id.eight);

        mNineTextView = (TextView) mView.findViewById(R.id.nine);

        mTenTextView = (TextView) mView.findViewById(R.id.ten);

        mText1TextView = (TextView) mView.findViewById(R.id.text1);

        mWebView = (WebView) mView.findViewById(R.id.map);

        //load the html page
        mWebView.loadUrl("file:///android_asset/BFDIWords.html");

        mWebView.getSettings().setJavaScriptEnabled(true);

        //consume all touches on the page
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every touch as handled, so the page cannot be scrolled or
                // zoomed by touch, even with zoom support turned on below.
                return true;
            }
        });

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);

        final float scale = mWebView.getScale();

        // setInitialScale takes a percentage, so this sets 130% of the view's current scale; for
        // example, a scale of 1.5 gives 195.
        int newScale = (int) (130 * scale);

        mWebView.setInitialScale(newScale);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollbarFadingEnabled(true);

        //http service call
        Service.refreshToken(getActivity());

        // The base URL is used as a plain prefix with no separator added, so it must end where the
        // "dinners_people_involved" path can follow directly.
        String [] params = new String[]{((GlobalVars)getActivity().getApplication()).baseURL,((GlobalVars)getActivity().getApplication()).getAccessToken()};

        GetPeopleInvolvedNetworkOperation networkTask = new GetPeopleInvolvedNetworkOperation();

        networkTask.execute(params);

        applyCustomFont();

        //update label because of new fragment
        TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
        ((GlobalVars)getActivity().getApplication()).setFragmentNumber(1);
        myLabel.setText("Track");
    }

    /**
     * update Home screen numbers
     * @param number Numbers received from server
     */
    private void fillNumber(String number) {

        // A non-numeric or null value throws NumberFormatException here; the caller's catch
        // absorbs it, so no digit changes.
        Integer mValue = Integer.parseInt(number);
        // Zero-pads to ten digits, followed by the line separator from %n, so position 9 is the
        // ones digit and position 0 the highest. For example, "1234" becomes "0000001234", putting
        // 4 in mOne, 3 in mTwo and 0 in mFive through mTen.
        String tenDigitValue = String.format("%010d%n", mValue);

        mOneTextView.setText(String.format("%s",tenDigitValue.charAt(9)));

        mTwoTextView.setText(String.format("%s",tenDigitValue.charAt(8)));

        mThreeTextView.setText(String.format("%s",tenDigitValue.charAt(7)));

        mFourTextView.setText(String.format("%s",tenDigitValue.charAt(6)));

        mFiveTextView.setText(String.format("%s",tenDigitValue.charAt(5)));

        mSixTextView.setText(String.format("%s",tenDigitValue.charAt(4)));

        mSevenTextView.setText(String.format("%s",tenDigitValue.charAt(3)));

        mEightTextView.setText(String.format("%s",tenDigitValue.charAt(2)));

        mNineTextView.setText(String.format("%s",tenDigitValue.charAt(1)));

        mTenTextView.setText(String.format("%s",tenDigitValue.charAt(0)));

    }

    /**
     * Gson fills the number field from the JSON key of the same name; if that key is missing, the
     * field stays null.
     */
    class PeopleInvolvedModel {
        String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * AsyncTask to get the number of people involved
     */
    private class GetPeopleInvolvedNetworkOperation
            extends AsyncTask<String, String, Integer> {
        /**
         * Built together with the task, so it binds to the fragment's activity when execute is set
         * up; being cancelable only lets the user close the dialog, and the request carries on.
         */
        ProgressDialog mProgressDialog = new ProgressDialog(
                HomeSessionFragment.this.getActivity());

        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {

            Response res;

            // The first parameter is the base URL and the second the access token, matching the
            // array built in initActivity.
            String url = String.format("%sdinners_people_involved?access_token=%s",strings[0],strings[1]);

            try {
                res = NetworkHelper.performGetHttpsCall(getActivity(),
                        url);
            } catch (Exception e) {
                // Any failure of the call becomes an empty body with code 0, which onPostExecute
                // sends to its default branch.
                res = new Response("", 0);
            }

            // This runs on the background thread; mReceivedData is read only in onPostExecute,
            // which AsyncTask runs afterwards on the main thread.
            mReceivedData = res.getContent();

            return res.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            // The dialog is dismissed before the code is checked, so it closes on success and
            // failure alike.
            mProgressDialog.dismiss();
            switch (value) {
                case 200:

                    //success
                    try {
                        Gson gson = new Gson();

                        PeopleInvolvedModel mainModel = gson.fromJson(mReceivedData,
                                PeopleInvolvedModel.class);

                        // Any parse error, missing number or non-numeric value lands in the catch
                        // below and leaves the digits as they were.
                        fillNumber(mainModel.getNumber());

                    }
                    catch (Exception e)
                    {

                    }

                    break;
                default:
                    break;
            }

        }
    }


    private void applyCustomFont()
    {
        // All ten digit views share one medium face, while the text label uses the regular one;
        // each call loads its own Typeface from assets.
        mOneTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mTwoTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mThreeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mFourTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mFiveTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mSixTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mSevenTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mEightTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mNineTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mTenTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway-Regular.ttf"));
    }

}
