/*
 * One source of a manga: its name, language code, last chapter, web address, parent manga and
 * chapters, plus the actions that toggle chapter notifications for it and open its page.
 * Serialization is custom: writeObject and readObject stream the fields in a fixed order and
 * rebuild the notification callbacks. The notification toggle uses a local table when no user is
 * logged in and a server script otherwise. NotificationClick and AddSourceNotification run that
 * toggle on a new thread and switch drawableAdded between two icons according to its result.
 * OpenInBrowser starts an external view of Web.
 */
package com.dalmevan.manga_reader.masters;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.jalnenor.MButton;
import com.jalnenor.MImageButton;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CoreSources implements Serializable {

    private static final long serialVersionUID = -6648095112449104129L;
    public String Name;
    public String IMG;
    public CoreManga mangaPadre;
    public Integer ID = -1;
    public Integer Idioma = -1;
    public String UltimoCapitulo = "";
    public Integer MangaID = -1;
    public String Web = "";
    public String Segura = "";
    /**
     * The icon is alarm until a notification is added and no_alarm after that. It is not written
     * by writeObject, so after deserialization it is 0.
     */
    public int drawableAdded = R.drawable.alarm;
    public ArrayList<CoreCapitulo> capitulos = new ArrayList<>();

    /**
     * Only ID is compared; a null argument or any non-CoreSources object makes the cast or field
     * access throw, which is caught and gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        try {
            CoreSources other = (CoreSources) o;
            result = ID.equals(other.ID);
        } catch (Exception ignore) {
        }

        return result;
    }

    public static final Integer LOCAL = 666;

    /**
     * Field initializers run before this body, so browseSource is set first and then cleared when
     * Sistema.stupidVariable is set.
     */
    public CoreSources() {
        if (Sistema.stupidVariable) {
            browseSource = null;
        }
    }

    /**
     * Must read fields in exactly the order writeObject writes them. Field initializers do not run
     * here, so the notification toggle and its click listener are made again.
     */
    private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException {
        addMangaNotification = new NotificationToggle();
        addSourceNotification = new NotificationClick();
        ID = ois.readInt();
        Idioma = ois.readInt();
        UltimoCapitulo = (String) ois.readObject();
        MangaID = ois.readInt();
        Web = (String) ois.readObject();
        mangaPadre = (CoreManga) ois.readObject();
        try {
            // A chapter list that cannot be read is replaced by an empty list, and reading
            // continues with Segura.
            capitulos = (ArrayList<CoreCapitulo>) ois.readObject();
        } catch (final Exception e) {
            capitulos = new ArrayList<>();
        }
        Segura = (String) ois.readObject();
        Name = (String) ois.readObject();
        IMG = (String) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws java.io.IOException {
        // writeInt unboxes, so a null ID, Idioma or MangaID throws NullPointerException here.
        oos.writeInt(ID);
        oos.writeInt(Idioma);
        oos.writeObject(UltimoCapitulo);
        oos.writeInt(MangaID);
        oos.writeObject(Web);
        oos.writeObject(mangaPadre);
        oos.writeObject(capitulos);
        oos.writeObject(Segura);
        oos.writeObject(Name);
        oos.writeObject(IMG);
    }

    // escapes single quotes for use inside a SQL string literal
    private static String sqlText(Object value) {
        // For example, O'Neil becomes O''Neil, and a null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns true only when a notification was added; it returns false when one was removed or
     * the request failed.
     */
    public Callable<Boolean> addMangaNotification = new NotificationToggle();
    private class NotificationToggle implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            boolean result = false;

            // Off the main thread it lowers the calling thread's priority; on the main thread it
            // leaves the priority alone.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }

            if (Application.getInstance().getCurrentUser() == null) {
                // Acts as a toggle: an existing row for this MangaID is deleted with result false;
                // otherwise any row is cleared and a new one is inserted with last_chapter -1 and
                // result true.
                if (c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid=" + MangaID)) {
                    c_ConexionesBD.getInstance().ExecuteNonQuery("delete from notif_capitulos where mangadataid=" + MangaID);
                } else {
                    c_ConexionesBD.getInstance().ExecuteNonQuery("delete from notif_capitulos where mangadataid=" + MangaID);
                    // mangaPadre must be set here, otherwise reading its titulo throws out of
                    // call().
                    c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notif_capitulos (mangadataid, idioma, last_chapter, titulo, source, img, sourceid) values (" + MangaID + ", " + Idioma + ", -1, '" + sqlText(mangaPadre.titulo) + "' , '" + sqlText(Name) + "' , '" + sqlText(mangaPadre.imagen) + "', " + ID + " )");
                    result = true;
                }
            } else {
                try {
                    // An interrupt is checked before the network request; it lands in the catch
                    // below and leaves false.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

                    ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                    parametros.add(new BasicNameValuePair("mangadataid", MangaID.toString()));
                    parametros.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));

                    Post post = new Post();

                    String php = Sistema.source + "app_addMangaNotificacion.php";
                    // Only a reply of "1" after trimming counts as added; any other reply or any
                    // exception leaves false.
                    result = "1".equals(post.getServerString(parametros, php).trim());
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return result;
        }
    };

    public static final String LOADING = "Loading";

    @Override
    public String toString() {
        String result;

        // An entry whose Name is the LOADING marker is shown as that text alone.
        if (LOADING.equals(Name)) result = Name;
        else {
            result = "";

            // For example, Idioma 1, Name "X" and UltimoCapitulo "12" give "[ES] X (12.0)". A last
            // chapter that does not parse as a number is left out, and in debug builds MangaID is
            // appended with no separator.
            if (Idioma > -1) {
                result += "[" + CoreIdiomas.getIdioma(Idioma) + "] ";
            }

            result += Name;

            try {
                Float capitulo = Float.parseFloat(UltimoCapitulo);
                result += " (" + capitulo.toString() + ")";
            } catch (Exception ignore) {
            }

            result += Sistema.isDebug ? MangaID.toString() : "";
        }

        return result;
    }

    /**
     * Disables the clicked view, runs the toggle on a new thread, updates the icon and then asks
     * the button's binding data context to refresh "manga" and "fuentes".
     */
    public MButton.OnClickListener addSourceNotification = new NotificationClick();
    private class NotificationClick implements MButton.OnClickListener {
        @Override
        public void onClick(final View v, int i, String s, String s2) {
            v.setEnabled(false);

            new Thread() {
                public void run() {
                    super.run();

                    try {
                        Boolean agregada = addMangaNotification.call();

                        // On true the icon becomes no_alarm, on false it goes back to alarm.
                        if (agregada != null) {
                            if (agregada) {
                                drawableAdded = R.drawable.no_alarm;
                            } else {
                                drawableAdded = R.drawable.alarm;
                            }
                        }

                        ((MImageButton) v).getBindingContentProvider().getDefaultDataContext().update("manga", "fuentes");
                    } catch (Exception ignore) {
                    }
                }
            }.start();
        }
    };

    public interface SourceNotificationListener {
        void onNotificationAdded(CoreSources source);
    }

    /**
     * Returns this at once, before the toggle finishes. The listener is called on the background
     * thread, and any exception, including one from the listener, is swallowed.
     */
    public CoreSources AddSourceNotification(final SourceNotificationListener listener) {

        new Thread() {
            public void run() {
                super.run();

                try {
                    Boolean agregada = addMangaNotification.call();

                    if (agregada != null) {
                        if (agregada) {
                            drawableAdded = R.drawable.no_alarm;
                        } else {
                            drawableAdded = R.drawable.alarm;
                        }
                    }

                    listener.onNotificationAdded(CoreSources.this);
                } catch (Exception ignore) {
                }
            }
        }.start();

        return this;
    }

    /**
     * startActivity does not wait for the browser, so the button is enabled again almost at once.
     */
    private MButton.OnClickListener browseSource = new MButton.OnClickListener() {
        @Override
        public void onClick(View v, int i, String s, String s2) {
            v.setEnabled(false);
            OpenInBrowser();
            v.setEnabled(true);
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than from an activity. A null Web or a missing handler throws, and the error
     * is ignored.
     */
    public void OpenInBrowser() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(Web));
            Application.getContext().startActivity(i);
        } catch (Exception ignore) {
        }
    }
}
