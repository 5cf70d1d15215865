/*
 * Launches the speedometer activity when a broadcast arrives and the current profile enables start
 * on boot. A missing setting defaults to off, and a null preferences object is only logged.
 */
package com.valnozo.speedometerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class BootStarterPro extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
        if (pref != null) {
			if (pref.getBoolean("PREF_START_ON_BOOT", false)) {
                Intent runIntent = new Intent(context, UlysseSpeedometerPro.class);
                // Needed because the activity is started from a receiver context, which has no
                // task of its own.
                runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(runIntent);
			}
        } else {
            Log.d("BootStarterPro", "pref = null");
        }
	}
}
