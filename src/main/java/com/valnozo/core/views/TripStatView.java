/*
 * Draws a small rounded panel for one trip: its name, its total distance with one decimal, a time
 * value (total time minus last idle time), and a row of dots marking which trip of a scrolled set
 * is shown. onMeasure calls updatePreferences, which reads unit, color, night and grayscale
 * settings and then calls initColors and initGraphics. initGraphics calls initGeometry, which
 * scales text sizes and computes the anchor points that drawDataCell uses. A tap opens the tool
 * menu, whose items depend on the trip being idle and on the recordable and rename flags. A held
 * press dispatches a long-click action carrying the trip id, and menu commands reset, rename, or
 * toggle track recording.
 */
package com.valnozo.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.TripComputer;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseMenuItem;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.Locale;

public class TripStatView extends UlysseToolView {
	private static String TAG = "TripStatView";
	
	/**
	 * Set from a resource dimension in initGraphics and used only to size header text in
	 * initGeometry; drawDataCell later overrides that size with titleTextSize.
	 */
	float		onePix		= 1;

	/**
	 * Only LONG_PRESS_NONE is tested in onLongClickDetected; any other value makes a held press
	 * dispatch the long-click action.
	 */
	public static final int LONG_PRESS_NONE 	= 0;
	public static final int LONG_PRESS_RESET 	= 1;
	public static final int LONG_PRESS_MENU 	= 2;
	
	boolean 	isGrayscale				= false;
	
    protected Context mContext;
    
	protected float radCorner = 0;

	protected RectF rcView = new RectF();

	protected int speedPoint;
	protected int timePoint;

	/**
	 * Defaults only; updatePreferences derives the text and time colors from the profile digit
	 * color once preferences exist.
	 */
	int clrText = Color.WHITE;
	int clrSecondText = Color.GRAY;
	int clrUnit = Color.WHITE;
	int clrTimeStop = Color.WHITE;
	int clrTimeMove	= Color.LTGRAY;
	int clrUI = UlysseConstants.DEF_UI_COLOR;
	int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;
	int clrDigitDim = UlysseConstants.DEF_DIGIT_COLOR;
	int clrDigitDimMore = UlysseConstants.DEF_DIGIT_COLOR;

	LinearGradient shader = null;

	Paint panelPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint navigatorPaint= new Paint(Paint.ANTI_ALIAS_FLAG);

	String	strDistance		= "distance";
	String	strDistanceUnits= "km";
	/**
	 * Multiplies the stored trip distance into display units; the factors 0.001, 0.000621 and
	 * 0.00054 match metres to kilometres, statute miles and nautical miles.
	 */
	protected double 	distCoeff = 0.001;

	/**
	 * Design size of the panel; initGeometry scales every size by the smaller of height/88 and
	 * width/150.
	 */
	private final float baseHeight = 88;
	private final float baseWidth = 150;
	private final float radCornerBase = 7.04f;	
	
	private int mVisibleWidth = 0;
	
	private float valueTextSize = 24;
	private int valueSizeBaseAbs = 26;
	private int unitSizeBaseAbs	 = 18;
	private int titleSizeBaseAbs = 14;
	private int secSizeBaseAbs	 = 20;
	
	/**
	 * Working base sizes, reduced by the constructor on small screens before initGeometry scales
	 * them.
	 */
	private int valueSizeBase = valueSizeBaseAbs;
	private int unitSizeBase = unitSizeBaseAbs;
	private int titleSizeBase = titleSizeBaseAbs;
	private int secSizeBase	 = secSizeBaseAbs;

	private float unitTextSize = 12;
	public float titleTextSize = 14;
	private float secondsTextSize = 14;

	/**
	 * Chooses the time color in onDraw: clrTimeMove while moving, clrTimeStop otherwise; setMoving
	 * does not redraw by itself.
	 */
	private boolean	moving = false;
	
