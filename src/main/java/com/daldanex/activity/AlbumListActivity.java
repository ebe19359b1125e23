/*
 * Lists the app's saved photos and videos on two tabbed pages and lets the user select, delete and
 * share them. Selection lives on the FileInfo entries in the application-wide snapshot_list and
 * record_list, so this activity and the pager's pages read and change the same objects. After each
 * selection change, changeNotify and the select-switch messages go through MusicControlUtils so
 * the pages can redraw. Deletion runs on a worker thread that posts progress, success or error
 * codes to mHandler, and handleMessage shows or dismisses a blocking progress dialog. onResume
 * restarts the scan service and leaves selection mode if it was on.
 */
package com.daldanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.dialog.DeleteDialog;
import com.alrenia.rxdrone.BaseActivity;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.adapter.AlbumPagerAdapter;
import com.daldanex.service.ScanLocationService;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.SafeHandler;
import com.daldanex.view.OnTabSelectListener;
import com.daldanex.view.SegmentTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements Handler.Callback so the message codes posted by the delete worker are handled by
 * handleMessage on this activity.
 */
public class AlbumListActivity extends BaseActivity implements View.OnClickListener, IConstant, Handler.Callback{

    ViewPager vpContent;
    SegmentTabLayout stTabLayout;

    /**
     * Tab titles from R.array.albume_title; the same array feeds both the pager adapter and the
     * tab strip, so their page counts match.
     */
    String [] mTitles;
    RelativeLayout rlTitle;
    ImageView conBack,ivDel;
    ImageView shareRecod;
  TextView  wait_text;
    /**
     * Built with this activity as its owner; sendMessage posts PLAY_* codes to it.
     */
    private SafeHandler mHandler = new SafeHandler(this);
    /**
     * Index of the page currently shown: 0 means the photo page, any other value the video page;
     * delete and share act only on that page's list.
     */
    private int statePhoto = 0;


    private TextView text_photo,text_video;
    private ImageView cancel_select;
    private ImageView select_all_photo;
    private ImageView select_all_video;

    /**
     * Message codes handled in handleMessage; the delete worker posts them from its thread.
     */
    public final int PLAY_PROGRESS=0;
    public final int PLAY_SUCCESS=1;
    public final int PLAY_ERR=2;

    /**
     * Read from the launch Intent in initAdapter and passed to AlbumPagerAdapter.
     */
    boolean isShowAddMusic = false;
    private boolean isRecord;
    /**
     * True while selection mode is on; the cancel_select button reads it to decide between
     * entering and leaving that mode.
     */
    boolean isOpen;


