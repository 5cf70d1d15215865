/*
 * The tests open the real preference screens through Robolectric and change values the way each
 * screen's controls report them, by calling its listeners directly. They then read the stored
 * results through ProfileManager's current, global or edited preferences. entry() finds the intent
 * a settings entry would start, and open() with close() keep at most one sub-screen open, pausing
 * and stopping the previous one before the next is built. setUp and tearDown reset the static
 * profile state around each test.
 */
package com.valnozo.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.valnozo.core.ViewIds;
import com.valnozo.core.content.SpeedLimit;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.config.IUIColors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings: a value changed in each kind of preference of the settings screen is what the app
 * then reads from the current profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ProfileTestSupport.freshProfiles(context);
	}

	@After
	public void tearDown() {
		ProfileTestSupport.forgetProfiles();
	}

	/** The intent of the screen entry whose extras or target name the given text. */
	static Intent entry(PreferenceGroup group, String text) {
		// Searches depth-first, nested groups included, and returns null when nothing matches. A
		// match is an intent whose target class name ends in text, or whose color_key extra equals
		// text.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			Intent in = p.getIntent();
			if (in != null && (in.getComponent().getClassName().endsWith(text)
					|| (in.getExtras() != null && text.equals(in.getExtras().getString("color_key")))))
				return in;
			if (p instanceof PreferenceGroup && (in = entry((PreferenceGroup) p, text)) != null)
				return in;
		}
		return null;
	}

	/**
	 * The controller of the sub-screen open now, or null; only one is kept at a time.
	 */
	private ActivityController<?> opened = null;

	/** Opens a screen of the settings, leaving the one open before. */
	private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		// close() runs first, so the screen left behind is paused and stopped before the new one
		// is created.
		close();
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened = c;
		return c.get();
	}

	private void close() {
		if (opened != null) opened.pause().stop();
		opened = null;
	}

	@Test
	public void changedSettingsAreReadByTheApp() {
		ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
		AppPreferencesActivity screen = settings.get();
		PreferenceGroup root = screen.getPreferenceScreen();
		assertTrue(((CheckBoxPreference) screen.findPreference("PREF_HAPTIC_FEEDBACK")).isChecked()); // its default

		((CheckBoxPreference) screen.findPreference("PREF_GRAYSCALE")).setChecked(true);
		((ListPreference) screen.findPreference("PREF_SPEED_UNITS")).setValue("2");
		((ListPreference) screen.findPreference("PREF_WIND_UNIT")).setValue("1");
		((ListPreference) screen.findPreference("PREF_TRACKS_CLEAN_DURATION")).setValue("60000");
		((ListPreference) screen.findPreference("PREF_TRACKS_CLEAN_DISTANCE")).setValue("2000.0");

		// The needle colour screen is found by its color_key extra. Its hue bar is moved to 120 as
		// if by the user, and its pickedColor is what PREF_NEEDLE_COLOR must hold.
		ColorPreference color = open(ColorPreference.class, entry(root, "PREF_NEEDLE_COLOR"));
		color.onProgressChanged(color.hueBar, 120, true);
		HudPreferences hud = open(HudPreferences.class, entry(root, "HudPreferences"));
		hud.onProgressChanged(hud.valueBar, 50, true);
		NightPreferences night = open(NightPreferences.class, entry(root, "NightPreferences"));
		// A dim of 70 is read back below as 0.7, that is 70 hundredths.
		night.onProgressChanged(night.dimSeekBar, 70, true);

		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		BattSoundPreference battery = open(BattSoundPreference.class, entry(root, "BattSoundPreference"));
		// The sound is set on the preference and then reported to the change listener, as the
		// picker would report it.
		battery.soundPreference.setSound(sound);
		battery.onPreferenceChange(battery.soundPreference, sound.toString());

		// LimitsList is built outside open(), so it stays open while its edit and alarm screens
		// open over it.
		LimitsList limits = Robolectric.buildActivity(LimitsList.class, entry(root, "LimitsList")).setup().get();
		// Clicking row 0 starts the editor, and its intent carries the limit_id used to load the
		// limit at the end.
		shadowOf(limits.getListView()).performItemClick(0);
		Intent limitIntent = shadowOf(limits).getNextStartedActivity();
		LimitEdit edit = open(LimitEdit.class, limitIntent);
		edit.onPreferenceChange(edit.findPreference("PREF_SPEED_EDGE"), "35");
		// The alarm screen is opened with the intent held by the edit screen's sound entry.
		Intent alarmIntent = edit.findPreference("PREF_SOUND_EDGE").getIntent();
		AlarmPreference alarm = open(AlarmPreference.class, alarmIntent);
		alarm.soundPreference.setSound(sound);
		alarm.onPreferenceChange(alarm.soundPreference, sound.toString());
		alarm.onPreferenceChange(alarm.findPreference("PREF_ALARM_REPEAT"), "3");
		alarm = open(AlarmPreference.class, alarmIntent);   // a sound picked again keeps the repeat
		alarm.onPreferenceChange(alarm.soundPreference, sound.toString());
		// Closes the last sub-screen before the settings screen itself finishes.
		close();

		screen.finish();
		settings.pause().stop().destroy();

		// The values are read only after the settings screen has been destroyed.
		SharedPreferences app = ProfileManager.getCurrentSharedPreferences(context);
		assertTrue(app.getBoolean("PREF_GRAYSCALE", false));
		// the address panel reads it from the global preferences
		assertTrue(ProfileManager.getGlobalSharedPreferences(context).getBoolean("PREF_GRAYSCALE", false));
		assertEquals("2", app.getString("PREF_SPEED_UNITS", "1"));
		// The wind unit, set as the string "1", is read back as an int, and the clean duration as
		// a long, so each key keeps its own stored type.
		assertEquals(1, app.getInt("PREF_WIND_UNIT", 0));
		assertEquals(60000L, app.getLong("PREF_TRACKS_CLEAN_DURATION", 0));
		// a shared key: the track cleaner reads it from the global preferences
		assertEquals(2000f, ProfileManager.getGlobalSharedPreferences(context).getFloat("PREF_TRACKS_CLEAN_DISTANCE", 0), 0);
		assertEquals(color.pickedColor, app.getInt("PREF_NEEDLE_COLOR", 0));
		assertEquals(hud.color, app.getInt("PREF_HUD_COLOR", 0));
		assertEquals(0.7f, app.getFloat("PREF_NIGHT_COLOR_DIM", 0), 0.001f);
		assertEquals(sound.toString(), app.getString("PREF_BATT_CLING_SOUND_sound", "silent"));
		assertEquals(1, app.getInt("PREF_BATT_CLING_SOUND_rp", 0));
		SpeedLimit limit = new SpeedLimit(2);
		// The limit is loaded by the id from the editor's intent. It must hold the edge value 35,
		// the sound, and the repeat of 3 set before the sound was picked again.
		assertTrue(limit.load(app, limitIntent.getStringExtra("limit_id")));
		assertEquals(35, limit.edgeValue);
		assertEquals(sound, limit.edgeSound.uri);
		assertEquals(3, limit.edgeSound.repeat);
	}

	@Test
	public void theBaseColorKeepsTheEditsOfTheModeLeft() {
		UiColorPreferences screen = open(UiColorPreferences.class, null);
		// Hue 120 in HSV mode gives the first edit.
		screen.onProgressChanged(screen.hueSeekBar, 120, true);
		int hsvEdited = screen.color;
		// In RGB mode the value bar sets blue, so 0 keeps red and green from the HSV edit and
		// drops blue.
		screen.onClick(screen.rgbRadio);
		screen.onProgressChanged(screen.valueSeekBar, 0, true);           // no blue
		int rgbEdited = Color.rgb(Color.red(hsvEdited), Color.green(hsvEdited), 0);
		assertEquals(rgbEdited, screen.color);

		// Back in HSV mode the value bar sets V. The expected colour is the RGB edit converted to
		// HSV with V raised to 1, so HSV mode starts from the colour RGB mode left.
		screen.onClick(screen.hsvRadio);
		screen.onProgressChanged(screen.valueSeekBar, 100, true);         // full brightness
		float[] hsv = new float[3];
		Color.colorToHSV(rgbEdited, hsv);
		hsv[2] = 1f;
		assertEquals(Color.HSVToColor(hsv), screen.color);
		// close() pauses and stops the screen before the edited profile's stored base colour is
		// read.
		close();
		assertEquals(screen.color, ProfileManager.getEditedPreference(context).getInt("PREF_BASE_UI_COLOR", 0));
	}

	@Test
	public void aNewPrimaryColorIsToldToTheColorListeners() {
		AppConfig colors = AppConfig.getInstance(context);
		final int[] seen = {0};
		// The listener records the primary colour at the moment it is notified.
		IUIColors.onColorChangedListener listener = () -> seen[0] = colors.getPrimaryColor();
		colors.addOnColorChangeListener(listener);
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		// The value is committed first; updateColors then reads it from these preferences and
		// notifies the listeners.
		prefs.edit().putInt(IUIColors.PREF_PRIMARY_COLOR, Color.RED).commit();
		colors.updateColors(prefs);
		// Removed before the assertion so the listener is not left on the AppConfig instance.
		colors.removeOnColorChangeListener(listener);
		assertEquals(Color.RED, seen[0]);
	}

	@Test
	public void anAddedLimitOpensInItsOwnSlot() {
		LimitsList limits = Robolectric.buildActivity(LimitsList.class).setup().get();
		limits.findViewById(ViewIds.btnAdd).performClick();   // 20, first of the list
		// The first editor's intent is consumed here, so the next call returns the intent of the
		// second add.
		shadowOf(limits).getNextStartedActivity();
		limits.findViewById(ViewIds.btnAdd).performClick();   // 40, after 20 and 30
		SpeedLimit added = new SpeedLimit(0);
		// The second added limit is loaded from the edited profile by its limit_id.
		assertTrue(added.load(ProfileManager.getEditedPreference(context),
				shadowOf(limits).getNextStartedActivity().getStringExtra("limit_id")));
		assertEquals(40, added.edgeValue);
	}
}
