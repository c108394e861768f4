/*
 * Holds a user account, saves it to a single file in the database folder, and loads account data
 * from server scripts on a background thread. serializar, deserializar and borrarSerializado share
 * the file path built from Sistema.BD_PATH and SERIALNAME. The custom writeObject and readObject
 * fix the stream layout and leave the favourites list out. login, register and getUserAsync share
 * the static thread tUser: each call interrupts the previous one before starting its own. Results
 * reach a GetUserListener through Application.mHandler, and callbacks posted from the thread check
 * its interrupted flag first.
 */
package com.dalmevan.manga_reader.masters;

import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.manga_reader.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class coreusuarios implements Serializable {
    private static final long serialVersionUID = -36571002649102877L;
    public static final String SERIALNAME = "tmp_usr";
    public String nick;
    public String eMail;
    public String pass;
    public Long _id;
    public String imagen;
    public String estado;
    public String fechaNacimiento;
    public String bio;
    public boolean rememberMe;
    public boolean user_allow_viewemail;
    public Integer reputation;
    /**
     * Not written by writeObject and empty after reading; it is filled only by the two favourites
     * loaders.
     */
    public ArrayList<CoreManga> favoritos;

    public coreusuarios() {

        nick = "";
        eMail = "";
        pass = "";
        imagen = "";
        estado = "";
        fechaNacimiento = "";
        bio = "";
        rememberMe = false;
        user_allow_viewemail = false;
        reputation = 0;
        favoritos = new ArrayList<>();
    }

    /**
     * Shared by login, register and getUserAsync so that a new request can interrupt the one still
     * running.
     */
    static MThread tUser;








    /**
     * The field order here is the file format: readObject must read the same types in the same
     * order, or saved files fail to load.
     */
    private void writeObject(java.io.ObjectOutputStream stream)
            throws IOException {
        stream.writeObject(nick);
        stream.writeObject(eMail);
        // A user who is not remembered is dropped at the next start, so the password stays off the file
        stream.writeObject(rememberMe ? pass : "");
        try {
            // A null _id fails to unbox and is written as 0 instead.
            stream.writeLong(_id);
        } catch (Exception ignored) {
            stream.writeLong(0);
        }
        stream.writeObject(imagen);
        stream.writeObject(estado);
        stream.writeObject(fechaNacimiento);
        stream.writeObject(bio);
        stream.writeBoolean(rememberMe);
        stream.writeBoolean(user_allow_viewemail);
        stream.writeInt(reputation);
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        nick = (String) stream.readObject();
        eMail = (String) stream.readObject();
        pass = (String) stream.readObject();
        _id = stream.readLong();
        imagen = (String) stream.readObject();
        estado = (String) stream.readObject();
        fechaNacimiento = (String) stream.readObject();
        bio = (String) stream.readObject();
        rememberMe = stream.readBoolean();
        user_allow_viewemail = stream.readBoolean();
        reputation = stream.readInt();
        // Favourites are never in the stream, so a loaded user starts with an empty list.
        favoritos = new ArrayList<>();
    }

    /**
     * Runs the favourites query on an AsyncTask and replaces favoritos when it returns. The method
     * itself returns at once, and any failure, including a null _id, leaves the old list in place.
     */
    public void getFavoritosOnlineAsynk() {
        AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    favoritos = CoreManga.getMangasFavoritosOnline(coreusuarios.this._id.toString(), "", -1, "", new ArrayList<>(), new ArrayList<>(), 0, 1000);
                } catch (Exception ignored) {
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Same query run on the calling thread, which waits for it; unlike the async version,
     * exceptions reach the caller.
     */
    public ArrayList<CoreManga> getFavoritosOnline() {
        favoritos = CoreManga.getMangasFavoritosOnline(_id.toString(), "", -1, "", new ArrayList<>(), new ArrayList<>(), 0, 1000);
        return favoritos;
    }

    /**
     * Writes this user through writeObject and reports success only if the file exists afterwards;
     * an IOException gives false.
     */
    public boolean serializar() {
        boolean exito = false;
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(Sistema.BD_PATH + SERIALNAME);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
            out.close();
            fileOut.close();
            exito = new File(Sistema.BD_PATH + SERIALNAME).exists();
        } catch (IOException ignored) {
        }
        return exito;
    }

    /**
     * Returns false when there was no file to delete.
     */
    public boolean borrarSerializado() {
        File f = new File(Sistema.BD_PATH + SERIALNAME);
        return f.delete();
    }

    /**
     * Returns null on any failure, such as a missing file or a stream in another layout.
     */
    public static coreusuarios deserializar() {
        coreusuarios usuario;
        try {
            FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH + SERIALNAME);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            usuario = (coreusuarios) in.readObject();
            in.close();
            fileIn.close();
        } catch (Exception ignored) {
            usuario = null;
        }
        return usuario;
    }

    /**
     * Callbacks are posted to Application.mHandler. When login or register is refused,
     * onUserInfoRecived gets a null user together with the server's message.
     */
    public interface GetUserListener {
        void onError(String message);

        void onUserInfoRecived(coreusuarios usuario, String message);

        void complete(coreusuarios usuario, String message);
    }

    /**
     * Fetches the profile of user_id. On the handler it calls onUserInfoRecived or onError, then
     * complete with the user or null.
     */
    public static void getUserAsync(final String user_id, final GetUserListener listener) {
        if (tUser != null)
            tUser.interrupt();
        tUser = new MThread(new String[]{user_id, ""}) {
            @Override
            public void run() {
                coreusuarios resultado = null;
                try {
                    // The String array handed to the MThread constructor comes back as data: the
                    // user id, plus a second slot that is not read here.
                    String[] contacto = (String[]) data;
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                    parametros.add(new BasicNameValuePair("user_id", contacto[0]));
                    Post post = new Post();
                    String php = Sistema.source + "app_user_info.php";
                    JsonArray datos = post.getServerData(parametros, php);
                    if (datos != null) {
                        coreusuarios usuario = new coreusuarios();
                        JsonObject json_data;
                        // Checked after the network call so a superseded request stops before
                        // parsing; its finally block still posts complete, whose Runnable checks
                        // the flag itself.
                        if (isInterrupted())
                            return;
                        // Only the first object of the array is used; an empty array or a missing
                        // key throws and ends in onError.
                        json_data = datos.get(0).getAsJsonObject();
                        usuario._id = json_data.get("user_id").getAsLong();
                        usuario.eMail = json_data.get("user_email").getAsString();
                        usuario.user_allow_viewemail = json_data.get("user_allow_viewemail").getAsInt() == 1;
                        usuario.reputation = json_data.get("reputation").getAsInt();
                        usuario.estado = json_data.get("user_type").getAsString();
                        usuario.nick = json_data.get("username").getAsString();
                        usuario.pass = json_data.get("user_password").getAsString();
                        usuario.imagen = json_data.get("user_avatar").getAsString();
                        // An empty avatar stays empty and a full http or https url is kept.
                        // Anything else is treated as a file name and appended to the fixed avatar
                        // download url.
                        if (usuario.imagen == null || usuario.imagen.length() <= 0) {
                            usuario.imagen = "";
                        } else {
                            String aux = usuario.imagen.toLowerCase();
                            if (aux.startsWith("https:") || aux.startsWith("http:")) {

                            } else
                                usuario.imagen = "http://avatars.example/forums/download/file.php?avatar=" + usuario.imagen;
                        }
                        usuario.bio = json_data.get("user_sig").getAsString();
                        // Dashes become slashes and inner spaces zeros, so " 5- 3-1990" turns into
                        // "5/03/1990".
                        usuario.fechaNacimiento = json_data.get("user_birthday").getAsString().replace("-", "/").trim().replace(" ", "0");
                        resultado = usuario;
                        final coreusuarios copia = usuario;
                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted()) {
                                    if (listener != null)
                                        listener.onUserInfoRecived(copia, "");
                                }
                            }
                        });


                    } else {

                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted()) {
                                    if (listener != null)
                                        listener.onError("");
                                }
                            }
                        });

                    }
                } catch (Exception ignored) {
                    Application.mHandler.post(new Runnable() {
                        public void run() {
                            if (!isInterrupted()) {
                                if (listener != null)
                                    listener.onError("");
                            }
                        }
                    });


                } finally {
                    // Runs on every path, including the early return after an interruption, so
                    // complete follows both onUserInfoRecived and onError, carrying the parsed
                    // user or null.
                    final coreusuarios copia = resultado;
                    Application.mHandler.post(new Runnable() {
                        public void run() {
                            if (!isInterrupted()) {
                                if (listener != null)
                                    listener.complete(copia, "");
                            }
                        }
                    });
                }
            }
        };
        tUser.start();
    }

    /**
     * An answer that cannot be read still reaches the listener as a failure without a message,
     * so the caller can close its progress dialog.
     */
    private static void failed(final GetUserListener listener) {
        Application.mHandler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onUserInfoRecived(null, "");
            }
        });
    }

    /**
     * Sends the credentials and posts onUserInfoRecived in one of three ways. On success it passes
     * the new user. When the server returns no data it passes null and the trimmed server text.
     * When anything throws it passes null and an empty message.
     */
    public static void login(final String username, final String pass, final GetUserListener listener) {
        if (tUser != null)
            tUser.interrupt();
        tUser = new MThread(new String[]{username, pass}) {
            @Override
            public void run() {
                try {
                    String[] contacto = (String[]) data;
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                    parametros.add(new BasicNameValuePair("username", contacto[0]));
                    parametros.add(new BasicNameValuePair("password", contacto[1]));
                    Post post = new Post();
                    String php = Sistema.source + "app_login_new.php";
                    JsonArray datos = post.getServerData(parametros, php);
                    if (datos != null) {
                        coreusuarios usuario = new coreusuarios();
                        JsonObject json_data;
                        if (isInterrupted())
                            return;
                        json_data = datos.get(0).getAsJsonObject();
                        usuario._id = json_data.get("user_id").getAsLong();
                        usuario.eMail = json_data.get("user_email").getAsString();
                        usuario.user_allow_viewemail = json_data.get("user_allow_viewemail").getAsInt() == 1;
                        usuario.estado = json_data.get("user_type").getAsString();
                        usuario.nick = json_data.get("username").getAsString();
                        // The password comes from the input, not from the response, so a
                        // remembered user is serialized with what was typed.
                        usuario.pass = contacto[1];
                        try {

                            usuario.imagen = json_data.get("user_avatar").getAsString();
                            // The avatar arrives as HTML: the text between src=" and the next
                            // quote is kept, so an img element with src="./images/a.png" yields
                            // ./images/a.png.
                            usuario.imagen = usuario.imagen.substring(usuario.imagen.indexOf("src=\"") + "src=\"".length());
                            usuario.imagen = usuario.imagen.substring(0, usuario.imagen.indexOf("\""));
                            if (usuario.imagen == null || usuario.imagen.length() <= 0) {
                                usuario.imagen = "";
                            } else {
                                String aux = usuario.imagen.toLowerCase();
                                if (aux.startsWith("https:") || aux.startsWith("http:")) {

                                } else
                                    usuario.imagen = Sistema.web + usuario.imagen.substring(usuario.imagen.indexOf("/"));
                            }

                        } catch (Exception e) {
                            usuario.imagen = "";
                        }
                        usuario.bio = "";
                        usuario.fechaNacimiento = json_data.get("user_birthday").getAsString().replace("-", "/").trim().replace(" ", "0");
                        final coreusuarios copia = usuario;
                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted()) {
                                    try {
                                        // Records a successful normal login with the analytics
                                        // service; a failure there does not block the listener
                                        // callback.
                                        Answers.getInstance().logLogin(new LoginEvent()
                                                .putMethod("Normal")
                                                .putSuccess(true));
                                    } catch (Exception ignored) {
                                    }
                                    if (listener != null)
                                        listener.onUserInfoRecived(copia, "");
                                }
                            }
                        });


                    } else {
                        // A null data array means the server answered with a message instead of
                        // user data; that text is passed on with a null user.
                        final String message = post.getData().trim();
                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted()) {
                                    if (listener != null)
                                        listener.onUserInfoRecived(null, message);
                                }
                            }
                        });

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Unlike getUserAsync, errors here are reported as onUserInfoRecived with a
                    // null user rather than onError, and failed posts it without an interruption
                    // check.
                    failed(listener);
                }

            }
        };
        tUser.start();
    }

    /**
     * Creates an account from name, email and password and reports it the same way as login,
     * including a null user with the server text on refusal.
     */
    public static void register(final String username, final String eMail, final String pass, final GetUserListener listener) {
        if (tUser != null)
            tUser.interrupt();
        tUser = new MThread(new String[]{username, eMail, pass}) {
            @Override
            public void run() {
                try {
                    String[] contacto = (String[]) data;
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                    parametros.add(new BasicNameValuePair("username", contacto[0]));
                    parametros.add(new BasicNameValuePair("email", contacto[1]));
                    parametros.add(new BasicNameValuePair("password", contacto[2]));
                    Post post = new Post();
                    String php = Sistema.source + "app_register_new.php";
                    JsonArray datos = post.getServerData(parametros, php);
                    if (datos != null) {
                        coreusuarios usuario = new coreusuarios();
                        JsonObject json_data;
                        if (isInterrupted())
                            return;
                        json_data = datos.get(0).getAsJsonObject();
                        usuario._id = json_data.get("user_id").getAsLong();
                        usuario.eMail = json_data.get("user_email").getAsString();
                        usuario.user_allow_viewemail = json_data.get("user_allow_viewemail").getAsInt() == 1;
                        usuario.estado = json_data.get("user_type").getAsString();
                        usuario.nick = json_data.get("username").getAsString();
                        usuario.pass = contacto[2];
                        try {
                            usuario.imagen = json_data.get("user_avatar").getAsString();
                            // Here the pattern includes the dot after src=", so
                            // src="./images/a.png" leaves /images/a.png, which is always prefixed
                            // with Sistema.web.
                            usuario.imagen = usuario.imagen.substring(usuario.imagen.indexOf("src=\".") + "src=\".".length());
                            usuario.imagen = Sistema.web + usuario.imagen.substring(0, usuario.imagen.indexOf("\""));
                        } catch (Exception e) {
                            usuario.imagen = "";
                        }
                        usuario.bio = "";
                        usuario.fechaNacimiento = json_data.get("user_birthday").getAsString().replace("-", "/").trim().replace(" ", "0");
                        final coreusuarios copia = usuario;
                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted())
                                    if (listener != null)
                                        listener.onUserInfoRecived(copia, "");
                            }
                        });


                    } else {
                        // The message is trimmed only later, when the callback runs on the main
                        // thread.
                        final String message = post.getData();
                        Application.mHandler.post(new Runnable() {
                            public void run() {
                                if (!isInterrupted())
                                    if (listener != null)
                                        listener.onUserInfoRecived(null, message.trim());
                            }
                        });

                    }
                } catch (Exception ignore) {
                    failed(listener);
                }

            }
        };
        tUser.start();
    }
}
