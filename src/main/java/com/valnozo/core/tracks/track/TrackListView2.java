/*
 * Draws one track entry in a list as a custom Android view: a coloured title bar with the track
 * name and start date, two wide columns for distance and duration, and a narrow right column with
 * start and end times. Most paints, colours, unit labels and metrics live in static fields shared
 * by every instance, and only the view whose id is 0 updates them. The list index lives in a
 * ListSubviewBase2 helper. setItemIndex loads the track from TrackStore, shortens the title and
 * formats the date, and onMeasure lays out the header and the four ValueView blocks for a new
 * width. onDraw fetches the track again, copies its statistics into those blocks and paints them,
 * and lays a prompt over the row when the track is marked for delete or export.
 */
package com.valnozo.core.tracks.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.IListSubviewBase;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.util.Calendar;

/**
 * Implements IListSubviewBase by passing mark listeners, selection events and the item index
 * through to mListSubview. measuredWidth and measuredHeight stay fixed until onMeasure sees a
 * different non-zero width.
 */
public class TrackListView2 extends View implements IListSubviewBase {
	
	private static final String TAG = "TrackListView2";

	/**
	 * setTitle cuts longer titles to MAX_TITLE_LEN-3 characters plus an ellipsis, so the drawn
	 * title is at most 25 characters.
	 */
	private static final int MAX_TITLE_LEN = 25;
	
	/**
	 * These are base text sizes before scaling. calcTitleRect multiplies the title and date bases
	 * by expanding when the header does not fit.
	 */
	protected static final int titleSizeBase = 39;
	protected static final int serviceSizeBase = 18;
	protected static final int valueSizeBase = 60;
    protected static final int bigValueTextSizeBase = 72;
    protected static final int dateSizeBase = 28;
    
    /**
     * Gradients run from the UI colour, or from its accent for the selected one, down to black.
     * The view with id 0 rebuilds them in initColors for the current measured height.
     */
    protected static LinearGradient shader;
    protected static LinearGradient shaderSel;
    
    /**
     * detectOrientation sets this from the display metrics. It is true when the screen is not
     * wider than it is tall.
     */
    protected static boolean vertical = true;
    /**
     * updatePreferences copies this from PREF_24_CLOCK, and initGraphics hands it to beginView and
     * endView.
     */
    protected static boolean use24 = true;
    protected static int clrSecondText = 0xFFCCCCCC;
    protected static int clrText = 0xFFFFFFFF;
    protected static int clrUnit = 0xFFFFFFFF;
    protected static int clrTimeStop = 0xFFFFFFFF;
    protected static int clrTimeMove = 0xFFCCCCCC;
    
    /**
     * These paints are shared by every row. Whichever instance is built first creates them under
     * mAccess, and the view with id 0 later restyles them. Because every row draws with the same
     * objects, the draw methods set size, colour and alignment before they draw.
     */
    protected static Paint panelPaint;
    protected static Paint headerPaint;
    protected static Typeface mFace;
    /**
     * The corner radius doubles as the padding unit. It stays 1 until initGraphics sets it to
     * seven times onePix and sets strokeW to two thirds of that.
     */
    protected static float radCorner = 1;
    protected static float strokeW = 1;
    protected static float onePix = 1;
    /**
     * Counts the views constructed so far. Building the view with id 0 resets it, so the count
     * starts again from that view.
     */
    protected static int mCounter = 0;
	protected static int mSpeedUnits;
	protected static int mDistUnits;
	/**
	 * Scales speed for display. updatePreferences chooses it together with strSpeedUnits.
	 */
	protected static double mSpeedCoeff;
	/**
	 * Scales the raw track distance for display. updatePreferences chooses it together with
	 * strDistanceUnits.
	 */
	protected static double distCoeff = 0.001;
	protected static int coordFormat;
	protected static String strSpeedUnits = "km/h";
	protected static String strDistanceUnits = "km";
	
	/**
	 * These labels and prompts are defaults. When the view with id 0 runs updatePreferences, they
	 * are replaced with localized resource strings.
	 */
	protected static String strDistance = "DISTANCE";
    protected static String strDuration = "TIME";
    protected static String strFromTime = "FROM";
    protected static String strToTime = "TO";
    protected static String strLocation = "LOC";
    protected static String strDelPrompt = "This track marked for delete. For undo, press UNDO button.";
    protected static String strExportPrompt = "This track marked for export. For undo, press UNDO button.";
	
