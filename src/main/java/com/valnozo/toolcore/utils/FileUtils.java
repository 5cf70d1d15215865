/*
 * Resolves app folders under the external storage root and writes compressed bitmaps into the
 * screenshot folder. resolveStorageDir returns a folder only when storage is mounted read-write.
 * When it has a context, it shows a toast explaining why it returned null. The screenshot folder
 * is resolved once, when the class loads, without a context. If storage was not writable at that
 * moment, saveBitmap returns null from then on.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import resources.toolcore.strings.StringResources;

public class FileUtils {

    private static File screenshotDir = FileUtils.getScreenshotDir(null);

    /**
     * Builds the root path plus "/" plus path, so "valnozo/cache/" ends in /valnozo/cache. The
     * folder is not created here, and read-only or missing storage gives null.
     */
    private static File resolveStorageDir(Context ctx, String path) {
        String state = Environment.getExternalStorageState();

        boolean externalStorageAvailable, externalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            externalStorageAvailable = externalStorageWriteable = false;
        }

        File recordDir = null;
        Resources r = ctx == null ? null : ctx.getResources();

        if (externalStorageAvailable) {
            if (externalStorageWriteable) {
                String recordPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
                recordDir = new File(recordPath);
            } else {
                if (r != null) {
                    String msg = r.getString(StringResources.file_nonwritable_storage);
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (r != null) {
                String msg = r.getString(StringResources.file_storage_not_avail);
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        }

        return recordDir;
    }

    /**
     * JPEG maps to .jpg; PNG and every other format, such as WEBP, get .png.
     */
    private static String getFileExtension(CompressFormat format) {
        if (format == CompressFormat.JPEG)
            return ".jpg";
        else if (format == CompressFormat.PNG)
            return ".png";

        return ".png";
    }

    public static File getCacheDir(Context ctx) {
        return FileUtils.resolveStorageDir(ctx, "valnozo/cache/");
    }

    public static File getScreenshotDir(Context ctx){
        return resolveStorageDir(ctx, "valnozo/screenshots/");
    }

    /**
     * Returns the result of Bitmap.compress. The stream is flushed, then closed in finally, so the
     * file is released even when compress fails or throws.
     */
    protected static boolean writeBitmap(File outputFile, Bitmap bitmap, CompressFormat fmt, int quality)
            throws FileNotFoundException, IOException {

        FileOutputStream ostream = new FileOutputStream(outputFile);

        try {
            boolean result = bitmap.compress(fmt, quality, ostream);

            ostream.flush();
            return result;
        } finally {
            ostream.close();
        }
    }

    /**
     * Returns the written file, or null in five cases: an empty name, a null bitmap, an unresolved
     * screenshot folder, compress reporting false, or an I/O error. "shot" with JPEG becomes
     * shot.jpg, and missing parent folders are created before writing.
     */
    public static File saveBitmap(Bitmap bitmap, String filename, CompressFormat fmt, int quality) {
        File bmpFile = null;
        try {
            if (TextUtils.isEmpty(filename) || bitmap == null) {
                return null;
            }

            if (screenshotDir == null)
                return null;

            bmpFile = new File(screenshotDir, filename + getFileExtension(fmt));

            File parentFile = bmpFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (!writeBitmap(bmpFile, bitmap, fmt, quality)) {
                bmpFile = null;
            }
            return bmpFile;

        } catch (FileNotFoundException e) {
            Log.e("FileUtils", e.getMessage());
        } catch (IOException e) {
            Log.e("FileUtils", e.getMessage());
        }
        return null;
    }
}
