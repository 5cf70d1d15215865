/*
 * Reads, writes and picks speed limits for one unit system, keeping each unit's list in
 * SharedPreferences under its own key prefix. Each entry's key is the prefix plus its index and
 * '_', for example "limit_km_2_", and is handed to SpeedLimit's restoreFromPref and saveAsPref.
 * readLimits, saveLimits and setDefaultLimits lock on the list object itself while they change or
 * walk it.
 */
package com.valnozo.core.tools;

import android.content.SharedPreferences;

import com.valnozo.core.content.SpeedLimit;

import java.util.ArrayList;
import java.util.Iterator;

public class SpeedLimitsUtils {

    /**
     * Returns the first limit in list order whose isHit(speed) is true, or null for no match or an
     * empty list, so list order decides which of two overlapping limits wins.
     */
    public static SpeedLimit findLimit(ArrayList<SpeedLimit> limits, int speed) {
        for (SpeedLimit limit : limits) {
            if (limit.isHit(speed))
                return limit;
        }
        return null;
    }

    /**
     * Same first-match scan using the two-speed isHit overload, which lets the caller find a limit
     * crossed between two readings when the current speed matches none.
     */
    public static SpeedLimit findLimit(ArrayList<SpeedLimit> limits, int prevSpeed, int speed) {
        for (SpeedLimit limit : limits) {
            if (limit.isHit(prevSpeed, speed))
                return limit;
        }
        return null;
    }

    /**
     * Unit 1 gives "limit_ml_" and unit 2 gives "limit_kn_". Unit 0 or any other value falls back
     * to "limit_km_".
     */
    public static String getPrefKey(int units) {
        String key = "limit_km_";
        switch (units) {
            case 1:
                key = "limit_ml_";
                break;
            case 2:
                key = "limit_kn_";
                break;
        }
        return key;
    }

    /**
     * Reads indexes 0 to 9 in order and stops at the first one that fails to restore, so at most
     * ten limits load and a gap hides every later entry. Returns false only when index 0 is
     * missing, which leaves the list empty; the caller treats that as a sign to store defaults.
     */
    public static boolean readLimits(ArrayList<SpeedLimit> limits, SharedPreferences prefs, int units) {
        String pref_name = getPrefKey(units);
        StringBuilder sb = new StringBuilder();

        // Clearing and refilling under the list's own lock keeps other users that lock it from
        // seeing a half-built list.
        synchronized (limits) {
            limits.clear();
            for (int i = 0; i < 10; i++) {
                sb.setLength(0);
                sb.append(pref_name);
                sb.append(i);
                sb.append('_');

                SpeedLimit limit = new SpeedLimit(units);
                if (false == limit.restoreFromPref(prefs, sb.toString())) {
                    // stop when value not found
                    if (i == 0)
                        return false;
                    break;
                }
                limits.add(limit);
            }
        }
        return true;
    }

    /**
     * Drops every stored entry for this unit, then writes the list again with indexes renumbered
     * from 0. A shorter list therefore leaves no stale high-index entries that readLimits would
     * pick up. All changes are written together by commit.
     */
    public static void saveLimits(ArrayList<SpeedLimit> limits, SharedPreferences prefs, int units) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            String pref_name = getPrefKey(units);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String key : prefs.getAll().keySet()) {
                // The digit test after the prefix limits removal to indexed entries such as
                // "limit_km_3_...", leaving any other key that merely starts with the same text.
                if (key.startsWith(pref_name) && key.length() > pref_name.length()
                        && Character.isDigit(key.charAt(pref_name.length())))
                    editor.remove(key);
            }
            synchronized (limits) {
                Iterator<SpeedLimit> it = limits.iterator();
                while (it.hasNext()) {
                    sb.setLength(0);
                    sb.append(pref_name);
                    sb.append(count);
                    sb.append('_');
                    count++;
                    it.next().saveAsPref(editor, sb.toString());
                }
            }
            editor.commit();
        }
    }

    /**
     * Unit 1 gets four limits, the first two built with the four-argument constructor. Every other
     * unit value gets six single-value limits from 30 to 120.
     */
    public static void setDefaultLimits(ArrayList<SpeedLimit> limits, int units) {
        synchronized (limits) {
            limits.clear();

            // set default speed limits
            if (units == 1) {
                limits.add(new SpeedLimit(units, 50, 48, 51));
                limits.add(new SpeedLimit(units, 55, 53, 56));
                limits.add(new SpeedLimit(units, 65));
                limits.add(new SpeedLimit(units, 75));
            } else {
                limits.add(new SpeedLimit(units, 30));
                limits.add(new SpeedLimit(units, 50));
                limits.add(new SpeedLimit(units, 60));
                limits.add(new SpeedLimit(units, 80));
                limits.add(new SpeedLimit(units, 100));
                limits.add(new SpeedLimit(units, 120));
            }
        }
    }
}
