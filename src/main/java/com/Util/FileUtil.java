package com.Util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.fh.util.Dbug;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * File helpers: write and read text files, delete files, and keep the media store (the system
 * gallery) in step with the photos and videos the app saves.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Writes content to dir/fileName, creating the folder. cover true replaces the file, false
     * appends to it.
     */
    public static void writeStringToSD(String dir, String fileName, String content, boolean cover) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Dbug.e(TAG, "writeStringToSD: cannot create " + dir);
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName), !cover), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            Dbug.e(TAG, "writeStringToSD: " + e.getMessage());
        }
    }

    /**
     * The whole text file, lines joined with "\n" when keepLineBreaks is set, else joined as they
     * are. Null when the file cannot be read.
     */
    public static String readTxtToJson(String path, boolean keepLineBreaks) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (keepLineBreaks) {
                    sb.append('\n');
                }
            }
        } catch (IOException e) {
            Dbug.e(TAG, "readTxtToJson: " + e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /**
     * Parses a JSON text file into cls with Gson, streaming from the file. Null when the file is
     * missing, unreadable or not valid JSON.
     */
    public static <T> T readTxtToJsonReader(String path, Class<T> cls) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return new Gson().fromJson(reader, cls);
        } catch (IOException | JsonParseException e) {
            Dbug.e(TAG, "readTxtToJsonReader: " + e.getMessage());
            return null;
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Deletes the file at path; true when it is gone afterwards. */
    public static boolean deleteFileWithPath(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /**
     * Removes the media-store entry of a file that was deleted by path, from the video or the
     * image table.
     */
    public static void deleteVideoInAlbum(Context context, String path, boolean isVideo) {
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /**
     * Deletes media-store items (and so their files) by content Uri; returns how many went.
     * Items the app may not delete are skipped.
     */
    public static int deleteVideoInAlbumUri(Context context, List<Uri> uris, boolean isVideo) {
        ContentResolver resolver = context.getContentResolver();
        int count = 0;
        for (Uri uri : uris) {
            try {
                count += resolver.delete(uri, null, null);
            } catch (SecurityException e) {
                Dbug.e(TAG, "deleteVideoInAlbumUri: " + (isVideo ? "video " : "image ") + uri + " " + e.getMessage());
            }
        }
        return count;
    }

    /**
     * The media-store Uri of a file when the gallery knows it, else the given Uri.
     */
    public static Uri getMediaStoreUri(Context context, Uri fallback, File file) {
        Uri table = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
            }
        }
        return fallback;
    }

    /** A Uri the app's own readers (MediaMetadataRetriever) can open for a local file. */
    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /** Tells the media scanner about a new or changed file, so the gallery shows it. */
    public static void notifyUpdate(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
    }

    /**
     * Scans the videos (isVideo) or the photos of a folder through a connected scanner.
     */
    public static void scanFile(MediaScannerConnection connection, String dir, boolean isVideo) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (isVideo && (name.endsWith(".mp4") || name.endsWith(".avi"))) {
                connection.scanFile(file.getAbsolutePath(), name.endsWith(".mp4") ? "video/mp4" : "video/x-msvideo");
            } else if (!isVideo && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                connection.scanFile(file.getAbsolutePath(), name.endsWith(".png") ? "image/png" : "image/jpeg");
            }
        }
    }

    /** Opens the share sheet for one file through the app's FileProvider. */
    public static void ShareFile(File file, String type, Activity activity) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
