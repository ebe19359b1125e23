/*
 * Fills MainApplication's shared media lists in the background, choosing the job from the integer
 * "cmd" extra of each intent. Every recognised command starts its own thread, so onHandleIntent
 * returns at once and several jobs can run side by side; an unknown or missing command stops the
 * service. The picture and video scan is guarded so that only one runs at a time. The music copy
 * writes bundled raw songs into the SD music folder and reloads the system music list. The music
 * scans re-sort by size and tell MusicControlUtils to refresh.
 */
package com.daldanex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.Util.PreferencesHelper;
import com.daldanex.bean.Song;
import com.daldanex.utils.MediaScannerUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class ScanLocationService extends IntentService implements IConstant {
    public final String TAG = ScanLocationService.class.getSimpleName();
    public static final String EXTRA_CMD = "cmd";
    public static final int APP_GETDATA = 2000;
    public static final int APP_COPYDATA = 2001;
    /**
     * APP_COPYDATA_AND_GETDATA runs the copy and then the scan, one after the other on a single
     * thread.
     */
    public static final int APP_COPYDATA_AND_GETDATA = 2002;
    public static final int APP_GETMUSICDATA = 2003;
    public static final int APP_GETLOCALMUSIC = 2004;
    /**
     * Read and written only inside synchronized(this) in runGetData.
     */
    private boolean getDataRunning = false;
    private MainApplication mApplication;

    public ScanLocationService() {
        super("ScanLocationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = MainApplication.getApplication();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A missing extra yields -1, which falls to the default branch.
        int cmd = intent.getIntExtra(EXTRA_CMD, -1);
        switch (cmd) {
            case APP_GETDATA: {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runGetData();


                    }
                });
                thread.start();
            }
            break;
            case APP_COPYDATA: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initMp3();
                    }
                }).start();
            }
            break;
            case APP_COPYDATA_AND_GETDATA: {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initMp3();
                        runGetData();
                    }
                });
                thread.start();
            }
            break;
            case APP_GETMUSICDATA: {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception here is swallowed, and the thread just ends.
                        try {
                            getMusicData();

                        } catch (Exception e) {

                        }
                    }
                });
                thread.start();
            }
            break;
            case APP_GETLOCALMUSIC: {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The local list is loaded only while it is empty, so later requests
                            // keep the list already held.
                            if (mApplication.music_LocalList.isEmpty()) {

                                getLocalMusic();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                thread.start();
            }
            break;
            default:
                // stopSelf is called only for unrecognised commands. Recognised ones leave their
                // thread running.
                stopSelf();
                break;
        }
    }

    boolean AppAdd = true;

    public void initMp3() {
        // Reads APPADD, which defaults to true. saveToSDCard writes false whenever it copies a
        // missing file.
        AppAdd = PreferencesHelper.getSharedPreferences(getApplicationContext()).getBoolean("APPADD", true);

        // debug_list is read from CRASH_PATH and sorted newest first only when the query returns a
        // list.
        mApplication.debug_list = AppUtils.queryLocalFileMusicList(PathUtil.CRASH_PATH);
        if (mApplication.debug_list != null) {
            Collections.sort(mApplication.debug_list, new FileComparator());
        }
        // Maps each title to a raw resource id. Each entry is then copied as "<title>.mp3", for
        // example "Faded" becomes Faded.mp3 under SD_MUSIC_PATH.
        mApplication.mMp3Map.put("Despacito", R.raw.s15_despacito);
        mApplication.mMp3Map.put("海草舞", R.raw.s15_haicaowu);
        mApplication.mMp3Map.put("Handclap", R.raw.s15_handclap);
        mApplication.mMp3Map.put("爱的故事上集", R.raw.s20_aidegushishangji);
        mApplication.mMp3Map.put("Faded", R.raw.s20_faded);
        mApplication.mMp3Map.put("远走高飞", R.raw.s20_yuanzougaofei);
        mApplication.mMp3Map.put("最美的期待", R.raw.s20_zuimeideqidai);
        mApplication.mMp3Map.put("带你去旅行", R.raw.s30_dainiqulvxing);
        mApplication.mMp3Map.put("Deve", R.raw.s30_deve);
        mApplication.mMp3Map.put("Friendships", R.raw.s30_friendships);
        mApplication.mMp3Map.put("空空如也", R.raw.s30_kongkongriye);
        mApplication.mMp3Map.put("Time", R.raw.s30_time);
        mApplication.mMp3Map.put("追光者", R.raw.s30_zhuiguangzhe);
        Iterator<Map.Entry<String, Integer>> iteratorSong = mApplication.mMp3Map.entrySet().iterator();
        while (iteratorSong.hasNext()) {
            Map.Entry<String, Integer> entry = iteratorSong.next();
            saveToSDCard(this, entry.getValue(), entry.getKey() + ".mp3");
        }
        // clear() empties the previous list object for anyone still holding it. The field is then
        // pointed at a freshly scanned list, sorted by ascending size.
        mApplication.music_list.clear();
        mApplication.music_list = MediaScannerUtils.getInstance(getApplicationContext()).getSystemMusicData();
        Collections.sort(mApplication.music_list, new FileComparatorOnSize());

        // The map is emptied after copying, so each initMp3 call fills it again.
        mApplication.mMp3Map.clear();


    }

    private void getLocalMusic() {
        // Same clear-then-replace pattern as music_list, followed by a size sort and a player
        // refresh.
        mApplication.music_LocalList.clear();
        mApplication.music_LocalList = MediaScannerUtils.getInstance(getApplicationContext()).getMusicData(mApplication.getApplicationContext());
        Collections.sort(mApplication.music_LocalList, new FileComparatorOnSize());

        MusicControlUtils.getInstance().refreshMusicList(mApplication.getApplicationContext());


    }

    /**
     * An existing file is never overwritten. When the folder is missing, it is created first.
     */
    public void saveToSDCard(Context context, int id, String filename) {
        InputStream inStream = null;
        FileOutputStream fileOutputStream = null;
        File file1 = null;
        try {
            // The resource is opened before the folder check, so the finally block closes it on
            // every path.
            inStream = context.getResources().openRawResource(id);
            File file = new File(PathUtil.SD_MUSIC_PATH);
            // Writing proceeds only when the folder exists or can be created. Otherwise the method
            // returns without writing and without error.
            if (file.exists() || file.mkdirs()) {
                file1 = new File(PathUtil.SD_MUSIC_PATH + File.separator + filename);
                if (!file1.exists()) {
                    // APPADD is set to false before the copy begins, so it stays false even if the
                    // copy then fails.
                    PreferencesHelper.putBooleanValue(getApplicationContext(), "APPADD", false);
                    fileOutputStream = new FileOutputStream(file + File.separator + filename);
                    byte[] buffer = new byte[10];
                    // The whole resource is collected in memory and written with a single write
                    // call.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int len = 0;
                    while ((len = inStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    fileOutputStream.write(out.toByteArray());
                    out.close();
                    inStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileOutputStream = null;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inStream);
            // fileOutputStream is still non-null only when an exception struck between opening and
            // the successful close, because the success path sets it to null. The partly written
            // file is then deleted.
            if (fileOutputStream != null) {
                closeQuietly(fileOutputStream);
                file1.delete();
            }
        }
    }

    /**
     * Null-safe close that ignores IOException. A second close of inStream after a successful copy
     * is therefore harmless.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void getMusicData() {
        mApplication.music_list.clear();
        mApplication.music_list = MediaScannerUtils.getInstance(this).getSystemMusicData();
        Collections.sort(mApplication.music_list, new FileComparatorOnSize());
        MusicControlUtils.getInstance().refreshMusicList(mApplication.getApplicationContext());


    }

    /**
     * Replaces both picture and video lists, waits 500 ms, and then notifies through sedScanMsg.
     * An interrupt becomes a RuntimeException that runGetData swallows, so no notification is sent
     * in that case.
     */
    public void getData() {
        mApplication.snapshot_list = MediaScannerUtils.getInstance(getApplicationContext()).getLocalPictureList(mApplication.getApplicationContext());
        mApplication.record_list = MediaScannerUtils.getInstance(getApplicationContext()).getLocalVideoList(mApplication.getApplicationContext());
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MusicControlUtils.getInstance().sedScanMsg(this);
    }

    private void runGetData() {
        // The check and the set happen under one lock. A second request arriving during a scan
        // returns at once and is dropped rather than queued.
        synchronized (this) {
            if (getDataRunning) {
                return;
            }
            getDataRunning = true;
        }
        try {
            getData();
        } catch (Exception e) {
        } finally {
            // The flag is reset in finally, so a failed scan does not block later ones.
            synchronized (this) {
                getDataRunning = false;
            }
        }
    }

    /**
     * Newest first by parsed create time, and case-insensitive name order on ties. It orders the
     * same way as the fragment's comparator.
     */
    class FileComparator implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            long o1time = ObjectUtils.convertTolong(o1.getCreateTime(), 0);
            long o2time = ObjectUtils.convertTolong(o2.getCreateTime(), 0);
            int ret = o2time > o1time ? 1 : (o2time < o1time ? -1 : 0);
            if (ret == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return ret;
        }
    }

    /**
     * Ascending by size: for sizes 300 and 200, diff is 100 > 0 and the result is 1, so the 200
     * entry comes first.
     */
    class FileComparatorOnSize implements Comparator<Song> {

        @Override
        public int compare(Song o1, Song o2) {
            long diff = o1.getSize() - o2.getSize();
            if (diff > 0) {
                return 1;
            }
            if (diff == 0) {
                return 0;
            }
            return -1;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }
}
