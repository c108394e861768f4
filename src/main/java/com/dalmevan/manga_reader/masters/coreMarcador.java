/*
 * Stores and reads reading bookmarks for chapters in the marc2 table through the shared
 * c_ConexionesBD connection. Each row holds the current page, total pages and display data for a
 * manga, source and chapter. The per-chapter methods (getPage, getStatus, eliminar, isMarcado,
 * marcar) find rows by manga id, source id and chapter number. When a chapter has no manga id,
 * they fall back to a negated title hash. The list methods rebuild coreMarcador objects from rows
 * ordered by last access. Most methods catch every exception and return a neutral value, so a
 * database failure looks like a missing bookmark.
 */
package com.dalmevan.manga_reader.masters;

import com.core.database.c_Cursor;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.util.ArrayList;

public class coreMarcador extends CoreCapitulo {
    private static final long serialVersionUID = 9109745043139660563L;

    /**
     * Every field starts at -1 or an empty string so an unfilled bookmark is recognisable;
     * getMarcadores and getUltimoLeido overwrite all of them from a row.
     */
    public coreMarcador() {
        pagina = -1;
        source = -1;
        manga = -1;
        capitulo = (float) -1;
        imagen = "";
        cabecera = "";
        lastAccess = "";
    }


    public Integer pagina;
    public Integer source;
    public Integer manga;
    public Float capitulo;
    public String imagen;
    public String cabecera;
    public String lastAccess;


    // Escapes single quotes so the value can be placed inside an SQL string literal
    private static String texto(Object valor) {
        return String.valueOf(valor).replace("'", "''");
    }

