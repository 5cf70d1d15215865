/*
 * Draws one trip point (the begin, end or maximum point, picked by mode) as a date cell, a time
 * cell and two coordinate cells, or an address instead of coordinates. layoutCells places the
 * cells for a vertical or horizontal layout, and onDraw reads times, locations and addresses from
 * the TripStatus given to setStatus. The view registers as a listener for the start or end address
 * lookup. A running lookup sets the refreshing flag and starts a Handler-driven frame loop that
 * rotates and fades a progress ring while the address is shown. A short tap inside the coordinate
 * area switches between coordinates and address.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.NeedlePointer;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.geo.GeoCoordConvertor;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements StatusListener so the TripStatus can report address lookup progress through
 * onStatusChanged.
 */
public class TripLocationView extends TripStatView implements TripStatus.StatusListener {

	static private String logTag = "TripLocationView";
	
	/**
	 * Drawn after the time when the 12-hour clock is in use; static, so every instance shares
	 * them.
	 */
	static String amLabel = "am";
	static String pmLabel = "pm";
	
	/**
	 * Defaults only; loadLabels replaces most of these from resources in the constructor, before
	 * setMode reads the begin, end and max labels.
	 */
	String labelBegin = "BEGIN";
	String labelEnd = "END";
	String labelMax = "MAX";
	String labelDate = "DATE";
	String labelTime = "TIME";
	String labelLon = "LON";
	String labelLat = "LAT";
	String labelLocation = "LOCATION";
	String labelUnknown = "UNKNOWN";

	/**
	 * 0 shows the begin time and start location, 1 the end time and end location, 2 the max time
	 * and current location.
	 */
	private int mode = 0;
	
	/**
	 * Pixel distance a finger may move after ACTION_DOWN before the pending tap and long press are
	 * dropped.
	 */
	protected int scaledTouchSlop = 1;
	
	
	/**
	 * Union of the two coordinate cells' label areas, set in layoutCells; used as the tap hit box,
	 * the address text box and the ring centre.
	 */
	protected Rect drawBounds = new Rect();
	/**
	 * Sized in layoutCells to 90% of the coordinate cell's label height.
	 */
	private NeedlePointer progressRing = new NeedlePointer(100);
	private Rect lineBounds = new Rect(); // for multiline text measuring
	
	/**
	 * Filled by convert() on every drawCoordinates call; its fields are then read according to
	 * coordFormat.
	 */
	GeoCoordConvertor coordinate = new GeoCoordConvertor(); // for coordinates conversion
	
	/**
	 * These strings are overwritten on each drawCoordinates call with a valid location, so the
	 * initial values only matter before the first one.
	 */
	protected String coordA= "";
	protected String coordB= "";
	protected String address = "";
	protected String lonValue = "00° 00' 00\"";
	protected String latValue = "00° 00' 00\"";
	protected String lonHemisphere = "W";
	protected String latHemisphere = "N";
	
	/**
	 * Hemisphere suffixes for the default degree/minute/second format, loaded from resources.
	 */
	protected String northLabel = "";
	protected String southLabel = "";
	protected String eastLabel = "";
	protected String westLabel = "";
	protected String zoneSquareLabel = "Zone,Square";

	protected String zoneLabel = "Zone";
	protected String gridLabel = "Grid";
	protected String eastingLabel = "Easting";
	protected String northingLabel = "Northing";
	protected String outOfAreaLabel = "out of area";
	protected String addressLabel = "ADDRESS";
	
	protected StringBuilder textBuilder = new StringBuilder();
	
	/**
	 * Created lazily in layoutCells with five slots; only 0 (date), 1 (time), 2 and 3 (coordinate
	 * rows) are filled.
	 */
	StatCell[] cells = null;
	
	protected boolean hapticEnabled = true;
	
	@Override
	public float getBaseFontSize()
	{
		return 0;
	}
	
	/**
	 * Labels load before setMode so the header label is the localized begin, end or max text; for
	 * any other mode it stays "LOCATION".
	 */
	public TripLocationView(Context context, int modeIn) {
		super(context);
		scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		loadLabels();
		
		// Shrinks the inherited small text base to 70%, for example 20 becomes 14; this size
		// offsets the am/pm label in drawTime.
		smallTextBase = (int) (smallTextBase * 0.7f);
		
		unitPaint.setTypeface(typeface);
		
		this.label = "LOCATION";

		setMode(modeIn);
		
	}

	/**
	 * True while a frame chain is posted; startAnimation's getAndSet keeps a second chain from
	 * starting.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);
    private float rotationAngle;
    private float rotationFraction;
    private int rotationSpeed = 60; // градусов в секунду
    private int fadeAlpha;
    private int fadeSpeed = 300; // уровней (0-255) в секунду
    private int fadeDirection;
    /**
     * While true, frames stop advancing and no next frame is posted, so the animation halts after
     * the current frame.
     */
    public boolean frozen = false;
    /**
     * Set only by setRefreshState; keeps the frame loop alive and makes onDraw consider the ring.
     */
    private boolean refreshing = false;
    private long lastFrameTime = 0;
    private Handler animationHandler = new Handler();
    
