/*
 * Custom touch view that draws one glyph chosen by arrowType, either a directional arrow, the type
 * 4 shape or a circle, with optional top and bottom captions. Path outlines are built in fixed
 * unscaled coordinates, and transformPath then scales them to arrowSize and centers them in the
 * height left after caption room; onMeasure, resizeArrow and setArrowTypeAndText each rebuild the
 * path and then rescale it. Fills use a radial gradient that updateGradient keeps until the size
 * changes or dirty is set. Circles are drawn through GlowCache bitmaps unless hardware
 * acceleration is detected, and then as plain canvas circles.
 */
package com.valnozo.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.DimenIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.GlowCache;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

public class ArrowView2 extends TouchLongPressView {
	/**
	 * API level parsed from its string form; it limits the hardware acceleration checks to API 14
	 * and up.
	 */
	static final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Text, outline and gradient-fill paints; applyResources sets their styles and density-based
	 * sizes.
	 */
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float density = 1.0F;
		
	private int baseColor = ColorDefaults.BASE_UI_COLOR;
	private int frameColor = 0xFF00FFFF;
	
	private ColorScheme colorScheme = new ColorScheme();

	private Path arrowPath = new Path();
	
	private int arrowType = 0;
	private String topText = "";
	private String bottomText = "";

	private int arrowSize = 64;
	private Typeface typeface;
	/**
	 * Cleared once the view or a canvas is found to be hardware accelerated, and never set back to
	 * true.
	 */
	private boolean useBitmaps = true;

	private int colorState6;
	private int colorState7;
	private int colorState8;

	private int frameState6;
	private int frameState7;
	private int frameState8;
	
	private int cachedSize = 0;
	private GlowCache bitmapHorizontal = null;
	private GlowCache bitmapVertical = null;

	Context context = null;
	float textSize = 18.0F;
	float[] hueRatio = { 0F, 0F, 0F };
	/**
	 * Scratch HSV buffer reused by darkenColor and applyPreferences, so neither allocates a new
	 * array on each call.
	 */
	float[] hsvScratch = { 0F, 0F, 0F };
	float[] hsvBase = { 0F, 0F, 0F };
	int[] gradientColors = new int[2];
	float[] gradientPositions = new float[2];
	private int lastHeight = 0;
	private int lastWidth = 0;
	/**
	 * Set when colors or the type change, so the next updateGradient rebuilds the gradient even at
	 * an unchanged size.
	 */
	private boolean dirty = false;
	RadialGradient gradient = null;
	
	private boolean vertical = false;
	
	// =================================================================================

	public ArrowView2(Context context, int type, String text1,
			String text2, int size, int requestedSize, float density) {
		super(context);
		// View-level check at construction; onDraw repeats the check against each canvas.
		if (SDK_INT > 13) {
			if (ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) {
				useBitmaps = false;
			}
		}
		arrowType = type;
		topText = text1;
		bottomText = text2;
		arrowSize = size;
		this.context = context;
		computeColorRatios();
	}

	/**
	 * transformPath divides arrowSize by this value, so it must match the box that the build
	 * methods draw into for each type.
	 */
	private int getArrowHeight() {
		if ((arrowType == 0) || (arrowType == 1)) {
			return 86;
		}
		
		if ((arrowType == 2) || (arrowType == 3)) {
			return 70;
		}
		
		if (arrowType == 4) {
			return 74;
		}
		
		return 0;
	}
	
	/**
	 * Bounding width in the same units; the left and right arrows swap the up arrow's 70 by 86
	 * box.
	 */
	private int getArrowWidth() {
		if ((arrowType == 0) || (arrowType == 1)) {
			return 70;
		}
		
		if ((arrowType == 2) || (arrowType == 3)) {
			return 86;
		}
	
		if (arrowType == 4) {
			return 74;
		}
		
		return 0;
	}
	
	/**
	 * States 6 to 8 use colors derived in applyPreferences; every other type uses baseColor.
	 */
	private int getCurrColor() {
		switch (arrowType) {
		case 6:
			return colorState6;
		case 7:
			return colorState7;
		case 8:
			return colorState8;
		default:
			return baseColor;
		}
	}
	
	private int getCurrFrameColor() {
		switch (arrowType) {
		case 6:
			return frameState6;
		case 7:
			return frameState7;
		case 8:
			return frameState8;
		default:
			return frameColor;
		}
	}
	
