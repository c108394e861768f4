/*
 * Runs a background check for new manga chapters every four hours and posts an Android
 * notification for each new chapter it finds. Creating the service starts a Timer whose one task
 * first polls news notifications. Unless an earlier check is still running, the task then starts a
 * worker thread, guarded by the comprobando flag. The worker asks the server for the latest
 * chapters in one of two ways: by the ids stored in the local notif_capitulos table when no user
 * is signed in, or by the signed-in user's id. Each new chapter becomes a notification that opens
 * iuMenuVisor with the chapter attached, is recorded in the notificacion table and may start a
 * download over Wi-Fi.
 */
package com.dalmevan.manga_reader.masters;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.core.database.c_Cursor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.iuMenuVisor;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {

    /**
     * Fetched once in onCreate and used by onDestroy to cancel a notification; the worker thread
     * fetches its own manager for each notification.
     */
    private NotificationManager nm;
    /**
     * Created lazily by startCounter and cancelled by shutdownCounter.
     */
    private Timer timer;
    /**
     * Next notification id, also used as the PendingIntent request code; it starts at 0 and is
     * incremented after each notify. Because it is static, it keeps counting across service
     * instances in the same process.
     */
    private static int id = 0;
    private static int countID;
    /**
     * Set by the timer task before the worker starts and cleared as the worker's last step, after
     * its outer catch, so a failed check still lets the next one run.
     */
    boolean comprobando = false; /*No se puede lanzar mas de un hilo de comprobación*/

    /**
     * Returning null makes the service start-only, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the timer right after getting the manager; with a delay of 0, the first check runs as
     * soon as the service is created rather than four hours later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        startCounter();
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, which runs onCreate
     * again and so restarts the timer; the intent carries nothing this service reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Stops further scheduled checks and cancels the notification whose id is the resource value
     * R.string.service_started; a worker thread that is already running keeps going.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownCounter();
        nm.cancel(R.string.service_started);
    }


    /**
     * Builds the periodic task once, caches it in timerTask and returns that same instance on
     * later calls. The task runs on the Timer's thread: the news check runs there on every tick,
     * while the chapter check moves to its own thread so the blocking network and image calls do
     * not hold up the timer.
     */
    private TimerTask iniciarTimer() {
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    //Comprobar notificaciones
                    NotificacionNoticias.getNotificaciones();
                    //Comprobar capitulos nuevos
                    if (!comprobando) {
                        //Peticion
                        comprobando = true;
                        Thread t = new Thread() {

                            @Override
                            public void run() {
                                super.run();
                                // Any failure of the version check is swallowed, so it never stops
                                // the chapter check that follows.
                                try {
                                    NotificacionNoticias.getVersion(Application.getContext(), null);
                                } catch (Exception e) {
                                }
                                try {
                                    // With no signed-in user, the local table decides what counts
                                    // as new; with a user, the server's reply alone decides.
                                    if (Application.getInstance().getCurrentUser() == null) {
                                        //ESTO ES CUANDO NO HAY USUARIO
                                        Sistema.c_ControlErrores.addToLog("Checking new chapters online");
                                        //Obtener datos locales, si un cap es mas nuevo se muestra notificacion nueva
                                        ArrayList<NotificacionCapitulo> notificacionCapitulos = new ArrayList<>();
                                        // The column order here fixes the indexes read below: 0
                                        // mangadataid, 1 last_chapter, 2 titulo, 3 source, 4 img,
                                        // 5 sourceid.
                                        c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("Select mangadataid, last_chapter, titulo, source, img, sourceid from notif_capitulos");
                                        // On an empty table no rows are added, the list stays
                                        // empty and the network request below is skipped.
                                        if (c_Cursor.moveToFirst(c)) {
                                            Sistema.c_ControlErrores.addToLog("You have " + c.getCount() + " to check");
                                            do {
                                                //Recuperar
                                                NotificacionCapitulo nc = new NotificacionCapitulo();
                                                nc.mangadataid = c.getInt(0);
                                                nc.lastCapitulo = c.getFloat(1);
                                                nc.titulo = c.getString(2);
                                                nc.source = c.getString(3);
                                                nc.imagen = c.getString(4);
                                                nc.sourceid = c.getInt(5);
                                                notificacionCapitulos.add(nc);
                                            } while (c.moveToNext());
                                            // The cursor is closed here, inside the branch, which
                                            // runs only when the table had rows.
                                            c.close();
                                        }
                                        Sistema.c_ControlErrores.addToLog("You will check " + notificacionCapitulos.size());
                                        //Procedo a obtener los nuevos datos
                                        if (notificacionCapitulos.size() > 0) {
                                            try {
                                                //Obtener el listado de ids a comprobar
                                                String mangas = "";
                                                // Joins the ids with commas: ids 3 and 7 give
                                                // "3,7,", and the substring below drops the last
                                                // comma to send "3,7". The list is non-empty here,
                                                // so the string is at least two characters long and
                                                // the substring cannot fail.
                                                for (NotificacionCapitulo nc : notificacionCapitulos)
                                                    mangas += nc.mangadataid + ",";
                                                mangas = mangas.substring(0, mangas.length() - 1);
                                                // Holds the parameter name followed by its value:
                                                // "ids", then the joined id list.
                                                ArrayList<String> parametros = new ArrayList<>();
                                                parametros.add("ids");
                                                parametros.add(mangas);
                                                Sistema.c_ControlErrores.addToLog("Checking online" + mangas);
                                                JsonArray datos;
                                                Post post = new Post();
                                                String php = Sistema.source + "app_GetLastChapter.php";
                                                datos = post.getServerData2(parametros, php);
                                                // A null reply skips the comparison entirely;
                                                // nothing is updated or shown until the next tick.
                                                if (datos != null) {
                                                    Sistema.c_ControlErrores.addToLog("Checking result " + datos.size());
                                                    JsonObject json_data;
                                                    //Recorrer la lectura obtenida y la local comparando los datos, si hay subida en online se actualiza la base de datos y se muestra notificacion
                                                    for (int i = 0; i < notificacionCapitulos.size(); i++) {
                                                        // Server objects are matched to local rows by
                                                        // position, so the i-th object fills the i-th row;
                                                        // the reply is expected in the same order as the ids
                                                        // sent. A shorter array makes get throw, and the
                                                        // catch below logs it and ends this check.
                                                        json_data = datos.get(i).getAsJsonObject();
                                                        notificacionCapitulos.get(i).lastCapituloObtenido = json_data.get("CAPITULO").getAsFloat();
                                                        notificacionCapitulos.get(i).capituloidObtenido = json_data.get("ID").getAsInt();
                                                        notificacionCapitulos.get(i).segura = json_data.get("SEGURA").getAsString();
                                                    }
                                                    for (int i = 0; i < notificacionCapitulos.size(); i++) {
                                                        //Comprobar si se ha actualizado
                                                        Sistema.c_ControlErrores.addToLog("Checking " + notificacionCapitulos.get(i).titulo + " " + notificacionCapitulos.get(i).lastCapitulo + "(" + notificacionCapitulos.get(i).lastCapituloObtenido + ")");
                                                        // Notifies only when the server's chapter number is
                                                        // strictly greater: a stored 12.0 against 12.5
                                                        // notifies, while 12.5 against 12.5 does not.
                                                        if (notificacionCapitulos.get(i).lastCapitulo < notificacionCapitulos.get(i).lastCapituloObtenido) {
                                                            Sistema.c_ControlErrores.addToLog("Creating notification");
                                                            //Actualizar la nueva lectura
                                                            NotificacionCapitulo aux = notificacionCapitulos.get(i);
                                                            // The new number is stored before the notification
                                                            // is built, so the next check compares against it
                                                            // and does not announce the same chapter twice.
                                                            c_ConexionesBD.getInstance().ExecuteNonQuery("update notif_capitulos set last_chapter=" + aux.lastCapituloObtenido + " where mangadataid=" + aux.mangadataid);
                                                            //Mostrar notificacion
                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifyService.this);
                                                            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                                            // The text uses Float's string form, so chapter 13
                                                            // shows as "Chapter 13.0 available."
                                                            mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                                                                    .setContentTitle(aux.titulo)
                                                                    .setContentText("Chapter " + aux.lastCapituloObtenido + " available.");
                                                            try {
                                                                // Glide's get() blocks until the cover has loaded at
                                                                // its original size, which is acceptable only
                                                                // because this runs on the worker thread. Any load
                                                                // error just leaves the notification without a large
                                                                // icon.
                                                                Bitmap bmp_portada = Glide.with(Application.getContext()).load(aux.imagen).
                                                                        asBitmap().
                                                                        centerCrop().
                                                                        into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).
                                                                        get();
                                                                if (bmp_portada != null)
                                                                    mBuilder.setLargeIcon(bmp_portada);
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }

                                                            // With CLEAR_TOP and SINGLE_TOP, an iuMenuVisor
                                                            // already in the task has the activities above it
                                                            // removed and receives this intent through
                                                            // onNewIntent instead of being recreated.
                                                            Intent alarmDetailsIntent = new Intent(NotifyService.this, iuMenuVisor.class);
                                                            alarmDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            // Looks up the full manga by its mangadata id; its
                                                            // web field and ID fill in the source and the
                                                            // chapter below.
                                                            CoreManga manga = CoreManga.getMangaOnlineFromMangadata(aux.mangadataid, null);

                                                            CoreSources source = new CoreSources();
                                                            source.ID = aux.sourceid;
                                                            source.Name = aux.source;
                                                            // lastCapituloObtenido is a boxed Float, so toString
                                                            // can be called on it directly.
                                                            source.UltimoCapitulo = aux.lastCapituloObtenido.toString();
                                                            source.mangaPadre = manga;
                                                            source.Web = manga.web;
                                                            source.Segura = aux.segura;

                                                            // This chapter object is both what the notification
                                                            // hands to the reader and what the auto-download
                                                            // starts.
                                                            CoreCapitulo capitulo = new CoreCapitulo();
                                                            capitulo.capitulo = aux.lastCapituloObtenido;
                                                            capitulo.source = source;
                                                            capitulo.ID = aux.capituloidObtenido;
                                                            capitulo.IDManga = manga.ID;
                                                            try {
                                                                // Records the manga in the notificacion table; an
                                                                // insert failure is ignored so the notification is
                                                                // still shown.
                                                                c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (mangaid) values(" + manga.ID + ")");
                                                            } catch (Exception ex) {
                                                            }

                                                            alarmDetailsIntent.putExtra("CHAPTER_OBJECT", capitulo);
                                                            // The request code is the notification's id, so
                                                            // each shown notification keeps its own intent;
                                                            // FLAG_UPDATE_CURRENT updates only the extras of
                                                            // the notification that this one replaces.
                                                            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), id, alarmDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                            mBuilder.setContentIntent(pi);
                                                            // Post-increment: the notification takes the same id
                                                            // that was used as the request code above, and then
                                                            // the counter moves on.
                                                            mNotifyMgr.notify(id++, mBuilder.build());

                                                            //Realizar la autodescarga pasando el objeto que se ha insertado
                                                            if (Sistema.auto_descarga_favorito)
                                                                if (Sistema.chkNetworkStatus2() == Sistema.Network.WIFI) {
                                                                    // Auto-download runs only when the favourite
                                                                    // auto-download setting is on and the current
                                                                    // network is Wi-Fi; otherwise the notification is
                                                                    // the only result.
                                                                    Sistema.c_ControlErrores.addToLog("Automatic download");
                                                                    capitulo.StartDownload();
                                                                }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // An exception in any row ends the loop, so later
                                                // rows wait for the next tick, while updates and
                                                // notifications already made for earlier rows stay
                                                // in place.
                                                ex.printStackTrace();
                                                Sistema.c_ControlErrores.addToLog("ERROR : " + ex.toString());
                                            }
                                        }
                                    } else {
                                        //ESTO ES CUANDO HAY USUARIO, COMPROBACIÓN ONLINE
                                        Sistema.c_ControlErrores.addToLog("Checking new chapters online for " + Application.getInstance().getCurrentUser()._id.toString());
                                        // Here nothing local is read or updated before notifying:
                                        // every object the server returns becomes a notification,
                                        // and notif_capitulos is left untouched.
                                        ArrayList<String> parametros = new ArrayList<>();
                                        parametros.add("user_id");
                                        parametros.add(Application.getInstance().getCurrentUser()._id.toString());
                                        JsonArray datos;
                                        Post post = new Post();
                                        String php = Sistema.source + "app_GetLastChapter.php";
                                        datos = post.getServerData2(parametros, php);
                                        if (datos != null) {
                                            // Each object must carry MANGADATAID, SOURCEID,
                                            // SOURCENAME, CAPITULO, SEGURA, ID and TITULO. A
                                            // missing key makes get return null, and the following
                                            // call then throws into the outer catch, which ends
                                            // the loop.
                                            Sistema.c_ControlErrores.addToLog("New chapters readed on WEB " + datos.size());
                                            JsonObject json_data;
                                            for (int i = 0; i < datos.size(); i++) {
                                                Sistema.c_ControlErrores.addToLog("Muestro notificacion");
                                                json_data = datos.get(i).getAsJsonObject();
                                                CoreManga manga = CoreManga.getMangaOnlineFromMangadata(json_data.get("MANGADATAID").getAsInt(), null);

                                                CoreSources source = new CoreSources();
                                                source.ID = json_data.get("SOURCEID").getAsInt();
                                                source.Name = json_data.get("SOURCENAME").getAsString();
                                                // Unlike the no-user branch, the chapter text here
                                                // is taken straight from the server string, so it
                                                // appears exactly as sent.
                                                source.UltimoCapitulo = json_data.get("CAPITULO").getAsString();
                                                source.mangaPadre = manga;
                                                source.Web = manga.web;
                                                source.Segura = json_data.get("SEGURA").getAsString();

                                                CoreCapitulo capitulo = new CoreCapitulo();
                                                capitulo.capitulo = json_data.get("CAPITULO").getAsFloat();
                                                capitulo.source = source;
                                                capitulo.ID = json_data.get("ID").getAsInt();
                                                capitulo.IDManga = manga.ID;
                                                try {
                                                    c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (mangaid) values(" + manga.ID + ")");
                                                } catch (Exception ex) {
                                                }

                                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifyService.this);
                                                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                                // The source name prefixes the text, so a source
                                                // named Name with chapter 42 gives "(Name)Chapter 42
                                                // available."
                                                mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                                                        .setContentTitle(json_data.get("TITULO").getAsString())
                                                        .setContentText("(" + source.Name + ")Chapter " + json_data.get("CAPITULO").getAsString() + " available.");
                                                try {
                                                    // The cover comes from the manga looked up above,
                                                    // since this branch has no local row holding an
                                                    // image.
                                                    Bitmap bmp_portada = Glide.with(Application.getContext()).load(manga.imagen).
                                                            asBitmap().
                                                            centerCrop().
                                                            into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).
                                                            get();
                                                    if (bmp_portada != null)
                                                        mBuilder.setLargeIcon(bmp_portada);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                Intent alarmDetailsIntent = new Intent(NotifyService.this, iuMenuVisor.class);
                                                alarmDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                alarmDetailsIntent.putExtra("CHAPTER_OBJECT", capitulo);
                                                // Uses the same request-code scheme as the no-user
                                                // branch, so each notification keeps its own extras.
                                                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), id, alarmDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                mBuilder.setContentIntent(pi);
                                                mNotifyMgr.notify(id++, mBuilder.build());

                                                //Realizar la autodescarga pasando el objeto que se ha insertado
                                                if (Sistema.auto_descarga_favorito)
                                                    if (Sistema.chkNetworkStatus2() == Sistema.Network.WIFI) {
                                                        Sistema.c_ControlErrores.addToLog("Comenzando autodescarga");
                                                        capitulo.StartDownload();
                                                    }
                                            }
                                        }
                                    }

                                } catch (Exception ex) {
                                    // Catches exceptions from either branch, including network and
                                    // JSON errors, and only logs them; work already done for
                                    // earlier chapters is kept.
                                    Sistema.c_ControlErrores.addToLog("Error: " + ex.toString());
                                }
                                // Reached after both success and a caught exception, so the next
                                // timer tick can start a new check.
                                comprobando = false;
                            }
                        };
                        t.start();
                    }
                }
            };
        }
        // Every call after the first returns the cached task.
        return timerTask;
    }

    /**
     * Holds the single task instance so that iniciarTimer builds it only once.
     */
    TimerTask timerTask;

    /**
     * Runs the task at once and then every 14,400,000 ms, which is 14,400 s or four hours. With
     * scheduleAtFixedRate, ticks are timed from the first run rather than from the end of the
     * previous tick.
     */
    private void startCounter() {
        if (timer == null)
            timer = new Timer();
        timer.scheduleAtFixedRate(iniciarTimer(), 0, 14400000); //4horas
    }

    /**
     * A null timer means the counter was never started, so there is nothing to cancel.
     */
    private void shutdownCounter() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * One notif_capitulos row together with the server's answer for it; -1 and "" mark fields that
     * have not been filled yet.
     */
    class NotificacionCapitulo {
        int mangadataid = -1;
        float lastCapitulo = -1;
        String source = "";
        String imagen = "";
        String titulo = "";
        int sourceid = -1;
        //Recupero este datos al hacer la comprobacion online
        Float lastCapituloObtenido = Float.valueOf(-1);
        int capituloidObtenido = -1;
        String segura = "";
    }
}
