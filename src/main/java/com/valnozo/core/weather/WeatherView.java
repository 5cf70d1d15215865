/*
 * Draws a weather panel on a canvas: the current temperature with its low and high values, a
 * condition icon and a condition line, over a gradient panel with a row of navigation dots.
 * onMeasure derives the corner radius, colours and paints, then calcGeometry lays out the section
 * rectangles and font sizes. The draw methods only read that layout, so anything that changes text
 * widths (new weather, preferences, visible width) reruns calcGeometry. Until setWeather supplies
 * data, a placeholder weather object built in the constructor is shown, and preference changes set
 * its units. The view registers with WeatherProvider while it is not frozen or unbound.
 */
package com.valnozo.core.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.toolcore.weather.IWeather;
import com.valnozo.toolcore.weather.IWeatherView;
import com.valnozo.toolcore.weather.OpenWeather;
import com.valnozo.toolcore.weather.OpenWeatherCondition;
import com.valnozo.toolcore.weather.WeatherProvider;

import java.util.ArrayList;

/**
 * The fields below are shared state: onMeasure and onUpdatePreferences fill them, and the draw
 * methods read them. During drawing, only the navigation dot sizes and the condition text size are
 * recomputed.
 */
public class WeatherView extends UlysseToolView implements IWeatherView {

    static private String TAG = "WeatherView";

    private static final long UPDATE_PERIOD = 1 * 60 * 60 * 1000L; // 1 hour
    private static final long UPDATE_CHECK_PERIOD = 10 * 60 * 1000L; // 10 minutes

    /**
     * Layout rectangles in view pixels, written only by calcGeometry. The float ones are the
     * sections (temperature, icon, pressure, wind, status), and the integer ones are measured text
     * boxes placed inside those sections.
     */
    RectF rcTemp = new RectF();
    RectF rcIcon = new RectF();
    RectF rcPressure = new RectF();
    RectF rcWind = new RectF();
    RectF rcStatus = new RectF();
    Rect rcLow = new Rect();
    Rect rcHigh = new Rect();
    Rect rcTempMain = new Rect();
    Rect rcPressUnit = new Rect();
    Rect rcWindIcon = new Rect();
    Rect rcWindValue = new Rect();

    /**
     * Text and icon colours, rebuilt from resources and preferences by initColors, then dimmed for
     * night mode and greyed as configured; the draw methods use them unchanged.
     */
    int clrMainText;
    int clrIcon;
    int clrSubText;
    int clrDirText;
    boolean isGrayscale = false;

    /**
     * Static, so a dim factor read from preferences by any instance applies to every WeatherView;
     * it stays 1.0 until an onUpdatePreferences call finds a profile.
     */
    private static float nightColorDim = 1.0f;
    private boolean nightMode = false;
    /**
     * Set only while setNightMode calls onUpdatePreferences, so the explicit night state is not
     * overwritten by the stored preference.
     */
    private boolean keepNightMode = false;

    private String strDegreeSign = "°";
    private String strTempUnitCelsius = "C";
    private String strTempUnitFahrengeit = "F";
    private String strPressUnitPascal = "hPa";
    private String strPressUnitBar = "bar";
    private String strPressUnitMMHg = "mmHg";
    private String strPressUnitInHg = "inHg";
    private String strPressUnitPound = "psi";
    private String strPressUnitAtm = "atm";
    private String strWindMs = "m/s";
    private String strWindKph = "k/h";
    private String strWindMph = "mph";

    Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint navigatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    LinearGradient shader = null;

    protected float radCorner = 0;

    int clrUI = UlysseConstants.DEF_UI_COLOR;
    int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;


    /**
     * Reference radius for the size factor in calcGeometry: a view whose half-side minus the
     * border plus one equals 88 gets factor 1.5.
     */
    private float baseSize = 88;        // base size for adjusting text sizes

    private int valueSizeBase = 24;			// big temperature
    private int unitSizeBase = 12;
    private int headerSizeBase = 12;
    private int subvalueSizeBase = 18;

    /**
     * Working sizes that calcGeometry overwrites from the measured rectangles, so these initial
     * values matter only before the first layout.
     */
    private float valueTextSize = valueSizeBase;
    private float temperatureUnitTextSize = unitSizeBase;

