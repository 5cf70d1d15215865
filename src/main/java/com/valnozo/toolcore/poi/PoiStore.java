package com.valnozo.toolcore.poi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import app.location.model.LocationHolder;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.parking.ParkingMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/****
 * Central singleton storage for the POIs
 * There should be only one instance of the PoiStore in application,
 * it manages different sources of the POI
 *
 */
public class PoiStore {
	
	/**
	 * Volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile PoiStore instance = null;
	
	/**
	 * Counts active POI_PARKING listeners; the refresh task runs while it is above zero.
	 */
	private static final AtomicInteger activeCount = new AtomicInteger(0);
	private static volatile boolean idle = false;
	
	private static final ListenerList<PoiListener> listeners = new ListenerList<PoiListener>();
	private static final ListenerList<PoiListener> carParkingListeners = new ListenerList<PoiListener>();

	private static ArrayList<IPoi> carParkingPois = new ArrayList<IPoi>();

	// the Parking monitor instance
	private final ParkingMonitor parkingMonitor;
	
	private final StoreListener listener = new StoreListener();

	
	private int intervalMs = 200;
	private long lastSecond = 0;
	// The time of the next refresh
	private long nextRefreshMs = 0;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first calls getInstance, so
	 * refreshTask runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable()
	{
		@Override
		public void run() 
		{
			long now = System.currentTimeMillis();
			// Task runs every intervalMs (200 ms), but the monitor is ticked at most once per
			// wall-clock second.
			if (now/1000 > lastSecond) {
				lastSecond = now/1000;
				// perform job every second
				refreshMonitor();
			}
			if (now > nextRefreshMs) {
				nextRefreshMs = now + 2 * intervalMs;
			}
			
			// Once idle, the task stops rescheduling itself and the counter is reset to 0.
			if (idle)
				activeCount.set(0);
			else
				handler.postDelayed(this, intervalMs);
		}
	}; 
	
	
	/**
	 * PoiStore constructor
	 * @param context 
	 */
	private PoiStore(Context context) {
		// create all monitor singleton instances here
		parkingMonitor = new ParkingMonitor(context);
		parkingMonitor.addListener(listener);
		
		// register this monitor as a listener of all coordinates
		EventBus.getDefault().register(this);
	}
	
	/****
	 * Called only when some object called {@link #startMonitoring()}
	 * this method processes current coordinates and
	 * compute current list of the POIs
	 */
	private void refreshMonitor() {
		// tick to parking monitor singleton instance
		parkingMonitor.doOneSecondCheck();
	}

    /****
     * notify all listeners about PoI update
     * all listeners that represent only car parking will be ignored
     */
    private void notifyPoiUpdated() {
        listeners.fireEvent(new ListenerList.FireHandler<PoiListener>() {
            @Override
            public void fireEvent(PoiListener listener) {
                listener.onPoiUpdated(IPoi.POI_PARKING);
            }
        });
    }

    /****
     * notify all listeners about PoI changed
     * all listeners that represent only car parking will be ignored
     */
    private void notifyPoiChanged() {
        listeners.fireEvent(new ListenerList.FireHandler<PoiListener>() {
            @Override
            public void fireEvent(PoiListener listener) {
                listener.onPoiChanged(IPoi.POI_PARKING);
            }
        });
    }

	/****
	 * Adapter of the incoming events from different POI sources
	 */
	private class StoreListener implements PoiListener {
		@Override
		public void onPoiUpdated(int type) {
			// call listeners of the updated POI bundle
			if (type == IPoi.POI_PARKING) {
                notifyPoiUpdated();
			}
		}

		@Override
		public void onPoiChanged(int type) {
			// call listeners of the changed POI bundle
			if (type == IPoi.POI_PARKING) {
                notifyPoiChanged();
            }
		}
	}
	
	public interface PoiListener {
		public void onPoiUpdated(int typeMask); // poi points were updated (may be nothing has changed) 
		public void onPoiChanged(int typeMask); // poi changed
	}
	
