/*
 * Immutable pair of a numeric weather condition id and its description text, read by OpenWeather's
 * condition getters.
 */
package com.valnozo.toolcore.weather;

public class OpenWeatherCondition {
	private final int weatherId;
	private final String descr; 
	
	public OpenWeatherCondition(final int weatherId, final String descr) {
		this.weatherId = weatherId;
		this.descr = descr;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public int getWeatherId() {
		return weatherId;
	}
}
