package com.valnozo.core.tracks.track2.cleaner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;

import com.valnozo.core.preferences.ProfileManager;
import com.google.gson.Gson;

public class TracksCleaner {
	private boolean isClean = false; // нужно ли очищать папку с треками вообще?
	private float distance = 0; // Длина больше которой можно удалять треки
	private long duration = 0; // Продолжительность больше которой можно удалять треки
	private int age = 0; // Возраст треков при котором их можно удалять
	private int trashAge = 10; // Возраст при котором нужно физически удалить треки, которые появляются как без следа но лежат в спец папке в ожидании физического удаления
	private boolean keepRenamed = false; // Если стоит флаг то переименованные и отревьюенные треки удалять не надо

	/**
	 * Reads the cleaning preferences and starts the cleaner service only when cleaning is enabled.
	 * Without storage write permission it returns before reading anything.
	 */
	public void clean( Context context ) {
		if ( ActivityCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		SharedPreferences global = ProfileManager.getGlobalSharedPreferences( context );
		
		// If the preferences are unavailable, the values from the previous call, or the initial
		// defaults, are used.
		if ( global != null ) {
			age = global.getInt( "PREF_TRACKS_CLEAN_AGE", 0 ); // 0 means that never delete tracks by age
			duration = global.getLong( "PREF_TRACKS_CLEAN_DURATION", 0 ); // 0 means that never delete tracks by duration
			distance = global.getFloat( "PREF_TRACKS_CLEAN_DISTANCE", 0 ); // 0 means that never delete tracks by distance
			isClean = global.getBoolean( "PREF_TRACKS_CLEANING", false );
			keepRenamed = global.getBoolean( "PREF_TRACKS_CLEAN_KEEP_NAME", false );
			trashAge = global.getInt( "PREF_TRACKS_TRASH_AGE", 10 );
		}

		// The parameters reach the service as a JSON string under the "PARAMS" extra.
		CleanerParameters params = new CleanerParameters( age, duration, distance, keepRenamed, trashAge );
		
		if ( isClean ) {
			Gson gson = new Gson();
			Intent intent = new Intent(context, Track2CleanerService.class);
			intent.putExtra( "PARAMS", gson.toJson( params ) );
			context.startService(intent);
		}
	}
}
