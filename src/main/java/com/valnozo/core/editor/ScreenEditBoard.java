/*
 * Provides an editing surface that draws a background (a bitmap or a flat tint), a grid and a list
 * of indicators, and lets the user drag and select indicators by touch. onTouchEvent routes down,
 * move and up events to onPress, onDrag and onRelease, which share the press point, the drag
 * offset, the pressed id and the last clicked id. Each indicator moved by a drag is reported to
 * the registered BoardListeners through onIndicatorMoved. Indicators are added, replaced and read
 * by id from outside. show and hide fade the view, and a fade-out that ends near zero alpha makes
 * it GONE.
 */
package com.valnozo.core.editor;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.DimenIds;
import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.ArrayList;

public class ScreenEditBoard extends View implements Animator.AnimatorListener {

    static public interface BoardListener {
        void onBoardCleared();
        void onIndicatorMoved(Indicator indicator, boolean isVertical);

    }
    
    /** Default on black text */
    protected int textColor = Color.BLACK;
    /** Text size for indicators */
    protected static int textSize = 48;

    /** Base background color */
    static int backgroundColor = Color.parseColor("#50607D8B");
    /** Grid line color */
    static int gridColor = Color.parseColor("#FF607D8B");
    /** Grid line alpha. Grid is semi-transparent */
    static int gridAlpha = 128;
    /** Indicator fill color */
    static int indicatorColor = Color.BLACK;
    /** Selected items color */
    static int selectedColor = Color.parseColor("#FF607D8B");
    /** Size of one real screen pixel */
    static float onePixel = 1f;

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Drawn in list order, so later indicators paint over earlier ones, while indicatorAt returns
     * the first hit, which is the one underneath where they overlap.
     */
    private ArrayList<ViewIndicator> indicators = new ArrayList<>();
    private ParamDialog paramDialog = null;
    private Bitmap backgroundBitmap = null;

    /**
     * True when the measured height exceeds the width; passed to listeners with every move.
     */
    private boolean vertical = false;

    /**
     * Position of the first grid line on each axis before the drag offset is added.
     */
    float gridOriginX = 0;
    float gridOriginY = 0;

    float gridStepX = 50;
    float gridStepY = 50;

    /**
     * Touch-down point; dragDx and dragDy are measured from it and shift the grid and background
     * while the finger moves.
     */
    private float downX = 0;
    private float downY = 0;
    private float dragDx = 0;
    private float dragDy = 0;
    /**
     * Previous move position, so each move event shifts indicators by the step since the last
     * event, not by the total from the down point.
     */
    private float lastX = 0;
    private float lastY = 0;

    /**
     * Distance in pixels that must be exceeded on either axis before a move event is applied.
     */
    protected int touchSlop = 1;
    private boolean dragging = false;
    /**
     * Id under the finger at touch-down, or -1 for empty space; reset on release.
     */
    private int pressedId = -1;
    /**
     * Id tapped on an earlier release without dragging, or -1; tapping the same id again deselects
     * it.
     */
    private int lastClickedId = -1;

    private ListenerList<BoardListener> listeners = new ListenerList<>();

    private final Context context;

    /**
     * Adds drawing state to Indicator: drawShape chooses how it is painted while the inherited
     * shape still drives hitTest, and selected switches its fill to the selection colour.
     */
    static public class ViewIndicator extends Indicator {

        private RectF rect = new RectF();
        /**
         * Multiplied by onePixel and halved to inset the white ring drawn inside circles.
         */
        protected float strokeWidthDp = 6;

        public int drawShape;
        public boolean selected = false;

        public ViewIndicator(int id, String label, int x, int y, int width, int height, int shape) {
            super(id, label, x, y, width, height, shape);
            drawShape = shape;
            radius = Math.min(width, height)/2;
        }

        public ViewIndicator(int id, String label, int x, int y, int width, int height, int crx, int cry) {
            super(id, label, x, y, width, height, crx, cry);
            drawShape = SHAPE_ROUND;
            radius = Math.min(width, height);
        }

