package com.valnozo.core.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceDataStore;
import android.preference.PreferenceManager;

import com.valnozo.core.PreferenceResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The settings screen. Its values are those of the profile being edited, which is the current
 * profile unless another one is picked on the profiles screen; on leaving, the edited profile
 * becomes the current one.
 */
public class AppPreferencesActivity extends PreferenceActivity {

	private static final String DEFAULTS_NAME = "settings_defaults";
	private static final int[] SCREENS = { PreferenceResourceIds.userpreferences, PreferenceResourceIds.hud_preference,
			PreferenceResourceIds.overlays_preferences, PreferenceResourceIds.track2_pref };

	private String shownProfile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			ProfileManager.setEditedPreference(ProfileManager.getCurrentProfileName());
		// the defaults of the screens, shown for the keys the profile does not hold yet
		for (int screen : SCREENS)
			PreferenceManager.setDefaultValues(this, DEFAULTS_NAME, MODE_PRIVATE, screen, true);
		getPreferenceManager().setPreferenceDataStore(new ProfileStore(this, getSharedPreferences(DEFAULTS_NAME, MODE_PRIVATE)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		String edited = ProfileManager.getEditedPreferenceName();
		if (!edited.equals(shownProfile)) {
			shownProfile = edited;
			setPreferenceScreen(null);
			for (int screen : SCREENS)
				addPreferencesFromResource(screen);
			listBluetoothDevices();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing())
			ProfileManager.setCurrentProfile(ProfileManager.getEditedPreferenceName());
	}

	/**
	 * The paired devices are the choices of the Bluetooth start list.
	 */
	private void listBluetoothDevices() {
		List<String> names = new ArrayList<String>();
		List<String> addresses = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null) {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					names.add(device.getName());
					addresses.add(device.getAddress());
				}
			}
		} catch (SecurityException e) {
			// no Bluetooth permission: no devices to offer
		}
		MultiSelectListPreference devices = (MultiSelectListPreference) findPreference("PREF_STARTUP_BT_DEVICES");
		devices.setEntries(names.toArray(new CharSequence[0]));
		devices.setEntryValues(addresses.toArray(new CharSequence[0]));
	}

	/**
	 * Reads and writes the profile being edited; a key it does not hold reads as the screen's
	 * default.
	 */
	private static class ProfileStore implements PreferenceDataStore {
		private final Context context;
		private final SharedPreferences defaults;

		ProfileStore(Context context, SharedPreferences defaults) {
			this.context = context;
			this.defaults = defaults;
		}

		private SharedPreferences profile() {
			return ProfileManager.getEditedPreference(context);
		}

		private SharedPreferences source(String key) {
			return profile().contains(key) ? profile() : defaults;
		}

		@Override public void putString(String key, String value) { profile().edit().putString(key, value).commit(); }
		@Override public void putStringSet(String key, Set<String> values) { profile().edit().putStringSet(key, values).commit(); }
		@Override public void putInt(String key, int value) { profile().edit().putInt(key, value).commit(); }
		@Override public void putLong(String key, long value) { profile().edit().putLong(key, value).commit(); }
		@Override public void putFloat(String key, float value) { profile().edit().putFloat(key, value).commit(); }
		@Override public void putBoolean(String key, boolean value) { profile().edit().putBoolean(key, value).commit(); }
		@Override public String getString(String key, String defValue) { return source(key).getString(key, defValue); }
		@Override public Set<String> getStringSet(String key, Set<String> defValues) { return source(key).getStringSet(key, defValues); }
		@Override public int getInt(String key, int defValue) { return source(key).getInt(key, defValue); }
		@Override public long getLong(String key, long defValue) { return source(key).getLong(key, defValue); }
		@Override public float getFloat(String key, float defValue) { return source(key).getFloat(key, defValue); }
		@Override public boolean getBoolean(String key, boolean defValue) { return source(key).getBoolean(key, defValue); }
	}
}
