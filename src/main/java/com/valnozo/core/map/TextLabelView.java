/*
 * Covers its whole area with half-transparent black and writes each stored label's text in white,
 * centred in the label's rectangle and fitted to its width by UtilityHelpers.drawFittedText.
 * Labels persist until clearLabels. Neither adding nor clearing invalidates the view, so callers
 * must request a redraw.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valnozo.lib.UtilityHelpers;

import java.util.ArrayList;

/**
 * Dimmed overlay that draws text labels centered in their rectangles.
 */
public class TextLabelView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Label> labels = new ArrayList<Label>();

	public TextLabelView(Context context) {
		super(context);
	}

	public void clearLabels() {
		labels.clear();
	}

	public void addLabel(Rect zoneRect, String zoneText) {
		Label l = new Label(zoneRect, zoneText);
		labels.add(l);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Text size is 5% of the smaller side, e.g. 54 pixels on a 1080x1920 view.
		float fontSize = 0.05f * Math.min(getMeasuredWidth(), getMeasuredHeight());
		canvas.drawColor(Color.argb(128, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAlpha(0xff);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(fontSize);

		for (Label l : labels) {
			// Rectangles no wider than 50 or no taller than 20 pixels are skipped, so a 60x20 zone
			// shows no text.
			if (l.bounds.width() > 50 && l.bounds.height() > 20) {
				UtilityHelpers.drawFittedText(canvas, l.bounds.centerX(), l.bounds.centerY(), l.bounds.width(), l.text, paint);
			}
		}
		super.onDraw(canvas);
	}

	private class Label {

		public final Rect bounds = new Rect();
		public final String text;

		public Label(Rect rect, String text) {
			// Copies the coordinates, so the caller may reuse or change its Rect afterwards.
			bounds.set(rect);
			this.text = text;
		}

	}

}
