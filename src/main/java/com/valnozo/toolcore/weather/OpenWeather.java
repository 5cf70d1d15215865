/*
 * Holds one weather report and renders its values as text in the units chosen through static
 * settings. The constructor stores raw readings, copying the condition list and scaling the main
 * pressure by 100. The string helpers treat values of -1000 or less as unknown and print "--".
 * They convert on each call using the shared unit fields, so a unit change made through any
 * instance affects every instance's later output. Condition ids from the list are mapped to icon
 * strings, first by range and then by exact id.
 */
package com.valnozo.toolcore.weather;

import com.valnozo.toolcore.geometry.GeoUtils;

import java.util.ArrayList;
import java.util.List;

public class OpenWeather implements IWeather {
	private static final String TAG = "OpenWeather";

	/**
	 * Multiplier in the Celsius-to-Fahrenheit formula F = C * 1.8 + 32.
	 */
	private static final float C_TO_FH_COEFF = 1.8f;

	/**
	 * Unit selectors are static and so shared by all instances; the defaults are 0 for temperature
	 * and wind, and 2 for pressure, which is the hPa branch of pressureToString.
	 */
	private static int unitTemp = 0;
	private static int unitWind = 0;
	private static int unitPressure = 2;
	
	/**
	 * Labels that go with the unit selectors; each setter replaces a selector and its label
	 * together, and ignores an out-of-range code entirely.
	 */
	private static String strUnitTemp = "C";
	private static String strSignUnitTemp = "\u00B0C";
	private static String strUnitWind = "m/c";
	private static String strUnitPressure = "hPa";
	
	/**
	 * Raw readings as passed in; -1000 is used as the marker for a missing value.
	 */
	private final float  temp;
	private final float  tempLow;
	private final float  tempHigh;
	private final float  wind;
	private final int    windDir;
	private final float  windGust;
	private final float  humidity;
	private final float  pressure;
	private final float  pressureGround;
	private final float  pressureSea;
	private final float  precip3Hours;
	private final float  snow3Hours;

    /**
     * Icon strings returned by getCoditionIcon and getCoditionIconShort; several ids map to the
     * same one.
     */
    private String mThunderStorm = "\uf01e";
    private String mDrizzle = "\uf01c";
    private String mRain = "\uf019";
    private String mSnow = "\uf01b";
    private String mMist = "\uf003";
    private String mTornado = "\uf056";
    private String mSmoke = "\uf062";
    private String mFog = "\uf014";
    private String mDust = "\uf063";
    private String mSmog = "\uf074";
    private String mSqualls = "\uf011";
    private String mClear = "\uf00d";
    private String mCloudy = "\uf013";
    private String mStrongWind = "\uf050";
    private String mCold = "\uf076";
    private String mHot = "\uf072";
    private String mWindy = "\uf021";
    private String mHail = "\uf015";


    /**
     * Used only by getCoditionIconShort, for the thunderstorm range and for the drizzle and rain
     * ranges.
     */
    private String mLightning = "\uf016";
    private String mSprinkles = "\uf04e";

    private final long time;
	
	/**
	 * Own copy of the conditions, filled element by element, so later changes to the caller's list
	 * don't reach this report.
	 */
	private final ArrayList<OpenWeatherCondition> conditions = new ArrayList<OpenWeatherCondition>();

	public OpenWeather(final long time, final float temp, final float tempLow, final float tempHigh, final float wind, 
			final int windDir, final float windGust, final List<OpenWeatherCondition> conditions, final float humidity, 
			final float pressure, final float pressureSea, final float pressureGround, final float precip3Hours, final float snow3Hours) {
		this.time = time;
		this.temp = temp;
		this.tempLow = tempLow;
		this.tempHigh = tempHigh;
		this.wind = wind;
		this.windDir = windDir;
		this.windGust = windGust;
		// A null or empty list leaves no conditions; getCoditionCode then returns 800 and
		// getCoditionText returns empty text.
		if (conditions != null && conditions.size() > 0) {
			for (OpenWeatherCondition cond: conditions)
				this.conditions.add(cond);
		}
		this.humidity = humidity;
		// Only this pressure is multiplied by 100, e.g. 1013 becomes 101300, the Pa form that
		// pressureToString works on; pressureSea and pressureGround are stored as passed. A -1000
		// marker becomes -100000, which is still at or below -1000, so it still prints "--".
		this.pressure = 100.0f * pressure;
		this.pressureSea = pressureSea;
		this.pressureGround = pressureGround;
		this.precip3Hours = precip3Hours;
		this.snow3Hours = snow3Hours;
	}
	