    /**
     * Lock that guards the one-time creation of the shared paints in the constructor.
     */
    protected static Object mAccess = new Object();
    
    /**
     * Base UI colour. updatePreferences reads it from PREF_BASE_UI_COLOR and passes it through
     * Utils.reduceColorVal before use.
     */
    protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
    protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
    /**
     * Colour helper based on clrUI. initColors takes its accent for the selected gradient.
     */
    protected static Kuler kuler = new Kuler();
    
    protected int currStyle = 0;

    // view parameters
	protected int bigValueTextSize = bigValueTextSizeBase;
	protected float valueTextSize = valueSizeBase;
    protected float serviceTextSize = serviceSizeBase;
	protected int fractionOffset = 0;
    protected float titleTextSize = titleSizeBase;
    protected float dateTextSize = dateSizeBase;
    /**
     * Scale factor left by the last calcTitleRect call: 1 when the title and date fit, below 1
     * when they were shrunk.
     */
    protected float expanding = 1;

    
    protected Context mContext = null;
    protected String strTitle = "---";
    protected String strDate = "---";
    /**
     * Only the view with id 0 reads this from PREF_HAPTIC_FEEDBACK; every other instance keeps the
     * default true.
     */
    protected boolean isTouchFeedback = true;
    
	/**
	 * calculateGeometry lays out these four value blocks. Distance and duration become two wide
	 * columns on the left, and the begin and end times stack in the narrower right column.
	 */
	private final ValueView distView = new ValueView("DISTANCE", 6);
	private final ValueView timeView = new ValueView("TIME", 5);
	private final ValueView beginView = new ValueView("BEGIN", 0, 0);
	private final ValueView endView = new ValueView("END", 0, 0); 

    /**
     * Full, uncut track name. onDraw compares it with the track's current name to tell whether the
     * title must be reset and remeasured.
     */
    private String strTitleOriginal = "";
    /**
     * After calcTitleRect, rcTitleText and rcDateText hold the text boxes and rcTitle holds the
     * filled header bar, all in view coordinates.
     */
    private Rect rcTitleText = new Rect();
    private Rect rcDateText = new Rect();
    private Rect rcTitle = new Rect();
    
    /**
     * onDraw refreshes this from the track on every draw. A selected track draws its frame and
     * header bar at alpha 255, the others at 128.
     */
    private boolean isSelected = false;
    
    protected RectF rcView = new RectF();

    /**
     * Last accepted width and the height calculateGeometry gave for it. onMeasure reports these
     * even when the width spec is 0.
     */
    int measuredWidth = 0;
    int measuredHeight = 0;
    
    float viewHeight;
    
    /**
     * Holds the list index and the mark listeners for this row.
     */
    private ListSubviewBase2 mListSubview;
    private long viewId;
	
	/**
	 * Creates the shared paints once and records the id. It ends with updatePreferences so that
	 * labels, colours and text sizes are set before the first measure.
	 */
	public TrackListView2(Context context, long viewId) {
		
		super(context);
		mListSubview = new ListSubviewBase2(this); 
		mContext = context;
		synchronized (mAccess) {
		    if (panelPaint == null) {
		        panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		        
		        // Bold sans typeface shared by all header text. initGraphics creates it again if
		        // it is still null.
		        mFace = Typeface.create("sans", Typeface.BOLD);
		        
		        kuler.setBase(clrUI);
		        kuler.setRule(7);
		        kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
		    }
		}

		
        this.viewId = viewId;
        
		if (getViewId() == 0)
		    mCounter = 0; // the first view resets the counter
		mCounter++;
		
       	// Centre the titles of the two wide columns.
       	distView.titleAlign = Paint.Align.CENTER;
    	timeView.titleAlign = Paint.Align.CENTER;

    	// Must run after viewId is set, because updatePreferences uses the id to decide whether to
    	// update the shared state.
    	updatePreferences();
	}
	
