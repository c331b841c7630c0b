/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides AdSize with the two
 * banner size constants d and f.
 */
package com.facebook.ads;

public final class AdSize {

    public static final AdSize d = new AdSize();
    public static final AdSize f = new AdSize();

    private AdSize() {
    }
}
