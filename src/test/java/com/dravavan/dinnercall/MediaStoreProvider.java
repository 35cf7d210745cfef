/*
 * Test content provider that stands in for the media store: every image uri it hands out maps to a
 * real file in images, so openFile, delete and the app's reads and writes all go through that map.
 * Query and update do nothing.
 */
package com.dravavan.dinnercall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media store for the tests (register it with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)}): it
 * scans the files a camera is to write, and keeps the images saved to the gallery as files.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Public so a test can read the saved files and find each file's uri; the linked map keeps
     * them in the order they were added.
     */
    public final Map<Uri, File> images = new LinkedHashMap<Uri, File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MediaStore.scanFile: the file becomes an image of the store. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Ids follow the map's size: with two images held, the next one gets id 3.
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size() + 1);
        // Every call is treated as a scan: arg is taken as the file path, whatever the method is.
        images.put(image, new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, image);
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri image = ContentUris.withAppendedId(uri, images.size() + 1);
        try {
            // Each insert gets a new empty temp file, which the caller then writes through
            // openFile.
            images.put(image, File.createTempFile("image", ".jpg"));
        } catch (IOException e) {
            // A failed file creation returns null, which a ContentResolver caller sees as a failed
            // insert.
            return null;
        }
        return image;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!images.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode turns modes such as "r" or "w" into the flags the descriptor needs.
        return ParcelFileDescriptor.open(images.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed, 1 or 0.
        return images.remove(uri) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
