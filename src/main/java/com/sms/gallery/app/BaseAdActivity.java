/*
 * Places banner ads in a container and shows full-screen interstitials from the Google and
 * Facebook SDKs, falling back from one network to the other when a load fails. For banners,
 * setupBannerAd posts bannerCheckRunnable, which calls refreshBannerAd. That either builds a
 * per-activity banner through loadBannerAd or polls the shared AdUtils view every 1500 ms until it
 * is loaded, then starts rotateAdRunnable to toggle the container's visibility. The interstitials
 * sit in static fields shared by every subclass instance: onResume loads one, and processDirectAd
 * shows whichever is loaded, at once or behind a progress dialog, before the caller's AdCallback
 * continues. Flags such as adLoaded, retryPending and canShowAd are written by the Handler
 * runnables and the SDK listeners, and visibility changes on the container are followed by
 * sendBannerUpdateBroadcast.
 */
package com.sms.gallery.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.sms.gallery.app.utils.AdConstants;
import com.sms.gallery.app.utils.AdUtils;
import com.sms.gallery.app.utils.AppLog;
import com.sms.gallery.app.utils.AppUtils;

public class BaseAdActivity extends AppCompatActivity {

    /**
     * Continuation passed to processDirectAd. It runs directly when no interstitial is shown, and
     * otherwise only from the close callback of the Google interstitial listener installed by
     * setupGoogleInterstitial.
     */
    public static interface AdCallback {
        public abstract void onComplete();
    }
    /**
     * Fully qualified name of the runtime subclass, so log lines show which screen produced them.
     */
    public String tag = getClass().getName();
    /**
     * Single handler for all banner runnables. removeCallbacks only cancels posts made through
     * this same instance, so every post and cancel goes through it.
     */
    public Handler handler = new Handler();

    // ads
    static InterstitialAd googleInterstitial;// Google
    /**
     * Both interstitial fields are static, so an ad loaded on one screen can be shown from
     * another. The load methods replace them only when the current instance is absent or not yet
     * loaded.
     */
    static com.facebook.ads.InterstitialAd facebookInterstitial;// Facebook

    /**
     * Created by createProgressDialog and dismissed by the interstitial listeners once an ad is
     * displayed or opened.
     */
    private ProgressDialog progressDialog;


    /**
     * Container for whichever banner is current. It is looked up lazily, either by setupBannerAd
     * with a caller-given id or by the two banner load methods with R.id.adLayout.
     */
    protected LinearLayout adLayout;

    /**
     * Per-activity banners used when the reload_ad_view pref is true. They are destroyed on
     * failure or in onDestroy and set to null so a later load creates a fresh view.
     */
    private com.google.android.gms.ads.AdView googleBannerView;
    private com.facebook.ads.AdView facebookBannerView;

    // variables
    private boolean retryPending = false;

    // ad listeners
    private com.google.android.gms.ads.AdListener googleAdListener = new com.google.android.gms.ads.AdListener() {

        // On failure the dead view is destroyed. Only a load started with isRetry true falls back,
        // and only when the google_ad_ratio pref is exactly 100. Clearing retryPending first, and
        // loadFacebookBannerAd(false) clearing it again, limits the fallback to a single hop.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            try {
                adLoaded = false;
                if(googleBannerView!=null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }
                    AppLog.logDebug("LocalBaseActivity", "isRetry:|| " + retryPending);
                    if (retryPending) {
                        retryPending = false;
                        // Example: loadBannerAd picks Google with isRetry true and the load fails
                        // while google_ad_ratio is 100, so a Facebook banner is requested. If that
                        // one also fails, retryPending is false and the chain stops.
                        if (AppUtils.getIntPref(asFragmentActivity(), "google_ad_ratio", 0) == 100) {
                            loadFacebookBannerAd(false);
                        }
                    }

            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                // rotateAd and loadBannerAd read this flag. rotateAd only rotates once a banner is
                // loaded, and loadBannerAd skips a new request while it is true.
                adLoaded = true;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    };

    /**
     * Mirror of the Google banner listener. A retry Facebook banner that fails falls back to
     * Google when facebook_ad_ratio is 100.
     */
    com.facebook.ads.AdListener facebookAdListener = new com.facebook.ads.AdListener() {
        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            try {
                adLoaded = true;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            try {
                adLoaded = false;
                if (facebookBannerView != null) {
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                if (retryPending) {
                    retryPending = false;

                    // The fallback Google load passes false, so a second failure does not bounce
                    // back to Facebook.
                    if (AppUtils.getIntPref(asFragmentActivity(), "facebook_ad_ratio", 0) == 100) {
                        loadGoogleBannerAd(false);
                    }
                }

            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    };

    // RUNNABLES
    protected Runnable bannerCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Network check before the refresh. refreshBannerAd checks again, so a post that runs
            // after connectivity drops does nothing.
            if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
                refreshBannerAd();
            }
        }
    };

