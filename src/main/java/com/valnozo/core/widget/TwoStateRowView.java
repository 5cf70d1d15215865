package com.valnozo.core.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Two state element of the list:
 * First state is an item only, second is an item, and control elements below
 *
 */
public class TwoStateRowView extends LinearLayout {
	private static final String TAG = "TwoStateRowView";
	public final static int ITEMID_EMPTY = -1;

	IListSubviewBase	mMainView = null;
	IListSubviewBase	mHiddenView = null;
	
	boolean				isOpen = false;
	protected int  		mItemIndex = -1;

	private final int listType;
	
	private int openId = ITEMID_EMPTY;
	// item index of the last collapse, to skip collapsing the same item again
	private int collapseId = ITEMID_EMPTY;

	/**
	 * Constructor with the list type specification
	 * @param listType		- list type ID
	 * @param context		- current context
	 * @param itemIndex		- index (ID) of the item in the list
	 * @param markListener - listener of mark events
	 */
	public TwoStateRowView(int listType, Context context, int itemIndex, IItemMarkListener markListener) {
		super(context);
		
		this.listType = listType;
		
		// LayoutTransition exists from API 11. Older releases switch between states without
		// animation.
		if(Build.VERSION.SDK_INT >= 11) {
			LayoutTransition trans = new LayoutTransition();
			setLayoutTransition(trans);
		}

		setOrientation(VERTICAL);
		
		// Child 0 is the main view and child 1 is the hidden control view. Either can be null for
		// lists the factory does not serve.
		IListSubviewBase view = ListViewFactory.newSubItemView(listType, context, itemIndex, 0);
		if(view != null) {
			view.setItemIndex(itemIndex);
			setMainView(view);
		}
		
		IListSubviewBase subview = ListViewFactory.newSubItemView(listType, context, itemIndex, 1);
		if(subview != null) {
			subview.setItemIndex(itemIndex);
			subview.getView().setFocusable(true);
			// Only the hidden control view gets the mark listener.
			subview.addMarkListener(markListener);
			setHiddenView(subview);
		}
	}

	public void collapse() {
		// Skips only when the row is closed and this index was the last one collapsed. After the
		// index changes, a closed row is collapsed again. mItemIndex stays -1 until setItemIndex
		// is called, so the first collapse of a closed row returns early.
		if(!isOpen && collapseId == mItemIndex) return;
		
		if(mHiddenView != null) mHiddenView.getView().setVisibility(View.GONE);
		isOpen = false;
		collapseId = mItemIndex;
		invalidate();
	}
	
	/**
	 * Does nothing when the row is already open or has no hidden view.
	 */
	public void expand() {
		if(isOpen || mHiddenView == null) return;
		
		mHiddenView.getView().setVisibility(View.VISIBLE);
		isOpen = true;
	}
	
	public View getHiddenView() {
		return mHiddenView.getView();
	}
	
	public int getItemIndex() {
		return mItemIndex;
	}

	public View getMainView() {
		return mMainView.getView();
	}

	/**
	 * Setup new hidden part of the view
	 * @param hiddenView
	 */
	public void setHiddenView(IListSubviewBase hiddenView) {
		// The old hidden view is removed before the new one is added. Index 1 puts it after the
		// main view, which the constructor adds first. It starts hidden.
		if(mHiddenView != null) {
			removeView(mHiddenView.getView());
		}
		mHiddenView = hiddenView;
		if(mHiddenView != null) {
			addView(mHiddenView.getView(), 1, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mHiddenView.getView().setVisibility(View.GONE);
		}
	}

	/**
	 * Set new ID (position in the list) of the item
	 */
	public void setItemIndex(int tripIndex) {
		// Keeps both subviews on the same index as the row.
		mItemIndex = tripIndex;
		
		if(mMainView != null) mMainView.setItemIndex(tripIndex);
		if(mHiddenView != null) mHiddenView.setItemIndex(tripIndex);
		
	}

	/**
	 * Setup new main part of the view
	 * @param mainView
	 */
	public void setMainView(IListSubviewBase mainView) {
		if(mMainView != null) {
			removeView(mMainView.getView());
		}
		mMainView = mainView;
		if(mMainView != null) {
			// Index 0 keeps the main view above the hidden one.
			addView(mMainView.getView(), 0, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}
	
	@Override
	public void setSelected(boolean selected) {
		if(mMainView != null)
			mMainView.getView().setSelected(selected);
		if(mHiddenView != null)
			mHiddenView.getView().setSelected(selected);
		super.setSelected(selected);
	}

}
