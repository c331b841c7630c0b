// Stands in for Android's media store (the "media" content provider), which Robolectric lacks.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

/** Serves the Files, Images and Video URIs of the external volume from one in-memory table. */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    // Match codes: the media type a URI is limited to (0 = all rows), plus ITEM for a trailing /<id>.
    private static final int ITEM = 100;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the external Files, Images and Video collections are matched here, so the Audio,
        // Downloads and other-volume URIs that Android's media store serves throw
        // IllegalArgumentException in this stub.
        addUri("external/file", 0);
        addUri("external/images/media", FileColumns.MEDIA_TYPE_IMAGE);
        addUri("external/video/media", FileColumns.MEDIA_TYPE_VIDEO);
    }

    private SQLiteDatabase db;

    private static void addUri(String path, int mediaType) {
        URIS.addURI(MediaStore.AUTHORITY, path, mediaType);
        URIS.addURI(MediaStore.AUTHORITY, path + "/#", ITEM + mediaType);
    }

    /** Registers a new, empty media store with Robolectric. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Inserts a row describing file into the Images or Video URI, chosen by mediaType. */
    public static Uri addFile(Context context, File file, String bucket, int mediaType, String mime,
            int width, int height, long durationMs) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DATA, file.getPath());
        values.put(MediaColumns.DISPLAY_NAME, name);
        values.put(MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaColumns.MIME_TYPE, mime);
        values.put(FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaColumns.SIZE, file.length());
        values.put(MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaColumns.WIDTH, width);
        values.put(MediaColumns.HEIGHT, height);
        values.put(MediaColumns.DURATION, durationMs);
        Uri table = mediaType == FileColumns.MEDIA_TYPE_VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().insert(table, values);
    }

    @Override
    public boolean onCreate() {
        // The table is held in memory and starts empty for each registered provider, unlike
        // Android's media store, which keeps its index on disk and fills it by scanning storage;
        // rows exist here only when inserted through this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaColumns.DATA + " TEXT, "
                + MediaColumns.DISPLAY_NAME + " TEXT, "
                + MediaColumns.TITLE + " TEXT, "
                + MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + MediaColumns.MIME_TYPE + " TEXT, "
                + FileColumns.MEDIA_TYPE + " INTEGER, "
                + MediaColumns.SIZE + " INTEGER, "
                + MediaColumns.DATE_ADDED + " INTEGER, "
                + MediaColumns.WIDTH + " INTEGER, "
                + MediaColumns.HEIGHT + " INTEGER, "
                + MediaColumns.DURATION + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int mediaType = match(uri) % ITEM;
        ContentValues row = new ContentValues(values);
        if (mediaType != 0 && !row.containsKey(FileColumns.MEDIA_TYPE)) {
            row.put(FileColumns.MEDIA_TYPE, mediaType);
        }
        Uri item = ContentUris.withAppendedId(uri, db.insertOrThrow(TABLE, null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = db.delete(TABLE, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = db.update(TABLE, values, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always returns null in this stub, unlike Android's media store, which reports a MIME
        // type for the URIs it serves.
        return null;
    }

    private static int match(Uri uri) {
        int code = URIS.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * Returns the caller's selection limited to the rows the URI covers (its media type and id);
     * fills args with the caller's arguments followed by the values for the added conditions.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        int code = match(uri);
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (code % ITEM != 0) {
            where += " AND " + FileColumns.MEDIA_TYPE + " = ?";
            args.add(String.valueOf(code % ITEM));
        }
        if (code >= ITEM) {
            where += " AND " + FileColumns._ID + " = ?";
            args.add(uri.getLastPathSegment());
        }
        return where;
    }
}
