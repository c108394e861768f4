/*
 * Picks one interstitial ad network (the com.appnext interstitial, AdMob, AdColony, StartApp or
 * none) and shows its ads over the reader activity. newInstance creates a single shared instance,
 * which reads the chosen network index from preferences. updateNetwork can replace that index and
 * the show interval from remote text files on a background thread. initAds sets up the chosen SDK
 * once per instance, and showAds decides on each call whether it is the turn to show. onPause and
 * onResume forward lifecycle events to the SDKs that need them. The AdMob listener ties loading
 * back to showing: a finished load calls showAds again with the last reader activity, and a closed
 * ad requests the next one.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.appnext.ads.interstitial.Interstitial;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.dalmevan.manga_reader.masters.Sistema;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class Publicidad {
    /**
     * Static, so it counts across every instance in the process. initAds raises it once per
     * instance, and past 20 it also starts a remote network check.
     */
    private static int AutoCheckOnlineCount = 0;

    public interface AdsListener {
        void onAddStarted();
        void onAddEnded();
    }

    public enum Network {
        NONE,
        REBMOV,
        ADMOB,
        ADCOLONY,
        STARTAPP
    }

    /**
     * Null until newInstance runs. Each newInstance call replaces it, so earlier holders keep the
     * old object.
     */
    private static Publicidad instance;

    public static Publicidad getInstance() {
        return instance;
    }

    public static Publicidad newInstance(Activity act) {
        instance = new Publicidad(act);
        return instance;
    }

    /**
     * Leaves act null and network at its field default, ADMOB.
     */
    public Publicidad() {
    }

    private Publicidad(Activity act) {
        this.act = act;

        // get preferences for network
        SharedPreferences sp = act.getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE);
        // The stored value is an index into Network.values() in declaration order, so the default
        // 2 selects ADMOB (NONE=0, REBMOV=1, ADMOB=2, ADCOLONY=3, STARTAPP=4). The stored value
        // must stay within 0..4 for the lookup below.
        int pref_net = sp.getInt("add_network", 2);

        network = Network.values()[pref_net];
    }

    /**
     * Field initializers run before the constructor body even though they appear after it, so the
     * Activity constructor replaces this ADMOB default with the stored preference.
     */
    Network network = Network.ADMOB;
    /**
     * Number of skipped showAds calls between two shown ads. It stays 0 until updateNetwork reads
     * it, so until then every eligible call shows.
     */
    int veces = 0;
    boolean iniciado = false;
    InterstitialAd mInterstitialAd;
    /**
     * Attached only in the ADMOB branch of showAds when no ad is loaded yet. It never shows an ad
     * directly; it goes back through showAds, so the counter and the per-visor checks still apply.
     */
    final AdListener admobListener = new AdListener() {
        @Override
        public void onAdClosed() {
            requestNewInterstitial();
        }

        @Override
        public void onAdLoaded() {
            try {
                // The weak reference may have been cleared if the reader activity was collected,
                // in which case nothing is shown.
                if (visorReference != null && visorReference.get() != null) {
                    showAds(true, visorReference.get());
                }
            } catch (Exception ex) {
            }
        }
    };
    public void updateNetwork() {
        // Runs on a new thread because it does two blocking web reads. Any exception is swallowed,
        // so values set before the failing step stay.
        new Thread() {
            @Override
            public void run() {
                try {
                    // When Sistema.sinPublicidad is set, nothing is fetched and the saved
                    // preference is left as it was.
                    if (Sistema.sinPublicidad){
                        network = Network.NONE;
                    }else{
                        SharedPreferences sp = act.getSharedPreferences("Manga Otaku", Context.MODE_PRIVATE);
                        int current = sp.getInt("add_network", 2);

                        // The first remote file holds the network index, in the same encoding as
                        // the preference. The second holds the value for veces.
                        String version = Sistema.getWebString(Sistema.source + "add_network_android2.txt");

                        int result = Sistema.parseInt(version);
                        version = Sistema.getWebString(Sistema.source + "add_network_android_veces2.txt");
                        veces = Sistema.parseInt(version);
                        // Setting the counter equal to veces makes the very next eligible showAds
                        // call show an ad; after that the normal interval applies.
                        vecesMostradas = veces;

                        network = Network.values()[result];

                        sp.edit().putInt("add_network", result).commit();

                        // initAds returns at once if it already ran on this instance, because of
                        // the iniciado guard.
                        if (current != result) {
                            initAds();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }.start();
    }
    public void initAds() {
        // iniciado makes setup one-shot per instance, so a later network change does not
        // reconfigure an instance that already ran.
        if (!iniciado) {
            iniciado = true;
            try {
                AutoCheckOnlineCount++;
                // Example: on the 21st initialized instance the counter becomes 21 and
                // updateNetwork starts, and every later instance does the same.
                if (AutoCheckOnlineCount > 20) {
                    updateNetwork();
                }

                // Used only in the AdColony options string, as version:<name>,store:google.
                String versionName = Application.getContext().getPackageManager()
                        .getPackageInfo(Application.getContext().getPackageName(), 0).versionName;

                switch (network) {
                    case NONE:
                        break;
                    case REBMOV:
                        interstitial_Ad = new Interstitial(act, "APPNEXT_PLACEMENT_ID");
                        // Lets the device back button dismiss this interstitial.
                        interstitial_Ad.setBackButtonCanClose(true);
                        break;
                    case ADCOLONY:
                        AdColony.configure(act, "version:"+versionName+",store:google", "ADCOLONY_APP_ID",
                                "ADCOLONY_ZONE_ID");

                        // The listener body is empty, so availability changes are ignored and
                        // showAds plays the zone without checking.
                        AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
                            @Override
                            public void onAdColonyAdAvailabilityChange(boolean b, String s) {

                            }
                        });

                        break;
                    case STARTAPP:
                        StartAppSDK.init(act, "STARTAPP_APP_ID", true);
                        startAppAd = new StartAppAd(act);
                        break;
                    case ADMOB:

                        if (mInterstitialAd == null) {
                            mInterstitialAd = new InterstitialAd(act);
                        }
                        mInterstitialAd.setAdUnitId("ADMOB_AD_UNIT_ID");

                        // Starts loading right away so an ad may be ready by the first showAds
                        // call.
                        requestNewInterstitial();
                        break;
                }
            } catch (Exception ex) {
                Sistema.c_ControlErrores.addToLog(ex.toString());
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as
     * lowercase hex. On NoSuchAlgorithmException it prints the trace and returns "".
     */
    public String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Does nothing when AdMob was never set up, a load is in progress, the activity is gone or
     * finishing, or an ad is already loaded, so repeated calls never start a second load.
     */
    private void requestNewInterstitial() {
        if (mInterstitialAd == null) {
            return;
        }

        if (mInterstitialAd.isLoading()) {
            return;
        }

        if (act == null || act.isFinishing() || mInterstitialAd.isLoaded()) {
            return;
        }

        // The load is posted to the UI thread. The same checks are repeated inside because the
        // state can change between posting and running.
        try {act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    if (act == null || act.isFinishing() || mInterstitialAd.isLoaded() || mInterstitialAd.isLoading()) {
                        return;
                    }
                    mInterstitialAd.loadAd(adRequest);
                } catch (Exception ex) {
                }
            }
        });

        } catch (Exception ex) {
        }
    }

    /**
     * Only the REBMOV branch loads anything. If initAds has not created interstitial_Ad, the call
     * throws and the exception is logged.
     */
    public void preLoadAdd() {
        try {
            switch (network) {
                case NONE:
                    break;
                case REBMOV:
                    interstitial_Ad.loadAd();
                    break;
                case ADCOLONY:
                    break;
                case STARTAPP:
                    break;
                case ADMOB:
                    break;
            }
        } catch (Exception ex) {
            Sistema.c_ControlErrores.addToLog(ex.toString());
        }
    }

    StartAppAd startAppAd;
    /**
     * A no-op default keeps the field non-null until setAdsListener replaces it.
     */
    AdsListener mAdsListener = new AdsListener() {
        @Override
        public void onAddStarted() {

        }

        @Override
        public void onAddEnded() {

        }
    };

    public void setAdsListener(AdsListener lst) {
        mAdsListener = lst;
    }

    /**
     * Weak, so holding the last reader activity for the AdMob load callback does not keep that
     * activity alive.
     */
    WeakReference<Activity> visorReference;

    private Interstitial interstitial_Ad;

    Activity act;
    int vecesMostradas = 0;
    long lastShown = 0;
    /**
     * reload asks for preLoadAdd after the attempt; the ADCOLONY branch turns it off.
     */
    public void showAds(boolean reload, Activity act) {
        // Stored before any check, so the AdMob callback retries with the most recent activity
        // passed in.
        visorReference = new WeakReference<Activity>(act);

        if (act == null) {
            return;
        }

        // Ads are shown only over iuMenuVisor; other activities return before the counter moves.
        if (!(act instanceof iuMenuVisor)) {
            return;
        }

        iuMenuVisor visor = (iuMenuVisor)act;

        // The flag on the visor limits each reader activity to one shown ad. Later calls return
        // without touching the counter.
        if (visor.haMostradoPublicidad) {
            return;
        }

        if (TimeUnit.SECONDS.convert(System.nanoTime() - lastShown, TimeUnit.NANOSECONDS) < 10) {

        }

        lastShown = System.nanoTime();

        try {
            // Example with veces 2 and the counter at 0: calls see 0, 1 and 2, and only the third
            // shows. The counter then reaches 3, exceeds 2 and resets to 0, giving one ad per
            // three calls.
            if (vecesMostradas == veces) {
                switch (network) {
                    case NONE:
                        break;
                    case REBMOV:
                        if (interstitial_Ad != null) {
                            visor.haMostradoPublicidad = true;
                            interstitial_Ad.showAd();
                        }
                        break;
                    case ADCOLONY:
                        // On phones the reader is locked to portrait before the video plays;
                        // tablets keep their orientation.
                        if (!AdColony.isTablet()) {
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        AdColonyVideoAd ad = new AdColonyVideoAd("ADCOLONY_ZONE_ID");
                        visor.haMostradoPublicidad = true;
                        ad.show();
                        reload = false;
                        break;
                    case STARTAPP:
                        // All display callbacks are empty. loadAd right after showing fetches the
                        // next StartApp ad.
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(Ad ad) {

                            }

                            @Override
                            public void adDisplayed(Ad ad) {

                            }

                            @Override
                            public void adClicked(Ad ad) {

                            }

                            @Override
                            public void adNotDisplayed(Ad ad) {

                            }
                        });
                        visor.haMostradoPublicidad = true;
                        startAppAd.loadAd();
                        break;
                    case ADMOB:
                        // Requires initAds to have created mInterstitialAd; otherwise the
                        // exception is logged.
                        if (mInterstitialAd.isLoaded()) {
                            visor.haMostradoPublicidad = true;
                            mInterstitialAd.show();
                        } else {
                            if (!mInterstitialAd.isLoading()) {
                                requestNewInterstitial();
                            }
                            // With the listener attached, onAdLoaded calls showAds(true, visor)
                            // when the load completes, giving a second chance to show on this
                            // visor.
                            mInterstitialAd.setAdListener(admobListener);
                        }
                        break;
                }
            }
            vecesMostradas++;
            if (vecesMostradas > veces) {
                vecesMostradas = 0;
            }

            if (reload) {
                preLoadAdd();
            }
        } catch (Exception ex) {
            Sistema.c_ControlErrores.addToLog(ex.toString());
        }
    }

    /**
     * startAppAd exists only after initAds ran with STARTAPP, so for that network initAds must
     * come before onPause and onResume.
     */
    public void onPause() {
        switch (network) {
            case NONE:
                break;
            case REBMOV:
                break;
            case ADCOLONY:
                AdColony.pause();
                break;
            case STARTAPP:
                this.startAppAd.onPause();
                break;
            case ADMOB:
                break;
        }
    }

    public void onResume() {
        switch (network) {
            case NONE:
                break;
            case REBMOV:
                break;
            case ADCOLONY:
                // Resumes AdColony with the activity given to the constructor, not necessarily the
                // current one.
                AdColony.resume(act);
                break;
            case STARTAPP:
                this.startAppAd.onResume();
                break;
            case ADMOB:
                break;
        }
    }
}
