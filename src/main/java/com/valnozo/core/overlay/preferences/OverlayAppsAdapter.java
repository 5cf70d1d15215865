/*
 * Backs a list view of the apps that get the speed overlay, and edits that list. Each row shows
 * the app's name, package and icon, plus a checkbox, a reset button, and a tap area that launches
 * the app in overlay test mode. Checked rows are kept as positions in the caller's shared
 * selectedItems map, and deleteSelectedApps reads them. Deletes, resets and additions are saved
 * through saveOverlayItems, then the list view is redrawn and the bound speed service is asked to
 * refresh its overlay. The host should call onResume and onPause in pairs, because they bind and
 * unbind that service.
 */
package com.valnozo.core.overlay.preferences;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.applauncher.AppIconCache;
import com.valnozo.core.overlay.OverlayAppsList;
import com.valnozo.core.overlay.OverlayAppsRequest;
import com.valnozo.core.overlay.OverlayItem;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class OverlayAppsAdapter extends BaseAdapter {
    /**
     * Keys and values are both row positions. The caller supplies this map, so it is shared with
     * the caller, and the row checkboxes fill it.
     */
    ConcurrentHashMap<Long, Long> selectedItems = null;
    private OverlayAppsList overlayApps = null;
    private AppIconCache iconLoader = null;
    private ListView listView;

    private String resetMessage = null;
    /**
     * Replaced in the constructor by the localized resource string.
     */
    private String appNotFoundText = "Application not found";

    /**
     * Holds a row's child views in the row's tag, so a recycled row does not have to look them up
     * again.
     */
    private class AppViewHolder {
        TextView appNameView;
        TextView appPackageView;
        ImageView iconView;
        ImageButton resetButton;
    }

    private Context context;

    /**
     * Non-null only between onServiceConnected and unbind or disconnect, so every caller checks it
     * for null before use.
     */
    UlysseSpeedoService speedoService = null;
    private boolean serviceBound = false;

    /**
     * The list is loaded right away, so getCount has a real size before the list view first asks
     * for rows.
     */
    public OverlayAppsAdapter(Context context, ListView listView, ConcurrentHashMap<Long, Long> selectedItems, int mode) {
        this.context = context;
        this.listView = listView;
        this.selectedItems = selectedItems;
        overlayApps = new OverlayAppsList(context);
        iconLoader = new AppIconCache(context);
        updateList();

        Resources res = this.context.getResources();
        res.getString(ResourceIds.delete_overap_dialog_message);
        // A format string; the reset dialog fills it with the app name through String.format.
        resetMessage = res.getString(ResourceIds.reset_overap_dialog_message);
        appNotFoundText = res.getString(ResourceIds.app_not_found);
    }

    /**
     * Empties the shared map and redraws, so every checkbox is drawn unchecked again.
     */
    private void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * commit writes the three test-mode preferences at once, before the event is posted. If there
     * are no profile preferences, no preferences are written, but the OverlayAppsRequest event
     * still goes out on the default EventBus.
     */
    private void enableOverlayTest(String currPackage) {
        // enable test mode
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PREF_SPEED_OVERLAY_MODE", "1");
            editor.putString("PREF_OVERLAY_TESTED_APP", currPackage);
            editor.putBoolean("PREF_IN_APPSETUP_MODE", true);
            editor.commit();
        }

        EventBus.getDefault().post(new OverlayAppsRequest(overlayApps, true, currPackage));
    }

    private void saveOverlayItems() {
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
        if (pref != null) {
            saveItems(pref);
        }
    }

    private void launchApp(int i) {
        OverlayItem overlayItem = (OverlayItem)getItem(i);
        String packageName = null;
        String activityName = null;
        if (overlayItem != null) {
            packageName =  overlayItem.packageName;
            activityName = overlayItem.activityClass;
        }

        // Rows without a package or activity class cannot be launched, so they are skipped without
        // a message.
        if (packageName == null || activityName == null)
            return;

        // enable test mode
        enableOverlayTest(packageName);

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(packageName, activityName);
        // A failed launch only shows a toast, and the test-mode preferences written above stay in
        // place.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to launch application", Toast.LENGTH_SHORT)
                    .show();
        } catch (SecurityException e) {
            Toast.makeText(context, "Unable to launch application", Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            Toast.makeText(context, "Unable to launch application", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Saving goes through the list's own saveItems.
     */
    private void saveItems(SharedPreferences preferences) {
        overlayApps.saveItems();
    }

    private void bindSpeedoService() {
        // BIND_AUTO_CREATE starts the service if it is not running. serviceBound records whether
        // the bind call succeeded.
        serviceBound = context.bindService(new Intent(context, UlysseSpeedoService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * If the service is connected, its overlay is restored and refreshed before unbinding. Any
     * exception is ignored, and serviceBound is cleared either way, so a second call does nothing.
     */
    private void unbindSpeedoService() {
        if (serviceBound) {
            try {
                if (speedoService != null) {
                    speedoService.restoreOverlay();
                    speedoService.refreshOverlay();
                }
                context.unbindService(serviceConnection);
                speedoService = null;
            } catch (Exception e) {
            }
            serviceBound = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            // The cast assumes the service runs in this process and returns its LocalBinder. As
            // soon as it connects, the overlay is reset for editing.
            UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder)service;
            speedoService = binder.getService();
            try {
                if (speedoService != null)
                    speedoService.resetOverlay();
            } catch (Exception e) {}
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound is left unchanged here. Only the reference is cleared, so later refresh
            // calls are skipped.
            speedoService = null;
        }
    };

    @Override
    public int getCount() {
        return overlayApps.size();
    }

    @Override
    public Object getItem(int index) {
        return overlayApps.get(index);
    }

    @Override
    public int getViewTypeCount() {
        // we always have only one view type
        return 1;
    }

    @Override
    public long getItemId(int index) {
        // Ids are row positions, so they shift after a delete.
        return index;
    }

    public void deleteSelectedApps() {
        Resources res = context.getResources();
        // Positions are turned into item objects before the dialog opens, so OK deletes the items
        // that were selected when the user asked. For example, the map {0→0, 3→3} collects the
        // items at rows 0 and 3.
        final ArrayList<OverlayItem> toDelete = new ArrayList<OverlayItem>();

        Iterator<Long> it = selectedItems.values().iterator();
        while (it.hasNext()) {
            long index = it.next();
            OverlayItem overItem = overlayApps.get((int) index);
            toDelete.add(overItem);
        }

        new AlertDialog.Builder(context)
                .setTitle(res
                        .getString(ResourceIds.delete_overlay_apps_title))
                .setPositiveButton(ResourceIds.ok_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                overlayApps.delete(toDelete);

                                // The selection is cleared after the delete because the stored
                                // positions would now point at shifted rows.
                                clearSelection();

                                saveOverlayItems();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(ResourceIds.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setMessage(ResourceIds.delete_overlay_apps_request)
                .create()
                .show();
    }

    public void updateList() {
        overlayApps.update();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AppViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflate the layout for each row item
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(LayoutIds.app_overlay2_item, null);

            viewHolder = new AppViewHolder();
            viewHolder.appNameView = (TextView) convertView.findViewById(ViewIds.appName);
            viewHolder.appPackageView = (TextView) convertView.findViewById(ViewIds.appPackage);
            viewHolder.iconView = (ImageView) convertView.findViewById(ViewIds.imageView1);
            viewHolder.resetButton = (ImageButton)convertView.findViewById(ViewIds.reset);
            // The tag is reset every time the row is bound, because a recycled view still carries
            // its old position. The reset handler reads this tag.
            viewHolder.resetButton.setTag(new Integer(position));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AppViewHolder) convertView.getTag();
            viewHolder.resetButton.setTag(new Integer(position));
        }

        View iv = convertView.findViewById(ViewIds.container);
        if (iv != null) {
            // A new listener is set on every bind so that it captures this row's position.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchApp(position);
                }

            });
        }

        final OverlayItem overlayItem = overlayApps.get(position);

        if (overlayItem != null) {
            viewHolder.appNameView.setText(overlayItem.appName);
            viewHolder.appPackageView.setText(overlayItem.packageName);

            ComponentName cn = new ComponentName(overlayItem.packageName, overlayItem.activityClass);
            // A null icon means the component could not be loaded, so the package line shows the
            // not-found text instead.
            Bitmap icon = iconLoader.getIconByName(cn, "");
            viewHolder.iconView.setImageBitmap(icon);

            if (icon == null) {
                viewHolder.appPackageView.setText(appNotFoundText);
            }

            View bv = convertView.findViewById(ViewIds.reset);
            bv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag rather than a captured variable, so it
                    // matches the row's latest binding.
                    final int pos = (Integer) v.getTag();

                    final OverlayItem item = overlayApps.get(pos);

                    CharSequence appName = item.appName;
                    // Names shorter than 2 characters fall back to the activity class, and the
                    // dialog opens only if the text is longer than 3 characters. For example, an
                    // empty name with class "com.x.Main" opens the dialog, while name "A" with
                    // class "a.B" does nothing.
                    if (appName.length() < 2) {
                        appName = item.activityClass;
                    }
                    if (appName.length() > 3) {
                        String dialogMsg = String.format(resetMessage,
                                appName);

                        new AlertDialog.Builder(context)
                                .setIcon(DrawableIds.icon)
                                .setTitle(
                                        ResourceIds.reset_overapp_dialog_title)
                                .setMessage(dialogMsg)
                                .setPositiveButton(ResourceIds.dialog_ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The item is looked up again when OK is pressed,
                                                // and its defaults are restored. It is then saved,
                                                // redrawn, and the overlay is refreshed.
                                                OverlayItem item = overlayApps.get(pos);

                                                if (item != null) {
                                                    item.resetDefaults();
                                                    String currPackage = item.packageName;
                                                }

                                                saveOverlayItems();

                                                notifyDataSetChanged();

                                                // Reading the field once into a local means the null
                                                // check and the call use the same reference, even if
                                                // a disconnect clears the field in between.
                                                UlysseSpeedoService speedo = speedoService;
                                                if (speedo != null)
                                                    speedo.refreshOverlay();
                                            }
                                        })
                                .setNegativeButton(ResourceIds.dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).create().show();
                    }
                }
            });
        }

        final CheckBox box = (CheckBox)convertView.findViewById(ViewIds.checkBox);
        // The checked state is set from the map on every bind, because recycled views keep the
        // previous row's state.
        box.setChecked(selectedItems.containsKey((long) position));
        box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click handler runs after the box toggles, so isChecked is already the new
                // state.
                if (box.isChecked()) {
                    selectedItems.put((long)position, (long)position);
                } else {
                    selectedItems.remove((long)position);
                }
            }
        });

        return convertView;
    }

    /**
     * Intents without an explicit component are ignored. The new item starts sized to the display,
     * gets its layout metrics, and takes its label from the resolved activity.
     */
    public void addOverlayApp(Intent intent) {
        ComponentName componentName = intent.getComponent();
        if (componentName == null)
            return;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        OverlayItem item = new OverlayItem(dm.widthPixels, dm.heightPixels);
        item.packageName = componentName.getPackageName();
        item.activityClass = componentName.getClassName();

        OverlayManager.applyLayoutMetrics(context, item);

        // Set label of activity
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        item.appName = resolveInfo.loadLabel(pm).toString();
        // Locking overlayApps makes this add wait for any other code that synchronizes on the same
        // list.
        synchronized (overlayApps) {
            overlayApps.add(item);
        }

        saveOverlayItems();

        notifyDataSetChanged();
        UlysseSpeedoService speedo = speedoService;
        if (speedo != null)
            speedo.refreshOverlay();
    }

    /**
     * Restores the overlay and releases the service that onResume bound.
     */
    public void onPause() {
        unbindSpeedoService();
    }

    public void onResume() {
        bindSpeedoService();
    }

}
