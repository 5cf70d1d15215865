/*
 * Hosts a gauge view in its own overlay window and lets the user drag that window while in edit
 * mode. onTouchEvent drives a gesture: a down records the grab offset and arms a long-press timer,
 * a move past the touch slop moves the window through WindowManager, and an up rebuilds the window
 * parameters, saves the final position through OverlayStore for the current tool type and notifies
 * the listener. posX and posY hold the shared window origin that hit tests, drags and every layout
 * rebuild read. The edit-mode touch path writes to toolView without a null check, so setToolView
 * must run before edit mode takes touches.
 */
package com.valnozo.core.overlay;

import android.content.Context;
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
import com.valnozo.core.overlay.gauge.GaugeView;
import com.valnozo.core.views.TouchButton;

public class OverlayPanel extends ViewGroup {
	
	/**
	 * Chooses between updating the window in place and removing and re-adding it in
	 * updateWindowLayout; it also decides whether finishDrag resets the tool text.
	 */
	private static final boolean isApi18Plus = android.os.Build.VERSION.SDK_INT >= 18;
	
	/**
	 * Shared parameter object; most layout methods replace it with a fresh one from
	 * getNormalLayoutParams before setting flags, position and size.
	 */
	protected WindowManager.LayoutParams layoutParams;

	/**
	 * Values 0 to 5 select which OverlayStore save method finishDrag calls; any other value saves
	 * nothing but still notifies the listener.
	 */
	private int toolType = 0;
	
	
	private Context context = null;
	private int statusBarHeight = 0;
	
	GaugeView toolView = null;
	GaugeView setupView = null;
	
	protected int alpha = 128;
	protected int color = 0xff000000;
	
	/**
	 * Fallback size used by onMeasure when the parent spec gives zero.
	 */
	private int minSize = 0;
	
	/**
	 * Raw screen coordinates of the last down, compared against touchSlop in moveWindow.
	 */
	private float downX = 0.f;
	private float downY = 0.f;
	
	/**
	 * Distance from the window origin to the finger at the down. Subtracting it during a move
	 * keeps the grabbed point under the finger: window at 100 and finger down at 130 give an
	 * offset of 30, so a finger at 200 puts the window at 170.
	 */
	private float offsetX = 0.f;
	private float offsetY = 0.f;
	
	/**
	 * moveWindow treats movement of more than this many pixels on either axis as a drag.
	 */
	protected int touchSlop = 1;
	
	/**
	 * Window origin in screen pixels, set by setWindowBounds and moveWindow and reused by isInside
	 * and every layout rebuild.
	 */
	private int posX = 0;
	private int posY = 0;
	
