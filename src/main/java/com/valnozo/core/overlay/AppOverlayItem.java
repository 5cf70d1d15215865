/*
 * Holds one app's overlay layout for seven tools (speedometer, compass, elevation, trip, park,
 * weather, clock) in landscape and portrait, plus a show flag and an action code per tool, and
 * stores it in SharedPreferences under names made by prefixing a caller's tool key to the suffix
 * constants below. The constructor sets fixed starting values, orders the screen size so height is
 * the longer side, and calls setDefault to derive positions from that size. restoreFromPref reads
 * back only the groups that the stored format version says exist and derives the rest; saveAsPref
 * writes every group with the current version. clearPref removes the same names, and set copies
 * one item into another.
 */
package com.valnozo.core.overlay;

import android.content.SharedPreferences;

public class AppOverlayItem {

	public final static String PREF_APP_OVERLAY_NUM = "PREF_APP_OVERLAY_NUM";

	public final static int TOOL_SPEEDOMETER = 1;
	public final static int TOOL_COMPASS = 2;
	public final static int TOOL_ELEVATION = 3;
	public final static int TOOL_TRIP = 4;
	public final static int TOOL_WEATHER = 5;
	public final static int TOOL_PARK = 6;
	public final static int TOOL_CLOCK = 7;

	/**
	 * Codes held in the act* fields; the constructor gives every tool ACTION_NONE except park,
	 * which starts with ACTION_PARK.
	 */
	public final static int ACTION_NONE = 0;
	public final static int ACTION_SPEEDO = 1;
	public final static int ACTION_MUSIC = 2;
	public final static int ACTION_PARK = 3;
	public final static int ACTION_WEATHER = 4;

	/**
	 * Suffixes joined to a tool key to form each preference name, so a key "k" with PREF_XPOS
	 * reads and writes "k_x"; PREF_VERSION holds the format number that restoreFromPref uses to
	 * decide which groups are present.
	 */
	public final static String PREF_VERSION = "_ver";
	public final static String PREF_APP_CLASS = "_app_class";
	public final static String PREF_APP_PKG = "_app_pkg";
	public final static String PREF_APP_NAME = "_app_name";
	public final static String PREF_ALPHA = "_alpha";
	public final static String PREF_XPOS = "_x";
	public final static String PREF_YPOS = "_y";
	public final static String PREF_RADIUS = "_radius";
	public final static String PREF_COMPASS_XPOS = "_x_cmp";
	public final static String PREF_COMPASS_YPOS = "_y_cmp";
	public final static String PREF_COMPASS_RADIUS = "_radius_cmp";
	public final static String PREF_TRIP_XPOS = "_x_trip";
	public final static String PREF_TRIP_YPOS = "_y_trip";
	public final static String PREF_TRIP_WIDTH = "_trip_w";
	public final static String PREF_TRIP_HEIGHT = "_trip_h";
	public final static String PREF_ELEV_XPOS = "_x_elev";
	public final static String PREF_ELEV_YPOS = "_y_elev";
	public final static String PREF_ELEV_RADIUS = "_radius_elev";
	public final static String PREF_PARK_XPOS = "_x_park";
	public final static String PREF_PARK_YPOS = "_y_park";
	public final static String PREF_PARK_RADIUS = "_radius_park";
	public final static String PREF_WEATHER_XPOS = "_x_weather";
	public final static String PREF_WEATHER_YPOS = "_y_weather";
	public final static String PREF_WEATHER_RADIUS = "_radius_weather";
	public final static String PREF_CLOCK_XPOS = "_x_clock";
	public final static String PREF_CLOCK_YPOS = "_y_clock";
	public final static String PREF_CLOCK_WIDTH = "_clock_w";
	public final static String PREF_CLOCK_HEIGHT = "_clock_h";

