/*
 * onCreate maps the tag extra to a fragment, passes it the data bundle and puts it in the
 * container; an unknown or missing tag finishes at once. The photo viewer reads its list from that
 * bundle, builds one ImageView per page on demand, and refreshes the title and counter whenever
 * the selected page changes.
 */
package com.alrenia.rxdrone;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts one fragment chosen by the "key_fragment_tag" extra and hands it the "key_data" bundle
 * through BaseFragment.setBundle. Tag 7 is the photo viewer.
 */
public class GenericActivity extends BaseActivity {
    private static final String KEY_FRAGMENT_TAG = "key_fragment_tag";
    private static final String KEY_DATA = "key_data";
    private static final int FRAGMENT_PHOTO_VIEW = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        BaseFragment fragment;
        // A missing tag reads as -1, which no case matches, so the activity closes.
        switch (getIntent().getIntExtra(KEY_FRAGMENT_TAG, -1)) {
            case FRAGMENT_PHOTO_VIEW:
                fragment = new PhotoViewFragment();
                break;
            default:
                finish();
                return;
        }
        // The bundle is not kept by the fragment manager, so the fragment is made anew each time.
        fragment.setBundle(getIntent().getBundleExtra(KEY_DATA));
        getSupportFragmentManager().beginTransaction().replace(R.id.container_for_fragment, fragment).commit();
    }

    /**
     * 图片浏览: swipes through "path_list" (file paths, or content URIs when "uri_state" is true),
     * starting at "position", with the file name and "n/count" shown.
     */
    public static class PhotoViewFragment extends BaseFragment {
        private ArrayList<String> mPaths;
        private boolean mUriState;
        private TextView mTitle, mCounter;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
            Bundle bundle = getBundle();
            // A missing bundle or list becomes an empty list, so the adapter reports 0 pages
            // instead of throwing.
            mPaths = bundle != null ? bundle.getStringArrayList("path_list") : null;
            if (mPaths == null) {
                mPaths = new ArrayList<>();
            }
            // Defaults to false, so paths are treated as files unless the caller sets the flag.
            mUriState = bundle != null && bundle.getBoolean("uri_state");
            // The album passes -1 for a file that is gone; the viewer then opens at the first one.
            int position = bundle != null ? Math.max(bundle.getInt("position"), 0) : 0;

            mTitle = view.findViewById(R.id.photo_view_title);
            mCounter = view.findViewById(R.id.photo_view_counter);
            view.findViewById(R.id.photo_player_back).setOnClickListener(v -> requireActivity().finish());
            ViewPager pager = view.findViewById(R.id.photo_view_pager);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return mPaths.size();
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // A fresh ImageView per page; destroyItem removes it, so only the pages the
                    // pager keeps alive hold images.
                    ImageView imageView = new ImageView(container.getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String path = mPaths.get(position);
                    // Glide.with(imageView) ties the load to the view's lifecycle; the path is
                    // parsed as a URI or wrapped as a File according to mUriState.
                    Glide.with(imageView).load(mUriState ? Uri.parse(path) : new File(path)).into(imageView);
                    container.addView(imageView);
                    // The returned view is the key isViewFromObject compares against, so it must
                    // be the same object added to the container.
                    return imageView;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }
            });
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    showInfo(position);
                }
            });
            // Skipped for an empty list, where showInfo would call get(0) and throw.
            if (!mPaths.isEmpty()) {
                pager.setCurrentItem(position, false);
                // Reads the item back because ViewPager clamps the index: position 5 with 3 paths
                // lands on item 2 and the counter shows 3/3.
                showInfo(pager.getCurrentItem());
            }
            return view;
        }

        private void showInfo(int position) {
            String path = mPaths.get(position);
            // For a URI the shown name is its last path segment; for a file, the file name.
            mTitle.setText(mUriState ? Uri.parse(path).getLastPathSegment() : new File(path).getName());
            // Shows a 1-based index: page 0 of 4 paths reads 1/4.
            mCounter.setText((position + 1) + "/" + mPaths.size());
        }
    }
}
