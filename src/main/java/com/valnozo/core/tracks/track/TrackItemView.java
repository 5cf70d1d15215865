/*
 * Draws one row of a track list. Each row is a framed card: a header holds the track name and
 * start date, and below it sit distance, duration, begin time and end time fields. The values come
 * from the track that TrackStore returns for the row's item index. The list assigns that index
 * through setItemIndex, which sets the title, the detail date and the field values. onMeasure lays
 * out the header and fields for the given width and fixes the height; onDraw re-reads the track
 * and paints the frame, header, fields and an optional delete or export overlay. Paints, colors,
 * unit labels and sizes are static fields shared by all rows, and only a view created with id 0
 * sets them up from preferences and resources.
 */
package com.valnozo.core.tracks.track;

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
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.util.Calendar;

public class TrackItemView extends View implements ListSubview {
	
	/**
	 * Empty marker type; its instances are passed to shouldInit to tag which one-time setup block
	 * is asking.
	 */
	public static class InitFlag {};
	
	protected static int	textColor = Color.WHITE;
	protected static int	dimTextColor = Color.LTGRAY;
	protected static int	unitColor = Color.WHITE;
	protected static int	baseColor = ColorDefaults.DEFAULT_BASE_COLOR;
	/**
	 * pixelSize, scale and strokeWidth are recomputed together in updateDimens: scale is seven
	 * device pixels and strokeWidth is two thirds of scale. Almost every spacing in the layout and
	 * frame derives from scale.
	 */
	protected static float 	pixelSize = 1;
	protected static float	scale = pixelSize;
	protected static float	strokeWidth = pixelSize;
	
	protected static int distanceUnits = 0;		// index of m/km/miles/yd/etc... 0-metric
	protected static int speedUnits	= 0;
	
	protected static boolean use24Clock = true;
	protected static String distanceUnitLabel = "km";
	/**
	 * Multiplies the track's stored distance to get the displayed value. loadPreferences sets it
	 * to match distanceUnitLabel, so the two must always be changed together.
	 */
	protected static double  distanceFactor = 0.001;
	protected static String fromLabel = "FROM";
	protected static String toLabel = "TO";
	protected static String distanceLabel = "DISTANCE";
	protected static String timeLabel = "TIME";
	protected static String deleteMessage = "This track marked for delete. For undo, press UNDO button.";
	protected static String exportMessage = "This track marked for export. For undo, press UNDO button.";

	
	/**
	 * Text size used for the distance and time fields; the date fields use columnWidth instead.
	 */
	protected int rowHeight = 72;
	protected float columnWidth = 60;
	protected float mainTextSize = 39;
	protected float smallTextSize = 28;
	
	/**
	 * Ratio by which layoutTexts shrank the header text to fit the row, or 1 when no shrinking was
	 * needed.
	 */
	protected float scaleFactor = 1;
	
	protected static Typeface		typeface;
	
	/**
	 * Both paints are shared by every row and created once under sLock. Each draw method must
	 * therefore set its own size, color, alignment and shadow rather than relying on what a
	 * previous call left behind.
	 */
	protected static Paint borderPaint = null;
	protected static Paint textPaint = null;
	
	/**
	 * Counts views created since the last view with id 0, because the constructor resets it
	 * whenever viewId is 0.
	 */
	protected static int instanceCount = 0;
	
	static InitFlag sizeInitFlag = new InitFlag();
	static InitFlag colorInitFlag = new InitFlag();
	static InitFlag dimenInitFlag = new InitFlag();
	static InitFlag prefInitFlag = new InitFlag();
	
	protected Context	context = null;
	/**
	 * titleText is the possibly shortened text drawn in the header. lastTitle, below, keeps the
	 * full track name so onDraw can detect a rename.
	 */
	protected String	titleText = "---";
	protected String	detailText = "---";
	
	protected static Object sLock = new Object();
	
	private final ClockDisplay distanceField = new ClockDisplay("DISTANCE", 6);
	private final ClockDisplay timeField = new ClockDisplay("TIME", 5);
	private final ClockDisplay beginField = new ClockDisplay("BEGIN", 0, 0);
	private final ClockDisplay endField = new ClockDisplay("END", 0, 0);

	private String lastTitle = "";
	/**
	 * Header rectangles in view coordinates, produced by layoutTexts. Text is drawn with its
	 * baseline on their bottom edge.
	 */
	private Rect mainBounds = new Rect();
	private Rect subBounds = new Rect();
	private Rect headerRect = new Rect();
	private boolean selected = false;
	
