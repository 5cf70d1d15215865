/*
 * Draws a trip panel showing the current distance in km with one decimal, and below it the current
 * moving time with seconds. This is a ViewGroup that lays out no children and paints through
 * drawBigView. initGraphics scales base text sizes by the pixel factor and measures sample strings
 * to fix two column edges: speedPoint, where numbers end and units begin, and timePoint, where a
 * time column begins. The panel color comes from profile preferences through updatePreferences.
 * setDistances and setMovingTime feed the values and redraw.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

import java.util.Locale;

public class TripComputerView extends ViewGroup {
	private static String TAG = "TripComputerView";
	float onePix = 1;

	protected int bigWidth = 0;
	protected int bigHeight = 0;
	protected float radCorner = 0;
	protected RectF rcView = new RectF();
	
	int clrText = Color.WHITE;
	int clrSecondText = Color.GRAY;
	int clrUnit = Color.WHITE;
	int clrUI = Color.rgb(0, 120, 171);
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	LinearGradient shader = null;
	Typeface mTextFace = null;

	String strDistance = "distance";
	String strDistanceUnits = "km";
	String strCurrent = "now";
	String strToday = "today";
	String strRefuel = "refuel";
	String strYestoday = "yestoday";
	
	/**
	 * Base sizes are multiplied by onePix in initGraphics. The float sizes below are used only
	 * until then.
	 */
	private int valueSizeBase = 30;
	private int unitSizeBase = 18;
	private int titleSizeBase = 18;
	private int secSizeBase = 24;
	
	private float valueTextSize = 24;
	private float unitTextSize = 12;
	private float titleTextSize = 14;
	private float secondsTextSize = 14;
	
	private boolean isAdd = false;
	
	private Rect rcWork = new Rect();
	
	// x offset of the right edge of the distance number
	protected int speedPoint = 0;
	// x offset of the time column
	protected int timePoint = 0;
	protected int dayDistWidth = 0;
	
	float currDistance = 0;
	float todayDistance = 0;
	float yestodayDistance = 0;
	float refuelDistance = 0;
	
	// distances string
    String sCurrDistance = "0.0";
    String sTodayDistance = "0.0";
    String sYestodayDistance = "0.0";
    String sRefuelDistance = "0.0";
    
    long currMovingTimeInSec = 0;
	long currStayTimeInSec = 0;
	long todayMovingTimeInSec = 0;
	
	private boolean moving = false;
	
	Rect rcWork1 = new Rect();
	Rect rcWork2 = new Rect();

	private Paint.Align dataAlign = Paint.Align.LEFT;
	
	Context mContext;
	private Typeface mFace;
	
	
	/**
	 * Sets isAdd from Utils.isPro with the speedo pattern, and creates the bold face used for
	 * values.
	 */
	public TripComputerView(Context context) {
		super(context);
		mContext = context;
		isAdd = Utils.isPro(mContext, Utils.speedoProPattern);
		mFace = Typeface.create("sans", Typeface.BOLD);
	}
	
	/**
	 * Measures into the shared scratch rects rcWork1 and rcWork2 and returns the sum of both
	 * widths.
	 */
	private int calcColumnWidth(String title, String field, Paint titlePaint, Paint textPaint) {
		titlePaint.getTextBounds(title, 0, title.length(), rcWork1);
		textPaint.getTextBounds(field, 0, field.length(), rcWork2);
		return rcWork1.width() + rcWork2.width();
	}
	
	protected void drawBigView(Canvas canvas) {
		int W = bigWidth;
		int H = bigHeight;
		int W2 = W/2;
		int H2 = H/2;
			
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// The panel covers the measured size, not the size passed to init.
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
		
		int ySec;
		
		// info line
		ySec = (int) (radCorner/2);
		// The distance and time values are dimmed to clrSecondText while not moving.
		int clr = clrText;
		if (!moving) 
			clr = clrSecondText;
		
		drawDataCell2(canvas, (int) radCorner, ySec, strCurrent, currMovingTimeInSec, clr, clrSecondText);
		
		ySec = (int) (titleTextSize + valueTextSize);
		
	}
	
	/**
	 * Draws the label, then a distance string right-aligned to end at xPos+speedPoint with the
	 * unit 2*onePix after it. On the same line it draws the hours right-aligned at xPos+timePoint
	 * and the minutes left-aligned from there. Example: v=3725 draws "1" then ".02", because odd
	 * seconds select the dot separator.
	 */
	protected void drawDataCell(Canvas canvas, int xPos, int yPos, String label, String txt, long v, int labelColor, int dayColor) {
		unitPaint.setTextSize(titleTextSize);
		unitPaint.setColor(clrText);
		canvas.drawText(label, xPos, yPos+titleTextSize, unitPaint);
		
		int ySec = (int) (yPos + titleTextSize + valueTextSize);
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(labelColor);
		canvas.drawText(txt, xPos+speedPoint, ySec, textPaint);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		canvas.drawText(strDistanceUnits, xPos+speedPoint + 2*onePix, ySec, unitPaint);
			unitPaint.setColor(dayColor);
			unitPaint.setTextSize(valueTextSize);
			unitPaint.setTextAlign(Align.RIGHT);
			
			textPaint.setColor(dayColor);
			textPaint.setTextAlign(Align.RIGHT);
			
			long s = v%60;
			long m = (v/60) % 60;
			long h = (v/ 3600) % 24; 
			canvas.drawText(String.valueOf(h), xPos+timePoint, ySec, textPaint);
			
			String minutes;
			// the separator blinks with the seconds
			if ((s % 2) == 0)
				minutes = String.format(Locale.US,":%02d", m);
			else
				minutes = String.format(Locale.US,".%02d", m);
			
			unitPaint.setTextSize(titleTextSize);
			unitPaint.setTextAlign(Align.LEFT);
			canvas.drawText(minutes, xPos+timePoint, ySec, unitPaint);
	}
	
	/**
	 * Draws three lines: the label, the current distance, and one value height lower the time v in
	 * seconds. Each number ends at xPos+speedPoint and its smaller suffix starts there.
	 */
	public void drawDataCell2(Canvas canvas, int xPos, int yPos, String label, long v, int labelColor, int dayColor) {
		unitPaint.setTextSize(titleTextSize);
		unitPaint.setColor(clrText);
		unitPaint.setTextAlign(Align.LEFT);
		canvas.drawText(label, xPos, yPos+titleTextSize, unitPaint);
		
		int ySec = (int) (yPos + titleTextSize + valueTextSize);
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(labelColor);
		
		// Truncates to tenths of a thousand units. Example: currDistance 12345 gives kmHunCurr 123
		// and kmCurr 12.3, drawn as "12" followed by the smaller ".3".
		int kmHunCurr = (int)((currDistance / 1000f)*10);
		float kmCurr = ((float)kmHunCurr)/10f;
		String sCurrKm = String.format("%d", (int)kmCurr);
		
		canvas.drawText(sCurrKm, xPos+speedPoint, ySec, textPaint);
		
		textPaint.setTextSize(secondsTextSize);
		textPaint.setTextAlign(Align.LEFT);
		
		canvas.drawText("."+ String.valueOf((int)(kmCurr * 10 % 10)), xPos+speedPoint, ySec, textPaint);
		
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		// The unit is pushed 0.9 times the small text size to the right so it clears the one-digit
		// fraction.
		canvas.drawText(strDistanceUnits, xPos+speedPoint + secondsTextSize*0.9f, ySec, unitPaint);
			
			unitPaint.setColor(dayColor);
			unitPaint.setTextSize(valueTextSize);
			unitPaint.setTextAlign(Align.RIGHT);
			
			ySec = (int) (ySec + valueTextSize);
			
			textPaint.setTextSize(valueTextSize);
			textPaint.setColor(dayColor);
			textPaint.setTextAlign(Align.RIGHT);
			
			long s = v%60;
			long m = (v/60) % 60;
			// Hours wrap at 24. Example: v=3725 draws "1:02" followed by ":05".
			long h = (v/ 3600) % 24; 
			
			String minutes = String.format(Locale.US,"%d:%02d", h, m);
			canvas.drawText(minutes, xPos+speedPoint, ySec, textPaint);
			
			String seconds = String.format(Locale.US,":%02d", s);
			textPaint.setTextSize(secondsTextSize);
			textPaint.setTextAlign(Align.LEFT);
			
			// Lifts the smaller seconds text by the size difference minus 2*onePix. With base
			// sizes 30 and 24 and onePix=1, that is 4 px above the baseline.
			canvas.drawText(seconds, xPos+speedPoint, (ySec-(valueTextSize-secondsTextSize)+2*onePix), textPaint);
	}
	
	protected void initColors(Resources resources) {
		shader = null;
		
		// The vertical gradient starts at clrUI, so updatePreferences has to read that color
		// before calling this method.
		LinearGradient l = new LinearGradient((float)0, (float)0, (float)0, getMeasuredHeight()-radCorner*2, 
				clrUI, 
				Color.BLACK, 
				Shader.TileMode.CLAMP);
		shader = l;
		
		panelPaint.setShader(shader);
		
		clrUnit  = resources.getColor(R.color.unit_color);
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			// When preferences exist, the stored units color replaces the resource color, falling
			// back to UlysseConstants.DEF_UNITS_COLOR rather than the resource value.
			clrUnit = prefs.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
	}

	@Override
	protected void onMeasure(int widthMessureSpec, int heightMessureSpec) {
		// The gradient length depends on the measured height, so colors and paints are rebuilt
		// after each measure.
		super.onMeasure(widthMessureSpec, heightMessureSpec);
		Resources resources = getResources();
    	
    	initColors(resources);
		initGraphics(resources);
	}

	/**
	 * Stores the size and builds colors and paints from the current profile.
	 */
	public boolean init(int w, int h, int x, int y) {
		bigWidth = w;
		bigHeight = h;
		updatePreferences();
		return true;
	}

	protected void initGraphics(Resources resources) {
    	// Every text size and the corner radius below depend on this factor.
    	onePix = Utils.getOnePixel(resources.getDimension(R.dimen.one_pixel_real));
    	 
    	unitTextSize = unitSizeBase * onePix;
    	valueTextSize = valueSizeBase * onePix;
    	titleTextSize = titleSizeBase * onePix;
    	secondsTextSize = secSizeBase * onePix;
		
		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Style.FILL);
		panelPaint.setStrokeWidth(2);
		
		if(mFace == null) mFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(valueTextSize);
		
		unitPaint.setStyle(Style.FILL);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);

		//calculate positions of items
		textPaint.getTextBounds("8888.", 0, 5, rcWork1);
		speedPoint = rcWork1.width();
		
		unitPaint.getTextBounds(strDistanceUnits, 0, strDistanceUnits.length(), rcWork1);
		// timePoint adds the unit width, 4*onePix of gap, and the width of "88" at the value size.
		// This leaves room for right-aligned hours.
		timePoint = speedPoint + (int)(rcWork1.width() + 4 * onePix);
		
		textPaint.getTextBounds("88", 0, 2, rcWork1);
		timePoint = timePoint + rcWork1.width();
		
		unitPaint.setTextSize(titleTextSize);	
		unitPaint.getTextBounds(":88", 0, 3, rcWork1);
		// Leaves unitPaint at the title size. The draw methods set every size they use before
		// drawing.
		dayDistWidth = timePoint + rcWork1.width();
		
		
		radCorner = 7*onePix;
	}
	
	public void updatePreferences() {
		Resources resources = getResources();
		// The UI color must be read before initColors, which bakes it into the gradient.
		final SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			clrUI  = prefs.getInt("PREF_BASE_UI_COLOR", Color.rgb(0, 120, 171));
		}
    	initColors(resources);
		initGraphics(resources);
	}

	public void setAlign (Paint.Align align) {
		dataAlign = align;
		invalidate();
	}
	public void setMovingTime(long currMovingTime, long currStayTime, long todayMovingTime, boolean moving) {
		this.moving = moving;
		currMovingTimeInSec = currMovingTime/1000;
		currStayTimeInSec = currStayTime/1000;
		todayMovingTimeInSec = todayMovingTime/1000;
		invalidate();
	}
	
	/**
	 * Each distance is accepted only when it exceeds the stored one, so equal or smaller inputs
	 * leave it unchanged. Accepted values are also kept as text truncated to tenths after dividing
	 * by 1000: 12345 becomes "12.3". The view redraws only when at least one value changed.
	 */
	public void setDistances(float currDist, float todayDist, float yestodayDist, float refuelDist) {
		boolean inv = false;
		if(currDistance < currDist) {
			currDistance = currDist;
			sCurrDistance = String.valueOf((float)((int)(currDistance/1000f*10))/10f);
			inv = true;
		}
		if(todayDistance < todayDist) {
			todayDistance = todayDist;
			sTodayDistance = String.valueOf((float)((int)(todayDistance/1000f*10))/10f);
			inv = true;
		}
		if(yestodayDistance < yestodayDist) {
			yestodayDistance = yestodayDist;
			sYestodayDistance = String.valueOf((float)((int)(yestodayDistance/1000f*10))/10f);
			inv = true;
		}
		
		if(refuelDistance < refuelDist) {
			refuelDistance = refuelDist;
			sRefuelDistance = String.valueOf((float)((int)(refuelDistance/1000f*10))/10f);
			inv = true;
		}
		
		if (inv) invalidate();
	}
}
