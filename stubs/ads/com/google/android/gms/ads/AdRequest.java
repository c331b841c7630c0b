/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdRequest and its Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Offers only build(), with no request options.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
