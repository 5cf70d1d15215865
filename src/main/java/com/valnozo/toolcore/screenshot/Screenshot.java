/*
 * Copies a view's drawing cache into a new bitmap, either whole or cropped to a rectangle, and
 * builds timestamped file names. The Context overload finds the activity's content root view and
 * passes it to the View overload.
 */
package com.valnozo.toolcore.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

/**
 * Utility class for easy making screen shots
 *
 */
public class Screenshot {

	private static final String TAG = "Screenshot";
	
	private static final String defNamePattern = "%d-%02d-%02d-%02d-%02d-%02d-screen";
	
	
	public static Bitmap make(Context ctx, Rect rc) {
		Activity a = null;
		Bitmap result = null;
		try {
			// A context that is not an Activity makes this overload return null instead of
			// throwing.
			a = (Activity)ctx;
		}
		catch (ClassCastException cce) {
			return result;
		}
		return make(a.findViewById(android.R.id.content), rc);
	}
	
	
	public static Bitmap make(View source, Rect rc) {
		Bitmap result = null;
		
        // The cache is switched on only for this capture and switched off again after the copy; if
        // the cache is null, the method returns null.
        source.setDrawingCacheEnabled(true);
        source.buildDrawingCache(true);

        Bitmap cache = source.getDrawingCache();
        if (cache != null) {
        	// rc must lie inside the cache bitmap, or createBitmap throws
        	// IllegalArgumentException.
        	result = rc != null ? // create bitmap of specified rect size
        			Bitmap.createBitmap(cache, rc.left, rc.top, rc.width(), rc.height()) : 
        				// or take full screen 
        				Bitmap.createBitmap(cache);
        }
        source.setDrawingCacheEnabled(false);
        
        return result;
	}

	
	public static String makeDefName(long currTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currTime);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based
		int month= cal.get(Calendar.MONTH) + 1;
		int day  = cal.get(Calendar.DAY_OF_MONTH);
		int hours= cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		// Every field except the year is padded to two digits. The Calendar instance uses the
		// default time zone.
		return String.format(Locale.getDefault(), defNamePattern, year, month, day, hours, minutes, seconds);
	}
	
}
