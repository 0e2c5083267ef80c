// Stand-in for Google Mobile Ads' AdRequest: made by its Builder; no ad is requested with it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
