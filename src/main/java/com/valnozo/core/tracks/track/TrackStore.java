/*
 * Keeps one process-wide list of stored GPS track files, the track being recorded, and per-track
 * delete and export marks, mostly through static methods plus a singleton that implements
 * ShotSelection. reload scans the tracks directory for ".utrack" files and rebuilds the list,
 * putting the live recording object in place of its own file. It then sums the stored sizes, sorts
 * by start time and notifies listeners. recordLocation appends each accepted location fix to the
 * recording track on a background thread, creating the track file on the first fix. The mark
 * setters flag entries that deleteMarked, exportMarked and the share methods later act on; the
 * tracks list is its own lock, while recordingLock guards the recording track.
 */
package com.valnozo.core.tracks.track;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.ShotSelection;
import com.valnozo.core.tracks.OptionsExporter;
import com.valnozo.core.tracks.SimpleExporter;
import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.lib.MovingAverage;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.storage.FileUtils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackExporter;
import com.valnozo.lib.track.TrackPoint;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackStore implements ShotSelection {

	public interface TrackListener {
		public void onTracksChanged ();
	}

	/**
	 * 1 puts the newest start time first; any other value puts the oldest first.
	 */
	protected static int sortMode = 1;

	/**
	 * Replaced under recordingLock by recordLocation and resetRecording; volatile because reload
	 * reads it without that lock.
	 */
	private static volatile Track recordingTrack = null;		// currently recording track

	/**
	 * Refreshed from Track.getDefFilename whenever a recording track is created or reset, so each
	 * new recording gets its own name.
	 */
	private static String nextFileName;		// file name of the next track to write
	public static boolean securityExceptionSeen = false;

	static {
		new MovingAverage(25);
		new MovingAverage(25);
		new MovingAverage(5);
	}

	/**
	 * True while a writer thread is pending; fixes that arrive meanwhile are dropped, so at most
	 * one writer thread is queued at a time.
	 */
	static private final AtomicBoolean pointWriting = new AtomicBoolean(false);
	/**
	 * Single-slot array reused for every storePoints call; only touched while holding
	 * recordingLock.
	 */
	static private final TrackPoint [] pointBuffer = new TrackPoint [1];
	static private final Object recordingLock = new Object();


	/**
	 * Also serves as the monitor for every list read or write.
	 */
	private static final ArrayList<Track> tracks = new ArrayList<Track>();		// track list descriptions

	/**
	 * Sum of the file sizes reload counted; the recording track is excluded here and added live by
	 * getTotalSize.
	 */
	private static long storedSize = 0;									// total size of stored tracks

	/**
	 * -1 means nothing is selected.
	 */
	private static int selectedIndex = -1;

	private static final TrackStore instance = new TrackStore();
	/**
	 * While false, recordLocation ignores every fix.
	 */
	private static boolean storeEnabled = false;
	
	
	private ListenerList<TrackListener> listeners = new ListenerList<TrackListener>();

	private TrackStore () {
		nextFileName = Track.getDefFilename();
	}

	public static TrackStore getInstance () {
		return instance;
	}

	public static int getExportingCount () {
		int count = 0;
		synchronized (tracks) {
			for (Track t : tracks) {
				if (t.exporting) {
					count++;
				}
			}
		}
		return count;		
	}

	public static int getSelectedIndex () {
		return selectedIndex;
	}
	
	
	/**
	 * Returns null when idx is at or beyond the end of the list.
	 */
	public static Track getTrack (int idx) {
		Track track = null;
		synchronized (tracks) {
			if (tracks.size()> idx) track =  tracks.get(idx);
		}
		return track;
	}

	/**
	 * Adds the recording track's current file size, e.g. stored files of 1000 + 2000 + 500 bytes
	 * and a 200-byte recording give 3700.
	 */
	public static long getTotalSize () {
		synchronized (recordingLock) {
			if (recordingTrack == null) {
				return storedSize;
			} else {
				return storedSize + recordingTrack.getFileSize();
			}
		}
	}

	public static int getCount () {
		return tracks.size();
	}

	public static boolean isStoreEnabled () {
		return storeEnabled;
	}
	
	/**
	 * Clears every export mark and marks each non-recording track deleted; returns false as soon
	 * as any listed track is recording, true otherwise, including for an empty list.
	 */
	public static boolean markNonRecordingDeleted () {
		boolean onlyRecording = true;

		synchronized (tracks) {
			for (Track t : tracks) {
				t.exporting = false;
				if (!t.isRecording()) {
					t.deleted = true; 
				} else {
					onlyRecording = false;
				}
			}
		}
		return onlyRecording;
	}

	public static void markAllForExport () {
		synchronized (tracks) {
			for (Track t : tracks) {
				t.exporting = true;
				t.deleted =false;
			}
		}
	}


	/**
	 * Flushes the recording track first so its file on disk is current before the directory is
	 * read; if the tracks directory is null the list, selection and listeners are left as they
	 * were.
	 */
	public static void reload (Context ctx) {
		storedSize = 0;

		if (recordingTrack != null) {
			recordingTrack.flushTrack();
		}

		File tracksDir = FileUtils.getTracksDir (ctx);
		if (tracksDir != null) {
			String files[] = tracksDir.list (new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".utrack");
				}

			});
			synchronized (tracks) {
				tracks.clear();

				// Starts as "" so the name comparison below can run even when nothing is
				// recording.
				String recordingTrackName = "";
				if (recordingTrack != null) {
					recordingTrackName = recordingTrack.getFileNameOnly();
				}

				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						Track oneTrack = new Track ("valnozo/tracks/", files[i], ctx, false);
						if (oneTrack.loadOK) {
							String trackName = oneTrack.getFileNameOnly();
							// The file belonging to the live recording is represented by the
							// recording object itself, unselected, and its size is left out of
							// storedSize so getTotalSize does not count it twice.
							if (recordingTrack != null && trackName != null && recordingTrackName != null && trackName.contentEquals(recordingTrackName)) {
								recordingTrack.setSelected(false);
								tracks.add(recordingTrack);
							} else {
								tracks.add(oneTrack);
								storedSize += oneTrack.getFileSize();
							}
						} else {
							// A file that fails to load is reported by toast and log and left out
							// of the list.
							String errMsg = ctx.getResources().getString(ResourceIds.tracks_load_fail);
							errMsg = String.format(errMsg, files[i]);
							Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();	
							Log.e("TrackStore", errMsg);
						}
					}
				}
				// Indexes no longer match the rebuilt list, so any earlier selection is dropped.
				selectedIndex = -1;
			}
			// Called after the block ends; sortTracks takes the tracks lock itself.
			sortTracks();
			TrackStore.getInstance().notifyListeners();
		}

	}


	/**
	 * After this, the next fix given to recordLocation starts a new track file under a fresh
	 * default name.
	 */
	public static void resetRecording () {
		synchronized (recordingLock) {
			if (recordingTrack != null) {
				recordingTrack.flushTrack();
			}
			recordingTrack = null;
			nextFileName = Track.getDefFilename();
		}
	}

	public static void setDeleted (int idx, boolean status) {
		synchronized (tracks) {
			if (tracks.size()> idx) tracks.get(idx).deleted = status;
		}
	}

	public static void setExporting (int idx, boolean status) {
		synchronized (tracks) {
			if (tracks.size()> idx) tracks.get(idx).exporting = status;
		}
	}

	/**
	 * Clears the old entry's selected flag, then selects idx only when it is in range; e.g. with 3
	 * tracks, idx 5 or -1 leaves selectedIndex at -1.
	 */
	public static void setSelectedIndex (int idx) {
		synchronized (tracks) {
			if (selectedIndex >= 0 && tracks.size()> selectedIndex) tracks.get(selectedIndex).setSelected(false);
			selectedIndex = -1;
			if (idx >= 0 && tracks.size()> idx) {
				selectedIndex = idx;
				tracks.get(idx).setSelected(true);
			}			
		}
	}


	protected static void sortTracks () {

		synchronized (tracks) {

			// Mode 1 puts tracks with larger getStat().getStartTime() values first; any other mode puts
			// smaller values first. Collections.sort is stable, so equal values keep their current
			// order.
			if (sortMode == 1) {
				Collections.sort(tracks, new Comparator<Track>() {

					@Override
					public int compare(Track t1, Track t2) {
						long date1 = t1.getStat().getStartTime();
						long date2 = t2.getStat().getStartTime();
						if (date1 > date2) {
							return -1;
						} else if (date1 < date2) {
							return 1;
						} else {
							return 0;
						}
					}

				});
			} else {
				Collections.sort(tracks, new Comparator<Track>() {

					@Override
					public int compare(Track t1, Track t2) {
						long date1 = t1.getStat().getStartTime();
						long date2 = t2.getStat().getStartTime();
						if (date1 < date2) {
							return -1;
						} else if (date1 > date2) {
							return 1;
						} else {
							return 0;
						}
					}
				});
			}
		}
	}


	/**
	 * Returns at once; the file work happens on a new thread that holds recordingLock, so writes
	 * never overlap with resetRecording or getTotalSize.
	 */
	public static void recordLocation (Context context, Location location, double distanceFromPrevious) {
		if (!storeEnabled) return;

		// Only the caller that flips the flag from false to true starts a writer; the others
		// return without storing their fix.
		if (pointWriting.getAndSet(true) == false) {

			final Location loc = location;

			Thread write = new Thread (new Runnable () {

				@Override
				public void run (){
					// The fix time becomes the start time of a new track, which sortTracks later
					// orders by.
					long date = loc.getTime();

					synchronized (recordingLock) {

						try {


							if (recordingTrack == null) {
								Track newTrack = new Track();
								newTrack.setName(nextFileName);
								newTrack.setDescription("no actual description");
								newTrack.getStat().setStartTime(date);

								// If the header cannot be written, recordingTrack stays null, this
								// point is not stored, and the next fix retries with the same
								// nextFileName.
								if (newTrack.writeFileHeader("valnozo/tracks/", nextFileName, context)) {
									newTrack.setRecording(true);
									recordingTrack = newTrack;
									nextFileName = Track.getDefFilename();
								}
							}

							if (recordingTrack != null) {
								TrackPoint trackPoint = new TrackPoint(loc);
								pointBuffer[0] = trackPoint;
								recordingTrack.storePoints(pointBuffer);
							}
						} catch (SecurityException se) {
							securityExceptionSeen = true;
							Log.e("TrackStore", "=========> securityExceptionDetected <==========");
						} finally {
							// Runs on every exit from the try block, so a failed write does not
							// block later fixes.
							pointWriting.set(false);
						}

					}

				}
			});

			write.start();
		}
	}



	/**
	 * Returns names in the current list order.
	 */
	public static List<String> getExportingNames () {
		ArrayList<String> names = new ArrayList<String> ();

		synchronized (tracks) {
			for (Track t : tracks) {
				if (t.exporting) {
					names.add(t.getName());
				}
			}
		}
		return names;
	}

	public static void clearMarks () {

		synchronized (tracks) {
			for (Track t : tracks) {
				t.exporting = false;
				t.deleted= false;
			}
		}
	}

	/**
	 * Clears the selection first because the deletions and reload shift indexes; recording tracks
	 * are never removed even when marked. The count rises on each delete attempt, so reload runs
	 * only if at least one file was attempted; a SecurityException ends the loop early.
	 */
	public static void deleteMarked (Activity owner) {
		int deleted = 0;
		
		setSelectedIndex(-1);
		
		synchronized (tracks) {
			try {
				for (Track t : tracks) {
					if (t.deleted) {
						if (!t.isRecording()) {
							File trackFile = new File (t.getFilePath());
							trackFile.delete();
							deleted++;
						}
					}
				}
			} catch (SecurityException se) {
			}
		}
		if (deleted != 0) {
			reload (owner);
		}
	}


	// enables or disables track recording
	public static void setStoreEnabled (boolean enable) {
		storeEnabled = enable;
	}

	// enables or disables track recording; asks for the storage permission when it is missing
	public static void setStoreEnabledWithPermission (boolean enable, Activity owner) {
		storeEnabled = enable;
		if (storeEnabled) {
			if (ContextCompat.checkSelfPermission(owner, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionsChecker.showStorageRationale(owner);
			}
		}
	}


	/**
	 * Each marked, non-recording track gets a new OptionsExporter and loses its export mark before
	 * saving; marked recording tracks keep their marks.
	 */
	public static void exportMarked(Activity owner, boolean attachCSV, boolean attachGPX, boolean attachKML) {
		synchronized (tracks) {
			for (Track trk : tracks) {
				if (trk.exporting && !trk.isRecording()) {
					trk.exporting = false;

					TrackExporter exporter = new OptionsExporter(owner, attachCSV, attachGPX, attachKML); 

					trk.saveAs(exporter, owner);
				}
			}
		}
	}

	public static void shareMarked(Activity owner, boolean attachCSV, boolean attachGPX, boolean attachKML) {
        // Returns without sharing when the process check fails.
        if (!UtilityHelpers.isProcessNamed(owner, UtilityHelpers.appPackage)) return;

		TrackExporter exporter = new OptionsExporter(owner, attachCSV, attachGPX, attachKML);
		shareMarkedTracks(owner, exporter);
	}


	public static void exportMarkedSimple(Activity owner, boolean attachCSV, boolean attachGPX, boolean attachKML) {
		synchronized (tracks) {
			for (Track trk : tracks) {
				if (trk.exporting && !trk.isRecording()) {
					trk.exporting = false;

					TrackExporter exporter = new SimpleExporter(owner); 
					trk.saveAs(exporter, owner);
				}
			}
		}
	}

	public static void shareMarkedSimple(Activity owner, boolean attachCSV, boolean attachGPX, boolean attachKML) {
        if (!UtilityHelpers.isProcessNamed(owner, UtilityHelpers.appPackage)) return;

		TrackExporter exporter = new SimpleExporter(owner); 
		shareMarkedTracks(owner, exporter);
	}


	/**
	 * Empties the per-format tmp folder under external storage, writes each marked non-recording
	 * track there with saveAsTmp and collects a Uri for each written file; a null result from
	 * saveAsTmp skips that track.
	 */
	private static void shareMarkedTracks (Activity owner, TrackExporter exporter) {
        if (!UtilityHelpers.isProcessNamed(owner, UtilityHelpers.appPackage)) return;

		String relativeDir = "valnozo/tracks/" + exporter.getFormatName() + "/tmp";
		File fullDir = new File (Environment.getExternalStorageDirectory(), relativeDir);
		FileUtils.deleteRecursive(fullDir);
		
		ArrayList<Uri> files = new ArrayList<Uri> ();

		synchronized (tracks) {
			for (Track trk : tracks) {
				if (trk.exporting && !trk.isRecording()) {
					trk.exporting = false;

					String dstFileName = trk.saveAsTmp(exporter, owner, relativeDir);

					if (dstFileName != null) {
						File file = new File (Environment.getExternalStorageDirectory(), dstFileName);
						files.add(Uri.fromFile(file));
					}
				}
			}
		}

		if (files.size() > 0) {
			Intent shareIntent;
			// One file goes out as ACTION_SEND with a single stream, two or more as
			// ACTION_SEND_MULTIPLE with a list; no files means no chooser is opened.
			if (files.size() > 1) {
				shareIntent = new Intent (Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			} else {
				shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
			}


			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Tracks export");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "See attached files.");
			// Starts the share target in its own task.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			owner.startActivity(Intent.createChooser(shareIntent, owner.getString(ResourceIds.sending_chooser_header)));
		}
	}


	/**
	 * Any tracks-list-changed broadcast triggers a full reload through refresh.
	 */
	private class TracksListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TrackStore.getInstance().refresh(context);
		}
	}


	  /**
	   * Called by reload once the list is rebuilt and sorted.
	   */
	  private void notifyListeners () {
			listeners.fireEvent(new ListenerList.FireHandler<TrackStore.TrackListener>() {
			    @Override
			    public void fireEvent(TrackListener listener) {
			    	listener.onTracksChanged();
				 }
			});
	  }


	public static String getDefaultFilename() {
		return nextFileName;
	}

	/**
	 * Each call registers another receiver with the local broadcast manager, and each registered
	 * receiver reloads once per broadcast.
	 */
	public void registerReceiver (Context ctx) {
		TracksListReceiver trkListReceiver = new TracksListReceiver ();
		IntentFilter intFilt = new IntentFilter("com.valnozo.speedometer.TRACKS_LIST_CHANGED");
		LocalBroadcastManager.getInstance(ctx).registerReceiver(trkListReceiver, intFilt);		
	}

	@Override
	public void refresh(Context ctx) {
		reload(ctx);		
	}


	@Override
	public long getTotalBytes() {
		return getTotalSize();
	}

	@Override
	public int countTracks() {
		return getCount();
	}


	/**
	 * Mark 0 sets the delete flag, mark 1 the export flag; any other value is ignored.
	 */
	@Override
	public void applyMark(int trk, int mark, boolean status) {
		switch (mark) {
		case 0:
			setDeleted (trk, status);
			break;
		case 1:
			setExporting (trk, status);
			break;
		default:
			break;
		}
	}

	@Override
	public int getSelection() {
		return getSelectedIndex();
	}

	/**
	 * Returns the previous index, e.g. with 2 selected, setSelection(0) selects 0 and returns 2.
	 */
	@Override
	public int setSelection(int idx) {
		int oldSelection = getSelection();
		setSelectedIndex(idx);
		return oldSelection;
	}

}