	int viewWidth = 0;
	int viewHeight = 0;
	
	protected static LinearGradient gradient = null;
	
	protected static ColorScheme colorScheme = new ColorScheme();
	float contentHeight;
	
	/**
	 * Delegate that stores this row's list index and the registered item listeners.
	 */
	private ListSubviewBase2 listItem = new ListSubviewBase2(this);
	private long viewId;
	
	/**
	 * Constructor. Get all preferences, resources and other stuff.
	 * 
	 * @param context - application context.
	 * @param viewId - creation index of this view.
	 */
	public TrackItemView(Context context, long viewId) {
		super(context);
		
		this.context = context;
		
		// The null check on borderPaint makes only the first constructor to arrive create the
		// shared paints and typeface; the lock keeps two views from creating them at once.
		synchronized (sLock) {
			if (borderPaint == null) {
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				typeface = Typeface.create("sans", Typeface.BOLD);
				
				colorScheme.setBaseColor(baseColor);
				colorScheme.setScheme(7);
				colorScheme.setAdjustment(ColorDefaults.DEFAULT_BASE_COLOR, ColorDefaults.DEFAULT_SECONDARY_COLOR, 1);
			}
		}

		this.viewId = viewId;
		// An id of 0 marks the start of a new set of rows, so the count restarts before it is
		// incremented.
		if (viewId == 0)
			instanceCount = 0;
		++instanceCount;

		final Paint.Align textAlign = Paint.Align.CENTER;
		distanceField.alignment = textAlign;
		timeField.alignment = textAlign;
		// Must run after the fields above are set up, because loadPreferences ends by pushing
		// colors, text sizes and labels into the four fields.
		loadPreferences();
	}
	
