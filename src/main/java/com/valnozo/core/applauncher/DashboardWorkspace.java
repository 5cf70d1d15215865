package com.valnozo.core.applauncher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnozo.core.AnimRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.appservices.AppCell;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.FolderCell;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.ui.ArrowAnimator;
import com.valnozo.core.ui.ArrowView2;
import com.valnozo.core.ui.ShortcutDialView;
import com.valnozo.core.ui.TouchLongPressView;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.util.ApiFeatures;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard workspace that lays out the shortcut tiles and the navigation arrows.
 */
public class DashboardWorkspace extends ViewGroup implements TouchLongPressView.TouchActionListener, 
															 ArrowAnimator.AnimationListener, 
															 View.OnLongClickListener {

	private static String LOG_TAG = "AppLauncherWorkspace"; 
	
	// here are the coefficients for grid layout
	
	private static final float GRID_FRACTIONS[][][] = {
		
		/* layout table rules:
				the first index selects the layout: (items - 1) * 2, plus 1 when the free area is not taller than wide
				 	0 and 1 - single layout
				 	2 and 3 - two items layout
				 	4 and 5 - three items layout
				 	...
				
			 table rule - 4 items:
				1st - width relatively to total width 
				2nd - height relatively to total height
				3rd - left side relations to total width
				4th - top side relation to total height
		*/
			
		// single item grid
		
		{{1, 1, 0, 0}},
		{{1, 1, 0, 0}},
		
		// two items layouts - horizontal and vertical
		
		{{1, 0.5f, 0, 0}, {1, 0.5f, 0, 0.5f}},
		{{0.5f, 1, 0, 0}, {0.5f, 1, 0.5f, 0}},		
		
		// 3 items grid
		
		{{0.5f, 0.5f, 0, 0}, {0.5f, 0.5f, 0.5f, 0}, {0.5f, 0.5f, 0f, 0.5f}},
		{{0.5f, 0.5f, 0, 0}, {0.5f, 0.5f, 0.5f, 0}, {0.5f, 0.5f, 0f, 0.5f}},

		// 4 items grid
		
		{{0.5f, 0.5f, 0, 0}, {0.5f, 0.5f, 0.5f, 0}, {0.5f, 0.5f, 0, 0.5f}, {0.5f, 0.5f, 0.5f, 0.5f}},
		{{0.5f, 0.5f, 0, 0}, {0.5f, 0.5f, 0.5f, 0}, {0.5f, 0.5f, 0, 0.5f}, {0.5f, 0.5f, 0.5f, 0.5f}},
		
		// 5 items grid
		
		{{0.5f, 1f/3, 0, 0}, {0.5f, 1f/3, 0.5f, 0}, {0.5f, 1f/3, 0, 1f/3}, {0.5f, 1f/3, 0.5f, 1f/3}, {0.5f, 1f/3, 0f, 2f/3}, {0.5f, 1f/3, 0.5f, 2f/3}},
		{{1f/3, 0.5f, 0, 0}, {1f/3, 0.5f, 0, 0.5f}, {1f/3, 0.5f, 1f/3, 0}, {1f/3, 0.5f, 1f/3, 0.5f}, {1f/3, 0.5f, 2f/3, 0}, {1f/3, 0.5f, 2f/3, 0.5f}},

		// 6 items grid
		
		{{0.5f, 1f/3, 0, 0}, {0.5f, 1f/3, 0.5f, 0}, {0.5f, 1f/3, 0, 1f/3}, {0.5f, 1f/3, 0.5f, 1f/3}, {0.5f, 1f/3, 0, 2f/3}, {0.5f, 1f/3, 0.5f, 2f/3}},
		{{1f/3, 0.5f, 0, 0}, {1f/3, 0.5f, 0, 0.5f}, {1f/3, 0.5f, 1f/3, 0}, {1f/3, 0.5f, 1f/3, 0.5f}, {1f/3, 0.5f, 2f/3, 0}, {1f/3, 0.5f, 2f/3, 0.5f}},
		
		// 7
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},
		
		// 8
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},

		// 9
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},
		{{1f/3, 1f/3, 0, 0}, {1f/3, 1f/3, 1f/3, 0}, {1f/3, 1f/3, 2f/3, 0}, {1f/3, 1f/3, 0, 1f/3}, {1f/3, 1f/3, 1f/3, 1f/3}, {1f/3, 1f/3, 2f/3, 1f/3}, {1f/3, 1f/3, 0, 2f/3}, {1f/3, 1f/3, 1f/3, 2f/3}, {1f/3, 1f/3, 2f/3, 2f/3}},

		// 10
		{{1f/3, 1f/4, 0, 0}, {1f/3, 1f/4, 1f/3, 0}, {1f/3, 1f/4, 2f/3, 0}, {1f/3, 1f/4, 0, 1f/4}, {1f/3, 1f/4, 1f/3, 1f/4}, {1f/3, 1f/4, 2f/3, 1f/4}, {1f/3, 1f/4, 0, 2f/4}, {1f/3, 1f/4, 1f/3, 2f/4}, {1f/3, 1f/4, 2f/3, 2f/4}, {1f/3, 1f/4, 0, 3f/4}, {1f/3, 1f/4, 1f/3, 3f/4}, {1f/3, 1f/4, 2f/3, 3f/4}},
		{{1f/4, 1f/3, 0, 0}, {1f/4, 1f/3, 1f/4, 0}, {1f/4, 1f/3, 2f/4, 0}, {1f/4, 1f/3, 3f/4, 0}, {1f/4, 1f/3, 0, 1f/3}, {1f/4, 1f/3, 1f/4, 1f/3}, {1f/4, 1f/3, 2f/4, 1f/3}, {1f/4, 1f/3, 3f/4, 1f/3}, {1f/4, 1f/3, 0, 2f/3}, {1f/4, 1f/3, 1f/4, 2f/3}, {1f/4, 1f/3, 2f/4, 2f/3}, {1f/4, 1f/3, 3f/4, 2f/3}},

		// 11
		{{1f/3, 1f/4, 0, 0}, {1f/3, 1f/4, 1f/3, 0}, {1f/3, 1f/4, 2f/3, 0}, {1f/3, 1f/4, 0, 1f/4}, {1f/3, 1f/4, 1f/3, 1f/4}, {1f/3, 1f/4, 2f/3, 1f/4}, {1f/3, 1f/4, 0, 2f/4}, {1f/3, 1f/4, 1f/3, 2f/4}, {1f/3, 1f/4, 2f/3, 2f/4}, {1f/3, 1f/4, 0, 3f/4}, {1f/3, 1f/4, 1f/3, 3f/4}, {1f/3, 1f/4, 2f/3, 3f/4}},
		{{1f/4, 1f/3, 0, 0}, {1f/4, 1f/3, 1f/4, 0}, {1f/4, 1f/3, 2f/4, 0}, {1f/4, 1f/3, 3f/4, 0}, {1f/4, 1f/3, 0, 1f/3}, {1f/4, 1f/3, 1f/4, 1f/3}, {1f/4, 1f/3, 2f/4, 1f/3}, {1f/4, 1f/3, 3f/4, 1f/3}, {1f/4, 1f/3, 0, 2f/3}, {1f/4, 1f/3, 1f/4, 2f/3}, {1f/4, 1f/3, 2f/4, 2f/3}, {1f/4, 1f/3, 3f/4, 2f/3}},

		// 12
		{{1f/3, 1f/4, 0, 0}, {1f/3, 1f/4, 1f/3, 0}, {1f/3, 1f/4, 2f/3, 0}, {1f/3, 1f/4, 0, 1f/4}, {1f/3, 1f/4, 1f/3, 1f/4}, {1f/3, 1f/4, 2f/3, 1f/4}, {1f/3, 1f/4, 0, 2f/4}, {1f/3, 1f/4, 1f/3, 2f/4}, {1f/3, 1f/4, 2f/3, 2f/4}, {1f/3, 1f/4, 0, 3f/4}, {1f/3, 1f/4, 1f/3, 3f/4}, {1f/3, 1f/4, 2f/3, 3f/4}},
		{{1f/4, 1f/3, 0, 0}, {1f/4, 1f/3, 1f/4, 0}, {1f/4, 1f/3, 2f/4, 0}, {1f/4, 1f/3, 3f/4, 0}, {1f/4, 1f/3, 0, 1f/3}, {1f/4, 1f/3, 1f/4, 1f/3}, {1f/4, 1f/3, 2f/4, 1f/3}, {1f/4, 1f/3, 3f/4, 1f/3}, {1f/4, 1f/3, 0, 2f/3}, {1f/4, 1f/3, 1f/4, 2f/3}, {1f/4, 1f/3, 2f/4, 2f/3}, {1f/4, 1f/3, 3f/4, 2f/3}},
};

	
	private static final int PANEL_CONFIG[][] = {
		{0, 17, 0, 0},
		{0, 33, 0, 0}, 
		{0, 33, 0, 0}, 
		{0, 17, 0, 0},
		{2, 33, 0, 0},
		{2, 17, 0, 0},
		{3, 17, 0, 0},
		{3, 33, 0, 0},
		{4, 33, 0, 0},
		{4, 17, 0, 0},
		{4, 17, 0, 0},
		{5, 33, 0, 0},
		{6, 17, 0, 0},
		{6, 33, 0, 0},
		{7, 33, 0, 0},
		{7, 33, 0, 0}
	};

	
	public  final int slotCount;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Replaced in the constructor by 2*pixelSize, or by 2 on small screens.
	 */
	private int margin = 2; // by default the margin is two pixel reserved between rectangles
	
	// size of the navigation arrows, derived from the workspace size
	
	private int arrowSize = 0;

	float pixelSize = 1;					// size of the one device pixel depending on display density 

	float aspectRatio = 1.0f;

	float scale = 1.0f;

	AppLauncherDialogs menu = null;
	AppListCache store = null;
	
	final ColorScheme palette = new ColorScheme();

	// private fields
	
	private Cell currentItem = null; // the pointer to the current item cell
	
	/**
	 * itemViews and itemRects are parallel lists, created together on first fill and null until
	 * then.
	 */
	private List<ShortcutDialView> itemViews; 
	private List<RectF> itemRects;
	
	private ArrowView2 backArrow;
	private RectF backRect;

	private ArrowView2 middleArrow;
	private RectF middleRect;

	private ArrowView2 thirdArrow;
	private RectF thirdRect;
	
	private ArrowAnimator animator = null;
	
	private int halfWidth = 135;			// half of the big compass width
	private int halfHeight = 135;			// half of the big compass height
	
	final AppCompatActivity activity;
	
	private	String	appsLabel = "APPS";
	private	String	commLabel = "COMM";
	private	String	naviLabel = "NAVI";
	
	private int  mode = 0;
	private int  modeIndex = 0;
	
	private int uiColor = ColorDefaults.DEFAULT_UI_COLOR;
	
	private int baseColor;
	private int commColor;
	private int naviColor;

	private int currentColor;
	
	
	public boolean portrait = false; // set this flag at every onMeasure() to get the orientation
	
	/**
	 * Order matters here. loadPreferences sets labels and colours before the arrows exist.
	 * addBackArrow sets arrowSize, which the other two arrows are built with. animator must exist
	 * before any calculateAndMeasure checks it. setMode runs last because it relabels the arrows
	 * and fills the items.
	 */
	public DashboardWorkspace (AppCompatActivity actParent, AppListCache listStore) {
		super(actParent);
		
		itemViews = null;
		itemRects = null;
		backArrow = null;
		backRect = new RectF();
		middleArrow = null;
		middleRect = new RectF();
		thirdArrow = null;
		thirdRect = new RectF();

		this.activity = actParent;
		this.store = listStore;
		
		Handler h = new Handler();
		
		this.setBackgroundColor(Color.BLACK);

		// initialize placement of the items and arrows

		Log.d(LOG_TAG, "initDashboard");
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);	

		String pkgName = activity.getPackageName();
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		aspectRatio = (screenHeight > screenWidth) ? (float)screenHeight/screenWidth : (float)screenWidth/screenHeight;

		int minDim = Math.min(screenWidth, screenHeight);
		// A shorter side of 720 gives 2.25 and 480 gives 1.5.
		scale = minDim / 320f;
		
		Resources res = getResources();
		
		int smallWidth 	 = res.getDimensionPixelSize(DimenIds.compass_small_width);
		int smallHeight  = res.getDimensionPixelSize(DimenIds.compass_small_height);
		int bigWidth 	 = res.getDimensionPixelSize(DimenIds.compass_big_width);
		int bigHeight  	 = res.getDimensionPixelSize(DimenIds.compass_big_height);
		int topOffset    = res.getDimensionPixelSize(DimenIds.compass_top_offset);
		
		halfWidth = bigWidth / 2;
		halfHeight = bigHeight / 2;
		
		int l = pkgName.length();

		float onePixel = res.getDimension(DimenIds.one_pixel_real);
		pixelSize = onePixel;
		// Example: one_pixel_real of 3 px gives a margin of 6.
		margin = (int)(2*pixelSize);
		
		// extra slots depend on the package name length
		int slotNum = 0;
		// Package names longer than 27 characters give 12 slots, others give 6. slotCount is final
		// and set only here.
		if (l > 27) slotNum = 8;
		else slotNum = 2;

		int maxSize = Math.max(screenWidth, screenHeight);
		
		// Screens whose longest side is at most 400 px use a fixed 2 px margin.
		if (maxSize <= 400) {
			margin = 2;
		}
		
		// Example: a 270 px big compass gives halfWidth 135, raised to 148 when the screen ratio
		// exceeds 1.6 (1920x1080 is 1.78).
		if (aspectRatio > 1.6) {
			halfWidth = (int)(halfWidth * 1.1);
			halfHeight = (int)(halfHeight * 1.1);
		}
		
		slotCount = 4 + slotNum;
		
		currentItem = null; // current folder or root folder. Initially root folder is selected by default

		loadPreferences();
		
		animator = new ArrowAnimator(this);
		animator.setTarget(this);
		
		// The arrows first get rects from the compass half sizes. onMeasure recomputes them from
		// the real view size.
		addBackArrow(halfWidth, halfHeight);
		addMiddleArrow(halfWidth, halfHeight, 6, commLabel);
		addThirdArrow(halfWidth, halfHeight, 7, naviLabel);
	
		// get the last used mode and set it as a current mode
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(activity);
		int m = 0;
		if (prefs != null) {
			m = prefs.getInt("PREF_DASHBOARD_MODE", 0);
		}
		// mode starts at 0, so prevMode is 0 for this call. Before the first measure the measured
		// size is 0, so items start with empty rects until onMeasure re-measures them.
		setMode(m);
	}

	
	/** 
	 * add single dash item view 
	 * used to add new just created item
	 */
	
    private void addItemView (Cell addCell, int width, int height, int margin) {
		Log.d(LOG_TAG, "addDashItemView long");
		
    	if (itemViews == null && itemRects == null) {
    		itemViews = new ArrayList<ShortcutDialView>();
    		itemRects = new ArrayList<RectF>();
    	}

    	// if there is no slots for new item - don't add new one
		if (itemViews.size() > slotCount || currentItem.isFixed() ) return;
		
    	if (itemViews.size() < slotCount) {
			// create new empty view at itemrects.next and add it to screen
    		RectF r = itemRect(width, height, margin, itemViews.size()+1, itemViews.size());			
			ShortcutDialView itemView = createItemView((int)r.width(), (int)r.height(), this.margin, itemViews.size(), 0);
			itemViews.add(itemView);
			itemRects.add(r);
			
	        // set item to View
			if (itemViews.size() > 1) {
				// While slots remain, the new empty view is appended and the data goes into the
				// view before it, which was the empty slot. This keeps the empty slot last.
				itemViews.get(itemViews.size() - 2).setItemData(addCell);
			}
    	}
		else {
			// With every slot taken, the last view is overwritten. The dialog appears only in the
			// 6-slot configuration, so with 12 slots the overwrite is silent.
			itemViews.get(slotCount - 1).setItemData(addCell);
			if (slotCount < 10) showNoSlotsDialog();
		}
		
		// Layout and measure everything
		calculateAndMeasure(width, height);
		requestLayout();
    	invalidate();

	}
    
    /**
     * Add a back arrow button to the layout
     */
    
	private void addBackArrow(int width, int height) {
		Log.d(LOG_TAG, "addHomeBackArrow");

		arrowSize = (int)(Math.min(width, height)*(2f/11f));
		
		if (backArrow == null) {
			Resources res = getResources();
			backArrow = new ArrowView2(activity, 5, res.getString(ResourceIds.back_menu), "",
					arrowSize, margin, scale);
		}
		
		backRect = backArrowRect(width, height);
		
		// set back list button
		backArrow.resizeArrow(width, height);
		backArrow.setOnTouchActionListener(this);
		backArrow.setOnLongClickListener(this);
		
		// add to this, otherwise there will be no size and no visibility
		addView(backArrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		calculateAndMeasure(width, height);
	}
	

	/**
     * Add a second arrow button to the layout
     */
    
	private void addMiddleArrow(int width, int height, int arrowType, String label) {
		Log.d(LOG_TAG, "addMiddleArrow");
		if (middleArrow == null) {
			Resources res = getResources();
			middleArrow = new ArrowView2(activity, arrowType, label, "",
				 			 arrowSize, margin, scale);
		}
		
		middleRect = middleArrowRect(width, height);

		// set middle arrow button
		middleArrow.resizeArrow(width, height);
		middleArrow.setOnTouchActionListener(this);
		middleArrow.setOnLongClickListener(this);
		
		// add to this, otherwise there will be no size and no visibility
		addView(middleArrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		calculateAndMeasure(width, height);
	}

	
	/**
     * Add a third arrow button to the layout
     */
    
	private void addThirdArrow(int width, int height, int arrowType, String label) {
		Log.d(LOG_TAG, "addThirdArrow");
		
		if (thirdArrow == null) {
			Resources res = getResources();			
			thirdArrow = new ArrowView2(activity, arrowType, label, "",
				 			 arrowSize, margin, scale);
		}
		
		thirdRect = thirdArrowRect(width, height);

		// set third arrow button
		thirdArrow.resizeArrow(width, height);
		thirdArrow.setOnTouchActionListener(this);
		thirdArrow.setOnLongClickListener(this);
		
		// add to this, otherwise there will be no size and no visibility
		addView(thirdArrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		calculateAndMeasure(width, height);
	}

	private void calculateAndMeasure(int width, int height) {
		Log.d(LOG_TAG, "calculateAndMeasure");
		
		// keep the current layout while the arrows are animated
		if (animator != null && animator.isRunning()) {
			return;
		}
	
		// fill the item rects with sizes here
		if (itemViews != null && itemViews.size() > 0) {
			for (int i = 0; i < itemViews.size(); ++i) {
				RectF r = itemRect(width, height, margin, itemViews.size(), i);			
				itemRects.set(i, r);
				View v = itemViews.get(i);
		        if (v != null) {
		        	v.measure(MeasureSpec.makeMeasureSpec((int)r.width(), MeasureSpec.EXACTLY), 
		        			  MeasureSpec.makeMeasureSpec((int)r.height(), MeasureSpec.EXACTLY));      
		        }
			}	
		}
		
		arrowSize = (int)(Math.min(height, width)*(2f/11f));
		
		// set back list button
		
		if (backArrow != null) {
			backRect = backArrowRect(width, height);
			backArrow.setArrowSize(arrowSize);
			backArrow.measure(MeasureSpec.makeMeasureSpec((int)backRect.width(), MeasureSpec.EXACTLY), 
						     MeasureSpec.makeMeasureSpec((int)backRect.height(), MeasureSpec.EXACTLY));
		}
		
		// set second visible arrow
		if (middleArrow != null) {
			middleRect = middleArrowRect(width, height);
			middleArrow.setArrowSize(arrowSize);
			middleArrow.measure(MeasureSpec.makeMeasureSpec((int)middleRect.width(), MeasureSpec.EXACTLY), 
							    MeasureSpec.makeMeasureSpec((int)middleRect.height(), MeasureSpec.EXACTLY));
		}
		
		// set third visible arrow
		if (thirdArrow != null) {
			thirdRect = thirdArrowRect(width, height);
			thirdArrow.setArrowSize(arrowSize);
			thirdArrow.measure(MeasureSpec.makeMeasureSpec((int)thirdRect.width(), MeasureSpec.EXACTLY), 
							   MeasureSpec.makeMeasureSpec((int)thirdRect.height(), MeasureSpec.EXACTLY));
		}
		
	}

	
	/**
	 * Calculate and create backArrowRect 
	 */
	
	private RectF backArrowRect(int width, int height) {
		RectF result = new RectF();
		int orthoSize = Math.min(width, height) / 3;

		// In landscape the arrows sit in the right fifth of the width, each one third of the
		// height. Example: 1920x1080 gives orthoSize 360 and a column from 1536, so the back arrow
		// spans x 1548..1908 and y margin..360+margin. Portrait mirrors this in the bottom fifth,
		// starting from the right edge.
		if (width >= height) {
			// back arrow is on the top of the right column
			float size = width / 5.0f;
			float start = width - size;
			float center = size / 2.0f;
			// orthoSize / 2 is integer division, so 361 gives 180.
			float halfOrtho = orthoSize / 2;
			result.set(center - halfOrtho + start, margin, start + (center + halfOrtho), orthoSize + margin);
		} else {
			/* back arrow is on the right of the bottom row
			 * . . . 
			 * . . .[]
			 */
			float size = height / 5.0f;
			float start = height - size;
			float center = size / 2.0f;
			float halfOrtho = orthoSize / 2;
			result.set( width - orthoSize - margin, center - halfOrtho + start,
						width - margin	  , start + (center + halfOrtho) );
		}
		
		return result;
	}

	
	/**
	 * calculates items rectangle positions according to the layout
	 * @param width - width of the view
	 * @param height - height of the view
	 * @param dashMargin - margin around the items
	 * @param slots - number of items on which the layout placed
	 * @param position - the item number for which the rectangle should be calculated 
	 * @return the item rectangle, empty when no layout exists for the slots count
	 */
	
	private RectF itemRect(int width, int height, float dashMargin, int slots, int position) {
		// Rect for slot `position` in a layout of `slots` cells. The longer side loses 2/9 for the
		// arrows, and the rest, minus a margin on each side, is split by the GRID_FRACTIONS row.
		// Example: portrait 1080x1920, margin 2, slots 4, position 3 gives h = 1493.3, h2 =
		// 1489.3, w2 = 1076, row 6 and rect 540, 746.7, 1078, 1491.3. Position must be below the
		// row length or the lookup throws.
		RectF result = new RectF();
		
		float w = width;
		float h = height;
		
		// reserve the part of the longer side for the arrows
		if (width > height) {
			w -= 0.22222222f * w;
		} else {
			h -= 0.22222222f * h;
		}
		
		float h2 = h - 2*dashMargin;
		float w2 = w - 2*dashMargin;
		
		int tn = (slots - 1) * 2;
		// Orientation is taken from the free area after the arrow reserve, not from the view.
		// Example: a 1000x1100 view leaves h = 855.6, which is less than w, so the landscape row
		// is used.
		if (h2 > w2) {
			// portrait orientation
		} else {
			// lanscape orientation
			tn += 1;
		}
		
		// Rows exist for 1 to 12 slots (24 rows). Larger slot counts skip this block and return an
		// empty rect.
		if (tn < GRID_FRACTIONS.length ) {
			float cw = GRID_FRACTIONS[tn][position][0];
			float ch = GRID_FRACTIONS[tn][position][1];
			float left = GRID_FRACTIONS[tn][position][2];
			float top = GRID_FRACTIONS[tn][position][3];
		
			left = w2 * left + dashMargin;
			top = h2 * top + dashMargin;
		
			result.set( left, 	top, 
						left + cw * w2, 	top + ch * h2 );
		
		}
		
		return result;
	}

	
    /**
	 * Calculate and create middleArrowRect 
	 */
	
	private RectF middleArrowRect(int width, int height) {
		RectF result = new RectF();
		int orthoSize = Math.min(width, height) / 3;

		if (width >= height) {
			// middle arrow is in the middle of the right column
			float size = width / 5.0f;
			float start = width - size;
			float center = size / 2.0f;
			float halfOrtho = orthoSize / 2;
			// The middle arrow takes the second third of the column: y 360+margin..720+margin in
			// the 1920x1080 example.
			result.set(center - halfOrtho + start, orthoSize + margin, start + (center + halfOrtho), orthoSize * 2 + margin);
		} else {
			/* middle arrow is second from the right of the bottom row
			 * . . .
			 * . .[]
			 */
			float size = height / 5.0f;
			float start = height - size;
			float center = size / 2.0f;
			float halfOrtho = orthoSize / 2;
			// In portrait the middle arrow sits one orthoSize to the left of the back arrow.
			result.set( width - orthoSize * 2 - margin, center - halfOrtho + start,
						width - orthoSize - margin	  , start + (center + halfOrtho) );
		}
		
		return result;
	}

	
	/**
	 * Calculate and create thirdArrowRect 
	 */
	
	private RectF thirdArrowRect(int width, int height) {
		RectF result = new RectF();
		int orthoSize = Math.min(width, height) / 3;

		if (width >= height) {
			// third arrow is on the bottom of the right column
			float size = width / 5.0f;
			float start = width - size;
			float center = size / 2.0f;
			float halfOrtho = orthoSize / 2;
			// The third arrow runs from two thirds down to the bottom edge, so it ends at height
			// rather than height+margin.
			result.set(center - halfOrtho + start, orthoSize * 2 + margin, start + (center + halfOrtho), height);
		} else {
			/* third arrow is on the left of the bottom row
			 * . . . 
			 * []. . 
			 */
			float size = height / 5.0f;
			float start = height - size;
			float center = size / 2.0f;
			float halfOrtho = orthoSize / 2;
			result.set( 0, center - halfOrtho + start,
						orthoSize - margin	  , start + (center + halfOrtho) );
		}

		return result;
	}


	
	
    /**
     * creates and initialize a new ShortcutDialView with dash item data
     * add a new view to workspace
     */
    private ShortcutDialView createItemView ( int maxWidth, int maxHeight, int margin, int viewId, int type) {

		Log.d(LOG_TAG, "createItemView");
		
		ShortcutDialView itemView = new ShortcutDialView(activity, margin, pixelSize, currentColor);
		
		// Each dial is capped at the shorter screen side. Its real size arrives later through
		// measure.
		int slotSize = Math.min(screenWidth, screenHeight);
		if (maxWidth > slotSize) maxWidth = slotSize;
		if (maxHeight > slotSize) maxHeight = slotSize;
		
		itemView.updateDimensions(maxWidth, maxHeight);
		itemView.setId(viewId);
        
        itemView.setOnLongClickListener(this); 
        itemView.setOnTouchActionListener(this);
		
		// The layout params are zero. Size comes only from the EXACTLY measure in
		// calculateAndMeasure, and position from onLayout.
		addView(itemView, new ViewGroup.LayoutParams(0, 0));
        
        System.gc();
		return itemView;
	}
    
    
    
    /**
     * Iterate through the item cell in data
     * show dials in corresponding slots
     * 
     */
    private void fillItems(Cell data, int width, int height, int margin) {
    	
    	if (itemViews == null && itemRects == null) {
    		itemViews = new ArrayList<ShortcutDialView>();
    		itemRects = new ArrayList<RectF>();
    	}
		// Old views are removed from this group before the lists are cleared. Otherwise they would
		// stay attached as children.
		if (itemViews.size() > 0) {
			for (int i = 0; i < itemViews.size(); ++i) {
				removeView(itemViews.get(i));
			}
			itemViews.clear();
			itemRects.clear();
		}
		
		int ccount = data.getChildCount();
		// A full folder shows exactly its first slotCount children with no empty slot. Otherwise
		// one cell is kept for the add slot, which gets a view only when the folder is not fixed.
		if (ccount >= slotCount) {
			// parent cell is full - show only the first slotCount children
    		for (int i=0; i<slotCount; ++i) {
    			RectF r = itemRect(width, height, margin, slotCount, i);			
    			// Each view's id is its 0-based index, matching its position in itemViews and
    			// itemRects.
    			ShortcutDialView itemView = createItemView((int)r.width(), (int)r.height(), margin, itemViews.size(), 0);
    			itemViews.add(itemView);
    			itemRects.add(r);
    			
    	        itemView.setItemData(data.getChild(i));
    		}
    		
		} else {
			// fill only present cells
			for (int i=0; i<ccount; ++i) {
    			RectF r = itemRect(width, height, margin, ccount+1, i);			
    			ShortcutDialView itemView = createItemView((int)r.width(), (int)r.height(), margin, itemViews.size(), 0);
    			itemViews.add(itemView);
    			itemRects.add(r);
    			
    	        itemView.setItemData(data.getChild(i));
    		}

			if (!data.isFixed()) {
				// add empty view for new item if needed
				RectF r = itemRect(width, height, margin, ccount+1, ccount);
				ShortcutDialView itemView = createItemView((int)r.width(), (int)r.height(), margin, itemViews.size(), 0);
				itemViews.add(itemView);
				itemRects.add(r);
			}
		}
		System.gc();
    }
    
	/**
	 * Set middle arrow image
	 * @param arrowType - arrow type
	 * @param arrowText - new arrow text
	 */
	
	private void setMiddleArrowLabel(int arrowType, String arrowText) {
		if (middleArrow != null) {
			middleArrow.setArrowTypeAndText(arrowType, arrowText);
		}
	}
	
	
	/**
	 * Set third arrow image
	 * @param arrowType - arrow type
	 * @param arrowText - new arrow text
	 */
	
	private void setThirdArrowLabel(int arrowType, String arrowText) {
		if (thirdArrow != null) {
			thirdArrow.setArrowTypeAndText(arrowType, arrowText);
		}
	}
	

    /**
     * Fill the item slots with the children of the given cell and lay them out
     */
    
    private void showWorkspace(Cell data) {
		Log.d(LOG_TAG, "showDashboardWorkspace");
    	
    	// Uses the current measured size, which is 0 before the first measure.
    	int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// fill in data into the Item Slots
		fillItems(data, width, height, margin);
        
        // Layout and measure everything
        calculateAndMeasure(width, height);
    	requestLayout();
    }

	/**
	 * Shown when all item slots are occupied
	 * and user adds another item
	 */
	
	private void showNoSlotsDialog() {
		
		AlertDialog dlg = new AlertDialog.Builder(activity)
	    .setIcon(DrawableIds.icon)
	    .setTitle(ResourceIds.dlg_no_slots)
	    .setMessage(ResourceIds.dlg_no_slots_msg)
	    .setPositiveButton(ResourceIds.dlg_no_slots_no_pro, new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int whichButton) {
	       }
	    })
	    .setNegativeButton(ResourceIds.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int whichButton) {
	    	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.pro"));
	    	   intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    	   activity.startActivity(intent);

	       }
	    })
	    .create();

		// The activity must be an AppLauncherActivity. The flag keeps the dialog window fullscreen
		// in immersive mode.
		if (((AppLauncherActivity)activity).immersiveMode) {
			// immersive mode
    		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

		dlg.show();
	}

    @Override
    public void onFinished() {
    	Log.d(LOG_TAG, "onAnimationEnded");
        // Layout and measure everything
        calculateAndMeasure(getMeasuredWidth(), getMeasuredHeight());
        requestLayout();
        invalidate();
    }

    @Override
    public void onProgress(float progress) {
    	Log.d(LOG_TAG, "doAnimation");
    	invalidate();
    }

    
    /**
     * Adds a new item to the workspace
     */
    
	public void addItem(Cell newItem) {
		Log.d(LOG_TAG, "addDashItemView short");
		addItemView(newItem, getMeasuredWidth(), getMeasuredHeight(), margin);
	}
	
	/**
	 * Stores a new cell in the folder shown and shows it.
	 */
	public void addCell(Cell c) {
		if (store.addOrUpdate(modeIndex, c, currentItem.id)) {
			store.saveCache(modeIndex);
			addItem(c);
		}
	}

	public void addAppFromIntent(Intent intent) {
		if (intent == null) return;
		
		ShortcutCell c = ((AppLauncherActivity)activity).shortcutFromAppIntent(intent);
		if (c != null) {
		    // The cell is saved and shown only when the store reports a change. currentItem must
		    // be set, which setMode does in the constructor.
		    if (store.addOrUpdate(modeIndex, c, currentItem.id)) {
		    	store.saveCache(modeIndex);
		    	addItem(c);
		    }
		}
	}
	
	public void addPackageFromIntent(Intent intent) {
		if (intent == null) return;
		
		ShortcutCell c = ((AppLauncherActivity)activity).shortcutFromPackageIntent(intent);
		if (c != null) {
		    if (store.addOrUpdate(modeIndex, c,  currentItem.id)) {
		    	store.saveCache(modeIndex);
		    	addItem(c);
		    }
		}
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        Log.d(LOG_TAG, "onLayout");

        if (itemViews != null && itemViews.size() > 0) {
        	// itemRects runs parallel to itemViews, so index i names the same slot in both.
        	for (int i=itemViews.size()-1; i>=0; --i) {
        		ShortcutDialView child = itemViews.get(i);
	            // layout the item
        		RectF r = itemRects.get(i);
	            if (child != null) {
	                child.layoutAt(r.left,r.top,r.right,r.bottom);
	            }         
            }
        }

        if (backArrow != null) {
            backArrow.layoutAt(backRect.left, backRect.top, backRect.right, backRect.bottom); 
        }

        if (middleArrow != null) {
            middleArrow.layoutAt(middleRect.left, middleRect.top, middleRect.right, middleRect.bottom); 
        }
        
        if (thirdArrow != null) {
            thirdArrow.layoutAt(thirdRect.left, thirdRect.top, thirdRect.right, thirdRect.bottom); 
        }
        
    }


    @Override
    public boolean onLongClick(View v) {
    	// A long press on any arrow closes the workspace, whatever its type.
    	if (v instanceof ArrowView2) {
    		exitWorkspace();
    	} else if (v instanceof ShortcutDialView) {
    		// if item is not empty then call the menu
    		Cell tag = ((ShortcutDialView)v).getItemData();
    		if (tag != null) {
    			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (menu == null) menu = new AppLauncherDialogs(activity);
            	menu.createContextMenu(tag).show(); 
    		}
    	}
    	
    	// Returning false reports the long press as not consumed.
    	return false;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG, "onMeasure");
        
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();		
		screenWidth     = display.getWidth();
		screenHeight    = display.getHeight();
		
		aspectRatio = (screenHeight > screenWidth) ? (float)screenHeight/screenWidth : (float)screenWidth/screenHeight;

		int w = MeasureSpec.getSize(widthMeasureSpec) ;
		int h = MeasureSpec.getSize(heightMeasureSpec) ;
		
		// A spec size of 0 falls back to the display size.
		if (w == 0) w = screenWidth;
		if (h == 0) h = screenHeight;
		
        if (h > w ) {
        	portrait = true;
        	
        	// The screen sizes are swapped to match the measured orientation. createItemView only
        	// uses their minimum.
        	if (screenWidth > screenHeight) {
        		int t = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = t;
        	}
        } else {
        	portrait = false;
        	
        	if (screenWidth < screenHeight) {
        		int t = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = t;
        	}
        }
    	
        setMeasuredDimension(w, h);
        
        // measure the child views; they are positioned in onLayout()
        
        calculateAndMeasure(w, h);
        
        // Arrows are vertical in landscape, where they stack in the right column.
        if (backArrow != null) backArrow.setVertical(!portrait);
        if (middleArrow != null) middleArrow.setVertical(!portrait);
        if (thirdArrow != null) thirdArrow.setVertical(!portrait);
        
    }

	public boolean navigateUp () {
		if (currentItem != null && currentItem.getParent() != null) {
			// we can navigate one level up
			currentItem = currentItem.getParent();
			showWorkspace(currentItem);

			return true;
	    }
	    return false;		
	}

	
	/**
	 * This function closes this activity with custom zoom animation
	 */
	
    public void exitWorkspace() {
        activity.finish();
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(activity, 
        		 AnimRes.zoom_enter, AnimRes.zoom_exit);    	
    }
    
    @Override
    public boolean onTouchAction(View v) {
        	
    	if (v instanceof ShortcutDialView) {
    		Cell tag = ((ShortcutDialView)v).getItemData();
    		if (tag != null) {
    			if (tag instanceof FolderCell) {
					// open a folder
					currentItem = (FolderCell)tag;
					showWorkspace(currentItem);
						
				} else if (tag instanceof AppCell || tag instanceof ShortcutCell) {
					try {
						// launch app
						tag.launch(activity, v);
					}
					catch (ActivityNotFoundException anf) {
						Toast.makeText(activity, "Unable to launch application", Toast.LENGTH_SHORT).show();
					}
					catch (SecurityException ex) {
						// Here we ask for permission				
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							// On API 23 and up, a SecurityException requests READ_PHONE_STATE with
							// request code 1 instead of showing a toast. The launch is not retried
							// here.
							activity.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 1);
						} else {
							Toast.makeText(activity, "Security exception during application launch", Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception ex) {
						Toast.makeText(activity, "General error during application launch", Toast.LENGTH_SHORT).show();
					}
					
					// A ShortcutCell whose shortcut flag is false closes the activity after the
					// launch attempt, even when the launch failed.
					if (tag instanceof ShortcutCell) {
						if (!((ShortcutCell)tag).shortcut) {
							((AppLauncherActivity)activity).finish();
						}
					}
				}
    			
    		} else {
                // An empty slot (no data) opens the add dialog.
                if (menu == null) menu = new AppLauncherDialogs(activity);
             	menu.createAddDialog().show();
    		}
    	} else if (v instanceof ArrowView2) {
    		int type = ((ArrowView2)v).getArrowType();
    		
    		switch (type) {
    		// Types 5 and 4 both go back. At the root, the workspace closes.
    		case 5: // back
    		case 4:
				if (!navigateUp()) {
					// nothing to go back to - close this workspace
					exitWorkspace();
				}
    			break;
    			
    		case 6: // communication
    			setMode(1);
    			break;
    			
    		case 7: // navigation
    			setMode(2);
    			break;
    		
    		case 8: // applications
    			setMode(0);
    			break;
    		}
    	}
    	return true;
    }

    /**
     * Update workspace mode 
     * @param newMode - new workspace mode
     */

    public void setMode(int newMode) {
    	int prevMode = mode;
		mode = newMode;
    	switch (mode) {
    	case 0:
    		modeIndex = 0;
    		setMiddleArrowLabel(6, commLabel);
    		setThirdArrowLabel(7, naviLabel);
    		currentColor = baseColor;
    		break;
    	case 1:
    		modeIndex = 2;
    		setMiddleArrowLabel(8, appsLabel);
    		setThirdArrowLabel(7, naviLabel);
    		currentColor = naviColor;
    		break;
    	case 2:
    		modeIndex = 1;
    		// From mode 0, the third arrow switches to applications. Otherwise the middle arrow
    		// does.
    		if (prevMode == 0) {
    			setMiddleArrowLabel(6, commLabel);
    			setThirdArrowLabel(8, appsLabel);
    		} else {
    			setMiddleArrowLabel(8, appsLabel);
    			setThirdArrowLabel(6, commLabel);
    		}
    		currentColor = commColor;
    		break;
    	}
    	
		// set current item to corresponding root level folder
		currentItem = store.getListFor(modeIndex);
		
		showWorkspace(currentItem);
		
		// write current mode to preferences
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(activity);    
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("PREF_DASHBOARD_MODE", newMode);
	    	// commit writes synchronously. The mode is stored on every call, including the one
	    	// from the constructor.
	    	editor.commit();
	    } 
    }
	
    /** 
     * remove the item from the current list, save the list to cache and redraw
     * @param theItem item to remove
     */
    
    public void commitItem(Cell theItem) {
		// The item is removed by id from the current mode's list and saved before the workspace is
		// rebuilt from currentItem.
		store.removeItem(modeIndex, theItem.id);
		store.saveCache(modeIndex);
		
		showWorkspace(currentItem);
    }


    /**
     * Load colors and labels from preferences and resources
     */
    
    public void loadPreferences () {

    	SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(activity);    
	    if (prefs != null) {
	    	uiColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_UI_COLOR);
	    }

	    palette.setBaseColor(uiColor);
	    baseColor = uiColor;
	    // commColor and naviColor are derived from the base UI colour by the palette.
	    commColor = palette.colorA;
	    naviColor = palette.colorB;

	    // Arrows that already exist only reapply preferences. The new label texts reach them on
	    // the next setMode.
	    if (backArrow   != null) backArrow.applyPreferences();
	    if (middleArrow != null) middleArrow.applyPreferences();
	    if (thirdArrow  != null) thirdArrow.applyPreferences();

		Resources res = getResources();
        
	    // load mode labels
        appsLabel = res.getString(ResourceIds.dash_mode_applications);
    	commLabel = res.getString(ResourceIds.dash_mode_communication);
    	naviLabel = res.getString(ResourceIds.dash_mode_navigation);
    }
    
}
