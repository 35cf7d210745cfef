/*
 * Shows global statistics as four rows of ten single-digit views plus a map page in a WebView.
 * onCreateView inflates the layout and passes it to initFragment, which binds every view to a
 * field and styles it through applyCustomFont. Only when the network is available does it refresh
 * the token, spread the application's global StatsModel values over the digit views with
 * fillNumber, and start LoadMapUrlTask. That task hands the URL from its worker thread back to the
 * UI thread through publishProgress, where it configures the WebView and loads the map while a
 * progress dialog stays up. Views are shared as fields, so binding must finish before styling or
 * filling.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.StatsModel;

/**
 * Extends the framework android.app.Fragment, and every getActivity().getApplication() result is
 * cast to GlobalVars, so the hosting application class must be GlobalVars or the cast throws at
 * runtime.
 */
public class GlobalStatsFragment extends Fragment {

    /**
     * Ten views, one per decimal digit of the total time; fillNumber puts the units digit in the
     * "One" view and the highest digit in the "Ten" view.
     */
    private TextView mOneTotalTimeTextView;
    private TextView mTwoTotalTimeTextView;
    private TextView mThreeTotalTimeTextView;
    private TextView mFourTotalTimeTextView;
    private TextView mFiveTotalTimeTextView;
    private TextView mSixTotalTimeTextView;
    private TextView mSevenTotalTimeTextView;
    private TextView mEightTotalTimeTextView;
    private TextView mNineTotalTimeTextView;
    private TextView mTenTotalTimeTextView;

    /**
     * Ten digit views for the in-progress count, in the same units-first order as the total time
     * row.
     */
    private TextView mOneFamilyDinnerCurrentlyTextView;
    private TextView mTwoFamilyDinnerCurrentlyTextView;
    private TextView mThreeFamilyDinnerCurrentlyTextView;
    private TextView mFourFamilyDinnerCurrentlyTextView;
    private TextView mFiveFamilyDinnerCurrentlyTextView;
    private TextView mSixFamilyDinnerCurrentlyTextView;
    private TextView mSevenFamilyDinnerCurrentlyTextView;
    private TextView mEightFamilyDinnerCurrentlyTextView;
    private TextView mNineFamilyDinnerCurrentlyTextView;
    private TextView mTenFamilyDinnerCurrentlyTextView;

    /**
     * Ten digit views for the people-involved count, in the same units-first order.
     */
    private TextView mOnePeopleInvolvedTextView;
    private TextView mTwoPeopleInvolvedTextView;
    private TextView mThreePeopleInvolvedTextView;
    private TextView mFourPeopleInvolvedTextView;
    private TextView mFivePeopleInvolvedTextView;
    private TextView mSixPeopleInvolvedTextView;
    private TextView mSevenPeopleInvolvedTextView;
    private TextView mEightPeopleInvolvedTextView;
    private TextView mNinePeopleInvolvedTextView;
    private TextView mTenPeopleInvolvedTextView;

    /**
     * Ten digit views for the total count, in the same units-first order.
     */
    private TextView mOneTotalFamilyDinnerTextView;
    private TextView mTwoTotalFamilyDinnerTextView;
    private TextView mThreeTotalFamilyDinnerTextView;
    private TextView mFourTotalFamilyDinnerTextView;
    private TextView mFiveTotalFamilyDinnerTextView;
    private TextView mSixTotalFamilyDinnerTextView;
    private TextView mSevenTotalFamilyDinnerTextView;
    private TextView mEightTotalFamilyDinnerTextView;
    private TextView mNineTotalFamilyDinnerTextView;
    private TextView mTenTotalFamilyDinnerTextView;

    /**
     * Row captions, styled in applyCustomFont with a different typeface from the digit views.
     */
    private TextView mTotalDinnerLabelTextView;
    private TextView mCurrentlyInProgressLabelTextView;
    private TextView mPeopleInvolvedLabelTextView;
    private TextView mTotalTimeLabelTextView;