    /**
     * One animation frame: it handles the end of a refresh, advances the angle and alpha by the
     * time since the previous frame, schedules the next frame, and redraws.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            
            // Once refreshing ends, the first such frame flips a fading-in ring to fading out. A
            // later frame with the direction already negative, or with alpha at 0, removes pending
            // frames and resets angle and alpha to 0.
            if (!refreshing) {
                if (fadeAlpha > 0 && fadeDirection > 0) {
                	// last frame settings
                    fadeDirection = -1;
                    if (fadeAlpha > 255)
                    	fadeAlpha = 255;
                } else {
                    // Анимация завершена
                	synchronized (animating) {
                	    animationHandler.removeCallbacks(this);
                        animating.set(false);
                        rotationAngle = 0;
                        fadeAlpha = 0;
                	}
                }
            }
    		// The next frame is posted only from here, so when none of these conditions hold the
    		// chain simply ends. Example at 70 ms: the angle grows by 60×0.07 = 4.2° and alpha by
    		// 300×0.07 = 21, so alpha goes from 1 to 255 in about 13 frames.
    		if (refreshing || (fadeAlpha > 0)) {        
        		if (!frozen && animating.get()) {
	                // Рассчитываем время, прошедшее с последнего кадра
	                float deltaTime = (now - lastFrameTime) / 1000f;
	                
	                // Обновляем угол вращения
	                rotationAngle += rotationSpeed * deltaTime;
	                // Keeps the angle in 0–360 so the fraction stays in 0–1.
	                rotationAngle %= 360; // Зацикливаем угол
	                rotationFraction = rotationAngle / 360;
	                
	                // Обновляем прозрачность
	                fadeAlpha += fadeSpeed * deltaTime * fadeDirection;
	                if (fadeAlpha > 255) fadeAlpha = 255;
	                if (fadeAlpha < 0) fadeAlpha = 0;
	                
	                // Планируем следующий кадр
	                animationHandler.postDelayed(this, animationDelay);
        		} 
    		}
            // Runs on every frame, including the last one, so the ring's final state (gone after
            // reset) is redrawn.
            invalidate();
            
            lastFrameTime = now;
        }
    };

    /**
     * 70 ms gives about 14 frames per second.
     */
    private static long animationDelay = 70; // задержка между кадрами (мс)
	
    /**
     * Starts a frame chain only if none is running; a call during a running chain leaves it alone.
     * Bumping alpha from 0 to 1 means that if refreshing is cleared before the first frame, that
     * frame takes the fade branch instead of stopping at once.
     */
    private void startAnimation() {
        synchronized (this) {
            if (!animating.getAndSet(true)) {
                rotationAngle = 0;
                fadeDirection = 1;
                if (fadeAlpha == 0)
                	fadeAlpha = 1;
                lastFrameTime = System.currentTimeMillis();
                // Drops any already posted frame so exactly one chain runs.
                animationHandler.removeCallbacks(animationRunnable);
                animationHandler.postDelayed(animationRunnable, 0);
            }
        }
    }
    
	/**
	 * Splits the absolute value into whole degrees, minutes and seconds, dropping the sign;
	 * callers append the hemisphere label. Example: -12.5125 gives 12°, 0.5125×60 = 30.75 so 30',
	 * then 0.75×60 = 45.00 seconds, "12°30'45.00\"". The format uses the default locale, so the
	 * decimal separator may differ.
	 */
	private String formatDegrees(double degrees) {
		double a = Math.abs(degrees);
		int intDegrees = (int) Math.floor(a);
		double frac = a - intDegrees;
		a = frac * 60;
		int intMinutes = (int) Math.floor(a);
		frac = a - intMinutes;
		a = frac * 60;
		float seconds = (float) a;
		return String.format("%d°%d'%.2f\"", intDegrees, intMinutes, seconds);
	}

	
	/**
	 * Draws the address at 1.2× label size, coloured by the actual flag. With no address it draws
	 * the error text at label size in the label colour, and with neither it draws nothing.
	 */
	private void drawTextOrFallback(Canvas canvasIn, String text, String errorText, Rect boundsIn, Rect textR, boolean actual) {
		if (text != null) {
			float textSize = labelTextSize * 1.2f;
			drawMultilineText(canvasIn, text, boundsIn, actual, textSize);
		}
		else if (errorText != null) {
			drawMultilineText(canvasIn, errorText, boundsIn, true, labelTextSize);
		}
		
	}

