/*
 * Geometry helpers: a point-in-polygon test on E6 coordinates, and a mapping from azimuth to one
 * of sixteen compass labels held in a shared static table.
 */
package com.valnozo.toolcore.geometry;

import com.valnozo.toolcore.location.NGeoPoint;

import java.util.List;

/**
 * GeoUtils.java
 *
 * Other utils
 *
 */

public class GeoUtils {

    protected static final String sDirections[] = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    public GeoUtils() {
    }

    /**
     * Rejects quickly first, since a point outside the polygon's bounding box cannot be inside it;
     * an empty array throws on poly[0].
     */
    public static boolean isInside(NGeoPoint p, NGeoPoint[] poly) {
        double minX = poly[0].lonE6;
        double maxX = poly[0].lonE6;
        double minY = poly[0].latE6;
        double maxY = poly[0].latE6;

        for (int i = 1; i < poly.length; i++) {
            NGeoPoint q = poly[i];
            minX = Math.min(q.lonE6, minX);
            maxX = Math.max(q.lonE6, maxX);
            minY = Math.min(q.latE6, minY);
            maxY = Math.max(q.latE6, maxY);
        }

        if (p.lonE6 < minX || p.lonE6 > maxX || p.latE6 < minY || p.latE6 > maxY) {
            return false;
        }

        // ray casting: toggle on every polygon edge crossed
        int i = 0, j = poly.length - 1;
        boolean inside = false;
        for (; i < poly.length; j = i++) {
            // An edge counts only if its endpoints lie on opposite sides of the point's latitude,
            // which also keeps the divisor nonzero, and it crosses that latitude east of the
            // point.
            if (
                    ((poly[i].latE6 > p.latE6) != (poly[j].latE6 > p.latE6)) &&
                            (p.lonE6 < (poly[j].lonE6 - poly[i].lonE6) * (p.latE6 - poly[i].latE6) / (poly[j].latE6 - poly[i].latE6) + poly[i].lonE6)
                    ) {
                inside = !inside;
            }
        }

        return inside;
    }

    // change direction text list
    public void setDirectionText(List<String> direction) {
        // Writes into the static table, so the change reaches every caller; extra entries are
        // ignored and a short list leaves later labels unchanged.
        int i = 0;
        for (String s : direction) {
            if (i < sDirections.length)
                sDirections[i] = s;
            i++;
        }
    }

    // get text direction with azimuth
    public static String getDirectionText(int azimuth) {
        // Adding 11.25 centres each 22.5-degree sector on its label: azimuth 350 gives 1.25, index
        // 0, "N"; azimuth -30 gives -18.75, then 341.25, index 15, "NNW".
        float dir = (azimuth + 11.25f) % 360.0f;
        if (dir < 0)
            dir += 360.0f;
        if (dir >= 360.0f)
            dir = 0;

        int ind = (int) (dir / 22.5f);
        if (ind >= sDirections.length)
            return "?";

        return sDirections[ind];
    }
}
