package com.valnozo.core.widget;

import android.view.View;

/**
 * Interface definition for an ListSubviewBase element to support selector mechanics
 */
public interface IListSubviewBase {
	
	/**
	 * Add listener to get events from the list these event
	 * @param markListener
	 */
	public void addMarkListener(IItemMarkListener markListener);
	
	/**
	 * Remove (de-register) listener
	 * @param markListener
	 */
	public void removeMarkListener(IItemMarkListener markListener);

	/**
	 * Getter for the index of an element in the list
	 * @return index of an element
	 */
	public int getItemIndex();
	
	/**
	 * Setter for the index of an element in the list
	 * @param index new index of an element
	 */
	public void setItemIndex(int index);
	
	/**
	 * Process File selection event: 
	 * notify all listeners about it
	 * @param action - user action
	 * @param isMarked - mark state (on/off)
	 */
	public void fireFileSelectedEvent(int action, boolean isMarked, long itemIndex);

	/**
	 * The returned View is what TwoStateRowView adds as a child and shows or hides. It is also
	 * where focus and selection are set.
	 */
	View getView();
}