	/**
	 * Portrait counterparts of the landscape suffixes above, marked by a "v" in the name.
	 */
	public final static String PREF_VER_XPOS = "_xv";
	public final static String PREF_VER_YPOS = "_yv";
	public final static String PREF_VER_RADIUS = "_vradius";
	public final static String PREF_COMPASS_VER_XPOS = "_xv_cmp";
	public final static String PREF_COMPASS_VER_YPOS = "_yv_cmp";
	public final static String PREF_COMPASS_VER_RADIUS = "_vradius_cmp";
	public final static String PREF_TRIP_VER_XPOS = "_xv_trip";
	public final static String PREF_TRIP_VER_YPOS = "_yv_trip";
	public final static String PREF_TRIP_VER_WIDTH = "_trip_wv";
	public final static String PREF_TRIP_VER_HEIGHT = "_trip_hv";
	public final static String PREF_ELEV_VER_XPOS = "_xv_elev";
	public final static String PREF_ELEV_VER_YPOS = "_yv_elev";
	public final static String PREF_ELEV_VER_RADIUS = "_radiusv_elev";
	public final static String PREF_PARK_VER_XPOS = "_xv_park";
	public final static String PREF_PARK_VER_YPOS = "_yv_park";
	public final static String PREF_PARK_VER_RADIUS = "_radiusv_park";
	public final static String PREF_WEATHER_VER_XPOS = "_xv_weather";
	public final static String PREF_WEATHER_VER_YPOS = "_yv_weather";
	public final static String PREF_WEATHER_VER_RADIUS = "_radiusv_weather";
	public final static String PREF_CLOCK_VER_XPOS = "_xv_clock";
	public final static String PREF_CLOCK_VER_YPOS = "_yv_clock";
	public final static String PREF_CLOCK_VER_WIDTH = "_clock_wv";
	public final static String PREF_CLOCK_VER_HEIGHT = "_clock_hv";

	/**
	 * Boolean show flags, one per tool, stored with putBoolean and read with getBoolean.
	 */
	public final static String PREF_SHOW_SPEEDO = "_f_speedo";
	public final static String PREF_SHOW_COMPASS = "_f_compass";
	public final static String PREF_SHOW_ELEV = "_f_elev";
	public final static String PREF_SHOW_TRIP = "_f_trip";
	public final static String PREF_SHOW_PARK = "_f_park";
	public final static String PREF_SHOW_CLOCK = "_f_clock";
	public final static String PREF_SHOW_WEATHER = "_f_weather";

	/**
	 * Integer action codes per tool, holding ACTION_* values.
	 */
	public final static String PREF_ACT_SPEEDO = "_act_speedo";
	public final static String PREF_ACT_COMPASS = "_act_compass";
	public final static String PREF_ACT_ELEV = "_act_elev";
	public final static String PREF_ACT_TRIP = "_act_trip";
	public final static String PREF_ACT_PARK = "_act_park";
	public final static String PREF_ACT_WEATHER = "_act_weather";
	public final static String PREF_ACT_CLOCK = "_act_clock";

	/**
	 * Written by saveAsPref and also used as the default when no version is stored, so an item
	 * with no version entry is read as the current, fully populated format.
	 */
	public final int      VERSION = 5;

	/**
	 * Prefix of this item's preference names; assigned by restoreFromPref, copied by set, and used
	 * by saveAsPref when it is given a null tool key.
	 */
	public String   	key;

	/**
	 * The three app strings are never assigned by the constructor, so they stay null until
	 * restoreFromPref or set fills them; restoring with no stored value keeps null.
	 */
	public String 		appClass; // Class info in package
	public String 		appPkg; // package name
	public String 		appName; // application name in application menu

	// landscape tool parameters
	public int 				alpha;
	/**
	 * Landscape layout: x and y place each tool, round tools carry a radius and trip and clock
	 * carry a width and height; radius is the speedometer size and also the base unit for every
	 * derived offset in restoreFromPref. The alpha above starts at 128.
	 */
	public int        xSpeedo;
	public int        ySpeedo;
	public int 				radius;

	public int        xCompass;
	public int        yCompass;
	public int 				rCompass;

	public int        xTrip;
	public int        yTrip;
	public int 				wTrip;
	public int 				hTrip;

	public int        xElev;
	public int        yElev;
	public int        rElev;

	public int        xPark;
	public int        yPark;
	public int        rPark;

	public int        xWeather;
	public int        yWeather;
	public int        rWeather;

	public int        xClock;
	public int        yClock;
	public int 				wClock;
	public int 				hClock;

	// portrait tool parameters
	public int        xvSpeedo;
	/**
	 * Portrait layout with the same shape as the landscape one; vRadius is the portrait
	 * speedometer size, set equal to radius by setDefault and by the older-version paths of
	 * restoreFromPref.
	 */
	public int        yvSpeedo;
	public int 				vRadius;

	public int        xvCompass;
	public int        yvCompass;
	public int 				rvCompass;

	public int        xvTrip;
	public int        yvTrip;
	public int 				wvTrip;
	public int 				hvTrip;

	public int        xvElev;
	public int        yvElev;
	public int        rvElev;

	public int        xvPark;
	public int        yvPark;
	public int        rvPark;

	public int        xvWeather;
	public int        yvWeather;
	public int        rvWeather;

	public int        xvClock;
	public int        yvClock;
	public int 				wvClock;
	public int 				hvClock;

	// show flags
	public boolean    isSpeedo;
	/**
	 * Show flags start true for all tools except the clock.
	 */
	public boolean    isCompass;
	public boolean    isElev;
	public boolean    isTrip;
	public boolean    isPark;
	public boolean    isWeather;
	public boolean    isClock;

