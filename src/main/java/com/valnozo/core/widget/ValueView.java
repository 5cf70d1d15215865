package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * One labelled value of a list row, drawn on the row's canvas: the title (clrText) beside the value
 * (inlineTitle, the default) or above it, the value in clrTime and its units in clrUnit. The type
 * decides the value: 0 a clock time with its date (clrDate), 2 and 6 a distance (mDistance, sUnits),
 * 5 a duration (mTime in ms); other types show the title only. calcGeometry places it and sets
 * rcDataline, the area it covers.
 */
public class ValueView {
	/** Gap between title and value, and around the value; the rows set it from their corner radius. */
	public static int minGap = 4;

	public String strTitle;
	public String strLongestTitle;
	public String sUnits = "";
	public boolean inlineTitle = true;
	public Paint.Align titleAlign = Paint.Align.LEFT;
	public boolean use24 = true;
	public int clrUnit, clrTime, clrText, clrDate;
	public double mDistance = 0;
	public long mTime = 0;
	public final Rect rcDataline = new Rect();

	private final int type;
	private float basicTextSize = 24;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect rcTitle = new Rect();

	public ValueView(String title, int type) {
		this(title, type, 0);
	}

	public ValueView(String title, int type, int style) {
		strTitle = title;
		strLongestTitle = title;
		this.type = type;
	}

	public void setBasicTextSize(float size) {
		basicTextSize = size;
	}

	public float getBasicTextSize() {
		return basicTextSize;
	}

	private float titleSize() {
		return basicTextSize * 0.45f;
	}

	/** One line as high as the value text, the title beside or above it. */
	public void calcGeometry(int width, int left, int top) {
		int height = (int) (basicTextSize * 1.2f) + (inlineTitle ? 0 : (int) titleSize() + minGap);
		calcGeometry(width, height, left, top);
	}

	public void calcGeometry(int width, int height, int left, int top) {
		rcDataline.set(left, top, left + width, top + height);
		paint.setTextSize(titleSize());
		int titleWidth = (int) paint.measureText(strLongestTitle == null ? "" : strLongestTitle);
		if (inlineTitle) {
			rcTitle.set(left, top, left + titleWidth, top + height);
		} else {
			rcTitle.set(left, top, left + width, top + (int) titleSize());
		}
	}

	public void offset(int dx, int dy) {
		rcDataline.offset(dx, dy);
		rcTitle.offset(dx, dy);
	}

	private String value() {
		switch (type) {
			case 0:
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(mTime);
				return use24 ? String.format(Locale.US, "%tR", c) : String.format(Locale.US, "%tl:%tM %tp", c, c, c);
			case 2:
			case 6:
				return String.format(Locale.US, mDistance < 100 ? "%.2f" : "%.1f", mDistance);
			case 5:
				return DateUtils.formatElapsedTime(mTime / 1000);
			default:
				return null;
		}
	}

	public void draw(Canvas canvas) {
		paint.setTextSize(titleSize());
		paint.setColor(clrText);
		paint.setTextAlign(inlineTitle ? Paint.Align.LEFT : titleAlign);
		float titleX = inlineTitle || titleAlign == Paint.Align.LEFT ? rcTitle.left
				: titleAlign == Paint.Align.CENTER ? rcTitle.centerX() : rcTitle.right;
		float baseline = rcDataline.bottom - basicTextSize * 0.2f;
		canvas.drawText(strTitle == null ? "" : strTitle, titleX, inlineTitle ? baseline : rcTitle.bottom, paint);

		String value = value();
		if (value == null) return;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(basicTextSize);
		float x = inlineTitle ? rcTitle.right + minGap : rcDataline.left;
		if (!inlineTitle && titleAlign == Paint.Align.CENTER) {
			x = rcDataline.centerX() - paint.measureText(value) / 2;
		}
		paint.setColor(clrTime);
		canvas.drawText(value, x, baseline, paint);
		x += paint.measureText(value) + minGap / 2f;
		paint.setTextSize(titleSize());
		if (type == 0) {
			paint.setColor(clrDate);
			canvas.drawText(String.format(Locale.getDefault(), "%1$td %1$tb", mTime), x, baseline, paint);
		} else if (sUnits != null && sUnits.length() > 0) {
			paint.setColor(clrUnit);
			canvas.drawText(sUnits, x, baseline, paint);
		}
	}
}
