/*
 * Fallback PlatformAdapter used when no level-specific adapter was created. Most operations are
 * no-ops or fixed answers: no hardware acceleration, no car mode, and a geocoder always present.
 * Display rotation comes from the default display's orientation. Foreground state is toggled by
 * calling Service.setForeground through reflection, and the notification is posted or cancelled
 * separately through the NotificationManager.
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
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultPlatformAdapter implements PlatformAdapter {

    @Override
    public void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        // Not much to do here.
    }

    @Override
    public boolean isCanvasHardwareAccelerated(Canvas canvas) {
        return false;
    }

    @Override
    public boolean isViewHardwareAccelerated(View view) {
        return false;
    }

    @Override
    public void setSourceBounds(Intent intent, Rect bounds) {
        // Nothing to do here
    }

    @Override
    public void notifyBackupDataChanged(Context context) {
        // Nothing to do here
    }

    @Override
    public boolean hasGeocoder() {
        // Reported as available without any check, so callers get true on every device.
        return true;
    }

    @Override
    public int getDisplayRotation(Context context) {
        // Both the window service and its default display are null-checked; if either is missing,
        // the rotation is reported as 0.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                return display.getOrientation();
            }
        }
        return 0;
    }

    @Override
    public void setLayerType(View view, int layerType) {
        // Nothing to do here
    }

    @Override
    public void setButtonBrightness(Activity activity, boolean isDimmed) {
        // Nothing to do here
    }

    @Override
    public boolean isCarMode(Context context) {
        return false;
    }

    @Override
    public void stopForegroundCompat(Service service,
                                     NotificationManager notificationManager, int notificationId) {
        // Foreground is cleared before the notification is cancelled; an id of -1 means there is
        // no notification to remove, so only the foreground flag changes.
        setServiceForeground(service, false);
        if (notificationId != -1)
            notificationManager.cancel(notificationId);
    }

    @Override
    public void enterCarMode(Context context) {
        // Nothing to do here
    }

    /**
     * Looks up setForeground by name at run time, so this class has no compile-time link to that
     * method; lookup or invocation failures are logged and the service's state is left unchanged.
     */
    private void setServiceForeground(Service service, boolean foreground) {
        try {
            Method serviceMethod;
            serviceMethod = Service.class.getMethod("setForeground", boolean.class);
            serviceMethod.invoke(service, foreground);
        } catch (SecurityException e) {
            Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
        } catch (NoSuchMethodException e) {
            Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
        } catch (IllegalArgumentException e) {
            Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
        } catch (IllegalAccessException e) {
            Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
        } catch (InvocationTargetException e) {
            Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
        }
    }

    @Override
    public void startForegroundCompat(Service service, NotificationManager notificationManager, int notificationId, Notification notification) {
        // The service is marked foreground first, then the notification is posted under
        // notificationId through the manager, since setForeground takes no notification.
        setServiceForeground(service, true);
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void exitCarMode(Context context) {
        // Nothing to do here
    }

}
