/*
 * Gathers the app's shared fixed values in one interface: intent action and broadcast names,
 * unit-conversion factors and speed thresholds, storage folder paths, small integer option codes,
 * SharedPreferences key names and default colors. None of the members keep state or need calls in
 * any order, because every field is a constant. The code and key values here are the ones read and
 * written elsewhere, so a changed value changes behaviour wherever it is used.
 */
package com.valnozo.lib;

import android.graphics.Color;

/**
 * Every field is implicitly public, static and final. The String and primitive fields are
 * compile-time constants, so their values are copied into each class that reads them, and a change
 * only takes effect once those classes are recompiled too. The Color.rgb fields are the exception:
 * they are computed when the interface is first initialized.
 */
public interface UlysseConstants {
	/**
	 * Senders and receivers match these actions as exact strings, so any change to the text has to
	 * be made on both sides.
	 */
	String ACTION_SPEEDOMETER_POWER_DISCONNECTED = "com.valnozo.action.ACTION_POWER_DISCONNECTED";
    String ACTION_SPEEDOMETER_EXIT = "com.valnozo.action.ACTION_SPEEDOMETER_EXIT";
	
    String BROADCAST_TRACKS_LIST_CHANGED = "com.valnozo.speedometer.TRACKS_LIST_CHANGED";
    /**
     * The broadcast names from here down end with '#', unlike the actions above and the
     * tracks-list broadcast. That character is part of the string that has to match.
     */
    String BROADCAST_DOCK_ON = "com.valnozo.dockon#";
    String BROADCAST_DOCK_ON_INCARMODE = "com.valnozo.dockon_car_mode#";
    String BROADCAST_CARDOCK_ON = "com.valnozo.cardockon#";
    String BROADCAST_DOCK_OFF = "com.valnozo.dockoff#";
    String BROADCAST_POWER_ON = "com.valnozo.poweron#";
    String BROADCAST_POWER_OFF = "com.valnozo.poweroff#";

	/**
	 * This is the Android package name of the Google Maps app.
	 */
	String COM_GOOGLE_MAPS = "com.google.android.apps.maps";

	// speed conversion
	double SPEED_KM_SCALE = 3.6;
    /**
     * Like SPEED_KM_SCALE, these are the factors that turn meters per second into another unit.
     * For example, 10 m/s gives 36 km/h, about 22.37 mph or 19.44 knots.
     */
    double SPEED_MILE_SCALE = 2.236936;
    double SPEED_KNOT_SCALE = 1.943844;
    
    
    /**
     * The threshold is stored in meters per second, so it can be compared before any unit
     * conversion. Here 2.78 × SPEED_KM_SCALE comes to about 10.01 km/h.
     */
    float SLOW_SPEED_THRESHOLD = 2.78F; // 10.0 km/h
    /**
     * Also in meters per second: 4.46 × SPEED_MILE_SCALE is about 9.98 mph.
     */
    float SLOW_SPEED_THRESHOLD_MPH = 4.46F; // 10 mph
    /**
     * Also in meters per second: 5.15 × SPEED_KNOT_SCALE is about 10.01 knots.
     */
    float SLOW_SPEED_THRESHOLD_KNOTS = 5.15F; // 10 knots
    
    // constants to convert meters to other distance units
    double FEET_SCALE = 3.281;
    /**
     * Each scale multiplies meters. 1000 m comes out as 3281 ft, 1 km, 1093.6 yd and 0.621 mi, and
     * 1852 m gives about 1.0 nautical mile.
     */
    double KM_SCALE = 0.001;
    double YARD_SCALE = 1.0936;
    double MILE_SCALE = 0.000621;
    double NAUTICAL_MILE_SCALE = 0.00054;
    
    // other constants
    double TWOPI = Math.PI * 2.0;
    double HALFPI = Math.PI * 0.5;

