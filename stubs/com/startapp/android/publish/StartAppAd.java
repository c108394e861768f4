// Stand-in for the StartApp interstitial ad (com.startapp.android.publish.StartAppAd): no ad ever loads or shows.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    /** No ad is loaded, so the listener is told that none was displayed. */
    public boolean showAd(AdDisplayListener listener) {
        if (listener != null)
            listener.adNotDisplayed(this);
        return false;
    }

    public void loadAd() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
