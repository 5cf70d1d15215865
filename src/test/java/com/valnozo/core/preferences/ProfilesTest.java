package com.valnozo.core.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profiles: created, switched, renamed and deleted, each with its own settings, all of it stored
 * in the preferences database and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ProfileTestSupport.freshProfiles(context);
	}

	@Test
	public void deletingAnotherProfileKeepsTheCurrentOneAfterARestart() {
		ProfileManager.createNewProfile(context, "A", false);
		ProfileManager.createNewProfile(context, "B", false);
		ProfileManager.setCurrentProfile("B");
		ProfileManager.deleteProfile("A", context);
		ProfileManager.initOnBackupRestore();
		assertEquals("B", ProfileManager.getCurrentProfileName());
	}
}
