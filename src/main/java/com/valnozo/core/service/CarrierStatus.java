/*
 * Guesses how the device is travelling from GPS speed samples and charging state, keeping all
 * state in static fields of a class that cannot be instantiated. Callers feed locations through
 * setLocation, which sums speeds and fills an 80-slot buffer. Each time the buffer fills, or
 * resetLocationInfo() is called, detectCarrier runs findCarrier against the average speed.
 * findCarrier moves between carrier codes depending on the current one, and detectCarrier stops
 * all further sampling once train or plane is chosen or the result has held long enough. Charging
 * and speedometer scale arrive separately through setCharging and setSpeedometerScale.
 */
package com.valnozo.core.service;

import com.valnozo.toolcore.location.GpsLocation;

public class CarrierStatus {
	
	public static final int CARRIER_UNKNOWN = 0;
	public static final int CARRIER_WALKER = 1;
	public static final int CARRIER_VELO = 2;
	public static final int CARRIER_CAR = 3;
	public static final int CARRIER_BIKE = 4;
	public static final int CARRIER_TRAIN = 5;
	public static final int CARRIER_PLANE = 6;
	
	public static final String CARRIER_NAME_WALKER = "w";
	public static final String CARRIER_NAME_VELO = "v";
	public static final String CARRIER_NAME_CAR = "a";
	public static final String CARRIER_NAME_PLANE = "f";
	public static final String CARRIER_NAME_TRAIN = "t";
	public static final String CARRIER_NAME_BIKE = "B";
	public static final String CARRIER_NAME_UNKNOWN = "";
	
	/**
	 * Current carrier code; findCarrier writes it directly, and getCarrier and getCarrierName read
	 * it.
	 */
	private static int m_carrier = CarrierStatus.CARRIER_UNKNOWN;
	private static boolean m_isCharging = false;
	/**
	 * Cleared by detectCarrier; once false, setLocation drops every sample and nothing here sets
	 * it back to true.
	 */
	private static boolean m_active = true;
	/**
	 * Counts consecutive detections that returned the same carrier; reset to 0 whenever the result
	 * changes.
	 */
	private static int checkPeriods = 0;
	
	private static int m_currScale = 0;
	private static int m_currUnits = 0;
	
	/**
	 * Running sum of sample speeds, not an average; getAveargeSpeed divides it by m_numAverages.
	 */
	private static float speedAverage;
	private static int	m_lastSpeedIndex;
	private static float maxSpeed;
	private static float maxPeriodSpeed;
	private static int m_numAverages = 0;
	
	private static final float MAX_WALKER	= 2.7777777f;	// m/s = 10 km/h
	private static final float MAX_VELO		= 11.1111111f;	// m/s = 40 km/h
	private static final float MAX_CAR		= 33.3333333f;	// m/s = 120 km/h
	
	private static final int LOC_ARRAY_SIZE = 80;
	private static int m_lastLocIndex = 0;
	
	private static final GpsLocation [] locations = new GpsLocation [LOC_ARRAY_SIZE];
	private static String TAG = "CarrierStatus";
	
	private CarrierStatus() {
	}
	
	protected static void detectCarrier() {
		int prevCarrier = m_carrier;
		int updCarrier = findCarrier();
		// train or plane is a final decision: stop carrier detection
		
		if ( (updCarrier == CARRIER_TRAIN) || (updCarrier == CARRIER_PLANE) ) {
			m_active = false;
			m_carrier = updCarrier;
		} else
		// otherwise run detection regularly
		if (updCarrier == prevCarrier) {
			// Detection stops on the 11th consecutive unchanged result, since the counter must
			// exceed 10.
			checkPeriods++;
			// deactivate detection once the counter exceeds 10, otherwise keep counting
			if (checkPeriods > 10) 
				m_active = false;
		} else {
			checkPeriods = 0;
			if (updCarrier > m_carrier)
				m_carrier = updCarrier;
		} 
	}

