/*
 * Shows a fading splash logo, updates launch counters and stored ad settings, then opens
 * DashboardActivity unless the service has been marked unavailable. onCreate seeds default
 * preferences on first run. On first run, or when the stored fetch date differs from today, it
 * schedules navigateRunnable, which calls fetchAppData to POST device details to a settings URL.
 * AppDataResponseHandler parses the JSON reply into AppUpdateResponse and writes ad unit IDs,
 * ratios and positions into preferences and into static AdConstants fields. The canProceed flag
 * links the reply to the delayed navigation: status 3 clears it and shows a dialog, status 1 or 2
 * sets it, and navigation runs only while it is true.
 */
package com.sms.gallery.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.sms.gallery.app.crash.CrashHandler;
import com.sms.gallery.app.model.AppUpdateResponse;
import com.sms.gallery.app.network.DeviceInfo;
import com.sms.gallery.app.utils.AdConstants;
import com.sms.gallery.app.utils.AdUtils;
import com.sms.gallery.app.utils.AppLog;
import com.sms.gallery.app.utils.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.Date;

public class SplashActivity extends BaseAdActivity
{
    private String TAG = "SplashActivity";

    LinearLayout logoView;
    /**
     * Read when the post-fade navigation runs, so it reflects whichever of the stored disable flag
     * (onCreate) and the server reply (onSuccess) set it last before that moment.
     */
    boolean canProceed = true;
    /**
     * Static, so the rate-us counter is bumped once per process even if the splash is created
     * again, for example after a rotation.
     */
    static boolean rateCounterUpdated = false;

    /**
     * Posted about 2000 ms after onCreate. Navigation fires about 2000 ms after the 1000 ms fade
     * ends, roughly 3000 ms in total. A reply must therefore arrive within about one second to
     * change canProceed before the dashboard opens.
     */
    Runnable navigateRunnable = new Runnable() {
        public void run() {


            // Without a connection nothing is fetched, and the stored settings from an earlier run
            // stay in effect.
            boolean existsNetwork = AppUtils.isNetworkAvailable(SplashActivity.this);
            if (existsNetwork) {
                fetchAppData();
            }

        }

    };

