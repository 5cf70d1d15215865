/*
 * Measures, lays out and paints a numeric readout on a Canvas: a label, a main digit area
 * (digitBounds) and a side area (dateBounds) for a suffix or a date. The mode given to the
 * constructor picks what draw paints: 0 a clock from timeMillis, 1 time and date from calendar, 2,
 * 4 and 6 a one-decimal value, 5 a duration, and 7 the text field. layout or fit must run before
 * draw: they scale the text from sample strings until it fits the box, then fill the public rects
 * that draw reads. Text size is zero until setTextSize or a fit sets it. The three static paints,
 * gap and the am/pm labels are shared by every instance.
 */
package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valnozo.lib.UtilityHelpers;

import java.util.Calendar;
import java.util.Locale;

public class ClockDisplay {
    /**
     * Static, so one Paint serves every instance; each constructor call resets its typeface, style
     * and colour, and draw resets its colour to light grey.
     */
    private static final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint suffixPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Padding in pixels used by every layout pass; static, so a change affects all instances, and
     * it stays 0 until set.
     */
    public static int gap;
    /**
     * Width of ".0" at decimalSize, measured in layoutCompact; drawValue ends the integer part and
     * starts the decimal at digitBounds.right minus this width.
     */
    private int decimalWidth;
    /**
     * Base text size; applyTextSize derives the decimal, suffix, label and seconds sizes from it
     * as fixed fractions.
     */
    private float textSize;
    private float decimalSize;
    private float suffixSize;
    private float labelSize;
    private float secondsSize;
    public int timeColor;
    public int integerColor;
    public int dateColor;
    public int weekdayColor;
    /**
     * Read only by mode 1, whose hour, day and weekday fields are taken as this calendar holds
     * them.
     */
    public Calendar calendar;
    /**
     * Shown by mode 0 as a time of day and by mode 5 as an elapsed duration; negative values are
     * drawn as 0.
     */
    public long timeMillis;
    public double value;
    public String text;

    public int suffixColor;

    public String label = null;
    
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    protected Typeface typeface = null;

    /**
     * Ratio of the font's bottom metric to the text size, recomputed by applyTextSize; it lifts
     * the weekday baseline in drawFullDisplay.
     */
    protected float lineHeightRatio = 0.1f;

    /**
     * Last factor chosen by a fit pass; setTextSize multiplies new sizes by it, and a fit that
     * grows the text stores a value above 1.
     */
    private float scale = 1f;

    /**
     * Drawn as the label by draw; measureLabel sizes the label area from label when that is set
     * and from this text otherwise.
     */
    public String placeholder = "---";
    /**
     * Drawn beside the value in modes 2, 4 and 6; layoutCompact sizes dateBounds from it, which is
     * why mode 0 replaces it with "88".
     */
    public String suffix = "00";
    public boolean stacked = true;  // true places the label beside the value, false above it
    public boolean use24Hour = true;
    /**
     * Used only when not stacked, to put the label at the centre or right of bounds; LEFT leaves
     * it at the left edge.
     */
    public Align alignment = Align.RIGHT;

    /**
     * Content selector fixed at construction; 1 takes the wide fitWidth layout and every other
     * value takes layoutCompact.
     */
    private int mode = 0;

    /**
     * Scratch rect for measurements; its contents matter only within one call.
     */
    private final Rect tempBounds = new Rect();
    /**
     * Layout results read by draw; after a fit they are in the caller's coordinates, and offset
     * shifts all four together.
     */
    public final Rect labelBounds = new Rect();
    public final Rect bounds = new Rect();
    public final Rect digitBounds = new Rect();
    public final Rect dateBounds = new Rect();

    /**
     * Static, so the am/pm strings are shared by every instance.
     */
    public static String pmLabel = "pm";
    public static String amLabel = "am";

