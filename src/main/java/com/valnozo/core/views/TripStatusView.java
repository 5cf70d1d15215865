/*
 * Draws a trip cell: a rounded, gradient-filled panel showing the trip name (with recording state
 * when recordable), optional page dots, the distance with one decimal in the chosen unit, and
 * elapsed time as h:mm with smaller seconds. onMeasure calls loadPreferences, which reads colours
 * and units from the current profile's SharedPreferences and then runs applyColors and
 * loadStrings, the latter calling updateTextSizes. drawContent and drawTripValues then paint with
 * the sizes and colours those calls leave in the fields. A press starts a long-press timer whose
 * Runnable sends action 2 with the trip index when a long-press action is set, while a release
 * calls onLongPressed; the menu offers new trip, recording on/off and rename only while the trip
 * reports statusIdle.
 */
package com.valnozo.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.MenuItem2;
import com.valnozo.lib.UtilityHelpers;

import java.util.Locale;

/**
 * Builds on ControlView, overriding its drawing, touch, menu and long-press hooks; touchMode,
 * hapticFeedback, touchSlop, LONG_PRESS_DELAY, handleClick and sendAction come from that base.
 */
public class TripStatusView extends ControlView {

    /**
     * Night-mode darkening factor, static so every instance shares it; loadPreferences overwrites
     * it from PREF_NIGHT_COLOR_DIM with a default of 0.4.
     */
    private static float nightDim = 1.0f;
    /**
     * The four menu items are static and shared by all instances, so the titles loadStrings writes
     * into them apply to every view; their first arguments use the same values 0 to 3 that
     * onMenuItemSelected tests.
     */
    static final MenuItem2 newTripItem = new MenuItem2(
            0,
            "New\nTrip");
    static final MenuItem2 recordOnItem = new MenuItem2(
            1,
            "Record\nON");
    static final MenuItem2 recordOffItem = new MenuItem2(
            2,
            "Record\nOFF");
    static final MenuItem2 renameItem = new MenuItem2(
            3,
            "Rename");
    /**
     * Размеры клетки таблицы на экране
     */
    protected int totalWidth;
    /**
     * Width of the integer digits, measured on "888888." at digitTextSize; drawTripValues uses
     * left + digitWidth as the split between right-aligned integers and left-aligned decimals.
     */
    protected int digitWidth;
    /**
     * Integer width plus the width of ".8" at decimalTextSize; totalWidth adds the unit text width
     * to it.
     */
    protected int numberWidth;

    /**
     * Pixel size of a dimension resource, set in loadStrings; updateTextSizes multiplies the
     * provisional 12-unit label size by it.
     */
    float scale = 1f;
    /**
     * When set, applyColors and loadPreferences convert the unit, digit and base colours to grey.
     */
    boolean grayscale = false;

    /**
     * Отступы вокруг
     */
    protected float padding = 0f;

    /**
     * Общий прямоугольник
     */
    protected RectF bounds = new RectF();

    // Colours
    int digitColor = Color.WHITE;
    int unitColor = Color.WHITE;
    int dimDigitColor = Color.WHITE;
    int dimColor = Color.LTGRAY;
    int baseColor = ColorDefaults.BASE_UI_COLOR;

    /**
     * digitColorNormal is the user digit colour; Dim and Alt are darkened by 0.2 once and twice in
     * loadPreferences and end up in dimDigitColor and dimColor.
     */
    int digitColorNormal = ColorDefaults.DIGIT_UI_COLOR;
    int digitColorDim = ColorDefaults.DIGIT_UI_COLOR;
    int digitColorAlt = ColorDefaults.DIGIT_UI_COLOR;

    /**
     * Vertical base-to-black gradient rebuilt by applyColors and installed as fillPaint's shader.
     */
    LinearGradient gradient = null;

