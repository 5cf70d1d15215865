/*
 * Derives a small palette from one base color in HSV space. setBase converts the base and applies
 * the current shader's per-slot hue offset, saturation multiplier and value multiplier to get
 * accent, minor and two additional colors, plus a black or near-white contrast color. Each shader
 * is a set of three five-slot tables, and setBase reads only slots 1 to 4. setShader and
 * setCustomRule change which rules apply, but only setBase stores new colors, so a custom rule
 * shows up at the next setBase or setShader call. The static helpers adjust or tint single colors
 * without any instance.
 */
package com.valnozo.toolcore.config;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Chroma is color theme helper class
 */
public class Chroma {
    public static final int SHADER_DEFAULT      = 0;
    public static final int SHADER_ANALOGOUS    = 1;
    public static final int SHADER_MONOCHROM    = 2;
    public static final int SHADER_TRIAD        = 3;
    public static final int SHADER_COMPLEMENTARY= 4;
    public static final int SHADER_COMPOUND     = 5;
    public static final int SHADER_SHADES       = 6;
    public static final int SHADER_CUSTOM       = 7; // Used with setCustomRule

    public static final int INDEX_ACCENT = 1;
    public static final int INDEX_MINOR  = 2;
    public static final int INDEX_ADD1   = 3;
    public static final int INDEX_ADD2   = 4;

    // Static fields

    /**
     * Per-shader rules: hue offset (H), saturation multiplier (S) and value multiplier (V)
     */
    private static final float[] defH = {0f,   156f,   176f,   192f,   238f};
    private static final float[] defS = {1.00f, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f};
    private static final float[] defV = {1.00f, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f};

    private static final float[] anlH = {0f, 17f, 9f, -9f, -17f};
    private static final float[] anlS = {1f, .95f, 0.95f, 0.95f, 0.95f};
    private static final float[] anlV = {1f, 1f, .91f, .91f, 1f};

    private static final float[] monoH = {0f,    0f,  0f,  0f,  0f};
    private static final float[] monoS = {1f,    1f, .7f, .7f,  1f};
    private static final float[] monoV = {1f,   .5f,   1f, .5f, .8f};

    private static final float[] triH = {0f,   0f,   59f,   203f,   203f};
    private static final float[] triS = {1f, .90f, .90f, .90f, .95f};
    private static final float[] triV = {1f, .70f, 1.00f, .80f, .70f};

    private static final float[] cplH = {0f,   0f,   0f,   137f,   137f};
    private static final float[] cplS = {1f, 1f,   .9f,    1f,   1f};
    private static final float[] cplV = {1f, .7f,   1f,    .7f,   1f};

    private static final float[] comH = {0f,   17f,   17f,   120f,   99f};
    private static final float[] comS = {1f, .9f,   .69f,   .75f,  .90f};
    private static final float[] comV = {1f, .8f,   .6f,    1f,   .8f};

    private static final float[] shdH = {0f,    0f,  0f,   0f,   0f};
    private static final float[] shdS = {1f,    1f,  1f,   1f,   1f};
    /**
     * Hue and saturation stay as the base, and the four slots scale value by 0.75, 0.5, 0.25 and
     * 0.9.
     */
    private static final float[] shdV = {1f,  .75f,.5f, .25f,  .9f};

    /**
     * Static and not final, so setCustomRule on any instance changes the rules seen by every
     * instance using SHADER_CUSTOM.
     */
    private static float[] custH = {0f,    0f,  0f,   0f,   0f};
    private static float[] custS = {1f,    1f,  1f,   1f,   1f};
    private static float[] custV = {1f,    1f,  1f,   1f,   1f};

    // Fields

    private int clrBase = IUIColors.DEF_PRIMARY_COLOR;
    /**
     * Zero only until the constructor's setBase call fills them.
     */
    private int clrAdd1 = 0;
    private int clrAdd2 = 0;
    private int clrMinor = 0;
    private int clrAccent = 0;