	/**
	 * Example: 20 gives 20 * 1.8 + 32 = 68.
	 */
	public static float celsiusToFahrenheit(float c) {
		return  ((float)c * C_TO_FH_COEFF + 32.0f);
	}
	
	private static String getCoditionTextInt(final int weatherId) {
		String condition = "";
		return condition;
	}
	
	/**
	 * Codes 0 to 3 select mmHg, inHg, hPa or bar in pressureToString; any other code leaves both
	 * unit and label unchanged.
	 */
	private static void intSetPressureUnit(int unit, String label) {
		if (unit < 0 || unit > 3)
			return;
		unitPressure = unit;
		strUnitPressure = label;		
	}
	
	/**
	 * Only 0 and 1 are accepted, and 1 makes tempToString convert to Fahrenheit; the degree sign
	 * is prefixed to the label to form strSignUnitTemp.
	 */
	private static void intSetTemperatureUnit(int unit, String label) {
		if (unit < 0 || unit > 1)
			return;
		unitTemp = unit;
		strUnitTemp = label;		
		strSignUnitTemp = "\u00B0" + label;
	}
	
	/**
	 * Codes 0 to 2 make windToString use the raw value, the value times 3.6, or the value times
	 * 2.236936.
	 */
	private static void intSetWindUnit(int unit, String label) {
		if (unit < 0 || unit > 2)
			return;
		unitWind = unit;
		strUnitWind = label;		
	}
	
	/**
	 * Multiplies a Pa value by the selected unit factor and rounds it to two decimals. Example
	 * with unit 0: 101300 * 0.0075006 = 759.81078, which is printed as 759.81.
	 */
	private String pressureToString(final float p) {
		if (p <= -1000.0f)
			return "--";

		// value is in Pa: converted to mmHg, inHg, hPa or bar
		float pVal = p;
		switch (unitPressure) {
		case 0: pVal = (float)(pVal * 0.0075006); break;
		case 1: pVal = (float)(pVal * 0.0002952992125984252); break;
		case 2: pVal = (float)(pVal * 0.01); break;
		case 3: pVal = (float)(pVal * 0.00001); break;
		}
		// Rounding the value times 100 leaves at most two decimals, but Float.toString still
		// prints whole results with a trailing .0, e.g. 1013.0.
		return Float.toString(((float)(Math.round(pVal * 100))) / 100f);
	}
	
	/**
	 * Rounds to a whole number after any Fahrenheit conversion, e.g. 20.4 with unit 1 gives 68.72
	 * and prints 69.
	 */
	private String tempToString(final float t) {
		if (t <= -1000.0f)
			return "--";
		float tVal = (unitTemp == 1 ? celsiusToFahrenheit(t) : t);
		return Integer.toString(Math.round(tVal));		
	}
	
	/**
	 * Applies the wind factor and keeps one decimal, e.g. 5 with unit 2 gives 11.18468, which
	 * prints as 11.2.
	 */
	private String windToString(final float w) {
		if (w <= -1000.0f)
			return "--";
		float vVal = w;
		if (unitWind == 1)
			vVal = (float)(vVal * 3.6);
		else if (unitWind == 2)
			vVal = (float)(vVal * 2.236936);
		return Float.toString((float)(Math.round(vVal * 10f)) / 10f);
	}

	/**
	 * n must be non-negative; an index past the end returns 800, which the icon lookups map to the
	 * clear icon.
	 */
	public int getCoditionCode(int n) {
		if (n < conditions.size()) {
			return conditions.get(n).getWeatherId();
		}
		return 800;
	}
	