    /**
     * Fill gradient
     */
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Trip digits
     */
    Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Units
     */
    Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for the trip name; drawTripValues sets its size, colour and alignment before each
     * drawTripName call, and its size also drives updateDotMetrics.
     */
    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Circle indicators.
     */
    Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit label and the factor that turns getTotalDistance into display units; loadPreferences
     * replaces both from PREF_DISTANCE_UNITS.
     */
    String unitText = "km";
    protected double distanceFactor = 0.001;

    /**
     * preset sizes for text scaling
     */
    private int largeTextSize = 26;
    private int mediumTextSize = 18;
    private int smallTextSize = 14;
    private int largeTextBase = 20;
    /**
     * Presets after the small-screen reduction in the constructor; updateTextSizes multiplies them
     * by the layout scale.
     */
    private int scaledLargeTextSize = largeTextSize;
    private int scaledMediumTextSize = mediumTextSize;
    private int scaledSmallTextSize = smallTextSize;
    /**
     * Main digits size
     */
    private float digitTextSize = 24f;
    /**
     * units size
     */
    private float unitTextSize = 12f;
    /**
     * label size
     */
    public float labelTextSize = 14f;
    /**
     * decimals size
     */
    private float decimalTextSize = 14f;

    // Page-dots indicator metrics, computed from the label text size.
    protected float dotsWidth = 0;
    /**
     * Set by updateDotMetrics to 0.5, 0.4 and 0.3 of half the label text size.
     */
    private float activeDotRadius;
    private float dotRadius;
    private float dotSpacing;

    /**
     * Zero disables onLongPress; any other value lets it send action 2.
     */
    private int longPressAction = 0;

    /**
     * When non-zero, updateTextSizes uses this width instead of the measured width for the
     * horizontal scale.
     */
    private int visibleWidth = 0;

    /**
     * While true, drawContent passes dimColor instead of dimDigitColor to drawTripValues, which
     * uses it for the time row.
     */
    private boolean moving = false;

    Rect textBounds = new Rect();
    private Rect rectangle = new Rect();
    /**
     * LEFT or RIGHT; RIGHT insets the panel from the left, right-aligns the label and moves values
     * and dots towards the right edge.
     */
    private Paint.Align align = Paint.Align.LEFT;

    /**
     * Parsed from PREF_DISTANCE_UNITS: 1 and 2 select the two miles labels, 3 the dist_units_naval
     * label, anything else kilometres.
     */
    private int unitsMode = 0;

    /**
     * Reused to build the name and recording-state string without a new builder per frame.
     */
    private StringBuilder textBuilder = new StringBuilder();

    protected Context context;
    protected TripStatus tripStatus = null;
    /**
     * Index sent with action 2 on long press; -1 until setTripStatus is called.
     */
    protected int tripIndex = -1;

    // Pager position; fewer than two pages hides the dot indicator.
    private int pageCount = 0;
    private int currentPage = 0;

