/*
 * Plain View subclass with item index and data accessors, read by TrackListAdapter's click handler
 * to decide selection.
 */
package com.valnozo.core.tracks.track2;

import android.content.Context;
import android.view.View;

public class TrackItemView extends View {
    public TrackItemView(Context context) {
        super(context);
    }

    public long getItemIndex() { return 0L;}
    public void setItemIndex(long index){}
    public void setItemData(String data){}
}
