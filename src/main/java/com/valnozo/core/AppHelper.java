/*
 * Static helpers over the application object: a cached title built from a name resource plus the
 * package version, and calls that set or query state on the SpeedometerApplication.
 */
package com.valnozo.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valnozo.toolcore.utils.AppUtils;

public class AppHelper {

	private static String versionString = null;
	
	
	/**
	 * The result is the name, a space, then versionName: "Meter" and "2.1" give "Meter 2.1". If
	 * the package lookup fails, null is returned and the lookup runs again on the next call.
	 */
	public static String getAppTitle(Context context) {
		if (versionString == null) {
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				int name_id = ResourceIds.app_name;
 				
				if (AppUtils.processNameContains(context, AppUtils.targetPackage))
					name_id = ResourceIds.app_name_pro;
				
				versionString = new StringBuilder(context.getResources().getString(name_id))
					.append(' ').append(pInfo.versionName).toString();
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionString;
	}
	
	public static void setAppActive(Activity act, boolean isActive) {
		synchronized(AppHelper.class) {
			((SpeedometerApplication)act.getApplication()).setActive(isActive);
		}
	}
	
	public static boolean hasActiveTracks(Application app) {
		return (((SpeedometerApplication)app).getActiveTrackCount() > 0);
	}
}
