/*
 * Checks ShotStore against mounted external storage holding two JPEG screenshots and one text
 * file. Loading must count only the JPEGs, sum their sizes, order them newest first by
 * modification time and give each a square portrait bitmap. Deleting a marked entry must remove
 * its file and drop it from the count.
 */
package com.valnozo.core.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShotStoreTest {
    /**
     * Writes a blank 64 × 32 JPEG at quality 40 and sets its modification time, which decides the
     * order asserted below.
     */
    static File shot(File dir, String name, long time) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 40, out);
        }
        f.setLastModified(time);
        return f;
    }

    @Test
    public void listsShotsNewestFirstAndDeletesTheMarkedOnes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
        dir.mkdirs();
        File older = shot(dir, "older.jpg", 1_600_000_000_000L);
        File newer = shot(dir, "newer.jpg", 1_700_000_000_000L);
        // A non-JPEG file in the same folder, which the count of 2 shows is skipped.
        new File(dir, "notes.txt").createNewFile();

        ShotStore store = ShotStore.getInstance();
        store.load(activity);
        assertEquals(2, store.getCount());
        assertEquals(older.length() + newer.length(), store.getTotalSize());
        assertEquals("newer.jpg", ShotStore.getShot(0).fileName);
        assertEquals(ShotStore.getShot(0).portraitBitmap.getWidth(), ShotStore.getShot(0).portraitBitmap.getHeight());

        // Position 1 is the older shot, since the list is newest first.
        store.applyMark(1, 0, true);
        ShotStore.deleteMarked(activity);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, store.getCount());
    }
}
