/*
 * Tool view that paints a rounded panel with a vertical blue-to-black gradient and the local time
 * as hours and minutes. The separator alternates between ':' and '.' on even and odd seconds. init
 * and onMeasure both rebuild the paints; init also sets the pixel scale and viewType. Only
 * drawBigView paints anything.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.Locale;
import java.util.TimeZone;

public class ClockView extends UlysseToolView {
	private static String TAG = "ClockView";

	/**
	 * Scale factor from Utils.getOnePixel applied to the one_pixel_real dimension; text sizes and
	 * the corner radius are multiples of it.
	 */
	float onePix = 1;

	// size of bitmaps
	protected int bigWidth = 0;
	protected int bigHeight = 0;

	protected float radCorner = 0;
	protected RectF rcView = new RectF();

	// painters
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface mFace = null;
	LinearGradient shader = null;
	Typeface mTextFace = null;

	private boolean nightMode = false;

	public ClockView(Context context) {
		super(context);
		this.mContext = context;
		
		mFace = Typeface.create("sans", Typeface.BOLD);	
	}
	
	@Override
	public void activateView(boolean activate) {

	}

	@Override
	protected void drawBigView(Canvas canvas) {
		// compute screen clock params
		int xc = getMeasuredWidth() / 2;

		int yc = getMeasuredHeight() / 2;

		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);

		textPaint.setTextSize(14*onePix);
		textPaint.setTextAlign(Paint.Align.LEFT);

		// Adds the default zone's offset at this instant to UTC millis, then splits the result
		// into clock fields. Example: local 13:05:07 gives sec 7, min 5, hours 13, and because 7
		// is odd the text is "13.05".
		long now = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		now += tz.getOffset(now);
		long rest = now / 1000;
		final long sec = rest % 60; rest /= 60; // seconds
		final long min = rest % 60; rest /= 60; // minutes
		final long hours = rest % 24;      // hours

		// separator blinks every second
		String strTime = sec % 2 == 0 ? String.format(Locale.US, "%d:%02d", hours, min) : String.format(Locale.US, "%d.%02d", hours, min);

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24 * onePix);
		// Centered at 0.8 of the horizontal center, with the baseline one text height down so the
		// digits sit at the top edge.
		canvas.drawText(strTime, xc * 0.8f, textPaint.getTextSize(), textPaint);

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
	public boolean init(int bigWidth, int bigHeight, int centerToolSize, int sideToolSize) {
		this.bigWidth = bigWidth;
		this.bigHeight = bigHeight;
		Resources res = getResources();
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		initColors(res);
		initGraphics(res);
		viewType = 1;
		return true;
	}

	/**
	 * Runs before initGraphics in both callers, so it uses the corner radius from the previous
	 * call (0 the first time). Before measurement the height is 0.
	 */
	protected void initColors(Resources res) {
		shader = null;
		int height = getMeasuredHeight();
		shader = new LinearGradient(0, 0, 0, height - radCorner * 2,
									Color.rgb(0, 120, 171), Color.BLACK,
									Shader.TileMode.CLAMP);
		panelPaint.setShader(shader);
	}

	protected void initGraphics(Resources res) {

		panelPaint.setColor(Color.WHITE);		
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2);

		if (mFace == null) {
			mFace = Typeface.create("sans", Typeface.BOLD);	
		}
		textPaint.setTypeface(mFace);
		
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(10 * onePix);
		// Used by drawBigView for the panel corners and by the next initColors for the gradient
		// length.
		radCorner = 7 * onePix;
	}

	@Override
	protected void onLongClickDetected() {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rebuilds the gradient so it matches the newly measured height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources res = getResources();
		initColors(res);
		initGraphics(res);
	}

	@Override
	protected boolean onTouchDetected(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton btn) {
		return false;
	}

	@Override
	public void setBorderWidth(float width) {
	}

	@Override
	public void setNightMode(boolean on) {
		// Stores the flag, then reloads preferences through the inherited onUpdatePreferences.
		nightMode = on;

		onUpdatePreferences();
	}

	@Override
	public void unbindDrawables() {
	}

}
