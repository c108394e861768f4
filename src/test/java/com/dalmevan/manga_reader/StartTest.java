/*
 * Drives the app's main screen under Robolectric against the backend that Host.server() brings up.
 * It checks the hand-off from the launcher splash, which page opens first, each drawer entry,
 * login from the drawer, the continue-reading row, the action bar options, the back-key order and
 * the start-up dialogs. Most tests take a fresh iuMenuPrincipal from main(), which starts it
 * through Host.start and then calls settle. settle moves the main looper's clock in frame-sized
 * steps and draws the newest screen, so delayed posts and animations can finish. shows() searches
 * a view tree for visible text. Several tests change static Sistema fields, which every test in
 * the JVM shares.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dalmevan.manga_reader.BrowsingTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher to the main screen, the drawer, the action bar, the back key and the start-up dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Only makes sure the backend is up for the class; the returned address is not used here,
        // unlike the back-key test, which builds a news URL from it.
        Host.server();
    }

    @Test
    public void launcherShowsSplashThenNewsFilledFromServer() throws Exception {
        // Host.launch starts the launcher activity; it must be the SplashScreen, and its label
        // must already hold some text.
        final Activity splash = Host.launch();
        assertTrue(splash instanceof SplashScreen);
        assertFalse(((TextView) splash.findViewById(R.id.lbl_splas_screen)).getText().toString().isEmpty());
        // A one-element array lets the anonymous Callable hand back the activity it took from
        // Host.next, since a plain local could not be assigned from inside it.
        final Activity[] main = new Activity[1];
        // Idles for up to 90 s until the splash starts the next screen. The result is asserted, so
        // a timeout fails here instead of leaving main[0] null.
        assertTrue(Host.idleUntil(90000, new Callable<Boolean>() {
            public Boolean call() throws Exception { return (main[0] = Host.next()) != null; }
        }));
        // The splash must have finished itself when it handed over.
        assertTrue(splash.isFinishing());
        List<String> names = new ArrayList<>();
        // Every NAME in the backend's FUENTES table must be in Application's SOURCES, which shows
        // the splash loaded them from the server. Only containment is checked, so extra entries in
        // SOURCES are allowed.
        for (CoreSources s : Application.getInstance().SOURCES) names.add(s.Name);
        ResultSet rs = server.Backend.db().createStatement().executeQuery("SELECT NAME FROM FUENTES");
        while (rs.next()) assertTrue(names.contains(rs.getString(1)));
        final iuMenuPrincipal m = (iuMenuPrincipal) main[0];
        // The first page is the news fragment, and the action bar title is the news string.
        assertTrue(shown(m) instanceof frgNoticias);
        assertEquals(m.getString(R.string.news), ((TextView) m.findViewById(R.id.lblTitulo)).getText().toString());
        // The news arrives asynchronously, so this waits until some visible TextView under the
        // container reads exactly Welcome.
        assertTrue(Host.idleUntil(60000, new Callable<Boolean>() {
            public Boolean call() { return shows(m.findViewById(R.id.container), "Welcome"); }
        }));
    }

    @Test
    public void startPageFollowsPaginaInicioAndDescargas() throws Exception {
        // With pagina_inicio set to 3, the start page must be FragmentTops, and mTitle must be the
        // top_100_rated string.
        Sistema.pagina_inicio = 3;
        iuMenuPrincipal m = main(new Intent());
        assertTrue(shown(m) instanceof FragmentTops);
        assertEquals(m.getString(R.string.top_100_rated), m.mTitle);
        // The DESCARGAS extra overrides the start page: the downloads fragment shows even though
        // pagina_inicio is still 3.
        m = main(new Intent().putExtra("DESCARGAS", true));
        assertTrue(shown(m) instanceof frgDownloads);
    }

    @Test
    public void restrictedModeCapsStartPageToSearch() throws Exception {
        // With pagina_inicio 5 and stupidVariable set, the start page must be the frgListados of
        // tipo REMOTO.
        Sistema.pagina_inicio = 5;
        Sistema.stupidVariable = true;
        try {
            iuMenuPrincipal m = main(new Intent());
            assertEquals(frgListados.Tipo.REMOTO, ((frgListados) shown(m)).tipo);
        } finally {
            // Sistema is static, so the flag is cleared in finally; otherwise a failure would
            // carry it into other tests.
            Sistema.stupidVariable = false;
        }
    }

    @Test
    public void drawerEntriesOpenTheirPages() throws Exception {
        iuMenuPrincipal m = main(new Intent());
        // pages and types are parallel arrays: a click on pages[i] must show a fragment of class
        // types[i]. The first three entries must also be frgListados of tipo REMOTO, LOCAL and
        // FAVORITO, in that order.
        int[] pages = {R.id.lblBuscar, R.id.lblLocal, R.id.lblFavorito, R.id.lblTopVistos, R.id.lblTopVotados, R.id.lblTopAdulto, R.id.lblDownloads, R.id.lblNoticias};
        frgListados.Tipo[] lists = {frgListados.Tipo.REMOTO, frgListados.Tipo.LOCAL, frgListados.Tipo.FAVORITO};
        Class<?>[] types = {frgListados.class, frgListados.class, frgListados.class, FragmentTops.class, FragmentTops.class, FragmentTops.class, frgDownloads.class, frgNoticias.class};
        for (int i = 0; i < pages.length; i++) {
            m.findViewById(pages[i]).performClick();
            // settle lets the fragment transaction and the drawer animation end before shown(m) is
            // read.
            settle(300);
            assertEquals(types[i], shown(m).getClass());
            if (i < lists.length) assertEquals(lists[i], ((frgListados) shown(m)).tipo);
        }
        // Configuration is found by its fragment tag, not by what shown(m) returns.
        m.findViewById(R.id.lyConfiguracion).performClick();
        settle(500);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("frgConfiguracion"));
        // About and FAQ are clicked in turn, but only the FAQ is checked: the WebView of the
        // fragment tagged web must have loaded the FAQ address last.
        m.findViewById(R.id.lyAcercaDe).performClick();
        settle(300);
        m.findViewById(R.id.lyFaq).performClick();
        settle(300);
        Fragment web = m.getSupportFragmentManager().findFragmentByTag("web");
        assertEquals("http://comics-app.example/faq", shadowOf((WebView) web.getView().findViewById(R.id.web_iu_web_view)).getLastLoadedUrl());
        // The forums entry leaves the app. It starts an activity whose data string is the forum
        // address, read from the shadow application's queue of started activities.
        m.findViewById(R.id.lblForums).performClick();
        assertEquals("http://comics-app.example/forums/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The login button adds a fragment tagged login.
        m.findViewById(R.id.btn_loggin).performClick();
        settle(300);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("login"));
    }

    @Test
    public void drawerLogsInAndOpensTheProfile() throws Exception {
        final iuMenuPrincipal m = main(new Intent());
        m.findViewById(R.id.btn_loggin).performClick();
        settle(300);
        View login = m.getSupportFragmentManager().findFragmentByTag("login").getView();
        ((TextView) login.findViewById(R.id.input_username)).setText("tester");
        ((TextView) login.findViewById(R.id.input_password)).setText("secret123");
        // The login answer comes from the backend, so the lySelectUser row is awaited for up to 60
        // s rather than checked at once.
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(Host.idleUntil(60000, new Callable<Boolean>() {
            public Boolean call() { return m.findViewById(R.id.lySelectUser).getVisibility() == View.VISIBLE; }
        }));
        // That row opens the profile, which must be an frgUsuario under the tag ficha1.
        m.findViewById(R.id.lySelectUser).performClick();
        settle(500);
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("ficha1") instanceof frgUsuario);
    }

    @Test
    public void hiddenEntriesFollowRestrictedModeAndParentalControl() throws Exception {
        iuMenuPrincipal m = main(new Intent());
        // By default the adult tops entry is hidden and the most-viewed entry shows.
        assertEquals(View.GONE, m.findViewById(R.id.lblTopAdulto).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.lblTopVistos).getVisibility());
        Sistema.stupidVariable = true;
        try {
            // Checked on a freshly started main screen: with stupidVariable set, the most-viewed
            // and downloads entries are hidden, while the top-rated entry stays visible.
            m = main(new Intent());
            assertEquals(View.GONE, m.findViewById(R.id.lblTopVistos).getVisibility());
            assertEquals(View.GONE, m.findViewById(R.id.lblDownloads).getVisibility());
            assertEquals(View.VISIBLE, m.findViewById(R.id.lblTopVotados).getVisibility());
        } finally {
            Sistema.stupidVariable = false;
        }
    }

    @Test
    public void continueReadingRowListsBookmarks() throws Exception {
        // Puts one bookmark straight into the app's local marc2 table (chapter 2, page 3 of 10)
        // before the screen starts. The drawer's continue-reading row should then list Blue
        // Horizon.
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into marc2 (page, mangaid, sourceid, chapter, pages, titulo, image, cabecera, lastaccess) values (3, 1, 1, 2, 10, 'Blue Horizon', '', '', datetime())");
        iuMenuPrincipal m = main(new Intent());
        // btnSlide opens the drawer that holds the row.
        m.getCustomActionBar().btnSlide.performClick();
        settle(500);
        RecyclerView row = (RecyclerView) m.findViewById(R.id.last_7_readed);
        assertEquals(View.VISIBLE, m.findViewById(R.id.lblContinueLast).getVisibility());
        assertTrue(shows(row, "Blue Horizon"));
    }

    @Test
    public void continueReadingRowShowsOlderBookmarksWhenScrolled() throws Exception {
        // A recursive CTE inserts 20 bookmarks, Bookmark 1 to Bookmark 20. Bookmark i has
        // lastaccess i minutes ago, so Bookmark 20 is the oldest.
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into marc2 (page, mangaid, sourceid, chapter, pages, titulo, image, cabecera, lastaccess)"
                + " with recursive n(i) as (select 1 union all select i + 1 from n where i < 20)"
                + " select 1, i, 1, 1, 10, 'Bookmark ' || i, '', '', datetime('now', '-' || i || ' minutes') from n");
        iuMenuPrincipal m = main(new Intent());
        m.getCustomActionBar().btnSlide.performClick();
        settle(500);
        RecyclerView row = (RecyclerView) m.findViewById(R.id.last_7_readed);
        // RecyclerView keeps child views only for items near the visible area. shows() walks child
        // views, so the oldest bookmark is found only after six 2000 px scrolls to the right, each
        // followed by settle.
        for (int i = 0; i < 6; i++) {
            row.scrollBy(2000, 0);
            settle(100);
        }
        assertTrue(shows(row, "Bookmark 20"));
    }

    @Test
    public void actionBarAvatarOpensDrawerAndRowStyleIsKept() throws Exception {
        iuMenuPrincipal m = main(new Intent());
        DrawerLayout dl = (DrawerLayout) m.findViewById(R.id.drawer_layout);
        assertEquals(m.getString(R.string.news), ((TextView) m.findViewById(R.id.lblTitulo)).getText().toString());
        assertFalse(dl.isDrawerOpen(Gravity.LEFT));
        m.getCustomActionBar().btnSlide.performClick();
        settle(500);
        assertTrue(dl.isDrawerOpen(Gravity.LEFT));
        m.findViewById(R.id.btnOptions).performClick();
        ListView options = (ListView) m.findViewById(R.id.listOpciones);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The options list has four rows; performItemClick gets a null view, position 3 and id 3.
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, 3, 3);
        settle(500);
        // The choice is stored as lastRowDisplaySelected in frgConfiguracion's preferences.
        assertEquals(3, frgConfiguracion.getPreferences().getInt("lastRowDisplaySelected", -1));
        m.findViewById(R.id.lblTopVotados).performClick();
        settle(500);
        // The style chosen before the tops page opened applies to it: its grid uses
        // row_manga_fashion2.
        assertEquals(R.layout.row_manga_fashion2, ((FragmentTops) shown(m)).grid.getItemView());
        m.findViewById(R.id.btnOptions).performClick();
        // Choosing option 1 while the tops page shows switches its grid to row_manga_detail and
        // stores 1. The longer settle gives the change time to reach the grid.
        options.performItemClick(null, 1, 1);
        settle(1500);
        assertEquals(R.layout.row_manga_detail, ((FragmentTops) shown(m)).grid.getItemView());
        assertEquals(1, frgConfiguracion.getPreferences().getInt("lastRowDisplaySelected", -1));
    }

    /** A null options list, which setOpciones accepts, leaves the bar's options without rows. */
    @Test
    public void nullOptionsListLeavesTheOptionsEmpty() throws Exception {
        iuMenuPrincipal m = main(new Intent());
        m.getCustomActionBar().setOpciones(null);
        m.findViewById(R.id.btnOptions).performClick();
        settle(300);
        // ListView.getCount counts adapter rows, so the list must be empty after
        // setOpciones(null).
        assertEquals(0, ((ListView) m.findViewById(R.id.listOpciones)).getCount());
    }

    @Test
    public void backClosesDrawerThenNewsThenBannerThenAsksToExit() throws Exception {
        final iuMenuPrincipal m = main(new Intent());
        DrawerLayout dl = (DrawerLayout) m.findViewById(R.id.drawer_layout);
        m.getCustomActionBar().btnSlide.performClick();
        settle(500);
        // Each back press is checked before the next. First, an open drawer is closed.
        m.onBackPressed();
        settle(500);
        assertFalse(dl.isDrawerOpen(Gravity.LEFT));
        // noticiasListener is given a news URL on the backend, as a news arrival would.
        // onPageFinished is called by hand because Robolectric's WebView loads nothing.
        m.noticiasListener.OnNoticiasArrived(Host.server() + "/news/1");
        settle(600);
        WebView web = (WebView) m.findViewById(R.id.web_noticias);
        shadowOf(web).getWebViewClient().onPageFinished(web, Host.server() + "/news/1");
        View news = m.findViewById(R.id.ly_container_webview_noticia);
        assertEquals(View.VISIBLE, news.getVisibility());
        // A back press right after the page finishes leaves the news view visible.
        m.onBackPressed();
        assertEquals(View.VISIBLE, news.getVisibility());
        // Waits until btnCloseNew has a click listener; only after that does back hide the news
        // view.
        assertTrue(Host.idleUntil(40000, new Callable<Boolean>() {
            public Boolean call() { return m.findViewById(R.id.btnCloseNew).hasOnClickListeners(); }
        }));
        m.onBackPressed();
        assertEquals(View.GONE, news.getVisibility());
        // With nothing else open, back shows the notificator (status SHOW), a second back hides it
        // again (HIDE), and the activity keeps running.
        m.onBackPressed();
        settle(1000);
        assertEquals(NotificationMessage.Status.SHOW, m.notificator.status);
        m.onBackPressed();
        settle(1000);
        assertEquals(NotificationMessage.Status.HIDE, m.notificator.status);
        assertFalse(m.isFinishing());
        // A third back shows the notification; accepting it finishes the activity, and after 300
        // ms of idling it is destroyed.
        m.onBackPressed();
        settle(1000);
        m.findViewById(R.id.btn_notification_message_accept).performClick();
        assertTrue(m.isFinishing());
        Host.idle(300);
        assertTrue(m.isDestroyed());
    }

    @Test
    public void whatsNewShowsOnceThenTheRatingQuestionWhenDue() throws Exception {
        iuMenuPrincipal m = main(new Intent());
        // On first start the version dialog is added under the empty tag, and the preferences
        // store Sistema.getAppVersion() as version.
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("") instanceof dialogVersion);
        assertEquals(Sistema.getAppVersion(), frgConfiguracion.getPreferences().getInt("version", 0));
        // The apprater preferences are set to 6 launches and a first launch at 1 ms since the
        // epoch. The next main screen must then show no version dialog but an AlertDialog.
        m.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
        m = main(new Intent());
        assertEquals(null, m.getSupportFragmentManager().findFragmentByTag(""));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static iuMenuPrincipal main(Intent intent) throws Exception {
        // Host.start receives the intent with iuMenuPrincipal set as its class, then a second of
        // settle lets the start page come into place.
        iuMenuPrincipal m = (iuMenuPrincipal) Host.start(intent.setClass(RuntimeEnvironment.getApplication(), iuMenuPrincipal.class));
        settle(1000);
        return m;
    }

    /** Runs the main looper with its clock moving and draws the newest screen, so animations and delayed posts complete. */
    private static void settle(long millis) {
        // 16 ms steps, about one frame at 60 fps. Each step runs the tasks that are due and then
        // draws, so 1000 ms gives 63 steps.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The last entry in Host.activities is taken as the newest screen. Drawing is skipped
            // until its decor view has a width, because a bitmap of width 0 cannot be made.
            View root = Host.activities.get(Host.activities.size() - 1).get().getWindow().getDecorView();
            if (root.getWidth() > 0) root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Host.idle(100);
    }

    private static boolean shows(View v, String text) {
        // Depth-first search: a view that is not VISIBLE ends its branch, so text under a GONE or
        // INVISIBLE parent never counts. Only an exact match of the whole text counts.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
