/*
 * Shows touch feedback for an overlay control and forwards each touch to one listener. Real
 * touches (onTouchEvent) and emulated ones (emulateTouch) take the same path. A down places circle
 * button 0 on the shared TouchButton at the touch point, a move drags that circle and sizes it by
 * the largest strength seen, and every action then goes to dispatchTouch. show and hide fade the
 * view in and out over 200 ms, and onAnimationEnd makes the view invisible once a fade-out ends.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.views.TouchButton;

public class TouchMulticontrol extends View implements Animation.AnimationListener {
    public static enum Mode {
        BRIGHTNESS,
        VOLUME
    }
    public static enum Icon {
        UPDOWN,
        LEFTRIGHT,
        TAP,
        LONGPRESS
    }
    
    /**
     * Largest strength seen so far; it starts at 1, is only ever raised and is not reset by a new
     * down, so later moves keep the biggest circle.
     */
    private int level = 1;
    
    private TouchActionListener touchActionListener;

    public interface TouchActionListener {
        public boolean onTouchAction(View view, int action, int x, int y);
    }
    
    protected Animation fadeIn;
	protected Animation fadeOut;    
    
    public TouchMulticontrol(Context context) {
        super(context);
        
        fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeIn.setDuration(200);
        // Fill-after keeps the end state of the fade on screen until onAnimationEnd clears the
        // animation.
        fadeIn.setFillAfter(true);
        fadeIn.setFillBefore(true);
        fadeIn.setFillEnabled(true);
        fadeIn.setAnimationListener(this);
        
        fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(200);
        fadeOut.setFillAfter(true);
        fadeOut.setFillBefore(true);
        fadeOut.setFillEnabled(true);
        fadeOut.setAnimationListener(this);        
    }
    
    private void handleDown(int x, int y, int strength) {
        // Button 0 is removed first so each down starts from one fresh circle; its size is
        // strength plus a quarter, e.g. 50 gives 50 + 12 = 62.
        TouchButton.getInstance().removeButton(0);
        TouchButton.getInstance().addButton(0, 
                x, y, strength + strength/4, 
                null, null, 
                TouchButton.shapeCircle, 
                -1, 
                true);
    }

    private void handleMove(int x, int y, int strength) {
        // e.g. with level 1, a move at strength 50 raises level to 50 and size 62; a later move at
        // 30 keeps size 62.
        if (strength > level) {
            level = strength;
        }
        TouchButton.getInstance().moveButton(0, x, y, level + level/4);
    }
    
    public void showIcon(Icon icon, String text) {
        TouchButton.getInstance().addLabel(0, icon, text);
    }
    
    public boolean dispatchTouch(int action, int x, int y) {
        if (touchActionListener != null) {
            return touchActionListener.onTouchAction(this, action, x, y);
        }
        // With no listener set, the touch counts as handled.
        return true;
    }
    
    public void hide() {
        this.startAnimation(fadeOut);
        TouchButton.getInstance().removeButton(0);
        Log.d("TouchMulticontrol", "hide");
    }

    public boolean emulateTouch(int action, int x, int y, int strength) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            Log.d("TouchMulticontrol", "emulated down");

            handleDown(x, y, strength);            
            break;
        case MotionEvent.ACTION_MOVE:
            Log.d("TouchMulticontrol", "emulated move");

            handleMove(x, y, strength);
            break;
        case MotionEvent.ACTION_UP:
            Log.d("TouchMulticontrol", "emulated up");
            break;
        }
        // The listener's result is ignored here; emulated touches always return true.
        dispatchTouch(action, x, y);
        return true;
    }

	public void show() {
        Log.d("TouchMulticontrol", "show");
		// Visibility is set before the fade-in starts, since an invisible view would not draw the
		// animation.
		this.setVisibility(VISIBLE);
		this.startAnimation(fadeIn);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the fade-out hides the view; clearing the animation afterwards drops the held fill
		// state.
		if (animation == fadeOut)
			this.setVisibility(INVISIBLE);
		this.clearAnimation();
		this.setAnimation(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so multi-touch pointer actions match no case but are still
        // forwarded.
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            Log.d("TouchMulticontrol", "action down");
            // Real touches use a fixed strength of 50, which gives a circle size of 62.
            handleDown(x, y, 50);
            break;
        case MotionEvent.ACTION_MOVE:
            Log.d("TouchMulticontrol", "action move");
            handleMove(x, y, 50);
            break;
        case MotionEvent.ACTION_UP:
            Log.d("TouchMulticontrol", "action up");
            break;
        }
        dispatchTouch(action, x, y);
        return true;
    }
    
    public void setOnTouchActionListener(TouchActionListener listener){
        touchActionListener = listener;
    }
}
