/*
 * A full-screen landscape video player that loads the native player libraries and plays a video
 * given as a file path or as a content Uri. It drives its overlay controls through one main-thread
 * Handler. The launch helpers pack the path, a list index and an optional name and Uri into the
 * Intent; onCreate reads them and calls the matching playVideo variant, whose prepared callback
 * starts playback and begins progress updates. Progress is polled every 200 ms from the player
 * position, or, for files typed "video/x-msvideo", advanced by a one-second counter message.
 * Seeks, gestures, pause and resume cancel and re-post those messages, and they share the
 * isPausing/pauseTime and name state.
 */
package com.alrenia.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.lib.BrightnessToast;
import com.fh.lib.VideoProgressToast;
import com.fh.lib.VolumeToast;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.alrenia.widget.IjkVideoView;
import com.fh.util.Dbug;
import com.daldanex.utils.MusicControlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayVideoActivity extends FragmentActivity {
    private final String TAG = PlayVideoActivity.class.getSimpleName();
    private IjkVideoView videoView;
    private String videoPath;
    private Uri videoUri;
    private String name ="";

    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private ImageView share,delet;
    private TextView tvTitle;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar sbProgress;
    private ImageView ivPlayOrPause;

    /**
     * Cleared on ACTION_UP when the finger ended more than threshold away from the down point, and
     * set back to true after every gesture, so only near-stationary taps toggle the bars.
     */
    private boolean isClick = true; // click event
    /**
     * Allows at most one seek per gesture; reset on both ACTION_DOWN and ACTION_UP.
     */
    private boolean isFastPlay; // change playback position
    /**
     * isPreparing is set when a source is handed to the view and cleared in onPrepared, and
     * playOrPause ignores taps while it is set; isPausing is set by pauseVideo and on completion,
     * and cleared by resume and prepare.
     */
    private boolean isPreparing,isPausing;

    /**
     * Position in milliseconds captured at pause, overwritten by any seek made while paused, and
     * passed to seekTo by onResumeVideo.
     */
    private int pauseTime;

    private int screenWidth,screenHeight;
    private int saveBrightness;
    /**
     * 20 dp converted to pixels; the minimum movement, per axis, before a move counts as a gesture
     * or a drag.
     */
    private int threshold;
    /**
     * Position of this video in the application's record list, or -1 when the launcher passed
     * none; used only when deleting.
     */
    private int index = -1;

    private VolumeToast volumeToast;
    private BrightnessToast brightnessToast;
    private VideoProgressToast videoProgressToast;

    /**
     * Reference point for move deltas; it advances only after a move passes threshold, so small
     * moves add up until they cross it.
     */
    private float mLastMotionX,mLastMotionY;
    /**
     * Down point, compared with the up point to tell a tap from a drag.
     */
    private int startX,startY;

    /**
     * True only when the native libraries loaded; the play, pause and resume paths all check it.
     */
    private boolean playerSupport;

    /**
     * Message codes for mHandler: MSG_UPDATE_PROGRESS carries a millisecond position in arg1, and
     * MSG_ONE_TIME carries a count of seconds.
     */
    private static final int MSG_HIDE_BAR_UI = 0x00B1;
    private static final int MSG_UPDATE_PROGRESS = 0x00B2;
    private static final int MSG_VIDEO_PAUSE = 0x00B3;
    private static final int MSG_VIDEO_RESUME = 0x00B4;
    private static final int MSG_ONE_TIME = 0x00b5;

    private static final long TIME_UPDATE = 200;
    /**
     * Direction codes for the brightness and volume helpers; OP_DOWN makes the computed change
     * negative.
     */
    public static final int OP_UP = 0xEDF1;
    public static final int OP_DOWN = 0xEDF2;

    //判断是否点击删除
    private boolean isDel = false;



    /**
     * Passes only the path extra, so index stays -1, no data Uri is set and onCreate plays by
     * path.
     */
    public static void goToPlayVideo(Context context, String videoPath) {
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("video_url", videoPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play_video);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
        // Screen size is used to split gestures at half the width and to scale swipe distance into
        // brightness, volume and seek amounts.
        screenWidth = AppUtils.getScreenWidth(this);
        screenHeight = AppUtils.getScreenHeight(this);
        // Brightness at launch, restored in onStop after any brightness gestures.
        saveBrightness = AppUtils.getScreenBrightness(this);
        threshold = AppUtils.dp2px(this, 20);

        Dbug.i(TAG,"oncreate");
        // initPlayer may call finish; with playerSupport false the Intent is not read and nothing
        // is played.
        initPlayer();
        if (playerSupport){
            Intent intent = getIntent();
            if (intent != null){
                videoPath = intent.getStringExtra("video_url");
                index = intent.getIntExtra("video_index",-1);
                if (!TextUtils.isEmpty(videoPath)){
                    // With a data Uri present, the Uri variant is called with a Uri parsed from
                    // the path extra plus the video_name extra, while videoUri itself is kept for
                    // share and delete; without one the path variant takes the name from the file.
                    videoUri = intent.getData();
                    if (videoUri != null){
                        name = intent.getStringExtra("video_name");
                        playVideo(Uri.parse(videoPath),name);
                    }else{
                        playVideo(videoPath);
                    }
                }
            }
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only when pausing was flagged; the first start happens in onPrepared instead.
        if (isPausing()) {
            onResumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position in pauseTime so onResume can seek back to it.
        pauseVideo();
    }

    @Override
    protected void onStop() {
        AppUtils.setBrightness(this, saveBrightness);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != mHandler) {
            // Drops every pending progress, counter and hide message so none runs against the
            // destroyed views.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initView() {
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        topBar = (RelativeLayout) findViewById(R.id.video_player_top_layout);
        bottomBar = (RelativeLayout) findViewById(R.id.video_player_bottom_bar);
        tvTitle = (TextView) findViewById(R.id.video_player_top_tv);
        tvCurrentTime = (TextView) findViewById(R.id.video_player_current_time);
        tvTotalTime = (TextView) findViewById(R.id.video_player_total_time);
        sbProgress = (SeekBar) findViewById(R.id.video_player_progress);
        ivPlayOrPause = (ImageView) findViewById(R.id.video_player_play_btn);
        back = (ImageView) findViewById(R.id.video_player_back);
        share = (ImageView) findViewById(R.id.video_player_share);
        delet = (ImageView) findViewById(R.id.video_player_del);
        ivPlayOrPause.setOnClickListener(mOnClickListener);
        back.setOnClickListener(mOnClickListener);
        share.setOnClickListener(mOnClickListener);
        delet.setOnClickListener(mOnClickListener);
        sbProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        videoView.setAspectRatio(3);
        // Locks the player to landscape while still allowing either landscape rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }




    /**
     * Built during construction on the main thread, so every message runs on the UI thread; the
     * callback handles all codes itself and returns false.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (null == msg) {
                return false;
            }
            switch (msg.what) {
                case MSG_HIDE_BAR_UI: // hide the bar ui.
                    showOrHideBar();
                    break;
                case MSG_UPDATE_PROGRESS: // the current video progress.
                    int currentPos = msg.arg1;
                    // arg1 is in milliseconds; at or past the end the button switches back to the
                    // play icon.
                    if (currentPos >= videoView.getDuration()) {
                        ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                    }
                    // Converts to whole seconds to match the bar, whose max is duration/1000; for
                    // example 65,400 ms gives 65.
                    int currentProgress = Math.round(currentPos / 1000);
                    sbProgress.setProgress(currentProgress);
                    tvCurrentTime.setText(TimeFormater.getTimeFormatValue(currentProgress));
                    if (isPlaying() && null != mHandler) {
                        // For AVI the millisecond polling hands over to the one-second counter,
                        // which starts at the next second (66 in the example above).
                        String type = AppUtils.getFileType(name);
                        boolean isAvi = type.equals("video/x-msvideo");
                        if (isAvi)
                        {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,((currentProgress + 1)) , 1),1000);
                        }else
                        {
                            // Other types re-post with a fresh position every 200 ms; the chain
                            // ends once isPlaying is false.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS
                                    , videoView.getCurrentPosition(), 0), TIME_UPDATE);
                        }
                    }
                    break;
                case MSG_ONE_TIME:
                    // Counts seconds on its own without reading the player position: with a 70,000
                    // ms duration, 65 shows 65 and posts 66 a second later; once the count reaches
                    // 70 the bar is pinned to the end and nothing is re-posted.
                    int current =msg.arg1;
                    if (current >= videoView.getDuration() / 1000) {
                        ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                        sbProgress.setProgress(videoView.getDuration() / 1000);
                        tvCurrentTime.setText(TimeFormater.getTimeFormatValue(videoView.getDuration() / 1000));
                    }else{
                        sbProgress.setProgress(current);
                        tvCurrentTime.setText(TimeFormater.getTimeFormatValue(current));
                        if (isPlaying() && null != mHandler) {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,((current + 1)) , 1),1000);
                        }
                    }
                    break;
                case MSG_VIDEO_PAUSE:
                    // Pause and resume messages only change the icon and focus; resume also resets
                    // the time label until the next progress tick.
                    ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                    videoView.requestFocus();
                    break;
                case MSG_VIDEO_RESUME:
                    ivPlayOrPause.setImageResource(R.mipmap.ic_pause);
                    videoView.requestFocus();
                    tvCurrentTime.setText(getString(R.string.default_time_format));
                    break;
            }
            return false;
        }
    });

    private void initPlayer() {
        try {
            // Any Throwable from loading the libraries, such as a link error, leaves playerSupport
            // false and the activity finishes below.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            IjkMediaPlayer.native_setLogLevel(2);
            playerSupport = true;
        } catch (Throwable e) {
            Dbug.e(TAG, "loadLibraries error : " + e.getMessage());
        }
        if (!playerSupport){
            Dbug.i(TAG,"finish");
            finish();
        }else{
            // Touch, completion and error listeners are installed only when the libraries loaded.
            videoView.setOnTouchListener(mOnTouchListener);
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    if (null != mHandler) {
                        // Replaces pending polls with one message carrying the full duration, so
                        // the bar fills and the icon flips to play; setting isPausing lets the
                        // play button take the resume path.
                        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                MSG_UPDATE_PROGRESS, videoView.getDuration(), 0), TIME_UPDATE);
                    }
                    isPausing = true;
                }
            });
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // Errors with extra -10000 are swallowed without closing; every other error
                    // finishes the activity, and returning true marks each one as handled.
                    if (extra == -10000){
                        return true;
                    }
                    finish();
                    return true;
                }
            });
        }
    }

    /**
     * These checks return false when the view is missing; isPausing and isPreparing come from the
     * flags, not from the player.
     */
    private boolean isPlaying(){
        return videoView != null && videoView.isPlaying();
    }

    private boolean isPausing(){
        return videoView != null && isPausing;
    }

    private boolean isPreparing(){
        return videoView != null && isPreparing;
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking happens only when the thumb is released; if nothing is playing or paused,
            // the bar snaps back to zero.
            if (!isPlaying() && !isPausing()) {
                sbProgress.setProgress(0);
                tvCurrentTime.setText(getString(R.string.default_time_format));
                return;
            }
            // Bar units are seconds, so 42 seeks to 42,000 ms.
            int progress = seekBar.getProgress();    // 0 ~ duration / 1000
            videoView.seekTo(progress * 1000);
            // While paused the target is stored so resume seeks there; otherwise the ticker for
            // the file type is cancelled and restarted from the new spot.
            if (isPausing()) {
                pauseTime = progress * 1000;
            }else
            {
                String type = AppUtils.getFileType(name);
                boolean isAvi = type.equals("video/x-msvideo");
                if (isAvi)
                {
                    mHandler.removeMessages(MSG_ONE_TIME);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,progress + 1 , 1),1000);
                }else
                {
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS
                            , videoView.getCurrentPosition(), 0), TIME_UPDATE);
                }

            }
            // The label shows the dropped position at once instead of waiting for the next tick.
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(progress));

        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Consuming every event keeps the whole gesture stream coming to this listener.
            float nowX = motionEvent.getX();
            float nowY = motionEvent.getY();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = nowX;
                    mLastMotionY = nowY;
                    startX = (int) nowX;
                    startY = (int) nowY;
                    isFastPlay = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float float_dx = nowX - mLastMotionX;
                    float float_dy = nowY - mLastMotionY;
                    float b_dx = Math.abs(float_dx);
                    float b_dy = Math.abs(float_dy);
                    // Mostly vertical motion past threshold adjusts brightness on the left half
                    // and volume on the right; for example, with threshold 60, dx 10 and dy 80
                    // this branch runs with range 80. When both deltas pass threshold and dx is at
                    // least dy, the seek branch below runs instead.
                    if ((b_dx > threshold && b_dy > threshold && b_dx < b_dy) || (b_dx < threshold && b_dy > threshold)) { // volume / brightness
                        if (nowX < screenWidth / 2) {
                            if (float_dy > 0) {
                                // down brightness
                                showBrightnessToast(OP_DOWN, b_dy);
                            } else if (float_dy < 0) {
                                // up brightness
                                showBrightnessToast(OP_UP, b_dy);
                            }
                        } else {
                            if (float_dy > 0) {
                                // down voice
                                showVolumeToastUI(OP_DOWN, b_dy);
                            } else if (float_dy < 0) {
                                // up voice
                                showVolumeToastUI(OP_UP, b_dy);
                            }
                        }
                    } else if ((b_dx > threshold && b_dy > threshold) || (b_dx > threshold && b_dy < threshold)) {
                        // change playtime
                        if (float_dx > 0 && (nowX > screenWidth / 2)) {
                            // A forward seek needs a rightward swipe on the right half, and a
                            // backward seek a leftward swipe on the left half; isFastPlay keeps it
                            // to one seek per gesture.
                            if (!isFastPlay) {
                                showFastForwardToast(b_dx);
                                isFastPlay = true;
                            }
                        } else if (float_dx < 0 && (nowX < screenWidth / 2)) {
                                if (!isFastPlay) {
                                    showFastBackward(b_dx);
                                    isFastPlay = true;
                                }
                            }
                        } else {
                        // movement too small: keep the last reference point
                        return true;
                    }
                    // The reference moves only after a handled move, so the next delta is measured
                    // from here.
                    mLastMotionX = nowX;
                    mLastMotionY = nowY;
                    break;
                case MotionEvent.ACTION_UP:
                    // Uses total displacement from the down point, so a drag that returns near its
                    // start still counts as a tap.
                    if (Math.abs(nowX - startX) > threshold || Math.abs(nowY - startY) > threshold) {
                        isClick = false;
                    }
                    mLastMotionX = 0;
                    mLastMotionY = 0;
                    startX = 0;
                    // A tap toggles both bars.
                    if (isClick) {
                        showOrHideBar();
                    }
                    isClick = true;
                    isFastPlay = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Takes the name from the parameter's file name but parses the Uri from the videoPath field;
     * the prepared listener starts playback, sets up the bar and time labels, and sends the first
     * progress message at once.
     */
    private void playVideo(String video_path){
        if (playerSupport && !TextUtils.isEmpty(video_path)){
            File file = new File(video_path);
            name = file.getName();
            Uri videoUri = Uri.parse(videoPath);
            videoView.setVideoURI(videoUri);
            // Stays true until onPrepared, blocking playOrPause meanwhile.
            isPreparing = true;
            // 视频加载完成后的监听事件
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Dbug.w(TAG, "onPrepared is ok! start playing.");
                    videoView.start();
                    updatePlayingUI();    // 初始化相关UI
                    if (null != mHandler) {    // update play progress
                        mHandler.sendMessage(mHandler.obtainMessage(
                                MSG_UPDATE_PROGRESS, videoView.getCurrentPosition(), 0));
                    }
                    isPreparing = false;
                    isPausing = false;
                }
            });

        }
    }
    /**
     * Plays the given Uri and records fileName, which the AVI type checks use.
     */
    private void playVideo(Uri videoUri,String fileName){
        if (playerSupport){
            name = fileName;
            videoView.setVideoURI(videoUri);
            isPreparing = true;
            // 视频加载完成后的监听事件
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Dbug.w(TAG, "onPrepared is ok! start playing.");
                    videoView.start();
                    updatePlayingUI();    // 初始化相关UI
                    if (null != mHandler) {    // update play progress
                        mHandler.sendMessage(mHandler.obtainMessage(
                                MSG_UPDATE_PROGRESS, videoView.getCurrentPosition(), 0));
                    }
                    isPreparing = false;
                    isPausing = false;
                }
            });
        }
    }


    private void pauseVideo(){
        if (!playerSupport)
            return;
        // Acts only when the view is playing and can pause; only polling messages are removed, and
        // the AVI counter stops re-posting itself because isPlaying turns false.
        if (videoView.isPlaying() && videoView.canPause()){
            videoView.pause();
            isPausing = true;
            pauseTime = videoView.getCurrentPosition();    // 获取暂停时的位置
            if (null != mHandler) {
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_VIDEO_PAUSE);
            }
        }
    }

    private void onResumeVideo(){
        if(playerSupport && isPausing()){
            // Seeks back before starting. For AVI the counter restarts after one second from
            // pauseTime/1000 + 1, so 42,700 ms gives 43; other types poll at once.
            videoView.seekTo(pauseTime);
            videoView.start();
            isPausing = false;  // 播放状态 为播放。
            if (null != mHandler) {
                String type = AppUtils.getFileType(name);
                boolean isAvi = type.equals("video/x-msvideo");
                if (isAvi)
                {
                    mHandler.removeMessages(MSG_ONE_TIME);
                    mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,pauseTime/1000 +1 , 1),1000);
                }else
                {
                    mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                    mHandler.sendMessage(mHandler.obtainMessage(
                            MSG_UPDATE_PROGRESS, videoView.getCurrentPosition(), 0));
                }
            }
        }
    }

    /**
     * Checks state in order: preparing ignores the tap, playing pauses, paused resumes, and
     * otherwise playback restarts by path or Uri depending on whether videoUri was set.
     */
    private void playOrPause() {
        if (isPreparing()) {
            return;
        }
        if (isPlaying()) {
            pauseVideo();
        } else if (isPausing()) {
            onResumeVideo();
        } else {
            if (!TextUtils.isEmpty(videoPath)) {
                if (videoUri == null){
                    playVideo(videoPath);
                }else{
                    playVideo(videoUri,name);
                }
            }
        }
    }





    /**
     * Runs from onPrepared, when the duration is known; the bar max is in seconds, so a 70,000 ms
     * video gives max 70. Nothing changes when videoPath is empty.
     */
    private void updatePlayingUI() {
        if (!TextUtils.isEmpty(videoPath)) {

            ivPlayOrPause.setImageResource(R.mipmap.ic_pause);
            videoView.requestFocus();
            sbProgress.setMax(videoView.getDuration() / 1000);
            sbProgress.setProgress(0);
            tvTitle.setText(formatTitle(videoPath));
            tvCurrentTime.setText(getString(R.string.default_time_format));
            tvTotalTime.setText(TimeFormater.getTimeFormatValue(videoView.getDuration() / 1000));
        }
    }

    /**
     * Keeps the text after the last separator, so "/sdcard/DCIM/clip01.mp4" gives "clip01.mp4";
     * returns null for an empty path.
     */
    private String formatTitle(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            String name = videoPath;
            if (name.contains(File.separator)) {
                String[] names = name.split(File.separator);
                name = names[names.length - 1];
            }
            return name;
        }
        return null;
    }

    private void showVolumeToastUI(int op, float range) {
        if (volumeToast == null) {
            volumeToast = new VolumeToast(getApplicationContext());
        }
        int dis = -1;
        switch (op) {
            case OP_UP:
                // The change scales with swipe length relative to screen height: range 120 on a
                // 1080 px screen with max volume 15 gives 120/1080 × 15 × 3 = 5.
                dis = (int) (range / screenHeight * volumeToast.getMaxVol() * 3.0f);
                break;
            case OP_DOWN:
                dis = -(int) (range / screenHeight * volumeToast.getMaxVol() * 3.0f);
                break;
            default:
                break;
        }
        volumeToast.show(dis);
    }

    private void showBrightnessToast(int op, float range) {
        // Uses the same scaling as volume, with the brightness maximum; OP_DOWN negates the
        // amount.
        int next = -1;
        if (brightnessToast == null) {
            brightnessToast = new BrightnessToast(this);
        }
        switch (op) {
            case OP_UP:
                next = (int) (range / screenHeight * BrightnessToast.getMaxValue() * 3.0f);
                break;
            case OP_DOWN:
                next = -(int) (range / screenHeight * BrightnessToast.getMaxValue() * 3.0f);
                break;
            default:
                break;
        }
        brightnessToast.showBrightnessProgress(next);
    }


    /**
     * Toggles each bar on its own; when both end up visible the five-second hide is restarted, and
     * that message calls this method again, flipping both to GONE. Otherwise any pending hide is
     * cancelled.
     */
    private void showOrHideBar() {
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
        }
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
        if (topBar.getVisibility() == View.VISIBLE && bottomBar.getVisibility() == View.VISIBLE) {
            if (null != mHandler) {
                mHandler.removeMessages(MSG_HIDE_BAR_UI);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR_UI, 5000);
            }
        } else {
            mHandler.removeMessages(MSG_HIDE_BAR_UI);
        }
    }

    private void showFastForwardToast(float offsetX) {
        // Cancels both tickers so the seek target is not overwritten before the player catches up.
        mHandler.removeMessages(MSG_ONE_TIME);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();
        // Offset is the swipe's share of half the width times the time remaining: on a 1920 px
        // screen, a 96 px swipe is 0.1, so at 40,000 of 100,000 ms it gives 6,000 and a target of
        // 46,000 ms (46 s). A target at or past the end is pulled back to one second before it.
        int offset = (int) (offsetX / (screenWidth / 2) * (duration - currentPosition));
        int targetPosition = currentPosition + offset;
        if (targetPosition >= duration){
            targetPosition = duration - 1000;
        }
        // Seeks only if the player allows it; a seek while paused also updates pauseTime so resume
        // does not jump back.
        if (videoView.canSeekForward()) {
            videoView.seekTo(targetPosition);
            if (isPausing()) {
                pauseTime = targetPosition;
            }
            // from here on the target is in seconds
            targetPosition /= 1000;
            sbProgress.setProgress(targetPosition);
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(targetPosition));
        }
        // Restarts the ticker for the file type, whether or not a seek happened.
        String type = AppUtils.getFileType(name);
        boolean isAvi = type.equals("video/x-msvideo");
        if (isAvi)
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,targetPosition +1 , 1),1000);
        }else
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS
                    , videoView.getCurrentPosition(), 0), TIME_UPDATE);
        }

        // fast-forward indicator
        showVideoProgressToast(4138,
                TimeFormater.getTimeFormatValue(targetPosition));
    }

    private void showFastBackward(float offsetX) {
        mHandler.removeMessages(MSG_ONE_TIME);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();
        // Backward offsets also scale by the time remaining, not the time elapsed: the same 0.1
        // swipe at 40,000 of 100,000 ms targets 34,000 ms. Targets at or below zero become 1,000
        // ms.
        int offset = (int) (offsetX / (screenWidth / 2) * (duration - currentPosition));
        int targetPosition = currentPosition - offset;
        if (targetPosition <= 0){
            targetPosition = 1000;
        }
        if (videoView.canSeekBackward()) {
            videoView.seekTo(targetPosition);
            if (isPausing()) {
                pauseTime = targetPosition;
            }
            // from here on the target is in seconds
            targetPosition /= 1000;
            sbProgress.setProgress(targetPosition);
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(targetPosition));
        }

        String type = AppUtils.getFileType(name);
        boolean isAvi = type.equals("video/x-msvideo");
        if (isAvi)
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,targetPosition +1 , 1),1000);
        }else
        {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS
                    , videoView.getCurrentPosition(), 0), TIME_UPDATE);
        }
        // fast-backward indicator
        showVideoProgressToast(4139,
                TimeFormater.getTimeFormatValue(targetPosition));
    }

    private void showVideoProgressToast(int op, String time) {
        // Created on first use with the application context and reused; op is passed through
        // unchanged.
        if (videoProgressToast == null) {
            videoProgressToast = new VideoProgressToast(getApplicationContext());
        }
        videoProgressToast.show(op, time);
    }

    public static void start(Activity m_context, String video_url,int index) {
        Intent intent = new Intent(m_context, PlayVideoActivity.class);
        // Starts in a new task kept out of recents; no data Uri is set, so onCreate plays by path.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video_url",video_url);
        intent.putExtra("video_index",index);
        m_context.startActivity(intent);
    }
    /**
     * The path still goes in video_url, because onCreate reads the data Uri only when that extra
     * is non-empty.
     */
    public static void start(Activity m_context, Uri video_url, int index, String path,String name) {
        Intent intent = new Intent(m_context, PlayVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video_url",path);
        intent.putExtra("video_index",index);
        intent.putExtra("video_name",name);
        intent.setData(video_url);
        m_context.startActivity(intent);
    }

    private ImageView back;
    /**
     * Dispatches by comparing the clicked view with the stored button references.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null == view) {
                return;
            }
            if (view == ivPlayOrPause) {
                playOrPause();
            }else if (view == back){
                finish();
            }else if (view == share){
                // Shares the content Uri when there is one, otherwise the file at videoPath.
                if (videoUri != null) {
                    shareFile(videoUri,"video/*");
                } else {
                    shareFile(new File(videoPath),"video/*");
                }
            }
            else if (view == delet){

                // isDel ignores repeated taps while the delete runs; the activity finishes
                // afterwards whatever the result.
                if (!isDel) {
                    ToastUtils.show(R.string.deleting_tip);
                    isDel = true;
                    List<Uri> uris = new ArrayList<Uri>();
                    uris.add(videoUri);
                    int count;
                    // The Uri branch deletes through the album Uri list; the path branch deletes
                    // the file and then its album entry. A count above zero means something was
                    // removed.
                    if (videoUri != null) {
                        count = FileUtil.deleteVideoInAlbumUri(PlayVideoActivity.this, uris, true);
                    } else {
                        count = FileUtil.deleteFileWithPath(videoPath) ? 1 : 0;
                        FileUtil.deleteVideoInAlbum(PlayVideoActivity.this, videoPath, true);
                    }
                    if (count > 0) {
                        // The shared record list entry is removed only for a valid index, and the
                        // scan message is sent only after a successful delete.
                        if (index != -1 && index < MainApplication.getApplication().record_list.size()) {
                            MainApplication.getApplication().record_list.remove(index);
                        }
                        MusicControlUtils.getInstance().sedScanMsg(PlayVideoActivity.this);
                    }
                    finish();
                }

            }
        }
    };


    //type 文件类型
    private void shareFile(File file,String mType)
    {
        //调用系统自带的分享功能
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri1 = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            uri = FileUtil.getMediaStoreUri(getApplicationContext(), uri1, file);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setType(mType);
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(intent,"分享"));
    }






    private void shareFile(Uri uri, String ministype)
    {
        // The Uri is passed to the chooser as is, with the same flags and grants as the file
        // variant.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(ministype);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Share"));
    }

}
