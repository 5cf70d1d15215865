/*
 * Custom view that draws a map control button and reports presses and releases to registered
 * listeners, passing the view's id. The button is a filled circle, rectangle or rounded rectangle,
 * with an optional border and a text glyph drawn in the FontAwesome typeface. Fill colour, alpha,
 * border, padding and haptics are static, so every instance shares them. All instances also share
 * one Paint, which each draw fully reconfigures. The activated state gates input: a non-activated
 * button ignores touches and is drawn more transparent. Measurement defaults to twice the theme
 * size unit and always yields a square.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.FontAwesome;

public class MapControlButton extends View {

    /**
     * Shared by all instances; each constructor sets its typeface and centre alignment.
     */
    protected final static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected static int activeAlpha = 128;
    protected static int fillColor = Color.BLACK;
    protected static boolean showBorder = true;
    protected static int strokeWidth = 2;
    protected static int borderInset = 2;
    protected static float paddingRatio = 0.1f;
    protected static Typeface typeface = null;
    protected static boolean hapticEnabled = true;
    protected int frameColor = Color.WHITE;
    protected int shape = 0; // 0 - round, 1 - rectangle, 2 - rounded rectangle
    protected String icon = "";
    protected int iconColor = Color.WHITE;
    protected float iconRatio = 0.5f;
    private ListenerList<ButtonListener> listeners = new ListenerList<ButtonListener>();
    /**
     * Reused by onDraw for every shape instead of allocating a rectangle per frame.
     */
    private RectF bounds = new RectF();

    public MapControlButton(Context context) {
        super(context);
        initPaint(context);
    }

    public MapControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void fireButtonPressed() {
        listeners.fireEvent(new ListenerList.FireHandler<ButtonListener>() {
            public void fireEvent(ButtonListener listener) {
                // Listeners receive the view id, so one listener can serve several buttons.
                listener.onButtonPressed(getId());
            }
        });
    }

    private void fireButtonReleased() {
        listeners.fireEvent(new ListenerList.FireHandler<ButtonListener>() {
            public void fireEvent(ButtonListener listener) {
                listener.onButtonReleased(getId());
            }
        });
    }

    private void initPaint(Context context) {
        synchronized (this) {
            if (!isInEditMode()) {
                // The glyph typeface is loaded on first construction and cached in the static
                // field for later instances.
                if (typeface == null) {
                    typeface = FontAwesome.getTypeface(context);
                }
                if (typeface != null)
                    paint.setTypeface(typeface);
            }

            // Centre alignment lets onDraw pass the view centre as the text x coordinate.
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    /**
     * Round buttons compare the truncated distance from the centre with the smaller half-size. On
     * a 100x100 view, a touch at (90,90) gives dx = dy = 40 and a distance of 56, which exceeds 50
     * and misses. Other shapes accept only points strictly inside the view.
     */
    public boolean hitTest(float x, float y) {
        // quick coordinates check
        int w = getWidth(), h = getHeight();

        if (shape == 0) {
            int cx = w / 2;
            int cy = h / 2;
            float dx = Math.abs(cx - x);
            float dy = Math.abs(cy - y);

            int r = (int) Math.sqrt(dx * dx + dy * dy);

            if (r <= Math.min(cx, cy)) {
                return true;
            }
        }
        else if (x > 0 && x < w && y > 0 && y < h) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int W = getMeasuredWidth();
        int H = getMeasuredHeight();
        int cX = W / 2;
        int cY = H / 2;

        // Padding is 10% of the smaller side: a 100x100 view gets pad 10 and an 80x80 drawing
        // area.
        int pad = (int) (Math.min(W, H) * paddingRatio);

        W -= 2 * pad;
        H -= 2 * pad;

        paint.setColor(fillColor);

        if (isActivated()) {
            paint.setAlpha(activeAlpha);
        } else {
            paint.setAlpha(activeAlpha / 2);
        }
        paint.setStyle(Paint.Style.FILL);

        if (shape == 0) { // draw circle
            // The circle is centred on the full view while its radius comes from the padded size.
            int r = Math.min(W, H) / 2;
            canvas.drawCircle(cX, cY, r, paint);
        } else if (shape == 1) { // draw rectangle
            bounds.set(pad, pad, pad + W, pad + H);
            canvas.drawRect(bounds, paint);
        } else if (shape == 2) { // draw rounded corner rectangle
            bounds.set(pad, pad, pad + W, pad + H);
            // Corner radius is 15% of the smaller side of the filled rectangle.
            float r = 0.15f * Math.min(bounds.width(), bounds.height());
            canvas.drawRoundRect(bounds, r, r, paint);
        }

        if (showBorder) {
            paint.setColor(frameColor);
            if (isActivated()) {
                paint.setAlpha(0xff);
            } else {
                paint.setAlpha(0x80);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            if (shape == 0) { // draw circle
                int r = Math.min(W, H) / 2;
                // The circle border is pulled in by twice borderInset, e.g. radius 40 becomes 36;
                // rectangles shrink by borderInset on each side.
                canvas.drawCircle(cX, cY, r - 2 * borderInset, paint);
            } else if (shape == 1) { // draw rectangle
                bounds.set(pad + borderInset, pad + borderInset, pad + W - borderInset, pad + H - borderInset);
                canvas.drawRect(bounds, paint);
            } else if (shape == 2) { // draw rounded corner rectangle
                bounds.set(pad + borderInset, pad + borderInset, pad + W - borderInset, pad + H - borderInset);
                float r = 0.15f * Math.min(bounds.width(), bounds.height());
                canvas.drawRoundRect(bounds, r, r, paint);
            }
        }


        if (!icon.isEmpty()) {
            float fontSize = iconRatio * Math.min(W, H);

            paint.setTextSize(fontSize);
            paint.setColor(iconColor);
            if (isActivated()) {
                paint.setAlpha(0xff);
            } else {
                paint.setAlpha(0x80);
            }
            paint.setStyle(Paint.Style.FILL);

            // The baseline is shifted down by a third of the font size so the glyph appears
            // vertically centred on cY.
            canvas.drawText(icon, cX, cY + 0.33f * fontSize, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure Width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The default is two theme size units; it replaces an unspecified size and caps an AT_MOST
        // limit.
        int defaultSize = (int) (ThemeConfig.getInstance(null).sizeUnit * 2.0f);
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED: {
                width = defaultSize;
                break;
            }
            case MeasureSpec.AT_MOST: {
                if (defaultSize < width) {
                    width = defaultSize;
                }
                break;
            }
            case MeasureSpec.EXACTLY: {
                // no need to measure
                break;
            }

        }

        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED: {
                height = defaultSize;
                break;
            }
            case MeasureSpec.AT_MOST: {
                if (defaultSize < height) {
                    height = defaultSize;
                }
                break;
            }
            case MeasureSpec.EXACTLY: {
                // no need to measure
                break;
            }
        }

        // Takes the smaller side to keep the view square; if either side is 0, the other is used,
        // so 0 and 96 give 96.
        int size = Math.min(width, height);
        if (width == 0 || height == 0) {
            size = Math.max(width, height);
        }
        if (isInEditMode()) {
            // Layout previews get a fixed 100-pixel square.
            size = 100;
        }

        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass to views beneath while the button is not activated.
        if (!isActivated()) {
            return false;
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A DOWN outside the hit area falls through, skips the release and returns false,
                // so the rest of that gesture is not delivered to this view.
                if (hitTest(x, y)) {
                    if (hapticEnabled) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                    fireButtonPressed();
                    return true;
                }
                // fall through
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // UP and CANCEL fire a release wherever the finger ends, so a gesture that began
                // with a press always ends with a release.
                if (action != MotionEvent.ACTION_DOWN) {
                    fireButtonReleased();
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * No invalidate here or in setIconColor, so the change appears at the next redraw;
     * setIcon(String) does redraw.
     */
    public void setFrameColor(int color) {
        frameColor = color;
    }

    public void setIcon(String icon) {
        // A null icon is stored as empty, which onDraw treats as no icon.
        if (icon == null) {
            this.icon = "";
        } else {
            this.icon = icon;
        }
        invalidate();
    }

    public void setIconColor(int color) {
        iconColor = color;
    }

    public void setIcon(final int id) {
        // Resolves the string resource through the application context and passes it to
        // setIcon(String).
        Resources res = getContext().getApplicationContext().getResources();
        setIcon(res.getString(id));
    }

    public interface ButtonListener {
        void onButtonReleased(int id);

        void onButtonPressed(int id);
    }
}