	// action items
	public int        actSpeedo;
	/**
	 * One ACTION_* code per tool, saved and restored alongside the flags.
	 */
	public int        actCompass;
	public int        actElev;
	public int        actTrip;
	public int        actPark;
	public int        actClock;
	public int        actWeather;

	//screen size
	int mScreenWidth;
	/**
	 * After the constructor these hold the short side in mScreenWidth and the long side in
	 * mScreenHeight; only setDefault reads them, and set does not copy them.
	 */
	int mScreenHeight;

	public AppOverlayItem(int screenWidth, int screenHeight) {
		// Most position and size values assigned here are replaced by setDefault at the end; the
		// landscape clock values, the show flags and the actions are not touched by setDefault and
		// keep what is set here.
		alpha = 128;

		xSpeedo = 0;
		ySpeedo = 0;
		radius = 10;

		xCompass = 0;
		yCompass = 10;
		rCompass = 10;

		xTrip = 10;
		yTrip = 0;
		wTrip = 50;
		hTrip = 20;

		xElev = 0;
		yElev = 10;
		rElev = 10;

		xPark = 0;
		yPark = 30;
		rPark = 10;

		xWeather = 0;
		yWeather = 30;
		rWeather = 10;

		xClock = 10;
		yClock = 0;
		wClock = 50;
		hClock = 20;


		xvSpeedo = 0;
		yvSpeedo = 0;
		vRadius = 10;

		xvCompass = 0;
		yvCompass = 10;
		rvCompass = 10;

		xvTrip = 10;
		yvTrip = 0;
		wvTrip = 50;
		hvTrip = 20;

		xvElev = 0;
		yvElev = 10;
		rvElev = 10;

		xvPark = 0;
		yvPark = 30;
		rvPark = 10;

		xvWeather = 0;
		yvWeather = 30;
		rvWeather = 10;

		xvClock = 10;
		yvClock = 0;
		wvClock = 50;
		hvClock = 20;

		isSpeedo = true;
		isCompass = true;
		isElev = true;
		isTrip = true;
		isPark = true;
		isWeather = true;
		isClock = false;

		actSpeedo = ACTION_NONE;
		actCompass = ACTION_NONE;
		actElev = ACTION_NONE;
		actTrip = ACTION_NONE;
		actPark = ACTION_PARK;
		actClock = ACTION_NONE;
		actWeather = ACTION_NONE;

		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;

		// Swaps so width is the shorter side whatever the current orientation: 1920 by 1080
		// becomes width 1080, height 1920. setDefault then uses width across portrait and height
		// across landscape.
		if (mScreenHeight < mScreenWidth) {
			int tmp = mScreenHeight;
			mScreenHeight = mScreenWidth;
			mScreenWidth = tmp;
		}

		// Must come after the swap because setDefault reads both screen fields.
		setDefault();
	}