	/**
	 * Each build method resets the path before drawing into it, so transformPath must run
	 * afterwards to scale and center it; types outside 0 to 8 leave the path unchanged.
	 */
	private void updatePath() {
		if (arrowPath == null) {
			arrowPath = new Path();
		}
		
		switch(arrowType) {
		// 0 - up arrow
		// 1 - down arrow
		// 2 - left arrow
		// 3 - right arrow
		// 4 - cross
		// 5 - just circle
		// 6 - incomplete circle
		// 7 - full circle - full yellow
		// 8 - full circle - full red
		case 0:
			buildArrowPath();
			break;		
		case 1:
			buildDownArrowPath();
			break;		
		case 2:
			buildLeftArrowPath();
			break;		
		case 3:
			buildRightArrowPath();
			break;		
		case 4:
			buildCrossPath();
			break;		
		case 5:
		case 6:
		case 7:
		case 8:
			buildCirclePath();
			break;		
		}
	}

	/**
	 * Seven-point outline inside the 74 by 74 box that getArrowWidth and getArrowHeight report for
	 * type 4.
	 */
	private void buildCrossPath() {
		arrowPath.reset();

		arrowPath.setLastPoint(0, 0);
		arrowPath.lineTo(50, 0);
		arrowPath.lineTo(38, 12);
		arrowPath.lineTo(74, 48);
		arrowPath.lineTo(48, 74);
		arrowPath.lineTo(12, 38);
		arrowPath.lineTo(0, 50);
		arrowPath.close();
	}

	/**
	 * Rotating 180 degrees about (35, 43), the center of the 70 by 86 up-arrow box, flips the
	 * arrow within that same box.
	 */
	private void buildDownArrowPath() {
		buildArrowPath();
		Matrix transform = new Matrix();
		transform.postRotate(180, 35, 43);
		arrowPath.transform(transform);
	}

	private void buildLeftArrowPath() {
		buildArrowPath();
		Matrix transform = new Matrix();
		// A quarter turn about (35, 43) turns the 70 by 86 box into one spanning x -8 to 78 and y
		// 8 to 78, and the shift by (8, -8) moves it back to x 0 to 86 and y 0 to 70.
		transform.postRotate(-90, 35, 43);
		transform.postTranslate(8, -8);
		arrowPath.transform(transform);

	}

	private void buildRightArrowPath() {
		buildArrowPath();
		Matrix transform = new Matrix();
		// Same quarter turn and shift as the left arrow, in the opposite direction.
		transform.postRotate(90, 35, 43);
		transform.postTranslate(8, -8);
		arrowPath.transform(transform);
	}

	private void buildCirclePath() {
		arrowPath.reset();
		// Radius 37 fills a 74 by 74 box; onDraw draws circle types with drawCircle or the glow
		// caches instead of this path.
		arrowPath.addCircle(37, 37, 37, Path.Direction.CW);
		arrowPath.close();		
	}

	/**
	 * Up arrow: a triangular head from (0, 35) through (35, 0) to (70, 35), and a shaft from x 17
	 * to 53 reaching down to y 86.
	 */
	private void buildArrowPath() {
		arrowPath.reset();

		arrowPath.setLastPoint(0, 35);
		arrowPath.lineTo(35, 0);
		arrowPath.lineTo(70, 35);

		arrowPath.lineTo(53, 35);
		arrowPath.lineTo(53, 86);
		arrowPath.lineTo(17, 86);
		arrowPath.lineTo(17, 35);
		arrowPath.close();
	}

