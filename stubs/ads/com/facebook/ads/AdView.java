/*
 * Stand-in for the Facebook Audience Network SDK (not the real SDK). Provides AdView, an empty
 * banner view whose loads report "no fill" later on the main thread, or success when
 * AdStandIn.fill is set by a test.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import standin.AdStandIn;

public class AdView extends View implements Ad {

    private AdListener listener;

    /**
     * The placement id and size are ignored.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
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
    public void loadAd() {
        // AdStandIn.fill at call time decides the result, and no network request is made.
        final boolean fill = AdStandIn.fill;
        AdStandIn.post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (current == null) {
                    return;
                }
                if (fill) {
                    current.onAdLoaded(AdView.this);
                } else {
                    current.onError(AdView.this, new AdError());
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
