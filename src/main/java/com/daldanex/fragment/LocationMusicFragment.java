/*
 * Shows a horizontal list of songs taken from lists held by the application object, lets the user
 * preview them through MusicControlUtils, and returns the chosen Song to the host activity as a
 * result. The fragment is the adapter's listener, and adapter positions index into listSelect. For
 * that reason, every place that changes the shown list (initData, the permission result and the
 * CHANGE_LIST and REFRESHDATA broadcasts) sets listSelect to the same list. A receiver registered
 * on the application context in initViews and unregistered in onDestroyView switches or reloads
 * the list, and it resets the play button when a start_raw command arrives.
 */
package com.daldanex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.IConstant;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.adapter.LocationMusicAdapter;
import com.daldanex.bean.PlayCmd;
import com.daldanex.bean.Song;
import com.daldanex.utils.MediaScannerUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.UniversalItemDecoration;

import java.util.List;

public class LocationMusicFragment extends Fragment implements LocationMusicAdapter.OnItemClickListener, IConstant {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    RecyclerView rl_list;
    List<Song> listSystem;
    List<Song> listLocal;
    LocationMusicAdapter mAdapter;
    List<Song> listSelect;
    MusicSwitcherReceiver switcherReceiver;
    private final int REQ_DATA_APP = 0;
    private final int REQ_DATA_LOCATION = 1;
    /**
     * Picks which list is shown. It starts true (the system list) and is updated from the
     * SystemMusic extra of the CHANGE_LIST and REFRESHDATA broadcasts.
     */
    private boolean isSystemMusic = true;


    public static LocationMusicFragment newInstance() {
        LocationMusicFragment fragment = new LocationMusicFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = UIUtils.getContext();
        View view = LayoutInflater.from(ctx).inflate(tellMeLayout(), container, false);
        initViews(view);

        return view;
    }

    public void initViews(View view) {
        rl_list = (RecyclerView) view.findViewById(R.id.rl_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(UIUtils.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Every item gets a 10dp gap on its right, painted in color_1b1b1b.
        rl_list.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration decoration = new ColorDecoration();
                decoration.right = UIUtils.dp2px(10);
                decoration.decorationColor = UIUtils.getColor(R.color.color_1b1b1b);
                return decoration;
            }
        });
        rl_list.setLayoutManager(layoutManager);
        // listSystem is still unassigned on first creation, so the adapter starts empty until
        // initData, called just below, supplies the real list.
        mAdapter = new LocationMusicAdapter(getActivity(), listSystem, this);
        rl_list.setAdapter(mAdapter);
        // The adapter must exist before initData because initData calls mAdapter.setList. The
        // receiver is registered last.
        initData();
        initReceiver();
    }

    private void initReceiver() {
        switcherReceiver = new MusicSwitcherReceiver();
        IntentFilter intentFilter = new IntentFilter("com.RxDrone.MUSCIPLAY_BROADCAST");
        intentFilter.addAction("com.RxDrone.CHANGE_LIST");//监听通知列表变更
        intentFilter.addAction("com.RxDrone.REFRESHDATA");
        // On API 26 and above the receiver is registered with RECEIVER_NOT_EXPORTED; older
        // releases use the call without flags. Either way it goes on the application context,
        // which onDestroyView unregisters from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(switcherReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(switcherReceiver, intentFilter);
        }
    }

    /**
     * listSelect follows the list the adapter shows here, chosen by isSystemMusic. The REFRESHDATA
     * handler reassigns it afterwards according to isSystemMusic.
     */
    public void initData() { //从本地全获取
        // Both lists are taken by reference from the application object, and the adapter is handed
        // these same references.
        listSystem = MainApplication.getApplication().music_list;
        listSelect = listSystem;
        listLocal = MainApplication.getApplication().music_LocalList;
        if (isSystemMusic) {
            mAdapter.setList(listSystem);
        } else {
            mAdapter.setList(listLocal);
            listSelect = listLocal;
        }
        rl_list.invalidate();
    }

    /**
     * Request code that onRequestPermissionsResult matches to handle the storage permission
     * answer.
     */
    public final int REQUEST_STORAGE = 501;//请求STORAGE权限


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // Only the first grant result is checked. If it is granted, a media scan rebuilds
                // the local list, which becomes both the shown list and listSelect. An empty
                // result array also falls to the toast branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listLocal = MediaScannerUtils.getInstance(getActivity().getApplicationContext()).getMusicData(getActivity());
                    mAdapter.setList(listLocal);
                    listSelect = listLocal;
                } else {
                    // permission denied
                    Toast.makeText(getActivity().getApplicationContext(), "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;

        }
    }

    @Override
    public void onItem(int pos) {
        MusicControlUtils.getInstance().cmd_stop(getActivity());
        Intent intent = new Intent();
        intent.putExtra("data", listSelect.get(pos));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void play(int positon) {
        // A null list or an out-of-range position starts nothing. For example, with three songs,
        // position 3 is ignored.
        if (listSelect != null && positon < listSelect.size())
            MusicControlUtils.getInstance().cmd_start(getActivity(), listSelect.get(positon).path);
    }

    @Override
    public void stop(int postion) {
        // The position is not used; the call stops whatever MusicControlUtils is playing.
        MusicControlUtils.getInstance().cmd_stop(getActivity());
    }

    protected int tellMeLayout() {
        return R.layout.fragment_locationmusic;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null)
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Stops playback, then unregisters the receiver from the same application context it was
        // registered on in initViews.
        super.onDestroyView();
        MusicControlUtils.getInstance().cmd_stop(getActivity());
        getActivity().getApplicationContext().unregisterReceiver(switcherReceiver);
    }

    public class MusicSwitcherReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.RxDrone.MUSCIPLAY_BROADCAST":
                        // Only start_raw is acted on. If a play button has been clicked before, it
                        // is shown as stopped and playingPosition is cleared.
                        PlayCmd.Type cmd = (PlayCmd.Type) intent.getSerializableExtra("CMD");

                        switch (cmd) {
                            case start_raw:
                                mAdapter.setSelectedState(false);
                                break;
                        }
                        break;
                    case "com.RxDrone.CHANGE_LIST"://切换通知列表
                        // A missing extra defaults to true, which selects the system list.
                        isSystemMusic = intent.getBooleanExtra("SystemMusic", true);
                        if (isSystemMusic) {
                            mAdapter.setList(listSystem);
                            listSelect = listSystem;
                        } else {
                            mAdapter.setList(listLocal);
                            listSelect = listLocal;
                        }
                        break;
                    case "com.RxDrone.REFRESHDATA": //刷新数据
                        isSystemMusic = intent.getBooleanExtra("SystemMusic", true);
                        // initData reloads both lists from the application object and already
                        // applies isSystemMusic. The branch below then sets the same list and
                        // listSelect again.
                        initData();
                        if (isSystemMusic) {
                            mAdapter.setList(listSystem);
                            listSelect = listSystem;
                        } else {
                            mAdapter.setList(listLocal);
                            listSelect = listLocal;
                        }
                        break;
                }
            }
        }
    }

}