	/**
	 * Scales only the saturation to 80% and keeps hue and value, so the result is paler rather
	 * than darker; HSVToColor returns it fully opaque.
	 */
	private int darkenColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		Color.RGBToHSV(red, green, blue, hsvScratch);
		hsvScratch[1] *= 0.8F;
		return Color.HSVToColor(hsvScratch);
	}

	public int getArrowType() {
		return arrowType;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int mx = w/2;
		int my = h/2;

		// Once an accelerated canvas has been seen, bitmaps stay off for the life of the view.
		if (useBitmaps) {
			if (SDK_INT > 13) {
				if (ApiFeatures.getInstance().getAdapter().isCanvasHardwareAccelerated(canvas)) {
					useBitmaps = false;
				}
			}
		}
		
		// Rebuilds fillPaint's radial gradient only when the size changed or dirty is set.
		updateGradient(w, h);

		if ((arrowType == 5) || (arrowType == 6) || (arrowType == 7) || (arrowType == 8)) {
			if (useBitmaps) {
				int bckColor = getCurrColor();
				if (vertical) {
					bitmapVertical.draw(canvas, mx, my, bckColor, false, 0, 0);					
				} else {
					bitmapHorizontal.draw(canvas, mx, my, bckColor, false, 0, 0);
				}
			} else {
				// The radius is half the shorter side less 4 density units, so 100 by 80 at
				// density 2 gives 40 - 8 = 32. The wide black stroke is drawn first so the thin
				// frame line sits on top of it.
				int radius = (int) (Math.min(w, h)/2 - 4 * density);
				canvas.drawCircle(mx, my, radius, fillPaint);
				strokePaint.setColor(0xFF000000);
				strokePaint.setStrokeWidth(9 * density);
				canvas.drawCircle(mx, my, radius, strokePaint);

				strokePaint.setColor(getCurrFrameColor());
				strokePaint.setStrokeWidth(2 * density);
				canvas.drawCircle(mx, my, radius, strokePaint);			
			}
		} else {
			// Arrows get the gradient fill, then a 5-unit black outline, then a 1-unit base-color
			// line on top of it.
			canvas.drawPath(arrowPath, fillPaint);
			strokePaint.setColor(0xFF000000);
			strokePaint.setStrokeWidth(5 * density);
			canvas.drawPath(arrowPath, strokePaint);

			strokePaint.setColor(baseColor);
			strokePaint.setStrokeWidth(1 * density);
			canvas.drawPath(arrowPath, strokePaint);			
		}
		
		int topPosX = mx;
		// Circle defaults: the top caption's baseline sits a third of the text size below center,
		// and the bottom caption's sits half a text size above the bottom edge.
		int topPosY = my + (int)(textSize/3);
		int bottomPosX = mx;
		int bottomPosY = h - (int)(textSize/2);
		
		if ((arrowType != 5) && (arrowType != 6) && (arrowType != 7) && (arrowType != 8)) {
				
			// Arrows stack both captions at the bottom: with textSize 36 and h 200, the bottom
			// baseline is 182 and the top one is 200 - 54 - 18 = 128, inside the strip that
			// transformPath keeps clear below the arrow.
			topPosY = h - ((int)(textSize*1.5f)) - (int)(textSize/2);
			bottomPosY = h - (int)(textSize/2);
			topPosX = w/2;
			bottomPosX = w/2;		
		}

		// Captions must be non-null; an empty string simply draws nothing.
		if (topText.length() > 0) {
			canvas.drawText(topText, topPosX, topPosY, textPaint);
		}
		if (bottomText.length() > 0) {
			canvas.drawText(bottomText, bottomPosX, bottomPosY, textPaint);
		}				
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		updatePath();
		transformPath(w, h);

		Resources r = this.getResources();
		applyResources(r);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gives long-press haptic feedback on every touch down, then leaves the event to the
		// parent class's press handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
		return super.onTouchEvent(event);
	}		
	
	public void updateGradient(int width, int height) {
		// Example: 100 by 100 at density 2 gives r = (100 - 4) / 2 - 6 = 42. The gradient stays
		// black out to half that radius, shades to the current color at the edge, and is clamped
		// beyond it.
		if ((lastHeight != height) || (lastWidth != width) || dirty) {
			dirty = false;
			lastHeight = height;
			lastWidth = width;
			
			gradient = null;									
			float r = Math
					.min((width - 2f * density) / 2,
							(height - 2f * density) / 2) - density * 3f;
			gradientColors[0] = 0xFF000000;
			gradientColors[1] = getCurrColor();
			gradientPositions[0] = 0.5F;
			gradientPositions[1] = 1F;
			gradient = new RadialGradient(width / 2, height / 2, r,
					gradientColors, gradientPositions, Shader.TileMode.CLAMP);

			// Once set, the shader overrides fillPaint's plain color for both path fills and
			// circle fills.
			fillPaint.setShader(gradient);
		}
	}	
	
	/**
	 * Refreshes the paints first, then rebuilds and rescales the path for the given size; it
	 * always returns true.
	 */
	public boolean resizeArrow(int width, int height) {
		Resources r = context.getResources();
		applyResources(r);
		updatePath();
		transformPath(width, height);						
		return true;
	}

	protected void applyResources(Resources r) {
		// one_pixel_real is read as the pixel scale; every stroke width and the 18-unit text size
		// are multiplied by it.
		float d = r.getDimension(DimenIds.one_pixel_real);
		density = d;
		textSize = 18F * density;
		
		typeface = Typeface.create("sans", Typeface.NORMAL);

		textPaint.setTypeface(typeface);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setSubpixelText(true);
		textPaint.setTextScaleX(0.85f);
		
		strokePaint.setColor(frameColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeWidth(4f * density);		

		fillPaint.setColor(baseColor);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		
		// The glow caches are sized from the measured view, so they are built only once both sides
		// exceed 10 px.
		if (useBitmaps) {
			int w = this.getMeasuredWidth();
			int h = this.getMeasuredHeight();
			if ((w > 10) && (h > 10)) {
				// vSize is half the shorter side and the glow is 30% of it, so 120 by 80 gives 40
				// and 12; existing caches are recycled before they are replaced, to release their
				// bitmaps.
				int vSize = (int) (Math.min(w, h) / 2);
				if (cachedSize < vSize) {
					if (bitmapHorizontal != null) {
						bitmapHorizontal.recycle();
					}
					bitmapHorizontal = new GlowCache(vSize, (int)(vSize * 0.3), false, 
							Bitmap.Config.ARGB_8888, false, true, (int)(2 * density));

					if (bitmapVertical != null) {
						bitmapVertical.recycle();
					}
					bitmapVertical = new GlowCache(vSize, (int)(vSize * 0.3), false, 
							Bitmap.Config.ARGB_8888, false, false, (int)(2 * density));
				}
			}
		}
	}
	
	public void setArrowSize(int size) {
		arrowSize = size;
	}
	
	public void setVertical(boolean isVertical) {
		this.vertical = isVertical;
	}
	
	/**
	 * Component-wise ratio of the default frame color's HSV to the default base color's HSV; a
	 * zero hue or saturation in the base color yields Infinity or NaN rather than an exception.
	 */
	public void computeColorRatios() {
		float[] hsv1 = new float[3];
		float[] hsv2 = new float[3];
		
		Color.RGBToHSV(Color.red(ColorDefaults.BASE_UI_COLOR), Color.green(ColorDefaults.BASE_UI_COLOR), Color.blue(ColorDefaults.BASE_UI_COLOR), hsv1);
		Color.RGBToHSV(Color.red(0xFF00FFFF), Color.green(0xFF00FFFF), Color.blue(0xFF00FFFF), hsv2);
		
		hueRatio[0] = hsv2[0]/hsv1[0];
		hueRatio[1] = hsv2[1]/hsv1[1];
		hueRatio[2] = hsv2[2]/hsv1[2];
	}
	
	/**
	 * Only the top caption changes; dirty forces a new gradient because the fill color depends on
	 * the type. The path is rescaled with the current measured size, which is 0 before the first
	 * layout.
	 */
	public void setArrowTypeAndText(int type, String text) {
		arrowType = type;
		topText = text;
		dirty = true;
		updatePath();
		transformPath(getMeasuredWidth(), getMeasuredHeight());

		invalidate();
	}
	
	protected void transformPath(int w, int h) {	
		// Caption room comes off the height first: 2.5 text sizes for a top caption and 1.5 for a
		// bottom one.
		h -= topText.length() > 0 ? textSize * 2.5f : 0;
		h -= bottomText.length() > 0 ? textSize * 1.5f : 0;
		
		// Uniform scale, then centering. For an up arrow with arrowSize 64, mul = 64 / 86 ≈ 0.744
		// and the width becomes about 52, so w 100 gives dx ≈ 24; h 200 with a top caption at
		// textSize 36 shrinks to 110, and dy = (110 - 64) / 2 = 23.
		float mul = (float)arrowSize/(float)getArrowHeight();
		Matrix transform = new Matrix();
		transform.postScale(mul, mul);
		float dx = (w - (getArrowWidth()*mul))/2;
		float dy = (h - (getArrowHeight()*mul))/2;
		
		transform.postTranslate(dx, dy);		
		arrowPath.transform(transform);
	}

	/**
	 * Reads the base color from the current profile's preferences and derives every state color
	 * from it; nothing changes when no preferences are available.
	 */
	public void applyPreferences() {
		SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
		if (preferences != null) {
			int mainColor = preferences.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			int frameColorDefault = 0xFFFFFFFF;		
			// baseColor is the stored color darkened by 0.2. States 7 and 6 take the scheme's two
			// colors built from it, and each frame color is the desaturated form of its state
			// color.
			baseColor = UtilityHelpers.darken(mainColor, 0.2f);
			Color.RGBToHSV(Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor), hsvScratch);
			hsvBase[0] = hsvScratch[0];
			hsvBase[1] = hsvScratch[1] * 0.5f;
			hsvBase[2] = hsvScratch[2];
			frameColor = frameColorDefault;

			colorScheme.setBaseColor(baseColor);
			colorState8 = baseColor;
			colorState7 = colorScheme.colorA;
			colorState6 = colorScheme.colorB;
			
			frameState8 = darkenColor(colorState8);
			frameState7 = darkenColor(colorState7);
			frameState6 = darkenColor(colorState6);
			
			// Marks the gradient for rebuilding but does not invalidate, so the new colors appear
			// on the next draw.
			dirty = true;
		}
	}
}
