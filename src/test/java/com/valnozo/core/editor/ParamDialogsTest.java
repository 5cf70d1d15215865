/*
 * Drives both parameter dialogs, ParamDialog and EditParameterDialog, through the same steps under
 * Robolectric. It checks the value the dialog text shows and every value handed to the listener.
 * Each test collects listener calls in heard and compares the whole sequence at once, so both
 * order and repeats matter.
 */
package com.valnozo.core.editor;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ParamDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> heard = new ArrayList<>();

    /** Slides the shown dialog to value, then presses the button. */
    private static void slideAndPress(int value, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(ViewIds.seekBarParam)).setProgress(value);
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread, so the listener calls are
        // already in heard when the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String shownValue() {
        // Idled first so that updates posted when the dialog was shown reach the value text before
        // it is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.param)).getText().toString();
    }

    @Test
    public void paramDialogKeepsTheSlidValueOnOkAndGivesTheOldOneBackOnCancel() {
        ParamDialog dialog = new ParamDialog(app).setValue(40).setDefaultValue(50).setMax(200).setListener(heard::add);
        dialog.show();
        assertEquals("40", shownValue());
        slideAndPress(150, AlertDialog.BUTTON_POSITIVE);
        // Showing the same dialog again must open with the value kept by OK, not the 40 it was
        // first given.
        dialog.show();
        assertEquals("150", shownValue());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        slideAndPress(70, AlertDialog.BUTTON_NEGATIVE);
        // Read as: 150 while sliding and 150 on OK; 50 twice from the neutral button, the default
        // value; 70 while sliding; then 150 on Cancel, which is the value last kept by OK rather
        // than the 40 first set.
        assertEquals(List.of(150, 150, 50, 50, 70, 150), heard);
    }

    @Test
    public void editParameterDialogKeepsTheSlidValueOnOkAndGivesTheOldOneBackOnCancel() {
        EditParameterDialog dialog = new EditParameterDialog(app).setCurrent(40).setDef(50).setMax(200).setListener(heard::add);
        dialog.show();
        assertEquals("40", shownValue());
        slideAndPress(150, AlertDialog.BUTTON_POSITIVE);
        dialog.show();
        assertEquals("150", shownValue());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        slideAndPress(70, AlertDialog.BUTTON_NEGATIVE);
        // The same sequence as for ParamDialog, so the two dialogs are held to identical
        // behaviour.
        assertEquals(List.of(150, 150, 50, 50, 70, 150), heard);
    }

    @Test
    public void backKeyGivesTheOldValueBackInBothDialogs() {
        new ParamDialog(app).setValue(40).setListener(heard::add).show();
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.seekBarParam)).setProgress(70);
        // cancel() stands for the back key; the listener hears 70 from the slide, then 40, the
        // value the dialog was opened with.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        new EditParameterDialog(app).setCurrent(40).setListener(heard::add).show();
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.seekBarParam)).setProgress(70);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(70, 40, 70, 40), heard);
    }
}
