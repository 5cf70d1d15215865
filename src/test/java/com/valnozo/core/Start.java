package com.valnozo.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start command, not a test: plays the host's part for the app in Robolectric. It starts the
 * manifest's launcher activity (or the component named by start.component) from the Application,
 * feeds GPS fixes from the file start.fixes (a line: seconds, latitude, longitude, altitude, speed
 * m/s, bearing, accuracy), plays start.steps (tap:ID, text or x,y; menu:ID; back; wait:MS; an ID is a name or a number), saves the
 * window as start.png and prints the texts on screen. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Application app;
    private Activity activity;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        String name = System.getProperty("start.component", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setComponent(new ComponentName(app, name));
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 2 && kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        if (!System.getProperty("start.action", "").isEmpty()) intent.setAction(System.getProperty("start.action"));
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(type)) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type.asSubclass(Activity.class), intent).create();
            startServices();
            activity = controller.start().postCreate(null).resume().visible().get();
        } else if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            Robolectric.setupContentProvider(type.asSubclass(ContentProvider.class));
        }
        idle(500);

        String fixes = System.getProperty("start.fixes", "");
        if (!fixes.isEmpty()) {
            double last = 0;
            for (String line : Files.readAllLines(Paths.get(fixes))) {
                String[] f = line.trim().split("\\s*,\\s*");
                if (f.length < 7 || line.startsWith("#")) continue;
                double t = Double.parseDouble(f[0]);
                pass((long) ((t - last) * 1000));
                last = t;
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(f[1]));
                fix.setLongitude(Double.parseDouble(f[2]));
                fix.setAltitude(Double.parseDouble(f[3]));
                fix.setSpeed(Float.parseFloat(f[4]));
                fix.setBearing(Float.parseFloat(f[5]));
                fix.setAccuracy(Float.parseFloat(f[6]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(fix);
            }
            idle(500);
        }

        for (String step : System.getProperty("start.steps", "").split(";")) {
            String[] s = step.trim().split(":", 2);
            if (s[0].equals("wait")) pass(Long.parseLong(s[1]));
            else if (s[0].equals("back")) current().onBackPressed();
            else if (s[0].equals("menu")) current().onOptionsItemSelected(new RoboMenuItem(id(s[1])));
            else if (s[0].equals("tap")) tap(s[1]);
            else if (s[0].isEmpty()) continue;
            idle(300);
        }

        Activity shown = current();
        if (shown == null) return;
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        print(root, "  ");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }

    /** The host's part for services: the ones the app started run and answer its bindService. */
    private void startServices() {
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            Service service = Robolectric.buildService(serviceClass(next), next).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(next.getComponent(), service.onBind(next));
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top: the one last started by the app, else the first one. */
    private Activity current() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null) {
            Class<?> type = Class.forName(next.getComponent() != null ? next.getComponent().getClassName() : "");
            if (Activity.class.isAssignableFrom(type)) {
                activity = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    private int id(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void tap(String target) throws Exception {
        View root = current().getWindow().getDecorView();
        if (target.matches("\\d+,\\d+")) {
            String[] xy = target.split(",");
            touch(root, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            return;
        }
        View v = id(target) != 0 ? root.findViewById(id(target)) : null;
        if (v == null) v = find(root, target);
        if (v == null) {
            System.out.println("No view " + target);
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(root, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    private static void touch(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? "#" + idName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!(v instanceof ViewGroup) || !id.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private String idName(int id) {
        if (id >>> 24 == 0) return Integer.toString(id);
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return Integer.toString(id);
        }
    }

    /** Lets time pass for the looper and, in real time, for the app's own timers and threads. */
    private static void pass(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 100) {
            Thread.sleep(100);
            idle(100);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 0)));
    }
}
