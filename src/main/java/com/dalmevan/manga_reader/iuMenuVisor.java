/*
 * Full-screen chapter reader. It resolves the chapter to show from the launching intent, or else
 * from the chapter already held by Application, and asks that chapter for its page images. It
 * builds the pages either once the CoreCapitulo image notification arrives or at once if images
 * are already present. loadImageComponents puts the shared image list in the order of the reading
 * direction, then fills a paging view built by ImagePagerAdapter and a horizontal thumbnail strip
 * built by PageAdapter; both index into that same Application list. Reading progress goes to
 * marcar when paging settles and again in finish, while a background thread refreshes the network
 * icon only while the activity is resumed.
 */
package com.dalmevan.manga_reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnenor.DirectionalViewPager;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.MThread;
import com.dalmevan.manga_reader.masters.MViewTarget;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.corePagina;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

/**
 * Registers itself with the current chapter as its image listener, so onImagenesRecived is where
 * page views are built; the started and cancelled callbacks do nothing.
 */
public class iuMenuVisor extends MActivity implements CoreCapitulo.ImagenesNotification {
    public final static int IUMENUVISOR = 1;

    /**
     * Intent extra keys read in onCreate: CHAPTER_OBJECT carries a serialized chapter, while
     * CHAPTER holds a chapter number as text that, together with WEB, locates the chapter in a
     * locally stored manga.
     */
    public final static String CHAPTER = "CHAPTER";
    public final static String CHAPTER_OBJECT = "CHAPTER_OBJECT";

    public final static String WEB = "WEB";
    boolean haMostradoPublicidad = false;

    /**
     * Full-page view whose orientation is reset on each configuration change; loadImageComponents
     * and reCalculateHorientation choose its separator drawable from that orientation.
     */
    private CustomViewPager viewPager;


    private View lyInferior;

    private LinearLayout lyMenu;

    /**
     * Set to null by the refresh button and the chapter buttons, so code that reaches it from
     * listeners or finish wraps the call in try blocks.
     */
    private ImagePagerAdapter imageAdapter;

    /**
     * True while the top menu and bottom bar are shown; invertMenus flips it as soon as an
     * animation starts, not when it ends.
     */
    private boolean visibleMenu = false;

    private MButton btnInvertirLectura;

    /**
     * Shows a 1-based position: max is the image count and progress is the current entry's page
     * value plus one.
     */
    ProgressBar pbPaginas;
    View root;
    private ImageButton btnSignal;
    /**
     * Polling thread created anew in every onResume and interrupted in onPause and onDestroy.
     */
    Thread checkNetWork;

