/*
 * Draws one track's summary as a rounded panel with a gradient fill, showing a distance row and a
 * duration row stacked on the right. Most layout values, paints and colours are static, so every
 * overlay shares them and a change made through one instance shows in all. initGraphics sets the
 * corner radius and text sizes that calculateGeometry lays the rows out with. onMeasure then takes
 * the height from calculateGeometry and calls initColors, which builds gradients sized to that
 * height. onDraw paints the background and, only when a track is attached, the two rows.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackListView2;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.util.Calendar;

public class TripOverlay extends View {
	private final static String TAG = "TripOverlay";
	
	/**
	 * Unit, label and format settings are class-wide, so assigning one here changes it for every
	 * overlay at once.
	 */
	protected static int mDistUnits;
	protected static int mSpeedUnits;
	protected static double mSpeedCoeff;
	protected static double distCoeff = 1.0 / 1000.0;
	protected static String strDistanceUnits = "km";
	protected static String strSpeedUnits = "km/h";
    protected static String strDistance = "DIST";
    protected static String strDuration = "TIME";
    protected static int fractionOffset = 0;
	
	protected static boolean vertical = true;
	protected static boolean use24 = true;
	protected static int coordFormat;

	/**
	 * Stays 1 until initGraphics replaces it with the device pixel value, which radCorner and the
	 * row gap are scaled from.
	 */
	protected static float onePix = 1;

	/**
	 * Base text sizes; initGraphics scales them by expanding when it is below 1, so expanding 0.5
	 * gives a value size of 19.5.
	 */
	protected static int titleSizeBase = 39;
	protected static int valueSizeBase = 39;
	protected static int dateSizeBase = 18;
	protected static int serviceSizeBase = 18;

	protected static float titleTextSize = titleSizeBase;
	protected static float valueTextSize = valueSizeBase;
	protected static float dateTextSize = dateSizeBase;
	protected static float serviceTextSize = serviceSizeBase;

	protected static float radCorner;

	protected static Typeface mFace = null;
	protected static int clrText = 0xFFFFFFFF;
	protected static int clrSecondText = 0xFFAAAAAA;
	protected static int clrUnit = 0xFFFFFFFF;
	protected static int clrTimeStop = 0xFFFFFFFF;
    protected static int clrTimeMove = 0xFFCCCCCC;
	protected static int clrUI =  UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected =  UlysseConstants.DEF_UI_SELECTED_COLOR;
    protected static Kuler kuler = new Kuler();	
    protected static Paint panelPaint;
	protected static Paint navigatorPaint;
	protected static Paint headerPaint;
	protected static LinearGradient shader = null;
	protected static LinearGradient shaderSel = null;
	/**
	 * Values of 1 or more leave text at the base sizes; only values below 1 shrink it.
	 */
	protected static float expanding = 1.0f;
    /**
     * collapsedHeight is written by calculateGeometry; openedHeight is used as the measured height
     * instead while the track is selected.
     */
    static float collapsedHeight;
    static float openedHeight;
    static TrackListView2.RefInt cntGeometry = new TrackListView2.RefInt();

    protected static Object mAccess = new Object();
    protected Track mTrack = null;
