/*
 * Builds dashboard tools and their views on a fresh Robolectric activity and feeds them as the
 * service does. Location fixes, speed events and vectors are posted on the default EventBus, or
 * tool methods such as updateSpeed and onTick are called directly. Each view is then drawn onto a
 * TextCanvas that records the drawn strings and path colours, and the test checks the strings
 * joined with "|". Preferences set by a test are snapshotted in setUp and written back in
 * tearDown, so every test starts from the same profile. Tools that register on the default bus are
 * unregistered or put back to listening at the end, since that bus outlives each test.
 */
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
import com.valnozo.core.tools.AddressFinder;
import com.valnozo.core.tools.BatteryMonitor;
import com.valnozo.core.tools.CompassTool;
import com.valnozo.core.widget.AlarmPlayer;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.core.tools.GPSTool;
import com.valnozo.core.tools.MoveTimeTracker;
import com.valnozo.core.tools.RacingTool;
import com.valnozo.core.tools.SpeedLimitAlarm;
import com.valnozo.core.tools.ToolRegistry;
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
	/**
	 * The activity every tool and view in a test is built on; setUp builds a new one for each
	 * test.
	 */
	private Activity host;
	private SharedPreferences prefs;
	/**
	 * Filled by on() only while the test has registered itself on the default bus, as the
	 * limit-crossing test does.
	 */
	public final List<Object> states = new ArrayList<>();

	/**
	 * Keeps each posted IntValueHolder's value in arrival order, so a test can check the sequence
	 * of states a tool announced.
	 */
	@Subscribe public void on(IntValueHolder h) { states.add(h.value); }

	/** A canvas that keeps the texts drawn on it and the colours of its filled paths. */
	static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<Integer> colors = new ArrayList<>();
		/**
		 * Every path drawn is kept by its paint colour only; nothing reaches the bitmap, so a test
		 * can ask whether a colour was used.
		 */
		@Override public void drawPath(android.graphics.Path path, Paint p) { colors.add(p.getColor()); }
		/**
		 * The 800 × 800 bitmap gives the canvas a real backing surface, large enough for the views
		 * drawn here.
		 */
		TextCanvas() { super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)); }
		/**
		 * All four drawText overloads record their text, so a view's strings are captured
		 * whichever form it draws with.
		 */
		@Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
		@Override public void drawText(String t, int s, int e, float x, float y, Paint p) { texts.add(t.substring(s, e)); }
		@Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { texts.add(t.subSequence(s, e).toString()); }
		@Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { texts.add(new String(t, i, n)); }
	}

	/**
	 * Five seconds of main-looper time are run first so posted updates and animations have settled
	 * before the single draw.
	 */
	static TextCanvas render(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		TextCanvas c = new TextCanvas();
		v.draw(c);
		return c;
	}

	/**
	 * Joins the strings in draw order with "|", which is why checks read like "|3|6|90|Max|".
	 */
	public static String shown(View v) {
		return String.join("|", render(v).texts);
	}

	/**
	 * Gives the view exactly w × h with EXACTLY specs and lays it out at the origin, since a view
	 * made by createView has not been measured yet.
	 */
	static void size(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	/**
	 * A fix at a fixed place with 5 m accuracy, which the GPS gauge later shows as "5 m". It is
	 * wrapped as the LocationPair that the tools take from the bus.
	 */
	static LocationPair fix(float speed, long time) {
		Location l = new Location("gps");
		l.setLatitude(48.85);
		l.setLongitude(2.29);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(time);
		return new LocationPair(null, new GpsLocation(l), 0);
	}

	/** The profiles outlive a test: what a test writes is put back afterwards. */
	public static Runnable keep(SharedPreferences... all) {
		List<java.util.Map<String, ?>> saved = new ArrayList<>();
		// Snapshot n belongs to all[n], so the restore loop pairs them by index.
		for (SharedPreferences p : all) saved.add(new java.util.HashMap<>(p.getAll()));
		return () -> {
			for (int n = 0; n < all.length; n++) {
				// Clearing first removes keys a test added. Each saved value is then written back
				// by its runtime type.
				SharedPreferences.Editor e = all[n].edit().clear();
				for (java.util.Map.Entry<String, ?> v : saved.get(n).entrySet()) {
					Object o = v.getValue();
					if (o instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) o);
					else if (o instanceof Integer) e.putInt(v.getKey(), (Integer) o);
					else if (o instanceof Long) e.putLong(v.getKey(), (Long) o);
					else if (o instanceof Float) e.putFloat(v.getKey(), (Float) o);
					else if (o instanceof String) e.putString(v.getKey(), (String) o);
					else e.putStringSet(v.getKey(), (java.util.Set<String>) o);
				}
				// commit writes before the next test's setUp reads the profile.
				e.commit();
			}
		};
	}

	/**
	 * Made in setUp and run in tearDown.
	 */
	private Runnable restore;

	@org.junit.After
	public void tearDown() {
		restore.run();
	}

	/** An aux button turned a quarter for the screen's orientation draws its picture turned about its centre. */
	@Test
	public void auxButtonTurnsItsPictureWithTheOrientation() {
		// A 40 × 40 bitmap with no padding puts the turning centre at (20, 20).
		UlysseImageButton button = new UlysseImageButton(host);
		button.setPadding(0, 0, 0, 0);
		button.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		size(button, 40, 40);
		button.setOrientation(1);
		float[] top = {20, 0};
		button.getImageMatrix().mapPoints(top);
		// Orientation 1 sends the top middle (20, 0) to the left middle (0, 20), a quarter turn
		// about the centre.
		assertEquals(0, top[0], 0.5f);
		assertEquals(20, top[1], 0.5f);
		button.setOrientation(2);
		float[] turned = {20, 0};
		button.getImageMatrix().mapPoints(turned);
		// Orientation 2 sends (20, 0) to the bottom middle (20, 40), a half turn.
		assertEquals(20, turned[0], 0.5f);
		assertEquals(40, turned[1], 0.5f);
	}

	@Before
	public void setUp() {
		// Each test gets a new host, the current profile's preferences, and a restore that covers
		// both the current and global profiles.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = ProfileManager.getCurrentSharedPreferences(host);
		restore = keep(prefs, ProfileManager.getGlobalSharedPreferences(host));
		// the alarm player keeps the audio manager of the first host it met
		host.getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_ALARM, 5, 0);
	}

	@Test
	public void speedometerShowsSpeedMaxAndAverageInTheChosenUnitsAndResetsMax() {
		// Unit "0" draws km/h, as the later check for "km/h" shows.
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
		// 25 m/s × 3.6 = 90 km/h and 10 m/s × 3.6 = 36 km/h. The last event's 36 is drawn digit by
		// digit while 90 stays as the max.
		bus.post(new MaxSpeedEvent(25f));   // 90 km/h
		bus.post(new MaxSpeedEvent(10f));   // 36 km/h
		String text = shown(view);
		assertTrue(text, text.contains("|3|6|90|Max|") && text.contains("km/h"));

		// After the reset the next event, 12 m/s = 43.2 km/h, becomes the new max and is drawn as
		// 43.
		view.resetMaxSpeed();
		bus.post(new MaxSpeedEvent(12f));   // 43 km/h
		assertTrue(shown(view).contains("|43|Max|"));

		prefs.edit().putString("PREF_SPEED_UNITS", "1").putBoolean("PREF_MIN_HUD_MODE", false).commit();
		// reload re-reads the preferences, so the unit "1" change takes effect without a new tool.
		tool.reload();
		// 12 m/s is about 26.8 mph, drawn as the digits 2 and 7.
		bus.post(new MaxSpeedEvent(12f));   // 27 mph
		text = shown(view);
		assertTrue(text, text.contains("mph|") && text.contains("|2|7|"));

		view.setViewMode(1);
		bus.post(new Vector3(15f, 20f, 18f));   // the trip tool's averages
		tool.refreshView();
		// Of the three posted values, the middle one, 20 m/s, shows as the average: 20 × 2.237 ≈
		// 44.7 mph.
		assertTrue(shown(view).contains("44|.7|AVERAGE|"));   // 20 m/s
		tool.setListening(true);
		// The GPS tool registered on the default bus, which outlives this test, so it is taken
		// off.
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
		// updateSpeed takes metres per second, so km/h figures are divided by 3.6.
		tool.updateSpeed(49 / 3.6f);   // in the zone of the 50 km/h limit, below it
		assertEquals(1, tool.limitState);
		tool.updateSpeed(52 / 3.6f);   // over it
		assertEquals(2, tool.limitState);
		// The over-limit state draws a path in rgb(255, 50, 0).
		assertTrue(render(view).colors.contains(Color.rgb(255, 50, 0)));
		tool.updateSpeed(56 / 3.6f);   // between limits
		assertEquals(0, tool.limitState);
		// One state value is posted for each change, 1, then 2, then 0, in that order.
		assertEquals(java.util.Arrays.asList((Object) 1, 2, 0), states);
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void flexibleScaleGrowsToItsNextStepAndStopsThere() {
		prefs.edit().putString("PREF_SPEED_UNITS", "0").putString("PREF_SPEEDOMETER_SUBVIEW", "1").commit();
		SpeedLimitAlarm tool = new SpeedLimitAlarm(host);
		tool.init();
		SpeedometerView2 view = (SpeedometerView2) tool.createView(host, 400, 400, 80, 90);
		size(view, 400, 400);
		// 255 km/h lies within 10 of the dial's 260 km/h end, so the scale is drawn up to a 300
		// mark.
		tool.updateSpeed(255 / 3.6f);   // within 10 of the 260 km/h end
		String text = shown(view);
		assertTrue(text, text.contains("|300|"));
		// Nothing is left queued on the main looper after drawing, so the grown scale schedules no
		// further change.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	static LocationPair fix(double lat, float speed, float bearing, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(2.29);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(time);
		return new LocationPair(null, new GpsLocation(l), 0);
	}

	@Test
	public void compassShowsTheHeadingAndOnATapTheAverageSpeed() {
		prefs.edit().putString("PREF_SPEED_UNITS", "0").putInt("PREF_COMPASS_MODE", 0).commit();
		GPSTool gps = new GPSTool(host);
		CompassTool tool = new CompassTool(host);
		tool.init();
		gps.addListener(tool);
		CompassView view = (CompassView) tool.createView(host, 300, 300, 80, 90);
		tool.setView(view);
		size(view, 300, 300);
		tool.setListening(false);
		// Two fixes one second apart, both heading 90°, drawn as east and 90°.
		EventBus.getDefault().post(fix(48.85, 10f, 90f, 1000));
		EventBus.getDefault().post(fix(48.8501, 20f, 90f, 2000));
		String text = shown(view);
		assertTrue(text, text.contains("|E|90°"));
		view.setMode(1);
		text = shown(view);
		// 20 m/s × 3.6 = 72.0 km/h.
		assertTrue(text, text.contains("|72.0|km/h"));   // 20 m/s over the one second that counts
		tool.setListening(true);
		EventBus.getDefault().unregister(gps);
	}

	@Test
	public void gpsGaugeShowsTheFixAccuracyThenTheSatellitesWhenTheFixAges() {
		// Distance unit "0" shows the fix accuracy in metres.
		prefs.edit().putString("PREF_DISTANCE_UNITS", "0").commit();
		// The tool is made after the fine location permission is granted.
		shadowOf(host.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		GPSTool tool = new GPSTool(host);
		GpsStatusView view = (GpsStatusView) tool.createView(host, 300, 300, 80, 90);
		tool.setView(view);
		size(view, 300, 300);
		tool.setPaused(false);
		android.location.GnssStatus.Builder sats = new android.location.GnssStatus.Builder();
		for (int svid = 1; svid <= 3; svid++)
			sats.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90 * svid, true, true, svid < 3, false, 0, false, 0);
		EventBus.getDefault().post(fix(48.85, 10f, 0f, 1000));
		tool.updateState();
		// While the fix is fresh, the gauge shows its 5 m accuracy.
		assertTrue(shown(view).contains("GPS|5|m"));
		// Eight seconds of looper time age the fix before the satellite status arrives.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
		shadowOf(host.getSystemService(android.location.LocationManager.class)).simulateGnssStatus(sats.build());
		shadowOf(Looper.getMainLooper()).idle();
		tool.updateState();
		assertTrue(shown(view).contains("GPS|3|sats"));
		EventBus.getDefault().unregister(tool);
	}

	@Test
	public void batteryGaugeShowsTheLevelAndATapPlaysTheChosenAlarm() throws Exception {
		android.net.Uri sound = android.net.Uri.parse("content://media/internal/audio/media/7");
		prefs.edit().putString("PREF_BATT_CLING_SOUND_sound", sound.toString()).putInt("PREF_BATT_CLING_SOUND_rp", 1).commit();
		// Registers the sound's length (1000 ms) with the media player shadow so the chosen alarm
		// can be prepared and played.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(host, sound),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		AlarmPlayer.getInstance().init(host);
		BatteryMonitor tool = new BatteryMonitor(host);
		BatteryView view = (BatteryView) tool.createView(host, 200, 200, 80, 90);
		view.loadPreferences();
		size(view, 200, 200);
		tool.setMonitoring(false);
		host.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
				.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 21).putExtra(android.os.BatteryManager.EXTRA_SCALE, 50)
				.putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 3900));
		String text = shown(view);
		// Level 21 on a scale of 50 is 42 %.
		assertTrue(text, text.contains("42"));
		// A single ACTION_DOWN at the view's centre is the tap that starts the alarm.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(AlarmPlayer.getInstance().isPlaying());
		AlarmPlayer.getInstance().stop();
		tool.setMonitoring(true);
	}

	@Test
	public void racingGaugeTimesZeroToSixtyZeroToHundredAndTheQuarterMile() {
		prefs.edit().putString("PREF_SPEED_UNITS", "0").commit();
		RacingTool tool = new RacingTool(host);
		tool.init();
		GaugeView view = (GaugeView) tool.createView(host, 300, 300, 80, 90);
		size(view, 300, 300);
		view.setMode(4);
		tool.setSuspended(false);
		// standing start (extrapolated to t = 0.33 s), then 3 m/s more every second: 60 km/h is
		// passed at 5.89 s, 100 km/h at 9.59 s, the 402.6 m mark at 16.2 s, all timed from the start
		double d = 0;
		// d adds one second of travel at speed v, in metres, each step. Dividing by 111195, the
		// metres in a degree of latitude on a 6371 km sphere, turns it into latitude.
		for (int t = 0; t <= 20; t++) {
			// Speeds run 0, 2, 5, 8 … m/s, rising 3 m/s each second after the first.
			float v = t == 0 ? 0 : 3f * t - 1f;
			d += v;
			EventBus.getDefault().post(fix(48.85 + d / 111195.0, v, 0f, 1000L * t));
		}
		assertTrue(shown(view).startsWith("5|.55|9|.25|15|.86"));
		tool.setSuspended(true);
	}

	@Test
	public void motionTimerStartsANewDayAtItsFirstStopAndKeepsIt() {
		long yesterday = System.currentTimeMillis() - 86_400_000L;
		// Stores a day start from a day earlier, so the first stop must replace it.
		prefs.edit().putLong("PREF_TODAY_MOVE_BEGIN_TIME", yesterday).commit();
		MoveTimeTracker tracker = new MoveTimeTracker(host);
		tracker.setMoving(true);
		tracker.setMoving(false);
		long first = prefs.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0);
		assertTrue(first > yesterday);
		// Five minutes later a new tracker on the same profile stops again. The stored start must
		// stay, since it already belongs to today.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
		MoveTimeTracker restarted = new MoveTimeTracker(host);
		restarted.setMoving(true);
		restarted.setMoving(false);
		assertEquals(first, prefs.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0));
	}

	static void touch(View v, int action, float x, float y) {
		// Events are made with down and event times 0, which is enough for the views under test.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		// A tap is a down and an up at the same point.
		touch(v, android.view.MotionEvent.ACTION_DOWN, x, y);
		touch(v, android.view.MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void musicButtonsOfTheTopBarSendMediaKeysToThePlayer() {
		prefs.edit().putInt("PREF_SHOW_ADDRESS", 1).commit();
		// The music package is read from the global profile, not the current one.
		ProfileManager.getGlobalSharedPreferences(host).edit().putString("MUSIC_PACKAGE", "org.example.player").commit();
		AddressFinder finder = new AddressFinder(host);
		MainInfoView bar = new MainInfoView(host);
		bar.addPanels((ControlView) finder.createView(host, 600, 100, 80, 90), 37);
		size(bar, 600, 100);
		bar.applyAddressMode();   // the stored page: music
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// Two scroll steps after two seconds of looper time bring the music page, child 1 of the
		// bar, into place before its areas are tapped.
		bar.computeScroll();
		bar.computeScroll();
		MusicControlView music = (MusicControlView) bar.getChildAt(1);
		tap(bar, music.playRect.centerX(), music.playRect.centerY());
		tap(bar, music.forwardRect.centerX(), music.forwardRect.centerY());
		// Each key is sent as down (0) then up (1): KEYCODE_MEDIA_PLAY is 126 and
		// KEYCODE_MEDIA_NEXT is 87.
		assertEquals(java.util.Arrays.asList("0:126", "1:126", "0:87", "1:87"), mediaKeys(host, "org.example.player"));   // play, next
	}

	/**
	 * Builds the top bar with the music package set and returns its music page, without scrolling
	 * to it.
	 */
	static MusicControlView musicPanel(Activity host) {
		ProfileManager.getGlobalSharedPreferences(host).edit().putString("MUSIC_PACKAGE", "org.example.player").commit();
		MainInfoView bar = new MainInfoView(host);
		bar.addPanels((ControlView) new AddressFinder(host).createView(host, 600, 100, 80, 90), 37);
		size(bar, 600, 100);
		return (MusicControlView) bar.getChildAt(1);
	}

	/**
	 * Picks the media-button broadcasts sent to one package and reduces each key event to
	 * "action:keycode", in send order.
	 */
	static List<String> mediaKeys(Activity host, String pkg) {
		List<String> keys = new ArrayList<>();
		for (android.content.Intent i : shadowOf(host.getApplication()).getBroadcastIntents()) {
			if (android.content.Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()) && pkg.equals(i.getPackage())) {
				android.view.KeyEvent k = i.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT);
				keys.add(k.getAction() + ":" + k.getKeyCode());
			}
		}
		return keys;
	}

	@Test
	public void musicPlayTappedAgainSendsPlayAgainWhenThePlayerDidNotStart() {
		MusicControlView music = musicPanel(host);
		music.handleTap(music.playRect.centerX(), music.playRect.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the player stays silent
		// The second tap sends play (126) again rather than pause.
		music.handleTap(music.playRect.centerX(), music.playRect.centerY());
		assertEquals(java.util.Arrays.asList("0:126", "1:126", "0:126", "1:126"), mediaKeys(host, "org.example.player"));
	}

	@Test
	public void choosingAnotherMusicAppPausesThePlayingOne() {
		MusicControlView music = musicPanel(host);
		shadowOf(host.getSystemService(android.media.AudioManager.class)).setIsMusicActive(true);
		music.setCurrentMusicPackage("org.example.other");
		// The playing app gets one pause key pair (127), and the newly chosen app gets no keys.
		assertEquals(java.util.Arrays.asList("0:127", "1:127"), mediaKeys(host, "org.example.player"));
		assertEquals(java.util.Collections.emptyList(), mediaKeys(host, "org.example.other"));
	}

	@Test
	public void addressPanelShowsTheGeocodedAddressAndAfterTwoLongPressesTheCoordinates() throws Exception {
		prefs.edit().putInt("PREF_ADDRESS_VIEW_MODE", 0).commit();
		AddressFinder tool = new AddressFinder(host);
		tool.init();
		AddressView view = (AddressView) tool.createView(host, 600, 100, 80, 90);
		size(view, 600, 100);
		// The tool's private geocoder field is read by reflection so its shadow can be given the
		// address to return.
		java.lang.reflect.Field geocoder = AddressFinder.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		android.location.Address address = new android.location.Address(java.util.Locale.US);
		address.setAddressLine(0, "5 Avenue Anatole France");
		address.setCountryName("France");
		shadowOf((android.location.Geocoder) geocoder.get(tool)).setFromLocation(java.util.Collections.singletonList(address));
		tool.setTracking(false);
		EventBus.getDefault().post(fix(48.8584, 0f, 0f, 1000));
		String text = "";
		// The address arrives after the fix is posted, so the view is redrawn every 20 ms for up
		// to 100 tries.
		for (int n = 0; n < 100 && !text.contains("Anatole"); n++) {
			Thread.sleep(20);
			text = shown(view);
		}
		assertTrue(text, text.startsWith("5 Avenue Anatole|France|"));
		// Two long presses, each a down held for one second of looper time before the up; the next
		// fix then shows the coordinates.
		for (int n = 0; n < 2; n++) {
			touch(view, android.view.MotionEvent.ACTION_DOWN, 300, 50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			touch(view, android.view.MotionEvent.ACTION_UP, 300, 50);
		}
		EventBus.getDefault().post(fix(48.8584, 0f, 0f, 2000));
		// 48.8584 north and 2.29 east, longitude first.
		assertTrue(shown(view).startsWith("LON|2.29°E|LAT|48.8584°N|"));
		tool.setTracking(true);
	}
	/**
	 * Depth-first search that returns the root itself or the first match among its children in
	 * order. It returns null when nothing matches.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void tripPanelCountsDistanceAndTimeAndItsMenuRecordsRenewsAndRenames() {
		prefs.edit().putString("PREF_DISTANCE_UNITS", "0").commit();
		ToolRegistry tool = new ToolRegistry(host);
		tool.init();
		com.valnozo.lib.ToolScroller menu = (com.valnozo.lib.ToolScroller) tool.createMenuView1(host, 300, 100, 80, 90);
		size(menu, 300, 100);
		TripStatusView trip = (TripStatusView) menu.getChildAt(0);
		tool.enableTracking(false);
		// Latitude steps of 0.001° are about 111 m, so ten steps make about 1.1 km. Eleven
		// one-second ticks show as 0:00:11.
		for (int t = 0; t <= 10; t++) {   // 111 m a second
			EventBus.getDefault().post(fix(48.85 + t * 0.001, 15f, 0f, System.currentTimeMillis()));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			tool.onTick();
		}
		assertEquals("trip : REC STOP|1|.1|km|0:00|:11", shown(trip));
		List<View> asked = new ArrayList<>();
		menu.setOnToolMenuListener((c, x, y) -> asked.add(c));
		// The tap reaches the listener with the trip view as the menu's owner.
		tap(menu, 50, 50);   // a tap asks the dashboard for the trip's menu
		assertEquals(java.util.Arrays.asList((View) trip), asked);
		assertEquals(2, trip.getMenuNumber());
		// Menu item 1 turns recording on and item 0 starts a new trip, which zeroes the distance
		// and time shown.
		trip.onValuesChanged(trip.getMenuItem(1).itemId, 0);   // record on
		trip.onValuesChanged(trip.getMenuItem(0).itemId, 0);   // new trip
		assertEquals("trip : RECORDING|0|.0|km|0:00|:00", shown(trip));
		trip.onValuesChanged(3, 0);   // rename, offered on the custom trips
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The rename dialog's EditText is found by type, since no id is used here.
		find(d.getWindow().getDecorView(), android.widget.EditText.class).setText("Commute");
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shown(trip).startsWith("Commute : RECORDING|"));
		trip.onValuesChanged(trip.getMenuItem(1).itemId, 0);   // record off
		tool.enableTracking(true);
	}

	@Test
	public void aProfileResetReloadsTheTripsOnTheNextTick() {
		ToolRegistry tool = new ToolRegistry(host);
		tool.init();
		tool.enableTracking(false);
		// Raised before the tick; the tick must reload the trips and leave the tool registered on
		// the bus.
		ToolRegistry.requestReset();   // the profile screen's reset, while the trips count
		tool.onTick();
		assertTrue(EventBus.getDefault().isRegistered(tool));
		tool.enableTracking(true);
	}

	@Test
	public void clockShowsTheTimeIn24Or12HourForm() {
		prefs.edit().putBoolean("PREF_24_CLOCK", true).commit();
		ToolRegistry tool = new ToolRegistry(host);
		tool.init();
		ClockWidget clock = (ClockWidget) tool.createSpeedView(host, 600, 90, 80, 90);
		size(clock, 600, 90);
		String text = shown(clock);
		java.util.Calendar now = java.util.Calendar.getInstance();
		int h = now.get(java.util.Calendar.HOUR_OF_DAY), m = now.get(java.util.Calendar.MINUTE);
		// The separator may be drawn as ":" or "." depending on the blink phase at drawing time.
		assertTrue(text, text.matches(String.format(".*\\|%d[:.]%02d\\|.*", h, m)));   // the separator blinks
		prefs.edit().putBoolean("PREF_24_CLOCK", false).commit();
		tool.reload();
		text = shown(clock);
		now = java.util.Calendar.getInstance();
		h = now.get(java.util.Calendar.HOUR_OF_DAY);
		m = now.get(java.util.Calendar.MINUTE);
		// (h + 11) % 12 + 1 maps hour 0 to 12, 13 to 1 and 12 to 12. Hours below 12 are am, the
		// rest pm.
		assertTrue(text, text.matches(String.format(".*\\|%d[:.]%02d\\|%s\\|.*", (h + 11) % 12 + 1, m, h < 12 ? "am" : "pm")));
	}
}
