/*
 * Runs a repeating frame loop. begin posts a step to a Handler, and each step passes one timestamp
 * to every registered listener. Listeners that return false are dropped, and the step reposts
 * itself after the period until none are left. The animationRuns flag stops begin from queuing a
 * second loop while one is already active, and it is cleared when the loop ends or stop is called.
 */
package com.valnozo.core.widget;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class Animator{
	/**
	 * Static, so the period given to the most recent constructor applies to every Animator
	 * instance.
	 */
	private static long animPeriod = 100L;
	private AtomicBoolean animationRuns = new AtomicBoolean(false);	
	protected ArrayList<OnAnimationFrameListener> onFrameListeners;
	
	public interface OnAnimationFrameListener{
		// return true to keep animating, false when the animation has finished
		public boolean onAnimationFrame(long currentTime);
	}
		
	public Animator(long period){
		onFrameListeners = new ArrayList<OnAnimationFrameListener>();
		animPeriod = period;
	}
	
	public void addListener(OnAnimationFrameListener listener){
		onFrameListeners.add(listener);
	}
	
	public void removeListener(OnAnimationFrameListener listener){
		onFrameListeners.remove(listener);
	}
	
	public void begin(){
		synchronized(this){
			// getAndSet returns the old value, so only the call that changes the flag from false
			// to true schedules a step. A begin call while the loop runs does nothing.
			if(!animationRuns.getAndSet(true)){
				mHandler.removeCallbacks(doAnimationStep);
				mHandler.postDelayed(doAnimationStep, 0);
			}
		}
	}
	
	public void stop(){
		synchronized(animationRuns){
			mHandler.removeCallbacks(doAnimationStep);
			animationRuns.set(false);
		}
	}
	
	/**
	 * Created with the instance, so steps run on the Looper of the thread that built this
	 * Animator.
	 */
	private Handler mHandler = new Handler();
	private Runnable doAnimationStep = new Runnable() {
		public void run() {
			long currentTime = System.currentTimeMillis();
			if(onFrameListeners.size() > 0){
				boolean finished = true;
				for(Iterator<OnAnimationFrameListener> iterator = onFrameListeners.iterator(); iterator.hasNext();) {
					// Uses the iterator's own remove, so a listener can be dropped during the loop
					// without a ConcurrentModificationException.
					if(!iterator.next().onAnimationFrame(currentTime))
						iterator.remove();
					else
						finished = false;
				}
				// finished stays true only if every listener returned false. For example, with one
				// listener returning false and one returning true, the loop continues with one
				// listener.
				if(finished){
					mHandler.removeCallbacks(this);
					animationRuns.set(false);
				}
				else    		    
					mHandler.postDelayed(this, animPeriod);
			}
			else{
				synchronized(animationRuns){
					mHandler.removeCallbacks(this);
					animationRuns.set(false);
				}
			}			
		}
	};
}
