package com.valnozo.core;

/**
 * Layout resource ids (res/layout). Each name points at the generated R.
 */
public final class LayoutResources {
    public static final int ui_color_preferences = R.layout.ui_color_preferences;
}
