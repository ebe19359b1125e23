/*
 * Builds a segmented tab bar. The constructor reads colours and a corner radius from XML
 * attributes and creates the outlined bar holding a horizontal container. setTabData inflates one
 * tab per title, and updateTabs repaints every tab from mCurrentTab. Clicks go through each tab's
 * handler, which either moves the selection and calls onTabSelect or calls onTabReselect for the
 * current tab. setCurrentTab before setTabData only stores the index, which is applied once the
 * tabs are added.
 */
package com.daldanex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrenia.rxdrone.R;

/**
 * Segmented tab bar: one equal-width tab per title in a rounded bar, the current one filled with
 * the indicator colour. A tap on another tab selects it and calls onTabSelect, a tap on the current
 * one calls onTabReselect.
 */
public class SegmentTabLayout extends FrameLayout {
    private final LinearLayout mTabsContainer;
    private final int mIndicatorColor;
    private final int mTextSelectColor;
    private final int mTextUnselectColor;
    private final float mCornerRadius;
    /**
     * Starts at 0, so the first tab shows selected after setTabData; an index outside the tabs
     * leaves none highlighted.
     */
    private int mCurrentTab;
    private OnTabSelectListener mListener;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentTabLayout);
        mIndicatorColor = ta.getColor(R.styleable.SegmentTabLayout_tl_indicator_color, Color.rgb(0x22, 0x2a, 0x31));
        mTextSelectColor = ta.getColor(R.styleable.SegmentTabLayout_tl_textSelectColor, Color.WHITE);
        // Unselected text defaults to the indicator colour, so it matches the outline and the
        // selected fill.
        mTextUnselectColor = ta.getColor(R.styleable.SegmentTabLayout_tl_textUnselectColor, mIndicatorColor);
        // Default 5 dp in pixels, e.g. density 3 gives 15 px; shared by the bar and the indicator.
        mCornerRadius = ta.getDimension(R.styleable.SegmentTabLayout_tl_indicator_corner_radius, 5 * density);
        int barColor = ta.getColor(R.styleable.SegmentTabLayout_tl_bar_color, Color.TRANSPARENT);
        ta.recycle();

        GradientDrawable bar = new GradientDrawable();
        bar.setColor(barColor);
        bar.setCornerRadius(mCornerRadius);
        // One dp wide, truncated to whole pixels: density 2.75 gives 2 px.
        bar.setStroke((int) density, mIndicatorColor);
        setBackground(bar);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabData(String[] titles) {
        // Clears the old tabs, so a second call replaces the titles rather than appending.
        mTabsContainer.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_segment, mTabsContainer, false);
            ((TextView) tab.findViewById(R.id.tv_tab_title)).setText(titles[i]);
            // Each tab's listener captures its own index.
            final int position = i;
            tab.setOnClickListener(v -> {
                // The tab is repainted before onTabSelect runs.
                if (mCurrentTab != position) {
                    setCurrentTab(position);
                    if (mListener != null) {
                        mListener.onTabSelect(position);
                    }
                } else if (mListener != null) {
                    mListener.onTabReselect(position);
                }
            });
            // Zero width with weight 1 shares the width equally, so three titles get a third each.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabs();
    }

    public void setCurrentTab(int currentTab) {
        // Not range-checked and does not notify the listener; only clicks do.
        mCurrentTab = currentTab;
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    private void updateTabs() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View tab = mTabsContainer.getChildAt(i);
            boolean selected = i == mCurrentTab;
            ((TextView) tab.findViewById(R.id.tv_tab_title)).setTextColor(selected ? mTextSelectColor : mTextUnselectColor);
            if (selected) {
                // The indicator uses the bar's corner radius so the fill follows the rounded
                // outline.
                GradientDrawable indicator = new GradientDrawable();
                indicator.setColor(mIndicatorColor);
                indicator.setCornerRadius(mCornerRadius);
                tab.setBackground(indicator);
            } else {
                tab.setBackground(null);
            }
        }
    }
}
