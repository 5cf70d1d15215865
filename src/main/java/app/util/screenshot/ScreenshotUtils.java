/*
 * View screenshot helpers: one copies a view's drawing cache into a new bitmap, cropped if asked,
 * and one turns a time into a name ending in -screen.
 */
package app.util.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class ScreenshotUtils {

	public static Bitmap captureView(View v, Rect boundingRect) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		Bitmap b = null;

		// A null cache makes the method return null; a crop rectangle must lie inside the cache
		// bitmap or createBitmap throws.
		Bitmap bmpDrawingcache = v.getDrawingCache();
		if (bmpDrawingcache != null) {
			if (boundingRect == null)
				b = Bitmap.createBitmap(bmpDrawingcache);
			else
				b = Bitmap.createBitmap(bmpDrawingcache, boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
		}
		v.setDrawingCacheEnabled(false);

		return b;
	}

	public static String formatTimestamp(long ts) {
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(ts);

		// Calendar months start at 0, hence the +1; fields are in the default time zone.
		return String.format(Locale.getDefault(), "%d-%02d-%02d-%02d-%02d-%02d-screen",
				rightNow.get(Calendar.YEAR),
				rightNow.get(Calendar.MONTH) + 1,
				rightNow.get(Calendar.DAY_OF_MONTH),
				rightNow.get(Calendar.HOUR_OF_DAY),
				rightNow.get(Calendar.MINUTE),
				rightNow.get(Calendar.SECOND));
	}

}
