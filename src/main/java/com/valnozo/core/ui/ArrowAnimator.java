/*
 * Runs a stepped animation over a list of dial views on a Handler. Each step moves every item to
 * the next step, reports currentStep / totalSteps to the listener passed to the constructor, and
 * reposts itself after 25 ms. At the end it clears running while holding that flag's lock and
 * calls finish, which notifies the separately set target and resets every item.
 */
package com.valnozo.core.ui;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArrowAnimator {
	
	private int currentStep = 0;
	private int totalSteps = 0;	
	private AnimationListener listener = null;  
	
	protected AnimationListener target = null;
	
	protected List<ShortcutDialView> animatedItems = null;
	
	private AtomicBoolean running = new AtomicBoolean(false); 
	private Handler handler = new Handler();
	
	public ArrowAnimator(AnimationListener target) {
		this.listener = target;
	}
	
	public void setTarget(AnimationListener target) {
		this.target = target;
	}
	
	public boolean isRunning() {
		return running.get();
	}
	
	public void finish() {
		if (target != null)
			target.onFinished();
		
		if (animatedItems == null || animatedItems.size() <= 0)
			return;
		
		for (int i = animatedItems.size() - 1; i >= 0; i--) {
			animatedItems.get(i).reset();
		}
	}
	
    private Runnable stepRunnable = new Runnable() {			
		@Override
		public void run() {
			if (currentStep < totalSteps) {
				currentStep++;
				for (int i = animatedItems.size() - 1; i >= 0; i--) {
					animatedItems.get(i).setAnimationStep(currentStep);
				}
				// The float cast avoids integer division: step 3 of 12 reports 0.25 rather than 0.
				listener.onProgress((float) currentStep / totalSteps);
				handler.postDelayed(this, 25);
			} else {
				synchronized(running) {
					handler.removeCallbacks(this);
					running.set(false);
					finish();				
				}
			}
		}
	};
	
	public interface AnimationListener {
		void onFinished();
		void onProgress(float fraction);
	}
	
}
