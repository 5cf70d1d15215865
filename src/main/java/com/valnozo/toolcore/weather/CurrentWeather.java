/*
 * Holds one weather reading and turns its stored metric values into display strings in the units
 * picked through the setters. The unit modes and unit names are static, so a setter called on any
 * reading changes how every reading formats. Each formatter maps a value at or below -1000 to
 * "--", matching the -1000 fallback the JSON parser uses for missing fields; other values are
 * converted, rounded and printed. getWeatherIcon maps a condition id to one of the fixed icon
 * strings.
 */
package com.valnozo.toolcore.weather;

import com.valnozo.toolcore.utils.ConstGeo;

import java.util.ArrayList;
import java.util.List;

public class CurrentWeather implements WeatherReading {
	private final long timestamp;
	private final float temperature;
	private final float minTemperature;
	private final float maxTemperature;
	private final float windSpeed;
	private final float pressure;
	private final int windDirection;

	private final ArrayList<WeatherCondition> conditions = new ArrayList<WeatherCondition>();
	/**
	 * Defaults are temperature mode 0 with no conversion, speed mode 0 with no scaling, and
	 * pressure mode 2 with the ConstGeo.PRESS_PA_HPA factor.
	 */
	private static int temperatureUnitMode = 0;
	private static int speedUnitMode = 0;
	private static int pressureUnitMode = 2;
	private static String temperatureUnit = "C";
	private static String speedUnit = "m/c";
	private static String pressureUnit = "hPa";
	private static String temperatureSymbol = "°C";

	/**
	 * Strings returned by getWeatherIcon; several condition ids share one string.
	 */
	private String iconThunderstorm = "\uf01e";
	private String iconDrizzle = "\uf01c"; // light rain
	private String iconRain = "\uf019";
	private String iconSnow = "\uf01b";
	private String iconMist = "\uf003"; // fog
	private String iconTornado = "\uf056";
	private String iconSmoke = "\uf062";
	private String iconHaze = "\uf014";
	private String iconDust = "\uf063";
	private String iconVolcanicAsh = "\uf074";
	private String iconSquall = "\uf011";
	private String iconClear = "\uf00d";
	private String iconClouds = "\uf013";
	private String iconHurricane = "\uf050";
	private String iconCold = "\uf076";
	private String iconHot = "\uf072";
	private String iconWindy = "\uf021";
	private String iconHail = "\uf015";

	private static void applyPressureUnit(int mode, String unit) {
		// Modes outside 0..3 are ignored and leave both the mode and the unit name unchanged.
		if (mode < 0 || mode > 3)
			return;
		pressureUnitMode = mode;
		pressureUnit = unit;
	}

	private static void applySpeedUnit(int mode, String unit) {
		// Out-of-range modes are ignored as for pressure, but the accepted range here is 0..2.
		if (mode < 0 || mode > 2)
			return;
		speedUnitMode = mode;
		speedUnit = unit;
	}

	private static void applyTemperatureUnit(int mode, String unit) {
		// Only modes 0 and 1 are accepted; the symbol is rebuilt from the unit name, so unit "F"
		// gives "°F".
		if (mode < 0 || mode > 1)
			return;
		temperatureUnitMode = mode;
		temperatureUnit = unit;
		temperatureSymbol = "°" + unit;
	}

	public static float toFahrenheit(float t) {
		// Example: 20 becomes 20 * 1.8 + 32 = 68.
		return t * 1.8f + 32;
	}

	private String formatPressure(float p) {
		// The sentinel survives the constructor's scaling: a missing pressure of -1000 is stored
		// as -100000 and still prints "--".
		if (p <= -1000.0f)
			return "--";

		float pressure = p;

		// The stored value is already multiplied by 100, and the mode picks which ConstGeo factor
		// is applied to it; the default branch leaves it unscaled.
		switch (pressureUnitMode) {
		case 0:
			pressure *= ConstGeo.PRESS_PA_MMHG;
			break;
		case 1:
			pressure *= ConstGeo.PRESS_PA_INCHHG;
			break;
		case 2:
			pressure *= ConstGeo.PRESS_PA_HPA;
			break;
		case 3:
			pressure *= ConstGeo.PRESS_PA_BAR;
			break;
		default:
			break;
		}
		// Rounds to two decimals, so 1013.456 prints as 1013.46.
		pressure = Math.round(100.0f * pressure) / 100.0f;
		return Float.toString(pressure);
	}

	private String formatTemperature(float t) {
		if (t <= -1000.0f)
			return "--";

		// Only mode 1 converts; the result is rounded to a whole number, so 20.6 prints as 21.
		float temperature = temperatureUnitMode == 1 ? 
				toFahrenheit(t) : t;
		return Integer.toString(Math.round(temperature));
	}

	private String formatWindSpeed(float s) {
		if (s <= -1000.0f)
			return "--";
		float windSpeed = s;

		// Mode 0 leaves the parsed value as it is, while modes 1 and 2 scale it by ConstGeo
		// factors.
		if (speedUnitMode == 1)
			windSpeed *= ConstGeo.SPEED_KM_SCALE;
		else if (speedUnitMode == 2)
			windSpeed *= ConstGeo.SPEED_MILE_SCALE;

		// Rounds to one decimal, so 3.46 prints as 3.5.
		windSpeed = Math.round(windSpeed * 10.0f) / 10.0f;
		return Float.toString(windSpeed);
	}

