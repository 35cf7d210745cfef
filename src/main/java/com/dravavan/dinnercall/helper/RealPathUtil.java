/*
 * Maps the Uri of a picked image to a file path by asking its provider for the MediaStore DATA
 * column, which holds the path. The two older entry points query the Uri as it is. getPath first
 * turns a document id into the Uri and selection that the matching provider expects. All of them
 * share readDataColumn, which reads the first row and closes the cursor.
 */
package com.dravavan.dinnercall.helper;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * RealPathUtil - Turns the Uri of a picked gallery image into a file path, with one method per
 * range of API levels. Each returns null when the Uri has no file path behind it.
 */
public class RealPathUtil {

    /**
     * For API levels below 11: reads the file path column of the Uri.
     */
    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // query returns null when the provider cannot be reached, and readDataColumn turns that
        // into null.
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        return readDataColumn(cursor);
    }

    /**
     * For API levels 11 to 18: reads the file path column of the Uri through a CursorLoader.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, projection, null, null, null);
        // Called directly like this, loadInBackground runs the query on the calling thread and
        // returns its cursor.
        Cursor cursor = cursorLoader.loadInBackground();
        return readDataColumn(cursor);
    }

    /**
     * For API 19 and up, where a pick may return a document Uri: external storage, downloads and
     * media documents are resolved to their file, other content Uris through their file path
     * column, and file Uris directly.
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // "primary:DCIM/photo.jpg"; other volumes have no path we can build.
                String[] split = documentId.split(":");
                // The length check keeps an id with no colon from failing on split[1].
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                    return Environment.getExternalStorageDirectory() + "/" + split[1];

            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Newer versions may give the path itself as "raw:/storage/...".
                if (documentId.startsWith("raw:"))
                    return documentId.substring(4);
                // Any id other than "raw:" must be a number: "1234" is appended to the public
                // downloads Uri as row 1234, and a non-numeric id throws NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(documentId));
                return queryDataColumn(context, contentUri, null, null);

            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // "image:42" is row 42 of the images table.
                String[] split = documentId.split(":");
                Uri contentUri;
                // Any type other than video or audio is looked up in the images table.
                if ("video".equals(split[0]))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Selecting by _id with a bound argument returns the one row of that media item.
                // split[1] must exist, so the id needs its colon.
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri, such as one from the media gallery, is queried directly.
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris from any other provider, and ids on non-primary external volumes, end here
        // with null.
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        return readDataColumn(cursor);
    }

    // Reads the file path column of the first row and closes the cursor.
    private static String readDataColumn(Cursor cursor) {
        if (cursor == null)
            return null;
        try {
            // An empty result gives null; the finally block still closes the cursor.
            if (!cursor.moveToFirst())
                return null;
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
            // column, and a null value in that column returns null.
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }
}
