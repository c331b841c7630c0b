/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides the AdListener
 * interface.
 */
package com.facebook.ads;

public interface AdListener {

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onError(Ad ad, AdError error);
}
