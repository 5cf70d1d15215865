package com.valnozo.core.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valnozo.core.PreferenceResourceIds;
import com.valnozo.core.content.SpeedLimit;

/**
 * Edits one speed limit of the list: its speed, the range around it and its four alarms. The
 * limit is stored in the edited profile under the "limit_id" key prefix; "limits_list" holds the
 * speeds of the other limits, which this one may not take.
 */
public class LimitEdit extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private String limitId;
	private int[] otherLimits;
	private SpeedLimit limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PreferenceResourceIds.speed_limit_pref);
		limitId = getIntent().getStringExtra("limit_id");
		otherLimits = getIntent().getIntArrayExtra("limits_list");
		findPreference("PREF_SPEED_EDGE").setOnPreferenceChangeListener(this);
		findPreference("PREF_SPEED_MIN").setOnPreferenceChangeListener(this);
		findPreference("PREF_SPEED_MAX").setOnPreferenceChangeListener(this);
		for (String alarm : SpeedLimit.ALARM_KEYS) {
			findPreference(alarm).setIntent(new Intent(this, AlarmPreference.class)
					.putExtra("limit_id", limitId).putExtra("limit_alarm", alarm));
		}
	}

	/**
	 * The limit is read again on each return, as its alarm screens store their sounds in it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		limit = new SpeedLimit(Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "0")));
		limit.load(prefs, limitId);
		show("PREF_SPEED_EDGE", limit.edgeValue);
		show("PREF_SPEED_MIN", limit.minValue);
		show("PREF_SPEED_MAX", limit.maxValue);
	}

	@Override
	protected void onPause() {
		SharedPreferences.Editor editor = ProfileManager.getEditedPreference(this).edit();
		limit.save(editor, limitId);
		editor.commit();
		super.onPause();
	}

	private void show(String key, int value) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		pref.setText(String.valueOf(value));
		pref.setSummary(String.valueOf(value));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int value;
		try {
			value = Integer.parseInt(newValue.toString());
		} catch (NumberFormatException e) {
			return false;
		}
		String key = preference.getKey();
		if (key.equals("PREF_SPEED_EDGE")) {
			if (otherLimits != null) {
				for (int other : otherLimits)
					if (other == value) return false;
			}
			limit.edgeValue = value;
		} else if (key.equals("PREF_SPEED_MIN")) {
			limit.minValue = value;
		} else {
			limit.maxValue = value;
		}
		preference.setSummary(String.valueOf(value));
		return true;
	}
}
