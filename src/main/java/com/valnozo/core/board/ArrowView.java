/*
 * Draws a dashboard control: either a polygon arrow (up, down, left, right or back) or a round
 * text button, with up to two centred text lines. Polygon shapes are written into mArrowPath in
 * fixed design units. They are then scaled so their vertical extent equals mArrowSize and centred
 * in the space left above the text. updatePreferences and setType raise colorUpdated, which makes
 * createBackShader rebuild the radial fill gradient at the next onDraw. Round buttons are drawn
 * from HexGlow bitmaps in hex mode, or as stroked circles otherwise.
 */
package com.valnozo.core.board;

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
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

public class ArrowView extends ItemView {
	/**
	 * Type codes 0 to 8 pick both the shape built by buildArrowPath and the color from
	 * getCurrColor; codes 5 to 8 are the round text buttons.
	 */
	public static final int BACK_ARROW = 4;

	private static final int TEXT_ARROW_WIDTH = 74;
	private static final int TEXT_ARROW_HEIGHT = 74;

	private static final int BACK_ARROW_WIDTH = 74;
	private static final int BACK_ARROW_HEIGHT = 74;

	private static final int ARROW_TOP_HEIGHT = 35;
	/**
	 * The up arrow design box is 70 wide by 86 tall; buildUpArrowPath takes the head height from
	 * ARROW_TOTAL_WIDTH / 2 = 35, which equals ARROW_TOP_HEIGHT.
	 */
	private static final int ARROW_TOTAL_HEIGHT = 86;
	private static final int ARROW_TOTAL_WIDTH = 70;

	private static final float BASE_RATIO = ((float) ARROW_TOTAL_WIDTH) / (float) ARROW_TOTAL_HEIGHT;
	public static final int DOWN_ARROW = 1;

	static final int DEFAULT_ARROW_SIZE = 64; // default size of the arrow icon
	static final int ARROW_STROKE_WIDTH = 4;
	
	static final float TEXT_PADDING_COEFF = 1.5f;
	static final float DEFAULT_TEXT_SIZE = 18f;
	
	public static final int LEFT_ARROW = 2;
	public static final int RIGHT_ARROW = 3;
	public static final int TEXT_APP_ARROW = 8;
	public static final int TEXT_BACK_ARROW = 5;
	public static final int TEXT_COMM_ARROW = 6;
	public static final int TEXT_NAVI_ARROW = 7;

	public static final int UP_ARROW = 0;

	/**
	 * Parsed from the string form of the SDK level; the constructors and onDraw compare it with 11
	 * and 13 to decide whether hex mode may stay on.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	private Typeface mFace;

	// Paint objects
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// System pixel
	private float onePix = 1.0f;
	private int clrUI = UlysseConstants.DEF_UI_COLOR;
	/**
	 * Default frame color until updatePreferences sets it to white; getCurrFrameColor returns it
	 * for every type without its own frame color.
	 */
	private int clrBorder = 0xFF00FFFF; // cyan
	private int clrApps, clrAppsFrame, clrNavi, clrNaviFrame, clrComm, clrCommFrame;
	private Kuler kuler = new Kuler();

	/**
	 * Holds the polygon in view pixels after transformArrowPath. The transform is applied in
	 * place, so the path must be rebuilt from design units before each new transform, or the
	 * scales would compound.
	 */
	private Path mArrowPath = new Path();

	private int mArrowType = UP_ARROW;
	private String mText1 = "";
	private String mText2 = "";
	private int mArrowSize = DEFAULT_ARROW_SIZE;
	private int mPadding = 0;
	private boolean isHex = true;

	private int hexRadius = 0;

	private HexGlow glowVert = null;
	private HexGlow glowHor = null;

	Context mContext = null;
	float mTextHeight = DEFAULT_TEXT_SIZE;

	float mDeviceScale = 1f;

	/**
	 * Scratch HSV arrays. hsvUI is overwritten by both updatePreferences and getFrameColor, so its
	 * contents hold only right after the call that filled it.
	 */
	float[] hsvCoeff = new float[] { 0, 0, 0 };
	float[] hsvUI = new float[] { 0, 0, 0 };
	float[] hsvBorder = new float[] { 0, 0, 0 };

	int[] colors = new int[2];
	float[] positions = new float[2];

	/**
	 * Size the current gradient was built for; a change in either value, or colorUpdated, triggers
	 * a rebuild in createBackShader.
	 */
	private int shaderHeight = 0;
	private int shaderWidth = 0;
	private boolean colorUpdated = false;

	RadialGradient shader = null;

	private boolean isVertical = false;
	
