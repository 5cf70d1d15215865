/*
 * Hosts one overlay tool in its own system-alert window and, in setup mode, lets the user drag
 * that window and saves where it ends up. A press inside the window records where the finger sits
 * relative to the window's top-left corner and arms a long-click timer. Moves past moveSlope
 * cancel the timer and push new x/y values to WindowManager. Release restores the resting flags,
 * stores the position per tool type through OverlayUtils and notifies the listener. lastX/lastY
 * hold the window origin that hit tests and every relayout rely on, and most methods rebuild the
 * shared layoutParams field before applying it.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.views.TouchButton;

public class OverlayView extends ViewGroup {
   
    private static final String    TAG = "OverlayView";

    public static final int        TOOL_SPEEDOMETER = 0;
    public static final int        TOOL_COMPASS     = 1;
    public static final int        TOOL_TRIP        = 2;
    public static final int        TOOL_ELEVATION   = 3;
    public static final int        TOOL_PARKING     = 4;
    public static final int        TOOL_WEATHER     = 5;

	private int 				   toolType = TOOL_SPEEDOMETER;
	
	private Context 		mContext       = null;
    /**
     * Shared by all instances; each constructor overwrites it with the platform long-press delay,
     * which then sets how long doLongClick waits after a press.
     */
    public static int       LONG_PRESS_TIMEOUT;
	private static int 		mScreenWidth   = 800;
	private static int 		mScreenHeight  = 480;
	private int statusHeight     = 0;
	private int currStatusHeight = 0;

    /**
     * On API 18 and above the window is updated in place; below that, updateLayoutParams removes
     * the view and adds it again.
     */
    private static final boolean isJBfix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    private static final boolean useSameViewOnLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
	
    GenOverlayToolView  mToolView        = null;
    GenOverlayToolView  mSetupView       = null;
    View                mDummyView       = null;
	
	protected WindowManager.LayoutParams layoutParams = null;

	protected int layoutResId	  = 0;
	protected int alphaBackground = 128;
	protected int clrBackground   = Color.BLACK;
	
	private int mToastSize = 0;
	private float touchX = 0, touchY = 0;
	private float touchDX = 0, touchDY = 0;
	/**
	 * Pixel distance a raw coordinate must exceed from the press point before a move counts as a
	 * drag; with 1, a 1 px shift is ignored and a 2 px shift moves the window.
	 */
	protected int moveSlope = 1;
	
	/**
	 * Window origin on screen as last applied; isInside and every relayout use it rather than the
	 * view's own position.
	 */
	private int lastX = 0;
	private int lastY = 0;
	
	private Handler mLongClickHandler = new Handler();
	/**
	 * Posted on each setup-mode press and removed on the first real move or on release, so
	 * onLongClickDetected runs only if the finger stays still for LONG_PRESS_TIMEOUT.
	 */
	private Runnable doLongClick = new Runnable() {
		public void run() {
			onActionUpOrLongClick(true);
		}
	};

	protected int notificationId = 0;
	
	private boolean insideGlobal = false;

	private boolean isActiveMode = false;
	
	private boolean setupMode = false;
	
	private String		mSetupInit = "";
	private String		mSetupMove = "";
	private String        pkgSetup = null;
	
	// gesture processing fields
	private boolean 	isTouchable = false;

	private int 		touchAction = 0;
	
	
	private IOnOverlayChanged onOverlayChangedListener = null;
	
	public interface IOnOverlayChanged {
		void OnOverlayChanged(String packageName, int toolType, int left, int top);
		void OnOverlayDown(int toolType);
	}
	
	
	
	protected void onLongClickDetected() {
		// allow overrides
	}

	/**
	 * Called for handled touch events in setup mode.
	 * 
	 * @return false to suppress dragging and long click detection
	 */
	protected boolean onTouchDetected(MotionEvent event) {
		// allow overrides
		return true;
	}

	/**
	 * touchDX/touchDY are the finger's offset from the window corner. For example, with lastX =
	 * 100 and rawX = 130, touchDX = 30, so later moves place the window at rawX − 30 and the grab
	 * point stays under the finger.
	 */
	private boolean onTouchEvent_pressActive(MotionEvent event, boolean insideCand) {
		if (!insideCand)
			return false;
	
		touchX = event.getRawX();
		touchY = event.getRawY();
		touchDX = touchX - lastX;
		touchDY = touchY - lastY;
		
		// Re-arming after removeCallbacks keeps only one pending long click per press.
		if (onTouchDetected(event)) {
			mLongClickHandler.removeCallbacks(doLongClick);
			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
		}
		
		return true;
	}

	private boolean onTouchEvent_Move(MotionEvent event, boolean insideCand) {
		if (!insideCand)
			return false;
		boolean moved = false;
		
		// touchX/touchY are not updated here, so the slope is measured from the original press.
		// Once exceeded, every later move of the same gesture drags.
		if (Math.abs(touchX - event.getRawX()) > moveSlope) {
			moved = true;
		}
		if (Math.abs(touchY - event.getRawY()) > moveSlope) {
			moved = true;
		}
		if (!moved)
			return false;

		mLongClickHandler.removeCallbacks(doLongClick);
		
		if (onTouchDetected(event)) {
			int wd = this.getWidth();
			int hg = this.getHeight();
			
			// move action - scroll layout
			layoutParams = getNormalLayoutParams();
			// FLAG_NOT_FOCUSABLE is left out while dragging; release and makeInactive put it back.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
			                     WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
			                     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			lastX = layoutParams.x = (int)(event.getRawX() - touchDX);
			lastY = layoutParams.y = (int)(event.getRawY() - touchDY);
			layoutParams.width     = wd;
			layoutParams.height    = hg;
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this,
					layoutParams);

		} else {
			// When the subclass declines the move, the window stays put and TouchButton's button 0
			// is removed instead, yet the event is still reported as handled.
			TouchButton.getInstance().removeButton(0);
		}
		
		return true;
	}

	/**
	 * Runs for every setup-mode release whether or not the press started inside, and always
	 * consumes the event.
	 */
	private boolean onTouchEvent_Up(MotionEvent event, boolean insideCand) {
		insideGlobal = false;
		
		mLongClickHandler.removeCallbacks(doLongClick);
		TouchButton.getInstance().removeButton(0);

		// With false, this only takes the lock, since the hook fires only for long clicks.
		onActionUpOrLongClick(false);
		
		onTouchDetected(event);
		
		isActiveMode = false;

		layoutParams = getNormalLayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				             WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
				             WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.x = lastX;
		layoutParams.y = lastY;
		layoutParams.width   = getWidth();
		layoutParams.height   = getHeight();		
		updateLayoutParams();
		

		// Below API 18 the window was just removed and re-added, and the label is reset to the
		// setup prompt.
		if (!isJBfix)
			mToolView.setText(mSetupInit);

		// store the new position for the tool
		int sz = Math.max(layoutParams.width, layoutParams.height);
		
		// Exactly one branch matches a known tool type. Any other value saves nothing, but the
		// listener below is still told.
		if (toolType == TOOL_SPEEDOMETER)
			OverlayUtils.setAppSpeedometerOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, OverlayManager.isPortrait(mContext));
				
		if (toolType == TOOL_COMPASS)
			OverlayUtils.setAppCompassOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, OverlayManager.isPortrait(mContext));

		if (toolType == TOOL_TRIP)
			OverlayUtils.setAppTripOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, OverlayManager.isPortrait(mContext));

		if (toolType == TOOL_ELEVATION)
			OverlayUtils.setAppElevationOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, OverlayManager.isPortrait(mContext));
		
		if (toolType == TOOL_PARKING)
			OverlayUtils.setAppParkingOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, OverlayManager.isPortrait(mContext));

		if (toolType == TOOL_WEATHER)
			OverlayUtils.setAppWeatherOverlayPos(mContext, pkgSetup, 
				layoutParams.x, 
				layoutParams.y, 
				sz, 
				OverlayManager.isPortrait(mContext));
		
		processOnOverlayChanged(pkgSetup, toolType, layoutParams.x, layoutParams.y);

		
		return true;		
	}

	private void processOnOverlayChanged(String packageName, int toolType, int left, int top) {
		if (onOverlayChangedListener != null) {
			onOverlayChangedListener.OnOverlayChanged(packageName, toolType, left, top);
		}		
	}

	private void processOnOverlayDown() {
		if (onOverlayChangedListener != null) {
			onOverlayChangedListener.OnOverlayDown(toolType);
		}		
	}

	
	/**
	 * Returns true only for setup-mode presses, moves and releases that the helpers handle. That
	 * keeps the rest of the gesture here, while every other event falls through.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getVisibility() != View.VISIBLE)
			return false;

		
		int action = event.getAction();
		
		switch (action) {
		// FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the window's own touch area here; in
		// setup mode, raw coordinates inside the stored window rectangle still start a drag.
		case MotionEvent.ACTION_OUTSIDE:
			insideGlobal = false;
			if (setupMode) { 
				// in setup mode a touch on the control's area activates it for moving
				if (isInside(this, (int)event.getRawX(), (int)event.getRawY())) {
					mToolView.setText(mSetupMove);
					makeActive();
					insideGlobal = true;
					onTouchEvent_pressActive(event, insideGlobal);
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// The hit test uses raw screen coordinates against lastX/lastY, not view-local ones.
			if (isInside(this, (int)event.getRawX(), (int)event.getRawY())) {
				insideGlobal = true;
			
				if (setupMode) { 
					if (!isActiveMode) {
						mToolView.setText(mSetupMove);
						makeActive();
					}
				} else {
					// Outside setup mode a press is only reported, and the event is not consumed.
					if (isTouchable) {
						processOnOverlayDown();
					}
				}
			} else
				insideGlobal = false;

			if (setupMode) { 
				if (onTouchEvent_pressActive(event, insideGlobal)) 
					return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (setupMode) { 
				if (onTouchEvent_Move(event, insideGlobal)) 
					return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (setupMode) {
				if (onTouchEvent_Up(event, insideGlobal)) 
					return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Must run before any touch handling, as it loads the long-press delay, both setup labels and
	 * the display metrics.
	 */
	public OverlayView(Context context) {
		super(context);
		mContext = context;
		ViewConfiguration.get(context);
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		

		mSetupInit = getResources().getString(R.string.app_overlay_setup); 
		mSetupMove = getResources().getString(R.string.app_overlay_setup_move); 


		// get screen dimensions for positioning control 
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);

        mScreenWidth  = mDisplayMetrics.widthPixels;
        mScreenHeight = mDisplayMetrics.heightPixels;
        statusHeight = getStatusBarHeight();
        currStatusHeight = statusHeight;		
	}

	private int getStatusBarHeight() {
		int result = 0;
		// Reads the platform's status bar dimension; when the resource is not found, the height
		// stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	private void onActionUpOrLongClick(boolean longClick) {
		synchronized (this) {
			if (longClick) {
				onLongClickDetected();
			}
		   
		}
	}

	/**
	 * Any exception from WindowManager is caught and ignored, so callers cannot tell whether the
	 * window changed.
	 */
	private void updateLayoutParams() {
		try {
			if (isJBfix) {
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this,
					layoutParams);				
			} else {
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(this);
				wm.addView(this, layoutParams);
			}
		} catch (Exception e) {
			
		}		    		
	}
	
	// apply parameters for normal (not setup mode) appearance
	public void applyParameters(int x, int y, int size, int transparency) {
		alphaBackground = transparency;
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = prepareLayoutFlags(setupMode, isTouchable);
    	layoutParams.type  = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.x = x;
      	lastX = x;
		layoutParams.y = y;
      	lastY = y;
    	layoutParams.width  = size;
    	layoutParams.height = size;
		updateLayoutParams();
	}
	

    /**
     * Setup mode is read from the field. In setup mode the window is non-modal and watches outside
     * touches. Otherwise a touchable window receives presses, and a non-touchable one adds
     * FLAG_NOT_TOUCHABLE so touches pass through to what lies below.
     */
    protected int prepareLayoutFlags(boolean setupMode, boolean isTouchable) {
    	if (this.setupMode)
    		return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
    			   WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
    			   WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
    		       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    	else {
    		if (isTouchable) 
    			return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
 	   			       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    		else
    			return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    		
    	}
    }
    
    public int getGravity() {
    	return Gravity.TOP | Gravity.LEFT;
    }
    
    // create params for ordinary appearance (not setup)
	public android.view.WindowManager.LayoutParams getNormalLayoutParams() {
		// Also replaces the shared layoutParams field, so callers then override flags and type on
		// this same object.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = getGravity();
		return layoutParams;
	}

	public android.view.WindowManager.LayoutParams getSetupLayoutParams() {
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = getGravity();
		return layoutParams;
	}

	public boolean isSetupMode() {
		return setupMode;
	}

	/**
	 * Repeating the current mode changes nothing when either package is null or both match. For
	 * example, setupMode(true, "a") twice returns early, while a later setupMode(true, "b")
	 * switches the package being positioned.
	 */
	public void setupMode(boolean mode, String pkg) {
		if (setupMode == mode) {
			if ((pkg == null) || (pkgSetup == null)) {
				return;
			} else {
				if (pkgSetup.contentEquals(pkg))
					return;
			}
		}
	
		setupMode = mode;

		pkgSetup = pkg;
		
		// Entering setup hides the view with GONE; leaving uses INVISIBLE, which keeps its layout
		// space.
		if (mode) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Edges are excluded. With lastX = 100 and width 50, only x from 101 to 149 counts as inside.
	 */
	protected boolean isInside(View view, int x, int y) {
		// check if we get inside the control
		if (x > lastX && x < (lastX + view.getWidth()) &&
			y > lastY && y < (lastY + view.getHeight()) ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Hiding and reshowing with a zero offset forces the view to be redrawn.
	 */
	public void invalidate4JB() {
		setVisibility(View.GONE);
		offsetLeftAndRight(0);
		setVisibility(View.VISIBLE);
	}
	
	public void makeInactive() {
		isActiveMode = false;
		
		isActiveMode = false;
		
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
				             WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.x = lastX;
		layoutParams.y = lastY;
		layoutParams.width   = getWidth();
		layoutParams.height   = getHeight();		
		updateLayoutParams();
	}
	
	/**
	 * Reuses the current layoutParams and changes only its type, so some earlier call must already
	 * have built it.
	 */
	public void makeActive() {
		isActiveMode = true;

		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		updateLayoutParams();
	}

	public void setMinSize(int min) {
		mToastSize = min;
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    // Only the tool view gets bounds here, and it fills the same rectangle as this group.
	    if (mToolView != null)
	        mToolView.layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // fall back to the minimum size when no size is given
        if (width == 0) {
            width = mToastSize;
        }
        if (height == 0) {
            height = mToastSize;
        }
        setMeasuredDimension(width, height);
        if (mToolView != null)
            mToolView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
             MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

	/**
	 * Applies the current background to the new child, then adds it with window-style parameters.
	 * This also replaces the shared layoutParams field.
	 */
	public void setToolView(GenOverlayToolView view) {
		mToolView = view;
		mToolView.setBackground(clrBackground, alphaBackground);
		layoutParams = getNormalLayoutParams();

		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
							 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		layoutParams.type  = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		addView(mToolView, layoutParams);
	}

	public void setSetupView(GenOverlayToolView view) {
		mSetupView = view;
		mSetupView.setBackground(clrBackground, alphaBackground);
		layoutParams = getSetupLayoutParams();

		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
							 WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
							 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		layoutParams.type  = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

		addView(mSetupView, layoutParams);
		// The setup view is added hidden, so the tool view alone shows until something else
		// changes it.
		mSetupView.setVisibility(View.GONE);
	}
	
	public void setToolType(int type) {
		toolType = type;
	}
	
	public void setBackground(int color, int transparency) {
		alphaBackground = transparency;
		clrBackground   = color;
		if (mToolView != null)
			mToolView.setBackground(color, transparency);
		if (mSetupView != null)
			mSetupView.setBackground(color, transparency);
	}
	
	public void setTouchMode(int mode) {
		if (mToolView != null)
			mToolView.setTouchMode(mode);
		
		// Any nonzero mode makes the overlay touchable and is kept as touchAction.
		isTouchable = (mode != 0);
		touchAction = mode;

		if (!setupMode) {
			layoutParams = getNormalLayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			layoutParams.flags = prepareLayoutFlags(setupMode, isTouchable);
			// makeInactive applies resting flags and builds a fresh layoutParams, so the
			// pass-through flags are computed again on that new object.
			if (!isTouchable) {
				makeInactive();
				layoutParams.flags = prepareLayoutFlags(setupMode, isTouchable);
			}
			layoutParams.x = lastX;
			layoutParams.y = lastY;
			layoutParams.width   = getWidth();
			layoutParams.height   = getHeight();
			updateLayoutParams();	
		    invalidate();
		}
	}

	public void setOnOverlayChangedListener(IOnOverlayChanged mOnOverlayChangedListener) {
		this.onOverlayChangedListener = mOnOverlayChangedListener;
	}
}
