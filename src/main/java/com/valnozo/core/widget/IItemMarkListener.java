package com.valnozo.core.widget;

/**
 * Interface definition for the list item marking subsystem
 * 
 * In case if user made some item (file) to track (path for foyta/slopes, etc.)
 * these interface methods should be used to fire the event to selector 
 *
 */
public interface IItemMarkListener {
	/**
	 * Action codes passed as the first argument of trackMarked; EXPORT is 1.
	 */
	public static final int DELETE = 0;
	public static final int EXPORT = DELETE + 1;
	
	// this method is called when user makes some action:
	// for example, puts mark on the file to delete or export
	void trackMarked(int action, boolean state, long itemIndex);

}
