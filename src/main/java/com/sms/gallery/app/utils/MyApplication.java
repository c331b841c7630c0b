/*
 * Application subclass that owns one banner AdView shared across screens, with an adLoaded flag,
 * and at start-up stores a user agent string. loadAd builds the view and its listener. The
 * listener sets adLoaded on success; on failure it destroys the view and stores the reload_ad_view
 * preference. getAdView, pauseAd, resumeAd and destroyAd act on whichever view is current, and
 * callers reach them through AdUtils.
 */
package com.sms.gallery.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {


    private String TAG=MyApplication.class.getSimpleName();


    /**
     * Written by loadAd, destroyAd and the listener callbacks; adLoaded is reset to false whenever
     * the view is replaced or destroyed.
     */
    public AdView adView;
    public boolean adLoaded=false;

    /**
     * Detaches the view from its parent, destroys it, then clears the reference and the loaded
     * flag.
     */
    public void destroyAd(Context context){

        try{
            AppLog.logDebug(TAG,"call:addDestory");
            if (adView != null) {
                try{
                    if(adView.getParent()!=null)
                        ((ViewGroup)adView.getParent()).removeView(adView);
                }catch (Exception e){
                    AppLog.logException(e);
                }
               adView.destroy();
            }
            // Runs even when adView was already null, so repeated calls leave the same cleared
            // state.
            adView = null;
            adLoaded=false;
        }catch (Exception e){
            AppLog.logException(e);
        }

    }
    /**
     * With a view, detaches it from any parent so the caller can add it to a new layout, since a
     * view can have only one parent. Without one, it calls loadAd and returns the new view, which
     * has not loaded yet. The result is null when loadAd throws before assigning a view.
     */
    public AdView getAdView(Context context){
        if(
           adView!=null) {
            AppLog.logDebug(TAG, "getAdView:!null");
            try {
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);
            }catch (Exception e){
                AppLog.logException(e);
            }
        }else{
            AppLog.logDebug(TAG,"getAdView:null");
            loadAd(context);
        }

        return adView;
    }
    public boolean hasAdView(){
        if(adView!=null)
            return true;
        return false;

    }
    public boolean isAdLoaded(){
        return adLoaded;
    }
    /**
     * True when a view exists and either it has loaded or is still loading. AdUtils.loadAdIfNeeded
     * starts no new load in that case.
     */
    public boolean isAdLoading(){
        if((adView!=null && adLoaded)||(adView!=null && adView.isLoading()) ){
            AppLog.logDebug(TAG,"isAdloading:true");
             return true;
        }
        AppLog.logDebug(TAG,"isAdloading:false");
        return false;
    }
    /**
     * Always replaces the current view with a new one and clears adLoaded until onAdLoaded() sets it. The
     * unit id comes from the stored preference, falling back to googleBannerAdUnitId.
     */
    public void loadAd(final Context context) {

        try {
            adLoaded = false;
            adView = new AdView(context);

            adView.setAdUnitId(AppUtils.getStringPref(context,AdConstants.BANNER_AD_ID_KEY,AdConstants.googleBannerAdUnitId));
            adView.setAdSize(AdSize.BANNER);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }


                // Destroys the view but keeps the reference, so hasAdView stays true and getAdView
                // returns the destroyed view until loadAd or destroyAd replaces it.
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    try {
                        adLoaded = false;
                        try {

                            if (adView != null)
                                adView.destroy();
                            AppUtils.saveBooleanPref(context,"reload_ad_view",true);

                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }catch (Exception e){
                        AppLog.logException(e);
                    }

                }
                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

            });
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }
    /**
     * pauseAd and resumeAd do nothing until onAdLoaded has set adLoaded, so a view that is still
     * loading or has failed is never paused or resumed.
     */
    public void pauseAd(){
        if(adView!=null && adLoaded){
            adView.pause();
        }
    }
    public void resumeAd(){
        if(adView!=null && adLoaded){
            adView.resume();
        }
    }

    /**
     * Stores the system http.agent property with "(" + versionCode + ";" + versionName + ")"
     * appended under the User_Agent preference. The package info is looked up once for each field,
     * and a NameNotFoundException only skips the save.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        try{
            StringBuilder builder = new StringBuilder();
            builder.append("(").append(getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode).append(";")
                    .append(getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName).append(")");
            String userAgent = System.getProperty("http.agent") + builder.toString();
            AppUtils.saveStringPref(getApplicationContext(),"User_Agent",userAgent);
            AppLog.logDebug("onCreate","http.agent:"+AppUtils.getStringPref(getApplicationContext(),"User_Agent",""));
        }catch(PackageManager.NameNotFoundException e){
            AppLog.logException(e);
        }
    }
}
