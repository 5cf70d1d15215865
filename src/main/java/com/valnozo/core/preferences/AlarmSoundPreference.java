package com.valnozo.core.preferences;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * Sound picker of the alarm screens. The picked sound is held here (null: silent); the screen
 * that shows it stores it.
 */
public class AlarmSoundPreference extends RingtonePreference {

	private Uri sound = null;

	public AlarmSoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Uri getSound() {
		return sound;
	}

	public void setSound(Uri sound) {
		this.sound = sound;
	}

	@Override
	protected Uri onRestoreRingtone() {
		return sound;
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		sound = ringtoneUri;
	}
}
