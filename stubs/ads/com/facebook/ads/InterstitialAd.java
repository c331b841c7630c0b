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

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Destroy. Results of loads made before this are dropped. */
    public void g() {
        listener = null;
        loaded = false;
        destroyCount++;
    }

    /** Is loaded. */
    public boolean h() {
        return loaded;
    }

    /**
     * Load. The result reaches the listener set at delivery time, after this call has returned.
     */
    public void i() {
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
                    current.b(InterstitialAd.this);
                } else {
                    current.onError(InterstitialAd.this, new AdError());
                }
            }
        });
    }

    /**
     * Show. Does nothing unless loaded. Otherwise the ad stops being loaded, and d() then e() are
     * reported later on the main thread.
     */
    public void l() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.d(InterstitialAd.this);
                }
                if (listener != null) {
                    listener.e(InterstitialAd.this);
                }
            }
        });
    }
}
