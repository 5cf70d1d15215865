/*
 * Contract for a list row or control view: expose its View, take an item index and accept event
 * listeners.
 */
package com.valnozo.core.widget;

import android.view.View;

public interface ListSubview {
	public View getView();

	public void setItemIndex(int itemIndex);

	public void addListener(ItemEventListener listener);
}