    // GPS constants    
    int MAX_NO_MOVE_DISTANCE = 5; // 5 meters is not a move!
    int MAX_NO_MOVE_SPEED_KMH = 1; // 1 km/h is not a move!
	/**
	 * This is the meters-per-second form of MAX_NO_MOVE_SPEED_KMH: 0.28 × SPEED_KM_SCALE is about
	 * 1.01 km/h.
	 */
	double MAX_NO_MOVE_SPEED = 0.28;

    /**
     * The product 86400 is computed in int and then widened to double.
     */
    double SECS_PER_DAY = 24 * 3600;
	/**
	 * The product is computed in int arithmetic. It comes to 86,400,000, which is below the int
	 * maximum of 2,147,483,647, and is then widened to long. A product larger than about 24.8 days
	 * of milliseconds would overflow unless one factor is a long literal.
	 */
	long MSECS_PER_DAY = 24 * 3600 * 1000; // miliseconds in day
    
    /**
     * The path is relative, with no leading slash, so it has to be joined to a storage root.
     */
    String DEF_SD_FILES_ROOT = "valnozo";
    /**
     * The sub-paths start with '/' because the root has none. They also end with '/', so a name
     * and TRACKFILE_EXT can be appended directly, giving "valnozo/tracks/<name>.utrack".
     */
    String DEF_SD_TRACK_FILE_LOCATION = DEF_SD_FILES_ROOT + "/tracks/";
    /**
     * The trash folder sits inside the tracks folder, so any listing of the tracks folder also
     * meets the trash entry.
     */
    String DEF_SD_TRACKS_TRASH_FILE_LOCATION = DEF_SD_FILES_ROOT + "/tracks/trash/";
    String DEF_SD_METER_FILE_LOCATION = DEF_SD_FILES_ROOT + "/meters/";
    /**
     * Built from DEF_SD_METER_FILE_LOCATION, so the result is "valnozo/meters/tmp/".
     */
    String DEF_SD_METER_TMPFILE_LOCATION = DEF_SD_METER_FILE_LOCATION + "tmp/";
    String DEF_SD_RACES_FILE_LOCATION =  DEF_SD_FILES_ROOT + "/races/";
    
    /**
     * The extension includes its leading dot, so it is appended without a separator.
     */
    String TRACKFILE_EXT = ".utrack"; 
	String DEF_TRACK_FILES_DIR = "tracks";
	
	// Location providers names
	String DEF_LOCATION_PROVIDER = "ulysse";
	/**
	 * These are provider names defined by the app itself, kept apart from the platform's provider
	 * names.
	 */
	String EMPTY_LOCATION_PROVIDER = "none";
	
	// overlay definitions
    long OVERLAY_FREE_TIME = 14 * 24 * 3600 * 1000L;
    
    /**
     * The value 0.28 is the same as MAX_NO_MOVE_SPEED.
     */
    float MOVE_DETECTION_SPEED_MIN = 0.28f;
    /**
     * Multiplied by SPEED_KM_SCALE, 1.4 gives 5.04.
     */
    float MOVE_DETECTION_SPEED = 1.4f;    
    float MOVE_DETECTION_ACCURACY = 45.0f;
    
    // units definitions
    int ELEVATION_METERS = 0;
    int ELEVATION_FEET = 1;

    int ALTBASE_WGS84 = 0;
    int ALTBASE_MSL = 1;
    /**
     * This key sits next to the ALTBASE_ codes above and is kept with them.
     */
    String PREF_ALTIMETER_BASE = "PREF_ALTIMETER_BASE";

    /**
     * The speed, distance, coordinate and heading unit codes each count up from 0 with no gaps:
     * 0–2, 0–3, 0–6 and 0–2.
     */
    int VIS_SPEED_KM = 0;
    int VIS_SPEED_MILES = 1;
    int VIS_SPEED_KNOTS = 2;
    
    int VIS_DIST_KM = 0;
    int VIS_DIST_MILES_FEETS = 1;
    int VIS_DIST_MILES_YARDS = 2;
    int VIS_DIST_NAVALMILES = 3;
    
