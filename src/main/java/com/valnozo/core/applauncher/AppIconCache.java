/*
 * Caches one rendered icon bitmap and label per activity component, filling each entry on first
 * request from either a ResolveInfo or a component name and rendering it through IconRenderer.
 * Both public getters lock the cache map before the lookup, so the private loaders run only under
 * that lock. Entries are never removed. Each entry is stored before its icon is loaded, so a
 * failed load stays cached with a null icon and is not retried.
 */
package com.valnozo.core.applauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Cache of application icons. Icons can be made from any thread.
 */
public class AppIconCache {

	private final Context context;

	private final PackageManager packageManager;

	private final Bitmap defaultIcon;

	private final HashMap<ComponentName, IconEntry> cache = new HashMap<ComponentName, AppIconCache.IconEntry>(50);

	public AppIconCache(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();

		new IconRenderer.LabelMetrics(context);

		defaultIcon = createDefaultIcon();
	}

	private IconEntry loadEntryFromInfo(ComponentName name, ResolveInfo info) {
		IconEntry entry = cache.get(name);
		if (entry == null) {
			// no entry found create new one and put it to cache
			entry = new IconEntry();
			cache.put(name, entry);

			entry.label = info.loadLabel(packageManager).toString();
			if (entry.label == null) {
				entry.label = info.activityInfo.name;
			}

			Drawable dr = info.activityInfo.loadIcon(packageManager);
			entry.icon = IconRenderer.createIcon(dr, context);
		}
		return entry;
	}

	private IconEntry loadEntryFromName(ComponentName name, String label) {

		IconEntry entry = cache.get(name);
		if (entry == null) {
			// no entry found create new one and put it to cache
			entry = new IconEntry();
			cache.put(name, entry);
			entry.label = label;

			try {
				Drawable dr = packageManager.getActivityIcon(name);
				entry.icon = IconRenderer.createIcon(dr, context);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return entry;
	}

	private Bitmap createDefaultIcon() {
		final Drawable defaultActivityIcon = packageManager.getDefaultActivityIcon();

		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below one,
		// so each side is clamped to at least one pixel.
		final Bitmap icon = Bitmap.createBitmap(Math.max(defaultActivityIcon.getIntrinsicWidth(), 1),
				Math.max(defaultActivityIcon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(icon);
		defaultActivityIcon.setBounds(0, 0, icon.getWidth(), icon.getHeight());
		defaultActivityIcon.draw(canvas);

		return icon;
	}

	public Bitmap getDefaultIcon() {
		return defaultIcon;
	}

	public Bitmap getIcon(ComponentName component, ResolveInfo resolveInfo) {
		synchronized (cache) {
			// Null arguments return null before the cache is touched, since HashMap would
			// otherwise accept a null key.
			if (resolveInfo == null || component == null) {
				return null;
			}

			IconEntry entry = loadEntryFromInfo(component, resolveInfo);
			return entry.icon;
		}
	}

	public Bitmap getIconByName(ComponentName component, String label) {
		synchronized (cache) {
			if (component == null) {
				return null;
			}

			IconEntry entry = loadEntryFromName(component, label);
			return entry.icon;
		}
	}

	private static class IconEntry {
		public Bitmap icon;
		public String label;
	}
}
