/*
 * Robolectric tests that use framework widgets inside the app's real main screen: a timed dialog,
 * a grid bound to a list in the activity's data context, and an image bound through its
 * container's context. Each test first reaches the main screen through main(), which starts the
 * launcher activity and then waits for the activity the app starts next. The backend from
 * backend() has to be running before that happens. Assertions come after Host.idle calls because
 * showing, binding and timers only take effect when the main looper runs.
 */
package com.dalmevan.manga_reader;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreManga;
import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.MImageView;
import com.jalnenor.MLinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** An autowired dialog of the framework, shown in the running app, and bound widgets on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Host.server starts the backend only on its first call in the JVM, so every test class
        // that calls it shares one address.
        Host.server();
    }

    @Test
    public void dialogTimerShowsItsTextsAndClosesAfterItsTime() throws Exception {
        final FragmentActivity main = main();
        final DialogTimer dialog = DialogTimer.newInstance("Help", "How to search", 1);
        // The dialog is shown under the tag help, the same tag the last assertion looks up to
        // prove the dialog went away.
        dialog.show(main.getSupportFragmentManager().beginTransaction(), "help", false);
        Host.idle(100);
        assertEquals("Help", ((TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer_title)).getText().toString());
        assertEquals("How to search", ((TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer_text)).getText().toString());
        final TextView timer = (TextView) dialog.getDialog().findViewById(R.id.lbl_dialog_timer);
        // Polls the looper for up to 5000 ms until the timer label reads X. Only then is the label
        // clicked.
        assertTrue(Host.idleUntil(5000, new Callable<Boolean>() {
            public Boolean call() { return "X".equals(timer.getText().toString()); }
        }));
        timer.performClick();
        Host.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("help") == null);
    }

    /** The main screen, reached from the launcher. */
    private static MActivity main() throws Exception {
        Host.launch();
        android.app.Activity next = null;
        // Tries at most 100 times with 100 ms of looper time each, about ten seconds, because
        // Host.next returns null until the app has asked for an activity.
        for (int i = 0; next == null && i < 100; i++) {
            Host.idle(100);
            next = Host.next();
        }
        // If no activity started within the loop, this returns null.
        return (MActivity) next;
    }

    @Test
    public void boundGridDeletesAnItemAndAnIndex() throws Exception {
        MActivity main = main();
        ArrayList<Object> rows = new ArrayList<Object>(Arrays.asList("one", "two", "three"));
        // The test checks this same list object at the end, so the assertions show that the grid's
        // deletes act on it.
        main.getDefaultDataContext().set("rows", rows);
        MGridView grid = new MGridView(main);
        grid.setBindingContext("rows", null);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(grid);
        // Deletes by value first, then by index. Removing two leaves one, three, so index 0 then
        // removes one, and both the list and the adapter count must show only three.
        grid.delete("two", false);
        grid.delete(0, false);
        assertEquals(Arrays.asList("three"), rows);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void imageInAContainerFollowsItAfterReattachAndShowsItsDefault() throws Exception {
        MActivity main = main();
        CoreManga manga = new CoreManga();
        // The image binding gets a drawable resource id written as a string.
        manga.imagen = String.valueOf(R.drawable.ic_ok);
        main.getDefaultDataContext().set("cover", manga);
        MLinearLayout box = new MLinearLayout(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.BindingContext, "{Binding cover}").build());
        MImageView image = new MImageView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.BindingImage, "{Binding imagen}").addAttribute(R.attr.DefaultImage, "@drawable/ic_idle").build());
        box.addView(image);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(box);
        // a recycled row: detached and attached again
        box.removeView(image);
        // The data changes only after the image is added back, so the binding must still work for
        // a view that was detached.
        box.addView(image);
        manga.imagen = String.valueOf(R.drawable.ic_no);
        // Changing the field alone is not enough: update names the context key and the property,
        // which makes the bound views refresh.
        main.getDefaultDataContext().update("cover", "imagen");
        assertSame(main.getDrawable(R.drawable.ic_no).getConstantState(), image.getDrawable().getConstantState());
        // An empty imagen must make the view fall back to its DefaultImage attribute, ic_idle.
        manga.imagen = "";
        main.getDefaultDataContext().update("cover", "imagen");
        // Two drawables loaded from one resource are separate objects, so the check compares their
        // shared constant state instead.
        assertSame(main.getDrawable(R.drawable.ic_idle).getConstantState(), image.getDrawable().getConstantState());
    }
}
