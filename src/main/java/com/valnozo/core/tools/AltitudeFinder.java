package com.valnozo.core.tools;

import com.valnozo.lib.SensorTool;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.toolcore.location.GpsLocation;
import app.location.model.LocationPair;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @class AltitudeFinder
 * @description The tool looks up the nearest track point and the altitude difference to it
 */
public class AltitudeFinder extends SensorTool {
	
	private Track track = null; 

	private volatile TrackPoint currentPoint = null;
	private TrackPoint nearestPoint = null;
	
	private double altitudeDelta = 0;
	
	// main lookup method to find nearest point to currentPoint
	// start this method after every GPS fix
	private void findNearest() {
		final TrackPoint fixPoint = currentPoint;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// 10e6 is 1e7 m, so any point that passes the accuracy test can become the
				// nearest.
				float nearestDistance = 10e6f; 
				TrackPoint point = fixPoint;
				TrackPoint nearest = null;
				double delta = 0;
				boolean notFound = true;
				// Let's look to our track
				if (track != null)
					for (TrackPoint trackPoint : track) {
						float distance = trackPoint.distanceTo(point);
						// A point counts only if the current position lies within that point's own
						// accuracy radius.
						if (distance < trackPoint.getAccuracy() && distance < nearestDistance) {
							notFound = false;
							nearest = trackPoint;
							nearestDistance = distance;
							// Positive when the track point is higher than the current position.
							delta = trackPoint.getAltitude() - point.getAltitude();
						}
					}
				
				if (!notFound) {
					synchronized (AltitudeFinder.this) {
						if (point == currentPoint) {
							nearestPoint = nearest;
							altitudeDelta = delta;
						}
					}
					point.setDistance(delta);
				}
				
			}
		
		};
		
		new Thread(r).start();
	}
	
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair loc) {
		updateLocation(loc.end);
    }
	
	public void updateLocation(GpsLocation location) {
		
		currentPoint = new TrackPoint(location);
		
		findNearest();
	}

	/**
	 * Passes a null context to SensorTool.
	 */
	protected AltitudeFinder() {
		super(null);
	}

}
