/*
 * Robolectric tests of the parking screen, run with native graphics so the map can be drawn to a
 * bitmap and its pixels checked. Each test seeds a position, either as the last known GPS location
 * or only through events, and may store a car-parking spot in PoiStore. It then builds the
 * activity and feeds it LocationHolder events over the default EventBus. The helpers fix(), find()
 * and idle() build locations, find views by class in the window and advance the main looper so
 * posted work and map callbacks run.
 */
package com.valnozo.core.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.location.model.LocationHolder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.valnozo.core.ViewIds;
import com.valnozo.core.map.MapChip;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.poi.PoiStore;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParkingActivityTest {

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time, so callers give only the
     * coordinates.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Searches depth-first from v, v itself first, and returns the first view that is an instance
     * of type, or null when none matches. Callers use the result directly, so a missing view fails
     * with an exception rather than an assertion.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Advances the paused main looper's clock by two seconds and runs the tasks due in that span,
     * delayed ones and the map's async callbacks included.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The spot saved at a fix 500 m north shows with its distance, on the chip and in the info
     * panel, on the map, with a line from the position to it; a spot saved later takes its place.
     */
    @Test
    public void savedSpotIsShownWithDistanceAndDirection() {
        Application app = RuntimeEnvironment.getApplication();
        Location here = fix(48.8584, 2.2945);
        // The spot is 0.0045 degrees of latitude north of here at the same longitude. At about
        // 111.2 km per degree that is 0.0045 × 111.2 ≈ 0.50 km, which the chip shows as "0.5 km".
        Location spot = fix(48.8629, 2.2945);
        // Gives the activity a known position at start-up; the third test leaves this out.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Stored before the activity is built, so the screen finds the spot when it starts.
        PoiStore.getInstance(app).setPoi(IPoi.POI_CAR_PARKING, new Poi(spot, IPoi.POI_CAR_PARKING));

        ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        idle();
        // The posted fix is the same point as the last known one; idle() lets the work it triggers
        // finish before the views are read.
        EventBus.getDefault().post(new LocationHolder(here));
        idle();

        View root = activity.getWindow().getDecorView();
        assertTrue(find(root, MapChip.class).getText().toString().startsWith("0.5 km"));
        DistanceUnits units = DistanceUnits.getInstance(null);
        // The expected text is built with the same DistanceUnits call rather than a literal, so it
        // does not depend on a hard-coded unit.
        assertEquals(units.format(here.distanceTo(spot), 2), ((TextView) root.findViewById(ViewIds.parkDist)).getText().toString());
        assertEquals(units.getUnitLabel(), ((TextView) root.findViewById(ViewIds.distUnit)).getText().toString());

        MapView mapView = find(root, MapView.class);
        // A one-slot array lets the callback lambda hand the map out, since a captured local must
        // be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        // Draws the map view into an off-screen bitmap of its own size. The spot and the position
        // are then projected to screen points, and their pixels are compared with the one at (5,
        // 5), taken as the background.
        Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(shot));
        Point s = map[0].getProjection().toScreenLocation(new LatLng(spot.getLatitude(), spot.getLongitude()));
        Point h = map[0].getProjection().toScreenLocation(new LatLng(here.getLatitude(), here.getLongitude()));
        int background = shot.getPixel(5, 5);
        assertNotEquals(background, shot.getPixel(s.x, s.y));
        // Both points share a longitude, so the line between them runs vertically on screen. Its
        // midpoint must differ from the background, while a pixel 40 px to the side must not,
        // which rules out the whole area being painted.
        assertNotEquals(background, shot.getPixel((s.x + h.x) / 2, (s.y + h.y) / 2));
        assertEquals(background, shot.getPixel((s.x + h.x) / 2 + 40, (s.y + h.y) / 2));

        // a new spot replaces the old one, and the open screen turns to it
        PoiStore.getInstance(app).setPoi(IPoi.POI_CAR_PARKING, new Poi(fix(48.8674, 2.2945), IPoi.POI_CAR_PARKING));
        // The new spot is 0.009 degrees north, twice the first distance or about 1.0 km. The fix
        // is posted again so the screen updates with it.
        EventBus.getDefault().post(new LocationHolder(here));
        idle();
        // One entry after two setPoi calls shows the spot was replaced, not added.
        assertEquals(1, PoiStore.getInstance(app).getPois(IPoi.POI_CAR_PARKING).size());
        assertTrue(find(root, MapChip.class).getText().toString().startsWith("1.0 km"));
    }

    /** The info panel's arrow turns on screen when a fix changes the direction to the spot. */
    @Test
    public void newFixRedrawsTheArrowToTheSpot() {
        Application app = RuntimeEnvironment.getApplication();
        Location here = fix(48.8584, 2.2945);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PoiStore.getInstance(app).setPoi(IPoi.POI_CAR_PARKING, new Poi(fix(48.8629, 2.2945), IPoi.POI_CAR_PARKING));
        ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        idle();
        EventBus.getDefault().post(new LocationHolder(here));
        idle();

        View arrow = activity.getWindow().getDecorView().findViewById(ViewIds.arrow);
        // Drawing the arrow clears its dirty flag, so the check that follows starts from a clean
        // view.
        arrow.draw(new Canvas(Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(arrow.isDirty());
        // the spot now lies to the west
        EventBus.getDefault().post(new LocationHolder(fix(48.8629, 2.3045)));
        // No idle() runs before this, so the arrow must be invalidated while the post itself is
        // delivered.
        assertTrue(arrow.isDirty());
    }

    /** Without a last known position, the first fix that arrives centres the map on it. */
    @Test
    public void firstFixCentresTheMapWhenNoPositionWasKnown() {
        // No last known location is set here, so the posted fix is the first position the screen
        // gets.
        Location here = fix(48.8584, 2.2945);
        ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        idle();
        EventBus.getDefault().post(new LocationHolder(here));
        idle();

        MapView mapView = find(activity.getWindow().getDecorView(), MapView.class);
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        // The camera target is read after idle() and matched within 0.001 degrees, about 111 m of
        // latitude.
        LatLng target = map[0].getCameraPosition().target;
        assertEquals(here.getLatitude(), target.latitude, 0.001);
        assertEquals(here.getLongitude(), target.longitude, 0.001);
    }
}
