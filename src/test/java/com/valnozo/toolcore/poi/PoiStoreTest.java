package com.valnozo.toolcore.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import com.valnozo.toolcore.collections.quadtree.QuadTree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoiStoreTest {

    private final AtomicInteger heard = new AtomicInteger();
    private final PoiStore.PoiListener listener = new PoiStore.PoiListener() {
        @Override
        public void onPoiUpdated(int type) { heard.incrementAndGet(); }

        @Override
        public void onPoiChanged(int type) { heard.incrementAndGet(); }
    };

    /** One parking search around a fix in Paris, waited out. */
    private static void search(PoiStore store) throws InterruptedException {
        Location fix = new Location("gps");
        fix.setLatitude(48.85);
        fix.setLongitude(2.29);
        store.updateLocation(IPoi.POI_PARKING, fix, 0.0);
        Thread.sleep(1000); // the monitor is ticked once per wall-clock second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Two spots a microdegree apart at the far corner of the cached area are both kept and found. */
    @Test
    public void cacheTreeKeepsNeighboursAtItsFarCorner() {
        QuadTree tree = new QuadTree(2_290_000, 48_850_000, 2_290_010, 48_850_010);
        tree.add(new Poi(48_850_009, 2_290_009, IPoi.POI_PARKING));
        tree.add(new Poi(48_850_010, 2_290_010, IPoi.POI_PARKING));
        assertEquals(2, tree.getPointsInArea(2_290_005, 48_850_005, 2_290_011, 48_850_011).size());
    }

    /** Parking searches still reach a listener that comes back after the last one had left. */
    @Test
    public void monitoringRestartsForAListenerAddedAfterTheLastLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PoiStore store = PoiStore.getInstance(app);
        store.addListener(IPoi.POI_PARKING, listener);
        store.removeListener(IPoi.POI_PARKING, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        store.addListener(IPoi.POI_PARKING, listener);
        for (int search = 0; search < 2; search++) {
            heard.set(0);
            search(store);
            assertTrue("search " + search, heard.get() > 0);
        }
        store.removeListener(IPoi.POI_PARKING, listener);
    }

    /** A listener removed that was never added leaves parking searches running for the next one. */
    @Test
    public void removingAListenerNeverAddedKeepsMonitoringForTheNext() throws Exception {
        PoiStore store = PoiStore.getInstance(RuntimeEnvironment.getApplication());
        store.removeListener(IPoi.POI_PARKING, listener);
        store.addListener(IPoi.POI_PARKING, listener);
        search(store);
        store.removeListener(IPoi.POI_PARKING, listener);
        assertTrue(heard.get() > 0);
    }

    /** A cache file cut short in its write gives an empty search instead of a crash. */
    @Test
    public void truncatedCacheFileGivesAnEmptySearch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/cache");
        dir.mkdirs();
        Files.write(new File(dir, "poi.json").toPath(),
                "[{\"type\":100,\"latE6\":\"48850000\",\"lonE6\":\"22".getBytes(StandardCharsets.UTF_8));
        PoiStore store = PoiStore.getInstance(RuntimeEnvironment.getApplication());
        store.addListener(IPoi.POI_PARKING, listener);
        search(store);
        store.removeListener(IPoi.POI_PARKING, listener);
        assertTrue(heard.get() > 0);
        assertTrue(store.getPois(IPoi.POI_PARKING).isEmpty());
    }
}
