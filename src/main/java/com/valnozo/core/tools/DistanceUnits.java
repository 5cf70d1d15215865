package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;

/**
 * Converts distances in meters to the units chosen in the current preferences
 * and formats them for display.
 */
public class DistanceUnits {

    private int unitMode = 0;
    private int speedUnits = 0;

    String distanceLabel = "km";
    protected double unitFactor = 1.0/1000.0;
    private final Context context;

    /**
     * Double-checked singleton: the first caller's context is kept, and contexts passed later are
     * ignored.
     */
    private static DistanceUnits instance = null;

    private DistanceUnits(Context context) {
        this.context = context;
    }

    public static DistanceUnits getInstance(Context context) {
        DistanceUnits localInstance = instance;
        if (localInstance == null) {
            synchronized (DistanceUnits.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DistanceUnits(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Get string with value formatted according to the current units setup and given precision
     * @param value value to format
     * @param precision required precision
     * @return formatted value
     */
    public String format(double value, int precision) {
        // Precision is clamped to 0..3 so it can index FORMATS. Example: 1500 m in kilometres at
        // precision 2 gives "1.50", using the default locale's decimal separator.
        double v = value * unitFactor;
        if(precision > 3)
            precision = 3;
        if(precision < 0)
            precision = 0;

        return String.format(FORMATS[precision], v);
    }

    /**
     * Get the static units label (to be added after the numeric value)
     * @return units label
     */
    public String getUnitLabel() {
        return distanceLabel;
    }

    /**
     * Examine current preferences and prepare settings for the data formatting
     */
    public void loadPreferences() {
        // Null preferences leave the previous label and factor in place, which start as
        // kilometres. A non-numeric stored value makes parseInt throw NumberFormatException.
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
        if (preferences != null) {
            unitMode = Integer.parseInt(preferences.getString("PREF_DISTANCE_UNITS",
                    "1"));
            Resources res = context.getResources();
            switch (unitMode) {
                case 1:
                    distanceLabel = res.getString(ResourceIds.dist_units_miles_f);
                    // Miles per meter: 1000 m × 0.000621 = 0.621. Modes 1 and 2 differ only in
                    // their label.
                    unitFactor = 0.000621;
                    break;
                case 2:
                    distanceLabel = res.getString(ResourceIds.dist_units_miles_y);
                    unitFactor = 0.000621;
                    break;
                case 3:
                    distanceLabel = res.getString(ResourceIds.dist_units_naval);
                    // Nautical miles per meter: 1852 m × 0.00054 ≈ 1.0.
                    unitFactor = 0.00054;
                    break;
                default:
                    distanceLabel = res.getString(ResourceIds.dist_units_km);
                    unitFactor = 0.001;
                    break;
            }

            // load and set speed units mode
            speedUnits = Integer.parseInt(preferences.getString("PREF_SPEED_UNITS",
                    "1"));
            // For speed codes other than 1, the speed setting replaces distanceLabel. unitFactor
            // is replaced along with it so the number matches the label.
            switch (speedUnits) {
                case 1:
                    res.getString(ResourceIds.speed_units_ml);
                    break;
                case 2:
                    res.getString(ResourceIds.speed_units_knots);
                    distanceLabel = res.getString(ResourceIds.dist_units_naval);
                    unitFactor = 0.00054;
                    break;
                default:
                    res.getString(ResourceIds.speed_units_km);
                    distanceLabel = res.getString(ResourceIds.dist_units_km);
                    unitFactor = 0.001;
                    break;
            }
        }
    }

    private static String[] FORMATS = {"%.0f", "%.1f", "%.2f", "%.3f"};
}
