/*
 * Shows one family dinner's pictures in a swipeable pager, with its date, time, number,
 * participants and an editable note, and lets the user export the current picture to Instagram or
 * to the gallery. Setup in onCreate looks up the dinner by the "id" extra in the application's
 * dinner list and binds the views, so every handler relies on mDinner being set. An Instagram
 * export writes the bitmap to a temp file and keeps its path in GlobalVars; that file is deleted
 * on the next resume or before the next Instagram export. Note edits save the text as it was when
 * the field gained focus, send the new text in a background POST, and put the old text back when
 * the update is refused or fails, except on a 401 answer.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.adapter.ImageAdapter;
import com.dravavan.dinnercall.helper.CapturePhotoUtils;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.ZoomOutPageTransformer;
import com.dravavan.dinnercall.helper.widget.EditTextBackEvent;
import com.dravavan.dinnercall.model.Dinner;
import com.dravavan.dinnercall.model.Response;
import com.dravavan.dinnercall.model.SuccessResponseModel;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class FamilyDinnerPictureDetailsActivity extends CustomActionBarActivity {

    private ImageView mInfoImageView;
    private ImageView mStatImageView;
    private ImageView mLogMealImageView;
    private ImageView mPicturesImageView;
    private DisplayMetrics mDisplayMetrics;
    private TextView mToolBarTitle;
    private ImageView mSharePhotoImageView;
    private RelativeLayout mMainLayout;
    private ViewPager mViewPager;
    private TextView mTimeTextView;
    private TextView mParticipantsTextView;
    private TextView mDateTextView;
    private TextView mPhotoNotesTextView;
    private EditTextBackEvent mNoteEditText;
    private Dinner mDinner;
    /**
     * Note text as it was when the note field last gained focus; it is written back into the field
     * when an update is cancelled or fails.
     */
    private String mOldNotes;
    private TextView mDinnerNumberTextView;
    /**
     * Both flags are set from the storage state each time exportToInstagram runs; the writable
     * flag picks the folder for the temp file and the kind of Uri that is shared.
     */
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;
    /**
     * Read once, when the activity object is built, so exportToInstagram does not see any change
     * in storage state after that.
     */
    private String state = Environment.getExternalStorageState();
    private AlertDialog mExportDialog;

    /**
     * Opens a single-choice dialog; the chosen row is kept in index and acted on only when OK is
     * pressed.
     */
    private View.OnClickListener sharePhotoClick = new View.OnClickListener() {
        int index;

        @Override
        public void onClick(View v) {
            // Reset on every click because the dialog below always opens with row 0 checked;
            // without this, a choice from an earlier dialog would carry over while row 0 is shown
            // as selected.
            index = 0;
            AlertDialog.Builder bldr = new AlertDialog.Builder(FamilyDinnerPictureDetailsActivity.this);
            CharSequence[] items = {" Export to Instagram ", " Export to Gallery "};

            bldr.setTitle("Select option to export");
            bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 is Instagram and row 1 is the gallery, in the order of items.
                    switch (index) {
                        case 0:
                            if (!Service.isPackageInstalled("com.instagram.android", FamilyDinnerPictureDetailsActivity.this)) {
                                Service.displayDialog(FamilyDinnerPictureDetailsActivity.this,"No Instagram app found");
                            } else {
                                // Removes the temp file left by an earlier Instagram export before
                                // a new one is written; the empty catch keeps a failed delete from
                                // stopping the export.
                                if (((GlobalVars) getApplication()).getTempUri() != null) {
                                    try {
                                        File f = new File(((GlobalVars) getApplication()).getTempUri());
                                        f.delete();
                                        ((GlobalVars) getApplication()).setTempUri(null);
                                    } catch (Exception e) {
                                    }
                                }
                                // Both exports act on the page the pager shows at the moment OK is
                                // pressed.
                                exportToInstagram(mViewPager.getCurrentItem());
                            }
                            break;
                        case 1:
                            exportToGallery(mViewPager.getCurrentItem());
                            break;
                        default:
                            break;
                    }
                }
            });

            bldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Tapping a row only records its position; nothing is exported until OK.
            bldr.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    index = item;
                }
            });
            mExportDialog = bldr.create();
            mExportDialog.show();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        GlobalVars.activityPaused();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Does nothing when the picture has no bitmap. A failed export shows an error message.
     */
    private void exportToInstagram(int position) {
        // Pictures without a bitmap are skipped silently; position must be a valid index into the
        // dinner's picture list.
        if (mDinner.getPictures().get(position).getImage() != null) {
            File file;
            try {
                // Mounted means readable and writable, and mounted read-only means readable only;
                // any other state means neither, which sends the bitmap to private storage.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    mExternalStorageWriteable = true;
                    mExternalStorageAvailable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mExternalStorageAvailable = true;
                    mExternalStorageWriteable = false;
                } else {
                    mExternalStorageWriteable = false;
                    mExternalStorageAvailable = false;
                }

                if (mExternalStorageWriteable) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/BFD/");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // Same fixed name on every export, so each export overwrites the previous temp
                    // file.
                    file = new File(Environment.getExternalStorageDirectory() + "/BFD/temp.png");
                    try {
                        OutputStream outStream = new FileOutputStream(file);
                        mDinner.getPictures().get(position).getImage().compress(Bitmap.CompressFormat.PNG, 85, outStream);
                        outStream.flush();
                        outStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is shared when the picture could not be written.
                        throw e;
                    }
                } else {
                    // Private-storage fallback; that method returns its path even when the write
                    // fails.
                    file = saveToInternalStorage(mDinner.getPictures().get(position).getImage());
                }

                ((GlobalVars) getApplication()).setTempUri(file.getAbsolutePath());
                // The path stored just above lets onResume, or the next Instagram export, delete
                // this temp file after the share.
                if (file != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A file in the app's private storage is handed on through the app's file
                    // provider, with leave to read it; other apps cannot open it by its path.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Files on external storage go out as plain file Uris; private files get a
                    // content Uri whose authority is the package name plus .fileprovider, which
                    // has to match the provider the app declares.
                    intent.putExtra(Intent.EXTRA_STREAM, mExternalStorageWriteable ? Uri.fromFile(file)
                            : FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
                    intent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT TO SHARE IN INSTAGRAM");
                    // Sends the share only to the Instagram app, whose presence the dialog checked
                    // before calling.
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Reached for any failure above, including the write error rethrown by the inner
                // catch.
                Service.displayDialog(this, R.string.an_error_occurred_try_again);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVars.activityResumed();
        // Deletes the temp file of an Instagram share when the user comes back to this screen, and
        // clears the stored path so the same file is not deleted again.
        if (((GlobalVars) getApplication()).getTempUri() != null) {
            try {
                File f = new File(((GlobalVars) getApplication()).getTempUri());
                f.delete();
                ((GlobalVars) getApplication()).setTempUri(null);
            } catch (Exception e) {
            }
        }
        // Moves focus off the note field, so mOldNotes is taken afresh the next time the field
        // gains focus.
        mMainLayout.requestFocus();
    }

    private void exportToGallery(int position) {
        String insertedImageUrl;
        if (mDinner.getPictures().get(position).getImage() != null) {
            // The returned string counts as success when it is non-null and as failure when it is
            // null.
            insertedImageUrl = CapturePhotoUtils.insertImage(getContentResolver(), mDinner.getPictures().get(position).getImage(), "Billion family dinner picture", "");
            if (insertedImageUrl != null) {
                Toast.makeText(this, "Exported to the Gallery!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FamilyDinnerPictureDetailsActivity.this, "Operation failed, verify your storage!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final View.OnClickListener logMyMealEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerPictureDetailsActivity.this, FamilyDinnerLogMealActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener statImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerPictureDetailsActivity.this, FamilyDinnerStatsActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener infoImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerPictureDetailsActivity.this, FamilyDinnerInfoActivity.class, null, null, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_details);
        initActivity();
    }

    private void initActivity() {
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mPicturesImageView = (ImageView) findViewById(R.id.albumImageView);
        mSharePhotoImageView = (ImageView) findViewById(R.id.sharePhotoImageView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mDinnerNumberTextView = (TextView) findViewById(R.id.dinnerNumberTextView);
        mParticipantsTextView = (TextView) findViewById(R.id.participantsTextView);
        mDateTextView = (TextView) findViewById(R.id.dateTextView);
        mPhotoNotesTextView = (TextView) findViewById(R.id.photoNotesTextView);
        mNoteEditText = (EditTextBackEvent) findViewById(R.id.noteEditText);

        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25);
        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInfoImageView.setOnClickListener(infoImageViewClick);
        mStatImageView.setOnClickListener(statImageViewClick);
        mLogMealImageView.setOnClickListener(logMyMealEventClick);
        mSharePhotoImageView.setOnClickListener(sharePhotoClick);

        // The view setup below reads mDinner straight away, so the id extra has to match a dinner
        // in the application's list.
        mDinner = Service.findImageItemById(Service.getStringFromActivity(this, "id"), ((GlobalVars) getApplication()).getDinners());

        mParticipantsTextView.setText(String.format("%s", mDinner.getParticipants()));
        // The field starts with the stored note; an edit is kept on the dinner only after the
        // server confirms it.
        mNoteEditText.setText(mDinner.getNote());
        mNoteEditText.setActivity(FamilyDinnerPictureDetailsActivity.this);
        mNoteEditText.setOnFocusChangeListener(focusChangeListener);

        // The stored time is divided by 60 before the minutes converter gets it, so a stored 5400
        // is passed on as 90.
        mTimeTextView.setText(String.format("%s", Service.convertMinutesToHoursAndMinutes(mDinner.getTime()/60)));
        mDinnerNumberTextView.setText(String.format("Dinner # %s", mDinner.getNumber()));
        // In SimpleDateFormat only exactly two y letters shorten the year, so yyy still prints the
        // full year.
        String formattedDateToDay = new SimpleDateFormat("MMMM dd, yyy").format(mDinner.getDate());
        mDateTextView.setText(String.format("%s", formattedDateToDay));
        // Alpha runs from 0 to 255, so 70 leaves the date's background about 27% opaque.
        mDateTextView.getBackground().setAlpha(70);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        ImageAdapter adapter = new ImageAdapter(FamilyDinnerPictureDetailsActivity.this, mDinner.getPictures());
        mViewPager.setAdapter(adapter);
        // The true argument reverses the order in which the pager draws its pages, so earlier
        // pages are drawn over later ones.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        Service.setNavigationLayout(this, mLogMealImageView, mStatImageView, mInfoImageView, mPicturesImageView);
        applyCustomFont();
    }

    /**
     * Each call builds a fresh Typeface from the asset files for every view; each file has to
     * exist under assets/fonts, or createFromAsset throws.
     */
    private void applyCustomFont(){
        mParticipantsTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mDinnerNumberTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mTimeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-medium.ttf"));
        mDateTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mPhotoNotesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mNoteEditText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
        mToolBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold_21010.ttf"));
    }

    /**
     * Writes the bitmap as PNG to a fixed file in the app's files directory and returns that file
     * even when the write failed, so the caller may get a path whose file is missing or stale.
     */
    private File saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Private app directory "imageDir" in the files directory, which the file provider
        // serves, created if missing
        File directory = new File(cw.getFilesDir(), "imageDir");
        directory.mkdirs();
        // One fixed name, so each call overwrites the file from the last call.
        File mypath = new File(directory, "temp_file.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mypath;
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus records the text; losing focus changes nothing here.
            if (hasFocus) {
                mOldNotes = mNoteEditText.getText().toString();
            }
        }
    };

    /**
     * Sends the note field's text to the server as the dinner's new note; when no network is
     * available it offers Retry or Cancel instead.
     */
    public void updateNote() {
        if (!Service.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this).setMessage(R.string.unable_to_connect).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    hideSoftKeyboard();
                    // Retry runs the whole check again, so the dialog comes back for as long as
                    // the network stays down.
                    updateNote();
                    dialog.cancel();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel drops the edit by putting back the text saved when the field gained
                    // focus.
                    mNoteEditText.setText(mOldNotes);
                    hideSoftKeyboard();
                }
            }).create().show();
        } else {
            // Runs before the access token is read for the request below.
            Service.refreshToken(this);
            // Order matters: doInBackground reads the dinner id, the note and the token from
            // positions 0, 1 and 2.
            String[] params = new String[3];
            params[0] = mDinner.getId();
            params[1] = mNoteEditText.getText().toString();
            params[2] = ((GlobalVars) getApplication()).getAccessToken();
            UpdateNoteNetworkOperation updateNoteNetworkOperation = new UpdateNoteNetworkOperation(mDinner);
            updateNoteNetworkOperation.execute(params);
            // Takes focus off the note field while the request runs.
            mMainLayout.requestFocus();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNoteEditText.getWindowToken(), 0);
    }

    /**
     * POSTs the note to the dinner_pictures_note endpoint off the UI thread, then applies or rolls
     * back the edit in onPostExecute on the UI thread.
     */
    private class UpdateNoteNetworkOperation extends AsyncTask<String, String, Integer> {

        private String mUrlPart = "dinner_pictures_note";
        private String mReceivedData;
        private String mNewNote;

        UpdateNoteNetworkOperation(Dinner dinner) {
            // This class has no field of that name, so this writes the activity's mDinner, which
            // onPostExecute later updates.
            mDinner = dinner;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Kept so onPostExecute stores the exact text that was sent, even if the field changes
            // while the request runs.
            mNewNote = params[1];
            // Base URL and path are joined with nothing between them, so the base must end with
            // its own separator.
            String url = String.format("%s%s", ((GlobalVars) getApplication()).getBaseURL(), mUrlPart);
            HashMap<String, String> formParams = new HashMap<>();
            formParams.put("dinner", params[0]);
            formParams.put("note", params[1]);
            formParams.put("access_token", params[2]);
            Response response;
            try {
                response = NetworkHelper.performPostHttpsCall(FamilyDinnerPictureDetailsActivity.this, url, formParams);
            } catch (Exception e) {
                // A failed call becomes code 0 with empty content, which onPostExecute sends to
                // the default branch, so the user sees this dialog and also the error toast.
                response = new Response("", 0);
                // doInBackground runs off the UI thread, so the dialog is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Service.displayDialog(FamilyDinnerPictureDetailsActivity.this, R.string.unable_to_connect);
                    }
                });
            }
            mReceivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            // A 200 still needs a success flag in the JSON body; a 401 only reports the problem
            // and leaves the field as typed; any other code reverts the field.
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        SuccessResponseModel responseModelDinner = gson.fromJson(mReceivedData, SuccessResponseModel.class);
                        if (responseModelDinner.isSuccess()) {
                            mDinner.setNote(mNewNote);
                        } else {
                            cancelUpdate();
                        }
                    } catch (Exception e) {
                        // A body that cannot be parsed, or that parses to nothing, ends here and
                        // is handled like a refused update.
                        cancelUpdate();
                    }
                    break;
                case 401:
                    Service.displayDialog(FamilyDinnerPictureDetailsActivity.this, "Unauthorized access");
                    break;
                default:
                    cancelUpdate();
                    break;
            }
        }

        /**
         * Puts back the text from before the edit; the dinner object's note is left unchanged.
         */
        private void cancelUpdate(){
            mNoteEditText.setText(mOldNotes);
            Toast.makeText(FamilyDinnerPictureDetailsActivity.this, "An error has been occurred, try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
