/*
 * Feeds a ListView with track rows backed by an IPersistentStore, which is refreshed on
 * construction and in updateTracksList and supplies the item count, the data size and the single
 * selected index. Each row is a TwoStateRowView that is expanded when selected and collapsed
 * otherwise. The adapter remembers the last expanded row in selectionView, so a click can collapse
 * it before expanding another. Because rows are recycled, getView rederives each row's expanded
 * state from the store's selection on every call.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.content.IPersistentStore;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.TwoStateRowView;

import java.util.Set;

public class TracksAdapter extends BaseAdapter implements View.OnClickListener {

	private static String TAG = "TracksAdapter";
	private Context mContext;
	private ListView mListView = null;
	IItemMarkListener mMarklistener = null; 
	private IPersistentStore mDataStore = null;
	
	/**
	 * Total data size reported by the store. It is cached here and reread in updateTracksList; it
	 * is public so callers read it directly.
	 */
	public long mFilesSize = 0;
	
	private int mViewType = 0;
	
	public TracksAdapter(Context c, ListView listView, IItemMarkListener markListener, IPersistentStore store, int viewType) {
		mContext = c;
		mListView = listView;
		mMarklistener = markListener;
		mDataStore = store;
		mViewType = viewType;
		
		mDataStore.refreshData(mContext);
		mFilesSize = mDataStore.getItemsDataSize();
	}
	
	TwoStateRowView selectionView = null;

	/**
	 * Means no track is selected; it is written to the store on deselect and on reset.
	 */
	private static final int DEF_SELECTION = -1;
	
	public static int getDefaultSelection() { 
		return DEF_SELECTION; } 
	public int getCount() { 
		return mDataStore.getItemsNumber();
	}
	/**
	 * Both getItem and getItemId return the position itself.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public int getViewTypeCount() {
		return 1;
	}
	

	
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Each id is narrowed with intValue and used as the item index that gets the delete flag.
	 */
	public void setDeletedTracks(Set<Long> deletedItems) {
		for(Long id: deletedItems) {
			mDataStore.setItemProperty(id.intValue(), IPersistentStore.GENPROPERTY_DELETE, true);
		}		
	}
	
	public void setExportedTracks(Set<Long> exportedItems) {
		for(Long id: exportedItems) {
			mDataStore.setItemProperty(id.intValue(), IPersistentStore.GENPROPERTY_EXPORT, true);
		}				
	}
	
	private void collapseView(TwoStateRowView row) {
		row.collapse();  
		notifyDataSetChanged();
	}
	public View getView(int position, View convertView,
			ViewGroup parent) {
		TwoStateRowView view = null;
		View result = null;
		if (convertView == null) {
			view = new TwoStateRowView(mViewType, mContext, position, mMarklistener);

			if (view != null) {
				// The listener is attached only when a new row is created; recycled rows keep it
				// and read their current index from the row itself.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TwoStateRowView pressedView = (TwoStateRowView) v;
						if (selectionView != null) {
							selectionView.setSelected(false);
							selectionView.collapse();	   
							notifyDataSetChanged();
						}
						
						// Clicking a different row moves the selection and expands it. Clicking
						// the selected row clears it back to DEF_SELECTION. For example, with 3
						// selected, clicking row 5 collapses row 3 and stores 5.
						if (mDataStore.getSelection() != pressedView.getItemIndex()) {
							mDataStore.setSelection(pressedView.getItemIndex());
							pressedView.setSelected(true);
							pressedView.expand();
							selectionView = pressedView;
						} else {
							mDataStore.setSelection(DEF_SELECTION);
							collapseView(pressedView);
						}
						
					}
				});
			}
			result = view;
		} else {
			view = (TwoStateRowView) convertView;
			result = convertView;
		}
		
		if (view != null) {
			// A recycled row must get its new position before the selection check, so later clicks
			// report the right index.
			view.setItemIndex(position);
			if (mDataStore.getSelection() == position) {
				view.setSelected(true);   
				view.expand();	
				selectionView = view;
			} else {
				view.setSelected(false);
				collapseView(view);
			}
			
			if (mDataStore.getSelection() != position) {
				view.setSelected(false);
				collapseView(view);
			}
			
			view.requestLayout();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		TwoStateRowView pressedView = (TwoStateRowView) v;
		if (mDataStore.getSelection() != pressedView.getItemIndex()) {
			mDataStore.setSelection(pressedView.getItemIndex());
			pressedView.setSelected(true);
		} else {
			mDataStore.setSelection(DEF_SELECTION);
		}
		
	}

	/**
	 * notifyDataSetChanged makes the ListView rebuild its rows against the refreshed count and
	 * selection.
	 */
	public void updateTracksList() {
		mDataStore.refreshData(mContext);
		mFilesSize = mDataStore.getItemsDataSize();
		notifyDataSetChanged();
	}
	
	public int getSelectedTrack() {
		return mDataStore.getSelection();
	}
	
	public void resetSelectedTrack() {
		mDataStore.setSelection(DEF_SELECTION);
	}
	
	/**
	 * Stores the selection, then scrolls so row n sits at the list's top edge with a 0 pixel
	 * offset.
	 */
	public void restoreSelectedTrack(int n) {
		mDataStore.setSelection(n);
		mListView.setSelectionFromTop(n, 0);
	}
	
}
