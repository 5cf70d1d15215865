/*
 * Derives four related colors from one base color. The base is converted to HSV, and each variant
 * shifts the hue and scales the saturation and value using three parallel tables picked by a style
 * index. The same call also picks a black or near-white contrast color from the base's brightness.
 * The style index is set in the two-argument constructor before computeVariants runs, and each
 * call to computeVariants overwrites the same reusable HSV arrays.
 */
package com.valnozo.toolcore.config;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ColorScheme {
    /**
     * Each style has three five-entry tables. Index 0 is the identity for the base color, and
     * indices 1 to 4 give the hue offset in degrees and the saturation and value multipliers for
     * variants 1 to 4.
     */
    private static final float[] style1HueOffsets = {0.0f, 17f, 9f, -9f, -17f};
    private static final float[] style1SaturationScales = {1f, 0.95f, 0.95f, 0.95f, 0.95f};
    private static final float[] style1ValueScales = {1f, 1f, 0.91f, 0.91f, 1f};

    private static final float[] style2HueOffsets = {0.0f, 0f, 0f, 0f, 0f};
    private static final float[] style2SaturationScales = {1f, 1f, 0.7f, 0.7f, 1f};
    private static final float[] style2ValueScales = {1f, 0.5f, 1f, 0.5f, 0.8f};

    private static final float[] style3HueOffsets = {0.0f, 0f, 59f, 203f, 203f};
    private static final float[] style3SaturationScales = {1f, 0.9f, 0.9f, 0.9f, 0.95f};
    private static final float[] style3ValueScales = {1f, 0.7f, 1f, 0.8f, 0.7f};

    private static final float[] style4HueOffsets = {0.0f, 0f, 0f, 137f, 137f};
    private static final float[] style4SaturationScales = {1f, 1f, 0.9f, 1f, 1f};
    private static final float[] style4ValueScales = {1f, 0.7f, 1f, 0.7f, 1f};

    private static final float[] style5HueOffsets = {0.0f, 17f, 17f, 120f, 99f};
    private static final float[] style5SaturationScales = {1f, 0.9f, 0.69f, 0.75f, 0.9f};
    private static final float[] style5ValueScales = {1f, 0.8f, 0.6f, 1f, 0.8f};

    //shades
    private static final float[] style6HueOffsets = {0.0f, 0f, 0f, 0f, 0f};

    /**
     * Style 6 keeps hue and saturation and scales value to 0.75, 0.5, 0.25 and 0.9 of the base,
     * which gives shades of a single color.
     */
    private static final float[] style6SaturationScales = {1f, 1f, 1f, 1f, 1f};

    private static final float[] style6ValueScales = {1f, 0.75f, 0.5f, 0.25f, 0.9f};
    /**
     * Style 7 holds only identity entries, so every variant would equal the base; unlike the other
     * tables, these arrays are not final.
     */
    private static float[] style7HueOffsets = {0.0f, 0f, 0f, 0f, 0f};
    private static float[] style7SaturationScales = {1f, 1f, 1f, 1f, 1f};
    private static float[] style7ValueScales = {1f, 1f, 1f, 1f, 1f};
    /**
     * Used for style 0 and for any index outside 1 to 7. Several saturation and value scales
     * exceed 1, so a variant can go above 1.0; for example, base value 0.84 × 1.3913 ≈ 1.17.
     */
    private static final float[] defaultHueOffsets = {0.0f, 156f, 176f, 192f, 238f};
    private static final float[] defaultSaturationScales = {1f, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f};
    private static final float[] defaultValueScales = {1f, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f};
    /**
     * HSV triples (hue in degrees, saturation, value) that are reused and overwritten on every
     * computeVariants call rather than allocated again.
     */
    private final float[] baseHsv = new float[3];
    private final float[] variant4Hsv = new float[3];
    private final float[] variant3Hsv = new float[3];
    private final float[] variant2Hsv = new float[3];
    private final float[] variant1Hsv = new float[3];
    // color style
    private int styleIndex = 0;
    /**
     * Both constructors call computeVariants, so callers only ever see black or rgb(250, 250, 250)
     * here, never the initial 0.
     */
    private int contrastColor = 0;

    /**
     * styleIndex stays 0 here, so the default tables apply.
     */
    public ColorScheme() {
        computeVariants(ColorPalette.primaryColor);
    }

    /**
     * mutate() comes before the filter so the tint changes only this drawable and not state shared
     * with other drawables from the same resource. SRC_ATOP paints the color only where the
     * drawable already has pixels, and a null drawable is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }


    public int getContrastColor() {
        return contrastColor;
    }

    /**
     * For the palette primary rgb(0, 152, 214), the HSV form is hue ≈ 197.4, saturation 1 and
     * value 214/255 ≈ 0.84, so the contrast color becomes black.
     */
    public void computeVariants(int baseColor) {

        Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), baseHsv);

        // Compares the HSV value component, which runs from 0 to 1; a value of exactly 0.5 counts
        // as dark.
        if (baseHsv[2] > 0.5) {
            // bright base color: black contrast
            contrastColor = Color.rgb(0, 0, 0);
        } else {
            // dark base color: light contrast
            contrastColor = Color.rgb(250, 250, 250);
        }

        float[] hueOffsets, satOffsets, valOffsets;
        // Any index other than 1 to 7, including a negative one, falls through to the default
        // tables.
        switch (styleIndex) {
            case 1:
                hueOffsets = style1HueOffsets;
                satOffsets = style1SaturationScales;
                valOffsets = style1ValueScales;
                break;
            case 2:
                hueOffsets = style2HueOffsets;
                satOffsets = style2SaturationScales;
                valOffsets = style2ValueScales;
                break;
            case 3:
                hueOffsets = style3HueOffsets;
                satOffsets = style3SaturationScales;
                valOffsets = style3ValueScales;
                break;
            case 4:
                hueOffsets = style4HueOffsets;
                satOffsets = style4SaturationScales;
                valOffsets = style4ValueScales;
                break;
            case 5:
                hueOffsets = style5HueOffsets;
                satOffsets = style5SaturationScales;
                valOffsets = style5ValueScales;
                break;
            case 6:
                hueOffsets = style6HueOffsets;
                satOffsets = style6SaturationScales;
                valOffsets = style6ValueScales;
                break;
            case 7:
                hueOffsets = style7HueOffsets;
                satOffsets = style7SaturationScales;
                valOffsets = style7ValueScales;
                break;
            default:
                hueOffsets = defaultHueOffsets;
                satOffsets = defaultSaturationScales;
                valOffsets = defaultValueScales;
                break;
        }

        // start with hue offsets
        variant1Hsv[0] = (baseHsv[0] + hueOffsets[1]) % 360.0F;
        // Each variant adds the hue offset and reduces the sum modulo 360, then multiplies
        // saturation and value. With the default tables and base hue 197.4, variant 1 has hue
        // 353.4 and variant 2 has hue 373.4 % 360 = 13.4.
        variant1Hsv[1] = baseHsv[1] * satOffsets[1];
        variant1Hsv[2] = baseHsv[2] * valOffsets[1];

        variant2Hsv[0] = (baseHsv[0] + hueOffsets[2]) % 360.0F;
        variant2Hsv[1] = baseHsv[1] * satOffsets[2];
        variant2Hsv[2] = baseHsv[2] * valOffsets[2];

        variant3Hsv[0] = (baseHsv[0] + hueOffsets[3]) % 360.0F;
        variant3Hsv[1] = baseHsv[1] * satOffsets[3];
        variant3Hsv[2] = baseHsv[2] * valOffsets[3];

        variant4Hsv[0] = (baseHsv[0] + hueOffsets[4]) % 360.0F;
        variant4Hsv[1] = baseHsv[1] * satOffsets[4];
        variant4Hsv[2] = baseHsv[2] * valOffsets[4];

        Color.HSVToColor(variant4Hsv);
        Color.HSVToColor(variant3Hsv);
        Color.HSVToColor(variant2Hsv);
        Color.HSVToColor(variant1Hsv);

    }

    /**
     * A styleID of 7 or above is replaced by 0 and so gets the default tables. styleIndex must be
     * assigned before computeVariants because that call reads it.
     */
    public ColorScheme(int baseColor, int styleID) {
        styleIndex = styleID >= 7 ? 0 : styleID;
        computeVariants(baseColor);
    }
}
