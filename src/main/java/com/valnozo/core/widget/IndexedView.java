/*
 * A plain View that also stores an integer item index set by its owner; the class itself never
 * reads that index.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.view.View;

public class IndexedView extends View {
    protected int itemIndex;

    public IndexedView(Context context) {
        super(context);
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }
}