    private int clrBaseContrastMono = 0;

    /**
     * Reused buffers, overwritten on each setBase call.
     */
    private final float[] hsvBase = new float[3];
    private final float[] hsvAdd1 = new float[3];
    private final float[] hsvAdd2 = new float[3];
    private final float[] hsvMinor = new float[3];
    private final float[] hsvAccent = new float[3];

    private int   mShader = SHADER_DEFAULT;

    // Methods

    public Chroma() {
        setBase(IUIColors.DEF_PRIMARY_COLOR);
    }

    public Chroma(int base) {
        setBase(base);
    }

    public Chroma(int base, int shader) {
        // SHADER_CUSTOM and above fall back to SHADER_DEFAULT, so the custom rule cannot be chosen
        // here; negative values are kept and reach the default branch of the switch in setBase.
        if (shader >= SHADER_CUSTOM)
            shader = SHADER_DEFAULT;
        mShader = shader;
        setBase(base);
    }

    public static int mulSat(int color, float mul) {
        float hsv[] = new float[3];
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        Color.RGBToHSV(R, G, B, hsv);
        // Saturation is capped at 1 but not floored; HSVToColor is called without an alpha, so the
        // result is opaque and any input alpha is dropped.
        hsv[1] *= mul;
        if (hsv[1] > 1)
            hsv[1] = 1;
        return Color.HSVToColor(hsv);
    }

    public static int mulValue(int color, float mul) {
        float hsv[] = new float[3];
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        Color.RGBToHSV(R, G, B, hsv);
        // Example: a value of 0.8 times 1.5 gives 1.2, capped to 1.
        hsv[2] *= mul;
        if (hsv[2] > 1)
            hsv[2] = 1;
        return Color.HSVToColor(hsv);
    }

    public static int rotateColor(int color, float degrees) {
        float hsv[] = new float[3];
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        Color.RGBToHSV(R, G, B, hsv);
        // Java's remainder keeps the dividend's sign, so 360 is added before a second remainder.
        // So 350 + 20 wraps to 10, and 10 + -17 gives 353.
        hsv[0] = ((hsv[0] + degrees) % 360f + 360f) % 360f;
        return Color.HSVToColor(hsv);
    }

