package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Base of the dashboard's controls (gauges, panels, trip views). A control draws itself in
 * {@link #drawContent}, is given its size by its tool through {@link #initSize}, reads its
 * preferences in {@link #loadPreferences} and reports what the user does to up to four listeners:
 * actions to its tool, raw touches and taps to its host, and requests for its menu.
 */
public abstract class ControlView extends View implements PairChangeListener {

	/**
	 * A press held this long (ms) is a long press; a shorter one is a tap.
	 */
	public static final int LONG_PRESS_DELAY = ViewConfiguration.getLongPressTimeout();

	/** Receives the actions a control sends to its tool. */
	public interface ActionListener {
		boolean onAction(ControlView view, int action, int arg1, int arg2, int arg3);
	}

	/** Sees every touch of a control first; returning true consumes it. */
	public interface TouchListener {
		boolean onControlTouch(ControlView control, MotionEvent event);
	}

	/** Told when a touch on a control ends. */
	public interface EventListener {
		boolean onControlEvent(ControlView control);
	}

	/** Asked to open the menu of a control at the given point. */
	public interface LongPressListener {
		boolean onControlLongPress(ControlView control, float x, float y);
	}

	protected Context context;
	protected boolean hapticFeedback = true;
	protected int touchSlop;
	/**
	 * 0: the base turns a held press that {@link #handleTouch} took into {@link #onLongPress};
	 * 1: the control times its presses itself.
	 */
	protected int touchMode = 0;
	/** Set to 1 by a control once its size-dependent parts exist. */
	protected int layoutState = 0;

	private ActionListener actionListener;
	private TouchListener touchListener;
	private EventListener eventListener;
	private LongPressListener menuListener;

	private final Handler pressHandler = new Handler();
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			onLongPress();
		}
	};
	private float downX, downY;

	public ControlView(Context context) {
		super(context);
		this.context = context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// ------------------------------ hooks ------------------------------

	/** Draws the control. */
	protected void drawContent(Canvas canvas) {
	}

	/**
	 * Sizes the control before its first measure: builds what depends on the given size.
	 */
	public boolean initSize(int width, int height, int oldWidth, int oldHeight) {
		return false;
	}

	/** Reads the control's preferences. */
	public void loadPreferences() {
	}

	public void setNightMode(boolean night) {
	}

	public void setBorderWidth(float width) {
	}

	public void setViewMode(int mode) {
	}

	/** Stops or resumes the control's own updates and animations. */
	public void setPause(boolean paused) {
	}

	/** Frees caches and bitmaps; {@link #initSize} builds them again. */
	public void recycle() {
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	public void onVisibilityChanged(boolean visible) {
	}

	/** Touches reach the control here after its touch listener; true takes the touch. */
	protected boolean handleTouch(MotionEvent event) {
		return false;
	}

	protected void onLongPress() {
	}

	/** Number of items of the control's menu. */
	public int getMenuNumber() {
		return 0;
	}

	public MenuItem2 getMenuItem(int index) {
		return null;
	}

	/** An item of the control's menu was chosen. */
	public void onMenuItemSelected(int itemId, int requestId) {
	}

	@Override
	public void onValuesChanged(int itemId, int requestId) {
		onMenuItemSelected(itemId, requestId);
	}

	// ------------------------------ listeners ------------------------------

	public void setOnActionListener(ActionListener listener) {
		actionListener = listener;
	}

	public void setOnTouchActionListener(TouchListener listener) {
		touchListener = listener;
	}

	public void setOnTouchEventListener(EventListener listener) {
		eventListener = listener;
	}

	public void setOnToolMenuListener(LongPressListener listener) {
		menuListener = listener;
	}

	/**
	 * Sends an action to the tool; false when no tool listens or it did not act.
	 */
	protected boolean sendAction(int action, int arg1, int arg2, int arg3) {
		return actionListener != null && actionListener.onAction(this, action, arg1, arg2, arg3);
	}

	/** Asks the host to open this control's menu at (x, y). */
	protected void handleClick(float x, float y) {
		if (menuListener != null)
			menuListener.onControlLongPress(this, x, y);
	}

	/** True once {@link #initSize} has built the control. */
	public boolean isReady() {
		return layoutState != 0;
	}

	/** A plain click of the view; the control's own touch handling stays. */
	public void setInteractive(boolean on) {
		setClickable(on);
	}

	public void setDimmed(boolean dimmed) {
		setAlpha(dimmed ? 0.3f : 1f);
	}

	// ------------------------------ View ------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		drawContent(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onStart();
	}

	@Override
	protected void onDetachedFromWindow() {
		pressHandler.removeCallbacks(longPress);
		onStop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		onVisibilityChanged(visibility == VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null && touchListener.onControlTouch(this, event)) {
			pressHandler.removeCallbacks(longPress);
			return true;
		}
		boolean taken = handleTouch(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressHandler.removeCallbacks(longPress);
				if (taken && touchMode == 0) {
					downX = event.getX();
					downY = event.getY();
					pressHandler.postDelayed(longPress, LONG_PRESS_DELAY);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(downX - event.getX()) > touchSlop || Math.abs(downY - event.getY()) > touchSlop)
					pressHandler.removeCallbacks(longPress);
				break;
			case MotionEvent.ACTION_UP:
				pressHandler.removeCallbacks(longPress);
				if (eventListener != null)
					eventListener.onControlEvent(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				pressHandler.removeCallbacks(longPress);
				break;
		}
		// A press the control does not take goes on to its parent; a ToolScroller hands it back
		// to its current page.
		return taken;
	}
}