    /**
     * Assigned only inside the network-available branch of initFragment; without a network it
     * stays null and no map task is started.
     */
    private WebView mMapWebView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_globally_stats, container, false);

        // getActivity() is non-null at this point in the lifecycle, which initFragment relies on
        // for the application, assets and network check.
        initFragment(rootView);
        return rootView;
    }

    private void initFragment(View rootView){

        // Each id must exist in fragment_globally_stats; a missing one leaves its field null, and
        // the next method that touches that field throws.
        mOneTotalTimeTextView = (TextView) rootView.findViewById(R.id.oneTotalTime);
        mTwoTotalTimeTextView = (TextView) rootView.findViewById(R.id.twoTotalTime);
        mThreeTotalTimeTextView = (TextView) rootView.findViewById(R.id.threeTotalTime);
        mFourTotalTimeTextView = (TextView) rootView.findViewById(R.id.fourTotalTime);
        mFiveTotalTimeTextView= (TextView) rootView.findViewById(R.id.fiveTotalTime);
        mSixTotalTimeTextView = (TextView) rootView.findViewById(R.id.sixTotalTime);
        mSevenTotalTimeTextView = (TextView) rootView.findViewById(R.id.sevenTotalTime);
        mEightTotalTimeTextView = (TextView) rootView.findViewById(R.id.eightTotalTime);
        mNineTotalTimeTextView = (TextView) rootView.findViewById(R.id.nineTotalTime);
        mTenTotalTimeTextView = (TextView) rootView.findViewById(R.id.tenTotalTime);

        mOneFamilyDinnerCurrentlyTextView = (TextView) rootView.findViewById(R.id.oneFamilyDinnerCurrently);
        mTwoFamilyDinnerCurrentlyTextView = (TextView) rootView.findViewById(R.id.twoFamilyDinnerCurrently);
        mThreeFamilyDinnerCurrentlyTextView = (TextView) rootView.findViewById(R.id.threeFamilyDinnerCurrently);
        mFourFamilyDinnerCurrentlyTextView = (TextView) rootView.findViewById(R.id.fourFamilyDinnerCurrently);
        mFiveFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.fiveFamilyDinnerCurrently);
        mSixFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.sixFamilyDinnerCurrently);
        mSevenFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.sevenFamilyDinnerCurrently);
        mEightFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.eightFamilyDinnerCurrently);
        mNineFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.nineFamilyDinnerCurrently);
        mTenFamilyDinnerCurrentlyTextView= (TextView) rootView.findViewById(R.id.tenFamilyDinnerCurrently);

        mOnePeopleInvolvedTextView = (TextView) rootView.findViewById(R.id.onePeopleInvolved);
        mTwoPeopleInvolvedTextView = (TextView) rootView.findViewById(R.id.twoPeopleInvolved);
        mThreePeopleInvolvedTextView = (TextView) rootView.findViewById(R.id.threePeopleInvolved);
        mFourPeopleInvolvedTextView = (TextView) rootView.findViewById(R.id.fourPeopleInvolved);
        mFivePeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.fivePeopleInvolved);
        mSixPeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.sixPeopleInvolved);
        mSevenPeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.sevenPeopleInvolved);
        mEightPeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.eightPeopleInvolved);
        mNinePeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.ninePeopleInvolved);
        mTenPeopleInvolvedTextView= (TextView) rootView.findViewById(R.id.tenPeopleInvolved);

        mOneTotalFamilyDinnerTextView = (TextView) rootView.findViewById(R.id.oneTotalFamilyDinner);
        mTwoTotalFamilyDinnerTextView = (TextView) rootView.findViewById(R.id.twoTotalFamilyDinner);
        mThreeTotalFamilyDinnerTextView = (TextView) rootView.findViewById(R.id.threeTotalFamilyDinner);
        mFourTotalFamilyDinnerTextView = (TextView) rootView.findViewById(R.id.fourTotalFamilyDinner);
        mFiveTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.fiveTotalFamilyDinner);
        mSixTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.sixTotalFamilyDinner);
        mSevenTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.sevenTotalFamilyDinner);
        mEightTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.eightTotalFamilyDinner);
        mNineTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.nineTotalFamilyDinner);
        mTenTotalFamilyDinnerTextView= (TextView) rootView.findViewById(R.id.tenTotalFamilyDinner);

        // The model is fetched even when the network is down, but it is only read inside the
        // network branch, where getGlobally() must return a non-null object.
        StatsModel stats = ((GlobalVars)getActivity().getApplication()).getStatsModel();
        // The four label views must be bound before applyCustomFont runs, since it sets their
        // typefaces along with the digit views.
        mTotalDinnerLabelTextView = (TextView) rootView.findViewById(R.id.totalFamilyDinnersLabel);
        mCurrentlyInProgressLabelTextView = (TextView) rootView.findViewById(R.id.inProgressLabel);
        mPeopleInvolvedLabelTextView = (TextView) rootView.findViewById(R.id.peopleInvolvedLabel);
        mTotalTimeLabelTextView = (TextView) rootView.findViewById(R.id.totalTimeLabel);

        // Runs after every field above is assigned; moving it earlier would dereference null
        // fields.
        applyCustomFont();

        // Without a network the digit views keep whatever text the layout gives them and the map
        // is neither bound nor loaded.
        if(Service.isNetworkAvailable(getActivity())){
            // Called before the access token is read into the map URL below.
            Service.refreshToken(getActivity());
            // Passes the four global values in the order fillNumber expects: total time, in
            // progress, people involved, total world wide.
            fillNumber(stats.getGlobally().getTotal_time(), stats.getGlobally().getIn_progress(), stats.getGlobally().getPeople_involved(), stats.getGlobally().getTotal_world_wide());

            mMapWebView = (WebView) rootView.findViewById(R.id.map);

            // A latitude equal to zero becomes the literal "0"; any other value is formatted with
            // "%s", its string form, so a latitude of 40.5 becomes "40.5".
            String lat = ((GlobalVars)getActivity().getApplication()).getLatitude() == 0  ? "0"  : String.format("%s", ((GlobalVars)getActivity().getApplication()).getLatitude());
            String lng = ((GlobalVars)getActivity().getApplication()).getLongitude() == 0 ? "0" : String.format("%s", ((GlobalVars)getActivity().getApplication()).getLongitude());
            try {
                String url = String.format("%sfamily_dinners_map?lat=%s&lng=%s&zip=%s&type=all&access_token=%s", ((GlobalVars)getActivity().getApplication()).getBaseURL(), lat, lng, Service.getFromSharedPreferences(getActivity(), "zip_code"), ((GlobalVars)getActivity().getApplication()).getAccessToken());
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing behind them on the default serial executor.
                new LoadMapUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);}
            catch (Exception e) {
            }

            // Swallow touches so the map stays static
            mMapWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true marks every touch event as consumed, so the WebView never
                    // handles taps or drags.
                    return true;
                }
            });
            // The zoom settings are applied after the load has been scheduled; they only change
            // WebView settings and do not start another load.
            mMapWebView.getSettings().setBuiltInZoomControls(true);
            mMapWebView.getSettings().setSupportZoom(true);
        }
    }

    /**
     * Each call creates a new Typeface from the asset file: 4 Raleway ones for the labels and 40
     * Helvetica Neue ones for the digit views. A missing asset file makes createFromAsset throw,
     * which would abort initFragment before any numbers are filled.
     */
    private void applyCustomFont(){
        mTotalDinnerLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mCurrentlyInProgressLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mPeopleInvolvedLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mTotalTimeLabelTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));


        // From here on every digit view in all four rows gets the same medium typeface.
        mOneTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTwoTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mThreeTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFourTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFiveTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSixTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSevenTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEightTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mNineTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTenTotalTimeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mOneFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTwoFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mThreeFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFourFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFiveFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSixFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSevenFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEightFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mNineFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTenFamilyDinnerCurrentlyTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mOnePeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTwoPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mThreePeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFourPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFivePeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSixPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSevenPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEightPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mNinePeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTenPeopleInvolvedTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));

        mOneTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTwoTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mThreeTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFourTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mFiveTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSixTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mSevenTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mEightTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica-neue-medium.ttf"));
        mNineTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mTenTotalFamilyDinnerTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica-neue-medium.ttf"));


    }

    // Spreads each value over ten single-digit views, least significant digit first
    private void fillNumber(int totalTime, int currentFamilyDinner, int peopleInvolved, int totalFamilyDinner){
        // "%010d" zero-pads the value to ten characters and "%n" appends a line separator after
        // index 9, which is never read. For 1234 the string is "0000001234"; index 9 gives '4' to
        // the "One" view, index 8 gives '3', index 7 '2', index 6 '1', and indexes 5 to 0 give
        // '0'. An int never has more than ten digits, so a positive value always fits. A negative
        // value carries its sign inside the width, so -5 becomes "-000000005" and the "Ten" view
        // shows '-'.
        String number = String.format("%010d%n", totalTime);

        // "%s" turns the single char into a one-character string for setText.
        mOneTotalTimeTextView.setText(String.format("%s", number.charAt(9)));
        mTwoTotalTimeTextView.setText(String.format("%s", number.charAt(8)));
        mThreeTotalTimeTextView.setText(String.format("%s", number.charAt(7)));
        mFourTotalTimeTextView.setText(String.format("%s", number.charAt(6)));
        mFiveTotalTimeTextView.setText(String.format("%s", number.charAt(5)));
        mSixTotalTimeTextView.setText(String.format("%s", number.charAt(4)));
        mSevenTotalTimeTextView.setText(String.format("%s", number.charAt(3)));
        mEightTotalTimeTextView.setText(String.format("%s", number.charAt(2)));
        mNineTotalTimeTextView.setText(String.format("%s", number.charAt(1)));
        mTenTotalTimeTextView.setText(String.format("%s", number.charAt(0)));

        // The same ten-character layout is rebuilt for the in-progress count, so index 9 again
        // holds the units digit.
        number = String.format("%010d%n", currentFamilyDinner);

        mOneFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(9)));
        mTwoFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(8)));
        mThreeFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(7)));
        mFourFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(6)));
        mFiveFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(5)));
        mSixFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(4)));
        mSevenFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(3)));
        mEightFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(2)));
        mNineFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(1)));
        mTenFamilyDinnerCurrentlyTextView.setText(String.format("%s", number.charAt(0)));

        // Same padding and units-first mapping for the people-involved count.
        number = String.format("%010d%n", peopleInvolved);

        mOnePeopleInvolvedTextView.setText(String.format("%s", number.charAt(9)));
        mTwoPeopleInvolvedTextView.setText(String.format("%s", number.charAt(8)));
        mThreePeopleInvolvedTextView.setText(String.format("%s", number.charAt(7)));
        mFourPeopleInvolvedTextView.setText(String.format("%s", number.charAt(6)));
        mFivePeopleInvolvedTextView.setText(String.format("%s", number.charAt(5)));
        mSixPeopleInvolvedTextView.setText(String.format("%s", number.charAt(4)));
        mSevenPeopleInvolvedTextView.setText(String.format("%s", number.charAt(3)));
        mEightPeopleInvolvedTextView.setText(String.format("%s", number.charAt(2)));
        mNinePeopleInvolvedTextView.setText(String.format("%s", number.charAt(1)));
        mTenPeopleInvolvedTextView.setText(String.format("%s", number.charAt(0)));

        // Same padding and units-first mapping for the total count, which fills the last row.
        number = String.format("%010d%n", totalFamilyDinner);

        mOneTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(9)));
        mTwoTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(8)));
        mThreeTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(7)));
        mFourTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(6)));
        mFiveTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(5)));
        mSixTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(4)));
        mSevenTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(3)));
        mEightTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(2)));
        mNineTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(1)));
        mTenTotalFamilyDinnerTextView.setText(String.format("%s", number.charAt(0)));

    }


    /**
     * An inner, non-static class: it reads mMapWebView and calls getActivity() on the enclosing
     * fragment, so it relies on the fragment still being attached when its callbacks run.
     */
    class LoadMapUrlTask extends AsyncTask<String, String, Void> {

        /**
         * Created in onPreExecute and dismissed either when the page finishes loading or in one of
         * the catch blocks.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // before any loading begins.
            dialog = new ProgressDialog(
                    getActivity());
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(true);
            // Cancelable, so the user can close it with back before the page finishes.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(String... url) {
            try {
                // Runs on the UI thread because it is reached through publishProgress, which is
                // where WebView methods can be called. JavaScript is enabled before the load
                // because the map page is loaded below.
                mMapWebView.getSettings()
                        .setJavaScriptEnabled(true);
                // A transparent background lets the layout behind the WebView show through until
                // the page draws.
                mMapWebView.setBackgroundColor(Color.TRANSPARENT);
                // The client is set before loadUrl so that both callbacks apply to this load and
                // not to an earlier default handler.
                mMapWebView.setWebViewClient(new WebViewClient() {
                    public void onReceivedError(WebView view,
                                                int errorCode, String description, String failingUrl) {
                        // On a load error the view is replaced with a blank page instead of the
                        // WebView's own error page; the finish of that blank load reaches
                        // onPageFinished, which dismisses the dialog.
                        view.loadUrl("about:blank");
                    }

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Dismissal is tied to the page finishing, not to the task ending, since
                        // doInBackground returns as soon as it has published the URL.
                        dialog.dismiss();
                    }
                });
                // Only the first string is used; initFragment passes exactly one URL.
                mMapWebView.loadUrl(url[0]);
            } catch (Exception e) {
                // If configuring or loading throws, the dialog is closed here so it does not stay
                // on screen.
                e.printStackTrace();
                dialog.dismiss();
            }

        }

        @Override
        protected Void doInBackground(String... url) {
            try {
                // publishProgress posts the same String array to onProgressUpdate on the UI
                // thread, so the task's only job off the main thread is this handoff.
                publishProgress(url);
            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
            }
            // Void result: onPostExecute is not overridden, so nothing else runs when the task
            // ends.
            return null;
        }
    }
}
