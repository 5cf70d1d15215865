/*
 * Draws one row of a track list as a custom view: a rounded gradient background, the track name
 * and subtitle, four clock-style fields for start, end, distance and duration, and, for a selected
 * track, action buttons. onMeasure drives layout by reading the display orientation and calling
 * calculateGeometry, which sizes the fonts and places the fields and button rectangles; it then
 * grows the height for a selected track and builds the gradients in applyColors. Paints, font
 * sizes, padding, gradients and the title and subtitle rectangles are static and shared by every
 * row, and their setup runs only where isFirstCall returns true. onDraw reads that shared state
 * plus the track's stats, and onTouch hit-tests the rectangles from layout to open the rename or
 * export dialog or to flip the delete flag, which is reported to TrackDeleteListener instances.
 */
package com.valnozo.core.tracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.ArrayResourceIds;
import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.R;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.ClockDisplay;
import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.util.Calendar;

/**
 * This class creates the display for a single track in the track list.
 */
public class TrackListView extends View implements View.OnTouchListener, TripActionListener {
	
	private static String LOG_TAG = "TrackListView";
	
	
	/**
	 * Shared by all rows; the constructor replaces these with fresh Paint objects each time a row
	 * is built, and setupPaints configures them.
	 */
	protected static Paint backgroundPaint, textPaint, accentPaint;
	protected static int textColor = Color.WHITE;
	/**
	 * Swapped with textColor in onDraw when a track's start and end fall on different UTC days.
	 */
	protected static int secondaryTextColor = 0xFFAAAAAA;
	protected static int unitColor = Color.WHITE;
	protected static Typeface typeface;
	
	/**
	 * statsTop is the collapsed row height just below the stat fields; expandedHeight adds room
	 * for two button heights and padding.
	 */
	static float statsTop;
	static float expandedHeight;
	
	/**
	 * Top color of both background gradients; also the base color for colorScheme.
	 */
	protected static int gradientTopColor = ColorDefaults.baseColor;

	// Basic size values for fonts
	protected static int baseLargeSize = 39;
	/**
	 * Base sizes are in font units at scale 1; the scaled copies below are what drawing uses.
	 */
	protected static int baseTextSize = 39;
	protected static int baseSmallSize = 18;
	protected static int baseMinorSize = 18;
	
	// scaled size values for fonts
	protected static float scaledLargeSize = baseLargeSize;
	protected static float scaledTextSize = baseTextSize;
	protected static float scaledSmallSize = baseSmallSize;
	
	/**
	 * Drops below 1 only when the sample text in fitTextToWidth does not fit the view width.
	 */
	protected static float scaleFactor = 1.0f;
	
	/**
	 * Read from the one_pixel_real dimension in setupPaints; padding is derived from it.
	 */
	protected static float pixelSize = 1;
	
	/**
	 * Seven pixelSize units once setupPaints has run, and zero before that, so layout done earlier
	 * gets no spacing.
	 */
	protected static float padding = 0;
	
	protected static boolean showTimeFlag = true;
	protected static String distanceUnit = "km";
	/**
	 * Multiplies the stat distance in meters, so 12500 m is shown as 12.5.
	 */
	protected static double metersToKm = 0.001;
	
	/**
	 * These labels become the fields' placeholders in setupPaints; calculateGeometry compares
	 * their lengths.
	 */
	protected static String fromLabel = "FROM";
	protected static String toLabel = "TO";
	protected static String distanceLabel = "DIST";
	protected static String timeLabel = "TIME";
	protected static String deletedMessage = "Track marked for delete. For undo, press UNDO button.";
	
	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String gpxLabel = "GPX";
	protected static String mapLabel = "MAP";
	protected static String editLabel = "EDIT";
	
	/**
	 * Built in applyColors and chosen per row in drawBackground by the track's selection state.
	 */
	protected static LinearGradient normalGradient = null, selectedGradient = null;
	
	/**
	 * Landscape is decided once in updateOrientation and switches calculateGeometry to the
	 * two-column layout.
	 */
	protected static boolean isPortrait = true;
	
	/**
	 * Its base color is set to gradientTopColor, and getColorC then supplies the top color of the
	 * selected gradient.
	 */
	protected static ColorScheme colorScheme = new ColorScheme();   // object for calculating new colors
	
