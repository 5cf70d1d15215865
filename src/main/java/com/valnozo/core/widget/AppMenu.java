/*
 * Builds the localized hex menu. On a preference update or an orientation change, it reloads every
 * label from resources, calls reset, and places items in slots that depend on whether the layout
 * is vertical or horizontal. The layout flag starts as vertical. A purchase item is added only
 * when Utils.isPro reports false for speedoProPattern.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.menu.HexMenu;
import com.valnozo.lib.Utils;

public class AppMenu extends HexMenu {
	
	/**
	 * Fallback labels, used until intUpdateMenu replaces them with resource strings.
	 */
	private String mShots = "Screen\nShots";
	private String mSettings = "Settings";
	private String mOrientation = "Orient";
	private String mMeters = "Meters";
	private String mHelp = "Help";
	private String mContact = "Contact";
	private String mPurchase = "Purchase";
	private String mResetMax = "reset\nMAX speed";
	private String mTracks = "TRACKS";
	private String mExit = "EXIT";
	private String mExitPark = "PARK\n& EXIT";
	private String mOn = "ON";
	private String mOff = "OFF";
	
	private boolean layoutVertical = true;
	
	public AppMenu(Context context) {
		super(context);
	}

	/**
	 * Runs the base handler first, then rebuilds the items so they pick up current resources.
	 */
	@Override
	public void onUpdatePreferences(){
		super.onUpdatePreferences();
		intUpdateMenu();
	}	
	
	private void intUpdateMenu(){
		Resources res = mContext.getResources();
		mSettings = res.getString(R.string.menu_setting_hex);
		mShots = res.getString(R.string.menu_shots_hex);
		mOrientation = res.getString(R.string.menu_orient_hex);
		mMeters = res.getString(R.string.menu_trip_meters_hex);
		mHelp = res.getString(R.string.menu_help_hex);
		mContact = res.getString(R.string.menu_contact_hex);
		mPurchase = res.getString(R.string.menu_purchase_hex);
		mResetMax = res.getString(R.string.reset_max_speed);
		mTracks = res.getString(R.string.menu_tracks_hex);
		mExit = res.getString(R.string.app_exit);
		mExitPark = res.getString(R.string.app_exit_park);
		// toUpperCase without arguments uses the default locale's casing rules.
		mOn = res.getString(R.string.list_on).toUpperCase();
		mOff = res.getString(R.string.list_off).toUpperCase();
		
		// reset runs ahead of every setMenuItem call below, so each rebuild places items after it.
		reset();
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs!=null){
			prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);			
			prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
		}
		// Both branches place the same five items in different slots. For example, Exit goes to
		// slot 14 in the vertical layout and slot 7 in the horizontal one.
		if(layoutVertical){
			setMenuItem(1,0, mHelp, null, 55, 0xff0000ff,0, null);
			setMenuItem(2,0, mContact, null, 56, 0xff0000ff,0, null);
			setMenuItem(7,0, mTracks, null, 58, 0xff0000ff,0, null);
			setMenuItem(9,0, mShots, null, 61, 0xff0000ff,0, null);
			setMenuItem(14,0, mExit, null, 60, 4,0, null);
		}
		else{
			setMenuItem(0,0, mShots, null, 61, 0xff0000ff,0, null);
			setMenuItem(7,0, mExit, null, 60, 4,0, null);
			setMenuItem(1,0, mHelp, null, 55, 0xff0000ff,0, null);
			setMenuItem(2,0, mContact, null, 56, 0xff0000ff,0, null);
			setMenuItem(18,0, mTracks, null, 58, 0xff0000ff,0, null);
		}
		// These four items use the same slots in both orientations.
		setMenuItem(3,0, mResetMax, null, 54, 0xff0000ff,0, null);
		setMenuItem(4,0, mMeters, null, 52, 0xff0000ff,0, null);
		setMenuItem(5,0, mSettings, null, 51, 0xff0000ff,0, null);
		setMenuItem(8,0, mOrientation, null, 53, 0xff0000ff,0, null);
		
		// if not pro, set purchase option
		if(!Utils.isPro(mContext, Utils.speedoProPattern))
			setMenuItem(layoutVertical ? 13 : 0,0, mPurchase, null, 59, 3,0, null);
		
	}
	
	/**
	 * Rebuilds the menu at once, so the new orientation shows without waiting for a preference
	 * update.
	 */
	public void setOrientation(boolean vertical){
		layoutVertical = vertical;
		intUpdateMenu();
	}
}
