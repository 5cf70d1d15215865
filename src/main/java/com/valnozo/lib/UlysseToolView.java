package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;

/**
 * Base class for all views which represents elements of the Ulysse tool.
 * Means all view-style tool elements(non menu items) should be derived from this.
 * 
 * @see UlysseImageButton for buttons
 * @see UlysseMenuItem for menu item description.
 *
 */
abstract public class UlysseToolView extends View  implements ICommandSink {
    
    public static final int VIEW_TYPE_SMALL = 0;
    public static final int VIEW_TYPE_BIG   = 1;
    
    protected String TAG = "UlysseToolView";
  
    protected Context mContext;
  
    protected int moveSlope = 1;
    
    protected int viewType = VIEW_TYPE_SMALL;
    
    private boolean lockDraw = false;
    
    private boolean onPause = true;
    
    /************************************************ misc events interface *********************************/
    
    public static final int STD_ACTION_TAP = 1;
    public static final int STD_ACTION_LONG_CLICK = 2;
    
    public interface OnActionListener
    {
        public boolean onAction(UlysseToolView v, int actionType, int param0, int param1, int param2);
    }
    
    private OnActionListener mActionListener;    
    
    /** Call back to notify about action event in a view.
     * 
     * @param listener The callback that will run
     */
    public void setOnActionListener(OnActionListener listener) {
	  mActionListener = listener;	
    }
    
    /**
     * Sends action message to attached action listener.
     * If there is no attached listener will return true.
     * @param actionType -- interpreted action code
     * @param param0 -- first parameter for the action
     * @param param1 -- second parameter for the action
     * @param param2 -- third parameter for the action
     */
    public boolean dispatchOnActionEvent(int actionType, int param0, int param1, int param2) {
	  // With no listener attached, the action counts as handled.
	  if (mActionListener != null)
		return mActionListener.onAction(this, actionType, param0, param1, param2);
	  else
		return true;
    }    	    
    
    public interface OnDataChangedListener
    {
        public boolean onDataChanged(UlysseToolView v);
    }
    
    private OnDataChangedListener mOnDataChangedListener;    

    /*
     * Put this view to assigned position.
     */
    abstract public boolean init(int x, int y, int w, int h);
    
    /**
     * Activates the view.
     *
     * @param explicitly allow to force redraw. false value will allow lazy redraw 
     *
     */
    public abstract void activateView(boolean explicitly);
    
    /**
     * Manually freezes view moving if possible 
     * 
     */
    public void freezeView(boolean freeze) {
	// Nothing to do by default	
    }
    
    /**
     * Set view scheme to be more oriented to big (primary) view
     * 
     */
    public void setBigView() {
      // Switching the scheme also arms the one-frame draw hold used in onDraw.
      lockDraw = true;
      viewType = VIEW_TYPE_BIG; 
    }
    
    /**
     * Zoom view scheme to be more oriented to small (secondary) view
     * 
     */
    public void setSmallView() {
      // Arms the same one-frame draw hold as setBigView.
      lockDraw = true;
      viewType = VIEW_TYPE_SMALL;
    }
    
    /**
     * Update preferences in a view
     * Called by activity after each preferences change
     * 
     */
    public void onUpdatePreferences() {
	  // do nothing by default	
    }
    
    public void onMenuCommand(int id, int param) {
	  // do nothing by default	
    }
    
    /**
     * Call back to implement view mode change. 
     */
    public void setViewMode(int mode) {
	  // Nothing to do by default, override if needed	
    }
    
    /**
     * By default a view has no menu items. Subclasses that return a count above 0 should also
     * override getMenuItem.
     */
    public int getMenuNumber() {
	  return 0;
    }
    
    public UlysseMenuItem getMenuItem(int number) {
	  return null;
    }
    
    
    /************************************************ constructors *********************************/
    
