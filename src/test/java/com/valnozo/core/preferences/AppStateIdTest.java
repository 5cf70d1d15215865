package com.valnozo.core.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The installation's id, in the five parts the main activity splits it into, stays the same
 * from one run of the app to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateIdTest {
	@Test
	public void theIdStaysFromRunToRun() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Field cache = AppStateId.class.getDeclaredField("sID");
		cache.setAccessible(true);
		cache.set(null, null);
		String first = AppStateId.getAppState(context);
		cache.set(null, null);   // the next run reads it from its file
		assertEquals(first, AppStateId.getAppState(context));
		assertEquals(5, AppStateId.splitState(first).length);
	}
}