    // init current orientation state
    private void detectOrientation(Context context) {
        // call once on only one view
        if (!isGroupOpPossible(cntOrientation)) return;
        
        // Compares the pixel size of the default display. For example, 1920 by 1080 sets vertical
        // to false.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels > dm.heightPixels)
            vertical = false;
        else
            vertical = true;
    }

	/**
	 * Keeps the full name in strTitleOriginal and a shortened copy for drawing. A 30-character
	 * name becomes its first 22 characters plus "...", 25 characters in total.
	 */
	private void setTitle(String title) {
		strTitle = new String(title);
		strTitleOriginal = new String(title);
	    int n = strTitle.length();
	    if (n > MAX_TITLE_LEN)
	        strTitle = strTitle.substring(0, MAX_TITLE_LEN-3) + "...";
	}

	@Override
	public void addMarkListener(IItemMarkListener listener) {
		mListSubview.addMarkListener(listener);
	}
	
    /**
     * Lays out the header in four steps. It measures the title at base size and a digit sample for
     * the date, shrinks both sizes if they do not fit fullWidth, places the date box right of the
     * title at the title's height, then shifts everything by left and top. Example: fullWidth 300,
     * a title 250 wide, hoffs 3 and a date 100 wide give totWidth 356, so expanding is
     * 300/(356+6.6)≈0.83, the title size ≈32.3 and the date size ≈23.2.
     */
    protected void calcTitleRect(int fullWidth, int left, int top, int hoffs) {

    	// 1. Calculate space for the title and data
        rcTitleText.set(0, 0, 1, 1);
        headerPaint.setTextSize(titleSizeBase);
    	String str = strTitle;
    	// A null title is measured as a sample of digit glyphs, so the header still gets a width
    	// and height.
    	if (str == null)
    	    str = "8888-88-88-888888";
    	headerPaint.getTextBounds(str, 0, str.length(), rcTitleText);
    	// getTextBounds returns a box relative to the baseline, so offsetTo moves it to the origin
    	// before its width is added up.
    	rcTitleText.offsetTo(0, 0);

        rcDateText.set(0, 0, 1, 1);
        headerPaint.setTextSize(dateTextSize);
    	String sample = "888888888888888888888888"; // set one
    	headerPaint.getTextBounds(sample, 0, sample.length(), rcDateText);
    	rcDateText.offsetTo(0, 0);
    	
    	// 2. If we do not have enough space reduce text size
    	float totWidth = rcTitleText.width() + hoffs*2 + rcDateText.width();
    	if (fullWidth < totWidth) {
    	    expanding = fullWidth/(totWidth + 2.2f*hoffs);
    	    titleTextSize = expanding * titleSizeBase; 
            dateTextSize = expanding * dateSizeBase;
            
            headerPaint.setTextSize(titleTextSize);
            headerPaint.getTextBounds(str, 0, str.length(), rcTitleText);
        } else {
    	    expanding = 1.0f;
    	    titleTextSize = titleSizeBase; 
            dateTextSize = dateSizeBase;
        }
            	
    	
        // 3. Set coordinates for the text and background   
    	rcTitleText.offsetTo(hoffs, hoffs);
    	
    	// The date box is measured again at the final date size, using the first 25 characters of
    	// a longer sample. Its bottom is then forced to match the title's, so both texts share a
    	// baseline.
    	headerPaint.setTextSize(dateTextSize);
        sample = "888888888888888888888888888888888"; // set one
        headerPaint.getTextBounds(sample, 0, 25, rcDateText);
    	rcDateText.offsetTo(rcTitleText.right + 2*hoffs, rcTitleText.top);
    	rcDateText.bottom = rcDateText.top + rcTitleText.height();
    	
    	// 4. prepare full background rect and shift everything into proper place
    	rcTitle.set(0, 0, fullWidth, rcTitleText.bottom+hoffs);
    	rcTitle.offset(left, top);
    	
    	rcTitleText.offset(left, top);
    	rcDateText.offset(left, top);
    	
    }
    
