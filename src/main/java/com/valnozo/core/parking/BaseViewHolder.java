/*
 * Plain holder for the views of one list row: distance, unit, age, name and the direction arrow.
 */
package com.valnozo.core.parking;

import android.widget.TextView;

import com.valnozo.core.views.ArrowView;

public class BaseViewHolder {
    TextView distanceText;
    TextView unitText;
    TextView ageText;
    ArrowView arrow;
    TextView nameText;
}
