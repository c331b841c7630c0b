/*
 * A started service that watches the MediaStore image and video tables and, when a change passes
 * its checks, rebuilds a list of folders from every image and video row and copies it into
 * DashboardActivity.folders. Each observer first looks up the most recently added file. Images
 * reload whenever such a file exists; videos reload only when it was modified within the last 3
 * seconds and its path lacks "WhatsApp". After a reload it sends a local "update_data_receiver"
 * broadcast with extra media_changes="true".
 */
package com.sms.gallery.app.utils;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sms.gallery.app.DashboardActivity;
import com.sms.gallery.app.model.Folder;
import com.sms.gallery.app.model.Folder.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class MediaTrackerService extends Service {

    Cursor cursor;
    /**
     * Cleared at the start of every reloadMediaFolders call and refilled with one folder per
     * bucket name, plus a leading Favorites folder when favorites exist.
     */
    public ArrayList<Folder> folders = new ArrayList<>();
    boolean bucketFound;
    ContentObserver imageObserver, videoObserver;

    private class MediaFileInfo {
        private File file;

        public MediaFileInfo(File file, String mimeType) {
            this.file = file;
        }
    }

    /**
     * Sorting by DATE_ADDED descending puts the newest added row first, so only the first row is
     * read; an empty table yields null and the observers then do nothing.
     */
    private MediaFileInfo queryLatestFile(Context context, Uri contentUri) {
        ContentResolver resolver = context.getContentResolver();

        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        Cursor cursor = resolver.query(
                contentUri,
                null,
                null,
                null,
                sortOrder
        );

        MediaFileInfo mediaFileInfo = null;
        if (cursor.moveToNext()) {
            String filePath = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            );
            String mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            );
            mediaFileInfo = new MediaFileInfo(new File(filePath), mimeType);
        }
        cursor.close();

        return mediaFileInfo;
    }

    /**
     * Unregisters both observers so no reload or broadcast happens after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(imageObserver);
        getContentResolver().unregisterContentObserver(videoObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start replaces the observers of the earlier one.
        if (imageObserver != null) getContentResolver().unregisterContentObserver(imageObserver);
        if (videoObserver != null) getContentResolver().unregisterContentObserver(videoObserver);
        // new Handler() uses the looper of the thread running onStartCommand, the main thread for
        // a service, so both onChange bodies and the reload run on that thread.
        imageObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                MediaFileInfo mediaFileInfo = queryLatestFile(getApplicationContext(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Images get no age or path filter: any change while the table has a newest row
                // triggers a full reload and the broadcast.
                if (mediaFileInfo != null) {
                    reloadMediaFolders();
                    Intent intent = new Intent("update_data_receiver");
                    // You can also include some extra data.
                    intent.putExtra("media_changes", "true");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

            // ContentObserver's default onChange(boolean, Uri) calls onChange(boolean), so
            // forwarding to super keeps the reload above running for Uri notifications.
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
            }
        };
        this.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                imageObserver);


        videoObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                //here is the change in media store.
                MediaFileInfo mediaFileInfo = queryLatestFile(getApplicationContext(),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                if (mediaFileInfo != null) {
                    File videoPath=new File(mediaFileInfo.file.getPath());
                    Date lastModDate = new Date(videoPath.lastModified());
                    // Example: a file modified 1,500 ms ago gives mills 1500 and continues; one
                    // modified 4,100 ms ago returns. A missing file has lastModified 0, which
                    // makes mills huge, so it is ignored.
                    long mills=System.currentTimeMillis()-lastModDate.getTime();
                    // ignore files not modified within the last 3 seconds
                    if(mills>3000){
                        return ;
                    }
                    // The match is case-sensitive and may fall anywhere in the path, so any
                    // directory or file name containing WhatsApp is skipped.
                    if (mediaFileInfo.file.getPath().contains("WhatsApp"))
                        return;

                    reloadMediaFolders();
                    Intent intent = new Intent("update_data_receiver");
                    // You can also include some extra data.
                    intent.putExtra("media_changes", "true");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }


            }


            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                System.out.println("here is the service change EXTERNAL 1 params " + uri);
            }

        };
        this.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                videoObserver);

        // START_STICKY has the system recreate the service after it is killed; the new
        // onStartCommand call registers fresh observers.
        return START_STICKY;
    }


    /**
     * Rows come newest first, and each goes into the folder named by its bucket, or into a new
     * folder appended at the end. Folders are thus ordered by their newest item, and items inside
     * a folder run newest first.
     */
    public void reloadMediaFolders() {
        String[] projections = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DISPLAY_NAME};
        bucketFound = false;
        folders.clear();
        Uri uri = MediaStore.Files.getContentUri("external");

        cursor = getApplicationContext().getContentResolver().query(uri, projections, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // With no rows the method returns with folders already cleared and
        // DashboardActivity.folders left as it was.
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
            return;
        }

        int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        int mediaTypeColumn=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
        int columnIndexImageData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int columnImageWidth = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
        int columnImageHeight = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
        int columnImageSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int columnDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int columnIndexDate=cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);


        int columnIndexBucket=0;
     if(mediaTypeColumn==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
         columnIndexBucket=cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
       }
     if(mediaTypeColumn==MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
         columnIndexBucket=cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
       }


        while (cursor.moveToNext()) {
            String path = cursor.getString(columnIndexData);
            String imageDataPath = cursor.getString(columnIndexImageData);
            String mediaTypeValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
            AppLog.logDebug("Column=>Column", path);
            AppLog.logDebug("Column=>Media Type=>", mediaTypeValue);
            long size = cursor.getLong(columnImageSize);
            String file_name = cursor.getString(columnDisplayName);

            // DATE_ADDED is stored in seconds, so multiplying by 1000 gives milliseconds, e.g. 5
            // becomes 5000.
            long timeAdded=cursor.getLong(columnIndexDate)*1000;
            int i = 0;
            // Linear search by name, with a null bucket name compared as "0". On a match, i is
            // that folder's index; otherwise i ends at folders.size() and bucketFound is false.
            while (i < folders.size()) {

                if (folders.get(i).getFolderName().equals(Objects.toString(cursor.getString(columnIndexBucket), "0"))) {
                    bucketFound = true;
                    break;
                } else {
                    bucketFound = false;
                }
                AppLog.logDebug("MediaTrackerService", "boolean_folder==>" + bucketFound);
                i++;
            }

            MediaItem media = new Folder.MediaItem();
            // MEDIA_TYPE is read as a string and parsed; videos take DURATION, and every other row
            // takes WIDTH and HEIGHT as strings.
            int media_type = Integer.parseInt(mediaTypeValue);
            if (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                media.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            } else {
                media.setWidth(cursor.getString(columnImageWidth));
                media.setHeight(cursor.getString(columnImageHeight));
            }

            if (bucketFound) {

                if (folders.size() > 0) {
                    // The folder's items are copied into a new list, and the item is appended with
                    // position equal to the previous count, e.g. 2 for a folder that held 2 items.
                    // The new list then replaces the old one.
                    ArrayList<MediaItem> mediaItems = new ArrayList<>();
                    mediaItems.addAll(folders.get(i).getMediaItems());
                    media.setPath(path);
                    media.setPosition(mediaItems.size());
                    media.setMediaType(Integer.parseInt(mediaTypeValue));
                    media.setFilePath(imageDataPath);
                    media.setSize(size);
                    media.setDisplayName(file_name);
                    media.setDateAdded(timeAdded);

                    mediaItems.add(media);
                    folders.get(i).setMediaItems(mediaItems);
                }

            } else {
                ArrayList<MediaItem> mediaItems = new ArrayList<>();
                media.setPath(path);
                media.setPosition(mediaItems.size());
                media.setMediaType(Integer.parseInt(mediaTypeValue));
                media.setFilePath(imageDataPath);
                media.setSize(size);
                media.setDisplayName(file_name);
                media.setDateAdded(timeAdded);
                mediaItems.add(media);
                Folder folder = new Folder();
                // A file in the storage root may have no bucket name; it joins the root folder "0".
                folder.setFolderName(Objects.toString(cursor.getString(columnIndexBucket), "0"));
                folder.setMediaItems(mediaItems);

                folders.add(folder);
            }
        }
        cursor.close();
        try {
            // Each item's favorite flag is decided by comparing trimmed paths with the stored
            // favorites; a null result is treated as an empty list.
            ArrayList<MediaItem> favorites = AppUtils.getFavorites(getApplicationContext());

            for (int k = 0; k < folders.size(); k++) {
                for (int j = 0; j < folders.get(k).getMediaItems().size(); j++) {
                    if (favorites == null) {
                        favorites = new ArrayList<>();
                    }
                    // A mismatch sets the flag false and continues; a match sets it true and
                    // stops. Example: favorites [a, b] and item b give false, then true. With no
                    // favorites, the flag keeps its value.
                    for (int favIndex = 0; favIndex < favorites.size(); favIndex++) {
                        if (folders.get(k).getMediaItems().get(j).getPath().trim().equals(favorites.get(favIndex).getPath().trim())) {

                            folders.get(k).getMediaItems().get(j).setFavorite(true);
                            break;
                        } else {
                            folders.get(k).getMediaItems().get(j).setFavorite(false);

                        }
                    }
                }

            }
            if (folders.get(0).getFolderName().equals("Favorites")) {
                folders.remove(0);
            }
            // The stored favorites list itself becomes the Favorites folder's items and goes to
            // index 0, shifting every bucket folder up by one.
            if (favorites.size() > 0) {

                Folder folder = new Folder();
                folder.setFolderName("Favorites");
                folder.setMediaItems(favorites);
                folders.add(0, folder);

            }
            // addAll copies references, so DashboardActivity.folders shares the same Folder
            // objects as this service's list.
            DashboardActivity.folders.clear();

            DashboardActivity.folders.addAll(folders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