	public static PoiStore getInstance(Context context) {
		if (instance == null)
			synchronized (PoiStore.class) {
				if (instance == null)
					instance = new PoiStore(context);
			}
		return instance;
	}
	
	private void acquireUpdates() {
		synchronized (activeCount) {
			// Only the 0→1 transition posts the task. Holding the lock keeps this check and the
			// decrement in releaseUpdates from interleaving.
			if (activeCount.incrementAndGet() ==  1) {
				idle = false;
				// Sensor updates weren't active, so schedule first update
				handler.postDelayed(refreshTask, intervalMs);
			}
		}
	}
	
	private void startMonitoring() {
		// perform increment activity count
		acquireUpdates();
	}

	private void releaseUpdates() {
		synchronized (activeCount) {
			// The task is not removed here; it stops on its next run when it sees idle.
			if (activeCount.decrementAndGet() == 0) {
				// Sensor updates are inactive, so stop refreshTask.
				idle = true;
			}
		}		
	}
	
	private void stopMonitoring() {
		// perform decrement activity count
		releaseUpdates();
	}
	

	/**
	 * Returns null for a null point or an unknown type. Car-parking points are kept here, parking
	 * points go to the monitor.
	 */
	public IPoi addPoi(int type, IPoi point) {
		if (point == null)
			return null;

		switch (type) {
		case IPoi.POI_PARKING:
			return parkingMonitor.addPoi(point);
		case IPoi.POI_CAR_PARKING:
			carParkingPois.add(point);
			return point;
		default :
			return null;
		}		
	}


	/**
	 * Replaces the stored car-parking point with this one and tells the car-parking listeners;
	 * other types are added as addPoi adds them.
	 */
	public IPoi setPoi(int type, IPoi point) {
		if (type != IPoi.POI_CAR_PARKING || point == null)
			return addPoi(type, point);
		carParkingPois.clear();
		carParkingPois.add(point);
		carParkingListeners.fireEvent(new ListenerList.FireHandler<PoiListener>() {
			@Override
			public void fireEvent(PoiListener listener) {
				listener.onPoiChanged(IPoi.POI_CAR_PARKING);
			}
		});
		return point;
	}

	public void addListener(int typemask, PoiListener listener) {
		switch (typemask) {
			case IPoi.POI_PARKING:
				// Monitoring is started only when the list reports the listener as newly added.
				if (PoiStore.listeners.add(listener)) {
					startMonitoring();
				}
				break;
			case IPoi.POI_CAR_PARKING:
				carParkingListeners.add(listener);
				break;
			default:
				break;
		}
	}
	
	public void updateLocation(int type, Location location, double altitude) {
		if (type == IPoi.POI_PARKING) {
			// Altitude is used as the search radius; values below 0.1, including 0, fall back to
			// the monitor's radius.
			if (altitude < 0.1d)
				altitude = parkingMonitor.getDefaultFindingRadius();
			parkingMonitor.findPois(location, altitude);
		}
	}

	/**
	 * Delivered on the main thread, so monitor location updates happen there.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationHolder holder) {
		parkingMonitor.doLocationCheck(holder.location);
	}
	
	/****
	 * This method should be used <b>only</b> after {@link #addListener(int, PoiListener)} call, otherwise
	 * it will have no sense and return invalid data 
	 * @param mask
	 * @return collection of the avaliable POI points
	 */
	public Collection<IPoi> getPois(int mask) {
		switch (mask) {
			case IPoi.POI_PARKING:
				return parkingMonitor.getPoi();
			case IPoi.POI_CAR_PARKING:
				// Returns the live list, not a copy; later addPoi calls show up in it.
				return carParkingPois;
			default:
				return null;
		}
	}
	
    public void removeListener(int typemask, PoiListener listener) {
        switch(typemask) {
            case IPoi.POI_PARKING:
            {
                if (PoiStore.listeners.remove(listener)) {
                    stopMonitoring();
                }
            }
                break;
            case IPoi.POI_CAR_PARKING:
                carParkingListeners.remove(listener);
                break;
            default:
                break;
        }
    }

}
