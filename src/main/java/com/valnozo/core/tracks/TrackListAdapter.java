/*
 * Shows the tracks of a ShotSelection model as a ListView of SwitchableItemView rows, where the
 * model stores one selected position and that row is drawn selected and expanded. The row count
 * comes from the model, and each item and id is simply its position. getView copies the model's
 * selection onto every row it binds and records the expanded row in selectedView, so the row click
 * listener can collapse it later. Clicking the selected row again clears the selection, and reload
 * re-reads the model and rebinds the rows.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Set;

import com.valnozo.core.content.ShotSelection;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.SwitchableItemView;

public class TrackListAdapter extends BaseAdapter implements View.OnClickListener {

	private ShotSelection model = null;

	private ListView listView = null;

	private Context context = null;

	// view mode passed to the list items
	private int viewMode = 0;

	// Event listener given to each list item
	ItemEventListener itemListener = null;

	// currently selected view
	SwitchableItemView selectedView = null;

	public TrackListAdapter(Context context, ListView listView, ItemEventListener itemListener, ShotSelection selectionModel, int viewMode) {
		super();
		this.context = context;
		this.listView = listView;
		this.itemListener = itemListener;
		this.model = selectionModel;
		this.viewMode = viewMode;

		// The model is loaded before the adapter is attached, so getCount is valid from the first
		// layout.
		model.refresh(context);
	}

	/**
	 * This value stands for "no row selected"; clearSelection and a second click on the selected
	 * row both store it in the model.
	 */
	public static int getNoPosition() {
		return ListView.INVALID_POSITION;
	}

	/**
	 * Get current selected list position
	 *
	 * @return selected list position
	 */
	public int getSelectedPosition() {
		return model.getSelection();
	}

	/**
	 * notifyDataSetChanged makes getView run again, so the row that was expanded is collapsed.
	 */
	public void clearSelection() {
		model.setSelection(getNoPosition());
		this.notifyDataSetChanged();
	}

	/**
	 * Set position of selected list item
	 *
	 * @param position new position
	 */
	public void setSelectedPosition(int position) {
		// This only updates the model and scrolls that row to the top; it does not notify, so rows
		// change their expanded state on the next getView pass.
		model.setSelection(position);
		listView.setSelectionFromTop(position, 0);
	}

	@Override
	public int getCount() {
		return model.countTracks();
	}

	/**
	 * Items carry no object: the position is returned, and getItemId matches it, which is the
	 * stable id hasStableIds promises.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Collapses the row, then rebinds every row so each one reads the now cleared selection from
	 * the model.
	 */
	private void refreshItem(SwitchableItemView v) {
		v.collapse();
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SwitchableItemView v = null;

		// Only new views get this listener; recycled views keep theirs, which reads the index from
		// the view itself, so setItemIndex below keeps it correct.
		if (convertView == null) {
			v = new SwitchableItemView(viewMode, context, position, itemListener);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					SwitchableItemView v = (SwitchableItemView) clicked;
					// The previous selection is collapsed first, even when it is the row just
					// clicked.
					if (selectedView != null) {
						selectedView.setSelected(false);
						selectedView.collapse();
						TrackListAdapter.this.notifyDataSetChanged();
					}
					// Example: with selection 3, clicking row 5 selects and expands 5; clicking
					// row 3 stores no position and collapses it.
					if (model.getSelection() != v.getItemIndex()) {
						model.setSelection(v.getItemIndex());

						v.setSelected(true);
						v.expand();
						selectedView = v;
					} else {
						model.setSelection(getNoPosition());
						refreshItem(v);
					}
				}
			});
		} else {
			v = (SwitchableItemView) convertView;
		}
		if (v != null) {
			v.setItemIndex(position);

			// Expanded state follows the model, so a selected row scrolled out and back is
			// expanded again and becomes selectedView.
			if (model.getSelection() == position) {
				v.setSelected(true);
				v.expand();
				selectedView = v;

			} else {
				v.setSelected(false);
				v.collapse();
			}
			if (model.getSelection() != position) {
				v.setSelected(false);
				v.collapse();
			}
			v.requestLayout();
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Each position goes to the model with argument 0 (highlightItems passes 1); neither method
	 * calls notifyDataSetChanged.
	 */
	public void checkItems(Set<Long> positions) {
		for (Long position : positions)
			model.applyMark(position.intValue(), 0, true);
	}
	
	public void highlightItems(Set<Long> positions) {
		for (Long position : positions)
			model.applyMark(position.intValue(), 1, true);
	}

	/**
	 * Re-reads the model from the context, then rebinds every row.
	 */
	public void reload() {
		model.refresh(context);
		this.notifyDataSetChanged();
	}

	/**
	 * Toggles the model's selection like the row listener does, but without expanding or
	 * collapsing views or notifying the list.
	 */
	@Override
	public void onClick(View v) {

		SwitchableItemView view = (SwitchableItemView) v;

		if (model.getSelection() != view.getItemIndex()) {
			model.setSelection(view.getItemIndex());
			view.setSelected(true);
		} else {
			model.setSelection(getNoPosition());
		}
	}

	/**
	 * One view type means any convertView is a SwitchableItemView, which the cast in getView
	 * relies on.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
