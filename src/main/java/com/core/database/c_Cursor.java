package com.core.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor returned by c_ConexionesBD.ExecuteCursor.
 */
public class c_Cursor extends CursorWrapper {

    public c_Cursor(Cursor cursor) {
        super(cursor);
    }

    /** False for a null or empty cursor; an empty cursor is closed. */
    public static boolean moveToFirst(c_Cursor cursor) {
        if (cursor == null)
            return false;
        if (cursor.moveToFirst())
            return true;
        cursor.close();
        return false;
    }
}
