/*
 * Handles a broadcast. When the current profile's PREF_HANDLE_CARDOCK preference is false, it sets
 * the result code to RESULT_CANCELED, which later receivers of an ordered broadcast can read.
 * Otherwise it only logs.
 */
package com.valnozo.core.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class CarDockReceiver extends BroadcastReceiver {
	private static final String TAG = "CarDockReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		// Defaults to handling the dock when no profile preferences are available.
		boolean handleCarDock = true;
		if(prefs!=null)
			handleCarDock = prefs.getBoolean("PREF_HANDLE_CARDOCK", true);
		if(!handleCarDock){
			Log.d(TAG, "ignore CARDOCK");
			this.setResultCode( Activity.RESULT_CANCELED );
		}
		else{
			Log.d(TAG, "use CARDOCK");
		}			
	}

}
