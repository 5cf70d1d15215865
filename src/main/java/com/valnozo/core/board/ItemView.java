package com.valnozo.core.board;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.lib.UlysseConstants;

/**
 * Base item view that tells a tap from a long press. A press arms a delayed runnable. A release
 * before it fires gives a tap, and the runnable firing first gives a long click. A press dragged
 * past the slope gives neither.
 */
public abstract class ItemView extends View {
	
	/**
	 * Static, so one UI colour is shared by all item views.
	 */
	public static int clrUI = UlysseConstants.DEF_UI_COLOR;
	
	protected Context mContext;
	protected int moveSlope = 1;
	boolean mLongClickHandled = false;
	
	private float touchX = 0;
	private float touchY = 0;
	/**
	 * Static, and overwritten by each constructor with the system long-press timeout.
	 */
	public static int LONG_PRESS_TIMEOUT;
	
	private Handler mLongClickHandler = new Handler();
	
	private OnLongClickListener mOnLongClickListener;
	private OnTouchActionListener mOnTouchActionListener;
	
	private Runnable doLongClick = new Runnable() {
		public void run() {
			onActionUpOrLongClick(true);
		}
	};
	
	public ItemView(Context context) {		
		super(context);
		mContext = context;
		// Movement tolerance in pixels before a press counts as a drag.
		moveSlope = ViewConfiguration.get(mContext).getScaledTouchSlop();
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	}

	public abstract boolean init(int width, int height);
			
	public void layout(float l, float t, float r, float b) {
		layout((int) l, (int) t, (int) r, (int) b);
	}
	
	protected int measureHeight(int measureSpec) {
        // Used when the spec is UNSPECIFIED.
        int result = 72;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
        	//TODO: if measureSpec is AT_MOST and we have linear layout - divide available space between elements
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // If we were told exactly, enforce that value (our content
            // is welcome to overflow...)
            result = specSize;
        }

        return result;
    }

    protected int measureWidth(int measureSpec) {
        int result = 72;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
        	//TODO: if measureSpec is AT_MOST and we have linear layout - divide available space between elements
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // If we were told exactly, enforce that value (our content
            // is welcome to overflow...)
            result = specSize;
        }

        return result;
    }
    
    protected void onLongClickDetected() {
		
    	mLongClickHandled = true;
		
		if( mOnLongClickListener != null ) {
			mOnLongClickListener.onLongClick(this);
		}
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = measureHeight(heightMeasureSpec);
		int measuredWidth = measureWidth(widthMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);		
	}

	protected boolean onTouchDetected(MotionEvent event) {
		return true;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch( event.getAction() )
        {  
        	case MotionEvent.ACTION_DOWN:
        		mLongClickHandled = false;
        	
        		// A press is consumed and the timer armed only if onTouchDetected accepts it.
        		// Removing first keeps a single pending long click.
        		if( onTouchDetected(event) ) {
        			// start timer to delay 'long click' 
	        		mLongClickHandler.removeCallbacks(doLongClick);
	    			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
	    			
	    			touchX = event.getX();
	    			touchY = event.getY();
	    			return true;
        		}
        	break;
        	case MotionEvent.ACTION_UP:
        		// Once a long click has fired, or the press became a drag, release does not also
        		// report a tap.
        		if( ! mLongClickHandled ) {
	        		mLongClickHandler.removeCallbacks(doLongClick);
	        		onActionUpOrLongClick(false);
        		}
        		return true;
        	case MotionEvent.ACTION_MOVE:
        		// Distance is measured from the press point. Passing the slope cancels the long
        		// click and the tap, and hands the event to onTouchDetected.
        		if( Math.abs(touchX - event.getX()) > moveSlope || Math.abs(touchY - event.getY()) > moveSlope ) {
        			mLongClickHandler.removeCallbacks(doLongClick);
        			mLongClickHandled = true;
					return onTouchDetected(event);
        		}
        		return true;
        	case MotionEvent.ACTION_CANCEL:
        		mLongClickHandler.removeCallbacks(doLongClick);
        		return true;
        }
		return false;
	}
	
	private void onActionUpOrLongClick( boolean isLongClick ) {
		synchronized (this) {
			if( isLongClick )
				onLongClickDetected();
			else
				dispatchOnTouchActionEvent();
		}
	}
	
	public boolean dispatchOnTouchActionEvent() {
		if( mOnTouchActionListener != null ) {
			return mOnTouchActionListener.onTouchAction(this);
		}
		// With no listener the action counts as handled.
		return true;
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mOnLongClickListener = l;
	}

	public void setOnTouchActionListener(OnTouchActionListener l) {
		mOnTouchActionListener = l;
	}
	
	/**
	 * Callback interface for responding to touches on an item view
	 */
	public interface OnTouchActionListener {
		/**
		  * Callback method to be invoked when an item view touched by user.
		  *
		  * @return True if the action event was handled, false otherwise.
		  */
		boolean onTouchAction(View parent);
	}
}
