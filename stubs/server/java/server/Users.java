/*
 * Stands in for the app's backend: users (login, register, profile), comments and likes, news,
 * news headers, the RSS feed and the forum login page. See Backend.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class Users {
    static final String AVATAR_URL = "CASE WHEN U.AVATAR = '' THEN '' ELSE '{base}/' || U.AVATAR END";
    static final String LOGIN_ROW = "SELECT U.ID AS \"user_id\", U.EMAIL AS \"user_email\", U.VER_EMAIL AS \"user_allow_viewemail\","
            + " U.TIPO AS \"user_type\", U.USERNAME AS \"username\", CASE WHEN U.AVATAR = '' THEN '' ELSE"
            + " '<img src=\"./' || U.AVATAR || '\" alt=\"\" />' END AS \"user_avatar\", U.CUMPLE AS \"user_birthday\""
            + " FROM USUARIOS U WHERE U.ID = ?";

    static Object handle(String name, Backend.Req r, Connection c) throws SQLException {
        switch (name) {
            case "app_userCountry.php":
                return Backend.one(c, "SELECT TEXTO FROM TEXTOS WHERE NOMBRE = 'country'");
            case "app_login_new.php": {
                JsonArray u = Backend.rows(c, "SELECT ID, PASSWORD, ACTIVO FROM USUARIOS WHERE UPPER(USERNAME) = UPPER(?)", r.s("username"));
                if (u.size() == 0) return "Wrong Username";
                JsonObject o = u.get(0).getAsJsonObject();
                if (!o.get("PASSWORD").getAsString().equals(r.s("password"))) return "Wrong Password";
                if (o.get("ACTIVO").getAsInt() != 1) return "Account not activated";
                return Backend.rows(c, LOGIN_ROW, o.get("ID").getAsInt());
            }
            case "app_register_new.php": {
                String user = r.s("username").trim(), email = r.s("email").trim();
                if (user.isEmpty() || r.s("password").isEmpty()) return "ERROR";
                if (Backend.one(c, "SELECT ID FROM USUARIOS WHERE UPPER(USERNAME) = UPPER(?)", user) != null) return "USERNAME_TAKEN";
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                        || Backend.one(c, "SELECT ID FROM USUARIOS WHERE UPPER(EMAIL) = UPPER(?)", email) != null) return "EMAIL_INVALID";
                Backend.exec(c, "INSERT INTO USUARIOS (USERNAME, EMAIL, PASSWORD, AVATAR) VALUES (?, ?, ?, 'img/avatar.png')",
                        user, email, r.s("password"));
                return Backend.rows(c, LOGIN_ROW, Backend.one(c, "SELECT ID FROM USUARIOS WHERE USERNAME = ?", user));
            }
            case "app_user_info.php": {
                JsonArray u = Backend.rows(c, "SELECT U.ID AS \"user_id\", U.EMAIL AS \"user_email\", U.VER_EMAIL AS \"user_allow_viewemail\","
                        + " U.REPUTACION AS \"reputation\", U.TIPO AS \"user_type\", U.USERNAME AS \"username\", U.PASSWORD AS \"user_password\","
                        + AVATAR_URL + " AS \"user_avatar\", U.FIRMA AS \"user_sig\", U.CUMPLE AS \"user_birthday\" FROM USUARIOS U WHERE U.ID = ?",
                        r.i("user_id", -1));
                return u.size() == 0 ? "NO_USER" : u;
            }
            case "app_getComentarios.php":
                return comments(r, c);
            case "app_getLikes.php":
                return Backend.rows(c, "SELECT " + AVATAR_URL + " AS \"user_avatar\", U.ID AS USER_ID, U.USERNAME AS \"username\""
                        + " FROM LIKES L JOIN USUARIOS U ON U.ID = L.USER_ID WHERE L.COMENTARIO_ID = ? AND L.VALOR = 'like' ORDER BY U.USERNAME",
                        r.i("comentario_id", -1));
            case "app_comment.php": {
                // Replies come with mangaid -1 (or none) and take the parent's manga.
                int user = r.i("usuario", -1), origen = r.i("idorigen", -1), manga = r.i("mangaid", -1);
                String text = r.s("comentario").trim();
                if (text.isEmpty() || Backend.one(c, "SELECT ID FROM USUARIOS WHERE ID = ?", user) == null) return "ERROR";
                if (origen != -1) {
                    Object parent = Backend.one(c, "SELECT MANGAID FROM COMENTARIOS WHERE ID = ?", origen);
                    if (parent == null) return "ERROR";
                    manga = ((Number) parent).intValue();
                } else if (Backend.one(c, "SELECT ID FROM MANGAS WHERE ID = ?", manga) == null) {
                    return "ERROR";
                }
                if (Backend.one(c, "SELECT ID FROM COMENTARIOS WHERE USER_ID = ? AND MANGAID = ? AND ID_ORIGEN = ? AND COMENTARIO = ?",
                        user, manga, origen, text) != null) return "REPETIDO";
                Backend.exec(c, "INSERT INTO COMENTARIOS (USER_ID, MANGAID, ID_ORIGEN, COMENTARIO) VALUES (?, ?, ?, ?)", user, manga, origen, text);
                return "CORRECTO";
            }
            case "app_like.php": {
                // An empty answer means counted; any text means not counted.
                int user = r.i("usuario", -1), comment = r.i("id_comentario", -1);
                String value = r.s("like_value");
                if (!value.equals("like") && !value.equals("dislike")) return "ERROR";
                if (Backend.one(c, "SELECT ID FROM USUARIOS WHERE ID = ?", user) == null
                        || Backend.one(c, "SELECT ID FROM COMENTARIOS WHERE ID = ?", comment) == null) return "ERROR";
                if (Backend.one(c, "SELECT VALOR FROM LIKES WHERE COMENTARIO_ID = ? AND USER_ID = ?", comment, user) != null) return "REPETIDO";
                Backend.exec(c, "INSERT INTO LIKES VALUES (?, ?, ?)", comment, user, value);
                return "";
            }
            case "app_noticias.php": {
                JsonArray out = Backend.rows(c, "SELECT * FROM (SELECT -1 AS CAPITULOID, -1.0 AS CAPITULO, N.TITULO, N.SUBTITULO, N.IMAGEN,"
                        + " N.FECHA, N.LINK, '' AS NOMBREFUENTE, '' AS SEGURA, -1 AS MANGAID, -1 AS MANGADATAID, -1 AS SOURCEID FROM NOTICIAS N"
                        + " UNION ALL SELECT C.ID, C.CAPITULO, M.TITULO, C.TITULO, M.IMG, C.FECHA, C.WEB, F.NAME, F.SEGURA, M.ID, D.ID, F.ID"
                        + " FROM CAPITULOS C JOIN MANGADATA D ON D.ID = C.MANGADATAID JOIN MANGAS M ON M.ID = D.MANGAID"
                        + " JOIN FUENTES F ON F.ID = D.FUENTE WHERE C.ESTADO <> 'B') ORDER BY FECHA DESC, CAPITULOID LIMIT ?",
                        Math.max(0, r.i("to", 20)));
                for (JsonElement e : out) {
                    JsonObject o = e.getAsJsonObject();
                    o.addProperty("CAPITULO", o.get("CAPITULOID").getAsInt() > -1 ? Backend.num(o.get("CAPITULO").getAsDouble()) : "");
                }
                return out;
            }
            case "app_openforum_loged.php": {
                // Forum single sign-on page (opened in a browser): checks the credentials, no outside redirect.
                Object ok = Backend.one(c, "SELECT ID FROM USUARIOS WHERE UPPER(USERNAME) = UPPER(?) AND PASSWORD = ?", r.s("username"), r.s("password"));
                return "<html><body><h1>Forum</h1><p>" + (ok != null ? "Logged in" : "Login failed") + "</p></body></html>";
            }
            default:
                return null;
        }
    }

    /**
     * Comments: mangaid, user_id (author), id_padre ("-1" = top level, "" = any) and comentario_id
     * filter when not empty; from is an offset, to a count; solocantidad=true answers the count as text.
     */
    private static Object comments(Backend.Req r, Connection c) throws SQLException {
        StringBuilder w = new StringBuilder(" WHERE 1 = 1");
        List<Object> a = new ArrayList<>();
        String[][] keys = {{"mangaid", "C.MANGAID"}, {"user_id", "C.USER_ID"}, {"id_padre", "C.ID_ORIGEN"}, {"comentario_id", "C.ID"}};
        for (String[] k : keys) {
            if (!r.s(k[0]).trim().isEmpty()) {
                w.append(" AND ").append(k[1]).append(" = ?");
                a.add(r.i(k[0], Integer.MIN_VALUE));
            }
        }
        if ("true".equals(r.s("solocantidad"))) {
            return String.valueOf(Backend.one(c, "SELECT COUNT(*) FROM COMENTARIOS C" + w, a.toArray()));
        }
        a.add(Math.max(0, r.i("to", 20)));
        a.add(Math.max(0, r.i("from", 0)));
        String order = "-1".equals(r.s("id_padre").trim()) ? "C.FECHA DESC, C.ID DESC" : "C.FECHA, C.ID";
        return Backend.rows(c, "SELECT U.USERNAME AS \"username\", C.COMENTARIO, C.USER_ID AS \"user_id\", " + AVATAR_URL
                + " AS \"user_avatar\", C.FECHA, (SELECT COUNT(*) FROM LIKES L WHERE L.COMENTARIO_ID = C.ID AND L.VALOR = 'like') AS LIKES,"
                + " (SELECT COUNT(*) FROM LIKES L WHERE L.COMENTARIO_ID = C.ID AND L.VALOR = 'dislike') AS DISLIKES,"
                + " (SELECT COUNT(*) FROM COMENTARIOS S WHERE S.ID_ORIGEN = C.ID) AS SUBCOMMENTS, C.ID, C.ID_ORIGEN, M.TITULO, C.MANGAID"
                + " FROM COMENTARIOS C JOIN USUARIOS U ON U.ID = C.USER_ID LEFT JOIN MANGAS M ON M.ID = C.MANGAID" + w
                + " ORDER BY " + order + " LIMIT ? OFFSET ?", a.toArray());
    }

    /** Destacados/destacados_mangaotaku[_tablet].txt: blocks of title, subtitle, image, link separated by "@@". */
    static String headers(Connection c) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : Backend.rows(c, "SELECT TITULO, SUBTITULO, IMAGEN, LINK FROM CABECERAS ORDER BY ID")) {
            JsonObject o = e.getAsJsonObject();
            if (sb.length() > 0) sb.append("\n@@\n");
            sb.append(o.get("TITULO").getAsString()).append('\n').append(o.get("SUBTITULO").getAsString()).append('\n')
                    .append(o.get("IMAGEN").getAsString()).append('\n').append(o.get("LINK").getAsString());
        }
        return sb.toString();
    }

    /** RSS 2.0 feed; item titles are "<yyyymmdd>-<lang>". */
    static String rss(Connection c) throws SQLException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>News</title><link>{base}/news/</link><description>Reader news</description>\n");
        for (JsonElement e : Backend.rows(c, "SELECT FECHA, IDIOMA, LINK FROM RSS ORDER BY FECHA DESC, ID")) {
            JsonObject o = e.getAsJsonObject();
            String link = o.get("LINK").getAsString().replace("&", "&amp;").replace("<", "&lt;");
            sb.append("<item><title>").append(o.get("FECHA").getAsString()).append('-').append(o.get("IDIOMA").getAsString())
                    .append("</title><link>").append(link).append("</link><guid>").append(link).append("</guid></item>\n");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** news/<id>: a plain page for a news item (shown in the app's WebView or a browser). */
    static String newsPage(String id, Connection c) throws SQLException {
        JsonArray n = Backend.rows(c, "SELECT TITULO, TEXTO FROM NOTICIAS WHERE ID = ?", id.matches("\\d+") ? Integer.parseInt(id) : -1);
        if (n.size() == 0) return null;
        JsonObject o = n.get(0).getAsJsonObject();
        return "<html><body><div id=\"masthead\"></div><h1 class=\"entry-title\">" + o.get("TITULO").getAsString().replace("<", "&lt;")
                + "</h1><p>" + o.get("TEXTO").getAsString().replace("<", "&lt;") + "</p><div id=\"colophon\"></div></body></html>";
    }
}
