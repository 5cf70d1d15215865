/*
 * Draws a round overlay gauge: a translucent track disc and, unless antiBurn is on, a thin white
 * ring or, in touch mode, a gapped double ring with a glyph. onMeasure passes the spec sizes to
 * updateLayout, which sets the centre, radius and arcRect that onDraw and subclasses read, so
 * geometry is valid only after a measure pass with positive sizes. loadPreferences copies the
 * current profile's settings into antiBurn, trialDaysLeft, speedUnits and speedFactor for
 * subclasses. Setters store state and invalidate; when highlighted they also ask the parent
 * OverlayPanel to redraw.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.overlay.OverlayPanel;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.FontAwesome;

public class GaugeView extends View {
	/**
	 * Size of one device pixel, read from a dimension resource; stroke widths, shadows and padding
	 * are multiplied by it so they scale with density.
	 */
	public float	pixelSize = 1.0f;  
	
	protected Context	context;
	protected String	text = null;		
	
	public boolean		stopAnimation = false;
	
	protected int		mode = 0;

	protected int	measuredWidth = 0;
	protected int	measuredHeight = 0;

	protected int	centerX = 0;
	protected int	centerY = 0;
	
	protected int	width = 0;
	protected int	height = 0;
	
	
	public final Rect	bounds = new Rect();
	protected int	radius	= 1;

	/**
	 * Track stroke width in device pixels; it is multiplied by pixelSize wherever it is used.
	 */
	protected float	arcWidth = 6;
	public RectF arcRect		= new RectF ();	
	private Paint		paint 		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint		textPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);	
	
	protected int		trackAlpha = 128;	
	protected int		trackColor = Color.BLACK;
	private RectF touchArcRect		= new RectF ();	
	
	protected boolean	hidden = false;
	protected boolean	reliable = false;
	public boolean		highlighted = false;
	/**
	 * Number of draws still left for SpeedGauge's days-left message; startCountdown sets it to 3.
	 */
	protected int		countdown = 0;
	protected long		trialDaysLeft = 0;
	protected boolean	proInstalled = false;
	protected boolean	antiBurn = false;
	
	/**
	 * Unit index from preferences: 0 km/h, 1 mph, 2 knots, following the comments in
	 * loadPreferences.
	 */
	protected int		speedUnits = 0;		
	/**
	 * Multiplier from metres per second to the chosen unit, e.g. 10 m/s times 3.6 gives 36 km/h.
	 */
	protected double	speedFactor = 3.6;
	
	private boolean		touchMode = false;
	/**
	 * Glyph drawn with the FontAwesome typeface that the constructor sets on paint; it is empty
	 * when touch mode is off.
	 */
	private String		touchIcon = "";
	
	public GaugeView(Context context) {
		super(context);

		this.context	= context;
		
		final float onePixel = context.getResources().getDimension(DimenIds.one_pixel_real);
		
		pixelSize = onePixel;
		
		paint.setTypeface(FontAwesome.getTypeface(context));
	}
	
	/**
	 * Only showing the view invalidates it; after hiding, the last frame stays until something
	 * else triggers a draw.
	 */
	public void setHidden(final boolean hide) {
		hidden = hide;
		
		if (!hidden) this.invalidate();
	}
			
	/**
	 * Centres text on (centerX, centerY), shrinks it to maxWidth through UtilityHelpers only when
	 * the returned size is smaller, and restores the paint's size afterwards. A newline at index 1
	 * or later splits the text into two lines, drawn half a text size above and below centerY; the
	 * search starts at index 1, so a leading newline alone takes the one-line path.
	 */
	protected void drawFittedText (final Canvas canvas, final int centerX, final int centerY, final int maxWidth, final String _text, final Paint paint) {
		// Null or empty text draws nothing.
		if (_text == null || _text.length() == 0) return;
					
		paint.setTextAlign(Paint.Align.CENTER);
		final float mainTextSize = paint.getTextSize();
		
		final int newline = _text.indexOf('\n', 1);
		if ( newline == -1 ){
			final float newSize = UtilityHelpers.fitTextSize(_text, mainTextSize, maxWidth, paint);
			if (newSize < mainTextSize) 
				paint.setTextSize(newSize);
			canvas.drawText(_text, 0, _text.length(), centerX, centerY, paint);
			if (newSize < mainTextSize) 
				paint.setTextSize(mainTextSize); //restore original size
		} else {
			final float newSize1 = UtilityHelpers.fitTextSizeInRange(_text, mainTextSize, maxWidth, paint, 0, newline);
			if (newSize1 < mainTextSize) 
				paint.setTextSize(newSize1);
			canvas.drawText(_text, 0, newline, centerX, centerY-mainTextSize/2, paint);
	
			// The second line starts from the first line's possibly reduced size, so it is never
			// drawn larger than the first.
			final float newSize2 = UtilityHelpers.fitTextSizeInRange(_text, paint.getTextSize(), maxWidth, paint, newline+1, _text.length());
			if (newSize2 < paint.getTextSize()) 
				paint.setTextSize(newSize2);
			canvas.drawText(_text, newline+1, _text.length(), centerX, centerY+mainTextSize/2, paint);
			
			paint.setTextSize(mainTextSize); //restore original size
		}
	}	
	
	/**
	 * Draws the text twice at (x, y): first a black fill-and-stroke pass with a blur shadow of 3
	 * pixelSize, which forms a dark halo, then a plain fill in color on top. Colour and alpha are
	 * restored afterwards, but the paint is left in FILL style with its shadow layer cleared.
	 */
	protected void drawShadowedText (final Canvas canvas, final float x, final float y, final String _text, final int alpha, final Paint paint, final int color) {
        
		final int originalColor = paint.getColor ();
		final int originalAlpha = paint.getAlpha ();
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.BLACK);
        // setColor also replaces alpha, so alpha has to be set again after every colour change.
        paint.setAlpha(alpha);
        paint.setShadowLayer(pixelSize * 3, 0, 0, Color.argb(alpha, 0, 0, 0));

        canvas.drawText(_text, x, y, paint);
        
        paint.setShadowLayer(0, 0, 0, Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawText(_text, x, y, paint);
        
        paint.setColor(originalColor);
        paint.setAlpha(originalAlpha);
	}

	/**
	 * When highlighted, the parent is cast to OverlayPanel and asked to redraw too, so the view
	 * must sit inside an OverlayPanel.
	 */
	protected void refreshParent () {
		if (highlighted) {
			final OverlayPanel parent = (OverlayPanel)getParent();
			parent.forceRedraw();					
			invalidate ();
		} else
			this.invalidate();		
	}
	
	public void refresh () {
		if (highlighted) {
			final OverlayPanel parent = (OverlayPanel)getParent();
			parent.forceRedraw();					
			invalidate ();
		} else
			this.invalidate();				
	}
	
	public void loadPreferences () {
		
		final Resources res = getResources();
		
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
        // With no profile preferences, everything below is skipped and the previous values stay.
        if( prefs != null ) {
        // antiBurn
			antiBurn = prefs.getBoolean("PREF_ANTIBURN", antiBurn);

   		// On first start the current time is stored and the result is 42. Later, the whole days
   		// left in a 14-day window are computed, and more than 3 days left also gives 42. Example:
   		// 12.5 days after first start, 1.5 days remain, so trialDaysLeft becomes 1. After 14 days
   		// the field keeps its earlier value, 0 unless it was set before.
   		if (!proInstalled) {
        	long firstStart = prefs.getLong("PREF_TIMED_VAL_0", 0);
            // Store install date on first start
            if(firstStart == 0) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putLong("PREF_TIMED_VAL_0", System.currentTimeMillis());
                    editor.commit();
                }
                
                trialDaysLeft = 42;
            } else {
            	final long dayInterval = 86400000L * 14; // 2 weeks
            	long deltaTime = System.currentTimeMillis() - firstStart;
            	
            	if (deltaTime < dayInterval) {	// if trial still valid
            		long days = (dayInterval - deltaTime)/86400000L;
            		if (days > 3) {		// if trial still long 
            			trialDaysLeft = 42;
            		} else {
            			trialDaysLeft = days;
            		}
            	}            	
            }
   		} else
   			trialDaysLeft = 42;
   	   		
        // Speed units
        speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
        // The index parsed just above selects speedFactor; a non-numeric string throws
        // NumberFormatException, and unknown values fall through default to km/h.
        switch (speedUnits) {
            default:
            case 0:	// km/h
	    		speedFactor = 3.6;
	    		res.getString(ResourceIds.speed_units_km);
	    		break;
            case 1:	// mph
            	speedFactor = 2.236936;
            	res.getString(ResourceIds.speed_units_ml);
            	break;
            case 2:	// knots
            	speedFactor = 1.943844;
            	res.getString(ResourceIds.speed_units_knots);
            	break;
        }

        // Distance units
        int distanceUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
        switch (speedUnits) {
            default:
            case 0:	// km
            	res.getString(ResourceIds.dist_units_km);
	    		break;
            case 1:	// miles
            	res.getString(ResourceIds.dist_units_miles_f);
            	break;
            case 3:	// nautical miles
            	res.getString(ResourceIds.dist_units_naval);
            	break;
        }
        }
	}	
	
	public void setTrackStyle (final int color, final int alpha) {
		trackAlpha = alpha;	
		trackColor = color;
		refreshParent ();
	}	
	
	/**
	 * Stores the size and, only when both sides are positive, derives the centre, radius and
	 * arcRect. Example: 200 by 160 with pixelSize 2 gives centre (100, 80), outer radius 80,
	 * radius 80 − 12 = 68, padding 4 and arcRect from (36, 16) to (163, 143).
	 */
	public void updateLayout (int w, int h) {
		width = w;
		height = h;
		if (width <= 0 || height <= 0)
			return;
				
		bounds.set(0, 0, width, height);

		centerX = bounds.centerX();
		centerY = bounds.centerY();

		// min/2 is integer division done before the cast, so an odd size loses half a pixel.
		final float outerRadius	= (float)(Math.min (width, height)/2);
		radius	= (int)(outerRadius-arcWidth*pixelSize);
					
		final int padding = (int)(2*pixelSize);
		arcRect.set(centerX-radius+padding, centerY-radius+padding, centerX+radius-1-padding, centerY+radius-1-padding);
	}
	
	public void startCountdown () {
		countdown = 3;
	}
	
	@Override protected void onDraw (Canvas canvas) {

		if (hidden)
			return;
		
		paint.setColor(trackColor);
		paint.setAlpha (trackAlpha);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(arcWidth * pixelSize);	
		// The radius is reduced by half the stroke so the stroke's outer edge meets the view edge,
		// e.g. 80 − 6 = 74 for pixelSize 2.
		float radius = Math.min(width/2, height/2) - paint.getStrokeWidth()/2;
		canvas.drawCircle(centerX, centerY, radius, paint);	
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1 * pixelSize);
		
		// The outline uses the same radius, so it runs through the middle of the disc's stroke
		// band; 0.3 of it sizes the touch glyph.
		radius = (float)Math.min(width/2, height/2) - (arcWidth * pixelSize/2);
		paint.setTextSize(0.3f*radius);		
		if (touchMode) {
			// The arcs start at 110° and sweep 320°, ending at 70°, which leaves a 40° gap around
			// the bottom (90°). The glyph's baseline sits in that gap at centerY + radius. The
			// second arc is inset by half an arc width; with antiBurn neither arc is drawn and the
			// glyph uses the outer radius.
			touchArcRect.set(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
			if (!antiBurn) {
				paint.setColor (Color.WHITE);
				canvas.drawArc(touchArcRect, (float)110, (float)320, false, paint);
				radius = radius - (arcWidth * pixelSize/2);
				touchArcRect.set(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
				canvas.drawArc(touchArcRect, (float)110, (float)320, false, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign (Paint.Align.CENTER);
			canvas.drawText(touchIcon, centerX, centerY+radius, paint);
		} else {
			if (!antiBurn) {
				paint.setColor (Color.WHITE);
				canvas.drawCircle(centerX, centerY, radius, paint);	
			}			
		}
	}
	
	/**
	 * Takes the spec sizes as they are, whatever the spec mode, and recomputes the layout on every
	 * measure.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	    measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    updateLayout (measuredWidth, measuredHeight);
	}
		
	/**
	 * Values above 1 fall back to 0; negative values are kept as given.
	 */
	public void setMode(final int _mode) {
		mode = _mode;
		if (mode > 1)
			mode = 0;
		
		this.invalidate();
	}	
	
	/**
	 * Redraws only when the flag actually changes.
	 */
	public void setRelability (final boolean _reliable) {
		final boolean needRefresh = (reliable != _reliable); 			
		reliable = _reliable;	
		
		if (needRefresh)
			refreshParent();
	}
	
	public void setText(final String _text) {
		text = _text;
		this.invalidate();		
	}
	
	/**
	 * Any non-zero mode turns touch mode on; modes outside 1 to 4 keep it on with an empty glyph,
	 * so only the gapped arcs appear.
	 */
	public void setTouchMode (int mode) {
		touchMode = (mode != 0);
		switch (mode) {
		case 1:
			touchIcon = "\uf0e4";
			break;
		case 2:
			touchIcon = "\uf001";
			break;
		case 3:
			touchIcon = "\uf02c";
			break;
		case 4:
			touchIcon = "\uf095";
			break;
		default:
			touchIcon = "";
			break;
		}
		invalidate();
	}
}
