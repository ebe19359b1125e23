/*
 * Declares the controls a GL media renderer exposes. These cover the source, destination and
 * render sizes, the filter, mode and rotation settings, rotation and scale input, photo capture,
 * and recording through a callback that can also record audio.
 */
package com.alrenia.widget.media;

public interface IMediaGles {
	public int getHeight();
	public int getWidth();
	public void setDstSize(int w ,int h);
	public void setFilterNumb(int numb);
	public void setMode(int mode); 
	public void setRecordState(boolean state);
	public void setRenderSizeType(int type);
	public void setRoSc(float rotx,float roty,float scale,float sensitive);
	public void setRotationMode(int mode); 
	public void setScreenMode(int mode); 
	public void setScreenRenderType(int type);
	public void setSize(int w,int h);
	public void setSizeChanged();
	public void setVideoSize(int w,int h);
	public void takePhoto(); 
	
	public void setRecordingCallback(RecordingCallback mRecordingCallback,
	                                 boolean enableAudioRecord);
}
