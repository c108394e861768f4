/*
 * Holds process-wide static state, such as server addresses, storage paths and user settings, that
 * other classes read and write directly, plus stateless helpers. The static block takes the server
 * base from the "mangareader.server" system property or fixed defaults and sets storage paths from
 * the application context when there is one; InicializaEntorno later resets the paths from a given
 * context and creates the cache folder. The helpers cover lenient parsing that returns zero on bad
 * input, screen and network queries, blocking HTTP calls, file copying, sizing and deletion, cache
 * clearing on a background thread, padding and date conversion.
 */
package com.dalmevan.manga_reader.masters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Global settings and helpers shared by the whole app.
 */
public class Sistema {

    /** Connection kind reported by chkNetworkStatus2. */
    public enum Network {
        WIFI,
        GPRS,
        NONE
    }

    /** Told when invalidarCacheImagen has finished; called on the UI thread. */
    public interface CacheListener {
        void onCacheCleared();
    }

    /** Debug log. */
    public static class c_ControlErrores {
        /**
         * String.valueOf turns a null message into "null", and any Throwable from logging is
         * swallowed so a log call never breaks its caller.
         */
        public static void addToLog(String texto) {
            try {
                Log.d("MangaReader", String.valueOf(texto));
            } catch (Throwable ignored) {
            }
        }
    }

    /** Java system property that points the backend, the site and the news feed at one server. */
    public static final String SERVER_PROPERTY = "mangareader.server";

    /**
     * The static block sets these three from one server base; nothing in this class changes them
     * later.
     */
    public static String source;
    public static String web;
    public static String rssFeed;

    /**
     * Ends with a separator, so file names are appended directly, as tryStartDebug does.
     */
    public static String BD_PATH;
    public static String CACHE_PATH;
    /**
     * Starts equal to BD_PATH; InicializaEntorno does not update it.
     */
    public static String rutaMangas;
    public static String zipDescarga = "ZIP";
    public static String country = "";
    public static int idioma = CoreIdiomas.INGLES;
    public static boolean stupidVariable = false;
    public static boolean isDebug = false;
    public static boolean lowRam = false;
    public static boolean avoidGlobalAnimation = false;
    public static boolean auto_descarga_favorito = false;
    public static boolean parentalControl = true;
    public static boolean invertirLectura = false;
    public static boolean sinPublicidad = false;
    public static int lastRowDisplaySelected = 0;
    public static int pagina_inicio = 0;
    public static int modo_descarga = 1;
    public static int StatusBarHeight = 0;

