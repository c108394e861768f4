package com.dalmevan.manga_reader;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The Android host's part under Robolectric: the backend on loopback, launching, starting what the app asks for. */
public final class Host {
    private static String base;
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Host() {}

    /** Starts the replacement backend once per JVM and points the app at it through its setting. */
    public static synchronized String server() throws Exception {
        if (base == null) {
            base = server.Backend.start(0);
            System.setProperty("mangareader.server", base);
        }
        return base;
    }

    /** Launches the manifest's launcher activity, as the home screen would. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        idle(200);
        return c.get();
    }

    /** Starts the services and the next activity that the app asked for; returns that activity or null. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /** Runs the main looper for about the given time, letting background work post back. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            destroyFinished();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
    }

    /**
     * Destroys each finished activity through its controller, as Android does: onDestroy, then its views detach.
     * Activities of an earlier test (another application instance) are let go.
     */
    private static void destroyFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().getApplication() != RuntimeEnvironment.getApplication()) activities.remove(c);
            else if (c.get().isFinishing() && !c.get().isDestroyed()) c.close();
        }
    }

    /** Runs the main looper until the condition holds or the time is out; returns the condition. */
    public static boolean idleUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.call()) return true;
        }
        return condition.call();
    }

    /** Saves a picture of the activity's window under target/screens/NAME.png. */
    public static File snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
