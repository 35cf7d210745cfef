/*
 * Walks a dinner session on the home screen through each tap of the track button. The steps run
 * from the counter through duration, participants, a photo, questions with a countdown and the
 * summary, ending at the share dialog and the stats screen. The session's state lives on the
 * GlobalVars application: participants, picture path, questions, album, start time and fragment
 * number. The tests read these values directly alongside the views and the backend's stored
 * dinners. open() must run first, since it sets controller and home for every helper. toCountUp
 * and toSummary chain track() taps with the defaults. Results from other activities are delivered
 * between pause and resume of the controller.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.MediaStoreProvider;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.FamilyDinners;
import com.dravavan.dinnercall.fragment.HomeSessionFragment;
import com.facebook.AccessToken;
import com.twitter.sdk.android.Twitter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A family dinner tracked on the home screen, from the counter to the shared pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerHomeActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The application object, holding the session state that survives between steps.
     */
    private GlobalVars app;
    private Accounts.Account ann;
    private ActivityController<FamilyDinnerHomeActivity> controller;
    private FamilyDinnerHomeActivity home;

    @Before
    public void setUp() {
        // Clears any Facebook or Twitter session left by another test, so every test starts from
        // the same linked state.
        AccessToken.setCurrentAccessToken(null);
        Twitter.getSessionManager().clearActiveSession();
        app = (GlobalVars) RuntimeEnvironment.getApplication();
        // Location, camera and storage are granted up front, so no step stops for a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera app; the file it is to write goes through the media store.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // CATEGORY_DEFAULT is needed for an implicit ACTION_IMAGE_CAPTURE intent to resolve to the
        // camera component.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Media store calls under the real authority reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ann = rule.signIn("ann@example.com");
    }

    @Test
    public void theSixStepsTrackADinner() throws Exception {
        rule.backend.familyDinners.log(ann, 3, 1800, new Date(), 0, 0);
        rule.backend.familyDinners.log(ann, 4, 2400, new Date(), 0, 0);
        open();
        String counter = "";
        // Reads the digit views from R.id.ten down to R.id.one, most significant first, giving a
        // zero-padded ten-digit counter.
        for (int id : new int[]{R.id.ten, R.id.nine, R.id.eight, R.id.seven, R.id.six, R.id.five, R.id.four,
                R.id.three, R.id.two, R.id.one}) {
            counter += text(id);
        }
        assertEquals("0000000007", counter);

        track();
        assertEquals("Set meal duration", text(R.id.trackTextView));
        // Taps change the duration by 5 minutes, between 15 and 75. Three taps up from 15 give 30,
        // so 13 down from 75 would give 10 and must stop at 15; 13 up from 15 or more would pass
        // 80 and must stop at 75.
        click(R.id.rightButtonImageView, 13);
        assertEquals("75", text(R.id.valEditText));
        click(R.id.leftButtonImageView, 13);
        assertEquals("15", text(R.id.valEditText));
        click(R.id.rightButtonImageView, 3);
        assertEquals("30", text(R.id.valEditText));

        track();
        // The third participants button sets 4.
        click(R.id.thirdBTN, 1);
        assertEquals(4, app.getParticipantsNumber());
        click(R.id.evenMoreBTN, 1);
        // Back closes the first "even more" dialog without confirming, and idling lets it close
        // before the button is tapped again.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.evenMoreBTN, 1);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        EditText typed = more.findViewById(R.id.qteEditText);
        typed.setText("100");
        // 100 is refused and the field emptied.
        assertEquals("", typed.getText().toString());
        typed.setText("11");
        more.findViewById(R.id.confirmEvenMoreDialogBTN).performClick();
        assertFalse(more.isShowing());

        track();
        click(R.id.cameraImageView, 1);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera's output goes to the path the app prepared, so the test writes a red JPEG
        // there before delivering the result.
        write(new File(app.getPicturePath()), BackendRule.jpeg(Color.RED));
        // Pausing and resuming around the result matches a real return from the camera.
        controller.pause();
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        controller.resume();
        ImageView picture = home.findViewById(R.id.cameraImageView);
        // A width of 64 shows the bitmap was decoded from the written file.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        // Questions load asynchronously, and the next-button taps below need at least five.
        BackendRule.idleUntil(() -> app.getQuestions().size() >= 5);
        track();
        assertEquals("Done", text(R.id.trackTextView));
        assertEquals(app.getQuestions().get(0).getQuestion(), text(R.id.question));
        // Five taps forward from question 0 stop at index 4, not 5.
        click(R.id.next_button, 5);
        assertEquals(app.getQuestions().get(4).getQuestion(), text(R.id.question));
        click(R.id.previous_button, 1);
        assertEquals(app.getQuestions().get(3).getQuestion(), text(R.id.question));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The end alarm is at the start time plus the 30 minutes chosen above.
        assertEquals(app.getStartTime() + 30 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // Advances the main looper one second at a time, at most 620 seconds, until the countdown
        // reads 10:00.
        for (int second = 0; second < 620 && !text(R.id.countDownTitle).equals("10:00"); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("10:00", text(R.id.countDownTitle));

        track();
        assertEquals("Log My Meal!", text(R.id.trackTextView));
        assertEquals("10", text(R.id.minutesTxt));
        // The summary shows 12 people after 11 was typed in the dialog.
        assertEquals("12", text(R.id.peopleTxtV));
    }

    @Test
    public void theLastStepLogsTheDinnerOnceAndOpensTheShareDialog() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.98);
        // The GPS fix is reported before the summary, so the logged dinner carries latitude 40.75.
        shadowOf(locations).simulateLocation(fix);
        toSummary();

        track();
        Dialog share = shareDialog();
        FamilyDinners.Dinner dinner = rule.backend.familyDinners.dinnersOf(ann).get(0);
        // With defaults, the dinner has 2 participants and time 60, shown in the message as "1
        // mins".
        assertEquals(2, dinner.getParticipants());
        assertEquals(60, dinner.getTime());
        assertEquals(40.75, dinner.getLat(), 0.001);
        assertEquals(String.format("Just logged Family Dinner # %s as part of #BillionDinners Challenge via @Dinnercall!"
                + " (2 people, 1 mins)", dinner.getNumber()), ((TextView) share.findViewById(R.id.contentEditText)).getText().toString());

        // Dismissing and tapping track again reopens the share dialog, and still only one dinner
        // is stored.
        share.dismiss();
        track();
        assertTrue(shareDialog().isShowing());
        assertEquals(1, rule.backend.familyDinners.dinnersOf(ann).size());
    }

    @Test
    public void shareNowUploadsThePhotosAndTheMessageThenOpensStats() throws Exception {
        open();
        toSummary();
        track();
        Dialog share = shareDialog();
        // Red, green and blue fill three slots, yellow then replaces green, and slot 3 is deleted,
        // leaving red and yellow in that order.
        pick(share, R.id.image1, Color.RED);
        pick(share, R.id.image2, Color.GREEN);
        pick(share, R.id.image3, Color.BLUE);
        pick(share, R.id.image2, Color.YELLOW);
        share.findViewById(R.id.delete3).performClick();

        EditText message = share.findViewById(R.id.contentEditText);
        message.setText("Dinner with the family");
        // "Dinner with the family" is 22 characters, and 94 left means a limit of 116.
        assertEquals("94 character(s) left", ((TextView) share.findViewById(R.id.charactersLeftEditText)).getText().toString());
        // 150 copies of a non-ASCII character are cut to the first 116.
        String tweet = new String(new char[150]).replace('\0', 'ő');
        message.setText(tweet);
        assertEquals(116, message.getText().length());

        share.findViewById(R.id.shareNowImg).performClick();
        // Fragment number 1 with the dialog closed marks the session as ended.
        BackendRule.idleUntil(() -> app.getFragmentNumber() == 1 && !share.isShowing());
        FamilyDinners.Dinner dinner = rule.backend.familyDinners.dinnersOf(ann).get(0);
        assertEquals(tweet.substring(0, 116), dinner.getMessage());
        assertEquals(2, dinner.getPictureBytes().size());
        assertEquals(Color.RED, colorOf(dinner.getPictureBytes().get(0)));
        assertEquals(Color.YELLOW, colorOf(dinner.getPictureBytes().get(1)));
        // The share is logged under the ShareApi tag, with the photo count and the cut message.
        assertTrue(ShadowLog.getLogsForTag("ShareApi").get(0).msg.startsWith("Shared 2 photos: " + tweet.substring(0, 116)));

        assertEquals(FamilyDinnerStatsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // After sharing, the album's first slot is empty.
        assertEquals(0, app.getAlbum().get(0).length);
        controller.pause().resume();
        assertEquals("Track", text(R.id.trackTextView));
    }

    @Test
    public void aCameraResultWithAnIntentAndAPickWithoutAPreparedFileAreKept() throws Exception {
        open();
        // Two taps reach the point where the questions load, and one more after they arrive brings
        // the camera step.
        click(R.id.trackImageButton, 2);
        BackendRule.idleUntil(() -> app.getQuestions().size() >= 5);
        track();

        click(R.id.cameraImageView, 1);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        write(new File(app.getPicturePath()), BackendRule.jpeg(Color.RED));
        controller.pause();
        // A non-null but empty result intent still uses the prepared file.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertEquals(Color.RED, colorOf(app.getAlbum().get(0)));

        click(R.id.cameraImageView, 1);
        chooser = shadowOf(home).getNextStartedActivityForResult();
        // With no prepared picture path, the picture must come from the result's data Uri.
        app.setPicturePath(null);
        File picture = File.createTempFile("gallery", ".jpg");
        write(picture, BackendRule.jpeg(Color.GREEN));
        controller.pause();
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        controller.resume();
        assertEquals(Color.GREEN, colorOf(app.getAlbum().get(0)));
    }

    @Test
    public void shareWithoutPhotosOrWithAFailedUploadEndsTheSession() throws Exception {
        open();
        toSummary();
        track();
        Dialog share = shareDialog();
        share.findViewById(R.id.shareNowImg).performClick();
        BackendRule.idleUntil(() -> app.getFragmentNumber() == 1 && !share.isShowing());
        // No dialog is left open, progress dialogs included.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        toSummary();
        track();
        Dialog second = shareDialog();
        pick(second, R.id.image1, Color.RED);
        // Stopping the backend makes the photo upload fail; the toast reports it, and the session
        // still ends.
        rule.backend.stop();
        second.findViewById(R.id.shareNowImg).performClick();
        BackendRule.idleUntil(() -> app.getFragmentNumber() == 1 && !second.isShowing());
        assertEquals(app.getString(R.string.upload_photos_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithNothingTickedAndNoPhotosEndsWithoutACall() throws Exception {
        open();
        toSummary();
        track();
        Dialog share = shareDialog();
        // Both toggles start ticked, so one tap each leaves nothing ticked.
        share.findViewById(R.id.facebookShareImageButton).performClick();
        share.findViewById(R.id.twitterShareImageButton).performClick();

        share.findViewById(R.id.shareNowImg).performClick();
        // With nothing to share, the dialog closes and stats opens at once, without waiting.
        assertFalse(share.isShowing());
        assertEquals(FamilyDinnerStatsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, app.getFragmentNumber());
        shadowOf(Looper.getMainLooper()).idle();
        // No message is stored, so no share call was made.
        assertNull(rule.backend.familyDinners.dinnersOf(ann).get(0).getMessage());
    }

    @Test
    public void startingOverResetsTheSessionAndCancelsTheAlarm() throws Exception {
        open();
        toCountUp();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        home.findViewById(R.id.backImageView).performClick();
        // The back button asks for confirmation; the positive button starts over.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.family_dinners_home_content) instanceof HomeSessionFragment);
        assertEquals(1, app.getFragmentNumber());
        assertEquals(0, app.getParticipantsNumber());
        assertEquals("Track", text(R.id.trackTextView));
    }

    @Test
    public void theEndOfDinnerAlarmNotifiesWhenNoDinnerScreenIsInFront() throws Exception {
        open();
        toCountUp();
        controller.pause().stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm end = shadowOf(alarms).peekNextScheduledAlarm();
        // With the default duration, the end alarm is 15 minutes after the start.
        assertEquals(app.getStartTime() + 15 * 60 * 1000L, end.triggerAtTime);

        shadowOf(alarms).fireAlarm(end);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FamilyDinnerHomeActivity.class.getName(), opens.getComponent().getClassName());
        // Once fired, the end alarm is not scheduled again.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theFacebookAlreadyLinkedBroadcastUnticksFacebook() throws Exception {
        open();
        toSummary();
        track();
        Dialog share = shareDialog();

        // The action is the package name followed by "_facebook_alert".
        app.sendBroadcast(new Intent(app.getPackageName() + "_facebook_alert"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.facebook_account_already_linked), ShadowToast.getTextOfLatestToast());
        // ic_fb_radio_button is the unticked drawable, and the share flag in the app is cleared
        // with it.
        assertEquals(R.drawable.ic_fb_radio_button, share.findViewById(R.id.facebookShareImageButton).getTag());
        assertFalse(app.isShareToFacebook());
    }

    /** Opens the home screen and waits for its counter: its "Loading..." dialog closes. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(FamilyDinnerHomeActivity.class).setup();
        home = controller.get();
        // Assumes setup shows a dialog; the wait ends when the latest one has closed.
        BackendRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Steps 1 to 4: on to the count-up, with the questions loaded. */
    private void toCountUp() throws Exception {
        track();
        track();
        // The questions must be loaded before the third tap moves past them.
        BackendRule.idleUntil(() -> app.getQuestions().size() >= 5);
        track();
        track();
    }

    /** Goes through the steps with their defaults, to the summary. */
    private void toSummary() throws Exception {
        toCountUp();
        track();
    }

    private void track() {
        click(R.id.trackImageButton, 1);
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            home.findViewById(id).performClick();
            // Idling after each click runs the work it posted before the next click or assertion.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private Dialog shareDialog() throws Exception {
        // The share dialog is the one that has a contentEditText; earlier dialogs do not.
        BackendRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.contentEditText) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a photo of the share dialog and picks a picture of that color in the gallery. */
    private void pick(Dialog share, int image, int color) throws Exception {
        share.findViewById(image).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        File picture = File.createTempFile("gallery", ".jpg");
        write(picture, BackendRule.jpeg(color));
        controller.pause();
        // A gallery pick comes back as a file Uri in the result data, delivered between pause and
        // resume.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        controller.resume();
    }

    /** The color of a picture's middle, to the nearest of pure red, green, blue and yellow. */
    private static int colorOf(byte[] jpeg) {
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(32, 24);
        // Each channel above 127 becomes 255 and the rest 0; for example, JPEG red read as (250,
        // 3, 1) gives pure red.
        return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
