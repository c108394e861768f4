/*
 * Stands in for the app's backend: manga lists, search, similar, favourites, sources, chapters,
 * page images, synopsis, votes, chapter alerts (app_*.php under Sistema.source). See Backend.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers the manga-side app_*.php names for Backend.route. Lists come back as JsonArray, status
 * answers as plain text, and null for a name it does not know. Backend.route turns a null into a
 * try of Users.handle, and any other null into a 404.
 */
class Mangas {
    /**
     * GENRES is used twice: as the genre columns that mrow selects, and, through GENRE_SET, as the
     * only names filters will paste into SQL.
     */
    static final String GENRES = "ACTION,ADULT,ADVENTURE,COMEDY,DOUJINSHI,DRAMA,ECCHI,FANTASY,GENDER_BENDER,HAREM,"
            + "HISTORICAL,HORROR,JOSEI,MARTIAL_ARTS,MATURE,MECHA,MYSTERY,ONE_SHOT,PSYCHOLOGICAL,ROMANCE,SCHOOL_LIFE,"
            + "SCI_FI,SEINEN,SHOUJO,SHOUJO_AI,SHOUNEN,SHOUNEN_AI,SLICE_OF_LIFE,SMUT,SPORTS,SUPERNATURAL,TRAGEDY,MANHWA,YAOI,YURI";
    /**
     * Lookups are exact, so filters upper-cases and trims each requested genre before testing it
     * here.
     */
    static final Set<String> GENRE_SET = new HashSet<>(Arrays.asList(GENRES.split(",")));
    /**
     * A manga counts as adult when any one of these six flags is 1; only the adult top list uses
     * this.
     */
    static final String ADULT = "(MANGAS.ADULT = 1 OR MANGAS.MATURE = 1 OR MANGAS.ECCHI = 1 OR MANGAS.YAOI = 1 OR MANGAS.YURI = 1 OR MANGAS.SMUT = 1)";
    /**
     * Orders by score per vote, with unvoted mangas counted as 0 so there is no division by zero.
     * Ties go to the manga with more votes.
     */
    static final String RATING = "CASE WHEN MANGAS.VOTOS = 0 THEN 0 ELSE MANGAS.PUNTUACION / MANGAS.VOTOS END DESC, MANGAS.VOTOS DESC";
    /**
     * Gives the highest chapter number of one mangadata row, skipping ESTADO 'B' chapters, or 0
     * when there is none. String.format fills %s with a column name or "?"; with "?" the caller
     * must bind one more parameter.
     */
    static final String LAST = "(SELECT COALESCE(MAX(C.CAPITULO), 0) FROM CAPITULOS C WHERE C.MANGADATAID = %s AND C.ESTADO <> 'B')";

    /** The common manga row: TITULIN and TITULO, all genre flags, licence keys (JSON null when none). */
    static String mrow(String extra) {
        // ULTIMOCAP works like LAST but over every source of the manga. extra is pasted before
        // FROM, so an added column must start with ", ". "WHERE 1 = 1" lets every caller append
        // conditions that begin with " AND ".
        return "SELECT MANGAS.ID, MANGAS.TITULO AS TITULIN, MANGAS.TITULO, MANGAS.IMG, MANGAS.VOTOS, MANGAS.PUNTUACION,"
                + " MANGAS.LECTURAS, MANGAS.FECHA, MANGAS.AUTOR, MANGAS.NOMBREAUTOR, MANGAS.CABECERA1, MANGAS.CABECERA2,"
                + " MANGAS.IDIOMA, MANGAS.LICENCIADOR, MANGAS.LICENCIAWEB, (SELECT COALESCE(MAX(C.CAPITULO), 0) FROM CAPITULOS C"
                + " JOIN MANGADATA D ON D.ID = C.MANGADATAID WHERE D.MANGAID = MANGAS.ID AND C.ESTADO <> 'B') AS ULTIMOCAP, "
                + GENRES.replace(",", ", ") + extra + " FROM MANGAS WHERE 1 = 1";
    }