	private void readScreenSize(Context context) {
		if (!shouldInit(sizeInitFlag)) {
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
	}
	
	/**
	 * Keeps the full name in lastTitle and caps the displayed title at 25 characters. For example,
	 * a 30-character name becomes its first 22 characters plus "...".
	 */
	private void setTitle(String title) {
		titleText = new String(title);
		lastTitle = new String(title);

		if (titleText.length() > 25) {
			titleText = titleText.substring(0, 22);
			titleText += "...";
		}
	}

	@Override
	public void addListener(ItemEventListener listener) {
		listItem.addListener(listener);
	}
	
	/**
	 * Computes the header layout: the title on the left, the detail date to its right and a header
	 * bar spanning textAreaWidth. The detail width is estimated from a fixed run of digits rather
	 * than the real date text. If title plus detail do not fit, both text sizes shrink by one
	 * factor. Example: width 600, title 400, detail 300, spacing 3 gives requested 706 and factor
	 * 600/712.6 ≈ 0.842, so the sizes become about 32.8 and 23.6. All rectangles are first built
	 * from origin 0,0 and then shifted by left and top.
	 */
	protected void layoutTexts(int textAreaWidth, int left, int top, int spacing) {

		mainBounds.set(0, 0, 1, 1);
		textPaint.setTextSize(39);
		String mainString = titleText;
		// A null title is measured with a fixed sample string so the header still gets a usable
		// height.
		if (mainString == null) {
			mainString = "8888-88-88-888888";
		}
		textPaint.getTextBounds(mainString, 0, mainString.length(), mainBounds);
		mainBounds.offsetTo(0, 0);
		subBounds.set(0, 0, 1, 1);
		textPaint.setTextSize(smallTextSize);
		textPaint.getTextBounds("888888888888888888888888", 0, 24, subBounds);
		subBounds.offsetTo(0, 0);
		float textRequested = mainBounds.width() + 2*spacing + subBounds.width();
		if (textAreaWidth < textRequested) {
			scaleFactor = (float)textAreaWidth / (textRequested + 2.2f*spacing);
			mainTextSize = 39 * scaleFactor;
			smallTextSize = scaleFactor * 28;
			textPaint.setTextSize(mainTextSize);
			textPaint.getTextBounds(mainString, 0, mainString.length(), mainBounds);
		} else {
			scaleFactor = 1;
			mainTextSize = 39;
			smallTextSize = 28;
		}

		// The title is placed one spacing in from the corner before the detail text is positioned
		// relative to its right edge.
		mainBounds.offsetTo(spacing, spacing);
		
		textPaint.setTextSize(smallTextSize);
		textPaint.getTextBounds("888888888888888888888888888888888", 0, 25, subBounds);
		subBounds.offsetTo(mainBounds.right + 2*spacing, mainBounds.top);
		// The detail box is forced to the title's height, so both texts share the same baseline.
		subBounds.bottom = subBounds.top  + mainBounds.height();
		headerRect.set(0,  0, textAreaWidth, mainBounds.bottom + spacing);
		headerRect.offset(left, top);
		mainBounds.offset(left, top);
		subBounds.offset(left, top);
	}
	
	/**
	 * Layout elements inside this view
	 * 
	 * @param layoutWidth - full width of the view
	 * @return height of the laid out content
	 */
	protected int layoutContent(int layoutWidth) {
		// Nothing to lay out before a real width is known; the caller then gets height 0.
		if (layoutWidth <= 0)
			return 0;
		
		int frameSpacing = (int) scale;
		int internalWidth = (int)(layoutWidth - 2*scale);
		layoutTexts(internalWidth, frameSpacing, frameSpacing, (int)(scale/2.0f));
		
		// Both date fields get the same label, the longer of the two placeholders, so they lay out
		// to the same size. Equal lengths pick the end field's placeholder.
		if (beginField.placeholder.length() > endField.placeholder.length()) {
			beginField.label = beginField.placeholder;
			endField.label = beginField.label;
		} else {
			beginField.label = endField.placeholder;
			endField.label = beginField.label;
		}
		
		// date fields take the right part, distance and time share the left two thirds
		float columnThird = internalWidth / 3.0f;
		float dateFieldWidth = 0.9f * columnThird;
		// Example with width 720 and scale 7: the inner width is 706, a third is 235.33 and the
		// date width is 211.8. The date column therefore starts at int(706 − 211.8 + 7) = 501,
		// flush with the right edge.
		int dateFieldLeft = (int)(internalWidth - dateFieldWidth + scale);
		int fieldsTop = (int)(headerRect.bottom + scale);
		int dateFieldInnerWidth = (int)(dateFieldWidth - scale/2.0f);
		beginField.layout(dateFieldInnerWidth, dateFieldLeft, fieldsTop);
		endField.layout(dateFieldInnerWidth, dateFieldLeft, (int)(beginField.bounds.bottom + scale));
		
		// The distance and time fields are stretched to the combined height of the two stacked
		// date fields, so all three columns end level.
		int distanceFieldHeight = endField.bounds.bottom - beginField.bounds.top;
		int distanceFieldWidth = (int)(columnThird - scale/2.0f);
		distanceField.fit(distanceFieldWidth, distanceFieldHeight, (int) scale, fieldsTop);
		timeField.fit(distanceFieldWidth, distanceFieldHeight, (int)(scale + columnThird), fieldsTop);
		// Two scale units of margin below the end field form the bottom of the row.
		contentHeight = (int)(endField.bounds.bottom + 2.0f*scale);
		return (int) contentHeight;
	}
	
	/**
	 * Draw border frame around this view
	 * 
	 * @param canvas
	 */
	protected void drawFrame(Canvas canvas) {
		// Paints the row background black, then outlines the top edge with two rounded corners and
		// the left and right sides down to the full height; no bottom edge is drawn. A selected
		// track gets a fully opaque outline, others a half-transparent one.
		int color = baseColor;
		int alpha = selected ? 255 : 128;

		// The shader is cleared so the background fill is plain black whatever shader the shared
		// paint carried.
		borderPaint.setShader(null);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, viewWidth, viewHeight, borderPaint);
		
		borderPaint.setColor(color);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(strokeWidth );
		borderPaint.setAlpha(alpha);
		RectF drawRect = new RectF();
		
		drawRect.set(strokeWidth, strokeWidth, 2*scale, 2*scale);
		canvas.drawArc(drawRect, 180, 90, false, borderPaint);
		drawRect.offsetTo(viewWidth - 2*scale, strokeWidth);
		canvas.drawArc(drawRect, 270, 90, false, borderPaint);
		canvas.drawLine(scale + strokeWidth/2.0f, strokeWidth, viewWidth - (scale + strokeWidth/2.0f), strokeWidth, borderPaint);
		canvas.drawLine( strokeWidth, scale + strokeWidth/2.0f, strokeWidth, viewHeight, borderPaint);
		canvas.drawLine(viewWidth - strokeWidth, scale + strokeWidth/2.0f, viewWidth - strokeWidth, viewHeight, borderPaint);
		
	}
	
