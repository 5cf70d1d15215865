/*
 * Draws one row of a trip list: a colored header bar with the trip's date and note, four clock
 * fields for distance, duration, begin and end, a frame, and a banner when the trip carries a
 * delete or export mark. Paints, colors, unit labels and sizes are static and shared by all rows.
 * Preference values, colors and dimensions are written only by the row built with id 0, and other
 * rows reuse what it set or the defaults. The constructor loads preferences, and onMeasure lays
 * out the header and fields for the given width. setItemIndex binds the row to a trip from
 * TrackCache, and onDraw reads that trip again to paint it.
 */
package com.valnozo.core.tracks.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.ClockDisplay;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.ListSubview;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;

import java.util.Calendar;

public class TripListView extends View implements ListSubview {
	/**
	 * Marker passed to shouldInit, whose result depends only on viewId and not on which guard is
	 * given.
	 */
	public static class InitGuard {
	}

	/**
	 * Used as the text size of the distance and time fields, while endColumnWidth sizes the begin
	 * and end fields.
	 */
	protected int smallColumnWidth = 72;
	protected float endColumnWidth = 60F;
	protected float bigTextSize = 39F;
	protected float smallTextSize = 28F;
	/**
	 * Set by layoutTexts to the factor the header text was shrunk by, or to 1 when the text fits.
	 */
	protected float textScale = 1.0f;
	/**
	 * Shared by every row and created once, by the first constructor that runs, under lock;
	 * because they are shared, the draw methods set size, color and style before each use.
	 */
	protected static Paint shapePaint;
	protected static Paint textPaint;
	protected Context context = null;
	protected String dateText = "---";
	protected String noteText = "---";
	private final ClockDisplay distanceField = new ClockDisplay("DISTANCE", 6);
	private final ClockDisplay timeField = new ClockDisplay("TIME", 5);
	private final ClockDisplay beginField = new ClockDisplay("BEGIN", 0, 0);
	private final ClockDisplay endField = new ClockDisplay("END", 0, 0);
	/**
	 * Untruncated note; onDraw compares the trip's current note against it to notice edits.
	 */
	private String noteFull = "";
	protected static int textColor = 0xffffffff;
	protected static int dimTextColor = 0xffcccccc;
	protected static int unitColor = 0xffffffff;
	protected static Typeface typeface;
	protected static Object lock = new Object();
	protected static int baseColor = ColorDefaults.BASE_COLOR;
	static int grayColor = ColorDefaults.GRAY_COLOR;
	/**
	 * These stay at 1 px until applyDimensions, run for the id-0 row, replaces them with values
	 * derived from the one-pixel dimension.
	 */
	protected static float pixelSize = 1;
	protected static float margin = pixelSize * 1.0F;
	protected static float strokeWidth = pixelSize * 1.0F;
	protected static int instanceCount;
	protected static int distanceUnitsIndex = 0;
	protected static int speedUnitsIndex = 0;
	protected static boolean use24Clock = true;
	protected static String distanceUnitsLabel = "km";
	/**
	 * Multiplies the trip's total distance; with the default 0.001, a total of 5000 shows as 5.0.
	 */
	protected static double distanceFactor = 0.001;

	protected static String fromLabel = "FROM";
	protected static String toLabel = "TO";
	protected static String distanceLabel = "DISTANCE";
	protected static String timeLabel = "TIME";
	protected static String deleteNote = "This track marked for delete. For undo, press UNDO button.";
	protected static String exportNote = "This track marked for export. For undo, press UNDO button.";

	private Rect textBounds = new Rect();
	private Rect noteBounds = new Rect();
	private Rect barBounds = new Rect();
	private RectF timeBounds = new RectF();

	private long viewId;
	/**
	 * Follows the trip's stored flag and picks full (255) or half (128) alpha for the frame and
	 * the header bar.
	 */
	private boolean selectedFlag = false;
	protected static LinearGradient gradient = null;
	protected static ColorScheme colorHelper = new ColorScheme();
	private ListSubviewBase2 subview;
	
	static InitGuard metricsGuard = new InitGuard();
	static InitGuard gradientGuard = new InitGuard();
	static InitGuard dimensionGuard = new InitGuard();
	static InitGuard preferencesGuard = new InitGuard();

	float contentHeight;
	int viewWidth = 0;
	int viewHeight = 0;

