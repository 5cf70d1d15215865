package com.valnozo.lib;

import android.content.Context;
import android.view.View;

/**
 * Base for a tool that supplies simple and detailed views and tells a single listener when its
 * data changes.
 */
public abstract class GenTool {

	private OnDataChangedListener mOnDataChangedListener = null;
	
	public boolean activeState = false;
	
	public interface OnDataChangedListener{
		public boolean onDataChanged(GenTool tool);
	}
	
	/**
	 * Returns true when no listener is set.
	 */
	public boolean dispatchOnDataChangedEvent(){
		if(mOnDataChangedListener != null)
			return mOnDataChangedListener.onDataChanged(this);
		return true;
	}
	
	public void setOnDataChangedListener(OnDataChangedListener listener){
		mOnDataChangedListener = listener;
	}
	
	public abstract View createSimpleView(Context context, int sz, int colorScheme);
	public abstract View createDetailedView(Context context, int sz, int colorScheme);
	
	public void setActive(boolean active){
		activeState  = active;
	}
	
	public void onUpdatePreferences(){
		
	}
	
	/**
	 * If the parent is not active on screen, the tool may be
	 * stopped or suspended to minimize resource consumption
	 */
	public abstract void setPause(boolean pause);  
}
