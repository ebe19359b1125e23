/*
 * RecyclerView adapter for a grid of photo and video files, picking a photo or video view type
 * from each FileInfo's isVideo flag. In normal mode a tap on a thumbnail goes to the listener. In
 * select mode the tap instead flips the selected flag of the entry at that position in the
 * application's record_list (video adapter) or snapshot_list (photo adapter) and rebinds that row.
 * Binding reads the selected flag from the adapter's own list, and for unselected rows it clears
 * the last-selected flag in the application lists, so the adapter's list and those lists must line
 * up by position. Long presses, and taps on the add-music icon of video rows, go to the same
 * listener.
 */
package com.daldanex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.util.ThumbLoader;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.ImageLoaderUtils;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;

import java.io.File;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private LayoutInflater mInflater;
    /**
     * Files shown; the constructor and setList both clear the selected and last-selected flags of
     * every entry before use.
     */
    List<FileInfo> asessNodeVos;
    /**
     * Select mode; while it is on, taps toggle selection and the add-music icon does nothing.
     */
    boolean isShowSelect = false;
    /**
     * Whether video rows show the add-music icon.
     */
    boolean isOpenAddMusic = false;
    OnItemClickListener mOnItemClickListener;
    /**
     * Decides which application list a tap toggles in select mode: record_list when true,
     * snapshot_list otherwise.
     */
    boolean isVideo;
    Activity context;

    /**
     * View types from getItemViewType; every type inflates the same layout, and binding uses the
     * type to pick the photo or video branch.
     */
    private final int TYPE_PHOTO = 0;
    private final int TYPE_VIDEO = 1;

    /**
     * The list is kept as a reference and must be non-null, since its flags are reset right away.
     */
    public AlbumListAdapter(Activity context, List<FileInfo> list, OnItemClickListener itemClick,
                            boolean isVideo, boolean isOpenAddMusic) {
        this.context = context;
        this.isVideo = isVideo;
        this.isOpenAddMusic = isOpenAddMusic;
        this.asessNodeVos = list;
        for (int i = 0; i < this.asessNodeVos.size(); i++) {
            this.asessNodeVos.get(i).setSelected(false);
            this.asessNodeVos.get(i).setIsLastSelected(false);
        }
        addItemClickListener(itemClick);
    }

    @Override
    public int getItemViewType(int position) {
        if (asessNodeVos.get(position).isVideo()) {
            return TYPE_VIDEO;
        }
        return TYPE_PHOTO;
    }

    /**
     * 设置回调监听
     *
     * @param listener
     */
    public void addItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * A new list also ends select mode; setSelectSwitchStatus(false) notifies only if select mode
     * was on, so the final notifyDataSetChanged covers the other case.
     */
    public void setList(List<FileInfo> t) {
        this.asessNodeVos = t;
        for (int i = 0; i < this.asessNodeVos.size(); i++) {
            this.asessNodeVos.get(i).setSelected(false);
            this.asessNodeVos.get(i).setIsLastSelected(false);
        }
        setSelectSwitchStatus(false);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        /**绑定视图，传值*/
        final ViewHolder holder = new ViewHolder(mInflater.inflate(R.layout.item_album_ls, parent, false));
        holder.iv_add_music.setOnClickListener(this);
        holder.ivImage.setOnClickListener(this);
        holder.ivImage.setOnLongClickListener(this);
        return holder;
    }

    /**
     * Returns early when the mode does not change, so repeated calls do not rebind the whole list.
     */
    public void setSelectSwitchStatus(boolean isShowSelect) {
        if (this.isShowSelect == isShowSelect) {
            return;
        }
        this.isShowSelect = isShowSelect;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, for example after selection flags are changed elsewhere.
     */
    public void changeNotify() {
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //将数据绑定到viewholder
        if (asessNodeVos == null || asessNodeVos.size() < 1) {
            return;
        }
        FileInfo node = asessNodeVos.get(position);
        if (isShowSelect) {
            holder.ivPhotoCheaked.setVisibility(View.VISIBLE);
            // An unselected row clears the last-selected flag on the entry at this position in
            // snapshot_list for photos or record_list for videos, chosen by this row's type and
            // not by isVideo.
            if (!node.isSelected) {
                holder.ivPhotoCheaked.setImageResource(R.mipmap.img_uncheck);
                holder.vShadown.setVisibility(View.GONE);
                if (getItemViewType(position) == TYPE_PHOTO) {
                    MainApplication.getApplication().snapshot_list.get(position).setIsLastSelected(false);
                } else {
                    MainApplication.getApplication().record_list.get(position).setIsLastSelected(false);
                }

            } else {
                // A selected row shows the checked icon and a shadow over the thumbnail.
                holder.ivPhotoCheaked.setImageResource(R.mipmap.img_checked);
                holder.vShadown.setVisibility(View.VISIBLE);
            }
        } else {
            holder.ivPhotoCheaked.setVisibility(View.GONE);
            holder.vShadown.setVisibility(View.GONE);
        }
        // Photos hide the video controls and load the picture; videos show the bottom bar with
        // duration and creation date and load a cover frame. Both branches use the FileInfo's Uri
        // when it has one and otherwise build a file Uri from its path.
        if (getItemViewType(position) == TYPE_PHOTO) {
            holder.iv_add_music.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.ll_buttom.setVisibility(View.GONE);
            Uri uri = node.getUri();
            if (uri == null) {
                ImageLoaderUtils.displayLoactionPic(UIUtils.getContext(), Uri.fromFile(new File(node.getPath())), holder.ivImage);
            } else {
                ImageLoaderUtils.displayLoactionPic(UIUtils.getContext(), uri, holder.ivImage);
            }
        } else {
            holder.ll_buttom.setVisibility(View.VISIBLE);
            holder.ivPlay.setVisibility(View.VISIBLE);

            if (isOpenAddMusic) {
                holder.iv_add_music.setVisibility(View.VISIBLE);
            } else {
                holder.iv_add_music.setVisibility(View.GONE);
            }
            holder.tv_length.setText(DateUtil.getTime(asessNodeVos.get(position).getDuration()));
            holder.tv_date.setText(AppUtils.formatDate(asessNodeVos.get(position).getCreateTime()));
            Uri uri = node.getUri();
            if (uri == null) {
                ImageLoaderUtils.displayLoactionVideoCover(UIUtils.getContext(), Uri.fromFile(new File(node.getPath())), holder.ivImage);
            } else {
                ImageLoaderUtils.displayLoactionVideoCover(UIUtils.getContext(), uri, holder.ivImage);
            }
        }
        // The position is stored as a tag so onClick and onLongClick can report the row.
        holder.iv_add_music.setTag(R.id.tag_item, position);
        holder.ivImage.setTag(R.id.tag_item, position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        View vShadown;
        ImageView ivPhotoCheaked;
        ImageView ivPlay;
        CardView rlRoot;
        LinearLayout ll_buttom;
        ImageView iv_add_music;
        TextView tv_date;
        TextView tv_length;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            vShadown = itemView.findViewById(R.id.v_shadown);
            ivPhotoCheaked = (ImageView) itemView.findViewById(R.id.ivPhotoCheaked);
            ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
            rlRoot = itemView.findViewById(R.id.rl_root);
            ll_buttom = itemView.findViewById(R.id.ll_buttom);
            iv_add_music = itemView.findViewById(R.id.iv_add_music);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_length = itemView.findViewById(R.id.tv_length);
        }
    }

    @Override
    public int getItemCount() {
        if (ListUtils.isEmpty(asessNodeVos)) {
            return 0;
        }
        return asessNodeVos.size();
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onLongClick((Integer) v.getTag(R.id.tag_item));
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivImage:
                if (mOnItemClickListener != null) {
                    // Outside select mode the tap opens the item and returns before any selection
                    // change.
                    if (!isShowSelect) {
                        mOnItemClickListener.onItemClick((Integer) v.getTag(R.id.tag_item));
                        return;
                    }
                    // Flips the selected flag of the entry at the tapped position, so tapping a
                    // selected row unselects it.
                    if (isVideo) {
                        if (MainApplication.getApplication().record_list.get((Integer) v.getTag(R.id.tag_item)).isSelected) {
                            MainApplication.getApplication().record_list.get((Integer) v.getTag(R.id.tag_item)).setSelected(false);
                        } else {
                            MainApplication.getApplication().record_list.get((Integer) v.getTag(R.id.tag_item)).setSelected(true);
                        }
                    } else {
                        if (MainApplication.getApplication().snapshot_list.get((Integer) v.getTag(R.id.tag_item)).isSelected) {
                            MainApplication.getApplication().snapshot_list.get((Integer) v.getTag(R.id.tag_item)).setSelected(false);
                        } else {
                            MainApplication.getApplication().snapshot_list.get((Integer) v.getTag(R.id.tag_item)).setSelected(true);
                        }
                    }
                    // Only the tapped row rebinds, which refreshes its check icon and shadow from
                    // the adapter's list.
                    notifyItemChanged((Integer) v.getTag(R.id.tag_item));
                }
                break;
            case R.id.iv_add_music:
                // Add-music taps are ignored while select mode is on.
                if (mOnItemClickListener != null && !isShowSelect) {
                    mOnItemClickListener.onAddMusic((Integer) v.getTag(R.id.tag_item));
                }
                break;
        }
    }

    /**
     * 获取视频缩略图
     */
    private void getVideoThumb(final ImageView ivCover, final FileInfo item) {
        // Builds the thumbnail path under PathUtil.CACHE_PATH: the item's camera directory, a
        // ".thumbnail" folder, then the item's thumbnail file name.
        StringBuilder thumbFilePath = new StringBuilder(AppUtils.splicingFilePath(PathUtil.CACHE_PATH, AppUtils.checkCameraDir(item), ".thumbnail", null));
        thumbFilePath.append(File.separator).append(AppUtils.getVideoThumbName(item));
        // If the file is missing, or ThumbLoader gives back no bitmap, the default camera image is
        // shown.
        if (AppUtils.checkFileExist(thumbFilePath.toString())) {
            // Loads the thumbnail at 300 by 300, then fetches it from ThumbLoader by the same
            // path.
            ThumbLoader.getInstance().loadLocalThumbnail(UIUtils.getContext(), thumbFilePath.toString(), 300, 300);
            Bitmap bitmap = ThumbLoader.getInstance().getBitmap(thumbFilePath.toString());
            if (bitmap != null) {
                ivCover.setImageBitmap(bitmap);
            } else {
                ivCover.setImageResource(R.mipmap.camera_defaut);
            }
        } else {
            ivCover.setImageResource(R.mipmap.camera_defaut);
        }
    }

    /**
     * 内部接口
     */
    public interface OnItemClickListener {
        /**
         * Given the position of a video row whose add-music icon was tapped outside select mode.
         */
        void onAddMusic(int position);

        /**
         * Given the position of a thumbnail tapped outside select mode.
         */
        void onItemClick(int position);

        /**
         * Given the position of a long-pressed thumbnail, in either mode.
         */
        void onLongClick(int position);
    }
}
