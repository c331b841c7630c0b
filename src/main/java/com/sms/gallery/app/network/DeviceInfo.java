/*
 * Builds the server address and the form parameters that identify this install. buildRequestParams
 * reads the installed package's version through PackageManager. getServerUrl appends an endpoint
 * name to the base URL; getSettingsUrl and CrashReportSender both build their addresses with it.
 */
package com.sms.gallery.app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.RequestParams;
import com.sms.gallery.app.R;
import com.sms.gallery.app.utils.AppUtils;

/**
 * What the app tells its server, and where the server is. The base URL is the server_base_url
 * string unless the preference of the same name points elsewhere (a run on this machine sets it).
 */
public class DeviceInfo {

    public static final String SERVER_URL_PREF = "server_base_url";

    public static RequestParams buildRequestParams(Context context) throws PackageManager.NameNotFoundException {
        // Flag 0 asks for no extra package data; only the version fields are read.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("version_code", String.valueOf(packageInfo.versionCode));
        params.put("version_name", packageInfo.versionName);
        params.put("device_id", AppUtils.getDeviceId(context));
        return params;
    }

    /**
     * The settings endpoint the splash posts the device parameters to.
     */
    public static String getSettingsUrl(Context context) {
        return getServerUrl(context, "settings");
    }

    public static String getServerUrl(Context context, String endpoint) {
        // Plain concatenation with no separator, so the base must end with a slash: a base ending
        // in "/" plus "settings" gives the settings path.
        return AppUtils.getStringPref(context, SERVER_URL_PREF, context.getString(R.string.server_base_url)) + endpoint;
    }
}
