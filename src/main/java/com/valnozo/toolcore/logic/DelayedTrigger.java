/*
 * Hysteresis trigger whose state changes only after a crossing has lasted for a delay, 5000 ms
 * unless setDelay changes it. A crossing posts doStateChange on a Handler bound to the creating
 * thread's Looper, and crossing back first removes the post; newState holds the pending target
 * until the Runnable runs.
 */
package com.valnozo.toolcore.logic;

import android.os.Handler;

public class DelayedTrigger extends Trigger{

	@SuppressWarnings("unused")
	private static final String TAG = "DelayedTrigger";
	
	private long timeout = 5000;
	private Handler waitHandler = new Handler();
	private boolean newState;
	
	public DelayedTrigger(float value, float upThreshold,
			float downThreshold, TriggerEvent listener) {
		super(value, upThreshold, downThreshold, listener);
		newState = state;
	}
	
	private Runnable doStateChange = new Runnable() {
    	public void run() {
    		state = newState;
    		triggerState(state);
    	}
	};
	
    private void waitForState(boolean checkedState) {
    	if(checkedState == state) {
       		waitHandler.removeCallbacks(doStateChange);
    	}
    	
    	// Posting only when the pending target changes keeps repeated readings past a threshold
    	// from restarting the delay.
    	if(newState != checkedState) {
    		newState = checkedState;
    		waitHandler.postDelayed(doStateChange, timeout);
    	} 	
    }
    
    
	/**
	 * @see com.valnozo.toolcore.logic.Trigger#setValue(float)
	 */
	@Override
	public void setValue(float value) {
		if(value >= upValue) {
			if(!state)
				waitForState(true);
			// With up 10, down 5 and state true, a reading of 4 posts a switch to false; a reading
			// of 11 before the delay ends lands here and removes it.
			if(!newState) {
				newState = true;
				waitHandler.removeCallbacks(doStateChange);
			}	
		} else
		if(value <= downValue) {
			if(state)
				waitForState(false);
			if(newState) {
				newState = false;
				waitHandler.removeCallbacks(doStateChange);
			}
		}
		lastValue = value;
	}
	
	public void setDelay(long delay) {
		timeout = delay;
	}
}