	/**
	 * One guard per setup step, each passed to isFirstCall.
	 */
	static InitGuard geometryGuard = new InitGuard();
	static InitGuard shaderGuard = new InitGuard();
	static InitGuard paintGuard = new InitGuard();
	
	// internal rectangle to draw track name
	private static Rect titleBounds = new Rect();
	/**
	 * Positioned by fitTextToWidth and read by drawTrackName and drawSubtitle; being static, every
	 * row draws at the same spots.
	 */
	private static Rect subtitleBounds = new Rect();
				
	protected boolean hapticEnabled;
	
	/**
	 * View-space hit boxes set in calculateGeometry and tested in onTouch; the matching buttons
	 * get the same rectangles.
	 */
	Rect mapRect; 
	Rect gpxRect; 
	Rect deleteRect;
	Rect editRect;
	

	/**
	 * width comes from the measure spec; height is statsTop, or expandedHeight for a selected
	 * track.
	 */
	int width, height;
	
	private MediaButton deleteButton;
	private MediaButton gpxButton;
	private MediaButton mapButton;
	private MediaButton editButton;
	
	private ClockDisplay fromField, toField, distanceField, timeField;

	/**
	 * Empty marker type; instances only name a setup step.
	 */
	public static class InitGuard {
	}
	
	protected Context context;
	
	/**
	 * May be null; drawing and touch handling check before use.
	 */
	protected Track track;
	protected int trackId;
	/**
	 * Shortened display form produced by updateShortName, not the full track name.
	 */
	protected String trackName;
	protected String trackSubtitle;
	
	/**
	 * Reused on each draw for the background rectangle to avoid allocating.
	 */
	protected RectF bounds;
	


	private ListenerList<TrackDeleteListener> listeners;
	private long viewId;
	
	public interface TrackDeleteListener {
		/** 
		 * Fired when 'delete flag' is changed
		 */
		public void onDeleteChanged(boolean deleted);
	}
	
	
	/**
	 * Runs only for the row where isFirstCall is true and stores the result in the static
	 * isPortrait. A 1920x1080 display gives landscape; a square display counts as portrait.
	 */
	private void updateOrientation(Context context) {
		if(!isFirstCall(geometryGuard))
			return;
		
		DisplayMetrics dm = new DisplayMetrics();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		if(dm.widthPixels > dm.heightPixels) {
			isPortrait = false;
		} else {
			isPortrait = true;
		}
	}
	
	
	/**
	 * The flag is final so the anonymous handler can capture it; ListenerList calls the handler
	 * once per registered listener.
	 */
	private void fireDeleteChanged(final boolean deleted) {
		
		listeners.fireEvent(new ListenerList.FireHandler<TrackDeleteListener>() {
			@Override
			public void fireEvent(TrackDeleteListener listener) {
				listener.onDeleteChanged(deleted);
			}
		});
	}
	
	/**
	 * Builds the per-row rectangles, fields and buttons, and registers the view as its own touch
	 * listener so that onTouch receives presses.
	 */
	public TrackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.listeners = new ListenerList<TrackDeleteListener>();
		this.context = context;		
		mapRect = new Rect();
		gpxRect = new Rect();
		deleteRect = new Rect();
		editRect = new Rect(); 
		bounds = new RectF();
		
		backgroundPaint = new Paint();
		textPaint = new Paint();
		accentPaint = new Paint();
		
		fromField = new ClockDisplay(context);
		toField = new ClockDisplay(context);
		distanceField = new ClockDisplay(context);
		timeField = new ClockDisplay(context);
		
		deleteButton = new MediaButton(context, null, R.drawable.gl_button_bg_half);
		deleteButton.setLabel(deleteLabel);
		gpxButton = new MediaButton(context, null, R.drawable.gl_button_bg_half_left);
		gpxButton.setLabel(gpxLabel);
		mapButton = new MediaButton(context, null, R.drawable.gl_button_bg_half_left);
		mapButton.setLabel(mapLabel);
		editButton = new MediaButton(context, null, R.drawable.gl_button_bg_half_left);
		editButton.setLabel(editLabel);

