/*
 * Declares the controls of an on-screen media controller: showing or hiding it with an optional
 * timeout, enabling it, and binding a player and anchor view.
 */
package com.alrenia.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
	public void hide(); 
	public boolean isShowing();
	public void setEnabled(boolean enabled);
	public void setMediaPlayer(MediaController.MediaPlayerControl player);
	public void setAnchorView(View view);
	public void show(); 
	public void show(int timeout);
	public void showOnce(View view);
}
