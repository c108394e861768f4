package com.dalmevan.manga_reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command: runs the program as Android would, with Robolectric as the host. It starts the
 * replacement backend on loopback, launches the launcher activity, starts each next screen the app asks for and
 * saves a picture of every screen it reaches under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @BeforeClass
    public static void backend() throws Exception {
        System.out.println("backend: " + Host.server());
    }

    @Test
    public void start() throws Exception {
        Activity screen = Host.launch();
        int n = 0;
        while (screen != null) {
            Host.idle(Long.getLong("start.wait", 4000));
            frames(screen, 1000);
            System.out.println("screen: " + screen.getClass().getName() + " -> " + Host.snap(screen, (++n) + "-" + screen.getClass().getSimpleName()));
            screen = Host.next();
        }
    }

    /** Shows frames for the given time with the clock moving, as a display would, so running animations end. */
    private static void frames(Activity screen, long millis) {
        View root = screen.getWindow().getDecorView();
        for (long t = 0; t < millis && root.getWidth() > 0; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
