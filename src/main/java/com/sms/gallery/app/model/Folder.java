/*
 * Plain beans for the gallery's folder list: a Folder names a bucket and owns a list of MediaItem
 * rows. Favourites are stored as Gson JSON, so the field names are the JSON keys. Renaming a field
 * stops stored favourites from filling it, and a field added later reads as its default (null, 0
 * or false) from older JSON.
 */
package com.sms.gallery.app.model;

import java.util.ArrayList;

/**
 * One media folder (bucket) and its items, newest first. Favourites are stored as Gson JSON of
 * MediaItem lists, so both classes stay plain beans.
 */
public class Folder {

    private String folderName;
    /**
     * Starts empty rather than null, and Gson runs this initialiser through the default
     * constructor, so JSON without this key still yields an empty list; setMediaItems can still
     * store null.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public ArrayList<MediaItem> getMediaItems() {
        // Returns the live list, so adding or removing through it changes this folder.
        return mediaItems;
    }

    public void setMediaItems(ArrayList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    /**
     * One image or video row of the media store. mediaType 3 is a video; dateAdded is in ms;
     * position is the item's index in its folder; filePath carries the DATA path used for the
     * thumbnail.
     */
    public static class MediaItem {

        private String path;
        private String filePath;
        private String displayName;
        private long dateAdded;
        private int mediaType;
        private int position;
        private long size;
        /**
         * Width and height are kept as text, not numbers, so they must be parsed before any
         * arithmetic.
         */
        private String width;
        private String height;
        private long duration;
        /**
         * This flag is serialised with the rest of the item, so an item read back from favourites
         * keeps the value it had when saved.
         */
        private boolean favorite;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public long getDateAdded() {
            return dateAdded;
        }

        public void setDateAdded(long dateAdded) {
            this.dateAdded = dateAdded;
        }

        public int getMediaType() {
            return mediaType;
        }

        public void setMediaType(int mediaType) {
            this.mediaType = mediaType;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }
    }
}
