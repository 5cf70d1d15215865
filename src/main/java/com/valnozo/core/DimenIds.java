/*
 * Holds only int constants. Each field copies the R.dimen id of the same name.
 */
package com.valnozo.core;

/**
 * Dimension resource ids (res/values/dimens.xml). Each name points at the generated R.
 */
public final class DimenIds {
    /**
     * The big and small compass sizes have separate width and height ids, so each can change on
     * its own.
     */
    public static final int compass_big_height = R.dimen.compass_big_height;
    public static final int compass_big_width = R.dimen.compass_big_width;
    public static final int compass_small_height = R.dimen.compass_small_height;
    public static final int compass_small_width = R.dimen.compass_small_width;
    public static final int compass_top_offset = R.dimen.compass_top_offset;
    public static final int one_pixel_real = R.dimen.one_pixel_real;
}
