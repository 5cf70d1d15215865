/*
 * Draws a round tool button showing one letter inside a dark ring and a glow circle, and opens the
 * parking screen when a press lands inside the ring. init must run before the first measure,
 * because onMeasure reads the glow circle that init creates. Each measure resizes the circle,
 * reloads colors and scales the text from the view's radius. Colors come from resources, app
 * configuration and the current profile's preferences; night mode dims them and grayscale mode
 * then converts them.
 */
package com.valnozo.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.parking.ParkingActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.utils.FontUtils;

public class PoiButtonView extends UlysseToolView
{
	private static String TAG = "PoiButtonView";
	/**
	 * Static, so the dim factor written by onUpdatePreferences is shared by every instance; it
	 * stays 1.0 until preferences are read.
	 */
	private static float nightColorDim = 1.0f;
	boolean isGrayscale = false;

	// colors
	int clrScale;
	int clrBearingText;
	int clrDirText;

	// paints
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	int clrUI        = UlysseConstants.DEF_UI_COLOR;
	int clrDigit     = UlysseConstants.DEF_DIGIT_COLOR;
	
	private float baseSize = 88.0f;
	private int   valueSizeBase = 24;
	private int   unitSizeBase = 12;
	private int   headerSizeBase = 12;
	private int   subvalueSizeBase = 18;

	private float valueTextSize = 24.0f;
	private float unitTextSize = 12.0f;
	private float headerTextSize = 12.0f;
	private float subvalueTextSize = 12.0f;

	float onePix = 1.0f;
	float blackBorder = 7f;

	CircleGlowPro circle = null;

	protected int bigWidth = 0;
	protected int bigHeight = 0;

	private boolean proVersion = false;

	int clrUnit = Color.WHITE;
	
	private int viewRadius = 0;

	public boolean onPause = false;
	int measuredWidth = 0;
	int measuredHeight = 0;
	
	private boolean nightMode = false;

	private static final String sPoi = "K";
	
	public PoiButtonView(Context context)
	{
		super(context);
		mContext = context;
		proVersion = Utils.isPro(mContext, "speedometerpro");
	}

	@Override
	public void activateView(boolean activate)
	{
	}

