/*
 * Drives the real launcher activity, foreground service, receivers and backup agent under
 * Robolectric and checks what a user or the system would see. setUp swaps in a security manager
 * that turns System.exit into a counted SecurityException, resets the profile statics and grants
 * location. start builds the activity, takes the service intent it started, creates that service
 * and registers its binder so the activity's bind connects, then finishes the lifecycle. Tests of
 * persistence run start, stopService and start again. The fix helpers feed GPS locations and
 * advance the main looper; the exits counter and the service field are shared with tearDown.
 */
package com.valnozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.UiModeManager;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelperDispatcher;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.valnozo.core.applauncher.AppLauncherActivity;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.preferences.AppPreferencesActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.preferences.db.PreferencesDBHelper;
import com.valnozo.core.screenshot.ShotsListActivity;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.core.views.SpeedometerView2;
import com.valnozo.core.widget.HudMenuView;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.speedometerpro.AppSpeedometerPro;
import com.valnozo.speedometerpro.BootStarterPro;
import com.valnozo.speedometerpro.CarDockActivity;
import com.valnozo.speedometerpro.DeskDockActivity;
import com.valnozo.speedometerpro.PowerReceiver;
import com.valnozo.speedometerpro.SpeedometerProPanel;
import com.valnozo.speedometerpro.ToolSwitcherLayout;
import com.valnozo.speedometerpro.TripMeterActivityPro;
import com.valnozo.speedometerpro.UlysseBackupAgentPro;
import com.valnozo.speedometerpro.UlysseSpeedometerPro;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.help.HelpActivity;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.PoiStore;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as the system starts it: Application, launcher activity, foreground service and dashboard;
 * its menu, notification, control broadcasts, boot/power/dock starts, trip meters, backup and rationales.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** The service ends the process with System.exit(0); here that exit is caught and counted. */
    static int exits;
    private Application app;
    private UlysseSpeedometerPro activity;
    /**
     * Controller of the running service; start replaces it, and tearDown destroys whatever it
     * holds last.
     */
    private ServiceController<UlysseSpeedoService> service;

    @Before
    public void setUp() throws Exception {
        // Installed before anything else, so any exit during the test is intercepted;
        // checkPermission is left empty, so every other check passes and only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            // Counting before throwing lets a test assert how many exits were attempted even when
            // the exception is swallowed on the way.
            @Override public void checkExit(int status) { exits++; throw new SecurityException("exit"); }
            @Override public void checkPermission(Permission perm) { }
        });
        // The counter is static and survives from the previous test, so it is zeroed here.
        exits = 0;
        // Both of these statics outlive a test and are put back to a known value before each one.
        ThemeConfig.debug = false;
        SpeedometerBaseActivity.isPaused = true;
        app = RuntimeEnvironment.getApplication();
        // statics of the profiles outlive a test: start them on this test's application
        set(PreferencesDBHelper.class, "mInstance", null);
        set(ProfileManager.class, "isInited", false);
        ((List<?>) get(ProfileManager.class, "preferences")).clear();
        // Runs after the reset above, so the profiles are built on this test's application rather
        // than on a previous one.
        ProfileManager.init(app);
        // Accepted up front so start reaches the dashboard; eulaComesFirstAndDenyingItExits sets
        // EULA_OK back to false.
        ProfileManager.getGlobalSharedPreferences(app).edit().putBoolean("EULA_OK", true)
                .putBoolean("BURNIN_OK", true).commit();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        // GPS is reported as enabled, as on a device with location switched on.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        try {
            // Destroying the service can call System.exit, which the security manager turns into
            // the SecurityException caught below.
            if (service != null) service.destroy();
        } catch (SecurityException exit) {
        } finally {
            // Removed in finally, so later tests and classes run without the interception even
            // when destroy throws.
            System.setSecurityManager(null);
        }
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver works because only static fields are read or written here; setAccessible
        // lets private ones be reached.
        f.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the launcher activity as a device does: the service it starts runs and answers its bind. */
    private void start() {
        // The launch intent is the one the package manager resolves for this package's launcher
        // entry.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void start(Intent intent) {
        // Only create runs first: onCreate is what starts the service, so its intent is in the
        // queue for the next line.
        ActivityController<UlysseSpeedometerPro> controller = Robolectric.buildActivity(UlysseSpeedometerPro.class,
                intent).create();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as for the first
        // start of a service.
        service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1);
        // Registering the service's own binder for that component makes the activity's bindService
        // connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        activity = controller.start().postCreate(null).resume().visible().get();
        // Idling runs the main-thread work posted during the lifecycle, such as the connection
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's unbind reaches the service, which shuts down (or at its destroy). */
    private void stopService() {
        try {
            // onUnbind then destroy mirrors the activity going away; an exit thrown by either is
            // swallowed, so the test can start again.
            service.get().onUnbind(new Intent());
            service.destroy();
        } catch (SecurityException exit) {
        }
    }

    @Test
    public void startsOnTheDashboardWithTheServiceInFrontAndShowsTheSpeed() throws Exception {
        start();
        assertTrue(app instanceof AppSpeedometerPro);
        assertTrue(activity.mainView instanceof SpeedometerProPanel);
        assertTrue(activity.mainView.getParent() instanceof SpeedometerDrawerWorkspace);
        assertTrue(activity.serviceBound);
        assertNotNull(activity.speedoService);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // Two actions: index 0 is exit and index 1 the overlay toggle, as the notification test
        // uses them.
        assertEquals(2, notification.actions.length);

        // the service connects before the dashboard's first layout makes the tool views; the activity's
        // refresh tick (a java.util.Timer, real time) hands them over to the service a second later
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        fix(20f);
        Field shown = SpeedometerView2.class.getDeclaredField("currentSpeed");
        shown.setAccessible(true);
        // 20 m/s: 72 km/h, or 45 mph where the first run picked miles
        int speed = shown.getInt(activity.mainView.speedometer);
        // 20 × 2.23694 = 44.74 mph, so accepting 45 but not 44 expects the shown speed to be
        // rounded, not truncated.
        assertTrue("speed " + speed, speed == 72 || speed == 45);
    }

    /** Parking from the HUD menu leaves the last fix as the car spot of the next start. */
    @Test
    public void parkingLeavesTheLastFixAsTheCarSpotOfTheNextStart() throws Exception {
        start();
        fix(0f);
        // Action 20 goes through the HUD-menu overload; the null cast only picks that overload.
        activity.mainView.onAction((HudMenuView) null, 20, 0, 0);
        stopService();
        // A fresh start reads the spot back from storage, so it has to survive the service
        // shutdown.
        start();
        // If no car spot was stored, next() throws and the test fails there.
        IPoi spot = PoiStore.getInstance(app).getPois(IPoi.POI_CAR_PARKING).iterator().next();
        assertEquals(48.8584, spot.getLatitude(), 1e-6);
    }

    /** One drive today, then the exit: the next start's today meter holds what the total one does. */
    @Test
    public void exitStoresEveryTripSoTodayMatchesTotalAtTheNextStart() throws Exception {
        start();
        // Twenty locations one second apart, each 0.0001° of latitude (about 11.1 m) further
        // north: 19 steps of roughly 211 m in all, well over the 100 m asserted below.
        for (int i = 0; i < 20; i++) fix(12f, 48.8584 + i * 0.0001, 1);
        stopService();
        start();
        // Index 1 is read as the today meter and index 5 as the total one.
        TripStatus today = service.get().tripTracker.getTripByIndex(1), total = service.get().tripTracker.getTripByIndex(5);
        assertTrue("total " + total.getTotalDistance(), total.getTotalDistance() > 100);
        // With a single drive, the two meters hold the same distance and time after the restart.
        assertEquals(total.getTotalDistance(), today.getTotalDistance(), 1e-6);
        assertEquals(total.getTotalTime(), today.getTotalTime());
    }

    /** A GPS fix at 48.8584, 2.2945 with the given speed, and two seconds for the app to take it. */
    private void fix(float speed) {
        fix(speed, 48.8584, 2);
    }

    /** A GPS fix at that latitude (longitude 2.2945) with the given speed, and seconds for the app to take it. */
    private void fix(float speed, double latitude, int seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(2.2945);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the location
        // is current on either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the location to the listeners registered with the LocationManager.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // idleFor advances the looper clock by that many seconds and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    private Intent nextActivity() {
        // Each call removes one intent from the queue of started activities and returns null once
        // the queue is empty, so tests read the intents in order.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void mainMenuOpensWhatItNames() {
        start();
        DashboardView dash = activity.mainView;
        // Parallel arrays: action 51 opens settings, 52 the trip meters, 58 the tracks statistics,
        // 61 the screenshots and 55 help.
        int[] items = {51, 52, 58, 61, 55};
        String[] screens = {AppPreferencesActivity.class.getName(), TripMeterActivityPro.class.getName(),
                TracksTripsStatsActivity.class.getName(), ShotsListActivity.class.getName(), HelpActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            // onAction returns true when it handles the action.
            assertTrue(dash.onAction((ButtonGrid) null, items[i], 0, 0));
            assertEquals(screens[i], nextActivity().getComponent().getClassName());
        }
        dash.onAction((ButtonGrid) null, 55, 0, 0);   // help, titled with the app's name and version
        // The title is the app name followed by " 1.0", the version name this test expects.
        assertEquals(app.getString(ResourceIds.app_name) + " 1.0", nextActivity().getStringExtra("title"));
        dash.onAction((HudMenuView) null, 8, 0, 0);
        assertEquals(AppLauncherActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Action 53 opens the orientation dialog instead of an activity.
        dash.onAction((ButtonGrid) null, 53, 0, 0);
        assertEquals(app.getString(ResourceIds.dlg_orientation_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        dash.onAction((ButtonGrid) null, 60, 0, 0);
        assertTrue(activity.isFinishing());
    }

    /** Portrait upside down picked in the orientation dialog is the orientation of the next start. */
    @Test
    public void theOrientationDialogsPickIsTheOrientationOfTheNextStart() {
        start();
        activity.mainView.onAction((ButtonGrid) null, 53, 0, 0);
        // Row 3, the fourth, is reverse portrait; the choice must be stored, because the next
        // start builds a new activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        stopService();
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }

    /** Landscape right picked in the orientation dialog is the row it checks at the next start. */
    @Test
    public void theOrientationDialogChecksThePickedRowAtTheNextStart() {
        start();
        activity.mainView.onAction((ButtonGrid) null, 53, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        stopService();
        start();
        activity.mainView.onAction((ButtonGrid) null, 53, 0, 0);
        // After the restart, the dialog's list checks row 2, the one picked before.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void notificationActionsAndControlBroadcastsDoWhatTheySay() throws Exception {
        start();
        Notification.Action[] actions = shadowOf(service.get()).getLastForegroundNotification().actions;
        Field hidden = OverlayManager.class.getDeclaredField("forceHidden");
        hidden.setAccessible(true);
        Field manager = UlysseSpeedoService.class.getDeclaredField("overlayManager");
        manager.setAccessible(true);
        Object overlays = manager.get(service.get());
        // Reflection reaches the overlay manager's flag so its state can be read directly; before
        // holds its starting value.
        boolean before = hidden.getBoolean(overlays);

        // overlay on/off: toggled once, by the service alone
        actions[1].actionIntent.send();
        // The PendingIntent only queues a service start; delivering it to the same controller
        // makes this service run the command.
        deliverStartedServiceIntents();
        assertEquals(!before, hidden.getBoolean(overlays));
        // The control broadcast with extra 3 toggles the flag once more, back to its starting
        // value.
        app.sendBroadcast(new Intent("com.valnozo.speedometer.action.ACTION_CONTROL").putExtra("extra", 3));
        deliverStartedServiceIntents();
        assertEquals(before, hidden.getBoolean(overlays));

        // exit: the activity finishes, the service leaves the foreground and ends the process
        actions[0].actionIntent.send();
        // Idling runs the exit path; exits == 1 shows that one System.exit was attempted and
        // stopped by the security manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, exits);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void theExitBroadcastEndsTheAppOnlyWhenAnotherAppIsInFront() {
        start();
        // With this app reported as the one in front, the broadcast leaves the app running.
        exitBroadcastWith(app.getPackageName()).run();
        assertEquals(0, exits);
        // The receiver expression of the method reference is evaluated at once, so the broadcast
        // is sent here and only the looper idle runs inside assertThrows, where the exit surfaces
        // as a SecurityException.
        assertThrows(SecurityException.class, exitBroadcastWith("com.example.maps")::run);
        assertEquals(1, exits);
    }

    private Runnable exitBroadcastWith(String inFront) {
        UsageStats stats = new UsageStats();
        stats.mPackageName = inFront;
        stats.mBeginTimeStamp = stats.mLastTimeUsed = System.currentTimeMillis();
        // Begin and last-used times are now and the end is Long.MAX_VALUE, so the record covers
        // any daily query made during the test.
        stats.mEndTimeStamp = Long.MAX_VALUE;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        app.sendBroadcast(new Intent("com.valnozo.action.ACTION_SPEEDOMETER_EXIT"));
        // Returned rather than run, so the caller can expect the idle to throw.
        return () -> shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverStartedServiceIntents() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued service start, each delivered with start id 2, so several commands
        // are handled in one call.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            service.withIntent(next).startCommand(0, 2);
        }
    }

    @Test
    public void backupCoversPreferencesDatabasesAndAppListsAndRestoreReloadsTheProfiles() throws Exception {
        UlysseBackupAgentPro agent = Robolectric.setupBackupAgent(UlysseBackupAgentPro.class);
        Field dispatcher = BackupAgentHelper.class.getDeclaredField("mDispatcher");
        dispatcher.setAccessible(true);
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        java.util.Map<?, ?> byKey = (java.util.Map<?, ?>) helpers.get(dispatcher.get(agent));
        // The agent registers exactly these three helper keys, in the order the map prints them.
        assertEquals("[speedo_databases, speedo_def_prefs, speedo_files]", byKey.keySet().toString());

        SharedPreferences before = ProfileManager.getCurrentSharedPreferences(app);
        before.edit().putString("PREF_SPEED_UNITS", "2").commit();
        File state = new File(app.getFilesDir(), "state");
        // An empty backup stream with app version 1, and a state file in the files directory.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1,
                ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        SharedPreferences after = ProfileManager.getCurrentSharedPreferences(app);
        // The restore reloads the profiles and gives a new preferences object, and the earlier
        // value is still read after the empty restore.
        assertTrue(before != after);
        assertEquals("2", after.getString("PREF_SPEED_UNITS", ""));
    }

    @Test
    public void bootPowerAndDockStartTheAppAsTheirPreferencesSayAndUndockingStopsIt() {
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(app);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootStarterPro().onReceive(app, boot);
        // With PREF_START_ON_BOOT unset, the boot receiver starts nothing.
        assertNull(nextActivity());
        prefs.edit().putBoolean("PREF_START_ON_BOOT", true).commit();
        new BootStarterPro().onReceive(app, boot);
        assertEquals(UlysseSpeedometerPro.class.getName(), nextActivity().getComponent().getClassName());

        new PowerReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(nextActivity());
        ProfileManager.getGlobalSharedPreferences(app).edit().putBoolean("PREF_START_POWER_ON", true).commit();
        new PowerReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        // The power-on start is marked with this extra set to 1.
        assertEquals(1, nextActivity().getIntExtra("com.valnozo.poweron#", 0));

        Robolectric.buildActivity(DeskDockActivity.class).setup();
        // A desk dock starts nothing with the defaults; a car dock starts the app, marked with the
        // dock extra.
        assertNull(nextActivity());
        Robolectric.buildActivity(CarDockActivity.class).setup();
        Intent docked = nextActivity();
        assertEquals(1, docked.getIntExtra("com.valnozo.dockon#", 0));

        // started by the car dock with car mode forced on dock
        prefs.edit().putBoolean("PREF_FORCE_CARMODE_ON_DOCK", true).commit();
        // The car dock's own intent starts the app, so its dock extra reaches the activity.
        start(docked);
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());

        // Dock state 0 is Intent.EXTRA_DOCK_STATE_UNDOCKED.
        Intent undocked = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0);
        prefs.edit().putBoolean("PREF_UNDOCK_EXIT", false).commit();
        // With PREF_UNDOCK_EXIT false, the undock event leaves exits at 0.
        new DockReceiver().onReceive(app, undocked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, exits);
        prefs.edit().putBoolean("PREF_UNDOCK_EXIT", true).commit();
        // Set to true, the same event leads to one exit attempt.
        new DockReceiver().onReceive(app, undocked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exits);
    }

    @Test
    public void eulaComesFirstAndDenyingItExits() {
        ProfileManager.getGlobalSharedPreferences(app).edit().putBoolean("EULA_OK", false).commit();
        start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(ResourceIds.eula_dialog_title), shadowOf(eula).getTitle().toString());
        // The negative button declines: the activity finishes and the EULA stays unaccepted.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(ProfileManager.getGlobalSharedPreferences(app).getBoolean("EULA_OK", false));
    }

    @Test
    public void trackRecordingWithoutStorageAsksWithItsRationale() {
        start();
        // Storage was never granted in setUp, so the track-start event shows the rationale first.
        EventBus.getDefault().post(new ToolRegistry.TrackStartedEvent());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(ResourceIds.rationale_track_recording), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Accepting the rationale requests WRITE_EXTERNAL_STORAGE with request code 100.
        assertEquals(100, request.requestCode);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
    }

    @Test
    public void tripMetersPageTheNineMetersAndTheirMenuActsOnTheShownOne() {
        // The service is only created, never started; its binder is registered for its component,
        // so the trip meter activity's bind connects.
        service = Robolectric.buildService(UlysseSpeedoService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class),
                service.get().onBind(new Intent()));
        TripMeterActivityPro meters = Robolectric.buildActivity(TripMeterActivityPro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager is the first child of the content frame and holds one page per meter.
        ViewGroup pager = (ViewGroup) ((ViewGroup) meters.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, pager.getChildCount());

        RoboMenu menu = new RoboMenu(meters);
        meters.onCreateOptionsMenu(menu);
        assertTrue(meters.onPrepareOptionsMenu(menu));
        // On the first page, rename and export are hidden, while save and reset opens a dialog
        // whose title begins with the save title.
        assertFalse(menu.findItem(R.id.rename).isVisible());
        assertFalse(menu.findItem(R.id.export_meter).isVisible());
        assertTrue(meters.onOptionsItemSelected(menu.findItem(R.id.save_reset)));
        String title = shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
        assertTrue(title, title.startsWith(app.getString(R.string.dialog_save_title)));

        ((ToolSwitcherLayout) pager).scrollToTool(6);   // a custom meter, which the free edition lacks
        assertFalse(meters.onPrepareOptionsMenu(menu));
    }

    /** The service saves the trips once a minute, away from the main thread that draws the screen. */
    @Test
    public void theServiceSavesTheTripsEveryMinuteOffTheMainThread() throws Exception {
        start();
        CountDownLatch saved = new CountDownLatch(1);
        Thread[] saver = new Thread[1];
        // Records only the thread of the first write of current_body; later writes leave saver[0]
        // as it is.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
            if (key.equals("current_body") && saver[0] == null) {
                saver[0] = Thread.currentThread();
                saved.countDown();
            }
        };
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(app);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // a minute of ticks gone by: the next tick, a real second later (the service reads the wall clock), saves
        Field ticks = UlysseSpeedoService.class.getDeclaredField("tickCounter");
        ticks.setAccessible(true);
        ticks.setInt(service.get(), 60);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Waits up to five real seconds, because the write may come from a thread other than the
        // test's.
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // The thread that wrote must differ from the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), saver[0]);
    }
}
