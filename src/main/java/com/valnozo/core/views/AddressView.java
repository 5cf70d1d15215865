/*
 * Shows either an address text or the coordinates of a Location in a rounded black panel, with a
 * ring at the left holding a mode letter (A, M or C) and a spinner while a refresh runs.
 * loadPreferences reads colors, night dimming, grayscale, coordinate format and the big-address
 * layout, then calls applyTheme, layoutText and updateCoordinateLabels in that order. onMeasure
 * reruns layoutText, and drawContent reads the resulting textSize, textRects and labelWidth
 * together with the state set through setAddress, setLocation, setAutoaddress and setRefreshState.
 * The spinner runs on a Handler-posted runnable that advances angle and alpha each frame, and raw
 * touches become tap or long-press actions sent through sendAction.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.geo.GeoCoordConvertor;

import java.util.concurrent.atomic.AtomicBoolean;

public class AddressView extends ControlView {
	/**
	 * Delay between animation frames, about 14 frames per second.
	 */
	private static long ANIMATION_DELAY_MS = 70;

	/**
	 * Static, so the value loaded last by any instance's loadPreferences applies to the night
	 * darkening of every instance.
	 */
	private static float nightDimFactor = 1.0f;

	/**
	 * Spinner drawn inside the ring during a refresh; its size is reset from textSize in
	 * layoutText.
	 */
	NeedlePointer spinner = new NeedlePointer(25);

	private String autoModeLabel = "A", manualModeLabel = "M", customModeLabel = "C";
	private String noLocationText = "";

	float density = 1.0f;

	float padding = 7.0f;

	private Typeface typeface = null;

	private boolean grayscale = false;

	Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // for coordinate labels

	private float textSize = 18.0f;

	protected float cornerRadius = 0;

	protected RectF bounds = new RectF();

	// default colors
	int baseColor = ColorDefaults.DEFAULT_BASE_COLOR;
	/**
	 * Color of coordinates and of an invalid address; replaced from preferences and darkened or
	 * grayscaled in applyTheme.
	 */
	int digitColor = 0xffffffff;

	int grayColor = 0xff888888;
	int unitsColor = 0xffcccccc;

	int textColor = 0xffffffff;

	/**
	 * Row rectangles for coordinate mode: index 0 is the upper row, index 1 the lower row.
	 * layoutText also uses them as scratch space for text bounds before setting their final
	 * positions.
	 */
	Rect[] textRects = new Rect[] { new Rect(), new Rect() };

	private float touchDownX = 0;
	private float touchDownY = 0;
	private boolean pressed = false;
	/**
	 * Posts the long-press runnable on ACTION_DOWN; any up, cancel or move beyond touchSlop
	 * removes it before it fires.
	 */
	private Handler touchHandler = new Handler();
	private Runnable longPressRunnable = new Runnable() {
		public void run() {
			// Clearing pressed here keeps the following ACTION_UP from also producing a tap.
			pressed = false;
			AddressView.this.onLongPress();
		}
	};
	private long touchDownTime = 0;

	/**
	 * Room reserved left of each coordinate row for its label: widest label width plus half the
	 * text size.
	 */
	protected int labelWidth = 0;

	private String addressText = "no address";

	/**
	 * A valid address is drawn in grayColor and an invalid one in digitColor.
	 */
	private boolean addressValid = true;

	/**
	 * Spinner speed in degrees per second; at a 70 ms frame the angle grows by about 3.15 degrees.
	 */
	private int spinSpeed = 45;
	/**
	 * Fade speed in alpha units per second; at a 70 ms frame alpha changes by about 21, so a
	 * fade-in from 1 reaches 255 after about 13 frames.
	 */
	private int fadeSpeed = 300;

	private float spinAngle = 0.0f;
	private int spinAlpha = 0;
	private int spinDirection = 0;				// not spinning now

	/**
	 * The frame runnable advances and reposts itself only while this is false.
	 */
	public boolean stopped = true;
	private boolean refreshing = false;			// flag that we have to spin now (else, fading out)
	/**
	 * Guards against posting a second frame chain; startAnimation sets it with getAndSet and the
	 * runnable clears it when it stops.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);
	private long lastFrameTime = 0;				// frame timings
	private Handler animHandler = new Handler();

	private Runnable animRunnable = new Runnable() {
		public void run() {
			long currentTime = System.currentTimeMillis();

			// First frame after refreshing is cleared while still fading in: the direction flips
			// to fade out and alpha is clamped to 255.
			if (!refreshing && (spinAlpha > 0) && (spinDirection > 0)) {
				spinDirection = -1;
				if (spinAlpha > 255)
					spinAlpha = 255;
			} else if (!refreshing) {
				synchronized (animating) {
					animHandler.removeCallbacks(animRunnable);
					animating.set(false);
					spinAngle = 0.0f;
					spinAlpha = 0;
				}
			}

			// Advances only while a refresh runs or the spinner is still visible. Elapsed time is
			// measured from lastFrameTime, so spin and fade rates stay per second even when frames
			// arrive late.
			if ((refreshing || (spinAlpha > 0)) && !stopped && animating.get()) {
				// find out the time between frames
				float elapsed = (float) (currentTime - lastFrameTime) / 1000.0f;
				spinAngle += spinSpeed * elapsed;
				spinAngle = spinAngle % 360;
				// Direction is +1 while fading in and -1 while fading out. The result is clamped
				// to 0..255 for Color.argb.
				spinAlpha = (int) (spinAlpha + fadeSpeed * elapsed * spinDirection);
				if (spinAlpha > 255)
					spinAlpha = 255;
				if (spinAlpha < 0)
					spinAlpha = 0;

				animHandler.postDelayed(this, ANIMATION_DELAY_MS);
			}
			// Redraws on every frame, including the one that stops the chain, so the reset state
			// is painted.
			invalidate();

			lastFrameTime = currentTime;
		}
	};

	private int autoAddressMode = 0; // 0 = auto mode, 1 = manual mode, 2 = render coordinates

	private boolean bigAddress = true;

	private Location location = null;

	protected int coordinatesFormat = 0;
	GeoCoordConvertor geoCoordinates = new GeoCoordConvertor();

	protected String zoneValue = "";
	protected String squareValue = "";
	protected String utmValue = "";
	protected String secondLine = "00\u00b0 00\' 00\"";
	protected String firstLine = "00\u00b0 00\' 00\"";
	protected String longitudeHemisphere = "W";
	protected String latitudeHemisphere = "N";

	protected String northLabel = "";
	protected String southLabel = "";
	protected String eastLabel = "";
	protected String westLabel = "";
	protected String lonLabel = "LON";
	protected String latLabel = "LAT";
	protected String zoneSquareLabel = "Zone,Square";
	protected String zoneLabel = "Zone";
	protected String gridLabel = "Grid";
	protected String eastingLabel = "Easting";
	protected String northingLabel = "Northing";
	protected String outOfAreaText = "out of area";
	protected String unknownText = "UNKNOWN";

	protected StringBuilder textBuilder = new StringBuilder();
	protected String[] coordinateLabels = new String[] { "", "" };

	private boolean nightMode = false;

	/**
	 * The touch threshold is four scroll bar widths rather than the platform touch slop.
	 */
	public AddressView(Context context) {
		super(context);
		loadPreferences();

		touchSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 4;
	}

	// start spinner animation
	private void startAnimation() {
		// getAndSet makes this a no-op if a frame chain is already running, so repeated refresh
		// requests do not speed up the spinner.
		synchronized (this) {
			boolean ok = animating.getAndSet(true);
			if (!ok) { // was not animating yet
				spinAngle = 0.0f;
				spinDirection = 1;
				// A nonzero alpha keeps the runnable alive even if refreshing is cleared before
				// the first frame, so it takes the fade-out path instead of stopping at once.
				if (spinAlpha == 0)
					spinAlpha = 1;
				lastFrameTime = System.currentTimeMillis();
				animHandler.removeCallbacks(animRunnable);
				animHandler.postDelayed(animRunnable, 0);
			}
		}
	}

	/**
	 * Splits an absolute decimal value into degrees, minutes and seconds, dropping the sign, which
	 * the caller adds back as a hemisphere label. Example: 12.5125 gives 12, then 0.5125*60 =
	 * 30.75 gives 30 minutes, then 0.75*60 = 45 seconds, printed as 12°30'45.00". String.format
	 * uses the default locale, so the decimal separator can differ.
	 */
	private String formatDegrees(double degrees) {
		degrees = Math.abs(degrees);
		int fullDegrees = (int) Math.floor(degrees);
		degrees = (degrees - fullDegrees) * 60;
		int fullMinutes = (int) Math.floor(degrees);
		degrees = (degrees - fullMinutes) * 60;

		// Casting to float here limits the seconds to float precision before formatting.
		return String.format("%d\u00b0%d\'%.2f\"", fullDegrees, fullMinutes, (float) degrees);
	}

	/**
	 * Function to draw coordinates. Based on current coordinates format may draw in one or two line modes.
	 */
	private void drawCoordinates(Canvas canvas, Location location, int index, Rect textRect) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(digitColor);
		subTextPaint.setColor(digitColor);

		double latitude = 0.0, longitude = 0.0, altitude = 0.0;
		boolean locationAvailable = false;
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			altitude = location.getAltitude();
			locationAvailable = true;
		}
		// Starts at 1.2 times the row height when the row is shorter than the base size, then
		// shrinks to fit the width, then caps at the row height. Example: row height 20 and base
		// 40 give 24, which the cap cuts to 20.
		float textSize = textRect.height() < this.textSize ? 1.2f * textRect.height() : this.textSize;
		textSize = UtilityHelpers.fitTextSize("180.88888888W", textSize, (int) (textRect.width()), textPaint);
		if (textSize > textRect.height()) // limit maximum text size to the text rectangle height
			textSize = textRect.height();
		textPaint.setTextSize(textSize);
		subTextPaint.setTextSize(textSize / 1.5f);

		// The label is drawn left-aligned in the reserved column that ends at the row's left edge.
		canvas.drawText(coordinateLabels[index], textRects[index].left - labelWidth, textRects[index].top + textSize, subTextPaint);

		// 0. Check for the location availability
		if (!locationAvailable) {
			canvas.drawText(unknownText, textRect.centerX(), textRect.top + textSize, textPaint);
			return;
		}

		// convert fills geoCoordinates fields for the chosen format; each case below reads only
		// the fields for its format.
		geoCoordinates.convert(latitude, longitude, altitude, coordinatesFormat);

		switch (coordinatesFormat) {
			case 0:
			case 1:
			case 2:
				firstLine = geoCoordinates.latLonLatitude;
				secondLine = geoCoordinates.latLonLongtitude;
				latitudeHemisphere = geoCoordinates.sLatSuffix;
				longitudeHemisphere = geoCoordinates.sLngSuffix;

				// Formats 0 and 1 are truncated to 12 characters before the hemisphere letter is
				// added, and format 2 keeps its full length.
				if ((coordinatesFormat != 2) && (firstLine.length() > 12))
					firstLine = firstLine.substring(0, 12);
				if ((coordinatesFormat != 2) && (secondLine.length() > 12))
					secondLine = secondLine.substring(0, 12);
				firstLine += latitudeHemisphere;
				secondLine += longitudeHemisphere;
				if (index == 0)
					canvas.drawText(secondLine, textRect.centerX(), textRect.top + textSize, textPaint);
				else
					canvas.drawText(firstLine, textRect.centerX(), textRect.top + textSize, textPaint);
				break;
			// Handles any format value other than 0 to 5, producing degrees, minutes and seconds
			// with the localized hemisphere labels from applyTheme.
			default:
				// find sign and degrees, minutes with second
				if (latitude < 0.0d)
					latitudeHemisphere = southLabel;
				else
					latitudeHemisphere = northLabel;
				if (longitude < 0.0d)
					longitudeHemisphere = westLabel;
				else
					longitudeHemisphere = eastLabel;

				firstLine = formatDegrees(latitude) + latitudeHemisphere;
				secondLine = formatDegrees(longitude) + longitudeHemisphere;

				if (index == 0)
					canvas.drawText(secondLine, textRect.centerX(), textRect.top + textSize, textPaint);
				else
					canvas.drawText(firstLine, textRect.centerX(), textRect.top + textSize, textPaint);
				break;
			case 3:
				firstLine = geoCoordinates.mgrsNorthing;
				secondLine = geoCoordinates.mgrsEasting;
				zoneValue = geoCoordinates.mgrsZone;
				squareValue = geoCoordinates.mgrsSquare;

				textBuilder.setLength(0);
				if (index == 0) {
					// The upper row shows zone and square, and the lower row shows easting
					// followed by northing.
					textBuilder.append(zoneValue).append(" ").append(squareValue);
					canvas.drawText(textBuilder.toString(), textRect.centerX(), textRect.top + textSize, textPaint);
				} else {
					textBuilder.append(secondLine).append(" ").append(firstLine);
					canvas.drawText(textBuilder.toString(), textRect.centerX(), textRect.top + textSize, textPaint);
				}
				break;
			case 4:
				// Both rows are prefixed with the latitude band. The lower row shows northing and
				// the upper row easting.
				firstLine = geoCoordinates.utmLatitudeBand + " " + geoCoordinates.utmNorthing;
				secondLine = geoCoordinates.utmLatitudeBand + " " + geoCoordinates.utmEasting;

				String zone = geoCoordinates.utmZone; // no use yet
				String hemisphere = geoCoordinates.utmHemisphere; // no use yet
				String letter = geoCoordinates.utmLatitudeBand; // no use yet

				if (index == 0)
					canvas.drawText(secondLine, textRect.centerX(), textRect.top + textSize, textPaint);
				else
					canvas.drawText(firstLine, textRect.centerX(), textRect.top + textSize, textPaint);
				break;
			case 5:
				firstLine = geoCoordinates.osgbNorthing;
				secondLine = geoCoordinates.osgbEasting;
				utmValue = geoCoordinates.osgbZone;

				// An empty zone string is treated as outside the grid's area, and both rows show
				// outOfAreaText.
				if (utmValue.length() > 0) {
					if (index == 0)
						canvas.drawText(utmValue, textRect.centerX(), textRect.top + textSize, textPaint);
					else {
						textBuilder.setLength(0);
						textBuilder.append(secondLine).append(" ").append(firstLine);
						canvas.drawText(textBuilder.toString(), textRect.centerX(), textRect.top + textSize, textPaint);
					}
				} else
					canvas.drawText(outOfAreaText, textRect.centerX(), textRect.top + textSize, textPaint);
				break;
		}
	}

	/**
	 * Sets the row labels for the current coordinatesFormat. Any other value keeps the previous
	 * labels, so the degrees-minutes-seconds default case reuses whatever was there.
	 */
	private void updateCoordinateLabels() {
		switch (coordinatesFormat) {
			case 0:
			case 1:
			case 2:
				coordinateLabels[0] = lonLabel;
				coordinateLabels[1] = latLabel;
				break;
			case 3:
				coordinateLabels[0] = zoneSquareLabel;
				coordinateLabels[1] = gridLabel;
				break;
			case 4:
				coordinateLabels[0] = eastingLabel;
				coordinateLabels[1] = northingLabel;
				break;
			case 5:
				coordinateLabels[0] = zoneLabel;
				coordinateLabels[1] = gridLabel;
				break;
			default:
				break;
		}
	}

	/**
	 * Night dimming runs before grayscale conversion. baseColor is only grayscaled here, because
	 * its night darkening happens in loadPreferences. digitColor is darkened from its current
	 * value, so it must be reloaded before each call to avoid compounding.
	 */
	protected void applyTheme(Resources res, int accentColor) {
		textColor = accentColor;
		grayColor = 0xff888888;
		unitsColor = res.getColor(ColorRes.second_text_color);
		if (nightMode) {
			textColor = UtilityHelpers.darken(textColor, nightDimFactor);
			digitColor = UtilityHelpers.darken(digitColor, nightDimFactor);
			grayColor = UtilityHelpers.darken(grayColor, nightDimFactor);
			unitsColor = UtilityHelpers.darken(unitsColor, nightDimFactor);
		}
		if (grayscale) {
			textColor = UtilityHelpers.toGrayscale(textColor);
			digitColor = UtilityHelpers.toGrayscale(digitColor);
			grayColor = UtilityHelpers.toGrayscale(grayColor);
			unitsColor = UtilityHelpers.toGrayscale(unitsColor);
			baseColor = UtilityHelpers.toGrayscale(baseColor);
		}
		// Localized texts replace the English defaults given at the field declarations.
		noLocationText = res.getString(ResourceIds.address_no_location_yet);

		lonLabel = res.getString(ResourceIds.info_longitude);
		latLabel = res.getString(ResourceIds.info_latitude);

		northLabel = res.getString(ResourceIds.north_lat);
		southLabel = res.getString(ResourceIds.south_lat);
		eastLabel = res.getString(ResourceIds.east_lon);
		westLabel = res.getString(ResourceIds.west_lon);

		outOfAreaText = res.getString(ResourceIds.coord_out_of_area);

		zoneSquareLabel = res.getString(ResourceIds.coord_zone_square);
		zoneLabel = res.getString(ResourceIds.coord_zone);
		gridLabel = res.getString(ResourceIds.coord_grid);

		eastingLabel = res.getString(ResourceIds.coord_easting);
		northingLabel = res.getString(ResourceIds.coord_northing);

		unknownText = res.getString(ResourceIds.trip_location_unknown);
	}

	/**
	 * Derives text sizes and row rectangles from the measured size. Example: height 100 gives
	 * textSize 40 with a big address and 31.25 otherwise.
	 */
	protected void layoutText(Resources res) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (bigAddress)
			textSize = height / 2.5f;
		else
			textSize = height / 3.2f;

		backgroundPaint.setColor(Color.BLACK);
		backgroundPaint.setStyle(Paint.Style.FILL);

		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(density * 4);

		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(typeface);
		textPaint.setColor(0xffffffff);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(0.92f);

		subTextPaint.setColor(0xffcccccc);
		subTextPaint.setTextAlign(Paint.Align.LEFT);
		subTextPaint.setTextSize(textSize / 1.5f);
		subTextPaint.setTextScaleX(0.92f);

		cornerRadius = 7 * density;
		padding = 7 * density;

		spinner.setSize((int) (textSize * 0.9));

		// layoutState is inherited; 1 marks that layout has been computed.
		layoutState = 1;

		// compute labels sizes
		subTextPaint.getTextBounds(coordinateLabels[0], 0, coordinateLabels[0].length(), textRects[0]);
		subTextPaint.getTextBounds(coordinateLabels[1], 0, coordinateLabels[1].length(), textRects[1]);
		// Uses the current coordinateLabels, so labels must be set before this runs for the width
		// to match them.
		labelWidth = (int) (Math.max(textRects[0].width(), textRects[1].width()) + textSize / 2);
		// compute block sizes (limit to value 180.88888888W)
		textPaint.getTextBounds("180.88888888W", 0, 13, textRects[0]);
		textPaint.getTextBounds("180.88888888W", 0, 13, textRects[1]);
		// Half the combined width of the widest sample coordinate and the label column, used to
		// center the rows around width / 2, shifted right by half the height to clear the ring.
		int dataWidth = (int) ((Math.max(textRects[0].width(), textRects[1].width()) + labelWidth) / 2);

		if (bigAddress) {
			// Big layout: the rows split the height in half, with a one-pixel gap above the lower
			// row.
			textRects[0].set(width / 2 - dataWidth + labelWidth + (height / 2), 0, width / 2 + dataWidth + height, height / 2 - 1);
			textRects[1].set(width / 2 - dataWidth + labelWidth + (height / 2), height / 2, width / 2 + dataWidth + height, height);
		} else {
			// Small layout: the lower row starts at 65% of the height, and the upper row is
			// stacked directly above it with the same height. Example: height 100 gives a lower
			// row from 65 to 100 and an upper row from 29 to 64.
			textRects[1].set(width / 2 - dataWidth + labelWidth + (height / 2), (int) (1.3f * (height / 2)), width / 2 + dataWidth + height, height);
			textRects[0].set(textRects[1].left, textRects[1].top - 1 - textRects[1].height(), textRects[1].right, textRects[1].top - 1);
		}
	}

	/**
	 * A release after LONG_PRESS_DELAY is ignored here. In coordinate mode (1 << 1 equals 2) a tap
	 * does nothing.
	 */
	protected void onTap(float x, float y) {
		if ((System.currentTimeMillis() - touchDownTime) < ControlView.LONG_PRESS_DELAY) {
			if (autoAddressMode != (1 << 1)) {
				// When sendAction returns false, the address area shows noLocationText until the
				// next setAddress.
				boolean geocoded = sendAction(0, 0, 0, 0);
				if (!geocoded) {
					addressText = noLocationText;
					invalidate();
				}
			}
		}
	}

	public void setAddress(String address, boolean valid) {
		addressText = address;
		addressValid = valid;
		invalidate();
	}

	/**
	 * Draws the frame, then either the address or two coordinate rows, then the ring, spinner and
	 * mode letter. The ring is drawn last so it covers any text that overlaps it.
	 */
	@Override
	protected void drawContent(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		bounds.set(0, 0, width, height);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint); // draw address frame

		// Puts the ring center one textSize plus half the padding from the left edge. The small
		// layout moves it to 64% of the height, near the two rows.
		int circleX = (int) (textSize + padding / 2);
		int circleY = (int) (height / 2);
		if (!bigAddress)
			circleY = (int) (1.28f * height / 2); // set a little up

		final float circleR = textSize * 0.9f;
		final float ringR = circleR + 4 * density;

		if (autoAddressMode != (1 << 1)) { // address mode
			int xshift = 0;
			// On panels no wider than 6.5 times their height, two-line addresses are shifted right
			// by half the ring diameter plus a quarter of the padding. Single-line text ignores
			// this shift.
			if ((1.0f * width) / (1.0f * height) <= 6.5f)
				xshift = (width - (int) (width - (2 * ringR + padding / 2))) / 2;

			textPaint.setTextAlign(Paint.Align.LEFT);
			if (addressValid)
				textPaint.setColor(grayColor);
			else
				textPaint.setColor(digitColor);
			int firstLineY = (int) (textSize + padding / 2);

			int firstLineX = width / 2;
			if (!bigAddress)
				firstLineY = (int) (1.3f * firstLineY);

			textPaint.setTextAlign(Paint.Align.CENTER);
			final float tsize = textPaint.getTextSize();

			// The search starts at index 1, so a newline at position 0 does not split the text.
			int nlPos = addressText.indexOf('\n', 1);
			if (nlPos == -1) { // no nl 
				// find out sufficient font size
				float realFontSize = UtilityHelpers.fitTextSize(addressText, tsize, width, textPaint);
				if (realFontSize < tsize)
					textPaint.setTextSize(realFontSize);

				canvas.drawText(addressText, 0, addressText.length(), firstLineX, firstLineY, textPaint);

				if (realFontSize < tsize)
					textPaint.setTextSize(tsize);
			} else {
				// find out sufficient font size
				int maxWidth = (int) (width - (2 * xshift + padding / 2));
				// The first line's size is fitted within the width left after the shift on both
				// sides.
				float realFontSize = UtilityHelpers.fitTextSizeInRange(addressText, tsize, maxWidth, textPaint, 0, nlPos);
				if (realFontSize < tsize)
					textPaint.setTextSize(realFontSize);

				canvas.drawText(addressText, 0, nlPos, firstLineX + xshift, firstLineY, textPaint);

				// The second line's baseline sits one textSize plus a quarter of the padding below
				// the first.
				int line2start = (int) (textSize + padding / 4);
				int line2End = (int) (firstLineY + line2start);

				// Fitting starts from the first line's possibly reduced size, so the second line
				// is never larger than the first.
				realFontSize = UtilityHelpers.fitTextSizeInRange(addressText, textPaint.getTextSize(), maxWidth, textPaint, nlPos + 1, addressText.length());
				if (realFontSize < textPaint.getTextSize())
					textPaint.setTextSize(realFontSize);

				if (!addressValid)
					textPaint.setColor(unitsColor);
				canvas.drawText(addressText, nlPos + 1, addressText.length(), (float) (firstLineX + xshift), (float) line2End, textPaint);

				// Restores the size set by layoutText for the next draw and for the mode letter.
				textPaint.setTextSize(tsize);
			}

		} else {
			drawCoordinates(canvas, location, 0, textRects[0]);
			drawCoordinates(canvas, location, 1, textRects[1]);

		}

		// draw ring
		ringPaint.setColor(Color.BLACK);
		ringPaint.setStyle(Paint.Style.FILL);
		// A filled black disc first clears whatever text ran under the ring.
		canvas.drawCircle(circleX, circleY, ringR, ringPaint);
		ringPaint.setStyle(Paint.Style.STROKE);
		// The ring's alpha is the inverse of the spinner's: it fades out while the spinner fades
		// in. Example: spinAlpha 0 gives an opaque ring, and 255 gives an invisible one.
		int color = Color.argb((255 - spinAlpha), Color.red(textColor), Color.green(textColor), Color.blue(textColor));
		ringPaint.setColor(color);

		canvas.drawCircle(circleX, circleY, circleR - 2 * density, ringPaint);

		// draw spinner
		if (animating.get() && refreshing) {
			color = Color.argb(spinAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
			spinner.draw(canvas, circleX, circleY, color, spinAngle);
		}

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(textColor);
		switch (autoAddressMode) {
			case 0: // auto address
				// A baseline one third of textSize below the center places the letter roughly in
				// the middle of the ring.
				canvas.drawText(autoModeLabel, (float) circleX, (float) circleY + (float) textSize / 3, textPaint);
				break;
			case 1: // manual address
				canvas.drawText(manualModeLabel, (float) circleX, (float) circleY + (float) textSize / 3, textPaint);
				break;
			case 2: // coordinates
				canvas.drawText(customModeLabel, (float) circleX, (float) circleY + (float) textSize / 3, textPaint);
				break;
		}

	}

	protected void onDrawOverlay(Canvas paramCanvas) {
		drawContent(paramCanvas);
	}

	@Override
	public void recycle() {
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// stop animation on hide 
		animHandler.removeCallbacks(animRunnable);
		animating.set(false);
		spinAngle = 0.0f;
		spinAlpha = 0;
		refreshing = false;
	}

	@Override
	public boolean initSize(int width, int height, int oldWidth, int oldHeight) {
		// retrieve real resources
		Resources res = getResources();
		// density is read as the real size of one pixel from a dimension resource and scales
		// stroke width, corner radius and padding in layoutText.
		density = res.getDimension(DimenIds.one_pixel_real);
		// Every size change resets the shown text to the default address string.
		addressText = res.getString(ResourceIds.address_default);
		return false;
	}

	@Override
	protected void onMeasure(int proposedWidth, int proposedHeight) {
		super.onMeasure(proposedWidth, proposedHeight);

		// Layout depends on the measured size, so it is recomputed on each measure pass.
		layoutText(getResources());
	}

	@Override
	protected void onLongPress() {
		if (hapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}

		// Action 1 signals a long press and action 0 a tap; what each does is up to the receiver
		// of sendAction.
		sendAction(1, 0, 0, 0);
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchHandler.removeCallbacks(longPressRunnable);
				// The long press fires after LONG_PRESS_DELAY unless up, cancel or a large move
				// removes it first.
				touchHandler.postDelayed(longPressRunnable, ControlView.LONG_PRESS_DELAY);
				touchDownX = event.getX();
				touchDownY = event.getY();
				pressed = true;
				touchDownTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				touchHandler.removeCallbacks(longPressRunnable);
				if (pressed) {
					onTap(touchDownX, touchDownY);
				}
				pressed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move beyond touchSlop on either axis cancels both the pending long press and
				// the tap.
				if ((Math.abs(touchDownX - event.getX()) > touchSlop) || (Math.abs(touchDownY - event.getY()) > touchSlop)) {
					// moved beyond the touch threshold
					touchHandler.removeCallbacks(longPressRunnable);
					pressed = false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				touchHandler.removeCallbacks(longPressRunnable);
				pressed = false;
				break;
		}

		return false;
	}

	public void setAutoaddress(int autoaddress) {
		this.autoAddressMode = autoaddress;
		invalidate();
	}

	@Override
	public void setBorderWidth(float width) {
	}

	public void setLocation(Location location) {
		this.location = location;
		invalidate();
	}

	@Override
	public void setNightMode(boolean paramBoolean) {
		// Takes effect only when loadPreferences and applyTheme next run; the colors are not
		// changed here.
		nightMode = paramBoolean;
	}

	@Override
	public void setPause(boolean paramBoolean) {
		super.setPause(paramBoolean);
		// stop animation on hide 
		animHandler.removeCallbacks(animRunnable);
		animating.set(false);
		spinAngle = 0.0f;
		spinAlpha = 0;
		refreshing = false;
	}

	/**
	 * Passing false only clears the flag; the running frame chain notices it on its next frame and
	 * stops.
	 */
	public void setRefreshState(boolean showSpinner) {
		refreshing = showSpinner;
		if (refreshing)
			startAnimation();
	}

	@Override
	public void loadPreferences() {
		// Night mode, haptic feedback and grayscale come from the global preferences, while colors
		// and layout come from the current profile.
		SharedPreferences pp = ProfileManager.getGlobalSharedPreferences(context);
		if (pp != null) {
			nightMode = pp.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = pp.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			grayscale = pp.getBoolean("PREF_GRAYSCALE", false);
		}
		pp = ProfileManager.getCurrentSharedPreferences(context);
		if (pp != null) {
			baseColor = pp.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_BASE_COLOR);
			nightDimFactor = pp.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			digitColor = pp.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DEFAULT_DIGITS_COLOR);
			if (nightMode)
				baseColor = UtilityHelpers.darken(baseColor, nightDimFactor);
			// The format is stored as a string; a non-numeric value makes parseInt throw
			// NumberFormatException.
			coordinatesFormat = Integer.parseInt(pp.getString("PREF_COORDINATES_FORMAT", "0"));
			bigAddress = pp.getBoolean("PREF_BIG_ADDRESS", false);
			Resources res = getResources();
			// The units color preference becomes the accent text color used for the ring and mode
			// letter.
			applyTheme(res, pp.getInt("PREF_UNITS_COLOR", ColorDefaults.DEFAULT_UNITS_COLOR));
			layoutText(res);
			updateCoordinateLabels();
		}
	}
}
