/*
 * Chooses one PlatformAdapter for the running Android level and hands it out through a lazily
 * created singleton. The constructor tests the SDK level against Honeycomb, Froyo and Eclair in
 * that order. It loads the matching adapter class by name and creates it reflectively. If no
 * branch matches or loading fails, DefaultPlatformAdapter is used, so getAdapter does not return
 * null once getInstance has run.
 */
package com.valnozo.lib.util;

import android.os.Build;
import android.util.Log;

public class ApiFeatures {

    /**
     * Parsed once, at class load, from the string form of the SDK level; for example "9" becomes
     * 9.
     */
    public static final int sdkInt = Integer.parseInt(Build.VERSION.SDK);
    private static ApiFeatures instance;

    private PlatformAdapter adapter;

    /**
     * Picks the platform adapter matching the running SDK version.
     */
    protected ApiFeatures() {
        // Branches run highest level first, so level 9 skips this test and takes the Froyo one,
        // while level 4 matches none and falls to the default.
        if (getSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
            // Running on Honeycomb or later
            try {
                Class<?> adapterClass = Class.forName("com.valnozo.lib.util.e");
                // newInstance needs a public no-argument constructor; any failure, including a
                // failed cast, is caught and only logged, leaving adapter null.
                adapter = (PlatformAdapter) adapterClass.newInstance();
            } catch (Exception exc) {
                Log.i("ApiFeatures", "Unable to instantiate Honeycomb platform adapter", exc);
            }
        } else if (getSdkInt() >= Build.VERSION_CODES.FROYO) {
            try {
                Class<?> adapterClass = Class.forName("com.valnozo.lib.util.d");
                adapter = (PlatformAdapter) adapterClass.newInstance();
            } catch (Exception exc) {
                Log.i("ApiFeatures", "Unable to instantiate Froyo platform adapter", exc);
            }
        } else if (getSdkInt() >= Build.VERSION_CODES.ECLAIR) {
            try {
                Class<?> adapterClass = Class.forName("com.valnozo.lib.util.c");
                adapter = (PlatformAdapter) adapterClass.newInstance();
            } catch (Exception exc) {
                Log.i("ApiFeatures", "Unable to instantiate Eclair platform adapter", exc);
            }
        }

        if (adapter == null) {
            Log.i("ApiFeatures", "ApiFeatures: Using default platform adapter");
            adapter = new DefaultPlatformAdapter();
        }
    }

    /**
     * Returns the singleton instance of ApiFeatures.
     *
     * @return ApiFeatures instance.
     */
    public static ApiFeatures getInstance() {
        if (instance == null) {
            instance = new ApiFeatures();
        }
        return instance;
    }

    protected int getSdkInt() {
        return sdkInt;
    }

    /**
     * Returns the platform adapter for the currently loaded SDK version.
     *
     * @return platform adapter
     */
    public PlatformAdapter getAdapter() {
        return adapter;
    }

}