        // make copy of another indicator
        @Override
        public void copyFrom(Indicator indicator) {
            this.label = indicator.label;
            this.x = indicator.x;
            this.y = indicator.y;
            this.width = indicator.width;
            this.height = indicator.height;
            this.cornerRadiusX = indicator.cornerRadiusX;
            this.cornerRadiusY = indicator.cornerRadiusY;
            this.drawShape = indicator.shape;
            this.alpha = indicator.alpha;

            // The radius is recomputed from the copied size rather than taken from the source.
            radius = Math.min(width, height)/2;
        }

        /**
         * Paints around the stored centre, so a drag shows through the x and y that onDrag
         * changes.
         */
        public void draw(Canvas canvas, Paint paint, Paint textPaint, float dragDX, float dragDY) {
            // The paint's alpha is saved and put back after the shape, since the same paint is
            // shared by every indicator.
            int a = paint.getAlpha();
            if (selected)
                paint.setColor(selectedColor);
            else
                paint.setColor(indicatorColor);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            float copyX = x;
            float copyY = y;
            switch (drawShape) {
                case SHAPE_CIRCLE:
                    canvas.drawCircle(copyX, copyY, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1f * onePixel);
                    // With radius 30, strokeWidthDp 6 and onePixel 2, the ring has radius 30 - 6 =
                    // 24.
                    float mradius = radius-strokeWidthDp*onePixel/2;
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(copyX, copyY, mradius, paint);
                    break;
                case SHAPE_ROUND:
                    rect.set(copyX - width/2, copyY - height/2, copyX + width/2, copyY + height/2);
                    canvas.drawRoundRect(rect,  cornerRadiusX, cornerRadiusY, paint);
                    break;
                default:
                    canvas.drawRect(copyX - width/2, copyY - height/2, copyX + width/2, copyY + height/2, paint);
                    break;
            }
            paint.setAlpha(a);
            if (label != null) {
                // The size comes from FormatUtils.fitTextSize given the label, the shared textSize
                // and the width; the baseline sits 0.3 of that size below y so the centred text
                // lies about the centre.
                float sz = FormatUtils.fitTextSize(label, textSize, (int) width, textPaint);
                textPaint.setTextSize(sz);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(label, copyX, copyY +sz * 0.3f, textPaint);
            }
        }
    }

    public ScreenEditBoard(Context context) {
        super(context);
        this.context =  context;
        init(context);
    }