    int VIS_COORD_D = 0;
    int VIS_COORD_DM = 1;
    int VIS_COORD_DMS = 2;
    int VIS_COORD_MGRS = 3;
    int VIS_COORD_UTM = 4;
    int VIS_COORD_OSGB = 5; // OS Grid Reference
    int VIS_COORD_SWISS = 6; // Swiss grid
    
    int VIS_HEADING_DEGREE = 0;
    int VIS_HEADING_MILS = 1;
    int VIS_HEADING_THOUSANDS = 2;
    
    int VIS_STYLE_NORMAL = 0;
    /**
     * VIS_STYLE_NIGHT_ORANGE shares code 0 with VIS_STYLE_NORMAL, and VIS_STYLE_NIGHT_GREEN shares
     * code 1 with VIS_STYLE_MIL. A stored value alone cannot tell the two in each pair apart, and
     * both members of a pair cannot appear as case labels in one switch.
     */
    int VIS_STYLE_NIGHT_ORANGE = 0;
    int VIS_STYLE_MIL = 1;
    int VIS_STYLE_NIGHT_GREEN = 1;
    int VIS_STYLE_DROIDX = 2;
    int VIS_STYLE_FROYO = 3;
    int VIS_STYLE_RETRO = 4;
    int VIS_STYLE_STEAM = 5;
    
    /**
     * -1 lies outside the 0–5 range used by the style codes, so it never equals a real style.
     */
    int VIS_STYLE_UNDEFINED = -1;
    
    float DOT_VAL_SCALE = 0.85f;
    
    // degrees to mils and thousandths
    double MILS_SCALE = 17.7777778;
    /**
     * With MILS_SCALE, 90 degrees becomes 1600 mils, and with this factor it becomes 1500. A full
     * 360-degree turn gives 6400 and 6000.
     */
    double THOUSANDS_SCALE = 16.6666667;
    
    /**
     * This is a non-empty marker text. A check against it must compare with equals, because
     * isEmpty() is false for it.
     */
    String EMPTY_STRING = "_$$$_";
    
    // Preferences keys and values
    String WORKING_PREF = "UlysseCompassPref";
    
    /**
     * For every PREF_ constant it is the string value that names the stored preference. Renaming
     * the Java constant is harmless, but editing the text loses any value already saved under the
     * old key.
     */
    String PREF_VERSION_CODE = "PREF_VERSION_CODE";
    String PREF_VIS_STYLE = "PREF_VIS_STYLE";
    String PREF_VIS_GROUP = "PREF_VIS_GROUP";
    String PREF_VIS_NIGHT_COLOR = "PREF_VIS_NIGHT_COLOR";
    String PREF_VIS_ALT = "PREF_VIS_ALT";

    String PREF_BASE_UI_COLOR = "PREF_BASE_UI_COLOR";
    String PREF_BASE_UI_COLOR_NIGHT = "PREF_BASE_UI_COLOR_NIGHT";
    String PREF_UI_COLOR_HSV = "PREF_UI_COLOR_HSV";
    String PREF_UI_DIGIT_COLOR = "PREF_UI_DIGIT_COLOR";
    String PREF_UI_DIGIT_COLOR_NIGHT = "PREF_UI_DIGIT_COLOR_NIGHT";    
    String PREF_DIGIT_COLOR_HSV = "PREF_DIGIT_COLOR_HSV";
    String PREF_UNITS_COLOR = "PREF_UNITS_COLOR";
    String PREF_STATBAR_COLOR = "PREF_STATBAR_COLOR";
    String PREF_NIGHT_COLOR_DIM = "PREF_NIGHT_COLOR_DIM";
    String PREF_NONUNI_DIGITS = "PREF_NONUNI_DIGITS";
    /**
     * The stored key is "PREF_TIMED_VAL_0", not the constant's name, so a search by name will not
     * find it in saved preferences.
     */
    String PREF_TIMED_VAL_SPEED_TOAST = "PREF_TIMED_VAL_0";

