/*
 * Drives the trip dialogs of TripDialogs on a Robolectric activity and checks what each one leaves
 * behind: the saved CSV file, the trip's distance after a manual set, and the name stored in the
 * profile after a rename. Each dialog is taken as the latest one shown. Its text field is filled
 * and its positive button clicked. The main looper is then idled so work posted by the click has
 * run before the checks.
 */
package com.valnozo.core.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.valnozo.core.ViewIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripDialogsTest {

    /**
     * One shared trip whose begin and end are 3_723_000 ms apart, the same as its total time. The
     * CSV shows that span as 1:02:03 (1 h, 2 min, 3 s).
     */
    static TripStatus trip() {
        TripStatus trip = new TripStatus("My trip");
        trip.setBeginTime(1_700_000_000_000L);
        trip.setEndTime(1_700_003_723_000L);
        trip.setTotalTime(3_723_000L);
        trip.setMovingTime(3_000_000L);
        trip.setTotalDistance(12_345);
        trip.setAverageSpeed(10);
        trip.setMaxSpeed(20);
        return trip;
    }

    @Test
    public void saveDialogWritesTheTripCsvAndSetDialogSetsTheDistance() throws Exception {
        // The save dialog writes under the external storage directory, so storage must be reported
        // as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TripDialogs dialogs = new TripDialogs(activity);
        TripStatus trip = trip();

        dialogs.showSaveDialog(trip, "Save", activity);
        AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) save.findViewById(ViewIds.fileName)).setText("trip1");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads back the file that the dialog named trip1. Only the second of its two lines, the
        // trip's own row, is checked.
        String[] lines = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "valnozo/meters/trip1.csv").toPath())).split("\n");
        assertEquals(2, lines.length);
        // 12_345 m shows as 7.6, which matches 12_345 × 0.000621 = 7.67 cut to one decimal. The
        // two clock times lie 1:02:03 apart, and the total time also reads 1:02:03.
        assertTrue(lines[1], lines[1].startsWith("My trip,22:13:20,14/11/2023,23:15:23,14/11/2023,7.6,1:02:03,22.36,"));
        assertTrue(lines[1], lines[1].endsWith(",44.73,,,,,,,0,0"));

        dialogs.showSetDialog(trip, activity);
        AlertDialog set = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) set.findViewById(ViewIds.tripValue)).setText("10");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed 10 is stored divided by 0.000621, about 16_103.06, so the set dialog reads its
        // input in the same unit the CSV shows distance in.
        assertEquals(10 / 0.000621, trip.getTotalDistance(), 1e-6);
    }

    /** Rename is offered on the custom meters (pro); the new name is kept in the profile. */
    @Test
    public void renameDialogStoresTheNewNameUnderTheTripKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TripStatus trip = trip();
        trip.setKey("cust1");
        new TripDialogs(activity).showRenameDialog(trip, trip.getName(), activity, null);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) rename.findViewById(ViewIds.tripName)).setText("Commute");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh trip loaded from the current profile under the same key shows that the whole
        // trip was stored, with the new name and the unchanged 12_345 distance.
        TripStatus stored = new TripStatus("cust1");
        stored.loadFromPreferences(ProfileManager.getCurrentSharedPreferences(activity), "cust1");
        assertEquals("Commute", stored.getName());
        assertEquals(12_345, stored.getTotalDistance(), 0);
    }
}
