package com.valnozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.log.LoggerEx;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedGapsTest {

    @Test
    public void applicationCountsScreensAndHoldsTheComponentRegistry() {
        SpeedometerApplication app = (SpeedometerApplication) RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity.class).get();

        AppHelper.setAppActive(screen, true);
        CoreUtils.inApp(screen, true);
        assertTrue(AppHelper.hasActiveTracks(app));
        assertTrue(CoreUtils.isInApp(app));
        AppHelper.setAppActive(screen, false);
        CoreUtils.inApp(screen, false);
        assertFalse(AppHelper.hasActiveTracks(app));
        assertFalse(CoreUtils.isInApp(app));

        int index = app.mComponents.add("Compass", 0, true, new String[] {"p1", "p2"}, new String[] {"d1"});
        assertEquals("Compass", app.mComponents.get(index).name);
        assertEquals("", app.mComponents.get(index).descriptions.get(1));
    }

    @Test
    public void listenerListSkipsDuplicatesAndLetsAListenerRemoveItselfWhileFiring() {
        final ListenerList<Runnable> list = new ListenerList<Runnable>();
        final List<String> calls = new ArrayList<String>();
        Runnable once = new Runnable() {
            public void run() { calls.add("once"); list.remove(this); }
        };
        Runnable always = () -> calls.add("always");
        assertTrue(list.add(once));
        assertFalse(list.add(once));
        list.add(always);
        ListenerList.FireHandler<Runnable> fire = Runnable::run;
        list.fireEvent(fire);
        list.fireEvent(fire);
        assertEquals(List.of("once", "always", "always"), calls);
    }

    @Test
    public void loggerKeepsTheNewest1024Records() {
        LoggerEx.clear();
        for (int i = 0; i < 1030; i++)
            LoggerEx.V("t", "m" + i);
        assertEquals(1024, LoggerEx.getRecordsNum());
        assertEquals("m6", LoggerEx.getFirstRecord().msg);
        assertEquals("m1029", LoggerEx.getLastRecord().msg);
        assertEquals("m7", LoggerEx.get(1).msg);
        LoggerEx.clear();
        assertEquals(0, LoggerEx.getRecordsNum());
    }
}
