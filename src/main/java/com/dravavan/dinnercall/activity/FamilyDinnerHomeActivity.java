/*
 * Runs a family dinner session as numbered steps (1 to 6) kept in the GlobalVars application
 * object: onResume shows the fragment for the stored step, and the track button moves the session
 * on to the next step's fragment. At the last step the dinner is posted to the server, and a share
 * dialog opens where the user picks up to three pictures, edits the message and toggles Facebook
 * and Twitter sharing. Finishing runs any needed Facebook or Twitter login, then uploads the
 * pictures and message as one multipart request and reads the reply on a second task. That reply
 * leads to a Facebook share or straight to the reset session and the stats screen. Session values
 * live in GlobalVars, are copied into the instance state bundle on save and back on restore, and a
 * location listener stores one latitude and longitude fix per request.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.NavigationItemAdapter;
import com.dravavan.dinnercall.fragment.CountUpFragment;
import com.dravavan.dinnercall.fragment.HomeSessionFragment;
import com.dravavan.dinnercall.fragment.MealDurationFragment;
import com.dravavan.dinnercall.fragment.PeopleSessionFragment;
import com.dravavan.dinnercall.fragment.ShareSessionFragment;
import com.dravavan.dinnercall.fragment.TakePictureFragment;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.RealPathUtil;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.twitter.UpdateTwitterUserInfo;
import com.dravavan.dinnercall.model.AccountFacebookModel;
import com.dravavan.dinnercall.model.CreateDinnerResponse;
import com.dravavan.dinnercall.model.Question;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.SuccessResponseModel;
import com.dravavan.dinnercall.receiver.CountUpAlarmReceiver;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Implementing LocationListener lets the activity itself be passed to requestLocationUpdates and
 * removeUpdates; the callbacks other than onLocationChanged are empty.
 */
public class FamilyDinnerHomeActivity extends CustomActionBarActivity implements LocationListener {
    // Facebook
    private CallbackManager mCallbackManager;
    // share button drawables
    private int mCheckedTwitterBackground = R.drawable.ic_twitter_radio_button_checked;
    /**
     * Each share button's tag holds the drawable id it currently shows, so click handlers compare
     * getTag() with the checked id to tell whether that network is selected; any other tag value
     * counts as unchecked.
     */
    private int mUnCheckedFBBackground = R.drawable.ic_fb_radio_button;
    private int mCheckedFBBackground = R.drawable.ic_fb_radio_button_checked;
    private int mUnCheckedTwitterBackground = R.drawable.ic_twitter_radio_button;
    /**
     * One auth client is kept for the activity's whole life because onActivityResult must forward
     * the login result to the same client whose authorize call started it.
     */
    final TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    // custom views
    private ListView mDrawerList;
    private NavigationItemAdapter mNavigationAdapter;
    private DrawerLayout mDrawerLayout;
    // define the history number (fragment number)
    private int mFragmentNumber;
    // define start timer
    private long mCurrentStartTime;
    // define timer's duration selected
    private int mTimerDuration;
    // edit texts
    private EditText mContentTextView;
    // text view
    private TextView mTrackTxt;
    private TextView mShareTextView;
    private TextView mText1TextView;
    private TextView mFacebookTextView;
    private TextView mTwitterTextView;
    private TextView mCharactersLeftEditText;
    private TextView mToolBarTitle;
    // image views
    private ImageView mUserImageImageView1;
    private ImageView mUserImageImageView2;
    private ImageView mUserImageImageView3;
    private ImageView mDeleteImageView1;
    private ImageView mDeleteImageView2;
    private ImageView mDeleteImageView3;
    private ImageView mInfoImageView;
    private ImageView mLogMealImageView;
    private ImageView mStatImageView;
    private ImageView mAlbumPhotoImageView;
    // image buttons
    private ImageButton mShareFacebookImageButton;
    private ImageButton mShareTwitterImageButton;
    private ImageButton mShareImageButton;
    private ImageButton mTrackImageButton;
    // number of participants
    private int mParticipantsNumber;
    // current time of timer in second
    private long mCurrentTime;
    // current latitude
    private double mCurrentLat;
    // current longitude
    private double mCurrentLng;
    // the limit of characters for social media
    private final int MAX_TWITTER_CHARACTERS_WITH_IMAGE = 116;
    /**
     * Limits used by twitterControl: the smaller one when at least one picture is attached, the
     * larger one for a text-only message.
     */
    private final int MAX_TWITTER_CHARACTERS_TEXT_ONLY = 140;

    /**
     * Request code of the camera and gallery chooser; onActivityResult processes a picture only
     * for this code together with RESULT_OK.
     */
    private int PICTURE_REQUEST_CODE = 1999;
    // pictures
    private byte[] mPicture1;
    /**
     * These three arrays only carry the saved picture bytes from the bundle into a new three-entry
     * album during restore.
     */
    private byte[] mPicture2;
    private byte[] mPicture3;

    // current question
    private String mCurrentQuestion;

    // current question's id
    private String mCurrentQuestionId;

    /**
     * Message read from the share dialog in finishSession; updateDinner sends it as content only
     * when Twitter is selected, and the Facebook paths use it as the post message and photo
     * caption.
     */
    public String mContent;

    // base url
    private String mBaseURL;

    // current path of picture selected
    private String mCurrentPicturePath;
    // dinner number
    private String mDinnerNumber;
    // can I create a dinner
    private boolean mCanCreateDinner;
    // is image from camera
    private boolean mFromCamera;
    /**
     * Created only by GetResponseNetworkOperation when pictures were uploaded, so only code on the
     * picture path may dismiss it.
     */
    private ProgressDialog mDialog;

    public ProgressDialog mProgressDialog;

    // user access token
    private String mAccessToken;

    /**
     * Looked up in onCreate before createActionBar or reinitialiseActivity run, since both find
     * the title and icons inside it.
     */
    private Toolbar toolbar;

    /**
     * A new dialog is built on each createShareDialog call; the paths that end the session dismiss
     * it before opening the stats screen.
     */
    private Dialog mSharingDialog;

    /**
     * Code for the combined camera and storage permission request; onRequestPermissionsResult
     * opens the chooser only when both come back granted.
     */
    private static final int STORAGE_CAMERA_REQUEST = 1336;

    /**
     * Absolute path of the newest temporary file from createImageFile; the same path is also
     * stored in GlobalVars, which is where onActivityResult reads it.
     */
    private String mCurrentPhotoPath;

    /**
     * Slot 1, 2 or 3 chosen by the last picture click; the result handler and clearImage use it to
     * pick the ImageView and the album index selectedImageView - 1.
     */
    private int selectedImageView;

    private DisplayMetrics mDisplayMetrics;

    /**
     * File path resolved from a gallery Uri by the RealPathUtil method that fits the running API
     * level.
     */
    private String mRealPath;

    /**
     * A new receiver is registered on every onResume and unregistered on onPause, so at most one
     * is active while the activity is in front.
     */
    private FamilyDinnerHomeActivityReceiver mReceiver;

    /**
     * onPause and onLocationChanged check this for null before removing updates.
     */
    private LocationManager mLocationManager;

    private final static int LOCATION_REQUEST = 1337;

