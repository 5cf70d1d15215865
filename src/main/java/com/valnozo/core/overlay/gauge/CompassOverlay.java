/*
 * Draws a compass gauge with a rotating triangular needle, a 16-point direction name and a numeric
 * heading. setHeading stores the target heading, then either snaps currentHeading to it or starts
 * a Handler-driven animation. That animation moves currentHeading toward the target every 50 ms
 * along the shorter arc. The needle follows currentHeading, while the text always shows
 * targetHeading. updateLayout must run first, because initPaints builds the needle path and text
 * sizes from the view's dimensions.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;

import com.valnozo.core.overlay.OverlayPanel;
import com.valnozo.core.tools.BatteryMonitor;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassOverlay extends GaugeView 
{
	Paint 			compassPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint			textPaint 		= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint			directionPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);
	Typeface boldTypeface = null;
	Typeface normalTypeface = null;


	protected float valueTextSize = 23;
	protected float smallTextSize = 15;
	
	int baseTextSize = 23;

	
	private static long ANIM_DELAY_MS = 50;
	
	private int targetHeading = 0;
	private int currentHeading = 0;
	/**
	 * True while an animator chain is scheduled. It keeps startAnimation from posting a second
	 * chain.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so
	 * animator steps run on that thread.
	 */
	private Handler handler = new Handler();
    
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (currentHeading != targetHeading && !stopAnimation) {
				// Picks the direction of the shorter arc. From 10 to 350, diff is 340, so the sign
				// becomes -1 and the step size is based on 20. From 90 to 30, diff is -60 and
				// under 180, so the sign is also -1.
				float diff = targetHeading - currentHeading;
				
				int sign = 1;
				// if we rotating across 0 or North direction, revert sign of diff
				if (targetHeading > currentHeading && diff > 180.0f)
					sign = -1;
				if (targetHeading < currentHeading && Math.abs(diff) < 180.0f)
					sign = -1;
				
				if (Math.abs(diff) > 180.0f)
					diff = 360.0f - Math.abs(diff);
				else
					diff = Math.abs(diff);
				
				// Each step covers a fifth of the remaining arc. Within 3 degrees, 0.3 is rounded
				// up by Math.ceil, so every step moves at least one degree.
				float d = diff > 3.0f ? diff / 5.0f : 0.3f;
				
				// Wraps into 0..359. For example, 358 + 4 = 362 becomes 2.
				currentHeading += sign * (int) Math.ceil(d);
				if (currentHeading >= 360) currentHeading -= 360;
				if (currentHeading < 0) currentHeading += 360;
				
				// Snaps to the target once the raw difference is at most one degree, and ends the
				// chain.
				if (Math.abs(targetHeading - currentHeading) <= 1)
				{
					currentHeading = targetHeading;
					handler.removeCallbacks(animator);
					animating.set(false);
				} else
					handler.postDelayed(animator, ANIM_DELAY_MS);
			} else {
				// Reached when the heading already matches or stopAnimation is set. The chain is
				// cleared and the needle jumps to the target.
				synchronized(animating) {
					handler.removeCallbacks(animator);
					currentHeading = targetHeading;
					animating.set(false);
				}
			}

			// When highlighted, the parent is also forced to redraw. The cast requires the parent
			// to be an OverlayPanel.
			if (highlighted) {
				((OverlayPanel)getParent()).forceRedraw();
				invalidate();
			} else {
				invalidate();
			}
		}
	};
	
	protected float needleScale = 3.0f;

	private String degreeSymbol = "°";
	/**
	 * Sixteen sectors of 22.5 degrees each, in clockwise order starting at north.
	 */
	protected String[] directionNames = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
	

	// needle drawing
	Matrix needleMatrix = new Matrix();
	Path needlePath = new Path();
	Path transformedNeedlePath = new Path();
	/**
	 * Three x,y pairs forming the needle triangle in coordinates relative to the center, before
	 * rotation.
	 */
	protected float[] needlePoints = new float[6];
	
	Paint needleOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public CompassOverlay(Context context) {
		super(context);
		this.context = context;

		proInstalled = UtilityHelpers.isProcessNamed(context, "speedometerpro");
		compassPaint.setColor(Color.WHITE);
		compassPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(48);
		
		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		setDrawingCacheEnabled(true);		
	}
	

	private void startAnimation() {
		synchronized(this) {
			// Posts with zero delay only if the flag was previously false. A running chain simply
			// picks up the new targetHeading.
			if (!animating.getAndSet(true)) {
				handler.removeCallbacks(animator);
				handler.postDelayed(animator, 0);
			}
		}
	}


	private void drawNeedle(Canvas canvas) {
    	needleMatrix.reset();
    	// The path points toward positive y, which is downward on screen. Adding 180 makes heading
    	// 0 point the tip up, before the translate to the center.
    	needleMatrix.setRotate(currentHeading + 180);
    	needleMatrix.postTranslate(centerX, centerY);
    	needlePath.transform(needleMatrix, transformedNeedlePath);
    	// The light outline is painted with FILL_AND_STROKE first, so the red fill on top leaves a
    	// border around it.
    	canvas.drawPath(transformedNeedlePath, needleOutlinePaint);
    	canvas.drawPath(transformedNeedlePath, needlePaint);
	}	
	
	
	private void drawHeading(Canvas canvas, int radius) {	
		drawNeedle(canvas);
		float s1 = valueTextSize;

		if (reliable) {
			// Adding half a sector centers each name on its direction. 350 becomes 361.25, which
			// is reset to 0 (N). 100 becomes 111.25, which maps to index 4 (E).
			float heading = targetHeading + 11.25f;
			if (heading >= 360.0f)
				heading = 0.0f;
			
			String dirname = directionNames[(int) (heading / 22.5f)];
				
			// The original color is saved so the numeric heading below is drawn in it rather than
			// the accent.
			int co = directionPaint.getColor();
			directionPaint.setColor(Color.rgb(255, 152, 0));
			directionPaint.setTextSize(s1*0.8f);
			
			canvas.drawText(dirname, centerX, centerY - s1*0.3f, directionPaint);
			
			directionPaint.setColor(co);
		
			directionPaint.setTextSize(s1);
			// The number shows the target, not the animated needle position.
			canvas.drawText(String.valueOf(targetHeading) + degreeSymbol, 
					centerX - s1*0.06f, centerY + s1*0.7f, directionPaint);
				
		} else {
			directionPaint.setTextSize(s1);
			canvas.drawText("---", centerX, centerY + s1*0.3f, directionPaint);
		}
	}
	
	
	@Override
	public void updateLayout(int w, int h) {
		super.updateLayout(w, h);
		
	    final Resources r = getResources();

		initLayout(r);
		initPaints(r);
	}

	
	/**
	 * Empty hook that subclasses may override to adjust layout before paints are built.
	 */
	protected void initLayout(Resources r) {
		
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		if (hidden) return;

		super.onDraw(canvas);
		int radius = Math.min(width / 2, height / 2);

		// arcWidth is inherited. The resulting inner width bounds the card-mode fitted text.
		float ringRect = radius - arcWidth * pixelSize/ 2;
		if (mode == 1) {	// card mode
			float ts = smallTextSize;
			int ty = centerY + (int)(ts/2/2);
			
			// draw title
			textPaint.setTextSize(ts);
			drawShadowedText(canvas, centerX, (float) (1.5*ts), "COMPASS", 255, textPaint, Color.rgb(255, 152, 0));

			// draw gauge text
			textPaint.setTextSize(smallTextSize);
			drawFittedText(canvas, centerX, ty, (int) (ringRect*2), text, textPaint);
			
			textPaint.setTextSize(valueTextSize);
		} else {
			// check trial period
			if (trialDaysLeft == 42L) {	// Pro version
				drawHeading(canvas, radius);
			} else {			
				float ts = valueTextSize/2;	// parts are half-sized
				int ty = centerY + (int)(ts/2);  // center
				// Only an expired trial blocks the display here. Any other non-Pro value draws the
				// heading with no countdown.
				if (trialDaysLeft == 0L) { // expired 
					directionPaint.setTextSize(ts);		
					canvas.drawText("Pro", centerX, ty - ts, directionPaint);
					canvas.drawText("version", centerX, ty, directionPaint);
					canvas.drawText("only", centerX, ty + ts, directionPaint);
				} else
					drawHeading(canvas, radius);
			}
		}
	}


	protected void initPaints(Resources r) {

		compassPaint.setColor(Color.WHITE);
		compassPaint.setStyle(Paint.Style.STROKE);
		compassPaint.setStrokeWidth(2*pixelSize);

    	if (boldTypeface == null)
    		boldTypeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(boldTypeface);		
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);		

		textPaint.setTextAlign(Align.CENTER);
		// For example, a smaller side of 200 gives 30 for the small text and 46 for the value
		// text.
		smallTextSize = Math.min(width, height)*0.15f;
		valueTextSize 	= Math.min(width, height)*0.23f;
		textPaint.setTextSize(valueTextSize);

    	if (normalTypeface == null)
    		normalTypeface = Typeface.create("sans", Typeface.NORMAL);
		directionPaint.setSubpixelText(true);
		directionPaint.setColor(Color.WHITE);
		directionPaint.setTypeface(normalTypeface);
		directionPaint.setTextSize(baseTextSize*pixelSize);
		directionPaint.setTextSkewX(-0.1f);
		directionPaint.setFakeBoldText(true);
		directionPaint.setStyle(Paint.Style.FILL);
		directionPaint.setTextAlign(Paint.Align.CENTER);

		needleOutlinePaint.setColor(Color.argb(255, 250, 250, 250));
		needleOutlinePaint.setStrokeWidth(3*pixelSize);
		needleOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		needlePaint.setColor(Color.argb(255, 200,0,0));
		needlePaint.setStyle(Paint.Style.FILL);
		
		// Integer halves are taken before the conversion to float.
		float res = Math.min(width/2, height/2);
		float radius = res - arcWidth * pixelSize/ 2;		
		
		// Half-width of the needle base, set to 5% of the inner radius.
		float fw = 0.05f * radius;
		needleScale = fw;
		
		// With radius 100 and pixelSize 1, the base corners are (-5, 70) and (5, 70) and the tip
		// is (0, 90).
		needlePoints[0] = -fw * pixelSize;
		needlePoints[1] = radius - 0.3f*radius;
		needlePoints[2] = 0;
		needlePoints[3] = radius - 0.1f*radius;
		needlePoints[4] = fw * pixelSize;
		needlePoints[5] = radius - 0.3f*radius;
		
		
		needlePath.reset();
		needlePath.moveTo(needlePoints[0], needlePoints[1]);
		needlePath.lineTo(needlePoints[2], needlePoints[3]);
		needlePath.lineTo(needlePoints[4], needlePoints[5]);
		needlePath.close();

	}

	
	/**
	 * Set compass heading
	 * @param heading - heading in degrees
	 * @param limit - whether the gauge is highlighted
	 */
	public void setHeading(int heading, boolean limit) {
		highlighted = limit;
		targetHeading = heading;
		
		// animate only while charging, full or with enough battery
		int batteryStatus = BatteryMonitor.batteryStatus;
		// Animates only while charging, full, or at 85% level or more. Otherwise the needle jumps
		// straight to the new heading.
		if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
			batteryStatus == BatteryManager.BATTERY_STATUS_FULL ||
			BatteryMonitor.batteryLevel >= 85) {
			startAnimation();
		} else
			currentHeading = heading;

		refreshParent();		
	}
	

	public void setPosition(int x, int y) {
		centerX = x;
		centerY = y;
		
		// Same inset as the arc bounds: two scaled pixels, plus one more pixel on the right and
		// bottom edges.
		int padding = (int) (2 * pixelSize);
		arcRect.set(centerX - radius + padding, 
				centerY - radius + padding, 
				centerX + radius - 1 - padding, 
				centerY + radius - 1 - padding);		
	}
}
