/*
 * Drives the main screen end to end against the shared backend under Robolectric: the News tab,
 * news and notify notifications, the maintenance banner, the package-replaced relaunch and update
 * checks. Tests change the backend's tables through sql() to set up a case and undo the change in
 * finally blocks, so a failing assertion still leaves the default rows for the next test.
 * mainScreen() launches the app and returns the activity the splash starts. News, dialogs and
 * notifications come from background work, so checks poll with Host.idleUntil. Started intents are
 * read from Robolectric's queue, which clearStarted() drains before any click whose intent is
 * checked.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AutoScrollViewPager.AutoScrollViewPager;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreNoticias;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.NotificacionNoticias;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.iuDialogAlert;
import com.dalmevan.manga_reader.masters.coreusuarios;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.jalnenor.MGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
    @BeforeClass
    public static void backend() throws Exception {
        // The backend must be running before the first test of the class; the returned base URL is
        // read again by later tests.
        Host.server();
    }

    /**
     * Runs the statements in order on one JDBC connection to the backend's database; if one fails,
     * the rest are skipped, and try-with-resources still closes the statement and the connection.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = server.Backend.db(); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    /**
     * The screen counts as reached only once some activity has been queued as started, within 15
     * seconds; Host.next() then supplies the Activity that is returned.
     */
    private static Activity mainScreen() throws Exception {
        Host.launch();
        assertTrue(Host.idleUntil(15000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return Host.next();
    }

    /**
     * The list counts as loaded only when its adapter exists and holds at least one row, because
     * the news arrive from a background fetch.
     */
    private static MGridView newsList(Activity main) throws Exception {
        final MGridView list = (MGridView) main.findViewById(R.id.list_datos_noticias);
        assertTrue(Host.idleUntil(15000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * getNextStartedActivity removes the head of the queue, so looping until it returns null
     * empties the queue.
     */
    private static void clearStarted() {
        while (nextStarted() != null) ;
    }

    /**
     * Advances the main looper's clock by ms, which runs delayed posts that are due by then, such
     * as the carousel's auto-scroll.
     */
    private static void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null
     * if there is none.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Waits up to 20 seconds but asserts nothing; it returns find's result, null on timeout, and
     * leaves the check to the caller.
     */
    private static Notification notification(String text) throws Exception {
        Host.idleUntil(20000, () -> find(text) != null);
        return find(text);
    }

    /**
     * A match is a substring of either the notification's text or its title; the first match in
     * the manager's list wins.
     */
    private static Notification find(String text) {
        for (Notification n : notifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if ((t != null && t.toString().contains(text)) || (title != null && title.toString().contains(text))) return n;
        }
        return null;
    }

    @Test
    public void newsTabShowsHeaderCarouselAndNews() throws Exception {
        Activity main = mainScreen();
        MGridView list = newsList(main);
        // The carousel is the single header view; the adapter's items start with the news, not the
        // header.
        assertEquals(1, list.getHeaderViewCount());
        assertEquals("Welcome", ((CoreNoticias.Noticias) list.getAdapter().getItem(0)).titulo);
        BrowsingTest.belowBar((iuMenuPrincipal) main, list.getChildAt(0));
        AutoScrollViewPager pager = (AutoScrollViewPager) main.findViewById(R.id.pager_cabecera_noticias);
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.pager_frg_visor_imagenes_indicador);
        // Two indicator dots, one per header row in the backend.
        assertEquals(2, dots.getChildCount());
        Host.snap(main, "news-tab");
        int page = pager.getCurrentItem();
        // Five seconds of clock make the pager auto-scroll exactly one page forward.
        clock(5000);
        assertEquals(page + 1, pager.getCurrentItem());
        // The dot index wraps modulo 2; for example, page 4 moves to 5, so dot 1 must be drawn
        // with checkbox_blank_circle.
        ImageView dot = (ImageView) dots.getChildAt((page + 1) % 2);
        assertEquals(R.drawable.checkbox_blank_circle, shadowOf(dot.getDrawable()).getCreatedFromResId());
        Host.idle(300);
        // Even positions show Blue Horizon and odd ones Iron Verdict, the same parity as the dots.
        // The read button's intent must carry the shown header's link, /news/1 or /news/2.
        String title = (page + 1) % 2 == 0 ? "Blue Horizon" : "Iron Verdict";
        // The read button is found under the title's grandparent, the row layout that holds both.
        View read = ((View) findText(pager, title).getParent().getParent()).findViewById(R.id.btn_row_cabecera_leer);
        clearStarted();
        read.performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Host.server() + ((page + 1) % 2 == 0 ? "/news/1" : "/news/2"), browser.getDataString());

        // Launched again while the process lives: the cached news come at once and the new splash's fetch
        // delivers them again, to both News pages; each keeps one header and its news.
        final int fetched = server.Backend.hits.getOrDefault("app_noticias.php", 0);
        MGridView second = newsList(mainScreen());
        // A rise in the hit counter proves that the second launch fetched again instead of only
        // reusing the cached news.
        assertTrue(Host.idleUntil(10000, () -> server.Backend.hits.getOrDefault("app_noticias.php", 0) > fetched));
        Host.idle(500);
        // Both the old page and the new one must keep exactly one header and the same first news,
        // so a repeated delivery must not add a second carousel.
        for (MGridView shown : new MGridView[] {list, second}) {
            assertEquals(1, shown.getHeaderViewCount());
            assertEquals("Welcome", ((CoreNoticias.Noticias) shown.getAdapter().getItem(0)).titulo);
        }
    }

    @Test
    public void newsRowsOpenMangaReadChapterOrFollowLink() throws Exception {
        Activity main = mainScreen();
        MGridView list = newsList(main);
        // Rows are built directly from the adapter: row 0 is plain news, and row 1 is tied to a
        // chapter.
        View news = list.getAdapter().getView(0, null, list);
        View chapter = list.getAdapter().getView(1, null, list);
        CoreNoticias.Noticias item = (CoreNoticias.Noticias) list.getAdapter().getItem(1);
        // Plain news keeps its chapter section hidden.
        assertEquals(View.GONE, news.findViewById(R.id.ly_row_noticias_capitulo).getVisibility());
        clearStarted();
        news.findViewById(R.id.btn_row_noticias_noticia_link).performClick();
        assertEquals(Host.server() + "/news/1", nextStarted().getDataString());

        chapter.findViewById(R.id.lbl_row_noticias_noticia_ver).performClick();
        // Opening the manga loads it in the background first, so the test waits for the started
        // activity.
        assertTrue(Host.idleUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(iuMenuManga.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Estrella Roja", Application.getInstance().getMangaActual().titulo);

        chapter.findViewById(R.id.lbl_row_noticias_noticia_leer).performClick();
        assertTrue(Host.idleUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent reader = nextStarted();
        assertEquals(iuMenuVisor.class.getName(), reader.getComponent().getClassName());
        // The reader gets the chapter as a serialized extra; its ID and source ID must match the
        // news item, and its number is 2.
        CoreCapitulo cap = (CoreCapitulo) reader.getSerializableExtra("CHAPTER_OBJECT");
        assertEquals(item.capituloID, cap.ID.intValue());
        assertEquals(2f, cap.capitulo, 0f);
        assertEquals(item.sourceID, cap.source.ID.intValue());
    }

    /** A chapter that cannot be loaded (backend down) closes its progress dialog and frees its read button. */
    @Test
    public void chapterThatFailsToLoadReleasesItsReadButton() throws Exception {
        MGridView list = newsList(mainScreen());
        final View read = list.getAdapter().getView(1, null, list).findViewById(R.id.lbl_row_noticias_noticia_leer);
        // The port is read after the last colon of the base URL, so the backend can restart on the
        // same address; a URL ending in ":8080" gives 8080.
        int port = Integer.parseInt(Host.server().substring(Host.server().lastIndexOf(':') + 1));
        server.Backend.stop();
        try {
            read.performClick();
            // Taken right after the click, the latest dialog is the load's progress dialog.
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Up to 30 seconds for the failed load to give up, close the dialog and enable the
            // button again.
            assertTrue(Host.idleUntil(30000, () -> read.isEnabled() && !progress.isShowing()));
        } finally {
            // Restarting in finally keeps the backend up for later tests even when an assertion
            // fails.
            server.Backend.start(port);
        }
    }

    @Test
    public void newsListShowsWithoutHeadersAndRefreshesItsOneHeader() throws Exception {
        try {
            // With no headers in the backend, the list must still fill, with zero header views.
            sql("DELETE FROM CABECERAS");
            Activity main = mainScreen();
            final MGridView list = (MGridView) main.findViewById(R.id.list_datos_noticias);
            assertTrue(Host.idleUntil(15000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getHeaderViewCount() == 0));

            sql("INSERT INTO CABECERAS (ID, TITULO, SUBTITULO, IMAGEN, LINK) VALUES (1, 'Blue Horizon', 'Chapter 2 is out', '{base}/img/head1.png', '{base}/news/1'),"
                    + " (2, 'Iron Verdict', 'The case goes on', '{base}/img/head3.png', '{base}/news/2')",
                    "INSERT INTO NOTICIAS (ID, TITULO, IMAGEN, LINK, FECHA) VALUES (900, 'Fresh news', '{base}/img/head1.png', '{base}/news/900', '2099-01-01 00:00:00')");
            // A second launch fetches again; the old list must gain exactly one header and show
            // the new row as item 0.
            Host.launch();
            assertTrue(Host.idleUntil(15000, () -> list.getHeaderViewCount() == 1 && list.getAdapter() != null
                    && "Fresh news".equals(((CoreNoticias.Noticias) list.getAdapter().getItem(0)).titulo)));
            // Extra idle time checks that no later delivery adds a second header.
            Host.idle(1000);
            assertEquals(1, list.getHeaderViewCount());
        } finally {
            // MERGE with KEY (ID) upserts the two default headers, so the restore works whether or
            // not the inserts above ran.
            sql("DELETE FROM NOTICIAS WHERE ID = 900", "MERGE INTO CABECERAS KEY (ID) VALUES (1, 'Blue Horizon', 'Chapter 2 is out', '{base}/img/head1.png', '{base}/news/1'),"
                    + " (2, 'Iron Verdict', 'The case goes on', '{base}/img/head3.png', '{base}/news/2')");
        }
    }

    /** A listener that comes or goes while a fetch is delivering leaves the open News page its news. */
    @Test
    public void newsReachTheOpenPageWhileAListenerRegisters() throws Exception {
        // inside signals that slow's callback has started; go holds that callback there until the
        // test releases it.
        final java.util.concurrent.CountDownLatch inside = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
        // armed lets slow block only on the delivery the test triggers; getAndSet(false) makes
        // every other call return at once.
        final java.util.concurrent.atomic.AtomicBoolean armed = new java.util.concurrent.atomic.AtomicBoolean();
        CoreNoticias.NoticiasListener slow = new CoreNoticias.NoticiasListener() {
            public void onNoticiasArrived(java.util.ArrayList<CoreNoticias.Cabecera> c, java.util.ArrayList<CoreNoticias.Noticias> n) {
                if (!armed.getAndSet(false)) return;
                inside.countDown();
                // The wait is capped at 10 seconds, so a failing run cannot stall the delivering
                // thread forever.
                try { go.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            public void onErrorReciving() { }
        }, late = new CoreNoticias.NoticiasListener() {
            public void onNoticiasArrived(java.util.ArrayList<CoreNoticias.Cabecera> c, java.util.ArrayList<CoreNoticias.Noticias> n) { }
            public void onErrorReciving() { }
        };
        CoreNoticias.addListener(slow);
        try {
            final MGridView list = newsList(mainScreen());
            Host.idle(1500);
            sql("INSERT INTO NOTICIAS (ID, TITULO, IMAGEN, LINK, FECHA) VALUES (901, 'Fresh news', '{base}/img/head1.png', '{base}/news/901', '2099-01-01 00:00:00')");
            armed.set(true);
            CoreNoticias.getNoticiasAsync();
            assertTrue(inside.await(10, java.util.concurrent.TimeUnit.SECONDS));
            // late registers while slow is blocked mid-delivery, so the listener set changes
            // during delivery; the open list must still get the fresh news.
            CoreNoticias.addListener(late);
            go.countDown();
            assertTrue(Host.idleUntil(10000, () -> "Fresh news".equals(((CoreNoticias.Noticias) list.getAdapter().getItem(0)).titulo)));
        } finally {
            // The listeners are registered on the class itself, so both are removed in finally to
            // keep them out of later tests.
            CoreNoticias.removeListener(slow);
            CoreNoticias.removeListener(late);
            sql("DELETE FROM NOTICIAS WHERE ID = 901");
        }
    }

    @Test
    public void rssNewsShownOnceInOverlayWithCountdown() throws Exception {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The first start only records the newest date; a later start with an older record announces it.
        assertTrue(Host.idleUntil(10000, () -> prefs.getLong("lastNew", 0) == 20240115L));
        // Rewinding the stored value makes the next check see a newer item and announce it.
        prefs.edit().putLong("lastNew", 20240101L).commit();
        NotificacionNoticias.getNoticias();
        // The repeated check must store the newest date again after announcing.
        assertTrue(Host.idleUntil(10000, () -> prefs.getLong("lastNew", 0) == 20240115L));
        Host.idle(300);

        Activity main = mainScreen();
        // The controller of the last activity Host tracked is used below to drive a full lifecycle
        // cycle.
        ActivityController<? extends Activity> controller = Host.activities.get(Host.activities.size() - 1);
        WebView web = (WebView) main.findViewById(R.id.web_noticias);
        View overlay = main.findViewById(R.id.ly_container_webview_noticia);
        // Advancing 600 ms of clock runs the posted load of the news page.
        clock(600);
        assertEquals(Host.server() + "/news/1", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not finish loads by itself, so the test calls the client's
        // onPageFinished to reveal the overlay.
        shadowOf(web).getWebViewClient().onPageFinished(web, Host.server() + "/news/1");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        final TextView close = (TextView) main.findViewById(R.id.btnCloseNew);
        // The close button counts down; within 3 seconds it must show a value from 10 to 15.
        assertTrue(Host.idleUntil(3000, () -> close.getText().toString().matches("1[0-5]")));
        // Back during the countdown leaves the overlay open.
        main.onBackPressed();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Host.snap(main, "news-overlay");

        Object client = shadowOf(web).getWebViewClient();
        // After pause, stop, restart, start and resume, the WebView must keep the same client
        // object, so returning to the screen does not install a new one.
        controller.pause().stop().restart().start().resume();
        clock(600);
        Host.idle(200);
        assertSame(client, shadowOf(web).getWebViewClient());
    }

    @Test
    public void maintenanceBannerShowsServerTitleAndMessage() throws Exception {
        try {
            // The text is split at "@@": the part before it is the banner title and the part after
            // it is the detail, as the two assertions check.
            sql("UPDATE TEXTOS SET TEXTO = 'Aviso@@Servidor en pausa' WHERE NOMBRE = 'mantenimiento.txt'");
            Activity main = mainScreen();
            final View banner = main.findViewById(R.id.lylMantenimiento);
            assertTrue(Host.idleUntil(10000, () -> banner.getVisibility() == View.VISIBLE));
            assertEquals("Aviso", ((TextView) main.findViewById(R.id.lblMantenimiento)).getText().toString());
            assertEquals("Servidor en pausa", ((TextView) main.findViewById(R.id.lblMantenimientoDetalle)).getText().toString());
            Host.snap(main, "maintenance");
        } finally {
            sql("UPDATE TEXTOS SET TEXTO = '' WHERE NOMBRE = 'mantenimiento.txt'");
        }
    }

    @Test
    public void notifyServicePostsServerNoticeAndNewChaptersOfSubscribedManga() throws Exception {
        try {
            // Per the assertion below, the EN entry supplies the notice title "Server notice" and
            // the text "Maintenance tonight".
            sql("UPDATE TEXTOS SET TEXTO = '3#ES;Aviso;Texto#EN;Server notice;Maintenance tonight' WHERE NOMBRE = 'notificaciones.txt'");
            mainScreen();
            CoreManga manga = CoreManga.getMangaOnlineFromMangadata(101, null);
            CoreSources source = null;
            for (CoreSources s : manga.getSources(Thread.currentThread())) if (s.MangaID == 101) source = s;
            // Subscribes to the source whose MangaID is 101; the call must report success.
            assertTrue(source.addMangaNotification.call());
            Host.next(); // NotifyService, as the main screen started it
            assertEquals("Maintenance tonight", notification("Server notice").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The subscribed manga's existing chapter 2 also yields a notification, with the
            // number shown as "2.0".
            assertNotNull(notification("Chapter 2.0 available."));

            sql("INSERT INTO CAPITULOS (ID, MANGADATAID, CAPITULO, TITULO) VALUES (1900, 101, 3, 'New one')");
            // A connected Wi-Fi network and auto_descarga_favorito are set before the boot
            // broadcast; the last assertion expects chapter 1900 in downloads.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Sistema.auto_descarga_favorito = true;
            // The boot broadcast starts the notify service again, and Host.next() takes it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.idle(200);
            Host.next();
            Notification n = notification("Chapter 3.0 available.");
            assertEquals("Blue Horizon", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The notification's PendingIntent opens the reader at chapter 1900.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(iuMenuVisor.class.getName(), open.getComponent().getClassName());
            assertEquals(1900, ((CoreCapitulo) open.getSerializableExtra("CHAPTER_OBJECT")).ID.intValue());
            assertTrue(c_ConexionesBD.getInstance().alMenosUnRegistro("notificacion", "where mangaid=1"));
            assertTrue(Host.idleUntil(5000, () -> "1900".equals(c_ConexionesBD.getInstance().ExecuteEscalar("select chapterid from downloads where chapterid=1900"))));
        } finally {
            // auto_descarga_favorito is a static flag, so it is reset in finally.
            Sistema.auto_descarga_favorito = false;
            sql("DELETE FROM CAPITULOS WHERE ID = 1900", "UPDATE TEXTOS SET TEXTO = '0' WHERE NOMBRE = 'notificaciones.txt'");
        }
    }

    @Test
    public void notifyServiceWithUserAnnouncesServerListWithSourceOfChapter() throws Exception {
        try {
            mainScreen();
            final coreusuarios[] user = new coreusuarios[1];
            // Only onUserInfoRecived stores the user; the one-element array lets the anonymous
            // listener write a result the test can read.
            coreusuarios.login("tester", "secret123", new coreusuarios.GetUserListener() {
                public void onError(String message) {}
                public void onUserInfoRecived(coreusuarios usuario, String message) { user[0] = usuario; }
                public void complete(coreusuarios usuario, String message) {}
            });
            assertTrue(Host.idleUntil(10000, () -> user[0] != null));
            Application.getInstance().setUser(user[0]);
            CoreSources source = null;
            for (CoreSources s : CoreManga.getMangaOnlineFromMangadata(105, null).getSources(Thread.currentThread())) if (s.MangaID == 105) source = s;
            assertTrue(source.addMangaNotification.call());
            sql("INSERT INTO CAPITULOS (ID, MANGADATAID, CAPITULO, TITULO) VALUES (1901, 105, 3, 'Verdict')");
            Host.next();
            // With a user set, the text starts with the source name in parentheses and the chapter
            // shows as "3", not "3.0".
            Notification n = notification("(PanelWorks)Chapter 3 available.");
            CoreCapitulo cap = (CoreCapitulo) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("CHAPTER_OBJECT");
            assertEquals(1901, cap.ID.intValue());
            assertEquals(3, cap.source.ID.intValue());
        } finally {
            Application.getInstance().setUser(null);
            // Deleting the SUSCRIPCIONES rows for manga 105 undoes the subscription made above.
            sql("DELETE FROM CAPITULOS WHERE ID = 1901", "DELETE FROM SUSCRIPCIONES WHERE MANGADATAID = 105");
        }
    }

    @Test
    public void ownPackageReplacedRelaunchesMainScreen() throws Exception {
        clearStarted();
        // Another package being replaced must start nothing.
        new RebootReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertNull(nextStarted());
        SecurityManager old = System.getSecurityManager();
        // This SecurityManager permits everything but turns System.exit into an exception, so the
        // test can read the exit status without ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exit = null;
        try {
            new RebootReceiver().onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName())));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // The previous manager is restored even if onReceive did not exit.
            System.setSecurityManager(old);
        }
        // Before exiting with status 1, the receiver queues a relaunch of iuMenuPrincipal with
        // FLAG_ACTIVITY_NEW_TASK, the flag Android requires when starting an activity from a
        // non-activity context.
        assertEquals("exit 1", exit);
        Intent relaunch = nextStarted();
        assertEquals(iuMenuPrincipal.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Waits for a showing AlertDialog other than before; null accepts any dialog, while the
     * previous dialog demands a fresh one.
     */
    private static AlertDialog updateDialog(Dialog before) throws Exception {
        assertTrue(Host.idleUntil(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerServerVersionOffersUpdateAndInstallsOnlyMatchingApk() throws Exception {
        try {
            // The version text '2' is followed, after '@', by a download URL that points to an
            // image, so the download completes but cannot match the installed app.
            sql("UPDATE TEXTOS SET TEXTO = '2@{base}/img/cover1.png' WHERE NOMBRE = 'MangaOtaku_Android_Version.txt'");
            mainScreen();
            AlertDialog dialog = updateDialog(null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.android_last_build),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            Host.next(); // NotifyService: not an activity, so a notification
            assertNotNull(notification("New MangaOtaku version for download"));
            clearStarted();
            // The positive button downloads; the toast error, the saved non-empty file and the
            // absence of a started installer are checked next.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Host.idleUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals("Download error: The downloaded file does not match the installed application", ShadowToast.getTextOfLatestToast());
            assertTrue(new java.io.File(Sistema.BD_PATH + "MangaOtaku.apk").length() > 0);
            assertNull(nextStarted());
        } finally {
            sql("UPDATE TEXTOS SET TEXTO = '0' WHERE NOMBRE = 'MangaOtaku_Android_Version.txt'");
        }
    }

    @Test
    public void neverStopsAskingAndBetaEntryChecksOnDemand() throws Exception {
        try {
            sql("UPDATE TEXTOS SET TEXTO = '2' WHERE NOMBRE = 'MangaOtaku_Android_Version.txt'");
            mainScreen();
            AlertDialog dialog = updateDialog(null);
            // After the neutral button, relaunching must show no new prompt, since the same dialog
            // stays latest; only the beta entry asks again.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Activity main = mainScreen();
            newsList(main);
            Host.idle(500);
            assertSame(dialog, ShadowDialog.getLatestDialog());
            main.findViewById(R.id.lyBetaVersion).performClick();
            updateDialog(dialog);
        } finally {
            sql("UPDATE TEXTOS SET TEXTO = '0' WHERE NOMBRE = 'MangaOtaku_Android_Version.txt'");
        }
    }

    @Test
    public void betaEntryWithoutNewerVersionSaysSo() throws Exception {
        Activity main = mainScreen();
        clearStarted();
        // Without a newer version on the server, the beta entry starts iuDialogAlert titled "No
        // new version" instead of showing an update dialog.
        main.findViewById(R.id.lyBetaVersion).performClick();
        assertTrue(Host.idleUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent message = nextStarted();
        assertEquals(iuDialogAlert.class.getName(), message.getComponent().getClassName());
        assertEquals("No new version", message.getCharSequenceExtra("titulo").toString());
    }
}
