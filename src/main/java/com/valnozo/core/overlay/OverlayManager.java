/*
 * Floating gauge windows (speed, compass, trip, altitude, park and weather) are drawn over other
 * apps and shown only while the foreground package has a stored layout. The constructor loads
 * preferences, the overlayable app list, up to three recent media cells and the home launchers,
 * then registers on EventBus, whose location, bearing, flag and trip events feed the gauges. A
 * caller drives updateOverlays repeatedly: it lazily builds the panels, attaches them to the
 * WindowManager once, resolves the top app at most every refresh interval, picks that app's
 * OverlayItem and positions the panels for the current orientation via applyConfig.
 * startOverlayFor enters a navigation mode that shows draggable touch zones through
 * OverlayLayoutController, and hideOverlays copies their positions back into the OverlayItem and
 * persists the list. Screen size, tool size and margins live in static fields shared by the static
 * layout helpers and every instance.
 */
package com.valnozo.core.overlay;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.applauncher.AppIconCache;
import com.valnozo.core.applauncher.AppInfoCache;
import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.editor.Indicator;
import com.valnozo.core.location.IntValueHolder;
import com.valnozo.core.location.TripStatusHolder;
import com.valnozo.core.overlay.gauge.AltitudeOverlay;
import com.valnozo.core.overlay.gauge.CompassOverlay;
import com.valnozo.core.overlay.gauge.ParkingGauge;
import com.valnozo.core.overlay.gauge.SpeedGauge;
import com.valnozo.core.overlay.gauge.TripMeterOverlay;
import com.valnozo.core.overlay.gauge.WeatherOverlay;
import com.valnozo.core.overlay.preferences.OverlayLayoutController;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MusicControlView;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.PairChangeListener;
import com.valnozo.toolcore.utils.AppUtils;

import app.location.model.Flag;
import app.location.model.LocationPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds one pair of OverlayPanel window and gauge view per tool; of the listener methods
 * implemented here, only onOverlayChanged, onValuesChanged and onToolSelected act, and the others
 * are no-ops or return false.
 */
public class OverlayManager implements OverlayPanel.OverlayChangeListener, ButtonGrid.OnActionListener, PairChangeListener, AppLauncherDialogs.ItemActionListener, ControlView.LongPressListener {

    /**
     * True only for SDK 16 and 17; on those versions every gauge update toggles the panel GONE and
     * VISIBLE around a zero offset so the window is laid out and drawn again.
     */
    static final private boolean isOldAndroid;
    /**
     * Selects updateViewLayout in OverlayContainer.showOverlayView; below SDK 18 the container is
     * removed and re-added instead.
     */
    static final private boolean supportsUpdateLayout;
    static {
        isOldAndroid = Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 18;
        supportsUpdateLayout = Build.VERSION.SDK_INT >= 18;
    }
    /**
     * Static, so the active decision made by one updateOverlays pass is seen by every instance;
     * updateOverlays recomputes it on each pass that reaches the top-app logic.
     */
    static private boolean overlayActive = false;

    /**
     * Defaults only; updateScreenMetrics, showOverlays and showMusicPanel overwrite both sides
     * from the current display metrics.
     */
    private static int screenWidth = 800;
    private static int screenHeight = 480;

    private static boolean landscape = false;

    /**
     * Set to 0.29166666 of the shorter screen side, e.g. a 1000 px short side gives 291.
     */
    private static int toolSize = 92;
    /**
     * Side used by applyLayoutMetrics and the music panel; loadPreferences replaces it with
     * PREF_OVERLAYTOOL_SIZE, falling back to the current toolSize.
     */
    private static int overlaySize = 92;

    private static int defaultOverlayWidth = 128;
    /**
     * applyLayoutMetrics copies this value into config.alpha of every default layout, so new
     * layouts start at 128.
     */
    private static int defaultOverlayHeight = 128;

    /**
     * Top-left start of the stacked panels in attachOverlays; updateScreenMetrics recomputes both
     * from toolSize and yRatio.
     */
    private static int marginX = 92;
    private static int marginY = 130;

    /**
     * Fraction of the screen height used for the vertical centre of the panel stack in
     * updateScreenMetrics.
     */
    private static float yRatio = 0.375f;
    /**
     * Flipped by toggleOverlay; while true, updateOverlays takes the same lookup branch as
     * overlayMode 0 and skips the hide-when-no-config branch.
     */
    private boolean forceHidden = false;

    private final Context context;

    /**
     * Consulted first by updateOverlays and updateTripDisplay so no window work happens while the
     * screen is off.
     */
    private PowerManager powerManager;

    /**
     * Each tool below is a window panel paired with the gauge view it hosts; createViews creates
     * both and links them with setToolView.
     */
    private OverlayPanel speedOverlay = null;
    SpeedGauge speedTool = null;
    private OverlayPanel compassOverlay = null;
    CompassOverlay compassTool = null;
    private OverlayPanel tripOverlay = null;
    TripMeterOverlay tripTool = null;
    private OverlayPanel altitudeOverlay = null;
    AltitudeOverlay altitudeTool = null;
    private OverlayPanel parkOverlay = null;
    ParkingGauge parkTool = null;
    private OverlayPanel weatherOverlay = null;
    WeatherOverlay weatherTool = null;
    // app launcher
    protected AppIconCache appLauncher = null;
    protected AppInfoCache appLauncherList = null;

    /**
     * Launcher packages other than this app, filled once by loadHomeApps; resolveTopApp returns
     * these immediately instead of debouncing them.
     */
    private List<String> homeApps = new ArrayList<>();
    /**
     * Gates onSpeed, onBearing, onAltitude, updateTripTool and the bearing event, so sensor data
     * only reaches gauges while overlays are shown.
     */
    private boolean overlaysActive = false;
    /**
     * Set by startOverlayFor and cleared by hideOverlays; while set, updateOverlays shows editing
     * touch zones instead of the live gauges.
     */
    private boolean navigationMode = false;
    /**
     * Written only by setOverlayEnabled; when false, updateOverlays hides everything and leaves
     * navigation mode.
     */
    private boolean enabled = false;
    /**
     * Parsed from PREF_SPEED_OVERLAY_MODE; updateOverlays has separate branches for 0 and 1, and
     * any other value finds no config.
     */
    private int overlayMode = 1;

    // common
    public int compassBearing = 0;
    private boolean showSpeedTool = true;
    private boolean showCompassTool = true;
    private boolean showTripTool = true;
    private boolean showAltitudeTool = true;
    private boolean showParkTool = true;
    private boolean showWeatherTool = true;
    /**
     * Serialises updateOverlays and startOverlayFor, which both read and write currentApp,
     * activeConfig and navigationMode.
     */
    private Object lock = new Object();
    /**
     * Kept non-null: setCurrentApp maps null to an empty string, and updateOverlays compares
     * against it with compareTo.
     */
    private String currentApp = "";
    /**
     * Debounce state for resolveTopApp: the last unconfigured package seen, or null after a
     * configured app was on top.
     */
    String lastTopApp = null;
    /**
     * With the default 3000 ms, a pass at 12 500 ms after an update at 10 000 ms keeps the old top
     * app, and a pass at 13 001 ms resolves it again.
     */
    private int refreshIntervalMs = 3000;
    private long lastUpdateTime = 0;
    /**
     * Becomes true after attachOverlays succeeds, so the windows are added only once; a
     * SecurityException or BadTokenException leaves it false and the next pass retries.
     */
    private boolean attached = false;
    private boolean debugLog = false;
    private float speed = 0f;
    private String navigationApp = null;
    /**
     * Grace count for navigation mode: startOverlayFor sets it to 3, and each pass without a
     * config decrements it until the overlays are hidden at 0.
     */
    private int navigationCounter = 0;

