/*
 * Handles pictures from file to storage and display. A photo file is decoded at a reduced
 * power-of-two size, turned upright from its EXIF orientation, compressed to JPEG bytes for
 * storage and upload, and later decoded back. The display helpers round a bitmap's corners or
 * supply a grey placeholder. Every method is static, keeps no state and returns a new bitmap
 * rather than changing its input.
 */
package com.dravavan.dinnercall.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * ImageHelper - Static helpers to decode, rotate, convert and round the app's bitmaps
 */
public class ImageHelper {

    /**
     * Decodes an image file, subsampled by a power of two as long as the result stays at least
     * maxWidth x maxHeight, so a camera photo is not held at full size.
     *
     * @return the bitmap, or null when the file cannot be decoded
     */
    public static Bitmap decodeImageFile(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight, without
        // allocating pixels. For a file that cannot be read, both stay -1, so the loop below
        // leaves sampleSize at 1 and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        // Doubling stops before either side would drop under its limit. A 4000x3000 photo with
        // limits of 1000x1000 accepts 2 (2000x1500) but not 4 (1000x750, height too small), so
        // sampleSize ends at 2.
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }

        // A fresh Options object drops inJustDecodeBounds, so this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Rotates the bitmap upright following the EXIF orientation of the file it came from. The
     * bitmap is returned as it is when the file has no orientation or cannot be read.
     *
     * @param bitmap the decoded image
     * @param path   the path of the file the bitmap was decoded from
     */
    public static Bitmap adjustImageOrientation(Bitmap bitmap, String path) {
        int orientation;
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which the default case returns unchanged.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Normal and every other value, the mirrored orientations included, leave the bitmap
            // untouched.
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter=true smooths the rotated pixels; for 90 and 270 degrees the new bitmap has width
        // and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Compresses the bitmap to JPEG bytes, the form kept in the album and uploaded to the server.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 90 of 100. JPEG has no alpha channel, so any transparency, such as rounded
        // corners, is not kept in the bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes bytes written by bitmapToByteArray.
     *
     * @return the bitmap, or null when the bytes cannot be decoded
     */
    public static Bitmap byteArrayToBitmap(byte[] bytes) {
        // bytes must not be null, since its length is read.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns a copy of the bitmap whose corners are rounded with the given radius in pixels.
     *
     * @param bitmap the image, or null
     * @return the rounded copy, or null when bitmap is null
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        if (bitmap == null)
            return null;

        // ARGB_8888 gives the output an alpha channel, which the corners outside the rounded shape
        // need in order to stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        // The rounded shape is drawn first; SRC_IN then keeps the picture only inside it.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // The black is never seen: SRC_IN uses only the alpha this shape leaves on the canvas.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds a new 250x250 light grey square, the placeholder shown until a picture is loaded.
     */
    public static Bitmap getDefaultBitmap() {
        Rect rect = new Rect(0, 0, 250, 250);
        Bitmap image = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 232, 232, 232));

        canvas.drawRect(rect, paint);
        return image;
    }
}
