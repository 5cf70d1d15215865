/*
 * Builds the status notification for the speed service. The constructor prepares a builder with an
 * exit button, an overlay-switch button and a tap target that opens the given activity. update
 * refreshes the icon level and an inbox-style summary of speed, distance and duration each time it
 * is called. update returns the built Notification without posting it, so the caller must hand it
 * to the system.
 */
package com.valnozo.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.core.app.NotificationCompat;

import com.valnozo.core.R;

public class Notifier {
	private final Context mContext;
	private NotificationCompat.Builder mNotifyBuilder = null;
	
	private final static int MY_NOTIFICATION   = 1;
	private final static String channelId = "USpeedo_01";
		
	PendingIntent contentIntent = null;
	Intent dismissIntent = null;
	PendingIntent piDismiss = null;
	
	Intent overlayIntent = null;
	PendingIntent piOverlaySwitch = null;
	
	Bitmap bmNotification = null;

	// activity opened when the notification is clicked
	private Class<?> mainActivityClass = null;
	
	public Notifier(Context context, int icon, Class<?> mainClass) {
		mContext = context;
		mainActivityClass = mainClass;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotifyBuilder = new NotificationCompat.Builder(mContext);
        // When mainClass is null, initNotification does nothing, and update works on the bare
        // builder created here.
        initNotification(icon);
	}

	private void initNotification(int icon) {
		if (mainActivityClass != null) {
			// Each intent is created only while still null, so a repeat call reuses the existing
			// ones.
			if (dismissIntent == null) {
				// Both broadcasts use request code 0 but differ in action, so they yield distinct
				// PendingIntents; the dismiss one carries extra value 2.
				dismissIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
				dismissIntent.putExtra("extra", 2);
			}
			if (piDismiss == null)
				piDismiss = PendingIntent.getBroadcast(mContext, 0, dismissIntent, 0);
			
			if (overlayIntent == null)
				overlayIntent = new Intent("com.valnozo.speedometer.action.OVERLAY_SWITCH");
			if (piOverlaySwitch == null)		
				piOverlaySwitch = PendingIntent.getBroadcast(mContext, 0, overlayIntent, 0);
			
			if (contentIntent == null && mainActivityClass != null)
				// intent that opens the main activity
				contentIntent = PendingIntent.getActivity(mContext, 0,
		         new Intent(mContext, mainActivityClass), 0);
			// creating large icon
			Resources res = mContext.getResources();
			Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.icon);
			mNotifyBuilder = new NotificationCompat.Builder(mContext)
					.setSmallIcon(icon)
					.setAutoCancel(true)
					.setContentTitle(res.getString(R.string.app_name))
					.setContentText(res.getString(R.string.service_active))
					.setPriority(Notification.PRIORITY_MAX)
					.setWhen(0)
					.addAction(android.R.drawable.ic_menu_close_clear_cancel, res.getString(R.string.menu_exit), piDismiss)
					.addAction(R.drawable.ic_featured_video_black_24dp, res.getString(R.string.pref_cat_screen_overlay), piOverlaySwitch)
					;
			// decodeResource returns null when the resource can't be decoded, so the large icon is
			// optional.
			if (largeIcon != null)
				mNotifyBuilder.setLargeIcon(largeIcon);
			if (contentIntent != null)
				mNotifyBuilder.setContentIntent(contentIntent);
		}
	}

	public Notification update(int icon, int level, float lastSpeed, float distance, long activityDuration, String sSpeed, String sDistance) {
		// The level picks a frame when the icon is a level-list drawable.
		mNotifyBuilder.setSmallIcon(icon, level);
		
	    // Inbox style for the expanded layout
		NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
		// Example: Last speed: 20 kmh
		inbox.addLine(String.format("Last speed: %.1f %s", lastSpeed, sSpeed));
		// Example: Distance: 1.4 km
		inbox.addLine(String.format("Distance: %.1f %s", distance, sDistance));
		// Splits seconds into h:mm:ss; example: 3725 gives h = 1, m = 62 % 60 = 2 and s = 5, shown
		// as 1:02:05.
		long s = (activityDuration % 60);
		long m = (activityDuration / 60) % 60;
		long h = (activityDuration / 3600);
		inbox.addLine(String.format("Duration: %d:%02d:%02d", h, m, s));
		mNotifyBuilder.setStyle(inbox);
		
		return (mNotifyBuilder.build());
	}

}
