package com.valnozo.core.ui;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.lib.ColorDefaults;

/**
 * Base class for iconic views. Supports long press and short press.
 * 
 */
public abstract class TouchLongPressView extends View {

	/**
	 * Interface for view clicks.
	 */
	public interface TouchActionListener {
		/**
		 * Fired on a short tap of the view.
		 * 
		 * @param view
		 * @return whether this click was consumed or should be treated by the parent
		 */
		public boolean onTouchAction(View view);
	};

	// timeout to detect long press
	public static int longPressTimeout;
	/**
	 * Default ring color.
	 */
	public static int ringColor = ColorDefaults.defaultColor;

	// small distance to detect long press (in pixels)
	protected int touchSlop = 1;

	// Set by a fired long press or by a drag past the slop: either way the release gives no tap.
	boolean longPressFired = false;

	private OnLongClickListener longClickListener;
	private TouchActionListener touchActionListener;

	private float downX = 0;
	private float downY = 0;

	/**
	 * Bound to the looper of the constructing thread, so the long press runs on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Simple Runnable that fires the long press.
	 */
	private Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			onPressEnd(true);
		}
	};

	/**
	 * Creates new view.
	 * 
	 * @param context
	 */
	public TouchLongPressView(Context context) {
		super(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		// The scaled touch slop serves as the movement threshold that cancels a long press.
		touchSlop = vc.getScaledTouchSlop();
		// This is a static field that every construction overwrites with the same system value.
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	/**
	 * fireLong is true when the delayed task runs, false for a short tap.
	 */
	private void onPressEnd(boolean fireLong) {
		synchronized (this) {
			if (fireLong)
				dispatchLongPress();
			else
				dispatchShortTap();
		}
	}

	public boolean dispatchShortTap() {
		if (touchActionListener != null)
			return touchActionListener.onTouchAction(this);
		// With no listener, the tap counts as consumed.
		return true;
	}

	public void layoutAt(float startX, float startY, float endX, float endY) {
		layout((int) startX, (int) startY, (int) endX, (int) endY);
	}

	/**
	 * Returns the spec size when bounded, 72 otherwise.
	 * 
	 * @param measureSpec
	 */
	protected int measureHeight(int measureSpec) {
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// UNSPECIFIED specs fall back to 72 px.
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			result = 72;
		}
		return result;
	}

	/**
	 * Returns the spec size when bounded, 72 otherwise.
	 * 
	 * @param measureSpec
	 */
	protected int measureWidth(int measureSpec) {
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			result = 72;
		}
		return result;
	}

	protected void dispatchLongPress() {
		// This is set before the listener runs, so the following ACTION_UP does not also dispatch
		// a short tap.
		longPressFired = true;

		if (longClickListener != null) {
			longClickListener.onLongClick(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int computedHeight = this.measureHeight(heightMeasureSpec);
		int computedWidth = this.measureWidth(widthMeasureSpec);
		setMeasuredDimension(computedWidth, computedHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean result = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			longPressFired = false; // no long press yet

			if (shouldTrackTouch(event)) {
				// Any earlier pending task is removed first, so at most one long press is queued.
				handler.removeCallbacks(longPressTask);
				handler.postDelayed(longPressTask, longPressTimeout);
				downX = event.getX();
				downY = event.getY();
				result = true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			handler.removeCallbacks(longPressTask);
			break;

		case MotionEvent.ACTION_MOVE:
			// Moving past the slop on either axis stops the long-press timer and ends the press,
			// so the release gives no short tap. Tracking then continues only if shouldTrackTouch
			// still allows it.
			if (Math.abs(downX - event.getX()) > touchSlop
					|| Math.abs(downY - event.getY()) > touchSlop) {
				handler.removeCallbacks(longPressTask);
				longPressFired = true;
				result = shouldTrackTouch(event);
			}
			else
				result = true;
			break;

		case MotionEvent.ACTION_UP:
			// After a long press has fired, or the press became a drag, the up event is consumed
			// without a short tap.
			if (!longPressFired) {
				handler.removeCallbacks(longPressTask);
				result = dispatchShortTap();
			} else
				result = true;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		default:
			break;
		}
		return result;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		longClickListener = onLongClickListener;
	}

	/**
	 * Called during click handler execution.
	 * 
	 * @param listener
	 */
	public void setOnTouchActionListener(TouchActionListener listener) {
		this.touchActionListener = listener;
	}

	/**
	 * Override to perform additional tracking and permission check. Default
	 * implementation always allows tracking.
	 * 
	 * @param event
	 */
	protected boolean shouldTrackTouch(MotionEvent event) {
		return true;
	}
}
