/*
 * Draws a square shortcut tile as a circular dial. When a Cell is assigned, it paints a
 * radial-gradient disk with the cell's icon and an outlined, truncated name; when no cell is
 * assigned, it draws an empty dot from RoundedFrame and two centered "add" labels. setColor
 * derives the ring and disk colors and marks the gradient for rebuild. updateDimensions reads the
 * pixel-density dimension, then recomputes geometry and paints; before that call, sizes use
 * density 1. onDraw draws the content, or the progress animation while animating is set, and touch
 * handling is inherited with haptic feedback added on press.
 */
package com.valnozo.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.applauncher.IconRenderer;
import com.valnozo.core.DimenIds;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ColorRes;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.views.RoundedFrame;
import com.valnozo.lib.UtilityHelpers;

public class ShortcutDialView extends TouchLongPressView {

	/**
	 * drawAnimation reads only the low two bits of state; value 1 selects the move animation, and
	 * the whole state is passed on to the renderer.
	 */
	public class Slot {
		int state;
	}

	Context context;
	float density = 1;

	float glowRadius = 9;
	protected int inset = 0;

	RoundedFrame renderer = null;

	// paints
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int textColor = 0xffffffff;

	// view properties

	Cell itemData = null;
	/**
	 * Stays 16 until updatePaints scales it by density.
	 */
	int textSize = 16;

	/**
	 * density has already been initialised to 1 at this point, so margin starts as 5.
	 */
	float margin = 5 * density;
	float padding = 0;
	float strokeWidth = 0;
	float borderWidth = 0;

	int[] gradientColors = new int[2];
	float[] gradientPositions = new float[2];

	private int lastHeight = 0;
	private int lastWidth = 0;
	private boolean gradientDirty = false;
	Typeface typeface;
	RadialGradient gradient = null;

	protected boolean animating = false;
	protected int animationStep = 0;

	/**
	 * drawAnimation reads only index 1 and draws nothing while that entry is null.
	 */
	protected Slot[] slots = new Slot[4];

	private Paint maskPaint = new Paint();

	private final RectF contentBounds = new RectF();
	private int baseColor = 0xffffffff;

	public ShortcutDialView(Context ctx, int inset, float radius, int color) {
		super(ctx);
		context = ctx;

		renderer = new RoundedFrame();
		this.inset = inset;
		// density is still 1 here, so padding is 2 + inset (for example, inset 3 gives 5) until
		// updateDimensions recomputes it.
		padding = 1 * density + 1 + inset;

		strokeWidth = 2 * density;
		borderWidth = 1 * density;

		slots = new Slot[4];
		setColor(color);
	}

	public Cell getItemData() {
		return itemData;
	}

	/**
	 * Rebuilds the shader only when the size changes or setColor has set gradientDirty, so
	 * repeated draws reuse it. Example: w = h = 100, padding 5, density 1 gives r = (100 - 10) / 2
	 * - 3 = 42. The fill is black up to 70% of r and blends to ringColor at r; CLAMP keeps
	 * ringColor beyond that.
	 */
	public void updateGradient(int w, int h) {
		if (lastHeight != h || lastWidth != w || gradientDirty) {
			// update gradient
			gradientDirty = false;
			lastHeight = h;
			lastWidth = w;

			gradient = null;

			float pad = padding;
			float margin = 3 * density;
			float r = Math.min((w - pad * 2) / 2, (h - pad * 2) / 2) - margin;
			gradientColors[0] = 0xff000000;
			gradientColors[1] = ringColor;
			gradientPositions[0] = 0.7f;
			gradientPositions[1] = 1.0f;
			gradient = new RadialGradient(w / 2, h / 2, r, gradientColors,
					gradientPositions, Shader.TileMode.CLAMP);
			ringPaint.setShader(gradient);
		}
	}

	/**
	 * Steps 0–20 draw the fine progress as step/20. Steps 21–24 draw the coarse bar as (step −
	 * 20)/4. Steps 25 and above, or negative steps, fail the range checks, so nothing is drawn.
	 */
	protected boolean drawAnimation(Canvas canvas, int width, int height) {

		if (slots != null && slots[1] != null) {

			// low two bits of the slot state: 1 means a move animation
			if ((slots[1].state & 3) == 1) {
				// move animation
				if (animationStep <= 20)
					drawFineAnimation(canvas, width, height, animationStep,
							slots[1].state);
				else
					drawCoarseAnimation(canvas, width, height,
							animationStep - 20, slots[1].state);
			}
		}

		return true;
	}

