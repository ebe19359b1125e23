/*
 * Finds the fragment's list view in its layout and stores it in the target's field, then clears
 * that field on unbind.
 */
package com.daldanex.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.alrenia.rxdrone.R;

public class LocationPhotoFragment$$ViewBinder<T extends LocationPhotoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Throws, naming the quoted field, if the layout has no rv_data_list view.
    view = finder.findRequiredView(source, R.id.rv_data_list, "field 'rvDataList'");
    target.rvDataList = finder.castView(view, R.id.rv_data_list, "field 'rvDataList'");
  }

  @Override public void unbind(T target) {
    // Drops the stored view reference.
    target.rvDataList = null;
  }
}
