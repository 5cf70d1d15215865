/*
 * Splits a time into fields; hour12 maps hour 0 to 12 and 13 to 1, and isAM is true below hour 12.
 */
package com.valnozo.lib;

public class TimeOfDay {
	public final int hour;
	public final int hour12;
	public final boolean isAM;
	public final int min;
	public final int sec;
	public final int msec;
	
	public TimeOfDay(int h, int m, int s, int ms) {
		hour = h;
		isAM = h < 12;
		hour12 = (h < 1)?12:((h > 12)?h-12:h);
		min = m;
		sec = s;
		msec = ms;
	}
}
