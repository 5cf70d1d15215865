/*
 * Holds only int constants. Each field copies the R.string id of the same name.
 */
package com.valnozo.core;

/**
 * String resource ids. Each name points at the generated R.
 */
public final class StringResources {
    /**
     * These three ids form a triple that matches the hue, saturation and value ids in IdResources.
     */
    public static final int color_set_hue = R.string.color_set_hue;
    public static final int color_set_saturation = R.string.color_set_saturation;
    public static final int color_set_value = R.string.color_set_value;
    public static final int repeat_loop = R.string.repeat_loop;
    public static final int repeat_none = R.string.repeat_none;
    public static final int repeat_once = R.string.repeat_once;
    public static final int repeat_triple = R.string.repeat_triple;
    public static final int repeat_twice = R.string.repeat_twice;
}