	protected boolean drawCoarseAnimation(Canvas canvas, int width,
			int height, int step, int state) {

		if (canvas == null)
			return false;
		if (width <= 0 || height <= 0)
			return false;
		if (step < 0 || step > 4)
			return false;

		renderer.setDimensions(width - 2 * padding, height - 2 * padding,
				glowRadius, margin);
		// draw bar
		PointF start = new PointF(padding, padding);
		PointF end = new PointF(width - padding, height - padding);
		renderer.drawBar(canvas, start, end, strokeWidth, borderWidth,
				(float) step / 4.0f, inset + 1 + (int) density, state);
		return true;
	}

	protected boolean drawFineAnimation(Canvas canvas, int width,
			int height, int step, int state) {

		if (canvas == null)
			return false;
		if (width <= 0 || height <= 0)
			return false;
		if (step < 0 || step > 20)
			return false;

		renderer.setDimensions(width - 2 * padding, height - 2 * padding,
				glowRadius, margin);
		// draw bar
		PointF start = new PointF(padding, padding);
		PointF end = new PointF(width - padding, height - padding);
		renderer.drawProgress(canvas, start, end, strokeWidth, borderWidth,
				(float) step / 20.0f, inset + 1 + (int) density, state);
		return true;
	}

	protected void drawContent(Canvas canvas, int width, int height) {
		if (width == 0 || height == 0)
			return;

		float viewWidth = width - 2 * padding;
		float viewHeight = height - 2 * padding;

		float gradientMargin = 3 * density;
		contentBounds.set(padding + gradientMargin, padding + gradientMargin,
				width - (padding + gradientMargin), height
						- (padding + gradientMargin));

		if (itemData != null) {
			// gradient
			updateGradient(width, height);

			// The disk radius uses integer halving, so 100 gives 50 − 3 = 47, which is wider than
			// the gradient radius of 42. The outer ring therefore shows the clamped ringColor.
			canvas.drawCircle(width / 2, height / 2, Math.min(width, height)
					/ 2 - gradientMargin, ringPaint);
		} else {
			// empty dot
			renderer.setDimensions(viewWidth, viewHeight, glowRadius, margin);
			PointF start = new PointF(padding, padding);
			PointF end = new PointF(width - padding, height - padding);
			renderer.drawDot(canvas, start, end, strokeWidth, borderWidth);
		}

		// draw content
		if (itemData != null) {
			// draw item data
			drawItem(canvas, viewHeight, viewWidth, width, height);
		} else {
			// draw add text
			float hw = width / 2;
			float hh = height / 2;
			// The two labels are centered around mid-height. Example: height 100 and textSize 16
			// give baseLine 38, with text at 46 and 66.
			float dh = textSize * 1.5f / 2;
			float baseLine = hh - dh;
			Resources r = getResources();
			float bottom = baseLine;
			canvas.drawText(r.getString(ResourceIds.add_label1), hw, bottom
					+ textSize / 2, labelPaint);
			canvas.drawText(r.getString(ResourceIds.add_label2), hw, bottom
					+ textSize * 2.5f / 2 + textSize / 2, labelPaint);
		}
	}

	protected void drawItem(Canvas canvas, float viewHeight, float viewWidth,
			int fullWidth, int fullHeight) {
		Bitmap icon = itemData.icon;

		if (icon == null) {
			Resources r = getResources();
			icon = IconRenderer.createIcon(r.getDrawable(DrawableIds.app_shortcut), context);
		}

		// An icon is scaled up only when 1.5 times its larger side is still below 65% of the inner
		// square. Example: an inner square of 90 gives a limit of 58.5, so a 32 px icon (48)
		// becomes 58×58, while a 48 px icon (72) is drawn at native size.
		final int w = icon.getWidth();
		final int h = icon.getHeight();
		float top = (fullHeight - h) / 2;
		float safeSquare = Math.min(viewWidth, viewHeight) * 0.65f;

		if (Math.max(w, h) * 1.5 < safeSquare) {

			int size = (int) safeSquare;
			float sizef = size;

			Matrix scaleMatrix = new Matrix();
			// Width and height are scaled separately, so a non-square icon is stretched to a
			// square.
			scaleMatrix.postScale(sizef / w, sizef / h);

			try {
				// If memory runs out, the unscaled icon is drawn at the position computed for the
				// scaled size.
				icon = Bitmap.createBitmap(icon, 0, 0, w, h, scaleMatrix, true);
			} catch (OutOfMemoryError e) {
			}
			float topOfBitmap = (fullHeight - size) / 2;

			canvas.drawBitmap(icon, (fullWidth - size) / 2, topOfBitmap,
					maskPaint);

		} else {
			canvas.drawBitmap(icon, (fullWidth - w) / 2, top, null);
		}

		float hw = fullWidth / 2;
		float dw = Math.min(viewWidth / 2, viewHeight / 2);
		float dh = viewHeight / 2;
		// For a square view dw equals dh, so the name's baseline ends up at padding + textSize
		// from the top (5 + 16 = 21).
		float baseLine = dh - dw + padding;

		baseLine += textSize;

		final String name = itemData.name;
		if (name != null) {
			String label = name;
			final int N = name.length();
			float[] widths = new float[N];
			textPaint.getTextWidths(name, widths);

			// Counts how many leading characters fit within viewWidth − 2·margin. If some do not
			// fit, the label keeps one fewer character and appends "..". Example: with 10 px
			// characters and a limit of 80, 8 fit, so a 12-character name becomes 7 characters
			// plus "..". If not even the first character fits, charToFit stays 0 and the full name
			// is drawn.
			int charToFit = 0;
			float end = 0;
			while (charToFit < N) {
				end += widths[charToFit];
				if (end > viewWidth - 2 * margin) {
					break;
				}
				charToFit++;
			}
			if (charToFit > 0) {
				if (charToFit < N)
					label = label.substring(0, charToFit - 1).concat("..");
			}
			// draw icon title

			textPaint.setStyle(Style.FILL_AND_STROKE);
			textPaint.setColor(0xff000000);
			textPaint.setShadowLayer(4 * density, 0f, 0f, 0xff000000);

			canvas.drawText(label, hw, baseLine, textPaint);

			textPaint.setShadowLayer(0, 0f, 0f, 0xff000000);
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(textColor);

			canvas.drawText(label, hw, baseLine, textPaint);
		}
	}
	
