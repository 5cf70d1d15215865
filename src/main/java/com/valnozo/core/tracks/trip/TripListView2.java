/*
 * Draws one trip as a list row: a title band with the trip's start date and a shortened note, a
 * framed panel, distance and duration cells across the left two thirds, and begin and end time
 * lines stacked in the right third, with an optional full-row overlay for trips marked for
 * deletion or export. Paints, colors, unit strings and conversion factors are static and shared by
 * every row, and only the row built with id 0 loads preferences and resources into them. Each row
 * keeps its own subviews and rects. The constructor applies preferences, onMeasure lays out
 * geometry when the width changes, setItemIndex binds a trip from TripStore, and onDraw reads that
 * trip again on every pass.
 */
package com.valnozo.core.tracks.trip;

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
import android.util.Log;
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

import java.util.Calendar;

public class TripListView2 extends View implements IListSubviewBase {
    protected static String strLocation = "LOC";
    private static final String TAG = "TripListView2";
    private static final int MAX_NOTE_LEN = 25;

    protected static final int dateSizeBase = 28;
    protected static final int titleSizeBase = 39;

    protected static final int valueSizeBase = 60;
    protected static final int bigValueTextSizeBase = 72;
    protected static final int serviceSizeBase = 18; // units, time-units
    protected static float onePix = 1.0f;
    protected static float strokeW = onePix;
    protected static float radCorner = 1f;
    protected static boolean use24 = true;
    
    /**
     * Lock held while the first constructor creates the shared paints and typeface and configures
     * kuler, so two constructors running at once do not both create them.
     */
    protected static Object mAccess = new Object();
    protected static String strDistance = "DISTANCE";
    protected static String strFromTime = "FROM";
    protected static String strToTime = "TO";
    protected static String strDuration = "TIME";

    protected static String strSpeedUnits = "km/h";
    protected static String strDistanceUnits = "km";
    protected static String strDelPrompt = "This track marked for delete. For undo, press UNDO button.";
    protected static String strExportPrompt = "This track marked for export. For undo, press UNDO button.";

    protected static boolean vertical = true;

    protected static int mSpeedUnits;
    protected static int mDistUnits;
    protected static int coordFormat = 0;

    /**
     * Counts rows built since the last row with id 0; the constructor resets it when viewId is 0
     * and then increments it for every row.
     */
    protected static int mCounter = 0;
    protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
    protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;

    protected static int clrText = Color.WHITE;
    protected static int clrSecondText = Color.LTGRAY;
    protected static int clrUnit = Color.WHITE;

    protected static int clrTimeMove = Color.LTGRAY;
    protected static int clrTimeStop = Color.WHITE;
    
    protected static Kuler kuler = new Kuler();

    protected static LinearGradient shader = null;
    protected static LinearGradient shaderSel = null;
    protected int currStyle = 0;

    protected static Typeface mFace;

    protected static Paint panelPaint;
    protected static Paint headerPaint;

    protected int bigValueTextSize = bigValueTextSizeBase;
    protected float valueTextSize = valueSizeBase;
    protected float serviceTextSize = serviceSizeBase;
    protected int fractionOffset = 0;
    
    protected float titleTextSize = titleSizeBase;
    protected float dateTextSize = dateSizeBase;
    /**
     * Multiplier that turns a raw trip distance into the chosen display unit; 0.001 gives
     * kilometres, so 10000 becomes 10.0.
     */
    protected static double distCoeff = 0.001;
    protected static double mSpeedCoeff;

    /**
     * Factor that calcTitleRect applies to the title and note text sizes when they do not fit the
     * available width; it is 1.0 when they fit.
     */
    protected float expanding = 1.0f;
    protected Context mContext = null;
    /**
     * One holder per kind of shared refresh (orientation, colors, graphics, geometry,
     * preferences), each passed to isGroupOpPossible.
     */
    static RefInt cntOrientation = new RefInt();
    static RefInt cntColor = new RefInt();
    static RefInt cntGraphics = new RefInt();
    static RefInt cntGeometry = new RefInt();
    static RefInt cntPref = new RefInt();
    protected String strTitle = "---";
    protected String mStrNote = "---";
    protected boolean isTouchFeedback = true;


