package com.valnozo.core.tools;

import android.content.SharedPreferences;

import com.valnozo.core.content.SpeedLimit;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helpers to find, load, save and reset speed limit lists
 *
 */
public class SpeedLimitLists {

    /**
     * Find the speed limit entry that contains given speed
     *
     * @param speed given speed
     * @return found speed limit or null
     */
    public static SpeedLimit findLimit(ArrayList<SpeedLimit> limits, int speed) {
        // The first match in list order wins. An empty list or no match gives null.
        SpeedLimit result = null;
        for (SpeedLimit sl : limits) {
            if (sl.containsSpeed(speed)) {
                result = sl;
                break;
            }
        }
        return result;
    }

    /**
     * Find the speed limit entry that is intersecting given speed range
     *
     * @param speedLow lower bound of the range
     * @param speedHigh upper bound of the range
     * @return found speed limit entry or null
     */
    public static SpeedLimit findLimitInRange(ArrayList<SpeedLimit> limits, int speedLow, int speedHigh) {
        for (SpeedLimit sl : limits) {
            if (sl.intersectsRange(speedLow, speedHigh)) {
                return sl;
            }
        }
        return null;
    }

    /**
     * Load speed limits from given preferences using keys for given speed units
     *
     * @param prefs preferences to load limits from
     * @return true on success and false otherwise
     */
    public static boolean loadLimits(ArrayList<SpeedLimit> limits, SharedPreferences prefs, int speedUnits) {

        // Each entry's key prefix is the unit prefix, its index and '_', for example "limit_km_0_"
        // for the first entry. This string is passed to SpeedLimit.load.
        String keyPrefix = getKeyPrefix(speedUnits);
        StringBuilder keyInstanceHelper = new StringBuilder();
        boolean ret = true;

        synchronized(limits) {
            // The list is cleared first, so a failed load leaves it empty.
            limits.clear();

            // Reads at most 10 entries and stops at the first index that fails. false is returned
            // only when entry 0 is missing.
            for (int i = 0; i < 10; i++) {
                keyInstanceHelper.setLength(0);
                keyInstanceHelper.append(keyPrefix);
                keyInstanceHelper.append(i).append('_');
                SpeedLimit limit = new SpeedLimit(speedUnits);
                boolean loaded = limit.load(prefs, keyInstanceHelper.toString());
                if (loaded) {
                    limits.add(limit);
                } else if (i == 0) {
                    ret = false;
                    break;
                } else {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Save current speed limits data into given preferences using keys for given speed units
     *
     * @param prefs preferences to save limits into
     */
    public static void saveLimits(ArrayList<SpeedLimit> limits, SharedPreferences prefs, int speedUnits) {

        // Uses the same key scheme as loadLimits, with indices starting at 0. commit writes
        // synchronously.
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            String keyPrefix = getKeyPrefix(speedUnits);

            StringBuilder keyInstanceHelper = new StringBuilder();
            synchronized(limits) {
                Iterator<SpeedLimit> iterator = limits.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    keyInstanceHelper.setLength(0);
                    keyInstanceHelper.append(keyPrefix);
                    keyInstanceHelper.append(i).append('_');
                    iterator.next().save(edit, keyInstanceHelper.toString());
                    i++;
                }
                // Drop entries left from a longer list saved before, up to the 10 that loadLimits reads
                for (; i < 10; i++) {
                    keyInstanceHelper.setLength(0);
                    keyInstanceHelper.append(keyPrefix);
                    keyInstanceHelper.append(i).append('_');
                    SpeedLimit.clearFrom(edit, keyInstanceHelper.toString());
                }
            }
            edit.commit();
        }
    }

    /**
     * Resets speed limits data on selected speed units
     *
     * @param units selected speed units
     */
    public static void setDefaultLimits(ArrayList<SpeedLimit> limits, int units) {
        synchronized(limits) {
            limits.clear();
            // Unit code 1 gets four entries, the first two with two extra values. Every other code
            // gets six.
            if ( units == 1)
            {
                limits.add(new SpeedLimit(units, 50, 48, 51));
                limits.add(new SpeedLimit(units, 55, 53, 56));
                limits.add(new SpeedLimit(units, 65));
                limits.add(new SpeedLimit(units, 75));
            }
            else
            {
                limits.add(new SpeedLimit(units, 30));
                limits.add(new SpeedLimit(units, 50));
                limits.add(new SpeedLimit(units, 60));
                limits.add(new SpeedLimit(units, 80));
                limits.add(new SpeedLimit(units, 100));
                limits.add(new SpeedLimit(units, 120));
            }
        }
    }

    /**
     * Each unit code has its own key family, so the lists for different units are stored apart.
     * Any code other than 1 or 2 shares the km keys.
     */
    public static String getKeyPrefix(int speedUnits) {
        switch (speedUnits) {
            case 1:
                return "limit_ml_";
            case 2:
                return "limit_kn_";
            default:
                return "limit_km_";
        }
    }
}
