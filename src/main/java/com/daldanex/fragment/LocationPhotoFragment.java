/*
 * Shows snapshot photos in a four-column grid, filled from the application's snapshot_list when a
 * SCAN_SUCCESS broadcast arrives, and opens a viewer for the tapped item. The adapter starts
 * empty. A receiver registered on the activity in onCreateView turns selection mode on or off,
 * refreshes the adapter or loads the list, and is unregistered in onDestroyView. A tap collects
 * every path, or every URI string depending on the tapped item, and starts GenericActivity with
 * that list, the tapped index and a uri_state flag. A long press switches the host
 * AlbumListActivity into selection mode.
 */
package com.daldanex.fragment;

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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.GenericActivity;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.adapter.AlbumListAdapter;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.UniversalItemDecoration;

import java.io.File;
import java.util.ArrayList;

public class LocationPhotoFragment extends Fragment implements View.OnClickListener, AlbumListAdapter.OnItemClickListener, IConstant {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    RecyclerView rvDataList;
    AlbumListAdapter mAdapter;
    private SelectStatusReceiver selectStatusReceiver;

    public static LocationPhotoFragment newInstance() {
        LocationPhotoFragment fragment = new LocationPhotoFragment();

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
        // rvDataList must be found before initViews configures it. initReceiver comes after, so
        // broadcasts always find mAdapter set.
        rvDataList = (RecyclerView) view.findViewById(R.id.rv_data_list);
        initViews();
        initReceiver();
        return view;
    }

    private void initViews() {

        rvDataList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // Each cell gets a 1dp white gap above it, which separates the grid rows.
        rvDataList.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration decoration = new ColorDecoration();
                decoration.top = UIUtils.dp2px(1);
                decoration.decorationColor = UIUtils.getColor(R.color.white);
                return decoration;
            }
        });
        // Starts with an empty list; rows appear only when the SCAN_SUCCESS handler passes
        // snapshot_list.
        mAdapter = new AlbumListAdapter(getActivity(), new ArrayList<>(), this, false, false);
        rvDataList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int position) {

        // position indexes snapshot_list directly, so it has to match the adapter rows, which the
        // SCAN_SUCCESS handler sets from that same list.
        if (MainApplication.getApplication().snapshot_list.get(position).getUri() != null) {
            toPhotoView(MainApplication.getApplication().snapshot_list.get(position));
        } else {

            String path = MainApplication.getApplication().snapshot_list.get(position).getPath();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri fileUri = FileProvider.getUriForFile(MainApplication.getApplication().getApplicationContext(),
                        UIUtils.getPackageName() + ".fileProvider",
                        file);
                intent.setDataAndType(fileUri, "image/*");
            } else {
                Uri uri = Uri.parse("file://" + path);
                intent.setDataAndType(uri, "image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Both branches open the tapped item through toPhotoView, which handles the entry that
            // has only a path.
            toPhotoView(MainApplication.getApplication().snapshot_list.get(position));

        }
    }

    /**
     * Casts the host to AlbumListActivity, so this fragment has to be hosted by one for a long
     * press to work.
     */
    @Override
    public void onLongClick(int position) {
        ((AlbumListActivity) getActivity()).setSelectSwitchStatus(true);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAddMusic(int position) {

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

    /**
     * Registered on the activity itself, unlike the music fragment's receiver. On API 26 and above
     * it uses the RECEIVER_NOT_EXPORTED flag.
     */
    private void initReceiver() {
        selectStatusReceiver = new SelectStatusReceiver();
        IntentFilter intentFilter = new IntentFilter("com.RxDrone.SWITCH_STATUS_BROADCAST");
        intentFilter.addAction("com.RxDrone.SWITCH_CANCEL_BROADCAST");
        intentFilter.addAction("com.RxDrone.SWITCH_CHANGE_BROADCAST");
        intentFilter.addAction("com.RxDrone.SCAN_SUCCESS_BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(selectStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(selectStatusReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the same activity that initReceiver registered on.
        getActivity().unregisterReceiver(selectStatusReceiver);
    }


    private class SelectStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // STATUS turns selection mode on and CANCEL turns it off. CHANGE asks the adapter
                // to refresh, and SCAN_SUCCESS loads the current snapshot list.
                switch (action) {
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

                        // Passes the shared snapshot_list, the same list that onItemClick and
                        // toPhotoView index into.
                        mAdapter.setList(MainApplication.getApplication().snapshot_list);
                        break;
                }
            }
        }
    }

    private void toPhotoView(FileInfo fileInfo) {

        ArrayList<String> arrayList = new ArrayList<>();
        boolean uriState = false;
        String path = fileInfo.getPath();
        String currentPath;
        // For an item without a URI, the code collects the paths of non-null entries whose files
        // exist, so missing files are dropped and indexes can shift. Example: entries a, b, c,
        // where b's file is missing and c is tapped, give the list [a, c] and position 1.
        if (fileInfo.getUri() == null) {
            uriState = false;
            currentPath = fileInfo.getPath();
            for (FileInfo info : MainApplication.getApplication().snapshot_list) {
                if (info != null) {
                    String p = info.getPath();
                    if (AppUtils.checkFileExist(p)) {
                        arrayList.add(p);
                    }
                }
            }
        } else {
            // For an item with a URI, the code collects the URI strings of the entries that have
            // one; entries without a URI are left out.
            uriState = true;
            currentPath = fileInfo.getUri().toString();
            for (FileInfo info : MainApplication.getApplication().snapshot_list) {
                if (info != null && info.getUri() != null) {
                    String p = info.getUri().toString();
                    arrayList.add(p);
                }
            }
        }
        // indexOf compares strings, so it returns -1 when the tapped entry was filtered out, and
        // that value is passed on unchanged.
        int position = arrayList.indexOf(currentPath);
        // The viewer opens only if at least one entry was collected. It receives tag 7 and a
        // bundle holding path_list, position and uri_state.
        if (arrayList.size() > 0) {
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            intent.putExtra("key_fragment_tag", 7);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("path_list", arrayList);
            bundle.putInt("position", position);
            bundle.putBoolean("uri_state", uriState);
            intent.putExtra("key_data", bundle);
            startActivity(intent);
        }
    }
}
