/*
 * Robolectric tests that drive TripMeterActivityPro against a real UlysseSpeedoService instance.
 * meters() builds the service and registers its binder for the service's component name. It then
 * sets up the activity and idles the main looper, so the activity's binding completes before a
 * test touches it. menu() picks an options item and returns the dialog it opened, and press()
 * clicks a dialog button and runs what that click posted. The tests cover swipes on the meter
 * pager, then saving, resetting and mailing a trip as CSV.
 */
package com.valnozo.speedometerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.ViewIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.service.UlysseSpeedoService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The trip meters screen's menu on the current trip (the free edition's meters). */
@RunWith(RobolectricTestRunner.class)
public class TripMeterMenuTest {

    static AlertDialog menu(TripMeterActivityPro a, int item) {
        // Fails if the activity does not report the item as handled. The dialog is whichever one
        // ShadowAlertDialog saw last, so this must run right after the selection.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(item)));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling lets the work posted by the click run before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TripMeterActivityPro meters() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class).create().get();
        // Registered before the activity is built, so the activity's bind reaches this service
        // instance and the test can read the same trip tracker.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class), service.onBind(null));
        TripMeterActivityPro a = Robolectric.buildActivity(TripMeterActivityPro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void touch(View v, int action, float x, long time) {
        // The y position stays at 30 and only x varies, so every gesture is purely horizontal.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, 30, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the pager's scroll run out, as the frames drawn meanwhile would. */
    static void settle(ToolSwitcherLayout pager) {
        // Advancing the clock lets any scroll animation reach its end time. Robolectric draws no
        // frames, so computeScroll is called by hand twice, as two frames would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.computeScroll();
        pager.computeScroll();
    }

    /** The meters wrap round: a fling to the left on the last one goes to the first. */
    @Test
    public void flingOnTheLastMeterWrapsToTheFirst() {
        ToolSwitcherLayout pager = meters().toolbar;
        // Index 8 is the last meter.
        pager.setCurrentTool(8);
        long t = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 300, t);
        touch(pager, MotionEvent.ACTION_MOVE, 160, t + 16);
        // The finger travels 280 px to the left in 32 ms, about 8750 px/s, so the release counts
        // as a fling.
        touch(pager, MotionEvent.ACTION_UP, 20, t + 32);
        settle(pager);
        assertEquals(0, pager.getCurrentTool());
        // The wrap lands exactly on the first meter's offset, not partway.
        assertEquals(0, pager.getScrollX());
    }

    /** A drag that the system cancels midway settles on a whole meter. */
    @Test
    public void cancelledDragSettlesOnAMeter() {
        ToolSwitcherLayout pager = meters().toolbar;
        long t = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 200, t);
        touch(pager, MotionEvent.ACTION_MOVE, 150, t + 100);
        touch(pager, MotionEvent.ACTION_MOVE, 100, t + 200);
        // The drag is 100 px to the left over 200 ms and then cancelled without an up event. The
        // pager must still settle on meter 0.
        touch(pager, MotionEvent.ACTION_CANCEL, 100, t + 300);
        settle(pager);
        assertEquals(0, pager.getScrollX());
    }

    @Test
    public void savesAndResetsAndMailsTheMeterAsCsv() throws Exception {
        // Without a mounted state, no file could be written under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.app.Application app = RuntimeEnvironment.getApplication();
        UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class), service.onBind(null));
        TripMeterActivityPro a = Robolectric.buildActivity(TripMeterActivityPro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity shows the current trip, index 0 of the service's tracker. The test changes
        // that same object and reads it back.
        TripStatus trip = service.tripTracker.getTripByIndex(0);

        // Distances are in metres here, as the 5 km check below shows.
        trip.setTotalDistance(12_345);
        AlertDialog d = menu(a, R.id.save_reset);
        ((TextView) d.findViewById(ViewIds.fileName)).setText("before-reset");
        // The neutral button both writes before-reset.csv and zeroes the trip.
        press(d, DialogInterface.BUTTON_NEUTRAL);   // save and reset
        assertTrue(new File(Environment.getExternalStorageDirectory(), "valnozo/meters/before-reset.csv").length() > 0);
        assertEquals(0, trip.getTotalDistance(), 0);

        trip.setTotalDistance(5_000);
        d = menu(a, R.id.send);
        ((TextView) d.findViewById(ViewIds.address)).setText(" Me@Example.org ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("me@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Uri csv = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", csv.getScheme());
        // The CSV is attached as a content URI with a read grant, so the mail app can open it.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The \A delimiter makes the whole stream a single token.
        String sent = new Scanner(app.getContentResolver().openInputStream(csv)).useDelimiter("\\A").next();
        // Line index 1, the one after the first line, must start with the trip's name and a comma.
        assertTrue(sent, sent.split("\n")[1].startsWith(trip.getName() + ","));
        // 5000 m / 1609.344 = 3.107 miles, written as 3.1.
        assertTrue(sent, sent.contains(",3.1,"));   // 5 km in miles, the default units

        d = menu(a, R.id.send);   // the address is offered again
        // The address is stored in its normalised form and offered as the first suggestion.
        assertEquals("me@example.org", ((AutoCompleteTextView) d.findViewById(ViewIds.address)).getAdapter().getItem(0));

        // Sending left the distance at 5000. The reset item zeroes it at once, with no dialog to
        // confirm.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.reset)));
        assertEquals(0, trip.getTotalDistance(), 0);
    }
}