    // Icon color setter
    public static void setIconColor(Drawable drawable, int iconColor) {
        if (drawable != null) {
            // mutate gives this drawable its own state so the filter does not tint other drawables
            // sharing the same resource; SRC_ATOP paints the color only over the drawable's
            // existing pixels.
            drawable.mutate();
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public int getAccent() {
        return this.clrAccent;
    }

    public int getAdd1() {
        return this.clrAdd1;
    }

    public int getAdd2() {
        return this.clrAdd2;
    }

    public int getBase() {
        return this.clrBase;
    }

    public int getBaseContrastMono() {
        return this.clrBaseContrastMono;
    }

    public int getMinor() {
        return this.clrMinor;
    }

    public void setBase(int color) {
        clrBase = color;
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        Color.RGBToHSV(R, G, B, hsvBase);

        // Example: DEF_PRIMARY_COLOR rgb(0, 152, 214) has value 214/255, about 0.84, so its
        // contrast color is black.
        clrBaseContrastMono = hsvBase[2] > 0.5 ? Color.rgb(0, 0, 0) : Color.rgb(250, 250, 250);

        float[] dH, dS, dV;
        // Any value outside 0 to 7 uses the default tables.
        switch (mShader) {
            case SHADER_MONOCHROM:
                dH = monoH;
                dS = monoS;
                dV = monoV;
                break;
            case SHADER_ANALOGOUS:
                dH = anlH;
                dS = anlS;
                dV = anlV;
                break;
            case SHADER_TRIAD:
                dH = triH;
                dS = triS;
                dV = triV;
                break;
            case SHADER_COMPLEMENTARY:
                dH = cplH;
                dS = cplS;
                dV = cplV;
                break;
            case SHADER_COMPOUND:
                dH = comH;
                dS = comS;
                dV = comV;
                break;
            case SHADER_SHADES:
                dH = shdH;
                dS = shdS;
                dV = shdV;
                break;
            case SHADER_CUSTOM:
                dH = custH;
                dS = custS;
                dV = custV;
                break;
            default:
                dH = defH;
                dS = defS;
                dV = defV;
        }

        // Generate accent color
        hsvAccent[0] = ((hsvBase[0] + dH[INDEX_ACCENT]) % 360f + 360f) % 360f;
        // Example with the default shader and the default primary's hue of about 197.4: accent hue
        // 197.4 + 156 = 353.4, minor 197.4 + 176 = 373.4, which wraps to 13.4. Saturation and
        // value are not capped here; HSVToColor pins out-of-range components, so a value of 0.84
        // times 1.39, about 1.17, becomes 1.
        hsvAccent[1] = hsvBase[1] * dS[INDEX_ACCENT];
        hsvAccent[2] = hsvBase[2] * dV[INDEX_ACCENT];

        // Generate minor color
        hsvMinor[0] = ((hsvBase[0] + dH[INDEX_MINOR]) % 360f + 360f) % 360f;
        hsvMinor[1] = hsvBase[1] * dS[INDEX_MINOR];
        hsvMinor[2] = hsvBase[2] * dV[INDEX_MINOR];

        // Generate add color 2
        hsvAdd2[0] = ((hsvBase[0] + dH[INDEX_ADD1]) % 360f + 360f) % 360f;
        // clrAdd2 takes the INDEX_ADD1 slot and clrAdd1 the INDEX_ADD2 slot, so getAdd1 returns
        // the colour built from slot 4.
        hsvAdd2[1] = hsvBase[1] * dS[INDEX_ADD1];
        hsvAdd2[2] = hsvBase[2] * dV[INDEX_ADD1];

        // Generate add color 1
        hsvAdd1[0] = ((hsvBase[0] + dH[INDEX_ADD2]) % 360f + 360f) % 360f;
        hsvAdd1[1] = hsvBase[1] * dS[INDEX_ADD2];
        hsvAdd1[2] = hsvBase[2] * dV[INDEX_ADD2];

        clrAdd1 = Color.HSVToColor(hsvAdd1);
        clrAdd2 = Color.HSVToColor(hsvAdd2);
        clrMinor = Color.HSVToColor(hsvMinor);
        clrAccent = Color.HSVToColor(hsvAccent);
    }

    public void setCustomRule(int baseColor, int newColor, int index) {
        // Indices 5 and above are ignored. The stored rule is the HSV difference, so a base equal
        // to baseColor reproduces newColor at that index. For example, hue 200 to 230 stores 30,
        // and value 0.8 to 0.4 stores 0.5. A grey or black base has no saturation or value to
        // scale, so that multiplier is stored as 1, as in the untouched tables.
        if (index >= 5)
            return;
        float[] hsvBase = new float[3];
        float[] hsvNew = new float[3];
        Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), hsvBase);
        Color.RGBToHSV(Color.red(newColor), Color.green(newColor), Color.blue(newColor), hsvNew);
        // The hue difference is stored unwrapped, so 350 to 10 stores -340; the modulo in setBase
        // brings the sum back into 0 to 360. A negative index throws
        // ArrayIndexOutOfBoundsException.
        custH[index] = hsvNew[0] - hsvBase[0];
        custS[index] = hsvBase[1] != 0 ? hsvNew[1] / hsvBase[1] : 1f;
        custV[index] = hsvBase[2] != 0 ? hsvNew[2] / hsvBase[2] : 1f;
    }

    public void setShader(int shader) {
        // Values above SHADER_CUSTOM are ignored without recomputing; accepted values, negative
        // ones included, re-run setBase on the current base.
        if (shader <= SHADER_CUSTOM) {
            mShader = shader;
            setBase(clrBase);
        }
    }
}
