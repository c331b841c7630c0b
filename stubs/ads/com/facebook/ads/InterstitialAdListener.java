/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides the
 * InterstitialAdListener interface.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
