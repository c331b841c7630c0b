/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdSize with the banner
 * size constant d.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** Banner size. */
    public static final AdSize d = new AdSize();

    private AdSize() {
    }
}