    /**
     * Fits the mode 1 layout: it lays out at the current size, then rescales so bounds.right lands
     * exactly on width, shrinking for height first when a height is given. With width 400 and a
     * measured right edge of 500 the scale is 0.8; with a right edge of 200 it is 2, so this path
     * can also enlarge the text. After a height shrink the width is checked again, but only to
     * shrink.
     */
    private void fitWidth(final int width, final int height, final int xOffset, final int yOffset) {
        if (labelBounds == null || bounds == null || placeholder == null)
            return;

        layoutBounds(width);
        if (bounds.right != width || (height>0 && bounds.height()>height)) {
            if (height > 0 && bounds.height()>height) {
                scale = height / (float)bounds.height();
                applyTextSize(textSize*scale);
                layoutBounds(width);
                if (bounds.right > width) {
                    scale = width/(float)bounds.right;
                    applyTextSize(textSize*scale);
                    layoutBounds(width);
                }
            } else {
                scale = width / (float)bounds.right;
                applyTextSize(textSize*scale);
                layoutBounds(width);
            }
        }

        // Layout was done at the origin; this shift moves it into the caller's box.
        bounds.offset(xOffset, yOffset);
        digitBounds.offset(xOffset, yOffset);
        dateBounds.offset(xOffset, yOffset);

        // Unstacked, the label keeps its measured width but is re-centred over bounds at the top
        // of the box, replacing the horizontal placement layoutBounds made.
        if (stacked)
            labelBounds.offset(xOffset, yOffset);
        else
            labelBounds.offsetTo(bounds.centerX()-labelBounds.width()/2, yOffset);
    }

    /**
     * Sizes labelBounds from label, or from placeholder when label is null, at labelSize.
     * getTextBounds returns a box relative to the baseline with a negative top, so offsetTo moves
     * its top-left to the origin for the layout steps that follow.
     */
    private void measureLabel() {
        labelBounds.set(0, 0, 1, 1);
        labelPaint.setTextSize(labelSize);
        if(label == null) { 
        	labelPaint.getTextBounds(placeholder, 0, placeholder.length(), labelBounds);
        } else {
        	labelPaint.getTextBounds(label, 0, label.length(), labelBounds);	
        }
        labelBounds.offsetTo(0, 0);
    }

    /**
     * Fits every mode except 1: lays out compactly and only ever shrinks, first to the height when
     * one is given, then to the width. A layout 150 pixels high in a 100-pixel box gives a scale
     * of 0.667, and the width check then runs on the shrunk layout.
     */
    private void fitLayout(final int width, final int height, final int xOffset, final int yOffset) {
        layoutCompact();

        if (height > 0 && bounds.height()>height) {
            scale = height / (float)bounds.height();
            applyTextSize(textSize*scale);
            layoutCompact();
        }

        if (bounds.width()>width) {
            scale = width / (float)bounds.width();
            applyTextSize(textSize*scale);
            layoutCompact();
        }

        // Unstacked and shorter than the box, bounds grows down to the full height and the digits
        // and date move to its bottom while the label stays on top; with height 100 and a layout
        // 70 high, dy is 30.
        if (height>0 && bounds.height()<height && !stacked) {
            int dy = height - bounds.height();
            bounds.bottom += dy;
            digitBounds.offset(0, dy);
            dateBounds.offset(0, dy);
        }

        bounds.offset(xOffset, yOffset);
        digitBounds.offset(xOffset, yOffset);
        dateBounds.offset(xOffset, yOffset);
        labelBounds.offset(xOffset, yOffset);
    }

