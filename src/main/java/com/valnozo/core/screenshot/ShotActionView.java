/*
 * A custom-drawn list row that offers delete and export toggles for the screenshot record that
 * ShotStore returns for the row's item index, which is held in a ListSubviewBase2. onMeasure sizes
 * the row through layoutButtons, which places the two button rectangles. onDraw paints the buttons
 * and shading from the record's selected, deleted and exported flags. onTouch hit-tests the same
 * rectangles on ACTION_DOWN, flips the matching flag and dispatches event code 0 for delete or 1
 * for export. Paints, colors, labels and sizes are static, so every instance shares them and the
 * latest reloadSettings call sets them for all rows.
 */
package com.valnozo.core.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.ClockDisplay;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.ListSubview;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.config.ThemeConfig;

// it will listen to click events and notify listeners about item has been clicked

public class ShotActionView extends View implements ListSubview, View.OnTouchListener {

	// static graphic objects
	protected static Paint linePaint = null;	// line painting object
	/**
	 * Shared by all instances; reloadSettings replaces it with the preference color darkened by
	 * 0.2, and onDraw uses it for the border and the exported overlay.
	 */
	protected static int baseColor = ColorDefaults.BASE_UI_COLOR;
	protected static int selectColor = ColorDefaults.SELECT_COLOR;
	protected static Paint textPaint = null;	// text painting object
	protected static Typeface typeface = null;
	/**
	 * Set by updateStyle from the one-pixel dimension; cellSize becomes 7 of these and strokeWidth
	 * is cellSize / 1.5, so a 2-pixel unit gives cellSize 14 and strokeWidth about 9.33.
	 */
	protected static float pixelSize = 1.0f;
	protected static float cellSize = 1.0f;
	protected static float strokeWidth = 1.0f;
	protected static ColorScheme colorHelper = new ColorScheme();

	
	/**
	 * The labels are replaced by string resources in reloadSettings. undoLabel is swapped onto a
	 * button while its flag is set.
	 */
	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String exportLabel = "EXP";

	private long viewId;						// item id;
	protected Context context = null;

	protected boolean hapticEnabled = true;

	private MediaButton deleteButton = null;
	private MediaButton exportButton = null;

	/**
	 * Set only in onMeasure; the height stays 0 until a non-zero width has been measured.
	 */
	int width = 0;
	int height = 0;
	
	Rect deleteRect = new Rect();
	Rect exportRect = new Rect();
	
	// Item event listener
	private ListSubviewBase2 subview = new ListSubviewBase2(this);
	
	/**
	 * The id is kept as viewId and is not the item index, which comes later through setItemIndex.
	 * The static paints must exist before reloadSettings, because updateStyle writes into them;
	 * they are created only while linePaint is still null.
	 */
	public ShotActionView(Context context, int id) {
		super(context);
		
		this.context = context;
		this.viewId = id;
		
		deleteButton = new MediaButton(context, 50, 4);
		exportButton = new MediaButton(context, 50, 4);
		
		if (linePaint == null) {
			linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			typeface = Typeface.create("sans", Typeface.BOLD);
			
			colorHelper.setBaseColor(baseColor);
			colorHelper.setScheme(7);
			colorHelper.setAdjustment(ColorDefaults.BASE_UI_COLOR, ColorDefaults.SELECT_COLOR, 1);
		}
		
		setOnTouchListener(this);
		
		reloadSettings();
	}

	@Override
	public void addListener(ItemEventListener l) {
		subview.addListener(l);
	}
	
