package com.valnozo.lib.storage;

import android.os.Environment;

/**
 * Whether the external storage can be read and written, as its state stands when this is made.
 */
public class ExternalStorageInfo {
    public final boolean mExternalStorageAvailable;
    public final boolean mExternalStorageWriteable;

    public ExternalStorageInfo() {
        String state = Environment.getExternalStorageState();
        mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        mExternalStorageAvailable = mExternalStorageWriteable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