    /**
     * Paints mode 0, reading hour, minute and second from the calendar that
     * UtilityHelpers.getUtcCalendar returns for the clamped millis.
     */
    private void drawClock(Canvas canvas, long millis) {
        if (millis < 0) millis = 0;
        paint.setTextSize(textSize);

        final Calendar calendar = UtilityHelpers.getUtcCalendar(millis);
        long seconds = calendar.get(Calendar.SECOND);
        long minutes = calendar.get(Calendar.MINUTE);
        long hours;
        boolean am = false;
        if (use24Hour) {
            hours = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            // Calendar.HOUR runs from 0 to 11, so midnight and noon read 0 and are shown as 12;
            // 13:05 becomes 1:05 with the pm label.
            hours = calendar.get(Calendar.HOUR);
            if (hours == 0) hours = 12;
            am = calendar.get(Calendar.AM_PM) == Calendar.AM;
        }
        
        drawHms(canvas, seconds, minutes, hours);
        
        if (!use24Hour) {            
            String s = am?amLabel:pmLabel;
            suffixPaint.setTextSize(suffixSize);
            
            // The am/pm label starts at the digits' right edge on their baseline, in the width
            // layoutCompact reserved from the "88" suffix.
            canvas.drawText(s, digitBounds.right, digitBounds.bottom, suffixPaint);
        }
    }

    /**
     * Paints mode 1 from a calendar in its own time zone: H:MM with raised seconds, the day of
     * month at the right of the digit area, and the weekday over month and year in dateBounds. The
     * local textSize, 1.2 times the field, shadows it and is used only to measure the time block
     * and to cap the date text.
     */
    private void drawFullDisplay(Canvas canvas, Calendar localCalendar) {
        final float textSize = this.textSize * 1.2f;
        String s;
        paint.setTextSize(textSize);

        // place time digits bounds into tempBounds
        paint.getTextBounds("88888", 0, 3, tempBounds);
        // tempBounds takes the width of three large digits, bottom-aligned in the digit area; its
        // right edge is then set that width short of digitBounds.right, so H:MM ends there and
        // leaves room for the day of month drawn right-aligned at digitBounds.right.
        tempBounds.offsetTo(digitBounds.left, digitBounds.bottom - tempBounds.height());
        tempBounds.right = digitBounds.width() - tempBounds.width() + digitBounds.left;

        paint.setTextSize(this.textSize);

        long seconds = localCalendar.get(Calendar.SECOND);
        long minutes = localCalendar.get(Calendar.MINUTE);
        long hours;
        if (use24Hour) {
            hours = localCalendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hours = localCalendar.get(Calendar.HOUR);
            if (hours == 0) hours = 12;
        }
        s = String.format(Locale.US, "%d:%02d", hours, minutes);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(timeColor);
        canvas.drawText(s, tempBounds.right, tempBounds.bottom, paint);

        s = String.format(Locale.US, ":%02d", seconds);
        paint.setTextSize(secondsSize*0.7f);
        paint.setTextAlign(Paint.Align.LEFT);
        // Same raised seconds placement as drawHms, anchored at the time block's right edge.
        canvas.drawText(s, tempBounds.right, tempBounds.bottom-(this.textSize-secondsSize*0.75f)+this.textSize*0.12f, paint);

        if (!use24Hour) {
            s = localCalendar.get(Calendar.AM_PM) == Calendar.AM?amLabel:pmLabel;
            // The am/pm label shares the seconds' left edge but sits on the digit baseline, below
            // them.
            canvas.drawText(s, tempBounds.right, digitBounds.bottom, suffixPaint);
        }

        paint.setColor(dateColor);
        paint.setTextSize(this.textSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(localCalendar.get(Calendar.DAY_OF_MONTH)), digitBounds.right, digitBounds.bottom, paint);

        // The date text size is capped at the date area's height.
        float ts = textSize;
        if (ts > dateBounds.height())
            ts = dateBounds.height();

        paint.setColor(weekdayColor);
        // %tA and %tb use the default locale, while the time strings are fixed to Locale.US.
        s = String.format("%tA", localCalendar).toUpperCase();
        // The weekday starts at 0.45 of the capped size and is passed with the date area's width
        // to UtilityHelpers.fitTextSize; the result sets datePaint, and the baseline sits one text
        // size below the area's top less the font's bottom share.
        float weekdaySize = UtilityHelpers.fitTextSize(s, ts*0.45f, dateBounds.width(), paint);
        datePaint.setTextSize(weekdaySize);
        datePaint.setColor(weekdayColor);
        canvas.drawText(s, dateBounds.left, dateBounds.top+weekdaySize-weekdaySize*lineHeightRatio, datePaint);

        s = String.format("%tb %tY", localCalendar, localCalendar).toUpperCase();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(ts*0.8f);
        canvas.drawText(s, dateBounds.left, dateBounds.bottom, paint);
    }

