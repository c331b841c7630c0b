/*
 * Static helpers for a gallery app: preference storage, ad pacing counters, dialogs and toasts,
 * sharing and media-scan refresh, date and size formatting, and storage and device queries. Int
 * and boolean values are kept in a private preferences file named after the package, while strings
 * (including the JSON favorites list) go to the default shared preferences, so a value must be
 * read with the getter of the same type it was saved with. Ad pacing runs in cycles: the increment
 * methods advance counters in preferences, and the canShow methods compare them with a randomly
 * chosen threshold, resetting counters and picking a new threshold when a cycle ends.
 */
package com.sms.gallery.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sms.gallery.app.R;
import com.sms.gallery.app.model.Folder;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Log tag shared by the debug messages in this class.
     */
    private static String TAG = "Utils";
    /**
     * Dialog last shown by showAlertDialog; dismissDialog closes it and clears it, so at most one
     * such alert is tracked at a time.
     */
    static Dialog dialog;
    /**
     * Dialog last shown by showSettingsDialog; dismissDialog never touches it.
     */
    static AlertDialog alertDialog;

    /**
     * Returns the ANDROID_ID secure setting, falling back to the fixed text "No DeviceId" when the
     * setting is null or empty or the lookup throws.
     */
    public static String getDeviceId(Context context) {
        String retVal = "No DeviceId";
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (deviceId != null && deviceId.length() > 0) {
                retVal = deviceId;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retVal;
    }


    /**
     * Advances both progress counters by one. canShowProgressAd reads them and resets them
     * separately, so the two can drift apart after a reset.
     */
    public static void incrementProgressAdCounter(Context context) {
        saveIntPref(context, "progress_ad_counter", getIntPref(context, "progress_ad_counter", 0) + 1);
        saveIntPref(context, "ad_counter_progress", getIntPref(context, "ad_counter_progress", 0) + 1);

        AppLog.logDebug(TAG, "PROGRESS_AD_COUNTER *** " + getIntPref(context, "progress_ad_counter", 0));
        AppLog.logDebug(TAG, "AD_COUNTER_PROGRESS *** " + getIntPref(context, "ad_counter_progress", 0));
    }


    /**
     * Increments the shared counter and then broadcasts its new value in the "some_msg" extra. A
     * failed broadcast is only printed, so the stored increment is kept either way.
     */
    public static void incrementCommonCounter(Activity context) {
        saveIntPref(context, "Common_Counter", getIntPref(context, "Common_Counter", 0) + 1);
        try {
            context.sendBroadcast(new Intent("android.intent.action.SETCOMMONPREF").putExtra("some_msg", getIntPref(context, "Common_Counter", 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Read-modify-write of the plain ad counter; it starts from 0 when the key is absent.
     */
    public static void incrementAdCounter(Context context) {
        saveIntPref(context, "ad_counter", getIntPref(context, "ad_counter", 0) + 1);
    }

    /**
     * Advances the pair of rotate counters that canShowRotateAd compares with rotate_position and
     * rotate_ad_count.
     */
    public static void incrementRotateAdCounter(Context context) {
        saveIntPref(context, "rotate_ad_counter", getIntPref(context, "rotate_ad_counter", 0) + 1);
        saveIntPref(context, "ad_counter_rotate", getIntPref(context, "ad_counter_rotate", 0) + 1);

    }

    /**
     * Checks Wi-Fi first and then mobile data, and a network that is still connecting counts as
     * available. A missing ConnectivityManager, missing network info or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            Boolean retVal = false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo nwInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo nwInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((nwInfoWifi != null) && (nwInfoWifi.isConnectedOrConnecting())) {
                    retVal = true;
                } else if ((nwInfoMobile != null) && (nwInfoMobile.isConnectedOrConnecting())) {
                    retVal = true;
                }
            }
            return retVal;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * True when the package carries FLAG_SYSTEM, tested bitwise because flags packs many bits into
     * one int.
     */
    private static boolean isSystemApp(ApplicationInfo ai){
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Opens the store details page for this app's own package id; a failure such as no activity
     * that can handle the link is logged and ignored.
     */
    public static void openPlayStorePage(Activity context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Math.random() lies in [0, 1), so min + random * (max - min + 1) truncates to a whole number
     * from min to max, and the result is capped at max. Example: min 5, max 7 gives range 3, and
     * random 0.9 gives 5 + 2.7 = 7.7, which truncates to 7.
     */
    public static int getRandomInRange(int min, int max) {
        final double range = max - min + 1;
        final int k = (int) (min + Math.random() * range);
        if (k < max)
            return k;
        else
            return max;
    }

    /**
     * Asks the media scanner to index one file. The scan runs asynchronously, so the listener
     * below runs later, and exceptions thrown there are caught inside it rather than by the outer
     * try.
     */
    public static void refreshGallery(final Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{file
                            .getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            AppLog.logDebug(TAG, "Gallery Refreshed Successfully");
                            try {
                                if (path != null) {
                                    AppLog.logDebug(TAG, "Gallery Refreshed path:" + path);
                                }
                                // With a content uri from the scan, KitKat and later delete the
                                // entry at that uri and broadcast MEDIA_MOUNTED for it. Older
                                // versions broadcast MEDIA_MOUNTED for the whole external storage
                                // root.
                                if (uri != null) {
                                    AppLog.logDebug(TAG, "Gallery Refreshed uri:" + uri);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        context.getContentResolver().delete(uri, null, null);
                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                                    } else {
                                        File externalStorage = Environment.getExternalStorageDirectory();
                                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                                Uri.parse("file://" + externalStorage));
                                        context.sendBroadcast(scanFileIntent);
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Starts a new progress-ad cycle by zeroing both counters and picking a threshold. Positions
     * above 3 pick from position-2 to position, so the default 7 gives 5 to 7, and a position of 3
     * picks from 1 to 3. The value is read back only for logging.
     */
    public static void initProgressAdCount(Context context) {
        int interstitial_position = getIntPref(context, "interstitial_position", 7);

        saveIntPref(context, "progress_ad_counter", 0);
        saveIntPref(context, "ad_counter_progress", 0);
        int progress_ad_count = AppUtils.getRandomInRange(interstitial_position > 3 ? interstitial_position - 2 : 1, interstitial_position);
        saveIntPref(context, "progress_ad_count", progress_ad_count);

        int progressAdCount = getIntPref(context, "progress_ad_count", 0);
        AppLog.logDebug(TAG, "canShowAd set after progress_ad_count:" + progressAdCount);
    }


    /**
     * Stamps each item with its list index before serializing, so the stored JSON keeps the order
     * as positions, then saves it as one string under "favorites". The list passed in is changed
     * in place.
     */
    public static void saveFavorites(Context context, ArrayList<Folder.MediaItem> mediaItems) {
        for (int i = 0; i < mediaItems.size(); i++) {
            mediaItems.get(i).setPosition(i);
        }

        String jsonList = new Gson().toJson(mediaItems);
        saveStringPref(context, "favorites", jsonList);

        for (int i = 0; i < mediaItems.size(); i++) {
                    AppLog.logDebug("set_fav_images=>", mediaItems.get(i).getPath()+"");

        }
    }

    /**
     * apply() writes to disk asynchronously, but later reads in this process already see the new
     * value, which the read-then-increment callers depend on.
     */
    public static void saveIntPref(Context context, String pref_name, int value) {
        try {
            SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE).edit();
            sp.putInt(pref_name, value);
            sp.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void saveBooleanPref(Context context, String pref_name, Boolean value) {
        try {
            SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE).edit();
            sp.putBoolean(pref_name, value);
            sp.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes to the default shared preferences, a different file from the one saveIntPref and
     * saveBooleanPref use. It has no try/catch, unlike those two.
     */
    public static void saveStringPref(Context context, String pref_name, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(pref_name, value).apply();
    }

    /**
     * Sends the image as a content uri together with a promo text and store link through a
     * chooser. getUriForFile needs a FileProvider registered under the authority
     * "<package>.provider" whose paths cover the file, otherwise it throws and the share is only
     * logged.
     */
    public static void shareImage(Context context, String imagePath) {

        try {
            String msgToShare = "Use Amazing Gallery app ";

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String shareSub = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            msgToShare += "\n" + shareSub;
            share.putExtra(Intent.EXTRA_TEXT, msgToShare);

            File media = new File(imagePath);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", media);
            share.putExtra(Intent.EXTRA_STREAM, uri);

            context.startActivity(Intent.createChooser(share, "Share Using"));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Closes any alert still tracked in the static field first, so a new call replaces the old
     * dialog instead of stacking on it. Ok dismisses the dialog and, when requested, finishes the
     * activity.
     */
    public static void showAlertDialog(Activity activity, String message, boolean isCancelable, boolean isFinishActivityNeeded) {

        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

            builder.setMessage(message);
            builder.setCancelable(isCancelable);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                        if (isFinishActivityNeeded)
                            activity.finish();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });

            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows a non-cancelable prompt whose Settings button opens the system settings screen and
     * whose Cancel button finishes the activity.
     */
    public static void showSettingsDialog(final Activity activity, String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        activity.startActivity(appSettingsIntent);

                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        activity.finish();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();

            // Button colors are set only after show(), because getButton returns null until the
            // dialog has been shown.
            int color = activity.getResources().getColor(R.color.colorPrimary);

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);

        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * Inflates R.layout.custom_toast, which must contain a TextView with id text or this throws,
     * and shows the message in it for the long duration.
     */
    public static void showCustomToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Picks the Holo light dialog theme on Honeycomb and later, and the older light no-title theme
     * before that.
     */
    public static ContextThemeWrapper createDialogThemeContext(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            return new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
        }
    }

    /**
     * Reads a flag from the package-named preferences file; an absent key means false.
     */
    public static boolean isFirstAdEnabled(Context context) {
        return AppUtils.getBooleanPref(context, PrefKeys.FIRST_AD_ENABLED, false);
    }

    public static boolean isAdViewDisabled(Context context) {
        return AppUtils.getBooleanPref(context, PrefKeys.AD_VIEW_DISABLED, false);
    }


    /**
     * Decides whether a progress ad is due. Three cases are checked in order: the
     * ad_counter_progress counter equals interstitial_position (ad due, new threshold),
     * progress_ad_counter has reached the position (no ad, new threshold), or ad_counter_progress
     * has reached the current threshold (ad due). Example with position 7 and threshold 6: at
     * count 6 the last case returns true and sets the threshold to 8, so it cannot fire again
     * before the count reaches 7, where the first case returns true and picks a new threshold.
     */
    public static boolean canShowProgressAd(Context context) {

        try {
            int progress_ad_counter = getIntPref(context, "progress_ad_counter", 0);
            int interstitial_position = getIntPref(context, "interstitial_position", 7);
            int ad_counter_progress = getIntPref(context, "ad_counter_progress", 0);

            // When no threshold has been stored yet, the position itself is used as the threshold.
            int progress_ad_count = getIntPref(context, "progress_ad_count", interstitial_position);

            AppLog.logDebug(TAG, "#### canShowAd progress_ad_counter:" + progress_ad_counter);
            AppLog.logDebug(TAG, "#### canShowAd interstitial_position:" + interstitial_position);
            AppLog.logDebug(TAG, "#### canShowAd ad_counter_progress:" + ad_counter_progress);
            AppLog.logDebug(TAG, "#### canShowAd progress_ad_count:" + progress_ad_count);

            // This branch resets only progress_ad_counter and leaves ad_counter_progress as it is.
            if (ad_counter_progress == interstitial_position) {
                saveIntPref(context, "progress_ad_counter", 0);
                int progressAdCount = interstitial_position > 3 ? AppUtils.getRandomInRange(interstitial_position - 2, interstitial_position) : AppUtils.getRandomInRange(1, interstitial_position);
                saveIntPref(context, "progress_ad_count", progressAdCount);

                int pAdCount = getIntPref(context, "progress_ad_count", 0);
                AppLog.logDebug(TAG, "canShowAd set after progress_ad_count:" + pAdCount);

                return true;
            } else if (progress_ad_counter >= interstitial_position) {
                saveIntPref(context, "progress_ad_counter", 0);

                int progressAdCount = interstitial_position > 3 ? AppUtils.getRandomInRange(interstitial_position - 2, interstitial_position) : AppUtils.getRandomInRange(1, interstitial_position);
                saveIntPref(context, "progress_ad_count", progressAdCount);

                int pAdCount = getIntPref(context, "progress_ad_count", 0);
                AppLog.logDebug(TAG, "canShowAd set without progress_ad_count:" + pAdCount);

                return false;

            } else {

                int counter_progress = getIntPref(context, "ad_counter_progress", 0);
                AppLog.logDebug(TAG, "canShowAd check ad_counter_progress:" + counter_progress);
                if (counter_progress >= progress_ad_count) {
                    // Raising the threshold to position + 1 puts it beyond the position, so this
                    // branch stays quiet until the first or second branch ends the cycle.
                    saveIntPref(context, "progress_ad_count", interstitial_position + 1);

                    int pAdCount = getIntPref(context, "progress_ad_count", 0);
                    AppLog.logDebug(TAG, "canShowAd set rotate progress_ad_count:" + pAdCount);
                    return true;
                }

            }

        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Also reached when the counters are below the threshold, or after a logged exception.
        return false;

    }

    /**
     * Same three-case logic as canShowProgressAd, using the rotate counters, rotate_position
     * (default 7) and rotate_ad_count. Unlike the progress version, every branch that ends a cycle
     * resets both counters, and the threshold branch also zeroes ad_counter_rotate before raising
     * the threshold to rotate_position + 1.
     */
    public static boolean canShowRotateAd(Context context) {


        try {

            int rotate_ad_counter = getIntPref(context, "rotate_ad_counter", 0);
            int rotate_position = getIntPref(context, "rotate_position", 7);
            int ad_counter = getIntPref(context, "ad_counter_rotate", 0);

            int rotate_ad_count = getIntPref(context, "rotate_ad_count", rotate_position);

            AppLog.logDebug(TAG, "canShowRotateAd #######################################");
            AppLog.logDebug(TAG, "canShowRotateAd rotate_ad_counter:" + rotate_ad_counter);
            AppLog.logDebug(TAG, "canShowRotateAd rotate_position:" + rotate_position);
            AppLog.logDebug(TAG, "canShowRotateAd ad_counter:" + ad_counter);
            AppLog.logDebug(TAG, "canShowRotateAd rotate_ad_count:" + rotate_ad_count);

            if (ad_counter == rotate_position) {
                saveIntPref(context, "rotate_ad_counter", 0);
                saveIntPref(context, "ad_counter_rotate", 0);
                int rotateAdCount = rotate_position > 3 ? AppUtils.getRandomInRange(rotate_position - 2, rotate_position) : AppUtils.getRandomInRange(1, rotate_position);
                saveIntPref(context, "rotate_ad_count", rotateAdCount);

                int pAdCount = getIntPref(context, "rotate_ad_count", 0);
                AppLog.logDebug(TAG, "canShowRotateAd set after rotate_ad_count:" + pAdCount);
                return true;
            } else if (rotate_ad_counter >= rotate_position) {

                saveIntPref(context, "rotate_ad_counter", 0);
                saveIntPref(context, "ad_counter_rotate", 0);
                int rotateAdCount = rotate_position > 3 ? AppUtils.getRandomInRange(rotate_position - 2, rotate_position) : AppUtils.getRandomInRange(1, rotate_position);
                saveIntPref(context, "rotate_ad_count", rotateAdCount);

                int pAdCount = getIntPref(context, "rotate_ad_count", 0);
                AppLog.logDebug(TAG, "canShowRotateAd set without rotate_ad_count:" + pAdCount);
                return false;
            } else {
                int ad_counter_rotate = getIntPref(context, "ad_counter_rotate", 0);
                AppLog.logDebug(TAG, "canShowRotateAd check ad_counter:" + ad_counter_rotate);
                if (ad_counter_rotate >= rotate_ad_count) {
                    saveIntPref(context, "ad_counter_rotate", 0);
                    saveIntPref(context, "rotate_ad_count", rotate_position + 1);

                    int pAdCount = getIntPref(context, "rotate_ad_count", 0);
                    AppLog.logDebug(TAG, "canShowRotateAd set rotate rotate_ad_count:" + pAdCount);
                    return true;
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        }

        return false;
    }

    /**
     * Gates ad loading by days since a stored date. A show_ad_after_days of 0 or absent always
     * allows loading. Otherwise the gap must be strictly greater: with 3 days configured, a gap of
     * 4 returns true and a gap of 3 returns false.
     */
    public static boolean shouldLoadAd(Context context) {
        String last_update = getStringPref(context, "last_user_ad_update_date", "01-01-2016");
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");

        // Both dates are converted from dd-MM-yyyy to yyyy-MM-dd because daysBetween only parses
        // that pattern. An unparsable stored date becomes "", daysBetween then returns 0, and
        // loading is allowed only when the setting is 0.
        int day_different = daysBetween(AppUtils.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));

        AppLog.logDebug("checkForAdLoad", "last_update:" + last_update);
        AppLog.logDebug("checkForAdLoad", "current_update:" + current_update);
        AppLog.logDebug("checkForAdLoad", "day_different:" + day_different);

        if (AppUtils.getIntPref(context, "show_ad_after_days", 0) == 0) {
            return true;
        }


        if (day_different > AppUtils.getIntPref(context, "show_ad_after_days", 0)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Dismisses the tracked dialog only while it is showing, then cancels it and clears the field
     * so a second call does nothing. Only the field set by showAlertDialog is handled.
     */
    public static void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * True only for the fully mounted state; read-only and other states count as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats an epoch-millisecond time with the given pattern in the default locale and time
     * zone. An invalid pattern throws in the constructor, outside the try.
     */
    public static String formatDate(long milli_seconds, String format) {

        String retVal;
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        try {
            retVal = formatter.format(new Date(milli_seconds));
        } catch (Exception e) {
            retVal = "";
            AppLog.logException(e);
        }
        return retVal;
    }

    /**
     * Parses the string with one pattern and prints it with another, for example "05-03-2020" from
     * dd-MM-yyyy to yyyy-MM-dd gives "2020-03-05". Any parse failure is logged and gives "".
     */
    public static String convertDateFormat(String dateString, String inputFormat, String outputFormat) {
        SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, Locale.getDefault());
        String retVal = "";
        try {
            Date date = inputFormatter.parse(dateString);
            SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());
            retVal = outputFormatter.format(date);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return retVal;
    }


    /**
     * Divides by 1024 at most twice, truncating each time, so units stop at MB and values under
     * 1024 bytes get no suffix. Digits are then grouped in threes. Example: 1234567890 becomes
     * 1205632 KB, then 1177 MB, and the result is "1,177MB" with no space before the unit.
     */
    public static String formatFileSize(long size) {
        String retVal;
        String suffix = null;
        try {
            if (size >= 1024) {
                suffix = "KB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "MB";
                    size /= 1024;
                }
            }
            StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

            // Commas are inserted from right to left, three digits apart, so earlier insertions do
            // not shift the offsets still to come.
            int commaOffset = resultBuffer.length() - 3;
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',');
                commaOffset -= 3;
            }

            if (suffix != null) resultBuffer.append(suffix);
            retVal = resultBuffer.toString();
        } catch (Exception e) {
            AppLog.logException(e);
            retVal = "";
        }
        return retVal;
    }

    /**
     * Returns the package versionCode, or 0 when the lookup fails.
     */
    public static int getVersionCode(Context context) {
        int retVal = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                retVal = packageInfo.versionCode;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retVal;
    }

    /**
     * Total size is block count times block size, formatted by formatFileSize. The result is ""
     * when storage is not mounted or the query throws.
     */
    public static String getExternalTotalSpace() {
        String retVal = "";
        try {
            if (!isExternalStorageMounted()) {
                return "";
            }

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();

            retVal = formatFileSize(totalBlocks * blockSize);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retVal;
    }

    /**
     * Same computation for the data partition, which has no mount check; any failure gives "".
     */
    public static String getInternalTotalSpace() {
        String retVal;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            retVal = formatFileSize(totalBlocks * blockSize);
        } catch (Exception e) {
            AppLog.logException(e);
            retVal = "";
        }
        return retVal;
    }

    /**
     * Uses available blocks, meaning space usable by apps, rather than all free blocks.
     */
    public static String getExternalFreeSpace() {
        String retVal = "";
        try {

            if (!isExternalStorageMounted()) {
                return "";
            }

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            retVal = formatFileSize(availableBlocks * blockSize);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retVal;
    }

    public static String getInternalFreeSpace() {
        String retVal;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            retVal = formatFileSize(availableBlocks * blockSize);
        } catch (Exception e) {
            AppLog.logException(e);
            retVal = "";
        }
        return retVal;
    }

    /**
     * Unlike formatDate, this uses the default locale implicitly and has no exception handling.
     */
    public static String formatTimeMillis(long milliseconds, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Expects yyyy-MM-dd strings and returns whole days from start to end, truncated toward zero.
     * The result is negative when the end comes first, and 0 when either date fails to parse.
     */
    public static int daysBetween(String start_date, String end_date) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC days are all 24 hours long, so a daylight-saving change does not cut one short.
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateBefore = null;
        Date dateAfter = null;
        int retVal = 0;

        try {
            dateBefore = myFormat.parse(start_date);
            dateAfter = myFormat.parse(end_date);

            if (dateBefore != null && dateAfter != null) {

                long difference = dateAfter.getTime() - dateBefore.getTime();
                // 1000 * 60 * 60 * 24 equals 86,400,000 ms, which still fits in an int. Example:
                // start and end two days apart give 172,800,000 / 86,400,000 = 2.
                retVal = (int) (difference / (1000 * 60 * 60 * 24));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retVal;
    }

    /**
     * The default is the JSON of an empty list, so a missing "favorites" key yields an empty list
     * rather than null. The string is read from the default preferences, where saveFavorites
     * writes it.
     */
    public static ArrayList<Folder.MediaItem> getFavorites(Context context) {
        ArrayList<Folder.MediaItem> mediaItems = new ArrayList<>();
        String jsonList = new Gson().toJson(mediaItems);
        jsonList = getStringPref(context, "favorites", jsonList);
        mediaItems = new Gson().fromJson(jsonList, new TypeToken<ArrayList<Folder.MediaItem>>() {
        }.getType());

        return mediaItems;
    }


    /**
     * Chooses the unit from the base-1024 logarithm and keeps at most one decimal. Example: 1536
     * gives log ratio 1.06, truncated to group 1, then 1536 / 1024 = 1.5, so "1.5 KB". Zero or
     * negative input gives "0".
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Counts installed applications without FLAG_SYSTEM; any failure returns 0.
     */
    public static int countNonSystemApps(Context ctx) {
        try {
            int count = 0;
            for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (!isSystemApp(ai))
                    ++count;
            }
            return count;
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    /**
     * Reads from the package-named private file, the same one saveIntPref writes to.
     */
    public static int getIntPref(Context context, String pref_name, int default_value) {
        return context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE).getInt(pref_name, default_value);
    }

    /**
     * Reads from the default shared preferences, the same store saveStringPref writes to.
     */
    public static String getStringPref(Context context, String pref_name, String default_value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pref_name, default_value);
    }

    /**
     * Reads from the package-named private file, the same one saveBooleanPref writes to.
     */
    public static boolean getBooleanPref(Context context, String pref_name, Boolean default_value) {
        return context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE).getBoolean(pref_name, default_value);
    }

    // Returns 1 for Google, 2 for Facebook
    public static int getRandomAdType(Context context) {
        // Picks between the two types in proportion to two stored weights. A number from 1 to
        // their sum is drawn, and values up to googleRatio give 1. Example: weights 70 and 30 make
        // draws 71 to 100 give 2, about 30 percent. With the defaults of 100 and 0, the result is
        // always 1.
        int googleRatio = AppUtils.getIntPref(context, "google_ad_ratio", 100);
        int facebookRatio = AppUtils.getIntPref(context, "facebook_ad_ratio", 0);

        final int totalRatio = googleRatio + facebookRatio;

        int adType = 1;
        int randomNum = AppUtils.getRandomInRange(1, totalRatio);

        AppLog.logDebug("GetRandomAd", "Google Ratio: " + googleRatio);
        AppLog.logDebug("GetRandomAd", "Facebook Ratio: " + facebookRatio);
        AppLog.logDebug("GetRandomAd", "Random Number: " + randomNum);

        if (randomNum > googleRatio)
            adType = 2;
        else
            adType = 1;

        return adType;

    }

}