    /**
     * a holds the bound values in the same order as their "?" in the SQL. Each case appends a
     * placeholder and its value together, and the order in which they are appended must match the
     * text.
     */
    static Object handle(String name, Backend.Req r, Connection c) throws SQLException {
        List<Object> a = new ArrayList<>();
        switch (name) {
            case "app_top100visitas_frag.php":
                return top(r, c, "", "MANGAS.LECTURAS DESC");
            case "app_top100rated_frag.php":
                return top(r, c, "", RATING);
            case "app_top100adult_frag.php":
                return top(r, c, " AND " + ADULT, "MANGAS.LECTURAS DESC");
            case "app_search_frag.php": {
                // filters binds its values first, so the fuente value is added after them,
                // matching its placeholder after where.
                String where = filters(r, a);
                // r.i gives -1 when fuente is missing or not a number, so fuente 0 still filters.
                if (r.i("fuente", -1) > -1) {
                    where += " AND EXISTS (SELECT 1 FROM MANGADATA D WHERE D.MANGAID = MANGAS.ID AND D.FUENTE = ?)";
                    a.add(r.i("fuente", -1));
                }
                // orderby is the position in the app's order_mangas_by: 0 title, 1 rating, 2 views, 3 latest update
                String[] orders = {"MANGAS.TITULO", RATING, "MANGAS.LECTURAS DESC", "MANGAS.FECHA DESC"};
                // An orderby outside 0 to 3 falls back to title order. MANGAS.ID breaks ties, so
                // paging with from/to does not repeat or skip rows.
                int o = r.i("orderby", 0);
                return more(page(r, c, mrow("") + where + " ORDER BY " + orders[o >= 0 && o < 4 ? o : 0] + ", MANGAS.ID", a));
            }
            case "app_getSimilares.php": {
                // The app sends an SQL fragment over MANGAS' genre columns, e.g. " AND MANGAS.ID != 7 AND ACTION = 1 ".
                String where = r.s("where");
                if (where.contains(";") || where.contains("--")) return new JsonArray();
                String sql = mrow("") + where + language(r, a);
                return more(page(r, c, sql + " ORDER BY MANGAS.LECTURAS DESC, MANGAS.ID", a));
            }
            case "app_getFavoritosUser_frag2.php": {
                // user_id is bound after the filter values because its placeholder comes last. The
                // result skips more, so an empty favourites list is sent as [] rather than a 404.
                String where = filters(r, a) + " AND MANGAS.ID IN (SELECT MANGAID FROM FAVORITOS WHERE USER_ID = ?)";
                a.add(r.i("user_id", -1));
                return page(r, c, mrow("") + where + " ORDER BY MANGAS.TITULO, MANGAS.ID", a);
            }
            case "app_getFavoritos.php": {
                // The IN list starts with -1, so it is never empty and gives no rows when no valid
                // id is sent. Parts that are not all digits are skipped. For example, "3@x@7"
                // builds "-1, ?, ?" with 3 and 7 bound.
                StringBuilder in = new StringBuilder("-1");
                for (String id : r.s("mangas").split("@")) {
                    if (id.trim().matches("\\d+")) {
                        in.append(", ?");
                        a.add(Integer.parseInt(id.trim()));
                    }
                }
                return Backend.rows(c, mrow("") + " AND MANGAS.ID IN (" + in + ") ORDER BY MANGAS.TITULO", a.toArray());
            }
            case "app_getManga.php":
                return Backend.rows(c, mrow("") + " AND MANGAS.ID = ?", r.i("id", -1));
            case "app_getMangaFromMangaData.php":
                // The same id is bound twice: first for the WEB column placeholder, which comes
                // earlier in the SQL, then for the MANGAID condition.
                return Backend.rows(c, mrow(", (SELECT WEB FROM MANGADATA WHERE ID = ?) AS WEB")
                        + " AND MANGAS.ID = (SELECT MANGAID FROM MANGADATA WHERE ID = ?)", r.i("id", -1), r.i("id", -1));
            case "app_getSinopsis.php":
                return Backend.rows(c, "SELECT SINOPSIS FROM MANGAS WHERE ID = ?", r.i("mangaid", -1));
            case "app_getSourcesOfManga.php": {
                // user_id goes in before id because the NOTIFICACION subquery's placeholder comes
                // before D.MANGAID = ?. NOTIFICACION is 1 for a subscribed source and JSON null
                // otherwise.
                a.add(r.i("user_id", -1));
                a.add(r.i("id", -1));
                String sql = "SELECT D.ID, D.WEB, D.FUENTE, " + String.format(LAST, "D.ID") + " AS ULTIMOCAPITULO, F.SEGURA, D.IDIOMA,"
                        + " F.NAME, F.IMG, (SELECT 1 FROM SUSCRIPCIONES S WHERE S.MANGADATAID = D.ID AND S.USER_ID = ?) AS NOTIFICACION"
                        + " FROM MANGADATA D JOIN FUENTES F ON F.ID = D.FUENTE WHERE D.MANGAID = ?";
                if (r.i("idioma", -1) > -1) {
                    sql += " AND D.IDIOMA = ?";
                    a.add(r.i("idioma", -1));
                }
                JsonArray out = Backend.rows(c, sql + " ORDER BY D.ID", a.toArray());
                for (JsonElement e : out) {
                    JsonObject o = e.getAsJsonObject();
                    // Rewrites the number as text through Backend.num, so 12.0 goes out as "12"
                    // and 12.5 as "12.5".
                    o.addProperty("ULTIMOCAPITULO", Backend.num(o.get("ULTIMOCAPITULO").getAsDouble()));
                }
                return out;
            }
            case "app_getCapitulos.php":
                // Unlike the chapter queries that use LAST, this list keeps ESTADO 'B' chapters,
                // and it returns TITULO under the name CAPTITULO.
                return Backend.rows(c, "SELECT ID, MANGADATAID, CAPITULO, TITULO AS CAPTITULO, WEB, ESTADO FROM CAPITULOS"
                        + " WHERE MANGADATAID = ? ORDER BY CAPITULO DESC, ID DESC", r.i("id", -1));
            case "app_getImages.php": {
                int id = r.i("id", -1);
                Object pages = Backend.one(c, "SELECT PAGES FROM CAPITULOS WHERE ID = ?", id);
                JsonArray out = new JsonArray();
                // A missing chapter, or a null PAGES, answers an empty array and does not count a
                // read.
                if (pages == null) return out;
                int total = ((Number) pages).intValue();
                // Builds one entry per page, numbered from 0, each holding the total. {base} is
                // left for Backend.handle to replace. For example, chapter 5 with PAGES 3 gives
                // pages/5/0.png through pages/5/2.png.
                for (int n = 0; n < total; n++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("URL", "{base}/pages/" + id + "/" + n + ".png");
                    o.addProperty("TOTAL", total);
                    out.add(o);
                }
                // Each request for a chapter's images adds one read (LECTURAS) to the manga that
                // owns the chapter.
                Backend.exec(c, "UPDATE MANGAS SET LECTURAS = LECTURAS + 1 WHERE ID = (SELECT D.MANGAID FROM MANGADATA D"
                        + " JOIN CAPITULOS C ON C.MANGADATAID = D.ID WHERE C.ID = ?)", id);
                return out;
            }
            case "app_GetLastChapter.php":
                return lastChapters(r, c);
            case "app_addMangaNotificacion.php": {
                int user = r.i("user_id", -1), md = r.i("mangadataid", -1);
                // Works as a toggle: an existing subscription is deleted and answers "0". A
                // missing user or source also answers "0", so "0" alone does not tell the two
                // apart.
                if (Backend.exec(c, "DELETE FROM SUSCRIPCIONES WHERE USER_ID = ? AND MANGADATAID = ?", user, md) > 0) return "0";
                if (Backend.one(c, "SELECT ID FROM USUARIOS WHERE ID = ?", user) == null
                        || Backend.one(c, "SELECT ID FROM MANGADATA WHERE ID = ?", md) == null) return "0";
                // The new subscription's ULTIMO is set to the current last chapter, so
                // lastChapters announces only later chapters. md is bound twice, once for the
                // column and once inside LAST.
                Backend.exec(c, "INSERT INTO SUSCRIPCIONES VALUES (?, ?, " + String.format(LAST, "?") + ")", user, md, md);
                return "1";
            }
            case "app_addFavoritosUser.php": {
                int user = r.i("user_id", -1), manga = r.i("mangaid", -1);
                if (Backend.one(c, "SELECT ID FROM USUARIOS WHERE ID = ?", user) == null
                        || Backend.one(c, "SELECT ID FROM MANGAS WHERE ID = ?", manga) == null) return "-1";
                // With MERGE on the key, adding the same favourite twice still leaves one row and
                // still answers "1".
                Backend.exec(c, "MERGE INTO FAVORITOS KEY (USER_ID, MANGAID) VALUES (?, ?)", user, manga);
                return "1";
            }
            case "app_delFavoritosUser.php":
                // Answers the number of deleted rows as text: "1" when the favourite existed, "0"
                // otherwise.
                return String.valueOf(Backend.exec(c, "DELETE FROM FAVORITOS WHERE USER_ID = ? AND MANGAID = ?",
                        r.i("user_id", -1), r.i("mangaid", -1)));
            case "app_vote.php": {
                int user = r.i("user_id", -1), manga = r.i("mangaid", -1);
                double puntos;
                try {
                    // An empty or non-numeric puntos answers "ERROR" before any lookup.
                    puntos = Double.parseDouble(r.s("puntos"));
                } catch (NumberFormatException e) {
                    return "ERROR";
                }
                if (Backend.one(c, "SELECT ID FROM USUARIOS WHERE ID = ?", user) == null
                        || Backend.one(c, "SELECT ID FROM MANGAS WHERE ID = ?", manga) == null) return "ERROR";
                // A user may vote once per manga. A second vote answers "REPETIDO" and leaves the
                // totals unchanged.
                if (Backend.one(c, "SELECT PUNTOS FROM VOTOS WHERE USER_ID = ? AND MANGAID = ?", user, manga) != null) return "REPETIDO";
                Backend.exec(c, "INSERT INTO VOTOS VALUES (?, ?, ?)", user, manga, puntos);
                // VOTOS stays the vote count and PUNTUACION the sum of points, the two values that
                // RATING divides.
                Backend.exec(c, "UPDATE MANGAS SET VOTOS = VOTOS + 1, PUNTUACION = PUNTUACION + ? WHERE ID = ?", puntos, manga);
                return "CORRECTO";
            }
            default:
                return null;
        }
    }