	private void drawMultilineText(Canvas canvasIn, String text, Rect boundsIn, boolean isPending, float textSize) {
		labelPaint.setTextAlign(Align.LEFT);
		labelPaint.setTextSize(textSize);
		if (isPending) {
			labelPaint.setColor(labelColor);
		}
		else {
			labelPaint.setColor(valueColor);
		}

		// split text to lines
		int nextNewLine = 0;
		int startLine = 0;
		int maxWidth = 0;
		do {
			// Searching from index+1 means a newline at index 0 is not taken as a break. Example
			// "A\nBC": the break is found at 1, "A" is measured as [0,1), then "BC" as [2,4), and
			// the search returns -1 and ends the loop.
			nextNewLine = text.indexOf('\n', nextNewLine + 1);
			if (nextNewLine == -1) {
				labelPaint.getTextBounds(text, startLine, text.length(), lineBounds);
			}
			else {
				labelPaint.getTextBounds(text, startLine, nextNewLine, lineBounds);
			}
			
			if (maxWidth < lineBounds.width()) {
				maxWidth = lineBounds.width();
			}
			
			startLine = nextNewLine + 1;
		} while(nextNewLine < text.length() && nextNewLine != -1);
		if (maxWidth > boundsIn.width()) {
			maxWidth = boundsIn.width();
		}
		
		int x = boundsIn.centerX() - maxWidth/2;
		// The first baseline uses labelTextSize while later lines advance by textSize, so line
		// spacing follows the size chosen by the caller.
		int y2 = (int)(boundsIn.top + labelTextSize);
		nextNewLine = 0;
		startLine = 0;
		do {
			nextNewLine = text.indexOf('\n', nextNewLine + 1);
			if (nextNewLine == -1) {
				canvasIn.drawText(text, startLine, text.length(), x, y2, labelPaint);
			}
			else {
				canvasIn.drawText(text, startLine, nextNewLine, x, y2, labelPaint);
			}
			
			y2 += textSize;
			
			startLine = nextNewLine + 1;
		} while(nextNewLine < text.length() && nextNewLine != -1);			
	}

	/**
	 * A timestamp of 0 or less falls back to the current time, and fields are read from a UTC
	 * calendar. The day of month is drawn large at the bottom right of the value area, the weekday
	 * at the top of the text area, and month and year at its bottom.
	 */
	private void drawDate(Canvas canvas, long timeStamp, Rect drawR, Rect textR) {
		long t = timeStamp > 0 ? timeStamp : System.currentTimeMillis();
		Calendar calendar = UtilityHelpers.getUtcCalendar(t);

		valuePaint.setColor(valueColor);
		float textSize = valueTextSize * 1.15f; 
		valuePaint.setTextSize(textSize);
		valuePaint.setTextAlign(Align.RIGHT);			
		int dmonth = calendar.get(Calendar.DAY_OF_MONTH); 
		String monthStr = String.valueOf(dmonth);			
		canvas.drawText(monthStr, drawR.right, drawR.bottom, valuePaint);
		
		// Caps the size at the text area height; e.g. valueTextSize 60 gives 69, capped to 50 by a
		// 50 px area. The weekday then starts from 50/3×1.15 ≈ 19.2 and month/year use 50×2/3×1.2
		// = 40.
		if(textSize > textR.height())
				textSize = textR.height();
		
		// draw weekday at top third
		String weekDay = String.format("%tA", calendar).toUpperCase();
		
        // The weekday name and month name come from the default locale.
        float weekDaySize = UtilityHelpers.fitTextSize(weekDay, textSize/3 * 1.15f, textR.width(), valuePaint);
		valuePaint.setTextSize(weekDaySize);
		valuePaint.setTextAlign(Align.LEFT);
		int x2 = textR.left;
		float y2 = textR.top + weekDaySize;
		// Raises the weekday baseline by the inherited baseline ratio of its own size.
		canvas.drawText(weekDay, x2, y2 - weekDaySize * baselineRatio, valuePaint);
		// draw month and year at  the bottom
		String myDate = String.format("%tb %tY", calendar, calendar).toUpperCase();
		textSize = textSize*2/3 * 1.2f;
		valuePaint.setTextSize(textSize);		
		canvas.drawText(myDate, textR.left, textR.bottom, valuePaint);
		
	}

	private void drawCoordinates(Canvas canvasIn, Location location, int line, Rect drawR, Rect textR) {
		double lat = 0;
		double lon = 0;
		double alt = 0;
		boolean valid = false;
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			alt = location.getAltitude();
			valid = true;
		}		

