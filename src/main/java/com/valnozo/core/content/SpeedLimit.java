package com.valnozo.core.content;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * One speed limit of a limit list: the limit speed (edge), the zone around it in which the limit
 * applies, and the four sounds played when the speed nears, reaches, passes or falls back below
 * it. Speeds are whole numbers in the list's speed units.
 */
public class SpeedLimit {

	/** A sound and how often it repeats (-1 loops, 0 is off). */
	public static class Alarm {
		public Uri uri = null;
		public int repeat = 0;

		void load(SharedPreferences prefs, String key) {
			String s = prefs.getString(key + "_sound", null);
			uri = (s == null || s.equals("silent")) ? null : Uri.parse(s);
			repeat = prefs.getInt(key + "_rp", 0);
		}

		void save(SharedPreferences.Editor editor, String key) {
			editor.putString(key + "_sound", uri == null ? "silent" : uri.toString());
			editor.putInt(key + "_rp", repeat);
		}
	}

	/** Key stems of the four sounds, in the order speed-up, edge, over, below. */
	public static final String[] ALARM_KEYS = { "PREF_SOUND_SPEEDUP", "PREF_SOUND_EDGE", "PREF_SOUND_OVER", "PREF_SOUND_BELOW" };

	public int edgeValue;
	public int minValue;
	public int maxValue;

	public final Alarm speedUpSound = new Alarm();
	public final Alarm edgeSound = new Alarm();
	public final Alarm overSound = new Alarm();
	public final Alarm belowSound = new Alarm();

	public SpeedLimit(int units) {
		this(units, 0);
	}

	/** units: the speed units of the list. The limit applies from 3 below to 2 above the edge. */
	public SpeedLimit(int units, int edge) {
		this(units, edge, edge - 3, edge + 2);
	}

	public SpeedLimit(int units, int edge, int min, int max) {
		edgeValue = edge;
		minValue = min;
		maxValue = max;
	}

	private Alarm[] alarms() {
		return new Alarm[] { speedUpSound, edgeSound, overSound, belowSound };
	}

	public boolean containsSpeed(int speed) {
		return speed >= minValue && speed <= maxValue;
	}

	/** True when the zone lies at least partly between the two speeds, given in either order. */
	public boolean intersectsRange(int speed1, int speed2) {
		return Math.min(speed1, speed2) <= maxValue && Math.max(speed1, speed2) >= minValue;
	}

	public boolean isBelow(int speed) {
		return speed < edgeValue;
	}

	public boolean isAbove(int speed) {
		return speed > edgeValue;
	}

	/** Reads the limit stored under the key prefix; false when there is none. */
	public boolean load(SharedPreferences prefs, String prefix) {
		if (prefs == null || prefix == null || !prefs.contains(prefix + "edge"))
			return false;
		edgeValue = prefs.getInt(prefix + "edge", edgeValue);
		minValue = prefs.getInt(prefix + "min", edgeValue - 3);
		maxValue = prefs.getInt(prefix + "max", edgeValue + 2);
		Alarm[] a = alarms();
		for (int i = 0; i < a.length; i++)
			a[i].load(prefs, prefix + ALARM_KEYS[i]);
		return true;
	}

	public void save(SharedPreferences.Editor editor, String prefix) {
		editor.putInt(prefix + "edge", edgeValue);
		editor.putInt(prefix + "min", minValue);
		editor.putInt(prefix + "max", maxValue);
		Alarm[] a = alarms();
		for (int i = 0; i < a.length; i++)
			a[i].save(editor, prefix + ALARM_KEYS[i]);
	}

	/** Removes the limit stored under the key prefix. */
	public static void clearFrom(SharedPreferences.Editor editor, String prefix) {
		editor.remove(prefix + "edge").remove(prefix + "min").remove(prefix + "max");
		for (String key : ALARM_KEYS)
			editor.remove(prefix + key + "_sound").remove(prefix + key + "_rp");
	}
}
