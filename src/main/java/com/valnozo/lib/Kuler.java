/*
 * Derives a five-slot colour scheme from one base colour by shifting hue and scaling saturation
 * and value in HSV space. Each harmony rule is three parallel tables indexed by the INDEX_
 * constants, with slot 0 standing for the base itself. setBase looks up the tables of the current
 * rule and rebuilds the four derived colours. setRule and setCustomRule change what the next
 * setBase produces, and the custom tables are static, so every instance shares them. The static
 * helpers adjust a single colour without touching any instance.
 */
package com.valnozo.lib;

import android.graphics.Color;

public class Kuler {
	public static final int INDEX_ACCENT = 1;
	public static final int INDEX_ADD1 = 3;
	public static final int INDEX_ADD2 = 4;
	public static final int INDEX_MINOR = 2;

	/**
	 * Hue offsets are in degrees, and saturation and value are multipliers; setBase reads only
	 * slots 1 to 4, never slot 0.
	 */
	private final static float[] defH = { 0, 156, 176, 192, 238 },
			defS = { 1, 0.8309859f, 1.1830986f, 1.1408451f, 1.0422535f }, 
			defV = { 1, 0.9710145f, 1.3913044f, 1.3623189f, 1.3333334f };
	private final static float[] anlH = { 0f, 17f, 9f, -9f, -17f },
			anlS = { 1f, .95f, .95f, .95f, .95f },
			anlV = { 1f, 1f, .91f, .91f, 1f };
	private final static float[] monoH = { 0f, 0f, 0f, 0f, 0f },
			monoS = { 1f, 1f, .7f, .7f, 1f }, 
			monoV = { 1f, .5f, 1f, .5f, .8f };
	private final static float[] triH = { 0f, 0f, 59f, 118f + 85f, 118f + 85f },
			triS = { 1f, .9f, .9f, .9f, .95f }, 
			triV = { 1f, .7f, 1f, .8f, .7f };
	private final static float[] cplH = { 0f, 0f, 0f, 137f, 137f },
			cplS = { 1f, 1f, .9f, 1f, 1f }, 
			cplV = { 1f, .7f, 1f, .7f, 1f };
	private final static float[] comH = { 0f, 17f, 17f, 120f, 99f },
			comS = { 1f, .9f, .69f, .75f, .9f }, 
			comV = { 1f, .8f, .6f, 1f, .8f };
	private final static float[] shdH = { 0f, 0f, 0f, 0f, 0f },
			shdS = { 1f, 1f, 1f, 1f, 1f }, 
			shdV = { 1f, .75f, .5f, .25f, .9f };
	/**
	 * These are static and mutable, so setCustomRule on any instance rewrites them for all
	 * instances, and the change shows only after the next setBase or setRule.
	 */
	private static float[] custH = { 0f, 0f, 0f, 0f, 0f },
			custS = { 1f, 1f, 1f, 1f, 1f }, custV = { 1f, 1f, 1f, 1f, 1f };

	public static final int ALGO_DEFAULT = 0;
	public static final int ALGO_ANALOGOUS = 1;
	public static final int ALGO_MONOCHROM = 2;
	public static final int ALGO_TRIAD = 3;
	public static final int ALGO_COMPLEMENTARY = 4;
	public static final int ALGO_COMPOUND = 5;
	public static final int ALGO_SHADES = 6;
	public static final int ALGO_CUSTOM = 7;

