package com.valnozo.core.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.valnozo.core.ViewIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.editor.Indicator;
import com.valnozo.core.editor.ScreenEditBoard;
import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.fab.BaseFabMenu2;
import com.valnozo.core.location.TripStatusHolder;
import com.valnozo.core.overlay.gauge.GaugeView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.preferences.db.PreferencesDBHelper;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.weather.WeatherProvider;
import com.sun.net.httpserver.HttpServer;

import openweathermap.WeatherServer;

import app.location.model.Flag;
import app.location.model.LocationPair;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/** The overlay the service builds (OverlayManager), over Google Maps set in the overlay app list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayTest {
	static final String MAPS = "com.google.android.apps.maps", HOME = "org.example.home";
	Application app;
	SharedPreferences prefs;
	OverlayManager manager;
	long used = System.currentTimeMillis();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		freshProfiles();
		prefs = ProfileManager.getCurrentSharedPreferences(app);
		prefs.edit().putBoolean("PREF_OVERLAYTOOL_TRIP", true).putBoolean("PREF_OVERLAYTOOL_ALTIMETER", true)
				.putBoolean("PREF_OVERLAYTOOL_PARK", true).putBoolean("PREF_OVERLAYTOOL_WEATHER", true)
				.putString("PREF_SPEED_UNITS", "0").putString("PREF_DISTANCE_UNITS", "0")
				.putString("PREF_ELEVATION_UNITS", "0").commit();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(new ComponentName(MAPS, "com.google.android.maps.MapsActivity"));
		ComponentName home = new ComponentName(HOME, HOME + ".Launcher");
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);
		manager = new OverlayManager(app);
		// what the service does when its app goes to the background
		manager.setOverlayEnabled(true);
		EventBus.getDefault().post(new Flag(true));
	}

	/** Robolectric keeps static state from test to test: the profiles open again on this application. */
	void freshProfiles() {
		ReflectionHelpers.setStaticField(PreferencesDBHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ProfileManager.class, "isInited", false);
		((List<?>) ReflectionHelpers.getStaticField(ProfileManager.class, "preferences")).clear();
		ProfileManager.init(app);
	}

	@After
	public void tearDown() {
		manager.destroy();
	}

	/** The app the usage stats name as the last used one comes to the front. */
	void front(String pkg) {
		ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
		long now = System.currentTimeMillis();
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(++used).build());
		// the overlay looks up the top app at most every 3 s
		ReflectionHelpers.setField(manager, "lastUpdateTime", 0L);
		manager.updateOverlays(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> texts(View gauge) {
		final List<String> texts = new ArrayList<>();
		gauge.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
			@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				texts.add(text.subSequence(start, end).toString());
			}
		});
		return texts;
	}

	static boolean shown(GaugeView gauge) {
		return ((View) gauge.getParent()).getVisibility() == View.VISIBLE;
	}

	@Test
	public void gaugesShowFixesOverTheNavigationAppAndHideAtHome() throws Exception {
		HttpServer server = WeatherServer.start(0, null);
		System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
		GpsLocation fix = new GpsLocation("gps");
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// the service's weather tool starts the provider
		WeatherProvider.getInstance(app);
		front(MAPS);
		for (int i = 0; i < 200 && !texts(manager.weatherTool).contains("14"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		server.stop(0);
		System.clearProperty("weather.server");
		fix.setSpeed(13.4f);
		fix.setBearing(90);
		fix.setAltitude(300);
		EventBus.getDefault().post(new LocationPair(null, fix, 0));
		TripStatus trip = new TripStatus();
		trip.setTotalDistance(12345);
		EventBus.getDefault().post(new TripStatusHolder(trip));

		GaugeView[] gauges = {manager.speedTool, manager.compassTool, manager.tripTool, manager.altitudeTool, manager.parkTool, manager.weatherTool};
		for (GaugeView gauge : gauges)
			assertTrue(shown(gauge));
		assertTrue(texts(manager.speedTool).contains("48"));
		assertTrue(texts(manager.compassTool).contains("E"));
		assertTrue(texts(manager.tripTool).contains("12"));
		assertTrue(texts(manager.altitudeTool).contains("300"));
		assertTrue(texts(manager.parkTool).contains("P"));
		assertTrue(texts(manager.weatherTool).contains("14"));

		front(HOME);
		for (GaugeView gauge : gauges)
			assertFalse(shown(gauge));
	}

	@Test
	public void anotherAppHidesTheGaugesOnlyOnceSeenTwice() {
		front(MAPS);
		front("org.example.chat");
		assertTrue(shown(manager.speedTool));
		front("org.example.chat");
		assertFalse(shown(manager.speedTool));
	}

	@Test
	public void afterTheTwoWeekTrialOnlyTheSpeedGaugeShowsItsValue() {
		prefs.edit().putLong("PREF_TIMED_VAL_0", System.currentTimeMillis() - 15 * 86400000L).commit();
		front(MAPS);
		assertTrue(texts(manager.compassTool).contains("Pro"));
		assertTrue(texts(manager.altitudeTool).contains("Pro"));
		assertTrue(texts(manager.tripTool).contains("Pro"));
		assertFalse(texts(manager.speedTool).contains("Pro"));
	}

	@Test
	public void aTapSendsTheGaugeActionOrTogglesTheMusicWindow() {
		prefs.edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "1").putString("PREF_OVERLAYTOUCH_COMPASS", "2").commit();
		manager.loadPreferences();
		Intent action = new Intent(app, android.app.Activity.class);
		manager.setActionIntent(PendingIntent.getActivity(app, 0, action, PendingIntent.FLAG_IMMUTABLE));
		front(MAPS);

		tap((View) manager.speedTool.getParent());
		assertEquals(action.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

		tap((View) manager.compassTool.getParent());
		assertTrue(manager.musicPanelShown);
		tap((View) manager.compassTool.getParent());
		assertFalse(manager.musicPanelShown);
	}

	@Test
	public void theLayoutEditorKeepsDragSizeAndTransparencyPerOrientation() {
		OverlayItem before = maps();
		front(HOME);
		// what a tap on the app in the overlay app list starts, through the service
		manager.startOverlayFor(MAPS);
		front(MAPS);
		press(window(BaseFAB.class));
		shadowOf(Looper.getMainLooper()).idle();
		ScreenEditBoard board = (ScreenEditBoard) find(ScreenEditBoard.class);
		assertTrue(board.isVertical());
		Indicator speed = board.getList()[0];
		float x = speed.x, y = speed.y;
		touch(board, MotionEvent.ACTION_DOWN, x, y);
		touch(board, MotionEvent.ACTION_MOVE, x + 2, y);
		touch(board, MotionEvent.ACTION_MOVE, x + 42, y + 30);
		touch(board, MotionEvent.ACTION_UP, x + 42, y + 30);
		BaseFabMenu2 menu = (BaseFabMenu2) find(BaseFabMenu2.class);
		press(menu.getChildAt(0));
		press(menu.findViewById(1));
		slide(120);
		press(menu.getChildAt(0));
		press(menu.findViewById(2));
		slide(50);
		// back in the app list: the service turns the overlay off and the layout is saved
		manager.setOverlayEnabled(false);
		manager.updateOverlays(true);

		OverlayItem after = maps();
		assertEquals(before.xVert + before.radius / 2 + 40 - 60, after.xVert);
		assertEquals(before.yVert + before.radius / 2 + 30 - 60, after.yVert);
		assertEquals(120, after.radiusVert);
		assertEquals(before.x, after.x);
		assertEquals(before.y, after.y);
		assertEquals(before.radius / 2, after.radius / 2);
		assertEquals(128, after.alpha);
	}

	OverlayItem maps() {
		OverlayAppsList list = new OverlayAppsList(app);
		list.update();
		return list.get(0);
	}

	List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	View window(Class<?> type) {
		for (View v : windows())
			if (type.isInstance(v))
				return v;
		throw new AssertionError(type);
	}

	View find(Class<?> type) {
		for (View v : windows())
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					if (type.isInstance(((ViewGroup) v).getChildAt(i)))
						return ((ViewGroup) v).getChildAt(i);
		throw new AssertionError(type);
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static void press(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	static void slide(int value) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(ViewIds.seekBarParam)).setProgress(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void tap(View panel) {
		int[] at = new int[2];
		panel.getLocationOnScreen(at);
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
				at[0] + panel.getWidth() / 2f, at[1] + panel.getHeight() / 2f, 0);
		panel.dispatchTouchEvent(down);
	}
}
