package com.valnozo.core.board;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class CellAnimator provides:
 * <p>
 * - Synchronization with the Dashboard's animation logic
 * <p>
 * - Animation steps for "building" the Dashboard's layout
 * 
 */
public class CellAnimator {
	// delay between animation steps, ms
	private static final long animPeriod = 25;

	/**
	 * Steps run from currStep up to trgStep, one every animPeriod ms.
	 */
	private int currStep = 0;
	private int trgStep = 0;

	private CellAnimatorListener mDashboard = null;
	protected CellAnimatorListener mAnimatorListener = null;
	protected List<DashItemView> mItemList = null;
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	/**
	 * new Handler() binds to the constructing thread's Looper, so the animator must be built on a
	 * thread that has one.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Each tick advances one step, pushes it to every item, reports progress and reposts itself.
	 * When the target is reached it clears the running flag and ends the animation.
	 */
	private Runnable doStepChange = new Runnable() {
		public void run() {
			if (currStep < trgStep) {
				currStep++;
				for (int i = mItemList.size() - 1; i >= 0; i--) {
					mItemList.get(i).setAnimationStep(currStep);
				}

				// This is integer division, so the ratio is 0 on every step before the target and
				// 1 at the target.
				mDashboard.doAnimation(currStep / trgStep);
				mHandler.postDelayed(this, animPeriod);
			} else
				synchronized (animationRuns) {
					mHandler.removeCallbacks(this);
					animationRuns.set(false);
					stopAnimation();
				}
		}
	};

	/**
	 * Public constructor.
	 * 
	 * @param listener dashboard class instance
	 */
	public CellAnimator(CellAnimatorListener listener) {
		mDashboard = listener;
	}

	public void addAnimatorListener(CellAnimatorListener listener) {
		mAnimatorListener = listener;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// public interface
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Add a new DashItemView to the animation list
	 * 
	 * @param item DashItemView which need to be animated
	 */
	public void addItem(DashItemView item) {
		// The list is created lazily. Null items are ignored.
		if (mItemList == null)
			mItemList = new ArrayList<DashItemView>();

		if (item != null) {
			mItemList.add(item);
		}
	}

	/**
	 * Cancel current animation. Notifies the listener and stops the animation
	 * of every item in the list.
	 */
	public void cancelAnimation() {
		mHandler.removeCallbacks(doStepChange);
		animationRuns.set(false);
		if (mAnimatorListener != null)
			mAnimatorListener.onAnimationCancel();

		if (mItemList != null && mItemList.size() > 0) {

			for (int i = mItemList.size() - 1; i >= 0; i--) {
				mItemList.get(i).stopItemAnimation();
			}
		}
	}

	/**
	 * Clear animation list
	 */
	public void clearItemAnimations() {
		if (mItemList != null && mItemList.size() > 0) {
			for (int i = mItemList.size() - 1; i >= 0; i--) {
				mItemList.get(i).clearAnimation();
			}
			mItemList.clear();
		}
	}

	public boolean isAnimationActive() {
		return animationRuns.get();
	}

	/**
	 * Public method for starting animation
	 * 
	 * @return true if animation was started, false if not.
	 */

	public boolean startAnimation(int currStep, int stopStep) {
		// sanity check
		if (currStep >= stopStep || mItemList == null || mItemList.size() <= 0 || mDashboard == null) {
			if (mAnimatorListener != null)
				mAnimatorListener.onAnimationEnded();

			return false;
		}

		this.currStep = currStep;
		this.trgStep = stopStep;

		if (mAnimatorListener != null)
			mAnimatorListener.onAnimationStarted();

		for (int i = mItemList.size() - 1; i >= 0; i--) {
			mItemList.get(i).startItemAnimation();
		}

		// Only one tick chain runs. A call made while running resets the step range and restarts
		// the items but posts nothing new.
		if (!animationRuns.getAndSet(true)) {
			mHandler.removeCallbacks(doStepChange);
			mHandler.postDelayed(doStepChange, 0l);
		}

		return true;
	}

	/**
	 * Public method for stopping animation. Notifies the listener and stops the
	 * animation of every item in the list.
	 */
	public void stopAnimation() {
		mHandler.removeCallbacks(doStepChange);
		animationRuns.set(false);
		if (mAnimatorListener != null)
			mAnimatorListener.onAnimationEnded();

		if (mItemList != null && mItemList.size() > 0) {
			for (int i = mItemList.size() - 1; i >= 0; i--) {
				mItemList.get(i).stopItemAnimation();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// listener interfaces for the incoming callbacks
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Interface which allows animation module communicate with the dashboard
	 */
	public interface CellAnimatorListener {
		public void onAnimationStarted();

		public void onAnimationCancel();

		public void onAnimationEnded();

		/**
		 * ratio is progress toward the target step, currently 0 or 1.
		 */
		public void doAnimation(float ratio);
	}
}
