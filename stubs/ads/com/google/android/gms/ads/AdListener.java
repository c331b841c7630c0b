/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdListener, whose methods
 * do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    /** Ad failed to load; 3 means no fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
