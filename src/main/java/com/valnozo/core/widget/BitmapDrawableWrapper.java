/*
 * Wraps a Bitmap as a Drawable that draws it unscaled at the canvas origin and reports the
 * bitmap's own size as both its intrinsic and minimum size. A null bitmap gives a 0 by 0 drawable
 * that draws nothing.
 */
package com.valnozo.core.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapDrawableWrapper extends Drawable {
	private Bitmap bitmap;
	private int width;
	private int height;

	public BitmapDrawableWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;

		if (this.bitmap != null) {
			width = bitmap.getWidth();
			height = this.bitmap.getHeight();
		} else {
			width = height = 0;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getMinimumHeight() {
		return height;
	}

	@Override
	public int getMinimumWidth() {
		return width;
	}

	@Override
	public int getOpacity() {
		// Always reports translucent, so callers never treat the bitmap as opaque; setAlpha and
		// setColorFilter have no effect.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
