/*
 * Holds only int constants. Each field copies the R.id view id of the same name, for use with
 * findViewById-style lookups.
 */
package com.valnozo.core;

/**
 * View ids. Each name points at the generated R.
 */
public final class IdResources {
    public static final int btnReset = R.id.btnReset;
    /**
     * hue, saturation and value each pair with a text id and a text-title id below, making three
     * matching triples.
     */
    public static final int hue = R.id.hue;
    public static final int imageView1 = R.id.imageView1;
    public static final int radioHSV = R.id.radioHSV;
    public static final int radioRGB = R.id.radioRGB;
    public static final int saturation = R.id.saturation;
    public static final int textHue = R.id.textHue;
    public static final int textHueTitle = R.id.textHueTitle;
    public static final int textSat = R.id.textSat;
    public static final int textSatTitle = R.id.textSatTitle;
    public static final int textVal = R.id.textVal;
    public static final int textValTitle = R.id.textValTitle;
    public static final int value = R.id.value;
}
