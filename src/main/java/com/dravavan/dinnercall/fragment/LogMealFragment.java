/*
 * Lets the user log a meal. They pick a duration from 15 to 75 minutes in steps of 5, a
 * participant count from 2 to 30, and a date from the 1st of the previous month through today,
 * then post it. Each stepper change is also stored in the application object. The activity's save
 * button calls createDinner, which checks the network, packs eight string parameters and runs
 * CreateDinnerNetworkOperation. On success the fragment is replaced by CompleteDinnerFragment and
 * the save controls are hidden. SelectDateFragment returns the picked date through
 * populateSetDate, which it finds in log_meal_content.
 */
package com.dravavan.dinnercall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.CustomActionBarActivity;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.CreateDinnerResponse;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LogMealFragment extends Fragment {

    private TextView mMinTextView;
    private TextView mTimeValTextView;
    private TextView mPeopleNumberValTextView;
    private TextView mDateValueTextView;
    private TextView mText1TextView;
    private TextView mText2TextView;
    private TextView mText3TextView;
    private TextView mDateTextView;
    /**
     * Date the meal is logged for; setDate sets it at startup and after each pick, and
     * createDinner formats it into the request.
     */
    private Date mDinnerDate;

    // Duration & Participants Number
    private int duration = 15;
    /**
     * Starts at 2, the floor the decrement button keeps; the ceiling is 30.
     */
    private int peopleNumber = 2;
    /**
     * Kept from onAttach to reach the support fragment manager, which the support DialogFragment
     * below needs; this platform Fragment's own manager cannot show it.
     */
    private FragmentActivity myContext;


    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log_meal, container, false);

        initFragment(v);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be a FragmentActivity; any other host throws
        // ClassCastException on attach.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    private void initFragment(final View v) {
        mTimeValTextView = (TextView) v.findViewById(R.id.timeValEditText);
        mPeopleNumberValTextView = (TextView) v.findViewById(R.id.peopleNumberValTextView);
        mMinTextView = (TextView) v.findViewById(R.id.minutesTextView);
        mText1TextView = (TextView) v.findViewById(R.id.text1);
        mText2TextView = (TextView) v.findViewById(R.id.text2);
        mText3TextView = (TextView) v.findViewById(R.id.text3);
        mDateValueTextView = (TextView) v.findViewById(R.id.dateValueTextView);
        mDateTextView = (TextView) v.findViewById(R.id.dateTextView);
        
        // The two arrows step the duration by 5 minutes each press.
        ImageView rightButton = (ImageView) v.findViewById(R.id.rightButtonImageView);
        ImageView leftButton = (ImageView) v.findViewById(R.id.leftButtonImageView);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Capped at 75: from 70 a press gives 75, and later presses change nothing; each
                // accepted step is also stored in the application object.
                if (duration < 75) {
                    duration = duration + 5;
                    mTimeValTextView.setText(String.format("%s", duration) );

                    ((GlobalVars) getActivity().getApplication()).setTimerDuration(duration);
                }
            }
        });

 

        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Floor of 15, the starting value, so the duration stays a multiple of 5 between
                // 15 and 75.
                if (duration > 15) {
                    duration = duration - 5;
                    mTimeValTextView.setText(String.format("%s", duration));
                    ((GlobalVars) getActivity().getApplication()).setTimerDuration(duration);
                }
            }
        });

        ImageView peopleNumberRightButton = (ImageView) v.findViewById(R.id.peopleNumberRightButton);
        ImageView peopleNumberLeftButton = (ImageView) v.findViewById(R.id.peopleNumberLeftButton);
        peopleNumberRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Participants rise one at a time up to 30 and are stored in the application
                // object just like the duration.
                if (peopleNumber < 30) {
                    peopleNumber = peopleNumber + 1;
                    mPeopleNumberValTextView.setText(String.format("%s", peopleNumber));
                    ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(peopleNumber);
                }
            }
        });

        peopleNumberLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Never goes below 2.
                if (peopleNumber > 2) {
                    peopleNumber = peopleNumber - 1;
                    mPeopleNumberValTextView.setText(String.format("%s", peopleNumber));
                    ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(peopleNumber);
                }
            }
        });

        // Opens the date picker as a support dialog; the picked date comes back through
        // populateSetDate.
        mDateValueTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(myContext.getSupportFragmentManager(), "DatePicker");
            }
        });
        // Defaults the meal date to now, so a user who never opens the picker logs for today.
        Calendar calendar = Calendar.getInstance();
        setDate(calendar);
        applyCustomFont();

        // Log My Meal
        ImageButton logMealImageButton = (ImageButton) getActivity().findViewById(
                R.id.logMealImageButton);
        // The save button belongs to the activity's layout, not to v, so it is looked up through
        // getActivity(); it must exist there or this line throws.
        logMealImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createDinner();

            }
        });

    }
    
    @SuppressLint("SimpleDateFormat")
    private void createDinner() {
        // Offline, nothing is sent; Retry in the dialog below calls this method again, which
        // checks the network anew.
        if (Service.isNetworkAvailable(getActivity())) {
            // Called before the token is read into params[7].
            Service.refreshToken(getActivity());
            // Positions matter: doInBackground maps index 0 to lat, in order, through index 7 to
            // access_token.
            String[] params = new String[8];
            params[0] = String.format("%s", ((GlobalVars) getActivity().getApplication())
                    .getLatitude());
            params[1] = String.format("%s", ((GlobalVars) getActivity().getApplication())
                    .getLongitude());
            params[2] = String.format("%s", Service.getTimeZone());
            params[3] = String.format("%s", peopleNumber);
            // Held in minutes but sent in seconds: the default 15 becomes 900.
            params[4] = String.format("%s", duration * 60);
            // The question field is sent empty.
            params[5] = "";
            // Gives a four-digit year, two-digit month and two-digit day joined by slashes; the
            // English locale keeps the digits ASCII.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd",
                    Locale.ENGLISH);
            String date = simpleDateFormat.format(mDinnerDate);
            params[6] = date;
            params[7] = ((GlobalVars) getActivity().getApplication()).getAccessToken();
            CreateDinnerNetworkOperation networkTask = new CreateDinnerNetworkOperation();
            
            // Runs the post on a background thread; this method returns at once.
            networkTask.execute(params);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Unable to connect to DinnerCall")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            createDinner();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).create().show();
        }
    }

    /**
     * Posts the meal off the main thread, shows a progress dialog meanwhile, and acts on the
     * response code.
     */
    private class CreateDinnerNetworkOperation extends AsyncTask<String, String, Integer> {
        private ProgressDialog mProgressDialog;
        private String mReceivedData;
        // Read on the main thread: the fragment may have left its activity before the request runs.
        private final GlobalVars mApplication = (GlobalVars) getActivity().getApplication();

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected Integer doInBackground(String... params) {
            // The endpoint is the application's base URL with log_family_dinner appended.
            String url = String.format("%s%s",
                    mApplication.getBaseURL(),
                    "log_family_dinner");
            HashMap<String, String> postRequestParameters = new HashMap<String, String>();
            postRequestParameters.put("lat", params[0]);
            postRequestParameters.put("lng", params[1]);
            postRequestParameters.put("time_zone", params[2]);
            postRequestParameters.put("participants", params[3]);
            postRequestParameters.put("time", params[4]);
            postRequestParameters.put("question", params[5]);
            postRequestParameters.put("date", params[6]);
            postRequestParameters.put("access_token", params[7]);
            Response response = null;
            try {
                response = NetworkHelper.performPostHttpsCall(mApplication, url,
                        postRequestParameters);
            } catch (Exception e) {
                // Any failure becomes an empty response with code 0, which onPostExecute sends to
                // the error toast.
                response = new Response("", 0);
            }
            // The body is kept in a field for onPostExecute; only the code is passed through the
            // task.
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            // A screen left while the request ran has taken its dialog with it.
            if (getActivity() == null)
                return;
            mProgressDialog.dismiss();
            // Only 200 can succeed; every other code, including the 0 from a failed call, shows
            // the same toast.
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        // Using Gson module to parse json data
                        CreateDinnerResponse createDinnerResponse = gson.fromJson(mReceivedData,
                                CreateDinnerResponse.class);

                        // A body Gson cannot parse, or an empty one that yields null, throws here
                        // and lands in the catch below.
                        if (createDinnerResponse.isSuccess()) {

                            // Passes the duration in minutes, not the seconds sent to the server,
                            // plus the participant count, both as strings.
                            CompleteDinnerFragment fragment = new CompleteDinnerFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("time",
                                    String.format("%s", duration));
                            bundle.putString("peopleNumber",
                                    String.format("%s", peopleNumber));
                            fragment.setArguments(bundle);
                            // Replaces this fragment in log_meal_content, so later lookups by that
                            // id no longer find a LogMealFragment.
                            Service.replaceFragment((CustomActionBarActivity) getActivity(),
                                    R.id.log_meal_content, fragment);
                            // Hide the save button and its text
                            getActivity().findViewById(R.id.logMealImageButton).setVisibility(
                                    View.GONE);
                            getActivity().findViewById(R.id.logMyMealTextView).setVisibility(
                                    View.GONE);
                        } else {
                            Toast.makeText(getActivity(), "An error occurred, try again!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "An error occurred, try again!", Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;

                default:
                    // Some error has occurred
                    Toast.makeText(getActivity(), "An error occurred, try again!", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    }

    private void setDate(Calendar calendar) {
        // Keeps the full timestamp, including the time of day; only the date part is sent.
        mDinnerDate = calendar.getTime();
        // The display uses the full English month name, and dd pads the day, so the fifth shows as
        // 05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        String date = simpleDateFormat.format(calendar.getTime());
        mDateValueTextView.setText(date);
    }

    /**
     * In minutes, always between 15 and 75.
     */
    public int getDuration() {
        return duration;
    }

    // Applying fonts
    private void applyCustomFont() {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mText2TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mText3TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mTimeValTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Helvetica Bold.ttf"));
        mMinTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Bold.ttf"));
        mDateValueTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Bold.ttf"));
        mDateTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf"));
        mPeopleNumberValTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Helvetica Bold.ttf"));

    }

    /**
     * month is zero-based, as DatePicker reports it; the time of day stays that of this call.
     */
    public void populateSetDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setDate(calendar);
    }

    /**
     * Static, as the support FragmentManager requires of the fragments it shows; onDateSet reaches
     * populateSetDate through the log meal fragment shown in the activity.
     */
    @SuppressLint("ValidFragment")
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Once yy, mm and dd are read, this calendar serves only as the upper bound.
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.HOUR is the 12-hour field, so the AM/PM half stays as it is; either way the
            // max date falls on today.
            calendar.set(Calendar.HOUR, 11);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

            // Example: on any day of a month, the earliest date that can be picked becomes the 1st
            // of the previous month.
            Calendar minDateCalendar = Calendar.getInstance();
            minDateCalendar.add(Calendar.MONTH, -1); // one month before is minimum
            // The day is set after the month shift, so a shift that clamps the day, as from a
            // 31st, still ends on the 1st.
            minDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
            datePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());

            return datePickerDialog;
        }

        /**
         * Finds the host through the activity's platform fragment manager by container id; a
         * LogMealFragment must still sit there, or the cast fails.
         */
        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            ((LogMealFragment) getActivity().getFragmentManager().findFragmentById(R.id.log_meal_content)).populateSetDate(yy, mm, dd);
        }
    }

}