	public static int findCarrier() {
		// Unknown, walker and velo become car when isCar holds, else take the speed guess; plane
		// stays. Car, bike and train change only while not charging, and only to a speed result
		// numbered above CARRIER_CAR, that is bike or plane. Example: in car state with an average
		// of 30, the guess is bike (4 > 3), so m_carrier becomes bike.
		switch (m_carrier) {
		case CARRIER_UNKNOWN:
			if (isCar())
				m_carrier = CARRIER_CAR;
			else m_carrier = getCarrierFromSpeed();
			break;
		case CARRIER_VELO:
		case CARRIER_WALKER:
			if (isCar())
				m_carrier = CARRIER_CAR;
			else
				m_carrier = getCarrierFromSpeed();
			break;
			
		case CARRIER_PLANE: break;
		case CARRIER_CAR:
		case CARRIER_BIKE:
		case CARRIER_TRAIN: {
			if (!m_isCharging) {
				int carrier = getCarrierFromSpeed();
				if (carrier > CARRIER_CAR)
					m_carrier = carrier;
			}
			break;
		}
		
		}
		return m_carrier;
	}
	
	public static float getAveargeSpeed() {
		// Gives 0 before any sample, so an empty period maps to unknown. Example: samples 10, 20,
		// 30 give 60 / 3 = 20, which getCarrierFromSpeed classes as bike.
		return m_numAverages != 0?speedAverage/m_numAverages:0;
	}
	
	public static int getCarrier() {
		return m_carrier;
	}
	
	private static int getCarrierFromSpeed() {
		float speed = getAveargeSpeed();
		if (speed > 200.0f)
			return CARRIER_PLANE;
		else
		if (speed > 40.f)
			return CARRIER_CAR;
		else
		if (speed > 15.0f) // biker average speed threshold
			return CARRIER_BIKE;
		else return CARRIER_UNKNOWN;
	}
	
	public static String getCarrierName() {
		switch (m_carrier) {
			case CARRIER_BIKE: return CARRIER_NAME_BIKE;
			case CARRIER_CAR: return CARRIER_NAME_CAR;
			case CARRIER_TRAIN: return CARRIER_NAME_TRAIN;
			case CARRIER_PLANE: return CARRIER_NAME_PLANE;
			case CARRIER_VELO: return CARRIER_NAME_VELO;
			case CARRIER_WALKER: return CARRIER_NAME_WALKER;
			default: return CARRIER_NAME_UNKNOWN;
		}
	}
	
	private static boolean isCar() {
		// Car needs both charging and a speedometer scale of at least 80.
		return m_isCharging && (m_currScale >= 80) ;						// if we are able to charge then we are in a car
	}
	
	public static boolean isCharging() {
		return m_isCharging;
	}
	
	public static void resetLocationInfo() {
		// Runs detection on the collected samples first, then clears the sum, count and period
		// maximum; maxSpeed is not cleared here.
		detectCarrier();
		m_lastLocIndex = 0;
		speedAverage = 0;
		m_numAverages = 0;
		maxPeriodSpeed = 0;
	}
	
	/**
	 * Used when the buffer fills: only the write index is rewound, so the speed sum and count keep
	 * growing and the next average also covers samples from before the rollover.
	 */
	protected static void resetLocationInfo(float lastSpeed) {
		detectCarrier();
		m_lastLocIndex = 0;
	}
	
	
	public static void setCharging(boolean charging) {
		m_isCharging = charging;
	}
	
	public static void setLocation(GpsLocation value) {
		
		if (!m_active)
			return;
		
		float speed = value.getSpeed();
		// The rollover check must come before the store, or index 80 would run past the array.
		if (m_lastLocIndex >= LOC_ARRAY_SIZE)
			resetLocationInfo(speed);
		if (maxPeriodSpeed < speed)
			maxPeriodSpeed = speed;
		if (maxSpeed < speed)
			maxSpeed = speed;
		speedAverage += speed;
		m_numAverages++;
		locations[m_lastLocIndex] = value;
		m_lastLocIndex++;
		
	}

	public static void setSpeedometerScale(int gforceScale, int units) {
		m_currScale = gforceScale;
		m_currUnits = units;
		
	}

}
