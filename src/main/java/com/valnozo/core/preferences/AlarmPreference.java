/*
 * Lets the user pick the sound and repeat count of one alarm of a speed limit loaded from the
 * edited profile's preferences. The intent extra limit_id names the limit to load and save, and
 * limit_alarm picks which of its four sounds (speed-up, edge, over, below) this screen edits.
 * onCreate loads the limit and pushes the chosen sound and repeat into the widgets, and the change
 * listener writes repeat edits straight into speedLimit. onPause copies the selected sound back
 * and saves the whole limit, while repeatIndex tracks the current repeat so that a sound pick can
 * switch repeat on.
 */
package com.valnozo.core.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.StringResources;
import com.valnozo.core.XmlResources;

public class AlarmPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	AlarmSoundPreference	soundPreference = null;
	private SpeedLimit speedLimit = new SpeedLimit(10);
	private String limitId = null;
	private String limitAlarm = null;

	private String repeatNone = "none";
	private String repeatOnce = "once";
	private String repeatTwice = "twice";
	private String repeatTriple = "triple";
	private String repeatLoop = "in loop";
	
	/**
	 * Maps a repeat value to its label: -1 is loop, 0 to 3 are counts, and any other value reads
	 * as none.
	 */
	private String getRepeatLabel(int index) {
		switch (index) {
			case -1:	return repeatLoop;
			case 0:		return repeatNone;
			case 1:		return repeatOnce;
			case 2:		return repeatTwice;
			case 3:		return repeatTriple;
					
		}
		return repeatNone;
	}
	
	/**
	 * Copies the alarm slot named by limitAlarm into the sound widget and the repeat list; with no
	 * alarm key or no sound widget the repeat shown is 0. The four ifs compare against distinct
	 * keys, so at most one of them matches.
	 */
	private void refreshRepeatPreference() {
		int repeat = 0;
		if (limitAlarm != null && soundPreference != null) {
			if (limitAlarm.equals("PREF_SOUND_SPEEDUP")) {
				soundPreference.setSound(speedLimit.speedUpSound.uri);
				repeat = speedLimit.speedUpSound.repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_EDGE")) {
				soundPreference.setSound(speedLimit.edgeSound.uri);
				repeat = speedLimit.edgeSound.repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_OVER")) {
				soundPreference.setSound(speedLimit.overSound.uri);
				repeat = speedLimit.overSound.repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_BELOW")) {
				soundPreference.setSound(speedLimit.belowSound.uri);
				repeat = speedLimit.belowSound.repeat;
			}
		}
		// mirrors the loaded repeat, so that picking a sound turns repeat on only when it is off
		repeatIndex = repeat;

		
		ListPreference list = (ListPreference)findPreference("PREF_ALARM_REPEAT");
		if (list != null) {
			list.setSummary(getRepeatLabel(repeat));
			// the loop entry (-1) sits at index 4 of the list
			list.setValueIndex(repeat < 0 ? 4 : repeat);
		}
	}
	
	private int repeatIndex = 0;
	/**
	 * Writes a repeat value into the slot chosen by limitAlarm and updates only the list summary.
	 * The list's selected entry is not moved here, and onPreferenceChange returns false for the
	 * repeat list, so the framework does not move it either.
	 */
	private void applyRepeat(int repeat) {
		if (limitAlarm != null && soundPreference != null) {
			if (limitAlarm.equals("PREF_SOUND_SPEEDUP")) {
				speedLimit.speedUpSound.repeat = repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_EDGE")) {
				speedLimit.edgeSound.repeat = repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_OVER")) {
				speedLimit.overSound.repeat = repeat;
			}
			if (limitAlarm.equals("PREF_SOUND_BELOW")) {
				speedLimit.belowSound.repeat = repeat;
			}
			
			// repeatIndex only changes when a slot could be written, which keeps it in step with
			// speedLimit.
			repeatIndex = repeat;
		}
		
		Preference pref = findPreference("PREF_ALARM_REPEAT");
		if (pref != null) {
			pref.setSummary(getRepeatLabel(repeat));
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources resources = getResources();


		// The preference tree must be inflated before findPreference can return the sound and
		// repeat entries used below.
		addPreferencesFromResource(XmlResources.alarm_preference);

		
		// The labels are replaced with localized strings before refreshRepeatPreference builds the
		// summary from them.
		repeatNone = resources.getString(StringResources.repeat_none);
		repeatOnce = resources.getString(StringResources.repeat_once);
		repeatTwice = resources.getString(StringResources.repeat_twice);
		repeatTriple = resources.getString(StringResources.repeat_triple);
		repeatLoop = resources.getString(StringResources.repeat_loop);

		
		Intent intent = getIntent();
        if (intent != null) {
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			limitId = extras.getString("limit_id");
    			limitAlarm = extras.getString("limit_alarm");
    			// Without limit_id, the limit keeps the values it was constructed with.
    			if (limitId != null) {
    				SharedPreferences prefs = ProfileManager.getEditedPreference(this);
    	    		if (prefs != null) {
    	    			speedLimit.load(prefs, limitId);
    	    		}
    			}
    		}
        }


		// get the custom preferences
		soundPreference = (AlarmSoundPreference)findPreference("PREF_ALARM_SOUND");

        // Must run after soundPreference is found, or it shows repeat 0 and sets no sound.
        refreshRepeatPreference();	
		
		// listen to actions on the repeat
		Preference pref = findPreference("PREF_ALARM_REPEAT");
		if(pref != null){
			pref.setOnPreferenceChangeListener(this);
		}
		// listen to actions on the sound
		pref = findPreference("PREF_ALARM_SOUND");
		if(pref != null){
			pref.setOnPreferenceChangeListener(this);
		}	
	}
    
	@Override
	protected void onPause() {
		// Copies the picked sound into the edited slot before saving, because until now a sound
		// pick is held only by the widget.
		if (limitAlarm != null && soundPreference != null) {
			if (limitAlarm.equals("PREF_SOUND_SPEEDUP")) {
				speedLimit.speedUpSound.uri = soundPreference.getSound();
			}
			if (limitAlarm.equals("PREF_SOUND_EDGE")) {
				speedLimit.edgeSound.uri = soundPreference.getSound();
			}
			if (limitAlarm.equals("PREF_SOUND_OVER")) {
				speedLimit.overSound.uri = soundPreference.getSound();
			}
			if (limitAlarm.equals("PREF_SOUND_BELOW")) {
				speedLimit.belowSound.uri = soundPreference.getSound();
			}
			// switch off repeat when no sound is selected
			if (soundPreference.getSound() == null) {
				applyRepeat(0);
				repeatIndex = 0;
			}
		}
		
		// Saves every field of speedLimit under limitId, not only the edited slot, and commit
		// writes synchronously so the values are stored before the activity leaves the foreground.
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				speedLimit.save(editor, limitId);
				editor.commit();
			}
		}
		
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// List positions 0 to 3 are repeat counts, and position 4 or above means loop; for
		// example, picking the fifth entry gives index 4, which is stored as -1. This branch falls
		// through to the final return false, so the framework does not store the list value
		// itself, because the repeat lives in speedLimit.
		if(preference.getKey().equals("PREF_ALARM_REPEAT"))
		{		
			ListPreference list = (ListPreference)preference;
			String notifyVal = newValue.toString();
			repeatIndex = list.findIndexOfValue(notifyVal);
			if (repeatIndex >= 4) repeatIndex = -1;
			applyRepeat(repeatIndex);
		}
		if(preference.getKey().equals("PREF_ALARM_SOUND")){	
			// Picking a sound while repeat is none sets repeat to once, so the sound is heard.
			// Returning true lets the sound widget keep its new value.
			if (repeatIndex == 0) applyRepeat(1);
			return true;
		}
		return false;
	}

}
