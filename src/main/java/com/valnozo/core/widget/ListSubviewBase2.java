/*
 * Implements ListSubview by wrapping a given View and keeping two listener lists. Item event
 * listeners are notified by dispatchEvent, and mark listeners by fireFileSelectedEvent. Each fire
 * call wraps its arguments in a FireHandler and lets ListenerList apply that handler to its
 * listeners. The item index is -1 until setItemIndex assigns one.
 */
package com.valnozo.core.widget;

import android.view.View;

import com.valnozo.toolcore.collections.ListenerList;

public class ListSubviewBase2 implements ListSubview {
	private final View view;
	private ListenerList<ItemEventListener> listeners = new ListenerList<ItemEventListener>();
	private ListenerList<IItemMarkListener> markListeners = new ListenerList<IItemMarkListener>();

	/**
	 * -1 marks a subview that has not yet been bound to a list item.
	 */
	protected int itemIndex = -1;

	public ListSubviewBase2(View view) {
		this.view = view;
	}

	@Override
	public void addListener(ItemEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * The parameters are final so the anonymous handler can capture them; they reach each listener
	 * as onItemEvent(item, key, data).
	 */
	public void dispatchEvent(final int event, final boolean state, final long parameter) {
		ListenerList.FireHandler<ItemEventListener> fireHandler = new ListenerList.FireHandler<ItemEventListener>() {
			@Override
			public void fireEvent(ItemEventListener listener) {
				listener.onItemEvent(event, state, parameter);
			}
		};
		listeners.fireEvent(fireHandler);
	}	
	
	public void addMarkListener(IItemMarkListener listener) {
		markListeners.add(listener);
	}

	public void removeMarkListener(IItemMarkListener listener) {
		markListeners.remove(listener);
	}

	/**
	 * Every mark listener gets the same action, state and index (as ListSubviewBase does).
	 */
	public void fireFileSelectedEvent(final int action, final boolean state, final long itemIndex) {
		markListeners.fireEvent(new ListenerList.FireHandler<IItemMarkListener>() {
			@Override
			public void fireEvent(IItemMarkListener listener) {
				listener.trackMarked(action, state, itemIndex);
			}
		});
	}

	public int getItemIndex() {
		return itemIndex;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}
}
