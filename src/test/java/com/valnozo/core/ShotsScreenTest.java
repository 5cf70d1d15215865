/*
 * Robolectric tests of the screenshot features. The first test starts the main activity and binds
 * its location service by hand. It then taps where the speedometer draws its max figure, feeds
 * locations that rise and fall, and lists, selects and deletes the JPEG that results. Two tests
 * drive the folder screen that moves a cached shot under a chosen name. The last checks select-all
 * in the shots list after the marks are cleared. Each test mounts external storage first, because
 * every file involved lives under that directory.
 */
package com.valnozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.location.model.IndexedTime;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.screenshot.PathActivity;
import com.valnozo.core.screenshot.ShotStore;
import com.valnozo.core.screenshot.ShotsListActivity;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.views.SpeedometerView2;
import com.valnozo.speedometerpro.UlysseSpeedometerPro;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The screenshots: the max speed shot, the shots list, and saving a shot into a folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsScreenTest {
    /**
     * Filled by on() only while this instance is registered with the default EventBus; the first
     * test expects exactly one entry once its five locations are fed.
     */
    public final List<IndexedTime> maxSpeedEvents = new ArrayList<>();

    @Subscribe public void on(IndexedTime e) { maxSpeedEvents.add(e); }

    /**
     * Advances the main looper's clock by that many seconds and runs each message that falls due,
     * so the app's posted work and timers run without real waiting.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void maxSpeedShotIsListedSelectedAndDeleted() throws Exception {
        // Mounted state makes getExternalStorageState report usable storage, which the shot
        // folders below depend on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so location requests made during its lifecycle
        // find the permission.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit writes synchronously, so the flags are stored before the activity reads
        // preferences in create.
        ProfileManager.getGlobalSharedPreferences(app).edit().putBoolean("EULA_OK", true).putBoolean("BURNIN_OK", true).commit();
        ProfileManager.getCurrentSharedPreferences(app).edit().putBoolean("PREF_MAXSPEED_SHOT_ENABLED", true).commit();
        // Only create runs here; the service that the activity asked to start is built and
        // registered by hand before start and resume.
        ActivityController<UlysseSpeedometerPro> controller = Robolectric.buildActivity(UlysseSpeedometerPro.class).create();
        // Robolectric records the intent from startService instead of starting anything; this is
        // the one the activity sent during create.
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from that intent and runs onStartCommand with flags 0 and startId 1,
        // as the system would after startService.
        UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1).get();
        // Registers this service's binder for its component, so a later bindService to it connects
        // to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        // The rest of the lifecycle runs after the binder is registered, so any bind made from
        // these steps is answered.
        UlysseSpeedometerPro host = controller.start().postCreate(null).resume().visible().get();
        idle(2);
        // Registered only once the screen is up, so only events caused by the locations below are
        // counted.
        EventBus.getDefault().register(this);

        // a tap on the max speed figure (where it is drawn) switches the shot on
        View speedo = host.mainView.speedometer;
        // The speedometer is drawn once into an offscreen bitmap before its max-speed rectangle is
        // read, so the rectangle comes from a drawn frame.
        speedo.draw(new Canvas(Bitmap.createBitmap(speedo.getWidth(), speedo.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect max = ((SpeedometerView2) speedo).getMaxSpeedRect();
        // The rectangle is in the speedometer's own coordinates; adding the view's left and top
        // gives the point in mainView, where the events are dispatched.
        float x = speedo.getLeft() + max.centerX(), y = speedo.getTop() + max.centerY();
        // A DOWN and an UP at the same point with the same event time form a tap rather than a
        // drag.
        host.mainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        host.mainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(1);

        // The speed peaks at index 2 (25 m/s) and first drops at index 3, so one peak should give
        // exactly one event.
        float[] speeds = {5, 15, 25, 20, 10};   // m/s: the shot is taken once the speed falls
        for (int i = 0; i < speeds.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Each location sits 0.0002 degrees of latitude (about 22 m) north of the one before,
            // so consecutive positions differ.
            fix.setLatitude(48.85 + i * 0.0002);
            fix.setLongitude(2.35);
            fix.setSpeed(speeds[i]);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Delivers the location to the listeners registered with the shadow LocationManager;
            // the idle that follows gives each one a second of looper time.
            shadowOf(lm).simulateLocation(fix);
            idle(1);
        }
        // Unregistered before the assertions, so nothing posted later can change the count.
        EventBus.getDefault().unregister(this);
        assertEquals(1, maxSpeedEvents.size());
        // The expected path is the screenshots folder plus TrackStore.getDefaultFilename() and
        // .jpg; length() is 0 for a missing file, so a positive length shows the file exists and
        // holds data.
        File shot = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots/" + TrackStore.getDefaultFilename() + ".jpg");
        assertTrue(shot.length() > 0);

        host.openShotsList();   // the main menu's screenshots item
        // openShotsList only records the intent it starts; the list activity is built from that
        // intent and set up here.
        ShotsListActivity shots = Robolectric.buildActivity(ShotsListActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle(1);
        View root = shots.getWindow().getDecorView();
        ListView list = root.findViewById(android.R.id.list);
        // A single row, for the single shot written above.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(shot.getName(), ((TextView) row.findViewById(ViewIds.filename)).getText().toString());
        // Clicking the row selects it, so the store's selection becomes index 0.
        row.performClick();
        assertEquals(0, ShotStore.getInstance().getSelection());
        assertEquals(View.GONE, row.findViewById(ViewIds.btnShare).getVisibility());   // sharing is pro only
        // Marking the row for deletion makes the screen's delete button visible, which is checked
        // next.
        row.findViewById(ViewIds.btnDel).performClick();
        TextView delete = root.findViewById(ViewIds.btnDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The idle lets the deletion and the list refresh run before the file and the row count
        // are checked.
        delete.performClick();
        idle(1);
        assertFalse(shot.exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void pathScreenMovesTheShotIntoTheChosenFolderAndRemembersIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        // The shot starts in a cache folder, and Trips is a separate folder at the storage root to
        // move it into.
        File shot = new File(sd, "valnozo/cache/shot.jpg"), folder = new File(sd, "Trips");
        shot.getParentFile().mkdirs();
        folder.mkdirs();
        // Three bytes of content: the later length check of 3 shows the file arrived intact.
        java.nio.file.Files.write(shot.toPath(), new byte[] {1, 2, 3});
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PathActivity.class).putExtra(PathActivity.INTENT_PATH, shot.getPath());
        // setup runs create, start, postCreate, resume and visible in turn.
        PathActivity path = Robolectric.buildActivity(PathActivity.class, start).setup().get();
        ListView dirs = path.findViewById(R.id.list);
        // The scan looks for Trips by comparing each list item in turn, so Trips must appear in
        // the listing for the scan to stop.
        int trips = 0;
        while (!"Trips".equals(dirs.getItemAtPosition(trips))) trips++;
        // Clicking the folder enters it, and the screen title then shows its name.
        dirs.performItemClick(null, trips, trips);
        assertEquals("Trips", ((TextView) path.findViewById(R.id.title)).getText().toString());

        // OK opens a name dialog; it offers "shot", the file name from shot.jpg without its
        // extension.
        path.findViewById(R.id.ok).performClick();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("shot", ((EditText) shadowOf(name).getView()).getText().toString());
        ((EditText) shadowOf(name).getView()).setText("summit");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's button posted, so the move has finished before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shot.exists());
        assertEquals(3, new File(folder, "summit.jpg").length());
        // The chosen folder's absolute path is stored under "path" in the default shared
        // preferences.
        assertEquals(folder.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(path).getString("path", ""));
        assertTrue(path.isFinishing());
    }
    @Test
    public void keepingTheShotsFolderAndNameKeepsTheShot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shot = new File(Environment.getExternalStorageDirectory(), "valnozo/cache/shot.jpg");
        shot.getParentFile().mkdirs();
        java.nio.file.Files.write(shot.toPath(), new byte[] {1, 2, 3});
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PathActivity.class).putExtra(PathActivity.INTENT_PATH, shot.getPath());
        PathActivity path = Robolectric.buildActivity(PathActivity.class, start).setup().get();
        ListView dirs = path.findViewById(R.id.list);
        // Walks from the storage root into valnozo and then cache, the folder the shot is already
        // in.
        for (String dir : new String[] {"valnozo", "cache"}) {
            int n = 0;
            while (!dir.equals(dirs.getItemAtPosition(n))) n++;
            dirs.performItemClick(null, n, n);
        }
        path.findViewById(R.id.ok).performClick();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the offered name "shot"
        shadowOf(Looper.getMainLooper()).idle();
        // Keeping the same folder and the offered name leaves the file in place with its 3 bytes.
        assertEquals(3, shot.length());
    }

    @Test
    public void selectAllAfterClearingTheMarksMarksEveryShotAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
        dir.mkdirs();
        for (String n : new String[] {"a.jpg", "b.jpg"}) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, n))) {
                // Writes a real 8x8 JPEG under each name, so each file in the folder is a valid
                // image.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Built without an intent; the list shows the files already in the screenshots folder.
        ShotsListActivity shots = Robolectric.buildActivity(ShotsListActivity.class).setup().get();
        idle(1);
        View root = shots.getWindow().getDecorView();
        ListView list = root.findViewById(android.R.id.list);
        View all = root.findViewById(ViewIds.btnAll), delete = root.findViewById(ViewIds.btnDelete);
        // The sequence mark one, all, clear, mark one, all: the assertions need both shots marked
        // deleted and the delete button visible after the second select-all.
        list.getChildAt(0).findViewById(ViewIds.btnDel).performClick();
        all.performClick();                                   // both marked
        root.findViewById(ViewIds.btnClear).performClick();  // none marked
        list.getChildAt(0).findViewById(ViewIds.btnDel).performClick();
        all.performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertTrue(ShotStore.getShot(0).isDeleted() && ShotStore.getShot(1).isDeleted());
    }
}
