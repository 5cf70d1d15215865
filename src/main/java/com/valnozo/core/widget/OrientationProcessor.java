/*
 * Turns sensor angles from OrientationEventListener into one of four Surface rotation indices and
 * notifies registered listeners when that index changes. The constructor seeds currentRotation
 * from the display. The first callback may set a static angleOffset of -90, which shifts every
 * later angle and also changes how getDisplayOrientation reports rotations on landscape-natural
 * screens. setMode picks the policy: 0 follows the display, 1 flips between 0 and 2, 2 switches
 * between 1 and 3, and 3 freezes updates so getOrientation returns the locked rotation once one is
 * set.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.valnozo.toolcore.collections.ListenerList;

import java.util.List;

/**
 * 
 * This class wraps {@link android.view.OrientationEventListener}.<p/>
 * The purpose of the class is to get more smooth and steady 
 * screen orientation, based on finer sensor values.
 * 
 */

public class OrientationProcessor extends OrientationEventListener {
	private static String TAG = "OrientationProcessor";
	
	public interface OrientationListener {
		public void onOrientation(int orientation);
	}
	
	/**
	 * Last normalized angle, -1 until the first callback; the turning direction is judged against
	 * it.
	 */
	protected int previousOrientation = -1;
	/**
	 * Surface.ROTATION_* index from 0 to 3; its value before and after an update decides whether
	 * listeners are notified.
	 */
	protected int currentRotation = -1;
	protected int lockedRotation = -1;
	protected Context context;
	private int	mode = 0;
	
	boolean initialized = false;
	
	/**
	 * Static, so an offset found by one instance applies to all instances and to
	 * getDisplayOrientation; nothing here sets it back to 0.
	 */
	static int angleOffset = 0;
	
	protected ListenerList<OrientationListener> listeners = new ListenerList<OrientationProcessor.OrientationListener>();
	
	
    public OrientationProcessor(Context context) {
    	super(context);
    	this.context = context;
    	
    	// initialize the current rotation
    	currentRotation = toRotationIndex(getDisplayOrientation(context));
    }
    
