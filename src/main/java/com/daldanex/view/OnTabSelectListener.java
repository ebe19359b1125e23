package com.daldanex.view;

/**
 * Tab callbacks of SegmentTabLayout.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
