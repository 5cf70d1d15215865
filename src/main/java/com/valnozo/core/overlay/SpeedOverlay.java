/*
 * Draws a circular speed gauge: a number centred in the tool, a units label below it, an arc and
 * needle scaled against a configurable maximum, and an optional translucent disk whose color eases
 * toward a palette entry. setSpeed stores the converted speed and, when the palette index changes,
 * starts the color animation that doColorChange steps on a Handler until the HSV color reaches its
 * target. onUpdatePreferences picks the units and scale maximum from the current profile. setSize
 * rebuilds ring width, colors and paints, and setPos places the value circle. onDraw chooses
 * between a text panel, the gauge and short message panels.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeedOverlay extends GenOverlayToolView {
    private static final String TAG = "SpeedOverlay";
    
    Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float blackBorder = 6;
    Typeface mTextFace = null;
	Typeface mSpeedFace = null;

    protected float fontSpeedSize = 23;
	protected float fontTextSize = 15;
	protected float fontUnitSize = 23;
	
	/**
	 * Multiplies the number's font size once the rounded speed has three digits, so it still fits
	 * inside the ring; speedScaleKnotsDecimal multiplies again when knots are shown with one
	 * decimal.
	 */
	final protected float speedScale100 = 0.87f;
	final protected float speedScaleKnotsDecimal = 0.9f;
	
	int speedTextSize = 23;
    
	protected int strokeWidth = 1;
	
	// speed scale
	protected int clrSpeedEdge;
	protected int clrTotalSpeed;	// light grey
	protected int clrCurrSpeed;
	protected int clrMaxSpeed;		// darker red
	protected int clrSpeedUnits;
	
	protected int clrSpeedRingNorm;		// white
	protected int clrSpeedRingEdge;		// green
	protected int clrSpeedRingAlarm;	// orange
	
	/**
	 * Scale maximum per unit system, overwritten from the profile by onUpdatePreferences, which
	 * copies the one matching mSpeedUnits into maxScaleSpeed.
	 */
	private int maxScaleSpeedKm = 240; 	// now it is a max speed on speedometer scale
	private int maxScaleSpeedMile = 150;
	private int maxScaleSpeedKnots = 130;
	
	private int speed = 0;
	private float speedF = 0f;
	
	private Handler updateHandler = new Handler();
	/**
	 * Asks the parent OverlayView to redraw, then removes any further queued copies of itself, so
	 * several posts collapse into one redraw.
	 */
	Runnable updateView = new Runnable()	{			
		@Override
		public void run() {
			((OverlayView)getParent()).invalidate4JB();
			updateHandler.removeCallbacks(updateView);
		}
	};
	
	private float hudCircleStrokeWidth = 1;
	PointF ptSpeed1 = new PointF();	
	PointF ptSpeed2 = new PointF();
	private int clrSpeedHUD = Color.WHITE;
	float speedRingWidth = dashRadius * 0.1f;
	protected int clrUI = Color.WHITE;

	
	// blicking colors
	private int currColor = 0;
	private int trgColor = 0;
	private int currColorIndex = 0;
	float[] hsvCurr = {0, 0, 0};
	float[] hsvTrg = {0, 0, 0};

	/**
	 * Index 0 has zero alpha, so choosing it fades the fill disk out; setSpeed accepts only
	 * indices inside this array.
	 */
	private int[] clrPaletta = { Color.argb(0, 0, 0, 0), // no color
										Color.argb(0xFF, 0x00, 0xDC, 0x00), // safety color
										Color.argb(0xFF, 0xFF, 0x32, 0x00) // alert color
									};
		
	/**
	 * Delay between animation steps; each step halves the remaining gap in hue, saturation, value
	 * and alpha.
	 */
	private static long animPeriod = 100;
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	private int currAlpha	= 0;
	private int trgAlpha	= 0;
	private Handler mColorHandler = new Handler();
	private Runnable doColorChange = new Runnable() {      
		@Override
		public void run() {
			// Halving uses integer division for alpha. For example, going from 0 to 255 gives 127,
			// 191, 223, 239, 247, 251, 253, 254 and then stalls at 254, which is why the finish
			// branch snaps alpha to the target.
			if (!isSameColors(currColor, trgColor) && !onPause) {
				hsvCurr[0] += (hsvTrg[0] - hsvCurr[0])/2;
				hsvCurr[1] += (hsvTrg[1] - hsvCurr[1])/2;
				hsvCurr[2] += (hsvTrg[2] - hsvCurr[2])/2;
				currColor = Color.HSVToColor(hsvCurr);
				currAlpha += (trgAlpha-currAlpha)/2;
				// Keeps the value a valid Paint alpha.
				if (currAlpha > 255) currAlpha = 255;
				
				// The comparison ignores alpha, so the RGB match ends the loop and alpha is forced
				// to its target here.
				if (isSameColors(currColor, trgColor)) {
					currAlpha = trgAlpha;
					mColorHandler.removeCallbacks(this);
					animationRuns.set(false);					
				} else {
					mColorHandler.postDelayed(this, animPeriod);
				}
			} else {
				synchronized (animationRuns) {
					mColorHandler.removeCallbacks(this);
					currColor = trgColor;
					currAlpha = trgAlpha;
					animationRuns.set(false);
				}
			}
			
			// In mIsJB mode the parent OverlayView is invalidated as well as this view.
			if (mIsJB) {
				((OverlayView)getParent()).invalidate4JB();
				invalidate();
			} else {
				invalidate();
			}
		} 
	};
	
	/**
	 * getAndSet lets only one runnable chain exist at a time. A chain that is already running
	 * picks up new targets on its next step, because it reads trgColor and hsvTrg afresh each
	 * time.
	 */
	private void beginColorChange() {
		// if animation is not started yet, start it with no delay
		synchronized (this) {
			if (!animationRuns.getAndSet(true)) {
				mColorHandler.removeCallbacks(doColorChange);
				mColorHandler.postDelayed(doColorChange, 0); 
			}
		}
	}

	private int mSpeedUnits = 0;
	
	private boolean showFloatSpeedNavi = false;

	String strSpeedUnits = "km/h";
	private float maxScaleSpeed = 240;

	
	/**
	 * Sets up the ring and text paints and switches the view to a software layer and the drawing
	 * cache.
	 */
	public SpeedOverlay(Context ctx) {
		super(ctx);
		mContext = ctx;
		
		proVersion = Utils.isPro(mContext, "speedometerpro");
		
		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*onePix);

		textPaint.setColor(0xFF000000);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48);
		
		// 1: View.LAYER_TYPE_SOFTWARE
		ApiFeatures.getInstance().getAdapter().setLayerType(this, 1);

		setDrawingCacheEnabled(true);
	}
	
	/**
	 * Draws the arc first, then the number, offset down by a third of its size to sit near the
	 * centre. For example, with fontSpeedSize 39 and speed 120 the size becomes 39 × 0.87 ≈ 33.9,
	 * and decimal knots take it to about 30.5. The units label uses a third of that final size and
	 * sits ptSize/2 above the ring's bottom edge. When dataRelable is false, dashes are drawn
	 * instead of the number.
	 */
	private void drawSpeed(Canvas canvas, int radius) {
		drawAdvanced(canvas);
		float ptSize = fontSpeedSize;
		if (dataRelable) {
			if (speed>=100)
				ptSize *= speedScale100;
			speedPaint.setTextSize(ptSize);
			String speedString;
			// The 0.9 factor shrinks the number and also moves the baseline and shrinks the
			// units label.
			if (mSpeedUnits == 2 && showFloatSpeedNavi) {
				ptSize *= speedScaleKnotsDecimal;
				speedPaint.setTextSize(ptSize);
				speedString = String.format(Locale.US, "%.1f", speedF);
			} else
				speedString = String.valueOf(speed);

			canvas.drawText(speedString, cx, cy + ptSize / 3f, speedPaint);
			
		} else {
			speedPaint.setTextSize(ptSize);
			canvas.drawText("---", cx, cy + ptSize / 3f, speedPaint);
		}	
		
		textPaint.setColor(clrSpeedHUD);
		textPaint.setTextSize(ptSize/3);
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(strSpeedUnits, cx, cy + radius - ptSize/2 , textPaint);
	}
	
	/**
	 * Compares only the red, green and blue channels.
	 */
	private boolean isSameColors(int color1, int color2) {
		if ((Color.red(color1) == Color.red(color2)) && 
			(Color.green(color1) == Color.green(color2)) && 
			(Color.blue(color1) == Color.blue(color2)))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Records the index so setSpeed skips repeats, converts the palette color to HSV for the
	 * animation, and starts it.
	 */
	private void setScaleColor(int index) {
		currColorIndex = index;
		trgColor = clrPaletta[index];
		trgAlpha = Color.alpha(trgColor);
		Color.colorToHSV(trgColor, hsvTrg);
		
		beginColorChange();
	}
	


	/**
	 * Android measures angles clockwise from three o'clock, so the arc starts at the lower left
	 * (135°) and sweeps 270 × speed / maxScaleSpeed. For example, 120 of 240 sweeps 135° and ends
	 * pointing straight up. The fill disk is drawn at half of currAlpha, so 255 gives 127.
	 */
	protected void drawAdvanced(Canvas canvas) {
		float clipRatio = speed/maxScaleSpeed;
		if (currAlpha != 0) {
			ringPaint.setColor(currColor);
			ringPaint.setAlpha(currAlpha/2);
			ringPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, dashRadius, ringPaint);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setAlpha(255);
		}

		ringPaint.setColor(clrSpeedHUD);
		ringPaint.setStrokeWidth(speedRingWidth);
		float HUDClipAngle = 270 * clipRatio;
		canvas.drawArc(rcValueCircle, 135, HUDClipAngle, false, ringPaint);	
	
		// draw HUD end needle
		float clipRadius = rcValueCircle.width()/2;
		float spdRingWidthOffs = clipRadius + (speedRingWidth)/2;
		ptSpeed1.x = (float) (spdRingWidthOffs*Math.cos(Math.toRadians(135+HUDClipAngle))) + rcValueCircle.centerX();
		ptSpeed1.y = (float) (spdRingWidthOffs*Math.sin(Math.toRadians(135+HUDClipAngle))) + rcValueCircle.centerY();
		ptSpeed2.x = (float) (clipRadius*0.8f*Math.cos(Math.toRadians(135+HUDClipAngle))) + rcValueCircle.centerX();
		ptSpeed2.y = (float) (clipRadius*0.8f*Math.sin(Math.toRadians(135+HUDClipAngle))) + rcValueCircle.centerY();
		canvas.drawLine(ptSpeed1.x, ptSpeed1.y, ptSpeed2.x, ptSpeed2.y, ringPaint);
	}

	/**
	 * Resetting currColor only while the disk is invisible keeps an animation in progress from
	 * jumping.
	 */
	protected void initColors(Resources res) {	
		
		clrCurrSpeed	= Color.WHITE;
		clrMaxSpeed 	= Color.rgb(200, 50, 0);
		clrTotalSpeed 	= Color.argb(128, 220, 220, 220);
		clrSpeedEdge 	= Color.rgb(250, 0, 0);
		clrSpeedRingNorm = clrUI;
		clrSpeedRingEdge = Color.rgb(0, 220, 0);
		clrSpeedRingAlarm = Color.rgb(255, 50, 0);
		// Resets the fill color on setSize only while no fill is shown, so a resize keeps any
		// color reached by the animation.
		if (currAlpha == 0)
			currColor = clrSpeedRingNorm;
	}
	
	/**
	 * Font sizes follow the smaller tool side. For example, 200×160 gives text 24, speed 62.4 and
	 * unit 8. The typefaces are created once and then reused.
	 */
	protected void initGraphics(Resources res) {		
		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*onePix);

		if (mTextFace == null) 				
			mTextFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);

		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSkewX(-0.1f);
		fontTextSize = Math.min(toolWidth, toolHeight) * 0.15f;
		fontSpeedSize = Math.min(toolWidth, toolHeight) * 0.39f;
		textPaint.setTextSize(fontSpeedSize);
		fontUnitSize = Math.min(toolWidth, toolHeight) * 0.05f;
		
		if (mSpeedFace == null)
			mSpeedFace  = Typeface.create("sans", Typeface.ITALIC);
		
		speedPaint.setSubpixelText(true);
		speedPaint.setColor(0xFFFFFFFF);
		speedPaint.setTypeface(mSpeedFace);
		speedPaint.setTextSize(speedTextSize * onePix);
		speedPaint.setTextSkewX(-0.1f);
		speedPaint.setFakeBoldText(true);
		speedPaint.setStyle(Paint.Style.FILL);
		speedPaint.setTextAlign(Paint.Align.CENTER);
	}
    
	@Override
	protected void onDraw(Canvas canvas) {	
		if (drawingBlocked)
			return;
		
		super.onDraw(canvas);
		
		// Half the smaller side, so the gauge fits a non-square tool.
		int radius = Math.min(toolWidth/2, toolHeight/2);
		float roundRectWidth = radius - blackBorder * onePix / 2;

		// Mode 1 draws only a "SPEED" heading and the multiline mText, then restores the speed
		// font size on textPaint.
		if (this.mMode == 1){
			float hSpeed_2 = fontTextSize / 2; 
			int startY = (int)(hSpeed_2 / 2);
			int textY = cy + startY;
			float textseperator = (float)(fontTextSize * 1.5);
			textPaint.setTextSize(fontTextSize);
			drawSimpleTextLine(canvas, cx,  textseperator, "SPEED", 255, textPaint, Color.rgb(255, 152, 0));
			textPaint.setTextSize(fontTextSize);
			drawMultilineText(canvas, cx, textY, (int)(roundRectWidth * 2), mText, textPaint);
			textPaint.setTextSize(fontSpeedSize);
			return;
		}
		

		// onUpdatePreferences always sets clrAlt to 42, so after it runs this branch draws the
		// gauge directly.
		if (clrAlt == (long)42) {
			drawSpeed(canvas, radius);
			return;
		}
		
		float hSpeed_2 = fontSpeedSize / 2; 
		int startY = (int)(hSpeed_2 / 2);
		if (clrAlt == 0) {
			// no pro version
			speedPaint.setTextSize(hSpeed_2);
			canvas.drawText("Pro", cx, cy + startY - hSpeed_2 , speedPaint);
			canvas.drawText("version", cx, cy + startY , speedPaint);
			canvas.drawText("only", cx, cy + startY + hSpeed_2 , speedPaint);
		} else if (clrAlt > 0 && warningCounter > 0) {
			warningCounter--;
			String amount = Long.toString(clrAlt);
			speedPaint.setTextSize(hSpeed_2);
			canvas.drawText(amount, cx, cy + startY - hSpeed_2 , speedPaint);
			canvas.drawText("days", cx, cy + startY , speedPaint);
			canvas.drawText("left", cx, cy + startY + hSpeed_2 , speedPaint);
		} else {
			drawSpeed(canvas, radius);
		}
	}

	@Override
	public void setSize(int width, int height) {
		// super must run first, so that dashRadius and the tool size are current before the ring
		// width and fonts derive from them.
		super.setSize(width, height);
		speedRingWidth = dashRadius * 0.1f;
		
		Resources res = getResources(); 
		initColors(res);
		initGraphics(res);
	}
	
	@Override
	public void setPos(int _cx, int _cy) {
		cx = _cx;
		cy = _cy;
		
		// Insets the value circle by two density-scaled pixels on each side, so the arc stroke
		// stays inside the dash radius.
		int delta = (int)(2 * onePix);

		rcValueCircle.set(cx-dashRadius + delta, cy-dashRadius + delta, 
				cx+dashRadius - 1 - delta, cy+dashRadius - 1 - delta);
	}
	
	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		
		clrAlt = (long)42;

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			String val = prefs.getString("PREF_SPEED_UNITS", "1");
			// parseInt throws NumberFormatException if a stored value is not numeric. An unset
			// unit preference defaults to "1", which selects miles.
			mSpeedUnits = Integer.parseInt(val);		
	
			val = prefs.getString("PREF_MAX_SPEED_KMH", "260");
			maxScaleSpeedKm = Integer.parseInt(val);
			val = prefs.getString("PREF_MAX_SPEED_MPH", "150");
			maxScaleSpeedMile = Integer.parseInt(val);
			val = prefs.getString("PREF_MAX_SPEED_KNOTS", "130");
			maxScaleSpeedKnots = Integer.parseInt(val);
			
			showFloatSpeedNavi = false;
	
			// 1 means miles, 2 means knots, and any other value means km/h. Decimal display is
			// possible only with knots.
			switch (mSpeedUnits) {
			case 1:
				strSpeedUnits = getResources().getString(R.string.speed_units_ml);
				maxScaleSpeed = maxScaleSpeedMile;
				break;
			case 2:
				strSpeedUnits = getResources().getString(R.string.speed_units_knots);
				maxScaleSpeed = maxScaleSpeedKnots;
				boolean showFloatSpeedInPositionDisplay = prefs.getBoolean("PREF_KNOTS_DECIMAL", false);
				if (showFloatSpeedInPositionDisplay)
					showFloatSpeedNavi = true;
				break;
			default:
				strSpeedUnits = getResources().getString(R.string.speed_units_km);
				maxScaleSpeed = maxScaleSpeedKm;
			}
		}
	}
	
	/**
	 * Ends the fade at once with the target alpha, but leaves currColor where the animation
	 * stopped.
	 */
	public void stopAnimation() {
		currAlpha	= trgAlpha;
		mColorHandler.removeCallbacks(doColorChange);
		animationRuns.set(false);

	}

	public void setSpeed(float speed, int currColorIndex, boolean isJB) {
		mIsJB = isJB;
		// Rounds half up and then takes the absolute value. For example, 35.5 becomes 36, and -2.7
		// gives floor(-2.2) = -3, which becomes 3. speedF keeps the unrounded magnitude for
		// decimal knots.
		this.speed = (int) Math.abs(Math.floor(mSpeedCoeff * (speed)+ 0.5));
		this.speedF = (float) Math.abs(mSpeedCoeff * (speed));
		// Out-of-range indices are ignored, and an unchanged index does not restart the animation.
		if (currColorIndex >= 0 && currColorIndex < clrPaletta.length)
			if (this.currColorIndex != currColorIndex) 
				setScaleColor(currColorIndex);
		intInvalidate();
	}

}
