package com.valnozo.core.tracks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valnozo.core.R;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.lib.track.TrackWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Track file write utility.
 */
public class TrackFileWriterImpl implements TrackFileWriter {
	private static final String TAG = "TrackFileWriter";

	private final Context context;
	private final Track track;
	private final TrackWriter writer;
	private TrackFileWriter.OnWriteListener onWriteListener;
	
	private Thread writeThread;
	private boolean success = false;
	private int errorMessage = 0;
	
	private File directory = null;
	private File file = null;

	TrackFileWriterImpl(Context context, Track track, TrackWriter writer) {
		this.context = context;
		this.track = track;
		this.writer = writer;
	}

	/**
	 * Writes the track to the SD card.
	 */
	private void doWriteTrack() {
		success = false;
		// The failure message is set first, so any early return, including a null track, reports a
		// failed save. Only a finished writeDocument sets success.
		errorMessage = R.string.external_storage_save_error;

		if (track == null) {
			return;
		}

		if (openFile()) {
			try {
				writeDocument();
			} catch (InterruptedException e) {
				// The thread was interrupted, clean up ...
				Log.i(TAG, "The track write was interrupted");
				
				// The partial file is removed so that a canceled write leaves nothing behind.
				writer.close();
				if (file != null && !file.delete()) {					
					Log.w(TAG, "Failed to delete file " + file.getAbsolutePath());
				}
				
				// ... and pretend nothing was done.
				success = false;
				errorMessage = R.string.external_storage_canceled;
			}
		}
	}

	/**
	 * Iterates through all points and writes all segments. 
	 * 
	 * @throws InterruptedException if the thread is interrupted
	 */
	private void writeLocations() throws InterruptedException {
		boolean trackOpened = false;
		boolean inSegment = false;
		boolean hasLastLocation = false;
		
		// Only two TrackPoint objects are reused for the whole track; swapLocations resets the
		// recycled one instead of allocating.
		class TrackWriterLocationFactory implements TrackPointFactory {

			/** The last unwritten location or null if yet to be created */
			TrackPoint lastLocation;
			
			/** The currently unwritten location or null if yet to be created */
			TrackPoint currentLocation;

			@Override
			public TrackPoint createLocation() {
				if (currentLocation == null) {
					currentLocation = new TrackPoint("");					
				}
				
				return currentLocation;
			}

			/**
			 * Swap the locations so the current location is now the last one
			 * and the last one is now the current to be filled in later.
			 */
			public void swapLocations() {
				TrackPoint currentSwap = lastLocation;
				lastLocation = currentLocation;
				currentLocation = currentSwap;
				
				// Reset valid values
				if (currentLocation != null) {
					currentLocation.reset();
				}
			}
		};
		
		TrackWriterLocationFactory locationFactory = new TrackWriterLocationFactory();
		
		for (int i = 0; i < track.size(); i++) {
			
			TrackPoint loc = track.get(i);
			
			// Check for interruption
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			// The first point only becomes the last location; writing starts with the second one
			if (!trackOpened && hasLastLocation) {
				writer.writeBeginTrack(track.get(i - 1));
				trackOpened = true;
			}

			if (hasLastLocation) {
				if (!inSegment) {
					writer.writeOpenSegment();
					writer.writeLocation(track.get(i - 1));
					inSegment = true;
				}

				// Write out the canonical trackpoint for this index
				writer.writeLocation(loc);

				// Update the progress
				if (onWriteListener != null) {
					// Reported on the writing thread, once for each point after the first.
					onWriteListener.onWrite(i + 1, track.size());
				}
			} else if (inSegment) {
				// The write came to the end of a segment
				writer.writeCloseSegment();
				inSegment = false;
			}

			locationFactory.swapLocations();
			hasLastLocation = true;
		}
		if (inSegment) {
			writer.writeCloseSegment();
		}

		if (trackOpened) {
			writer.writeEndTrack(track.get(track.size() - 1));
		} else {
			// When no track was opened (an empty or one-point track), an empty begin/end pair is
			// still written so the document has a track.
			writer.writeBeginTrack(null);
			writer.writeEndTrack(null);
		}
	}

	private void writeWaypoints(long trackId) {
	
	}

