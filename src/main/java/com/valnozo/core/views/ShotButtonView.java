/*
 * Tool view that draws one glyph, the sCamera string, centred in its area with a typeface from
 * FontUtils, and has no touch, long-click or auxiliary-button behaviour. onMeasure sizes the text
 * to half the shorter side. initColors takes the digit and UI colours from AppConfig, dims them in
 * night mode and then grays them. initGraphics copies clrDigit into textPaint, so it picks up new
 * colours only if initColors ran first. Night mode and the dim factor come from the current
 * profile's preferences.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.utils.FontUtils;

public class ShotButtonView extends UlysseToolView {
	
	private static String TAG = "PoiButtonView";

	private static final String sCamera = "\uf030";
	
	boolean isGrayscale = false;
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
	// colors
	int clrUI = UlysseConstants.DEF_UI_COLOR;
	int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;

	/**
	 * Static, so the dim factor read from preferences is shared by every instance.
	 */
	private static float nightColorDim = 1.0f;

	// Base view sizes
	private float baseSize = 88.0f;
	
	private int valueSizeBase = 24;
	private int unitSizeBase = 12;
	private int headerSizeBase = 12;
	private int subvalueSizeBase = 18;
	
	private float valueTextSize = valueSizeBase;
	private float unitTextSize = unitSizeBase;
	private float headerTextSize = headerSizeBase;
	private float subvalueTextSize = 12.0f;
	
	float onePix = 1.0f;

	float blackBorder = 7;
	
	// view size
	int measuredWidth = 0;
	int measuredHeight = 0;
	
	// main circle radius
	private int viewRadius = 0;
	protected int bigWidth = 0;
	protected int bigHeight = 0;

	private boolean nightMode = false;
	
	public ShotButtonView(Context context) {
		super(context);
		mContext = context; 
	}

	@Override
	public void activateView(boolean isActive) {
		
	}

	@Override
	protected void drawBigView(Canvas canvas) {
		
		// drawText takes a baseline, so the glyph is dropped by 0.4 of the text size to sit near
		// the vertical centre: size 40 puts the baseline 16 px below cy. CENTER alignment centres
		// the glyph on cx.
		int cx = measuredWidth/2;
		int cy = measuredHeight/2;
				
		ringPaint.setStrokeWidth(blackBorder);
		ringPaint.setColor(Color.BLACK);
		canvas.drawText(sCamera, cx, cy + textPaint.getTextSize()*0.4f, textPaint);
	}

	@Override
	protected void drawSmallView(Canvas canvas) {
		// The small and big views look the same.
		drawBigView(canvas);
	}

	@Override
	protected void generateBigImage() {
		
	}

	@Override
	protected void generateSmallImage() {
		
	}

	public float getBorderWidth() {
		return blackBorder;
	}

	@Override
	public boolean init(int bigw, int bigh, int smallw, int smallh) {
		bigWidth = bigw;
		bigHeight = bigh;

		// One-pixel scale from the one_pixel_real dimension, used by initGraphics to scale the
		// base text sizes.
		onePix = Utils.getOnePixel(getResources().getDimension(R.dimen.one_pixel_real));
		
		viewType = 1;
		return true;
	}
	
	protected void initColors(Resources res) {
		// load ui color
		clrUI = AppConfig.getInstance(mContext).getPrimaryColor();
		clrDigit = AppConfig.getInstance(mContext).getDigitsColor();
		
		// Dimming runs before grayscale, so in night mode the gray value comes from the dimmed
		// colour.
		if (nightMode) {
			clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim); 
			clrUI = Utils.reduceColorVal(clrUI, nightColorDim);  
		}
		
		if (isGrayscale) {
			clrDigit = Utils.rgb2Gray(clrDigit);
			clrUI = Utils.rgb2Gray(clrUI);
		}
	}
	
	protected void initGraphics(Resources res) {

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f);

		textPaint.setTypeface(FontUtils.FontMaps.get(mContext));
		textPaint.setColor(clrDigit);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(valueSizeBase*onePix);
		textPaint.setSubpixelText(true);
		
		unitTextSize = unitSizeBase * onePix;
		valueTextSize = Math.min(measuredWidth, measuredHeight) * 0.5f;
	}


	@Override
	protected void onLongClickDetected() {
		
	}

	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		super.onMeasure(wMeasureSpec, hMeasureSpec);  
		measuredWidth = View.MeasureSpec.getSize(wMeasureSpec);
		measuredHeight = View.MeasureSpec.getSize(hMeasureSpec);
		
		// Skips sizing when either dimension is 0, since a measure spec can carry no size.
		if (measuredWidth > 0 && measuredHeight > 0) {
			
			// Radius inside the border: 200 by 160 with a border of 7 gives (int)(80-7)+1 = 74.
			viewRadius = (int)(Math.min(measuredWidth, measuredHeight)/2 - blackBorder) + 1;
			valueTextSize = Math.min(measuredWidth, measuredHeight) * 0.5f;
			
			// Scale against a base radius of 88, times 1.5: radius 74 gives about 1.26, so unit
			// and header text become about 15.1 and subvalue text about 22.7. Only valueTextSize
			// is applied to textPaint.
			float newSize = 1.5f*((float)viewRadius/baseSize);

			unitTextSize = unitSizeBase * newSize;
			headerTextSize = headerSizeBase * newSize;
			subvalueTextSize = subvalueSizeBase * newSize;
			
			textPaint.setTextSize(valueTextSize);
			

		}
	}

	@Override
	protected boolean onTouchDetected(MotionEvent event) {
		return false;
	}

	@Override
	public void onUpdatePreferences() {
		Context cntxt = mContext;
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(cntxt);
		
		if (null != prefs) {
			// update current view state
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			// Reads the dim factor with 0.4 as the default; when no preferences are available, the
			// previous values stay.
			nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
		}

		super.onUpdatePreferences();
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}

	@Override
	public void setBorderWidth(float width) {
		blackBorder = width;		
	}

	@Override
	public void setNightMode(boolean isNightMode) {
		nightMode = isNightMode;
		onUpdatePreferences();
	}

	@Override
	public void unbindDrawables() {
		
	}

}