    String PREF_HUD_COLOR = "PREF_HUD_COLOR";
    String PREF_HUD_COLOR_HSV = "PREF_HUD_COLOR_HSV";
    String PREF_IS_HUD_MODE = "PREF_IS_HUD_MODE";
    String PREF_MIN_HUD_MODE = "PREF_MIN_HUD_MODE";
    String PREF_DASHBOARD_MODE = "PREF_DASHBOARD_MODE";
    String PREF_OVERLAY_MODE = "PREF_OVERLAY_MODE";
    String PREF_HUD_NOMIRROR = "PREF_HUD_NOMIRROR";
    String PREF_HUD_SUBMODE = "PREF_HUD_SUBMODE";
    String PREF_HUD_ALPHA = "PREF_HUD_ALPHA";
    String PREF_HUD_AVRSPEED_MODE = "PREF_HUD_AVRSPEED_MODE";

    String PREF_DAY_MODE = "PREF_DAY_MODE";
    String PREF_NIGHT_MODE = "PREF_NIGHT_MODE";
    String PREF_FULL_SCREEN = "PREF_FULL_SCREEN";
    String PREF_USE_SPEED_LIMITS = "PREF_USE_SPEED_LIMITS";
    String PREF_SPEED_UNITS = "PREF_SPEED_UNITS";
    String PREF_HEADING_UNITS = "PREF_HEADING_UNITS";
    String PREF_FLEXI_SCALE = "PREF_FLEXI_SCALE";
    String PREF_INDICATED_SPEED_SCALE = "PREF_INDICATED_SPEED_SCALE";
    String PREF_DISTANCE_UNITS = "PREF_DISTANCE_UNITS";
    String PREF_HEAD_DEGREE = "PREF_HEAD_DEGREE";
    String PREF_HEAD_MILS = "PREF_HEAD_MILS";
    String PREF_HEAD_THOUSANDS = "PREF_HEAD_THOUSANDS";
    String PREF_WIND_UNIT = "PREF_WIND_UNIT";
    
    String PREF_FIRST_MAP_RUN = "PREF_FIRST_MAP_RUN";
    String PREF_MAX_SPEED_KMH = "PREF_MAX_SPEED_KMH";
    String PREF_MAX_SPEED_MPH = "PREF_MAX_SPEED_MPH";
    String PREF_MAX_SPEED_KNOTS = "PREF_MAX_SPEED_KNOTS";
    String PREF_KEEP_MAX_SPEED = "PREF_KEEP_MAX_SPEED";
    String PREF_SAVE_MAX_SPEED = "PREF_SAVE_MAX_SPEED";
    String PREF_MAXSPEED_SHOT = "PREF_MAXSPEED_SHOT";
    String PREF_MAXSPEED_SHOT_ENABLED = "PREF_MAXSPEED_SHOT_ENABLED";
    String PREF_BATTERY_NORMAL_CLR = "PREF_BATTERY_NORMAL_CLR";
    String PREF_BATTERY_WARNING_CLR = "PREF_BATTERY_WARNING_CLR";
    String PREF_BATTERY_HOT_CLR = "PREF_BATTERY_HOT_CLR";
    
    String PREF_TEMP_CELSIUS = "PREF_TEMP_CELSIUS";
    String PREF_TEMP_NORMAL = "PREF_TEMP_NORMAL";
    String PREF_TEMP_WARM = "PREF_TEMP_WARM";
    String PREF_TEMP_HIGH = "PREF_TEMP_HIGH";
    String PREF_TEMP_LOW = "PREF_TEMP_LOW";

    /**
     * Color.rgb returns an opaque packed ARGB int, here 0xFF0098D6. Because it is a method call,
     * this and the other color defaults are not inlined like the other constants.
     */
    int DEF_UI_COLOR = Color.rgb(0x00, 0x98, 0xd6);