	/**
	 * Creating the row with id 0 resets instanceCount before the increment. loadPreferences runs
	 * last, so the fields already exist when sizes and labels are applied to them.
	 */
	public TripListView(Context context, long track_id) {
		super(context);
		this.subview = new ListSubviewBase2(this);
		this.context = context;

		synchronized (lock) {
			if (shapePaint == null) {
				shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				typeface = Typeface.create("sans", Typeface.BOLD);

				colorHelper.setBaseColor(baseColor);
				colorHelper.setScheme(7);
				colorHelper
						.setAdjustment(ColorDefaults.BASE_COLOR, ColorDefaults.GRAY_COLOR, 1);
			}
		}

		viewId = track_id;

		if (viewId == 0) {
			instanceCount = 0;
		}
		instanceCount++;

		// preset
		Paint.Align align = Paint.Align.CENTER;
		distanceField.alignment = align;
		timeField.alignment = align;

		loadPreferences();
	}

	/**
	 * Only the id-0 row reads the default display's metrics.
	 */
	private void refreshMetrics(Context context) {

		if (!shouldInit(metricsGuard))
			return;

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		d.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
	}

	/**
	 * Keeps the full note and shows at most 25 characters: a 30-character note becomes its first
	 * 22 characters plus "...".
	 */
	private void setNote(String _noteText) {
		this.noteText = new String(_noteText);
		this.noteFull = new String(_noteText);

		if (this.noteText.length() > 25) {
			this.noteText = this.noteText.substring(0, 22) + "...";
		}
	}

	@Override
	public void addListener(ItemEventListener listener) {	
		this.subview.addListener(listener);
	}

	/**
	 * Measures the date at size 39 and the note at 28. If both plus two gaps are wider than the
	 * row, both sizes shrink by listItemWidth / (actualWidth + 2.2 * edgeGap). For a 600 px row, a
	 * 700 px total and a gap of 3, the scale is 600 / 706.6, about 0.85, so the date drops to
	 * about 33. A null date or note is measured as a run of eights, so its box still gets a size.
	 */
	protected void layoutTexts(int listItemWidth, int left, int top,
			int edgeGap) {
		textBounds.set(0, 0, 1, 1);
		textPaint.setTextSize(39F);
		String s = dateText;
		if (s == null)
			s = "888888888888888888888888";

		textPaint.getTextBounds(s, 0, s.length(), textBounds);
		textBounds.offsetTo(0, 0);
		noteBounds.set(0, 0, 1, 1);
		String s1 = noteText;
		if (noteText == null)
			s1 = "888888888888888888888888";

		textPaint.setTextSize(28F);
		textPaint.getTextBounds(s1, 0, s1.length(), noteBounds);
		noteBounds.offsetTo(0, 0);

		int actualWidth = (textBounds.width() + 2 * edgeGap + noteBounds
				.width());
		if (listItemWidth < actualWidth) {
			float scale = listItemWidth / (actualWidth + 2.2F * edgeGap);

			textScale = scale;
			bigTextSize = 39F * scale;
			smallTextSize = 28F * scale;
			textPaint.setTextSize(bigTextSize);
			textPaint.getTextBounds(s, 0, s.length(), textBounds);
		} else {
			textScale = 1;
			bigTextSize = 39F;
			smallTextSize = 28F;
		}
		
		textBounds.offsetTo(edgeGap, edgeGap);
		textPaint.setTextSize(smallTextSize);
		// The note box is always as wide as 25 eights at the small size and starts two gaps to the
		// right of the date, with the date's height, so long and short notes line up alike.
		textPaint.getTextBounds(
				"888888888888888888888888888888888", 0, 25, noteBounds);
		noteBounds.offsetTo(textBounds.right + edgeGap * 2,
				textBounds.top);
		noteBounds.bottom = noteBounds.top + textBounds.height();

		// The bar spans the full row width and ends one gap below the date; all three boxes are
		// then shifted to the row's left and top.
		barBounds.set(0, 0, listItemWidth, (edgeGap + textBounds.bottom));
		barBounds.offset(left, top);
		textBounds.offset(left, top);
		noteBounds.offset(left, top);
	}

