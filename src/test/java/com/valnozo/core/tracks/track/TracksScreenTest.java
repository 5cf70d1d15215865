/*
 * Drives the trips and tracks screen end to end in Robolectric. Tracks are recorded through
 * TrackRecordingTest, and a trip row is written straight into the trips.db database; the pager's
 * trips and tracks pages are then checked. A track row is opened by a click, and its hidden
 * TrackView is touched at its delete or export area. The page's delete and export buttons then act
 * on the marked track, and export starts BaseTrackExportActivity, whose GPX page writes to
 * external storage. The main looper is idled after each step; other cases cover the export page's
 * stored checkboxes, marks that exclude each other and the plain track list.
 */
package com.valnozo.core.tracks.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.BaseTrackExportActivity;
import com.valnozo.core.TracksListActivity;
import com.valnozo.core.TracksTripsStatsActivity;
import com.valnozo.core.ViewIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TrackRecordingTest;
import com.valnozo.core.tracks.trip.DbTrip;
import com.valnozo.core.widget.SwitchableItemView;
import com.valnozo.toolcore.config.ThemeConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracksScreenTest {

    /**
     * Robolectric keeps posted tasks pending on the main looper until it is idled, so each UI step
     * is followed by this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a track row and taps one of its buttons (the row's TrackView). */
    static void tapRowButton(ListView list, int row, char button) {
        // Clicking the row switches it to its hidden TrackView, which is read from the same row
        // after idling.
        list.getChildAt(row).performClick();
        idle();
        TrackView actions = (TrackView) ((SwitchableItemView) list.getChildAt(row)).getHiddenView();
        // Any button char other than 'd' picks the export area. Only an ACTION_DOWN at the area's
        // centre is sent, and the tests' asserts show that this already sets or clears the mark.
        Rect r = button == 'd' ? actions.deleteRect : actions.exportRect;
        long now = SystemClock.uptimeMillis();
        actions.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        idle();
    }

    @Test
    public void listsMarkDeleteAndExportTracks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two recordings are made more than a second apart, and the tracks page later lists them
        // as two rows.
        TrackRecordingTest.record(3);
        Thread.sleep(1100);
        TrackStore.resetRecording();
        TrackRecordingTest.record(2);
        DbTrip trip = new DbTrip();
        trip.setName("Lyon run");
        trip.setProfile(ProfileManager.getCurrentProfileId());
        trip.setBeginTime(1_700_000_000_000L);
        // Writes one trip for the current profile straight into trips.db, using the table
        // definition and column values DbTrip supplies, so the trips page has exactly one row.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("trips.db", 0, null);
        db.execSQL(trip.getCreateTableString());
        db.insert("trips", null, trip.getContent());
        db.close();

        ThemeConfig.getInstance(RuntimeEnvironment.getApplication()); // made by the main activity, which opens this screen
        TracksTripsStatsActivity screen = Robolectric.buildActivity(TracksTripsStatsActivity.class).setup().get();
        idle();
        ViewGroup pager = screen.findViewById(ViewIds.pager);
        // Page 0 of the pager is the trips page and page 1 the tracks page.
        View trips = pager.getChildAt(0), tracks = pager.getChildAt(1);
        assertEquals(1, ((ListView) trips.findViewById(android.R.id.list)).getCount());
        // The trips page's count field reads "1", matching the one inserted trip.
        assertEquals("1", ((TextView) trips.findViewById(ViewIds.textFileSize)).getText().toString());
        ListView list = tracks.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());

        // Row 0 stands for TrackStore track 0, so deleting row 0 must remove that file and leave
        // track 1's file in place.
        String kept = TrackStore.getTrack(1).getFilePath(), gone = TrackStore.getTrack(0).getFilePath();
        tapRowButton(list, 0, 'd');
        TextView delete = tracks.findViewById(ViewIds.btnDelete);
        // Touching the delete area only marks the track and shows the page's delete button; the
        // file goes when that button is clicked.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertTrue(new File(kept).exists());
        assertTrue(!new File(gone).exists());
        assertEquals(1, list.getCount());

        tapRowButton(list, 0, 'e');
        TextView export = tracks.findViewById(ViewIds.btnExport);
        assertEquals("Export track", export.getText().toString());
        export.performClick();
        // The intent the export button sent is replayed into a real build of the export screen, so
        // the marked track reaches that screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        BaseTrackExportActivity exportScreen = Robolectric.buildActivity(BaseTrackExportActivity.class, next).setup().get();
        idle();
        assertEquals(1, exportScreen.getSupportActionBar().getTabCount());   // GPX; the KML page is pro only
        View root = exportScreen.getWindow().getDecorView();
        // The export screen lists the marked track, TrackStore track 0 after the delete, each name
        // followed by a newline.
        assertEquals(TrackStore.getTrack(0).getName() + "\n", ((TextView) root.findViewById(ViewIds.filesList)).getText().toString());
        root.findViewById(ViewIds.toEmail).performClick();   // sharing is pro only
        assertNull(shadowOf(exportScreen).getNextStartedActivity());
        root.findViewById(ViewIds.toSD).performClick();
        // The GPX file written by toSD holds a point at 48.851, 2.35 with elevation 101.0, with
        // coordinates given to seven decimals.
        String gpx = TrackRecordingTest.exported("gpx");
        assertTrue(gpx, gpx.contains("<trkpt lat=\"48.8510000\" lon=\"2.3500000\"><ele>101.0</ele>"));

        // back on the tracks page, nothing is marked and no export or clear button is left
        shadowOf(screen).receiveResult(next, shadowOf(exportScreen).getResultCode(), null);
        idle();
        assertEquals(View.GONE, export.getVisibility());
        assertEquals(View.GONE, tracks.findViewById(ViewIds.btnClear).getVisibility());
    }

    /** The GPX page's speed choice is stored apart from its bearing one and is there at the next export. */
    @Test
    public void exportPageKeepsTheSpeedChoiceApartFromTheBearingOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ThemeConfig.getInstance(RuntimeEnvironment.getApplication());
        View root = Robolectric.buildActivity(BaseTrackExportActivity.class).setup().get().getWindow().getDecorView();
        idle();
        root.findViewById(ViewIds.addSpeed).performClick();   // speed on, bearing left off
        // Exporting with speed ticked and bearing unticked is the case that tells the two stored
        // choices apart in the next screen.
        root.findViewById(ViewIds.toSD).performClick();
        root = Robolectric.buildActivity(BaseTrackExportActivity.class).setup().get().getWindow().getDecorView();
        idle();
        assertTrue(((CheckBox) root.findViewById(ViewIds.addSpeed)).isChecked());
        assertFalse(((CheckBox) root.findViewById(ViewIds.addBearing)).isChecked());
    }

    /** While one track is marked for export, another track's delete (drawn pressed) marks nothing. */
    @Test
    public void deleteDoesNotMarkWhileAnExportIsMarked() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackRecordingTest.record(3);
        Thread.sleep(1100);
        TrackRecordingTest.record(2);
        ThemeConfig.getInstance(RuntimeEnvironment.getApplication());
        TracksTripsStatsActivity screen = Robolectric.buildActivity(TracksTripsStatsActivity.class).setup().get();
        idle();
        ListView list = ((ViewGroup) screen.findViewById(ViewIds.pager)).getChildAt(1).findViewById(android.R.id.list);
        tapRowButton(list, 0, 'e');
        tapRowButton(list, 1, 'd');
        // Opening row 1 by a click and touching its delete area leaves the export mark on track 0
        // in place and marks nothing for delete.
        assertTrue(TrackStore.getTrack(0).exporting);
        assertFalse(TrackStore.getTrack(1).deleted);
        tapRowButton(list, 0, 'e');   // the export mark is taken back
        assertFalse(TrackStore.getTrack(0).exporting);
    }

    /** The plain track list screen lists the recorded tracks. */
    @Test
    public void trackListScreenListsTheTracks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackRecordingTest.record(3);
        // A single recording here, so the plain list shows one row.
        TracksListActivity screen = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        idle();
        assertEquals(1, screen.getListView().getCount());
    }
}