    /**
     * Thumbnail strip; tapping a thumbnail moves viewPager to the same index.
     */
    private RecyclerView list_images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why both calls come
        // before the layout is set further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent().hasExtra(CHAPTER) || getIntent().hasExtra(CHAPTER_OBJECT)) {
            try {
                // A serialized chapter wins; it already links to its source and parent manga, so
                // no lookup is needed.
                CoreCapitulo cap = (CoreCapitulo) getIntent().getSerializableExtra(CHAPTER_OBJECT);

                if (cap == null) {
                    // Fallback path: find the manga by its WEB value in local storage, then the
                    // chapter by number in the manga's first source.
                    String web = getIntent().getStringExtra(WEB);
                    float capitulo = Sistema.parseFloat(getIntent().getStringExtra(CHAPTER));

                    CoreManga manga = CoreManga.getMangaLocal(web);
                    CoreSources source = manga.getSources(null).get(0);
                    CoreCapitulo encontrado = null;
                    // Fills source.capitulos, which the loop below scans.
                    manga.getCapitulos(source, false);

                    for (CoreCapitulo candidato : source.capitulos) {
                        // Exact float comparison: the parsed CHAPTER text must equal the stored
                        // number, so "12.5" matches only a chapter stored as 12.5.
                        if (candidato.capitulo == capitulo) {
                            encontrado = candidato;
                            break;
                        }
                    }

                    if (encontrado == null) {
                        finish();
                        return;
                    } else {
                        // The chosen manga and chapter become the shared current ones that every
                        // other method here reads through Application.
                        Application.getInstance().setMangaActual(manga);
                        Application.getInstance().setCapituloActual(encontrado);
                        encontrado.getImages(true);
                    }
                } else {
                    Application.getInstance().setMangaActual(cap.source.mangaPadre);
                    Application.getInstance().setCapituloActual(cap);
                    cap.getImages(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // Without usable extras the activity relies on a chapter already set in Application; with
        // none it closes.
        if (Application.getInstance().getCapituloActual() == null) {
            finish();
            return;
        }

        // Images are requested only when the chapter has none; if it already holds them, the
        // invertirLectura call below builds the pages directly.
        if (Application.getInstance().getCapituloActual().imagenes == null
                || Application.getInstance().getCapituloActual().imagenes.size() == 0) {
            Application.getInstance().getCapituloActual().getImages(true, true);
        }

        setContentView(R.layout.iumenuvisor);

        root = findViewById(R.id.root);
        pbPaginas = (ProgressBar) findViewById(R.id.pbPaginas);

        viewPager = (CustomViewPager) findViewById(R.id.imagePager);
        // The 64 dp gap between pages is where the separator drawable set in loadImageComponents
        // is shown.
        viewPager.setPageMargin(Sistema.FromDP2PX(64));

        // Landscape pages scroll vertically (1), portrait horizontally (0)
        Point size = Sistema.getScreenSize();
        if (size.x > size.y) {
            viewPager.setOrientation(1);
        } else {
            viewPager.setOrientation(0);
        }
        viewPager.setOnPageChangeListener(new DirectionalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                try {
                    // imageAdapter is null before images arrive and after a refresh, so the
                    // exception is swallowed and the bar keeps its last value.
                    pbPaginas.setMax(imageAdapter.getCount());
                    pbPaginas.setProgress(imageAdapter.getCurrentPage().page + 1);
                } catch (Exception e) {

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Progress is saved only once scrolling stops, passing the current entry's page
                // and the last index; with 20 images, stopping on page 4 gives marcar(4, 19,
                // true).
                if (state == DirectionalViewPager.SCROLL_STATE_IDLE) {
                    try {
                        Application.getInstance().getCapituloActual().marcar(imageAdapter.getCurrentPage().page, imageAdapter.getCount() - 1, true);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        // Paired with finish, which passes null to this same call.
        Application.getInstance().getCapituloActual().addImagenesNotification(this);

        list_images = (RecyclerView) findViewById(R.id.list_images);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        list_images.setLayoutManager(layoutManager);

        lyMenu = (LinearLayout) findViewById(R.id.ly_iumenuvisor_menu);
        lyInferior = findViewById(R.id.lyInferior);

        btnSignal = (ImageButton) findViewById(R.id.btn_iumenuvisor_signal);

        btnInvertirLectura = (MButton) findViewById(R.id.btn_iumenuvisor_invertir_lectura);
        btnInvertirLectura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertirLectura(!Sistema.invertirLectura);
            }
        });
        // Restores the saved direction, then invertirLectura applies it, stores it again and calls
        // loadImageComponents, which returns early if images have not arrived yet.
        Sistema.invertirLectura = getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE).getBoolean("InvertirLectura", false);
        invertirLectura(Sistema.invertirLectura);

        findViewById(R.id.btn_iumenuvisor_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pages are detached first, then imagenesCargadas is cleared so the next image
                // notification rebuilds everything, then the list is emptied and fetched again.
                viewPager.setAdapter(null);
                imageAdapter = null;
                imagenesCargadas = false;
                Application.getInstance().getCapituloActual().imagenes.clear();
                Application.getInstance().getCapituloActual().getImages(true, true);

            }
        });
        TextView lblTitulo = (TextView) findViewById(R.id.lbl_iumenuvisor_Capitulo);
        lblTitulo.setText("[" + Application.getInstance().getCapituloActual().capitulo + "] "
                + Application.getInstance().getCapituloActual().titulo);
        // Menus start shown; onImagenesRecived hides them 800 ms after images arrive.
        visibleMenu = true;
        try {
            // Ad display is optional here; any exception it throws is ignored so the reader still
            // opens.
            Publicidad.getInstance().showAds(true, this);
        } catch (Exception ignore) {

        }

    }