	/**
	 * Picks an icon by range first, then by exact id inside the range; an id not listed, including
	 * a gap inside a range, returns the empty string. Despite the indentation, each else belongs
	 * to the previous range test, so at most one branch runs.
	 */
	public String getCoditionIcon(int weatherId) {
		String signFon = "";
		if (weatherId >= 200 && weatherId <= 232) {
			switch (weatherId) {
			case 200: case 201: case 202: case 210: case 211: case 212: case 221: case 230: case 231: case 232:
				signFon = mThunderStorm;
				break;
			}
		}
		else
		if (weatherId >= 300 && weatherId <= 321)
			signFon = mDrizzle;
		else
		if (weatherId >= 500 && weatherId <= 531)
			signFon = mRain;
		else
		if (weatherId >= 600 && weatherId <= 622)
			signFon = mSnow;
		else
		if (weatherId >= 701 && weatherId <= 781)
			switch (weatherId) {
			case 701: signFon = mMist; break;
			case 711: signFon = mSmoke; break;
			case 721: signFon = mFog; break;
			case 731: signFon = mDust; break;
			case 741: signFon = mFog; break;
			case 751: signFon = mDust; break;
			case 761: signFon = mDust; break;
			case 762: signFon = mSmog; break;
			case 771: signFon = mSqualls; break;
			case 781: signFon = mTornado; break;
			}
			else
			if (weatherId >= 800 && weatherId <= 804)
				switch (weatherId) {
				case 800: signFon = mClear; break;
				case 801: case 802: case 803: case 804: signFon = mCloudy; break;
				}
				else
				if (weatherId >= 900 && weatherId <= 906)
					switch (weatherId) {
					case 900: signFon = mTornado; break;
					case 901: signFon = mThunderStorm; break;
					case 902: signFon = mStrongWind; break;
					case 903: signFon = mCold; break;
					case 904: signFon = mHot; break;
					case 905: signFon = mWindy; break;
					case 906: signFon = mHail; break;
					}
					else
					if (weatherId >= 951 && weatherId <= 962)
						switch (weatherId) {
						case 951: case 952:case 953: signFon = mClear; break;
						case 954: case 955: case 956: signFon = mWindy; break;
						case 957: case 958: case 959: signFon = mStrongWind; break;
						case 960: signFon = mStrongWind; break;
						case 961: signFon = mTornado; break;
						case 962: signFon = mTornado; break;
						}
		return signFon;
	}

    /**
     * Same lookup as getCoditionIcon, except that every id from 200 to 232 gives mLightning, and
     * the drizzle and rain ranges both give mSprinkles.
     */
    public String getCoditionIconShort(int weatherId) {
        String signFon = "";
        if (weatherId >= 200 && weatherId <= 232) {
            signFon = mLightning;
        }
        else
        if (weatherId >= 300 && weatherId <= 321)
            signFon = mSprinkles;
        else
        if (weatherId >= 500 && weatherId <= 531)
            signFon = mSprinkles;
        else
        if (weatherId >= 600 && weatherId <= 622)
            signFon = mSnow;
        else
        if (weatherId >= 701 && weatherId <= 781)
            switch (weatherId) {
                case 701: signFon = mMist; break;
                case 711: signFon = mSmoke; break;
                case 721: signFon = mFog; break;
                case 731: signFon = mDust; break;
                case 741: signFon = mFog; break;
                case 751: signFon = mDust; break;
                case 761: signFon = mDust; break;
                case 762: signFon = mSmog; break;
                case 771: signFon = mSqualls; break;
                case 781: signFon = mTornado; break;
            }
        else
        if (weatherId >= 800 && weatherId <= 804)
            switch (weatherId) {
                case 800: signFon = mClear; break;
                case 801: case 802: case 803: case 804: signFon = mCloudy; break;
            }
        else
        if (weatherId >= 900 && weatherId <= 906)
            switch (weatherId) {
                case 900: signFon = mTornado; break;
                case 901: signFon = mThunderStorm; break;
                case 902: signFon = mStrongWind; break;
                case 903: signFon = mCold; break;
                case 904: signFon = mHot; break;
                case 905: signFon = mWindy; break;
                case 906: signFon = mHail; break;
            }
        else
        if (weatherId >= 951 && weatherId <= 962)
            switch (weatherId) {
                case 951: case 952:case 953: signFon = mClear; break;
                case 954: case 955: case 956: signFon = mWindy; break;
                case 957: case 958: case 959: signFon = mStrongWind; break;
                case 960: signFon = mStrongWind; break;
                case 961: signFon = mTornado; break;
                case 962: signFon = mTornado; break;
            }
        return signFon;
    }

	/**
	 * Same index rule as getCoditionCode, but an index past the end returns empty text.
	 */
	public String getCoditionText(int n) {
		if (n < conditions.size()) {
			return conditions.get(n).getDescr();
		}
		return "";
	}

