/*
 * Base activity for the speedometer dashboard. It builds the main view and its tool objects,
 * starts the speed service and binds to it, and once bound moves each tool's view into the
 * matching tool of the service so the service drives the display. The lifecycle sets the order of
 * work. onCreate registers receivers, reads first-run and orientation settings, and creates the
 * tools and the main view. onResume binds the service, starts a one-second refresh timer, checks
 * version and EULA state and applies the saved orientation. onPause stops the timer, saves the
 * startup view and unbinds. Settings pass through ProfileManager SharedPreferences: the current
 * profile for view options, and the global set for flags such as EULA, version and parking.
 * Dialogs are built by numeric id in onCreateDialog.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valnozo.core.applauncher.AppIconCache;
import com.valnozo.core.applauncher.AppInfoCache;
import com.valnozo.core.applauncher.AppLauncherActivity;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.content.UlysseId;
import com.valnozo.core.preferences.AppPreferencesActivity;
import com.valnozo.core.preferences.AppStateId;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.screenshot.ShotsListActivity;
import com.valnozo.core.service.LightSensorMonitor;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tools.AddressFinder;
import com.valnozo.core.tools.BatteryMonitor;
import com.valnozo.core.tools.CompassTool;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.core.tools.GPSTool;
import com.valnozo.core.tools.MoveTimeTracker;
import com.valnozo.core.tools.RacingTool;
import com.valnozo.core.tools.SpeedLimitAlarm;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.speedometerpro.TripMeterActivityPro;
import com.valnozo.core.ui.ActionMenuAdapter;
import com.valnozo.core.views.TripStatusView;
import com.valnozo.core.widget.Announcer;
import com.valnozo.core.widget.BluetoothManager;
import com.valnozo.core.widget.OrientationProcessor;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.LookupRequest;
import com.valnozo.lib.ProviderListAdapter;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.help.HelpActivity;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.poi.PoiStore;
import com.valnozo.toolcore.utils.FileUtils;
import app.speedo.common.component.AppComponent;
import app.location.model.IndexedTime;
import app.util.screenshot.ScreenshotUtils;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses must supply getServiceClass, which is handed to the service through setMainActivity.
 * They may also override refreshControls, onStartupHook and onCarModeExit, which are empty here.
 */