    /**
     * Press position saved on ACTION_DOWN; moving beyond touchSlop from it cancels the long-press
     * timer, and ACTION_UP reports this point rather than the release point.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private String touchString = null;

    /**
     * Set on ACTION_DOWN and cleared by the long-press Runnable, ACTION_UP and ACTION_CANCEL.
     */
    private boolean pressed = false;
    /**
     * Created on the constructing thread's looper; it schedules longPressRunnable after
     * LONG_PRESS_DELAY.
     */
    private Handler handler = new Handler();
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            pressed = false;
            onLongPress();
        }
    };

    /**
     * Enables the recording suffix on the name line and the record on/off menu entries.
     */
    private boolean recordable = false;
    private boolean renameEnabled = false;
    private Typeface typeface;

    // Menu and status labels, loaded from resources in loadStrings().
    private String newTripLabel = "New\nTrip";
    private String recordOnLabel = "Record\nON";
    private String recordOffLabel = "Record\nOFF";
    /**
     * Suffix shown after the trip name, chosen by isRecordingActive.
     */
    private String recordingLabel = "RECORDING";
    private String recordStopLabel = "REC STOP";

    /**
     * Read from PREF_NIGHT_MODE in loadPreferences or set by setNightMode; when true, colours are
     * darkened by nightDim.
     */
    private boolean nightMode = false;

    public TripStatusView(Context context) {
        super(context);
        this.context = context;
        // Selects the press and long-press branch in handleTouch.
        touchMode = 1;

        // determine screen size
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Screens whose longer side is at most 480 px get smaller presets: at 480, 0.9 turns 26,
        // 18 and 14 into 23, 16 and 12; at 400 or below, 0.77 gives 20, 13 and 10.
        if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 480) {
            float scale = 0.9f;

            if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 400)
                scale = 0.77f;

            scaledLargeTextSize = (int)(largeTextSize * scale);
            scaledMediumTextSize = (int)(mediumTextSize * scale);
            scaledSmallTextSize = (int)(smallTextSize * scale);
        }

        // Bold sans face shared by the digit and label paints.
        typeface = Typeface.create("sans", Typeface.BOLD);

        UtilityHelpers.isProcessNamed(this.context, UtilityHelpers.appPackage);
    }

    /**
     * Draws the trip name, followed by the recording state when recording is available.
     *
     * @param canvas
     * @param top    vertical offset
     */
    private void drawTripName(Canvas canvas, int top, int left) {

        // no trip: draw a placeholder
        if (tripStatus == null)
            canvas.drawText("empty", left, top + labelTextSize + padding / 2f, labelPaint);
        else if (recordable) {
            // make string <name> : <recording state>
            textBuilder.setLength(0);
            // The state comes from TrackStore through isRecordingActive, so it reflects the shared
            // store, not a per-trip value; the view must be invalidated to show a change.
            if (isRecordingActive()) {
                textBuilder.append(tripStatus.getName()).append(" : ").append(recordingLabel);
            } else {
                textBuilder.append(tripStatus.getName()).append(" : ").append(recordStopLabel);
            }

            // The baseline sits one label height plus half the padding below top, so the text
            // hangs below the given offset.
            canvas.drawText(textBuilder.toString(), left, top + labelTextSize + padding / 2f, labelPaint);
        } else {
            canvas.drawText(tripStatus.getName(), left, top + labelTextSize + padding / 2f, labelPaint);
        }
    }

    /**
     * Derives text sizes and padding from the measured size against a 150 x 88 reference cell,
     * then measures the layout widths; for example, 300 x 176 with full presets gives xScale 2, so
     * digits 52, units 36, labels 28, decimals 44.2 and padding 14.08.
     */
    private void updateTextSizes() {
        float h = getMeasuredHeight();
        float w = getMeasuredWidth();
        // Before layout the measured size is 0, so sizes and paints keep their previous values.
        if (h < 10 || w < 10)
            return;

        float xTotalScale = h / 88f;
        float xScale = w / 150f;

        // use the visible width when it is set
        if (visibleWidth != 0)
            xScale = visibleWidth / 150f;

        // The smaller of the width and height ratios wins so text fits both; for 300 x 100 that is
        // 100/88, about 1.14.
        xScale = xScale < xTotalScale ? xScale : xTotalScale;

        digitTextSize = scaledLargeTextSize * xScale;
        unitTextSize = scaledMediumTextSize * xScale;
        labelTextSize = scaledSmallTextSize * xScale;
        decimalTextSize = digitTextSize * 0.85f;

        padding = xScale * 7.04f;

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2);

        // dot colours
        dotPaint.setColor(unitColor);
        dotPaint.setStyle(Paint.Style.FILL);

        if (typeface == null)
            typeface = Typeface.create("sans", Typeface.BOLD);

        digitPaint.setTypeface(typeface);
        digitPaint.setColor(Color.WHITE);
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setTextSize(digitTextSize);

        labelPaint.setTypeface(typeface);
        labelPaint.setStyle(Paint.Style.FILL);
        // Provisional label size; drawTripValues resets it to labelTextSize before drawing.
        labelPaint.setTextSize(12f * scale);
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextScaleX(0.85f);

        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(unitColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);

        // Measured on a fixed six-digit string so the layout width does not jump as the distance
        // changes.
        digitPaint.getTextBounds("888888" + ".", 0, 7, textBounds);
        digitWidth = textBounds.width();
        numberWidth = digitWidth;

        digitPaint.setTextSize(decimalTextSize);
        digitPaint.getTextBounds("." + "8", 0, 2, textBounds);
        // add the width of the decimal part
        numberWidth += textBounds.width();

        unitPaint.setTextSize(decimalTextSize);
        unitPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);

        // totalWidth places the right-aligned values and the anchor of the right-aligned label.
        totalWidth = numberWidth + textBounds.width();
    }

    /**
     * Recomputes the dot indicator geometry from the label text size and
     * {@link #pageCount}.
     */
    private void updateDotMetrics() {
        // Example: a 28 px label with 3 pages gives base 14, radii 7 and 5.6 and gap 4.2, so
        // dotsWidth = 2*11.2 + 14 + 2*4.2 = 44.8; with fewer than 2 pages the value is computed
        // but drawPageDots returns before using the geometry.
        float baseSize = labelPaint.getTextSize() / 2f;
        activeDotRadius = baseSize * 0.5f;
        dotRadius = baseSize * 0.4f;
        dotSpacing = baseSize * 0.3f;
        // Total horizontal width occupied by the dot strip, used to right-align
        // the indicator in right-aligned mode.
        dotsWidth = (pageCount - 1) * dotRadius * 2f + activeDotRadius * 2f
                + (pageCount - 1) * dotSpacing;
    }

    /**
     * Draws the page indicator dots. Active page is a larger dot tinted with
     * {@link #unitColor}; inactive pages are smaller dots in the dim digit
     * colour. Skipped entirely when {@link #pageCount} &lt; 2.
     */
    private void drawPageDots(Canvas canvas, int startX, int startY, float direction) {
        if (pageCount < 2)
            return;
        // Each dot is a black disc of twice its radius with the coloured dot on top, centred 1.3
        // radii past the cursor; the cursor then moves 2.6 radii plus the gap, times direction.
        float cursor = startX;
        for (int i = 0; i < pageCount; i++) {
            float r = dotRadius;
            if (i == currentPage)
                r = activeDotRadius;
            dotPaint.setColor(Color.BLACK);
            canvas.drawCircle(cursor + r * 1.3f, startY + 0f, r * 2f, dotPaint);
            if (i == currentPage) {
                r = activeDotRadius;
                dotPaint.setColor(unitColor);
            } else {
                dotPaint.setColor(digitColorDim);
            }
            canvas.drawCircle(cursor + r * 1.3f, startY + 0f, r, dotPaint);
            cursor += (r * 1.3f * 2f + dotSpacing) * direction;
        }
    }

    /**
     * Starts from the unit colour resource, replaced by PREF_UNITS_COLOR when a profile exists,
     * then applies night dimming and grayscale; the gradient spans the measured height minus twice
     * the current padding, so it needs measurement and sizing to have run.
     */
    protected void applyColors(Resources res) {
        unitColor = res.getColor(ColorRes.unit_color);
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
        if (prefs != null) {
            unitColor = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
        }

        // modify night mode colours
        if (nightMode == true) {
            // Uses nightDim as it stands at the time of the call; the first call from
            // loadPreferences happens before that method reloads nightDim.
            digitColorNormal = UtilityHelpers.darken(digitColorNormal, nightDim);

            unitColor = UtilityHelpers.darken(unitColor, nightDim);
        }

        // modify daily mode colours
        if (grayscale == true) {
            unitColor = UtilityHelpers.toGrayscale(unitColor);
            digitColorNormal = UtilityHelpers.toGrayscale(digitColorNormal);

            baseColor = UtilityHelpers.toGrayscale(baseColor);
        }

        gradient = null;
        gradient = new LinearGradient(0f, 0f, 0f, (float) getMeasuredHeight() - (2f * padding), baseColor, Color.BLACK, Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);
    }


    /**
     * Loads labels into the fields and into the shared static menu items, and reads scale before
     * updateTextSizes so the label size uses it.
     */
    protected void loadStrings(Resources res) {
        newTripLabel = res.getString(ResourceIds.trip_menu_new_trip);
        recordOnLabel = res.getString(ResourceIds.trip_menu_record_on);
        recordOffLabel = res.getString(ResourceIds.trip_menu_record_off);
        recordingLabel = res.getString(ResourceIds.trip_recording);
        recordStopLabel = res.getString(ResourceIds.trip_record_stop);

        renameItem.title = res.getString(ResourceIds.trip_menu_rename);

        scale = res.getDimension(DimenIds.one_pixel_real);

        updateTextSizes();

        // set menu items
        newTripItem.title = newTripLabel;
        recordOnItem.title = recordOnLabel;
        recordOffItem.title = recordOffLabel;
    }

    /**
     * Reads the shared TrackStore flag; the view keeps no recording state of its own.
     */
    public boolean isRecordingActive() {
        return TrackStore.isStoreEnabled();
    }

    /**
     * Called on ACTION_UP after a press that the long-press Runnable did not consume; forwards the
     * press point to handleClick.
     */
    protected void onLongPressed(float x, float y) {
        handleClick(x, y);
    }

    /**
     * Sets the page count and the current page shown by the dot indicator.
     */
    public void setPageInfo(int pageCount, int currentPage) {
        // Not invalidated here, so the dots change on the next redraw; a currentPage outside
        // 0..pageCount-1 leaves no dot highlighted.
        this.pageCount = pageCount;
        this.currentPage = currentPage;
    }

    public void setRecordingState(boolean state, Activity activity) {
        // The activity goes to TrackStore with the state; invalidating redraws the name line with
        // the new state.
        TrackStore.setStoreEnabledWithPermission(state, activity);
        invalidate();
    }

    /**
     * A null stat shows the "empty" placeholder, hides the dots, shows zero distance and time, and
     * makes getMenuNumber return 0.
     */
    public void setTripStatus(TripStatus stat, int ti) {
        tripStatus = stat;
        tripIndex = ti;
        updateDotMetrics();
        invalidate();
    }

    /**
     * Runs on every onMeasure and on setNightMode. The first applyColors uses the previous
     * nightDim and baseColor; both are then reloaded and the colours re-dimmed, and the final
     * applyColors and loadStrings rebuild the gradient and sizes.
     */
    public void loadPreferences() {
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
        if (prefs != null) {
            nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
            hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }

        prefs = ProfileManager.getCurrentSharedPreferences(this.context);
        if (prefs != null) {
            digitColorNormal = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_UI_COLOR);

            digitColorDim = UtilityHelpers.darken(digitColorNormal, 0.2f);
            digitColorAlt = UtilityHelpers.darken(digitColorDim, 0.2f);

            grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);

            String unitsPref = prefs.getString("PREF_DISTANCE_UNITS", "1");
            // Integer.parseInt throws NumberFormatException if the stored string is not a number.
            unitsMode = Integer.parseInt(unitsPref);

            // For example, mode 3 with a total of 10000 gives (int)(54.0)/10 = 5.4 units.
            switch (unitsMode) {
                case 1:
                    unitText = getResources().getString(ResourceIds.dist_units_miles_f);
                    distanceFactor = 0.000621;
                    break;
                case 2:
                    unitText = getResources().getString(ResourceIds.dist_units_miles_y);
                    distanceFactor = 0.000621;
                    break;
                case 3:
                    unitText = getResources().getString(ResourceIds.dist_units_naval);
                    distanceFactor = 0.00054;
                    break;
                default:
                    unitText = getResources().getString(ResourceIds.dist_units_km);
                    distanceFactor = 0.001;
                    break;
            }

            applyColors(getResources());

            // Darkened by 0.2 here, then again by nightDim below when night mode is on.
            baseColor = UtilityHelpers.darken(prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR), 0.2f);
            nightDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
            // Reloaded so night dimming starts from the raw preference, not the value applyColors
            // already darkened.
            digitColorNormal = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_UI_COLOR);

            if (nightMode == true) {
                digitColorNormal = UtilityHelpers.darken(digitColorNormal, nightDim);
                digitColorDim = UtilityHelpers.darken(digitColorDim, nightDim);
                digitColorAlt = UtilityHelpers.darken(digitColorAlt, nightDim);
                baseColor = UtilityHelpers.darken(baseColor, nightDim);
            }

            // modify daily mode colours
            if (grayscale == true) {
                digitColorDim = UtilityHelpers.toGrayscale(digitColorDim);
                digitColorAlt = UtilityHelpers.toGrayscale(digitColorAlt);

                unitColor = UtilityHelpers.toGrayscale(unitColor);
                digitColorNormal = UtilityHelpers.toGrayscale(digitColorNormal);

                baseColor = UtilityHelpers.toGrayscale(baseColor);
            }

            // Copied into the colours that drawContent passes to drawTripValues.
            digitColor = digitColorNormal;
            dimDigitColor = digitColorDim;
            dimColor = digitColorAlt;

        }
        // Runs even without a profile, so strings, sizes and the gradient are still set.
        Resources res = getResources();

        applyColors(res);
        loadStrings(res);
    }

    /**
     * Handles the context menu: 0 new trip, 1 record on, 2 record off, 3 rename.
     */
    @Override
    public void onMenuItemSelected(int menu_item, int menu_id) {
        // The OK listener reads the tripStatus field when pressed, so it renames whichever trip is
        // set at that moment; the hint shows the current name.
        if (tripStatus != null && menu_item == 3) {
            // do rename
            final EditText edit_text = new EditText(this.context);
            edit_text.setHint(tripStatus.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(ResourceIds.dialog_rename_trip_title);
            builder.setMessage(ResourceIds.hint_trip_new_name);
            builder.setView(edit_text);
            builder.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tripStatus.setName(edit_text.getText().toString());
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        // New trip resets the trip and, while recording, restarts the recording too.
        if (tripStatus != null && menu_item == 0) {
            tripStatus.reset();
            if (isRecordingActive())
                TrackStore.resetRecording();
        }

        // Items 1 and 2 switch recording on or off through TrackStore, ToolRegistry and the
        // PREF_RECORD_TRACK preference, in that order; the context is cast to Activity, and commit
        // writes the preference synchronously.
        if (recordable && (menu_item == 1 || menu_item == 2)) {
            boolean recordState = (menu_item == 1);
            setRecordingState(recordState, (Activity)this.context);
            ToolRegistry.setTrackRecording(recordState);
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("PREF_RECORD_TRACK", recordState);
                edit.commit();
            }
        }
    }

    @Override
    public int getMenuNumber() {
        // The count is 1 + recordable + renameEnabled, so 1 to 3 items, or 0 unless the trip is
        // idle.
        if (tripStatus != null && tripStatus.getReset() == TripStatus.statusIdle) {
            int num = 1; // new trip item

            if (recordable)
                num++;

            if (renameEnabled)
                num++;
            return num;

        } else
            return 0;
    }

    protected void drawFrame(Canvas canvas) {
    }

    protected void drawOverlay(Canvas canvas) {
    }

    public String getTouchString() {
        return touchString;
    }

    @Override
    public MenuItem2 getMenuItem(int menu_item) {
        // Index 1 is the record toggle when recordable and rename otherwise; with both flags set
        // the count is 3 and index 2 is rename.
        if (tripStatus != null && tripStatus.getReset() == TripStatus.statusIdle) {
            switch (menu_item) {
                case 0:
                    return newTripItem;
                case 1:
                    if (!recordable)
                        return renameItem;
                    // Offers the opposite of the current state: OFF while recording, ON otherwise.
                    if (isRecordingActive())
                        return recordOffItem;
                    return recordOnItem;
                case 2:
                    return renameItem;
            }
        }
        return null;
    }

    @Override
    public boolean initSize(int w, int h, int oldw, int oldh) {
        return false;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The panel is inset by padding at the top and on the side away from the text, and its
        // corners use the same radius.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if (align == Paint.Align.RIGHT)
            bounds.left += padding;
        else
            bounds.right -= padding;
        bounds.top += padding;

        canvas.drawRoundRect(bounds, padding, padding, fillPaint);

        int top = (int) padding;

        int color = dimDigitColor;
        if (moving)
            color = dimColor;

        // Right alignment starts the values at the panel width minus totalWidth.
        if (align == Paint.Align.LEFT)
            drawTripValues(canvas, (int) padding, top, digitColor, color);
        else
            drawTripValues(canvas, (int) (bounds.width() - totalWidth), top, digitColor, color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reloads preferences, colours, strings and sizes on each measure, after super has set the
        // measured size that updateTextSizes and the gradient read.
        loadPreferences();
    }

    @Override
    protected void onLongPress() {
        // Does nothing unless setLongPressAction gave a non-zero value; the payload is the trip
        // index.
        if (longPressAction != 0) {
            if (hapticFeedback)
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            sendAction(2, tripIndex, 0, 0);
        }
    }


    @Override
    protected boolean handleTouch(MotionEvent event) {
        int action = event.getAction();

        // Only touchMode 1, set by the constructor, is handled, and the method returns false in
        // every case.
        if (touchMode == 1) {

            switch (action) {
                case MotionEvent.ACTION_DOWN: // button pressed
                    // start long-press timer
                    handler.removeCallbacks(longPressRunnable);
                    // Removing first ensures there is at most one pending timer per press.
                    handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    pressed = true;
                    break;

                case MotionEvent.ACTION_MOVE: // button moved
                    // cancel long-press timer if touch point moved out of
                    // acceptable
                    // clip region
                    if (Math.abs(touchDownX - event.getX()) > touchSlop || Math.abs(touchDownY - event.getY()) > touchSlop)
                        handler.removeCallbacks(longPressRunnable);
                    break;

                case MotionEvent.ACTION_UP: // button clicked
                    // cancel long-press, handle click event
                    handler.removeCallbacks(longPressRunnable);
                    // pressed is false when the long-press Runnable already ran, so a long press
                    // does not also produce a click.
                    if (pressed)
                        onLongPressed(touchDownX, touchDownY);
                    pressed = false;
                    break;

                case MotionEvent.ACTION_CANCEL: // button cancelled
                    // cancel long-press
                    handler.removeCallbacks(longPressRunnable);
                    pressed = false;
                    break;

            }
            return false;
        }

        return false;
    }

    public void applyStyle() {
    }

    @Override
    public void setBorderWidth(float w) {
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
        invalidate();
    }

    public void setLongPressAction(int longPressAction) {
        this.longPressAction = longPressAction;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    @Override
    public void setNightMode(boolean state) {
        nightMode = state;
        loadPreferences();
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public void setRecording(boolean state) {
        invalidate();
    }

    public void setRenameFlag(boolean renableable) {
        this.renameEnabled = renableable;
    }

    public void setTouchString(String touchString) {
        this.touchString = touchString;
    }

    /**
     * Recomputes sizes immediately but does not invalidate.
     */
    public void setVisibleWidth(int width) {
        visibleWidth = width;
        updateTextSizes();
    }

    public void drawTripValues(Canvas canvas, int left, int top, int digitColor, int dimColor) {

        // The unit paint starts in the digit colour and is reset to unitColor before the unit is
        // drawn.
        unitPaint.setColor(this.digitColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);

        labelPaint.setColor(this.digitColorDim);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTextAlign(Paint.Align.LEFT);


        int offset = left;

        // RIGHT mode anchors the label at left + totalWidth and draws it right-aligned.
        if (align == Paint.Align.RIGHT) {
            offset = left + totalWidth;
            labelPaint.setTextAlign(Paint.Align.RIGHT);
        }


        if (tripStatus != null) {
            // refresh dot geometry in case pageCount/label size changed
            updateDotMetrics();
            // Right-aligned dots start dotsWidth plus three paddings from the view's right edge;
            // left-aligned dots start at the text offset.
            if (align == Paint.Align.RIGHT) {
                if (tripStatus != null) {
                    String captured = tripStatus.getName();
                    labelPaint.getTextBounds(captured, 0, tripStatus.getName().length(), textBounds);
                }
                // right-aligned: place the dot strip at the right edge of the cell
                drawPageDots(canvas, this.getMeasuredWidth() - (int) (dotsWidth + padding * 3), top, 1);
            } else
                drawPageDots(canvas, offset, top, 1);
        }

        // The name baseline ends up padding plus labelTextSize below the original top, sharing the
        // band with the dots.
        top += padding / 2f;
        offset = left;
        if (align == Paint.Align.RIGHT)
            offset = left + totalWidth;

        // print trip name
        drawTripName(canvas, (int) (top), offset);


        long time = 0;

        if (tripStatus != null) {
            // elapsed milliseconds to seconds
            long elapsed = (tripStatus.getTotalTime() - tripStatus.getAddressTime()) / 1000L;
            if (elapsed >= 0)
                time = elapsed;
        }

        // print units
        unitPaint.setTextAlign(Paint.Align.LEFT);


        float dist = 0;
        // The distance baseline sits 1.2 digit heights below the label line.
        top += labelTextSize + 1.2f * digitTextSize;

        digitPaint.setTextSize(digitTextSize);
        digitPaint.setTextAlign(Paint.Align.RIGHT);
        digitPaint.setColor(digitColor);

        if (tripStatus != null)
            dist = (int) (tripStatus.getTotalDistance() * distanceFactor * 10.0) / 10.0f;
        String rounded = String.format("%d", (int) dist);
        canvas.drawText(rounded, left + digitWidth, top, digitPaint);

        digitPaint.setTextSize(decimalTextSize);
        digitPaint.setTextAlign(Paint.Align.LEFT);
        // The decimal digit is the tenth of the truncated value, so 0.7 draws "0" and then ".7".
        canvas.drawText("." + String.valueOf((int) (dist * 10 % 10)), left + digitWidth, top, digitPaint);

        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(this.unitColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);

        // The unit starts 0.95 decimal heights right of the split point, past the ".d" text.
        canvas.drawText(unitText, left + digitWidth + 0.95f * decimalTextSize, top, unitPaint);

        // ---------------------------------------------------

        unitPaint.setColor(dimColor);
        unitPaint.setTextSize(digitTextSize);
        unitPaint.setTextAlign(Paint.Align.RIGHT);

        // The time row sits one digit height below the distance and uses the dim colour passed in.
        top += digitTextSize;
        digitPaint.setTextSize(digitTextSize);
        digitPaint.setColor(dimColor);
        digitPaint.setTextAlign(Paint.Align.RIGHT);

        long secs = 0;
        long mins = 0;
        long hour = 0;

        // For example, 3725 s gives hour 1, mins 2 and secs 5, drawn as "1:02" and a smaller
        // ":05"; hours do not wrap, so 30 h shows as "30:00".
        secs = time % 60;
        mins = (time / 60) % 60;
        hour = time / 3600;

        rounded = String.format(Locale.US, "%d:%02d", hour, mins);
        canvas.drawText(rounded, left + digitWidth, top, digitPaint);

        rounded = String.format(Locale.US, ":%02d", secs);

        digitPaint.setTextSize(decimalTextSize * 0.7f);
        digitPaint.setTextAlign(Paint.Align.LEFT);

        // Seconds are drawn at 0.7 of the decimal size and raised so they sit near the top of the
        // h:mm digits.
        canvas.drawText(rounded, left + digitWidth, top - (digitTextSize - decimalTextSize * 0.7f) + 0.12f * digitTextSize, digitPaint);
    }


}
