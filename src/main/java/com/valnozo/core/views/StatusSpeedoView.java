/*
 * Plain View that draws the fixed text "25" in gray bold sans at 22 px, centred across its width;
 * both constructors give textPaint the same style.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StatusSpeedoView extends View {

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface mTextFace = null;
	private float fontSpeedSize = 22.0f;
	
	
	public StatusSpeedoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTextFace = Typeface.create("sans", Typeface.BOLD);
		
		textPaint.setTypeface(mTextFace);
		textPaint.setColor(Color.GRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSpeedSize);
	}
	
	public StatusSpeedoView(Context context) {
		super(context);
		
		mTextFace = Typeface.create("sans", Typeface.BOLD);
		
		textPaint.setTypeface(mTextFace);
		textPaint.setColor(Color.GRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSpeedSize);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		// x is the centre because of CENTER alignment. The baseline sits a quarter of the height
		// above the bottom, using integer division, e.g. h=100 gives 75.
		canvas.drawText("25", w/2, h - h/4, textPaint);
	}

}