	/**
	 * Builds a reading from parsed values; pressure is stored multiplied by 100
	 */
	public CurrentWeather(long time, float temp, float min_temp, float max_temp, float wind_rate, int wind_dir, float precipitation, List<WeatherCondition> conditions,
			float humidity, float pressure, float wind_unit_cost, float pressure_unit_cost, float temp_unit_cost, float precipitation_unit_cost) {
		timestamp = time;
		this.temperature = temp;
		this.minTemperature = min_temp;
		this.maxTemperature = max_temp;
		this.windSpeed = wind_rate;
		this.windDirection = wind_dir;

		// Conditions are copied into this reading's own list; a null or empty list leaves it
		// empty, so getConditionId then answers 800.
		if (conditions != null && conditions.size() > 0) {
			for (WeatherCondition item : conditions)
				this.conditions.add(item);
		}

		// formatPressure depends on this factor of 100 when it applies its per-mode multiplier.
		this.pressure = pressure * 100.0f;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String getPressureUnit() {
		return pressureUnit;
	}

	@Override
	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	@Override
	public String getMaxTemperature() {
		return formatTemperature(maxTemperature);
	}

	@Override
	public String getTemperature() {
		return formatTemperature(temperature);
	}

	@Override
	public String getWeatherIcon(int id) {
		String result = "";

		// An id inside a handled range but without a case, such as 203 or 705, and any id outside
		// all ranges leaves the empty string.
		if (id >= 200 && id <= 232) {
			switch (id) {
			case 200:
			case 201:
			case 202:
			case 210:
			case 211:
			case 212:
				result = iconThunderstorm;
				break;
			case 221:
				result = iconThunderstorm;
			case 230:
			case 231:
			case 232:
				result = iconThunderstorm;
				break;
			}

		} else if (id >= 300 && id <= 321) {
			result = iconDrizzle;
		} else if (id >= 500 && id <= 531) {
			result = iconRain;
		} else if (id >= 600 && id <= 622) {
			result = iconSnow;
		} else if (id >= 701 && id <= 781) {
			switch (id) {
			case 701:
				result = iconMist;
				break;
			case 711:
				result = iconSmoke;
				break;
			case 721:
				result = iconHaze;
				break;
			case 731:
				result = iconDust;
				break;
			case 741:
				result = iconHaze;
				break;
			case 751:
				result = iconDust;
				break;
			case 761:
				result = iconDust;
				break;
			case 762:
				result = iconVolcanicAsh;
				break;
			case 771:
				result = iconSquall;
				break;
			case 781:
				result = iconTornado;
				break;
			}

		} else if (id >= 800 && id <= 804) {
			switch (id) {
			case 800:
				result = iconClear;
				break;
			case 801:
			case 802:
			case 803:
			case 804:
				result = iconClouds;
				break;
			}

		} else if (id >= 900 && id <= 906) {
			switch (id) {
			case 900:
				result = iconTornado;
				break;
			case 901:
				result = iconThunderstorm;
				break;
			case 902:
				result = iconHurricane;
				break;
			case 903:
				result = iconCold;
				break;
			case 904:
				result = iconHot;
				break;
			case 905:
				result = iconWindy;
				break;
			case 906:
				result = iconHail;
				break;
			}

		} else if (id >= 951 && id <= 962) {
			switch (id) {
			case 951:
			case 952:
			case 953:
				result = iconClear;
				break;

			case 954:
			case 955:
			case 956:
				result = iconWindy;
				break;

			case 957:
			case 958:
			case 959:
				result = iconHurricane;
				break;

			case 960:
				result = iconHurricane;
				break;

			case 961:
				result = iconTornado;
				break;

			case 962:
				result = iconTornado;
				break;
			}
		}
		return result;
	}

	@Override
	public String getPressure() {
		return formatPressure(pressure);
	}

	@Override
	public int getConditionId(int i) {
		// An index past the end falls back to 800, the same id the parser uses when the server
		// gives no condition.
		if (i < conditions.size()) {
			return conditions.get(i).getId();
		}
		return 800;
	}

	@Override
	public String getConditionDescription(int i) {
		if (i < conditions.size()) {
			return conditions.get(i).getDescription();
		}
		return "";
	}


	@Override
	public String getMinTemperature() {
		return formatTemperature(minTemperature);
	}

	@Override
	public void setSpeedUnit(int mode, String unit) {
		applySpeedUnit(mode, unit);
	}

	@Override
	public String getTemperatureSymbol() {
		return temperatureSymbol;
	}


	@Override
	public void setTemperatureUnit(int mode, String unit) {
		applyTemperatureUnit(mode, unit);
	}

	@Override
	public float getTemperatureValue() {
		// Raw stored value in degrees Celsius as parsed, with no unit conversion and no rounding.
		return temperature;
	}

	@Override
	public String getSpeedUnit() {
		return speedUnit;
	}

	@Override
	public void setPressureUnit(int mode, String unit) {
		applyPressureUnit(mode, unit);
	}

	@Override
	public int getWindDirection() {
		return windDirection;
	}

	@Override
	public String getWindSpeed() {
		return formatWindSpeed(windSpeed);
	}

}