	/**
	 * Builds a bar 2*unit + 2*cellSize tall with two 2-unit squares spaced 0.6 unit apart around
	 * the horizontal center. For unit 20, cellSize 7 and maxWidth 300: height 54, center x 150, cy
	 * 27, export (104,7,144,47), delete (156,7,196,47), returns 54. A width of 0 or less returns 0
	 * and leaves the rectangles as they were.
	 */
	protected int layoutButtons(int maxWidth) {
		if (maxWidth <= 0)
			return 0;
		
		float unit = ThemeConfig.getInstance(null).sizeUnit;
		
		float height = 2 * unit + 2 * cellSize;
		int width = maxWidth / 2;
		// vertical center, truncated to whole pixels
		float cy = (int) (height / 2f);
		exportRect.set((int)(width - 2.3 * unit), (int)(cy - unit), (int)(width - 0.3 * unit), (int)(cy + unit));
		deleteRect.set((int)(width + 0.3 * unit), (int)(cy - unit), (int)(width + 2.3 * unit), (int)(cy + unit));
		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		return (int) height;
	}
	
	/**
	 * Clears the view to black and then strokes left and right borders that stop cellSize above
	 * the bottom. The borders are fully opaque when the record is selected and half transparent
	 * (alpha 128) otherwise. setAlpha must follow setColor, because setColor also resets the
	 * alpha.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = baseColor;	
		
		ShotStore.ShotRecord sr = ShotStore.getShot(subview.getItemIndex());
		int alpha = (sr != null  && sr.isSelected()) ? 255 : 128;
		
		linePaint.setShader(null);
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width, height, linePaint);
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setAlpha(alpha);
		
		float y0 = 0;
		float y1 = height - cellSize;

		// grid
		canvas.drawLine(strokeWidth, y0, strokeWidth, y1, linePaint);	// left border
		canvas.drawLine(width - strokeWidth, y0, width - strokeWidth, y1, linePaint);	// right border
	}
	
	// fill original background with shaded color
	protected void fillTextBackground(Canvas canvas, int color) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(color);
		canvas.drawRect(0, 0, width, height, textPaint);
		
	}
	// notify all listeners about some events
	public void notifyChanged(int what, boolean isDeleted, long index) {
		subview.dispatchEvent(what, isDeleted, index);
	}
	
	
	protected void updatePaint(Resources res) {
		colorHelper.setBaseColor(baseColor);

	}

	/**
	 * Recomputes the shared sizes and paint styles from resources. It also sets the global
	 * ClockDisplay.gap to the cell size in whole pixels.
	 */
	protected void updateStyle(Resources res) {
		pixelSize = res.getDimension(DimenIds.one_pixel_real);
		float r = pixelSize;
		pixelSize = r;

		cellSize = 7 * pixelSize;
		strokeWidth = cellSize / (3f / 2.f);

		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(2.f);
		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.90f);
		
