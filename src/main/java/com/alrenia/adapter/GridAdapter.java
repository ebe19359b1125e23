/*
 * Displays a list of GridItem entries as view_grid cells in a RecyclerView, where each cell shows
 * either a text icon or an image. The adapter owns the list, and getList hands out that same live
 * list. addData, clear and cancelAllSelect change the list but call no notify method, so the
 * caller must notify the adapter before the grid redraws. A registered OnItemClickListener
 * receives taps on either the image or the text icon, together with the cell's current layout
 * position.
 */
package com.alrenia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrenia.bean.GridItem;
import com.alrenia.rxdrone.R;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {
    private String tag = getClass().getSimpleName() ;
    private List<GridItem> mGridItemList = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    /**
     * Appends to the end of the list, so the new item's position equals the old size.
     */
    public void addData(GridItem gridItem)
    {
        mGridItemList.add(gridItem) ;
    }
    public List<GridItem> getList()
    {
        return mGridItemList ;
    }

    /**
     * Clears only each item's flag. Cells already on screen keep their old selected look until
     * they are bound again.
     */
    public void cancelAllSelect()
    {
        for(int i = 0 ; i < mGridItemList.size() ; i++)
        {
            mGridItemList.get(i).setSelected(false);
        }
    }
    public void clear()
    {
        if(mGridItemList != null){
            mGridItemList.clear();
        }
    }
    public GridItem getItem(int position)
    {
        // Returns null when the position is at or past the end of the list. A negative position
        // still reaches get and throws IndexOutOfBoundsException.
        if(mGridItemList != null && mGridItemList.size() > 0 && position<mGridItemList.size())
        {
            return mGridItemList.get(position);
        }
        return null ;
    }
    @Override
    public GridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the cell itself. The parent is
        // still used to resolve the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(mGridItemList != null)
        {
            return mGridItemList.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final GridAdapter.ViewHolder holder, int position) {

        // The listeners are attached only if a listener was already set when this cell was bound.
        // Calling setOnItemClickListener later affects only cells bound afterwards.
        if (mOnItemClickListener != null) {
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from the bind
                    // argument, so it stays right after items move. Only onItemClick is ever
                    // called from here.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, pos);
                }
            });
            holder.tvIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, pos);
                }
            });

        }
        if(mGridItemList == null)
        {
            return ;
        }

        GridItem item = mGridItemList.get(position);
        if(item == null)
        {
            return ;
        }
        // INVISIBLE keeps the hidden view's space in the layout, unlike GONE. In text mode the
        // image still gets btn_translate, although it is not shown.
        if(item.isShowIconText())
        {
            holder.tvIcon.setVisibility(View.VISIBLE);
            holder.ivPicture.setVisibility(View.INVISIBLE);
            holder.ivPicture.setImageResource(R.mipmap.btn_translate);
        }
        else
        {
            holder.tvIcon.setVisibility(View.INVISIBLE);
            holder.ivPicture.setVisibility(View.VISIBLE);
            holder.ivPicture.setImageResource(item.getIconID());
        }
        // Mirrors the item's flag on the image, so a state-list drawable can show the selection.
        holder.ivPicture.setSelected(item.isSelected());
        holder.tvTitle.setText(item.getTitleID());
        // The title text is set but then always hidden.
        holder.tvTitle.setVisibility(View.GONE);
        // Set even when the text icon is hidden. Items made with the three-argument constructor
        // have null text, which TextView shows as empty.
        holder.tvIcon.setText(item.getIconText());
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever it moves.
        return position;
    }

    /**
     * Looks up the three child views once for each inflated cell, so rebinding avoids repeated
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPicture;
        private TextView tvTitle;
        private TextView tvIcon;

        ViewHolder(View itemView) {
            super(itemView);
            ivPicture = (ImageView) itemView.findViewById(R.id.img_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.text_title);
            tvIcon = (TextView) itemView.findViewById(R.id.tv_icon);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