	private Handler handler = new Handler();
	/**
	 * Posted on a down that may drag and removed on the first real move or on release, so it fires
	 * only when the finger stays still for longPressTimeout.
	 */
	private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            handleLongPress(true);
        }
    };
    
    /**
     * Set when the gesture began inside the panel; moveWindow and handleDown act only while it is
     * true.
     */
    private boolean touchInside = false;
    /**
     * Keeps the move hint from being reapplied on each down; cleared by finishDrag and
     * restoreNormalLayout.
     */
    private boolean hintShown = false;
    
    /**
     * Enables dragging in onTouchEvent and selects the edit flag set in computeFlags.
     */
    private boolean editable = false;
    
    private String setupText = "";
    private String moveText = "";

    /**
     * Matched against stored package names in OverlayStore and passed on to the listener.
     */
    private String overlayKey = null;
    
    private boolean touchMode = false;
    
    /**
     * Static, so each new panel overwrites it and all panels share the value.
     */
    public static int longPressTimeout;
	
    
    /**
     * Receives the saved placement after a drag, and tool taps while touch mode is on.
     */
    public interface OverlayChangeListener {
    	public void onOverlayChanged(String key, int overType, int x, int y);
    	public void onToolSelected(int overType);
    }
    
    private OverlayChangeListener listener = null;

    public OverlayPanel(Context context) {
        super(context);

        this.context = context;
        
        ViewConfiguration.get(context);
        
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        
        setupText = getResources().getString(R.string.app_overlay_setup);
        moveText = getResources().getString(R.string.app_overlay_setup_move);
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        

        statusBarHeight = getStatusBarHeight();
        
    }
    
    
    /**
     * Only a true argument reaches onLongPressed, under the panel's lock; the call with false from
     * finishDrag does nothing else.
     */
    private void handleLongPress(boolean pressed) {
        synchronized (this) {
            if (pressed) {
                onLongPressed();
            }
        }
    }
    
    
    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when no resource id
     * is found.
     */
    private int getStatusBarHeight() { 
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    } 


	/**
	 * Returns true once the movement exceeds the slop, whether or not the window moved; smaller
	 * jitter returns false and leaves the long-press timer running.
	 */
	private boolean moveWindow(MotionEvent event, boolean touched) {
		if(touched) {
			// only when the pointer moved beyond the touch slop
			if(Math.abs( (downX - event.getRawX())) > touchSlop || Math.abs((downY - event.getRawY())) > touchSlop) {
				handler.removeCallbacks(longPressRunnable);
				if(isDragAllowed(event)) {
					// store current size
					int openWidth = getWidth();
					int openHeight = getHeight();

					layoutParams = getNormalLayoutParams();
					layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

					layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

						posX = (int)(event.getRawX() - offsetX);
						posY = (int)(event.getRawY() - offsetY);

					layoutParams.x = posX;
					layoutParams.y = posY;

					// keep the current view size
					layoutParams.width = openWidth;
					layoutParams.height = openHeight;
					
					WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
					wm.updateViewLayout(this, layoutParams);
				} else {
					// When isDragAllowed refuses, the window stays where it is and TouchButton's
					// button 0 is removed instead.
					TouchButton.getInstance().removeButton(0);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs on every release in edit mode, whatever touched is, so a release always commits posX
	 * and posY and always returns true.
	 */
	private boolean finishDrag(MotionEvent event, boolean touched) {
		touchInside = false;
		handler.removeCallbacks(longPressRunnable);
		TouchButton.getInstance().removeButton(0);
		handleLongPress(false);
		// The result is discarded; the call only lets an override see the release event.
		isDragAllowed(event);
		hintShown = false;
		
		layoutParams = getNormalLayoutParams();
		// Unlike the drag flags, this set adds FLAG_NOT_FOCUSABLE, so the window stops taking key
		// focus after the release.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

		
		layoutParams.x = posX;
		layoutParams.y = posY;
		
		layoutParams.width = getWidth();
		layoutParams.height = getHeight();
		updateWindowLayout();
		
		
		if(!isApi18Plus) {
		    // change text back to settings
		    toolView.setText(setupText);
		}
		
		// store new placement into prefs
		int size = Math.max(layoutParams.width, layoutParams.height);
        // save layout for the current tool type
		if(toolType == 0)
			OverlayStore.saveSpeedPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
        if(toolType == 1)
        	OverlayStore.saveCompassPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
        if(toolType == 2)
        	OverlayStore.saveTripPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
        if(toolType == 3)
        	OverlayStore.saveElevationPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
        if(toolType == 4)
        	OverlayStore.saveParkingPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
        if(toolType == 5)
        	OverlayStore.saveWeatherPos(context, overlayKey, layoutParams.x, layoutParams.y, size, OverlayManager.isPortrait(context));
		
		notifyChanged(overlayKey, toolType, layoutParams.x, layoutParams.y);
		return true;
	}

	/**
	 * Records the grab point even when dragging is refused, but arms the long-press timer only
	 * when isDragAllowed returns true. Removing the callback first leaves at most one pending.
	 */
	private boolean handleDown(MotionEvent event, boolean touched) {
		if(touched) {
			downX = event.getRawX();
			downY = event.getRawY();
			offsetX = downX - posX;
			offsetY = downY - posY;

			if(isDragAllowed(event)) {
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, longPressTimeout);
			}
			return true;
		}
		return false;
	}
    
    
    /**
     * With no listener set, change notifications are dropped.
     */
    private void notifyChanged(String key, int type, int x, int y) {
    	if(listener != null) {
    		listener.onOverlayChanged(key, type, x, y);
    	}
    }
    
    private void notifyToolSelected() {
    	if(listener != null) {
    		listener.onToolSelected(toolType);
    	}
    }
    
    /**
     * Any exception, such as updating a view that is not attached to the window manager, is caught
     * and ignored, so that layout change is lost without notice.
     */
    private void updateWindowLayout() {
		try {
			if (isApi18Plus) {
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(this, layoutParams);
			} else {
				WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				manager.removeView(OverlayPanel.this);
				manager.addView(OverlayPanel.this, layoutParams);
			}
		} catch (Exception e) {}
    }
    
    
    
    /**
     * Builds a square window: size sets both width and height. x and y also go into posX and posY
     * so later rebuilds keep this position; alpha is only stored here.
     */
    public void setWindowBounds(int x, int y, int size, int alpha) {
    	this.alpha = alpha;
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = computeFlags(editable, touchMode);
		
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		
	    // change layout params to support move of the view
		layoutParams.x = x;
		posX = x;
		layoutParams.y = y;
		posY = y;
		layoutParams.width = size;
		layoutParams.height = size;
		
		updateWindowLayout();
    }
    
    /**
     * Toggling visibility around a zero offset forces a relayout and redraw without moving the
     * view.
     */
    public void forceRedraw() {
        setVisibility(GONE);
        offsetLeftAndRight(0); 
        setVisibility(VISIBLE);
    	
    }
	
	/**
	 * Hit test in raw screen coordinates against posX and posY plus the view size, not the view's
	 * own location. Edges are exclusive: with posX 100 and width 50, only x from 101 to 149
	 * counts.
	 */
	protected boolean isInside(View view, int x, int y) {
		int left = posX;
		int right = left + view.getWidth();
		if (x > left && x < right) {
			int top = posY;
			int bottom = top + view.getHeight();
			if (y > top && y < bottom) {
				return true;
			}
		}
		return false;
	}

    
    /**
     * Keeps the current layoutParams and resets only their type before updating the window.
     */
    public void showMoveHint() {
    	hintShown = true;
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		updateWindowLayout();
    }
    
    /**
     * Rebuilds the window at the stored origin and current size, with flags for the current edit
     * and touch mode.
     */
    public void restoreNormalLayout() {
    	hintShown = false;
		hintShown = false;
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = computeFlags(editable, touchMode);
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

		layoutParams.x = posX;
		layoutParams.y = posY;
		
		layoutParams.width = getWidth();
		layoutParams.height = getHeight();
		updateWindowLayout();
    }
    
	/**
	 * Each call also overwrites the shared layoutParams field, so the caller edits that same
	 * object. The base params take no touch or focus until a caller changes the flags.
	 */
	public WindowManager.LayoutParams getNormalLayoutParams() {
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = getGravity();

		return layoutParams;
	}
    
    /**
     * Like getNormalLayoutParams but with the system overlay type and outside-touch watching; it
     * also replaces the shared field.
     */
    public WindowManager.LayoutParams getSetupLayoutParams() {
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = getGravity();

		return layoutParams;
    }
    
    /**
     * Edit mode returns the same flag set finishDrag uses; otherwise mode chooses between two
     * fixed flag values.
     */
    protected int computeFlags(boolean editMode, boolean mode) {
    	if(editable) return WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    	if(mode) return 264;
    	return 280;
    }
    
	/**
	 * Top-left gravity makes x and y plain screen offsets, matching the raw touch coordinates used
	 * for dragging and hit tests.
	 */
	public int getGravity() {
		return Gravity.LEFT | Gravity.TOP;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the tool view is placed, and it fills the panel.
		if (toolView != null) toolView.layout(l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// A zero size in the spec falls back to minSize; the tool view is then measured to exactly
		// the panel size.
		if(w==0) w=minSize;
		if(h==0) h=minSize;
		setMeasuredDimension(w, h);
		
		if(toolView != null) {
			int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			toolView.measure(widthMeasureSpec2, heightMeasureSpec2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A panel that is invisible or gone ignores all touches.
		if(getVisibility() != VISIBLE) return false;
		
	    switch (e.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	if(isInside(this, (int)e.getRawX(), (int)e.getRawY())) {
	        		touchInside = true;
	        		if(editable) {
	        			if(!hintShown) {
	        				toolView.setText(moveText);
	        				showMoveHint();
	        			}
	        		} else { // notify about selection in the normal mode 
	        			// Outside edit mode a tap only reports the tool selection, only in touch
	        			// mode, and the event is not consumed.
	        			if(touchMode) notifyToolSelected();
	        		}
	        	} else {
	        		touchInside = false;
	        	} 
	        	// In edit mode a down inside the panel is consumed; a down outside falls through
	        	// and returns false.
	        	if(editable) {
	        		if(handleDown(e, touchInside)) {
	        			return true;
	        		}
	        	}
	        	break;
	        case MotionEvent.ACTION_UP:
	        	if(editable) {
	        		if(finishDrag(e, touchInside)) {
	        			return true;
	        		}
	        	}
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	if(editable) {
	        		if(moveWindow(e, touchInside)) {
	        			return true;
	        		}
	        	}
	            break;
	        // An outside touch that still lands in the panel rectangle is treated as a fresh down
	        // inside it.
	        case MotionEvent.ACTION_OUTSIDE:
	        	touchInside = false;
	        	if(editable && isInside(this, (int)e.getRawX(), (int)e.getRawY())) {
	        		toolView.setText(moveText);
	        		showMoveHint();
	        		touchInside = true;
	        		handleDown(e, true);
	        	} 
	            break;
	    }
	    
		return false;
	}
	
	/**
	 * Subclass hook, empty by default; it runs on the handler created with the panel when the
	 * long-press timer fires.
	 */
	protected void onLongPressed() {
		
	}
	
	/**
	 * Subclass hook; the default allows every drag.
	 */
	protected boolean isDragAllowed(MotionEvent e) {
		return true;
	}
	
    /**
     * Applies the style to whichever gauges are set now; gauges set later get the stored values in
     * setSetupView and setToolView.
     */
    public void setAlphaAndColor(int color, int alpha) {
        this.alpha = alpha;
        this.color = color;
        if (this.toolView != null) {
            this.toolView.setTrackStyle(color, alpha);
        }
        if (this.setupView != null) {
            this.setupView.setTrackStyle(color, alpha);
        }
    }

    /**
     * Returns early when the mode is unchanged and the key is null or equal. Otherwise the panel
     * is hidden, GONE in edit mode and INVISIBLE outside it, and onTouchEvent ignores touches
     * until it is made visible again.
     */
    public void setEditableKey(boolean mode, String overKey) {
    	// check if edit mode is not changed
    	if(this.editable == mode &&
    		(overKey == null  
    			|| (overKey != null && overlayKey != null && overlayKey.contentEquals(overKey))) ) {
    		return;
    	}
    	
    	this.editable = mode;
    	overlayKey = overKey;
    	
    	if(editable) {
    		setVisibility(GONE);
    	} else {
    		setVisibility(INVISIBLE);
    	}
    	
    }
    
	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}
    
	public void setOnOverlayChangedListener(OverlayChangeListener listener) {
		this.listener = listener;
	}
    
	/**
	 * The setup gauge is added hidden, with system overlay params as its child layout params.
	 */
	public void setSetupView(GaugeView gauge) {
		setupView = gauge;
		setupView.setTrackStyle(color, alpha);
		layoutParams = getSetupLayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		addView(gauge, layoutParams);
		gauge.setVisibility(View.GONE); 
	}
	
	public void setToolType(int type) {
		this.toolType = type;
	}
	
	/**
	 * The tool gauge is added visible, with a fixed flag value in its child params.
	 */
	public void setToolView(GaugeView gauge) {
		toolView = gauge;
		toolView.setTrackStyle(color, alpha);
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = 296;
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		addView(gauge, layoutParams);
	}
	
	
	/**
	 * A nonzero mode enables touch; in edit mode only the gauge and the flag change and the window
	 * is left as it is.
	 */
	public void setTouchMode(int mode) {
		if(toolView != null) toolView.setTouchMode(mode);
		touchMode = mode!=0;
		if(editable) return;
		
		layoutParams = getNormalLayoutParams();
		layoutParams.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		layoutParams.flags = computeFlags(editable, touchMode);
		
		// With touch mode off, restoreNormalLayout replaces layoutParams with the same computed
		// flags. The window is then updated a second time below.
		if(!touchMode) restoreNormalLayout();
	    // change layout params to support move of the view
		layoutParams.x = posX;
		layoutParams.y = posY;
		// The current view size replaces WRAP_CONTENT so the window keeps its dimensions.
		layoutParams.width = getWidth();
		layoutParams.height = getHeight();
		
		updateWindowLayout();
		invalidate();
		
	}

}
