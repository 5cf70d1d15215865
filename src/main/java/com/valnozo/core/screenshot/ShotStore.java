/*
 * Reads the JPEG files of the screenshot folder into one static list that every caller shares. The
 * list is sorted newest first by modification time, and a running byte total and one selected
 * index are kept beside it. Marks set through applyMark or the markAll methods are acted on by
 * deleteMarked, which removes the files and then reloads, and by exportMarked, which hands their
 * URIs to a share chooser. Work on the list is synchronized on the list itself. load rebuilds it
 * from scratch, dropping all marks and the selection.
 */
package com.valnozo.core.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valnozo.core.content.ShotSelection;
import com.valnozo.toolcore.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The screenshots (JPEG files of the screenshot folder), newest first, each with its thumbnails and
 * its delete and export marks.
 */
public class ShotStore implements ShotSelection {

	public static class ShotRecord {
		public final String fileName;
		public final long time;
		/** Thumbnail of the whole shot, and its square middle part. */
		public final Bitmap landscapeBitmap;
		public final Bitmap portraitBitmap;
		final File file;
		private boolean deleted = false;
		private boolean exported = false;
		/**
		 * Set only by setSelection, so it follows selectedIndex.
		 */
		boolean selected = false;

		ShotRecord(File file) {
			this.file = file;
			fileName = file.getName();
			time = file.lastModified();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 8 decodes an eighth of each side, a sixty-fourth of the pixels: a
			// 4000x3000 shot gives a 500x375 thumbnail.
			opts.inSampleSize = 8;
			landscapeBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			// decodeFile returns null for a file it cannot decode; both thumbnails then stay null,
			// so readers of these fields must allow for that.
			if (landscapeBitmap != null) {
				int w = landscapeBitmap.getWidth(), h = landscapeBitmap.getHeight(), side = Math.min(w, h);
				// Crops the centred square: for 500x375 the side is 375 and the crop starts at x
				// 62, y 0.
				portraitBitmap = Bitmap.createBitmap(landscapeBitmap, (w - side) / 2, (h - side) / 2, side, side);
			} else {
				portraitBitmap = null;
			}
		}

		public boolean isDeleted() { return deleted; }
		public void setDeleted(boolean deleted) { this.deleted = deleted; }
		public boolean isExported() { return exported; }
		public void setExported(boolean exported) { this.exported = exported; }
		public boolean isSelected() { return selected; }
	}

	private static final ShotStore instance = new ShotStore();
	private static final ArrayList<ShotRecord> shots = new ArrayList<ShotRecord>();
	private static long totalSize = 0;
	/**
	 * -1 means no shot is selected; load resets it because the indexes change with every reload.
	 */
	private static int selectedIndex = -1;

	public static ShotStore getInstance() {
		return instance;
	}

	public void load(Context ctx) {
		File dir = FileUtils.getScreenshotDir(ctx);
		// A missing folder or a failed listing leaves the list empty instead of throwing.
		File[] files = dir == null ? null : dir.listFiles();
		synchronized (shots) {
			shots.clear();
			totalSize = 0;
			selectedIndex = -1;
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.getName().endsWith(".jpg")) {
						shots.add(new ShotRecord(f));
						totalSize += f.length();
					}
				}
			}
			// Compares s2 to s1, so a later lastModified sorts first.
			Collections.sort(shots, new Comparator<ShotRecord>() {
				@Override
				public int compare(ShotRecord s1, ShotRecord s2) {
					return Long.compare(s2.time, s1.time);
				}
			});
		}
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getCount() {
		return shots.size();
	}

	public static ShotRecord getShot(int idx) {
		synchronized (shots) {
			return (idx >= 0 && idx < shots.size()) ? shots.get(idx) : null;
		}
	}

	public static void clearMarks() {
		synchronized (shots) {
			for (ShotRecord s : shots) {
				s.deleted = false;
				s.exported = false;
			}
		}
	}

	/** Marks every shot for deletion (and none for export); true when there was a shot to mark. */
	public static boolean markAllForDelete() {
		synchronized (shots) {
			for (ShotRecord s : shots) {
				s.exported = false;
				s.deleted = true;
			}
			return !shots.isEmpty();
		}
	}

	/**
	 * Like markAllForDelete, it leaves no shot marked both ways.
	 */
	public static void markAllForExport() {
		synchronized (shots) {
			for (ShotRecord s : shots) {
				s.exported = true;
				s.deleted = false;
			}
		}
	}

	public static void deleteMarked(Activity owner) {
		synchronized (shots) {
			for (ShotRecord s : shots) {
				if (s.deleted) s.file.delete();
			}
		}
		// Reloads so that deleted files drop out of the list and the byte total; the activity
		// serves as the Context. Marks on the shots that remain are lost.
		instance.load(owner);
	}

	/** Sends the shots marked for export with a chooser; their marks are cleared. */
	public static void exportMarked(Activity owner) {
		ArrayList<Uri> files = new ArrayList<Uri>();
		synchronized (shots) {
			for (ShotRecord s : shots) {
				if (s.exported) {
					s.exported = false;
					files.add(Uri.fromFile(s.file));
				}
			}
		}
		if (files.isEmpty()) return;
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/jpeg");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		// ACTION_SEND_MULTIPLE carries the URI list in EXTRA_STREAM; the chooser has a null title
		// and lets the user pick the target app.
		owner.startActivity(Intent.createChooser(intent, null));
	}

	@Override
	public void refresh(Context ctx) {
		load(ctx);
	}

	@Override
	public long getTotalBytes() {
		return totalSize;
	}

	@Override
	public int countTracks() {
		return getCount();
	}

	@Override
	public void applyMark(int item, int mark, boolean status) {
		ShotRecord s = getShot(item);
		if (s == null) return;
		if (mark == 0) s.deleted = status;
		else if (mark == 1) s.exported = status;
	}

	@Override
	public int getSelection() {
		return selectedIndex;
	}

	@Override
	public int setSelection(int idx) {
		// Returns the previous index; an index outside the list clears the selection to -1. For
		// example, with 3 shots setSelection(5) unselects the current shot and leaves -1.
		int old = selectedIndex;
		synchronized (shots) {
			if (old >= 0 && old < shots.size()) shots.get(old).selected = false;
			selectedIndex = (idx >= 0 && idx < shots.size()) ? idx : -1;
			if (selectedIndex >= 0) shots.get(selectedIndex).selected = true;
		}
		return old;
	}
}
