/*
 * Static helpers that reach the single application object by casting the context's application
 * context to MyApplication and forwarding ad calls to it. Each helper catches any exception,
 * including a failed cast, passes it to AppLog.logException, and then returns null or false where
 * a value is expected.
 */
package com.sms.gallery.app.utils;

import android.content.Context;

import com.google.android.gms.ads.AdView;

public class AdUtils {

    public static void destroyAd(Context context){
     try{
         ((MyApplication)context.getApplicationContext()).destroyAd(context);
     }catch (Exception e){
         AppLog.logException(e);
     }
    }

    /**
     * Starts a load only when isAdLoading is false, so a view that has loaded or is still loading
     * is kept; loadAd below always replaces the view.
     */
    public static void loadAdIfNeeded(final Context context) {

        try {
            MyApplication application=(MyApplication)context.getApplicationContext();
            if(!application.isAdLoading())
                application.loadAd(context);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }
    /**
     * Returns null if the call throws; MyApplication.getAdView also starts a new load when it
     * holds no view and returns that new view before it has loaded.
     */
    public static AdView getAdView(Context context){
        AdView adView=null;
        try{
            adView= ((MyApplication)context.getApplicationContext()).getAdView(context);
           }catch (Exception e){
            AppLog.logException(e);
        }
        return adView;
    }
    public static boolean hasAdView(Context context){
        try{
          return   ((MyApplication)context.getApplicationContext()).hasAdView();
        }catch (Exception e){
            AppLog.logException(e);
        }
    return false;
    }
    public static boolean isAdLoaded(Context context){
        try{
         return ((MyApplication)context.getApplicationContext()).isAdLoaded();
        }catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
    public static void loadAd(Context context){
        try{
            ((MyApplication)context.getApplicationContext()).loadAd(context);
        }catch (Exception e){
            AppLog.logException(e);
        }
    }
    public static void pauseAd(Context context){
        try{
            ((MyApplication)context.getApplicationContext()).pauseAd();
        }catch (Exception e){
            AppLog.logException(e);
        }
    }
    public static void resumeAd(Context context){
        try{
            ((MyApplication)context.getApplicationContext()).resumeAd();
        }catch (Exception e){
            AppLog.logException(e);
        }
    }
}
