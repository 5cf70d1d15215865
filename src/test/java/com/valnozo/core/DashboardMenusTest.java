package com.valnozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.preferences.AppPreferencesActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.views.DashboardToolsTest;
import com.valnozo.core.views.SpeedometerView2;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.speedometerpro.UlysseSpeedometerPro;
import com.valnozo.toolcore.help.HelpActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's radial (HUD) menu, its panels and the main menu, tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardMenusTest {
	private DashboardView dash;

	private void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the radial menu with a tap on the speedometer and taps one of its buttons. */
	private void hudButton(int action) {
		View speedo = dash.speedometer;
		tap(dash, speedo.getLeft() + speedo.getWidth() / 2f, speedo.getTop() + speedo.getHeight() / 2f);
		assertTrue(dash.radialMenuOpen);
		Point p = dash.radialMenu.findButtonPosition(action);
		tap(dash.radialMenu, p.x, p.y);
	}

	private android.app.Application app;
	private Runnable restore;

	@org.junit.Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		restore = DashboardToolsTest.keep(ProfileManager.getCurrentSharedPreferences(app), ProfileManager.getGlobalSharedPreferences(app));
	}

	/** Starts the main screen; the service the activity starts runs and answers its bind, as on a device. */
	private UlysseSpeedometerPro start() throws InterruptedException {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		ProfileManager.getGlobalSharedPreferences(app).edit().putBoolean("EULA_OK", true).putBoolean("BURNIN_OK", true).commit();
		ActivityController<UlysseSpeedometerPro> controller = Robolectric.buildActivity(UlysseSpeedometerPro.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		UlysseSpeedometerPro host = controller.start().postCreate(null).resume().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The views reach the service on the first refresh tick, a wall-clock second after resume.
		for (int n = 0; n < 150 && !host.serviceReady; n++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		dash = host.mainView;
		return host;
	}

	@org.junit.After
	public void tearDown() {
		restore.run();
	}

	@Test
	public void hudMenuAndMainMenuActions() throws Exception {
		UlysseSpeedometerPro host = start();
		SharedPreferences global = ProfileManager.getGlobalSharedPreferences(host);
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(host);

		boolean night = global.getBoolean("PREF_NIGHT_MODE", false);
		hudButton(16);   // day/night
		assertEquals(!night, global.getBoolean("PREF_NIGHT_MODE", false));

		hudButton(4);    // reset max
		assertTrue(((SpeedometerView2) dash.speedometer).maxSpeedReset);

		hudButton(15);   // units and alarms panel
		assertTrue(dash.leftPanelShown);
		dash.leftPanel.notifyAction(12, 0, 0);   // knots
		assertEquals("2", prefs.getString("PREF_SPEED_UNITS", ""));
		boolean sound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
		dash.leftPanel.notifyAction(13, 0, 0);   // alarm sound
		assertEquals(!sound, prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true));
		host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // closes the panel
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		hudButton(5);    // HUD mode
		assertTrue(host.hudMode);
		assertEquals(1, dash.getViewMode());
		assertEquals(View.INVISIBLE, dash.leftGauge.getVisibility());

		dash.positionSpeedPanel();   // the main menu
		dash.speedPanel.notifyAction(51, 0, 0);   // settings
		assertEquals(AppPreferencesActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	/** Counts the radial menu's pixels inside a button that are clearly more red than blue, as drawn. */
	private int reddishPixels(int action, int neighbour) {
		View menu = dash.radialMenu;
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		menu.draw(new android.graphics.Canvas(shot));
		Point c = dash.radialMenu.findButtonPosition(action), n = dash.radialMenu.findButtonPosition(neighbour);
		double r = Math.hypot(n.x - c.x, n.y - c.y) / 2 * 0.9;   // neighbours are two radii apart
		int count = 0;
		for (int y = (int) (c.y - r); y < c.y + r; y++)
			for (int x = (int) (c.x - r); x < c.x + r; x++)
				if (x >= 0 && y >= 0 && x < shot.getWidth() && y < shot.getHeight() && Math.hypot(x - c.x, y - c.y) < r) {
					int p = shot.getPixel(x, y);
					if (android.graphics.Color.red(p) > android.graphics.Color.blue(p) + 32)
						count++;
				}
		return count;
	}

	@Test
	public void hudMenuButtonsKeepTheirColoursAfterTheNightModeSwitch() throws Exception {
		start();
		hudButton(16);   // day/night, which closes the menu
		View speedo = dash.speedometer;
		tap(dash, speedo.getLeft() + speedo.getWidth() / 2f, speedo.getTop() + speedo.getHeight() / 2f);
		assertTrue(dash.radialMenuOpen);
		assertTrue(reddishPixels(10, 9) > 0);   // the orange glow of COMM, next to NAVI
	}

	@Test
	public void gpsGaugeOnTheMainScreenAnswersATap() throws Exception {
		start();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		View gps = dash.digitalGauge;   // handed to the service's GPS tool by now
		tap(dash, gps.getLeft() + gps.getWidth() / 2f, gps.getTop() + gps.getHeight() / 2f);
		// the recent-apps menu with the GPS on, the location settings with it off
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertTrue(dash.contextMenuShown || settings != null && android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
	}

	private void fix(double lat, float speed) {
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(2.2945);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void bottomBarTimersStartAtTheFirstStopOfTheFixes() throws Exception {
		ProfileManager.getCurrentSharedPreferences(app).edit()
				.putLong("PREF_TODAY_MOVE_BEGIN_TIME", System.currentTimeMillis() - 86_400_000L).commit();
		start();
		View timers = dash.topBar.getChildAt(2);   // the page after the address and the music
		for (int t = 0; t < 3; t++)
			fix(48.8584 + t * 0.0001, 11f);   // 11 m a second
		Thread.sleep(1100);   // the service ticks on wall-clock seconds
		assertEquals("time|curr|0:00|today|0:00", DashboardToolsTest.shown(timers));
		fix(48.8586, 5f);   // standing still
		// one second after the stop both timers show it: the separator blinks on odd seconds
		String shown = "";
		for (int n = 0; n < 100 && !shown.equals("time|curr|0.00|today|0.00"); n++) {
			Thread.sleep(100);
			shown = DashboardToolsTest.shown(timers);
		}
		assertEquals("time|curr|0.00|today|0.00", shown);
	}

	@Test
	public void aLongPressInTheMainMenuOpensItsScreenOnce() throws Exception {
		UlysseSpeedometerPro host = start();
		while (shadowOf(host).getNextStartedActivity() != null) ;
		dash.positionSpeedPanel();   // the main menu
		java.lang.reflect.Field f = ButtonGrid.class.getDeclaredField("cells");
		f.setAccessible(true);
		ButtonGrid.Cell help = null;
		for (ButtonGrid.Cell[] column : (ButtonGrid.Cell[][]) f.get(dash.speedPanel))
			for (ButtonGrid.Cell cell : column)
				if (cell != null && cell.action == 55)
					help = cell;
		dash.speedPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, help.x, help.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past the long-press timeout
		dash.speedPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, help.x, help.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(HelpActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
