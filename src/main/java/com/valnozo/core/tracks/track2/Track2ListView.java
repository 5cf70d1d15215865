/*
 * A plain View subclass whose item index and data accessors keep no state: getItemIndex returns 0
 * and both setters discard their argument. Tracks2Adapter.onClick casts clicked views to this type
 * and compares that index with the store's selection.
 */
package com.valnozo.core.tracks.track2;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

public class Track2ListView extends View {
    public Track2ListView(Context context) {
        super(context);
    }

    public Track2ListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Track2ListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public long getItemIndex() {
        return 0;
    }

    public void setItemIndex(long itemIndex) {

    }

    public void setItemData(String data) {

    }
    public Track2ListView(Context context, int setupData, Map<Long, Long> mSelection) {
        super(context);
    }
}
