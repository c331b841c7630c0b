package com.sms.gallery.app.model;

/**
 * The app server's settings response, parsed with Gson. The field names are the server's JSON
 * keys.
 */
public class AppUpdateResponse {

    /** Status: 1 or 2 apply the settings, 3 disables the account. */
    public int a;
    /** Settings; may be absent. */
    public Settings b;
    /** 1 disables ads. */
    public int c;

    public static class Settings {
        /** 1 turns rotate_data off. */
        public int a;
        /** 1 turns show_progress on. */
        public int b;
        /** 1 turns reload_ad_view on. */
        public int c;
        /** Latest version code. */
        public int d;
        /** update_app mode: 1 optional, 2 forced. */
        public int e;
        /** update_url. */
        public String f;
        /** interstitial_position. */
        public String g;
        /** direct_position. */
        public String h;
        /** rotate_position. */
        public String i;
        /** show_ad_after_days. */
        public String j;
        /** PROGRESS_DELAY in ms. */
        public int k;
        /** rate_us_count. */
        public int l;
        public Ratios m;
        public FacebookIds n;
        public GoogleIds o;
    }

    public static class Ratios {
        /** Google share. */
        public int a;
        /** Facebook share. */
        public int b;
    }

    public static class FacebookIds {
        /** Interstitial id. */
        public String a;
        /** Native id. */
        public String b;
        /** Banner id. */
        public String c;
    }

    public static class GoogleIds {
        /** Interstitial id. */
        public String a;
        /** Banner id. */
        public String b;
    }
}
