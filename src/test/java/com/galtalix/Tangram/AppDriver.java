package com.galtalix.Tangram;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.galtalix.Tangram.engine.LocalSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Tangram as a device would and drives it through its own views. The app's singletons
 * outlive one Robolectric test, so each launch starts them afresh.
 */
public class AppDriver {

    public ActivityController<Tangram> controller;
    public Tangram activity;

    public static void grantManifestPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
    }

    public static void resetSingletons() throws Exception {
        renew(LocalSettings.class, "factory");
        renew(ResourceCache.class, "factory");
    }

    private static void renew(Class<?> type, String field) throws Exception {
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    /** Launches Tangram and runs the launch through until the home menu shows. */
    public Tangram launch() throws Exception {
        resetSingletons();
        controller = Robolectric.buildActivity(Tangram.class).setup();
        activity = controller.get();
        idle(6000);
        return activity;
    }

    /** Reads a field the app keeps to itself; target null for a static field. */
    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Idles the main looper until the condition holds, for work done on the app's threads. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public void click(int id) {
        View v = view(id);
        v.performClick();
    }

    /** Taps the middle of a view where it stands on the screen, as a finger does, through the window. */
    public void tap(int id) {
        View v = view(id);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle(100);
    }
}
