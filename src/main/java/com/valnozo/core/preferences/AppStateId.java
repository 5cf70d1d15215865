package com.valnozo.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * The app's identity as one string of five parts in the order content.UlysseId takes them:
 * signature (package name), version code, session id (DEVICE_ID of the global preferences),
 * install time and the device's id.
 */
public class AppStateId {

    private static final String SEPARATOR = "|";

    /** A new random id; the first run stores it as DEVICE_ID. */
    public static String createSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String getAppState(Context context) {
        String version = "0";
        String time = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = Integer.toString(info.versionCode);
            time = Long.toString(info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return context.getPackageName() + SEPARATOR + version + SEPARATOR + getSessionId(context) + SEPARATOR + time
                + SEPARATOR + (deviceId != null ? deviceId : "");
    }

    /** The parts of a state made by getAppState; a null state has none. */
    public static String[] splitState(String state) {
        if (state == null) return new String[0];
        return state.split("\\" + SEPARATOR, -1);
    }

    /** The session id followed by the current time, naming one run of the service. */
    public static String createTimestampedId(Context context) {
        return getSessionId(context) + "-" + System.currentTimeMillis();
    }

    private static String getSessionId(Context context) {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(context);
        return preferences != null ? preferences.getString("DEVICE_ID", "") : "";
    }
}
