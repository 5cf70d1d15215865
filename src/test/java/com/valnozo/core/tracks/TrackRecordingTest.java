/*
 * Drives TrackStore's recording, reloading and export the way the app does, using synthetic fixes
 * whose values follow from their index. record() feeds fixes one at a time, waiting on
 * TrackStore's private write flag between them. reload() then lists the recorded tracks, and
 * exported() polls the main looper until an export file is complete. The last test saves a Track
 * directly, then appends to the same file and reads it back.
 */
package com.valnozo.core.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.location.Location;
import android.os.Environment;

import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackRecordingTest {

    /**
     * Fix i is 0.001·i degrees north of the first, with altitude 100 + i, speed 10 + i and a time
     * i seconds after the first, so the expected statistics follow from i alone.
     */
    static Location fix(int i) {
        Location l = new Location("gps");
        l.setLatitude(48.85 + i * 0.001);
        l.setLongitude(2.35);
        l.setAltitude(100 + i);
        l.setSpeed(10 + i);
        l.setTime(1_700_000_000_000L + i * 1000L);
        return l;
    }

    /** Records fixes through TrackStore as the trip computer does, one write at a time. */
    public static void record(int count) throws Exception {
        // Reads TrackStore's private pointWriting flag so that each fix's write can finish before
        // the next fix is recorded.
        Field f = TrackStore.class.getDeclaredField("pointWriting");
        f.setAccessible(true);
        AtomicBoolean writing = (AtomicBoolean) f.get(null);
        TrackStore.setStoreEnabled(true);
        for (int i = 0; i < count; i++) {
            TrackStore.recordLocation(RuntimeEnvironment.getApplication(), fix(i), 111);
            // Waits at most 400 × 5 ms = 2 s per fix while the flag is set.
            for (int w = 0; w < 400 && writing.get(); w++) Thread.sleep(5);
        }
        // Ends the recording and turns storing off again once all fixes are in.
        TrackStore.resetRecording();
        TrackStore.setStoreEnabled(false);
    }

    @Test
    public void fixesBecomeUtrackReadBackWithPointsAndStatistics() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record(5);

        TrackStore.reload(RuntimeEnvironment.getApplication());
        assertEquals(1, TrackStore.getCount());
        Track header = TrackStore.getTrack(0);
        assertTrue(new File(header.getFilePath()).getParent().endsWith("valnozo/tracks"));
        assertEquals(5, header.size());
        // Start and end are the first and fifth fixes, 4 × 1000 ms apart.
        assertEquals(1_700_000_000_000L, header.getStat().getStartTime());
        assertEquals(1_700_000_004_000L, header.getStat().getEndTime());
        // Speeds are 10 + i, so the fifth fix gives the maximum of 14.
        assertEquals(14.0, header.getStat().getMaxSpeed(), 1e-6);
        // Four steps of 0.001 degrees of latitude at about 111.2 m each make about 444.8 m,
        // matched within 2 m.
        assertEquals(4 * 111.2, header.getStat().getDistance(), 2.0);

        // Reads the track file again in full, so each stored point can be compared with the fix
        // that produced it.
        Track full = new Track("valnozo/tracks/", header.getFileName(), RuntimeEnvironment.getApplication(), true);
        for (int i = 0; i < 5; i++) {
            assertEquals(fix(i).getLatitude(), full.get(i).getLatitude(), 1e-9);
            assertEquals(fix(i).getTime(), full.get(i).getTime());
            assertEquals(fix(i).getAltitude(), full.get(i).getAltitude(), 1e-9);
        }
    }

    @Test
    public void recordedPointsKeepTheirProvider() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record(2);

        TrackStore.reload(RuntimeEnvironment.getApplication());
        Track full = new Track("valnozo/tracks/", TrackStore.getTrack(0).getFileName(), RuntimeEnvironment.getApplication(), true);
        assertEquals("gps", full.get(0).getProvider());
        assertEquals("gps", full.get(1).getProvider());
    }

    public static String exported(String ext) throws Exception {
        // The export lands under valnozo/tracks/<ext>/ with the track's base name and the
        // extension. The loop polls up to 400 times, idling the main looper and sleeping 5 ms,
        // until the file is non-empty and holds a closing tag.
        File f = new File(Environment.getExternalStorageDirectory(), "valnozo/tracks/" + ext + "/" + TrackStore.getTrack(0).getFileNameOnly() + "." + ext);
        for (int i = 0; i < 400 && !(f.exists() && f.length() > 0 && new String(Files.readAllBytes(f.toPath())).contains("</")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs main-looper work the export posted after the file was written.
        shadowOf(Looper.getMainLooper()).idle();
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void markedTrackExportsToGpxAndKmlAndSharingNeedsPro() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record(3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrackStore.reload(activity);

        // Track 0 is marked before each export call.
        TrackStore.setExporting(0, true);
        TrackStore.exportMarked(activity, true, false, false);
        String gpx = exported("gpx");
        // The expected trkpt is fix(1): latitude 48.851, elevation 101 and speed 11, with seven
        // decimals on the coordinates and two on the speed.
        assertTrue(gpx.contains("<trkpt lat=\"48.8510000\" lon=\"2.3500000\"><ele>101.0</ele><time>2023-11-14T22:13:21Z</time>"
                + "<extensions><speed>11.00</speed></extensions></trkpt>"));
        assertTrue(gpx.trim().endsWith("</trkseg>\n</trk>\n</gpx>"));

        TrackStore.setExporting(0, true);
        TrackStore.exportMarkedSimple(activity, false, false, false);
        String kml = exported("kml");
        // KML lists longitude, latitude and altitude on one line for each of fix(0) to fix(2).
        assertTrue(kml.contains("<coordinates>\n2.3500000,48.8500000,100.0\n2.3500000,48.8510000,101.0\n2.3500000,48.8520000,102.0\n</coordinates>"));

        TrackStore.setExporting(0, true);
        TrackStore.shareMarked(activity, true, false, false);
        // With these flags, sharing starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pointsAddedAfterASaveAreAppendedAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The track is saved with two points; a third is then added, and incrementalSaveToFile
        // appends it to the same file and returns true.
        Track track = new Track(app);
        track.add(new TrackPoint(fix(0)));
        track.add(new TrackPoint(fix(1)));
        track.saveToFile(null, "markers.bin", app);
        track.add(new TrackPoint(fix(2)));
        assertTrue(track.incrementalSaveToFile());

        // Reading the file back gives all three points, the third matching fix(2).
        Track back = new Track(null, "markers.bin", app, true);
        assertEquals(3, back.size());
        assertEquals(fix(2).getLatitude(), back.get(2).getLatitude(), 1e-9);
    }
}