    float viewHeight;

    // subviews
    private final ValueView distView = new ValueView("DISTANCE", 6);
    private final ValueView timeView = new ValueView("TIME", 5);
    private final ValueView beginView = new ValueView("BEGIN", 0, 0);
    private final ValueView endView = new ValueView("END", 0, 0);

    /**
     * Full note text before truncation; onDraw compares the trip name against it to decide whether
     * the note and header layout must be rebuilt.
     */
    private String strNoteOriginal = "";
    private Rect rcTitleText = new Rect();
    private Rect rcNoteText = new Rect();
    private Rect rcTitle = new Rect();
    private boolean isSelected = false;
    
    protected RectF rcView = new RectF();

    /**
     * Size chosen by the last onMeasure. Drawing uses these values rather than getWidth and
     * getHeight, and they stay 0 until a non-zero width arrives.
     */
    int measuredWidth = 0;
    int measuredHeight = 0;
    
    private ListSubviewBase2 mListSubview;
    private long viewId; // may be used for group operations (ex. on preference change)

    /**
     * Creates the shared paints on first use under mAccess, then applies preferences. For the row
     * with id 0 this also reloads the shared units, colors and labels before the per-row text
     * sizes and titles are copied into the subviews.
     */
    public TripListView2(Context context, long vid) {
        super(context);
        this.mContext = context;
        mListSubview = new ListSubviewBase2(this);

        synchronized (mAccess) {
            if (panelPaint == null) {
                panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                mFace = Typeface.create("sans", Typeface.BOLD);

                kuler.setBase(clrUI);
                kuler.setRule(7);
                kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
            }
        }

        viewId = vid;
        if (viewId == 0)
            mCounter = 0;

        mCounter++;
        
        distView.titleAlign = Paint.Align.CENTER;
        timeView.titleAlign = Paint.Align.CENTER;
        
        updatePreferences();
    }
    
    
    /**
     * Sets the shared vertical flag from the default display's pixel size: it is true when height
     * is at least width. Only the id-0 row does this; other rows return at once.
     */
    private void detectOrientation(Context context) {
        if (!isGroupOpPossible(cntOrientation))
            return;

        DisplayMetrics dim = new DisplayMetrics();
        WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWinMgr.getDefaultDisplay().getMetrics(dim);

        if (dim.widthPixels > dim.heightPixels) {
            vertical = false;
        } else {
            vertical = true;
        }
    }
    
    /**
     * Keeps the full note for change detection, plus a display copy cut to MAX_NOTE_LEN. A
     * 30-character note becomes its first 22 characters plus "...", 25 in all, while a note of 25
     * characters or fewer is shown unchanged.
     */
    private void setNote(String note) {
        mStrNote = new String(note);
        strNoteOriginal = new String(note);
        if(mStrNote.length() > MAX_NOTE_LEN) {
            mStrNote = mStrNote.substring(0, MAX_NOTE_LEN - 3);
            mStrNote += "...";
        }
    }
    
    @Override
    public void addMarkListener(IItemMarkListener l) {
        mListSubview.addMarkListener(l);
    }

