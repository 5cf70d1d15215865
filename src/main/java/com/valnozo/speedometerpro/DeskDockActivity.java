/*
 * Handles a desk dock launch the same way as the car dock activity, but only starts the
 * speedometer when the current profile has start-on-dock switched on. It then reports RESULT_OK
 * and finishes.
 */
package com.valnozo.speedometerpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class DeskDockActivity extends Activity
{
    private static String logTag = "DeskDockActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(logTag, "#####  Desk Dock event received  ######");

        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                // A missing dock state extra reads as 0 and is logged as no dock state.
                int state = bundle.getInt(Intent.EXTRA_DOCK_STATE);
                if (state != 0) {
                    Log.d(logTag, "#####  state = " + state + "  ######");
                }
                else {
                    // state = 0 - not docking - ignore
                    Log.d(logTag, "#####  no dock state  ######");
                }
            }
            else {
                Log.d(logTag, "#####  no extras  ######");
            }
        }
        else {
            Log.d(logTag, "#####  no intent  ######");
        }

        // check if application may be started at the desk
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(this);          
		// Defaults to false, so a profile without this setting does not open the speedometer on a
		// desk dock.
		if(pref!=null && pref.getBoolean("PREF_START_ON_DOCK", false)) {
	        Intent serviceIntent = new Intent(this, UlysseSpeedometerPro.class);
	        serviceIntent.putExtra("com.valnozo.dockon#", 1);
	        Log.d(logTag, "startActivity: " + serviceIntent.toString());
			startActivity(serviceIntent);
		}
		// The result is set before finish, so a caller waiting for a result receives RESULT_OK on
		// every path.
		setResult(RESULT_OK);
		finish();
    }

}
