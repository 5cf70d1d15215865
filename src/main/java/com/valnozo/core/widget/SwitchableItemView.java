/*
 * Builds a vertical list row from a main subview at child 0 and an optional hidden subview at
 * child 1, both made by SubviewFactory for the list type as variants 0 and 1. expand shows the
 * hidden subview and collapse hides it again. setItemIndex passes a new index to both subviews,
 * and collapse also acts when the index has changed since its last run, so calling it on a row
 * moved to another item hides the hidden subview.
 */
package com.valnozo.core.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// Instances of this class are fed into the list view and
// may show or hide their secondary subview
public class SwitchableItemView extends LinearLayout {
	ListSubview mainItem = null; // always visible subview
	ListSubview hiddenItem = null; // subview shown when expanded
	boolean hiddenVisible = false;
	protected int itemIndex = -1;
	private int displayedIndex = -1;
	
	public SwitchableItemView(int listType, Context context, int index, ItemEventListener listener) {
		super(context);
		
		// LayoutTransition exists from API 11 on and animates the hidden subview as it appears and
		// disappears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LayoutTransition lt = new LayoutTransition();
			setLayoutTransition(lt);
		}
		setOrientation(VERTICAL);
		
		ListSubview tmp = SubviewFactory.create(listType, context, index, 0);
		if (tmp != null) {
			tmp.setItemIndex(index);
			setMainView(tmp);
		}
		
		// Only the hidden subview gets the event listener and is made focusable.
		tmp = SubviewFactory.create(listType, context, index, 1);
		if (tmp != null) {
			tmp.setItemIndex(index);
			tmp.getView().setFocusable(true);
			tmp.addListener(listener);
			setHiddenView(tmp);
		}
	}
	
	public void collapse() {
		// hiddenItem must be set before this runs, or it throws; invalidate is called only when
		// something changed.
		if (hiddenVisible || this.displayedIndex != this.itemIndex) {
			hiddenItem.getView().setVisibility(View.GONE);
			hiddenVisible = false;
			this.displayedIndex = this.itemIndex;
			invalidate();
		} 
	}
	
	public void expand() {
		if (!hiddenVisible && hiddenItem != null) {
			hiddenItem.getView().setVisibility(View.VISIBLE);
			hiddenVisible = true;
		}
	}
	
	public View getHiddenView() {
		return hiddenItem.getView();
	}

	public int getItemIndex() {
		return itemIndex;
	}
	
	public View getMainView() {
		return mainItem.getView();
	}

    public void setHiddenView(ListSubview view) {
		if (hiddenItem != null)
			this.removeView(hiddenItem.getView());
		hiddenItem = view;
		if (hiddenItem != null) {
			// Index 1 places it under the main view, which must already be at index 0, and it
			// starts GONE until expand.
			this.addView(hiddenItem.getView(), 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			hiddenItem.getView().setVisibility(GONE);
		}
    }

	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
		if (this.mainItem != null)
			this.mainItem.setItemIndex(itemIndex);
		if (this.hiddenItem != null)
			this.hiddenItem.setItemIndex(itemIndex);
	}

	public void setMainView(ListSubview view) {
		if (mainItem != null)
			this.removeView(mainItem.getView());
		mainItem = view;
		if (mainItem != null)
			this.addView(mainItem.getView(), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
	
	/**
	 * Selection is pushed to both subviews before the row itself.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (mainItem != null)
			mainItem.getView().setSelected(selected);
		if (hiddenItem != null)
			hiddenItem.getView().setSelected(selected);
		super.setSelected(selected);
	}
}
