/*
 * Builds the path of a new, time-named picture file inside a subfolder of the public Pictures
 * directory, creating the folders but not the file.
 */
package com.Brarevio.Util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files in the phone's public storage.
 */
public class ExtStorage {

    /**
     * A new file in Pictures/folder, named by the time, with the extension of the format. The
     * folders are made; an IOException tells that they can't be.
     */
    public static File getOutputPictureFile(String folder, Bitmap.CompressFormat format) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        // Names go down to milliseconds, so two saves within the same second still get different
        // files.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Any format other than JPEG or PNG gets the .webp extension.
        String extension = format == Bitmap.CompressFormat.JPEG ? ".jpg"
                : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        return new File(dir, name + extension);
    }
}
