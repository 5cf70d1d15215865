/*
 * Loads the MaterialIcons-Regular font from app assets on first use and returns the same cached
 * typeface afterwards.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.graphics.Typeface;

public class MaterialIcons {

    private static volatile Typeface typeface;
    private static final Object lock = new Object();
    
    public static Typeface getTypeface(Context ctx) {
    	// Double-checked locking on a volatile field; ctx is read only on the first load.
    	if (typeface == null) {
			synchronized (lock) {
				if (typeface == null)
					typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/MaterialIcons-Regular.ttf");
			}
		}
    	return typeface;
    }

}
