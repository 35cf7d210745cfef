/*
 * Saves a bitmap to the gallery in two steps: it first inserts a MediaStore row describing a JPEG,
 * then writes the compressed picture into that row's stream. If the write does not complete, it
 * deletes the row.
 */
package com.dravavan.dinnercall.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * CapturePhotoUtils - Saves a bitmap into the device's picture gallery (MediaStore)
 */
public class CapturePhotoUtils {

    /**
     * Inserts the bitmap as a JPEG image into the external images collection.
     *
     * @param contentResolver the resolver of the calling activity
     * @param bitmap          the picture to save
     * @param title           the image title
     * @param description     the image description
     * @return the Uri of the new image as a string, or null when it could not be saved
     */
    public static String insertImage(ContentResolver contentResolver, Bitmap bitmap, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds, hence the division by 1000, while DATE_TAKEN is in
        // milliseconds.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            // The row must exist before its content can be written, because its Uri is the target
            // of the output stream.
            url = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url == null)
                return null;

            boolean saved;
            OutputStream imageOut = contentResolver.openOutputStream(url);
            try {
                // JPEG at quality 90; a false result means the picture was not fully written.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
            } finally {
                // Closed even when compress throws, so the stream is released before the row is
                // cleaned up.
                imageOut.close();
            }
            // Only a completed write returns the new Uri. A false from compress or any exception
            // falls through to the removal of the inserted row.
            if (saved)
                return url.toString();
        } catch (Exception e) {
            // Falls through to the clean-up below.
        }
        // A row without its picture is removed again.
        if (url != null)
            contentResolver.delete(url, null, null);
        return null;
    }
}
