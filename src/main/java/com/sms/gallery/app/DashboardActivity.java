/*
 * Lists the device's image and video folders, built by querying the media store and grouping rows
 * by bucket name into the static folders list that the adapter shows. onCreate starts a tracking
 * service, registers a local broadcast receiver, sets up ads and the rate and update dialogs, then
 * either requests storage permission or starts LoadMediaTask at once. The permission result starts
 * the task after a one second delay. The task queries in onPreExecute, groups rows and merges
 * favorites in doInBackground, and binds a new adapter in onPostExecute. Later, onResume reapplies
 * stored favorites to the same list, and the receiver only rebinds it. Orientation picks a
 * vertical or horizontal list, both after loading and on configuration changes.
 */
package com.sms.gallery.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sms.gallery.app.adapter.PhotosFolderAdapter;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.model.Folder.MediaItem;
import com.sms.gallery.app.utils.AppLog;
import com.sms.gallery.app.utils.AppUtils;
import com.sms.gallery.app.utils.MediaTrackerService;
import com.sms.gallery.app.utils.OnItemClickListener;
import com.sms.gallery.app.utils.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Item clicks and feedback mail go through the base class's processDirectAd when a network is
 * available, and the activity is started inside its onComplete callback. Without a network the
 * activity is started directly.
 */
public class DashboardActivity extends BaseAdActivity {

    RecyclerView recyclerView;
    PhotosFolderAdapter adapter;
    /**
     * Opened by LoadMediaTask.onPreExecute and closed at the end of doInBackground, so it is only
     * usable between those two steps; each new task replaces the reference.
     */
    Cursor cursor;
    LinearLayout albumsLayout,adContainer;

