/*
 * Records a short track through TrackStore, opens it in MapActivity with Robolectric's native
 * graphics, and checks what the map shows after a touch on the speed chart. Helpers build
 * synthetic fixes, walk the view tree to find views by type, and read the map's info window text.
 * The test renders the MapView into a bitmap to check the drawn track colour and reads the speed
 * in the info window. It then moves the trial pref back past the trial and opens the screen again,
 * expecting the speed hidden and the purchase button visible.
 */
package com.valnozo.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.core.tracks.track.TrackStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    static Location fix(int i) {
        // Fix i lies 0.002 degrees north and east of fix i-1, with altitude 100 + i m, speed 10 +
        // i m/s and a time i seconds after the first; five fixes span 10 to 14 m/s.
        Location l = new Location("gps");
        l.setLatitude(48.85 + i * 0.002);
        l.setLongitude(2.35 + i * 0.002);
        l.setAltitude(100 + i);
        l.setSpeed(10 + i);
        l.setTime(1_700_000_000_000L + i * 1000L);
        return l;
    }

    /** Records a track of five fixes as the trip computer does, one point write at a time. */
    static void recordTrack(Application app) throws Exception {
        // Reports external storage as mounted before any point is stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The private static pointWriting flag is read by reflection so the loop below can wait on
        // it.
        Field f = TrackStore.class.getDeclaredField("pointWriting");
        f.setAccessible(true);
        AtomicBoolean writing = (AtomicBoolean) f.get(null);
        TrackStore.setStoreEnabled(true);
        for (int i = 0; i < 5; i++) {
            TrackStore.recordLocation(app, fix(i), 300);
            // Polls in 5 ms steps, at most 400 times (2 s), until the flag clears, so each point
            // is written before the next is recorded.
            for (int w = 0; w < 400 && writing.get(); w++) Thread.sleep(5);
        }
        // Ends the recording, turns storing off, then reloads what TrackStore holds from storage.
        TrackStore.resetRecording();
        TrackStore.setStoreEnabled(false);
        TrackStore.reload(app);
    }

    static View find(View v, Predicate<View> wanted) {
        // Depth-first, parent before children; returns the first match, or null when nothing
        // matches.
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    static String infoWindow(View root) {
        View map = find(root, v -> v instanceof MapView);
        // The class is compared exactly, so TextView subclasses such as Button are skipped; the
        // first plain TextView under the MapView is taken as the info window.
        return ((TextView) find(map, v -> v.getClass() == TextView.class)).getText().toString();
    }

    /** Opens the track on the map and touches the middle of the speed chart; returns the window. */
    static View openAndTouchChart(Application app) {
        // Extra track 0 selects the first stored track.
        Intent intent = new Intent(app, MapActivity.class).putExtra("track", 0);
        View root = Robolectric.buildActivity(MapActivity.class, intent).setup().get().getWindow().getDecorView();
        // Two seconds of looper time let the activity load the track and lay out the chart before
        // its size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View chart = find(root, v -> v.getClass() == DataChart.class);
        long t = SystemClock.uptimeMillis();
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        // A down and an up at the chart's centre, 50 ms apart, make a single tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * While the 15-day trial lasts the map draws the track and marks the point chosen on the speed
     * chart with its speed; after it the speed is hidden and the purchase button shows.
     */
    @Test
    public void trackShowsAndTheChosenPointCarriesItsSpeedWhileTheTrialLasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the speedometer service is not running, so the screen's bind (without auto-create) does not connect
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UlysseSpeedoService.class));
        recordTrack(app);
        DistanceUnits.getInstance(app).loadPreferences(); // as the main screen does at its start

        View root = openAndTouchChart(app);
        MapView mapView = (MapView) find(root, v -> v instanceof MapView);
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(shot));
        // 48.853, 2.353 is halfway between fix 1 and fix 2, on the drawn track line, so the pixel
        // there must be the red track colour.
        Point mid = map[0].getProjection().toScreenLocation(new LatLng(48.853, 2.353));
        assertEquals(Color.RED, shot.getPixel(mid.x, mid.y));
        // Of the five speeds, only fix 2's 12 m/s (26.8 mph) rounds to 27, so the touch in the
        // middle of the chart chose fix 2.
        assertTrue(infoWindow(root).startsWith("27 mph"));

        // Setting this value 16 days back is what ends the 15-day trial here; the screen is then
        // opened afresh so it reads the new value.
        ProfileManager.getCurrentSharedPreferences(app).edit()
                .putLong("PREF_SETTING_T_01", System.currentTimeMillis() - 16 * 24 * 3600 * 1000L).commit();
        root = openAndTouchChart(app);
        // After the trial, dashes replace the speed in the info window.
        assertTrue(infoWindow(root).startsWith("---"));
        View offer = find(root, v -> v instanceof Button && "Get Pro on Google Play".contentEquals(((Button) v).getText()));
        assertEquals(View.VISIBLE, offer.getVisibility());
    }
}
