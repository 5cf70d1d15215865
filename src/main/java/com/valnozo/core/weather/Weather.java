/*
 * Holds one weather observation or forecast entry, together with provider ids, condition codes and
 * temperature conversions. Every numeric field starts at NO_DATA, and the constructor fills only a
 * subset, so the rest stay at that sentinel until set directly.
 */
package com.valnozo.core.weather;

public class Weather {
	
	
	// providers 
	public final static int SOURCE_OPEN_WEATHER = 0;
	public final static int SOURCE_WUNDER = 1;
	public final static int SOURCE_GOOGLE = 2;

	// condition codes
	public final static int NO_DATA = -1000;
	public final static int UNKNOWN_CONDITION = -1;
	/**
	 * Intensity qualifiers; WG_SUB_LIGHT has the same value as WG_CLEAR, so qualifiers and
	 * conditions must be kept in separate fields.
	 */
	public final static int WG_NO_SUB = 0;
	public final static int WG_SUB_LIGHT = 1;
	public final static int WG_SUB_HEAVY = 2;
	
	/**
	 * Condition codes leave gaps at 10 to 15, 26 to 31, 42 to 47 and 58 to 63.
	 */
	public final static int WG_CLEAR = 1;
	public final static int WG_OVERCAST = 2;
	public final static int WG_RAIN = 3;
	public final static int WG_MIST = 4;
	public final static int WG_FOG = 5;
	public final static int WG_DUST_WHIRLS = 6;
	public final static int WG_HAZE = 7;
	public final static int WG_SNOW = 8;
	public final static int WG_DRIZZLE = 9;

    public final static int WG_SNOW_GRAINS = 16;
    public final static int WG_ICE_CRYSTALS = 17;
    public final static int WG_ICE_PELLETS = 18;
    public final static int WG_HAIL = 19;
    public final static int WG_SMOKE = 20;
    public final static int WG_VOLCANIC_ASH = 21;
    public final static int WG_WIDESPREAD_DUST = 22;
    public final static int WG_SAND = 23;
    public final static int WG_SPRAY = 24;
    public final static int WG_SANDSTORM = 25;
    public final static int WG_LOW_DRIFTING_SNOW = 32;
    public final static int WG_LOW_DRIFTING_WIDESPREAD_DUST = 33;
    public final static int WG_LOW_DRIFTING_SAND = 34;
    public final static int WG_BLOWING_SNOW = 35;
    public final static int WG_BLOWING_WIDESPREAD_DUST = 36;
    public final static int WG_BLOWING_SAND = 37;
    public final static int WG_RAIN_MIST = 38;
    public final static int WG_RAIN_SHOWERS = 39;
    public final static int WG_SNOW_SHOWERS = 40;
    public final static int WG_ICE_PELLET_SHOWERS = 41;
    public final static int WG_HAIL_SHOWERS = 48;
    public final static int WG_SMALL_HAIL_SHOWERS = 49;
    public final static int WG_THUNDERSTORM = 50;
    public final static int WG_THUNDERSTORMS_AND_RAIN = 51;
    public final static int WG_THUNDERSTORMS_AND_SNOW = 52;
    public final static int WG_THUNDERSTORMS_AND_ICE_PELLETS = 53;
    public final static int WG_THUNDERSTORMS_WITH_HAIL = 54;
    public final static int WG_THUNDERSTORMS_WITH_SMALL_HAIL = 55;
    public final static int WG_FREEZING_DRIZZLE = 56;
    public final static int WG_FREEZING_RAIN = 57;
    public final static int WG_FREEZING_FOG = 64;
    public final static int WG_PARTLY_CLOUDY = 65;
    public final static int WG_MOSTLY_CLOUDY = 66;
    public final static int WG_SCATTERED_CLOUDS = 67;
    
