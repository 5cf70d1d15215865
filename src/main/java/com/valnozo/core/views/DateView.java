/*
 * Draws a rounded panel with a fixed blue-to-black gradient and today's date on it: the day number
 * ends at the horizontal centre, the abbreviated month follows it, and the weekday sits
 * right-aligned on a second line. Text sizes are fixed multiples of the one-pixel scale, and the
 * month and weekday are shrunk so each fits about half the width. Paints and the gradient are
 * rebuilt in init and on every onMeasure. The small view draws nothing and touches are never
 * consumed.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.Calendar;

/**
 * simple date view
 * 
 */
public class DateView extends UlysseToolView {
	private static String TAG = "DateView";
	
	/**
	 * One-pixel scale from resources, set in init; all text sizes and margins multiply it.
	 */
	float onePix = 1;
		
	/** large size */
	protected int bigWidth = 0;
	protected int bigHeight = 0;	
	protected float radCorner = 0;	// radius of panel corner
	
	// rectangle occupied by the view
	protected RectF rcView = new RectF(); 

	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // panel background color
	Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // date color
	Paint monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // month color
	
	private Typeface mFace = null;
		
	LinearGradient shader = null;
	Typeface mTextFace = null;
	
	// text measuring
	Rect rcWork = new Rect();
	private boolean nightMode = false;
	
	public DateView(Context context) {
		super(context);
		mContext = context;
		mFace = Typeface.create("sans", Typeface.BOLD);
	}
		
	@Override
	public void activateView(boolean activate) {
	}

	/**
     * find the appropriate font size (less or equal to baseFontSize) 
     * to fit text into maxWidth
     */
    private float findFontSize(String text, float baseFontSize, int maxWidth, Paint paint) {
        // Linear shrink when the text is too wide; example: base 22, measured 110, max 88 → 17.6.
        // Otherwise the base size is returned. Overwrites rcWork.
        paint.setTextSize(baseFontSize);
        paint.getTextBounds(text, 0, text.length(), rcWork);
        if (maxWidth < rcWork.width()) {
            return baseFontSize * maxWidth / rcWork.width();
        }
        return baseFontSize;
    }

	@Override
	protected void drawBigView(Canvas canvas) {
		// Half the width, used as the split between the day number and the month.
		int centerW = getMeasuredWidth();
		centerW /= 2;
		
		int centerH = getMeasuredHeight();
		centerH /= 2;
		
		// bigview background
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
				
		datePaint.setTextSize(14*onePix);
		datePaint.setTextAlign(Align.LEFT);
		
		// current date
		long dtNow = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dtNow);

		datePaint.setTextAlign(Align.RIGHT);
		// The first baseline is at one text height (24 px); the weekday baseline is twice that.
		datePaint.setTextSize(24 * onePix);
		String dayNum = String.valueOf(calendar.get(Calendar.DATE));
		canvas.drawText(dayNum, centerW, datePaint.getTextSize(), datePaint);

		String month = String.format("%tb", calendar);
		// The month may use half the width minus 6 px and starts 4 px right of centre.
		monthPaint.setTextSize(findFontSize(month, 22 * onePix, (int)(centerW - 6*onePix), monthPaint));
		monthPaint.setTextAlign(Align.LEFT);
		canvas.drawText(month, centerW+4*onePix, datePaint.getTextSize(), monthPaint);
		
		String week = String.format("%ta", calendar);
		monthPaint.setTextAlign(Align.RIGHT);
		monthPaint.setTextSize(findFontSize(week, 22 * onePix, (int)(centerW - 6*onePix), monthPaint));
		// The weekday is right-aligned 4 px inside the right edge.
		canvas.drawText(week, centerW*2 - 4*onePix, datePaint.getTextSize()*2.0f, monthPaint);
	}

	@Override
	protected void drawSmallView(Canvas canvas) {
	}
	
	@Override
	protected void generateBigImage() {
	}

	@Override
	protected void generateSmallImage() {
	}

	@Override
	public boolean init(int bigX, int bigY, int smallX, int smallY) {
		
		bigWidth = bigX;
		bigHeight = bigY;
		
		Resources res = getResources();

		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		initColors(res);
		initGraphics(res);

		viewType = 1;
		return true;
	}

	protected void initColors(Resources res) {
		// panel gradient
		shader = null;
		// The gradient height uses the corner radius from the previous initGraphics call, which is
		// 0 on the first call.
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight()-radCorner*2, Color.rgb(0, 120, 171), Color.BLACK, Shader.TileMode.CLAMP);

		panelPaint.setShader(shader);
	}
	
	protected void initGraphics(Resources res) {
		
		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2);
		
		if (mFace == null) {
			mFace = Typeface.create("sans", Typeface.BOLD);
		}
		datePaint.setTypeface(mFace);
		datePaint.setColor(Color.WHITE);
		datePaint.setStyle(Paint.Style.FILL);
		datePaint.setTextAlign(Align.LEFT);
		// Placeholder size; drawBigView sets the real size each frame.
		datePaint.setTextSize(10 * onePix);

		monthPaint.setColor(Color.WHITE);
		monthPaint.setStyle(Paint.Style.FILL);
		monthPaint.setTextAlign(Align.LEFT);

		radCorner = 7*onePix;
	}
		
	@Override
	protected void onLongClickDetected() {
	}
	
	@Override
	protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);
		Resources res = getResources();
		initColors(res);
		initGraphics(res);
	}

	@Override
	protected boolean onTouchDetected(MotionEvent event) {
		// Never consumes a touch.
		return false; 
	}
	
	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}

	@Override
	public void setBorderWidth(float borderWidth) {
	}

	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		onUpdatePreferences();
	}
	
	@Override
    public void unbindDrawables() {
    }
}
