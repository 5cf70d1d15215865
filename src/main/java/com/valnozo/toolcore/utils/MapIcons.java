/*
 * Loads the map-icons font from app assets on first use and returns the same cached typeface on
 * every later call.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.graphics.Typeface;

public class MapIcons {

    private static volatile Typeface typeface;
    private static final Object lock = new Object();
    
    public static Typeface getTypeface(Context ctx) {
    	// Double-checked locking on a volatile field; ctx is used only for the first load.
    	if (typeface == null) {
			synchronized (lock) {
				if (typeface == null)
					typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/map-icons.ttf");
			}
		}
    	return typeface;
    }

}
