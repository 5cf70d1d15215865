/*
 * Shows two full-size panels in a horizontal scroller: a location panel supplied by the caller and
 * a music control panel it builds itself. Each panel change saves the selected index to the
 * current profile's preferences. reload refreshes both panels and rereads that index, and
 * applyAddressMode scrolls to it. addPanels must run before hasMusicPackage, setMusicPlayer or
 * setNightMode, which use the panels directly.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.ViewGroup;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.ToolScroller;

public class MainInfoView extends ToolScroller implements ToolScroller.OnToolChangeListener {
	private ControlView locationView = null;
	private ControlView musicView = null;
	private Context context;
	/**
	 * Index of the panel to show. 0 is the location panel and 1 is the music panel, following the
	 * order in addPanels.
	 */
	private int addressMode = 0;
	public MainInfoView(Context context) {
		super(context);
		this.context = context;
		setOrientation(HORIZONTAL);
		setOnToolChangeListener(this);
		// No panels exist yet when the constructor runs, so this call only reads the stored index.
		reload();
	}

	@Override
	public void onToolChange(ToolScroller layout, int index) {
		// remember the selected panel so it can be restored later
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putInt("PREF_SHOW_ADDRESS", index);
				ed.commit();
			}
		}
	}

	public void onPanelHidden() {
	}

	@Override
	public void onToolLeave(ToolScroller layout, int index) {
	}
	/**
	 * Adds the location panel first and the music panel second, so their indices match the values
	 * onToolChange stores.
	 */
	public void addPanels(ControlView info, int musicId) {
		locationView = info;
        addView(locationView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        musicView = new MusicControlView(context);
        musicView.setId(musicId);
        addView(musicView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Loads the music panel's settings now, because the constructor's reload ran before this
        // panel existed.
        musicView.loadPreferences();
    }

	public void refreshMusicView() {
		if (musicView != null) {
			musicView.loadPreferences();
		}
	}
	
	public void setLocationActive(boolean a) {
		if (locationView != null) {
			locationView.setDimmed(a);
		}
	}

	public boolean hasMusicPackage(String pkgName) {
		// The cast holds because addPanels always creates a MusicControlView.
		return ((MusicControlView)musicView).isCurrentMusicPackage(pkgName);
	}
	
	public void reload() {
		if (locationView != null)
			locationView.loadPreferences();
		
		if (musicView != null)
			musicView.loadPreferences();

		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
		if (pref != null) {
			// If no preferences are returned, addressMode keeps its previous value.
			addressMode = pref.getInt("PREF_SHOW_ADDRESS", 0);
		}
	}
	// shows the panel stored in preferences
	public void applyAddressMode() {
		// Uses the index read at the last reload, not any later onToolChange value.
		snapToTool(addressMode);
	}
	
	public void setLocation(Location l) {
		if (locationView != null)
			((AddressView)locationView).setLocation(l);
	}
	public void setMusicPlayer(String pkgName) {
		((MusicControlView)musicView).setCurrentMusicPackage(pkgName);
	}
	public void setNightMode(boolean isNightMode) {
		locationView.setNightMode(isNightMode);
	}
	public void setPause(boolean value) {
		if (locationView != null) {
			locationView.setPause(value);
		}
	}
}
