/*
 * Adapts platform calls to a runtime that can answer capability questions itself: geocoder
 * presence and hardware acceleration are queried from the platform, and view layer types are
 * applied. Backups, foreground state, car mode and button dimming work as on the older adapters,
 * through BackupManager, the service's own foreground methods, UiModeManager and the window's
 * layout attributes. Orientation comes from the default display's rotation, with 0 when none is
 * found.
 */
package com.valnozo.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Geocoder;
import android.os.HandlerThread;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@TargetApi(11)
public class HoneycombOsAdapter implements OsAdapter {
    
    @Override
    public void backupData(Context context) {
    	// Each call tells the backup system that this application's data has changed and a backup
    	// should be scheduled.
    	BackupManager bm = new BackupManager(context);
    	if (null != bm)
    		bm.dataChanged();
    }

	@SuppressLint("NewApi")
	@Override
	public void stopForeground(Service svc, NotificationManager nm, int notificationId) {
		// true removes the service's notification; id -1 keeps it and also skips the cancel call.
		svc.stopForeground( notificationId != -1 );
		if( notificationId != -1 )
            nm.cancel( notificationId );
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startForeground(Service svc, NotificationManager nm, int notificationId, Notification builder) {
		// The service posts the notification itself, so the manager argument goes unused.
		svc.startForeground(notificationId, builder);	
	}

	@Override
	public boolean isCarMode(Context context) {
		UiModeManager uimanager = (UiModeManager) context.getSystemService( "uimode" );
		if (uimanager != null)
			return (uimanager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
		else
			return true; // if there is no uimodemanager then work in car mode
	}

	@Override
	public void setCarMode(Context context) {
		UiModeManager uimanager = (UiModeManager) context.getSystemService( "uimode" );
		// Skips enabling when the device already reports car mode.
		if( null != uimanager && uimanager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
			uimanager.enableCarMode(1);
		}
	}

	@Override
	public void resetCarMode(Context context) {
		UiModeManager uimanager = (UiModeManager) context.getSystemService( "uimode" );
		if (uimanager != null)
			uimanager.disableCarMode(0);
	}

	@Override
	public boolean stopHandlerThread(HandlerThread th) {
		return false;
	}
	
	@Override
	public void setDimButtons(Activity activity, boolean flag) {
		Window mywin = activity.getWindow();
		WindowManager.LayoutParams winParams = mywin.getAttributes();
        // 0 switches the button backlights off; BRIGHTNESS_OVERRIDE_NONE lets the system choose
        // their brightness again.
        if(flag) {
            winParams.buttonBrightness = 0f;
        } else {
            winParams.buttonBrightness =  WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        // Writing the attributes back is what makes the window apply the new brightness.
        mywin.setAttributes(winParams);
	}
	
	@TargetApi(8) @Override
	public void boundsForIntent(Intent intent, Rect bounds) {
		intent.setSourceBounds(bounds);
	}

	@TargetApi(8) @Override
	public boolean isGeocoderPresent() {
		// Geocoder.isPresent is true only when the device implements the geocoding lookups, so
		// callers can avoid lookups that would fail.
		return Geocoder.isPresent();
	}
	
	@TargetApi(8) @Override
	public boolean isHardwareAccelerated(View view) {
		// True when the view is attached to a hardware-accelerated window.
		return view.isHardwareAccelerated();
	}

	@TargetApi(8) @Override
	public boolean isHardwareAccelerated(Canvas canvas) {
		// True when drawing on this canvas goes through the hardware renderer.
		return canvas.isHardwareAccelerated();
	}

	@TargetApi(8) @Override
	public int getScreenOrientation(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	if (null != wm) {
    		Display dsp = wm.getDefaultDisplay();
    		// Returns the default display's rotation constant, otherwise 0 below.
    		if (null != dsp)
    			return dsp.getRotation();
    			
    	}
		return 0;
	}

	@TargetApi(11) @Override
	public void setViewLayerType(View view, int layerType) {
		// A null paint composites the layer with no extra alpha or blending.
		view.setLayerType(layerType, null);
	}
	@Override
	public void overrideActivityTransition(Activity activity, int enterAnim, int exitAnim) {
	    // Applies only to the transition started by the most recent startActivity or finish.
	    activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
