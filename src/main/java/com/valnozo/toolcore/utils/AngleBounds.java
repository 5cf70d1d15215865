/*
 * Defines latitude limits of ±90 degrees and longitude limits of ±180 degrees, in radians, as
 * constants inherited by implementing classes.
 */
package com.valnozo.toolcore.utils;

public interface AngleBounds {
    static final double minLatitudeRad = Math.toRadians(-90);
    static final double maxLatitudeRad = Math.toRadians(90);
    static final double minLongitudeRad = Math.toRadians(-180);
    static final double maxLongitudeRad = Math.toRadians(180);
}
