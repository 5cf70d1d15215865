/*
 * Lays out a vertical speed-dial menu: a full-size main button centred at the top, with mini
 * sub-buttons stacked beneath it. Tapping the main button toggles the menu. Expanding fades the
 * sub-buttons in one after another and turns the main button 90 degrees, and collapsing runs the
 * reverse. A tap on a sub-button reports its view id to the registered ItemClickListeners and then
 * collapses the menu. The expanded flag is checked on each path so rotations and fades are not
 * applied twice.
 */
package com.valnozo.core.fab;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.toolcore.collections.ListenerList;

import java.util.ArrayList;

public class BaseFabMenu2 extends ViewGroup implements View.OnClickListener {
	
	protected BaseFAB menuButton = null;
	protected ArrayList<BaseFAB> subButtons = new ArrayList<BaseFAB>();
	protected ClickProcessor clickProcessor = new ClickProcessor();
	
	protected boolean expanded = false;
	
	protected final Context context;

	public BaseFabMenu2(Context context) {
		super(context);
		this.context = context;
		
		initMenuButton();
	}
	
	private class ClickProcessor {
		private ListenerList<ItemClickListener> listeners = new ListenerList<ItemClickListener>();
		
		public void addListener(ItemClickListener listener) {
			listeners.add(listener);
		}
		
		public void fireClick(final int id) {
			listeners.fireEvent(new ListenerList.FireHandler<ItemClickListener>() {

				@Override
				public void fireEvent(ItemClickListener listener) {
					listener.onItemClick(id);
				}
			});
		}
		
		public void onExpandedChanged(boolean state) {
			
		}
	}
	
	private void animateItems(boolean animate) {
		// Works only from the expanded state, so a second collapse neither rotates the main button
		// back again nor restarts the fades.
		if(!expanded) return;
		
		expanded = false;
		clickProcessor.onExpandedChanged(expanded);
		
		final float delta = 90;
		
		// Durations shrink down the list; with three items they are 800, 600 and 400 ms. Each
		// sub-button turns GONE when its fade-out ends.
		long timeStart = subButtons.size() * 200 + 200;
		
		menuButton.animate().rotationBy(-delta);
		
		for (BaseFAB button : subButtons) {
			button.fadeOutAfter(timeStart);
			timeStart -= 200;
		}
	}
	
	/**
	 * Creates a mini sub-button whose view id is the item id later passed to ItemClickListeners.
	 * The icon and iconFont arguments go to BaseFAB.setIcon as type and code.
	 */
	public void addItem(int id, int icon, String iconFont) {
		BaseFAB button = new BaseFAB(context);
		button.setIcon(icon, iconFont);
		button.setMini(true);
		button.setId(id);
		button.setOnClickListener(this);
		subButtons.add(button);
		addView(button);
		
		if (!expanded) {
			// INVISIBLE rather than GONE, so the item is still measured and laid out and the
			// menu's height already includes it.
			button.setVisibility(View.INVISIBLE);
		}
	}
	
	public void addClickListener(ItemClickListener listener) {
		clickProcessor.addListener(listener);
	}
	
	public void collapse() {
		animateItems(false);
	}
	
	public void collapseAnimated() {
		animateItems(true);
	}
	
	public void expand() {
		if(expanded) return;
		
		expanded = true;
		clickProcessor.onExpandedChanged(expanded);
		
		final float delta = 90;
		
		long timeStart = 200;
		
		for (BaseFAB button : subButtons) {
			// fadeIn animates from the current alpha, so it starts at 0. Durations grow by 200 ms
			// per item (200, 400 and 600 for three), so lower items finish later.
			button.setAlpha(0);
			button.setVisibility(View.VISIBLE);
			button.fadeIn(timeStart);
			timeStart += 200;
		}
		
		menuButton.animate().rotationBy(delta);
	}
	
	public void show() {
		collapseAnimated();
		
		animate().alpha(1.0f);
	}
	
	public Rect getMenuButtonRect() {
		return new Rect(menuButton.getLeft(), menuButton.getTop(), menuButton.getRight(), menuButton.getBottom());
	}
	
	public void hide() {
		collapse();
		
		animate().alpha(0.0f);
	}
	
	protected void initMenuButton() {
		menuButton = new BaseFAB(context);
		menuButton.setIcon(1, null);
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		// ViewGroup's default layout params are wrap-content in both directions, and the main
		// button becomes child 0.
		addView(menuButton, BaseFabMenu2.super.generateDefaultLayoutParams());
	}
	
	public void toggle() {
		if(expanded) {
			collapse();
		} else {
			expand();
		}
	}
	
	public void setOrientation(int location)
	{

	}

	@Override
	public void onClick(View v) {
		clickProcessor.fireClick(v.getId());
		// A sub-button tap closes the menu after the listeners have run.
		if(expanded) collapse();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		// Horizontal centre of this group, on which the main button and every sub-button are
		// centred.
		final int cx = (right - left) / 2;
		
		menuButton.layout(cx - menuButton.getMeasuredWidth()/2, 0, cx + menuButton.getMeasuredWidth()/2, menuButton.getMeasuredHeight());
		
		if(subButtons.size() > 0) {
			final float itemPadding = menuButton.getMeasuredHeight() * 0.5f;
			

			// The gap between items is half the main button's height. With a 56 px main button and
			// 42 px items, the tops are 84, 154 and 224.
			int top1 = (int) (menuButton.getMeasuredHeight() + itemPadding);
			
			for (BaseFAB view : subButtons) {
				view.layout(cx - view.getMeasuredWidth()/2, top1, cx + view.getMeasuredWidth()/2, top1 + view.getMeasuredHeight());
				top1 += view.getMeasuredHeight() + itemPadding;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first, since the sizes below come from their measured dimensions.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int fabWidth = menuButton.getMeasuredWidth();
		int fabHeight = menuButton.getMeasuredHeight();
		
		int height = fabHeight;
		
		if(subButtons.size() > 0) {
			// Uses the first item's height for every item, which matches onLayout when all
			// sub-buttons share one size. For example, a 56 px main button and two 42 px items
			// give 56 + (28 + 42) × 2 = 196, the bottom of the second item in onLayout. The
			// compound assignment truncates the float sum to int.
			height += (menuButton.getMeasuredHeight() * 0.5f + subButtons.get(0).getMeasuredHeight()) * subButtons.size();
		}
		
		setMeasuredDimension(fabWidth, height);
	}
	
	public static interface ItemClickListener {
		public void onItemClick(int itemId);
	}

}