    private float unitTextSize = unitSizeBase;
    private float headerTextSize = headerSizeBase;
    private float subvalueTextSize = 12;
    private float pressureTextSize = 12;
    private float iconTextSize = 24;
    public float titleTextSize = 14;


    float onePix = 1.0f;

    /**
     * Border width subtracted from the half-side when calcGeometry derives the size factor; a
     * value set through setBorderWidth is used at the next calcGeometry.
     */
    float blackBorder = 7;


    int clrUnit = 0xFFFFFFFF;

    private Typeface mFace = null;

    public boolean onPause = false;

    /**
     * Sizes from the last onMeasure; a measure pass that reports zero leaves the geometry built
     * from earlier values.
     */
    int measuredWidth = 0;
    int measuredHeight = 0;

    /**
     * Width actually used by the data sections; onMeasure sets it to the full width,
     * setVisibleWidth narrows it, and dataAlign decides which edge the sections hug.
     */
    int mVisWidth = 0;

    /**
     * Placeholder shown until setWeather is called; onUpdatePreferences writes units into it, so
     * it must exist before the constructor calls that method.
     */
    private IWeather dummyWeather = null;
    /**
     * Weather drawn now; it starts as the placeholder and setWeather replaces it wholesale.
     */
    private IWeather mWeather = null;

    /**
     * Eight wind arrows in 45-degree steps clockwise from north, indexed by getWindIcon; the
     * constructor fills them from resources.
     */
    private final String[] mWindIcons = new String[]{"", "", "", "", "", "", "", ""};

    private boolean isFrozen = false;

    private String strIconClear = "\uF001";
    private String strIconBarometer = "\uF001";

    /**
     * With LEFT the sections start at x 0; with RIGHT they end at the view's right edge, and the
     * navigation dots and the shortened panel side move to match.
     */
    private Align dataAlign = Align.LEFT;

    /**
     * Total width of the dot row from calcNavigationOffset, used only to right-align it.
     */
    protected float navigatorWidth = 0.0f;

    /**
     * naviPos is the index drawn with the big radius; a position outside 0..naviLen-1 leaves every
     * dot small.
     */
    private int naviLen = 0; // number of navigation buttons
    private int naviPos = 0; // current position

    /**
     * Builds the placeholder before onUpdatePreferences, because that method sets units on it. The
     * placeholder carries condition code 801 with a looking-for-weather text and -1000 in all but
     * its first numeric argument; -1000 is the value drawBigView and drawWind treat as missing.
     * The registration with WeatherProvider here is undone by freezeView(true) and
     * unbindDrawables.
     */
    public WeatherView(Context context) {
        super(context);
        Resources res = getResources();
        mWindIcons[0] = res.getString(R.string.wi_wind_north);
        mWindIcons[1] = res.getString(R.string.wi_wind_north_east);
        mWindIcons[2] = res.getString(R.string.wi_wind_east);
        mWindIcons[3] = res.getString(R.string.wi_wind_south_east);
        mWindIcons[4] = res.getString(R.string.wi_wind_south);
        mWindIcons[5] = res.getString(R.string.wi_wind_south_west);
        mWindIcons[6] = res.getString(R.string.wi_wind_west);
        mWindIcons[7] = res.getString(R.string.wi_wind_north_west);

        ArrayList<OpenWeatherCondition> condList = new ArrayList<OpenWeatherCondition>();
        condList.add(new OpenWeatherCondition(801, res.getString(R.string.looking_for_weather)));

        dummyWeather = new OpenWeather(0, -1000, -1000, -1000, -1000, -1000, -1000, condList,
                                       -1000, -1000, -1000, -1000, -1000, -1000);

        mWeather = dummyWeather;

        setBigView();
        onUpdatePreferences();
        WeatherProvider.addView(this);
    }

