/*
 * Acts as the device for the app in one Robolectric run. run() grants permissions, mounts storage,
 * adds other apps, and makes System.exit throw Exit. It then plays a start step, an optional fixes
 * step and start.steps, with settle after each. The Task stack mirrors the back stack: launch
 * pushes activities the app starts, finish pops finishing ones and hands back results, and
 * background marks a stack stopped by home. Static maps hold the service state shared by the
 * Services shadow and its helpers, and died clears them. Runner and Clock route the app's time
 * reads to now(), and output reports the final screen.
 */
package com.valnozo.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.policy.DecorContext;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test: plays the part of Android, the device and its user for the app
 * in Robolectric. It starts the manifest's launcher activity (or start.component) from the
 * Application, feeds the GPS fixes of start.fixes (a line: seconds, latitude, longitude, altitude,
 * speed m/s, bearing, accuracy), plays start.steps, draws a frame of each window after each step,
 * and at the end prints what the screen shows and what the app did outside it, and saves the
 * screen as start.png. The steps and options are listed in README.md (Start).
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.Services.class, Start.Receivers.class, Start.Permissions.class, Start.Located.class, Start.Sounds.class, Start.Volumes.class})
public class Start {
    // Static because the shadows and the static helpers read it outside the test instance; it is
    // set first thing in run(), and code that runs earlier sees null.
    private static Application app;

    /** An activity of the stack with the intent and request code (-1: none) it was started with. */
    private record Task(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
        Activity activity() {
            return controller.get();
        }
    }

    /** The app's activities, bottom first; all but the top one are stopped, and it too after home. */
    private final List<Task> stack = new ArrayList<>();
    // Set by home, and cleared when start, launch or finish brings a stack back; while it is set,
    // shown() returns nothing and launches do not pause or stop the top.
    private boolean background;
    /** The last intent to another app started for a result, and the activity that waits for it. */
    private Intent picked;
    // picked and picker are kept together: pick answers picked through picker's receiveResult, and
    // died clears picked.
    private Activity picker;
    // The permissions request already answered, so neither answer nor output handles it a second
    // time.
    private ShadowActivity.PermissionsRequest answered;
    // One line for each activity intent that resolved outside the app's package, printed at the
    // end.
    private final List<String> others = new ArrayList<>();
    // Compared by identity: broadcasts already recorded at start, those sent by broadcast steps
    // and those fired by notification steps are left out of the Broadcast lines, so only the app's
    // own sends print.
    private final Set<Intent> hostSent = Collections.newSetFromMap(new IdentityHashMap<>());

    /** System.exit from the app: Android would end the process; it is caught and the run goes on. */
    private static final class Exit extends SecurityException {
        /**
         * Its message matches the line that checkExit adds to exits.
         */
        Exit(int status) {
            super("Process exit(" + status + ")");
        }
    }

    // Static and never cleared, so exits caught during the run are still printed after died.
    private static final List<String> exits = new ArrayList<>();
    // checkExit throws only while this is true; run clears it in its finally, so an exit after the
    // run goes through.
    private static boolean catching;
    // Set by checkExit and read by play after each step, so the process is ended even when app
    // code caught the Exit itself.
    private static boolean exited;

    @Test
    @SuppressWarnings("removal")
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests; start.deny then takes back the ones it
        // lists.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String denied : list("start.deny")) shadowOf(app).denyPermissions(permission(denied));
        // Answers every data source with default media info, so any source the app gives a
        // MediaPlayer is accepted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Also stored in the static location, which Services.getSystemService hands to every
        // context.
        LocationManager lm = location = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        install();
        // Broadcasts recorded before the first step are marked as not the app's.
        hostSent.addAll(shadowOf(app).getBroadcastIntents());