    /**
     * Layout being edited in navigation mode; saveOverlayConfig writes the dragged touch zones
     * into it and hideOverlays clears it.
     */
    OverlayItem activeConfig = null;

    /**
     * Per-tool touch modes read from preferences; handleToolAction sends actionIntent for 1,
     * toggles the music panel for 2 and ignores other values.
     */
    private int speedTouchMode = 0;
    private int compassTouchMode = 0;
    private int tripTouchMode = 0;
    private int altitudeTouchMode = 0;
    private int parkTouchMode = 0;
    private int weatherTouchMode = 0;
    private boolean hapticFeedback = true;

    /**
     * Only read by toggleOverlay, which shows the alert-window toast when it is false.
     */
    private boolean showSpeedOverlay = false;
    private OverlayAppsList appsList = null;
    /**
     * Last config applied outside navigation mode; updateOverlays reapplies only when it is null,
     * the package changed in mode 1, or the orientation changed.
     */
    private OverlayItem lastAppConfig = null;
    /**
     * Makes setOverlaysVisible idempotent: showing is skipped while already visible and hiding is
     * skipped while already hidden.
     */
    private boolean overlaysVisible = false;
    private PendingIntent actionIntent = null;

    /**
     * Touch-zone editor, created once by initPreferences; addToolItems and saveOverlayConfig read
     * and write its portrait and landscape items.
     */
    private OverlayLayoutController preferencesView = null;
    private OverlayContainer popupFrame = null;
    private ControlView musicPanel = null;
    protected boolean musicPanelShown = false;

    /**
     * Up to three cells taken from the cached media app list; onValuesChanged addresses them with
     * indices starting at 70.
     */
    protected LinkedList<Cell> recentApps = new LinkedList<Cell>();
    private AppLauncherDialogs appDialog = null;


    /**
     * Set only from Flag events; while false, updateOverlays hides all overlays on every pass.
     */
    private boolean topAppDetection;

