/*
 * Loads the weathericons-regular-webfont typeface from app assets on first use and returns the
 * same cached instance afterwards.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.graphics.Typeface;

public class WeatherIcons {

    private static volatile Typeface typeface;
    private static final Object lock = new Object();
    
    public static Typeface getTypeface(Context ctx) {
    	// Double-checked locking on a volatile field; ctx matters only on the first load.
    	if (typeface == null) {
			synchronized (lock) {
				if (typeface == null)
					typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/weathericons-regular-webfont.ttf");
			}
		}
    	return typeface;
    }

}