    int DEF_UNITS_COLOR = Color.rgb(0xff, 0x99, 0x00);
    int DEF_UI_SELECTED_COLOR = Color.rgb(0xff, 0x7a, 0x17);
    
    /**
     * Full white with full alpha, 0xFFFFFFFF, which is -1 as a signed int.
     */
    int DEF_DIGIT_COLOR = Color.rgb(0xff, 0xff, 0xff);
    int DEF_PARKING_COLOR = Color.rgb(0x00, 0x4e, 0xff);

    float DEF_UI_COLOR_REDUCTION = 0.2f;
    float DEF_DIGIT_COLOR_REDUCTION = 0.2f;
    float DEF_NIGHT_COLOR_DIM = 0.4f;

    String DEF_PROFILE_NAME = "DEFAULT_PROFILE";
    String PREF_CURRENT_PROFILE_NAME = "PREF_CURRENT_PROFILE_NAME";
    String PREF_PROFILE_NAME = "PREF_PROFILE_NAME";
    String PREF_PROFILE_NUM = "PREF_PROFILE_NUM";
    
    String PREF_GRAYSCALE = "PREF_GRAYSCALE"; 

    String PREF_START_ON_BOOT = "PREF_START_ON_BOOT";
    String PREF_START_ON_DOCK = "PREF_START_ON_DOCK";
    String PREF_START_POWER_ON = "PREF_START_POWER_ON";
    String PREF_HANDLE_CARDOCK = "PREF_HANDLE_CARDOCK";
    String PREF_CARMODE_OFFHOOK = "PREF_CARMODE_OFFHOOK";
    /**
     * These are three consecutive codes, 0 to 2.
     */
    int OFFHOOK_NONE = 0;
    int OFFHOOK_SPEAKERPHONE = 1;
    int OFFHOOK_BLUETOOTH = 2;
      String PREF_CARMODE_SPEAKERPHONE = "PREF_CARMODE_SPEAKERPHONE";
    String PREF_CARMODE_BLUETOOTH = "PREF_CARMODE_BLUETOOTH";
    String PREF_BT_ACTIVATE = "PREF_BT_ACTIVATE";
    String PREF_BT_DEACTIVATE = "PREF_BT_DEACTIVATE";
    String PREF_FORCE_CARMODE_ON_DOCK = "PREF_FORCE_CARMODE_ON_DOCK";
    String PREF_FORCED_CARMODE = "PREF_FORCED_CARMODE";
    
    String PREF_HAPTIC_FEEDBACK = "PREF_HAPTIC_FEEDBACK";
    
    String PREF_UNDOCK_EXIT = "PREF_UNDOCK_EXIT";
    
    
    String PREF_SHOW_SPEED_OVERLAY = "PREF_SHOW_SPEED_OVERLAY";
    String PREF_SPEED_OVERLAY_MODE = "PREF_SPEED_OVERLAY_MODE";
    
    String PREF_USE_LIMITS_FOR_CHART = "PREF_USE_LIMITS_FOR_CHART";
    String PREF_SLOW_SPEED = "PREF_SLOW_SPEED";
    String PREF_MAX_SLOW_SPEED = "PREF_MAX_SLOW_SPEED";
    String PREF_KEEP_LAST_ORIENTATION = "PREF_KEEP_LAST_ORIENTATION";
    String PREF_FIX_ORIENTATION = "PREF_FIX_ORIENTATION";
    String PREF_LAST_ORIENTATION = "PREF_LAST_ORIENTATION";
    /**
     * Unlike most keys here, the stored text has no "PREF_" prefix.
     */
    String PREF_DEVICE_ID  = "DEVICE_ID";
    
    String PREF_USE_METERS = "PREF_USE_METERS";
    

    String PREF_STARTUP_VIEW = "PREF_STARTUP_VIEW";
    