    protected Runnable loadBannerRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posted by refreshBannerAd every 1500 ms while the shared AdUtils view is not
            // loaded. It forms a polling loop that ends once the view reports loaded or
            // removeBannerAd cancels it.
            refreshBannerAd();
        }
    };
    /**
     * Cleared at the start of every banner load and on failure. The onAdLoaded callbacks of both
     * banner listeners set it, and so does refreshBannerAd when the shared AdUtils view is loaded.
     */
    protected boolean adLoaded = false;

    /**
     * Phase flag for rotateAdRunnable. True means the next run shows the container, false means it
     * hides it. rotateAd sets it false before posting.
     */
    protected boolean canShowAd = true;
    /**
     * Copied from the rotate_data pref by setupBannerAd and rotateAd. When true, rotation only
     * ever reveals the banner.
     */
    protected boolean rotateData = false;

    /**
     * Set when a fallback path asks for an interstitial to be shown, and cleared by that
     * interstitial's display or open callback.
     */
    private boolean facebookShowPending = false;
    private boolean googleShowPending = false;

    protected Runnable rotateAdRunnable = new Runnable() {
        @Override
        public void run() {
            // With rotateData true the runnable only reveals a hidden container and never reposts
            // itself. The false branch may first hide the banner for 3000 ms.
            if (rotateData) {
                canShowAd = false;
                if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                    // Dashboard and album-details screens keep the banner hidden in landscape, so
                    // showing it there leaves it GONE.
                    if (asFragmentActivity() instanceof DashboardActivity || asFragmentActivity() instanceof AlbumDetailsActivity) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adLayout.setVisibility(View.GONE);

                        } else {
                            adLayout.setVisibility(View.VISIBLE);

                        }
                    } else {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                    sendBannerUpdateBroadcast();
                }
            } else {
                // Two-phase cycle when rotateData is false. Example: rotateAd sets canShowAd to
                // false and posts. The first run hides a visible banner, sets canShowAd to true
                // and reposts after 3000 ms. The second run shows the banner and ends the cycle.
                if (canShowAd) {
                    canShowAd = false;
                    if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                        if (asFragmentActivity() instanceof DashboardActivity || asFragmentActivity() instanceof AlbumDetailsActivity) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                adLayout.setVisibility(View.GONE);

                            } else {
                                adLayout.setVisibility(View.VISIBLE);

                            }
                        } else {
                            adLayout.setVisibility(View.VISIBLE);
                        }
                        sendBannerUpdateBroadcast();
                    }

                } else {
                    canShowAd = true;
                    // The hide step happens only when the container is currently VISIBLE, but the
                    // repost happens either way, so the show phase still follows.
                    if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                        sendBannerUpdateBroadcast();
                    }
                    handler.postDelayed(rotateAdRunnable, 3000);
                    return;
                }
            }
        }
    };

    private void setupFacebookInterstitial(final Activity activity) {
        // Does nothing when no Facebook interstitial exists. Otherwise it replaces any earlier
        // listener, and the activity is kept only for the counter call on dismissal.
        if (facebookInterstitial != null) {
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    AppLog.logDebug(tag, "ProcessDir fb");
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

                    // Closes the wait dialog opened by showFacebookInterstitialWithProgress once
                    // the interstitial is displayed.
                    if (progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Clears the pending mark set by the Google fallback path once the Facebook ad
                    // is actually on screen.
                    if (facebookShowPending) {
                        facebookShowPending = false;
                    }

                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    // Calls AppUtils.initProgressAdCount with the owning activity after the user
                    // closes the ad. This feeds the counters that processDirectAd compares before
                    // it shows the next interstitial.
                    AppUtils.initProgressAdCount(activity);
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }

                // When the Google interstitial is loaded, only googleShowPending is set
                // and nothing is shown here. Otherwise a Google load starts only when
                // facebook_ad_ratio is 100.
                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    Log.e(tag, "FacebookInterstial processdir onError: ");
                    // A loaded Google ad is only marked as pending here. Displaying it is left to
                    // a later processDirectAd call, which prefers Google when both are loaded.
                    if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                        googleShowPending = true;
                        Log.e(tag, "onError: ----Facebook error show google GoogleInt show: ");
                    } else if (AppUtils.getIntPref(asFragmentActivity(), "facebook_ad_ratio", 0) == 100) {

                        loadGoogleInterstitial();
                    }
                }
            });
        }
    }

    /**
     * The callback is kept by the listener and runs from onAdClosed(), so processDirectAd can return early
     * and still let the caller continue.
     */
    private void setupGoogleInterstitial(final Activity activity, final AdCallback callback) {
        // Each call installs a new listener, so only the callback from the latest call is kept.
        // When loadGoogleInterstitial installs it, the callback is null and closing the ad
        // continues nothing.
        if (googleInterstitial != null) {
            AppLog.logDebug(tag, "HandleGoogleInters: ----" + googleInterstitial.isLoaded());
            googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.e(tag, "process ******* onAdClosed");
                    // The counter call runs before the continuation, so a caller that immediately
                    // calls processDirectAd again sees the updated count.
                    AppUtils.initProgressAdCount(activity);
                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                // Falls back to Facebook: it shows the Facebook ad when that one is loaded, or
                // loads one when google_ad_ratio is 100.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    Log.e(tag, "onAdFailedToLoad: googleInterstial ");
                    if (!googleInterstitial.isLoaded()) {
                        // The Facebook ad is shown here with no progress dialog.
                        // facebookShowPending records the request until onInterstitialDisplayed
                        // clears it.
                        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                            facebookShowPending = true;

                            facebookInterstitial.show();
                        } else if (AppUtils.getIntPref(asFragmentActivity(), "google_ad_ratio", 0) == 100) {
                            loadFacebookInterstitial();
                        }
                    } else {
                        googleInterstitial.show();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Dismisses the wait dialog from showGoogleInterstitialWithProgress once the
                    // ad is open, so the dialog never sits on top of the ad.
                    if (progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (googleShowPending) {
                        googleShowPending = false;
                    }

                }
            });
        }
    }

    /**
     * Load Google banner ads
     */
    private void loadGoogleBannerAd(boolean isRetry) {
        AppLog.logDebug(tag, "loadGoogleBannerAdd Call||");
        // Cleared before the request so rotateAd and loadBannerAd treat the banner as absent until
        // onAdLoaded fires.
        adLoaded = false;
        // Stored for googleAdListener, which reads it to decide whether a failure may fall back to
        // Facebook.
        retryPending = isRetry;
        if (adLayout == null) {
            // Only looked up when setupBannerAd has not set the container yet. This path always
            // uses R.id.adLayout rather than a caller-given id.
            adLayout = findViewById(R.id.adLayout);
            try {
                // Forces software rendering on API level 21 exactly, or on any model whose name
                // contains "nexus" in any letter case. Exceptions here are logged and the load
                // continues.
                boolean older = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean nexus = Build.MODEL.toLowerCase().contains("nexus");
                if (older || nexus)
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                AppLog.logException(e);
            }

        }
        googleBannerView = new com.google.android.gms.ads.AdView(asFragmentActivity());
        // The ad unit id can be overridden through prefs and falls back to the constant.
        googleBannerView.setAdUnitId(AppUtils.getStringPref(
                asFragmentActivity(), AdConstants.BANNER_AD_ID_KEY,
                AdConstants.googleBannerAdUnitId));
        googleBannerView.setAdSize(AdSize.BANNER);
        googleBannerView.setAdListener(googleAdListener);
        Log.e(tag, "loadGoogleBannerAdd:--------- ");

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

        // The request starts before the view is attached, and its outcome arrives asynchronously
        // through googleAdListener.
        googleBannerView.loadAd(adRequest);
        if (adLayout != null) {
            // Clearing the container first keeps exactly one banner in it, replacing any Facebook
            // or shared AdUtils view shown before.
            adLayout.removeAllViews();
            adLayout.addView(googleBannerView);
            // Visibility is decided and broadcast only when the container is GONE. An already
            // visible container is left as is, without a broadcast.
            if (adLayout.getVisibility() == View.GONE) {
                if (this instanceof DashboardActivity || this instanceof AlbumDetailsActivity) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        adLayout.setVisibility(View.GONE);
                    } else {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    adLayout.setVisibility(View.VISIBLE);
                }
                sendBannerUpdateBroadcast();
            }
        }
    }


    /**
     * Load Facebook Interstitial
     */
    public void loadFacebookInterstitial() {
        try {
            // An instance that is already loaded is kept, so repeated calls, for example from each
            // onResume, do not discard a ready ad.
            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                Log.e(tag, "LoadAdFbInterstitial: loaded ");
            } else {
                Log.e(tag, "LoadAdFbInterstitial: not loaded ");
                String placementId = AppUtils.getStringPref(asFragmentActivity(), AdConstants.FB_INTERSTITIAL_AD_ID_KEY, AdConstants.facebookInterstitialAdUnitId);
                facebookInterstitial = new com.facebook.ads.InterstitialAd(asFragmentActivity(), placementId);
                facebookInterstitial.loadAd();
                // The listener is attached after loadAd, using this activity as the owner for the
                // dismissal counter call.
                setupFacebookInterstitial(asFragmentActivity());

            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Load Google Interstitial
     */
    public void loadGoogleInterstitial() {
        try {
            // Same keep-if-loaded rule as the Facebook loader. The new instance gets a listener
            // with a null callback, so its close continues nothing until processDirectAd installs
            // one.
            if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                Log.e(tag, "LoadGoogleInterstital: loaded ");
            } else {
                Log.e(tag, "LoadGoogleInterstital: not loaded ");
                googleInterstitial = new InterstitialAd(asFragmentActivity());
                googleInterstitial.setAdUnitId(AppUtils.getStringPref(asFragmentActivity(), AdConstants.INTERSTITIAL_AD_ID_KEY, AdConstants.googleInterstitialAdUnitId));
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                googleInterstitial.loadAd(adRequest);
                setupGoogleInterstitial(asFragmentActivity(), null);
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Load Random Ad from Enabled Ads
     * FB, GOOGLE
     */
    public void loadRandomAd() {

        // Maps the AppUtils choice to a network: 1 loads Google, 2 loads Facebook, and any other
        // value also loads Google. Example: a return of 0 or 3 requests a Google interstitial.
        int count = AppUtils.getRandomAdType(getApplicationContext());
        AppLog.logDebug(tag, "*** getRandomAd **" + count);
        switch (count) {
            case 1:
                loadGoogleInterstitial();
                break;
            case 2:
                loadFacebookInterstitial();
                break;
            default:
                loadGoogleInterstitial();
        }
    }

    /**
     * Show  Facebook Interstitial with Progress use for to show ad with progress
     */
    public void showFacebookInterstitialWithProgress() {
        try {
            // Needs progressDialog to have been created through createProgressDialog, as
            // processDirectAd does just before calling this.
            if (facebookInterstitial != null) {
                progressDialog.show();
                // After PROGRESS_DELAY milliseconds (1000 unless the pref says otherwise) the ad
                // is shown if it is loaded. Otherwise a fresh load starts, and this call does not
                // show that ad when it completes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                            facebookInterstitial.show();
                        } else {
                            loadFacebookInterstitial();
                        }
                    }
                }, AppUtils.getIntPref(asFragmentActivity(), "PROGRESS_DELAY", 1000));

            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Show  Google Interstitial with Progress use for to show ad with progress
     */
    public void showGoogleInterstitialWithProgress() {
        // Same flow as the Facebook variant. The dialog is dismissed from the listener's onAdOpened().
        try {
            if (googleInterstitial != null) {
                // The dialog stays up until the Google listener's onAdOpened dismisses it.
                progressDialog.show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                            googleInterstitial.show();
                        } else {

                            // Starts a fresh load. That load installs a listener with a null
                            // callback, so this call cannot display it.
                            loadGoogleInterstitial();
                        }
                    }
                }, AppUtils.getIntPref(asFragmentActivity(), "PROGRESS_DELAY", 1000));

            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Lets callers pass this activity wherever the AppUtils and AdUtils helpers take a
     * FragmentActivity context.
     */
    public FragmentActivity asFragmentActivity() {
        return this;
    }

    /**
     * create Progress Dialog
     *
     * @return Progress Dialog
     */
    public ProgressDialog createProgressDialog() {

        // A dialog that is still showing is dismissed before the field is replaced, so it is not
        // left on screen without a reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Themed context from AppUtils, so the dialog follows the app's dialog style.
        ContextThemeWrapper dialogContext = AppUtils.createDialogThemeContext(asFragmentActivity());
        progressDialog = new ProgressDialog(dialogContext);
        progressDialog.setMessage("Please wait...");
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(true);
        // The dialog can be cancelled only when the rotate_data pref is false. With rotate_data
        // true, the user must wait for the interstitial to open.
        progressDialog
                .setCancelable(!AppUtils.getBooleanPref(asFragmentActivity(),
                        "rotate_data", false));
        return progressDialog;
    }


    /**
     * Written by setupBannerAd and rotateAd, and read on every run of rotateAdRunnable.
     */
    protected void setRotateData(boolean rotate) {
        this.rotateData = rotate;
    }

    /**
     * it check internet available or not and load ad with delay
     */
    protected void refreshBannerAd() {
        // Two modes chosen by the reload_ad_view pref. When true, loadBannerAd builds a
        // per-activity banner. When false, the shared AdUtils view is used, and it is either
        // attached with rotation scheduled or polled until it loads.
        if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
            // Cancelling the pending poll first keeps at most one polling chain alive when refresh
            // is called from several places.
            handler.removeCallbacks(loadBannerRunnable);
            if (AppUtils.getBooleanPref(this,
                    "reload_ad_view", Boolean.FALSE)) {
                loadBannerAd();
            } else {
                if (AdUtils.isAdLoaded(asFragmentActivity())) {
                    // In shared-view mode loadBannerAd does not touch adLoaded, so it is set here
                    // once AdUtils reports the view loaded. The first rotation is then scheduled
                    // for 3000 ms later.
                    loadBannerAd();
                    adLoaded = true;
                    handler.removeCallbacks(rotateAdRunnable);
                    handler.postDelayed(rotateAdRunnable, 3000);
                } else {
                    // While the shared view is loading, the container is hidden. A load is
                    // requested and the check repeats after 1500 ms through loadBannerRunnable.
                    adLoaded = false;
                    if (adLayout != null
                            && adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                        sendBannerUpdateBroadcast();
                    }
                    AdUtils.loadAdIfNeeded(asFragmentActivity());
                    handler.postDelayed(loadBannerRunnable, 1500);
                }
            }
        }
    }

    /**
     * load Banner Ads
     */
    protected void loadBannerAd() {
        AppLog.logDebug(tag, "loadBannerAd ||");

        // Requires network and an existing container. Without either, the call is a no-op.
        if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
            if (adLayout != null) {
                try {

                    if (AppUtils.getBooleanPref(this,
                            "reload_ad_view", Boolean.FALSE)) {
                        // A new banner is requested only when no Google banner exists or the last
                        // load has not succeeded. Each pick passes isRetry true, so a failure may
                        // switch to the other network once.
                        if (googleBannerView == null || !adLoaded) {
                            AppLog.logDebug(tag, "loadBannerAd  IN ||");
                            int count = AppUtils.getRandomAdType(getApplicationContext());
                            AppLog.logDebug(tag, "*** getRandomAd **" + count);
                            // Same mapping as loadRandomAd: 1 picks Google, 2 picks Facebook,
                            // anything else picks Google.
                            switch (count) {
                                case 1:
                                    loadGoogleBannerAd(true);
                                    break;
                                case 2:
                                    loadFacebookBannerAd(true);
                                    break;
                                default:
                                    loadGoogleBannerAd(true);
                            }
                        }
                    } else {
                        AppLog.logDebug(tag, "loadGoogleBannerAdd AddUtils.getAdView Call");

                        // Shared-view mode: the container is cleared, its visibility is set and
                        // broadcast, and then the AdUtils view is attached, so receivers are
                        // notified before the view is added.
                        adLayout.removeAllViews();

                            // This branch sets visibility and broadcasts without checking the
                            // current state, unlike the load methods.
                            if ((asFragmentActivity() instanceof DashboardActivity) || asFragmentActivity() instanceof AlbumDetailsActivity)
                                if (getResources().getConfiguration()
                                        .orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    adLayout.setVisibility(View.GONE);
                                    AppLog.logDebug(tag + "landscape", "visible");
                                } else {
                                    adLayout.setVisibility(View.VISIBLE);
                                    AppLog.logDebug(tag + "landscape", "gone");
                                }
                            else {
                                adLayout.setVisibility(View.VISIBLE);
                                AppLog.logDebug(tag + "landscape", "gone");
                            }

                            sendBannerUpdateBroadcast();

                            adLayout.addView(AdUtils.getAdView(asFragmentActivity()));


                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

        }
    }

    /**
     * loads fb banner ads
     *
     * @param isRetry whether to fall back to the google banner if this one fails
     */
    public void loadFacebookBannerAd(boolean isRetry) {
        try {
            AppLog.logDebug(tag, "loadFacebookBannerAdd Call ||");
            // Same reset as the Google loader, so the flags describe only the request being made
            // now.
            adLoaded = false;
            retryPending = isRetry;
            if (adLayout == null) {
                adLayout = (LinearLayout) findViewById(R.id.adLayout);
                try {
                    boolean older = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                    boolean nexus = Build.MODEL.toLowerCase().contains("nexus");
                    if (older || nexus)
                        adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } catch (Exception e) {
                    AppLog.logException(e);
                }

            }

            AppLog.logDebug("LocalBaseActivity", "isRetry:|| " + isRetry);
            // A retry load asks for the fixed 320x50 size. The non-retry fallback from a failed
            // Google banner asks for the 50-dp-high width-filling size.
            if (isRetry) {
                String placementId = AppUtils.getStringPref(asFragmentActivity(), AdConstants.FB_BANNER_AD_ID_KEY, AdConstants.facebookBannerAdUnitId);
                facebookBannerView = new com.facebook.ads.AdView(asFragmentActivity(), placementId, com.facebook.ads.AdSize.BANNER_320_50);
            } else {
                String placementId = AppUtils.getStringPref(asFragmentActivity(), AdConstants.FB_BANNER_AD_ID_KEY, AdConstants.facebookBannerAdUnitId);
                facebookBannerView = new com.facebook.ads.AdView(asFragmentActivity(), placementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            }
            // The listener is attached before loadAd, so the outcome reaches facebookAdListener.
            facebookBannerView.setAdListener(facebookAdListener);
            facebookBannerView.loadAd();

            if (adLayout != null) {
                adLayout.removeAllViews();
                adLayout.addView(facebookBannerView);
                if (adLayout.getVisibility() == View.GONE) {
                    if (asFragmentActivity() instanceof DashboardActivity || asFragmentActivity() instanceof AlbumDetailsActivity) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adLayout.setVisibility(View.GONE);

                        } else {
                            adLayout.setVisibility(View.VISIBLE);

                        }
                    } else {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                    sendBannerUpdateBroadcast();
                }

            }
        } catch (Resources.NotFoundException e) {
            AppLog.logException(e);
        }
    }


    /**
     * preload ads
     */
    public void preloadAds() {
        try {
            // Only counters move here, through three AppUtils increments. No ad is requested. The
            // gates are that the first ad is enabled, the ad view is not disabled, no progress ad
            // is due yet, and the network is up.
            if (AppUtils.isFirstAdEnabled(asFragmentActivity()) && !AppUtils.isAdViewDisabled(asFragmentActivity())
                    && !AppUtils.canShowProgressAd(asFragmentActivity())) {
                if (AppUtils.isNetworkAvailable(asFragmentActivity())) {
                    AppUtils.incrementCommonCounter(asFragmentActivity());
                    AppUtils.incrementProgressAdCounter(asFragmentActivity());
                    AppUtils.incrementAdCounter(asFragmentActivity());
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Process Ads like to show ads with progress or without progress
     */
    public void processDirectAd(final Activity activity, final AdCallback callback) {
        // callback must be non-null, because it is called without a check whenever nothing is
        // shown. When an ad is shown the method returns early, and only the Google listener
        // installed here continues the caller on close. Exceptions are logged, and the callback is
        // not run.
        try {

            // With no network, or when AppUtils says a progress ad is due, the caller continues at
            // once with a fade transition.
            if (AppUtils.isNetworkAvailable(asFragmentActivity()) && !AppUtils.canShowProgressAd(activity)) {
                AppLog.logDebug(tag, "ProcessDir");
                // With neither interstitial created there is nothing to show, so the caller
                // continues immediately with the fade transition.
                if (googleInterstitial == null && facebookInterstitial == null) {
                    callback.onComplete();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                } else if (googleInterstitial != null) {
                    if (googleInterstitial != null) {
                        AppLog.logDebug(tag, "processDirectAd: googleInterstial is not null....");
                        setupGoogleInterstitial(activity, callback);
                    } else {
                        AppLog.logDebug(tag, "processDirectAd: googleInterstial is null....");

                        loadGoogleInterstitial();
                    }
                } else if (facebookInterstitial != null) {
                    AppLog.logDebug(tag, "processDirectAd: FaceboookInterstial is not null....");
                    setupFacebookInterstitial(activity);
                } else {
                    AppLog.logDebug(tag, "processDirectAd: FaceboookInterstial is null....");
                    loadFacebookInterstitial();
                }

                // The DISABLE_AD_KEY pref set to true turns interstitials off, so the caller
                // continues.
                if (!AppUtils.getBooleanPref(activity,
                        AdConstants.DISABLE_AD_KEY,
                        Boolean.FALSE)) {
                    boolean isGoogleAdLoaded = false;
                    boolean isFacebookAdLoaded = false;
                    boolean isShowGoogle = false;
                    boolean isAdLoaded = false;
                    if (googleInterstitial != null) {
                        isGoogleAdLoaded = googleInterstitial.isLoaded();
                    } else {
                        isGoogleAdLoaded = false;
                    }
                    if (facebookInterstitial != null) {
                        isFacebookAdLoaded = facebookInterstitial.isAdLoaded();
                    } else {
                        isFacebookAdLoaded = false;
                    }


                    // Google wins when both are loaded. Facebook is used only when Google is not
                    // ready.
                    if (isGoogleAdLoaded) {
                        isAdLoaded = true;
                        isShowGoogle = true;
                    } else if (isFacebookAdLoaded) {
                        isAdLoaded = true;
                        isShowGoogle = false;
                    }

                    AppLog.logDebug(tag, "*******************************************************");
                    AppLog.logDebug(tag, "*** isAdLoaded : " + isAdLoaded);
                    AppLog.logDebug(tag, "*** isGoogleAdLoaded : " + isGoogleAdLoaded);
                    AppLog.logDebug(tag, "*** isFacebookAdLoaded : " + isFacebookAdLoaded);
                    AppLog.logDebug(tag, "*** isShowGoogle: " + isShowGoogle);
                    AppLog.logDebug(tag, "*******************************************************");
                    if (isAdLoaded) {
                        AppLog.logDebug("LocalBaseActivity", "counter: " + AppUtils.getIntPref(activity, "ad_counter_progress", 0));
                        AppLog.logDebug("LocalBaseActivity", "PROGRESS_AD_COUNT: " + AppUtils.getIntPref(activity, "progress_ad_count", 1));
                        // An ad is shown only when ad_counter_progress has reached
                        // progress_ad_count (defaults 0 and 1). Example: with the count at 1, a
                        // counter of 0 continues without an ad, while a counter of 1 or more shows
                        // one.
                        if (AppUtils.getIntPref(activity, "progress_ad_count", 1) <= AppUtils.getIntPref(activity, "ad_counter_progress", 0)) {
                            // The show_progress pref chooses between a wait dialog followed by a
                            // delayed show, and an immediate show.
                            if (AppUtils.getBooleanPref(activity,
                                    "show_progress",
                                    Boolean.FALSE)) {
                                progressDialog = createProgressDialog();

                                if (isShowGoogle) {
                                    if (isGoogleAdLoaded) {

                                        showGoogleInterstitialWithProgress();
                                    }
                                } else {
                                    if (isFacebookAdLoaded) {
                                        showFacebookInterstitialWithProgress();
                                    }
                                }
                            } else {
                                if (isShowGoogle) {

                                    if (isGoogleAdLoaded) {
                                        AppLog.logDebug(tag, "isGoogleAdLoaded");
                                        googleInterstitial.show();
                                    }
                                } else {

                                    if (isFacebookAdLoaded) {
                                        facebookInterstitial.show();
                                    }
                                }

                            }
                            // Returning here skips both the callback and the fade transition. The
                            // shown ad's listener decides what happens next.
                            return;
                        } else {
                            callback.onComplete();
                        }

                    } else {
                        callback.onComplete();
                    }
                } else {
                    callback.onComplete();
                }
            } else {
                callback.onComplete();
            }
            // Reached only on paths that have already called the callback, so the fade applies to
            // the screen change the caller made.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /*
    * stop ad
    * */
    public void removeBannerAd() {
        try {
            // All three runnables are cancelled first, so a pending poll or rotation cannot make
            // the container visible again after removal.
            handler.removeCallbacks(bannerCheckRunnable);
            handler.removeCallbacks(loadBannerRunnable);
            handler.removeCallbacks(rotateAdRunnable);
            if (adLayout != null) {
                adLayout.removeAllViews();
                if (adLayout.getVisibility() == View.VISIBLE) {
                    adLayout.setVisibility(View.GONE);
                    sendBannerUpdateBroadcast();
                }
            }
            try {

                // The shared AdUtils view is destroyed only if it exists and reports loaded. The
                // per-activity Google banner is always destroyed and cleared.
                if (AdUtils.hasAdView(asFragmentActivity())) {
                    if (AdUtils.isAdLoaded(asFragmentActivity())) {
                        AdUtils.destroyAd(asFragmentActivity());
                    }
                }
                adLoaded = false;
                if (googleBannerView != null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }

            } catch (Exception e) {
                AppLog.logException(e);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void rotateAd() {
        try {
            AppLog.logDebug(tag, "rotateAd Call");
            if (adLayout != null) {
                // Rotation needs both a container and a loaded banner. Otherwise the counter does
                // not move either.
                if (adLoaded) {
                    AppLog.logDebug(tag, "rotateAd Call with add loaded");
                    // The counter is incremented before AppUtils decides, so every call counts
                    // toward the next rotation even when this one is not allowed.
                    AppUtils.incrementRotateAdCounter(asFragmentActivity());
                    if (AppUtils.canShowRotateAd(asFragmentActivity())) {
                        setRotateData(AppUtils
                                .getBooleanPref(asFragmentActivity(),
                                        "rotate_data",
                                        Boolean.FALSE));
                        AppLog.logDebug(tag, "canShowRotateAd Now");
                        // Forcing canShowAd to false makes the first non-rotate run take the hide
                        // branch. Removing pending posts first prevents two rotation chains
                        // running at once.
                        canShowAd = false;
                        handler.removeCallbacks(rotateAdRunnable);
                        handler.post(rotateAdRunnable);
                    }
                }


            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * notify album and photo details screens that the banner changed
     */
    public void sendBannerUpdateBroadcast() {
        // Only album-details and photo-details screens are notified. Receivers get a local
        // broadcast with action update_data_receiver and extra banner_ads set to "true", so other
        // screens send nothing.
        if (asFragmentActivity() instanceof AlbumDetailsActivity
                || asFragmentActivity() instanceof PhotoDetailsActivity) {
            Intent intent = new Intent("update_data_receiver");
            intent.putExtra("banner_ads", "true");
            LocalBroadcastManager.getInstance(asFragmentActivity()).sendBroadcast(intent);
        }

    }

    /**
     * call to setup banner ads
     *
     * @param id layout id to set banner ad
     */
    public void setupBannerAd(int id) {
        // rotateData is refreshed from the pref on every call, even when the container is already
        // known.
        setRotateData(AppUtils.getBooleanPref(asFragmentActivity(), "rotate_data", Boolean.FALSE));
        if (adLayout == null) {
            // The container is found with the caller's id only the first time. Later calls keep
            // the view already stored.
            adLayout = (LinearLayout) findViewById(id);
            try {
                boolean older = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean nexus = Build.MODEL.toLowerCase().contains("nexus");
                if (older || nexus)
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        try {
            // A banner is scheduled only when all four AppUtils checks pass. The 1500 ms delay
            // goes through bannerCheckRunnable after cancelling any earlier post. Otherwise any
            // current banner is torn down.
            if (AppUtils.isFirstAdEnabled(asFragmentActivity())
                    && !AppUtils.isAdViewDisabled(asFragmentActivity())
                    && !AppUtils.canShowProgressAd(asFragmentActivity())
                    && AppUtils.isNetworkAvailable(asFragmentActivity())) {
                handler.removeCallbacks(bannerCheckRunnable);
                handler.postDelayed(bannerCheckRunnable, 1500);
            } else {
                removeBannerAd();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    @Override
    public void onBackPressed() {

        // Counters and rotation run before the screen closes, and the activity is finished
        // directly rather than through the superclass back handling.
        preloadAds();
        rotateAd();
        asFragmentActivity().finish();
    }


    @Override
    protected void onDestroy() {
        try {
            // Runnables are cancelled before the views are destroyed, so no delayed post touches a
            // destroyed banner.
            handler.removeCallbacks(bannerCheckRunnable);
            handler.removeCallbacks(loadBannerRunnable);
            handler.removeCallbacks(rotateAdRunnable);
            Log.e(tag, "Desttoy");
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Only the Facebook interstitial is destroyed here. The Google one stays in its static
        // field.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();

        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // The shared view is paused only when it exists and is loaded. The per-activity Google
            // banner is paused as well.
            if (AdUtils.hasAdView(asFragmentActivity())) {
                if (AdUtils.isAdLoaded(asFragmentActivity()))
                    AdUtils.pauseAd(asFragmentActivity());
            }
            if (googleBannerView != null) {
                googleBannerView.pause();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug(tag, "LocalBaseActivity :: onResume");

        // Each resume requests an interstitial for a network chosen by AppUtils. The loaders keep
        // an ad that is already loaded, so this does not discard a ready one.
        loadRandomAd();
        Log.e(tag, "0");
        try {
            if (AdUtils.hasAdView(asFragmentActivity())) {
                // Banner setup is rerun only when the shared AdUtils view exists and is loaded. In
                // that case it is resumed first and then scheduled again through setupBannerAd.
                if (AdUtils.isAdLoaded(asFragmentActivity())) {
                    AdUtils.resumeAd(asFragmentActivity());
                    Log.e(tag, "1");
                    setupBannerAd(R.id.adLayout);
                }
            }
            if (googleBannerView != null) {
                Log.e(tag, "2");

                // Undoes the pause done in onPause for the per-activity Google banner.
                googleBannerView.resume();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
