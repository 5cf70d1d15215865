/*
 * Contract for a timestamped point whose speed, direction and altitude each come with a boolean
 * query and a setter.
 */
package com.valnozo.toolcore.location;

public interface IGeoObject extends INGeoPoint {

	static int ALTITUDE_WGS84 = 0;
	static int ALTITUDE_MSL = 1;

	long getTime();

	float getSpeed();
	
	float getDirection();
	
	float getAltitude();
	
	boolean isSpeed();
	
	boolean isDirection();

	boolean isAltitude();
	
	void setTime(long time);

	void setSpeed(float speed);
	
	void setDirection(float bearing);
	
	void setAltitude(float alt);
}