    /**
     * Sends the device parameters from DeviceInfo to the settings URL. The reply is handled
     * asynchronously by AppDataResponseHandler, so this method returns before any settings are
     * written.
     */
    public void fetchAppData()
    {

        // Repeated here so that direct callers also return early without building a request.
        if (!AppUtils.isNetworkAvailable(SplashActivity.this))
            return;

        try {

            RequestParams params = DeviceInfo.buildRequestParams(SplashActivity.this);
            AsyncHttpClient client = new AsyncHttpClient();
            // A 60-second timeout, so a slow server can reply long after the splash has already
            // moved on.
            client.setTimeout(60 * 1000);
            client.setEnableRedirects(true);

            // An empty string is sent when no User_Agent preference has been stored.
            String userAgent = AppUtils.getStringPref(SplashActivity.this, "User_Agent", "");
            client.setUserAgent(userAgent);

            client.post(SplashActivity.this, DeviceInfo.getSettingsUrl(SplashActivity.this), params, new AppDataResponseHandler());
        }
        catch (Exception e) {
            // Failures while building or sending the request are only logged; the splash still
            // navigates on its own timer.
            AppLog.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //set content view
        setContentView(R.layout.activity_splash);

        logoView = findViewById(R.id.img_animation_logo);

        // Fades the logo from fully transparent to fully opaque over 1000 ms; setFillAfter keeps
        // it opaque after the animation ends.
        AlphaAnimation logoAnimation = new AlphaAnimation(0.0f, 1.0f);
        logoView.startAnimation(logoAnimation);
        logoAnimation.setDuration(1000);
        logoAnimation.setFillAfter(true);

        //initialize the default UncaughtExceptionHandler
        // Installed as the process-wide default, so uncaught exceptions on any thread from here on
        // go to CrashHandler.
        CrashHandler crashHandler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // A stored value of -1 stops counting; otherwise the count goes up by one per launch, for
        // example 3 becomes 4.
        if (AppUtils.getIntPref(this, "app_open_count", 0) != -1) {
            AppUtils.saveIntPref(this, "app_open_count", AppUtils.getIntPref(this, "app_open_count", 0) + 1);
        }

        logoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

                logoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Waits a further 2000 ms after the fade before deciding whether to leave.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // When the account is disabled, the splash stays on screen behind the
                        // dialog and nothing is started.
                        if(canProceed) {
                            Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                            startActivity(i);
                            // Clears this task's activities so that back from the dashboard does
                            // not return to the splash.
                            finishAffinity();
                            finish();
                        }
                    }
                }, 2000);
            }
        });

        if (!rateCounterUpdated) {
            rateCounterUpdated = true;
            // The counter is kept as a string and converted to an int to add one, so "4" is stored
            // back as "5".
            String rateUsValue = AppUtils.getStringPref(this, "rate_us_counter", "0");
            AppUtils.saveStringPref(this, "rate_us_counter", String.valueOf(Integer.parseInt(rateUsValue) + 1));
        }

        // A disable flag saved by an earlier status-3 reply blocks navigation right away, before
        // any new fetch could clear it.
        if(AppUtils.getBooleanPref(this, AdConstants.DISABLE_ACCOUNT_KEY,false)){
            canProceed = false;
            AppUtils.showAlertDialog(this, getString(R.string.no_service_available), false, true);
        }

        // An empty LAST_META_DATE means no successful reply has ever been received, since only
        // onSuccess writes it. This branch therefore seeds every default before the first fetch.
        if (AppUtils.getStringPref(SplashActivity.this, "LAST_META_DATE", "").equals("")) {

            // Resets both disable flags. The account-disabled check above has already run, so this
            // affects only later launches.
            AppUtils.saveBooleanPref(this, AdConstants.DISABLE_ACCOUNT_KEY, false);
            AppUtils.saveBooleanPref(this, AdConstants.DISABLE_AD_KEY, false);
            AppLog.logDebug(TAG, "Ads_params=> set default value false");

            AppUtils.saveIntPref(this, "show_ad_after_days", 0);

            AppUtils.saveBooleanPref(this, "rotate_data", true);

            AppUtils.saveBooleanPref(this, "reload_ad_view", false);

            // Defaults to sending all ad traffic to Google and none to Facebook until the server
            // says otherwise.
            AppUtils.saveIntPref(this, "google_ad_ratio", 100);
            AppUtils.saveIntPref(this, "facebook_ad_ratio", 0);

            AppUtils.saveBooleanPref(SplashActivity.this, "show_progress", true);
            AppUtils.saveIntPref(SplashActivity.this, "PROGRESS_DELAY", 1000);

            // Each of these count and position defaults is written only while the stored value is
            // 0, so a value saved earlier by a reply is kept.
            if (AppUtils.getIntPref(SplashActivity.this, "rate_us_count", 0) == 0) {
                AppUtils.saveIntPref(SplashActivity.this, "rate_us_count", 5);
            }

            if (AppUtils.getIntPref(SplashActivity.this, "interstitial_position", 0) == 0) {
                AppUtils.saveIntPref(SplashActivity.this, "interstitial_position", 7);
            }

            if (AppUtils.getIntPref(SplashActivity.this, "direct_position", 0) == 0) {
                AppUtils.saveIntPref(SplashActivity.this, "direct_position", 5);
            }

            if (AppUtils.getIntPref(SplashActivity.this, "rotate_position", 0) == 0) {
                AppUtils.saveIntPref(SplashActivity.this, "rotate_position", 7);
            }
            // Removing first stops a second pending copy of the fetch from queuing up if onCreate
            // runs again within two seconds.
            handler.removeCallbacks(navigateRunnable);
            handler.postDelayed(navigateRunnable, 2000);
        } else if (!AppUtils.getStringPref(SplashActivity.this, "LAST_META_DATE", "").equals(AppUtils.formatDate((new Date()).getTime(), "dd-MM-yyyy"))) {
            // Refetches when the stored date string differs from today's day-month-year string; a
            // second launch on the same day skips the network call.
            handler.removeCallbacks(navigateRunnable);
            handler.postDelayed(navigateRunnable, 2000);
        }

        try{
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // For a 1080 by 2340 display at 440 dpi this builds " (1080 X 2340 Dpi-440)", with the
            // leading space and parentheses.
            String screenInfo = " (" + displayMetrics.widthPixels + " X " + displayMetrics.heightPixels + " Dpi-"
                    + displayMetrics.densityDpi + ")";

            AppUtils.saveStringPref(this, "screen_information", screenInfo);

            // Recorded only once, on the first launch that finds it empty, and never overwritten
            // here.
            if(AppUtils.getStringPref(this, "last_user_ad_update_date", "").length() == 0){
                AppUtils.saveStringPref(SplashActivity.this.getApplicationContext(), "last_user_ad_update_date",
                        AppUtils.formatDate((new Date()).getTime(), "dd-MM-yyyy"));
            }

        }
        catch(Exception ex){
            AppLog.logException(ex);
        }
    }

    /**
     * Turns the settings reply into stored preferences and static ad IDs. Any exception during
     * parsing or saving is logged and ends processing, leaving the settings written so far in
     * place.
     */
    private class AppDataResponseHandler extends AsyncHttpResponseHandler
    {
        @Override
        public void onFailure(int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {

            // A failed request changes no preference and no flag, so the splash behaves as if
            // offline.
            AppLog.logDebug(TAG, "error:" + error.getMessage());
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){

            try{

                // Saved before the body is checked, so even an empty or unrecognised reply counts
                // as today's fetch and blocks another one until the date changes.
                AppUtils.saveStringPref(SplashActivity.this.getApplicationContext(), "LAST_META_DATE",
                        AppUtils.formatDate((new Date()).getTime(), "dd-MM-yyyy"));

                String appData = new String(responseBody, "UTF-8");

                // An empty body leaves every setting as it was.
                if(appData.length()>0) {

                    AppLog.logDebug(TAG, "UpdateAppData response:" + appData);

                    Type appUpdateType = new TypeToken<AppUpdateResponse>() {
                    }.getType();

                    AppUpdateResponse appUpdateResponse =
                            new Gson().fromJson(appData, appUpdateType);

                    // Status 1 or 2 re-enables the account and applies settings. Status 3 disables
                    // it. Any other status changes nothing beyond the fetch date.
                    if(appUpdateResponse!= null && (appUpdateResponse.status == 1 || appUpdateResponse.status == 2)){

                        canProceed = true;

                        // The raw reply is kept whole in preferences under updateappdata.
                        AppUtils.saveStringPref(SplashActivity.this, "updateappdata", appData);

                        AppUtils.saveBooleanPref(SplashActivity.this, AdConstants.DISABLE_ACCOUNT_KEY, false);

                        if(appUpdateResponse.disableAd == 1){
                            AppUtils.saveBooleanPref(SplashActivity.this, AdConstants.DISABLE_AD_KEY, true);

                        }else{
                            AppUtils.saveBooleanPref(SplashActivity.this, AdConstants.DISABLE_AD_KEY, false);
                        }

                        AppLog.logDebug(TAG, "IsAdViewDisabled Call:" + AppUtils.isAdViewDisabled(SplashActivity.this));

                        // Each ad ID is saved and copied into AdConstants only when non-empty, so
                        // an empty ID keeps the previously stored one.
                        if(appUpdateResponse.settings != null) {

                            if (!appUpdateResponse.settings.googleIds.bannerId.equals("")) {
                                AppUtils.saveStringPref(SplashActivity.this, AdConstants.BANNER_AD_ID_KEY,
                                        appUpdateResponse.settings.googleIds.bannerId);
                                AdConstants.googleBannerAdUnitId = appUpdateResponse.settings.googleIds.bannerId;
                            }

                            if (!appUpdateResponse.settings.facebookIds.bannerId.equals("")) {
                                AppUtils.saveStringPref(SplashActivity.this, AdConstants.FB_BANNER_AD_ID_KEY,
                                        appUpdateResponse.settings.facebookIds.bannerId);
                                AdConstants.facebookBannerAdUnitId = appUpdateResponse.settings.facebookIds.bannerId;
                            }

                            if (!appUpdateResponse.settings.googleIds.interstitialId.equals("")) {
                                AppUtils.saveStringPref(SplashActivity.this, AdConstants.INTERSTITIAL_AD_ID_KEY,
                                        appUpdateResponse.settings.googleIds.interstitialId);
                                AdConstants.googleInterstitialAdUnitId = appUpdateResponse.settings.googleIds.interstitialId;
                            }

                            if (!appUpdateResponse.settings.facebookIds.interstitialId.equals("")) {
                                AppUtils.saveStringPref(SplashActivity.this, AdConstants.FB_INTERSTITIAL_AD_ID_KEY,
                                        appUpdateResponse.settings.facebookIds.interstitialId);
                                AdConstants.facebookInterstitialAdUnitId = appUpdateResponse.settings.facebookIds.interstitialId;
                            }

                            Log.e(TAG, "onSuccess: " + AdConstants.FB_NATIVE_AD_KEY );
                            if (!appUpdateResponse.settings.facebookIds.nativeId.equals("")) {
                                AppUtils.saveStringPref(SplashActivity.this, AdConstants.FB_NATIVE_AD_KEY, appUpdateResponse.settings.facebookIds.nativeId);
                            }

                            AppUtils.saveIntPref(SplashActivity.this, "google_ad_ratio", appUpdateResponse.settings.adRatios.google);
                            AppUtils.saveIntPref(SplashActivity.this, "facebook_ad_ratio", appUpdateResponse.settings.adRatios.facebook);

                            // Checks the static AdConstants IDs, which may still hold earlier
                            // values. If either Facebook ID is empty while the server asks for 100
                            // percent Facebook, the ratios are forced back to 100 Google and 0
                            // Facebook; a ratio of 60 to 40 would be kept as sent.
                            if ((AdConstants.facebookBannerAdUnitId.equals("") || AdConstants.facebookInterstitialAdUnitId.equals(""))
                                    && appUpdateResponse.settings.adRatios.facebook == 100) {
                                AppUtils.saveIntPref(SplashActivity.this, "google_ad_ratio", 100);
                                AppUtils.saveIntPref(SplashActivity.this, "facebook_ad_ratio", 0);
                            }

                            AppUtils.saveIntPref(SplashActivity.this, "rate_us_count", appUpdateResponse.settings.rateUsCount);

                            AppUtils.saveIntPref(SplashActivity.this, "PROGRESS_DELAY", appUpdateResponse.settings.progressDelay);

                            if (appUpdateResponse.settings.rotateDataOff == 1) {
                                AppUtils.saveBooleanPref(SplashActivity.this, "rotate_data", false);
                            } else {
                                AppUtils.saveBooleanPref(SplashActivity.this, "rotate_data", true);
                            }

                            if (appUpdateResponse.settings.showProgress == 1) {
                                AppUtils.saveBooleanPref(SplashActivity.this, "show_progress", true);
                            } else {
                                AppUtils.saveBooleanPref(SplashActivity.this, "show_progress", false);
                            }

                            // Ads are loaded right away only when reload_ad_view is off.
                            if (appUpdateResponse.settings.reloadAdView == 1) {
                                AppUtils.saveBooleanPref(SplashActivity.this, "reload_ad_view", true);

                            } else {
                                AppUtils.saveBooleanPref(SplashActivity.this, "reload_ad_view", false);
                                AdUtils.loadAd(SplashActivity.this);
                            }

                            // Each position arrives as a string. An empty or missing value falls
                            // back to the same default that first-run seeding uses (7, 5, 7 and
                            // 0). A non-numeric value throws into the catch below, so no
                            // preference after it is written.
                            if (appUpdateResponse.settings.interstitialPosition != null && appUpdateResponse.settings.interstitialPosition.length() > 0) {
                                AppUtils.saveIntPref(SplashActivity.this, "interstitial_position",
                                        Integer.parseInt(appUpdateResponse.settings.interstitialPosition));
                            } else {
                                AppUtils.saveIntPref(SplashActivity.this, "interstitial_position", 7);
                            }

                            if (appUpdateResponse.settings.directPosition != null && appUpdateResponse.settings.directPosition.length() > 0) {
                                AppUtils.saveIntPref(SplashActivity.this, "direct_position",
                                        Integer.parseInt(appUpdateResponse.settings.directPosition));
                            } else {
                                AppUtils.saveIntPref(SplashActivity.this, "direct_position", 5);
                            }

                            if (appUpdateResponse.settings.rotatePosition != null && appUpdateResponse.settings.rotatePosition.length() > 0) {
                                AppUtils.saveIntPref(SplashActivity.this, "rotate_position",
                                        Integer.parseInt(appUpdateResponse.settings.rotatePosition));
                            } else {
                                AppUtils.saveIntPref(SplashActivity.this, "rotate_position", 7);
                            }

                            if (appUpdateResponse.settings.showAdAfterDays != null && appUpdateResponse.settings.showAdAfterDays.length() > 0) {
                                AppUtils.saveIntPref(SplashActivity.this, "show_ad_after_days",
                                        Integer.parseInt(appUpdateResponse.settings.showAdAfterDays));
                            } else {
                                AppUtils.saveIntPref(SplashActivity.this, "show_ad_after_days", 0);
                            }

                            // The update mode and URL are stored whatever their values; the mode
                            // check below only reads the local version code.
                            AppUtils.saveIntPref(SplashActivity.this, "update_app", appUpdateResponse.settings.updateApp);
                            AppUtils.saveStringPref(SplashActivity.this, "update_url", appUpdateResponse.settings.updateUrl);

                            if (appUpdateResponse.settings.updateApp == 1 || appUpdateResponse.settings.updateApp == 2) {

                                int updateValue = appUpdateResponse.settings.latestVersionCode;

                                AppUtils.getVersionCode(SplashActivity.this);
                            }
                        }
                    }
                    else if(appUpdateResponse!= null && appUpdateResponse.status == 3){
                        // Blocks the pending navigation if it has not fired yet and saves the
                        // disable flag, so the next launch stops at the dialog in onCreate.
                        canProceed = false;
                        AppUtils.saveBooleanPref(SplashActivity.this, AdConstants.DISABLE_ACCOUNT_KEY,true);
                        AppUtils.showAlertDialog(SplashActivity.this, getString(R.string.no_service_available), false, true);

                    }

                }

            }
            catch(Exception ex){
                AppLog.logException(ex);
            }

        }


    }

}
