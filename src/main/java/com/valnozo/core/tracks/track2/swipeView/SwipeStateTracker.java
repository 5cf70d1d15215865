/*
 * Remembers each swipe row's drag state by string key, so recycled layouts are reopened or closed
 * to match, and tracks which layout is bound to each key.
 */
package com.valnozo.core.tracks.track2.swipeView;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeStateTracker {

	private Map<String, Integer> states = Collections.synchronizedMap(new HashMap<String, Integer>());
	private Map<String, SwipeListLayout> layouts = Collections.synchronizedMap(new HashMap<String, SwipeListLayout>());
	private Set<String> lockedKeys = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean active = false;
	private final Object lock = new Object();

	/**
	 * When more than one row is in state 2 or 3, this zeroes every other key's state and closes
	 * every other bound layout with animation.
	 */
	private void closeOthers(final String key, SwipeListLayout layout) {
		synchronized(lock) {
			if (countOpen()>1) {
				for (Map.Entry<String, Integer> entry : states.entrySet()) {
					if (!entry.getKey().equals(key)) {
						entry.setValue(0);
					}
				}
				for (SwipeListLayout l : layouts.values()) {
					if (l!=layout) {
						l.close(true);
					}
				}
			}
		}
	}

	/**
	 * States 2 and 3 count as open.
	 */
	private int countOpen() {
		int c = 0;
		for (Integer i : states.values()) {
			if (i==2 || i==3) {
				c++;
			}
		}
		return c;
	}

	public void bind(final SwipeListLayout layout, final String key) {
		if (layout.shouldRequestLayout()) {
			layout.requestLayout();
		}
		// Unbinds this layout from any earlier key so a recycled layout is never tracked under two
		// keys.
		layouts.values().remove(layout);
		layouts.put(key, layout);
		layout.abort();
        layout.setDragStateChangeListener(new SwipeListLayout.OnDragStateChangeListener() {

			@Override
			public void onDragStateChanged(int state) {
				states.put(key, state);
				if (active) {
					closeOthers(key, layout);
				}
			}
		});
        if (!states.containsKey(key)) {
			states.put(key, 0);
			layout.close(false);
		} else {
			int sta = states.get(key);
			// States 0, 1 and 4 restore closed; any other recorded state reopens without
			// animation.
			if (sta == 0 || sta == 1 || sta == 4) {
				layout.close(false);
			} else {
				layout.open(false);
			}
		}
		layout.setLockDrag(lockedKeys.contains(key));
	}

}