	@Override
	protected void drawBigView(Canvas canvas)
	{
		final int width = getMeasuredWidth();
		final int height= getMeasuredHeight();
		final int centerX = width / 2;
		final int centerY = height / 2;
		
		// draw the border
		ringPaint.setStrokeWidth(blackBorder);
        ringPaint.setColor(Color.BLACK);
        // Centering the stroke half its width inside the smaller half-size keeps the whole ring
        // inside the view; for 200 by 160 with border 7 it is drawn at radius 76.5 and spans 73 to
        // 80.
        final float boff = blackBorder / 2f;
        final int radius = Math.min(width, height)/2;
        final float brad = blackBorder;
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY) - boff, ringPaint);		

		if(circle != null) 
			circle.draw(canvas, centerX, centerY, clrUI);

		textPaint.setColor(clrDigit);
		// The paint is center-aligned, so the letter is centered on x; lowering the baseline by
		// 0.4 of the text size puts the glyph near the vertical center.
		canvas.drawText(sPoi, centerX, centerY + textPaint.getTextSize()*0.4f, textPaint);
		
	}

	@Override
	protected void drawSmallView(Canvas canvas)
	{
		drawBigView(canvas);
	}

	@Override
	protected void generateBigImage()
	{
	}

	@Override
	protected void generateSmallImage()
	{
	}

	public float getBorderWidth()
	{
		return blackBorder;
	}

	@Override
	public boolean init(int bwidth, int bheight, int swidth, int sheight)
	{
		bigWidth = bwidth;
		bigHeight = bheight;
		
		final Resources res = getResources();
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		// Radius is half the smaller big-view side minus the border, with a glow band of 15
		// percent of that side; onMeasure rebuilds it at 10 percent when the radius changes.
		circle = new CircleGlowPro(
				(int) (Math.min(bigWidth, bigHeight) / 2 - blackBorder), 
				(int) (Math.min(bigWidth, bigHeight) * 0.15),
				true, Bitmap.Config.ARGB_8888, proVersion);

		// colors
		initColors(res);

		// layout
		initGraphics(res);

		viewType = 1;
		return true;
	}

	protected void initColors(Resources res)
	{
		clrScale = res.getColor(R.color.compass_scale);
		clrBearingText = res.getColor(R.color.text_color);

		clrUnit = res.getColor(R.color.unit_color);
		clrUI = AppConfig.getInstance(mContext).getPrimaryColor();
		clrDigit = AppConfig.getInstance(mContext).getDigitsColor();
		
		// Only the unit color comes from the profile, falling back to the library default when the
		// key is missing.
		final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if ( pref != null )
		{
			clrUnit = pref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
		}
		
		if(nightMode) {
			clrScale = Utils.reduceColorVal(clrScale, nightColorDim);
			clrBearingText = Utils.reduceColorVal(clrBearingText, nightColorDim);
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
			clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
			clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
		}
		
		// Graying runs after dimming, so in night mode the gray is taken from the already dimmed
		// color.
		if(isGrayscale) {
			clrScale = Utils.rgb2Gray(clrScale);
			clrBearingText = Utils.rgb2Gray(clrBearingText);
			clrUnit = Utils.rgb2Gray(clrUnit);
			clrDigit = Utils.rgb2Gray(clrDigit);
			clrUI = Utils.rgb2Gray(clrUI);
		}
	}

	protected void initGraphics(Resources res)
	{
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);

		textPaint.setTypeface(FontUtils.FontMaps.get(mContext));
		
		textPaint.setColor(clrDigit);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Provisional size: onMeasure replaces it with valueTextSize right after calling this
		// method.
		textPaint.setTextSize(24*onePix);
		textPaint.setSubpixelText(true);

		unitTextSize = unitSizeBase * onePix;
		// Both measured sizes are zero before the first measure, so this is zero until onMeasure
		// runs.
		valueTextSize = Math.min(measuredWidth,  measuredHeight)*0.5f;
	}

	@Override
	protected void onLongClickDetected()
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		if(measuredWidth <= 0 || measuredHeight <= 0)
			return;

		// Example: 200 by 160 with border 7 gives (int)(80 - 7) + 1 = 74, which is also the touch
		// radius.
		viewRadius = (int) (Math.min(measuredWidth, measuredHeight) / 2 - blackBorder) + 1;

		// circle must already exist here, so init has to be called before the view is measured;
		// the circle is rebuilt only when the radius changes.
		if(circle.currRadius != viewRadius)  
			circle.createCircle(viewRadius,    
					(int) (Math.min(measuredWidth, measuredHeight) * 0.1),
					true); 
		
		final Resources res = getResources();

		// colors
		initColors(res);

		// layout
		initGraphics(res);

		// baseSize 88 is the reference radius: radius 74 gives 74 / 88 * 1.5 ≈ 1.26, so unit and
		// header text are about 15.1 and subvalue text about 22.7.
		final float scale = ((float) viewRadius) / baseSize * 1.5f;
		unitTextSize = unitSizeBase * scale;
		headerTextSize = headerSizeBase * scale;
		subvalueTextSize = subvalueSizeBase * scale;
		textPaint.setTextSize(valueTextSize);
	}

	@Override
	protected boolean onTouchDetected(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			final float dx = event.getX() - getMeasuredWidth()/2;
			final float dy = event.getY() - getMeasuredHeight()/2;
			final float dist = (float) Math.sqrt(dx * dx + dy * dy);
			
			// Only presses closer to the center than viewRadius count; others return false so
			// other handlers can take them.
			if (dist < viewRadius)
			{
				if (isTouchFeedback)
				{
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				}
                
                Intent newIntent = null;
                // Start this intent
                
                newIntent = new Intent(mContext, ParkingActivity.class);                    
                
                mContext.startActivity(newIntent);
                // The cast requires the view's context to be an Activity, which receives the zoom
                // transition.
                ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity) mContext, R.anim.zoom_enter, R.anim.zoom_exit);
                return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onUpdatePreferences()
	{
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		// Without a profile the night settings and colors keep their previous values.
		if ( pref != null )
		{
			nightMode  = pref.getBoolean("PREF_NIGHT_MODE", false);
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

			// Only colors are recomputed; drawBigView reads clrDigit and clrUI on each draw, so
			// the next redraw shows them.
			initColors(getResources());
		}
		
		super.onUpdatePreferences();
	}
	
	@Override
	public boolean prepareAuxButton(UlysseImageButton btn)
	{
		return false;
	}

	@Override
	public void setBorderWidth(float width)
	{
		// The ring stroke uses the new width on the next draw, but circle size and touch radius
		// change only on the next init or measure.
		blackBorder = width;
	}
	
	@Override
	public void setNightMode(boolean nightMode)
	{
		this.nightMode = nightMode;
		// onUpdatePreferences reads PREF_NIGHT_MODE, so when a profile exists its stored value
		// replaces the argument.
		onUpdatePreferences();
	}

	@Override
	public void unbindDrawables()
	{
	}
}
