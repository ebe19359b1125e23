package com.alrenia.rxdrone;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.listener.RudderListener;
import com.fh.util.FlyCommand;
import com.fh.util.TimeFormate;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.dialog.RenderDialog;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.TranRockerBgView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;

import io.microshow.rxffmpeg.VideoUitls;

import java.io.File;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant,IActions,ICommon,FlyCommand,OnRecordListener,
        VideoManager.Callback{
    private int dataWidth = 1280, dataHeight = 720;
    private ImageView btn_speed,con_menu, con_file, con_hide,
    con_file1, con_music_select, con_back, con_takeoff,con_filter,
    con_music, mode_layout, con_rockercon,con_rotate,return_control,con_land;
    private ImageView calibration;
    private ImageView ptz_picture;
    private RelativeLayout ptz_layout;
    private SeekBar musicProgress;
    private boolean noCardRecording = false;
    TextView total_time,current_time,waitting;
    private Handler mHandler ;
    private boolean mDetectionHand;
    private boolean mDetectionFace;
    private boolean resetRotaton;
    private TranRockerBgView tranRudder;
    boolean canLand;
    private boolean flyMode;
    private TextView modeText;
    private ImageView switchCamera2;
    private boolean isRecording,canRecord;
    public int MAX_VID_DURATION;
    public MainApplication mApplication;
    private Countdown mCountdown;
    private TextView tvMusicName;
    private ImageView ivMusicDel;
    /*合成音乐---------------------------------------*/
    boolean selectedMusic;
    RelativeLayout con_tips1;
    float scaleWidth,oldScaleWidth;
    String oldVideoUrl;
    Song song;
    private boolean isMVMode,isRotate,isFilter,isShowPtz;
    private MjpegView mjpegView;
    private int filterNumber;
    private int splitNumber;
    private boolean drawline, isRoker, isVr,followPalm;
    boolean firstRotate;
    private PackageInfo info;

    @Override
    public void onSuccess(String songVideoUrl, String songVideoUrl2) {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        if (songVideoUrl!=null){
            Dbug.i("rxffmpeg", "视频删除");
            if (new File(songVideoUrl).isFile()){
                FileUtil.deleteFileWithPath(oldVideoUrl);
                Dbug.i("rxffmpeg", "视频删除:"+oldVideoUrl);
                pushData(true,songVideoUrl);
            }
        }
        pushData(true,songVideoUrl2);
    }
    private void mergeLocationVideo(Song song) {
        // The name is timestamped so successive merges never overwrite each other. canRecord stays
        // false until onSuccess or onFailure restores it, which blocks recording, the album and MV
        // mode in the meantime.
        String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + ".mp4";//合成
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(song, oldVideoUrl, videoUrl, false);//合成
    }
    private void videoChangeResolutionRatio(String sourceVideoUrl) {
        // This follows the same pattern as the merge: a timestamped output, with recording blocked
        // until a VideoManager callback arrives.
        String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + "1080P.mp4";
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).exec(sourceVideoUrl,videoUrl);//变分辨率

    }
    private void saveVideoToMP4(String list) {
        // Empty or null input does nothing.
        if (!TextUtils.isEmpty(list)){
            Uri uri = Uri.parse(list);
            Dbug.i("uri","saveVideoToMP4: "+uri);
            String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + "dp.mp4";
            VideoManager.getInstance(getApplicationContext(), this).saveVideo(uri, videoUrl);
        }
    }
    @Override
    public void onFailure() {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        pushData(true,oldVideoUrl);
    }

    @Override
    public void onStart(String path) {
    }

    @Override
    public void onCompletion(String path, boolean isBackType, boolean isMovie) {

    }

    @Override
    public void onError(int errorCode, String msg) {

    }

    @Override
    public void onProgress() {

        Dbug.i("rxffmpeg", "onProgress");
    }
    private void pushData(boolean video,String path) {
        // Null paths and paths that are not existing regular files are skipped silently, so
        // callers may pass unchecked results.
        if (path!=null){
            File file1 = new File(path);
            if (file1.isFile()) {
                String date = TimeFormate.formatYMD_HMS(file1.lastModified());
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file1.getName());
                fileInfo.setPath(path);
                fileInfo.setVideo(video);
                fileInfo.setSize(file1.length());
                fileInfo.setCreateTime(date);
                fileInfo.setSource(1);
                fileInfo.setSelected(false);
                fileInfo.setType(1);
                if (video){
                    // The cast applies to the millisecond value before the division, so this is
                    // whole seconds rounded down. For example, 12345 ms gives 12.
                    fileInfo.setDuration((int) VideoUitls.getDuration(fileInfo.getPath()) / 1000);
                    MainApplication.getApplication().record_list.add(fileInfo);
                }else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(this, new File(path), "video/*");
            }
        }
    }
    /**
     * The Countdown is built only once, with the MAX_VID_DURATION value current at that moment,
     * and then reused. A new music duration takes effect only after cancelTimer has cleared it.
     */
    private void startTimer() {
        if (mCountdown == null) {
            mCountdown = new Countdown(MAX_VID_DURATION, 1000L);

        }
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        mCountdown.start();
    }
    private void cancelTimer() {
        // The progress views are hidden only when a timer exists, so calling this twice is
        // harmless.
        if (mCountdown != null) {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            mCountdown.cancel();
            // help gc
            mCountdown = null;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10086 must match the request code used in selsectMusic. Results without a "data" extra
        // leave the current song unchanged.
        if (resultCode == RESULT_OK && requestCode==10086&&data!=null&&data.getParcelableExtra("data")!=null) {  //判断结果是哪个页面返回来的
            song = data.getParcelableExtra("data");
            showOrHideSelectedMuisc(true);
        }
    }
    private void visibleMusic(boolean show){
        if (show) {  //视图切换（即音乐来啦这个页面和FS那个页面的切换）
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.GONE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.GONE);
            switchCamera2.setVisibility(View.GONE);
            con_takeoff.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            mode_layout.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            con_music.setVisibility(View.INVISIBLE);
            con_back.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);
            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            // showPtz() toggles, so this turns PTZ off and restores scale 1 when entering MV mode
            // with PTZ on.
            if (isShowPtz){
                showPtz();
            }
        }else {
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);
            // Only one of land or takeoff is restored, depending on canLand.
            if (canLand) {
                con_land.setVisibility(View.VISIBLE);
            } else {
                con_takeoff.setVisibility(View.VISIBLE);
            }
            con_rockercon.setVisibility(View.VISIBLE);
            con_music.setVisibility(View.VISIBLE);
            con_back.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);
            con_music_select.setVisibility(View.GONE);
            tvMusicName.setVisibility(View.GONE);
            con_rotate.setVisibility(View.GONE);
            ptz_layout.setVisibility(View.VISIBLE);
        }
    }
    private void selsectMusic(View v) {
        MusicLibraryActivity.startForResult(this, 10086);
    }
    private void showOrHideSelectedMuisc(boolean show) {
        // While noCardRecording is set, the music selection cannot be shown or cleared.
        if (noCardRecording)
            return;
        if (!show){
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            // Clearing the music also resets MAX_VID_DURATION to 0. Selecting a song sets it to
            // song.duration, and a null song leaves everything unchanged.
            MAX_VID_DURATION = 0;
            con_music_select.setVisibility(View.VISIBLE);
            ivMusicDel.setVisibility(View.GONE);
            return;
        }
        if (song != null){
            selectedMusic = true;
            MAX_VID_DURATION = song.duration;
            tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
            tvMusicName.setSelected(true);
            con_music_select.setVisibility(View.GONE);
            ivMusicDel.setVisibility(View.VISIBLE);
        }
    }

    private void toMVmode(View view) {
        // MV mode is refused while recording, while a merge is pending, and while any detection,
        // line-flight or VR mode is active.
        if (isRecording||!canRecord){
            ToastUtils.show(mApplication.getString(R.string.wait_process));
            return;
        }
        if (followPalm){ //如果跟随手掌（即视觉侦测模式打开）
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionHand){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionFace){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (drawline){   //如果是划线飞行
            ToastUtils.show(R.string.lineMode);
            return;
        }
        if (isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }
        isMVMode = true;
        ToastUtils.show("Mobile phone performance affects video fluency and video recording");
        visibleMusic(true);
    }
    private void returnControl(View view) { //返回控件视图
        // setMode and takeVideo are toggles. They are called only when the mode is off or
        // recording is on, so that leaving MV mode ends with flyMode set and recording stopped.
        if (!flyMode){
            setMode(null);
        }
        if (isRecording){
            takeVideo(null);
        }
        // The rotation runnable is removed and scale and rotation are reset before the view
        // returns to normal mode.
        if (isRotate){  //如果开启了旋转模式
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable); //移除掉旋转判断
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);  //旋转框，未被点击的状态
            resetRotaton = true;
            mjpegView.setSize(1f,1f);
            mjpegView.setRotation(0f);
            mHandler.removeCallbacks(xuanRunnable);
        }
        mjpegView.setRotateMode(false);
        mjpegView.setFilterMode(false);
        isMVMode = false;
        showOrHideSelectedMuisc(false);
        visibleMusic(false);
        // Filter and split selections go back to 0, meaning none, to match the unpressed filter
        // button.
        filterNumber = 0;
        splitNumber = 0;
        con_filter.setBackgroundResource(R.drawable.bg_filter_select);
    }
    private void selectRotate(View view) {
        isRotate = !isRotate;
        if (isRotate){
            con_rotate.setBackgroundResource(R.drawable.btn_rotate_press);
            mjpegView.setRotateMode(true);
            // The rotate tip is shown only on the first activation. Message 29 is sent after 3000
            // ms.
            if (firstRotate){
                firstRotate = false;
                con_tips1.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(29,3000); // 延迟3秒执行handleMessage中的操作
            }
        }else {
            mjpegView.setSize(1f,1f);
            scaleWidth = 1f;
            mHandler.removeCallbacks(xuanRunnable);
            mjpegView.setRotation(0f);
            mjpegView.setRotateMode(false);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
        }
    }

    private void selectFilter(View view) {
        isFilter = !isFilter;
        RenderDialog dialog = new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
            @Override
            public void onFilteSuccess(int filterNum) {
                filterNumber = filterNum;
                // A filter number of 0 means no filter, so filter mode is switched off.
                if (filterNumber != 0) {
                    con_filter.setBackgroundResource(R.drawable.bg_filter_select_press);
                    mjpegView.setFilterMode(true);
                } else {
                    con_filter.setBackgroundResource(R.drawable.bg_filter_select);
                    mjpegView.setFilterMode(false);
                }
                Dbug.i("RenderGL", "onFilteSuccess: "+filterNumber);
                mjpegView.setFilter(filterNum);
            }

            @Override
            public void onSplitSuccess(int splitNum) {
                splitNumber = splitNum;
            }
        });
        dialog.show();
    }
    private void openFile(View view) {
        if (!canRecord){
            ToastUtils.show(R.string.wait);
            return;
        }
        openAlbum(view);
    }
    private void conbody(View view) { // 切换模式
        setMode(null);
    }
    private void conHide(View view) { //控制手柄收缩回主页面
        rockercon(null);  //游戏手柄
        // The button image is chosen after rockercon has run, so it reflects the new isRoker
        // state.
        if (isRoker){
            con_hide.setBackgroundResource(R.drawable.mv_game_pre);
        }else {
            con_hide.setBackgroundResource(R.drawable.mv_game);
        }
    }
    private void toMusicAc(View view) {
        if (isRecording){
            return;
        }
        selsectMusic(null);
    }

    private void selectMusic(View view) {
        if (isRecording){
            return;
        }
        selsectMusic(null);
    }
    private void deleteMusic(View view) {
        // Music cannot be removed while recording or while a merge is pending.
        if (isRecording||!canRecord){
            return;
        }
        showOrHideSelectedMuisc(false);
    }
    /*ptz---------------------------------------------------------------------*/
    private void showPtz(View view) {
        if (isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (followPalm){ //如果跟随手掌（即视觉侦测模式打开）
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionHand){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionFace){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        showPtz();
    }
    private void showPtz() {
        // This toggles the PTZ view. Showing it resets the pan offsets and zooms to 2x. Hiding it
        // zooms back to 1x and re-applies a zero offset.
        isShowPtz = !isShowPtz;
        if (isShowPtz){
            rudderLessX = 0;
            rudderLessY = 0;
            setScaleOfIjk(2.0f); // 放大画面
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        }else {
            setScaleOfIjk(1.0f);
            setSelfPivot(0,0);
            ptz_picture.setVisibility(View.INVISIBLE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }
    private float rudderLessX,rudderLessY;
    float maxW,maxH;
    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action,Point point) {
                // Stick events are ignored unless the PTZ rudder is shown, so offsets only change
                // while the zoomed view is active.
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    com.fh.util.Dbug.i("ttta", "onSteeringWheelChanged:x- " + point.x + "-y-" + point.y);
                    // Stick coordinates are taken as centred on 128, and the int offset is divided
                    // by 4 in integer arithmetic. For example, point.x = 200 gives (200 - 128) / 4
                    // = 18, so viewX = rudderLessX - 18. X is subtracted and Y is added, so the
                    // picture pans opposite to the stick horizontally and with it vertically.
                    float viewX = rudderLessX - (point.x - 128) / 4;  //控制画面平移
                    float viewY = rudderLessY + (point.y - 128) / 4;
                    com.fh.util.Dbug.i("lawwingLog", "viewTouch-lessX: " + viewX + " y:" + viewY);

                    // The pan limit is half of the extra size gained by zooming. With
                    // oldScaleWidth = 2 this gives maxW = (2 * 1280 - 1280) / 2 = 640 and maxH =
                    // 360. At scale 1 both limits are 0 and no panning is possible.
                    maxW = oldScaleWidth * dataWidth - dataWidth;
                    maxH = oldScaleWidth * dataHeight - dataHeight;
                    maxW = maxW / 2;
                    maxH = maxH / 2;
                    // The accumulated offset is clamped so the zoomed picture never pans past its
                    // own edge. rudderLessX/Y carry over between callbacks, so each stick event
                    // adds to the previous position.
                    if (viewX > maxW) {
                        rudderLessX = maxW;
                    } else if (viewX < -maxW) {
                        rudderLessX = -maxW;
                    } else {
                        rudderLessX = viewX;
                    }
                    if (viewY > maxH) {
                        rudderLessY = maxH;
                    } else if (viewY < -maxH) {
                        rudderLessY = -maxH;
                    } else {
                        rudderLessY = viewY;
                    }
                    setSelfPivot(rudderLessX,rudderLessY);
                }
            }
        });
    }
    private float pivotX,pivotY,pivotoldX,pivotoldY;
    /**
     * The final translation is clamped to ±maxW/±maxH again. maxW and maxH are only recomputed in
     * the rudder callback, so until the first stick event they are 0 and any offset clamps to 0.
     */
    private void setSelfPivot(float lessx,float lessy) {
        float px = pivotX + lessx;
        float py = pivotY + lessy;
        if (px <= -maxW) {
            px = -maxW;
        } else if (px > maxW) {
            px = maxW;
        }
        if (py <= -maxH) {
            py = -maxH;
        } else if (py > maxH) {
            py = maxH;
        }
        pivotoldX = px;
        pivotoldY = py;
        Dbug.i("lawwingLog", "setSelfPivot00: " + pivotoldX + "++" + pivotoldY);
        mjpegView.setTranslate(pivotoldX,pivotoldY);
    }
}