    public UlysseToolView(Context context) {
	super(context);
	mContext = context;	
	
	// The move slope is twice the scaled scroll bar size. For example, a scaled size of 10 px
	// gives a 20 px slope.
	moveSlope = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
	// This is a static value, so every new instance overwrites it with the same system timeout.
	LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }
    
    /********************************* Generate image for a replacement view *******************************/
    /// Generate images for all views
    abstract protected void generateBigImage();
    abstract protected void generateSmallImage();
    /**
     * Set nightly or ordinary view mode
     * @param night - is night view mode active
     */
    public abstract void setNightMode(boolean night);
    /**
     * Set border width for UI representation optimizations
     * @param borderWidth view border width in pixels
     */
    public abstract void setBorderWidth(float borderWidth);
    
    /********************************* Draw small view *******************************/
    
    abstract protected void drawSmallView(Canvas canvas);
    
    /********************************* Draw big view *******************************/
    
    abstract protected void drawBigView(Canvas canvas);
    
    /********************************* Draw various test rects *******************************/
    
    
    protected void drawRect(Canvas canvas) {
	
	Paint paint = new Paint();
	paint.setStyle(Paint.Style.STROKE);
	paint.setStrokeWidth(2);
	paint.setColor(Color.RED);
	
	// The outline is drawn in the view's own coordinates, from 0,0 to its width and height.
	Rect r = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop() );
	canvas.drawRect(r, paint);	
	