    /**
     * Paints mode 7 left-aligned in the digit area, which layoutCompact measured from this same
     * text.
     */
    private void drawText(Canvas canvas, String text) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, digitBounds.left, digitBounds.bottom, paint);
    }

    /**
     * Paints mode 5 by splitting whole seconds into hours, minutes and seconds; hours do not wrap,
     * so 3,725,000 ms shows 1:02:05 and 90,000 s shows 25:00:00, and sub-second remainders are
     * dropped.
     */
    private void drawDuration(Canvas canvas, long durationMillis) {
        if (durationMillis < 0) durationMillis = 0;
        paint.setTextSize(textSize);

        long durationSeconds = durationMillis/1000;
        long seconds = durationSeconds%60;
        long minutes = (durationSeconds/60)%60;
        long hours = durationSeconds/3600;

        drawHms(canvas, seconds, minutes, hours);
    }

    /**
     * Lays out mode 1 at the origin. The digit area is measured from an 11-character sample, and
     * the date area from the first five characters of its sample at 0.96 of the size, placed 0.2
     * digit heights after the digits. bounds.right then becomes the date area's right edge, which
     * is what fitWidth compares with the width; the width-gap set first does not last.
     */
    private void layoutBounds(final int width) {
        measureLabel();

        if (stacked) {
            bounds.set(labelBounds.right+gap/2, 0, width-gap, (int)(gap/2+textSize*1.05f));
        } else {
            bounds.set(labelBounds.left, 0, width-gap, (int)(labelBounds.bottom+gap/2+textSize*1.05f));
        }

        paint.setTextSize(textSize);
        paint.getTextBounds("888888888.8", 0, 11, digitBounds);
        digitBounds.offsetTo(bounds.left, bounds.top+gap);

        paint.setTextSize(textSize*0.96f);
        dateBounds.set(0, 0, 1, 1);
        paint.getTextBounds("MAR 2022", 0, 5, dateBounds);
        dateBounds.offsetTo((int)(digitBounds.right+digitBounds.height()*0.2f), digitBounds.top);
        bounds.right = dateBounds.right;

        if (stacked) {
            // labelBounds starts at the origin, so this offset puts its bottom on the digits'
            // bottom edge, to their left.
            labelBounds.offset(0, digitBounds.bottom-labelBounds.height());
            bounds.left = labelBounds.left;
        } else {
            if (alignment == Align.CENTER) labelBounds.offset(bounds.width()/2-labelBounds.width()/2, 0);
            else if (alignment == Align.RIGHT) labelBounds.offset(bounds.width()-labelBounds.width(), 0);
        }
    }

    /**
     * Sets the base size and its fixed fractions: at 100 the decimal is 80, the suffix 54, the
     * label 43 and the seconds 64.
     */
    private void applyTextSize(float size) {
        textSize = size;
        decimalSize = size * 0.8f;
        suffixSize = size * 0.54f;
        labelSize = size * 0.43f;
        secondsSize = size * 0.64f;

        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float ascender = metrics.top;
        ascender = metrics.ascent;
        float descender = metrics.bottom;
        // Only the bottom metric's ratio is kept; with size 100 and a bottom of 21 it is 0.21.
        lineHeightRatio =  descender/size;
        descender = metrics.descent;
        float gap = metrics.leading;
    }

    /**
     * Lays out every mode but 1 at the origin: the label, then a digit area sized from a sample
     * string for the mode, then the suffix area after it. The right edge set here is replaced
     * later by the suffix area's right edge.
     */
    private void layoutCompact() {
        measureLabel();

        if (stacked) {
            int left = labelBounds.right+gap/2;
            bounds.set(left, 0, left+gap, (int)(gap/2+textSize*1.05f));
        } else {
            bounds.set(labelBounds.left, labelBounds.top, labelBounds.left+gap, (int)(labelBounds.bottom+textSize*1.05f));
        }

        paint.setTextSize(decimalSize);
        paint.getTextBounds(".0", 0, 2, tempBounds);
        decimalWidth = tempBounds.width();

        paint.setTextSize(textSize);
        
        // Samples per mode: 0 measures "88:88:" (the first six characters), 7 the text itself, 4
        // "8888888.8", 6 "888.1", and all other modes "8888.1".
        if (mode == 0)
            paint.getTextBounds("88:88:88", 0, 6, digitBounds);
        else if (mode == 7)
            paint.getTextBounds(text, 0, text.length(), digitBounds);
        else if (mode == 4) 
            paint.getTextBounds("8888888.8", 0, 9, digitBounds);
        else if (mode == 6)
            paint.getTextBounds("888.1", 0, 5, digitBounds);
        else 
            paint.getTextBounds("8888.1", 0, 6, digitBounds);
        

        if (stacked)
            digitBounds.offsetTo(bounds.left, bounds.top);
        else {
            // Unstacked, the digits go one gap below the label and bounds ends at their bottom.
            digitBounds.offsetTo(bounds.left, labelBounds.bottom + gap);
            bounds.bottom = digitBounds.bottom;
        }

        suffixPaint.setTextSize(suffixSize);
        suffixPaint.getTextBounds(suffix, 0, suffix.length(), dateBounds);
        // The suffix area is bottom-aligned with the digits, 0.2 digit heights after them; with
        // digits 50 high that gap is 10.
        dateBounds.offsetTo((int)(digitBounds.right+digitBounds.height()*0.2f), digitBounds.bottom-dateBounds.height());
        bounds.right = dateBounds.right;

        if (stacked) {
            labelBounds.offset(0, digitBounds.bottom - labelBounds.height());
            bounds.left = labelBounds.left;
            bounds.bottom = digitBounds.bottom;
        } else {
            if (alignment == Align.CENTER) labelBounds.offset(bounds.width()/2-labelBounds.width()/2, 0);
            else if (alignment == Align.RIGHT) labelBounds.offset(bounds.width()-labelBounds.width(), 0);
        }
    }

    /**
     * Passes height 0, which turns off every height check, so only the width limits the size.
     */
    public void layout(int width, int xOffset, int yOffset) {
        if (mode != 1)
            fitLayout(width, 0, xOffset, yOffset);
        else
            fitWidth(width, 0, xOffset, yOffset);
    }

    public void fit(int width, int height, int xOffset, int yOffset) {
        if (mode != 1)
            fitLayout(width, height, xOffset, yOffset);
        else
            fitWidth(width, height, xOffset, yOffset);
    }

    /**
     * Paints the label from placeholder, then the mode's content; mode 3 and any value without a
     * case paint only the label. The static labelPaint gets its colour and labelSize again here
     * because other instances share it.
     */
    public void draw(Canvas canvas) {
        labelPaint.setColor(0xFFCCCCCC);
        labelPaint.setTextSize(labelSize);
        canvas.drawText(placeholder, labelBounds.left, labelBounds.bottom, labelPaint);

        switch (mode) {
            case 0:
                drawClock(canvas, timeMillis);
                break;
            case 1:
                drawFullDisplay(canvas, calendar);
                break;
            case 2:
            case 4:
            case 6:
                drawValue(canvas, value);
                break;
            case 5:
                drawDuration(canvas, timeMillis);
                break;
            case 7:
                drawText(canvas, text);
                break;
        }
    }

    /**
     * Paints H:MM right-aligned to digitBounds.right, then the seconds left-aligned from there at
     * 0.7 of secondsSize and raised by 0.4 of the text size: at size 100 the seconds are 44.8 high
     * with their baseline 40 pixels above the digits'. It leaves paint at that smaller size and
     * left-aligned, so each drawing method sets them again before use.
     */
    protected void drawHms(Canvas canvas, long seconds, long minutes, long hours) {
        String s;

        s = String.format(Locale.US, "%d:%02d", hours, minutes);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(s, digitBounds.right, digitBounds.bottom, paint);

        s = String.format(Locale.US, ":%02d", seconds);
        paint.setTextSize(secondsSize*0.7f);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(s, digitBounds.right, digitBounds.bottom-(textSize-secondsSize*0.75f)+textSize*0.12f, paint);
    }

    /**
     * Paints the integer part, cast to int and so truncated toward zero, ending decimalWidth short
     * of the right edge; then one tenths digit from that point; then the suffix in the suffix
     * area. Tenths are truncated, not rounded: 2.79 gives 27, 2.8 is not at most 2.79, so the
     * result is "2.7".
     */
    protected void drawValue(Canvas canvas, double value) {
        String s;
        paint.setTextSize(textSize);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(integerColor);
        s = String.format("%d", (int)value);
        canvas.drawText(s, digitBounds.right-decimalWidth, digitBounds.bottom, paint);

        paint.setTextSize(decimalSize);
        paint.setTextAlign(Paint.Align.LEFT);
        long tenths = (long)(Math.abs(value)*10d);
        // Raises tenths by one when floating-point multiplication lands just below a whole count
        // of tenths that the value actually reaches.
        if ((tenths+1)/10d <= Math.abs(value)) tenths++;
        s = "."+String.valueOf(tenths%10);
        canvas.drawText(s, digitBounds.right-decimalWidth, digitBounds.bottom, paint);

        suffixPaint.setTextSize(suffixSize);
        suffixPaint.setColor(suffixColor);
        suffixPaint.setTextAlign(Paint.Align.LEFT);
        suffixPaint.setTextSize(suffixSize);
        canvas.drawText(suffix, dateBounds.left, dateBounds.bottom, suffixPaint);
    }

    public float getTextSize() {
        return textSize;
    }

    public void offset(int x, int y) {
        bounds.offset(x, y);
        labelBounds.offset(x, y);
        digitBounds.offset(x, y);
        dateBounds.offset(x, y);
    }

    // the size is applied with the current fit scale
    public void setTextSize(float size) {
        applyTextSize(size * scale);
    }

    public ClockDisplay(String placeholder, int mode) {
        this(placeholder,mode, Typeface.BOLD);
    }
    
    /**
     * typeface is an instance field that is null at construction, so this block runs on every call
     * and reconfigures the static paints, and the newest instance's font style applies to all.
     * suffixPaint takes suffixColor while it is still 0; drawValue sets the real colour each time
     * it paints.
     */
    public ClockDisplay(String placeholder, int mode, int fontStyle) {
        if (typeface == null) {
            typeface = Typeface.create("sans", fontStyle);

            paint.setTypeface(typeface);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);

            datePaint.setStyle(Paint.Style.FILL);
            datePaint.setColor(0xFFFFFFFF);
            datePaint.setTextScaleX(1.05f);
            datePaint.setTextAlign(Paint.Align.LEFT);
            datePaint.setTypeface(typeface);

            labelPaint.setTypeface(typeface);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTextSize(labelSize);
            labelPaint.setColor(0xFFCCCCCC);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTextScaleX(0.9f);

            suffixPaint.setStyle(Paint.Style.FILL);
            suffixPaint.setTextSize(suffixSize);
            suffixPaint.setColor(suffixColor);
            suffixPaint.setTextAlign(Paint.Align.LEFT);
        }

        this.placeholder = placeholder;
        this.mode = mode;

        if (mode == 0) this.suffix = "88";
    }
}
