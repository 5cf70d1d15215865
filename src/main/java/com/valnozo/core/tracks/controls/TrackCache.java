/*
 * Keeps one process-wide list of trips loaded from the trip database, plus the index of the one
 * selected trip, all in static state shared by every caller. init must run first, because it
 * creates the database helper that refresh uses. refresh then replaces the whole list with a query
 * bounded by trackOffset, startTime and endTime. The ShotSelection instance methods forward to
 * static helpers, and row views read trips by position through getTrack.
 */
package com.valnozo.core.tracks.controls;

import android.content.Context;

import com.valnozo.core.content.ShotSelection;
import com.valnozo.lib.MovingAverage;
import com.valnozo.lib.storage.FileUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackCache implements ShotSelection {
	
	static final MovingAverage avg16 = new MovingAverage(25);
	static final MovingAverage avg4 = new MovingAverage(25);
	static final MovingAverage avg32 = new MovingAverage(5);
	static final AtomicBoolean gpsFixReceived = new AtomicBoolean(false);
	static private final DbTrip INSTANCE = new DbTrip();
	static private final Object lock = new Object();
	static private Context context = null;
	static private TripDbHelper database = null;
	static private List<DbTrip> tracks = null;
	static private long startTime = -1;
	static private long endTime = -1;
	static private long trackOffset = 0;
	static private int selectedIndex = -1;
	
	private TrackCache() {
	}
	
	static private int getSelectionIndex() {
		
		return selectedIndex;
	}
	
	/**
	 * Returns null when no list is loaded, when the index is negative, or when it is past the end,
	 * so callers must check for null.
	 */
	static DbTrip getTrack(int index) {
	
		if (tracks == null || index < 0)
			return null;
		
		DbTrip track = null;
		
		synchronized(tracks) {
			if (tracks.size() > index) 
				track = tracks.get(index);
		}

		return track;
	}

	static public int getCount() {
		if (tracks != null)
			return tracks.size();
		else 
			return 0;
	}	
	
	static public void init(Context _context, boolean clearData) {
		synchronized (TrackCache.class) {
			if (context == null) {
				context = _context;
				database = new TripDbHelper(context);
				context.getPackageName();
				FileUtils.getDatabasesPath(context);
			}
			
			INSTANCE.reset();
			
			if (clearData) {
				database.dropAndRecreate();
			}
		}
	}

	/**
	 * An endTime of -1 means the range is open, so everything from startTime on is loaded. The new
	 * list replaces the old one, so an index held from before may now point at another trip.
	 */
	static private void reloadTracks() {
		synchronized(lock) {
			if (endTime == -1)
				tracks = database.queryByProfileSince(trackOffset, startTime);
			else
				tracks = database.queryByProfileRange(trackOffset, startTime, endTime);
		}
	}
	
	static private void setDeleteMarked(int index, boolean flag) {
		
		if(tracks == null) return;

		synchronized(lock) {
			if(tracks.size() > index) {
				DbTrip track = tracks.get(index);
				track.locked = flag;
			}
		}
	}

	static private void setExportMarked(int index, boolean flag) {
		
		if(tracks == null) return;

		synchronized(lock) {
			if(tracks.size() > index) {
				DbTrip track = tracks.get(index);
				track.selected = flag;
			}
		}
	}
	
	/**
	 * Clears the stored flag on the previous trip before setting it on the new one, so at most one
	 * trip carries it. A negative or too-large index leaves nothing selected and selectedIndex at
	 * -1.
	 */
	static private void selectTrack(int index) {
		
		if(tracks == null) return;

		synchronized(lock) {
			// deselect
			if(selectedIndex >= 0 && tracks.size() > selectedIndex) {
				DbTrip track = tracks.get(selectedIndex);
				track.setStored(false);
			}
			selectedIndex = -1;
			// select
			if(index >= 0 && tracks.size() > index) {
				selectedIndex = index;
				DbTrip track = tracks.get(index);
				track.setStored(true);
			}
		}
	}

	/**
	 * Mark 0 sets a trip's locked flag, drawn as the delete banner, and mark 1 sets its selected
	 * flag, drawn as the export banner; any other mark does nothing.
	 */
	@Override
	public void applyMark(int index, int mark, boolean flag) {
		switch (mark) {
		case 0: // delete mark
			setDeleteMarked(index, flag);
			break;
		case 1: // export mark
			setExportMarked(index, flag);
			break;
		}

	}

	@Override
	public long getTotalBytes() {
		return getCount();
	}

	/**
	 * Returns the index that was selected before the change, or -1 if none was.
	 */
	@Override
	public int setSelection(int index) {
		int curr = getSelectionIndex();
		selectTrack(index);
		return curr;
	}

	@Override
	public int countTracks() {
		return getCount();
	}

	@Override
	public void refresh(Context context) {
		reloadTracks();
	}

	@Override
	public int getSelection() {
		return getSelectionIndex();
	}
	
}