    /** Top-100 lists: from is an offset, to a count, never past the 100th row; none left answers 404. */
    private static JsonArray top(Backend.Req r, Connection c, String where, String order) throws SQLException {
        List<Object> a = new ArrayList<>();
        // language binds its idioma value before count and from are added, matching placeholder
        // order: its "?" comes before LIMIT ? OFFSET ?.
        String sql = mrow("") + where + language(r, a) + " ORDER BY " + order + ", MANGAS.ID LIMIT ? OFFSET ?";
        // count is cut so from + count never passes 100. For example, from 90 with to 20 gives 10
        // rows, and from 100 gives 0, which answers null. A negative from becomes 0.
        int from = Math.max(0, r.i("from", 0)), count = Math.min(Math.max(0, r.i("to", 20)), 100 - from);
        if (count <= 0) return null;
        a.add(count);
        a.add(from);
        return more(Backend.rows(c, sql, a.toArray()));
    }

    /**
     * An empty page of a list loaded page by page answers 404 (null): the app's loaders read only a
     * failed request as "no more" (an empty array would be asked for again at once). Favourites and
     * comments keep the empty array, which their loaders end on and the user's favourites need.
     */
    private static JsonArray more(JsonArray rows) {
        return rows.size() == 0 ? null : rows;
    }

