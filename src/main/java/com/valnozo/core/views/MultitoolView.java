/*
 * Draws a round multi-mode gauge on a canvas. Depending on mMode it shows average speed, altitude,
 * acceleration, a level header or a drag-race timer. Callers push data in through setSpeedInfo,
 * setAltitude, setAccel and setRacingData. drawBigView paints the black border, lets CircleGlowPro
 * draw the colored ring and then calls the draw routine for the current mode. init must run before
 * measuring or drawing because it creates circle; onMeasure then rescales every text size from the
 * radius. Short taps cycle the mode, and setMode and onUpdatePreferences save and restore the mode
 * in the current profile. Two Handler loops animate the race clock and the ring color.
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
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.weather.Weather;
import com.valnozo.lib.ModeToast;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultitoolView extends UlysseToolView {
	private static String TAG = "MultitoolView";
	
	/**
	 * Mode ids held in mMode and stored under PREF_MODE. setMode ignores any value above
	 * MODE_RACER.
	 */
	public static final int MODE_AVERAGE_SPEED = 0;
	public static final int MODE_CLINOMETER = 1;
	public static final int MODE_ALTIMETER = 2;
	public static final int MODE_ACCELEROMETER = 3;
	public static final int MODE_RACER = 4;
	public static final int MODE_WEATHER = 5;
	
	public static final String PREF_MODE = "PREF_MT_MODE";
	public static final String PREF_EXT_MODE = "PREF_MT_EXT_MODE";
	
	
	/**
	 * Event codes passed to dispatchOnActionEvent: ACTION_TAP on release of a short tap,
	 * ACTION_LONG_CLICK from onLongClickDetected.
	 */
	public static final int ACTION_TAP = 0;
	public static final int ACTION_LONG_CLICK = 1;
	
	/**
	 * Replaced from the one_pixel_real dimension in init and initGraphics, and used to scale small
	 * pixel offsets.
	 */
	float onePix = 1;
	/**
	 * Stroke width of the black outer ring, and the inset subtracted from the ring radius. A new
	 * value from setBorderWidth only takes effect at the next measure.
	 */
	float blackBorder = 7;
	boolean isGrayscale = false;

	int clrNormal = 0xFF00FF00;
	int clrDelay = 0xFFFF0000;
	int clrTimeout = 0xFF888888;
	int clrUnit = 0xFFFFFFFF; // color of custom texts and units
	int clrUI = UlysseConstants.DEF_UI_COLOR; // base color of background circles
	int clrCurr = UlysseConstants.DEF_UI_COLOR;
	int clrArmed = 0xFF00FF00;
	protected int bigWidth = 0, bigHeight = 0;
	
	/**
	 * Reference radius for text scaling: onMeasure uses k = viewRadius / baseSize * 1.5, so a
	 * radius of 176 gives k = 3 and a value text of 72.
	 */
	private float baseSize = 88f; // base size of the MultitoolView screen
    
	/**
	 * Unscaled sizes; the float fields below hold them multiplied by k in onMeasure.
	 */
	private int valueSizeBase = 24; // text size for big texts
	private int unitSizeBase = 12;  // text size for unit texts
	private int headerSizeBase = 12; // text size for header text
	private int subvalueSizeBase = 14; // text size for small values: "30.x"

	private float valueTextSize = 24; // text size for big texts
	private float unitTextSize = 12;  // text size for unit texts
	private float headerTextSize = 12; // text size for header text
	private float subvalueTextSize = 12; // text size for small values: "30.x"

	// Input values 
	private double altCoeff = 1.0; // meter-to-feet conversion coefficient

	
	// output and formatting fields
	private float valueTopOff = 0;
	/**
	 * Reused for font metrics so initGraphics can refresh valueTopOff (minus the ascent, minus 2 *
	 * onePix) whenever valueTextSize changes.
	 */
	private Paint.FontMetrics valueFm = null;
	    
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface mFace = null;
	
	/**
	 * Created in init and released in unbindDrawables, so it is null before init and after unbind.
	 */
	CircleGlowPro circle = null;

	private String strAverageSpeedTitle = "AVERAGE SPEED";
	private String strClinometerTitle = "LEVEL";
	private String strAltimeterTitle = "ALTITUDE";
	private String strAccelerometerTitle = "ACCELERATION";
	private String strRacerTitle = "RACE";
	private String strAverageMovingTitle = "moving";
	private String strAverageTotalTitle = "overall";
	
	private String strAccelUnits = "m/ss"; 
	private String strElevationUnits = "m";
	String strSpeedUnits = "km/h"; 
	
	private ModeToast modeToast = null;

	private boolean proVersion = false;
	
	private int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;
	private int clrDigitDim = UlysseConstants.DEF_DIGIT_COLOR;

	private boolean extModeOn = false;

	private long touchTime = 0;
	private float lastTouchRadius = 0;
	
	private float acceleration = 0;
	
	/**
	 * Set in onMeasure; touch hit tests in onTouchDetected compare against it.
	 */
	private int viewRadius = 0;
	/* Coefficient to use to scale between m/s and miles/h, knots or km/h */	 
	private double speedCoeff = 3.6;
	/**
	 * Raw speeds, multiplied by speedCoeff only when the display strings are built in
	 * setSpeedInfo. A units change therefore shows only after the next setSpeedInfo call.
	 */
	private float averageTripSpeed = 0;
	private float averageTripTotalSpeed = 0;
	private float averageSplitSpeed = 0;
	private String sAvrSpeed = "0.0";
	private String sAvrSpeedTotal = "0.0";
	private String sAvrSpeedSplit = "0.0";
	
	public boolean autoMode = false;
	
	/**
	 * Current mode, written by setMode and by onUpdatePreferences.
	 */
	private int mMode = 0;
	private int mNewMode = 0;
	private float altitude = 0;
	
	private int mSpeedUnits = 0;
	private int mDistUnits = 0;
	
	/**
	 * Race times in milliseconds. setRacingData treats zero as "not recorded". A negative recorded
	 * 0-60 or 0-100 time turns the ring red in drawBigView.
	 */
	private long racing60Time = 0, racing100Time = 0, racingQuoterTime = 0;
	private boolean racing60TimeSet = false, racing100TimeSet = false, racingQuoterTimeSet = false;
	private boolean racingArmed = false;

	/**
	 * Wall-clock start of the race and the elapsed time, refreshed on every doRacing tick.
	 */
	private long beginRacingTime = 0, racingDuration = 0;
	private boolean inRacing = false;
	
    /**
     * Set atomically in startRacing so only one race ticker runs at a time.
     */
    private AtomicBoolean animationRuns = new AtomicBoolean(false);
	/**
	 * Ticker period in ms, about nine redraws a second while racing.
	 */
	private static long animPeriod = 110;
	private Handler mRaceHandler = new Handler();

	/**
	 * Race clock: each run recomputes the elapsed time and reposts itself while under 60000 ms. At
	 * 60 s it clears animationRuns and inRacing so a new startRacing can run. It always
	 * invalidates so the last state gets drawn.
	 */
	private Runnable doRacing = new Runnable() {
		public void run() {
			long calendar = System.currentTimeMillis();

			racingDuration = (long)(calendar - beginRacingTime);
			
			// finish the race if it exceeds some limit
			if (racingDuration < 60000)
				mRaceHandler.postDelayed(this, animPeriod);
			else {
				synchronized(animationRuns) {
					mRaceHandler.removeCallbacks(this);
					animationRuns.set(false);
					inRacing = false;
				}
			}
			invalidate();
		}
	};
	
	/**
	 * Eases clrCurr toward a target color in HSV space. Each 100 ms step halves the remaining
	 * distance in every component, so a value going from 0 to 1 passes 0.5, 0.75, 0.875. It stops
	 * once the converted RGB matches the target. Hue is stepped as a plain number: going from 350
	 * to 10 the first step lands on 180.
	 */
	protected class ColorChanger {
		private static final long animPeriod = 100;
		private int currColor = 0;
		private int trgColor = 0;
		/**
		 * hsvCurr only changes inside the step, so each transition starts from the last animated
		 * color. The first one starts from all zeros, which is black.
		 */
		float hsvCurr[] = {0, 0, 0};
		float hsvTrg[] = {0, 0, 0};
	    private AtomicBoolean animationRuns = new AtomicBoolean(false);
		private Handler mColorHandler = new Handler();
		
		private Runnable doColorChange = new Runnable() {
			public void run() {
				// Setting onPause halts the loop on its next run, leaving clrCurr at the current
				// color.
				if (isSameColors(currColor, trgColor) || onPause) {
					synchronized(animationRuns) {
						mColorHandler.removeCallbacks(this);
						animationRuns.set(false);
					}
				} else {
					
					// Halving step; HSVToColor rounds to 8-bit channels, which is what lets
					// isSameColors match the target.
					hsvCurr[0] += (hsvTrg[0] - hsvCurr[0])/2f;
					hsvCurr[1] += (hsvTrg[1] - hsvCurr[1])/2f;
					hsvCurr[2] += (hsvTrg[2] - hsvCurr[2])/2f;
					
					currColor = Color.HSVToColor(hsvCurr);
					
					if (isSameColors(currColor, trgColor)) {
						mColorHandler.removeCallbacks(this);
						animationRuns.set(false);
					}
					else
						mColorHandler.postDelayed(this, animPeriod);
					
				}
				
				// Written on both branches so the last computed color is the one drawn.
				clrCurr = currColor;
				
				invalidate();
			}
		};
		
		public boolean onPause = false;
		
		/**
		 * If a transition is already running this returns early. The running loop still follows
		 * the new target because setColor has already updated trgColor and hsvTrg.
		 */
		private void beginColorChange() {
			
			synchronized(this) {
				if (animationRuns.getAndSet(true)) {
					return;
				}
				
				mColorHandler.removeCallbacks(doColorChange);
				mColorHandler.postDelayed(doColorChange, 0);
			}
		}
		
		/**
		 * Compares RGB only; alpha differences are ignored.
		 */
		private boolean isSameColors(int color1, int color2) {
			return (Color.red(color1) == Color.red(color2) &&
					Color.green(color1) == Color.green(color2) &&
					Color.blue(color1) == Color.blue(color2));
		}
		private void setColor(int color) {
			trgColor = color;
			Color.colorToHSV(color, hsvTrg);
			beginColorChange();
		}
		
	}
	ColorChanger colorizer = new ColorChanger();
	
	private boolean nightMode = false;
	private static float nightColorDim = 1.0f;
	
	Context mContext; 
	
	/**
	 * The pro flag is read once here and later passed to CircleGlowPro in init.
	 */
	public MultitoolView(Context context) {
		super(context);
		mContext = context;
		modeToast = new ModeToast(mContext, this);
		proVersion = Utils.isPro(mContext, "speedometerpro");
	}	

	
	
	/**
	 * Header sits 0.6 text heights above center, the value is centered just below it, and the unit
	 * sits 0.7 text heights under the value's baseline.
	 */
	private void drawAccelerometer(Canvas canvas, int center_x, int center_y) {
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrDigit);		
	    textPaint.setTextAlign(Paint.Align.CENTER);

	    // The header is drawn with headerPaint; textPaint's size only sets its offset.
	    canvas.drawText(strAccelerometerTitle, center_x, center_y - textPaint.getTextSize()*0.6f, headerPaint);

		textPaint.setTextSize(valueTextSize);
	    textPaint.setColor(clrDigit);		
	    // Locale.US forces a decimal point on any device locale; three decimals, so 9.80665 shows
	    // as 9.807.
	    canvas.drawText(String.format(Locale.US, "%.3f", acceleration), center_x, center_y + textPaint.getTextSize()/2.0f, textPaint);

		int pos = (int)(center_y + textPaint.getTextSize() / 2f);

		unitPaint.setColor(clrUnit);
		canvas.drawText(strAccelUnits, center_x, pos + textPaint.getTextSize()*0.7f, unitPaint);
	}

	private void drawAltimeter(Canvas canvas, int center_x, int center_y) {

		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrDigit);		
	    textPaint.setTextAlign(Paint.Align.CENTER);

	    canvas.drawText(strAltimeterTitle, center_x, center_y - textPaint.getTextSize()*0.6f, headerPaint);


		textPaint.setTextSize(valueTextSize);
	    textPaint.setColor(clrDigit);		
	    // Meters times altCoeff, truncated toward zero: 100.9 m in feet is 331.05, shown as 331.
	    canvas.drawText(String.valueOf((int)(altitude * altCoeff)), center_x, center_y + textPaint.getTextSize()/2.0f, textPaint);

		int pos = (int)(center_y + textPaint.getTextSize() / 2f);

		unitPaint.setColor(clrUnit);
		canvas.drawText(strElevationUnits, center_x, pos + textPaint.getTextSize()*0.7f, unitPaint);
	}

	/**
	 * Extended mode shows only the split average at 1.4 times the value size. Otherwise the moving
	 * average sits above the header and the overall average below it, in the dim digit color.
	 */
	private void drawAverageSpeed(Canvas canvas, int center_x, int center_y) {

		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrDigit);
		textPaint.setTextAlign(Paint.Align.CENTER);
		unitPaint.setColor(clrUnit);

        if (extModeOn) {
    		// Enlarges textPaint for this frame only; every draw routine sets the size again at
    		// its start.
    		textPaint.setTextSize(valueTextSize * 1.4f);
            canvas.drawText(strAverageSpeedTitle, center_x,
            		center_y - textPaint.getTextSize() * 0.5f,
            		headerPaint);

            canvas.drawText(sAvrSpeedSplit, center_x,
            		center_y + textPaint.getTextSize()/2.0f,
    				textPaint);

    		int pos = (int)(center_y + textPaint.getTextSize() / 2f);
    		
    		canvas.drawText(strSpeedUnits, center_x,
    				pos + textPaint.getTextSize()*0.7f,
    				unitPaint);
        }
        else {
    		// Lifts the whole non-extended block by four one-pixel units.
    		int dy = (int)(4 * onePix);

            canvas.drawText(strAverageSpeedTitle, center_x,
            		center_y + headerPaint.getTextSize()/2.0f - dy,
            		headerPaint);

            canvas.drawText(sAvrSpeed, center_x,
            		center_y - textPaint.getTextSize()/2.4f - dy,
    				textPaint);
    		
            canvas.drawText(strAverageMovingTitle, center_x,
    				center_y - dy - textPaint.getTextSize()/2.4f - textPaint.getTextSize(),
    						unitPaint);
            
    		// Baseline below center from which the overall label and then the overall value are
    		// stacked downward.
    		int pos = (int)(center_y - dy + textPaint.getTextSize()/2.4f);
    		
            canvas.drawText(strAverageTotalTitle, center_x,
    				pos + unitPaint.getTextSize(),
    				unitPaint);
            
    		pos = (int)(pos + unitPaint.getTextSize());

    		textPaint.setColor(clrDigitDim);
            canvas.drawText(sAvrSpeedTotal, center_x,
    				pos + textPaint.getTextSize(),
    				textPaint);
            
        }
	}
	
	/**
	 * Only the header is drawn in this mode.
	 */
	private void drawClinometer(Canvas canvas,int center_x, int center_y) {

		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrDigit);		
	    textPaint.setTextAlign(Paint.Align.CENTER);

	    canvas.drawText(strClinometerTitle, center_x, center_y - textPaint.getTextSize()*0.6f, headerPaint);

	}
	
	/**
	 * Three rows (0-60, 0-100, 1/4), one value-size apart. Each row shows its recorded time,
	 * otherwise the live duration while racing, otherwise -1, which drawTime renders as "--".
	 */
	private void drawRacer(Canvas canvas, int center_x, int center_y) {

		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrDigit);		
			
		int pos = (int)(center_y + headerPaint.getTextSize() / 2.5f);

		drawTime(canvas, center_x + valueTextSize /3.0f, pos - valueTextSize/2.0f , (racing60TimeSet ? racing60Time :
			(inRacing ? racingDuration : -1)));

		drawTime(canvas, center_x + valueTextSize /3.0f, pos + valueTextSize/2.0f , (racing100TimeSet ? racing100Time :
				(inRacing ? racingDuration : -1)));

		drawTime(canvas, center_x + valueTextSize /3.0f, pos + 1.5f*valueTextSize , (racingQuoterTimeSet ? racingQuoterTime :
				(inRacing ? racingDuration : -1)));

	    canvas.drawText(strRacerTitle, center_x, pos - 1.5f*valueTextSize, headerPaint);

	    // Alignment and scale are changed for the right-aligned labels and reset to CENTER and 1.0
	    // below, because the other routines assume centered unit text.
	    unitPaint.setTextAlign(Paint.Align.RIGHT);
	    unitPaint.setTextScaleX(0.85f);
	    
	    float labelPos = (int)(pos - unitTextSize/3);
	    
		canvas.drawText("0-60", center_x - valueTextSize, labelPos - valueTextSize/2.0f, unitPaint);
		
		canvas.drawText("0-100", center_x - valueTextSize, labelPos + valueTextSize/2.0f, unitPaint);
		
		canvas.drawText("1/4", center_x - valueTextSize, labelPos + 1.5f*valueTextSize, unitPaint);
		unitPaint.setTextScaleX(1.0f);
		unitPaint.setTextAlign(Paint.Align.CENTER);
		
	}

	/**
	 * Splits ms into seconds mod 60 and hundredths: 12345 gives "12" and ".34". Values below -1
	 * get 60000 added, so -2000 shows as 58.00. Exactly -1 shows "--" with no fraction.
	 */
	private void drawTime(Canvas canvas, float center_x, float center_y, long time) {
		// unset time is -1

		if (time < -1)
			time += 60000;
		// Whole minutes are dropped: 75000 ms shows as 15.
		int sec = (int) ((time / 1000) % 60);
		int msec = (int) ((time / 10) % 100);
		String sSec = String.valueOf(sec);
		
		String sMsec;
		if (msec < 10)
			sMsec = "." + "0" + String.valueOf(msec);
		else
			sMsec = "." + String.valueOf(msec);
		

		if (time == -1)
			sSec = "--";

		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(sSec,center_x,  center_y, textPaint);
		
		if (time != -1) {
			
			textPaint.setTextSize(subvalueTextSize);
			textPaint.setTextAlign(Paint.Align.LEFT);
			// Moves the fraction's baseline up by the big digits' ascent and down by one small
			// text size, placing it beside the top of the seconds as a superscript.
			float dx = -valueTopOff;

			canvas.drawText(sMsec, center_x, center_y + dx + subvalueTextSize, textPaint);
		}
	}
	
	/**
	 * Draws the same three race rows and labels as drawRacer, without setting the text color.
	 */
	private void drawWeather(Canvas canvas, int center_x, int center_y) {

		textPaint.setTextSize(valueTextSize);
		
		int pos = (int)(center_y + headerPaint.getTextSize() / 2.5f);

		drawTime(canvas, center_x + valueTextSize /3.0f, pos - valueTextSize/2.0f , (racing60TimeSet ? racing60Time :
			(inRacing ? racingDuration : -1)));

		drawTime(canvas, center_x + valueTextSize /3.0f, pos + valueTextSize/2.0f , (racing100TimeSet ? racing100Time :
				(inRacing ? racingDuration : -1)));

		drawTime(canvas, center_x + valueTextSize /3.0f, pos + 1.5f*valueTextSize , (racingQuoterTimeSet ? racingQuoterTime :
				(inRacing ? racingDuration : -1)));

	    canvas.drawText(strRacerTitle, center_x, pos - 1.5f*valueTextSize, headerPaint);

	    unitPaint.setTextAlign(Paint.Align.RIGHT);
	    unitPaint.setTextScaleX(0.85f);
	    
	    float labelPos = (int)(pos - unitTextSize/3);
	    
		canvas.drawText("0-60", center_x - valueTextSize, labelPos - valueTextSize/2.0f, unitPaint);
		
		canvas.drawText("0-100", center_x - valueTextSize, labelPos + valueTextSize/2.0f, unitPaint);
		
		canvas.drawText("1/4", center_x - valueTextSize, labelPos + 1.5f*valueTextSize, unitPaint);
		unitPaint.setTextScaleX(1.0f);
		unitPaint.setTextAlign(Paint.Align.CENTER);
		
	}
	
	/**
	 * commit writes synchronously; nothing is stored when no profile preferences are available.
	 */
	private void saveState() {
		// store current mode in the profile preferences
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREF_MODE, mMode);
			editor.putBoolean(PREF_EXT_MODE, extModeOn);
			editor.commit();
		}
	}
	
	
	@Override
	public void activateView(boolean flag) {
		// do nothing

	}

	/**
	 * Draws the border, then the ring in clrCurr (or red for a negative racer time), then the mode
	 * content. MODE_WEATHER has no case, so only the ring is drawn for it.
	 */
	@Override
	protected void drawBigView(Canvas canvas) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int cx = w/2;
        int cy = h/2;
		
		// remove borders
		ringPaint.setStrokeWidth(blackBorder);
		ringPaint.setColor(0xFF000000);
		// Half the stroke is taken off the radius so the whole stroke stays inside the view.
		float b2 = blackBorder/2;
		
		// draw border
		canvas.drawCircle(cx, cy, Math.min(cx,cy) - b2, ringPaint);
			
		int newColor = clrCurr;
		
		if (mMode == MODE_RACER) {
			
			if (racing60TimeSet && racing60Time < 0)
				newColor = 0xFFFF0000;
			if (racing100TimeSet && racing100Time < 0)
				newColor = 0xFFFF0000;
		}
		
		
		circle.draw(canvas, cx, cy, newColor);

		
		switch(mMode) {
		case MODE_AVERAGE_SPEED:
			drawAverageSpeed(canvas, cx, cy);
			break;
			
		case MODE_CLINOMETER:
			drawClinometer(canvas, cx, cy);
			break;
			
		case MODE_ALTIMETER:
			drawAltimeter(canvas, cx, cy);
			break;
			
		case MODE_ACCELEROMETER:
			drawAccelerometer(canvas, cx, cy);
			break;
			
		case MODE_RACER:
			drawRacer(canvas, cx, cy);
			break;
		}
				
		
	}

	@Override
	protected void drawSmallView(Canvas canvas) {
		// The small view reuses the big layout at whatever size the view has.
		drawBigView(canvas);

	}

	@Override
	protected void generateBigImage() {
		
	}

	@Override
	protected void generateSmallImage() {
	}
	
	public int getMode() {
		return mMode;
	}

	@Override
	public boolean init(int big_width, int big_height, int small_width,
			int small_height) {

		bigWidth = big_width;
        bigHeight = big_height;
        
        
		
		Resources res = getResources();
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));
		
		// Ring radius is half the smaller side minus the border, with glow at 15% of that side;
		// onMeasure rebuilds it at 10% when the radius changes.
		circle = new CircleGlowPro((int)(Math.min(bigWidth,bigHeight) / 2 - blackBorder),
				(int)(Math.min(bigWidth,bigHeight) * 0.15),
				true, Bitmap.Config.ARGB_8888,
    			proVersion);
		
		
		initColors(res);
		
		initGraphics(res);
		
		viewType = 1;
		
		return true;
	}

	/**
	 * Unit color comes from the resource, is replaced by the profile preference when one exists,
	 * then is night-dimmed, then turned gray. The dim step runs before grayscale.
	 */
	protected void initColors(Resources res) {
		// initialize string titles
		strAverageSpeedTitle = res.getString(R.string.mt_aver_speed_title);
		strClinometerTitle = res.getString(R.string.mt_level_title);
		strAltimeterTitle = res.getString(R.string.mt_altimeter_title);
		strAccelerometerTitle = res.getString(R.string.mt_accel_title);
		strRacerTitle = res.getString(R.string.mt_racing_title);
		strAverageMovingTitle = res.getString(R.string.mt_aver_speed_moving);
		strAverageTotalTitle = res.getString(R.string.mt_aver_speed_overall);
		strAccelUnits = res.getString(R.string.accel_units_ms);

		
		clrUnit = res.getColor(R.color.unit_color);

		// get colors from preferences
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			clrUnit = pref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
		}
		
		if (nightMode) {
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
		}
		if (isGrayscale) {
			clrUnit = Utils.rgb2Gray(clrUnit);
		}
		
	}
	
	/**
	 * Sets up shared paints; valueTopOff is recomputed at the current valueTextSize so drawTime's
	 * superscript offset follows rescaling.
	 */
	protected void initGraphics(Resources res) {
		
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));
		
		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);
		

		// One bold sans typeface, created once and shared by value and header text.
		if (mFace == null)
			mFace = Typeface.create("sans", Typeface.BOLD);

		
		textPaint.setTypeface(mFace);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		

		textPaint.setTextSize(valueTextSize);
		if (valueFm == null)
			valueFm = textPaint.getFontMetrics();
		
		if (valueFm != null) {
			textPaint.getFontMetrics(valueFm);
			valueTopOff = -valueFm.ascent - 2*onePix;
		}
		
		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextAlign(Paint.Align.CENTER);
		
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		if (nightMode)
			headerPaint.setColor(Utils.reduceColorVal(0xFF888888, nightColorDim));
		else
			headerPaint.setColor(0xFF888888);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextScaleX(0.85f);
		
		textPaint.setTextSize(valueTextSize);
		unitPaint.setTextSize(unitTextSize);
		headerPaint.setTextSize(headerTextSize);
	}

	public boolean isExtendedMode() {
		return extModeOn;
	}

	/**
	 * Only racer mode gives haptic feedback and a redraw, but the long-click event is dispatched
	 * in every mode.
	 */
	@Override
	protected void onLongClickDetected() {
		switch (mMode) {
		case MODE_RACER:
			if (isTouchFeedback)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			invalidate();
			break;
			
		default:
			break;
		}

		dispatchOnActionEvent(ACTION_LONG_CLICK, 0, 0, 0);
	}

	/**
	 * Zero sizes are skipped. Example: 360x400 with border 7 gives radius (int)(180 - 7) + 1 =
	 * 174, k = 174 / 88 * 1.5 ≈ 2.97, and value text ≈ 71.2.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		if (w <= 0 || h <= 0)
			return;
		
		viewRadius = (int)(Math.min(w,h) / 2 - blackBorder) + 1;

		// Rebuilds the ring bitmap only when the radius actually changed.
		if (circle.currRadius != viewRadius) {
			circle.createCircle(viewRadius, (int)(Math.min(w,h) * 0.10), true);
		}

		Resources res = getResources();

		float k = viewRadius / baseSize * 1.5f;
		valueTextSize = valueSizeBase * k; 
		unitTextSize = unitSizeBase * k; 
		headerTextSize = headerSizeBase * k;
		subvalueTextSize = subvalueSizeBase * k;
		
		initColors(res);
		initGraphics(res);

		textPaint.setTextSize(valueTextSize);
		unitPaint.setTextSize(unitTextSize);
		headerPaint.setTextSize(headerTextSize);
	}
	
	/**
	 * On press, the distance from center is scaled by 0.8, so with radius 174 a touch 200 px out
	 * (160) is accepted and one 220 px out (176) is rejected. A release within LONG_PRESS_TIMEOUT
	 * counts as a tap. Every other event returns true.
	 */
	@Override
	protected boolean onTouchDetected(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// check here if touch is inside
			float x = event.getX() - getMeasuredWidth()/2;
			float y = event.getY() - getMeasuredHeight()/2;
			lastTouchRadius = (float)Math.sqrt(x*x + y*y) * 0.8f;
			
			// touch is not in the view
			if (lastTouchRadius >= viewRadius) {
				return false;
			}

			if (isTouchFeedback)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			touchTime = System.currentTimeMillis();

		} else
		// check if it was a release of a short tap
		if (event.getAction() == MotionEvent.ACTION_UP) {

			if ((System.currentTimeMillis() - touchTime) < LONG_PRESS_TIMEOUT) {
				
				// ignore action in extended mode
				if (mMode == MODE_AVERAGE_SPEED && extModeOn);
				else {
					// Tap cycle is average speed, altitude, racer. Clinometer and accelerometer
					// have no case, so a tap leaves them unchanged but still dispatches
					// ACTION_TAP.
					switch(mMode) {
						case MODE_AVERAGE_SPEED:
							setMode(MODE_ALTIMETER);
							break;
						case MODE_ALTIMETER:
							setMode(MODE_RACER);
							break;
						case MODE_RACER:
							setMode(MODE_AVERAGE_SPEED);
							break;
					}
				}
					
				dispatchOnActionEvent(ACTION_TAP, 0, 0, 0);
				
				invalidate();
				
				return false;
			}
		}
		// we processed the touch, do not process any more
		return true;
	}

	/**
	 * Global preferences give night mode and haptics. The profile gives colors (night dim first,
	 * then grayscale), units, mode and the extended flag. Units are parsed with Integer.parseInt,
	 * which throws NumberFormatException on non-numeric text.
	 */
	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		
		boolean oldNightMode = nightMode;
		
		SharedPreferences gmPref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (gmPref != null) {
			nightMode = gmPref.getBoolean("PREF_NIGHT_MODE", false);
			isTouchFeedback = gmPref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		// get colors from preferences
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			clrDigit = pref.getInt("PREF_UI_DIGIT_COLOR", UlysseConstants.DEF_DIGIT_COLOR);
			// The dim digit color is derived from the digit color before night dimming, then
			// dimmed again with it.
			clrDigitDim = Utils.reduceColorVal(clrDigit, 0.2f);
			
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
			if (nightMode) {
				clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
				clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
				clrDigitDim = Utils.reduceColorVal(clrDigitDim, nightColorDim);
			}
			
			isGrayscale = pref.getBoolean("PREF_GRAYSCALE", false);
			if (isGrayscale) {
				clrDigitDim = Utils.rgb2Gray(clrDigitDim);
				clrUnit = Utils.rgb2Gray(clrUnit);
				clrDigit = Utils.rgb2Gray(clrDigit);
				clrUI = Utils.rgb2Gray(clrUI);
			}
			 
			
			// get speed units coefficient

			int uMode = mSpeedUnits;
			
			
			// With no stored value the default "1" selects miles per hour; any unknown number
			// falls to the default case, km/h.
			String st = pref.getString("PREF_SPEED_UNITS", "1");
			mSpeedUnits = Integer.parseInt(st);
			
			switch (mSpeedUnits) {
				default :
				case 0:
					strSpeedUnits = getResources().getString(R.string.speed_units_km);
					// Factors converting m/s: 3.6 for km/h, 2.236936 for mph, 1.943844 for knots.
					speedCoeff = 3.6;
					break;
				case 1:	
					strSpeedUnits = getResources().getString(R.string.speed_units_ml);
					speedCoeff = 2.236936;
					break;
				case 2:
					strSpeedUnits = getResources().getString(R.string.speed_units_knots);
					speedCoeff = 1.943844;
					break;
			}
			
			// get meters or feet elevation mode
			int dMode = mDistUnits;
			st = pref.getString("PREF_ELEVATION_UNITS", "1");
			mDistUnits = Integer.parseInt(st);
			switch (mDistUnits) {
			default:
			case 0: 
				strElevationUnits = getResources().getString(R.string.elevation_units_meters);
				altCoeff = 1;
				break;
			case 1:
				strElevationUnits = getResources().getString(R.string.elevation_units_feet);
				// Feet per meter; unknown values fall back to meters.
				altCoeff = 3.281;
				break;
			}
			
			
	    	// An armed racer keeps its green ring; otherwise the ring snaps to the UI color
	    	// without animation.
	    	if (!(mMode == MODE_RACER && racingArmed))
	    		clrCurr = clrUI;
	    	
	    	// re-init graphics
			Resources res = getResources();
			initColors(res);
	    	// Paints are rebuilt only when units or night mode changed.
	    	if (uMode != mSpeedUnits || dMode != mDistUnits || oldNightMode != nightMode)
	    		initGraphics(res);
		        
			// Restored straight into the fields, without setMode, so no toast, no save and no
			// color fade happen here.
			mMode = pref.getInt(PREF_MODE, 0);
			extModeOn = pref.getBoolean(PREF_EXT_MODE, false);

	    	invalidate();
		}
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton btn) {
		return false;
	}

	/**
	 * Redraws only when the accelerometer is the visible mode.
	 */
	public void setAccel(float acc) {
		acceleration = acc;
		if (mMode == MODE_ACCELEROMETER)
			invalidate();
	}

	public void setAltitude(float altitude2) {
		altitude = altitude2;
		if (mMode == MODE_ALTIMETER)
			invalidate();
	}
	
	@Override
	public void setBorderWidth(float width) {
		blackBorder = width;
	}

	/**
	 * Only sets the flag: no redraw, and it is saved only at the next setMode.
	 */
	public void setExtedndedMode(boolean mode) {
		extModeOn = mode;
	}
	
	/**
	 * Saves first, then fades the ring when leaving an armed racer (back to the UI color) or
	 * entering it (to green), then shows a toast for the three tap-cycle modes.
	 */
	public void setMode(int mode) {
		if (mode > MODE_RACER)
			return; // ignore
		
		int oldMode = mMode;
		mMode = mode;
		mNewMode = mode;

		saveState();
		
		// racingArmed only changes in racer mode, so it still reflects the last armed state seen
		// there.
		if (oldMode == MODE_RACER && racingArmed) {
			colorizer.setColor(clrUI);
		}
		else if (mMode == MODE_RACER && racingArmed) {
			colorizer.setColor(0xFF00FF00);
		} 
		
		switch (mMode) {
		case MODE_AVERAGE_SPEED:
			modeToast.showNewMode(strAverageSpeedTitle);
			break;
			
		case MODE_ALTIMETER:
			modeToast.showNewMode(strAltimeterTitle);
			break;
			
		case MODE_RACER:
			modeToast.showNewMode(strRacerTitle);
			break;
		}
		
		invalidate();
	}
	
	@Override
	public void setNightMode(boolean mode) {
		// Reloads every preference-derived color and paint with the new flag.
		nightMode = mode;
		onUpdatePreferences();
	}
	
	/**
	 * Zero times are stored as "not recorded". Armed changes are tracked, faded and redrawn only
	 * while racer mode is showing.
	 */
	public void setRacingData(long racing60Time_, long racing100Time_, long racingQuarter_, boolean isArmed) {
		racing60Time = racing60Time_;
		racing100Time = racing100Time_;
		racingQuoterTime = racingQuarter_;
		
		racing60TimeSet = (racing60Time != 0);
		racing100TimeSet = (racing100Time != 0);
		racingQuoterTimeSet = (racingQuoterTime != 0);
		
		if (mMode == MODE_RACER) {

			if (racingArmed != isArmed) {
				racingArmed = isArmed;
				
				if (racingArmed) {
					colorizer.setColor(clrArmed);
				}
				else {
					colorizer.setColor(clrUI);
				}
			}
			invalidate();
		}
	}
	
	/**
	 * Inputs of 515 or more are dropped and the previous value is kept. Strings are truncated to
	 * one decimal: 13.9 m/s in km/h is 50.04, so (int)500.4 / 10 gives "50.0".
	 */
	public void setSpeedInfo(float average, float averageTrip, float averageSplit) {
		if (average < 515) averageTripSpeed = average;
		if (averageTrip < 515) averageTripTotalSpeed = averageTrip;
		if (averageSplit < 515) averageSplitSpeed = averageSplit;
		
		sAvrSpeed = String.valueOf((int)(averageTripSpeed * speedCoeff * 10)/10f);
		sAvrSpeedTotal = String.valueOf((int)(averageTripTotalSpeed * speedCoeff * 10)/10f);
		sAvrSpeedSplit = String.valueOf((int)(averageSplitSpeed * speedCoeff * 10)/10f);
	}
	
	public void setWeather(Weather weatherData) {
		
	}
	
	/**
	 * Does nothing if a race is already ticking. Otherwise it clears all times, records the start
	 * and runs the first tick at once.
	 */
	public void startRacing() {
		
		synchronized(this) {
			if (animationRuns.getAndSet(true)) {
				return;
			}
			
			inRacing = true;
			racing60Time = 0;
			racing100Time = 0;
			racingQuoterTime = 0;
			racing60TimeSet = false;
			racing100TimeSet = false;
			racingQuoterTimeSet = false;
			beginRacingTime = System.currentTimeMillis();
			
			mRaceHandler.removeCallbacks(doRacing);
			mRaceHandler.postDelayed(doRacing, 0);
		}
	}
	
	/**
	 * Stops the ticker and racing state but keeps the recorded times and the last duration.
	 */
	public void stopRacing() {
		synchronized(this) {
			synchronized(animationRuns) {
				mRaceHandler.removeCallbacks(doRacing);
				animationRuns.set(false);
				inRacing = false;
				invalidate();
			}
		}
	}
	
	/**
	 * After this circle is null, so init must run again before the next measure or draw.
	 */
	@Override
	public void unbindDrawables() {
		if (circle != null)
			circle.recycle();
		circle = null;
	}
	
}
