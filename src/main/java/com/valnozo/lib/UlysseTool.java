/*
 * Abstract base for parts that build and own a View, react to profile, night, car and orientation
 * changes, and report data changes to one listener. Public flags state what input a subclass uses;
 * setActive only records a state. Setting a listener replaces the last one.
 */
package com.valnozo.lib;

import android.content.Context;
import android.view.View;

public abstract class UlysseTool {
	public interface OnDataChangedListener {
		/**
		 * Notify the implementing classes that data has changed
		 * @param tool - The origin of the event
		 */
		boolean onDataChanged(UlysseTool tool);
	}

	public boolean activeState = false;
	public boolean usesLocation;
	public boolean usesHeading;
	public boolean usesDeviceOrientation;
	public boolean usesOneSecUpdate;
	public boolean hasCarMode;
	
	public abstract View createView(Context context, int x, int y, int width, int height);
	public abstract void destroyView();
	
	public abstract void attachView(View v);
	public abstract void detachView();
	public abstract View getView();
	public abstract boolean hasView();

	private OnDataChangedListener mOnDataChangedListener;
	
	public abstract void onProfileChanged();
	/**
	 * Optional hooks; both do nothing unless overridden.
	 */
	public void onUpdatePreferences() {}
	public abstract void onBeginProfileChange();
	public void saveState() {}
	
	public abstract void setNightMode(boolean on);

    public abstract void setDeviceOrientation(int orientation);
	public abstract void setCarMode(boolean on);

	public void setActive(boolean active) {
		activeState = active;
	}
	
	public abstract void setPause(boolean pause);
	public abstract void oneSecUpdate();

	public void setOnDataChangedListener(OnDataChangedListener l) {
		mOnDataChangedListener = l;
	}

	/**
	 * Returns the listener's answer, or true when none is set.
	 */
	public boolean dispatchOnDataChangedEvent() {
		if (mOnDataChangedListener != null)
			return mOnDataChangedListener.onDataChanged(this);
		return true;
	}
	
	/**
	 * The context is ignored here; createView receives its own.
	 */
	public UlysseTool(Context context) {
	}
	
}