	public int getConditionsNum() {
		return conditions.size();
	}

	/**
	 * Magnus approximation with a = 17.27 and b = 237.7, taking temp in Celsius and humidity in
	 * percent. Example: 20 and 50 give alpha = 1.3403 + ln 0.5 = 0.6472, for a dew point of about
	 * 9.3. A humidity of 0 makes the log negative infinity, so the result is not finite.
	 */
	public float getDewPoint() {
		double a = 17.27;
		float b = 237.7f;
		double alpha = ((a * temp) / (b + temp)) + Math.log(humidity/100);
		return (float)((b * alpha) / (a - alpha)); 
	}

	public float getHumidity() {
		return humidity;
	}
	
	/**
	 * Snow is returned when it is neither 0 nor the -1000 marker; otherwise rain is returned,
	 * which may itself be -1000.
	 */
	public float getPrecipitation3Hours() {
		if (snow3Hours != 0.0f && snow3Hours != -1000.0f)
			return snow3Hours;
		else
			return precip3Hours;
	}

	/**
	 * Always the -1000 marker, since this report carries no daily total.
	 */
	public float getPrecipitationDay() {
		return -1000.0f;
	}

	/**
	 * Spreads the 3-hour amount evenly, e.g. 1.5 becomes 0.5, and passes the -1000 marker through
	 * instead of dividing it.
	 */
	public float getPrecipitationHour() {
		if (snow3Hours != 0.0f && snow3Hours != -1000.0f)
			return snow3Hours / 3.0f;
		else
			return precip3Hours == -1000.0f ? precip3Hours : precip3Hours / 3.0f;
	}

	public float getPressure() {
		return pressure;
	}

	public float getPressureGround() {
		return pressureGround;
	}

	public String getPressureGroundString() {
		return pressureToString(pressureGround);
	}

	public float getPressureSea() {
		return pressureSea;
	}

	public String getPressureSeaString() {
		return pressureToString(pressureSea);
	}

	public String getPressureString() {
		return pressureToString(pressure);
	}

	public String getPressureUnit() {
		return strUnitPressure;
	}

	/**
	 * Changes the shared static unit, so every instance formats with it from then on.
	 */
	public void setPressureUnit(int unit, String label){
		intSetPressureUnit(unit, label);
	}

	public int getSource() {
		return 0;
	}

	public float getTemperature() {
		return temp;
	}

	public float getTemperatureHigh() {
		return tempHigh;
	}

	public String getTemperatureHighString() {
		return tempToString(tempHigh);
	}

	public float getTemperatureLow() {
		return tempLow;
	}

	public String getTemperatureLowString() {
		return tempToString(tempLow);
	}

	public String getTemperatureSignAndUnit() {
		return strSignUnitTemp;
	}

	public String getTemperatureString() {
		return tempToString(temp);
	}

	public String getTemperatureUnit() {
		return strUnitTemp;
	}

	/**
	 * Also rebuilds the degree-sign label; see intSetTemperatureUnit.
	 */
	public void setTemperatureUnit(int unit, String label){
		intSetTemperatureUnit(unit, label);
	}

	public long getTime() {
		return time;
	}

	public float getWind() {
		return wind;
	}

	public int getWindDirection() {
		return windDir;
	}

	/**
	 * The direction text is built by GeoUtils from the stored windDir.
	 */
	public String getWindDirectionText() {
		return GeoUtils.getDirectionText(windDir);
	}

	public float getWindGust() {
		return windGust;
	}

	public String getWindGustString() {
		return windToString(windGust);
	}

	public String getWindString() {
		return windToString(wind);
	}

	public String getWindUnit() {
		return strUnitWind;
	}

	public void setWindUnit(int unit, String label){
		intSetWindUnit(unit, label);
	}

	/**
	 * Returns null, not an empty list, for null or no codes; otherwise it returns one full icon
	 * string per code in input order, with empty strings for unmapped ids.
	 */
	public List<String> getIconFontLayers(List<Integer> codes) {
		if (codes == null || codes.size() == 0)
			return null;
		List<String> list = new ArrayList<String>();
		if (list != null) {
			for (final Integer code: codes) {
				list.add(getCoditionIcon(code.intValue()));
			}
		}
		return list;
    }
	
}
