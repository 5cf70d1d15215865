/*
 * Turns raw device angles from OrientationEventListener into a screen orientation code from 0 to 3
 * and notifies listeners when the code changes. onOrientationChanged compares the angle with fixed
 * windows around 90, 180 and 270 degrees and with the range near 0. gUsedDeviceOrientation picks
 * which set of windows applies. Angles in the gaps between windows keep the last code. Listeners
 * are added and removed under the list's own lock.
 */
package com.valnozo.lib;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.LinkedList;
import java.util.ListIterator;

public class DeviceOrientation extends OrientationEventListener{

	private static final String TAG = "DeviceOrientation";
	
	public interface DeviceOrientationListener{
		public boolean onOrientationChanged(int orientation);
	}
	
	private Context mContext;
	  
	// orientation codes 0..3, 1 is the initial one
	int gReqScreenOrientation = 1;
	int gLastReqScreenOrientation = 1;
	/**
	 * Selects which set of windows onOrientationChanged applies; the constructor sets it to 1.
	 */
	int gUsedDeviceOrientation = 1;
	int gOrientationDeg = 0;
	
	private LinkedList<DeviceOrientationListener> listeners = null;
	
	public DeviceOrientation(Context context) {
		super(context);
		listeners = new LinkedList<DeviceOrientationListener>();
		mContext = context;
		
		gUsedDeviceOrientation = 1;
	}

	public void addListener(DeviceOrientationListener l){
		synchronized(listeners){
			listeners.add(l);
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// detect logical orientation
		gOrientationDeg = orientation;
		boolean bChanged = false;
        
		
		// Example with current code 1: an angle of 90 sets code 2 and notifies, and a following
		// 100 changes nothing. A reading of 10 sets code 1 again without notifying, since in this
		// branch only moves to codes 0 and 2 set bChanged. The unknown angle, -1, also falls under
		// 30.
		if(gUsedDeviceOrientation == 1){
			if(orientation < 30 || orientation > 330) gReqScreenOrientation = gUsedDeviceOrientation;
			if((orientation >60) && (orientation< 120)){
				if(gReqScreenOrientation != 2){
					gReqScreenOrientation = 2;
					bChanged = true;
				}
	        }else
	        if((orientation >240) && (orientation< 300)){
	        	if(gReqScreenOrientation != 0){
	        		gReqScreenOrientation = 0;
	        		bChanged = true;
	        	}
	        }else 
	        if(orientation < 30 || orientation > 330) gReqScreenOrientation = gUsedDeviceOrientation;
		}else
		if(gUsedDeviceOrientation == 2){
			// Code 3 needs an angle strictly between 150 and 210. An angle below 30 or above 330
			// restores code 1 with notification.
			if(orientation <= 330 && orientation >= 30){
				if((orientation > 150) && (orientation < 210)){
					if(gReqScreenOrientation != 3){
						gReqScreenOrientation = 3;
						bChanged = true;
					}
				}else if((orientation > 60) && (orientation < 120)) gReqScreenOrientation = gUsedDeviceOrientation;
			}else if(gReqScreenOrientation != 1){
				gReqScreenOrientation = 1;
				bChanged = true;
			}
		}else
		if(gUsedDeviceOrientation == 3){
			if((orientation > 60) && (orientation < 120)){
				if(gReqScreenOrientation != 2){
					gReqScreenOrientation = 2;
					bChanged = true;
				}
	        }else if((orientation > 240) && (orientation < 300)){
	        	if(gReqScreenOrientation != 0){
	        		gReqScreenOrientation = 0;
	        		bChanged = true;
	        	}
	        }else gReqScreenOrientation = gUsedDeviceOrientation;
		}else if(gUsedDeviceOrientation == 0){
		        
			if((orientation > 240) && (orientation < 300)) gReqScreenOrientation = gUsedDeviceOrientation;

			if(orientation <= 330 && orientation >= 30){
				if((orientation > 150) && (orientation < 210)){
					if(gReqScreenOrientation != 3){
						gReqScreenOrientation = 3;
						bChanged = true;
					}
				}else if((orientation > 240) && (orientation < 300)) gReqScreenOrientation = gUsedDeviceOrientation;
			}else if(gReqScreenOrientation != 1){
				gReqScreenOrientation = 1;
				bChanged = true;
			}
		}
		
		// Listeners run under the list lock, over a copy of the list, so one that removes itself
		// inside the callback changes only the list and not the copy being iterated.
		if(bChanged){
			synchronized(listeners){
				ListIterator<DeviceOrientationListener> lit = new LinkedList<DeviceOrientationListener>(listeners).listIterator();
	
				while(lit.hasNext()){
					DeviceOrientationListener l = lit.next();
					if(l != null){
						// Each listener gets the new code; its returned boolean is ignored.
						l.onOrientationChanged(gReqScreenOrientation);
					}
				}
			}
		}
	}
	  
	public void removeListener(DeviceOrientationListener l){
		synchronized(listeners){
			listeners.remove(l);
		}
	}

}