    String PREF_START_ACTIVITY = "PREF_START_ACTIVITY";
    /**
     * These codes share the same numbering as LAST_ACTIVITY_TOOLS and LAST_ACTIVITY_MAP below, 0
     * and 1.
     */
    int PREF_START_ACTIVITY_TOOLS = 0;
    int PREF_START_ACTIVITY_MAP = 1;

    String PREF_COMPASS_BEAR2WP = "PREF_COMPASS_BEAR2WP";
    String PREF_BIKERS_MENU = "PREF_BIKERS_MENU";
    String PREF_24_CLOCK = "PREF_24_CLOCK";
    String PREF_SHOW_TOAST_SPEED = "PREF_SHOW_TOAST_SPEED";
    String PREF_SHOW_STATUS_SPEED = "PREF_SHOW_STATUS_SPEED";
    String PREF_SHOW_BATTERY = "PREF_SHOW_BATTERY";
    String PREF_BATT_CLING_SOUND = "PREF_BATT_CLING_SOUND";
    String PREF_SHOW_BATT_TEMP = "PREF_SHOW_BATT_TEMP";
    
    String PREF_ANNONCE_SPEED_UNITS = "PREF_ANNONCE_SPEED_UNITS";

    String PREF_MAP_LOCATION_MARK_COLOR = "PREF_MAP_LOCATION_MARK_COLOR";
    String PREF_MAP_ELEVATION_MARK_COLOR = "PREF_MAP_ELEVATION_MARK_COLOR";
    String PREF_MAP_SPEED_MARK_COLOR = "PREF_MAP_SPEED_MARK_COLOR";
    String PREF_MAP_TRACK_COLOR = "PREF_MAP_TRACK_COLOR";
    String PREF_MAP_ACTIVE_POINT = "PREF_MAP_ACTIVE_POINT";
    String PREF_MAP_POI_PARKING_COLOR = "PREF_MAP_POI_PARKING_COLOR";
    String PREF_PRESSURE_UNIT = "PREF_PRESSURE_UNIT";
    String PREF_ELEVATION_UNITS = "PREF_ELEVATION_UNITS";
    String PREF_MAP_ZOOM = "PREF_MAP_ZOOM";
    String PREF_SHOW_SATVIEW_4_TRACKS = "PREF_SHOW_SATVIEW_4_TRACKS";
    String PREF_SHOW_MAX_SPEED_ON_MAP = "PREF_SHOW_MAX_SPEED_ON_MAP";
    String PREF_SHOW_TIME_ON_MAP = "PREF_SHOW_TIME_ON_MAP";

    String PREF_SHOW_ELEVATION_CHART = "PREF_SHOW_ELEVATION_CHART";
    
    String PREF_WEEKBEGIN = "PREF_WEEKBEGIN";
    
    String PREF_ADDRESS_VIEW_MODE = "PREF_ADDRESS_VIEW_MODE";
    String PREF_BIG_ADDRESS = "PREF_BIG_ADDRESS";
    
    String PREF_KNOTS_DECIMAL = "PREF_KNOTS_DECIMAL";
    
    String PREF_COORDINATES_FORMAT = "PREF_COORDINATES_FORMAT";
    String PREF_LOCATION_FORMAT = "PREF_LOCATION_FORMAT";
    String PREF_LAST_ACTIVITY = "PREF_LAST_ACTIVITY";
    int LAST_ACTIVITY_TOOLS = 0;
    int LAST_ACTIVITY_MAP = 1;
    
    String PREF_STARTUP_BT_DEVICES = "PREF_STARTUP_BT_DEVICES";
    String PREF_STOP_BT_DEVICES = "PREF_STOP_BT_DEVICES";
    String PREF_STOP_POWER_OFF = "PREF_STOP_POWER_OFF";
    String PREF_STOP_POWER_OFF_TIMEOUT = "PREF_STOP_POWER_OFF_TIMEOUT";
    
    String PREF_BACKGROUND_ALRAM = "PREF_BACKGROUND_ALRAM";
    String PREF_MONITOR_TIMEOUTS = "PREF_MONITOR_TIMEOUTS";
    
