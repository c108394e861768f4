// Stand-in for Google Mobile Ads' AdListener (old com.google.android.gms.ads API): no ad ever loads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