	/**
	 * Draws the detail date left-aligned at the detail box, using the small text size and dim
	 * color; a null detail shows "---".
	 */
	protected void drawDetailText(Canvas canvas) {
		textPaint.setTextSize(smallTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(dimTextColor);
		if (detailText == null) {
			canvas.drawText("---", subBounds.left, subBounds.bottom, textPaint);
		} else {
			canvas.drawText(detailText, subBounds.left, subBounds.bottom, textPaint);
		}
	}
	
	/**
	 * Covers the whole row with overlayColor, then writes message centered in large shadowed text
	 * that UtilityHelpers.drawFittedText fits to 90% of the width. The fill uses textPaint, whose
	 * style updateDimens set to FILL.
	 */
	protected void drawOverlay(Canvas canvas, String message, int overlayColor) {
		textPaint.setColor(overlayColor);
		canvas.drawRect(0, 0, viewWidth, viewHeight, textPaint);
		textPaint.setColor(textColor);
		textPaint.setShadowLayer(mainTextSize/4.0f, 0, 0, Color.BLACK);
		textPaint.setTextSize(1.15f*mainTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		UtilityHelpers.drawFittedText(canvas, viewWidth/2, viewHeight/2, (int)(0.90*viewWidth), message, textPaint);
		// The shadow is removed again because textPaint is shared and later text must not inherit
		// it.
		textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
	}
	
	/* Returns the logical index of this view in the list container. */
	public int getItemIndex() {
		return listItem.getItemIndex();
	}
	
	/* Returns the id this view was created with. */
	public long getViewId() {
		return viewId;
	}
	
	/**
	 * Fills the header bar with the base color, opaque when selected and half transparent
	 * otherwise. It then draws the title anchored at the right or left edge of its box to match
	 * align, followed by the detail text.
	 */
	protected void drawHeader(Canvas canvas, Paint.Align align) {
		
		textPaint.setTextSize(mainTextSize);
		textPaint.setTextAlign(align);

		// Draw header info
		textPaint.setColor(baseColor);
		int alpha = selected ? 255 : 128;
		textPaint.setAlpha(alpha);
		canvas.drawRect(headerRect, textPaint);
		
		// setColor also replaces the alpha, so the title is drawn at full opacity after the
		// translucent bar.
		textPaint.setColor(textColor);
		if (align == Paint.Align.RIGHT) {
			if (titleText == null) {
				canvas.drawText("---", mainBounds.right, mainBounds.bottom, textPaint);
			} else {
				canvas.drawText(titleText, mainBounds.right, mainBounds.bottom, textPaint);
			}
		} else {
			if (titleText == null) {
				canvas.drawText("---", mainBounds.left, mainBounds.bottom, textPaint);
			} else {
				canvas.drawText(titleText, mainBounds.left, mainBounds.bottom, textPaint);
			}
		}
		drawDetailText(canvas);
	}
	
	

	/**
	 * Update colors from current resource value
	 * 
	 */
	protected void updateColors(Resources res) {
		
		// Only the setup view recomputes the shared gradient and unit color. The per-view step
		// below still copies unitColor into this row's fields.
		if (shouldInit(colorInitFlag)) {

			colorScheme.setBaseColor(baseColor);

			gradient = null;
			gradient = new LinearGradient(0, 0, 0, this.getMeasuredHeight()- 2.0f*scale, baseColor, Color.BLACK, Shader.TileMode.CLAMP);
			borderPaint.setShader(gradient);
			
			new LinearGradient(0, 0, 0, this.getMeasuredHeight()- 2.0f*scale, colorScheme.getColorC(), Color.BLACK, Shader.TileMode.CLAMP);

			unitColor = res.getColor(ColorRes.unit_color);
			res.getColor(ColorRes.time_stop);
			res.getColor(ColorRes.time_moving);
		}
		
		distanceField.suffixColor = unitColor;
		beginField.suffixColor = unitColor;
		endField.suffixColor = unitColor;
		timeField.suffixColor = unitColor;
	}

	/**
	 * Update dimensions from current resource value
	 * 
	 */
	protected void updateDimens(Resources res) {
		// The shared pixel scale, stroke width, paint styles and ClockDisplay.gap are set only by
		// the setup view. Example: a one-pixel dimension of 1.5 gives scale 10.5 and strokeWidth
		// 7.
		if (shouldInit(dimenInitFlag)) {

			pixelSize = res.getDimension(DimenIds.one_pixel_real);
			scale = 7 * pixelSize;
			strokeWidth = scale / 1.5f;
			
			columnWidth = 60;
			mainTextSize = 39;
			smallTextSize = 28;
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.FILL);
			borderPaint.setStrokeWidth(2);
			if (typeface == null)
				typeface = Typeface.create("sans", Typeface.BOLD);
			textPaint.setTypeface(typeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextScaleX(0.9f);
			
			ClockDisplay.gap = (int) scale;
		}
		
		// These assignments run for every view, so each row's fields get the shared labels, unit
		// suffix and clock mode. loadPreferences must have loaded those values before this point.
		distanceField.setTextSize(rowHeight);
		timeField.setTextSize(rowHeight);
		beginField.setTextSize(columnWidth);
		endField.setTextSize(columnWidth);

		distanceField.suffix = distanceUnitLabel;
		distanceField.placeholder = distanceLabel;
		distanceField.stacked = false;
		beginField.placeholder = fromLabel;
		beginField.use24Hour = use24Clock;
		endField.placeholder = toLabel;
		endField.use24Hour = use24Clock;
		timeField.placeholder = TrackItemView.timeLabel;
		timeField.stacked = false;
	}
	
	// Shared static state is initialized only by the first created view.
	boolean shouldInit(InitFlag statFlag) {
		synchronized (this) {
			return viewId == 0;
		}
	}

	/**
	 * Read all app preferences (one-time operation)
	 * 
	 */
	public void loadPreferences() {

		// For the setup view, reads unit, color and clock preferences and the label strings into
		// the shared static fields. Every view then applies colors and dimensions through
		// updateColors and updateDimens, in that order.
		Resources res = getResources();
		
		if (shouldInit(prefInitFlag)) {
			boolean hapticFeedback = true;
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (null != prefs) {
				hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}
		
			prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (prefs != null) {

				int coordFormat = Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));	// coordinate
																							// format
				
				distanceUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1")); // miles-feet/miles-yards/naval/metric
				switch (distanceUnits) {
				case 1: {
					distanceUnitLabel = res.getString(ResourceIds.dist_units_miles_f);
					// The factors match metres to miles (0.000621), nautical miles (0.00054) and
					// kilometres (0.001). For example, 5000 stored becomes 3.105 in either mile
					// mode.
					distanceFactor = 0.000621;
					break;
				}
				case 2: {
					distanceUnitLabel = res.getString(ResourceIds.dist_units_miles_y);
					distanceFactor = 0.000621;
					break;
				}
				case 3: {
					distanceUnitLabel = res.getString(ResourceIds.dist_units_naval);
					distanceFactor = 0.00054;
					break;
				}
				case 0:
				default:
					distanceUnitLabel = res.getString(ResourceIds.dist_units_km);
					distanceFactor = 0.001;
				}

				speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1")); // kmph/mph/knots
				String speedUnitsLabel;
				switch (speedUnits) {
				case 1:
					speedUnitsLabel = res.getString(ResourceIds.speed_units_ml);
					break;
				case 2:
					speedUnitsLabel = res.getString(ResourceIds.speed_units_knots);
					break;
				default:
					speedUnitsLabel = res.getString(ResourceIds.speed_units_km);
				}

				int baseUIColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_BASE_COLOR);
				// The chosen UI color is darkened by 0.2 before it becomes the base color for
				// frames, header bars and the color scheme.
				baseUIColor = UtilityHelpers.darken(baseUIColor, 0.2f);
				baseColor = baseUIColor;
				colorScheme.setBaseColor(baseUIColor);
				
				use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);
			}
			
