/*
 * Fixed default colors, built as packed ARGB ints with Color.rgb. As interface fields they are
 * implicitly public static final, so implementing classes such as ThemeConfig can use them without
 * qualification.
 */
package com.valnozo.toolcore.config;

import android.graphics.Color;

public interface ColorPalette {

    int primaryColor = Color.rgb(0, 152, 214);
    int primarySelectionColor = Color.rgb(255, 122, 23);
    int unitsColor = Color.rgb(255, 153, 0);
    int digitsColor = Color.rgb(255, 255, 255);

    int primaryTextColor = Color.rgb(255, 255, 255);
    int secondaryTextColor = Color.rgb(160, 160, 160);
    int tertiaryTextColor = Color.rgb(136, 136, 136);

    int statusOkColor = Color.rgb(0, 204, 0);
    /**
     * Warning status shares the units color rather than having a value of its own.
     */
    int statusWarningColor = unitsColor;
    int statusAlarmColor = Color.rgb(238, 0, 0);

    int hudColor = Color.rgb(255, 255, 255);
    int needleColor = Color.rgb(224, 0, 0);
}
