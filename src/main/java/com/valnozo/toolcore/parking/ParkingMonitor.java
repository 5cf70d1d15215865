/*
 * Keeps a list of parking points near a search center, rebuilt from the POI cache when a search is
 * pending and merged with points added by hand. findPois and doLocationCheck only record the
 * center and radius and set the pending flag; doOneSecondCheck does the lookup, swaps the shared
 * list under its lock and tells the listeners whether the content changed. Readers get a copy
 * through getPoi.
 */
package com.valnozo.toolcore.parking;

import android.content.Context;
import android.location.Location;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.IPoiMonitor;
import com.valnozo.toolcore.poi.PoiCache;
import com.valnozo.toolcore.poi.PoiStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the parking lots (type 100) around a position in the POI cache. A search is asked for by
 * findPois or by a move of more than half the search radius, and is run on the next one-second
 * check; the listeners then hear of the result.
 */
public class ParkingMonitor implements IPoiMonitor {
	private static final double SEARCH_RADIUS = 5000.0;

	private final PoiCache cache;
	private final ListenerList<PoiStore.PoiListener> listeners = new ListenerList<PoiStore.PoiListener>();
	private final ArrayList<IPoi> pois = new ArrayList<IPoi>();
	private final ArrayList<IPoi> added = new ArrayList<IPoi>();
	private Location center = null;
	private double radius = SEARCH_RADIUS;
	private boolean pending = false;

	public ParkingMonitor(Context context) {
		cache = new PoiCache(context.getApplicationContext());
	}

	private void notifyListeners(final boolean changed) {
		listeners.fireEvent(new ListenerList.FireHandler<PoiStore.PoiListener>() {
			@Override
			public void fireEvent(PoiStore.PoiListener listener) {
				if (changed)
					listener.onPoiChanged(IPoi.POI_PARKING);
				else
					listener.onPoiUpdated(IPoi.POI_PARKING);
			}
		});
	}

	@Override
	public boolean doOneSecondCheck() {
		if (!pending)
			return false;
		pending = false;
		List<IPoi> found = cache.getPoisNear(center, (float) radius);
		// Hand-added points go first and cache hits after, so the hand-added ones stay through
		// every later search.
		ArrayList<IPoi> result = new ArrayList<IPoi>(added);
		if (found != null)
			result.addAll(found);
		// List equality is order-sensitive, so the same points in another order count as a change
		// and fire onPoiChanged rather than onPoiUpdated.
		boolean changed = !result.equals(pois);
		synchronized (pois) {
			pois.clear();
			pois.addAll(result);
		}
		notifyListeners(changed);
		return true;
	}

	@Override
	public boolean doLocationCheck(Location location) {
		// With the default 5000 m radius, a move of 2500 m or less from the center does nothing;
		// at 2600 m a new search is queued, and it always uses SEARCH_RADIUS even if findPois set
		// another radius.
		if (location == null || (center != null && center.distanceTo(location) <= radius / 2))
			return false;
		findPois(location, SEARCH_RADIUS);
		return true;
	}

	@Override
	public double getDefaultFindingRadius() {
		return SEARCH_RADIUS;
	}

	@Override
	public void findPois(Location location, double radius) {
		center = new Location(location);
		this.radius = radius;
		pending = true;
	}

	@Override
	public Collection<IPoi> getPoi() {
		synchronized (pois) {
			return new ArrayList<IPoi>(pois);
		}
	}

	@Override
	public IPoi addPoi(IPoi poiIn) {
		added.add(poiIn);
		synchronized (pois) {
			pois.add(poiIn);
		}
		notifyListeners(true);
		return poiIn;
	}

	@Override
	public void addListener(PoiStore.PoiListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(PoiStore.PoiListener l) {
		listeners.remove(l);
	}
}
