/*
 * Writes a dragged overlay's final position and size back into the current profile's
 * SharedPreferences. Each save method finds the stored entry whose package name contains the key,
 * sets the portrait or landscape fields of one tool, and rewrites the entry under its prefix
 * before committing. Nothing is written when no preferences object is returned or no entry
 * matches.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valnozo.core.preferences.ProfileManager;

public class OverlayStore {
	
	/**
	 * Scans entries 0 to PREF_APP_OVERLAY_NUM minus 1, building each prefix as the base key, the
	 * index and '_' in skey; index 2 gives the base followed by "2_". On a match, skey still holds
	 * that prefix for the caller to save under. The scan stops at the first entry that fails to
	 * load, and the first package name containing key wins.
	 */
	private static OverlayItem findOverlay(Context context, String key, SharedPreferences prefs, StringBuilder skey) {
		String base = OverlayAppsList.getPrefKey();
		int num = prefs.getInt("PREF_APP_OVERLAY_NUM", 0);
		
		// One OverlayItem instance is reloaded for every index.
		OverlayItem overlay = new OverlayItem(480, 800);
		for (int i = 0; i < num; i++) {
			skey.setLength(0);
			skey.append(base);
			skey.append(i);
			skey.append('_');
			if(!overlay.loadPrefs(prefs, skey.toString())) break;
			if(overlay.packageName.contains(key)) return overlay;
		}
		
		return null;
		
	}

	/**
	 * isPortrait chooses which of the two position sets is overwritten; r is the size the caller
	 * passes, the panel's larger side.
	 */
	public static void saveSpeedPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVert = x;
				overlay.yVert = y;
				overlay.radiusVert = r;
			} else {
				overlay.x = x;
				overlay.y = y;
				overlay.radius = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			// commit writes synchronously and returns only after the values are stored.
			ed.commit();
		}
	}

	/**
	 * Same lookup and save as saveSpeedPos, on the compass fields.
	 */
	public static void saveCompassPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVertCmp = x;
				overlay.yVertCmp = y;
				overlay.radiusVertCmp = r;
			} else {
				overlay.xCmp = x;
				overlay.yCmp = y;
				overlay.radiusCmp = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			ed.commit();
		}
	}

	public static void saveTripPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVertTrip = x;
				overlay.yVertTrip = y;
				// The trip tool keeps width and height separately but receives one size, so both
				// get r.
				overlay.tripWidthVert = r;
				overlay.tripHeightVert = r;
			} else {
				overlay.xTrip = x;
				overlay.yTrip = y;
				overlay.tripWidth = r;
				overlay.tripHeight = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			ed.commit();
		}
	}

	/**
	 * Same lookup and save as saveSpeedPos, on the weather fields.
	 */
	public static void saveWeatherPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVertWeather = x;
				overlay.yVertWeather = y;
				overlay.radiusVertWeather = r;
			} else {
				overlay.xWeather = x;
				overlay.yWeather = y;
				overlay.radiusWeather = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			ed.commit();
		}
	}

	/**
	 * Same lookup and save as saveSpeedPos, on the elevation fields.
	 */
	public static void saveElevationPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVertElev = x;
				overlay.yVertElev = y;
				overlay.radiusVertElev = r;
			} else {
				overlay.xElev = x;
				overlay.yElev = y;
				overlay.radiusElev = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			ed.commit();
		}
	}
	
	/**
	 * Same lookup and save as saveSpeedPos, on the parking fields.
	 */
	public static void saveParkingPos(Context context, String key, int x, int y, int r, boolean isPortrait) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if(prefs == null) return;
		
		StringBuilder skey = new StringBuilder();
		OverlayItem overlay = findOverlay(context, key, prefs, skey);
		if(overlay != null) {
			if(isPortrait) {
				overlay.xVertPark = x;
				overlay.yVertPark = y;
				overlay.radiusVertPark = r;
			} else {
				overlay.xPark = x;
				overlay.yPark = y;
				overlay.radiusPark = r;
			}
			Editor ed = prefs.edit();
			overlay.savePrefs(ed, skey.toString());
			ed.commit();
		}
	}
}
