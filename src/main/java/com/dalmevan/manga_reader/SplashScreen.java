/*
 * Startup screen that prepares the app and then opens the main menu. postCreate registers a news
 * listener, starts news fetching and queues two background tasks: a remote cache-invalidation
 * check and loading of the source list. It then starts DownloadService and a thread that waits for
 * those tasks, shows three messages with pauses, launches iuMenuPrincipal and finishes. Key
 * presses are consumed while it runs, and onDestroy removes the listener registered in postCreate.
 */
package com.dalmevan.manga_reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.MActivity;
import com.jalnenor.MTextView;
import com.dalmevan.manga_reader.masters.CoreNoticias;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.NoticiasNotification;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@AndroidLayout(R.layout.splash_screen)
public class SplashScreen extends MActivity {

    @AndroidView(R.id.img_splash_screen)
    ImageView img;
    @AndroidView(R.id.img_splash_screen_lite)
    ImageView imgLite;
    @AndroidView(R.id.lbl_splas_screen)
    MTextView lbl;

    long start = 0;
    @Override
    public void postCreate(Bundle savedInstanceState) {

        // Paired with removeListener in onDestroy.
        NoticiasNotification.addListener(noticiasListener);
        // Whole seconds from the monotonic nanoTime clock; the closing thread subtracts this to
        // size its pauses.
        start = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());

        lbl.setText("Starting MangaOtaku");

        try {
            CoreNoticias.getNoticiasAsync();
        } catch (Exception ex) {}

        Sistema.stupidVariable = false;
        doOnBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try  {
                    // Label updates are posted because this runs on a background thread.
                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText("Removig cache data");
                        }
                    });
                    String valor = Sistema.getWebString(Sistema.web+"/clearAndroidCache.txt");
                    int cacheV = Sistema.parseInt(valor);
                    // Clears the image cache once per increase of the remote value. With stored 3
                    // and remote 4 it clears and stores 4; the next launch with remote 4 does
                    // nothing.
                    if (frgConfiguracion.getPreferences().getInt("clearCache", 0) < cacheV) {
                        Sistema.invalidarCacheImagen(SplashScreen.this, null);
                        frgConfiguracion.getPreferences().edit().putInt("clearCache", cacheV).commit();
                    }
                    // A remote -1 never clears, since no stored value is below it, but it resets
                    // the stored value to 0, so any later remote value of 1 or more clears again.
                    if (cacheV == -1) {
                        frgConfiguracion.getPreferences().edit().putInt("clearCache", 0).commit();
                    }

                    Thread.sleep(1);
                } catch (Exception ex) {}
                return null;
            }
        });

        doOnBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try  {
                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText("Removig cache data");
                        }
                    });
                    // Each line is "id@name@language". A malformed line throws and ends the loop,
                    // keeping the sources already added. SOURCES is never cleared; a source it
                    // already holds (same ID) is not added again.
                    String dataSources = Sistema.getWebString(Sistema.source + "/sources.txt");

                    String[] fuentes = dataSources.split("\n");
                    for (String data : fuentes) {
                        String[] datos = data.split("@");
                        CoreSources s = new CoreSources();
                        s.ID = Integer.parseInt(datos[0]);
                        s.Name = datos[1];
                        s.Idioma = Integer.parseInt(datos[2]);
                        if (!Application.getInstance().SOURCES.contains(s))
                            Application.getInstance().SOURCES.add(s);
                    }

                    Thread.sleep(1);
                } catch (Exception ex) {}
                return null;
            }
        });

        // Pool size comes from preferences (default 3) and is set before the service is started.
        DownloadService.poolSize = frgConfiguracion.getPreferences().getInt("max_simultaneas", 3);

        Intent intent = new Intent(Application.getContext(), DownloadService.class);
        intent.putExtra("INICIAR", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.getContext().startService(intent);

        // A separate thread because it blocks in waitForAllBackgroundTaskEnd and sleeps, while the
        // logo animation keeps running.
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    waitForAllBackgroundTaskEnd();

                    long end = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
                    long diff = end - start;

                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.werclose));
                        }
                    });
                    // Each pause is (5 - diff) / 3 whole seconds. A diff of 0, 1 or 2 gives 1
                    // second per message, 3 seconds in all. A diff of 3 or 4 gives 0, so the
                    // messages only flash, and 5 or more skips the sleeps.
                    if (diff < 5) {
                        Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));
                    }
                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.sorry_ads));
                        }
                    });
                    if (diff < 5) {
                        Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));
                    }
                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.i_love_u));
                        }
                    });
                    if (diff < 5) {
                        Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));
                    }
                } catch (Exception ex) {
                }
                // Outside the try, so the main menu opens even if waiting or sleeping throws.
                Intent i = new Intent(SplashScreen.this, iuMenuPrincipal.class);
                startActivity(i);
                // Replaces the default activity transition with a fade.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }.start();

        Animation logoMoveAnimation = AnimationUtils.loadAnimation(this,
                R.anim.splash_animation);
        logoMoveAnimation.setInterpolator(new DecelerateInterpolator());
        img.startAnimation(logoMoveAnimation);
    }

    /**
     * Returning true consumes every key press, not only back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable back button..............
        return true;
    }

    /**
     * Each news URL is loaded on the UI thread in a new JavaScript-enabled WebView that is not
     * added to any layout.
     */
    NoticiasNotification.OnNoticiasListener noticiasListener = new NoticiasNotification.OnNoticiasListener() {
        @Override
        public boolean OnNoticiasArrived(final String url) {
            img.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final WebView web_noticias = new WebView(SplashScreen.this);
                        web_noticias.getSettings().setJavaScriptEnabled(true);
                        web_noticias.loadUrl(url);
                    } catch (Exception ex) {
                    }
                }
            });
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoticiasNotification.removeListener(noticiasListener);
    }
}
