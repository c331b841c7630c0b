/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides AdSize with the two
 * banner size constants BANNER_320_50 and BANNER_HEIGHT_50.
 */
package com.facebook.ads;

/**
 * These constants carry no dimensions.
 */
public final class AdSize {

    public static final AdSize BANNER_320_50 = new AdSize();
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
