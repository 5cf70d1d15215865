/*
 * Shows current weather as a temperature, a unit sign and a condition glyph from a weather icon
 * font, or a titled text message when mMode is 1. The overlay registers with WeatherProvider when
 * drawing is unblocked and unregisters when it is blocked, and setWeather stores each new
 * IWeather, recomputes the layout and requests a redraw. setSize builds the paints before
 * calcGeometry, because calcGeometry measures text with textPaint and iconPaint to fit it into
 * three rectangles inside the tool.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valnozo.core.R;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.toolcore.weather.IWeather;
import com.valnozo.toolcore.weather.IWeatherView;
import com.valnozo.toolcore.weather.OpenWeather;
import com.valnozo.toolcore.weather.WeatherProvider;

public class WeatherOverlay extends GenOverlayToolView implements IWeatherView {

	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float blackBorder = 6f;

	Typeface mTextFace = null;
	Typeface mFrameTextFace = null;

	protected float valueTextSize = 36;
	protected float iconTextSize = 36;
	protected float fontFrameTextSize = 23;
	protected float unitTextSize = 23;

	protected float fontTitleSize	= 23;
	protected float fontSetupSize	= 23;
	
	int speedTextSize		= 23;
	
	protected int strokeWidth 	= 1;

	protected int clrSign 	= Color.WHITE;
	protected int	clrFrame 		= Color.WHITE;	// frame ring color
	protected int	clrFrameText 	= Color.WHITE;	// caption text color
	protected int	clrUnit 	= Color.WHITE;
	
	final private static String TAG = "WeatherOverlay";

	/**
	 * Initial value, so mWeather is non-null before the first setWeather call; it is built with
	 * -1000 values and a null argument.
	 */
	private IWeather dummyWeather = new OpenWeather(0L, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000, -1000.0f, null, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f);
	private IWeather mWeather = dummyWeather;
	/**
	 * rcTemp is the left 60% of the layout box, rcIcon is the top 60% of the right part, and
	 * rcUnit is the remaining bottom-right area.
	 */
	RectF rcTemp = new RectF();
	RectF rcIcon = new RectF();
	RectF rcUnit = new RectF();
	Rect rcTempMain = new Rect();

	// glyph used to measure the icon font size
	private String 	strIconClear = "\uf001";
	
	public WeatherOverlay(Context context){
		super(context);
		
		mContext = context;
		proVersion = Utils.isPro(mContext, "speedometerpro"); 
				
	    ringPaint.setColor(0xFFFFFFFF);
	    ringPaint.setStyle(Style.STROKE);
	    ringPaint.setStrokeWidth(2 * onePix);

	    textPaint.setColor(clrFrameText);
	    textPaint.setStyle(Style.FILL);
	    textPaint.setTextAlign(Align.CENTER);
	    textPaint.setTextSize(48);		
		setDrawingCacheEnabled(true);
	}
	
	protected void calcGeometry(){
		// For a 200x200 tool, width is 100, mindim is about 169.7 (sqrt 2 * 100 * 1.2), h is about
		// 110.3, left is about 15.2 and top is about 28.3.
		float width = Math.min(toolWidth, toolHeight) / 2;
		float mindim = (float)Math.sqrt(2) * width  * 1.2f;
		float h = mindim * 0.65f;
		float left 	 = (toolWidth / 2) - (mindim/2);
		// The box sits 65% of its height above the center, so it is shifted slightly upward.
		float top 	 = (toolHeight / 2) - (h*0.65f);
		rcTemp.set(left, top, left + mindim*0.6f, top + h);
		rcIcon.set(left+mindim*0.6f, top, left + mindim, top + h*0.6f);
		rcUnit.set(left+mindim*0.6f, top + h*0.6f, left + mindim, top + h);
		
		// Each rectangle is inset by 2 px on every side, which leaves a 4 px gap between the
		// temperature and the unit or icon.
		rcTemp.inset(2, 2);
		rcIcon.inset(2, 2);
		rcUnit.inset(2, 2);
		
		 float test = 1.0f;
		 textPaint.setStyle(Style.FILL);
		 textPaint.setTextAlign(Align.LEFT);
		
		// Fits the current temperature string into rcTemp and then uses 70% of that size, so a
		// longer string gets a smaller font after setWeather.
		test = StringUtils.findFontSize(mWeather.getTemperatureString(), (float)rcTemp.height(), (int)rcTemp.width(), textPaint);
		valueTextSize = test * 0.7f; 
		unitTextSize = rcUnit.height() * 0.9f;
		// Measures with iconPaint, so its weather typeface must already be set by initGraphics;
		// otherwise the glyph is sized with the default font.
		test = StringUtils.findFontSize(strIconClear, (float)rcIcon.height(), (int)rcIcon.width(), iconPaint);
		iconTextSize = test * 0.95f; 
	}
	
	protected void initColors(Resources res){
		clrSign = 0xFFFFFFFF;
		clrFrame = 0xFFFFFFFF;
		clrFrameText = 0xFFFFFFFF;
		clrUnit = res.getColor(R.color.unit_color);
	}
	
	
	protected void initGraphics(Resources res){
	    ringPaint.setColor(0xFFFFFFFF);
	    ringPaint.setStyle(Style.STROKE);
	    ringPaint.setStrokeWidth(2 * onePix);
	    
	
	    if(mTextFace == null) mTextFace = Typeface.create("sans", Typeface.NORMAL);
	    textPaint.setTypeface(mTextFace);
	    textPaint.setSubpixelText(true);
	    textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		// Frame, title and setup sizes are 10%, 10% and 25% of the smaller tool side.
		fontFrameTextSize 	= Math.min(toolWidth, toolHeight) * 0.1f;
		textPaint.setTextSize(fontFrameTextSize);
		fontTitleSize 		= Math.min(toolWidth, toolHeight) * 0.1f;
		fontSetupSize		= Math.min(toolWidth, toolHeight) * 0.25f;
	    
	    if(mFrameTextFace == null) mFrameTextFace = Typeface.create("sans", Typeface.NORMAL);
	    framePaint.setSubpixelText(true);
	    framePaint.setColor(clrFrameText);
	    framePaint.setTypeface(mFrameTextFace);
	    framePaint.setTextSize(fontFrameTextSize);
	    framePaint.setStyle(Style.FILL);
	    framePaint.setTextAlign(Align.CENTER);
	    
	    iconPaint.setTypeface(FontUtils.FontWeather.get(mContext));
	    iconPaint.setStyle(Style.FILL);
	}	
	
	private void drawIcon(Canvas canvas){
	    // The weather typeface is set again on each draw, before the glyph is drawn.
	    iconPaint.setTypeface(FontUtils.FontWeather.get(mContext));

	    iconPaint.setTextAlign(Align.CENTER);
	    iconPaint.setTextSize(iconTextSize);
	    iconPaint.setColor(clrFrameText);
	    // The glyph comes from condition code index 0; a baseline of centerY plus 0.3 of the text
	    // size roughly centers it vertically in rcIcon.
	    canvas.drawText(mWeather.getCoditionIcon(mWeather.getCoditionCode(0)), rcIcon.centerX(), rcIcon.centerY() + iconTextSize * 0.3f, iconPaint);
	}

	private void drawTemperature(Canvas canvas){
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(valueTextSize);
	    // The temperature is right-aligned to rcTemp's right edge and the unit is left-aligned to
	    // rcUnit's left edge, so the two sit next to each other across the split.
	    textPaint.setTextAlign(Align.RIGHT);
	    textPaint.setColor(clrFrameText);
	    
	    canvas.drawText(mWeather.getTemperatureString(), rcTemp.right, rcTemp.bottom, textPaint);

	    textPaint.setTextSize(unitTextSize);
	    textPaint.setColor(clrUnit);
	    textPaint.setTextAlign(Align.LEFT);
	    canvas.drawText(mWeather.getTemperatureSignAndUnit(), rcUnit.left, rcUnit.bottom, textPaint);
	}
	
	
	@Override
	public void blockDrawing(boolean blocked){
		super.blockDrawing(blocked);
		// Blocking stops weather updates to this view, and unblocking registers it again.
		if(blocked){ 
			WeatherProvider.removeView(this);
		}else { 
			WeatherProvider.addView(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(drawingBlocked) return;
		super.onDraw(canvas);

		float innerRadius = Math.min(toolWidth/2, toolHeight/2) - blackBorder * onePix / 2;
		
		// mode 1: text message
		if(mMode == 1){
			float textSize = Math.min(toolWidth, toolHeight) * 0.15f;
			int shift = (int)(textSize / 2 / 2);
			int horiz = cy + shift;
			
			textPaint.setTextSize(textSize);
			textPaint.setTextAlign(Align.CENTER);
			// Skew and fake bold are reset after the message so they do not carry into
			// drawTemperature on later frames.
			textPaint.setTextSkewX(-0.1f);
			textPaint.setFakeBoldText(true);
			drawSimpleTextLine(canvas, cx, (float)(textSize*1.5), "WEATHER", 255, textPaint, Color.rgb(0xff, 0x98, 0x00));
			textPaint.setTextSize(textSize);
			textPaint.setColor(0xFFFFFFFF);
			drawMultilineText(canvas, cx, horiz, (int)(innerRadius * 2), mText, textPaint);
			textPaint.setTextSkewX(0f);
			textPaint.setFakeBoldText(false);
		}else{
			drawTemperature(canvas);
			drawIcon(canvas);			
		}
	}

	@Override
	public void setPos(int x, int y){
		this.cx = x;
		this.cy = y;
		int gap = (int)(2 * onePix);		
		rcValueCircle.set(cx - dashRadius	+ gap,
		 		        cy - dashRadius	+ gap,
		 		        cx + dashRadius-1	- gap,
		 		        cy + dashRadius-1	- gap);
	}

	@Override
	public void setSize(int width, int height) {
        super.setSize(width, height);		

        Resources res = getResources();
		initColors(res);
		initGraphics(res);		
		// Geometry comes last, because it measures with paints that initGraphics has just set up.
		calcGeometry();
	}	

	@Override
	public void setWeather(IWeather weather) {
		mWeather = weather;
		// The layout is recomputed because the new temperature string can need a different fitted
		// font size.
		calcGeometry();
		intInvalidate();		
	}
}