	public ArrowView(Context context) {
		super(context);

		mContext = context;
		// With this constructor, hex mode stays on only for API level 11 and below.
		if (ANDROID_API_LEVEL > 11) {
			isHex = false;
		}
		prepareColorCoeff();
	}

	public ArrowView(Context context, int arrowType, String text1, String text2, int arrowSize, int arrowPadding, float deviceScale) {
		super(context);

		// Hex mode is dropped here only when the view reports hardware acceleration on API level
		// 14 or above; onDraw repeats the check against the canvas it receives.
		if ((ANDROID_API_LEVEL > 13) && ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) {
			isHex = false;
		}

		mArrowType = arrowType;
		mText1 = text1;
		mText2 = text2;
		mArrowSize = arrowSize;
		mPadding = arrowPadding;
		mContext = context;
		mDeviceScale = deviceScale;

		prepareColorCoeff();
	}

	/**
	 * Dispatches on mArrowType to a builder that resets mArrowPath and writes it in design units;
	 * an unknown type leaves the path as it was.
	 */
	private void buildArrowPath() {
		if (mArrowPath == null)
			mArrowPath = new Path();

		switch (this.mArrowType) {
		case UP_ARROW:
			buildUpArrowPath();
			break;

		case DOWN_ARROW:
			buildDownArrowPath();
			break;

		case LEFT_ARROW:
			buildLeftArrowPath();
			break;

		case RIGHT_ARROW:
			buildRightArrowPath();
			break;

		case BACK_ARROW:
			buildBackArrowPath();
			break;

		case TEXT_BACK_ARROW:
		case TEXT_COMM_ARROW:
		case TEXT_NAVI_ARROW:
		case TEXT_APP_ARROW:
			buildTextArrowPath();
			break;

		}
	}

	/**
	 * The back arrow fits a 74 by 74 box: its tip is at the origin, with 50-unit edges along the
	 * top and left, and a shaft about 37 units wide runs diagonally to the bottom-right corner.
	 */
	private void buildBackArrowPath() {
		mArrowPath.reset();

		mArrowPath.setLastPoint(0, 0);
		mArrowPath.lineTo(50, 0);
		mArrowPath.lineTo(38, 12);
		mArrowPath.lineTo(74, 48);
		mArrowPath.lineTo(48, 74);
		mArrowPath.lineTo(12, 38);
		mArrowPath.lineTo(0, 50);
		mArrowPath.close();
	}

