/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides InterstitialAd, whose
 * loads report "no fill" later on the main thread, or success when AdStandIn.fill is set by a
 * test. Nothing is ever displayed.
 */
package com.google.android.gms.ads;

import android.content.Context;

import standin.AdStandIn;

public class InterstitialAd {

    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id; nothing is requested, so it is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The result reaches the listener set at delivery time, after this call has returned.
     */
    public void loadAd(AdRequest adRequest) {
        // No ad unit id check is made, unlike the SDK, which throws if none was set.
        final boolean fill = AdStandIn.fill;
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    loaded = true;
                }
                AdListener current = listener;
                if (current == null) {
                    return;
                }
                if (fill) {
                    current.onAdLoaded();
                } else {
                    current.onAdFailedToLoad(3);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Does nothing unless loaded. Otherwise the ad stops being loaded, and onAdOpened() then
     * onAdClosed() are reported later on the main thread.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Nothing is shown, and no user action ends the display.
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                }
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
