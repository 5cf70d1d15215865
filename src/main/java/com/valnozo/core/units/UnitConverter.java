/*
 * Converts whole Fahrenheit degrees to Celsius, truncating the fraction toward zero.
 */
package com.valnozo.core.units;

public class UnitConverter {
	
	public static int fahrenheitToCelsius(int tempF){
		return (int)((float)(tempF-32)*0.5555556f);
	}

}
