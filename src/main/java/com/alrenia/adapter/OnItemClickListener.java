/*
 * Receives click and long-click events with the tapped view and its position.
 */
package com.alrenia.adapter;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view, int position);
    public void onItemLongClick(View view, int position);
}
