/*
 * Holds the settings reply as Gson builds it. The top level carries the status, the ad switch and
 * an optional Settings object, which nests the ad network ratios and each network's ad unit ids. A
 * key missing from the JSON leaves an int at 0 and an object or string at null, so readers must
 * check settings and its nested objects before using them.
 */
package com.sms.gallery.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The app server's settings response, parsed with Gson. Each field's JSON key is given by its
 * SerializedName.
 */
public class AppUpdateResponse {

    /** 1 or 2 apply the settings, 3 disables the account. */
    @SerializedName("a")
    public int status;
    /** May be absent. */
    @SerializedName("b")
    public Settings settings;
    /** 1 disables ads. */
    @SerializedName("c")
    public int disableAd;

    /**
     * The single-letter keys start again at a in each nested class, so a key names a field only
     * within its own class.
     */
    public static class Settings {
        /** 1 turns rotate_data off. */
        @SerializedName("a")
        public int rotateDataOff;
        /** 1 turns show_progress on. */
        @SerializedName("b")
        public int showProgress;
        /** 1 turns reload_ad_view on. */
        @SerializedName("c")
        public int reloadAdView;
        @SerializedName("d")
        public int latestVersionCode;
        /** 1 optional, 2 forced. */
        @SerializedName("e")
        public int updateApp;
        @SerializedName("f")
        public String updateUrl;
        @SerializedName("g")
        public String interstitialPosition;
        @SerializedName("h")
        public String directPosition;
        @SerializedName("i")
        public String rotatePosition;
        @SerializedName("j")
        public String showAdAfterDays;
        /** In ms. */
        @SerializedName("k")
        public int progressDelay;
        @SerializedName("l")
        public int rateUsCount;
        /**
         * Null when key m is absent; when present, a network whose key is missing reads as a ratio
         * of 0.
         */
        @SerializedName("m")
        public Ratios adRatios;
        @SerializedName("n")
        public FacebookIds facebookIds;
        @SerializedName("o")
        public GoogleIds googleIds;
    }

    public static class Ratios {
        @SerializedName("a")
        public int google;
        @SerializedName("b")
        public int facebook;
    }

    public static class FacebookIds {
        @SerializedName("a")
        public String interstitialId;
        @SerializedName("b")
        public String nativeId;
        @SerializedName("c")
        public String bannerId;
    }

    public static class GoogleIds {
        @SerializedName("a")
        public String interstitialId;
        @SerializedName("b")
        public String bannerId;
    }
}
