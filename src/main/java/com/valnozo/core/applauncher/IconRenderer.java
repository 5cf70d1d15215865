/*
 * Draws a drawable centred on a new ARGB bitmap slightly larger than the platform app icon size,
 * scaling it down to fit while keeping its aspect ratio. The sizes are static and are set lazily
 * by the first createIcon call from android's app_icon_size dimension, with -1 marking them as
 * unset. One static Canvas is reused for every render, so createIcon holds its lock for the whole
 * render and callers on different threads run one at a time.
 */
package com.valnozo.core.applauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Renders drawables into fixed-size icon bitmaps.
 */
public final class IconRenderer {

	private static int iconWidth = -1;
	private static int iconHeight = -1;

	private static int canvasWidth = -1;
	private static int canvasHeight = -1;

	private final static Paint shadowPaint = new Paint();
	private static final Paint grayPaint = new Paint();
	private static final Rect tempBounds = new Rect();

	private static final Canvas drawCanvas = new Canvas();

	static {
		/*
		 * Prepare the drawing canvas
		 */
		drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
	}

	static class LabelMetrics {
		private final int textWidth;
		private final int textHeight;

		private final RectF bounds = new RectF();

		LabelMetrics(Context context) {
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			final float density = metrics.density;
			final int deviceDpi = metrics.densityDpi;
			final float baseTextSize = 13.0f;

			bounds.left = 0.0f;
			bounds.top = 0.0f;
			bounds.right = 120.0f;

			final TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(baseTextSize * density);
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setAntiAlias(true);

			float textLeft = bounds.left;

			// Height is one line of text, ascent plus descent at 13 times the display density,
			// rounded to the nearest pixel. Width is the 120-unit bounds plus rounding, giving
			// 120.
			textHeight = (int) ((bounds.top + (-textPaint.ascent()) + textPaint.descent()) + 0.5f);
			textWidth = (int) ((textLeft + bounds.width()) + 0.5f);

			roundUpToPowerOfTwo((int) (textHeight * 2 + 0.0f + 0.5f));

			bounds.offsetTo((textWidth - bounds.width()) / 2.0f, 0.0f);
		}
	}

	/**
	 * Rounds i up to a power of two by filling every bit below the top bit of i/2, adding one, and
	 * doubling when that falls short of i. For 5, half is 2, the fill gives 3, plus one is 4,
	 * which differs from 5, so 8 is returned. For 8, the fill gives 7, plus one is 8, which equals
	 * i, so 8 is returned.
	 */
	static int roundUpToPowerOfTwo(int i) {
		int half = i >> 1;
		int bit = 0x8000000;
		// find the highest set bit of half
		while (bit != 0 && (half & bit) == 0) {
			bit >>= 1;
		}
		// set every bit below it
		while (bit != 0) {
			half |= bit;
			bit >>= 1;
		}
		half += 1;
		return half != i ? half << 1 : half;
	}

	public static Bitmap createIcon(Drawable icon, Context context) {
		synchronized (drawCanvas) {

			if (iconWidth == -1) {
				initSizes(context);
			}

			int finalWidth = iconWidth;
			int finalHeight = iconHeight;

			if (icon instanceof PaintDrawable) {
				PaintDrawable painter = (PaintDrawable) icon;
				// Setting the intrinsic size makes it report the target size, so it is drawn
				// filling the icon area.
				painter.setIntrinsicWidth(finalWidth);
				painter.setIntrinsicHeight(finalHeight);
			} else if (icon instanceof BitmapDrawable) {
				// Ensure the bitmap has a density.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
					// Targeting the display metrics makes the bitmap's intrinsic size scale to
					// screen density, as a bitmap with a density would.
					bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
				}
			}
			int sourceWidth = icon.getIntrinsicWidth();
			int sourceHeight = icon.getIntrinsicHeight();

			if (sourceWidth > 0 && sourceHeight > 0) {
				// Determine the width and height of the icon after processing.
				// Note that this may or may not be equal to
				// sourceWidth/sourceHeight.

				if (finalWidth < sourceWidth || finalHeight < sourceHeight) {
					final float ratio = (float) sourceWidth / sourceHeight;
					if (sourceWidth > sourceHeight) {
						finalHeight = (int) (finalWidth / ratio);
					} else if (sourceHeight > sourceWidth) {
						finalWidth = (int) (finalHeight * ratio);
					}
				} else if (sourceWidth < finalWidth && sourceHeight < finalHeight) {
					finalWidth = sourceWidth;
					finalHeight = sourceHeight;
				}
			}

			final int width = canvasWidth;
			final int height = canvasHeight;

			// Create the new bitmap
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = drawCanvas;
			canvas.setBitmap(bitmap);

			// Center the icon
			final int left = (width - finalWidth) / 2;
			final int top = (height - finalHeight) / 2;

			// The bounds are saved and restored so the caller's drawable keeps its own bounds
			// after being drawn here.
			tempBounds.set(icon.getBounds());
			icon.setBounds(left, top, left + finalWidth, top + finalHeight);
			icon.draw(canvas);
			icon.setBounds(tempBounds);

			return bitmap;
		}
	}

	private static void initSizes(Context context) {
		final Resources resources = context.getResources();
		float density = resources.getDisplayMetrics().density;

		int iconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
		iconWidth = iconHeight = iconSize;
		// The canvas is two pixels wider and taller than the icon, 50x50 for a 48-pixel icon,
		// leaving a one-pixel margin around a full-size icon.
		canvasWidth = canvasHeight = iconSize + 2;

		shadowPaint.setMaskFilter(new BlurMaskFilter(5 * density, BlurMaskFilter.Blur.NORMAL));

		ColorMatrix filterMatrix = new ColorMatrix();
		filterMatrix.setSaturation(0.2f);
		grayPaint.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
		grayPaint.setAlpha(0x88);
	}
}