        // checkPermission is empty, so no other permission is refused, while checkExit turns
        // System.exit into Exit whenever catching is set.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (!catching) return;
                exits.add("Process exit(" + status + ")");
                exited = true;
                throw new Exit(status);
            }
        });
        catching = true;
        System.setProperty("robolectric.createActivityContexts", "true"); // each activity its own base context, as on a device
        try {
            List<String> steps = new ArrayList<>();
            // The first step is always a start step built from start.component, start.action and
            // start.extras; an empty component means the launcher intent.
            steps.add("start:" + System.getProperty("start.component", "") + "|" + System.getProperty("start.action", "")
                    + "|" + System.getProperty("start.extras", ""));
            // The locations, when given, are fed right after the start and before the listed
            // steps.
            if (!System.getProperty("start.fixes", "").isEmpty()) steps.add("fixes:" + System.getProperty("start.fixes"));
            // Steps are split on ';' and trimmed; an empty one hits the empty case and does
            // nothing.
            steps.addAll(Arrays.asList(System.getProperty("start.steps", "").split(";")));
            for (String step : steps) play(step.trim());
            output();
        } finally {
            catching = false;
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    // A step then settle; a RuntimeException with an Exit in its cause chain is swallowed, and any
    // other is rethrown.
    private void play(String step) throws Exception {
        try {
            step(step);
            settle();
        } catch (RuntimeException e) {
            // The Exit may arrive wrapped in other exceptions, so the getCause chain is walked
            // until an Exit or its end.
            Throwable cause = e;
            while (cause != null && !(cause instanceof Exit)) cause = cause.getCause();
            if (cause == null) throw e;
        }
        // The process is ended after the step, whether the Exit reached here or was caught by the
        // app.
        if (exited) died();
    }

    private void step(String step) throws Exception {
        // Split at the first colon only, so arguments may hold colons, as provider URIs do.
        String[] s = step.split(":", 2);
        String arg = s.length > 1 ? s[1] : "";
        Task top = top();
        switch (s[0]) {
            case "" -> { }
            case "wait" -> pass(Long.parseLong(arg));
            // clock:90m becomes Duration.parse("PT90M") and adds 5,400,000 ms to ahead; clock:2d
            // becomes "P2D"; a negative result adds 0, so the clock never moves back.
            case "clock" -> ahead += Math.max(0, Duration.parse((arg.endsWith("d") ? "P" : "PT") + arg.toUpperCase()).toMillis());
            case "back" -> key(KeyEvent.KEYCODE_BACK);
            case "key" -> key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
            // The item goes straight to onOptionsItemSelected with the id that id() resolves; no
            // menu is inflated or shown.
            case "menu" -> top.activity().onOptionsItemSelected(new RoboMenuItem(id(arg)));
            // A tap holds for 50 ms, while long holds 100 ms past the long-press timeout so the
            // long press fires.
            case "tap" -> touch(topWindow(), arg, 50);
            case "long" -> touch(topWindow(), arg, ViewConfiguration.getLongPressTimeout() + 100);
            case "swipe" -> swipe(Arrays.stream(arg.split(",")).mapToInt(Integer::parseInt).toArray());
            // Targets only a window above the activity's own; with none, touch receives a null
            // root and prints "No view".
            case "dialog" -> touch(dialog(), arg, 50);
            case "type" -> type(arg);
            case "fixes" -> fixes(arg);
            case "start" -> start(arg);
            case "pick" -> pick(arg);
            case "front" -> front(arg);
            case "home" -> {
                if (top != null && !background) {
                    front(app.getPackageName()); // the usage stats: the app was in front until now
                    // userLeaving, pause, state save and stop follow the order a device uses when
                    // home is pressed.
                    top.controller().userLeaving().pause().saveInstanceState(new Bundle()).stop();
                    hide(top);
                    background = true;
                }
            }
            case "notify" -> notify(arg);
            case "broadcast" -> {
                // broadcast:ACTION|EXTRAS reads from index 0, the same form as start without its
                // class.
                Intent intent = intent(arg.split("\\|", -1), 0);
                hostSent.add(intent);
                app.sendBroadcast(intent);
            }
            case "grant", "deny" -> answer(permission(arg), s[0].equals("grant"));
            case "provider" -> provider(arg);
            case "backup", "restore" -> backup(s[0].equals("restore"));
            case "files" -> files(arg);
            // The path is relative to the run's folder, the parent of the app's data folder.
            case "cat" -> System.out.println(new String(Files.readAllBytes(app.getDataDir().getParentFile().toPath().resolve(arg)), StandardCharsets.UTF_8));
            default -> System.out.println("Unknown step " + step);
        }
    }

    /** start:CLASS|ACTION|EXTRAS, as the launcher or the system starts a component of the manifest. */
    private void start(String arg) throws Exception {
        // The -1 limit keeps empty fields, so "||a=1" gives three fields with an empty class and
        // action.
        String[] a = arg.split("\\|", -1);
        Intent intent = intent(a, 1);
        // With no class, the launcher intent gets only the parsed extras; the action field is not
        // applied.
        if (a[0].isEmpty()) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(intent);
        else intent.setComponent(new ComponentName(app, a[0]));
        // The class decides the dispatch: activities start through the app, services through
        // startService, receivers as a new instance whose onReceive runs at once with the app as
        // context, and providers are set up.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(type)) {
            // While in the background, starting the bottom activity's class restarts the existing
            // top instead of creating one, as returning to a task does.
            if (background && stack.get(0).activity().getClass() == type) {
                top().controller().restart().resume().visible();
                background = false;
            } else {
                // NEW_TASK is added because the start comes from the application context; settle
                // then picks the intent up and launch builds the activity.
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (Service.class.isAssignableFrom(type)) {
            app.startService(intent);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            Robolectric.setupContentProvider(type.asSubclass(ContentProvider.class));
        }
    }

    /** An intent of ACTION (a[from]) with the extras key=value,... (a[from + 1]). */
    private static Intent intent(String[] a, int from) {
        // Extras whose value is an integer become int extras, and other values become strings:
        // "n=3,s=x,f=1.5" gives int 3, "x" and "1.5"; entries without '=' are dropped.
        Intent intent = new Intent();
        if (a.length > from && !a[from].isEmpty()) intent.setAction(a[from]);
        for (String extra : (a.length > from + 1 ? a[from + 1] : "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 2 && kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }

    private void fixes(String file) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Offsets in the file are relative to this moment on the device's clock.
        long start = now();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.trim().split("\\s*,\\s*");
            // Lines with fewer than seven fields or starting with '#' are skipped; the '#' check
            // runs on the untrimmed line.
            if (f.length < 7 || line.startsWith("#")) continue;
            // An offset of 2.5 gives due = start + 2500, and pass waits until then; an offset
            // already passed gives a negative wait and no delay.
            long due = start + Math.round(Double.parseDouble(f[0]) * 1000);
            pass(due - now());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(f[1]));
            fix.setLongitude(Double.parseDouble(f[2]));
            fix.setAltitude(Double.parseDouble(f[3]));
            fix.setSpeed(Float.parseFloat(f[4]));
            fix.setBearing(Float.parseFloat(f[5]));
            fix.setAccuracy(Float.parseFloat(f[6]));
            // The location's time is its due time on the device's clock, not the wall clock.
            fix.setTime(due);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        // 200 ms of looper time lets the listeners' posted work for the last location run.
        idle(200);
    }

    /**
     * What Android does between two steps: runs the app's messages, starts the activities the app
     * asked for, finishes those that finished, ends services that stopped themselves, and draws.
     */
    private void settle() throws Exception {
        // Runs the messages that the step posted before looking at what changed.
        idle(300);
        // Repeats, idling 100 ms between passes, until a pass finds nothing to do, since a launch
        // or finish can start or finish further activities.
        for (boolean busy = true; busy; idle(100)) {
            busy = false;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; busy = true) launch(next);
            // Scans from the top down, so removing index i leaves the indexes still to be visited
            // valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    finish(i);
                    busy = true;
                }
            }
            running.forEach((name, service) -> {
                // started.remove is true only the first time, so the stop of a service that
                // stopped itself is posted once.
                if (shadowOf(service).isStoppedBySelf() && started.remove(name)) post(() -> stopIfIdle(name));
            });
        }
        // A final frame of every shown window, whether it changed or not.
        frame(true);
    }

    /** An activity the app started: one of its own goes on the stack, another app's is printed. */
    private void launch(Intent intent) throws Exception {
        Task top = top();
        // The request code is taken only when the next for-result record is this very intent
        // object; taking it consumes the record, and otherwise the code is -1.
        ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top.activity()).peekNextStartedActivityForResult();
        int code = forResult != null && forResult.intent == intent ? shadowOf(top.activity()).getNextStartedActivityForResult().requestCode : -1;
        // Permission requests get no screen here; grant: and deny: answer them.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // the permission dialog: grant or deny
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An unresolved intent or another app's activity is only recorded, and if it asks for a
        // result it becomes the one that pick: answers.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            others.add("To another app: " + intent + " " + intent.getExtras() + (code >= 0 ? " for result " + code : ""));
            if (code >= 0) {
                picked = intent;
                picker = top.activity();
            }
            return;
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        int mode = info.activityInfo.launchMode;
        // reduce keeps the last match, so the highest task of that class is used.
        Task same = stack.stream().filter(t -> t.activity().getClass() == type).reduce((a, b) -> b).orElse(null);
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // singleTask and singleInstance reuse any instance, and singleTop only the top one; the
        // tasks above it are finished and popped before it gets the new intent.
        if (same != null && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || same == top && singleTop)) {
            while (top() != same) {
                top().activity().finish();
                finish(stack.size() - 1);
            }
            // From the background the reused activity is restarted; otherwise it is paused around
            // onNewIntent and resumed.
            if (background) same.controller().newIntent(intent).restart().resume().visible();
            else same.controller().pause().newIntent(intent).resume();
            background = false;
            return;
        }
        // The old top pauses before the new one is built and resumed, and saves state and stops
        // only after it, as on a device.
        if (top != null && !background) top.controller().pause();
        stack.add(new Task(Robolectric.buildActivity(type, intent).setup(), intent, code));
        if (top != null && !background) {
            top.controller().saveInstanceState(new Bundle()).stop();
            hide(top);
        }
        background = false;
    }

    /** The activity at i finished: the one below gets its result, restarts and resumes. */
    private void finish(int i) {
        // Only the top, when not in the background, is resumed; activities below are already
        // stopped.
        boolean resumed = i == stack.size() - 1 && !background;
        Task done = stack.remove(i);
        if (resumed) done.controller().pause();
        Task below = top();
        if (resumed && below != null) {
            below.controller().restart();
            if (done.requestCode() >= 0) {
                // The result reaches the activity below after its restart and before its resume; a
                // request code of -1 means it was not started for a result.
                shadowOf(below.activity()).receiveResult(done.intent(), shadowOf(done.activity()).getResultCode(),
                        shadowOf(done.activity()).getResultIntent());
            }
            below.controller().resume().visible();
        }
        if (resumed) done.controller().stop();
        done.controller().destroy();
        View decor = done.activity().getWindow().getDecorView();
        // Removing the decor drops it from windows(), so it is neither drawn nor printed.
        if (decor.isAttachedToWindow()) done.activity().getWindowManager().removeViewImmediate(decor);
    }

    private static void hide(Task task) {
        // An invisible decor reports isShown false, so frames, shown() and overlays() skip it.
        task.activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    private Task top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The process ended: its activities, services and windows are gone; files and settings stay. */
    private void died() {
        // Windows are hidden rather than removed; files, settings and the exits list stay for
        // output.
        exited = false;
        for (View root : windows()) root.setVisibility(View.GONE);
        stack.clear();
        running.clear();
        binders.clear();
        started.clear();
        bound.clear();
        connected.clear();
        background = false;
        picked = null;
    }

    /** pick:PKG/CLASS, pick:URI (a sound picker) or pick:cancel answers the last intent to another app started for a result. */
    private void pick(String arg) {
        if (picked == null) {
            System.out.println("Nothing to pick for");
            return;
        }
        Intent data = null;
        // Any argument containing '/' parses to a component, so a sound URI also gives a name;
        // cancel, or text without '/', gives null and RESULT_CANCELED.
        ComponentName name = arg.equals("cancel") ? null : ComponentName.unflattenFromString(arg);
        Intent asked = picked.getParcelableExtra(Intent.EXTRA_INTENT);
        if (name != null && RingtoneManager.ACTION_RINGTONE_PICKER.equals(picked.getAction())) {
            data = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(arg));
        } else if (name != null && Intent.ACTION_PICK_ACTIVITY.equals(picked.getAction()) && asked != null) {
            // For a chooser of activities the result is the intent from EXTRA_INTENT aimed at the
            // chosen component.
            data = new Intent(asked).setComponent(name);
        } else if (name != null && Intent.ACTION_CREATE_SHORTCUT.equals(picked.getAction())) {
            // A shortcut result carries a MAIN intent for the component and the label it was
            // installed with.
            data = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(name))
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, label(name));
        } else if (name != null) {
            data = new Intent().setComponent(name);
        }
        Intent request = picked;
        picked = null;
        // The picker is paused around receiveResult and resumed after it, so the result arrives
        // before onResume; an activity no longer on the stack just gets the result.
        Task task = stack.stream().filter(t -> t.activity() == picker).findFirst().orElse(null);
        if (task != null) task.controller().pause();
        shadowOf(picker).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        if (task != null) task.controller().resume();
    }

    // Falls back to the short class name when the component is unknown to the package manager.
    private static String label(ComponentName name) {
        try {
            return app.getPackageManager().getActivityInfo(name, 0).loadLabel(app.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return name.getShortClassName();
        }
    }

    /** start.install: other apps' activities (PKG/CLASS/LABEL, a launcher entry, or .../shortcut). */
    private static void install() {
        for (String entry : list("start.install")) {
            // An entry such as "org.sample/.Main/Sample" adds org.sample.Main labelled Sample,
            // since createRelative expands a leading dot against the package.
            String[] p = entry.split("/");
            ComponentName name = ComponentName.createRelative(p[0], p[1]);
            ActivityInfo info = new ActivityInfo();
            info.packageName = p[0];
            info.name = name.getClassName();
            info.nonLocalizedLabel = p[2];
            info.exported = true;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p[0];
            info.applicationInfo.nonLocalizedLabel = p[2];
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            // Any fourth field makes the entry a shortcut creator instead of a launcher entry.
            boolean shortcut = p.length > 3;
            IntentFilter filter = new IntentFilter(shortcut ? Intent.ACTION_CREATE_SHORTCUT : Intent.ACTION_MAIN);
            filter.addCategory(shortcut ? Intent.CATEGORY_DEFAULT : Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
        }
    }

    /** front:PKG: the usage stats report that app as the one in front from now on. */
    private static void front(String pkg) {
        // The stats end at Long.MAX_VALUE, so the package stays in front until a later front: adds
        // another.
        UsageStats stats = new UsageStats();
        stats.mPackageName = pkg;
        stats.mBeginTimeStamp = stats.mLastTimeUsed = now();
        stats.mEndTimeStamp = Long.MAX_VALUE;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    /** notify:TITLE sends the app's notification action of that title, notify:content its content intent. */
    private void notify(String title) throws Exception {
        // The first match wins across notifications; within each one the content intent is checked
        // before its actions.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals("content") && n.contentIntent != null) {
                send(n.contentIntent);
                return;
            }
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (title.contentEquals(action.title)) {
                    send(action.actionIntent);
                    return;
                }
            }
        }
        System.out.println("No notification action " + title);
    }

    private void send(PendingIntent intent) throws Exception {
        // Broadcasts the pending intent fires are added to hostSent, so they are not printed as
        // the app's.
        int before = shadowOf(app).getBroadcastIntents().size();
        intent.send();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        hostSent.addAll(all.subList(before, all.size()));
    }

    /** grant:PERM or deny:PERM answers the system's permission dialog that the top activity opened. */
    private void answer(String permission, boolean grant) {
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        // After a deny the rationale flag is true, as after a user refuses once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        Activity activity = top().activity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no request, or one already answered, only the grant state changes.
        if (request == null || request == answered) return;
        answered = request;
        // Results come from current checks of every requested permission, so permissions granted
        // earlier are reported granted too.
        int[] results = Arrays.stream(request.requestedPermissions).mapToInt(app::checkSelfPermission).toArray();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static String permission(String name) {
        // "CAMERA" becomes "android.permission.CAMERA"; a name containing a dot is used as it
        // stands.
        return name.contains(".") ? name : "android.permission." + name;
    }

    /** provider:query|insert|update|delete:URI[:key=value&...[:WHERE]] through a ContentResolver. */
    private static void provider(String arg) {
        Matcher m = Pattern.compile("(\\w+):(content://[^:]+)(?::([^:]*))?(?::(.*))?").matcher(arg);
        if (!m.matches()) {
            System.out.println("Unknown provider step " + arg);
            return;
        }
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(m.group(2));
        ContentValues values = new ContentValues();
        // Every value is put as a string, so n=2 is stored as "2".
        for (String kv : m.group(3) == null ? new String[0] : m.group(3).split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) values.put(p[0], p[1]);
        }
        // Any operation other than insert, update or delete runs a query.
        switch (m.group(1)) {
            case "insert" -> System.out.println("Inserted " + resolver.insert(uri, values));
            case "update" -> System.out.println("Updated " + resolver.update(uri, values, m.group(4), null));
            case "delete" -> System.out.println("Deleted " + resolver.delete(uri, m.group(4), null));
            default -> {
                try (Cursor c = resolver.query(uri, null, m.group(4), null, null)) {
                    // A null cursor counts as 0 rows and prints none.
                    System.out.println("Rows " + (c == null ? 0 : c.getCount()));
                    while (c != null && c.moveToNext()) {
                        StringBuilder row = new StringBuilder(" ");
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Each column prints as name=value, with blobs shown as <blob> instead
                            // of their string form.
                            row.append(' ').append(c.getColumnName(i)).append('=')
                                    .append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
                        }
                        System.out.println(row);
                    }
                }
            }
        }
    }

    /**
     * backup copies the files that the manifest's backup agent's helpers name, as the platform does;
     * restore ends the app, wipes its data, puts them back and runs the agent's onRestore.
     */
    private void backup(boolean restore) throws Exception {
        File data = app.getDataDir();
        // The backup folder sits beside the data folder, so wiping the data leaves it untouched.
        File saved = new File(data.getParentFile(), "backup");
        Class<?> type = Class.forName(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName);
        BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(type.asSubclass(BackupAgentHelper.class)).create().get();
        if (restore) {
            died();
            for (String dir : new String[] {"files", "shared_prefs", "databases"}) {
                File[] inside = new File(data, dir).listFiles();
                // Only files directly inside these folders are deleted; subfolders stay.
                for (File f : inside == null ? new File[0] : inside) f.delete();
            }
            // Clearing the static shared preferences cache makes preferences read again from the
            // restored files.
            ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        }
        // The helpers registered in the agent's onCreate are read by reflection from its
        // dispatcher.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        for (BackupHelper helper : helpers.values()) {
            List<File> files = new ArrayList<>();
            if (helper instanceof SharedPreferencesBackupHelper) {
                for (String name : (String[]) ReflectionHelpers.getField(helper, "mPrefGroups")) {
                    files.add(new File(data, "shared_prefs/" + name + ".xml"));
                }
            } else if (helper instanceof FileBackupHelper) {
                File dir = ReflectionHelpers.getField(helper, "mFilesDir");
                for (String name : (String[]) ReflectionHelpers.getField(helper, "mFiles")) files.add(new File(dir, name));
            }
            for (File file : files) {
                Path inData = file.toPath().normalize();
                // data/shared_prefs/x.xml maps to backup/shared_prefs/x.xml, keeping the path
                // inside the data folder.
                Path inBackup = saved.toPath().resolve(data.toPath().relativize(inData));
                Path from = restore ? inBackup : inData;
                Path to = restore ? inData : inBackup;
                // Absent files are skipped without a line.
                if (!Files.exists(from)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                System.out.println((restore ? "Restored " : "Backed up ") + data.toPath().relativize(inData));
            }
        }
        if (restore) {
            // onRestore gets empty backup data, version code 1 and a temporary file as its new
            // state.
            File state = File.createTempFile("state", null);
            try (ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE)) {
                agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, newState);
            }
        }
    }

    /**
     * files lists what the app wrote in its data folder and on external storage, files:DIR one
     * folder; paths are relative to the run's folder, which holds both.
     */
    private static void files(String dir) throws Exception {
        Path run = app.getDataDir().getParentFile().toPath();
        // Without an argument both the data folder and external storage are listed; with one, only
        // that folder under the run's folder.
        List<File> roots = dir.isEmpty() ? List.of(app.getDataDir(), Environment.getExternalStorageDirectory()) : List.of(run.resolve(dir).toFile());
        System.out.println("Files:");
        for (File root : roots) {
            if (!root.exists()) continue;
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                // Each regular file prints its path relative to the run's folder and its size in
                // bytes.
                walk.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + run.relativize(p) + " " + p.toFile().length()));
            }
        }
    }

    // The windows: the activities', the dialogs' and popups' over them, and the app's overlays.

    private static List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        // Every root view registered with WindowManagerGlobal, shown or not, in its registration
        // order.
        return Arrays.stream(global.getViewRootNames()).map(global::getRootView).toList();
    }

    /** The top activity's window and its dialogs and popups over it, bottom first. */
    private List<View> shown() {
        if (top() == null || background) return List.of();
        Activity activity = top().activity();
        List<View> shown = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (View v : windows()) {
            // Only windows owned by the top activity, shown, and of a type below
            // FIRST_SYSTEM_WINDOW are added after the decor, in registration order.
            if (owner(v) == activity && v != shown.get(0) && v.isShown()
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                shown.add(v);
            }
        }
        return shown;
    }

    /** The windows shown that the app added outside its activities (the overlays), bottom first. */
    private static List<View> overlays() {
        // Shown windows whose owner is not an activity, such as those added with the application's
        // or a service's context.
        return windows().stream().filter(v -> v.isShown() && !(owner(v) instanceof Activity)).toList();
    }

    /** The activity (else the application or service) whose context a window was added with. */
    private static Context owner(View window) {
        // After the decor context case, wrappers are unwrapped until an Activity or a context that
        // is not a wrapper is reached.
        Context owner = window.getContext();
        // a panel's (the options menu's) decor context holds its activity apart from its base
        if (owner instanceof DecorContext) owner = ReflectionHelpers.<WeakReference<Context>>getField(owner, "mContext").get();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner;
    }

    private View topWindow() {
        List<View> shown = shown();
        // The last window shown is the one on top.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private View dialog() {
        List<View> shown = shown();
        // Index 0 is the activity's own decor, so only a second window counts as a dialog.
        return shown.size() > 1 ? shown.get(shown.size() - 1) : null;
    }

    /** A frame of each window shown (of those changed, unless all), as a display draws it. */
    private static void frame(boolean all) {
        for (View root : windows()) {
            // Windows not yet laid out, with zero width or height, are skipped; without all, only
            // dirty ones are drawn.
            if (root.isShown() && root.getWidth() > 0 && root.getHeight() > 0 && (all || root.isDirty())) {
                // The bitmap is thrown away; the draw runs the views' drawing code as a display
                // would.
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    // The user's part: keys, touches, typing.

    private void key(int code) {
        View root = topWindow();
        if (root == null) return;
        // DOWN and UP are 50 ms apart, with the looper idled between them, so the key repeat and
        // key handlers see a press.
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        idle(50);
        root.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
    }

    /** A touch held for ms on the view of that id (a name or a number) or text, or at pixel X,Y. */
    private void touch(View root, String target, long ms) {
        // "X,Y" is a pixel; a number or an id name goes through findViewById, and id() gives 0 for
        // unknown names; if that finds nothing the text is searched.
        View v = root == null || target.matches("\\d+,\\d+") ? null : id(target) != 0 ? root.findViewById(id(target)) : null;
        if (v == null && root != null) v = find(root, target);
        int[] at = new int[2];
        if (v != null) {
            // The touch lands at the centre of the view, in window coordinates.
            v.getLocationInWindow(at);
            at[0] += v.getWidth() / 2;
            at[1] += v.getHeight() / 2;
        } else if (root != null && target.matches("\\d+,\\d+")) {
            at = Arrays.stream(target.split(",")).mapToInt(Integer::parseInt).toArray();
        } else {
            System.out.println("No view " + target);
            return;
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, at[0], at[1]));
        // The looper is idled for the hold, so a long-press timer can fire before the UP.
        idle(ms);
        root.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1]));
    }

    /** A swipe of ten moves timed 16 ms apart, whatever the frames drawn between them added to the clock, so it flings the same each run. */
    private void swipe(int[] p) {
        View root = topWindow();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, p[0], p[1]));
        for (int i = 1; i <= 10; i++) {
            idle(16);
            // swipe:100,800,100,200 moves y to 740, 680 and on to 200, with event times 16 ms
            // apart; the UP comes at down + 160.
            root.dispatchTouchEvent(event(down, down + 16 * i, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 10f, p[1] + (p[3] - p[1]) * i / 10f));
        }
        root.dispatchTouchEvent(event(down, down + 160, MotionEvent.ACTION_UP, p[2], p[3]));
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        // Each event is tagged as coming from a touchscreen.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /** type:TEXT into the focused, else the first, text field of the dialog on top, else of the screen. */
    private void type(String text) {
        View root = topWindow();
        // The focused view is used only if it is an EditText; otherwise the first shown EditText
        // found depth-first.
        View field = root == null ? null : root.findFocus();
        if (!(field instanceof EditText)) field = root == null ? null : first(root, EditText.class);
        if (field == null) System.out.println("No text field");
        else ((EditText) field).setText(text);
    }

    private static View first(View v, Class<?> type) {
        // A matching but hidden view is passed over, and its children are still searched.
        if (type.isInstance(v) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static int id(String name) {
        // A number is taken as an id as it stands; getIdentifier gives 0 for a name the app does
        // not define.
        if (name.matches("\\d+")) return Integer.parseInt(name);
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static View find(View v, String text) {
        // Matches only shown TextViews whose whole text equals the target.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // The output: the screen, the texts drawn, the dialog, and what the app did outside its windows.

    private void output() throws Exception {
        // A full frame first, so the texts and layouts printed are current.
        frame(true);
        List<View> shown = shown();
        List<View> overlays = overlays();
        if (shown.isEmpty() && overlays.isEmpty()) {
            System.out.println("Screen: none" + (background ? " (the app is in the background)" : ""));
        } else if (!shown.isEmpty()) {
            System.out.println("Screen: " + top().activity().getClass().getName() + " \"" + top().activity().getTitle() + "\"");
            print(shown.get(0), "  ");
            System.out.println("Drawn:");
            for (View window : shown) drawn(window);
        }
        if (dialog() != null) {
            System.out.println("Dialog:");
            print(dialog(), "  ");
        }
        for (View overlay : overlays) {
            int[] at = new int[2];
            overlay.getLocationOnScreen(at);
            System.out.println("Overlay at " + at[0] + "," + at[1] + ":");
            print(overlay, "  ");
            System.out.println("Drawn:");
            drawn(overlay);
        }
        // A request not yet answered by grant: or deny: is reported as an open permission dialog.
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top().activity()).getLastRequestedPermission();
        if (request != null && request != answered) System.out.println("Permission dialog: " + Arrays.toString(request.requestedPermissions));
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The text is read by reflection from the toast's shadow; a toast with a view instead
            // prints the texts of that view.
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("Toast: " + (text != null ? text : toast.getView() != null ? texts(toast.getView()) : ""));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder line = new StringBuilder("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) line.append(" [").append(action.title).append(']');
            System.out.println(line);
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts the run itself sent are skipped.
            if (hostSent.contains(sent)) continue;
            // A broadcast carrying a key event prints its code and whether it is down or up.
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            System.out.println("Broadcast: " + sent.getAction() + (sent.getPackage() != null ? " to " + sent.getPackage() : "")
                    + (key != null ? " key " + key.getKeyCode() + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up") : ""));
        }
        others.forEach(System.out::println);
        sounds.forEach(System.out::println);
        exits.forEach(System.out::println);
        // Nothing is shown, so no image is saved.
        if (shown.isEmpty() && overlays.isEmpty()) return;
        // A display-sized bitmap; the windows are drawn at their screen positions, the activity
        // first, then its dialogs, then the overlays over them.
        Bitmap bitmap = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : Stream.concat(shown.stream(), overlays.stream()).toList()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /** A canvas that keeps the texts drawn on it. */
    private static final class Texts extends Canvas {
        /**
         * Each drawText override stores the text without calling super, so nothing is painted on
         * the bitmap.
         */
        final List<String> texts = new ArrayList<>();

        Texts(View v) {
            // At least 1 by 1, since createBitmap refuses a zero width or height.
            super(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            texts.add(new String(text, index, count));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                boolean isRtl, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }
    }

    /** The texts each of the app's own views shown drew itself (a group: in its onDraw). */
    private void drawn(View v) throws Exception {
        if (!v.isShown()) return;
        String type = v.getClass().getName();
        // Framework views are passed over, and their children are still visited below.
        if (!type.startsWith("android") && !type.startsWith("com.android") && !type.startsWith("com.google.android")) {
            Texts canvas = new Texts(v);
            // A group runs only its own onDraw, by reflection, so its children's texts are not
            // drawn into this canvas; the recursion below visits each child once.
            if (v instanceof ViewGroup) {
                Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
                onDraw.setAccessible(true);
                onDraw.invoke(v, canvas);
            } else {
                v.draw(canvas);
            }
            // Blank strings are dropped, and a view with no text left prints nothing.
            canvas.texts.removeIf(String::isBlank);
            if (!canvas.texts.isEmpty()) System.out.println("  " + name(v) + " " + String.join(" | ", canvas.texts));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) drawn(((ViewGroup) v).getChildAt(i));
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder all = new StringBuilder();
        // The texts of the children are joined with spaces and trimmed.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        return all.toString().trim();
    }

    private void print(View v, String indent) {
        // A view that is not visible is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Leaves always print, groups only when they have an id, with their position in the window
        // and their size.
        if (!(v instanceof ViewGroup) || v.getId() > 0) {
            System.out.println(indent + name(v) + text + " " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static String name(View v) {
        String name = v.getClass().getSimpleName();
        if (v.getId() <= 0) return name;
        // Resource ids carry a package byte in their top 8 bits; ids with none are printed as
        // numbers.
        if (v.getId() >>> 24 == 0) return name + "#" + v.getId();
        try {
            return name + "#" + app.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return name + "#" + v.getId();
        }
    }

    private static List<String> list(String property) {
        // "a,,b" gives [a, b], and an unset property gives an empty list.
        return Arrays.stream(System.getProperty(property, "").split(",")).filter(s -> !s.isEmpty()).toList();
    }

    /** Lets ms pass on the device's clock: in real time for the app's own timers and threads, and as much for the looper. */
    private static void pass(long ms) throws InterruptedException {
        long due = now() + ms;
        // Sleeps at most 100 ms at a time, then idles the looper by the device time that actually
        // passed; pass(250) sleeps 100, 100 and 50.
        for (long at = now(), was; at < due; idle(at - was)) {
            Thread.sleep(Math.min(due - at, 100));
            was = at;
            at = now();
        }
    }

    /** Lets looper time pass, drawing a frame of each changed window every 50 ms as a display does. */
    private static void idle(long ms) {
        for (long left = ms; left > 0; left -= 50) {
            // In 50 ms slices: 120 ms runs 50, 50 and 20; zero or less runs nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 50)));
            frame(false);
        }
    }

    /**
     * Robolectric with the app's classes instrumented (the runner's own are not), so that the time
     * they read is the device's clock, which clock: moves.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            // Adds Clock to Robolectric's own interceptors.
            all.add(new Clock());
            return all;
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            // Classes under these package prefixes are instrumented, so their calls reach Clock.
            for (String pkg : new String[] {"com.valnozo.", "com.fenronor.", "fenronor.", "app.", "common.", "c.b.", "resources."}) {
                config.addInstrumentedPackage(pkg);
            }
            // Start and its nested classes are excluded, so now() reads the real
            // System.currentTimeMillis instead of calling itself.
            return config.setDoNotInstrumentClassRegex("com\\.valnozo\\.core\\.Start\\b.*").build();
        }
    }

    /** System.currentTimeMillis and Calendar.getInstance, called from an instrumented class, read the device's clock. */
    public static class Clock extends Interceptor {
        public Clock() {
            super(new MethodRef(System.class, "currentTimeMillis"), new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) { // instrumented code binds getMethodHandle's
            throw new UnsupportedOperationException(signature.toString());
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // currentTimeMillis is bound to now(), which has the same ()J type.
            if (name.equals("currentTimeMillis")) return lookup.findStatic(Start.class, "now", type);
            // Every Calendar.getInstance overload keeps its own result, whose time is then set by
            // now(Calendar); getInstance(TimeZone) keeps the zone and takes the device's time.
            return MethodHandles.filterReturnValue(lookup.findStatic(Calendar.class, name, type),
                    lookup.findStatic(Start.class, "now", MethodType.methodType(Calendar.class, Calendar.class)));
        }
    }

    /** How far the device's clock is ahead of the wall clock: clock: moves it on, never back. */
    private static volatile long ahead;

    /** The device's clock: the wall clock, ahead by what clock: added. */
    static long now() {
        return System.currentTimeMillis() + ahead;
    }

    static Calendar now(Calendar calendar) {
        calendar.setTimeInMillis(now());
        return calendar;
    }

    // Android's part for the app's own services.

    private static final Map<ComponentName, Service> running = new HashMap<>();
    // running holds each created service by component; binders caches each one's onBind result
    // until the last unbind or destroy.
    private static final Map<ComponentName, IBinder> binders = new HashMap<>();
    // The components started and not yet stopped.
    private static final Set<ComponentName> started = new HashSet<>();
    // Each binding's intent, in bind order, so connect answers the connections in the order they
    // were made.
    private static final Map<ServiceConnection, Intent> bound = new LinkedHashMap<>();
    // The connections already given onServiceConnected or onNullBinding, so none is answered
    // twice.
    private static final Set<ServiceConnection> connected = new HashSet<>();
    // Counts across all services and is never reset, even by died.
    private static int startId;

    /**
     * startService and bindService reach the app's own services as on a device: a start or an
     * auto-creating bind creates the service, a bind hands its binder, the last unbind runs onUnbind,
     * and a service neither started nor bound is destroyed.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        /** Every context reaches the one location service (the application's), as on a device. */
        @Implementation
        @Override
        protected Object getSystemService(String name) {
            // Hands the manager stored in run() to every context; before run sets it, the default
            // lookup applies.
            return name.equals(Context.LOCATION_SERVICE) && location != null ? location : super.getSystemService(name);
        }

        @Implementation
        protected ComponentName startService(Intent intent) {
            if (!own(intent)) return super.startService(intent);
            // The service is created and started in a posted task, so it runs after the caller
            // returns; the intent is copied first.
            Intent copy = new Intent(intent);
            post(() -> {
                create(copy);
                started.add(copy.getComponent());
                connect();
                // onStartCommand runs after waiting bindings are connected, with flags 0 and the
                // next startId.
                running.get(copy.getComponent()).onStartCommand(copy, 0, ++startId);
            });
            // The component is returned at once, before the posted start runs.
            return intent.getComponent();
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return own(intent) ? startService(intent) : super.startForegroundService(intent);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            if (!own(intent)) return super.stopService(intent);
            // Returns whether it was started; the posted stop leaves the service running while any
            // binding to it remains.
            post(() -> stopIfIdle(intent.getComponent()));
            return started.remove(intent.getComponent());
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (!own(intent)) return super.bindService(intent, connection, flags);
            // The intent copy is kept per connection; the posted task creates the service only if
            // this binding still exists then, so an unbind in between cancels it.
            bound.put(connection, new Intent(intent));
            post(() -> {
                if ((flags & Context.BIND_AUTO_CREATE) != 0 && bound.containsKey(connection)) create(intent);
                connect();
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            Intent intent = bound.remove(connection);
            if (intent == null) {
                super.unbindService(connection);
                return;
            }
            connected.remove(connection);
            ComponentName name = intent.getComponent();
            post(() -> {
                // Nothing happens unless the service runs and this was its last binding; then
                // onUnbind runs, the binder is dropped, and the service stops if it was not
                // started.
                if (!running.containsKey(name) || bound.values().stream().anyMatch(i -> i.getComponent().equals(name))) return;
                running.get(name).onUnbind(intent);
                binders.remove(name);
                stopIfIdle(name);
            });
        }
    }

    /** A receiver gets the context it was registered on (an activity's: that activity), as on a device. */
    @Implements(BroadcastReceiver.class)
    public static class Receivers extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver self;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                // Uses the outer context of the context the receiver was registered with, which
                // for an activity's registration is the activity; with several registrations the
                // last one wins.
                if (w.broadcastReceiver == self) context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
            }
            super.onReceive(context, intent, abort);
        }
    }

    /** PackageManager.checkPermission answers for the app as its own check does (start.deny, grant:, deny:). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Permissions extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permission, String pkg) {
            // For the app's own package the answer follows checkSelfPermission, so start.deny and
            // the grant and deny steps show here too; before run sets app, the default answer
            // applies.
            return app != null && pkg.equals(app.getPackageName()) ? app.checkSelfPermission(permission) : super.checkPermission(permission, pkg);
        }
    }

    // The one manager from run(), shared by every context through Services.
    private static LocationManager location;

    /** Without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION granted a location request or last-known-fix call throws SecurityException, as on a device. */
    @Implements(LocationManager.class)
    public static class Located extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            allowed();
            return super.getLastKnownLocation(provider);
        }

        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            allowed();
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }

        private static void allowed() {
            // Throws only when both permissions are missing; either one allows the call.
            if (app != null && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION is granted");
            }
        }
    }

    private static final List<String> sounds = new ArrayList<>();

    /** Each sound the app starts playing, with its audio stream. */
    @Implements(MediaPlayer.class)
    public static class Sounds extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            super.start();
            // The line names the data source by reflection and the audio stream by its AudioSystem
            // name.
            sounds.add("Sound: " + ReflectionHelpers.getField(getDataSource(), "dataSource") + " on " + AudioSystem.streamToString(getTheAudioStreamType()));
        }
    }

    // Static, so every context and AudioManager reads the same volumes.
    private static final Map<Integer, Integer> volumes = new HashMap<>();

    /** The streams' volumes are the device's, the same through every context, each at its default at first. */
    @Implements(AudioManager.class)
    public static class Volumes extends ShadowAudioManager {
        @Implementation
        @Override
        protected int getStreamVolume(int stream) {
            // The first read of a stream stores and returns its default; later reads return what
            // is stored.
            return volumes.computeIfAbsent(stream, AudioSystem::getDefaultStreamVolume);
        }

        @Implementation
        @Override
        protected void setStreamVolume(int stream, int index, int flags) {
            // The index is stored as given, and the flags are ignored.
            volumes.put(stream, index);
        }
    }

    private static boolean own(Intent intent) {
        // Only explicit intents naming a component in the app's package count; others go to
        // Robolectric's default handling.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private static void post(Runnable task) {
        // The task runs when the main looper is next idled.
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void create(Intent intent) {
        // Each component is created at most once while running; the service is built with the
        // intent and its onCreate runs.
        if (running.containsKey(intent.getComponent())) return;
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            running.put(intent.getComponent(), Robolectric.buildService(type, intent).create().get());
        } catch (ClassNotFoundException e) {
            // A class named in an own intent but absent is reported as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Hands each binding to a running service its binder. */
    private static void connect() {
        // Iterates over a copy, since onServiceConnected may bind or unbind and change the map.
        for (Map.Entry<ServiceConnection, Intent> binding : new ArrayList<>(bound.entrySet())) {
            ComponentName name = binding.getValue().getComponent();
            if (!running.containsKey(name) || !connected.add(binding.getKey())) continue;
            // onBind runs once per component and its binder serves every binding; a null binder
            // gets onNullBinding instead.
            IBinder binder = binders.computeIfAbsent(name, n -> running.get(n).onBind(binding.getValue()));
            if (binder != null) binding.getKey().onServiceConnected(name, binder);
            else binding.getKey().onNullBinding(name);
        }
    }

    private static void stopIfIdle(ComponentName name) {
        // A service stops only when it is running, not started and no binding names it; its binder
        // is dropped before onDestroy.
        if (!running.containsKey(name) || started.contains(name)) return;
        if (bound.values().stream().anyMatch(i -> i.getComponent().equals(name))) return;
        binders.remove(name);
        running.remove(name).onDestroy();
    }
}
