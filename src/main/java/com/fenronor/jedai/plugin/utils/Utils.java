/*
 * Static helpers: a great-circle distance between two coordinates, and a country-only Locale built
 * from the JedAI instance's country.
 */
package com.fenronor.jedai.plugin.utils;

import androidx.annotation.Nullable;

import com.fenronor.jedai.core.api.JedAI;

import java.util.Locale;

final public class Utils {
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        // Identical points return 0 directly, which keeps acos away from a cosine that rounding
        // could push just above 1.
        if (lat1 == lat2 && lon1 == lon2) {
            return 0;
        } else {
            double theta = lon1 - lon2;
            // Spherical law of cosines on degree inputs. The central angle in degrees times 60
            // nautical miles times 1.1515 gives statute miles.
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            // Any unit other than "K" (kilometres) or "N" (nautical miles) leaves the result in
            // statute miles.
            if ("K".equals(unit)) {
                dist = dist * 1.609344;
            } else if ("N".equals(unit)) {
                dist = dist * 0.8684;
            }
            return (dist);
        }
    }

    @Nullable
    public static Locale getLocaleBasedOnSimCountry() {
        JedAI anInstance = JedAI.getInstance();

        // Returns null when there is no JedAI instance or its country is empty.
        if (anInstance == null) {
            return null;
        }
        String currentLocationCountry = anInstance.getCountry();

        Locale aLocale = null;

        if (!currentLocationCountry.isEmpty()) {
            aLocale = new Locale("", currentLocationCountry);
        }

        return aLocale;
    }
}
