/*
 * Exercises the account editing screen: name, phone and zip fields, search radius, conversation
 * starters, share toggles, the daily reminder and the profile photo. Each change is checked
 * against the Account the BackendRule server holds. Before each test, any Facebook or Twitter
 * session is cleared, the default shared preferences get a name and phone, and the account is
 * signed in. profile() turns the server's Account into JSON on every call, so the conditions given
 * to BackendRule.idleUntil see each asynchronous save as it lands. The photo test registers a
 * camera activity and a media store provider before tapping the photo.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.Twitter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives bitmaps real pixels, which the photo test reads back for color and
 * transparency.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditAccountActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    private Accounts.Account account;

    @Before
    public void signIn() {
        // Clearing sessions another test may have left makes every test start from the same linked
        // state.
        AccessToken.setCurrentAccessToken(null);
        Twitter.getSessionManager().clearActiveSession();
        account = rule.signIn("ann@example.com");
        // commit writes synchronously, so the screen finds these values when it is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("first_name", "Ann").putString("last_name", "Lee").putString("phone", "555-0100").commit();
    }

    @Test
    public void settingsAreSavedOnTheServer() throws Exception {
        EditAccountActivity activity = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        EditText firstName = activity.findViewById(R.id.firstNameEditText);
        EditText lastName = activity.findViewById(R.id.lastNameEditText);
        EditText phone = activity.findViewById(R.id.phoneNumberEditText);
        EditText zip = activity.findViewById(R.id.zipCodeEditText);

        // The first name is saved as the field loses focus, the last name as Back closes the keyboard.
        firstName.requestFocus();
        firstName.setText("Anna");
        lastName.requestFocus();
        lastName.setText("Lee-Smith");
        // dispatchKeyEventPreIme hands the key to the views before any input method, the path a
        // Back that closes the keyboard takes.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.requestFocus();
        phone.setText("555-0199");
        zip.requestFocus();
        zip.setText("10002");
        // Moving focus off the zip field to the main layout is what sends the zip.
        activity.findViewById(R.id.mainLayout).requestFocus();
        // Only the zip is waited for; the other fields are asserted at once, so they must already
        // be saved when the zip is.
        BackendRule.idleUntil(() -> profile().get("zip_code").getAsString().equals("10002"));
        assertEquals("Anna", profile().get("first_name").getAsString());
        assertEquals("Lee-Smith", profile().get("last_name").getAsString());
        assertEquals("555-0199", profile().get("phone").getAsString());

        Spinner radius = activity.findViewById(R.id.spinner);
        // Spinner position 2 is stored on the server as a radius of 30.
        radius.setSelection(2);
        BackendRule.idleUntil(() -> profile().get("radius").getAsInt() == 30);

        ImageView starters = activity.findViewById(R.id.conversationStartersImageButton);
        starters.performClick();
        // The toggle buttons keep their current drawable id as their tag, so the tag tells their
        // state.
        BackendRule.idleUntil(() -> starters.getTag().equals(R.drawable.ic_red_radio_button_checked));
        assertTrue(profile().get("grown_up_questions").getAsBoolean());

        ImageView facebook = activity.findViewById(R.id.facebookShareImageButton);
        ImageView twitter = activity.findViewById(R.id.twitterShareImageButton);
        facebook.performClick();
        twitter.performClick();
        BackendRule.idleUntil(() -> facebook.getTag().equals(R.drawable.ic_fb_radio_button_checked)
                && twitter.getTag().equals(R.drawable.ic_twitter_radio_button_checked));
    }

    @Test
    public void wrongZipIsRefusedAndTheOldOneKept() throws Exception {
        EditAccountActivity activity = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        EditText zip = activity.findViewById(R.id.zipCodeEditText);
        zip.requestFocus();
        // The backend refuses this zip, and focus leaving the field is what submits it.
        zip.setText("99999");
        activity.findViewById(R.id.mainLayout).requestFocus();
        BackendRule.idleUntil(() -> "Wrong Zip Code".equals(ShadowToast.getTextOfLatestToast()));
        // Both the field and the server keep 10001, the zip the account already held.
        assertEquals("10001", zip.getText().toString());
        assertEquals("10001", profile().get("zip_code").getAsString());
    }

    @Test
    public void dailyReminderFiresAndRepeatsAtTheChosenTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<EditAccountActivity> screen = Robolectric.buildActivity(EditAccountActivity.class).setup();
        screen.get().findViewById(R.id.notificationSettingsImageButton).performClick();
        screen.get().findViewById(R.id.rightButtonImageView).performClick();
        // One tap on the right button shows 5:05, while the alarm and the server use 17:05, so the
        // shown time is on a 12-hour clock.
        assertEquals("5:05", ((TextView) screen.get().findViewById(R.id.valEditText)).getText().toString());
        // The alarm is already scheduled as soon as the time is chosen, before the screen closes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNextDayTime(alarm.triggerAtTime, 17, 5);
        // Tearing the screen down fully before waiting lets the time reach the server whether it
        // is saved on change or on close.
        screen.pause().stop().destroy();
        // Stored as four digits on a 24-hour clock: 17:05 becomes "1705".
        BackendRule.idleUntil(() -> profile().get("reminder_time").getAsString().equals("1705"));

        // Firing runs the alarm's receiver, and idling the main looper lets it post the
        // notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        // Tapping the reminder opens the splash screen.
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing, the next alarm is again at 17:05 within a day, so the reminder repeats.
        assertNextDayTime(alarms.peekNextScheduledAlarm().triggerAtTime, 17, 5);
    }

    /** The time is the given hour and minute, within the next day. */
    private static void assertNextDayTime(long time, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        long ahead = time - System.currentTimeMillis();
        // The alarm must be in the future and at most 25 hours, 90,000,000 ms, ahead, so a time
        // already passed today lands tomorrow.
        assertTrue(ahead > 0 && ahead <= 25 * 3600 * 1000L);
    }

    @Test
    public void profilePhotoFromGalleryAndCameraIsUploadedAndShownRounded() throws Exception {
        EditAccountActivity activity = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Granting camera and storage up front lets the photo tap offer the camera without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CaptureActivity";
        // With an activity registered for ACTION_IMAGE_CAPTURE, the camera resolves, and the
        // chooser carries a capture intent that the second half reads.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Creates the public pictures folder so a file can be made in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Registers MediaProvider under the real media store authority, so the platform's calls
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ImageView photo = activity.findViewById(R.id.profileImageView);

        photo.performClick();
        // The photo tap starts a chooser; its result is fed back to the screen directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        File picked = new File(app.getFilesDir(), "gallery.jpg");
        writeJpeg(picked, Color.RED);
        // A gallery pick returns the picked image's Uri as the result data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picture URL stays empty until an upload has succeeded.
        BackendRule.idleUntil(() -> !profile().get("picture").getAsString().isEmpty());
        assertShownAndServed(photo, Color.RED);
        // A later result, such as a Facebook login's, leaves the picked photo where it is.
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, null);
        assertTrue(picked.exists());

        String galleryPicture = profile().get("picture").getAsString();
        photo.performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT names the
        // file the camera is to fill, which the test writes itself.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(taken, Color.BLUE);
        // Null data is how the camera result comes back: the image is in the output file, not in
        // the intent.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Comparing with the earlier URL waits for the second upload rather than stopping at the
        // first.
        BackendRule.idleUntil(() -> !profile().get("picture").getAsString().equals(galleryPicture));
        assertShownAndServed(photo, Color.BLUE);
    }

    /** The device's media store, which the platform asks about the camera's output file; it keeps the file's path. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        /**
         * Returning true reports the provider as loaded; the other methods hold no data and return
         * null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void writeJpeg(File file, int color) throws Exception {
        // 64 by 48 pixels of one color, whose center (32, 24) is the pixel assertShownAndServed
        // reads.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the colors within assertColor's tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The photo shows with rounded corners, and the server serves it back at the account's picture. */
    private void assertShownAndServed(ImageView photo, int color) throws Exception {
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // A fully transparent corner pixel shows the displayed photo was rounded.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertColor(color, shown.getPixel(32, 24));
        byte[] served;
        // Fetches the picture back from the URL stored on the account.
        try (InputStream in = new URL(profile().get("picture").getAsString()).openStream()) {
            served = in.readAllBytes();
        }
        Bitmap uploaded = BitmapFactory.decodeByteArray(served, 0, served.length);
        // A width of 64 shows the upload kept the image's size.
        assertEquals(64, uploaded.getWidth());
        assertColor(color, uploaded.getPixel(32, 24));
    }

    private static void assertColor(int expected, int actual) {
        // JPEG shifts colors a little, so each channel may differ by up to 15 of 255; for example,
        // red 255 read back as 243 passes, and 239 fails.
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    private JsonObject profile() {
        // Gson serializes fields, so the keys are the Account's field names as Gson writes them,
        // such as "zip_code" and "picture".
        return new Gson().toJsonTree(account).getAsJsonObject();
    }
}
