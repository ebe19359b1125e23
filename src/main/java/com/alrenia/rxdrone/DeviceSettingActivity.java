/*
 * Picks a fragment from the page extra and places it in the generic container, on first creation
 * only.
 */
package com.alrenia.rxdrone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.alrenia.fragment.DeviceHelpUomFragment;

/**
 * 设备设置: shows the device page given to start(); page 3 is the real-name (UOM) registration.
 */
public class DeviceSettingActivity extends BaseActivity {
    private static final String KEY_PAGE = "key_page";
    private static final int PAGE_UOM = 3;

    /**
     * The page travels as an int extra that onCreate reads back under the same key.
     */
    public static void start(Context context, int page) {
        Intent intent = new Intent(context, DeviceSettingActivity.class);
        intent.putExtra(KEY_PAGE, page);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        if (savedInstanceState != null) {
            // The fragment manager brings the page back by itself.
            return;
        }
        Fragment fragment;
        // An intent without the extra defaults to page 3; any page number other than 3 finishes
        // the activity without showing anything.
        switch (getIntent().getIntExtra(KEY_PAGE, PAGE_UOM)) {
            case PAGE_UOM:
                fragment = new DeviceHelpUomFragment();
                break;
            default:
                finish();
                return;
        }
        // replace clears whatever is in the container before adding the page.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_for_fragment, fragment).commit();
    }
}
