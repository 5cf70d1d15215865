/*
 * Declares a contract for a point-of-interest monitor: it checks locations, finds POIs within a
 * radius, stores added POIs, and notifies PoiStore listeners.
 */
package com.valnozo.toolcore.poi;

import android.location.Location;

import java.util.Collection;

public interface IPoiMonitor {
	public boolean doOneSecondCheck();
	public boolean doLocationCheck(Location location);
	public double getDefaultFindingRadius();
	public void findPois(Location location, double radius);
	public Collection<IPoi> getPoi();
	public IPoi addPoi(IPoi poiIn);
	public void addListener(PoiStore.PoiListener l);
	public void removeListener(PoiStore.PoiListener l);
}
