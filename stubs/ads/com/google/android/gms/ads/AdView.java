/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK). Provides AdView, an empty banner
 * view whose loads report "no fill" later on the main thread, or success when AdStandIn.fill
 * is set by a test.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import standin.AdStandIn;

public class AdView extends View {

    private AdListener listener;
    private int pendingLoads = 0;
    private int destroyCount = 0;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // Nothing is requested, so the unit id is not kept.
    }

    public void setAdSize(AdSize adSize) {
        // Nothing is drawn, so the size is not kept.
    }

    /** A banner's size: the full width by 50 dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.round(50 * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The result reaches the listener set at delivery time, after this call has returned.
     */
    public void loadAd(AdRequest adRequest) {
        // The request is ignored, and AdStandIn.fill at call time decides the result.
        final boolean fill = AdStandIn.fill;
        final int destroyCountAtLoad = destroyCount;
        pendingLoads++;
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (destroyCountAtLoad != destroyCount) {
                    return;
                }
                pendingLoads--;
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

    /** Results of loads made before this are dropped. */
    public void destroy() {
        listener = null;
        pendingLoads = 0;
        destroyCount++;
    }

    /** True between a load call and its delivered result. */
    public boolean isLoading() {
        return pendingLoads > 0;
    }

    /**
     * Empty, unlike the SDK, where pause and resume affect the banner.
     */
    public void pause() {
    }

    public void resume() {
    }
}
