/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdListener, whose methods
 * do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Ad closed. */
    public void f() {
    }

    /** User left the application (ad clicked). */
    public void i() {
    }

    /** Ad loaded. */
    public void j() {
    }

    /** Ad opened. */
    public void k() {
    }

    /** Ad failed to load; 3 means no fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