    public OverlayManager(Context ctx) {
        context = ctx;
        appsList = new OverlayAppsList(context);
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // Must run before createDefaultConfig, because applyLayoutMetrics reads the static
        // overlaySize that this sets.
        initScreenSize(ctx);
        createDefaultConfig(context);
        appLauncher = new AppIconCache(context);
        appLauncherList = new AppInfoCache(context,
                                           appLauncher,
                                           context.getPackageManager(),
                                           "media_apps.xml",
                                           "media_apps_cache.xml");
        // May replace overlaySize from preferences; later layouts use that value.
        loadPreferences();

        rebuildAppList();

        context.getResources().getString(ResourceIds.new_speedcall);
        // update recent list
        if (recentApps != null && appLauncherList != null) {
            try {
                appLauncherList.loadCache();
                List<Cell> applist = appLauncherList.getAppList();
                if (applist != null && applist.size() > 0) {
                    for (int i = 0; i < 3; i++) {
                        if (i < applist.size()) {
                            Cell cc = applist.get(i);
                            if (cc != null)
                                recentApps.add(cc);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("OverlayManager", e.getMessage());
            }
        }
        loadHomeApps(context);
        // destroy unregisters again; without that call the bus keeps this instance reachable and
        // keeps delivering events.
        EventBus.getDefault().register(this);
    }

    // build new list of overlayable apps
    private void rebuildAppList() {
        appsList.update();
    }

    /**
     * Exact string comparison against each launcher package; an empty list returns false.
     */
    private boolean isExcludedPackage(String packageName) {
        for (String excluded : homeApps)  {
            if (excluded.contentEquals(packageName))  {
                return true;
            }
        }
        return false;
    }

    /**
     * A square display counts as portrait; SDK 14 and above use getSize, older versions the
     * deprecated width and height getters.
     */
    public static boolean isPortrait(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(Build.VERSION.SDK_INT >= 14){
            Point size = new Point();
            display.getSize(size);
            return size.x > size.y ? false : true;
        } else {
            return display.getWidth() > display.getHeight() ? false : true;
        }
    }

    /**
     * Debounces foreground changes to unconfigured apps: a configured package is returned at once
     * and clears lastTopApp; this app's own package and launcher packages are returned at once;
     * packages starting with "android" return the previous candidate. Any other package returns
     * null on its first poll and itself only when the next poll sees it again, e.g. A gives null
     * then A, and a following B gives null. updateOverlays treats null as keeping the current app.
     */
    private String resolveTopApp(String packageName)
    {
        String launchApp = packageName;

        if (findAppConfig(launchApp) != null) {
            // reset last top app to avoid double calls
            lastTopApp = null;
        } else {
            // another app on top
            if (launchApp.contains("com.valnozo.speedometer"))
                return launchApp;

            if (isExcludedPackage(launchApp)) {
                return launchApp;
            }

            if (launchApp.startsWith("android"))  {
                return lastTopApp;
            }

            if (lastTopApp == null) {
                lastTopApp = launchApp;
                launchApp = null;
            } else if (lastTopApp.compareTo(launchApp) != 0) {
                lastTopApp = launchApp;
                launchApp = null;
            } else {
                // same: no changes
                launchApp = packageName;
            }
        }
        return launchApp;
    }

    /**
     * Truncates 0.29166666 of the shorter side, e.g. 1000 px gives 291.66, stored as 291, and
     * mirrors it into overlaySize before preferences are loaded.
     */
    private void initScreenSize(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        toolSize = (int)((float)(Math.min(metrics.widthPixels, metrics.heightPixels)) * 0.29166666f);
        overlaySize = toolSize;
    }

    /**
     * Builds default positions for both orientations, always treating the longer side as width.
     * With overlaySize 291 on a 1000x1600 screen: bottomMargin 5, middleMargin 145, x = 600 - 145
     * = 455, so portrait speed sits at (5, 455), portrait compass at y 775, portrait trip and
     * altitude at x 1000 - 296 = 704; landscape speed at (5, 230), compass at y 550, trip and
     * altitude at x 1304. Park and weather positions are not set here.
     */
    public static void applyLayoutMetrics(Context context, OverlayItem config) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // screenWidth takes the longer side
        if (screenHeight >= screenWidth) {
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }

        int size = overlaySize;
        int bottomMargin = (int)(0.02f * (float)size);
        int middleMargin = size/2;
        int x = (int)(((float)screenWidth * 0.375f) - (float)middleMargin);
        int y;

        config.radius = size;
        config.alpha = defaultOverlayHeight;
        config.radiusVert = size;
        config.xVert = bottomMargin;
        config.yVert = x;
        config.xVertCmp = bottomMargin;
        config.yVertCmp = (int)((float)x + 1.1f * (float)size);
        config.radiusVertCmp = size;
        config.xVertTrip = screenHeight - (bottomMargin + size);
        config.yVertTrip = x;
        config.tripWidth = size;
        config.tripHeight = size;

        y = config.xVertTrip;
        int tripRight = screenWidth - (size + bottomMargin);
        config.xVertElev = y;
        config.yVertElev = config.yVertCmp;
        config.radiusVertElev = size;
        config.x = bottomMargin;
        y = (int)(((float)screenHeight * 0.375f) - (float)middleMargin);
        config.y = y;
        config.xCmp = bottomMargin;
        config.yCmp = (int)((float)y + 1.1f * (float)size);
        config.radiusCmp = size;
        config.xTrip = tripRight;
        config.yTrip = y;
        config.tripWidth = size;
        config.tripHeight = size;
        config.xElev = tripRight;
        config.yElev = config.yCmp;
        config.radiusElev = size;
    }

    /**
     * Unhides the gauge on each update because resetOverlayViews hides it; the speed is drawn with
     * the last bearing from compassBearing.
     */
    private void updateSpeedTool() {
        speedTool.setHidden(false);
        speedTool.setSpeed(speed, compassBearing, isOldAndroid);
        if (isOldAndroid) {
            speedOverlay.setVisibility(View.GONE);
            speedOverlay.offsetLeftAndRight(0);
            speedOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the reading unless panels exist, overlays are active and the speed tool is enabled, so
     * speed keeps the last value shown.
     */
    private void onSpeed(float spd) {
        if (speedOverlay != null) {
            if (!overlaysActive)
                return;
            if (showSpeedTool) {
                speed = spd;
                updateSpeedTool();
            }
        }
    }

    /**
     * Rebuilds the editor's touch zones from activeConfig; zone ids are 1 speed, 2 compass, 3
     * altitude, 4 trip, 5 weather and 6 park, which differ from the panel tool types, and
     * applyTouchZones maps them back by the same numbers. Requires preferencesView to exist; with
     * no activeConfig the editor is only cleared.
     */
    private void addToolItems()
    {
        preferencesView.clearItems();
        if (activeConfig != null) {
            preferencesView.setAlpha2(activeConfig.alpha);
            if (showSpeedTool) {
                // Every zone uses the shared radiusVert and radius sizes, not the per-tool radius
                // fields that applyTouchZones writes.
                addToolTouchZone(1, "Speed",    activeConfig.xVert,  activeConfig.yVert, activeConfig.x, activeConfig.y, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
            if (showCompassTool) {
                addToolTouchZone(2, "Compass",  activeConfig.xVertCmp,  activeConfig.yVertCmp, activeConfig.xCmp, activeConfig.yCmp, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
            if (showAltitudeTool) {
                addToolTouchZone(3, "Altitude",  activeConfig.xVertElev,  activeConfig.yVertElev, activeConfig.xElev, activeConfig.yElev, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
            if (showTripTool) {
                addToolTouchZone(4, "Trip",     activeConfig.xVertTrip,  activeConfig.yVertTrip, activeConfig.xTrip, activeConfig.yTrip, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
            if (showParkTool && parkOverlay != null) {
                addToolTouchZone(6, "Park",     activeConfig.xVertPark,  activeConfig.yVertPark, activeConfig.xPark, activeConfig.yPark, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
            if (showWeatherTool && weatherOverlay != null) {
                addToolTouchZone(5, "Weather",  activeConfig.xVertWeather,  activeConfig.yVertWeather, activeConfig.xWeather, activeConfig.yWeather, activeConfig.radiusVert, activeConfig.radius, activeConfig.alpha);
            }
        }

    }

    /**
     * Showing applies the config first, then unhides the enabled tools; hiding requires
     * createViews to have run, since resetOverlayViews dereferences every mandatory panel. When
     * hiding while the edit menu is open, positions are saved even if the overlays were already
     * hidden.
     */
    private void setOverlaysVisible(boolean makeVisible, OverlayItem config) {
        if (makeVisible) {
            if (!overlaysVisible) {
                if (config != null)
                    applyConfig(config);
                if (showSpeedTool) {
                    speedOverlay.setVisibility(View.VISIBLE);
                    speedTool.setHidden(false);
                }
                if (showCompassTool) {
                    compassOverlay.setVisibility(View.VISIBLE);
                    compassTool.setHidden(false);
                }
                if (showTripTool) {
                    tripOverlay.setVisibility(View.VISIBLE);
                    tripTool.setHidden(false);
                }
                if (showAltitudeTool) {
                    altitudeOverlay.setVisibility(View.VISIBLE);
                    altitudeTool.setHidden(false);
                }
                if (showParkTool && parkOverlay != null) {
                    parkOverlay.setVisibility(View.VISIBLE);
                    parkTool.setHidden(false);
                }
                if (showWeatherTool && weatherOverlay != null) {
                    weatherOverlay.setVisibility(View.VISIBLE);
                    weatherTool.setHidden(false);
                }
                overlaysVisible = true;
            }
        } else {
            if (overlaysVisible) {
                // hide layouts
                resetOverlayViews();
                hideFrame();
            }
            if (preferencesView != null && preferencesView.isMenuVisible())
                saveOverlayConfig();
        }
    }

    /**
     * Converts a stored top-left corner into the indicator centre by adding half of the landscape
     * size to both orientations, e.g. landscape (5, 230) with size 291 gives r 145 and centre
     * (150, 375).
     */
    private void addToolTouchZone(int id, String name, int portraitX, int portraitY, int landX, int landY, int size, int toolSize, int alpha) {
        int r = toolSize / 2;
        Indicator portrait = new Indicator(id, name, portraitX + r, portraitY + r, size, size, 0);
        portrait.alpha = alpha;
        Indicator land = new Indicator(id, name, landX + r, landY + r, toolSize, toolSize, 0);
        land.alpha = alpha;
        preferencesView.addItem(id, portrait, land);
    }

    /**
     * Positions each existing panel from the portrait or landscape fields of config, with the
     * shared size and alpha, then resizes the editor strip to the bottom of the screen. With
     * screen height 1000 and toolSize 291 the strip starts at y 709 and is 218 px high.
     */
    private void applyConfig(OverlayItem config) {
        if (config != null) {
            // portrait or landscape mode
            if (isPortrait(context)) {
                if (speedOverlay != null) {
                    speedOverlay.setWindowBounds(config.xVert,  config.yVert,  config.radiusVert, config.alpha);
                    speedOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (compassOverlay != null) {
                    compassOverlay.setWindowBounds(config.xVertCmp,  config.yVertCmp,  config.radiusVert, config.alpha);
                    compassOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (tripOverlay != null) {
                    tripOverlay.setWindowBounds(config.xVertTrip,   config.yVertTrip,  config.radiusVert, config.alpha);
                    tripOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (altitudeOverlay != null) {
                    altitudeOverlay.setWindowBounds(config.xVertElev,   config.yVertElev,  config.radiusVert, config.alpha);
                    altitudeOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (parkOverlay != null) {
                    parkOverlay.setWindowBounds(config.xVertPark,   config.yVertPark,  config.radiusVert, config.alpha);
                    parkOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (weatherOverlay != null) {
                    weatherOverlay.setWindowBounds(config.xVertWeather,   config.yVertWeather,  config.radiusVert, config.alpha);
                    weatherOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
            } else {
                if (speedOverlay != null) {
                    speedOverlay.setWindowBounds(config.x,  config.y, config.radius, config.alpha);
                    speedOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (compassOverlay != null) {
                    compassOverlay.setWindowBounds(config.xCmp,  config.yCmp, config.radius, config.alpha);
                    compassOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (tripOverlay != null) {
                    tripOverlay.setWindowBounds(config.xTrip,   config.yTrip, config.radius, config.alpha);
                    tripOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (altitudeOverlay != null) {
                    altitudeOverlay.setWindowBounds(config.xElev,   config.yElev,  config.radius, config.alpha);
                    altitudeOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (parkOverlay != null) {
                    parkOverlay.setWindowBounds(config.xPark,   config.yPark, config.radius, config.alpha);
                    parkOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
                if (weatherOverlay != null) {
                    weatherOverlay.setWindowBounds(config.xWeather,   config.yWeather, config.radius, config.alpha);
                    weatherOverlay.setAlphaAndColor(Color.BLACK, config.alpha);
                }
            }
            if (preferencesView != null) {
                // Refreshes screenWidth, screenHeight and toolSize first, because the strip bounds
                // are derived from them.
                updateScreenMetrics();
                preferencesView.onBoundsChanged(0, screenHeight-toolSize, screenWidth, (int)((float)toolSize * 0.75f));
            }
            if (popupFrame != null) {
                // The frame is sized to 90% of the width and 70% of the height, e.g. 900x1120 on a
                // 1000x1600 screen, which showOverlayView lays out as vertical.
                popupFrame.showOverlayView(0, 0, (int)((float)screenWidth * 0.9f), (int)((float)screenHeight * 0.7f));
            }
        }
    }

    /**
     * Adds every panel window at the margin position, stepping y down by toolSize for speed,
     * compass, trip and altitude; park and weather are added at the same y. The windows ignore
     * touches and focus until a panel changes its own parameters. Returns false on a
     * SecurityException or BadTokenException so the caller retries; an IllegalStateException is
     * logged and still counts as attached.
     */
    private boolean attachOverlays() {
        Log.d("OverlayManager", "attachOverlays");
        // From SDK 26 only TYPE_APPLICATION_OVERLAY may draw over other apps; older versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(
                                              WindowManager.LayoutParams.WRAP_CONTENT,
                                              WindowManager.LayoutParams.WRAP_CONTENT,
                                              type,
                                              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                              PixelFormat.TRANSLUCENT);
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = marginX;
        wmlp.y = marginY;
        wmlp.width = wmlp.height = toolSize;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.addView(speedOverlay, wmlp);
            wmlp.y += toolSize;
            windowManager.addView(compassOverlay, wmlp);
            wmlp.y += toolSize;
            windowManager.addView(tripOverlay, wmlp);
            wmlp.y += toolSize;
            windowManager.addView(altitudeOverlay, wmlp);
            wmlp.y += toolSize;
            if (parkOverlay != null)
                windowManager.addView(parkOverlay, wmlp);
            if (weatherOverlay != null)
                windowManager.addView(weatherOverlay, wmlp);
        } catch (SecurityException e) {
            Log.d("OverlayManager", e.getMessage());
            return false;
        } catch (WindowManager.BadTokenException e) {
            Log.d("OverlayManager", e.getMessage());
            return false;
        } catch (IllegalStateException e) {
            Log.d("OverlayManager", e.getMessage());
        }
        return true;
    }

    /**
     * Builds a layout for a hard-coded maps package and activity using applyLayoutMetrics; returns
     * null when that activity cannot be resolved, so the label lookup doubles as an installed
     * check.
     */
    public static OverlayItem createDefaultConfig(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        OverlayItem item = new OverlayItem(metrics.widthPixels , metrics.heightPixels);
        PackageManager packageManager = context.getPackageManager();
        item.packageName = "com.google.android.apps.maps";
        item.activityClass = "com.google.android.maps.MapsActivity";
        applyLayoutMetrics(context, item);
        try {
            final ActivityInfo info = packageManager.getActivityInfo(new ComponentName(item.packageName, item.activityClass), 0);
            item.appName = info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            item = null;
        }
        return item;
    }

    /**
     * Creates any missing gauge and panel, measures each gauge to an exact square of toolSize
     * (speed uses overlaySize wide), loads its preferences and starts its countdown. The panel ids
     * and tool types 0 to 5 are the numbers onOverlayChanged and onToolSelected switch on. Ends by
     * hiding all panels; a NullPointerException anywhere returns early and can leave later tools
     * unset, so createViews runs again only while speedOverlay is still null.
     */
    private void createViews() {
        try {
            updateScreenMetrics();

            if (speedTool == null) {
                speedTool = new SpeedGauge(context.getApplicationContext());
                speedTool.measure(View.MeasureSpec.makeMeasureSpec(overlaySize, View.MeasureSpec.EXACTLY), 
                                  View.MeasureSpec.makeMeasureSpec(toolSize,  View.MeasureSpec.EXACTLY));
                speedTool.loadPreferences();
                // Centres and positions follow a two-column grid of toolSize cells: speed
                // top-left, compass top-right, trip bottom-left, altitude and weather
                // bottom-right.
                speedTool.setCenter(toolSize/2, toolSize/2);
                speedTool.startCountdown();
            }
            if (speedOverlay == null) {
                speedOverlay = new OverlayPanel(context);
                speedOverlay.setId(0);
                speedOverlay.setToolType(0);
            }
            if (compassTool == null) {
                compassTool = new CompassOverlay(context.getApplicationContext());
                compassTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
                compassTool.loadPreferences();
                compassTool.setPosition(toolSize / 2 + toolSize, toolSize / 2);
                compassTool.startCountdown();
            }

            if (compassOverlay == null) {
                compassOverlay = new OverlayPanel(context);
                compassOverlay.setId(1);
                compassOverlay.setToolType(1);
            }

            if (tripTool == null) {
                tripTool = new TripMeterOverlay(context.getApplicationContext());
                tripTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY),
                                 View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
                tripTool.loadPreferences();
                tripTool.setCenter(toolSize/2, toolSize/2+toolSize );
                tripTool.startCountdown();
            }
            if (tripOverlay == null) {
                tripOverlay = new OverlayPanel(context);
                tripOverlay.setId(2);
                tripOverlay.setToolType(2);
            }

            if (altitudeTool == null) {
                altitudeTool = new AltitudeOverlay(context.getApplicationContext());
                altitudeTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY),
                                     View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
                altitudeTool.loadPreferences();
                altitudeTool.setPosition(toolSize / 2 + toolSize, toolSize / 2 + toolSize);
                altitudeTool.startCountdown();
            }

            if (altitudeOverlay == null) {
                altitudeOverlay = new OverlayPanel(context);
                altitudeOverlay.setId(3);
                altitudeOverlay.setToolType(3);
            }

            if (parkTool == null) {
                parkTool = new ParkingGauge(context.getApplicationContext());
                parkTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY),
                                 View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
                parkTool.loadPreferences();
                parkTool.startCountdown();
            }

            if (parkOverlay == null) {
                parkOverlay = new OverlayPanel(context);
                parkOverlay.setId(4);
                parkOverlay.setToolType(4);
            }

            if (weatherTool == null) {
                weatherTool = new WeatherOverlay(context.getApplicationContext());
                weatherTool.measure(View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(toolSize, View.MeasureSpec.EXACTLY));
                weatherTool.loadPreferences();
                weatherTool.setCenter(toolSize / 2 + toolSize, toolSize / 2 + toolSize);
                weatherTool.startCountdown();
            }

            if (weatherOverlay == null) {
                weatherOverlay = new OverlayPanel(context);
                weatherOverlay.setId(5);
                weatherOverlay.setToolType(5);
            }


            // Linking runs on every call, so touch modes loaded since creation are reapplied.
            speedOverlay.setToolView(speedTool);
            speedOverlay.setOnOverlayChangedListener(this);
            speedOverlay.setTouchMode(speedTouchMode);

            compassOverlay.setToolView(compassTool);
            compassOverlay.setOnOverlayChangedListener(this);
            compassOverlay.setTouchMode(compassTouchMode);

            tripOverlay.setToolView(tripTool);
            tripOverlay.setOnOverlayChangedListener(this);
            tripOverlay.setTouchMode(tripTouchMode);

            altitudeOverlay.setToolView(altitudeTool);
            altitudeOverlay.setOnOverlayChangedListener(this);
            altitudeOverlay.setTouchMode(altitudeTouchMode);

            if (parkOverlay != null) {
                parkOverlay.setToolView(parkTool);
                parkOverlay.setOnOverlayChangedListener(this);
                parkOverlay.setTouchMode(parkTouchMode);
            }
            if (weatherOverlay != null) {
                weatherOverlay.setToolView(weatherTool);
                weatherOverlay.setOnOverlayChangedListener(this);
                weatherOverlay.setTouchMode(weatherTouchMode);
            }

            initPreferences();
            resetOverlayViews();
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Creates the editor controller only once; later calls leave the existing one and its items in
     * place.
     */
    private void initPreferences() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        Math.max(metrics.widthPixels, metrics.heightPixels);
        createFullLayoutParams();
        if  (preferencesView == null) {
            preferencesView = new OverlayLayoutController(context.getApplicationContext());
        }
    }

    /**
     * Mode 1 fires actionIntent, ignoring a cancelled intent or a null one; mode 2 toggles the
     * music panel from musicPanelShown; any other mode does nothing.
     */
    private void handleToolAction(int mode) {
        switch(mode) {
            case 1: // send the action intent
                if (actionIntent != null) {
                    try {
                        actionIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                break;
            case 2: // toggle the music panel
                if (!musicPanelShown) {
                    showMusicPanel();
                } else {
                    hideMusicPanel();
                }
                break;
        }
    }

    /**
     * Linear search returning the first item whose packageName equals the argument exactly; a null
     * name or an empty list returns null.
     */
    private OverlayItem findAppConfig(String packageName) {
        OverlayItem config = null;

        if (appsList.size() == 0 || packageName == null) {
            return null;
        }

        for (int i = 0; i < appsList.size(); i++) {
            String name = appsList.get(i).packageName;
            if (name != null && name.contentEquals(packageName)) {
                config = appsList.get(i);
                break;
            }
        }
        return config;
    }

    /**
     * Reverses addToolTouchZone: each indicator centre minus its radius gives the top-left corner
     * and twice the radius the stored size, e.g. centre (150, 375) with radius 145.5 gives (4,
     * 229) and size 291. The alpha of the last indicator processed wins. activeConfig must be
     * non-null.
     */
    private void applyTouchZones(Indicator[] items, boolean portrait) {
        for (Indicator item : items) {
            float radius = item.getRadius();
            int x = (int) (item.x - radius);
            int y = (int) (item.y - radius);
            int width = (int) (radius * 2);

            // apply to new coords
            activeConfig.alpha = item.alpha;
            // The switch follows addToolItems numbering, not the panel tool types used in
            // onOverlayChanged.
            switch (item.id) {
            case 1: // speed
                if (portrait) {
                    activeConfig.xVert = x;
                    activeConfig.yVert = y;
                    activeConfig.radiusVert = width;
                } else {
                    activeConfig.x = x;
                    activeConfig.y = y;
                    activeConfig.radius = width;
                }
                break;
            case 2: // compass
                if (portrait) {
                    activeConfig.xVertCmp = x;
                    activeConfig.yVertCmp = y;
                    activeConfig.radiusVertCmp = width;
                } else {
                    activeConfig.xCmp = x;
                    activeConfig.yCmp = y;
                    activeConfig.radiusCmp = width;
                }
                break;
            case 3: // altitude
                if (portrait) {
                    activeConfig.xVertElev = x;
                    activeConfig.yVertElev = y;
                    activeConfig.radiusVertElev = width;
                } else {
                    activeConfig.xElev = x;
                    activeConfig.yElev = y;
                    activeConfig.radiusElev = width;
                }
                break;
            case 4: // trip
                if (portrait) {
                    activeConfig.xVertTrip = x;
                    activeConfig.yVertTrip = y;
                    activeConfig.tripWidthVert = width;
                    activeConfig.tripHeightVert = width;
                } else {
                    activeConfig.xTrip = x;
                    activeConfig.yTrip = y;
                    activeConfig.tripWidth = width;
                    activeConfig.tripHeight = width;
                }
                break;
            case 5: // weather
                if (portrait) {
                    activeConfig.xVertWeather = x;
                    activeConfig.yVertWeather = y;
                    activeConfig.radiusVertWeather = width;
                } else {
                    activeConfig.xWeather = x;
                    activeConfig.yWeather = y;
                    activeConfig.radiusWeather = width;
                }
                break;
            case 6: // park
                if (portrait) {
                    activeConfig.xVertPark = x;
                    activeConfig.yVertPark = y;
                    activeConfig.radiusVertPark = width;
                } else {
                    activeConfig.xPark = x;
                    activeConfig.yPark = y;
                    activeConfig.radiusPark = width;
                }
                break;
            case 7: // music
                if (portrait) {
                    activeConfig.xVertClock = x;
                    activeConfig.yVertClock = y;
                    activeConfig.clockWidthVert = width;
                    activeConfig.clockHeightVert = width;
                } else {
                    activeConfig.xElev = x;
                    activeConfig.yElev = y;
                    activeConfig.clockWidth = width;
                    activeConfig.clockHeight = width;
                }
                break;
            }
        }
    }

    /**
     * Collects the packages of every activity answering the HOME intent except this app's own; a
     * package with several home activities is added more than once, which only lengthens the
     * exclusion scan.
     */
    private void loadHomeApps(Context context) {
        // create intent and get the list
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolvedList = packageManager.queryIntentActivities(intent,0);
        // put this packages into list
        if (resolvedList != null) {
            for (ResolveInfo resolved : resolvedList) {
                if (!resolved.activityInfo.packageName.equals(context.getPackageName())) {
                    homeApps.add(resolved.activityInfo.packageName);
                }
            }
        }
    }

    /**
     * Reloads visibility, mode and touch-mode preferences from the current profile, pushes only
     * changed touch modes to existing panels, then lets each existing gauge reload its own
     * settings. A stored mode string that is not a number makes Integer.parseInt throw
     * NumberFormatException out of this method.
     */
    public void loadPreferences() {
        int oSpeedTouchMode = speedTouchMode;
        int oCompassTouchMode = compassTouchMode;
        int oTripTouchMode = tripTouchMode;
        int oAltitudeTouchMode = altitudeTouchMode;
        int oParkTouchMode = parkTouchMode;
        int oWeatherTouchMode = weatherTouchMode;

        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
        if (prefs != null) {
            showSpeedOverlay = prefs.getBoolean("PREF_SHOW_SPEED_OVERLAY", false);
            hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
            overlayMode = Integer.parseInt(prefs.getString("PREF_SPEED_OVERLAY_MODE", "1"));
            // overlay tools visibility
            showSpeedTool = prefs.getBoolean("PREF_OVERLAYTOOL_SPEEDOMETER", true);
            showCompassTool = prefs.getBoolean("PREF_OVERLAYTOOL_COMPASS", true);
            showTripTool = prefs.getBoolean("PREF_OVERLAYTOOL_TRIP", false);
            showAltitudeTool = prefs.getBoolean("PREF_OVERLAYTOOL_ALTIMETER", false);
            showParkTool = prefs.getBoolean("PREF_OVERLAYTOOL_PARK", false);
            showWeatherTool = prefs.getBoolean("PREF_OVERLAYTOOL_WEATHER", false);
            // tools touch modes
            speedTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_SPEEDOMETER", "0"));
            compassTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_COMPASS", "0"));
            tripTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_TRIP", "0"));
            altitudeTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_ALTIMETER", "0"));
            parkTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_PARK", "0"));
            weatherTouchMode = Integer.parseInt(prefs.getString("PREF_OVERLAYTOUCH_WEATHER", "0"));
            // overall overlay size
            overlaySize = prefs.getInt("PREF_OVERLAYTOOL_SIZE", toolSize);
        }

        if (oSpeedTouchMode != speedTouchMode && speedOverlay != null) {
            speedOverlay.setTouchMode(speedTouchMode);
        }
        if (oCompassTouchMode != compassTouchMode && compassOverlay != null) {
            compassOverlay.setTouchMode(compassTouchMode);
        }
        if (oTripTouchMode != tripTouchMode && tripOverlay != null) {
            tripOverlay.setTouchMode(tripTouchMode);
        }
        if (oAltitudeTouchMode != altitudeTouchMode && altitudeOverlay != null) {
            altitudeOverlay.setTouchMode(altitudeTouchMode);
        }
        if (oParkTouchMode != parkTouchMode && parkOverlay != null) {
            parkOverlay.setTouchMode(parkTouchMode);
        }
        if (oWeatherTouchMode != weatherTouchMode && weatherOverlay != null) {
            weatherOverlay.setTouchMode(weatherTouchMode);
        }

        if (speedTool != null) {
            speedTool.loadPreferences();
        }
        if (compassTool != null) {
            compassTool.loadPreferences();
        }
        if (tripTool != null) {
            tripTool.loadPreferences();
        }
        if (altitudeTool != null) {
            altitudeTool.loadPreferences();
        }
        if (parkTool != null) {
            parkTool.loadPreferences();
        }
        if (weatherTool != null) {
            weatherTool.loadPreferences();
        }
    }

    /**
     * One refresh pass: skips while the screen is off, builds views on first use, attaches windows
     * once, resolves the top app when the refresh interval has passed and then decides whether to
     * show live gauges, show editing zones or hide everything. relability is passed to the
     * non-weather gauges when they are shown.
     */
    public void updateOverlays(boolean relability) {

        if (!powerManager.isScreenOn()) {
            return;
        }

        synchronized(lock) {
            if (speedOverlay == null) {
                createViews();
            }

            if (enabled) {
                // Attaching is also serialised on the class, so WindowManager additions from
                // separate instances do not interleave.
                synchronized(OverlayManager.class) {
                    if (!attached) {
                        attached = attachOverlays();
                    }
                }
                String currentPackage = (currentApp == null) ? "" : currentApp;
                long millis = System.currentTimeMillis();
                if (lastUpdateTime + refreshIntervalMs < millis) {
                    lastUpdateTime = millis;
                    // Without top-app detection this app's own package is used as a placeholder;
                    // the branch below then hides the overlays anyway.
                    String topPackage = "com.valnozo.speedometer";
                    if (topAppDetection) {
                        topPackage = resolveTopApp(AppUtils.getForegroundPackage(context));
                    }

                    // In navigation mode the edited app counts as the top app, whatever is really
                    // in front.
                    if (navigationMode && activeConfig != null) topPackage = activeConfig.packageName;

                    if (debugLog) {
                        Log.d("OverlayManager", (topPackage != null) ? "newTopApp: " + topPackage : "no newTopApp");
                    }

                    // A null from resolveTopApp, meaning an unconfirmed change, keeps the previous
                    // package.
                    currentPackage = (topPackage != null) ? topPackage : currentPackage;
                    if (currentPackage.compareTo(currentApp) != 0)
                        currentApp = currentPackage;

                }
                // process and apply if needed
                if (debugLog) {
                    Log.d("OverlayManager", "top app: " + currentPackage);
                }
                // Detection switched off through a Flag event hides the gauges and ends the pass
                // before any config lookup.
                boolean topAppDisabled = !topAppDetection;
                // without top app detection the overlays are hidden
                if (topAppDisabled) {
                    overlaysActive = false;
                    setOverlaysVisible(false, null);
                    return;
                } else {
                    OverlayItem config = activeConfig;
                    // Mode 0 or a forced toggle looks up the current package; outside navigation
                    // mode, once navigationCounter has run down, it falls back to the hard-coded
                    // maps package's layout, while in navigation mode a missing layout ends
                    // editing.
                    if (overlayMode == 0 || forceHidden) {
                        if (!topAppDisabled) {
                            overlayActive = true;
                            if (navigationMode && activeConfig != null) {
                                // force search for navigation app
                                findAppConfig(activeConfig.packageName);
                            }
                            config = findAppConfig(currentPackage);
                        } else if (!navigationMode || activeConfig == null) {
                            // hide overlay
                            overlayActive = false;
                            config = null;
                        }
                        // no config for the top app
                        if (config == null) {
                            if (navigationMode) {
                                hideOverlays();
                            } else {
                                if (!topAppDisabled && navigationCounter <= 0) {
                                    // try to get default config
                                    config = findAppConfig("com.google.android.apps.maps");
                                }
                            }
                        }
                    } else if (overlayMode == 1) {
                        // Mode 1 looks up only the current package, and not while
                        // navigationCounter is still positive, so config stays as activeConfig
                        // during that grace period.
                        if (!topAppDisabled && navigationCounter <= 0) {
                            config = findAppConfig(currentPackage);
                        }
                    }

                    if (config != null) {
                        // In navigation mode the overlays stay active only while no package is
                        // known or the top package contains navigationApp, and activeConfig is
                        // reapplied when the orientation recorded in landscape no longer matches
                        // isPortrait.
                        if (navigationMode) {
                            // check if new top app is not navigation
                            overlayActive = currentPackage.length() == 0 || currentPackage.contains(navigationApp) ? true : false;
                            if (!overlayActive) {
                                // hide overlays
                                hideOverlays();
                            } else {
                                // reapply the config when the orientation changed
                                if (landscape != isPortrait(context)) {
                                    applyConfig(activeConfig);
                                    landscape = isPortrait(context);
                                }
                            }
                            // Cleared so the first pass after navigation mode ends reapplies an
                            // app layout.
                            lastAppConfig = null;
                        } else {
                            // if we need to apply current (other) overlay config
                            if (lastAppConfig == null ||
                                    (overlayMode == 1 &&
                                     !lastAppConfig.packageName.contentEquals(currentPackage))
                                    || (landscape != isPortrait(context))) {
                                landscape = isPortrait(context);
                                applyConfig(config);
                                lastAppConfig = config;
                            }
                        }
                        overlayActive = true;
                    } else {
                        // Runs only for modes other than 0 without a forced toggle. Starting from
                        // 3, the third consecutive pass without a config reaches 0 and leaves
                        // navigation mode.
                        if (overlayMode != 0 && !forceHidden) {
                            overlayActive = false;
                            if (navigationMode && !topAppDisabled) {
                                // slow down forced navigation app detection to avoid accidential layer hiding
                                navigationCounter--;
                                if (navigationCounter <= 0) {
                                    // hide overlay
                                    hideOverlays();
                                    navigationCounter = 0;
                                }
                            }
                        }
                    }
                    
                    // if we still active
                    if (overlayActive) {
                        // Outside navigation mode the live gauges are shown and fed the
                        // reliability flag; in navigation mode the editor zones are shown instead.
                        if (!navigationMode) {
                            if (speedOverlay != null) {
                                setOverlaysVisible(true, config);
                                speedTool.setRelability(relability);
                                compassTool.setRelability(relability);
                                tripTool.setRelability(relability);
                                altitudeTool.setRelability(relability);
                                if (parkTool != null) parkTool.setRelability(relability);
                                if (weatherTool != null) weatherTool.setRelability(true);
                            }
                            overlaysActive = true;
                            updateTripTool();
                        } else {
                            // and show it
                            showOverlays();
                        }
                    } else {
                        overlaysActive = false;
                        setOverlaysVisible(false, null);
                    }
                    
                }
            } else {
                // Disabled overlays leave navigation mode, saving any edits, and then hide every
                // panel.
                overlaysActive = false;
                hideOverlays();
                setOverlaysVisible(false, null);
            }
        }
    }

    public void refreshAppList() {
        rebuildAppList();
    }

///////////////////////////////////////////////////////////
//  EventBus listeners
///////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair pair) {
        onSpeed(pair.end.getSpeed());
        onBearing((int)pair.end.getBearing());
        onAltitude(pair.end.getAltitude());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Flag fl) {
        // Only stored; the next updateOverlays pass applies it.
        topAppDetection = fl.enabled;
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntValueHolder iv) {
        // Stores the bearing for the speed gauge and redraws it when the speed tool is shown.
        compassBearing = iv.value;
        if (speedOverlay != null && overlaysActive && showSpeedTool)
            updateSpeedTool();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TripStatusHolder ts) {
        onTripStatus(ts.tripStatus);
    }


    /**
     * Unhides the trip gauge when overlays are active, with the same old-Android relayout toggle
     * as the other gauges.
     */
    public void updateTripTool() {
        if (tripOverlay != null && overlaysActive && showTripTool) {
            tripTool.setHidden(false);
            if (isOldAndroid) {
                tripOverlay.setVisibility(View.GONE);
                tripOverlay.offsetLeftAndRight(0);
                tripOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unhides the compass and passes the heading when overlays are active and the compass tool is
     * enabled.
     */
    public void onBearing(int bearing) {
        if (compassOverlay != null && overlaysActive && showCompassTool) {
            compassTool.setHidden(false);
            compassTool.setHeading(bearing, isOldAndroid);
            if (isOldAndroid) {
                compassOverlay.setVisibility(View.GONE);
                compassOverlay.offsetLeftAndRight(0);
                compassOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setActionIntent(PendingIntent intent) {
        actionIntent = intent;
    }

    /**
     * Forwards altitude under the same conditions as the compass, ignoring readings while overlays
     * are hidden.
     */
    public void onAltitude(double altitude) {
        if (altitudeOverlay != null && overlaysActive && showAltitudeTool) {
            altitudeTool.setHidden(false);
            altitudeTool.setValue(altitude, isOldAndroid);
            if (isOldAndroid) {
                altitudeOverlay.setVisibility(View.GONE);
                altitudeOverlay.offsetLeftAndRight(0);
                altitudeOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enters navigation mode for a package: records it as both the navigation app and current app,
     * reloads preferences and fills the editor from that package's layout. If no layout exists
     * activeConfig is null and the editor ends up empty. The grace counter is reset to 3 even when
     * packageName is null.
     */
    public void startOverlayFor(String packageName)
    {
        synchronized(lock) {
            navigationMode = true;
            // find mapping for package name
            if (packageName != null) {
                navigationApp = packageName;
                currentApp = packageName;
                loadPreferences();
                activeConfig = findAppConfig(navigationApp);
                if (preferencesView == null)
                    initPreferences();
                addToolItems();
            }
            navigationCounter = 3;
        }
    }

    public void setCurrentApp(String packageName)
    {
        // An empty string stands for no known app, keeping currentApp safe for compareTo and
        // contains in updateOverlays.
        if (packageName == null) {
            currentApp = "";
        } else {
            currentApp = packageName;
        }
    }

    public void onTripStatus(TripStatus status)
    {
        if (tripTool != null) {
            tripTool.setTripStatus(status);
        }
    }

    /**
     * Disabling hides the panels at once; enabling takes effect on the next updateOverlays pass,
     * which attaches the windows.
     */
    public void setOverlayEnabled(boolean en)
    {
        enabled = en;
        if (!en) {
            setOverlaysVisible(en, null);
        }
    }

    // show music panel
    protected void showMusicPanel() {
        // Creates and adds the panel on first use, then refreshes the static screen size so
        // createMusicLayoutParams places it at the current bottom edge.
        if (musicPanel == null) {
            createMusicPanel();
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        landscape = screenHeight > screenWidth ? true : false;

        musicPanel.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lp = createMusicLayoutParams();
        wm.updateViewLayout(musicPanel, lp);
        musicPanelShown = true;
        
    }

    // show overlay positioning indicators
    protected void showOverlays()
    {
        // Returns early while the edit menu is open so a periodic pass does not wipe zones the
        // user is dragging.
        if (preferencesView == null) {
            initPreferences();
        } else {
            if (preferencesView.isMenuVisible()) {
                return;
            }
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        landscape = screenHeight > screenWidth ? true : false;
        preferencesView.clearItems();
        preferencesView.showFab();
        addToolItems();
    }

    // leave navigation mode and hide overlay positioning indicators
    public void hideOverlays()
    {
        // Editing state is saved only when leaving navigation mode: saveOverlayConfig reads
        // activeConfig, so it must run before activeConfig is cleared below, and the full list is
        // then persisted.
        if (navigationMode) {
            speedOverlay.setEditableKey(false, "");
            compassOverlay.setEditableKey(false, "");
            tripOverlay.setEditableKey(false, "");
            altitudeOverlay.setEditableKey(false, "");
            if (parkOverlay != null) parkOverlay.setEditableKey(false, "");
            if (weatherOverlay != null) weatherOverlay.setEditableKey(false, "");
            saveOverlayConfig();
            hideFrame();
            appsList.saveItems();
        }
        navigationMode = false;
        activeConfig = null;
    }

    /**
     * Flips the forced toggle and runs a pass at once, reporting reliable data; the top app is
     * still only re-resolved after the refresh interval.
     */
    public void toggleOverlay() {
        forceHidden = !forceHidden;
        if (!showSpeedOverlay) {
            Toast.makeText(context, ResourceIds.request_title_alert_window, Toast.LENGTH_SHORT).show();
        }
        updateOverlays(true);
    }

    public void updateAppItems(OverlayAppsList appsList) {
        this.appsList.updateList(appsList);
    }

    /**
     * Recomputes screen size, toolSize and the stack margins. On a 1000x1600 portrait screen:
     * toolSize 291, marginX (int)5.82 = 5 and marginY 600 - 145 = 455, where toolSize/2 is integer
     * division.
     */
    public void updateScreenMetrics() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        landscape = screenHeight > screenWidth ? true : false;

        toolSize = (int) (((float) Math.min(screenWidth, screenHeight)) * 0.29166666f);
        marginX = (int) ((toolSize * 0.02f));
        marginY = (int) ((yRatio * (float) screenHeight) - toolSize / 2);
    }

    /**
     * Stores a dragged position in the first OverlayItem with this package, for the current
     * orientation. Types here are the OverlayPanel tool types (0 speed, 1 compass, 2 trip, 3
     * altitude, 4 park, 5 weather), not touch-zone ids. packageName of each item must be non-null.
     */
    @Override 
    public void onOverlayChanged(String packageName, int type, int x, int y) {
        Iterator<OverlayItem> li = appsList.iterator();
        while (li.hasNext()) {
            OverlayItem item = li.next(); 
            if (item.packageName.contentEquals(packageName)) {
                switch (type) {
                case 3: // altitude
                    if (isPortrait(context)) {
                        item.xVertElev = x; item.yVertElev = y;
                    } else {
                        item.xElev = x; item.yElev = y;
                    }
                    break;
                case 1: // compass
                    if (isPortrait(context)) {
                        item.xVertCmp = x; item.yVertCmp = y;
                    } else {
                        item.xCmp = x; item.yCmp = y;
                    }
                    break;
                case 0: // speed
                    if (isPortrait(context)) {
                        item.xVert = x; item.yVert = y;
                    } else {
                        item.x = x; item.y = y;
                    }
                    break;
                case 2: // trip
                    if (isPortrait(context)) {
                        item.xVertTrip = x; item.yVertTrip = y;
                    } else {
                        item.xTrip = x; item.yTrip = y;
                    }
                    break;
                case 4: // park
                    if (isPortrait(context)) {
                        item.xVertPark = x; item.yVertPark = y;
                    } else {
                        item.xPark = x; item.yPark = y;
                    }
                    break;
                case 5: // weather
                    if (isPortrait(context)) {
                        item.xVertWeather = x; item.yVertWeather = y;
                    } else {
                        item.xWeather = x; item.yWeather = y;
                    }
                    break;
                }
                break; 
            }
        }
    }

    @Override 
    public boolean onControlLongPress(ControlView view, float x, float y) {
        // Returning false leaves the long press unconsumed for the view.
        return false;
    }

    @Override 
    public boolean onAction(ButtonGrid view, int command, int x, int y) {
        // Grid actions are not consumed here.
        return false;
    }

    /**
     * Handles picks from the music panel: left values from 70 index recentApps, so 71 selects the
     * second recent cell. right 0 makes that cell's package the music target, marks only that cell
     * selected and saves the cache; any other right value opens the cell's context menu. Values
     * below 70 are ignored; an index past the list or a null cell shows the media toast. The cell
     * must be a ShortcutCell and musicPanel a MusicControlView.
     */
    @Override 
    public void onValuesChanged(int left, int right) {
        boolean fault = false;
        // shortcut items start at 70
        if (left >= 70) {
            if (recentApps.size() > left-70) {
                Cell cell = recentApps.get(left-70);
                if (cell != null) {
                    if (right == 0) {
                        String packageName = ((ShortcutCell)cell).packageName;
                        ((MusicControlView)musicPanel).setCurrentMusicPackage(packageName);
                        Iterator<Cell> it = recentApps.iterator();
                        while (it.hasNext()) {
                            Cell ai = it.next();
                            ai.selected = false;
                        }
                        cell.selected = true;
                        if (appLauncherList != null) {
                            appLauncherList.saveCache();
                        }
                    } else {
                        if (hapticFeedback) {
                            musicPanel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                        if (appDialog == null) {
                            appDialog = new AppLauncherDialogs(context);
                        }
                        appDialog.createItemContextMenu(cell, this).show();
                    }
                } else {
                    fault = true;
                }
            } else {
                fault = true;
            }
        }
        if (fault) {
            Toast.makeText(context, ResourceIds.add_media_in_app_only, Toast.LENGTH_LONG).show();
        }
    }

    @Override 
    public void onToolSelected(int tool) {
        // Maps the panel tool type, 0 to 5 as set in createViews, to that tool's touch mode.
        switch (tool) {
        case 0: handleToolAction(speedTouchMode); break;
        case 3: handleToolAction(altitudeTouchMode); break;
        case 1: handleToolAction(compassTouchMode); break;
        case 2: handleToolAction(tripTouchMode); break;
        case 4: handleToolAction(parkTouchMode); break;
        case 5: handleToolAction(weatherTouchMode); break;
        }
    }

    @Override 
    public void onItemAction(Cell item) {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Adds the music strip window once, hidden, with this manager as its menu listener; a failed
     * addView is silently ignored and the panel is still configured.
     */
    protected void createMusicPanel() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = createMusicLayoutParams();

        if (musicPanel == null) {
            musicPanel = new MusicControlView(context, toolSize);
            musicPanel.setId(150);
            try {
                windowManager.addView(musicPanel, lp);
            } catch (SecurityException se) {
            } catch (WindowManager.BadTokenException e) {
            }
            musicPanel.loadPreferences();
            ((MusicControlView)musicPanel).setShadow(true, Color.argb(0xa2, 0, 0, 0));
            musicPanel.setVisibility(View.GONE);
            musicPanel.setOnToolMenuListener(this);
        }
    }

    /**
     * Views are removed only when the overlay permission is granted. An IllegalArgumentException for
     * a view that is not attached skips the remaining removals. The panel references are cleared
     * either way.
     */
    public void destroy() {
        if (speedOverlay != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // remove all overlay views
            if (windowManager != null && (Build.VERSION.SDK_INT >= 23 ? Settings.canDrawOverlays(context) : androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.SYSTEM_ALERT_WINDOW") == 0)) {
                try {
                    windowManager.removeView(speedOverlay);
                    windowManager.removeView(compassOverlay);
                    windowManager.removeView(tripOverlay);
                    windowManager.removeView(altitudeOverlay);
                    if (parkOverlay != null)
                        windowManager.removeView(parkOverlay);
                    if (weatherOverlay != null)
                        windowManager.removeView(weatherOverlay);
                    if (musicPanel != null) {
                        windowManager.removeView(musicPanel);
                    }
                } catch (IllegalArgumentException ea) {}
            }
            speedOverlay = null;
            compassOverlay = null;
            tripOverlay = null;
            altitudeOverlay = null;
            parkOverlay = null;
            weatherOverlay = null;
        }
        // Runs even when the panels were never built, balancing the constructor's register call.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the trip gauge while the screen is on and the trip tool is enabled, whether or not
     * overlays are active.
     */
    public void updateTripDisplay() {
        if (!powerManager.isScreenOn()) return;
        if (tripTool != null && showTripTool) {
            tripTool.redraw();
        }
    }

    // layout parameters for music popup menu
    protected WindowManager.LayoutParams createMusicLayoutParams() {
        int type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = 0;
        wmlp.y = screenHeight - overlaySize;
        wmlp.width = screenWidth;
        wmlp.height = (int)((float)overlaySize * 0.75f);
        return wmlp;
    }

    // layer parameters for full screen manager
    protected WindowManager.LayoutParams createFullLayoutParams() {
        int type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        return wmlp;
    }

    /**
     * Also clears musicPanelShown when the panel was never created, so the next toggle tries to
     * show it.
     */
    protected void hideMusicPanel() {
        if (musicPanel != null) {
            musicPanel.setVisibility(View.GONE);
        }
        musicPanelShown = false;
    }

    /**
     * Hides the editor, then, when a layout is being edited, copies the portrait and landscape
     * zones into activeConfig and persists the whole list. preferencesView must exist whenever
     * activeConfig is set, since both item lists are read from it.
     */
    protected void saveOverlayConfig() {
        // always store coords into prefs
        if (preferencesView != null) {
            preferencesView.hideAll();
        }
        if (activeConfig == null) {
            return;
        }
        applyTouchZones(preferencesView.getPortraitItems(), true);
        applyTouchZones(preferencesView.getLandscapeItems(), false);
        appsList.updateItem(activeConfig);
        appsList.saveItems();
        ProfileManager.getCurrentSharedPreferences(context);
    }

    protected void hideFrame() {
        if (popupFrame != null) {
            popupFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every gauge and panel plus the music strip, and clears overlaysVisible so the next
     * show applies its config again; all four mandatory panels and gauges must exist.
     */
    protected void resetOverlayViews() {
        speedTool.setHidden(true);
        compassTool.setHidden(true);
        tripTool.setHidden(true);
        altitudeTool.setHidden(true);
        if (parkTool != null)
            parkTool.setHidden(true);
        if (weatherTool != null)
            weatherTool.setHidden(true);
        speedOverlay.setVisibility(View.GONE);
        compassOverlay.setVisibility(View.GONE);
        tripOverlay.setVisibility(View.GONE);
        altitudeOverlay.setVisibility(View.GONE);
        if (parkOverlay != null)
            parkOverlay.setVisibility(View.GONE);
        if (weatherOverlay != null)
            weatherOverlay.setVisibility(View.GONE);
        hideMusicPanel();
        overlaysVisible = false;
    }

    ////////////////////////////////////////////////////////////////////
    //
    //  Overlay Part
    //
    ////////////////////////////////////////////////////////////////////

    public static class OverlayContainer extends FrameLayout {

        private Context context;

        /**
         * Base parameters: full width, wrapped height, centred, ignoring touches and focus until
         * showOverlayView replaces the flags.
         */
        private WindowManager.LayoutParams getNormalLayoutParams()
        {
            int type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                                  WindowManager.LayoutParams.WRAP_CONTENT,
                                                  type,
                                                  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                  PixelFormat.TRANSLUCENT);
            wmlp.gravity = Gravity.CENTER;
            return wmlp;
        }

        /**
         * Treats h at least w as vertical, e.g. 900x1120 inflates the portrait layout with height
         * 1120 and wrapped width. The flags are replaced so the frame accepts touches inside it,
         * passes outside touches on and is notified of them. The container must already be
         * attached, since both the update and the remove path expect it in the WindowManager.
         */
        public void showOverlayView(int x, int y, int w, int h)
        {
            boolean vertical = h >= w ? true : false;
            WindowManager.LayoutParams wmlp = getNormalLayoutParams();
            wmlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                         | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                         | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                         | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            wmlp.type = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (vertical) {
                wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wmlp.height = h;
                view = inflater.inflate(LayoutIds.overlays_param, this, false);
            } else {
                wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wmlp.width = w;
                view = inflater.inflate(LayoutIds.overlays_param_land, this, false);
            }
            addView(view);
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (supportsUpdateLayout) {
                windowManager.updateViewLayout(this, wmlp);
            } else {
                windowManager.removeView(this);
                windowManager.addView(this, wmlp);
            }
        }

        protected OverlayContainer()
        {
            super(null);
        }
    }

}