    /**
     * Toggles Facebook sharing; select and deselect keep the button image, its tag and the
     * GlobalVars flag in step.
     */
    private View.OnClickListener mShareFacebookImageButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((int) mShareFacebookImageButton.getTag() != mCheckedFBBackground)
                selectFacebookButton();
            else
                deselectFacebookButton();
        }
    };

    /**
     * Toggles Twitter sharing and, with it, the length limit on the message field.
     */
    private View.OnClickListener mShareTwitterImageButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((int) mShareTwitterImageButton.getTag() != mCheckedTwitterBackground) {
                selectTwitterButton();
                // Right after selecting, the counter and length filter are applied to the text
                // already in the field, without waiting for the next edit.
                int textCount = mContentTextView.getText().length();
                if ((int) mShareTwitterImageButton.getTag() == mCheckedTwitterBackground) {
                    twitterControl(textCount);
                }
            } else {
                deselectTwitterButton();
                // Turning Twitter off hides the counter and sets an empty filter array, which
                // removes the length limit so longer text can be typed again.
                mCharactersLeftEditText.setVisibility(View.INVISIBLE);
                mContentTextView.setFilters(new InputFilter[]{});
            }
        }
    };

    /**
     * This and the next three listeners open another screen through Service.startActivity, each
     * with the same null, null and false arguments.
     */
    private final View.OnClickListener mAlbumPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerAlbumActivity.class, null, null, false);
        }
    };

    private final View.OnClickListener mLogMealClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerLogMealActivity.class, null, null, false);

        }
    };

    private final View.OnClickListener mStatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerStatsActivity.class, null, null, false);

        }
    };

    private final View.OnClickListener mInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerInfoActivity.class, null, null, false);

        }
    };

    /**
     * Clears album slot 0 by storing an empty array, which getPictures and displayImages treat as
     * no picture, and puts the camera placeholder back; an already empty slot is left as is.
     */
    private View.OnClickListener deleteFirstImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((GlobalVars) getApplication()).getAlbum().get(0).length != 0) {
                ((GlobalVars) getApplication()).getAlbum().set(0, new byte[0]);
                mUserImageImageView1.setImageResource(R.drawable.ic_camera);
            }
        }
    };
    /**
     * Same as deleteFirstImageClick, for album index 1 and the second image view.
     */
    private View.OnClickListener deleteSecondImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((GlobalVars) getApplication()).getAlbum().get(1).length != 0) {
                ((GlobalVars) getApplication()).getAlbum().set(1, new byte[0]);
                mUserImageImageView2.setImageResource(R.drawable.ic_camera);
            }
        }
    };
    /**
     * Same as deleteFirstImageClick, for album index 2 and the third image view.
     */
    private View.OnClickListener deleteThirdImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (((GlobalVars) getApplication()).getAlbum().get(2).length != 0) {
                ((GlobalVars) getApplication()).getAlbum().set(2, new byte[0]);
                mUserImageImageView3.setImageResource(R.drawable.ic_camera);
            }
        }
    };


    /**
     * Advances the session: at step n it shows the fragment that onResume shows for step n + 1, so
     * step 1 leads to MealDurationFragment and step 5 to ShareSessionFragment.
     */
    private final View.OnClickListener mTrackImageButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The step number stored in GlobalVars picks the action; a value outside 1 to 6 makes
            // the press do nothing.
            switch (((GlobalVars) getApplication()).getFragmentNumber()) {
                case 1:
                    Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new MealDurationFragment());
                    break;
                case 2:
                    Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new PeopleSessionFragment());
                    break;
                case 3:
                    // Step 3 moves on only once a participant count other than 0 has been stored;
                    // otherwise a dialog asks for one and the step stays.
                    if (((GlobalVars) getApplication()).getParticipantsNumber() != 0) {
                        Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new TakePictureFragment());
                    } else {
                        Service.displayDialog(FamilyDinnerHomeActivity.this, "You must to select a number of people");
                    }
                    break;
                case 4:
                    ((GlobalVars) getApplication()).setPicturePath(null);
                    stopAlarmManager();
                    ((GlobalVars) getApplication()).setStartTime(null);
                    Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new CountUpFragment());
                    break;
                case 5:
                    // Ending the count-up cancels its alarm and allows one dinner creation, which
                    // the next press at step 6 uses.
                    stopAlarmManager();
                    ((GlobalVars) getApplication()).setCanCreateDinner(true);
                    Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new ShareSessionFragment());
                    break;
                case 6:
                    // The first press at step 6 posts the dinner; CreateDinnerNetworkOperation
                    // clears the flag on success, so later presses only reopen the share dialog
                    // instead of posting again.
                    if (((GlobalVars) getApplication()).isCanCreateDinner()) {
                        createDinner();
                    } else {
                        createShareDialog();
                    }
                    break;
            }

        }
    };

    /**
     * Clears the old picture path and remembers slot 1, then opens the chooser when camera and
     * storage permissions are both granted; otherwise both are requested and
     * onRequestPermissionsResult opens the chooser once both are granted.
     */
    private View.OnClickListener firstImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((GlobalVars) getApplication()).setPicturePath(null);
            selectedImageView = 1;
            if ((ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                takePicture();
            } else {
                ActivityCompat.requestPermissions(FamilyDinnerHomeActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CAMERA_REQUEST);
            }

        }
    };

    /**
     * Same as firstImageClick for slot 2, except the permission request is made only on API 23 or
     * newer.
     */
    private View.OnClickListener secondImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((GlobalVars) getApplication()).setPicturePath(null);
            selectedImageView = 2;

            if ((ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                takePicture();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(FamilyDinnerHomeActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CAMERA_REQUEST);
            }

        }
    };

    /**
     * Same as firstImageClick for slot 3.
     */
    private View.OnClickListener thirdImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((GlobalVars) getApplication()).setPicturePath(null);
            selectedImageView = 3;

            if ((ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                takePicture();
            } else {
                ActivityCompat.requestPermissions(FamilyDinnerHomeActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CAMERA_REQUEST);
            }

        }
    };

    /**
     * The share-now button of the share dialog ends the session through finishSession.
     */
    private View.OnClickListener finishButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishSession();
        }
    };

    /**
     * Posts the finished dinner when a network is available, passing seven strings in the fixed
     * order CreateDinnerNetworkOperation reads them: latitude, longitude, time zone, participants,
     * seconds, question ids and access token.
     */
    private void createDinner() {
        if (Service.isNetworkAvailable(this)) {
            // Service.refreshToken is called before the access token is read from GlobalVars into
            // the last parameter.
            Service.refreshToken(this);
            String urlParameters[] = new String[7];
            urlParameters[0] = String.format("%s", ((GlobalVars) getApplication()).getLatitude());
            urlParameters[1] = String.format("%s", ((GlobalVars) getApplication()).getLongitude());
            urlParameters[2] = String.format("%s", Service.getTimeZone());
            urlParameters[3] = String.format("%s", ((GlobalVars) getApplication()).getParticipantsNumber());
            // The duration sent is at least 60 seconds: a stored time of 45 is sent as 60, while
            // 300 stays 300.
            urlParameters[4] = String.format("%s", (((GlobalVars) getApplication()).getCurrentTime() < 60 ? 60 : ((GlobalVars) getApplication()).getCurrentTime()));
            String ids = "";
            // Questions with an empty id are left out, so ids 4, 7 and 9 give "4,7,9". A comma
            // separates each kept id from the one kept before it.
            int n = ((GlobalVars) getApplication()).getQuestions().size();
            for (int i = 0; i < n; i++) {
                Question q = ((GlobalVars) getApplication()).getQuestions().get(i);
                if (!q.getId().equals("")) {
                    if (!ids.equals(""))
                        ids += ",";
                    ids += String.format("%s", q.getId());
                }
            }
            urlParameters[5] = ids;
            urlParameters[6] = ((GlobalVars) getApplication()).getAccessToken();
            CreateDinnerNetworkOperation networkTask = new CreateDinnerNetworkOperation();
            networkTask.execute(urlParameters);

        } else {
            // Without a network, Retry runs the whole method again and checks the network anew,
            // while Cancel only closes the dialog and leaves the dinner unposted.
            new AlertDialog.Builder(FamilyDinnerHomeActivity.this)
                    .setMessage("Unable to connect to DinnerCall")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            createDinner();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Runs on every edit of the message; while Twitter is checked it recounts the whole field, not
     * just the changed part, so the characters-left label follows the typing.
     */
    private TextWatcher contentChangedEvent = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int textCount = mContentTextView.getText().length();
            if ((int) mShareTwitterImageButton.getTag() == mCheckedTwitterBackground) {
                twitterControl(textCount);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Called when an activity started for result finishes
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager is null until a login flow creates one; the Twitter client
        // and the fragment in the content container get every result as well, before the picture
        // result is handled here.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (mTwitterAuthClient != null) {
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        Fragment fragment = getFragmentManager().findFragmentById(R.id.family_dinners_home_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        try {
            // Only a successful chooser result is processed; for any other result, such as a
            // cancelled camera shot, the empty temp file prepared for the camera is deleted and
            // its path cleared.
            if (PICTURE_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {

                boolean isCamera;

                // A camera app writes into the EXTRA_OUTPUT file and returns no data, or data
                // without a Uri. A gallery pick returns a content Uri, so the empty file prepared
                // for the camera, if one was, is deleted.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                    ((GlobalVars) getApplication()).setImageFromCamera(true);
                } else {
                    isCamera = false;
                    ((GlobalVars) getApplication()).setImageFromCamera(false);

                    // delete picture reference if necessary
                    if (((GlobalVars) getApplication()).getPicturePath() != null)
                        new File(((GlobalVars) getApplication()).getPicturePath()).delete();
                }

                if (!isCamera) {
                    // A gallery Uri is turned into a file path by the RealPathUtil method matching
                    // the API level: below 11, 11 to 18, or 19 and newer.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        mRealPath = RealPathUtil.getRealPathFromURI_BelowAPI11(FamilyDinnerHomeActivity.this, data.getData());

                        // SDK 11 to 18
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        mRealPath = RealPathUtil.getRealPathFromURI_API11to18(FamilyDinnerHomeActivity.this, data.getData());

                        // SDK 19 and above (Android 4.4)
                    else
                        mRealPath = RealPathUtil.getPath(FamilyDinnerHomeActivity.this, data.getData());

                    ((GlobalVars) getApplication()).setPicturePath(mRealPath);
                }
                // No path means either a gallery Uri that could not be resolved or no temp file
                // for the camera; in both cases the slot goes back to the placeholder and an empty
                // album entry.
                if (((GlobalVars) getApplication()).getPicturePath() != null) {
                    File imageFile = new File(((GlobalVars) getApplication()).getPicturePath());
                    if (imageFile != null) {
                        try {
                            // The file is decoded through ImageHelper with the bounds 1280 and
                            // 720, then its orientation is adjusted using the file path, before
                            // the bitmap is shown in the selected slot.
                            Bitmap bitmap = ImageHelper.decodeImageFile(imageFile, 1280, 720);
                            bitmap = ImageHelper.adjustImageOrientation(bitmap, ((GlobalVars) getApplication()).getPicturePath());
                            switch (selectedImageView) {
                                case 1:
                                    mUserImageImageView1.setImageBitmap(bitmap);

                                    break;
                                case 2:
                                    mUserImageImageView2.setImageBitmap(bitmap);
                                    break;
                                case 3:
                                    mUserImageImageView3.setImageBitmap(bitmap);
                                    break;
                            }
                            ArrayList<byte[]> album = ((GlobalVars) getApplication()).getAlbum();
                            // Slot n is stored at album index n - 1, so slot 1 goes to index 0, as
                            // the bytes ImageHelper makes from the shown bitmap.
                            album.set(selectedImageView - 1, ImageHelper.bitmapToByteArray(bitmap));

                            // delete picture if it comes from camera
                            if (((GlobalVars) getApplication()).isImageFromCamera()) {
                                // Only the camera's temporary file is deleted after its bytes are
                                // kept; a gallery pick points at the user's existing file, which
                                // stays.
                                imageFile.delete();
                            }

                            ((GlobalVars) getApplication()).setPicturePath(null);

                        } catch (Exception ex) {
                            // Any failure while decoding, rotating or storing leaves the slot on
                            // the placeholder with an empty album entry.
                            clearImage();
                        }

                    }

                } else {
                    clearImage();
                }

            } else if (((GlobalVars) getApplication()).getPicturePath() != null) {
                // delete picture reference if necessary
                File imageFile = new File(((GlobalVars) getApplication()).getPicturePath());
                if (imageFile != null) {
                    imageFile.delete();
                }

                ((GlobalVars) getApplication()).setPicturePath(null);
            }
        } catch (Exception ex) {

        }


    }

    /**
     * Expects selectedImageView to be 1, 2 or 3, because the album index it sets is
     * selectedImageView - 1.
     */
    private void clearImage() {
        switch (selectedImageView) {
            case 1:
                mUserImageImageView1.setImageResource(R.drawable.ic_camera);
                break;
            case 2:
                mUserImageImageView2.setImageResource(R.drawable.ic_camera);
                break;
            case 3:
                mUserImageImageView3.setImageResource(R.drawable.ic_camera);
                break;
        }
        ArrayList<byte[]> album = ((GlobalVars) getApplication()).getAlbum();
        album.set(selectedImageView - 1, new byte[0]);
    }

    /**
     * AlarmManager.cancel removes only alarms whose PendingIntent matches this one (same receiver
     * intent, request code 0), so the count-up alarm must be scheduled with the same intent and
     * code to be cancelled here; the PendingIntent itself is then cancelled too.
     */
    private void stopAlarmManager() {
        Intent myIntent = new Intent(this, CountUpAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Share dinner article to facebook profile
     */

    public void shareToFacebook(ArrayList<byte[]> pictures) {
        // Nothing is shared unless Facebook sharing is still selected; pictures, when present, go
        // as a photo post, and text alone goes as a feed message.
        if (((GlobalVars) getApplication()).isShareToFacebook()) {
            // share photos when there are any, otherwise text only
            if (pictures.size() != 0) {
                sharePictureInFacebook(pictures);
            } else {
                shareTextInFacebook();
            }
        }
    }

    /**
     * Posts mContent as a message to the user's feed through the Graph API with the current access
     * token; success or failure, the callback leaves the session with redirectFromFacebook(false),
     * since no picture progress dialog exists on this path.
     */
    private void shareTextInFacebook() {
        Bundle params = new Bundle();
        params.putString("message", mContent);

        GraphRequest wallPostRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        redirectFromFacebook(false);
                    }
                }
        );

        wallPostRequest.executeAsync();
    }

    /**
     * Each call builds a new dialog and rebinds every share view field to it, so the listeners and
     * later code always act on the dialog shown last.
     */
    private void createShareDialog() {
        mSharingDialog = new Dialog(this);
        // retrieve display dimensions
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window
                .getDecorView()
                .getWindowVisibleDisplayFrame(displayRectangle);
        // inflate and adjust layout
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_share, null);

        mSharingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSharingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSharingDialog.setContentView(layout);
        // The dialog takes 90% of the window's visible display frame in each direction; for a 1080
        // by 1920 frame it is 972 by 1728.
        mSharingDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.height() * 0.9f));
        mContentTextView = (EditText) mSharingDialog.findViewById(R.id.contentEditText);
        mFacebookTextView = (TextView) mSharingDialog.findViewById(R.id.facebookShareTextView);
        mTwitterTextView = (TextView) mSharingDialog.findViewById(R.id.twitterShareTextView);
        mShareTextView = (TextView) mSharingDialog.findViewById(R.id.shareTxtV);
        mText1TextView = (TextView) mSharingDialog.findViewById(R.id.text1);
        mCharactersLeftEditText = (TextView) mSharingDialog.findViewById(R.id.charactersLeftEditText);
        mUserImageImageView1 = (ImageView) mSharingDialog.findViewById(R.id.image1);
        mUserImageImageView2 = (ImageView) mSharingDialog.findViewById(R.id.image2);
        mUserImageImageView3 = (ImageView) mSharingDialog.findViewById(R.id.image3);
        mDeleteImageView1 = (ImageView) mSharingDialog.findViewById(R.id.delete1);
        mDeleteImageView2 = (ImageView) mSharingDialog.findViewById(R.id.delete2);
        mDeleteImageView3 = (ImageView) mSharingDialog.findViewById(R.id.delete3);
        mShareFacebookImageButton = (ImageButton) mSharingDialog.findViewById(R.id.facebookShareImageButton);
        mShareTwitterImageButton = (ImageButton) mSharingDialog.findViewById(R.id.twitterShareImageButton);
        mShareImageButton = (ImageButton) mSharingDialog.findViewById(R.id.shareNowImg);

        mDeleteImageView1.setOnClickListener(deleteFirstImageClick);
        mDeleteImageView2.setOnClickListener(deleteSecondImageClick);
        mDeleteImageView3.setOnClickListener(deleteThirdImageClick);

        mUserImageImageView1.setOnClickListener(firstImageClick);
        mUserImageImageView2.setOnClickListener(secondImageClick);
        mUserImageImageView3.setOnClickListener(thirdImageClick);

        mShareFacebookImageButton.setOnClickListener(mShareFacebookImageButtonClick);
        mShareTwitterImageButton.setOnClickListener(mShareTwitterImageButtonClick);
        mShareImageButton.setOnClickListener(finishButtonClick);

        // Both networks start selected, with the GlobalVars share flags set to match the button
        // tags.
        mShareTwitterImageButton.setImageResource(mCheckedTwitterBackground);
        mShareTwitterImageButton.setTag(mCheckedTwitterBackground);
        ((GlobalVars) getApplication()).setShareToTwitter(true);

        mShareFacebookImageButton.setImageResource(mCheckedFBBackground);
        mShareFacebookImageButton.setTag(mCheckedFBBackground);
        ((GlobalVars) getApplication()).setShareToFacebook(true);

        // Album pictures from earlier picks are shown again in their slots when the dialog
        // reopens.
        displayImages();


        // The watcher is added before setText, so the default message at once gets the Twitter
        // counter and length filter, since Twitter has just been checked.
        mContentTextView.addTextChangedListener(contentChangedEvent);

        // The minutes shown are stored seconds divided by 60 with integer division, but at least
        // 1: 45 seconds shows 1 and 150 seconds shows 2.
        mContentTextView.setText(String.format("Just logged Family Dinner # %s as part of #BillionDinners Challenge via @Dinnercall! (%s people, %s mins)"
                , ((GlobalVars) getApplication()).getDinnerNumber()
                , ((GlobalVars) getApplication()).getParticipantsNumber()
                , (((GlobalVars) getApplication()).getCurrentTime() < 60 ? 1 : ((GlobalVars) getApplication()).getCurrentTime() / 60)));
        // The cursor is placed at the end of the default message so the user types after it.
        mContentTextView.setSelection(mContentTextView.getText().length());

        mContentTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mCharactersLeftEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial Italic.ttf"));
        mFacebookTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTwitterTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mShareTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mText1TextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));

        mSharingDialog.show();
    }

    /**
     * Shows each non-empty album entry in the image view for its position; entries past the third
     * are ignored, empty ones leave the view as it is, and a null album shows nothing.
     */
    private void displayImages() {
        ArrayList<byte[]> pictures = ((GlobalVars) getApplication()).getAlbum();
        if (pictures != null) {
            int i = 0;
            for (byte[] picture : pictures) {
                switch (i) {
                    case 0:
                        if (picture.length != 0)
                            mUserImageImageView1.setImageBitmap(ImageHelper.byteArrayToBitmap(picture));
                        break;
                    case 1:
                        if (picture.length != 0)
                            mUserImageImageView2.setImageBitmap(ImageHelper.byteArrayToBitmap(picture));

                        break;
                    case 2:
                        if (picture.length != 0)
                            mUserImageImageView3.setImageBitmap(ImageHelper.byteArrayToBitmap(picture));
                        break;
                }
                i++;
            }

        }
    }

    /**
     * Creates an empty temp file in the public Pictures directory for the camera to write into;
     * the name is JPEG_ plus a yyyyMMdd_HHmmss timestamp, and createTempFile adds random digits
     * before .jpg, so two files made in the same second still differ.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */".jpg", /* suffix */
                storageDir/* directory */);
        // remember the file path
        mCurrentPhotoPath = image.getAbsolutePath();
        ((GlobalVars) getApplication()).setPicturePath(mCurrentPhotoPath);
        return image;
    }

    /**
     * Called by the picture clicks once permissions are present and by onRequestPermissionsResult
     * once they are granted.
     */
    public void takePicture() {
        dispatchTakePictureIntent();
    }

    /**
     * Collects the non-empty album entries in slot order, so slots holding a picture, nothing and
     * a picture give a list of two.
     */
    private ArrayList<byte[]> getPictures() {
        ArrayList<byte[]> pictures = new ArrayList<>();
        ArrayList<byte[]> photos = ((GlobalVars) getApplication()).getAlbum();
        for (byte[] picture : photos) {
            if (picture.length != 0)
                pictures.add(picture);
        }
        return pictures;
    }

    private void finishSession() {
        // Needs a network and a message of at least one character; it then routes on the two share
        // flags: both lead to the Facebook login step and from there to Twitter, Twitter alone
        // goes to setTwitterSettings, and Facebook alone goes to setFacebookSettingsOnly.
        if (Service.isNetworkAvailable(this)) {
            mContent = mContentTextView.getText().toString();
            if (mContent.length() < 1) {
                Service.displayDialog(this, "Please enter message to share!");
            } else {
                if (((GlobalVars) getApplication()).isShareToFacebook()
                        && ((GlobalVars) getApplication()).isShareToTwitter()) {

                    setFacebookSettings();

                } else if (!((GlobalVars) getApplication()).isShareToFacebook()
                        && ((GlobalVars) getApplication()).isShareToTwitter()) {

                    setTwitterSettings();

                } else if (((GlobalVars) getApplication()).isShareToFacebook()
                        && !((GlobalVars) getApplication()).isShareToTwitter()) {
                    setFacebookSettingsOnly();
                } else if (!((GlobalVars) getApplication()).isShareToFacebook()
                        && !((GlobalVars) getApplication()).isShareToTwitter()) {

                    // With neither network selected and no pictures there is nothing to send: the
                    // dialog closes, the session is reset to step 1 and the stats screen opens
                    // without a server call; with pictures, updateDinner still uploads them.
                    if (getPictures().size() == 0) {

                        mSharingDialog.dismiss();

                        resetDinnerSession();

                        ((GlobalVars) getApplication()).setFragmentNumber(1);

                        Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerStatsActivity.class, null, null, false);

                    } else {
                        updateDinner();
                    }
                }
            }
        } else {
            new AlertDialog.Builder(FamilyDinnerHomeActivity.this)
                    .setMessage("Unable to connect to DinnerCall")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishSession();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create()
                    .show();
        }


    }

    /**
     * With pictures, the limit is MAX_TWITTER_CHARACTERS_WITH_IMAGE (116); without pictures, it is
     * MAX_TWITTER_CHARACTERS_TEXT_ONLY (140). A 100-character message with a picture shows "16
     * character(s) left". The LengthFilter blocks further typing, so "the text is very long"
     * appears only for text already longer when the filter was set.
     */
    private void twitterControl(int textCount) {
        // The limit is worked out again on each call, so adding or deleting a picture changes it
        // at the next edit or toggle.
        if (getPictures().size() != 0) {
            mContentTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TWITTER_CHARACTERS_WITH_IMAGE)});

            if (textCount <= MAX_TWITTER_CHARACTERS_WITH_IMAGE)
                mCharactersLeftEditText.setText(String.format("%s character(s) left", MAX_TWITTER_CHARACTERS_WITH_IMAGE - textCount));
            else
                mCharactersLeftEditText.setText("the text is very long");
        } else {
            mContentTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TWITTER_CHARACTERS_TEXT_ONLY)});

            if (textCount <= MAX_TWITTER_CHARACTERS_TEXT_ONLY)
                mCharactersLeftEditText.setText(String.format("%s characters left", MAX_TWITTER_CHARACTERS_TEXT_ONLY - textCount));

            else
                mCharactersLeftEditText.setText("the text is very long");
        }
        // The counter is shown on every call, and deselecting Twitter is the only place in this
        // activity that hides it again.
        mCharactersLeftEditText.setVisibility(View.VISIBLE);

    }

    /**
     * Keeps the image, the tag and the GlobalVars flag in step: click handlers read the tag, while
     * the sharing and upload code reads the flag.
     */
    private void deselectTwitterButton() {
        mShareTwitterImageButton.setImageResource(mUnCheckedTwitterBackground);
        mShareTwitterImageButton.setTag(mUnCheckedTwitterBackground);
        ((GlobalVars) getApplication()).setShareToTwitter(false);
    }

    /**
     * Counterpart of deselectTwitterButton, setting all three to the checked state.
     */
    private void selectTwitterButton() {
        mShareTwitterImageButton.setImageResource(mCheckedTwitterBackground);
        mShareTwitterImageButton.setTag(mCheckedTwitterBackground);
        ((GlobalVars) getApplication()).setShareToTwitter(true);
    }

    /**
     * Authorize Twitter if needed, then update the dinner
     */
    private void setTwitterSettings() {
        // With an active Twitter session the method goes straight to updateDinner; otherwise the
        // user is asked to authorize first.
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session == null) {
            try {
                mTwitterAuthClient.authorize(FamilyDinnerHomeActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> twitterSessionResult) {

                        mShareTwitterImageButton.setImageResource(mCheckedTwitterBackground);
                        mShareTwitterImageButton.setTag(mCheckedTwitterBackground);

                        // Records in the default shared preferences that Twitter access was asked
                        // for; commit writes the value before returning.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("asked_for_twitter_permission", "true");
                        editor.commit();

                        ((GlobalVars) getApplication()).setShareToTwitter(true);

                        // After login, the new session's user id, user name, token and secret plus
                        // the app access token are passed, in that order, to
                        // UpdateTwitterUserInfo, which is built with the key user_twitter_id.
                        TwitterSession newSession = Twitter.getSessionManager().getActiveSession();
                        if (newSession != null) {
                            Service.refreshToken(FamilyDinnerHomeActivity.this);
                            String urlParameters[] = {
                                    String.format("%s", newSession.getUserId()),
                                    String.format("%s", newSession.getUserName()),
                                    String.format("%s", newSession.getAuthToken().token),
                                    String.format("%s", newSession.getAuthToken().secret),
                                    String.format("%s", ((GlobalVars) getApplication()).getAccessToken())

                            };
                            UpdateTwitterUserInfo updateSocialMediaUserIdNetworkOperation = new UpdateTwitterUserInfo(FamilyDinnerHomeActivity.this, "user_twitter_id");
                            updateSocialMediaUserIdNetworkOperation.execute(urlParameters);
                        }

                        // The dinner update starts right away and does not wait for the Twitter
                        // user update task to finish.
                        updateDinner();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        // On failure Twitter is unchecked and its session cleared; the dialog's
                        // YES runs this method again, and NO updates the dinner without Twitter.
                        deselectTwitterButton();
                        Twitter.getSessionManager().clearActiveSession();
                        displayAlertDialog("TwitterAuthException: " + e.getMessage() + ", Retry again?");
                    }
                });

            } catch (Exception ex) {
                // If authorize throws, the dinner is still updated, with the share flags as they
                // stand.
                updateDinner();
            }
        } else {
            updateDinner();
        }
    }

    private void deselectFacebookButton() {
        mShareFacebookImageButton.setImageResource(mUnCheckedFBBackground);
        mShareFacebookImageButton.setTag(mUnCheckedFBBackground);
        ((GlobalVars) getApplication()).setShareToFacebook(false);
    }

    private void selectFacebookButton() {
        mShareFacebookImageButton.setImageResource(mCheckedFBBackground);
        mShareFacebookImageButton.setTag(mCheckedFBBackground);
        ((GlobalVars) getApplication()).setShareToFacebook(true);
    }

    /**
     * Ensure Facebook login and publish permission, then continue with Twitter
     */
    private void setFacebookSettings() {
        // Being logged in is not enough: the granted permissions, searched in their string form,
        // must include publish_actions before the flow moves on.
        if (isLoggedInFromFB()) {
            String permission = AccessToken.getCurrentAccessToken().getPermissions().toString();
            if (permission.contains("publish_actions")) {
                // If Twitter is no longer selected, nothing follows on this path.
                if (((GlobalVars) getApplication()).isShareToTwitter()) {
                    setTwitterSettings();
                }
            } else {
                // ask for permission for facebook
                mCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Whatever the login outcome, the flow continues to Twitter when
                                // it is still selected; cancel or error also unchecks Facebook, so
                                // no Facebook share is tried later.
                                if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                    setTwitterSettings();
                                }
                            }

                            @Override
                            public void onCancel() {
                                deselectFacebookButton();
                                if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                    setTwitterSettings();
                                }
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                deselectFacebookButton();
                                if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                    setTwitterSettings();
                                }

                            }
                        });
                Collection<String> writePermissions = Arrays.asList("publish_actions");
                LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
            }
        } else {
            // Without a Facebook token, read permissions and then publish permissions are
            // requested, and the callback decides what follows.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            mShareFacebookImageButton.setImageResource(mCheckedFBBackground);
                            mShareFacebookImageButton.setTag(mCheckedFBBackground);

                            ((GlobalVars) getApplication()).setShareToFacebook(true);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("asked_for_facebook_permission", "true");
                            editor.commit();

                            // After login the profile is fetched with the fields id, name and
                            // email, and is sent on only when an email is already kept under
                            // user_email in shared preferences.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            try {
                                                if (!Service.getFromSharedPreferences(FamilyDinnerHomeActivity.this, "user_email").equals("")) {
                                                    Service.refreshToken(FamilyDinnerHomeActivity.this);
                                                    Gson gson = new Gson();
                                                    AccountFacebookModel accountFacebookModel = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);

                                                    String[] params = new String[5];
                                                    params[0] = AccessToken.getCurrentAccessToken().getUserId();
                                                    // Only the first two space-separated words of the
                                                    // name are used as first and last name; a one-word
                                                    // name throws at parts[1], and the catch unchecks
                                                    // Facebook.
                                                    String[] parts = accountFacebookModel.getName().split(" ");
                                                    params[1] = parts[0];
                                                    params[2] = parts[1];
                                                    params[3] = accountFacebookModel.getEmail();
                                                    params[4] = ((GlobalVars) getApplication()).getAccessToken();
                                                    Service.updateFaceBookUser(FamilyDinnerHomeActivity.this, params);
                                                }
                                            } catch (Exception e) {
                                                deselectFacebookButton();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            request.executeAsync();


                            // The Twitter step starts at once and does not wait for the profile
                            // request.
                            if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                setTwitterSettings();
                            }


                        }

                        @Override
                        public void onCancel() {
                            deselectFacebookButton();
                            if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                setTwitterSettings();
                            }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            deselectFacebookButton();
                            if (((GlobalVars) getApplication()).isShareToTwitter()) {
                                setTwitterSettings();
                            }
                        }
                    });
            Collection<String> readPermissions = Arrays.asList(
                    "public_profile", "email");
            Collection<String> writePermissions = Arrays.asList(
                    "publish_actions");
            // The read login and the publish login are started one after the other; their results
            // come back through the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
            LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
        }
    }

    /**
     * Ensure Facebook login and publish permission, then update the dinner
     */
    private void setFacebookSettingsOnly() {
        // Same login and permission logic as setFacebookSettings, but each login outcome leads to
        // updateDinner instead of the Twitter step.
        if (isLoggedInFromFB()) {
            String permission = AccessToken.getCurrentAccessToken().getPermissions().toString();
            if (permission.contains("publish_actions")) {
                updateDinner();
            } else {
                // ask for permission for facebook
                mCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                updateDinner();
                            }

                            @Override
                            public void onCancel() {
                                deselectFacebookButton();
                                updateDinner();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                deselectFacebookButton();
                                updateDinner();
                            }
                        });
                Collection<String> writePermissions = Arrays.asList("publish_actions");
                LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
            }
        } else {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            mShareFacebookImageButton.setImageResource(mCheckedFBBackground);
                            mShareFacebookImageButton.setTag(mCheckedFBBackground);

                            ((GlobalVars) getApplication()).setShareToFacebook(true);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("asked_for_facebook_permission", "true");
                            editor.commit();

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            try {
                                                if (!Service.getFromSharedPreferences(FamilyDinnerHomeActivity.this, "user_email").equals("")) {
                                                    Service.refreshToken(FamilyDinnerHomeActivity.this);
                                                    Gson gson = new Gson();
                                                    AccountFacebookModel accountFacebookModel = gson.fromJson(response.getJSONObject().toString(), AccountFacebookModel.class);

                                                    String[] params = new String[5];
                                                    params[0] = AccessToken.getCurrentAccessToken().getUserId();
                                                    String[] parts = accountFacebookModel.getName().split(" ");
                                                    params[1] = parts[0];
                                                    params[2] = parts[1];
                                                    params[3] = accountFacebookModel.getEmail();
                                                    params[4] = ((GlobalVars) getApplication()).getAccessToken();
                                                    Service.updateFaceBookUser(FamilyDinnerHomeActivity.this, params);
                                                }
                                            } catch (Exception e) {
                                                deselectFacebookButton();
                                            }

                                        }
                                    });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            request.executeAsync();
                            // The dinner update starts without waiting for the profile request
                            // that was just sent.
                            updateDinner();
                        }

                        @Override
                        public void onCancel() {
                            deselectFacebookButton();
                            updateDinner();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            deselectFacebookButton();
                            updateDinner();
                        }
                    });
            Collection<String> readPermissions = Arrays.asList(
                    "public_profile", "email");
            Collection<String> writePermissions = Arrays.asList(
                    "publish_actions");
            LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
            LoginManager.getInstance().logInWithPublishPermissions(this, writePermissions);
        }
    }

    /**
     * Builds one photo post holding every picture, each captioned with mContent, with the same
     * text as the post message; ShareApi posts it directly, with no share dialog.
     */
    private void sharePictureInFacebook(ArrayList<byte[]> pictures) {
        SharePhotoContent.Builder shareContentBuilder = new SharePhotoContent.Builder();
        for (byte[] picture : pictures) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(ImageHelper.byteArrayToBitmap(picture))
                    .setUserGenerated(true)
                    .setCaption(mContent)
                    .build();
            shareContentBuilder.addPhoto(photo);
        }
        SharePhotoContent sharePhotoContent = shareContentBuilder.build();
        ShareApi shareApi = new ShareApi(sharePhotoContent);
        shareApi.setMessage(mContent);
        shareApi.share(new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Success, cancel and error all end the session the same way, passing true because
                // GetResponseNetworkOperation made mDialog on this picture path.
                redirectFromFacebook(true);
            }

            @Override
            public void onCancel() {
                redirectFromFacebook(true);
            }

            @Override
            public void onError(FacebookException e) {
                redirectFromFacebook(true);
            }
        });
    }

    /**
     * Shared exit after Facebook sharing; isDialogExist is true only on the picture path, the only
     * path where mDialog exists.
     */
    private void redirectFromFacebook(boolean isDialogExist) {
        if (isDialogExist) {
            mDialog.dismiss();
        }

        mSharingDialog.dismiss();

        // The session is cleared and the step set back to 1, so when the user comes back, onResume
        // shows HomeSessionFragment.
        resetDinnerSession();

        ((GlobalVars) getApplication()).setFragmentNumber(1);

        Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerStatsActivity.class, null, null, false);
    }

    /**
     * Starts the upload of the current pictures with three form values: the dinner number, the
     * message and the access token.
     */
    private void updateDinner() {
        Service.refreshToken(FamilyDinnerHomeActivity.this);
        ArrayList<byte[]> pictures = getPictures();

        // definition of params
        String params[] = new String[3];
        params[0] = String.format("%s", ((GlobalVars) getApplication()).getDinnerNumber());
        // The message goes to the server only when Twitter sharing is on; otherwise an empty
        // content field is sent.
        params[1] = ((GlobalVars) getApplication()).isShareToTwitter() ? mContent : "";
        params[2] = ((GlobalVars) getApplication()).getAccessToken();

        // definition of file names
        ArrayList<String> pictureNames = new ArrayList<>(3);

        // Names follow position: the first picture is picture.jpeg, the second picture1.jpeg, the
        // third picture2.jpeg; with no pictures the list stays empty and only the text fields are
        // posted.
        switch (pictures.size()) {
            case 1:
                pictureNames.add("picture.jpeg");
                break;
            case 2:
                pictureNames.add("picture.jpeg");
                pictureNames.add("picture1.jpeg");
                break;
            case 3:
                pictureNames.add("picture.jpeg");
                pictureNames.add("picture1.jpeg");
                pictureNames.add("picture2.jpeg");
                break;
        }

        UploadImagesNetworkOperation uploadTask = new UploadImagesNetworkOperation(pictures, pictureNames);
        uploadTask.execute(params);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the first non-null fix in GlobalVars and then stops updates, so each request
        // yields one fix; onResume asks for updates again.
        if (location != null) {
            ((GlobalVars) getApplication()).setLatitude(location.getLatitude());
            ((GlobalVars) getApplication()).setLongitude(location.getLongitude());
            if (mLocationManager != null)
                mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Sends the form fields and pictures as one multipart POST of a length worked out in advance,
     * shows upload progress, then leaves reading the reply on the same connection to
     * GetResponseNetworkOperation.
     */
    public class UploadImagesNetworkOperation extends AsyncTask<String, Integer, Integer> {
        /**
         * Kept as a field so the inner GetResponseNetworkOperation can read the status and body of
         * the request this task sent.
         */
        HttpURLConnection conn;
        private ProgressDialog mProgressDialog;
        private ArrayList<byte[]> mPictures;
        private ArrayList<String> mFilesName;

        public UploadImagesNetworkOperation(ArrayList<byte[]> pictures, ArrayList<String> filesName) {
            mPictures = pictures;
            mFilesName = filesName;
        }

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(FamilyDinnerHomeActivity.this);
            // With pictures a horizontal bar from 0 to 100 that cannot be cancelled is shown; with
            // none, an indeterminate loading dialog.
            if (mPictures.size() > 0) {
                mProgressDialog.setMessage("Uploading...");
                mProgressDialog.setTitle("UPLOADING");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMax(100);
            } else {
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        }

        @Override
        public Integer doInBackground(String... params) {
            int responseCode = 0;
            try {

                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // The bundled certificate asset becomes the only CA entry of the key store that
                // the HTTPS connection trusts below.
                InputStream caInput = getAssets().open("dinnercall.crt");
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) starts an empty key store of the platform's default type so the
                // single CA entry can be added to it.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // This context is used only on the HTTPS branch below, when GlobalVars reports the
                // certificate as valid.
                sslContext.init(null, tmf.getTrustManagers(), null);


                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Each part starts with --***** on its own line, and the body ends with --*****--
                // followed by a line end; the same boundary goes into the Content-Type header.
                String boundary = "*****";

                // Pictures are copied in pieces of at most 200 bytes, with a progress update after
                // each piece.
                int maxBufferSize = 200;

                // setFixedLengthStreamingMode needs the exact byte count written later: the
                // picture bytes, the form fields, each file header and the closing delimiter.
                int totalLength = 0;

                for (int i = 0, n = mPictures.size(); i < n; i++) {
                    totalLength += mPictures.get(i).length;
                }

                // The form fields are built as one string so its length can be counted before
                // anything is sent. They are sent in UTF-8, so the message may hold any letter;
                // the length counted is that of the UTF-8 bytes.
                String normalField = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"dinner\"" + lineEnd
                        + lineEnd + params[0] + lineEnd
                        + twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"content\"" + lineEnd + lineEnd
                        + params[1] + lineEnd
                        + twoHyphens + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"access_token\"" + lineEnd + lineEnd
                        + params[2] + lineEnd
                        + twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"type\"" + lineEnd + lineEnd + "android";

                totalLength += normalField.getBytes("UTF-8").length;

                for (int i = 0; i < mPictures.size(); i++) {
                    String fileHeader = lineEnd + twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"" +
                            mFilesName.get(i) + "\";filename=\"" +
                            mFilesName.get(i) + "\"" + lineEnd + lineEnd;

                    // File headers hold only ASCII text, so their character count equals the
                    // number of bytes writeBytes sends for them.
                    totalLength += fileHeader.length();
                }

                // The form fields end without a line end because the next file header, or this
                // closing delimiter, starts with one.
                String lineEnds = lineEnd + twoHyphens + boundary +
                        twoHyphens + lineEnd;

                totalLength += lineEnds.length();
                // Open a HTTP connection to the URL
                if (((GlobalVars) getApplication()).isValidCertificate()) {
                    // The access token is sent in the query string as well as in the access_token
                    // form field; the scheme of the URL comes from mBaseURL.
                    URL url = new URL(String.format("%s%s", mBaseURL, "join_pictures_family_dinner?access_token=" + params[2]));
                    // With a valid certificate the HTTPS connection uses the SSL context built
                    // above; otherwise a plain HttpURLConnection is opened on the same URL.
                    conn = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                } else {
                    conn = (HttpURLConnection) new URL(String.format("%s%s", mBaseURL, "join_pictures_family_dinner?access_token=" + params[2])).openConnection();
                }

                // Allow Inputs
                conn.setFixedLengthStreamingMode(totalLength);
                conn.setDoInput(true);

                // Allow Outputs
                conn.setDoOutput(true);

                // Don't use a cached copy.
                conn.setUseCaches(false);

                // Use a post method.
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");

                // The boundary here must be the same string used between the parts, or the server
                // cannot split the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                // Form fields go first as UTF-8, the very bytes counted into totalLength.
                dos.write(normalField.getBytes("UTF-8"));


                // Counts only picture bytes, yet is divided by totalLength, which also includes
                // headers and fields, so the bar ends just below 100: 90,000 picture bytes in a
                // total of 90,600 end at 99.
                int progress = 0;

                for (int j = 0; j < mPictures.size(); j++) {
                    String fields = lineEnd + twoHyphens + boundary +
                            lineEnd + "Content-Disposition: form-data; name=\"" + mFilesName.get(j) + "\";filename=\"" +
                            mFilesName.get(j) + "\"" + lineEnd + lineEnd;

                    dos.writeBytes(fields);

                    InputStream is = new ByteArrayInputStream(mPictures.get(j));

                    // For a stream over a byte array, available() is the exact number of bytes
                    // left, so each read takes min(left, 200) and the loop stops once 0 are left:
                    // a 450-byte picture goes as 200, 200 and 50.
                    int bytesAvailable = is.available();

                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = is.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {

                        progress += bytesRead;
                        dos.write(buffer, 0, bytesRead);

                        bytesAvailable = is.available();

                        // Integer percentage: with a total of 1,000,000 bytes, 250,000 bytes sent
                        // publish 25.
                        publishProgress(progress * 100 / totalLength);

                        bufferSize = Math.min(bytesAvailable, maxBufferSize);

                        buffer = new byte[bufferSize];

                        bytesRead = is.read(buffer, 0, bufferSize);
                    }

                    is.close();
                }


                // The closing delimiter ends the multipart body after the last picture, or after
                // the form fields when there are none.
                dos.writeBytes(lineEnds);

                // Closing the output stream completes the request body; the reply is read by
                // GetResponseNetworkOperation, posted through a Handler on the main looper because
                // AsyncTask.execute must be called from the main thread.
                dos.flush();
                dos.close();

                Handler mainHandler = new Handler(FamilyDinnerHomeActivity.this.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        GetResponseNetworkOperation getResponseNetworkOperation = new GetResponseNetworkOperation();
                        getResponseNetworkOperation.execute();
                    }
                };
                mainHandler.post(myRunnable);

            } catch (Exception ex) {
                ex.printStackTrace();
                // No reply step was posted; onPostExecute starts it to report the failure.
                responseCode = -1;
            }
            // 0 means the upload was sent and the reply step posted, and -1 means it failed before
            // that.
            return responseCode;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage from publishProgress, applied to the horizontal bar.
            mProgressDialog.setProgress(values[0]);
        }

        /**
         * doInBackground returns 0 once the upload is sent, and the server's answer is handled by
         * GetResponseNetworkOperation on the same conn. After an upload that failed (-1), that
         * step is started here: it reads no answer and reports the failure.
         */
        @Override
        public void onPostExecute(Integer result) {
            if (result == -1)
                new GetResponseNetworkOperation().execute();
        }

        /**
         * Reads the upload reply from the outer conn and then shares to Facebook, ends the
         * session, or shows an access-denied toast.
         */
        public class GetResponseNetworkOperation extends AsyncTask<String, Integer, Integer> {
            private String mReceivedData;

            @Override
            public void onPreExecute() {
                // The upload dialog is closed, and swapped for mDialog only when pictures were
                // sent. mDialog therefore exists only on the picture path, which is why later
                // dismiss calls check mPictures.size() or take isDialogExist.
                mProgressDialog.dismiss();
                if (mPictures.size() > 0) {
                    mDialog = new ProgressDialog(FamilyDinnerHomeActivity.this);
                    mDialog.setCancelable(false);
                    mDialog.setMessage("Updating...");
                    mDialog.setIndeterminate(false);
                    mDialog.setTitle("CREATING Photo Album");
                    mDialog.show();
                }
            }

            @Override
            public Integer doInBackground(String... params) {
                int responseCode = 0;

                String response = "";

                try {

                    // getResponseCode waits for the server's answer; a 200 body is read from the
                    // input stream, any other status from the error stream, with lines joined and
                    // no separator.
                    responseCode = conn.getResponseCode();
                    BufferedReader br;
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else {
                        br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    }
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                    conn.disconnect();
                } catch (Exception ex) {
                    // If anything throws here, such as when no connection was opened after a
                    // failed upload, the code stays 0 and the body stays empty, and onPostExecute
                    // handles that as a failure.
                    ex.printStackTrace();
                }

                mReceivedData = response;

                return responseCode;
            }

            @Override
            public void onPostExecute(Integer result) {
                // Only 200 with success true in the body counts as success; a body that does not
                // parse goes to the catch and is handled like a failure, and 401 only shows the
                // access-denied toast.
                switch (result) {
                    case HttpsURLConnection.HTTP_OK:
                        try {
                            Gson gson = new Gson();
                            SuccessResponseModel updateResponseModel = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                            if (updateResponseModel.isSuccess()) {
                                if (((GlobalVars) getApplication()).isShareToFacebook()) {
                                    shareToFacebook(mPictures);
                                } else {
                                    // mDialog exists only when pictures were sent, hence the size
                                    // check before dismissing it.
                                    if (mPictures.size() > 0)
                                        mDialog.dismiss();

                                    mSharingDialog.dismiss();

                                    resetDinnerSession();

                                    ((GlobalVars) getApplication()).setFragmentNumber(1);

                                    Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerStatsActivity.class, null, null, false);
                                }
                            } else {
                                processFailUpdate();

                            }
                        } catch (Exception ex) {
                            processFailUpdate();
                        }
                        break;
                    case HttpsURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(FamilyDinnerHomeActivity.this, R.string.access_denied, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        processFailUpdate();
                        break;
                }
            }

            /**
             * A failed update still ends the session like a success: the photo upload toast
             * appears only if pictures were sent, and Facebook sharing still runs when it is
             * selected.
             */
            public void processFailUpdate() {
                if (mPictures.size() > 0) {
                    Toast.makeText(FamilyDinnerHomeActivity.this, R.string.upload_photos_fail, Toast.LENGTH_LONG).show();
                }

                if (((GlobalVars) getApplication()).isShareToFacebook()) {
                    shareToFacebook(mPictures);
                } else {
                    if (mPictures.size() > 0)
                        mDialog.dismiss();

                    mSharingDialog.dismiss();

                    resetDinnerSession();

                    ((GlobalVars) getApplication()).setFragmentNumber(1);

                    Service.startActivity(FamilyDinnerHomeActivity.this, FamilyDinnerStatsActivity.class, null, null, false);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        GlobalVars.activityPaused();
        if (ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            if (mLocationManager != null)
                mLocationManager.removeUpdates(this);
        // At step 5 the count-up fragment is removed on pause; onResume then shows a new
        // CountUpFragment.
        if (((GlobalVars) getApplication()).getFragmentNumber() == 5) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.family_dinners_home_content)).commit();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Clears the session values in GlobalVars but leaves the step number alone, so the callers
     * that leave the session set it to 1 themselves.
     */
    private void resetDinnerSession() {
        ((GlobalVars) getApplication()).setParticipantsNumber(0);
        ((GlobalVars) getApplication()).setTimerDuration(0);
        ((GlobalVars) getApplication()).setCurrentTime(0);
        ((GlobalVars) getApplication()).setShareToFacebook(false);
        ((GlobalVars) getApplication()).setShareToTwitter(false);
        ((GlobalVars) getApplication()).setAlbum(null);
        ((GlobalVars) getApplication()).setQuestions(null);
        ((GlobalVars) getApplication()).setQuestionIndex(0);
        ((GlobalVars) getApplication()).setPicturePath(null);
    }

    /**
     * Any current Facebook access token counts as logged in; the callers check its permissions
     * separately.
     */
    private boolean isLoggedInFromFB() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restore copies the bundle into GlobalVars and rebuilds the views without touching the
        // step, while a first start uses initActivity, which sets step 1 and asks for location;
        // both paths then build the navigation drawer that onResume needs.
        super.onCreate(savedInstanceState);

        // The Facebook SDK is set up before the layout and before any other Facebook class is used
        // in this activity.
        FacebookSdk.sdkInitialize(FamilyDinnerHomeActivity.this);

        setContentView(R.layout.activity_home_family_dinner);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        mDisplayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Bundle getters give 0, null or false for keys that onSaveInstanceState skipped, so a
        // participant count of 0, which is not saved, comes back as 0.
        if (savedInstanceState != null) {
            // restore history
            mFragmentNumber = savedInstanceState.getInt("history");
            ((GlobalVars) getApplication()).setFragmentNumber(mFragmentNumber);

            // restore start timer
            mCurrentStartTime = savedInstanceState.getLong("start_time");
            ((GlobalVars) getApplication()).setStartTime(mCurrentStartTime);

            // restore timer duration
            mTimerDuration = savedInstanceState.getInt("timer_duration");
            ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);

            // restore participants number
            mParticipantsNumber = savedInstanceState.getInt("participants_number");
            ((GlobalVars) getApplication()).setParticipantsNumber(mParticipantsNumber);

            // restore current time
            mCurrentTime = savedInstanceState.getLong("current_time");
            ((GlobalVars) getApplication()).setCurrentTime(mCurrentTime);

            // restore current latitude
            mCurrentLat = savedInstanceState.getDouble("latitude");
            ((GlobalVars) getApplication()).setLatitude(mCurrentLat);

            // restore current longitude
            mCurrentLng = savedInstanceState.getDouble("longitude");
            ((GlobalVars) getApplication()).setLatitude(mCurrentLng);

            // restore current question
            mCurrentQuestion = savedInstanceState.getString("question");
            ((GlobalVars) getApplication()).setQuestion(mCurrentQuestion);

            // restore current question id
            mCurrentQuestionId = savedInstanceState.getString("question_id");
            ((GlobalVars) getApplication()).setQuestionId(mCurrentQuestionId);

            // restore pictures
            mPicture1 = savedInstanceState.getByteArray("picture_1");
            mPicture2 = savedInstanceState.getByteArray("picture_2");
            mPicture3 = savedInstanceState.getByteArray("picture_3");
            // The album is rebuilt with exactly three entries; getByteArray gives null for a
            // missing key, so a slot is null only if it was not saved.
            ArrayList<byte[]> pic = new ArrayList<>();
            pic.add(mPicture1);
            pic.add(mPicture2);
            pic.add(mPicture3);
            ((GlobalVars) getApplication()).setAlbum(pic);

            // restore picture path
            mCurrentPicturePath = savedInstanceState.getString("picture_path");
            ((GlobalVars) getApplication()).setPicturePath(mCurrentPicturePath);

            // restore dinner number
            mDinnerNumber = savedInstanceState.getString("dinner_number");

            // restore can create dinner
            mCanCreateDinner = savedInstanceState.getBoolean("can_create_dinner");

            // restore image from camera flag
            mFromCamera = savedInstanceState.getBoolean("from_camera");
            ((GlobalVars) getApplication()).setImageFromCamera(mFromCamera);

            // restore access token
            mAccessToken = savedInstanceState.getString("access_token");
            ((GlobalVars) getApplication()).setAccessToken(mAccessToken);

            ((GlobalVars) getApplication()).setLatitude(mCurrentLat);

            ((GlobalVars) getApplication()).setLongitude(mCurrentLng);

            // Each step sets again the values it depends on; at step 5 the elapsed time is worked
            // out as seconds since the saved start time, so a start 125,000 ms ago gives 125.
            if (mFragmentNumber == 2) {
                ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);
            } else if (mFragmentNumber == 3) {
                ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);
                ((GlobalVars) getApplication()).setParticipantsNumber(mParticipantsNumber);
            } else if (mFragmentNumber == 4) {
                ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);
                ((GlobalVars) getApplication()).setParticipantsNumber(mParticipantsNumber);
                ((GlobalVars) getApplication()).setImageFromCamera(mFromCamera);
            } else if (mFragmentNumber == 5) {
                ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);
                ((GlobalVars) getApplication()).setParticipantsNumber(mParticipantsNumber);
                ((GlobalVars) getApplication()).setCurrentTime((System.currentTimeMillis() - ((GlobalVars) getApplication()).getStartTime()) / 1000);
            } else if (mFragmentNumber == 6) {
                ((GlobalVars) getApplication()).setTimerDuration(mTimerDuration);
                ((GlobalVars) getApplication()).setParticipantsNumber(mParticipantsNumber);
                ((GlobalVars) getApplication()).setCurrentTime(mCurrentTime);
                ((GlobalVars) getApplication()).setDinnerNumber(mDinnerNumber);
                ((GlobalVars) getApplication()).setCanCreateDinner(mCanCreateDinner);
                ((GlobalVars) getApplication()).setImageFromCamera(mFromCamera);
            }
            // The step number restored from the bundle is kept, and onResume then shows that
            // step's fragment.
            reinitialiseActivity();
        } else {
            initActivity();
        }
        createNavigationDrawer();
    }

    /**
     * Must run before onResume, which calls notifyDataSetChanged on the adapter made here.
     */
    private void createNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.END);
        mNavigationAdapter = new NavigationItemAdapter(this, Service.getNavigationDrawerListItems(this), mDrawerLayout);
        mDrawerList.setAdapter(mNavigationAdapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fresh start: views are wired, the step is set to 1, and location updates begin or the
     * permission is requested.
     */
    private void initActivity() {

        createActionBar();

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // init base url
        mBaseURL = ((GlobalVars) getApplication()).baseURL;

        // connect image buttons
        mTrackImageButton = (ImageButton) findViewById(R.id.trackImageButton);

        // connect text views
        mTrackTxt = (TextView) findViewById(R.id.trackTextView);

        // connect image views
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mAlbumPhotoImageView = (ImageView) findViewById(R.id.albumImageView);

        applyCustomFont();

        // assign onClcik Listener
        mTrackImageButton.setOnClickListener(mTrackImageButtonClick);
        mInfoImageView.setOnClickListener(mInfoClick);
        mStatImageView.setOnClickListener(mStatClick);
        mLogMealImageView.setOnClickListener(mLogMealClick);
        mAlbumPhotoImageView.setOnClickListener(mAlbumPhotoClick);

        // default fragment number when open activity
        ((GlobalVars) getApplication()).setFragmentNumber(1);

        // requestLocation returns false only when fine location is not granted; the permission is
        // then requested, and onRequestPermissionsResult calls requestLocation again once it is
        // granted.
        if (!requestLocation())
            ActivityCompat.requestPermissions(FamilyDinnerHomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);

        Service.setNavigationLayout(FamilyDinnerHomeActivity.this, mLogMealImageView, mStatImageView, mInfoImageView, mAlbumPhotoImageView);

    }

    /**
     * The toolbar title is set from HTML at text size 25, the menu icon toggles the right-hand
     * drawer, and the back icon offers to start the session over.
     */
    private void createActionBar() {
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25);
        ImageView navigationDrawerImageView = (ImageView) toolbar.findViewById(R.id.rightIcon);
        ImageView bfdImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        navigationDrawerImageView.setImageResource(R.drawable.ic_menu);
        navigationDrawerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        bfdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-over prompt appears only at steps 2 to 5; at steps 1 and 6 the back
                // icon does nothing.
                if (((GlobalVars) getApplication()).getFragmentNumber() == 2
                        || ((GlobalVars) getApplication()).getFragmentNumber() == 3
                        || ((GlobalVars) getApplication()).getFragmentNumber() == 4
                        || ((GlobalVars) getApplication()).getFragmentNumber() == 5) {
                    new AlertDialog.Builder(FamilyDinnerHomeActivity.this)
                            .setMessage("Are you sure that you want to start over?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes clears the session, cancels the count-up alarm and puts
                                    // HomeSessionFragment into the content container.
                                    resetDinnerSession();
                                    stopAlarmManager();
                                    FragmentManager fragmentManager = getFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager
                                            .beginTransaction();
                                    fragmentTransaction.replace(
                                            R.id.family_dinners_home_content,
                                            new HomeSessionFragment()).commit();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .create()
                            .show();

                }
            }
        });


    }

    /**
     * Prefers GPS and falls back to the network provider; the result reports only whether the
     * permission is held, so it is true even when neither provider is on and no updates are
     * requested. Updates have no minimum interval and need 20 metres of movement.
     */
    private boolean requestLocation() {
        boolean hasPermission = false;
        if (ActivityCompat.checkSelfPermission(FamilyDinnerHomeActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 20f, FamilyDinnerHomeActivity.this);
            } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 20f, FamilyDinnerHomeActivity.this);
            }
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The camera request needs exactly two results, both granted, matching the two permissions
        // asked for; location needs its first result granted, and a denial does nothing in either
        // case.
        switch (requestCode) {
            case STORAGE_CAMERA_REQUEST: {
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }
            case LOCATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();

                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same view wiring as initActivity, but it keeps the restored step number and does not set up
     * location.
     */
    private void reinitialiseActivity() {

        createActionBar();

        // init base url
        mBaseURL = ((GlobalVars) getApplication()).baseURL;

        // connect image buttons
        mTrackImageButton = (ImageButton) findViewById(R.id.trackImageButton);

        // connect text views
        mTrackTxt = (TextView) findViewById(R.id.trackTextView);

        // connect image views
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mAlbumPhotoImageView = (ImageView) findViewById(R.id.albumImageView);

        applyCustomFont();

        // assign onClcik Listener
        mTrackImageButton.setOnClickListener(mTrackImageButtonClick);
        mInfoImageView.setOnClickListener(mInfoClick);
        mStatImageView.setOnClickListener(mStatClick);
        mLogMealImageView.setOnClickListener(mLogMealClick);
        mAlbumPhotoImageView.setOnClickListener(mAlbumPhotoClick);

        Service.setNavigationLayout(FamilyDinnerHomeActivity.this, this.mLogMealImageView, this.mStatImageView, this.mInfoImageView, this.mAlbumPhotoImageView);

    }


    /**
     * Only the track label gets the font here; the share dialog sets its own fonts in
     * createShareDialog.
     */
    private void applyCustomFont() {
        // text view
        mTrackTxt.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Raleway-Regular.ttf"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save history
        savedInstanceState.putInt("history", ((GlobalVars) getApplication()).getFragmentNumber());

        // save access token
        savedInstanceState.putString("access_token", ((GlobalVars) getApplication()).getAccessToken());

        // save start timer
        if (((GlobalVars) getApplication()).getStartTime() != null) {
            savedInstanceState.putLong("start_time", ((GlobalVars) getApplication()).getStartTime());
        }
        // save timer duration
        if (((GlobalVars) getApplication()).getTimerDuration() != 0) {
            savedInstanceState.putInt("timer_duration", ((GlobalVars) getApplication()).getTimerDuration());
        }
        // save participants number
        if (((GlobalVars) getApplication()).getParticipantsNumber() != 0) {
            savedInstanceState.putInt("participants_number", ((GlobalVars) getApplication()).getParticipantsNumber());
        }
        // save current time
        if (((GlobalVars) getApplication()).getCurrentTime() != 0) {
            savedInstanceState.putLong("current_time", ((GlobalVars) getApplication()).getCurrentTime());
        }
        // save current question
        if (((GlobalVars) getApplication()).getQuestion() != null) {
            savedInstanceState.putString("question", ((GlobalVars) getApplication()).getQuestion());
        }

        // save current question id
        if (((GlobalVars) getApplication()).getQuestionId() != null) {
            savedInstanceState.putString("question_id", ((GlobalVars) getApplication()).getQuestionId());
        }

        // save actual longitude
        if (((GlobalVars) getApplication()).getLongitude() != 0) {
            savedInstanceState.putDouble("longitude", ((GlobalVars) getApplication()).getLongitude());
        }

        // save actual latitude
        if (((GlobalVars) getApplication()).getLatitude() != 0) {
            savedInstanceState.putDouble("latitude", ((GlobalVars) getApplication()).getLatitude());
        }

        // save current picture path
        if (((GlobalVars) getApplication()).getPicturePath() != null) {
            savedInstanceState.putString("picture_path", ((GlobalVars) getApplication()).getPicturePath());
        }
        // save pictures
        if (((GlobalVars) getApplication()).getAlbum().get(0) != null) {
            byte[] picture1 = ((GlobalVars) getApplication()).getAlbum().get(0);
            savedInstanceState.putByteArray("picture_1", picture1);
        }
        if (((GlobalVars) getApplication()).getAlbum().get(1) != null) {
            byte[] picture2 = ((GlobalVars) getApplication()).getAlbum().get(1);
            savedInstanceState.putByteArray("picture_2", picture2);
        }
        if (((GlobalVars) getApplication()).getAlbum().get(2) != null) {
            byte[] picture3 = ((GlobalVars) getApplication()).getAlbum().get(2);
            savedInstanceState.putByteArray("picture_3", picture3);
        }

        // save question index
        if (((GlobalVars) getApplication()).getQuestionIndex() != -1) {
            savedInstanceState.putInt("question_index", ((GlobalVars) getApplication()).getQuestionIndex());
        }

        // save dinner number
        if (((GlobalVars) getApplication()).getDinnerNumber() != null) {
            savedInstanceState.putString("dinner_number", ((GlobalVars) getApplication()).getDinnerNumber());
        }

        // save can create dinner
        savedInstanceState.putBoolean("can_create_dinner", ((GlobalVars) getApplication()).isCanCreateDinner());

        // save image from camera flag
        savedInstanceState.putBoolean("from_camera", ((GlobalVars) getApplication()).isImageFromCamera());

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        GlobalVars.activityResumed();

        Service.getUserSettings(this);

        // The drawer list is refreshed on each resume, after Service.getUserSettings has run.
        mNavigationAdapter.notifyDataSetChanged();

        // Location updates stopped on pause are asked for again.
        requestLocation();

        int fragmentNumber = ((GlobalVars) getApplication()).getFragmentNumber();
        // Steps 1 to 6 map to HomeSession, MealDuration, PeopleSession, TakePicture, CountUp and
        // ShareSession, and only step 1 enables the track button here.
        if (fragmentNumber == 1) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new HomeSessionFragment());
            mTrackImageButton.setEnabled(true);
        } else if (fragmentNumber == 2) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new MealDurationFragment());
        } else if (fragmentNumber == 3) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new PeopleSessionFragment());
        } else if (fragmentNumber == 4) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new TakePictureFragment());
        } else if (fragmentNumber == 5) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new CountUpFragment());
        } else if (fragmentNumber == 6) {
            Service.replaceFragment(FamilyDinnerHomeActivity.this, R.id.family_dinners_home_content, new ShareSessionFragment());
        }

        // Any file recorded as a temp Uri in GlobalVars is deleted and the record cleared; a
        // failure to delete is ignored.
        if (((GlobalVars) getApplication()).getTempUri() != null) {
            try {
                File f = new File(((GlobalVars) getApplication()).getTempUri());
                f.delete();
                ((GlobalVars) getApplication()).setTempUri(null);
            } catch (Exception e) {
            }
        }

        // The receiver listens for the action made of the app's package name followed by
        // _facebook_alert.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(String.format("%s_facebook_alert", getPackageName()));
        mReceiver = new FamilyDinnerHomeActivityReceiver();
        registerReceiver(mReceiver, mFilter);

    }

    /**
     * Back closes an open drawer first; otherwise it cancels the count-up alarm, finishes as usual
     * and then calls Service.exitApp.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            stopAlarmManager();
            super.onBackPressed();
            Service.exitApp(this);
        }
    }

    /**
     * Nothing opens when no app can handle image capture; otherwise a chooser offers a gallery
     * picker, plus one camera intent for each camera app when a temp file could be made.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // If the temp file cannot be created, no camera intents are added and the chooser
            // offers only the gallery.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }

            List<Intent> cameraIntents = new ArrayList<>();

            if (photoFile != null) {
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = getPackageManager();
                List listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (Object aListCam : listCam) {
                    ResolveInfo res = (ResolveInfo) aListCam;
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    // Each camera intent is pinned to its own app and writes into photoFile, which
                    // is why onActivityResult sees no data Uri for camera shots.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    cameraIntents.add(intent);
                }
            }

            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            // The gallery intent is the chooser's main target and the camera intents are added as
            // extra entries, so both kinds of source appear in one list.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select option");

            if (cameraIntents.size() != 0)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

            startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);

        }
    }

    /**
     * Shown through runOnUiThread so it can be called from any thread; YES retries Twitter
     * authorization and NO updates the dinner without it.
     */
    private void displayAlertDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(FamilyDinnerHomeActivity.this)
                        .setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setTwitterSettings();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateDinner();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Posts the dinner as form fields to log_family_dinner through NetworkHelper; a thrown
     * exception becomes code 0 with empty content, which leads to the error toast.
     */
    private class CreateDinnerNetworkOperation extends AsyncTask<String, String, Integer> {
        private ProgressDialog mProgressDialog;
        private String mReceivedData;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(FamilyDinnerHomeActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = String.format("%s%s", mBaseURL, "log_family_dinner");
            HashMap<String, String> map = new HashMap<>();
            map.put("lat", params[0]);
            map.put("lng", params[1]);
            map.put("time_zone", params[2]);
            map.put("participants", params[3]);
            map.put("time", params[4]);
            map.put("question", params[5]);
            map.put("access_token", params[6]);
            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(FamilyDinnerHomeActivity.this, url, map);
            } catch (Exception ex) {
                response = new Response("", 0);
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            mProgressDialog.dismiss();
            switch (value) {
                case HttpsURLConnection.HTTP_OK:
                    try {
                        Gson gson = new Gson();
                        CreateDinnerResponse createDinnerResponse = gson.fromJson(mReceivedData, CreateDinnerResponse.class);
                        // On success the returned dinner number is stored for the share message
                        // and the upload, creation is blocked for later presses, and the share
                        // dialog opens.
                        if (createDinnerResponse.isSuccess()) {
                            ((GlobalVars) getApplication()).setDinnerNumber(createDinnerResponse.getNumber());
                            ((GlobalVars) getApplication()).setCanCreateDinner(false);
                            createShareDialog();
                        } else {
                            Toast.makeText(FamilyDinnerHomeActivity.this, R.string.an_error_occurred_try_again, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(FamilyDinnerHomeActivity.this, R.string.an_error_occurred_try_again, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    Toast.makeText(FamilyDinnerHomeActivity.this, R.string.an_error_occurred_try_again, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Handles the facebook alert broadcast: shows the already-linked toast, logs out of Facebook,
     * clears the current token and unchecks the Facebook share button, which must already have
     * been bound by createShareDialog.
     */
    class FamilyDinnerHomeActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(FamilyDinnerHomeActivity.this, R.string.facebook_account_already_linked, Toast.LENGTH_SHORT).show();
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);

            deselectFacebookButton();
        }
    }
}
