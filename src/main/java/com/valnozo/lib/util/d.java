/*
 * PlatformAdapter for levels 8 to 10, created by ApiFeatures from Froyo up to below Honeycomb.
 * Beyond the Eclair behaviour, it notifies the backup service and reads rotation with
 * Display.getRotation. It also dims the hardware key backlight and queries or switches car mode
 * through UiModeManager. Hardware-acceleration checks stay false and setLayerType stays a no-op.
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
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Froyo platform adapter, loaded by name from ApiFeatures.
 */
@TargetApi(8)
public class d implements PlatformAdapter {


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
        intent.setSourceBounds(bounds);
    }

    @Override
    public void notifyBackupDataChanged(Context context) {
        // A new BackupManager is made per call; dataChanged only asks the system to schedule a
        // backup for this package and does not run one.
        new BackupManager(context).dataChanged();
    }


    @Override
    public boolean hasGeocoder() {
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // getRotation returns one of the Surface rotation constants; 0 is returned when
                // the window service or display is missing.
                return display.getRotation();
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
        Window window = activity.getWindow();
        // The window's attribute object is edited in place and then handed back through
        // setAttributes, which is what applies the change.
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (isDimmed) {
            // OFF turns the key backlight off; NONE in the else branch hands control back to the
            // system's default brightness.
            attributes.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        } else {
            attributes.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        window.setAttributes(attributes);
    }

    @Override
    public boolean isCarMode(Context context) {
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode manager counts as car mode, as the interface specifies; otherwise the
        // answer is whether the current mode type is car.
        return modeManager == null || modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Override
    public void stopForegroundCompat(Service service,
                                     NotificationManager notificationManager, int notificationId) {
        service.stopForeground(notificationId != -1);
        if (notificationId != -1)
            notificationManager.cancel(notificationId);
    }

    @Override
    public void enterCarMode(Context context) {
        UiModeManager mModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Skips the request when already in car mode; GO_CAR_HOME asks the system to also launch
        // the car home screen.
        if (mModeManager != null && mModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
            mModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
        }
    }

    @Override
    public void startForegroundCompat(Service service, NotificationManager notificationManager, int notificationId, Notification notification) {
        service.startForeground(notificationId, notification);
    }


    @Override
    public void exitCarMode(Context context) {
        UiModeManager mModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (mModeManager != null) {
            // Called with no flags; a missing UI mode manager makes this a no-op.
            mModeManager.disableCarMode(0);
        }
    }
}