		this.setOnTouchListener(this);
	}
	
	/**
	 * Measures the first 25 characters of a row of eights at base size and scales fonts down when
	 * they plus padding exceed maxWidth. For example, 600 px of sample at size 39, padding 14 and
	 * maxWidth 480: 480 < 628, so scaleFactor is 480 / 630.8 ≈ 0.761 and the text size becomes
	 * about 29.7.
	 */
	protected void fitTextToWidth(int maxWidth) {
		
		// define a sample width to scale font
		titleBounds.set(0,0,1,1);
		textPaint.setTextSize(baseTextSize);
		textPaint.getTextBounds("888888888888888888888888888888888", 0, 25, titleBounds);
		
		if(maxWidth < titleBounds.width() + 2 * padding) {
			// The divisor uses 2.2 times padding rather than the 2 in the test, so the scaled text
			// keeps a small extra margin.
			scaleFactor =  (float)maxWidth / (float)(titleBounds.width() + padding * 2.2f);
			scaledTextSize = scaleFactor * baseTextSize;
			scaledSmallSize = scaleFactor * baseSmallSize;
			textPaint.setTextSize(scaledTextSize);
			textPaint.getTextBounds("888888888888888888888888888888888", 0, 25, titleBounds);
			setupPaints(getResources());
		} else {
			scaleFactor = 1.0f;
			scaledTextSize = baseTextSize;
			scaledSmallSize = baseSmallSize;
			setupPaints(getResources());
		}
		
		// Puts the title's top-left corner at (padding, padding/2); the subtitle is measured at
		// the small size and placed half a padding below it.
		titleBounds.offsetTo((int)padding, (int)(padding / 2.0f));
		
		textPaint.setTextSize(scaledSmallSize);
		textPaint.getTextBounds("888888888888888888888888888888888", 0, 25, subtitleBounds);
		subtitleBounds.offsetTo(titleBounds.left, titleBounds.bottom + (int)(padding / 2.0f));
	}
	
	// Returns bottom Y coordinate
	protected int calculateGeometry(int width) {
		
		Log.d(LOG_TAG, "calculateGeometry");
		
		// A zero or negative width returns 0 before any layout, so an unselected row then measures
		// zero height.
		if(width <= 0)
			return 0;
		
		// Font fitting runs only for the isFirstCall row; other rows use the shared results.
		if(isFirstCall(statsGuard))
		{
			fitTextToWidth(width);
		}
	    
	    // make labels equal for left side
	    if(fromField.placeholder.length() > toField.placeholder.length()) {
			fromField.label = fromField.placeholder;
			toField.label = fromField.label;
		} else {
			toField.label = toField.placeholder;
			fromField.label = toField.label;
		}
	    
	    // make labels equal for right side
	    if(distanceField.placeholder.length() > timeField.placeholder.length()) {
			distanceField.label = distanceField.placeholder;
			timeField.label = distanceField.label;
		} else {
			timeField.label = timeField.placeholder;
			distanceField.label = timeField.label;
		}
		
		float sw = width;
		// Landscape and wider than 400 px: two columns share the width to the right of the title,
		// each half of what remains.
		if(isPortrait == false && sw > 400) {	// do not apply horizontal layout to narrow screens
			// two columns layout
			float halfWidth = (sw - titleBounds.right ) / 2f;
			int left = titleBounds.right + (int)padding;
			int columnWidth = (int)halfWidth;
			fromField.layout(columnWidth,  left, (int)padding);
			toField.layout(columnWidth,  left, (int)(fromField.bounds.bottom + padding / 2f));

			int secondLeft = left + (int)(halfWidth + padding);
			distanceField.layout(columnWidth,  secondLeft, (int)padding);
			timeField.layout(columnWidth,  secondLeft, (int)(fromField.bounds.bottom + padding / 2f));

		} else {
			// narrow layout
			float third = sw / 5f;
			int columnWidth = (int)(2 * third);
			int left = (int) (third + padding);

			fromField.layout(columnWidth,  left, (int)(subtitleBounds.bottom + padding / 2f));
			toField.layout(columnWidth,  left, (int)(fromField.bounds.bottom + padding / 2f));

			// The cast applies to padding before the doubling, so the gap is twice the truncated
			// padding.
			left = fromField.bounds.right + (int)padding * 2;
			distanceField.layout(columnWidth,  left, (int)(subtitleBounds.bottom + padding / 2f));

			left = fromField.bounds.right + (int)padding * 2;
			timeField.layout(columnWidth,  left, (int)(fromField.bounds.bottom + padding / 2f));
			
		}
		

		
		// Gap between the rightmost field and the right edge, less padding. At width 500,
		// rightmost 520 and padding 7, right is -27 and all four fields shift left by 27. From 0
		// up to padding, nothing moves.
		int right = (int)(sw - (Math.max(distanceField.bounds.right, timeField.bounds.right) + padding));
		 
		if(right < 0 || right > padding) {
			distanceField.offset(right, 0);
			fromField.offset(right, 0);
			toField.offset(right, 0);
			timeField.offset(right, 0);
		}
		

		statsTop = (int)(toField.bounds.bottom + 2 * padding); 

		// Button size follows the title height, so the buttons shrink along with the text.
		float buttonSize = 1.5f * titleBounds.height();
		
		expandedHeight = statsTop + 2 * buttonSize + 2 * padding;
		
		// reposition buttons
		final int centerX = width / 2, 
				centerY = (int)(expandedHeight - (expandedHeight - statsTop) / 2f);
		
			// Each pair is the outer and inner edge offset from the center in button sizes: map
			// spans -4.9 to -2.9, gpx -2.3 to -0.3, edit +0.3 to +2.3 and delete +2.9 to +4.9,
			// each 2 units tall and centered between statsTop and expandedHeight. At buttonSize 30
			// and width 600, gpx runs from x 231 to 291.
			double a = buttonSize * 2.3, b = buttonSize * 0.3;
			final int top = (int)(centerY - buttonSize), bottom = (int)(centerY + buttonSize);
			
		gpxRect.set((int)(centerX - a), top, (int)(centerX - b), bottom);
		
			a = buttonSize * 4.9; b = buttonSize * 2.9;
		mapRect.set((int)(centerX - a), top, (int)(centerX - b), bottom);
		
			a = buttonSize * 4.9; b = buttonSize * 2.9;
		deleteRect.set((int)(centerX + b), top, (int)(centerX + a), bottom);

			a = buttonSize * 2.3; b = buttonSize * 0.3;
		editRect.set((int)(centerX + b), top, (int)(centerX + a), bottom);

		deleteButton.setBounds(deleteRect);
		gpxButton.setBounds(gpxRect);
		editButton.setBounds(editRect);
		mapButton.setBounds(mapRect);

		// The collapsed height; onMeasure swaps in expandedHeight for a selected row.
		return (int)statsTop;
	}

	/**
	 * The corner radius equals padding, so the corners are square until setupPaints has run.
	 */
	protected void drawBackground(Canvas canvas) {
		
		bounds.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		if(track != null && track.isSelected())
			backgroundPaint.setShader(selectedGradient);
		else
			backgroundPaint.setShader(normalGradient);
		
		canvas.drawRoundRect(bounds, padding, padding, backgroundPaint);
	}
	
	/**
	 * Draws "---" when there is no subtitle, and nothing at all without a track.
	 */
	protected void drawSubtitle(Canvas canvas) {
		if(track != null) {
			textPaint.setTextSize(scaledSmallSize);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setColor(textColor);
			if(trackSubtitle == null)
				canvas.drawText("---", subtitleBounds.left, subtitleBounds.bottom, textPaint);
			else
				canvas.drawText(trackSubtitle, subtitleBounds.left, subtitleBounds.bottom, textPaint);
		}
	}
	
	public Track getTrack() {
		return track;
	}
	
	public int getTrackId() {
		return trackId;
	}
	
	public long getViewId() {
		return viewId;
	}

	/**
	 * Darkens the whole row with black at alpha 0xa0, then centers the message with a soft shadow.
	 * The shadow is cleared afterward because textPaint is shared and later text would inherit it.
	 */
	protected void drawDeletedOverlay(Canvas canvas) {
		textPaint.setTextSize(scaledTextSize / 1.5f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.argb(0xa0, 0, 0, 0));
		
		canvas.drawRect(0, 0, width, height, textPaint);
		textPaint.setColor(textColor);
		
		textPaint.setShadowLayer(scaledTextSize / 4f, 0, 0, Color.BLACK);
		
		canvas.drawText(deletedMessage, width / 2, height / 2, textPaint);
		textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	/**
	 * The anchor x follows the alignment, right edge or left edge of titleBounds, with the
	 * baseline at its bottom; a null name draws "---".
	 */
	protected void drawTrackName(Canvas canvas, Paint.Align align) {
		
		textPaint.setTextSize(scaledTextSize);
		textPaint.setTextAlign(align);
		textPaint.setColor(textColor);
		
		if(align == Paint.Align.RIGHT) {
			if(trackName == null)
				canvas.drawText("---", titleBounds.right, titleBounds.bottom, textPaint);
			else
				canvas.drawText(trackName, titleBounds.right, titleBounds.bottom, textPaint);
		} else {
			if(trackName == null)
				canvas.drawText("---", titleBounds.left, titleBounds.bottom, textPaint);
			else
				canvas.drawText(trackName, titleBounds.left, titleBounds.bottom, textPaint);
		}
	}
	
	/**
	 * Gradients run vertically from the top color to black over the measured height less two
	 * paddings, and CLAMP keeps the area below solid black. Depends on onMeasure calling it after
	 * setMeasuredDimension so that getMeasuredHeight is current.
	 */
	protected void applyColors(Resources res) {
		
		if(isFirstCall(shaderGuard)) {
			Log.d(LOG_TAG, "create shader");
			
			colorScheme.setBaseColor(gradientTopColor);
			
			normalGradient = null;
			normalGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * padding, gradientTopColor, Color.BLACK, Shader.TileMode.CLAMP);
			
			backgroundPaint.setShader(normalGradient);

			selectedGradient = null;
			selectedGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * padding, colorScheme.getColorC(), Color.BLACK, Shader.TileMode.CLAMP);


			unitColor = res.getColor(ColorRes.unit_color);
			res.getColor(ColorRes.time_stop);
			res.getColor(ColorRes.time_moving);
		}
		
		// Applied on every call, outside the guard, because each row owns its own fields and
		// buttons.
		distanceField.suffixColor = unitColor;
    	fromField.suffixColor = unitColor;
    	toField.suffixColor = unitColor;
    	timeField.suffixColor = unitColor;
    	
    	gpxButton.setLabel(gpxLabel);
    	editButton.setLabel(editLabel);
    	mapButton.setLabel(mapLabel);
		
	}
	
	// Apply required X and Y scaling to paints
	protected void setupPaints(Resources res)
	{
		// Because of isFirstCall, this block runs on every call in the row whose viewId is 0, not
		// just once.
		if(isFirstCall(paintGuard)) {
			// Pixel size must be read before padding, which onward layout and ClockDisplay.gap
			// depend on.
			final float one = res.getDimension(DimenIds.one_pixel_real);
			pixelSize = one; 

			padding = 7 * pixelSize;
			
			// Only shrinks fonts; a factor of 1 or more restores the base sizes.
			if(scaleFactor < 1.0f) {
				scaledLargeSize = scaleFactor * baseLargeSize;
				scaledTextSize = scaleFactor * baseTextSize;
				scaledSmallSize = scaleFactor * baseSmallSize;
			} else {
				scaledLargeSize = baseLargeSize;
				scaledTextSize = baseTextSize;
				scaledSmallSize = baseSmallSize;
			}
			
			backgroundPaint.setColor(Color.WHITE);
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setStrokeWidth(2);
			
			
			accentPaint.setColor(unitColor);
			accentPaint.setStyle(Paint.Style.FILL);

			if(typeface == null)
				typeface = Typeface.create("sans", Typeface.BOLD);
			
			
			textPaint.setTypeface(typeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// Narrows glyphs horizontally to 90 percent, which also affects the sample widths
			// measured in fitTextToWidth.
			textPaint.setTextScaleX(0.9f);
			
			// A static gap on ClockDisplay, shared by every field in every row.
			ClockDisplay.gap = (int)padding;
		}
		
		// Each row gives its own fields the shared size and labels; calculateGeometry relies on
		// the placeholders set here.
		distanceField.setScale(scaledLargeSize);
    	fromField.setScale(scaledLargeSize);
    	toField.setScale(scaledLargeSize);
    	timeField.setScale(scaledLargeSize);
    	
    	distanceField.suffix = distanceUnit;
	    distanceField.placeholder = distanceLabel;
		fromField.placeholder = fromLabel;
		fromField.use24Hour	= showTimeFlag;
		toField.placeholder = toLabel;
		toField.use24Hour	= showTimeFlag;
		timeField.placeholder = timeLabel;
	}

	// Returns true for the row whose viewId is 0, which sets up the shared static state; the guard
	// itself is not checked
	synchronized boolean isFirstCall(InitGuard guard) {
		return viewId == 0 ? true : false;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Starts from the normal gradient; drawBackground switches to the selected one when
		// needed.
		backgroundPaint.setShader(normalGradient);
		drawBackground(canvas);
		drawTrackName(canvas, Paint.Align.LEFT);
		drawSubtitle(canvas);

		
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		
		if(track != null) {
			int tc = textColor, sc = secondaryTextColor;
			final TrackParams stat = track.getStat();
			if(stat != null) {
				loadStats();
				long x = stat.getStartTime();
				long y = stat.getEndTime();
				// A missing start or end time (zero or negative) falls back to the current time,
				// so the day comparison still works.
				if(x <= 0) x = System.currentTimeMillis();
				if(y <= 0) y = System.currentTimeMillis();
				final Calendar fd = UtilityHelpers.getUtcCalendar(x),
	       				      td = UtilityHelpers.getUtcCalendar(y);
				
				// Same UTC day keeps the normal colors; otherwise the two swap, so a track from
				// 23:00 to 01:00 the next day draws times in the secondary color and weekdays in
				// the primary.
				if( fd.get(Calendar.YEAR) == td.get(Calendar.YEAR) &&
					fd.get(Calendar.DAY_OF_YEAR) == td.get(Calendar.DAY_OF_YEAR)) {
					tc = textColor; 
				    sc = secondaryTextColor;
				} else {
					tc = secondaryTextColor;
					sc = textColor; 
				}
			}
			

	    	
	    	distanceField.timeColor = fromField.timeColor = toField.timeColor = timeField.timeColor = tc;
	    	distanceField.integerColor = fromField.integerColor = toField.integerColor = timeField.integerColor = textColor;
	    	distanceField.weekdayColor = fromField.weekdayColor = toField.weekdayColor = timeField.weekdayColor = sc;

	    	distanceField.draw(canvas);
	    	fromField.draw(canvas);
	    	toField.draw(canvas);
	    	timeField.draw(canvas);
			
	    	if(track.isSelected()) {
	    		gpxButton.draw(canvas, unitColor, unitColor);
	    		editButton.draw(canvas, unitColor, unitColor);
	    	}
	    	
	    	// The overlay goes over the fields but under the delete button, which stays usable as
	    	// UNDO.
	    	if(track.deleted) {
	    		drawDeletedOverlay(canvas);
			}
			
			// The label follows the delete flag, so the same button marks a track for deletion and
			// reverses it.
			if(track.isSelected()) {
				if(track.deleted) {
					deleteButton.setLabel(undoLabel);
				} else {
					deleteButton.setLabel(deleteLabel);
				}
				deleteButton.draw(canvas, unitColor, unitColor);
			}
		}
	}
	
	/**
	 * Guards the font fitting in calculateGeometry.
	 */
	static InitGuard statsGuard = new InitGuard();
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The size is used whatever the spec mode, so the row always fills the offered width.
		width = MeasureSpec.getSize(widthMeasureSpec);
		
		updateOrientation(context);

		height = calculateGeometry(width);
		
    	// A selected row grows to expandedHeight so the action buttons fit below the stats.
    	if(track != null && track.isSelected())
    		 height = (int)expandedHeight;
		
		setMeasuredDimension(width, height);
		// Runs after setMeasuredDimension so the gradients span the height just measured.
		applyColors(getResources());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is handled, and a hit returns true to consume it. A deleted track skips
		// map, edit and gpx, but the delete rectangle is still checked so it can be undone. A map
		// press only gives haptic feedback.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			final float x = event.getX(), y = event.getY();
			if(track != null && !track.deleted) {
				if(mapRect.contains((int)x, (int)y)) {
					// open map
					if(hapticEnabled)
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					return true;
				} else if(editRect.contains((int)x, (int)y)) {
					// rename
					showRenameDialog();
					return true;
				} else if(gpxRect.contains((int)x, (int)y)) {
					// convert to gpx
					showConvertDialog();
					return true;
				}
			}
			
			// check delete button
			if(deleteRect.contains((int)event.getX(), (int)event.getY())) {
				toggleDelete();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Names longer than 25 characters keep 22 and gain "...", so a 30-character name becomes 25.
	 */
	public void updateShortName() {
		trackName = track.getName();
		if(trackName.length() > 25)
			trackName = trackName.substring(0, 22) + "...";
	}
		
	/**
	 * Flips the flag, redraws so the overlay and button label update, then notifies listeners with
	 * the new value.
	 */
	protected void toggleDelete() {
		if(hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		track.deleted = !track.deleted;
		
		invalidate();
		fireDeleteChanged(track.deleted);
	}
	
	/**
	 * Selecting an already selected track deselects it; requestLayout makes onMeasure pick the
	 * collapsed or expanded height again.
	 */
	@Override
	public void setSelected(boolean selected) {
		
		Log.d(LOG_TAG, "set selection:" + selected + ", id=" + viewId);

		if(selected && track.isSelected())
			track.setSelected(false);
		else
			track.setSelected(selected);
			
		requestLayout();

	}
	
	/**
	 * These TripActionListener callbacks have no effect in this view.
	 */
	@Override
	public void onRename() {
		// do nothing
	}

	@Override
	public void onReset() {
		// do nothing
	}

	@Override
	public void onDelete() {
		// do nothing
	}

	@Override
	public void onSend() {
		// do nothing
	}

	@Override
	public void onSetDistance() {
		// do nothing
	}

	@Override
	public void onSave() {
		// do nothing
	}
	
	protected void showRenameDialog() {
		if(hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    	
    	
    	new TripDialogs(context, this);
    	UtilityHelpers.isProcessNamed(context, "com.valnozo.speedometerpro");
    	Resources res = context.getResources();

    	
		// The rename layout is inflated without a parent because the dialog hosts it through
		// setView.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       View fileNameView = inflater.inflate(LayoutIds.rename_dialog, null);
	       
	       builder.setTitle(res.getString(ResourceIds.dialog_rename_track_title));
	
	    builder.setPositiveButton(ResourceIds.dialog_rename, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           	final AlertDialog enterName = (AlertDialog)dialog;
           	final TextView name = (TextView) enterName.findViewById(ViewIds.tripName);
           	final String trackName; 
           	// Sets the new name, confirms it with a toast, then refreshes the shortened name and
           	// redraws; without a text field or track, only the dismiss runs.
           	if(name != null && track != null) {
           		trackName = name.getText().toString();
           		track.setName(trackName);

           		final Resources r = context.getResources();

           		Toast.makeText(context,
           						r.getString(ResourceIds.toast_track_renamed)
           						+ " " + trackName,
           						Toast.LENGTH_SHORT).show();
           		
           		updateShortName();
           		invalidate();
           	}
           	
               dialog.dismiss();
           }
       });
	    
	    builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           	
               dialog.dismiss();
           }
       });

	    
	    final AlertDialog enterName = builder.setView(fileNameView).create();

        enterName.show();
        
      	// The lookup comes after show because the dialog's views are attached then; the hint shows
      	// the current full name.
      	final TextView name = (TextView) enterName.findViewById(ViewIds.tripName);
      	if(name != null)
      		name.setHint(track.getName());	
	}
	
	protected void showConvertDialog() {
		if(hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	       AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   builder.setTitle(ResourceIds.pick_track_convert_fmt)
	       	           .setItems(ArrayResourceIds.track_formats, new DialogInterface.OnClickListener() {
	       	               public void onClick(DialogInterface dialog, int which) {
	       	            	   // The 'which' argument contains the index position
	       	            	   // of the selected item
	       	            	   switch(which) {
	       	            	   // List index 0, 1 or 2 picks one set of export flags; any other
	       	            	   // index does nothing.
	       	            	   case 0:
	       	            		   TrackExporter.export(context, track, false, false, false);
	       	            		   break;
	       	            		   
	       	            	   case 1:
	       	            		   TrackExporter.export(context, track, true, false, false);
	       	            		   break;
	       	            		   
	       	            	   case 2:
	       	            		   TrackExporter.export(context, track, true, true, false);
	       	            		   break;
	       	            	   }
	       	               }
	       	           });
	       AlertDialog dialog = builder.create();
	       dialog.show();
	}
	
	/**
	 * Copies the stats into the fields, converting distance from meters; onDraw calls it on every
	 * draw so the values stay current.
	 */
	protected void loadStats() {
		if(track != null) {
			final TrackParams stat = track.getStat();
			if(stat == null)
				return;
			distanceField.value = stat.getDistance() * metersToKm;
			timeField.timeMillis = stat.getDuration();
			fromField.timeMillis = stat.getStartTime();
			toField.timeMillis = stat.getEndTime();
		}
	}
}
