/*
 * Declares the color-theme contract that AppConfig implements: SharedPreferences keys, default
 * colors, reduction and dim factors, day and night switching, loading colors from preferences,
 * listener registration, and one getter per UI role. Every field is implicitly public static
 * final, so implementers and callers share one set of keys and defaults. In AppConfig,
 * updateColors reads each color key with the matching DEF_ value as fallback, then calls every
 * registered onColorChangedListener.
 */
package com.valnozo.toolcore.config;

import android.content.SharedPreferences;
import android.graphics.Color;

public interface IUIColors {

    //****************************************************************
    // Color preferences
    //****************************************************************

    public String PREF_UI_COLOR_HSV             = "PREF_UI_COLOR_HSV";

    /**
     * Each key's string equals its constant name, so the stored preference entry carries the same
     * name as the constant.
     */
    public String PREF_BASE_UI_COLOR_NIGHT      = "PREF_BASE_UI_COLOR_NIGHT";

    public String PREF_PRIMARY_COLOR            = "PREF_PRIMARY_COLOR";
    public String PREF_PRIMARY_REDUCTION        = "PREF_PRIMARY_REDUCTION";
    public String PREF_DIGIT_COLOR_HSV          = "PREF_DIGIT_COLOR_HSV";

    public String PREF_DIGITS_REDUCTION         = "PREF_DIGITS_REDUCTION";
    public String PREF_NIGHT_COLOR_DIM          = "PREF_NIGHT_COLOR_DIM";
    public String PREF_REDUCTION_DIR            = "PREF_REDUCTION_DIR";
    public String PREF_UI_DIGIT_COLOR_NIGHT     = "PREF_UI_DIGIT_COLOR_NIGHT";

    public String PREF_PRIMARY_SELECTION_COLOR  = "PREF_PRIMARY_SELECTION_COLOR";
    public String PREF_UNITS_COLOR              = "PREF_UNITS_COLOR";
    public String PREF_DIGITS_COLOR             = "PREF_DIGITS_COLOR";
    public String PREF_PRIM_TEXT_COLOR          = "PREF_PRIM_TEXT_COLOR";
    public String PREF_SEC_TEXT_COLOR           = "PREF_SEC_TEXT_COLOR";
    public String PREF_TERT_TEXT_COLOR          = "PREF_TERT_TEXT_COLOR";
    public String PREF_STATUS_OK_COLOR          = "PREF_STATUS_OK_COLOR";
    public String PREF_STATUS_WARNING_COLOR     = "PREF_STATUS_WARNING_COLOR";
    public String PREF_STATUS_ALARM_COLOR       = "PREF_STATUS_ALARM_COLOR";
    public String PREF_HUD_COLOR                = "PREF_HUD_COLOR";
    public String PREF_HUD_COLOR_HSV            = "PREF_HUD_COLOR_HSV";
    public String PREF_HUD_ALPHA                = "PREF_HUD_ALPHA";
    public String PREF_NEEDLE_COLOR             = "PREF_NEEDLE_COLOR";
    public String PREF_NEEDLE_COLOR_HSV         = "PREF_NEEDLE_COLOR_HSV";

    /**
     * Color.rgb yields fully opaque ARGB ints, computed once when the interface is initialized.
     */
    public int    DEF_PRIMARY_COLOR             = Color.rgb( 0, 152,  214 );
    public int    DEF_PRIMARY_SELECTION_COLOR   = Color.rgb( 255, 122, 23 );
    public int    DEF_UNITS_COLOR               = Color.rgb( 255, 153,  0 );
    public int    DEF_DIGITS_COLOR              = Color.rgb( 255, 255, 255);
    public int    DEF_PRIMARY_TEXT_COLOR        = Color.rgb( 255, 255, 255);
    public int    DEF_SECONDARY_TEXT_COLOR      = Color.rgb( 160, 160, 160);
    public int    DEF_TERTIARY_TEXT_COLOR       = Color.rgb( 136, 136, 136);
    public int    DEF_STATUS_OK_COLOR           = Color.rgb(   0, 204,   0); 
    public int    DEF_STATUS_WARNING_COLOR      = Color.rgb( 255, 153,   0);
    public int    DEF_STATUS_ALARM_COLOR        = Color.rgb( 238,   0,   0);
    public int    DEF_HUD_COLOR                 = Color.rgb( 255, 255, 255);
    public int    DEF_NEEDLE_COLOR              = Color.rgb( 224, 0, 0);

    public float  DEF_PRIMARY_COLOR_REDUCTION   = 0.2f;
    public float  DEF_DIGITS_COLOR_REDUCTION    = 0.2f;
    public float  DEF_NIGHT_COLOR_DIM           = 0.4f;
    public boolean DEF_REDUCTION_DIR              = false;

    /**
     * Mode switching is separate from color loading; in AppConfig it only flips a static flag.
     */
    public void setNightMode();
    public void setDayMode();
    public boolean isNightMode();

    /**
     * In AppConfig a null prefs leaves all colors as they are and notifies no one.
     */
    public void updateColors(SharedPreferences prefs);

    /**
	 * Interface for objects that support color themes changing
     */
	interface onColorChangedListener {
		/**
		 * Takes no arguments, so a listener re-reads whichever getters it needs.
		 */
		public void onColorChanged();
	}

    /**
     * In AppConfig these add to and remove from a ListenerList that updateColors fires.
     */
    public void addOnColorChangeListener(IUIColors.onColorChangedListener listener);
    public void removeOnColorChangeListener(IUIColors.onColorChangedListener listener);

    public int getPrimaryColor();
    /**
     * AppConfig ignores direction and returns a value-scaled shade of the primary.
     */
    public int getSecondaryColor(int direction);
    public int getUnitsColor();
    public int getTextColor();
    public int getDigitsColor();
    public int getSelectionColor();
    public int getStatusOkColor();
    public int getStatusWarningColor();
    public int getStatusAlarmColor();
    public int getHUDColor();
    public int getNeedleColor();

    /**
     * In AppConfig all four of these return the primary color.
     */
    public int getMDPrimaryColor();
    public int getMDPrimaryDarkColor();
    public int getMDSecondaryColor();
    public int getMDSecondaryDarkColor();

    public int getMDAccentColor();
    public int getSecondaryTextColor();
    public int getTertiaryTextColor();

    /**
     * In AppConfig this is black or near-white, chosen by the primary color's HSV value.
     */
    public int getBaseContrastMonoColor();
}