	/**
	 * Always returns true. Density must be set before updateColors and updatePaints, because both
	 * use it.
	 */
	public boolean updateDimensions(int width, int height) {
		Resources r = getResources();
		float d = r.getDimension(DimenIds.one_pixel_real);
		this.density = d;

		padding = 1 * d + 1 + inset;
		strokeWidth = 2 * d;
		borderWidth = 1 * d;
		margin = 5 * d;
		glowRadius = 9 * d;

		updateColors(r);
		updatePaints(r);

		return true;
	}

	/**
	 * Draws at the measured size, so it relies on measurement having run.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();

		if (!animating)
			drawContent(canvas, w, h);
		else {
			drawAnimation(canvas, w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// Feedback is given on every down event, before the base class decides whether to track
		// the touch.
		if (action == MotionEvent.ACTION_DOWN) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Halves the saturation of baseColor, keeping hue and value, to get the renderer's disk color.
	 * labelPaint takes the shared ringColor.
	 */
	protected void updateColors(final Resources res) {

		final int shadowColor = res.getColor(ColorRes.compass_scale);
		res.getColor(ColorRes.text_color);

		float[] hsv = new float[] { 0f, 0f, 0f };
		float[] hsv2 = new float[] { 0f, 0f, 0f };

		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor),
				Color.blue(baseColor), hsv);
		hsv2[0] = hsv[0];
		hsv2[1] = hsv[1] * 0.5f;
		hsv2[2] = hsv[2];
		int outerDiskColor = Color.HSVToColor(hsv2);

		renderer.setColor(outerDiskColor, outerDiskColor);
		labelPaint.setColor(ringColor);
	}

	protected void updatePaints(final Resources res) {
		// Truncated to an int, so density 1.5 gives 24.
		textSize = (int) (16 * density);
		typeface = Typeface.create("sans", Typeface.NORMAL);

		textPaint.setTypeface(typeface);
		textPaint.setColor(0xffffffff);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setSubpixelText(true);
		textPaint.setTextScaleX(0.85f);
		textPaint.setStrokeWidth(5 * density);

		labelPaint.setTypeface(typeface);
		labelPaint.setColor(ringColor);
		labelPaint.setStyle(Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(textSize);
		labelPaint.setSubpixelText(true);
		labelPaint.setTextScaleX(0.85f);

		ringPaint.setColor(0xffffffff);
		ringPaint.setStyle(Style.FILL);
		ringPaint.setStrokeWidth(2);

		// The blur applies only to icons drawn through maskPaint, which are the scaled-up ones.
		maskPaint.setMaskFilter(new BlurMaskFilter(1.5f, Blur.NORMAL));
	}

	public void reset() {
		animationStep = 0;
		animating = false;
	}

	/**
	 * Steps are ignored unless animating is already true; reset clears both the step and the flag.
	 */
	public void setAnimationStep(int step) {
		if (animating) {
			animationStep = step;
		}
	}

	public void setColor(int color) {
		// ringColor is a static field of TouchLongPressView, so this value is shared by every view
		// that reads it.
		ringColor = UtilityHelpers.darken(color, 0.2f);
		baseColor = color;
		updateColors(this.getResources());
		// Set last so that the next updateGradient rebuilds the shader with the new ringColor.
		gradientDirty = true;
	}

	public void setItemData(Cell item) {
		this.itemData = item;
	}

}
