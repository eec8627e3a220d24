/*
 * Toggles voice recording on successive clicks of a view. The first click starts an AudioRecorder
 * on a timestamp-named file plus a polling thread; a later click, the time limit or stop()
 * finishes it. The thread sleeps in 200 ms steps, adding to recodeTime and reading amplitude, and
 * posts messages to a Handler bound to the thread that built this object, where progress and
 * completion run. RECODE_STATE, shared by both threads, is the switch: the thread loops while it
 * equals RECORD_ING, and complete resets it to 0.
 */
package com.brilarix.jahl.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.AudioRecorder;

import java.io.File;
import java.io.IOException;

public class MyVoiceRecorder implements View.OnClickListener{

	private static final String TAG = MyVoiceRecorder.class.getSimpleName();
	
	private Context mContext;
	private MyVoiceRecorderListener mCallback;
	
	/**
	 * A limit of 0 turns off the time cap in the polling loop.
	 */
	private int maxSeconds = 30;
	private int minSeconds = 1;
	private AudioRecorder mAudioRecorder;

	/**
	 * 0 means idle, RECORD_ING means a recording is running.
	 */
	private int RECODE_STATE = 0;// 录音的状态
	private int RECORD_ING = 1;// 正在录音
	
	// 文件名
	private long mRecName_byTime;
	// 录音时间
	private float recodeTime = 0.0f;
	// 录音的音量值
	private double voiceValue = 0.0;
	
	/**
	 * Current polling thread; a thread that no longer matches this field leaves its loop.
	 */
	private Thread mRecThread;
	
	public MyVoiceRecorder(Context context, MyVoiceRecorderListener touchListenerCallback) {
		mContext = context;
		mCallback = touchListenerCallback;
	}
	
	private void showWarnToast() {
		Toast toast = new Toast(mContext);
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(20, 20, 20, 20);
		// 定义一个ImageView
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(R.drawable.brilarix_voice_short);

		// 定义一个TextView
		TextView mTv = new TextView(mContext);
		mTv.setText("时间太短   录音失败");
		mTv.setTextSize(14);
		mTv.setTextColor(Color.WHITE);

		linearLayout.addView(imageView);
		linearLayout.addView(mTv);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundResource(R.drawable.brilarix_record_bg);
		toast.setView(linearLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}	
	
	private void startRecordThread() {
		mRecThread = new Thread(ImgThread);
		mRecThread.start();
	}
	
	private Runnable ImgThread = new Runnable() {
		@Override
		public void run() {
			// Reset at each start so the one-second minimum and the limit are measured per
			// recording.
			recodeTime = 0.0f;
			while (RECODE_STATE == RECORD_ING && mRecThread == Thread.currentThread()) {
				if ( recodeTime >= maxSeconds && maxSeconds != 0) {
					// Time limit reached: ask the UI thread to finish the recording
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						// Time advances by a fixed 0.2 per sleep, so five sleeps bring it to
						// roughly 1.0, the minimum length.
						recodeTime += 0.2;
						// Checked again after the sleep because a click may have completed the
						// recording meanwhile.
						if (RECODE_STATE == RECORD_ING) {
							voiceValue = mAudioRecorder.getAmplitude();
							imgHandle.sendEmptyMessage(1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.d(TAG, "ImgThread stop.");
		}

		Handler imgHandle = new Handler() {
			int silentInterval = 0;
			
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case 0:
					// Once the limit is hit the worker keeps posting until the state flips, so
					// only the first of these messages finishes the recording.
					if (RECODE_STATE == RECORD_ING) {
						complete();
					}
					break;
				case 1:
					if(mCallback!=null){
						mCallback.onProgress(recodeTime);
					}
					break;
				default:
					break;
				}
			}
		};
	};	
	
	private File getAmrFile(){
		// Rebuilt from the timestamp chosen at start; it has to match where AudioRecorder writes
		// for the path passed to onComplete to be right.
		return new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "ChatVoice/" + mRecName_byTime + ".amr");
	}
	
	@Override
	public void onClick(View v) {
		
		if(RECODE_STATE == 0){
			
			mRecName_byTime = System.currentTimeMillis();
			mAudioRecorder = new AudioRecorder("ChatVoice/" + mRecName_byTime);
			// Set before the recorder and thread start so the thread enters its loop; an
			// IOException puts the state back to idle.
			RECODE_STATE = RECORD_ING;
			try {
				mAudioRecorder.start();
				startRecordThread();
				mCallback.onStart();
			} catch (IOException e) {
				e.printStackTrace();
				RECODE_STATE = 0;
			}	
		}else if (RECODE_STATE == RECORD_ING && recodeTime >= 1.0f) {
			complete();
		}
	}
	
	private void complete(){
		
		Log.d(TAG, "complete");
		// Reset first so the polling thread leaves its loop.
		RECODE_STATE = 0;
		
		try {
			mAudioRecorder.stop();
			voiceValue = 0.0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Seconds are truncated, e.g. 2.8 reports 2. Since clicks and the time limit both need at
		// least one second, the toast can only follow a stop() call.
		if (recodeTime < 1.0f) {
			showWarnToast();
		} else {
			
			mCallback.onComplete(getAmrFile().getAbsolutePath(),(int)recodeTime);
		}
	}
	
	public void stop(){
		
		// Does nothing when no recording is running.
		if (RECODE_STATE == RECORD_ING) {
			complete();
		}		
	}

}
