package com.valnozo.core.tracks.track2.cleaner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.valnozo.core.preferences.ProfileManager;
import com.google.gson.Gson;

/**
 * An entry point to TrackCleaner
 * Start intent to execute cleaning service based on configuration parameters
 */
public class TrackCleanerLauncher {
	
	/**
	 * Fields keep values from earlier calls, so if preferences are null a later start reuses them.
	 */
	private boolean cleaningEnabled = false;

	// delete tracks shorter than distance
	private float distance = 0f;
	// delete tracks shorter or equal to duration
	private long duration = 0;
	// delete tracks older than age
	private int age = 0;
    // lifetime of tracks in trash folder
    private int trashAge = 10;
    
    private boolean keepName = false;

    /**
     * Start configured cleaner service
     * @param context
     */
	public void start(Context context) {
        // Without storage write permission nothing is read or started.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
		// read params
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			// The defaults apply only when a key is missing, and cleaning stays off unless
			// PREF_TRACKS_CLEANING is true.
			age = prefs.getInt("PREF_TRACKS_CLEAN_AGE", 10);			
			duration = prefs.getLong("PREF_TRACKS_CLEAN_DURATION", 300000);
			distance = prefs.getFloat("PREF_TRACKS_CLEAN_DISTANCE", 500f);
			cleaningEnabled = prefs.getBoolean("PREF_TRACKS_CLEANING", false);
			keepName = prefs.getBoolean("PREF_TRACKS_CLEAN_KEEP_NAME", true);
			trashAge = prefs.getInt("PREF_TRACKS_TRASH_AGE", 10);
		}
		
		// start cleaner only if cleaning is enabled
		if (cleaningEnabled) {
			// The float distance widens to double here.
			CleanerParams params = new CleanerParams(age, duration, distance, keepName, trashAge);
            // prepare service params
			Gson gson = new Gson();
			// Parameters go to the service as one JSON string under the PARAMS extra.
			String paramString = gson.toJson(params);
	        Intent i = new Intent(context, Track2CleanerService.class);
	        i.putExtra("PARAMS", paramString);
	        // call the service
	        context.startService(i);
		}
	}
}
