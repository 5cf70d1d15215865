/*
 * Immutable pair of a numeric condition code and its text, as parsed from each entry of the
 * server's weather array.
 */
package com.valnozo.toolcore.weather;

/*
 * Weather condition code with its description
 */

public class WeatherCondition{
	private final int id;
	private final String description;
	
	public WeatherCondition(int id, String desc) {
		this.id = id;
		description= desc;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getId() {
		return id;
	}
}
