/*
 * Supplies the pages of a fragment pager: position 0 gets a new photo fragment, and every other
 * position gets a new video fragment carrying the add-music flag. The page count is the length of
 * the string array passed in.
 */
package com.daldanex.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daldanex.fragment.LocationPhotoFragment;
import com.daldanex.fragment.LocationVideoFragment;

public class AlbumPagerAdapter extends FragmentPagerAdapter {

    private String[] mFragments;
    boolean isOpenAddMusic;

    public AlbumPagerAdapter(FragmentManager fm,String[] fragments,boolean isOpen) {
        super(fm);
        mFragments = fragments;
        this.isOpenAddMusic = isOpen;
    }

    @Override
    public Fragment getItem(int position) {
        // With a two-entry array, position 0 shows photos and position 1 shows videos.
        if (position == 0) {
            return LocationPhotoFragment.newInstance();
        }


        return LocationVideoFragment.newInstance(isOpenAddMusic);
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

}