    /**
     * Returns the saved page for the chapter, or 0 when the lookup or the parsing throws, for
     * example when cap.source is null and cap.source.ID fails.
     */
    public static int getPage(CoreCapitulo cap) {
        int page = 0;
        try {
            int idmanga = cap.IDManga;
            // Chapters without a manga id are keyed by the negated hash of the parent manga title,
            // e.g. a title "ab" hashes to 3105 and is stored as -3105; if that chain throws, -1 is
            // kept. The same fallback recurs in getStatus, eliminar, isMarcado and marcar, so all
            // of them address the same row.
            if (idmanga == -1) {
                try {
                    idmanga = cap.source.mangaPadre.titulo.hashCode() * -1;
                } catch (Exception ignored) {
                }
            }
            return Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar(("select page from marc2 where mangaid = " + idmanga + " and sourceid = "
                    + cap.source.ID + " and chapter=" + cap.capitulo)));
        } catch (Exception e) {
            page = 0;
        }
        return page;
    }


    /**
     * Returns -1 when no bookmark exists or its page is 0, 1 when the saved page equals the saved
     * page count, and 0 while reading is in progress or on any error; e.g. page 5 of 12 gives 0
     * and page 12 of 12 gives 1.
     */
    public static int getStatus(CoreCapitulo cap) {
        c_Cursor cursor;
        int result = -1;
        try {
            int page = 0;
            int pages = 0;
            int idmanga = cap.IDManga;
            if (idmanga == -1) {
                try {
                    idmanga = cap.source.mangaPadre.titulo.hashCode() * -1;
                } catch (Exception ignored) {
                }
            }
            cursor = c_ConexionesBD.getInstance().ExecuteCursor(("select page, pages from marc2 where mangaid = " + idmanga + " and sourceid = "
                    + cap.source.ID + " and chapter=" + cap.capitulo));
            // Without a row, page stays 0, which the check below turns into -1; the cursor is
            // closed only on this path.
            if (c_Cursor.moveToFirst(cursor)) {
                page = cursor.getInt(0);
                pages = cursor.getInt(1);
                cursor.close();
            }
            if (page != 0)
                result = page == pages ? 1 : 0;
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }


    /**
     * Deletes the chapter's bookmark row using the same key as marcar; failures are silently
     * ignored.
     */
    public static void eliminar(CoreCapitulo cap) {
        try {
            int idmanga = cap.IDManga;
            if (idmanga == -1) {
                try {
                    idmanga = cap.source.mangaPadre.titulo.hashCode() * -1;
                } catch (Exception ignored) {
                }
            }
            c_ConexionesBD.getInstance().ExecuteEscalar(("delete from marc2 where mangaid = " + idmanga + " and sourceid = "
                    + cap.source.ID + " and chapter=" + cap.capitulo));
        } catch (Exception e) {
        }
    }


    /**
     * True when at least one row matches the chapter key; any failure reads as not marked.
     */
    public static boolean isMarcado(CoreCapitulo cap) {
        boolean est = false;
        try {
            int idmanga = cap.IDManga;
            if (idmanga == -1) {
                try {
                    idmanga = cap.source.mangaPadre.titulo.hashCode() * -1;
                } catch (Exception ignored) {
                }

            }
            if (Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar(("select count(*) from marc2 where mangaid = " + idmanga + " and sourceid = "
                    + cap.source.ID + " and chapter=" + cap.capitulo))) != 0)
                est = true;

        } catch (Exception ignored) {
        }
        return est;
    }

    /**
     * Saves page as the reading position out of pg pages, then raises the parent manga's last-read
     * chapter and sets the chapter's state and icon to match.
     */
    public static void marcar(CoreCapitulo cap, Integer page, Integer pg, boolean todoOk) {
        try {
            int idmanga = cap.IDManga;
            if (idmanga == -1) {
                try {
                    idmanga = cap.source.mangaPadre.titulo.hashCode() * -1;
                } catch (Exception ignored) {
                }
            }
            // An existing row only gets its page, image, header and last access refreshed; pages
            // and titulo are written just when the row is first inserted.
            if (cap.isMarcado())
                c_ConexionesBD.getInstance().ExecuteNonQuery("update marc2 set page = " + page.toString() + ", image='" + texto(cap.source.mangaPadre.imagen) + "', cabecera='" + texto(cap.source.mangaPadre.cabecera1) + "', lastaccess = datetime() where mangaid=" + idmanga + " and sourceid=" + cap.source.ID + " and chapter=" + cap.capitulo);
            else
                c_ConexionesBD.getInstance().ExecuteNonQuery("insert into marc2 (page, mangaid, sourceid, chapter, pages, titulo, image, cabecera) values (" + page + "," + idmanga + " , " + cap.source.ID + " , " + cap.capitulo + ", " + pg + ", '" + texto(cap.source.mangaPadre.titulo) + "', '" + texto(cap.source.mangaPadre.imagen) + "', '" + texto(cap.source.mangaPadre.cabecera1) + "' )");


            try {
                // Only moves forward: re-reading an earlier chapter never lowers
                // ultimoCapituloLeido.
                if (cap.source.mangaPadre.ultimoCapituloLeido < cap.capitulo)
                    cap.source.mangaPadre.ultimoCapituloLeido = cap.capitulo;
            } catch (Exception ignored) {
            }


            // With pg 20, page 20 marks the chapter read, page 7 marks it in progress and page 0
            // leaves it unread.
            if (page == null ? pg == null : page.equals(pg)) {
                cap.estado = CoreCapitulo.LEIDO;
                cap.icon = R.drawable.read_end;
            } else if (page > 0) {
                cap.estado = CoreCapitulo.LEYENDO;
                cap.icon = R.drawable.read_pause;
            } else {
                cap.estado = CoreCapitulo.LEER;
                cap.icon = R.drawable.read;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Deletes the highest-chapter bookmark of the manga and refreshes its ultimoCapituloLeido from
     * getUltimoCapituloLeido. Returns false when no row is found or nothing is deleted. Unlike the
     * other methods, database errors are not caught here.
     */
    public static boolean olvidarUltimoCapituloLeido(CoreManga Manga) {
        c_Cursor cursor;
        boolean result = true;
        // Matches on Manga.ID only, without the title-hash fallback, and relies on _id coming from
        // the same row as the maximum chapter.
        cursor = c_ConexionesBD.getInstance().ExecuteCursor("select max(chapter), _id from marc2 where mangaid = " + Manga.ID);
        if (c_Cursor.moveToFirst(cursor)) {
            int id = cursor.getInt(1);
            cursor.close();
            long aff = c_ConexionesBD.getInstance().ExecuteNonQuery("delete from marc2 where _id = " + id);
            if (aff > 0) {
                Manga.ultimoCapituloLeido = Sistema.parseFloat(Manga.getUltimoCapituloLeido()[0]);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the highest saved chapter and its source id as strings, or two empty strings when
     * there is no row or the query fails.
     */
    public static String[] getUltimoLeido(CoreManga mg) {
        c_Cursor cursor;
        String[] result = new String[]{"", ""};
        try {
            cursor = c_ConexionesBD.getInstance().ExecuteCursor("select max(chapter), sourceid from marc2 where mangaid = " + mg.ID);
            if (c_Cursor.moveToFirst(cursor)) {
                String cap = cursor.getString(0);
                String source = cursor.getString(1);
                result = new String[]{cap, source};
            }
        } catch (Exception e) {
            result = new String[]{"", ""};
        }
        return result;
    }

    /**
     * Loads every matching bookmark; Integer.MAX_VALUE as the count makes the limit clause
     * effectively unbounded.
     */
    public static ArrayList<coreMarcador> getMarcadores(String condiciones) {
        return getMarcadores(condiciones, 0, Integer.MAX_VALUE);
    }

    /**
     * condiciones is placed verbatim after where, so it must be a valid SQL condition over marc2
     * columns. Blank text selects all rows through 1==1, and a null value throws and yields an
     * empty list.
     */
    public static ArrayList<coreMarcador> getMarcadores(String condiciones, int from, int cantidad) {
        ArrayList<coreMarcador> result = new ArrayList<coreMarcador>();
        try {
            String where = " where " + ("".equals(condiciones.trim()) ? " 1==1 " : condiciones);
            String l = "";
            // A count of zero or less drops the limit; otherwise the first from rows are skipped,
            // so from 20 and cantidad 10 yield rows 21 to 30.
            if (cantidad > 0)
                l = "  limit " + from + "," + cantidad;
            // Grouping by mangaid returns a single row per manga, newest access first.
            c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select chapter,mangaid,sourceid,page,titulo,image,cabecera,lastaccess from marc2" + where + "  group by mangaid order by lastaccess desc " + l);
            if (c_Cursor.moveToFirst(cursor)) {
                do {
                    coreMarcador marc = new coreMarcador();
                    marc.capitulo = cursor.getFloat(0);
                    marc.manga = cursor.getInt(1);
                    marc.source = cursor.getInt(2);
                    marc.pagina = cursor.getInt(3);
                    marc.titulo = cursor.getString(4);
                    marc.imagen = cursor.getString(5);
                    marc.cabecera = cursor.getString(6);
                    marc.lastAccess = cursor.getString(7);
                    result.add(marc);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns the bookmark with the most recent lastaccess across all mangas, or null when the
     * table is empty or the query fails.
     */
    public static coreMarcador getUltimoLeido() {
        try {

            c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("SELECT chapter,mangaid,sourceid,page,titulo,image,cabecera,lastaccess  FROM marc2 order by lastaccess desc");
            if (c_Cursor.moveToFirst(cursor)) {
                coreMarcador marc = new coreMarcador();
                marc.capitulo = cursor.getFloat(0);
                marc.manga = cursor.getInt(1);
                marc.source = cursor.getInt(2);
                marc.pagina = cursor.getInt(3);
                marc.titulo = cursor.getString(4);
                marc.imagen = cursor.getString(5);
                marc.cabecera = cursor.getString(6);
                marc.lastAccess = cursor.getString(7);
                cursor.close();
                return marc;
            } else
                return null;
        } catch (Exception e) {
            return null;
        }
    }
}
