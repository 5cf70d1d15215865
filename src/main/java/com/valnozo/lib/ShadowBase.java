package com.valnozo.lib;

/**
 * Base of the cached ring, glow and sector shadows that views draw under their content; recycle
 * frees the cached bitmap.
 */
public abstract class ShadowBase {
	public abstract void recycle();
}
