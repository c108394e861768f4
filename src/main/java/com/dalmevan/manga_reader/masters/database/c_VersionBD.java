/*
 * Reads the schema script from the app assets into two parallel lists, one of statements and one
 * of their versions, then applies it in one transaction while holding the shared connection's
 * lock. Listeners added with addMiEventoListener get PORCENTAJE events on the calling thread while
 * the statements are processed, so they must be added before CompruebaVersionBD runs. A failure
 * while reading or applying is logged and returned as false, and the stored version is left as it
 * was.
 */
package com.dalmevan.manga_reader.masters.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.masters.Sistema;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Brings the database schema up to the version of an XML asset:
 * {@code <BD version="N"><sql version="n">statement</sql>...</BD>}. Statements whose version is
 * above the database's PRAGMA user_version are run in order, then user_version is set to N.
 */
public class c_VersionBD {

    private final ArrayList<MiClaseEventListener> listeners = new ArrayList<MiClaseEventListener>();

    public void addMiEventoListener(MiClaseEventListener listener) {
        listeners.add(listener);
    }

    private void lanzarEvento(MiEvento.Accion accion, String adicional) {
        MiEvento evt = new MiEvento(this, accion, adicional);
        // Iterates over a copy so a listener can register another listener from inside
        // capturarMiEvento without breaking the loop.
        for (MiClaseEventListener l : new ArrayList<MiClaseEventListener>(listeners))
            l.capturarMiEvento(evt);
    }

    public boolean CompruebaVersionBD(String fichero) {
        ArrayList<String> sentencias = new ArrayList<String>();
        ArrayList<Integer> versiones = new ArrayList<Integer>();
        int version = 0;
        try {
            InputStream in = Application.getContext().getAssets().open(fichero);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                int versionSql = 1;
                boolean enSql = false;
                for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev == XmlPullParser.START_TAG) {
                        if ("BD".equals(parser.getName()))
                            version = Sistema.parseInt(parser.getAttributeValue(null, "version"));
                        else if ("sql".equals(parser.getName())) {
                            versionSql = Sistema.parseInt(parser.getAttributeValue(null, "version"));
                            enSql = true;
                        }
                    } else if (ev == XmlPullParser.END_TAG) {
                        // Any closing tag ends the capture, so only non-blank text directly inside
                        // an sql element is collected.
                        enSql = false;
                    } else if (ev == XmlPullParser.TEXT && enSql && parser.getText().trim().length() > 0) {
                        sentencias.add(parser.getText().trim());
                        versiones.add(versionSql);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog("BD.XML: " + e);
            return false;
        }

        c_ConexionesBD conexion = c_ConexionesBD.getInstance();
        SQLiteDatabase db = conexion.getDatabase();
        // c_ConexionesBD's query methods synchronize on this same instance, so they wait until the
        // upgrade is done.
        synchronized (conexion) {
            int actual = db.getVersion();
            // When the database is already current or newer, no statement runs, but listeners
            // still get a final 100.
            if (actual >= version) {
                lanzarEvento(MiEvento.Accion.PORCENTAJE, "100");
                return true;
            }
            db.beginTransaction();
            try {
                for (int i = 0; i < sentencias.size(); i++) {
                    // Statements at or below the stored version were applied before and are
                    // skipped, yet each one still counts toward progress; with 3 statements the
                    // events are 33, 66 and 100 by integer division.
                    if (versiones.get(i) > actual)
                        db.execSQL(sentencias.get(i));
                    lanzarEvento(MiEvento.Accion.PORCENTAJE, String.valueOf((i + 1) * 100 / sentencias.size()));
                }
                // The version and the statements commit together; an exception before
                // setTransactionSuccessful makes endTransaction roll all of them back.
                db.setVersion(version);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Sistema.c_ControlErrores.addToLog("BD.XML: " + e);
                return false;
            } finally {
                db.endTransaction();
            }
        }
        return true;
    }
}
