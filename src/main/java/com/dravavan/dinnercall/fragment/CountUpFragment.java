/*
 * Runs the in-dinner count-up screen: the first time a view is created it saves the current time
 * as the session start in the application object and schedules an exact wake-up broadcast for
 * start plus the timer duration. In onResume, elapsed time is recomputed from that saved start,
 * and then a handler Runnable ticks once a second. Each tick advances elapsed time by 1000 ms,
 * updates the mm:ss title and the semicircle bar's clipping, and stores whole seconds back on the
 * application; onPause stops the ticks. Previous and next arrows step a shared question index and
 * show that question, and the activity's track label is switched to "Done".
 */
package com.dravavan.dinnercall.fragment;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.widget.SemiCircleProgressBarView;
import com.dravavan.dinnercall.receiver.CountUpAlarmReceiver;

import java.util.Calendar;

public class CountUpFragment extends Fragment {

    private SemiCircleProgressBarView mSemiCircleProgressBarView;
    private SemiCircleProgressBarView mSemiCircleProgressBarView1;
    private TextView mCountDownTitle,mQuestionTextView,mText1TextView;
    private Handler mHandler = new Handler();
    /**
     * Milliseconds since the saved start time, kept as a float so getValue and the tick can divide
     * it without integer truncation.
     */
    private float elapsedMillis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_count_up, container, false);
        initFragment(v);

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    private void stopTimer() {
        mHandler.removeCallbacks(updateTimerMethod);
    }

    private void startTimer() {
        mHandler.post(updateTimerMethod);
    }

    /**
     * Save the start time and schedule the alarm for the end of the timer.
     * @param c start time
     */
    private void startAlarm(Calendar c) {

        //set the alarm start hour
        ((GlobalVars)getActivity().getApplication()).setStartTime(c.getTime().getTime());

        //start alarm counting
        long startTime = ((GlobalVars)getActivity().getApplication()).getStartTime();
        // The duration is in minutes, so it becomes milliseconds here; for example, a 20 minute
        // duration places the alarm 1,200,000 ms after the start.
        Long alarmTime = startTime + ((GlobalVars)getActivity().getApplication()).getTimerDuration() * 60 * 1000;

        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), CountUpAlarmReceiver.class);
        // Request code 0 with no flags yields the same PendingIntent for this receiver each time,
        // so scheduling again replaces the earlier alarm rather than adding a second one.
        alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);

        // From KitKat on, set() may be delivered inexactly, so setExact keeps the end-of-timer
        // broadcast at the computed moment; RTC_WAKEUP wakes the device for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        }
    }

    private void initFragment(View v)
    {

        long currentTime = System.currentTimeMillis();

        //if there is no saved start time
        if(((GlobalVars)getActivity().getApplication()).getStartTime() == null) {

            Calendar time = Calendar.getInstance();
            startAlarm(time);

            elapsedMillis = 0;
        }
        else {
            long startTime = ((GlobalVars) getActivity().getApplication()).getStartTime();
            elapsedMillis = currentTime - startTime;
        }

        mCountDownTitle = (TextView) v.findViewById(R.id.countDownTitle);

        mQuestionTextView = (TextView) v.findViewById(R.id.question);

        mText1TextView = (TextView) v.findViewById(R.id.text1);

        ImageView previousImageView = (ImageView) v.findViewById(R.id.previous_button);

        ImageView nextImageView = (ImageView) v.findViewById(R.id.next_button);

        previousImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = ((GlobalVars)getActivity().getApplication()).getQuestionIndex();

                if(position > 0) {
                    position--;
                    mQuestionTextView.setText(((GlobalVars) getActivity().getApplication()).getQuestions().get(position).getQuestion());
                    ((GlobalVars)getActivity().getApplication()).setQuestionIndex(position);
                }
            }
        });

        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = ((GlobalVars)getActivity().getApplication()).getQuestionIndex();

                // The upper bound is fixed, so next stops at index 4 and only questions 0 to 4 can
                // be reached with the arrows.
                if(position < 4) {
                    position++;
                    mQuestionTextView.setText(((GlobalVars) getActivity().getApplication()).getQuestions().get(position).getQuestion());
                    ((GlobalVars)getActivity().getApplication()).setQuestionIndex(position);
                }
            }
        });

        final ImageView img1= (ImageView) v.findViewById(R.id.imageView1);

        final ImageView img2= (ImageView) v.findViewById(R.id.imageView2);

        img1.measure(0, 0);
        img2.measure(0, 0);

        mSemiCircleProgressBarView1 = (SemiCircleProgressBarView) v.findViewById(R.id.progress1);
        mSemiCircleProgressBarView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mSemiCircleProgressBarView = (SemiCircleProgressBarView) v.findViewById(R.id.progress2);
        mSemiCircleProgressBarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ViewTreeObserver vto = img1.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so this bar is set up once, on the first
                // layout pass when img1 has its size, and it is drawn fully at 100.
                img1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mSemiCircleProgressBarView1.initializeImage(img1);
                mSemiCircleProgressBarView1.setClipping(100);
            }
        });

        ViewTreeObserver vto2 = img2.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    img2.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    mSemiCircleProgressBarView.initializeImage(img2);
                    // The second bar and the title are set from the current elapsed time straight
                    // away, so they show the right state before the first tick arrives.
                    mSemiCircleProgressBarView.setClipping(getValue());

                    // Example: 125,000 ms gives 125 seconds, that is 2 minutes and 5 remaining
                    // seconds, shown as "02:05".
                    int seconds = (int) (elapsedMillis / 1000F);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;

                    mCountDownTitle.setText("" + String.format("%02d", minutes)
                            + ":" + String.format("%02d", seconds));
                }
                catch(Exception e)
                {
                }
            }
        });


        // The question comes from the shared index, so the screen reopens on whichever question
        // the arrows last selected.
        int position = ((GlobalVars)getActivity().getApplication()).getQuestionIndex();
        mQuestionTextView.setText(((GlobalVars)getActivity().getApplication()).getQuestions().get(position).getQuestion());

        applyCustomFont();

        //update label because of new fragment
        TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
        ((GlobalVars)getActivity().getApplication()).setFragmentNumber(5);
        myLabel.setText("Done");

    }

    /**
     * Posted at once by startTimer and then reposted every 1000 ms on the main thread, until
     * stopTimer removes it in onPause.
     */
    private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            generateCircle();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * draw circle
     */
    private void generateCircle() {

        // Ticks that come before the bar's clipping path exists change nothing, and elapsed time
        // does not advance during them.
        if (mSemiCircleProgressBarView.mClippingPath != null) {

            int seconds = (int) (elapsedMillis / 1000F);

            int minutes = seconds / 60;

            ((GlobalVars)getActivity().getApplication()).setCurrentTime((long) elapsedMillis / 1000L);

            seconds = seconds % 60;

            mCountDownTitle.setText("" + String.format("%02d", minutes)
                    + ":" + String.format("%02d", seconds));

            // Title and bar show the value as it stood at the start of this tick; the 1000 ms
            // increment below appears on the next one.
            mSemiCircleProgressBarView.setClipping(getValue());

            // Elapsed time advances by a fixed 1000 ms per tick and is re-read from the clock when
            // the view is created and on each resume.
            elapsedMillis += 1000;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // onCreateView comes before onResume, so a start time has already been saved by the time
        // it is read below.
        super.onResume();
        // The time spent away is caught up before the ticks start again.
        elapsedMillis = System.currentTimeMillis() - ((GlobalVars) getActivity().getApplication()).getStartTime();
        startTimer();
    }

    /**
     * Get percentage value
     * @return float value
     */

    private float getValue()
    {
        // Share of the duration elapsed, in percent: elapsed seconds over duration seconds, times
        // 100. For example, 90,000 ms of a 15 minute timer gives 90 / 900 * 100 = 10. Values past
        // the duration go above 100, since nothing caps them.
        return ((elapsedMillis /1000F)/(((GlobalVars)getActivity().getApplication()).getTimerDuration() * 60F))*100;
    }

    private void applyCustomFont()
    {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mQuestionTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mCountDownTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Helvetica Bold.ttf"));
    }
}
