/*
 * Seeds a dinner with a red and a blue picture, opens the album, and follows its first item into
 * the details screen. It checks the header, the pager size, and that the note is saved when the
 * back key closes the keyboard. It then exports the picture to a gallery provider registered in
 * place of the media store and shares it to Instagram as a file Uri. With external storage
 * unmounted, it checks that the share uses a content Uri with a read grant.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.MediaStoreProvider;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.FamilyDinners;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.widget.EditTextBackEvent;
import com.dravavan.dinnercall.model.Dinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerPictureDetailsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void thePicturesPageShowsTheDinnerSavesItsNoteAndExportsThePicture() throws Exception {
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY routes the app's media-store inserts to this
        // provider, whose images map records each written file.
        MediaStoreProvider gallery = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // An installed package of this name makes the Instagram share target available; the share
        // intent below is expected to name it.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        Accounts.Account ann = rule.signIn("ann@example.com");
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 19, 0);
        // Four people for 5400 seconds: 5400 / 60 = 90 minutes, shown as "1h 30min" below.
        FamilyDinners.Dinner held = rule.backend.familyDinners.log(ann, 4, 5400, date.getTime(), 0, 0);
        rule.backend.familyDinners.addPicture(held, BackendRule.jpeg(Color.RED));
        rule.backend.familyDinners.addPicture(held, BackendRule.jpeg(Color.BLUE));

        FamilyDinnerAlbumActivity album = Robolectric.buildActivity(FamilyDinnerAlbumActivity.class).setup().get();
        GridView grid = album.findViewById(R.id.gridView);
        // The album fills its grid asynchronously, so this waits for the adapter before clicking.
        BackendRule.idleUntil(() -> grid.getAdapter() != null);
        grid.performItemClick(null, 0, 0);
        // The details screen is built from the intent the album started, so it gets the dinner the
        // album chose.
        FamilyDinnerPictureDetailsActivity details = Robolectric.buildActivity(FamilyDinnerPictureDetailsActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        assertEquals("Dinner # " + held.getNumber(), text(details, R.id.dinnerNumberTextView));
        assertEquals("March 05, 2024", text(details, R.id.dateTextView));
        assertEquals("1h 30min", text(details, R.id.timeTextView));
        assertEquals("4", text(details, R.id.participantsTextView));
        // Two added pictures give two pager pages.
        assertEquals(2, ((ViewPager) details.findViewById(R.id.view_pager)).getAdapter().getCount());

        EditTextBackEvent note = details.findViewById(R.id.noteEditText);
        note.requestFocus();
        note.setText("Grandma's lasagna");
        // The back key sent before the IME is the path EditTextBackEvent offers; the wait then
        // polls until the backend's copy of the note has changed.
        note.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        BackendRule.idleUntil(() -> held.getNote().equals("Grandma's lasagna"));

        // Service.findImageItemById finds the app's local Dinner model by id; the test waits until
        // its first picture's bitmap has loaded before sharing.
        Dinner shown = Service.findImageItemById(held.getId(), app.getDinners());
        BackendRule.idleUntil(() -> shown.getPictures().get(0).getImage() != null);
        details.findViewById(R.id.sharePhotoImageView).performClick();
        AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses list item 1, which the toast below confirms is the gallery export.
        shadowOf(export).clickOnItem(1);
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Exported to the Gallery!", ShadowToast.getTextOfLatestToast());
        // The one file the provider recorded decodes to a 64-pixel-wide bitmap, so a real image
        // was written.
        File saved = gallery.images.values().iterator().next();
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // Confirming without choosing an item takes the default choice, which here produces the
        // Instagram share intent.
        details.findViewById(R.id.sharePhotoImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        // With storage available, EXTRA_STREAM is a file Uri whose path can be decoded directly.
        assertNotNull(BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

        // Without writable external storage the picture is kept privately and handed on by the
        // app's file provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A fresh details screen, opened with only the "id" extra, picks up the unmounted state.
        details = Robolectric.buildActivity(FamilyDinnerPictureDetailsActivity.class,
                new Intent(app, FamilyDinnerPictureDetailsActivity.class).putExtra("id", held.getId())).setup().get();
        details.findViewById(R.id.sharePhotoImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        share = shadowOf(details).getNextStartedActivity();
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The mask tests only the read-grant bit; other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the content resolver shows the provider actually serves the image.
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)));
    }

    private static String text(FamilyDinnerPictureDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }
}
