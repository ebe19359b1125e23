/*
 * Shows a swipeable set of full-screen pictures that depend on the app's language setting, and
 * lets the user step through them or leave the screen. onCreate fills mPages from getHelpPages
 * before it attaches the adapter. The adapter reads that array for the page count and for each
 * page's image. onClick uses the same mViewPager to move one page at a time or to finish the
 * activity.
 */
package com.alrenia.rxdrone;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Util.LangUtil;

/**
 * 教程界面: the remote-control help pictures of the app language, one per page, turned by a swipe
 * or by the left/right arrows.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private int[] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // This must be set before setAdapter, because getCount and instantiateItem both read the
        // array.
        mPages = getHelpPages();
        mViewPager = findViewById(R.id.help_viewpager);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key is the ImageView itself, which instantiateItem returns, so a
                // page matches only by identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(HelpActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(mPages[position]);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes the view that instantiateItem added for this page.
                container.removeView((View) object);
            }
        });
        findViewById(R.id.help_back).setOnClickListener(this);
        findViewById(R.id.help_backleft).setOnClickListener(this);
        findViewById(R.id.help_backright).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.help_back) {
            finish();
        } else if (id == R.id.help_backleft) {
            // At page 0 this asks for -1, and at the last page for one past the end. ViewPager
            // clamps the index, so the arrows do nothing at either end; with the single German
            // picture, both stay on page 0.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else if (id == R.id.help_backright) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * The pictures of the app language (LangUtil's codes); English ones for a language that has none.
     */
    private int[] getHelpPages() {
        // Only the exact two-letter strings below are matched; any other value falls to the
        // default.
        String language = LangUtil.getLanguage(mApplication.languageMode).getLanguage();
        switch (language) {
            case "zh":
                // Only Chinese and the default English have two pages; every other language has
                // one page, so its arrows never move.
                return new int[]{R.mipmap.help_rczh, R.mipmap.help_rczh_};
            case "de":
                return new int[]{R.mipmap.help_rcde};
            case "fr":
                return new int[]{R.mipmap.help_rcfr};
            case "ja":
                return new int[]{R.mipmap.help_rcjp};
            case "it":
                return new int[]{R.mipmap.help_rcit};
            case "ru":
                return new int[]{R.mipmap.help_rcru};
            default:
                return new int[]{R.mipmap.help_rcen, R.mipmap.help_rcen_};
        }
    }
}
