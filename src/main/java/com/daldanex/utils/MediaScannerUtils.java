/*
 * Wraps a MediaScannerConnection and builds music, picture and video lists. A scan runs through
 * scanFile or scanFiles, which store the pending path and MIME arrays and connect if needed.
 * onMediaScannerConnected then hands each path to the scanner, and onScanCompleted counts the
 * results and disconnects once the count reaches the total handed over. The list methods query
 * MediaStore or the music folder, filter rows by size, extension, duration or title prefix, and
 * return new lists that are empty when nothing qualifies. getInstance keeps one shared instance,
 * built from the first Context passed in.
 */
package com.daldanex.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.Util.FileUtil;
import com.Util.PermissionHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.R;
import com.daldanex.bean.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScannerUtils implements MediaScannerConnection.MediaScannerConnectionClient, IConstant {
    private static final String TAG="MediaScannerUtils";
    /**
     * Set by getInstance. The constructor is public, so separate instances with their own
     * connection can also be created.
     */
    static MediaScannerUtils mediaScannerUtils;
    Context context;

    private MediaScannerConnection mediaScanConn = null;
    /**
     * Pending batch set by scanFiles and cleared by onMediaScannerConnected; mimeTypes[i] belongs
     * to filePaths[i].
     */
    private String[] filePaths;
    private String[] mimeTypes;
    /**
     * Completions seen since the last disconnect, compared against scanTotal.
     */
    private int scanTimes=0;
    // number of files handed to the scanner in the current batch
    private int scanTotal=0;

    public MediaScannerUtils( Context activity ) {

        // The connection is created only when a non-null context is given, and its callbacks come
        // back to this object.
        if(activity!=null){
            this.context=activity;
            mediaScanConn = new MediaScannerConnection(activity, this);
        }
    }

    /**
     * Only the first call's context is used; later arguments are ignored once the instance exists.
     */
    public static synchronized MediaScannerUtils getInstance(Context activity){
        if(mediaScannerUtils==null){
            mediaScannerUtils=new MediaScannerUtils(activity);
        }
        return mediaScannerUtils;
    }



    public void scanFile(String filePath){
        // Passes the MIME type Android maps to the jpg extension, whatever extension the path
        // itself has.
        scanFiles(new String[]{filePath}, new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg")});
    }
    /**
     * Entries are paired by index, so mimeTypes must be at least as long as filePaths. When
     * already connected, the batch is scanned at once; otherwise connect() leads to
     * onMediaScannerConnected later.
     */
    public void scanFiles(String[] filePaths, String[] mimeTypes) {
        this.filePaths = filePaths;
        this.mimeTypes = mimeTypes;
        if (mediaScanConn.isConnected()) {
            onMediaScannerConnected();
        } else {
            mediaScanConn.connect();
        }
    }
    /**
     * Single-file form of the array version, with the same connect-or-scan step.
     */
    public void scanFiles(String filePath, String mimeType) {
        this.filePaths = new String[]{filePath} ;
        this.mimeTypes = new String[]{mimeType};
        if (mediaScanConn.isConnected()) {
            onMediaScannerConnected();
        } else {
            mediaScanConn.connect();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // The batch size is added to the total before scanning so onScanCompleted can tell when
        // the last file finishes. The arrays are dropped once handed over.
        scanTotal += filePaths.length;
        for (int i = 0; i < filePaths.length; i++) {
            mediaScanConn.scanFile(filePaths[i], mimeTypes[i]);
        }
        filePaths = null ;
        mimeTypes = null ;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Suppose batches of 2 and then 3 files are handed over on one connection. scanTotal
        // becomes 5, so the disconnect happens only on the fifth completion, after which both
        // counters restart from 0.
        scanTimes++;
        if(scanTimes==scanTotal)
        {
            mediaScanConn.disconnect();
            scanTimes=0;
            scanTotal=0;
        }
    }

    public List<Song> getMusicData(Context context) {
        List<Song> list = new ArrayList<Song>();
        // When the storage-music permission group is not fully granted, a toast is shown and the
        // empty list is returned.
        if (!PermissionHelper.hasAllPermissions(context,PermissionHelper.getPermissionsForGroup( PermissionHelper.PermissionGroup.STORAGE_MUSIC))) {
            ToastUtils.show(R.string.request_permissions);
            return list;
        }
        // Queries all audio rows ordered by the is_music column. Each column is read by name with
        // getColumnIndexOrThrow, so a missing column throws.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                "is_music");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.songName = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                song.fileName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                song.singer = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                song.path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                song.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                song.size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                int album_id = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
                // Each row makes an extra album query that turns album_id into an art path.
                song.album_id = getAlbumArt(album_id);

                if (song.fileName == null) {
                    continue;
                }
                // Keeps only files over 50,000 bytes whose display name ends in .mp3 or .MP3.
                if (song.size > 50 * 1000) {// 50K
                    if (song.fileName.endsWith(".mp3") || song.fileName.endsWith(".MP3")) {
                        // A title of "Artist-Song" sets singer "Artist" and songName "Song".
                        // "A-B-C" keeps only "A" and "B". "Song-" splits to ["Song"] because
                        // trailing empties are dropped, so only songName is set.
                        if (song.songName.contains("-")) {
                            String[] s = song.songName.split("-");
                            if (s.length > 1) {
                                song.singer = s[0];
                                song.songName = s[1];
                            } else if (s.length > 0) {
                                song.songName = s[0];
                            }
                        }
                        list.add(song);
                    }
                }
            }
            cursor.close();
        }
        return list;
    }




    public List<Song> getSystemMusicData() {
        List<Song> list = new ArrayList<Song>();

        // Reads the files listed under PathUtil.SD_MUSIC_PATH instead of MediaStore, and opens
        // each one with MediaMetadataRetriever to get the artist and duration.
        List<FileInfo> fileInfoList=AppUtils.queryLocalFileMusicList(PathUtil.SD_MUSIC_PATH);
        if(!fileInfoList.isEmpty())
        {
            for(int i=0;i<fileInfoList.size();i++)
            {
                String path=fileInfoList.get(i).getPath();
                File file=new File(path);
                // Files that are missing, not regular files or unreadable are skipped before a
                // retriever is used.
                if(path==null||!file.exists()||!file.isFile()||!file.canRead())
                {
                    continue;
                }
                MediaMetadataRetriever media=new MediaMetadataRetriever();
                // If a file fails to open, it is skipped and the remaining files are still read.
                try {
                    media.setDataSource(this.context,FileUtil.getUri(this.context, file));
                }catch (Exception e)
                {
                    try {
                        media.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;

                }
                Song song=new Song();
                String dur=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                song.fileName=fileInfoList.get(i).getName();
                // replace removes every ".mp3" in the name; for example, "track.mp3" gives
                // songName "track".
                if(song.fileName.contains(".mp3")){
                    song.songName=song.fileName.replace(".mp3","");
                }
                song.size=fileInfoList.get(i).getSize();
                song.singer=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                song.path=fileInfoList.get(i).getPath();
                // METADATA_KEY_DURATION is milliseconds as text. When it is absent, duration keeps
                // whatever value a new Song starts with.
                if(dur!=null&&!dur.isEmpty())
                {
                    song.duration=Integer.parseInt(dur);
                }

                // Keeps only files longer than 5000 ms (5 seconds) whose name ends in .mp3 or
                // .MP3.
                if(song.duration>5000)
                {
                    if (song.fileName.endsWith(".mp3") || song.fileName.endsWith(".MP3")) {
                        list.add(song);
                    }
                }



                // Released for each file that opened, whether or not it was kept.
                try {
                    media.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        return list;
    }

    /**
     * Appends the id to the albums URI (id 12 queries albums/12) and returns the album_art column.
     * Ids of 0 or below return null without a query. Uses UIUtils.getContext() rather than a
     * caller's context.
     */
    private static String getAlbumArt(int album_id) {
        if (album_id <= 0) {
            return null;
        }
        String mUriAlbums = "content://media/external/audio/albums";
        String[] projection = new String[]{"album_art"};
        Cursor cur = UIUtils.getContext().getContentResolver().query(Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
                projection, null, null, null);
        String album_art = null;
        // Only the first row is read; an empty result leaves null.
        if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
            cur.moveToNext();
            album_art = cur.getString(0);
        }
        cur.close();
        return album_art;
    }
    public List<FileInfo> getLocalPictureList(Context context) {
        List<FileInfo> fileInfos = new ArrayList<>();

        // 定义查询字段
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        // 构建查询条件
        String selection;
        String[] selectionArgs;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上版本
            selection = MediaStore.Images.Media.OWNER_PACKAGE_NAME + " = ? AND " +
                    MediaStore.Images.Media.MIME_TYPE + " LIKE ?";
            selectionArgs = new String[]{
                    context.getPackageName(),  // 只读取应用拍摄的照片
                    "image/%"
            };
        } else {
            // Android 10 及以下版本
            selection = MediaStore.Images.Media.MIME_TYPE + " LIKE ?";
            selectionArgs = new String[]{"image/%"};
        }

        // 执行查询
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                // A row is kept only when its title contains JPG_PREFIX, its bucket name is not
                // empty and its size is not 0. The DATE_MODIFIED DESC order of the cursor carries
                // over, so the newest files come first.
                if(title!=null&&title.contains(JPG_PREFIX)) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // DATE_ADDED is in seconds and is multiplied by 1000 for TimeFormater; for
                    // example, 1,700,000,000 becomes 1,700,000,000,000 ms.
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000;
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                    if (TextUtils.isEmpty(bucketName)) continue;

                    // Appends the row id to the collection Uri (id 42 ends in /42), which gives a
                    // content Uri that does not depend on the file path.
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                    );
                    String time = TimeFormater.formatYMD_HMS(date);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(title);
                    fileInfo.setUri(uri);
                    fileInfo.setPath(path);
                    fileInfo.setSize(size);
                    fileInfo.setCreateTime(time);
                    fileInfo.setVideo(false);
                    fileInfo.setSource(1);

                    if (size != 0) {
                        fileInfos.add(fileInfo);
                    }
                }
            }
            cursor.close();
        }
        return fileInfos;
    }
    /**
     * Video counterpart of getLocalPictureList: it matches the video/% MIME type and titles
     * containing REC_PREFIX, also reads DURATION, and takes the timestamp from DATE_MODIFIED
     * rather than DATE_ADDED.
     */
    public List<FileInfo> getLocalVideoList(Context context) {
        List<FileInfo> fileInfos = new ArrayList<>();

        // 定义查询字段
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION
        };

        // 构建查询条件
        String selection;
        String[] selectionArgs;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上版本
            selection = MediaStore.Video.Media.OWNER_PACKAGE_NAME + " = ? AND " +
                    MediaStore.Video.Media.MIME_TYPE + " LIKE ?";
            selectionArgs = new String[]{
                    context.getPackageName(),  // 只读取应用拍摄的视频
                    "video/%"
            };
        } else {
            // Android 10 及以下版本
            selection = MediaStore.Video.Media.MIME_TYPE + " LIKE ?";
            selectionArgs = new String[]{"video/%"};
        }

        // 执行查询
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                if(title!=null&& title.contains(REC_PREFIX)) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));

                    if (TextUtils.isEmpty(bucketName)) continue;

                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            id
                    );
                    String time = TimeFormater.formatYMD_HMS(date);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(title);
                    fileInfo.setUri(uri);
                    fileInfo.setPath(path);
                    fileInfo.setSize(size);
                    fileInfo.setCreateTime(time);
                    fileInfo.setVideo(true);
                    fileInfo.setSource(1);
                    // The duration in milliseconds is narrowed to int, which holds values up to
                    // 2,147,483,647 ms, about 24.8 days.
                    fileInfo.setDuration((int) duration);

                    if (size != 0) {
                        fileInfos.add(fileInfo);
                    }
                }
            }
            cursor.close();
        }
        return fileInfos;
    }


}
