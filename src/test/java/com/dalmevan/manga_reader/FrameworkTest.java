package com.dalmevan.manga_reader;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5: an autowired dialog of the framework, shown in the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {
    @BeforeClass
    public static void backend() throws Exception {
        Host.server();
    }

    @Test
    public void dialogTimerShowsItsTextsAndClosesAfterItsTime() throws Exception {
        Host.launch();
        android.app.Activity next = null;
        for (int i = 0; next == null && i < 100; i++) {
            Host.idle(100);
            next = Host.next();
        }
        final FragmentActivity main = (FragmentActivity) next;
        final DialogTimer dialog = DialogTimer.newInstance("Help", "How to search", 1);
        dialog.show(main.getSupportFragmentManager().beginTransaction(), "help", false);
        Host.idle(100);
        assertEquals("Help", ((TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer_title)).getText().toString());
        assertEquals("How to search", ((TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer_text)).getText().toString());
        final TextView timer = (TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer);
        assertTrue(Host.idleUntil(5000, new Callable<Boolean>() {
            public Boolean call() { return "X".equals(timer.getText().toString()); }
        }));
        timer.performClick();
        Host.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("help") == null);
    }
}
