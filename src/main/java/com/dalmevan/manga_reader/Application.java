/*
 * Holds app-wide state and runs startup. onCreate registers the instance and sets up crash
 * reporting. It restores the saved user and reads preferences into Sistema's static settings,
 * partly based on total RAM read from /proc/meminfo. It configures Universal Image Loader with the
 * downloader below, picks the interface language, and then runs the database version check on the
 * calling thread. The current manga, chapter and user are cached in fields behind synchronized
 * accessors, and are restored from their serialized copies when the field is null. tryLoadImage
 * wraps Glide with placeholder, thumbnail and GIF handling.
 */
package com.dalmevan.manga_reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.transcode.BitmapToGlideDrawableTranscoder;
import com.bumptech.glide.request.RequestListener;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreIdiomas;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.NotificacionNoticias;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreusuarios;
import com.dalmevan.manga_reader.masters.database.MiClaseEventListener;
import com.dalmevan.manga_reader.masters.database.MiEvento;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.dalmevan.manga_reader.masters.database.c_VersionBD;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class Application extends MultiDexApplication {
    private static Application instance;
    /**
     * Cache of the current manga, restored through CoreManga.deserializar when null.
     */
    private CoreManga MangaActual;
    private coreusuarios user;
    private CoreCapitulo capituloActual;
    /**
     * Top-100 lists shared through the single Application instance.
     */
    public final CoreManga.Top100Adultos TOPADULTOS = new CoreManga.Top100Adultos();
    public final CoreManga.Top100Valorados TOPVALORADOS = new CoreManga.Top100Valorados();
    public final CoreManga.Top100Vistos TOPVISTOS = new CoreManga.Top100Vistos();

    /**
     * Index 0 is filled in onCreate with a placeholder entry: Idioma -1, named by the sources
     * string resource.
     */
    public final ArrayList<CoreSources> SOURCES = new ArrayList<>();
    public ArrayList<coreusuarios> users = new ArrayList<>();

    /**
     * Row layout ids; ROW_SINGLE and ROW_DETAIL are the defaults for lastRowDisplaySelected in
     * onCreate.
     */
    public final static int ROW_SINGLE = 0;
    public final static int ROW_DETAIL = 1;
    public final static int ROW_STYLED = 2;
    public final static int ROW_STYLED2 = 3;
    public final static Handler mHandler = new Handler();

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * A null manga is ignored, so the cache is never cleared here. A non-null one is serialized
     * synchronously on the caller's thread.
     */
    synchronized public void setMangaActual(CoreManga manga) {
        if (manga != null) {
            this.MangaActual = manga;
            MangaActual.serializar();
        }
    }

    /**
     * If deserializar yields null, the field stays null and the next call tries again.
     */
    synchronized public CoreManga getMangaActual() {
        if (MangaActual != null)
            return MangaActual;
        else {
            MangaActual = CoreManga.deserializar();
            return MangaActual;
        }
    }

    public WebView wbNoticias;

    /**
     * Unlike setMangaActual, this accepts null and serializes on a new thread, so the call returns
     * before the write ends. With a null chapter, the call to serializar throws and the exception
     * is swallowed.
     */
    synchronized public void setCapituloActual(final CoreCapitulo capitulo) {
        this.capituloActual = capitulo;
        try {
            Thread t = new Thread() {
                public void run() {
                    try {
                        capitulo.serializar();
                    } catch (Exception ignored) {
                    }
                }
            };
            t.start();
        } catch (Exception ee) {

        }
    }

    synchronized public CoreCapitulo getCapituloActual() {
        if (capituloActual != null)
            return capituloActual;
        else {
            capituloActual = CoreCapitulo.deserializar();
            return capituloActual;
        }
    }

    /**
     * Null logs the user out and removes the tmp_usr file under BD_PATH. Otherwise it starts the
     * online favourites fetch, shows a birthday message if today matches the birth date, and then
     * serializes the user.
     */
    synchronized public void setUser(coreusuarios user) {
        this.user = user;
        if (user == null)
            new File(Sistema.BD_PATH + "tmp_usr").delete();
        else {
            this.user.getFavoritosOnlineAsynk();
            try {
                // Sistema.nowDate is read with the month at characters 4-5 and the day at 6-7.
                // fechaNacimiento is read with the day at 0-1 and the month at 3-4. Only day and
                // month are compared, so the year is ignored.
                final String day = Sistema.nowDate().substring(6, 8);
                final String month = Sistema.nowDate().substring(4, 6);
                final String day2 = this.user.fechaNacimiento.substring(0, 2);
                final String month2 = this.user.fechaNacimiento.substring(3, 5);
                if (day.equals(day2) && month.equals(month2)) {
                    String bt = "Happy birthday to you";
                    String ft = "Happy birthday dear";
                    ft += " " + user.nick + "";
                    String song = "";
                    song += bt + '\n';
                    song += bt + '\n';
                    song += ft + '\n';
                    song += bt;
                    Sistema.showMessage("Happy birthday", song);
                }
            } catch (Exception ignored) {
            }
            user.serializar();
        }
    }

    synchronized public coreusuarios getCurrentUser() {
        if (user != null)
            return user;
        else {
            user = coreusuarios.deserializar();
            return user;
        }
    }


    /**
     * Tags crash reports with the current user's _id, or with "ALL user" when nobody is logged in.
     * Any failure is swallowed.
     */
    public void logUser() {
        try {
            if (Application.getInstance().getCurrentUser() != null) {
                Crashlytics.setUserName(Application.getInstance().getCurrentUser()._id.toString());
            } else {
                Crashlytics.setUserName("ALL user");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads stStage-like image URL stImage into imgImage, with imageSource as the drawable
     * resource placeholder. A null view does nothing, and every exception is swallowed, so a
     * failed load only leaves the placeholder.
     */
    public void tryLoadImage(final Context context, ImageView imgImage, String stImage, boolean isCircular, int imageSource, boolean avoidAnimated, RequestListener<String, GlideDrawable> listener) {
        try {
            if (imgImage != null) {
                boolean isGif = stImage.toLowerCase().contains(".gif");
                // On low-RAM devices, GIFs are never fetched: only the placeholder resource is
                // shown, cropped to a circle whether or not isCircular is set.
                if (isGif && Sistema.lowRam) {
                    Glide.with(context).load(imageSource).bitmapTransform(new CropCircleTransformation(context)).into(imgImage);
                } else {
                    // The global setting overrides the caller, forcing GIFs to be drawn as static
                    // bitmaps below.
                    if (Sistema.avoidGlobalAnimation) {
                        avoidAnimated = true;
                    }

                    // Cancels any earlier request on this view, so a reused view cannot receive a
                    // stale image.
                    Glide.clear(imgImage);
                    final DrawableTypeRequest<String> g = Glide.with(context).load(stImage);
                    g.centerCrop();
                    if (isCircular) {
                        g.bitmapTransform(new CropCircleTransformation(context));
                    }

                    g.placeholder(imageSource);
                    // Low quality, uncached bitmap shown while the full image loads
                    BitmapRequestBuilder<String, GlideDrawable> gl = Glide.with(context).load(stImage).asBitmap().transcode(new BitmapToGlideDrawableTranscoder(context), GlideDrawable.class).dontAnimate().centerCrop();
                    if (isCircular) {
                        gl.transform(new CropCircleTransformation(context));
                    }
                    g.thumbnail(gl.diskCacheStrategy(DiskCacheStrategy.NONE).load(stImage));
                    // The full image skips the memory cache but keeps its source bytes on disk.
                    // The thumbnail request does no disk caching.
                    g.skipMemoryCache(true);
                    g.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    if (listener != null) {
                        g.listener(listener);
                    }
                    // asBitmap decodes only the first GIF frame, giving a still image. The circle
                    // crop must be added again because asBitmap starts a new builder.
                    if (avoidAnimated && isGif) {
                        if (isCircular) {
                            g.asBitmap().centerCrop().placeholder(imageSource).transform(new CropCircleTransformation(context)).into(imgImage);
                        } else {
                            g.asBitmap().centerCrop().placeholder(imageSource).into(imgImage);
                        }
                    } else {
                        g.into(imgImage);
                    }
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the first line of /proc/meminfo and takes the last run of digits, in kB. For example,
     * "MemTotal: 3882048 kB" gives 3882048.
     */
    public static class GetTotalRAM {

        /**
         * Scales the value to the largest unit above 1. For example, 3882048 kB / 1048576 ≈ 3.70
         * and prints "3.7 GB", since the #.## pattern drops trailing zeros. Returns an empty
         * string if the file cannot be read.
         */
        public static String asString() {
            final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
            String lastValue = "";
                try {
                    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                    try {
                        String load = reader.readLine();
                        Pattern p = Pattern.compile("(\\d+)");
                        Matcher m = p.matcher(load);
                        String value = "";
                        while (m.find()) {
                            value = m.group(1);
                        }
                        reader.close();
                        double totRam = Double.parseDouble(value);
                        double mb = totRam / 1024.0;
                        // 1048576 = 1024², so this converts kB to GB. 1073741824 = 1024³ converts
                        // kB to TB.
                        double gb = totRam / 1048576.0;
                        double tb = totRam / 1073741824.0;
                        if (tb > 1) {
                            lastValue = twoDecimalForm.format(tb).concat(" TB");
                        } else if (gb > 1) {
                            lastValue = twoDecimalForm.format(gb).concat(" GB");
                        } else if (mb > 1) {
                            lastValue = twoDecimalForm.format(mb).concat(" MB");
                        } else {
                            lastValue = twoDecimalForm.format(totRam).concat(" KB");
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return lastValue;
        }

        /**
         * Total RAM in MB, rounded to two decimals by formatting and parsing back. For example,
         * 3882048 kB / 1024 ≈ 3791.06. Returns 0.0 if the file cannot be read.
         */
        public static Double asDouble() {
                final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
                Double lastValue = 0.0;
                try {
                    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                    try {
                        String load = reader.readLine();
                        Pattern p = Pattern.compile("(\\d+)");
                        Matcher m = p.matcher(load);
                        String value = "";
                        while (m.find()) {
                            value = m.group(1);
                        }
                        reader.close();
                        double totRam = Double.parseDouble(value);
                        double mb = totRam / 1024.0;
                        lastValue = Sistema.parseDouble(twoDecimalForm.format(mb));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return lastValue;
            }
    }

    /**
     * Same as the full overload, with no request listener.
     */
    public void tryLoadImage(final Context context, ImageView imgImage, String stImage, boolean isCircular, int imageSource, boolean avoidAnimated) {
        tryLoadImage(context, imgImage, stImage, isCircular, imageSource, avoidAnimated, null);
    }

    /**
     * True when the manga folder does not lie under BD_PATH, compared as a case-insensitive
     * prefix.
     */
    public boolean isNewDownloadFolder() {
        return !(Sistema.rutaMangas.toUpperCase().startsWith(Sistema.BD_PATH.toUpperCase()));
    }

    public static boolean hayNoticia = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first: getCurrentUser, setUser and the helpers below all go through
        // getInstance().
        instance = this;

        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        Fabric.with(fabric);

        // Placeholder source entry added first so it is at index 0 of SOURCES.
        CoreSources none = new CoreSources();
        none.Idioma = -1;
        none.Name = getString(R.string.sources);
        SOURCES.add(none);

        // A saved user without rememberMe is discarded. Passing null to setUser then also deletes
        // tmp_usr.
        coreusuarios user = Application.getInstance().getCurrentUser();
        if (user != null) {
            if (!user.rememberMe) {
                user.borrarSerializado();
                user = null;
            }
        }

        Application.getInstance().setUser(user);
        NotificacionNoticias.getNoticias();


        Sistema.InicializaEntorno(this);
        SharedPreferences sp = frgConfiguracion.getPreferences();
        // When the preference is unset, the default is true on devices with 800 MB or less. A
        // stored false is still overridden below when lowRam is true. For example, a 768 MB device
        // gets lowRam true and animations off.
        Sistema.avoidGlobalAnimation = sp.getBoolean("avoidGlobalAnimation", !(Application.GetTotalRAM.asDouble() > 800));
        Sistema.lowRam = !(Application.GetTotalRAM.asDouble() > 800);

        if (Sistema.lowRam)
            Sistema.avoidGlobalAnimation = true;
        Point size = Sistema.getScreenSize();
        // Landscape screens default to the detail layout and portrait screens to single rows. A
        // stored choice wins either way.
        if (size.x > size.y) {
            Sistema.lastRowDisplaySelected = sp.getInt("lastRowDisplaySelected", Application.ROW_DETAIL);
        } else {
            Sistema.lastRowDisplaySelected = sp.getInt("lastRowDisplaySelected", Application.ROW_SINGLE);
        }

        Sistema.rutaMangas = sp.getString("ruta", Sistema.BD_PATH);
        Sistema.zipDescarga = sp.getString("ZIP", "ZIP");
        Sistema.parentalControl = sp.getBoolean("chkParentalControl", true);
        Sistema.auto_descarga_favorito = sp.getBoolean("auto_descarga_favorito", false);
        // The key is read as "pagina_inicioo"; the value is stored under that exact name.
        Sistema.pagina_inicio = sp.getInt("pagina_inicioo", 0);
        Sistema.modo_descarga = sp.getInt("modo_descarga", 1);
        // modo_descarga replaces the "ZIP" preference read above: 0 gives NONE, 1 ZIP, 2 CBR, 3
        // CBZ, and any other value ZIP.
        switch (Sistema.modo_descarga) {
            case 0: {
                Sistema.zipDescarga = "NONE";
                break;
            }
            case 1: {
                Sistema.zipDescarga = "ZIP";
                break;
            }
            case 2: {
                Sistema.zipDescarga = "CBR";
                break;
            }
            case 3: {
                Sistema.zipDescarga = "CBZ";
                break;
            }
            default: {
                Sistema.zipDescarga = "ZIP";
                break;
            }
        }

        // Three loader threads, newest request first, about 2 MB of memory cache. Disk entries
        // expire after 864000 seconds, which is 10 days. Files are named by MD5 of the URI and
        // fetched through downloader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCacheSize(2000000)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCache(new LimitedAgeDiscCache(new File(Sistema.BD_PATH + "cache"), 864000L))
                .imageDownloader(downloader)
                .build();
        ImageLoader.getInstance().init(config);

        // English is the default. Each later check overrides it for a matching two-letter language
        // code, so any unlisted language stays English.
        Sistema.idioma = CoreIdiomas.INGLES;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("en"))
            Sistema.idioma = CoreIdiomas.INGLES;
        if (lang.equals("es"))
            Sistema.idioma = CoreIdiomas.ESPANOL;
        if (lang.equals("pt"))
            Sistema.idioma = CoreIdiomas.PORTUGUES;
        if (lang.equals("de"))
            Sistema.idioma = CoreIdiomas.ALEMAN;
        if (lang.equals("zh"))
            Sistema.idioma = CoreIdiomas.CHINO;
        if (lang.equals("ru"))
            Sistema.idioma = CoreIdiomas.RUSO;
        if (lang.equals("it"))
            Sistema.idioma = CoreIdiomas.ITALIANO;
        if (lang.equals("fr"))
            Sistema.idioma = CoreIdiomas.FRANCES;

        try {
            Answers.getInstance().logCustom(new CustomEvent("Idiomas")
                    .putCustomAttribute("Idioma", CoreIdiomas.getIdioma(Sistema.idioma)));
        } catch (Exception e) {
        }

        // Either the network country or the locale country can set Sistema.country to "US". When
        // both match, the event is logged twice. A missing telephony service or a null ISO throws
        // and is swallowed.
        try {

            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getNetworkCountryIso();
            if ("US".equals(countryCodeValue.toUpperCase())) {
                Sistema.country = "US";
                Answers.getInstance().logCustom(new CustomEvent("Paises")
                        .putCustomAttribute("Pais", "US"));
            }

        } catch (Exception ignored) {
        }

        try {
            if ("US".equals(Locale.getDefault().getCountry().toUpperCase())) {
                Sistema.country = "US";
                Answers.getInstance().logCustom(new CustomEvent("Paises")
                        .putCustomAttribute("Pais", "US"));
            }
        } catch (Exception ignored) {
        }

        try {
            // Fetches a flag file from Sistema.source on a worker thread. The loop below polls
            // every 100 ms, so onCreate does not continue until the request finishes.
            Thread tStupid = new Thread() {
                public void run() {
                    super.run();
                    try {
                        String valor = Sistema.getWebString(Sistema.source + "/stupidVarible2.txt");
                        Sistema.stupidVariable = Sistema.parseInt(valor) == 0;
                    } catch (Exception ignored) {
                        Sistema.stupidVariable = true;
                    }
                    Sistema.stupidVariable = false;
                }
            };
            tStupid.start();
            while (tStupid.isAlive()) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            Sistema.stupidVariable = true;
        }

        // run is called directly rather than start, so the database check completes on this thread
        // before onCreate returns.
        ProgressThread timer = new ProgressThread(handler);
        timer.run();
    }

    /**
     * Reports database-check progress to a Handler. arg1 carries the percentage and obj carries a
     * status text, if any.
     */
    private class ProgressThread extends Thread {
        int total;
        Handler mHandler;
        Message msg;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        public void run() {
            total = 0;
            msg = mHandler.obtainMessage();
            msg.arg1 = total;
            msg.obj = "Leyendo BD.XML";
            mHandler.sendMessage(msg);

            c_VersionBD version = new c_VersionBD();
            version.addMiEventoListener(new MiClaseEventListener() {

                @Override
                public void capturarMiEvento(MiEvento evt) {
                    switch (evt.getAccion()) {
                        case PORCENTAJE: {
                            // The event's extra value is a percentage text truncated to int.
                            // Multiplying by 100 and dividing by 100.0 keeps the same value, so
                            // "42.7" becomes 42. With total still 0, that number is sent as is.
                            int aux = (int) Sistema.parseDouble(evt.getAdicional()).doubleValue();
                            Double res = (aux * 100) / 100.0;
                            aux = total + res.intValue();
                            msg = mHandler.obtainMessage();
                            msg.arg1 = aux;
                            msg.obj = "Procesando BD.XML";
                            mHandler.sendMessage(msg);
                            break;
                        }
                    }
                }
            });
            // Blocks until the version check on BD.XML has finished, with PORCENTAJE events
            // arriving through the listener above.
            version.CompruebaVersionBD("BD.XML");
            // Move bookmarks from the old table into marc2
            if (c_ConexionesBD.getInstance().tableExist("marc")) {
                // Copy and drop run one after the other, so a later start finds no marc table and
                // skips the copy.
                c_ConexionesBD.getInstance().ExecuteNonQuery("insert into marc2 ( sourceid, mangaid, page, chapter, pages, titulo )  SELECT sourceid, mangaid, page, chapter, pages, titulo FROM marc");
                c_ConexionesBD.getInstance().ExecuteNonQuery("DROP TABLE marc");
            }

            // The final message carries 100 and no status text.
            total = 100;
            msg = mHandler.obtainMessage();
            msg.arg1 = total;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Receives ProgressThread messages, reading the percentage from arg1 and the status from obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int total = msg.arg1;
                if (msg.obj != null) {
                    String status = msg.obj.toString();
                }

            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Image source for Universal Image Loader. extra, when given, is sent as the Referer header.
     * If the HTTP request fails, it tries URL.getContent, then reads imageUri as a local file
     * path, and returns null if all three fail.
     */
    public ImageDownloader downloader = new ImageDownloader() {
        @Override
        public InputStream getStream(String imageUri, Object extra) throws IOException {
            InputStream inputStream = null;
            String segura = "";
            if (extra != null)
                segura = extra.toString();

            try {
                URL url = new URI(imageUri).toURL();
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
                // 40000 ms, so each of connecting and reading may wait up to 40 seconds.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                try {
                    urlConnection.addRequestProperty("Referer", segura);
                } catch (Exception ignored) {
                }

                // Any non-success response throws here and moves on to the fallbacks below.
                inputStream = urlConnection.getInputStream();
            } catch (Exception e) {
                try {
                    inputStream = (InputStream) new URL(imageUri).getContent();
                    if (inputStream != null)
                        return inputStream;
                } catch (Exception ee) {

                }
                // Fall back to treating the uri as a local file path
                try {
                    Log.e("Manga Otaku", e.getMessage());
                    inputStream = new FileInputStream(new File(imageUri));
                } catch (Exception e2) {
                    Log.e("Manga Otaku", e2.getMessage());
                    inputStream = null;
                    Log.e("MangaOtaku", " Null inputStream : " + imageUri);
                }

            }
            return inputStream;
        }
    };
}
