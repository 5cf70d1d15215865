/*
 * Writes logfile.txt under valnozo/logs on external storage, only when that storage is mounted
 * read-write. Each call creates the folder if needed and replaces the file's contents with one
 * line holding the current date and time. I/O errors are ignored.
 */
package com.valnozo.toolcore.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LogUtils {

    static final ArrayList<String> logLines = new ArrayList<>();

    static public void writeLogFile() {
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

        if (externalStorageAvailable && externalStorageWriteable) {
            File sdCard = Environment.getExternalStorageDirectory();
            File srceenshotDir = new File(sdCard.getAbsolutePath() + "/valnozo/logs/");
            srceenshotDir.mkdirs();
            File logFile = new File(srceenshotDir, "logfile.txt");

            // FileOutputStream opened without append truncates the file, so only the latest call's
            // line remains.
            try (FileOutputStream ostream = new FileOutputStream(logFile)) {
                // %tF gives year-month-day and %tT gives hours:minutes:seconds, followed by a
                // newline.
                String edges = String.format("%tF %tT\n", System.currentTimeMillis(), System.currentTimeMillis());
                if (edges != null) {
                    ostream.write(edges.getBytes());
                }
                ostream.close();
            } catch (IOException e) {
            }
        }
    }
}
