package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.valnozo.core.tools.BatteryMonitor;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassOverlay extends GenOverlayToolView {

	private static final String TAG = "CompassOverlay";
			
	protected int clrSpeedUnits;

	// objects for practical use
	// Paint objects used for ring and text
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint arrowPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint arrowPaintNorth = new Paint(Paint.ANTI_ALIAS_FLAG);

	// text face for items
	Typeface mTextFace = null;	
	Typeface mSpeedFace = null;
	
	// fonts size for different elements
	protected float fontValueSize = 23;	
	protected float fontTextSize = 15;	
	protected float fontUnitSize = 23;
	
	int speedTextSize = 23;
	
	protected int strokeWidth = 1;
	
	private int bearing = 0;
	private int north = 0;

	/** Animation fields */
	private static final long animPeriod = 50;
	private AtomicBoolean animationRuns = new AtomicBoolean(false);

	private Handler mBearingHandler = new Handler();
	/**
	 * Animates north toward bearing along the shorter way around the circle, one step per
	 * animPeriod.
	 */
	private Runnable doBearingChange = new Runnable() {
		@Override
		public void run() {
			if (north != bearing && !onPause) {
				float da = (float)(bearing - north);
				float dir = 1; // direction of change - sign
				// dir - is a value we are going to add every time
				if (bearing > north && da > 180) dir = -1;
				if (bearing < north && Math.abs(da) < 180) dir = -1; 

				float step = 0.3f;
				// Reduces the gap to the shorter arc, 0 to 180. Gaps over 3 degrees close by a
				// fifth per tick. Example: north 10, bearing 350 gives dir -1, gap 20, step 4,
				// north 6.
				if (Math.abs(da) > 180) da = (360 - Math.abs(da));
				else da = Math.abs(da);
				if (da > 3.0f) step = da/5.0f;
				if (step < 1.0f) step = 1.0f; // north is an int, so each tick moves at least one degree
				step = step * dir; // we can change value in both directions!
				// north is an int, so the step's fractional part is dropped: 10 + 4.5 gives 14.
				north += step; // now step is declared positive or negative
								
			    // Keeps north in 0..359 after crossing north in either direction.
			    if (north >= 360) {
			    	// cross north from the left side
			    	north = north - 360;
			    } 			    
			    if (north < 0) {
			    	// cross north from the right side
			    	north = north + 360;
			    } 
				 				
			    // Within one degree, north snaps to bearing and the chain stops. Otherwise it
			    // reposts itself.
			    if (Math.abs(bearing - north) <= 1) {
			    	// no need to run handler again
			    	north = bearing;
			    	mBearingHandler.removeCallbacks(this);
			    	animationRuns.set(false);
			    } else {
			    	mBearingHandler.postDelayed(this, animPeriod);    	
			    }
			} else {
				// Reached when paused or already aligned. Clearing the flag lets the next
				// setBearing start a new chain.
				synchronized (animationRuns) {
			    	mBearingHandler.removeCallbacks(this);
			    	north = bearing;
			    	animationRuns.set(false);
				}
			}
			// On the mIsJB path the parent overlay is also invalidated through invalidate4JB.
			if (mIsJB) {
				((OverlayView)getParent()).invalidate4JB();
				invalidate();
			} else {
				invalidate();
			}
		}
	};
	
	protected int alphaBackground = 128;	
	protected int clrBackground = 0xff000000;
	protected int clrUI = 0xffffffff;
	protected float circleRadius = 3f;

	private String strDegreeSign = "°";
	protected String[] sDirections = { 	
			"N", 
			"NNE", 
			"NE", 
			"ENE",  
			"E", 
			"ESE", 
			"SE", 
			"SSE",     
			"S", 
			"SSW",    
			"SW",   
			"WSW", 	
			"W", 
			"WNW", 
			"NW", 
			"NNW"
			};	


	Matrix mtxGauge = new Matrix();
	Path pathArrow = new Path();
	Path pathRing2 = new Path();
	protected float[] arrowPoints = new float[6];
	
	public CompassOverlay(Context context) {
		super(context);

		mContext = context;
		proVersion = Utils.isPro(mContext, "speedometerpro");

		// Create objects for paint surface
		// Border ring Paint
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);
		
		// Setting for Text Paint
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint.setTextSize(48.0f);
		
		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);			

		setDrawingCacheEnabled(true);		

	}

	/**
	 * Method to init colors
	 */
	protected void initColors(Resources res) {
		
	}

	/**
	 * Method to init graphics elements
	 */
	protected void initGraphics(Resources res) {
		// Create objects for paint surface
		// Border ring Paint
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f * onePix);
		
		if (mTextFace == null) mTextFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// font sizes are fractions of the smaller tool side
		fontTextSize = Math.min(toolWidth, toolHeight) * 0.15f;
		fontValueSize = Math.min(toolWidth, toolHeight) * 0.23f;
			
		textPaint.setTextSize(fontValueSize);

		fontUnitSize = Math.min(toolWidth, toolHeight) * 0.05f;
		
		if (mSpeedFace == null) mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		valuePaint.setSubpixelText(true);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTypeface(mSpeedFace);
		valuePaint.setTextSize(speedTextSize * onePix);
		valuePaint.setTextSkewX(-0.1f);
		valuePaint.setFakeBoldText(true);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		arrowPaintOutline.setColor(Color.argb(0xFF, 0xFA ,0xFA ,0xFA));
		arrowPaintOutline.setStrokeWidth(3.0f * onePix);		
		arrowPaintOutline.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaintNorth.setColor(Color.argb(0xFF, 0xC8 ,0x00 ,0x00));
		arrowPaintNorth.setStyle(Paint.Style.FILL);
		float arrowSize = Math.min(toolWidth/2, toolHeight/2) - (blackBorder*onePix)/2.0f;
		
		circleRadius = arrowSize * 0.05f;
	
		// A small triangle pointing along +y: the base is at 0.7 and the tip at 0.9 of arrowSize,
		// half as wide as circleRadius in pixels.
		arrowPoints[0] = -circleRadius * onePix;
		arrowPoints[1] = arrowSize - 0.3f * arrowSize;
		arrowPoints[2] = 0;
		arrowPoints[3] = arrowSize - 0.1f * arrowSize;
		arrowPoints[4] = circleRadius * onePix;
		arrowPoints[5] = arrowSize - 0.3f * arrowSize;

		pathArrow.reset();
		pathArrow.moveTo(arrowPoints[0], arrowPoints[1]);
		pathArrow.lineTo(arrowPoints[2], arrowPoints[3]);
		pathArrow.lineTo(arrowPoints[4], arrowPoints[5]);
		pathArrow.close();
	}
	
	/**
	 * getAndSet keeps at most one runnable chain posted. Later calls only change bearing, which
	 * the running chain picks up.
	 */
	private void beginBearingChange() {
		synchronized (this) {
			if (!animationRuns.getAndSet(true)) {    		
				mBearingHandler.removeCallbacks(doBearingChange);
				mBearingHandler.postDelayed(doBearingChange, 0);    	
			} 
		}
	}
	
	private void drawArrows(Canvas canvas) {
		mtxGauge.reset();		
		// The path points down, so the extra 180 degrees makes north 0 point up. Positive angles
		// turn clockwise on screen.
		mtxGauge.setRotate(north+180);
		mtxGauge.postTranslate(cx, cy);
		pathArrow.transform(mtxGauge, pathRing2);
		// The outline paint fills and strokes first, leaving a light rim around the red fill drawn
		// over it.
		canvas.drawPath(pathRing2, arrowPaintOutline);
		canvas.drawPath(pathRing2, arrowPaintNorth);
	}

	/**
	 * Draw compass bearing and directions
	 * @param canvas
	 * @param speedRingOffset - offset from the center, currently unused
	 */
	private void drawCompass (Canvas canvas, int speedRingOffset) {
		drawArrows(canvas);
		
		String aStr;
				
		// draw values
		float bearTextSize = fontValueSize;
		String sSign = "";

		if (0 != (dataRelable ? 0 : 1)) {
			valuePaint.setTextSize(bearTextSize);
			canvas.drawText(
				"---",
				cx,
				cy + bearTextSize*0.3f,
				valuePaint);
		} else {
			// compute bearingIdx
			int bearingIdx = 0;
			// 16 sectors of 22.5 degrees, shifted half a sector so N covers 348.75 to 11.25.
			// Example: 100 gives 111.25 / 22.5 = 4.94, index 4, "E". Bearing is expected in
			// 0..359.
			bearingIdx = (int)( (bearing + 11.25f) >= 360 ? 0 : (bearing + 11.25f) / 22.5f); 
			sSign = sDirections[bearingIdx];
				
			int tempColor = valuePaint.getColor();
			valuePaint.setColor(Color.rgb(255, 152, 0));
			valuePaint.setTextSize(bearTextSize*0.8f);
			canvas.drawText(sSign,
					cx,
					cy-0.3f*bearTextSize,
					valuePaint);
			valuePaint.setColor(tempColor);
			
			valuePaint.setTextSize(bearTextSize);
			aStr = String.valueOf(bearing);
			// Nudged left so the trailing degree sign does not push the number off centre.
			canvas.drawText(aStr+strDegreeSign, 
					cx - (0.06f * bearTextSize), 
					cy + bearTextSize*0.7f,
					valuePaint);

		}
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		// check if the surface exists
		if (drawingBlocked) return;
		super.onDraw(canvas);
		
		int speedRingOffset = Math.min(toolWidth/2, toolHeight/2);
		
		float outerRadius = speedRingOffset - (blackBorder*onePix)/2.0f;

		// draw depending on mode: text or normal
		if (mMode == 1) {
			// draw text mode
			int yDiff = (int) (fontTextSize/2.0f/2.0f);
			int textY = cy + yDiff;
			textPaint.setTextSize(fontTextSize);
			
			drawSimpleTextLine(canvas, cx, fontTextSize*1.5f, "COMPASS", 0xff, textPaint, Color.rgb(255, 152, 0));

			textPaint.setTextSize(fontTextSize);
			drawMultilineText(canvas, cx, textY, (int)(outerRadius*2.0f), mText, textPaint);
			
			textPaint.setTextSize(fontValueSize);
			
		} else if (clrAlt == 0x2AL ) {
			// draw not text
			drawCompass(canvas, speedRingOffset);
		} else {
			float aPartSize = fontValueSize / 2.0f;
			int yDiff = cy+(int) (aPartSize/2.0f);
			if (clrAlt == 0) {
				// show error line
				valuePaint.setTextSize(aPartSize);
				canvas.drawText(
						"Pro",
						cx, 
						yDiff-aPartSize,
						valuePaint);
				canvas.drawText(
						"version",
						cx, 
						yDiff,
						valuePaint);
				canvas.drawText(
						"only",
						cx, 
						yDiff+aPartSize,
						valuePaint);
			} else {
				drawCompass(canvas, speedRingOffset);			
			}
		}
  	}

	public void setBearing(int degrees, boolean bJB) {
		mIsJB = bJB;
		// The animation, which reposts every 50 ms, runs only while charging, full, or at 85%
		// battery or more.
		if (BatteryMonitor.batteryStatus == 2 ||	// charging
				BatteryMonitor.batteryStatus == 5 ||	// full
				BatteryMonitor.batteryLevel >= 85) 	// 85% and more
		{
			bearing = degrees;
			beginBearingChange();
		}
		else {
			// Otherwise the arrow jumps straight to the new bearing, with no animation.
			north = bearing = degrees;
		}
		intInvalidate();
	}
	
	
	
	/**
	 * Overwritten method to set position of the item and all circles
	 * @param x
	 * @param y
	 */
	public void setPos(int x, int y) {
		cx = x;
		cy = y;
		
		int addOffset = (int)(2.0f*onePix);
		
		rcValueCircle.set(cx - dashRadius + addOffset, 
				cy - dashRadius + addOffset, 
				cx + dashRadius - 1 - addOffset, 
				cy + dashRadius - 1 - addOffset);
		
	}
	
	/**
	 * Overwritten method to set tool size and item sizes
	 * @param mw
	 * @param mh
	 */
	public void setSize(int mw, int mh) {
		super.setSize(mw, mh);
		
		Resources res = this.getResources();
		initColors(res);
		initGraphics(res);		
	}
	
	

}
