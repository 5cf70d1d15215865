/*
 * Keeps a static table of named counters, each with a fixed maximum and a current value that never
 * drops below zero. addResource registers a name once, charge and discharge move the value up or
 * down, and getValue, isEmpty and getState read it. getState returns a detached copy. init empties
 * the table and is the only method that locks, on the class object. Unknown names read as 0, false
 * or null.
 */
package com.valnozo.toolcore.resources;

import android.content.Context;

import java.util.HashMap;

/**
 * The basic resource manager for add-ins
 * 
 */
public class ResManager {

	private static final ResManager mThis = new ResManager();
	
	/**
	 * Keyed by resource name; one entry per name, since addResource refuses a name that is already
	 * present.
	 */
	private static final HashMap<String, AddInResource> mRes = new HashMap<String, AddInResource>();
	
	public static void init(Context context) {
		synchronized (ResManager.class) {
			mRes.clear();
		}
	}
	
	public static boolean addResource(String resName, long maxValue) {
		if (mRes.containsKey(resName)) {
			return false;
		}
		mRes.put(resName, new AddInResource(resName, maxValue));
		return true;
	}
	
	public static long charge(String resName, long newValue) {
		long value = 0;
		AddInResource res = mRes.get(resName);
		if (res != null) {
			// The sign of newValue is dropped, so charge(name, -5) on a value of 10 gives 15, the
			// same as charge(name, 5).
			res.change(Math.abs(newValue));
			value = res.currValue;
		}
		return value;
	}
	
	public static long discharge(String resName, long newValue) {
		long value = 0;
		AddInResource res = mRes.get(resName);
		if (res != null) {
			res.change(-Math.abs(newValue));
			value = res.currValue;
		}
		return value;
	}

	public static ResManager get() {
		return mThis;
	}
	
	public static final AddInResource getState(String resName) {
		AddInResource result = null;
		AddInResource res = mRes.get(resName);
		if (res != null) {
			result = res.copy();
		}
		return result;
	}

	public static long getValue(String resName) {
		AddInResource res = mRes.get(resName);
		return res != null ? res.currValue : 0;
	}
	
	public static boolean isEmpty(String resName) {
		AddInResource res = mRes.get(resName);
		return res != null ? res.isEmpty : false;
	}
	
	
	private ResManager() {
	}
	
	public static class AddInResource {
		
		public AddInResource(String name, long max) {
			this.name = name;
			this.maxValue = max;
			this.currValue = 0;
			this.isEmpty   = true;
		}
		
		public final long maxValue;
		public long currValue;
		public final String name;
		public boolean isEmpty;
		
		/**
		 * Only the lower bound is enforced: a sum below 0 is clamped to 0 and marks the resource
		 * empty, any other sum clears the flag, and maxValue is not applied.
		 */
		public long change(long add) {
			currValue += add;
			if (currValue < 0) {
				currValue = 0;
				isEmpty = true;
			}
			else
				isEmpty = false;
			return currValue;
		}
		
		public final AddInResource copy() {
			AddInResource d = new AddInResource(name, maxValue);
			if (d != null) {
				d.currValue = currValue;
				d.isEmpty   = isEmpty;
			}
			return d;
		}
		
		/**
		 * Fill ratio: maxValue 200 with currValue 50 gives 0.25, and a zero maximum gives 0
		 * instead of dividing by zero.
		 */
		public float level() {
			return maxValue == 0 ? 0 : ((float)currValue/(float)maxValue);
		}
	}
}
