package com.dalmevan.manga_reader.masters.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.core.database.c_Cursor;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.masters.Sistema;

import java.io.File;

/**
 * The app's SQLite database, one connection shared by every thread.
 */
public class c_ConexionesBD {

    public static final String NOMBRE_BD = "manga_reader.db";

    private static c_ConexionesBD instance;

    private final SQLiteDatabase db;
    private final Context context;

    private c_ConexionesBD(Context context) {
        this.context = context;
        if (context != null)
            db = context.openOrCreateDatabase(NOMBRE_BD, Context.MODE_PRIVATE, null);
        else
            db = SQLiteDatabase.openOrCreateDatabase(new File(Sistema.BD_PATH, NOMBRE_BD), null);
    }

    public static synchronized c_ConexionesBD getInstance() {
        Context ctx = Application.getContext();
        if (instance == null || instance.context != ctx || !instance.db.isOpen())
            instance = new c_ConexionesBD(ctx);
        return instance;
    }

    SQLiteDatabase getDatabase() {
        return db;
    }

    /** The rows of a query, or null on error. */
    public c_Cursor ExecuteCursor(String sql) {
        return ExecuteCursor(sql, null);
    }

    /** The rows of a query with ? parameters, or null on error. */
    public synchronized c_Cursor ExecuteCursor(String sql, String[] args) {
        try {
            return new c_Cursor(db.rawQuery(sql, args));
        } catch (SQLException e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
            return null;
        }
    }

    /** Runs a statement and gives the rows it changed, or -1 on error. */
    public synchronized long ExecuteNonQuery(String sql) {
        SQLiteStatement st = null;
        try {
            st = db.compileStatement(sql);
            return st.executeUpdateDelete();
        } catch (SQLException e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
            return -1;
        } finally {
            if (st != null)
                st.close();
        }
    }

    /** First column of the first row, or null when there is none. Other statements are just run. */
    public synchronized String ExecuteEscalar(String sql) {
        String s = sql.trim().toLowerCase();
        if (!s.startsWith("select") && !s.startsWith("with")) {
            ExecuteNonQuery(sql);
            return null;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
            return null;
        } catch (SQLException e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /** True when "select count(*) from table whereClause" is above 0; whereClause includes "where". */
    public synchronized boolean alMenosUnRegistro(String table, String whereClause) {
        String n = ExecuteEscalar("select count(*) from " + table + " " + whereClause);
        return Sistema.parseInt(n) > 0;
    }

    public synchronized boolean tableExist(String table) {
        Cursor c = null;
        try {
            c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[]{table});
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (SQLException e) {
            return false;
        } finally {
            if (c != null)
                c.close();
        }
    }
}
