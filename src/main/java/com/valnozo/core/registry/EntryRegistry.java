/*
 * Stores entries built from parallel name and value arrays, appends each to a list and indexes it
 * under every one of its names, then announces each addition on the default EventBus.
 */
package com.valnozo.core.registry;

import app.location.model.ConfigEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class EntryRegistry {
	/**
	 * Entries keep their insertion order, so the index that addEntry returns is a position in this
	 * list.
	 */
	private final ArrayList<Entry> entries = new ArrayList<Entry>();
	/**
	 * Static, so a single lock is shared by every EntryRegistry instance.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Each name maps to the entries that carry it, in insertion order; a name repeated within one
	 * call adds the same entry twice to its list.
	 */
	private final HashMap<String, ArrayList<Entry>> entriesByKey = new HashMap<String, ArrayList<Entry>>();
	
	public class Entry	{
		public final ArrayList<String> names = new ArrayList<String>();
		public final ArrayList<String> values = new ArrayList<String>();
		
		public Entry(String id, int mode, boolean visible, String[] names, String[] values) {
			if (names != null) {
				for (int i=0; i<names.length; i++) {
					this.names.add(names[i]);
					// Values pair with names by position, and a null array, a short array or a
					// null slot becomes "": names {a,b} with values {x} store {x,""}.
					this.values.add((values != null && values.length > i && values[i] != null) ? values[i] : "");
				}
			}
		}
	}

	// add new entry into registry 
	public int addEntry(String id, int mode, boolean visible, String[] names, String[] values) {
		int index;
		synchronized (lock) {
			Entry entry = new Entry(id, mode, visible, names, values);
			entries.add(entry);
			
			index = entries.size()-1;		// index of new entry
			
			// create links from each name to the matching entries in registry.
			if (names != null) {
				for (int i=0; i < names.length; i++) {
					ArrayList<Entry> list = entriesByKey.get(names[i]);
					if (list == null) {
						list = new ArrayList<EntryRegistry.Entry>();
						entriesByKey.put(names[i], list);
					}
					list.add(entry);
				}
			}
		}
		
		// Posted after the lock is released, so the lock is not held while subscribers handle the
		// event.
		EventBus.getDefault().post(new ConfigEntry(id, visible, mode));
		
		// returns index of added entry 
		return index;
	}
}
