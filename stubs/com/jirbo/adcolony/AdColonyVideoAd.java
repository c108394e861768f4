// Stand-in for the AdColony video ad (com.jirbo.adcolony.AdColonyVideoAd): it never shows.
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    public AdColonyVideoAd(String zoneId) {
    }

    public void show() {
    }
}
