/*
 * Draws a clock and date panel inside a rounded box with a gradient fill, and reacts to taps on an
 * icon at its left edge. Colors and text sizes come from measured dimensions and stored
 * preferences: onMeasure, initSize and loadPreferences each run updateColors and then updateSizes.
 * drawContent hands off to drawControl, which paints the background, the icon, the time and the
 * date in that order. drawIcon also sets touchRect, which handleTouch tests later. setNightMode
 * forces its night flag through loadPreferences by raising nightModeRequested only for that call.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.SpeedometerBaseActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.MaterialIcons;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// Clock control

public class ClockWidget extends ControlView {

    /**
     * These are static, so every instance shares them and the last updateColors or
     * loadPreferences call wins.
     */
    private static float nightDim = 1.0f;
    /**
     * Reset to opaque white at the start of every updateColors call, and only then darkened or
     * converted to grayscale, so earlier adjustments never pile up.
     */
    private static int lightColor = 0xFFFFFFFF;


	/**
	 * Starting sizes in pixels. updateSizes replaces them from the measured height and keeps
	 * medium, small and caption at 28/34, 24/34 and 22/34 of the large size.
	 */
	private float mediumTextSize = 28;
	private float smallTextSize = 24;
	private float largeTextSize = 34;
	private float captionTextSize = 22;
    private Typeface typeface = null;
    boolean use24Hour = true;
    /**
     * drawIcon rewrites this on each draw and isInside reads it. Until the first draw it is empty,
     * so no touch is claimed.
     */
    private final Rect touchRect = new Rect();
	int baseColor = ColorDefaults.BASE_UI_COLOR;
    int digitColor = ColorDefaults.DIGIT_COLOR;
	/**
	 * Zero until updateColors runs, which fills it from a resource and then from the
	 * PREF_UNITS_COLOR preference if one is stored.
	 */
	int unitColor;        
    private boolean nightMode = false;
    /**
     * True only while setNightMode runs loadPreferences, so the stored PREF_NIGHT_MODE value
     * cannot overwrite the mode that was just requested.
     */
    private boolean nightModeRequested = false;
    private boolean hidden = false;

    protected RectF bounds = new RectF();
    protected float cornerRadius = 0.0f;
    LinearGradient backgroundGradient = null;

	/**
	 * The rounded background is inset by half of this on each side. setBorderWidth changes it
	 * without redrawing.
	 */
	float borderWidth = 7;


	boolean grayscale = false;

	Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Holds the one_pixel_real dimension set in initSize, not a value read from display metrics,
	 * and scales every spacing offset below.
	 */
	float density = 1.0f;

    /**
     * Scratch rectangle shared by drawIcon, drawTime and fitTextSize, so its contents are only
     * valid right after the call that filled it.
     */
    Rect textBounds = new Rect();
    Rect weekdayBounds = new Rect();
    Rect monthBounds = new Rect();
    Rect dayBounds = new Rect();

    public ClockWidget(Context context) {
        super(context);
        this.context = context;

        typeface = Typeface.create("sans", Typeface.BOLD);

        iconPaint.setTypeface(MaterialIcons.getTypeface(context));
        iconPaint.setStyle(Paint.Style.FILL);
    }

    public boolean isInside(int x, int y) {
    	return touchRect.contains(x, y);
    }
    
    
    /**
     * Invalidates so the next draw switches between 24-hour and 12-hour output.
     */
    public void set24HourMode(boolean h) {
    	use24Hour = h;
    	invalidate();
    	
    }



    /**
     * Gets local wall-clock time from the epoch milliseconds instead of from a Calendar. The
     * layout choice is the opposite of drawDate's test, apart from its 2x rather than 2.2x height
     * factor.
     */
    private void drawTime(Canvas c, int leftX) {
        Calendar localtime;

        // true when the time is drawn in the stacked (two-line) layout
        boolean skip = !(getMeasuredHeight() < 2 * smallTextSize || getMeasuredWidth() / 20 > mediumTextSize);

        timePaint.setTextSize(14 * density);
        timePaint.setTextAlign(Paint.Align.LEFT);
        timePaint.setColor(digitColor);

        final long currentOffset = System.currentTimeMillis();
        // Adding the zone offset before dividing gives local seconds, and getOffset at this
        // instant includes daylight saving. For example, at 23:30 UTC with a +3600000 ms offset,
        // the hour works out to 0.
        final long seconds = (currentOffset + TimeZone.getDefault().getOffset(currentOffset)) / 1000;
        final long secondsValue = seconds % 60;
        final long minutesValue = (seconds / 60) % 60;
        long hoursValue = (seconds / 3600) % 24;

        int oldColor = digitColor;
        smallPaint.setColor(digitColor);
        boolean isAM = true;
        // 12-hour conversion: hour 0 becomes 12, hours 13 to 23 lose 12, and 12 stays 12 but
        // counts as PM because isAM needs an hour below 12.
        if (!use24Hour) {
            isAM = (hoursValue < 12);
            if (hoursValue < 1) {
                hoursValue = 12;
            } else if (hoursValue > 12) {
                hoursValue -= 12;
            }
            // smallPaint was just set to digitColor, so that is the color restored at the end,
            // after the am/pm marker is drawn in unitColor.
            oldColor = smallPaint.getColor();
            smallPaint.setColor(unitColor);
            smallPaint.setTextAlign(Paint.Align.LEFT);
        }

        String textString; 
        
        // Redraws in even and odd seconds alternate between a colon and a period, which makes the
        // separator blink.
        if (secondsValue % 2 == 0) {
            textString = String.format(Locale.US, "%d:%02d", hoursValue, minutesValue);
        } else {
            textString = String.format(Locale.US, "%d.%02d", hoursValue, minutesValue);
        }

        // The stacked form draws the time at the medium size with its baseline one text height
        // down. The am/pm marker goes under it, at 70% of that size, 1.2 marker heights lower.
        if (skip) {
            timePaint.setTextSize(mediumTextSize);
            timePaint.setTextAlign(Paint.Align.LEFT);
            c.drawText(textString, leftX, timePaint.getTextSize(), timePaint);
            // if 12-hour mode, print AM or PM


            if (!use24Hour) {
                float amPMSize = timePaint.getTextSize() * 0.7f;
                smallPaint.setTextSize(amPMSize);
                if (isAM)
                    c.drawText("am", leftX, timePaint.getTextSize() + smallPaint.getTextSize() * 1.2f, smallPaint);
                else
                    c.drawText("pm", leftX, timePaint.getTextSize() + smallPaint.getTextSize() * 1.2f, smallPaint);
            }

        } else {
            localtime = Calendar.getInstance();
            timePaint.setTextSize(largeTextSize);
            dayPaint.setTextSize(largeTextSize);

            float maxSpeedStrWidth = getMeasuredWidth();
            smallPaint.setTextSize(largeTextSize);

            // The width of the sample "88:88" fixes the right edge of the time, so the
            // right-aligned digits keep their position as the values change.
            String maxSpeedString = "88:88";
            int maxl = maxSpeedString.length();
            timePaint.getTextBounds(maxSpeedString, 0, maxl, textBounds);
            timePaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(textString, leftX + textBounds.width(), timePaint.getTextSize(), timePaint);
            // if 12-hour mode, print AM or PM
            if (!use24Hour) {
                float amPMSize = timePaint.getTextSize() * 0.7f;
                smallPaint.setTextSize(amPMSize);
                // The marker sits just past the fixed right edge of the time: 4 density units away
                // for "am" and 2 for "pm".
                if (isAM)
                    c.drawText("am", leftX + textBounds.width() + density * 4, timePaint.getTextSize(), smallPaint);
                else
                    c.drawText("pm", leftX + textBounds.width() + density * 2, timePaint.getTextSize(), smallPaint);
            }
        }
        // Restores only what this method changed, so later calls that use smallPaint get
        // digitColor back.
        if (!use24Hour) {
            smallPaint.setColor(oldColor);
        }
    }

    /**
     * Draws the day of month, the abbreviated month and the weekday either in one right-aligned
     * row or in a two-line block that starts at leftX. In the two-line block, width limits the
     * caption sizes.
     */
    private void drawDate(Canvas c, int leftX, int width) {
        dayPaint.setTextSize(mediumTextSize / 2f);
        dayPaint.setTextAlign(Paint.Align.LEFT);
        dayPaint.setColor(digitColor);

        Calendar localtime = Calendar.getInstance();

        dayPaint.setTextAlign(Paint.Align.RIGHT);
        dayPaint.setTextSize(smallTextSize);

        // A narrow view with a height between 2 and 2.2 times smallTextSize takes this branch and
        // also drawTime's stacked branch.
        boolean skip = (getMeasuredHeight() < 2.2 * smallTextSize || getMeasuredWidth() / 20 > mediumTextSize);

        if (skip) {
            dayPaint.setTextSize(largeTextSize);

            int rightX = (int) (getMeasuredWidth() - borderWidth);

            smallPaint.setTextSize(largeTextSize);
            String maxSpeedString = String.valueOf(localtime.get(Calendar.DAY_OF_MONTH));
            dayPaint.getTextBounds(maxSpeedString, 0, maxSpeedString.length(), dayBounds);

            smallPaint.setTextSize(smallTextSize);
            // With no Locale argument, %tb and %ta give the month and weekday abbreviations in the
            // default formatting locale.
            String maxSpeedStrUnit = String.format("%tb", localtime);

            smallPaint.getTextBounds(maxSpeedStrUnit, 0, maxSpeedStrUnit.length(), monthBounds);

            smallPaint.setTextSize(smallTextSize);
            String dayWeek = String.format("%ta", localtime);
            smallPaint.getTextBounds(dayWeek, 0, dayWeek.length(), weekdayBounds);

            // right-aligned from the right edge: weekday, then month, then day of month
            int weekdayX = (int) (rightX - density * 4f);
            int y0 = (int) dayPaint.getTextSize();

            smallPaint.setTextAlign(Paint.Align.RIGHT);
            dayPaint.setTextAlign(Paint.Align.RIGHT);
            smallPaint.setColor(unitColor);
            c.drawText( dayWeek, weekdayX, y0, smallPaint );
            // Each item is right-aligned at the left edge of the one before it. For example, with
            // density 2 and a weekday 40 px wide, the weekday ends 8 px from rightX, the month
            // ends 56 px further left, and the day ends the month's width plus 12 px further left
            // still.
            int monthX = (int) (weekdayX - (weekdayBounds.width() + density * 8f));
            smallPaint.setColor(lightColor);
            c.drawText( maxSpeedStrUnit, monthX, y0, smallPaint );
            smallPaint.setTextSize(largeTextSize);
            c.drawText( maxSpeedString, (int) (monthX - (monthBounds.width() + density * 6f)), y0, dayPaint );

        } else {
            dayPaint.setTextSize(mediumTextSize);
            c.drawText(String.valueOf(localtime.get(Calendar.DAY_OF_MONTH)), leftX, dayPaint.getTextSize(), dayPaint);

            String monthString = String.format("%tb", localtime);
            // Shrinks the month caption so it fits within width minus 4 density units, and places
            // it just right of the day number on the same baseline.
            smallPaint.setTextSize(fitTextSize(monthString, captionTextSize, (int) (width - density * 4f), smallPaint));
            smallPaint.setTextAlign(Paint.Align.LEFT);
            c.drawText(monthString, leftX + density * 4f, dayPaint.getTextSize(), smallPaint);

            String dayWeek = String.format("%ta", localtime);

            smallPaint.setTextAlign(Paint.Align.RIGHT);
            smallPaint.setColor(unitColor);
            smallPaint.setTextSize(fitTextSize(dayWeek, captionTextSize, (int) (width - density * 4f), smallPaint));
            // The weekday goes on a second line, right-aligned to leftX + width, 1.2 caption
            // heights below the first baseline.
            c.drawText(dayWeek, leftX + width, dayPaint.getTextSize() + smallPaint.getTextSize() * 1.2f, smallPaint);
            // Gives smallPaint its light color back after the weekday was drawn in unitColor.
            smallPaint.setColor(lightColor); 
        }
    }

    /**
     * Draws the icon glyph at the medium size and makes the touch area a column from x 0 to
     * mediumTextSize, running from the top to the height minus two corner radii. The returned
     * width pushes the time to the right.
     */
    private int drawIcon(Canvas c) {
        textBounds.setEmpty();

        iconPaint.setTextSize(mediumTextSize);
        iconPaint.setTextAlign(Paint.Align.LEFT);
        iconPaint.setColor(digitColor);

        float posX, posY;
        posX = borderWidth / 2f  + cornerRadius / 2.0f;

        posY = (float)getMeasuredHeight() - 2.0f * cornerRadius;
        touchRect.left   = 0;
        touchRect.right  = (int)mediumTextSize;
        touchRect.top    = 0;
        touchRect.bottom = (int) posY;

        iconPaint.setTextSize(mediumTextSize);
        // glyph from the icon font
        c.drawText("\ue5d2", posX, largeTextSize, iconPaint);

        return (int)mediumTextSize;
    }

    /**
     * Assumes the text width grows in proportion to its size. For example, text 200 px wide at
     * size 22 in a 150 px bound gives 22 × 150 / 200 = 16.5. The paint is left at the given size
     * and textBounds is overwritten.
     */
    private float fitTextSize(String text, float textSize, int boundSize, Paint p) {
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), textBounds);
        if (boundSize < textBounds.width()) {
            return textSize * (float)boundSize / (float)textBounds.width();
        }
        return textSize;
    }
    
    
	/**
	 * Runs before updateSizes at every call site, so the gradient height uses cornerRadius from
	 * the previous updateSizes call, which is 0 the first time. Night darkening here covers only
	 * the unit and light colors. loadPreferences darkens the base and digit colors.
	 */
	protected void updateColors(Resources res) {
        unitColor = res.getColor(ColorRes.unit_color);
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if(null != sp) {
			unitColor      = sp.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
		}
		lightColor = 0xFFFFFFFF;
		
		if (nightMode) {
            unitColor = UtilityHelpers.darken(unitColor, nightDim);
			lightColor = UtilityHelpers.darken(lightColor, nightDim);
		}

		if(grayscale){
			lightColor = UtilityHelpers.toGrayscale(lightColor);
			digitColor = UtilityHelpers.toGrayscale(digitColor);
			baseColor = UtilityHelpers.toGrayscale(baseColor);
			unitColor = UtilityHelpers.toGrayscale(unitColor);
		}

        backgroundGradient = null;
        // A vertical gradient from baseColor at the top to black. With CLAMP, everything below its
        // end stays black.
        backgroundGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2*cornerRadius,
                baseColor, 0xFF000000, Shader.TileMode.CLAMP);

        backgroundPaint.setShader(backgroundGradient);



    }


	/**
	 * Picks the large size from the height in one of three ways. Below 47.6 px, for example h =
	 * 40, it is h/1.4 = 28.6. At a width/height ratio under 5.5, for example 200×100, it is h/2.5
	 * = 40. For wider views, for example 600×100, it is h/1.5 ≈ 66.7.
	 */
	protected void updateSizes(Resources res) {

        int height = getMeasuredHeight();
        if(height < 2.8*17) {
            largeTextSize = height/1.4f;
            mediumTextSize = 28f * largeTextSize/34f;
            smallTextSize = 24f * largeTextSize/34f;
            captionTextSize = 22f * largeTextSize/34f;
        } else if((float)getMeasuredWidth()/height < 5.5) {
            largeTextSize = getMeasuredHeight()/2.5f;

            mediumTextSize = largeTextSize * 28f / 34f;
            smallTextSize = largeTextSize * 24f / 34f;
            captionTextSize = largeTextSize * 22f / 34f;

        } else {
            largeTextSize = getMeasuredHeight()/1.5f;

            mediumTextSize = largeTextSize * 28f / 34f;
            smallTextSize = largeTextSize * 24f / 34f;
            captionTextSize = largeTextSize * 22f / 34f;
        }

        // The shader set in updateColors decides the fill colors. This color only adds its alpha,
        // which is opaque.
        backgroundPaint.setColor(lightColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(2);

        if(null == typeface) {
            typeface = Typeface.create("sans", Typeface.BOLD);
        }
        timePaint.setTypeface(typeface);
        timePaint.setColor(lightColor);
        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setTextAlign(Paint.Align.LEFT);
        timePaint.setTextSize(mediumTextSize);

        if(null == typeface) {
            typeface = Typeface.create("sans", Typeface.BOLD);
        }
        dayPaint.setTypeface(typeface);
        dayPaint.setColor(lightColor);
        dayPaint.setStyle(Paint.Style.FILL);
        dayPaint.setTextAlign(Paint.Align.LEFT);
        dayPaint.setTextSize(mediumTextSize);

        smallPaint.setTypeface(typeface);
        smallPaint.setColor(lightColor);
        smallPaint.setStyle(Paint.Style.FILL);
        smallPaint.setTextAlign(Paint.Align.LEFT);

        // density comes from initSize, so a measure pass before the first layout uses 1.0.
        cornerRadius = 7f * density;
    }

    /**
     * The date starts 0.29 half-widths before the right edge and gets 0.25 half-widths for
     * captions. For example, a width of 400 gives leftX 342 and a caption width of 50.
     */
    protected void drawControl(Canvas c) {
        if (hidden)
            return;

        int height = getMeasuredHeight();
        int width  = getMeasuredWidth();
        int halfWidth = width / 2;

        bounds.set(0, 0, width, height);
        bounds.inset(borderWidth/2f, borderWidth/2f);
        c.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        int iconWidth = drawIcon(c);

        // The time starts past half the border, one corner radius and the width returned by
        // drawIcon.
        drawTime(c, (int)(borderWidth/2f + cornerRadius) + iconWidth);
        drawDate(c, (int)(halfWidth*2 - halfWidth*0.29f), (int)(halfWidth*0.25f));
    }

    @Override
    protected void drawContent(Canvas c) {
        drawControl(c);
    }

    @Override
    protected boolean handleTouch(MotionEvent e) {
    	// Every event inside the icon area is consumed, but only ACTION_UP triggers a refresh. The
    	// cast requires the context to be a SpeedometerBaseActivity.
    	if(isInside((int)e.getX(), (int)e.getY())){
            if (e.getAction() == MotionEvent.ACTION_UP) {
                ((SpeedometerBaseActivity)context).onRefreshTick();
            }
    		return true;
    	}
    	return false;
    }

    @Override
    public void setBorderWidth(float width){
        borderWidth = width;
    }

	@Override
	public boolean initSize(int w, int h, int oldw, int oldh) {
		Resources res = getResources();

        float onePixel = res.getDimension(DimenIds.one_pixel_real);

        density = onePixel;

		updateColors(res);

		updateSizes(res);
			
	    layoutState = 1;
		
		return true;
	}



	@Override
	public void onStart() {
		;
	}

	@Override
	public void loadPreferences() {
        SharedPreferences gsp = ProfileManager.getCurrentSharedPreferences(context);
        if (null != gsp && !nightModeRequested) {
            nightMode = gsp.getBoolean("PREF_NIGHT_MODE", false);
        }

		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if (null != sp) {
			int oldBaseColor = baseColor;
            digitColor = sp.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR);
			baseColor = sp.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			baseColor = UtilityHelpers.darken(baseColor, 0.2f);
			nightDim = sp.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			boolean oldGrayscale = grayscale;
			grayscale = sp.getBoolean("PREF_GRAYSCALE", false);
			if (nightMode) {
				baseColor = UtilityHelpers.darken(baseColor, nightDim);
				digitColor      = UtilityHelpers.darken(digitColor, nightDim);
			}
			// Colors and sizes are recomputed only when the base color or grayscale flag changed.
			// The drawing methods read digitColor directly, so a change to it alone still shows on
			// the next draw.
			if (oldBaseColor != baseColor || oldGrayscale != grayscale) {
				Resources r = this.getResources();
				updateColors(r);
				updateSizes(r);
			}
		}
		super.loadPreferences();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources res = getResources();

        updateColors(res);
        updateSizes(res);
	}

	/**
	 * Has no invalidate call. drawControl checks the flag at the start of each draw.
	 */
	public void setHidden(boolean hide) {
		hidden  = hide;	
	}

	@Override
	protected void onStop() {
		;
	}

	@Override
	public void setNightMode(boolean night) {

		nightMode = night;
		nightModeRequested = true;
		try {
			loadPreferences();
		} finally {
			nightModeRequested = false;
		}
	}


	
	
}