	/**
	 * Down, left and right arrows reuse the up arrow and rotate it, so only buildUpArrowPath holds
	 * real coordinates.
	 */
	private void buildDownArrowPath() {

		buildUpArrowPath();

		Matrix transform = new Matrix();
		// Rotating 180 degrees about the box centre (35, 43) leaves the 70 by 86 bounding box
		// unchanged.
		transform.postRotate(180, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		mArrowPath.transform(transform);
	}

	private void buildLeftArrowPath() {

		buildUpArrowPath();

		Matrix transform = new Matrix();
		transform.postRotate(-90, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		// Rotating the 70 by 86 box about (35, 43) gives an 86 by 70 box spanning x -8 to 78 and y
		// 8 to 78. Shifting it by (8, -8) moves it back to the origin, which matches getArrowWidth
		// 86 and getArrowHeight 70.
		transform.postTranslate((ARROW_TOTAL_HEIGHT - ARROW_TOTAL_WIDTH) / 2, (ARROW_TOTAL_WIDTH - ARROW_TOTAL_HEIGHT) / 2);
		mArrowPath.transform(transform);
	}

	private void buildRightArrowPath() {

		buildUpArrowPath();

		Matrix transform = new Matrix();
		transform.postRotate(90, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		transform.postTranslate((ARROW_TOTAL_HEIGHT - ARROW_TOTAL_WIDTH) / 2, (ARROW_TOTAL_WIDTH - ARROW_TOTAL_HEIGHT) / 2);
		mArrowPath.transform(transform);
	}

	private void buildTextArrowPath() {
		mArrowPath.reset();
		mArrowPath.addCircle(TEXT_ARROW_WIDTH / 2, TEXT_ARROW_HEIGHT / 2, TEXT_ARROW_WIDTH / 2, Path.Direction.CW);
		mArrowPath.close();
	}

	/**
	 * The polygon starts at the left corner of the head (0, 35) and runs to the tip (35, 0) and
	 * the right corner (70, 35). It then goes down a shaft from x 17 to 53, reaching the bottom at
	 * y 86; 70 / 4 truncates to 17, giving a centred shaft 36 units wide.
	 */
	private void buildUpArrowPath() {
		mArrowPath.reset();
		mArrowPath.setLastPoint(0, ARROW_TOTAL_WIDTH / 2);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH / 2, 0);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH, ARROW_TOTAL_WIDTH / 2);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH - ARROW_TOTAL_WIDTH / 4, ARROW_TOTAL_WIDTH / 2);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH - ARROW_TOTAL_WIDTH / 4, ARROW_TOTAL_HEIGHT);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH / 4, ARROW_TOTAL_HEIGHT);
		mArrowPath.lineTo(ARROW_TOTAL_WIDTH / 4, ARROW_TOTAL_WIDTH / 2);
		mArrowPath.close();
	}

	/**
	 * Returns the vertical extent in design units. Left and right arrows are rotated, so their
	 * width and height swap. Round types return 0; onDraw draws those from circles, not from
	 * mArrowPath.
	 */
	private int getArrowHeight() {

		if ((mArrowType == UP_ARROW) || (mArrowType == DOWN_ARROW)) {
			return ARROW_TOTAL_HEIGHT;
		} else if ((mArrowType == LEFT_ARROW) || (mArrowType == RIGHT_ARROW)) {
			return ARROW_TOTAL_WIDTH;
		} else if (mArrowType == BACK_ARROW) {
			return BACK_ARROW_WIDTH;
		} else
			return 0;
	}

	private int getArrowWidth() {
		if ((mArrowType == UP_ARROW) || (mArrowType == DOWN_ARROW)) {
			return ARROW_TOTAL_WIDTH;
		} else if ((mArrowType == LEFT_ARROW) || (mArrowType == RIGHT_ARROW)) {
			return ARROW_TOTAL_HEIGHT;
		} else if (mArrowType == BACK_ARROW) {
			return BACK_ARROW_HEIGHT;
		} else
			return 0;
	}
	
	/**
	 * Polygon arrows and the round back button share clrUI, as does any unknown type through the
	 * default label; the other round buttons take their own preference colors.
	 */
	private int getCurrColor() {
		switch (mArrowType)
		{
		default:
		case UP_ARROW:
		case DOWN_ARROW:
		case LEFT_ARROW:
		case RIGHT_ARROW:
		case BACK_ARROW:
		case TEXT_BACK_ARROW:
			return clrUI;
		case TEXT_APP_ARROW:
			return clrApps;
		case TEXT_NAVI_ARROW:
			return clrNavi;
		case TEXT_COMM_ARROW:
			return clrComm;
		}
	}

	private int getCurrFrameColor() {
		switch(mArrowType) {
		case TEXT_COMM_ARROW:
			return clrCommFrame;
		case TEXT_NAVI_ARROW:
			return clrNaviFrame;
		case TEXT_APP_ARROW:
			return clrAppsFrame;
		default:
			return clrBorder;
		}
	}

	
	/**
	 * Keeps hue and value but cuts saturation to 80 percent, returning an opaque color. For
	 * example, HSV (200, 1.0, 0.9) becomes (200, 0.8, 0.9).
	 */
	private int getFrameColor(int origin) {
		Color.RGBToHSV(Color.red(origin), Color.green(origin), Color.blue(origin), hsvUI);
		hsvUI[1] *= 0.8f;
		return Color.HSVToColor(hsvUI);
	}
	
	/**
	 * Fill gradient is black from the centre out to half the radius, blends to getCurrColor at the
	 * edge, and is clamped to that color beyond it. Once set on fillPaint, it overrides the fill
	 * color given in initGraphics.
	 */
	public void createBackShader(int width, int height) {
		// create shader
		boolean create_shader = false;
		if (shaderHeight != height || shaderWidth != width || colorUpdated) {
			colorUpdated = false;
			
			shaderHeight = height;
			shaderWidth = width;
			shader = null;
			create_shader = true;
		}
		
		if (create_shader) {
			float free_width = (float) width - onePix * 2;
			float free_height = (float) height - onePix * 2;
			// For a 100 by 100 view with onePix 1, the free size is 98, so the radius is 49 - 3 =
			// 46.
			float env_radius = 3 * onePix;
			float shader_radius = Math.min(free_width / 2, free_height / 2) - env_radius;

			colors[0] = 0xFF000000; // black
			colors[1] = getCurrColor();
			positions[0] = 0.5f;
			positions[1] = 1.0f;
			shader = new RadialGradient(width / 2, height / 2, shader_radius, colors, positions, Shader.TileMode.CLAMP);
			fillPaint.setShader(shader);
		}
	}
	
	public int getArrowType() {
		return mArrowType;
	}

	/**
	 * Builds the paints, then the path, then scales the path to the given size; returns true in
	 * every case.
	 */
	@Override
	public boolean init(int width, int height) {
		initGraphics(mContext.getResources());

		buildArrowPath();
		transformArrowPath(width, height);

		return true;
	}

	protected void initGraphics(Resources r) {
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));

		// With onePix 2 the text size is 36 pixels; transformArrowPath and onDraw reserve space in
		// multiples of this value.
		mTextHeight = DEFAULT_TEXT_SIZE * onePix;

		mFace = Typeface.create("sans", Typeface.NORMAL);

		// init TEXT paint parameters
		textPaint.setTypeface(mFace);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(mTextHeight);
		textPaint.setSubpixelText(true);
		// Text is centred on its x coordinate and narrowed to 85 percent width, so onDraw passes
		// the view's horizontal centre.
		textPaint.setTextScaleX(0.85f);

		// init Stroke paint parameters
		borderPaint.setColor(clrBorder);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeWidth(ARROW_STROKE_WIDTH * onePix);

		// init fill paint parameters
		fillPaint.setColor(clrUI);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);

		// Glows are built only once both measured sides exceed 10 pixels; their radius is half the
		// smaller side, for example 40 for an 80 by 120 view.
		if (isHex) {
			int width = this.getMeasuredWidth();
			int height = this.getMeasuredHeight();
			if (width > 10 && height > 10) {
				float new_hex_radius = (float) (Math.min(width, height) / 2);
				if (hexRadius < new_hex_radius) {
					if (glowVert != null)
						glowVert.recycle();

					glowVert = new HexGlow((int) new_hex_radius, (int) (new_hex_radius * 0.3), false, Bitmap.Config.ARGB_8888, false, true, (int) (2 * onePix));
					
					if (glowHor != null)
						glowHor.recycle();
					
					glowHor = new HexGlow((int) new_hex_radius, (int) (new_hex_radius * 0.3), false, Bitmap.Config.ARGB_8888, false, false, (int) (2 * onePix));
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		int wc = w / 2;
		int hc = h / 2;

		// Once a hardware-accelerated canvas is seen, hex mode stays off for the life of this
		// view, and round buttons fall back to vector circles.
		if (isHex && (ANDROID_API_LEVEL > 13) && ApiFeatures.getInstance().getAdapter().isCanvasHardwareAccelerated(canvas)) {
			isHex = false;
		}

		createBackShader(w, h);
		
		// create base for the arrow body
		if ((mArrowType == TEXT_BACK_ARROW) || (mArrowType == TEXT_COMM_ARROW) || (mArrowType == TEXT_NAVI_ARROW) || (mArrowType == TEXT_APP_ARROW)) {
			if (isHex) {
				int color = getCurrColor();
				if (isVertical)
					glowHor.draw(canvas, wc, hc, color, false, 0, 0);
				else
					glowVert.draw(canvas, wc, hc, color, false, 0, 0);
			} else {
				// For an 80 by 80 view with onePix 1, the radius is 40 - 4 = 36.
				int radius = (int) (Math.min(w, h) / 2 - ARROW_STROKE_WIDTH * onePix);
				canvas.drawCircle(wc, hc, radius, fillPaint);
				
				// draw text arrow border
				borderPaint.setColor(0xFF000000);
				// A wide black ring goes down first and a thin frame-colored ring on top, leaving
				// a black outline on both sides of the colored line. The polygon branch does the
				// same with 5 and 1 pixel strokes.
				borderPaint.setStrokeWidth(9f * onePix);
				canvas.drawCircle(wc, hc, radius, borderPaint);

				borderPaint.setColor(getCurrFrameColor());
				borderPaint.setStrokeWidth(2f * onePix);
				canvas.drawCircle(wc, hc, radius, borderPaint);
			}
		} else {
			canvas.drawPath(mArrowPath, fillPaint);
			borderPaint.setColor(0xFF000000);
			borderPaint.setStrokeWidth(5f * onePix);
			canvas.drawPath(mArrowPath, borderPaint);

			borderPaint.setColor(clrUI);
			borderPaint.setStrokeWidth(1f * onePix);
			canvas.drawPath(mArrowPath, borderPaint);
		}

		// draw Text over the shader
		int lineY1 = 0;
		int lineY2 = 0;

		// text arrows: first line at the center
		if ((mArrowType == TEXT_BACK_ARROW) || (mArrowType == TEXT_COMM_ARROW) || (mArrowType == TEXT_NAVI_ARROW) || (mArrowType == TEXT_APP_ARROW)) {
			// For round buttons, the first baseline sits a third of a text height below the centre
			// so the text looks vertically centred; with h 80 and mTextHeight 18 it lands at 40 +
			// 6 = 46.
			lineY1 = hc + (int) (mTextHeight / 3f);
			lineY2 = h - (int) (mTextHeight * 0.5f);
		} else {
			// Polygon arrows stack both lines at the bottom; with h 200 and mTextHeight 18, line
			// two is at 191 and line one at 200 - 27 - 9 = 164.
			lineY1 = h - (int) ((mTextHeight) * TEXT_PADDING_COEFF) - (int) (mTextHeight * 0.5f);
			lineY2 = h - (int) (mTextHeight * 0.5f);
		}

		if (mText1.length() > 0)
			canvas.drawText(mText1, wc, lineY1, textPaint);

		if (mText2.length() > 0)
			canvas.drawText(mText2, wc, lineY2, textPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// initGraphics reads getMeasuredWidth and getMeasuredHeight, so the superclass measure
		// runs first; the path itself is fitted to the sizes from the measure specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// init arrow path
		buildArrowPath();
		transformArrowPath(width, height);
		
		// init drawing entities
		initGraphics(getResources());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gives a long-press haptic pulse on each finger down, then leaves touch handling to the
		// superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Stores in hsvCoeff the per-channel ratio between the HSV of cyan and that of the default UI
	 * color; both inputs are constants, so the result never varies.
	 */
	public void prepareColorCoeff() {
		float[] baseHsv = new float[] { 0, 0, 0 };
		float[] borderHsv = new float[] { 0, 0, 0 };

		Color.RGBToHSV(Color.red(UlysseConstants.DEF_UI_COLOR), Color.green(UlysseConstants.DEF_UI_COLOR), Color.blue(UlysseConstants.DEF_UI_COLOR), baseHsv);
		Color.RGBToHSV(Color.red(0xFF00FFFF), Color.green(0xFF00FFFF), Color.blue(0xFF00FFFF), borderHsv);

		hsvCoeff[0] = borderHsv[0] / baseHsv[0];
		hsvCoeff[1] = borderHsv[1] / baseHsv[1];
		hsvCoeff[2] = borderHsv[2] / baseHsv[2];
	}

	public void setArrowSize(int arrowSize) {
		mArrowSize = arrowSize;
	}

	/**
	 * Setting colorUpdated makes the next onDraw rebuild the gradient with the new type's color.
	 */
	public void setType(int arrowType, String text1) {
		mArrowType = arrowType;
		mText1 = text1;
		colorUpdated = true;

		this.invalidate();
	}

	public void setVertical(boolean flag) {
		isVertical = flag;
	}
	
	protected void transformArrowPath(int width, int height) {
		// With height 200 and mTextHeight 18, line one takes 45 pixels, leaving 155, and line two
		// takes 27 more, leaving 128.
		int availableHeight = height;

		if (mText1.length() > 0)
			availableHeight = (int) (availableHeight - mTextHeight * 2.5f);

		if (mText2.length() > 0)
			availableHeight = (int) (availableHeight - mTextHeight * TEXT_PADDING_COEFF);

		// An up arrow of size 64 gets a scale of 64 / 86, about 0.744, so its width becomes about
		// 52.
		float scale = (float) mArrowSize / (float) (this.getArrowHeight());

		Matrix transform = new Matrix();
		transform.postScale(scale, scale);
		// Centres the shape horizontally in the view and vertically above the text; in the
		// example, the top lands at (128 - 64) / 2 = 32.
		transform.postTranslate((width - this.getArrowWidth() * scale) / 2, (availableHeight - this.getArrowHeight() * scale) / 2);
		mArrowPath.transform(transform);
	}

	/**
	 * Derives the whole palette from the profile's base UI color; nothing changes when no
	 * preferences are available.
	 */
	public void updatePreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs == null) return;
		
		int color = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		clrUI = Utils.reduceColorVal(color, 0.2f);
		
		// hsvBorder is copied from hsvUI before the getFrameColor calls below overwrite that
		// shared array.
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsvUI);
		hsvBorder[0] = hsvUI[0];
		hsvBorder[1] = hsvUI[1] * 0.5f;
		hsvBorder[2] = hsvUI[2];

		clrBorder = 0xFFFFFFFF;
		
		kuler.setBase(clrUI);
		clrApps = clrUI;
		clrNavi = kuler.clrAdd1;
		clrComm = kuler.clrAdd2;

		clrAppsFrame = getFrameColor(clrApps);
		clrNaviFrame = getFrameColor(clrNavi);
		clrCommFrame = getFrameColor(clrComm);
		
		// No redraw is requested here; the new colors and gradient appear at the next onDraw.
		colorUpdated = true;
	}
	
}
