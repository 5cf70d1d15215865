/*
 * Shows the children of one folder node as a grid of touchable cells, with a back arrow in a
 * control strip along one edge, and lets the user move through the folder tree. When the observer
 * reports the loaded tree, the root becomes the current folder and a posted runnable rebuilds the
 * grid. createViewConfiguration makes one cell view per child plus an empty add cell,
 * calculateCellRect takes each cell's rect from a layout table by cell count and orientation,
 * calculateAndMeasure measures the cells and onLayout places them. mItemList and mItemRectList are
 * parallel lists shared by all these steps. Touches enter folders, run leaf nodes through the
 * observer or go up a level, and appending a node animates one existing cell, with the final
 * relayout waiting for the animator's end callback.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardAdapter;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.PrefNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.board.ArrowView;
import com.valnozo.core.board.CellAnimator;
import com.valnozo.core.board.DashItemView;
import com.valnozo.core.board.DialogManager;
import com.valnozo.core.board.ItemView;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own touch, long-click and animator listener: every cell and the back arrow report to
 * it, and the cell animator calls back into it on each frame and at the end.
 */
public class DashboardWorkspace extends ViewGroup implements
		ItemView.OnTouchActionListener, CellAnimator.CellAnimatorListener, View.OnLongClickListener {

	private static String TAG = "DashboardWorkspace";

	
	public static final int NORMAL_MODE = 0;

	/**
	 * Most cells built for one folder; a folder with this many or more children shows only its
	 * first nine, with no add cell.
	 */
	public static final int DEFAULT_FOLDER_SIZE = 9;
	/**
	 * Upper bound for appending in addDashItemView; once the list holds this many cells, the last
	 * cell's data is replaced instead.
	 */
	public static final int DASHBOARD_SIZE_LIMIT = 9;
	private static final int DEFAULT_PADDING = 6;
	/**
	 * Shorter screen side, in pixels, that maps to a device scale of 1.0 in initDashboard.
	 */
	static final int BASE_DEVICE_DIM = 320;
	private int smallViewWidth = 80;
	private int smallViewHeight = 90;
	private int bigViewWidth = 135;
	private int bigViewHeight = 135;
	private int topOffset = 5;
	/**
	 * Replaced in initDashboard by a density-scaled value, or by 2 on small screens.
	 */
	private int padding = DEFAULT_PADDING;

	float onePix = 1.0f;

	// screen dimension
	float screenRatio = 1.0f;

	/**
	 * Cells in layout order; the rect at the same index in mItemRectList is where onLayout puts
	 * each one, so the two lists must keep the same length and order.
	 */
	private List<DashItemView> mItemList = null;

	/**
	 * Created lazily together with mItemList; its rects are recomputed only while no animation
	 * runs.
	 */
	private List<RectF> mItemRectList = null;

	private ArrowView mBackArrowView = null;
	/**
	 * Bounds of the back arrow inside this view, from calculateBackArrowRect and used by onLayout.
	 */
	private RectF mBArrowRect = new RectF();

	private static final boolean ANIMATION_ENABLED = true;

	// animator
	private CellAnimator mAnimator = null;
	private boolean mRect2RectAnimationEnabled = false;

	/**
	 * Row 2*(n-1) holds the portrait layout for n cells and row 2*(n-1)+1 the landscape one; each
	 * entry is width, height, left and top as fractions of the cell area. For n = 2, portrait
	 * stacks two full-width halves while landscape puts two full-height halves side by side; for n
	 * = 4 both rows are the same 2x2 grid.
	 */
	private static final float[][][] RECTS_TABLE = {
			/* 1 view */
			{ { 1.0f, 1.0f, 0.0f, 0.0f } },
			{ { 1.0f, 1.0f, 0.0f, 0.0f } },
			/* 2 views */
			{ { 1.0f, 0.5f, 0.0f, 0f }, { 1.0f, 0.5f, 0.0f, 0.5f }, },
			{ { 0.5f, 1.0f, 0.0f, 0f }, { 0.5f, 1.0f, 0.5f, 0.0f } },
			/* 3 views */
			{ { 0.5f, 0.5f, 0.0f, 0f }, { 0.5f, 0.5f, 0.5f, 0.0f },
					{ 1.0f, 0.5f, 0.0f, 0.5f } },
			{ { 0.5f, 0.5f, 0.0f, 0f }, { 0.5f, 0.5f, 0.0f, 0.5f },
					{ 0.5f, 1.0f, 0.5f, 0.0f } },
			/* 4 views */
			{ { 0.5f, 0.5f, 0.0f, 0f }, { 0.5f, 0.5f, 0.5f, 0.0f },
					{ 0.5f, 0.5f, 0.0f, 0.5f }, { 0.5f, 0.5f, 0.5f, 0.5f } },
			{ { 0.5f, 0.5f, 0.0f, 0f }, { 0.5f, 0.5f, 0.5f, 0.0f },
					{ 0.5f, 0.5f, 0.0f, 0.5f }, { 0.5f, 0.5f, 0.5f, 0.5f } },
			/* 5 views */
			{ { 0.5f, 0.33333334f, 0f, 0f }, { 0.5f, 0.33333334f, 0.5f, 0.0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 1.0f, 0.33333334f, 0f, 0.6666667f }, },
			{ { 0.33333334f, 0.5f, 0f, 0f }, { 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 1.0f, 0.6666667f, 0f }, },
			/* 6 views */
			{ { 0.5f, 0.33333334f, 0f, 0f }, { 0.5f, 0.33333334f, 0.5f, 0.0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f } },
			{ { 0.33333334f, 0.5f, 0f, 0f }, { 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0.5f }, },
			/* 7 views */
			{ { 0.5f, 0.33333334f, 0f, 0f }, { 0.5f, 0.33333334f, 0.5f, 0.0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0f, 1.0000f }, },
			{ { 0.33333334f, 0.5f, 0f, 0f }, { 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0.5f },
					{ 0.33333334f, 0.5f, 1.0000f, 0.5f }, },
			/* 8 views */
			{ { 0.33333334f, 0.33333334f, 0f, 0f }, { 0.33333334f, 0.33333334f, 0.33333334f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }, },
			{ { 0.33333334f, 0.33333334f, 0f, 0f }, { 0.33333334f, 0.33333334f, 0.33333334f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }, },
			/* 9 views */
			{ { 0.33333334f, 0.33333334f, 0f, 0f }, { 0.33333334f, 0.33333334f, 0.33333334f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.6666667f }, },
			{ { 0.33333334f, 0.33333334f, 0f, 0f }, { 0.33333334f, 0.33333334f, 0.33333334f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.6666667f }, }, };

	private static final int CONTROL_SECTION_SHARE_K = 4;
	/**
	 * A quarter of the longer side is kept as the control strip for the back arrow, and the cells
	 * get the other three quarters.
	 */
	private static final float CONTROL_SECTION_SHARE = 1.0f / CONTROL_SECTION_SHARE_K;
	/**
	 * Share of the shorter side the back arrow takes inside the strip.
	 */
	private static final float BACK_ARROW_SECTION_SHARE = 2.0f/5;
	/**
	 * Arrow size is 2/11 of the shorter side, so a 480-wide portrait parent gives (int)(480 *
	 * 2/11) = 87.
	 */
	private static final float ARROW_SHARE = 2.0f/11;
	private int mArrowSize = 0;
	private static final float STD_COEFF = 0.2f;

	/**
	 * Ratio of the shorter screen side to BASE_DEVICE_DIM, passed to every cell view and to the
	 * back arrow.
	 */
	float mDeviceScale = 1.0f;

	DialogManager mDlgManager = null;
	DashboardObserver mAppObserver = null;
	DashboardAdapter mAdapter = null;

	private CellNode mRootFolder = null;

	/**
	 * Folder whose children are on screen; goBack, addDashItemView and the shortcut and folder
	 * creators all work on it.
	 */
	private FolderNode mCurrentFolder = null;

	private static final int CREATION_ANIM_TIME = 1000;
	private static final float[][][] RECT2RECT_ANIMATION_TABLE = {
			null, null,
			null, null,
			null, null,
			{ null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.33333334f } },
			{ null, null, null, { 0.6666667f, 0.5f, 0.33333334f, 0.5f } },
			null, null,
			{ null, null, null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.6666667f } },
			{ null, null, null, null, null, { 0.6666667f, 0.5f, 0.6666667f, 0.5f } },
			null, null,
			null, null };

	/**
	 * Indexed like RECTS_TABLE, by 2*(v-1) in portrait and 2*(v-1)+1 in landscape, where v is the
	 * index of the newly appended cell. Each row gives the cell to animate, then the animation
	 * type and two values passed to ItemAnimation.
	 */
	private static final int[][] DIV_ANIMATION_TABLE = {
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
			{7, 33, 0, 0},
	};

	/**
	 * Must be an Activity, since onLongClick and createShortcut cast it to one.
	 */
	final Context mContext;

	// what to do when item view touches
	public boolean onTouchAction(View v) {
		// The cell's data decides the action: folders are entered, app, shortcut and pref nodes go
		// to the observer, and a cell without data is the add cell, which opens the create dialog.
		if (v instanceof DashItemView) {
			DashItemView div = (DashItemView) v;
			CellNode data = div.getItemData();
			if (data != null) {
				if (data instanceof FolderNode) {
					// The current folder is set before the rebuild, since goBack and later
					// additions start from it.
					mCurrentFolder = (FolderNode) data;
					showDashboardWorkspace(mCurrentFolder);
				} else if (data instanceof AppNode || data instanceof ShortcutNode
						|| data instanceof PrefNode) {
					mAppObserver.executeNode(data);
				}
			} else {
				// The dialog manager is built on first need and then shared with onLongClick.
				if (mDlgManager == null){
					mDlgManager = new DialogManager(mContext);
				}
				mDlgManager.getCreateDialog().show();
			}
		} else if (v instanceof ArrowView) {
			int arrowType = ((ArrowView)v).getArrowType();
			// Types 4 and 5 both go up a level; the back arrow made in addHomeBackArrow uses type
			// 5, and at the root goBack changes nothing.
			if(arrowType == 4 || arrowType == 5) {
				//go to one level up
				this.goBack();
			}
		}

		// The touch is reported as handled on every path.
		return true;
	} // onTouchAction

	// what to do when item view long clicked
	public boolean onLongClick(View v) {
		// Long-pressing the back arrow closes the activity with a zoom transition rather than
		// going up.
		if (v instanceof ArrowView) {
			// exit program
			((Activity) mContext).finish();
			ApiFeatures.getInstance().getAdapter().overridePendingTransition(
					(Activity) mContext,
					R.anim.zoom_enter,
					R.anim.zoom_exit);
		} else
			if (v instanceof DashItemView) {
				CellNode data = ((DashItemView) v).getItemData();
				// The add cell has no data, so long-pressing it opens no dialog.
				if (data != null) {
					if (mDlgManager == null){
						mDlgManager = new DialogManager(mContext);
					}
					mDlgManager.getContextDialog(data).show();	
				}
			} 
		// Returning false reports the long click as not consumed.
		return false;
	} // onLongClick

	/**
	 * Display size, swapped in onMeasure so it matches the layout's orientation; createItemView
	 * clamps cell sizes to the shorter of the two.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Builds the arrow view on the first call only; its size and rect are recomputed from the
	 * given dimensions on each call.
	 */
	private void addHomeBackArrow(int parentWidth, int parentHeight) {
		Log.d(TAG, "addHomeBackArrow");
		mArrowSize = (int) (Math.min(parentWidth, parentHeight) * ARROW_SHARE);
		if (mBackArrowView == null) {
			Resources res = getResources();
			mBackArrowView = new ArrowView(mContext, 5,
					res.getString(R.string.back_label1),
					res.getString(R.string.back_label2),
					mArrowSize, padding, (float) mDeviceScale);
		}
		mBArrowRect = calculateBackArrowRect(parentWidth, parentHeight);
		mBackArrowView.init(parentWidth, parentHeight);
		mBackArrowView.setOnTouchActionListener(this);
		mBackArrowView.setOnLongClickListener(this);
		addView(mBackArrowView, new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// initDashboard passes the big view sizes here, so this first rect is provisional;
		// onMeasure recomputes it from the size actually granted.
		calculateAndMeasure(parentWidth, parentHeight);
	}

	private void calculateAndMeasure(int parentWidth, int parentHeight) {
		Log.d(TAG, "calculateAndMeasure");
		// While an animation is active nothing is recomputed, the arrow included; onAnimationEnded
		// calls this again afterwards.
		if (mAnimator == null || !mAnimator.isAnimationActive()) {
			// set param for all cell's
			if (mItemList != null && mItemList.size() > 0) {
				for (int i = 0; i < mItemList.size(); i++) {
					// Rects come from the current list size, so cells created for nChild + 1 slots
					// in createViewConfiguration are resized here when no add cell was appended.
					RectF r = calculateCellRect(parentWidth, parentHeight,
							padding, mItemList.size(), i);
					mItemRectList.set(i, r);
					DashItemView div = mItemList.get(i);
					// Exact specs force each cell to its rect's size, whatever its 0x0 layout
					// params say.
					if (div != null)
						div.measure(
								MeasureSpec.makeMeasureSpec(
										(int) r.width(),
										MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(
										(int) r.height(),
										MeasureSpec.EXACTLY));
				}
			}
			mArrowSize = (int) (Math.min(parentHeight, parentWidth) * ARROW_SHARE);

			if (mBackArrowView != null) {
				mBArrowRect = calculateBackArrowRect(parentWidth, parentHeight);
				mBackArrowView.setArrowSize(mArrowSize);
				mBackArrowView.measure(MeasureSpec.makeMeasureSpec(
						(int) mBArrowRect.width(),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) mBArrowRect.height(),
						MeasureSpec.EXACTLY));
			}
		}
	}

	/**
	 * In landscape the arrow sits at the top right of the strip, in portrait at the bottom right,
	 * inset by 2 * padding. For a 480x800 parent with padding 6 the width is 192 - 12 = 180 and
	 * the height 200 - 12 = 188, giving (288, 600, 468, 788); 800x480 gives (600, 12, 788, 192).
	 */
	private RectF calculateBackArrowRect(int parentWidth, int parentHeight) {
		RectF r = new RectF();

		if (parentWidth > parentHeight) {
			// put arrow in upper right
			float bwidth = parentWidth * CONTROL_SECTION_SHARE - 2 * padding;
			float bheight = parentHeight * BACK_ARROW_SECTION_SHARE - 2 * padding;
			r.set(parentWidth - bwidth - 2 * padding,
					2 * padding, parentWidth - 2 * padding, bheight
							+ 2 * padding);
		} else {
			// put arrow in bottom right
			float bwidth = parentWidth * BACK_ARROW_SECTION_SHARE - 2 * padding;
			float bheight = parentHeight * CONTROL_SECTION_SHARE - 2 * padding;
			r.set(parentWidth - bwidth - 2 * padding,
					parentHeight - bheight - 2 * padding,
					parentWidth - 2 * padding, parentHeight - 2 * padding);
		}
		return r;
	}

	/**
	 * Cuts the control strip off the longer side, removes padding on both edges, then scales the
	 * table entry for this count and index. For 480x800 and padding 6 the cell area is 468x588,
	 * which is taller than wide, so four cells use row 6 and cell 0 becomes (6, 6, 240, 300).
	 */
	private RectF calculateCellRect(int parentWidth, int parentHeight,
			float padding, int number, int index) {
		RectF r = new RectF();
		float effectWidth = parentWidth;
		float effectHeight = parentHeight;
		if (parentWidth > parentHeight) {
			effectWidth *= (1.0f - CONTROL_SECTION_SHARE);
		} else {
			effectHeight *= (1.0f - CONTROL_SECTION_SHARE);
		}
		// all empty space is arranged
		effectWidth -= 2.0f * padding;
		effectHeight -= 2.0f * padding;

		int templateIndex;

		// Orientation is judged on the cell area after the strip is cut, not on the parent size.
		if (effectHeight > effectWidth) {
			templateIndex = (number - 1) * 2;
		} else {
			templateIndex = 2 * (number - 1) + 1;
		}

		// A count above nine falls past the table and yields an empty rect; index must also stay
		// below number, or the row lookup fails.
		if (templateIndex < RECTS_TABLE.length) {
			float width = RECTS_TABLE[templateIndex][index][0];
			float height = RECTS_TABLE[templateIndex][index][1];
			float left = RECTS_TABLE[templateIndex][index][2];
			float top = RECTS_TABLE[templateIndex][index][3];

			left = padding + left * effectWidth;
			top = padding + top * effectHeight;
			r.set(left, top, left + width * effectWidth, top + height
					* effectHeight);
		}

		return r;
	}

	/**
	 * The 0x0 layout params are placeholders: the size comes from the exact measure specs in
	 * calculateAndMeasure and the position from onLayout.
	 */
	private DashItemView createItemView(int divWidth, int divHeight, int padding,
			int id, int drawableInfo) {
		
		Log.d(TAG, "createItemView");
		DashItemView div = new DashItemView(mContext, padding, mDeviceScale, UlysseConstants.DEF_UI_COLOR);
		int s = Math.min(screenWidth, screenHeight);
		// Neither side may exceed the shorter screen dimension kept from initDashboard or
		// onMeasure.
		if (divWidth > s)
			divWidth = s;
		if (divHeight > s)
			divHeight = s;

		if (div != null) {
			div
					.init(divWidth,
							divHeight);
			// The id equals the cell's position in mItemList at creation time.
			div.setId(id);
			div.setOnLongClickListener(this);
			div.setOnTouchActionListener(this);
			addView(div, new ViewGroup.LayoutParams(0, 0));
		}
		System.gc();
		return div;
	}

	/**
	 * Replaces every cell view with new ones for the given node's children; the node must be a
	 * FolderNode when it has fewer than nine children, because of the cast below.
	 */
	private void createViewConfiguration(CellNode nodeToShow, int parentWidth,
			int parentHeight, int padding) {
		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}
		// Old cell views are removed from this group before the lists are cleared, so no stale
		// child stays attached.
		if (mItemList.size() > 0) {
			for (int i = 0; i < mItemList.size(); i++)
				removeView(mItemList.get(i));
			mItemList.clear();
			mItemRectList.clear();
		}

		int nChild = nodeToShow.size();
		// With three children and an editable folder, three data cells and one empty add cell are
		// built, all placed as for four cells.
		if (nChild < DEFAULT_FOLDER_SIZE) {
			for (int i = 0; i < nChild; i++) {
				RectF r = calculateCellRect(parentWidth, parentHeight, padding,
						nChild + 1, i);

				// create view
				DashItemView divTmp = createItemView((int) r.width(), (int) r
						.height(), padding, mItemList.size(), 0);
				mItemList.add(divTmp);
				mItemRectList.add(r);
				CellNode node = nodeToShow.getNodeAt(i);
				divTmp.setItemData(node);
			}
			// Folders marked content-fixed get no add cell, so their grid has only the data cells.
			if (!((FolderNode) nodeToShow).isContentFixed) {
				RectF r = calculateCellRect(parentWidth, parentHeight, padding,
						nChild + 1, nChild);
				// create "add item" view
				DashItemView divTmp = createItemView((int) r.width(), (int) r
						.height(), padding, mItemList.size(), 0);
				mItemList.add(divTmp);
				mItemRectList.add(r);
			}
		} else {
			// With nine or more children only the first nine are shown, laid out as nine cells and
			// with no add cell.
			for (int i = 0; i < DEFAULT_FOLDER_SIZE; i++) {
				RectF r = calculateCellRect(parentWidth, parentHeight, padding,
						DEFAULT_FOLDER_SIZE, i);
				// create view
				DashItemView divTmp = createItemView((int) r.width(), (int) r
						.height(), padding, mItemList.size(), 0);
				mItemList.add(divTmp);
				mItemRectList.add(r);
				CellNode node = nodeToShow.getNodeAt(i);
				divTmp.setItemData(node);
			}
		}
		System.gc();
	}

	/**
	 * Looks up which existing cell to animate for the new cell's index and orientation and starts
	 * the animator with only that cell. For index 3 in landscape, row 5 animates cell 2 with type
	 * 17.
	 */
	private void setAddItemAnimation(int viewIndex, boolean isLandscape) {
		Log.d(TAG, "setAddItemAnimation");
		int animationIndex;
		// Animations left from an earlier addition are dropped, so only the new one runs.
		mAnimator.clearItemAnimations();
		if (!isLandscape)
			animationIndex = (viewIndex - 1) * 2;
		else
			animationIndex = 2 * (viewIndex - 1) + 1;

		if (animationIndex < DIV_ANIMATION_TABLE.length) {

			int index = DIV_ANIMATION_TABLE[animationIndex][0];
			int atype = DIV_ANIMATION_TABLE[animationIndex][1];
			int s = DIV_ANIMATION_TABLE[animationIndex][2];
			int dir = DIV_ANIMATION_TABLE[animationIndex][3];
			DashItemView.ItemAnimation animator = mItemList.get(index).new ItemAnimation(
					atype, s, dir);
			mItemList.get(index).addItemAnimation(animator);
			mAnimator.addItem(mItemList.get(index));
			mAnimator.startAnimation(0, 24);
		}
	}

	/**
	 * Uses the last measured size; requestLayout then leads to onMeasure, which recomputes every
	 * rect from the size actually granted.
	 */
	private void showDashboardWorkspace(CellNode dir) {
		Log.d(TAG, "showDashboardWorkspace");
		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();

		createViewConfiguration(dir, parentWidth, parentHeight, padding);
		calculateAndMeasure(parentWidth, parentHeight);
		requestLayout();
	}

	public void addDashItemView(CellNode node) {
		Log.d(TAG, "addDashItemView short");
		addDashItemView(node, getMeasuredWidth(), getMeasuredHeight(), padding);
	}
	
	/**
	 * Appends one cell for the node if the folder allows it. With three cells (two items and the
	 * add cell), a fourth cell gets the rect for index 3 of 4, the node goes into cell 2, and the
	 * new cell 3 is left empty as the add cell.
	 */
	private void addDashItemView(CellNode node, int parentWidth,
			int parentHeight, int padding) {
		Log.d(TAG, "addDashItemView long");
		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}

		// only if current number is less then limit
		boolean needAnimation = false;
		// Nothing happens in a content-fixed folder or once the list holds more than nine cells;
		// mCurrentFolder must be set, since it is dereferenced here.
		if (mItemList.size() <= DEFAULT_FOLDER_SIZE && !mCurrentFolder.isContentFixed) {

			// At nine cells the list cannot grow, so cell 8 takes the node in place of whatever it
			// held, and the grid is remeasured without animation.
			if (mItemList.size() < DASHBOARD_SIZE_LIMIT) {
				RectF r = calculateCellRect(parentWidth, parentHeight, padding,
						mItemList.size() + 1, mItemList.size());
				// create view
				DashItemView divTmp = createItemView((int) r.width(), (int) r
						.height(), padding, mItemList.size(), 0);
				mItemList.add(divTmp);
				mItemRectList.add(r);
				// The node goes into the previous last cell, and the new cell becomes the empty
				// add cell.
				if (mItemList.size() > 1)
					mItemList.get(mItemList.size() - 2).setItemData(node);
				needAnimation = true;
			} else
				mItemList.get(DASHBOARD_SIZE_LIMIT - 1).setItemData(node);

			// Cells other than the new one keep their old rects until the animation ends, when
			// onAnimationEnded recomputes every rect for the new count.
			if (needAnimation) {

				setAddItemAnimation(mItemList.size() - 1,
						parentWidth > parentHeight ? true : false);
			} else {
				calculateAndMeasure(parentWidth, parentHeight);
				requestLayout();
				invalidate();
			}
		}
	}

	/**
	 * The cell must be an AppNode because of the cast; the adapter adds it to the current folder
	 * and its result is returned as is.
	 */
	public boolean createShortcut(CellNode cell) {

		if (mAdapter.createShortcut(mCurrentFolder, (AppNode) cell)) {
			return true;
		}
		return false;
	}
	
	public void createShortcut(Intent intent) {

		ShortcutNode node = mAppObserver.createShortcut(intent);
		// The view is shown again and the cell appended only if the adapter accepted the new
		// shortcut into the current folder.
		if (mAdapter.createShortcut(mCurrentFolder, (AppNode) node)){
			((Activity) mContext).setContentView(this);
			addDashItemView(node);
		}
	}
	
	/**
	 * New folders get DEFAULT_FOLDER_SIZE as their size argument and are created inside the
	 * current folder.
	 */
	public CellNode createFolder(String name){
		return mAdapter.createFolder(mCurrentFolder, name, DEFAULT_FOLDER_SIZE); 
	}
	
	// redraw on each animation step
	public void doAnimation(float percent) {
		// Each animator step only asks for a redraw; cell positions do not change until the
		// animation ends.
		Log.d(TAG, "doAnimation");
		invalidate();
	}

	/**
	 * Moves up one level and rebuilds the grid; returns false when there is no current folder or
	 * it is the root.
	 */
	public boolean goBack() {
		if(mCurrentFolder != null && mCurrentFolder.getParent() != null){
			mCurrentFolder = (FolderNode) mCurrentFolder.getParent();
			showDashboardWorkspace(mCurrentFolder);
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the display metrics to set screen size, device scale, view sizes and padding, then
	 * registers the observer listeners, creates the animator and adds the back arrow, in that
	 * order.
	 */
	protected void initDashboard() {
		
		Log.d(TAG, "initDashboard");
		setBackgroundColor(0xFF000000);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		display.getMetrics(displayMetrics);
		int mainWidth = displayMetrics.widthPixels;
		int mainHeight = displayMetrics.heightPixels;
		screenWidth = mainWidth;
		screenHeight = mainHeight;
		screenRatio = (mainHeight > mainWidth) ? (float) mainHeight
				/ mainWidth : (float) mainWidth / mainHeight;

		// 480 gives 1.5 and 720 gives 2.25.
		mDeviceScale = Math.min(mainWidth, mainHeight) / (float) BASE_DEVICE_DIM;

		Resources res = getResources();
		int delta = displayMetrics.widthPixels / BASE_DEVICE_DIM;
		smallViewWidth = res
				.getDimensionPixelSize(R.dimen.compass_small_width);
		smallViewHeight = res
				.getDimensionPixelSize(R.dimen.compass_small_height);
		bigViewWidth = res.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
		bigViewHeight = res.getDimensionPixelSize(R.dimen.compass_big_height) / 2;
		topOffset = res.getDimensionPixelSize(R.dimen.compass_top_offset);

		// get one pixel size
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		// If the one-pixel value is 1.5, padding becomes (int)(6 * 1.5) = 9.
		padding = (int) (DEFAULT_PADDING * onePix);
		int bigest = Math.max(mainWidth, mainHeight);
		// Any screen whose larger side is at most 400 pixels uses a fixed padding of 2.
		if (bigest <= 400)
			padding = 2;

		// On elongated screens, such as 480x854 with a ratio of about 1.78, the big view sizes
		// grow by 10 percent, which also enlarges the initial back arrow rect.
		if (screenRatio > 1.6) {
			bigViewWidth = (int) (bigViewWidth * 1.1);
			bigViewHeight = (int) (bigViewHeight * 1.1);
		}
		
		updateVisualStyle();
		//set listeners
		mAppObserver.setDashboardLoadedListener(mDashboardLoadedListener);
		mAppObserver.setDashboardUpdatedListener(mDashboardUpdatedListener);
		
		// set animator listener
		mAnimator = new CellAnimator(this);
		// The animator must exist before any item is appended, because setAddItemAnimation uses it
		// without a null check.
		mAnimator.addAnimatorListener(this);

		// add controller ArrowView
		addHomeBackArrow(bigViewWidth,
				bigViewHeight);
	}

	/**
	 * mContext, mAppObserver and mAdapter are assigned before initDashboard, which reads mContext
	 * and mAppObserver; the handler and listener fields are already set, because instance
	 * initialisers run right after super(context).
	 */
	public DashboardWorkspace(Context context, DashboardObserver observer, DashboardAdapter adapter) {
		super(context);
		mContext = context;
		mAppObserver = observer;
		mAdapter = adapter;
		initDashboard();

	}

	public void onAnimationCancel() {
		Log.d(TAG, "onAnimationCancel");
		// A cancelled animation does not trigger the relayout that onAnimationEnded does.
		mRect2RectAnimationEnabled = false;
	}

	public void onAnimationEnded() {
		Log.d(TAG, "onAnimationEnded");
		mRect2RectAnimationEnabled = false;
		// Rects frozen during the animation are now recomputed for the current cell count.
		calculateAndMeasure(getMeasuredWidth(), getMeasuredHeight());
		requestLayout();
		invalidate();
	}

	public void onAnimationStarted() {
	}

	/**
	 * Places every cell at its stored rect and the arrow at mBArrowRect; no sizes are computed
	 * here.
	 */
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.d(TAG, "onLayout");

		// layout cells
		if (mItemList != null && mItemList.size() > 0) {

			// The walk goes from the last cell to the first, and each cell's position comes from
			// the rect at the same index.
			for (int i = mItemList.size() - 1; i >= 0; --i) {
				DashItemView div = mItemList.get(i);
				RectF r = mItemRectList.get(i);
				if (div != null) {
					div.layout((int) r.left, (int) r.top, (int) r.right,
							(int) r.bottom);
				}
			}
		}

		// layout arrow
		if (mBackArrowView != null) {
			mBackArrowView.layout((int) mBArrowRect.left, (int) mBArrowRect.top,
					(int) mBArrowRect.right, (int) mBArrowRect.bottom);
		}
	}

	/**
	 * Takes the size offered by the parent, orients the stored screen size to match, and measures
	 * all children through calculateAndMeasure.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure");
		Display dm = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = dm.getWidth();
		screenHeight = dm.getHeight();
		screenRatio = (screenHeight > screenWidth) ? (float) screenHeight
				/ screenWidth : (float) screenWidth / screenHeight;

		int parentWidth = 0;
		int parentHeight = 0;

		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// A zero size, as an unspecified spec gives, falls back to the screen dimension.
		if (parentWidth == 0)
			parentWidth = screenWidth;

		if (parentHeight == 0)
			parentHeight = screenHeight;

		// now we switch our stored screen width height
		if (parentHeight > parentWidth) {
			// A 1280x720 display measured into a 720x1200 parent is portrait, so screenWidth
			// becomes 720 and screenHeight 1280.
			layoutVertical = true;
			if (screenWidth > screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
		} else {
			layoutVertical = false;
			if (screenWidth < screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
		}
		// The measured size must be set before the children are measured from it.
		setMeasuredDimension(parentWidth, parentHeight);
		calculateAndMeasure(parentWidth, parentHeight);
	}

	/**
	 * True when the last measure pass gave a parent taller than wide.
	 */
	public boolean layoutVertical = false;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that created
	 * this view.
	 */
	Handler updateHandler = new Handler();
	
	/**
	 * Rebuilds the grid for whatever folder is current when it runs.
	 */
	private Runnable updateRunnable = new Runnable(){
		public void run(){
			showDashboardWorkspace(mCurrentFolder);
		}
	};

	protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener = new DashboardObserver.DashboardDataLoadedListener(){

		@Override
		public void onWorkspaceLoaded(CellNode root) {
			Log.d(TAG, "onWorkspaceLoaded");
			mRootFolder = root;
			// The root must be a FolderNode, because of this cast.
			mCurrentFolder = (FolderNode) mRootFolder;
			// The rebuild is posted rather than run here, so it happens on the handler's thread
			// after this callback returns.
			updateHandler.post(updateRunnable);
		}
	};

	protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener = new DashboardObserver.DashboardDataUpdatedListener(){

		public void onWorkspaceUpdated(CellNode root) {
		}
		public void onAppAdded(List<AppNode> appList, int position) {
		}
		public void onAppRemoved(List<AppNode> appList, int position) {
		}
		public void onAppsUpdated(List<AppNode> appList, int position) {
		}
		public void onAppChanged(List<AppNode> appList, int position) {
		}
		public void onShortcutUpdated(CellNode shortcut) {
		}
		public void onShortcutsUpdated(List<AppNode> appList, int position) {
		}
	};
	
	public void removeShortcut(CellNode info) {
		// The observer removes the node, then the current folder is rebuilt so its cell
		// disappears.
		mAppObserver.removeFromWorkspace(info);
		showDashboardWorkspace(mCurrentFolder);
	}
	
	public void updateVisualStyle() {
		
	}

}