    /**
     * Sets the static Sistema.invertirLectura flag that loadImageComponents and both adapters
     * read, stores it with a synchronous commit, updates the button label and shows a toast, then
     * rebuilds the pages so list order and page positions match the new direction.
     */
    private void invertirLectura(boolean lecturaInvertida) {
        SharedPreferences sp = getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE);
        Sistema.invertirLectura = lecturaInvertida;
        sp.edit().putBoolean("InvertirLectura", Sistema.invertirLectura).commit();
        if (Sistema.invertirLectura) {
            btnInvertirLectura.setText(getText(R.string.rl));
            Toast.makeText(this, getText(R.string.right_to_left), Toast.LENGTH_SHORT).show();
        } else {
            btnInvertirLectura.setText(getText(R.string.lr));
            Toast.makeText(this, getText(R.string.left_to_right), Toast.LENGTH_SHORT).show();
        }
        loadImageComponents();
    }

    private void loadImageComponents() {
        // Returns without building anything when no images are loaded, which is the usual case
        // when onCreate first calls it.
        if (Application.getInstance().getCapituloActual().imagenes == null ||
                Application.getInstance().getCapituloActual().imagenes.size() == 0) {
            return;
        }

        // Keep the page order in line with the reading direction
        if (Application.getInstance().getCapituloActual().imagenes.get(0).page > 0) {
            if (!Sistema.invertirLectura) {
                Collections.reverse(Application.getInstance().getCapituloActual().imagenes);
            }
        } else {
            if (Sistema.invertirLectura) {
                Collections.reverse(Application.getInstance().getCapituloActual().imagenes);
            }
        }
        // Only lists whose first entry is a local file get preloaded.
        if (Application.getInstance().getCapituloActual().imagenes != null
                && Application.getInstance().getCapituloActual().imagenes.size() > 0
                && Application.getInstance().getCapituloActual().imagenes.get(0).url.toLowerCase().contains("file:/")) {
            // Walks from the last index down to 1, so entry 0 is not preloaded by this loop; each
            // request fills Glide's disk cache and skips the memory cache.
            for (int i = Application.getInstance().getCapituloActual().imagenes.size() - 1; i > 0; i--) {
                try {
                    String image = Application.getInstance().getCapituloActual().imagenes.get(i).url;
                    GlideUrl url;

                    // Same User-Agent and Referer headers as every remote load in this file; the
                    // Referer comes from the chapter source's Segura field.
                    url = new GlideUrl(image, new LazyHeaders.Builder()
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
                            .addHeader("Referer", Application.getInstance().getCapituloActual().source.Segura).build());
                    Glide.with(Application.getContext()).load(url)
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).preload();
                } catch (Exception ignore) {
                }
            }
        }
        // Horizontal paging gets a left or right separator by reading direction; vertical paging
        // overrides it just below with the downward one.
        if (Sistema.invertirLectura) {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_left));
        } else {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_right));
        }
        Sistema.getScreenSize();

        if (viewPager.getOrientation() == 1) {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_down));
        }

        // A new adapter on every call, so any direction change rebuilds all pages.
        imageAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(imageAdapter);
        // The stored page is an index in reading order; when the list is reversed it is mirrored.
        // With 20 images and stored page 4, the pager opens at 20 - 4 - 1 = 15.
        int pagina = Application.getInstance().getCapituloActual().getPage();
        if (Sistema.invertirLectura) {
            pagina = Application.getInstance().getCapituloActual().imagenes.size() - pagina - 1;
        }
        viewPager.setCurrentItem(pagina);
        // The bar is set here as well because onPageSelected may not fire for the initial
        // setCurrentItem.
        pbPaginas.setMax(imageAdapter.getCount());
        pbPaginas.setProgress(imageAdapter.getCurrentPage().page + 1);

        // The strip scrolls to the stored page as is, without the mirroring applied to the pager
        // above.
        list_images.setAdapter(new PageAdapter(this));
        list_images.scrollToPosition(Application.getInstance().getCapituloActual().getPage());


    }


    public void invertMenus() {
        try {
            if (visibleMenu) {
                // Hiding: the top menu moves up by its own height and the bottom bar down by its
                // own height, each over 500 ms.
                Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                slideUp.setDuration(500);

                Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                slideDown.setDuration(500);
                // Only this animation's end sets both views GONE; a view animation does not move
                // the view itself, so without this they would reappear in place when it ends.
                slideDown.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lyInferior.setVisibility(View.GONE);
                        lyMenu.setVisibility(View.GONE);
                    }
                });
                lyInferior.startAnimation(slideDown);
                lyMenu.startAnimation(slideUp);
            } else {
                // Showing: both views slide in from one own-height offscreen back to their layout
                // position.
                Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                slideDown.setDuration(500);

                Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                slideUp.setDuration(500);
                // The views become visible when the slide starts so they are drawn while moving
                // in; the strip first jumps to the pager's current item so its thumbnail is in
                // view.
                slideUp.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        list_images.scrollToPosition(viewPager.getCurrentItem());
                        lyInferior.setVisibility(View.VISIBLE);
                        lyMenu.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                lyInferior.startAnimation(slideDown);
                lyMenu.startAnimation(slideUp);
            }
            // Flipped right away, so a tap during an animation starts the opposite animation.
            visibleMenu = !visibleMenu;
        } catch (Exception ignore) {
        }
    }

    @Override
    public void finish() {
        try {
            // Progress and unregistering are in separate try blocks so a null adapter, after
            // refresh or a chapter switch, still lets the activity finish.
            Application.getInstance().getCapituloActual().marcar(imageAdapter.getCurrentPage().page, imageAdapter.getCount() - 1, true);
        } catch (Exception ignore) {
        }
        try {
            Application.getInstance().getCapituloActual().addImagenesNotification(null);
        } catch (Exception ignore) {
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // The page folder is the first page's url up to its last slash with the "file:" scheme
            // removed; for "file:/a/b_temp/1.jpg" that is "/a/b_temp", deleted because it ends in
            // "_temp".
            String Folder = imageAdapter.getPage(0).url.substring(0, imageAdapter.getPage(0).url.lastIndexOf("/")).replace("file:", "");
            File folderTemp = new File(Folder);

            if (Folder.toLowerCase(Locale.getDefault()).endsWith("_temp")) {
                Sistema.deleteDirectory(folderTemp);
            }
        } catch (Exception ignore) {

        }
        try {
            // Undoes the keep-screen-on flag set in onResume.
            viewPager.setKeepScreenOn(false);
        } catch (Exception ignore) {
        }
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                try {
                    ((PhotoView) viewPager.getChildAt(i).findViewById(R.id.visor)).setImageDrawable(null);
                } catch (Exception ignore) {
                }
            }
            // Removes the page layouts and detaches the adapter so the pager keeps no page views
            // after destroy.
            viewPager.removeAllViews();
            viewPager.setAdapter(null);
        }

        // Stops the network polling loop if onPause has not already done so.
        if (checkNetWork != null) {
            checkNetWork.interrupt();
        }

        System.gc();
        super.onDestroy();

    }

    @Override
    public void onImagenesStarted(CoreCapitulo source) {
    }

    /**
     * Set once a non-empty image list has arrived. After that, further notifications are ignored
     * until refresh clears it.
     */
    boolean imagenesCargadas = false;

    @Override
    public void onImagenesRecived(final CoreCapitulo source) {
        // isFinishing is checked both before and inside the posted block because the block runs
        // later, after the activity may have started closing.
        if (!this.isFinishing() && !imagenesCargadas) {
            // View.post runs the block on the UI thread, so the view changes happen there
            // whichever thread sends the notification.
            viewPager.post(new Runnable() {
                public void run() {
                    try {
                        // Only a non-empty result sets the flag; an empty one still hides the
                        // spinner, but loadImageComponents returns early and later notifications
                        // are still handled.
                        if (source.imagenes != null && source.imagenes.size() > 0) {
                            imagenesCargadas = true;
                        }
                        if (!iuMenuVisor.this.isFinishing()) {
                            iuMenuVisor.this.findViewById(R.id.loading).setVisibility(View.GONE);
                            loadImageComponents();
                            // After 800 ms the menus shown since onCreate are hidden, unless the
                            // user already hid them.
                            lyMenu.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!iuMenuVisor.this.isFinishing()) {
                                        try {
                                            if (visibleMenu)
                                                invertMenus();
                                        } catch (Exception ignore) {
                                        }
                                    }

                                }
                            }, 800);

                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    @Override
    public void onImagenesCancelled(CoreCapitulo source) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation follows screen shape, so each configuration change recomputes it and
        // rebuilds the pages.
        reCalculateHorientation();
    }

    void reCalculateHorientation() {
        Point size = Sistema.getScreenSize();
        // A wider-than-tall screen gives vertical paging (1), otherwise horizontal (0).
        if (size.x > size.y) {
            viewPager.setOrientation(1);
        } else {
            viewPager.setOrientation(0);
        }
        // Vertical paging always uses the downward separator; horizontal picks left or right by
        // reading direction, matching loadImageComponents.
        if (viewPager.getOrientation() == 1) {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_down));
        } else if (Sistema.invertirLectura) {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_left));
        } else {
            viewPager.setPageMarginDrawable(getResources().getDrawable(R.drawable.ic_separato_right));
        }
        if (viewPager.getAdapter() != null) {
            // With getItemPosition returning POSITION_NONE, this destroys and recreates every page
            // for the new orientation.
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // While menus are shown, the first back press only hides them; the next one leaves.
        if (visibleMenu) {
            invertMenus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on only while the reader is in the foreground; onPause and onDestroy
        // turn it off.
        viewPager.setKeepScreenOn(true);
        // Sets the icon at once so it is right before the first poll.
        switch (Sistema.chkNetworkStatus2()) {
            case WIFI:
                btnSignal.setImageResource(R.drawable.ic_network_wifi_black);
                break;
            case GPRS:
                btnSignal.setImageResource(R.drawable.ic_network_cell_black);
                break;
            case NONE:
                btnSignal.setImageResource(R.drawable.ic_info_outline_black);
                break;
            default:
                btnSignal.setImageResource(R.drawable.ic_info_outline_black);
                break;
        }
        checkNetWork = new MThread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The loop ends when the thread is interrupted: either isInterrupted is seen
                    // at the top, or sleep throws InterruptedException, which the catch below
                    // absorbs.
                    while (!isInterrupted() && btnSignal != null) {
                        // The icon change is posted to the button so it runs on the UI thread.
                        btnSignal.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (Sistema.chkNetworkStatus2()) {
                                    case WIFI:
                                        btnSignal.setImageResource(R.drawable.ic_network_wifi_black);
                                        break;
                                    case GPRS:
                                        btnSignal.setImageResource(R.drawable.ic_network_cell_black);
                                        break;
                                    case NONE:
                                        btnSignal.setImageResource(R.drawable.ic_info_outline_black);
                                        break;
                                    default:
                                        btnSignal.setImageResource(R.drawable.ic_info_outline_black);
                                        break;
                                }
                            }
                        });
                        // Polls every 30 seconds.
                        sleep(30000);
                    }
                } catch (Exception ignore) {
                }
            }
        };
        checkNetWork.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.setKeepScreenOn(false);
        if (checkNetWork != null) {
            checkNetWork.interrupt();
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so the adapter keeps no strong
     * reference to it; clicks do nothing once the activity is gone.
     */
    public static class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
        WeakReference<iuMenuVisor> visor;

        public PageAdapter(iuMenuVisor padre) {
            visor = new WeakReference<>(padre);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgcover;
            public MTextView lblPagina;

            public ViewHolder(ViewGroup v) {
                super(v);
                imgcover = (ImageView) v.findViewById(R.id.img_row_pagina_img);
                lblPagina = (MTextView) v.findViewById(R.id.lbl_row_pagina_pagina);
            }
        }

        @Override
        public PageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_pagina, parent, false);
            return new PageAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {

                // Starts from an empty page object so a failed lookup below still leaves a
                // non-null value.
                corePagina pagina = new corePagina();
                holder.imgcover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (visor != null && visor.get() != null) {
                            // Thumbnail and pager read the same list, so the row position is also
                            // the pager index.
                            visor.get().viewPager.setCurrentItem(position);
                        }
                    }
                });
                try {
                    pagina = Application.getInstance().getCapituloActual().imagenes.get(position);
                } catch (Exception ignore) {
                }


                // Local files load through a File built from the Uri path; remote pages load
                // through a GlideUrl with request headers. Both skip the memory cache and keep
                // source data on disk.
                if (pagina.url.toLowerCase().contains("file:/")) {
                    Glide.with(holder.imgcover.getContext())
                            .load(new File(Uri.parse(pagina.url).getPath()))
                            .asBitmap()
                            .fitCenter()
                            .dontTransform()
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<File, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(holder.imgcover);
                } else {
                    GlideUrl url;

                    url = new GlideUrl(pagina.url, new LazyHeaders.Builder()
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
                            .addHeader("Referer", Application.getInstance().getCapituloActual().source.Segura).build());
                    Glide.with(holder.imgcover.getContext())
                            .load(url)
                            .asBitmap()
                            .fitCenter()
                            .dontTransform()
                            .listener(new RequestListener<GlideUrl, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, final GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
                                    // On failure the same request is reissued with this listener,
                                    // so every failure starts another attempt.
                                    try {
                                        Glide.with(holder.imgcover.getContext()).load(model)
                                                .asBitmap()
                                                .fitCenter()
                                                .dontTransform()
                                                .listener(this).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(holder.imgcover);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imgcover);
                }

                // The label shows the page field of the entry, not the row position.
                holder.lblPagina.setText(pagina.page.toString());
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return Application.getInstance().getCapituloActual().imagenes.size();
        }
    }


    /**
     * Builds one full page per image: a layout with spinner, reload and menu buttons, a zoomable
     * image, and the chapter buttons on the first and last pages.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        /**
         * Shared by all pages of this adapter so only the first load failure is logged.
         */
        boolean error = false;
        View.OnClickListener oncLick = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Because getItemPosition returns POSITION_NONE, this recreates every page and so
                // restarts their image loads.
                imageAdapter.notifyDataSetChanged();
                Sistema.invalidarCacheImagen(iuMenuVisor.this, null);
            }
        };

        ImagePagerAdapter() {
            inflater = getLayoutInflater();


        }

        /**
         * Used by onDestroy to find the folder of the first page.
         */
        public corePagina getPage(int page) {
            return Application.getInstance().getCapituloActual().imagenes.get(page);
        }

        public corePagina getCurrentPage() {
            // The pager position is used directly as the list index, which holds because the list
            // is already ordered for the reading direction.
            return Application.getInstance().getCapituloActual().imagenes.get(viewPager.getCurrentItem());
        }


        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged then discards and rebuilds all pages; reload, orientation
            // change and setAdapter-based rebuilds rely on this.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only layouts that hold the image view with id visor are removed; instantiateItem
            // always adds one.
            SubsamplingScaleImageView foto = (SubsamplingScaleImageView) ((FrameLayout) object).findViewById(R.id.visor);
            if (foto != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page layout itself, so the page key and its view are the
            // same object.
            return view.equals(o);
        }


        @Override
        public int getCount() {
            int i = 0;
            try {
                // Returns 0 when there is no current chapter or image list.
                i = Application.getInstance().getCapituloActual().imagenes.size();
            } catch (Exception ignore) {
            }
            return i;
        }

        private CoreCapitulo getCapituloSiguiente() {
            CoreCapitulo capitulo = null;
            try {
                // If the chapter list runs from high to low numbers, the next chapter sits one
                // index earlier. With [10, 9, 8] and current 9 at index 1, next is index 0,
                // chapter 10. An index off either end throws and the method returns null.
                int incremento = 1;
                ArrayList<CoreCapitulo> capitulos = Application.getInstance().getCapituloActual().source.capitulos;
                if (capitulos.get(0).capitulo > capitulos.get(capitulos.size() - 1).capitulo) {
                    incremento = -1;
                }
                capitulo = capitulos.get(capitulos.indexOf(Application.getInstance().getCapituloActual()) + incremento);
            } catch (Exception e) {
            }
            return capitulo;
        }

        private CoreCapitulo getCapituloAnterior() {
            CoreCapitulo capitulo = null;
            try {
                // Mirror of getCapituloSiguiente: in a high-to-low list [10, 9, 8] with current 9,
                // the previous chapter is at index 2, chapter 8; no neighbour gives null.
                int incremento = -1;
                ArrayList<CoreCapitulo> capitulos = Application.getInstance().getCapituloActual().source.capitulos;
                if (capitulos.get(0).capitulo > capitulos.get(capitulos.size() - 1).capitulo) {
                    incremento = 1;
                }
                capitulo = capitulos.get(capitulos.indexOf(Application.getInstance().getCapituloActual()) + incremento);
            } catch (Exception e) {
            }
            return capitulo;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; it is added to the container further down at index 0.
            final FrameLayout imageLayout = (FrameLayout) inflater.inflate(R.layout.image_page, null);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            final Button btnReload = (Button) imageLayout.findViewById(R.id.btnReload);
            btnReload.setVisibility(View.GONE);
            btnReload.setOnClickListener(oncLick);
            spinner.setVisibility(View.VISIBLE);
            spinner.bringToFront();
            final View btnVerMenu = imageLayout.findViewById(R.id.btnVerMenu);
            btnVerMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invertMenus();
                }
            });
            // Created in code and given the id visor so destroyItem can find it.
            final SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(iuMenuVisor.this);
            imageView.setId(R.id.visor);
            imageView.setZoomEnabled(true);
            imageView.setPanEnabled(true);
            imageView.setQuickScaleEnabled(true);
            // Zoom runs from 0.01 up to 4 times.
            imageView.setMaxScale(4);
            imageView.setMinScale(0.01F);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageLayout.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invertMenus();
                }
            });
            // Taps on the pager, the image, or btnVerMenu all toggle the menus.
            if (container != null) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        invertMenus();
                    }
                });
            }

            // The last and first pages get buttons to jump to the next and previous chapter
            try {
                // The next-chapter button goes on the page read last: index size - 1 normally,
                // index 0 when reversed. With 12 images that is page 11 on the right, or page 0 on
                // the left.
                int en = Application.getInstance().getCapituloActual().imagenes.size() - 1;
                if (Sistema.invertirLectura) {
                    en = 0;
                }
                if (position == en) {
                    Button btnSiguienteCapitulo = new Button(inflater.getContext());
                    btnSiguienteCapitulo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shadow));
                    // When no next chapter exists the getter returns null and this dereference
                    // throws; the catch below then ends the whole block, so neither chapter button
                    // is added to this page.
                    btnSiguienteCapitulo.setText(getString(R.string.capitulo) + "\n" + getCapituloSiguiente().capitulo.toString());
                    btnSiguienteCapitulo.setShadowLayer(9f, 1f, 1f, Color.rgb(44, 44, 44));
                    btnSiguienteCapitulo.setTextColor(Color.rgb(255, 255, 255));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // This TOP gravity is always replaced by one of the two vertically centred
                    // values below.
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    if (Sistema.invertirLectura) {
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    } else {
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    }
                    btnSiguienteCapitulo.setLayoutParams(params);
                    imageLayout.addView(btnSiguienteCapitulo);
                    btnSiguienteCapitulo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter is detached before finish() so the old pager stops
                            // reading the chapter list, which is replaced on the next line.
                            // Because imageAdapter is already null, finish() cannot record
                            // progress here. The activity restarts with the same intent less
                            // its chapter extras, so it opens the chapter set here.
                            viewPager.setAdapter(null);
                            imageAdapter = null;
                            finish();
                            Intent intent = getIntent();
                            intent.removeExtra(CHAPTER_OBJECT);
                            intent.removeExtra(CHAPTER);
                            Application.getInstance().setCapituloActual(getCapituloSiguiente());
                            Application.getInstance().getCapituloActual().getImages(true);
                            startActivity(intent);
                        }
                    });
                    btnSiguienteCapitulo.bringToFront();
                }
                // The previous-chapter button goes on the page read first: index 0 normally, the
                // last index when reversed.
                en = 0;
                if (Sistema.invertirLectura) {
                    en = Application.getInstance().getCapituloActual().imagenes.size() - 1;
                }
                if (position == en) {
                    Button btnAnteriorCapitulo = new Button(inflater.getContext());
                    btnAnteriorCapitulo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shadow));
                    btnAnteriorCapitulo.setText(getString(R.string.capitulo) + "\n" + getCapituloAnterior().capitulo.toString());
                    btnAnteriorCapitulo.setShadowLayer(9f, 1f, 1f, Color.rgb(44, 44, 44));
                    btnAnteriorCapitulo.setTextColor(Color.rgb(255, 255, 255));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    if (Sistema.invertirLectura) {
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    } else {
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    }
                    btnAnteriorCapitulo.setLayoutParams(params);
                    imageLayout.addView(btnAnteriorCapitulo);
                    btnAnteriorCapitulo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same switch sequence as the next-chapter button, using the previous
                            // chapter.
                            viewPager.setAdapter(null);
                            imageAdapter = null;
                            finish();
                            Intent intent = getIntent();
                            intent.removeExtra(CHAPTER_OBJECT);
                            intent.removeExtra(CHAPTER);
                            Application.getInstance().setCapituloActual(getCapituloAnterior());
                            Application.getInstance().getCapituloActual().getImages(true);
                            startActivity(intent);
                        }
                    });
                    btnAnteriorCapitulo.bringToFront();
                }
            } catch (Exception ignore) {
            }

            try {
                // Inserted at index 0 so the new page sits below any views already in the
                // container.
                container.addView(imageLayout, 0);
            } catch (Exception ignore) {
            }
            String image = Application.getInstance().getCapituloActual().imagenes.get(position).url;
            if (!image.toLowerCase(Locale.US).startsWith("http://") && !image.toLowerCase(Locale.US).startsWith("https://")) {
                image = "http://" + Application.getInstance().getCapituloActual().imagenes.get(position).url;
            }

            // For a locally stored manga the raw url is used, undoing the prefix above.
            if (Application.getInstance().getCapituloActual().source.mangaPadre.local) {
                image = Application.getInstance().getCapituloActual().imagenes.get(position).url;
            }

            if (image.toLowerCase().contains("file:/")) {
                Glide.with(Application.getContext()).load(image).asBitmap()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, final String model, Target<Bitmap> target, boolean isFirstResource) {
                                // error belongs to the adapter, so one log line is written per
                                // adapter, not per page.
                                if (!error) {
                                    error = true;
                                    Crashlytics.log(Log.ERROR, "LOCAL", model + " ## " + (e == null ? "Sin excepcion" : e.toString()));
                                }
                                try {
                                    // Retries the same path with this listener into a fresh
                                    // MViewTarget, so each failure triggers another load.
                                    Glide.with(Application.getContext())
                                            .load(model).asBitmap().listener(this)
                                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(new MViewTarget(imageView, model));

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        }).into(new MViewTarget(imageView, image));
                // Local pages never show the menu button.
                btnVerMenu.setVisibility(View.GONE);
            } else {
                GlideUrl url;

                url = new GlideUrl(image, new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
                        .addHeader("Referer", Application.getInstance().getCapituloActual().source.Segura).build());
                Glide.with(Application.getContext()).load(url).asBitmap()
                        .listener(new RequestListener<GlideUrl, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, final GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
                                try {
                                    if (!error) {
                                        error = true;
                                        Crashlytics.log(Log.ERROR, "LOCAL", model + " ## " + (e == null ? "Sin excepcion" : e.toString()));
                                    }
                                    // Remote retry: the same request goes into a new MViewTarget,
                                    // and btnVerMenu is shown while the page has failed.
                                    Glide.with(Application.getContext())
                                            .load(model).asBitmap().listener(this)
                                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(new MViewTarget(imageView, model.toStringUrl()));
                                    btnVerMenu.setVisibility(View.VISIBLE);
                                } catch (Exception ignore) {
                                    ignore.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // A successful load hides the menu button again.
                                btnVerMenu.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new MViewTarget(imageView, image));
            }
            // The final url is kept on the view so the long-press save uses exactly what was
            // loaded.
            imageView.setTag(image);
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(iuMenuVisor.this);
                    alerta.setMessage(R.string.q_saveimage);
                    alerta.setCancelable(true);

                    alerta.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The download and copy run in the background because FutureTarget.get
                            // blocks until the file is ready.
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    String image = (String) imageView.getTag();
                                    if (image.toLowerCase().contains("file:/")) {
                                        try {
                                            FutureTarget<File> future =
                                                    Glide.with(Application.getContext())
                                                            .load(image)
                                                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                            File cacheFile = future.get();
                                            // Copies Glide's cached original to Sistema.BD_PATH
                                            // under a name built from the current date and time
                                            // plus ".jpg".
                                            Sistema.copy(cacheFile, new File(Sistema.BD_PATH + Sistema.nowDate() + "_" + Sistema.nowTime() + ".jpg"));
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            GlideUrl url;

                                            url = new GlideUrl(image, new LazyHeaders.Builder()
                                                    .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
                                                    .addHeader("Referer", Application.getInstance().getCapituloActual().source.Segura).build());
                                            FutureTarget<File> future =
                                                    Glide.with(Application.getContext())
                                                            .load(url)
                                                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                            File cacheFile = future.get();
                                            Sistema.copy(cacheFile, new File(Sistema.BD_PATH + Sistema.nowDate() + "_" + Sistema.nowTime() + ".jpg"));
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Shown whenever the task ends, since failures above are only
                                    // printed.
                                    Toast.makeText(iuMenuVisor.this, "Image saved!", Toast.LENGTH_SHORT).show();
                                }
                            }.execute();

                        }
                    });
                    alerta.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog alert = alerta.create();
                    alert.show();
                    // Returning true marks the long press consumed, so it does not also count as a
                    // tap that toggles the menus.
                    return true;
                }
            });
            return imageLayout;
        }
    }
}