    /**
     * Returns the view height for a width, or 0 for a non-positive width. The title bar comes
     * first, then begin and end stack in a right column 0.9 of a third wide. Distance and duration
     * become two third-wide columns as tall as begin plus end. Example: width 1000 and radCorner 7
     * give viewWidth 986, thirdWidth ≈328.7, sideWidth ≈295.8 and sideLeft 697, with distance at x
     * 7 and duration at x 335.
     */
    protected int calculateGeometry(int width) {
    	if (width <= 0) return 0;
    	
    	int viewWidth = (int)(width - 2.0f*radCorner);
    	
    	calcTitleRect(viewWidth, (int)radCorner, (int)radCorner, (int)(radCorner/2.0f));
    	
    	// Both time blocks get the longer of the two titles as strLongestTitle, so they are sized
    	// against the same label. On a tie, endView's title is used.
    	if (beginView.strTitle.length() > endView.strTitle.length()) {
			beginView.strLongestTitle = beginView.strTitle;
			endView.strLongestTitle = beginView.strTitle;
		} else {
			beginView.strLongestTitle = endView.strTitle;
			endView.strLongestTitle = endView.strTitle;
		}
		
		// calculate size of side columns
		float thirdWidth = (float)viewWidth/3.0f;
		float sideWidth = 0.9f*thirdWidth;
		int sideLeft = (int)(viewWidth - sideWidth + radCorner);
		int sideTop = (int)(rcTitle.bottom + radCorner);
		beginView.calcGeometry((int)(sideWidth - radCorner/2.0f), sideLeft, sideTop);
    	
    	// endView sits directly below beginView's data line, so beginView must be laid out first.
    	int endTop = (int)(beginView.rcDataline.bottom + radCorner);
    	endView.calcGeometry((int)(sideWidth - radCorner/2.0f), sideLeft, endTop);

    	int mainHeight = endView.rcDataline.bottom - beginView.rcDataline.top;
		distView.calcGeometry((int)(thirdWidth - radCorner/2.0f),
				mainHeight,  
				(int)(radCorner),
				sideTop);

		// calculate time location
		timeView.calcGeometry((int)(thirdWidth - radCorner/2.0f),
				mainHeight, 
				(int)(radCorner+thirdWidth),
				sideTop);

		viewHeight = (int)(endView.rcDataline.bottom + 2.0f*radCorner);
		
		return (int)viewHeight;
    	
	}
	
    /**
     * Clears the whole view to black, then draws the frame in the UI colour at alpha 128, or 255
     * when selected. The frame is two top corner arcs, a top line and two side lines down to the
     * bottom; no bottom line is drawn.
     */
    protected void drawBackground(Canvas canvas) {
    	int clr = clrUI;
    	
    	int alpha = 128; // if selected use original color
    	if (isSelected) alpha = 255;
        // The shader is cleared first because initColors may have left a gradient on panelPaint,
        // and a shader replaces the plain paint colour.
        panelPaint.setShader(null);
        panelPaint.setColor(Color.BLACK);
        panelPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);
        
