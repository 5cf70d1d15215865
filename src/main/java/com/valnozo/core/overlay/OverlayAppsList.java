/*
 * Keeps an ordered list of per-app overlay layouts for the current profile, skipping duplicate
 * package names when items enter through the overridden add. update() rebuilds the list from the
 * JSON array stored under "OVERLAY_APP_ITEMS". If that key is empty or fails to parse, it reads
 * numbered per-item keys through OverlayItem.loadPrefs instead. It then puts a default item from
 * OverlayManager at the front when the list is empty or lacks the hard-coded maps package.
 * saveItems writes the whole list back as one JSON string.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valnozo.core.preferences.ProfileManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayList for overlay applications
 * 
 */
public class OverlayAppsList extends ArrayList<OverlayItem> {

	private final Context mContext;

	private OverlayItem googleNavItem = null;

	public OverlayAppsList(Context context) {
		mContext = context;
	}

	/**
	 * Returns true at the first item with the hard-coded maps package name. As a side effect, it
	 * fills in a default activity class for that item when it has none.
	 */
	private boolean isMapsFound() {
		for(OverlayItem item : this) {
			if(item.packageName.contentEquals("com.google.android.apps.maps") ) {
				if(item.activityClass == null) {
					item.activityClass = "com.google.android.maps.MapsActivity";
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads as many items as the count stored under "PREF_APP_OVERLAY_NUM". Item n uses the prefix
	 * getPrefKey()+n+"_", e.g. "ovrl_app_0_", to which OverlayItem appends suffixes such as "_x".
	 * With add true the list is cleared and rebuilt; with add false, only existing items with the
	 * same package take the loaded values.
	 */
	private void readItems(int screenWidth, int screenHeight, SharedPreferences pref, boolean add) {
		SharedPreferences prefs = pref;
		String prefKey  = getPrefKey();
		int num = prefs.getInt("PREF_APP_OVERLAY_NUM", 0);
		StringBuilder key = new StringBuilder();

		if(add) clear();
		for(int n = 0; n < num; n++) {
			key.setLength(0);
			key.append(prefKey);
			key.append(n);
			key.append('_');

			OverlayItem item = new OverlayItem(screenWidth, screenHeight);
			boolean res = item.loadPrefs(prefs, key.toString());
			if(res) {
				if(add) {
					// add only if not exists
					add(item);
				} else {
					// update existing
					for(OverlayItem o : this) {
						if(o.packageName.contentEquals(item.packageName)) {
							o.copyFrom(item);
						}
					}
				}			
			}
			else break;
		}
	}

	/**
	 * For each given item, removes the first entry with the same package name. The break is
	 * required because iterating again after removing inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	public void delete(List<OverlayItem> items) {
        for(OverlayItem o : items) {

        	int count=0;
        	for(OverlayItem ai : this) {
        		if(o.packageName.contentEquals(ai.packageName)) {
        			this.remove(count);
        			break;
        		}
        		++count;
        	}
        }
    }
	
	public void saveItems() {
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				String json = new Gson().toJson(toArray(new OverlayItem[ size() ]));
				editor.putString("OVERLAY_APP_ITEMS", json);
				editor.commit();
			}
		}
	}
	
	public void update() {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
				
		if(googleNavItem != null) {
			googleNavItem.packageName = "com.google.android.apps.maps";
		}
		clear();
		
		boolean loaded = false;
		
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
		if(settings != null) {
			String json = settings.getString("OVERLAY_APP_ITEMS", "");
			// Skips the empty default, so an unset key goes to the fallback path.
			if(json.length() > 1) {
				Gson gson = new Gson();
				try {
					OverlayItem[] itemsArray = gson.fromJson(json, OverlayItem[].class);
					for(OverlayItem item : itemsArray) {
						add(item);
					}
					loaded = true;
				}
				catch(Exception e) {
					// On a parse failure loaded stays false and the numbered keys are read
					// instead.
					Log.e("OverlayAppList", e.getMessage());
				}
			}				
		}
		
		// The first pass rebuilds the list; the second copies values onto entries with matching
		// package names.
		if(!loaded) {
			// first read from current preferences
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
				readItems(width, height, pref, true);
			} 
			// then from active preferences
			pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
				readItems(width, height, pref, false);
			}
		}

		// Because of short-circuiting, isMapsFound and its side effect run only on a non-empty
		// list.
		if(size() == 0 || !isMapsFound()) {

			OverlayItem mapItem = OverlayManager.createDefaultConfig(mContext);
			if(mapItem != null) {
				add(0, mapItem);
			}
		}
	}

	public void updateItem(OverlayItem item) {
		for(OverlayItem o : this) {
			if(o.packageName.contentEquals(item.packageName)) {
				o.copyFrom(item);
			}
		}
	}

	public void updateList(OverlayAppsList appsList) {
		clear();
		addAll(appsList);
	}

	/**
	 * An item whose package name matches an existing entry is skipped, but true is still returned.
	 * item.packageName must be non-null.
	 */
	@Override
	public boolean add(OverlayItem item) {
		boolean found = false;
		for(OverlayItem o : this) {
			if(item.packageName.contentEquals(o.packageName)) {
				found = true;
				break;
			}
		}
		if(!found)
			return super.add(item);
		return true;
	}

	static String getPrefKey() {
		return "ovrl_app_";
	}
	
}