    TextView noDataText;
    ImageView menuButton;
    Dialog rateDialog;
    /**
     * Written per row by the folder search in doInBackground. onPreExecute resets it to false, so
     * the first row, when folders is still empty and the search loop does not run, creates a new
     * folder.
     */
    boolean folderFound;
    /**
     * Static, so the list outlives this activity instance; onPreExecute clears it before each
     * load. Index 0 holds a folder named Favorites when any favorite exists, and list click
     * positions index straight into this list.
     */
    public static ArrayList<Folder> folders = new ArrayList<>();
    String TAG = "DashboardActivity";
    ProgressBar progressBar;
    /**
     * exitPending is set by a first back press and cleared by a 2000 ms timer. firstResume makes
     * the onResume that follows onCreate skip the favorites refresh, because the load task builds
     * the list then.
     */
    boolean exitPending = false,firstResume = true;
    /**
     * Registered on the local action "update_data_receiver" in onCreate and unregistered in
     * onDestroy. It does not query the media store; it only rebinds the adapter to whatever the
     * static folders list holds now.
     */
    private BroadcastReceiver mediaChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("media_changes");
            AppLog.logDebug(TAG, "onreceived_update==>");
            // The adapter is null until the first onPostExecute, so broadcasts that arrive before
            // the first load finishes are ignored.
            if (adapter != null) {
                // A missing "media_changes" extra or any value other than the string "true" leaves
                // the list as it is.
                if (message != null)
                    if (message.equals("true")) {
                        adapter.setItems(getApplicationContext(), folders);
                        adapter.notifyDataSetChanged();
                        if (folders.size() == 0) {
                            noDataText.setVisibility(View.VISIBLE);
                        } else {
                            noDataText.setVisibility(View.GONE);
                        }
                    }
            }

        }
    };

    /**
     * Below API 23 storage permissions are granted at install, so the result is true. From API 23
     * on, both write and read must be granted; one granted alone gives false.
     */
    public boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return true;
    }

    private AlertDialog alertDialog;
    /**
     * Storing 0 for "app_open_count" means onCreate's check (count >= "rate_us_count") stays false
     * while the count is below the threshold. Rate taps store -1 instead: with both prefs at their
     * default 0, 0 >= 0 shows the dialog, while -1 >= 0 does not.
     */
    public void showRateUsDialog() {
        try {
            AppUtils.saveIntPref(DashboardActivity.this, "app_open_count", 0);
            // The dialog is built on the themed context from AppUtils rather than on the activity
            // itself.
            android.view.ContextThemeWrapper contextWrapper = AppUtils.createDialogThemeContext(DashboardActivity.this);
            rateDialog = new Dialog(contextWrapper);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (rateDialog.getWindow() != null) {
                rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // A transparent background with a full-screen size leaves the inflated layout to
                // draw the visible frame of the dialog.
                rateDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                View rateDialogView = getLayoutInflater().inflate(R.layout.dialog_rate_us, null);
                ImageView cancel = (ImageView) rateDialogView.findViewById(R.id.img_close);
                LinearLayout lastThreeStar = (LinearLayout) rateDialogView.findViewById(R.id.ll_last2star);
                Button rate = (Button) rateDialogView.findViewById(R.id.ll_rate);
                Button feedback = (Button) rateDialogView.findViewById(R.id.ll_suggestion);
                LinearLayout fistThreeStar = (LinearLayout) rateDialogView.findViewById(R.id.ll_first3star);
                rateDialog.setContentView(rateDialogView);
                rateDialog.show();
                // The lower star group leads to feedback mail and stores nothing, so
                // "app_open_count" keeps the 0 written above.
                fistThreeStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rateDialog != null) {
                            rateDialog.dismiss();
                        }

                        onClickFeedback(v);
                    }
                });
                feedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (rateDialog != null) {
                            rateDialog.dismiss();
                        }
                        onClickFeedback(view);

                    }
                });
                // Close only dismisses; the pref keeps the 0 written at the start of this method.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (rateDialog != null) {
                            rateDialog.dismiss();
                        }
                    }
                });
                // The upper star group acts like the rate button: it stores -1 and opens the store
                // page.
                lastThreeStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (rateDialog != null) {
                                rateDialog.dismiss();
                            }
                            AppUtils.saveIntPref(DashboardActivity.this, "app_open_count", -1);
                            AppUtils.openPlayStorePage(DashboardActivity.this);
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                });
                rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (rateDialog != null) {
                                rateDialog.dismiss();
                            }
                            AppUtils.saveIntPref(DashboardActivity.this, "app_open_count", -1);
                            AppUtils.openPlayStorePage(DashboardActivity.this);

                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }


                });
            }
            rateDialog.show();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * updateType 2 finishes the given activity after either button; updateType 1 only dismisses.
     * Since the dialog is not cancelable, back and outside taps cannot close it, so one of the two
     * buttons must be pressed.
     */
    public void showUpdateDialog(final Activity activity, final int updateType) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.app_update_title);
            builder.setMessage(R.string.app_update_msg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AppUtils.openPlayStorePage(DashboardActivity.this);
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
            // AlertDialog.getButton only returns buttons once the dialog has been created and
            // shown, so the colors are set after show().
            int grey = Color.parseColor("#424242");
            Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setTextColor(grey);
            Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setTextColor(grey);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
            SplashActivity.rateCounterUpdated = false;
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
        } else {
            exitPending = true;
            AppUtils.showCustomToast(getApplicationContext(), "Press Back again to exit");
            // A Handler made with no looper argument posts to the current thread's looper, here
            // the main thread, so the flag is cleared on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * Returns after a toast when there is no network. Otherwise it builds a plain-text send intent
     * addressed to the support address, with the app name in the subject, and starts it after the
     * ad callback.
     */
    public void onClickFeedback(final View view) {
        try {
            if (!AppUtils.isNetworkAvailable(DashboardActivity.this)) {
                AppUtils.showCustomToast(DashboardActivity.this, getString(R.string.connection_not_available));
                return;
            }
            String body = "Feedback for ";
            body += getString(R.string.app_name) + " downloaded from ";
            body += "Google Play Store";
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
            intent.putExtra(Intent.EXTRA_SUBJECT, body);
            final PackageManager pm = getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            ResolveInfo best = null;
            // The loop keeps overwriting best, so when several activities match, the last one in
            // the resolver's order wins. With no match the intent stays implicit and the system
            // chooses the handler.
            for (final ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

            // Network was checked at the top, so this branch is only skipped if the connection
            // drops in between.
            if (AppUtils.isNetworkAvailable(DashboardActivity.this)) {
                processDirectAd(DashboardActivity.this, new AdCallback() {
                    @Override
                    public void onComplete() {
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(intent);
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The system calls this only for changes the manifest declares the activity handles itself.
     * The 100 ms delay runs the layout switch after the new configuration has been applied.
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        AppLog.logDebug(TAG, "onConfigurationChanged....");
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // In portrait the ad container is made visible only when all four AppUtils checks
                // pass; when any fails, its visibility is left unchanged.
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if(AppUtils.shouldLoadAd(DashboardActivity.this)) {
                        if(!AppUtils.isFirstAdEnabled(DashboardActivity.this)) {
                            if(!AppUtils.isAdViewDisabled(DashboardActivity.this)) {
                                if(AppUtils.isNetworkAvailable(DashboardActivity.this)) {
                                    adContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // Same gravity and orientation choice as in onPostExecute; the two places must
                    // stay in step or a rotation and a reload would give different layouts.
                    albumsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(DashboardActivity.this, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                } else {
                    // Landscape hides the ad container, lays folders out horizontally, and
                    // dismisses an open rate dialog.
                    adContainer.setVisibility(View.GONE);
                    albumsLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(DashboardActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    if (rateDialog != null && rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // The service is started on every onCreate.
        startService(new Intent(getBaseContext(), MediaTrackerService.class));

        // Registered before the views are looked up; this is harmless because the receiver does
        // nothing while adapter is null.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaChangeReceiver,
                new IntentFilter("update_data_receiver"));

        recyclerView = (RecyclerView) findViewById(R.id.rv_folder);
        albumsLayout = (LinearLayout) findViewById(R.id.layoutAlbums);
        noDataText = (TextView) findViewById(R.id.tvNoDataFound);
        menuButton = (ImageView) findViewById(R.id.menu_options);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.circular_progress_bar));
        adContainer = (LinearLayout)findViewById(R.id.adLayout);

        AppLog.logDebug(TAG, "oncreate....");
        // The banner is set up only if a network is available at creation; coming online later
        // does not add it here.
        if (AppUtils.isNetworkAvailable(DashboardActivity.this)) {
            setupBannerAd(R.id.adLayout);
        }

        // Both dialogs need a network and portrait orientation, and both can appear on the same
        // launch. With "update_app" at 2, the update dialog finishes the activity after either
        // button.
        if(AppUtils.isNetworkAvailable(DashboardActivity.this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int app_open_count = AppUtils.getIntPref(DashboardActivity.this, "app_open_count", 0);
                int rate_us = AppUtils.getIntPref(DashboardActivity.this, "rate_us_count", 0);
                if (app_open_count >= rate_us) {
                    showRateUsDialog();
                }
                int update_dialog = AppUtils.getIntPref(DashboardActivity.this, "update_app", 0);
                AppLog.logDebug(TAG, "update_dialog==>" + update_dialog);
                if (update_dialog == 1 || update_dialog == 2) {
                    showUpdateDialog(this, update_dialog);
                }
            }
        }

        // Position indexes the static folders list, so when a Favorites folder sits at index 0,
        // position 0 opens it and every bucket is one place further on. The position and folder
        // name are passed as "value" and "folder_name".
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(DashboardActivity.this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppLog.logDebug("folder_click==>", "" + position);
                preloadAds();
                rotateAd();
                final Intent intent = new Intent(getApplicationContext(), AlbumDetailsActivity.class);
                intent.putExtra("value", position);
                intent.putExtra("folder_name", folders.get(position).getFolderName());
                if(AppUtils.isNetworkAvailable(DashboardActivity.this)) {
                    processDirectAd(DashboardActivity.this, new AdCallback() {
                        @Override
                        public void onComplete() {
                            startActivity(intent);
                        }
                    });
                }else{
                    startActivity(intent);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The request is made only when both permissions are denied; if either one is granted, the
        // else branch loads at once. Request code 100 is the one onRequestPermissionsResult
        // handles.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asked again after an earlier denial too: the screen has nothing to show without it.
            ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
        } else {
            AppLog.logDebug("Else", "Else");
            new LoadMediaTask().execute();
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
            }
        });
    }

    /**
     * onPreExecute runs the query on the UI thread and clears the list, doInBackground turns rows
     * into folders and handles favorites on a worker thread, and onPostExecute builds a new
     * adapter on the UI thread. The cursor field carries the query result between the first two
     * steps.
     */
    public class LoadMediaTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    try {
                        // getColumnIndexOrThrow throws when a column is absent; the catch below
                        // then keeps whatever folders were built before the failure.
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                        int mediaTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
                        int diplayColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        int widthColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
                        int heightColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
                        int sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                        int nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int dateColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);

                        int folderColumn = 0;
                        AppLog.logDebug("media_type==>", "" + cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));

                        if (mediaTypeColumn == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            folderColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        }


                        if (mediaTypeColumn == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            folderColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                        }

                        // folder index of the previous row, reused when no folder matches
                        int lastFolderIndex = 0;
                        // The cursor starts before the first row, so moveToNext visits every row
                        // in DATE_ADDED DESC order. Items within a folder therefore come newest
                        // first, and folders are appended in the order of their newest item.
                        while (cursor.moveToNext()) {

                            String dataImage = cursor.getString(dataColumn);
                            String displayImage = cursor.getString(diplayColumn);
                            String mediaTypeImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));

                            AppLog.logDebug("Column=>Column", dataImage);
                            AppLog.logDebug("Column=>Media Type=>", mediaTypeImage);
                            long sizeImage = cursor.getLong(sizeColumn);
                            String nameImage = cursor.getString(nameColumn);
                            // DATE_ADDED is stored in seconds; multiplying by 1000 gives
                            // milliseconds, e.g. 1500 s becomes 1500000 ms. The long literal keeps
                            // the product in 64-bit arithmetic.
                            long dateAdded = cursor.getLong(dateColumn) * 1000L;

                            int i;
                            // Linear search by bucket name, with a null name compared as "0", so
                            // each row costs one pass over the folders built so far.
                            for (i = 0; i < folders.size(); i++) {
                                if (folders.get(i).getFolderName().equals(Objects.toString(cursor.getString(folderColumn), "0"))) {
                                    folderFound = true;
                                    break;
                                } else {
                                    folderFound = false;
                                    AppLog.logDebug(TAG, "boolean_folder==>" + folderFound);
                                }
                            }
                            if (i >= folders.size()) {
                                i = lastFolderIndex;
                            }
                            MediaItem mediaItem = new MediaItem();
                            // Videos get a duration, and every other row gets width and height
                            // instead.
                            if (Integer.parseInt(mediaTypeImage) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                // DURATION is looked up by name for each video row, using the
                                // column requested through Files.FileColumns.DURATION in the
                                // projection.
                                mediaItem.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                            } else {
                                mediaItem.setWidth(cursor.getString(widthColumn));
                                mediaItem.setHeight(cursor.getString(heightColumn));
                            }


                            // The existing folder's items are copied to a new list, the new item
                            // is appended, and the list is set back. Its position is the old size,
                            // e.g. the fourth item of a folder gets 3.
                            if (folderFound) {
                                AppLog.logDebug("folders==>123=>", "" + folders.size());
                                if (folders.size() > 0) {
                                    ArrayList<MediaItem> mediaAddItemsList = new ArrayList<>();
                                    mediaAddItemsList.addAll(folders.get(i).getMediaItems());
                                    mediaItem.setPath(dataImage);
                                    mediaItem.setPosition(mediaAddItemsList.size());
                                    mediaItem.setMediaType(Integer.parseInt(mediaTypeImage));
                                    // displayImage also comes from the DATA column, so filePath
                                    // holds the same string as path.
                                    mediaItem.setFilePath(displayImage);
                                    mediaItem.setSize(sizeImage);
                                    mediaItem.setDisplayName(nameImage);
                                    mediaItem.setDateAdded(dateAdded);
                                    mediaAddItemsList.add(mediaItem);
                                    folders.get(i).setMediaItems(mediaAddItemsList);
                                }
                            } else {
                                AppLog.logDebug("folders==>456=>", "" + folders.size());
                                // A new folder starts with this row's item at position 0.
                                ArrayList<MediaItem> mediaItemsList = new ArrayList<MediaItem>();
                                mediaItem.setPath(dataImage);
                                mediaItem.setPosition(mediaItemsList.size());
                                mediaItem.setMediaType(Integer.parseInt(mediaTypeImage));
                                mediaItem.setFilePath(displayImage);
                                mediaItem.setSize(sizeImage);
                                mediaItem.setDisplayName(nameImage);
                                mediaItem.setDateAdded(dateAdded);
                                mediaItemsList.add(mediaItem);
                                Folder folder = new Folder();
                                // A file in the storage root may have no bucket name; it joins
                                // the root folder "0".
                                folder.setFolderName(Objects.toString(cursor.getString(folderColumn), "0"));
                                folder.setMediaItems(mediaItemsList);
                                folders.add(folder);
                            }
                            lastFolderIndex = i;
                        }

                        //set-favorites images if any

                        ArrayList<MediaItem> favorites = AppUtils.getFavorites(DashboardActivity.this);

                        // For each item, favorites are scanned by trimmed path: a match sets the
                        // flag true and stops, and each mismatch before it sets false. With
                        // favorites {b}, item b is false after comparing nothing and then true.
                        // When favorites is empty the inner loop does not run and flags are left
                        // as they are.
                        for (int i = 0; i < folders.size(); i++) {
                            AppLog.logDebug("FOLDER", folders.get(i).getFolderName());
                            for (int j = 0; j < folders.get(i).getMediaItems().size(); j++) {
                                AppLog.logDebug("FILE", folders.get(i).getMediaItems().get(j).getPath());
                                // A null stored list is replaced by an empty one as soon as the
                                // first item is reached.
                                if(favorites == null)
                                    favorites = new ArrayList<MediaItem>();
                                for (int k = 0; k < favorites.size(); k++) {
                                    if (folders.get(i).getMediaItems().get(j).getPath().trim().equals(favorites.get(k).getPath().trim())) {
                                        AppLog.logDebug(TAG, "set_fav_img==>" + folders.get(i).getMediaItems().get(j).getPath());
                                        folders.get(i).getMediaItems().get(j).setFavorite(true);
                                        break;
                                    } else {
                                        folders.get(i).getMediaItems().get(j).setFavorite(false);
                                    }
                                }
                            }

                        }

                        //keep only favorites whose files are still present

                        ArrayList<MediaItem> existingFavorites = new ArrayList<>();
                        // Keeps only stored favorites whose trimmed path matches an item in some
                        // folder, so favorites of files no longer in the media store drop out.
                        for (int i = 0; i < favorites.size(); i++) {

                            AppLog.logDebug(TAG, "favorite_img==>" + favorites.get(i).getPath());
                            boolean found = false;
                            for (int j = 0; j < folders.size(); j++) {
                                // Once a favorite's path is found, both loops stop. Each favorite
                                // is therefore added to existingFavorites at most once.
                                if (found) {
                                    break;
                                }
                                for (int k = 0; k < folders.get(j).getMediaItems().size(); k++) {
                                    if (found) {
                                        break;
                                    }

                                    if (folders.get(j).getMediaItems().get(k).getPath().trim().equals(favorites.get(i).getPath().trim())) {
                                        AppLog.logDebug(TAG, "favorite_img==>found");
                                        found = true;
                                        break;
                                    }
                                }
                                if(found){
                                    existingFavorites.add(favorites.get(i));
                                }
                            }
                        }

                        // The pruned list overwrites the stored favorites, so the removal persists
                        // for onResume and other screens.
                        AppUtils.saveFavorites(DashboardActivity.this,existingFavorites);

                        if(folders.get(0).getFolderName().equals("Favorites")){
                            folders.remove(0);
                        }

                        // The Favorites folder is added at the head only when at least one
                        // favorite survives the pruning, which shifts every bucket's click
                        // position by one.
                        if (existingFavorites.size() > 0) {
                            Folder folder = new Folder();
                            folder.setFolderName("Favorites");
                            folder.setMediaItems(existingFavorites);
                            folders.add(0, folder);

                        }

                    } catch (Exception ex) {
                        // Grouping stops at the first exception; onPostExecute still shows the
                        // folders built so far.
                        ex.printStackTrace();
                        AppLog.logDebug(TAG, "Exception in get image- " + ex.getMessage());
                    }

                }
                // Because the exception is caught above, the cursor is closed after a failed parse
                // too, and also when the query returned no rows.
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Cleared before the query so a run after a reload does not start with the previous
            // run's value or folders.
            folderFound = false;
            folders.clear();
            String[] columns = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DURATION,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DISPLAY_NAME
            };
            // Return only video and image metadata.
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

            // "external" is the shared external volume, so files on other volumes are not listed.
            Uri queryUri = MediaStore.Files.getContentUri("external");

            String[] selectionArgs = null; // there is no ? in selection so null here

            // Newest first; the grouping loop relies on this order for the order of folders and
            // items.
            String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

            // ContentResolver.query may return null; doInBackground then skips all work and the
            // screen shows the empty text.
            cursor = getApplicationContext().getContentResolver().query(
                    queryUri,
                    columns,
                    selection,
                    selectionArgs,
                    sortOrder
            );
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A new adapter is created on each load; onResume and the receiver reuse whichever one
            // this field holds last.
            adapter = new PhotosFolderAdapter();
            adapter.setItems(getApplicationContext(), folders);
            LinearLayoutManager layoutManager;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                albumsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                layoutManager = new LinearLayoutManager(DashboardActivity.this, LinearLayoutManager.VERTICAL, false);
            }else{
                albumsLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                layoutManager = new LinearLayoutManager(DashboardActivity.this, LinearLayoutManager.HORIZONTAL, false);
            }
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            // The empty text is driven only by the size of folders, so a query that failed and a
            // device with no media look the same.
            if (folders.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                if (hasStoragePermissions()) {
                    progressBar.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new LoadMediaTask().execute();
                        }
                    },1000);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!firstResume) {
            if (adapter != null) {
                AppLog.logDebug(TAG, "onresume....");

                // Unlike the load task, this does not prune favorites against existing files; the
                // stored list is used as is.
                ArrayList<MediaItem> favorites = AppUtils.getFavorites(DashboardActivity.this);
                for (int i = 0; i < folders.size(); i++) {
                    AppLog.logDebug("FOLDER", folders.get(i).getFolderName());
                    for (int j = 0; j < folders.get(i).getMediaItems().size(); j++) {
                        AppLog.logDebug("FILE", folders.get(i).getMediaItems().get(j).getPath());
                        if (favorites == null)
                            favorites = new ArrayList<MediaItem>();
                        for (int k = 0; k < favorites.size(); k++) {
                            if (folders.get(i).getMediaItems().get(j).getPath().trim().equals(favorites.get(k).getPath().trim())) {
                                folders.get(i).getMediaItems().get(j).setFavorite(true);
                                AppLog.logDebug(TAG, "set_fav_img==>" + folders.get(i).getMediaItems().get(j).getPath());
                                break;
                            } else {
                                folders.get(i).getMediaItems().get(j).setFavorite(false);
                            }
                        }
                    }

                }

                // Drops the old Favorites head so that at most one Favorites folder sits at index
                // 0 after the refresh.
                if (!folders.isEmpty() && folders.get(0).getFolderName().equals("Favorites")) {
                    folders.remove(0);
                }

                // The new head holds the stored favorite items themselves, not the matching items
                // in the bucket folders.
                if (favorites != null && favorites.size() > 0) {
                    Folder folder = new Folder();
                    folder.setFolderName("Favorites");
                    folder.setMediaItems(favorites);
                    folders.add(0, folder);
                }

                adapter.setItems(getApplicationContext(), folders);
                adapter.notifyDataSetChanged();

                if (folders.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }

            }
        }
        // Set at the end so that only the resume right after onCreate is skipped.
        firstResume = false;
    }

    /**
     * Share sends a plain-text store link built from the package name through a chooser, privacy
     * opens PrivacyPolicy only with a network and otherwise shows a settings dialog, and rate
     * opens the store page.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.share) {
                    preloadAds();
                    rotateAd();
                    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    String shareBody = "Checkout the best Gallery \n" + url + "\n";
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share Using"));


                } else if (item.getItemId() == R.id.privacy) {

                    if(AppUtils.isNetworkAvailable(DashboardActivity.this)){
                        Intent i = new Intent(DashboardActivity.this, PrivacyPolicy.class);
                        startActivity(i);
                    }else{
                        AppUtils.showSettingsDialog(DashboardActivity.this,getString(R.string.connection_title),getString(R.string.connection_not_available));
                    }
                } else if (item.getItemId() == R.id.rate_us) {

                        AppUtils.openPlayStorePage(DashboardActivity.this);
                }
                return false;
            }
        });
        popup.show();
    }

}
