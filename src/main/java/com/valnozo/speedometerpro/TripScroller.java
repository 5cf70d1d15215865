/*
 * A horizontal pager of full-size children, called tools, where tool i is expected to start at i
 * times this view's width. Touch input drags the content, forwards taps to the current child, and
 * on release calls snapToTool, which records mNextTool, starts a Scroller animation and notifies
 * the listener at once. computeScroll then drives the animation and sets mCurrentTool only once it
 * ends. doOneSecUpdate forwards a periodic tick to the current child only.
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

import com.valnozo.lib.ModeToast;

public class TripScroller extends LinearLayout {
	private static String TAG = "TripScroller";
	
	private static final int SCROLL_DURATION = 1000;
	/**
	 * Fling threshold in pixels per second, compared against the velocity computed with 1000 ms
	 * units on ACTION_UP.
	 */
	private static final int SNAP_VELOCITY = 500;
	/**
	 * Marks that no snap is pending; computeScroll commits mNextTool only while it differs from
	 * this.
	 */
	private static final int INVALID_TOOL = -1;
	private Scroller mScroller;
	protected OnToolChangeListener mOnToolChangeListener;
	private VelocityTracker mVelocityTracker;

	private float mLastMotionX;
	private float mLastMotionY;
	/** X position where the current gesture started. */
	private float mDownMotionX;

	/**
	 * The default 5 is replaced in the constructor, so only the scaled value is ever compared.
	 */
	private int movingThreshold = 5;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mCurrentTool;
	private int mDefaultTool = 0;
	private boolean mFirstLayout = true;
	/**
	 * Target of the running snap; mCurrentTool keeps the old index until the animation finishes.
	 */
	private int mNextTool = INVALID_TOOL;
	private boolean mAllowLongPress;

	private ModeToast modeToast = null;
	/**
	 * Starts in the scrolling state, which lets the MOVE, UP and CANCEL branches run their
	 * scrolling logic.
	 */
	private int mTouchState = TOUCH_STATE_SCROLLING;
	private int mTouchSlop;
	private int mMaximumVelocity;

	private Context mContext;

	/**
	 * True from ACTION_DOWN until the drag passes movingThreshold; while true, MOVE events also
	 * reach the current child.
	 */
	private boolean bPropagate = false;

	/**
	 * Tool shown first, applied once in onMeasure when a non-zero width is known; initCurTool
	 * guards that single use.
	 */
	protected int mInitTool = 0;
	private boolean initCurTool = false;
	
    public boolean useChildCaching = false;
    /**
     * Lets a left fling ask for the tool after the last one; snapToTool clamps it, so at the last
     * tool this just snaps back into place.
     */
    public boolean oneStep = false;

	public TripScroller(Context context) {
		super(context);
		mContext = context;
		mScroller = new Scroller(context);
		mCurrentTool = mDefaultTool;
		
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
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
	 * Calls the child's onTouchEvent directly, skipping the normal dispatch; does nothing when
	 * mCurrentTool has no child.
	 */
	private void sendEvent2CurrChild(MotionEvent event) {
		View child = getChildAt(mCurrentTool);
		if (child != null) {
			child.onTouchEvent(event);
		}
	}

	private void snapToDestination() {
		final int screenWidth = getMeasuredWidth();
		// Rounds to the nearest tool: with width 480, scrollX 700 gives (700+240)/480 = 1, while
		// scrollX 730 gives 970/480 = 2.
		final int whichTool = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToTool(whichTool);
	}
	
	void clearChildrenCache() {
        if (useChildCaching) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View layout = (View) getChildAt(i);
                layout.setDrawingCacheEnabled(false);
            }
        }
    }

	@Override
	public void computeScroll() {
		// While the animation runs, each pass moves the content and posts another redraw, so this
		// is called again until the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextTool != INVALID_TOOL) {
			// Clamped because children may have been removed since the snap began.
			mCurrentTool = Math.max(0, Math.min(mNextTool, getChildCount() - 1));
			mNextTool = INVALID_TOOL;
			clearChildrenCache();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final long drawingTime = getDrawingTime();
		// During a snap between neighbouring tools only those two children are drawn; otherwise a
		// child is drawn when it spans the left or the right edge of the visible window.
		if (mNextTool >= 0 && mNextTool < getChildCount() && Math.abs(mCurrentTool - mNextTool) == 1) {
			drawChild(canvas, getChildAt(mCurrentTool), drawingTime);
			drawChild(canvas, getChildAt(mNextTool), drawingTime);
		} else {
			final int scrollX = getScrollX();
			final int right = scrollX + getWidth();
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				final int childLeft = child.getLeft();
				final int childRight = child.getRight();
				// With width 480 and scrollX 480, child 1 (480 to 960) spans the left edge and is
				// the only one drawn; child 0 ends exactly at 480 and is skipped.
				if (childLeft <= scrollX && childRight > scrollX || childLeft < right && childRight > right) {
					drawChild(canvas, child, drawingTime);
				}
			}
		}
	}

	public void doOneSecUpdate() {
		// The cast needs the current child to be a TripMeterWorkspacePro; any other view type
		// throws ClassCastException.
		TripMeterWorkspacePro really = (TripMeterWorkspacePro) getChildAt(mCurrentTool);
		if (really != null) {
			really.doOneSecUpdate();
		}
	}
	
	void enableChildrenCache() {
        if (useChildCaching) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View layout = (View) getChildAt(i);
                layout.setDrawingCacheEnabled(true);
                layout.buildDrawingCache(true);
            }
        }
    }

	public int getCurrentTool() { return mCurrentTool; }
	
	public boolean isDefaultToolShowing() {
		return mCurrentTool == mDefaultTool;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(widthSpecSize, heightSpecSize);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child gets exactly this view's size, which the snap arithmetic of index times
			// width relies on.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY));
		}

		// Before a real width exists, setCurrentTool would scroll to 0 for any index, so the
		// initial tool waits for the first non-zero measure; tool 0 gets no change callback.
		if (!initCurTool && widthSpecSize != 0) {
			if (mInitTool != 0) {
				setCurrentTool(mInitTool);
				performToolChange(mInitTool);
			}
			initCurTool = true;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (!mScroller.isFinished()) {
					// Aborting leaves mNextTool set and the Scroller finished, so the next
					// computeScroll commits that pending tool.
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				mDownMotionX = x;
				bPropagate = true;
				sendEvent2CurrChild(ev);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					// Positive when the finger moves left, which scrolls the content right.
					int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					if (deltaX < 0) {
						if (getScrollX() > 0) {
							scrollBy(Math.max(-getScrollX(), deltaX), 0);
						}
					} else if (deltaX > 0) {
						// Room left before the last child's right edge meets this view's right
						// edge: with right 1440, scrollX 900 and width 480 it is 60, so a delta of
						// 100 scrolls only 60.
						final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - getScrollX()
								- getWidth();
						if (availableToScroll > 0) {
							scrollBy(Math.min(availableToScroll, deltaX), 0);
						}
					}

					// a real drag stops forwarding moves to the child
					int abs = (int) Math.abs(mDownMotionX - x);
					// This compares the total drag distance against twice the scroll bar size.
					if (abs > movingThreshold) {
						bPropagate = false;
					}
				}
				if (bPropagate)
					sendEvent2CurrChild(ev);
				break;

			case MotionEvent.ACTION_UP:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Velocity in pixels per second, capped at the platform's maximum fling
					// velocity; positive means the finger moved right, toward the previous tool.
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocityX = (int) velocityTracker.getXVelocity();
					// Example: velocity 800 at tool 2 snaps to tool 1; anything from -500 to 500
					// settles on the nearest tool instead.
					if (velocityX > SNAP_VELOCITY && mCurrentTool > 0) {
						snapToTool(mCurrentTool - 1);
					} else if (velocityX < -SNAP_VELOCITY && (mCurrentTool < getChildCount() - 1 || oneStep)) {
						snapToTool(mCurrentTool + 1);
					} else {
						snapToDestination();
					}
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
				}
				// The child always gets the UP, even after a drag stopped forwarding its moves.
				sendEvent2CurrChild(ev);
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture settles on the nearest tool and the child is told it ended.
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					snapToDestination();
				}
				// Unlike ACTION_UP, the tracker is released here whatever the touch state.
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				sendEvent2CurrChild(ev);
				break;
		}

		return true;
	}
	
	/**
	 * Registers a callback to be invoked when a ToolChange event is
	 * fired by this TripScroller.
	 * 
	 * @param listener
	 *            The callback that will run
	 */
	public void setOnToolChangeListener(OnToolChangeListener listener) {
		mOnToolChangeListener = listener;
	}

	/**
	 * Jumps without animation and without listener callbacks; with no children the index clamps to
	 * 0.
	 */
	public void setCurrentTool( int currentTool ) {
		mCurrentTool = Math.max(0, Math.min(currentTool, getChildCount() - 1));
		scrollTo(mCurrentTool * getMeasuredWidth(), 0);
	}

	/**
	 * Takes effect only if called before the first measure with a non-zero width.
	 */
	public void setInitTool(int mInitTool) {
		this.mInitTool = mInitTool;
	}

	public void snapToTool(int whichTool) {
		// A running animation is cut short so the new scroll starts from the current position.
		if (!mScroller.isFinished())
			mScroller.abortAnimation();

		enableChildrenCache();

		whichTool = Math.max(0, Math.min(whichTool, getChildCount() - 1));

		boolean changingTools = (whichTool != mCurrentTool);

		mNextTool = whichTool;

		View focusedChild = getFocusedChild();
		// Focus is cleared only when it sits inside the tool being left.
		if (focusedChild != null && changingTools && focusedChild == getChildAt(mCurrentTool)) {
			focusedChild.clearFocus();
		}

		if (changingTools) {
			performToolLeave(mCurrentTool);
		}

		// With width 480 and scrollX 600, snapping to tool 2 gives newX 960 and delta 360.
		final int newX = whichTool * getMeasuredWidth();
		final int delta = newX - getScrollX();
		// No duration is passed, so the Scroller default is used.
		mScroller.startScroll(getScrollX(), 0, delta, 0);
		invalidate();

		// The change callback fires as the animation starts, while getCurrentTool still returns
		// the old index until computeScroll commits it.
		if (mNextTool != mCurrentTool) {
			performToolChange(mNextTool);
		}
	}
	
	public void unbindDrawables() {
		// Afterwards getChildAt returns null, so doOneSecUpdate and touch forwarding do nothing.
		this.removeAllViews();
	}

	/**
	 * ToolChange callback when a tool is changed.
	 */
	public interface OnToolChangeListener {

		/**
		 * Receive a notification as tool to come into view.
		 * 
		 * @param view
		 *            The view reporting the tool change.
		 * @param workspaceId
		 *            The new page of the worspace
		 */
		void onToolChange(TripScroller view, int workspaceId);

		/**
		 * Receive a notification as tool to leave view.
		 * 
		 * @param view
		 *            The view reporting the tool leave.
		 * @param workspaceId
		 *            The page of the worspace to leave
		 */
		void onToolLeave(TripScroller view, int workspaceId);
	}

}
