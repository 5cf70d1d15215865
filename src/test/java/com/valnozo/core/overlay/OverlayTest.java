/*
 * Runs the speedometer service under Robolectric with the MAPS package listed as an overlay app
 * and checks its overlay gauges end to end. The tests cover what the gauges draw, when their
 * windows show or hide as the foreground app changes, what taps do, how the overlay app list is
 * edited, how the layout editor saves positions, and how the editor menu handles presses. The
 * foreground app is faked through usage stats, and front() makes the overlay look again. A local
 * weather server, started once for the class, feeds the weather gauge. Gauge content is read by
 * drawing into a Canvas that records text and circle colours instead of pixels.
 */
package com.valnozo.core.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.valnozo.core.ViewIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.editor.Indicator;
import com.valnozo.core.editor.ScreenEditBoard;
import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.fab.BaseFabMenu2;
import com.valnozo.core.location.IntValueHolder;
import com.valnozo.core.location.TripStatusHolder;
import com.valnozo.core.overlay.gauge.GaugeView;
import com.valnozo.core.overlay.preferences.OverlayAppsListActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.preferences.db.PreferencesDBHelper;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.toolcore.location.GpsLocation;
import com.sun.net.httpserver.HttpServer;

import openweathermap.WeatherServer;

import app.location.model.LocationPair;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The overlay of the service (its OverlayManager), over Google Maps set in the overlay app list. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	/**
	 * Package names faked in the package manager: MAPS as the listed navigation app, HOME as the
	 * launcher.
	 */
	static final String MAPS = "com.google.android.apps.maps", HOME = "org.example.home";
	Application app;
	SharedPreferences prefs;
	ServiceController<UlysseSpeedoService> service;
	OverlayManager manager;
	/**
	 * Last-used stamp for the fake usage stats; use() increments it, so each call names an app
	 * strictly more recent than the one before.
	 */
	long used = System.currentTimeMillis();

	/**
	 * Shared by every test in the class: started once before them and stopped after.
	 */
	static HttpServer weather;
	static final Location PARIS = new Location(LocationManager.GPS_PROVIDER);

	@BeforeClass
	public static void startWeatherServer() throws Exception {
		// Port 0 lets the system pick a free port; the weather.server property carries the
		// resulting address to the code that reads it.
		weather = WeatherServer.start(0, null);
		System.setProperty("weather.server", "http://127.0.0.1:" + weather.getAddress().getPort());
		PARIS.setLatitude(48.8584);
		PARIS.setLongitude(2.2945);
	}

	@AfterClass
	public static void stopWeatherServer() {
		weather.stop(0);
		System.clearProperty("weather.server");
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static profile state left by an earlier test would otherwise belong to another
		// application instance.
		freshProfiles();
		prefs = ProfileManager.getCurrentSharedPreferences(app);
		prefs.edit().putBoolean("PREF_OVERLAYTOOL_TRIP", true).putBoolean("PREF_OVERLAYTOOL_ALTIMETER", true)
				.putBoolean("PREF_OVERLAYTOOL_PARK", true).putBoolean("PREF_OVERLAYTOOL_WEATHER", true)
				.putString("PREF_SPEED_UNITS", "0").putString("PREF_DISTANCE_UNITS", "0")
				.putString("PREF_ELEVATION_UNITS", "0").putBoolean("PREF_SHOW_SPEED_OVERLAY", true).commit();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(new ComponentName(MAPS, "com.google.android.maps.MapsActivity"));
		ComponentName home = new ComponentName(HOME, HOME + ".Launcher");
		pm.addActivityIfNotPresent(home);
		// The MAIN, HOME and DEFAULT filter makes HOME resolve as the device's home app.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);
		// Stamped now so the last known location is fresh when the service starts.
		PARIS.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, PARIS);
		// the service ends the process when destroyed: that exit is caught here
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkExit(int status) { throw new SecurityException(); }
			// Every other permission check passes, so tearDown is still allowed to set the
			// security manager back to null.
			@Override public void checkPermission(Permission perm) { }
		});
		service = Robolectric.buildService(UlysseSpeedoService.class).create();
		// The private overlayManager field gives the tests direct access to the gauges and to
		// calls such as updateOverlays.
		manager = ReflectionHelpers.getField(service.get(), "overlayManager");
		// the speedometer goes to the background, the usage stats naming it
		use(app.getPackageName());
		service.get().restoreOverlay();
	}

	/** Robolectric keeps static state from test to test: the profiles open again on this application. */
	void freshProfiles() {
		// The database helper singleton, the init flag and the cached preference list are all
		// cleared before init, so ProfileManager.init opens the profiles again for this
		// application.
		ReflectionHelpers.setStaticField(PreferencesDBHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ProfileManager.class, "isInited", false);
		((List<?>) ReflectionHelpers.getStaticField(ProfileManager.class, "preferences")).clear();
		ProfileManager.init(app);
	}

	@After
	public void tearDown() {
		try {
			// The SecurityException thrown on exit is expected and ignored; the finally block
			// removes the security manager in every case, so it never outlives the test.
			service.destroy();
		} catch (SecurityException exit) {
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** The usage stats name the app as the last used one. */
	void use(String pkg) {
		ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
		long now = System.currentTimeMillis();
		// A daily stats entry spanning the last 5 s, with a last-used time above every earlier
		// one, so pkg counts as the most recently used app.
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(++used).build());
	}

	/** The app comes to the front and the service updates its overlay. */
	void front(String pkg) {
		use(pkg);
		// the overlay looks up the top app at most every 3 s
		ReflectionHelpers.setField(manager, "lastUpdateTime", 0L);
		manager.updateOverlays(true);
		// Idled so the view changes the update posts to the main thread are done before the test
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> texts(View gauge) {
		final List<String> texts = new ArrayList<>();
		// The overriding canvas records each string instead of drawing it; the 400 by 400 bitmap
		// gives every other draw call a target.
		gauge.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
			@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				texts.add(text.subSequence(start, end).toString());
			}
		});
		return texts;
	}

	static List<Integer> circles(View gauge) {
		final List<Integer> colors = new ArrayList<>();
		gauge.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			// Alpha is forced to opaque so a colour drawn with transparency still compares equal
			// to an opaque Color.rgb value.
			@Override public void drawCircle(float cx, float cy, float radius, Paint paint) { colors.add(paint.getColor() | 0xff000000); }
		});
		return colors;
	}

	static boolean shown(GaugeView gauge) {
		// Each gauge sits inside a panel, and the panel's visibility is what shows or hides it.
		return ((View) gauge.getParent()).getVisibility() == View.VISIBLE;
	}

	@Test
	public void gaugesShowFixesOverTheNavigationAppAndHideAtHome() throws Exception {
		front(MAPS);
		// The weather arrives asynchronously from the local server: up to 200 rounds of idling
		// plus a 20 ms sleep, about 4 s in all, until the weather gauge draws 14.
		for (int i = 0; i < 200 && !texts(manager.weatherTool).contains("14"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		GpsLocation fix = new GpsLocation(PARIS);
		// 13.4 m/s is 48.2 km/h and a bearing of 90 degrees points east, which gives the 48 and E
		// asserted below.
		fix.setSpeed(13.4f);
		fix.setBearing(90);
		fix.setAltitude(300);
		EventBus.getDefault().post(new LocationPair(null, fix, 0));
		TripStatus trip = new TripStatus();
		// 12345 m, read as 12 on the trip gauge.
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

		// With the launcher in front, every panel must be hidden.
		front(HOME);
		for (GaugeView gauge : gauges)
			assertFalse(shown(gauge));
	}

	@Test
	public void theAppListAddsResetsAndRemovesApps() {
		ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(waze);
		// Binding to the service returns its real binder, so the list screen talks to this service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class),
				service.get().onBind(null));
		OverlayAppsListActivity screen = Robolectric.buildActivity(OverlayAppsListActivity.class).setup().get();
		ListView list = screen.getListView();

		screen.findViewById(ViewIds.btnAdd).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		// The picker's answer, the second app's component, is stored after MAPS, at index 1.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(waze));
		assertEquals("com.waze", stored().get(1).packageName);

		OverlayItem moved = (OverlayItem) list.getAdapter().getItem(1);
		// The item is moved 50 px down in memory only; populateItems creates the rows, so row 1's
		// reset button exists.
		moved.yVert += 50;
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(ViewIds.reset).performClick();
		confirm();
		// Reset brings yVert back to the value a new OverlayItem gets for the same screen size.
		assertEquals(new OverlayItem(moved.screenWidth, moved.screenHeight).yVert, stored().get(1).yVert);

		// Checking row 1, choosing delete and confirming must leave only MAPS.
		list.getChildAt(1).findViewById(ViewIds.checkBox).performClick();
		shadowOf(screen).clickMenuItem(ViewIds.delete);
		confirm();
		assertEquals(1, stored().size());
		assertEquals(MAPS, stored().get(0).packageName);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so the confirmed change runs before stored() reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	OverlayAppsList stored() {
		// A new list read through update() shows what was saved, not the screen's in-memory copy.
		OverlayAppsList list = new OverlayAppsList(app);
		list.update();
		return list;
	}

	@Test
	public void theGaugeWindowsCloseWhenTheOverlayIsDestroyed() {
		// the user granted "display over other apps"
		ShadowSettings.setCanDrawOverlays(true);
		front(MAPS);
		// With overlay permission the panels are added as windows, so the speed panel must be
		// among them.
		assertTrue(windows().contains((View) manager.speedTool.getParent()));
		manager.destroy();
		for (View v : windows())
			assertFalse(v instanceof OverlayPanel);
	}

	@Test
	public void theSpeedGaugeGlowsRedOverTheSpeedLimit() {
		front(MAPS);
		// SpeedLimitAlarm's limit state: 2 is above the limit
		EventBus.getDefault().post(new IntValueHolder(2));
		// Three seconds of looper time let the gauge redraw in the alarm colour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(circles(manager.speedTool).contains(Color.rgb(255, 50, 0)));
	}

	@Test
	public void anotherAppHidesTheGaugesOnlyOnceSeenTwice() {
		front(MAPS);
		// The first front of another app leaves the gauges shown; only the second in a row hides
		// them.
		front("org.example.chat");
		assertTrue(shown(manager.speedTool));
		front("org.example.chat");
		assertFalse(shown(manager.speedTool));
	}

	@Test
	public void afterTheTwoWeekTrialOnlyTheSpeedGaugeShowsItsValue() {
		// A value set 15 days back ends the two-week trial.
		prefs.edit().putLong("PREF_TIMED_VAL_0", System.currentTimeMillis() - 15 * 86400000L).commit();
		front(MAPS);
		assertTrue(texts(manager.compassTool).contains("Pro"));
		assertTrue(texts(manager.altitudeTool).contains("Pro"));
		assertTrue(texts(manager.tripTool).contains("Pro"));
		assertFalse(texts(manager.speedTool).contains("Pro"));
	}

	@Test
	public void aTapSendsTheGaugeActionOrTogglesTheMusicWindow() {
		// With these settings, a tap on the speed gauge sends the action intent and a tap on the
		// compass toggles the music panel, as asserted below.
		prefs.edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "1").putString("PREF_OVERLAYTOUCH_COMPASS", "2").commit();
		// The preferences are reloaded so the manager uses them before the overlay shows.
		manager.loadPreferences();
		Intent action = new Intent(app, Activity.class);
		// FLAG_IMMUTABLE is required for a PendingIntent from API 31 on.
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
		// a tap on the app in the overlay app list asks the service for the editor
		EventBus.getDefault().post(new OverlayAppsRequest(stored(), true, MAPS));
		front(MAPS);
		// Pressing the floating button window opens the editor board.
		press(window(BaseFAB.class));
		shadowOf(Looper.getMainLooper()).idle();
		ScreenEditBoard board = (ScreenEditBoard) find(ScreenEditBoard.class);
		assertTrue(board.isVertical());
		Indicator speed = board.getList()[0];
		float x = speed.x, y = speed.y;
		touch(board, MotionEvent.ACTION_DOWN, x, y);
		// The 2 px move starts the drag; the asserted offsets, 40 in x and 30 in y, are measured
		// from this move, not from the down.
		touch(board, MotionEvent.ACTION_MOVE, x + 2, y);
		touch(board, MotionEvent.ACTION_MOVE, x + 42, y + 30);
		touch(board, MotionEvent.ACTION_UP, x + 42, y + 30);
		BaseFabMenu2 menu = (BaseFabMenu2) find(BaseFabMenu2.class);
		press(menu.getChildAt(0));
		// Item 1's dialog sets radiusVert, slid to 120; item 2, reached after expanding the menu
		// again, sets alpha, slid to 50 and stored as 128.
		press(menu.findViewById(1));
		slide(120);
		press(menu.getChildAt(0));
		press(menu.findViewById(2));
		slide(50);
		// back in the app list: the service turns the overlay off and the layout is saved
		manager.setOverlayEnabled(false);
		manager.updateOverlays(true);

		OverlayItem after = maps();
		// xVert is the corner: old corner plus old radius/2 is the old centre, the drag moves it
		// 40, and the new radius 120 puts the corner 60 back; yVert follows the same rule with 30.
		assertEquals(before.xVert + before.radius / 2 + 40 - 60, after.xVert);
		assertEquals(before.yVert + before.radius / 2 + 30 - 60, after.yVert);
		assertEquals(120, after.radiusVert);
		// Only the vertical-orientation values change; the horizontal x, y and radius stay as they
		// were.
		assertEquals(before.x, after.x);
		assertEquals(before.y, after.y);
		assertEquals(before.radius / 2, after.radius / 2);
		assertEquals(128, after.alpha);
	}

	/** The layout editor opened over Maps, its menu expanded: the first item, laid out below the main button. */
	View editorMenuItem(final boolean[] longClicked) {
		front(HOME);
		EventBus.getDefault().post(new OverlayAppsRequest(stored(), true, MAPS));
		front(MAPS);
		press(window(BaseFAB.class));
		BaseFabMenu2 menu = (BaseFabMenu2) find(BaseFabMenu2.class);
		press(menu.getChildAt(0));
		// One second lets the menu finish expanding, so item 1 has its laid-out position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View item = menu.findViewById(1);
		// The one-element array lets the lambda record the long click.
		item.setOnLongClickListener(v -> longClicked[0] = true);
		return item;
	}

	@Test
	public void holdingAMenuItemWithAJitterFiresItsLongClick() {
		boolean[] longClicked = {false};
		View item = editorMenuItem(longClicked);
		ViewGroup menu = (ViewGroup) item.getParent();
		// The centre of the item in the menu's coordinates, since the touches go to the menu.
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		touch(menu, MotionEvent.ACTION_DOWN, x, y);
		touch(menu, MotionEvent.ACTION_MOVE, x + 1, y + 1);
		// A 1 px jitter with the finger held for 1 s must still count as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(longClicked[0]);
	}

	@Test
	public void aCancelledPressOnAMenuItemFiresNoLongClick() {
		boolean[] longClicked = {false};
		View item = editorMenuItem(longClicked);
		touch(item, MotionEvent.ACTION_DOWN, 1, 1);
		touch(item, MotionEvent.ACTION_CANCEL, 1, 1);
		// The full second passes after the cancel without a long click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(longClicked[0]);
	}

	@Test
	public void releasingAMenuItemAfterALongClickOrADragFiresNoClick() {
		boolean[] longClicked = {false};
		View item = editorMenuItem(longClicked);
		List<View> clicked = new ArrayList<>();
		item.setOnClickListener(clicked::add);
		touch(item, MotionEvent.ACTION_DOWN, 1, 1);
		// The first press is held for a second, which gives a long click, and its release must not
		// click; the second press moves 199 px before release and must not click either.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(item, MotionEvent.ACTION_UP, 1, 1);
		touch(item, MotionEvent.ACTION_DOWN, 1, 1);
		touch(item, MotionEvent.ACTION_MOVE, 200, 1);
		touch(item, MotionEvent.ACTION_UP, 200, 1);
		assertTrue(longClicked[0]);
		assertTrue(clicked.isEmpty());
	}

	@Test
	public void aGaugeWhoseTouchActionIsTurnedOffLetsTouchesThrough() {
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "1").commit();
		manager.loadPreferences();
		front(MAPS);
		View panel = (View) manager.speedTool.getParent();
		// With a touch action set, the panel window takes touches.
		assertEquals(0, flags(panel) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// the touch action set back to none while the gauges are shown
		prefs.edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "0").commit();
		manager.loadPreferences();
		// Reloading the setting alone, without a new front(), must mark the window not touchable.
		assertTrue((flags(panel) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}

	static int flags(View window) {
		return ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
	}

	@Test
	public void aTapOnTheSetupScreenLeavesItOpen() {
		OverlaySetupActivity screen = Robolectric.buildActivity(OverlaySetupActivity.class).setup().get();
		View content = screen.findViewById(android.R.id.content);
		tap(content);
		// tap() sends only the down; the up is added here at the centre, and the screen must stay
		// open.
		touch(content, MotionEvent.ACTION_UP, content.getWidth() / 2f, content.getHeight() / 2f);
		assertFalse(screen.isFinishing());
	}

	OverlayItem maps() {
		return stored().get(0);
	}

	List<View> windows() {
		// The views added through the shadow window manager, one per overlay window.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	View window(Class<?> type) {
		for (View v : windows())
			if (type.isInstance(v))
				return v;
		throw new AssertionError(type);
	}

	View find(Class<?> type) {
		// Looks only one level down, at the direct children of each top-level window.
		for (View v : windows())
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					if (type.isInstance(((ViewGroup) v).getChildAt(i)))
						return ((ViewGroup) v).getChildAt(i);
		throw new AssertionError(type);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time 0 and event time now; x and y are in the view's own coordinates.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static void press(View v) {
		// A down and then an up at (1, 1), just inside the view's top-left corner.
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
		// Only an ACTION_DOWN is sent, at the panel's centre as computed from its position on
		// screen.
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
				at[0] + panel.getWidth() / 2f, at[1] + panel.getHeight() / 2f, 0);
		panel.dispatchTouchEvent(down);
	}
}
