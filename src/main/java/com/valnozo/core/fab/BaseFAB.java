/*
 * Draws a round floating action button as a view: a filled circle in the theme's unit colour with
 * one icon-font glyph centred on it. Its size comes from the theme size unit and shrinks in mini
 * mode. Touch events drive a small press state machine. A down press arms a delayed long-press
 * callback on a Handler, a move past the slop or a cancel drops the press, and an up fires the
 * click listeners only if the press survived. Click and long-click listeners are kept in lists,
 * not View's single slots. Fade helpers animate alpha, and the view listens to its own animators
 * so it becomes GONE once faded out.
 */
package com.valnozo.core.fab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.MaterialIcons;

public class BaseFAB extends View implements Animator.AnimatorListener {
	
	
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int shadowSize = 0;
	
	protected int color = Color.BLACK;
	private String icon = "\ue150";
	
	private boolean mini = false;
	
	public BaseFAB(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);
	}
	
	public BaseFAB(Context context) {
		super(context);
		this.context = context;
		init(context, null);
	}
	
	public BaseFAB(Context context, String icon) {
		super(context);
		this.context = context;
		init(context, null);
		
		this.icon = icon;
	}

	// touch processing config
	protected int touchSlop = 1;
	/**
	 * Shared by every instance and rewritten by each init with the system long-press timeout in
	 * milliseconds.
	 */
	public static int longPressTimeout;
	
	/**
	 * Maps an icon type to the glyph string to draw. Type 0 gives one fixed glyph, type 100 gives
	 * the caller's code unless it is null or empty, and type 1 and every other value give the
	 * default glyph.
	 */
	private String resolveIcon(int type, String iconCode) {
		switch(type) {
		case 0:
			return "\ue150";
			
		case 100:
			return iconCode != null && iconCode.length() > 0 ? iconCode : "\ue5d4";
			
		case 1:
		default:
			return "\ue5d4";
			
		}
	}
	
	private void init(Context context, AttributeSet attrs) {
		// The slop is twice the scaled scroll bar size in pixels and replaces the initial value of
		// 1. ACTION_MOVE compares each axis against it separately.
		touchSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
	    longPressTimeout = ViewConfiguration.getLongPressTimeout();
	    
	    textPaint.setColor(color);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    Typeface fontFace = MaterialIcons.getTypeface(context);
	    textPaint.setTypeface(fontFace);
	    
	    // Placeholder colour only, because onDraw sets the circle colour from the theme before
	    // every draw.
	    circlePaint.setColor(Color.YELLOW);
	    circlePaint.setStyle(Paint.Style.FILL);
	    setDrawingCacheEnabled(true);
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	setElevation(6);
	    }
	    
	    if(shadowSize > 0) {
	    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	circlePaint.setShadowLayer(shadowSize, 0, shadowSize/2, Color.argb(128, 0, 0, 0));
	    }
	}
	
	private final Context context;
	
	private boolean pressed = false;
	private float downX, downY;
	/**
	 * Created on the constructing thread, so that thread needs a Looper, and the long-press
	 * callback runs there.
	 */
	private Handler handler = new Handler();
	private Runnable longPressRunnable = new Runnable() {
		
		@Override
		public void run() {
			onLongPressTimeout();
		}
	};
	
	/**
	 * This runs on the handler's thread after the timeout, unless an up, move or cancel event
	 * removed it first.
	 */
	private void onLongPressTimeout() {
		synchronized(this) {
			// fire long clicked
			fireLongClick();
		}
	}
	
	private ListenerList<OnClickListener> clickListeners = new ListenerList<OnClickListener>();
	private ListenerList<OnLongClickListener> longClickListeners = new ListenerList<OnLongClickListener>();

	
	private void fireClick() {
		final BaseFAB view = this;
		
		clickListeners.fireEvent(new ListenerList.FireHandler<View.OnClickListener>() {
			@Override
			public void fireEvent(OnClickListener listener) {
				listener.onClick(view);
			}
		});
	}
	
	private void fireLongClick() {
		final BaseFAB view = this;

		longClickListeners.fireEvent(new ListenerList.FireHandler<View.OnLongClickListener>() {
			@Override
			public void fireEvent(OnLongClickListener listener) {
				// A long click that a listener consumed ends the press, so the release fires no click.
				if (listener.onLongClick(view)) {
					pressed = false;
				}
			}
		});
	}

	private boolean onActionDown(MotionEvent ev) {
		// Marks the press that a later up turns into a click.
		pressed = true;
		return true;
	}
	
	private boolean onActionMove(MotionEvent ev) {
		// Called past the slop: the press became a drag, so the release fires no click.
		pressed = false;
		return true;
	}

	private boolean onActionUp(MotionEvent ev) {
		// A consumed long click, a drag past the slop or a cancel has cleared pressed already.
		if(pressed) {
			fireClick();
		}
		pressed = false;
		return true;
	}
	
	public void show() {
		setVisibility(VISIBLE);
		animate().alpha(1.0f);
	}
	
	public void fadeIn(long duration) {
		// With a single value the animator starts from the current alpha, so a caller wanting a
		// full fade sets alpha to 0 first.
		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(this,
                "alpha", 1.0f);
		fadeInAnimator.setDuration(duration);
		
		fadeInAnimator.start();
	}
	
	public void fadeOut() {
		// setListener stays on the view's ViewPropertyAnimator, so later animate() calls such as
		// show() also report to this view. The alpha check in onAnimationEnd keeps a fade-in from
		// hiding it.
		animate().alpha(0.0f).setListener(BaseFAB.this);
	}
	
	public void fadeOutAfter(long duration) {
		ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(this,
				"alpha", 0.0f);
		fadeOutAnimator.setDuration(duration);
		// This listener makes onAnimationEnd turn the faded-out button GONE.
		fadeOutAnimator.addListener(this);
		
		fadeOutAnimator.start();
	}
	
	
	public void setIcon(int type, String iconCode) {
		icon = resolveIcon(type, iconCode);
		invalidate();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Below 0.01 the button counts as faded out. GONE also takes it out of layout and touch
		// dispatch.
		if(getAlpha() < 0.01) {
			setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		// r is the circle radius. Centring the circle at shadowSize + r fits it into the square
		// from onMeasure; for example sizeUnit 28 with no shadow gives centre (28, 28) in a 56 px
		// square. Mini mode scales r by the same factor as the size.
		float r = ThemeConfig.getInstance(context).sizeUnit;
		if(mini) { 
			r *= AppConfig.getInstance(context).defFABMiniScale;
		}
		
		float cx = shadowSize + r;
		float cy = shadowSize + r;
		
		circlePaint.setColor(ThemeConfig.getInstance(context).getUnitsColor());
		canvas.drawCircle(cx, cy, r, circlePaint);

		float textSize = r * 1.1f;
	    textPaint.setTextSize(textSize);
	    
	    // drawText's y is the baseline, so moving it down by half the text size roughly centres
	    // the glyph on cy. For example, r 28 gives text size 30.8 and a baseline at cy + 15.4.
	    canvas.drawText(icon, cx, cy + textSize * 0.5f, textPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The side is twice the unit plus shadow on both sides, so sizeUnit 28 and no shadow give
		// 56. In mini mode the compound assignment converts the scaled size back to int.
		int size = (ThemeConfig.getInstance(context).sizeUnit + shadowSize * 2) * 2;
		if (mini) {
			size *= AppConfig.getInstance(context).defFABMiniScale;
		}
		
		setMeasuredDimension(size, size);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A hidden or gone button leaves events to View's default handling, so no press or long
		// press starts.
		if(getVisibility() != View.VISIBLE) return super.onTouchEvent(ev);

		float x, y;
	    int action = ev.getAction();

	    x = ev.getX();
	    y = ev.getY();

	    switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	// Removing before posting keeps at most one pending long-press callback per
	        	// button.
	        	handler.removeCallbacks(longPressRunnable);
	        	handler.postDelayed(longPressRunnable, longPressTimeout);
	        	downX = x;
	        	downY = y;
	        	if (onActionDown(ev)) {
	        		return true;
	        	}

	        	break;
	        case MotionEvent.ACTION_UP:
	        	handler.removeCallbacks(longPressRunnable);
	        	if (onActionUp(ev)) {
	        		return true;
	        	}
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// Movement within touchSlop on both axes keeps the press and the pending long
	        	// press alive.
	        	if (Math.abs(x - downX) > touchSlop
	        			|| Math.abs(y - downY) > touchSlop) {
	        		
	        		handler.removeCallbacks(longPressRunnable);
	        		if(onActionMove(ev)) {
	        			return true;
	        		}
	        	}
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        	handler.removeCallbacks(longPressRunnable);
	        	// Clears the press so no click fires for this gesture.
	        	pressed = false;
	        	break;
	    }
		return super.onTouchEvent(ev);
	}


	public void setMini(boolean mini) {
		this.mini = mini;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Adds to the list rather than replacing, so every registered listener gets each click.
		clickListeners.add(l);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		longClickListeners.add(l);
	}

}
