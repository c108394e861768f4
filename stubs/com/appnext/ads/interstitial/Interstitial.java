// Stand-in for the Appnext interstitial ad (com.appnext.ads.interstitial.Interstitial): no ad ever loads or shows.
package com.appnext.ads.interstitial;

import android.app.Activity;

public class Interstitial {
    public Interstitial(Activity activity, String placementId) {
    }

    public void setBackButtonCanClose(boolean canClose) {
    }

    public void loadAd() {
    }

    public void showAd() {
    }
}
