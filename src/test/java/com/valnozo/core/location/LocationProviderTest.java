/*
 * Feeds simulated GPS fixes, an NMEA GGA sentence and GNSS status changes through Robolectric's
 * shadow LocationManager into a location provider, and checks the events it posts on the default
 * EventBus. The test registers itself as a subscriber, so every event of the four subscribed types
 * lands in events in posting order, and posted() filters them by type. Fixes are one second apart,
 * which lets the tests reason about measured speed. The GGA line supplies the geoid separation
 * that the providers subtract from altitudes unless useMsl(false) is set.
 */
package com.valnozo.core.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.location.model.LocationHolder;
import app.location.model.LocationPair;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** The providers UlysseSpeedoService makes (LocationProvider30 from API 27), fed by the shadow
 * LocationManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationProviderTest {
	public final List<Object> events = new ArrayList<>();
	private ShadowLocationManager lm;
	private Application app;
	private LocationProviderBase provider;
	/**
	 * Fix timestamp in milliseconds; fix() adds 1000 before each fix, so consecutive fixes are
	 * exactly 1 s apart.
	 */
	private long time = 1_700_000_000_000L;

	@Subscribe public void on(MaxSpeedEvent e) { events.add(e); }
	@Subscribe public void on(LocationPair e) { events.add(e); }
	@Subscribe public void on(LocationHolder e) { events.add(e); }
	@Subscribe public void on(GpsStatusEvent e) { events.add(e); }

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		lm = shadowOf(app.getSystemService(LocationManager.class));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Registered before the provider is built so none of its events are missed; the default
		// bus is shared across tests in the process, which is why tearDown unregisters.
		EventBus.getDefault().register(this);
		provider = new LocationProvider30(app);
	}

	private void gga() {
		// a GGA with a geoid separation of 46.9 m: altitudes become heights above sea level
		lm.simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n", time);
	}

	@After
	public void tearDown() {
		// Finished first so the provider stops listening before the test leaves the bus.
		provider.finish();
		EventBus.getDefault().unregister(this);
	}

	private void fix(double lat, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(11.5);
		l.setAltitude(592.3);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		l.setTime(time += 1000);
		lm.simulateLocation(l);
		// Idling delivers the simulated location to the provider's listener on the main looper
		// before the caller reads events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T> List<T> posted(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Object e : events) if (type.isInstance(e)) list.add(type.cast(e));
		return list;
	}

	@Test
	public void fixesBecomeEventsWithSlowSpeedsFiltered() {
		provider.slowSpeed(true, 1.94f);
		gga();
		float[] speeds = { 3.0f, 1.5f, 0.9f, 0.6f };
		// Latitudes step by 0.0001 degrees, about 11 m per one-second fix, each with a 30 m
		// accuracy.
		for (int i = 0; i < speeds.length; i++) fix(48.1 + i * 0.0001, speeds[i], 30);

		// a drop from above the threshold is taken as is, then the mean of the last three speeds
		List<MaxSpeedEvent> max = posted(MaxSpeedEvent.class);
		assertEquals(4, max.size());
		// 1.5 is taken as is; 1.8 = (3.0 + 1.5 + 0.9) / 3 and 1.0 = (1.5 + 0.9 + 0.6) / 3.
		float[] expected = { 3.0f, 1.5f, 1.8f, 1.0f };
		for (int i = 0; i < 4; i++) assertEquals(expected[i], max.get(i).speed, 1e-4);

		List<LocationPair> pairs = posted(LocationPair.class);
		// The first fix has no predecessor, so its pair has a null start; the second pair runs
		// from the first fix to the second.
		assertNull(pairs.get(0).start);
		assertEquals(48.1, pairs.get(1).start.getLatitude(), 1e-9);
		assertEquals(48.1001, pairs.get(1).end.getLatitude(), 1e-9);
		Location last = posted(LocationHolder.class).get(3).location;
		assertEquals(1.0f, last.getSpeed(), 1e-4);
		// The holder carries the filtered speed, and 592.3 m from the fix minus the 46.9 m geoid
		// separation gives 545.4 m.
		assertEquals(545.4, last.getAltitude(), 1e-3);

		// A first-fix time of 1234 and then the GPS provider turned off give two status events, in
		// that order.
		lm.simulateGnssStatusFirstFix(1234);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		List<GpsStatusEvent> status = posted(GpsStatusEvent.class);
		assertEquals(GpsStatusEvent.EngineStatus.FIRST_FIX, status.get(0).engine);
		assertEquals(1234, status.get(0).ttff);
		assertEquals(GpsStatusEvent.EventState.FALSE, status.get(1).state);
	}

	@Test
	public void reportedSpeedWithoutMovementIsReplacedByTheMeasuredOne() {
		fix(48.1, 6.0f, 5);
		// 0.3 m divided by 111200 m per degree of latitude moves the fix 0.3 m north; 1 s later
		// that is a measured 0.3 m/s against the reported 6 m/s.
		fix(48.1 + 0.3 / 111200, 6.0f, 5); // 0.3 m in 1 s
		List<MaxSpeedEvent> max = posted(MaxSpeedEvent.class);
		// The first fix has nothing to measure against, so its reported speed stands.
		assertEquals(6.0f, max.get(0).speed, 1e-4);
		assertEquals(0.3f, max.get(1).speed, 0.01);
	}

	@Test
	public void ellipsoidAltitudeChosenKeepsTheGeoidSeparation() {
		provider.useMsl(false);
		gga();
		fix(48.1, 3.0f, 30);
		// With MSL off, the fix altitude stays 592.3 m even though the GGA gave a separation.
		assertEquals(592.3, posted(LocationHolder.class).get(0).location.getAltitude(), 1e-3);
	}

	@Test
	public void provider23TakesTheGeoidSeparationFromGga() {
		// The provider from setUp is finished before it is replaced, so only the new one listens;
		// tearDown then finishes the replacement.
		provider.finish();
		provider = new LocationProvider23(app);
		gga();
		fix(48.1, 3.0f, 30);
		// LocationProvider23 arrives at the same 545.4 m, using the separation from the GGA
		// sentence.
		assertEquals(545.4, posted(LocationHolder.class).get(0).location.getAltitude(), 1e-3);
	}
}