    /**
     * Lays out the header band for the given width, then shifts all three rects by leftShift and
     * topShift. The title is measured at its base size and the note at the current date size, with
     * 24 eights used for a null string. If title plus note plus two borders exceeds the width,
     * both sizes are scaled by width over that sum plus 2.2 borders. For example, width 400, title
     * 300, note 150 and border 3 give 456, which is over 400, so the factor is 400/462.6, about
     * 0.865, and the title size drops from 39 to about 33.7.
     */
    protected void calcTitleRect(int width, int leftShift, int topShift, int border) {
        rcTitleText.set(0, 0, 1, 1);
        headerPaint.setTextSize(titleSizeBase);
        String str = (strTitle == null) ? "888888888888888888888888" : strTitle;
        headerPaint.getTextBounds(str, 0, str.length(), rcTitleText);
        rcTitleText.offsetTo(0, 0);

        rcNoteText.set(0, 0, 1, 1);
        String note = (mStrNote == null) ? "888888888888888888888888" : mStrNote;
        headerPaint.setTextSize(dateTextSize);
        headerPaint.getTextBounds(note, 0, note.length(), rcNoteText);
        rcNoteText.offsetTo(0, 0);

        if (width < (rcTitleText.width() + 2 * border + rcNoteText.width())) {
            expanding = width / (rcTitleText.width() + 2 * border + rcNoteText.width() + 2.2f * border);
            titleTextSize = expanding * titleSizeBase;
            dateTextSize = expanding * dateSizeBase;

            headerPaint.setTextSize(titleTextSize);
            headerPaint.getTextBounds(str, 0, str.length(), rcTitleText);
        } else {
            expanding = 1.0f;
            titleTextSize = titleSizeBase;
            dateTextSize = dateSizeBase;
        }

        rcTitleText.offsetTo(border, border);
        headerPaint.setTextSize(dateTextSize);
        // The note box is sized from MAX_NOTE_LEN eights rather than the real note, so every row
        // reserves the same width for the longest truncated note. It sits two borders right of the
        // title and takes the title's top and height.
        headerPaint.getTextBounds("888888888888888888888888888888888", 0, MAX_NOTE_LEN, rcNoteText);
        rcNoteText.offsetTo(rcTitleText.right + 2 * border, rcTitleText.top);
        rcNoteText.bottom = rcNoteText.top + rcTitleText.height();

        // The band spans the whole given width and ends one border below the title text.
        rcTitle.set(0, 0, width, rcTitleText.bottom + border);
        rcTitle.offset(leftShift, topShift);
        rcTitleText.offset(leftShift, topShift);
        rcNoteText.offset(leftShift, topShift);
    }

    protected int calculateGeometry(int width) {
        Log.d(TAG, "calculateGeometry for mTrackId: " + mListSubview.getItemIndex() + ", width: " + width);
        if(width <= 0)
            return 0;

        
        // ///////////////////////////////////
        // Calculate title rect and text size
        // ///////////////////////////////////
        int horSpace = (int) (width - 2 * radCorner);
        calcTitleRect(horSpace, (int) radCorner, (int) radCorner, (int) (radCorner / 2.0f));


        // ///////////////////////////////////
        // Calculate datalines rects
        // ///////////////////////////////////
        if (beginView.strTitle.length() > endView.strTitle.length()) {
            beginView.strLongestTitle = beginView.strTitle;
            endView.strLongestTitle = beginView.strTitle;
        } else {
            beginView.strLongestTitle = endView.strTitle;
            endView.strLongestTitle = endView.strTitle;
        }

        float hStep = horSpace / 3f;
        float rightDataWidth = hStep * 0.9f;

        Log.d(TAG, "hStep: " + hStep);
        int starty = (int) (rcTitle.bottom + radCorner);
        int dxDataline = (int) (horSpace - rightDataWidth + radCorner);
        int dlWidth = (int) (rightDataWidth - radCorner / 2.0f);
        beginView.calcGeometry(dlWidth, dxDataline, starty);
        endView.calcGeometry(dlWidth, dxDataline, (int) (beginView.rcDataline.bottom + radCorner));

        Log.d(TAG, "beginView.basicTextSize: " + beginView.getBasicTextSize());

        // Vertical span from the top of the begin line to the bottom of the end line, passed to
        // the distance and time cells together with their width and origin.
        int littleOffset = (endView.rcDataline.bottom - beginView.rcDataline.top);
        dlWidth = (int) (hStep - radCorner / 2.0f);
        distView.calcGeometry(dlWidth, littleOffset, (int) radCorner, starty);
        timeView.calcGeometry(dlWidth, littleOffset, (int) (radCorner + hStep), starty);

        // The height ends two corner radii below the end line; it is stored as viewHeight and
        // returned to onMeasure.
        viewHeight = (int) (endView.rcDataline.bottom + 2 * radCorner);
        return (int) viewHeight;
    }

    /**
     * Clears the whole row to black, then outlines the top and both sides in the UI color. The
     * outline is opaque when the row is selected and at alpha 128 otherwise, and the bottom edge
     * is left open. The shader is cleared first because initColors leaves a gradient on the shared
     * panelPaint, which would otherwise replace the solid colors.
     */
    protected void drawBackground(Canvas canvas) {
        int clrBG = clrUI;
    	int alpha1 = 128;
        int alpha2 = 255;
        
        int alpha = isSelected ? alpha2 : alpha1;

        panelPaint.setShader(null);
        panelPaint.setColor(Color.BLACK);
        panelPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);
        
