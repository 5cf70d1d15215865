/*
 * Models a launchable app entry in the cell tree, built from a resolved PackageManager entry, from
 * a bare label, or from saved package, class and version values. launch starts an explicit
 * activity from packageName, className, action and an optional MIME type. It then posts a
 * ChannelKey event and, for an Activity context, applies a zoom transition. writeXml appends
 * action, package, class and version to the base Cell attributes.
 */
package com.valnozo.core.appservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import app.location.model.ChannelKey;
import com.valnozo.core.AnimRes;
import com.valnozo.lib.util.ApiFeatures;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlSerializer;

public class AppCell extends Cell {
	public String action = Intent.ACTION_MAIN;
	public String packageName;
	public String className;
	public String mimeType = null;
	public int versionCode;
	public final ComponentName component;

	Intent launchIntent = null;

	public AppCell(PackageManager pm, ResolveInfo r, Bitmap icon, String action) {
		super();
		this.action = action;
		this.name = r.loadLabel(pm).toString();
		
		// get activity info
		ComponentInfo ai = r.activityInfo;
		// Service entries leave activityInfo null, so serviceInfo supplies the package and class
		// instead.
		if (ai == null) ai = r.serviceInfo;
		
		if (name == null && ai != null)
			name = r.activityInfo.name;

		this.icon = icon;
		packageName = ai.applicationInfo.packageName;
		className = ai.name;
		component = new ComponentName(packageName, className);
		
		// A failed package lookup leaves versionCode at 0, which writeXml then omits.
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
		}
		catch (Exception e) {
			versionCode = 0;
		}
		setLaunchComponent(new ComponentName(packageName, className),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		type = "app";
	}

	@Override
	public boolean launch(Context cnt, View sender) {
		Intent intent = new Intent();
		// With no context nothing is started, yet true is still returned, as on every path through
		// this method.
		if (cnt == null)
			return true;
		intent.setClassName(packageName, className);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (mimeType != null) 
			intent.setType(mimeType);
		try {
			cnt.startActivity(intent);
			// The ChannelKey event is posted only after startActivity returned without throwing.
			EventBus .getDefault().post(new ChannelKey(packageName));
			if (cnt instanceof Activity)
				ApiFeatures.getInstance().getAdapter()
						.overridePendingTransition((Activity)cnt, AnimRes.zoom_enter, AnimRes.zoom_exit);
		}			
		catch (ActivityNotFoundException e) {
			// Each failure ends in a toast naming its kind; none propagates to the caller.
			Toast.makeText(cnt, "Unable to launch application", Toast.LENGTH_SHORT).show();
		} 
		catch (SecurityException e) {
			Toast.makeText(cnt, "Security exception during application launch", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Toast.makeText(cnt, "General error during application launch", Toast.LENGTH_SHORT).show();
		}	

		return true;
	}

	@Override
	public boolean writeXml(XmlSerializer s) throws Exception {		
		super.writeXml(s);
		// action
		s.attribute("", "action", this.action);		
		// package
		if (packageName != null && className != null &&
				packageName.length() > 0 &&	className.length() > 0) {
			// Package and class are written together, and only when both are non-empty, so a
			// reader sees both or neither.
			s.attribute("", "package", this.packageName);
			// class
			s.attribute("", "class", className);
		}
		// versionCode
		if (versionCode > 0) {
			// A versionCode of 0 or below is not written; ShortcutCell.fromXml reads a missing
			// version back as 0.
			s.attribute("", "version", String.valueOf(versionCode));
		}

		return true;
	}

	/**
	 * Builds a launcher-category MAIN intent for comp; setFlags replaces any flags rather than
	 * adding to them.
	 */
	final void setLaunchComponent(ComponentName comp, int flag) {
		launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
		launchIntent.setComponent(comp);
		launchIntent.setFlags(flag);
	}

	public AppCell(String label, Bitmap image) {
		super();
		this.name = label;
		this.icon = image;
		packageName = "com.valnozo";
		className = "shortcut";
		component = new ComponentName(packageName, className);
		type = "app";
	}

	public AppCell(String label) {
		super();
		this.name = label;
		packageName = "com.valnozo";
		className = "shortcut";
		component = new ComponentName(packageName, className);
		type = "app";
	}

	/**
	 * Rebuilds an entry from saved values with no PackageManager lookup, so version is taken as
	 * given.
	 */
	public AppCell(String packg, String cls, String label, int version, boolean fixedState) {
		super(fixedState, label);
		this.packageName = packg;
		this.className = cls;
		component = new ComponentName(packg, cls);
		versionCode = version;
		setLaunchComponent(new ComponentName(packageName, className),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		type = "app";
	}
}
