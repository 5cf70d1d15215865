/*
 * Two-threshold switch: state becomes true when a value reaches upValue and false when it drops to
 * downValue or below, values in between keep it, and the listener hears only actual changes.
 */
package com.valnozo.toolcore.logic;

public class Trigger {
	protected boolean state = false;
	float lastValue = 0;
	final float upValue;
	final float downValue;
	final TriggerEvent mListener;

	public Trigger(float value, float upThreshold,
			float downThreshold, TriggerEvent listener) {
		super();
		
		lastValue = value;
		upValue = upThreshold;
		downValue = downThreshold;
		mListener = listener;
		
		// The starting state comes from the first value without notifying the listener.
		if(value >= upValue)
			state = true;
		else state = false;
	}
	
	public float getValue() { return lastValue; }
	
    public void setValue(float value) {
    	
    	if(value >= upValue) {
    		if(!state) {
    			state = true;
    			triggerState(state);
    		}
    	}
    	else
    	if(value <= downValue) {
    		if(state) {
    			state = false;
    			triggerState(state);
    		}
    	}
    	lastValue = value;
    	
    }
    
    protected void triggerState(boolean newState) {
    	if(mListener != null)
    		mListener.onTriggerEvent(newState);
    }
	
    public interface TriggerEvent {
    	void onTriggerEvent(boolean value);
    }
}