    // Wunder Weather Conditions
	private final static String[] WunderSubStrings = { "Light", "Heavy"};
	/**
	 * Entries follow the order of the codes, not their values. Indexes 1 to 9 equal the code, but
	 * from WG_SNOW_GRAINS on a code must be mapped to its position; for example, code 16 is at
	 * index 10.
	 */
	private final static String[] WunderStrings = { "NaN", 
		"Clear",				// WG_CLEAR = 1;
		"Overcast",				// WG_OVERCAST = 2;
		"Rain",					// WG_RAIN = 3;
		"Mist",					// WG_MIST = 4;
		"Fog",					// WG_FOG = 5;
		"Dust Whirls",			// WG_DUST_WHIRLS = 6;
		"Haze",					// WG_HAZE = 7;
		"Snow",					// WG_SNOW = 8;
		"Drizzle",				// WG_DRIZZLE = 9;
		
	    "Snow Grains",			// WG_SNOW_GRAINS = 16;
	    "Ice Crystals",			// WG_ICE_CRYSTALS = 17;
	    "Ice Pellets",			// WG_ICE_PELLETS = 18;
	    "Hail",					// WG_HAIL = 19;
	    "Smoke",				// WG_SMOKE = 20;
	    "Volcanic Ash",			// WG_VOLCANIC_ASH = 21;
	    "Widespread Dust",		// WG_WIDESPREAD_DUST = 22;
	    "Sand",					// WG_SAND = 23;
	    "Spray",				// WG_SPRAY = 24;
	    "Sandstorm",			// WG_SANDSTORM = 25;
	    "Low Drifting Snow",	// WG_LOW_DRIFTING_SNOW = 32;
	    "Low Drifting Widespread Dust",	// WG_LOW_DRIFTING_WIDESPREAD_DUST = 33;
	    "Low Drifting Sand",	// WG_LOW_DRIFTING_SAND = 34;
	    "Blowing Snow",			// WG_BLOWING_SNOW = 35;
	    "Blowing Widespread Dust",	// WG_BLOWING_WIDESPREAD_DUST = 36;
	    "Blowing Sand",			// WG_BLOWING_SAND = 37;
	    "Rain Mist",			// WG_RAIN_MIST = 38;
	    "Rain Showers",			// WG_RAIN_SHOWERS = 39;
	    "Snow Showers",			// WG_SNOW_SHOWERS = 40;
	    "Ice Pellet Showers",	// WG_ICE_PELLET_SHOWERS = 41;
	    "Hail Showers",			// WG_HAIL_SHOWERS = 48;
	    "Small Hail Showers",	// WG_SMALL_HAIL_SHOWERS = 49;
	    "Thunderstormv",		// WG_THUNDERSTORM = 50;
	    "Thunderstorms and Rain",	// WG_THUNDERSTORMS_AND_RAIN = 51;
	    "Thunderstorms and Snow",	// WG_THUNDERSTORMS_AND_SNOW = 52;
	    "Thunderstorms and Ice Pellets",	// WG_THUNDERSTORMS_AND_ICE_PELLETS = 53;
	    "Thunderstorms with Hail",	// WG_THUNDERSTORMS_WITH_HAIL = 54;
	    "Thunderstorms with Small Hail",	// WG_THUNDERSTORMS_WITH_SMALL_HAIL = 55;
	    "Freezing Drizzle",		// WG_FREEZING_DRIZZLE = 56;
	    "Freezing Rain",		// WG_FREEZING_RAIN = 57;
	    "Freezing Fog",			// WG_FREEZING_FOG = 64;

	    "Partly Cloudy",		// WG_PARTLY_CLOUDY = 65;
	    "Mostly Cloudy",		// WG_MOSTLY_CLOUDY = 66;
	    
	    "Scattered Clouds",		// WG_SCATTERED_CLOUDS = 67;
	};
	
	

    static private final float C_TO_FH_COEFF = 9.0f / 5.0f;
    static private final float FH_TO_C_COEFF = 5.0f / 9.0f;

    /**
     * Truncates toward zero after the float sum: 10 gives 50, 1 gives 33.8 and so 33, and -5 gives
     * 23.
     */
    static public int celsiusToFahrenheit(int c){
        return (int) (32.0f + C_TO_FH_COEFF * c);
    }
      
    /**
     * Also truncates toward zero, not down: 50 gives 10, 33 gives 0.56 and so 0, and 0 gives -17.8
     * and so -17. A round trip through both methods can therefore drift, as 33 comes back as 32.
     */
    static public int fahrenheitToCelsius(int fahrenheit){
        return (int) (FH_TO_C_COEFF * (fahrenheit - 32));
    }
      	
	public int source = SOURCE_OPEN_WEATHER;
	
	public float temp = NO_DATA;
	public float tempLow = NO_DATA;	    // low temperature
	public float tempHigh = NO_DATA;	// high temperature
	public float wind = NO_DATA;
	public int windDir = NO_DATA;
	public float windGust = NO_DATA;
	public int conditionCode = NO_DATA;
	/**
	 * Not set by the constructor; null until a caller assigns it.
	 */
	public String conditionText = null;
	public float humidity = NO_DATA;
	public float pressure = NO_DATA;
    public int pressureTrend = NO_DATA;
    public float pressureSea = NO_DATA;     // pressure at sea level
    public float pressureGround = NO_DATA;  // ground pressure
    public int heatIndex = NO_DATA;
    public int windChill = NO_DATA;
    public int visibility = NO_DATA;
    public int uv = NO_DATA;
    public float precipHour = NO_DATA;
    public float precipDay = NO_DATA;
    public float precip3Hours = NO_DATA;
    public float snow3Hours = NO_DATA;
	public float dewPoint = NO_DATA;
	/**
	 * Stays 0 when the source gives no time.
	 */
	public long time = 0;			// time of forecast

	public String WG_DEV_KEY = "YOUR_WG_DEV_KEY";

	/**
	 * The int low and high are widened to float. windGust, pressureTrend, the precipitation fields
	 * and the other fields not passed in keep NO_DATA.
	 */
	public Weather(int src, long time0, float temp0, int tLow, int tHigh, 
			float pres0, float hum0, float wind0, int windDir0, int cond_code0, float dewPoint0) {
		source = src;
		temp = temp0;
		tempLow = tLow;
		tempHigh = tHigh;
		wind = wind0;
		windDir = windDir0;
		conditionCode = cond_code0;

		humidity = hum0;
		pressure = pres0;
		dewPoint = dewPoint0;
		time = time0;
	}
	
}
