/*
 * Edits a single sound and repeat count for a battery alert, stored in the edited profile's
 * preferences under PREF_BATT_CLING_SOUND with the _rp and _sound suffixes. onCreate loads them
 * into soundState and into the shared alarm layout, with the repeat list's entries replaced by the
 * battery set. The change listener updates soundState, and onPause copies the picked sound back
 * and saves it. A repeat of 0 and the literal "silent" both stand for no sound once stored.
 */
package com.valnozo.core.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valnozo.core.ArrayResources;
import com.valnozo.core.StringResources;
import com.valnozo.core.XmlResources;

public class BattSoundPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Holds the sound being edited; sound stays null when the alarm is silent.
	 */
	public class SoundSetting {
		public Uri sound = null;
		public int repeat = 0;
	}
	
	AlarmSoundPreference	soundPreference = null;
	private SoundSetting soundState = null;

	private String repeatNone = "none";
	private String repeatOnce = "once";
	private String repeatTwice = "twice";
	private String repeatTriple = "triple";

	private int repeatIndex = 0;
	
	/**
	 * There is no loop case here, so -1 and any value outside 1 to 3 show as none.
	 */
	private String getRepeatLabel(int index) {
		switch (index) {
			case 1:		return repeatOnce;
			case 2:		return repeatTwice;
			case 3:		return repeatTriple;
					
		}
		return repeatNone;
	}
	
	/**
	 * Reads the repeat with the current value as the default, then parses the sound only when it
	 * is not the silent marker and repeat is non-zero. For example, repeat 0 with a stored URI
	 * leaves sound null.
	 */
	private void loadSound(String key, SharedPreferences prefs, SoundSetting setting) {
		setting.repeat = prefs.getInt(key + "_rp", setting.repeat);
		String soundUri = prefs.getString(key + "_sound", "silent");
		
		if (!"silent".equals(soundUri) && setting.repeat != 0) {
			setting.sound = Uri.parse(soundUri);
			if (setting.sound == null) setting.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
	}
	
	/**
	 * Writes the silent marker whenever repeat is 0 or there is no sound, so loadSound gives back
	 * null in either case.
	 */
	private void saveSound(String key, SharedPreferences.Editor edit, SoundSetting setting) {
		edit.putInt(key + "_rp", setting.repeat);
		if (setting.repeat != 0 && setting.sound != null) {
			edit.putString(key + "_sound", setting.sound.toString());
		} else {
			edit.putString(key + "_sound", "silent");
		}
	}
	
	private void refreshRepeatPreference() {
		int repeat = 0;
		if (soundState != null) {
			soundPreference.setSound(soundState.sound);
			repeat = soundState.repeat;
		}

		ListPreference list = (ListPreference)findPreference("PREF_ALARM_REPEAT");
		if (list != null) {
			list.setSummary(getRepeatLabel(repeat));
			list.setValueIndex(repeat < 0 ? 4 : repeat);
		}
	}
	
	/**
	 * Besides the summary, this also moves the list's selected entry, with -1 mapped to position
	 * 4, because the listener returns false and the framework does not store the choice itself.
	 */
	private void applyRepeat(int repeat) {
		
		if (soundState != null) {
			soundState.repeat = repeat;
			repeatIndex = repeat;
		}
		
		ListPreference list = (ListPreference)findPreference("PREF_ALARM_REPEAT");
		if (list != null) {
			list.setSummary(getRepeatLabel(repeat));
			list.setValueIndex(repeat < 0 ? 4 : repeat);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources resources = getResources();


		addPreferencesFromResource(XmlResources.alarm_preference);

		
		repeatNone = resources.getString(StringResources.repeat_none);
		repeatOnce = resources.getString(StringResources.repeat_once);
		repeatTwice = resources.getString(StringResources.repeat_twice);
		repeatTriple = resources.getString(StringResources.repeat_triple);

		soundState = new SoundSetting();
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			loadSound("PREF_BATT_CLING_SOUND", prefs, soundState);
			// repeatIndex starts from the loaded repeat, so the first sound pick knows whether
			// repeat is off.
			repeatIndex = soundState.repeat;
		}

		// get the custom preferences
		soundPreference = (AlarmSoundPreference)findPreference("PREF_ALARM_SOUND");

        refreshRepeatPreference();	
		
		// listen to actions on the repeat
		Preference pref = findPreference("PREF_ALARM_REPEAT");
		if(pref != null){
			pref.setOnPreferenceChangeListener(this);
		}
		ListPreference list = (ListPreference)pref;
		// Replaces the entries from the shared layout with the battery lists; their order must
		// match the index rules in onPreferenceChange.
		list.setEntries(ArrayResources.batt_repeat_names);
		list.setEntryValues(ArrayResources.batt_repeat_values);
		// listen to actions on the sound
		pref = findPreference("PREF_ALARM_SOUND");
		if(pref != null){
			pref.setOnPreferenceChangeListener(this);
		}	
	}
	
	@Override
	protected void onPause() {
		if (soundState != null) {
			// The sound widget holds the user's pick. It is copied back here because sound changes
			// are not written to soundState when they happen.
			soundState.sound = soundPreference.getSound();
			if (soundPreference.getSound() == null) {
				applyRepeat(0);
				repeatIndex = 0;
			}
		}
		
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The repeat of 0 forced above for a missing sound makes saveSound store the
				// silent marker.
				saveSound("PREF_BATT_CLING_SOUND", editor, soundState);
				editor.commit();
			}
		}
		
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("PREF_ALARM_REPEAT"))
		{		
			ListPreference list = (ListPreference)preference;
			String notifyVal = newValue.toString();
			// findIndexOfValue gives the entry's position, and a position of 4 or more becomes -1;
			// for example, the entry at position 2 gives repeat 2.
			repeatIndex = list.findIndexOfValue(notifyVal);
			if (repeatIndex >= 4) repeatIndex = -1;
			applyRepeat(repeatIndex);
		}
		if(preference.getKey().equals("PREF_ALARM_SOUND")){	
			// As in AlarmPreference, picking a sound while repeat is 0 sets repeat to 1, and
			// returning true lets the widget keep the sound.
			if (repeatIndex == 0) applyRepeat(1);
			return true;
		}
		return false;
	}

}
