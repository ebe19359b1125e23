/*
 * RecyclerView adapter for a list of music tracks. Each row shows a name, a duration, one of four
 * cover images chosen by position, a play toggle and a use button. setList supplies three lists
 * together; the item count comes from the first, and names and durations are read at the same
 * index. Only one row plays at a time: a tap on a play button stops the earlier row, tells the
 * listener to play or stop, and drives the MusicButton through setSelectedState. The play button's
 * measured size is recorded at each new holder's first draw and handed to MusicButton before each
 * start or stop.
 */
package com.daldanex.adapter;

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
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.MusicButton;

import java.util.List;

public class AddMusicAdapter extends RecyclerView.Adapter<AddMusicAdapter.ViewHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    /**
     * Only its size is read, as the item count; the name and duration lists need at least as many
     * entries or binding throws.
     */
    List<Integer> mVideoList;
    OnItemClickListener mOnItemClickListener;
    List<String> mVideoNameList;
    List<String> mVideoDurationList;
    /**
     * Position of the playing row, or -1 when none is playing.
     */
    int playingPosition = -1;
    /**
     * Play button of the row last tapped; setSelectedState acts on it.
     */
    View selectedView;
    /**
     * Measured size of a play button, taken at the first pre-draw of each new holder; all rows
     * share these two values.
     */
    private int viewWidth;
    private int viewHeight;
    Drawable music10;
    Drawable music11;
    Drawable music12;
    Drawable music13;


    public AddMusicAdapter(OnItemClickListener itemClick) {
        // The four drawables are loaded once here and shared by every row; setBounds gives each
        // one its minimum size.
        music10 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_10);
        music10.setBounds(0, 0, music10.getMinimumWidth(), music10.getMinimumHeight());
        music11 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_11);
        music11.setBounds(0, 0, music11.getMinimumWidth(), music11.getMinimumHeight());
        music12 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_12);
        music12.setBounds(0, 0, music12.getMinimumWidth(), music12.getMinimumHeight());
        music13 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_13);
        music13.setBounds(0, 0, music13.getMinimumWidth(), music13.getMinimumHeight());
        addItemClickListener(itemClick);
    }

    /**
     * The three lists are kept as references and must line up by index.
     */
    public void setList(List<Integer> videoList, List<String> names, List<String> mVideoDurationList) {
        this.mVideoList = videoList;
        this.mVideoNameList = names;
        this.mVideoDurationList = mVideoDurationList;
        notifyDataSetChanged();
    }

    /**
     * 设置回调监听
     *
     * @param listener
     */
    public void addItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        /**绑定视图，传值*/
        final ViewHolder viewholder = new ViewHolder(mInflater.inflate(R.layout.item_music_ls, parent, false));
        viewholder.bt_ok.setOnClickListener(this);
        viewholder.iv_play.setOnClickListener(this);
        // The listener removes itself at the first pre-draw, so it records the size once per
        // holder after layout has measured it; returning true lets that draw go on.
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
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The spacer shows only above the first row.
        if (position == 0) {
            holder.space.setVisibility(View.VISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }
        holder.tv_music_name.setText(mVideoNameList.get(position));
        // Covers repeat every four rows: position 5 gives 5 % 4 = 1, so music11.
        switch (position % 4) {
            case 0:
                holder.iv_music.setImageDrawable(music10);
                break;
            case 1:
                holder.iv_music.setImageDrawable(music11);
                break;
            case 2:
                holder.iv_music.setImageDrawable(music12);
                break;
            case 3:
                holder.iv_music.setImageDrawable(music13);
                break;
        }
        // A recycled holder gets its selected state reset here, so only the row at playingPosition
        // shows as playing.
        if (position == playingPosition) {
            holder.iv_play.setSelected(true);
        } else {
            holder.iv_play.setSelected(false);
        }

        holder.tv_music_length.setText(mVideoDurationList.get(position));
        // Both buttons store their position so the shared onClick knows which row was tapped.
        holder.iv_play.setTag(R.id.tag_item, position);
        holder.bt_ok.setTag(R.id.tag_item, position);
    }

    /**
     * Does nothing until a play button has been tapped, since selectedView is null until then.
     * Stopping also resets playingPosition to -1, so the next tap counts as a new play.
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
        if (ListUtils.isEmpty(mVideoList)) {
            return 0;
        }
        return mVideoList.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                int previousPosition = playingPosition;
                // The earlier row is stopped first, while selectedView still points at its button.
                if (playingPosition >= 0) {
                    setSelectedState(false);
                }
                selectedView = v;
                ((MusicButton) v).setViewWidthAndHeight(viewWidth, viewHeight);
                // The position saved before the stop is used here, because the stop above already
                // reset playingPosition to -1. Tapping the playing row 2 calls stop(2) and leaves
                // nothing playing; tapping row 4 while row 2 plays stops row 2 and then calls
                // play(4).
                if (previousPosition == (int) v.getTag(R.id.tag_item)) {
                    mOnItemClickListener.stop(previousPosition);
                    setSelectedState(false);
                } else {
                    playingPosition = (int) v.getTag(R.id.tag_item);
                    mOnItemClickListener.play(playingPosition);
                    setSelectedState(true);
                }
                break;
            case R.id.bt_ok:
                // The use button reports its row to the listener without changing the play state.
                mOnItemClickListener.onItem((Integer) v.getTag(R.id.tag_item));
                break;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_music;
        MusicButton iv_play;
        TextView tv_music_name;
        TextView tv_music_length;
        Button bt_ok;
        Space space;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_music = (ImageView) itemView.findViewById(R.id.iv_music);
            iv_play = (MusicButton) itemView.findViewById(R.id.iv_play);
            tv_music_name = (TextView) itemView.findViewById(R.id.tv_music_name);
            tv_music_length = (TextView) itemView.findViewById(R.id.tv_music_length);
            bt_ok = (Button) itemView.findViewById(R.id.bt_ok);
            bt_ok.setText(R.string.use);
            space = (Space) itemView.findViewById(R.id.space);
        }

    }

    /**
     * 内部接口
     */
    public interface OnItemClickListener {
        /**
         * Called with the row whose use button was tapped.
         */
        void onItem(int position);

        /**
         * Called when a row starts playing; stop is called when the playing row is tapped again.
         */
        void play(int position);

        void stop(int position);
    }
}
