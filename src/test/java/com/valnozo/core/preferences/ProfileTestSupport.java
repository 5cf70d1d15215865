package com.valnozo.core.preferences;

import android.content.Context;

import com.valnozo.core.preferences.db.PreferencesDBHelper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric keeps static state from test to test: the profile manager and its database helper
 * start again on each test's application.
 */
final class ProfileTestSupport {
	/** Forgets the profiles, so that the next application initialises them on its own data. */
	static void forgetProfiles() {
		try {
			Field helper = PreferencesDBHelper.class.getDeclaredField("mInstance");
			helper.setAccessible(true);
			helper.set(null, null);
			Field inited = ProfileManager.class.getDeclaredField("isInited");
			inited.setAccessible(true);
			inited.set(null, false);
			Field prefs = ProfileManager.class.getDeclaredField("preferences");
			prefs.setAccessible(true);
			((List<?>) prefs.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void freshProfiles(Context context) {
		forgetProfiles();
		ProfileManager.init(context);
	}
}
