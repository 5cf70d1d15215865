package com.valnozo.core.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen that adds nothing beyond the base activity setup.
 */
public class BatteryPreferences extends PreferenceActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getResources();
	}

}
