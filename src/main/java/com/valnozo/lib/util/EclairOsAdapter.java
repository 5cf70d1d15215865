/*
 * Adapts platform calls to a runtime that has Service.startForeground and stopForeground, so
 * foreground state and its notification are handled by the service itself. Car mode, handler
 * threads, button dimming, backups, hardware acceleration and layer types are left as no-ops or
 * fixed answers. Source bounds are attached to an intent only when the running SDK level supports
 * it.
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
import android.os.Build;
import android.os.HandlerThread;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class EclairOsAdapter implements OsAdapter {
    
    @Override
    public void backupData(Context context) {
        
    }

	@Override
	public void stopForeground(Service svc, NotificationManager nm, int notificationId) {
		// Passing true removes the service's notification; with id -1 false is passed so no
		// notification is removed, and cancel is skipped as well.
		svc.stopForeground( notificationId != -1 );
		if( notificationId != -1 )
            nm.cancel( notificationId );
	}
	
	@Override
	public void startForeground(Service svc, NotificationManager nm, int notificationId, Notification builder) {
		// startForeground posts the notification under the given id itself, so the
		// NotificationManager argument goes unused.
		svc.startForeground(notificationId, builder);	
	}

	@Override
	public boolean isCarMode(Context context) {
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
		return false;
	}
	@Override
	public void setDimButtons(Activity activity, boolean flag) {
	}
	
	@Override
	public void boundsForIntent(Intent intent, Rect bounds) {
		// Records where on screen the launching element was, where the level supports it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			intent.setSourceBounds(bounds);
	}

	@Override
	public boolean isGeocoderPresent() {
		return true;
	}

	@Override
	public int getScreenOrientation(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	if (null != wm) {
    		Display dsp = wm.getDefaultDisplay();
    		if (null != dsp)
    			return dsp.getOrientation();
    			
    	}
		return 0;
	}
	
	@Override
	public boolean isHardwareAccelerated(View view) {
		return false;
	}

	@Override
	public boolean isHardwareAccelerated(Canvas canvas) {
		return false;
	}
	

	@Override
	public void setViewLayerType(View view, int layerType) {
	}
	
	@Override
	public void overrideActivityTransition(Activity activity, int enterAnim, int exitAnim) {
	    // overridePendingTransition affects only the next transition, so it must be called right
	    // after startActivity or finish.
	    activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
