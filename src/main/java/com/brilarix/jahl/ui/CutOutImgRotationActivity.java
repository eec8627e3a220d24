/*
 * Shows a picture already stored through FileDbManager, lets the user turn it in 90-degree steps
 * and stores the turned picture as a new entry. onCreate reads the "fileIdInDb" extra, and only
 * when it is present are the views found and the bytes loaded and decoded into photo. The turn
 * handlers replace photo and highlight the pressed arrow. cutOutUpload encodes photo, saves it and
 * returns the new id with RESULT_OK, while the back paths return RESULT_CANCELED.
 */
package com.brilarix.jahl.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilarix.jahl.R;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class CutOutImgRotationActivity extends BaseActivity{
	private final static String TAG = CutOutImgRotationActivity.class.getSimpleName();
	private ImageView cutOutImgR, imgLeft, imgRight;
	private float cropWindowSize;
	private Bitmap photo;
	private byte[] bytes = null;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_cutoutimg_rotation);
		getIntentValue();
		// Square side used by showBitmap, which only runs after a turn, so it is set before it is
		// needed.
		cropWindowSize = Math.min(Utils.getDisplayWidth(), Utils.getDisplayHeight());
	}
	private void getIntentValue() {
		// Without the extra, the views are never looked up and photo stays null, so uploading does
		// nothing.
		if(getIntent().hasExtra("fileIdInDb")){
			initView();
		}
	}
	private void getRevisePic() {
		long fileIdInDb = getIntent().getLongExtra("fileIdInDb", 0l);
		// 0 is the default when the extra is missing and counts as no file; a failed load is only
		// logged, leaving photo null.
		if(fileIdInDb != 0){
			try {
				bytes = FileDbManager.getInstance(CutOutImgRotationActivity.this).getFile(fileIdInDb);
				if(bytes != null){
					photo = ImageUtils.Bytes2Bitmap(bytes);
					cutOutImgR.setImageBitmap(photo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void initView() {
		cutOutImgR = (ImageView) findViewById(R.id.cutOutImgR);
		imgLeft = (ImageView) findViewById(R.id.imgLeft);
		imgRight = (ImageView) findViewById(R.id.imgRight);
		setListener();
	}
	private void setListener() {
		getRevisePic();
	}
	public void cutOutBack(View v){
		setResult(RESULT_CANCELED, null);//只回传取消
		finish();
	}
	public void cutOutLeft(View v){
		startRotation(-90);
		// Highlights the arrow that was pressed last and resets the other one.
		imgLeft.setImageResource(R.drawable.left_light);
		imgRight.setImageResource(R.drawable.right);
	}
	public void cutOutRight(View v){
		startRotation(90);
		imgLeft.setImageResource(R.drawable.left);
		imgRight.setImageResource(R.drawable.right_light);
	}
	public void cutOutUpload(View v){
		if (photo != null) {
			byte[] b = ImageUtils.Bitmap2Bytes(photo);
			// The turned picture is re-encoded and stored as a new entry named "tmp", so the
			// caller gets that new id rather than the one it passed in; with no photo the tap is
			// ignored.
			long fileIdInDb = FileDbManager.getInstance(this).saveFile(b, "tmp");
			Intent intent = new Intent();
			intent.putExtra("fileIdInDb", fileIdInDb);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	private void startRotation(int degree) {
		photo = ImageUtils.rotate(photo, degree);
		showBitmap();
	}
	
	private void showBitmap(){
    	if(photo != null){
    		cutOutImgR.setImageBitmap(photo);
    		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) cutOutImgR.getLayoutParams();
    		// The view is sized to the square only once the picture has been turned.
    		param.width = (int) cropWindowSize;
    		param.height = (int) cropWindowSize;
    		cutOutImgR.setLayoutParams(param);
    	}
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * 捕捉返回键：回传取消并关闭页面
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		//捕捉返回键按钮
	    if (keyCode == KeyEvent.KEYCODE_BACK ){
	    	// Back finishes with RESULT_CANCELED and a slide transition, then still passes the key
	    	// on to the default handling.
	    	setResult(RESULT_CANCELED, null);//只回传取消
	    	CutOutImgRotationActivity.this.finish(); 
	    	CutOutImgRotationActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
	    } 
	    return super.onKeyDown(keyCode, event);
	 }
	
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        MobclickAgent.onPause(this);
    }
}
