package com.valnozo.core.tracks;

/**
 * Interface for receiving messages.
 */
public interface TrackDialogReceiver {
	/**
	 * Open track selected.
	 */
	void onOpen();

	/**
	 * User selects to reset speed and distance.
	 */
	void onReset();

	/**
	 * Reset speed and distance in saving dialog mode.
	 */
	void onSaveReset();

	/**
	 * User select to save the trip statistics.
	 * 
	 * @param name the track name
	 */
	void onSaveCommand(String name);

	/**
	 * User selects to share the trip statistics.
	 */
	void onShare();

	/**
	 * User selects to set visible options.
	 */
	void onSet();

	/**
	 * User selects to send track
	 */
	void onSend();
	
	/**
	 * User selects to rename track
	 */
	void onRename();
	
	/**
	 * Takes a dialog command as a plain int; which values occur is decided by the sender, not by
	 * this interface.
	 */
	void onCommand(int command);
}
