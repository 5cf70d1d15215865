/*
 * Shared unit-conversion and Earth constants. Interface fields are implicitly public, static and
 * final, so implementers such as GeoUtils use them without qualification.
 */
package com.valnozo.toolcore.utils;

public interface ConstGeo {

	/**
	 * Meters in one unit of each kind; divide a length in meters by these.
	 */
	static final double METERS_PER_NAUTICAL_MILE = 1852.0;
	static final double METERS_PER_STATUTE_MILE = 1609.344;
	static final double FEET_PER_METER = 3.2808399;
	
    /**
     * Multipliers for a value in meters: 1000 m times KM_SCALE gives 1 km. The SPEED_ factors
     * apply to meters per second, so 10 m/s times SPEED_KM_SCALE gives 36 km/h.
     */
    static final double FEET_SCALE = 3.281;
    static final double THOUSANDS_SCALE = 16.6666667;
    static final double MILS_SCALE = 17.7777778;
    static final double KM_SCALE = 1.0 / 1000.0;
    static final double NAUTICAL_MILE_SCALE = 0.00054;
    static final double MILE_SCALE = 0.000621;
    static final double YARD_SCALE = 1.0936;
    static final double SPEED_KM_SCALE = 3.6;
    static final double SPEED_KNOT_SCALE = 1.943844;
    static final double SPEED_MILE_SCALE = 2.236936;
    
    /**
     * Multipliers for a value in pascals: 101325 Pa times PRESS_PA_HPA gives 1013.25 hPa.
     */
    static final double PRESS_PA_MMHG = 0.0075006;
    static final double PRESS_PA_BAR = 1.0 / 100000;
    static final double PRESS_PA_HPA = 1.0 / 100;
    static final double PRESS_PA_ATM = 1.0 / 101325;
    static final double PRESS_PA_AT = 1.0197e-05;
    static final double PRESS_PA_TORR = PRESS_PA_MMHG;
    static final double PRESS_PA_INCHHG = 0.0002952992125984252;
    
    
	// WGS84 (official)
	static final int	EQUATORCIRCUMFENCE = 40075016;
	
    // Radius of the Earth at Equator (m)
    static final double WGS84_EQUATORIAL_RADIUS = 6378137;

    // distance of one degree at the Equator (m)
    static final double ONE_GRAD_DISTANCE_EQUATOR 		= 111321.0;
	static final double MIN_LAT = Math.toRadians(-90d);  // -PI/2
	static final double MAX_LAT = Math.toRadians(90d);   //  PI/2
	static final double MIN_LON = Math.toRadians(-180d); // -PI
	static final double MAX_LON = Math.toRadians(180d);  //  PI
    
}
