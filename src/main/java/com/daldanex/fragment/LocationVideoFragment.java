/*
 * Shows the locally recorded videos held in MainApplication's shared record_list as a four-column
 * grid, plays a video when it is tapped, and lets the user replace a video's soundtrack with a
 * song picked from the music library. onAddMusic remembers the chosen video and opens the picker
 * with request code 10086. onActivityResult then writes a new mp4 into the DCIM folder through
 * VideoAudioReplacer, adds it to record_list, re-sorts the list newest first and hands it to the
 * adapter. A broadcast receiver registered in onCreateView and unregistered in onDestroyView
 * switches the adapter's selection mode and reloads the list after a scan. The host is cast to
 * AlbumListActivity for long presses and the wait indicator.
 */
package com.daldanex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Util.FileUtil;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.PlayVideoActivity;
import com.alrenia.rxdrone.R;
import com.alrenia.widget.recorder.Mp3AudioSource;
import com.alrenia.widget.recorder.VideoAudioReplacer;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.adapter.AlbumListAdapter;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.ObjectUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.UniversalItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationVideoFragment extends Fragment implements View.OnClickListener, AlbumListAdapter.OnItemClickListener, IConstant {

    /**
     * ARG_PARAM1 carries the isOpenAddMusic flag from newInstance to onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RecyclerView rvDataList;
    AlbumListAdapter mAdapter;
    private SelectStatusReceiver selectStatusReceiver;
    /**
     * The position and the source video fields are set by onAddMusic and read in onActivityResult.
     * They hold the chosen video while the music picker is open.
     */
    int selectedVideoPosition = -1;
    String oldVideoUrl;
    /**
     * Defaults to true and is overwritten from the arguments in onCreate before initViews passes
     * it to the adapter.
     */
    boolean isOpenAddMusic = true;
    private FileInfo oldFileInfo;

    /**
     * The flag goes into the arguments bundle rather than a field, so it is still there when the
     * system re-creates the fragment.
     */
    public static LocationVideoFragment newInstance(boolean isOpenAddMusic) {
        LocationVideoFragment fragment = new LocationVideoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOpenAddMusic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only for instances built through newInstance. An absent key
        // falls back to true.
        isOpenAddMusic = getArguments().getBoolean(ARG_PARAM1, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(UIUtils.getContext()).inflate(tellMeLayout(), container, false);
        rvDataList = view.findViewById(R.id.rv_data_list);
        // initViews runs before initReceiver because every receiver branch calls mAdapter, which
        // must already exist when a broadcast arrives.
        initViews();
        initReceiver();
        return view;
    }

    private void initViews() {
        rvDataList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // Every position gets the same decoration: a 1dp white gap above the item.
        rvDataList.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration colorDecoration = new ColorDecoration();
                colorDecoration.top = UIUtils.dp2px(1);
                colorDecoration.decorationColor = UIUtils.getColor(R.color.white);
                return colorDecoration;
            }
        });
        // The adapter starts with an empty list. Items appear only after setList is called by a
        // scan broadcast or after a save.
        mAdapter = new AlbumListAdapter(getActivity(), new ArrayList<>(), LocationVideoFragment.this, true, isOpenAddMusic);
        rvDataList.setAdapter(mAdapter);
    }

    @Override
    public void onAddMusic(int postion) {
        selectedVideoPosition = postion;
        // The position indexes the shared record_list directly, so it only matches when the
        // adapter is showing that same list in the same order.
        oldVideoUrl = MainApplication.getApplication().record_list.get(postion).getPath();
        oldFileInfo = MainApplication.getApplication().record_list.get(postion);
        // The request code 10086 must match the check in onActivityResult, or the picked song is
        // ignored.
        MusicLibraryActivity.startForResult(LocationVideoFragment.this, 10086);
    }

    @Override
    public void onItemClick(int position) {
        // An entry with a content Uri is opened by Uri together with its path and name. An entry
        // without one is opened by file path alone.
        Uri uri = MainApplication.getApplication().record_list.get(position).getUri();
        if (uri == null) {
            PlayVideoActivity.start(getActivity(), MainApplication.getApplication().record_list.get(position).getPath(), position);
        } else {
            PlayVideoActivity.start(getActivity(), uri, position, MainApplication.getApplication().record_list.get(position).getPath(), MainApplication.getApplication().record_list.get(position).getName());
        }
    }

    @Override
    public void onLongClick(int postion) {
        ((AlbumListActivity) getActivity()).setSelectSwitchStatus(true);
    }

    @Override
    public void onClick(View v) {

    }

    public int tellMeLayout() {
        return R.layout.fragment_album;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void initReceiver() {
        selectStatusReceiver = new SelectStatusReceiver();
        // The receiver handles four actions, each mapped to one adapter operation in
        // SelectStatusReceiver.
        IntentFilter filter = new IntentFilter("com.RxDrone.SWITCH_STATUS_BROADCAST");
        filter.addAction("com.RxDrone.SWITCH_CANCEL_BROADCAST");
        filter.addAction("com.RxDrone.SWITCH_CHANGE_BROADCAST");
        filter.addAction("com.RxDrone.SCAN_SUCCESS_BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(selectStatusReceiver, filter, Context.RECEIVER_EXPORTED);

        } else {
            getActivity().registerReceiver(selectStatusReceiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the music picker is handled. The picked Song arrives as
        // the parcelable "data" extra, and nothing happens when it is absent.
        if (resultCode == Activity.RESULT_OK && requestCode == 10086) {
            if (data != null) {
                if (data.getParcelableExtra("data") != null) {
                    // The wait indicator is shown before the replacement starts. Each success and
                    // failure branch below hides it again.
                    setWaitV(true);
                    Song bean = data.getParcelableExtra("data");
                    Mp3AudioSource mp3AudioSource = new Mp3AudioSource(bean.getPath());
                    // The output name is REC_PREFIX followed by "p_", the current milliseconds and
                    // ".mp4". For example, at 123456789 ms it ends in "p_123456789.mp4" and is
                    // placed directly under PathUtil.DCIM_PATH.
                    String name = REC_PREFIX + "p" + "_" + System.currentTimeMillis() + ".mp4";
                    String path = PathUtil.DCIM_PATH + "/" + name;

                    VideoAudioReplacer.replaceAudio(getContext(), oldVideoUrl, path, mp3AudioSource, new VideoAudioReplacer.OnAudioReplaceListener() {
                        @Override
                        public void onSuccess(String filePath, Uri uri) {
                            Dbug.d("TAG", "替换成功, Uri = " + uri);
                            if (uri != null) {
                                FileInfo recordInfo = new FileInfo();
                                recordInfo.setName(name);
                                recordInfo.setUri(uri);
                                recordInfo.setPath(path);
                                recordInfo.setCreateTime(TimeFormater.formatYMD_HMS(System.currentTimeMillis()));
                                recordInfo.setVideo(true);
                                recordInfo.setSource(1);
                                // The duration is copied from the source video's FileInfo rather
                                // than measured from the new file. No size is set on this entry.
                                recordInfo.setDuration(oldFileInfo.getDuration());
                                recordInfo.setType(1);
                                MainApplication.getApplication().record_list.add(recordInfo);
                                // Sorting before setList places the new video where FileComparator
                                // puts it, normally at the top as the newest item.
                                Collections.sort(MainApplication.getApplication().record_list, new FileComparator());
                                mAdapter.setList(MainApplication.getApplication().record_list);
                                // Adapter refresh and changeNotify happen before the indicator is
                                // hidden and the success toast is shown.
                                MusicControlUtils.getInstance().changeNotify(getActivity());
                                setWaitV(false);
                                ToastUtils.show(R.string.savesuccess);
                            } else {
                                // The file is written; only the media scan gave no Uri, and the
                                // next album scan lists it.
                                setWaitV(false);
                                ToastUtils.show(R.string.savesuccess);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // On failure no entry is added to record_list. Only the indicator is
                            // hidden and the failure toast shown.
                            setWaitV(false);
                            ToastUtils.show(R.string.savefail);

                        }
                    });

                }
            }
        }
    }

    /**
     * Builds an entry from a file already on disk. It does nothing when the path is null or is not
     * a regular file. The file is first announced with the "video/mp4" type, and its create time
     * comes from lastModified.
     */
    private void pushData(String videoPath) {
        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.isFile()) {
                FileUtil.notifyUpdate(getContext(), file, "video/mp4");
                long lastTime = file.lastModified();
                String time = TimeFormater.formatYMD_HMS(lastTime);
                FileInfo info = new FileInfo();
                info.setName(file.getName());
                info.setPath(videoPath);
                info.setVideo(true);
                info.setSize(file.length());
                info.setCreateTime(time);
                info.setSource(1);
                info.setSelected(false);
                info.setType(1);
                MainApplication.getApplication().record_list.add(info);
                Collections.sort(MainApplication.getApplication().record_list, new FileComparator());
                mAdapter.setList(MainApplication.getApplication().record_list);
                MusicControlUtils.getInstance().changeNotify(getActivity());
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView, so each created view registers a fresh
        // receiver and releases it here.
        getActivity().unregisterReceiver(selectStatusReceiver);
    }

    private class SelectStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // STATUS turns selection mode on, CANCEL turns it off, CHANGE only re-notifies,
                // and SCAN_SUCCESS reloads the list.
                switch (intent.getAction()) {
                    case "com.RxDrone.SWITCH_STATUS_BROADCAST":
                        mAdapter.setSelectSwitchStatus(true);
                        break;
                    case "com.RxDrone.SWITCH_CANCEL_BROADCAST":
                        mAdapter.setSelectSwitchStatus(false);
                        break;
                    case "com.RxDrone.SWITCH_CHANGE_BROADCAST":
                        mAdapter.changeNotify();
                        break;
                    case "com.RxDrone.SCAN_SUCCESS_BROADCAST":

                        // record_list is read again from the application because a scan can
                        // replace the list object itself, not just its contents.
                        mAdapter.setList(MainApplication.getApplication().record_list);
                        break;
                }
            }
        }
    }

    /**
     * Sorts newest first by create time, parsed with ObjectUtils.convertTolong (0 when not
     * convertible). Ties fall back to a case-insensitive name order. For times 5 and 9, compare
     * returns Long.compare(9, 5) = 1, so the entry with time 9 comes first.
     */
    class FileComparator implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            long o1time = ObjectUtils.convertTolong(o1.getCreateTime(), 0);
            long o2time = ObjectUtils.convertTolong(o2.getCreateTime(), 0);
            int ret = Long.compare(o2time, o1time);
            if (ret == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return ret;
        }
    }
    /**
     * The null check matters because replacement callbacks can arrive after the fragment has left
     * its activity. The indicator is then simply not touched.
     */
    public void setWaitV(boolean isVisi) {
        if (getActivity() != null) {
            ((AlbumListActivity) getActivity()).setWaitVisible(isVisi);

        }
    }
}