    /**
     * The bitmap is drawn between the full-canvas rectangle and a copy of it offset by the drag
     * distance; without a bitmap the canvas is filled with backgroundColor.
     */
    private void drawBackground(Canvas canvas) {
        Rect to = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Rect from = new Rect(to);
        from.offset((int)dragDx, (int)dragDy);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, to, from, bitmapPaint);
        } else {
            fillPaint.setColor(backgroundColor);
            fillPaint.setStyle(Paint.Style.FILL);

            canvas.drawRect(to, fillPaint);
        }
    }

    private void drawIndicators(Canvas canvas) {
        for (ViewIndicator indc : indicators)
            indc.draw(canvas, indicatorPaint, textPaint, dragDx, dragDy);
    }

    /**
     * Returns the id of the first indicator in list order whose hit test contains the point, or
     * -1.
     */
    private int indicatorAt(float x, float y) {
        for (ViewIndicator indc : indicators) {
            if (indc.hitTest(x, y)) {
                return indc.id;
            }
        }
        return -1;
    }

    private void fireIndicatorMoved(final Indicator indicator, final boolean vertical) {
        listeners.fireEvent(new ListenerList.FireHandler<BoardListener>() {
            @Override
            public void fireEvent(BoardListener listener) {
                listener.onIndicatorMoved(indicator, vertical);
            }
        });
    }


    /**
     * selectedColor and onePixel are static, so each new board overwrites them for all boards;
     * onePixel comes from a dimension resource.
     */
    private void init(Context context) {
        selectedColor = ThemeConfig.getInstance(this.context).getUnitsColor();

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48);

        fillPaint.setColor(Color.parseColor("#FF607D8B"));
        fillPaint.setStyle(Paint.Style.FILL);


        setDrawingCacheEnabled(false);

        float onePixelSize = context.getResources().getDimension(DimenIds.one_pixel_real);
        onePixel = onePixelSize;

    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Only a fade that ended near zero alpha hides the view; a fade-in reaching this listener
        // ends at 1 and is ignored.
        if (getAlpha() < 0.01) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    /**
     * Order matters: background first, the grid over it, indicators on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawGrid(canvas);
        drawIndicators(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        double diag = Math.sqrt(width * width + height * height);
        // Example: a 1080 by 1920 view has a diagonal of about 2203, so textSize becomes 44.
        textSize = (int) (Math.round(diag) * 0.02f);

        // portrait orientation
        vertical = (height > width);
    }

    private boolean onDrag(MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();
        // A move event is applied only while the finger is more than touchSlop from the down point
        // on some axis.
        if (Math.abs(curX - downX) > touchSlop || Math.abs(curY - downY) > touchSlop) {
            // On the first applied move, lastX and lastY start at the current point, so that event
            // moves indicators by zero and the slop distance is not added.
            if (!dragging) {
                lastX = curX;
                lastY = curY;
            }
            dragging = true;
            dragDx = curX - downX;
            dragDy = curY - downY;
            // The pressed indicator moves even when not selected; selected ones move with it, and
            // the next loop skips the pressed id so it is not moved twice. With nothing pressed, a
            // drag still moves all selected indicators.
            if (pressedId != -1) {
                for (ViewIndicator indc : indicators) {
                    if (indc.id == pressedId) {
                        indc.move(curX - lastX, curY - lastY);
                        fireIndicatorMoved(indc, vertical);
                        break;
                    }
                }
            }
            for (ViewIndicator indc : indicators)
                if (indc.selected && indc.id != pressedId) {
                    indc.move(curX - lastX, curY - lastY);
                    fireIndicatorMoved(indc, vertical);
                }

            lastX = curX;
            lastY = curY;
        }

        // Redraws so the grid and background follow the new drag offset.
        invalidate();
        return true;
    }

    private boolean onPress(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragDx = 0;
        dragDy = 0;
        dragging = false;
        // A press on empty space leaves pressedId at -1.
        pressedId  = indicatorAt(downX, downY);
        return true;
    }

    private boolean onRelease(MotionEvent event) {
        // A tap counts only when the finger is released over the same indicator it went down on; a
        // new tap records it as lastClickedId, and a repeat tap deselects it and clears
        // lastClickedId.
        int id = indicatorAt(event.getX(), event.getY());
        if (pressedId != -1) {
            if (pressedId == id) {
                if (lastClickedId == id && !dragging) {
                    setIndicatorSelected(lastClickedId, false);
                    lastClickedId = -1;
                } else if (!dragging) {
                    lastClickedId = id;
                }
            }
            pressedId = -1;
        }

        dragDy = 0;
        dragDx = 0;

        invalidate();
        if (!dragging) {
            // Runs after every release without a drag. Example: tapping A then B selects both;
            // tapping B again deselects B, and since lastClickedId is now -1 this call also
            // deselects the first selected indicator in the list, here A.
            setIndicatorSelected(lastClickedId, lastClickedId >= 0);
        }
        dragging = false;
        return true;
    }

    /**
     * With id -1, only the first selected indicator in list order is cleared and select is
     * ignored; otherwise only the matching id is set.
     */
    private void setIndicatorSelected(int id, boolean select) {
        for (ViewIndicator indc : indicators) {
            if (id == -1) {
                if (indc.selected) {
                    indc.selected = false;
                    break;
                }
            } else if (indc.id == id) {
                indc.selected = select;
                break;
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false unless VISIBLE, so a GONE or INVISIBLE board lets touches pass to views
        // beneath; a board fading out through hide is still VISIBLE and keeps taking them.
        int visibility = getVisibility();
        if (visibility != VISIBLE)
            return false;
        // Only plain down, up and move reach the handlers; other actions go to the default View
        // handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onPress(event))
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                if (onRelease(event))
                    return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (onDrag(event))
                    return true;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only a change to this view itself, not to an ancestor, shrinks the measured size.
        if (changedView == this) {
            if (visibility == GONE) {
                setMeasuredDimension(10, 10);
            }
        }
    }

    public void addListener(BoardListener lstnr) {
        this.listeners.add(lstnr);
    }

    public void hide() {
        // Registers this view as the animation listener so onAnimationEnd can set GONE once alpha
        // reaches 0.
        animate().alpha(0.0f).setListener(this);
    }

    public void addIndicator(int id, String label, int x, int y, int width, int height, int corX, int corY, int shape) {
        ViewIndicator indc;
        // Round shapes use the corner-radius constructor; any other shape code ignores corX and
        // corY.
        if (shape == Indicator.SHAPE_ROUND)
            indc = new ViewIndicator(id, label, x, y, width, height, corX, corY);
        else
            indc = new ViewIndicator(id, label, x, y, width, height, shape);
        // Only add, clear and getList lock the list; drawing, touch handling and the bulk setters
        // iterate it without the lock.
        synchronized (indicators) {
            indicators.add(indc);
        }
    }

    public void clearIndicators() {
        synchronized (indicators) {
            indicators.clear();
        }
    }

    /**
     * Draws the grid, shifted by the current drag offset.
     *
     * @param canvas
     */
    protected void drawGrid(Canvas canvas) {

        gridPaint.setColor(gridColor);
        gridPaint.setAlpha(gridAlpha);

        int scrWidth = canvas.getWidth();
        int scrHeight = canvas.getHeight();
        // Horizontal lines start at the origin plus the drag offset and step down to the bottom;
        // while dragged, a second loop adds lines above back to the top. Example: origin 0, step
        // 50 and drag 70 give lines at 70, 120 and onward, then 20.
        float horPos = gridOriginY + dragDy;

        while(horPos < scrHeight) {
            canvas.drawLine(0, horPos, scrWidth, horPos, gridPaint);
            horPos += gridStepY;
        }
        if (dragDy != 0) {
            horPos = gridOriginY + dragDy - gridStepY;
            while(horPos > 0) {
                canvas.drawLine(0, horPos, scrWidth, horPos, gridPaint);
                horPos -= gridStepY;
            }
        }

        // Vertical lines follow the same scheme along x with gridStepX.
        float vertPos = gridOriginX + dragDx;
        while(vertPos < scrWidth) {
            canvas.drawLine(vertPos, 0, vertPos, scrHeight, gridPaint);
            vertPos += gridStepX;
        }
        if (dragDx != 0) {
            vertPos = gridOriginX + dragDx - gridStepX;
            while(vertPos > 0) {
                canvas.drawLine(vertPos, 0, vertPos, scrHeight, gridPaint);
                vertPos -= gridStepX;
            }
        }
    }

    public void show() {
        // Alpha is set to 0 before the view becomes visible, so the fade-in always starts from
        // transparent.
        setAlpha(0f);
        setVisibility(VISIBLE);
        this.animate()
                .alpha(1f); // fade in
    }

    public ViewIndicator[] getList() {
        synchronized (indicators) {
            // Returns a new array, so later adds or clears do not change it, though it holds the
            // same indicator objects.
            return indicators.toArray(new ViewIndicator[indicators.size()]);
        }
    }

    public ParamDialog getParamDialog() {
        // Created on first use with this board's context and reused afterwards, so values set on
        // it carry over between uses.
        if (paramDialog == null)
            paramDialog = new ParamDialog(context);
        return paramDialog;
    }

    public boolean isVertical() {
        return vertical;
    }

    /**
     * Sets every indicator's size and circle radius, with int division: 45 by 60 gives radius 22.
     */
    public void setIndicatorSize(int width, int height) {
        for (ViewIndicator indc : indicators) {
            indc.width = width;
            indc.height = height;
            indc.radius = Math.min(width, height) / 2;
        }
    }

    public void setAlphaToAll(int alpha) {
        for (ViewIndicator indc : indicators)
            indc.alpha = alpha;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    /**
     * Matches by id and copies the given indicator's fields into the stored one; an id not on the
     * board is ignored and nothing is added.
     */
    public void setIndicator(Indicator indicator) {
        int count = indicators.size();
        for (int i = 0; i < count; i++) {
            if (indicators.get(i).id == indicator.id) {
                indicators.get(i).copyFrom(indicator);
                break;
            }
        }
    }
}
