/*
 * Runs an account-settings screen that fills its views from shared preferences, sends each change
 * to the server through small AsyncTask subclasses, and writes the new value back to preferences
 * only after the server reports success. Text fields save when they lose focus, comparing their
 * text with a snapshot taken when they gained focus; a zip code is first checked with a GET
 * request before it is posted. Toggle buttons store their current drawable id as the view tag, and
 * click handlers compare that tag to learn the state. The daily reminder is kept as an HHMM
 * string, rescheduled through AlarmManager on each change and sent to the server in onDestroy,
 * while photo, Facebook and Twitter results all come back through onActivityResult.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.MultipartUtility;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.RealPathUtil;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.twitter.UpdateTwitterUserInfo;
import com.dravavan.dinnercall.helper.widget.EditTextBackEvent;
import com.dravavan.dinnercall.helper.widget.RoundedImageView;
import com.dravavan.dinnercall.model.AccountFacebookModel;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.SuccessResponseModel;
import com.dravavan.dinnercall.model.ZipCodeResponseModel;
import com.dravavan.dinnercall.receiver.ReminderAlarmReceiver;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

/**
 * Holds view references, the text snapshots used to detect edits, and the current search radius
 * and reminder time. Most state is touched only on the UI thread, but mBaseURL and userPhoto are
 * also read inside doInBackground of the nested tasks.
 */
public class EditAccountActivity extends CustomActionBarActivity {

    /**
     * Labels and headings that receive their typefaces in applyCustomFont.
     */
    private TextView mFacebookShareTxtV, mTwitterShareTxtV, mSearchRadiusTextView, mZipCodeTextView, mPhoneNumberTextView, mEmailTextView, mMilesTextView,
            mValTextView, mPmTextView, mToolBarTitle, mConnectedSocialAccountsTextView, mBfdSettingsTextView, mProfileSettingsTextView;
    /**
     * Editable profile fields; each is given this activity through setActivity and a focus
     * listener that saves the field when focus leaves it.
     */
    private EditTextBackEvent mFirstNameEditText, mLastNameEditText, mZipCodeEditText, mPhoneNumberEditText;
    /**
     * mEmailEditText is disabled in initActivity, so the email is shown but cannot be changed on
     * this screen.
     */
    private TextView mEmailEditText, mConversationStartersTextView, mNotificationSettingsTextView;
    /**
     * Image buttons act as two-state toggles; their state is the drawable id kept in the view tag
     * by changeButtonBackground.
     */
    private ImageButton mFacebookImageButton, mTwitterImageButton, mConversationStartersImageButton, mNotificationSettingsImageButton;
    private Spinner mSearchRadiusSpinner;
    private String mBaseURL;
    /**
     * mSearchRadius holds the latest spinner choice and is written to preferences only when the
     * server accepts it; mReminderTime is the reminder as an HHMM integer, for example 1745, and 0
     * while the reminder is off.
     */
    private int mSearchRadius, mReminderTime;
    private RoundedImageView mProfileFormImageView;
    private LinearLayout mMainLayout, mDailyRemainderLayout;
    private ScrollView mScrollView;
    /**
     * Drawable ids that double as state values: changeButtonBackground stores the chosen id in the
     * button's tag, and handlers compare the tag against these ids to decide whether a toggle is
     * checked.
     */
    private int mCheckedTwitterBackground = R.drawable.ic_twitter_radio_button_checked,
            mUnCheckedFBBackground = R.drawable.ic_fb_radio_button, mCheckedFBBackground = R.drawable.ic_fb_radio_button_checked,
            mUnCheckedTwitterBackground = R.drawable.ic_twitter_radio_button, mCheckedRedBackground = R.drawable.ic_red_radio_button_checked,
            mUnCheckedRedBackground = R.drawable.ic_red_radio_button, mUnCheckedNotificationBackground = R.drawable.ic_grey_radio_button,
            mCheckedNotificationBackground = R.drawable.ic_grey_radio_button_checked;
    /**
     * Request code for the picture chooser; onActivityResult handles the photo only when this code
     * comes back with RESULT_OK.
     */
    private int PICTURE_REQUEST_CODE = 1900;

    /**
     * The four Temp fields are the text each field had when it gained focus; they decide whether a
     * save is needed and are restored on cancel or failure. mCurrentPhotoPath is the empty camera
     * file made by createImageFile.
     */
    private String mFirstNameTemp, mLastNameTemp, mMobileNumberTemp, mZipCodeTemp, mRealPath, mCurrentPhotoPath;
    /**
     * Created only when a Facebook login starts, so it stays null until then and onActivityResult
     * checks it before forwarding.
     */
    private CallbackManager mCallbackManager;
    /**
     * One auth client for the activity's life; onActivityResult hands every result to it so the
     * Twitter login can finish.
     */
    final TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    private ImageView mProgressImageView, rightButton, leftButton;
    /**
     * Search-radius choices shown in the spinner; a spinner position indexes this array, so
     * position 2 sends "30" to the server.
     */
    final Integer[] mItems = new Integer[]{10, 20, 30, 40, 50};
    /**
     * It is public and is only ever set false in this class; while it is true the four focus-loss
     * handlers skip their save.
     */
    public boolean mIsKeyBoardClosed;
    /**
     * Bounds of the reminder range in HHMM form, so 1700 is 17:00 and 1900 is 19:00; the left and
     * right buttons move the time only within them.
     */
    static final int START_HOUR = 1700, END_HOUR = 1900;
    /**
     * Registered in onResume and unregistered in onPause, so it only hears broadcasts while the
     * screen is in the foreground.
     */
    private EditAccountActivityReceiver mReceiver;
    /**
     * Request code for asking camera and storage permission together; onRequestPermissionsResult
     * matches it.
     */
    private static final int STORAGE_CAMERA_REQUEST = 1331;


