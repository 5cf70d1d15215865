/*
 * Pairs a location with a caller token and a listener; AddressLookupTask echoes the token back in
 * each result.
 */
package com.valnozo.lib;

import android.location.Location;

public class LookupRequest {
	
	public Location location;
	public int token;
	public AddressLookupTask.LookupListener listener;

	public LookupRequest(Location location, int token, AddressLookupTask.LookupListener listener) {
		this.location = location;
		this.token = token;
		this.listener = listener;
	}
	
}
