/*
 * Callback for GIF decoding: parseReturn gets a RETURN_ status code, and loopEnd marks a finished
 * loop.
 */
package com.brilarix.jahl.view.GifView;

public interface GifAction {
	
	int RETURN_FIRST = 1;
	int RETURN_FINISH = 2;
	int RETURN_CACHE_FINISH = 3;
	int RETURN_ERROR = 4;
	
	/**
	 * 解析状态回调方法
	 * 
	 * @param parseStatus
	 */
	void parseReturn(int parseStatus);
	
	/**
	 * GIF循环结束时回调方法
	 */
	void loopEnd();
}
