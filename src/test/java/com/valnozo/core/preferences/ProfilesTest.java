/*
 * Each test starts from a profile manager that ProfileTestSupport resets and initialises on the
 * test application, and forgets again afterwards, since that state is static. Screens are driven
 * through Robolectric controllers: answer() fills and confirms the latest dialog, tapRow() clicks
 * an icon in a list row, and slowScale() reads back one per-profile setting.
 * ProfileManager.initOnBackupRestore() reloads the profiles from the database, so assertions made
 * after it check what was stored.
 */
package com.valnozo.core.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Profiles: created, switched, renamed and deleted on the profiles screen, each with its own
 * settings, all of it stored in the preferences database and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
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

	/**
	 * Fills the name field of the latest dialog when a name is given, leaving it as it is for
	 * null, then presses the given button.
	 */
	private static void answer(int button, String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (name != null)
			((TextView) dialog.findViewById(ViewIds.tripName)).setText(name);
		dialog.getButton(button).performClick();
		// Idling lets work that the click handler posts to the main looper finish before the test
		// looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the icon of a row of the profiles list. */
	private static void tapRow(ProfilePreference screen, int row, int icon) {
		// The row view comes straight from the adapter, with no recycled view, rather than from
		// the children the list has laid out.
		ListView list = screen.findViewById(ViewIds.list);
		list.getAdapter().getView(row, null, list).findViewById(icon).performClick();
	}

	/**
	 * Reads the current profile's slow-speed flag, false when unset; the tests use this setting to
	 * tell profiles apart.
	 */
	private static boolean slowScale() {
		return ProfileManager.getCurrentSharedPreferences(null).getBoolean("PREF_SLOW_SPEED", false);
	}

	@Test
	public void profilesKeepTheirOwnSettings() {
		// The settings screen is paused while the profiles screen opens over it, as when profiles
		// are reached from settings.
		ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
		settings.pause();
		// The profiles screen is started with the intent of the settings entry whose target class
		// ends in ProfilePreference.
		ActivityController<ProfilePreference> profiles = Robolectric.buildActivity(ProfilePreference.class,
				SettingsTest.entry(settings.get().getPreferenceScreen(), "ProfilePreference")).setup();
		// Dialog id 4 is the one answer() then fills with the new name.
		profiles.get().showDialog(4);
		answer(DialogInterface.BUTTON_POSITIVE, "Work");
		profiles.get().onItemClick(null, null, 1, 1);            // pick Work
		// Leaving profiles and resuming settings means the checkboxes below are written while Work
		// is current.
		profiles.pause().stop();
		settings.resume();
		((CheckBoxPreference) settings.get().findPreference("PREF_SLOW_SPEED")).setChecked(true);
		((CheckBoxPreference) settings.get().findPreference("PREF_NIGHT_MODE")).setChecked(true); // shared by all
		// The settings screen goes through finish and destroy before any stored value is read.
		settings.get().finish();
		settings.pause().stop().destroy();

		assertEquals("Work", ProfileManager.getCurrentProfileName());
		assertTrue(slowScale());
		// After switching to Default, the slow-speed flag reads false again, while the night-mode
		// flag set under Work still reads true.
		ProfileManager.setCurrentProfile("Default");
		assertFalse(slowScale());
		assertTrue(ProfileManager.getCurrentSharedPreferences(context).getBoolean("PREF_NIGHT_MODE", false));

		// A fresh profiles screen, built without an intent, lists Default in row 0 and Work in row
		// 1.
		profiles = Robolectric.buildActivity(ProfilePreference.class).setup();
		tapRow(profiles.get(), 1, ViewIds.edit_icon);
		answer(DialogInterface.BUTTON_POSITIVE, "Car");
		ProfileManager.initOnBackupRestore();                       // read back from the database
		assertArrayEquals(new String[] { "Default", "Car" }, ProfileManager.getProfileList(context));
		// The renamed profile still carries the slow-speed setting made under Work.
		assertTrue(ProfileManager.setCurrentProfile("Car"));
		assertTrue(slowScale());

		// Removing needs only a confirmation, so answer() types no name.
		tapRow(profiles.get(), 1, ViewIds.remove_icon);
		answer(DialogInterface.BUTTON_POSITIVE, null);
		ProfileManager.initOnBackupRestore();
		assertArrayEquals(new String[] { "Default" }, ProfileManager.getProfileList(context));
		// Deleting the current profile leaves Default current, with its own setting false.
		assertEquals("Default", ProfileManager.getCurrentProfileName());
		assertFalse(slowScale());
	}

	@Test
	public void everyAddChecksTheFreeLimitAndARenameShowsAtOnce() {
		ProfilePreference screen = Robolectric.buildActivity(ProfilePreference.class).setup().get();
		// With Default and Home present, the second add is refused with a toast and the list stays
		// as it was.
		screen.findViewById(ViewIds.add_profile).performClick();
		answer(DialogInterface.BUTTON_POSITIVE, "Home");
		screen.findViewById(ViewIds.add_profile).performClick();     // Default and Home: the free limit
		assertEquals(screen.getString(ResourceIds.profiles_no_more_free), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "Default", "Home" }, ProfileManager.getProfileList(context));

		tapRow(screen, 1, ViewIds.edit_icon);
		answer(DialogInterface.BUTTON_POSITIVE, "Car");
		// Row 1 of the visible list shows the new name without the screen being rebuilt.
		ListView list = screen.findViewById(ViewIds.list);
		assertEquals("Car", ((TextView) list.getChildAt(1).findViewById(ViewIds.edge_value)).getText().toString());
	}

	@Test
	public void theSettingsScreenKeepsThePickedProfileWhenItTurns() {
		// Work is created directly through ProfileManager, without the add dialog.
		ProfileManager.createNewProfile(context, "Work", false);
		ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
		settings.pause();
		ActivityController<ProfilePreference> profiles = Robolectric.buildActivity(ProfilePreference.class).setup();
		profiles.get().onItemClick(null, null, 1, 1);            // pick Work
		profiles.pause().stop();
		settings.resume();
		settings.recreate();                                       // the screen turns
		((CheckBoxPreference) settings.get().findPreference("PREF_SLOW_SPEED")).setChecked(true);
		settings.get().finish();
		settings.pause().stop().destroy();

		// The change made after the recreation still lands in Work.
		assertEquals("Work", ProfileManager.getCurrentProfileName());
		assertTrue(slowScale());
	}

	@Test
	public void theProfileListScreenListsTheProfiles() {
		ProfileManager.createNewProfile(context, "Home", false);
		ListAdapter rows = Robolectric.buildActivity(ProfileListActivity.class).setup().get().getListAdapter();
		assertEquals(3, rows.getCount());                            // Default, Home, "Add new"
		assertEquals("Default", rows.getItem(0));
		assertEquals("Home", rows.getItem(1));
	}

	@Test
	public void deletingAnotherProfileKeepsTheCurrentOneAfterARestart() {
		ProfileManager.createNewProfile(context, "A", false);
		ProfileManager.createNewProfile(context, "B", false);
		ProfileManager.setCurrentProfile("B");
		// Deleting a profile that is not current must not move the current one, even after the
		// profiles are reloaded.
		ProfileManager.deleteProfile("A", context);
		ProfileManager.initOnBackupRestore();
		assertEquals("B", ProfileManager.getCurrentProfileName());
	}
}