    public static int getDisplayOrientation(Context context) {
    	
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean natural = ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180));
        boolean sideways = ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270));
        
        DisplayMetrics screenDm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(screenDm);
        
        int width = screenDm.widthPixels;
        int height = screenDm.heightPixels;
        
        // the second branch handles devices whose natural orientation is portrait
        if (!(natural && height > width) && !(sideways && width > height)) {
            // Reached when the natural rotation shows a screen at least as wide as tall, or a
            // sideways rotation shows one at least as tall as wide, which includes a square
            // screen; a nonzero angleOffset swaps each result for its reverse.
            switch (rotation) {
                case Surface.ROTATION_0:
                    return angleOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_90:
                    return angleOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return angleOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_270:
                    return angleOffset != 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        else {
            switch (rotation) {
                case Surface.ROTATION_0:	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to portrait.");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
    }
    
    
    /**
     * Adds angleOffset and wraps once into 0 to 359, which covers inputs of 0 to 359 with an
     * offset of 0 or -90: 30 becomes 300.
     */
    private static int normalizeAngle(int a) {
    	int angle = a + angleOffset;
    	if (angle > 359) angle -= 360;
    	if (angle < 0) angle += 360;
    	return angle;
    }

   
    public void addListener(OrientationListener listener) {
    	listeners.add(listener);
    }

    /**
     * This method returns screen orientation based on current display
     * orientation and application fixed screen orientation.
     * 
     * @return orientation 
     */
    public int getOrientation() {
		// The locked rotation is used only in mode 3, and only after setLockedRotation has run.
		if (mode == 3 && lockedRotation != -1)
			return toScreenOrientation(lockedRotation);
		else
			return toScreenOrientation(currentRotation);
    }

    public void removeListener(OrientationListener listener) {
    	listeners.remove(listener);
    }
	    
    /**
     * This method sets the actual LOCKED (fixed) screen rotation
     * @param lockedRotation rotation to fix
     */
    public void setLockedRotation(int lockedRotation) {
    	// Takes an ActivityInfo screen orientation constant and stores its rotation index;
    	// anything other than landscape, reverse landscape or reverse portrait maps to ROTATION_0.
    	this.lockedRotation = toRotationIndex(lockedRotation);
    }
    

    public void setMode(int mode) {
    	// Values above 3 become 3; a negative value is kept and matches no case, so the rotation
    	// never updates.
    	if (mode > 3) this.mode = 3;
    	else this.mode = mode;
    }
    
    /**
     * This is the main method processing new orientation value
     * 
     * @param orientation rotation of the display (0-360 deg)
     */
    @Override
    public void onOrientationChanged(int orientation) {
    	// On the first reading only, an angle inside the window listed for the seeded rotation
    	// sets the offset to -90: seeded 0 with an angle of 270 sets it, so 270 is treated as 180
    	// from then on.
    	if (!initialized) {
    		if ((currentRotation == 0) && (orientation > 45) && (orientation < 315)) {
    			if ((orientation > 225) && (orientation < 315))
    				angleOffset = -90;
    		} else if ((currentRotation == 3) && ((orientation > 315) || (orientation < 225))) {
    			if ((orientation > 315) || (orientation < 45))
    				angleOffset = -90;
    		} else if ((currentRotation == 1) && ((orientation > 135) || (orientation < 45))) {
    			if ((orientation > 135) && (orientation < 225))
    				angleOffset = -90;
    		} else if ((currentRotation == 2) && ((orientation > 225) || (orientation < 135))) {
    			if ((orientation > 45) && (orientation < 135))
    				angleOffset = -90;
    		}
    		
    		initialized = true;
    	}
    	
    	// The -1 the listener reports when it cannot tell the orientation is not filtered out;
    	// with no offset it becomes 359.
    	int normalizedOrientation = normalizeAngle(orientation);
    	// The first reading, and every reading in mode 3, only update previousOrientation.
    	if ((previousOrientation != -1) && (mode != 3)) {
    		// decide in what direction display rotated
    		boolean ccw = ( (normalizedOrientation - previousOrientation) < 0 );
    		
    		// keep track of current rotation
    		int rot = this.currentRotation;
    		
    		switch (mode) {
    		case 0:		// auto according to original screen orientation
    			currentRotation = toRotationIndex(getDisplayOrientation(context));
    			break;
    		case 1:		// flipping in 180 deg only
    			// The bands depend on direction: turning counter-clockwise, 150 to 240 gives 2,
    			// and turning clockwise, 120 to 300 gives 2, so 130 gives 2 clockwise and 0
    			// counter-clockwise. Angles exactly on a border keep the current rotation.
    			if (ccw) {
    				if ((normalizedOrientation < 240) && (normalizedOrientation > 150))
    					currentRotation = 2;
    				else {
        				if ((normalizedOrientation > 240) || (normalizedOrientation < 150))
    					currentRotation = 0;
    				}
    			} else {
    				if ((normalizedOrientation >= 120) && (normalizedOrientation <= 300)) {
                		if ((normalizedOrientation < 300) && (normalizedOrientation > 120))
                			currentRotation = 2;
    				} else
    					currentRotation = 0;
    			}
    			break;
    			
    		case 2: // automatic by ninety degrees
    			// Both directions use the same bands, 30 to 150 for 1 and 210 to 330 for 3, and
    			// other angles keep the current rotation, so this mode never returns to 0 or 2
    			// once it has left them.
    			if (!ccw) {
                	if ((normalizedOrientation > 30) && (normalizedOrientation < 150)) {
                		currentRotation = 1;
    					Log.d(TAG, "CW, orient:" + normalizedOrientation + ", LANDSCAPE");
                	} else
                		if ((normalizedOrientation > 210) && (normalizedOrientation < 330)) {
                    		currentRotation = 3;
        					Log.d(TAG, "CW, orient:" + normalizedOrientation + ", REV_LANDSCAPE");
                		}
    			} else {
            		if ((normalizedOrientation < 150) && (normalizedOrientation > 30)) {
                		currentRotation = 1;
    					Log.d(TAG, "CCW, orient:" + normalizedOrientation + ", LANDSCAPE");
            		} else
                		if ((normalizedOrientation > 210) && (normalizedOrientation < 330)) {
                    		currentRotation = 3;
        					Log.d(TAG, "CCW, orient:" + normalizedOrientation + ", REV_LANDSCAPE");
                		}
    			}
				break;
    		}
    		
    		// if rotation has changed then broadcast event to listeners
    		if (rot != currentRotation) {
    			// Listeners get the toScreenOrientation value of the new rotation, not the
    			// rotation index itself.
    			List<OrientationListener> list = this.listeners.getListenerList();
    			if (list.size() != 0) {
    				// broadcast ready event
    				int orient = toScreenOrientation(currentRotation);
    				for (OrientationListener listener : list) {
    					listener.onOrientation(orient);
    				}
    			}
    		}
    	}
		previousOrientation = normalizedOrientation;
    }
    
    /**
     * Maps a rotation index to these ints: 90 to 0, 180 to 3, 270 to 2, and 0 or any other value
     * to 1.
     */
    private static int toScreenOrientation(int rotation) {
    	switch (rotation) {
    	case Surface.ROTATION_90:
    		return 0;
    	case Surface.ROTATION_180:
    		return 3;
    	case Surface.ROTATION_270:
    		return 2;
    	default:
    		return 1;
    	}
    }
    
    /**
     * Maps ActivityInfo landscape to ROTATION_270, reverse landscape to ROTATION_90, reverse
     * portrait to ROTATION_180 and everything else to ROTATION_0; through toScreenOrientation,
     * landscape comes back as 2.
     */
    private static int toRotationIndex(int orientation) {
    	switch (orientation) {
    	case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
    		return Surface.ROTATION_270;
    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
    		return Surface.ROTATION_90;
    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
    		return Surface.ROTATION_180;
    	default:
    		return Surface.ROTATION_0;
    	}
    }
}
