/*
 * Main screen: it hosts a navigation drawer whose choices swap fragments into the container,
 * tracks the shown option in currentSelectedOption, and handles local download broadcasts.
 * onCreate wires the views, registers the receivers, opens the start page and runs one-time
 * version and low-memory notices. The broadcast receivers, the data-context listener, onUserLoged,
 * onClick and back handling all act on whichever fragment is current. A remote maintenance text
 * can show as a scrolling banner, checked at most once an hour. A news page can open in a WebView
 * whose close button only works after a 15 second countdown. Receivers registered in onCreate and
 * the news listener added in onResume are removed again in onDestroy.
 */
package com.dalmevan.manga_reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnenor.MActivity;
import com.jalnenor.MTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.MFragment;
import com.dalmevan.manga_reader.masters.MenuOptionItem;
import com.dalmevan.manga_reader.masters.NoticiasNotification;
import com.dalmevan.manga_reader.masters.NotificacionNoticias;
import com.dalmevan.manga_reader.masters.NotifyService;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class iuMenuPrincipal extends MActivity implements MActivity.BackPressedListener, NavigationDrawerFragment.NavigationDrawerCallbacks, CustomActionBar.OnOptionClickedListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * In-app message panel shared by notificate and back handling; its status field decides
     * whether back hides it or asks to exit.
     */
    public NotificationMessage notificator;

    /**
     * News panel views, filled by noticiasListener and closed by the countdown's button or by
     * back.
     */
    WebView web_noticias;
    android.widget.Button btnCloseNews;
    View ly_container_webview_noticia;
    View pb_news_timer;

    /**
     * Handles both "DOWNLOAD_STARTED" and "MANGAON_REFRESH_DATA_INTENT", since onCreate registers
     * it under two separate filters.
     */
    private BroadcastReceiver mDownloadRefreshBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The download list is reloaded only when the downloads fragment is on screen. A null
            // currentSelectedOption makes the instanceof line throw, and the empty catch ignores
            // that.
            if (intent.getAction().equals("DOWNLOAD_STARTED")) {
                try {
                    if (currentSelectedOption.fragment instanceof frgDownloads)
                        ((frgDownloads) (currentSelectedOption.fragment)).cargarDownloadsList();
                } catch (Exception e) {
                }
            }
            else if (intent.getAction().equals("MANGAON_REFRESH_DATA_INTENT")) {
                // Progress update: the extra carries the download's new progress and total values,
                // which are copied onto the matching entry in the shared "descargas" list off the
                // UI thread.
                final DownloadService.CapitulosDescargados descargado = (DownloadService.CapitulosDescargados) intent.getSerializableExtra("capitulo");
                new Thread() {
                    DownloadService.CapitulosDescargados descarga = descargado;
                    @Override
                    public void run() {
                        super.run();
                        try {
                            ArrayList<DownloadService.CapitulosDescargados> descargas = (ArrayList) getDefaultDataContext().get("descargas");
                            // The entry is found with indexOf, so matching depends on
                            // CapitulosDescargados.equals. If it is not found, get(-1) throws, the
                            // catch ignores it, and the list is left unchanged.
                            DownloadService.CapitulosDescargados original =descargas.get(descargas.indexOf(descarga));
                            original.progreso = descarga.progreso;
                            original.total = descarga.total;
                            // Multiplying before dividing yields a percentage. For example,
                            // progreso 30 of total 120 gives 3000/120 = 25.
                            original.porcentual = (original.progreso*100)/original.total;
                            // Signals that only the "porcentual" part of "descargas" changed,
                            // instead of assigning the list again.
                            getDefaultDataContext().update("descargas","porcentual");
                        } catch (Exception e) {

                        }

                    }
                }.start();
            }
        }
    };

    /**
     * Registered for "DOWNLOAD_ENDED": a finished chapter's manga is added to the local search
     * results, and the download is dropped from "descargas".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final DownloadService.CapitulosDescargados descargado = (DownloadService.CapitulosDescargados) intent.getSerializableExtra("CapitulosDescargados");
            // The chapter is built on the receiving thread before the worker starts. The worker
            // keeps both objects in its own fields.
            final CoreCapitulo capitulo = descargado.createChapter();
            new Thread() {
                DownloadService.CapitulosDescargados descarga = descargado;
                CoreCapitulo cap = capitulo;
                @Override
                public void run() {
                    super.run();
                    try {

                        //Actualizo la lista de resultados de búsqueda local
                        ArrayList<CoreManga> local = (ArrayList<CoreManga>) getDefaultDataContext().get("BUSQUEDA_LOCAL");

                        // The manga is looked up by its parent ID, then marked as local with its
                        // web path replaced by the local path.
                        CoreManga manga = CoreManga.getMangaOnline(cap.source.mangaPadre.ID, this);
                        manga.local = true;
                        manga.web = manga.getLocalPath();
                        // indexOf uses equals, so a manga already in the local list is not added
                        // twice.
                        if (local.indexOf(manga) == -1)
                        {
                            local.add(manga);
                        }
                        // The same list object is removed and set again under "BUSQUEDA_LOCAL"
                        // rather than only changed in place.
                        getDefaultDataContext().remove("BUSQUEDA_LOCAL");
                        getDefaultDataContext().set("BUSQUEDA_LOCAL", local);
                    } catch (Exception e) {
                    }
                    // This is a separate try, so a failure while rebuilding the local search list
                    // still lets the finished download be removed from "descargas". The list is
                    // bound to the downloads screen, so it is changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<DownloadService.CapitulosDescargados> descargas = (ArrayList) getDefaultDataContext().get("descargas");
                                descargas.remove(descarga);
                                getDefaultDataContext().set("descargas", descargas);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }.start();
        }
    };

    /**
     * Option now shown in the container. It is null until the first navigation, which is why its
     * readers run inside try blocks.
     */
    MenuOptionItem currentSelectedOption = null;
    /**
     * Fallback title that setTitle uses when it is given null. onNavigationOptionItemSelected
     * keeps it equal to the chosen option's text.
     */
    String mTitle = "Manga Otaku";


    /**
     * Forwards the view to the list fragment's quick filter. For any other fragment, or before any
     * selection, it does nothing.
     */
    public void buscarFiltroRapido(final View view) {
        try {
            if (currentSelectedOption.fragment instanceof frgListados) {
                ((frgListados) currentSelectedOption.fragment).buscarFiltroRapido(view);

            }

        } catch (Exception ex) {

        }
    }


    /**
     * Tags crash reports with the signed-in user's e-mail, or with a fixed user name when nobody
     * is logged in.
     */
    public void logUser() {
        if (Application.getInstance().getCurrentUser() != null)
            Crashlytics.setUserEmail(Application.getInstance().getCurrentUser().eMail);
        else
            Crashlytics.setUserName("ALL user");

    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user is tagged for crash reports before any other setup runs.
        super.onCreate(savedInstanceState);
        logUser();

        /** notifio al OS que no mirej las imagenes */

        final File noimage = new File(Sistema.BD_PATH + ".nomedia");
        // The ".nomedia" entry under BD_PATH is created only when missing. mkdirs creates it as a
        // directory, along with any missing parents.
        if (!noimage.exists())
            noimage.mkdirs();


        /** Cambio la categoria de mémoryCache de glide a HIGH*/
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);

        NotificacionNoticias.getVersion(this, null);

        Publicidad.newInstance(this);
        Publicidad.getInstance().updateNetwork();
        Publicidad.getInstance().initAds();
        Publicidad.getInstance().preLoadAdd();

        // The layout must be set before any findViewById or findFragmentById call below, or those
        // lookups return null.
        setContentView(R.layout.iu_menu_principal);
        final Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);

        animation.setDuration(500);


        // The drawer fragment comes from the layout, not a transaction, so it exists as soon as
        // setContentView returns.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);


        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        final DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        dl.setScrimColor(getResources().getColor(R.color.test));
        // This first getCustomActionBar call also fills the customActionBar field, which the
        // start-page cases later use directly.
        getCustomActionBar().setOnOptionClickedListener(this);
        // The action bar icon toggles the left drawer: it closes it when open and opens it
        // otherwise.
        getCustomActionBar().setOnIconClickedListener(new CustomActionBar.OnIconClickedListener() {
            @Override
            public void onClick() {
                if (dl.isDrawerOpen(Gravity.LEFT))
                {
                    dl.closeDrawer(Gravity.LEFT);
                }else
                {
                    dl.openDrawer(Gravity.LEFT);
                }
            }
        });
        // The notification and news views are cached once here for the back handler and the news
        // listener.
        notificator = (NotificationMessage) findViewById(R.id.notification);
        web_noticias = (WebView) findViewById(R.id.web_noticias);
        btnCloseNews = (android.widget.Button) findViewById(R.id.btnCloseNew);
        ly_container_webview_noticia = findViewById(R.id.ly_container_webview_noticia);
        pb_news_timer = findViewById(R.id.pb_news_timer);

        // Three registrations are made: one receiver for finished downloads, and one receiver
        // under two filters for progress and start.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("DOWNLOAD_ENDED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadRefreshBroadcast,
                new IntentFilter("MANGAON_REFRESH_DATA_INTENT"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadRefreshBroadcast,
                new IntentFilter("DOWNLOAD_STARTED"));

        // An intent carrying "DESCARGAS" opens the downloads screen directly and ignores the saved
        // start page.
        if (getIntent().hasExtra("DESCARGAS"))
        {
            onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.downloads),R.drawable.ic_favourite_black)
                    .setFragment(frgDownloads.newInstance()));
        }else {
            // With stupidVariable set, the start page is capped at 2, so only news, favourites or
            // search can open. For example, a stored 5 becomes 2 (search). Values outside 0 to 5
            // match no case, so nothing opens and currentSelectedOption stays null.
            if (Sistema.stupidVariable) if (Sistema.pagina_inicio > 2) Sistema.pagina_inicio = 2;
            switch (Sistema.pagina_inicio
                    ) {
                case 0:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.news), R.drawable.ic_favourite_black)
                            .setFragment(frgNoticias.newInstance()));
                    break;
                case 1:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.favourites), R.drawable.ic_favourite_black)
                            .setFragment(frgListados.newInstance(frgListados.Tipo.FAVORITO)));
                    // Only the list pages (favourites, search and collection) show the action bar
                    // and call showExtras(View.VISIBLE).
                    customActionBar.Show(true);
                    customActionBar.showExtras(View.VISIBLE);
                    break;
                case 2:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.search), R.drawable.ic_favourite_black)
                            .setFragment(frgListados.newInstance(frgListados.Tipo.REMOTO)));
                    customActionBar.Show(true);
                    customActionBar.showExtras(View.VISIBLE);
                    break;
                case 3:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.top_100_rated), R.drawable.ic_favourite_black)
                            .setFragment(FragmentTops.newInstance(FragmentTops.TOP_VALORADOS)));
                    break;
                case 4:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.top_100_views), R.drawable.ic_favourite_black)
                            .setFragment(FragmentTops.newInstance(FragmentTops.TOP_VISTOS)));
                    break;
                case 5:
                    onNavigationOptionItemSelected(new MenuOptionItem(getString(R.string.collection), R.drawable.ic_favourite_black)
                            .setFragment(frgListados.newInstance(frgListados.Tipo.LOCAL)));
                    customActionBar.Show(true);
                    customActionBar.showExtras(View.VISIBLE);

                    break;
            }
        }
        // The notification service is started with the application context on every creation of
        // this activity.
        Intent intent = new Intent(Application.getContext(), NotifyService.class);
        Application.getContext().startService(intent);

        // When "user" is assigned in the data context, the shown fragment reloads its list, but
        // only if it is an MFragment. Changes to sub-variables are ignored.
        addDataContextListener(new DataContextListener() {
            @Override
            public boolean OnAsign(String variable) {
                if ("user".equals(variable))
                    if (currentSelectedOption != null && currentSelectedOption.fragment != null && currentSelectedOption.fragment instanceof MFragment)
                        ((MFragment) currentSelectedOption.fragment).UpdateList();
                return false;
            }

            @Override
            public boolean OnUpdate(String variable, String subvariable) {
                return false;
            }
        });

        // Back presses are routed to onMBackPressed until onDestroy removes this listener.
        addOnMBackPressed(this);
        // The stored version defaults to 0, so a first install also counts as an upgrade. For
        // example, saved 0 and current 12 shows the dialog and stores 12, and later launches with
        // 12 skip it.
        int savedVersion = frgConfiguracion.getPreferences().getInt("version", 0);
        int currentVersion = Sistema.getAppVersion();

        if (savedVersion < currentVersion) {
            dialogVersion.newInstance().showDialog(this);
            frgConfiguracion.getPreferences().edit().putInt("version", currentVersion).commit();
        }
        // On low-RAM devices the memory warning shows once. The flag is then stored as true
        // whether or not it was shown this time.
        if (Sistema.lowRam) {
            boolean notif = frgConfiguracion.getPreferences().getBoolean("low_ram_notif", false);
            if (!notif)
                Sistema.showMessage(getString(R.string.err_memory_title), getString(R.string.err_memory_body));
            frgConfiguracion.getPreferences().edit().putBoolean("low_ram_notif", true).commit();
        }
        AppRater.app_launched(this);
        // The maintenance banner is checked once at creation, and again on each restart through
        // onRestart.
        checkMantenimiento();


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity checks the banner again, subject to the one-hour limit in
        // checkMantenimiento.
        checkMantenimiento();
    }


    /**
     * System.nanoTime() of the last maintenance check. 0 means no check has run yet.
     */
    long lastShown = 0;

    /**
     * Throttled maintenance check. It hides the banner, then a worker thread fetches the text and,
     * if valid, shows it with scrolling labels on the UI thread.
     */
    void checkMantenimiento() {
        // TimeUnit.convert truncates, so 59.9 minutes counts as 59 and the check waits. It runs at
        // 60 full minutes or when lastShown is still 0.
        if (TimeUnit.MINUTES.convert(System.nanoTime()-lastShown,TimeUnit.NANOSECONDS) >= 60 || lastShown==0)
        {
            lastShown = System.nanoTime();
            final View lyMantenimiento = findViewById(R.id.lylMantenimiento);
            // The banner is hidden before the fetch, so an old message disappears even when the
            // new fetch fails.
            lyMantenimiento.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The language-specific file is tried first; for a Spanish locale that is
                        // "mantenimiento_es.txt". An empty reply, or one containing "html" or
                        // "HTML", falls back to "mantenimiento.txt".
                        String languaje = Locale.getDefault().getLanguage().toLowerCase();
                        String result = Sistema.getWebString(Sistema.source + "mantenimiento_" + languaje + ".txt").trim();
                        if (result.trim().length() == 0 ||
                                result.contains("html") ||
                                result.contains("HTML")) {
                            result = Sistema.getWebString(Sistema.source + "mantenimiento.txt").trim();
                            if (result.trim().length() == 0 ||
                                    result.contains("html") ||
                                    result.contains("HTML")) {
                                // When both files are rejected, the banner stays hidden and the
                                // worker stops.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            lyMantenimiento.setVisibility(View.GONE);
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                return;
                            }

                        }
                        // The text must be "title@@message". For example, "Down@@Back soon" gives
                        // titulo "Down" and message "Back soon". Without "@@", indexOf returns -1,
                        // substring throws, the outer catch ends the worker, and the banner stays
                        // hidden.
                        final String titulo = result.substring(0, result.indexOf("@@"));
                        final String message = result.substring(result.indexOf("@@") + "@@".length());
                        lblMantenimiento = (MTextView) findViewById(R.id.lblMantenimiento);
                        lblMantenimientoDetalle = (MTextView) findViewById(R.id.lblMantenimientoDetalle);
                        // Both animations slide a label from one parent width right to one parent
                        // width left, restarting forever. The detail line is slower: 15 s in
                        // portrait and 20 s in landscape, against 5 s and 10 s for the title.
                        final TranslateAnimation translateAnimation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                        translateAnimation1.setDuration(Sistema.isLandscape() ? 20000 : 15000);
                        translateAnimation1.setRepeatMode(Animation.RESTART);
                        translateAnimation1.setRepeatCount(Animation.INFINITE);


                        final TranslateAnimation translateAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                        translateAnimation2.setDuration(Sistema.isLandscape() ? 10000 : 5000);
                        translateAnimation2.setRepeatMode(Animation.RESTART);
                        translateAnimation2.setRepeatCount(Animation.INFINITE);
                        // Text, visibility and animations are applied on the UI thread. The labels
                        // and animations were prepared by the worker and are captured as finals or
                        // fields.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    lblMantenimiento.setText(titulo);
                                    lblMantenimientoDetalle.setText(message);
                                    lyMantenimiento.setVisibility(View.VISIBLE);
                                    lblMantenimientoDetalle.startAnimation(translateAnimation1);
                                    lblMantenimiento.startAnimation(translateAnimation2);
                                } catch (Exception e) {

                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }.start();

        }
    }


    /**
     * Maintenance labels, looked up by the worker thread just before it posts the update.
     */
    MTextView lblMantenimiento;
    MTextView lblMantenimientoDetalle;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any panel already showing is hidden before the new builder is shown.
     */
    public void notificate(NotificationMessage.Builder builder) {
        if (notificator.status == NotificationMessage.Status.SHOW)
            notificator.Hide();
        notificator.Show(builder);
    }

    /**
     * Replaces the container's fragment with the option's fragment, then updates the title and
     * currentSelectedOption.
     */
    @Override
    public void onNavigationOptionItemSelected(MenuOptionItem option) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, option.fragment);
            transaction.setCustomAnimations(R.anim.fadein,
                    R.anim.fadeout);
            // commitAllowingStateLoss lets this run even after the activity state was saved, where
            // a plain commit would throw.
            transaction.commitAllowingStateLoss();
            mTitle = option.Text;
            setTitle(mTitle);
            currentSelectedOption = option;
        } else {
            // The exception message names the option so the failing menu item can be identified.
            throw new NullPointerException("Fragment not associated to a MenuOptionItem " + option.Text);
        }
    }

    /**
     * After login, the grid of the shown Tops or list fragment is redrawn, and a favourites list
     * is searched again with an empty string.
     */
    @Override
    public void onUserLoged() {
        try {
            if (currentSelectedOption.fragment != null) {

                // The class must match exactly, so a subclass of FragmentTops or frgListados is
                // not refreshed. Any exception, including a null currentSelectedOption, is
                // ignored.
                if (currentSelectedOption.fragment.getClass().equals(FragmentTops.class))
                    ((FragmentTops) currentSelectedOption.fragment).grid.getAdapter().notifyDataSetChanged();
                else if (currentSelectedOption.fragment.getClass().equals(frgListados.class)) {

                    ((frgListados) currentSelectedOption.fragment).gridMangas.getAdapter().notifyDataSetChanged();
                    if (((frgListados) currentSelectedOption.fragment).tipo == frgListados.Tipo.FAVORITO)
                        ((frgListados) currentSelectedOption.fragment).buscar("");


                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The title goes to both the window and the custom action bar. A null title shows mTitle
     * instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        try {
            if (title == null)
                getCustomActionBar().setTitle(mTitle);
            else
                getCustomActionBar().setTitle(title.toString());
        } catch (Exception e) {

        }
    }

    /**
     * The action bar view is looked up once and then reused from the field.
     */
    public CustomActionBar getCustomActionBar() {
        if (customActionBar == null)
            customActionBar = (CustomActionBar) findViewById(R.id.custom_action_bar);

        return customActionBar;
    }

    private CustomActionBar customActionBar;

    /**
     * Each of the four view-style items restyles a Tops or list fragment with an animation;
     * otherwise it only saves the choice. action_settings does nothing here.
     */
    @Override
    public void onClick(int id) {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.container);
        if (id == R.id.action_settings) {

        }else if (id == R.id.action_view_single)
        {
            // The fragment is read from the container each time, so the style goes to what is
            // really shown, not to currentSelectedOption.
            if (frg != null && frg.getClass().equals(FragmentTops.class))
            {
                ((FragmentTops)frg).setRowStyleAnimated(Application.ROW_SINGLE);
            }else if (frg != null && frg.getClass().equals(frgListados.class))
            {
                ((frgListados)frg).setRowStyleAnimated(Application.ROW_SINGLE);
            }else {
                // With no list fragment shown, the chosen row style (0 to 3, one per menu item) is
                // kept in Sistema and in the settings preferences instead.
                Sistema.lastRowDisplaySelected = Application.ROW_SINGLE;
                frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
            }

        }else if (id == R.id.action_view_detail)
        {
            if (frg != null && frg.getClass().equals(FragmentTops.class))
            {
                ((FragmentTops)frg).setRowStyleAnimated(Application.ROW_DETAIL);
            }else if (frg != null && frg.getClass().equals(frgListados.class))
            {
                ((frgListados)frg).setRowStyleAnimated(Application.ROW_DETAIL);
            }else {
                Sistema.lastRowDisplaySelected = Application.ROW_DETAIL;
                frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
            }

        }else if (id == R.id.action_view_styled)
        {
            if (frg != null && frg.getClass().equals(FragmentTops.class))
            {
                ((FragmentTops)frg).setRowStyleAnimated(Application.ROW_STYLED);
            }else if (frg != null && frg.getClass().equals(frgListados.class))
            {
                ((frgListados)frg).setRowStyleAnimated(Application.ROW_STYLED);
            }else {
                Sistema.lastRowDisplaySelected = Application.ROW_STYLED;
                frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
            }

        }else if (id == R.id.action_view_styled2)
        {
            if (frg != null && frg.getClass().equals(FragmentTops.class))
            {
                ((FragmentTops)frg).setRowStyleAnimated(Application.ROW_STYLED2);
            }else if (frg != null && frg.getClass().equals(frgListados.class))
            {
                ((frgListados)frg).setRowStyleAnimated(Application.ROW_STYLED2);
            }else {
                Sistema.lastRowDisplaySelected = Application.ROW_STYLED2;
                frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The news listener is attached on every resume and detached in onDestroy.
        NoticiasNotification.addListener(noticiasListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver drops a receiver from every filter it was registered with, so the
        // single call below removes both registrations of mDownloadRefreshBroadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadRefreshBroadcast);

        removeOnMBackPressed(this);
        NoticiasNotification.removeListener(noticiasListener);
    }

    @Override
    public void finish() {

        super.finish();
        final Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        //to go down
        animation.setDuration(500);
    }


    /**
     * Back is handled in a fixed order: close the drawer, then the news panel, then a shown
     * message. If nothing is showing, it asks before exiting. Returning true means the press was
     * consumed. It returns false only when the message status is neither SHOW nor HIDE.
     */
    @Override
    public boolean onMBackPressed() {
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (dl.isDrawerOpen(Gravity.LEFT))
        {
            dl.closeDrawer(Gravity.LEFT);
            return true;
        }if (ly_container_webview_noticia.getVisibility() == View.VISIBLE)
        {
            // The close button gets its listener only when the news countdown ends. Until then,
            // back is consumed but the news panel stays open.
            if (btnCloseNews.hasOnClickListeners()) {
                ly_container_webview_noticia.setVisibility(View.GONE);
                web_noticias.stopLoading();
                web_noticias.clearCache(true);
                web_noticias.clearView();
                web_noticias.freeMemory();
                web_noticias.destroy();
            }
            return true;
        } else if (notificator.status == NotificationMessage.Status.SHOW)
        {
            notificator.Hide();
            return true;
        }else if (notificator.status == NotificationMessage.Status.HIDE)
        {
            // Exit confirmation: only the accept button calls finish; cancel just leaves the panel
            // to close.
            NotificationMessage.Builder builder = new NotificationMessage.Builder()
                    .Icon(R.drawable.ic_exit_to_app_black)
                    .ButtonsText(getString(R.string.accept), getString(R.string.cancel))
                    .Title(Html.fromHtml(getString(R.string.ask_exit_app))).OnButonClickListener(new NotificationMessage.OnButonClickListener() {
                        @Override
                        public void onClick(Button buton) {
                            if (buton == Button.ACEPT) {
                                finish();
                            }
                        }
                    });
            notificator.Show(builder);
            return true;
        }
        return false;
    }


    /**
     * Fired with a news URL. After 500 ms it loads the page with JavaScript enabled and starts the
     * close-button countdown. The panel itself becomes visible only when a load finishes without a
     * redirect.
     */
    NoticiasNotification.OnNoticiasListener noticiasListener = new NoticiasNotification.OnNoticiasListener() {
        @Override
        public boolean OnNoticiasArrived(final String url) {
            web_noticias.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      try {

                          web_noticias.setWebViewClient(new WebViewClient() {
                              // loadingFinished and redirect together pick which onPageFinished
                              // call reveals the panel, so an intermediate page is not shown.
                              boolean loadingFinished = true;
                              boolean redirect = false;

                              @Override
                              public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                                  try {
                                      // A new URL arriving while a load is still running counts as
                                      // a redirect. The URL is loaded in the same WebView, and
                                      // returning true stops the default handling.
                                      if (!loadingFinished) {
                                          redirect = true;
                                      }
                                      loadingFinished = false;
                                      web_noticias.loadUrl(urlNewString);
                                  } catch (Exception e) {

                                  }
                                  return true;
                              }

                              @Override
                              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                  loadingFinished = false;
                              }

                              @Override
                              public void onPageFinished(WebView view, String url) {
                                  try {

                                      // The script deletes header, footer, navigation, title and
                                      // sharing elements by class or id. Loops walk backward
                                      // because getElementsByTagName is live and shrinks as nodes
                                      // are removed. If any of the id lookups finds nothing, that
                                      // line throws in the page and the removals after it are
                                      // skipped.
                                      String script = "var divs = document.getElementsByTagName('div'),\n" +
                                              "i = divs.length;\n" +
                                              "while (i) {\n" +
                                              "    i -= 1;\n" +
                                              "    if (divs[i].getAttribute('class') == 'wpcnt' || divs[i].getAttribute('class') == 'site-header-top' || divs[i].getAttribute('class') == 'site-footer-bottom' || divs[i].getAttribute('class') == 'actnbr-pub-franklin actnbr-has-follow' ) {\n" +
                                              "        divs[i].parentNode.removeChild(divs[i]);\n" +
                                              "    }\n" +
                                              "}\n" +
                                              "var divs = document.getElementsByTagName('h1'),\n" +
                                              "i = divs.length;\n" +
                                              "while (i) {\n" +
                                              "    i -= 1;\n" +
                                              "    if (divs[i].getAttribute('class') == 'entry-title') {\n" +
                                              "        divs[i].parentNode.removeChild(divs[i]);\n" +
                                              "    }\n" +
                                              "}\n" +
                                              "\n" +
                                              "var divs = document.getElementsByTagName('nav'),\n" +
                                              "i = divs.length;\n" +
                                              "while (i) {\n" +
                                              "    i -= 1;\n" +
                                              "\tif (divs[i].getAttribute('class') == 'navigation post-navigation') {\n" +
                                              "        divs[i].parentNode.removeChild(divs[i]);\n" +
                                              "    }\n" +
                                              "}\n" +
                                              "\n" +
                                              "var div = document.getElementById(\"jp-post-flair\");\n" +
                                              "div.parentNode.removeChild(div);\n" +
                                              "\n" +
                                              "var div = document.getElementById(\"masthead\");\n" +
                                              "div.parentNode.removeChild(div);\n" +
                                              "\n" +
                                              "var div = document.getElementById(\"colophon\");\n" +
                                              "div.parentNode.removeChild(div);";

                                      view.loadUrl("javascript:" + script);
                                      // Example trace: load A, then onPageStarted sets
                                      // loadingFinished false, and a redirect to B sets redirect
                                      // true. A's finish keeps loadingFinished false and clears
                                      // redirect. B's finish then sets loadingFinished true and
                                      // shows the panel.
                                      if (!redirect) {
                                          loadingFinished = true;
                                      }
                                      if (loadingFinished && !redirect) {
                                          ly_container_webview_noticia.setVisibility(View.VISIBLE);

                                      } else {
                                          redirect = false;
                                      }
                                  } catch (Exception e) {

                                  }

                              }
                          });
                          // JavaScript is enabled before loading so the cleanup script injected in
                          // onPageFinished can run.
                          web_noticias.getSettings().setJavaScriptEnabled(true);
                          web_noticias.loadUrl(url);

                          new Thread() {
                              // Seconds left before the close button works. The loop runs 15
                              // times, one second apart, posting the count to the button each
                              // pass.
                              Integer time = 15;

                              @Override
                              public void run() {
                                  try {
                                      while (time != 0) {
                                          runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  try {
                                                      btnCloseNews.setText(time.toString());
                                                  } catch (Exception e) {

                                                  }
                                              }
                                          });
                                          Thread.sleep(1000);
                                          time--;
                                      }
                                      // Once the count reaches zero, the progress bar is hidden,
                                      // the button shows "X", and a close listener is attached.
                                      // That listener is what onMBackPressed checks for.
                                      runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              try {
                                                  pb_news_timer.setVisibility(View.GONE);
                                                  btnCloseNews.setText("X");
                                                  btnCloseNews.setOnClickListener(new android.view.View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          // Closing hides the panel, then stops, clears and
                                                          // destroys the WebView, the same way the back
                                                          // handler does.
                                                          if (ly_container_webview_noticia.getVisibility() == View.VISIBLE) {
                                                              ly_container_webview_noticia.setVisibility(View.GONE);
                                                              web_noticias.stopLoading();
                                                              web_noticias.clearCache(true);
                                                              web_noticias.clearView();
                                                              web_noticias.freeMemory();
                                                              web_noticias.destroy();
                                                          }
                                                      }
                                                  });
                                              } catch (Exception e) {

                                              }
                                          }
                                      });
                                  } catch (Exception e) {
                                  }
                              }
                          }.start();

                      } catch (Exception e) {
                      }
                  }
              }

                    , 500);

            // Returns true after only scheduling the work; the page load and countdown happen
            // later.
            return true;
        }
    };

    /**
     * Rebuilds the drawer's recently-read list by setting a new adapter; any exception is ignored.
     */
    public void updateLastReadAdapter()
    {
        try {
            mNavigationDrawerFragment.ultimosLeidos.setAdapter(new NavigationDrawerFragment.UltimosAdapter());
        } catch (Exception e) {

        }
    }
}
