/*
 * Exercises the settings dialog, about and EULA, the FAQ page and outside links, the ad network
 * choice, and activities reached only through an intent, all under Robolectric. Most tests start
 * with main(), which launches the app and waits for the splash to request the main screen, then
 * use tap(), which clicks a view, runs delayed posts and fetches the dialog fragment by its tag;
 * settings() is tap() on the settings row. Confirmations are AlertDialogs answered through
 * answer(), and each choice is checked both on Sistema's static fields and in
 * frgConfiguracion.getPreferences(), so the two have to agree.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmevan.manga_reader.folder.SampleFolderActivity;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about/EULA, web pages and links, ads, and the activities started only by intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before every test in the class; the same Host.server() call later yields the
        // base address used in download URLs.
        Host.server();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launcher to the main screen, waiting for the splash to ask for it. */
    private static iuMenuPrincipal main() throws Exception {
        Host.launch();
        // Polls for up to 15 s until an activity start is pending, then takes that activity as the
        // main screen.
        Host.idleUntil(15000, new Callable<Boolean>() {
            public Boolean call() { return shadowOf(app()).peekNextStartedActivity() != null; }
        });
        return (iuMenuPrincipal) Host.next();
    }

    /** Taps a view, lets its delayed posts run and returns the dialog fragment shown under the tag. */
    private static <T extends DialogFragment> T tap(final FragmentActivity m, View view, final String tag) throws Exception {
        view.performClick();
        // Runs posts delayed up to 400 ms, which covers the click's delayed show, then polls up to
        // 3 s for the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.idleUntil(3000, new Callable<Boolean>() {
            public Boolean call() { return m.getSupportFragmentManager().findFragmentByTag(tag) != null; }
        });
        // Returns null if no fragment with that tag appeared; the cast to the caller's type is
        // unchecked.
        @SuppressWarnings("unchecked") T f = (T) m.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    private static frgConfiguracion settings(iuMenuPrincipal m) throws Exception {
        return tap(m, m.findViewById(R.id.lyConfiguracion), "frgConfiguracion");
    }

    /** Answers the confirmation dialog the screen opened. */
    private static void answer(int button) {
        // Clicks the given button on the latest alert dialog, then idles 100 ms so its listener
        // can finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(100);
    }

    /**
     * setSelection is followed by a 200 ms idle so the spinner's listener runs and stores the
     * choice.
     */
    private static void select(frgConfiguracion f, int spinner, int position) {
        ((Spinner) f.getView().findViewById(spinner)).setSelection(position);
        Host.idle(200);
    }

    @Test
    public void settingsFromDrawerKeepEachChoiceWithItsConfirmation() throws Exception {
        iuMenuPrincipal m = main();
        frgConfiguracion f = settings(m);
        View root = f.getView();
        CheckBox parental = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_controlpaterno);
        // Parental control starts on, and turning it off needs a confirmation.
        assertTrue(parental.isChecked());
        parental.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        CheckBox auto = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_autodescarga);
        // Turning auto-download on also needs a confirmation, while the animation box changes with
        // no dialog.
        auto.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        CheckBox animations = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_avoidanimation);
        // The expected animation setting is the opposite of the box's state before the click.
        boolean avoid = !animations.isChecked();
        animations.performClick();

        assertFalse(Sistema.parentalControl);
        assertTrue(Sistema.auto_descarga_favorito);
        assertEquals(avoid, Sistema.avoidGlobalAnimation);
        // The defaults given to getBoolean are the opposite of the expected values, so only a
        // stored value passes.
        assertFalse(frgConfiguracion.getPreferences().getBoolean("chkParentalControl", true));
        assertTrue(frgConfiguracion.getPreferences().getBoolean("auto_descarga_favorito", false));
        assertEquals(avoid, frgConfiguracion.getPreferences().getBoolean("avoidGlobalAnimation", !avoid));
    }

    @Test
    public void declinedParentalChangeLeavesItOn() throws Exception {
        iuMenuPrincipal m = main();
        CheckBox parental = (CheckBox) settings(m).getView().findViewById(R.id.chk_frg_configuracion_controlpaterno);
        parental.performClick();
        // Declining keeps the box checked, keeps Sistema.parentalControl on and writes no key at
        // all.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(parental.isChecked());
        assertTrue(Sistema.parentalControl);
        assertFalse(frgConfiguracion.getPreferences().contains("chkParentalControl"));
    }

    /** Back on a confirmation counts as no; unchecking auto-download leaves the box answering later taps. */
    @Test
    public void dismissedConfirmationsAndUncheckingKeepTheBoxesWorking() throws Exception {
        View root = settings(main()).getView();
        CheckBox parental = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_controlpaterno);
        parental.performClick();
        // Cancelling, as back does, counts as no: the box stays checked.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle(100);
        assertTrue(parental.isChecked());
        // A second tap must open a new confirmation, showing the box still answers after a cancel.
        parental.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(frgConfiguracion.getPreferences().getBoolean("chkParentalControl", true));

        CheckBox auto = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_autodescarga);
        // For auto-download, a cancelled confirmation leaves the box unchecked.
        auto.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle(100);
        assertFalse(auto.isChecked());
        auto.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Unchecking needs no dialog and stores false at once.
        auto.performClick();
        assertFalse(frgConfiguracion.getPreferences().getBoolean("auto_descarga_favorito", true));
        // Checking again must ask once more, and confirming stores true in both Sistema and the
        // preferences.
        auto.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Sistema.auto_descarga_favorito);
        assertTrue(frgConfiguracion.getPreferences().getBoolean("auto_descarga_favorito", false));
    }

    @Test
    public void parentalMessageInSearchOpensSettingsAndTurningItOffShowsAdultFilter() throws Exception {
        iuMenuPrincipal m = main();
        // Opens search and waits 1 s; the row holding the adult filter stays hidden while parental
        // control is on.
        m.findViewById(R.id.lblBuscar).performClick();
        Host.idle(1000);
        View adultRow = (View) m.findViewById(R.id.chkADULT).getParent();
        assertEquals(View.GONE, adultRow.getVisibility());
        // Tapping the ecchi filter with parental control on starts a message screen whose button
        // opens settings on the main screen.
        m.findViewById(R.id.chkECCHI).performClick();
        Host.idle(200);
        Activity message = Host.next();
        frgConfiguracion f = tap(m, message.findViewById(R.id.btn_dialog_alert), "frgConfiguracion");
        f.getView().findViewById(R.id.chk_frg_configuracion_controlpaterno).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // After parental control is turned off and settings are dismissed, the adult filter row is
        // shown.
        f.dismiss();
        Host.idle(300);
        assertEquals(View.VISIBLE, adultRow.getVisibility());
    }

    @Test
    public void chosenStartPageIsShownOnTheNextStart() throws Exception {
        iuMenuPrincipal m = main();
        frgConfiguracion f = settings(m);
        // Spinner position 3 is stored under "pagina_inicioo", and the next start must open on
        // FragmentTops.
        select(f, R.id.spinner_frg_configuracion_pagina_inicio, 3);
        assertEquals(3, frgConfiguracion.getPreferences().getInt("pagina_inicioo", 0));
        f.dismiss();
        m.finish();

        iuMenuPrincipal again = main();
        assertTrue(again.currentSelectedOption.fragment instanceof FragmentTops);
    }

    @Test
    public void downloadFormatDecidesTheFileWritten() throws Exception {
        iuMenuPrincipal m = main();
        frgConfiguracion f = settings(m);
        // Download format position 3 is stored under "modo_descarga" and must produce a .CBZ
        // archive instead of a .ZIP.
        select(f, R.id.spinner_frg_configuracion_formato_descarga, 3);
        assertEquals(3, frgConfiguracion.getPreferences().getInt("modo_descarga", 1));
        f.dismiss();

        // Chapter 2 of Blue Horizon (4 pages), queued as a downloads row is read back by DownloadService.
        DownloadService.CapitulosDescargados row = new DownloadService.CapitulosDescargados();
        // The row describes chapter 1002 of manga 1, source 1, and is turned into a chapter the
        // way DownloadService reads it.
        row.chapterid = 1002; row.mangaid = 1; row.capitulo = 2; row.source = 1; row.titulo = "Blue Horizon";
        row.imagen = Host.server() + "/img/cover1.png";
        com.dalmevan.manga_reader.masters.CoreCapitulo chapter = row.createChapter();
        // Segura points the chapter's source at the local server.
        chapter.source.Segura = Host.server();
        chapter.StartDownload();
        Host.next();
        final File folder = new File(Sistema.rutaMangas, "Blue_Horizon");
        // Waits up to 20 s for 2.0.CBZ under rutaMangas/Blue_Horizon, then checks that no ZIP was
        // also written.
        assertTrue(Host.idleUntil(20000, new Callable<Boolean>() {
            public Boolean call() { return new File(folder, "2.0.CBZ").isFile(); }
        }));
        assertFalse(new File(folder, "2.0.ZIP").exists());
    }

    @Test
    public void maximumDownloadsRestartsTheDownloadService() throws Exception {
        iuMenuPrincipal m = main();
        frgConfiguracion f = settings(m);
        try {
            // Spinner position 0 means one download at a time: the preference and
            // DownloadService.poolSize both become 1.
            select(f, R.id.spinner_frg_configuracion_maxDownload, 0);
            assertEquals(1, frgConfiguracion.getPreferences().getInt("max_simultaneas", 3));
            assertEquals(1, DownloadService.poolSize);
            // The service is stopped, then started again with INICIAR = true.
            assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            Intent started = null, next;
            // Drains every started service and keeps the last DownloadService intent.
            while ((next = shadowOf(app()).getNextStartedService()) != null)
                if (next.getComponent().getClassName().equals(DownloadService.class.getName())) started = next;
            assertTrue(started.getBooleanExtra("INICIAR", false));
        } finally {
            // poolSize is static, so 3 is put back for the other tests.
            DownloadService.poolSize = 3;
        }
    }

    @Test
    public void freeCacheLabelShowsTheCachedFilesAndEmptiesThem() throws Exception {
        iuMenuPrincipal m = main();
        // A 1 MiB file of zeros, 1048576 bytes, makes the free-space label end in "(1.00 MB)".
        File cached = new File(Sistema.CACHE_PATH, "cached-image");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[1024 * 1024]);
        out.close();
        final TextView button = (TextView) settings(m).getView().findViewById(R.id.btn_frg_configuracion_freespace);
        assertTrue(button.getText().toString(), button.getText().toString().endsWith("(1.00 MB)"));
        // Clearing runs in the background; the label must reach "(0.00 MB)" within 20 s and the
        // file must be gone.
        button.performClick();
        assertTrue(Host.idleUntil(20000, new Callable<Boolean>() {
            public Boolean call() { return button.getText().toString().endsWith("(0.00 MB)"); }
        }));
        assertFalse(cached.exists());
    }

    @Test
    public void aboutOpensTheEula() throws Exception {
        iuMenuPrincipal m = main();
        // The about fragment is shown under the empty tag, and its EULA button opens a frgEULA
        // tagged "eula".
        DialogFragment about = tap(m, m.findViewById(R.id.lyAcercaDe), "");
        DialogFragment eula = tap(m, about.getView().findViewById(R.id.btn_acercade_eula), "eula");
        assertTrue(eula instanceof frgEULA);
        assertTrue(eula.getDialog().isShowing());
        // Showing the EULA stores eula = true.
        assertTrue(frgConfiguracion.getPreferences().getBoolean("eula", false));
    }

    @Test
    public void faqPageAndForumLinksOpen() throws Exception {
        iuMenuPrincipal m = main();
        // The FAQ is a web fragment tagged "web" whose WebView loads the FAQ address.
        DialogFragment faq = tap(m, m.findViewById(R.id.lyFaq), "web");
        WebView web = (WebView) faq.getView().findViewById(R.id.web_iu_web_view);
        assertEquals("http://comics-app.example/faq", shadowOf(web).getLastLoadedUrl());

        // The suggestions and forums rows each start an ACTION_VIEW intent for their address.
        m.findViewById(R.id.lblSugestions).performClick();
        Intent suggestions = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, suggestions.getAction());
        assertEquals("http://comics-app.example/forums/viewforum.php?f=5&sid=SESSION_ID", suggestions.getDataString());
        m.findViewById(R.id.lblForums).performClick();
        assertEquals("http://comics-app.example/forums/", shadowOf(m).getNextStartedActivity().getDataString());
    }

    @Test
    public void adNetworkComesFromTheServerFileOverTheStoredOne() throws Exception {
        final android.content.SharedPreferences ads = app().getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE);
        // The stored network is ADCOLONY before the app starts.
        ads.edit().putInt("add_network", Publicidad.Network.ADCOLONY.ordinal()).commit();
        main();
        // Within 10 s after start the stored value must become 0 and the active network NONE, so
        // the server's setting replaces the stored one.
        assertTrue(Host.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() { return ads.getInt("add_network", -1) == 0; }
        }));
        assertEquals(Publicidad.Network.NONE, Publicidad.getInstance().network);
    }

    @Test
    public void folderPickerBrowsesKeepsLastAndReturnsTheChosenFile() throws Exception {
        File root = new File(app().getFilesDir(), "picker");
        File file = new File(root, "sub/library.db");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // "last" in the sqliteQA_find preferences gives the folder the picker opens in.
        app().getSharedPreferences("sqliteQA_find", 0).edit().putString("last", root.getAbsolutePath()).commit();

        Activity picker = Host.start(new Intent(app(), SampleFolderActivity.class));
        ListView list = (ListView) picker.findViewById(R.id.list_folderview);
        // The only entry in the picker root is the folder "sub/"; clicking it opens the folder and
        // stores its path as "last".
        assertEquals("sub/", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(file.getParent(), app().getSharedPreferences("sqliteQA_find", 0).getString("last", null));
        // Clicking the first entry in sub, library.db, finishes the picker with RESULT_OK and the
        // file's path in FOLDER_RESULT.
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra(SampleFolderActivity.FOLDER_RESULT));
    }

    @Test
    public void newsActivityShowsTheHtmlAndOpensTheWeb() throws Exception {
        // The HTML holds '#' and '%', which a data URL would otherwise read as a fragment and an
        // escape.
        String html = "<b>Chapter #3 is out, 100% free</b>";
        Activity news = Host.start(new Intent(app(), frgNew.class).putExtra("web", html));
        // The page is the data URL that WebView builds from the call: all of the HTML, '#' and '%' included.
        org.robolectric.shadows.ShadowWebView.LoadData load = shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadData();
        // Rebuilding the data URL and decoding its scheme-specific part must give back the whole
        // HTML after "text/html,".
        assertEquals("text/html," + html, android.net.Uri.parse("data:" + load.mimeType + "," + load.data).getSchemeSpecificPart());
        // Tapping the text opens the web_version address.
        news.findViewById(R.id.lbl_frg_new_text).performClick();
        assertEquals(app().getString(R.string.web_version), shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullVersionScreenOpensTheWebAndCloses() throws Exception {
        // The screen shows the web_version address, and its button opens that address and finishes
        // the screen.
        Activity full = Host.start(new Intent(app(), iuMenuActuFull.class));
        assertEquals(app().getString(R.string.web_version), ((TextView) full.findViewById(R.id.lbl_iu_menu_actu_full)).getText().toString());
        full.findViewById(R.id.btn_iu_menu_actu_full).performClick();
        assertEquals(app().getString(R.string.web_version), shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(full.isFinishing());
    }
}
