package com.sms.gallery.app.utils;

/**
 * Ad unit ids and preference key names. The *_KEY values name preferences that hold ids.
 * The Google ids start as Google's test ids; each id is the fallback when none is stored.
 */
public class AdConstants {
    public static String googleBannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";
    public static String googleInterstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
    public static String facebookBannerAdUnitId="";
    public static String facebookInterstitialAdUnitId="";

    public static String BANNER_AD_ID_KEY="addUnitBannerId";
    public static String INTERSTITIAL_AD_ID_KEY="addUnitInterstitialId";

      public static String FB_BANNER_AD_ID_KEY="addUnitFbBannerId";
    public static String FB_INTERSTITIAL_AD_ID_KEY="addUnitFbInterstitialId";
    public static String FB_NATIVE_AD_KEY="FbNativeAd";
    public static String DISABLE_AD_KEY="disable_ad";
    public static String DISABLE_ACCOUNT_KEY="disable_account";
}