	/**
	 * Writes the track to the SD card in a separate thread
	 */
	private void writeTrackAsync() {
		writeThread = new Thread() {
			@Override
			public void run() {
				doWriteTrack();
			}
		};

		writeThread.start();
	}
	
	/**
	 * Ensure that the writer is ready to write to a file
	 * @return true if ready to write a file
	 */
	protected boolean canWriteFile() {
		if (!Utils.isSdCardAvailable()) {
			Log.i(TAG, "Could not find SD card.");
			errorMessage = R.string.external_storage_error_no_storage;
			return false;
		}		
		
		if (directory == null) {
			// The default directory is built only when setDirectory was not called first.
			directory = newFile(Utils.buildExternalDirectoryPath("tracks", writer.getExtension()));
		}
		
		if (!Utils.ensureDirectoryExists(directory)) {
			Log.i(TAG, "Could not create export directory.");
			errorMessage = R.string.external_storage_save_error_create_dir;
			return false;
		}
		return true;
	}
	
	@Override
	public String getAbsolutePath() {
		return file == null ? null : file.getAbsolutePath();
	}
	
	@Override
	public int getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns a new file for the given path.
	 * @param path the path name of the file
	 * @return the new file
	 */
	protected File newFile(String path) {
		return new File(path);
	}
	
	/**
	 * Returns a new output stream for the given file name in the directory.
	 * @param fileName the name of the file
	 * @return the output stream for the new file
	 * @throws FileNotFoundException if unable to create the file name
	 */
	protected OutputStream newOutputStream(String fileName) throws FileNotFoundException {
		// Stored so that getAbsolutePath and the cleanup after an interrupt can find the file.
		file = new File(directory, fileName);
		return new FileOutputStream(file);
	}
	
	/**
	 * Opens the file to be written to
	 * 
	 * @return true if able to open output file
	 */
	protected boolean openFile() {
		if (!canWriteFile()) {
 			return false;
		}

		// When null is returned, the failure message preset in doWriteTrack is the one reported.
		String fileName = Utils.buildUniqueFileName(
				directory, track.getName(), writer.getExtension());
		
		if (fileName == null) {
			Log.e(TAG, "Unable to get a unique filename for " + track.getName());
			return false;
		}
		
		Log.i(TAG, "Writing track to: " + fileName);
		
		try {
			writer.prepare(track, newOutputStream(fileName));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed to open output file.", e);
			errorMessage = R.string.external_storage_save_error;
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Runs the given runnable on the UI thread if possible
	 * @param runnable the runnable to run
	 */
	protected void runOnUiThread(Runnable runnable) {
		// Run the runnable on the ui thread, if the caller is an Activity
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Set the directory to write the file to
	 * @param directory the directory to write to.
	 */
	@Override
	public void setDirectory(File directory) {
		this.directory = directory;
	}
	
	@Override
	public void setOnWriteListener(TrackFileWriter.OnWriteListener onWriteListener) {
		this.onWriteListener = onWriteListener;
	}
	
	@Override
	public void stopWriteTrack() {
		if (writeThread != null && writeThread.isAlive()) {
			Log.i(TAG, "Attempting to stop track write");
			// The interrupt is seen at the next point in writeLocations; join waits until the
			// partial file has been deleted.
			writeThread.interrupt();
			try {
				writeThread.join();
				Log.i(TAG, "Track write stopped");
			} catch (InterruptedException e) {
				Log.e(TAG, "Failed to wait for writer to stop", e);
			}
		}
	}

	@Override
	public boolean wasSuccess() {
		return success;
	}

	/**
	 * Convenience method that ties together writing the track to an output stream.
	 * 
	 * @throws InterruptedException if the thread is interrupted
	 */
	void writeDocument() throws InterruptedException {
		Log.d(TAG, "Started writing track.");
		
		// Write the contents of the document
		writer.writeHeader();
		writeWaypoints(track.getId());
		writeLocations();
		writer.writeFooter();
		writer.close();
		
		success = true;
		Log.d(TAG, "Done writing track.");
		errorMessage = R.string.external_storage_save_success;
	}

	@Override
	public void writeTrack() {
		// Runs on a separate thread but joins it at once, so the caller blocks until the write
		// ends. If the caller is interrupted, the write goes on.
		writeTrackAsync();
		try {
			writeThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted waiting for write to complete", e);
		}
	}

}
