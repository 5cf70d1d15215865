package com.valnozo.lib.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Interface for platform adapters.
 */
public interface PlatformAdapter {

    /**
     * @see Activity#overridePendingTransition(int, int)
     */
    void overridePendingTransition(Activity activity, int enterAnim, int exitAnim);

    /**
     * @see android.graphics.Canvas#isHardwareAccelerated()
     */
    boolean isCanvasHardwareAccelerated(Canvas canvas);

    /**
     * @see android.view.View#isHardwareAccelerated()
     */
    boolean isViewHardwareAccelerated(View view);

    /**
     * @see android.content.Intent#setSourceBounds(android.graphics.Rect)
     */
    void setSourceBounds(Intent intent, Rect bounds);

    /**
     * @see android.app.backup.BackupManager#dataChanged()
     */
    void notifyBackupDataChanged(Context context);

    /** @return true if there's a geocoder available */
    boolean hasGeocoder();

    /** @return device rotation */
    int getDisplayRotation(Context context);

    /**
     * @see android.view.View#setLayerType(int, android.graphics.Paint)
     */
    void setLayerType(View view, int layerType);
    
    /**
     * true turns the button backlight off and false returns it to system control. The default
     * adapter and c do nothing.
     */
    void setButtonBrightness(Activity activity, boolean isDimmed);

    /** @return true if the UI mode manager is unavailable or the device is in car mode */
    boolean isCarMode(Context context);

    /**
     * Switches to car mode unless already there. The default adapter and c do nothing.
     */
    void enterCarMode(Context context);

    /**
     * Marks the service as foreground and shows notification under notificationId. Some adapters
     * post it via notificationManager, others via the service.
     */
    void startForegroundCompat(Service service, NotificationManager notificationManager, int notificationId, Notification notification);
    
    /**
     * notificationId -1 means there is no notification to remove; any other id is cancelled.
     */
    void stopForegroundCompat(Service service, NotificationManager notificationManager, int notificationId);
    
    /**
     * Leaves car mode where supported. The default adapter and c do nothing.
     */
    void exitCarMode(Context context);
}
