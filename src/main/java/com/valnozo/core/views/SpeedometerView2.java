/*
 * Renders a speedometer that fills the view in one of four layouts chosen by renderView: a round
 * dial with an animated needle, a simpler dial whose ticks light up to the current speed, a
 * mirrored HUD with a speed arc and information panels, and a mirrored digits-only HUD with a
 * coloured glow. Speeds arrive in m/s through setSpeed, which feeds the screenshot detector,
 * converts with the unit factor, tracks the maximum, may stretch the scale and picks a speed-limit
 * colour before starting the Handler-driven colour and needle animation. Scale geometry is
 * precomputed into the ScaleTick array under tickLock by buildScaleTicks, called from setMaxSpeeds
 * and from the scale-stretch animation, and the drawing methods only read it. initSize creates the
 * gauge and needle caches that onMeasure and the dial drawing use, and loadPreferences sets the
 * unit factors, so until it runs every converted speed is zero.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Px;

import app.util.screenshot.ScreenshotUtils;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.SpeedSampler;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.widget.Announcer;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.FileUtils;
import com.valnozo.toolcore.utils.FontAwesome;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

// Full screen speedometer view.
public class SpeedometerView2 extends ControlView {

	static {
		Integer.parseInt(Build.VERSION.SDK);
	}

	// below this speed the profile name alpha depends on the speed
	private static float slowSpeedThreshold = 20.0f;
	// profile name alpha at higher speeds
	private static int defaultProfileNameAlpha = 30;
	// dimmer parameter for profile name alpha
	private static float slowAlphaFactor = 9.75f;
	// current profile name alpha
	private static int profileNameAlpha = 30;

	// delay for color and needle animation steps
	private static long animationDelay = 100L;
	/**
	 * Darkening factor for night colours; loadPreferences replaces it from PREF_NIGHT_COLOR_DIM,
	 * default 0.4.
	 */
	private static float nightModeDimFactor = 1.0f;
	// delay for scale animation steps
	private static long tripAnimationDelay = 50L;
	/**
	 * Static, like the profile-name fields above, so every instance shares it; loadPreferences and
	 * setProfileName overwrite it.
	 */
	private static String profileName = "Standard";

	/**
	 * 1 selects the mirrored HUD layouts in renderView; any other value selects the dial layouts.
	 * It also makes colorForSpeed fall back to black instead of normalColor, disables the
	 * long-press max reset and hides the searching text under the dashes.
	 */
	private int viewMode = 0;
	/**
	 * 1 selects the needle dial and enables needle animation; loadPreferences reads it from
	 * PREF_SPEEDOMETER_SUBVIEW.
	 */
	private int subView = 1;
	/**
	 * Read from PREF_KEEP_MAX_SPEED; when set, both dial layouts draw the max speed panel and
	 * drawTickMarks marks the tick at the maximum with a thick warnColor line.
	 */
	private boolean showMaxSpeed = false;
	/**
	 * Size of one real pixel, read from DimenIds.one_pixel_real in initSize and updateNormalScale;
	 * stroke widths, needle offsets, cell gaps and probe text sizes are multiples of it.
	 */
	float density = 1.0f;
	/**
	 * Width of the black outer ring; setBorderWidth sets it to 1.5 times the border width. It is
	 * subtracted from the radius when building ticks, sizing the gauge and needle caches and
	 * placing the needle, so a change shows only after the next layout and tick rebuild.
	 */
	float dialMargin = 14.0f;
	protected int viewWidth = 0;
	protected int viewHeight = 0;

	// scaling ratio for the main speed digits
	protected float digitSizeRatio = 0.39f;
	/**
	 * Overscale applied to the probe size before loadFonts fits the sample '888' into the
	 * available width.
	 */
	protected float fitFactor = 1.1f;
	/**
	 * Recomputed by loadFonts as the fitted '888' size divided by secondaryScale times the short
	 * side; it sizes the HUD digits and the small and tiny digit widths.
	 */
	protected float labelRatio = 0.95f;
	// scaling ratio for widget secondary elements
	protected float secondaryScale = 0.8f;
	/**
	 * Shrinks the digits of readings of 1000 and above in drawSpeedDigit; readings from 100 use
	 * secondaryScale instead.
	 */
	protected float thousandsScale = 0.65f;

	/**
	 * Filled by loadColors from fixed values, preferences and digitColorSetting; night mode
	 * darkens and grayscale converts several of them there, so they are only correct after
	 * loadColors has run with the current flags.
	 */
	protected int dialDigitColor;
	protected int dimmedColor;
	protected int warnColor;
	protected int tickColor;
	protected int alertColor;
	protected int normalColor;
	protected int okColor;
	protected int cautionColor;
	/**
	 * Read from PREF_BASE_UI_COLOR and darkened in night mode; loadColors copies it into
	 * normalColor, and a change of it makes loadPreferences reload colours and fonts and post a
	 * redraw.
	 */
	protected int baseUiColor = ColorDefaults.BASE_UI_COLOR;
	protected int unitsColor;
	/**
	 * HUD drawing colour built from the RGB of PREF_HUD_COLOR with PREF_HUD_ALPHA as alpha; every
	 * HUD panel, arc and digit uses it.
	 */
	protected int foregroundColor;

	/**
	 * loadFonts sets the title size to 8% and the subtitle size to 5% of the short side; these
	 * defaults apply only before the first loadFonts.
	 */
	protected float titleTextSize = 23.0f;
	protected float subTitleTextSize = 23.0f;

	// Speedometer sweep angle and start angle
	private float sweepAngle = 270.0f;
	/**
	 * In degrees. buildScaleTicks rotates a 12 o'clock tick template clockwise by it, while
	 * drawNeedle subtracts 90 because its trigonometric zero points to 3 o'clock, so both land on
	 * the same direction for the same value.
	 */
	private float startAngle = 195.0f;

	// maximum reachable speed in km/h
	private int maxKmh = 240;
	// maximum reachable speed in mph
	private int maxMph = 150;
	// maximum reachable speed in knots
	private int maxKnots = 130;
	// minimum reachable speed
	private int minSpeed = 0;

	// major/minor steps
	private int stepKmh = 2;
	private int stepMph = 1;
	private int stepKnots = 2;
	/**
	 * Label steps come from tickIntervalFor and minor steps from majorStepFor. For example a 240
	 * km/h scale uses step 2 and label step 20, giving 121 ticks with labels on 13 of them (0, 20,
	 * ... 240).
	 */
	private int labelStepKmh = 20;
	private int labelStepMph = 10;
	private int labelStepKnots = 20;

	// current scale step
	private int currentStep = 2;

	// indicated speed scale factor
	private float indicatedScale = 1.0f;

	// pre-calculated ticks for the speedometer scale
	private ScaleTick[] scaleTicks = null;
	// current number of ticks in the scaleTicks array
	private int tickCount = 0;
	// Synchronization object for the ticks array
	private Object tickLock = new Object();

	/**
	 * True when the process name matches the pro variant; it is passed on to the RingCache
	 * constructor in initSize.
	 */
	private boolean proVersion = false;

	Typeface fontRegular = null;
	Typeface fontBold = null;
	/**
	 * Digit text size in density units set by loadFonts before the fitted sizes are applied to
	 * digitPaint.
	 */
	int fontSizeBase = 112;
	int shadowColor = Color.WHITE;

	// ----------------------- Localized strings ----------------------
	String searchingText = "Searching\nfor reliable\nGPS signal";
	/**
	 * Placeholders until loadPreferences and loadColors replace them with localized resource
	 * strings for the selected units.
	 */
	String speedUnitLabel = "km/h";
	String maxSpeedTitle = "Max";
	String distanceUnitLabel = "km";
	String timeTitle = "TIME";
	String tripTimeTitle = "TRIP TIME";
	String todayTimeTitle = "TODAY TIME";
	String tripDistanceTitle = "TRIP DISTANCE";
	String todayDistanceTitle = "TODAY DISTANCE";
	String compassTitle = "COMPASS";
	String averageTitle = "AVERAGE";
	String movingAverageTitle = "MOVING AVERAGE";

	// -----------------------------------------------------------------

	int digitColorSetting = ColorDefaults.DIGIT_COLOR;

	/**
	 * Per-digit glyph widths at four text sizes, indexed by digit value and filled by
	 * measureDigitWidths; the ones are placeholders until the first measurement.
	 */
	protected float[] digitWidthLarge = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected float[] digitWidthMedium = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected float[] digitWidthSmall = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected float[] digitWidthTiny = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected String digitChars = "0123456789";
	/**
	 * Per-digit factors indexed by digit value that drawSpeedDigit multiplies into or divides out
	 * of the digit spacing, so a narrow glyph such as 1 (0.80) changes how close its neighbours
	 * are drawn.
	 */
	protected float[] digitSkew = new float[] { 1.0f, 0.80f, 1.0f, 1.0f, 1.0f, 1.0f, 0.95f, 0.98f, 0.95f, 1.0f };
	/**
	 * Seven x,y points of one tick template at 12 o'clock, rotated into tickCoordsOut by
	 * buildScaleTicks: 0-1 start, 2-3 short end, 4-5 labelled end and limit mark start, 8-9 limit
	 * mark end, and 10-11, 12-13 and 6-7 the label anchors for values below 100, below 200 and
	 * from 200.
	 */
	protected float[] tickCoordsSrc = new float[14];
	protected float[] tickCoordsOut = new float[14];

	/**
	 * Shared scratch rectangle reused by the measuring and drawing helpers; its contents are
	 * whatever the last getTextBounds call on any paint left in it.
	 */
	Rect textBounds = new Rect();

	/**
	 * Scratch matrix for the extra horizontal flip of the needle glow in drawCompassDial.
	 */
	Matrix tempMatrix = new Matrix();

	// Specific HUD rendering settings
	Matrix mirrorMatrix = new Matrix();
	/**
	 * Set in onMeasure to 5% of the dial width; arcBounds is inset by half of it so the stroked
	 * arc stays inside dialBounds.
	 */
	private float arcStrokeWidth = 1;
	/**
	 * Scratch points shared by drawMirroredSpeedometer and drawNeedle for the two ends of the arc
	 * end marker and of the needle.
	 */
	PointF arcPointOuter = new PointF();
	PointF arcPointInner = new PointF();

	private Path needlePath = new Path();
	private PointF needleTipPoint = new PointF();
	private PointF needleTailPoint = new PointF();

	/**
	 * Base colours for the needle glow layers; loadPreferences copies darkRed, faintRed and red,
	 * darkened in night mode, into whiteHalf, whiteFaint and needleRed.
	 */
	private int darkRed = Color.argb(128, 128, 0, 0);
	private int faintRed = Color.argb(64, 128, 0, 0);
	private int brightRed = Color.argb(255, 245, 32, 32);
	private int red = Color.argb(255, 255, 0, 0);
	private int lightRed = Color.argb(255, 255, 64, 64);

	/**
	 * Initial values that hold only until loadPreferences replaces them from the red bases above.
	 */
	private int whiteHalf = Color.argb(128, 255, 255, 255);
	private int whiteFaint = Color.argb(64, 255, 255, 255);
	private int orange = Color.argb(255, 255, 128, 96);
	private int needleRed = Color.argb(255, 255, 0, 0);

    /**
     * Area covering the max speed value, title and icon, set by drawMaxSpeedPanel and emptied by
     * drawRoundDial when the panel is hidden; getMaxSpeedRect hands out this same object.
     */
    private Rect maxSpeedRect = new Rect();
    /**
     * User toggle stored as PREF_MAXSPEED_SHOT; screenshots are taken only when both this and
     * maxSpeedShotEnabled are true, which loadPreferences and toggleMaxSpeedShot copy into
     * speedSampler.enabled.
     */
    boolean maxSpeedShotOn = false;
    boolean maxSpeedShotEnabled = false;
    /**
     * When false, drawTickMarks draws the limit marks of ticks above the current speed fully
     * opaque instead of in the tick alpha.
     */
    boolean solidNeedle = true;

    /**
     * Created in initSize, released and set to null in recycle.
     */
    RingCache gaugeCanvas = null;
    /**
     * Created in initSize, rendered again for the new size in onMeasure and drawn by
     * drawCompassDial in the current limit colour.
     */
    SectorGlow needleRenderer = null;

    /**
     * Square dial area set in onMeasure: side w at the top in portrait, side h at the left in
     * landscape, both starting at the origin.
     */
    private RectF dialBounds = new RectF();
    private RectF arcBounds = new RectF();
    /**
     * Dial square with its bottom raised to the arc bounds and its right edge pulled in 2 px; the
     * average speed block is drawn into it.
     */
    private RectF lowerBounds = new RectF();

    /**
     * Panel cells set in onMeasure; portrait fills all six as a two-column grid below the dial,
     * landscape uses the first four stacked to the right of it.
     */
    private Rect[] cellRects = new Rect[] { new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect() };
    /**
     * Computed by measureTextSizes from the size of the first cell; every panel in portrait and
     * landscape uses these same sizes.
     */
    private float maxSpeedTextSize = 32;
	private float speedTextSize = 32;
	private float unitTextSize = 32;
	private float labelTextSize = 12;
	/**
	 * Width of '8888.' at speedTextSize; panels right-align their integer part and left-align
	 * their decimal or seconds at cell.left plus this width.
	 */
	private int digitWidthPx = 0;
	/**
	 * True in portrait; it selects six panels in dialOrderFull order, takes 5% off speedTextSize
	 * and makes drawPanelFrame draw the vertical edge line.
	 */
	private boolean twoColumnLayout = true;

	/**
	 * Title widths from measureTextSizes, scaled to labelTextSize and padded by 30% of it;
	 * drawPanelFrame paints a black box of this width behind each title.
	 */
	private int timeTitleWidth = 0;
	private int tripTimeWidth = 0;
	private int todayTimeWidth = 0;
	private int tripDistanceWidth = 0;
	private int todayDistanceWidth = 0;
	private int averageTitleWidth = 0;
	private int compassTitleWidth = 0;

	private boolean dragging = false;
	private float touchDownX;
	private float touchDownY;

	/**
	 * Only compared in setSpeedUnit to decide whether to redraw; conversion follows speedUnits
	 * instead.
	 */
	private int speedUnitIndex = 0;

	/**
	 * Rounded, non-negative speed in display units after indicatedScale; it drives the digits, the
	 * lit ticks, the scale stretch and the limit colour.
	 */
	private int currentSpeed = 0;
	/**
	 * Unrounded, non-negative display-unit speed used for the one-decimal readings.
	 */
	private float convertedSpeed = 0;

	/**
	 * Highest speed seen in display units; setSpeed raises it whenever convertedSpeed exceeds it
	 * and resetMaxSpeed sets it to 0.
	 */
	private float maxSpeedConverted = 0;
	/**
	 * Max speed in m/s as passed to setMaxSpeed, already multiplied by indicatedScale when it
	 * comes from setSpeed; compared with slowSpeedLimit to pick the decimal max text.
	 */
	private float maxSpeedRaw = 0;

	/**
	 * Preformatted max speed: rounded integer and one decimal formatted with Locale.US, so the
	 * decimal separator is a dot in every locale.
	 */
	private String maxSpeedText = "";
	private String maxSpeedDecimalText = "";

	/**
	 * Saves a screenshot at each local speed peak that beats the level of the previous shot. For
	 * samples 50, 60, 55 the fall from 60 fires a shot and raises triggerLevel to 60; a later rise
	 * to 58 and fall does not fire, while a rise to 62 and fall does, because triggerLevel only
	 * ever grows.
	 */
	private class SpeedShotDetector {

		private float peakSpeed = 0;
		private float triggerLevel = 0;
		private float previousSpeed = 0;
		public boolean enabled = false;
		/**
		 * Wall-clock time of the previous sample; when no track filename exists it names the
		 * screenshot, so the name carries the time of the peak sample rather than the falling one.
		 */
		private long lastSampleTime = 0;

        /**
         * Called on every new speed value. Saves a screenshot of the parent view
         * when the speed starts to fall after exceeding the last saved level.
         */
        public void onSpeedSample(float currentSpeed) {
            // With ThemeConfig.debug set it returns before updating previousSpeed and
            // lastSampleTime, so no shots are taken at all.
            if (ThemeConfig.debug) return;

            if(enabled) {
				if (currentSpeed > peakSpeed) {
					peakSpeed = currentSpeed;
				} else if (currentSpeed < previousSpeed) {
					// The fall is checked only when the sample is not above peakSpeed, so a sample
					// that sets a new peak never fires a shot itself.
					if (previousSpeed > triggerLevel) {
						triggerLevel = previousSpeed;
						// Captures the parent view rather than this view, so everything drawn
						// around the speedometer is included in the image.
						Bitmap bitmap = ScreenshotUtils.captureView((View) SpeedometerView2.this.getParent(), null);
						String filename = TrackStore.getDefaultFilename();
                        if(filename == null) {
                            filename = ScreenshotUtils.formatTimestamp(lastSampleTime);
                        }
                        // Written as JPEG at quality 40.
                        FileUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.JPEG, 40);
					}
				}
			}

			// Updated for every sample whether or not detection is enabled, so turning it on
			// compares against a current previous value.
			previousSpeed = currentSpeed;
			lastSampleTime = System.currentTimeMillis();
		}
	}
	/**
	 * Fed by setSpeed with the raw m/s value, before indicatedScale is applied.
	 */
	private SpeedShotDetector speedSampler = new SpeedShotDetector();

	/**
	 * From PREF_FLEXI_SCALE; when set, setSpeed calls updateMaxSpeedStep so the scale end follows
	 * the speed in 50-unit steps.
	 */
	private boolean flexiScale = true;

	/**
	 * Per-frame needle increment set by setSpeed to one seventh of the gap between the new speed
	 * and animatedSpeed, so a new target is reached in about seven frames, roughly 700 ms at
	 * animationDelay 100.
	 */
	private float animStep = 0;
	public boolean maxSpeedReset = false;

	/**
	 * Starts true; while set, the digits and the compass show dashes and the dial layouts add the
	 * searching text. setInputTimeout changes it.
	 */
	private boolean inputTimeout = true;
	/**
	 * While false, the digits show dashes with gray searching text and drawDialBackground tints
	 * the gauge with baseUiColor instead of the limit colour.
	 */
	private boolean speedTriggered = true;

	// ------------------------------------------
	// Speedometer scale colors
	private int currentColor = 0;
	/**
	 * The scale colour eases from currentColor toward targetColor and colorAlpha toward
	 * targetAlpha; both pairs are advanced only by colorAnimator.
	 */
	private int targetColor = 0;
	private int colorAlpha = 0xff;
    private int targetAlpha = 0x00;
    /**
     * HSV working values of the colour animation; colorAnimator interpolates currentHsv and
     * converts it back into currentColor each frame.
     */
    float[] currentHsv = new float[] { 0F, 0F, 0F };
	float[] targetHsv = new float[] { 0F, 0F, 0F };

	/**
	 * Needle position in display units; colorAnimator walks animatedSpeed to targetSpeed only
	 * while subView is 1.
	 */
	private float targetSpeed = 0;
	private float animatedSpeed = 0;

	/**
	 * True while colorAnimator is scheduled; the start methods use getAndSet so a second request
	 * does not post a duplicate runnable.
	 */
	private AtomicBoolean colorAnimating = new AtomicBoolean(false);
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructed
	 * the view.
	 */
	private Handler colorHandler = new Handler();
	/**
	 * One frame of both the limit colour and the needle animation: it halves the remaining HSV and
	 * alpha gaps, advances the needle by animStep and reposts itself after animationDelay until
	 * both targets are reached or the view is paused.
	 */
	private Runnable colorAnimator = new Runnable() {
		@Override
		public void run() {
			boolean endReached = true;

			// Equality ignores alpha, so an alpha-only difference does not keep the animation
			// alive.
			boolean colorDiff = !colorsEqual(currentColor, targetColor);
			// Needle motion counts only in subView 1; other layouts leave animatedSpeed unchanged.
			boolean speedDiff = (subView == 1) && (Math.abs(targetSpeed - animatedSpeed) > 0.001);

			// Precedence makes this (no needle gap and no colour gap) or paused, so pausing stops
			// the loop on its next frame even half way to the targets.
			if ((speedDiff == false) && (colorDiff == false) || paused) {
				//end reached, stop animation
				synchronized (colorAnimating) {
					colorHandler.removeCallbacks(this);
					colorAnimating.set(false);
				}
			} else {
				// animate color
				if (colorDiff) {
					// Each frame moves every HSV component halfway: a hue gap of 120 becomes 60,
					// 30, 15 and so on, and the colour counts as reached once the converted RGB
					// channels match exactly.
					currentHsv[0] = currentHsv[0] + (targetHsv[0] - currentHsv[0]) / 2.0F;
					currentHsv[1] = currentHsv[1] + (targetHsv[1] - currentHsv[1]) / 2.0F;
					currentHsv[2] = currentHsv[2] + (targetHsv[2] - currentHsv[2]) / 2.0F;

					currentColor = Color.HSVToColor(currentHsv);

					// Integer halving from 0 toward 255 gives 127, 191, 223, 239 and stalls at
					// 254; the snap to targetAlpha below completes it once the colours match.
					colorAlpha = colorAlpha + (targetAlpha - colorAlpha) / 2;
					if (colorAlpha > 0xFF)
						colorAlpha = 0xFF;

					endReached = colorsEqual(currentColor, targetColor);

					if (endReached) {
						// color equality reached, set to the target value
						colorAlpha = targetAlpha;
					}
				}

				// Moves in the direction of animStep and snaps to targetSpeed on reaching or
				// passing it, so the needle never overshoots.
				if (speedDiff) {
					animatedSpeed += animStep;
					if (animStep > 0) {
						if (animatedSpeed >= targetSpeed) {
							animatedSpeed = targetSpeed;
						} else {
							endReached = false;
						}
					} else if (animatedSpeed <= targetSpeed) {
						animatedSpeed = targetSpeed;
					} else {
						endReached = false;
					}
				}

				// re-launch animation if end not reached
				if (endReached) {
					// Clearing colorAnimating lets the next startColorAnimation post a fresh
					// frame.
					colorHandler.removeCallbacks(this);
					colorAnimating.set(false);
				} else {
					colorHandler.postDelayed(this, animationDelay);
				}
			}
			// redraw widget with progressing colors
			invalidate();
		}
	};

	/**
	 * While true both animators stop on their next frame without reaching their targets.
	 */
	public boolean paused = false;

	/**
	 * 0 km/h, 1 mph, 2 knots; loadPreferences parses PREF_SPEED_UNITS with default 1 and treats
	 * any value other than 1 and 2 as km/h when setting labels and factors.
	 */
	private int speedUnits = 0;
	/**
	 * When false, setSpeed pins currentColor and targetColor to normalColor and skips limit
	 * colouring.
	 */
	private boolean useSpeedLimits = true;
	/**
	 * From PREF_HUD_NOMIRROR; when false both HUD layouts flip the canvas before drawing.
	 */
	private boolean noMirror = false;
	/**
	 * Enables the per-digit layout of drawSpeedDigit for integer readings below 100.
	 */
	private boolean nonUniformDigits = true;
	/**
	 * Set each setSpeed when slowSpeedEnabled, by comparing the scaled m/s speed with
	 * slowSpeedLimit; it switches the digits and the max text to one decimal.
	 */
	private boolean slowSpeed = false;
	/**
	 * Knots only, from PREF_KNOTS_DECIMAL; forces one-decimal digits and the decimal max text at
	 * any speed.
	 */
	private boolean knotsDecimal = false;
	/**
	 * Converts m/s to display units; zero until loadPreferences, so speeds read 0 before that.
	 */
	private double speedFactor = 0;
	/**
	 * Converts trip distance to km, miles or nautical miles; set by loadPreferences with the speed
	 * factor.
	 */
	private double distanceFactor = 0;
	/**
	 * From PREF_24_CLOCK with default false; picks the clock format and the sample string
	 * measureTextSizes measures.
	 */
	boolean clock24 = true;
	/**
	 * From PREF_ANTIBURN; buildScaleTicks shifts the start angle randomly by plus or minus half a
	 * step or not at all, and the tick drawers switch to dimmed labels.
	 */
	boolean antiBurn = false;
	/**
	 * From PREF_GRAYSCALE; loadColors converts the dial colours to gray, including
	 * digitColorSetting and baseUiColor themselves.
	 */
	boolean grayscale = false;

	// Speedometer subview parameters
	private int avgSpeedMode = 0;

	/**
	 * Slow speed reading hysteresis
	 */
	private boolean slowSpeedEnabled = false;
	/**
	 * In m/s; loadPreferences replaces it for each unit.
	 */
	private float slowSpeedLimit = 2.78f;

	/**
	 * Reference to the local speed limits
	 */
	private ArrayList<SpeedLimit> speedLimits = null;

	/**
	 * widget mode: 0 - simple, 1 - hud
	 */
	public int hudMode = 0;

	/**
	 * Set by setHidden; setSpeed and setMaxSpeed return at once while it is true, so digits, max
	 * speed and animation stay frozen.
	 */
	private boolean hidden = false;
	/**
	 * Configured scale end in current units, set by setMaxSpeeds; updateMaxSpeedStep never shrinks
	 * the flexible end below it.
	 */
	private int scaleMax = 0;

	/**
	 * Animates the scale to the target maximum
	 */
	private int targetDistance = 0;
	/**
	 * Scale end currently drawn during the stretch animation; tripAnimator moves it toward
	 * targetDistance.
	 */
	int displayedDistance = 0;
	/**
	 * True while tripAnimator is scheduled, so animateDistanceTo does not post a second copy.
	 */
	private AtomicBoolean tripAnimating = new AtomicBoolean(false);
	private Handler tripHandler = new Handler();
	/**
	 * Moves displayedDistance halfway to targetDistance every tripAnimationDelay ms and rebuilds
	 * the tick geometry for each intermediate end, so the scale visibly stretches or shrinks. The
	 * half step is truncated toward zero; once it is zero, the last step lands on the target.
	 */
	private Runnable tripAnimator = new Runnable() {
		@Override
		public void run() {
			// Stops when the target is reached or the view is paused; invalidate runs after every
			// frame, including the last.
			if (displayedDistance != targetDistance && !paused) {
				// From 292 toward 300 the steps are 4, 2, 1 and then, because 1/2 truncates to 0,
				// the remaining 1 lands exactly on 300.
				int halfStep = (targetDistance - displayedDistance) / 2;
				displayedDistance += (halfStep != 0) ? halfStep : (targetDistance - displayedDistance);
				// re-launch animation if end not reached
				if (displayedDistance == targetDistance) {
					tripHandler.removeCallbacks(this);
					tripAnimating.set(false);
				} else {
					tripHandler.postDelayed(this, tripAnimationDelay);
				}
				// The rebuild runs after the repost decision, so the final frame also lays out the
				// ticks for the exact target.
				animateTripDistance(displayedDistance);
			} else {
				// end reached, stop animation
				synchronized (tripAnimating) {
					tripHandler.removeCallbacks(this);
					tripAnimating.set(false);
				}
			}
			invalidate();
		}
	};

    /**
     * From PREF_ANNONCE_SPEED_UNITS; a unit change is spoken only when both this and
     * announcePending are true.
     */
    private boolean announceUnits = false;
	private boolean announcePending = false;

	/**
	 * Set from outside; the trip panels draw nothing, not even their frame, while the matching
	 * status is null.
	 */
	private TripStatus currentTripStatus = null;
	private TripStatus todayTripStatus = null;
	private UlysseGpsStatus currentGpsStatus = null;

	/**
	 * Heading in degrees, truncated to a whole number by the compass panel.
	 */
	private float bearing = 0;
	private float averageSpeed = 0;
	private float movingAverageSpeed = 0;

	/**
	 * Panel codes per cell for drawMirroredSpeedometer: 1 clock, 2 trip time, 3 trip distance, 4
	 * today time, 5 today distance, 6 compass. Landscape draws only the first four entries of the
	 * minimal order, so its zeros are not reached.
	 */
	private int[] dialOrderFull = new int[] { 1, 6, 2, 3, 4, 5 };
	private int[] dialOrderMin = new int[] { 1, 2, 3, 5, 0, 0 };

	/**
	 * Replaced by the localized degree sign in loadColors.
	 */
	private String degreeSign = "\u00b0";
	private boolean nightMode = false;
	/**
	 * Set by drawHudMode once the ticks are drawn into the gauge cache; while true drawRoundDial
	 * skips drawing tick marks itself. updateNormalScale clears it.
	 */
	private boolean hudRendered = false;

	/**
	 * Context from the constructor, used for preferences, assets, toasts and the announcer.
	 */
	Context appContext;

	// ----------------------------------------------------------
	// -------------------- paint objects -----------------------
	// ----------------------------------------------------------

	Paint strokePaint;
	/**
	 * Paints are shared by all drawing methods; each method sets the colour, size, alignment and
	 * alpha it needs, and several restore values afterwards for the next user.
	 */
	Paint textPaint;
	Paint skewTextPaint;
	Paint digitPaint;
	Paint tickPaint;
	Paint smallTextPaint;

	// ----------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------

    public SpeedometerView2(Context context) {
		// Creates the paints and a 200-entry tick array; sizes, colours, fonts and unit factors
		// come later from initSize, onMeasure and loadPreferences.
		super(context);

        appContext = context;
		
		proVersion = UtilityHelpers.isProcessNamed(context, "speedometerpro");

        // Created bare here; loadFonts gives them their styles, typefaces and base sizes.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        skewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Allocate ticks list by default (will expand later if needed)
		ensureTickCapacity(200);
	}

	// -----------------------------------------------------------------
	// Internal methods
	// -----------------------------------------------------------------

	// checks if two colors are equal
	private boolean colorsEqual(int color1, int color2) {
		// Compares the red, green and blue channels only, so colours that differ only in alpha
		// count as equal.
		return Color.red(color1) == Color.red(color2) && Color.green(color1) == Color.green(color2) && Color.blue(color1) == Color.blue(color2);
	}

	/**
	 * Rounds half up after conversion: 13.9 m/s times 3.6 is 50.04 and gives 50, while 13.75 m/s
	 * gives 49.5 and rounds to 50. Returns 0 while speedFactor is still 0.
	 */
	private int toDisplaySpeedInt(float mps) {
		return (int) Math.floor(mps * speedFactor + 0.5);
	}

	/**
	 * Unrounded conversion by speedFactor, 0 until loadPreferences has set the factor.
	 */
	private float toDisplaySpeed(float mps) {
		return (float) (mps * speedFactor);
	}

	/**
	 * Rebuilds the ticks for an intermediate scale end during the stretch animation, recomputing
	 * step and label step from it, so crossing 260 switches from step 2 and labels every 20 to
	 * step 5 and labels every 50; an end of 300 fills 61 positions.
	 */
	private void animateTripDistance(int targetCount) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// Integer halves of the measured size, so the radius matches the one setMaxSpeeds uses.
		float radius = Math.min(w / 2, h / 2);

		currentStep = majorStepFor(targetCount);
		int labelStep = tickIntervalFor(targetCount);
		synchronized (tickLock) {
			// The +2 leaves spare entries beyond the last position; ensureTickCapacity also sets
			// tickCount to this value.
			int requiredTicks = (targetCount / currentStep) + 2;
			ensureTickCapacity(requiredTicks);
			buildScaleTicks(radius - dialMargin, w / 2, h / 2, currentStep, labelStep, true, textPaint, (int) sweepAngle, (int) startAngle, minSpeed,
					targetCount, scaleTicks);
		}
	}

	/*
	 * Starts animation unless it is already running
	 */
	private void startColorAnimation() {
		// Synchronized on the view; getAndSet lets only the caller that flips the flag from false
		// post the first frame, which runs with zero delay.
		synchronized (this) {
			if (!colorAnimating.getAndSet(true)) {
				// start animation from scratch
				colorHandler.removeCallbacks(colorAnimator);
				colorHandler.postDelayed(colorAnimator, 0);
			}
		}
	}

	/*
	 * Starts animation unless it is already running
	 */
	private void restartColorAnimation() {
		// Same guard as startColorAnimation: a running animation is not restarted but reads the
		// new targetColor and targetHsv on its next frame.
		synchronized (this) {
			if (!colorAnimating.getAndSet(true)) {
				// start animation from scratch
				colorHandler.removeCallbacks(colorAnimator);
				colorHandler.postDelayed(colorAnimator, 0);
			}
		}
	}

	/**
	 * The animation heads for targetDistance, which the caller has already set; the argument only
	 * resets the end drawn now. If an animation is already running only displayedDistance is
	 * reset.
	 */
	private void animateDistanceTo(int startDistance) {
		synchronized (this) {
			displayedDistance = startDistance;
			if (!tripAnimating.getAndSet(true)) {
				// start animation from scratch
				tripHandler.removeCallbacks(tripAnimator);
				tripHandler.postDelayed(tripAnimator, 0);
			}
		}
	}

	/**
	 * Measures each digit's bounds width at four sizes: large and medium from digitSizeRatio,
	 * small and tiny from labelRatio, medium and tiny being secondaryScale of their pair.
	 * loadFonts calls it after setting digitPaint's typeface and labelRatio, which these widths
	 * depend on.
	 */
	private void measureDigitWidths(int widgetHeight, int widgetWidth) {
		// measure digit widths
		float digitTextSizeLarge = digitSizeRatio * Math.min(widgetWidth, widgetHeight);
		float digitTextSizeMedium = digitSizeRatio * Math.min(widgetWidth, widgetHeight) * secondaryScale;
		float digitTextSizeSmall = labelRatio * Math.min(widgetWidth, widgetHeight);
		float digitTextSizeTiny = labelRatio * Math.min(widgetWidth, widgetHeight) * secondaryScale;

		digitPaint.setTextAlign(Paint.Align.LEFT);
		// Bounds give the ink width of the glyph, not its advance, so a '1' measures much narrower
		// than an '8'.
		Rect bounds = new Rect();

		for (int digit = 0; digit < 10; digit++) {
			digitPaint.setTextSize(digitTextSizeLarge);
			digitPaint.getTextBounds(digitChars, digit, digit + 1, bounds);
			digitWidthLarge[digit] = (float) bounds.width();

			digitPaint.setTextSize(digitTextSizeMedium);
			digitPaint.getTextBounds(digitChars, digit, digit + 1, bounds);
			digitWidthMedium[digit] = (float) bounds.width();

			digitPaint.setTextSize(digitTextSizeSmall);
			digitPaint.getTextBounds(digitChars, digit, digit + 1, bounds);
			digitWidthSmall[digit] = (float) bounds.width();

			digitPaint.setTextSize(digitTextSizeTiny);
			digitPaint.getTextBounds(digitChars, digit, digit + 1, bounds);
			digitWidthTiny[digit] = (float) bounds.width();
		}
	}

	/*
	 * Sets text sizes of the HUD panels
	 */
	private void measureTextSizes() {
		// Fits text sizes to the first cell: each is measured at 100 density units, scaled down if
		// the sample is taller than the cell, then scaled to the cell width. For a 300 px cell and
		// a sample 600 px wide the size is halved.
		maxSpeedTextSize = density * 100;
		textPaint.setTextSize(maxSpeedTextSize);
		if (clock24) {
			// In 24-hour mode only the first five characters, '88:88', are measured; otherwise all
			// seven including the two trailing letters.
			textPaint.getTextBounds("88:88pn", 0, 5, textBounds);
		} else {
			textPaint.getTextBounds("88:88an", 0, 7, textBounds);
		}
		if (textBounds.height() > cellRects[0].height()) {
			float p = (float) cellRects[0].height() / (float) (textBounds.height());
			textPaint.setTextSize(maxSpeedTextSize * p);
			if (clock24) {
				textPaint.getTextBounds("88:88pn", 0, 5, textBounds);
			} else {
				textPaint.getTextBounds("88:88an", 0, 7, textBounds);
			}
		}
		float factor = (float) cellRects[0].width() / (float) textBounds.width();
		maxSpeedTextSize *= factor;

		// The speed size is fitted so '88:88:88' spans the cell width; portrait then takes another
		// 5% off.
		speedTextSize = density * 100;
		textPaint.setTextSize(speedTextSize);
		textPaint.getTextBounds("88:88:88", 0, 8, textBounds);
		if (textBounds.height() > cellRects[0].height()) {
			float p = (float) cellRects[0].height() / (float) (textBounds.height());
			speedTextSize *= p;
			textPaint.setTextSize(speedTextSize);
			textPaint.getTextBounds("88:88:88", 0, 8, textBounds);
		}
		factor = (float) cellRects[0].width() / (float) textBounds.width();
		speedTextSize *= factor;
		if (twoColumnLayout)
			speedTextSize *= 0.95f;
		textPaint.setTextSize(speedTextSize);

		// Units, seconds and decimals are drawn at 70% of the main size.
		unitTextSize = speedTextSize * 0.7f;

		// Measured at the final speedTextSize so the panels' common right edge for numbers matches
		// what they draw.
		textPaint.getTextBounds("8888.", 0, 5, textBounds);
		digitWidthPx = textBounds.width();

		// measure labels
		int maxTitleWidth = 0;
		int maxTitleHeight = 0;

		// Titles are measured at one probe size, the widest is found, and all are scaled together
		// below.
		labelTextSize = density * 100;
		textPaint.setTextSize(labelTextSize);
		textPaint.getTextBounds(timeTitle, 0, timeTitle.length(), textBounds);
		timeTitleWidth = textBounds.width();
		if (timeTitleWidth > 0)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > 0)
			maxTitleHeight = textBounds.height();

		textPaint.getTextBounds(tripTimeTitle, 0, tripTimeTitle.length(), textBounds);
		tripTimeWidth = textBounds.width();
		if (textBounds.width() > maxTitleWidth)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > maxTitleHeight)
			maxTitleHeight = textBounds.height();

		textPaint.getTextBounds(todayTimeTitle, 0, todayTimeTitle.length(), textBounds);
		todayTimeWidth = textBounds.width();
		if (textBounds.width() > maxTitleWidth)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > maxTitleHeight)
			maxTitleHeight = textBounds.height();

		textPaint.getTextBounds(tripDistanceTitle, 0, tripDistanceTitle.length(), textBounds);
		tripDistanceWidth = textBounds.width();
		if (textBounds.width() > maxTitleWidth)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > maxTitleHeight)
			maxTitleHeight = textBounds.height();

		textPaint.getTextBounds(todayDistanceTitle, 0, todayDistanceTitle.length(), textBounds);
		todayDistanceWidth = textBounds.width();
		if (textBounds.width() > maxTitleWidth)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > maxTitleHeight)
			maxTitleHeight = textBounds.height();

		textPaint.getTextBounds(compassTitle, 0, compassTitle.length(), textBounds);
		compassTitleWidth = textBounds.width();
		if (textBounds.width() > maxTitleWidth)
			maxTitleWidth = textBounds.width();
		if (textBounds.height() > maxTitleHeight)
			textBounds.height();

		// The widest title ends up at 67% of the cell width: a widest title of 500 px at the probe
		// size in a 300 px cell gives titleScale 0.402.
		float titleScale = cellRects[0].width() * 0.67f / maxTitleWidth;
		labelTextSize *= titleScale;
		// Each stored width gets 30% of the final label size as padding so the black box behind a
		// title extends past its text.
		float space = labelTextSize * 0.3f;
		timeTitleWidth = (int) (timeTitleWidth * titleScale + space);
		tripTimeWidth = (int) (tripTimeWidth * titleScale + space);
		todayTimeWidth = (int) (todayTimeWidth * titleScale + space);
		tripDistanceWidth = (int) (tripDistanceWidth * titleScale + space);
		todayDistanceWidth = (int) (todayDistanceWidth * titleScale + space);
		averageTitleWidth = (int) (averageTitleWidth * titleScale + space);
		compassTitleWidth = (int) (compassTitleWidth * titleScale + space);
	}

	/**
	 * Extends or shrinks the scale when the speed approaches or drops far below its end
	 */
	private void updateMaxSpeedStep() {
		// Works in 50-unit steps. With scaleMax and end 240, a speed of 231 passes 240 - 10 and
		// grows the end to 250; above 240 it grows to 300. From 300, a speed under 230 shrinks it
		// to 250, and from 250 a speed under 220 shrinks it to the scaleMax of 240.
		int oldDistance = targetDistance;
		boolean changed = true;
		if (scaleMax - 10 < currentSpeed || targetDistance > scaleMax) {
			if (targetDistance - 10 < currentSpeed) {
				targetDistance = (targetDistance / 50 + 1) * 50;
			} else {
				int distance = (targetDistance / 50 - 1) * 50;
				if (distance < scaleMax)
					distance = scaleMax;
				if (targetDistance > scaleMax && distance - 20 > currentSpeed) {
					targetDistance = distance;
					if (distance < scaleMax)
						targetDistance = scaleMax;
				} else {
					changed = false;
				}
			}
		} else {
			changed = false;
		}
		if (changed) {
			// Passes the old end so the drawn scale starts there and eases to the new
			// targetDistance.
			animateDistanceTo(oldDistance);
		}
    }

    /**
     * Fills ticksArray with one entry per step from 0 to maxValue by rotating the 12 o'clock
     * template by value times sweep / (max - min) plus the start angle. With sweep 270 and max 240
     * that is 1.125 degrees per unit, so 120 sits at 195 + 135 = 330 degrees. Both callers hold
     * tickLock.
     */
    private void buildScaleTicks(float radius, int cx, int cy, int step, int labelStep, boolean isSpeedometer, Paint labelPaint, int sweep, int startAngle,
            int minValue, int maxValue, ScaleTick[] ticksArray) {

        // modify startAngle for antiburn
        float angleStart = startAngle;
        // Picks a shift of +step/2, 0 or -step/2 degrees with roughly equal chance, so each
        // rebuild places the scale slightly differently.
        if (antiBurn) {
            double rnd = Math.random();
            float angleErr;
            if (rnd <= 0.33) {
                angleErr = step / 2.0f;
            } else if (rnd <= 0.66) {
                angleErr = 0.0f;
            } else {
                angleErr = -(float) step / 2.0f;
            }
            angleStart += angleErr;
        }
        // Template lengths are multiples of 2% of the radius: short end 5 units, limit mark 6 to 7
        // units, label anchors at 13.5, 14.25 and 15 units, or 17.1, 18.05 and 19 on screens with
        // density below 0.8.
        float factor5 = 0.02f * radius;
        float factorH = 15.0f;
        if (density < 0.8f) {
            factorH = 19.0f;
        }
        float top = cy - radius;
        // The speedometer template runs from the rim inward; the other variant starts further in
        // and ends at the rim.
        if (isSpeedometer) {
            tickCoordsSrc[0] = cx;
            tickCoordsSrc[1] = top;

            tickCoordsSrc[2] = cx;
            tickCoordsSrc[3] = 5.0f * factor5 + top;

            tickCoordsSrc[4] = cx;
            tickCoordsSrc[5] = 7.0f * factor5 + top;

            tickCoordsSrc[6] = cx;
            tickCoordsSrc[7] = factor5 * factorH + top;

            tickCoordsSrc[8] = cx;
            tickCoordsSrc[9] = 6.0f * factor5 + top;

            tickCoordsSrc[10] = cx;
            tickCoordsSrc[11] = factorH * 0.9f * factor5 + top;

            tickCoordsSrc[12] = cx;
            tickCoordsSrc[13] = top + factorH * 0.95f * factor5;
        } else {
            tickCoordsSrc[0] = cx;
            tickCoordsSrc[1] = top + 10.0f * factor5;

            tickCoordsSrc[2] = cx;
            tickCoordsSrc[3] = 7.0f * factor5 + top;

            tickCoordsSrc[4] = cx;
            tickCoordsSrc[5] = 5.0f * factor5 + top;

            tickCoordsSrc[6] = cx;
            tickCoordsSrc[7] = top;

            tickCoordsSrc[8] = cx;
            tickCoordsSrc[9] = 6.0f * factor5 + top;

            tickCoordsSrc[10] = cx;
            tickCoordsSrc[11] = factorH * 0.9f * factor5 + top;

            tickCoordsSrc[12] = cx;
            tickCoordsSrc[13] = top + 0.92f * factorH * factor5;
        }

        if (needlePath != null) {
            needlePath.reset();
            needlePath.moveTo(cx, cy - radius / 20.0f);
            needlePath.lineTo(cx + radius, cy);
            needlePath.moveTo(cx, cy + radius / 20.0f);
        }

        Matrix matrix = new Matrix();
        Rect labelBounds = new Rect();

        // A negative start centres the sweep on the bottom: sweep 270 gives 45 + 180 = 225
        // degrees.
        if (angleStart < 0)
            angleStart = (360 - sweep) / 2 + 180;
        // Degrees per speed unit; minValue must differ from maxValue.
        float degrees = (float) sweep / (maxValue - minValue);
        float h0 = 0;
        float h1 = 0;
        int i = 0;
        float h2 = 0;

        // Stops at maxValue or at the end of the array, whichever comes first; i ends as the
        // number of filled entries.
        for (int pos = 0; pos <= maxValue && i < ticksArray.length; pos += step, i++) {
            matrix.reset();
            float rotAngle = pos * degrees + angleStart;
            matrix.setRotate(rotAngle, cx, cy);

            // lengthen label positions near the top of the dial
            if (rotAngle > 315.0f && rotAngle < 405.0f) {
                // Between 315 and 405 degrees, the top of the dial, the three label anchors are
                // temporarily pulled toward the rim: the factor is 0.85 at 360 degrees, rising to
                // 0.94 at the edges of that range.
                h0 = tickCoordsSrc[7];
                h1 = tickCoordsSrc[11];
                h2 = tickCoordsSrc[13];

                float topFactor = Math.abs(360.0f - rotAngle) / 45.0f * 0.09f + 0.85f;

                tickCoordsSrc[7] = top + factorH * topFactor * factor5;
                tickCoordsSrc[11] = top + factorH * 0.9f * topFactor * factor5;
                tickCoordsSrc[13] = top + factorH * 0.95f * topFactor * factor5;
            }

            // mapPoints rotates all seven template points at once; restoring the saved anchors
            // right after keeps the template unchanged for the next tick.
            matrix.mapPoints(tickCoordsOut, tickCoordsSrc);
            if (rotAngle > 315.0f && rotAngle < 405.0f) {
                tickCoordsSrc[7] = h0;
                tickCoordsSrc[11] = h1;
                tickCoordsSrc[13] = h2;
            }

            // Created only if missing; ensureTickCapacity normally fills every entry.
            if (ticksArray[i] == null) {
                ticksArray[i] = new ScaleTick();
            }
            ScaleTick tick = ticksArray[i];
            // isMajor marks values inside any speed limit range, which adds the limit mark when
            // drawn; setLimits recomputes it without rebuilding the geometry.
            tick.isMajor = isSpeedLimited(pos);
            tick.value = pos;
            tick.startX = tickCoordsOut[0];
            tick.startY = tickCoordsOut[1];

            tick.majorStartX = tickCoordsOut[4];
            tick.majorStartY = tickCoordsOut[5];
            tick.majorEndX = tickCoordsOut[8];
            tick.majorEndY = tickCoordsOut[9];

            // Labels centre horizontally on the anchor with their vertical middle on it; labelY
            // keeps the bounds bottom for centre-aligned drawText. Values below 100, below 200 and
            // from 200 use ever deeper anchors so longer numbers sit further in.
            if (pos % labelStep == 0) {
                tick.label = String.valueOf(pos);

                labelPaint.getTextBounds(tick.label, 0, tick.label.length(), labelBounds);
                int labelCut = labelBounds.width();

                if (pos < 100) {
                    labelBounds.offset((int) (tickCoordsOut[10] - labelCut / 2), (int) (tickCoordsOut[11] + labelBounds.height() / 2));
                } else if (pos < 200) {
                    labelBounds.offset((int) (tickCoordsOut[12] - labelCut / 2), (int) (tickCoordsOut[13] + labelBounds.height() / 2));
                } else {
                    labelBounds.offset((int) (tickCoordsOut[6] - labelCut / 2), (int) (tickCoordsOut[7] + labelBounds.height() / 2));
                }

                tick.endX = tickCoordsOut[2];
                tick.endY = tickCoordsOut[3];

                tick.labelX = labelBounds.centerX();
                tick.labelY = labelBounds.bottom;

                // Labelled ticks end at the longer labelled end, which this final assignment sets.
                tick.endX = tickCoordsOut[4];
                tick.endY = tickCoordsOut[5];
            } else {
                tick.label = null;
                tick.endX = tickCoordsOut[2];
                tick.endY = tickCoordsOut[3];
            }
        }

        // Clears labels in the entries past the last position so a shorter scale does not draw old
        // numbers.
        for (; i < ticksArray.length; i++) {
            ticksArray[i].label = null;
        }
    }

    /**
     * Draws the mirrored HUD speedometer with the speed arc and info panels
     */
    private void drawMirroredSpeedometer(Canvas canvas, int widgetWidth, int widgetHeight, int cx, int cy) {
        // Everything here is drawn in a flipped space: rotating 180 degrees about the centre,
        // mirroring x and shifting back by the width leaves a pure vertical flip, with y becoming
        // height minus y.
        canvas.save();

        if (!noMirror) {
            mirrorMatrix.setRotate(180.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);
            mirrorMatrix.postScale(-1, 1);
            mirrorMatrix.postTranslate(canvas.getWidth(), 0);
            canvas.setMatrix(mirrorMatrix);
        }

        // Progress uses the rounded speed against the possibly stretched end: 120 of 240 gives
        // 0.5, so the lit arc sweeps 150 of its 300 degrees from 120 degrees.
        float needleProgress = (float) currentSpeed / targetDistance;
        strokePaint.setColor(foregroundColor);
        float strokeWidth = dialBounds.width() * 0.05f;
        strokePaint.setStrokeWidth(strokeWidth);

        float arcSweep = needleProgress * 300.0f;
        // restStart leaves a 9 degree gap after the lit part; the remaining arc ends at 420
        // degrees, the same end as the full 300 degree scale.
        float restStart = arcSweep + 9.0f;

        canvas.drawArc(arcBounds, 120, arcSweep, false, strokePaint);

        float radius = arcBounds.width() / 2.0f;
        // The end marker runs from just outside the stroke, radius plus half the stroke width, to
        // 80% of the radius, across the arc at its current end angle.
        double arcRadius = strokeWidth / 2.0f + radius;
        double angle = arcSweep + 120.0f;

        arcPointOuter.x = (float) (Math.cos(Math.toRadians(angle)) * arcRadius) + arcBounds.centerX();
        arcPointOuter.y = (float) (arcRadius * Math.sin(Math.toRadians(angle))) + arcBounds.centerY();

        double innerRadius = radius * 0.8f;
        arcPointInner.x = (float) (Math.cos(Math.toRadians(angle)) * innerRadius) + arcBounds.centerX();
        arcPointInner.y = (float) (innerRadius * Math.sin(Math.toRadians(angle))) + arcBounds.centerY();

        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, arcPointInner.x, arcPointInner.y, strokePaint);

        // The limit-coloured overlay appears only inside a limit or while the colour is still
        // animating, drawn with colorAlpha so it fades in and out.
        if (isSpeedLimited(currentSpeed) || colorAnimating.get()) {
            strokePaint.setColor(currentColor);
            strokePaint.setAlpha(colorAlpha);
            canvas.drawLine(arcPointOuter.x, arcPointOuter.y, arcPointInner.x, arcPointInner.y, strokePaint);
            canvas.drawArc(arcBounds, 120, arcSweep, false, strokePaint);
            canvas.drawArc(arcBounds, 120 + restStart, 300 - restStart, false, strokePaint);
        }

        if (avgSpeedMode == 1)
            drawMaxSpeedValue(canvas, lowerBounds, movingAverageTitle, movingAverageSpeed);
        else
            drawMaxSpeedValue(canvas, lowerBounds, averageTitle, averageSpeed);

        // HUD digits are half the labelRatio size that drawCompassDial uses.
        float digitSize = labelRatio * Math.min(widgetHeight, widgetWidth) * 0.5f;
        digitPaint.setTextSize(digitSize);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setColor(foregroundColor);
        drawSpeedDigits(canvas, (int) dialBounds.centerX(), (int) dialBounds.centerY(), digitSize, 1.0f, digitWidthSmall, digitWidthTiny);

        textPaint.setColor(foregroundColor);
        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Unit label baseline sits a twentieth of the digit size above the dial bottom.
        canvas.drawText(speedUnitLabel, (int) dialBounds.centerX(), dialBounds.bottom - digitSize / 20.0f, textPaint);

        // Portrait draws six cells in dialOrderFull order; landscape draws four from dialOrderMin,
        // so the today time and compass panels appear only in portrait.
        int[] dialOrder = dialOrderMin;
        int panelCount;
        if (twoColumnLayout) {
            dialOrder = dialOrderFull;
            panelCount = 6;
        } else {
            panelCount = 4;
        }
        for (int idx = 0; idx < panelCount; idx++) {
            switch (dialOrder[idx]) {
            case 1:
                drawClockPanel(canvas, cellRects[idx], timeTitle, timeTitleWidth);
                break;
            case 2:
                drawTripTimePanel(canvas, cellRects[idx], currentTripStatus, tripTimeTitle, tripTimeWidth);
                break;
            case 3:
                drawTripDistancePanel(canvas, cellRects[idx], currentTripStatus, tripDistanceTitle, tripDistanceWidth);
                break;
            case 4:
                drawTripTimePanel(canvas, cellRects[idx], todayTripStatus, todayTimeTitle, todayTimeWidth);
                break;
            case 5:
                drawTripDistancePanel(canvas, cellRects[idx], todayTripStatus, todayDistanceTitle, todayDistanceWidth);
                break;
            case 6:
                drawCompassPanel(canvas, cellRects[idx], compassTitle, compassTitleWidth);
                break;
            default:
                break;
            }
        }

        // Restores the matrix saved at the start; setMatrix above replaced the canvas matrix
        // rather than concatenating to it.
        canvas.restore();
    }

    /**
     * Draws every tick, limit mark and label in the dial colours into the given canvas;
     * drawHudMode calls it on the gauge cache's canvas. Ticks with values that are multiples of 10
     * get 1.3 times the tick alpha, so alpha 128 becomes 166.
     */
    private void drawHudTicks(Canvas canvas) {
        try {
            int savedColor = textPaint.getColor();
            float savedTextSize = textPaint.getTextSize();

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(dialDigitColor);
            // Scales with maxKmh above 240 use 85% label size, whatever unit is currently shown.
            if (maxKmh > 240)
                textPaint.setTextSize(titleTextSize * 0.85f);
            else
                textPaint.setTextSize(titleTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            tickPaint.setColor(dialDigitColor);
            int nTicks = tickCount;
            textPaint.setAlpha(0xFF);
            synchronized (tickLock) {
                // Anti-burn halves the label alpha; it returns to opaque after the loop.
                if (antiBurn) {
                    textPaint.setAlpha(0x80);
                }
                tickPaint.setColor(tickColor);
                int alpha = Color.alpha(tickColor);
                int highAlpha = (int) (alpha * 1.3);

                for (int i = 0; i < nTicks; i++) {
                    // emphasize every tenth value
                    if ((scaleTicks[i].value % 10) == 0) {
                        tickPaint.setAlpha(highAlpha);
                    }
                    canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);

                    if (scaleTicks[i].isMajor) {
                        canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY, tickPaint);
                    }
                    if ((scaleTicks[i].value % 10) == 0) {
                        tickPaint.setAlpha(alpha);
                    }
                    // paint step labels
                    if (scaleTicks[i].label != null && scaleTicks[i].label.length() != 0) {
                        canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                    }
                }
                if (antiBurn) {
                    textPaint.setAlpha(0xFF);
                }
                textPaint.setTextSize(savedTextSize);
                textPaint.setColor(savedColor);
            }
        } catch (NullPointerException npe) {
            // A missing tick entry or paint ends this pass early instead of failing the whole
            // frame.
            npe.printStackTrace();
        }
    }

    /**
     * Label-only pass of drawHudTicks; drawRoundDial calls it after the needle so the numbers stay
     * on top of it.
     */
    private void drawHudLabels(Canvas canvas) {
        try {
            int savedColor = textPaint.getColor();
            float savedTextSize = textPaint.getTextSize();

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(dialDigitColor);
            if (maxKmh > 240)
                textPaint.setTextSize(titleTextSize * 0.85f);
            else
                textPaint.setTextSize(titleTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            tickPaint.setColor(dialDigitColor);
            int nTicks = tickCount;
            textPaint.setAlpha(0xFF);
            synchronized (tickLock) {
                if (antiBurn) {
                    textPaint.setAlpha(0x80);
                }
                tickPaint.setColor(tickColor);

                for (int i = 0; i < nTicks; i++) {
                    // paint step labels
                    if (scaleTicks[i].label != null && scaleTicks[i].label.length() != 0) {
                        canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                    }
                }
                if (antiBurn) {
                    textPaint.setAlpha(0xFF);
                }
                textPaint.setTextSize(savedTextSize);
                textPaint.setColor(savedColor);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Line-only pass of drawHudTicks, used by drawRoundDial while the ticks are not cached in the
     * gauge; the labels follow later from drawHudLabels.
     */
    private void drawHudTickMarks(Canvas canvas) {
        try {
            int savedColor = textPaint.getColor();
            float savedTextSize = textPaint.getTextSize();

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(dialDigitColor);
            if (maxKmh > 240)
                textPaint.setTextSize(titleTextSize * 0.85f);
            else
                textPaint.setTextSize(titleTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            tickPaint.setColor(dialDigitColor);
            int nTicks = tickCount;
            textPaint.setAlpha(0xFF);
            synchronized (tickLock) {
                if (antiBurn) {
                    textPaint.setAlpha(0x80);
                }
                tickPaint.setColor(tickColor);
                int alpha = Color.alpha(tickColor);
                int highAlpha = (int) (alpha * 1.3);

                for (int i = 0; i < nTicks; i++) {
                    // emphasize every tenth value
                    if ((scaleTicks[i].value % 10) == 0) {
                        tickPaint.setAlpha(highAlpha);
                    }
                    canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);

                    if (scaleTicks[i].isMajor) {
                        canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY, tickPaint);
                    }
                    if ((scaleTicks[i].value % 10) == 0) {
                        tickPaint.setAlpha(alpha);
                    }
                }
                if (antiBurn) {
                    textPaint.setAlpha(0xFF);
                }
                textPaint.setTextSize(savedTextSize);
                textPaint.setColor(savedColor);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    // ----------------------------------------------------------
    //
    // Methods for widget elements drawing
    //
    // ----------------------------------------------------------

	/**
	 * Draws circular dial with needle and numbers
	 */
    private void drawRoundDial(Canvas canvas, int widgetWidth, int widgetHeight, int cx, int cy) {

        // Drawing order matters: ring and gauge, tick marks, profile name and unit, needle, then
        // labels and digits on top of the needle, then the max panel.
        float margin = dialMargin;
        // Radius is half the shorter side; the needle reaches the inner edge of the margin ring
        // minus the glow width.
        int radius = Math.min(cx, cy);
        float glowWidth = density * 3f;
        drawDialBackground(canvas, cx, cy, margin, radius, glowWidth);

        if (!hudRendered) {
            drawHudTickMarks(canvas);
        }
        // draw speedometer profile name
        textPaint.setTextSize(subTitleTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The name alpha comes from setSpeed and is shared by all instances, as are the name and
        // its thresholds.
        if (profileName != null) {
            textPaint.setColor(unitsColor);
            textPaint.setAlpha(profileNameAlpha);
            // The name baseline is one subtitle size below 54% of cy, just under the unit label at
            // 53%.
            canvas.drawText(profileName, cx, (int) (cy * 0.54f) + subTitleTextSize, textPaint);
            textPaint.setAlpha(0xFF);
        }
        textPaint.setColor(baseUiColor);

        textPaint.setTextSize(subTitleTextSize);
        canvas.drawText(speedUnitLabel, cx, (int) (cy * 0.53f), textPaint);

		drawNeedle(canvas, (int) (radius - margin - glowWidth), cx, cy);

        // draw steps labels after the needle
        drawHudLabels(canvas);

        digitPaint.setColor(shadowColor);
		int minWidthHeight = Math.min(widgetHeight, widgetWidth);
		float digitSizeLarge = digitSizeRatio * minWidthHeight;

		digitPaint.setTextSize(digitSizeLarge);
		digitPaint.setTextAlign(Paint.Align.CENTER);
		digitPaint.setColor(digitColorSetting);
		// The round dial draws its digits at 70% of the large size.
		drawSpeedDigits(canvas, cx, cy, digitSizeLarge, 0.7f, digitWidthLarge, digitWidthMedium);

		// ------- max speed display
		if (showMaxSpeed) {
			drawMaxSpeedPanel(canvas, cx, cy, digitSizeLarge);
		} else {
			// Emptied so getMaxSpeedRect reports no area while the max panel is hidden.
			maxSpeedRect.setEmpty();
        }
	}

	/**
	 * Draws the dial background ring and outline
	 */
    private void drawDialBackground(Canvas canvas, int cx, int cy, float margin, int radius, float glowWidth) {
        // Black ring of width margin centred at radius - margin / 2, so its outer edge meets the
        // view edge; then the cached gauge tinted with the limit colour, or with baseUiColor while
        // no speed trigger has arrived; then a thin circle two glow widths outside the ring's
        // inner edge.
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(margin);
        canvas.drawCircle(cx, cy, radius - margin / 2.0f, strokePaint);

        if (speedTriggered) {
            gaugeCanvas.draw(canvas, cx, cy, currentColor);
        } else {
            gaugeCanvas.draw(canvas, cx, cy, baseUiColor);
        }

        // Anti-burn draws the circle in the base colour at alpha 0xC0; otherwise it uses the digit
        // colour.
        if (antiBurn) {
            strokePaint.setColor(baseUiColor);
            strokePaint.setAlpha(0xC0);
        } else
            strokePaint.setColor(digitColorSetting);
        strokePaint.setStrokeWidth(glowWidth);
        canvas.drawCircle(cx, cy, radius - margin + glowWidth * 2.0f, strokePaint);
    }

	/**
	 * Draws an additional speed value with its title
	 */
    private void drawMaxSpeedValue(Canvas canvas, RectF cell, String title, float value) {

        // Called here with the average speed titles. A title containing a space is split at its
        // last space into two right-aligned lines, the first part above; the black backing is made
        // taller for two-line titles.
        int spaceIndex = title.lastIndexOf(' ');
        textPaint.setTextSize(speedTextSize);
        textPaint.getTextBounds("8888", 0, 4, textBounds);
        if (spaceIndex == -1)
            textBounds.top = (int) (textBounds.top - speedTextSize * 0.5f);
        else
            textBounds.top = (int) (textBounds.top - speedTextSize);
        // Positions use the cell's width and height, which works because lowerBounds starts at the
        // origin.
        textBounds.offsetTo((int) (cell.width() - textBounds.width()), (int) (cell.height() - textBounds.height()));
        int savedColor = textPaint.getColor();
        textPaint.setColor(Color.BLACK);
        canvas.drawRect(textBounds, textPaint);
        textPaint.setColor(savedColor);

        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(foregroundColor);

        // Truncates to one decimal: 13.46 m/s in km/h is 48.456 and gives 48.4, drawn as '48'
        // right-aligned and '.4' left-aligned at the same x.
        float convertedSpeed = (int) (value * speedFactor * 10.0) / 10.0f;
        String deg = String.format("%d", (int) convertedSpeed);

        // Space for '.8' at the unit size is kept at the right edge for the decimal part.
        textPaint.getTextBounds(".8", 0, 2, textBounds);
        int vOffset = (int) (cell.bottom);

        textPaint.setTextSize(speedTextSize);
        canvas.drawText(deg, cell.right - textBounds.width(), vOffset, textPaint);

        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("." + String.valueOf((int) (convertedSpeed * 10.0f % 10.0f)), cell.right - textBounds.width(), vOffset, textPaint);

        textPaint.setTextSize(labelTextSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (spaceIndex == -1) {
            canvas.drawText(title, cell.right, vOffset - speedTextSize * 1.125f, textPaint);
        } else {
            canvas.drawText(title, (spaceIndex + 1), title.length(), cell.right, vOffset - speedTextSize * 1.125f, textPaint);
            canvas.drawText(title, 0, spaceIndex, cell.right, vOffset - speedTextSize * 1.125f - labelTextSize, textPaint);
        }
	}

	/**
	 * Draws a frame and title of a HUD panel
	 */
    private void drawPanelFrame(Canvas canvas, Rect cell, String title, int titleWidth) {
        // draw text boundary and title
        textPaint.setTextSize(labelTextSize);
        // Portrait draws a half-transparent bar across the cell top and a vertical line down its
        // right edge; landscape draws only the bar. The black box of titleWidth then cuts the bar
        // so the title reads on black.
        textPaint.setColor(foregroundColor);
        textPaint.setAlpha(0x80); // 50% transparent
        if (twoColumnLayout) {
            canvas.drawRect(cell.left, cell.top, density + (cell.right - 0.25f * labelTextSize), cell.top + 0.85f * labelTextSize, textPaint);
            strokePaint.setStrokeWidth(2.0f * density);
            strokePaint.setColor(foregroundColor);
            strokePaint.setAlpha(0x80);
            canvas.drawLine(cell.right - 0.25f * labelTextSize, cell.top + 0.85f * labelTextSize, cell.right - 0.25f * labelTextSize, cell.bottom
                    - 0.25f * labelTextSize, strokePaint);
            strokePaint.setAlpha(0xFF);
        } else {
            canvas.drawRect(cell.left, cell.top, cell.right, cell.top + 0.85f * labelTextSize, textPaint);
        }
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(0xFF);

        canvas.drawRect(cell.left, cell.top, cell.left + titleWidth, cell.top + 0.85f * labelTextSize, textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(foregroundColor);
        canvas.drawText(title, cell.left, cell.top + 0.8f * labelTextSize, textPaint);
    }

	/**
	 * Draws a compass panel
	 */
    private void drawCompassPanel(Canvas canvas, Rect cell, String title, int titleWidth) {
		// Bearing is truncated, so 359.9 shows 359; dashes replace it during input timeout, and
		// the degree sign starts where the right-aligned number ends.
		String deg = String.valueOf((int) bearing);
		textPaint.setColor(foregroundColor);
		textPaint.setTextSize(speedTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		int vOffs = (cell.height() - textBounds.height()) / 2;
		int vOffset = cell.bottom - vOffs + vOffs / 4;
        if (inputTimeout) {
            canvas.drawText("---", cell.left + digitWidthPx, vOffset, textPaint);
        } else {
            canvas.drawText(deg, cell.left + digitWidthPx, vOffset, textPaint);
        }

		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(degreeSign, cell.left + digitWidthPx, vOffset, textPaint);

		// draw text boundary and title
		drawPanelFrame(canvas, cell, title, titleWidth);
	}

	/**
	 * Draws a clock panel
	 */
	private void drawClockPanel(Canvas canvas, Rect cell, String title, int titleWidth) {
		// Local time from epoch milliseconds plus the default zone's offset at that instant, so
		// daylight saving time is included; hours wrap at 24.
		long timestamp = System.currentTimeMillis();
		timestamp = (timestamp + TimeZone.getDefault().getOffset(timestamp)) / 1000;
		long secs = timestamp % 60;
		long minutes = (timestamp / 60) % 60;
		long hours = (timestamp / 3600) % 24;
		boolean AM;
		// 12-hour clock
		if (!clock24) {
			// 12-hour mapping: hour 0 shows 12 am, 13 shows 1 pm and 12 stays 12 pm.
			AM = hours < 12;
			if (hours < 1) {
				hours = 12;
			} else if (hours > 12) {
				hours -= 12;
			}
		} else {
			AM = true;
		}
		String timeString;
		// The separator is a colon on even seconds and a dot on odd ones, so it alternates as the
		// panel redraws.
		if (secs % 2 == 0)
			timeString = String.format(Locale.US, "%d:%02d", hours, minutes);
		else
			timeString = String.format(Locale.US, "%d.%02d", hours, minutes);
		textPaint.setColor(foregroundColor);
		textPaint.setTextSize(speedTextSize);
		// Right-aligned to the width of '88:88', so one- and two-digit hours share the same right
		// edge.
		textPaint.getTextBounds("88:88", 0, 5, textBounds);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		int vOffs = (cell.height() - textBounds.height()) / 2;
		int vOffset = cell.bottom - vOffs + vOffs / 4;
		canvas.drawText(timeString, cell.left + textBounds.width(), vOffset, textPaint);
		if (!clock24) {
			textPaint.setTextSize(unitTextSize);
			textPaint.setTextAlign(Paint.Align.LEFT);
			if (AM) {
				canvas.drawText("am", cell.left + textBounds.width() + 4.0f * density, vOffset - (speedTextSize - unitTextSize * 0.95f) + density * 2.0f, textPaint);
			} else {
				canvas.drawText("pm", cell.left + textBounds.width() + density * 2.0f, vOffset - (speedTextSize - unitTextSize * 0.95f) + density * 2.0f, textPaint);
			}
		} else {
			// In 24-hour mode the seconds follow in the smaller unit size; in 12-hour mode the am
			// or pm suffix takes their place.
			String timeString2 = String.format(Locale.US, ":%02d", secs);
			textPaint.setTextSize(unitTextSize);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(timeString2, cell.left + digitWidthPx, vOffset - (speedTextSize - unitTextSize * 1.09f) + density * 2.0f, textPaint);
		}

		// draw text boundary and title
		drawPanelFrame(canvas, cell, title, titleWidth);
	}

	/**
	 * Draws a distance panel
	 */
	private void drawTripDistancePanel(Canvas canvas, Rect cell, TripStatus status, String title, int titleWidth) {
		// With distanceFactor 0.001 a total of 12345 gives 12.345, truncated to 12.3 and drawn as
		// '12' plus '.3'.
		if (status == null)
			return;

		textPaint.setTextSize(speedTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(foregroundColor);

		float distance = (int) (status.getTotalDistance() * distanceFactor * 10.0) / 10.0f;
		String deg = String.format("%d", (int) distance);

		textPaint.getTextBounds("88:88", 0, 5, textBounds);
		int vOffs = (cell.height() - textBounds.height()) / 2;
		int vOffset = cell.bottom - vOffs + vOffs / 4;

        canvas.drawText(deg, cell.left + digitWidthPx, vOffset, textPaint);

        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("." + String.valueOf((int) (distance * 10.0f % 10.0f)), cell.left + digitWidthPx, vOffset, textPaint);
        textPaint.setTextSize(speedTextSize * 0.35f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The unit label is drawn at 35% of the speed size just after the decimal digit.
        canvas.drawText(distanceUnitLabel, cell.left + digitWidthPx + unitTextSize * 0.90f, vOffset, textPaint);

		// draw text boundary and title
		drawPanelFrame(canvas, cell, title, titleWidth);
	}

	/**
	 * Draws a time panel
	 */
    private void drawTripTimePanel(Canvas canvas, Rect cell, TripStatus status, String title, int titleWidth) {
        // The total time is divided by 1000 as milliseconds: 3725000 shows 1:02 with ':05'. Hours
        // wrap at 24, so a 25-hour total shows 1:00.
        if (status == null)
            return;

        // convert milliseconds to seconds
        long timestamp = status.getTotalTime() / 1000;

        textPaint.setTextSize(speedTextSize);
        textPaint.setColor(foregroundColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        long secs = timestamp % 60;
        long minutes = (timestamp / 60) % 60;
        long hours = (timestamp / 3600) % 24;

        String timeString = String.format(Locale.US, "%d:%02d", hours, minutes);
        textPaint.getTextBounds("88:88", 0, 5, textBounds);

        int vOffs = (cell.height() - textBounds.height()) / 2;
        int vOffset = cell.bottom - vOffs + vOffs / 4;
        canvas.drawText(timeString, cell.left + digitWidthPx, vOffset, textPaint);

        String timeString2 = String.format(Locale.US, ":%02d", secs);
        textPaint.setTextSize(unitTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(timeString2, cell.left + digitWidthPx, vOffset - (speedTextSize - unitTextSize * 1.09f) + density * 2.0f, textPaint);

        // draw text boundary and title
        drawPanelFrame(canvas, cell, title, titleWidth);
	}

	/**
	 * Draws the HUD speed digits with the speed limit glow
	 */
	private void drawCompassDial(Canvas canvas, int widgetWidth, int widgetHeight, int cx, int cy) {
		// Flips the canvas like drawMirroredSpeedometer; while inside a limit or during a colour
		// transition the needle glow is drawn twice, the second copy mirrored horizontally about
		// the width.
		canvas.save();
        if (!noMirror) {
            mirrorMatrix.setRotate(180.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);
            mirrorMatrix.postScale(-1, 1);
            mirrorMatrix.postTranslate(canvas.getWidth(), 0);
            canvas.setMatrix(mirrorMatrix);
        }
		if (isSpeedLimited(currentSpeed) || colorAnimating.get()) {

			needleRenderer.draw(canvas, cx, cy, currentColor);

			// bitmap is drawn twice - with normal and mirrored matrix
			canvas.save();
			tempMatrix.reset();
            tempMatrix.setScale(-1, 1);
            tempMatrix.postTranslate(canvas.getWidth(), 0);
			canvas.setMatrix(tempMatrix);
			needleRenderer.draw(canvas, cx, cy, currentColor);
			canvas.restore();
		}

		// draw center
		float digitSize = labelRatio * Math.min(widgetHeight, widgetWidth);
		digitPaint.setTextSize(digitSize);
		digitPaint.setTextAlign(Paint.Align.CENTER);
		digitPaint.setColor(foregroundColor);
		drawSpeedDigits(canvas, cx, cy, digitSize, 1.0f, digitWidthSmall, digitWidthTiny);
		canvas.restore();
	}

    /**
     * Lays out the max value at digitSize / 1.6 below the centre, the title at digitSize / 1.33
     * and a FontAwesome glyph one and a fifth subtitle sizes lower. maxSpeedRect spans from the
     * value's top to the glyph baseline, as wide as it is tall, centred on cx0.
     */
    private void drawMaxSpeedPanel(Canvas canvas, int cx0, int cy0, float digitSize0) {
        // show MAX speed in dimmed color with skew effect
        skewTextPaint.setColor(dimmedColor);
        float maxTextSize = 0.25f * digitSize0;
        skewTextPaint.setTextSize(maxTextSize);
        float maxTextY = digitSize0 / 1.6f + cy0;
        maxSpeedRect.top = (int) (maxTextY - maxTextSize);
        // Precedence makes this (slow speed and a max below the slow limit) or knots decimal.
        if (slowSpeed && maxSpeedRaw < slowSpeedLimit || knotsDecimal) {
            canvas.drawText(maxSpeedDecimalText, cx0, maxTextY, skewTextPaint);
        } else {
            canvas.drawText(maxSpeedText, cx0, maxTextY, skewTextPaint);
        }

        textPaint.setColor(dimmedColor);
        textPaint.setTextSize(subTitleTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float titleY = cy0 + digitSize0 / 1.33f;
        canvas.drawText(maxSpeedTitle, cx0, titleY, textPaint);
        Typeface savedTypeface = textPaint.getTypeface();
		textPaint.setTypeface(FontAwesome.getTypeface(appContext));
		textPaint.setTextSize(subTitleTextSize);
		float iconY = titleY + subTitleTextSize * 1.2f;
		// When enabled, the glyph uses baseUiColor while shots are on and the dimmed title colour
		// otherwise; when disabled, a stroked glyph filled with black leaves only its outline.
		if (maxSpeedShotEnabled) {
			if (maxSpeedShotOn)
				textPaint.setColor(baseUiColor);
            canvas.drawText("\uf030", cx0, iconY, textPaint);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeWidth(4.0f);
            canvas.drawText("\uf030", cx0, iconY, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            canvas.drawText("\uf030", cx0, iconY, textPaint);
        }
        // Restores the typeface so the FontAwesome face does not leak into later text.
        textPaint.setTypeface(savedTypeface);

        maxSpeedRect.bottom = (int) iconY;
        maxSpeedRect.left = cx0 - (maxSpeedRect.bottom - maxSpeedRect.top) / 2;
        maxSpeedRect.right = cx0 + (maxSpeedRect.bottom - maxSpeedRect.top) / 2;
	}

    /**
     * Displays wrapped multi-line text
     */
    private void drawWrappedText(Canvas canvas, String text, int cx, int cy, int width, Paint paint) {

        // The newline search starts at index 1, so text beginning with a newline counts as one
        // line. Multi-line text uses the smallest size at which every line fits, centred around cy
        // with 1.2 times line spacing: three lines at 20 px sit 24 px apart, starting 36 px above
        // cy.
        float defTextSize = paint.getTextSize();
        int lastIndex = text.indexOf('\n', 1);

        // one-line text
        if (lastIndex == -1) {
            float textSize = UtilityHelpers.fitTextSize(text, defTextSize, width, paint);
            if (textSize < defTextSize)
                paint.setTextSize(textSize);

            canvas.drawText(text, 0, text.length(), cx, cy, paint);

            if (textSize < defTextSize)
                paint.setTextSize(defTextSize);
        } else {
            // multi-line text
            String[] lines = text.split("\n");
            // Resize all lines to smallest one
            float minSize = defTextSize;
            for (String line : lines) {
                float textSize = UtilityHelpers.fitTextSizeInRange(line, defTextSize, width, paint, 0, line.length() - 1);
                if (textSize < minSize)
                    minSize = textSize;
            }
            paint.setTextSize(minSize);
            // Lines resized to smallest size, draw them all
            float ls = paint.getTextSize() * 1.2f;
            int ypos = (int) (cy - (float) lines.length * ls / 2.0f);
            for (String line : lines) {
                canvas.drawText(line, cx, ypos, paint);
                ypos += ls;
            }
            paint.setTextSize(defTextSize);
        }
    }

	// Simple view does not render the needle
	private void drawSimpleDial(Canvas canvas, int widgetWidth, int widgetHeight, int cx, int cy) {
		// Without a needle, drawTickMarks lights the ticks up to the current speed instead; digits
		// are drawn at full size, not at the round dial's 70%.
		drawDialBackground(canvas, cx, cy, dialMargin, Math.min(cx, cy), density * 3.0f);

		drawTickMarks(canvas);

		// draw speedometer profile name
		textPaint.setTextSize(subTitleTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (profileName != null) {
			textPaint.setColor(unitsColor);
			textPaint.setAlpha(profileNameAlpha);
			canvas.drawText(profileName, cx, (int) (cy * 0.54f) + subTitleTextSize, textPaint);
			textPaint.setAlpha(0xFF);
		}
		textPaint.setColor(baseUiColor);
		textPaint.setTextSize(subTitleTextSize);
		canvas.drawText(speedUnitLabel, cx, (int) (cy * 0.53f), textPaint);

		digitPaint.setColor(shadowColor);

		float digitSizeLarge = digitSizeRatio * Math.min(widgetHeight, widgetWidth);

		digitPaint.setTextSize(digitSizeLarge);
		digitPaint.setTextAlign(Paint.Align.CENTER);
		digitPaint.setColor(digitColorSetting);
		drawSpeedDigits(canvas, cx, cy, digitSizeLarge, 1.0f, digitWidthLarge, digitWidthMedium);

		// ------- show max speed -------
        if (showMaxSpeed) {
            drawMaxSpeedPanel(canvas, cx, cy, digitSizeLarge);
        }
	}

    /**
     * Draws the speed digits or a placeholder when there is no valid speed
     */
    private void drawSpeedDigits(Canvas canvas, int cx, int cy, float digitSize, float factor, float[] digitWidthLarge, float[] digitWidthMedium) {

        // Input timeout takes precedence over a missing trigger; both show dashes and differ only
        // in the searching text colour. HUD mode shows the dashes alone.
        if (inputTimeout) {
            canvas.drawText("---", cx, digitSize / 3 + cy, digitPaint);
            if (viewMode != 1) {
                smallTextPaint.setTextSize(0.14f * digitSize);
                smallTextPaint.setColor(baseUiColor);
                // The searching text is centred 0.15 digit sizes above the centre (-1/2.5 + 1/4)
                // and wrapped to 1.5 times cx.
                drawWrappedText(canvas, searchingText, cx, (int) ((int) (cy - digitSize / 2.5f) + digitSize / 4), (int) (cx * 1.5f), smallTextPaint);
            }
        } else if (!speedTriggered) {
            canvas.drawText("---", cx, digitSize / 3 + cy, digitPaint);
            if (viewMode != 1) {
                smallTextPaint.setTextSize(0.14f * digitSize);
                smallTextPaint.setColor(Color.GRAY);
                drawWrappedText(canvas, searchingText, cx, (int) ((int) (cy - digitSize / 2.5f) + digitSize / 4), (int) (cx * 1.5f), smallTextPaint);
            }
        } else {
            drawSpeedDigit(canvas, cx, cy, digitSize * factor, digitWidthLarge, digitWidthMedium);
        }
	}

	/**
	 * Draws speedometer needle (HUD mode)
	 */
	private void drawNeedle(Canvas canvas, int radius, int cx, int cy) {
		// Uses animatedSpeed, so the needle trails the digits; progress is capped at 1, pinning
		// the needle at the scale end. With start 195 and sweep 270, zero points at 105 and half
		// scale at 240 degrees, clockwise from 3 o'clock.
		float needleProgress = animatedSpeed / targetDistance;
		if (needleProgress > 1.0f) {
			needleProgress = 1.0f;
		}

		float baseAngle = startAngle - 90.0f;
        // The needle spans from the rim radius in to radius - radius / 2.1, about 52% of the
        // radius.
        float needleEndInsideCircle = radius - radius / 2.1f;
        double angle = baseAngle + sweepAngle * needleProgress;
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        float needleTip = density * 2.0f;

        arcPointOuter.x = (float) (radius * cos) + cx;
        arcPointOuter.y = (float) (radius * sin) + cy;

        double innerX = needleEndInsideCircle * cos;
        double innerY = needleEndInsideCircle * sin;
        // arcPointInner and needleTipPoint lie 2 density units to either side of the inner end
        // along the perpendicular, needleTailPoint on the axis; lines from the outer point to
        // these give a narrow wedge.
        double backOffset = -density * 2.0f;
        arcPointInner.x = (float) (innerX - backOffset * sin) + cx;
        arcPointInner.y = (float) (backOffset * cos + innerY) + cy;

        needleTipPoint.x = (float) (innerX - sin * needleTip) + cx;
        needleTipPoint.y = (float) (needleTip * cos + innerY) + cy;

        needleTailPoint.x = (float) innerX + cx;
        needleTailPoint.y = (float) innerY + cy;

        // -- draw needle layers with round markers
        // needle shadow
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Layers go from wide to narrow, 8, 6 and 2.5 density units, then a 1.5-unit centre line;
        // each layer paints over the previous one, leaving the wider ones visible as glow.
        strokePaint.setColor(whiteFaint);
        strokePaint.setStrokeWidth(density * 8.0f);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, arcPointInner.x, arcPointInner.y, strokePaint);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTipPoint.x, needleTipPoint.y, strokePaint);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTailPoint.x, needleTailPoint.y, strokePaint);

        // second glow
        strokePaint.setColor(whiteHalf);
        strokePaint.setStrokeWidth(density * 6.0f);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, arcPointInner.x, arcPointInner.y, strokePaint);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTipPoint.x, needleTipPoint.y, strokePaint);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTailPoint.x, needleTailPoint.y, strokePaint);

        // red
        strokePaint.setColor(needleRed);
        strokePaint.setStrokeWidth(density * 2.5f);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, arcPointInner.x, arcPointInner.y, strokePaint);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTipPoint.x, needleTipPoint.y, strokePaint);

        // center with orange
        strokePaint.setColor(orange);
        strokePaint.setStrokeWidth(density * 1.5f);
        canvas.drawLine(arcPointOuter.x, arcPointOuter.y, needleTailPoint.x, needleTailPoint.y, strokePaint);

        // Returns strokePaint to a square cap, as the other methods stroke with it without setting
        // the cap.
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
	}

	private void drawTickMarks(Canvas canvas) {
        try {
            // Tick indices are speed divided by the step: 87 with step 2 lights ticks 0 to 43.
            // Both indices are capped at tickCount, and the max index is raised to the current one
            // if lower.
            int scaleIndex = (int) Math.floor(currentSpeed / currentStep);
            int maxIndex = (int) Math.floor(maxSpeedConverted / currentStep);
            if (scaleIndex > tickCount)
                scaleIndex = tickCount;

            if (maxIndex > tickCount)
                maxIndex = tickCount;

            if (maxIndex < scaleIndex)
                maxIndex = scaleIndex;

            int savedColor = textPaint.getColor();
            float savedTextSize = textPaint.getTextSize();

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(dialDigitColor);
            if (maxKmh > 240)
                textPaint.setTextSize(titleTextSize * 0.9f);
            else
                textPaint.setTextSize(titleTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            tickPaint.setColor(dialDigitColor);
            int nTicks = tickCount;
            textPaint.setAlpha(0xFF);

            synchronized (tickLock) {
                // Anti-burn draws every tick in tickColor, with labels up to the current index in
                // the digit colour and later labels fading, then overlays the six ticks ending at
                // the current one in the digit colour, alpha falling by 32 per step from 255 to
                // 95.
                if (antiBurn) {
                    // At first, draw all ticks and labels
                    tickPaint.setColor(tickColor);
                    textPaint.setColor(tickColor);
                    int alpha = Color.alpha(tickColor);

                    int i = 0;
                    for (i = 0; i < nTicks; i++) {
                        if (scaleTicks[i] != null) {
                            canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);

                            if (scaleTicks[i].isMajor) {
                                int alphaClr = Color.alpha(tickColor);
                                if (!solidNeedle) {
                                    tickPaint.setAlpha(0xFF);
                                }
                                canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY,
                                        tickPaint);
                                if (!solidNeedle) {
                                    tickPaint.setAlpha(alphaClr);
                                }
                            }

                            // paint step labels
                            if (scaleTicks[i].label != null && scaleTicks[i].label.length() != 0) {
                                if (i <= scaleIndex) {
                                    textPaint.setColor(dialDigitColor);
                                    canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                                    textPaint.setColor(tickColor);
                                } else {
                                    if (alpha > 0) {
                                        textPaint.setAlpha(alpha);
                                        canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                                    }
                                }
                            }

                            // Fading starts past the current index, 3 alpha per tick; with tick
                            // alpha 128 labels vanish about 43 ticks beyond the speed.
                            if (i > scaleIndex && alpha > 0) {
                                alpha -= 3;
                            }
                        }
                    }

                    // draw current speed mark and fading tail
                    tickPaint.setColor(dialDigitColor);
                    for (i = scaleIndex - 5; i <= scaleIndex && i < nTicks; i++) {
                        if (i < 0)
                            continue;
                        tickPaint.setAlpha(0xFF - (scaleIndex - i) * 32);
                        canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);
                        if (scaleTicks[i].isMajor) {
                            canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY, tickPaint);
                        }
                    }

                    tickPaint.setAlpha(0xFF);

                } else {
                    // Ticks and labels up to the current index use the dial digit colour set
                    // above; the rest switch to tickColor, with labels fading by 3 alpha per tick.
                    int i = 0;
                    for (i = 0; i <= scaleIndex && i < nTicks; i++) {
                        canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);

                        if (scaleTicks[i].isMajor) {
                            canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY, tickPaint);
                        }

                        // paint step labels
                        if (scaleTicks[i].label != null && scaleTicks[i].label.length() != 0) {
                            canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                        }
                    }

                    tickPaint.setColor(tickColor);
                    textPaint.setColor(tickColor);
                    int alpha = Color.alpha(tickColor);

                    for (; i < nTicks; i++) {
                        if (scaleTicks[i] != null) {
                            canvas.drawLine(scaleTicks[i].startX + 0, scaleTicks[i].startY + 0, scaleTicks[i].endX + 0, scaleTicks[i].endY + 0, tickPaint);

                            if (scaleTicks[i].isMajor) {
                                int alphaClr = Color.alpha(tickColor);
                                if (!solidNeedle) {
                                    tickPaint.setAlpha(0xFF);
                                }
                                canvas.drawLine(scaleTicks[i].majorStartX, scaleTicks[i].majorStartY, scaleTicks[i].majorEndX, scaleTicks[i].majorEndY,
                                        tickPaint);
                                if (!solidNeedle) {
                                    tickPaint.setAlpha(alphaClr);
                                }
                            }

                            // paint step labels
                            if (scaleTicks[i].label != null && scaleTicks[i].label.length() != 0 && alpha > 0) {
                                textPaint.setAlpha(alpha);
                                canvas.drawText(scaleTicks[i].label, scaleTicks[i].labelX + 0, scaleTicks[i].labelY + 0, textPaint);
                            }

                            alpha -= 3; // fade out upper labels
                        }
                    }
                }

                // A thick warnColor line marks the tick at the maximum speed, bounded by the array
                // length.
                if (showMaxSpeed && maxIndex < scaleTicks.length) {
					tickPaint.setColor(warnColor);
					float saveWidth = tickPaint.getStrokeWidth();
					tickPaint.setStrokeWidth(density * 6.0f);
					canvas.drawLine(scaleTicks[maxIndex].startX + 0, scaleTicks[maxIndex].startY + 0, scaleTicks[maxIndex].endX + 0, scaleTicks[maxIndex].endY + 0, tickPaint);
					tickPaint.setStrokeWidth(saveWidth);
                }
                textPaint.setTextSize(savedTextSize);
                textPaint.setColor(savedColor);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Three paths. Integer readings below 100 with nonUniformDigits: one digit centred, or a
     * right-aligned tens digit and a smaller, outlined units digit placed around cx with per-digit
     * nudges. Otherwise the whole integer centred, shrunk to 80% from 100 and 65% from 1000; or,
     * for slow or knots-decimal readings, integer plus a smaller decimal.
     */
    private void drawSpeedDigit(Canvas canvas, int cx, int cy, float digitSize, float[] digitWidthLarge, float[] digitWidthMedium) {
        if (nonUniformDigits && !slowSpeed && !knotsDecimal && currentSpeed < 100) {
            int indexOfThirdDigit;
            int indexOfSecondDigit = 0;
            String stringOfThirdDigit;
            String stringOfSecondDigit = "";

            if (currentSpeed >= 100) {
                indexOfThirdDigit = (currentSpeed / 100) % 10;
                stringOfThirdDigit = String.valueOf(indexOfThirdDigit);
            } else {
                stringOfThirdDigit = "";
                indexOfThirdDigit = 0;
            }

            if (currentSpeed >= 10) {
                indexOfSecondDigit = currentSpeed % 100 / 10;
                stringOfSecondDigit = String.valueOf(indexOfSecondDigit);
            }

            int indexOfFirstDigit = currentSpeed % 10;
            String stringOfFirstDigit = String.valueOf(indexOfFirstDigit);

            float widthOfSecondDigit;
            if (currentSpeed >= 100) {
                widthOfSecondDigit = digitWidthMedium[indexOfSecondDigit];
                digitSize = secondaryScale * digitSize;
            } else {
                widthOfSecondDigit = digitWidthLarge[indexOfSecondDigit];
            }

            digitPaint.setTextSize(digitSize);

            digitPaint.setTextAlign(Paint.Align.RIGHT);
            digitPaint.setStyle(Paint.Style.FILL);

            // increase/decrease separation
            float add1 = digitSize / 20.0f;
            float add3 = 0;
            // Tens-digit nudges: teens shift right by a tenth of the size, forties left by a
            // twentieth, and below 20 the gap also shrinks by a tenth.
            if (currentSpeed >= 100)
                add1 += digitSize / 6.0f;
            else if (Math.floor(currentSpeed / 10) == 1)
                add3 = digitSize / 10.0f;
            else if (Math.floor(currentSpeed / 10) == 4)
                add3 = -digitSize / 20.0f;
            // Single digits are centred and need none of the spacing below.
            if (currentSpeed < 10) {
                digitPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(stringOfFirstDigit, cx, cy + digitSize / 3, digitPaint);
                return;
            }
            if (currentSpeed < 20)
                add1 -= digitSize / 10.0f;

            // The tens digit ends just right of cx; the units digit starts 1.2 gaps right of cx,
            // scaled by both digits' skew so a narrow 1 pulls the pair closer.
            canvas.drawText(stringOfSecondDigit, cx + add1 + add3, cy + digitSize / 3, digitPaint);

            if (currentSpeed >= 100) {
                if (indexOfSecondDigit == 1 && indexOfThirdDigit == 1) {
                    canvas.drawText(stringOfThirdDigit, cx - (widthOfSecondDigit / digitSkew[indexOfSecondDigit]) + add1 + add3, cy + digitSize / 3,
                            digitPaint);
                } else if (indexOfSecondDigit == 1 && indexOfThirdDigit == 2) {
                    canvas.drawText(stringOfThirdDigit,
                            cx - (widthOfSecondDigit / digitSkew[indexOfSecondDigit]) + (digitSkew[indexOfSecondDigit] * add1) + add3, cy + digitSize / 3,
                            digitPaint);
                } else {
                    canvas.drawText(stringOfThirdDigit,
                            cx - (widthOfSecondDigit / digitSkew[indexOfSecondDigit]) + (add1 / digitSkew[indexOfThirdDigit]) + add3, cy + digitSize / 3,
                            digitPaint);
                }
            }
            // The units digit is drawn at 82% size with a stroke of one density unit added to its
            // fill.
            digitPaint.setTextSize(digitSize * 0.82f);
            digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            digitPaint.setStrokeWidth(density);
            digitPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(stringOfFirstDigit, cx + add1 * 1.2f * digitSkew[indexOfSecondDigit] * digitSkew[indexOfFirstDigit], cy + digitSize / 3,
                    digitPaint);
            return;
        }

		// Wider readings are shrunk so three or four digits still fit the dial.
		if (currentSpeed >= 1000) {
			digitSize = thousandsScale * digitSize;
		} else if(currentSpeed >= 100) {
			digitSize = secondaryScale * digitSize;
        }

		digitPaint.setTextSize(0.95f * digitSize);
		digitPaint.setStyle(Paint.Style.FILL);
		digitPaint.setTextAlign(Paint.Align.CENTER);
        if (slowSpeed == false && knotsDecimal == false) {
            canvas.drawText(String.valueOf(currentSpeed), cx, cy + digitSize / 3, digitPaint);
        } else {
            if (knotsDecimal)
                digitPaint.setTextSize(0.82f * digitSize);
            digitPaint.setTextAlign(Paint.Align.RIGHT);

            // shift the integer part right depending on its length
            float widthPatch = convertedSpeed >= 10 ? digitSize / 4 : digitSize / 12;

            // The integer is right-aligned at cx + widthPatch, a quarter of the size from 10 up
            // and a twelfth below, and the decimal is left-aligned from the same x: 7.36 shows '7'
            // and '.3', truncated.
            canvas.drawText(String.valueOf((int) Math.floor(convertedSpeed)), cx + widthPatch, cy + digitSize / 3, digitPaint);
            digitPaint.setTextAlign(Paint.Align.LEFT);

            if (knotsDecimal) {
                digitPaint.setTextSize(digitSize * 0.6f);
            } else {
                digitPaint.setTextSize(digitSize * 0.5f);
            }

            digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            digitPaint.setStrokeWidth(density * 2.0f);
            canvas.drawText("." + String.valueOf((int) ((convertedSpeed - Math.floor(convertedSpeed)) * 10.0)), cx + widthPatch, cy + digitSize / 3,
                    digitPaint);
        }
    }

    /*
     * Fit given text size to given width
     */
    private float fitTextSize(String text, float textSize, int maxWidth, Paint aPaint) {
        // Shrinks proportionally only when the text is too wide: 300 px into 240 gives 0.8 times
        // the size, and it never enlarges. The paint keeps the starting size, not the returned
        // one, and textBounds is overwritten.
        float tSize = textSize;
        aPaint.setTextSize(tSize);
        aPaint.getTextBounds(text, 0, text.length(), textBounds);
        if (maxWidth < textBounds.width()) {
            tSize = tSize * maxWidth / textBounds.width();
        }
        return tSize;
    }

    // Цвета для текущей скорости
	private int colorForSpeed(int speed) {
		// The first limit whose range contains the speed decides: okColor unless isAbove reports
		// the speed above it, then cautionColor. Outside every limit the result is black in HUD
		// mode, which setScaleColor turns into a zero target alpha in full HUD, and normalColor
		// otherwise.
		if (speedLimits != null && speedLimits.size() != 0) {
			for (SpeedLimit limit : speedLimits) {
				if (limit.containsSpeed(speed)) {
					if (!limit.isAbove(speed)) {
						return okColor;
					}
					return cautionColor;
				}
			}
		}
		return (viewMode == 1) ? Color.BLACK : normalColor;
    }
    
	private void setScaleColor(int color) {
        // In full HUD a black target fades the overlay out and any other fades it in; when the
        // current colour is black or normal, alpha restarts from 0 so the overlay fades in from
        // transparent.
        targetColor = color;

        if (viewMode == 1 && hudMode == 1) {
            targetAlpha = (color == Color.BLACK) ? 0x00 : 0xFF;
            if (currentColor == Color.BLACK || currentColor == normalColor) {
                targetAlpha = 0xFF;
                colorAlpha = 0x00;
            }
        }
		// The animation interpolates toward these HSV values, so they must be set before the start
		// call.
		Color.colorToHSV(color, targetHsv);
		restartColorAnimation();
    }

    private void setViewSubMode(int mode) {
        // Does nothing for an unchanged mode; mode 1 draws the ticks into the gauge cache, other
        // modes reconfigure the cache and clear hudRendered so ticks are drawn live.
        if (mode == subView)
            return;

        subView = mode;

        if (subView == 1)
            drawHudMode();
        else
            updateNormalScale();
    }

    /*
     * Assures that ticks array is large enough to hold the required number of ticks
     */
    private void ensureTickCapacity(int requiredTicks) {
        // Only grows: a larger request replaces the array with fresh entries, dropping the old
        // geometry until the next buildScaleTicks, while a smaller one keeps it. tickCount is set
        // to the request either way.
        synchronized (tickLock) {
            if (scaleTicks == null || scaleTicks.length < requiredTicks) {
                scaleTicks = new ScaleTick[requiredTicks];
                for (int i = 0; i < requiredTicks; i++) {
                    scaleTicks[i] = new ScaleTick();
                }
            }
            tickCount = requiredTicks;
        }
    }

	/**
	 * True when any limit range contains the value; a null or empty list gives false.
	 */
	private boolean isSpeedLimited(int speed) {
		if (speedLimits != null && speedLimits.size() != 0) {
			for (SpeedLimit limit : speedLimits) {
				if (limit.containsSpeed(speed)) {
					return true;
				}
			}
		}
		return false;
	}

    // ----------------------------------------------------------
    //
    // Public methods
    //
    // ----------------------------------------------------------

    // ---------------------------------------------
    // - Check for various data blocks
    // ---------------------------------------------
    public boolean hasTripStatus() {
        return (currentTripStatus != null);
    }

    public boolean hasGpsStatus() {
        return (currentGpsStatus != null);
    }

    public boolean isMirroringEnabled() {
        return !noMirror;
    }

    /**
     * Checks if there is today trip status stored in the view
     * 
     * @return true if there is some trip data, false - if not
     */
    public boolean hasTodayTripStatus() {
        return (todayTripStatus != null);
    }

	protected void drawHudMode() {
		// Draws the ticks once into the gauge cache canvas and sets hudRendered so drawRoundDial
		// skips its own tick marks; with no cache canvas it falls back to drawing them live.
		if (gaugeCanvas != null) {
			Canvas gaugeCanvas2 = this.gaugeCanvas.getCanvas();
			if (gaugeCanvas2 != null) {
				// draw ticks and labels into the cached gauge bitmap
				drawHudTicks(gaugeCanvas2);
				hudRendered = true;
			} else {
				hudRendered = false;
			}
		}
	}

	protected void updateNormalScale() {
		if (gaugeCanvas != null) {
			// Re-reads density and reconfigures the gauge cache with the same size rules as
			// initSize, then has the ticks drawn live.
			float oneReal = getResources().getDimension(DimenIds.one_pixel_real);
			density = oneReal;

			gaugeCanvas.configure((int) (Math.min(viewWidth, viewHeight) / 2 - dialMargin), (int) (Math.min(viewWidth, viewHeight) * 0.1), false);
			hudRendered = false;
		}
	}
    
    /**
     * Cancels a pending speed units announcement
     */
	public void stopAnnouncement() {
		announcePending = false;
	}

	public void resetMaxSpeed() {
		// The flag is set even while hidden, when setMaxSpeed returns without zeroing anything.
		maxSpeedReset = true;
		setMaxSpeed(0);
		invalidate();
	}

    /**
     * Requests speed units announcement on the next units change
     */
	public void startAnnouncement() {
		announcePending = true;
	}

	/**
	 * Stores current average speeds
	 */
    public void setAverageSpeeds(float gross, float moving) {
        // Stored in m/s; drawMaxSpeedValue converts them with speedFactor when drawing.
        averageSpeed = gross;
        movingAverageSpeed = moving;
    }

	/**
	 * Rebuilds the scale with new max speeds
	 * 
	 * @param maxKmh
	 *            Maximum reachable in km/h
	 * @param maxMph
	 *            Maximum reachable in mph
     * @param maxKnots
     *            Maximum reachable in knots
     */
    public void setMaxSpeeds(int maxKmh, int maxMph, int maxKnots) {
        // Recomputes the steps for all three units but builds ticks only for the current one,
        // resets the flexible end to scaleMax without animation and reports the scale to
        // SpeedSampler. Geometry uses the measured size, so it is rebuilt once the view has been
        // measured.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        this.maxKmh = maxKmh;
        this.maxMph = maxMph;
        this.maxKnots = maxKnots;

        // calculate major and minor steps for the new units depending on max speed
        stepKmh = majorStepFor(this.maxKmh);
        stepMph = majorStepFor(this.maxMph);
        stepKnots = majorStepFor(this.maxKnots);
        labelStepKmh = tickIntervalFor(this.maxKmh);
        labelStepMph = tickIntervalFor(this.maxMph);
        labelStepKnots = tickIntervalFor(this.maxKnots);

        // Example: mph with a maximum of 150 gives step 1 and labels every 10, so 151 ticks.
        scaleMax = this.maxKmh;
        int majorStep = stepKmh;
        int minorStep = labelStepKmh;

        float radius = Math.min(w / 2, h / 2);
        switch (speedUnits) {
        case 1:
            scaleMax = this.maxMph;
            majorStep = stepMph;
            minorStep = labelStepMph;
            break;

        case 2:
            scaleMax = this.maxKnots;
            majorStep = stepKnots;
            minorStep = labelStepKnots;
            break;
        }
        SpeedSampler.setSpeedometerScale(scaleMax, speedUnits);

        // Drops any stretch at once, without animation.
        targetDistance = scaleMax;
        currentStep = majorStep;

        synchronized (tickLock) {
            int requiredTicks = (scaleMax / majorStep) + 2;
            ensureTickCapacity(requiredTicks);
            buildScaleTicks(radius - dialMargin, w / 2, h / 2, majorStep, minorStep, true, textPaint, (int) sweepAngle, (int) startAngle, minSpeed, scaleMax,
                    scaleTicks);
            // Narrows tickCount from the spare capacity to the number of filled positions.
            tickCount = scaleMax / majorStep + 1;
        }
    }

    /**
     * Toggles the max speed screenshot (if enabled)
     */
	public void toggleMaxSpeedShot() {
		// The choice is written with commit, which writes synchronously, so it survives recreation
		// of the view; when the feature is disabled only a longer toast is shown.
		if (maxSpeedShotEnabled) {
			maxSpeedShotOn = !maxSpeedShotOn;
			speedSampler.enabled = (maxSpeedShotOn && maxSpeedShotEnabled);

            // save to prefs to keep value after view restore
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(appContext);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREF_MAXSPEED_SHOT", maxSpeedShotOn);
                editor.commit();
            }

            invalidate();

			if (maxSpeedShotOn)
				Toast.makeText(appContext, this.getResources().getString(ResourceIds.max_speed_shot_active), Toast.LENGTH_SHORT).show();
			else
                Toast.makeText(appContext, this.getResources().getString(ResourceIds.max_speed_shot_inactive), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(appContext, this.getResources().getString(ResourceIds.max_speed_shot_off), Toast.LENGTH_LONG).show();
        }
    }

    public Rect getMaxSpeedRect() {
        // Returns the live rectangle itself, so later draws change what the caller holds.
        return maxSpeedRect;
    }

	public int getViewMode() {
		return viewMode;
	}

	// ----------------------------------------------------------
	// Widget inner implementation
	// ----------------------------------------------------------

	protected void renderView(Canvas canvas) {
		// viewMode 1 with hudMode 1 gives the mirrored arc and panels and other HUD modes the glow
		// and digits; outside HUD, subView 1 gives the needle dial and other values the simple
		// dial.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int cx = width / 2;
		int cy = height / 2;

		if (viewMode != 1) {
			if (subView == 1)
                drawRoundDial(canvas, width, height, cx, cy);
            else
                drawSimpleDial(canvas, width, height, cx, cy);
        } else {
            if (hudMode == 1)
				drawMirroredSpeedometer(canvas, width, height, cx, cy);
			else
                drawCompassDial(canvas, width, height, cx, cy);
        }
	}

	@Override
	protected void drawContent(Canvas canvas) {
        renderView(canvas);
    }

	/**
	 * Suspends or resumes speed updates
	 */
	public void setHidden(boolean on) {
        // While hidden, speed and max updates are dropped rather than queued.
        hidden = on;
    }

	@Override
	public void layout(@Px int l, @Px int t, @Px int r, @Px int b) {
		super.layout(l, t, r, b);
	}

    @Override
    public boolean initSize(int w, int h, int oldw, int oldh) {
        // Creates both render caches from the new size, the gauge from half the short side and the
        // needle glow from half the long side, then loads colours and fonts, which also rebuild
        // the ticks; layoutState 1 is set last.
        viewWidth = w;
        viewHeight = h;
        Resources res = getResources();
        float density2 = res.getDimension(DimenIds.one_pixel_real);
        density = density2;

        // create misc elements for the widgets
        gaugeCanvas = new RingCache((int) (Math.min(viewWidth, viewHeight) / 2 - dialMargin), (int) (Math.min(viewWidth, viewHeight) * 0.1), false,
                Bitmap.Config.ARGB_8888, proVersion);
		needleRenderer = new SectorGlow((int) (Math.max(viewWidth, viewHeight) / 2 - dialMargin), (int) (Math.max(viewWidth, viewHeight) * 0.1), viewWidth / 3,
				viewHeight, true, true, Bitmap.Config.ARGB_8888);

		loadColors(res);
		loadFonts(res);

		layoutState = 1;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Portrait places the dial square at the top and a two-column grid of three rows below,
		// each a third of the remaining height: 1080 by 1920 gives cells 540 wide and 280 high.
		// Landscape puts the dial at the left and four stacked cells to its right.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);

		if (w <= 0 || h <= 0)
			return;

		// The +1 rounds the size up; the gauge cache is reconfigured only when this size changes.
		int canvasSize = (int) (Math.min(w, h) / 2 - dialMargin) + 1;
		if (gaugeCanvas.currentSize != canvasSize)
            gaugeCanvas.configure(canvasSize, (int) (Math.min(w, h) * 0.1), false);

		// reload fonts and colors for current surface
		Resources res = getResources();
		// Colours and fonts are reloaded because loadFonts sizes text from the measured size and
		// rebuilds the ticks.
		loadColors(res);
		loadFonts(res);

        if (h > w) {
            // Portrait orientation
            needleRenderer.render((int) (w / 2 - dialMargin), (int) (w * 0.1), w / 4, (int) (labelRatio * w * 1.1), true, true);
            dialBounds.set(0, 0, w - 1, w - 1);

            int cellHeight = (h - w) / 3;
            cellRects[0].set(0, w + 1, w / 2, w + 1 + cellHeight);
            cellRects[1].set(w / 2 + 1, w + 1, w, w + 1 + cellHeight);
            cellRects[2].set(0, w + 1 + cellHeight, w / 2, w + 1 + 2 * cellHeight);
            cellRects[3].set(w / 2 + 1, w + 1 + cellHeight, w, w + 1 + 2 * cellHeight);
            cellRects[4].set(0, w + 1 + 2 * cellHeight, w / 2, h);
            cellRects[5].set(w / 2 + 1, w + 1 + 2 * cellHeight, w, h);
            twoColumnLayout = true;
        } else {
			// Landscape orientation
            needleRenderer.render((int) (Math.max(w, h) / 2 - dialMargin), (int) (Math.max(w, h) * 0.1), w / 4, (int) (labelRatio * Math.min(h, w) * 1.1),
                    true, true);
            dialBounds.set(0, 0, h - 1, h - 1);

            int cellHeight = h / 4;
            // Landscape cells start 10 density units right of the dial.
            cellRects[0].set((int) (dialBounds.width() + density * 10), 0, w, cellHeight);
            cellRects[1].set((int) (dialBounds.width() + density * 10), cellHeight + 1, w, 2 * cellHeight);
            cellRects[2].set((int) (dialBounds.width() + density * 10), 2 * cellHeight + 1, w, 3 * cellHeight);
            cellRects[3].set((int) (dialBounds.width() + density * 10), 3 * cellHeight + 1, w, h);
            twoColumnLayout = false;
        }

        // The arc is inset by half its stroke width so the stroke stays inside the dial square.
        arcStrokeWidth = dialBounds.width() * 0.05f;
        arcBounds.set(dialBounds);
        arcBounds.inset(arcStrokeWidth / 2, arcStrokeWidth / 2);

        lowerBounds.set(dialBounds);
        lowerBounds.bottom = arcBounds.bottom;
        lowerBounds.right -= 2;

        // Must follow the cell layout because every panel text size derives from cellRects[0].
        measureTextSizes();
	}

	@Override
	protected void onLongPress() {
		// Long press resets the max speed outside HUD mode, with haptic feedback when enabled.
		if (viewMode != 1) {
			if (hapticFeedback)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			resetMaxSpeed();
		}
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {
		// Touches inside the dial circle and ACTION_DOWN events elsewhere return false, the latter
		// recording the down position; other events outside the dial are consumed.
		float px = event.getX();
		float py = event.getY();

		int cx = getMeasuredWidth() / 2;
		int cy = getMeasuredHeight() / 2;
		float dx = cx - px;
		float dy = cy - py;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);

		// touches inside the dial are not processed here
		if (dist < Math.min(cx, cy)) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = px;
			touchDownY = py;
			return false;
		}

		if (event.getAction() != MotionEvent.ACTION_MOVE || !dragging) {
			if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
				dragging = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				float adx = px - cx;
				float ady = py - cy;
				dist = (float) Math.sqrt(adx * adx + ady * ady);
			}
		}

		return true;
	}

    // ----------------------------------------------------------
    //
    // Setters for user components
    //
    // ----------------------------------------------------------
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    @Override
    public void setBorderWidth(float borderWidth) {
        // Takes effect at the next layout and tick rebuild, which subtract dialMargin.
        dialMargin = borderWidth * 1.5f;
    }

    /**
     * Stores GPS data packet
     */
    public void setCurrentGpsStatus(UlysseGpsStatus packet) {
        currentGpsStatus = packet;
    }

    /**
     * Stores trip data packet
     */
    public void setCurrentTripStatus(TripStatus packet) {
        currentTripStatus = packet;
    }

    public void setInputTimeout(boolean newValue) {
        // Redraws only when the value actually changes.
        boolean needsRedraw = (inputTimeout != newValue);

        inputTimeout = newValue;

        if (needsRedraw)
            invalidate();
    }

    /**
     * Stores references to local speed limits
     */
    public void setLimits(ArrayList<SpeedLimit> newLimits) {
        // Keeps the list reference and refreshes only isMajor of existing ticks, leaving the
        // geometry; the scale colour updates with the next setSpeed.
        speedLimits = newLimits;
        // update cached ticks
        int count = scaleTicks.length;
        for (int i = 0; i < count; i++) {
            if (scaleTicks[i] != null) {
                scaleTicks[i].isMajor = isSpeedLimited(scaleTicks[i].value);
            }
        }
        invalidate();
    }

    /**
     * Set max speed.
     * 
     * @param speed
     *            speed in m/s
     */
    public void setMaxSpeed(float speed) {
        // While hidden, neither the raw nor the converted max nor the texts change.
        if (hidden)
            return;

		maxSpeedRaw = speed;
		maxSpeedConverted = toDisplaySpeed(speed);

		// Example in km/h: 33.4 m/s is 120.24, giving '120' and '120.2'.
		maxSpeedText = String.valueOf(toDisplaySpeedInt(speed));
		maxSpeedDecimalText = String.format(Locale.US, "%.1f", maxSpeedConverted);
	}

    /**
     * Set night/day theme for scale
     */
    @Override
    public void setNightMode(boolean mode) {
        // Reloading preferences re-derives all dimmed colours from the stored settings.
        nightMode = mode;
        loadPreferences();
    }

	public void setProfileName(String newName) {
		// Static, so the name changes for every instance.
		profileName = newName;
	}

    /**
     * Sets current speed in m/s to update the scale and digits
     */
    public void setSpeed(float speed) {
        // Order matters: the raw m/s goes to the screenshot detector, then indicatedScale applies
        // before conversion, max, slow threshold, name alpha, scale stretch and colour. With a 5%
        // scale, 20 m/s becomes 21 m/s and shows 76 km/h.
        if (hidden)
            return;

        speedSampler.onSpeedSample(speed);

        speed *= indicatedScale;

		currentSpeed = Math.abs(toDisplaySpeedInt(speed));
		convertedSpeed = Math.abs(toDisplaySpeed(speed));

		// --------------------------------------
		// Speed change animation stuff
		animStep = (currentSpeed - animatedSpeed) / 7.0f;
		targetSpeed = currentSpeed;

		// The max is compared in display units but stored from the scaled m/s value.
		if (maxSpeedConverted < convertedSpeed) {
			setMaxSpeed(speed);
		}

		// apply slow speed hysteresis
        if (slowSpeedEnabled) {
            // Each unit's limit is about 10 display units: 2.78 m/s is 10 km/h, 4.46 m/s about 10
            // mph and 5.15 m/s about 10 knots.
            if (speed < slowSpeedLimit)
                slowSpeed = true;
            else
                slowSpeed = false;
        }
        if (speed < slowSpeedThreshold) {
            // The name fades from 225 at standstill by 9.75 per m/s, reaching the default 30 at 20
            // m/s; 10 m/s gives 127.
            profileNameAlpha = (int) (225.0f - speed * slowAlphaFactor);
        } else {
            profileNameAlpha = defaultProfileNameAlpha;
        }

		if (flexiScale) {
            updateMaxSpeedStep();
        }

        if (useSpeedLimits) {
            // A new animation starts only when the limit colour changes, so steady speeds within
            // one band do not trigger one.
            int newColor = colorForSpeed(currentSpeed);
            if (colorsEqual(currentColor, newColor) == false) {
                setScaleColor(newColor);
            }
        } else {
            targetColor = currentColor = normalColor;
        }

        // The needle animation runs only for the needle dial and invalidates on each frame; other
        // layouts redraw at once.
        if (viewMode != 1 && subView == 1) {
            if (currentSpeed != this.animatedSpeed) {
                startColorAnimation();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Stores speed trigger for display
     */
    public void setSpeedTrigger(boolean flag) {
        // Only true is stored; false is ignored, so once triggered the flag stays true.
        boolean redraw = (speedTriggered != flag);
        if (flag == true) {
            speedTriggered = flag;
            if (redraw)
                invalidate();
        }
    }

    public void setSpeedUnit(int value) {
		// Records the index and redraws; conversion factors still follow PREF_SPEED_UNITS read in
		// loadPreferences.
		if (value > 2)
			return;

		boolean redraw = (speedUnitIndex != value);
		speedUnitIndex = value;

		if (redraw)
			invalidate();
	}

	/**
	 * Presets today trip packet
	 */
	public void setTodayTripStatus(TripStatus packet) {
		todayTripStatus = packet;
	}

	@Override
    public void setViewMode(int viewMode) {
        // Entering HUD mode re-reads the HUD colour and alpha so foregroundColor is current
        // without a full preference reload.
        this.viewMode = viewMode;

        if (viewMode == 1) {
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(appContext);
            if (prefs != null) {
                int segmentColor = prefs.getInt("PREF_HUD_COLOR", 0xFFFFFFFF);
                int alpha = prefs.getInt("PREF_HUD_ALPHA", 0xFF);
                foregroundColor = Color.argb(alpha, Color.red(segmentColor), Color.green(segmentColor), Color.blue(segmentColor));
            }
        }
        invalidate();
    }

    @Override
    public void loadPreferences() {
        // Reads common and profile preferences; list values are stored as strings and parsed with
        // Integer.parseInt. A change of units, sub view, base colour or any maximum cancels the
        // colour animation and reloads colours and fonts, which rebuild the ticks.
        super.loadPreferences();
        // Load local state values
        SharedPreferences common = ProfileManager.getCurrentSharedPreferences(appContext);
        if (common != null) {
			nightMode = common.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = common.getBoolean("PREF_HAPTIC_FEEDBACK", true);
            maxSpeedShotOn = common.getBoolean("PREF_MAXSPEED_SHOT", false);
            maxSpeedShotEnabled = common.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false);
            // Shots run only when the feature is enabled and the user toggle is on.
            speedSampler.enabled = (maxSpeedShotOn && maxSpeedShotEnabled);
        }
        profileName = ProfileManager.getCurrentProfileName();
        // Load profiles' settings
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(appContext);
        if (prefs != null) {
            int oldSubView = subView;
			// A missing sub view preference gives 0, the simple dial.
			subView = Integer.parseInt(prefs.getString("PREF_SPEEDOMETER_SUBVIEW", "0"));
			slowSpeedEnabled = prefs.getBoolean("PREF_SLOW_SPEED", false);
			if (slowSpeedEnabled == false) {
				slowSpeed = false;
			}

			flexiScale = prefs.getBoolean("PREF_FLEXI_SCALE", true);
			avgSpeedMode = Integer.parseInt(prefs.getString("PREF_HUD_AVRSPEED_MODE", "0"));
			antiBurn = prefs.getBoolean("PREF_ANTIBURN", false);
			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
			digitColorSetting = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR);

			// The dim factor is read before any darkening below uses it.
			nightModeDimFactor = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			if (nightMode) {
				digitColorSetting = UtilityHelpers.darken(digitColorSetting, nightModeDimFactor);
                // Needle colours come from the red bases, darkened in night mode.
                whiteHalf = UtilityHelpers.darken(darkRed, nightModeDimFactor);
                whiteFaint = UtilityHelpers.darken(faintRed, nightModeDimFactor);
                UtilityHelpers.darken(brightRed, nightModeDimFactor);
                needleRed = UtilityHelpers.darken(red, nightModeDimFactor);
                UtilityHelpers.darken(lightRed, nightModeDimFactor);
            } else {
                whiteHalf = darkRed;
                whiteFaint = faintRed;
                needleRed = red;
            }

			clock24 = prefs.getBoolean("PREF_24_CLOCK", false);
			useSpeedLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
            announceUnits = prefs.getBoolean("PREF_ANNONCE_SPEED_UNITS", true);

			// checks if any speedo options were modified
			int oldKmh = maxKmh;
			int oldMph = maxMph;
			int oldKnots = maxKnots;
            // Defaults 260 km/h, 150 mph and 130 knots; steps and label steps are derived from
            // them.
            maxKmh = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KMH", "260"));
            maxMph = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_MPH", "150"));
            maxKnots = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KNOTS", "130"));
            stepKmh = majorStepFor(maxKmh);
            stepMph = majorStepFor(maxMph);
            stepKnots = majorStepFor(maxKnots);
            labelStepKmh = tickIntervalFor(maxKmh);
            labelStepMph = tickIntervalFor(maxMph);
            labelStepKnots = tickIntervalFor(maxKnots);

			int oldSpeedUnits = speedUnits;
			speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			knotsDecimal = false;

            Resources res = getResources();
            if (speedUnits == 1) {
                speedUnitLabel = res.getString(ResourceIds.speed_units_ml);
                distanceUnitLabel = res.getString(ResourceIds.dist_units_miles_f);
                // m/s to mph is 2.236936, to knots 1.943844 and to km/h 3.6; the distance factors
                // convert to miles, nautical miles and km.
                speedFactor = 2.236936;
                distanceFactor = 0.000621;
                slowSpeedLimit = 4.46f;
            } else if (speedUnits == 2) {
                speedUnitLabel = res.getString(ResourceIds.speed_units_knots);
                distanceUnitLabel = res.getString(ResourceIds.dist_units_naval);
                speedFactor = 1.943844;
                distanceFactor = 0.00054;
                slowSpeedLimit = 5.15f;
                if (prefs.getBoolean("PREF_KNOTS_DECIMAL", false)) {
                    knotsDecimal = true;
                }
            } else {
                speedUnitLabel = res.getString(ResourceIds.speed_units_km);
                distanceUnitLabel = res.getString(ResourceIds.dist_units_km);
                speedFactor = 3.6;
                distanceFactor = 0.001;
                slowSpeedLimit = 2.78f;
            }

			maxSpeedTitle = res.getString(ResourceIds.max_speed_title);
			searchingText = res.getString(ResourceIds.msg_search_for_reliable_gps);

			// Defaults to showing the max speed panel.
			showMaxSpeed = prefs.getBoolean("PREF_KEEP_MAX_SPEED", true);

			int segmentColor = prefs.getInt("PREF_HUD_COLOR", 0xFFFFFFFF);
			foregroundColor = Color.argb(prefs.getInt("PREF_HUD_ALPHA", 0xFF), Color.red(segmentColor), Color.green(segmentColor), Color.blue(segmentColor));

			int oldColor = baseUiColor;
			baseUiColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			if (nightMode) {
				baseUiColor = UtilityHelpers.darken(baseUiColor, nightModeDimFactor);
				foregroundColor = UtilityHelpers.darken(foregroundColor, nightModeDimFactor);
			}

			UtilityHelpers.darken(baseUiColor, 0.1f);

			// If there are changes in the speed config or units, reload colors and fonts too
			if (oldSpeedUnits != speedUnits || oldSubView != subView || oldColor != baseUiColor || oldKmh != maxKmh || oldMph != maxMph || oldKnots != maxKnots) {
				// The animator is stopped before loadColors resets currentColor to normalColor.
				colorHandler.removeCallbacks(colorAnimator);
				colorAnimating.set(false);
				loadColors(res);
				loadFonts(res);
                setViewSubMode(subView);
            }

			// The animation target returns to the normal colour.
			targetColor = normalColor;

			if (oldColor != baseUiColor)
				postInvalidate();

			// A unit change is spoken only when startAnnouncement armed it and announceUnits is
			// on; the fallback-language strings are used when the announcer reports a fallback
			// language, and the announcement consumes the pending flag.
			if (oldSpeedUnits != speedUnits) {
				String speedUnitMsg = null;
				Announcer announcer = Announcer.getInstance(appContext.getApplicationContext());
				switch (speedUnits) {
				case 0:
					if (announcer != null && announcer.isFallbackLanguage())
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_km_speech_def);
					else
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_km_speech);
					break;
				case 1:
					if (announcer != null && announcer.isFallbackLanguage())
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_mph_speech_def);
					else
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_mph_speech);
					break;
				case 2:
					if (announcer != null && announcer.isFallbackLanguage())
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_knots_speech_def);
					else
						speedUnitMsg = res.getString(ResourceIds.speed_units_set_knots_speech);
					break;
				}
				if (announcer != null && speedUnitMsg != null && announceUnits && announcePending) {
					announcer.announce(speedUnitMsg);
					announcePending = false;
				}
			}

            noMirror = prefs.getBoolean("PREF_HUD_NOMIRROR", false);

            nonUniformDigits = prefs.getBoolean("PREF_NONUNI_DIGITS", true);

			// PREF_MIN_HUD_MODE true gives hudMode 0, the glow and digits; false gives 1, the full
			// HUD with arc and panels.
			hudMode = prefs.getBoolean("PREF_MIN_HUD_MODE", true) ? 0 : 1;

			// Percent above the true speed, sign ignored and capped at 30: '-7' gives 1.07 and
			// '45' gives 1.30.
			int ixScale = Integer.parseInt(prefs.getString("PREF_INDICATED_SPEED_SCALE", "0"));
			ixScale = Math.abs(ixScale);
			if (ixScale == 0) {
				indicatedScale = 1.0f;
            } else {
				if (ixScale > 30) {
					ixScale = 30;
                }
				indicatedScale = ixScale / 100.0f + 1.0f;
			}
        }
    }

    @Override
    public void recycle() {
        // Both caches become null; initSize must run again before measuring or drawing.
        if (gaugeCanvas != null) {
            gaugeCanvas.recycle();
        }
        gaugeCanvas = null;
        if (needleRenderer != null) {
            needleRenderer.recycle();
        }
        needleRenderer = null;
    }

	// ----------------------------------------------------------
	//
	// Loaders for resources
	//
	// ----------------------------------------------------------
	protected void loadColors(Resources res) {
		// Order: base colours, night darkening, then grayscale, then currentColor is reset to
		// normalColor so the next frame starts from the base colour.
		dialDigitColor = digitColorSetting;

		dimmedColor = Color.GRAY;
		warnColor = Color.rgb(200, 50, 0);
		tickColor = Color.argb(128, 220, 220, 220);
		alertColor = Color.rgb(250, 0, 0);

		normalColor = baseUiColor;

		okColor = Color.rgb(0, 220, 0);
		cautionColor = Color.rgb(255, 50, 0);

		// setup the units color according to selected profile
		unitsColor = res.getColor(ColorRes.unit_color);

		// The per-profile units colour replaces the resource colour whenever preferences are
		// available.
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(appContext);
		if (prefs != null) {
			unitsColor = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
        }

        if (nightMode) {
            dimmedColor = UtilityHelpers.darken(dimmedColor, nightModeDimFactor);
            warnColor = UtilityHelpers.darken(warnColor, nightModeDimFactor);
            tickColor = UtilityHelpers.darken(tickColor, nightModeDimFactor);
			alertColor = UtilityHelpers.darken(alertColor, nightModeDimFactor);
			okColor = UtilityHelpers.darken(okColor, nightModeDimFactor);
			cautionColor = UtilityHelpers.darken(cautionColor, nightModeDimFactor);
			unitsColor = UtilityHelpers.darken(unitsColor, nightModeDimFactor);
        }

        if (grayscale) {
            dialDigitColor = UtilityHelpers.toGrayscale(dialDigitColor);
            dimmedColor = UtilityHelpers.toGrayscale(dimmedColor);
            tickColor = UtilityHelpers.toGrayscale(tickColor);
            normalColor = UtilityHelpers.toGrayscale(normalColor);
            unitsColor = UtilityHelpers.toGrayscale(unitsColor);
            digitColorSetting = UtilityHelpers.toGrayscale(digitColorSetting);
            baseUiColor = UtilityHelpers.toGrayscale(baseUiColor);
        }

        currentColor = normalColor;

        // The localized degree sign and panel titles are loaded here with the colours.
        degreeSign = res.getString(ResourceIds.degree_sign);

        timeTitle = res.getString(ResourceIds.hud_title_time);
        tripTimeTitle = res.getString(ResourceIds.hud_title_trip_time);
        todayTimeTitle = res.getString(ResourceIds.hud_title_day_time);
        tripDistanceTitle = res.getString(ResourceIds.hud_title_trip_dist);
        todayDistanceTitle = res.getString(ResourceIds.hud_title_today_dist);
        compassTitle = res.getString(ResourceIds.compass_title);

        averageTitle = res.getString(ResourceIds.hud_speed_average);
        movingAverageTitle = res.getString(ResourceIds.hud_speed_average_move);
    }

    /**
     * Prepares paint objects and loads fonts from assets folder
     */
    protected void loadFonts(Resources resources) {
        // Configures every paint from the measured size: titles 8% and subtitles 5% of the short
        // side. It then fits labelRatio, rebuilds the ticks through setMaxSpeeds and measures
        // digit widths, which depend on the typeface and labelRatio set first.
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        // --------------- prepare paint objects  ---------------
        strokePaint.setColor(0xffffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * 2.0f);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(density * 2.0f);

        if (fontBold == null) {
            fontBold = Typeface.create("sans", Typeface.BOLD);
        }
        textPaint.setTypeface(fontBold);
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
		titleTextSize = Math.min(w, h) * 0.08f;
		textPaint.setTextSize(titleTextSize);

		skewTextPaint.setTypeface(fontBold);
		skewTextPaint.setStyle(Paint.Style.FILL);
		skewTextPaint.setTextAlign(Paint.Align.CENTER);
		skewTextPaint.setTextSize(titleTextSize);
		skewTextPaint.setTextSkewX(-0.1f);

		subTitleTextSize = Math.min(w, h) * 0.05f;

        // load font for digits rendering
        try {
            // Loaded from assets on each call; on failure an italic sans face is used.
            fontRegular = Typeface.createFromAsset(appContext.getAssets(), "fonts/DroidSans.ttf");
        } catch (Exception e) {
            fontRegular = Typeface.create("sans", Typeface.ITALIC);
        }
        digitPaint.setSubpixelText(true);
        digitPaint.setTypeface(fontRegular);
        digitPaint.setTextSize(fontSizeBase * density);
        digitPaint.setTextSkewX(-0.1f);
        digitPaint.setFakeBoldText(true);

        smallTextPaint.setSubpixelText(true);
        smallTextPaint.setTextSize(titleTextSize * 0.8f);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);

        // For 1080 by 1920 the probe is 1.1 times 0.8 times 1080, 950.4; if '888' measures 1500 px
        // there it shrinks to 684.3, and labelRatio is 684.3 / 864, about 0.79. Full HUD fits to
        // the long side instead.
        labelRatio = fitTextSize("888", fitFactor * secondaryScale * Math.min(h, w), hudMode == 1 ? Math.max(w, h) : w, digitPaint)
                / (secondaryScale * Math.min(h, w));

        // recalculate ticks
        setMaxSpeeds(maxKmh, maxMph, maxKnots);

        measureDigitWidths(h, w);
    }

	// HUD only: returns true if full HUD is shown
	public boolean isHudFullMode() {
		return (viewMode == 1 && hudMode == 1);
	}

    /**
     * Label spacing by scale end; each value is a multiple of majorStepFor's step for the same
     * end, so every label lands on a tick: 10 and 1, 20 and 2, 50 and 5, 100 and 5, 200 and 10.
     */
    private int tickIntervalFor(int maxValue) {
        if (maxValue <= 150) return 10;
        if (maxValue <= 260) return 20;
        if (maxValue <= 640) return 50;
        if (maxValue <= 1000) return 100;
        return 200;
    }

    /**
     * Tick step by scale end, so the tick count stays near or below 200 up to 1000 units: 150
     * gives 151 ticks and 1000 gives 201.
     */
    private int majorStepFor(int maxValue) {
        if (maxValue <= 150) return 1;
        if (maxValue <= 260) return 2;
        if (maxValue <= 1000) return 5;
        return 10;
    }

    // Pre-calculated scale tick
    static final class ScaleTick {
        /**
         * Screen coordinates after rotation; the end is the short end for unlabelled ticks and the
         * longer labelled end for labelled ones.
         */
        float startX;
        float startY;
        float endX;
        float endY;
        // extra line for speed limited ticks
        float majorStartX;
        /**
         * Limit mark coordinates, drawn only when isMajor is set.
         */
        float majorStartY;
        float majorEndX;
        float majorEndY;
        /**
         * Centre x and baseline y for the centre-aligned label text.
         */
        float labelX;
        float labelY;
        String label;
        /**
         * True when the value lies inside a speed limit range; the drawers then add the limit
         * mark.
         */
        boolean isMajor;
        /**
         * Tick value in display units; drawHudTicks emphasises multiples of 10.
         */
        int value;
    }
}