        panelPaint.setColor(clr);
        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(strokeW);
        panelPaint.setAlpha(alpha);
        RectF rect = new RectF();
        // Each arc box is 2·radCorner square and starts strokeW below the top edge. The left box
        // starts at strokeW and the right box ends at the right edge.
        rect.set(strokeW, strokeW, 2.0f*radCorner, 2.0f*radCorner);
        canvas.drawArc(rect, 180, 90, false, panelPaint);
        rect.offsetTo(measuredWidth - 2.0f*radCorner, strokeW);
        canvas.drawArc(rect, 270, 90, false, panelPaint);
        float hr = radCorner + strokeW/2.0f;
        canvas.drawLine(hr, strokeW, measuredWidth-hr, strokeW, panelPaint);
        canvas.drawLine(strokeW, hr, strokeW, measuredHeight, panelPaint);
        canvas.drawLine(measuredWidth-strokeW, hr, measuredWidth-strokeW, measuredHeight, panelPaint);
    }
    
    /**
     * Draws the date at the left edge and bottom of rcDateText in the secondary colour, or "---"
     * when no date is set.
     */
    protected void drawDate(Canvas canvas) {

    	headerPaint.setTextSize(dateTextSize);
		headerPaint.setTextAlign(Paint.Align.LEFT);
		
		headerPaint.setColor(clrSecondText);
		if (strDate == null)
			canvas.drawText("---", rcDateText.left, rcDateText.bottom, headerPaint);
		else
			canvas.drawText(strDate, rcDateText.left, rcDateText.bottom, headerPaint);

    	
    }

    /**
     * Covers the whole view with promptColor, then draws name in slightly larger, shadowed title
     * text, centred and wrapped to 90% of the width. The shadow layer is removed afterwards
     * because every other row shares headerPaint.
     */
    protected void drawPrompt(Canvas canvas, String name, int promptColor) {
    	headerPaint.setColor(promptColor);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);
		headerPaint.setColor(clrText);
		headerPaint.setShadowLayer(titleTextSize/4, 0, 0, Color.BLACK);
		headerPaint.setTextSize(titleTextSize*1.15f);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		
		Utils.drawMultilineText(canvas, measuredWidth/2, measuredHeight/2, (int)(measuredWidth*0.9), name, headerPaint);
		
		headerPaint.setShadowLayer(0, 0, 0, Color.BLACK);
    }

    /**
     * Fills the header bar in the UI colour at alpha 128, or 255 when selected. It then draws the
     * title at the left or right edge of rcTitleText, as align chooses, and finally the date.
     */
    protected void drawTitle(Canvas canvas, Paint.Align align) {

    	headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(align);
		headerPaint.setColor(clrUI);
		int alpha = 128; // if selected use original color
    	if (isSelected) alpha = 255;
		headerPaint.setAlpha(alpha);
		canvas.drawRect(rcTitle, headerPaint);
		// setColor also replaces the alpha, so the text uses clrText's own alpha rather than the
		// bar's.
		headerPaint.setColor(clrText);
		if (align == Paint.Align.RIGHT) {
    		if (strTitle == null)
    			canvas.drawText("---", rcTitleText.right, rcTitleText.bottom, headerPaint);
    		else
    			canvas.drawText(strTitle, rcTitleText.right, rcTitleText.bottom, headerPaint);    			
    	} else {
    		if (strTitle == null)
    			canvas.drawText("---", rcTitleText.left, rcTitleText.bottom, headerPaint);
    		else
    			canvas.drawText(strTitle, rcTitleText.left, rcTitleText.bottom, headerPaint);    			
    	}
		
		drawDate(canvas);
    	
    }
	
	@Override
	public void fireFileSelectedEvent(int action, boolean isMarked, long itemIndex) {
		mListSubview.fireFileSelectedEvent(action, isMarked, itemIndex);
	}

	@Override
	public int getItemIndex() {
		return mListSubview.getItemIndex();
	}

	@Override
	public View getView() {
		return this;
	}
	
    public long getViewId() {
        return viewId;
    }	
	
	/**
	 * On the view with id 0, rebuilds both gradients and reloads the unit and time colours from
	 * resources. Every view then copies clrUnit into its four value blocks. The gradient height
	 * comes from getMeasuredHeight, which is why onMeasure calls this again once the height is
	 * known.
	 */
	protected void initColors(Resources res) {
    	if (isGroupOpPossible(cntColor)) {
	        kuler.setBase(clrUI);
	        shader = null;
	        shader = new LinearGradient(0, 0, 0, getMeasuredHeight()-2.0f*radCorner, clrUI, Color.BLACK, Shader.TileMode.CLAMP);
	        panelPaint.setShader(shader);
	        
	        shaderSel = null;
	        int clr = kuler.getAccent();
	        shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight()-2.0f*radCorner, clr, Color.BLACK, Shader.TileMode.CLAMP);

	        clrUnit = res.getColor(R.color.unit_color);
	        clrTimeStop = res.getColor(R.color.time_stop);
	        clrTimeMove = res.getColor(R.color.time_moving);
    	}
        distView.clrUnit = clrUnit;
        beginView.clrUnit = clrUnit;
        endView.clrUnit = clrUnit;
        timeView.clrUnit = clrUnit;
	}
	
	/**
	 * On the view with id 0, derives the corner radius and stroke from the one-pixel dimension,
	 * resets text sizes to their bases and styles the shared paints. Every view then sets text
	 * sizes, labels and 24-hour mode on its own value blocks.
	 */
	protected void initGraphics(Resources res) {

    	if (isGroupOpPossible(cntGraphics)) {

	    	// init metrics
    		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));
    		// Example: onePix 2 gives radCorner 14, strokeW about 9.3 and a ValueView.minGap of
    		// 14.
    		radCorner = 7*onePix;
    		strokeW = radCorner/1.5f;
    		valueTextSize = valueSizeBase;
    		titleTextSize = titleSizeBase;
    		dateTextSize = dateSizeBase;
    		serviceTextSize = serviceSizeBase;
	    	
	    	panelPaint.setColor(0xFFFFFFFF);
	        panelPaint.setStyle(Paint.Style.FILL);
	        panelPaint.setStrokeWidth(2);
	        if (mFace == null)
	        	mFace = Typeface.create("sans", Typeface.BOLD);
	        
	        headerPaint.setTypeface(mFace);
	        headerPaint.setStyle(Paint.Style.FILL);
	        headerPaint.setColor(Color.LTGRAY);
	        headerPaint.setTextAlign(Paint.Align.CENTER);
	        
	        // Header text is narrowed to 90% of its normal width so longer titles fit.
	        headerPaint.setTextScaleX(0.9f);
	        
	        ValueView.minGap = (int)radCorner;
    	}
		distView.setBasicTextSize(bigValueTextSize);
		timeView.setBasicTextSize(bigValueTextSize);
	
		beginView.setBasicTextSize(valueTextSize);
		endView.setBasicTextSize(valueTextSize);
		
		// Set labels
		distView.sUnits = strDistanceUnits;
		distView.strTitle = strDistance;
		distView.inlineTitle = false;
		
		beginView.strTitle = strFromTime;
		beginView.use24 = use24;
	
		endView.strTitle = strToTime;
		endView.use24 = use24;
	
		timeView.strTitle = strDuration;
		timeView.inlineTitle = false;
		
	}
	
	/**
	 * One token for each shared update step: orientation, colours, graphics, geometry and
	 * preferences.
	 */
	static RefInt cntOrientation = new RefInt();
	static RefInt cntColor = new RefInt();
	static RefInt cntGraphics = new RefInt();
	static RefInt cntGeometry = new RefInt();
	static RefInt cntPref = new RefInt();

	/**
	 * Shared (static) state is updated only by the first view, the one with id 0.
	 */
    synchronized boolean isGroupOpPossible(RefInt refInt) {

    	if(getViewId() == 0)
    		return true;
    	else
    		return false;

    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	// The track is looked up again on every draw, so a change in the store shows on the next
    	// repaint. Nothing is drawn when the index has no track.
    	Track track = TrackStore.getTrack(mListSubview.getItemIndex());
    	if (track == null) return;
    	isSelected = track.isSelected();
    	String title = track.getName();
    	// A renamed track is detected by comparing against the full original name rather than the
    	// cut one. The header is then remeasured at the current width.
    	if ( !title.contentEquals(strTitleOriginal) ) {
    		setTitle(track.getName());
    		int viewWidth = (int)(measuredWidth - 2.0f*radCorner);
        	calcTitleRect(viewWidth, (int)radCorner, (int)radCorner, (int)(radCorner/2.0f));
        	
    	}

    	// Order matters here. The background clears the view to black, the header and value blocks
    	// go on top, and a delete or export prompt covers everything last.
    	drawBackground(canvas);
    	
    	// draw header
    	drawTitle(canvas, Paint.Align.LEFT);

   		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Paint.Align.RIGHT);

    	// Draw statistics
	    if (track != null) {
			int clrMain = clrText;
			int clrAlt = clrSecondText;
			TrackParams params = track.getStat();
				
			// swap main and alternate colors when the track spans more than one day
			if (params != null) {
					
				// Refreshes the value blocks from the track's statistics before they are drawn.
				updateTrackStatus();
				
				long timeUtc = params.getStartTime();
				long timeLast = params.getEndTime();
					
				// A missing start or end time counts as now, so an unfinished track compares its
				// start day with the current day.
				if (timeUtc <= 0) timeUtc = System.currentTimeMillis();
				if (timeLast <= 0) timeLast = System.currentTimeMillis();
					
				Calendar calPrev = Utils.getCalendar(timeUtc);
				Calendar calCur = Utils.getCalendar(timeLast);
				// check if dates equals
				if (calPrev.get(Calendar.YEAR) != calCur.get(Calendar.YEAR) || 
					calPrev.get(Calendar.DAY_OF_YEAR) != calCur.get(Calendar.DAY_OF_YEAR)) {
					clrMain = clrSecondText;
					clrAlt = clrText;
				} else {
					clrMain = clrText;
					clrAlt = clrSecondText;
				}
			}

	    	// clrTime gets the main colour, clrDate the alternate, and clrText always gets
	    	// clrText. All four blocks receive the same values.
	    	distView.clrTime = clrMain;
	    	beginView.clrTime = clrMain;
	    	endView.clrTime = clrMain;
	    	timeView.clrTime = clrMain;

	    	distView.clrText = clrText;
	    	beginView.clrText = clrText;
	    	endView.clrText = clrText;
	    	timeView.clrText = clrText;

	    	distView.clrDate = clrAlt;
	    	beginView.clrDate = clrAlt;
	    	endView.clrDate = clrAlt;
	    	timeView.clrDate = clrAlt;
	    	
			distView.draw(canvas);
			beginView.draw(canvas);
			endView.draw(canvas);
			timeView.draw(canvas);
			
			// Delete takes precedence over export. The delete prompt is a translucent black layer,
			// and the export prompt is a darkened, partly transparent UI colour.
			if (track.deleted)
				drawPrompt(canvas, strDelPrompt, Color.argb(160, 0, 0, 0));
			else if (track.exporting)
				drawPrompt(canvas, strExportPrompt, Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f));
	    }

		
    }
	
	/**
	 * Only a new non-zero width triggers orientation detection, layout and colour setup; otherwise
	 * the stored size is reported again. The height is always what calculateGeometry returned,
	 * whatever the height spec asks for.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		if (width != 0 && width != measuredWidth) {
			// recalculate only when the width actually changes

			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

			// detect orientation
			detectOrientation(mContext);
	    	// calculate layout
			measuredHeight = calculateGeometry(measuredWidth);
			
			initColors(getResources());
		}
    	setMeasuredDimension(measuredWidth, measuredHeight);
		
	}

	@Override
	public void removeMarkListener(IItemMarkListener listener) {
		mListSubview.removeMarkListener(listener);
	}

	/**
	 * Stores the index. For an existing track it sets the title, remeasures the header only if the
	 * view already has a width, formats the start date and copies the statistics. For a missing
	 * track the title and date keep their old values. It always ends with invalidate.
	 */
	@Override
	public void setItemIndex(int index) {
		mListSubview.setItemIndex(index);
		Track track = TrackStore.getTrack(index);
		if (track != null) {
			setTitle(track.getName());
			if (measuredWidth > 0) {
				int viewWidth = (int)(measuredWidth - 2.0f*radCorner);
				calcTitleRect(viewWidth, (int)radCorner, (int)radCorner, (int)(radCorner/2.0f));
			}
			if (track.getStat() != null) {
				Calendar calendar = Utils.getCalendar(track.getStat().getStartTime());
				java.text.DateFormat dateformat = DateFormat.getMediumDateFormat(mContext);

				// The date reads as the locale's medium date format, a comma, then the full
				// weekday name produced by %tA.
				strDate = dateformat.format(calendar.getTime()) + ", " + 
						 String.format("%tA", calendar); // day of week
			} else {
				strDate = null;
			}
			updateTrackStatus();
		}
        invalidate(); // schedule to repaint view
	}
	
    /**
     * Forces a repaint. The drawn highlight follows track.isSelected() in onDraw, not this flag.
     */
    @Override
    public void setSelected(boolean selected) {
    	super.setSelected(selected);
        this.invalidate();
    }
    
    /**
     * On the view with id 0, reads haptic, coordinate, unit, colour and clock settings from the
     * current profile and reloads the label strings. Every view then reapplies colours and
     * graphics. Unit and format settings are stored as strings and parsed with Integer.parseInt,
     * so a non-numeric value throws NumberFormatException.
     */
    public void updatePreferences() {

		Resources res = getResources();
		
	    if (isGroupOpPossible(cntPref)) {
	    	
	    	SharedPreferences syncPreferences = ProfileManager.getCurrentSharedPreferences(mContext);
	    	if (syncPreferences != null) {
	    		isTouchFeedback = syncPreferences.getBoolean("PREF_HAPTIC_FEEDBACK", true);
	    	} 
			
	    	SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
	    	
	    	if (settings != null) {
	            coordFormat = Integer.parseInt(settings.getString("PREF_COORDINATES_FORMAT", "0"));
	            // update distance units coefficient
	            mDistUnits = Integer.parseInt(settings.getString("PREF_DISTANCE_UNITS", "1"));
	            // 0.001 with the km label and 0.000621 with both mile labels match metres to
	            // kilometres and to miles; 0.00054 matches metres to nautical miles. The default
	            // string "1" selects miles, and any unknown value falls back to kilometres.
	            switch (mDistUnits) {

	            case 1:
	            		strDistanceUnits =  res.getString(R.string.dist_units_miles_f);
	            		distCoeff = 0.000621;
	            		break;
	            		
	            case 2:
	            		strDistanceUnits =  res.getString(R.string.dist_units_miles_y);
	            		distCoeff = 0.000621;
	            		break;
	            		
	            case 3:
	            		strDistanceUnits =  res.getString(R.string.dist_units_naval);
	            		distCoeff = 0.00054;
	            		break;
	            		
	            default:
	            		strDistanceUnits = res.getString(R.string.dist_units_km);
	            		distCoeff = 0.001;
	            		break;
	            }
	            
	            // update speed units coefficient
	            int curSpeedUnits = mSpeedUnits;
	            mSpeedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
	            
	            // 2.236936, 1.943844 and 3.6 match metres per second to miles per hour, knots and
	            // km/h. The default "1" selects miles per hour, and any unknown value falls back
	            // to km/h.
	            switch (mSpeedUnits) {
	            case 1:
	            		strSpeedUnits =  res.getString(R.string.speed_units_ml);
	            		mSpeedCoeff = 2.236936;
	            		break;
	            case 2:
	            		strSpeedUnits =  res.getString(R.string.speed_units_knots);
	            		mSpeedCoeff = 1.943844;
	            		break;
	            default: 
	            		strSpeedUnits =  res.getString(R.string.speed_units_km);
	            		mSpeedCoeff = 3.6;
	            		break;
	            }
	            
	            // update UI color
	            clrUI = settings.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR); 
	            // The stored colour goes through reduceColorVal with 0.2 before it becomes the UI
	            // colour and the kuler base.
	            clrUI = Utils.reduceColorVal(clrUI, 0.2f);
	            kuler.setBase(clrUI);

	            use24 = settings.getBoolean("PREF_24_CLOCK", false);
	    	} // end if (settings != null)

		    // update text titles
	        strFromTime = res.getString(R.string.trip_from);
	        strToTime = res.getString(R.string.trip_to);
	        strDistance = res.getString(R.string.trip_dist_long);
	        strDuration = res.getString(R.string.trip_location_time);
	        strLocation = res.getString(R.string.trip_location_loc);
	        strDelPrompt = res.getString(R.string.trip_track_delete_track);
	        strExportPrompt = res.getString(R.string.trip_track_export_track);
	    }
	    
	    // initColors runs before initGraphics. Both run on every instance so that each view's
	    // value blocks pick up the shared values.
	    initColors(res);
	        
	    initGraphics(res);
	    
    }


    /**
     * Copies the statistics of the current track into the value views.
     */
    protected void updateTrackStatus() {

    	Track track = TrackStore.getTrack(mListSubview.getItemIndex());
    	if (track == null) return;
        
        TrackParams tStat = track.getStat();
        
        if(tStat != null) {
        	// Distance is scaled by distCoeff for the chosen unit, while the duration and the
        	// start and end times are copied unchanged. Without statistics the blocks keep their
        	// previous values.
        	distView.mDistance = tStat.getDistance()*distCoeff;
            timeView.mTime = tStat.getDuration();
        	
        	beginView.mTime = tStat.getStartTime();
        	endView.mTime = tStat.getEndTime();
        }
        
    }
    
	/**
	 * Mutable int holder used as a token for isGroupOpPossible.
	 */
	public static class RefInt {
		public int val = 0;
	}
	
}
