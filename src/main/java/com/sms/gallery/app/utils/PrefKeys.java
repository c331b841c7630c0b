package com.sms.gallery.app.utils;

/**
 * Preference keys read by the ad checks in AppUtils.
 */
public class PrefKeys {
    /** Banners and ad counters run only while this is true; nothing in the app sets it. */
    public static final String FIRST_AD_ENABLED = "first_ad_enabled";
    /** True when the server disabled ads. */
    public static final String AD_VIEW_DISABLED = AdConstants.DISABLE_AD_KEY;
}
