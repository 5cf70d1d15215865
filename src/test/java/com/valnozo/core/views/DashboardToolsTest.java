package com.valnozo.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import app.location.model.LocationPair;
import app.location.model.Vector3;

import com.valnozo.core.location.IntValueHolder;
import com.valnozo.core.location.MaxSpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.GPSTool;
import com.valnozo.core.tools.SpeedLimitAlarm;
import com.valnozo.toolcore.location.GpsLocation;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The dashboard's tools fed as the service feeds them, and what their views then draw. */
@RunWith(RobolectricTestRunner.class)
public class DashboardToolsTest {
	private Activity host;
	private SharedPreferences prefs;
	public final List<Object> states = new ArrayList<>();

	@Subscribe public void on(IntValueHolder h) { states.add(h.value); }

	/** A canvas that keeps the texts drawn on it and the colours of its filled paths. */
	static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<Integer> colors = new ArrayList<>();
		@Override public void drawPath(android.graphics.Path path, Paint p) { colors.add(p.getColor()); }
		TextCanvas() { super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)); }
		@Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
		@Override public void drawText(String t, int s, int e, float x, float y, Paint p) { texts.add(t.substring(s, e)); }
		@Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { texts.add(t.subSequence(s, e).toString()); }
		@Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { texts.add(new String(t, i, n)); }
	}

	static TextCanvas render(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		TextCanvas c = new TextCanvas();
		v.draw(c);
		return c;
	}

	static String shown(View v) {
		return String.join("|", render(v).texts);
	}

	static void size(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	static LocationPair fix(float speed, long time) {
		Location l = new Location("gps");
		l.setLatitude(48.85);
		l.setLongitude(2.29);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(time);
		return new LocationPair(null, new GpsLocation(l), 0);
	}

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = ProfileManager.getCurrentSharedPreferences(host);
	}

	@Test
	public void speedometerShowsSpeedMaxAndAverageInTheChosenUnitsAndResetsMax() {
		prefs.edit().putString("PREF_SPEED_UNITS", "0").commit();
		GPSTool gps = new GPSTool(host);
		SpeedLimitAlarm tool = new SpeedLimitAlarm(host);
		tool.init();
		gps.addListener(tool);
		SpeedometerView2 view = (SpeedometerView2) tool.createView(host, 400, 400, 80, 90);
		size(view, 400, 400);
		tool.setListening(false);
		EventBus bus = EventBus.getDefault();
		bus.post(fix(25f, 1000));
		bus.post(new MaxSpeedEvent(25f));   // 90 km/h
		bus.post(new MaxSpeedEvent(10f));   // 36 km/h
		String text = shown(view);
		assertTrue(text, text.contains("|3|6|90|Max|") && text.contains("km/h"));

		view.resetMaxSpeed();
		bus.post(new MaxSpeedEvent(12f));   // 43 km/h
		assertTrue(shown(view).contains("|43|Max|"));

		prefs.edit().putString("PREF_SPEED_UNITS", "1").putBoolean("PREF_MIN_HUD_MODE", false).commit();
		tool.reload();
		bus.post(new MaxSpeedEvent(12f));   // 27 mph
		text = shown(view);
		assertTrue(text, text.contains("mph|") && text.contains("|2|7|"));

		view.setViewMode(1);
		bus.post(new Vector3(15f, 20f, 18f));   // the trip tool's averages
		tool.refreshView();
		assertTrue(shown(view).contains("44|.7|AVERAGE|"));   // 20 m/s
		tool.setListening(true);
		bus.unregister(gps);
	}

	@Test
	public void crossingALimitOfTheListRaisesTheAlarmStateAndTintsTheDial() {
		prefs.edit().putString("PREF_SPEED_UNITS", "0").putString("PREF_SPEEDOMETER_SUBVIEW", "1").commit();
		SpeedLimitAlarm tool = new SpeedLimitAlarm(host);
		tool.init();
		SpeedometerView2 view = (SpeedometerView2) tool.createView(host, 400, 400, 80, 90);
		size(view, 400, 400);
		EventBus.getDefault().register(this);
		tool.updateSpeed(49 / 3.6f);   // in the zone of the 50 km/h limit, below it
		assertEquals(1, tool.limitState);
		tool.updateSpeed(52 / 3.6f);   // over it
		assertEquals(2, tool.limitState);
		assertTrue(render(view).colors.contains(Color.rgb(255, 50, 0)));
		tool.updateSpeed(56 / 3.6f);   // between limits
		assertEquals(0, tool.limitState);
		assertEquals(java.util.Arrays.asList((Object) 1, 2, 0), states);
		EventBus.getDefault().unregister(this);
	}
}
