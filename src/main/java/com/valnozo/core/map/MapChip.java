/*
 * A TextView that draws a glyph from a given font at its left and shows a title and a note as its
 * text. Every size comes from one 16 dp unit set in the constructor. setTitle and setNote both
 * rebuild the text through showText, and touch events go straight to the listener with the view
 * id.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Rounded label over the map: an icon-font glyph at the left, a title and a note under it. It
 * reports press and release to its listener, passing its view id.
 */
public class MapChip extends TextView {

	public interface ClickListener {
		void onChipClicked(int id);

		void onChipReleased(int id);
	}

	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 16 dp in pixels. It sets the corner radius, padding, glyph size and glyph position.
	 */
	private final int unit;
	private String title = "";
	private String note = "";
	private String icon = "";
	private ClickListener listener = null;

	public MapChip(Context context) {
		super(context);
		unit = (int) (16 * getResources().getDisplayMetrics().density);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.argb(200, 0, 0, 0));
		background.setCornerRadius(unit);
		setBackground(background);
		setTextColor(Color.WHITE);
		// Three units of left padding leave room for the glyph, which is centred at 1.6 units in
		// onDraw.
		setPadding(unit * 3, unit / 2, unit, unit / 2);
		iconPaint.setColor(Color.WHITE);
		iconPaint.setTextSize(unit * 1.6f);
		iconPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void showText() {
		// Two lines when both parts are set. If either is empty only the other shows, and both
		// empty gives empty text.
		setText(note.isEmpty() ? title : title.isEmpty() ? note : title + "\n" + note);
	}

	public void setTitle(String title) {
		this.title = title;
		showText();
	}

	public void setNote(String note) {
		this.note = note;
		showText();
	}

	/**
	 * The glyph is a text string drawn with the given typeface, not an image.
	 */
	public void setIconFont(Typeface font, String glyph) {
		iconPaint.setTypeface(font);
		icon = glyph;
		invalidate();
	}

	public void setClickListener(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after the text, with the baseline 0.55 units below the vertical centre.
		canvas.drawText(icon, unit * 1.6f, getHeight() / 2f + unit * 0.55f, iconPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the event is not consumed, and TextView's own touch handling is
		// skipped as well.
		if (listener == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			listener.onChipClicked(getId());
		else if (event.getAction() == MotionEvent.ACTION_UP)
			listener.onChipReleased(getId());
		// Once a listener is set, every event is consumed, including move and cancel. A cancelled
		// touch sends no release.
		return true;
	}
}
