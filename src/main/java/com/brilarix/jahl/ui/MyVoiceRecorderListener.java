/*
 * Callbacks MyVoiceRecorder fires at start, on each progress tick, and on completion.
 */
package com.brilarix.jahl.ui;

public interface MyVoiceRecorderListener {
	
    public void onStart();
	
    public void onProgress(float recordTime);
	
    public void onComplete(String filePath, int seconds); 
}