			// Labels and overlay messages are loaded even when no preferences exist.
			fromLabel = res.getString(ResourceIds.trip_from);
			toLabel = res.getString(ResourceIds.trip_to);
			distanceLabel = res.getString(ResourceIds.trip_dist_long);
			timeLabel = res.getString(ResourceIds.trip_location_time);
			String speedLabel = res.getString(ResourceIds.trip_location_loc);
			deleteMessage = res.getString(ResourceIds.trip_track_delete_track);
			exportMessage = res.getString(ResourceIds.trip_track_export_track);
		}
		updateColors(res);
		updateDimens(res);
	}
	
	/**
	 * Copies the current track's converted distance, duration, start time and end time into the
	 * fields. If there is no track or no stats, the fields keep their earlier values.
	 */
	protected void loadStats() {
		Track trk = TrackStore.getTrack(listItem.getItemIndex());
		if (trk != null) {

			TrackParams params = trk.getStat();
			if (null != params) {
				distanceField.value = params.getDistance() * distanceFactor;
				timeField.timeMillis = params.getDuration();
				beginField.timeMillis = params.getStartTime();
				endField.timeMillis = params.getEndTime();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		int mainTextColor = textColor;
		int detailTextColor = dimTextColor;
		
		// When no track exists for this index, nothing is drawn at all.
		Track trk = TrackStore.getTrack(listItem.getItemIndex());
		if (trk != null) {
			selected = trk.isSelected();
			// A rename is detected against the full stored name. Only then is the title re-set and
			// the header re-laid out, using the same arguments that layoutContent passes.
			if (!trk.getName().contentEquals(lastTitle)) {
				setTitle(trk.getName());
				layoutTexts((int)(viewWidth - 2.0f*scale), (int) scale, (int) scale, (int)(scale/2.0f));
			}
			drawFrame(canvas);
			drawHeader(canvas, Paint.Align.LEFT);
			
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTextAlign(Paint.Align.RIGHT);

			TrackParams params = null;
			if (trk != null) {
				params = trk.getStat();
				if (null != params) {

					loadStats();
					
					long beginMillis = params.getStartTime();
					long endMillis = params.getEndTime();

					// A start or end time of 0 or less is treated as now, so a track still being
					// recorded compares against the current day.
					long beginMillisLoc = beginMillis > 0 ? beginMillis : System.currentTimeMillis();
					long endMillisLoc = endMillis > 0 ? endMillis : System.currentTimeMillis();
					
					Calendar calBegin = UtilityHelpers.getUtcCalendar(beginMillisLoc);
					Calendar calEnd = UtilityHelpers.getUtcCalendar(endMillisLoc);
					// When the track spans two UTC calendar days, the colors swap: time digits go
					// dim and weekday text goes bright. Example: a start at 23:00 UTC and an end
					// at 01:00 UTC the next day trigger the swap.
					if (calBegin.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR)
							|| calBegin.get(Calendar.DAY_OF_YEAR) != calEnd.get(Calendar.DAY_OF_YEAR)) {
						
						mainTextColor = dimTextColor;
						detailTextColor = textColor;
					}
				}
			}
			distanceField.timeColor = mainTextColor;
			beginField.timeColor = mainTextColor;
			endField.timeColor = mainTextColor;
			timeField.timeColor = mainTextColor;
			distanceField.integerColor = textColor;
			beginField.integerColor = textColor;
			endField.integerColor = textColor;
			timeField.integerColor = textColor;
			distanceField.weekdayColor = detailTextColor;
			beginField.weekdayColor = detailTextColor;
			endField.weekdayColor = detailTextColor;
			timeField.weekdayColor = detailTextColor;

			distanceField.draw(canvas);
			beginField.draw(canvas);
			endField.draw(canvas);
			timeField.draw(canvas);
			// A track marked for delete shows only the delete overlay, even if it is also marked
			// for export.
			if (trk.deleted) {
				drawOverlay(canvas, deleteMessage, Color.argb(160, 0, 0, 0));
			} else if (trk.exporting) {
				// The export overlay is the base color at alpha 190, darkened by half.
				int bgColor = Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
				drawOverlay(canvas, exportMessage, UtilityHelpers.darken(bgColor, 0.5f));
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int curWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The layout is recomputed only for a new, nonzero width. The height always comes from
		// layoutContent, and heightMeasureSpec is ignored.
		if ((curWidth != 0) && (curWidth != viewWidth)) {
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			readScreenSize(context);
			viewHeight = layoutContent(viewWidth);
			updateColors(getResources());
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	@Override
	public void setItemIndex(int idx) {
		listItem.setItemIndex(idx);
		Track trk = TrackStore.getTrack(idx);
		if (trk != null) {
			setTitle(trk.getName());
			TrackParams params = trk.getStat();
			if (null != params) {
				Calendar calBegin = UtilityHelpers.getUtcCalendar(params.getStartTime());
				String timeString = DateFormat.getMediumDateFormat(context).format(calBegin.getTime());
				timeString += ", " + String.format("%tA", calBegin);
				detailText = timeString;
			}
			loadStats();
		}
		invalidate();
	}
	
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