    /**
     * Lets showMessage and invalidarCacheImagen run work on the UI thread from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        // A value of "srv/" yields base "srv", then "srv/datasource/" and "srv/feed/"; only one
        // trailing slash is removed.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            server = server.trim();
            if (server.endsWith("/"))
                server = server.substring(0, server.length() - 1);
            source = server + "/datasource/";
            web = server;
            rssFeed = server + "/feed/";
        } else {
            source = "http://app-site.example/datasource/";
            web = "http://app-site.example";
            rssFeed = "https://news.example/feed/";
        }
        // Without a context the paths fall back to a manga_reader folder in the JVM temp directory
        // until InicializaEntorno runs.
        Context ctx = Application.getContext();
        if (ctx != null)
            BD_PATH = ctx.getFilesDir().getAbsolutePath() + "/";
        else
            BD_PATH = new File(System.getProperty("java.io.tmpdir"), "manga_reader").getAbsolutePath() + "/";
        // Only BD_PATH is created here; the cache folder is made by InicializaEntorno or
        // invalidarCacheImagen.
        new File(BD_PATH).mkdirs();
        CACHE_PATH = BD_PATH + "cache";
        rutaMangas = BD_PATH;
    }

    public static void InicializaEntorno(Context context) {
        BD_PATH = context.getFilesDir().getAbsolutePath() + "/";
        new File(BD_PATH).mkdirs();
        CACHE_PATH = BD_PATH + "cache";
        new File(CACHE_PATH).mkdirs();
        // getIdentifier returns 0 when the platform has no such resource, which leaves
        // StatusBarHeight at 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            StatusBarHeight = context.getResources().getDimensionPixelSize(resId);
    }

    // region parsing
    public static int parseInt(String valor) {
        try {
            // Null, blank or malformed text gives 0, since trim on null also throws into the
            // catch.
            return Integer.parseInt(valor.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float parseFloat(String valor) {
        try {
            // A comma counts as the decimal point: " 3,5 " gives 3.5, while "1.234,5" becomes
            // "1.234.5" and gives 0.
            return Float.parseFloat(valor.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public static Double parseDouble(String valor) {
        try {
            // Same rules as parseFloat; the boxed result is 0.0 on failure, never null.
            return Double.parseDouble(valor.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static long parseLong(String valor) {
        try {
            return Long.parseLong(valor.trim());
        } catch (Exception e) {
            return 0;
        }
    }
    // endregion

    // region screen and device
    public static Point getScreenSize() {
        DisplayMetrics dm = Application.getContext().getResources().getDisplayMetrics();
        // Uses the current display metrics, so isLandscape follows the present orientation.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isLandscape() {
        Point size = getScreenSize();
        return size.x > size.y;
    }

    public static int FromDP2PX(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 and gives 5.
        return Math.round(dp * Application.getContext().getResources().getDisplayMetrics().density);
    }

    public static int getAppVersion() {
        try {
            Context ctx = Application.getContext();
            // Any failure gives 0 here and an empty name in getAppVersionName.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersionName() {
        try {
            Context ctx = Application.getContext();
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    public static Network chkNetworkStatus2() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
                return Network.NONE;
            // Ethernet counts as WIFI and any other connected type as GPRS; no active or no
            // connected network, or any exception, gives NONE.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
                return Network.WIFI;
            return Network.GPRS;
        } catch (Exception e) {
            return Network.NONE;
        }
    }
    // endregion

    // region messages
    public static void showMessage(CharSequence titulo, CharSequence mensaje) {
        showMessage(titulo, mensaje, 0, 0, null, null);
    }

    public static void showMessage(final CharSequence titulo, final CharSequence mensaje, final int icono, final int icono2,
                                   final String boton, final iuDialogAlert.OnClickListener listener) {
        // Posting lets callers on any thread show the alert; starting an activity from the
        // application context needs FLAG_ACTIVITY_NEW_TASK.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context ctx = Application.getContext();
                // The listener travels in a static field since the Intent cannot carry it, so a
                // second call before the first alert is answered replaces it.
                iuDialogAlert.listener = listener;
                Intent intent = new Intent(ctx, iuDialogAlert.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(iuDialogAlert.TITULO, titulo);
                intent.putExtra(iuDialogAlert.MENSAJE, mensaje);
                intent.putExtra(iuDialogAlert.ICONO, icono);
                intent.putExtra(iuDialogAlert.ICONO2, icono2);
                intent.putExtra(iuDialogAlert.BOTON, boton);
                ctx.startActivity(intent);
            }
        });
    }
    // endregion

    // region network
    public static String getWebString(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Blocks for up to 30 s to connect and 30 s per read; a status of 400 or more, or any
            // exception, gives an empty string, the same as an empty body.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            if (con.getResponseCode() >= 400)
                return "";
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares, then trimmed.
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            c_ControlErrores.addToLog("getWebString " + url + ": " + e);
            return "";
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    public static boolean checkIfURLExists(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // HEAD asks only for the status; anything below 400 counts as existing, and any error
            // as missing.
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            return con.getResponseCode() < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    public static boolean descargarArchivo(String url, String destino) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // Returns false without creating destino on an error status; otherwise an existing
            // file there is overwritten.
            if (con.getResponseCode() >= 400)
                return false;
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(destino);
            try {
                copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            c_ControlErrores.addToLog("descargarArchivo " + url + ": " + e);
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    public static void tryStartDebug(Post post, String fileName) {
        // Does nothing unless isDebug is set; the post's data is written as UTF-8 text to BD_PATH
        // plus fileName, replacing any earlier file.
        if (!isDebug || post == null)
            return;
        try {
            OutputStream out = new FileOutputStream(BD_PATH + fileName);
            out.write(String.valueOf(post.getData()).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            c_ControlErrores.addToLog(e.toString());
        }
    }
    // endregion

    // region files
    public static void invalidarCacheImagen(final Context context, final CacheListener listener) {
        // The application context is used so the background thread keeps no activity alive.
        final Context ctx = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // Disk caches are cleared off the UI thread, as Glide requires; each library has
                // its own try so one failure does not skip the rest.
                try {
                    Glide.get(ctx).clearDiskCache();
                } catch (Exception e) {
                    c_ControlErrores.addToLog(e.toString());
                }
                try {
                    if (ImageLoader.getInstance().isInited())
                        ImageLoader.getInstance().clearDiskCache();
                } catch (Exception e) {
                    c_ControlErrores.addToLog(e.toString());
                }
                // The app's own cache folder is deleted and recreated empty, so CACHE_PATH exists
                // afterwards.
                deleteDirectory(new File(CACHE_PATH));
                new File(CACHE_PATH).mkdirs();
                // Memory caches are cleared back on the main thread, which Glide's clearMemory
                // requires, and only then is the listener told.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Glide.get(ctx).clearMemory();
                            if (ImageLoader.getInstance().isInited())
                                ImageLoader.getInstance().clearMemoryCache();
                        } catch (Exception e) {
                            c_ControlErrores.addToLog(e.toString());
                        }
                        if (listener != null)
                            listener.onCacheCleared();
                    }
                });
            }
        }.start();
    }

    public static boolean deleteDirectory(File path) {
        // Depth first, children before the folder. Returns true when the folder is gone
        // afterwards, including when it never existed; child failures are not reported separately.
        if (path == null)
            return false;
        File[] files = path.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
            }
        }
        return path.delete() || !path.exists();
    }

    public static void copy(File src, File dst) throws IOException {
        // Both streams are closed even if the copy throws; dst is created or overwritten.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks to end of stream and leaves both streams open for the caller to
        // close.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
    }

    public static long getFileSize(File file) {
        // Missing files count 0, and a folder's size is the sum of all files below it at any
        // depth.
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long total = 0;
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                total += getFileSize(f);
        return total;
    }

    /** Size in megabytes, e.g. "12.30 MB" (CoreCapitulo strips a trailing "MB)" from titles). */
    public static String getStringSizeLengthFile(long size) {
        // Uses 1024 × 1024 bytes per MB and a US decimal point: 1572864 bytes gives "1.50 MB".
        return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024.0));
    }
    // endregion

    // region text and dates
    public static String Rellena(String valor, String relleno, String lado, int longitud) {
        // Pads on the left when lado is "I" in any case, else on the right, adding whole fillers
        // until there are at least longitud chars: ("7", "0", "I", 3) gives "007", while filler
        // "00" to length 4 gives "00007".
        StringBuilder sb = new StringBuilder(valor == null ? "" : valor);
        while (sb.length() < longitud) {
            if ("I".equalsIgnoreCase(lado))
                sb.insert(0, relleno);
            else
                sb.append(relleno);
        }
        return sb.toString();
    }

    public static String nowDate() {
        // These stamps use the device's default time zone, while parseFecha reads full timestamps
        // as UTC.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String nowTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    public static String nowExactTimeHuman() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (SQLite datetime(), UTC), "yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy" or "dd-MM-yyyy". */
    private static Date parseFecha(String valor) throws ParseException {
        String v = valor.trim();
        SimpleDateFormat f;
        // Full timestamps, with a space or a T, are read as UTC; trailing fractions or zones are
        // ignored because parse stops once the pattern is filled.
        if (v.matches("\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{1,2}:\\d{1,2}.*")) {
            f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            v = v.replace('T', ' ');
        } else if (v.matches("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*")) {
            f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            v = v.replace('/', '-');
        } else {
            f = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            v = v.replace('/', '-');
        }
        return f.parse(v);
    }

    public static Date getDate(String valor) {
        try {
            return parseFecha(valor);
        } catch (Exception e) {
            // Null or unparseable input gives the current time rather than null.
            return new Date();
        }
    }

    public static long getDateInMillis(Date fecha) {
        // A null date likewise maps to the current time.
        return fecha == null ? System.currentTimeMillis() : fecha.getTime();
    }

    /** A date as "dd/MM/yyyy". */
    public static String toFechaHumano(String valor) {
        try {
            // Unparseable input is returned unchanged; output uses the default zone, so a UTC
            // timestamp near midnight can show the neighbouring day.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(parseFecha(valor));
        } catch (Exception e) {
            return valor;
        }
    }

    /** A date whose toString() is "yyyy-MM-dd". */
    public static java.sql.Date fecha(String valor) {
        // Inherits getDate's fallback, so bad input gives the current date.
        return new java.sql.Date(getDate(valor).getTime());
    }
    // endregion
}