	/**
	 * Returns 0 for a width of zero or less. Otherwise the header is laid out first, and the
	 * returned height is the bottom of the end field plus two margins, also kept in contentHeight.
	 */
	protected int calculateGeometry(int viewWidth) {
		Log.d("TripListView2", "calculateGeometry for mTrackId: " + subview.getItemIndex()
				+ ", width: " + viewWidth);
		
		if (viewWidth <= 0)
			return 0;

		float left = margin;
		int listItemWidth = (int) (viewWidth - 2 * margin);
		int listItemHeight = 0;

		int edgeGap = (int) (margin / 2);

		layoutTexts(listItemWidth, (int) left, (int) left, edgeGap);

		listItemHeight = (int) (barBounds.bottom + margin);

		// Splits the row into three columns of hStep; with viewWidth 720 and margin 7,
		// listItemWidth is 706, hStep is about 235.3 and width is about 211.8.
		float hStep = listItemWidth / 3f;
		float width = hStep * 0.9f;

		// begin and end fields share the longer placeholder as their label
		if (beginField.placeholder.length() > endField.placeholder.length())
			endField.label = beginField.label = beginField.placeholder;
		else
			beginField.label = endField.label = endField.placeholder;

		Log.d("TripListView2", "hStep: " + hStep);

		// For the example above, realWidth is (int)(706 - 211.8 + 7) = 501. Begin goes just under
		// the header, and end goes one margin below begin.
		int realWidth = (int) (listItemWidth - width + margin);

		beginField.layout((int) (width - margin / 2),
				realWidth, listItemHeight);

		endField.layout((int) (width - margin / 2),
				realWidth, (int) (beginField.bounds.bottom
						+ margin));

		Log.d("TripListView2", "beginView.basicTextSize: " + beginField.getTextSize());

		// Distance and time are fitted into the first and second columns at the combined height of
		// begin and end, so all four fields fill the same block.
		int commonHeight = endField.bounds.bottom - beginField.bounds.top;

		distanceField.fit((int) (hStep - margin / 2), commonHeight, (int) margin,
				listItemHeight);

		timeField.fit((int) (hStep - margin / 2), commonHeight, (int) (hStep + margin),
				listItemHeight);

		listItemHeight = (int) (endField.bounds.bottom + margin * 2);
		contentHeight = listItemHeight;

		return listItemHeight;
	}

	/**
	 * Clears the whole view to black, then outlines the two rounded top corners, the top edge and
	 * both sides in the base color. The shader is cleared first because updateColors leaves a
	 * gradient on the shared paint, and that gradient would otherwise tint the fill.
	 */
	protected void drawFrame(Canvas canvas) {

		int color;
		int a;

		color = baseColor;
		if (selectedFlag)
			a = 255;
		else
			a = 128;

		shapePaint.setShader(null);
		shapePaint.setColor(0xff000000);
		shapePaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, viewWidth, viewHeight, shapePaint);
		shapePaint.setColor(color);
		shapePaint.setStyle(Paint.Style.STROKE);
		shapePaint.setStrokeWidth(strokeWidth);
		shapePaint.setAlpha(a);

		RectF arcRect = new RectF();
		arcRect.set(strokeWidth, strokeWidth, 2 * margin,
				2 * margin);
		canvas.drawArc(arcRect, 180.0f, 90.0f, false, shapePaint);

		arcRect.offsetTo(viewWidth - 2 * margin, strokeWidth);
		canvas.drawArc(arcRect, 270.0f, 90.0f, false, shapePaint);

		canvas.drawLine(margin + strokeWidth / 2, strokeWidth, viewWidth
				- (margin + strokeWidth / 2), strokeWidth, shapePaint);
		canvas.drawLine(strokeWidth, (margin + strokeWidth / 2), strokeWidth,
				viewHeight, shapePaint);

