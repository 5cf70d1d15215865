package com.valnozo.lib;

/**
 * Base of the prebuilt glow drawings that keep a bitmap; recycle frees it.
 */
public abstract class UlysseDrawable {
	public abstract void recycle();
}
