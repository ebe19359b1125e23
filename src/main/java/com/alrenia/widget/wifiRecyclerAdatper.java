/*
 * Shows a list of wifiBean entries as RecyclerView rows inflated from wifi_view. Each row shows
 * the SSID in white, a select marker that is visible when state is true, and a strength icon
 * picked from the level. Clicks on the SSID text go through the row's holder to the registered
 * listener, together with the position saved when the row was last bound. The adapter keeps the
 * caller's list rather than a copy, so changes on either side affect both.
 */
package com.alrenia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrenia.rxdrone.R;

import java.util.List;

public class wifiRecyclerAdatper  extends RecyclerView.Adapter<wifiRecyclerAdatper.MyViewHolder> {
    
    private OnItemClickLitener mOnItemClickLitener;
    
    /**
     * Only holders created after this call get the new listener; holders built earlier keep the
     * one they were given.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
    
    
    public wifiRecyclerAdatper( Context context,List<wifiBean> datas){
        this.mContext=context;
        this.mDatas=datas;
        inflater=LayoutInflater.from(context);
        
    }
    
    private Context mContext;
    private List<wifiBean> mDatas;
    private LayoutInflater inflater;
    
    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the row count follows whatever the caller has put in
        // that list.
        return mDatas.size();
    }
    
    
    
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     
        // Passing the parent with attachToRoot false lets wifi_view's layout params apply while
        // RecyclerView attaches the row itself.
        View view=  LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_view,parent,false);
        MyViewHolder holder = new MyViewHolder(view, mOnItemClickLitener);
        return holder;
    }
    
    @Override 
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        
        String wifiSSID=mDatas.get(position).getWifiSSID();
        int level=mDatas.get(position).getLevel();
        boolean state =mDatas.get(position).getState();
        holder.ssid.setTextColor(0xffffffff);
        holder.ssid.setText(wifiSSID);
        // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
        // stay aligned.
        if (state){
            holder.select.setVisibility(View.VISIBLE);
        }
        else {
            holder.select.setVisibility(View.INVISIBLE);
        }
        // Levels 1 to 4 map to matching icons; any other value, such as 0 or 5, falls back to
        // icon_wifi1, the same as level 1.
        if (level == 4) {
            holder.strength.setImageResource(R.drawable.icon_wifi4);
        } else if (level == 3) {
            holder.strength.setImageResource(R.drawable.icon_wifi3);
        } else if (level == 2) {
            holder.strength.setImageResource(R.drawable.icon_wifi2);
        } else if (level == 1) {
            holder.strength.setImageResource(R.drawable.icon_wifi1);
        } else {
            holder.strength.setImageResource(R.drawable.icon_wifi1);
        }
        
        // The position is saved both as the row's tag and in the holder; onClick reports the
        // holder's copy from the latest bind.
        holder.itemView.setTag(position);
        holder.setPosition(position);
        
    }
    
    /**
     * Empties the caller's own list; no change is reported to the RecyclerView here.
     */
    public void clearData() {
        mDatas.clear();
    }
    
    public interface  OnItemClickLitener{
        void onItemClick(View view , int position );
    }
//     VH
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener ,View.OnLongClickListener,View.OnTouchListener{
        TextView ssid;
        ImageView select;
        ImageView strength;
        private int position;
    
        private OnItemClickLitener mListener;
    
        /**
         * This constructor attaches no click listener, so its rows report no clicks.
         */
        public MyViewHolder(View view) {
            super(view);
            
            
            ssid = (TextView) view.findViewById(R.id.wifi_ssid);
            ssid.setTextColor(0xffffffff);
            select = (ImageView) view.findViewById(R.id.select_img);
            strength = (ImageView) view.findViewById(R.id.wifi_img);
            
        }
        
        public MyViewHolder(View view,OnItemClickLitener listener) {
            super(view);
            
           
            ssid = (TextView) view.findViewById(R.id.wifi_ssid);
            ssid.setTextColor(0xffffffff);
            select = (ImageView) view.findViewById(R.id.select_img);
            strength = (ImageView) view.findViewById(R.id.wifi_img);
            mListener = listener;
    
            // In this constructor only the SSID text gets a listener; the long-click and touch
            // handlers are not registered here.
            ssid.setOnClickListener(this);
            
        }
        
        @Override
        public void onClick(View v) {
            // With no listener set, a click does nothing.
            if(mListener!=null) {
                mListener.onItemClick(v, position);
            }
        }
    
        @Override
        public boolean onLongClick(View v) {
            if(mListener!=null) {
                mListener.onItemClick(v, position);
                return true;
            }
            return false;
        }
    
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch event whenever a listener is present.
            if(mListener!=null) {
                mListener.onItemClick(v, position);
                return true;
            }
            return false;
        }
    
        public void setPosition(int posi) {
            position = posi;
            
        }
    }
    
}
