/*
 * PlatformAdapter for levels 5 to 7, created by ApiFeatures from Eclair up to below Froyo. It
 * calls Activity and Service methods directly where they exist at level 5 and guards
 * setSourceBounds by the runtime level. Backup, layer types, button brightness and car-mode
 * switching are left as no-ops.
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
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Eclair platform adapter, loaded by name from ApiFeatures.
 */
public class c implements PlatformAdapter {

    @Override
    public void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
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
        // Intent.setSourceBounds exists from level 7 on; this adapter is also loaded at 5 and 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
            intent.setSourceBounds(bounds);
    }

    @Override
    public void notifyBackupDataChanged(Context context) {
        // Nothing to do here
    }

    @Override
    public boolean hasGeocoder() {
        return true;
    }


    @Override
    public int getDisplayRotation(Context context) {
        // Reads rotation through Display.getOrientation, the pre-level-8 name for the same value;
        // 0 is returned if the window service or display is missing.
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
        // Always true, which callers see as car mode; this matches the interface rule that true is
        // returned when no UI mode manager is available.
        return true;
    }

    @Override
    public void enterCarMode(Context context) {
        // Nothing to do here
    }

    @Override
    public void stopForegroundCompat(Service service,
                                     NotificationManager notificationManager, int notificationId) {
        // stopForeground(true) also removes the foreground notification; for id -1, false is
        // passed so any notification is kept, and the cancel below is skipped too.
        service.stopForeground(notificationId != -1);
        if (notificationId != -1)
            notificationManager.cancel(notificationId);
    }


    @Override
    public void startForegroundCompat(Service service, NotificationManager notificationManager, int notificationId, Notification notification) {
        // startForeground posts the notification itself, so the NotificationManager argument is
        // not used here.
        service.startForeground(notificationId, notification);
    }

    @Override
    public void exitCarMode(Context context) {
        // Nothing to do here
    }
}
