/*
 * Adds a song as the audio track of a video through the RxFFmpeg EpEditor and reports progress,
 * success and failure to one registered Callback. mergeLocationVideo first lets checkVideoType
 * turn AVI input into MP4, which calls mergeLocationVideo again with the new file. After a delay
 * it uses the song as it is or joins copies of it until they cover the video, then
 * addBackgroundMusic writes the result to outputVideoUrl. Editor listeners report only through
 * sendMessage, so handleMessage shows toasts and calls the Callback on the handler's thread. The
 * fields outputVideoUrl, mp3Path, composeVideoUrl, openDialog and save1080P hold one job's state
 * in a single instance, so a job started before the last one finishes overwrites them.
 */
package com.daldanex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.Util.FileUtil;
import com.fh.hdutil.PathUtil;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.bean.Song;

import io.microshow.rxffmpeg.EpEditor;
import io.microshow.rxffmpeg.EpVideo;
import io.microshow.rxffmpeg.OnEditorListener;
import io.microshow.rxffmpeg.VideoUitls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoManager implements Handler.Callback {
    String inputVideoUrl = "";
    String outputVideoUrl;

    String mp3Path;
    String composeVideoUrl;

    /**
     * These codes are the Message.what values that sendMessage posts and handleMessage switches
     * on; being final int fields with constant initialisers, they can serve as case labels.
     */
    public final int PLAY_PROGRESS = 0;
    public final int PLAY_SUCCESS = 1;
    public final int PLAY_ERR = 2;

    private AlertDialog progressDialog;
    private String recordDir;
    private boolean openDialog = false;
    /**
     * Every editor result goes through this handler, so handleMessage and the Callback run on the
     * handler's thread rather than the thread that raised the listener event.
     */
    private SafeHandler mHandler = new SafeHandler(this);
    /**
     * Set only by exec; it makes the next PLAY_SUCCESS skip dialog dismissal and file deletion,
     * and it is cleared on that success or on any error.
     */
    private boolean save1080P = false;
    public interface Callback{
        void onSuccess(String composeVideoUrl, String outputVideoUrl);
        void onProgress();
        void onFailure();
    }

    Context activity;


    Callback callback;
    private void setCallback(Callback callback){
        this.callback = callback;
    }

    private VideoManager(Context activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        initFile();
    }
    /**
     * Creates the PathUtil.DCIM_PATH directory if it is missing; checkVideoType writes its
     * transcoded MP4 files there.
     */
    private void initFile() {
        File dcim = Environment.getExternalStorageDirectory();
        recordDir = PathUtil.DCIM_PATH;
        File videoDir = new File(recordDir);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
    }

    static VideoManager mInstance;

    /**
     * Only the first call creates the instance and fixes its Context; later calls replace the
     * Callback and keep the first Context for toasts and dialogs.
     */
    public synchronized static VideoManager getInstance(Context activity, Callback callback) {
        if (mInstance == null) {
            mInstance = new VideoManager(activity, callback);
        }else {
            mInstance.setCallback(callback);
        }
        return mInstance;

    }

    public void mergeLocationVideo(final Song song, final String inputVideoUrl, String outputVideoUrl, boolean openDialog) {
        // These are stored in fields because the transcode callback and handleMessage read them
        // after this method returns.
        this.outputVideoUrl = outputVideoUrl;
        this.openDialog = openDialog;

        //转换编码
        if (!checkVideoType(song, inputVideoUrl)
                || inputVideoUrl == null || song.path == null)
            return;

        // Progress is reported once at the start; the music merge and the muxing send no further
        // progress messages.
        sendMessage(PLAY_PROGRESS, null);

        // The work below runs on the handler's thread 5000 ms after this call, not at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mp3Path = song.path;
                // The song length is scaled by 1000 to compare with the video duration; for
                // example, 30 becomes 30000.
                int musicDuration = song.duration*1000;
                long videoDuration = VideoUitls.getDuration(inputVideoUrl);
                // If the music is at least as long as the video, or its length is not positive, it
                // is used as it is, with no looping.
                if(musicDuration<=0 || musicDuration>=videoDuration){
                    addBackgroundMusic(inputVideoUrl);
                    return;
                }
                List<EpVideo> epVideoList = new ArrayList<>();
                epVideoList.add(new EpVideo(mp3Path));

                // Each pass adds one more copy of the song. With a video of 70000 and music of
                // 30000, the value drops to 40000, then to 10000, leaving three copies that total
                // 90000 and so cover the video.
                while (videoDuration>=musicDuration){
                    videoDuration-=musicDuration;
                    epVideoList.add(new EpVideo(mp3Path));
                }
                // The name gets a timestamp so that each merge writes a new file in SD_MUSIC_PATH;
                // the extension is added in both places where the name is used.
                final String fileName = PathUtil.SD_MUSIC_PATH + File.separator + "MP3_" + System.currentTimeMillis();
                EpEditor.getInstance().mergeByLc(MainApplication.getApplication().getApplicationContext(), epVideoList, new EpEditor.OutputOption(fileName + ".mp3"), new OnEditorListener() {

                    @Override
                    public void onSuccess() {
                        // mp3Path is switched to the joined file because addBackgroundMusic reads
                        // the audio path from this field.
                        mp3Path = fileName+".mp3";
                        addBackgroundMusic(inputVideoUrl);

                    }

                    @Override
                    public void onFailure(String message) {
                        sendMessage(PLAY_ERR, message);

                    }

                    @Override
                    public void onProgress(float progress) {

                    }
                });
            }
        } ,5000);

    }

    private void addBackgroundMusic(String inputVideoUrl) {
        // composeVideoUrl is set to the video that receives the music, and handleMessage passes it
        // to onSuccess together with outputVideoUrl.
        composeVideoUrl = inputVideoUrl;
        EpEditor.getInstance().addBackgroundMusic(inputVideoUrl, mp3Path, outputVideoUrl, 0.01f, 2f, new OnEditorListener() {
            @Override
            public void onSuccess() {
                sendMessage(PLAY_SUCCESS, null);
                Log.i("rxffmpeg", "addBackgroundMusic PLAY_SUCCESS");
            }

            @Override
            public void onFailure(String message) {
                sendMessage(PLAY_ERR, message);
                Log.e("rxffmpeg", "addBackgroundMusic PLAY_ERR");

            }

            @Override
            public void onProgress(float progress) {
                Log.i("rxffmpeg", "addBackgroundMusic PLAY_PROGRESS");

            }
        });
    }


    /**
     * Returns true when the path is usable as it is. For an AVI path it starts a transcode and
     * returns false, so the caller stops, and the merge starts again from the transcode callback.
     */
    public boolean checkVideoType(final Song song, final String oldVideoUrl) {
        if (oldVideoUrl == null)
            return false;
        if (oldVideoUrl.endsWith(".avi") || oldVideoUrl.endsWith(".AVI")) {
            sendMessage(PLAY_PROGRESS, null);
            // The MP4 gets a timestamped name in recordDir so that earlier outputs are not
            // overwritten.
            final String currentTimeMillis = recordDir + "/REC_" + System.currentTimeMillis() + ".mp4";
            EpEditor.getInstance().videoTranscod(oldVideoUrl,
                    new EpEditor.OutputOption(currentTimeMillis),
                    new OnEditorListener() {

                        @Override
                        public void onSuccess() {
                            composeVideoUrl = currentTimeMillis;
                            // The AVI source is deleted only after a successful transcode, and
                            // merging then goes on with the new MP4 and the stored outputVideoUrl
                            // and openDialog.
                            FileUtil.deleteFileWithPath(oldVideoUrl);
                            mergeLocationVideo(song, composeVideoUrl, outputVideoUrl, openDialog);
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.e("rxffmpeg", "PLAY_ERR 视频转码：" + message);
                            sendMessage(PLAY_ERR, message);

                        }

                        @Override
                        public void onProgress(float progress) {
                            Log.e("rxffmpeg", "PLAY_PROGRESS  视频转码：");
                        }
                    });
            return false;
        }
        return true;
    }

    private void sendMessage(int playProgress, String message) {
        Message msg = mHandler.obtainMessage();
        msg.what = playProgress;
        // An empty or null message leaves obj null, so the error toast reads just "Failed".
        if (!TextUtils.isEmpty(message))
            msg.obj = message;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PLAY_PROGRESS:
                Log.e("rxffmpeg", "handleMessage " + "PLAY_PROGRESS");
                // A fresh mergeLocationVideo for an AVI file can post this twice, once for the
                // transcode and once for the merge.
                callback.onProgress();
                break;
            case PLAY_SUCCESS:
                Log.i("rxffmpeg", "handleMessage "+"PLAY_SUCCESS");
                // The toast comes before onSuccess, and onSuccess gets both the source video and
                // the output path.
                Toast.makeText(activity.getApplicationContext(), R.string.savesuccess, Toast.LENGTH_SHORT).show();
                callback.onSuccess(composeVideoUrl, outputVideoUrl);
                // A success from exec only clears the flag, so a finished export neither closes
                // the dialog nor deletes any file.
                if(save1080P){
                    save1080P = false;
                }
                else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Cleanup happens only when the job was started with openDialog false.
                    if (!openDialog) {
                        if (inputVideoUrl != null && new File(inputVideoUrl).exists())
                            FileUtil.deleteFileWithPath(inputVideoUrl);
                    }
                }
                break;
            case PLAY_ERR:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                StringBuilder errorDesc = new StringBuilder();
                errorDesc.append("Failed");
                if (msg.obj != null) {
                    errorDesc.append(":" + msg.obj);
                }

                Toast.makeText(activity.getApplicationContext(), errorDesc.toString(), Toast.LENGTH_SHORT).show();
                callback.onFailure();
                errorDesc.deleteCharAt(errorDesc.length() - 1);
                save1080P = false;
                break;
        }
        // Returning false lets the Handler go on to run its own handleMessage after this one.
        return false;
    }


    /**
     * The dialog is built from dialog_loading and returned unshown, so the caller shows it and
     * decides where to keep it.
     */
    public AlertDialog showProgressDialog() {
        View inflate = View.inflate(activity, R.layout.dialog_loading, null);

        return new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                .setCancelable(true)
                .setView(inflate).create();
    }

    /**
     * 导出1080p
     *
     */
    public void exec(String oldVideoUrl, final String outputVideoUrl) {
        if (oldVideoUrl == null)
            return;
        // The flag is set before the job starts so that the PLAY_SUCCESS it later posts takes the
        // export branch in handleMessage.
        save1080P = true;
        this.outputVideoUrl = outputVideoUrl;
        sendMessage(PLAY_PROGRESS, null);
        EpEditor.getInstance().exec(new EpVideo(oldVideoUrl), new EpEditor.OutputOption(outputVideoUrl), new OnEditorListener() {

            @Override
            public void onSuccess() {

                // composeVideoUrl points at the export output, so onSuccess gets that path twice.
                composeVideoUrl = outputVideoUrl;
                sendMessage(PLAY_SUCCESS, null);
            }

            @Override
            public void onFailure(String message) {
                sendMessage(PLAY_ERR, message);
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }

    public void saveVideo(final Uri Url, String savePath) {
        if (Url == null)
            return;
        // The listener ignores every result, so nothing reaches the Callback or the handler for
        // this copy.
        EpEditor.getInstance().saveVideo(Url, new EpEditor.OutputOption(savePath), new OnEditorListener() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String message) {

            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    public void testCmd(final String oldVideoUrl, final String outputVideoUrl, EpVideo  epvideoTest) {


        EpVideo epVideo = new EpVideo(oldVideoUrl);

        // A curves filter is added to the source before execPicture combines it with the second
        // EpVideo into outputVideoUrl.
        epVideo.addFilter("curves=vintage ");

        EpEditor.getInstance().execPicture(epVideo, epvideoTest, new EpEditor.OutputOption(outputVideoUrl), new OnEditorListener() {

            @Override
            public void onSuccess() {
                // A success only records the output path and posts no message, so the Callback is
                // not called.
                composeVideoUrl = outputVideoUrl;
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }
    /**
     * 重置CMD命令
     */
    public void resetCMDString(boolean resetCMD) {
        // This delegates to the shared EpEditor instance, so the setting applies to every later
        // editor job.
        EpEditor.getInstance().resetCMDString(resetCMD);
    }

    /**
     * 打断视频合成
     */
    public void stop() {
       // This stops whatever job the shared EpEditor is running; the listener of that job decides
       // whether a failure message gets posted.
       EpEditor.getInstance().stop();
    }


}
