/*
 * Derives a palette from one base color in HSV space. A scheme number selects tables of hue
 * offsets, saturation scales and value scales. setBaseColor applies slots 1 to 4 of those tables
 * to the base color and writes colorA, colorB and colorC; slot 0 is never read there. Scheme 7
 * uses tables that setAdjustment fills from sample colors, and because they are static, changes
 * reach every instance. The two static helpers adjust a single color and touch no instance state.
 */
package com.valnozo.lib;

import android.graphics.Color;

public class ColorScheme {
	
	final private static float[] SCHEME1_HUE_OFFSETS = new float[] {0.0f, 17.0f, 9.0f, -9.0f, -17.0f};
	final private static float[] SCHEME1_SAT_SCALES = new float[] {1.0f, 0.95f, 0.95f, 0.95f, 0.95f};
	final private static float[] SCHEME1_VAL_SCALES = new float[] {1.0f, 1.0f, 0.91f, 0.91f, 1.0f};

	final private static float[] SCHEME2_HUE_OFFSETS = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	final private static float[] SCHEME2_SAT_SCALES = new float[] {1.0f, 1.0f, 0.7f, 0.7f, 1.0f};
	final private static float[] SCHEME2_VAL_SCALES = new float[] {1.0f, 0.5f, 1.0f, 0.5f, 0.8f};
	
	final private static float[] SCHEME3_HUE_OFFSETS = new float[] {0.0f, 0.0f, 59.0f, 203.0f, 203.0f};
	final private static float[] SCHEME3_SAT_SCALES = new float[] {1.0f, 0.9f, 0.9f, 0.9f, 0.95f};
	final private static float[] SCHEME3_VAL_SCALES = new float[] {1.0f, 0.7f, 1.0f, 0.8f, 0.7f};

	final private static float[] SCHEME4_HUE_OFFSETS = new float[] {0.0f, 0.0f, 0.0f, 137.0f, 137.0f};
	final private static float[] SCHEME4_SAT_SCALES = new float[] {1.0f, 1.0f, 0.9f, 1.0f, 1.0f};
	final private static float[] SCHEME4_VAL_SCALES = new float[] {1.0f, 0.7f, 1.0f, 0.7f, 1.0f};

	final private static float[] SCHEME5_HUE_OFFSETS = new float[] {0.0f, 17.0f, 17.0f, 120.0f, 99.0f};
	final private static float[] SCHEME5_SAT_SCALES = new float[] {1.0f, 0.9f, 0.69f, 0.75f, 0.9f};
	final private static float[] SCHEME5_VAL_SCALES = new float[] {1.0f, 0.8f, 0.6f, 1.0f, 0.8f};

	final private static float[] SCHEME6_HUE_OFFSETS = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	final private static float[] SCHEME6_SAT_SCALES = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	final private static float[] SCHEME6_VAL_SCALES = new float[] {1.0f, 0.75f, 0.5f, 0.25f, 0.9f};
	
	final private static float[] DEFAULT_HUE_OFFSETS = new float[] {0.0f, 156.0f, 176.0f, 192.0f, 238.0f};
	final private static float[] DEFAULT_SAT_SCALES = new float[] {1.0f, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f};
	final private static float[] DEFAULT_VAL_SCALES = new float[] {1.0f, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f};

	/**
	 * Mutable, unlike the other tables: setAdjustment overwrites single slots. The starting values
	 * are an offset of 0 and scales of 1, which leave the base color as it is.
	 */
	private static float[] SCHEME7_HUE_OFFSETS = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	private static float[] SCHEME7_SAT_SCALES = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	private static float[] SCHEME7_VAL_SCALES = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	
	public int baseColor = ColorDefaults.baseColor;
	public int colorA = 0;
	public int colorB = 0;
	public int colorC = 0;
	public int getColorC() { return colorC; }
	
	// internal fields
	private final float[] baseHsv = new float[3];
	/**
	 * Work arrays reused on every setBaseColor call, one for each derived slot from 1 to 4.
	 */
	private final float[] hsvB = new float[3];
	private final float[] hsvC = new float[3];
	private final float[] hsvD = new float[3];
	private final float[] hsvE = new float[3];

	/**
	 * 0 and any value the switch does not match select the default tables.
	 */
	private int scheme = 0;

	public ColorScheme() {
		setBaseColor(baseColor);
	}
	
	// Color manupulation methods
	public static int scaleSaturation(int color, float factor){
		float[] hsv = new float[3];

		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
		// Only the upper end is capped: a factor above 1 stops at full saturation, while 0 gives a
		// grey.
		hsv[1] *= factor;
		if (hsv[1] > 1.0f){
			hsv[1] = 1.0f;
		}
		return Color.HSVToColor(hsv);
	}

