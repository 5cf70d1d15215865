/*
 * Draws a rounded panel with a gradient background, a title and two rows, each row a label and a
 * time shown as hours and minutes. setTimes stores two counts of seconds and requests a redraw,
 * and drawContent formats and paints them. updateSizes (run from initSize) reads the scale,
 * rebuilds the gradient and paints, and measures valueWidth from the longest label plus a sample
 * value. onMeasure rebuilds colors and paints with whatever scale is current. The alignment moves
 * the title and both rows together.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;

import java.util.Locale;

public class DualTimerView extends ControlView {
	int textColor;
	int unitsColor;
	String title;
	String label1;
	String label2;
	String sampleLabel;

	long time1;
	long time2;

	private Typeface typeface;

	Paint backgroundPaint;
	Paint valuePaint;
	Paint labelPaint;
	float scale;

	int highlightColor;
	LinearGradient gradient;

	protected float cornerRadius;
	protected RectF roundRect;

	Context context;
	Rect bounds1;
	Rect bounds2;
	private Align align;
	private boolean highlighted;
	/**
	 * Horizontal span of one row, label plus value; the values are right-aligned to the end of
	 * this span.
	 */
	private int valueWidth;

	public DualTimerView(Context context) {
		super(context);
		this.context = context;
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		roundRect = new RectF();
		bounds1 = new Rect();
		bounds2 = new Rect();
		title = "time";
		label1 = "curr";
		label2 = "today";
		sampleLabel = "refuel";
		textColor = ColorDefaults.DIGIT_COLOR;
		highlightColor = ColorDefaults.SELECT_COLOR;
	}

	/** The two times, in seconds. */
	public void setTimes(long first, long second) {
		time1 = first;
		time2 = second;
		invalidate();
	}

	/**
	 * Fills the shared bounds1 and bounds2 fields, so their earlier contents are lost.
	 */
	private int measureWidth(String s1, String s2, Paint labelPaint_,
			Paint valuePaint_) {
		// Combined width of a label and a value string
		labelPaint_.getTextBounds(s1, 0, s1.length(), bounds1);
		valuePaint_.getTextBounds(s2, 0, s2.length(), bounds2);

		return bounds1.width() + bounds2.width();
	}

	@Override
	protected void drawContent(Canvas canvas) {

		int vw = getMeasuredWidth();
		int vh = getMeasuredHeight();
		int cx = vw / 2;
		int cy = vh / 2;

		// draw background rounded rectangle
		roundRect.set(0, 0, vw, vh);
		canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius,
				backgroundPaint);

		// ------------- draw title -------------
		valuePaint.setTextSize(14 * scale);
		labelPaint.setTextSize(14 * scale);
		labelPaint.setColor(this.highlightColor);

		if (align == Align.RIGHT) {
			// The title starts where the rows start (vw - cornerRadius - valueWidth), so right
			// alignment keeps the title and rows on one left edge.
			canvas.drawText(title, vw - cornerRadius - valueWidth, cornerRadius
					/ 2 + labelPaint.getTextSize(), labelPaint);
		} else if (align == Align.CENTER) {
			// The text alignment is restored because the row labels drawn later use the same paint
			// with its LEFT setting.
			Align oldAlign = labelPaint.getTextAlign();
			labelPaint.setTextAlign(Align.CENTER);
			canvas.drawText(title, cx, cornerRadius / 2
					+ labelPaint.getTextSize(), labelPaint);
			labelPaint.setTextAlign(oldAlign);
		} else {
			canvas.drawText(title, cornerRadius, cornerRadius / 2
					+ labelPaint.getTextSize(), labelPaint);
		}

		// ------------- draw the two times -------------

		labelPaint.setTextSize(12 * scale);
		labelPaint.setColor(unitsColor);

		// valuePaint is still at 14 * scale here, so this puts the baseline level with the title's
		// baseline.
		int offsetY = (int) (cornerRadius / 2 + valuePaint.getTextSize());
		int offsetX = (int) cornerRadius;

		if (align == Align.RIGHT) {
			offsetX = (int) (vw - cornerRadius - valueWidth);
		}

		valuePaint.setTextSize(24 * scale);
		valuePaint.setTextAlign(Align.RIGHT);
		if (highlighted) {
			valuePaint.setColor(this.highlightColor);
		} else {
			valuePaint.setColor(this.textColor);
		}

		String timeStr1;
		// The separator follows the parity of the seconds, ':' when even and '.' when odd, so
		// redrawing once a second makes it blink. Example: 3725 gives seconds 5, minutes 2, hours
		// 1, shown as "1.02".
		long seconds = time1 % 60;
		long minutes = (time1 / 60) % 60;
		// Hours wrap at 24; 90000 seconds gives 25 % 24 = 1 and shows "1:00".
		long hours = (time1 / 3600) % 24;
		if (seconds % 2 == 0) {
			timeStr1 = String.format(Locale.US, "%d:%02d", hours, minutes);
		} else {
			timeStr1 = String.format(Locale.US, "%d.%02d", hours, minutes);
		}

		// Each row moves down by the 24 * scale value size.
		offsetY += valuePaint.getTextSize();
		canvas.drawText(label1, offsetX, offsetY, labelPaint);
		// Since valuePaint is RIGHT-aligned, x is where the value ends.
		canvas.drawText(timeStr1, offsetX + valueWidth, offsetY, valuePaint);

		String timeStr2;
		seconds = time2 % 60;
		minutes = (time2 / 60) % 60;
		hours = (time2 / 3600) % 24;
		if (seconds % 2 == 0) {
			timeStr2 = String.format(Locale.US, "%d:%02d", hours, minutes);
		} else {
			timeStr2 = String.format(Locale.US, "%d.%02d", hours, minutes);
		}

		offsetY += valuePaint.getTextSize();
		// Only the first row uses the highlight color; the second row always uses textColor.
		valuePaint.setColor(this.textColor);
		canvas.drawText(label2, offsetX, offsetY, labelPaint);
		canvas.drawText(timeStr2, offsetX + valueWidth, offsetY, valuePaint);
	}

	@Override
	public boolean initSize(int width, int height, int oldw, int oldh) {

		updateSizes();
		layoutState = 1;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();

		updateColors(res);
		initPaints(res);
	}

	public void setAlign(Align align_) {
		align = align_;
		invalidate();
	}

	@Override
	public void setNightMode(boolean nightMode_) {
		// The flag is ignored; only loadPreferences runs.
		loadPreferences();
	}

	@Override
	protected void onStart() {
		// -- NO OP
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {
		return false;
	}

	@Override
	public void onStop() {
		// -- NO OP
	}

	@Override
	public void setBorderWidth(float width_) {
		// -- NO OP
	}

	protected void updateColors(Resources res) {
		gradient = null;

		// Upper part has a dark blue color
		int color1 = Color.rgb(0, 120, 171);
		int color2 = Color.BLACK;
		// The gradient ends at the measured height minus twice the corner radius, and CLAMP keeps
		// black below that. cornerRadius here is the value left by the last initPaints call, which
		// runs after this method.
		gradient = new LinearGradient(0, 0, 0, (getMeasuredHeight() - cornerRadius
				* 2), color1, color2, Shader.TileMode.CLAMP);

		backgroundPaint.setShader(gradient);

		// The resource color is used only when there are no profile preferences; otherwise the
		// stored value wins, and ColorDefaults supplies it when the key is absent.
		unitsColor = res.getColor(ColorRes.unit_color);
		final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
		if (pref != null)
			unitsColor = pref.getInt("PREF_UNITS_COLOR",
					ColorDefaults.DEFAULT_UNITS_COLOR);
	}

	protected void initPaints(Resources res) {

		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setStrokeWidth(2);

		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		valuePaint.setTypeface(typeface);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextAlign(Align.LEFT);
		// drawContent resets the text sizes on every draw.
		valuePaint.setTextSize(10 * scale);

		labelPaint.setStyle(Style.FILL);
		labelPaint.setTextSize(12 * scale);
		labelPaint.setColor(unitsColor);
		labelPaint.setTextAlign(Align.LEFT);

		// Besides rounding the corners, this also sets the inset of all the text from the edges.
		cornerRadius = 7 * scale;

	}

	public void updateSizes() {
		Resources res = getResources();
		// Every size in the view is a multiple of this dimension in pixels.
		float dimension = res.getDimension(DimenIds.one_pixel_real);
		scale = dimension;

		updateColors(res);
		initPaints(res);

		String sample_label = "";
		// Picks the longest of the three labels, with ties going to the later one. With "curr"
		// (4), "today" (5) and "refuel" (6), 4 > 5 fails and 5 > 6 fails, so "refuel" is used.
		if (label1.length() > label2.length()) {
			if (label1.length() > sampleLabel.length()) {
				sample_label = label1;
			} else {
				sample_label = sampleLabel;
			}
		} else {
			if (label2.length() > sampleLabel.length()) {
				sample_label = label2;
			} else {
				sample_label = sampleLabel;
			}
		}
		valuePaint.setTextSize(24 * scale);
		// The label is measured at the 12 * scale size from initPaints, and "1888.8" at 24 *
		// scale.
		valueWidth = measureWidth(sample_label, "1888.8", labelPaint,
				valuePaint);
	}
}
