/*
 * Runs an overlay editor for placing indicators on screen, keeping one list of indicators for
 * portrait layout and a parallel list for landscape. show() adds only a small floating button to
 * the window manager. Clicking it adds a full-screen host that holds the edit board and a menu,
 * and rebuilds the board from the list that matches the board's orientation. A menu pick opens a
 * parameter dialog whose result returns through onValueChanged, routed by the item picked last,
 * and is applied both to the board and to the stored lists. The host's layout pass tracks
 * orientation flips and rebuilds the board when one happens.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import com.google.android.material.snackbar.Snackbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.editor.EditParameterDialog;
import com.valnozo.core.editor.Indicator;
import com.valnozo.core.editor.ScreenEditBoard;
import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.fab.BaseFabMenu2;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.config.AppConfig;

import java.util.ArrayList;

/**
 * Serves as the listener for the menu, the dialog, the board and the floating button, so every
 * callback arrives here.
 */
public class OverlayScreenEditor 
		implements BaseFabMenu2.OnFabMenuListener,
						EditParameterDialog.IOnValueChangedListener,
						ScreenEditBoard.EditEventsListener,
						View.OnClickListener
{
	private static final String TAG = "OverlayScreenEditor";
	private static final boolean isJBfix = Build.VERSION.SDK_INT >= 18;
	
	/**
	 * Menu item ids, also kept in editedValueType so the dialog's result can be matched to the
	 * setting being edited.
	 */
	private static final int SET_SIZE = 1;
	private static final int SET_ALPHA = 2;
	private static final int SET_TOOL_LIST = 3;
	private static final int CLOSE_EDITOR = 4;	

	/**
	 * Static, so all instances share it; show() overwrites it with the full display size.
	 */
	private static final Rect rcBoard = new Rect();

	private int mDefSize	= 50;
	/**
	 * Bounds handed to the size dialog; init replaces mMaxSize with the shorter display side, e.g.
	 * 1080 on a 1080x1920 screen, unless setMaxSize runs later.
	 */
	private int mMinSize	= 20;
	private int mMaxSize	= 200;
	private int mDefAlpha	= 50;
	
	/**
	 * mCurrSize is raised by addIndicators; mCurrAlpha is on the 0..255 scale, not the dialog's
	 * percent.
	 */
	private int mCurrSize	= 60;
	private int mCurrAlpha	= 200;
	
	Context mContext;
	
	ScreenEditBoard board;
	BaseFabMenu2 fabMenu;
	BaseFAB fab;
	EditorHost host;
	
	/**
	 * Both lists grow together in addIndicators, so entry i of each holds the portrait and
	 * landscape form of the same indicator.
	 */
	private ArrayList<Indicator> verticalOverlays = new ArrayList<Indicator>();
	private ArrayList<Indicator> horizontalOverlays = new ArrayList<Indicator>();

	/**
	 * Set only in EditorHost.onLayout: true when the host is taller than it is wide.
	 */
	private boolean isVertical = false;

	private Rect rcBoardOpen = new Rect();
	private Rect rcBoardClosed = new Rect();

	private boolean isVisible = false;	
	/**
	 * Stays 0 until a menu item is picked, and a value arriving with 0 changes nothing.
	 */
	private int editedValueType = 0;
	/**
	 * Maps the dialog's 0..100 percent to the stored alpha, e.g. 50% becomes 127 and 100% becomes
	 * 255.
	 */
	private float alphaScale = (float) (255.0/100.0);
	
	public OverlayScreenEditor(Context context, boolean withNano) {
		mContext = context;
		init(withNano);
	}

	public OverlayScreenEditor(Context context) {
		mContext = context;
		init(true);
	}

	@Override
	public void onClick(View v) {
		if (v == fab) {
			editorOpen();
		}
	}
	
	/**
	 * The host is added full-screen and non-focusable so the board gets touches across the
	 * display; addView failures are swallowed and the fades still run. The menu is made
	 * transparent before being made visible so its fade starts from zero.
	 */
	private void editorOpen() {
		fab.fadeOut();
		final WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Add the editor host (board & menu) to the window manager
		WindowManager.LayoutParams lp;
		try {
			lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			mWindowManager.addView(host, lp);
			recreateIndicators(false);
		} catch (WindowManager.BadTokenException e) {
		} catch (SecurityException e2 ) {
		} catch (IllegalStateException e3 ) {
		}
		
		board.fadeIn();
		fabMenu.setAlpha(0.0f);
		fabMenu.setVisibility(View.VISIBLE);
		fabMenu.fadeIn();
	}

	/**
	 * Undoes editorOpen; a failed removal, such as when the host was never attached, is ignored.
	 * Edits survive in the lists, so the next open rebuilds the board from them.
	 */
	private void editorClose() {
		board.fadeOut();
		fabMenu.fadeOut();
		fab.fadeIn();
		try {
			((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).removeView(host);
		} catch (Exception e) {
		}
	}

	public void applyParameters(int minSize, int maxSize, int defSize,
			int defAlpha) {

	}

	/**
	 * Empties the board and both lists, so indicators must be added again through addIndicators.
	 */
	public void clear() {
		board.clear();
		horizontalOverlays.clear();
		verticalOverlays.clear();
	}

	/**
	 * Builds the views once: the floating button stands alone, while board and menu live inside
	 * the host, which is attached only while the editor is open.
	 */
	private void init(boolean withNano) {
		DisplayMetrics metrics = new DisplayMetrics();

		WindowManager mWindowManager = (WindowManager) mContext	.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(metrics);

		// The largest allowed size is the shorter screen side, so an indicator can never be set
		// wider than the display's narrow edge.
		mMaxSize = Math.min(metrics.widthPixels, metrics.heightPixels);

		fab = new BaseFAB(mContext, "\ue150");
		fab.setMini(true);
		fab.setOnClickListener(this);
		
		fabMenu = new BaseFabMenu2(mContext);
		board = new ScreenEditBoard(mContext);
		board.addListener(this);

		fabMenu.addItem(SET_SIZE, 100, "\ue428");
		fabMenu.addItem(SET_ALPHA, 100, "\ue427");
		fabMenu.addItem(CLOSE_EDITOR, 100, "\ue5cd");
		fabMenu.addListener(this);
		
		// Kept hidden until editorOpen fades it in.
		fabMenu.setVisibility(View.INVISIBLE);
		
		host = new EditorHost(mContext);
		host.addView(board);
		host.addView(fabMenu);
	}

	public int getAlphaValue() {
		return mCurrAlpha;
	}

	/**
	 * Returns a new array each call, but it holds the same Indicator objects as the list, so
	 * changing them changes the editor's state.
	 */
	public Indicator[] getHorizontalIndicators() {
		return horizontalOverlays.toArray(new Indicator[horizontalOverlays.size()]);
	}

	public int getSizeValue() {
		return mCurrSize;
	}

	public Indicator[] getVerticalIndicators() {
		return verticalOverlays.toArray(new Indicator[verticalOverlays.size()]);
	}

	/**
	 * Both removals share one try block, so if removing the button throws, the host is left
	 * attached; isVisible is cleared either way.
	 */
	public void hide() {
		fab.fadeIn();
		fabMenu.setAlpha(0.0f);
		fabMenu.setVisibility(View.INVISIBLE);

		isVisible = false;
		
		try {
			final WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.removeView(fab);
			mWindowManager.removeView(host);
		} catch (Exception e) {
			return;
		}	
	}

	public boolean isVisible() {
		return isVisible;
	}
	
	/**
	 * Shows the hint while the stored flag is true, which is also assumed when no preferences are
	 * available; the action button clears the flag through stopHelp.
	 */
	private void showHelp() {
		boolean isFirst = true;
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if (prefs != null) {
			isFirst = prefs.getBoolean("OVERLAY_EDITOR_HELP", true);
		}
		if (isFirst) {
			Snackbar bar = Snackbar.make(board, R.string.editor_help_select_obj, Snackbar.LENGTH_LONG).setAction("DON'T SHOW", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopHelp();
				}
				
			});
			bar.show();
		}
	}
	
	private void stopHelp() {
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("OVERLAY_EDITOR_HELP", false);
			editor.apply();
		}
	}

	/**
	 * Picks the list by the board's own orientation rather than the isVertical field, redraws each
	 * entry with coordinates cut to int, then reapplies the current alpha to all.
	 */
	private void recreateIndicators(boolean doAlpha) {
		// get current layout state
		board.clear();
		for (Indicator ind : board.isVertical()? verticalOverlays : horizontalOverlays ) {
			board.addIndicator(ind.id, ind.text, (int)ind.cx, (int)ind.cy, (int)ind.w, (int)ind.h, (int)ind.rx, (int)ind.ry, ind.shape);
		}
		board.setAlphaToAll(mCurrAlpha);
	}

	/**
	 * Copies the moved data into the first stored entry with the same id; if no id matches,
	 * nothing changes.
	 */
	private void moveIndicator(Indicator ind, ArrayList<Indicator> list) {
		for (Indicator cInd : list) {
			if (cInd.id == ind.id) {
				cInd.set(ind);
				break;
			}
		}		
	}

	/**
	 * Makes each indicator a square with half the size as radius, e.g. 61 gives radius 30 by
	 * integer division.
	 */
	private void resizeIndicators(int size, ArrayList<Indicator> list) {
		for (Indicator cInd : list) {
			cInd.w = cInd.h = size;
			cInd.setRadius(size/2);
		}
	}

	private void setIndicatorsAlpha(int alpha, ArrayList<Indicator> list) {
		for (Indicator cInd : list) {
			cInd.alpha = alpha;
		}
	}

	/**
	 * Both forms are stored, but only the one for the current orientation is drawn. mCurrSize only
	 * grows: with 60 current, an 80x100 indicator raises it to 80, while 40x40 leaves it at 60.
	 */
	public void addIndicators(int id, Indicator vert, Indicator hor) {		
		verticalOverlays.add(vert);
		horizontalOverlays.add(hor);	
		int size;
		if (isVertical) {
			board.addIndicator(vert.id, vert.text, 
					(int)vert.cx, (int)vert.cy, 
					(int)vert.w, (int)vert.h,
					(int)vert.rx, (int)vert.ry,
					vert.shape);
			size = (int)Math.min(vert.w, vert.h);
		} else {
			board.addIndicator(hor.id, hor.text, 
					(int)hor.cx, (int)hor.cy, 
					(int)hor.w, (int)hor.h,
					(int)hor.rx, (int)hor.ry,
					hor.shape);
			size = (int)Math.min(hor.w, hor.h);
		}
		if (mCurrSize < size) {
			mCurrSize = size;
		}
	}
	
	///// FABMENU LISTENING INTERFACE /////
	
	@Override
	public void onMenuItemSelected(int id) {
		// Stored before the dialog opens so onValueChanged can tell which setting its value
		// belongs to.
		editedValueType = id;
		switch(id) {
		case SET_SIZE:
			board.getParamDialog()
				.setTitle(R.string.overlay_size_title)
				.setCurrent(mCurrSize)
				.setDef(mDefSize)
				.setMin(mMinSize)
				.setMax(mMaxSize)
				.setListener(this)
				.show();
			break;
		case SET_ALPHA:
			// Alpha is shown as a percent, e.g. stored 200 becomes 200/2.55 = 78.4, cut to 78.
			board.getParamDialog()
				.setTitle(R.string.overlay_alpha_title)
				.setCurrent((int)(mCurrAlpha/(float)alphaScale))
				.setDef(mDefAlpha)
				.setMin(0)
				.setMax(100)
				.setListener(this)
				.show();
			break;
		case CLOSE_EDITOR:
			editorClose();
			break;
		}

	}

	
	/////  EDIT BOARD LISTENING INTERFACE  /////
	
	@Override
	public void onIndicatorMoved(Indicator ind, boolean isVertical) {
		// The board states the orientation with each move, and that flag, not this class's field,
		// picks the list to update.
		if (isVertical) {
			moveIndicator(ind, verticalOverlays);
		} else {
			moveIndicator(ind, horizontalOverlays);
		}
	}

	@Override
	public void onBoardTouchDown() {
	}

	//// PARAMETER DIALOG INTERFACE //////
	
	public void onValueChanged(int value) {
		// A SET_TOOL_LIST value or an unknown id falls through without changing anything.
		switch (editedValueType) {
		case SET_TOOL_LIST:
			break;
			
		case SET_SIZE: // current size value was changed
			setCurrentSize(value);
			break;
			
		case SET_ALPHA: // current alpha value was changed
			// Converted back to stored alpha, e.g. 78*2.55 gives 198, so a round trip can drift by
			// a few.
			setCurrentAlpha((int)(value * alphaScale));
			break;
		}		
	}
	
	
	/**
	 * Positions its children itself in onLayout instead of reading layout params from them.
	 */
	private class EditorHost extends ViewGroup {
		private final Context mContext;

		public EditorHost(Context context) {
		    super(context);
			mContext = context;
		}

		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {         
	    	// Always let the superclass handle re-measuring.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);            
	        // The floating button is measured here too so its measured width is ready when
	        // onLayout sizes rcBoardClosed.
	        fab.measure(widthMeasureSpec, heightMeasureSpec);
	        fabMenu.measure(widthMeasureSpec, heightMeasureSpec);
	        board.measure(widthMeasureSpec, heightMeasureSpec);
	    }

	    @Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        // Only a change of bounds reaches the orientation check below.
	        if (!changed) {
	            return;
	        }

			int width = r - l;
			int height = b - t;

	        boolean recreateMode = false;
			// E.g. 1080x1920 counts as vertical; a square host counts as horizontal.
			boolean newVertical = height > width? true : false;
	        if (newVertical != isVertical) {
	        	recreateMode = true;
	        }
	        isVertical = newVertical;

			Rect rcMenu = new Rect(0, 0,
					fabMenu.getMeasuredWidth(), fabMenu.getMeasuredHeight());
	        // The menu's right edge sits at 90% of the width and its top at 10% of the height;
	        // with width 1080 and a 200-wide menu its left is 772.
	        rcMenu.offsetTo((int) (width * 0.9f - fabMenu.getMeasuredWidth()), (int)(height * 0.1f));
	        fabMenu.layout(rcMenu.left, rcMenu.top, rcMenu.right, rcMenu.bottom);
	        	        
			// The main button's rect is moved to the menu's origin, and a square of the button's
			// measured width is centred on it, so the floating button sits where the menu button
			// appears.
			Rect rcFabMain = fabMenu.getMenuButtonRect();
			rcFabMain.offsetTo(rcMenu.left, rcMenu.top);
			int cx = rcFabMain.centerX();
			int cy = rcFabMain.centerY();
	        int hw = fab.getMeasuredWidth()/2;

			rcBoardOpen.set(l, t, r, b);
			rcBoardClosed.set(cx - hw, cy - hw, cx + hw, cy + hw);

			fab.layout(rcBoardClosed.left, rcBoardClosed.top, rcBoardClosed.right, rcBoardClosed.bottom);
	        
			board.layout(l, t, r, b);

	        // Also true on the first layout in portrait, because isVertical starts false.
	        if (recreateMode) {
	            recreateIndicators(true);
			}
		}
	}


	/**
	 * Alpha is shared by both orientations, so both lists get the new value.
	 */
	public void setCurrentAlpha(int alpha) {
		mCurrAlpha = alpha;
		board.setAlphaToAll(mCurrAlpha);
		board.invalidate();
		setIndicatorsAlpha(mCurrAlpha, verticalOverlays);
		setIndicatorsAlpha(mCurrAlpha, horizontalOverlays);		
	}

	/**
	 * Only the list for the current orientation is resized; the other keeps its old sizes.
	 */
	public void setCurrentSize(int size) {
		mCurrSize = size;
		board.setSizeToAll(mCurrSize, mCurrSize);
		board.invalidate();
		if (isVertical) {
			resizeIndicators(mCurrSize, verticalOverlays);
		} else {
			resizeIndicators(mCurrSize, horizontalOverlays);
		}
	}

	
	public void setDefaultAlpha(int defAlpha) {
		mDefAlpha = defAlpha;
	}
	
	public void setDefaultSize(int defSize) {
		mDefSize = defSize;
	}

	public void setMaxSize(int maxSize) {
		mMaxSize = maxSize;
	}

	public void setMinSize(int minSize) {
		mMinSize = minSize;
	}

	public void show() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int sx = metrics.widthPixels;
		int sy = metrics.heightPixels;
		rcBoard.set(0, 0, sx, sy);

		WindowManager.LayoutParams lp;
		lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		// Places the button near where onLayout puts the menu; with 1080 wide and defUiRadius 40,
		// x = 972 - 80 = 892.
		lp.x = (int)(metrics.widthPixels * 0.9f - AppConfig.getInstance(mContext).defUiRadius * 2);
		lp.y = (int)(metrics.heightPixels * 0.10f);
		// Add the panel to the window manager.
		try {
			wm.addView(fab, lp);
			fab.fadeIn();
			// Set only after addView succeeds; a failed add leaves the editor counted as hidden.
			isVisible = true;
		} catch (WindowManager.BadTokenException e) {
		} catch (SecurityException e2 ) {
		} catch (IllegalStateException e3 ) {
		}
	}
}