    private static JsonArray page(Backend.Req r, Connection c, String sql, List<Object> a) throws SQLException {
        // to is the row count (LIMIT) and from the offset, both bound last to match the trailing
        // placeholders. Unlike top, there is no cap at 100.
        a.add(Math.max(0, r.i("to", 20)));
        a.add(Math.max(0, r.i("from", 0)));
        return Backend.rows(c, sql + " LIMIT ? OFFSET ?", a.toArray());
    }

    /** idioma (when > -1): the manga has a source in that language. */
    private static String language(Backend.Req r, List<Object> a) {
        int idioma = r.i("idioma", -1);
        if (idioma < 0) return "";
        a.add(idioma);
        return " AND EXISTS (SELECT 1 FROM MANGADATA D WHERE D.MANGAID = MANGAS.ID AND D.IDIOMA = ?)";
    }

    /** titulo ("*" = not starting with a letter, one letter = prefix, else contains), autor, genero/nogenero ("A@B"), idioma. */
    private static String filters(Backend.Req r, List<Object> a) {
        StringBuilder w = new StringBuilder();
        // Both sides are upper-cased, so matching ignores case. For example, "n" becomes the
        // prefix pattern "N%" and "naru" becomes "%NARU%".
        String t = r.s("titulo").trim().toUpperCase();
        if (t.equals("*")) {
            // "*" matches titles whose first character is not an ASCII letter, and it binds no
            // value.
            w.append(" AND NOT REGEXP_LIKE(MANGAS.TITULO, '^[A-Za-z]')");
        } else if (!t.isEmpty()) {
            w.append(" AND UPPER(MANGAS.TITULO) LIKE ?");
            a.add(t.length() == 1 ? t + "%" : "%" + t + "%");
        }
        if (!r.s("autor").trim().isEmpty()) {
            w.append(" AND UPPER(MANGAS.NOMBREAUTOR) LIKE ?");
            a.add("%" + r.s("autor").trim().toUpperCase() + "%");
        }
        // Only names found in GENRE_SET reach the SQL; unknown names and the empty part left by a
        // missing parameter are dropped. For example, "action@foo" adds only " AND MANGAS.ACTION =
        // 1".
        for (String g : r.s("genero").toUpperCase().split("@")) if (GENRE_SET.contains(g.trim())) w.append(" AND MANGAS.").append(g.trim()).append(" = 1");
        for (String g : r.s("nogenero").toUpperCase().split("@")) if (GENRE_SET.contains(g.trim())) w.append(" AND MANGAS.").append(g.trim()).append(" = 0");
        // language goes last, so its idioma value follows the titulo and autor values in a.
        return w.append(language(r, a)).toString();
    }