	/**
	 * Scratch rectangles reused for text bounds so drawing and measuring do not allocate.
	 */
	Rect rcWork1 = new Rect();
	Rect rcWork2 = new Rect();

	private Align dataAlign = Align.LEFT;

	/**
	 * Dot radii and gap, recomputed from the header text size by calcNavigationOffset.
	 */
	private float navBigR;
	private float navSmallR;
	private float navDist;
	protected float navigatorWidth = 0;
	
	// navigation panel parameters:
	private int naviLen = 0;
	/**
	 * Set by setNavigationPos; with fewer than two entries no dots are drawn.
	 */
	private int naviPos = 0;
	
	private int mDistUnits = 0;
	
	public static final int MENU_RESET	= 0;
	public static final int MENU_RECORD_ON	= 1;
	public static final int MENU_RECORD_OFF	= 2;
	public static final int MENU_RENAME	= 3;

	private int mLongPressAction = LONG_PRESS_NONE;
	
	
    /**
     * Static, so every instance shares these items; initGraphics replaces their text with resource
     * strings, and the instance that ran it last sets the text for all.
     */
    static final UlysseMenuItem menuItem = new UlysseMenuItem(MENU_RESET, "New\nTrip");
    static final UlysseMenuItem menuItemRecOn = new UlysseMenuItem(MENU_RECORD_ON, "Record\nON");
    static final UlysseMenuItem menuItemRecOff = new UlysseMenuItem(MENU_RECORD_OFF, "Record\nOFF");
    static final UlysseMenuItem menuItemRename = new UlysseMenuItem(MENU_RENAME, "Rename");
    
	private StringBuilder sbTitle = new StringBuilder();

	protected TripStatus status = null;
	/**
	 * Passed as the first parameter of the long-click action so the listener knows which trip was
	 * pressed.
	 */
	protected int statusId = -1; // store id of current TripStatus
	
	// flags set status behavior
	boolean manualReset = false;
	boolean pauseAllowed = false;
	boolean userPause = false;
	
	private float touchX = 0;
	private float touchY = 0;
	
	private String strTouch = null;
	
	private boolean inTouch = false;

	/**
	 * Schedules doLongClick LONG_PRESS_TIMEOUT after a press; every path that ends or moves the
	 * press removes the pending callback.
	 */
	private Handler mLongClickHandler = new Handler();
	private boolean isAdd = false;

	private Typeface mFace;

	/**
	 * Runs only if the press outlived the timeout; clearing inTouch keeps the following ACTION_UP
	 * from also counting as a click.
	 */
	private Runnable doLongClick = new Runnable() {
		public void run() {
			inTouch = false;
			onLongClickDetected();
		}
	};


	private boolean recordable 	= false;
	private boolean rename 		= false;
	protected boolean isRecording = false;
	private boolean nightMode	= false;


	private String newTrip = "New\nTrip";
	private String recordOn = "Record\nON";
	private String recordOff = "Record\nOFF";
	
	private String strRecording = "RECORDING";
    private String strNoRecording = "REC STOP";
    private  String strRename = "RENAME";


	/**
	 * Static, so the dim factor read in updatePreferences is shared by all instances.
	 */
	private static float nightColorDim = 1.f; 

    /**
     * Constructor for programmatically creating the panel
     */
    public TripStatView(Context ctx) {
    	super(ctx);
        mContext = ctx;
        // Must be 1, or onTouchDetected ignores every touch.
        viewType = 1; // this is small tool view

    	DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);    
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        
        // scale down text sizes on small screens
        int maxsz = Math.max(dm.widthPixels, dm.heightPixels);
        // Example: a 480x320 screen gives factor 0.9, so value text 26 becomes 23; at 400 pixels
        // or less the factor 0.77 turns 26 into 20.
        if( maxsz <= 480 ) {
        	float div = 1;
        	if( maxsz <= 400 ) div = 0.77f;
        	else div = 0.9f;
        	valueSizeBase 	= (int)(valueSizeBaseAbs * div);
        	unitSizeBase 	= (int)(unitSizeBaseAbs * div);
        	titleSizeBase 	= (int)(titleSizeBaseAbs * div);
        	secSizeBase 	= (int)(secSizeBaseAbs * div);
        }

