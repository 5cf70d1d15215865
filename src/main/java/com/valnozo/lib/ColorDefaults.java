package com.valnozo.lib;

import android.graphics.Color;

/**
 * Default colours, read where no colour preference is stored yet. UtilityHelpers implements it, so
 * every name is a constant. The UI, digit, units, selection and parking defaults are the ones in
 * UlysseConstants; several names share one of them.
 */
public interface ColorDefaults {
    int BASE_UI_COLOR = UlysseConstants.DEF_UI_COLOR;
    int BASE_COLOR = BASE_UI_COLOR;
    int UI_COLOR = BASE_UI_COLOR;
    int PRIMARY_COLOR = BASE_UI_COLOR;
    int DEFAULT_COLOR = BASE_UI_COLOR;
    int DEFAULT_BASE_COLOR = BASE_UI_COLOR;
    int DEFAULT_UI_COLOR = BASE_UI_COLOR;
    int baseColor = BASE_UI_COLOR;
    int baseUiColor = BASE_UI_COLOR;
    int defaultBaseUiColor = BASE_UI_COLOR;
    int defaultColor = BASE_UI_COLOR;

    int DIGIT_COLOR = UlysseConstants.DEF_DIGIT_COLOR;
    int DIGIT_UI_COLOR = DIGIT_COLOR;
    int DIGITS_COLOR = DIGIT_COLOR;
    int DEFAULT_DIGITS_COLOR = DIGIT_COLOR;
    int digitColor = DIGIT_COLOR;

    int UNITS_COLOR = UlysseConstants.DEF_UNITS_COLOR;
    int DEFAULT_UNITS_COLOR = UNITS_COLOR;
    int defaultUnitsColor = UNITS_COLOR;
    int unitsColor = UNITS_COLOR;

    /** Second colours of the colour schemes (ColorScheme.setAdjustment / setColors). */
    int SELECT_COLOR = UlysseConstants.DEF_UI_SELECTED_COLOR;
    int accentColor = SELECT_COLOR;
    int DEFAULT_SECONDARY_COLOR = SELECT_COLOR;
    int DEFAULT_ADJUST_COLOR = SELECT_COLOR;
    int FOLDER_COLOR = Color.rgb(0xff, 0xcc, 0x00);
    int GRAY_COLOR = Color.rgb(0x88, 0x88, 0x88);

    int POI_PARKING_COLOR = UlysseConstants.DEF_PARKING_COLOR;
}
