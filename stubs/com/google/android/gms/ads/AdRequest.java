// Stand-in for Google Mobile Ads' AdRequest (old com.google.android.gms.ads API): carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
