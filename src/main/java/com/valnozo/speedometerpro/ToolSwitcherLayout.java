/*
 * Horizontal pager whose children sit side by side, each the full size of the layout, and which
 * moves between them by drag, fling or scrollToTool. During a drag, touch events scroll with
 * scrollBy; on release, a fling faster than 500 px/s or a snap to the nearest page calls
 * scrollToTool, which starts the Scroller and sets pendingTool. computeScroll animates that scroll
 * and, once the Scroller finishes, copies pendingTool into currentTool. The listener hears
 * onToolLeft and onToolEntered as the scroll starts, not when it ends. Down, up and cancel always
 * reach the current child; move does only while the gesture still counts as a tap.
 */
package com.valnozo.speedometerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ToolSwitcherLayout extends LinearLayout{
    
    /**
     * Last x seen in the gesture; each move scrolls by the distance from here to the new x, then
     * stores the new x.
     */
    private float downX;
    /** X position where the current gesture started. */
    private float startX;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Distance in pixels a drag may move from startX and still count as a tap; the constructor
     * replaces the 5 with twice the scaled scroll bar size.
     */
    private int scrollSlop = 5;
    private int currentTool;
    private int maxFlingVelocity;
    private int startTool = 0;
    /**
     * Target of a running scroll, or -1 when none; computeScroll copies it into currentTool when
     * the Scroller finishes.
     */
    private int pendingTool = -1;
    /**
     * Dragging, flinging and snapping happen only while this is 1; otherwise touches are just
     * forwarded to the current child.
     */
    private int swipeMode = 1;
    /**
     * True from a down until the finger drifts beyond scrollSlop; while true, move events also
     * reach the current child.
     */
    private boolean tapPending = false;
    /**
     * Tool shown first; onMeasure applies it once, on the first pass with a nonzero width.
     */
    protected int initTool = 0;
    protected ToolChangeListener toolChangeListener;
    private boolean toolsMeasured = false;
    
    /**
     * When true, children build drawing caches for each animated scroll and drop them when it
     * ends.
     */
    public boolean cacheDrawing = false;
    
    /**
     * Lets a forward fling on the last tool go to tool 0; a backward fling on tool 0 does not
     * wrap.
     */
    public boolean wrapAround = false;
    
    public interface ToolChangeListener{    
    	void onToolEntered(ToolSwitcherLayout tsl, int currentTool);
    	void onToolLeft(ToolSwitcherLayout tsl, int currentTool);
    }
    
    public ToolSwitcherLayout(Context context) {
    	super(context);
    	scroller = new Scroller(context);
    	currentTool = startTool;
    	//Configurations
    	ViewConfiguration configuration = ViewConfiguration.get(getContext());
    	int touchSlop = configuration.getScaledTouchSlop();
    	maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    	scrollSlop =  configuration.getScaledScrollBarSize()*2;   
    }
    
    private void notifyToolEntered(int currentTool) {
    	if(toolChangeListener!=null) {
    		toolChangeListener.onToolEntered(this, currentTool);
    	}
    }
    
    private void notifyToolLeft(int currentTool) {
    	if(toolChangeListener!=null) {
    		toolChangeListener.onToolLeft(this, currentTool);
    	}
    }
    
    private void dispatchTouchToChild(MotionEvent event) {
    	View view = getChildAt(currentTool);
    	if(view!=null) {
    		view.onTouchEvent(event);
    	}
    }
    
    private void snapToNearestTool() {
    	int width = getMeasuredWidth();
    	// Rounds the scroll position to the closest page: with width 480 and scrollX 700, (700 +
    	// 240) / 480 = 1; at scrollX 730 it gives 2. A width of 0 would divide by zero.
    	int tool = (getScrollX() + (width/2))/width;
    	scrollToTool(tool);
    }
    
	void clearDrawingCaches() {
	    if( cacheDrawing ) {
	        int count = getChildCount();
	        for( int i = 0; i < count; i++ )
	            getChildAt( i ).setDrawingCacheEnabled( false );
	    }
	}
	
	public void refreshCurrentTool(){
		// The cast assumes the current child is a TripMetersView; any other child type here throws
		// ClassCastException.
		TripMetersView view = (TripMetersView) getChildAt( currentTool );
		if (view != null)
			view.invalidateMeters();
	}
	
	void enableDrawingCaches() {
	    if( cacheDrawing ) {
	        int count = getChildCount();
	        for( int i = 0; i < count; i++ ) {
	            View child = getChildAt( i );
	            child.setDrawingCacheEnabled( true );
	            child.buildDrawingCache( true );
	        }
	    }
	}
	
	@Override
	public void computeScroll() {
		// Runs during drawing; while the Scroller is running it moves to the next offset and asks
		// for another frame, so the animation goes on frame by frame.
		if (scroller.computeScrollOffset()) {
	        scrollTo(scroller.getCurrX(), scroller.getCurrY());
	        postInvalidate();
	     } else if (pendingTool != -1) {
	        // scrolling has finished
	        currentTool = Math.max(0, Math.min(pendingTool, getChildCount() - 1));
	        pendingTool = -1;
	        clearDrawingCaches();
	    }
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
	    final long drawingTime = getDrawingTime();
	    // While moving between two neighbouring tools only those two children are drawn; otherwise
	    // each child crossing the left or right edge of the visible area is drawn.
	    if( pendingTool >= 0 && pendingTool < getChildCount() &&
	            Math.abs( currentTool - pendingTool ) == 1 ) {
	        drawChild( canvas, getChildAt( currentTool ), drawingTime );
	        drawChild( canvas, getChildAt( pendingTool ), drawingTime );
	    } else {
	        int i = getScrollX();
	        int width = getWidth();
	        final int scrollPos = i;
	        final int viewport = scrollPos + width;
	        final int count = getChildCount();
	        for( i = 0; i < count; i++ ) {
	            final View child = getChildAt( i );
	            final int cl = child.getLeft();
	            final int cr = child.getRight();
	            if( ( cl <= scrollPos && cr > scrollPos ) || // child is partially visible at the left
	                    ( cl < viewport && cr > viewport ) )  // child is partially visible at the right
	            {
	                drawChild( canvas, child, drawingTime );
	            }
	        }
	    }
	}
	
	public int getCurrentTool() {
	    return currentTool;
	}
	
	public void scrollToTool( int tool ) {
	    // A running animation stops where it is, so the new scroll starts from the current
	    // scrollX.
	    if( !scroller.isFinished() )
	        scroller.abortAnimation();
	    enableDrawingCaches();
	    tool = Math.max( 0, Math.min( tool, getChildCount() - 1 ) );
	    // currentTool still holds the old tool until computeScroll sees the Scroller finish, yet
	    // onToolLeft fires before the scroll starts and onToolEntered right after.
	    boolean changingTools = tool != currentTool;
	    pendingTool = tool;
	    View focusedChild = getFocusedChild();
	    if( focusedChild != null && changingTools && focusedChild == getChildAt( currentTool ) )
	        focusedChild.clearFocus();
	    if(changingTools)notifyToolLeft(currentTool);
	    // Example: tool 2 with width 480 gives newX 960; from scrollX 700 the Scroller animates a
	    // delta of 260.
	    final int newX = tool * getMeasuredWidth();
	    final int delta = newX - getScrollX();
	    scroller.startScroll( getScrollX(), 0, delta, 0 );
	    invalidate(); 
	    if(pendingTool!=currentTool)notifyToolEntered(pendingTool);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sw= MeasureSpec.getSize( widthMeasureSpec );
        int sh = MeasureSpec.getSize( heightMeasureSpec );
        setMeasuredDimension( sw, sh );
        
        int count = getChildCount();
        // call this method of each child
        for(int k=0; k <count; k++) {
        	// Each child is forced to exactly the layout's own size, so each tool fills one page
        	// and page i starts at i * width.
        	this.getChildAt(k).measure(View.MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
        }
        
        // Runs once, on the first pass with a real width, because setCurrentTool needs the
        // measured width set just above; the listener gets initTool before clamping.
        if(!toolsMeasured&&sw!=0){ 
        	if(initTool!=0) {
        		this.setCurrentTool(initTool);
        		notifyToolEntered(initTool);
        	}
	 		toolsMeasured = true;
	 		invalidate();
 		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action;
		float x;

		// One tracker per gesture; it is recycled on up in swipe mode or on cancel, and obtained
		// again at the next event.
		if( velocityTracker == null ) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement( event );
		action = event.getAction();
		x = event.getX();
		switch( action ) {
			case MotionEvent.ACTION_DOWN:
				if( !scroller.isFinished() )
					scroller.abortAnimation();
				downX = x;
				startX = x;
				tapPending = true;
				dispatchTouchToChild( event );
				break;
			case MotionEvent.ACTION_UP:
				if(swipeMode == 1){ 
					VelocityTracker tracker = velocityTracker;
					// Pixels per second, capped at the system's maximum fling speed; a positive x
					// velocity means the finger moved right, which goes to the previous tool.
					tracker.computeCurrentVelocity(1000 , maxFlingVelocity);
					int velocityX = (int) tracker.getXVelocity();
					if( velocityX > 500 && currentTool > 0 ) {
						scrollToTool( currentTool - 1 );
					} else if( velocityX < -500 && (currentTool < getChildCount() - 1||wrapAround)) {
						// Past the last tool only wrapAround gets here, and the target becomes
						// tool 0.
						scrollToTool( currentTool < getChildCount() - 1 ? currentTool + 1 : 0 );
					} else {
						// A slow release, or a fling with nowhere to go, settles on the nearest
						// tool.
						snapToNearestTool();
					}
					if( velocityTracker != null ) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
				}
				dispatchTouchToChild( event );
				break;
			case MotionEvent.ACTION_MOVE:
				if(swipeMode == 1){
					// Positive when the finger moves left, which scrolls toward later tools.
					final int deltaX = (int) (downX - x);
				    downX = x;
				    if( deltaX < 0 ) {
				         if( getScrollX() > 0 ) {
				             // Clamped so scrollX never goes below 0: at scrollX 30 a deltaX of
				             // -50 scrolls by -30.
				             scrollBy( Math.max( -getScrollX(), deltaX ), 0 );
				         }
				     } else if( deltaX > 0 ) {
				         // Room left before the last child's right edge reaches the view's right
				         // side.
				         final int availableToScroll =
				                 getChildAt( getChildCount() - 1 ).getRight() -
				                 getScrollX() - getWidth();
				         if( availableToScroll > 0 ) {
				             scrollBy( Math.min( availableToScroll, deltaX ), 0 );
				         }
				     }
					 // Judged from the first touch. Once the drag exceeds the slop, later moves
					 // stop reaching the child, but down and up always do.
					 if(Math.abs( startX - x ) > scrollSlop) tapPending = false;
				}
				if( tapPending )dispatchTouchToChild( event );
				break;
			case MotionEvent.ACTION_CANCEL:
				if(swipeMode == 1){
					snapToNearestTool();
				}
				if( velocityTracker != null ) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				dispatchTouchToChild( event );
				break;
		}
		// Returns true for every event so the whole gesture keeps coming here.
		return true;
	}
	
	public void setCurrentTool(int tool) {
		 // Jumps with no animation and no listener calls, and leaves pendingTool unchanged.
		 currentTool = Math.max( 0, Math.min( tool, getChildCount() - 1 ) );
		 scrollTo(currentTool * getMeasuredWidth(), 0); 
	}
	
	public void setInitTool(int tool) {
		initTool = tool;	 
	}
	
	 public void setOnToolChangeListener( ToolChangeListener listener) {
		 toolChangeListener = listener;
	 }
}
