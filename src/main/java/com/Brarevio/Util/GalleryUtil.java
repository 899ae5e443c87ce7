/*
 * Static helpers around the device's media. They keep a remembered application context for the
 * screen width, hand a saved file to the media scanner, and look up the file path behind a picked
 * MediaStore uri. setContext must have been called before getScreenW, because getScreenW reads the
 * stored context.
 */
package com.Brarevio.Util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Links the app to the phone's picture gallery and keeps the screen width for the pickers.
 */
public class GalleryUtil {

    /**
     * Only the application context is stored, so this static field does not keep an activity
     * alive.
     */
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * The screen's width in px.
     */
    public static int getScreenW() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Hands the file to the media scanner, which reports its content uri to the listener.
     */
    public static void addPic(Context context, File file, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, listener);
    }

    /**
     * The file path of an image picked from MediaStore, or null when the provider has none.
     */
    public static String getPathFromImageMedia(ContentResolver resolver, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        // A provider that cannot answer the query returns a null cursor; that case also gives
        // null.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor, with no row for the uri, gives null; the finally block closes the
            // cursor on every path, including a throw from getColumnIndexOrThrow.
            return cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
