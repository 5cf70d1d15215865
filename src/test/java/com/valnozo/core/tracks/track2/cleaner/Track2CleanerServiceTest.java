/*
 * Writes track headers of chosen age, duration and distance into valnozo/tracks on mounted
 * external storage. It then runs Track2CleanerService's intent handler directly, with
 * CleanerParams passed as JSON under the "PARAMS" extra. The checks cover which .utrack files
 * stay, which move into the trash folder, and whether an old trash file is deleted. A second run
 * with every value zero or false moves and deletes nothing.
 */
package com.valnozo.core.tracks.track2.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.Gson;
import com.valnozo.lib.track.Track;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Track2CleanerServiceTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86_400_000.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * Writes only a track's header, with its start set ageMs before now and the given duration and
     * distance. The listings below show it lands as file.utrack in valnozo/tracks.
     */
    static void track(Application app, String file, String name, long ageMs, long duration, double distance) {
        Track t = new Track(app);
        t.setName(name);
        t.getStat().setStartTime(System.currentTimeMillis() - ageMs);
        t.getStat().setDuration(duration);
        t.getStat().setDistance(distance);
        assertTrue(t.writeFileHeader("valnozo/tracks/", file, app));
    }

    @Test
    public void movesTheNamedTracksToTrashAndEmptiesOldTrash() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent().putExtra("PARAMS", new Gson().toJson(new CleanerParams(10, 300000, 500, true, 10)));
        // The service is built and created with the intent, but onHandleIntent is called directly
        // on the test thread, so the files have moved by the next line.
        Track2CleanerService service = Robolectric.buildService(Track2CleanerService.class, intent).create().get();
        Application app = service.getApplication();
        track(app, "old", "old", 30 * DAY, 3600000, 20000);
        track(app, "brief", "brief", DAY, 60000, 20000);
        track(app, "near", "near", DAY, 3600000, 100);
        track(app, "good", "good", DAY, 3600000, 20000);
        track(app, "kept", "My commute", DAY, 60000, 100);
        File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/tracks");
        File trash = new File(dir, "trash");
        trash.mkdirs();
        File stale = new File(trash, "stale.utrack");
        assertTrue(stale.createNewFile());
        // The empty trash file is dated 20 days back so the first run counts it as old trash.
        stale.setLastModified(System.currentTimeMillis() - 20 * DAY);

        // Against the first run's values, "old" (30 days), "brief" (one minute) and "near" (100 m)
        // go to trash, and "good" passes every limit. "kept", short and near as well, stays; it is
        // the only track whose name differs from its file name.
        service.onHandleIntent(intent);

        String[] left = dir.list((d, n) -> n.endsWith(".utrack"));
        Arrays.sort(left);
        assertEquals(Arrays.asList("good.utrack", "kept.utrack"), Arrays.asList(left));
        String[] trashed = trash.list();
        Arrays.sort(trashed);
        assertEquals(Arrays.asList("brief.utrack", "near.utrack", "old.utrack"), Arrays.asList(trashed));
        assertFalse(stale.exists());

        // the settings' "Never" (0) turns each limit off and keeps the trash
        assertTrue(stale.createNewFile());
        stale.setLastModified(System.currentTimeMillis() - 20 * DAY);
        service.onHandleIntent(new Intent().putExtra("PARAMS", new Gson().toJson(new CleanerParams(0, 0, 0, false, 0))));
        assertTrue(stale.exists());
        // Only the two tracks left by the first run remain, so this run moved nothing either.
        assertEquals(2, dir.list((d, n) -> n.endsWith(".utrack")).length);
    }
}
