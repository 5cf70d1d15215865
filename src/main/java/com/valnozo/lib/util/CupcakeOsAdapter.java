/*
 * Adapts platform calls to an older runtime where most OsAdapter operations do nothing or return
 * fixed answers. Foreground state is toggled through a reflected Service method, and the status
 * notification is posted or cancelled separately through the NotificationManager the caller passes
 * in. Screen orientation is read from the default display of the window manager, with 0 as the
 * answer when no display can be reached.
 */
package com.valnozo.lib.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CupcakeOsAdapter implements OsAdapter {

    private static final String TAG = "CupcakeOsAdapter";

    public CupcakeOsAdapter() {
        
    }

	@Override
	public void stopForeground(Service svc, NotificationManager notificationManager, int notificationId) {
		// The foreground flag is cleared first; an id of -1 means there is no notification to
		// cancel, so the manager is not called.
		setServiceForeground(svc, false);
        if (notificationId != -1)
            notificationManager.cancel(notificationId);
	}
	
	@Override
	public void startForeground(Service svc, NotificationManager notificationManager, int notificationId, Notification builder) {
		// The foreground flag is set before posting, and notify with an id already in use replaces
		// the earlier notification.
		setServiceForeground(svc, true);
        notificationManager.notify(notificationId, builder);		
	}
    
    // Service.setForeground is called by reflection
    private void setServiceForeground(Service svc, boolean value) {
        try {
            // The method is looked up by name and boolean parameter type at run time; if the
            // running Service class lacks it, the NoSuchMethodException is logged and the service
            // state stays as it was.
            Method setForegroundMethod =
                    Service.class.getMethod("setForeground",
                            boolean.class);
            // An exception thrown inside setForeground itself arrives wrapped as
            // InvocationTargetException and is logged like the other failures, so callers never
            // see it.
            setForegroundMethod.invoke(svc, value);
        } catch (SecurityException e) {
            Log.e(TAG, "Unable to set service foreground state", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to set service foreground state", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to set service foreground state", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to set service foreground state", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unable to set service foreground state", e);
        }
    }

	@Override
	public boolean isCarMode(Context context) {
		// Reports no car mode without consulting any system service.
		return false;
	}

	@Override
	public void setCarMode(Context context) {
	}


	@Override
	public void resetCarMode(Context context) {
	}

	@Override
	public boolean stopHandlerThread(HandlerThread th) {
		// Returns false without stopping or otherwise touching the thread.
		return false;
	}

	@Override
	public void setDimButtons(Activity activity, boolean flag) {
	}

	@Override
	public void backupData(Context context) {
		
	}

	@Override
	public void boundsForIntent(Intent intent, Rect bounds) {
		
	}

	@Override
	public boolean isGeocoderPresent() {
		// Reports a geocoder as present without checking the device.
		return true;
	}

	@Override
	public int getScreenOrientation(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	if (null != wm) {
    		Display dsp = wm.getDefaultDisplay();
    		// getOrientation gives the display's current rotation value.
    		if (null != dsp)
    			return dsp.getOrientation();
    			
    	}
		// Reached when the window manager or its default display is null.
		return 0;
	}
	
	@Override
	public boolean isHardwareAccelerated(View view) {
		// Both acceleration queries answer false here, for a view and for a canvas.
		return false;
	}

	@Override
	public boolean isHardwareAccelerated(Canvas canvas) {
		return false;
	}
	

	/**
	 * Layer types and activity transitions are ignored at this level.
	 */
	@Override
	public void setViewLayerType(View view, int layerType) {
	}

	@Override
	public void overrideActivityTransition(Activity activity, int enterAnim,
			int exitAnim) {
	}
}
