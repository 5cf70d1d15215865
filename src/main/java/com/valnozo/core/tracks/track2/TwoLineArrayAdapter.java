/*
 * Shows TwoLineItem entries in rows of a caller-supplied layout, writing each title and subtitle
 * into its line1 and line2 text views. A row is inflated only when no recycled view is passed in.
 */
package com.valnozo.core.tracks.track2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnozo.core.ViewIds;

import java.util.List;

public class TwoLineArrayAdapter extends ArrayAdapter<TwoLineItem> {
    private int layoutResourceId;
    private List<TwoLineItem> menu;
    public TwoLineArrayAdapter(@NonNull Context context, int resourceId, @NonNull List<TwoLineItem> items) {
        super(context, resourceId, items);
        layoutResourceId = resourceId;
        menu = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the root's layout params resolve,
            // while the ListView itself still adds the row.
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }
        TextView line1 = convertView.findViewById(ViewIds.line1);
        TextView line2 = convertView.findViewById(ViewIds.line2);
        // Reads from the same list handed to the superclass, so position indexes match getCount.
        TwoLineItem item = menu.get(position);
        line1.setText(item.title);
        line2.setText(item.subtitle);
        return convertView;
    }
}