    AlbumPagerAdapter pagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_albumlist);
        wait_text = findViewById(R.id.wait_text);


        conBack = findViewById(R.id.con_back);
        ivDel = findViewById(R.id.iv_del);
        shareRecod = findViewById(R.id.share_recod);

        rlTitle = findViewById(R.id.rl_title);
        stTabLayout = findViewById(R.id.st_tab_layout);
        vpContent = findViewById(R.id.vp_content);


        conBack.setOnClickListener(this);
        ivDel.setOnClickListener(this);
        shareRecod.setOnClickListener(this);

        // Replaces the process VM policy once, ahead of any sharing.
        initPhotoError();

        // initView must run before initData, because initAdapter passes mTitles to the adapter and
        // tab strip and its page listener uses the select views.
        initView();

        requestPermissionsMedia();
        initData();
    }


    private void initData() {
        initAdapter();
    }


    private void initView() {

        // Loaded here so initAdapter, which runs later, has titles to pass on.
        mTitles = getResources().getStringArray(R.array.albume_title);

        text_photo = (TextView)findViewById(R.id.text_photo);
        text_video = (TextView)findViewById(R.id.text_video);
        cancel_select = (ImageView)findViewById(R.id.cancel_select);

        select_all_photo = (ImageView)findViewById(R.id.select_all_photo);
        select_all_video = (ImageView)findViewById(R.id.select_all_video);


        text_photo.setOnClickListener(this);
        text_video.setOnClickListener(this);
        cancel_select.setOnClickListener(this);
        select_all_photo.setOnClickListener(this);
        select_all_video.setOnClickListener(this);

        // Both labels start as "select all", matching selectedPhoto and selectedVideo starting
        // false.
        text_video.setText(R.string.select_all);
        text_photo.setText(R.string.select_all);
    }


    private void initAdapter() {
        // Defaults to true, so startForResult, which puts no extra, opens with the add-music
        // option shown.
        isShowAddMusic = getIntent().getBooleanExtra("isShowAddMusic",true);
        pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(),mTitles,isShowAddMusic);

        vpContent.setAdapter(pagerAdapter);
        stTabLayout.setTabData(mTitles);

        // Tapping a tab moves the pager; a swipe calls onPageSelected below, which moves the tab,
        // so the two stay in sync whichever one the user touches.
        stTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                vpContent.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages drops every selection on both lists and leaves selection mode,
                // so delete and share never act on items picked on the other page.
                statePhoto = position;
                // Only the current page's select-all icon is shown: page 0 shows the photo icon,
                // page 1 the video icon.
                if (statePhoto==0){

                    select_all_photo.setVisibility(View.VISIBLE);
                    select_all_video.setVisibility(View.GONE);
                }else {
                    select_all_photo.setVisibility(View.GONE);
                    select_all_video.setVisibility(View.VISIBLE);
                }

                text_video.setText(R.string.select_all);
                text_photo.setText(R.string.select_all);
                select_all_photo.setImageResource(R.mipmap.img_uncheck);
                select_all_video.setImageResource(R.mipmap.img_uncheck);
                // Clears the flags on the shared FileInfo objects first; changeNotify below then
                // tells the pages to redraw from them.
                cancelSelectPhoto();
                cancelSelectRecord();
                cancelSelectSwitchStatus(false);
                selectedPhoto = false;
                selectedVideo = false;
                changeNotify();
                // Keeps the tab strip in step when the page changed by swiping.
                stTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps up to two pages on each side of the current one alive, so pages are not rebuilt on
        // every switch.
        vpContent.setOffscreenPageLimit(2);
    }

    /**
     * Sends each tap to one action by view id; the select-all text and its icon share a branch, so
     * either toggles the same flag.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.con_back) {
            finish();

        } else if (id == R.id.iv_del) {
            // Taps that AppUtils.isFastDoubleClick reports within its 1500 window are ignored, so
            // one press cannot open two dialogs or two share choosers.
            if (AppUtils.isFastDoubleClick(1500)){
                return;
            }
            showDelDialog();

        } else if (id == R.id.share_recod) {
            if (AppUtils.isFastDoubleClick(1500)){
                return;
            }
            showShare();

        } else if (id == R.id.cancel_select) {

            // With selection mode on, the button clears every flag on both lists and leaves the
            // mode; otherwise it only enters selection mode and redraws, leaving flags untouched.
            if (isOpen){
                text_video.setText(R.string.select_all);
                text_photo.setText(R.string.select_all);
                select_all_photo.setImageResource(R.mipmap.img_uncheck);
                select_all_video.setImageResource(R.mipmap.img_uncheck);
                selectedPhoto = false;
                selectedVideo = false;
                cancelSelectPhoto();
                cancelSelectRecord();
                cancelSelectSwitchStatus(false);
            }else {
                setSelectSwitchStatus(true);
                changeNotify();
            }

        } else if (id == R.id.text_photo || id == R.id.select_all_photo) {
            // Each tap flips selectedPhoto: true marks every snapshot entry selected, false clears
            // them; both branches keep selection mode on so the check boxes stay visible.
            selectedPhoto = !selectedPhoto;
            if (selectedPhoto){
                text_photo.setText(R.string.select_cancel);
                select_all_photo.setImageResource(R.mipmap.img_checked);
                allSelectPhoto();
                setSelectSwitchStatus(true);
                changeNotify();
            }else {

                text_photo.setText(R.string.select_all);
                select_all_photo.setImageResource(R.mipmap.img_uncheck);
                cancelSelectPhoto();
                setSelectSwitchStatus(true);
                changeNotify();
            }

        } else if (id == R.id.text_video || id == R.id.select_all_video) {
            // Same toggle as the photo branch, applied to record_list and the video labels.
            selectedVideo = !selectedVideo;
            if (selectedVideo){
                text_video.setText(R.string.select_cancel);
                select_all_video.setImageResource(R.mipmap.img_checked);
                allSelectRecord();

                setSelectSwitchStatus(true);
                changeNotify();
            }else {
                text_video.setText(R.string.select_all);
                select_all_video.setImageResource(R.mipmap.img_uncheck);
                cancelSelectRecord();
                setSelectSwitchStatus(true);
                changeNotify();
            }
        }
    }

    /**
     * Finds what is selected, marks the last selected entry of each list, then asks for
     * confirmation before a worker thread deletes the current page's selected entries.
     */
    private void showDelDialog() {
        // Returns early with a "no file" toast only when both lists are empty; a null or empty
        // list counts as empty for ListUtils.isEmpty here.
        if (ListUtils.isEmpty(MainApplication.getApplication().snapshot_list) && ListUtils.isEmpty(MainApplication.getApplication().record_list)){
            ToastUtils.show(R.string.no_file);
            return;
        }

        final boolean selectedPicsNull;
        final boolean selectedVideosNull;
        // besPic ends as the highest selected index: with entries 1 and 4 selected, it becomes 4
        // and only entry 4 is flagged as last selected.
        int besPic = -1;
        boolean picNull = true;
        for (int posi = 0;posi < MainApplication.getApplication().snapshot_list.size(); posi++){
            if (MainApplication.getApplication().snapshot_list.get(posi).isSelected){
                besPic = posi;
                picNull = false;
            }
        }

        int bestVideo = -1;
        boolean vidoeNull = true;
        for (int posi = 0;posi < MainApplication.getApplication().record_list.size(); posi++){
            if (MainApplication.getApplication().record_list.get(posi).isSelected){
                bestVideo = posi;
                vidoeNull = false;
            }
        }
        // The isLastSelected flag lets the worker send PLAY_SUCCESS once, when the last path-based
        // entry is deleted, rather than after every file.
        if (besPic!=-1){
            MainApplication.getApplication().snapshot_list.get(besPic).setIsLastSelected(true);
        }
        if (bestVideo!=-1){
            MainApplication.getApplication().record_list.get(bestVideo).setIsLastSelected(true);
        }


        selectedPicsNull = picNull;
        selectedVideosNull = vidoeNull;

        // Nothing selected on either list: shows the scan_file toast and opens no dialog.
        if (selectedPicsNull&&selectedVideosNull) {
            ToastUtils.show(R.string.scan_file);
            return;
        }

        // The emptiness flags are passed to the dialog and come back in the listener; state true
        // means the user confirmed.
        DeleteDialog deleteDialog = new DeleteDialog(this,
                selectedPicsNull, selectedVideosNull, new DeleteDialog.DeleteDialogListener() {
            @Override
            public void on_delete_dialog_listener(final boolean selectedPicsNull, final boolean selectedVideosNull, boolean state, int value) {
                if (state) {
                    Dbug.i("AlbumListActivity","progressDialog start");
                    // Shows the progress dialog before the worker starts; the dialog cannot be
                    // cancelled, so only PLAY_SUCCESS or PLAY_ERR remove it.
                    sendMessage(PLAY_PROGRESS);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {


                            // Only the list for the page now shown is processed; selections on the
                            // other list are left as they are.
                            if (statePhoto==0){
                                if (!selectedPicsNull) {
                                    Iterator<FileInfo> iterator =  MainApplication.getApplication().snapshot_list.iterator();
                                    ArrayList<Uri> uri_list = new ArrayList<Uri>();
                                    while (iterator.hasNext()){
                                        FileInfo info = iterator.next();
                                        if (info.isSelected){

                                            // Entries with a content Uri are removed from the list
                                            // at once and collected for one batch delete after the
                                            // loop; entries with only a path are deleted one by
                                            // one.
                                            if (info.getUri() != null){
                                                uri_list.add(info.getUri());
                                                iterator.remove();
                                            }else {
                                                // Deletes the file by path, then asks FileUtil to
                                                // remove its album record; only the file result
                                                // decides whether the entry leaves the list.
                                                boolean status = FileUtil.deleteFileWithPath(info.getPath());
                                                FileUtil.deleteVideoInAlbum(AlbumListActivity.this,info.getPath(),false);
                                                if (status) {
                                                    iterator.remove();
                                                    // Success is reported only for the entry flagged in
                                                    // showDelDialog; any failed path delete posts
                                                    // PLAY_ERR at once, so one run can post both codes.
                                                    if (info.isLastSelected){
                                                        sendMessage(PLAY_SUCCESS);
                                                        MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                                    }
                                                }else {
                                                    sendMessage(PLAY_ERR);
                                                }
                                            }
                                        }
                                    }
                                    // Batch delete of every Uri collected above; a count of zero
                                    // posts PLAY_ERR, any positive count posts PLAY_SUCCESS and
                                    // sends the scan message.
                                    if (!uri_list.isEmpty()) {

                                        int delcount = FileUtil.deleteVideoInAlbumUri(AlbumListActivity.this, uri_list, false);

                                        if (delcount>0){
                                            sendMessage(PLAY_SUCCESS);
                                            MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                        }else {
                                            sendMessage(PLAY_ERR);
                                        }
                                    }
                                }

                            }else {

                                // Same two-way deletion as the photo branch, run on record_list
                                // with the video flag true for the FileUtil calls.
                                if (!selectedVideosNull) {
                                    Iterator<FileInfo> iterator =  MainApplication.getApplication().record_list.iterator();
                                    ArrayList<Uri> uri_list = new ArrayList<Uri>();
                                    while (iterator.hasNext()){
                                        FileInfo info = iterator.next();
                                        if (info.isSelected){
                                            if (info.getUri() != null){
                                                uri_list.add(info.getUri());
                                                iterator.remove();
                                            }else {
                                                boolean status = FileUtil.deleteFileWithPath(info.getPath());
                                                FileUtil.deleteVideoInAlbum(AlbumListActivity.this,info.getPath(),true);
                                               if (status) {
                                                    iterator.remove();
                                                   if (info.isLastSelected){
                                                       sendMessage(PLAY_SUCCESS);
                                                       MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                                   }

                                                }else {
                                                   sendMessage(PLAY_ERR);
                                                }
                                            }
                                        }
                                    }
                                    // Uri entries were already removed from record_list in the
                                    // loop, so a failed batch still leaves them out of the list.
                                    if (!uri_list.isEmpty()) {

                                        int delcount = FileUtil.deleteVideoInAlbumUri(AlbumListActivity.this, uri_list, true);

                                        if (delcount > 0) {
                                            sendMessage(PLAY_SUCCESS);
                                            MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                        }else {
                                            sendMessage(PLAY_ERR);
                                        }

                                    }

                                }
                            }
                        }
                    }).start();
                }
            }
        }, 0,false);

        // Nothing is deleted until the user confirms in this dialog.
        deleteDialog.show();

    }

    /**
     * Starts ScanLocationService with its APP_GETDATA command, then posts PLAY_SUCCESS, which
     * dismisses a progress dialog if one exists.
     */
    private void initService() {
        Intent intent = new Intent("com.daldanex.service.scanlocation");
        intent.setClass(this, ScanLocationService.class);
        intent.putExtra(ScanLocationService.EXTRA_CMD, ScanLocationService.APP_GETDATA);
        startService(intent);
        sendMessage(PLAY_SUCCESS);
    }

    /**
     * Starts the album for a result, putting no isShowAddMusic extra, so initAdapter reads its
     * default of true.
     */
    public static void startForResult(Activity activity, int requestCode){
        Intent i = new Intent(activity, AlbumListActivity.class);
        activity.startActivityForResult(i, requestCode);
    }
    /**
     * Starts the album normally and passes whether the add-music option is shown.
     */
    public static void start(Activity activity, boolean isOpenAddMusic){
        Intent i = new Intent(activity, AlbumListActivity.class);
        i.putExtra("isShowAddMusic",isOpenAddMusic);
        activity.startActivity(i);
    }


    /**
     * Sets selection mode from status; only a true status changes the icon to "cancel all", and
     * the status is always forwarded through MusicControlUtils.
     */
    public void setSelectSwitchStatus(boolean status) {
        this.isOpen = status;
        if(status) {
            //选择状态,图标变成"取消全选"
            cancel_select.setImageResource(R.mipmap.cancel_all);
        }
        MusicControlUtils.getInstance().sedSelectSwitchStatusMsg(this, status);
    }

    /**
     * Stores status, but always forwards false to MusicControlUtils whatever is passed; every call
     * in this activity passes false.
     */
    public void cancelSelectSwitchStatus(boolean status) {
        this.isOpen = status;
        if(!status) {
            //非选择状态,图标变成"选择"
            cancel_select.setImageResource(R.mipmap.select);
        }
        MusicControlUtils.getInstance().cancelSelectSwitchStatusMsg(this, false);
    }
    /**
     * Lets other code ask whether selection mode is on.
     */
    public boolean getSelectSwitchStatus() {
        return isOpen;
    }

    /**
     * Tells the pages, through MusicControlUtils, that selection flags have changed so they
     * redraw.
     */
    public void changeNotify() {
        MusicControlUtils.getInstance().changeNotify(this);
    }

    String share_pic = "",share_rec = "";
    /**
     * Gathers the selected entries of both lists as content Uris or existing Files, then shares
     * one or several from the current page only.
     */
    private void showShare() {
        if (ListUtils.isEmpty(MainApplication.getApplication().snapshot_list) && ListUtils.isEmpty(MainApplication.getApplication().record_list)){
            ToastUtils.show(R.string.no_file);
            return;
        }

        ArrayList<File> picfilelist = new ArrayList<>();
        ArrayList<File> videofilelist = new ArrayList<>();

        ArrayList<Uri> picUrilist = new ArrayList<>();
        ArrayList<Uri> videoUrilist = new ArrayList<>();

        // Selected counts choose the share form: a count of 1 sends a single item, more than 1
        // sends a multiple share, and 0 on the current page sends nothing.
        int selectPicCount = 0;
        boolean selectedPicsNull = true;
        // One flag for both lists: true once any selected entry in either list carries a content
        // Uri, which picks the Uri lists over the File lists below.
        boolean uriFlag = false;
        for (int posi = 0;posi < MainApplication.getApplication().snapshot_list.size(); posi++){

            if (MainApplication.getApplication().snapshot_list.get(posi).isSelected){
                selectPicCount++;
                FileInfo fileinfo = MainApplication.getApplication().snapshot_list.get(posi);
                if (fileinfo.getUri() != null){
                    uriFlag = true;
                    selectedPicsNull = false;
                    if (fileinfo.isSelected){
                        picUrilist.add(fileinfo.getUri());
                    }
                }else {
                    File file = new File(fileinfo.getPath());
                    // A selected path entry whose file no longer exists is counted in
                    // selectPicCount but left out of picfilelist.
                    if (fileinfo.isSelected&&file.exists()){
                        picfilelist.add(file);
                    }
                    selectedPicsNull = false;
                }

            }
        }
        int selectVideoCount = 0;
        boolean selectedVideosNull = true;

        for (int posi = 0;posi < MainApplication.getApplication().record_list.size(); posi++){

            if (MainApplication.getApplication().record_list.get(posi).isSelected){
                selectVideoCount++;
                FileInfo  fileinfo = MainApplication.getApplication().record_list.get(posi);
                if (fileinfo.getUri() != null){
                    uriFlag = true;
                    selectedVideosNull = false;
                    if (fileinfo.isSelected){
                        videoUrilist.add(fileinfo.getUri());
                    }
                }else {
                    File file = new File(fileinfo.getPath());
                    if (fileinfo.isSelected&&file.exists()){
                        videofilelist.add(file);
                    }
                    selectedVideosNull = false;
                }
            }
        }
        // Nothing selected on either list: shows the scan_file toast and shares nothing.
        if (selectedPicsNull&&selectedVideosNull) {
            ToastUtils.show(R.string.scan_file);
            return;
        }
        if (statePhoto==0){
            // Example: with two photos selected on page 0, selectPicCount is 2, so the multiple
            // share with type image/jpeg is used.
            if (selectPicCount == 1){
                if (uriFlag){
                    shareFile(picUrilist.get(0),"image/*");
                }else if (!picfilelist.isEmpty()){
                    shareFile(picfilelist.get(0),"image/*");
                }

            }else if (selectPicCount > 1){
                if (uriFlag){
                    shareMultipleImageUri(picUrilist,"image/jpeg");
                }else {
                    shareMultipleImage(picfilelist,"image/jpeg");
                }

            }

        }else {
            if (selectVideoCount == 1){
                if (uriFlag){
                    shareFile(videoUrilist.get(0),"video/*");
                }else if (!videofilelist.isEmpty()){
                    File file = videofilelist.get(0);
                    String type = AppUtils.getFileType(file.getName());
                    shareFile(file,type);
                }
            }else if (selectVideoCount > 1){
                if (uriFlag){
                    shareMultipleImageUri(videoUrilist,"*/*");
                }else {
                    shareMultipleImage(videofilelist,"*/*");
                }
            }
        }
    }

    /**
     * Shares several files in one chooser: each File becomes a Uri, then all go in EXTRA_STREAM of
     * ACTION_SEND_MULTIPLE.
     */
    public  void shareMultipleImage(ArrayList<File> filelist,String type) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//设置权限
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri;
        ArrayList<Uri> imageUris = new ArrayList<>();
        String state = Environment.getExternalStorageDirectory()+File.separator;

        for (int i = 0; i < filelist.size(); i++) {
            //针对不同sdk的适配
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android N and later a FileProvider Uri under authority package name plus
                // ".fileProvider" is built, then passed to FileUtil.getMediaStoreUri; older
                // versions use a plain file Uri.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", filelist.get(i));
                uri = FileUtil.getMediaStoreUri(getApplicationContext(),uri,filelist.get(i));
            } else {
                uri = Uri.fromFile(filelist.get(i));
            }
            imageUris.add(uri);
        }

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//发送多个的值需要添加Multiple
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType(type);
        startActivity(Intent.createChooser(intent, "分享到"));
    }


    /**
     * Shares ready-made content Uris in one ACTION_SEND_MULTIPLE chooser without turning them into
     * files.
     */
    public  void shareMultipleImageUri(ArrayList<Uri> filelist,String type) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//设置权限
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ArrayList<Uri> imageUris = filelist;

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//发送多个的值需要添加Multiple
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType(type);
        startActivity(Intent.createChooser(intent, "Share"));
    }


    /**
     * Shares one File: builds its Uri the same way as shareMultipleImage, then sends it with
     * ACTION_SEND and the given MIME type.
     */
    private void shareFile(File file,String type){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//设置权限

        Uri uriForFile;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider",
                    file);
            uriForFile = FileUtil.getMediaStoreUri(getApplicationContext(),uriForFile,file);
        } else {
            uriForFile = Uri.fromFile(file);
        }

        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }

    /**
     * 分享 uri 指向的文件
     *
     * @param uri 要分享的文件 uri
     * @param type 分享文件类型
     */
    private void shareFile(Uri uri, String type) {
        // Content Uris need no FileProvider step; the Uri and type go straight into the
        // ACTION_SEND chooser with read and write grants.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//设置权限
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }


    private void initPhotoError() {
        //设置空的 VmPolicy, 不再检测 file:// Uri 暴露
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
    /**
     * Takes a Message from mHandler, sets its what code and sends it; the delete worker calls this
     * from its own thread.
     */
    private void sendMessage(int what) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs the message codes: progress opens the dialog, success closes it, error closes it and
     * shows a "manage failed" toast; returns false in every case.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {

            case PLAY_PROGRESS:
                Dbug.i("AlbumListActivity","progressDialog show");
                // Opens a new dialog only if none is showing, so repeated PLAY_PROGRESS codes do
                // not stack dialogs; it also leaves selection mode.
                if (progressDialog == null || !progressDialog.isShowing()){
                    progressDialog = showProgressDialog();
                    progressDialog.show();
                    cancelSelectSwitchStatus(false);
                }
                break;
            // Also reached from initService on every resume; with no dialog yet created, the null
            // check makes this a no-op.
            case PLAY_SUCCESS:
                Dbug.i("AlbumListActivity","progressDialog success");
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                break;
            case PLAY_ERR:
                Dbug.i("AlbumListActivity","progressDialog err");
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(),R.string.manage_failed,Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }


    /**
     * Each return to the activity restarts the scan service and, if selection mode was on, clears
     * every selection and leaves the mode.
     */
    @Override
    protected void onResume() {
        initService();
        super.onResume();

        if (isOpen){
            text_video.setText(R.string.select_all);
            text_photo.setText(R.string.select_all);
            select_all_photo.setImageResource(R.mipmap.img_uncheck);
            select_all_video.setImageResource(R.mipmap.img_uncheck);
            selectedPhoto = false;
            selectedVideo = false;
            cancelSelectPhoto();
            cancelSelectRecord();
            cancelSelectSwitchStatus(false);
        }

    }

    /**
     * Select-all state of the photo and video pages; onClick flips them, and page changes, cancel
     * and resume reset them to false.
     */
    private boolean selectedVideo = false,selectedPhoto = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created on the first PLAY_PROGRESS and kept for the handleMessage success and error branches
     * to dismiss.
     */
    private AlertDialog progressDialog;
    /**
     * Builds, without showing, a non-cancelable dialog with the deleting hint; the caller shows
     * it.
     */
    public AlertDialog showProgressDialog(){
        View progressView = View.inflate(this, R.layout.dialog_loading, null);
        TextView tv_hint = (TextView) progressView.findViewById(R.id.tv_hint);
        tv_hint.setText(R.string.deleting_tip);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogStyle)
                .setCancelable(false).setView(progressView);
        AlertDialog dialog = builder.create();
        return dialog;
    }
    /**
     * Clears the flag on every snapshot entry; an empty list leaves nothing to do.
     */
    public void cancelSelectPhoto(){
        for(int i=0; i< MainApplication.getApplication().snapshot_list.size(); i++) {
            MainApplication.getApplication().snapshot_list.get(i).setSelected(false);
        }
    }
    public void cancelSelectRecord(){
        for(int i=0; i< MainApplication.getApplication().record_list.size(); i++) {
            MainApplication.getApplication().record_list.get(i).setSelected(false);
        }
    }
    /**
     * Marks every record entry selected, including entries whose files may no longer exist.
     */
    public void allSelectRecord(){
        for(int i=0; i< MainApplication.getApplication().record_list.size(); i++) {
            MainApplication.getApplication().record_list.get(i).setSelected(true);
        }
    }

    public void allSelectPhoto(){
        for(int i=0; i< MainApplication.getApplication().snapshot_list.size(); i++) {
            MainApplication.getApplication().snapshot_list.get(i).setSelected(true);
        }
    }

    /**
     * Shows or hides the wait text; true shows it, false removes it from the layout.
     */
    public void setWaitVisible(boolean visisble){
        if (visisble){
            wait_text.setVisibility(View.VISIBLE);
        }else {
            wait_text.setVisibility(View.GONE);
        }
    }
}