		// bold typeface for digits and titles
		mFace = Typeface.create("sans", Typeface.BOLD);
		
		isAdd = Utils.isPro(mContext, Utils.speedoProPattern);
	}	
	
	@Override
	public boolean init(int w, int h, int suw, int suh) {
    	// Nothing is set up here; sizes come from onMeasure through updatePreferences.
    	return false;
	}


	/**
	 * Calcualte length of navigator elements
	 */
	private void calcNavigationOffset()
	{
		// Example: title text 14 gives point size 7, big radius 3.5, small 2.8, gap 2.1; with
		// three dots navigatorWidth = 7 + 11.2 + 4.2 = 22.4.
		float pointSize = headerPaint.getTextSize()/2; // approx. size of single point (in pixels)
		navBigR = pointSize*0.5f;
		navSmallR = pointSize*0.4f;
		navDist = pointSize*0.3f;
				
		navigatorWidth = 2 * navBigR + 2*navSmallR*(naviLen-1) + navDist*(naviLen-1);
	}
	
	/**
	 * Draw scroll navigation panel
	 */
	private void drawScrollNavigation(Canvas canvas, int x, int y, float scale)
	{
		if( naviLen < 2 ) return;

		float xx = x;
		
		for(int i = 0; i < naviLen; i++)
		{
			float rr = navSmallR;
			
			if( i == naviPos ) rr = navBigR; 
			
			// Each dot's center sits 1.3 radii past the running x. A black circle of twice the
			// radius is drawn first as a halo, and then the colored dot. The current entry is
			// larger and uses the unit color. Only the advance between dots is multiplied by
			// scale.
			float cx = xx + rr*1.3f;
			int yy = y;
			
			navigatorPaint.setColor(Color.BLACK);
			canvas.drawCircle(cx, yy, rr*2.f, navigatorPaint);
			if( i == naviPos ) navigatorPaint.setColor(clrUnit);
	        else navigatorPaint.setColor(clrDigitDim);
			canvas.drawCircle(cx, yy, rr, navigatorPaint);
			xx += (rr*2.f*1.3f + navDist)*scale;
		}
	}
	
	private void drawTitle(Canvas canvas, int py, int px)
	{
		// With no status a placeholder title is drawn and nothing else in the title area.
		if( status == null ) {
			canvas.drawText("empty", px, py + titleTextSize + radCorner/2, headerPaint);
			return;
	    }
			
		// draw title text {
		if( recordable ) {
			sbTitle.setLength(0);
			// The suffix follows isRecording(), which asks TrackStore, not the isRecording field.
			if( isRecording() ) sbTitle.append(status.getName()).append(" : ").append(strRecording);
			else sbTitle.append(status.getName()).append(" : ").append(strNoRecording);
			canvas.drawText(sbTitle.toString(), px, py + titleTextSize + radCorner/2, headerPaint);
		}
		else canvas.drawText(status.getName(), px, py + titleTextSize + radCorner/2, headerPaint);
	}
	
	
	// Draw one data cell: distance / moving time
	//------------------------
	public void drawDataCell(Canvas canvas, int px, int py, int color1, int color2) 
	{
		// Draws, in order, the dots, the title, the distance line and the time line; py is
		// advanced to each next baseline as it goes.
		long leftTime = 0;
		float leftDist = 0;
		
		unitPaint.setColor(clrText);
		unitPaint.setTextAlign(Align.LEFT);
		
		headerPaint.setColor(clrDigitDim);
		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(Align.LEFT);
		
		int px1 = px;
		// With right alignment the title is anchored at the block's right edge, px plus
		// dayDistWidth.
		if( dataAlign == Align.RIGHT ) {
			px1 += dayDistWidth;
			headerPaint.setTextAlign(Align.RIGHT);
		}
		
		if(status != null) {
			// Recomputed on every draw because headerPaint was just resized to titleTextSize
			// above.
			calcNavigationOffset();
			
			if( dataAlign == Align.RIGHT ) {
				int nw = 0;
				float radw = 0;
				
				if (status != null) {
					headerPaint.getTextBounds(status.getName(), 0, status.getName().length(), rcWork1);
					nw = rcWork1.width();
					radw = headerPaint.getTextSize();
				}

				// With right alignment the dots go to the view's right edge, leaving three corner
				// radii of margin.
				drawScrollNavigation(canvas, getMeasuredWidth() - (int)(navigatorWidth + radCorner*3), py, 1);
			}
			else
				drawScrollNavigation(canvas, px, py, 1);
		}

		py += (int)(radCorner/2f);
		drawTitle(canvas, py, px1);
				
		if( status != null ) {
			// Both times are divided into whole seconds; a negative difference leaves the shown
			// time at 0.
			long time = (status.getTotalTime() - status.getLastIdleTime())/1000;
		    if( time >= 0 ) leftTime = time;
		}
    	
    	// draw distance and <units> {
		unitPaint.setTextAlign(Align.LEFT);
		// The distance baseline sits below the title by the title size plus 1.2 value-text
		// heights.
		py += titleTextSize + valueTextSize*1.2f;
    	textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(color1);
		
		leftDist = 0;
		if( status != null ) {
			// get distance in selected units and keep 1 decimal digit
			leftDist = (int)(status.getTotalDistance() * distCoeff *10.0f)/10.f;
		} 
		
		String strVal = String.format("%d", (int)leftDist);
		// The integer part is right aligned to end at speedPoint, and the tenths are left aligned
		// to start there, so the decimal point stays fixed as digits change.
		canvas.drawText(strVal, px + speedPoint, py, textPaint);

		textPaint.setTextSize(secondsTextSize);
		textPaint.setTextAlign(Align.LEFT);
		// Takes the tenths digit from leftDist*10 modulo 10, e.g. 12.3 gives ".3".
		canvas.drawText("."+String.valueOf((int)(leftDist*10.f%10)), px + speedPoint, py, textPaint);

		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
	    // The unit label starts 0.95 seconds-text sizes right of the decimal anchor.
	    canvas.drawText(strDistanceUnits, px + speedPoint + secondsTextSize*0.95f, py, unitPaint);
	    // } draw distance and <units> 

	    
	    // draw moving time {
		unitPaint.setColor(color2);
		unitPaint.setTextSize(valueTextSize);
		unitPaint.setTextAlign(Align.RIGHT);
		
		// The time line sits one value-text height below the distance line.
		py += (int)valueTextSize;
		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(color2);
		textPaint.setTextAlign(Align.RIGHT);
		// Example: 3725 seconds gives hour 1, minute 2, second 5, drawn as large "1:02" and small
		// ":05".
		long sec = leftTime % 60;
		long min = (leftTime/60) % 60;
		long hour = leftTime / 3600;
    	// Locale.US keeps digits and format independent of the device locale.
    	String strTime = String.format(Locale.US, "%d:%02d", hour, min);
		canvas.drawText(strTime, px + speedPoint, py, textPaint);
		strTime = String.format(Locale.US, ":%02d", sec);
		textPaint.setTextSize(secondsTextSize*0.7f);
		textPaint.setTextAlign(Align.LEFT);
		// Raises the smaller seconds text by the size difference, then lowers it by 12% of the
		// value size, so it sits near the top of the larger digits.
		canvas.drawText(strTime, px + speedPoint, py - (valueTextSize-secondsTextSize*0.7f) + valueTextSize*0.12f, textPaint);
	    // } draw moving time

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The panel loses one corner radius at the top and on the side away from the data, and is
		// filled with the gradient that initColors set on panelPaint.
		rcView.set( 0, 0, getMeasuredWidth(), getMeasuredHeight() );
		
		if( dataAlign == Align.RIGHT )
			rcView.left += 	radCorner;
		else
			rcView.right -= radCorner;
			
		rcView.top += 	radCorner;

		canvas.drawRoundRect( rcView, radCorner, radCorner, panelPaint );
		int py = (int)radCorner;
		
		int cl = clrTimeStop;
		if( moving ) cl = clrTimeMove;
		
		// Left-aligned data starts one corner radius in; right-aligned data starts dayDistWidth
		// before the panel's right edge.
		if( dataAlign == Align.LEFT )
			drawDataCell(canvas, (int)radCorner, py, clrText, cl);
		else 
			drawDataCell(canvas, (int)(rcView.width()-dayDistWidth), py, clrText, cl);
	}


	// check touch actions
	//--------------------------
	@Override
	protected boolean onTouchDetected(MotionEvent event) {
    	final int action = event.getAction();
		
		// Only the small view handles touches, and the method always returns false.
		if (viewType != 1)
			return false; // this is not small pane, disable processing touches

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Any earlier pending long press is dropped before a new timeout starts.
			mLongClickHandler.removeCallbacks(doLongClick);
			// start timeout watching
			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
			touchX = event.getX();
			touchY = event.getY();
			inTouch = true;
			break;
		}

		case MotionEvent.ACTION_UP: {
			// make sure to stop long press processing
			mLongClickHandler.removeCallbacks(doLongClick);
			// Counts as a click only if the long press has not fired and no cancel came.
			if (inTouch) {
				onClickDetected(touchX, touchY);
			}
			inTouch = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float dx = Math.abs(touchX - event.getX());
			float dy = Math.abs(touchY - event.getY());
			// Moving past moveSlope stops the long-press timer but leaves inTouch set, so lifting
			// still counts as a click.
			if (dx > moveSlope || dy > moveSlope) {
				mLongClickHandler.removeCallbacks(doLongClick);
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			mLongClickHandler.removeCallbacks(doLongClick);
			inTouch = false;
			break;
		}
		}

		return false;
	}

	// called on click
	//--------------------------------
	protected void onClickDetected(float x, float y) {
		dispatchOnToolMenu(x, y);
    }
	
	@Override
	public void onMenuCommand(int cmd, int param) {
		 // Opens a dialog whose hint shows the current name; OK stores the field's text as the new
		 // trip name.
		 if( status != null && cmd == MENU_RENAME ) {
			 final EditText txt = new EditText(mContext);
			 txt.setHint(status.getName());
			 
			 AlertDialog.Builder dlg = new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_rename_trip_title)
				.setMessage(R.string.hint_trip_new_name)
				.setView(txt)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						status.setName(txt.getText().toString());
						dlg.dismiss();
					}})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				});
				dlg.show();			 
		 }
		 
		 // Resetting the trip also restarts the track recording when TrackStore is storing.
		 if( status != null && cmd == MENU_RESET ) {
			 status.reset();
			 if( isRecording() ) {
				 TrackStore.resetRecording();
			 }
	     }
		 
		 // Requires mContext to be an Activity because of the cast. The new state goes to the view
		 // and TrackStore, then TripComputer, then is written synchronously to global preferences
		 // with commit.
		 if( recordable ) {
			 if( cmd == MENU_RECORD_ON || cmd == MENU_RECORD_OFF ) {
				 boolean newstatus = (cmd == MENU_RECORD_ON);
				 setRecording(newstatus, (Activity)mContext);
				 TripComputer.recordTrack(newstatus);
				 
				 SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(mContext);
				 if( pref != null ) {
					 SharedPreferences.Editor e = pref.edit();
					 e.putBoolean("PREF_RECORD_TRACK", newstatus);
					 e.commit();
				 }
			 }
		 }
	}
		


	public String getTouchString() {return strTouch;}
	
	public void setTouchString(String str) {strTouch = str;}
	
	// Menu support {
    // Get menu items information
	//----------------------
    @Override
	public int getMenuNumber() {
		// The menu exists only while the trip is idle. It has one item for a new trip, plus one if
		// recordable and one if rename is set, for up to 3.
		if( status != null && status.getReset() == TripStatus.statusIdle ) {
			int mn = 1;
			
			if( recordable ) mn += 1;
			if( rename ) mn += 1;
				
			return mn;
		}
		
    	return 0;
    }
	
	//-------------------
    @Override
	public UlysseMenuItem getMenuItem(int index) {
		if( status != null && status.getReset() == TripStatus.statusIdle ) {
			// Index order matches getMenuNumber: 0 starts a new trip, 1 is the record toggle if
			// recordable or else rename, and 2 is rename.
			switch (index) {
			case 0:
				return menuItem;
			case 1:
				if( !recordable ) return menuItemRename;
				if( isRecording() ) return menuItemRecOff;
				else return menuItemRecOn;
			case 2:
				return menuItemRename;
			}
		}
		return null;
	}
    // } Menu support

	@Override
	protected void drawSmallView(Canvas canvas) {
		
	}
	
	//-------------------------------------------
    public void updatePreferences() {
  	  // Night mode and haptic feedback come from global preferences; colors, grayscale and units
  	  // come from the current profile.
  	  SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(mContext);
  	  if( pref != null ) {
	      nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
	      isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
  	  }
  	  
  	  pref = ProfileManager.getCurrentSharedPreferences(mContext);
  	  if( pref != null ) {
	      clrDigit = pref.getInt("PREF_UI_DIGIT_COLOR", UlysseConstants.DEF_DIGIT_COLOR);
	      clrDigitDim = Utils.reduceColorVal(clrDigit, 0.2f);
	      clrDigitDimMore = Utils.reduceColorVal(clrDigitDim, 0.2f);
	      
	      isGrayscale = pref.getBoolean("PREF_GRAYSCALE", false);
	      
	      int oldDistUnits = mDistUnits;
	      String res = pref.getString("PREF_DISTANCE_UNITS", "1");
	      // The stored string must be numeric, or parseInt throws; the default "1" selects the
	      // first case.
	      mDistUnits = Integer.parseInt(res);
	      
	      switch(mDistUnits) {
	      case 1: // miles F
	    	  strDistanceUnits = getResources().getString(R.string.dist_units_miles_f);
	    	  distCoeff = 0.000621;
	    	  break;
	      case 2: // miles Y
	    	  strDistanceUnits = getResources().getString(R.string.dist_units_miles_y);
	    	  distCoeff = 0.000621;
	    	  break;
	      case 3: // nmile
	    	  strDistanceUnits = getResources().getString(R.string.dist_units_naval);
	    	  distCoeff = 0.00054;
	    	  break;
	    	  
	      default: // km
	    	  strDistanceUnits = getResources().getString(R.string.dist_units_km);
	    	  distCoeff = 0.001;
	    	  break;
	      }
	      
	      // Sets clrUnit for night and grayscale before clrUI is read. The second call at the end
	      // rebuilds the gradient with the final clrUI, and initColors re-reads clrUnit each time,
	      // so it is not dimmed twice.
	      initColors( getResources() );
	      
	      clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
	      clrUI = Utils.reduceColorVal(clrUI, 0.2f);
	      nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
		  if( nightMode ) {
			  clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
			  clrDigitDim = Utils.reduceColorVal(clrDigitDim, nightColorDim);
			  clrDigitDimMore = Utils.reduceColorVal(clrDigitDimMore, nightColorDim);
			  clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
		  }
		  
		  if( isGrayscale ) {
		    	clrDigitDim = Utils.rgb2Gray( clrDigitDim );
		    	clrDigitDimMore = Utils.rgb2Gray( clrDigitDimMore );
		    	clrUnit = Utils.rgb2Gray( clrUnit );
		    	clrDigit = Utils.rgb2Gray( clrDigit );
		    	clrUI = Utils.rgb2Gray( clrUI );
		  }
		  
		  // Assigned after dimming and grayscale so the text and time colors inherit both.
		  clrText = clrDigit;
		  clrSecondText = clrDigitDim;
		  clrTimeStop = clrDigitDim;
		  clrTimeMove = clrDigitDimMore;
  	  }
  	  
	      // Runs even when profile preferences are missing, so strings, colors and geometry are
	      // still set.
	      Resources res = getResources();
	      initColors( res );
	      initGraphics( res );
    }
   
	/**
	 * Width of the data block (digits, decimal and unit), computed in initGeometry and used for
	 * right alignment.
	 */
	protected int dayDistWidth;
    
    /*
     * Initialisation function to get and set UI colors
     */
    protected void initColors( Resources res ) {
    	// Resource color as a fallback, replaced by the profile color when preferences exist.
    	clrUnit = res.getColor( R.color.unit_color );
    	
	    // set color for measurement unit
	    SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
	    if( pref != null ) {
	    	clrUnit = pref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
	    }

	    //-------------------------------------
		if(nightMode) {
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
		}
		if( isGrayscale ) {
	    	clrUnit = Utils.rgb2Gray( clrUnit );
	    	clrDigit = Utils.rgb2Gray( clrDigit );
	    	clrUI = Utils.rgb2Gray( clrUI );
		}
    	
    	shader = null;
        // Vertical gradient from clrUI at the top to black, sized from the measured height, so it
        // needs a completed measure.
        shader = new LinearGradient(0, 0, 0, getMeasuredHeight()-2*radCorner, 
        		clrUI, Color.BLACK, Shader.TileMode.CLAMP);
        panelPaint.setShader(shader);
    }

	private void initGeometry() {
		int h = getMeasuredHeight(), w = getMeasuredWidth();
		// Skips the work until the view has a usable size, keeping earlier sizes.
		if( h < 10 || w < 10)
			return;

		// Example: a 300x176 view gives scale 2 both ways; after setVisibleWidth(150) scaleW
		// becomes 1, so everything is drawn at scale 1.
		float scale = h/baseHeight;
		float scaleW = w/baseWidth;
		
		if( mVisibleWidth != 0 )
			scaleW = mVisibleWidth/baseWidth;
		
		if( scale > scaleW ) scale = scaleW;
				
    	valueTextSize = valueSizeBase * scale;
    	unitTextSize = unitSizeBase * scale;
    	titleTextSize = titleSizeBase * scale;
    	secondsTextSize = valueTextSize*0.85f;
    	
    	radCorner = radCornerBase*scale;

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Style.FILL);
		panelPaint.setStrokeWidth(2);
        
        navigatorPaint.setColor(clrUnit);
        navigatorPaint.setStyle(Style.FILL);
        
		if( mFace == null ) mFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle( Paint.Style.FILL );
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize( valueTextSize );

		headerPaint.setTypeface(mFace);
		headerPaint.setStyle( Paint.Style.FILL );
		headerPaint.setTextSize( 12*onePix );
		headerPaint.setColor( Color.LTGRAY );
		headerPaint.setTextAlign(Align.CENTER);
		headerPaint.setTextScaleX(0.85f);

		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);

		// calculate text points for digits and units
		textPaint.getTextBounds( "888888.", 0, 7, rcWork1);
		// speedPoint is the width of a six-digit number with a point at value size. timePoint adds
		// ".8" at seconds size, and dayDistWidth adds the unit text.
		speedPoint = rcWork1.width();
		timePoint = speedPoint;
		
		textPaint.setTextSize(secondsTextSize);
		textPaint.getTextBounds( ".8", 0, 2, rcWork1);
		timePoint += rcWork1.width();

		// unitPaint is resized only to measure; drawDataCell sets unitTextSize again before
		// drawing the unit.
		unitPaint.setTextSize(secondsTextSize);
		unitPaint.getTextBounds( strDistanceUnits, 0, strDistanceUnits.length(), rcWork1);
		dayDistWidth = timePoint + rcWork1.width();

	}
	
    protected void initGraphics( Resources res ) {
    	newTrip = res.getString(R.string.trip_menu_new_trip);
    	recordOn = res.getString(R.string.trip_menu_record_on);
    	recordOff = res.getString(R.string.trip_menu_record_off);
    	strRecording = res.getString(R.string.trip_recording);
    	strNoRecording = res.getString(R.string.trip_record_stop);
    	strRename = res.getString(R.string.trip_menu_rename);
        
	    onePix = Utils.getOnePixel( res.getDimension(R.dimen.one_pixel_real) );
	    
		initGeometry();
		
		// Writes into the shared static items, changing the menu text for every instance.
		menuItem.mText = newTrip;
    	
    	menuItemRecOn.mText = recordOn;
    	menuItemRecOff.mText = recordOff;
    	menuItemRename.mText = strRename;
    }
	
	public void setStatus(TripStatus value, int id)
	{
		status = value;
		statusId = id;
		// The dot width is recomputed for the new trip before the redraw.
		calcNavigationOffset();
	    invalidate();
	}
	
	public void setUIFeatures(boolean manreset, boolean pauseallowed)
	{
		manualReset = manreset;
		pauseAllowed = pauseallowed;
	}
	
	public void setNavigationPos(int size, int position)
	{
		// Does not redraw; the new dots appear on the next draw.
		naviLen = size;
		naviPos = position;
	}
	
	public void setAlign(Align value)
	{
		dataAlign = value;
		invalidate();
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every measure pass reloads preferences and rebuilds colors and geometry for the new
		// size.
		updatePreferences();
	}

	@Override
	public void setNightMode(boolean value) {
		nightMode = value;
		onUpdatePreferences();
	}
	
	public void setLongPressAction(int value) {
		mLongPressAction = value;
	}
	
	// notify listener unless long press action is disabled
	//------------------------------------------------
	@Override
	protected void onLongClickDetected() {
		// The long-click action carries statusId so the listener knows which trip was long-pressed.
		if (mLongPressAction != LONG_PRESS_NONE) {
			// Vibration happens only when haptic feedback is enabled in global preferences.
			if (isTouchFeedback)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			dispatchOnActionEvent(STD_ACTION_LONG_CLICK, statusId, 0, 0);
		}
	}
	
	public void setVisibleWidth(int value)
	{
		// A nonzero value replaces the measured width when choosing the scale; 0 restores the
		// measured width.
		mVisibleWidth = value;
		initGeometry();
	}
	
	public void setMoving(boolean value)
	{
		moving = value;
	}

	@Override
	public void setBorderWidth(float value) {
		
	}
	
	@Override
	protected void generateSmallImage() {
	}

	@Override
	protected void generateBigImage() {
	}

    @Override
	protected void drawBigView(Canvas canvas) 
    {
    }

	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}

    @Override
	public void unbindDrawables() {
	}

    @Override
	public void activateView(boolean activate) {
	}
    
    public void setRecordable(boolean value) {
    	recordable = value;
    }

    public void setRenameFlag(boolean value) {
    	rename = value;
    }

    public boolean isRecordable() {
    	return recordable;
    }
    
    public boolean isRecording() {
    	// Reports TrackStore's state, which can differ from the isRecording field set by
    	// setRecording.
    	return TrackStore.isStoreEnabled();
    }
    
    public void setRecording(boolean value) {
    	isRecording = value;
    	invalidate();
    }

    public void setRecording(boolean value, Activity activity) {
    	isRecording = value;
    	// Besides the field, this turns TrackStore storing on or off, passing the activity for the
    	// permission request.
    	TrackStore.setStoreEnabledWithPermission(value, activity);
    	invalidate();
    }
}
