/*
 * Makes a draggable overlay window. A touch-down inside the rectangle recorded by lastX/lastY
 * stores the finger's offset from that corner and arms a delayed long click. A move beyond
 * moveSlope cancels the long click and repositions the window through WindowManager. Touch-up
 * cancels it and re-applies the layout at the last position. Subclasses take part through
 * onTouchDetected, which gates dragging and the long click, and onLongClickDetected. lastX/lastY
 * serve both as the window position and as the origin for hit testing, so they must match the
 * applied layout.
 */
package com.valnozo.core.overlay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.valnozo.core.views.TouchButton;

public class ToolEditView extends View {
	private static final String TAG = "ToolEditView";
	
	public static final int TOOL_SPEEDOMETER = 0;
	public static final int TOOL_COMPASS = 1;
	public static final int TOOL_TRIP = 2;
	public static final int TOOL_ELEVATION = 3;
	public static final int TOOL_PARKING = 4;
	public static final int TOOL_WEATHER = 5;

	/**
	 * From API 18 the layout is updated in place; older versions remove the view and add it again.
	 */
	private static final boolean isJBfix = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
	
	private int toolType = TOOL_SPEEDOMETER;
	
	/**
	 * Stays 0 until assigned, in which case the long click is posted with no delay.
	 */
	public static int LONG_PRESS_TIMEOUT;
	
	private int lastX = 0;
	private int lastY = 0;
	/**
	 * Raw touch-down position; touchDX/touchDY hold the finger's offset from the window corner,
	 * which is kept constant while dragging.
	 */
	private float touchX = 0;
	private float touchY = 0;
	private float touchDX = 0;
	private float touchDY = 0;

	
	/**
	 * A move must exceed this many pixels on either axis before the window moves.
	 */
	protected int moveSlope = 1;
	
	private Handler mLongClickHandler = new Handler();
	private Runnable doLongClick = new Runnable() {      
		@Override
		public void run() {
			onActionUpOrLongClick(true);
		}
	};
	
	private final Context mContext;
	
	public ToolEditView(Context context) {
		super(context);
		mContext = context;
	}
	
    public ToolEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ToolEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
	/**
	 * Base parameters; callers replace flags, type, position and size before applying them.
	 */
	private LayoutParams getNormalLayoutParams() {
		LayoutParams params = new LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.WRAP_CONTENT,
		        LayoutParams.TYPE_SYSTEM_ALERT,
		        LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
		        PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;

		return params;
	}
	
    /**
     * Runs the long-click hook only when asked, under the view's lock; the up path passes false,
     * so it does nothing there.
     */
    private void onActionUpOrLongClick(boolean executeCallback) {
    	synchronized (this) {
	    	if (executeCallback) {
	    		onLongClickDetected();
	    	}
    	}
    }

    protected void onLongClickDetected() {
    	
    }
    
    /**
     * Returning true allows dragging and arms the long click; subclasses may veto both.
     */
    protected boolean onTouchDetected(MotionEvent event) {    	
    	return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (getVisibility() != View.VISIBLE)
    		return false;

    	// Returns false while the view is hidden, so the event passes on to other handlers.
    	switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (onTouchEvent_pressActive(event, isInside(this, (int)event.getRawX(), (int)event.getRawY()))) 
				return true;
			break;
		case MotionEvent.ACTION_UP:
			if (onTouchEvent_Up(event, false)) 
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (onTouchEvent_Move(event, true)) 
				return true;
			break;
		default:
			break;
		}
    	
    	return false;
		
    }
    
	/**
	 * Example: with the window at (100,200) and a touch at (130,250), the offset is (30,50). A
	 * later move to (180,300) places the window at (150,250).
	 */
	private boolean onTouchEvent_pressActive(MotionEvent event, boolean isInside) {
		if (!isInside) 
			return false;
		
		touchX = event.getRawX();
		touchY = event.getRawY();
		touchDX = touchX - lastX;
		touchDY = touchY - lastY;
		if (onTouchDetected(event)) {
			mLongClickHandler.removeCallbacks(doLongClick);
			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
		}
		return true;
		
	}

	/**
	 * Cancels a pending long click, removes button 0, passes the up event to onTouchDetected and
	 * re-applies the layout at lastX/lastY with FLAG_NOT_FOCUSABLE set.
	 */
	private boolean onTouchEvent_Up(MotionEvent event, boolean ignore) {

		mLongClickHandler.removeCallbacks(doLongClick);

		TouchButton.getInstance().removeButton(0);
		onActionUpOrLongClick(false);
		onTouchDetected(event);
		
		LayoutParams params = getNormalLayoutParams();
		params.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
		params.type = LayoutParams.TYPE_SYSTEM_ALERT;
		params.x = lastX;
		params.y = lastY;
		params.width = getWidth();
		params.height = getHeight();
		
		updateLayoutParams(params);
		
		Math.max(params.width, params.height);
		
		return true;
	}

	/**
	 * The threshold is measured from the touch-down point, not from the previous move, so once it
	 * is crossed every later move event repositions the window. During the drag the flags leave
	 * out FLAG_NOT_FOCUSABLE.
	 */
	private boolean onTouchEvent_Move(MotionEvent event, boolean active) {
		if (!active)
			return false;

		// check we really need to move bubble view up/down
		if ((Math.abs(touchX - event.getRawX()) > moveSlope) || 
			(Math.abs(touchY - event.getRawY()) > moveSlope)) {
			
			// cancel pending long click
			mLongClickHandler.removeCallbacks(doLongClick);
			
			if (onTouchDetected(event)) {
				int W = getWidth();
				int H = getHeight();
				LayoutParams params = getNormalLayoutParams();
				params.flags =  LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_IN_SCREEN |
							LayoutParams.FLAG_NOT_TOUCH_MODAL;
				params.type =  LayoutParams.TYPE_SYSTEM_ALERT;
				
				
				lastX = (int)(event.getRawX() - touchDX );
				lastY = (int)(event.getRawY() - touchDY );

				params.x = lastX;
				params.y = lastY;
				
				params.width = W;
				params.height = H;
				
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(this, params);		
				
			} else {
				TouchButton.getInstance().removeButton(0);
			}
			return true;
		} 
		return false;
	}
	
	/**
	 * Returns without changes when the permission check does not report the permission as granted.
	 */
	private void updateLayoutParams(LayoutParams params) {
		
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (isJBfix) {
	    	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);		
			wm.updateViewLayout(this, params);
		} else {
	    	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    	wm.removeView(this);
	    	wm.addView(this, params);
		}
	}

	public void setSize(int w, int h) {
	}

	public void setPos(int x, int y) {
		
	}

	/**
	 * Strict comparisons leave the edges outside. The test uses the recorded window origin rather
	 * than the view's on-screen location.
	 */
	protected boolean isInside(View view, int X, int Y) {
		
		return (X > lastX &&
				X < lastX + view.getWidth() &&
				Y > lastY &&
				Y < lastY + view.getHeight());
	}

}
