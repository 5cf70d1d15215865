/*
 * Builds a status notification for the speedometer and rebuilds it with fresh statistics. The
 * constructor makes a NotificationCompat builder and hands it to buildNotification. When an
 * activity class is given, that method creates broadcast PendingIntents for the exit and overlay
 * actions and a tap intent that opens the activity. On Android O and later it also registers a
 * low-importance channel. buildStatusNotification then reuses the same builder on every call: it
 * swaps in a level-indexed small icon and an inbox-style summary, then returns a newly built
 * Notification.
 */
package com.valnozo.core.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valnozo.core.DrawableIds;
import com.valnozo.core.ResourceIds;

public class SpeedometerNotification {

    private final Context context;

    /**
     * Intents and PendingIntents are created once, in buildNotification; the null checks stop a
     * later call from replacing them.
     */
    PendingIntent activityPendingIntent = null;
    Intent controlIntent = null;
    PendingIntent controlPendingIntent = null;
    Intent overlayIntent = null;
    PendingIntent overlayPendingIntent = null;
    /**
     * Replaced by the fully configured builder in buildNotification only when activityClass is
     * non-null; otherwise buildStatusNotification works on the bare builder from the constructor.
     */
    private NotificationCompat.Builder builder = null;
    private Class<?> activityClass = null;

    public SpeedometerNotification(Context ctx, int icon, Class<?> activityClass) {
        this.context = ctx;
        this.activityClass = activityClass;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes sure builder is never null, even when buildNotification skips everything because
        // no activity class was passed.
        builder = new NotificationCompat.Builder(context);
        buildNotification(icon);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void applyChannel() {
        // This id must match the one createChannel registers, or the notification is tied to a
        // channel that does not exist.
        builder.setChannelId("USpeedo_01");
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "USpeedo_01";
        // The user-visible name of the channel.
        CharSequence name = "Speedometer";
        // The user-visible description of the channel.
        String description = "Speedometer notifications";
        // On O and later the channel's importance governs how the notification is shown, so the
        // PRIORITY_MAX set on the builder only matters on older releases.
        int importance = android.app.NotificationManager.IMPORTANCE_LOW;

        android.app.NotificationChannel mChannel = new android.app.NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setLightColor(Color.BLUE);
        // Creating a channel whose id already exists does not change its importance, so calling
        // this on every build is harmless.
        mNotificationManager.createNotificationChannel(mChannel);
    }

    private void buildNotification(int icon) {
        if (activityClass != null) {
            if (controlIntent == null) {
                controlIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
                // The exit action broadcasts this action with the integer extra "extra" set to 2.
                controlIntent.putExtra("extra", 2);
            }
            if (controlPendingIntent == null) {
                // Both broadcasts use request code 0 but different actions, so they stay distinct
                // PendingIntents. FLAG_IMMUTABLE is required for PendingIntents from API 31
                // onward.
                controlPendingIntent = PendingIntent.getBroadcast(context, 0,
                        controlIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            }

            if (overlayIntent == null) {
                overlayIntent = new Intent("com.valnozo.speedometer.action.OVERLAY_SWITCH");
            }
            if (overlayPendingIntent == null) {
                overlayPendingIntent = PendingIntent.getBroadcast(context, 0,
                        overlayIntent, PendingIntent.FLAG_IMMUTABLE);
            }

            if (activityPendingIntent == null && activityClass != null) {
                Intent mIntent = new Intent(context, activityClass);
                activityPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
            }

            Resources res = context.getResources();
            // decodeResource returns null when the resource cannot be decoded, which is why the
            // large icon is set conditionally below.
            Bitmap bitmap = BitmapFactory.decodeResource(res, DrawableIds.icon);

            // build notification
            NotificationCompat.Builder b = new NotificationCompat.Builder(context);
            b.setSmallIcon(icon);
            b.setAutoCancel(true);
            b.setContentTitle(res.getString(ResourceIds.app_name));
            b.setContentText(res.getString(ResourceIds.service_active));
            b.setPriority(NotificationCompat.PRIORITY_MAX);
            b.setWhen(0);
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, res.getString(ResourceIds.menu_exit),
                    controlPendingIntent);
            b.addAction(DrawableIds.ic_featured_video_black_24dp, res.getString(ResourceIds.pref_cat_screen_overlay),
                    overlayPendingIntent);
            builder = b;
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
            // Greater than N_MR1 means API 26 (O) or later, the first level with
            // NotificationChannel.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                createChannel();
                applyChannel();
            }
            if (activityPendingIntent != null) builder.setContentIntent(activityPendingIntent);
        }
    }

    /**
     * Hours are not wrapped. For example, durationSec 3725 gives 1 h, (3725/60)%60 = 2 min and
     * 3725%60 = 5 s, shown as "1:02:05"; 90000 gives "25:00:00". The level argument picks an image
     * from a level-list small icon.
     */
    public Notification buildStatusNotification(int icon, int level, float lastSpeed, float distance, long durationSec, String speedUnits, String distUnits) {
        builder.setSmallIcon(icon, level);
        // Build stats
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // String.format uses the default locale, so the decimal separator may be a comma.
        inboxStyle.addLine(String.format("Last speed: %.1f %s", lastSpeed, speedUnits));
        inboxStyle.addLine(String.format("Distance: %.1f %s", distance, distUnits));
        long sec = durationSec % 60;
        long min = (durationSec / 60) % 60;
        inboxStyle.addLine(String.format("Duration: %d:%02d:%02d", durationSec / 3600, min, sec));
        builder.setStyle(inboxStyle);
        return builder.build();
    }
}
