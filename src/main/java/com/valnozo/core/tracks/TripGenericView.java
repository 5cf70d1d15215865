/*
 * Abstract base view for trip data panels. It sets up shared paints once, scales text to screen
 * size and pixel density, reads unit, color and clock preferences, and turns raw touches into
 * click and long-click callbacks. onMeasure stores the size and then calls updatePreferences,
 * which runs initColors (a gradient sized from the measured height) and then initGraphics (text
 * sizes, corner radius, title rectangle). Subclasses supply calculateGeometry, getBaseFontSize and
 * onTouchDetected, and use TripDataCell to lay out titled values. The static paints are shared by
 * every instance, so each measuring step sets the text size it needs first.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

public abstract class TripGenericView extends View {
	// shared paints
	protected static Typeface mFace = Typeface.create("sans", Typeface.BOLD);
	/**
	 * Static paints are shared by all instances; headerPaint's text size and alignment are changed
	 * by calcTitleRect and drawTitle, so any code that measures with it sets the size first.
	 */
	static Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	static Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint navigatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static final String TAG = "TripGenericView";

	protected Context mContext = null;
	protected TripStatus status = null;
	protected int currStyle = 0;

	protected int valueSizeBase = 30;
	protected int unitSizeBase = 18;
	protected int titleSizeBase = 12;
	protected int secSizeBase = 24;
	protected float valueTextSize = 24.0f;
	protected float unitTextSize = 12.0f;
	protected float titleTextSize = 12.0f;
	protected float secondsTextSize = 14.0f;

	/**
	 * Font metrics divided by valueTextSize, filled by initGraphics; multiplying one by any text
	 * size gives that metric in pixels for the same typeface.
	 */
	float fmTop = 0.1f, fmAscent = 0.1f, fmBottom = 0.1f, fmDescent = 0.1f, fmLeading = 0.1f;
	float onePix = 1.0f;
	
	protected float radCorner = 0.0f;
	
	protected RectF rcView = new RectF();

    int clrText = 0xffffffff;
    int clrSecondText = 0xffaaaaaa;
    int clrUnit = 0xffffffff;
    int clrTimeStop = 0xffffffff;
    int clrTimeMove = 0xffcccccc;
    int clrUI =  UlysseConstants.DEF_UI_COLOR;
		
    LinearGradient shader = null;
    
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	String strDistanceUnits = "km";
	String strSpeedUnits = "km/h";
    
    protected double distCoeff = 0.001;
	
    protected String strTitle = "---";
    
	/**
	 * Set in the constructor to twice the scaled scroll bar size; a move larger than this on
	 * either axis cancels a pending long press.
	 */
	protected int moveSlope = 1;
	protected boolean isVertical = false;

	protected int mDistUnits = 0;
	protected int mSpeedUnits = 0;
	protected double mSpeedCoeff = 0.0;
	boolean use24 = true;
	protected int coordFormat = 0;
	
	int mWidth = 0, mHeight = 0;

	/**
	 * Title rectangle of the whole view in view coordinates, placed by the outer calcTitleRect and
	 * used as the drawing position by drawTitle.
	 */
	final Rect rcTitle = new Rect();
	
    /**
     * Layout for one titled cell: each calc method builds the rectangles in cell-local coordinates
     * starting at 0,0 and then shifts them by incX/incY into view coordinates.
     */
    public class TripDataCell {
    	public final Rect rcTitle = new Rect();
    	public String strTitle = "---";
    	/**
    	 * When set, this string is measured instead of strTitle, so the cell's width does not
    	 * change when the displayed title does.
    	 */
    	public String strLongestTitle = null;
    	final Rect rcDataline = new Rect();
    	final Rect rcValue = new Rect();
    	final Rect rcUnits = new Rect();
    	/**
    	 * Vertical text baseline. It is computed before the incY shift and is never offset, so it
    	 * stays in cell-local coordinates while the rectangles move.
    	 */
    	protected int baseLine = 0;
    	
    	public TripDataCell(String title) {
    		strTitle = title;  
    	}
    	    	
    	private void calcTitleRect() {
    		rcTitle.set(0, 0, 1, 1);
    		headerPaint.setTextSize(titleTextSize);
    		if ( null == strLongestTitle ) {
    			headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);
    		} else {
        		headerPaint.getTextBounds(strLongestTitle, 0, strLongestTitle.length(), rcTitle);
    		}
    		// getTextBounds reports bounds relative to the baseline with a negative top; offsetTo
    		// moves the box to the origin and keeps its size.
    		rcTitle.offsetTo(0, 0);
    	}
    	
    	/**
    	 * Calculate the geometry of a cell with a title and a single value (no units).
    	 * 
    	 * @param totalWidth
    	 * @param totalHeight
    	 * @param incX
    	 * @param incY
    	 * @param textAlign
    	 */
    	public void calcCoordinateGeometry(int totalWidth, int totalHeight, 
    										int incX, int incY, Paint.Align textAlign) {
    		calcTitleRect();

    		// CENTER means a side-by-side layout, with the data line starting radCorner to the
    		// right of the title. Any other alignment stacks the data line below the title.
    		if ( textAlign == Paint.Align.CENTER ) {
    			// horizontal alignment is Center
    			// title on the left, Data cell is on the right
    			rcDataline.set((int)(rcTitle.right + TripGenericView.this.radCorner), rcTitle.top,
    					(int)(totalWidth - TripGenericView.this.radCorner), 
    					(int)(totalHeight - TripGenericView.this.radCorner/2));
    		} else 
    		{
    			// horizontal alignment is Left
    			// title on top, Data cell is below
    			rcDataline.set(rcTitle.left, (int)(rcTitle.bottom + TripGenericView.this.radCorner/2), 
    					(int)(totalWidth - TripGenericView.this.radCorner), 
    					(int)(totalHeight - TripGenericView.this.radCorner/2));
    		}
    		
    		// The baseline is the data line's bottom, raised to at least 1.05 times the value
    		// size; with valueTextSize 30 and a bottom of 20, it becomes 31.
    		baseLine = rcDataline.bottom;
    		if ( baseLine < TripGenericView.this.valueTextSize )
    			baseLine = (int)(TripGenericView.this.valueTextSize * 1.05f);
    		
    		// calc value rect as a datacell
    		rcValue.set(rcDataline);

    		// rcUnit is empty here
    		rcUnits.setEmpty();
    		
    		// now offset title and Data cell according to alignment
    		if ( textAlign == Paint.Align.RIGHT ) {
    			rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
    		} else
    		if ( textAlign == Paint.Align.CENTER ) {
    			// CENTER keeps the title on the left and centers it vertically against the data
    			// line.
    			rcTitle.offset(0, rcDataline.height() / 2 - rcTitle.height() / 2);
    		}
    		
    		// and now output parameters
    		rcTitle.offset(incX, incY);
    		// rcUnits stays empty and is not offset.
    		rcDataline.offset(incX, incY);
    		rcValue.offset(incX, incY);
    	}

    	/**
    	 *
    	 * Date cell dimensions are calculated in following steps:<br/>
    	 *  - dataline is below the title rect<br/>
    	 *  - base line of units/values is near the vertical center of the dataline<br/>
    	 *  - value rect fits a two-digit number, units rect follows it up to the dataline's right edge
    	 * 
    	 * @param totalWidth total width of view
    	 * @param totalHeight total height of view
    	 * @param incX
    	 * @param incY
    	 * @param textAlign
    	 */
    	public void calcDateGeometry(int totalWidth, int totalHeight, 
    							int incX, int incY, Paint.Align textAlign) {
    		
    		// Only the integer result of this test is computed; layout continues the same way in
    		// both cases.
    		if ( totalHeight*3 < totalWidth ) {
    			int thirdWidth = totalWidth / 3;
    		}
    		
    		calcTitleRect();
    		
    		// dataline is below the title rect
    		rcDataline.set(rcTitle.left, (int)(rcTitle.bottom + TripGenericView.this.radCorner/2), 
					(int)(totalWidth - TripGenericView.this.radCorner), 
					(int)(totalHeight - TripGenericView.this.radCorner/2));
    		
    		// base line
    		baseLine = (int) (rcDataline.bottom - rcDataline.height()/2 + TripGenericView.this.valueTextSize*0.35f);
    		if ( baseLine < TripGenericView.this.valueTextSize )
    			baseLine = (int)(TripGenericView.this.valueTextSize * 1.05f);
    		
    		// The value box is sized to fit the two-digit sample "30" at 1.2 times the value size;
    		// textPaint keeps this larger size afterwards until someone resets it.
    		TripGenericView.this.textPaint.setTextSize(TripGenericView.this.valueTextSize * 1.2f);
    		TripGenericView.this.textPaint.getTextBounds("30", 0, 2, rcValue);
    		// The box keeps the sample's width, gets a height running from the data line top to
    		// the baseline, and is then placed so its bottom lands on the baseline.
    		rcValue.bottom = rcValue.top + (baseLine - rcDataline.top);
    		rcValue.offsetTo(rcDataline.left, baseLine - rcValue.height());
    		
    		// units rect follows the value rect and spans to the dataline's right edge
    		rcUnits.set(rcValue);
    		// The units start after a gap of 20% of the value height (8 px for a 40 px value) and
    		// stretch to the data line's right edge.
    		rcUnits.left = (int) (rcUnits.right+rcValue.height()*0.2f);
    		rcUnits.right = rcDataline.right;
    		
    		// now offset title according to title alignment
    		if ( textAlign == Paint.Align.CENTER ) {
    			rcTitle.offset(rcDataline.width() / 2 - rcTitle.width() / 2, 0);
    		} else
    		if ( textAlign == Paint.Align.RIGHT ) {
    			rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
    		}
    		
    		// and now output parameters with increments
    		rcTitle.offset(incX, incY);
    		rcDataline.offset(incX, incY);
    		rcValue.offset(incX, incY);
    		rcUnits.offset(incX, incY);
    	}

    	
    	public void calcTitledValueGeometry(int totalWidth, int totalHeight, 
				int incX, int incY, String szUnits, Paint.Align textAlign) {
    		// If strTitle is null, the method returns and leaves all rectangles as they were.
    		if ( null == rcTitle || null == rcDataline || null == strTitle)
    			return;

    		calcTitleRect();

    		rcDataline.set(rcTitle.left, (int)(rcTitle.bottom + TripGenericView.this.radCorner/2), 
    				(int)(totalWidth - TripGenericView.this.radCorner), 
    				(int)(totalHeight - TripGenericView.this.radCorner/2));

    		// base line
    		baseLine = (int) (rcDataline.bottom - rcDataline.height()/2 + TripGenericView.this.valueTextSize*0.35f);
    		if ( baseLine < TripGenericView.this.valueTextSize )
    			baseLine = (int)(TripGenericView.this.valueTextSize * 1.05f);
    		
    		// Measured with unitPaint's current size, so initGraphics must have run; szUnits must
    		// not be null. The units box is right-aligned to the data line with its bottom on the
    		// baseline.
    		unitPaint.getTextBounds(szUnits, 0, szUnits.length(), rcUnits);
    		rcUnits.offsetTo(rcDataline.right - rcUnits.width(), baseLine - rcUnits.height());
    		
    		// The value box fills the data line from its left edge up to half a unit text size
    		// before the units; with unitTextSize 18, the gap is 9 px.
    		rcValue.set(rcDataline.left, rcDataline.top, (int) (rcUnits.left - TripGenericView.this.unitTextSize*0.5f), baseLine);

    		// now offset title according to title alignment
    		if ( textAlign == Paint.Align.CENTER ) {
    			rcTitle.offset(rcDataline.width() / 2 - rcTitle.width() / 2, 0);
    		} else
    		if ( textAlign == Paint.Align.RIGHT ) {
    			rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
    		}
    		
    		// and now output parameters with increments
    		rcTitle.offset(incX, incY);
    		rcDataline.offset(incX, incY);
    		rcValue.offset(incX, incY);
    		rcUnits.offset(incX, incY);
    	}
    }

    static protected void statInit() {
        panelPaint.setColor(0xffffffff);
        panelPaint.setStyle(Paint.Style.FILL);
        panelPaint.setStrokeWidth(2.0f);

        navigatorPaint.setStyle(Paint.Style.FILL);
        
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(0xffcccccc);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextScaleX(0.9f);
	}

	static {
		// Runs once, when the class loads, before any instance exists.
		statInit();
	}
	
	public TripGenericView(Context context) {
		super(context);
		mContext = context;
		
		moveSlope = ViewConfiguration.get(mContext).getScaledScrollBarSize()  * 2;

		// Static, so each constructor overwrites it with the same system long-press timeout.
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// scale text down on small screens
		if ( Math.max(metrics.widthPixels, metrics.heightPixels) <= 480 ) {
			float sizek = 0.9f;
			if ( Math.max(metrics.widthPixels, metrics.heightPixels) <= 400 ) {
				sizek = 0.77f;
			}
			valueSizeBase = (int)(30*sizek);
			unitSizeBase = (int)(18*sizek);
			titleSizeBase = (int)(14*sizek);
			secSizeBase = (int)(24*sizek);
		}
		
		// Replaces the shared typeface. headerPaint keeps the typeface it was given in statInit;
		// textPaint picks this one up in initGraphics.
		mFace = Typeface.create("sans", Typeface.BOLD);
	}
	    
    /**
     * Measures strTitle and shifts it radCorner in from the left. The vertical shift of height +
     * radCorner/2 puts the new top at the old below-baseline bottom plus radCorner/2, and
     * drawTitle uses rcTitle.bottom as the baseline.
     */
    protected void calcTitleRect() {
    	rcTitle.set(0, 0, 1, 1);
		headerPaint.setTextSize(titleTextSize);
		headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);
		rcTitle.offset((int)radCorner - rcTitle.left, rcTitle.height() + (int)(radCorner/2));
    }

    abstract protected void calculateGeometry();
    
    /**
     * Fills the whole measured area with a rounded rectangle, using the gradient built in
     * initColors.
     */
    protected void drawBackground(Canvas canvas) {
    	rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    	panelPaint.setShader(shader);
    	canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
    }    

    /**
     * Leaves headerPaint left-aligned and light grey, replacing the CENTER alignment from statInit
     * for any later user. A null title is drawn as "---".
     */
    protected void drawTitle(Canvas canvas) {
		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(Paint.Align.LEFT);
		headerPaint.setColor(0xffcccccc);
    	if ( null == strTitle )
    		canvas.drawText("---", rcTitle.left, rcTitle.bottom, headerPaint);
    	else
    		canvas.drawText(strTitle, rcTitle.left, rcTitle.bottom, headerPaint);
    }    
	
    
    abstract public float getBaseFontSize();

    /**
     * The gradient runs from clrUI at the top to black at the measured height minus two corner
     * radii. updatePreferences calls this before initGraphics, so it uses radCorner from the
     * previous pass, which is 0.0 the first time.
     */
    protected void initColors(Resources res) {
    	shader = null;
		shader = new LinearGradient(0, 0, 0, 
				getMeasuredHeight()-radCorner*2, 
				clrUI, 0xff000000, Shader.TileMode.CLAMP);
		panelPaint.setShader(shader);

		clrUnit = res.getColor(R.color.unit_color);
		clrTimeStop = res.getColor(R.color.time_stop);
		clrTimeMove = res.getColor(R.color.time_moving);
    }
    
    protected void initGraphics(Resources res) {
		// Every pixel size below is a base size multiplied by onePix; with onePix 2 and base 30,
		// valueTextSize is 60 and secondsTextSize is 51.
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		unitTextSize = unitSizeBase * onePix;
		valueTextSize = valueSizeBase * onePix;
		titleTextSize = titleSizeBase * onePix;
        secondsTextSize = valueTextSize * 0.85f;
		        
        navigatorPaint.setColor(clrUnit);
        
        textPaint.setTypeface(mFace);
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);        
        textPaint.setTextSize(valueTextSize);
        
        FontMetrics fm = textPaint.getFontMetrics();
        // Metrics are stored as fractions of the current value size so they can be scaled to any
        // text size.
        fmTop = fm.top/valueTextSize;        
        fmAscent = fm.ascent/valueTextSize;        
        fmBottom = fm.bottom/valueTextSize;        
        fmDescent = fm.descent/valueTextSize;        
        fmLeading = fm.leading/valueTextSize;        

		headerPaint.setTextSize(12 * onePix);
        
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(clrUnit);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        
        // Corner radius of 7 onePix units, used in the background and as padding in every cell
        // layout.
        radCorner = 7.0f * onePix;
                
        // Must come last, because it depends on titleTextSize and radCorner set above.
        calcTitleRect();
    }
	
    /**
     * Empty hooks for subclasses, called through onActionUpOrLongClick.
     */
    protected void onClickDetected(){
    	
    }
    
    protected void onLongClickDetected(){
    	
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        // Takes the spec sizes whatever the mode is, so the view fills whatever its parent offers.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
        mWidth = widthSize;
        mHeight = heightSize;
       
        // Preferences are reread on every measure, so unit and color changes take effect on the
        // next layout pass.
        updatePreferences();
    }
    
    public abstract boolean onTouchDetected(MotionEvent event);
    
    public static int LONG_PRESS_TIMEOUT; 
    private float touchX = 0;
    private float touchY = 0;
    private boolean inTouch = false;
    /**
     * Synchronized on the view, so a click and a long click never run their hooks at the same
     * time.
     */
    private void onActionUpOrLongClick(boolean isLong){
    	synchronized (this){
    		if(isLong)
    			onLongClickDetected(); 
    		else 
    			onClickDetected();
    	}
    }
    
    private Handler mLongClickHandler = new Handler();
    /**
     * Posted on ACTION_DOWN and removed by move, up or cancel. Clearing inTouch here stops the
     * following ACTION_UP from also firing a click.
     */
    private Runnable doLongClick = new Runnable(){

		@Override
		public void run() {
			inTouch = false;
			onActionUpOrLongClick(true);
			
		}};
	    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// getAction is compared unmasked, so any action not listed here falls through and returns
    	// false.
    	switch(event.getAction()){
    	
    		case MotionEvent.ACTION_DOWN: 
    			// Tracking starts only if the subclass accepts the down event; otherwise the event
    			// is not consumed.
    			if (onTouchDetected(event)) {
	    			mLongClickHandler.removeCallbacks(doLongClick);
	    			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
	    			touchX = event.getX();
	    			touchY = event.getY();
	    			inTouch = true;
	    			return true;
    			}
    			break;
    		case MotionEvent.ACTION_MOVE : 
    			// A move beyond moveSlope cancels the long press and is passed to the subclass;
    			// smaller moves are consumed so small jitter is ignored.
    			if ( Math.abs(touchX - event.getX()) > moveSlope ||
    							Math.abs(touchY - event.getY()) > moveSlope) {
    		    	mLongClickHandler.removeCallbacks(doLongClick);
    		    	inTouch = false;
    				return onTouchDetected(event);
    			}
    			return true;
    		case MotionEvent.ACTION_UP : 
    	    	mLongClickHandler.removeCallbacks(doLongClick);
    	    	// A click fires only if no move or long press has cleared inTouch; the subclass
    	    	// still receives every up event.
    	    	if(inTouch)
    	    		onActionUpOrLongClick(false);
    	    	inTouch = false;
    			return onTouchDetected(event);
    		case MotionEvent.ACTION_CANCEL :
    	    	mLongClickHandler.removeCallbacks(doLongClick);
    	    	inTouch = false;
    	    	break;
    	
    	}
    	return false;
    }
    
	public void setActive(boolean isActive) {
	}

    public void setStatus(TripStatus status) {
        // Redraws with the new status.
        this.status = status;

        invalidate();
    }

    public void setStyle(int style) {
        // Does not invalidate; the new value is used on the next geometry or draw pass.
        currStyle = style;
    }

    public void setVertical(boolean vert) {
        isVertical = vert;
    }
    
    /**
     * Stored strings are read with parseInt, which throws NumberFormatException on a non-numeric
     * value. If there are no preferences, the previous units are kept, but colors and graphics are
     * still rebuilt.
     */
    public void updatePreferences() {
    	SharedPreferences sPrefs = ProfileManager.getCurrentSharedPreferences(mContext);
    	if ( null != sPrefs ) {

    		// set up coordinates format
    		coordFormat = Integer.parseInt(sPrefs.getString("PREF_COORDINATES_FORMAT", "0"));
    		
    		// set up distance units
    		mDistUnits = Integer.parseInt(sPrefs.getString("PREF_DISTANCE_UNITS", "1")); // default miles
    		switch ( mDistUnits ) {
    		case 1: // miles
    			strDistanceUnits = getResources().getString(R.string.dist_units_miles_f);
    			// distCoeff scales a raw distance for display; 12500 × 0.001 gives 12.5 with km,
    			// and 12500 × 0.000621 gives about 7.76 with miles.
    			distCoeff = 0.000621;
    			break;
    		case 2: // yards
       		    strDistanceUnits = getResources().getString(R.string.dist_units_miles_y);
       		    distCoeff = 0.000621;
    			break;
    		case 3: // naval miles
      			strDistanceUnits = getResources().getString(R.string.dist_units_naval);
      			distCoeff = 0.00054;
    			break;
    		case 0: // km
    		default:
       			strDistanceUnits = getResources().getString(R.string.dist_units_km);
       			distCoeff = 0.001;
    			break;
    		}
    		
    		int oldSpeedUnits = mSpeedUnits;
    		
    		// set up speed units
    		mSpeedUnits = Integer.parseInt(sPrefs.getString("PREF_SPEED_UNITS", "1")); // default miles per hour
    		Resources res = getResources();
    		// mSpeedCoeff is the display multiplier for the chosen unit; a raw speed of 10 shows
    		// as 36 with the km/h factor 3.6.
    		switch ( mSpeedUnits ) {
    		case 1: // miles per hour
    			strSpeedUnits = res.getString(R.string.speed_units_ml);
    			mSpeedCoeff = 2.236936;
    			break;
    		case 2: // knots
    			strSpeedUnits = res.getString(R.string.speed_units_knots);
    			mSpeedCoeff = 1.943844;
    			break;
    		case 0: // km/h 
    		default:
    			strSpeedUnits = res.getString(R.string.speed_units_km);
    			mSpeedCoeff = 3.6;
    			break;
    		}
    		    		
    		clrUI = sPrefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
    		// The stored color is passed through Utils.reduceColorVal with 0.2 before it becomes
    		// the gradient's top color in initColors.
    		clrUI = Utils.reduceColorVal(clrUI, 0.2f);

    		use24 = sPrefs.getBoolean("PREF_24_CLOCK", false);
    	}
		// Runs whether or not preferences were found: colors first, then text sizes and the title
		// rectangle.
		Resources res = getResources();
    	initColors(res);
		initGraphics(res);
    }
}