	/**
	 * Scales saturation by factor and caps it at 1, keeping hue and value; e.g. saturation 0.6
	 * with factor 2 gives 1.2, capped to 1.
	 */
	public static int mulSat(int base, float factor) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				hsv);
		hsv[1] = hsv[1] * factor;
		if (hsv[1] > 1f)
			hsv[1] = 1f;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Works like mulSat but on the value channel, also capped at 1.
	 */
	public static int mulValue(int base, float factor) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				hsv);
		hsv[2] = hsv[2] * factor;
		if (hsv[2] > 1f)
			hsv[2] = 1f;
		return Color.HSVToColor(hsv);
	}

	/**
	 * The remainder keeps the sign of hue + rot, so 360 is added before a second remainder and
	 * the hue stays in [0, 360); e.g. 350 + 20 gives 10 and 10 - 17 gives 353.
	 */
	public static int rotateColor(int base, float rot) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				hsv);
		hsv[0] = ((hsv[0] + rot) % 360 + 360) % 360;
		return Color.HSVToColor(hsv);
	}

	/**
	 * These are public and writable, but writing them directly skips the HSV derivation; only
	 * setBase keeps all five consistent.
	 */
	public int clrBase = UlysseConstants.DEF_UI_COLOR, clrAdd1 = 0, clrAdd2 = 0,
			clrMinor = 0, clrAccent = 0;

	/**
	 * Scratch HSV triples reused by each setBase call; they hold the last derived scheme.
	 */
	final private float[] hsvBase = new float[3], hsvAdd1 = new float[3],
			hsvAdd2 = new float[3], hsvMinor = new float[3],
			hsvAccent = new float[3];

	private int algo = ALGO_DEFAULT;

	public Kuler() {
		setBase(UlysseConstants.DEF_UI_COLOR);
	}

	public Kuler(int base) {
		setBase(base);
	}

	public int getAccent() {
		return clrAccent;
	}

	public int getAdd1() {
		return clrAdd1;
	}

	public int getAdd2() {
		return clrAdd2;
	}

	public int getBase() {
		return clrBase;
	}

	public int getMinor() {
		return clrMinor;
	}

	/**
	 * Stores the base, converts it to HSV once, then applies the current rule's tables to every
	 * derived slot. Hue adds 360 before the remainder, so negative offsets down to -360 wrap; e.g.
	 * base hue 5 with offset -17 gives 348. Saturation and value are multiplied here without the
	 * cap that mulSat applies.
	 */
	public void setBase(int base) {
		clrBase = base;
		Color.RGBToHSV(Color.red(base), Color.green(base), Color.blue(base),
				hsvBase);
		float[] h, s, v;
		switch (algo) {
		// An unknown rule, such as a negative one passed to setRule, falls back to the default
		// tables.
		default:
		case ALGO_DEFAULT:
			h = defH;
			s = defS;
			v = defV;
			break;
		case ALGO_ANALOGOUS:
			h = anlH;
			s = anlS;
			v = anlV;
			break;
		case ALGO_MONOCHROM:
			h = monoH;
			s = monoS;
			v = monoV;
			break;
		case ALGO_TRIAD: {
			h = triH;
			s = triS;
			v = triV;
			break;
		}
		case ALGO_COMPLEMENTARY: {
			h = cplH;
			s = cplS;
			v = cplV;
			break;
		}
		case ALGO_COMPOUND: {
			h = comH;
			s = comS;
			v = comV;
			break;
		}
		case ALGO_SHADES: {
			h = shdH;
			s = shdS;
			v = shdV;
			break;
		}
		case ALGO_CUSTOM: {
			h = custH;
			s = custS;
			v = custV;
			break;
		}
		}
		hsvAccent[0] = (hsvBase[0] + h[INDEX_ACCENT] + 360) % 360;
		hsvAccent[1] = hsvBase[1] * s[INDEX_ACCENT];
		hsvAccent[2] = hsvBase[2] * v[INDEX_ACCENT];

		hsvMinor[0] = (hsvBase[0] + h[INDEX_MINOR] + 360) % 360;
		hsvMinor[1] = hsvBase[1] * s[INDEX_MINOR];
		hsvMinor[2] = hsvBase[2] * v[INDEX_MINOR];

		hsvAdd2[0] = (hsvBase[0] + h[INDEX_ADD2] + 360) % 360;
		hsvAdd2[1] = hsvBase[1] * s[INDEX_ADD2];
		hsvAdd2[2] = hsvBase[2] * v[INDEX_ADD2];

		hsvAdd1[0] = (hsvBase[0] + h[INDEX_ADD1] + 360) % 360;
		hsvAdd1[1] = hsvBase[1] * s[INDEX_ADD1];
		hsvAdd1[2] = hsvBase[2] * v[INDEX_ADD1];

		clrAdd1 = Color.HSVToColor(hsvAdd1);
		clrAdd2 = Color.HSVToColor(hsvAdd2);
		clrMinor = Color.HSVToColor(hsvMinor);
		clrAccent = Color.HSVToColor(hsvAccent);
	}

	/**
	 * Stores, in custom slot num, the HSV change that maps inColor to outColor: a hue difference
	 * plus saturation and value ratios. E.g. hue 40 to hue 100 stores an offset of 60. A num at or
	 * past the table length is ignored.
	 */
	public void setCustomRule(int inColor, int outColor, int num) {
		if (num >= custH.length)
			return;
		float[] hFrom = new float[3], hTo = new float[3];
		Color.RGBToHSV(Color.red(inColor), Color.green(inColor),
				Color.blue(inColor), hFrom);
		Color.RGBToHSV(Color.red(outColor), Color.green(outColor),
				Color.blue(outColor), hTo);
		custH[num] = hTo[0] - hFrom[0];
		custS[num] = hTo[1] / hFrom[1];
		custV[num] = hTo[2] / hFrom[2];
	}

	/**
	 * Only values above ALGO_CUSTOM are rejected, and the scheme is rebuilt at once from the
	 * current base.
	 */
	public void setRule(int algo) {
		if (algo > ALGO_CUSTOM)
			return;
		this.algo = algo;
		setBase(clrBase);
	}

}
