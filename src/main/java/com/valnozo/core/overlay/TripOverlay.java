/*
 * Draws a trip meter overlay that shows the trip's distance, with one decimal, and its moving
 * time, taken from a TripStatus that the caller supplies through setTripStatus.
 * onUpdatePreferences reads the distance unit and UI color from the current profile, then calls
 * initColors and initGraphics to size the paints from the tool size. setSize runs the same two
 * steps whenever the tool is resized. onDraw either shows a titled text message or calls
 * drawStatus, and doOneSecTask asks for a redraw so the clock keeps moving.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.Locale;

public class TripOverlay extends GenOverlayToolView {

	protected static int coordFormat;
	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	
	/**
	 * These unit fields are static, so every TripOverlay instance shares them, and the last
	 * onUpdatePreferences call sets them for all instances.
	 */
	protected static int mDistUnits;
	protected static String strDistanceUnits = "km";
	/**
	 * Multiplied by TripStatus.getTotalDistance() to get the displayed distance; 0.001 goes with
	 * the default "km" label.
	 */
	protected static double distCoeff = 0.001;
	

	Typeface mTextFace = null;
	Typeface mSpeedFace = null;

	protected float fontValueSize	= 23;
	protected float fontTextSize	= 15;
	protected float fontUnitSize	= 15;
	protected float secondsTextSize	= 14;
	
	int speedTextSize		= 23;
	
	protected int	strokeWidth 	= 1;
	protected int   alphaBackground = 128;
	protected int   clrBackground 	= Color.BLACK;
	protected int	clrUI 			= 0xFFFFFFFF;
	protected int   clrSpeedUnits;	// speed units color

	protected float circleRadius = 3.0f;

	private TripStatus	stat = null;

	private int 	clrText		= 0xFFFFFFFF;
	private int 	clrTime		= 0xFFFFFFFF;
	private int		clrUnit 	= 0xFFFFFFFF;
	
	Context mContext;
	
	final private static String TAG = "TripOverlay";
	
	public TripOverlay(Context context){
		super(context);

		mContext = context;
		// The paint settings below are provisional, because initGraphics overwrites ringPaint and
		// textPaint once sizes and preferences are known.
		proVersion = Utils.isPro(mContext, "speedometerpro"); 
				
	    ringPaint.setColor(0xFFFFFFFF);
	    ringPaint.setStyle(Style.FILL);

	    textPaint.setColor(0xFF000000);
	    textPaint.setStyle(Style.FILL);
	    textPaint.setTextAlign(Align.CENTER);
	    textPaint.setTextSize(48);
	    
	    ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		setDrawingCacheEnabled(true);

		
	}

	protected void initColors(Resources res){
		clrUnit = res.getColor(R.color.unit_color);
	}
	
	protected void initGraphics(Resources res){
	    ringPaint.setColor(0xFFFFFFFF);
	    ringPaint.setStyle(Style.STROKE);
	    ringPaint.setStrokeWidth(2 * onePix);

	    // Typefaces are created once and reused on every later initGraphics call.
	    if(mTextFace == null) mTextFace = Typeface.create("sans", Typeface.BOLD);
	    textPaint.setTypeface(mTextFace);
	    textPaint.setSubpixelText(true);
	    textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		// All text sizes follow the smaller tool side; for a 200x200 tool, text is 30, value is
		// 46, unit is 32.2 and seconds is 39.1.
		fontTextSize 		= Math.min(toolWidth, toolHeight) * 0.15f;
		fontValueSize 		= Math.min(toolWidth, toolHeight) * 0.23f;
		textPaint.setTextSize(fontValueSize);
		fontUnitSize		= fontValueSize * 0.70f;
		secondsTextSize		= fontValueSize * 0.85f;
	    
	    if(mSpeedFace == null) mSpeedFace = Typeface.create("sans", Typeface.NORMAL);

		valuePaint.setSubpixelText(true);
	    valuePaint.setColor(0xFFFFFFFF);
	    valuePaint.setTypeface(mSpeedFace);
		valuePaint.setTextSize(speedTextSize * onePix);
		valuePaint.setTextSkewX(-0.1f);
		valuePaint.setFakeBoldText(true);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextAlign(Align.CENTER);

        circleRadius = (Math.min(toolWidth/2, toolHeight/2) - blackBorder * onePix/ 2) * 0.05f;
	}

	/**
	 * Draws the distance on the cy baseline, the elapsed time one value line below it, and the
	 * unit label one value line above it; with no TripStatus, both distance and time show as zero.
	 */
	private void drawStatus(Canvas canvas, int radius){
		long totalTime = 0;
		float distanceToNextWaypoint = 0;
		if(stat != null){
			totalTime = stat.getTotalTime();
			long idle = stat.getLastIdleTime();
			// Subtracts the last idle time in milliseconds, converts the result to whole seconds,
			// and clamps negative results to 0.
			totalTime = (totalTime - idle) / 1000;
			if(totalTime < 0) totalTime = 0;
			
			double d = stat.getTotalDistance();
			// Truncates to one decimal; for example, a raw total of 12500 gives 12.5 with the km
			// coefficient: 12500 * 0.001 * 10 = 125, and 125 / 10 = 12.5.
			d *= distCoeff;
			d  *= 10;
			distanceToNextWaypoint = (int)d/10.0f;
			
		}
		
	    unitPaint.setColor(clrText);
	    unitPaint.setTextAlign(Align.LEFT);

		float fHoriz = cy;
		// The integer part is right-aligned and the fraction left-aligned at this same x, so "12"
		// and ".5" meet at x.
		float x = cx + fontValueSize/1.5f;
				
		textPaint.setTextSize(fontValueSize);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(String.format("%d", (int)(distanceToNextWaypoint)), x, fHoriz, textPaint);

		textPaint.setTextSize(secondsTextSize);
		textPaint.setTextAlign(Align.LEFT);
		canvas.drawText("." + String.valueOf((int)((distanceToNextWaypoint*10)%10)), x, fHoriz, textPaint);

		fHoriz += fontValueSize;

	    unitPaint.setColor(clrTime);
	    unitPaint.setTextSize(fontValueSize);
	    unitPaint.setTextAlign(Align.RIGHT);
	    
		textPaint.setTextSize(fontValueSize);
		textPaint.setColor(clrTime);
		textPaint.setTextAlign(Align.RIGHT);
		// For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, drawn as "1:02"
		// followed by a smaller ":05".
		long sec = totalTime % 60;
		long min = (totalTime / 60) % 60;
		long hur = totalTime / 3600;
		canvas.drawText(String.format(Locale.US, "%d:%02d", hur, min), x, fHoriz, textPaint);
		String strSec = String.format(Locale.US, ":%02d", sec);
		textPaint.setTextSize(secondsTextSize * 0.7f);
		textPaint.setTextAlign(Align.LEFT);
		// Lifts the smaller seconds text above the main baseline: 0.85 * 0.7 = 0.595, so the
		// offset is -(1 - 0.595) + 0.12 = -0.285 of fontValueSize.
		canvas.drawText(strSec, x, fHoriz - (fontValueSize - secondsTextSize * 0.7f) + fontValueSize*0.12f, textPaint);

		unitPaint.setTextSize(fontUnitSize);
	    unitPaint.setColor(clrUnit);
	    unitPaint.setTextAlign(Align.CENTER);
	    fHoriz = cy - fontValueSize;
		canvas.drawText(strDistanceUnits, cx, fHoriz, unitPaint);
	}
	
    /**
     * Called on a one-second tick; it skips the redraw while drawing is blocked.
     */
    public void doOneSecTask(){
		if(!drawingBlocked)
			myInvalidate();
    }
    

	@Override
	protected void onDraw(Canvas canvas) {
		if(drawingBlocked) return;
		super.onDraw(canvas);

		int radius = Math.min(toolWidth/2, toolHeight/2);
		float innerRadius = radius - blackBorder * onePix / 2;
		
		// mode 1: text message
		if(mMode == 1){
			// Moves the message block down a quarter of the text size from the center, below the
			// title at 1.5 text heights.
			int shift = (int)(fontTextSize / 2 / 2);
			int horiz = cy + shift;
			
			textPaint.setTextSize(fontTextSize);
			drawSimpleTextLine(canvas, cx, (float)(fontTextSize*1.5), "TRIP METER", 255, textPaint, Color.rgb(0xff, 0x98, 0x00));

			textPaint.setTextSize(fontTextSize);
			drawMultilineText(canvas, cx, horiz, (int)(innerRadius * 2), mText, textPaint);
			
			// Restores the value size that other drawing expects on textPaint.
			textPaint.setTextSize(fontValueSize);
		}else{
			// A clrAlt of 42 or any other nonzero value draws the status, and only 0 shows the
			// three-line Pro notice.
			if(clrAlt == 42){
				drawStatus(canvas, radius);
			}else{
				float fontSize 	= fontValueSize / 2;
				int shift = (int)(fontSize / 2);
				int horiz = cy + shift;
				if(clrAlt == 0){
					valuePaint.setTextSize(fontSize);
					canvas.drawText("Pro", cx, horiz - fontSize, valuePaint);
					canvas.drawText("version", cx, horiz, valuePaint);
					canvas.drawText("only", cx, horiz + fontSize, valuePaint);
				}else{
					drawStatus(canvas, radius);
				}
			}
		}
	}

	@Override
	public void onUpdatePreferences(){
		super.onUpdatePreferences();
		
		Resources res = getResources();

    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		// With no preferences, the previous static unit values stay in place, but colors and
		// graphics are still rebuilt below.
		if(pref != null){
			String strDef = "0";
			String strVal = pref.getString("PREF_COORDINATES_FORMAT", strDef);	
	        // Integer.parseInt throws NumberFormatException if a stored value is not a decimal
	        // integer.
	        coordFormat = Integer.parseInt(strVal);	
	        
			strDef = "1";
			strVal = pref.getString("PREF_DISTANCE_UNITS", strDef);	
			mDistUnits = Integer.parseInt(strVal);	
			// Values 1 and 2 share the mile coefficient and differ only in label; any value
			// outside 1 to 3 falls back to kilometers.
			switch(mDistUnits){
				case 1:
					strDistanceUnits = res.getString(R.string.dist_units_miles_f);
					distCoeff = 0.000621;
					break;
				case 2:
					strDistanceUnits = res.getString(R.string.dist_units_miles_y);
					distCoeff = 0.000621;
					break;
				case 3:
					strDistanceUnits = res.getString(R.string.dist_units_naval);
					distCoeff = 0.00054;
					break;
				case 0:
				default:	
					strDistanceUnits = res.getString(R.string.dist_units_km);
					distCoeff = 0.001;
			}

			int defColor	= UlysseConstants.DEF_UI_COLOR;
			int clr = pref.getInt("PREF_BASE_UI_COLOR", defColor);
			
			clrUI = Utils.reduceColorVal(clr, 0.2f);
		}	

		// Runs after the preferences are read so that the sizes and colors match the current
		// settings.
		initColors(res);
		initGraphics(res);		
	}


	@Override
	public void setPos(int x, int y){
		this.cx = x;
		this.cy = y;
		// Shrinks the value circle by two pixels' worth on each side, and by one more on the right
		// and bottom.
		int gap = (int)(2 * onePix);
		rcValueCircle.set(cx - dashRadius	+ gap,
		 		        cy - dashRadius	+ gap,
		 		        cx + dashRadius-1	- gap,
		 		        cy + dashRadius-1	- gap);
	}

	@Override
	public void setSize(int width, int height) {
        // Recomputes the paints after the base class handles the new size, because every font size
        // depends on toolWidth and toolHeight.
        super.setSize(width, height);		

        Resources res = getResources();
		initColors(res);
		initGraphics(res);		
	}

	/**
	 * Keeps the reference; a null status makes drawStatus show zeros.
	 */
	public void setTripStatus(TripStatus newStatus){
		stat = newStatus;
	}

}