    /**
     * Dot radii follow the title text size. With titleTextSize 14, halfSize 7 gives a big radius
     * of 3.5, a small radius of 2.8 and a gap of 2.1; for three dots the width is 2·5.6 + 7 +
     * 2·2.1 = 22.4.
     */
    private void calcNavigationOffset() {
        float halfSize = titleTextSize / 2;
        navBigR = halfSize * 0.5f;
        navSmallR = halfSize * 0.4f;
        navDist = halfSize * 0.3f;
        navigatorWidth = (naviLen - 1) * navSmallR * 2 + 2 * navBigR + (naviLen - 1) * navDist;
    }

    /**
     * Splits the visible width and the height into sections, then fits fonts to them. With
     * showMore false, the temperature row takes the top 62% of the height. For example, height 200
     * gives temperatureBottom 124 and bottomPart 76; at width 300, rcTemp spans x 0..186, rcIcon
     * spans 186..300, and the status row runs from y 124 to 200. It must run after initGraphics,
     * because iconTextSize is fitted to strIconClear, and again whenever mWeather changes.
     */
    private void calcGeometry() {
        float temperaturePart = 0.62f;
        float temperatureBottom = measuredHeight * 0.5f;
        if (!showMore()) {
            temperaturePart = 0.62f;
            temperatureBottom = measuredHeight * temperaturePart;
        }

        float bottomPart = measuredHeight - temperatureBottom;

        float lextX = 0;

        if (dataAlign == Align.RIGHT) {
            lextX = measuredWidth - mVisWidth;
        }

        // rcTemp starts radCorner below the top, leaving room for the dots drawn at y radCorner,
        // while rcIcon starts at 0.
        rcTemp.set(lextX, radCorner, lextX + mVisWidth * temperaturePart, temperatureBottom);
        rcIcon.set(lextX + mVisWidth * temperaturePart, 0, lextX + mVisWidth, temperatureBottom);

        if (showMore()) {
            rcPressure.set(lextX, measuredHeight - bottomPart, lextX + mVisWidth * temperaturePart,
                           temperatureBottom + 0.5f * bottomPart);
            rcWind.set(lextX + mVisWidth * temperaturePart, measuredHeight - bottomPart, lextX + mVisWidth,
                       temperatureBottom + 0.5f * bottomPart);

            rcStatus.set(lextX, temperatureBottom + 0.5f * bottomPart, lextX + mVisWidth, measuredHeight);
        } else {
            // In the compact layout, the pressure and wind rectangles collapse to zero height
            // halfway through the lower part, and the status row takes the whole lower part.
            rcPressure.set(lextX, temperatureBottom + 0.5f * bottomPart, lextX + mVisWidth * temperaturePart,
                           temperatureBottom + 0.5f * bottomPart);
            rcWind.set(lextX + mVisWidth * temperaturePart, temperatureBottom + 0.5f * bottomPart, lextX + mVisWidth,
                       temperatureBottom + 0.5f * bottomPart);

            rcStatus.set(lextX, measuredHeight - bottomPart, lextX + mVisWidth, measuredHeight);
        }


        // calculate sizes basing on width and height
        rcTemp.inset(2, 2);
        rcIcon.inset(2, 2);

        rcPressure.inset(2, 2);
        rcWind.inset(2, 2);
        rcStatus.inset(2, 2);

        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // The main size is fitted to the sample "-8881" at 95% of rcTemp's height; the sub-values
        // and the unit use fixed fractions of it, 33% and 60%.
        valueTextSize = StringUtils.findFontSize("-8881", rcTemp.height() * 0.95f, (int) rcTemp.width(), textPaint);
        subvalueTextSize = valueTextSize * 0.33f;
        temperatureUnitTextSize = valueTextSize * 0.6f;

        iconTextSize = StringUtils.findFontSize(strIconClear, rcIcon.height(), (int) rcIcon.width(), iconPaint) * 0.65f;

        // The pressure size fits a sample reading plus the current unit into the status height and
        // the pressure width. It also caps the condition text and sets the frame stroke width.
        pressureTextSize = StringUtils
                .findFontSize("8888.88" + mWeather.getPressureUnit(), rcStatus.height(), (int) rcPressure.width(),
                              textPaint);

        textPaint.setTextSize(valueTextSize);

        rcTempMain.set(0, 0, 1, 1);
        // The box of "-88" at full size sits at rcTemp's left edge, centred vertically.
        // drawTemperature right-aligns the real reading to this box's right edge, so longer
        // readings extend leftwards.
        textPaint.getTextBounds("-88", 0, 3, rcTempMain);
        rcTempMain.offsetTo((int) rcTemp.left,
                            (int) rcTemp.top + (int) (rcTemp.height() / 2) - rcTempMain.height() / 2);
        textPaint.setTextSize(subvalueTextSize);

        rcLow.set(0, 0, 1, 1);
        String strLowTemp = mWeather.getTemperatureLowString();
        String strHighTemp = mWeather.getTemperatureHighString();
        // The longer of the low and high texts is measured, then widened by a quarter of the
        // sub-value size on each side, so both boxes share one width. rcHigh sits at the top and
        // rcLow at the bottom of the main number's box, both just to its right.
        if (strLowTemp.length() < strHighTemp.length()) {
            strLowTemp = strHighTemp;
        }
        textPaint.getTextBounds(strLowTemp, 0, strLowTemp.length(), rcLow);
        rcLow.inset((int) (-subvalueTextSize * 0.25f), 0);
        rcHigh.set(rcLow);
        rcHigh.offsetTo(rcTempMain.right, rcTempMain.top);
        rcLow.offsetTo(rcTempMain.right, rcTempMain.bottom - rcLow.height());

        rcPressUnit.set(0, 0, 1, 1);
        String strUnit;
        textPaint.setTextSize(pressureTextSize * 0.7f);
        strUnit = mWeather.getPressureUnit();
        textPaint.getTextBounds(strUnit, 0, strUnit.length(), rcPressUnit);
        // The unit box is pinned near rcPressure's right edge with a margin of 10% of its own
        // width; drawPressure right-aligns the value against the box's left edge.
        rcPressUnit.offsetTo((int) (rcPressure.right - rcPressUnit.width() * 1.1f),
                             (int) rcPressure.top + (int) (rcPressure.height() / 2) - rcPressUnit.height() / 2);

        rcWindValue.set(0, 0, 1, 1);
        textPaint.setTextSize(pressureTextSize);

        // The wind value box is sized from a sample string and centred vertically in rcWind; the
        // square icon box, as tall as rcWind, sits directly above it.
        textPaint.getTextBounds("1188.8", 0, 6, rcWindValue);
        rcWindValue.offsetTo((int) rcWind.left, (int) rcWind.top + (int) (rcWind.height() / 2) - rcWindValue.height() / 2);
        rcWindIcon.set(0, 0, (int) rcWind.height(), (int) rcWind.height());
        rcWindIcon.offsetTo((int) rcWind.left, rcWindValue.top - (int) rcWindIcon.height());

        // Size factor from the smaller side. Math.min and /2 use integer arithmetic, so 201 halves
        // to 100. For a 300x200 view with border 7, (100 - 7 + 1) / 88 * 1.5 ≈ 1.602, giving
        // unitTextSize ≈ 19.2. This also replaces the subvalueTextSize fitted above.
        float r = (Math.min(mVisWidth, measuredHeight) / 2 - blackBorder + 1) / baseSize * 1.5f;
        unitTextSize = unitSizeBase * r;
        headerTextSize = headerSizeBase * r;
        subvalueTextSize = subvalueSizeBase * r;
        textPaint.setTextSize(valueTextSize);
    }

