/*
 * Holds the row views that PoiAdapter looks up once per inflated row and reuses when rows are
 * recycled.
 */
package com.valnozo.core.parking;

import android.widget.TextView;

import com.valnozo.core.views.ArrowView;

public class PoiViewHolderBase {
    public final static String TAG = "PoiViewHolderBase";
    TextView distance;
    TextView distanceUnit;
    ArrowView arrow;
    TextView age;
    TextView name;
}
