package com.valnozo.core.widget;

import android.content.Context;
import android.view.View;

import com.valnozo.toolcore.collections.ListenerList;

/**
 * Base class to support list expanding / selector mechanics
 */
public class ListSubviewBase extends View {
	
	// list element index
	protected int  mItemIndex = -1;

	/**
	 * Listeners get trackMarked calls from fireFileSelectedEvent, in the order ListenerList fires
	 * them.
	 */
	private ListenerList<IItemMarkListener> markListenerList = new ListenerList<IItemMarkListener>();

	/**
	 * listType is passed through but the base class does not keep it.
	 */
	public static ListSubviewBase makeNew(Context context, int listType) {
		return new ListSubviewBase(context, listType);
	}
	
	/**
	 * Constructor with the list type specification
	 * 
	 * @param context		current context
	 * @param listType		list type identifier
	 */
	public ListSubviewBase(Context context, int listType) {
		// listType is not stored, so every base subview acts the same.
		super(context);
	}

	/**
	 * Add listeners for track mark events
	 * @param listener
	 */
	public void addMarkListener(IItemMarkListener listener) {
		markListenerList.add(listener);
	}

	/**
	 * Remove listeners for track mark events
	 * @param listener
	 */
	public void removeMarkListener(IItemMarkListener listener) {
		markListenerList.remove(listener);
	}

	/**
	 * Every registered listener gets the same action, state and index. The index comes from the
	 * caller, not from mItemIndex.
	 */
	protected void fireFileSelectedEvent(final int action, final boolean state, final long itemIndex) {
		markListenerList.fireEvent(new ListenerList.FireHandler<IItemMarkListener>() {

			@Override
			public void fireEvent(IItemMarkListener listener) {
					listener.trackMarked(action, state, itemIndex);
			}

		});
	}

	/**
	 * getter for the item index
	 */
	public int getItemIndex() {
		return mItemIndex;
	}

	public void setItemIndex(int index) {
		mItemIndex = index;
	}
}
