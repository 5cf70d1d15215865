/*
 * Describes where one app's overlay widgets sit and how they behave: a position and size for each
 * widget in landscape and again in portrait, plus per-widget enable flags and action codes. The
 * constructor orders the screen size so width is the shorter side and derives most layout defaults
 * from it. loadPrefs reads a key set stored under a caller-given prefix; the stored version
 * decides which groups exist, and missing groups are derived from those read. savePrefs writes the
 * full set at the current version, clearPrefs removes that same set, and copyFrom copies all
 * persisted fields between instances.
 */
package com.valnozo.core.overlay;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class OverlayItem {
	
	/**
	 * Written under "_ver" by savePrefs. loadPrefs compares the stored value against 1 to 4 to
	 * decide which key groups exist; a key set at version 5 is read in full.
	 */
	private static final int CONFIG_VERSION       = 5;
	
	/**
	 * prefKey holds the prefix last given to loadPrefs, and savePrefs uses it when passed null.
	 */
	public String   activityClass,
            		packageName,
            		appName,
            		prefKey;

    /**
     * Pixel positions and sizes; plain names are landscape and Vert names are portrait.
     * computeDefaults, run by the constructor, replaces these initial values except xClock,
     * yClock, clockWidth and clockHeight, which keep 10, 0, 50 and 20 until they are loaded or
     * copied.
     */
    public       int    alpha       = 128,
                        x           = 0,
                        y           = 0,
                        radius      = 10,
                        
                        xCmp        = 0,
                        yCmp        = 10,
                        radiusCmp   = 10,
                        
                        xTrip       = 10,
                        yTrip       = 0,
                        tripWidth   = 50,
                        tripHeight  = 20,
                        
                        xElev       = 0,
                        yElev       = 10,
                        radiusElev  = 10,
                        
                        xPark       = 0,
                        yPark       = 30,
                        radiusPark  = 10,
                                           
                        xWeather       = 0,
                        yWeather       = 30,
                        radiusWeather  = 10,
                                           
                        xClock       = 10,    // x shift for digital clock content
                        yClock       = 0,     // y shift for digital clock content
                        clockWidth   = 50,    // digital clock width 
                        clockHeight  = 20,    // digital clock height 
                        
                        xVert       = 0,
                        yVert       = 0,
                        radiusVert  = 10,
                        
                        xVertCmp       = 0,
                        yVertCmp       = 10,
                        radiusVertCmp  = 10,
                        
                        xVertTrip       = 10,
                        yVertTrip       = 0,
                        tripWidthVert   = 50,
                        tripHeightVert  = 20,
                        
                        xVertElev       = 0,
                        yVertElev       = 10,
                        radiusVertElev  = 10,
                        
                        xVertPark       = 0,
                        yVertPark       = 30,
                        radiusVertPark  = 10,
                        
                        xVertWeather       = 0,
                        yVertWeather       = 30,
                        radiusVertWeather  = 10,

						xVertClock       = 10,    // x shift for digital clock content
                        yVertClock       = 0,     // y shift for digital clock content
                        clockWidthVert   = 50,    // digital clock width 
                        clockHeightVert  = 20;    // digital clock height 
                        
                    
    /**
     * Older key sets do not hold every flag: speedo, compass, elevation and trip are read from
     * version 3, park and clock from 4, and weather from 5. Below those versions, loadPrefs turns
     * park and weather on and clock off.
     */
    public boolean  speedoEnabled  = true,
                    compassEnabled = true,
                    elevEnabled    = true,
                    tripEnabled    = true,
                    parkEnabled    = true,
                    clockEnabled   = false,
                    weatherEnabled = true;
    
    /**
     * Integer codes stored under "_act_" keys and passed through unchanged; they are read from the
     * same versions as the matching enable flags.
     */
    public int      speedoAction   = 0,
                    compassAction  = 0,
                    elevAction     = 0,
                    tripAction     = 0,
                    parkAction     = 3,
                    clockAction    = 0,
                    weatherAction  = 0;
    
    /**
     * Screen size after the constructor's swap, so screenWidth is never greater than screenHeight.
     * computeDefaults uses both; they are neither saved nor copied.
     */
    int screenWidth;
    int screenHeight;
    
    /**
     * Accepts the display size in either orientation, e.g. 1920 by 1080 becomes screenWidth 1080
     * and screenHeight 1920, so the same defaults result whichever way the device is held.
     */
    public OverlayItem(int width, int height) {
        screenWidth  = width;
        screenHeight = height;
        if(screenHeight < screenWidth) {
            screenHeight = width;
            screenWidth = height;
        }
        computeDefaults();
    }

    //
    // removes config from shared preferences
    //
    public static void clearPrefs(Editor editor, String prefKey) {
        // Static, so there is no fallback for a null prefKey as in savePrefs. Removals are only
        // staged on the editor; the caller must commit or apply them.
        if(editor == null) {
            return;
        }
        editor.remove(prefKey+"_ver");
        editor.remove(prefKey+"_app_class");
        editor.remove(prefKey+"_app_pkg");
        editor.remove(prefKey+"_app_name");
        editor.remove(prefKey+"_alpha");

        editor.remove(prefKey+"_x");
        editor.remove(prefKey+"_y");
        editor.remove(prefKey+"_radius");

        editor.remove(prefKey+"_x_cmp");
        editor.remove(prefKey+"_y_cmp");
        editor.remove(prefKey+"_radius_cmp");

        editor.remove(prefKey+"_x_trip");
        editor.remove(prefKey+"_y_trip");
        editor.remove(prefKey+"_trip_w");
        editor.remove(prefKey+"_trip_h");

        editor.remove(prefKey+"_x_elev");
        editor.remove(prefKey+"_y_elev");
        editor.remove(prefKey+"_radius_elev");

        editor.remove(prefKey+"_x_park");
        editor.remove(prefKey+"_y_park");
        editor.remove(prefKey+"_radius_park");

        editor.remove(prefKey+"_x_clock");
        editor.remove(prefKey+"_y_clock");
        editor.remove(prefKey+"_clock_w");
        editor.remove(prefKey+"_clock_h");

        editor.remove(prefKey+"_x_weather");
        editor.remove(prefKey+"_y_weather");
        editor.remove(prefKey+"_radius_weather");

        // Portrait keys mix spellings ("_xv", "_vradius", "_radiusv_elev", "_trip_wv"). Each must
        // match savePrefs and loadPrefs letter for letter, or that key is left behind.
        editor.remove(prefKey+"_xv");
        editor.remove(prefKey+"_yv");
        editor.remove(prefKey+"_vradius");

        editor.remove(prefKey+"_xv_cmp");
        editor.remove(prefKey+"_yv_cmp");
        editor.remove(prefKey+"_vradius_cmp");

        editor.remove(prefKey+"_xv_trip");
        editor.remove(prefKey+"_yv_trip");
        editor.remove(prefKey+"_trip_wv");
        editor.remove(prefKey+"_trip_hv");

        editor.remove(prefKey+"_xv_elev");
        editor.remove(prefKey+"_yv_elev");
        editor.remove(prefKey+"_radiusv_elev");

        editor.remove(prefKey+"_xv_park");
        editor.remove(prefKey+"_yv_park");
        editor.remove(prefKey+"_radiusv_park");

        editor.remove(prefKey+"_xv_clock");
        editor.remove(prefKey+"_yv_clock");
        editor.remove(prefKey+"_clock_wv");
        editor.remove(prefKey+"_clock_hv");

        editor.remove(prefKey+"_xv_weather");
        editor.remove(prefKey+"_yv_weather");
        editor.remove(prefKey+"_radiusv_weather");

        editor.remove(prefKey+"_f_speedo");
        editor.remove(prefKey+"_f_compass");
        editor.remove(prefKey+"_f_elev");
        editor.remove(prefKey+"_f_trip");
        editor.remove(prefKey+"_f_park");
        editor.remove(prefKey+"_f_clock");
        editor.remove(prefKey+"_f_weather");

        editor.remove(prefKey+"_act_speedo");
        editor.remove(prefKey+"_act_compass");
        editor.remove(prefKey+"_act_elev");
        editor.remove(prefKey+"_act_trip");
        editor.remove(prefKey+"_act_park");
        editor.remove(prefKey+"_act_clock");
        editor.remove(prefKey+"_act_weather");
    }


    /**
     * Places each widget relative to basicRadius, 29% of the shorter side. For a 1080 by 1920
     * screen: basicRadius is 313, xVert 6, yVert 720 - 156 = 564, yVertCmp 564 + 344 = 908,
     * xVertTrip 1080 - 319 = 761, yVertPark 1252 and xVertClock 540 - 156 = 384.
     */
    private void computeDefaults() {

        // initialize orientation independent settings
        int basicRadius = (int)(0.29f * Math.min(screenWidth, screenHeight));
        radius = basicRadius;
        alpha = 128;
        
        // initialize vertical (portrait) orientation values
        radiusVert = basicRadius;
        // The portrait group forms a left column at a small margin and a right column, starting
        // about 37.5% down the screen; basicRadius / 2 is integer division.
        xVert = (int) (0.02f * radiusVert);
        yVert = (int) (0.375f * screenHeight - basicRadius / 2);
        
        xVertCmp = xVert;
        yVertCmp = (int) (yVert + 1.1f * radiusVert);
        radiusVertCmp = basicRadius;
        
        // Mirrored, so the right column's widget ends the same margin from the right edge as the
        // left column begins from the left.
        xVertTrip = screenWidth - (xVert + basicRadius);
        yVertTrip = yVert;
        tripWidthVert = basicRadius;
        tripHeightVert = basicRadius;
        
        // Elevation sits in the right column on the compass row, and park and weather go one row
        // lower; each row is 1.1 radii below the last.
        xVertElev = xVertTrip;
        yVertElev = yVertCmp;
        radiusVertElev = basicRadius;
        
        xVertPark = xVert;
        yVertPark = (int) (yVertCmp + 1.1f * radiusVertElev);
        radiusVertPark = basicRadius;
        
        xVertWeather = xVertTrip;
        yVertWeather = (int) (yVertCmp + 1.1f * radiusVertElev);
        radiusVertWeather = basicRadius;
        
        // Centred horizontally using half of radiusVert rather than of clockWidthVert; both equal
        // basicRadius here.
        xVertClock = screenWidth/2 - radiusVert/2;
        yVertClock = yVertCmp;
        clockWidthVert = basicRadius;
        clockHeightVert = basicRadius;
        
        // initialize horizontal (landscape) orientation values
        x = xVert;
        // Landscape values swap the axes: screenWidth is the shorter side, so it gives the
        // vertical extent here and screenHeight the horizontal one. For 1080 by 1920, y is 405 -
        // 156 = 249, yCmp 593 and xTrip 1920 - 319 = 1601.
        y = (int) (screenWidth * 0.375f - basicRadius / 2);
        
        xCmp = xVert;
        yCmp = (int) (y + 1.1f * basicRadius);
        radiusCmp = basicRadius;
                
        xTrip = screenHeight - (xVert + basicRadius);
        yTrip = y;
        tripWidth = basicRadius;
        tripHeight = basicRadius;
        
        xElev = xTrip;
        yElev = yCmp;
        radiusElev = basicRadius;
        
        // Park and weather sit between the outer columns, 1.1 radii in from each, and 0.55 radii
        // below y. For 1080 by 1920, xPark is 350, xWeather 1256, and both y values are 421.
        xPark = (int) (xVert + 1.1f * radiusElev);
        yPark = (int) (y + 0.55f * basicRadius);
        radiusPark = basicRadius;
        
        xWeather = (int) (xTrip - 1.1f * radiusElev);
        yWeather = (int) (y + 0.55f * basicRadius);
        radiusWeather = basicRadius;
    }

    /**
     * Restores layout and alpha from the stored screen size. Names, enable flags, action codes and
     * the landscape clock fields keep their current values.
     */
    public void resetDefaults() {
        computeDefaults();
    }

    /**
     * Each getter falls back to the current field, so absent keys keep constructor defaults or
     * earlier loads. The stored version picks which groups are read. Groups a version lacks are
     * derived from those that were read, anchored on the base x, y and radius. Always returns
     * true.
     */
    public boolean loadPrefs(SharedPreferences prefs, String prefKey) {
        this.prefKey = prefKey;
        // A key set without "_ver" counts as the current version and is read in full.
        int cVer = prefs.getInt(prefKey+"_ver", CONFIG_VERSION);
        activityClass = prefs.getString(prefKey+"_app_class", activityClass);
        packageName = prefs.getString(prefKey+"_app_pkg", packageName);
        appName = prefs.getString(prefKey+"_app_name", appName);

        x = prefs.getInt(prefKey+"_x", x);
        y = prefs.getInt(prefKey+"_y", y);
        radius = prefs.getInt(prefKey+"_radius", radius);
        alpha = prefs.getInt(prefKey+"_alpha", alpha);

        // Version 2 adds the landscape compass, trip and elevation groups.
        if(cVer > 1) {
            // read horizontal orientation values
            xCmp = prefs.getInt(prefKey+"_x_cmp", xCmp);
            yCmp = prefs.getInt(prefKey+"_y_cmp", yCmp);
            radiusCmp = prefs.getInt(prefKey+"_radius_cmp", radiusCmp);

            xTrip = prefs.getInt(prefKey+"_x_trip", xTrip);
            yTrip = prefs.getInt(prefKey+"_y_trip", yTrip);
            tripWidth = prefs.getInt(prefKey+"_trip_w", tripWidth);
            tripHeight = prefs.getInt(prefKey+"_trip_h", tripHeight);

            xElev = prefs.getInt(prefKey+"_x_elev", xElev);
            yElev = prefs.getInt(prefKey+"_y_elev", yElev);
            radiusElev = prefs.getInt(prefKey+"_radius_elev", radiusElev);

            // Version 3 adds the portrait groups and the first four flags and actions.
            if(cVer > 2) {
                // read vertical orientation values
                xVert = prefs.getInt(prefKey+"_xv", xVert);
                yVert = prefs.getInt(prefKey+"_yv", yVert);
                radiusVert = prefs.getInt(prefKey+"_vradius", radiusVert);

                xVertCmp = prefs.getInt(prefKey+"_xv_cmp", xVertCmp);
                yVertCmp = prefs.getInt(prefKey+"_yv_cmp", yVertCmp);
                radiusVertCmp = prefs.getInt(prefKey+"_vradius_cmp", radiusVertCmp);

                xVertTrip = prefs.getInt(prefKey+"_xv_trip", xVertTrip);
                yVertTrip = prefs.getInt(prefKey+"_yv_trip", yVertTrip);
                tripWidthVert = prefs.getInt(prefKey+"_trip_wv", tripWidthVert);
                tripHeightVert = prefs.getInt(prefKey+"_trip_hv", tripHeightVert);

                xVertElev = prefs.getInt(prefKey+"_xv_elev", xVertElev);
                yVertElev = prefs.getInt(prefKey+"_yv_elev", yVertElev);
                radiusVertElev = prefs.getInt(prefKey+"_radiusv_elev", radiusVertElev);

                // read options
                speedoEnabled = prefs.getBoolean(prefKey+"_f_speedo", speedoEnabled);
                compassEnabled = prefs.getBoolean(prefKey+"_f_compass", compassEnabled);
                elevEnabled = prefs.getBoolean(prefKey+"_f_elev", elevEnabled);
                tripEnabled = prefs.getBoolean(prefKey+"_f_trip", tripEnabled);

                speedoAction = prefs.getInt(prefKey+"_act_speedo", speedoAction);
                compassAction = prefs.getInt(prefKey+"_act_compass", compassAction);
                elevAction = prefs.getInt(prefKey+"_act_elev", elevAction);
                tripAction = prefs.getInt(prefKey+"_act_trip", tripAction);

                // Version 4 adds park and clock in both orientations.
                if(cVer > 3) {
                    xPark = prefs.getInt(prefKey+"_x_park", xPark);
                    yPark = prefs.getInt(prefKey+"_y_park", yPark);
                    radiusPark = prefs.getInt(prefKey+"_radius_park", radiusPark);

                    xVertPark = prefs.getInt(prefKey+"_xv_park", xVertPark);
                    yVertPark = prefs.getInt(prefKey+"_yv_park", yVertPark);
                    radiusVertPark = prefs.getInt(prefKey+"_radiusv_park", radiusVertPark);

                    xClock = prefs.getInt(prefKey+"_x_clock", xClock);
                    yClock = prefs.getInt(prefKey+"_y_clock", yClock);
                    clockWidth = prefs.getInt(prefKey+"_clock_w", clockWidth);
                    clockHeight = prefs.getInt(prefKey+"_clock_h", clockHeight);

                    xVertClock = prefs.getInt(prefKey+"_xv_clock", xVertClock);
                    yVertClock = prefs.getInt(prefKey+"_yv_clock", yVertClock);
                    clockWidthVert = prefs.getInt(prefKey+"_clock_wv", clockWidthVert);
                    clockHeightVert = prefs.getInt(prefKey+"_clock_hv", clockHeightVert);

                    parkEnabled = prefs.getBoolean(prefKey+"_f_park", parkEnabled);
                    clockEnabled = prefs.getBoolean(prefKey+"_f_clock", clockEnabled);

                    parkAction = prefs.getInt(prefKey+"_act_park", parkAction);
                    clockAction = prefs.getInt(prefKey+"_act_clock", clockAction);
                    if(cVer > 4) {
                        xWeather = prefs.getInt(prefKey+"_x_weather", xWeather);
                        yWeather = prefs.getInt(prefKey+"_y_weather", yWeather);
                        radiusWeather = prefs.getInt(prefKey+"_radius_weather", radiusWeather);

                        xVertWeather = prefs.getInt(prefKey+"_xv_weather", xVertWeather);
                        yVertWeather = prefs.getInt(prefKey+"_yv_weather", yVertWeather);
                        radiusVertWeather = prefs.getInt(prefKey+"_radiusv_weather", radiusVertWeather);

                        weatherEnabled = prefs.getBoolean(prefKey+"_f_weather", weatherEnabled);
                        weatherAction = prefs.getInt(prefKey+"_act_weather", weatherAction);
                    } else {
                        // At version 4 weather is derived, one landscape radius to the right of
                        // the base widget; with x 6 and radius 313, xWeather is 319. The portrait
                        // value is also offset by radius, not radiusVert.
                        xWeather = x + radius;
                        yWeather = y;
                        radiusWeather = radius;

                        xVertWeather = xVert + radius;
                        yVertWeather = yVert;
                        radiusVertWeather = radius;

                        weatherEnabled = true;
                    }
                } else {
                    // Below version 4, park is derived one and a half radii left of elevation,
                    // with integer halving. A radius of 313 gives 313 + 156 = 469, so xPark is
                    // xElev - 469.
                    xPark = xElev - radius - radius/2;
                    yPark = yElev;
                    radiusPark = radius;

                    xVertPark = xVertElev - radiusVert - radiusVert/2;
                    yVertPark = yVertElev;
                    radiusVertPark = radiusVert;

                    // The clock is offset one and a half radii right of and below the trip widget,
                    // and takes the trip widget's size.
                    xClock = xTrip + radius + radius/2;
                    yClock = yTrip + radius + radius/2;
                    clockWidth = tripWidth;
                    clockHeight = tripHeight;

                    xVertClock = xVertTrip + radiusVert + radiusVert/2;
                    yVertClock = yVertTrip + radiusVert + radiusVert/2;
                    clockWidthVert = tripWidthVert;
                    clockHeightVert = tripHeightVert;

                    parkEnabled = true;
                    clockEnabled = false;

                    xWeather = x + radius;
                    yWeather = y;
                    radiusWeather = radius;

                    xVertWeather = xVert + radius;
                    yVertWeather = yVert;
                    radiusVertWeather = radius;

                    weatherEnabled = true;
                }
            } else {
                // At version 2 the portrait layout is a copy of the landscape one; park, clock and
                // weather are then derived as for version 3.
                xVert = x;
                yVert = y;
                radiusVert = radius;

                xVertCmp = xCmp;
                yVertCmp = yCmp;
                radiusVertCmp = radiusCmp;

                xVertTrip = xTrip;
                yVertTrip = yTrip;
                tripWidthVert = tripWidth;
                tripHeightVert = tripHeight;

                xVertElev = xElev;
                yVertElev = yElev;
                radiusVertElev = radiusElev;

                xPark = xElev - radius - radius/2;
                yPark = yElev;
                radiusPark = radius;

                xVertPark = xVertElev - radiusVert - radiusVert/2;
                yVertPark = yVertElev;
                radiusVertPark = radiusVert;

                xClock = xTrip + radius + radius/2;
                yClock = yTrip + radius + radius/2;
                clockWidth = tripWidth;
                clockHeight = tripHeight;

                xVertClock = xVertTrip + radiusVert + radiusVert/2;
                yVertClock = yVertTrip + radiusVert + radiusVert/2;
                clockWidthVert = tripWidthVert;
                clockHeightVert = tripHeightVert;


                parkEnabled = true;
                clockEnabled = false;

                xWeather = x + radius;
                yWeather = y;
                radiusWeather = radius;

                // Uses x and y, which equal xVert and yVert as set just above, so the result
                // matches the other branches.
                xVertWeather = x + radius;
                yVertWeather = y;
                radiusVertWeather = radius;

                weatherEnabled = true;
            }
        } else {
            // compute defaults for elevation, compass and trip meter
            xCmp = x + radius + radius/2;
            yCmp = y;
            radiusCmp = radius;

            xTrip = x;
            yTrip = y + radius + radius/2;
            tripWidth = radius;
            tripHeight = radius;

            xElev = x + radius + radius/2;
            yElev = y + radius + radius/2;
            radiusElev = radius;

            //--------- Copy to vertical orientation
            radiusVert = radius;

            xVertCmp = xCmp;
            yVertCmp = yCmp;
            radiusVertCmp = radiusCmp;

            xVertTrip = xTrip;
            yVertTrip = yTrip;
            tripWidthVert = tripWidth;
            tripHeightVert = tripHeight;

            xVertElev = xElev;
            yVertElev = yElev;
            radiusVertElev = radiusElev;

            xPark = xElev - radius - radius/2;
            yPark = yElev;
            radiusPark = radius;

            xVertPark = xVertElev - radiusVert - radiusVert/2;
            yVertPark = yVertElev;
            radiusVertPark = radiusVert;

            xClock = xTrip + radius + radius/2;
            yClock = yTrip + radius + radius/2;
            clockWidth = tripWidth;
            clockHeight = tripHeight;

            xVertClock = xVertTrip + radiusVert + radiusVert/2;
            yVertClock = yVertTrip + radiusVert + radiusVert/2;
            clockWidthVert = tripWidthVert;
            clockHeightVert = tripHeightVert;

            parkEnabled = true;
            clockEnabled = false;

            xWeather = x + radius;
            yWeather = y;
            radiusWeather = radius;

            xVertWeather = xVert + radius;
            yVertWeather = yVert;
            radiusVertWeather = radius;

            weatherEnabled = true;
        }
        return true;
    }

    /**
     * Writes every group under the current version, so the next loadPrefs of this prefix takes the
     * full-read path. A null editor makes this a no-op, and a null prefKey falls back to the one
     * from loadPrefs. Puts are only staged, so the caller must commit. Screen size is not written.
     */
    public void savePrefs(Editor editor, String prefKey) {
        if(editor == null)
            return;
        if(prefKey == null)
            prefKey = this.prefKey;

        editor.putInt(prefKey+"_ver", CONFIG_VERSION);
        editor.putString(prefKey+"_app_class", activityClass);
        editor.putString(prefKey+"_app_pkg", packageName);
        editor.putString(prefKey+"_app_name", appName);
        editor.putInt(prefKey+"_alpha", alpha);

        // save horizontal orientation values
        editor.putInt(prefKey+"_x", x);
        editor.putInt(prefKey+"_y", y);
        editor.putInt(prefKey+"_radius", radius);

        editor.putInt(prefKey+"_x_cmp", xCmp);
        editor.putInt(prefKey+"_y_cmp", yCmp);
        editor.putInt(prefKey+"_radius_cmp", radiusCmp);

        editor.putInt(prefKey+"_x_trip", xTrip);
        editor.putInt(prefKey+"_y_trip", yTrip);
        editor.putInt(prefKey+"_trip_w", tripWidth);
        editor.putInt(prefKey+"_trip_h", tripHeight);

        editor.putInt(prefKey+"_x_elev", xElev);
        editor.putInt(prefKey+"_y_elev", yElev);
        editor.putInt(prefKey+"_radius_elev", radiusElev);

        editor.putInt(prefKey+"_x_park", xPark);
        editor.putInt(prefKey+"_y_park", yPark);
        editor.putInt(prefKey+"_radius_park", radiusPark);

        editor.putInt(prefKey+"_x_clock", xClock);
        editor.putInt(prefKey + "_y_clock", yClock);
        editor.putInt(prefKey + "_clock_w", clockWidth);
        editor.putInt(prefKey + "_clock_h", clockHeight);

        editor.putInt(prefKey+"_x_weather", xWeather);
        editor.putInt(prefKey+"_y_weather", yWeather);
        editor.putInt(prefKey+"_radius_weather", radiusWeather);

        // save vertical orientation values
        editor.putInt(prefKey+"_xv", xVert);
        editor.putInt(prefKey+"_yv", yVert);
        editor.putInt(prefKey+"_vradius", radiusVert);

        editor.putInt(prefKey+"_xv_cmp", xVertCmp);
        editor.putInt(prefKey+"_yv_cmp", yVertCmp);
        editor.putInt(prefKey+"_vradius_cmp", radiusVertCmp);

        editor.putInt(prefKey+"_xv_trip", xVertTrip);
        editor.putInt(prefKey+"_yv_trip", yVertTrip);
        editor.putInt(prefKey+"_trip_wv", tripWidthVert);
        editor.putInt(prefKey+"_trip_hv", tripHeightVert);

        editor.putInt(prefKey+"_xv_elev", xVertElev);
        editor.putInt(prefKey+"_yv_elev", yVertElev);
        editor.putInt(prefKey+"_radiusv_elev", radiusVertElev);

        editor.putInt(prefKey+"_xv_park", xVertPark);
        editor.putInt(prefKey+"_yv_park", yVertPark);
        editor.putInt(prefKey + "_radiusv_park", radiusVertPark);

        editor.putInt(prefKey+"_xv_weather", xVertWeather);
        editor.putInt(prefKey+"_yv_weather", yVertWeather);
        editor.putInt(prefKey + "_radiusv_weather", radiusVertWeather);

        editor.putInt(prefKey+"_xv_clock", xVertClock);
        editor.putInt(prefKey + "_yv_clock", yVertClock);
        editor.putInt(prefKey + "_clock_wv", clockWidthVert);
        editor.putInt(prefKey + "_clock_hv", clockHeightVert);

        //save options
        editor.putBoolean(prefKey+"_f_speedo", speedoEnabled);
        editor.putBoolean(prefKey+"_f_compass", compassEnabled);
        editor.putBoolean(prefKey + "_f_elev", elevEnabled);
        editor.putBoolean(prefKey + "_f_trip", tripEnabled);
        editor.putBoolean(prefKey + "_f_park", parkEnabled);
        editor.putBoolean(prefKey + "_f_clock", clockEnabled);
        editor.putBoolean(prefKey+"_f_weather", weatherEnabled);

        editor.putInt(prefKey+"_act_speedo", speedoAction);
        editor.putInt(prefKey+"_act_compass", compassAction);
        editor.putInt(prefKey+"_act_elev", elevAction);
        editor.putInt(prefKey+"_act_trip", tripAction);
        editor.putInt(prefKey+"_act_park", parkAction);
        editor.putInt(prefKey + "_act_clock", clockAction);
        editor.putInt(prefKey+"_act_weather", weatherAction);
    }

    /**
     * Copies every public field, prefKey included, but not the screen size, so a later
     * resetDefaults on the target uses the target's own screen size.
     */
    public void copyFrom(OverlayItem o) {
        this.prefKey        = o.prefKey;
        this.activityClass  = o.activityClass;
        this.packageName    = o.packageName;
        this.appName        = o.appName;

        this.x              = o.x;
        this.y              = o.y;
        this.radius         = o.radius;
        this.alpha          = o.alpha;

        this.xCmp           = o.xCmp;
        this.yCmp           = o.yCmp;
        this.radiusCmp      = o.radiusCmp;

        this.xTrip          = o.xTrip;
        this.yTrip          = o.yTrip;
        this.tripWidth      = o.tripWidth;
        this.tripHeight     = o.tripHeight;

        this.xElev          = o.xElev;
        this.yElev          = o.yElev;
        this.radiusElev     = o.radiusElev;
        
        this.xVert          = o.xVert;
        this.yVert          = o.yVert;
        this.radiusVert     = o.radiusVert;

        this.xVertCmp       = o.xVertCmp;
        this.yVertCmp       = o.yVertCmp;
        this.radiusVertCmp  = o.radiusVertCmp;

        this.xVertTrip      = o.xVertTrip;
        this.yVertTrip      = o.yVertTrip;
        this.tripWidthVert  = o.tripWidthVert;
        this.tripHeightVert = o.tripHeightVert;

        this.xVertElev      = o.xVertElev;
        this.yVertElev      = o.yVertElev;
        this.radiusVertElev = o.radiusVertElev;
        
        this.speedoEnabled     = o.speedoEnabled;
        this.compassEnabled    = o.compassEnabled;
        this.elevEnabled       = o.elevEnabled;
        this.tripEnabled       = o.tripEnabled;
        
        this.speedoAction   = o.speedoAction;
        this.compassAction  = o.compassAction;
        this.elevAction     = o.elevAction;
        this.tripAction     = o.tripAction;

        this.xPark          = o.xPark;
        this.yPark          = o.yPark;
        this.radiusPark     = o.radiusPark;

        this.xVertPark      = o.xVertPark;
        this.yVertPark      = o.yVertPark;
        this.radiusVertPark = o.radiusVertPark;

        this.xClock         = o.xClock;
		this.yClock         = o.yClock;
		this.clockWidth     = o.clockWidth;
		this.clockHeight    = o.clockHeight;

		this.xVertClock         = o.xVertClock;
		this.yVertClock         = o.yVertClock;
		this.clockWidthVert     = o.clockWidthVert;
		this.clockHeightVert    = o.clockHeightVert;

        this.parkEnabled    = o.parkEnabled;
		this.clockEnabled    = o.clockEnabled;

		this.parkAction     = o.parkAction;
		this.clockAction    = o.clockAction;

        this.xWeather          = o.xWeather;
        this.yWeather          = o.yWeather;
        this.radiusWeather     = o.radiusWeather;

        this.xVertWeather      = o.xVertWeather;
        this.yVertWeather      = o.yVertWeather;
        this.radiusVertWeather = o.radiusVertWeather;

        this.weatherEnabled = o.weatherEnabled;
        this.weatherAction  = o.weatherAction;
    }
}
