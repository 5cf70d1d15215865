/*
 * Horizontal tool scroller with two pages: an address view supplied by the caller and a media
 * control view it creates itself. The page shown is saved in the current profile's preferences
 * under "PREF_SHOW_ADDRESS". onToolChange writes it, onUpdatePreferences reads it back into nView,
 * and synchronizeTools snaps to it. addAddressView must run before the location, music-player and
 * night-mode calls, which use the child views.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;

public class AddressViewEx extends ToolScroller implements ToolScroller.OnToolChangeListener {
	private static String TAG = "AddressViewEx";
	
	/**
	 * These values are page indices that match the order in which addAddressView adds the
	 * children.
	 */
	public final int ADDRESS_VIEW_ADDRESS 	= 0;	//display address
	public final int ADDRESS_VIEW_MEDIA		= 1;	//display media player
	
	private UlysseToolView vAddress = null;
	private UlysseToolView vMedia = null;
	
	private int nView = ADDRESS_VIEW_ADDRESS;
	
	private boolean nightMode = false;

	private Context mContext;

	public AddressViewEx(Context context) {
		super(context);
		mContext = context;

        // The drag threshold is four scaled scroll-bar widths; movingThreshold and oneStep are
        // inherited ToolScroller fields.
        movingThreshold	= ViewConfiguration.get(context).getScaledScrollBarSize()*4;
        oneStep			= true;
        
        setOrientation(HORIZONTAL);
        setOnToolChangeListener(this);
        // No children exist yet, so this call only loads the saved page index.
        onUpdatePreferences();

    }

	/**
	 * The address view is added first and the media view second, giving them pages 0 and 1. The
	 * media view receives mediaViewId and immediately loads its preferences.
	 */
	public void addAddressView(UlysseToolView view, int mediaViewId) {
		vAddress = view;
		addView(vAddress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// add view to scroller
		vMedia = new MediaControlView(mContext);
		vMedia.setId(mediaViewId);
		addView(vMedia, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		vMedia.onUpdatePreferences();
		
	}
	
	public void checkNightMode() {

		if (vMedia != null)
			vMedia.onUpdatePreferences();
	}

	public void freezeView(boolean enable) {
		if (vAddress != null)
			vAddress.freezeView(enable);
	}

	public boolean init(int w, int h, int centerToolSize, int sideToolSize) {
		if (vAddress != null) {
			return vAddress.init(w, h, centerToolSize, sideToolSize);
		}
		return false;
	}

	public boolean isActiveMusicPlayer(String packagename) {
		// The cast relies on vMedia being the MediaControlView created in addAddressView.
		return ((MediaControlView) vMedia).isActivePack(packagename);
	}

	@Override
	public void onToolChange(ToolScroller scroller, int to) {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("PREF_SHOW_ADDRESS", to);
				edit.commit();
			}
		}
	}

	@Override
	public void onToolLeave(ToolScroller scroller, int currentTool) {
	}
	
	public void onUpdatePreferences() {
		if (vAddress != null)
			vAddress.onUpdatePreferences();
		if (vMedia != null)
			vMedia.onUpdatePreferences();	
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			// Falls back to the address page when no index is saved.
			nView = prefs.getInt("PREF_SHOW_ADDRESS", ADDRESS_VIEW_ADDRESS);
		}
		
	}

	public boolean prepareAuxButton(UlysseImageButton btn) {
		return false;
	}

	public void setLocation(Location l) {

		if (vAddress != null) {
			((AddressView) vAddress).setLocation(l);
		}
	}

	public void setMusicPlayer(String packagename) {

		((MediaControlView) vMedia).setCurrentMusicPackage(packagename);
	}

	public void setNightMode(boolean enable) {
		nightMode = enable;
		vAddress.setNightMode(enable);	
	}

	public void setPause(boolean enable) {
		if (vAddress != null)
			vAddress.setPause(enable);
	}

	public void synchronizeTools() {
		// Call after onUpdatePreferences so the saved page is the one shown.
		snapToTool(nView);
	}
	
	@Override
	public void unbindDrawables() {
	}
	
}