    /**
     * These texts hold the same numbers as the int DEF_TEMP_ fields below. Each text and its int
     * must be changed together or the two defaults will disagree.
     */
    String DEF_TEMP_NORMAL_STRING = "25" ;
    String DEF_TEMP_WARM_STRING = "35";
    String DEF_TEMP_HIGH_STRING = "50";
    String DEF_TEMP_LOW_STRING = "15";
    
    /**
     * Integer twins of the DEF_TEMP_ strings above. Read in order, low, normal, warm and high rise
     * as 15, 25, 35 and 50.
     */
    int DEF_TEMP_NORMAL = 25;
    int DEF_TEMP_WARM = 35;
    int DEF_TEMP_HIGH = 50;
    int DEF_TEMP_LOW = 15;
    
    String PREF_RECORD_TRACK = "PREF_RECORD_TRACK";
    
    String PREF_CURR_TRIP_METER_1 = "PREF_CURR_TRIP_METER_1";
    String PREF_CURR_ODOMETER_1 = "PREF_CURR_ODOMETER_1";
    String PREF_CURR_TRIP_METER_2 = "PREF_CURR_TRIP_METER_2";
    String PREF_CURR_ODOMETER_2 = "PREF_CURR_ODOMETER_2";
    String PREF_SELECTED_TRIP_METER = "PREF_SELECTED_TRIP_METER";
    
    String PREF_FIRST_RUN = "PREF_FIRST_RUN";
    String FIRST_RUN = "FirstRun";
    String EULA_OK = "EULA_OK";
    String BURNIN_OK = "BURNIN_OK";
    String COMPASS_BEARING = "CompassBearing";

    int COMMAND_RUN_TRIP_METERPRO = 100;
    
    String PREF_SHOW_WEATHER = "PREF_SHOW_WEATHER";
    String PREF_AUTO_NIGHT = "PREF_AUTO_NIGHT";
    
    String PREF_GPS_UPDATE_FREQ_ACT = "PREF_GPS_UPDATE_FREQ_ACT";
    String PREF_GPS_UPDATE_DIST_ACT = "PREF_GPS_UPDATE_DIST_ACT";
    String PREF_MOVE_DETECTION_SPEED = "PREF_MOVE_DETECTION_SPEED";
    
    String PREF_SPEED_LIMITS = "PREF_SPEED_LIMITS";
    String PREF_DEF_NAVIGATION = "PREF_DEF_NAVIGATION";

    String PREF_ANTIBURN = "PREF_ANTIBURN";
    int DEF_MAX_SIZE = 1000;
    
    String PREF_AD_MODE = "PREF_AD_MODE";
    String MUSIC_PACKAGE = "MUSIC_PACKAGE";
    
    String PREF_SHOW_TRACK_PLAYER = "PREF_SHOW_TRACK_PLAYER";
    String PREF_SHOW_PARK = "PREF_SHOW_PARK";
    
    String PREF_TRACKS_CLEANING = "PREF_TRACKS_CLEANING";
    String PREF_TRACKS_CLEAN_DISTANCE = "PREF_TRACKS_CLEAN_DISTANCE";
    String PREF_TRACKS_CLEAN_DURATION = "PREF_TRACKS_CLEAN_DURATION";
    String PREF_TRACKS_CLEAN_AGE = "PREF_TRACKS_CLEAN_AGE";
    String PREF_TRACKS_TRASH_AGE = "PREF_TRACKS_TRASH_AGE";
    String PREF_TRACKS_CLEAN_KEEP_NAME = "PREF_TRACKS_CLEAN_KEEP_NAME";
    
    String PREF_OVERLAY_TESTED_APP = "PREF_OVERLAY_TESTED_APP";
    String OVERLAY_EDITOR_HELP = "OVERLAY_EDITOR_HELP";
    
