package com.valnozo.core.content;

import android.content.Context;

/**
 * Selection-and-marks model behind a list screen (tracks, trips, shots): one selected index and a
 * delete (mark 0) or export (mark 1) flag per item.
 */
public interface ShotSelection {
	/** Reloads the items from storage. */
	public void refresh(Context ctx);

	public long getTotalBytes();

	public int countTracks();

	public void applyMark(int item, int mark, boolean status);

	public int getSelection();

	/** Selects idx (-1 for none) and returns the index selected before. */
	public int setSelection(int idx);
}
