/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdSize with the BANNER
 * size constant.
 */
package com.google.android.gms.ads;

/**
 * Carries no width or height.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
