/*
 * Handles a car dock launch. It logs the dock state from the intent and, when the current profile
 * allows it, starts the speedometer activity with a dock extra. It then finishes at once without
 * setting any content view.
 */
package com.valnozo.speedometerpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class CarDockActivity extends Activity
{
    private static String logTag = "CarDockReceiver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(logTag, "#####  Car Dock event received  ######");

        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                // getInt yields 0 when the dock state extra is absent, so a missing extra is
                // logged the same way as an undocked state.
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

        // Проверить, разрешено ли принудительное открытие программы при образе автомобилной док-станции
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(this);
        // Unlike the desk dock, a missing setting defaults to true, so a profile without this
        // setting opens the speedometer on a car dock.
        if(pref != null && pref.getBoolean("PREF_HANDLE_CARDOCK", true)) {
        	Intent serviceIntent = new Intent(this, UlysseSpeedometerPro.class);        
	        Log.d(logTag, "startActivity: " + serviceIntent.toString());
	        serviceIntent.putExtra("com.valnozo.dockon#", 1);
	        startActivity(serviceIntent);
        }
        // Finishes whether or not the speedometer was started, so this activity does not stay on
        // screen.
        finish();
    }

}
