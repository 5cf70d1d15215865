/*
 * An adapter that supplies ShotListItemView rows to a ListView. The row count and the single
 * selected index (-1 when none) are kept in a ShotSelection. Positions serve as both item and id.
 * getView builds a row with listeners only for a new view and rebinds index and selection on every
 * call. A row click toggles the selection between that row and -1, and the mark methods pass codes
 * 0 (delete) and 1 (export) to applyMark.
 */
package com.valnozo.core.screenshot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.content.ShotSelection;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.SwitchableItemView;

import java.util.Iterator;
import java.util.Set;

public class ShotListAdapter extends BaseAdapter implements View.OnClickListener {
    private ListView listView;
    ShotListItemView lastSelected = null;
    ItemEventListener subviewListener = null;
    
    // with selection storage
    private ShotSelection selectionStore = null;
    
    private Context context;
    
    public ShotListAdapter(Context context, ListView listView, ItemEventListener subviewListener, ShotSelection selection,  int initialSelection) {
        this.context = context;
        this.listView = listView;
        this.subviewListener = subviewListener;
        this.selectionStore = selection;
        // The host has just loaded the store (ShotsListFragment), so getCount is valid at once;
        // refresh() reads the folder again.
    }

    /**
     * Gives -1 when nothing is selected, the value clearSelection and the click handlers store.
     */
    public int getSelection() {
        return selectionStore.getSelection();
    }

    public void clearSelection() {
        selectionStore.setSelection(-1);
    }
    
    // mark all deleted
    public void markDeleted(Set<Long> positions) {
    	Iterator <?> it = positions.iterator();
    	while (it.hasNext()) {
    		final Long l = (Long)it.next();
    		// Code 0 marks deletion; true sets the mark for each listed position.
    		selectionStore.applyMark(l.intValue(), 0, true);
    		
    	}
    	
    }

    // mark all exported
    public void markExported(Set<Long> positions) {
    	Iterator <?> it = positions.iterator();
    	while (it.hasNext()) {
    		Long l = (Long)it.next();
    		selectionStore.applyMark(l.intValue(), 1, true);
    		
    	}
    }

    // reload list
    public void refresh() {
    	// Reload must come before notifying, so the list sees fresh counts.
    	selectionStore.refresh(context);
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
    	return selectionStore.countTracks();
    }

    @Override
    public long getItemId(int position) {
        
    	// The position is the id, which is why hasStableIds reports true.
    	return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ShotListItemView item = null;

        // Listeners are attached only to newly built rows; a recycled row keeps the listeners it
        // got when it was built.
        if (view == null) {
            item = new ShotListItemView(context, position);
            view = item;
            item.addListener(subviewListener);

            item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShotListItemView sli = (ShotListItemView) v;
					// Clears the highlight on the previously clicked row before the new selection
					// is decided.
					if (lastSelected != null) {
						lastSelected.setSelected(false);
						ShotListAdapter.this.notifyDataSetChanged();
					}
					// With selection 3, clicking row 3 sets -1 and clicking row 5 selects 5 and
					// remembers that row as lastSelected.
					if (selectionStore.getSelection() != sli.getItemIndex()) {
						selectionStore.setSelection(sli.getItemIndex());
						sli.setSelected(true);
						lastSelected = sli;
					} else {
						selectionStore.setSelection(-1);
					}
				}

            });
        } else {
            item = (ShotListItemView) convertView;
        }
        if (item != null) {
        	// Rebinding on every call is needed because a recycled view may have shown another
        	// position.
        	item.setItemIndex(position);
        	item.setSelected(selectionStore.getSelection() == position);
        	item.requestLayout();
        }
        return view;
    }

	/**
	 * Applies the same toggle to any SwitchableItemView but does not clear the highlight on an
	 * earlier row.
	 */
	@Override
	public void onClick(View v) {
		SwitchableItemView sli = (SwitchableItemView)v;
		if (selectionStore.getSelection() != sli.getItemIndex()) {
	        selectionStore.setSelection(sli.getItemIndex());
	        sli.setSelected(true);
		} else {
			selectionStore.setSelection(-1);
		}
	}
}
