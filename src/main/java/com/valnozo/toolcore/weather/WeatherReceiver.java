/*
 * Callback through which a registered receiver is handed a weather reading.
 */
package com.valnozo.toolcore.weather;

public interface WeatherReceiver {
	void setWeather(WeatherReading weather);
}
