/*
 * Shows a full-screen overlay that places menu cells on a hexagonal grid around an origin, draws
 * each cell, and reports the touched cell's id to an OnMenuListener. init or setOrigin sets
 * bigRadius through calcPlacement, and setMenuItem then fills slots of the menu array with
 * positions read from the posCoeff tables. Touches go through onTouchEvent and onTouchDetected,
 * which highlight the cell under the finger with the shared TouchButton slot 0. A release or a
 * Handler-timed long press ends in onClickDetected or onLongClickDetected, which call
 * dispatchOnActionEvent and then fade the view out. Call init before setMenuItem, because the cell
 * coordinates are taken from bigRadius when the cell is created.
 */
package com.valnozo.core.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconRenderer;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class HcMenu extends View implements Animation.AnimationListener {
	
	private static String TAG = HcMenu.class.getSimpleName();
	
	/**
	 * Reads the platform SDK string once per class load; drawCell compares it against 14 to decide
	 * whether the software hex glow is drawn.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	public static interface OnMenuListener {
		/**
		 * root is the id of the chosen cell, and mode is 0 for a release or 1 for a long press;
		 * HcMenu itself always passes 0 as itemId.
		 */
		boolean onAction(HcMenu menu, int root, int mode, int itemId);
	}

	/**
	 * A slot in the grid. An id of -1 marks it empty, so drawing and hit tests skip it while the
	 * object stays in place for reuse.
	 */
	private class MenuCell {
		/**
		 * Colour categories; getCellColor maps each one to the highlight colour currently set by
		 * the preferences.
		 */
		public static final int UI_COLOR = 0;
		public static final int TOOL_COLOR = 1;
		public static final int COMM_COLOR = 2;
		public static final int NAVI_COLOR = 3;
		public static final int EXIT_COLOR = 4;
		
		public String title = null;
		public String text = null;
		public int id = -1;
		public int cx = 0;
		public int cy = 0;
		public boolean framed = false;
		public int color = UI_COLOR;
		public Bitmap icon = null;
		
		public MenuCell(String t, String txt, int i, int x, int y, int clr) {
			title = t;
			text = txt;
			id = i;
			cx = x;
			cy = y;
			color = clr;
			icon = null;
			framed = false;
		}
		
		public void set(String t, String txt, int i, int x, int y, int clr) {
			title = t;
			text = txt;
			id = i;
			cx = x;
			cy = y;
			color = clr;
			icon = null;
			framed = false;
		}
		
		/**
		 * Changes content only, so cx and cy stay where they were when the cell was created or
		 * last placed by calcPlacement.
		 */
		public void update(String t, String txt, int i, int clr) {
			title = t;
			text = txt;
			id = i;
			color = clr;
			icon = null;
			framed = false;
		}
		
		public void update(String t, String txt, int i, int clr, Bitmap ic) {
			title = t;
			text = txt;
			id = i;
			color = clr;
			icon = ic;
			framed = false;
		}
	}
	
	protected Animation animShow;
	protected Animation animHide;
	
	protected float textSize = 0;
	
	protected Bitmap background = null;
	
	Paint backPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint( Paint.ANTI_ALIAS_FLAG);

	protected float	onePix = 1.0f;
	protected float mTextSize = 0;

    protected int clrUI = UlysseConstants.DEF_UI_COLOR;
    protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR; 
    protected int clrUnit = UlysseConstants.DEF_UI_COLOR;
    protected int clrText = UlysseConstants.DEF_UI_COLOR;
    protected int clrTitle = UlysseConstants.DEF_UI_COLOR;
    protected int clrExit = Color.RED;
    protected int clrApps;
    protected int clrNavi;
    protected int clrComm;

    protected Kuler kuler = new Kuler();
    protected String strBack = "BACK";
    
    protected int moveSlope = 1;
    
    private boolean soundAllowed = true;
    
    private HexGlow circle = null;
    
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    
    private boolean useVerticalHex = false;
    
    private double bigRadius = 0.0;
    private double touchRadius = 0.0;
    
    private final Context mContext;
    private MenuCell [] menu;
    
    private float cellRadius = 0.0f;
    private int mOriginX = 0;
    private int mOriginY = 0;
    
    // hex grid offsets of each cell in units of bigRadius: center, then rings outward
    private double []posCoeffX = {
          0.0,
        -1.0, -0.5, 0.5, 1.0, 0.5, -0.5,
                  -2.0, -1.5, -1.0, 0.0, 1.0, 1.5, 2.0, 1.5, 1.0, 0.0, -1.0, -1.5,
        -3.0, -2.5, -2.0, -1.5, -0.5, 0.5, 1.5, 2.0, 2.5, 3.0, 2.5, 2.0, 1.5, 0.5, -0.5, -1.5, -2.0, -2.5
    };
    /**
     * Paired index by index with posCoeffX; index 2 is (-0.5, 1.0), so with bigRadius 93 and
     * origin (200, 300) that cell sits at (153, 393) after the int truncation.
     */
    private double []posCoeffY = {
        0.0,
        0.0,  1.0, 1.0, 0.0, -1.0, -1.0,
               0.0,  1.0, 2.0, 2.0, 2.0, 1.0, 0.0, -1.0, -2.0, -2.0, -2.0, -1.0,
        0.0,  1.0, 2.0, 3.0, 3.0, 3.0, 3.0, 2.0, 1.0, 0.0, -1.0, -2.0, -3.0, -3.0, -3.0, -3.0, -2.0, -1.0
    };
    
    private int orgX = 0;
    private int orgY = 0;
    
	private boolean backReady = false;
	private AtomicBoolean makeBack = new AtomicBoolean(false); 
	private Bitmap fakeBack = null;

	/**
	 * Field initialisers run before the constructor sets onePix, so this sees 1.0 and the
	 * constructor recomputes it.
	 */
	float mInDistance = 5*onePix;
	float mOffset = 0.0f;
	
    private Paint bitmapPaint = new Paint();

	private int currTouchI = 0;
	private boolean longClickFired = false;
	private float touchX = 0.0f;
	private float touchY = 0.0f;

	private Handler mLongClickHandler = new Handler();
	/**
	 * Posted on ACTION_DOWN over a cell. Setting longClickFired first stops the later ACTION_UP
	 * from also dispatching a plain click.
	 */
	private Runnable doLongClick = new Runnable() {


		@Override
		public void run() {
			longClickFired = true;
			onActionUpOrLongClick(true);
		}
		
	};

	public static final int SET_UNITS_1_ID = 1;
	public static final int SET_UNITS_2_ID = 2;
	public static final int SOUND_ID = 3;
	public static final int MAX_SPEED_ID = 4;
	public static final int HUD_ID = 5;
	public static final int SET_UNITS = 6;
	public static final int SPEED_EDGE_ID = 7;
	public static final int DASHBOARD_ID = 8;
	public static final int NAVI_ID = 9;
	public static final int COMM_ID = 10;
	public static final int PROFILES_ID = 11;
	public static final int RACING_ID = 12;
	public static final int APP_EXIT_ID = 13;
	
	private static final int EXIT_BUTTON_ID = -2;

	protected int mSpeedUnits = 1;
	
	float hsvCurr[] = new float[3];
	
    private OnMenuListener mActionListener;
    
	private boolean isSpeedEdge = true;
	
	protected boolean isTouchFeedback = true;
    
    private ICommandSink mSink = null;

    protected Typeface mFace;
    
    public static int LONG_PRESS_TIMEOUT;
    
	/**
	 * maxRings sets the slot count, for example 3 gives 6*((3-1)*3) = 36 slots; the item width,
	 * height and gap arguments are not read here.
	 */
	public HcMenu(Context context, int maxRings, int itemWidth, int itemHeight, int itemGap) {
		super(context);
		mContext = context;

		// software layer
		ApiFeatures.getInstance().getAdapter().setLayerType(this, 1);

		Resources res = getResources();
		
		// onePix must be set before the sizes below, which are all multiples of it.
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		mTextSize = 18*onePix;
		mOffset = 1.0f + onePix;

		mInDistance = 5*onePix;
		
		int maxItems = 6*((maxRings - 1)*3);
			
		
		menu = new MenuCell[maxItems];
			
		initGraphics(res);
		
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(Color.argb(192, 0, 0, 0));

		// A finger has to move twice the scaled scrollbar size along either axis before a long
		// press is cancelled.
		moveSlope = 2*ViewConfiguration.get(context).getScaledScrollBarSize();

		// A static shared by every instance, refreshed each time a menu is constructed.
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
	    animShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    animShow.setDuration(200);
	    // Fill-before and fill-after keep the alpha at the animation's end points; onAnimationEnd
	    // clears the animation once it finishes.
	    animShow.setFillAfter(true);
	    animShow.setFillBefore(true);
	    animShow.setFillEnabled(true);
	    animShow.setAnimationListener(this);
	    
	    animHide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        animHide.setDuration(200);
        animHide.setFillAfter(true);
        animHide.setFillBefore(true);
        animHide.setFillEnabled(true);
        animHide.setAnimationListener(this);

	    // Loads the colours and flags from the current profile now; show() loads them again before
	    // each appearance.
	    onUpdatePreferences();
	}

    /**
     * Hit tests use bigRadius (0.93 of the cell radius), and the highlight uses touchRadius (1.05
     * of it). With radius 100 these are 93 and 105.
     */
    private void calcPlacement(float radius, int orgX, int orgY) {
        bigRadius = radius*0.93;

        touchRadius = radius*1.05;
        	
        // Limited by both arrays, so slots past the 37 offsets in the tables keep their old
        // coordinates.
        for (int i = 0; i < menu.length && i < posCoeffX.length; i++) {
        	menu[i].cx = (int) (orgX + bigRadius*posCoeffX[i]);
        	menu[i].cy = (int) (orgY + bigRadius*posCoeffY[i]);
        }
    }
	
	private int getCellColor(int type) {
		switch (type) {
		case MenuCell.TOOL_COLOR:
			return clrApps;
		case MenuCell.COMM_COLOR:
			return clrComm;
		case MenuCell.NAVI_COLOR:
			return clrNavi;
		case MenuCell.EXIT_COLOR:
			return clrExit;
		default:
			return clrUI;
		}
	}
	
    /**
     * Measures from the touch position stored by onTouchEvent, which is the point where the finger
     * went down or was released, not where it moved.
     */
    private double getDistance(int i) {

        double dx = menu[i].cx - touchX; 
        double dy = menu[i].cy - touchY;
        return Math.sqrt(dx*dx + dy*dy);
    }
    
    private double getDistance(int i, float x, float y) {

        double dx = menu[i].cx - x; 
        double dy = menu[i].cy - y;
        return Math.sqrt(dx*dx + dy*dy);
    }
    
    /**
     * Slots with no offset in the table get coordinate 0 rather than a grid position.
     */
    private int getItemX(int idx) {
    	if (idx < posCoeffX.length)
            return (int) (mOriginX + bigRadius*posCoeffX[idx]);
    	else
    		return 0;
    }

    private int getItemY(int idx) {
    	if (idx < posCoeffY.length)
    		return (int) (mOriginY + bigRadius*posCoeffY[idx]);
    	else
    		return 0;
    }
    
    private void onActionUpOrLongClick(boolean isLongClick) {
		// Clicks and long presses both go through this lock, so one dispatch runs at a time per
		// menu.
		synchronized (this) {
			if (isLongClick)
				onLongClickDetected();
			else 
				onClickDetected();
		}
    }

	public boolean dispatchOnActionEvent(int root, int mode, int itemId) {   // 0=UP; 1=LONG CLICK
        // With no listener set, the event counts as handled; processClick and processLongClick do
        // not look at the result and hide anyway.
        boolean res = true;
        if (mActionListener != null)
        		res = mActionListener.onAction(this, root, mode, itemId);
        return res; 
	}	

	/**
	 * type and the root value other than -1 only gate and style the glow; the cell content comes
	 * from text, title and icon.
	 */
	protected void drawCell(Canvas canvas, int root, final int x, final int y, final int type, final String text, final String title, final Bitmap icon) {
	
		if (root != -1) {
			final int oldType = type;
			
			if (circle != null) {
				// The hex glow is drawn only before API 14 or when this view is not hardware
				// accelerated.
				if (ANDROID_API_LEVEL < 14 || 
					!ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) {
					circle.draw(canvas, x, y, oldType, true, Color.BLACK, (int)(15*onePix));
				} 
			}

			if (icon != null) {
				drawIcon(canvas, 2*cellRadius, 2*cellRadius, x, y, icon, text);
			} else {	
				headerPaint.setColor(clrUI);
				
				// When both strings are present, the text goes below the centre line in clrUI and
				// the title above it in clrTitle.
				if (title != null && text != null) {
					canvas.drawText(text, x, y + mTextSize, headerPaint);
					headerPaint.setColor(clrTitle);
					canvas.drawText(title, x, y - mTextSize/3, headerPaint);
				} else {
					String mainString = text;
					if (text != null) {
						int len = text.length();
					}
					// A non-empty title wins over the text and is drawn in clrText; otherwise the
					// text keeps clrUI.
					if (title != null && title.length() > 0) {
						mainString = title;
						headerPaint.setColor(clrText);
					}
					// The search for a newline starts at index 1, so a leading newline does not
					// split the label. Otherwise the first part is drawn above centre and the rest
					// below.
					int index = mainString.indexOf('\n', 1);
					if (index == -1) {
						canvas.drawText(mainString, x, y + mTextSize/2, headerPaint);
					} else {
						canvas.drawText(mainString, 0, index, x, y - mTextSize/3, headerPaint);
						canvas.drawText(mainString, index + 1, mainString.length(), x, y + mTextSize, headerPaint);
					}
				}
			}
		}
	}

	protected void drawIcon(Canvas canvas, float canvasWidth, float canvasHeight, int x, int y, Bitmap ic, String str) {
		Bitmap icon = ic;
		// Cells with no icon fall back to a generic shortcut icon, rendered on every draw.
		if (icon == null) {
			icon = IconRenderer.createIcon(getResources().getDrawable(R.drawable.app_shortcut), mContext);
		}

		final int iconWidth = icon.getWidth();
		final int iconHeight = icon.getHeight();
		
		float ix = x;
		float iy = y - iconHeight/2;

		// draw icon
        final float scale = Math.min(canvasHeight, canvasWidth)*0.65f;
		// Small icons are scaled up to 65% of the cell. With cellRadius 60 the limit is 78: a 48
		// px icon (72 < 78) becomes 78x78, while a 64 px icon (96) is drawn at its own size with
		// its top at y-32.
		if (Math.max(iconWidth, iconHeight)*1.5 < scale) {
			int iscale = (int) scale;
			float fscale = iscale;
			Matrix m = new Matrix();
			m.postScale(fscale/iconWidth, fscale/iconHeight);
			Bitmap bmp = Bitmap.createBitmap(icon, 0, 0, iconWidth, iconHeight, m, true);
			
			canvas.drawBitmap(bmp, ix - iscale/2, y - iscale/2, bitmapPaint);
		} else {
			canvas.drawBitmap(icon, ix - iconWidth/2, iy, null);
		}
		
		// draw the title
		int indexCount = 0;
		float textY = y - canvasWidth/2.0f + mTextSize;
		float fx = x;
		float fy = textY;
		float[] widths = new float[str.length()];
		String text = str;
		headerPaint.getTextWidths(str, widths);
		float textLen = 0;
		// Adds up glyph widths until the label exceeds the cell width minus both insets. With a
		// limit of 110 and 12 glyphs of 10 px, the loop stops at index 11.
		for (indexCount = 0; indexCount < widths.length; indexCount++) {
			textLen += widths[indexCount];
			if (textLen > canvasHeight - 2.0f*mInDistance) {
				break;
			}
		}

		// Cuts only when the loop stopped early. In the example this keeps substring(0, 10) plus
		// "..", dropping one more glyph to make room for the dots.
		if (indexCount > 0 && indexCount < widths.length) {
			text = str.substring(0, indexCount - 1).concat("..");
		}
		// Draws the label twice, first as a black stroked copy with a shadow and then as a plain
		// fill in clrText, to give it a dark outline.
		headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        headerPaint.setColor(Color.BLACK);

        headerPaint.setShadowLayer(4*onePix, 0, 0, Color.BLACK);
        canvas.drawText(text, fx, fy, headerPaint);
		headerPaint.setShadowLayer(0, 0, 0, Color.BLACK);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(clrText);
        canvas.drawText(text, fx, fy, headerPaint);
	}

    public ICommandSink getCommandSink() {
        return mSink;
    }

	public int getOriginX()
	{
		return orgX;
	}

	public int getOriginY()
	{
		return orgY;
	}
	
	/**
	 * Fades the menu out and removes any highlight still showing; the view turns invisible only
	 * when animHide ends.
	 */
	public void hide() {
		startAnimation(animHide);	
		TouchButton.get().destroyTouchButton(0);
	}
	
	public void init(float radius, int orgX, int orgY) {
		cellRadius = radius;
		mOriginX = orgX;
		mOriginY = orgY;
		
		// The glow bitmap is sized from the cell radius, so init has to run again if the radius
		// changes.
		circle = new HexGlow((int)radius, (int)(0.3*radius), false, Bitmap.Config.ARGB_8888, false, true, (int)(0.16*radius));
		
	    calcPlacement(radius, orgX, orgY);
	    Log.d(TAG, "init HexMenu");
	}
	
    /**
     * Runs in the constructor while mTextSize is already set. clrUI and clrTitle set here are
     * overwritten by onUpdatePreferences whenever the profile has preferences.
     */
    protected void initGraphics(Resources res){
    	clrUnit = res.getColor(R.color.unit_color);
		
    	clrUI = res.getColor(R.color.unit_color);
    	clrText = res.getColor(R.color.text_color);
    	clrTitle = clrUI;
    	
    	mFace = Typeface.create("sans", Typeface.NORMAL);
    	
		headerPaint.setTypeface(mFace);
    	headerPaint.setStyle(Paint.Style.FILL);
    	headerPaint.setTextSize(mTextSize);
    	headerPaint.setColor(Color.GRAY);
    	headerPaint.setTextAlign(Paint.Align.CENTER);
    	
		headerPaint.setTextScaleX(0.85f);

		strBack = res.getString(R.string.back_menu);
    }

	public void onAnimationEnd(Animation animation) {
		// Only the fade-out makes the view invisible; the fade-in leaves visibility to the caller.
		if (animation == animHide) {
			setVisibility(View.INVISIBLE);
		}
        // Clearing the animation drops the filled-after alpha, so the view is not left stuck at
        // the animation's final state.
        clearAnimation();
        setAnimation(null);
	}

	public void onAnimationRepeat(Animation animation) {
		
	}

	public void onAnimationStart(Animation animation) {
		
	}

	protected void onClickDetected() {
		// Hit circles of neighbouring cells overlap, so the first filled slot in index order
		// within bigRadius of the touch point wins.
		for (int i = 0; i < menu.length; i++) {
			if (menu[i] != null && menu[i].id != -1) {
				double dist = getDistance(i);
				if (bigRadius > dist) {
					processClick(menu[i].id);
					break;
				}
			}
		}
	}

	protected void onDraw(Canvas canvas) {
		// Dims the whole view with 50% black before drawing the optional background bitmap and the
		// cells.
		headerPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight(), headerPaint);
		if (background != null)
			canvas.drawBitmap(background, 0.0f, 0.0f, null);

		for (int i = 0; i < menu.length; i++) {
			if (menu[i] != null && menu[i].id != -1) 
				drawCell(canvas, menu[i].id, menu[i].cx, menu[i].cy, clrUI, menu[i].text, menu[i].title, menu[i].icon);
		}
	}

	protected void onLongClickDetected() {
		for (int i = 0; i < menu.length; i++) {
			if (menu[i] != null && menu[i].id != -1) {
				double dist = getDistance(i);
				if (bigRadius > dist) {
					processLongClick(menu[i].id);
					break;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
		int wide = MeasureSpec.getSize(widthMeasureSpec);
		int hight = MeasureSpec.getSize(heightMeasureSpec);

		measuredWidth = wide;
		measuredHeight = hight;

		if (wide < 10 || hight < 10) return;
		
		// Sets the orientation flag from the aspect ratio, square included as wide, and passes the
		// inverse to updateGrid. Sizes under 10 px are ignored.
		if (wide >= hight)
		{
			useVerticalHex = true;
		} else {
			useVerticalHex = false;
		}
	
		updateGrid(!useVerticalHex);
	}

	/**
	 * Returns true only for a down or move that lands inside a filled cell. On a move the
	 * highlight is rebuilt only when the finger reaches a different cell than currTouchI.
	 */
	protected boolean onTouchDetected(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();

		for (int i = 0; i < menu.length; i++) {
			if (menu[i] != null && menu[i].id != -1) {

				double dist = getDistance(i, x, y);
				if (bigRadius > dist) {
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						if (isTouchFeedback)
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						
						currTouchI = i;
						// Shows the highlight with the title, or with the text when the title is
						// null, in the colour of the cell's category.
						TouchButton.get().addTouchButton(0, menu[i].cx, menu[i].cy, (float)touchRadius, null, 
								(menu[i].title == null) ? menu[i].text : menu[i].title, TouchButton.TYPE_HEX_VERTICAL,
								getCellColor(menu[i].color), false, 0.5f);
						return true;
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						if (i != currTouchI) {
							if (isTouchFeedback)
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							TouchButton.get().destroyTouchButton(0);
							currTouchI = i;
							TouchButton.get().addTouchButton(0, menu[i].cx, menu[i].cy, (float)touchRadius, null, 
									(menu[i].title == null) ? menu[i].text : menu[i].title, TouchButton.TYPE_HEX_VERTICAL,
									getCellColor(menu[i].color), false, 0.5f);
						}
						return true;
					}
				}

			}
		}
		

		return false;
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			longClickFired = false;
			touchX =  event.getX();
			touchY = event.getY();
			// A long press is scheduled only when the down lands on a cell; any earlier pending
			// one is removed first.
			if (onTouchDetected(event)) {
				// initiate long click
				mLongClickHandler.removeCallbacks(doLongClick);
				mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
			}
			
			break;

		case MotionEvent.ACTION_MOVE:
			// Movement is measured from the down point, not the previous move, and touchX/touchY
			// are not updated here.
			if (Math.abs(touchX - event.getX()) > moveSlope || Math.abs(touchY - event.getY()) > moveSlope) {
				mLongClickHandler.removeCallbacks(doLongClick);
				if (!onTouchDetected(event)) {
					TouchButton.get().destroyTouchButton(0);
					// -1 makes the next move onto any cell count as a change and rebuild the
					// highlight.
					currTouchI = -1;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			mLongClickHandler.removeCallbacks(doLongClick);
			// The release point becomes the click target, so sliding onto another cell and lifting
			// there selects that cell.
			touchX =  event.getX();
			touchY = event.getY();
			TouchButton.get().destroyTouchButton(0);
			if (!longClickFired)
				onActionUpOrLongClick(false);
			onTouchDetected(event);
			break;

		default:
			return false;
		}
		
		return true;
	}

	public void onUpdatePreferences() {
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);

		if (prefs != null) {
			isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
	
			soundAllowed = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
	
	    	clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
	    	clrTitle = clrUI;
	
	    	// The inactive colour is the UI colour at half HSV value. The saved value is put back
	    	// because hsvCurr is a shared field.
	    	Color.colorToHSV(clrUI, hsvCurr);
	    	float val = hsvCurr[2];
	    	hsvCurr[2] *= 0.5;
	    	clrNonactiveCell = Color.HSVToColor(hsvCurr);
	    	hsvCurr[2] = val;
	
	    	// Navigation and communication colours come from Kuler's derived colours for the base
	    	// UI colour; the apps colour stays the base itself.
	    	kuler.setBase(clrUI);
	    	clrApps = clrUI;
	    	clrNavi = kuler.clrAdd1;
	    	clrComm = kuler.clrAdd2;

	    	// Units are stored as a string preference and parsed, with "1" as the default.
	    	mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
		}
		
	}
	
	protected void processClick(int num) {

		// Mode 0 marks a plain click; the menu closes whatever the listener returns.
		dispatchOnActionEvent(num, 0, 0);
		hide();
	}

	protected void processLongClick(int num) {
		dispatchOnActionEvent(num, 1, 0);
		hide();
	}

	/**
	 * Marks every slot empty without freeing it, so later setMenuItem calls reuse the objects and
	 * keep their positions.
	 */
	public void reset() {
		for (int i = 0; i < menu.length; i++) {
			if (menu[i] != null)
				menu[i].id = -1;
		}
	}

	public void setCommandSink(ICommandSink sink) {
		mSink = sink;
	}
	
	/**
	 * Indexes at or past the slot count are ignored. A new cell takes its grid position from the
	 * current bigRadius and origin.
	 */
	public void setMenuItem(int index, String t, String txt, int id, int type) {
		if (index < menu.length) {
			if (menu[index] == null) 
				menu[index] = new MenuCell(t, txt, id, getItemX(index), getItemY(index), type);
			else
				menu[index].update(t, txt, id, type);
		}
	}

	public void setMenuItem(int index, String t, String txt, int id, int type, Bitmap icon) {
		if (index < menu.length) {
			if (menu[index] == null)
				menu[index] = new MenuCell(t, txt, id, getItemX(index), getItemY(index), 0);
			menu[index].update(t, txt, id, type, icon);
		}
	}

	public void setOnActionListener(OnMenuListener ls) {
		mActionListener = ls;
	}
	
	/**
	 * Moves every cell by recomputing placement with the stored cellRadius, so init should have
	 * set the radius first.
	 */
	public void setOrigin(int x, int y)
	{
		orgX = x; 
		orgY = y;
		calcPlacement(cellRadius, orgX, orgY);
	}
	
	/**
	 * Preferences are reloaded on every show, so profile changes appear the next time the menu
	 * opens.
	 */
	public void show() {
		onUpdatePreferences();
		startAnimation(animShow);
	}
	
	public void updateGrid(boolean useVertical) {
	}

}
