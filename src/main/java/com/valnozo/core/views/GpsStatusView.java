/*
 * Draws a circular GPS status gauge: a black outer ring, a tinted glow disc from the ring cache,
 * expanding ping rings while a provider is active, and a center readout showing the satellite
 * count, the accuracy or an off message. updateStatus stores provider state, then picks a target
 * color and ping state; setScaleColor and setPing start a Handler-driven animator that moves the
 * current color halfway toward the target each frame and advances ping progress, calling
 * invalidate so drawContent repaints. loadPreferences and setNightMode feed applyColors and
 * applyPaints. initSize must run before onMeasure, because onMeasure reconfigures the glow cache
 * created there and rebuilds the curved text path. Touches inside the ring open location settings
 * when GPS is off, otherwise they go to handleClick.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

public class GpsStatusView extends ControlView {
	/**
	 * Placeholder texts; applyPaints replaces both from string resources.
	 */
	private String satsText = "sats";
	private String activateText = "tap to activate GPS";

	boolean grayscale = false;

	
	/**
	 * Set in initSize from a one-pixel dimension resource; onMeasure insets the curved text path
	 * by ten of these units.
	 */
	float pixelSize = 1.0f;

	/**
	 * Stroke width of the outer black ring, also subtracted from half the smaller side to get the
	 * glow and ping radius; for example, a 200x300 view with width 7 gives 100 - 7 = 93.
	 */
	float borderWidth = 7.0f;

	/**
	 * Created in initSize and released in recycle; drawContent skips the glow while it is null.
	 */
	RingCache glowCache = null;
	// paths for text drawing
	Path circlePath = new Path();

	int okColor = Color.GREEN;
	int warnColor = Color.RED;
	int dimColor = Color.DKGRAY;
	int unitsColor = Color.WHITE;
	int digitColor = ColorDefaults.DIGIT_COLOR;
	
	boolean gpsEnabled = true;
	boolean glonassEnabled = true;
	boolean networkEnabled = true;
	boolean gpsOn = false;
	/**
	 * Raw value from updateStatus; drawContent multiplies it by accuracyScale and truncates it to
	 * an int.
	 */
	float accuracy = 0.0f;
	
	String offText = "off";
	private boolean proVersion = false;
	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Typeface typeface = null;
	Path borderPath = new Path();
	/**
	 * applyPaints replaces this with a dash effect stamping createDashPath every 12 pixels;
	 * fillPaint uses it.
	 */
	PathEffect dashEffect = new PathEffect();
	
	private int labelSize = 16;
	/**
	 * Text sizes are multiplied by min(width, height) / baseSize, so a 240-pixel view gives scale
	 * 2 and 44-pixel value text.
	 */
	private float baseSize = 120.0f;
	private float valueTextSize = 22.0f;
	private float unitTextSize = 12.0f;

	Context context;
	protected int viewWidth = 0;
	protected int viewHeight = 0;


	private int satsCount = 0;

	/**
	 * Delay between animator runs while the color is moving or a ping is active.
	 */
	private static long PING_FRAME_MS = 70;
	/**
	 * Fraction from 0 to 1 of the current ring's travel from the center to circleRadius.
	 */
	private float pingProgress = 0;
	// time for one ring move (from center of view to border), in msec
	private long pingPeriodMs = 5000;
	// when the current ring started, in msec
	private long pingStartMs = 0;
	private boolean pinging = false;

	// current GPS accuracy color
	private int currentColor = 0;
	// target GPS accuracy color. 
	// animateColor cycle changes currentColor toward targetColor
	private int targetColor = 0;
	
	// buffer for currentColor HSV components
	float currentHsv[] = new float[] { 0, 0, 0 };;
	// buffer for targetColor HSV components
	float targetHsv[] = new float[] { 0, 0, 0 };
	// atomic flag to synchronize animation calls
	private AtomicBoolean animating = new AtomicBoolean(false);
	// animation handler
	private Handler handler = new Handler();
	
	/**
	 * Starts the animation loop on the handler, if it's not running already.
	 */
	private void startAnimation() {
		// getAndSet lets only one caller start the loop while the flag is set; removing callbacks
		// first drops any pending post so a single animator chain runs.
		synchronized (this) {
			if (!animating.getAndSet(true)) {
				// start animation loop
				handler.removeCallbacks(animator);
				handler.postDelayed(animator, 0);
			}
		}
	}
	
	/**
	 * Radius is half the smaller side minus the border width and the second size is 15% of the
	 * smaller side; a 200x300 view with border 7 gives 93 and 30.
	 */
	private void createGlowCache() {
		glowCache = new RingCache((int) (Math.min(viewWidth, viewHeight) / 2 - borderWidth), (int) (Math.min(viewWidth, viewHeight) * 0.15), false, Bitmap.Config.ARGB_8888, proVersion);
	}
	
	/**
	 * Only the RGB channels are compared, so colors that differ only in alpha count as equal.
	 */
	private boolean sameColor(int color1, int color2) {
		return Color.red(color1) == Color.red(color2) &&
				Color.green(color1) == Color.green(color2) &&
				Color.blue(color1) == Color.blue(color2);
	}
	
	/**
	 * Runnable moving the current accuracy color toward the target color and advancing the ping rings.
	 */
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			// true if the target color has been reached
			final boolean sameColor = sameColor(currentColor, targetColor);
			// Paused or stopped views end the loop even with work left; clearing the flag lets a
			// later startAnimation post again.
			if ( (sameColor && !pinging) || paused || stopped) {
				synchronized (animating) {
					// stop repainting
					handler.removeCallbacks(this);
					// release animation lock
					animating.set(false);
				}
			}
			else {
				// Each HSV component moves linearly halfway to its target, so hue 0 toward 120
				// gives 60, 90, 105 and so on, and 350 toward 10 passes through 180; the loop ends
				// once the converted RGB matches.
				if (!sameColor) {
					// if target color is not achieved yet
		        	// rotate color wheel for 1/2 of HSV value difference
					currentHsv[0] += (targetHsv[0] - currentHsv[0]) / 2;
		        	currentHsv[1] += (targetHsv[1] - currentHsv[1]) / 2;
		        	currentHsv[2] += (targetHsv[2] - currentHsv[2]) / 2;
		        	currentColor = Color.HSVToColor(currentHsv);
				}
				// check, if ping is running
				if (pinging) {
					long now = System.currentTimeMillis();
					// Elapsed time over the period; 2500 ms into a 5000 ms period gives 0.5, and
					// anything past 1 restarts the ring from the center.
					pingProgress = ((float)(now - pingStartMs) / pingPeriodMs);
					if (pingProgress > 1.0f) {
						// start new ring
						pingStartMs = now;
						pingProgress = 0.0f;
					}
				}
				if (sameColor && !pinging) {
					// stop animation
					handler.removeCallbacks(this);
					animating.set(false);
				}
				else {
					// do animation - invoke redraw in animation period 
					handler.postDelayed(this, PING_FRAME_MS);
				}
			}
			// Runs on every pass, including the one that ends the loop, so the final color is
			// painted.
			invalidate();
		}
	};

	private boolean paused = false;
	
	@Override
	public void setPause(boolean paused) {
		this.paused = paused;
		// Resuming restarts the loop only when a ping or a color change is still pending.
		if (!paused && (pinging || !sameColor(currentColor, targetColor))) startAnimation();
	}
	
	private int touchRadius = 0;
	
	private int distanceUnitsId = 0;
	private String accuracyUnits = "m";
	/**
	 * Multiplier from meters to the displayed unit: 1 for meters, 3.281 for feet.
	 */
	private double accuracyScale = 1;
	
	public GpsStatusView(Context context) {
		super(context);
		this.context = context;

		// Set by a process-name check and forwarded to the ring cache in createGlowCache.
		proVersion = UtilityHelpers.isProcessNamed(context, "speedometerpro");
		
		// Temporary small circle at the origin; onMeasure rebuilds it around the view center.
		circlePath.addCircle(0f, 0f, 10, Path.Direction.CW);
		circlePath.close();
	}

	/**
	 * An open 8x8 square centered on the path line, used as the stamp for the dash effect.
	 */
	private static Path createDashPath() {
		Path dashPath = new Path();
		
		dashPath.moveTo(0, -4);
		dashPath.lineTo(8, -4);
		dashPath.lineTo(8, 4);
		dashPath.lineTo(0, 4);

		return dashPath;
	}
	
	/**
	 * Only the off-to-on change resets progress and start time and starts the animator; turning
	 * the ping off just clears the flag, and the animator stops itself once the color has also
	 * been reached.
	 */
	private void setPing(boolean on) {
		if (this.pinging != on) {
			if (!this.pinging) {
				this.pinging = true;
				this.pingProgress = 0.0f;
				this.pingStartMs = System.currentTimeMillis();
				startAnimation();
			}
		}
		this.pinging = on;
	}
	
	/**
	 * Stores the target both as an int and in HSV form, because the animator interpolates in HSV.
	 */
	private void setScaleColor(int color) {
		this.targetColor = color;
		Color.colorToHSV(color, targetHsv);
		startAnimation();
	}

	/**
	 * Order matters: defaults, then the units color from preferences, then night darkening, then
	 * grayscale conversion, in which warnColor becomes 0.
	 */
	protected void applyColors(Resources res) {
		unitsColor = res.getColor(R.color.unit_color);
		okColor = Color.GREEN;
		warnColor = Color.RED;
		dimColor = Color.DKGRAY;
		
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (null != prefs) {
				unitsColor = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
			}

		if (nightMode) {
			unitsColor = UtilityHelpers.darken(unitsColor, nightDim);
			okColor = UtilityHelpers.darken(okColor, nightDim);
			warnColor = UtilityHelpers.darken(warnColor, nightDim);
			dimColor = UtilityHelpers.darken(dimColor, nightDim);
			strokePaint.setColor(UtilityHelpers.darken(Color.DKGRAY, nightDim));
		} else {
			strokePaint.setColor(Color.DKGRAY);
		}
		
		if (grayscale) {
			okColor = UtilityHelpers.toGrayscale(okColor);
			warnColor = 0;
			dimColor = UtilityHelpers.toGrayscale(dimColor);
			unitsColor = UtilityHelpers.toGrayscale(unitsColor);
			digitColor = UtilityHelpers.toGrayscale(digitColor);
		}
		labelPaint2.setColor(unitsColor);
	}

	/**
	 * Depends on the measured size, so it is called again from onMeasure and initSize; night mode
	 * also changes the label color here.
	 */
	protected void applyPaints(Resources res) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		final float scale = Math.min(w,  h) / baseSize;

        ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);

        strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		
		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);
		
		valuePaint.setTypeface(typeface);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(valueTextSize * scale);
		labelPaint2.setStyle(Paint.Style.FILL);
		labelPaint2.setTextSize(unitTextSize  * scale);
		labelPaint2.setColor(unitsColor);
		labelPaint2.setTextAlign(Paint.Align.CENTER);		
		
		
		labelPaint.setTypeface(typeface);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(labelSize * scale);
		if (nightMode) {
			labelPaint.setColor(UtilityHelpers.darken(Color.GRAY, nightDim));
		}
		else
			labelPaint.setColor(Color.GRAY);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextScaleX(0.85f);
		
		int wc = w / 2;
		int hc = h / 2;
		borderPath.rewind();
		// Circle at 90% of half the smaller side around the view center.
		borderPath.addCircle(wc, hc, Math.min(wc, hc) * 0.9f, Path.Direction.CW);
		borderPath.close();
		
		Path dashPath = createDashPath();
		dashEffect = new PathDashPathEffect(dashPath, 12, 0, PathDashPathEffect.Style.TRANSLATE);

		offText = res.getString(R.string.gps_off);
		activateText = res.getString(R.string.gps_activate);

		satsText = res.getString(R.string.gps_sats);
		
	}

	public void updateStatus(boolean gpsOn, boolean gpsEnabled,
			boolean glonassEnabled, boolean networkEnabled, float accuracy,
			int satellites, int distanceUnitsId) {
		// Updates are ignored entirely once the view is stopped.
		if (stopped) return;
		
		this.gpsOn = gpsOn;
		this.gpsEnabled = gpsEnabled;
		this.glonassEnabled = glonassEnabled;
		this.networkEnabled = networkEnabled;

		this.satsCount = satellites;
		this.accuracy = accuracy;

		// GPS on with a GPS or network provider uses dimColor if GLONASS is enabled, else
		// warnColor, and pings; GPS on without either provider keeps okColor and stops the ping;
		// GPS off uses dark gray and leaves the ping state unchanged.
		int targetColor = okColor;
		if (gpsOn) {
			// check, if GPS or network provider is enabled
			if (gpsEnabled || networkEnabled) {
				// continue ping, if it's running already,
				// start it otherwise
				targetColor = (glonassEnabled) ? dimColor : warnColor;
				setPing(true);
			}
			else
			{
				// there's no GPS & network providers, do not ping circle
				setPing(false);
			}
		} else {
			targetColor = Color.rgb(50, 50, 50);
		}

		// Restarts color animation only when the target differs in RGB from the current color.
		if (!sameColor(currentColor, targetColor)) {
			setScaleColor(targetColor);
		}
		
		invalidate();
	}

	// default night mode state
	private boolean nightMode = false;
	// dimming factor for night mode colors
	private static float nightDim = 1.0f;

	
	@Override
	public void setBorderWidth(float bw) {
		borderWidth = bw;
	}
	
	@Override
	protected void drawContent(Canvas canvas) {
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int wc = w / 2; 
		int hc = h / 2; 
		
        int textY = (int) (hc + valuePaint.getTextSize() / 2); 
        float textRY = hc + valuePaint.getTextSize() / 2;
        float textUY = textY + valuePaint.getTextSize() * 0.7f; 
        float textRX = wc;

        valuePaint.setColor(digitColor);

		// draw scale using ringPaint
		ringPaint.setStrokeWidth(borderWidth);
		ringPaint.setColor(Color.BLACK);
		// The stroke is centered on the circle, so shrinking the radius by half the width keeps
		// the whole ring inside the view.
		final float bw2 = borderWidth/2f;
		canvas.drawCircle(wc, hc, Math.min(wc, hc)-bw2, ringPaint);
		
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
				
		fillPaint.setPathEffect(dashEffect);

		int circleRadius = (int) (Math.min(w, h) / 2 - borderWidth);
		// draw background glow in the current accuracy color
		if (glowCache != null) {
			glowCache.draw(canvas, wc, hc, currentColor);
		}
		// expanding rings while pinging
		if (gpsEnabled || glonassEnabled) {
			if (pinging) {
				// The leading ring grows with pingProgress; two trailing rings 3 and 6 pixels
				// smaller fade to alpha 128 and 64.
				float r1 = (circleRadius) * pingProgress;
				strokePaint.setAlpha(255);
				canvas.drawCircle(wc, hc, r1, strokePaint);

				strokePaint.setAlpha(128);
				canvas.drawCircle(wc, hc, r1-3, strokePaint);
				strokePaint.setAlpha(64);
				canvas.drawCircle(wc, hc, r1-6, strokePaint);
			}
		}

		canvas.drawText("GPS", wc, hc - valuePaint.getTextSize() * 0.7f, labelPaint);
		
		// For example, 10 m accuracy in feet gives 32.81, shown as 32.
		int accuracyValue = (int)(accuracy * accuracyScale);
		String unitsString = String.valueOf(accuracyValue);

		if (!gpsOn) {
			int prevColor = valuePaint.getColor();
			valuePaint.setColor(Color.RED);
			canvas.drawText(offText, textRX, textRY, valuePaint);

			// Follows circlePath as rotated in onMeasure, so the prompt curves along the ring.
			canvas.drawTextOnPath(activateText, circlePath, 0, 0, labelPaint2);
			
			valuePaint.setColor(prevColor);
		} else if (!gpsEnabled && !glonassEnabled) {
				canvas.drawText(unitsString, textRX, textRY, valuePaint);
				canvas.drawText(accuracyUnits, textRX, textUY, labelPaint2);
		} else {
			int prevColor = valuePaint.getColor();
			valuePaint.setColor(labelPaint.getColor());
			canvas.drawText(String.valueOf(satsCount), textRX, textRY, valuePaint);
			valuePaint.setColor(prevColor);
			canvas.drawText(satsText, textRX, textUY, labelPaint2);
		}
	}

	protected void drawContentCached(Canvas canvas) {
		drawContent(canvas);		
	}

	
	private boolean stopped = false;

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
		// Turning the ping off here lets the animator stop once the color settles; it also exits
		// on the stopped flag.
		if (stopped) setPing(false);
	}

	@Override
	public void setNightMode(boolean nightMode) {
		// loadPreferences reads the night mode preference and overwrites this value whenever
		// preferences are available.
		this.nightMode = nightMode;
		
		// reload preferences
		loadPreferences();
	}

	@Override
	public void loadPreferences() {
		super.loadPreferences();

		boolean oldNightMode = nightMode;
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
		}

		prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR);

			// nightDim is static, so this value is shared by every instance of the view.
			nightDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			if (nightMode) {
				digitColor = UtilityHelpers.darken(digitColor, nightDim);
			}

			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
			
			applyColors(getResources());
			
			int oldDistanceUnitsId = distanceUnitsId;
			// Ids 1 and 2 select feet and any other id selects meters; a non-numeric stored value
			// makes parseInt throw.
			distanceUnitsId = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
			if (distanceUnitsId == 1 || distanceUnitsId == 2) {
				accuracyUnits = getResources().getString(R.string.accuracy_units_feet);
				accuracyScale = 3.281;
			}
			else {
				accuracyUnits = getResources().getString(R.string.accuracy_units_meters);
				accuracyScale = 1;
			}
			
		    // Paints are rebuilt only when units or night mode changed; colors are reapplied on
		    // every load.
		    if (oldDistanceUnitsId != distanceUnitsId || oldNightMode != nightMode) {
				applyPaints(getResources());
			}
		}
	}

	@Override
	protected void onStop() {
	}

	@Override
	public void recycle() {
		// release cache
		if (glowCache != null) {
			glowCache.recycle();
		}
		glowCache = null;
	}
	
	
	@Override
	public boolean initSize(int w, int h, int oldw, int oldh) {
		
		viewWidth = w;
		viewHeight = h;

		Resources res = getResources();
		float pixel = res.getDimension(R.dimen.one_pixel_real);
		pixelSize = pixel;
		
		// Creates the glow cache that onMeasure later reconfigures, so this must run before a
		// measure with a usable size.
		createGlowCache();
		
		applyColors(res);
		applyPaints(res);

		layoutState = 1;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Measures of 10 pixels or less are skipped, leaving the touch radius and paths unchanged.
        if (w > 10 && h > 10) {
    		// Two pixels beyond the drawn ring radius; a 200-pixel side with border 7 gives 95,
    		// and the cache is reconfigured with width 20 only when its size differs.
    		touchRadius = (int) (Math.min(w, h) / 2 - borderWidth) + 2;
    		// glowCache must already exist here; it is created in initSize.
    		if (glowCache.currentSize != touchRadius)
    			glowCache.configure(touchRadius, (int) (Math.min(w, h) * 0.1), false);

    		circlePath.rewind();
    		int cw = w / 2;
    		int ch = h / 2;
    		// Rotating 90 degrees about the origin and then shifting by the width keeps the center
    		// of a square view in place and moves the path's starting point from the rightmost
    		// point to the bottom, where the text on the path begins.
    		circlePath.addCircle(cw, ch, Math.min(cw, ch) - pixelSize * 10, Path.Direction.CW);
    		circlePath.close();
    		Matrix matrix = new Matrix();
    		matrix.setRotate(90);
    		matrix.postTranslate(w, 0);
    		circlePath.transform(matrix);
    		
			Resources res = getResources();
			applyColors(res);
			applyPaints(res);
        }
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float xc = event.getX() - getMeasuredWidth() / 2;
			float yc = event.getY() - getMeasuredHeight() / 2;
			// Distance of the touch from the view center, compared with touchRadius.
			float R = (float)Math.sqrt(xc*xc + yc*yc);
			if(R < touchRadius) {
				if (!gpsOn) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

					context.startActivity(intent);
				}
				else {
					handleClick(xc, yc);
				}
				// Touches inside the ring are consumed whichever branch runs; other touches and
				// actions return false.
				return true;
			}
		}
		return false;
	}
	
}
