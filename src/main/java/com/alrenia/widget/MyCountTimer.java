/*
 * A countdown timer that shows a 3-2-1 countdown on an ImageView. On each tick the button is
 * disabled and shown with the next digit image, then an animation shrinks and fades it. When the
 * timer finishes, the button is reset to its idle image, enabled, hidden, and a "time_finish"
 * (photo) or "time_finish_video" broadcast is sent.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.fh.util.Dbug;
import com.alrenia.rxdrone.R;
import com.task.VideoCapture;

/**
 * 
 * 手势拍照计时
 */
public class MyCountTimer extends CountDownTimer{
	private ImageView btn;
    private String endStrRid;
    private Context context;
    private boolean isphoto;
    private VideoCapture videoCapture;
    /**
     * With the 1000 ms interval in the short constructor, this gives a 3, 2, 1 sequence.
     */
    public static final int TIME_COUNT = 3000;//总时间
    private int downCount = 3;
    
    public MyCountTimer(Context context,long millisInFuture, long countDownInterval,
                       ImageView btn, String endStrRid,boolean isphoto) {
        super(millisInFuture, countDownInterval);
        this.btn = btn;
        this.endStrRid = endStrRid;
        this.context = context;
        this.isphoto = isphoto;
    }

    /**
     * Context stays null and isphoto false here, so onFinish updates the button but sends no
     * broadcast.
     */
    public MyCountTimer(ImageView btn, String endStrRid) {
        super(TIME_COUNT, 1000);
        this.btn = btn;
        this.endStrRid = endStrRid;
    }

    @Override
    public void onFinish() {
    	downCount = 3;
    	if(btn==null){
    		return;
    	}
         //还原btn状态和显示内容
         btn.setBackgroundResource(R.mipmap.com_time4);
         btn.setEnabled(true);
         btn.setVisibility(View.INVISIBLE);
         Intent time_finish = new Intent();
         if(isphoto){//拍照倒计时
        	 time_finish.setAction("time_finish");
         }else{//录像倒计时
        	 time_finish.setAction("time_finish_video");
        	 Dbug.d("###gesture_takevideo###", "###gesture_takevideo###" + "time_finish_video");
         }
         // Only the full constructor supplies a context, so only that form of the timer
         // broadcasts.
         if(context != null){
        	 context.sendBroadcast(time_finish);
         }
    }

    @Override
    public void onTick(long millisUntilFinished) {
    	if(btn==null){
    		return;
    	}
         //设置不能点击
         btn.setEnabled(false);
         btn.setVisibility(View.VISIBLE);
         // downCount is reset in onFinish, so each completed run shows 3, 2, 1 again.
         if(downCount==3){
        	 btn.setBackgroundResource(R.mipmap.com_time3);
         }else if(downCount==2){
        	 btn.setBackgroundResource(R.mipmap.com_time2);
         }else if(downCount==1){
        	 btn.setBackgroundResource(R.mipmap.com_time1);
         }else{
        	 btn.setBackgroundResource(R.mipmap.com_time4);
         }
         AlphaAnimation alpha = new AlphaAnimation(1, 0);
         // 900 ms is just under the 1000 ms tick interval, so each digit's animation ends before
         // the next tick starts a new one.
         alpha.setDuration(900);
         //float fromX, float toX, float fromY, float toY, float pivotX, float pivotY
         ScaleAnimation scaleAnimation = new ScaleAnimation(3.5f, 0.5f, 
        		 										3.5f, 0.5f, 
        		 										btn.getWidth()/2f, btn.getHeight()/2f);
         scaleAnimation.setDuration(900);
         AnimationSet animationSet = new AnimationSet(false);
         animationSet.addAnimation(alpha);
         animationSet.addAnimation(scaleAnimation);
         btn.startAnimation(animationSet);
         downCount--;
    }
    public void setVideoC(VideoCapture videoCapture){
    	this.videoCapture = videoCapture;
    }
}
