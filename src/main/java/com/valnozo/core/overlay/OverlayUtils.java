/*
 * Static helpers that change one app's stored overlay layout in the global preferences from
 * ProfileManager. Each setter fetches the preferences and returns silently if they are null. It
 * then finds the app's item with findItem, writes the portrait fields (the "v" names) or the
 * landscape fields, and saves the item back under the same key prefix with a synchronous commit.
 * If no stored item matches, nothing is written.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

public class OverlayUtils {

	/**
	 * Scans up to PREF_APP_OVERLAY_NUM items, with 0 when the count is absent, under keys built as
	 * prefix, index and '_', so index 3 gives the prefix followed by "3_". The scan stops at the
	 * first index that restoreFromPref cannot load. The first item whose package contains appName
	 * as a substring wins. On success pbuf still holds that item's prefix, which callers reuse to
	 * save; otherwise null is returned.
	 */
	private static AppOverlayItem findItem(Context context, String appName, SharedPreferences prefs, StringBuilder pbuf) {
		String keyStr = OverlayAppsList.getPrefKey();
		int numLoaded = prefs.getInt(
				"PREF_APP_OVERLAY_NUM",
				0);
		// One instance is refilled for each index and returned as the match.
		final AppOverlayItem item = new AppOverlayItem(480, 800);
		// look through stored items for the one matching the app
		for(int i = 0; i<numLoaded; i++) {
			// Clearing first leaves only the current index's prefix in the shared buffer.
			pbuf.setLength(0);
			pbuf.append(keyStr);
			pbuf.append(i);
			pbuf.append('_');
			if(!item.restoreFromPref(prefs, pbuf.toString())){ 
				// shared preference does not contain such item
				break;
			}

			if(item.appPkg.contains(appName)) {
				return item;
			}
		}
		
		return null;
	}

	public static void setAppCompassOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		// Passed to findItem so the save below uses the exact prefix the item was loaded from.
		StringBuilder pbuf = new StringBuilder();
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvCompass = x;
				item.yvCompass = y;
				item.rvCompass = radius;
			} else {
				item.xCompass = x;
				item.yCompass = y;
				item.rCompass = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			// commit writes synchronously and blocks until stored.
			editor.commit();
		}
	}

	/**
	 * Alpha has a single value, so it is the same for both orientations.
	 */
	public static void setAppOverlayAlpha(Context context, String appName,
			int alpha) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			item.alpha = alpha;
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}
	
	/**
	 * Applies one size to the trip width and height, the speedometer radius and the compass and
	 * elevation radii of one orientation, leaving parking and weather unchanged. It also writes
	 * the size to the global PREF_OVERLAYTOOL_SIZE key.
	 */
	public static void setAppOverlaySize(Context context, String appName,
			int size, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.wvTrip = item.hvTrip = size;
				item.vRadius = size;
				item.rvCompass = size;
				item.rvElev = size;
			} else {
				item.wTrip = item.hTrip = size;
				item.radius = size;
				item.rCompass = size;
				item.rElev = size;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				item.saveAsPref(editor, pbuf.toString());
				editor.putInt("PREF_OVERLAYTOOL_SIZE", size);
				editor.commit();
			}
			
		}
	}

	public static void setAppParkingOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvPark = x;
				item.yvPark = y;
				item.rvPark = radius;
			} else {
				item.xPark = x;
				item.yPark = y;
				item.rPark = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}


	/**
	 * The radius goes into vRadius or radius, the same fields that setAppOverlaySize overwrites.
	 */
	public static void setAppSpeedometerOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvSpeedo = x;
				item.yvSpeedo = y;
				item.vRadius = radius;
			} else {
				item.xSpeedo = x;
				item.ySpeedo = y;
				item.radius = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}


	/**
	 * The radius sets both width and height, so radius 150 stores a 150 by 150 trip box.
	 */
	public static void setAppTripOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvTrip = x;
				item.yvTrip = y;
				item.wvTrip = radius;
				item.hvTrip = radius;
			} else {
				item.xTrip = x;
				item.yTrip = y;
				item.wTrip = radius;
				item.hTrip = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}


	public static void setAppWeatherOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvWeather = x;
				item.yvWeather = y;
				item.rvWeather = radius;
			} else {
				item.xWeather = x;
				item.yWeather = y;
				item.rWeather = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}


	/**
	 * The elevation radius written here is also replaced by any later setAppOverlaySize call for
	 * the same orientation.
	 */
	public static void setAppElevationOverlayPos(Context context, String appName,
			int x, int y, int radius, boolean isInPortrait) {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(context);
		if(prefs == null)
			return;
		
		StringBuilder pbuf = new StringBuilder();
		
		AppOverlayItem item = findItem(context, appName, prefs, pbuf);
		if(item != null) {
			if(isInPortrait) {
				item.xvElev = x;
				item.yvElev = y;
				item.rvElev = radius;
			} else {
				item.xElev = x;
				item.yElev = y;
				item.rElev = radius;
			}
			SharedPreferences.Editor editor = prefs.edit();
			item.saveAsPref(editor, pbuf.toString());
			editor.commit();
		}
	}
	
}
