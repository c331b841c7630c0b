/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides the AdListener
 * interface.
 */
package com.facebook.ads;

public interface AdListener {

    /** Ad loaded. */
    void b(Ad ad);

    /** Ad clicked. */
    void c(Ad ad);

    /** Impression logged. */
    void f(Ad ad);

    void onError(Ad ad, AdError error);
}
