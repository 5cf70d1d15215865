/*
 * Supplies ShotListView2 rows for a ListView from an IPersistentStore, building a new row only
 * when no recycled view is given and rebinding every row to its position. Selection lives in the
 * store. Clicking a row selects its index, or clears the selection to -1 if that index is already
 * selected. mFilesSize caches the store's data size and is refreshed by updateShotsList together
 * with the data.
 */
package com.valnozo.core.screenshot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.content.IPersistentStore;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.TwoStateRowView;

import java.util.Set;

public class ShotsAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = "ShotsAdapter";

	/**
	 * -1 means no item is selected.
	 */
	private static final int DEF_SELECTION = -1;
	private Context mContext;
	/**
	 * Last row selected by a click, so the next click can clear its highlight.
	 */
	ShotListView2 selectionView = null;
	private ListView mListView = null;
	IItemMarkListener mMarklistener = null;
	private IPersistentStore mDataStore = null;
	public long mFilesSize = 0;

	private int mViewType = 0;

	public ShotsAdapter(Context context, ListView listview, IItemMarkListener mListener,
			IPersistentStore dataStore, int viewType) {
		mContext = context;
		mListView = listview;
		mMarklistener = mListener;
		mDataStore = dataStore;
		mViewType = viewType; 

		mFilesSize = mDataStore.getItemsDataSize();
	}

	private void collapseView(TwoStateRowView cur) {
		cur.collapse();
		notifyDataSetChanged();
	}

	public static int getDefaultSelection() {
		return DEF_SELECTION;
	}

	public int getCount() {
		return mDataStore.getItemsNumber();
	}

	/**
	 * Both the item and its id are just the position, which is why hasStableIds reports true.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getSelectedItem() {
		return mDataStore.getSelection();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ShotListView2 row = null;
		if (view == null) {
			// The row gets its creation position, so the row for position 0 does the shared static
			// setup.
			row = new ShotListView2(mContext, position);
			if (row != null) {
				row.addMarkListener(mMarklistener);
				row.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						ShotListView2 v = (ShotListView2) view;
						// Clears the highlight on the previously clicked row before the new
						// selection is applied.
						if (selectionView != null) {
							selectionView.setSelected(false);
							notifyDataSetChanged();
						}

						// Example: with selection 3, clicking row 3 resets it to -1, while
						// clicking row 5 selects 5 and highlights that row.
						if (mDataStore.getSelection() != v.getItemIndex()){
							mDataStore.setSelection(v.getItemIndex());
							v.setSelected(true);
							
							selectionView = v;
							
						} else {
							mDataStore.setSelection(ShotsAdapter.DEF_SELECTION);
						}

					}
				});

			}
			view = row;
		} else {
			row = (ShotListView2) view;
		}

		if (row != null) {
			// Runs for new and recycled rows alike, so a reused view always shows the record at
			// this position.
			row.setItemIndex(position);
			row.setSelected(mDataStore.getSelection() == position);

			row.requestLayout();

		}
		return view;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {

		return true;
	}

	/**
	 * Same toggle as the row click handler but for TwoStateRowView rows, without clearing an
	 * earlier highlight.
	 */
	public void onClick(View view) {
		TwoStateRowView v = (TwoStateRowView) view;
		if (mDataStore.getSelection() != v.getItemIndex()){
			mDataStore.setSelection(v.getItemIndex());
			v.setSelected(true);
			
		} else
			mDataStore.setSelection(ShotsAdapter.DEF_SELECTION);
	}

	public void resetSelectedItem() {
		mDataStore.setSelection(DEF_SELECTION);
	}

	public void setDeletedShots(Set<Long> fileIds) {
		for (Long id : fileIds) {

			// Ids are narrowed to int to address store items.
			mDataStore.setItemProperty(id.intValue(), IPersistentStore.GENPROPERTY_DELETE,
					true);
		}

	}

	public void setExportedShots(Set<Long> fileIds) {
		for (Long id : fileIds) {

			mDataStore.setItemProperty(id.intValue(), IPersistentStore.GENPROPERTY_EXPORT,
					true);
		}

	}

	public void updateShotsList() {
		// Reloads the store before re-reading its size and telling the list to redraw.
		mDataStore.refreshData(mContext);

		mFilesSize = mDataStore.getItemsDataSize();
		notifyDataSetChanged();
	}

}
