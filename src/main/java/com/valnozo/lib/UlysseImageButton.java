/*
 * An image button that plays show and hide animations loaded from resources and turns its image to
 * follow an orientation code from 0 to 3. The animation setters must run before show() or hide(),
 * since those start whatever animation is stored. setOrientation rebuilds the image matrix from
 * the view's measured size, so it gives a centred rotation only after layout has measured the
 * button.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

public class UlysseImageButton extends ImageButton implements ScreenOrientable {

	/**
	 * Null until setHideAnimation runs; likewise animShow until setShowAnimation.
	 */
	protected Animation animHide;
	protected Animation animShow;
	Context mContext;

	private int orientation;
	/**
	 * Nothing in this class changes defOrientation from 0, so setOrientation always takes its
	 * first switch.
	 */
	private int defOrientation = 0;

	public UlysseImageButton(Context context) {
		super(context);
		mContext = context;
	}

	public Animation getHideAnimation() {
		return animHide;
	}

	public Animation getShowAnimation() {
		return animShow;
	}

	public void hide() {
		Animation a = getAnimation();
		// Comparing by identity with the attached animation keeps repeated hide() calls from
		// restarting a hide already running.
		if (a != null && a == animHide) {
			return;
		}
		clearAnimation();
		startAnimation(animHide);
	}

	public void setHideAnimation(int animResId, long duration) {
		animHide =  AnimationUtils.loadAnimation(mContext, animResId);
    	// Fill before and after hold the view at the start state until the animation begins and at
    	// the end state once it finishes.
    	animHide.setFillEnabled(true);
    	animHide.setFillBefore(true);
    	animHide.setFillAfter(true);
		animHide.setDuration(duration);
	}

	@Override
	public int setOrientation(int newOrientation) {
		
		orientation = newOrientation;
		// A fresh matrix stops rotations from adding up over repeated calls.
		Matrix matrix = new Matrix();
		// Both are 0 before measurement, and then the rotation pivots on the top-left corner.
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();

		// rotate the image around its centre
		matrix.preTranslate(-width / 2, -height / 2);

		// Example for a 100 by 60 view with orientation 1: shift by (-50,-30), rotate -90 degrees,
		// shift back by (50,30); orientation 0 adds no rotation.
		if (defOrientation == 0) {
			switch (orientation) {
			case 1:
				matrix.postRotate(-90);
				break;
			case 2:
				matrix.postRotate(180);
				break;
			case 3:
				matrix.postRotate(90);
				break;
			}
		} else {
			switch (orientation) {
			case 0:
				matrix.postRotate(90);
				break;
			case 2:
				matrix.postRotate(-90);
				break;
			case 3:
				matrix.postRotate(180);
				break;
			}
		}	

		matrix.postTranslate(width / 2, height / 2);
		// The image matrix only takes effect under the MATRIX scale type.
		setScaleType(ImageView.ScaleType.MATRIX);
		setImageMatrix(matrix);
		// Always returns 0.
		return 0;
	}

	public void setShowAnimation(int animResId, long duration) {
		animShow =  AnimationUtils.loadAnimation(mContext, animResId);
    	animShow.setFillEnabled(true);
    	animShow.setFillBefore(true);
    	animShow.setFillAfter(true);
		animShow.setDuration(duration);
	}

	public void show() {
		Animation a = getAnimation();
		if (a != null && a == animShow) {
			return;
		}
		clearAnimation();
		startAnimation(animShow);
	}

}
