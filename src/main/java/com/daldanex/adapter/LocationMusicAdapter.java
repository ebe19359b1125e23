/*
 * Binds a list of Song items to rows that show a cover image, a name, a duration, a play toggle
 * and a use button, and passes clicks on to an OnItemClickListener. The adapter is itself the
 * click handler for both buttons and reads the row position from the tag that onBindViewHolder
 * sets. playingPosition and selectedView track the one row that is playing. onClick stops any
 * other playing row, then starts or stops the clicked row through the listener and
 * setSelectedState. viewWidth and viewHeight are measured from a play button before its first draw
 * and are handed to MusicButton before each start or stop.
 */
package com.daldanex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.alrenia.rxdrone.R;
import com.daldanex.bean.Song;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.MusicButton;

import java.util.List;

public class LocationMusicAdapter extends RecyclerView.Adapter<LocationMusicAdapter.ViewHolder> implements
        View.OnClickListener{
    Context context;
    List<Song> asessNodeVos;
    private LayoutInflater mInflater;
    /**
     * These four fallback covers are used for songs whose album_id is null, chosen by position %
     * 4. Each gets its minimum size as bounds in the constructor.
     */
    Drawable music10;
    Drawable music11;
    Drawable music12;
    Drawable music13;
    /**
     * -1 means no row is playing. onClick sets it, and setSelectedState(false) resets it to -1,
     * but only once a button has been clicked.
     */
    int playingPosition = -1;
    /**
     * Last play button clicked. setSelectedState acts only on this view, so it does nothing before
     * the first click.
     */
    View selectedView;
    /**
     * Shared by all rows. The pre-draw listener of each newly created holder writes it, so it
     * holds the size measured most recently.
     */
    private int viewWidth;
    private int viewHeight;


    public LocationMusicAdapter(Context context, List<Song> asessNodeVos, OnItemClickListener mOnItemClickListener) {

        this.context = context;
        this.asessNodeVos = asessNodeVos;

        music10 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_10);
        music10.setBounds(0, 0, music10.getMinimumWidth(), music10.getMinimumHeight());

        music11 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_11);
        music11.setBounds(0, 0, music11.getMinimumWidth(), music11.getMinimumHeight());

        music12 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_12);
        music12.setBounds(0, 0, music12.getMinimumWidth(), music12.getMinimumHeight());

        music13 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_13);
        music13.setBounds(0, 0, music13.getMinimumWidth(), music13.getMinimumHeight());

        addItemClickListener(mOnItemClickListener);
    }

    OnItemClickListener mOnItemClickListener;
    public void addItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Replaces the list reference and rebinds every row. Positions already stored in tags refer to
     * the new list after the rebind.
     */
    public void setList(List<Song> list) {
        this.asessNodeVos = list;
        notifyDataSetChanged();
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        final ViewHolder viewholder = new ViewHolder(mInflater.inflate(R.layout.item_music_ls, parent, false));
        // Both buttons share this adapter as their listener, and onClick tells them apart by view
        // id.
        viewholder.bt_ok.setOnClickListener(this);
        viewholder.iv_play.setOnClickListener(this);
        // The listener removes itself on the first pre-draw, so the size is captured once per
        // holder. Returning true lets that draw go ahead.
        viewholder.iv_play.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewholder.iv_play.getViewTreeObserver().removeOnPreDrawListener(this);
                viewWidth = viewholder.iv_play.getMeasuredWidth();
                viewHeight = viewholder.iv_play.getMeasuredHeight();
                return true;
            }
        });

        return viewholder;
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Song vo = asessNodeVos.get(position);

        // Only row 0 shows its space view. Holders are recycled, so the GONE branch is needed to
        // hide the space again when a holder moves to a later position.
        if (position==0){
            holder.space.setVisibility(View.VISIBLE);
        }else {
            holder.space.setVisibility(View.GONE);
        }
        // With no album_id the cover cycles through four images: positions 0, 1, 2 and 3 get
        // music13, music12, music11 and music10, and position 4 gets music13 again. Otherwise
        // album_id is decoded as an image file path on every bind.
        if (vo.album_id ==null){
            switch (position % 4) {
                case 0:
                    holder.iv_music.setImageDrawable(music13);
                    break;
                case 1:
                    holder.iv_music.setImageDrawable(music12);
                    break;
                case 2:
                    holder.iv_music.setImageDrawable(music11);
                    break;
                case 3:
                    holder.iv_music.setImageDrawable(music10);
                    break;
            }
        }else {

            Bitmap bitmap=BitmapFactory.decodeFile(vo.album_id);
            Drawable db=new BitmapDrawable(bitmap);
            holder.iv_music.setImageDrawable(db);
        }



        // The selected state is set again on every bind, so a recycled button does not keep the
        // playing look of the row it showed before.
        if (position == playingPosition) {
            holder.iv_play.setSelected(true);
        } else {
            holder.iv_play.setSelected(false);
        }

        holder.tv_music_name.setText(vo.songName);
        holder.tv_music_length.setText(DateUtil.getTime(vo.duration));

        // Both buttons carry the bound adapter position, which onClick reads back. The tags are
        // refreshed on each bind because holders are reused.
        holder.iv_play.setTag(R.id.tag_item, position);
        holder.bt_ok.setTag(R.id.tag_item, position);
    }

    /**
     * Starting calls playMusic and marks the button selected. Stopping first passes the measured
     * size, then calls stopMusic, clears the selection and sets playingPosition to -1.
     */
    public void setSelectedState(boolean isPlay) {
        if (selectedView != null) {
            if (isPlay) {
                ((MusicButton) selectedView).playMusic();
                selectedView.setSelected(true);
            } else {
                ((MusicButton) selectedView).setViewWidthAndHeight(viewWidth, viewHeight);
                ((MusicButton) selectedView).stopMusic();
                selectedView.setSelected(false);
                playingPosition = -1;
            }
        }

    }

    @Override
    public int getItemCount() {
        // When ListUtils.isEmpty reports the list empty, the adapter shows no rows.
        if (ListUtils.isEmpty(asessNodeVos)) {
            return 0;
        }
        return asessNodeVos.size();
    }


    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.iv_play){
            // Clicking another row while one plays stops the old row first, while selectedView
            // still points at the old button. Example: row 2 is playing and row 5 is clicked; the
            // code calls stop(2), unselects button 2 and sets playingPosition to -1, and then
            // play(5) runs below.
            if (playingPosition >= 0 && (playingPosition != (int) v.getTag(R.id.tag_item))) {
                mOnItemClickListener.stop(playingPosition);
                setSelectedState(false);
            }
            selectedView = v;
            ((MusicButton) v).setViewWidthAndHeight(viewWidth, viewHeight);
            // Clicking the playing row again toggles it off. The listener gets stop for that
            // position, and playingPosition returns to -1.
            if (playingPosition == (int) v.getTag(R.id.tag_item)) {
                mOnItemClickListener.stop(playingPosition);//暂停
                setSelectedState(false);
            } else {
                playingPosition = (int) v.getTag(R.id.tag_item);
                mOnItemClickListener.play(playingPosition);//播放
                setSelectedState(true);
            }
        }else if (id==R.id.bt_ok){
            // The use button hands its row position to onItem and has no effect on playback state
            // here.
            mOnItemClickListener.onItem((int) v.getTag(R.id.tag_item));
        }

    }

    /**
     * Looks up the row views by id once per holder. The use button's text is set here rather than
     * in each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_music;
        MusicButton iv_play;
        TextView tv_music_name;
        TextView tv_music_length;
        Button bt_ok;
        Space space;



        public ViewHolder(View itemView) {
            super(itemView);

            this.iv_music = (ImageView) itemView.findViewById(R.id.iv_music);
            this.iv_play = (MusicButton) itemView.findViewById(R.id.iv_play);
            this.tv_music_name = (TextView) itemView.findViewById(R.id.tv_music_name);
            this.tv_music_length = (TextView) itemView.findViewById(R.id.tv_music_length);
            this.bt_ok = (Button)itemView.findViewById(R.id.bt_ok);
            this.bt_ok.setText(R.string.use);

            this.space=(Space) itemView.findViewById(R.id.space);
        }
    }


    /**
     * onItem comes from the use button; play and stop come from the play toggle. Each receives the
     * row position.
     */
    public interface OnItemClickListener {

        void onItem(int pos);
        void play(int positon);
        void stop(int postion);
    }
}