		canvas.drawLine(viewWidth - strokeWidth,
				(margin + strokeWidth / 2), viewWidth - strokeWidth,
				viewHeight, shapePaint);
	}

	/**
	 * Draws left-aligned at the bottom edge of the note box, with "---" for a null note.
	 */
	protected void drawNote(Canvas canvas) {
		textPaint.setTextSize(smallTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(dimTextColor);
		if (noteText == null) {
			canvas.drawText("---", noteBounds.left, noteBounds.bottom, textPaint);
		} else {
			canvas.drawText(noteText, noteBounds.left, noteBounds.bottom,
					textPaint);
		}
	}

	/**
	 * Covers the whole row with the band color and centers the text, fitted to 90% of the width.
	 * The shadow is removed at the end because the paint is shared, and later text would otherwise
	 * keep it.
	 */
	protected void drawBanner(Canvas canvas, String text, int bandColor) {
		textPaint.setColor(bandColor);
		canvas.drawRect(0, 0, viewWidth, viewHeight, textPaint);

		textPaint.setColor(textColor);
		textPaint.setShadowLayer(bigTextSize / 4, 0, 0, Color.BLACK);
		textPaint.setTextSize(bigTextSize*1.15f);
		textPaint.setTextAlign(Paint.Align.CENTER);

		UtilityHelpers.drawFittedText(canvas, viewWidth / 2, viewHeight / 2,
				(int) (viewWidth * 0.9), text, textPaint);
		textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	public int getItemIndex() {
		return this.subview.getItemIndex();
	}

	public long getViewId() {

		return viewId;
	}

	/**
	 * Fills the header bar at the selection alpha, then writes the date against the left or right
	 * edge of its box depending on align, and finally draws the note.
	 */
	protected void drawLabel(Canvas canvas, Paint.Align align) {

		textPaint.setTextSize(bigTextSize);
		textPaint.setTextAlign(align);

		textPaint.setColor(baseColor);

		int a;
		if (selectedFlag)
			a = 255;
		else
			a = 128;

		textPaint.setAlpha(a);

		canvas.drawRect(barBounds, textPaint);
		textPaint.setColor(textColor);

		if (align == Paint.Align.RIGHT) {
			if (dateText == null) {
				canvas.drawText("---", textBounds.right, textBounds.bottom,
						textPaint);
			} else {
				canvas.drawText(dateText, textBounds.right, textBounds.bottom,
						textPaint);
			}
		} else {
			if (dateText == null) {
				canvas.drawText("---", textBounds.left, textBounds.bottom,
						textPaint);
			} else {
				canvas.drawText(dateText, textBounds.left, textBounds.bottom,
						textPaint);
			}

		}

		drawNote(canvas);
	}

	/**
	 * Only the id-0 row rebuilds the shared gradient, from the base color at the top to black, and
	 * reloads the unit color; every row then copies the unit color into its four fields.
	 */
	protected void updateColors(Resources r) {
		if (shouldInit(gradientGuard)) {
			
			colorHelper.setBaseColor(baseColor);
			gradient = null;
			gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2
					* margin, baseColor, 0xff000000,
					Shader.TileMode.CLAMP);
			shapePaint.setShader(gradient);
	
			new LinearGradient(0, 0, 0, getMeasuredHeight() - 2
					* margin, colorHelper.getColorC(),
					0xff000000, Shader.TileMode.CLAMP);
	
			unitColor = r.getColor(ColorRes.unit_color);
			int timeStopColor = r.getColor(ColorRes.time_stop);
			int timeMovingColor = r.getColor(ColorRes.time_moving);
		}
		
		distanceField.suffixColor = unitColor;
		beginField.suffixColor = unitColor;
		endField.suffixColor = unitColor;
		timeField.suffixColor = unitColor;
	}

	/**
	 * The id-0 row sets the shared margin to 7 one-pixel units and the stroke to two thirds of
	 * that, so a one-pixel dimension of 2 gives a margin of 14 and a stroke of about 9.3. That row
	 * also sets ClockDisplay.gap to the margin. Every row then applies sizes, placeholders, the
	 * unit suffix and the 24-hour choice from the statics.
	 */
	protected void applyDimensions(Resources r) {
		if (shouldInit(dimensionGuard)) {
			pixelSize = r.getDimension(DimenIds.one_pixel_real);
			margin = pixelSize * 7;
			strokeWidth = margin / 1.5F;

			endColumnWidth = 60;
			bigTextSize = 39F;
			smallTextSize = 28F;

			shapePaint.setColor(0xffffffff);
			shapePaint.setStyle(Paint.Style.FILL);
			shapePaint.setStrokeWidth(2);

			if (typeface == null)
				typeface = Typeface.create("sans", Typeface.BOLD);
			textPaint.setTypeface(typeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(0xffcccccc);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextScaleX(0.9F);

			ClockDisplay.gap = (int) margin;
		}

		distanceField.setTextSize(smallColumnWidth);
		timeField.setTextSize(smallColumnWidth);
		beginField.setTextSize(endColumnWidth);
		endField.setTextSize(endColumnWidth);
		distanceField.suffix = distanceUnitsLabel;
		distanceField.placeholder = distanceLabel;
		distanceField.stacked = false;

		beginField.placeholder = fromLabel;
		beginField.use24Hour = use24Clock;

		endField.placeholder = toLabel;
		endField.use24Hour = use24Clock;

		timeField.placeholder = timeLabel;
		timeField.stacked = false;
	}

	/**
	 * True only for the row with id 0.
	 */
	boolean shouldInit(InitGuard g) {
		boolean shouldInit = false;
		synchronized (this) {
			if (this.viewId == 0) {
				shouldInit = true;
			}
		}
		return shouldInit;
	}

	/**
	 * Stored unit values are parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException. Distance units 1 and 2 use miles labels with 0.000621, and 3 uses the
	 * naval label with 0.00054. Any other value, including 0, falls back to km and 0.001, and the
	 * default stored value is "1".
	 */
	public void loadPreferences() {
		Resources r = getResources();

		if (shouldInit(preferencesGuard)) {
			final SharedPreferences prefs = ProfileManager
					.getCurrentSharedPreferences(context);
			if (prefs != null) {
				boolean UI_haptic_feedback = prefs.getBoolean(
						"PREF_HAPTIC_FEEDBACK", true);
			}

			final SharedPreferences prefs2 = ProfileManager
					.getCurrentSharedPreferences(context);
			if (prefs2 != null) {
				int coor_format = Integer.parseInt(prefs2.getString(
						"PREF_COORDINATES_FORMAT", "0"));

				distanceUnitsIndex = Integer.parseInt(prefs2.getString(
						"PREF_DISTANCE_UNITS", "1"));

				switch (distanceUnitsIndex) {
				case 1:
					distanceUnitsLabel = r
							.getString(ResourceIds.dist_units_miles_f);
					distanceFactor = 0.000621;
					break; // mi
				case 2:
					distanceUnitsLabel = r
							.getString(ResourceIds.dist_units_miles_y);
					distanceFactor = 0.000621;
					break; // mi
				case 3:
					distanceUnitsLabel = r
							.getString(ResourceIds.dist_units_naval);
					distanceFactor = 0.00054;
					break;
				default:
					distanceUnitsLabel = r
							.getString(ResourceIds.dist_units_km);
					distanceFactor = 0.001;
					break; // km
				}

				speedUnitsIndex = Integer.parseInt(prefs2.getString(
						"PREF_SPEED_UNITS", "1"));
				String speedUnitsLabel;
				
				switch (speedUnitsIndex) {
				case 1:
					speedUnitsLabel = r.getString(ResourceIds.speed_units_ml);
					break; // mi
				case 2:
					speedUnitsLabel = r.getString(ResourceIds.speed_units_knots);
					break;

				default:
					speedUnitsLabel = r.getString(ResourceIds.speed_units_km);
					break; // kmh
				}

				baseColor = prefs2.getInt("PREF_BASE_UI_COLOR",
						ColorDefaults.BASE_COLOR);
				// The chosen base color is darkened by 0.2 before it is used for frames, bars and
				// banners.
				baseColor = UtilityHelpers.darken(baseColor, 0.2f);

				colorHelper.setBaseColor(baseColor);
				use24Clock = prefs2.getBoolean("PREF_24_CLOCK", false);

			}

			fromLabel = r.getString(ResourceIds.trip_from);
			toLabel = r.getString(ResourceIds.trip_to);
			distanceLabel = r.getString(ResourceIds.trip_dist_long);
			timeLabel = r.getString(ResourceIds.trip_location_time);
			String locationLabel = r.getString(ResourceIds.trip_location_loc);
			
			deleteNote = r.getString(ResourceIds.trip_track_delete_track);
			exportNote = r.getString(ResourceIds.trip_track_export_track);
		}
		
		// Colors and dimensions are applied on every call, so rows other than id 0 still copy the
		// shared values into their own fields.
		updateColors(r);
		applyDimensions(r);
	}

	/**
	 * Leaves the fields as they were when TrackCache has no trip at this row's index.
	 */
	protected void loadTrackData() {
		final DbTrip track = TrackCache.getTrack(subview.getItemIndex());
		if (track != null) {
			distanceField.value = (track.getTotalDist() * distanceFactor);
			timeField.timeMillis = track.getTotalTime();
			beginField.timeMillis = track.getBeginTime();
			endField.timeMillis = track.getEndTime();
		}
	}

	/**
	 * Draws nothing when the trip is missing. The trip is fetched on every draw, so changes to its
	 * stored flag, marks and note show without rebinding. A changed note re-runs layoutTexts with
	 * the same arguments that calculateGeometry uses.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		final DbTrip track = TrackCache.getTrack(subview.getItemIndex());
		if (track != null) {

			{
				selectedFlag = track.isStored();
				if (!track.getNote().contentEquals(noteFull)) {
					setNote(track.getNote());
					layoutTexts((int) (viewWidth - 2 * margin), (int) margin,
							(int) margin, (int) (margin / 2));
				}
			}

			drawFrame(canvas);
			drawLabel(canvas, Paint.Align.LEFT);

			textPaint.setColor(0xffcccccc);
			textPaint.setTextAlign(Paint.Align.RIGHT);

			if (track != null) {
				loadTrackData();

				int primary = textColor;
				int secondary = dimTextColor;
				long startTime = track.getBeginTime();
				long endTime = track.getEndTime();
				// A begin or end time of zero or less is replaced by the current time, so an
				// unfinished trip is compared with today.
				if (startTime <= 0)
					startTime = System.currentTimeMillis();
				if (endTime <= 0)
					endTime = System.currentTimeMillis();

				Calendar beginCalendar = UtilityHelpers
						.getUtcCalendar(startTime);
				Calendar endCalendar = UtilityHelpers.getUtcCalendar(endTime);

				// When begin and end fall on different UTC days, the bright and dim colors swap
				// between the time and weekday parts.
				if ((beginCalendar.get(Calendar.YEAR) != endCalendar
						.get(Calendar.YEAR))
						|| (beginCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar
								.get(Calendar.DAY_OF_YEAR))) {
					secondary = textColor;
					primary = dimTextColor;
				}

				distanceField.timeColor = primary;
				beginField.timeColor = primary;
				endField.timeColor = primary;
				timeField.timeColor = primary;

				distanceField.integerColor = textColor;
				beginField.integerColor = textColor;
				endField.integerColor = textColor;
				timeField.integerColor = textColor;

				distanceField.weekdayColor = secondary;
				beginField.weekdayColor = secondary;
				endField.weekdayColor = secondary;
				timeField.weekdayColor = secondary;

				distanceField.draw(canvas);
				beginField.draw(canvas);
				endField.draw(canvas);
				timeField.draw(canvas);

				// The delete mark wins over the export mark; the export band is the base color at
				// alpha 190, darkened by half.
				if (track.locked) {
					drawBanner(canvas, deleteNote,
							Color.argb(160, 0, 0, 0));
				} else if (track.selected) {
					drawBanner(canvas, exportNote,
							UtilityHelpers.darken(Color.argb(190, Color.red(baseColor),
									Color.green(baseColor), Color.blue(baseColor)), 0.5f));
				}
			}
		}
	}

	// the width comes from the parent, the height from the computed layout
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Log.d("TripListView2", "onMeasure for mTrackId: "
				+ subview.getItemIndex());

		int w = MeasureSpec.getSize(widthMeasureSpec);
		if (w != 0) {
			// Geometry is redone only when a nonzero width differs from the last one; otherwise
			// the previous size is reported again.
			if (w != viewWidth) {
				viewWidth = MeasureSpec.getSize(widthMeasureSpec);
				refreshMetrics(context);
				int viewHeight = calculateGeometry(viewWidth);
				this.viewHeight = viewHeight;
				updateColors(getResources());
			}
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Binds the row to a position in TrackCache and builds the header date from the begin time in
	 * UTC: the medium date, a comma, then the full weekday name. It then asks for a redraw.
	 */
	@Override
	public void setItemIndex(int itemIndex) {
		this.subview.setItemIndex(itemIndex);
		final DbTrip track = TrackCache.getTrack(itemIndex);
		if (track != null) {
			Calendar cal = UtilityHelpers.getUtcCalendar(track.getBeginTime());
			this.dateText = DateFormat.getMediumDateFormat(context).format(
					cal.getTime()) + ", " + String.format("%tA", cal);
			setNote(track.getNote());

			loadTrackData();
		}
		invalidate();

	}

	/**
	 * The drawn highlight follows the trip's stored flag rather than this selected state, so this
	 * call only requests a redraw.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		invalidate();
	}

	@Override
	public View getView() {
		return this;
	}
}
