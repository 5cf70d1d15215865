/*
 * Draws a small round speedometer: a translucent disc with a white rim, a tinted inner disc, a
 * 270° arc and a needle scaled to speed over 240, the speed number, and a unit label. The host
 * places and sizes it with setPos and setSize; setSize also builds the colors, paints and font
 * sizes. The host then feeds values through setSpeed. A color index passed to setSpeed starts a
 * Handler-driven animation that eases the inner tint toward one of three palette colors.
 * onUpdatePreferences reads the speed units and sets clrAlt, and clrAlt decides whether onDraw
 * shows the gauge, a Pro-only notice or a days-left notice.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.lib.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmallSpeedView extends View {
	
	private static final String TAG = "SmallSpeedView";
	
	/**
	 * Delay in milliseconds between animation steps posted to mColorHandler.
	 */
	private static long animPeriod = 100; 
	
	// local paints
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	    
	Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	
	float onePix = 1.f;
	float blackBorder = 6.f;
	
	Typeface mTextFace = null;
	Typeface mSpeedFace = null;
	
	// font UI parameters
	protected float fontSpeedSize = 23;
	protected float fontUnitSize = 23;
	int speedTextSize = 23;
	protected float speedScale100 = 0.87f; 
    protected int strokeWidth = 1;
    
    private boolean proVersion = false;
	
	private int speed = 0;
	
	// HUD speedometer coordinates
	private float hudCircleStrokeWidth = 1;
	PointF ptSpeed1 = new PointF();
	PointF ptSpeed2 = new PointF();
	RectF rcHudSpeedoInt = new RectF();	
	
	private int clrSpeedHUD = 0xFFFFFFFF;
	
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private int cx = 0;
	private int cy = 0;
	private int toolWidth = 0;
	private int toolHeight = 0;
	private int dashRadius = 1;
	
	protected int alphaBackground = 128;
	protected int clrBackground = Color.BLACK;
	protected int clrUI = 0xFFFFFFFF;
	
	protected int clrSpeedUnits, clrCurrSpeed, clrMaxSpeed, clrTotalSpeed;
	protected int clrSpeedEdge, clrSpeedRingNorm, clrSpeedRingEdge, clrSpeedRingAlarm;
	
	private int currColor = 0, trgColor = 0;
	// trial state: 42 means normal display, otherwise the number of trial days left
	private long clrAlt = 0;
	private int currColorIndex = 0;
	float[] hsvCurr = {0,0,0};
	float[] hsvTrg = {0,0,0};
	/**
	 * Indexed by the colorIndex given to setSpeed. Index 0 has alpha 0, so easing to it fades the
	 * inner disc out until drawAdvanced stops drawing it.
	 */
	private int[] clrPaletta = {Color.argb(0, 0, 0, 0), Color.argb(255, 0, 220, 0), Color.argb(255, 255, 50, 0)};
	private AtomicBoolean animationRuns = new AtomicBoolean(false);

	
	private int currAlpha = 0, trgAlpha = 0;
	private Handler mColorHandler = new Handler();
	/**
	 * Each run moves the current color halfway toward the target and reposts itself until the RGB
	 * values match. It reads trgColor on every step, so a new target set in the middle of an
	 * animation is picked up without another post.
	 */
	private Runnable doColorChange = new Runnable() {
		@Override
		public void run() {
			// slide to target color
			if (!isSameColors(currColor, trgColor) && !onPause) {
				// Halving the HSV distance on each step gives an ease-out curve. A hue going from
				// 0 to 120 passes 60, 90, 105 and so on, until rounding in HSVToColor makes the
				// RGB values equal.
				hsvCurr[0] = hsvCurr[0] + (hsvTrg[0] - hsvCurr[0])/2;
				hsvCurr[1] = hsvCurr[1] + (hsvTrg[1] - hsvCurr[1])/2;
				hsvCurr[2] = hsvCurr[2] + (hsvTrg[2] - hsvCurr[2])/2;
				
				currColor = Color.HSVToColor(hsvCurr);
				// Integer halving can stall short of the target. Going from 0 to 255, alpha runs
				// 127, 191, 223, 239, 247, 251, 253, 254 and then stays at 254, because
				// (255-254)/2 is 0. The end-of-animation branch therefore assigns trgAlpha
				// directly.
				currAlpha = currAlpha + (trgAlpha - currAlpha)/2;
				if (currAlpha > 255) currAlpha = 255;
				if (isSameColors(currColor, trgColor)) {
					currAlpha = trgAlpha;
					mColorHandler.removeCallbacks(this);
					Log.d(TAG, "end animation");
					animationRuns.set(false);
				} else {					
					mColorHandler.postDelayed(this, animPeriod);
				}
			} else { 
				// Reached when the colors already match or the view is paused. It snaps to the
				// target and clears the running flag, so a later beginColorChange can post again.
				synchronized (animationRuns) {
					mColorHandler.removeCallbacks(this);
					currColor = trgColor;
					currAlpha = trgAlpha;
					animationRuns.set(false);
				}
			}
			
			invalidate();
		}
	};
	
	/**
	 * When set, the next animation step jumps straight to the target color and ends the animation
	 * instead of rescheduling.
	 */
	public boolean onPause = false;
	
	private int mSpeedUnits = 0;	
	String strSpeedUnits = "km/h";
	
	private boolean drawBlocked = false;
	
	Context mContext;
	
	private boolean warningText = false;
	private int warningCounter = 0;
	
	public SmallSpeedView(Context context)		
	{
	    super(context);
	    
	    mContext = context;
	    
	    proVersion = Utils.isPro(mContext, "speedometerpro");

		ringPaint.setColor(Color.WHITE);
	    ringPaint.setStyle(Paint.Style.FILL);
	    
	    textPaint.setColor(Color.BLACK);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setTextSize(48);
	    
	    Resources r = context.getResources();
		onePix = r.getDimension(R.dimen.one_pixel);
	}
	
	public void setSpeed(int speed, int colorIndex) {		
		this.speed = speed;
		
		// Only indices 0 to 2 that differ from the current one start a color change. Any other
		// value just updates the number.
		if (colorIndex >= 0 && colorIndex < 3 && currColorIndex != colorIndex) {
			setScaleColor(colorIndex);
		}
				
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!drawBlocked) {
	    ringPaint.setColor(clrBackground);
	    ringPaint.setAlpha(alphaBackground);
	    ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    ringPaint.setStrokeWidth(blackBorder * onePix);
	    int radius = Math.min(toolWidth/2, toolHeight/2);
	    canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth()/2, ringPaint);
	    
	    ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(1 * onePix);
		ringPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius - blackBorder * onePix/2, ringPaint);
		
		if (clrAlt == 42) {
			drawSpeed(canvas, radius);
		}  
		else {
			// For example, a 200-pixel tool gives fontSpeedSize 78, so fSize is 39 and yOff is 19.
			// The three notice lines then sit at cy-20, cy+19 and cy+58.
			float fSize = fontSpeedSize/2; 
			int yOff = (int)(fSize / 2); 
			int dY = cy + yOff;
			

			// clrAlt starts at 0 and stays 0 until onUpdatePreferences assigns it, so the Pro-only
			// notice is what shows until then. A trial with under one day left also sets it to 0.
			if (clrAlt == 0) {
				speedPaint.setTextSize(fSize);
				canvas.drawText("Pro", cx, dY - fSize, speedPaint);
				canvas.drawText("version", cx, dY, speedPaint);
				canvas.drawText("only", cx, dY + fSize, speedPaint);
				
			}
			else if (clrAlt > 0 && warningCounter > 0) {				
				warningCounter--;
				speedPaint.setTextSize(fSize);
				canvas.drawText(Long.toString(clrAlt), cx, dY - fSize, speedPaint);
				canvas.drawText("days", cx, dY, speedPaint);
				canvas.drawText("left", cx, dY + fSize, speedPaint);
			} else {
				drawSpeed(canvas, radius);				
			}
		}
		}
	}
	
	private void drawSpeed(Canvas canvas, int radius) {
		drawAdvanced(canvas);
		
		float nTextSize = fontSpeedSize;
		// Three-digit speeds are shrunk so they fit inside the ring; at fontSpeedSize 78 this
		// gives about 67.9. Dropping the baseline by a third of the size roughly centres the
		// digits on cy.
		if (speed >= 100) nTextSize *= speedScale100;
		speedPaint.setTextSize(nTextSize);
		canvas.drawText(String.valueOf(speed), cx, cy  + nTextSize/3, speedPaint);	
		
		textPaint.setColor(clrSpeedHUD);
		textPaint.setTextSize(nTextSize/3);
		textPaint.setTextAlign(Paint.Align.CENTER); 
		canvas.drawText(strSpeedUnits, cx, cy + radius - nTextSize/3, textPaint);	
	}
	
	protected void drawAdvanced(Canvas canvas) {
		// The arc runs clockwise from 135°, the lower left, over 270°. So 240 fills it, and 120
		// gives a sweep of 135 that ends at 270°, straight up.
		float speedVal = speed / 240.f;
		
		if (currAlpha != 0) {
			ringPaint.setColor(currColor);
			// The tint disc is drawn at half the animated alpha, so even a fully opaque palette
			// color stays translucent. Alpha is reset to 255 afterwards because the arc and needle
			// reuse ringPaint.
			ringPaint.setAlpha(currAlpha/2);
			ringPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, dashRadius, ringPaint);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setAlpha(255);			
		}
		
		// draw ring
		ringPaint.setColor(clrSpeedHUD);
		// The ring is one tenth of dashRadius wide. With dashRadius 88, the stroke is 8.8 pixels.
		float speedRingWidth = dashRadius * 0.1f;
		ringPaint.setStrokeWidth(speedRingWidth);
		final float arcSize = 270, arcStart = 135;
		canvas.drawArc(rcHudSpeedoInt, arcStart, arcSize * speedVal, false, ringPaint);
		
		float radInt = (float)rcHudSpeedoInt.width()/2;
		// radExt is the outer edge of the arc stroke. The needle runs from there inward to 80% of
		// the arc radius, along the angle where the arc ends.
		float radExt = radInt + speedRingWidth/2;
		
		float angle = arcStart + arcSize * speedVal;
		ptSpeed1.x = (float)(radExt * Math.cos(Math.toRadians(angle))) + rcHudSpeedoInt.centerX();
		ptSpeed1.y = (float)(radExt * Math.sin(Math.toRadians(angle))) + rcHudSpeedoInt.centerY();
		ptSpeed2.x = (float)(radInt * 0.8f * Math.cos(Math.toRadians(angle))) + rcHudSpeedoInt.centerX();
		ptSpeed2.y = (float)(radInt * 0.8f * Math.sin(Math.toRadians(angle))) + rcHudSpeedoInt.centerY();
		
		canvas.drawLine(ptSpeed1.x, ptSpeed1.y, ptSpeed2.x, ptSpeed2.y, ringPaint);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);		
	}		
	
	public void setSize(int width, int height) {
		toolWidth = width;
		toolHeight = height;		
		
		if (toolWidth > 0 && toolHeight > 0) {		
			// For example, a 200 by 200 tool with onePix 2 gives 100 - 6*2 = 88. The arc rectangle
			// is then inset by a 4-pixel gap. Both setSize and setPos rebuild this rectangle, so
			// calling them in either order ends with the right bounds.
			dashRadius = (int)(Math.min(toolWidth, toolHeight) / 2 - blackBorder * onePix);		
			int gap = (int)(2 * onePix);
			rcHudSpeedoInt.set(cx - dashRadius + gap, cy -dashRadius + gap, cx + dashRadius - 1 - gap, cy + dashRadius - 1 - gap);		

			Resources r = getResources();		
			// Colors and paints are only built once both sizes are positive. Before that, fonts
			// keep their default sizes.
			initColors(r);  
			initGraphics(r);	
		}
	}
	
	public void setPos(int x, int y) {
		cx = x;
		cy = y;
		
		int gap = (int)(2 * onePix);
		rcHudSpeedoInt.set(cx - dashRadius + gap, cy -dashRadius + gap, cx + dashRadius - 1 - gap, cy + dashRadius - 1 - gap);		
	}
    
    protected void initColors(Resources r) {
		clrCurrSpeed = Color.WHITE;
		clrMaxSpeed = Color.rgb(200, 50, 0);
		clrTotalSpeed = Color.argb(128, 220, 220, 220);
		clrSpeedEdge = Color.rgb(250, 0, 0);
		clrSpeedRingNorm = clrUI;
		clrSpeedRingEdge = Color.rgb(0, 220, 0);
		clrSpeedRingAlarm = Color.rgb(255, 50, 0); 
		currColor = clrSpeedRingNorm;
	}
    
    protected void initGraphics(Resources r) {
		ringPaint.setColor(Color.WHITE);
	    ringPaint.setStyle(Paint.Style.STROKE);
	    ringPaint.setStrokeWidth(2 * onePix);
	    
	    // The typefaces are created once and then reused on later setSize calls.
	    if (mTextFace == null) mTextFace = Typeface.create("sans", Typeface.BOLD);
	    textPaint.setTypeface(mTextFace);
	    textPaint.setSubpixelText(true);
	    textPaint.setColor(Color.WHITE);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setTextSkewX(-0.1f);
	    // Fonts scale with the smaller side: a 200-pixel tool gives speed text 78 and unit text
	    // 10.
	    fontSpeedSize = Math.min(toolWidth, toolHeight) * 0.39f;
	    textPaint.setTextSize(fontSpeedSize);
	    fontUnitSize = Math.min(toolWidth, toolHeight) * 0.05f;
	    
	    if (mSpeedFace == null) mSpeedFace = Typeface.create("sans", Typeface.ITALIC);
	    speedPaint.setSubpixelText(true);
	    speedPaint.setColor(Color.WHITE);
	    speedPaint.setTypeface(mSpeedFace);
	    speedPaint.setTextSize(speedTextSize * onePix);
	    speedPaint.setTextSkewX(-0.1f);
	    speedPaint.setFakeBoldText(true);
	    speedPaint.setStyle(Paint.Style.FILL);
	    speedPaint.setTextAlign(Paint.Align.CENTER);
	}
    
    private void setScaleColor(int index) {
		// set target index
		currColorIndex = index;
		// get RGB color
		int color = clrPaletta[index];
		trgColor = color;
		trgAlpha = Color.alpha(color);
		
		// convert to HSV color space
		Color.colorToHSV(color, hsvTrg);
		
		beginColorChange(); 
	}

	private synchronized void beginColorChange() {
		// getAndSet lets only the first caller post the runnable. While one animation runs, later
		// target changes are picked up by the loop already running instead of starting a second
		// one.
		if (!animationRuns.getAndSet(true)) {
			mColorHandler.removeCallbacks(doColorChange);
			mColorHandler.postDelayed(doColorChange, 0);
		}
	}
	private boolean isSameColors(int clr1, int clr2) {
		// Alpha is ignored, so the animation can end while alpha still differs; the caller sets
		// alpha itself when that happens.
		return Color.red(clr1) == Color.red(clr2) 	&& 
			   Color.green(clr1) == Color.green(clr2) && 
			   Color.blue(clr1) == Color.blue(clr2);
	}
	
	public void onUpdatePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (pref != null) 
		{
			// The unit is stored as a string and parsed, so a non-numeric value throws
			// NumberFormatException. "1" selects miles, "2" selects knots, and any other number
			// selects km.
			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
			switch (mSpeedUnits) {
				case 1:
					strSpeedUnits = getResources().getString(R.string.speed_units_ml);
					break;
				case 2:
					strSpeedUnits = getResources().getString(R.string.speed_units_knots);
					break;
				default:
					strSpeedUnits = getResources().getString(R.string.speed_units_km);
					break;
			}
			
			if (!proVersion) {
				long lastUsingTime = pref.getLong("PREF_TIMED_VAL_0", 0);	
				
				// On first use the current time is written synchronously with commit and the
				// normal gauge is shown. Later calls measure the elapsed time against that stored
				// value.
				if (lastUsingTime == 0) {
					SharedPreferences.Editor edit = pref.edit();
					if (edit != null) {
						edit.putLong("PREF_TIMED_VAL_0", System.currentTimeMillis());
						edit.commit();
					}
					clrAlt = 42;
				} else {
					long deltaT = System.currentTimeMillis() - lastUsingTime;	
					// Fourteen days is 1,209,600,000 ms, which fits in an int before it is widened
					// to long.
					final long TRIAL_PERIOD = 14 *  24 * 60 * 60 * 1000;
					final long oneDay = 24 * 60 * 60 * 1000;
					if (deltaT < TRIAL_PERIOD) {
						// Integer division rounds down. At 11 days elapsed, 3 full days remain, so
						// clrAlt becomes 3. At 10 days elapsed, 4 days remain and the display
						// stays normal. Once the period has passed, clrAlt keeps whatever value it
						// held before.
						long days = (TRIAL_PERIOD - deltaT)/oneDay;
						if (days > 3) {
							
							clrAlt = 42;
						} else {
							clrAlt = days;
						}
					}
				}
			} else {
				clrAlt = 42;
			}
		}
	}
	
	/**
	 * While blocked, onDraw draws nothing.
	 */
	public void blockDrawing(boolean block) {
		drawBlocked = block;
	}
	
	/**
	 * This cancels pending steps and clears the flag so a later color index can start fresh.
	 * currColor stays wherever the animation had reached.
	 */
	public void stopAnimation() {
		currAlpha = trgAlpha;
		mColorHandler.removeCallbacks(doColorChange);
		animationRuns.set(false);
	}	
	
	public void showWarning() {
		warningText  = true;
		// With clrAlt in the trial range, the days-left notice replaces the gauge for the next
		// three onDraw calls.
		warningCounter = 3;
		
	}
}