	/**
	 * Removes every name that saveAsPref writes for the given key; a null editor does nothing. As
	 * with any SharedPreferences.Editor, the removals take effect only once the caller applies or
	 * commits it.
	 */
	static public void clearPref(SharedPreferences.Editor ed, String toolKey) {
		if (ed != null) {
			ed.remove(toolKey + AppOverlayItem.PREF_VERSION);
			ed.remove(toolKey + AppOverlayItem.PREF_APP_CLASS);
			ed.remove(toolKey + AppOverlayItem.PREF_APP_PKG);
			ed.remove(toolKey + AppOverlayItem.PREF_APP_NAME);
			ed.remove(toolKey + AppOverlayItem.PREF_ALPHA);
			ed.remove(toolKey + AppOverlayItem.PREF_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_WIDTH);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_HEIGHT);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_WIDTH);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_HEIGHT);

			ed.remove(toolKey + AppOverlayItem.PREF_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_VER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_COMPASS_VER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_VER_WIDTH);
			ed.remove(toolKey + AppOverlayItem.PREF_TRIP_VER_HEIGHT);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_ELEV_VER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_PARK_VER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_WEATHER_VER_RADIUS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_VER_XPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_VER_YPOS);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_VER_WIDTH);
			ed.remove(toolKey + AppOverlayItem.PREF_CLOCK_VER_HEIGHT);

			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_SPEEDO);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_COMPASS);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_ELEV);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_TRIP);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_PARK);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_WEATHER);
			ed.remove(toolKey + AppOverlayItem.PREF_SHOW_CLOCK);

			ed.remove(toolKey + AppOverlayItem.PREF_ACT_SPEEDO);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_COMPASS);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_ELEV);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_TRIP);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_WEATHER);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_PARK);
			ed.remove(toolKey + AppOverlayItem.PREF_ACT_CLOCK);
		}
	}

	/**
	 * Derives a layout from the screen: every tool gets the same size, and neighbours are spaced
	 * 1.1 times that size apart, leaving a gap of a tenth of a size. Portrait puts speedometer,
	 * compass and park in a left column, trip, elevation and weather in a right column at matching
	 * heights, and the clock centred at compass height. Landscape puts the speedometer at the left
	 * and trip at the right edge, with park and weather one step inward and lowered by 0.55 size.
	 * Landscape clock values are not assigned here.
	 */
	private void setDefault() {
		int minShort = Math.min(mScreenWidth, mScreenHeight);
		// Size is 29% of the short side, truncated: a 1080 by 1920 screen gives (int) 313.2 = 313.
		radius = (int) (minShort * 0.29f);
		alpha = 128;
		vRadius = radius;

		xvSpeedo = (int) (0.02f * radius);
		// radius / 2 is integer division before the float math: 0.375 * 1920 - 156 = 564, centring
		// the speedometer near three eighths of the screen height.
		yvSpeedo = (int) (0.375f * mScreenHeight - radius / 2);

		xvCompass = xvSpeedo;
		// 564 + 313 * 1.1 = 908.3, truncated to 908, so the compass sits one step below the
		// speedometer.
		yvCompass = (int) (yvSpeedo + (radius * 1.1f));
		rvCompass = radius;

		// Mirrors the left margin on the right edge: 1080 - (6 + 313) = 761.
		xvTrip = mScreenWidth - (xvSpeedo + radius);
		yvTrip = yvSpeedo;
		wvTrip = radius;
		hvTrip = radius;

		xvElev = xvTrip;
		yvElev = yvCompass;
		rvElev = radius;

		xvPark = xvCompass;
		yvPark = (int) (yvCompass + (radius * 1.1f));
		rvPark = radius;

		xvWeather = xvElev;
		yvWeather = (int) (yvElev + (radius * 1.1f));
		rvWeather = radius;

		// Centres the clock horizontally: 540 - 156 = 384.
		xvClock = mScreenWidth / 2 - radius / 2;
		yvClock = yvCompass;
		wvClock = radius;
		hvClock = radius;

		xSpeedo = xvSpeedo;
		// Same rule as the portrait value but over the short side, which is the landscape height:
		// 405 - 156 = 249.
		ySpeedo = (int) (0.375f * mScreenWidth - radius / 2);

		xCompass = xSpeedo;
		yCompass = (int) (ySpeedo + (radius * 1.1f));
		rCompass = radius;

		// Uses the long side as the landscape width: 1920 - (6 + 313) = 1601.
		xTrip = mScreenHeight - (xSpeedo + radius);
		yTrip = ySpeedo;
		wTrip = radius;
		hTrip = radius;

		xElev = xTrip;
		yElev = yCompass;
		rElev = radius;

		// One step right of the speedometer and half a step lower: x = (int) 350.3 = 350, y =
		// (int) 421.15 = 421.
		xPark = (int) (xSpeedo + radius * 1.1f);
		yPark = (int) (ySpeedo + radius * 0.55f);
		rPark = radius;

		// One step left of trip: (int) (1601 - 344.3) = 1256; shares the park row.
		xWeather = (int) (xTrip - radius * 1.1f);
		yWeather = yPark;
		rWeather = radius;
	}

	/**
	 * Re-derives positions and sizes from the stored screen size; flags, actions, app strings and
	 * the landscape clock keep their current values.
	 */
	public void reset() {
		setDefault();
	}

	/**
	 * Every getter passes the current field as its default, so a missing name leaves whatever the
	 * constructor, setDefault or an earlier restore put there. The nested version checks read each
	 * group only from the version where it first appears, and any group the version lacks is
	 * derived from the speedometer position and radius. Always returns true; there is no failure
	 * path.
	 */
	public boolean restoreFromPref(SharedPreferences pref, String toolKey) {
		key = toolKey;

		// An item saved without a version entry reads as VERSION and takes the full path; an
		// explicit stored 1 or lower takes the speedometer-only path.
		int ver = pref.getInt(toolKey + PREF_VERSION, VERSION);
		appClass = pref.getString(toolKey + PREF_APP_CLASS, appClass);
		appPkg = pref.getString(toolKey + PREF_APP_PKG, appPkg);
		appName = pref.getString(toolKey + PREF_APP_NAME, appName);
		xSpeedo = pref.getInt(toolKey + PREF_XPOS, xSpeedo);
		ySpeedo = pref.getInt(toolKey + PREF_YPOS, ySpeedo);
		radius = pref.getInt(toolKey + PREF_RADIUS, radius);
		alpha = pref.getInt(toolKey + PREF_ALPHA, alpha);

		// Version 2 onward stores the landscape compass, trip and elevation.
		if (ver > 1) {
			xCompass = pref.getInt(toolKey + PREF_COMPASS_XPOS, xCompass);
			yCompass = pref.getInt(toolKey + PREF_COMPASS_YPOS, yCompass);
			rCompass = pref.getInt(toolKey + PREF_COMPASS_RADIUS, rCompass);
			xTrip = pref.getInt(toolKey + PREF_TRIP_XPOS, xTrip);
			yTrip = pref.getInt(toolKey + PREF_TRIP_YPOS, yTrip);
			wTrip = pref.getInt(toolKey + PREF_TRIP_WIDTH, wTrip);
			hTrip = pref.getInt(toolKey + PREF_TRIP_HEIGHT, hTrip);
			xElev = pref.getInt(toolKey + PREF_ELEV_XPOS, xElev);
			yElev = pref.getInt(toolKey + PREF_ELEV_YPOS, yElev);
			rElev = pref.getInt(toolKey + PREF_ELEV_RADIUS, rElev);

			// Version 3 onward adds the portrait layout for the first four tools and their flags
			// and actions.
			if (ver > 2) {
				xvSpeedo = pref.getInt(toolKey + PREF_VER_XPOS, xvSpeedo);
				yvSpeedo = pref.getInt(toolKey + PREF_VER_YPOS, yvSpeedo);
				vRadius = pref.getInt(toolKey + PREF_VER_RADIUS, vRadius);
				xvCompass = pref.getInt(toolKey + PREF_COMPASS_VER_XPOS, xvCompass);
				yvCompass = pref.getInt(toolKey + PREF_COMPASS_VER_YPOS, yvCompass);
				rvCompass = pref.getInt(toolKey + PREF_COMPASS_VER_RADIUS, rvCompass);
				xvTrip = pref.getInt(toolKey + PREF_TRIP_VER_XPOS, xvTrip);
				yvTrip = pref.getInt(toolKey + PREF_TRIP_VER_YPOS, yvTrip);
				wvTrip = pref.getInt(toolKey + PREF_TRIP_VER_WIDTH, wvTrip);
				hvTrip = pref.getInt(toolKey + PREF_TRIP_VER_HEIGHT, hvTrip);
				xvElev = pref.getInt(toolKey + PREF_ELEV_VER_XPOS, xvElev);
				yvElev = pref.getInt(toolKey + PREF_ELEV_VER_YPOS, yvElev);
				rvElev = pref.getInt(toolKey + PREF_ELEV_VER_RADIUS, rvElev);
				isSpeedo = pref.getBoolean(toolKey + PREF_SHOW_SPEEDO, isSpeedo);
				isCompass = pref.getBoolean(toolKey + PREF_SHOW_COMPASS, isCompass);
				isElev = pref.getBoolean(toolKey + PREF_SHOW_ELEV, isElev);
				isTrip = pref.getBoolean(toolKey + PREF_SHOW_TRIP, isTrip);
				actSpeedo = pref.getInt(toolKey + PREF_ACT_SPEEDO, actSpeedo);
				actCompass = pref.getInt(toolKey + PREF_ACT_COMPASS, actCompass);
				actElev = pref.getInt(toolKey + PREF_ACT_ELEV, actElev);
				actTrip = pref.getInt(toolKey + PREF_ACT_TRIP, actTrip);

				// Version 4 onward adds park and clock in both orientations with their flags and
				// actions.
				if (ver > 3) {
					xPark = pref.getInt(toolKey + PREF_PARK_XPOS, xPark);
					yPark = pref.getInt(toolKey + PREF_PARK_YPOS, yPark);
					rPark = pref.getInt(toolKey + PREF_PARK_RADIUS, rPark);
					xvPark = pref.getInt(toolKey + PREF_PARK_VER_XPOS, xvPark);
					yvPark = pref.getInt(toolKey + PREF_PARK_VER_YPOS, yvPark);
					rvPark = pref.getInt(toolKey + PREF_PARK_VER_RADIUS, rvPark);
					xClock = pref.getInt(toolKey + PREF_CLOCK_XPOS, xClock);
					yClock = pref.getInt(toolKey + PREF_CLOCK_YPOS, yClock);
					wClock = pref.getInt(toolKey + PREF_CLOCK_WIDTH, wClock);
					hClock = pref.getInt(toolKey + PREF_CLOCK_HEIGHT, hClock);
					xvClock = pref.getInt(toolKey + PREF_CLOCK_VER_XPOS, xvClock);
					yvClock = pref.getInt(toolKey + PREF_CLOCK_VER_YPOS, yvClock);
					wvClock = pref.getInt(toolKey + PREF_CLOCK_VER_WIDTH, wvClock);
					hvClock = pref.getInt(toolKey + PREF_CLOCK_VER_HEIGHT, hvClock);

					isPark = pref.getBoolean(toolKey + PREF_SHOW_PARK, isPark);
					isClock = pref.getBoolean(toolKey + PREF_SHOW_CLOCK, isClock);
					actPark = pref.getInt(toolKey + PREF_ACT_PARK, actPark);
					actClock = pref.getInt(toolKey + PREF_ACT_CLOCK, actClock);

					// Version 5 adds weather.
					if (ver > 4) {
						xWeather = pref.getInt(toolKey + PREF_WEATHER_XPOS, xWeather);
						yWeather = pref.getInt(toolKey + PREF_WEATHER_YPOS, yWeather);
						rWeather = pref.getInt(toolKey + PREF_WEATHER_RADIUS, rWeather);
						xvWeather = pref.getInt(toolKey + PREF_WEATHER_VER_XPOS, xvWeather);
						yvWeather = pref.getInt(toolKey + PREF_WEATHER_VER_YPOS, yvWeather);
						rvWeather = pref.getInt(toolKey + PREF_WEATHER_VER_RADIUS, rvWeather);

						isWeather = pref.getBoolean(toolKey + PREF_SHOW_WEATHER, isWeather);
						actWeather = pref.getInt(toolKey + PREF_ACT_WEATHER, actWeather);
					} else {
						xWeather = xSpeedo + radius;
						yWeather = ySpeedo;
						rWeather = radius;
						xvWeather = xvSpeedo + radius;
						yvWeather = yvSpeedo;
						rvWeather = radius;

						isWeather = true;
					}
				} else {
					xPark = xElev - radius - radius / 2;
					yPark = yElev;
					rPark = radius;
					xvPark = xPark;
					yvPark = yPark;
					rvPark = rPark;

					xClock = xTrip + radius + radius / 2;
					yClock = yTrip + radius + radius / 2;
					wClock = wTrip;
					hClock = hTrip;
					xvClock = xClock;
					yvClock = yClock;
					wvClock = wClock;
					hvClock = hClock;

					isPark = true;
					isClock = false;
					xWeather = xSpeedo + radius;
					yWeather = ySpeedo;
					rWeather = radius;
					xvWeather = xvSpeedo + radius;
					yvWeather = yvSpeedo;
					rvWeather = radius;

					isWeather = true;
				}

			} else {
				xvSpeedo = xSpeedo;
				yvSpeedo = ySpeedo;
				vRadius = radius;
				xvCompass = xCompass;
				yvCompass = yCompass;
				rvCompass = rCompass;
				xvTrip = xTrip;
				yvTrip = yTrip;
				wvTrip = wTrip;
				hvTrip = hTrip;
				xvElev = xElev;
				yvElev = yElev;
				rvElev = rElev;

				xPark = xElev - radius - radius / 2;
				yPark = yElev;
				rPark = radius;
				xvPark = xPark;
				yvPark = yPark;
				rvPark = rPark;

				xClock = xTrip + radius + radius / 2;
				yClock = yTrip + radius + radius / 2;
				wClock = wTrip;
				hClock = hTrip;
				xvClock = xClock;
				yvClock = yClock;
				wvClock = wClock;
				hvClock = hClock;

				isPark = true;
				isClock = false;
				xWeather = xSpeedo + radius;
				yWeather = ySpeedo;
				rWeather = radius;
				xvWeather = xvSpeedo + radius;
				yvWeather = yvSpeedo;
				rvWeather = radius;

				isWeather = true;
			}
		} else {
			xCompass = xSpeedo + radius + radius / 2;
			yCompass = ySpeedo;
			rCompass = radius;
			xTrip = xSpeedo;
			yTrip = ySpeedo + radius + radius / 2;
			wTrip = radius;
			hTrip = radius;
			xElev = xSpeedo + radius + radius / 2;
			yElev = ySpeedo + radius + radius / 2;
			rElev = radius;

			vRadius = radius;
			xvCompass = xCompass;
			yvCompass = yCompass;
			rvCompass = rCompass;
			xvTrip = xTrip;
			yvTrip = yTrip;
			wvTrip = wTrip;
			hvTrip = hTrip;
			xvElev = xElev;
			yvElev = yElev;
			rvElev = rElev;

			xPark = xElev - radius - radius / 2;
			yPark = yElev;
			rPark = radius;
			xvPark = xPark;
			yvPark = yPark;
			rvPark = rPark;

			xClock = xTrip + radius + radius / 2;
			yClock = yTrip + radius + radius / 2;
			wClock = wTrip;
			hClock = hTrip;
			xvClock = xClock;
			yvClock = yClock;
			wvClock = wClock;
			hvClock = hClock;

			isPark = true;
			isClock = false;
			xWeather = xSpeedo + radius;
			yWeather = ySpeedo;
			rWeather = radius;
			xvWeather = xvSpeedo + radius;
			yvWeather = yvSpeedo;
			rvWeather = radius;

			isWeather = true;
		}

		return  true;
	}

	/**
	 * Writes every group together with VERSION, so a later restoreFromPref takes the full path and
	 * reads back exactly these values. A null editor does nothing; the caller must apply or commit
	 * the editor.
	 */
	public void saveAsPref(SharedPreferences.Editor ed, String toolKey) {
		if (ed != null) {
			// Falls back to the key recorded by restoreFromPref or set, so an item loaded under
			// one key saves back under it.
			if (toolKey == null) toolKey = key;
			ed.putInt(toolKey + PREF_VERSION, VERSION);
			ed.putString(toolKey + PREF_APP_CLASS, appClass);
			ed.putString(toolKey + PREF_APP_PKG, appPkg);
			ed.putString(toolKey + PREF_APP_NAME, appName);
			ed.putInt(toolKey + PREF_ALPHA, alpha);
			ed.putInt(toolKey + PREF_XPOS, xSpeedo);
			ed.putInt(toolKey + PREF_YPOS, ySpeedo);
			ed.putInt(toolKey + PREF_RADIUS, radius);
			ed.putInt(toolKey + PREF_COMPASS_XPOS, xCompass);
			ed.putInt(toolKey + PREF_COMPASS_YPOS, yCompass);
			ed.putInt(toolKey + PREF_COMPASS_RADIUS, rCompass);
			ed.putInt(toolKey + PREF_TRIP_XPOS, xTrip);
			ed.putInt(toolKey + PREF_TRIP_YPOS, yTrip);
			ed.putInt(toolKey + PREF_TRIP_WIDTH, wTrip);
			ed.putInt(toolKey + PREF_TRIP_HEIGHT, hTrip);
			ed.putInt(toolKey + PREF_ELEV_XPOS, xElev);
			ed.putInt(toolKey + PREF_ELEV_YPOS, yElev);
			ed.putInt(toolKey + PREF_ELEV_RADIUS, rElev);
			ed.putInt(toolKey + PREF_PARK_XPOS, xPark);
			ed.putInt(toolKey + PREF_PARK_YPOS, yPark);
			ed.putInt(toolKey + PREF_PARK_RADIUS, rPark);
			ed.putInt(toolKey + PREF_CLOCK_XPOS, xClock);
			ed.putInt(toolKey + PREF_CLOCK_YPOS, yClock);
			ed.putInt(toolKey + PREF_CLOCK_WIDTH, wClock);
			ed.putInt(toolKey + PREF_CLOCK_HEIGHT, hClock);

			ed.putInt(toolKey + PREF_WEATHER_XPOS, xWeather);
			ed.putInt(toolKey + PREF_WEATHER_YPOS, yWeather);
			ed.putInt(toolKey + PREF_WEATHER_RADIUS, rWeather);

			ed.putInt(toolKey + PREF_VER_XPOS, xvSpeedo);
			ed.putInt(toolKey + PREF_VER_YPOS, yvSpeedo);
			ed.putInt(toolKey + PREF_VER_RADIUS, vRadius);
			ed.putInt(toolKey + PREF_COMPASS_VER_XPOS, xvCompass);
			ed.putInt(toolKey + PREF_COMPASS_VER_YPOS, yvCompass);
			ed.putInt(toolKey + PREF_COMPASS_VER_RADIUS, rvCompass);
			ed.putInt(toolKey + PREF_TRIP_VER_XPOS, xvTrip);
			ed.putInt(toolKey + PREF_TRIP_VER_YPOS, yvTrip);
			ed.putInt(toolKey + PREF_TRIP_VER_WIDTH, wvTrip);
			ed.putInt(toolKey + PREF_TRIP_VER_HEIGHT, hvTrip);
			ed.putInt(toolKey + PREF_ELEV_VER_XPOS, xvElev);
			ed.putInt(toolKey + PREF_ELEV_VER_YPOS, yvElev);
			ed.putInt(toolKey + PREF_ELEV_VER_RADIUS, rvElev);
			ed.putInt(toolKey + PREF_PARK_VER_XPOS, xvPark);
			ed.putInt(toolKey + PREF_PARK_VER_YPOS, yvPark);
			ed.putInt(toolKey + PREF_PARK_VER_RADIUS, rvPark);
			ed.putInt(toolKey + PREF_WEATHER_VER_XPOS, xvWeather);
			ed.putInt(toolKey + PREF_WEATHER_VER_YPOS, yvWeather);
			ed.putInt(toolKey + PREF_WEATHER_VER_RADIUS, rvWeather);
			ed.putInt(toolKey + PREF_CLOCK_VER_XPOS, xvClock);
			ed.putInt(toolKey + PREF_CLOCK_VER_YPOS, yvClock);
			ed.putInt(toolKey + PREF_CLOCK_VER_WIDTH, wvClock);
			ed.putInt(toolKey + PREF_CLOCK_VER_HEIGHT, hvClock);

			ed.putBoolean(toolKey + PREF_SHOW_SPEEDO, isSpeedo);
			ed.putBoolean(toolKey + PREF_SHOW_COMPASS, isCompass);
			ed.putBoolean(toolKey + PREF_SHOW_ELEV, isElev);
			ed.putBoolean(toolKey + PREF_SHOW_TRIP, isTrip);
			ed.putBoolean(toolKey + PREF_SHOW_PARK, isPark);
			ed.putBoolean(toolKey + PREF_SHOW_CLOCK, isClock);
			ed.putBoolean(toolKey + PREF_SHOW_WEATHER, isWeather);

			ed.putInt(toolKey + PREF_ACT_SPEEDO, actSpeedo);
			ed.putInt(toolKey + PREF_ACT_COMPASS, actCompass);
			ed.putInt(toolKey + PREF_ACT_ELEV, actElev);
			ed.putInt(toolKey + PREF_ACT_TRIP, actTrip);
			ed.putInt(toolKey + PREF_ACT_PARK, actPark);
			ed.putInt(toolKey + PREF_ACT_CLOCK, actClock);
			ed.putInt(toolKey + PREF_ACT_WEATHER, actWeather);
		}
	}

	/**
	 * Copies every public field, key included; the screen size fields are not copied, so a later
	 * reset on this item still derives from its own screen size. The strings are shared
	 * references, which is harmless since Java strings are immutable.
	 */
	public void set(AppOverlayItem from) {
		this.key = from.key;

		this.appClass = from.appClass;
		this.appPkg = from.appPkg;
		this.appName = from.appName;
		this.xSpeedo = from.xSpeedo;
		this.ySpeedo = from.ySpeedo;
		this.radius = from.radius;
		this.alpha = from.alpha;
		this.xCompass = from.xCompass;
		this.yCompass = from.yCompass;
		this.rCompass = from.rCompass;
		this.xTrip = from.xTrip;
		this.yTrip = from.yTrip;
		this.wTrip = from.wTrip;
		this.hTrip = from.hTrip;
		this.xElev = from.xElev;
		this.yElev = from.yElev;
		this.rElev = from.rElev;

		this.xvSpeedo = from.xvSpeedo;
		this.yvSpeedo = from.yvSpeedo;
		this.vRadius = from.vRadius;
		this.xvCompass = from.xvCompass;
		this.yvCompass = from.yvCompass;
		this.rvCompass = from.rvCompass;
		this.xvTrip = from.xvTrip;
		this.yvTrip = from.yvTrip;
		this.wvTrip = from.wvTrip;
		this.hvTrip = from.hvTrip;
		this.xvElev = from.xvElev;
		this.yvElev = from.yvElev;
		this.rvElev = from.rvElev;
		this.isSpeedo = from.isSpeedo;
		this.isCompass = from.isCompass;
		this.isElev = from.isElev;
		this.isTrip = from.isTrip;
		this.actSpeedo = from.actSpeedo;
		this.actCompass = from.actCompass;
		this.actElev = from.actElev;
		this.actTrip = from.actTrip;

		this.xPark = from.xPark;
		this.yPark = from.yPark;
		this.rPark = from.rPark;
		this.xvPark = from.xvPark;
		this.yvPark = from.yvPark;
		this.rvPark = from.rvPark;
		this.xClock = from.xClock;
		this.yClock = from.yClock;
		this.wClock = from.wClock;
		this.hClock = from.hClock;
		this.xvClock = from.xvClock;
		this.yvClock = from.yvClock;
		this.wvClock = from.wvClock;
		this.hvClock = from.hvClock;
		this.isPark = from.isPark;
		this.isClock = from.isClock;
		this.actPark = from.actPark;
		this.actClock = from.actClock;

		this.xWeather = from.xWeather;
		this.yWeather = from.yWeather;
		this.rWeather = from.rWeather;
		this.xvWeather = from.xvWeather;
		this.yvWeather = from.yvWeather;
		this.rvWeather = from.rvWeather;
		this.isWeather = from.isWeather;
		this.actWeather = from.actWeather;
	}

}
