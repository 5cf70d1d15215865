/*
 * Starts the speedometer activity with a power-on extra when a broadcast arrives and the global
 * preferences, not the current profile, enable starting on power. The setting defaults to off.
 */
package com.valnozo.speedometerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class PowerReceiver extends BroadcastReceiver
{
    private static String logTag = "PowerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

        SharedPreferences globPref = ProfileManager.getGlobalSharedPreferences(context);
        if (globPref != null) {
	        if (globPref.getBoolean("PREF_START_POWER_ON", false)) {  // if ignition is enabled
	        	Intent serviceIntent = new Intent(context, UlysseSpeedometerPro.class);
	        	// A new task is needed since a receiver context cannot start an activity into an
	        	// existing task.
	        	serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	           	        
		        serviceIntent.putExtra("com.valnozo.poweron#", 1);
		        context.startActivity(serviceIntent);
	        }       
        } else {
            Log.d(logTag, "pref = null");
        }
	}
}
