/*
 * Delivers recording output as an IntBuffer or a texture id, or an error string.
 */
package com.alrenia.widget.media;

import java.nio.IntBuffer;

public interface RecordingCallback {
	public void onBuffer(IntBuffer buffer);
	public void onError(String reson);
	public void onTextureID(int rid);
	
}
