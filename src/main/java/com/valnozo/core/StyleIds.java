package com.valnozo.core;

/**
 * Style resource ids (res/values/styles.xml). Each name points at the generated R.
 */
public final class StyleIds {
    public static final int DarkTheme = R.style.DarkTheme;
}
