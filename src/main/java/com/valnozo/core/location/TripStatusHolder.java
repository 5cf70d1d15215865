/*
 * Wraps one TripStatus reference in a final field set at construction.
 */
package com.valnozo.core.location;

import com.valnozo.core.content.TripStatus;

public class TripStatusHolder {

	public final TripStatus tripStatus;
	
	public TripStatusHolder(TripStatus tripStatus) { 
		this.tripStatus = tripStatus; 
	}
}