    /**
     * The panel rectangle is cut by radCorner at the top and on the side opposite the data
     * alignment, then filled with panelPaint, which carries the gradient built in initColors.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void drawBackground(Canvas ctx) {
        RectF rc = new RectF();
        rc.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if (dataAlign == Align.RIGHT) {
            rc.left += radCorner;
        } else {
            rc.right -= radCorner;
        }
        rc.top += radCorner;

        ctx.drawRoundRect(rc, radCorner, radCorner, panelPaint);
    }

    /**
     * The text size is refitted on each draw to 90% of the status width, never above
     * pressureTextSize. In the compact layout the baseline sits 1.1 sizes below the status top.
     */
    private void drawCondition(Canvas ctx) {
        // draw condition string
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(clrSubText);
        String strCondition = mWeather.getCoditionText(0);
        float size = StringUtils.findFontSize(strCondition, pressureTextSize, (int) (rcStatus.width() * 0.9f), textPaint);
        textPaint.setTextSize(size);
        if (showMore()) {
            ctx.drawText(strCondition, rcStatus.centerX(), rcStatus.centerY() + size * 0.3f, textPaint);
        } else {
            ctx.drawText(strCondition, rcStatus.centerX(), rcStatus.top + size * 1.1f, textPaint);
        }
    }

