package com.alrenia.rxdrone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's media store (its MediaProvider, authority "media"); Robolectric has none. A file on
 * the phone's storage gets a row when it is scanned (MediaScannerConnection, MediaStore.scanFile)
 * or inserted; the row holds what the media store reads from the file: size, type, title, length,
 * folder. Deleting a row deletes its file. The app is the only app on this phone, so it owns
 * every row.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Created in onCreate with no file path, so the table exists only in memory for this provider
     * instance.
     */
    private SQLiteDatabase db;

    /** Registers the media store with the phone's content resolver. */
    static void install() {
        // Registers the provider under MediaStore.AUTHORITY, so resolver calls on media Uris,
        // including those made by file(), reach this class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // _data is UNIQUE, so insert's CONFLICT_REPLACE swaps out any row for the same path.
        // AUTOINCREMENT keeps ids of deleted rows from being reused.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, duration INTEGER, bucket_display_name TEXT, relative_path TEXT, owner_package_name TEXT,"
                + " is_pending INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, artist TEXT, album_id INTEGER DEFAULT 0)");
        return true;
    }

    /** The media type a table Uri stands for (images 1, audio 2, video 3), or null for all files. */
    private static Integer mediaType(Uri uri) {
        // The first segment is the volume and the second the table. For example,
        // ".../external/video/media/7" gives "video" and so 3, while ".../external/file" gives
        // null.
        List<String> path = uri.getPathSegments();
        String table = path.size() > 1 ? path.get(1) : "";
        return table.equals("images") ? 1 : table.equals("audio") ? 2 : table.equals("video") ? 3 : null;
    }

    private static String where(Uri uri, String selection, List<String> args) {
        // The where clause starts as "1" so each filter can be appended with " AND ". With no
        // filters it stays "1", which matches every row.
        StringBuilder where = new StringBuilder("1");
        Integer type = mediaType(uri);
        if (type != null) {
            where.append(" AND media_type = ").append(type);
        }
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment is taken as a row id, so ".../images/media/42" adds "_id
        // = 42", but ".../images/media" adds nothing.
        if (last != null && last.matches("\\d+")) {
            where.append(" AND _id = ").append(last);
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // type and id filters.
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        return where.toString();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Album-art queries get an empty cursor with the requested columns, or with "album_art"
        // when no projection is given.
        if (uri.getPathSegments().contains("albums")) {
            return new MatrixCursor(projection != null ? projection : new String[]{"album_art"});
        }
        // selectionArgs are passed unchanged and bind the '?' marks in the caller's selection.
        return db.query("files", projection, where(uri, selection, null), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // Returns the MIME type of the first matching row, or null when no row matches.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A new item: its file is named by its folder (relative path) and display name. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's ContentValues stay unchanged.
        ContentValues row = new ContentValues(values);
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // With no _data given, the path is built from external storage, the relative path (or
        // "Download") and the display name. For example, RELATIVE_PATH "DCIM/" with "a.jpg" gives
        // <storage>/DCIM/a.jpg.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            row.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(),
                    folder != null ? folder : "Download"), name).getAbsolutePath());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // Parent folders are made now so a later openFile in write mode can create the file.
        file.getParentFile().mkdirs();
        // The table type in the Uri wins; on the Files table the file extension decides instead.
        row.put("media_type", mediaType(uri) != null ? mediaType(uri) : mediaTypeOf(file));
        describe(file, row);
        // Caller values are applied after describe(), so fields such as IS_PENDING or TITLE
        // override what was read from the file.
        row.putAll(values);
        // A path that is already stored gets its old row replaced by a new one with a new id.
        long id = db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        // The returned Uri uses the table that matches media_type, so a video row comes back under
        // the video Uri.
        return ContentUris.withAppendedId(contentUri(row.getAsInteger("media_type")), id);
    }

    /** Publishing a pending item (IS_PENDING 0) reads its file again. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        // Only an explicit IS_PENDING of 0 rereads the file of the first matching row, then
        // reapplies the caller's values. Any other update writes the values as given.
        if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
            try (Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
                if (cursor.moveToFirst()) {
                    describe(new File(cursor.getString(0)), row);
                    row.putAll(values);
                }
            }
        }
        return db.update("files", row, where(uri, selection, null), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection, null);
        // Each matching row's file is deleted before the rows themselves, because the paths cannot
        // be looked up afterwards.
        try (Cursor cursor = db.query("files", new String[]{"_data"}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // A content Uri with no row yields null here and is reported as FileNotFoundException.
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore.scanFile: indexes the file (or drops the row of a file that is gone). */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Any other method returns an empty bundle. A scan puts the row Uri, or null for a missing
        // file, under EXTRA_STREAM.
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        }
        return out;
    }

    synchronized Uri scan(File file) {
        // A missing path or a directory drops any row for that path instead of indexing it.
        if (!file.isFile()) {
            db.delete("files", "_data = ?", new String[]{file.getAbsolutePath()});
            return null;
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("media_type", mediaTypeOf(file));
        describe(file, row);
        long id;
        // An existing row is updated in place, so its id survives a rescan, unlike insert's
        // replace.
        try (Cursor cursor = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{file.getAbsolutePath()}, null, null, null)) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                db.update("files", row, "_id = " + id, null);
            } else {
                id = db.insert("files", null, row);
            }
        }
        return ContentUris.withAppendedId(contentUri(row.getAsInteger("media_type")), id);
    }

    /** The file of a content Uri of this store, a file Uri, or a plain path. */
    static File file(Uri uri) {
        // A plain path, which has no scheme, or a file Uri is read directly without a lookup.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Any other Uri is resolved through the content resolver; for media Uris this reaches
        // query() on this provider. The result is null when the cursor is null or empty.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    private static Uri contentUri(Integer mediaType) {
        // Both 0 (neither image, audio nor video) and null map to the general Files Uri.
        return mediaType == null || mediaType == 0 ? MediaStore.Files.getContentUri("external")
                : mediaType == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mediaType == 2 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    private static String mimeOf(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        // A name with no dot gives lastIndexOf -1 and so the whole name, for example "readme",
        // which falls to octet-stream. Lowercasing makes "A.JPG" resolve to jpeg.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "avi": return "video/x-msvideo";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    private static int mediaTypeOf(File file) {
        String mime = mimeOf(file);
        // For example, "song.mp3" gives audio/mpeg and so 2; an unknown extension gives 0.
        return mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
    }

    /** What the media store reads from the file itself. */
    private void describe(File file, ContentValues row) {
        String name = file.getName();
        // Both paths end in "/" so relative_path keeps a trailing slash. For example, a parent of
        // <root>/DCIM/Camera gives "DCIM/Camera/", while a parent outside the root keeps its
        // absolute path.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String parent = file.getParentFile().getAbsolutePath() + "/";
        row.put("_display_name", name);
        // Only the last extension is cut, so "a.b.mp3" gives the title "a.b".
        row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("_size", file.length());
        row.put("mime_type", mimeOf(file));
        // date_added is the current time and date_modified the file time, both in seconds.
        // datetaken stays in milliseconds.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("relative_path", parent.startsWith(root) ? parent.substring(root.length()) : parent);
        row.put("owner_package_name", getContext().getPackageName());
        row.put("duration", MediaFiles.durationMs(file));
        row.put("is_music", mimeOf(file).startsWith("audio/") ? 1 : 0);
        row.put("artist", "<unknown>");
    }

    /** The rows of a table, as "title" lines, for the start's printout. */
    synchronized List<String> titles(int mediaType) {
        List<String> titles = new ArrayList<>();
        // Ordered by _id, so titles come back in the order the rows were first added.
        try (Cursor cursor = db.query("files", new String[]{"title"}, "media_type = " + mediaType, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }
}
