/*
 * Tracks GPS altitude and corrects it with reference markers that the user places, kept in a file;
 * the tool has no view. While unpaused it receives location events on the main thread. Each fix
 * becomes a TrackPoint2 whose reported altitude is offset by the correction found so far. A
 * background thread then looks for the nearest marker whose accuracy radius contains the fix and
 * stores the altitude difference as the new correction. addCorrectionPoint adds or replaces
 * markers, resetAllCorrections wipes them, and both write the marker file back.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.lib.track.TrackPoint2;
import com.valnozo.toolcore.events.LocationChangedEvent;
import com.valnozo.toolcore.location.GpsLocation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AltimeterTool extends UlysseTool {
	private static final String COMPONENT_NAME = "Altimeter";
	private static final int COMPONENT_CATEGORY = 0;
	private static final String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.INTERNET"};
	private static final String[] descriptions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.INTERNET"};
	
	/**
	 * Marker file read by the constructor and rewritten by addCorrectionPoint and
	 * resetAllCorrections.
	 */
	private final String mMarkersFilename = "altitude.bin";
	private Context mContext = null;
    private Track altMarkers = null;
    
    private boolean nightMode;

    private double currAltitude = 0.0;
    /**
     * Altitude offset written by the background search thread and read on the next setLocation; it
     * keeps its last value when a fix has no marker in range.
     */
    private double currCorrection = 0.0;
    private final double radius = 10.0;
    private TrackPoint mCurrCorrectionPt = null;
    
    private TrackPoint2 currPoint = null;
    
	
	public AltimeterTool(Context context) {
		super(context);
    	mContext = context;
    	setComponentInfo(mContext);
    	//restore alt markers from file
    	altMarkers = new Track(null, mMarkersFilename, mContext, false);
	}

	private void findCorrection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Captures the fix and marker list as they are when the thread starts, so a newer
                // fix arriving meanwhile does not change this search.
                final TrackPoint2 pt = currPoint;
                final Track list = altMarkers;

		        double corr = 0.0;
		        float mindist = 10000000;
		        float dist;
		        boolean altCorrect = false;
		        
		        TrackPoint currentCorrectionPoint = null;
		        
		        // find the nearest point
		        if (list != null) {
			        for (TrackPoint altpt: altMarkers) {
			        	dist = altpt.distanceTo(pt);
			        	// A marker counts only when the fix lies inside that marker's own accuracy
			        	// radius, and among those the closest wins; a marker whose getAltitude()
			        	// is 250 and a fix at 230 give a correction of 20.
			        	if ((dist < altpt.getAccuracy()) && (dist < mindist)) {
			        		corr = altpt.getAltitude() - pt.getAltitude();
			        		currentCorrectionPoint = altpt;
	
			        		altCorrect = true;
			        		mindist = dist;
			        	}
			        }
		        }
		        
		        // With no marker in range, the previous correction and point are kept, not reset.
		        if (altCorrect) {
                    mCurrCorrectionPt = currentCorrectionPoint;
                    currCorrection = corr;
                    pt.setAltCorrection(currCorrection);
		        }
            }
        }).start();
	}
	
    private void setComponentInfo(Context context) {
    	SpeedometerApplication gpc = (SpeedometerApplication) context.getApplicationContext();
    	gpc.mComponents.add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
    }

	public double getAltitude() {
		return currAltitude;
	}


	public double getCorrection() {
		return currCorrection;
	}

	public TrackPoint getCurrentCorrectionPoint() {
		return mCurrCorrectionPt;
	}

	public void resetAllCorrections() {
		//clean track
		if (altMarkers != null) {
			altMarkers.clear();
			altMarkers.saveToFile(null, mMarkersFilename, mContext);
		}
		currCorrection = 0.0;
		mCurrCorrectionPt = null;
	}
	
	public void setLocation(GpsLocation newLoc) {
		currPoint = new TrackPoint2(newLoc);
		// Uses the correction from the previous search, because the search for this fix runs
		// afterwards on another thread; a raw 232 with correction 20 reports 252.
		currAltitude = currPoint.getAltitude() + currCorrection;
		
		findCorrection();
	}

	public void addCorrectionPoint(Location location, float alt) {
		TrackPoint2 altpt = new TrackPoint2(location);
		altpt.setAltCorrection(alt);
		//replace the nearest existing correction point, if any
        if (altMarkers != null) {
	        float dist;
	        float mindist = 10000000;
	        int nearest = 0;
	        boolean add = true;
	        int ii = 0;
	        // Finds the closest stored marker whose accuracy radius contains the new point; that
	        // one is replaced rather than kept alongside it.
	        for (TrackPoint pt: altMarkers) {
	        	dist = pt.distanceTo(altpt);
	        	if ((dist < pt.getAccuracy()) && (dist < mindist)) {
	        		nearest = ii;
	        		add = false;
	        		mindist = dist;
	        	}
	        	ii++;
	        }
	        if (!add) {
	        	altMarkers.remove(nearest);
	        }
        } else {
	        altMarkers = new Track();
        }
        //now add the point to the list
        altMarkers.addFirst(altpt);
        //store it to the file
        altMarkers.saveToFile(null, mMarkersFilename, mContext);
	}

	@Override
	public void onBeginProfileChange() {
	}

	@Override
	public void onProfileChanged() {
	}

	@Override
	public View createView(Context context, int x, int y, int w, int h) {
		return null; //altimeter doesn't have a view
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void destroyView() {
	}

	@Override
	public void attachView(View view) {
	}

	@Override
	public void detachView() {
	}
    
	@Override
    public void setNightMode(boolean on) {
	    this.nightMode = on;
    }

	@Override
    public void setDeviceOrientation(int orientation) {
		
	}
	
	@Override
    public void setCarMode(boolean on) {
		
	}

	@Override
    public boolean hasView() {
	    return false;
    }

    @Override
    public void setPause(boolean pause) {
        if (pause) {
            // Calls must alternate, since EventBus rejects registering a subscriber that is
            // already registered.
            EventBus.getDefault().unregister(this);
        } else {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void oneSecUpdate() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        setLocation(event.current);
    }

}
