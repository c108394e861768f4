/*
 * Loads the data for the news screen: featured headers parsed from a text file and news entries
 * from a server script, both cached in static fields and pushed to registered listeners.
 * getNoticiasAsync starts an outer thread that runs the two fetches on their own threads in
 * parallel, joins them, stores the results through setDatos and then notifies every listener.
 * Listeners get onNoticiasArrived when both lists are non-null and onErrorReciving otherwise.
 * addListener also replays the cached lists at once, so a screen that registers after a fetch
 * still receives the data.
 */
package com.dalmevan.manga_reader.masters;

import android.graphics.Point;
import android.text.format.DateUtils;
import android.util.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoreNoticias {
    /**
     * Both caches start as empty lists and are replaced wholesale after each fetch, possibly with
     * null when a fetch fails.
     */
    static ArrayList<Cabecera> mCabeceras = new ArrayList<>();
    static ArrayList<Noticias> mNoticias = new ArrayList<>();

    private static synchronized void setDatos(ArrayList<Cabecera> cabeceras, ArrayList<Noticias> noticias) {
        mNoticias = noticias;
        mCabeceras = cabeceras;
    }

    // Copied on each change, so a screen may add or remove itself while a fetch thread notifies
    static List<NoticiasListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Callbacks from a fetch run on the fetch's outer thread, not the main thread; the replay in
     * addListener runs on the caller's thread.
     */
    public interface NoticiasListener {
        void onNoticiasArrived(ArrayList<Cabecera> cabeceras, ArrayList<Noticias> noticias);

        void onErrorReciving();
    }

    /**
     * The contains check keeps a listener from being registered twice, but the replay below
     * happens on every call.
     */
    public static void addListener(NoticiasListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Before any fetch both caches are empty lists, so a new listener receives two empty
        // lists; after a failed fetch one is null and nothing is replayed.
        if (mCabeceras != null && mNoticias != null) {
            listener.onNoticiasArrived(mCabeceras, mNoticias);
        }
    }

    public static void removeListener(NoticiasListener listener) {
        listeners.remove(listener);
    }

    public static class Cabecera {
        public String titulo = "";
        public String subtitulo = "";
        public String image = "";
        public String link = "";
    }

    public static class Noticias {
        public String titulo = "";
        public String fecha = "";
        public String subtitulo = "";
        public String image = "";
        public String link;
        public int capituloID;
        public String capitulo;
        public int mangaID;
        public int mangaDataID;
        public int sourceID;
        public String sourceName;
        public String sourceSegura;
    }

    /**
     * A thread whose run() stores its output in result; read getResult only after join(), which
     * makes the write visible, and expect null if run() failed before assigning.
     */
    static class ThreadResult<T> extends Thread {
        ArrayList<T> result;

        public ArrayList<T> getResult() {
            return result;
        }
    }

    /**
     * Returns immediately; results arrive only through the listeners.
     */
    public static void getNoticiasAsync() {
        new Thread() {
            @Override
            public void run() {
                ThreadResult<Cabecera> TCabecera = new ThreadResult<Cabecera>() {
                    @Override
                    public void run() {
                        try {
                            Point size = Sistema.getScreenSize();
                            // A screen wider than it is tall requests the "_tablet" variant of the
                            // headers file.
                            final String url = Sistema.source + "Destacados/destacados_mangaotaku" + (size.x > size.y ? "_tablet" : "") + ".txt";

                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(url).get().build();

                            Response respuesta = client.newCall(request).execute();

                            String response = respuesta.body().string();

                            if (response != null) {
                                result = new ArrayList<>();
                                // Header blocks are separated by "@@", each needing at least four
                                // non-empty lines: title, subtitle, image and link. A block with
                                // fewer lines throws, and the catch below keeps the headers
                                // already parsed.
                                String[] cabeceras = response.split("@@");

                                for (String cabecera : cabeceras) {
                                    // Empty lines are dropped first, so the newline right after an
                                    // "@@" does not shift the four fields.
                                    String[] datos = clean(cabecera.split("\n"));
                                    Cabecera c = new Cabecera();

                                    c.titulo = datos[0].trim();
                                    c.subtitulo = datos[1].trim();
                                    c.image = datos[2].trim();
                                    c.link = datos[3].trim();

                                    result.add(c);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                ThreadResult<Noticias> TNoticias = new ThreadResult<Noticias>() {
                    @Override
                    public void run() {
                        try {
                            // result is set before anything can fail, so this fetch never leaves
                            // mNoticias null; a failure gives an empty or partial list.
                            result = new ArrayList<>();

                            int numNoticias = 20;
                            // With three columns the loop below raises 20 to 21; with two or one
                            // it stays 20.
                            int numColumnas = getNumColumns(370);

                            // round the count up so every row of the grid is full
                            while (numNoticias % numColumnas != 0) numNoticias++;

                            // The server gets the country and the rounded count as "to".
                            ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                            parametros.add(new BasicNameValuePair("country", Sistema.country));
                            parametros.add(new BasicNameValuePair("to", String.valueOf(numNoticias)));

                            Post post = new Post();

                            String php = Sistema.source + "app_noticias.php";

                            JsonArray datos = post.getServerData(parametros, php);

                            if (datos != null) {
                                for (int i = 0, size = datos.size(); i < size; i++) {
                                    JsonObject json_data = datos.get(i).getAsJsonObject();

                                    Noticias n = new Noticias();

                                    // CAPITULOID decides the kind of entry: above -1 means a
                                    // new-chapter entry. If the field is missing, get() returns
                                    // null and the call throws, which ends the loop and keeps only
                                    // the entries before it.
                                    float capID = json_data.get("CAPITULOID").getAsFloat();

                                    n.capitulo = json_data.get("CAPITULO").getAsString();

                                    try {
                                        n.sourceName = json_data.get("NOMBREFUENTE").getAsString();
                                    } catch (Exception err) {
                                        n.sourceName = "";
                                    }

                                    try {
                                        n.sourceSegura = json_data.get("SEGURA").getAsString();
                                    } catch (Exception err) {
                                        n.sourceSegura = "";
                                    }

                                    if (capID > -1) {
                                        // When Sistema.stupidVariable is set, the subtitle is a
                                        // fixed English text instead of the localized template
                                        // filled with chapter and source name.
                                        if (Sistema.stupidVariable) {
                                            n.subtitulo = "New chapter " + n.capitulo;
                                        } else {
                                            n.subtitulo = String.format(Locale.getDefault(), Application.getContext().getString(R.string.new_chapter_of), n.capitulo, n.sourceName);
                                        }
                                    } else {
                                        try {
                                            n.subtitulo = json_data.get("SUBTITULO").getAsString();
                                        } catch (Exception err) {
                                            n.subtitulo = "";
                                        }
                                    }

                                    // TITULO, IMAGEN, FECHA and LINK are required just like
                                    // CAPITULO; a missing one stops parsing at that entry, while
                                    // the id fields below fall back to -1.
                                    n.titulo = json_data.get("TITULO").getAsString();
                                    n.image = json_data.get("IMAGEN").getAsString();

                                    n.fecha = json_data.get("FECHA").getAsString();
                                    // The server date is replaced by a relative text such as "5
                                    // minutes ago", measured against the current time with minute
                                    // resolution.
                                    n.fecha = DateUtils.getRelativeTimeSpanString(Sistema.getDateInMillis(Sistema.getDate(n.fecha)), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();

                                    n.link = json_data.get("LINK").getAsString();

                                    try {
                                        n.mangaID = json_data.get("MANGAID").getAsInt();
                                    } catch (Exception err) {
                                        n.mangaID = -1;
                                    }

                                    try {
                                        n.mangaDataID = json_data.get("MANGADATAID").getAsInt();
                                    } catch (Exception err) {
                                        n.mangaDataID = -1;
                                    }

                                    try {
                                        n.sourceID = json_data.get("SOURCEID").getAsInt();
                                    } catch (Exception err) {
                                        n.sourceID = -1;
                                    }

                                    try {
                                        n.capituloID = json_data.get("CAPITULOID").getAsInt();
                                    } catch (Exception err) {
                                        n.capituloID = -1;
                                    }

                                    result.add(n);
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                };

                // Both fetches run at the same time; the joins wait for both before either result
                // is read.
                TCabecera.start();
                TNoticias.start();

                try {
                    TCabecera.join();
                    TNoticias.join();
                } catch (Exception ignore) {
                    // If the wait is interrupted, the results below are read while a fetch may
                    // still be running, so either may still be null.
                    System.out.println("Interrupted");
                }

                mCabeceras = TCabecera.getResult();
                mNoticias = TNoticias.getResult();

                setDatos(mCabeceras, mNoticias);

                // In practice only the headers fetch can make this false, by failing before it
                // assigns its list.
                if (mCabeceras != null && mNoticias != null) {
                    for (NoticiasListener listener : listeners) {
                        listener.onNoticiasArrived(mCabeceras, mNoticias);
                    }
                } else {
                    for (NoticiasListener listener : listeners) {
                        listener.onErrorReciving();
                    }
                }
            }
        }.start();
    }

    /**
     * Divides the screen width in pixels by the column width converted from dp, with a minimum of
     * 1; any exception also gives 1. For example, a 1080 px screen at density 3 makes 370 dp 1110
     * px and gives 0, raised to 1, while 2560 px at density 2 gives 2560 / 740 = 3.
     */
    private static int getNumColumns(int anchoColumna) {
        int result = 1;

        try {
            int width = Sistema.getScreenSize().x;

            float anchoColumnaPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna, Application.getContext().getResources().getDisplayMetrics());
            // The pixel width is truncated to an int before the integer division.
            result = width / (int) anchoColumnaPix;

            if (result <= 0) {
                result = 1;
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Returns a new array in the same order without null or "" entries; lines holding only
     * whitespace, such as a lone "\r", are kept.
     */
    public static String[] clean(final String[] v) {
        List<String> list = new ArrayList<>(Arrays.asList(v));
        list.removeAll(Collections.singleton(null));
        list.removeAll(Collections.singleton(""));
        return list.toArray(new String[list.size()]);
    }
}
