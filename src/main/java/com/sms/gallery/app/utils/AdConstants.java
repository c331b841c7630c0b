package com.sms.gallery.app.utils;

/**
 * Ad unit ids and preference key names. The *_KEY values name preferences that hold ids.
 * testBannerAdUnitId is the fallback when no banner id is stored.
 */
public class AdConstants {
    public static String testBannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";
    public static String testInterstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
    public static String bannerAdUnitId="";
    public static String interstitialAdUnitId="";

    public static String BANNER_AD_ID_KEY="addUnitBannerId";
    public static String INTERSTITIAL_AD_ID_KEY="addUnitInterstitialId";

      public static String FB_BANNER_AD_ID_KEY="addUnitFbBannerId";
    public static String FB_INTERSTITIAL_AD_ID_KEY="addUnitFbInterstitialId";
    public static String FB_NATIVE_AD_KEY="FbNativeAd";
    public static String DISABLE_AD_KEY="disable_ad";
    public static String DISABLE_ACCOUNT_KEY="disable_account";
}
