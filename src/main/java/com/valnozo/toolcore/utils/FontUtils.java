/*
 * Groups one entry point per icon font family; each nested get(Context) forwards to the
 * getTypeface of the matching class in this package.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The icon fonts by family; each get(Context) loads its font from the assets once.
 */
public class FontUtils {

	public static class FontAwesome {
		public static Typeface get(Context context) {
			// Fully qualified because the enclosing nested class shadows that name.
			return com.valnozo.toolcore.utils.FontAwesome.getTypeface(context);
		}
	}

	public static class FontMaps {
		public static Typeface get(Context context) {
			return MapIcons.getTypeface(context);
		}
	}

	public static class FontWeather {
		public static Typeface get(Context context) {
			return WeatherIcons.getTypeface(context);
		}
	}

	public static class FontMaterialIcons {
		public static Typeface get(Context context) {
			return MaterialIcons.getTypeface(context);
		}
	}
}
