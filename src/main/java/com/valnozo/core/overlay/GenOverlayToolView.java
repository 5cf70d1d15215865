/*
 * Draws a round overlay tool. When no touch action is set, it draws a translucent filled disc with
 * a thin white ring. When a touch action is set, it draws an open ring with an action glyph at the
 * bottom. setSize is called from onMeasure and derives the center, radius and value rectangle that
 * onDraw reads. onUpdatePreferences copies the current profile's settings into the AMOLED flag,
 * the clrAlt countdown, and the speed and distance unit factors and labels. Setters store state
 * and request a redraw, on JellyBean also through the parent OverlayView; onDraw does nothing
 * while drawing is blocked.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.FontUtils;

public class GenOverlayToolView extends View {
	private static final String TAG = "GenOverlayToolView";

	/**
	 * Scale for one pixel, taken from the one_pixel_real dimension; every stroke, border and shift
	 * below is multiplied by it.
	 */
	float onePix = 1.0f;
	protected String mText   = null;
	public  boolean onPause  = false;
	protected int   mMode    = 0;
	
	public static final int MODE_WORK   = 0;
	public static final int MODE_SETUP  = 1;

	protected int measuredWidth  = 0;
	protected int measuredHeight = 0;
	protected int cx = 0;
	protected int cy = 0;
	protected int toolWidth  = 0;
	protected int toolHeight = 0;
	/**
	 * Whole tool area from (0,0) to toolWidth by toolHeight, set by setSize; cx and cy are its
	 * center.
	 */
	public final Rect rcInvalidRect = new Rect();
	protected int dashRadius   = 1;
	/**
	 * Border width in onePix units: with onePix 1 it is the 6-pixel stroke around the disc.
	 */
	protected float blackBorder = 6;

	RectF rcValueCircle = new RectF();
	
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	protected int		alphaBackground	= 128;
	protected int		clrBackground	= Color.BLACK;
	private RectF		rcFrame = new RectF();
	
	protected boolean drawingBlocked = false;
	protected boolean dataRelable = false;
	public boolean mIsJB = false;
	
	protected Context mContext;
	
	protected boolean warningText = false;
	protected int     warningCounter = 0;

	/**
	 * Holds 42 when no countdown is shown, otherwise the whole days left, 0 to 3, as set in
	 * onUpdatePreferences.
	 */
	protected long  clrAlt = 0;
	protected boolean proVersion = false;

	protected boolean isAMOLED = false;
	
	// Units coeffs
	protected String unitsSpeed = "km/h";
	protected String unitsDistance = "km";
	protected int mSpeedUnits = 0; 
	/**
	 * Factors applied to raw values: 3.6 turns metres per second into km/h and 0.001 turns metres
	 * into km; onUpdatePreferences replaces both.
	 */
	protected double mSpeedCoeff = 3.6;
	protected int mDistUnits  = 0; 
	protected double mDistCoeff  = 0.001;

	private boolean isTouchable = false;
	public static final int ACTION_EMPTY = 0;
	public static final int ACTION_SPEEDOMETER = 1;
	public static final int ACTION_MUSIC_CONTROL = 2;
	public static final int ACTION_APPS = 3;
	public static final int ACTION_COMM = 4;

	private int touchAction = ACTION_EMPTY;

	/**
	 * Icon characters drawn with the FontAwesome typeface set on ringPaint; setTouchMode picks one
	 * of them as currAction.
	 */
	public static final String actSpeedo = "\uf0e4";
	public static final String actMusic = "\uf001";
	public static final String actApps = "\uf02c";
	public static final String actComm = "\uf095";

	private String currAction = "";

	public GenOverlayToolView(Context context) {
		super(context);
		mContext = context;
		
        onePix = Utils.getOnePixel(context.getResources().getDimension(R.dimen.one_pixel_real));
        // ringPaint draws the action glyph in onDraw, so it needs the icon font.
        ringPaint.setTypeface(FontUtils.FontAwesome.get(mContext));

	}

	public void blockDrawing(boolean block){
		drawingBlocked = block;
		// Only unblocking requests a redraw, so the view repaints with any state that changed
		// while it was blocked.
		if(!drawingBlocked)
			invalidate();
	}

	// draws centered text on one line, or on two lines split at the first newline
	protected void drawMultilineText(Canvas canvas, int x, int y, int textSize, String text, Paint paint){
		if(text == null || text.length() == 0)
			return;
		paint.setTextAlign(Paint.Align.CENTER);
		float maxSize = paint.getTextSize();
		// The search starts at index 1, so a leading newline is not taken as the split point. For
		// "12\nkm" endIdx is 2: "12" is drawn half a text size above y and "km" half a text size
		// below.
		int endIdx = text.indexOf('\n', 1);
		if(endIdx == -1){
			float pTextSize = Utils.findFontSize(text, maxSize, textSize, paint);
			// The fitted size is applied only when it is smaller than the paint's size, and the
			// paint's size is restored after drawing.
			if(pTextSize < maxSize)paint.setTextSize(pTextSize);	
			canvas.drawText(text, 0, text.length(), x, y, paint); 	   
			if(pTextSize < maxSize)paint.setTextSize(maxSize);	
		} else {
			float pTextSize = Utils.findFontSize(text, maxSize, textSize, paint, 0, endIdx);
			if(pTextSize < maxSize)paint.setTextSize(pTextSize);	
			canvas.drawText(text, 0, endIdx, x, y-maxSize/2, paint);

			// This starts from the possibly reduced first-line size, so the second line is never
			// larger than the first.
			pTextSize = Utils.findFontSize(text, paint.getTextSize(), textSize, paint, endIdx+1, text.length());
			if(pTextSize < paint.getTextSize())paint.setTextSize(pTextSize);	
			canvas.drawText(text, endIdx+1, text.length(), x, y+maxSize/2, paint);
			paint.setTextSize(maxSize);	
		}
	}

	protected void drawSimpleTextLine(Canvas canvas, float x, float y, String text, int textAlpha, Paint paint, int color){
		int tempClr = paint.getColor();
		int tempAlpha = paint.getAlpha();
		// The first pass draws the text in black, filled and stroked with a soft shadow, as a dark
		// outline; the second pass fills it in the given color on top. Color and alpha are
		// restored at the end.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);
		paint.setAlpha(textAlpha);
		paint.setShadowLayer(3*onePix, 0, 0, Color.argb(textAlpha, 0, 0, 0));
		canvas.drawText(text, x, y, paint);
		paint.setShadowLayer(0, 0, 0, Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAlpha(textAlpha);
		canvas.drawText(text, x, y, paint);
		paint.setColor(tempClr);
		paint.setAlpha(tempAlpha);
	}

	
	protected void intInvalidate(){
		if(mIsJB){
			// JellyBean workaround: the parent overlay is invalidated too
			OverlayView ov =  (OverlayView)getParent();
			ov.invalidate4JB();
			invalidate();              
		} else {
			invalidate();              
		}
	}

	
	public void myInvalidate(){
		if(mIsJB){
			// JellyBean workaround: the parent overlay is invalidated too
			OverlayView ov =  (OverlayView)getParent();
			ov.invalidate4JB();
			invalidate();              
		} else {
			invalidate();              
		}
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		if(drawingBlocked)
			return;

		ringPaint.setColor(clrBackground);
		ringPaint.setAlpha(alphaBackground);
		ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ringPaint.setStrokeWidth(blackBorder*onePix);
		
		// The radius fits the shorter side. Example: 200x100 with onePix 1 gives rad 50; the
		// 6-pixel stroke is centered at 47, so its outer edge meets the view edge at 50.
		int rad = Math.min(toolWidth/2, toolHeight/2);
		canvas.drawCircle(cx, cy, rad - ringPaint.getStrokeWidth()/2.0f, ringPaint);
		
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(1.0f*onePix);
		
		// The ring sits in the middle of the border (47 in the example), and the glyph size is 30%
		// of that, about 14.
		float frameRad = rad - (blackBorder*onePix)/2;
		ringPaint.setTextSize(0.3f*frameRad);
		
		if(isTouchable){
			rcFrame.set(cx - frameRad,  cy - frameRad, cx + frameRad, cy + frameRad);
			if(!isAMOLED){
				ringPaint.setColor(Color.WHITE);
				// Android angles run clockwise from 3 o'clock, so a start of 110 degrees and a
				// sweep of 320 leave a 40-degree gap centered at the bottom. The second arc is
				// half a border further in.
				canvas.drawArc(rcFrame, 110, 320, false, ringPaint); // touchable frame
				frameRad -= (blackBorder*onePix)/2;
				rcFrame.set(cx - frameRad,  cy - frameRad, cx + frameRad, cy + frameRad);
				canvas.drawArc(rcFrame, 110, 320, false, ringPaint); // touchable frame
			}
			ringPaint.setStyle(Paint.Style.FILL);
			ringPaint.setTextAlign(Paint.Align.CENTER);
			// A baseline at cy + frameRad puts the glyph in the bottom gap of the arcs.
			canvas.drawText(currAction, cx, cy + frameRad, ringPaint);
		} else {
			if(!isAMOLED){
				ringPaint.setColor(Color.WHITE);
				canvas.drawCircle(cx, cy, frameRad, ringPaint);
			}
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Sizes come straight from the measure specs, whatever their mode, and feed setSize.
		measuredWidth  = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		setSize(measuredWidth, measuredHeight);
	}
	
	public void onUpdatePreferences() {
        Resources res = getResources();
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if(pref != null){
        	// access constant data from preferences
        	isAMOLED = pref.getBoolean("PREF_ANTIBURN", isAMOLED);
        	// get access period
            if(!proVersion){
                // Fourteen days in milliseconds.
                final long LIFETIME = 14 * 24 * 60 * 60 * 1000L; // msec

                long timedVal0 = pref.getLong("PREF_TIMED_VAL_0", 0);
                // Zero means no start time is stored yet: the current time is saved and no
                // countdown is shown.
                if(timedVal0 == 0){
                    // first run
                    SharedPreferences.Editor editor = pref.edit();
                    if(editor != null){
                        editor.putLong("PREF_TIMED_VAL_0", System.currentTimeMillis());
                        editor.commit();
                    }
                    clrAlt = 42;
                } else {
                    // check elapsed time
                    long dt = System.currentTimeMillis() - timedVal0;
                    if(dt < LIFETIME){
                    	// Whole days left, rounded down. Example: 12.5 days elapsed leaves 1.5, so
                    	// clrAlt becomes 1; 5 days elapsed leaves 9, so clrAlt is 42. Once 14 days
                    	// have passed, neither branch runs and clrAlt keeps its earlier value.
                    	dt = (LIFETIME - dt) / (24 * 60 * 60 * 1000L); // days left
                    	// days left are shown only when 3 or fewer remain
                    	if(dt > 3) // started
                    		clrAlt = 42;
                    	else 
                    		clrAlt = dt; // show time left
                    }
                }
            } else {
            	clrAlt = 42; // started
            }
            
        	// units
        	mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1")) ; // 1 - MI 2 - knots 3 - km
            switch(mSpeedUnits){
            	case 1:
            		// 2.236936 and 1.943844 convert metres per second to mph and to knots.
            		mSpeedCoeff = 2.236936;
            		unitsSpeed = res.getString(R.string.speed_units_ml);
            		break;
            	case 2:
            		mSpeedCoeff = 1.943844;
            		unitsSpeed = res.getString(R.string.speed_units_knots);
            		break;
            	default:
            		mSpeedCoeff = 3.6;
            		unitsSpeed = res.getString(R.string.speed_units_km);
            		break;
            }
            
        	// The default "1" selects miles; 0 and any unlisted value such as 2 give km, and 3
        	// gives nautical miles, each factor converting from metres.
        	mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1")) ;            
            switch(mDistUnits) {
            	case 0:
            		mDistCoeff = 0.001;
            		unitsDistance = res.getString(R.string.dist_units_km);
            		break;
            	case 1:
            		mDistCoeff = 0.000621;
            		unitsDistance = res.getString(R.string.dist_units_miles_f);
            		break;
            	case 3:            		
            		mDistCoeff = 0.00054;
            		unitsDistance = res.getString(R.string.dist_units_naval);
            		break;
            	default:
            		mDistCoeff = 0.001;
            		unitsDistance = res.getString(R.string.dist_units_km);
            		break;
            }
        }
    }
	
	public void setBackground(int color, int alpha){
		alphaBackground = alpha;
		clrBackground = color;
		intInvalidate();
	}
	
	public void setMode(int mode){
		mMode = mode;
		// Any mode above MODE_SETUP, for example 5, falls back to MODE_WORK.
		if(mMode > MODE_SETUP) mMode = MODE_WORK;
		invalidate();
	}

	public void setPos(int x, int y) {
	}

	public void setRelability(boolean reliable){
		// True only when the value changes, so a repeated call with the same state requests no
		// redraw.
		boolean oldState = dataRelable != reliable;
		dataRelable = reliable;
		if(oldState)
			intInvalidate();
	}

	/*
	 * Initialize view and setup it size.
	 * @param width  width of the window
	 * @param height  height of the window
	 */
	public void setSize(int width, int height ){
		toolWidth  = width;
		toolHeight = height;
		
		// Non-positive sizes are stored but stop here, leaving the center, dashRadius and
		// rcValueCircle from the last valid size.
		if(toolWidth <= 0 || toolHeight <= 0) return;
		
		rcInvalidRect.set(0,  0,  toolWidth, toolHeight);
		cx = rcInvalidRect.centerX();
		cy = rcInvalidRect.centerY();

		// Example: 200x100 with onePix 1 gives dashRadius = 50 - 6 = 44.
		dashRadius = (int) (Math.min(toolWidth/2, toolHeight/2) - blackBorder*onePix);
		
		int shift = (int) (2.0f*onePix);
		// Each side is inset by shift 2, and the right and bottom edges by one more: with cx 100
		// the left edge is 58 and the right edge 141.
		rcValueCircle.set(cx - dashRadius + shift, cy - dashRadius + shift, cx + dashRadius - shift-1, cy + dashRadius - shift-1);
	}

	public void setText(String txt){
		mText = txt;
		invalidate();
	}
	
	public void setTouchMode(int mode){
		touchAction = mode;
		// Any mode other than ACTION_EMPTY makes the view touchable; an unknown mode draws the
		// open ring with no glyph.
		isTouchable = mode != ACTION_EMPTY;
		switch(mode){
			case ACTION_EMPTY:
				currAction = "";
				break;
			case ACTION_APPS:
				currAction = actApps;
				break;
			case ACTION_COMM:
				currAction = actComm;
				break;
			case ACTION_MUSIC_CONTROL:
				currAction = actMusic;
				break;
			case ACTION_SPEEDOMETER:
				currAction = actSpeedo;
				break;
			default:
				currAction = "";
				break;
		}
		invalidate();
	}

	public void showWarning(){
		// Sets the flag and a count of 3 but requests no redraw.
		warningText = true;
    	warningCounter = 3;
	}

	public void shutDown() {
	}

}
