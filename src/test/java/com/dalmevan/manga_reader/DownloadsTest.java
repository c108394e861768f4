/*
 * Checks chapter downloads against the local backend. A test ticks chapters on a manga page,
 * queues them and calls Host.next, then polls the local downloads table, the "descargas" list in
 * the main activity's data context and the files under Sistema.rutaMangas until the work settles.
 * One main activity is launched lazily and reused by every helper. Changes a test makes on the
 * server (a chapter's page count, the manga's view count, two genre flags) are undone after each
 * test, and the view count is saved before it.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;
import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.MListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chapters queued from the manga page, the downloads screen, packing, offline reading, deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
    /**
     * The server manga with ID 1. Its local folder is Blue_Horizon, as mangaDir builds it.
     */
    private static final String MANGA = "Blue Horizon";
    /**
     * Launched by start and reused by openManga, openLocal and the queue helpers. It is null until
     * start runs.
     */
    private Activity main;

    @BeforeClass
    public static void backend() throws Exception {
        Host.server();
    }

    /**
     * The view count saved before each test. Fetching a chapter's images raises it, so restore
     * writes the saved value back.
     */
    private int views;

    @Before
    public void save() throws Exception {
        // next() moves to the single row for ID 1 before column 1 is read.
        try (Connection c = server.Backend.db(); java.sql.ResultSet r = c.createStatement().executeQuery("SELECT LECTURAS FROM MANGAS WHERE ID = 1")) {
            r.next();
            views = r.getInt(1);
        }
    }

    /** The page count of chapter 1001, the view count of the manga (app_getImages counts a read) and its genres go back. */
    @After
    public void restore() throws Exception {
        // Sets chapter 1001 back to three pages. By the rule noted on pages, three is too few, so
        // the chapter's download fails.
        pages(1001, 3);
        // Also clears the two genre flags that the packing test sets.
        try (Connection c = server.Backend.db(); PreparedStatement s = c.prepareStatement("UPDATE MANGAS SET LECTURAS = ?, SLICE_OF_LIFE = 0, SCI_FI = 0 WHERE ID = 1")) {
            s.setInt(1, views);
            s.executeUpdate();
        }
    }

    @Test
    public void queuedChaptersAreListedWithProgressAndPackedAsZip() throws Exception {
        // Four pages make chapter 1001 downloadable for this test.
        pages(1001, 4);
        try (Connection c = server.Backend.db()) {
            // Adds two genres on the server, and the downloaded info.txt must carry them, as
            // checked at the end.
            c.createStatement().executeUpdate("UPDATE MANGAS SET SLICE_OF_LIFE = 1, SCI_FI = 1 WHERE ID = 1");
        }
        final iuMenuManga manga = openManga(MANGA);
        // Rows 0 and 1 are chapters 2.0 (id 1002) and 1.0 (id 1001).
        check(manga, 0, 1);
        manga.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        BrowsingTest.drawer((iuMenuPrincipal) main, R.id.lblDownloads);
        // The queue must list the manga title, both chapter numbers and the source name.
        assertTrue(texts(main.findViewById(R.id.list_queue_download)).containsAll(Arrays.asList(MANGA, "2.0", "1.0", "InkHarbor")));
        BrowsingTest.belowBar((iuMenuPrincipal) main, (View) main.findViewById(R.id.frg_download_borrar_todo).getParent());
        Host.snap(main, "downloads-queued");
        // The listener is registered before the downloads run, so every "descargas" update gets
        // sampled.
        final Map<Integer, Float> shown = recordProgress(main);

        // After this call, the poll waits up to 30 s for an empty queue, the manga's info.txt and
        // progress seen for both chapters.
        Host.next();
        assertTrue(Host.idleUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return queue().isEmpty() && new File(mangaDir(), "info.txt").exists() && shown.size() == 2;
            }
        }));
        // Each chapter must have been seen with progress above 0 at some point.
        assertTrue(shown.get(1002) > 0 && shown.get(1001) > 0);
        // Finished downloads leave no rows in the local downloads table.
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));
        for (CoreCapitulo cap : ((CoreSources) manga.getDefaultDataContext().get("source")).capitulos)
            assertTrue(cap.porcentual > 0);
        assertTrue(new File(mangaDir(), "top.jpg").length() > 0);
        assertTrue(new File(mangaDir(), "header1.jpg").length() > 0);
        // The archive of chapter 2.0 holds one entry per page. With four pages numbered from
        // 00.jpg, 03.jpg is the last.
        try (ZipFile zip = new ZipFile(new File(mangaDir(), "2.0.ZIP"))) {
            assertEquals(4, zip.size());
            assertTrue(zip.getEntry("03.jpg") != null);
        }
        assertTrue(new File(mangaDir(), "1.0.ZIP").isFile());
        // Reading the folder back as a local manga must give the title and the genre flags, ACTION
        // plus the two set above.
        CoreManga local = CoreManga.getMangaLocal(mangaDir().getAbsolutePath());
        assertEquals(MANGA, local.titulo);
        assertTrue(local.ACTION && local.SLICE_OF_LIFE && local.SCI_FI);
    }

    @Test
    public void folderFormatKeepsThePagesInAChapterFolder() throws Exception {
        start();
        // Opens settings and sets the download format spinner to position 0, which must set
        // Sistema.zipDescarga to "NONE".
        main.findViewById(R.id.lyConfiguracion).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View settings = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("frgConfiguracion").getView();
        ((android.widget.Spinner) settings.findViewById(R.id.spinner_frg_configuracion_formato_descarga)).setSelection(0);
        Host.idle(300);
        assertEquals("NONE", Sistema.zipDescarga);
        download(0);
        // With no archive, the four pages are written as plain files in a 2.0 folder. File listing
        // order is unspecified, hence the sort.
        assertEquals(Arrays.asList("00.jpg", "01.jpg", "02.jpg", "03.jpg"), sorted(new File(mangaDir(), "2.0").list()));
        assertFalse(new File(mangaDir(), "2.0.ZIP").exists());
    }

    @Test
    public void shortChapterFailsStaysListedAndIsCancelled() throws Exception {
        iuMenuManga manga = openManga(MANGA);
        // Ticks only row 1, chapter 1.0 (id 1001), which has three pages and so falls below the
        // download rule.
        check(manga, 1);
        manga.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        Host.next();
        // The failed chapter reaches state 3 in the downloads table. It stays listed, and no
        // archive is written.
        assertTrue(Host.idleUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "3".equals(c_ConexionesBD.getInstance().ExecuteEscalar("select state from downloads where chapterid=1001"));
            }
        }));
        main.findViewById(R.id.lblDownloads).performClick();
        Host.idle(300);
        MListView list = (MListView) main.findViewById(R.id.list_queue_download);
        assertTrue(texts(list).contains("1.0"));
        assertFalse(new File(mangaDir(), "1.0.ZIP").exists());

        // Ticks the failed row and deletes the selection. After Host.next, the queue and the table
        // must both be empty.
        find(list.getChildAt(0), CheckBox.class).performClick();
        main.findViewById(R.id.frg_downloads_multiple_borrar).performClick();
        Host.next();
        assertTrue(Host.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return queue().isEmpty();
            }
        }));
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));
    }

    @Test
    public void deleteAllEmptiesTheQueueBeforeAnythingIsFetched() throws Exception {
        iuMenuManga manga = openManga(MANGA);
        check(manga, 0, 1);
        manga.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        main.findViewById(R.id.lblDownloads).performClick();
        Host.idle(300);
        MListView list = (MListView) main.findViewById(R.id.list_queue_download);
        assertEquals(2, list.getCount());
        // Delete-all runs before anything has been fetched, so the list empties and no manga
        // folder is ever created.
        main.findViewById(R.id.frg_download_borrar_todo).performClick();
        Host.next();
        Host.idle(1000);
        assertEquals(0, list.getCount());
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));
        assertFalse(mangaDir().exists());
    }

    @Test
    public void downloadedChapterIsReadOfflineFromItsArchive() throws Exception {
        download(0);
        // The port is the text after the last ':' of the server URL, so a URL ending in :8123
        // gives 8123. It lets the backend restart on the same port.
        int port = Integer.parseInt(Host.server().substring(Host.server().lastIndexOf(':') + 1));
        // With the backend stopped, the chapter can only be read from disk.
        server.Backend.stop();
        try {
            iuMenuManga local = openLocal();
            MListView chapters = (MListView) local.findViewById(R.id.listCapitulos);
            chapters.performItemClick(chapters.getChildAt(0), 0, 0);
            final Activity reader = Host.next();
            // The reader unpacks the archive into a sibling 2.0_temp folder, and page URLs must
            // point into it with a file: prefix.
            final File temp = new File(mangaDir(), "2.0_temp");
            assertTrue(Host.idleUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) reader.findViewById(R.id.imagePager);
                    return pager.getAdapter() != null && pager.getAdapter().getCount() == 4;
                }
            }));
            Host.snap(reader, "offline-reader");
            assertTrue(Application.getInstance().getCapituloActual().imagenes.get(0).url.startsWith("file:" + temp.getAbsolutePath()));
            // Going back and destroying the reader must remove the temporary folder.
            reader.onBackPressed();
            controller(reader).pause().stop().destroy();
            assertFalse(temp.exists());
        } finally {
            // Runs in finally, so later tests still have the backend.
            server.Backend.start(port);
        }
    }

    @Test
    public void localChapterWithADashInItsFileNameOpensFromItsPath() throws Exception {
        download(0);
        // A copy of the archive with a dash in its name. Its list entry is found by RutaLocal and
        // clicked through its visible child.
        java.nio.file.Files.copy(new File(mangaDir(), "2.0.ZIP").toPath(), new File(mangaDir(), "3 - Finale.cbz").toPath());
        iuMenuManga local = openLocal();
        MListView chapters = (MListView) local.findViewById(R.id.listCapitulos);
        int pos = 0;
        while (!((CoreCapitulo) chapters.getItemAtPosition(pos)).RutaLocal.endsWith("3 - Finale.cbz"))
            pos++;
        // Children exist only for visible rows, so the child index is the adapter position minus
        // the first visible position.
        chapters.performItemClick(chapters.getChildAt(pos - chapters.getFirstVisiblePosition()), pos, pos);
        Host.next();
        assertTrue(Host.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return Application.getInstance().getCapituloActual().imagenes.size() == 4;
            }
        }));
    }

    @Test
    public void localChapterWithoutADashTakesItsNumberFromItsLowercaseFileName() throws Exception {
        download(0);
        // Without a dash, the chapter number comes from the name before the extension: "3.cbz"
        // gives 3.0.
        java.nio.file.Files.copy(new File(mangaDir(), "2.0.ZIP").toPath(), new File(mangaDir(), "3.cbz").toPath());
        MListView chapters = (MListView) openLocal().findViewById(R.id.listCapitulos);
        int pos = 0;
        while (!((CoreCapitulo) chapters.getItemAtPosition(pos)).RutaLocal.endsWith("3.cbz"))
            pos++;
        assertEquals(3f, ((CoreCapitulo) chapters.getItemAtPosition(pos)).capitulo, 0f);
    }

    @Test
    public void localChapterWhoseFolderIsGoneEndsCancelled() throws Exception {
        // Builds a local chapter by hand whose folder, 9.0, does not exist. getImages(true) must
        // end in onImagenesCancelled, polled for up to 5 s.
        CoreCapitulo chapter = new CoreCapitulo();
        chapter.source = new CoreSources();
        chapter.source.mangaPadre = new CoreManga();
        chapter.source.mangaPadre.local = true;
        chapter.RutaLocal = new File(mangaDir(), "9.0").getAbsolutePath();
        final boolean[] cancelled = {false};
        chapter.addImagenesNotification(new CoreCapitulo.ImagenesNotification() {
            public void onImagenesRecived(CoreCapitulo c) {}
            public void onImagenesStarted(CoreCapitulo c) {}
            public void onImagenesCancelled(CoreCapitulo c) { cancelled[0] = true; }
        });
        chapter.getImages(true);
        assertTrue(Host.idleUntil(5000, () -> cancelled[0]));
    }

    @Test
    public void downloadedChapterIsDeletedFromTheMangaPage() throws Exception {
        download(0);
        iuMenuManga local = openLocal();
        // Ticks the only chapter of the local copy and confirms. The archive must go, and the
        // source's chapter list must be left empty.
        check(local, 0);
        local.findViewById(R.id.ly_capitulos_multiple_borrar).performClick();
        Host.idle(300);
        local.findViewById(R.id.btn_notification_message_accept).performClick();
        Host.idle(300);
        assertFalse(new File(mangaDir(), "2.0.ZIP").exists());
        assertEquals(0, ((CoreSources) local.getDefaultDataContext().get("source")).capitulos.size());
    }

    // ---- helpers ----

    /** Launcher to the main screen, search, tap the manga, open its chapter list. */
    private iuMenuManga openManga(String title) throws Exception {
        start();
        main.findViewById(R.id.lblBuscar).performClick();
        Host.idle(300);
        ((iuMenuPrincipal) main).getCustomActionBar().btnBuscar.performClick();
        return tapManga(title);
    }

    /** The drawer's local collection, tap the manga, open its chapter list. */
    private iuMenuManga openLocal() throws Exception {
        start();
        main.findViewById(R.id.lblLocal).performClick();
        Host.idle(300);
        return tapManga(MANGA);
    }

    private void start() throws Exception {
        // The launch happens only once per test instance, and later calls reuse main.
        if (main == null) {
            Host.launch();
            Host.idleUntil(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
                }
            });
            main = Host.next();
        }
    }

    private iuMenuManga tapManga(final String title) throws Exception {
        final MGridView grid = (MGridView) main.findViewById(R.id.grid_listado);
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return position(grid, title) >= 0;
            }
        }));
        int pos = position(grid, title);
        // The view is null, so only the position and id reach the click listener.
        grid.performItemClick(null, pos, pos);
        final iuMenuManga manga = (iuMenuManga) Host.next();
        final MListView list = (MListView) manga.findViewById(R.id.listCapitulos);
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getCount() > 0;
            }
        }));
        // Switches the manga page to its chapter tab so the chapter rows are shown for the later
        // clicks.
        manga.findViewById(R.id.btn_iumenumanga_capitulos).performClick();
        Host.idle(500);
        return manga;
    }

    private static int position(MGridView grid, String title) {
        // A linear scan by title that returns -1 if the title is absent or the adapter is not set
        // yet.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
            if (title.equals(((CoreManga) grid.getAdapter().getItem(i)).titulo))
                return i;
        return -1;
    }

    /** Ticks the check boxes of the given chapter rows. */
    private static void check(iuMenuManga manga, int... rows) {
        MListView list = (MListView) manga.findViewById(R.id.listCapitulos);
        for (int row : rows)
            find(list.getChildAt(row - list.getFirstVisiblePosition()), CheckBox.class).performClick();
        Host.idle(300);
    }

    /** Queues the given rows of the manga page and runs the download service until the queue is empty. */
    private void download(int... rows) throws Exception {
        iuMenuManga manga = openManga(MANGA);
        check(manga, rows);
        manga.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        Host.next();
        // Done once the local downloads table is empty and the manga's info.txt exists.
        assertTrue(Host.idleUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"))
                        && new File(mangaDir(), "info.txt").exists();
            }
        }));
        // Finishes the manga page, so a later openManga or openLocal opens a fresh one.
        manga.finish();
        Host.idle(300);
    }

    /** The highest progress the downloads screen's list held for each chapter id. */
    private static Map<Integer, Float> recordProgress(final Activity main) {
        final Map<Integer, Float> shown = new HashMap<>();
        ((MActivity) main).addDataContextListener(new MActivity.DataContextListener() {
            public boolean OnAsign(String variable) {
                return false;
            }

            public boolean OnUpdate(String variable, String field) {
                // On each "descargas" update, keeps the largest porcentual seen for each chapter
                // id. A drop, or a chapter leaving the queue, never lowers the recorded value.
                if ("descargas".equals(variable))
                    for (DownloadService.CapitulosDescargados d : queueOf(main))
                        if (!shown.containsKey(d.chapterid) || shown.get(d.chapterid) < d.porcentual)
                            shown.put(d.chapterid, d.porcentual);
                return false;
            }
        });
        return shown;
    }

    private List<DownloadService.CapitulosDescargados> queue() {
        return queueOf(main);
    }

    private static List<DownloadService.CapitulosDescargados> queueOf(Activity main) {
        ArrayList<DownloadService.CapitulosDescargados> list = ((MActivity) main).getDefaultDataContext().get("descargas");
        // A missing "descargas" variable counts as an empty queue.
        return list == null ? new ArrayList<DownloadService.CapitulosDescargados>() : list;
    }

    private static File mangaDir() {
        return new File(Sistema.rutaMangas, "Blue_Horizon");
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    /** Sets the page count of a server chapter (the rule: more than three pages to download). */
    private static void pages(int chapter, int pages) throws Exception {
        try (Connection c = server.Backend.db(); PreparedStatement s = c.prepareStatement("UPDATE CAPITULOS SET PAGES = ? WHERE ID = ?")) {
            s.setInt(1, pages);
            s.setInt(2, chapter);
            s.executeUpdate();
        }
    }

    static ActivityController<?> controller(Activity activity) {
        // Looks up the ActivityController for the activity in Host.activities, so its lifecycle
        // can be driven. Throws AssertionError if none matches.
        for (ActivityController<?> c : Host.activities)
            if (c.get() == activity)
                return c;
        throw new AssertionError("no controller");
    }

    private static List<String> texts(View view) {
        // Collects the texts of all TextViews under the view depth-first, each parent before its
        // children.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself first and returns the first match of the
        // type, or null.
        if (type.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