    String PREF_SHOW_ADDRESS = "PREF_SHOW_ADDRESS";
    
    
    String PREF_OVERLAYTOOL_SIZE = "PREF_OVERLAYTOOL_SIZE";
    
    String PREF_OVERLAYTOOL_SPEEDOMETER = "PREF_OVERLAYTOOL_SPEEDOMETER";
    String PREF_OVERLAYTOOL_COMPASS = "PREF_OVERLAYTOOL_COMPASS";
    String PREF_OVERLAYTOOL_ALTIMETER = "PREF_OVERLAYTOOL_ALTIMETER";
    String PREF_OVERLAYTOOL_TRIP = "PREF_OVERLAYTOOL_TRIP";
    String PREF_OVERLAYTOOL_PARK = "PREF_OVERLAYTOOL_PARK";
    String PREF_OVERLAYTOOL_WEATHER = "PREF_OVERLAYTOOL_WEATHER";

    String PREF_OVERLAYTOUCH_SPEEDOMETER = "PREF_OVERLAYTOUCH_SPEEDOMETER";
    String PREF_OVERLAYTOUCH_COMPASS = "PREF_OVERLAYTOUCH_COMPASS";
    String PREF_OVERLAYTOUCH_ALTIMETER = "PREF_OVERLAYTOUCH_ALTIMETER";
    String PREF_OVERLAYTOUCH_TRIP = "PREF_OVERLAYTOUCH_TRIP";
    String PREF_OVERLAYTOUCH_PARK = "PREF_OVERLAYTOUCH_PARK";
    String PREF_OVERLAYTOUCH_WEATHER = "PREF_OVERLAYTOUCH_WEATHER";
    
    String PREF_LAST_ODOMETER = "PREF_LAST_ODOMETER";
    
    String PREF_LASTPOS_LAT = "PREF_LASTPOS_LAT";
    String PREF_LASTPOS_LNG = "PREF_LASTPOS_LNG";
    String PREF_LASTPOS_ACC = "PREF_LASTPOS_ACC";
    String PREF_LASTPOS_BEAR = "PREF_LASTPOS_BEAR";
    String PREF_LASTPOS_SPEED = "PREF_LASTPOS_SPEED";
    String PREF_LASTPOS_TIME = "PREF_LASTPOS_TIME";
    float MAX_MEASURED_SPEED = 515.00f;
    
    String PREF_EXPORT_SPEED = "PREF_EXPORT_SPEED";
    String PREF_EXPORT_BEARING = "PREF_EXPORT_BEARING";
    String PREF_EXPORT_ACCURACY = "PREF_EXPORT_ACCURACY";
    
    String PREF_DEVICE_ORIENTATION = "PREF_DEVICE_ORIENTATION";
    
    String PREF_SPEEDOMETER_SUBVIEW = "PREF_SPEEDOMETER_SUBVIEW";
    
    String PREF_GPS_VIEW_MODE = "PREF_GPS_VIEW_MODE";
    /**
     * Two codes, 0 and 1, with PREF_GPS_ACTIVE_MODE declared just after them.
     */
    int GPS_ACTIVE_ALWAYS = 0;
    int GPS_ACTIVE_ON_TOOL = 1;
  
    String PREF_GPS_ACTIVE_MODE = "PREF_GPS_ACTIVE_MODE";
    String PREF_TRACKBOX = "PREF_TRACKBOX";
    
    String PREF_SAVE_CSV_LOCALLY = "PREF_SAVE_CSV_LOCALLY";
    String PREF_ADD_HEADER_2CSV = "PREF_ADD_HEADER_2CSV";
    String PREF_ADULT_ADS = "PREF_ADULT_ADS";
    
    String PREF_ALLOW_BACKGROUND = "PREF_ALLOW_BACKGROUND";
    
    /**
     * The closing keys are plain names with no paired codes or defaults declared here.
     */
    String PREF_ALLOW_LIMITS_SOUND = "PREF_ALLOW_LIMITS_SOUND";
    
    
    
}