    /**
     * Sends the saved reminder time to the server each time the activity is destroyed, so toggles
     * and minute steps made on this screen reach the server once. The token is refreshed before it
     * is read, the same order used before the other requests here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Service.refreshToken(this);
        String[] params = {Service.getFromSharedPreferences(this, "reminder_time"), ((GlobalVars) getApplication()).getAccessToken()};
        UpdateDailyRemainder networkTask = new UpdateDailyRemainder();
        networkTask.execute(params);
    }

    /**
     * Opens the picture chooser only when both permissions were granted, read in the order they
     * were requested: camera, then storage. A denial of either one, or an interrupted request that
     * returns empty arrays, leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_CAMERA_REQUEST: {
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Schedules ReminderAlarmReceiver for the next time the clock reads hour:minute. Seconds are
     * zeroed but milliseconds are kept from now. Called at 18:00 with 17:30, the time has passed,
     * so the alarm is set for 17:30 tomorrow. The PendingIntent is always built with request code
     * 0 and the same intent, so AlarmManager replaces any alarm this method set earlier instead of
     * adding a second one.
     */
    private void startAlarm(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // A time that has already passed today is scheduled for tomorrow
        if (!calendar.after(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, ReminderAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // From API 19 the alarm fires once at the exact time; older versions get an alarm that
        // repeats each day from the same start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Countly's onStart and onStop are called in pairs so its session tracking matches the time
     * this screen is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    /**
     * Toggles the daily reminder. Turning it on first calls selectDailyRemainderButton, which
     * stores a valid time (1700 if none was set); that is why the preference can be read and
     * parsed right after. Any earlier alarm is cancelled, the time is parsed and shown, and a new
     * alarm is set. Turning it off stores "0" and cancels the alarm.
     */
    private View.OnClickListener dailyRemainderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((Integer) mNotificationSettingsImageButton.getTag() == mUnCheckedNotificationBackground) {
                selectDailyRemainderButton();
                Service.cancelAlarm(EditAccountActivity.this, ReminderAlarmReceiver.class);
                String remainder = Service.getFromSharedPreferences(EditAccountActivity.this, "reminder_time");
                // The first two characters are the hour and the rest the minutes: "1745" gives 17
                // and 45, and the label shows hour minus 12, so "5:45".
                int hour = Integer.parseInt(remainder.substring(0, 2));
                int min = Integer.parseInt(remainder.substring(2, remainder.length()));
                mValTextView.setText(String.format("%s:%02d", hour - 12, min));

                startAlarm(hour, min);
            } else {
                deselectDailyRemainderButton();
                Service.cancelAlarm(EditAccountActivity.this, ReminderAlarmReceiver.class);
            }
        }
    };

    /**
     * mSearchRadius is set before the task starts because UpdateSearchRadius saves this field, not
     * the value it sent, once the server answers.
     */
    private AdapterView.OnItemSelectedListener searchRadiusSelectEvent = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSearchRadius = mItems[position];

            Service.refreshToken(EditAccountActivity.this);
            String[] params = {String.format("%s", mItems[position]), ((GlobalVars) getApplication()).getAccessToken()};
            UpdateSearchRadius networkTask = new UpdateSearchRadius();
            networkTask.execute(params);
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Acts only while the button is unchecked, so tapping a linked account does nothing; the
     * button is unchecked again only by a failed login or by EditAccountActivityReceiver.
     */
    private View.OnClickListener facebookImageButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((Integer) mFacebookImageButton.getTag()) != mCheckedFBBackground)
                selectFacebookButton();
        }
    };

    /**
     * Acts only while unchecked; nothing on this screen unlinks a Twitter account.
     */
    private View.OnClickListener twitterImageButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((Integer) mTwitterImageButton.getTag()) != mCheckedTwitterBackground)
                selectTwitterButton();
        }
    };

    private View.OnClickListener conversationStartersClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateConversationStarters();
        }
    };

    /**
     * Opens the chooser straight away when camera and storage permission are both held; otherwise
     * asks for both and lets onRequestPermissionsResult continue. Storage is needed because
     * createImageFile writes into the shared Pictures directory.
     */
    private final View.OnClickListener profilePicture = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActivityCompat.checkSelfPermission(EditAccountActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(EditAccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                ActivityCompat.requestPermissions(EditAccountActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_CAMERA_REQUEST);
            }
        }
    };

    /**
     * Gaining focus takes a snapshot of the text and clears mIsKeyBoardClosed. Losing focus saves
     * through updateFirstName only if the text changed; otherwise it just moves the last-name
     * caret to the end of its text. The caret move does not move focus.
     */
    private View.OnFocusChangeListener updateFirstNameEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && !mIsKeyBoardClosed) {
                if (!mFirstNameTemp.equals(mFirstNameEditText.getText().toString()))
                    updateFirstName();
                else {
                    mLastNameEditText.setSelection(mLastNameEditText.getText().length());
                }
            } else if (hasFocus) {
                mFirstNameTemp = mFirstNameEditText.getText().toString();
                mIsKeyBoardClosed = false;
            }
        }
    };

    /**
     * Same pattern as the first-name listener, with the phone field's caret moved to its end.
     */
    private View.OnFocusChangeListener updateLastNameEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && !mIsKeyBoardClosed) {
                if (!mLastNameTemp.equals(mLastNameEditText.getText().toString()))
                    updateLastName();
                else {
                    mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                }
            } else if (hasFocus) {
                mLastNameTemp = mLastNameEditText.getText().toString();
                mIsKeyBoardClosed = false;
            }
        }
    };

    /**
     * Same pattern again; an unchanged phone number moves the zip field's caret to its end.
     */
    private View.OnFocusChangeListener updatePhoneNumberEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && !mIsKeyBoardClosed) {
                if (!mMobileNumberTemp.equals(mPhoneNumberEditText.getText().toString()))
                    updatePhoneNumber();
                else {
                    mZipCodeEditText.setSelection(mZipCodeEditText.getText().length());
                }
            } else if (hasFocus) {
                mMobileNumberTemp = mPhoneNumberEditText.getText().toString();
                mIsKeyBoardClosed = false;
            }
        }
    };

    /**
     * An unchanged zip code goes straight to the next step, focusing the radius spinner, opening
     * its dropdown and hiding the keyboard, the same step UpdateFieldsNetworkOperation takes after
     * a zip code is saved.
     */
    private View.OnFocusChangeListener updateZipCodeEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && !mIsKeyBoardClosed) {
                if (!mZipCodeTemp.equals(mZipCodeEditText.getText().toString()))
                    updateZipCode();
                else {
                    mSearchRadiusSpinner.requestFocus();
                    mSearchRadiusSpinner.performClick();
                    hideSoftKeyboard();
                }
            } else if (hasFocus) {
                mZipCodeTemp = mZipCodeEditText.getText().toString();
                mIsKeyBoardClosed = false;
            }
        }
    };

    /**
     * Moves the reminder five minutes earlier, only while the reminder is on and the saved time is
     * above 1700 and at most 1900. The new time is saved to preferences, copied into
     * mReminderTime, used for a new alarm and shown in the label. Example: "1800" becomes 17:55,
     * saved as "1755" and shown as "5:55"; "1700" is refused by isInRangeDown, so 17:00 is the
     * lower stop.
     */
    private View.OnClickListener leftButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((Integer) mNotificationSettingsImageButton.getTag() == mCheckedNotificationBackground) {
                String remainder = Service.getFromSharedPreferences(EditAccountActivity.this, "reminder_time");
                if (isInRangeDown(Integer.parseInt(remainder), START_HOUR, END_HOUR)) {
                    int hour = Integer.parseInt(remainder.substring(0, 2));
                    // When the third character is "0" only the fourth is parsed: "1705" gives 5
                    // and "1745" gives 45, the same results a two-digit parse gives.
                    int min = remainder.substring(2, 3).equals("0") ? Integer.parseInt(remainder.substring(3, 4)) : Integer.parseInt(remainder.substring(2, remainder.length()));

                    Date d = new Date();
                    d.setHours(hour);
                    d.setMinutes(min);

                    // The minute step is done with Calendar so the hour rolls over: 18:00 minus 5
                    // minutes is 17:55, not 18:-5. Only the hour and minute of the result are used
                    // afterwards.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    cal.add(Calendar.MINUTE, -5);
                    d = cal.getTime();
                    saveReminderTime(String.format("%s%02d", d.getHours(), d.getMinutes()));
                    mReminderTime = Integer.parseInt(String.format("%s%02d", d.getHours(), d.getMinutes()));
                    startAlarm(d.getHours(), d.getMinutes());
                    mValTextView.setText(String.format("%s:%02d", d.getHours() - 12, d.getMinutes()));
                }
            }
        }
    };

    /**
     * Mirror of the left button, moving the time five minutes later while the saved time is at
     * least 1700 and below 1900. "1855" becomes "1900"; "1900" is refused by isInRangeUp, so 19:00
     * is the upper stop.
     */
    private View.OnClickListener rightButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((Integer) mNotificationSettingsImageButton.getTag() == mCheckedNotificationBackground) {
                String remainder = Service.getFromSharedPreferences(EditAccountActivity.this, "reminder_time");
                if (isInRangeUp(Integer.parseInt(remainder), START_HOUR, END_HOUR)) {
                    int hour = Integer.parseInt(remainder.substring(0, 2));
                    int min = remainder.substring(2, 3).equals("0") ? Integer.parseInt(remainder.substring(3, 4)) : Integer.parseInt(remainder.substring(2, remainder.length()));

                    Date d = new Date();
                    d.setHours(hour);
                    d.setMinutes(min);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    cal.add(Calendar.MINUTE, 5);
                    d = cal.getTime();
                    saveReminderTime(String.format("%s%02d", d.getHours(), d.getMinutes()));
                    mReminderTime = Integer.parseInt(String.format("%s%02d", d.getHours(), d.getMinutes()));
                    startAlarm(d.getHours(), d.getMinutes());
                    mValTextView.setText(String.format("%s:%02d", d.getHours() - 12, d.getMinutes()));
                }
            }
        }
    };

    /**
     * The Facebook SDK is initialised before initActivity, which reads the current Facebook access
     * token through checkFacebookAccount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_edit_account);

        initActivity();
    }

    /**
     * Binds every view, fills the fields from preferences, attaches the listeners, chooses the
     * profile image, sets each toggle from its saved state and restores the spinner selection. The
     * toggle checks also set the tags that the click handlers later read.
     */
    private void initActivity() {
        Service.recordView("Edit Account Settings Screen", this);
        mBaseURL = ((GlobalVars) getApplication()).getBaseURL();
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDailyRemainderLayout = (LinearLayout) findViewById(R.id.dailyRemainderLayout);
        mFirstNameEditText = (EditTextBackEvent) findViewById(R.id.firstNameEditText);
        mLastNameEditText = (EditTextBackEvent) findViewById(R.id.lastNameEditText);
        mZipCodeEditText = (EditTextBackEvent) findViewById(R.id.zipCodeEditText);
        mPhoneNumberEditText = (EditTextBackEvent) findViewById(R.id.phoneNumberEditText);
        mEmailEditText = (TextView) findViewById(R.id.emailEditText);
        mZipCodeTextView = (TextView) findViewById(R.id.zipCodeTextView);
        mPhoneNumberTextView = (TextView) findViewById(R.id.mobileTextView);
        mEmailTextView = (TextView) findViewById(R.id.emailTextView);
        mConversationStartersTextView = (TextView) findViewById(R.id.conversationStartersTextView);
        mFacebookShareTxtV = (TextView) findViewById(R.id.facebookShareTextView);
        mTwitterShareTxtV = (TextView) findViewById(R.id.twitterShareTextView);
        mFacebookImageButton = (ImageButton) findViewById(R.id.facebookShareImageButton);
        mTwitterImageButton = (ImageButton) findViewById(R.id.twitterShareImageButton);
        mConversationStartersImageButton = (ImageButton) findViewById(R.id.conversationStartersImageButton);
        mSearchRadiusTextView = (TextView) findViewById(R.id.searchRadiusTextView);
        mMilesTextView = (TextView) findViewById(R.id.milesTextView);
        mSearchRadiusSpinner = (Spinner) findViewById(R.id.spinner);
        mProfileFormImageView = (RoundedImageView) findViewById(R.id.profileImageView);
        mMainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mNotificationSettingsImageButton = (ImageButton) findViewById(R.id.notificationSettingsImageButton);
        mValTextView = (TextView) findViewById(R.id.valEditText);
        rightButton = (ImageView) findViewById(R.id.rightButtonImageView);
        leftButton = (ImageView) findViewById(R.id.leftButtonImageView);
        mProgressImageView = (ImageView) findViewById(R.id.progressImageView);
        mConnectedSocialAccountsTextView = (TextView) findViewById(R.id.connectedSocialAccountsTextView);
        mBfdSettingsTextView = (TextView) findViewById(R.id.bfdSettingsTextView);
        mProfileSettingsTextView = (TextView) findViewById(R.id.profileSettingsTextView);
        mNotificationSettingsTextView = (TextView) findViewById(R.id.notificationSettingsTextView);
        mPmTextView = (TextView) findViewById(R.id.pmTextView);


        // The progress view starts hidden; UpdateFieldsNetworkOperation starts the animation only
        // when it finds the view GONE.
        mProgressImageView.setVisibility(View.GONE);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText("Edit Account");
        toolbar.findViewById(R.id.backTitleTextView).setVisibility(View.GONE);
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);
        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mEmailEditText.setEnabled(false);
        mFirstNameEditText.setText(Service.getFromSharedPreferences(this, "first_name"));
        mFirstNameEditText.setActivity(this);
        mLastNameEditText.setText(Service.getFromSharedPreferences(this, "last_name"));
        mLastNameEditText.setActivity(this);
        mEmailEditText.setText(Service.getFromSharedPreferences(this, "user_email"));
        mPhoneNumberEditText.setText(Service.getFromSharedPreferences(this, "phone"));
        mPhoneNumberEditText.setActivity(this);
        // A stored zip code of "0" is shown as an empty field, so the user sees no value and the
        // snapshot taken on focus is "".
        String zipCode = Service.getFromSharedPreferences(this, "zip_code");
        if (zipCode.equals("0"))
            mZipCodeEditText.setText("");
        else
            mZipCodeEditText.setText(zipCode);
        mZipCodeEditText.setActivity(this);

        applyCustomFont();

        // Keeps the keyboard hidden when the screen opens, so no field starts in editing mode.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mFirstNameEditText.setOnFocusChangeListener(updateFirstNameEvent);
        mLastNameEditText.setOnFocusChangeListener(updateLastNameEvent);
        mPhoneNumberEditText.setOnFocusChangeListener(updatePhoneNumberEvent);
        mZipCodeEditText.setOnFocusChangeListener(updateZipCodeEvent);
        mConversationStartersImageButton.setOnClickListener(conversationStartersClick);
        mFacebookImageButton.setOnClickListener(facebookImageButtonClick);
        mTwitterImageButton.setOnClickListener(twitterImageButtonClick);
        mProfileFormImageView.setOnClickListener(profilePicture);
        mNotificationSettingsImageButton.setOnClickListener(dailyRemainderClick);

        // Picks one of three sources: a cached bitmap in GlobalVars wins; otherwise a non-empty
        // saved URL is downloaded into the view; otherwise the bundled profile icon is shown. Each
        // local bitmap is drawn with rounded corners of 20.
        String imageUrl = Service.getFromSharedPreferences(this, "picture").toString();
        if (((GlobalVars) getApplication()).getProfilePicture() == null && !imageUrl.equals("")) {
            String[] params = {imageUrl};
            DownloadImageTask imageDownloaderTask = new DownloadImageTask(this, mProfileFormImageView, null, DownloadImageTask.ImageType.PROFILE, -1);
            imageDownloaderTask.execute(params);
        } else if (((GlobalVars) getApplication()).getProfilePicture() != null) {
            mProfileFormImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(((GlobalVars) getApplication()).getProfilePicture(), 20));
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_profile_icon);
            mProfileFormImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(icon, 20));
        }

        // Exceptions from either SDK check are swallowed so the screen still opens; if
        // checkFacebookAccount throws, checkTwitterAccount is not reached.
        try {
            checkFacebookAccount();
            checkTwitterAccount();
        } catch (Exception e) {
        }
        checkConversationStarters();
        checkDailyRemainderSettings();

        // The saved radius is applied before the listener is attached; getIndex falls back to
        // position 0, the value 10, when the saved text matches no choice.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, mItems);
        mSearchRadiusSpinner.setAdapter(adapter);
        mSearchRadiusSpinner.setSelection(getIndex(Service.getFromSharedPreferences(this, "radius")), false);
        mSearchRadiusSpinner.setOnItemSelectedListener(searchRadiusSelectEvent);

        // Focus is placed on the spinner so no text field begins focused; each field's snapshot is
        // then taken the first time the user focuses it.
        mSearchRadiusSpinner.setFocusable(true);
        mSearchRadiusSpinner.setFocusableInTouchMode(true);
        mSearchRadiusSpinner.requestFocus();

        rightButton.setOnClickListener(rightButtonClick);
        leftButton.setOnClickListener(leftButtonClick);
    }

    /**
     * Allows a step down when the time is above the start and at most the end: 1705 and 1900 pass,
     * 1700 does not.
     */
    private boolean isInRangeDown(int now_time, int start_time, int end_time) {
        return now_time > start_time && now_time <= end_time;
    }

    /**
     * Allows a step up when the time is at least the start and below the end: 1700 and 1855 pass,
     * 1900 does not.
     */
    private boolean isInRangeUp(int now_time, int start_time, int end_time) {
        return now_time >= start_time && now_time < end_time;
    }

    /**
     * Restores the reminder from preferences at startup. A stored value of 0, 5, 6 or 7 counts as
     * off: the label shows "5:00", mReminderTime becomes 0 and deselectDailyRemainderButton stores
     * "0". Any other value is split into hour and minutes as in the click handlers, stored again
     * as the plain integer text, scheduled as an alarm, shown with the hour minus 12 and marked
     * checked, with the time controls made visible.
     */
    private void checkDailyRemainderSettings() {
        mReminderTime = Integer.parseInt(Service.getFromSharedPreferences(this, "reminder_time"));
        if (mReminderTime == 0 || mReminderTime == 5 || mReminderTime == 6 || mReminderTime == 7) {
            mValTextView.setText("5:00");
            mReminderTime = 0;
            deselectDailyRemainderButton();
        } else {
            int hour = Integer.parseInt(Service.getFromSharedPreferences(this, "reminder_time").substring(0, 2));
            int min = Service.getFromSharedPreferences(this, "reminder_time").toString().substring(2, 3).equals("0") ?
                    Integer.parseInt(Service.getFromSharedPreferences(this, "reminder_time").substring(3, 4)) : Integer.parseInt(Service.getFromSharedPreferences(this, "reminder_time").substring(2, Service.getFromSharedPreferences(this, "reminder_time").length()));
            saveReminderTime(String.format("%s", mReminderTime));
            startAlarm(hour, min);
            mValTextView.setText(String.format("%s:%02d", hour - 12, min));
            changeButtonBackground(mNotificationSettingsImageButton, mCheckedNotificationBackground);
            mDailyRemainderLayout.setVisibility(View.VISIBLE);
        }
    }

    private void saveReminderTime(String time) {
        Service.saveDataInSharedPreferences("reminder_time", time, this);
    }

    /**
     * Linear search comparing each Integer's text with the saved string: "30" returns 2. An empty
     * or unknown value returns 0.
     */
    private int getIndex(String value) {
        for (int i = 0; i < mSearchRadiusSpinner.getCount(); i++) {
            if (mSearchRadiusSpinner.getItemAtPosition(i).toString().equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only the exact strings "true" and "false" change the button; any other stored value leaves
     * its image and tag as the layout set them.
     */
    private void checkConversationStarters() {
        String conversationStarters = Service.getFromSharedPreferences(this, "grown_up_questions");
        if (conversationStarters.equals("true")) {
            changeButtonBackground(mConversationStartersImageButton, mCheckedRedBackground);
        } else if (conversationStarters.equals("false")) {
            changeButtonBackground(mConversationStartersImageButton, mUnCheckedRedBackground);
        }
    }

    /**
     * A reminder that is off, or holds one of the values checkDailyRemainderSettings treats as
     * off, starts at START_HOUR, so the first time turned on is 17:00. The value is stored before
     * dailyRemainderClick reads it back.
     */
    private void selectDailyRemainderButton() {
        changeButtonBackground(mNotificationSettingsImageButton, mCheckedNotificationBackground);
        if (mReminderTime == 0 || mReminderTime == 5 || mReminderTime == 6 || mReminderTime == 7)
            mReminderTime = START_HOUR;
        Service.saveDataInSharedPreferences("reminder_time", String.format("%s", mReminderTime), this);
        mDailyRemainderLayout.setVisibility(View.VISIBLE);
        sendScroll();
    }

    /**
     * Waits 100 ms on a worker thread and then scrolls on the UI thread through the Handler, which
     * belongs to the UI thread because it is created in a click handler. The delay lets the
     * reminder controls that were just made visible be laid out before the scroll reaches the
     * bottom. If the sleep is interrupted the scroll simply happens sooner.
     */
    private void sendScroll() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    /**
     * Storing "0" marks the reminder as off for checkDailyRemainderSettings and for the value sent
     * in onDestroy.
     */
    private void deselectDailyRemainderButton() {
        changeButtonBackground(mNotificationSettingsImageButton, mUnCheckedNotificationBackground);
        Service.saveDataInSharedPreferences("reminder_time", "0", this);
        mDailyRemainderLayout.setVisibility(View.GONE);
    }

    /**
     * Requests the opposite of the current state: an unchecked button sends "true", a checked one
     * sends "false". The button and preference change only after the server confirms, in
     * UpdateConversationStarters. With no network, a dialog offers Retry, which calls this method
     * again, and Cancel, which does nothing.
     */
    private void updateConversationStarters() {
        if (Service.isNetworkAvailable(this)) {
            Service.refreshToken(this);
            String actionType;
            if ((Integer) mConversationStartersImageButton.getTag() != mCheckedRedBackground)
                actionType = "true";
            else
                actionType = "false";

            String[] params = {actionType, ((GlobalVars) getApplication()).getAccessToken()};
            UpdateConversationStarters updateConversationStartersNetworkOperation = new UpdateConversationStarters(actionType, true);
            updateConversationStartersNetworkOperation.execute(params);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Unable to connect to DinnerCall")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateConversationStarters();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * The comparison is repeated because the Retry button calls this method again later, when the
     * text may already match the snapshot. In both branches the last-name caret moves to its end.
     * Online, the name is posted to user_first_name under the key first_name; offline, Cancel
     * restores the snapshot and hides the keyboard.
     */
    public void updateFirstName() {
        if (!mFirstNameTemp.equals(mFirstNameEditText.getText().toString())) {
            if (Service.isNetworkAvailable(this)) {
                mLastNameEditText.setSelection(mLastNameEditText.getText().length());
                String[] params = {mFirstNameEditText.getText().toString(), ((GlobalVars) getApplication()).getAccessToken()};
                UpdateFieldsNetworkOperation updateFieldsNetworkOperation = new UpdateFieldsNetworkOperation("user_first_name", "first_name");
                updateFieldsNetworkOperation.execute(params);
            } else {
                mLastNameEditText.setSelection(mLastNameEditText.getText().length());
                new AlertDialog.Builder(this)
                        .setMessage("Unable to connect to DinnerCall")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateFirstName();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mFirstNameEditText.setText(mFirstNameTemp);
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Same flow as updateFirstName for the last name, posting to user_last_name; the phone field's
     * caret is moved to its end.
     */
    public void updateLastName() {
        if (!mLastNameTemp.equals(mLastNameEditText.getText().toString())) {
            if (Service.isNetworkAvailable(this)) {
                mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                String[] params = {mLastNameEditText.getText().toString(), ((GlobalVars) getApplication()).getAccessToken()};
                UpdateFieldsNetworkOperation updateFieldsNetworkOperation = new UpdateFieldsNetworkOperation("user_last_name", "last_name");
                updateFieldsNetworkOperation.execute(params);
            } else {
                mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                new AlertDialog.Builder(this)
                        .setMessage("Unable to connect to DinnerCall")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateLastName();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mLastNameEditText.setText(mLastNameTemp);
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Same flow for the phone number, posting to user_phone_number under the key phone; here the
     * token is refreshed before it is read.
     */
    public void updatePhoneNumber() {
        if (!mMobileNumberTemp.equals(mPhoneNumberEditText.getText().toString())) {
            if (Service.isNetworkAvailable(this)) {
                mZipCodeEditText.setSelection(mZipCodeEditText.getText().length());
                Service.refreshToken(this);
                String[] params = {mPhoneNumberEditText.getText().toString(), ((GlobalVars) getApplication()).getAccessToken()};
                UpdateFieldsNetworkOperation updateFieldsNetworkOperation = new UpdateFieldsNetworkOperation("user_phone_number", "phone");
                updateFieldsNetworkOperation.execute(params);
            } else {
                mZipCodeEditText.setSelection(mZipCodeEditText.getText().length());
                new AlertDialog.Builder(this)
                        .setMessage("Unable to connect to DinnerCall")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updatePhoneNumber();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mPhoneNumberEditText.setText(mMobileNumberTemp);
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * A changed, non-empty zip code is first checked with a GET to check_zip_code carrying the zip
     * and token in the query string; CheckZipCodeNetworkTask saves it only if the server finds it.
     * An empty zip code sends nothing and shows no message, so the field stays empty while the
     * stored value is unchanged.
     */
    public void updateZipCode() {
        if (!mZipCodeTemp.equals(mZipCodeEditText.getText().toString())) {
            if (Service.isNetworkAvailable(this)) {
                if (mZipCodeEditText.getText().toString().length() != 0) {
                    Service.refreshToken(this);

                    String url = String.format("%s%s?zip=%s&access_token=%s", this.mBaseURL, "check_zip_code", mZipCodeEditText.getText().toString(),
                            ((GlobalVars) getApplication()).getAccessToken());

                    CheckZipCodeNetworkTask checkZipCodeNetworkTask = new CheckZipCodeNetworkTask();
                    String[] params = {url};
                    checkZipCodeNetworkTask.execute(params);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("Unable to connect to DinnerCall")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateZipCode();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mZipCodeEditText.setText(mZipCodeTemp);
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * A Facebook account counts as linked whenever the SDK holds a current access token.
     */
    private void checkFacebookAccount() {
        if (isLoggedInFromFB()) {
            changeButtonBackground(mFacebookImageButton, mCheckedFBBackground);
        } else {
            changeButtonBackground(mFacebookImageButton, mUnCheckedFBBackground);
        }

    }

    /**
     * A Twitter account counts as linked whenever the SDK holds an active session.
     */
    private void checkTwitterAccount() {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();

        if (session != null) {
            changeButtonBackground(mTwitterImageButton, mCheckedTwitterBackground);
        } else {
            changeButtonBackground(mTwitterImageButton, mUnCheckedTwitterBackground);
        }
    }

    /**
     * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
     * window token.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * With no active session this starts the Twitter login. On success it records an analytics
     * event, sends the session details to the server and marks the button. On failure it unmarks
     * the button, clears any session and shows a dialog whose OK calls this method again. An
     * exception thrown while starting the login also unmarks the button. With a session already
     * active the button is just marked.
     */
    private void selectTwitterButton() {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session == null) {

            try {
                mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(com.twitter.sdk.android.core.Result<TwitterSession> twitterSessionResult) {
                        Service.setCountlyEvent("twitterconnect", EditAccountActivity.this);
                        updateTwitterUserId();
                        changeButtonBackground(mTwitterImageButton, mCheckedTwitterBackground);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        changeButtonBackground(mTwitterImageButton, mUnCheckedTwitterBackground);
                        Twitter.getSessionManager().clearActiveSession();
                        EditAccountActivity.this.displayAlertDialog("TwitterAuthException: " + e.getMessage() + ", Retry again?");
                    }
                });
            } catch (Exception e) {
                changeButtonBackground(mTwitterImageButton, mUnCheckedTwitterBackground);
            }
        } else {
            Service.setCountlyEvent("twitterconnect", EditAccountActivity.this);
            changeButtonBackground(mTwitterImageButton, mCheckedTwitterBackground);
        }
    }

    /**
     * Every toggle change goes through here so the image and the tag that handlers compare always
     * hold the same drawable id.
     */
    private void changeButtonBackground(ImageView imageView, int resourceId) {
        imageView.setImageResource(resourceId);
        imageView.setTag(resourceId);

    }

    /**
     * Sends five values in this order: Twitter user id, user name, auth token, auth secret and the
     * app access token. Nothing is sent when no session is active.
     */
    private void updateTwitterUserId() {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();

        if (session != null) {
            String[] params = {String.format("%s", session.getUserId()), String.format("%s", session.getUserName()), String.format("%s", session.getAuthToken().token),
                    String.format("%s", session.getAuthToken().secret), String.format("%s", ((GlobalVars) getApplication()).getAccessToken())};
            UpdateTwitterUserInfo updateSocialMediaUserIdNetworkOperation = new UpdateTwitterUserInfo(this, "user_twitter_id");
            updateSocialMediaUserIdNetworkOperation.execute(params);
        }
    }

    /**
     * With a token already held the button is just marked. Otherwise a new CallbackManager is
     * registered and a login is started; its result arrives through onActivityResult. On success
     * the button is marked at once, then a Graph request for id, name and email runs. When a user
     * email is saved, the name is split on spaces, so "Ann Lee" gives "Ann" and "Lee"; a one-word
     * name has no second part, the exception is caught and the button is unmarked again.
     */
    private void selectFacebookButton() {
        if (isLoggedInFromFB()) {
            Service.setCountlyEvent("fbconnect", EditAccountActivity.this);
            changeButtonBackground(mFacebookImageButton, mCheckedFBBackground);
        } else {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    Service.setCountlyEvent("fbconnect", EditAccountActivity.this);
                    changeButtonBackground(mFacebookImageButton, mCheckedFBBackground);
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        if (!Service.getFromSharedPreferences(EditAccountActivity.this, "user_email").equals("")) {
                                            Service.refreshToken(EditAccountActivity.this);
                                            Gson gson = new Gson();
                                            AccountFacebookModel accountFacebookModel = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);
                                            String[] params = new String[5];
                                            params[0] = AccessToken.getCurrentAccessToken().getUserId();
                                            String[] parts = accountFacebookModel.getName().split(" ");
                                            params[1] = parts[0];
                                            params[2] = parts[1];
                                            params[3] = accountFacebookModel.getEmail();
                                            params[4] = ((GlobalVars) getApplication()).getAccessToken();
                                            Service.updateFaceBookUser(EditAccountActivity.this, params);
                                        }
                                    } catch (Exception e) {
                                        changeButtonBackground(mFacebookImageButton, mUnCheckedFBBackground);
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                    changeButtonBackground(mFacebookImageButton, mUnCheckedFBBackground);
                }

                @Override
                public void onError(FacebookException exception) {
                    changeButtonBackground(mFacebookImageButton, mUnCheckedFBBackground);
                }
            });
            // Read permissions and publish permissions are requested by two separate login calls,
            // made one after the other.
            Collection<String> readPermissions = Arrays.asList("public_profile", "email");
            Collection<String> writePermissions = Arrays.asList("publish_actions");
            LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
            LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
        }
    }

    /**
     * Creates an empty JPEG file in the shared Pictures directory for the camera to write into.
     * createTempFile adds a unique part between prefix and suffix, so two pictures taken in the
     * same second still get different names. The path is also stored in GlobalVars because
     * onActivityResult reads it from there to load or delete the file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,

                /* prefix */
                ".jpg",         /* suffix */
                storageDir     /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        ((GlobalVars) getApplication()).setUserPhotoPath(mCurrentPhotoPath);
        return image;
    }

    /**
     * Does nothing unless some app can take pictures. Each camera app gets its own explicit
     * capture intent whose EXTRA_OUTPUT points at the temp file, and these are added as extra
     * choices to a chooser built around a gallery GET_CONTENT intent. If the temp file could not
     * be created, only the gallery is offered.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Camera options are offered only if the File was successfully created
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            if (photoFile != null) {
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = getPackageManager();
                final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (final ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    cameraIntents.add(intent);
                }
            }

            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Chooser of filesystem options
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select option");
            if (cameraIntents.size() != 0) {
                // Add the camera options
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            }
            startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);
        }
    }

    private boolean isLoggedInFromFB() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * For a picture result the image is decoded, rotated by ImageHelper, stored as bytes, shown
     * rounded, cached in GlobalVars and then uploaded. A camera file is deleted once decoded or if
     * decoding fails; a failure shows the default icon instead. A cancelled pick, or any other
     * request code, deletes any pending camera file. Errors in this block show a dialog, and every
     * result is then forwarded to the Facebook and Twitter handlers.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            if (PICTURE_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
                boolean isCamera;
                // A camera that wrote to EXTRA_OUTPUT returns no data, or data without a Uri, which
                // means camera. A Uri means gallery; the empty file made for the camera, if one
                // was, is deleted before the gallery path replaces it.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                    ((GlobalVars) getApplication()).setImageFromCamera(true);
                } else {
                    isCamera = false;
                    ((GlobalVars) getApplication()).setImageFromCamera(false);
                    if (((GlobalVars) getApplication()).getUserPhotoPath() != null)
                        new File(((GlobalVars) getApplication()).getUserPhotoPath()).delete();
                }

                if (!isCamera) {
                    // The gallery Uri is turned into a file path with a different RealPathUtil
                    // method for each API range: below 11, 11 to 18, and 19 or later.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        mRealPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        mRealPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
                    } else {
                        mRealPath = RealPathUtil.getPath(this, data.getData());
                    }
                    ((GlobalVars) getApplication()).setUserPhotoPath(mRealPath);
                }

                if (((GlobalVars) getApplication()).getUserPhotoPath() != null) {
                    final File imageFile = new File(((GlobalVars) getApplication()).getUserPhotoPath());
                    if (imageFile != null) {
                        try {
                            // The file is decoded with the limits 1280 and 720 passed to
                            // ImageHelper, and the orientation step reads the same path.
                            final Bitmap bitmap = ImageHelper.adjustImageOrientation(ImageHelper.decodeImageFile(imageFile, 1280, 720), ((GlobalVars) getApplication()).getUserPhotoPath());
                            // userPhoto must be filled before UpdateProfilePhoto starts, because
                            // its doInBackground reads this field and not a parameter.
                            userPhoto = ImageHelper.bitmapToByteArray(bitmap);
                            mProfileFormImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bitmap, 20));
                            ((GlobalVars) getApplication()).setProfilePicture(bitmap);
                            if (isCamera) {
                                imageFile.delete();
                            }
                            Service.refreshToken(this);
                            String[] params = {((GlobalVars) getApplication()).getAccessToken()};
                            UpdateProfilePhoto networkTask = new UpdateProfilePhoto();
                            networkTask.execute(params);
                        } catch (Exception e) {
                            if (isCamera) {
                                imageFile.delete();
                            }
                            this.clearImage();
                        }
                    }
                } else {
                    this.clearImage();
                }
                // The path is not kept, so a later result cannot delete a gallery photo behind it.
                ((GlobalVars) getApplication()).setUserPhotoPath(null);
            } else if (((GlobalVars) getApplication()).getUserPhotoPath() != null) {
                File imageFile = new File(((GlobalVars) getApplication()).getUserPhotoPath());
                imageFile.delete();
                ((GlobalVars) getApplication()).setUserPhotoPath(null);
            }
        } catch (Exception e) {
            Service.displayDialog(this, R.string.an_error_occurred_try_again);
        }

        // Both SDK handlers receive every result, including picture results, and act only on their
        // own logins.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterAuthClient != null) {
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the bundled icon and drops the cached bitmap, so the next initActivity chooses the
     * download or icon path instead of a photo that was not saved.
     */
    private void clearImage() {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_profile_icon);
        mProfileFormImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(icon, 20));
        ((GlobalVars) getApplication()).setProfilePicture(null);
    }

    /**
     * Bytes of the last decoded profile photo, filled on the UI thread in onActivityResult and
     * read by UpdateProfilePhoto on a background thread.
     */
    private byte[] userPhoto;

    /**
     * Focusing the main layout keeps the edit fields unfocused when the screen returns. A new
     * receiver is registered each time for the action made of the package name plus
     * "_facebook_alert".
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMainLayout.requestFocus();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(String.format("%s_facebook_alert", this.getPackageName()));
        mReceiver = new EditAccountActivityReceiver();
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * The receiver made in the matching onResume is unregistered here, so each registration is
     * paired with exactly one unregistration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    /**
     * Each call loads a new Typeface from the assets folder; labels get the bold face and input
     * fields the regular one.
     */
    private void applyCustomFont() {
        mEmailEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mZipCodeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mPhoneNumberTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mEmailTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mFirstNameEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLastNameEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPhoneNumberEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mZipCodeEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mEmailEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mLastNameEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mFacebookShareTxtV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTwitterShareTxtV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mConversationStartersTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mSearchRadiusTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mMilesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mConnectedSocialAccountsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mBfdSettingsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mProfileSettingsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mNotificationSettingsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPmTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Builds the dialog on the UI thread whatever thread calls this, and skips it when the
     * activity is finishing, because a dialog needs a live window. OK restarts the Twitter login;
     * NO closes the dialog.
     */
    private void displayAlertDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!EditAccountActivity.this.isFinishing()) {
                    new AlertDialog.Builder(EditAccountActivity.this)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectTwitterButton();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                }
            }
        });
    }

    /**
     * Posts the reminder value and access token to user_daily_remainder. Any exception becomes an
     * empty response with code 0, which onPostExecute ignores. Only a 200 whose body parses with
     * success set to false shows a toast; parse errors are silent. It is started from onDestroy
     * and shows no progress animation.
     */
    private class UpdateDailyRemainder extends AsyncTask<String, Void, Integer> {
        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            String url = String.format("%s%s", EditAccountActivity.this.mBaseURL, "user_daily_remainder");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("daily_remainder", params[0]);
            map.put("access_token", params[1]);
            try {
                response = NetworkHelper.performPostHttpsCall(EditAccountActivity.this, url, map);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(final Integer code) {
            switch (code) {
                case 200:
                    if (!mReceivedData.equals("")) {
                        Gson gson = new Gson();
                        try {
                            final SuccessResponseModel message = gson.fromJson(mReceivedData, SuccessResponseModel.class);

                            if (message != null && !message.isSuccess()) {
                                Toast.makeText(EditAccountActivity.this, "failed operation, verify your data", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {

                        }
                    }
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Posts the chosen radius to user_search_radius with the progress animation showing. The body
     * is parsed whatever the status code; on success mSearchRadius is saved, so a later spinner
     * change made before the answer is the value stored. An empty body parses to null and is
     * ignored.
     */
    private class UpdateSearchRadius extends AsyncTask<String, Void, Integer> {
        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            EditAccountActivity.this.mProgressImageView.setVisibility(View.VISIBLE);
            EditAccountActivity.this.mProgressImageView.setBackgroundResource(R.drawable.saving_progress);
            final AnimationDrawable savingAnimation = (AnimationDrawable) EditAccountActivity.this.mProgressImageView.getBackground();
            // Starting the animation is posted to the view's queue so it runs after the new
            // background has been applied to the view.
            EditAccountActivity.this.mProgressImageView.post(new Runnable() {
                @Override
                public void run() {
                    if (savingAnimation != null)
                        savingAnimation.start();
                }
            });
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            String url = String.format("%s%s", EditAccountActivity.this.mBaseURL, "user_search_radius");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("radius", params[0]);
            map.put("access_token", params[1]);
            try {
                response = NetworkHelper.performPostHttpsCall(EditAccountActivity.this, url, map);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(final Integer code) {
            EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
            try {
                Gson gson = new Gson();
                final SuccessResponseModel message = gson.fromJson(mReceivedData, SuccessResponseModel.class);

                if (message != null) {
                    if (message.isSuccess()) {
                        Service.saveDataInSharedPreferences("radius", String.format("%s", mSearchRadius), EditAccountActivity.this);
                    } else {
                        Toast.makeText(EditAccountActivity.this, "failed operation, verify your data", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Posts "true" or "false" to user_grown_up_questions. Only a 200 whose body parses with
     * success set changes the preference and button, matching mActionType. A missing body, a
     * failed parse, success false or another code shows a toast when mDisplayMessage is set, which
     * the one caller here always passes as true.
     */
    private class UpdateConversationStarters extends AsyncTask<String, String, Integer> {
        private String mActionType, mReceivedData;
        private boolean mDisplayMessage;

        UpdateConversationStarters(String actionType, boolean displayMessage) {
            mActionType = actionType;
            mDisplayMessage = displayMessage;
        }

        @Override
        protected void onPreExecute() {
            EditAccountActivity.this.mProgressImageView.setVisibility(View.VISIBLE);
            EditAccountActivity.this.mProgressImageView.setBackgroundResource(R.drawable.saving_progress);
            final AnimationDrawable savingAnimation = (AnimationDrawable) EditAccountActivity.this.mProgressImageView.getBackground();
            EditAccountActivity.this.mProgressImageView.post(new Runnable() {
                @Override
                public void run() {
                    if (savingAnimation != null)
                        savingAnimation.start();
                }
            });
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            String url = String.format("%s%s", EditAccountActivity.this.mBaseURL, "user_grown_up_questions");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("show_grown_up_question", params[0]);
            map.put("access_token", params[1]);
            try {
                response = NetworkHelper.performPostHttpsCall(EditAccountActivity.this, url, map);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        SuccessResponseModel obj = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                        if (obj.isSuccess()) {
                            if (mActionType.equals("true")) {
                                Service.saveDataInSharedPreferences("grown_up_questions", "true", EditAccountActivity.this);
                                changeButtonBackground(mConversationStartersImageButton, mCheckedRedBackground);
                            } else {
                                Service.saveDataInSharedPreferences("grown_up_questions", "false", EditAccountActivity.this);
                                changeButtonBackground(mConversationStartersImageButton, mUnCheckedRedBackground);
                            }
                        } else {
                            if (mDisplayMessage)
                                Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        if (mDisplayMessage)
                            Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    if (mDisplayMessage)
                        Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the zip-code check GET built by updateZipCode. When the server finds the zip code, the
     * save is chained to UpdateFieldsNetworkOperation with the field's current text and the
     * progress view stays visible; that task sees it visible, does not restart it, and hides it
     * when done. A zip code that is not found, a parse error or a non-200 code hides the progress,
     * shows a toast and restores the snapshot.
     */
    private class CheckZipCodeNetworkTask extends AsyncTask<String, String, Integer> {
        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EditAccountActivity.this.mProgressImageView.setVisibility(View.VISIBLE);
            EditAccountActivity.this.mProgressImageView.setBackgroundResource(R.drawable.saving_progress);
            final AnimationDrawable savingAnimation = (AnimationDrawable) EditAccountActivity.this.mProgressImageView.getBackground();
            EditAccountActivity.this.mProgressImageView.post(new Runnable() {
                @Override
                public void run() {
                    if (savingAnimation != null)
                        savingAnimation.start();
                }
            });
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(EditAccountActivity.this, params[0]);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            EditAccountActivity.this.hideSoftKeyboard();

            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        ZipCodeResponseModel zipCodeResponseModel = gson.fromJson(mReceivedData, ZipCodeResponseModel.class);
                        if (zipCodeResponseModel.isFound()) {
                            String[] params = {EditAccountActivity.this.mZipCodeEditText.getText().toString(),
                                    ((GlobalVars) EditAccountActivity.this.getApplication()).getAccessToken()};
                            UpdateFieldsNetworkOperation networkOperation =
                                    new UpdateFieldsNetworkOperation("user_zip_code", "zip");
                            networkOperation.execute(params);

                        } else {
                            EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
                            Toast.makeText(EditAccountActivity.this, "Wrong Zip Code", Toast.LENGTH_SHORT).show();
                            mZipCodeEditText.setText(mZipCodeTemp);
                        }
                    } catch (Exception e) {
                        EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
                        Toast.makeText(EditAccountActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        mZipCodeEditText.setText(mZipCodeTemp);
                    }
                    break;
                default:
                    EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
                    Toast.makeText(EditAccountActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                    mZipCodeEditText.setText(mZipCodeTemp);
            }
        }
    }

    /**
     * Shared save task for the four text fields. mUrlPart is the endpoint and mField both the POST
     * key and the switch key that chooses which preference to write or which snapshot to restore.
     * For ("user_zip_code", "zip") it posts zip=..., and on success stores the field's text under
     * "zip_code". The stored text is read from the field when the answer arrives, not taken from
     * the value sent.
     */
    private class UpdateFieldsNetworkOperation extends AsyncTask<String, String, Integer> {
        private String mUrlPart, receivedData, mField;

        public UpdateFieldsNetworkOperation(String urlPart, String field) {
            mUrlPart = urlPart;
            mField = field;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The animation starts only if the progress view is hidden, so a save chained from the
            // zip check keeps the animation already running.
            if (EditAccountActivity.this.mProgressImageView.getVisibility() == View.GONE) {
                EditAccountActivity.this.mProgressImageView.setVisibility(View.VISIBLE);
                EditAccountActivity.this.mProgressImageView.setBackgroundResource(R.drawable.saving_progress);
                final AnimationDrawable savingAnimation = (AnimationDrawable) EditAccountActivity.this.mProgressImageView.getBackground();
                EditAccountActivity.this.mProgressImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (savingAnimation != null)
                            savingAnimation.start();
                    }
                });
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            String url = String.format("%s%s", EditAccountActivity.this.mBaseURL, mUrlPart);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(mField, params[0]);
            map.put("access_token", params[1]);
            try {
                response = NetworkHelper.performPostHttpsCall(EditAccountActivity.this, url, map);
            } catch (Exception e) {
                response = new Response("", 0);
            }
            receivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            EditAccountActivity.this.mProgressImageView.setVisibility(View.GONE);
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        SuccessResponseModel response = gson.fromJson(receivedData, SuccessResponseModel.class);
                        // A success of false shows a toast but keeps the typed text and leaves the
                        // preference unchanged; a missing or unreadable body goes to
                        // cancelUpdateFields instead.
                        if (response.isSuccess()) {
                            switch (mField) {
                                case "first_name":
                                    Service.saveDataInSharedPreferences("first_name", mFirstNameEditText.getText().toString(), EditAccountActivity.this);
                                    break;
                                case "last_name":
                                    Service.saveDataInSharedPreferences("last_name", mLastNameEditText.getText().toString(), EditAccountActivity.this);
                                    break;
                                case "phone":
                                    Service.saveDataInSharedPreferences("phone", mPhoneNumberEditText.getText().toString(), EditAccountActivity.this);
                                    break;
                                // After a zip code is saved, focus moves on to the radius spinner
                                // and its dropdown opens, as it does for an unchanged zip code.
                                case "zip":
                                    Service.saveDataInSharedPreferences("zip_code", mZipCodeEditText.getText().toString(), EditAccountActivity.this);
                                    mSearchRadiusSpinner.requestFocus();
                                    mSearchRadiusSpinner.performClick();
                                    hideSoftKeyboard();
                                    break;
                            }
                        } else {
                            Toast.makeText(EditAccountActivity.this, "An error has been occurred", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        cancelUpdateFields();
                    }
                    break;
                default:
                    cancelUpdateFields();
            }
        }

        /**
         * Shows an error and puts back the text the field had when it gained focus, so the screen
         * again matches the stored value.
         */
        private void cancelUpdateFields() {
            Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
            switch (mField) {
                case "first_name":
                    mFirstNameEditText.setText(mFirstNameTemp);
                    break;
                case "last_name":
                    mLastNameEditText.setText(mLastNameTemp);
                    break;
                case "phone":
                    mPhoneNumberEditText.setText(mMobileNumberTemp);
                    break;
                case "zip":
                    mZipCodeEditText.setText(mZipCodeTemp);
                    break;
            }
        }
    }

    /**
     * Uploads userPhoto as a multipart file part named "picture.jpeg" to user_picture, with the
     * token in the query string. Any failure, including success false or a body that cannot be
     * parsed, calls clearImage so the screen does not keep showing a photo the server did not
     * accept.
     */
    private class UpdateProfilePhoto extends AsyncTask<String, String, Integer> {
        private String mReceivedData;

        @Override
        protected Integer doInBackground(String... params) {
            Response response;
            String url = String.format("%suser_picture?access_token=%s", EditAccountActivity.this.mBaseURL, params[0]);
            String charset = "UTF-8";
            try {
                MultipartUtility multipart = new MultipartUtility(getApplicationContext(), url, charset);
                multipart.addFilePart("picture.jpeg", userPhoto);
                response = multipart.finish();
            } catch (Exception e) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();

            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        SuccessResponseModel obj = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                        if (!obj.isSuccess()) {
                            EditAccountActivity.this.clearImage();
                            Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        EditAccountActivity.this.clearImage();
                        Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    EditAccountActivity.this.clearImage();
                    Toast.makeText(EditAccountActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any broadcast with the registered action shows the message, logs out of Facebook, clears the
     * current access token and unmarks the Facebook button, so isLoggedInFromFB then reports no
     * linked account.
     */
    class EditAccountActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(EditAccountActivity.this, "Your Facebook account is already linked with DinnerCall account!", Toast.LENGTH_SHORT).show();
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);
            changeButtonBackground(mFacebookImageButton, mUnCheckedFBBackground);
        }
    }
}
