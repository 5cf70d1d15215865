/*
 * Holds a single process-wide instance, created lazily from a Context. Screen metrics (density,
 * dpi, diagonal in inches and a base size unit) are computed once at construction. The current
 * primary, units and digits colors start at the palette defaults and can be replaced through
 * loadPreferences. That call also recomputes the shared static ColorScheme from the primary color,
 * which is where getContrastColor reads.
 */
package com.valnozo.toolcore.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import app.location.core.R;
import com.valnozo.toolcore.collections.ListenerList;

public class ThemeConfig implements ColorPalette {
    public static boolean debug;

    public static final int sdkVersion = Build.VERSION.SDK_INT;
    // shared color scheme derived from the primary color
    private static ColorScheme colorScheme = new ColorScheme(ColorPalette.primaryColor, 6);

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ThemeConfig instance = null;

    public final float density;
    public final float screenDiagonal;

    /**
     * Base size in pixels: 0.2 inch at the computed dpi, scaled up for larger screen diagonals.
     */
    public final int sizeUnit;
    /** Size of a mini button (BaseFAB) to a full one. */
    public final float miniFaktor = 0.75f;
    public final float dpi;

    // colors

    private int currentPrimaryColor;
    private int currentUnitsColor;
    private int currentDigitsColor;

    private ThemeConfig(Context context) {
        
        new ListenerList<Object>();
        
        currentPrimaryColor = ColorPalette.primaryColor;
        currentUnitsColor = ColorPalette.unitsColor;
        currentDigitsColor = ColorPalette.digitsColor;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        density = metrics.density;
        // Uses 160 × density, the logical density, rather than the physical per-axis dpi.
        dpi = DisplayMetrics.DENSITY_DEFAULT * density;
        // Pixel extents divided by dpi give inches, and the diagonal follows by Pythagoras. For
        // example, 1080×1920 at density 3 gives dpi 480, 2.25 × 4 inches and a diagonal of about
        // 4.59.
        final double x = (double) width / dpi, y = (double) height / dpi;
        screenDiagonal = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        // Below 5.5 inches the unit is 0.2 in, below 7.2 it is ×1.2, below 8.8 it is ×1.35, and
        // above that ×1.5. For the 4.59-inch example, (int)(0.2 × 480) gives 96 px.
        if (screenDiagonal < 5.5) sizeUnit = (int) (0.2f * dpi);
        else if (screenDiagonal < 7.2) sizeUnit = (int) (0.2f * dpi * 1.2);
        else if (screenDiagonal < 8.8) sizeUnit = (int) (0.2f * dpi * 1.35);
        else sizeUnit = (int) (0.2f * dpi * 1.5);

        context.getResources().getDimension(R.dimen.one_pixel_real);
    }

    /**
     * Returns null when no instance exists yet and context is null. After creation, later context
     * arguments are ignored.
     */
    public static ThemeConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (ThemeConfig.class) {
                if (instance == null && context != null) {
                    instance = new ThemeConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Missing keys fall back to the palette defaults, and the primary, units and digits values are
     * stored in fields. A null argument leaves all colors and the scheme unchanged.
     */
    private void applyPreferences(SharedPreferences sharedPrefs) {
        if (sharedPrefs != null) {
            currentPrimaryColor = sharedPrefs.getInt("PREF_PRIMARY_COLOR", ColorPalette.primaryColor);
            sharedPrefs.getInt("PREF_PRIMARY_SELECTION_COLOR", ColorPalette.primarySelectionColor);
            currentUnitsColor = sharedPrefs.getInt("PREF_UNITS_COLOR", ColorPalette.unitsColor);
            currentDigitsColor = sharedPrefs.getInt("PREF_DIGITS_COLOR", ColorPalette.digitsColor);

            sharedPrefs.getInt("PREF_PRIM_TEXT_COLOR", ColorPalette.primaryTextColor);
            sharedPrefs.getInt("PREF_SEC_TEXT_COLOR", ColorPalette.secondaryTextColor);
            sharedPrefs.getInt("PREF_TERT_TEXT_COLOR", ColorPalette.tertiaryTextColor);

            sharedPrefs.getInt("PREF_STATUS_OK_COLOR", ColorPalette.statusOkColor);
            sharedPrefs.getInt("PREF_STATUS_WARNING_COLOR", ColorPalette.statusWarningColor);
            sharedPrefs.getInt("PREF_STATUS_ALARM_COLOR", ColorPalette.statusAlarmColor);

            sharedPrefs.getInt("PREF_HUD_COLOR", ColorPalette.hudColor);
            sharedPrefs.getInt("PREF_NEEDLE_COLOR", ColorPalette.needleColor);

            // compute colors
            colorScheme.computeVariants(currentPrimaryColor);
        }

    }

    /**
     * The scheme is static and shared, and it is built with style 6 from the palette primary until
     * preferences are applied.
     */
    public int getContrastColor() {
        return colorScheme.getContrastColor();
    }
    public int getDigitsColor() {
        return currentDigitsColor;
    }
    public int getUnitsColor() {
        return currentUnitsColor;
    }

    public int getPrimaryColor() {
        return currentPrimaryColor;
    }

    public void loadPreferences(SharedPreferences preferences) {
        applyPreferences(preferences);
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