protected int currStyle = 0;
    protected Context mContext = null;
	protected String strTitle = "---";
	protected String strDate = "---";
    private long viewId;
    protected boolean isTouchFeedback = true;
    protected static int mCounter;
    
	/**
	 * The two rows; their width and position come from calculateGeometry and their colours from
	 * initColors and onDraw.
	 */
	private final ValueView distView = new ValueView("DIST", 2);
	private final ValueView timeView = new ValueView("TIME", 5);
	
	protected RectF rcView = new RectF();
	
	public TripOverlay(Context context) {
		super(context);
		mContext = context;

	}
    
	/**
	 * Stacks the two rows and returns the panel height, or 0 without touching the layout when the
	 * width is not positive. With w 500 and radCorner 7, each row gets (int)(500 / 5.0 * 2) = 200,
	 * the distance row starts 7 from the top and the time row starts 3.5 below it.
	 */
	protected int calculateGeometry(int w) {
		Log.d(TAG, "calculateGeometry");
		if (w <= 0)
			return 0;
		
		// Both rows get the same, longer title as their reference so they size alike; on equal
		// lengths the time title is used.
		if (distView.strTitle.length() > timeView.strTitle.length()) {
			distView.strLongestTitle = distView.strTitle;
			timeView.strLongestTitle = distView.strTitle;
		}else{
			distView.strLongestTitle = timeView.strTitle;
			timeView.strLongestTitle = timeView.strTitle;
		}
		
		// set width

		distView.calcGeometry((int)(w / 5.0f * 2), (int)radCorner, (int)radCorner);
		// The second row's top is the first row's bottom plus half a corner radius, which places
		// it below the first.
		timeView.calcGeometry((int)(w / 5.0f * 2), (int)radCorner, (int)(distView.rcDataline.bottom + radCorner / 2));
		
		// off is the space left after the wider row plus one corner radius. With w 500, right edge
		// 207 and radCorner 7, off is 286, so both rows shift right and end 7 pixels from the
		// edge; an off between 0 and radCorner leaves them in place.
		int off = (int)(w - (Math.max(distView.rcDataline.right, timeView.rcDataline.right) + radCorner));
		if (off < 0 || off > radCorner) {
			distView.offset(off, 0);
			timeView.offset(off, 0);
		}
		
		// Height is the bottom of the lower row plus two corner radii of padding.
		int sumHeight = (int)(timeView.rcDataline.bottom + radCorner * 2);

		collapsedHeight = sumHeight;
		return (int) collapsedHeight;
	}

	/**
	 * Fills the whole measured area with a rounded rectangle, using the selected gradient while
	 * the track is selected.
	 */
	protected void drawBackground(Canvas canvas) {
        rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if(mTrack != null && mTrack.isSelected())
            panelPaint.setShader(shaderSel);
        else
            panelPaint.setShader(shader);
		
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
		
	}
	
	public long getViewId(){
	    return viewId;
	}
	
	/**
	 * Both gradients run vertically from the UI colour, or its accent for a selected track, to
	 * opaque black at the measured height minus two corner radii. CLAMP keeps the area below that
	 * black. They depend on getMeasuredHeight, so this must run after setMeasuredDimension.
	 */
	protected void initColors(Resources res){

        Log.d(TAG, "create shader");
        kuler.setBase(clrUI);
        shader = null;
        shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner * 2, 
                        clrUI, 
                        0xFF000000, Shader.TileMode.CLAMP);
        panelPaint.setShader(shader);                
        shaderSel = null;
        shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner * 2, 
                        kuler.getAccent(), 
                        0xFF000000, Shader.TileMode.CLAMP);        
	    clrUnit = res.getColor(R.color.unit_color);
	    clrTimeStop = res.getColor(R.color.time_stop);
        clrTimeMove = res.getColor(R.color.time_moving);
        // A unit colour saved in the current profile overrides the resource colour; with no
        // preferences the resource colour stays.
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if(pref != null)
            clrUnit = pref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
    
        distView.clrUnit = clrUnit;
        timeView.clrUnit = clrUnit;

	}
	
	/**
	 * Must run before calculateGeometry, since it sets radCorner and the text sizes the rows are
	 * measured with. The corner radius is 7 device pixels, and the same value becomes the minimum
	 * gap for every ValueView.
	 */
	protected void initGraphics(Resources res) {
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));
		radCorner = 7 * onePix;

		if(expanding < 1.0f){
            valueTextSize = valueSizeBase  * expanding;
            titleTextSize = titleSizeBase  * expanding;
            dateTextSize = dateSizeBase * expanding;
            serviceTextSize = serviceSizeBase  * expanding;
	        
		}else{
            valueTextSize = valueSizeBase;
            titleTextSize = titleSizeBase;
            dateTextSize = dateSizeBase;
            serviceTextSize = serviceSizeBase;		    
		}
		
		panelPaint.setColor(0xFFFFFFFF);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2);

		navigatorPaint.setColor(clrUnit);
		navigatorPaint.setStyle(Paint.Style.FILL);
		
		// The bold typeface is created once and then reused by every overlay.
		if(mFace == null)
		    mFace = Typeface.create("sans", Typeface.BOLD);
		
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(0xFFCCCCCC);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextScaleX(0.9f);
		
		ValueView.minGap = (int) radCorner;
		
        distView.setBasicTextSize(valueTextSize);
		distView.sUnits = strDistanceUnits;
		distView.strTitle = strDistance;

		timeView.setBasicTextSize(valueTextSize);
        timeView.strTitle = strDuration;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
        // Resets to the unselected gradient; drawBackground switches to the selected one when
        // needed.
        panelPaint.setShader(shader);
		drawBackground(canvas);

		headerPaint.setColor(0xFFCCCCCC);
		headerPaint.setTextAlign(Paint.Align.RIGHT);

		if (mTrack != null)
		{   
		    // By default times use the main text colour and dates the secondary one.
		    int color1 = clrText;
		    int color2 = clrSecondText;
		    TrackParams stat = mTrack.getStat();
		    if(stat != null){
		        long start = stat.getStartTime();
		        long end = stat.getEndTime();
		        
		        // A missing start or end (0 or less) counts as now, so a trip still being recorded
		        // is compared against today.
		        if(start <= 0)
		            start = System.currentTimeMillis();
                if(end <= 0)
                    end = System.currentTimeMillis();
		        
		        Calendar calendarSt = Utils.getCalendar(start);
                Calendar calendarEn = Utils.getCalendar(end);
		        
		        // a trip spanning several days swaps the time and date colors
		        if(calendarSt.get(Calendar.YEAR) != calendarEn.get(Calendar.YEAR) 
		                || calendarSt.get(Calendar.DAY_OF_YEAR) != calendarEn.get(Calendar.DAY_OF_YEAR)){
		            color2 = clrText;
		            color1 = clrSecondText;
		        }
		    }
            distView.clrTime = color1;
            timeView.clrTime = color1;

            distView.clrText = clrText;
            timeView.clrText = clrText;
            
            distView.clrDate = color2;
            timeView.clrDate = color2;

	        distView.draw(canvas);
	        timeView.draw(canvas);
		}

	}

	/**
	 * The width is taken from the spec whatever its mode, and the height is computed from it
	 * rather than read from heightMeasureSpec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = calculateGeometry(measuredWidth);
		if(mTrack != null && mTrack.isSelected())
            measuredHeight = (int)openedHeight;

		setMeasuredDimension(measuredWidth, measuredHeight);

		// Runs after the size is set because the gradient length depends on the measured height.
		initColors(getResources());
	}
	
	int measuredWidth = 0;
	int measuredHeight = 0;

}
