/*
 * Drives the reader screen iuMenuVisor under Robolectric with native graphics, reaching it as a
 * user does: through a manga page's chapter list, a news row, the drawer's recent list or a direct
 * intent. The helpers at the bottom carry most of the flow: main() launches and returns the first
 * screen, openFromMangaPage() walks from the top-rated grid to a chapter, opened() takes the next
 * started activity and waits until its pager has pages, and idleDrawing() keeps drawing the window
 * while the looper runs so page views decode their images. The assertions read the current chapter
 * from Application.getInstance().getCapituloActual(), shared app state that follows the latest
 * reader.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreNoticias;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.Sistema;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.dalmevan.manga_reader.DownloadsTest.controller;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reader (iuMenuVisor) and reading progress, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    /**
     * Runs once before every test in the class, so all tests reach the same server that
     * Host.server() provides.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Host.server();
    }

    @Test
    public void readsAChapterOpenedFromTheMangaPage() throws Exception {
        Activity main = main();
        // The 1f picks the chapter row numbered 1.0, which opens chapter id 1001 with three pages.
        Activity reader = openFromMangaPage(main, 1f);
        // The title label joins the chapter number and name as "[number] name".
        assertEquals("[1.0] Takeoff", ((TextView) reader.findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString());
        assertEquals(3, chapter().imagenes.size());
        // Page URLs keep the order of the pages, so index i ends in /pages/1001/i.png.
        for (int i = 0; i < 3; i++)
            assertTrue(chapter().imagenes.get(i).url.endsWith("/pages/1001/" + i + ".png"));
        // Waits until the pager's view tagged with page 0's URL reports its image as decoded.
        assertTrue("page image shown", shows(reader, 0));
        Host.snap(reader, "reader-page");
        // The counter is one-based: with three pages its max is 3, and pager index 0 shows as
        // progress 1.
        ProgressBar counter = (ProgressBar) reader.findViewById(R.id.pbPaginas);
        assertEquals(3, counter.getMax());
        assertEquals(1, counter.getProgress());
        // Moving to index 1 must raise the progress to 2 without any further idling.
        pager(reader).setCurrentItem(1);
        assertEquals(2, counter.getProgress());
        // The network icon follows Robolectric's default mobile connection; the ad call shows nothing.
        assertEquals(R.drawable.ic_network_cell_black, shadowOf(((ImageButton) reader.findViewById(R.id.btn_iumenuvisor_signal)).getDrawable()).getCreatedFromResId());
        // No dialog may belong to the reader, and no further activity may have been started.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertNotSame(reader, d.getOwnerActivity());
        assertNull(Host.next());

        // Back to the manga page, back to the main screen, out: each finished screen is destroyed as Android does.
        Activity page = Host.activities.get(Host.activities.size() - 2).get();
        // With the reader last in Host.activities, the entry before it must be the manga page that
        // opened it.
        assertTrue(page instanceof iuMenuManga);
        leave(reader);
        // The 300 ms idle lets the finished reader go through its destroy callbacks before the
        // check.
        Host.idle(300);
        assertTrue(reader.isDestroyed());
        // Back on the manga page is called directly, since it has no menu to close first.
        page.onBackPressed();
        Host.idle(300);
        assertTrue(page.isDestroyed());
        main.finish();
        Host.idle(300);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void progressIsBookmarkedAndContinueReadingReturnsToThePage() throws Exception {
        Activity main = main();
        final Activity reader = openFromMangaPage(main, 1f);
        // Turning the page must record index 1 as the chapter's current page; drawing while idling
        // gives the pager time to report it.
        pager(reader).setCurrentItem(1);
        assertTrue(idleDrawing(reader, new Callable<Boolean>() {
            public Boolean call() { return chapter().getPage() == 1; }
        }));
        // Kept before leaving, so the state checks below test the chapter this reader showed, even
        // if chapter() changes later.
        CoreCapitulo read = chapter();
        leave(reader);
        // Leaving mid-chapter marks it LEYENDO with the read_pause icon.
        assertEquals(CoreCapitulo.LEYENDO, read.estado);
        assertEquals(R.drawable.read_pause, read.icon);

        // Continuing from the drawer must reopen the same chapter at pager index 1, where it was
        // left.
        Activity again = continueReading(main);
        assertEquals("[1.0] Takeoff", ((TextView) again.findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString());
        assertEquals(1, pager(again).getCurrentItem());
    }

    @Test
    public void lastAndFirstPagesOpenTheNextAndPreviousChapter() throws Exception {
        Activity reader = openFromMangaPage(main(), 1f);
        // Jumps without animation to index 2, the last of three pages, where a button for the next
        // chapter is expected.
        pager(reader).setCurrentItem(2, false);
        Host.idle(200);
        // The button's text ends in a newline and the chapter number; clicking it must finish this
        // reader and start a new one.
        chapterButton(reader, "2.0").performClick();
        assertTrue(reader.isFinishing());
        Activity next = opened();
        assertEquals("[2.0] Chapter 2.0", ((TextView) next.findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString());
        // The new reader's chapter is id 1002, so its first page comes from /pages/1002/.
        assertTrue(chapter().imagenes.get(0).url.endsWith("/pages/1002/0.png"));
        // A new reader starts at index 0, where the button for the previous chapter, 1.0, leads
        // back.
        chapterButton(next, "1.0").performClick();
        assertEquals("[1.0] Takeoff", ((TextView) opened().findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString());
    }

    /** A reader opened with its chapter in the intent goes on to the next chapter, not the same one. */
    @Test
    public void nextChapterFromAReaderOpenedWithItsChapterObject() throws Exception {
        Activity main = main();
        // Opening and leaving a reader leaves chapter 1.0 as the current chapter, which is then
        // passed whole in the intent.
        leave(openFromMangaPage(main, 1f));
        Activity reader = Host.start(new Intent(main, iuMenuVisor.class).putExtra(iuMenuVisor.CHAPTER_OBJECT, chapter()));
        waitForPages(reader);
        // From the last page, the button must lead to 2.0 and not reopen 1.0.
        pager(reader).setCurrentItem(2, false);
        Host.idle(200);
        chapterButton(reader, "2.0").performClick();
        assertEquals("[2.0] Chapter 2.0", ((TextView) opened().findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString());
    }

    @Test
    public void readsTheChapterOfANewsItem() throws Exception {
        final Activity main = main();
        final AdapterView<?> news = (AdapterView<?>) main.findViewById(R.id.list_datos_noticias);
        // Waits up to 15 s for the news list to have more than one row.
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() { return news.getAdapter() != null && news.getAdapter().getCount() > 1; }
        }));
        // Rows with a negative capituloID are skipped; the first row with a chapter is used.
        int row = 0;
        while (((CoreNoticias.Noticias) news.getAdapter().getItem(row)).capituloID < 0) row++;
        // The row view is built fresh from the adapter, and its read label is clicked.
        news.getAdapter().getView(row, null, news).findViewById(R.id.lbl_row_noticias_noticia_leer).performClick();
        Activity reader = opened();
        // A news row passes the chapter object in the intent, and its pages are addressed by that
        // chapter's own id.
        assertTrue(reader.getIntent().hasExtra(iuMenuVisor.CHAPTER_OBJECT));
        assertTrue(chapter().imagenes.get(0).url.contains("/pages/" + chapter().ID + "/0.png"));
        assertTrue(shows(reader, 0));
    }

    @Test
    public void pageAddressesOnHttpsAreKept() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with a one-entry JSON array whose page URL uses https.
        server.createContext("/", ex -> {
            byte[] body = "[{\"URL\":\"https://pages.example/7/0.png\",\"TOTAL\":1}]".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Sistema.source is static and shared by the other tests, so it is restored in the finally
        // block.
        String source = Sistema.source;
        try {
            Sistema.source = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A bare chapter with an empty source and parent manga is enough for getImages to run
            // its request.
            final CoreCapitulo cap = new CoreCapitulo();
            cap.source = new CoreSources();
            cap.source.mangaPadre = new CoreManga();
            // The images arrive asynchronously, so the test polls for up to 10 s before reading
            // them.
            cap.getImages(true);
            assertTrue(Host.idleUntil(10000, () -> cap.imagenes.size() > 0));
            // The https address must come through exactly as the server sent it.
            assertEquals("https://pages.example/7/0.png", cap.imagenes.get(0).url);
        } finally {
            Sistema.source = source;
            server.stop(0);
        }
    }

    @Test
    public void readsALocalArchiveRemovesItsTempFolderAndContinuesThere() throws Exception {
        Activity main = main();
        // A local manga is a folder under BD_PATH holding info.txt, a cover image and one archive
        // per chapter.
        File manga = new File(Sistema.BD_PATH, "Local_Tale");
        new File(manga, "1").mkdirs();
        Files.write(new File(manga, "info.txt").toPath(), ("{\"manga\":{\"title\":\"Local Tale\",\"author\":\"Me\",\"year\":\"2024\","
                + "\"sinopse\":\"-\",\"top\":\"top.png\",\"header1\":\"top.png\",\"estilos\":[\"ACTION\"]}}").getBytes("UTF-8"));
        Files.copy(new File("stubs/server/data/p0.png").toPath(), new File(manga, "top.png").toPath());
        // Chapter "2" is a ZIP of three pages, 0.png to 2.png, copied from the stub images p3 to
        // p5.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(manga, "2.ZIP")))) {
            for (int i = 0; i < 3; i++) {
                zip.putNextEntry(new ZipEntry(i + ".png"));
                zip.write(Files.readAllBytes(new File("stubs/server/data/p" + (i + 3) + ".png").toPath()));
            }
        }
        // WEB carries the manga folder path and CHAPTER the archive's base name.
        Activity reader = Host.start(new Intent(main, iuMenuVisor.class).putExtra(iuMenuVisor.WEB, manga.getAbsolutePath())
                .putExtra(iuMenuVisor.CHAPTER, "2"));
        waitForPages(reader);
        // The archive is unpacked into "<chapter>_temp" beside it, and each page becomes a "file:"
        // URL there; index 1 maps to 1.png.
        File temp = new File(manga, "2_temp");
        assertEquals("file:" + new File(temp, "1.png").getAbsolutePath(), chapter().imagenes.get(1).url);
        assertTrue(shows(reader, 0));
        pager(reader).setCurrentItem(1, false);
        // After finishing, the reader is driven through pause, stop and destroy, and the temp
        // folder must be gone by then.
        leave(reader);
        controller(reader).pause().stop().destroy();
        assertFalse(temp.exists());

        // Continuing from the drawer unpacks the archive again into 2_temp and returns to page
        // index 1.
        Activity again = continueReading(main);
        assertEquals(1, pager(again).getCurrentItem());
        assertTrue(chapter().imagenes.get(1).url.endsWith("2_temp/1.png"));
    }

    @Test
    public void directionToggleIsKeptAndReversesThePages() throws Exception {
        Activity reader = openFromMangaPage(main(), 1f);
        Button toggle = (Button) reader.findViewById(R.id.btn_iumenuvisor_invertir_lectura);
        // One tap stores InvertirLectura = true in the "Manga Otaku" preferences, relabels the
        // button "R-L" and shows the right-to-left toast.
        toggle.performClick();
        assertTrue(reader.getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE).getBoolean("InvertirLectura", false));
        assertEquals("R-L", toggle.getText().toString());
        // The page list is reversed: with three pages, index 0 now holds page 2, and a second tap
        // brings page 0 back.
        assertEquals(2, (int) chapter().imagenes.get(0).page);
        assertEquals(reader.getString(R.string.right_to_left), ShadowToast.getTextOfLatestToast());
        toggle.performClick();
        assertEquals(0, (int) chapter().imagenes.get(0).page);
    }

    @Test
    public void thumbnailsJumpAndTheMenuShowsAndHides() throws Exception {
        final Activity reader = openFromMangaPage(main(), 1f);
        final View menu = reader.findViewById(R.id.ly_iumenuvisor_menu);
        // After the reader opens, its menu must hide by itself.
        assertTrue("menu hides itself", idleDrawing(reader, new Callable<Boolean>() {
            public Boolean call() { return menu.getVisibility() == View.GONE; }
        }));
        // Tapping the shown page brings the menu back.
        page(reader, 0).performClick();
        assertTrue(idleDrawing(reader, new Callable<Boolean>() {
            public Boolean call() { return menu.getVisibility() == View.VISIBLE; }
        }));
        RecyclerView thumbs = (RecyclerView) reader.findViewById(R.id.list_images);
        // The thumbnail at adapter position 2 must move the pager to index 2.
        thumbs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_row_pagina_img).performClick();
        assertEquals(2, pager(reader).getCurrentItem());
        // Back with the menu visible only hides the menu and leaves the reader open.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        assertTrue(idleDrawing(reader, new Callable<Boolean>() {
            public Boolean call() { return menu.getVisibility() == View.GONE; }
        }));
    }

    @Test
    public void reloadShowsThePagesAgain() throws Exception {
        Activity reader = openFromMangaPage(main(), 1f);
        // Refresh must reload the same three pages and show page 0 again.
        reader.findViewById(R.id.btn_iumenuvisor_refresh).performClick();
        waitForPages(reader);
        assertEquals(3, pager(reader).getAdapter().getCount());
        assertTrue(shows(reader, 0));
    }

    @Test
    public void longPressSavesThePageImageToTheDataFolder() throws Exception {
        Activity reader = openFromMangaPage(main(), 1f);
        assertTrue(shows(reader, 0));
        long t = android.os.SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the touch stays held at (100, 100).
        page(reader, 0).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Running the looper for 1 s lets the long-press timeout fire, which opens the save
        // dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // Confirming the dialog saves the page; the test then waits up to 15 s for the "Image
        // saved!" toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() { return "Image saved!".equals(ShadowToast.getTextOfLatestToast()); }
        }));
        File[] saved = new File(Sistema.BD_PATH).listFiles();
        boolean jpg = false;
        // A saved page is a non-empty file in BD_PATH named as eight digits, an underscore,
        // anything, then .jpg.
        for (File f : saved) jpg |= f.getName().matches("\\d{8}_.*\\.jpg") && f.length() > 0;
        assertTrue(jpg);
    }

    /** A chapter whose manga did not travel with it fetches the manga by its manga id, not the mangadata id. */
    @Test
    public void chapterWithoutItsMangaFetchesItByMangaId() throws Exception {
        // main() is called only so that the app has started.
        main();
        CoreSources source = new CoreSources();
        // The chapter refers to the manga twice: source.MangaID is 101 and cap.IDManga is 1; no
        // parent manga object is set.
        source.ID = 1;
        source.MangaID = 101;
        CoreCapitulo cap = new CoreCapitulo();
        cap.ID = 1001;
        cap.IDManga = 1;
        cap.capitulo = 1f;
        cap.source = source;
        Activity reader = Host.start(new Intent(Application.getContext(), iuMenuVisor.class).putExtra(iuMenuVisor.CHAPTER_OBJECT, cap));
        waitForPages(reader);
        // The reader must fetch the parent manga itself, and the fetched manga must be Blue
        // Horizon.
        assertEquals("Blue Horizon", chapter().source.mangaPadre.titulo);
    }

    // ---- helpers ----

    private static Activity main() throws Exception {
        // Waits 500 ms after the main screen appears so its lists can start loading.
        Host.launch();
        Activity main = next();
        Host.idle(500);
        return main;
    }

    private static CoreCapitulo chapter() {
        // Reads the app-wide current chapter, which the reader updates.
        return Application.getInstance().getCapituloActual();
    }

    private static CustomViewPager pager(Activity reader) {
        // The reader's page pager is a CustomViewPager found by id.
        return (CustomViewPager) reader.findViewById(R.id.imagePager);
    }

    /** Top rated list, tap Blue Horizon, tap the chapter: the reader the manga page opened. */
    private static Activity openFromMangaPage(final Activity main, float capitulo) throws Exception {
        // The one-element array lets the anonymous Callable hand out the grid it found, since
        // captured locals cannot be reassigned.
        main.findViewById(R.id.lblTopVotados).performClick();
        final AdapterView<?>[] found = new AdapterView<?>[1];
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() { return (found[0] = (AdapterView<?>) main.findViewById(R.id.grid_listado)) != null && found[0].getCount() > 0; }
        }));
        AdapterView<?> grid = found[0];
        // Scans the grid for Blue Horizon; if it is missing, getItem fails past the end.
        int pos = 0;
        while (!"Blue Horizon".equals(((CoreManga) grid.getAdapter().getItem(pos)).titulo)) pos++;
        grid.performItemClick(null, pos, 0);
        // The manga page loads its data context asynchronously; its "source" entry must have
        // chapters before a row is tapped.
        final iuMenuManga page = (iuMenuManga) next();
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                CoreSources s = (CoreSources) page.getDefaultDataContext().get("source");
                return s != null && s.capitulos.size() > 0;
            }
        }));
        CoreSources source = (CoreSources) page.getDefaultDataContext().get("source");
        // Chapter numbers are compared as exact floats, so 1f matches the row numbered 1.0.
        int row = 0;
        while (source.capitulos.get(row).capitulo != capitulo) row++;
        ((AdapterView<?>) page.findViewById(R.id.listCapitulos)).performItemClick(null, row, 0);
        return opened();
    }

    private static void waitForPages(final Activity reader) throws Exception {
        // Pages count as loaded once the pager has an adapter with at least one item.
        assertTrue(Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() { return pager(reader).getAdapter() != null && pager(reader).getAdapter().getCount() > 0; }
        }));
    }

    /** The activity the app starts next (some start it from a background thread). */
    private static Activity next() throws Exception {
        // Polls for up to 20 s, because Host.next() returns null until a start has been recorded.
        final Activity[] next = new Activity[1];
        assertTrue(Host.idleUntil(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception { return (next[0] = Host.next()) != null; }
        }));
        return next[0];
    }

    /** The reader the app started next. */
    private static Activity opened() throws Exception {
        // Fails unless the started activity is a reader, then waits for its pages.
        Activity reader = next();
        assertTrue(reader instanceof iuMenuVisor);
        waitForPages(reader);
        return reader;
    }

    /** The drawer's "continue reading" row, confirmed in its dialog. */
    private static Activity continueReading(Activity main) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // Waits, drawing the screen, until the recent-chapters list in the drawer has a row.
        final RecyclerView last = (RecyclerView) main.findViewById(R.id.last_7_readed);
        assertTrue(idleDrawing(main, new Callable<Boolean>() {
            public Boolean call() { return last.getChildCount() > 0; }
        }));
        // Clicks the first recent row and confirms the dialog that follows with its positive
        // button.
        last.getChildAt(0).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return opened();
    }

    /**
     * Matches the image view inside each pager child by its tag, the page URL; it returns null
     * when that page's view has not been created.
     */
    private static SubsamplingScaleImageView page(Activity reader, int position) {
        String url = chapter().imagenes.get(position).url;
        ViewGroup pager = pager(reader);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.visor);
            if (v != null && url.equals(v.getTag())) return (SubsamplingScaleImageView) v;
        }
        return null;
    }

    /** Draws the screen while the looper runs (the page view decodes its image when drawn). */
    private static boolean idleDrawing(final Activity activity, final Callable<Boolean> condition) throws Exception {
        return Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View root = activity.getWindow().getDecorView();
                // The bitmap is at least 1 x 1, because Bitmap.createBitmap rejects a zero size,
                // which the root has before layout.
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
                return condition.call();
            }
        });
    }

    private static boolean shows(final Activity reader, final int position) throws Exception {
        return idleDrawing(reader, new Callable<Boolean>() {
            // A page counts as shown only once its view exists and reports its image as loaded.
            public Boolean call() { return page(reader, position) != null && page(reader, position).isImageLoaded(); }
        });
    }

    private static Button chapterButton(Activity reader, String number) {
        // Only direct children of each pager page are searched, so the button must sit at the page
        // layout's top level.
        ViewGroup pager = pager(reader);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup layout = (ViewGroup) pager.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++)
                if (layout.getChildAt(j) instanceof Button && ((Button) layout.getChildAt(j)).getText().toString().endsWith("\n" + number))
                    return (Button) layout.getChildAt(j);
        }
        // Fails the test instead of returning null when no page holds a button for that chapter.
        throw new AssertionError("no button for chapter " + number);
    }

    /** Back on the reader: hides the menu if shown, then ends in finish() (Robolectric's back skips the override). */
    private static void leave(Activity reader) {
        // A visible menu is hidden first with back, so finish() is reached from the state the user
        // would leave from.
        if (reader.findViewById(R.id.ly_iumenuvisor_menu).getVisibility() == View.VISIBLE) reader.onBackPressed();
        reader.finish();
        assertTrue(reader.isFinishing());
    }
}