		valuePaint.setTextAlign(Align.CENTER);
		// Sample of the widest expected text; the size is fitted against its width so both rows
		// share one size.
		final String longestText = "180.88888888W";
		float textSize = valueTextSize; 
		if (drawR.height() < textSize) {
			textSize = 1.2f * drawR.height();
		}
		textSize = UtilityHelpers.fitTextSize (longestText, textSize, drawR.width(), valuePaint);
		valuePaint.setTextSize(textSize);
		// Only the baseline offset is capped to the area height; the paint keeps the fitted size.
		if (textSize > drawR.height()) {
			textSize = drawR.height();
		}
		if (valid) {
			// Converting on every call means one frame converts the same location twice, once per
			// row.
			coordinate.convert(lat, lon, alt, coordFormat);
			switch(coordFormat) {
			case 0:
			case 1:
			case 2:
				latValue = coordinate.latLonLatitude;
				lonValue = coordinate.latLonLongtitude;
				latHemisphere = coordinate.sLatSuffix;
				lonHemisphere = coordinate.sLngSuffix;
				// The crop happens before the hemisphere suffix is appended, so the suffix is
				// always kept.
				if (coordFormat != 2) {
					// crop 13 -> 12
					if (latValue.length() > 12) {
						latValue = latValue.substring(0,  12);
					}
					if (lonValue.length() > 12) {
						lonValue = lonValue.substring(0,  12);
					}
					
				}
				
				latValue += latHemisphere;				
				lonValue += lonHemisphere;
				
				// Row 0 shows longitude and row 1 latitude, matching the LON/LAT captions from
				// updateCellLabels.
				if (line == 0) {
					canvasIn.drawText(lonValue, drawR.centerX(), drawR.top + textSize, valuePaint);
				}
				else {
					canvasIn.drawText(latValue, drawR.centerX(), drawR.top + textSize, valuePaint);
				}
				
				break;
				
			// Row 0 shows zone and square, row 1 northing then easting.
			case 3:
				latValue = coordinate.mgrsNorthing;
				lonValue = coordinate.mgrsEasting;
				coordA = coordinate.mgrsZone;
				coordB = coordinate.mgrsSquare;
				
				textBuilder.setLength(0);
				if (line == 0) {
						textBuilder.append(coordA).append(" ").append(coordB);
                        canvasIn.drawText(textBuilder.toString(), drawR.centerX(), drawR.top + textSize, valuePaint);
                } else {
						textBuilder.append(latValue).append(" ").append(lonValue);
                        canvasIn.drawText(textBuilder.toString(), drawR.centerX(), drawR.top + textSize, valuePaint);
                }
				break;
			
			// Row 0 shows zone plus easting, row 1 zone plus northing; both also overwrite
			// latValue and lonValue.
			case 4:
				String northFirst = latValue = coordinate.utmZone + " " + coordinate.utmNorthing;
				String eastFirst = lonValue = coordinate.utmZone + " " + coordinate.utmEasting;
				if (line == 0) {
					canvasIn.drawText(eastFirst, drawR.centerX(), drawR.top + textSize, valuePaint);
				}
				else {
					canvasIn.drawText(northFirst, drawR.centerX(), drawR.top + textSize, valuePaint);
				}
				break;
			
			// An empty zone means the point lies outside this grid, and both rows then show the
			// out-of-area label in the label paint. This branch overwrites the address field with
			// the zone.
			case 5:
				latValue = coordinate.osgbNorthing;
				lonValue = coordinate.osgbEasting;
				address = coordinate.osgbZone;
				
				if (address.length() > 0) {
					if (line == 0) {
						canvasIn.drawText(address, drawR.centerX(), drawR.top + textSize, valuePaint);
					}
					else {
						textBuilder.setLength(0);
						canvasIn.drawText(textBuilder.append(lonValue).append(" ").append(latValue).toString(), drawR.centerX(), drawR.top + textSize, valuePaint);
					}
						
				}
				else {
					canvasIn.drawText(outOfAreaLabel, drawR.centerX(), drawR.top + textSize, labelPaint);
				}
				
				break;
			// Any other format value uses this class's own degree/minute/second text with the
			// localized hemisphere suffixes, drawn at the left edge x.
			default:
				if (lat < 0)   { latHemisphere = southLabel; } else { latHemisphere = northLabel; }
				if (lon < 0)   { lonHemisphere = westLabel; } else { lonHemisphere = eastLabel; }
				latValue = formatDegrees(lat) + latHemisphere;
				lonValue = formatDegrees(lon) + lonHemisphere;
				if (line == 0) {
					canvasIn.drawText(lonValue, drawR.left, drawR.top + textSize, valuePaint);
				}
				else {
					canvasIn.drawText(latValue, drawR.left, drawR.top + textSize, valuePaint);
				}
				
				break;
			}
		}
		else {
			canvasIn.drawText(labelUnknown, drawR.centerX(), drawR.top+textSize, valuePaint);
		}
	}
	
	/**
	 * Draws "h:mm" right-aligned so it ends at xT, and smaller ":ss" left-aligned starting at xT.
	 * A true actual flag uses the label colour, false the value colour; the paint ends in the
	 * value colour. Example: 14:05:09 UTC on a 12-hour clock gives "2:05", ":09" and the pm label.
	 */
	private void drawTime(Canvas canvas, long mTime, int xT, int yT, boolean actual) {
		valuePaint.setTextSize(valueTextSize);
		
		if (actual) {
			valuePaint.setColor(labelColor);
		}
		else {
			valuePaint.setColor(valueColor);
		}
		
		// No timestamp (0 or less) shows dashes, plus the am label on a 12-hour clock to keep the
		// layout steady.
		if (mTime <= 0) {
			// draw blanks
			valuePaint.setTextAlign(Align.RIGHT);
			canvas.drawText("--:--", xT, yT, valuePaint);									
			valuePaint.setTextAlign(Align.LEFT);
			if (!use24Clock) {
				canvas.drawText(amLabel, xT + smallTextBase*0.5f, yT, unitPaint);
			}
		}
		else {
			Calendar calendar = UtilityHelpers.getUtcCalendar(mTime);
			long seconds = calendar.get(Calendar.SECOND);
			long minutes = calendar.get(Calendar.MINUTE);
			long hours = 0;
			if (use24Clock) {
				hours = calendar.get(Calendar.HOUR_OF_DAY);
			}
			else {
				hours = calendar.get(Calendar.HOUR);
				// Calendar.HOUR is 0 at noon and midnight; 12-hour display shows 12 instead.
				hours = hours == 0 ? 12 : hours;
			}

			final String time_format = "%d:%02d";
			final String seconds_format = ":%02d";
			// Locale.US keeps ASCII digits whatever the device locale.
			String mainText = String.format(Locale.US, time_format, hours, minutes);
			valuePaint.setTextAlign(Align.RIGHT);
			canvas.drawText(mainText, xT, yT, valuePaint);
			
			String secondsText = String.format(Locale.US, seconds_format, seconds);
			valuePaint.setTextSize(hintTextSize*0.7f);
			valuePaint.setTextAlign(Align.LEFT);
			// Raises the smaller seconds text toward the top of the main digits. Example:
			// valueTextSize 60 and hintTextSize 30 give size 21 and baseline yT − 39 + 7.2 = yT −
			// 31.8.
			canvas.drawText(secondsText, xT, yT - (valueTextSize - hintTextSize*0.7f) + valueTextSize*0.12f, valuePaint);
			
			if (!use24Clock) {
				String amPmText;
				if (calendar.get(Calendar.AM_PM) == Calendar.PM)
				{
					amPmText = pmLabel;
				}
				else {
					amPmText = amLabel;
				}
				canvas.drawText(amPmText, xT + smallTextBase*0.5f, yT, unitPaint);
				
			}
		}
		
		valuePaint.setColor(valueColor);
	}
	
	/**
	 * Serialized on the view; a long press goes to the inherited onLongPress and a short one to
	 * performTap.
	 */
	private void handlePress(boolean longPress) {
		synchronized(this) {
			if(longPress) {
				onLongPress();
			}
			else { 
				performTap();
			}
		}
	}
	
	private Handler pressHandler = new Handler();
	private float touchX = 0;
	private float touchY = 0;
	private boolean pressPending = false;
	
	/**
	 * Long-press timer posted on ACTION_DOWN. Clearing pressPending first stops the following
	 * ACTION_UP from also firing a tap.
	 */
	private Runnable pressRunnable = new Runnable() {

		@Override
		public void run() {
			pressPending = false;
			handlePress(true);
		}
		
	};
	
	/**
	 * Zero is ignored, and any value whose low four bits are not 1 leaves the refresh state
	 * unchanged; stopping comes only through onStatusChanged.
	 */
	private void applyStatusFlags(int flags) {
		if (flags == 0)
			return;
		// low nibble 1 means the lookup is running
		if ((flags & 0xf) == 1) {
			setRefreshState(true);
		} 
	}
	
	/**
	 * Sets the two coordinate captions for the current coordFormat; formats outside 0–5 keep
	 * whatever captions the cells already hold. Does nothing before layoutCells creates the cells.
	 */
	private void updateCellLabels() {
		if (cells == null || cells[2] == null)
			return;
		
		switch(coordFormat) {
		case 0:
		case 1:
		case 2:
			cells[2].text = labelLon;
			cells[3].text = labelLat;
			break;
		
		case 3:
			cells[2].text = zoneSquareLabel;
			cells[3].text = gridLabel;
			break;
		
		case 4:
			cells[2].text = eastingLabel;
			cells[3].text = northingLabel;
			break;
		
		case 5:
			cells[2].text = zoneLabel;
			cells[3].text = gridLabel;
			break;
		
		}
	}
	
	/**
	 * Static, so every instance of this view shares it: a tap on one changes what all of them draw
	 * at their next draw.
	 */
	private static boolean showingAddress = false;
	
	/**
	 * Only this view is invalidated; other instances pick up the shared flag when they next draw.
	 */
	private void switchLocationAddress() {
		Log.d(logTag, "switch location/address");
		showingAddress = !showingAddress;
		invalidate();
	}
		
	/**
	 * Called from the constructor and loadPreferences. addressLabel, amLabel and pmLabel are not
	 * set here, and the header label changes only when setMode runs again.
	 */
	private void loadLabels() {
		Resources res = getResources();
		labelLon 		= res.getString(ResourceIds.info_longitude);
		labelLat 		= res.getString(ResourceIds.info_latitude);
		northLabel 		= res.getString(ResourceIds.north_lat);
		southLabel 		= res.getString(ResourceIds.south_lat);
		eastLabel 		= res.getString(ResourceIds.east_lon);
		westLabel 		= res.getString(ResourceIds.west_lon);
		outOfAreaLabel 		= res.getString(ResourceIds.coord_out_of_area);
		zoneSquareLabel 	= res.getString(ResourceIds.coord_zone_square);
		zoneLabel 		= res.getString(ResourceIds.coord_zone);
		gridLabel 		= res.getString(ResourceIds.coord_grid);
		eastingLabel 		= res.getString(ResourceIds.coord_easting);
		northingLabel 		= res.getString(ResourceIds.coord_northing);
		labelBegin 		= res.getString(ResourceIds.trip_location_begin);
		labelEnd 		= res.getString(ResourceIds.trip_location_end);
		labelMax 		= res.getString(ResourceIds.trip_location_max);
		labelDate 		= res.getString(ResourceIds.trip_location_date);
		labelTime 		= res.getString(ResourceIds.trip_location_time);
		labelLocation 	= res.getString(ResourceIds.trip_location_loc);
		labelUnknown 	= res.getString(ResourceIds.trip_location_unknown);
	}
	
	/**
	 * Creates the cells on first call, then sizes them for the current measured width and height.
	 * Vertical layout stacks four equal rows below the header. Horizontal layout puts date (30%
	 * width) and time (25%) side by side, with the two coordinate rows stacked in the remaining
	 * width.
	 */
	protected void layoutCells() {
		
		if (cells == null) {
			// create cells with basic sizes & labels
			cells = new StatCell[5];
			cells[0] = new StatCell(labelDate);
			cells[1] = new StatCell(labelTime);
			cells[2] = new StatCell(labelLon);
			cells[3] = new StatCell(labelLat);
			updateCellLabels();
		}
		
		// set cells sizes
		if (cells != null) {
			// Example with height 400, header bounds 0–40 and padding 10: vertDrawH = 400 − 45 =
			// 355, each row is about 83 px tall, and rows start near y 45, 133, 222 and 311.
			if (vertical) {
				cells[2].textOverride = null;
				cells[3].textOverride = null;
				int vertDrawH = (int) (measuredHeight - (textBounds.height() + textBounds.top + padding / 2)); 
				cells[0].layoutValue(measuredWidth - (int)padding, (int)(vertDrawH/4f - padding/2), 
							(int)padding, (int)(textBounds.bottom + padding/2),
							Align.LEFT);
				cells[1].layoutLabel(measuredWidth - (int)padding, (int)(vertDrawH/4f - padding/2), 
						(int)padding, (int)(textBounds.bottom + padding/2 + vertDrawH/4), Align.LEFT);
				
				cells[2].layoutLabel(measuredWidth - (int)padding, (int)(vertDrawH/4f - padding/2), 
						(int)padding, (int)(textBounds.bottom + padding/2 + vertDrawH/2),
						Align.LEFT);
				cells[3].layoutLabel(measuredWidth - (int)padding, (int)(vertDrawH/4f - padding/2), 
						(int)padding, (int)(textBounds.bottom + padding/2 + vertDrawH*3/4),
						Align.LEFT);
				progressRing.setSize((int)(cells[2].labelArea.height() * 0.9f));
			}
			else {
				// choose cell with longer text for 2 cells
				
				if (cells[2].text.length() > cells[3].text.length()) {
					// Both coordinate cells get the same override text, the longer of the two
					// captions, so the two rows are laid out from identical text.
					cells[2].textOverride = cells[2].text;
					cells[3].textOverride = cells[2].text;
				}
				else {
					cells[2].textOverride = cells[3].text;
					cells[3].textOverride = cells[3].text;				
				}
				
				// set cells draw areas
				float uBaseY = (int) (measuredHeight - padding);
				// date cell
				cells[0].layoutValue((int)(measuredWidth * 0.3f), 
							(int)(uBaseY - padding/2), 
							textBounds.left, textBounds.bottom,
							Align.CENTER);
				// time cell
				cells[1].layoutLabel((int)(measuredWidth * 0.25f), 
						(int)(uBaseY - padding/2),
						textBounds.left + (int)(measuredWidth * 0.3f), textBounds.bottom,
						Align.CENTER);
				// coordinate cells
				cells[2].layoutLabel((int)(measuredWidth * 0.45f - padding), 
						(int)(uBaseY - padding/2)/2, 
						textBounds.left + (int)(measuredWidth * 0.55f), textBounds.bottom,
						Align.CENTER);
				cells[3].layoutLabel((int)(measuredWidth * 0.45f - padding), 
						(int)(uBaseY - padding/2)/2,
						textBounds.left + (int)(measuredWidth * 0.55f), textBounds.bottom + (int)(uBaseY - padding/2)/2,
						Align.CENTER);
				progressRing.setSize((int)(cells[2].labelArea.height() * 0.9f));
			}
			
			// The address and the ring use the combined area of both coordinate rows; horizontally
			// its left edge moves to the caption start of row 2.
			drawBounds.set(cells[2].labelArea);
			drawBounds.union(cells[3].labelArea);
			if (!vertical) {
				drawBounds.left = cells[2].labelBounds.left;
				
			}
		}
	}
	
	/**
	 * Taps outside the coordinate/address area do nothing; inside, optional haptic feedback
	 * precedes the toggle.
	 */
	protected void performTap() {
		if (drawBounds.contains((int)touchX, (int)touchY)) {
			if (hapticEnabled)
			{
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
			switchLocationAddress();
		}
	}
	
	/**
	 * Serializes status callbacks that may arrive from the lookup.
	 */
	private Object syncLock = new Object();
	
	/**
	 * Compares the whole flags value rather than its low four bits: 1 starts refreshing, 0 and 2
	 * stop it, and any other value is ignored.
	 */
	@Override
	public void onStatusChanged(int type, int flags, int status) {
		synchronized(syncLock) {
			switch(flags) {
			case 0:
				setRefreshState(false);
				break;
			case 1:
				setRefreshState(true);
				break;
			case 2:
				setRefreshState(false);
				break;
			}
		}
	}

	
	/**
	 * Always returns false. DOWN arms the long-press timer and records the start point, UP fires a
	 * tap only if neither the long press nor movement has cleared pressPending, and MOVE falls
	 * through to the slop check below.
	 */
	@Override
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// delayed action => long tap !
			pressHandler.removeCallbacks(pressRunnable);
			pressHandler.postDelayed(pressRunnable, longPressTimeout);
			touchX = event.getX();
			touchY = event.getY();
			pressPending = true;
			break;
			
		case MotionEvent.ACTION_UP:
			// cancel long press action
			pressHandler.removeCallbacks(pressRunnable);
			if (pressPending) {
				performTap();
			}
			pressPending = false;
			return false;
		case MotionEvent.ACTION_CANCEL:
			pressHandler.removeCallbacks(pressRunnable);
			pressPending = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return false;
		}
		
		// Moving further than the slop on either axis cancels both the long press and the tap. The
		// slop is the scaled touch slop set in the constructor.
		if (Math.abs(touchX - event.getX()) > scaledTouchSlop 
				|| Math.abs(touchY - event.getY()) > scaledTouchSlop) {
			// cancel long press action
			pressHandler.removeCallbacks(pressRunnable);
			pressPending = false;
		}

		return false;
	}
	
	/**
	 * The order matters. Labels must be loaded before captions are chosen, and captions before
	 * layout, because horizontal layout picks the override from caption lengths. Missing
	 * preferences keep the current haptic setting.
	 */
	@Override
	public void loadPreferences() {
		super.loadPreferences();
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		loadLabels();
		updateCellLabels();
		layoutCells();
	}
	
	/**
	 * With no status only the background and header are drawn. Otherwise four cells are drawn:
	 * date and time captions and values, then either the coordinate rows or the address spanning
	 * both rows.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint debugPaint2 = new Paint();
		debugPaint2.setStyle(Paint.Style.STROKE);    	
		debugPaint2.setStrokeWidth(1.0f);
		debugPaint2.setColor(Color.RED);

		drawBackground(canvas);
		drawLabel(canvas);
		
		labelPaint.setColor(labelColor);
		// Horizontal layout puts the LOCATION or ADDRESS caption centred above the coordinate
		// area.
		if (!vertical) {
			labelPaint.setTextAlign(Align.CENTER);
			canvas.drawText(showingAddress ? addressLabel : labelLocation, drawBounds.centerX(), textBounds.bottom, labelPaint);
			labelPaint.setTextAlign(Align.LEFT);
		}
		// Draw cells
		if (status != null) {
			
			for (int i = 0; i < 4; i ++) {
				// draw field labels 
				if (i < 2) {
					if (!vertical && i <= 1) {
						canvas.drawText(cells[i].text, cells[i].labelBounds.left, cells[i].labelBounds.top, labelPaint);
					}
					else {
						canvas.drawText(cells[i].text, cells[i].labelBounds.left, cells[i].labelBounds.bottom, labelPaint);
					}
					
				}
				// draw field values 
				switch(i) {
				// Mode selects begin, end or max time; the date and time cells use the same
				// timestamp.
				case 0:
					switch(mode) {
					case 0:
						drawDate(canvas, status.getBeginTime(), cells[i].valueArea, cells[i].unitArea);
						break;
					case 1:	
						drawDate(canvas, status.getEndTime(), cells[i].valueArea, cells[i].unitArea);
						break;
					case 2:
						drawDate(canvas, status.getMaxTime(), cells[i].valueArea, cells[i].unitArea);
						break;
					}
					break;
				case 1:
					switch(mode) {
					case 0:
						drawTime(canvas, status.getBeginTime(), cells[i].valueArea.right, cells[i].valueArea.bottom, false);
						break;
					case 1:	
						// Only the end point can still be pending, which draws it in the label
						// colour.
						drawTime(canvas, status.getEndTime(), cells[i].valueArea.right, cells[i].valueArea.bottom, status.isPending());
						break;
					case 2:
						drawTime(canvas, status.getMaxTime(), cells[i].valueArea.right, cells[i].valueArea.bottom, false);
						break;
					}
					break;
				case 2:
				case 3:
					// the address spans both coordinate cells, drawn once
					if (i == 2 && showingAddress) {
						if (vertical) {
							labelPaint.setTextAlign(Align.LEFT);
							canvas.drawText(addressLabel, cells[2].labelBounds.left, cells[2].labelBounds.bottom, labelPaint);
						}
						// The address is drawn only once its lookup has finished. Mode 2 has no
						// address, so the area stays empty.
						switch(mode) {
						case 0:
							if (!status.isStartLookupRunning()) {
								drawTextOrFallback(canvas, status.getStartAddress(), status.startAddressError, drawBounds, cells[i].labelBounds, false);
							}
							break;
						case 1:
							if (!status.isEndLookupRunning()) {
								drawTextOrFallback(canvas, status.getEndAddress(), status.endAddressError, drawBounds, cells[i].labelBounds, status.isPending());
							}
							break;
						default:
							break;
						}
					}
					if (!showingAddress) {
						
						// draw coordinate caption
						if (!vertical && i <= 1) {
							canvas.drawText(cells[i].text, cells[i].labelBounds.left, cells[i].labelBounds.top, labelPaint);
						}
						else {
							canvas.drawText(cells[i].text, cells[i].labelBounds.left, cells[i].labelBounds.bottom, labelPaint);
						}
						switch(mode) {
						case 0:
							drawCoordinates(canvas, status.getStartLocation(), i - 2, cells[i].valueArea, cells[i].unitArea);
							break;
						case 1:	
							drawCoordinates(canvas, status.getEndLocation(), i - 2, cells[i].valueArea, cells[i].unitArea);
							break;
						case 2:
							drawCoordinates(canvas, status.getCurrentLocation(), i - 2, cells[i].valueArea, cells[i].unitArea);
							break;
						}
					}

					break;				
				default:
					break;
						
				}
			}
			
			// The ring appears only in address view, while refreshing, and when the lookup for
			// this mode is the one running; its alpha follows the fade animation.
			if (showingAddress) {
				// draw rotating ring near coordinates if needed
				if(refreshing) {
					if ((mode == 0 && status.isStartLookupRunning()) || (mode == 1 && status.isEndLookupRunning())) {
						int color = Color.argb(fadeAlpha, Color.red(unitColor), Color.green(unitColor), Color.blue(unitColor));
						progressRing.draw(canvas, drawBounds.centerX(), drawBounds.centerY(), color, rotationAngle);
					}
				}
			}
		}
	}
	
	/**
	 * Records the new size before laying out the cells, since layoutCells reads measuredWidth and
	 * measuredHeight.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		measuredWidth = right - left;
		measuredHeight = bottom - top;
		layoutCells();
	}

	/**
	 * Activation registers for lookup 0 in mode 0 and lookup 1 otherwise, then applies the current
	 * lookup state; mode 2 reads no state and applies 0, which changes nothing. Deactivation stops
	 * posted frames and unregisters, but leaves the refreshing flag as it is.
	 */
	@Override
	public void setActive(boolean active) {
		if (active) {
			if (status != null)
			{
				status.addListener(mode == 0 ? 0 : 1, this);
				int flags = 0;
				switch(mode) {
				case 0:
					flags = status.getLookupState(0);
					break;
				case 1:
					flags = status.getLookupState(1);
					break;
				}
				
				applyStatusFlags(flags);
			}
		}
		else {
			animationHandler.removeCallbacks(animationRunnable);
			animating.set(false);
			
			if (status != null)
				status.removeListener(mode == 0 ? 0 : 1, this);
			
			
		}
	}
	
	/**
	 * Modes outside 0–2 keep the current header label. Listener registration is not moved here, so
	 * the mode should be set before setStatus or setActive.
	 */
	public void setMode(int modeIn) {		
		mode = modeIn;
		
		switch(mode) {
		case 0:
			label = labelBegin;
			break;
			
		case 1:
			label = labelEnd;
			break;
			
		case 2:
			label = labelMax;
			break;
		}
		
	}
	
	
	/**
	 * True starts the frame chain if it is not running. False only clears the flag, and the
	 * running frame loop then fades the ring and stops itself.
	 */
	public void setRefreshState(boolean isRefreshing)
	{
		refreshing = isRefreshing;
		if (refreshing) {
			startAnimation();                    
		}
		
	}

	/**
	 * When a different previous status is replaced, this view unregisters from it. When the
	 * replacement is null, the previous status's lookup for this mode is also cancelled. The new
	 * status is registered and its current lookup state applied before it is handed to the
	 * superclass.
	 */
	@Override
	public void setStatus(TripStatus status) {
		if (this.status != null && this.status != status) {
			if (mode == 0) {
				this.status.removeListener(0, this);
				if (status == null)
					this.status.cancelStartLookup();
			}
			else {
				this.status.removeListener(1, this);
				if (status == null)
					this.status.cancelEndLookup();
			}
		}
		try {
			if (status != null)
			{
				status.addListener(mode == 0 ? 0 : 1, this);
				int flags = 0;
				switch(mode) {
				case 0:
					flags = status.getLookupState(0);
					break;
				case 1:
					flags = status.getLookupState(1);
					break;
				}
				
				applyStatusFlags(flags);
			}
			
			super.setStatus(status);
		}
		catch(NullPointerException ex) {
			if (status != null)
				Log.e(logTag, "val class=" + status.getClass().toString());
		}
	}
	
}