    /**
     * With ids (comma list of mangadata ids): one row per id in that order with the last chapter.
     * With user_id: the chapters newer than the last one announced for each subscription, which
     * are then marked as announced.
     */
    private static JsonArray lastChapters(Backend.Req r, Connection c) throws SQLException {
        JsonArray out = new JsonArray();
        String chapter = "SELECT C.ID, C.CAPITULO, F.SEGURA, F.NAME AS SOURCENAME, M.TITULO, D.ID AS MANGADATAID, F.ID AS SOURCEID FROM CAPITULOS C"
                + " JOIN MANGADATA D ON D.ID = C.MANGADATAID JOIN FUENTES F ON F.ID = D.FUENTE JOIN MANGAS M ON M.ID = D.MANGAID"
                + " WHERE C.MANGADATAID = ? AND C.ESTADO <> 'B' ORDER BY C.CAPITULO DESC LIMIT 1";
        // When ids is given, it takes precedence and user_id is ignored.
        if (!r.s("ids").isEmpty()) {
            for (String id : r.s("ids").split(",")) {
                // An id that is not all digits is queried as -1. An id with no chapter found still
                // gets a row with CAPITULO 0, ID -1 and SEGURA empty, so each answer row stays in
                // the position of its id.
                JsonArray one = Backend.rows(c, chapter, id.trim().matches("\\d+") ? Integer.parseInt(id.trim()) : -1);
                JsonObject o = new JsonObject();
                o.addProperty("CAPITULO", one.size() > 0 ? one.get(0).getAsJsonObject().get("CAPITULO").getAsDouble() : 0);
                o.addProperty("ID", one.size() > 0 ? one.get(0).getAsJsonObject().get("ID").getAsInt() : -1);
                o.addProperty("SEGURA", one.size() > 0 ? one.get(0).getAsJsonObject().get("SEGURA").getAsString() : "");
                out.add(o);
            }
            return out;
        }
        int user = r.i("user_id", -1);
        for (JsonElement s : Backend.rows(c, "SELECT MANGADATAID, ULTIMO FROM SUSCRIPCIONES WHERE USER_ID = ? ORDER BY MANGADATAID", user)) {
            int md = s.getAsJsonObject().get("MANGADATAID").getAsInt();
            JsonArray one = Backend.rows(c, chapter, md);
            // A subscription whose source has no chapter outside ESTADO 'B' is skipped.
            if (one.size() == 0) continue;
            JsonObject o = one.get(0).getAsJsonObject();
            double cap = o.get("CAPITULO").getAsDouble();
            // Only a chapter newer than ULTIMO is reported, and ULTIMO is then raised to it, so
            // the same chapter is not reported twice. For example, with ULTIMO 12 and a newest
            // chapter of 13.5, "13.5" is sent once.
            if (cap <= s.getAsJsonObject().get("ULTIMO").getAsDouble()) continue;
            o.addProperty("CAPITULO", Backend.num(cap));
            out.add(o);
            Backend.exec(c, "UPDATE SUSCRIPCIONES SET ULTIMO = ? WHERE USER_ID = ? AND MANGADATAID = ?", cap, user, md);
        }
        return out;
    }

    /** pages/<chapterId>/<n>.png: one of eight solid colours, so neighbouring pages differ. */
    static byte[] pageImage(String name, Connection c) throws Exception {
        String[] parts = name.split("/");
        // Accepts only pages/<digits>/<digits>.png; any other form answers 404.
        if (parts.length != 3 || !parts[1].matches("\\d+") || !parts[2].matches("\\d+\\.png")) return null;
        int id = Integer.parseInt(parts[1]), n = Integer.parseInt(parts[2].substring(0, parts[2].length() - 4));
        Object pages = Backend.one(c, "SELECT PAGES FROM CAPITULOS WHERE ID = ?", id);
        // A missing chapter, or a page number at or past PAGES, answers 404.
        if (pages == null || n >= ((Number) pages).intValue()) return null;
        // (id + n) % 8 picks p0.png to p7.png, so consecutive pages of one chapter differ. For
        // example, chapter 5 page 0 gives p5 and page 3 gives p0. A missing file gives null, which
        // answers 404.
        return Backend.resource("p" + (id + n) % 8 + ".png");
    }
}
