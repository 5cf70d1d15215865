/*
 * Static helpers that build a cached display name from the app-name string resource plus the
 * package version name, and that forward in-app state to the application object, which is cast to
 * SpeedometerApplication.
 */
package com.valnozo.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valnozo.lib.Utils;

public class CoreUtils {
	private static String appName = null;

	public static String getAppName(Context context) {
		// Computed once per process. If the package lookup throws, appName stays null and the
		// lookup is retried on the next call. The pro resource is used when Utils.isPro matches
		// speedoProPattern.
		if (appName == null) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				int appNameId = R.string.app_name;
				if (Utils.isPro(context, Utils.speedoProPattern))
					appNameId = R.string.app_name_pro;
				appName = new StringBuilder(context.getResources().getString(
						appNameId)).append(' ')
						.append(pInfo.versionName).toString();
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return appName;
	}

	private static long inAppCounter = 0;

	public static void inApp(Activity activity, boolean inApp) {
		// Forwarding is serialized on the class lock; isInApp reads without taking it.
		synchronized (CoreUtils.class) {
			SpeedometerApplication app = (SpeedometerApplication) activity.getApplication();
			app.inApp(inApp);
		}
	}

	public static boolean isInApp(Application app) {
		SpeedometerApplication speedApp = (SpeedometerApplication) app;
		// The application returns a count, and any positive value counts as in app.
		return speedApp.isInApp() > 0;
	}

}
