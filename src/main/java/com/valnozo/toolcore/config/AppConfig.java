/*
 * Holds one process-wide configuration object that turns screen metrics into touch and line sizes
 * and serves the UI color theme declared by IUIColors. getInstance builds it lazily from a
 * Context, and the constructor reads display metrics once, so the size fields never change
 * afterwards. updateColors copies colors from SharedPreferences into instance fields, re-derives
 * the static Chroma helper from the primary color, then notifies registered listeners. Getters
 * called before the first update return the IUIColors defaults. Night mode, the quit flag and
 * isFinishing are static flags shared by every caller.
 */
package com.valnozo.toolcore.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.valnozo.toolcore.R;
import com.valnozo.toolcore.collections.ListenerList;

public class AppConfig implements IUIColors 
{
	@SuppressWarnings("unused")
	private static final String TAG = "AppConfig";
	
	public static final boolean DEBUG = false;
	public static final boolean PLAYER = false;
	public static final boolean PARKING = true;
	public static final boolean WEATHER = true;
	public static final boolean EVENTBUS = true;

	public static final String DYNAMIC_TAG = "SpeedoDyn";

	/**
	 * Read once, when the class is loaded.
	 */
	public static final int     ANDROID_API_LEVEL = Build.VERSION.SDK_INT;

	/**
	 * volatile so that the unlocked first check in getInstance sees a fully constructed object
	 * from any thread.
	 */
	private static volatile AppConfig mThis;
	private static boolean isNight = false;
	public static boolean isFinishing = false;
	private static boolean isQuit = false;

	/**
	 * Finger spot radius for UI in inches
	 * 0.2" is large enough for at most of the cases
	 */
	private static final float DEF_FINGER_SPOT_RADIUS = 0.2f;

	/**
	 * Static and built with SHADER_SHADES, so its derived colors keep the primary hue and
	 * saturation and only scale value; updateUiColors re-bases it whenever clrPrimary is reloaded.
	 */
	private static Chroma mKuler = new Chroma(DEF_PRIMARY_COLOR, Chroma.SHADER_SHADES);

	public static boolean isQuit() {
		return isQuit;
	}

	public static void setQuit(boolean isQuit) {
		AppConfig.isQuit = isQuit;
	}

	/**
	 * Pixel radius picked from four screen-diagonal bands in the constructor.
	 */
	public final int     defUiRadius;        // finger spot radius for detectors' definition

    public final float   onePix;                 // in case we need one pixel line anywhere

    public final float   mScreenDencity;
    public final float   mScreenDencityDpi;
    public final float   mScreenDiagonal;

	public final float defFABMiniScale = 0.7f;

	// custom colors for UI components

	private int clrPrimary      = DEF_PRIMARY_COLOR;
	private int clrSelection    = DEF_PRIMARY_SELECTION_COLOR;
	private int clrUnits        = DEF_UNITS_COLOR;
	private int clrDigits       = DEF_DIGITS_COLOR;
	private int clrText         = DEF_PRIMARY_TEXT_COLOR;
	private int clrText2        = DEF_SECONDARY_TEXT_COLOR;
	private int clrText3        = DEF_TERTIARY_TEXT_COLOR;
	private int clrOk           = DEF_STATUS_OK_COLOR;
	private int clrWarning      = DEF_STATUS_WARNING_COLOR;
	private int clrAlarm        = DEF_STATUS_ALARM_COLOR;
	private int clrHUD          = DEF_HUD_COLOR;
	private int clrNeedle       = DEF_NEEDLE_COLOR;

	@Override
	public void setNightMode() {
		// isNight is static, so switching through any reference changes what every reader sees;
		// the stored colors are not touched by the switch.
		isNight = true;
	}

	@Override
	public void setDayMode() {
		isNight = false;
	}

	@Override
	public boolean isNightMode() {
		return isNight;
	}
	/**
	 * Singleton class. Has only private constructor
	 * @param context
	 */
	private AppConfig(Context context) {
		this.mContext = context;

		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		int w = displayMetrics.widthPixels;
		int h = displayMetrics.heightPixels;
		mScreenDencity = displayMetrics.density;
		// DENSITY_DEFAULT is 160, so a density of 3 gives 480 dots per inch, and the diagonal
		// below is in inches.
		mScreenDencityDpi = DisplayMetrics.DENSITY_DEFAULT * mScreenDencity;

		// calculate screen diagonal size
		mScreenDiagonal = (float) Math.sqrt(Math.pow((double) w / mScreenDencityDpi, 2) + Math.pow((double) h / mScreenDencityDpi, 2));

		// calculate finger blob zone so it should touch at least at single point
		if (mScreenDiagonal < 5.5) {
			// Example: 1080 by 1920 pixels at 480 dpi is 2.25 by 4 inches, a diagonal of about
			// 4.59, so this branch gives (int)(480 * 0.2) = 96 pixels; larger diagonals multiply
			// the radius by 1.2, 1.35 or 1.5.
			defUiRadius = (int) (mScreenDencityDpi * DEF_FINGER_SPOT_RADIUS);
		} else if (mScreenDiagonal < 7.2) {
			defUiRadius = (int) (mScreenDencityDpi * DEF_FINGER_SPOT_RADIUS * 1.2);
		} else if (mScreenDiagonal < 8.8) {
			defUiRadius = (int) (mScreenDencityDpi * DEF_FINGER_SPOT_RADIUS * 1.35);
		} else {
			defUiRadius = (int)(mScreenDencityDpi * DEF_FINGER_SPOT_RADIUS * 1.5);
		}

		onePix      = mContext.getResources().getDimension(R.dimen.one_pixel_real);
	}

