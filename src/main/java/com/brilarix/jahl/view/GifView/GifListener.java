/*
 * Notified when a GIF ends, with a mode constant, and told its frame count.
 */
package com.brilarix.jahl.view.GifView;

public interface GifListener {
	public static final int LOOP_ONLY = 1;
	public static final int FRAME_COUNT_ONLY = 2;
	public static final int LOOP_AND_FRAME_COUNT = 3;
	
	void gifEnd(int mode);
	
	void frameCount(int frameCount);
}
