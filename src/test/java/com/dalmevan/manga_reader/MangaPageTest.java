/*
 * Robolectric tests that open the manga page the ways a user reaches it (from the top list, a
 * shortcut, a link, another manga, a restart) and check what it shows, stores and sends, against
 * the backend from backend(). Most tests call openLink, which starts the page through Host.start
 * and waits until a source and a non-empty chapter adapter exist. later() moves the looper clock
 * forward for delayed work, and until() polls for up to 30 seconds. Server-side effects are read
 * with UsersTest's count and sql helpers. Several tests that insert or change rows undo them in a
 * finally block. Activities, broadcasts and services the page asks for are read back from
 * Robolectric shadows.
 */
package com.dalmevan.manga_reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreusuarios;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static com.dalmevan.manga_reader.UsersTest.count;
import static com.dalmevan.manga_reader.UsersTest.sql;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The manga page (iuMenuManga), opened as a user would, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MangaPageTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Host.server starts the backend once per JVM and sets the property the app reads to find
        // it, so every test class here and elsewhere shares one address.
        Host.server();
    }

    // ---- helpers ----

    /** Lets the main looper's clock run on, so delayed posts and animations complete. */
    private static void later(long ms) {
        // idleFor moves the looper's fake clock forward by ms, so posts delayed by up to that much
        // run at once. The Host.idle that follows also closes activities that finished meanwhile
        // and gives background threads real time to post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.idle(50);
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is still false after 30 seconds of looper polling. It is
        // used for anything that waits on the backend, the database or image loading.
        assertTrue(Host.idleUntil(30000, condition));
    }

    private static CoreSources source(iuMenuManga page) {
        // The page keeps its selected source in its data context under the key source. The value
        // is null until a source has loaded.
        return (CoreSources) page.getDefaultDataContext().get("source");
    }

    private static void waitChapters(final iuMenuManga page) throws Exception {
        // A page counts as ready only when a source is set and the chapter list has an adapter
        // with at least one row.
        until(() -> source(page) != null && page.listCapitulos != null && page.listCapitulos.getAdapter() != null
                && page.listCapitulos.getAdapter().getCount() > 0);
    }

    /** Opens the page through a manga=ID link (ACTION_VIEW), the way a shared link reaches the app. */
    private static iuMenuManga openLink(int id) throws Exception {
        // The intent names iuMenuManga explicitly so that Host.start can load the class by name.
        // The manga id travels as the link's manga query parameter.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/datasource/app_link_manga.php?manga=" + id))
                .setClassName(RuntimeEnvironment.getApplication(), iuMenuManga.class.getName());
        iuMenuManga page = (iuMenuManga) Host.start(i);
        waitChapters(page);
        return page;
    }

    /** Opens the chapter panel with the round button. */
    private static void showChapters(iuMenuManga page) {
        page.findViewById(R.id.btn_iumenumanga_capitulos).performClick();
        // 1500 ms of looper clock lets the panel's delayed work run before rows are clicked or the
        // screen is captured.
        later(1500);
    }

    private static String texts(View v) {
        // Collects the text of every TextView under v, depth first, each followed by a space. For
        // example, title and author labels give "Blue Horizon Aki Tanaka ", which the contains
        // checks depend on.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Fragment fragment(FragmentActivity a, Class<?> type) {
        // Returns the first fragment of the given type among the activity's support fragments, or
        // null. Child fragments are not searched.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        return null;
    }

    private static void login() throws Exception {
        // Only the onUserInfoRecived callback stores the user in Application, and the wait below
        // ends once it is held there.
        coreusuarios.login("tester", "secret123", new coreusuarios.GetUserListener() {
            public void onError(String message) {}
            public void onUserInfoRecived(coreusuarios usuario, String message) { Application.getInstance().setUser(usuario); }
            public void complete(coreusuarios usuario, String message) {}
        });
        until(() -> Application.getInstance().getCurrentUser() != null);
    }

    private static Intent started(FragmentActivity a) {
        // Takes the next activity the app asked to start off the queue, so each call sees a later
        // request.
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- tests ----

    @Test
    public void opensFromTopListWithServerDataAndGuide() throws Exception {
        // The start page setting is changed before launch. The test then waits for FragmentTops to
        // show in the main screen with at least one item.
        Sistema.pagina_inicio = 4;
        Host.launch();
        // peek leaves the request queued, so Host.next can still start it afterwards.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        final FragmentActivity main = (FragmentActivity) Host.next();
        until(() -> fragment(main, FragmentTops.class) != null && ((FragmentTops) fragment(main, FragmentTops.class)).grid.getAdapter() != null
                && ((FragmentTops) fragment(main, FragmentTops.class)).grid.getAdapter().getCount() > 0);
        FragmentTops tops = (FragmentTops) fragment(main, FragmentTops.class);
        int pos = 0;
        while (!"Blue Horizon".equals(((CoreManga) tops.grid.getAdapter().getItem(pos)).titulo)) pos++;
        tops.grid.performItemClick(null, pos, pos);
        final iuMenuManga page = (iuMenuManga) Host.next();
        waitChapters(page);
        until(() -> text(page, R.id.lbl_iumenumanga_sinopsis).length() > 0);
        assertEquals("A young pilot crosses the sky sea to find her lost brother.", text(page, R.id.lbl_iumenumanga_sinopsis));
        assertTrue(texts(page.findViewById(R.id.ly_iumenumanga_datos)).contains("Blue Horizon Aki Tanaka"));
        assertEquals(2, page.listSources.getAdapter().getCount());
        // By default the chapters come as 2.0 then 1.0, so row 1 holds chapter 1.0, titled
        // Takeoff.
        assertEquals("[2.0, 1.0]", source(page).capitulos.toString());
        String row = texts(page.listCapitulos.getAdapter().getView(1, null, page.listCapitulos));
        assertTrue(row, row.contains("Takeoff"));
        // On a first visit the page shows the how_manga guide and stores false for
        // mostrarGuiaManga, so the guide is not shown again.
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("how_manga"));
        assertFalse(frgConfiguracion.getPreferences().getBoolean("mostrarGuiaManga", true));
        showChapters(page);
        // Saves a picture to target/screens/manga-chapters.png. Nothing is asserted on it.
        Host.snap(page, "manga-chapters");
    }

    @Test
    public void opensFromShortcutAndFromLinkThroughNewIntent() throws Exception {
        // The SHORTCUT extra carries manga id 3, the same extra the pin test finds inside the
        // shortcut intent.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("SHORTCUT", 3)
                .setClassName(RuntimeEnvironment.getApplication(), iuMenuManga.class.getName());
        iuMenuManga page = (iuMenuManga) Host.start(shortcut);
        waitChapters(page);
        assertEquals("Iron Verdict", page.getTitle().toString());
        // Sends a link for manga 1 to the running page through the last controller Host started,
        // so it arrives as a new intent on the same activity. The title and source must then
        // switch to manga 1.
        Host.activities.get(Host.activities.size() - 1).newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://app-site.example/datasource/app_link_manga.php?manga=1")));
        until(() -> "Blue Horizon".equals(page.getTitle().toString()) && source(page) != null && source(page).mangaPadre.ID == 1);
    }

    @Test
    public void invertsOrderAndForgetsLastRead() throws Exception {
        final iuMenuManga page = openLink(1);
        page.findViewById(R.id.btnInvertirCapitulos).performClick();
        // After inverting, the order is 1.0, 2.0, so Takeoff moves to row 0.
        assertEquals("[1.0, 2.0]", source(page).capitulos.toString());
        assertTrue(texts(page.listCapitulos.getAdapter().getView(0, null, page.listCapitulos)).contains("Takeoff"));
        // Marking chapter 2.0, index 1 after the inversion, writes a marc2 row for manga 1 to the
        // local database.
        source(page).capitulos.get(1).marcar(4, 4, true);
        assertNotNull(c_ConexionesBD.getInstance().ExecuteEscalar("select chapter from marc2 where mangaid=1"));
        page.findViewById(R.id.lbl_iumenumanga_olvidarUltimoLeido).performClick();
        // Forgetting the last read resets the label to 0.0 and deletes that row.
        assertEquals("0.0", text(page, R.id.lblUltimoLeido));
        assertNull(c_ConexionesBD.getInstance().ExecuteEscalar("select chapter from marc2 where mangaid=1"));
    }

    @Test
    public void opensOnLastReadSourceScrolledToLastReadChapter() throws Exception {
        // Adds chapters 2.5 through 29.5 with the title Extra, so the list can scroll. The finally
        // block removes exactly those rows.
        for (int n = 2; n < 30; n++)
            sql("INSERT INTO CAPITULOS (MANGADATAID, CAPITULO, TITULO) VALUES (109, " + n + ".5, 'Extra')");
        try {
            final iuMenuManga page = openLink(3);
            int lectorSur = 0;
            while (page.listSources.getAdapter().getItem(lectorSur).toString().indexOf("LectorSur") < 0) lectorSur++;
            page.listSources.performItemClick(null, lectorSur, 0);
            until(() -> source(page) != null && source(page).ID == 2);
            for (CoreCapitulo c : source(page).capitulos)
                if (c.capitulo == 10.5f) c.marcar(3, 3, true);
            page.finish();
            // Reopening the same link after finishing the page must restore source 2, the one last
            // read from, and name it on the sources button.
            final iuMenuManga again = openLink(3);
            assertEquals(2, source(again).ID.intValue());
            assertTrue(again.btnMostrarFuentes.getText().toString().contains("LectorSur"));
            later(200);
            // After 200 ms the first visible row must hold 11.5, the row next to the marked 10.5.
            assertEquals(11.5f, source(again).capitulos.get(again.listCapitulos.getFirstVisiblePosition()).capitulo, 0f);
        } finally {
            sql("DELETE FROM CAPITULOS WHERE MANGADATAID = 109 AND TITULO = 'Extra'");
        }
    }

    @Test
    public void tapOnChapterOpensTheReaderAndLastReadFollows() throws Exception {
        final iuMenuManga page = openLink(1);
        // Tapping row 0, chapter 2.0 in the default order, asks for the reader and makes chapter
        // 1002 the app's current chapter.
        page.listCapitulos.performItemClick(null, 0, 0);
        Intent read = started(page);
        assertEquals(iuMenuVisor.class.getName(), read.getComponent().getClassName());
        assertEquals(1002, Application.getInstance().getCapituloActual().ID.intValue());
        // read up to page 3, then back: the page gets the reader's result and shows the chapter as last read
        final iuMenuVisor reader = (iuMenuVisor) Host.start(read);
        final CustomViewPager pages = (CustomViewPager) reader.findViewById(R.id.imagePager);
        // Waits until the reader's pager holds 4 pages, then jumps to index 2.
        until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 4);
        pages.setCurrentItem(2, false);
        reader.finish();
        Host.idle(200);
        // receiveResult hands the page a canceled result with no data. The page must still show
        // 2.0 as the last read chapter.
        shadowOf(page).receiveResult(read, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("2.0", text(page, R.id.lblUltimoLeido));
    }

    @Test
    public void favouriteOnAndOffIsStoredOnTheServer() throws Exception {
        login();
        final iuMenuManga page = openLink(2);
        // The expected label is the removefavorite string with its HTML stripped, matching the
        // plain text of the view.
        final String remove = android.text.Html.fromHtml(page.getString(R.string.removefavorite)).toString();
        page.findViewById(R.id.lbl_iumenumanga_add_favorito).performClick();
        // Each tap must both change the FAVORITOS row for user 1 and manga 2 and switch the label.
        // Waiting on both avoids passing before the screen catches up. The second tap undoes the
        // first, so no favourite is left behind.
        until(() -> count("SELECT COUNT(*) FROM FAVORITOS WHERE USER_ID = 1 AND MANGAID = 2") == 1
                && remove.equals(text(page, R.id.lbl_iumenumanga_add_favorito)));
        page.findViewById(R.id.lbl_iumenumanga_add_favorito).performClick();
        until(() -> count("SELECT COUNT(*) FROM FAVORITOS WHERE USER_ID = 1 AND MANGAID = 2") == 0
                && !remove.equals(text(page, R.id.lbl_iumenumanga_add_favorito)));
    }

    @Test
    public void ratingIsStoredOnTheServer() throws Exception {
        login();
        iuMenuManga page = openLink(4);
        try {
            page.findViewById(R.id.btn_iumenumanga_rate).performClick();
            later(300);
            // The rate button shows a frgVotos fragment. A rating of 4 plus a tap on its vote
            // button must create one VOTOS row with 4 points.
            View votes = fragment(page, frgVotos.class).getView();
            ((RatingBar) votes.findViewById(R.id.rate_frg_vostos_votar)).setRating(4);
            votes.findViewById(R.id.btn_frg_vostos_votar).performClick();
            until(() -> count("SELECT COUNT(*) FROM VOTOS WHERE USER_ID = 1 AND MANGAID = 4 AND PUNTOS = 4") == 1);
        } finally {
            sql("DELETE FROM VOTOS WHERE MANGAID = 4");
            // Puts manga 4's vote count and score back to 3 and 12 so later runs start from the
            // same numbers.
            sql("UPDATE MANGAS SET VOTOS = 3, PUNTUACION = 12 WHERE ID = 4");
        }
    }

    @Test
    public void ratingDialogSurvivesARotation() throws Exception {
        iuMenuManga page = openLink(4);
        page.findViewById(R.id.btn_iumenumanga_rate).performClick();
        later(300);
        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does. The votes fragment must come back in that new activity.
        FragmentActivity turned = (FragmentActivity) Host.activities.get(Host.activities.size() - 1).recreate().get();
        later(300);
        View votes = fragment(turned, frgVotos.class).getView();
        assertTrue(((TextView) votes.findViewById(R.id.lbl_frg_votos_texto)).getText().toString().contains("Night Garden"));
    }

    @Test
    public void commentsPreviewOpensTheCommentsDialog() throws Exception {
        final iuMenuManga page = openLink(1);
        final ViewGroup rows = (ViewGroup) page.findViewById(R.id.ly_datos_comentarios);
        // Comments come from the server, so the preview stays hidden until the container turns
        // visible.
        until(() -> rows.getVisibility() == View.VISIBLE);
        assertEquals("1 comments", text(page, R.id.lbl_iumenumanga_comentarios));
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows).contains("The first chapter is a great start."));
        rows.getChildAt(0).performClick();
        later(300);
        // Tapping the single preview row must add a frgComentarios_new fragment.
        assertNotNull(fragment(page, frgComentarios_new.class));
    }

    @Test
    public void reportErrorSendsAMailWithTheManga() throws Exception {
        iuMenuManga page = openLink(3);
        page.findViewById(R.id.lbl_iumenumanga_error).performClick();
        later(300);
        View form = fragment(page, com.dalmevan.manga_reader.tests.frgError.class).getView();
        ((EditText) form.findViewById(R.id.txt_frg_error)).setText("Page 2 is missing");
        form.findViewById(R.id.btn_frg_error_enviar).performClick();
        // The page starts a chooser whose EXTRA_INTENT holds the mail. The subject must name the
        // manga, and the body must be the typed text.
        Intent mail = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Iron Verdict"));
        assertEquals("Page 2 is missing", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpOpensTheForum() throws Exception {
        iuMenuManga page = openLink(1);
        page.findViewById(R.id.lbl_iumenumanga_sugerencias_ayuda).performClick();
        Intent forum = started(page);
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        // Without a login, the forum link ends in /forums.
        assertTrue(forum.getDataString().endsWith("/forums"));
        login();
        Application.getInstance().getCurrentUser().pass = "tide&moth9";
        page.findViewById(R.id.lbl_iumenumanga_sugerencias_ayuda).performClick();
        // After login, the current user's pass is put in the link's password query parameter, and
        // this reads it back.
        assertEquals("tide&moth9", Uri.parse(started(page).getDataString()).getQueryParameter("password"));
    }

    @Test
    public void pinBroadcastsAShortcutWithTheMangaId() throws Exception {
        final iuMenuManga page = openLink(3);
        // The click is repeated on every poll until the first broadcast appears.
        until(() -> { page.findViewById(R.id.lbl_iumenumanga_pin).performClick();
            return !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); });
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The broadcast uses the launcher's install-shortcut action. Its name is the title, and
        // its inner intent reopens iuMenuManga with SHORTCUT 3. The page then also sends the user
        // to the home screen.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals("Iron Verdict", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(3, open.getIntExtra("SHORTCUT", -1));
        assertEquals(iuMenuManga.class.getName(), open.getComponent().getClassName());
        assertTrue(started(page).hasCategory(Intent.CATEGORY_HOME));

        // a second visit: the cover comes from Glide's memory cache as a plain GlideBitmapDrawable
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        page.finish();
        final iuMenuManga again = openLink(3);
        final ImageView cover = (ImageView) again.findViewById(R.id.imgCover_menumanga);
        until(() -> cover.getDrawable() instanceof GlideBitmapDrawable);
        again.findViewById(R.id.lbl_iumenumanga_pin).performClick();
        assertEquals(sent + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void coverComesBackAfterReattachAndFollowsItsManga() throws Exception {
        final iuMenuManga page = openLink(1);
        final ImageView cover = (ImageView) page.findViewById(R.id.imgCover_menumanga);
        // The cover counts as loaded when its middle pixel matches cover1. It must look the same
        // after being removed and added back at the same index, and it must switch to cover2 after
        // imagen is updated through the context.
        until(() -> color(cover) == pixel("cover1"));
        ViewGroup row = (ViewGroup) cover.getParent();
        int at = row.indexOfChild(cover);
        row.removeView(cover);
        row.addView(cover, at);
        until(() -> color(cover) == pixel("cover1"));
        ((CoreManga) page.getDefaultDataContext().get("manga")).imagen = Host.server() + "/img/cover2.png";
        page.getDefaultDataContext().update("manga", "imagen");
        until(() -> color(cover) == pixel("cover2"));
    }

    /** The middle pixel of the picture Glide put in the view, or 0 while it shows none. */
    private static int color(ImageView v) {
        Drawable d = v.getDrawable();
        // During a fade the view holds a TransitionDrawable whose layer 1 is the incoming picture,
        // so that layer is the one checked.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        if (!(d instanceof GlideBitmapDrawable)) return 0;
        Bitmap b = ((GlideBitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int pixel(String png) {
        // The expected color is the corner pixel of the PNG in the stub server's data folder,
        // compared with the middle pixel shown on screen.
        return BitmapFactory.decodeFile("stubs/server/data/" + png + ".png").getPixel(0, 0);
    }

    @Test
    public void shareSendsTheMangaLink() throws Exception {
        iuMenuManga page = openLink(3);
        page.findViewById(R.id.lbl_iumenumanga_share).performClick();
        Intent send = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with the link for manga 3.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("app_link_manga.php?manga=3"));
    }

    @Test
    public void alertsListSourcesOpensTheirWebAndSubscribes() throws Exception {
        login();
        iuMenuManga page = openLink(1);
        page.findViewById(R.id.lbl_iumenumanga_add_notification).performClick();
        later(300);
        // The alerts button opens a DialogList that lists the manga's two sources.
        ListView list = (ListView) fragment(page, com.DialogList.class).getView().findViewById(R.id.list_dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        final CoreSources first = (CoreSources) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        try {
            row.findViewById(R.id.btn_row_sources_verWeb).performClick();
            // The web button starts an activity whose data is the source's Web address.
            assertEquals(first.Web, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            row.findViewById(R.id.btn_row_sources_alerta).performClick();
            // The alert button must create one SUSCRIPCIONES row for the source's MangaID and
            // switch its drawable to no_alarm. The finally block empties the whole table.
            until(() -> count("SELECT COUNT(*) FROM SUSCRIPCIONES WHERE USER_ID = 1 AND MANGADATAID = ?", first.MangaID) == 1
                    && first.drawableAdded == R.drawable.no_alarm);
        } finally {
            sql("DELETE FROM SUSCRIPCIONES");
        }
    }

    @Test
    public void sourcePassedBetweenScreensStillTogglesItsAlert() throws Exception {
        // Writes a source into a Parcel as a Serializable and reads a new object back, the way an
        // extra passed between screens carries it.
        CoreSources source = CoreManga.getMangaOnlineFromMangadata(101, null).getSources(Thread.currentThread()).get(0);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeSerializable(source);
        parcel.setDataPosition(0);
        final CoreSources passed = (CoreSources) parcel.readSerializable();
        final boolean[] added = {false};
        passed.AddSourceNotification(s -> added[0] = true);
        until(() -> added[0]);
        assertEquals(R.drawable.no_alarm, passed.drawableAdded);
        // The read-back copy must still subscribe, then report no_alarm, and then its
        // addMangaNotification must return false.
        assertFalse(passed.addMangaNotification.call());
    }

    @Test
    public void chapterNoticeForAPageCollectedMeanwhileIsSkipped() throws Exception {
        CoreManga manga = new CoreManga();
        CoreSources source = new CoreSources();
        source.ID = 1;
        CoreManga.CapitulosNotification page = new CoreManga.CapitulosNotification() {
            public void onCapitulosRecived(CoreSources s) {}
            public void onCapitulosStarted(CoreSources s) {}
            public void onCapitulosCancelled(CoreSources s) {}
        };
        java.lang.ref.WeakReference<Object> gone = new java.lang.ref.WeakReference<Object>(page);
        // After registering the listener and sending two notices, the test drops its own reference
        // and runs the garbage collector up to 50 times. The listener must be collected, so the
        // manga cannot hold it strongly.
        manga.addCapitulosNotification(page);
        manga.callCapitulosRecived(source);
        manga.callCapitulosCancelled(source);
        page = null;
        for (int i = 0; i < 50 && gone.get() != null; i++) System.gc();
        assertNull(gone.get());
        // Runs whatever the two notices posted, which must now skip the collected listener without
        // failing.
        Host.idle(50);
    }

    @Test
    public void headerBecomesTheWallpaper() throws Exception {
        iuMenuManga page = openLink(1);
        final ImageView header = (ImageView) page.findViewById(R.id.iv_zoom);
        // Waits until the header holds a loaded picture, either mid-fade or finished.
        until(() -> { Drawable d = header.getDrawable(); return d instanceof TransitionDrawable || d instanceof GlideBitmapDrawable; });
        header.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(100);
        // Confirming the dialog the tap shows must end in the wallpaper toast after 100 ms.
        assertEquals("Wallpaper updated ;)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void similarMangaOpensInPlaceOfThisOne() throws Exception {
        final iuMenuManga page = openLink(5);
        until(() -> page.listSimilares.getAdapter() != null);
        later(200);
        View first = page.listSimilares.getChildAt(0);
        // The first similar manga is Blue Horizon.
        assertTrue(texts(first).contains("Blue Horizon"));
        first.performClick();
        assertEquals(iuMenuManga.class.getName(), started(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
        // Tapping it starts a new manga page, finishes this one, and makes manga 1 the current
        // manga.
        assertEquals(1, Application.getInstance().getMangaActual().ID.intValue());
    }

    @Test
    public void licensedMangaShowsTheLicenceInsteadOfChapters() throws Exception {
        iuMenuManga page = openLink(6);
        // For licensed manga 6 the chapter area is gone. The chapters button opens the licencia
        // fragment naming the publisher, and its button opens the licence web page.
        assertEquals(View.GONE, page.findViewById(R.id.rootCapitulos).getVisibility());
        page.findViewById(R.id.btn_iumenumanga_capitulos).performClick();
        later(500);
        Fragment licence = page.getSupportFragmentManager().findFragmentByTag("licencia");
        View view = licence.getView();
        assertTrue(((TextView) view.findViewById(R.id.lbl_iu_licencia)).getText().toString().contains("Example Press"));
        view.findViewById(R.id.btn_iu_licencia).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith("/web/licensed/6"));
    }

    @Test
    public void selectedChaptersAreQueuedForDownload() throws Exception {
        iuMenuManga page = openLink(1);
        showChapters(page);
        ((CheckBox) ((ViewGroup) page.listCapitulos.getChildAt(0)).getChildAt(0)).performClick();
        later(500);
        View bar = page.findViewById(R.id.ly_capitulos_opcionMultiple);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        // The bar's download entry must queue chapter 1002 in the local downloads table and start
        // the download service with INICIAR set to true.
        assertEquals("1", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads where chapterid=1002"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(service.getBooleanExtra("INICIAR", false));
    }

    @Test
    public void selectedLocalChaptersAreDeleted() throws Exception {
        File dir = new File(Sistema.rutaMangas, "LocalTest");
        // Two chapter folders under rutaMangas/LocalTest make a local manga that buscarLocal finds
        // with empty filters.
        assertTrue(new File(dir, "1").mkdirs() && new File(dir, "2").mkdirs());
        CoreManga local = null;
        for (CoreManga m : CoreManga.buscarLocal("", -1, "", new ArrayList<String>(), new ArrayList<String>()))
            if ("LocalTest".equals(m.titulo)) local = m;
        Application.getInstance().setMangaActual(local);
        // With that manga set as current, a plain intent makes the page show it.
        iuMenuManga page = (iuMenuManga) Host.start(new Intent(RuntimeEnvironment.getApplication(), iuMenuManga.class));
        waitChapters(page);
        showChapters(page);
        ((CheckBox) ((ViewGroup) page.listCapitulos.getChildAt(0)).getChildAt(0)).performClick();
        later(500);
        page.findViewById(R.id.ly_capitulos_multiple_borrar).performClick();
        later(500);
        page.findViewById(R.id.btn_notification_message_accept).performClick();
        assertFalse(new File(dir, "1").exists());
        assertTrue(new File(dir, "2").exists());
        // After accepting the confirmation, folder 1 is gone, folder 2 stays, and the source lists
        // one chapter.
        assertEquals(1, source(page).capitulos.size());
    }

    @Test
    public void pageStillWorksAfterTheAppRestartsOnIt() throws Exception {
        openLink(3);
        // the process dies: the manga held in memory is gone, the one saved on disk stays
        Field held = Application.class.getDeclaredField("MangaActual");
        held.setAccessible(true);
        held.set(Application.getInstance(), null);
        // With MangaActual cleared by reflection, a page started from a plain intent must still
        // find Iron Verdict and its two sources.
        iuMenuManga page = (iuMenuManga) Host.start(new Intent(RuntimeEnvironment.getApplication(), iuMenuManga.class));
        waitChapters(page);
        assertEquals("Iron Verdict", page.getTitle().toString());
        assertEquals(2, page.listSources.getAdapter().getCount());
    }
}
