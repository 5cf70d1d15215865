/*
 * Contract for one weather reading: raw timestamp, temperature and wind direction,
 * display-formatted values, unit names, setters for unit modes, and condition ids and descriptions
 * by index.
 */
package com.valnozo.toolcore.weather;

public interface WeatherReading {
	long getTimestamp();

	String getPressureUnit();

	String getTemperatureUnit();

	String getMaxTemperature();

	String getTemperature();

	String getWeatherIcon(int id);

	String getPressure();

	int getConditionId(int i);

	String getConditionDescription(int i);

	String getMinTemperature();

	void setSpeedUnit(int mode, String unit);

	String getTemperatureSymbol();

	void setTemperatureUnit(int mode, String unit);

	float getTemperatureValue();

	String getSpeedUnit();

	void setPressureUnit(int mode, String unit);
	
	int getWindDirection();
	
    String getWindSpeed();
}
