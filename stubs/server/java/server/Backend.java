/*
 * Stands in for the app's web backend (the PHP endpoints and text files under Sistema.source, the
 * files under Sistema.web, the cover/page/avatar images and the RSS news feed). Test-scope only.
 * HTTP on 127.0.0.1 (JDK HttpServer), data in an in-memory H2 database built per start from
 * /server/schema.sql and /server/seed.sql on the class path.
 *
 * URL layout: <base>/datasource/app_*.php and text files, <base>/<file>.txt, <base>/feed/ (RSS),
 * <base>/img/<file>.png, <base>/pages/<chapterId>/<n>.png, <base>/news/<id>, <base>/web/... (HTML).
 * A doubled "/" is the same path. Repeated form keys take the last value.
 *
 * Seed user: username "tester", password "secret123" (user_id 1).
 * Tests change data with SQL through db(); plain text files live in table TEXTOS (NOMBRE, TEXTO),
 * e.g. UPDATE TEXTOS SET TEXTO='Aviso@@Servidor en pausa' WHERE NOMBRE='mantenimiento.txt'.
 * Stored strings may hold {base}, replaced by http://host:port in every answer.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {
    /** Requests answered so far per endpoint name (e.g. "app_search_frag.php"), for tests that count page loads. */
    public static final Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService pool;
    private static String jdbc;
    private static int starts;

    /** Starts on 127.0.0.1 (port 0 = a free port) with fresh data; returns http://127.0.0.1:PORT. */
    public static synchronized String start(int port) throws Exception {
        stop();
        jdbc = "jdbc:h2:mem:backend" + (++starts) + "_" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/server/schema.sql'");
            s.execute("RUNSCRIPT FROM 'classpath:/server/seed.sql'");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Backend::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    /** A new connection to the running server's database (the caller closes it). */
    public static Connection db() throws SQLException {
        return DriverManager.getConnection(jdbc, "sa", "");
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
        Thread.currentThread().join();
    }

    /** Request parameters (query string and form body, last value wins) and the server's own base URL. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        String base;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k, int def) {
            try {
                return (int) Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            // The raw target: a path starting with "//" would otherwise be read as an authority.
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            parse(q < 0 ? null : raw.substring(q + 1), r.p);
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), r.p);
            }
            String path = URLDecoder.decode((q < 0 ? raw : raw.substring(0, q)).replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
            String name = path.startsWith("/datasource/") ? path.substring(12) : path.substring(1);
            hits.merge(name, 1, Integer::sum);
            Object out;
            try (Connection c = db()) {
                out = route(name, r, c);
            }
            if (out == null) {
                send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) out);
            } else {
                String text = out.toString().replace("{base}", r.base);
                String type = out instanceof JsonElement ? "application/json" : text.startsWith("<?xml")
                        ? "application/rss+xml" : text.startsWith("<html") ? "text/html" : "text/plain";
                send(ex, 200, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static Object route(String name, Req r, Connection c) throws Exception {
        if (name.endsWith(".php")) {
            Object out = Mangas.handle(name, r, c);
            return out != null ? out : Users.handle(name, r, c);
        }
        if (name.equals("feed") || name.equals("feed/")) return Users.rss(c);
        if (name.startsWith("img/") && name.indexOf('/', 4) < 0) return resource(name.substring(4));
        if (name.startsWith("pages/")) return Mangas.pageImage(name, c);
        if (name.startsWith("news/")) return Users.newsPage(name.substring(5), c);
        if (name.startsWith("web/")) return "<html><body><h1>" + name.substring(4).replace("<", "&lt;") + "</h1></body></html>";
        if (name.equals("sources.txt")) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : rows(c, "SELECT ID, NAME, IDIOMA FROM FUENTES ORDER BY ID")) {
                JsonObject o = e.getAsJsonObject();
                if (sb.length() > 0) sb.append('\n');
                sb.append(o.get("ID").getAsInt()).append('@').append(o.get("NAME").getAsString()).append('@').append(o.get("IDIOMA").getAsInt());
            }
            return sb.toString();
        }
        if (name.startsWith("Destacados/destacados_mangaotaku")) return Users.headers(c);
        JsonArray t = rows(c, "SELECT TEXTO FROM TEXTOS WHERE NOMBRE = ?", name);
        return t.size() == 0 ? null : t.get(0).getAsJsonObject().get("TEXTO").getAsString();
    }

    static byte[] resource(String file) throws Exception {
        try (InputStream in = Backend.class.getResourceAsStream("/server/" + file)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        ex.close();
    }

    // ---- small JDBC helpers: every value is a parameter ----

    static JsonArray rows(Connection c, String sql, Object... args) throws SQLException {
        JsonArray out = new JsonArray();
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (rs.next()) {
                JsonObject o = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    JsonElement e;
                    if (v == null) e = JsonNull.INSTANCE;
                    else if (v instanceof Number) e = new JsonPrimitive((Number) v);
                    else if (v instanceof java.util.Date) e = new JsonPrimitive(f.format((java.util.Date) v));
                    else if (v instanceof java.time.LocalDateTime) e = new JsonPrimitive(f.format(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v)));
                    else e = new JsonPrimitive(v.toString());
                    o.add(md.getColumnLabel(i), e);
                }
                out.add(o);
            }
        }
        return out;
    }

    static int exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** First column of the first row, or null. */
    static Object one(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** A chapter number as text: 12.0 gives "12", 12.5 gives "12.5". */
    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
