package com.dravavan.dinnercall.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.dravavan.dinnercall.R;

/**
 * Base activity that shows a "No internet connection" banner just below the status bar while the
 * Wi-Fi supplicant reports disconnected, and slides it away when it reconnects.
 */
public class CustomActionBarActivity extends AppCompatActivity {

    public TextView mMessage;
    private static final int[] ACTION_BAR_SIZE = new int[] {android.R.attr.actionBarSize};
    private boolean mBroadcastRegistered;



    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Show or remove the loading page
            if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // A missing extra counts as disconnected, so the banner is shown.
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (connected) {
                    removeLoadingMessage(true);
                }
                else
                {
                    showLoadingMessage();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Adds a layer to notify when internet connection is lost or back
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // Receiver callbacks run on the main thread, so they can touch mMessage and the window
        // manager directly.
        registerReceiver(mMessageReceiver, intentfilter);
        mBroadcastRegistered = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration made in every onResume.
        unregisterReceiver(mMessageReceiver);
        mBroadcastRegistered = false;
    }


    //Show the "no internet connection" message
    protected void showLoadingMessage() {
        // Adding a view that is already attached makes the window manager throw, so any current
        // banner is dropped first. This also nulls mMessage, so a fresh view is inflated below.
        removeLoadingMessage();
        if(mMessage==null){
            mMessage = (TextView) getLayoutInflater().inflate(R.layout.action_bar_notification_layout, null);
            mMessage.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
            mMessage.setText("No internet connection");
            mMessage.getBackground().setAlpha(240);
        }
        getWindowManager().addView(mMessage, getActionBarLayoutParams());

        // If this TextView is measured during the same layout pass where it is added to the
        // window, getHeight will return 0 here, since no measurement pass has been
        // executed yet.
        // Use an onGlobalLayoutListener to get called when the layout pass completes.
        mMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = mMessage.getHeight();
                // Removed on the first call so the slide-in runs once per add, not on every later
                // layout pass.
                mMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Slides down from fully hidden above its slot (-h) to its place over 3 seconds.
                ObjectAnimator oa = ObjectAnimator.ofFloat(mMessage, "translationY", -h, 0);
                oa.setDuration(3000);
                oa.start();
            }
        });
    }

    //Remove the message without animation
    private void removeLoadingMessage()
    {
        // A view with no window token is not attached, and removeViewImmediate would throw for it.
        if (mMessage != null && mMessage.getWindowToken() !=null) {
            getWindowManager().removeViewImmediate(mMessage);
            mMessage = null;
        }
    }

    //Remove the message, optionally sliding it out at the screen top
    private void removeLoadingMessage(boolean animate)
    {
        if (mMessage != null && mMessage.getWindowToken() != null) {
            if (animate == false) {
                getWindowManager().removeViewImmediate(mMessage);
                mMessage = null;
            } else {
                // Slides up by its own height over 3 seconds. The view stays attached, and
                // mMessage stays set, until the animation ends. By then the banner may have been
                // removed already, or replaced by a new one, which is left in place.
                final TextView message = mMessage;
                int h = mMessage.getHeight();
                ObjectAnimator oa = ObjectAnimator.ofFloat(mMessage, "translationY", 0, -h);
                oa.setDuration(3000);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (message.getWindowToken() != null)
                            getWindowManager().removeViewImmediate(message);
                        if (mMessage == message)
                            mMessage = null;
                    }
                });
                oa.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mBroadcastRegistered)
            unregisterReceiver(mMessageReceiver);
        // Removes the banner so the window manager does not keep a view of a destroyed activity.
        if (mMessage != null) getWindowManager().removeViewImmediate(mMessage);

    }

    private WindowManager.LayoutParams getActionBarLayoutParams() {

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the status bar height, so the banner sits right under
        // it.
        int statusBarHeight = rect.top;

        TypedArray ta = obtainStyledAttributes(ACTION_BAR_SIZE);
        // Falls back to 0 px when the theme has no actionBarSize, which gives a zero-height
        // banner.
        int actionBarHeight = ta.getDimensionPixelSize(0, 0);
        ta.recycle();

        // FLAG_NOT_FOCUSABLE keeps key input with the activity window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,     //width
                actionBarHeight,                                                  //height
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,    //type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,                          //flags
                PixelFormat.TRANSLUCENT);                                               //format

        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = statusBarHeight;

        return params;
    }
}
