package com.valnozo.core.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ListViewBase extends LinearLayout {
	/**
	 * Marks a view with no track assigned. mTrackIndex keeps this value until setTrackId is
	 * called.
	 */
	public static final int TRACKID_EMPTY = -1;

	protected int  mTrackIndex = TRACKID_EMPTY;
	
	public static ListViewBase makeNew(Context context, int lid) {
		return new ListViewBase(context, lid);
	}
	
	/**
	 * istripid is not stored, so getTrackId returns TRACKID_EMPTY until setTrackId is called.
	 */
	public ListViewBase(Context context, int istripid) {
		super(context);
	}

	/**
	 * Add listeners for track mark events
	 * Does nothing in the base class
	 * @param listener
	 */
	public void addMarkListener(IItemMarkListener listener) {
	}
	
	/**
	 * No-ops here; expand and collapse do nothing in the base class.
	 */
	public void expand() {
		
	}
	
	public void collapse() {
		
	}

	/**
	 * getter for the track id
	 */
	public int getTrackId() {
		return mTrackIndex;
	}

	public void setTrackId(int trackIndex) {
		mTrackIndex = trackIndex;
	}
}
