/*
 * Robolectric tests drive AppLauncherActivity through simulated touches, alert dialog item clicks
 * and faked activity results, then check the dial grid, the started intents and what survives
 * destroying and reopening the activity. They also exercise AppInfoCache saving and reloading a
 * recent app list, and DashItemView telling a tap from a drag. setUp installs two fake packages in
 * the shadow package manager before every test, so the pickers and resolveActivity calls have apps
 * to match. The helpers build on each other: open stores the dashboard mode and builds the
 * activity, dials reads the grid, dial and names look cells up by name, and addMenu then pickApp
 * answer the add menu and the app picker in that order.
 */
package com.valnozo.core.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valnozo.core.ViewIds;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.FolderCell;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.board.DashItemView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.ui.ShortcutDialView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    /**
     * The Robolectric application, set again before each test; every helper uses its package
     * manager and preferences.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The maps package is the app that navigation mode (2) shows first in
        // gridShowsInstalledAppsWithIconsAndLabels; the radio package is the one every picker
        // answer names.
        install("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", "Maps");
        install("org.radio", "org.radio.Player", "Radio");
    }

    private void install(String pkg, String cls, String label) {
        // Registers a package with one exported activity whose nonLocalizedLabel becomes the cell
        // name the tests compare against, such as "Radio". The package and its activity share the
        // same ApplicationInfo.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The launcher as SpeedometerBaseActivity.applyHudCommand opens it, in the given mode. */
    private ActivityController<AppLauncherActivity> open(int dashboardMode) {
        // commit writes synchronously, so the mode is stored before setup runs onCreate; tests use
        // 0 for applications and 2 for navigation.
        ProfileManager.getCurrentSharedPreferences(app).edit().putInt("PREF_DASHBOARD_MODE", dashboardMode).commit();
        // setup drives the activity through create, start and resume. The controller is returned
        // so a test can destroy the activity and open a new one to check what was saved.
        return Robolectric.buildActivity(AppLauncherActivity.class, new Intent(app, AppLauncherActivity.class)).setup();
    }

    private static List<ShortcutDialView> dials(AppLauncherActivity launcher) {
        // The grid is the first child of the content frame. Only ShortcutDialView children are
        // collected, so any other views are skipped and the list keeps grid order.
        ViewGroup grid = (ViewGroup) launcher.findViewById(android.R.id.content);
        grid = (ViewGroup) grid.getChildAt(0);
        List<ShortcutDialView> dials = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ShortcutDialView) dials.add((ShortcutDialView) grid.getChildAt(i));
        }
        return dials;
    }

    private static ShortcutDialView dial(AppLauncherActivity launcher, String name) {
        for (ShortcutDialView d : dials(launcher)) {
            // A null name matches the dial that has no cell, the empty slot that opens the add
            // menu; any other name is compared with equals, and the first match wins.
            if (d.getItemData() == null ? name == null : d.getItemData().name.equals(name)) return d;
        }
        throw new AssertionError("no dial " + name);
    }

    private static List<String> names(AppLauncherActivity launcher) {
        List<String> names = new ArrayList<>();
        // Null entries stand for empty slots, as the last assertion of the persistence test
        // expects.
        for (ShortcutDialView d : dials(launcher)) names.add(d.getItemData() == null ? null : d.getItemData().name);
        return names;
    }

    private static void touch(View v, boolean longPress) {
        // Down and up land at (5,5) with the same timestamps. For a long press, the main looper
        // idles for one second between them, longer than the platform long-press timeout, so the
        // pending long-press callback runs before release. The final idle runs whatever the click
        // posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (longPress) ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the empty slot and picks row of the add menu. */
    private static void addMenu(AppLauncherActivity launcher, int row) {
        // Row numbers as the tests use them: 0 picks an app, 1 a shortcut, 2 a folder.
        touch(dial(launcher, null), false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    /** Answers the picker the launcher started with the given component. */
    private static void pickApp(AppLauncherActivity launcher, String pkg, String cls) {
        // The answer is built from the EXTRA_INTENT the pick request carried, with the chosen
        // component set. It is delivered as RESULT_OK against the original request intent, so the
        // launcher sees the request code it used.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent picked = new Intent((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT));
        picked.setComponent(new ComponentName(pkg, cls));
        shadowOf(launcher).receiveResult(pick, AppLauncherActivity.RESULT_OK, picked);
    }

    @Test
    public void gridShowsInstalledAppsWithIconsAndLabels() {
        // navigation mode: the default map shortcut of the installed maps app
        AppLauncherActivity launcher = open(2).get();
        assertEquals("Maps", names(launcher).get(0));
        assertNotNull(dial(launcher, "Maps").getItemData().icon);

        // applications mode starts empty; an app picked from the installed ones joins it
        launcher = open(0).get();
        addMenu(launcher, 0);
        pickApp(launcher, "org.radio", "org.radio.Player");
        // A width above zero shows that the picked app got an actual bitmap icon.
        assertTrue(dial(launcher, "Radio").getItemData().icon.getWidth() > 0);
    }

    @Test
    public void addAppShortcutAndFolderMoveIntoFolderRemoveAndKeepAcrossRestart() {
        ActivityController<AppLauncherActivity> controller = open(0);
        AppLauncherActivity launcher = controller.get();
        addMenu(launcher, 0);
        pickApp(launcher, "org.radio", "org.radio.Player");

        // a shortcut: the picked creator makes it
        addMenu(launcher, 1);
        // A shortcut needs two results. The picker first returns the creator's
        // ACTION_CREATE_SHORTCUT intent. The launcher then starts that creator for a result,
        // checked here by component, and the creator answers with the target intent, the name
        // "Jazz" and an 8x8 icon.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("org.radio", "org.radio.Player");
        shadowOf(launcher).receiveResult(pick, AppLauncherActivity.RESULT_OK, creator);
        Intent made = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(creator.getComponent(), made.getComponent());
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW).setClassName("org.radio", "org.radio.Player"))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Jazz")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(launcher).receiveResult(made, AppLauncherActivity.RESULT_OK, shortcut);

        // a folder
        addMenu(launcher, 2);
        // The folder name goes into the ViewIds.folder_name field and the positive button
        // confirms; idling runs any posted work before the grid is read.
        AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) folderDialog.findViewById(ViewIds.folder_name)).setText("Car");
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The three new cells appear in the order they were added.
        assertEquals(List.of("Radio", "Jazz", "Car"), names(launcher).subList(0, 3));

        // into the folder: the radio app there, and off the top of the list
        touch(dial(launcher, "Car"), false);
        addMenu(launcher, 0);
        pickApp(launcher, "org.radio", "org.radio.Player");
        assertEquals("Radio", names(launcher).get(0));
        launcher.onBackPressed();
        // A long press opens a menu whose row 0 removes the top-level Radio. The Radio inside the
        // folder stays, as the reopened launcher shows.
        touch(dial(launcher, "Radio"), true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("Jazz", "Car"), names(launcher).subList(0, 2));
        // Destroying and opening again makes the new activity read the saved cells instead of
        // keeping them in memory.
        controller.pause().stop().destroy();

        controller = open(0);
        launcher = controller.get();
        assertEquals(List.of("Jazz", "Car"), names(launcher).subList(0, 2));
        assertTrue(dial(launcher, "Car").getItemData() instanceof FolderCell);
        touch(dial(launcher, "Car"), false);
        assertEquals("Radio", names(launcher).get(0));
        // saved again (the cells have new ids now) and read again: the shortcut keeps its icon
        touch(dial(launcher, "Radio"), true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        controller.pause().stop().destroy();
        launcher = open(0).get();
        assertEquals(8, dial(launcher, "Jazz").getItemData().icon.getWidth());
        touch(dial(launcher, "Car"), false);
        assertEquals(null, names(launcher).get(0));
    }

    @Test
    public void tappingAnAppStartsItAndTheDashboardAppListsFollow() {
        AppLauncherActivity launcher = open(0).get();
        addMenu(launcher, 0);
        pickApp(launcher, "org.radio", "org.radio.Player");
        // Tapping an app dial starts that component and finishes the launcher.
        touch(dial(launcher, "Radio"), false);
        ComponentName radio = new ComponentName("org.radio", "org.radio.Player");
        assertEquals(radio, shadowOf(launcher).getNextStartedActivity().getComponent());
        assertTrue(launcher.isFinishing());

        // the dashboard's recent apps, kept as SpeedometerBaseActivity keeps a picked app (request 14)
        // and read back as DashboardView reads them; tapping one starts it, removing it keeps it out
        PackageManager pm = app.getPackageManager();
        AppIconCache icons = new AppIconCache(app);
        Intent picked = new Intent(Intent.ACTION_MAIN).setComponent(radio);
        ResolveInfo info = pm.resolveActivity(picked, PackageManager.MATCH_DEFAULT_ONLY);
        // Each new AppInfoCache here gets the same pair of file names, so a fresh instance that
        // calls loadCache sees what the previous one saved.
        AppInfoCache recent = new AppInfoCache(app, icons, pm, "speed_apps.xml", "speed_apps_cache.xml");
        assertTrue(recent.updateApp(new ShortcutCell(pm, info, icons.getIcon(radio, info), picked), -1L));
        recent.saveCache();

        recent = new AppInfoCache(app, icons, pm, "speed_apps.xml", "speed_apps_cache.xml");
        recent.loadCache();
        Cell shown = recent.getAppList().get(0);
        assertEquals("Radio", shown.name);
        assertNotNull(shown.icon);
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching the reloaded cell on a plain activity must start the same radio component, so
        // the saved list keeps the launch target.
        shown.launch(dashboard, null);
        assertEquals(radio, shadowOf(dashboard).getNextStartedActivity().getComponent());

        // Removal is by cell id; after saving, a fresh instance loads an empty list.
        recent.removeApp(shown.id);
        recent.saveCache();
        recent = new AppInfoCache(app, icons, pm, "speed_apps.xml", "speed_apps_cache.xml");
        recent.loadCache();
        assertTrue(recent.getAppList().isEmpty());
    }

    /** A press on a dashboard item that turns into a drag starts nothing on release; a tap does. */
    @Test
    public void aDashboardItemDraggedAwayIsNoTap() {
        DashItemView item = new DashItemView(app, 0, 1f, Color.WHITE);
        List<View> tapped = new ArrayList<>();
        item.setOnTouchActionListener(tapped::add);
        long t = SystemClock.uptimeMillis();
        // A 70-pixel horizontal move between down and up makes the press a drag, so the listener
        // must not fire. The plain touch that follows fires it exactly once.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 10, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 10, 0));
        assertTrue(tapped.isEmpty());
        touch(item, false);
        assertEquals(1, tapped.size());
    }

    /** A press on an app dial that turns into a drag starts nothing on release. */
    @Test
    public void anAppDialDraggedAwayStartsNothing() {
        AppLauncherActivity launcher = open(0).get();
        addMenu(launcher, 0);
        pickApp(launcher, "org.radio", "org.radio.Player");
        View radio = dial(launcher, "Radio");
        // Clearing the earlier starts, such as the picker, makes the null check below see only
        // what this gesture started.
        shadowOf(launcher).clearNextStartedActivities();
        long t = SystemClock.uptimeMillis();
        radio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 140-pixel vertical move turns the press into a drag; the launcher must neither start
        // the app nor finish.
        radio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 150, 0));
        radio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 150, 0));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDashboardAppListKeepsAnAppWhoseSavedIconFileIsDamaged() throws Exception {
        PackageManager pm = app.getPackageManager();
        AppIconCache icons = new AppIconCache(app);
        ComponentName radio = new ComponentName("org.radio", "org.radio.Player");
        Intent picked = new Intent(Intent.ACTION_MAIN).setComponent(radio);
        ResolveInfo info = pm.resolveActivity(picked, PackageManager.MATCH_DEFAULT_ONLY);
        AppInfoCache recent = new AppInfoCache(app, icons, pm, "speed_apps.xml", "speed_apps_cache.xml");
        assertTrue(recent.updateApp(new ShortcutCell(pm, info, icons.getIcon(radio, info), picked), -1L));
        recent.saveCache();
        // the icon file was cut short, e.g. by a power loss while it was written
        FileOutputStream icon = app.openFileOutput("org.radio.org.radio.Player.png", 0);
        icon.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        icon.close();

        recent = new AppInfoCache(app, icons, pm, "speed_apps.xml", "speed_apps_cache.xml");
        recent.loadCache();
        assertEquals(1, recent.getAppList().size());
        assertEquals("Radio", recent.getAppList().get(0).name);
        // The app stays in the list and gets the icon cache's default icon instead of being
        // dropped.
        assertEquals(icons.getDefaultIcon(), recent.getAppList().get(0).icon);
    }
}
