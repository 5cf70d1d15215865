/*
 * Holder that bundles a location, a request id and an AddressLookupTask.LookupListener into public
 * fields, all set by the constructor.
 */
package com.valnozo.lib;

import android.location.Location;

public class AddressRequest {
    
    public Location location;
    public int id;
    public AddressLookupTask.LookupListener listener;
    
    public AddressRequest(Location loc, int id, AddressLookupTask.LookupListener l) {
        this.location = loc;
        this.id = id;
        this.listener = l;
    }
}
