package com.valnozo.core.tracks;

import com.valnozo.lib.track.TrackPoint;

import java.io.File;

/**
 * Track writing utility interface
 */
public interface TrackFileWriter {

	/**
	 * Listener notified every time a location is written
	 */
	public interface OnWriteListener {
		/**
		 * In TrackFileWriterImpl, current is the 1-based index of the point just written, so the
		 * first report is 2 of total.
		 */
		public void onWrite(int current, int total);
	}
	
	public interface TrackPointFactory {
		public TrackPoint createLocation();
	}

	public static final TrackPointFactory DEFAULT_LOCATION_FACTORY = new TrackPointFactory() {
		@Override
		public TrackPoint createLocation() {
			// Creates a new point on each call, with the provider set to "gps".
			return new TrackPoint("gps");
		}
	};
	
	/**
	 * Get the absolute path of the file written
	 */
	public String getAbsolutePath();
	
	/**
	 * Gets the message to display when the write is complete.
	 * 
	 * @return the resource id of the message to display or 0 if no message
	 */
	public abstract int getErrorMessage();
	
	/**
	 * Sets the directory to write the track file to.
	 * 
	 * @param directory the target directory
	 */
	public void setDirectory(File directory);
	
	/**
	 * TrackFileWriterImpl calls the listener on its writing thread, not the UI thread.
	 */
	public void setOnWriteListener(OnWriteListener onWriteListener);
	
	/**
	 * Stops writing track to the SD card.
	 */
	public void stopWriteTrack();
	
	/**
	 * @return true if the write was successful.
	 */
	public boolean wasSuccess();

	/**
	 * Writes the track to the SD card.
	 */
	public void writeTrack();
}