	paint.setStyle(Paint.Style.FILL);
	paint.setTextSize(34);
	canvas.drawText(Integer.toString(getId()), 20, 30, paint);
    }

    
    /************************************************ click processing *********************************/
	
    public static int LONG_PRESS_TIMEOUT;
    
    
    private OnToolMenuListener mToolMenuListener;    
    
    public interface OnToolMenuListener {
      public boolean onToolMenu(UlysseToolView v, float x, float y);
    }
                  
    /**
     * With no menu listener attached, the request counts as handled.
     */
    public boolean dispatchOnToolMenu(float x, float y) {
  	  if (mToolMenuListener != null)
  		return mToolMenuListener.onToolMenu(this, x, y);
  	  else
  		return true;    	
    }
      
    /**
     * Call back to request the tool menu of a view.
     * 
     * @param listener The callback that will run
     */
    public void setOnToolMenuListener(OnToolMenuListener listener) {
  	  mToolMenuListener = listener;	
    }
    
    
    /************************************************ data processing *********************************/
    

    public boolean dispatchOnDataChangedEvent() {
	  if (mOnDataChangedListener != null)
		return mOnDataChangedListener.onDataChanged(this);
	  else
		return true;
    }
    
    /**
     * Call back to notify about data changed in a view.
     * 
     * @param listener The callback that will run
     */
    public void setOnDataChangedListener(OnDataChangedListener listener) {
	  mOnDataChangedListener = listener;
    }    
    
    /********************************* measuring and layout *******************************/
    
    protected int mWidth = -1;
    /**
     * A value of -1 means no placement size has been given yet. Only a zero spec size reads these
     * fields.
     */
    protected int mHeight = -1;
    
    // Tricks
    // measuredWidth & measuredHeight -- means text dimensions or some 
    // measured property dimensions. Used in layout routines for *_WRAP_CONTENT
    // params. We should set measured dimensions in onMeasure through setMeasureDimensions
    // o we're required to do so.
    // For *_FILL_PARENT or integer dimensions layout calls measure until the parent gives
    // dimensions to us. Then it *layout* us with crop to these dimensions. We
    // set arbitrary value to stub dimensions to be sure that we're never report dimensions greater
    // then we could handle in draw, but give the dimension for draw BEFORE the 
    // first layout that would crop dimensions.

	protected int measureWidth(int measureSpec) {
	  int specSize;
	  int measuredWidth;
	  int stubWidth = 72;

	  int measureSpecMode = MeasureSpec.getMode(measureSpec);
	  int measureSpecSize = MeasureSpec.getSize(measureSpec);

	  // This stub size applies only when the parent gives no size limit: 72 px for the small
	  // scheme and 480 px for the big one.
	  stubWidth = (viewType == VIEW_TYPE_SMALL)?72:480;

	  if (measureSpecMode == MeasureSpec.UNSPECIFIED) {
		 /* Calling setMeasureDimensions is a must from onMeasure(). 
		  * We don't need call this in other views
		  */
		specSize = stubWidth;  
	  }
	  else if (measureSpecMode == MeasureSpec.AT_MOST) {
		 /*  Dealing here with two cases:
		  *     LayoutParams.WRAP_CONTENT == LayoutParams.FILL_PARENT
		  *  as well as regular dimensions less then the child layout. 
		  *  for tool items it means -- static size.
		  */
	      specSize = measureSpecSize;
	  }
	  else if (measureSpecMode == MeasureSpec.EXACTLY) {
		 /*  Dealing here with two cases:
		  *     LayoutParams.WRAP_CONTENT == LayoutParams.FILL_PARENT
		  * or 
		  *     regular dimensions more then or equal to the child layout. This requires
		  * crop to the certain positions 
		  *
		  * This can mean also hard-coded dimensions.  
		  */
		specSize = measureSpecSize;
	  }
	  else {
		/*  This is even more strange case -- no layout.  
		 */
		specSize = stubWidth;
	  }

	  /*
	   * specSize -- that's what we actually will use as dimension
	   * Strange thing, but depending on call circumstances.
	   * specSize may be 0.
	   * We could clamp it here
	   */
	  measuredWidth = specSize;
	  
	  // A zero spec size falls back to the placement width, if one was set. For example, EXACTLY 0
	  // with setPlacementWidth(300) measures 300. If no placement width was set, the result stays
	  // 0.
	  if (measureSpecSize == 0 && mWidth != -1)
		measuredWidth = mWidth; 
	   
	  return measuredWidth;	
  }

  protected int measureHeight(int measureSpec) {

	 /*  Here is almost the same what is done for width. There are only few modifications to
	  *  set height instead of width.
	  */
	int specSize;
	int measuredHeight;
	int stubHeight = 72;

	int measureSpecMode = MeasureSpec.getMode(measureSpec);
	int measureSpecSize = MeasureSpec.getSize(measureSpec);
	
	// Same stub rule as for width: 72 px for small, 480 px for big.
	stubHeight = (viewType == VIEW_TYPE_SMALL)?72:480;

	if (measureSpecMode == MeasureSpec.UNSPECIFIED) {
	  /* Calling setMeasureDimensions is a must from onMeasure(). 
	   * We don't need call this in other views
	   */      
	  specSize = stubHeight;
	}
	else if (measureSpecMode == MeasureSpec.AT_MOST) {
	  /*  Dealing here with two cases:
	   *     LayoutParams.WRAP_CONTENT == LayoutParams.FILL_PARENT
	   *  as well as regular dimensions more then the child layout. 
	   *  for tool items it means -- static size.
	   */
      specSize = measureSpecSize;
	}
	else if (measureSpecMode == MeasureSpec.EXACTLY) {
	  /*  Dealing here with two cases:
	   *     LayoutParams.WRAP_CONTENT == LayoutParams.FILL_PARENT
	   * or 
	   *     regular dimensions exactly same as the child layout. This requires
	   * crop to the certain positions 
	   *
	   * This can mean also hard-coded dimensions.  
	   */
	  specSize = measureSpecSize;
	}
	else {
      /*  This is even more strange case -- no layout.  
       */
	  specSize = stubHeight;
	}

	/*
	 * specSize -- that's what we actually will use as dimension
	 * Strange thing, but depending on call circumstances.
	 * specSize may be 0.
	 * We could clamp it here
	 */

	measuredHeight = specSize;
	
	// A zero spec size falls back to the placement height. The value -1 means none was set.
	if (measureSpecSize == 0 && mHeight != -1)
	  measuredHeight = mHeight; 
	
	return measuredHeight;	
  }

    
    
    /**
     *  Allow to set placeholder height.
     */ 
    public void setPlacementHeight(int height)
    {
      mHeight = height;
    }

    /**
     *  Allow to set placeholder width.
     */   
    public void setPlacementWidth(int width)
    {
      mWidth = width;
    }
    
  /********************************* View draw *******************************/
    
    @Override 
	protected void onDraw(Canvas canvas) {
	  
      // setBigView and setSmallView raise this flag so the first draw after a scheme switch can be
      // held back. The flag is cleared on that draw, so at most one frame is ever skipped.
      if (lockDraw) {
    	Animation a = getAnimation();
    	lockDraw = false;
    	if (a != null) {
    	  // The skipped frame only happens while an attached animation has not started yet.
    	  // Without an animation, or once it is running, the new scheme is drawn at once.
    	  if (!a.hasStarted()) return;
    	}
      }

      // Any viewType other than VIEW_TYPE_BIG is drawn as the small view.
      if (viewType != VIEW_TYPE_BIG)
	    drawSmallView(canvas);
      else 
	    drawBigView(canvas);
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	  // The height and width are measured independently, so their order here has no effect.
	  int measuredHeight = measureHeight(heightMeasureSpec);
	  int measuredWidth = measureWidth(widthMeasureSpec);

	  setMeasuredDimension(measuredWidth, measuredHeight);
    }    
    
    /********************************* Preparations required before adding a view to a window ******************************/
    
    public abstract boolean prepareAuxButton(UlysseImageButton button);
  
    /********************************* Full cleanup on exit ******************************/  
    /**
     * Free references and perform other cleanup actions.
     * Used together with onDestroy in activity to minimize memory leaks.
     *
     */  
    public abstract void unbindDrawables();
    
    /********************************* Preparations ******************************/
    
    protected abstract boolean onTouchDetected(MotionEvent event);
    protected abstract void onLongClickDetected();
    
    
    
    /************************************************ long press *********************************/
    private float touchX = 0, touchY = 0;
    
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view. The long click
     * therefore runs on that thread.
     */
    private Handler mLongClickHandler = new Handler();
    
    private void onActionUpOrLongClick(boolean longClick) {
  	  // The long click and the release path both lock this view's monitor, so they do not overlap
  	  // with other code synchronized on the view.
  	  synchronized (this) {
  		if (longClick) {
  		  onLongClickDetected();
  		}
  		else {
  	      dispatchOnDataChangedEvent();
  		}
  	  }
    }
    
    /**
     * Posted on touch down and run after LONG_PRESS_TIMEOUT unless an up, a cancel, a large move
     * or stopTouchAction removes it first.
     */
    private Runnable doLongClick = new Runnable() {
    	/**
    	 * Makes long press behavior
    	 */
    	@Override
    	public void run() {
    		onActionUpOrLongClick(true);
    	}
    };

    
    /************************************************ touch-screen events *********************************/
    
    /**
     * Define action to be executed after touch on screen
     * 
     * @param listener
     */
    public void setOnTouchActionListener(OnTouchActionListener listener) {
	  mOnTouchActionListener = listener;	
    }
    
    /**
     * Sends view specific event to listener. 
     * 
     */
    public boolean dispatchOnTouchActionEvent() {
	  if (mOnTouchActionListener != null)
		return mOnTouchActionListener.onTouchAction(this);
	  else
		return true;
    }    	
    
    private OnTouchActionListener mOnTouchActionListener = null;

    /**
     * Define handler which receives raw touch events before the view processes them
     * 
     * @param listener
     */
    public void setOnTouchEventListener(OnTouchEventListener listener) {
	  mOnTouchEventListener = listener;	
    }
    
    /**
     * Sends view specific event to listener. 
     * 
     */
    public boolean dispatchOnTouchEvent(MotionEvent event) {
	  // With no listener this returns false, unlike the other dispatchers, so the view's own touch
	  // handling goes on.
	  if (mOnTouchEventListener != null)
		return mOnTouchEventListener.onTouchEvent(this, event);
	  else
		return false;
    }    	
    
    private OnTouchEventListener mOnTouchEventListener = null;
    
    public interface OnTouchEventListener
    {
      public boolean onTouchEvent(UlysseToolView v, MotionEvent event);
    }
    
    public interface OnTouchActionListener
    {
      public boolean onTouchAction(UlysseToolView v);
    }
    
    /**
     * This only affects the small view's feedback on touch down.
     */
    protected boolean isTouchFeedback = true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

  	  /**************************************************************************************
  	   * Click processing done with next algorithm:
  	   * (1) We start delayed action for long click when touch detected.
  	   * (2) We cancel this action if move beyond the slope, up or cancel detected.
  	   * (3) if up detected -- click finished and data change is dispatched.
  	   * (4) if delayed action happen -- long click behavior executed.
  	   *************************************************************************************/

	if (dispatchOnTouchEvent(event))	// direct Touch handler should return True, if it finished the event itself  
	{
  	  // The raw listener returned true, meaning it handled the event itself. A long click posted
  	  // on an earlier down is dropped so it cannot fire while the listener owns the gesture.
  	  mLongClickHandler.removeCallbacks(doLongClick);
      return true;
	}

	int action = event.getAction();
	if (viewType == VIEW_TYPE_BIG) {
    	switch (action) {
    	  case MotionEvent.ACTION_DOWN:
    		// If onTouchDetected refuses the down, the method returns false, and Android then
    		// sends no further events of this gesture to the view.
    		if (onTouchDetected(event)) {
    			// Only one long click may be pending. An old one is removed before a new one is
    			// posted.
    			mLongClickHandler.removeCallbacks(doLongClick);
    			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
    			// The down point is the anchor for the move slope. It is not updated on moves, so
    			// the slope is measured from where the finger went down.
    			touchX =  event.getX();
    			touchY =  event.getY();
    			return true;
    		}
    		break;
    	  case MotionEvent.ACTION_UP:
    		// A release before the timeout cancels the long click. The data change is still
    		// dispatched even if the long click already ran.
    		mLongClickHandler.removeCallbacks(doLongClick);
    		onActionUpOrLongClick(false);
    		return onTouchDetected(event);
   	  case MotionEvent.ACTION_MOVE:
   	  	// A move within moveSlope of the down point is swallowed and keeps the long click pending.
   	  	// Only a larger move cancels it and is passed to the subclass.
   	  	if (Math.abs(touchX - event.getX()) > moveSlope || Math.abs(touchY - event.getY()) > moveSlope)
   	  	{
   	  	  mLongClickHandler.removeCallbacks(doLongClick);
   	  	  return onTouchDetected(event);	
   	  	}
   	  	else
   	  	   return true;
   	  case MotionEvent.ACTION_CANCEL:
   		// A cancelled gesture must not leave a long click pending.
   		mLongClickHandler.removeCallbacks(doLongClick);
   	    return onTouchDetected(event);
   	}
	}
	else if (viewType == VIEW_TYPE_SMALL)
	{
	  // The small view has no long click. It gives haptic feedback on down and fires the touch
	  // action on up.
	  if (action == MotionEvent.ACTION_DOWN) {
		if (isTouchFeedback)
	      performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	  }
	  else if (action == MotionEvent.ACTION_UP)
		dispatchOnTouchActionEvent();
 	  // The small view consumes every event, so it always receives the whole gesture.
 	  return true;
	}
	
    // Reached for a refused down, and for any other big-view action that the switch does not list.
    return false;	
    }
    
    /**
     * Cancels a pending long click from outside the touch flow.
     */
    public void stopTouchAction() {
  	  mLongClickHandler.removeCallbacks(doLongClick);
    }

	public void setPause(boolean onPause) {
	  this.onPause = onPause;	
	}
}
