/*
 * Runs the account features end to end against the backend that Host.server() starts, checking
 * both the screens and the backend database through server.Backend.db(). main() launches the app
 * and follows the splash to the main screen. login, profile, openManga, comments and send click
 * through screens as a user would, and restart builds a second Application on the same files. For
 * failure cases, Sistema.source is pointed at a small loopback HttpServer from answering or
 * closeWhilePosting and restored in finally. Tests that change backend rows put them back in
 * finally, and the saved session file is deleted after every test.
 */
package com.dalmevan.manga_reader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.Sistema;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, remember me, profile, comments, likes and online favourites, run as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Only makes sure the backend is up; the address is not used here.
        Host.server();
    }

    /** A remembered user must not reach the next test's start-up. */
    @After
    public void forget() {
        // Deleting tmp_usr under Sistema.BD_PATH drops the saved session. File.delete just returns
        // false when the file is missing.
        new File(Sistema.BD_PATH + "tmp_usr").delete();
    }

    // ---------------------------------------------------------------- helpers

    private static FragmentActivity main() throws Exception {
        // Drains the shadow application's queue of started activities, so started() later sees
        // only intents from this test.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Launches the launcher, then waits at most 15 s until Host.next gives the screen the
        // splash starts.
        Host.launch();
        final FragmentActivity[] main = new FragmentActivity[1];
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception { return (main[0] = (FragmentActivity) Host.next()) != null; }
        });
        Host.idle(300);
        return main[0];
    }

    /** A restart: a new Application on the same device files runs its start-up. */
    private static void restart() {
        // Application.attach cannot be called directly, so ReflectionHelpers calls it with the
        // running application's base context before onCreate. The new instance then runs its
        // start-up on the same files, as after a process restart.
        Application fresh = new Application();
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, fresh, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        fresh.onCreate();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity a, Class<T> type) {
        // Returns the first added fragment of the type in the support manager's list, or null.
        // Fragments still listed but no longer added are skipped.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return (T) f;
        return null;
    }

    /** Runs the main looper with the clock moving, so delayed posts and animations go on. */
    private static void advance(long ms) {
        // Moves the clock in 50 ms steps and calls Host.idle(0) after each. For example, 120 ms
        // gives three steps (t = 0, 50, 100), and any value below 50 still gives one.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Host.idle(0);
        }
    }

    private static void until(Callable<Boolean> c) throws Exception {
        // Every wait in this class is capped at 15 s. A timeout fails this assertion rather than a
        // later null dereference.
        assertTrue(Host.idleUntil(15000, c));
    }

    private static View view(Fragment f, int id) { return f.getView().findViewById(id); }
    private static String text(Fragment f, int id) { return ((TextView) view(f, id)).getText().toString(); }
    private static void type(Fragment f, int id, String s) { ((EditText) view(f, id)).setText(s); }
    /**
     * String.valueOf turns a missing error into the text null, so a comparison with an expected
     * message fails instead of throwing.
     */
    private static String error(Fragment f, int id) { return String.valueOf(((EditText) view(f, id)).getError()); }

    /** Pops started activities until one whose component or data holds the text. */
    private static Intent started(final String part) throws Exception {
        // The array lets the Callable pass the matching intent out.
        final Intent[] found = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                // Each poll pops every pending intent, and those that do not match are dropped for
                // good. The match text is the component plus the data string, so either a class
                // name or part of a URL matches.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                    if ((i.getComponent() + " " + i.getDataString()).contains(part)) { found[0] = i; return true; }
                return false;
            }
        });
        return found[0];
    }

    private static String alert() throws Exception {
        // The app shows its messages by starting iuDialogAlert with the text in the mensaje extra.
        return String.valueOf(started("iuDialogAlert").getCharSequenceExtra("mensaje"));
    }

    private static com.iuMenuLogin openLogin(FragmentActivity main) {
        main.findViewById(R.id.btn_loggin).performClick();
        Host.idle(300);
        return find(main, com.iuMenuLogin.class);
    }

    /**
     * Fills the form, sets remember me and sends. The wait ends either when the login fragment is
     * gone (accepted) or when the password field gets an error, so callers check which one
     * happened.
     */
    private static com.iuMenuLogin login(FragmentActivity main, String user, String pass, boolean remember) throws Exception {
        final com.iuMenuLogin login = openLogin(main);
        type(login, R.id.input_username, user);
        type(login, R.id.input_password, pass);
        ((android.widget.CheckBox) view(login, R.id.chk_rememberme)).setChecked(remember);
        view(login, R.id.btn_login).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() { return !login.isAdded() || ((EditText) view(login, R.id.input_password)).getError() != null; }
        });
        return login;
    }

    private static frgUsuario profile(final FragmentActivity main) throws Exception {
        main.findViewById(R.id.lySelectUser).performClick();
        // The profile's contents come from the backend; it counts as ready once its user block is
        // visible.
        advance(400);
        until(new Callable<Boolean>() {
            public Boolean call() { frgUsuario p = find(main, frgUsuario.class);
                return p != null && view(p, R.id.ly_frg_usuario_user).getVisibility() == View.VISIBLE; }
        });
        return find(main, frgUsuario.class);
    }

    /** Opens a manga's page as the app does: it becomes the current manga, then iuMenuManga starts. */
    private static FragmentActivity openManga(int id) throws Exception {
        // The manga is made current before iuMenuManga is started, in that order.
        Application.getInstance().setMangaActual(CoreManga.getMangaOnline(id, null));
        return (FragmentActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), iuMenuManga.class));
    }

    private static GridView list(Fragment f) { return (GridView) view(f, R.id.listComentarios); }

    private static frgComentarios_new comments(FragmentActivity page, final int atLeast) throws Exception {
        // Opens the comments tab and waits until the list has an adapter with at least atLeast
        // rows. With 0 it only waits for the adapter.
        page.findViewById(R.id.lbl_iumenumanga_comentarios).performClick();
        Host.idle(300);
        final frgComentarios_new c = find(page, frgComentarios_new.class);
        until(new Callable<Boolean>() {
            public Boolean call() { return list(c).getAdapter() != null && list(c).getAdapter().getCount() >= atLeast; }
        });
        return c;
    }

    private static CoreManga.Comentarios item(Fragment f, int pos) {
        return (CoreManga.Comentarios) list(f).getAdapter().getItem(pos);
    }

    /** Draws the dialog while the clock moves, until the add-comment panel is open or closed as asked. */
    private static void frames(DialogFragment d, boolean open) {
        View panel = view(d, R.id.lyAddComent);
        // At most 100 rounds of 50 ms plus a drawn frame. The loop runs while the panel is under
        // 222 dp tall when opening, or over 52 dp when closing. Math.max keeps a window of size
        // zero from making Bitmap.createBitmap throw.
        for (int i = 0; i < 100 && (open ? panel.getMeasuredHeight() < Sistema.FromDP2PX(222) : panel.getMeasuredHeight() > Sistema.FromDP2PX(52)); i++) {
            advance(50);
            View root = d.getDialog().getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
        // 600 ms more pass in every case, including when the 100 rounds ran out.
        advance(600);
    }

    /** Opens the add-comment panel, types and sends, as the two taps on its button do. */
    private static void send(DialogFragment d, String text) {
        // Starts from a settled closed panel. The first tap opens it, the text is typed once it is
        // fully open, and the second tap sends it.
        frames(d, false);
        view(d, R.id.btn_iumenucomentarios_new).performClick();
        frames(d, true);
        type(d, R.id.txt_frg_comentarios_comentario, text);
        view(d, R.id.btn_iumenucomentarios_new).performClick();
        frames(d, false);
    }

    /**
     * Binds args to the ? marks in order and reads column 1 of the first row, as a COUNT(*) query
     * always returns one row. Each call opens and closes its own backend connection.
     */
    static int count(String sql, Object... args) throws Exception {
        try (Connection c = server.Backend.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Uses the same binding as count, for statements that change rows.
     */
    static void sql(String sql, Object... args) throws Exception {
        try (Connection c = server.Backend.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** A server that answers every request with the same status and body, counting the requests. */
    private static HttpServer answering(final int status, final String body, final AtomicInteger hits) throws Exception {
        // Port 0 lets the system pick a free loopback port, which callers read with
        // getAddress().getPort(). hits is raised only after the body has been written.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] b = body.getBytes("UTF-8");
                x.sendResponseHeaders(status, b.length);
                try (OutputStream o = x.getResponseBody()) { o.write(b); }
                hits.incrementAndGet();
            }
        });
        s.start();
        return s;
    }

    /**
     * Sends a comment from the dialog and closes the dialog while the server holds the post, then lets the
     * server answer (stored, or already sent): nothing fails on the posting thread.
     */
    private static void closeWhilePosting(DialogFragment d, String text, final String answer) throws Exception {
        // gate holds every comment post inside the handler until it is released. posts counts
        // arrivals and done counts answers sent.
        final java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        final AtomicInteger posts = new AtomicInteger(), done = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/datasource/app_comment.php", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                posts.incrementAndGet();
                try { gate.await(); } catch (InterruptedException e) { return; }
                byte[] b = answer.getBytes("UTF-8");
                x.sendResponseHeaders(200, b.length);
                try (OutputStream o = x.getResponseBody()) { o.write(b); }
                done.incrementAndGet();
            }
        });
        // A cached thread pool runs the handlers, so one blocked on the gate does not stop the
        // server from taking further requests.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        final Throwable[] failed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception left uncaught on any thread is stored in failed. The previous handler is
        // put back in finally.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { failed[0] = e; }
        });
        String source = Sistema.source;
        try {
            frames(d, false);
            view(d, R.id.btn_iumenucomentarios_new).performClick();
            frames(d, true);
            type(d, R.id.txt_frg_comentarios_comentario, text);
            // Only the send goes to the slow server: source is switched after typing, just before
            // the second tap.
            Sistema.source = "http://127.0.0.1:" + slow.getAddress().getPort() + "/datasource/";
            view(d, R.id.btn_iumenucomentarios_new).performClick();
            advance(400);
            // Waits until the post has reached the handler, then dismisses the dialog while the
            // answer is held.
            until(new Callable<Boolean>() { public Boolean call() { return posts.get() == 1; } });
            d.dismiss();
            Host.idle(300);
            // Releasing the gate lets the answer arrive after the dialog is gone. The last idle
            // gives the app's reaction on the main looper time to run.
            gate.countDown();
            until(new Callable<Boolean>() { public Boolean call() { return done.get() == 1; } });
            Host.idle(500);
        } finally {
            Sistema.source = source;
            Thread.setDefaultUncaughtExceptionHandler(before);
            slow.stop(0);
        }
        // Checked after finally, so source, the exception handler and the server are restored even
        // when this fails.
        assertNull(failed[0]);
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void newAccountLogsOutLogsInAgainAndStaysAfterRestart() throws Exception {
        // The name takes the clock's nanoseconds modulo one million, for example reader482913, so
        // reruns seldom meet a leftover account. The account is deleted in finally.
        String name = "reader" + System.nanoTime() % 1000000;
        try {
            FragmentActivity main = main();
            com.iuMenuLogin login = openLogin(main);
            type(login, R.id.input_username, name);
            type(login, R.id.input_password, "pass1234");
            // The sign-up link carries the typed name into iuMenuRegister, as the next check
            // shows.
            view(login, R.id.link_signup).performClick();
            Host.idle(300);
            final iuMenuRegister register = find(main, iuMenuRegister.class);
            assertEquals(name, text(register, R.id.input_username));
            type(register, R.id.input_email, name + "@example.com");
            type(register, R.id.input_password_again, "pass1234");
            view(register, R.id.btn_login).performClick();
            until(new Callable<Boolean>() { public Boolean call() { return !register.isAdded(); } });
            // Exactly one backend row must match both the name and the password as typed.
            assertEquals(1, count("SELECT COUNT(*) FROM USUARIOS WHERE USERNAME = ? AND PASSWORD = 'pass1234'", name));
            // A successful registration also closes the login fragment and shows the user row in
            // the drawer.
            assertFalse(login.isAdded());
            assertEquals(View.VISIBLE, main.findViewById(R.id.lySelectUser).getVisibility());

            // Logging out from the profile clears the current user and brings back the login
            // button.
            view(profile(main), R.id.lbl_frg_usuario_logout).performClick();
            Host.idle(300);
            assertNull(Application.getInstance().getCurrentUser());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btn_loggin).getVisibility());

            // Remember me is on. A wrong password gives the Wrong Password error; the right
            // password then logs in, and the session is saved for the restart.
            final com.iuMenuLogin again = login(main, name, "wrong-pass", true);
            assertEquals("Wrong Password", error(again, R.id.input_password));
            type(again, R.id.input_password, "pass1234");
            view(again, R.id.btn_login).performClick();
            until(new Callable<Boolean>() { public Boolean call() { return !again.isAdded(); } });

            // After restart and a new launch, the remembered user is current without any login:
            // its nick matches, and the login button is gone.
            restart();
            FragmentActivity back = main();
            assertEquals(name, Application.getInstance().getCurrentUser().nick);
            assertEquals(View.VISIBLE, back.findViewById(R.id.lySelectUser).getVisibility());
            assertEquals(View.GONE, back.findViewById(R.id.btn_loggin).getVisibility());
        } finally {
            sql("DELETE FROM USUARIOS WHERE USERNAME = ?", name);
        }
    }

    @Test
    public void registerChecksTheFormAndShowsServerRefusals() throws Exception {
        String name = "fresh" + System.nanoTime() % 1000000;
        FragmentActivity main = main();
        com.iuMenuLogin login = openLogin(main);
        view(login, R.id.link_signup).performClick();
        Host.idle(300);
        final iuMenuRegister register = find(main, iuMenuRegister.class);
        // tester already exists in the backend, so once the local checks pass, the server refuses
        // the name.
        type(register, R.id.input_username, "tester");
        type(register, R.id.input_email, "someone@example.com");
        // The error is read straight after the click, so these two checks run before any request.
        // A password of three letters with surrounding spaces fails the six-character minimum.
        type(register, R.id.input_password, "  abc  ");
        view(register, R.id.btn_login).performClick();
        assertEquals("Minimum length of 6 characters", error(register, R.id.input_password));
        type(register, R.id.input_password, "secret99");
        type(register, R.id.input_password_again, "secret98");
        view(register, R.id.btn_login).performClick();
        assertEquals("Password didn't match", error(register, R.id.input_password_again));

        type(register, R.id.input_password_again, "secret99");
        view(register, R.id.btn_login).performClick();
        // The name check comes back from the server, so it is awaited.
        until(new Callable<Boolean>() { public Boolean call() { return ((EditText) view(register, R.id.input_username)).getError() != null; } });
        assertEquals("This name is in use", error(register, R.id.input_username));

        type(register, R.id.input_username, name);
        // A new name with an email the server refuses. Once the progress dialog closes, the email
        // field must show email_invalid, the form must stay open and no user row may exist.
        type(register, R.id.input_email, "not-an-address");
        view(register, R.id.btn_login).performClick();
        // Taken right after the click, the latest dialog is the progress dialog the wait needs to
        // see closed.
        final Dialog progress = ShadowDialog.getLatestDialog();
        until(new Callable<Boolean>() { public Boolean call() { return !progress.isShowing() && ((EditText) view(register, R.id.input_email)).getError() != null; } });
        assertEquals(register.getString(R.string.email_invalid), error(register, R.id.input_email));
        assertTrue(register.isAdded());
        assertEquals(0, count("SELECT COUNT(*) FROM USUARIOS WHERE USERNAME = ?", name));
    }

    @Test
    public void loginShowsFailuresTogglesTheMaskAndLinksToPasswordHelp() throws Exception {
        String sleeper = "sleeper" + System.nanoTime() % 1000000;
        try {
            FragmentActivity main = main();
            final com.iuMenuLogin login = openLogin(main);
            EditText pass = (EditText) view(login, R.id.input_password);
            assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
            // An ACTION_UP two pixels inside the right edge, at half height, toggles the mask. The
            // first touch removes the transformation and the second puts it back.
            pass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pass.getWidth() - 2, pass.getHeight() / 2f, 0));
            assertNull(pass.getTransformationMethod());
            pass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pass.getWidth() - 2, pass.getHeight() / 2f, 0));
            assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

            view(login, R.id.forgotpass).performClick();
            // Forgot password opens an ACTION_VIEW intent whose data holds mode=sendpassword.
            assertEquals(Intent.ACTION_VIEW, started("mode=sendpassword").getAction());

            type(login, R.id.input_username, "nobody-here");
            type(login, R.id.input_password, "whatever1");
            view(login, R.id.btn_login).performClick();
            // An unknown name gives the Wrong Username error on the username field.
            until(new Callable<Boolean>() { public Boolean call() { return ((EditText) view(login, R.id.input_username)).getError() != null; } });
            assertEquals("Wrong Username", error(login, R.id.input_username));

            // An inactive account (ACTIVO 0) with the right password: the alert must mention the
            // support address, the login form stays open and no user is set.
            sql("INSERT INTO USUARIOS (USERNAME, EMAIL, PASSWORD, ACTIVO) VALUES (?, ?, 'sleep1234', 0)", sleeper, sleeper + "@example.com");
            type(login, R.id.input_username, sleeper);
            type(login, R.id.input_password, "sleep1234");
            view(login, R.id.btn_login).performClick();
            assertTrue(alert().contains("support@example.com"));
            assertTrue(login.isAdded());
            assertNull(Application.getInstance().getCurrentUser());
        } finally {
            sql("DELETE FROM USUARIOS WHERE USERNAME = ?", sleeper);
        }
    }

    /** A login answer the app cannot read closes the progress dialog and says so. */
    @Test
    public void unreadableLoginAnswerClosesTheProgressDialog() throws Exception {
        FragmentActivity main = main();
        com.iuMenuLogin login = openLogin(main);
        type(login, R.id.input_username, "tester");
        type(login, R.id.input_password, "secret123");
        // source and country are both saved and restored around the fake server.
        String source = Sistema.source, country = Sistema.country;
        // An empty JSON array gives no user. The alert must start with Error Login, and afterwards
        // the progress dialog must be closed.
        HttpServer odd = answering(200, "[]", new AtomicInteger());
        try {
            Sistema.source = "http://127.0.0.1:" + odd.getAddress().getPort() + "/datasource/";
            view(login, R.id.btn_login).performClick();
            assertTrue(alert().startsWith("Error Login"));
        } finally {
            Sistema.source = source;
            Sistema.country = country;
            odd.stop(0);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.isAdded());
    }

    /** A login answer followed by a page footer from the host still logs the user in. */
    @Test
    public void loginAnswerWithAFooterLogsIn() throws Exception {
        final com.iuMenuLogin login = openLogin(main());
        type(login, R.id.input_username, "tester");
        type(login, R.id.input_password, "secret123");
        String source = Sistema.source, country = Sistema.country;
        // One valid user object followed by a newline and an HTML comment; the login must still
        // end with nick set to tester.
        HttpServer footer = answering(200, "[{\"user_id\":1,\"user_email\":\"tester@example.com\",\"user_allow_viewemail\":1,\"user_type\":\"0\","
                + "\"username\":\"tester\",\"user_avatar\":\"\",\"user_birthday\":\"1990-03-15\"}]\n<!-- served in 0.02 s -->", new AtomicInteger());
        try {
            Sistema.source = "http://127.0.0.1:" + footer.getAddress().getPort() + "/datasource/";
            view(login, R.id.btn_login).performClick();
            until(new Callable<Boolean>() { public Boolean call() { return !login.isAdded(); } });
        } finally {
            Sistema.source = source;
            Sistema.country = country;
            footer.stop(0);
        }
        assertEquals("tester", Application.getInstance().getCurrentUser().nick);
    }

    @Test
    public void profileShowsTheUserFavouritesCommentsAndOpensTheForum() throws Exception {
        // Gives tester a password that holds an ampersand, which the forum link below must keep
        // intact as a query parameter. finally sets the usual one back.
        sql("UPDATE USUARIOS SET PASSWORD = 'tide&moth9' WHERE USERNAME = 'tester'");
        try {
            profileOf(main());
        } finally {
            sql("UPDATE USUARIOS SET PASSWORD = 'secret123' WHERE USERNAME = 'tester'");
        }
    }

    private static void profileOf(FragmentActivity main) throws Exception {
        // Remember me is off, so tmp_usr is still written but must not contain the password.
        login(main, "tester", "tide&moth9", false);
        // not remembered: the saved session holds no password
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(Sistema.BD_PATH + "tmp_usr").toPath()), "UTF-8").contains("tide&moth9"));
        final frgUsuario p = profile(main);
        assertEquals("tester", text(p, R.id.lbl_frg_usuario_user));
        assertEquals(View.VISIBLE, view(p, R.id.lbl_frg_usuario_email).getVisibility());
        assertEquals("tester@example.com", text(p, R.id.lbl_frg_usuario_email));
        // The expected line uses the year of Sistema.nowDate(): the shown birthday carries the
        // current year, and the age is that year minus 1990.
        int year = Integer.parseInt(Sistema.nowDate().substring(0, 4));
        assertEquals("Born 15/03/" + year + " (" + (year - 1990) + " years old)", text(p, R.id.lbl_frg_usuario_personal));
        assertEquals("Reading every night.", text(p, R.id.lbl_frg_usuario_comentario));
        // Reputation, comment count and the profile text are values held by the backend for
        // tester.
        assertEquals("12", text(p, R.id.lbl_frg_usuario_user_reputation));
        assertEquals("2 comments", text(p, R.id.lbl_frg_usuario_comentarios));

        final RecyclerView favourites = (RecyclerView) view(p, R.id.listFavoritos);
        // Favourites load separately. Tapping the first starts iuMenuManga and makes Iron Verdict
        // the current manga.
        until(new Callable<Boolean>() { public Boolean call() { return favourites.getChildCount() > 0; } });
        favourites.getChildAt(0).performClick();
        started("iuMenuManga");
        assertEquals("Iron Verdict", Application.getInstance().getMangaActual().titulo);

        view(p, R.id.lbl_frg_usuario_edit).performClick();
        // The edit link opens the forum logged in. Its URL carries the password as a query
        // parameter, and fetching that URL must return a page saying Logged in.
        String forum = started("app_openforum_loged.php").getDataString();
        assertEquals("tide&moth9", android.net.Uri.parse(forum).getQueryParameter("password"));
        try (java.io.InputStream page = new java.net.URL(forum).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Logged in"));
        }

        // The user's own comments open in frgComentarios_new, newest first per the expected first
        // row, with no panel for adding.
        view(p, R.id.lbl_frg_usuario_comentarios).performClick();
        Host.idle(300);
        final frgComentarios_new mine = find(main, frgComentarios_new.class);
        until(new Callable<Boolean>() { public Boolean call() { return list(mine).getAdapter() != null && list(mine).getAdapter().getCount() >= 2; } });
        assertEquals("The ending of chapter two surprised me.", item(mine, 0).comentario);
        assertEquals(View.GONE, view(mine, R.id.lyAddComent).getVisibility());
        // leaving with the profile and the comments open: the screen is destroyed, its bound views detach
        main.finish();
        Host.idle(300);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void mangaCommentIsPostedOnceAndShown() throws Exception {
        try {
            login(main(), "tester", "secret123", false);
            FragmentActivity page = openManga(4);
            final frgComentarios_new c = comments(page, 0);
            assertEquals(View.VISIBLE, view(c, R.id.lyAddComent).getVisibility());
            final String text = "Night Garden keeps me guessing.";
            // The first send stores one top-level comment (ID_ORIGEN -1) by user 1 on manga 4. The
            // same text again brings the already-sent alert and no second row.
            send(c, text);
            until(new Callable<Boolean>() {
                public Boolean call() { return list(c).getAdapter().getCount() == 1 && text.equals(item(c, 0).comentario); }
            });
            assertEquals(1, count("SELECT COUNT(*) FROM COMENTARIOS WHERE MANGAID = 4 AND USER_ID = 1 AND ID_ORIGEN = -1"));
            send(c, text);
            assertEquals("You have already sent this.", alert());
            assertEquals(1, count("SELECT COUNT(*) FROM COMENTARIOS WHERE MANGAID = 4"));
        } finally {
            // Removes every comment on manga 4, the one sent here included.
            sql("DELETE FROM COMENTARIOS WHERE MANGAID = 4");
        }
    }

    @Test
    public void commentsClosedWhileTheirPostIsSentDoNotFail() throws Exception {
        login(main(), "tester", "secret123", false);
        // The held post is answered with CORRECTO once the comments dialog is gone.
        closeWhilePosting(comments(openManga(4), 0), "Closing before the answer comes.", "CORRECTO");
    }

    @Test
    public void commentDetailClosedWhileItsReplyIsSentDoesNotFail() throws Exception {
        login(main(), "tester", "secret123", false);
        // Opens the detail of the first comment on manga 1, then holds a reply that is answered
        // with REPETIDO after the detail is dismissed.
        frgComentarios_new c = comments(openManga(1), 1);
        list(c).getChildAt(0).findViewById(R.id.btn_row_comentarios_comentarios).performClick();
        Host.idle(300);
        final frgComentario_detalle d = find(c.getActivity(), frgComentario_detalle.class);
        until(new Callable<Boolean>() { public Boolean call() { return list(d).getAdapter() != null; } });
        closeWhilePosting(d, "Closing before the answer comes.", "REPETIDO");
    }

    @Test
    public void commentDetailShowsRepliesLikersAndMangaAndTakesAReply() throws Exception {
        try {
            login(main(), "tester", "secret123", false);
            FragmentActivity page = openManga(1);
            frgComentarios_new c = comments(page, 1);
            // Manga 1's first comment has id 1; the detail lists its replies.
            assertEquals(1, (int) item(c, 0).id);
            list(c).getChildAt(0).findViewById(R.id.btn_row_comentarios_comentarios).performClick();
            Host.idle(300);
            final frgComentario_detalle d = find(page, frgComentario_detalle.class);
            // Ready when the replies, the manga header and the tag of the third child in the likes
            // header are all present; that tag is a ComentariosLikes whose username is checked
            // below.
            until(new Callable<Boolean>() {
                public Boolean call() { return list(d).getAdapter() != null && list(d).getAdapter().getCount() >= 1
                        && view(d, R.id.ly_comentario_header_manga).getVisibility() == View.VISIBLE
                        && ((ViewGroup) view(d, R.id.ly_comentario_header_likes)).getChildAt(2).getTag() != null; }
            });
            assertEquals("The first chapter is a great start.", text(d, R.id.lbl_comentario_header_comentario));
            assertEquals("Agreed, the second one is even better.", item(d, 0).comentario);
            assertEquals("tester", ((CoreManga.ComentariosLikes) ((ViewGroup) view(d, R.id.ly_comentario_header_likes)).getChildAt(2).getTag()).username);
            assertEquals("Blue Horizon", text(d, R.id.lblTitulo));

            final String reply = "Replying from the detail view.";
            send(d, reply);
            until(new Callable<Boolean>() {
                public Boolean call() { return list(d).getAdapter().getCount() == 2 && reply.equals(item(d, 1).comentario); }
            });
            // The reply is stored with ID_ORIGEN 1, the comment it answers.
            assertEquals(1, count("SELECT COUNT(*) FROM COMENTARIOS WHERE ID_ORIGEN = 1 AND MANGAID = 1 AND COMENTARIO = ?", reply));

            view(d, R.id.ly_comentario_header_manga).performClick();
            started("iuMenuManga");
        } finally {
            // Removes every reply to comment 1 except the one with id 2, which the backend holds
            // before the test.
            sql("DELETE FROM COMENTARIOS WHERE ID_ORIGEN = 1 AND ID <> 2");
        }
    }

    @Test
    public void likeAndDislikeReachTheServerAndAFailedLikeCountsNothing() throws Exception {
        try {
            login(main(), "tester", "secret123", false);
            final frgComentarios_new c = comments(openManga(3), 1);
            final CoreManga.Comentarios comment = item(c, 0);
            View row = list(c).getChildAt(0);

            String source = Sistema.source;
            AtomicInteger hits = new AtomicInteger();
            // The first like goes to a server that answers 500 to everything. After the request
            // arrives and 500 ms of idling, the comment's like count must still be 0.
            HttpServer down = answering(500, "", hits);
            try {
                Sistema.source = "http://127.0.0.1:" + down.getAddress().getPort() + "/datasource/";
                row.findViewById(R.id.btn_row_comentarios_like).performClick();
                until(new Callable<Boolean>() { public Boolean call() { return hits.get() >= 1; } });
                Host.idle(500);
            } finally {
                Sistema.source = source;
                down.stop(0);
            }
            assertEquals(0, (int) comment.like);

            // Against the real backend, a like raises like to 1 and stores one row with VALOR like
            // for comment 3 and user 1.
            row.findViewById(R.id.btn_row_comentarios_like).performClick();
            until(new Callable<Boolean>() { public Boolean call() { return comment.like == 1; } });
            assertEquals(1, count("SELECT COUNT(*) FROM LIKES WHERE COMENTARIO_ID = 3 AND USER_ID = 1 AND VALOR = 'like'"));

            // The stored like is removed before the dislike is sent; the dislike must then give
            // dislike 1 and one dislike row.
            sql("DELETE FROM LIKES WHERE COMENTARIO_ID = 3");
            row.findViewById(R.id.btn_row_comentarios_dislike).performClick();
            until(new Callable<Boolean>() { public Boolean call() { return comment.dislike == 1; } });
            assertEquals(1, count("SELECT COUNT(*) FROM LIKES WHERE COMENTARIO_ID = 3 AND USER_ID = 1 AND VALOR = 'dislike'"));
        } finally {
            sql("DELETE FROM LIKES WHERE COMENTARIO_ID = 3");
        }
    }

    /** Favourite changes the server refuses or cannot take give the star back and change nothing. */
    @Test
    public void failedOnlineFavouriteChangesGiveTheStarBack() throws Exception {
        login(main(), "tester", "secret123", false);
        // Waits until the logged-in user has its one online favourite; the final count shows it is
        // manga 3.
        until(new Callable<Boolean>() { public Boolean call() { return Application.getInstance().getCurrentUser().favoritos.size() == 1; } });
        String source = Sistema.source;
        HttpServer down = answering(500, "", new AtomicInteger());
        String failing = "http://127.0.0.1:" + down.getAddress().getPort() + "/datasource/";
        try {
            final TextView star = (TextView) openManga(3).findViewById(R.id.lbl_iumenumanga_add_favorito);
            Sistema.source = failing;
            // Removing manga 3 against the 500 server; the wait ends once the star is enabled
            // again.
            star.performClick();
            until(new Callable<Boolean>() { public Boolean call() { return star.isEnabled(); } });
            // A second try with the server stopped, so the connection itself fails. Manga 3 must
            // still be a favourite.
            down.stop(0);
            star.performClick();
            until(new Callable<Boolean>() { public Boolean call() { return star.isEnabled(); } });
            assertTrue(Application.getInstance().getMangaActual().isFavorito());

            // Manga 4 is opened through the working backend. Only the add goes to the failing
            // server, and afterwards manga 4 must not be a favourite.
            Sistema.source = source;
            final TextView other = (TextView) openManga(4).findViewById(R.id.lbl_iumenumanga_add_favorito);
            Sistema.source = failing;
            other.performClick();
            until(new Callable<Boolean>() { public Boolean call() { return other.isEnabled(); } });
            assertFalse(Application.getInstance().getMangaActual().isFavorito());
        } finally {
            Sistema.source = source;
            down.stop(0);
        }
        // The backend still holds the one favourite, manga 3 for user 1.
        assertEquals(1, count("SELECT COUNT(*) FROM FAVORITOS WHERE USER_ID = 1 AND MANGAID = 3"));
    }

    @Test
    public void restoredUserDeletesAndAddsAnOnlineFavourite() throws Exception {
        try {
            // Remember me is on, then restart and relaunch: the restored user must have its one
            // favourite loaded before the star is used.
            login(main(), "tester", "secret123", true);
            restart();
            main();
            until(new Callable<Boolean>() { public Boolean call() { return Application.getInstance().getCurrentUser().favoritos.size() == 1; } });
            FragmentActivity page = openManga(3);
            final TextView star = (TextView) page.findViewById(R.id.lbl_iumenumanga_add_favorito);
            // Html.fromHtml strips the markup from both string resources, so they compare with the
            // star's plain text.
            final String add = Html.fromHtml(page.getString(R.string.addfavorite)).toString();
            final String remove = Html.fromHtml(page.getString(R.string.removefavorite)).toString();
            assertEquals(remove, star.getText().toString());

            // Removing deletes the FAVORITOS row and makes CoreManga.isFavorito false. The next
            // tap adds the row back and makes it true.
            star.performClick();
            until(new Callable<Boolean>() { public Boolean call() { return add.equals(star.getText().toString()); } });
            assertEquals(0, count("SELECT COUNT(*) FROM FAVORITOS WHERE USER_ID = 1 AND MANGAID = 3"));
            assertFalse(CoreManga.isFavorito(CoreManga.getMangaOnline(3, null)));

            star.performClick();
            until(new Callable<Boolean>() { public Boolean call() { return remove.equals(star.getText().toString()); } });
            assertEquals(1, count("SELECT COUNT(*) FROM FAVORITOS WHERE USER_ID = 1 AND MANGAID = 3"));
            assertTrue(CoreManga.isFavorito(CoreManga.getMangaOnline(3, null)));
        } finally {
            // MERGE with KEY inserts the row for user 1 and manga 3 only when missing, so the
            // favourite is back whatever state the test stopped in.
            sql("MERGE INTO FAVORITOS KEY (USER_ID, MANGAID) VALUES (1, 3)");
        }
    }
}
