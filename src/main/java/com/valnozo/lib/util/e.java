/*
 * PlatformAdapter for Honeycomb and later, chosen by ApiFeatures from level 11. It is the only
 * adapter that answers hardware-acceleration queries from the canvas or view, applies view layer
 * types and asks Geocoder whether a backend exists. Backup, rotation, button brightness,
 * foreground service and car-mode handling follow the same steps as class d.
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
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Honeycomb or later
 */
@TargetApi(11)
public class e implements PlatformAdapter {

    @Override
    public void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean isCanvasHardwareAccelerated(Canvas canvas) {
        // Delegated to the canvas itself, whereas the earlier adapters always answer false.
        return canvas.isHardwareAccelerated();
    }

    @Override
    public boolean isViewHardwareAccelerated(View view) {
        return view.isHardwareAccelerated();
    }

    @Override
    public void setSourceBounds(Intent intent, Rect bounds) {
        intent.setSourceBounds(bounds);
    }

    @Override
    public void notifyBackupDataChanged(Context context) {
        new BackupManager(context).dataChanged();
    }

    @Override
    public boolean hasGeocoder() {
        // Geocoder.isPresent is false when the platform has no geocoding backend, so unlike the
        // other adapters this can return false.
        return Geocoder.isPresent();
    }

    @SuppressLint("NewApi")
    @Override
    public int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                return display.getRotation();
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setLayerType(View view, int layerType) {
        // A null Paint applies the layer type without paint effects such as alpha or a colour
        // filter.
        view.setLayerType(layerType, null);
    }

    @Override
    public void setButtonBrightness(Activity activity, boolean isDimmed) {
        // > Honeycomb
        Window window = activity.getWindow();
        // Attributes are changed on the window's own object and only take effect once passed back
        // through setAttributes.
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (isDimmed) {
            attributes.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        } else {
            attributes.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        window.setAttributes(attributes);
    }

    @Override
    public boolean isCarMode(Context context) {
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A null manager counts as car mode, matching the interface rule.
        return modeManager == null || modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Override
    public void stopForegroundCompat(Service service,
                                     NotificationManager notificationManager, int notificationId) {
        // The notification is removed with the foreground state only for a real id; -1 keeps it
        // and skips the cancel.
        service.stopForeground(notificationId != -1);
        if (notificationId != -1)
            notificationManager.cancel(notificationId);
    }

    @Override
    public void enterCarMode(Context context) {
        UiModeManager mModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Car mode is only enabled when not already active; GO_CAR_HOME also asks the system to
        // open the car home screen.
        if (mModeManager != null && mModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
            mModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
        }
    }

    @Override
    public void startForegroundCompat(Service service, NotificationManager notificationManager, int notificationId, Notification notification) {
        // startForeground shows the notification itself, so notificationManager is unused.
        service.startForeground(notificationId, notification);
    }

    @Override
    public void exitCarMode(Context context) {
        UiModeManager mModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (mModeManager != null) {
            mModeManager.disableCarMode(0);
        }
    }

}
