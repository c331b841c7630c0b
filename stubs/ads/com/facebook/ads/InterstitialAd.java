/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides InterstitialAd,
 * whose loads report "no fill" later on the main thread, or success when AdStandIn.fill is set
 * by a test. Nothing is ever displayed.
 */
package com.facebook.ads;

import android.content.Context;

import standin.AdStandIn;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private boolean loaded = false;
    private int destroyCount = 0;

    /**
     * The context and placement id are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Results of loads made before this are dropped. */
    public void destroy() {
        listener = null;
        loaded = false;
        destroyCount++;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * The result reaches the listener set at delivery time, after this call has returned.
     */
    public void loadAd() {
        // AdStandIn.fill at call time decides the result, and no network request is made.
        final boolean fill = AdStandIn.fill;
        final int destroyCountAtLoad = destroyCount;
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (destroyCountAtLoad != destroyCount) {
                    return;
                }
                if (fill) {
                    loaded = true;
                }
                InterstitialAdListener current = listener;
                if (current == null) {
                    return;
                }
                if (fill) {
                    current.onAdLoaded(InterstitialAd.this);
                } else {
                    current.onError(InterstitialAd.this, new AdError());
                }
            }
        });
    }

    /**
     * Does nothing unless loaded. Otherwise the ad stops being loaded, and onInterstitialDisplayed()
     * then onInterstitialDismissed() are reported later on the main thread.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Nothing is shown, and no impression is logged.
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
                if (listener != null) {
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
    }
}
