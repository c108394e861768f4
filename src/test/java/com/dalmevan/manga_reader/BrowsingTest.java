/*
 * Drives the main screen under Robolectric against a local backend. Each test launches the app,
 * takes the main menu from the started activities, opens a page through the drawer and reads the
 * titles back from the shown grid's adapter. The helpers share one pattern: advance the main
 * looper in small steps while drawing frames, then poll a condition through Host.idleUntil. Layout
 * checks draw the whole window into a bitmap and sample a pixel just below the action bar. The Top
 * 100 test seeds extra server rows and removes them in a finally block.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreFavoritos;
import com.dalmevan.manga_reader.masters.coreusuarios;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.jalnenor.MGridView;
import com.jalnenor.ThreeStateButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.dalmevan.manga_reader.UsersTest.sql;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Top 100 lists, the online search with its filters, favourites, the local collection, row styles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsingTest {
    /**
     * Runs once per class, so every test in it uses the one backend that Host.server starts.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Host.server();
    }

    /**
     * Launches the app and polls for up to 15 s until an activity start is queued. Host.next then
     * hands that activity over, and it must be the main menu or the test fails here.
     */
    private static iuMenuPrincipal main() throws Exception {
        Host.launch();
        Host.idleUntil(15000, new Callable<Boolean>() {
            // peekNextStartedActivity leaves the intent queued, so Host.next can still take it
            // afterwards.
            public Boolean call() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; }
        });
        Activity a = Host.next();
        assertTrue(a instanceof iuMenuPrincipal);
        return (iuMenuPrincipal) a;
    }

    /** Lets time pass on the main looper's clock, drawing frames so that the drawer's slides settle. */
    static void later(Activity a, long ms) {
        // A 1x1 canvas is enough, because the draw pass runs for its side effects on animations
        // and layout, not for its pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Steps of 20 ms. later(a, 600) runs 30 rounds of idle and draw, and a remainder rounds
        // up: a call with 30 ms runs two rounds.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
        Host.idle(50);
    }

    /** Opens the drawer, taps one of its rows and waits for the drawer to close. */
    static void drawer(iuMenuPrincipal m, int row) {
        ((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(m.findViewById(R.id.navigation_drawer));
        // The 600 ms of frames let the opening slide finish before the click. The row is looked up
        // in the whole activity.
        later(m, 600);
        m.findViewById(row).performClick();
        // The longer wait covers the drawer closing and the new page taking the container.
        later(m, 1200);
    }

    /**
     * Sends a down at (1,1) and an up 50 ms later straight to the view. Views that act on touch
     * events, such as the ThreeStateButton genre buttons, get a full press this way.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static Fragment shown(iuMenuPrincipal m) {
        // The fragment now in R.id.container, which is the page picked from the drawer.
        return m.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static MGridView grid(iuMenuPrincipal m) {
        return (MGridView) shown(m).getView().findViewById(R.id.grid_listado);
    }

    /** The titles in the shown grid once it holds {@code rows} items (or after a wait). */
    private static String titles(final iuMenuPrincipal m, final int rows) throws Exception {
        // Exceptions count as not ready, because right after a page switch the fragment, its view
        // or the adapter may still be missing. If the count never matches within 10 s, the titles
        // present at that point are returned and the caller's assertion shows the difference.
        Host.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                try { return grid(m).getAdapter().getCount() == rows; } catch (Exception e) { return false; }
            }
        });
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = grid(m).getAdapter();
        // Titles are joined with "|" and have no separator before the first. A null adapter yields
        // "".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            b.append(i == 0 ? "" : "|").append(((CoreManga) adapter.getItem(i)).titulo);
        return b.toString();
    }

    /**
     * Counts the DialogTimer fragments attached to the activity. The tests use it to check that
     * the search help appears exactly once.
     */
    private static int helps(iuMenuPrincipal m) {
        int n = 0;
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof DialogTimer) n++;
        return n;
    }

    /**
     * The action bar's colour as opaque ARGB, used to tell whether the bar paints over a row.
     */
    private static final int BAR = 0xFF1565C0;

    /** The row lies wholly below the action bar as CustomActionBar.getHeigt sizes it, and the bar paints nothing over it. */
    static void belowBar(iuMenuPrincipal m, View row) {
        CustomActionBar bar = m.getCustomActionBar();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The bar's bottom in window coordinates is its top plus the dimension resource that
        // getHeigt names, in pixels. For example, a top of 0 and a 56dp resource at density 1 give
        // 56.
        int bottom = at[1] + m.getResources().getDimensionPixelSize(bar.getHeigt());
        row.getLocationInWindow(at);
        // The at array now holds the row's position, and the row's top must not lie above the
        // bar's bottom.
        assertTrue("row at " + at[1] + ", bar down to " + bottom, at[1] >= bottom);
        View root = m.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The whole decor view is drawn, so the sample also catches anything the bar paints
        // outside its laid-out height.
        root.draw(new Canvas(screen));
        // Samples one pixel below the row's top edge at its horizontal centre. The bar's colour
        // there means the bar covers the row.
        assertNotEquals(BAR, screen.getPixel(at[0] + row.getWidth() / 2, at[1] + 1));
    }

    private static int loads(String endpoint) {
        // Returns the backend's hit count for the endpoint, or 0 for an endpoint never called.
        return server.Backend.hits.getOrDefault(endpoint, 0);
    }

    /** The shown page's loading panel hides and, with the screen scrolled as it is, no more pages are asked for. */
    private static void loadsEnd(iuMenuPrincipal m, String endpoint) throws Exception {
        // Waits for the loading panel to go, then lets frames and idle time pass so that any page
        // load triggered by the scroll position has already been asked for.
        final View panel = shown(m).getView().findViewById(R.id.loading_panel);
        assertTrue(Host.idleUntil(10000, () -> panel.getVisibility() == View.GONE));
        later(m, 500);
        Host.idle(1500);
        // Takes a snapshot of the hit count. After three more seconds the count must be unchanged
        // and the panel still gone, which shows the grid has stopped requesting pages.
        int asked = loads(endpoint);
        later(m, 2000);
        Host.idle(1000);
        assertEquals(asked, loads(endpoint));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Long-presses the grid's first row and accepts the delete question. */
    private static void deleteFirst(iuMenuPrincipal m) {
        MGridView grid = grid(m);
        // Calls the long-click listener directly with row 0 and its child view. The listener must
        // return true, meaning it handled the press and raised the delete question.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
        accept(m);
    }

    private static void accept(iuMenuPrincipal m) {
        // Waits for the question to appear, accepts it, then waits again for the deletion and the
        // list refresh.
        later(m, 600);
        m.findViewById(R.id.btn_notification_message_accept).performClick();
        later(m, 600);
    }

    @Test
    public void topListsLoadPagesOfTwentyAndOpenTheManga() throws Exception {
        // Seeds 25 mangas, 'Paging 10' to 'Paging 34' (SYSTEM_RANGE includes both ends), so the
        // top-viewed list needs more than one page of 20.
        sql("INSERT INTO MANGAS (TITULO, IMG, AUTOR, NOMBREAUTOR, CABECERA1, CABECERA2, IDIOMA) SELECT 'Paging ' || X,"
                + " '', 9, 'Nobody', '', '', 0 FROM SYSTEM_RANGE(10, 34)");
        try {
            // With parental control off, the adult title (+17)Night Garden is listed alongside the
            // others.
            Sistema.parentalControl = false;
            iuMenuPrincipal m = main();
            drawer(m, R.id.lblTopVistos);
            assertTrue(shown(m) instanceof FragmentTops);
            // The first page must hold exactly 20 items, with the five most viewed in this order.
            assertTrue(titles(m, 20).startsWith("Iron Verdict|Blue Horizon|Cherry Days|(+17)Night Garden|Estrella Roja"));
            belowBar(m, grid(m).getChildAt(0));
            // Selecting the last row of the first page, index 19, brings the grid to its end, and
            // that should request the next page.
            grid(m).setSelection(19);
            later(m, 200);
            // The grid must grow to 31 titles, and loadsEnd then checks that it asks for nothing
            // more.
            assertEquals(31, titles(m, 31).split("\\|").length);
            loadsEnd(m, "app_top100visitas_frag.php");
            Host.snap(m, "top-viewed");

            drawer(m, R.id.lblTopVotados);
            assertTrue(titles(m, 20).startsWith("Blue Horizon|Iron Verdict|Licensed Saga|(+17)Night Garden|Cherry Days"));
            belowBar(m, grid(m).getChildAt(0));
            drawer(m, R.id.lblTopAdulto);
            // The adult list holds a single title.
            assertEquals("(+17)Night Garden", titles(m, 1));
            loadsEnd(m, "app_top100adult_frag.php");
            belowBar(m, grid(m).getChildAt(0));

            // Clicking the first row must start iuMenuManga and make that title the application's
            // current manga.
            grid(m).performItemClick(grid(m).getChildAt(0), 0, 0);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(iuMenuManga.class.getName(), next.getComponent().getClassName());
            assertEquals("(+17)Night Garden", Application.getInstance().getMangaActual().titulo);
        } finally {
            // Runs even after a failed assertion, so the seeded rows never reach the other tests.
            sql("DELETE FROM MANGAS WHERE TITULO LIKE 'Paging %'");
        }
    }

    @Test
    public void searchKeepsGenresInAndOutAndShowsTheHelpOnce() throws Exception {
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblBuscar);
        // The first visit to search shows the help dialog once.
        assertEquals(1, helps(m));
        View root = shown(m).getView();
        Spinner order = (Spinner) root.findViewById(R.id.cbOrden);
        // Order positions 1 and 2 give two different orderings of the same six titles. Each
        // selection only takes effect on the next search click.
        order.setSelection(1);
        m.getCustomActionBar().btnBuscar.performClick();
        assertEquals("Blue Horizon|Iron Verdict|Licensed Saga|(+17)Night Garden|Cherry Days|Estrella Roja", titles(m, 6));
        belowBar(m, grid(m).getChildAt(0));
        order.setSelection(2);
        m.getCustomActionBar().btnBuscar.performClick();
        assertEquals("Iron Verdict|Blue Horizon|Cherry Days|(+17)Night Garden|Estrella Roja|Licensed Saga", titles(m, 6));
        // A title that matches nothing. The empty result must still end the loading and stop
        // paging.
        m.getCustomActionBar().txtTitulo.setText("zzqx harbor");
        m.getCustomActionBar().btnBuscar.performClick();
        loadsEnd(m, "app_search_frag.php");
        assertEquals(0, grid(m).getAdapter().getCount());
        // Clears the title and the order so that the genre buttons below are the only criteria.
        m.getCustomActionBar().txtTitulo.setText("");
        order.setSelection(0);

        m.getCustomActionBar().btnFiltro.performClick();
        // ACTION is tapped once and DRAMA twice. The filter label must then read "ACTION, NOT
        // DRAMA", and after the page is reopened the buttons hold states 0 and 1.
        tap(root.findViewById(R.id.chkACTION));
        tap(root.findViewById(R.id.chkDRAMA));
        tap(root.findViewById(R.id.chkDRAMA));
        m.getCustomActionBar().btnBuscar.performClick();
        assertEquals("Blue Horizon|Estrella Roja", titles(m, 2));
        assertTrue(m.getCustomActionBar().lblFiltrosAplicados.getText().toString().contains("ACTION, NOT DRAMA"));
        Host.snap(m, "search");
        // Detaching and re-adding the page's view makes it attach again. The grid must still show
        // its two rows, and the language spinner must keep its adapter.
        ViewGroup page = (ViewGroup) root.getParent();
        page.removeView(root);
        page.addView(root);
        later(m, 100);
        assertEquals(2, grid(m).getChildCount());
        assertNotNull(((Spinner) root.findViewById(R.id.cbIdiomas)).getAdapter());

        // Opening search a second time must not show the help again, and the genre buttons keep
        // the states set above.
        drawer(m, R.id.lblBuscar);
        assertEquals(1, helps(m));
        root = shown(m).getView();
        assertEquals(0, ((ThreeStateButton) root.findViewById(R.id.chkACTION)).getState());
        assertEquals(1, ((ThreeStateButton) root.findViewById(R.id.chkDRAMA)).getState());
        m.getCustomActionBar().txtTitulo.setText("blue");
        m.getCustomActionBar().btnBuscar.performClick();
        assertEquals("Blue Horizon", titles(m, 1));
    }

    @Test
    public void pickedSourceStaysWhenTheSourcesAreUpdated() throws Exception {
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblBuscar);
        Spinner sources = (Spinner) shown(m).getView().findViewById(R.id.cbFuentes);
        assertTrue(sources.getCount() > 1);
        // Picks the second source, then fires an update of "fuentes" through the data context. The
        // spinner must stay on position 1.
        sources.setSelection(1);
        m.getDefaultDataContext().update("fuentes", "Name");
        Host.idle(100);
        assertEquals(1, sources.getSelectedItemPosition());
    }

    @Test
    public void quickGenreFilterAndParentalControl() throws Exception {
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblBuscar);
        View root = shown(m).getView();
        // The COMEDY button's parent holds a second child. Clicking it runs a search on that genre
        // alone, which returns one title.
        ViewGroup comedy = (ViewGroup) root.findViewById(R.id.chkCOMEDY).getParent();
        comedy.getChildAt(1).performClick();
        assertEquals("Cherry Days", titles(m, 1));

        // The ADULT genre row is hidden.
        assertEquals(View.GONE, ((View) root.findViewById(R.id.chkADULT).getParent()).getVisibility());
        ThreeStateButton ecchi = (ThreeStateButton) root.findViewById(R.id.chkECCHI);
        // Tapping ECCHI sets its state to 1 and also starts an alert activity. Accepting the alert
        // must open the frgConfiguracion settings page.
        tap(ecchi);
        later(m, 100);
        assertEquals(1, ecchi.getState());
        Activity alert = Host.next();
        assertTrue(alert instanceof com.dalmevan.manga_reader.masters.iuDialogAlert);
        alert.findViewById(R.id.btn_dialog_alert).performClick();
        later(m, 500);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("frgConfiguracion"));
    }

    @Test
    public void localFavouritesListAndDelete() throws Exception {
        // Seeds the local fav table with manga ids 2 and 4.
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (2, 0, 'Cherry Days')");
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (4, 0, 'Night Garden')");
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblFavorito);
        // The adult favourite is shown with its "(+17)" prefix.
        assertEquals("Cherry Days|(+17)Night Garden", titles(m, 2));
        belowBar(m, grid(m).getChildAt(0));
        Host.snap(m, "favourites");

        // Deleting the first row (Cherry Days, id 2) must leave one row and remove its fav record.
        deleteFirst(m);
        assertEquals("(+17)Night Garden", titles(m, 1));
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from fav where mangaid = 2"));
    }

    @Test
    public void loggedInFavouritesComeFromTheServer() throws Exception {
        // A one-element array, so the anonymous listener can pass the user back out.
        final coreusuarios[] user = new coreusuarios[1];
        coreusuarios.login("tester", "secret123", new coreusuarios.GetUserListener() {
            public void onError(String message) { }
            public void onUserInfoRecived(coreusuarios usuario, String message) { user[0] = usuario; }
            public void complete(coreusuarios usuario, String message) { }
        });
        // Polls for up to 8 s until onUserInfoRecived has stored the user.
        Host.idleUntil(8000, new Callable<Boolean>() {
            public Boolean call() { return user[0] != null; }
        });
        // With a user set, the favourites list must come from the server. The local Cherry Days
        // record is not shown, and only the server's Iron Verdict appears.
        Application.getInstance().setUser(user[0]);
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (2, 0, 'Cherry Days')");
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblFavorito);
        assertEquals("Iron Verdict", titles(m, 1));
    }

    @Test
    public void localCollectionListsFoldersAndDeletesOne() throws Exception {
        // Creates a folder under the local manga path holding an info.txt JSON, and the collection
        // page must read the title from that file.
        File folder = new File(Sistema.rutaMangas, "Quiet_Harbor");
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "info.txt"))) {
            w.write("{\"manga\":{\"title\":\"Quiet Harbor\",\"author\":\"Ana Ruiz\",\"year\":\"2023\",\"sinopse\":\"\","
                    + "\"top\":\"top.png\",\"header1\":\"header1.png\",\"estilos\":[\"Drama\"]}}");
        }
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblLocal);
        assertEquals("Quiet Harbor", titles(m, 1));
        belowBar(m, grid(m).getChildAt(0));
        Host.snap(m, "collection");

        deleteFirst(m);
        // Deleting the row must remove the whole folder from disk and leave the grid empty.
        assertFalse(folder.exists());
        assertEquals("", titles(m, 0));
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void rowStylesFromTheActionBar() throws Exception {
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblTopVotados);
        titles(m, 6);
        int[] layouts = {R.layout.row_manga_list, R.layout.row_manga_detail, R.layout.row_manga_fashion, R.layout.row_manga_fashion2};
        // The expected layout and column count for each style index. For example, style 2 uses
        // row_manga_fashion in 5 columns.
        int[] columns = {1, 2, 5, 2};
        android.widget.ListView options = (android.widget.ListView) m.findViewById(R.id.listOpciones);
        for (int style = 0; style < 4; style++) {
            m.findViewById(R.id.btnOptions).performClick();
            // Clicks the option row for each style in turn. The grid must adopt that style, and
            // its index must be stored under lastRowDisplaySelected.
            options.performItemClick(options.getChildAt(style), style, style);
            later(m, 1500);
            assertEquals(layouts[style], grid(m).getItemView());
            assertEquals(columns[style], grid(m).getNumColumns());
            assertEquals(style, frgConfiguracion.getPreferences().getInt("lastRowDisplaySelected", -1));
            Host.snap(m, "style" + style);
        }
    }

    @Test
    public void removingALocalFavouriteClearsTheRowsStar() throws Exception {
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (1, 0, 'Blue Horizon')");
        iuMenuPrincipal m = main();
        drawer(m, R.id.lblBuscar);
        m.getCustomActionBar().txtTitulo.setText("blue");
        m.getCustomActionBar().btnBuscar.performClick();
        assertEquals("Blue Horizon", titles(m, 1));
        later(m, 100);
        // The row of a local favourite shows the star.
        assertEquals(View.VISIBLE, grid(m).getChildAt(0).findViewById(R.id.row_manga_fav).getVisibility());

        // Deleting the favourite with no listener, then notifying the adapter, must rebind the row
        // without the star.
        coreFavoritos.deleteFavorito((CoreManga) grid(m).getAdapter().getItem(0), null);
        grid(m).getAdapter().notifyDataSetChanged();
        later(m, 100);
        assertEquals(View.GONE, grid(m).getChildAt(0).findViewById(R.id.row_manga_fav).getVisibility());
    }
}
