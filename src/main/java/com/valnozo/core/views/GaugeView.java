/*
 * Draws a round multi-mode gauge inside a cached colored ring, and the mode field picks what it
 * shows: average speed, level, altitude, acceleration or a race timer. Callers push readings
 * through setSpeeds, setAltitude, setAccel and setRaceTimes, and drawContent then hands off
 * through drawGauge to the draw method for the current mode. initSize must run before the first
 * draw because it builds the ring cache and paints, while onMeasure rescales the text from the
 * view radius. Preferences supply colors, units, night and grayscale styling and the saved mode.
 * Taps cycle modes, and two Handler runnables animate the ring color and the race timer.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.units.UnitConverter;
import com.valnozo.lib.AnchoredToast;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GaugeView extends ControlView {
	/**
	 * Mode values are persisted under PREF_MT_MODE and compared in drawGauge, handleTouch and
	 * setMode, so their numbers must stay stable.
	 */
	private static final int MODE_AVER_SPEED = 0;
	private static final int MODE_LEVEL = 1;
	private static final int MODE_ALTITUDE = 2;
	private static final int MODE_ACCEL = 3;
	private static final int MODE_RACE_ALERT = 4;

	/**
	 * Fades the gauge ring from its current color to a target color in steps, writing each step
	 * into ringColor and redrawing.
	 */
	protected class ColorFader {
		public boolean paused;
		/**
		 * Guards against posting a second fade loop: it is true while fadeTask is scheduled or
		 * running.
		 */
		private AtomicBoolean animating;
		private int currentColor = 0;
		private Handler handler;
		float[] currentHsv = new float[] { 0.0f, 0.0f, 0.0f };
		private Runnable fadeTask;
		float[] targetHsv = new float[] { 0.0f, 0.0f, 0.0f };
		private int targetColor = 0;

		protected ColorFader() {

			animating = new AtomicBoolean(false);
			handler = new Handler();
			fadeTask = new Runnable() {
				@Override
				public void run() {
					// The fade ends when the RGB channels match the target or when paused is set;
					// alpha is not compared.
					if (sameColor(currentColor, targetColor) || paused) {
						synchronized (animating) {
							handler.removeCallbacks(this);
							animating.set(false);
						}
					} else {
						// move half way towards the target color
						currentHsv[0] = currentHsv[0] + (targetHsv[0] - currentHsv[0]) / 2.0f;
						currentHsv[1] = currentHsv[1] + (targetHsv[1] - currentHsv[1]) / 2.0f;
						currentHsv[2] = currentHsv[2] + (targetHsv[2] - currentHsv[2]) / 2.0f;
						currentColor = Color.HSVToColor(currentHsv);
						if (sameColor(currentColor, targetColor)) {
							handler.removeCallbacks(this);
							animating.set(false);
						} else
							handler.postDelayed(this, 100);
					}
					// ringColor is written even on the stopping pass, so the last computed color
					// is always the one drawn.
					ringColor = currentColor;
					invalidate();
				}
			};

			paused = false;
		}

		private boolean sameColor(int color1, int color2) {
			if (Color.red(color1) != Color.red(color2))
				return false;

			if (Color.green(color1) != Color.green(color2))
				return false;

			if (Color.blue(color1) != Color.blue(color2))
				return false;

			return true;
		}

		private void startFade() {
			synchronized (this) {
				if (!animating.getAndSet(true)) {
					handler.removeCallbacks(fadeTask);
					handler.postDelayed(fadeTask, 0);
				}
			}
		}

		/**
		 * When no fade is running, the fade starts from the ring's present color; during a fade,
		 * only the target moves and the current in-between color is kept.
		 */
		private void setTarget(int color) {

			if (!animating.get()) {
				currentColor = ringColor;
				Color.colorToHSV(currentColor, currentHsv);
			}
			targetColor = color;
			Color.colorToHSV(color, targetHsv);

			startFade();
		}
	}

	/**
	 * Ring color used when the deceleration alert turns on in race mode.
	 */
	int activeColor = Color.GREEN;
	int baseColor = ColorDefaults.BASE_UI_COLOR;

	private int baseLargeSize = 24;
	private int baseMediumSize = 12;
	private int baseSmallSize = 12;
	private int baseTinySize = 14;
	private boolean nightMode = false;

	int unitColor = Color.WHITE;

	/**
	 * Static, so the tick period and the night dimming factor are shared by every GaugeView; the
	 * factor is whatever the last loadPreferences call read.
	 */
	private static long updateIntervalMs = 110;
	private static float nightDimFactor = 1.0f;

	/**
	 * Radius at which the base text sizes apply unchanged; onMeasure scales the text by the real
	 * radius against this value.
	 */
	private float referenceRadius = 88;
	private Paint.FontMetrics fontMetrics = null;

	private void drawAccel(Canvas canvas, int xc, int yc) {
		valuePaint.setTextSize(largeTextSize);
		valuePaint.setColor(digitColor);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		// Puts the title about 0.6 of a large-text height above center and the value half a height
		// below, with units under the value.
		canvas.drawText(accelLabel, xc, yc - valuePaint.getTextSize() * 0.6f, titlePaint);

		// Locale.US keeps a dot as the decimal separator whatever the device locale is; three
		// decimals are shown.
		String accelText = String.format(Locale.US, "%.3f", acceleration);
		canvas.drawText(accelText, xc, yc + valuePaint.getTextSize() / 2, valuePaint);

		yc += valuePaint.getTextSize() / 2;

		unitPaint.setColor(unitColor);
		canvas.drawText(accelUnits, xc, yc + valuePaint.getTextSize() * 0.7f, unitPaint);
	}

	private void drawAltitude(Canvas canvas, int xc, int yc) {
		int altValue;

		valuePaint.setTextSize(largeTextSize);
		valuePaint.setColor(digitColor);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(altitudeLabel, xc, yc - valuePaint.getTextSize() * 0.6f, titlePaint);

		// Altitude is converted to the chosen unit and then truncated, so 100.9 m in feet gives
		// 331.
		altValue = (int) (altitude * elevationFactor);
		String altText = String.valueOf(altValue);
		canvas.drawText(altText, xc, yc + valuePaint.getTextSize() / 2, valuePaint);

		yc += valuePaint.getTextSize() / 2;

		unitPaint.setColor(unitColor);
		canvas.drawText(elevationUnits, xc, yc + valuePaint.getTextSize() * 0.7f, unitPaint);
	}

	private void drawAverageSpeed(Canvas canvas, int xc, int yc) {
		float unitHeight;

		valuePaint.setTextSize(largeTextSize);
		valuePaint.setColor(digitColor);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		unitPaint.setColor(unitColor);

		// Extended mode shows only the moving speed, 1.4 times larger, with its unit. The normal
		// layout stacks the moving label, the average speed, the overall label and a dimmed
		// overall speed.
		if (extendedMode) {
			valuePaint.setTextSize(largeTextSize * 1.4f);
			canvas.drawText(averageSpeedLabel, xc, yc - valuePaint.getTextSize() * 0.5f, titlePaint);

			canvas.drawText(movingSpeedText, xc, yc + valuePaint.getTextSize() / 2, valuePaint);

			yc += valuePaint.getTextSize() / 2;
			canvas.drawText(speedUnits, xc, yc + valuePaint.getTextSize() * 0.7f, unitPaint);
		} else {
			// Shifts the normal layout up by four density units.
			int off = (int) (4.0f * density);
			canvas.drawText(averageSpeedLabel, xc, yc + titlePaint.getTextSize() / 2 - off, titlePaint);
			canvas.drawText(averageSpeedText, xc, yc - valuePaint.getTextSize() / 2.4f - off, valuePaint);
			unitHeight = unitPaint.getTextSize();
			// The moving label sits one value-text height above the average speed line.
			canvas.drawText(movingLabel, xc, yc - off - valuePaint.getTextSize() / 2.4f - valuePaint.getTextSize(), unitPaint);
			int overallY = (int) (yc - off + valuePaint.getTextSize() / 2.4f);
			canvas.drawText(overallLabel, xc, overallY + unitHeight, unitPaint);
			overallY += unitHeight;
			valuePaint.setColor(dimDigitColor);
			canvas.drawText(overallSpeedText, xc, overallY + valuePaint.getTextSize(), valuePaint);
		}
	}

	Context context;
	private double elevationFactor = 1;

	private String elevationUnits = "m";

	private AnchoredToast notifier = null;

	private Handler handler;
	/**
	 * Raw readings; setSpeeds converts the speeds into the display strings below using
	 * speedFactor.
	 */
	private float acceleration;
	private float altitude;
	private float averageSpeed;

	private float movingSpeed;

	private String averageSpeedText = "0.0";
	private String overallSpeedText = "0.0";
	private String movingSpeedText = "0.0";

	private float overallSpeed;
	protected int viewWidth = 0;
	protected int viewHeight = 0;

	private String averageSpeedLabel = "AVERAGE SPEED";
	private String levelLabel = "LEVEL";
	private String altitudeLabel = "ALTITUDE";
	private String accelLabel = "ACCELERATION";
	private String raceLabel = "RACE";

	private String movingLabel = "moving";
	private String overallLabel = "overall";

	private String accelUnits = "m/ss";

	private void drawLevel(Canvas canvas, int xc, int yc) {
		valuePaint.setTextSize(largeTextSize);
		valuePaint.setColor(digitColor);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(levelLabel, xc, yc - valuePaint.getTextSize() * 0.6f, titlePaint);
	}

	private void drawRace(Canvas canvas, int xc, int yc) {
		// -1 tells drawTime to show "--". Each of the three rows shows the recorded time if there
		// is one, else the running elapsed time, else -1.
		long time = -1;

		valuePaint.setTextSize(largeTextSize);
		valuePaint.setColor(digitColor);
		int dy = (int) (titlePaint.getTextSize() / 2.5f);

		yc += dy;

		if (has0to60)
			time = time0to60;
		else if (timerRunning)
			time = elapsedTime;

		// Rows sit at half a large-text height above and below the shifted center and at 1.5
		// heights below it; the value is right-aligned just right of center.
		drawTime(canvas, xc + largeTextSize / 3, yc - largeTextSize / 2, time);

		if (has0to100)
			time = time0to100;
		else if (timerRunning)
			time = elapsedTime;
		else
			time = -1;

		drawTime(canvas, xc + largeTextSize / 3, yc + largeTextSize / 2, time);

		if (hasQuarterMile)
			time = timeQuarterMile;
		else if (timerRunning)
			time = elapsedTime;
		else
			time = -1;

		drawTime(canvas, xc + largeTextSize / 3, yc + largeTextSize * 1.5f, time);

		canvas.drawText(raceLabel, xc, yc - largeTextSize * 1.5f, titlePaint);

		// Labels are right-aligned left of the values and narrowed to 0.85. Align and scale are
		// restored afterwards because unitPaint is shared with the other modes.
		unitPaint.setTextAlign(Paint.Align.RIGHT);
		unitPaint.setTextScaleX(0.85f);
		int labelY = (int) (yc - mediumTextSize / 3);
		canvas.drawText("0-60", xc - largeTextSize, labelY - largeTextSize / 2, unitPaint);
		canvas.drawText("0-100", xc - largeTextSize, labelY + largeTextSize / 2, unitPaint);

		canvas.drawText("1/4", xc - largeTextSize, labelY + largeTextSize * 1.5f, unitPaint);
		unitPaint.setTextScaleX(1.0f);
		unitPaint.setTextAlign(Paint.Align.CENTER);
	}

	private int digitColor = ColorDefaults.DIGIT_COLOR;
	private int dimDigitColor = ColorDefaults.DIGIT_COLOR;

	float density = 1.0f;
	float borderWidth = 7.0f;
	private boolean extendedMode = false;

	private Runnable tickTask;
	/** Flag whether timer is running **/
	private AtomicBoolean timerFlag = new AtomicBoolean(false);
	private boolean timerRunning = false;

	private long startTime = 0;
	private long elapsedTime = 0;

	/**
	 * Race times in milliseconds; zero means not recorded, and a negative value turns the ring red
	 * in drawGauge.
	 */
	private long time0to60 = 0;

	private long time0to100 = 0;

	private long timeQuarterMile = 0;

	private boolean has0to60 = false;
	private boolean has0to100 = false;
	private boolean hasQuarterMile = false;
	private boolean accelAlertActive = false;
	private long pressTime = 0;
	private float touchDistance = 0;
	private int radius = 0;
	private int mode = 0;
	private int speedUnitsIndex = 0;
	private int elevationUnitsIndex = 0;
	String speedUnits = "km/h";
	private float largeTextSize = 24;
	private float mediumTextSize = 12;
	private float smallTextSize = 12;

	private Typeface typeface = null;
	private float tinyTextSize = 12;
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double speedFactor = 3.6;

	/**
	 * Built in initSize and resized in onMeasure. It is null before initSize and after recycle.
	 */
	RingCache ringCache = null;
	boolean grayscale = false;
	int ringColor = ColorDefaults.BASE_UI_COLOR;
	private boolean proVersion = false;
	ColorFader colorFader = new ColorFader();

    /**
     * Reloads labels and the unit color. A saved PREF_UNITS_COLOR replaces the resource color, and
     * then night dimming and grayscale are applied in that order.
     */
    protected void loadStrings(Resources r) {
	averageSpeedLabel = r.getString(ResourceIds.mt_aver_speed_title);
	levelLabel = r.getString(ResourceIds.mt_level_title);
	altitudeLabel = r.getString(ResourceIds.mt_altimeter_title);
	accelLabel = r.getString(ResourceIds.mt_accel_title);
	raceLabel = r.getString(ResourceIds.mt_racing_title);

	movingLabel = r.getString(ResourceIds.mt_aver_speed_moving);
	overallLabel = r.getString(ResourceIds.mt_aver_speed_overall);

	accelUnits = r.getString(ResourceIds.accel_units_ms);
	unitColor = r.getColor(ColorRes.unit_color);
	SharedPreferences clrPref = ProfileManager.getCurrentSharedPreferences(context);
	if (clrPref != null)
	    unitColor = clrPref.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
	if (nightMode) {
	    unitColor = UtilityHelpers.darken(unitColor, nightDimFactor);
	}
	if (grayscale) {
	    unitColor = UtilityHelpers.toGrayscale(unitColor);
	}
    }

    protected void initPaints(Resources r) {
	// density takes this dimension and scales fixed offsets such as the 4-unit shift and the
	// ascent margin.
	final float pixelF = r.getDimension(DimenIds.one_pixel_real);
	density = pixelF;

	strokePaint.setColor(0xFFFFFFFF);
	strokePaint.setStyle(Paint.Style.STROKE);
	strokePaint.setStrokeWidth(2.0f);

	if (typeface == null) {
	    typeface = Typeface.create("sans", Typeface.BOLD);
	}

	valuePaint.setTypeface(typeface);
	valuePaint.setColor(0xFFFFFFFF);
	valuePaint.setStyle(Paint.Style.FILL);
	valuePaint.setTextAlign(Paint.Align.CENTER);

	valuePaint.setTextSize(largeTextSize);
	// The metrics object is created once and then refilled at the current large text size.
	// ascentOffset is the text ascent less two density units.
	if (fontMetrics == null) {
	    fontMetrics = valuePaint.getFontMetrics();
	}
	if (fontMetrics != null) {
	    valuePaint.getFontMetrics(fontMetrics);
	    ascentOffset = -fontMetrics.ascent - density * 2.0f;
	}

	unitPaint.setStyle(Paint.Style.FILL);
	unitPaint.setTextAlign(Paint.Align.CENTER);

	titlePaint.setTypeface(typeface);
	titlePaint.setStyle(Paint.Style.FILL);

	if (nightMode) {
	    titlePaint.setColor(UtilityHelpers.darken(Color.GRAY, nightDimFactor));
	} else {
	    titlePaint.setColor(Color.GRAY);
	}
	titlePaint.setTextAlign(Paint.Align.CENTER);
	titlePaint.setTextScaleX(0.85f);

	// Text sizes are set again at the end so all three paints match the current size fields.
	valuePaint.setTextSize(largeTextSize);
	unitPaint.setTextSize(mediumTextSize);
	titlePaint.setTextSize(smallTextSize);
    }

	private float ascentOffset = 0;

	private void drawTime(Canvas canvas, float x, float y, long time) {
		String ms;
		// A time below -1 is moved up by 60000 before being split, so it displays within the
		// one-minute range.
		if (time < -1)
			time += 60000;
		// 12345 ms gives seconds 12 and hundredths 34, drawn as "12" and ".34"; 5 hundredths
		// becomes ".05" through the padding below.
		int seconds = (int) ((time / 1000) % 60);
		int hundreds = (int) ((time / 10) % 100);

		String timeText = String.valueOf(seconds);
		if (time == -1)
			timeText = "--";

		valuePaint.setTextSize(largeTextSize);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(timeText, x, y, valuePaint);

		if (time != -1) {
			if (hundreds < 10) {
				ms = ".0" + String.valueOf(hundreds);
			} else
				ms = "." + String.valueOf(hundreds);

			valuePaint.setTextSize(tinyTextSize);
			valuePaint.setTextAlign(Paint.Align.LEFT);

			// The hundredths are drawn in tiny text, left-aligned at the same x, so they begin
			// where the right-aligned seconds end.
			y = y - ascentOffset + tinyTextSize;

			canvas.drawText(ms, x, y, valuePaint);
		}
	}

	private void saveMode() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("PREF_MT_MODE", mode);
			edit.putBoolean("PREF_MT_EXT_MODE", extendedMode);
			// commit writes synchronously on the calling thread before it returns.
			edit.commit();
		}
	}

	public GaugeView(final Context context) {
		super(context);

		this.context = context;
		// The no-argument Handler binds to the constructing thread's Looper, so the view must be
		// built on a thread that has one, such as the UI thread.
		handler = new Handler();
		notifier = new AnchoredToast(context, this);

		// The pro flag comes from the process name and is only passed to RingCache.
		proVersion = UtilityHelpers.isProcessNamed(this.context, "speedometerpro");

		tickTask = new Runnable() {
			@Override
			public void run() {
				// update UI
				long now = System.currentTimeMillis();
				// Recomputes elapsed time every updateIntervalMs. At 60 s the timer stops itself,
				// and drawRace then shows "--" for rows without a recorded time.
				elapsedTime = now - startTime;
				if (elapsedTime >= 60000) {
					synchronized (timerFlag) {
						handler.removeCallbacks(this);
						timerFlag.set(false);
						timerRunning = false;
					}
				} else
					handler.postDelayed(this, updateIntervalMs);
				invalidate();
			}
		};
	}

	public void setRaceTimes(long _0to60, long _0to100, long _qm, boolean decel) {
		time0to60 = _0to60;
		time0to100 = _0to100;
		timeQuarterMile = _qm;
		// A zero argument clears that time's flag, so a row shows elapsed time or "--" instead.
		has0to60 = (_0to60 != 0);
		has0to100 = (_0to100 != 0);
		hasQuarterMile = (_qm != 0);

		// Only in race mode does the decel flag drive the ring: a change fades toward activeColor
		// or back to baseColor, and an unchanged flag starts no fade.
		if (mode == MODE_RACE_ALERT) {
			if (accelAlertActive != decel) {
				accelAlertActive = decel;
				if (decel) {
					colorFader.setTarget(activeColor);
				} else {
					colorFader.setTarget(baseColor);
				}
			}
			invalidate();
		}

	}

	public void setSpeeds(float aver, float overall, float moving) {
		// A value of 515 or more is ignored and the previous value is kept.
		if (aver < 515.0f)
			averageSpeed = aver;
		if (overall < 515.0f)
			overallSpeed = overall;
		if (moving < 515.0f)
			movingSpeed = moving;

		// The value is converted with speedFactor and truncated to one decimal: 10 × 3.6 gives 360
		// tenths, shown as "36.0".
		averageSpeedText = String.valueOf(((int) (averageSpeed * speedFactor * 10.0)) / 10f);
		overallSpeedText = String.valueOf((int) (overallSpeed * speedFactor * 10.0) / 10f);
		movingSpeedText = String.valueOf((int) (movingSpeed * speedFactor * 10.0) / 10f);
	}

	public void startTimer() {
		synchronized (this) {
			// A second start while running is ignored. Starting clears the three times and
			// the has flags.
			if (timerFlag.getAndSet(true) == false) {
				timerRunning = true;
				time0to60 = 0;
				time0to100 = 0;
				timeQuarterMile = 0;
				has0to60 = false;
				has0to100 = false;
				hasQuarterMile = false;
				// tickTask is posted with no delay, so the first tick and redraw happen on the
				// next Handler pass.
				startTime = System.currentTimeMillis();
				handler.removeCallbacks(tickTask);
				handler.postDelayed(tickTask, 0);
			}
		}
	}

	public void stopTimer() {
		synchronized (this) {
			// Nests inside the same timerFlag lock that tickTask takes when it stops itself, so
			// both stop paths clear the flags together.
			synchronized (timerFlag) {
				handler.removeCallbacks(tickTask);
				timerFlag.set(false);
				timerRunning = false;
				invalidate();
			}
		}
	}

	public int getMode() {
		return mode;
	}

	protected void drawGauge(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int radius = 0;
		int xc = width / 2;
		int yc = height / 2;
		int color = ringColor;

		strokePaint.setStrokeWidth(borderWidth);
		strokePaint.setColor(Color.BLACK);
		// The black border stroke is inset by half its width so that it stays inside the smaller
		// of the two view dimensions.
		radius = Math.min(xc, yc);
		canvas.drawCircle(xc, yc, (radius - borderWidth / 2), strokePaint);

		if (mode == MODE_RACE_ALERT) {
			// Either negative recorded time overrides the faded ring color with red for this frame
			// only.
			if (has0to60 && (time0to60 < 0))
				color = Color.RED;
			if (has0to100 && (time0to100 < 0))
				color = Color.RED;
		}

		// ringCache is created in initSize and cleared in recycle, so initSize must run before any
		// draw.
		ringCache.draw(canvas, xc, yc, color);

		switch (mode) {
		case MODE_RACE_ALERT:
			drawRace(canvas, xc, yc);
			break;
		case MODE_ACCEL:
			drawAccel(canvas, xc, yc);
			break;
		case MODE_ALTITUDE:
			drawAltitude(canvas, xc, yc);
			break;
		case MODE_LEVEL:
			drawLevel(canvas, xc, yc);
			break;
		case MODE_AVER_SPEED:
			drawAverageSpeed(canvas, xc, yc);
			break;
		}
	}

	
	@Override
	protected void drawContent(Canvas canvas) {
		drawGauge(canvas);
	}

	@Override
	public boolean initSize(int width, int height, int oldWidth, int oldHeight) {
		viewWidth = width;
		viewHeight = height;

		Resources r = getResources();

		final float pixelF = r.getDimension(DimenIds.one_pixel_real);
		density = pixelF;

		// A new cache is built on every size change, with an outer radius of half the smaller side
		// less the border and a thickness of 15% of the smaller side.
		ringCache = new RingCache((int)(Math.min(viewWidth, viewHeight)/2 - borderWidth), (int)(Math.min(viewWidth, viewHeight)*0.15), 
				true, Bitmap.Config.ARGB_8888, proVersion);

		loadStrings(r);
		initPaints(r);

		layoutState = 1;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if ((w <= 0) || (h <= 0))
			return;

		// Example: a 200 × 200 view with border 7 gives radius 94 and a text factor of 94 / 88 ×
		// 1.5 ≈ 1.60, so a large size of about 38.5.
		radius = (int) (Math.min(w, h) / 2 - borderWidth) + 1;
		if ((ringCache != null) && (ringCache.currentSize != radius)) {
			// The cache is resized only when its size differs from the new radius, here with a
			// thickness of 10% of the smaller side.
			ringCache.configure(radius, (int)(Math.min(w, h)*0.1), true);
		}

		Resources r = getResources();
		// These reload paints with the old sizes; the new sizes below then replace them.
		loadStrings(r);
		initPaints(r);
		final float factor = radius / referenceRadius * 1.5f;
		largeTextSize = factor * baseLargeSize;
		mediumTextSize = factor * baseMediumSize;
		smallTextSize = factor * baseSmallSize;
		tinyTextSize = factor * baseTinySize;

		valuePaint.setTextSize(largeTextSize);
		unitPaint.setTextSize(mediumTextSize);
		titlePaint.setTextSize(smallTextSize);
		// Metrics are read again at the new large size so that the hundredths offset in drawTime
		// follows the scaling.
		valuePaint.getFontMetrics(fontMetrics);
		ascentOffset = -fontMetrics.ascent - density * 2.0f;
	}

	@Override
	protected void onLongPress() {

		if (mode == MODE_RACE_ALERT) {
			if (hapticFeedback) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
			invalidate();
		}

		// Action 1 is sent on every long press, whatever the mode; a short tap sends action 0.
		sendAction(1, 0, 0, 0);
	}
	
	@Override
	protected boolean handleTouch(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int cx = getMeasuredWidth() / 2;
			int cy = getMeasuredHeight() / 2;
			float deltaX = event.getX() - cx;
			float deltaY = event.getY() - cy;
			// The distance is scaled by 0.8, so presses up to 1.25 radii from center are accepted:
			// 125 px for a radius of 100.
			touchDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) * 0.8f;
			if (touchDistance < radius) {
				if (hapticFeedback) {
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				}
				pressTime = System.currentTimeMillis();
				return true;
			}
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			long currTime = System.currentTimeMillis();
			// A release before LONG_PRESS_DELAY counts as a tap and cycles average speed to
			// altitude to race and back. Level, acceleration and extended average speed are left
			// unchanged.
			if (currTime - pressTime < ControlView.LONG_PRESS_DELAY) {
				if (!((mode == MODE_AVER_SPEED) && (extendedMode))) {
					switch (mode) {
					case MODE_AVER_SPEED:
						setMode(MODE_ALTITUDE);
						break;
					case MODE_ALTITUDE:
						setMode(MODE_RACE_ALERT);
						break;
					case MODE_RACE_ALERT:
						setMode(MODE_AVER_SPEED);
						break;
					}
				}
				sendAction(0, 0, 0, 0);
				invalidate();
				return false;
			}
		}

		return true;
	}
	public void setAccel(float accel) {
		acceleration = accel;
		if (mode == MODE_ACCEL)
			invalidate();
	}

	public void setAltitude(float alt) {
		altitude = alt;
		if (mode == MODE_ALTITUDE)
			invalidate();
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setExtedndedMode(boolean em) {
		extendedMode = em;
	}

	public void setMode(int newMode) {
		// Values above 4 are ignored. Each accepted mode is saved at once, so loadPreferences
		// restores it.
		if (newMode <= 4) {

			int oldMode = mode;
			mode = newMode;
			saveMode();

			// Leaving race mode with the alert on fades the ring back to baseColor; entering race
			// mode with the alert still on fades it to green.
			if ((oldMode == MODE_RACE_ALERT) && accelAlertActive) {
				colorFader.setTarget(baseColor);
			} else if ((mode == MODE_RACE_ALERT) && accelAlertActive) {
				colorFader.setTarget(Color.GREEN);
			}

			// Only the three modes in the tap cycle announce their title in the anchored toast.
			switch (mode) {
			case MODE_ALTITUDE:
				notifier.showMessage(altitudeLabel);
				break;
			case MODE_RACE_ALERT:
				notifier.showMessage(raceLabel);
				break;
			case MODE_AVER_SPEED:
				notifier.showMessage(averageSpeedLabel);
				break;
			}
			invalidate();
		}
	}
	@Override
	public void setNightMode(boolean night) {
		// When preferences are available, loadPreferences replaces this value with
		// PREF_NIGHT_MODE.
		nightMode = night;
		loadPreferences();
	}

	@Override
	public void loadPreferences() {
		super.loadPreferences();

		// The night flag from before this load is kept, so a change can trigger initPaints below.
		boolean tmpNightMode = nightMode;

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR);
			// The dim digit color is the digit color darkened by 0.2; night dimming and grayscale
			// are then applied to each color in that order.
			dimDigitColor = UtilityHelpers.darken(digitColor, 0.2f);
			baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			nightDimFactor = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			if (nightMode) {
				baseColor = UtilityHelpers.darken(baseColor, nightDimFactor);
				digitColor = UtilityHelpers.darken(digitColor, nightDimFactor);
				dimDigitColor = UtilityHelpers.darken(dimDigitColor, nightDimFactor);
			}

			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
			if (grayscale) {
				dimDigitColor = UtilityHelpers.toGrayscale(dimDigitColor);
				unitColor = UtilityHelpers.toGrayscale(unitColor);
				digitColor = UtilityHelpers.toGrayscale(digitColor);
				baseColor = UtilityHelpers.toGrayscale(baseColor);
			}

			int oldSpeedUnits = speedUnitsIndex;

			// The unit index is parsed from a string preference, and a non-numeric value throws
			// NumberFormatException. 1 selects speed_units_ml, 2 knots, and any other value km at
			// 3.6.
			speedUnitsIndex = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			switch (speedUnitsIndex) {
			case 1:
				speedUnits = getResources().getString(ResourceIds.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2:
				speedUnits = getResources().getString(ResourceIds.speed_units_knots);
				speedFactor = 1.943844;
				break;
			default:
				speedUnits = getResources().getString(ResourceIds.speed_units_km);
				speedFactor = 3.6;
				break;
			}

			int oldElevationUnits = elevationUnitsIndex;
			elevationUnitsIndex = Integer.parseInt(prefs.getString("PREF_ELEVATION_UNITS", "1"));
			// Index 1, the default, selects feet with factor 3.281; any other index selects
			// meters.
			if (elevationUnitsIndex != 1) {
				elevationUnits = getResources().getString(ResourceIds.elevation_units_meters);
				elevationFactor = 1;
			} else {
				elevationUnits = getResources().getString(ResourceIds.elevation_units_feet);
				elevationFactor = 3.281;
			}

			// Keeps an active race alert's color instead of resetting the ring to the base color.
			if ((mode != MODE_RACE_ALERT) || (!accelAlertActive))
				ringColor = baseColor;

			Resources r = getResources();
			loadStrings(r);

			if ((oldSpeedUnits != speedUnitsIndex) || (oldElevationUnits != elevationUnitsIndex) || (tmpNightMode != nightMode)) {
				initPaints(r);
			}

			// Restores the mode saved by setMode without running setMode's fade or toast.
			mode = prefs.getInt("PREF_MT_MODE", 0);
			extendedMode = prefs.getBoolean("PREF_MT_EXT_MODE", false);

			invalidate();
		}
	}

	@Override
	public void recycle() {
		// After this, the cache is null until initSize builds a new one.
		if (ringCache != null)
			ringCache.recycle();
		ringCache = null;
	}

	/**
	 * Accepts and ignores the converter; the gauge shows no weather data.
	 */
	public void setWeather(UnitConverter weather) {
	}
}