	public static int shiftHue(int color, float degrees){
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
		// Java % keeps the sign, so 360 is added back to make a hue of 5 shifted by -9 give 356, not -4.
		hsv[0] = ((hsv[0] + degrees)%360.0f + 360.0f)%360.0f;
		return Color.HSVToColor(hsv);
	}

	public void setBaseColor(int color) {
		baseColor = color;
		// RGBToHSV gives hue in degrees from 0 to 360, and saturation and value from 0 to 1;
		// HSVToColor rebuilds the colors fully opaque.
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), baseHsv);
		float[] hueOffsets;
		float[] satScales;
		float[] valScales;
		switch (scheme) {
		case 1:
			hueOffsets = SCHEME1_HUE_OFFSETS;
			satScales = SCHEME1_SAT_SCALES;
			valScales = SCHEME1_VAL_SCALES;
			break;
		case 2:
			hueOffsets = SCHEME2_HUE_OFFSETS;
			satScales = SCHEME2_SAT_SCALES;
			valScales = SCHEME2_VAL_SCALES;
			break;
		case 3:
			hueOffsets = SCHEME3_HUE_OFFSETS;
			satScales = SCHEME3_SAT_SCALES;
			valScales = SCHEME3_VAL_SCALES;
			break;
		case 4:
			hueOffsets = SCHEME4_HUE_OFFSETS;
			satScales = SCHEME4_SAT_SCALES;
			valScales = SCHEME4_VAL_SCALES;
			break;
		case 5:
			hueOffsets = SCHEME5_HUE_OFFSETS;
			satScales = SCHEME5_SAT_SCALES;
			valScales = SCHEME5_VAL_SCALES;
			break;
		case 6:
			hueOffsets = SCHEME6_HUE_OFFSETS;
			satScales = SCHEME6_SAT_SCALES;
			valScales = SCHEME6_VAL_SCALES;
			break;
		case 7:
			hueOffsets = SCHEME7_HUE_OFFSETS;
			satScales = SCHEME7_SAT_SCALES;
			valScales = SCHEME7_VAL_SCALES;
			break;

		default:
			hueOffsets = DEFAULT_HUE_OFFSETS;
			satScales = DEFAULT_SAT_SCALES;
			valScales = DEFAULT_VAL_SCALES;
			break;
		}
		// Example with the default tables and a base hue of 200: slot 1 adds 156 for 356, and slot
		// 4 adds 238 for 438, which wraps to 78.
		hsvB[0] = ((baseHsv[0] + hueOffsets[1]) % 360.0f + 360.0f) % 360.0f;
		hsvB[1] = baseHsv[1] * satScales[1];
		hsvB[2] = baseHsv[2] * valScales[1];
		hsvC[0] = ((baseHsv[0] + hueOffsets[2]) % 360.0f + 360.0f) % 360.0f;
		hsvC[1] = baseHsv[1] * satScales[2];
		hsvC[2] = baseHsv[2] * valScales[2];
		hsvD[0] = ((baseHsv[0] + hueOffsets[3]) % 360.0f + 360.0f) % 360.0f;
		hsvD[1] = baseHsv[1] * satScales[3];
		hsvD[2] = baseHsv[2] * valScales[3];
		hsvE[0] = ((baseHsv[0] + hueOffsets[4]) % 360.0f + 360.0f) % 360.0f;
		hsvE[1] = baseHsv[1] * satScales[4];
		hsvE[2] = baseHsv[2] * valScales[4];
        
		// Slot 4 feeds colorA, slot 3 feeds colorB and slot 1 feeds colorC.
		colorA = Color.HSVToColor(hsvE);
		colorB = Color.HSVToColor(hsvD);
		Color.HSVToColor(hsvC);
		colorC = Color.HSVToColor(hsvB);		
	}
	
	/**
	 * Records how a variant relates to a base as a hue difference plus saturation and value
	 * ratios, stored in slot index of the scheme 7 tables. Nothing is recomputed here, so
	 * setScheme(7) or setBaseColor must follow for the colors to change. An index of 5 or above is
	 * ignored.
	 */
	public void setAdjustment(int base, int variant, int index) {
		if (index >= 5)
			return;
		
        float[] hsvBase = new float[3];
        float[] hsvVariant = new float[3];
        Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base), hsvBase);
        Color.RGBToHSV(Color.red(variant), Color.green(variant), Color.blue(variant), hsvVariant);

        // Recalculate gain acording to the new base color
        SCHEME7_HUE_OFFSETS[index] =  (hsvVariant[0] - hsvBase[0]);
        SCHEME7_SAT_SCALES[index] =  (hsvVariant[1] / hsvBase[1]);
        SCHEME7_VAL_SCALES[index] =  (hsvVariant[2] / hsvBase[2]);        
	}

	public void setScheme(int scheme){
		// Values above 7 are ignored, and 0 or negatives fall through to the default tables.
		// Colors are recomputed at once from the current base.
		if(scheme > 7)
			return;
		this.scheme = scheme;
		setBaseColor(baseColor);
	}
}