    /**
     * Draws the glyph that mWeather returns for its first condition code, in the weather font,
     * centred horizontally in rcIcon with the baseline 0.3 sizes below the centre.
     */
    private void drawIcon(Canvas ctx) {
        // draw weather icon
        iconPaint.setTypeface(FontUtils.FontWeather.get(mContext));
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setTextSize(iconTextSize);
        iconPaint.setColor(clrMainText);
        ctx.drawText(mWeather.getCoditionIcon(mWeather.getCoditionCode(0)), rcIcon.centerX(),
                     rcIcon.centerY() + iconTextSize * 0.3f, iconPaint);
    }

    /**
     * The barometer icon's baseline follows rcWindIcon's centre, which puts it on the wind icon's
     * row. The frame line starts after the icon and runs along rcPressure's top.
     */
    private void drawPressure(Canvas ctx) {
        // draw pressure
        iconPaint.setTypeface(FontUtils.FontAwesome.get(mContext));
        iconPaint.setTextAlign(Paint.Align.LEFT);
        float iconSize = pressureTextSize * 0.9f;
        iconPaint.setTextSize(iconSize);
        iconPaint.setColor(clrUI);
        ctx.drawText(strIconBarometer, rcPressure.left + iconSize * 0.25f, rcWindIcon.centerY() + iconSize * 0.5f, iconPaint);
        float left = rcPressure.left + iconSize + pressureTextSize * 0.45f;
        ctx.drawLine(left, rcPressure.top, rcPressure.right, rcPressure.top, framePaint);

        textPaint.setTextSize(pressureTextSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(clrMainText);
        // The value is right-aligned just left of the unit box, so value and unit stay adjacent
        // whatever the value's length.
        ctx.drawText(mWeather.getPressureString(), rcPressUnit.left - pressureTextSize * 0.1f,
                     rcPressure.centerY() + pressureTextSize * 0.3f, textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(clrUnit);
        textPaint.setTextSize(pressureTextSize * 0.7f);
        ctx.drawText(mWeather.getPressureUnit(), rcPressUnit.left, rcPressure.centerY() + pressureTextSize * 0.3f, textPaint);
    }

    private float navBigR;
    private float navSmallR;
    private float navDist;

    /**
     * Draws nothing for fewer than two positions. Each dot is a black disc of twice its radius
     * under a coloured disc: the current dot uses navBigR in clrUnit, the others navSmallR in
     * clrSubText. The next dot starts 2.6 radii plus navDist further right, scaled by alpha.
     */
    private void drawScrollNavigation(Canvas canvas, int x, int y, float alpha) {
        // draw navigation position dots, the current one bigger
        float top = 0;
        if (naviLen >= 2) {
            float lnx = x;
            for (int i = 0; i < naviLen; i++) {
                float nr = navSmallR;
                if (i == naviPos) {
                    nr = navBigR;
                }
                navigatorPaint.setColor(0xFF000000);
                canvas.drawCircle(lnx + 1.3f * nr, y + top, nr * 2, navigatorPaint);
                if (i == naviPos) {
                    nr = navBigR;
                    navigatorPaint.setColor(clrUnit);
                } else
                    navigatorPaint.setColor(clrSubText);
                canvas.drawCircle(lnx + 1.3f * nr, y + top, nr, navigatorPaint);

                lnx += (2 * 1.3f * nr + navDist) * alpha;
            }
        }
    }

    /**
     * Uses the boxes from calcGeometry. The reading is right-aligned to rcTempMain, and low and
     * high are right-aligned in their own boxes. The degree sign ends and the unit letter starts
     * at rcLow.right on the main baseline, so the two meet at one column.
     */
    private void drawTemperature(Canvas ctx) {
        // draw temperature
        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(valueTextSize);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(clrMainText);
        ctx.drawText(mWeather.getTemperatureString(), rcTempMain.right, rcTempMain.bottom, textPaint);

        textPaint.setTextSize(valueTextSize * 0.33f);
        textPaint.setColor(clrSubText);
        ctx.drawText(mWeather.getTemperatureLowString(), rcLow.right, rcLow.bottom, textPaint);
        ctx.drawText(mWeather.getTemperatureHighString(), rcHigh.right, rcHigh.bottom, textPaint);

        textPaint.setTextSize(temperatureUnitTextSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(clrUnit);
        ctx.drawText(strDegreeSign, rcLow.right, rcTempMain.bottom, textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        ctx.drawText(mWeather.getTemperatureUnit(), rcLow.right, rcTempMain.bottom, textPaint);
    }

    private void drawWind(Canvas ctx) {
        // draw wind
        iconPaint.setTypeface(FontUtils.FontWeather.get(mContext));
        iconPaint.setTextAlign(Paint.Align.CENTER);
        float iconSize = rcWindIcon.height() * 0.8f;
        iconPaint.setTextSize(iconSize);
        iconPaint.setColor(clrUI);
        int dir = mWeather.getWindDirection();
        // Any direction outside 0..360, including the -1000 marker, falls back to 0 and so to the
        // north arrow.
        if (dir == -1000 || dir < 0 || dir > 360) {
            dir = 0;
        }
        ctx.drawText(getWindIcon(dir), rcWindIcon.centerX(), rcWindIcon.centerY() + iconSize * 0.5f, iconPaint);
        ctx.drawLine(rcWindIcon.right, rcWind.top, rcWind.right, rcWind.top, framePaint);

        textPaint.setTextSize(pressureTextSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(clrMainText);
        // The value is right-aligned to the end of the sample box and the unit left-aligned from
        // there, as in drawPressure.
        ctx.drawText(mWeather.getWindString(), rcWindValue.right - pressureTextSize * 0.1f, rcWindValue.bottom, textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(clrUnit);
        textPaint.setTextSize(pressureTextSize * 0.7f);
        ctx.drawText(mWeather.getWindUnit(), rcWindValue.right, rcWindValue.bottom, textPaint);
    }

    /**
     * Shifts by half a sector so each arrow covers ±22.5 degrees around its heading. An input of
     * 100 gives 122.5 / 45 = 2.72, index 2, east; 350 gives 372.5, which wraps to 0, north; 337
     * gives 359.5 / 45 = 7.99, index 7, north-west.
     */
    private String getWindIcon(float degrees) {
        float d = degrees % 360 + 22.5f;
        if (d >= 360)
            d = 0;
        d /= 45;
        return mWindIcons[(int) d];
    }

    /**
     * Returns false, which selects the compact layout in calcGeometry and drawCondition and keeps
     * drawBigView from drawing pressure and wind.
     */
    private boolean showMore() {
        return false;
    }

    @Override
    public void activateView(boolean isActive) {
        // nothing to do
    }

    /**
     * The background and dots are drawn before the null check, so they appear even without
     * weather. While the temperature is -1000, the temperature and icon are skipped and only the
     * condition text is left. Dot sizes are recomputed here because naviLen may have changed since
     * the last layout.
     */
    @Override
    protected void drawBigView(Canvas ctx) {
        drawBackground(ctx);

        calcNavigationOffset();
        int y = (int) radCorner;
        if (dataAlign == Align.RIGHT) {
            // With RIGHT alignment, the dot row ends three corner radii from the right edge.
            drawScrollNavigation(ctx, getMeasuredWidth() - (int) (navigatorWidth + radCorner * 3), y, 1.0f);
        } else {
            drawScrollNavigation(ctx, (int) radCorner, y, 1.0f);
        }

        if (mWeather == null)
            return;

        framePaint.setColor(this.clrUI);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(pressureTextSize * 0.1f);

        if (mWeather.getTemperature() != -1000) {
            drawTemperature(ctx);

            drawIcon(ctx);

            if (showMore()) {
                drawPressure(ctx);
                drawWind(ctx);
            }

        }

        drawCondition(ctx);
    }

    @Override
    protected void drawSmallView(Canvas canvas) {
        // The small and big views render identically.
        drawBigView(canvas);
    }

    /**
     * A frozen view is removed from WeatherProvider and added back when unfrozen.
     */
    @Override
    public void freezeView(boolean freeze) {
        this.isFrozen = freeze;
        if (freeze)
            WeatherProvider.removeView(this);
        else
            WeatherProvider.addView(this);
    }

    @Override
    protected void generateBigImage() {
        // nothing to do
    }

    @Override
    protected void generateSmallImage() {
        // nothing to do
    }

    @Override
    public boolean init(int width, int height, int container_w, int container_h) {
        return false;
    }


    /**
     * Colours come from resources first; the profile preference then replaces the units colour if
     * a profile exists, and night dimming and greying follow. clrSubText is derived from the
     * undimmed clrMainText and then dimmed itself. The gradient runs from clrUI at the top to
     * black at the measured height minus two corner radii, clamped below that, so it needs a
     * measured view.
     */
    protected void initColors(Resources res) {
        this.clrIcon = res.getColor(R.color.def_ui_color);
        this.clrMainText = res.getColor(R.color.text_color);
        this.clrSubText = Utils.reduceColorVal(clrMainText, 0.3f);

        this.clrUnit = res.getColor(R.color.unit_color);
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            this.clrUnit = prefs.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
        }

        if (nightMode) {
            clrIcon = Utils.reduceColorVal(clrIcon, nightColorDim);
            clrMainText = Utils.reduceColorVal(clrMainText, nightColorDim);
            clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
            clrSubText = Utils.reduceColorVal(clrSubText, nightColorDim);
        }

        if (isGrayscale) {
            clrIcon = Utils.rgb2Gray(clrIcon);
            clrMainText = Utils.rgb2Gray(clrMainText);
            clrSubText = Utils.rgb2Gray(clrSubText);
            clrUnit = Utils.rgb2Gray(clrUnit);
            clrDigit = Utils.rgb2Gray(clrDigit);
            clrUI = Utils.rgb2Gray(clrUI);
        }

        shader = null;
        shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * radCorner, clrUI, Color.BLACK, Shader.TileMode.CLAMP);
        panelPaint.setShader(shader);


    }

    /**
     * Sets up the text and icon paints and loads the two icon glyphs. It reads clrUnit for the dot
     * paint, so onMeasure calls it after initColors. The bold sans face is created once and reused
     * across measures.
     */
    protected void initGraphics(Resources res) {
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStyle(Style.STROKE);
        textPaint.setStrokeWidth(2);
        if (mFace == null) {
            mFace = Typeface.create("sans", Typeface.BOLD);
        }
        textPaint.setTypeface(mFace);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * onePix);
        textPaint.setSubpixelText(true);

        iconPaint.setTypeface(FontUtils.FontWeather.get(mContext));
        iconPaint.setStyle(Style.FILL);

        navigatorPaint.setColor(clrUnit);
        navigatorPaint.setStyle(Style.FILL);

        // set icon
        strIconClear = res.getString(R.string.wi_day_storm_showers);

        strIconBarometer = res.getString(R.string.fa_bar_chart_o);
    }

    @Override
    protected void onLongClickDetected() {
        // nothing to do
    }

    /**
     * Zero-size passes return early, keeping the last geometry. Otherwise the corner radius
     * becomes 7% of the smaller side (200 gives 14), and colours and paints are rebuilt. mVisWidth
     * is reset to the full width, which drops any setVisibleWidth value, before calcGeometry runs.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredWidth <= 0 || measuredHeight <= 0)
            return;

        Resources res = getResources();

        radCorner = Math.min(measuredWidth, measuredHeight) * 0.07f;

        initColors(res);
        initGraphics(res);

        mVisWidth = measuredWidth;

        calcGeometry();
    }

    @Override
    protected boolean onTouchDetected(MotionEvent event) {
        return false;
    }

    /**
     * Reads night mode and haptic feedback from the global preferences, then colours, grayscale
     * and units from the current profile. clrUI and clrDigit are dimmed here rather than in
     * initColors. Units are set on the placeholder object, and colours and geometry are rebuilt
     * only when a profile exists.
     */
    @Override
    public void onUpdatePreferences() {

        SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
        if (prefs != null) {
            if (!keepNightMode) {
                nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
            }
            isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }

        prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
            clrDigit = prefs.getInt("PREF_UI_DIGIT_COLOR", UlysseConstants.DEF_DIGIT_COLOR);
            nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
            if (nightMode) {
                clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
                clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
            }
            isGrayscale = prefs.getBoolean("PREF_GRAYSCALE", false);

            boolean isCelsius = prefs.getBoolean("PREF_TEMP_CELSIUS", false);
            if (isCelsius) {
                dummyWeather.setTemperatureUnit(0, strTempUnitCelsius);
            } else {
                dummyWeather.setTemperatureUnit(1, strTempUnitFahrengeit);
            }

            int windUnit = prefs.getInt("PREF_WIND_UNIT", 0);
            // A stored value outside the listed cases leaves the unit set earlier in place, for
            // wind and pressure alike.
            switch (windUnit) {
                case 0:
                    dummyWeather.setWindUnit(windUnit, strWindMs);
                    break;
                case 1:
                    dummyWeather.setWindUnit(windUnit, strWindKph);
                    break;
                case 2:
                    dummyWeather.setWindUnit(windUnit, strWindMph);
                    break;
            }

            int pressureUnit = prefs.getInt("PREF_PRESSURE_UNIT", 2);
            switch (pressureUnit) {
                case 0:
                    dummyWeather.setPressureUnit(pressureUnit, strPressUnitMMHg);
                    break;
                case 1:
                    dummyWeather.setPressureUnit(pressureUnit, strPressUnitInHg);
                    break;
                case 2:
                    dummyWeather.setPressureUnit(pressureUnit, strPressUnitPascal);
                    break;
                case 3:
                    dummyWeather.setPressureUnit(pressureUnit, strPressUnitBar);
                    break;
            }

            // initColors and calcGeometry rerun because dimming, greying and the pressure unit's
            // width all change what they compute.
            initColors(getResources());
            calcGeometry();
        }

        super.onUpdatePreferences();
    }

    @Override
    public boolean prepareAuxButton(UlysseImageButton btn) {
        // set auxiliary button depending on a view
        return false;
    }

    /**
     * drawBackground and drawBigView read the alignment on each draw; the section rectangles pick
     * it up at the next calcGeometry.
     */
    public void setAlign(Align align) {
        this.dataAlign = align;
        invalidate();
    }

    @Override
    public void setBorderWidth(float width) {
        blackBorder = width;
    }

    /**
     * Stores the dot count and current index without invalidating; they take effect at the next
     * draw.
     */
    public void setNavigationPos(int length, int position) {
        this.naviLen = length;
        this.naviPos = position;
    }

    /**
     * keepNightMode stops the stored preference from replacing the explicit value while
     * onUpdatePreferences runs, then it is cleared.
     */
    @Override
    public void setNightMode(boolean isnight) {
        nightMode = isnight;
        keepNightMode = true;
        this.onUpdatePreferences();
        keepNightMode = false;
    }

    /**
     * Narrows the sections by a quarter of the corner radius: width 300 with radCorner 14 gives
     * 296.5, truncated to 296. The next onMeasure resets it to the full width.
     */
    public void setVisibleWidth(int width) {
        mVisWidth = (int) (width - radCorner / 4);
        calcGeometry();
    }

    /**
     * Layout is recomputed because the text widths depend on the new data; postInvalidate queues a
     * redraw and may be called off the UI thread.
     */
    @Override
    public void setWeather(IWeather weatherData) {
        mWeather = weatherData;
        calcGeometry();
        postInvalidate();
    }

    /**
     * Only unregisters the view from WeatherProvider.
     */
    @Override
    public void unbindDrawables() {
        WeatherProvider.removeView(this);
    }

}
