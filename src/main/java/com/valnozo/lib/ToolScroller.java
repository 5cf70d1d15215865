package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ToolScroller extends LinearLayout {

	private static String TAG = "ToolScroller";

	private static final int INVALID_TOOL = -1;

	public interface OnToolChangeListener {
		void onToolChange(ToolScroller toolScroller, int which);
		void onToolLeave(ToolScroller toolScroller, int which);
	}

	private int mCurrentTool;
	private int mNextTool = INVALID_TOOL;
	private Scroller mScroller;
	private static final int SCROLL_DURATION = 1000;
	
	protected OnToolChangeListener mOnToolChangeListener;

	/**
	 * The velocity at which a fling gesture will cause us to snap to the next
	 * tool.
	 */
	private static final int SNAP_VELOCITY = 500;

	private ModeToast modeToast = null;
	/**
	 * No method here reassigns the touch state, so drags always scroll.
	 */
	private int mTouchState = TOUCH_STATE_SCROLLING;
	
	private boolean bPropagate = false;
	/**
	 * X position of the last motion event.
	 */
	private float mLastMotionX;

	/**
	 * X position where the current gesture started.
	 */
	private float mDownMotionX;

	/**
	 * Used to track the accumulated velocity of a touch.
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * States for touch gestures.
	 */
	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Move distance after which touch events are no longer passed to the child
	 */
	protected int movingThreshold = 5;

	/**
	 * Y position of the last motion event.
	 */
	private float mLastMotionY;

	private boolean mAllowLongPress;
	private int mDefaultTool = 0;
	private boolean mFirstLayout = true;

	private Context mContext;

	/**
	 * Maximum velocity of a fling
	 */
	private int mMaximumVelocity;
	private int mTouchSlop;

	public boolean useChildCaching = false;
	
    public boolean oneStep = false;
	
	public ToolScroller(Context context) {
		super(context);
		this.mContext = context;

		mScroller = new Scroller(context);
		mCurrentTool = mDefaultTool;

		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		
		// Replaces the default of 5 with twice the system scroll bar size.
		movingThreshold = configuration.getScaledScrollBarSize() * 2;
	}

	private void performToolChange(int tool) {
		if (mOnToolChangeListener != null) {
			mOnToolChangeListener.onToolChange(this, tool);
		}
	}

	private void performToolLeave(int tool) {
		if (mOnToolChangeListener != null) {
			mOnToolChangeListener.onToolLeave(this, tool);
		}
	}

	/**
	 * Pass event to chosen child
	 * 
	 * @param ev
	 *            - the event to pass
	 * @param nTool
	 *            - the child index
	 */
	private void sendEvent2Child(MotionEvent ev, int nTool) {
		View tool = getChildAt(nTool);
		if( tool != null) {
			tool.onTouchEvent(ev);
		}
	}

	/**
	 * Pass event to current chosen child
	 * 
	 * @param ev
	 *            - the event to pass
	 */
	private void sendEvent2CurrChild(MotionEvent ev) {
		View tool = getChildAt(mCurrentTool);
		if( tool != null) {
			tool.onTouchEvent(ev);
		}
	}
	
	
	/**
	 * Figure out which tool we need to snap to, based on the X position of the
	 * user's finger, and then call snapToTool() to get things moving.
	 * 
	 */
	private int snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page, e.g. width 480 and scrollX 700 give (700 + 240) / 480 = 1.
		// This needs a non-zero width, so it is only valid after layout.
		final int whichTool = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToTool(whichTool);
		return whichTool;
	}

	void clearChildrenCache() {
		if (useChildCaching) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View layout = getChildAt(i);
				layout.setDrawingCacheEnabled(false);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextTool != INVALID_TOOL) {
			mCurrentTool = Math
					.max(0, Math.min(mNextTool, getChildCount() - 1));
			mNextTool = INVALID_TOOL;
			clearChildrenCache();
		}
	}

	// Draw the ToolScroller's children directly
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final long drawingTime = getDrawingTime();
		// Children are sized to the scroller, so two adjacent tools cover the whole visible window
		// during a one-step snap.
		final boolean fastDraw = mNextTool >= 0 && mNextTool < getChildCount()
				&& Math.abs(mCurrentTool - mNextTool) == 1;
		final int scrollPos = getScrollX();
		if (fastDraw) {
			drawChild(canvas, getChildAt(mCurrentTool), drawingTime);
			drawChild(canvas, getChildAt(mNextTool), drawingTime);

		} else {
			final int scrollLeft = scrollPos;
			final int scrollRight = scrollPos + getWidth();
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				final int childLeft = child.getLeft();
				final int childRight = child.getRight();
				// Draws every child that straddles the left or right edge of the visible window. A
				// child exactly filling the window matches the first test.
				if ((childLeft <= scrollLeft && childRight > scrollLeft)
						|| (childLeft < scrollRight && childRight > scrollRight)) {
					drawChild(canvas, child, drawingTime);
				}
			}
		}
	}

	/**
	 * Gets the index of the currently displayed child view.
	 */
	public int getCurrentTool() {
		return mCurrentTool;
	}

	/**
	 * Returns whether the current ToolScroller is currently showing the default
	 * tool.
	 */
	public boolean isDefaultToolShowing() {
		return mCurrentTool == mDefaultTool;
	}

	/**
	 * Returns true if the scroller is still animating to a new position.
	 * 
	 * @return true if scrolling. False otherwise.
	 */
	public boolean isInScroll() {
		// computeScrollOffset also advances the scroller position, so polling this moves the
		// animation forward too.
		return mScroller.computeScrollOffset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The children are given the same width and height as the scroller
		final int count = getChildCount();
		// Every child is forced to exactly the scroller's size, so tool i sits at x = i * width in
		// the default horizontal layout.
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			                      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Processes the touch events.
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		boolean toolChanged = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// stop a running fling
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mDownMotionX = x;
			// The current child receives the gesture until a move exceeds movingThreshold.
			bPropagate = true;
			sendEvent2CurrChild(ev);
			break;
		case MotionEvent.ACTION_UP: {
			// the child that received the gesture gets the final event
			final int touchedTool = mCurrentTool;
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// The velocity is in pixels per second and capped at the system maximum. A
				// positive value means the finger moved right, which selects the previous tool.
				velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > SNAP_VELOCITY && mCurrentTool > 0) {
					snapToTool(mCurrentTool - 1);
					toolChanged = true;
				} else if (velocityX < -SNAP_VELOCITY
						&& (mCurrentTool < getChildCount() - 1 || oneStep)) {
					snapToTool(mCurrentTool + 1);
					toolChanged = mNextTool != mCurrentTool;
				} else if (snapToDestination() != mCurrentTool) {
					toolChanged = true;
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			if (toolChanged) {
				// When the tool changed, the child gets CANCEL instead of UP so it does not act on
				// the release.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			sendEvent2Child(ev, touchedTool);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Positive when the finger moves left, which scrolls toward later tools.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;

				if (deltaX < 0) {
					if (getScrollX() > 0) {
						scrollBy(Math.max(-getScrollX(), deltaX), 0);
					}
				} else if (deltaX > 0) {
					// This needs at least one child. Scrolling stops when the last child's right
					// edge reaches the right edge of the view.
					final int availableToScroll = getChildAt(getChildCount() - 1).getRight()
							- getScrollX() - getWidth();
					if (availableToScroll > 0) {
						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
				// a real drag stops passing events to the child
				if (Math.abs(mDownMotionX - x) > movingThreshold) {
					bPropagate = false;
				}
			}
			if (bPropagate) {
				sendEvent2CurrChild(ev);
				break;
			}
			// After a real drag, the child gets CANCEL for every further move.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			sendEvent2CurrChild(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			sendEvent2CurrChild(ev);
			break;
		default:
			break;
		}
		return true;
	}

	public void doOneSecUpdate() {
		View toolView = getChildAt(mCurrentTool);
		if( toolView != null) {
			toolView.invalidate();
		}
	}

	public void unbindDrawables(){
		this.removeAllViews();
	}
	
	void enableChildrenCache() {
		if (useChildCaching) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View layout = getChildAt(i);
				layout.setDrawingCacheEnabled(true);
				layout.buildDrawingCache(true);
			}
		}
	}
	
	public void setCurrentTool(int nTool) {
		mCurrentTool = Math.max(0, Math.min(nTool, getChildCount() - 1));
		// Jumps without animation and without listener callbacks. With no children the index
		// clamps to 0.
		scrollTo(mCurrentTool * getWidth(), 0);
	}
	
	/**
	 * Registers the specified listener on each child
	 * 
	 * @param listener
	 *            Listener to add
	 * @see ControlView#setOnToolMenuListener(ControlView.LongPressListener)
	 */
	public void setOnToolMenuListener(ControlView.LongPressListener listener) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child must be a ControlView or this cast throws.
			final ControlView layout = (ControlView) getChildAt(i);
			layout.setOnToolMenuListener(listener);
		}
	}

	public void setOnToolChangeListener(
			OnToolChangeListener onToolChangeListener) {
		mOnToolChangeListener = onToolChangeListener;
	}

	/**
	 * Scroll to the tool at the index
	 */
	public void snapToTool(int whichTool) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}

		enableChildrenCache();

		// retrict to the available range of tools
		whichTool = Math.max(0, Math.min(whichTool, getChildCount() - 1));

		boolean changingTools = whichTool != mCurrentTool;

		
		mNextTool = whichTool;

		View focusedChild = getFocusedChild();
		// Focus is dropped only when it sits inside the tool being left.
		if (focusedChild != null && changingTools
				&& focusedChild == getChildAt(mCurrentTool)) {
			focusedChild.clearFocus();
		}

		if (changingTools) 
			performToolLeave(mCurrentTool);

		// For example, tool 2 at width 480 targets scrollX 960.
		final int newX = whichTool * getWidth();
		final int delta = newX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0);
		invalidate();

		// Both callbacks fire when the animation starts, leave before change. getCurrentTool still
		// returns the old tool inside them.
		if( mNextTool != mCurrentTool) 
			performToolChange(mNextTool);
	}
	
	
}
