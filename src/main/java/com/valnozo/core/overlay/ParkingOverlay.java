/*
 * Draws the parking tool as a large "P", or, in setup mode, a "PARKING" title above the
 * instruction text. setSize first runs the parent's sizing, then resets the colors and scales
 * every font to the smaller tool dimension. onDraw reads those sizes together with the center that
 * setPos stores.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valnozo.lib.Utils;

public class ParkingOverlay extends GenOverlayToolView {
	
	
	private static final String TAG = "ParkingOverlay";

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);



	float blackBorder = 6f;

	Typeface mTextFace      = null;
	Typeface mFrameTextFace = null;
	protected float fontTextSize = 36;
	protected float fontFrameTextSize = 23;
	protected float fontUnitSize = 23;
	protected float fontTitleSize = 23;
	protected float fontSetupSize = 23;

	int speedTextSize = 23;
	protected  int strokeWidth = 1;
	
	protected int clrSign = 0xFFFFFFFF;

	protected int clrFrame      = 0xFFFFFFFF;
	protected int clrFrameText  = 0xFFFFFFFF;
	

	public ParkingOverlay(Context context) {
		super(context);
		mContext = context;
		// Stores the result of Utils.isPro for the parent's use.
		proVersion = Utils.isPro(mContext, "speedometerpro");

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * onePix);
  
		textPaint.setColor(clrFrameText);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Placeholder text size; initGraphics replaces it once setSize gives real dimensions.
		textPaint.setTextSize(48);

		setDrawingCacheEnabled(true);
	}
	
	
	protected void initColors(Resources resources) {

		clrSign  = 0xFFFFFFFF;
		clrFrame      = 0xFFFFFFFF;
		clrFrameText  = 0xFFFFFFFF;
	}	

	protected void initGraphics(Resources resources) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * onePix);
		
		if (mTextFace == null) {
			mTextFace = Typeface.create("sans", Typeface.BOLD);
		}

		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Sizes follow the smaller side. A 200×160 tool gives a 80 px "P", 16 px frame text, 19.2
		// px units and 40 px setup text.
		fontTextSize =  0.5f * Math.min(toolWidth, toolHeight);
		fontFrameTextSize = 0.1f * Math.min(toolWidth, toolHeight);
		textPaint.setTextSize(fontFrameTextSize);
		
		fontUnitSize = 0.12f * Math.min(toolWidth, toolHeight);
		fontTitleSize = fontUnitSize * 0.85f;
		fontSetupSize = 0.25f * Math.min(toolWidth, toolHeight);

		
		if (mFrameTextFace == null) {
			mFrameTextFace   = Typeface.create("sans", Typeface.NORMAL);
		}

		framePaint.setSubpixelText(true);
		framePaint.setColor(clrFrameText);
		framePaint.setTypeface(mFrameTextFace);
		framePaint.setTextSize(fontFrameTextSize);
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setTextAlign(Paint.Align.CENTER);		
	}	


	@Override	
	protected void onDraw(Canvas canvas){
		if (drawingBlocked)
			return;

		super.onDraw(canvas);
		
		// Radius of the largest circle that fits, minus half the border. For 200×160 with onePix
		// 1: 80 − 3 = 77.
		float rad = Math.min(toolWidth / 2, toolHeight / 2) - blackBorder * onePix / 2f;
		// mode 1: setup mode
		if (mMode == 1) {
			float setupTextSize = 0.15f * Math.min(toolWidth, toolHeight);
			// Shifts the instruction block down by a quarter of the text size; with 160 px height
			// the text is 24 px and starts 6 px below center.
			int tY = cy + (int)(setupTextSize / 2f / 2f);
			textPaint.setTextSize(setupTextSize);
			drawSimpleTextLine(canvas, cx, (float)(setupTextSize * 1.5), "PARKING", 255, textPaint, Color.rgb(0xff, 0x98, 0x00));
			textPaint.setTextSize(setupTextSize);
			drawMultilineText(canvas, cx, tY, (int)(2 * rad), mText, textPaint);
			textPaint.setTextSize(fontSetupSize);
			
		} else {
			textPaint.setTextSize(fontTextSize);
			// Baseline dropped by a third of the text size so the letter sits roughly centered
			// vertically.
			canvas.drawText("P", cx, cy + fontTextSize / 3f, textPaint);
		}
	}

	@Override
	public void setPos(int x, int y) {
		cx = x;
		cy = y;

		// Insets the value circle by two device-scaled pixels on each side of the dash radius.
		int hf = (int)(2f * onePix);
		
		rcValueCircle.set(cx - dashRadius + hf, cy - dashRadius + hf,
						  cx + dashRadius - 1 - hf,  cy + dashRadius - 1 -hf);
	}
	
	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
	
		Resources r = getResources();

		// Colors must be set before graphics, as initGraphics reads clrFrameText for the frame
		// paint.
		initColors(r);
		initGraphics(r);
	}
}
