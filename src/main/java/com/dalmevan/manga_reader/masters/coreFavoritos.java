/*
 * Adds, checks and removes favourite mangas. With no signed-in user, each action runs
 * synchronously against the local fav table through c_ConexionesBD. With a user signed in, add and
 * delete POST app_code, user_id and mangaid on a new thread, then report back through
 * Application.mHandler, where the user's in-memory favoritos list and manga.favorito are updated
 * and the listener is told the outcome. isFavorito never calls the server: it scans that in-memory
 * list or counts rows in the local table.
 */
package com.dalmevan.manga_reader.masters;

import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

public class coreFavoritos {

    /**
     * Receives the outcome of an add or delete request; on the remote path the callbacks run on
     * the Application.mHandler thread.
     */
    public interface FavoritoListener {
        void onFavoritoAgregado(boolean resultado);
        void onFavoritoBorrado(boolean resultado);
        void isFavorito(boolean resultado);
    }

    /**
     * Local path: the title is embedded with single quotes doubled, so O'Neil is stored as
     * 'O''Neil', and any row count above -1 counts as success. If an exception escapes before the
     * thread starts, the outer catch swallows it and the listener is not called.
     */
    public static void addFavorito(final CoreManga manga, final FavoritoListener listener) {
        try {
            if(Application.getInstance().getCurrentUser() == null) {
                long registros = c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (" + manga.ID + " , " + manga.idioma + " , '" + String.valueOf(manga.titulo).replace("'", "''") + "')");
                manga.favorito = (registros > -1);
                if (listener!=null) {
                    listener.onFavoritoAgregado(manga.favorito);
                }
            } else {
                // The network call blocks in execute(), so it runs on a separate thread.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                            nameValuePairs.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));
                            nameValuePairs.add(new BasicNameValuePair("mangaid", manga.ID.toString()));

                            OkHttpClient client = new OkHttpClient();
                            FormEncodingBuilder builder = new FormEncodingBuilder();
                            Post.fill(builder,nameValuePairs);
                            RequestBody formBody = builder.build();
                            Request request = new Request.Builder().url(Sistema.source + "app_addFavoritosUser.php").post(formBody).build();
                            final Response response = client.newCall(request).execute();
                            final String result = response.body().string();
                            Application.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean resultado = false;
                                    try {
                                        // The body must be a plain integer; a value of 0 or more
                                        // adds the manga to the user's favoritos. On a parse
                                        // failure manga.favorito is left unchanged and the
                                        // listener gets false.
                                        resultado = (Integer.parseInt(result) > -1);
                                        if(resultado) {
                                            Application.getInstance().getCurrentUser().favoritos.add(manga);
                                        }
                                        manga.favorito = resultado;
                                    } catch (Exception exx) {}
                                    if (listener!=null) {
                                        listener.onFavoritoAgregado(resultado);
                                    }
                                }
                            });
                        } catch (Exception e){
                            // Any network or body-read error still reaches the listener with false
                            // on the handler thread.
                            Application.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener!=null) {
                                        listener.onFavoritoAgregado(false);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        } catch (Exception e) {}
    }

    /**
     * For a signed-in user, membership is tested by comparing IDs with equals and manga.favorito
     * is not touched. Otherwise a row count above zero sets both the result and manga.favorito.
     * Any exception yields false.
     */
    public static boolean isFavorito(CoreManga manga) {
        boolean resultado = false;
        try {
            if (Application.getInstance().getCurrentUser() != null) {
                for (CoreManga aux : Application.getInstance().getCurrentUser().favoritos) {
                    if (aux.ID.equals(manga.ID)) {
                        resultado = true;
                        break;
                    }
                }
            } else {
                int registros = Sistema.parseInt((c_ConexionesBD.getInstance().ExecuteEscalar("select count(mangaid) from fav where mangaid = " + manga.ID)));
                resultado = (registros != 0);
                manga.favorito = resultado;
            }
        } catch (Exception e) {
            resultado = false;
        }
        return resultado;
    }

    public static void deleteFavorito(final CoreManga manga, final FavoritoListener listener) {
        try{
        if(Application.getInstance().getCurrentUser() == null) {
            // The listener reports success only when at least one row was deleted, so deleting a
            // manga that is not a favourite reports false. manga.favorito stays true only when the
            // delete returns a negative count.
            long registros = c_ConexionesBD.getInstance().ExecuteNonQuery("delete from fav where mangaid = " + manga.ID);
            manga.favorito = (registros < 0);
            if (listener!=null) {
                listener.onFavoritoBorrado(registros > 0);
            }
        } else {
            new Thread(){
                @Override
                public void run() {
                    try {
                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                        nameValuePairs.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));
                        nameValuePairs.add(new BasicNameValuePair("mangaid", manga.ID.toString()));

                        OkHttpClient client = new OkHttpClient();
                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        Post.fill(builder,nameValuePairs);
                        RequestBody formBody = builder.build();
                        Request request = new Request.Builder().url(Sistema.source + "app_delFavoritosUser.php").post(formBody).build();
                        Response response = client.newCall(request).execute();
                        // On the remote path, success depends only on the HTTP status; the
                        // response body is never read.
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        Application.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean resultado = false;
                                try {
                                    // Removal goes through the favoritos collection's own remove,
                                    // not the ID comparison that isFavorito uses.
                                    Application.getInstance().getCurrentUser().favoritos.remove(manga);
                                    manga.favorito = false;
                                    resultado = true;
                                } catch (Exception exx) {}
                                if (listener!=null) {
                                    listener.onFavoritoBorrado(resultado);
                                }
                            }
                        });
                    } catch (Exception e){
                        Application.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener!=null) {
                                    listener.onFavoritoBorrado(false);
                                }
                            }
                        });
                    }
                }
            }.start();
        }
        } catch (Exception e) {}
    }
}