        panelPaint.setColor(clrBG);
        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(strokeW);
        panelPaint.setAlpha(alpha);

        RectF rcc = new RectF();
        // The arc box is a square two radii wide. The first arc covers the top-left corner from
        // 180 to 270 degrees, and the same box moved to the right edge draws the top-right corner
        // from 270 to 360.
        rcc.set(strokeW, strokeW, 2 * radCorner, 2 * radCorner);
        canvas.drawArc(rcc, 180, 90, false, panelPaint);

        rcc.offsetTo(measuredWidth - 2 * radCorner, strokeW);
        canvas.drawArc(rcc, 270, 90, false, panelPaint);

        // The straight edges start half a stroke past the corner radius so they meet the arcs; the
        // side lines run down to the full measured height.
        float dstHor = radCorner + strokeW / 2f;
        canvas.drawLine(dstHor, strokeW, measuredWidth - dstHor, strokeW, panelPaint);
        canvas.drawLine(strokeW, dstHor, strokeW, measuredHeight, panelPaint);
        canvas.drawLine(measuredWidth - strokeW, dstHor, measuredWidth - strokeW, measuredHeight, panelPaint);
    }

    /**
     * Draws the shortened note in the secondary text color, with its baseline at the bottom of the
     * note box from calcTitleRect, or "---" when no note is set.
     */
    protected void drawDate(Canvas canvas) {
        headerPaint.setTextSize(dateTextSize);
        headerPaint.setTextAlign(Paint.Align.LEFT);
        headerPaint.setColor(clrSecondText);

        if (mStrNote == null) {
            canvas.drawText("---", rcNoteText.left, (float) rcNoteText.bottom, headerPaint);
        } else {
            canvas.drawText(mStrNote, rcNoteText.left, (float) rcNoteText.bottom, headerPaint);
        }
    }

    /**
     * Covers the whole row with the given color, then writes the prompt centered at 1.15 times the
     * title size, wrapped to 90 percent of the width, with a black glow a quarter of the title
     * size wide. The shadow is cleared at the end because headerPaint is static and every row also
     * uses it for the title and note.
     */
    protected void drawPrompt(Canvas canvas, String prompt, int color) {
        headerPaint.setColor(color);
        canvas.drawRect(0.0f, 0.0f, measuredWidth, measuredHeight, headerPaint);
        
        headerPaint.setColor(clrText);
        headerPaint.setShadowLayer(titleTextSize/4.0f, 0.0f, 0.0f, Color.BLACK);
        
        headerPaint.setTextSize(titleTextSize*1.15f);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        Utils.drawMultilineText(canvas, measuredWidth / 2, measuredHeight / 2, (int)(measuredWidth*0.9), prompt, headerPaint);
        headerPaint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.BLACK);
    }
    /**
     * Fills the header band in the UI color, at alpha 255 when selected and 128 otherwise. It then
     * draws the title in the main text color, anchored at the right edge of its box for RIGHT
     * alignment and at the left edge for any other alignment, followed by the note.
     */
    protected void drawTitle(Canvas canvas, Paint.Align align) {
        headerPaint.setTextSize(titleTextSize);
        headerPaint.setTextAlign(align);
        
        headerPaint.setColor(clrUI);
        int alpha1 = 128;
        int alpha2 = 255;
        int alpha = isSelected ? alpha2 : alpha1;
        
        // setAlpha must come after setColor, because setColor replaces the alpha along with the
        // color; the later setColor(clrText) likewise restores clrText's own alpha for the text.
        headerPaint.setAlpha(alpha);
        canvas.drawRect(rcTitle, headerPaint);

        headerPaint.setColor(clrText);

        if (align == Paint.Align.RIGHT) {
            if (strTitle == null) {
                canvas.drawText("---", rcTitleText.right, (float) rcTitleText.bottom, headerPaint);
            } else {
                canvas.drawText(strTitle, rcTitleText.right, (float) rcTitleText.bottom, headerPaint);
            }
        } else {
            if (strTitle == null) {
                canvas.drawText("---", rcTitleText.left, (float) rcTitleText.bottom, headerPaint);
            } else {
                canvas.drawText(strTitle, rcTitleText.left, (float) rcTitleText.bottom, headerPaint);
            }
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
     * For the id-0 row, this sets kuler's base to the UI color and rebuilds the normal and
     * selected vertical gradients. They run from the UI color and from kuler's accent down to
     * black, over the measured height less two radii. Unit and time colors are also reloaded from
     * resources. Every row then copies the shared unit color into its own four subviews, since
     * those belong to each instance.
     */
    protected void initColors(Resources resources) {
        if (isGroupOpPossible(cntColor)) {
            kuler.setBase(clrUI);

            shader = null;
            shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * radCorner,
                    clrUI,
                    Color.BLACK,
                    Shader.TileMode.CLAMP);
            panelPaint.setShader(shader);

            shaderSel = null;
            shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * radCorner,
                    kuler.getAccent(),
                    Color.BLACK,
                    Shader.TileMode.CLAMP);

            clrUnit = resources.getColor(R.color.unit_color);
            clrTimeStop = resources.getColor(R.color.time_stop);
            clrTimeMove = resources.getColor(R.color.time_moving);
        }

        distView.clrUnit = clrUnit;
        beginView.clrUnit = clrUnit;
        endView.clrUnit = clrUnit;
        timeView.clrUnit = clrUnit;
    }

    /**
     * For the id-0 row, this derives the shared sizes from the one-pixel dimension, resets the
     * text sizes and configures the shared paints. The corner radius is seven pixels and the
     * stroke two thirds of that, so a one-pixel value of 2 gives radius 14 and stroke about 9.33.
     * Every row then pushes text sizes, the unit string, labels and the 24-hour flag into its own
     * subviews.
     */
    protected void initGraphics(Resources resources) {
        if (isGroupOpPossible(cntGraphics)) {
            onePix = Utils.getOnePixel(resources.getDimension(R.dimen.one_pixel_real));
            radCorner = 7 * onePix;
            strokeW = radCorner / 1.5f;

            valueTextSize = valueSizeBase;
            titleTextSize = titleSizeBase;
            dateTextSize = dateSizeBase;
            serviceTextSize = serviceSizeBase;

            // initialize gauge panel painters
            panelPaint.setColor(Color.WHITE);
            panelPaint.setStyle(Paint.Style.FILL);
            panelPaint.setStrokeWidth(2.0f);

            if (mFace == null)
                mFace = Typeface.create("sans", Typeface.BOLD);

            headerPaint.setTypeface(mFace);
            headerPaint.setStyle(Paint.Style.FILL);
            headerPaint.setColor(Color.LTGRAY);
            headerPaint.setTextAlign(Paint.Align.CENTER);
            headerPaint.setTextScaleX(0.9f);

            // minGap is static on ValueView, so the gap set here applies to every ValueView.
            ValueView.minGap = (int) radCorner;
        }

        distView.setBasicTextSize(bigValueTextSize);
        timeView.setBasicTextSize(bigValueTextSize);
        beginView.setBasicTextSize(valueTextSize);
        endView.setBasicTextSize(valueTextSize);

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
     * True only for the row created with viewId 0. That row alone updates the shared static state;
     * rows with other ids reuse what it set.
     */
    synchronized boolean isGroupOpPossible(RefInt cnt) {
        if (viewId == 0)
            return true;
        else
            return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Overlay color for deleted trips: black at alpha 160.
        int blackTransparent = Color.argb(160, 0, 0, 0);
        // The trip is fetched on every draw, so selection, name and values follow the store's
        // current state. When no trip exists for the index, nothing is drawn at all, not even the
        // background.
        DbTrip trip = TripStore.getTrip(mListSubview.getItemIndex());

        if(trip == null)
            return;

        isSelected = trip.isSelected();
        // A changed trip name replaces the note and lays out the header again at the current
        // measured width, with the same shifts and border that calculateGeometry uses.
        if(!trip.getName().contentEquals(strNoteOriginal)) {
            setNote(trip.getName());
            calcTitleRect((int) (measuredWidth - 2 * radCorner), (int) radCorner, (int) radCorner, (int) (radCorner / 2.0f));
        }
        drawBackground(canvas);
        drawTitle(canvas, Paint.Align.LEFT);
        headerPaint.setColor(Color.LTGRAY);
        headerPaint.setTextAlign(Paint.Align.RIGHT);

        if (trip != null) {
            int timeColor = clrText;
            int dateColor = clrSecondText;

            // Refreshes the four value cells from the trip before they are drawn.
            updateTripStatus();

            long beginTime = trip.getBeginTime();
            long endTime = trip.getEndTime();
            // A begin or end time of zero or less is shown as the current time, so a trip with no
            // end time yet shows now as its end.
            long time = beginTime > 0 ? beginTime : System.currentTimeMillis();
            Calendar beginCal = Utils.getCalendar(time);
            time = endTime > 0 ? endTime : System.currentTimeMillis();
            Calendar endCal = Utils.getCalendar(time);

            // When begin and end fall on the same calendar day, the time gets the main text color
            // and the date the secondary color. Across days the two colors swap, so the date
            // stands out.
            if (endCal.get(Calendar.YEAR) == beginCal.get(Calendar.YEAR)
                    && endCal.get(Calendar.DAY_OF_YEAR) == beginCal.get(Calendar.DAY_OF_YEAR)) {
                timeColor = clrText; // main text
                dateColor = clrSecondText; // second text
            } else {
                timeColor = clrSecondText;
                dateColor = clrText;
            }

            distView.clrTime = timeColor;
            beginView.clrTime = timeColor;
            endView.clrTime = timeColor;
            timeView.clrTime = timeColor;

            distView.clrText = clrText;
            beginView.clrText = clrText;
            endView.clrText = clrText;
            timeView.clrText = clrText;

            distView.clrDate = dateColor;
            beginView.clrDate = dateColor;
            endView.clrDate = dateColor;
            timeView.clrDate = dateColor;

            distView.draw(canvas);
            beginView.draw(canvas);
            endView.draw(canvas);
            timeView.draw(canvas);
            
            // Deletion takes precedence over export. The export overlay is the UI color at alpha
            // 190, passed through Utils.reduceColorVal with factor 0.5.
            if(trip.deleted)
	            drawPrompt(canvas, strDelPrompt, blackTransparent);
            else if(trip.exporting) {
                int dimmedClrUI = Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f);
	            drawPrompt(canvas, strExportPrompt, dimmedClrUI);
            }
        }
    }

    /**
     * Uses only the width from the spec and ignores the height spec. Orientation, geometry and
     * colors are recomputed only when a non-zero width differs from the last one; otherwise the
     * cached size is reported again, and a first pass with width 0 reports 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Log.d(TAG, "onMeasure for mTrackId: " + mListSubview.getItemIndex());
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if(w != 0 && w != measuredWidth) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            detectOrientation(mContext);

            measuredHeight = calculateGeometry(measuredWidth);
            
            initColors(getResources());
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void removeMarkListener(IItemMarkListener l) {
        mListSubview.removeMarkListener(l);
    }

    /**
     * Binds the row to a trip index. The title becomes the begin date in medium format, a comma
     * and the full weekday name from the %tA conversion, and the note comes from the trip's note.
     * It then refreshes the cell values and requests a redraw. An index with no trip keeps the
     * previous title and note.
     */
    @Override
    public void setItemIndex(int dbIndex) {
        mListSubview.setItemIndex(dbIndex);
        DbTrip trip = TripStore.getTrip(dbIndex);
        if (trip != null) {
            long time = trip.getBeginTime();
            Calendar cal = Utils.getCalendar(time);
            strTitle = DateFormat.getMediumDateFormat(mContext).format(cal.getTime()) + ", "
                    + String.format("%tA", cal);
            setNote(trip.getNote());
            updateTripStatus();
        }
        invalidate();
    }
    
    /**
     * Redraws after the framework's selection change; the highlight itself comes from the trip's
     * selected flag, which onDraw reads.
     */
    @Override
    public void setSelected(boolean selected) {
    	super.setSelected(selected);
    	invalidate();
    }

    /**
     * For the id-0 row, this reads haptic feedback, coordinate format, distance and speed units,
     * the base UI color and the 24-hour flag from the current profile's shared preferences. It
     * then reloads labels and prompts from resources even when no preferences are available. Every
     * row then runs initColors and initGraphics, which is how rows with other ids pick up the
     * shared values.
     */
    public void updatePreferences() {
        Resources resources = getResources();
        if (isGroupOpPossible(cntPref)) {

    		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        	if (prefs != null) {
        		isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        	}

    		prefs = ProfileManager.getCurrentSharedPreferences(mContext);
            if (prefs != null) {
                // /////////////////////////////////////////////
                // read coordinates format
                // ////////////////////////////////////////////
                coordFormat = Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));
                // /////////////////////////////////////////////
                // read distance units
                // ////////////////////////////////////////////
                mDistUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
                // Codes 1 and 2 use the same mile factor and differ only in the unit string; with
                // factor 0.000621 a raw 10000 shows as 6.21. A missing setting selects code 1, and
                // unknown codes fall back to kilometres.
                switch (mDistUnits) {
                case 3: // naval miles
                    strDistanceUnits = resources.getString(R.string.dist_units_naval);
                    distCoeff = 0.00054;
                    break;
                case 1: // statute miles
                    strDistanceUnits = resources.getString(R.string.dist_units_miles_f);
                    distCoeff = 0.000621;
                    break;
                case 2: // yards
                    strDistanceUnits = resources.getString(R.string.dist_units_miles_y);
                    distCoeff = 0.000621;
                    break;
                case 0:
                default:
                    strDistanceUnits = resources.getString(R.string.dist_units_km);
                    distCoeff = 0.001;
                }

                // /////////////////////////////////////////////
                // read speed units
                // ////////////////////////////////////////////
                int oldSpeedUnits = mSpeedUnits;
                mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
                // The speed factors convert metres per second: 3.6 to km/h, 2.236936 to miles per
                // hour and 1.943844 to knots. Code 0 and unknown codes use km/h, and a missing
                // setting selects code 1.
                switch (mSpeedUnits) {
                case 0:
                default:
                    strSpeedUnits = resources.getString(R.string.speed_units_km);
                    mSpeedCoeff = 3.6;
                    break;
                case 1:
                    strSpeedUnits = resources.getString(R.string.speed_units_ml);
                    mSpeedCoeff = 2.236936;
                    break;
                case 2:
                    strSpeedUnits = resources.getString(R.string.speed_units_knots);
                    mSpeedCoeff = 1.943844;
                    break;
                }

                // /////////////////////////////////////////////
                // read UI color
                // ////////////////////////////////////////////
                int clr = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
                // The stored base color is passed through Utils.reduceColorVal with factor 0.2
                // before it becomes the shared UI color and kuler's base.
                clrUI = Utils.reduceColorVal(clr, 0.2f);
                kuler.setBase(clrUI);
                
                use24 = prefs.getBoolean("PREF_24_CLOCK", false);
            }

            // /////////////////////////////////////////////
            // load names
            // ////////////////////////////////////////////
            strFromTime = resources.getString(R.string.trip_from);
            strToTime = resources.getString(R.string.trip_to);
            strDistance = resources.getString(R.string.trip_dist_long);
            strDuration = resources.getString(R.string.trip_location_time);
            strLocation = resources.getString(R.string.trip_location_loc);

            // export and delete prompt
            strDelPrompt = resources.getString(R.string.trip_track_delete_track);
            strExportPrompt = resources.getString(R.string.trip_track_export_track);
        }

        initColors(resources);
        initGraphics(resources);
    }

    /**
     * Copies the current trip's distance, scaled by the shared distCoeff, and its total, begin and
     * end times into the cells. With no trip, the cells keep their previous values.
     */
    protected void updateTripStatus() {
        DbTrip trip = TripStore.getTrip(mListSubview.getItemIndex());
        if (trip != null) {
            distView.mDistance = trip.getTripDistance() * distCoeff;
            timeView.mTime = trip.getTotalTime();
            beginView.mTime = trip.getBeginTime();
            endView.mTime = trip.getEndTime();
        }

    }

    /**
     * Mutable int holder, one per kind of shared refresh.
     */
    public static class RefInt {
        public int val = 0;
    }
}
