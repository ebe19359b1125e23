/*
 * Full-screen screen that lets the user switch between two music tabs and shows the matching
 * fragment in a FrameLayout. The fragments come from a FragmentPagerAdapter that the activity
 * drives itself, with no ViewPager. Checking a tab runs onCheckedChanged, which turns the tab id
 * into an adapter position and shows that fragment. Turning a tab into a position also switches
 * the shared list in MusicControlUtils and asks ScanLocationService to scan local music,
 * requesting storage permission under code 501 first if needed. When the application's music_list
 * is null or empty at creation, the service is also asked to fetch music data.
 */
package com.daldanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.Util.PermissionHelper;
import com.fh.hdutil.IConstant;
import com.fh.util.ToastUtils;
import com.alrenia.rxdrone.BaseActivity;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.fragment.LocationMusicFragment;
import com.daldanex.service.ScanLocationService;
import com.daldanex.utils.DeviceUtils;
import com.daldanex.utils.MusicControlUtils;

import java.util.Locale;

public class MusicLibraryActivity extends BaseActivity implements View.OnClickListener, IConstant, RadioGroup.OnCheckedChangeListener {
    /**
     * Container that the adapter's fragments are attached to; it is emptied in onDestroy.
     */
    private FrameLayout mHomeContainer;
    private RadioButton tab_system;
    private RadioButton tab_location;
    private RadioGroup tab_container;
    /**
     * Resource id of the checked tab; it starts as tab_system and is overwritten on every check
     * change.
     */
    private int checkId;
    /**
     * True until skipFragment runs once; that first run also instantiates adapter position 1
     * before the requested one.
     */
    private boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_musiclibrary);
        // initView checks the system tab, which already fires onCheckedChanged, so a fragment is
        // shown during onCreate.
        initView();
        // Music data is fetched only while the application-wide list is null or empty, so coming
        // back to this screen with a filled list starts no service.
        if (MainApplication.getApplication().music_list == null || MainApplication.getApplication().music_list.isEmpty()) {
            initService();
        }
    }

    private void initView() {
        tab_container = findViewById(R.id.tab_container);
        mHomeContainer = findViewById(R.id.fl_home_container);
        findViewById(R.id.iv_balck).setOnClickListener(this);
        findViewById(R.id.tv_select_location_music).setOnClickListener(this);
        tab_system = findViewById(R.id.tab_system);
        tab_location = findViewById(R.id.tab_location);
        tab_system.setText(R.string.system_music);
        tab_location.setText(R.string.local_music);
        checkId = R.id.tab_system;
        // The listener is set before check() so the first check reaches onCheckedChanged and loads
        // a fragment; in the other order nothing would show until the user changed tabs.
        tab_container.setOnCheckedChangeListener(this);
        tab_container.check(checkId);
    }

    private void initService() {
        // setClass makes the intent explicit for ScanLocationService, and the EXTRA_CMD value
        // tells the service which job to run.
        Intent intent = new Intent("com.daldanex.service.scanlocation");
        intent.setClass(this, ScanLocationService.class);
        intent.putExtra(ScanLocationService.EXTRA_CMD, ScanLocationService.APP_GETMUSICDATA);
        startService(intent);
    }


    /**
     * getTabPosition calls this for both known tabs, so each tab change either starts another scan
     * or asks for permission again.
     */
    private void initLocalMusic() {
        // With the storage music permissions held, the scan (APP_GETLOCALMUSIC) starts now. Otherwise it
        // starts from onRequestPermissionsResult under request code 501.
        if (PermissionHelper.hasAllPermissions(this, PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.STORAGE_MUSIC))) {
            Intent intent = new Intent("com.daldanex.service.scanlocation");
            intent.setClass(this, ScanLocationService.class);
            intent.putExtra(ScanLocationService.EXTRA_CMD, ScanLocationService.APP_GETLOCALMUSIC);
            startService(intent);
        } else {
            ActivityCompat.requestPermissions(this, PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.STORAGE_MUSIC), 501);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the request from initLocalMusic is handled, and only the first grant result
        // decides; an empty result array, as on a cancelled request, starts nothing.
        if (requestCode == 501) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent("com.daldanex.service.scanlocation");
                intent.setClass(this, ScanLocationService.class);
                intent.putExtra(ScanLocationService.EXTRA_CMD, ScanLocationService.APP_GETLOCALMUSIC);
                startService(intent);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Keeps the last chosen tab id; skipFragment gets the same value.
        checkId = checkedId;
        skipFragment(checkId);
    }

    private void skipFragment(int tabId) {
        // getTabPosition has side effects (list switch, scan, toast), so here it runs once per tab
        // change, before any fragment work.
        int tabPosition = getTabPosition(tabId);
        Fragment fragment;
        // On the first call, position 1 is instantiated and committed before the requested
        // position, so its fragment is already added to the container.
        if (first) {
            first = false;
            Fragment fragment_1 = (Fragment) mFragmentPagerAdapter.instantiateItem(mHomeContainer, 1);
            mFragmentPagerAdapter.setPrimaryItem(mHomeContainer, 0, fragment_1);
            mFragmentPagerAdapter.finishUpdate(mHomeContainer);
        }
        // instantiateItem reuses a fragment already added for this position or creates one through
        // getItem; setPrimaryItem marks it as the visible page and finishUpdate commits the
        // pending fragment transaction.
        fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(mHomeContainer, tabPosition);
        mFragmentPagerAdapter.setPrimaryItem(mHomeContainer, 0, fragment);
        mFragmentPagerAdapter.finishUpdate(mHomeContainer);
    }


    /**
     * Maps a RadioGroup id to an adapter position: tab_system gives 0, tab_location gives 1, any
     * other id gives 0 with no side effects. The system tab switches MusicControlUtils to the true
     * list and then scans; the location tab scans first, then switches to the false list and shows
     * a select-file toast.
     */
    public int getTabPosition(int checkedId) {
        if (checkedId == R.id.tab_system) {
            MusicControlUtils.getInstance().changeMusicList(this, true);
            initLocalMusic();
            return 0;
        } else if (checkedId == R.id.tab_location) {
            initLocalMusic();
            MusicControlUtils.getInstance().changeMusicList(this, false);
            ToastUtils.show(R.string.select_file);
            return 1;
        } else {
            return 0;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon closes the screen.
            case R.id.iv_balck:
                finish();
                break;
            case R.id.tv_select_location_music:

                break;
        }
    }

    /**
     * Looks for an installed app through DeviceUtils. If one is found but cannot be opened, a
     * search page opens in the browser instead; if no package name comes back, nothing happens.
     */
    private void DownloadOnlineMusic() {
        String packagesName = DeviceUtils.getInstance(this.getApplicationContext()).isAppsInstalled();
        if (!TextUtils.isEmpty(packagesName)) {
            boolean result = DeviceUtils.getInstance(this.getApplicationContext()).goOtherApp(packagesName);
            if (!result) {
                String url;
                // "en" is the fallback, so any language other than "zh" selects the second search
                // address.
                String language = "en";
                if (Locale.getDefault().getLanguage() != null) {
                    language = Locale.getDefault().getLanguage();
                    language = language.trim();
                }
                if (language.equals("zh")) {
                    url = "https://www.baidu.com/s?wd=download%20%20MP3%20music&oq=download%2520MP%2526lt%253B%2520music";
                } else {
                    url = "https://www.google.com/search?q=download++MP3+music&oq=download++MP3+music";
                }
                DeviceUtils.getInstance(this.getApplicationContext()).goBrowser(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the fragment views from the container after the activity is torn down.
        mHomeContainer.removeAllViews();
    }

    /**
     * skipFragment calls instantiateItem, setPrimaryItem and finishUpdate on this adapter itself,
     * with mHomeContainer as the container. Every position builds a new LocationMusicFragment.
     */
    private FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        // Value returned by getCount; skipFragment calls instantiateItem directly, and that call
        // does not check it.
        private final int FRAGMENT_PAGE_SIZE = 1;

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = LocationMusicFragment.newInstance();
                    return fragment;
                case 0:
                default:
                    fragment = LocationMusicFragment.newInstance();
                    return fragment;
            }
        }

        @Override
        public int getCount() {
            return FRAGMENT_PAGE_SIZE;
        }
    };

    /**
     * Launches this screen so that the caller's onActivityResult later receives requestCode.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MusicLibraryActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same launch from a fragment, so the result goes to the fragment's onActivityResult; the
     * fragment must be attached for getActivity() to give a context.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MusicLibraryActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, int channel_id) {
        Intent intent = new Intent(activity, MusicLibraryActivity.class);
        activity.startActivity(intent);
    }
}
