package com.valnozo.toolcore.collections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener list that may be changed while an event is being fired: fireEvent walks a snapshot, so a
 * listener can remove itself (or add another) from its own callback.
 */
public class ListenerList<T> {

	public interface FireHandler<T> {
		void fireEvent(T listener);
	}

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	/**
	 * @return false when the listener was already in the list (it is not added twice)
	 */
	public boolean add(T listener) {
		return listeners.addIfAbsent(listener);
	}

	public boolean remove(T listener) {
		return listeners.remove(listener);
	}

	public List<T> getListenerList() {
		return listeners;
	}

	public void fireEvent(FireHandler<T> handler) {
		for (T listener : listeners) {
			handler.fireEvent(listener);
		}
	}
}
