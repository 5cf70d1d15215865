/*
 * Draws one dashboard cell on a Canvas. An empty slot shows a rounded cell outline with a two-line
 * add label. A slot holding a CellNode shows a round gradient panel with the node's icon and a
 * shortened title. A RoundGridItem does the cell geometry, and the pixel-scaled metrics it uses
 * are set in init, which the caller must run before drawing. Once an animation is started, onDraw
 * switches to a two-phase division sequence driven by the step the caller pushes through
 * setAnimationStep.
 */
package com.valnozo.core.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconRenderer;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.views.RoundGridItem;
import com.valnozo.lib.Utils;

public class DashItemView extends ItemView {
	static String TAG = "DashItemView";
	
	Context mContext;
	
	/**
	 * Size of one device pixel in drawing units. It stays 1 until init reads it from resources,
	 * and every stroke, inset and radius below is a multiple of it.
	 */
	float onePix = 1;
	float blackBorder = 7;
	float radCorner = 9;
	
	protected int bigWidth = 0;
	protected int bigHeight = 0;
	protected int padding = 0;

	RoundGridItem cell = null;

	// paints
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint UITextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);		
	private int clrText = 0xFFFFFFFF;
	int clrBearingText;
	int clrScale;
	int clrDirText;
	
	CellNode mItemData = null;

	Typeface mFace;
	int mTextSize = 16;
	static final int DEFAULT_TEXT_SIZE = 16;
	static final float TEXT_PADDING_COEFF = 2.5f; // padding size = 2.5 * text_size

	float mDeviceScale = 1;
	/**
	 * Computed from the provisional onePix of 1, so it is 5 until init recomputes it.
	 */
	float mInDistance = 5.0f * onePix;
	float mOffset = 0;
	
	float extStroke = 0;
	float intStroke = 0; 
	
	int [] colors = new int[2];
	float [] positions = new float[2];
	
	/**
	 * Size and color state of the last built shader, so createBackShader rebuilds only when the
	 * view size or the UI color changes.
	 */
	private int shaderHeight = 0;	
	private int shaderWidth = 0;
	private boolean colorUpdated = false;
	RadialGradient shader = null;
	
	private final RectF rcView = new RectF();
	private final RectF rcWork = new RectF();
	
	public static final int DEFAULT_EXTERNAL_RADIUS = 9;
	public static final int INNER_DIVISION_STEPS_NUMBER = 20;
	public static final int OUTER_DIVISION_STEPS_NUMBER = 4;
	/**
	 * An animation runs 24 steps in total: steps 0 to 20 play the inner phase and steps 21 to 24
	 * play the outer phase.
	 */
	public static final int TOTAL_DIVISION_STEPS_NUMBER = INNER_DIVISION_STEPS_NUMBER + OUTER_DIVISION_STEPS_NUMBER;
	
	public static final int	HIDDEN				= 0x00;
	public static final int	DIVISION			= 0x01;
	public static final int	STRETCH				= 0x02;
	public static final int	MOVE				= 0x03;
	/**
	 * The low two bits select the animation kind and double as the index into mAnimsList; higher
	 * bits, such as the 0x10 and 0x20 below, carry the direction.
	 */
	public static final int	ANIM_MASK			= 0x03;
	
	/**
	 * 0x20 | 0x01 is 0x21, and masking with ANIM_MASK yields DIVISION, so it lands in the division
	 * slot while the full value is passed on as the direction.
	 */
	public static final int	VERTICAL_DIVISION	= 0x20 | DIVISION;		// Divide first screen cell into second, third, etc. cells.	
	public static final int	HORIZONTAL_DIVISION	= 0x10 | DIVISION;		// Divide first screen cell into second, third, etc. cells.
	
	protected boolean mAnimationEnabled = false;
	protected int mAnimationStep = 0;
	
	// one slot per animation kind: HIDDEN, DIVISION, STRETCH, MOVE
	protected ItemAnimation[] mAnimsList = null;
		
	public DashItemView(Context context, int padding, float deviceScale, int uiColor) 
	{
		super(context);
		mContext = context;		
		cell = new RoundGridItem();
		this.padding = padding;
		// Offset of the cell box from each view edge. With padding 4 and onePix 1 it is 6, so a
		// 100-pixel view gets an 88-pixel box.
		mOffset = onePix + 1 + padding;
		extStroke = 2 * onePix;
		intStroke = 1 * onePix;
		
		mAnimsList = new ItemAnimation[4];
	
		mDeviceScale = deviceScale;		
		// cell is created above because setColor calls initColors, which recolors it.
		setColor(uiColor);
	}
	
	@Override
	public boolean init(int width, int height) {		
		bigWidth = width;
		bigHeight = height;
		final Resources res = getResources();
		// Pixel density is read from resources here, so every metric the constructor computed with
		// one pixel is redone.
		onePix = Utils.getOnePixel( res.getDimension (R.dimen.one_pixel_real) );
		
		mOffset = onePix + 1 + padding;
		extStroke = 2 * onePix;
		intStroke = 1 * onePix;
		mInDistance = 5.0f * onePix;
		radCorner = (float) DEFAULT_EXTERNAL_RADIUS * onePix;
		// initColors runs before initGraphics, and initGraphics sets the UI text color again from
		// clrUI.
		initColors(res);
		initGraphics(res);
		return true;
	}

	protected void initColors(final Resources res) {
		clrScale = res.getColor(R.color.compass_scale);
		clrBearingText = res.getColor(R.color.text_color);
		
		float[] hsv = {0.0f, 0.0f, 0.0f};
		float[] hsvDim = {0.0f, 0.0f, 0.0f};
		int clrDim = 0;
		
		// Keeps the hue and brightness of the clear UI color but halves its saturation, giving the
		// cell a paler tint; pure red (hue 0, saturation 1, value 1) becomes saturation 0.5, a
		// light red.
		Color.RGBToHSV(Color.red(clrClearUi), Color.green(clrClearUi), Color.blue(clrClearUi), hsv);
		hsvDim[0] = hsv[0];			// hue
		hsvDim[1] = hsv[1] * 0.5f;	// saturation
		hsvDim[2] = hsv[2];			// brightness
		clrDim = Color.HSVToColor(hsvDim);
		cell.setColor(clrDim, clrDim);
		UITextPaint.setColor(clrUI);
	}

	protected void initGraphics(final Resources res) {
		
		// Text size follows the pixel scale: with onePix 2 it is 32.
		mTextSize = (int) (DEFAULT_TEXT_SIZE * onePix);
		mFace = Typeface.create("sans", Typeface.NORMAL);		
					
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);		
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(mTextSize);
		textPaint.setSubpixelText(true);
		// Text is condensed horizontally to 85 percent. The stroke width only matters for the
		// outline pass in drawIcon, which switches the style to FILL_AND_STROKE.
		textPaint.setTextScaleX(0.85f);
		textPaint.setStrokeWidth(5.0f * onePix);		
		
		UITextPaint.setTypeface(mFace);
		UITextPaint.setColor(clrUI);
		UITextPaint.setStyle(Paint.Style.FILL);		
		UITextPaint.setTextAlign(Paint.Align.CENTER);
		UITextPaint.setTextSize(mTextSize);
		UITextPaint.setSubpixelText(true);
		UITextPaint.setTextScaleX(0.85f);
		
		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2);
		
		// Softens only the upscaled icon in drawIcon; icons drawn at native size use no paint.
		bitmapPaint.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
	}
	
	public boolean isAnimationActive() {
		return mAnimationEnabled;
	}
	
	@Override
	protected void onDraw(Canvas canvas) { 
		int w = this.getMeasuredWidth();	
		int h = this.getMeasuredHeight();

		if( ! mAnimationEnabled ) {
			drawFullCell(canvas, w, h);
		}
		else {
			drawAnimatedCell(canvas, w, h);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            // Feedback fires on every press, before ItemView decides between tap, long press
	            // and drag.
	            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        break;
		}
	    return super.onTouchEvent(event);
	}
	
	protected boolean drawAnimatedCell(Canvas canvas, int width, int height) {
		// Only the division animation is drawn, so with no division animation stored the frame
		// stays empty during an animation.
		if( mAnimsList != null &&
			mAnimsList[DIVISION] != null &&
			(mAnimsList[DIVISION].animType & ANIM_MASK) == DIVISION ) {
			
			// Step 20 still belongs to the inner phase. Step 22 goes to drawDividingCell as step
			// 2, which is half of its 4 steps, and steps past 24 are rejected there.
			if( mAnimationStep <= INNER_DIVISION_STEPS_NUMBER ) {
				drawDoubleCell(canvas, width, height, mAnimationStep, mAnimsList[DIVISION].animType);
			}
			else {
				drawDividingCell(canvas, width, height, mAnimationStep - INNER_DIVISION_STEPS_NUMBER, mAnimsList[DIVISION].animType);
			}
		}
		return true;
	}
	
	protected boolean drawDividingCell(Canvas canvas, int width, int height, int step, int direction) {
		
		if( canvas == null || width <= 0 || height <= 0 || step < 0 || step > OUTER_DIVISION_STEPS_NUMBER ) {
			return false;
		}
		
		float boxWidth = width - 2*mOffset;
		float boxHeight = height - 2*mOffset;
		
		cell.setSize(boxWidth, boxHeight, radCorner, mInDistance);
		// Progress is step over 4, and the last argument is the full animation type, which carries
		// the direction bits.
		cell.drawDividingCell(canvas, new PointF(mOffset, mOffset), new PointF(width - mOffset, height - mOffset),
			    			  extStroke, intStroke, step / (float) OUTER_DIVISION_STEPS_NUMBER,
			    			  padding + 1 + (int) onePix,
			    			  direction);
		return true;
	}
	
	protected boolean drawDoubleCell(Canvas canvas, int width, int height, int step, int direction) {

		if( canvas == null || width <= 0 || height <= 0 || step < 0 || step > INNER_DIVISION_STEPS_NUMBER ) {
			return false;
		}
		
		float boxWidth = width - 2*mOffset;
		float boxHeight = height - 2*mOffset;		
			
		cell.setSize(boxWidth, boxHeight, radCorner, mInDistance);

		cell.drawDoubleCell(canvas, new PointF(mOffset, mOffset), new PointF(width - mOffset, height - mOffset),
		    extStroke, intStroke, step / (float) INNER_DIVISION_STEPS_NUMBER, padding + 1 + (int) onePix, direction);
		return true;
	}
	
	protected void drawFullCell(Canvas canvas, int width, int height) {
		
		// A view that has not been measured yet has zero size, so nothing is drawn.
		if( width == 0 || height == 0 )
			return;
		
		float boxWidth = width - 2*mOffset;
		float boxHeight = height - 2*mOffset;
		float off = 3 * onePix;
		
		rcView.set(mOffset + off, mOffset + off, width - (mOffset + off), height - (mOffset + off));
		if(mItemData != null) {
			// The shader is cached, so most frames skip the rebuild. The circle's radius exceeds
			// the gradient radius by mOffset, so its outer ring shows the clamped edge color
			// clrUI.
			createBackShader(width, height);
			canvas.drawCircle(width / 2, height / 2, Math.min( width, height ) / 2 - off, panelPaint);
		}
		else {			
			cell.setSize(boxWidth, boxHeight, radCorner, mInDistance);
			cell.draw(canvas, new PointF(mOffset, mOffset), new PointF(width - mOffset, height - mOffset),
				    		extStroke, intStroke);
		}
		
		if(mItemData != null) {
			drawIcon(canvas, boxHeight, boxWidth, width, height);
		}
		else {
			float xStart = width / 2;
			// Centers the two-line label: with text size 32 the baselines fall 8 above and 32
			// below the vertical center, 40 apart, which is TEXT_PADDING_COEFF / 2 times the text
			// size.
			float yStart = height / 2 - mTextSize * 1.5f / 2;
			final Resources res = getResources();
			
			canvas.drawText(
					res.getString(R.string.add_label1),
					xStart, yStart + mTextSize / 2,
					UITextPaint);

			canvas.drawText(
					res.getString(R.string.add_label2),
					xStart, yStart + mTextSize * TEXT_PADDING_COEFF / 2 + mTextSize / 2,
					UITextPaint);
		}
	}

	private Paint bitmapPaint = new Paint();
	
	protected void drawIcon(Canvas canvas, float boxHeight, float boxWidth, int width, int height) {
		
		float inDistance = mInDistance;
		int txtSize = mTextSize;

		Bitmap icon = mItemData.iconBitmap;
		// A node without its own bitmap gets the generic shortcut icon, rendered again on every
		// draw.
		if(icon == null) {
			Drawable d = getResources().getDrawable(R.drawable.app_shortcut);
			icon = IconRenderer.createIcon(d, mContext);
		}

		int w = icon.getWidth();
		int h = icon.getHeight();
		float yIcon = (height - h) / 2;
		
		float max = Math.min(boxHeight, boxWidth);
		float size = max * 0.65f;

		// Upscales only when the icon is well below the target. With a 200-pixel box the target is
		// 130, so a 48-pixel icon (72 after the 1.5 factor) is scaled to 130 by 130; width and
		// height scale separately, so a non-square icon becomes square.
		if(Math.max(w, h) * 1.5 < size) {

			int bSize = (int) size;			
			
			float xScale = bSize;
			float yScale = bSize;
			Matrix matrix = new Matrix();
			matrix.postScale(xScale/w, yScale/h);
			
			try {
				icon = Bitmap.createBitmap(icon, 0, 0, w, h, matrix, true);
			}
			catch(OutOfMemoryError e) {
				
			}
			
			yIcon = (height - bSize) / 2;
			canvas.drawBitmap(icon, (width - bSize) / 2, yIcon, bitmapPaint);
		}
		else {
			canvas.drawBitmap(icon, (width - w) / 2, yIcon, null);
		}
		
		float xStart = width / 2;
		// baseStart is zero when the box is at least as wide as it is tall; otherwise it is half
		// the height surplus, 20 for a 200 by 240 box.
		float baseStart = boxHeight / 2 - Math.min( boxWidth / 2, boxHeight / 2);
		float yStart = baseStart + mOffset + mTextSize;
		String txt = mItemData.title;
		if( txt != null ) {

			float width2 = 0;

			float widths[] = new float[txt.length()];
			textPaint.getTextWidths(txt, widths);
			int nFits = 0;
			
			// Sums glyph widths until they exceed the box width less twice the inner distance;
			// nFits ends as the index of the first glyph that overflows, or as the length if all
			// fit.
			for(; nFits < widths.length; nFits++) {
				width2 += widths[nFits];
				if(width2  > boxWidth - 2 * inDistance)
					break;
			}
			
			// The overflowing glyph and the one before it are dropped before two dots are added,
			// so with nFits 8 characters 0 to 6 are kept. If even the first glyph overflows, or
			// everything fits, the text stays whole.
			if( nFits > 0 && nFits < widths.length ) {				
				String newTxt = txt.substring(0, nFits - 1);
				txt = newTxt.concat("..");
			}

			// Two passes: a black, stroked, shadowed copy forms an outline, then the fill in
			// clrText goes on top. The shadow and style are reset afterward so the paint is plain
			// for the next draw.
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);	
			textPaint.setColor(Color.BLACK);
						
			textPaint.setShadowLayer(4 * onePix, 0, 0, Color.BLACK);
			canvas.drawText(txt, xStart, yStart, textPaint);
			textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
			textPaint.setStyle(Paint.Style.FILL);			
			textPaint.setColor(clrText);
			canvas.drawText(txt, xStart, yStart, textPaint);
		}
	}
	
	public CellNode getItemData() {
		return mItemData;
	}
	
	// add/remove animation to list
	
	public void addItemAnimation(ItemAnimation anim) {
		if(mAnimsList != null) {
			
			if( anim.animType == HIDDEN ) {
				mAnimsList[HIDDEN] = anim;
			} else if( (anim.animType & ANIM_MASK) == DIVISION ) {
				mAnimsList[DIVISION] = anim;
			} else if( (anim.animType & ANIM_MASK) == STRETCH ) {	
				mAnimsList[STRETCH] = anim;
			} else if( (anim.animType & ANIM_MASK) == MOVE ) {	
				mAnimsList[MOVE] = anim;
			}
					
		}
	}
	
	/**
	 * Unlike stopItemAnimation, this also forgets the stored animations.
	 */
	public void clearItemAnimation() {
		if(mAnimsList != null) {
			mAnimsList[0] = null;
			mAnimsList[1] = null;
			mAnimsList[2] = null;
			mAnimsList[3] = null;
			mAnimationStep = 0;
			mAnimationEnabled = false;
		}
	}
	
	public void startItemAnimation() {
		mAnimationStep = 0;
		mAnimationEnabled = true;
	}
	
	/**
	 * Steps sent while no animation runs are dropped, so the caller must start the animation
	 * first.
	 */
	public void setAnimationStep( int value ) {
		if(mAnimationEnabled)
			mAnimationStep = value;
	}
	
	public void stopItemAnimation() {
		mAnimationStep = 0;
		mAnimationEnabled = false;
	}
	
	public void updatePreferences() {
	}

	public void setItemData(CellNode itemData) {
		mItemData = itemData;
	}
	
	private int clrClearUi = 0xFFFFFFFF;
	
	
	/**
	 * clrUI is a static field of ItemView, so this changes the UI color shared by every item view,
	 * while the dimmed cell tint, text paint and shader flag belong to this view alone.
	 */
	public void setColor(int clearColor) {
		
		clrUI = Utils.reduceColorVal(clearColor, 0.2f);
		clrClearUi = clearColor;
		
		Resources res = getResources();
		initColors(res);
		
		colorUpdated = true;
	}
	
	
	public void createBackShader(int width, int height) {
		
		// Rebuilds only on first use, on a size change, or after a color change since the last
		// build.
		if(shaderHeight == height && shaderWidth == width && ! colorUpdated)
			return;
		
		colorUpdated = false;
		shaderHeight = height;
		shaderWidth = width;
		shader = null;
		
		float boxWidth = width - 2*mOffset;
		float boxHeight = height - 2*mOffset;
		float off = 3 * onePix;
		
		// The gradient is black out to 70 percent of this radius and blends into clrUI at its
		// edge; CLAMP keeps clrUI beyond it.
		float radius = Math.min(boxWidth / 2, boxHeight / 2) - off;
		
		colors[0] = Color.BLACK;
		colors[1] = clrUI;
		positions[0] = 0.7f;
		positions[1] = 1.0f;
		
		shader = new RadialGradient(
				width / 2, height / 2,
				radius,
				colors,
				positions,
				Shader.TileMode.CLAMP);
		
		panelPaint.setShader(shader);		
	}
	
	public class ItemAnimation {		
		int animType = 0;
		float animStartVal = 0;
		float animEndVal = 0;
		
		public ItemAnimation(int type, float startVal, float endVal) {
			animType = type;
			animStartVal = startVal;
			animEndVal = endVal;
		}
	}
}