public abstract class SpeedometerBaseActivity extends BaseCoreActivity
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ControlView.ActionListener, AddressLookupTask.LookupListener, OrientationProcessor.OrientationListener,
        PermissionsChecker.PermissionCallback
{

    /**
     * Set to the newest instance in onCreate. The static GPS-assistance thread, dialog click
     * handlers, onAction and the light-sensor handler read preferences through it, so it always
     * refers to the instance created last.
     */
    protected static Context appContext;
    private static String TAG = "SpeedometerBaseActivity";
    /**
     * Starts true and is shared by all instances. onResume clears it and onPause sets it back.
     * onPause runs onPauseCleanup only when the flag was still false, so a second pause without a
     * resume in between does not clean up twice. onServiceConnected also reads it to skip the view
     * hand-over while paused.
     */
    protected static boolean isPaused = true;
    /**
     * Parsed from the legacy string form of the API level. The comparisons with small levels such
     * as 5, 9 and 13 use this value, while the permission, receiver and foreground-service checks
     * use Build.VERSION.SDK_INT.
     */
    public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Registered for screen on and off at the end of onCreate and unregistered in onDestroy. It
     * drops the keep-screen-on window flag when the screen goes off and sets it again when the
     * screen comes on, mirroring the state in the static screenOn flag.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Window wnd = getWindow();
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenOn = false;
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                wnd.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenOn = true;
            }
        }
    }

    /**
     * Static and written only by ScreenStateReceiver. It stays false until the first screen-on
     * broadcast after registration.
     */
    public static boolean screenOn = false;
    /**
     * Incremented in each onCreate that gets past the exit-intent check. Nothing in this class
     * decrements it.
     */
    protected static int instanceCount = 0;

    // Runtime permissions support
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Parallel to locationPermissions: entry i is the rationale for permission i.
     * setupPermissionChecker indexes both arrays with the same counter, so they must keep the same
     * length and order.
     */
    private static final int[] permissionRationaleIds = {
            ResourceIds.rationale_fine_location,
            ResourceIds.rationale_coarse_location };

    /**
     * Static. The assistance thread sets it only after both extra commands were sent without an
     * exception. loadGpsAssistanceIfNeeded skips the request once it is true, but onCreate calls
     * loadGpsAssistance directly every time.
     */
    protected static boolean assistanceLoaded = false;

    /** Whether we have shown unlicensed dialog. Used to prevent showing
     *  the dialog multiple times.
     */
    private static boolean unlicensedDialogShown = false;

    /**
     * Set to 21 or 27 by the unlicensed dialog's buttons just before exiting; this class never
     * reads it.
     */
    protected int exitCode;

    /**
     * Fetched in onCreate and used there only to read the network provider's last known location.
     */
    protected LocationManager locationManager = null;

    //---------------------------------------------------------

    protected int currentOrientation = 1;
    protected int hudDelay = 200;


    /**
     * Created in onCreate. onRefreshTimer reads its accuracy and active fields, so ticks depend on
     * onCreate having completed.
     */
    protected CoreState gpsStatus = null;

    /**
     * Seconds since the epoch of the latest refresh tick, written by refreshTask.
     */
    protected long lastRefreshTime = 0;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, here the main
     * thread. Runnables posted from the Timer thread therefore run on the UI thread.
     */
    protected Handler uiHandler = new Handler();

    /**
     * Posted once a second by the Timer started in onResume. Dividing by 1000 keeps whole seconds,
     * so 5250 ms is stored as 5, before the tick itself runs.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis()/1000;
            lastRefreshTime = curTime;
            onRefreshTimer();
        }
    };

    /**
     * These tools are created and initialised in onCreate. While the service is not ready their
     * views live here. initServiceBindings moves each view to the matching tool inside the service
     * and clears the local reference.
     */
    public RacingTool speedSensorTool = null;
    public ToolRegistry  tripTool = null;
    public GPSTool gpsTool = null;
    public SpeedLimitAlarm speedLimitAlarm = null;
    public MoveTimeTracker clockTool = null;
    public AddressFinder addressFinder = null;
    public CompassTool compassTool = null;
    public BatteryMonitor batteryMonitor = null;

    // main view of the applications
    protected DashboardView mainView = null;

    /**
     * Read from PREF_FULL_SCREEN, default true. Besides the activity window, each dialog builder
     * checks it and sets the full-screen flag on the dialog's own window.
     */
    protected boolean fullScreen = true;
    /**
     * Read from PREF_NAVBAR, default false. When false, applyFullScreenFlags also hides the
     * navigation bar and adds the stable-layout flag.
     */
    protected boolean navBarVisible = false;
    /**
     * Created in onCreate after the main view. setScreenOrientation, enableHudMode and onResume
     * dereference it without a null check, so they depend on onCreate having run.
     */
    protected OrientationProcessor orientationListener = null;

    /**
     * Set only when sdkVersion is below 9. On such devices both reverse orientations are requested
     * as SCREEN_ORIENTATION_NOSENSOR instead.
     */
    protected boolean largeScreen = false;

    // UI variables
    public boolean hudMode = false;
    /**
     * Read from PREF_FIX_ORIENTATION, default true. It enables the countdown in onRefreshTimer
     * that forces an orientation when none has been applied.
     */
    protected boolean fixOrientation = false;

    /**
     * Set the first time a refresh tick finds a network, so the timer requests GPS assistance at
     * most once per instance.
     */
    protected boolean assistanceRequested = false;

    /**
     * Registered in onCreate for ACTION_CONTROL and unregistered both in exitApp and in onDestroy.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * why both calls are wrapped in try.
     */
    protected ControlReceiver controlReceiver = new ControlReceiver();

    /**
     * The app-state string from AppStateId. onCreate splits it and builds userProfile only when it
     * has exactly five parts.
     */
    protected String deviceId = null;
    /**
     * Stays null unless the split app state had five parts. It is passed to the service through
     * setTripSnapshot on every connect and resume.
     */
    protected UlysseId userProfile = null;

    /**
     * Icon cache shared by both app lists and by resolveAppInfo.
     */
    protected AppIconCache  appLauncherCache = null;

    // bluetooth
    protected BluetoothManager bluetoothManager = null;

    /**
     * Created in onResume and cancelled in onPause and exitApp. cancel stops further runs, purge
     * removes the cancelled task from the queue, and the field is nulled so a new timer is made on
     * the next resume.
     */
    protected Timer refreshTimer = null;

    /**
     * Created lazily in onCreate, and only when the network provider has a last known location.
     */
    private AddressLookupTask addressLookup = null;

    // permissions related variables
    private PermissionsChecker permissionChecker = null;
    /**
     * False until checkPermissions first runs. Later calls take the recheck path instead of
     * starting a fresh round.
     */
    protected boolean permissionsChecking = false;
    /**
     * Set when location permission is granted before the service has connected. onServiceConnected
     * then restarts location and clears the flag.
     */
    private boolean serviceBindPending = false;

    private BroadcastReceiver screenReceiver = null;

    /**
     * Wraps mainView and is set as the content view in setupMainView. refreshSensorTool and
     * onRefreshTick call into it without a null check.
     */
    protected SpeedometerDrawerWorkspace drawerWorkspace = null;

    /**
     * Parsed from PREF_DEVICE_ORIENTATION in initFirstRunSettings and used in onCreate to
     * configure the orientation listener. The default -1 reaches the locking branch without any
     * rotation being set.
     */
    int deviceOrientation = 0;
    /**
     * Seeded in onResume with the display rotation and updated in onConfigurationChanged. The main
     * view is relaid out only when the new value differs from this one.
     */
    protected int lastConfigOrientation = 0;
    /**
     * Package version code, read again on each visible onResume and 0 if the package info is
     * missing. The EULA and privacy-policy dialogs pass it to showWhatsNewIfUpdated.
     */
    protected int versionCode = 0;
    /**
     * True only on the first launch of an install, as decided by initFirstRunSettings. The first
     * refresh tick clears it and calls onStartupHook.
     */
    protected boolean firstRun = false;
    /**
     * Cleared by the first complete view hand-over, which also applies the startup view once.
     */
    protected boolean firstServiceConnect = true;
    /**
     * The network provider's last location from onCreate, or null. The share dialog reads it and
     * uses an empty Location when it is null.
     */
    Location lastLocation = null;
    /**
     * Becomes true once setScreenOrientation runs or enableHudMode locks an orientation. After
     * that, onOrientation ignores sensor callbacks, the countdown in onRefreshTimer stops, and the
     * options menu shows the orientation item.
     */
    protected boolean orientationApplied = false;
    /**
     * Counts refresh ticks while fixOrientation is on and no orientation is applied.
     * loadPreferences resets it to 0 when fixOrientation turns on from off.
     */
    protected int carModeTicks = 0;

    /**
     * Set when a preference refresh was requested while no service was connected.
     * onServiceConnected then reloads the service's preferences and restarts location.
     */
    protected boolean serviceNeedsRefresh = false;

    /**
     * pendingIntent and pendingIntents are passed to the provider list adapter of the share
     * dialog; this class never assigns them.
     */
    protected Intent pendingIntent = null;
    protected Intent[] pendingIntents = null;

    /**
     * Read from PREF_ALLOW_BACKGROUND, default false. onKeyDown releases car mode on back only
     * when this is false.
     */
    protected boolean allowBackground = true;
    /**
     * When true and lastOrientation is set, onResume applies that orientation instead of enabling
     * sensor tracking.
     */
    protected boolean keepLastOrientation = false;
    /**
     * Internal orientation code, with -1 meaning none saved. setScreenOrientation treats 1 as
     * portrait, 0 as reverse landscape, 3 as reverse portrait and any other value as landscape.
     */
    protected int lastOrientation = -1;
    /**
     * Read from PREF_FORCED_CARMODE. loadPreferences enters or leaves car mode only when this
     * value changes between its reads.
     */
    protected boolean carMode = false;
    /**
     * Records whether this activity entered car mode. exitApp and the back key release car mode
     * only when it is set.
     */
    protected boolean carModeActive = false;

    /**
     * Result of bindService: true means the bind request was accepted, not that speedoService is
     * connected. Callers therefore check both.
     */
    protected boolean serviceBound = false;

    /**
     * The first starter thread that gets past the pause check sets this flag. It is never cleared
     * here, so later resumes of the same instance do not enable Bluetooth again.
     */
    protected AtomicBoolean bluetoothStarting = new AtomicBoolean(false);
    /**
     * Atomic because the Bluetooth starter thread reads it. onPause and exitApp set it, and
     * onResume clears it.
     */
    protected AtomicBoolean activityPaused = new AtomicBoolean(false);

    /**
     * The connected service. It is null until onServiceConnected and again after unbind or
     * disconnect.
     */
    protected UlysseSpeedoService speedoService = null;

    /** Defines callbacks for service binding, passed to bindService() */
    protected final ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind completes. Order matters: a pending preference
        // reload and location restart come first, then the overlay reset, then main-activity,
        // trip-snapshot and listener setup. The view hand-over comes last and runs only while the
        // activity is resumed.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder) service;
            speedoService = binder.getService();

            // Preferences changed while unbound are pushed now. Location is then restarted so the
            // new settings take effect.
            if (serviceNeedsRefresh) {
                serviceNeedsRefresh = false;
                speedoService.loadPreferences();
                speedoService.restartLocation();
            }
            speedoService.resetOverlay();

            // Location permission arrived before the service was connected, so location is
            // restarted now that the service is available.
            if (serviceBindPending) {
                serviceBindPending = false;
                speedoService.restartLocation();
            }

            // Failures of these service calls are only logged, so the view hand-over below is
            // still attempted.
            try {
                if (speedoService != null) {
                    speedoService.setMainActivity(getServiceClass(), appContext);
                    speedoService.setTripSnapshot(userProfile);
                    speedoService.resetState();
                    speedoService.setExternalListener(getAppComponent());
                }
            } catch (Exception exc) {
                Log.e(TAG, exc.getMessage());
            }

            // The hand-over is skipped while paused. The refresh timer retries it after the next
            // resume.
            synchronized (serviceReady) {
                if (!serviceReady && !isPaused) initServiceBindings();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared, so service calls behind a null check stop until the
            // next connection.
            speedoService = null;
        }
    };

    /**
     * Becomes true once initServiceBindings has moved every tracked view to the service. It is
     * never set back to false in this class, so the hand-over completes at most once per instance.
     */
    protected Boolean serviceReady = Boolean.FALSE;


    /**
     * Shown while the activity picker loads. onActivityResult for request 14 or 16 dismisses it
     * and clears the field.
     */
    protected ProgressDialog progressDialog = null;

    // apps loaded for side menus
    public AppInfoCache appsDrawerLauncher = null;
    /**
     * appsDrawerLauncher and this list back the two side menus. Each persists to its own list and
     * cache files, named in onCreate.
     */
    public AppInfoCache mediaAppsLauncher = null;

    /**
     * BLUETOOTH_ADMIN is requested only when the global preferences hold at least one startup
     * Bluetooth device. A missing or empty set adds nothing.
     */
    private void addBluetoothRequest(PermissionsChecker checker, Resources res) {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(this);
        if (preferences != null) {
            Set<String> btDevices = preferences.getStringSet("PREF_STARTUP_BT_DEVICES", null);
            if (btDevices != null && btDevices.size() > 0) {
                checker.addRequest(Manifest.permission.BLUETOOTH_ADMIN, res.getString(ResourceIds.rationale_bluetooth));
            }
        }
    }

    /**
     * In full screen it sets the window flag and immersive system UI flags. LAYOUT_STABLE and
     * HIDE_NAVIGATION are added only when the navigation bar is hidden, so with navBarVisible true
     * the flags are IMMERSIVE and LAYOUT_HIDE_NAVIGATION alone. When not full screen, only the
     * window flag is cleared and the system UI flags stay as they were.
     */
    private void applyFullScreenFlags() {
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE;
            if (fullScreen)
                flags |= (navBarVisible ? 0 : View.SYSTEM_UI_FLAG_LAYOUT_STABLE) | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (!navBarVisible) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows dialog 9 on every resume until its OK button stores BURNIN_OK. Without global
     * preferences the warning counts as not yet confirmed.
     */
    private void showBurnInDialogIfNeeded() {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(this);

        boolean burnIn_ok = false;
        if (preferences != null) {
            burnIn_ok = preferences.getBoolean("BURNIN_OK", false);
        }

        if (!burnIn_ok) {
            showDialog(9);
        }
    }

    /**
     * Sets the calling thread's context class loader to the loader of this class. onCreate calls
     * it on the main thread before starting the service.
     */
    protected static void restoreContextClassLoader() {
        ClassLoader classLoader = SpeedometerBaseActivity.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    /**
     * Reads a JSON location stored under LAST_KNOWN_LOCATION. A string of 10 characters or fewer,
     * including the empty default, is skipped, and any parse exception yields null. onResume turns
     * the result into the car-parking point.
     */
    private GpsLocation loadLastKnownLocation() {
        GpsLocation lastKnownLocation = null;
        // get last known location
        try {
            SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(this);
            if (preferences != null) {
                String gps_json = preferences.getString("LAST_KNOWN_LOCATION", "");
                if (gps_json.length() > 10) {
                    lastKnownLocation = GpsLocation.fromJson2(gps_json);
                }
            }
        } catch (Exception ignored) {}
        return lastKnownLocation;
    }

    /**
     * Registers fine and coarse location with their rationale strings, then the optional Bluetooth
     * request, and makes this activity the callback. checkPermissions, onActivityResult and
     * onRequestPermissionsResult use the checker unguarded, so onCreate must call this first.
     */
    private void setupPermissionChecker() {
        permissionChecker = new PermissionsChecker(this);
        Resources res = getResources();
        int count = locationPermissions.length;
        for (int i = 0 ; i < count; i++) {
            permissionChecker.addRequest(locationPermissions[i], res.getString(permissionRationaleIds[i]));
        }

        // make bluetooth permission dependent on existing bluetooth devices
        addBluetoothRequest(permissionChecker, res);

        permissionChecker.setListener(this);
    }

    // close application completely
    private void exitApp(boolean stopService) {
        // Setting this flag first makes the following onPause skip AppHelper.setAppActive(false)
        // and makes onResume return early, so a closing activity does not bind again or restart
        // its timer.
        ThemeConfig.debug = true;

        try {
            unregisterReceiver(controlReceiver);
        }
        catch (Exception exc) {}

        // Stops refresh ticks before teardown so no tick touches tools while the activity closes.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        // Marks the activity paused so a Bluetooth starter thread that has not yet run does
        // nothing.
        activityPaused.set(true);

        // Bluetooth is turned off only if PREF_BT_DEACTIVATE asks for it.
        if (sdkVersion >= 5) {
            releaseBluetooth();
        }
        // With stopService the service is asked to finish if unbound, and is then unbound. Each
        // call has its own try so a failure in the first still lets the unbind run.
        if (stopService) {
            try {
                if (speedoService != null) speedoService.finishIfUnbound();
            }
            catch (Exception exc) {
            }
            try {
                unbindSpeedoService();
            }
            catch (Exception exc) {
            }
        }
        if (carModeActive) {
            releaseCarMode();
        }

        // Sends the task to the back, then finishes this activity and all activities below it in
        // the task with the same affinity.
        moveTaskToBack(true);
        finishAffinity();
    }

    /**
     * True only when the intent carries EXTRA_BT_START set to true; a null intent counts as false.
     * On an exit intent it selects finishToCarMode, which stores the parking state, over
     * finishWithoutBackground.
     */
    private boolean isBluetoothStartIntent(Intent intent) {
        boolean invokeBTStart = false;
        if (intent != null) {
            invokeBTStart = intent.getBooleanExtra("EXTRA_BT_START", false);
        }
        return invokeBTStart;
    }

    /**
     * Reloads the theme configuration from the current profile. It runs when a child activity
     * started with request code 10 returns.
     */
    private void loadConfigPreferences() {
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            ThemeConfig config = ThemeConfig.getInstance(getApplicationContext());
            if (config != null) {
                config.loadPreferences(preferences);
            }
        }
    }

    /**
     * Logging helper. Any value other than the four ActivityInfo constants gives UNKNOWN.
     */
    private static String orientationName(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: return "LANDSCAP";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: return "PORTRAIT";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: return "REVERSE_LANDSCAPE";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: return "REVERSE_PORTRAIT";
        }
        return "UNKNOWN";
    }

    // maps the internal orientation mode to the rotation locked by the orientation listener
    private int toActivityOrientation(int configOrientation) {
        // For codes 0 to 3 this matches what setScreenOrientation requests on a small screen. Any
        // other code, including 1, gives portrait here. For example lastOrientation 2 locks the
        // listener to SCREEN_ORIENTATION_LANDSCAPE.
        switch (configOrientation) {
            case 0: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 2: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 3: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * An intent means exit when it has the boolean ACTION_EXIT extra set, or an int extra named
     * extra equal to 2. ControlReceiver applies the same test to broadcasts.
     */
    private boolean isExitIntent(Intent intent) {
        if (intent != null) {
            boolean finishExtra = intent.getBooleanExtra("com.valnozo.speedometer.ACTION_EXIT", false);
            int intExtra = intent.getIntExtra("extra", 0);
            return (finishExtra || (intExtra == 2));
        }
        return false;
    }


    /**
     * Runs on a new thread because it checks the network and sends the GPS provider two extra
     * commands, one for XTRA assistance data and one for a time injection. It uses the static
     * appContext, so it depends on onCreate having set it. An exception from the commands is
     * logged and leaves assistanceLoaded false. An OutOfMemoryError while creating the thread is
     * caught and logged.
     */
    public static void loadGpsAssistance() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (UtilityHelpers.isNetworkAvailable(appContext)) {
                        LocationManager locManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                        if (locManager != null) {
                            try {
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);
                                assistanceLoaded = true;
                            } catch (Exception exc) {
                                Log.e(TAG, "loading assistance exception: " + exc.getMessage());
                            }
                        }
                    }
                }
            }).start();
        }
        catch (OutOfMemoryError err) {
            Log.e(TAG, err.getMessage());
        }
    }


    //------------------------------------------------------------------------------------------------------------
    //
    //  createPrivacyPolicyDialog
    //
    //------------------------------------------------------------------------------------------------------------
    protected Dialog createPrivacyPolicyDialog() {
        // Dialog 10, opened from the About dialog. It shows the policy text with a single OK
        // button that dismisses it.
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(ResourceIds.dialog_privacy_policy_title)
                .setMessage(ResourceIds.privacy_policy)
                .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // A dialog has its own window, so the full-screen flag is set on it as well to keep the
        // status bar hidden while it shows.
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  createProviderDialog
    //
    //------------------------------------------------------------------------------------------------------------
    protected Dialog createProviderDialog() {
        // Dialog 3 lists share targets from pendingIntent and pendingIntents. Picking one fills
        // that intent with a text description of the last location plus a subject, starts it, and
        // dismisses the dialog.
        final ProviderListAdapter adapter = new ProviderListAdapter(this, pendingIntent, pendingIntents,
                ViewIds.text1, ViewIds.text2, ViewIds.icon, 0);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(ResourceIds.select_provider))
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.setSelectedIndex(which);
                        Intent intent = adapter.getIntentAt(which);
                        if (intent != null) {
                            StringBuilder builder = new StringBuilder();
                            // With no location from startup, an empty Location named none is used,
                            // so the text helpers never receive null.
                            Location location = lastLocation;
                            if (location == null) {
                                location = new Location("none");
                            }
                            // The messaging package gets the short summary with the i_am_here
                            // text. Every other target gets the detailed description with an empty
                            // prefix.
                            String pack = intent.getComponent().getPackageName();
                            if (pack.contentEquals("com.android.mms")) {
                                UtilityHelpers.appendLocationSummary(builder, location, getResources().getString(ResourceIds.i_am_here));
                            } else {
                                UtilityHelpers.appendLocationDetails(builder, location, "");
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(ResourceIds.i_am_here));
                            startActivity(intent);
                            // Dismissed by id because showDialog keeps the dialog built for id 3
                            // and reuses it on the next call.
                            dismissDialog(3);
                        }
                    }
                }).create();
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  createWhatsNewDialog
    //
    //------------------------------------------------------------------------------------------------------------
    protected Dialog createWhatsNewDialog() {
        // Dialog 6 shows the what's-new message together with a list from ActionMenuAdapter.
        // Tapping a row stores a trip meter number and refreshes the controls; the OK button does
        // nothing beyond closing.
        ActionMenuAdapter adapter = new ActionMenuAdapter(appContext, 4);
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Row to stored number: rows 1 and 2 give 6 and 7, row 3 keeps the initial
                        // 8, rows 4 to 8 give 1 to 5, and row 0 or any negative row gives 0. Rows
                        // above 8 store nothing. For example row 5 stores 2.
                        int num = 8;
                        if (which <= 8) {
                            // map the list position to the trip meter id
                            switch (which) {
                                case 1:
                                    num = 6;
                                    break;
                                case 2:
                                    num = 7;
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    num = 1;
                                    break;
                                case 5:
                                    num = 2;
                                    break;
                                case 6:
                                    num = 3;
                                    break;
                                case 7:
                                    num = 4;
                                    break;
                                case 8:
                                    num = 5;
                                    break;
                                default:
                                    num = 0;
                                    break;
                            }

                            SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(appContext);
                            if (preferences != null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("PREF_SELECTED_TRIP_METER", num);
                                editor.commit();
                            }
                            refreshControls();
                        }
                        // Dismissed in every case, including rows above 8 that stored nothing.
                        dismissDialog(6);
                    }
                })
                .setTitle(ResourceIds.dialog_whats_new_title)
                .setMessage(ResourceIds.whats_new_dialog_msg)
                .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;

    }

    /**
     * Dialog 2, shown after an update once the EULA is accepted. The pro text is used when the
     * process name matches UtilityHelpers.appPackage. Its OK button calls checkPermissions, which
     * onResume skips whenever it takes the EULA or what's-new path.
     */
    protected Dialog createWhatsNewProDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(ResourceIds.dialog_whats_new_title)
                .setMessage(UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage) ? ResourceIds.whats_new_dialog_msg_pro : ResourceIds.whats_new_dialog_msg)
                .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        checkPermissions();
                    }
                })
                .create();
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    /**
     * Casts the application object to SpeedometerApplication, so the manifest must declare that
     * class. The returned component is handed to the service as its external listener.
     */
    protected AppComponent getAppComponent() {
        SpeedometerApplication application = (SpeedometerApplication) getApplication();
        return application.getComponent();
    }

    /**
     * Same as refreshServiceData.
     */
    public void refreshService() {
        refreshServiceData();
    }

    /**
     * Skips the request once any instance has loaded assistance, because the flag is static.
     */
    protected void loadGpsAssistanceIfNeeded() {
        if (!assistanceLoaded) {
            loadGpsAssistance();
        }
    }

    /**
     * Calls pauseServiceData, which calls resumeAll on a connected service. It then reloads
     * preferences, reapplies a saved orientation without a toast, resets the panels and applies
     * the startup view.
     */
    public void onResumeSetup() {
        pauseServiceData();
        loadPreferences();
        // set saved orientation mode
        if (lastOrientation != -1) {
            setScreenOrientation(lastOrientation, false);
        }
        if (mainView != null) mainView.resetPanels();
        applyStartupView();
    }

    /**
     * Refreshes the drawer workspace, which setupMainView must already have created.
     */
    public void onRefreshTick() {
        drawerWorkspace.refresh();
    }

    /**
     * Runs once per pause, from onPause. It detaches the alarm and compass from GPS updates that
     * onResume attached, and saves mainView's view mode as the startup view, so pausing in HUD
     * mode 1 restarts in HUD through applyStartupView. Then it stops orientation tracking, lets
     * subclasses end car mode and unbinds the service.
     */
    protected void onPauseCleanup() {
        gpsTool.removeListener(speedLimitAlarm);
        gpsTool.removeListener(compassTool);

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as a string because applyStartupView reads it with getString and parses
                // it.
                editor.putString("PREF_STARTUP_VIEW", Integer.toString(mainView.getViewMode()));
                editor.commit();
            }
        }
        if (orientationListener != null) orientationListener.disable();
        onCarModeExit();
        if (allowBackground) {
            unbindSpeedoService();
        } else {
            unbindSpeedoService();
        }
        mainView.removeTouchButton();
        // System.gc only requests a collection, and the runtime may ignore it.
        System.gc();
    }

    //----------------------------------------------------------------------------------------------------------------
    // Common methods for menus
    //

    public boolean isValidOrientationMode(int mode) {
        // Dispatches a menu or view id. Each known id runs its action and returns true; any other
        // id returns false so the caller can handle it.
        boolean valid = false;
        if (mode == ViewIds.contact) {
            sendSupportMail();
            valid = true;
        } else if (mode == ViewIds.purchase) {
            openStorePage();
            valid = true;
        } else if (mode == ViewIds.meters) {
            openMetersList();
            valid = true;
        } else if (mode == ViewIds.tracks) {
            openTracks();
            valid = true;
        } else if (mode == ViewIds.shots) {
            openShotsList();
            valid = true;
        } else if (mode == ViewIds.exit) {
            finishWithoutBackground(true);
            valid = true;
        } else if (mode == ViewIds.help) {
            openHelp();
            valid = true;
        } else if (mode == ViewIds.settings) {
            openSettings();
            valid = true;
        } else if (mode == ViewIds.orient) {
            showDialog(7);
            valid = true;
        } else if (mode == ViewIds.hud) {
            // HUD toggles on mainView's view mode: mode 1 turns HUD off, any other mode turns it
            // on.
            if (mainView.getViewMode() == 1) {
                enableHudModeOff();
            } else {
                enableHudMode();
            }
            valid = true;
        }

        return valid;
    }

    /**
     * Takes a row of the orientation dialog and converts it to an internal code: row 0 gives 1,
     * row 1 gives 2, row 2 gives 0 and row 3 stays 3. Any other row leaves lastOrientation as it
     * was. The code is applied without a toast and pinned by saving keep-last and the code. For
     * example row 2 sets code 0, which is requested as reverse landscape on a small screen.
     */
    public void setOrientationMode(int orientation) {
        switch (orientation) {
            case 0: lastOrientation = 1; break;
            case 1: lastOrientation = 2; break;
            case 2: lastOrientation = 0; break;
            case 3: lastOrientation = 3; break;
        }

        setScreenOrientation(lastOrientation, false);
        keepLastOrientation = true;
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("PREF_KEEP_LAST_ORIENTATION", keepLastOrientation);
            editor.putInt("PREF_LAST_ORIENTATION", lastOrientation);
            // The device orientation preference cannot store 0, because readOrientationPrefs
            // treats it as sensor mode. Internal 0 is therefore written as 3 and internal 3 as 4,
            // which readOrientationPrefs maps back to 0 and 3. Other codes are written unchanged.
            int orientationPref = lastOrientation == 0 ? 3 : lastOrientation == 3 ? 4 : lastOrientation;
            editor.putString("PREF_DEVICE_ORIENTATION", Integer.toString(orientationPref));
            editor.commit();
        }
    }

    /**
     * Stores HUD off, returns mainView to view mode 0, and reapplies the full-screen flags from
     * the preference fields. enableHudMode had forced the window flag on, so this restores the
     * user's setting. Button brightness follows the new mode.
     */
    public void enableHudModeOff() {
        hudMode = false;
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("PREF_IS_HUD_MODE", hudMode);
            editor.commit();
        }
        mainView.setViewMode(0);
        applyFullScreenFlags();
        ApiFeatures.getInstance().getAdapter().setButtonBrightness(this, hudMode);
    }

    /**
     * PREF_STARTUP_VIEW is a numeric string with default 0. Any nonzero value enters HUD mode,
     * while 0 leaves HUD only if it is on. A non-numeric stored value makes parseInt throw.
     */
    protected void applyStartupView() {
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        int startupView = (preferences != null) ? Integer.parseInt(preferences.getString("PREF_STARTUP_VIEW", "0")) : 0;
        if (startupView != 0) {
            enableHudMode();
        } else if (hudMode) {
            enableHudModeOff();
        }
    }

    /**
     * Opens the web view activity with request code 15, which onActivityResult does not handle.
     * Any launch failure only shows a short toast.
     */
    public void openWebView() {
        Intent intent = new Intent(this, WebViewActivity.class);
        try {
            startActivityForResult(intent, 15);
            ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        } catch (SecurityException exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        } catch (Exception exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Command 9 maps to dashboard mode 2, command 10 to mode 1, and any other command to 0. The
     * mode is stored as PREF_DASHBOARD_MODE, then the app launcher opens with request 11, whose
     * result closes the radial menu. For example command 10 stores 1.
     */
    public void applyHudCommand(int mode) {
        int dashboardMode = 0;
        switch (mode) {
            case 9:
                dashboardMode = 2;
                break;
            case 10:
                dashboardMode = 1;
                break;
        }

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PREF_DASHBOARD_MODE", dashboardMode);
            editor.commit();
        }

        Intent intent = new Intent(this, AppLauncherActivity.class);
        try {
            startActivityForResult(intent, 11);
            ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        } catch (SecurityException exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        } catch (Exception exc) {
            Toast.makeText(this, getResources().getString(ResourceIds.unable_to_launch_act), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls pauseAll on a connected service. Exceptions are swallowed, and nothing happens while
     * unbound.
     */
    public void refreshServiceData() {
        if (serviceBound && speedoService != null) {
            try {
                speedoService.pauseAll();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Calls resumeAll on a connected service, with the same guards as refreshServiceData.
     */
    public void pauseServiceData() {
        if (serviceBound && speedoService != null) {
            try {
                speedoService.resumeAll();
            } catch (Exception ignored) {}
        }
    }

    // hands the activity's tool views over to the bound service
    public void initServiceBindings() {
        // Holds the activity lock for the whole pass. It returns at once when the hand-over is
        // already complete or no service is connected.
        synchronized (this) {
            try {
                if (serviceReady || speedoService == null) return;
                // Each tool that still holds its view hands it to the service tool and drops its
                // own reference. A tool without a view marks the pass incomplete, so a later tick
                // retries and moves only what is left. The clock view is moved when present but
                // never holds back readiness.
                boolean allBound = true;
                // The address view takes part only when the process name matches
                // UtilityHelpers.appPackage; otherwise it is neither moved nor counted.
                if (UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage)) {
                    if (addressFinder.hasView()) {
                        speedoService.addressFinder.attachView(addressFinder.getView());
                        addressFinder.clearView();
                    } else {
                        allBound = false;
                    }
                }
                if (batteryMonitor.hasView()) {
                    // Battery and GPS views are made non-interactive before they are handed over.
                    ControlView batteryView = (ControlView) batteryMonitor.getView();
                    batteryView.setInteractive(false);
                    speedoService.batteryMonitor.attachView(batteryView);
                    batteryMonitor.clearView();
                } else {
                    allBound = false;
                }
                if (compassTool.hasView()) {
                    speedoService.compassTool.setView(compassTool.getView());
                    compassTool.releaseView();
                } else {
                    allBound = false;
                }
                if (gpsTool.hasView()) {
                    ControlView gpsView = (ControlView) gpsTool.getView();
                    gpsView.setInteractive(false);
                    speedoService.gpsTool.setView(gpsView);
                    gpsTool.clearView();
                } else {
                    allBound = false;
                }
                if (speedSensorTool.hasView()) {
                    ControlView sensorView = (ControlView) speedSensorTool.getView();
                    speedoService.speedTool.setView(sensorView);
                    speedSensorTool.clearView();
                    // Once the sensor view has moved, its action listener is the service's speed
                    // tool, so its actions reach the service rather than this activity.
                    sensorView.setOnActionListener(speedoService.speedTool);
                } else {
                    allBound = false;
                }
                if (speedLimitAlarm.hasView()) {
                    ControlView speedometerView = (ControlView) speedLimitAlarm.getView();
                    speedoService.speedLimitAlarm.attachView(speedometerView);
                    speedLimitAlarm.detachView();
                } else {
                    allBound = false;
                }
                if (clockTool.getView() != null) {
                    speedoService.motionTool.attachView(clockTool.getView());
                    clockTool.clearView();
                }

                // Trip views get this activity as their action listener, so selections on them
                // arrive in onAction. resetOverlay is only called when every earlier
                // hand-over in this pass also succeeded.
                if (tripTool.hasMainTripView()) {
                    // The trip tracker in the service takes this activity as its host, then each
                    // trip view in turn. Every local slot is nulled after its move, so the
                    // registry keeps no reference to a moved view.
                    tripTool.setHostActivity(null);
                    speedoService.tripTracker.setHostActivity(this);
                    speedoService.tripTracker.setMenuView1(tripTool.getMenuView1());
                    tripTool.setMenuView1(null);
                    speedoService.tripTracker.setSpeedView(tripTool.getSpeedView());
                    tripTool.setSpeedView(null);
                    speedoService.tripTracker.setMenuView2(tripTool.getMenuView2());
                    tripTool.setMenuView2(null);

                    ControlView todayView = tripTool.getTodayView();
                    todayView.setOnActionListener(this);
                    speedoService.tripTracker.setTodayView(todayView);
                    tripTool.setTodayView(null);

                    ControlView yesterdayView = tripTool.getYesterdayView();
                    yesterdayView.setOnActionListener(this);
                    speedoService.tripTracker.setYesterdayView(yesterdayView);
                    tripTool.setYesterdayView(null);

                    ControlView weekView = tripTool.getWeekView();
                    weekView.setOnActionListener(this);
                    speedoService.tripTracker.setWeekView(weekView);
                    tripTool.setWeekView(null);

                    ControlView monthView = tripTool.getMonthView();
                    monthView.setOnActionListener(this);
                    speedoService.tripTracker.setMonthView(monthView);
                    tripTool.setMonthView(null);

                    ControlView totalView = tripTool.getTotalView();
                    totalView.setOnActionListener(this);
                    speedoService.tripTracker.setTotalView(totalView);
                    tripTool.setTotalView(null);

                    ControlView mainTripView = (TripStatusView) tripTool.getMainTripView();
                    mainTripView.setOnActionListener(this);
                    speedoService.tripTracker.setMainTripView(mainTripView);
                    tripTool.setMainTripView(null);

                    if (allBound) speedoService.resetOverlay();
                } else {
                    allBound = false;
                }

                // serviceReady is replaced only after a complete pass. The first complete pass
                // also applies the startup view.
                if (allBound) {
                    serviceReady = allBound;
                    if (firstServiceConnect) {
                        firstServiceConnect = false;
                        applyStartupView();
                    }
                }
            } catch (Exception exc) {}
        }
    }

    /**
     * Stores HUD on and switches mainView to view mode 1. If no orientation has been applied yet,
     * it locks the screen to the listener's current orientation. It then sets button brightness
     * for HUD and forces the full-screen window flag whatever PREF_FULL_SCREEN says.
     */
    public void enableHudMode() {
        hudMode = true;
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("PREF_IS_HUD_MODE", hudMode);
            editor.commit();
        }

        mainView.setViewMode(1);

        if (!orientationApplied) {
            orientationApplied = true;
            setScreenOrientation(orientationListener.getOrientation(), false);
        }

        ApiFeatures.getInstance().getAdapter().setButtonBrightness(this, hudMode);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void releaseCarMode() {
        ApiFeatures.getInstance().getAdapter().exitCarMode(this);
        carModeActive = false;
    }

    /**
     * Requests the activity orientation for an internal code: 1 portrait, 0 reverse landscape, 3
     * reverse portrait, and anything else landscape. Both reverse codes become no-sensor on a
     * large screen. It then locks the listener to the matching rotation and saves the code.
     * currentOrientation is set first, so the menu and the orientation dialog reflect the
     * requested code even if the request throws.
     */
    protected void setScreenOrientation(int orientation, boolean showToast) {
        currentOrientation = orientation;
        String message = "";
        try {
            if (orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                message = getResources().getString(ResourceIds.set_portrait);
            } else if (orientation == 0) {
                if (largeScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                message = getResources().getString(ResourceIds.set_landscape);
            } else if (orientation == 3) {
                if (largeScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                message = getResources().getString(ResourceIds.set_portrait);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                message = getResources().getString(ResourceIds.set_landscape);
            }
        } catch (IllegalStateException exc) {
            Log.e(TAG, "can't change orientation: " + exc.getMessage());
            message = "";
            showToast = false;
        }
        // Marked applied even after an IllegalStateException. This stops sensor-driven requests in
        // onOrientation and the countdown in onRefreshTimer, and the listener lock and saved code
        // still go ahead.
        orientationApplied = true;

        if (showToast) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        orientationListener.setMode(3);
        orientationListener.setLockedRotation(toActivityOrientation(orientation));

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PREF_LAST_ORIENTATION", orientation);
            editor.commit();
        }
    }

    protected void acquireCarMode() {
        ApiFeatures.getInstance().getAdapter().enterCarMode(this);
        carModeActive = true;
    }

    /**
     * Writes 100 for true and 0 for false to the global PREF_PARKING_STORED. hasParkingStored
     * tests for exactly 100.
     */
    protected void storeParkingState(boolean state) {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (state) {
                editor.putInt("PREF_PARKING_STORED", 100);
            } else {
                editor.putInt("PREF_PARKING_STORED", 0);
            }
            editor.commit();
        }
    }

    /**
     * Does nothing at API 21 or lower. The first call marks checking as started, sets
     * PREF_IN_PREFERENCE_LOOP (onResume clears it) and asks the checker to refresh. Later calls
     * only ask it to recheck.
     */
    protected void checkPermissions() {
        // no permission checking for old APIs
        if (Build.VERSION.SDK_INT <= 21) return;
        if (!permissionsChecking) {
            Log.i(TAG, "Start permissions checking");
            permissionsChecking = true;
            // set flag to avoid loop
            SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("PREF_IN_PREFERENCE_LOOP", true);
                    editor.commit();
                }
            }
            permissionChecker.refreshPermissions();
        } else {
            permissionChecker.recheckPermissions();
        }
    }

    /**
     * FirstRun from the global preferences decides first run, but any stored nonzero version code
     * forces it to false. On first run it creates DEVICE_ID and clears FirstRun; otherwise it
     * creates DEVICE_ID only when missing. It then reads car mode and the device-orientation code
     * from the current profile. On first run it seeds units and the clock format from the SIM
     * country, and it always applies the audio options at the end.
     */
    protected void initFirstRunSettings() {

        SharedPreferences localPrefs = ProfileManager.getGlobalSharedPreferences(this);
        if (localPrefs != null) {
            firstRun = localPrefs.getBoolean("FirstRun", true);
            int versionStore = localPrefs.getInt("PREF_VERSION_CODE", 0);
            if (versionStore != 0) firstRun = false;
            if (firstRun) {
                SharedPreferences.Editor editor = localPrefs.edit();
                if (editor != null) {
                    editor.putString("DEVICE_ID", AppStateId.createSessionId());
                    editor.putBoolean("FirstRun", false);
                    editor.commit();
                }
            } else {
                // check that id is present
                String id = localPrefs.getString("DEVICE_ID", "");
                if (id.length() == 0) {
                    SharedPreferences.Editor editor = localPrefs.edit();
                    if (editor != null) {
                        editor.putString("DEVICE_ID", AppStateId.createSessionId());
                        editor.commit();
                    }
                }
            }
        }

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            carMode = preferences.getBoolean("PREF_FORCED_CARMODE", false);
            String devOrient = preferences.getString("PREF_DEVICE_ORIENTATION", "-1");
            // Default -1 means no device orientation was chosen. A non-numeric stored string makes
            // parseInt throw.
            deviceOrientation = Integer.parseInt(devOrient);

            if (firstRun) {
                String country = UtilityHelpers.getSimCountry(this);
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // imperial units when the country is unknown, US or UK
                    if (country.length() == 0 || country.equalsIgnoreCase("us") || country.equalsIgnoreCase("gb")) {
                        editor.putString("PREF_SPEED_UNITS", "1");
                        editor.putString("PREF_DISTANCE_UNITS", "1");
                        editor.putBoolean("PREF_24_CLOCK", false);
                    } else {
                        // A known country other than US or UK gets metric defaults. Only this
                        // branch also sets Celsius and the elevation units; the imperial branch
                        // leaves those keys unwritten.
                        editor.putString("PREF_SPEED_UNITS", "0");
                        editor.putString("PREF_DISTANCE_UNITS", "0");
                        editor.putBoolean("PREF_24_CLOCK", true);
                        editor.putBoolean("PREF_TEMP_CELSIUS", true);
                        editor.putString("PREF_ELEVATION_UNITS", "0");
                    }
                    editor.commit();
                }

                if (localPrefs != null) {
                    SharedPreferences.Editor editorLocal = preferences.edit();
                    if (editorLocal != null) {
                        // set default system bar color
                        boolean bColor = sdkVersion > 9 ? false : true;
                        // Written to the current profile: true only when sdkVersion is 9 or lower.
                        editorLocal.putBoolean("PREF_STATBAR_COLOR", bColor);
                        editorLocal.commit();
                    }
                }
            }
            setupMainViewPreferences(preferences);
        }
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  refreshSensorTool
    //
    //------------------------------------------------------------------------------------------------------------
    public void refreshSensorTool() {
        // Shows the drawer workspace. It is called at the start of each onResume that is not
        // finishing.
        drawerWorkspace.show();
    }

    /**
     * Opens the system activity picker over launcher activities with request 14. An indeterminate
     * progress dialog that cannot be cancelled stays up until the result arrives, and the chosen
     * app is then added to the apps drawer list.
     */
    public void pickAppLauncher() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(ResourceIds.title_select_application));
        Resources res = getResources();
        progressDialog = ProgressDialog.show(this, res.getString(ResourceIds.progress_dlg_working),
                res.getString(ResourceIds.progress_dlg_collect_data), true, false);
        startActivityGuarded(pickIntent, 14);
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  resolveAppInfo
    //
    //------------------------------------------------------------------------------------------------------------
    public ShortcutCell resolveAppInfo(Intent appIntent) {
        // Turns a picked intent into a shortcut cell. It returns null for a null intent, for an
        // intent without an explicit component, or for one that resolves to no default activity.
        // The icon comes from appLauncherCache, looked up by component.
        ShortcutCell cell = null;
        if (appIntent == null) return null;

        ComponentName appComponent = appIntent.getComponent();
        if (appComponent == null) return null;

        PackageManager packageManager = getPackageManager();

        ResolveInfo info = packageManager.resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Bitmap icon = null;
        if (info != null) {
            icon = appLauncherCache.getIcon(appComponent, info);
        }
        if (info != null) {
            cell = new ShortcutCell(packageManager, info, icon, appIntent);
        }

        return cell;
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  createMainView
    //
    //------------------------------------------------------------------------------------------------------------
    protected DashboardView createMainView(Activity activity) {
        // Factory hook so a subclass can supply another dashboard view. setupMainView calls it
        // once.
        return new DashboardView(activity);
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  showInfoDialog
    //
    //------------------------------------------------------------------------------------------------------------
    public void showInfoDialog() {
        // Dialog 1 is the About box built by createInfoDialog.
        showDialog(1);
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  setupMainView
    //
    //------------------------------------------------------------------------------------------------------------
    protected void setupMainView() {
        // Builds the view tree once. The dashboard goes inside the drawer workspace, the workspace
        // becomes the content view, and the dashboard is registered for the context menu. Later
        // calls do nothing while mainView is set.
        if (mainView == null) {
            mainView = createMainView(this);
            drawerWorkspace = new SpeedometerDrawerWorkspace(this);
            drawerWorkspace.setMainView(mainView);
            setContentView(drawerWorkspace);
            registerForContextMenu(mainView);
        }
    }

    /**
     * Same as pickAppLauncher but with request 16, so the chosen app goes to the media list and
     * the favorite apps.
     */
    public void pickMediaPlayer() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(ResourceIds.title_select_mediaplayer));
        Resources res = getResources();
        progressDialog = ProgressDialog.show(this, res.getString(ResourceIds.progress_dlg_working),
                res.getString(ResourceIds.progress_dlg_collect_data), true, false);
        startActivityGuarded(pickIntent, 16);
    }

    /**
     * Restarts location at once when connected; otherwise it leaves serviceBindPending for
     * onServiceConnected.
     */
    @Override
    public void onPermissionsReady() {
        if (speedoService != null) {
            speedoService.restartLocation();
        } else {
            serviceBindPending = true;
        }
    }

    /**
     * Starts the intent for a result. A missing or forbidden target becomes a short toast, and the
     * SecurityException case is also logged.
     */
    void startActivityGuarded(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, ResourceIds.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, ResourceIds.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }


    //----------------------------------------------------------------------------------------------------------------
    //
    // Handles Refresh Timer
    //
    //----------------------------------------------------------------------------------------------------------------
    protected void onRefreshTimer() {

        // onStartup hook may be called here
        if (firstRun) {
            // Cleared before the hook runs, so the hook runs at most once per instance.
            firstRun = false;
            onStartupHook();
        }

        // Each tick retries the hand-over until it completes, which covers tools whose views were
        // not ready when the service connected.
        synchronized (serviceReady) {
            if (!serviceReady) initServiceBindings();
        }
        // Counts as moving when the status reports nonzero accuracy, or the GPS tool has a recent
        // signal or is usable. The clock tracks movement only while the status is also active.
        boolean isMoving = gpsStatus.accuracy != 0 || gpsTool.signalRecent || gpsTool.usable;
        clockTool.setMoving(isMoving && gpsStatus.active);
        if (clockTool.enabled) clockTool.invalidateView();
        if (addressFinder.enabled) addressFinder.onReset();
        if (compassTool.enabled) compassTool.tick();

        // Tool menus are refreshed only above sdkVersion 13.
        if (sdkVersion > 13) {
            mainView.refreshToolMenus();
        }

        // Attempted once per instance, when a network is first seen. The static assistanceLoaded
        // flag still skips the request if any instance already loaded assistance.
        if (!assistanceRequested) {
            if (UtilityHelpers.isNetworkAvailable(this)) {
                assistanceRequested = true;
                loadGpsAssistanceIfNeeded();
            }
        }

        // The countdown runs while fixOrientation is on and nothing is applied. Ticks are counted
        // from 1; ticks 16 to 29 do nothing. From tick 30, about 30 seconds at one tick per
        // second, the listener's orientation is applied with a toast. That sets orientationApplied
        // and ends the countdown.
        if (!orientationApplied) {
            if (fixOrientation) {
                // try forced screen orientation
                carModeTicks++;
                if (carModeTicks > 15) {
                    if (carModeTicks >= 30) {
                        if (fixOrientation) {
                            setScreenOrientation(orientationListener.getOrientation(), true);
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    //
    //  Sends support mail
    //
    //----------------------------------------------------------------------------------------------------------------
    public void sendSupportMail() {
        // Composes an email to the support address. The subject names the pro or the free edition
        // according to the process name. If no activity can take it, a toast is shown instead.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("text/plain");
        if (UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ulysse Speedometer Pro support");
        } else {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ulysse Speedometer support");
        }
        sendIntent.setData(Uri.parse("mailto:support@mail.example"));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, ResourceIds.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, ResourceIds.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Launcher does not have the permission to launch " + sendIntent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    /**
     * Turns Bluetooth off only when PREF_BT_DEACTIVATE is set and startBluetoothCheck has created
     * a manager.
     */
    protected void releaseBluetooth() {
        synchronized(this) {
            if (bluetoothManager != null) {
                SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
                if (preferences != null) {
                    boolean btDeactivate = preferences.getBoolean("PREF_BT_DEACTIVATE", false);
                    if (btDeactivate) {
                        bluetoothManager.disable();
                    }
                }
            }
        }
    }

    /** Handles open help topics intent. */
    public void openHelp() {
        // Sends the app title and fourteen topic strings, topic_0 being the edition's what's-new
        // text, to the help activity under request 10. When it returns, preferences are reloaded.
        Intent intent = new Intent(this, HelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", AppHelper.getAppTitle(getApplicationContext()));
        boolean pro = UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage);
        if (pro) {
            bundle.putString("topic_0", getString(ResourceIds.whats_new_dialog_msg_pro));
        } else {
            bundle.putString("topic_0", getString(ResourceIds.whats_new_dialog_msg));
        }
        bundle.putString("topic_1", getString(ResourceIds.help_preamble));
        bundle.putString("topic_2", getString(ResourceIds.help_speedometer));
        bundle.putString("topic_3", getString(ResourceIds.help_mft));
        bundle.putString("topic_4", getString(ResourceIds.help_gps));
        bundle.putString("topic_5", getString(ResourceIds.help_trip_computer));
        bundle.putString("topic_6", getString(ResourceIds.help_battery));
        bundle.putString("topic_7", getString(ResourceIds.help_limits));
        bundle.putString("topic_8", getString(ResourceIds.help_hud));
        bundle.putString("topic_9", getString(ResourceIds.help_overlays));
        bundle.putString("topic_10", getString(ResourceIds.help_address));
        bundle.putString("topic_11", getString(ResourceIds.help_music));
        bundle.putString("topic_12", getString(ResourceIds.help_tracks));
        bundle.putString("topic_13", getString(ResourceIds.help_screenshot));

        bundle.putInt("topics", 13);
        intent.putExtras(bundle);
        startActivityForResult(intent, 10);
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
    }

    /**
     * Clears the parking flag, then exits. stopService also asks the service to finish and unbinds
     * it.
     */
    public void finishWithoutBackground(boolean stopService) {
        storeParkingState(false);
        exitApp(stopService);
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  openMetersList
    //
    //---------------------------------------------------------------------------------------------------------
    protected void openMetersList() {
        // Request 10 reloads theme and preferences when the meter list closes.
        Intent intent = new Intent(this, TripMeterActivityPro.class);
        startActivityForResult(intent, 10);
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  finishToCarMode
    //
    //---------------------------------------------------------------------------------------------------------
    public void finishToCarMode(boolean stopService) {
        // Same exit as finishWithoutBackground, but first marks parking as stored (value 100).
        storeParkingState(true);
        exitApp(stopService);
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  openMeters
    //
    //---------------------------------------------------------------------------------------------------------
    public void openMeters() {
        openMetersList();
    }


    /**
     * Called when an action is performed on the given ControlView. A selection
     * (action 2) stores the selected trip meter.
     *
     * @param view
     *            the calling view.
     * @param action
     *            the action code.
     * @param mode
     *            for some actions the view can be in different modes. This code
     *            is presenting this mode.
     * @param x
     *            the X location of this event's current position.
     * @param y
     *            the Y location of this event's current position.
     * @return false
     */
    @Override
    public boolean onAction(ControlView view, int action, int mode, int x, int y) {
        if (action == 2) {
            SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(appContext);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("PREF_SELECTED_TRIP_METER", mode);
                    editor.commit();
                }
            }
        }
        // Controls are refreshed after every action, not only after selections.
        refreshControls();
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------
    //
    //  get clicks for various controls
    //
    //----------------------------------------------------------------------------------------------------------------

    /** called when should be refreshed controls state like view modes */
    @Override
    public void refreshControls() {
        // overriden in appropriate classes
    }

    //----------------------------------------------------------------------------------------------------------------
    //
    //  open Google Play page
    //
    //----------------------------------------------------------------------------------------------------------------
    public void openStorePage() {
        // Tries the store app URI first and falls back to the web page when no activity handles
        // it.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valnozo.speedometerpro")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.valnozo.speedometerpro")));
        }
    }

    /**
     * Called on address lookup result
     *
     * @param task
     *            the lookup task.
     * @param requestType
     *            the type of request as assigned by caller.
     * @param resultCode
     *            the result code as returned by the lookup task.
     * @param attemptCount
     *            the number of lookup attempts the task made
     * @param addresses
     *            the resulting {@link List} of {@link Address} objects,
     *            describing the location
     * @param errorMsg
     *            the location description or a complete error message
     */
    @Override
    public void onAddressResult(AddressLookupTask task, int requestType, int resultCode, int attemptCount,
            List<Address> addresses, String errorMsg) {
        // The result of request type 100, issued in onCreate, is not used.
    }

    /**
     * When the version passed in is below 32 it resets PREF_STATBAR_COLOR, true only below
     * sdkVersion 9. It writes PREF_SHOW_SPEED_OVERLAY back with its current value, false when
     * absent, so the key exists afterwards. Then it shows dialog 2.
     */
    protected void showWhatsNewIfUpdated(final int versionCode) {
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (versionCode < 32) {
                editor.putBoolean("PREF_STATBAR_COLOR", (sdkVersion < 9) ? true : false);
            }
            boolean showSpeedOverlay = preferences.getBoolean("PREF_SHOW_SPEED_OVERLAY", false);
            editor.putBoolean("PREF_SHOW_SPEED_OVERLAY", showSpeedOverlay);
            editor.commit();
        }
        showDialog(2);
    }

    /**
     * Request 10, so preferences are reloaded when the screenshot list closes.
     */
    public void openShotsList() {
        final Intent intent = new Intent(this, ShotsListActivity.class);
        startActivityForResult(intent, 10);
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
    }

    /**
     * Request 10: on return, onActivityResult reloads theme and preferences, resets panels and
     * pushes the settings to the service.
     */
    protected void openSettings() {
        startActivityForResult(new Intent(this, AppPreferencesActivity.class), 10);
    }

    public void openSettingsAlias() {
        openSettings();
    }

    /**
     * Sensor callback from the orientation listener, which onCreate registers only for device
     * orientations 5 and 6. It follows the device only until an orientation has been applied, then
     * ignores calls. The code mapping matches setScreenOrientation, without a toast, a listener
     * lock or saving.
     */
    @Override
    public void onOrientation(int screenOrientation) {
        if (!orientationApplied) {
            try {
                if (screenOrientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (screenOrientation == 0) {
                    if (largeScreen) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else if (screenOrientation == 3) {
                    if (largeScreen) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } catch (IllegalStateException exc) {
                Log.e(TAG, "can't change orientation: " + exc.getMessage());
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    //
    //  open Tracks activity
    //
    //----------------------------------------------------------------------------------------------------------------
    protected void openTracks() {
        // Request 10, so settings are reloaded when the tracks screen closes.
        Intent intent = new Intent(this, TracksTripsStatsActivity.class);
        startActivityForResult(intent, 10);
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
    }

    public void openTracksAlias() {
        openTracks();
    }

    /**
     * Creates the Bluetooth manager on first use. When PREF_BT_ACTIVATE is set, it starts a thread
     * that enables the default adapter directly, or, with no default adapter, waits three seconds
     * and has the manager request enabling with request code 13. The thread does nothing if the
     * activity is paused, and bluetoothStarting lets only the first thread proceed.
     */
    protected void startBluetoothCheck() {
        synchronized(this) {
            SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
            if (preferences != null) {
                final boolean btActivate = preferences.getBoolean("PREF_BT_ACTIVATE", false);
                if (bluetoothManager == null) bluetoothManager = BluetoothManager.getInstance(this);
                if (bluetoothManager != null) {
                    bluetoothManager.isEnabled();
                    if (btActivate) {
                        final SpeedometerBaseActivity activity = this;
                        Thread starterThread = new Thread(new Runnable() {
                            public void run() {
                                // Here this is the Runnable, not the activity. The lock is held so
                                // that wait may be called, and wait releases it while it waits.
                                synchronized (this) {
                                    try {
                                        if (!activityPaused.get()) {
                                            if (!bluetoothStarting.getAndSet(true)) {
                                                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                                                if (defaultAdapter != null) {
                                                    defaultAdapter.enable();
                                                } else {
                                                    wait(3000L);
                                                    bluetoothManager.requestEnable(activity, 13);
                                                }
                                            }
                                        }
                                    } catch (InterruptedException e) {

                                    }
                                }
                            }
                        });
                        starterThread.start();
                    }
                }
            }
        }
    }

    /**
     * Maps the device-orientation preference onto lastOrientation and keepLastOrientation. Values
     * 1 and 2 map to themselves, 3 to internal 0 and 4 to internal 3, each setting keep-last.
     * Values 0, 5 and 6 clear keep-last and leave lastOrientation alone, and other values set
     * keep-last without changing it. If the key holds a non-string value, the cast fails, the key
     * is removed and -1 applies.
     */
    protected void readOrientationPrefs(SharedPreferences preferences) {
        int deviceOrientation = -1;
        try {
            String deviceOrientationS = preferences.getString("PREF_DEVICE_ORIENTATION", "-1");
            deviceOrientation = Integer.parseInt(deviceOrientationS);
        } catch (ClassCastException exc) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("PREF_DEVICE_ORIENTATION");
            editor.commit();
        }
        if (deviceOrientation != -1) {
            keepLastOrientation = true;

            // convert to Ulysse Speedo internal values
            switch (deviceOrientation) {
                case 0:
                case 5:
                case 6:
                    keepLastOrientation = false;
                    break;
                case 1: lastOrientation = 1; break;
                case 2: lastOrientation = 2; break;
                case 3: lastOrientation = 0; break;
                case 4: lastOrientation = 3; break;
                default: break;
            }
        }
    }

    /**
     * Flags 0 means no BIND_AUTO_CREATE, so the connection only comes once the service has been
     * started, which onCreate does. serviceBound records whether the bind request was accepted.
     */
    protected void bindSpeedoService() {
        serviceBound = bindService(new Intent(this, UlysseSpeedoService.class), serviceConnection, 0);
    }

    /**
     * Request 10 covers help, settings, meters, shots and tracks: it reloads theme and
     * preferences, resets panels and refreshes the service. 11 closes the radial menu. 14 and 16
     * add the picked app to the drawer or media list, and only when the list reports a change do
     * they save it and show the app. 2200 and 2201 go to the permission checker. Separately,
     * result code 100 from any request refreshes the controls.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        switch (req) {
            case 10:
                loadConfigPreferences();
                loadPreferences();
                if (mainView != null) mainView.resetPanels();
                requestServiceRefresh();
                break;
            case 11:
                if (mainView != null) mainView.hideRadialMenu();
                break;
            case 14:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (data != null) {
                    ShortcutCell cell = resolveAppInfo(data);
                    if (cell != null) {
                        if (appsDrawerLauncher.updateApp(cell, -1L)) {
                            appsDrawerLauncher.saveCache();
                            mainView.addRecentApp(cell);
                        }
                    }
                }
                break;
            case 16:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (data != null) {
                    ShortcutCell cell = resolveAppInfo(data);
                    if (cell != null) {
                        if (mediaAppsLauncher.updateApp(cell, -1L)) {
                            mediaAppsLauncher.saveCache();
                            mainView.addFavoriteApp(cell);
                        }
                    }
                }
                break;
            case 2200:
            case 2201:
                permissionChecker.onActivityResult(req, res, data);
                break;
        }
        if (res == 100) {
            refreshControls();
        }
    }

    /**
     * Logs every configuration change. mainView is relaid out only when the orientation differs
     * from the last one seen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged:" + orientationName(newConfig.orientation));
        // Checks the orientation of the screen
        if (newConfig.orientation != lastConfigOrientation) {
            Log.d(TAG, "Orientation changed to:" + orientationName(newConfig.orientation));
            if (mainView != null) {
                mainView.requestLayout();
            }
            lastConfigOrientation = newConfig.orientation;
        }
    }

    /** called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps depend on each other: preferences and first-run state come before the permission
        // checker and car mode, and tools are created before setupMainView and the orientation
        // listener. The receivers are registered at the start and the end.
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // An exit intent that launches a new instance stores the parking state and closes at once,
        // skipping all setup. ThemeConfig.debug is set first so the pause and resume that follow
        // skip their work.
        if (isExitIntent(intent)) {
            ThemeConfig.debug = true;
            if (isBluetoothStartIntent(intent)) {
                finishToCarMode(false);
            } else {
                finishWithoutBackground(false);
            }
            return;
        }

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Every normal start clears PREF_IN_APPSETUP_MODE.
                editor.putBoolean("PREF_IN_APPSETUP_MODE", false);
                editor.commit();
            }
        }

        // A Bluetooth-triggered start that is not an exit clears the parking flag.
        if (isBluetoothStartIntent(intent)) {
            storeParkingState(false);
        }

        // Cleared so onPause and onResume do their normal work; exitApp sets it again.
        ThemeConfig.debug = false;

        // From API 33 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(controlReceiver, new IntentFilter("com.valnozo.speedometer.action.ACTION_CONTROL"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, new IntentFilter("com.valnozo.speedometer.action.ACTION_CONTROL"));
        }

        Announcer.getInstance(getApplicationContext());

        ProfileManager.init(this);

        initFirstRunSettings();

        restoreContextClassLoader();

        // The service is started explicitly, with the SPEEDO_START extra, because
        // bindSpeedoService does not create it. From API 26 it has to be started as a foreground
        // service.
        Intent serviceIntent = new Intent(this, UlysseSpeedoService.class);
        serviceIntent.putExtra("com.valnozo.speedo.SPEEDO_START", 1);

        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }


        instanceCount++;

        UtilityHelpers.detectTablet(this);

        appContext = this;

        deviceId = AppStateId.getAppState(this);
        String[] split = AppStateId.splitState(deviceId);
        // split.length - 1 == 4 means exactly five parts, which become the UlysseId fields in
        // order.
        if (split.length - 1 == 4) {
            UlysseId selection = new UlysseId(
                split[0],
                split[1],
                split[2],
                split[3],
                split[4]);
            userProfile = selection;
        }

        setupPermissionChecker();

        loadGpsAssistance();

        // check startup mode
        if (carMode && !ApiFeatures.getInstance().getAdapter().isCarMode(this)) {
            // Enters car mode only when the forced-car-mode preference is on and the system is not
            // already in car mode.
            acquireCarMode();
        } else {
            if (intent.getIntExtra("com.valnozo.dockon_car_mode#", 0) != 0) {
            }
        }

        // supportRequestWindowFeature has to run before the content view is set, which happens later in
        // setupMainView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Because initFirstRunSettings already read PREF_FORCED_CARMODE, carMode normally does not
        // change here and car mode is not toggled again. This call sets full screen, navigation
        // bar and orientation fields before the window is configured.
        loadPreferences();


        // Only below sdkVersion 9 are both reverse orientations replaced by no-sensor.
        if (sdkVersion < 9) {
            largeScreen = true;
        }

        // keep the screen on
        Window wnd = getWindow();
        // Keeps the screen on while the activity is shown. ScreenStateReceiver later clears or
        // restores the flag with the screen state.
        wnd.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gpsStatus = new CoreState(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if ( (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) ) {
            Log.d(TAG, "LOCATION IS NOT GRANTED on create");
        } else {
            Log.d(TAG, "LOCATION IS GRANTED on create");
        }

        lastLocation = null;
        try {
            // Returns null when there is no last location. A missing location permission throws
            // SecurityException, which is ignored.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ignored) {}

        // Uses only the network provider's last fix; a missing permission or fix skips the lookup.
        if (lastLocation != null) {
            if (addressLookup == null) addressLookup = new AddressLookupTask();
            addressLookup.context = this;
            addressLookup.execute(new LookupRequest(lastLocation, 100, this));
        }

        // All tools are created before any is initialised, then initialised in the same order. The
        // refresh timer, the service hand-over and onResume use them without null checks.
        speedSensorTool = new RacingTool(this);
        gpsTool = new GPSTool(this);
        tripTool = new ToolRegistry(this);
        speedLimitAlarm = new SpeedLimitAlarm(this);
        clockTool = new MoveTimeTracker(this);
        addressFinder = new AddressFinder(this);
        compassTool = new CompassTool(this);
        batteryMonitor = new BatteryMonitor(this);

        speedSensorTool.init();
        gpsTool.init();
        tripTool.init();
        speedLimitAlarm.init();
        clockTool.init();
        addressFinder.init();
        compassTool.init();
        batteryMonitor.init();

        wnd.setFormat(PixelFormat.RGBA_8888);
        wnd.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // Both app lists share one icon cache, and each has its own list file and cache file.
        appLauncherCache = new AppIconCache(this);
        // detect launchable apps
        appsDrawerLauncher = new AppInfoCache(this, appLauncherCache, getPackageManager(), "speed_apps.xml", "speed_apps_cache.xml");
        mediaAppsLauncher =  new AppInfoCache(this, appLauncherCache, getPackageManager(), "media_apps.xml", "media_apps_cache.xml");

        setupMainView();

        // Created after setupMainView, so the orientation tracking set up below does not run
        // before the view tree exists.
        orientationListener = new OrientationProcessor(this);
        if (orientationListener != null) {
            // configure orientation tracking from the device orientation preference
            switch (deviceOrientation) {
                // Device orientation 0 turns tracking off with mode 0. 5 and 6 follow the sensor
                // in modes 2 and 1 with this activity as listener. Any other value locks with mode
                // 3 to the rotation for codes 1 to 4; -1 and unknown codes lock without choosing a
                // rotation.
                case 0:
                    orientationListener.setMode(0);
                    orientationListener.removeListener(this);
                    break;
                case 5:
                    orientationListener.setMode(2);
                    orientationListener.addListener(this);
                    break;
                case 6:
                    orientationListener.setMode(1);
                    orientationListener.addListener(this);
                    break;
                default:
                    orientationListener.setMode(3);
                    orientationListener.removeListener(this);
                    switch (deviceOrientation) {
                        case 1:
                            orientationListener.setLockedRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case 2:
                            orientationListener.setLockedRotation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case 3:
                            orientationListener.setLockedRotation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        case 4:
                            orientationListener.setLockedRotation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                    }
                    break;
            }
        }

        // Hardware volume keys control the alarm stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Ids: 1 About, 2 what's new after an update, 3 share provider, 5 unlicensed, 6 what's-new
     * list, 7 orientation, 8 EULA, 9 burn-in, 10 privacy policy. Any other id gives null. The
     * framework calls this once per id and reuses the dialog on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return createInfoDialog();
            case 2:
                return createWhatsNewProDialog();
            case 3:
                return createProviderDialog();
            case 5:
                return createUnlicensedDialog();
            case 6:
                return createWhatsNewDialog();
            case 7:
                return createOrientationDialog();
            case 8:
                return createEulaDialog();
            case 9:
                return createBurnInDialog();
            case 10:
                return createPrivacyPolicyDialog();
            default:
                return null;
        }
    }

    /**
     * Unregisters the control receiver, which may already be gone through exitApp. It then
     * detaches every tool view, recycles the dashboard views, shuts down the announcer and
     * unregisters the screen receiver, all before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(controlReceiver);
        } catch (IllegalArgumentException exc) {}

        // destroy all views
        if (addressFinder != null) addressFinder.attachView(null);
        if (batteryMonitor != null) batteryMonitor.attachView(null);
        if (compassTool != null) compassTool.setView(null);
        if (gpsTool != null) gpsTool.setView(null);
        if (speedSensorTool != null) speedSensorTool.setView(null);
        if (speedLimitAlarm != null) speedLimitAlarm.attachView(null);
        if (tripTool != null) {
            tripTool.setMenuView1(null);
            tripTool.setSpeedView(null);
            tripTool.setMenuView2(null);
            tripTool.setTodayView(null);
            tripTool.setYesterdayView(null);
            tripTool.setWeekView(null);
            tripTool.setMonthView(null);
            tripTool.setTotalView(null);
            tripTool.setMainTripView(null);
            tripTool.setCustom1View(null);
            tripTool.setCustom2View(null);
            tripTool.setCustom3View(null);
        }
        if (mainView != null) {
            mainView.recycleViews();
        }

        Announcer announcer = Announcer.getInstance(getApplicationContext());
        if (announcer != null) announcer.shutdown();

        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        }
        catch (Exception ignored) {}

        super.onDestroy();
    }

    /**
     * Screenshot request from the event bus; only index 0 is handled here. It captures mainView
     * and names the file after the default track file name, or after the event's timestamp when
     * there is none. The bitmap is saved as JPEG at quality 40. The bus subscription exists only
     * between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IndexedTime value) {
        if (value.index != 0) return;
        if (mainView != null) {
            Bitmap bitmap = ScreenshotUtils.captureView(mainView, null);
            String filename = TrackStore.getDefaultFilename();
            if (filename == null) {
                filename = ScreenshotUtils.formatTimestamp(value.timeMillis);
            }
            FileUtils.saveBitmap(bitmap, filename, Bitmap.CompressFormat.JPEG, 40);
        }
    }

    /**
     * Back without repeat closes the first open item in this order: left panel, right panel, speed
     * panel, radial menu, context menu. Failing that, it leaves HUD mode. Each of these consumes
     * the key. Only otherwise does it fall through to default handling, after releasing car mode
     * if background running is off and this activity entered car mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (mainView.leftPanelShown) {
                mainView.hideLeftPanel();
                return true;
            }

            if (mainView.rightPanelShown) {
                mainView.hideRightPanel();
                return true;
            }

            if (mainView.speedPanelShown) {
                mainView.hideSpeedPanel();
                return true;
            }

            if (mainView.radialMenuOpen) {
                mainView.hideRadialMenu();
                return true;
            }

            if (mainView.contextMenuShown) {
                mainView.hideContextMenu();
                return true;
            }

            if (mainView.getViewMode() == 1) {
                enableHudModeOff();
                return true;
            }

            if (!allowBackground && carModeActive) {
                releaseCarMode();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Releasing the menu key positions the speed panel and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // create and show the speed panel
            mainView.positionSpeedPanel();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * An exit intent sent to the running instance closes it as in onCreate, without stopping the
     * service.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isExitIntent(intent)) {
            if (isBluetoothStartIntent(intent)) {
                finishToCarMode(false);
            } else {
                finishWithoutBackground(false);
            }
        }
    }

    /**
     * Every pause marks the activity paused, leaves the event bus and stops the timer. The
     * remaining cleanup runs only when the static isPaused flag shows a resumed instance.
     */
    @Override
    protected void onPause() {
        // Skipped while finishing or while the exit flag is set.
        if (!isFinishing() && !ThemeConfig.debug) {
            AppHelper.setAppActive(this, false);
        }
        activityPaused.set(true);
        EventBus.getDefault().unregister(this);

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        super.onPause();

        if (isPaused) return;

        isPaused = true;
        onPauseCleanup();
    }

    /**
     * The orientation item is shown only after an orientation was applied. Its title follows
     * currentOrientation: 2 gives landscape right (portrait below sdkVersion 9), 1 landscape left,
     * 0 portrait, and 3 keeps the current title. The HUD item names the mode to switch to, and the
     * purchase item is hidden in the pro process.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem oItem = menu.findItem(ViewIds.orient);
        if (oItem != null) {
            if (orientationApplied) {
                oItem.setEnabled(true);
                oItem.setVisible(true);
                switch (currentOrientation) {
                case 2:
                    if (sdkVersion < 9) {
                        oItem.setTitle(ResourceIds.menu_portrait);
                    } else {
                        oItem.setTitle(ResourceIds.menu_landscape_right);
                    }
                    break;
                case 1:
                    oItem.setTitle(ResourceIds.menu_landscape_left);
                    break;
                case 0:
                    oItem.setTitle(ResourceIds.menu_portrait);
                    break;
                }
            } else {
                oItem.setEnabled(false);
                oItem.setVisible(false);
            }
        }

        MenuItem hItem = menu.findItem(ViewIds.hud);
        if (hItem != null) {
            if (mainView.getViewMode() == 1) {
                hItem.setTitle(ResourceIds.menu_dashboard);
            } else {
                hItem.setTitle(ResourceIds.menu_hud);
            }
        }

        MenuItem item = menu.findItem(ViewIds.purchase);
        if (item != null) {
            boolean pro = UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage);
            item.setVisible(!pro);
        }
        return true;
    }

    /**
     * Forwards the result to the checker. Then, whenever fine location is among the requested
     * permissions, location is restarted on the service or marked pending until it connects,
     * whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionChecker.onPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (speedoService != null) {
                    speedoService.restartLocation();
                } else {
                    serviceBindPending = true;
                }
            }
        }
    }

    /**
     * Order: clear the paused flag and the preference-loop marker, then return early while
     * finishing or exiting. Otherwise it binds, starts the timer, checks the version, and chooses
     * among EULA, what's new and the permission check. Then it reattaches GPS listeners, applies
     * orientation, starts Bluetooth, and restores HUD, the unlicensed dialog and the parking
     * point.
     */
    @Override
    protected void onResume() {
        activityPaused.set(false);
        super.onResume();

        // reset flag to avoid loop
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Cleared here so the marker set by checkPermissions lasts only until the activity
                // comes back.
                editor.putBoolean("PREF_IN_PREFERENCE_LOOP", false);
                editor.commit();
            }
        }

        if (isFinishing() || ThemeConfig.debug) {
            return;
        }

        refreshSensorTool();

        isPaused = false;
        boolean recentlyInstalled = true;
        AppHelper.setAppActive(this, true);
        EventBus.getDefault().register(this);

        lastConfigOrientation = ApiFeatures.getInstance().getAdapter().getDisplayRotation(this);

        // bindService connects asynchronously and onPauseCleanup nulled speedoService, so the
        // block below usually finds null and onServiceConnected does this setup instead.
        bindSpeedoService();
        try {
            if (speedoService != null) {
                speedoService.setMainActivity(getServiceClass(), appContext);
                speedoService.setTripSnapshot(userProfile);
                speedoService.resetState();
                speedoService.resetOverlay();
                speedoService.setExternalListener(getAppComponent());
            }
        } catch (Exception ignored) {}

        // Fires first after one second and then every second on the timer's own thread. Posting
        // refreshTask to uiHandler moves the work to the UI thread.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(refreshTask);
            }
        }, 1000L, 1000L);

        if (mainView != null) mainView.resumeView();

        // check the version
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException exc) {}
        if (pi != null) {
            versionCode = pi.versionCode;
        } else {
            versionCode = 0;
        }
        int versionStore = versionCode;

        SharedPreferences localPrefs = ProfileManager.getGlobalSharedPreferences(this);
        if (localPrefs != null) {
            versionStore = localPrefs.getInt("PREF_VERSION_CODE", 0);
        }

        preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            keepLastOrientation = preferences.getBoolean("PREF_KEEP_LAST_ORIENTATION", false);
            lastOrientation = preferences.getInt("PREF_LAST_ORIENTATION", -1);
            readOrientationPrefs(preferences);
        }

        boolean eulaOK = localPrefs.getBoolean("EULA_OK", false);

        // && binds tighter than ||, so this is true when a different nonzero version was stored,
        // or whenever the EULA is not accepted. Stored 40, current 41, EULA accepted: stores 41
        // and shows what's new. A fresh install stored 0 and shows the EULA first.
        if (versionStore != 0 && versionStore != versionCode || !eulaOK) {
            if (localPrefs != null) {
                SharedPreferences.Editor editor = localPrefs.edit();
                editor.putInt("PREF_VERSION_CODE", versionCode);
                editor.commit();
            }
            if (!eulaOK) { // EULA not accepted yet
                showDialog(8);
            } else { // EULA was accepted, show info
                showWhatsNewIfUpdated(versionCode);
            }
        } else {
            if (versionStore == 0) {
                if (localPrefs != null) {
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putInt("PREF_VERSION_CODE", versionCode);
                    editor.commit();
                }
            }
            // Only this branch clears recentlyInstalled, so the permission check starts here only
            // when no EULA or what's-new dialog will trigger it.
            recentlyInstalled = false;
        }

        showBurnInDialogIfNeeded();

        if (!recentlyInstalled) checkPermissions();

        // Matched by removeListener in onPauseCleanup, so the listeners are attached only while
        // resumed.
        gpsTool.addListener(speedLimitAlarm);
        gpsTool.addListener(compassTool);

        // A pinned orientation is applied without a toast; otherwise the sensor listener is
        // enabled.
        if (keepLastOrientation && (lastOrientation != -1)) {
            setScreenOrientation(lastOrientation, false);
        } else {
            orientationListener.enable();
        }

        if (sdkVersion >= 5) {
            startBluetoothCheck();
        }

        if (hudMode) enableHudMode();

        // unlicensedDialogShown is static and set when dialog 5 is first built, so once it has
        // appeared it is shown again on every resume.
        if (unlicensedDialogShown) showDialog(5);

        GpsLocation lastKnown = loadLastKnownLocation();
        if (lastKnown != null) {
            // Each resume turns the stored last-known location into the car-parking point of
            // interest.
            PoiStore.getInstance(getApplicationContext()).setPoi(IPoi.POI_CAR_PARKING, new Poi(lastKnown, IPoi.POI_CAR_PARKING));
        }
    }

    /**
     * Any key change pushes preferences to a connected service, or defers them until the next
     * connect.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        requestServiceRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Asks the service to restore its overlay, unbinds, and clears the reference. serviceBound is
     * reset even when one of these steps throws.
     */
    protected void unbindSpeedoService() {
        if (serviceBound) {
            try {
                if (speedoService != null) speedoService.restoreOverlay();
                unbindService(serviceConnection);
                speedoService = null;
            } catch (Exception exc) {}
            serviceBound = false;
        }
    }

    /**
     * Reads display, orientation and car-mode settings from the current profile, applies the
     * full-screen flags, toggles car mode only when carMode changed, and reloads distance units.
     * When fixOrientation turns on from off, the countdown restarts. Without a profile, the flags
     * are applied from the current field values.
     */
    protected void loadPreferences() {

        boolean savedCarMode = carMode;

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (preferences != null) {
            allowBackground = preferences.getBoolean("PREF_ALLOW_BACKGROUND", false);

            fullScreen = preferences.getBoolean("PREF_FULL_SCREEN", true);
            navBarVisible = preferences.getBoolean("PREF_NAVBAR", false);
            boolean prevFlag = fixOrientation;
            fixOrientation = preferences.getBoolean("PREF_FIX_ORIENTATION", true);
            keepLastOrientation = preferences.getBoolean("PREF_KEEP_LAST_ORIENTATION", false);

            int last = preferences.getInt("PREF_LAST_ORIENTATION", -1);
            // A missing saved code leaves lastOrientation alone; readOrientationPrefs may then
            // change it from the device-orientation choice.
            if (last != -1) lastOrientation = last;

            readOrientationPrefs(preferences);

            carMode = preferences.getBoolean("PREF_FORCED_CARMODE", false);
            if (fixOrientation && fixOrientation != prevFlag) carModeTicks = 0;
            boolean carUndock = preferences.getBoolean("PREF_UNDOCK_EXIT", true);

            boolean stopPowerOff = preferences.getBoolean("PREF_STOP_POWER_OFF", false);

            setupMainViewPreferences(preferences);
        }
        applyFullScreenFlags();
        if (savedCarMode != carMode) {
            if (carMode) {
                acquireCarMode();
            } else {
                releaseCarMode();
            }
        }
        DistanceUnits.getInstance(this).loadPreferences();
    }

    public boolean hasParkingStored() {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(this);
        if (preferences != null) {
            int parkingStored = preferences.getInt("PREF_PARKING_STORED", 0);
            return parkingStored == 100;
        }
        return false;
    }

    /**
     * Pushes preferences into a connected service now. Otherwise it sets serviceNeedsRefresh, so
     * onServiceConnected reloads them and restarts location later.
     */
    public void requestServiceRefresh() {
        if (serviceBound && speedoService != null) {
            serviceNeedsRefresh = false;
            try {
                speedoService.loadPreferences();
            } catch (Exception exc) {
            }
        } else {
            serviceNeedsRefresh = true;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    //
    //  setupMainViewPreferences
    //
    //------------------------------------------------------------------------------------------------------------
    public void setupMainViewPreferences(SharedPreferences preferences) {
        // read CarMode settings
        boolean speakerphone = preferences.getBoolean("PREF_CARMODE_SPEAKERPHONE", true);
        // Only the car-mode audio options are applied. PREF_CARMODE_OFFHOOK is a numeric string,
        // default 0, given to the announcer as its audio route, together with whether speakerphone
        // is allowed (default true).
        String audioRouteDef = "0";
        int audioRoute = Integer.parseInt(preferences.getString("PREF_CARMODE_OFFHOOK", audioRouteDef));

        Announcer announcer = Announcer.getInstance(getApplicationContext());
        if (announcer != null) {
            announcer.setAudioRoute(audioRoute);
            announcer.setSpeakerphoneAllowed(speakerphone);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  get burn-in warning dialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected Dialog createBurnInDialog() {
        // Dialog 9. OK stores BURNIN_OK globally, so showBurnInDialogIfNeeded stops showing it.
        // Closing it any other way stores nothing, and it returns on the next resume.
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(ResourceIds.burn_in_title)
                .setMessage(ResourceIds.burn_in_warning)
                .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(appContext);
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            if (editor != null) {
                                editor.putBoolean("BURNIN_OK", true);
                                editor.commit();
                            }
                        }
                    }
                })
                .create();

        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  get EULA dialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected Dialog createEulaDialog() {
        // Dialog 8. Accept stores EULA_OK and continues to the what's-new dialog. Deny closes the
        // app and stops the service. The neutral button opens the privacy policy, whose own accept
        // also counts as accepting the EULA.
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(ResourceIds.eula_dialog_title)
                .setMessage(ResourceIds.eula_text)
                .setPositiveButton(ResourceIds.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(appContext);
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            if (editor != null) {
                                editor.putBoolean("EULA_OK", true);
                                editor.commit();
                            }
                        }
                        showWhatsNewIfUpdated(versionCode);
                    }
                })
                .setNegativeButton(ResourceIds.deny_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishWithoutBackground(true);
                    }
                })
                .setNeutralButton(ResourceIds.dialog_privacy_policy_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showPrivacyPolicy();
                    }
                })
                .create();
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  show privacy policy dialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected void showPrivacyPolicy() {
        // Built and shown directly, not through showDialog, so a new dialog is made each time.
        // Accept stores EULA_OK and shows what's new only if the EULA was not yet accepted. Deny
        // exits like the EULA's deny.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(ResourceIds.dialog_privacy_policy_title)
                .setMessage(ResourceIds.privacy_policy)
                .setPositiveButton(ResourceIds.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(appContext);
                        if (preferences != null) {
                            boolean acceptedEULA = preferences.getBoolean("EULA_OK", false);
                            if (!acceptedEULA) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if (editor != null) {
                                    editor.putBoolean("EULA_OK", true);
                                    editor.commit();
                                }
                                showWhatsNewIfUpdated(versionCode);
                            }
                        }
                    }
                })
                .setNegativeButton(ResourceIds.deny_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishWithoutBackground(true);
                    }
                })
                .create();
        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        dialog.show();
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  get About dialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected Dialog createInfoDialog() {
        // Dialog 1, the About box. It always uses the pro about text, and its negative button
        // opens dialog 10.
        String about_msg = getResources().getString(ResourceIds.info_dialog_msg_pro);

        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(DrawableIds.icon)
                .setTitle(AppHelper.getAppTitle(getApplicationContext()))
                .setMessage(about_msg)
                .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(ResourceIds.dialog_privacy_policy_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showDialog(10);
                    }
                })
                .create();

        if (fullScreen) {
            Window wnd = dialog.getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  get UnlicensedDialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected Dialog createUnlicensedDialog() {
        // The flag is set when the dialog is built, so every later onResume shows it again. Buy
        // opens the store page for this package and exits with code 21. Quit or cancel exits with
        // 27. Every path stops the service.
        unlicensedDialogShown = true;
        return new AlertDialog.Builder(this)
                .setTitle(ResourceIds.unlicensed_dialog_title)
                .setMessage(ResourceIds.unlicensed_dialog_body)
                .setPositiveButton(ResourceIds.buy_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitCode = 21;
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                startActivity(marketIntent);
                                finishWithoutBackground(true);
                            }
                        })
                .setNegativeButton(ResourceIds.quit_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitCode = 27;
                                finishWithoutBackground(true);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                exitCode = 27;
                                finishWithoutBackground(true);
                                dialog.dismiss();
                            }
                        }).create();
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  get OrientationDialog
    //
    //---------------------------------------------------------------------------------------------------------
    protected Dialog createOrientationDialog() {
        // Maps the current internal code to the initially checked dialog row, the reverse of
        // setOrientationMode: 0 gives row 2, 1 gives row 0, 2 gives row 1 and 3 keeps its number.
        // showDialog reuses the dialog built on the first call, so this row is only computed then.
        int current = 0;
        switch (currentOrientation) {
            case 0: current = 2; break;
            case 1: current = 0; break;
            case 2: current = 1; break;
            case 3: current = 3; break;
        }

        // Choosing a row applies it through setOrientationMode and dismisses by id, keeping the
        // cached dialog; Close only dismisses.
        return new AlertDialog.Builder(this)
                .setTitle(ResourceIds.dlg_orientation_title)
                .setSingleChoiceItems(ArrayResourceIds.dialog_orientation_names, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOrientationMode(which);
                        dismissDialog(7);
                    }
                })
                .setPositiveButton(ResourceIds.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
    }

    /**
     * With PREF_AUTO_NIGHT on (default true), each light-state event writes the night-mode flag to
     * the global preferences and makes mainView reload its settings. With it off, the event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LightSensorMonitor.LightStateEvent lightStateEvent) {
        SharedPreferences preferences = ProfileManager.getGlobalSharedPreferences(appContext);
        if (preferences != null) {
            boolean autoNight = preferences.getBoolean("PREF_AUTO_NIGHT", true);
            if (autoNight) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_NIGHT_MODE", lightStateEvent.lightOn);
                editor.commit();
                mainView.loadPreferences();
            }
        }
    }

    /**
     * If a track starts without external-storage write permission, the checker shows its
     * track-recording rationale; nothing else happens here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToolRegistry.TrackStartedEvent trackStartedEvent) {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            PermissionsChecker.showTrackRecordingRationale(this);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  called once from the refresh timer after the first run setup
    //
    //---------------------------------------------------------------------------------------------------------
    protected void onStartupHook() {
        // nothing here
    }

    /**
     * The class given to the service through setMainActivity on every connect and resume.
     */
    protected abstract Class<?> getServiceClass();

    //---------------------------------------------------------------------------------------------------------
    //
    //  do any actions after car mode is destroyed
    //
    //---------------------------------------------------------------------------------------------------------
    protected void onCarModeExit() {
        // nothing here
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  Handles control and overlay switch broadcasts.
    //
    //---------------------------------------------------------------------------------------------------------
    protected class ControlReceiver extends BroadcastReceiver {
        /**
         * ACTION_CONTROL with extra 1 opens the pro activity, or the free one when the pro class
         * is not on the class path, marked with dockon# 1. Extra 2, the exit that every sender
         * sends (notification, undock, navigation start), finishes this activity before the
         * service ends the process. OVERLAY_SWITCH acts only while a service is bound and connected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.valnozo.speedometer.action.ACTION_CONTROL")) {
                int extra = intent.getIntExtra("extra", 0);
                if (extra == 1) {
                    try {
                        Intent pro_intent = new Intent(context, Class.forName("com.valnozo.speedometerpro.UlysseSpeedometerPro"));
                        pro_intent.putExtra("com.valnozo.dockon#", 1);
                        context.startActivity(pro_intent);
                    } catch (ClassNotFoundException exc) {
                        try {
                            Intent pro_intent = new Intent(context, Class.forName("com.valnozo.speedometer.UlysseSpeedometer"));
                            pro_intent.putExtra("com.valnozo.dockon#", 1);
                            context.startActivity(pro_intent);
                        } catch (ClassNotFoundException exc2) {
                        }
                    }
                } else if (isExitIntent(intent)) {
                    // An exit broadcast passes false for stopService, so the service keeps
                    // running.
                    finishWithoutBackground(false);
                }
            } else if (action.equals("com.valnozo.speedometer.action.OVERLAY_SWITCH")) {
                if (serviceBound && speedoService != null) {
                    speedoService.toggleOverlays();
                }
            }
        }
    }
}