	/**
	 * Set only by the constructor, so it holds the Context passed to the first getInstance call
	 * that created the instance.
	 */
	private static Context mContext;

	public static AppConfig getInstance(Context context) {
        // Returns null while no instance exists and context is null; once the instance is built,
        // later contexts are ignored.
        if (mThis == null) {
            synchronized(AppConfig.class) {
                if (mThis == null && context != null) {
					mThis = new AppConfig(context);
				}
            }
        }
        return mThis;
	}

	@Override
	public void updateColors(SharedPreferences prefs) {
		updateUiColors(prefs);
	}

	private void updateUiColors(SharedPreferences prefs) {
		// A null prefs leaves every color unchanged and fires no listener.
		if (prefs != null) {
			clrPrimary      = prefs.getInt(PREF_PRIMARY_COLOR, DEF_PRIMARY_COLOR);
			clrSelection    = prefs.getInt(PREF_PRIMARY_SELECTION_COLOR, DEF_PRIMARY_SELECTION_COLOR);
			clrUnits        = prefs.getInt(PREF_UNITS_COLOR, DEF_UNITS_COLOR);
			clrDigits       = prefs.getInt(PREF_DIGITS_COLOR, DEF_DIGITS_COLOR);
			clrText         = prefs.getInt(PREF_PRIM_TEXT_COLOR, DEF_PRIMARY_TEXT_COLOR);
			clrText2        = prefs.getInt(PREF_SEC_TEXT_COLOR, DEF_SECONDARY_TEXT_COLOR);
			clrText3        = prefs.getInt(PREF_TERT_TEXT_COLOR, DEF_TERTIARY_TEXT_COLOR);
			clrOk           = prefs.getInt(PREF_STATUS_OK_COLOR, DEF_STATUS_OK_COLOR);
			clrWarning      = prefs.getInt(PREF_STATUS_WARNING_COLOR, DEF_STATUS_WARNING_COLOR);
			clrAlarm        = prefs.getInt(PREF_STATUS_ALARM_COLOR, DEF_STATUS_ALARM_COLOR);
			clrHUD          = prefs.getInt(PREF_HUD_COLOR, DEF_HUD_COLOR);
			clrNeedle       = prefs.getInt(PREF_NEEDLE_COLOR, DEF_NEEDLE_COLOR);

			// mKuler is re-based before listeners run, so getSecondaryColor and
			// getBaseContrastMonoColor already reflect the new primary inside onColorChanged.
			mKuler.setBase(clrPrimary);
			mColorListeners.fireEvent(listener -> listener.onColorChanged());
		}
	}

	/**
	 * Listeners for color theme changes
	 */
    ListenerList<onColorChangedListener> mColorListeners = new ListenerList<>();

	@Override
	public void addOnColorChangeListener(onColorChangedListener listener) {
		mColorListeners.add(listener);
	}

	@Override
	public void removeOnColorChangeListener(onColorChangedListener listener) {
		mColorListeners.remove(listener);
	}

	@Override
	public int getPrimaryColor() {
		return clrPrimary;
	}

	@Override
	public int getSecondaryColor(int direction) {
		// direction is not used; under SHADER_SHADES Add1 is the primary with its value scaled by
		// 0.9, so a value of 0.84 becomes about 0.76.
		return mKuler.getAdd1();
	}

	@Override
	public int getUnitsColor() {
		return clrUnits;
	}

	@Override
	public int getStatusOkColor() {
		return clrOk;
	}

	@Override
	public int getStatusWarningColor() {
		return clrWarning;
	}

	@Override
	public int getStatusAlarmColor() {
		return clrAlarm;
	}

	@Override
	public int getSelectionColor() {
		return clrSelection;
	}

	@Override
	public int getDigitsColor() {
		return clrDigits;
	}

	@Override
	public int getTextColor() {
		return clrText;
	}

	@Override
	public int getMDPrimaryColor() {
		// The four MD primary and secondary getters all return clrPrimary.
		return clrPrimary;
	}

	@Override
	public int getMDPrimaryDarkColor() {
		return clrPrimary;
	}

	@Override
	public int getMDSecondaryColor() {
		return clrPrimary;
	}

	@Override
	public int getMDSecondaryDarkColor() {
		return clrPrimary;
	}

	@Override
	public int getMDAccentColor() {
		return clrUnits;
	}

	@Override
	public int getHUDColor() {
		return clrHUD;
	}

	@Override
	public int getNeedleColor() { return clrNeedle; }

	@Override
	public int getSecondaryTextColor() {
		return clrText2;
	}

	@Override
	public int getTertiaryTextColor() {
		return clrText3;
	}

	@Override
	public int getBaseContrastMonoColor() {
		// Black when the primary's HSV value is above 0.5, otherwise rgb(250, 250, 250).
		return mKuler.getBaseContrastMono();
	}
}
