/*
 * Hosts one OverlaySetupViewSmall child stretched over its own bounds and turns touches into
 * press, move, release and long-press events. A touch that starts inside the view arms a delayed
 * long-click on a Handler. Moving past moveSlope disarms it, and lifting disarms it, removes
 * TouchButton button 0 and switches the window to the system-overlay type. An outside touch that
 * lands within the bounds switches the window to the system-alert type and starts a press.
 * Subclasses react through onTouchDetected and onLongClickDetected, and this class never assigns
 * the layoutParams used for window updates.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.views.TouchButton;

public class OverlaySetupWorkspace extends ViewGroup {
	private final static String TAG="OverlaySetupView";

	private float touchX=0;
	private float touchY=0;
	
	protected WindowManager.LayoutParams layoutParams;
	
	/**
	 * Pixel distance a finger may drift before the pending long-click is cancelled; the
	 * constructor replaces it with twice the scaled scroll bar size, e.g. 10 gives 20.
	 */
	protected int moveSlope = 1;
	/**
	 * Static, so every construction rewrites it with the system long-press timeout for all
	 * instances.
	 */
	public static int LONG_PRESS_TIMEOUT;
	
	View mPresentView = null;
	
	protected int layoutResId;
	/**
	 * Fallback width and height used by onMeasure when a spec size is zero; set through
	 * setMinSize.
	 */
	private int mToastSize = 0;
	
	/**
	 * Created on the constructing thread, so doLongClick runs on that thread's looper.
	 */
	private Handler mLongClickHandler = new Handler();
	private Runnable doLongClick = new Runnable() {
		public void run() {
			onActionUpOrLongClick(true);
		}
	};
	
	/**
	 * Only the long-click path reaches the hook; a release passes false and does nothing here.
	 */
	private void onActionUpOrLongClick(boolean isLongClick) {
		synchronized(this) {
			if(isLongClick) {
				onLongClickDetected();
			}
		}
	}

	protected int notificationId = 0;
	
    public OverlaySetupWorkspace(Context context) {
        super(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        moveSlope = configuration.getScaledScrollBarSize()*2;
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        
        mPresentView = new OverlaySetupViewSmall(context);
        addView(mPresentView);

    }
    
	public void makeActive(){
			// updateViewLayout only works while this view is attached to the WindowManager.
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(this, layoutParams);
	}
	
	public void makeInactive(){
		// As an activity's content view it has no window of its own to switch.
		if(layoutParams == null) return;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.updateViewLayout(this, layoutParams);
	}

    
	public int getGravity() {
		return Gravity.TOP | Gravity.LEFT;
	}
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The single child always receives the full bounds given to this group.
		if(mPresentView != null)
			mPresentView.layout(l, t, r, b);
	}
	
	protected void onLongClickDetected() {
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored; for example an unspecified spec of size 0 with setMinSize(120)
		// measures 120 by 120, and the child gets exactly that.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(width == 0)
			width = mToastSize;
		if(height == 0)
			height = mToastSize;

		setMeasuredDimension(width, height);
		if(mPresentView != null)
			mPresentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}


	/**
	 * Hook for subclasses: true on a press arms the long-click, and false during a large move
	 * removes button 0.
	 */
	protected boolean onTouchDetected(MotionEvent event) {
		return true;
	}


	/**
	 * Decided on down or outside events and reused by move and up, so the whole gesture follows
	 * its first decision.
	 */
	private boolean inside = false;

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean res = false;
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            	// Raw screen coordinates are compared with the screen position from
            	// getLocationOnScreen.
            	if(isInside(this, (int)event.getRawX(), (int)event.getRawY()))
            		inside = true;
            	else
            		inside = false;
            	res = onTouchEvent_pressActive(event, inside);
            	if(res)
                	return res;
            	break;           
            case MotionEvent.ACTION_UP:
            	res = onTouchEvent_Up(event, inside);
            	if(res)
                	return res;            	
            	break;
            case MotionEvent.ACTION_MOVE:
            		res = onTouchEvent_Move(event, inside);
            	if(res)
                	return res;            	
            	break;
            case MotionEvent.ACTION_OUTSIDE:
                // The press result here is not returned; this branch always ends with false.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE &&
                		isInside(this, (int)event.getRawX(), (int)event.getRawY())) {
                	makeActive();
            		inside = true;
                	res = onTouchEvent_pressActive(event, inside);
                } else {
            		inside = false;
            	}
            	break;
            default:
                break;
        }
    	return false;
    }
	
	private boolean onTouchEvent_pressActive(MotionEvent event, boolean inside) {
		if(inside) {
			touchX = event.getX();
			touchY = event.getY();
			if(onTouchDetected(event)) {
				// Removing before posting keeps at most one long-click pending.
				mLongClickHandler.removeCallbacks(doLongClick);
				mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
			}
			
			return true;
		} else
			return false;
	}
	
	private boolean onTouchEvent_Up(MotionEvent event, boolean inside) {
		if(inside) {
			mLongClickHandler.removeCallbacks(doLongClick);

			touchX = event.getX();
			touchY = event.getY();
			
			// The button is removed before the hooks run and before the window is switched back.
			TouchButton.getInstance().removeButton(0);
			
			onActionUpOrLongClick(false);
			onTouchDetected(event);
			makeInactive();
			
			return true;
		} else 
			return false;
	}


	private boolean onTouchEvent_Move(MotionEvent event, boolean inside) {
		if(inside) {
			// if moved enough to think we are going to move view - cancel
			// long-click scheduled
			if (Math.abs(touchX - event.getX()) > moveSlope
					|| Math.abs(touchY - event.getY()) > moveSlope) {
				mLongClickHandler.removeCallbacks(doLongClick);
				if((!onTouchDetected(event)))
					TouchButton.getInstance().removeButton(0);
			}
			
			return true;
		} else
			return false;
	}

	protected boolean isInside(View v, int x, int y) {
		int [] ls = new int[2];
		v.getLocationOnScreen(ls);
		// Both edges are inclusive: at screen position 50 with width 100, x from 50 to 150 counts
		// as inside.
		if (x >= ls[0] && x <= ls[0] + v.getWidth() &&
			y >= ls[1] && y <= ls[1] + v.getHeight()) {
			return true;
		}
			
		return false;
	}
	
	public void setMinSize(int size) {
		mToastSize  = size;
	}
}
