/*
 * Draws a speedometer: setSpeed converts metres per second to the unit chosen in loadPreferences,
 * and drawSpeed shows the rounded value, the unit label and a needle arc over a 270° scale that
 * ends at maxSpeed. A change of scale index starts a colour animation on a Handler that halves the
 * HSV and glow-alpha gaps every 100 ms until the RGB matches, tinting a glow disc behind the
 * needle. updateLayout must run before drawing, since it sets needleWidth, text sizes and paints.
 * In mode 1 a "SPEED" header with free text replaces the dial, and trialDaysLeft values other than
 * 42 can show trial messages instead.
 */
package com.valnozo.core.overlay.gauge;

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

import com.valnozo.core.ResourceIds;
import com.valnozo.core.overlay.OverlayPanel;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeedGauge extends GaugeView {
	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	float ringWidth = 6F;
	Typeface boldTypeface = null;
	Typeface italicTypeface = null;
	
	protected float bigTextSize = 23;
	protected float labelTextSize = 15;

	int smallTextSize = 23;

	private int maxSpeedKmh = 240; 
	private int maxSpeedMph = 150;
	private int maxSpeedKnots =	130;
	
	private int speed = 0;
	private float speedValue = 0f; 
	
	private Handler handler = new Handler();
	private Handler animHandler;
	private Runnable animRunnable;
	
	protected int previousColor;
	protected int pendingColor = Color.WHITE;
	
	private int currentColor;
    private int targetColor;
    private int scaleIndex	= 0;
	float[]	currentHsv	= new float[]{ 0.0f, 0.0f, 0.0f };
	float[]	targetHsv	= new float[]{ 0.0f, 0.0f, 0.0f };

	/**
	 * Indexed by setSpeed's scale argument; index 0 is fully transparent, so the glow fades out.
	 */
	private int[] scaleColors = {
			Color.argb(0, 0, 0, 0),	// transparent
			Color.argb(255, 0, 220, 0), 		// green
			Color.argb(255, 255, 50, 0)   		// red			
	};
	
	PointF needleTip = new PointF ();
	PointF needleBase = new PointF ();
	private int needleColor = Color.WHITE;
	/**
	 * Computed at construction, when radius is still 1; updateLayout recomputes it from the real
	 * radius.
	 */
	float needleWidth = radius * 0.1f;
	
	//------ animation business
	private AtomicBoolean animating = new AtomicBoolean(false);
	private static long animationDelay = 100;

	private int glowAlpha = 0;
	private int targetAlpha	= 0;
    //----------------
	private int speedUnits = 0;
	private boolean	decimalKnots = false;
	
	String unitLabel;
	
	private float maxSpeed;
	
	public SpeedGauge (Context context) {
		super (context);
				
		maxSpeedKmh = 240;
		maxSpeedMph = 150;
		maxSpeedKnots = 130;
		speedValue = 0;		
		unitLabel = "km/h";
		maxSpeed = maxSpeedKmh;
		
		this.context = context;
		// Set here so that the base class's trial logic can read it when loadPreferences runs.
		proInstalled = UtilityHelpers.isProcessNamed(context, "speedometerpro");
		
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * pixelSize);

		valuePaint.setColor(Color.BLACK);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(48);
		
		// Asks the parent OverlayPanel to redraw, then removes any pending copies of itself from
		// handler.
		resetRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	final OverlayPanel parent = (OverlayPanel)getParent(); 
	        	parent.forceRedraw();
				handler.removeCallbacks(resetRunnable);
	        }
	    };
	    
		ApiFeatures.getInstance().getAdapter().setLayerType(this, 1);
	    
		setDrawingCacheEnabled(true);
		
	    // Each tick moves hue, saturation, value and glowAlpha halfway toward the target and
	    // reposts itself after animationDelay until the RGB matches; glowAlpha then snaps to
	    // targetAlpha. Example for glowAlpha going 0 to 255: 127, 191, 223, 239, 247, 251, 253,
	    // 254; integer halving of the last gap of 1 gives 0, so it stays at 254 until the snap.
	    animRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	if (!sameRgb(currentColor, targetColor) && !stopAnimation) {
	    			currentHsv[0] += (targetHsv[0]-currentHsv[0])/2;
	    			currentHsv[1] += (targetHsv[1]-currentHsv[1])/2;
	    			currentHsv[2] += (targetHsv[2]-currentHsv[2])/2;
	    			currentColor = Color.HSVToColor (currentHsv);
	    			glowAlpha += (targetAlpha - glowAlpha)/2;
	    			if (glowAlpha > 255)
	    				glowAlpha = 255;
	    			
	    			if (sameRgb(currentColor, targetColor)) {
	    				glowAlpha = targetAlpha;
	    				animHandler.removeCallbacks(this);
	    				animating.set(false);	    				
	    			} else
	    				animHandler.postDelayed(this, animationDelay);
	    				                
	        	} else { // finish it
	        		// If the colours already match or stopAnimation is set, the colour snaps to
	        		// the target and the flag clears, so a later startColorAnimation can post
	        		// again.
	        		synchronized(animating) {
	    				animHandler.removeCallbacks(this);
        				currentColor = targetColor;    				        				
        				animating.set(false);
	        		}
	        	}
	        	if (highlighted) {
	    			final OverlayPanel parent = (OverlayPanel)getParent();
	    			parent.forceRedraw();					
	    			invalidate ();
	    		} else
	    			invalidate();				
	        }
	    };
	    // A no-argument Handler binds to the Looper of the thread that built the view, so ticks
	    // run on that thread.
	    animHandler = new Handler();
	}
	
	/**
	 * Ignores alpha, so fades are followed through glowAlpha; colours with equal RGB but different
	 * alpha end the animation at once.
	 */
	private boolean sameRgb (int a, int b) {
		return ((Color.red(a) == Color.red(b)) &&
				(Color.green(a) == Color.green(b)) &&
				(Color.blue(a) == Color.blue(b)));
	}
	
	/**
	 * Moves the centre and rebuilds arcRect around it with the current radius and the same padding
	 * as updateLayout.
	 */
	public void setCenter (int _centerX, int _centerY) {
		centerX = _centerX;
		centerY = _centerY;	
		
		final int padding = (int)(2*pixelSize);
		arcRect.set(centerX-radius+padding, centerY-radius+padding, centerX+radius-1-padding, centerY+radius-1-padding);
	}

	Runnable resetRunnable;
	public void setSpeed (float speed_ms, int scale, boolean highlight) {
		highlighted	= highlight;
		
		final double speedFactor2 = speedFactor;
		// Rounds half up and drops the sign: 2.5 m/s in mph is 5.59, and floor(6.09) gives 6.
		// speedValue keeps the unrounded figure for decimal knots.
		speed = (int)Math.abs(Math.floor((speedFactor2 * speed_ms) + 0.5));
		speedValue = (float)Math.abs (speed_ms * speedFactor2);
		
		// Only an index from 0 to 2 that differs from the current one starts an animation, so
		// repeating the same scale does not restart it.
		if (scale >= 0 && scale < 3 && scaleIndex != scale) {
			setScaleColor (scale);
		}
		
		refreshParent ();
	}
	
	private void setScaleColor (final int scaleId) {		
		// Not the same color. Start rolling color
		scaleIndex = scaleId;
		
		// targetAlpha becomes 0 for index 0 and 255 for the others.
		targetColor = scaleColors[scaleId];
				
		targetAlpha = Color.alpha (targetColor);
        Color.colorToHSV (targetColor, targetHsv);
		startColorAnimation ();
	}
	
	private void startColorAnimation () {
		synchronized (this) {
			// getAndSet lets only one tick chain run; a chain that is already running reads the
			// new targetHsv on its next tick.
			if (!animating.getAndSet(true)) {
				animHandler.removeCallbacks(animRunnable);
				animHandler.postDelayed(animRunnable, 0);
			}
		}
	}
		
	/**
	 * Overrides the base trial value with 42, which onDraw treats as "draw the speed". Parses its
	 * own copy of speedUnits and the per-unit maxima; speedFactor still comes from the base
	 * method, and decimal knots apply only when the unit is knots.
	 */
	@Override
	public void loadPreferences () {
		super.loadPreferences ();
		
		trialDaysLeft = 42;
		
		final SharedPreferences prefs =  ProfileManager.getCurrentSharedPreferences(context);
        if( prefs != null ) {
	        // Speed units
	    	speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));	    	
	    	maxSpeedKmh = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KMH", "260"));
	    	maxSpeedMph = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_MPH", "150"));
	    	maxSpeedKnots = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KNOTS", "130"));
	    	decimalKnots = false;
	
	    	switch (speedUnits) {
	            default:
	            case 0:	// km/h
		    		unitLabel = getResources().getString(ResourceIds.speed_units_km);
		    		maxSpeed = maxSpeedKmh;
		    		break;
	            case 1:	// mph
	            	unitLabel = getResources().getString(ResourceIds.speed_units_ml);
	            	maxSpeed = maxSpeedMph;
	            	break;
	            case 2:	// knots
	            	unitLabel = getResources().getString(ResourceIds.speed_units_knots);
	            	maxSpeed = maxSpeedKnots;
	            	if (prefs.getBoolean("PREF_KNOTS_DECIMAL", false))
	            		decimalKnots = true;
	            	break;
	        }
        }
	}	
	
	@Override
	public void updateLayout (int w, int h) {
		super.updateLayout(w, h);
		// Example: a radius of 68 gives a needle stroke of 6.8.
		needleWidth = radius * 0.1f;
		
	    final Resources res = getResources();

	    initColors(res);
	    initPaints(res);    
	}	
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (hidden)
			return;

		super.onDraw(canvas);
		
		int radius = Math.min(width/2, height/2);
		float adjRadius = (float)radius - ringWidth * pixelSize/2;
			
		if (this.mode == 1) {
			final int y = centerY + (int)(labelTextSize/2/2);
			valuePaint.setTextSize(labelTextSize);
    		drawShadowedText(canvas, centerX, (float)(labelTextSize*1.5), "SPEED", 255, valuePaint, Color.rgb(255, 152, 0));
			valuePaint.setTextSize(labelTextSize);
			drawFittedText (canvas, centerX, y, (int)(adjRadius*2), text, valuePaint);
			valuePaint.setTextSize(bigTextSize);
		} else {
			// 42 draws the speed, and 0 shows a three-line "Pro version only". A positive value
			// shows "N days left" while countdown lasts, lowering it on each draw, so
			// startCountdown gives three frames. Anything else draws the speed.
			long daysLeft = trialDaysLeft;

			if (daysLeft == 42) {
				drawSpeed(canvas, radius);
			} else {
				final float textSize = bigTextSize/2; 
				final int y = centerY + (int)(textSize/2);
				if (daysLeft == 0) {
					unitPaint.setTextSize(textSize);
					canvas.drawText("Pro", centerX, y-textSize, unitPaint);
					canvas.drawText("version", centerX, y, unitPaint);
					canvas.drawText("only", centerX, y+textSize, unitPaint);
				} else if (daysLeft > 0 && countdown > 0) {
					countdown--;
					unitPaint.setTextSize(textSize);
					canvas.drawText(Long.toString(trialDaysLeft), centerX, y-textSize, unitPaint);
					canvas.drawText("days", centerX, y, unitPaint);
					canvas.drawText("left", centerX, y+textSize, unitPaint);
				} else {
					drawSpeed(canvas, radius);
				}
			}
		}			
	}
	
    protected void initColors(final Resources res) {
    	final int startPhase1	= Color.rgb(	200,		50,		0 );
    	final int endPhase1		= Color.argb(	128,		220,	0xDC,	0xDC );
    	final int startPhase2	= Color.rgb(	0xfa,	0,	0 );
    	// The animation starts from pendingColor, white unless it has been changed; only
    	// previousColor and currentColor are set here.
    	previousColor	= pendingColor;
    	final int phase1Color	= Color.rgb( 0, 220, 0 );
    	final int phase2Color	= Color.rgb( 255, 50, 0 );
    	currentColor			= previousColor;
    }
    
    protected void initPaints(final Resources res) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * pixelSize);

		if (boldTypeface == null)
			boldTypeface = Typeface.create("sans", Typeface.BOLD);
		valuePaint.setTypeface(boldTypeface);		
		valuePaint.setSubpixelText(true);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSkewX (-0.1f);
		// For a 160-pixel side, labelTextSize becomes 24 and bigTextSize 62.4.
		labelTextSize = Math.min(width, height) * 0.15f;
		bigTextSize = Math.min(width, height) * 0.39f;
		valuePaint.setTextSize(bigTextSize);
		Math.min(width, height);

		if (italicTypeface == null)
			italicTypeface = Typeface.create("sans", Typeface.ITALIC);
		unitPaint.setSubpixelText(true);
		unitPaint.setColor(Color.WHITE);
		unitPaint.setTypeface(italicTypeface);		
		unitPaint.setTextSize(smallTextSize * pixelSize);
		unitPaint.setTextSkewX (-0.1f);
		unitPaint.setFakeBoldText (true);
		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextAlign(Paint.Align.CENTER);	
    }
    
    /**
     * Draws the value with unitPaint, baseline a third of the text size below centre. Three-digit
     * speeds shrink to 87%, e.g. 62.4 to about 54.3, and decimal knots shrink a further 90% and
     * use one decimal with Locale.US, so the separator is a dot. Unreliable readings show "---".
     * The unit label is drawn at a third of that size, half a text size above the bottom, and
     * valuePaint keeps that colour and size afterwards.
     */
    private void drawSpeed (final Canvas canvas, int radius) {
    	drawNeedle(canvas);
		
		float textSize = bigTextSize;
		if (reliable) {
			// exclusions for int values
			if (speed >= 100) 
				textSize = bigTextSize * 0.87f;
			
			unitPaint.setTextSize(textSize);	
			
			String strSpeed = "";
			if (speedUnits != 2 || !decimalKnots) {	// not knots or decimal fraction disabled
				strSpeed = String.valueOf(speed);
			} else {	// decimal knots
				textSize = textSize*0.9f;
				unitPaint.setTextSize(textSize);
				strSpeed = String.format(Locale.US, "%.1f", speedValue);
			}
			canvas.drawText(strSpeed, (float)centerX, (float)centerY+textSize/3, unitPaint);
		} else {
			unitPaint.setTextSize(textSize);
			canvas.drawText("---", (float)centerX, (float)centerY+textSize/3, unitPaint);
		}
		valuePaint.setColor(needleColor);
		valuePaint.setTextSize(textSize/3);
		
		valuePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(unitLabel, (float)centerX, centerY+radius-textSize/2, valuePaint);		
    }
    
	/**
	 * The fraction of maxSpeed maps to a clockwise sweep from 135° (lower left) over up to 270°;
	 * e.g. 120 of 240 sweeps 135° and ends at the top (270°). The needle is a segment at angle 135
	 * + sweep, running from 80% of the arc radius out to the outer edge of the arc stroke.
	 */
	protected void drawNeedle (final Canvas canvas) {
		final float fraction = (float)speed/maxSpeed;
		// A non-zero glow fills the disc with currentColor at half glowAlpha before the arc is
		// drawn; alpha is reset afterwards, and the setColor below replaces it again.
		if (glowAlpha != 0) {
			ringPaint.setColor(currentColor);
			ringPaint.setAlpha(glowAlpha/2);		
			ringPaint.setStyle (Paint.Style.FILL);
			canvas.drawCircle (centerX, centerY, radius, ringPaint);
			ringPaint.setStyle (Paint.Style.STROKE);
			ringPaint.setAlpha(255);		
		}			
		ringPaint.setColor(needleColor);
		ringPaint.setStrokeWidth(needleWidth);
		final float sweep = 270*fraction;
		canvas.drawArc(arcRect, (float)135.0, sweep, false, ringPaint);
		final float radius = (arcRect.width()/2 + needleWidth/2);
		needleTip.x = (float)(radius * Math.cos(Math.toRadians(sweep+135)))+arcRect.centerX();
		needleTip.y = (float)(radius * Math.sin(Math.toRadians(sweep+135)))+arcRect.centerY();
		needleBase.x = (float)((arcRect.width()/2*0.8f) * Math.cos(Math.toRadians(sweep+135)))+arcRect.centerX();
		needleBase.y = (float)((arcRect.width()/2*0.8f) * Math.sin(Math.toRadians(sweep+135)))+arcRect.centerY();
		canvas.drawLine(needleTip.x, needleTip.y, needleBase.x, needleBase.y, ringPaint);
    }
}
