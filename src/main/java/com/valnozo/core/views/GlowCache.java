package com.valnozo.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;

import com.valnozo.lib.ShadowBase;
import com.valnozo.lib.util.ApiFeatures;

/**
 * Caches a glow bitmap clipped to a hexagon and draws it over a ring or full circle filled with
 * the given color.
 */
public class GlowCache extends ShadowBase {
	/**
	 * Parses the legacy string SDK field once, at class load.
	 */
	final static int sdkLevel = Integer.parseInt(Build.VERSION.SDK);

	public final int size; // outer radius of shade in pixels
	public final int inset; // width of the fully colored ring in pixels
	public int radius; // current radius of the shape in pixels
	Bitmap bitmap = null; // cached glow image

	// path for shade (circle ring)
	final Path ringPath = new Path();
	final Path clipPath = new Path();
	final Path shapePath = new Path();
	final Path drawPath = new Path();
	Matrix matrix = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean softEdge = false;

	/**
	 * Creates cache for glowing shape drawing.
	 * 
	 * @param radius
	 *            Outer radius of the glow, in pixels
	 * @param inset
	 *            Width of the fully colored ring, in pixels
	 * @param useNativeAlpha
	 *            Adds the outlining gradient to the lower half of the shape
	 * @param bitmapConfig
	 *            Not used; the cache bitmap is always ARGB_8888
	 * @param softEdge
	 *            Uses a four-stop gradient and fills the whole circle when drawing
	 * @param pointyTop
	 *            Hexagon with vertices at top and bottom, otherwise at left and right
	 * @param downscale
	 *            Not used
	 */
	public GlowCache(int radius, int inset, boolean useNativeAlpha, Bitmap.Config bitmapConfig,
			boolean softEdge, boolean pointyTop, int downscale) {
		this.softEdge = softEdge;
		this.pointyTop = pointyTop;
		this.outlined = useNativeAlpha;

		// Radius is kept at least 1 so the bitmap and gradient are never zero-sized.
		if (radius < 1)
			radius = 1;
		this.size = radius;
		this.inset = inset;

		int bitmapSide = this.size * 2;
		// On OutOfMemoryError the bitmap stays null and draw retries through reallocBitmap.
		try {
			this.bitmap = Bitmap.createBitmap(bitmapSide, bitmapSide, Bitmap.Config.ARGB_8888);
			rebuild(radius, inset, useNativeAlpha);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	/**
	 * Recreates the cache bitmap, slightly larger than the glow, and redraws it.
	 */
	private void reallocBitmap() {
		try {
			// The retry bitmap is 1/16 larger per side, e.g. size 160 gives (160 + 10) * 2 = 340
			// px.
			this.bitmap = Bitmap.createBitmap((this.size + this.size / 16) * 2, (this.size + this.size / 16) * 2, Bitmap.Config.ARGB_8888);
			rebuild(this.size, this.inset, this.outlined);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	private void drawShape(Canvas canvas, int x, int y) {
		matrix.reset();
		matrix.setTranslate(x, y);
		ringPath.transform(matrix, clipPath);
		canvas.drawPath(clipPath, paint);
	}

	// neccessary flags and parameters for drawing
	private boolean pointyTop = true;
	boolean outlined = true;

	/**
	 * Recreates cache for shape drawing
	 * 
	 * @param radius
	 *            New radius of glowing shape
	 * @param inset
	 *            New width of the fully colored ring
	 * @param useNativeAlpha
	 *            Adds the outlining gradient to the lower half of the shape
	 */
	public synchronized void rebuild(int radius, int inset, boolean useNativeAlpha) {
		if (radius < 1)
			radius = 1;
		this.radius = radius;

		// Hexagon with circumradius radius, centered at (radius, radius) in bitmap coordinates.
		// pointyTop puts the vertices at top and bottom.
		shapePath.rewind();
		if (pointyTop) {
			float h1 = (float) (radius * 1 * Math.sin(Math.toRadians(60)));
			float h2 = (float) (this.radius * 1 * Math.cos(Math.toRadians(60)));
			shapePath.moveTo(radius, (float) this.radius * 1 + radius);
			shapePath.lineTo(h1 + radius, h2 + radius);
			shapePath.lineTo(h1 + radius, -h2 + radius);
			shapePath.lineTo(radius, (float) -this.radius * 1 + radius);
			shapePath.lineTo(-h1 + radius, -h2 + radius);
			shapePath.lineTo(-h1 + radius, h2 + radius);
			shapePath.close();
		}
		else {
			float a1 = (float) (radius * 1 * Math.sin(Math.toRadians(30)));
			float a2 = (float) (this.radius * 1 * Math.cos(Math.toRadians(30)));
			shapePath.moveTo((float) this.radius * 1 + radius, radius);
			shapePath.lineTo(a1 + radius, -a2 + radius);
			shapePath.lineTo(-a1 + radius, -a2 + radius);
			shapePath.lineTo((float) -this.radius * 1 + radius, radius);
			shapePath.lineTo(-a1 + radius, a2 + radius);
			shapePath.lineTo(a1 + radius, a2 + radius);
			shapePath.close();
		}

		int colors[];
		float stops[];
		// With radius 100 and inset 15 the soft stops are 0, 0.82, 0.85 and 1: faint at the
		// center, opaque in a thin band, then fading to the edge. The stops stay in increasing
		// order only while inset is at most radius / 1.2.
		if (softEdge) {
			colors = new int[4];
			stops = new float[4];
			colors[0] = Color.argb(76, 0, 0, 0);
			colors[1] = Color.argb(255, 0, 0, 0);
			colors[2] = Color.argb(255, 0, 0, 0);
			colors[3] = Color.argb(0, 0, 0, 0);

			stops[0] = 0.0f;
			stops[1] = 1f - 1.2f * inset / (float) radius;
			stops[2] = 1f - (float) inset / (float) radius;
			stops[3] = 1.0f;
		} else {
			colors = new int[2];
			stops = new float[2];
			colors[0] = Color.argb(255, 0, 0, 0);
			colors[1] = Color.argb(0, 0, 0, 0);

			// Opaque until inset pixels from the edge, then fading out: radius 100 with inset 15
			// is opaque up to 0.85.
			stops[0] = 1f - (float) inset / (float) radius;
			stops[1] = 1F;
		}

		// draw the glow into the cache bitmap
		if (bitmap != null) {
			bitmap.eraseColor(Color.argb(0, 0, 0, 0));

			RadialGradient shader = new RadialGradient(radius, radius, radius,
					colors, stops, Shader.TileMode.CLAMP);
			paint.setShader(shader);

			if (ringPath != null)
				ringPath.rewind();
			ringPath.addCircle(0, 0, radius, Path.Direction.CW);
			// The inner circle runs counter-clockwise, so under the default winding rule it cuts a
			// hole. This leaves a ring of width inset centered on the origin.
			ringPath.addCircle(0, 0, radius - inset, Path.Direction.CCW);
			ringPath.close();
			Canvas auxCanvas = new Canvas(bitmap);

			// restrict drawing area
			auxCanvas.save();
			// Clips accumulate, so the outline gradient below is also limited to the hexagon.
			auxCanvas.clipPath(shapePath, Region.Op.INTERSECT);

			auxCanvas.drawCircle(radius, radius, radius, paint);

			// add outlining gradient
			if (useNativeAlpha) {
				// Fades from transparent at 1.25 radius to opaque at 1.75 radius, darkening only
				// the lower part of the shape.
				LinearGradient shader2 = new LinearGradient(0, (float) radius * 1.25f,
						0, (float) radius * 1.75f, Color.argb(0, 0, 0, 0),
						Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
				paint.setShader(shader2);
				Path borderPath = new Path();
				borderPath.addCircle(radius, radius, radius + 2, Path.Direction.CW);
				borderPath.close();
				auxCanvas.clipPath(borderPath);
				auxCanvas.drawRect(0, radius, 2 * radius, 2 * radius, paint);
			}
			// cleanup
			auxCanvas.restore();
		}

		// cleanup
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws the glowing shape.
	 * 
	 * @param canvas
	 *            Output {@link Canvas}.
	 * @param x
	 *            Center x coordinate.
	 * @param y
	 *            Center y coordinate.
	 * @param color
	 *            Color to fill the shape.
	 * @param useColorFilter
	 *            If <code>true</code>, outlines the shape with
	 *            <i>borderColor</i> first.
	 * @param borderColor
	 *            Outline color.
	 * @param borderWidth
	 *            Outline width.
	 */
	public void draw(Canvas canvas, int x, int y, int color, boolean useColorFilter,
			int borderColor, int borderWidth) {

		if (useColorFilter) {
			paint.setColor(borderColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);

			// outer border
			matrix.setTranslate(x - radius, y - radius);
			shapePath.transform(matrix, drawPath);
			canvas.drawPath(drawPath, paint);

			paint.setStyle(Paint.Style.FILL);
		}

		canvas.save();
		matrix.setTranslate(x - radius, y - radius);
		shapePath.transform(matrix, drawPath);
		// The hexagon clip is applied only below SDK 14 or on software canvases. On
		// hardware-accelerated canvases the fill is unclipped.
		if (sdkLevel < 14 || !ApiFeatures.getInstance().getAdapter().isCanvasHardwareAccelerated(canvas)) {
			canvas.clipPath(drawPath, Region.Op.INTERSECT);
		}
		paint.setColor(color);
		// softEdge fills the whole circle; otherwise only the ring is filled, translated to (x,
		// y).
		if (softEdge) {
			canvas.drawCircle(x, y, radius, paint);
		} else {
			if (ringPath != null) {
				paint.setColor(color);
				drawShape(canvas, x, y);
			}
		}
		canvas.restore();

		// A bitmap lost to out-of-memory or recycle is rebuilt on the next draw.
		if (bitmap == null) {
			reallocBitmap();
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x - radius, y - radius, null);
		}
	}

	/**
	 * Recycles allocated resources.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
}