		ClockDisplay.gap = (int) cellSize;
	}
	
	public int getItemIndex() {
		return subview.getItemIndex();
	}

	public long getViewId() {
		return viewId;
	}
	
	/**
	 * Haptic feedback fires before the lookup, even when no record exists. The parent is
	 * invalidated so that the whole list redraws, and listeners get code 0 with the new state.
	 */
	protected void toggleDeleted() {
		if (hapticEnabled) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		ShotStore.ShotRecord sr = ShotStore.getShot(subview.getItemIndex());
		if (sr != null) {
			sr.setDeleted(!sr.isDeleted());
			((View) getParent()).invalidate();
			notifyChanged(0, sr.isDeleted(), subview.getItemIndex());
		}
	}
	
	/**
	 * Mirrors toggleDeleted for the exported flag, with event code 1.
	 */
	protected void toggleExported() {
		if (hapticEnabled) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		ShotStore.ShotRecord sr = ShotStore.getShot(subview.getItemIndex());
		if (sr != null) {
			sr.setExported(!sr.isExported());
			((View) getParent()).invalidate();
			notifyChanged(1, sr.isExported(), subview.getItemIndex());
		}
	}
	
	/**
	 * Reads the haptic option and base color on every call, then reloads the labels. baseColor
	 * must be set before updatePaint, which copies it into colorHelper, and before updateStyle
	 * restyles the paints.
	 */
	public void reloadSettings() {
		Resources res = getResources();
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			baseColor = UtilityHelpers.darken(baseColor, 0.2f);
			colorHelper.setBaseColor(baseColor);
		}
		
		deleteLabel = res.getString(ResourceIds.trip_track_delete);
		undoLabel = res.getString(ResourceIds.trip_track_undo);
		
		String kml2Label = res.getString(ResourceIds.trip_track_2_kml);
		String gpx2Label = res.getString(ResourceIds.trip_track_2_gpx);
		String mapLabel = res.getString(ResourceIds.trip_track_map);
		String editLabel = res.getString(ResourceIds.trip_track_edit);
		exportLabel = res.getString(ResourceIds.trip_track_export);
		
		deleteButton.setLabel(deleteLabel);
		exportButton.setLabel(exportLabel);
		
		updatePaint(res);
		updateStyle(res);
	}

	/**
	 * Order matters: buttons for an unflagged selected record are drawn first, then a deleted
	 * (black, alpha 160) or exported (base color, alpha 190, darkened by half) overlay. The undo
	 * button is drawn last so it sits above the overlay. Deleted takes precedence over exported.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		drawBackground(canvas);
		
		int color = baseColor;
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		ShotStore.ShotRecord sr = ShotStore.getShot(subview.getItemIndex());

		if (sr != null) {
			if (sr.isSelected()) {
				
				
				if (TracksListFragment.hasExportMarks()) {
					deleteButton.setPressed(true);
				} else {
					deleteButton.setPressed(false);
				}
				
				if (TracksListFragment.hasDeleteMarks()) {
					exportButton.setPressed(true);
				} else {
					exportButton.setPressed(false);
				}
				
				if (!sr.isDeleted()) {
					deleteButton.setLabel(deleteLabel);
					deleteButton.draw(canvas, colorHelper.colorC, colorHelper.colorC);
				}
				
				if (!sr.isExported()) {
					exportButton.setLabel(exportLabel);
					exportButton.draw(canvas, colorHelper.colorC, colorHelper.colorC);
				}
			}
			
			if (sr.isDeleted()) {
				fillTextBackground(canvas, Color.argb(160, 0, 0, 0));
			} else if (sr.isExported()) {
				int transColor = Color.argb(190, Color.red(color), Color.green(color), Color.blue(color));
				fillTextBackground(canvas, UtilityHelpers.darken(transColor, 0.5f));
			}
			
			if (sr.isSelected()) {
				if (sr.isDeleted()) {
					deleteButton.setLabel(undoLabel);
					deleteButton.draw(canvas, colorHelper.colorC, colorHelper.colorC);
				} else if (sr.isExported()) {
					exportButton.setLabel(undoLabel);
					exportButton.draw(canvas, colorHelper.colorC, colorHelper.colorC);
				}
			}
		}
		
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Layout is recomputed only when a non-zero width differs from the last one; a zero width
	 * keeps the previous size. The requested height is ignored in favour of layoutButtons' result.
	 */
	@Override
	protected void onMeasure(int measureWidth, int measureHeight) {
		// catch changes in layout width
		int newWidth = MeasureSpec.getSize(measureWidth);
		if (newWidth != 0 && newWidth != width) { // width changed
			width = MeasureSpec.getSize(measureWidth);
			height = layoutButtons(width);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Acts only on ACTION_DOWN for a selected record. A deleted record answers only the delete
	 * rectangle, an exported record only the export rectangle, and an unflagged one both, with
	 * delete checked first. Returning false lets other handlers see the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
			
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float x = ev.getX();
			float y = ev.getY();
			ShotStore.ShotRecord sr = ShotStore.getShot(subview.getItemIndex());
			
			if (sr != null && sr.isSelected()) {
				if (sr.isDeleted()) {
					if (deleteRect.contains((int)x, (int)y)) {
						toggleDeleted();
						return true;
					}
				} else if (sr.isExported()) {
					if (exportRect.contains((int)x, (int)y)) {
						toggleExported();
						return true;
					}
				} else {
					if (deleteRect.contains((int)x, (int)y)) {
						toggleDeleted();
						return true;
					}
					if (exportRect.contains((int)x, (int)y)) {
						toggleExported();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void setItemIndex(int itemIndex) {
		subview.setItemIndex(itemIndex);
	}

}
