/*
 * Lets the user position a picture under a fixed square on screen and saves the part of it inside
 * that square. onCreate decodes the file named by the "url" extra at a reduced sample size and
 * turns it upright by its recorded orientation, refusing pictures smaller than the output size.
 * showBitmap then scales and centres the picture, and center keeps it covering the square. The
 * touch listener moves the shared matrix, the turn buttons replace mBitmap and reset the matrix,
 * and CropAsyncTask reads both to cut the square from the bitmap, store the bytes through
 * FileDbManager and return the stored id.
 */
package com.brilarix.jahl.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.CropView;
import com.umeng.analytics.MobclickAgent;

/**
 * 裁剪图片类
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CropPictureActivity extends BaseActivity{
	private final static String TAG = CropPictureActivity.class.getSimpleName();
	private View mCancel;
	private View mTurnLeft;
	private View mTurnRight;
	private View mCrop;
	private View mCropTool;
	private ImageView mCropImage;
	private Bitmap mBitmap;
	private String mUrl;

	// these matrices will be used to move the image
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken on ACTION_DOWN; each ACTION_MOVE restarts from it and applies the
	 * whole offset since the touch began, so moves never add up twice.
	 */
	private Matrix savedMatrix = new Matrix();

	// we can be in one of these 2 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	/**
	 * DRAG holds only between ACTION_DOWN and the next up event; moves outside it leave the matrix
	 * alone.
	 */
	private int mode = NONE;

	// remember the start point of a drag
	private PointF start = new PointF();

	private static final int CROP_WIDTH = 300;
	/**
	 * mOutputWidth is the smallest side a picture may have, the smaller of the crop square and
	 * CROP_WIDTH; on a 720×1280 display these come to 300 and a 720-pixel square.
	 */
	private float mOutputWidth = CROP_WIDTH, cropWindowSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_crop_picture);
		mCropImage = (CropView)(findViewById(R.id.crop_picture));
		mCropTool = findViewById(R.id.tool);
		mCancel = findViewById(R.id.cancel);
		mTurnLeft = findViewById(R.id.turn_left);
		mTurnRight = findViewById(R.id.turn_right);
		mCrop = findViewById(R.id.crop);
		cropWindowSize = Math.min(Utils.getDisplayWidth(),
				Utils.getDisplayHeight());
		mOutputWidth = Math.min(cropWindowSize, CROP_WIDTH);
		
		Intent intent = getIntent();
		
		if(intent.hasExtra("url")){
			mUrl = intent.getExtras().getString("url");
			int degree = ImageUtils.getPictureOrientation(mUrl);
			try{
			    BitmapFactory.Options opts = new BitmapFactory.Options();
			    // 只解析边框，不加载整个图
		        opts.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(mUrl, opts);
		        
		        opts.inJustDecodeBounds = false;
		        // Width and height as they will appear upright: a 90 or 270 degree orientation
		        // swaps them, so a 4000×3000 sideways photo is checked as 3000×4000.
		        int w = opts.outWidth, h = opts.outHeight;
		        if(degree == 90 || degree == 270){
		        	w = opts.outHeight;
		        	h = opts.outWidth;
		        }
		        
			    // Too small on either side: a modal dialog finishes with RESULT_CANCELED once
			    // acknowledged, and nothing is decoded.
			    if(w < mOutputWidth || h < mOutputWidth){
			    	AlertDialog.Builder  builder = new AlertDialog.Builder(CropPictureActivity.this);
					builder.setTitle("提示");
					builder.setIcon(R.drawable.icon_small);
					builder.setMessage("图片太小，无法剪切.");
					builder.setCancelable(false);
					builder.setPositiveButton("知道了", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							CropPictureActivity.this.setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					});
					builder.create().show();
		        }
		        else{
		        	float   ww, hh, bd;
		        	int be;
			        ww =(float)w/(float) Utils.getDisplayWidth();
			        hh =(float)h/ (float)Utils.getDisplayHeight();
			        // The sample size comes from the smaller of the two picture-to-screen ratios;
			        // e.g. 3000×4000 on 720×1280 gives 4.17 and 3.13, so bd is 3.13. Ratios up to
			        // 1 decode at full size, and larger ones go through Utils.round with the int
			        // cast dropping any fraction.
			        bd = Math.min(ww,hh);

			        if (bd <= 1.0f)
			        	be = 1;
			        else{
			        	be = (int) Utils.round(bd, 1);
			        }
			            
			        opts.inSampleSize = be;
			        
			        mBitmap = BitmapFactory.decodeFile(mUrl, opts);
					// Rotating right after decoding means the size checks in showBitmap, center
					// and the crop all see the upright picture.
					if (degree != 0) {
						mBitmap = ImageUtils.rotate(mBitmap, degree);
					}
					showBitmap();
					center();
		        }
			}
			catch(Exception e){
				// A picture that cannot be decoded or rotated leaves mBitmap null, which the touch
				// and turn handlers use: the activity ends with RESULT_CANCELED instead.
				Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		}
		
		mCropImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // handle touch events here

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN records the matrix and finger position; MOVE resets to that snapshot
                    // and translates by the total finger offset.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting any finger ends the drag.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                }
                // display the transformation on screen
                view.setImageMatrix(matrix);
                // Clamps the matrix after every event so a drag cannot leave part of the crop
                // square uncovered.
                center();
                return true; // indicate event was handled
            }

        });
		
		mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });
		
		mTurnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Turning replaces mBitmap with a rotated copy, and showBitmap rebuilds the matrix
        		// from scratch, so any drag position is lost.
        		mBitmap = ImageUtils.rotate(mBitmap, -90);
        		showBitmap();
            }
        });
		
		mTurnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		mBitmap = ImageUtils.rotate(mBitmap, 90);
        		showBitmap();
            }
        });
		
		mCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 // Cropping runs off the UI thread and reads the matrix and mBitmap as they stand
            	 // when it runs.
            	 new CropAsyncTask().execute();
            }
        });

	}

	public void cutOutCancel(View v) {
		finish();
	}

	public void cutOutSure(View v) {
		new CropAsyncTask().execute();
	}
	
	private void showBitmap(){
    	mCropImage.setImageBitmap(mBitmap);
    	float   maxScaleR;
    	// The scale makes the shorter side fill the crop square but never shrinks the picture: a
    	// 600×900 picture with a 720 square gets 1.2, while a 1000×1500 one stays at 1.
    	maxScaleR = cropWindowSize/ Math.min(mBitmap.getWidth(),mBitmap.getHeight());
    	
    	if( maxScaleR < 1f){
    		maxScaleR = 1f;
    	}
    	
    	// setTranslate replaces the whole matrix, dropping earlier drags and scales; the scale
    	// then pivots on the screen centre so the picture stays centred.
    	matrix.setTranslate(Utils.getDisplayWidth()/2 - mBitmap.getWidth() / 2, Utils.getDisplayHeight()/2 - mBitmap.getHeight() / 2); // 将图片中心移到屏幕中心
    	matrix.postScale(maxScaleR, maxScaleR, Utils.getDisplayWidth()/2, Utils.getDisplayHeight()/2);

    	
    	mCropImage.setImageMatrix(matrix);
	}

	protected void CheckScale() {
	}

	protected void center() {
		center(true, true);
	}

	// 平移图片，使其始终覆盖屏幕中间的正方形剪切区域
	private void center(boolean horizontal, boolean vertical) {
		Matrix m = new Matrix();
		m.set(matrix);
		float[] p = new float[9];
		matrix.getValues(p);
		// p[0] is the x scale and serves for both axes because showBitmap scales uniformly; p[2]
		// and p[5] are the picture's left and top on screen.
		float x = p[2], y = p[5];
		float deltaX = 0, deltaY = 0;

		int width= Utils.getDisplayWidth(), height = Utils.getDisplayHeight();
		// The crop square spans the full screen width and is centred vertically: on 720×1280 it
		// runs from y 280 to 1000.
		int crop = (height-width)/2;
		Point leftTop = new Point(0, crop), rightBottom = new Point(width, crop+width);
			
			// Each axis first closes a gap at the start edge, then at the far edge, and if both
			// gaps exist the far-edge shift wins; e.g. a 720×1080 picture with its top at 300 gets
			// deltaY −20, so its top meets 280.
			if(x > 0){
				deltaX = 0 - x;
			}
			if((mBitmap.getWidth()*p[0]+x) < rightBottom.x){
				deltaX = rightBottom.x-(mBitmap.getWidth()*p[0]+x);
			}
			
			if(y > leftTop.y){
				deltaY = leftTop.y-y;
			}
			if((mBitmap.getHeight()*p[0]+y) < rightBottom.y){
				deltaY = rightBottom.y-(mBitmap.getHeight()*p[0]+y);
			}

			matrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy() ");
		// Frees the decoded picture's pixels once the activity ends.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			System.gc();
		}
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
	
	/**
	 * Maps the crop square back into bitmap pixels, cuts it out and saves it; a result of 0 or
	 * less means nothing was saved.
	 */
	class CropAsyncTask extends AsyncTask<Void, Void, Long>{
		private ProgressDialog  mDialog;
		
		@Override
        protected Long doInBackground(Void... v) {
			int screenWidth= Utils.getDisplayWidth(), screenHeight = Utils.getDisplayHeight();
			Point cropLeftTop = new Point(0, (screenHeight-screenWidth)/2);
			Matrix m = new Matrix();
			m.set(matrix);
			float[] p = new float[9];
			matrix.getValues(p);
			
			float scale = p[0];
			// Inverts the translate and scale: with scale 1.2 and the picture at (−60, 220) on a
			// 720×1280 screen, x = 60/1.2 = 50, y = (280−220)/1.2 = 50 and width = 720/1.2 = 600
			// bitmap pixels.
			float x = (cropLeftTop.x-p[2])/scale, y = (cropLeftTop.y-p[5])/scale;//相对于原图的坐标
			float width = cropWindowSize/scale;
			Log.d(TAG, "x:"+x+",y:"+y+",width:"+width);
			
			long fileIdInDb = 0;
			// A negative x or y means the picture does not reach the square's left or top edge;
			// the task then returns 0 and the user is asked to move the picture.
			if(x >= 0 && y >= 0  && !mBitmap.isRecycled()){
				// Coordinates are truncated to ints, and the intermediate crop is recycled once
				// compressed because only the bytes are kept.
				Bitmap raw = Bitmap.createBitmap(mBitmap, (int)x, (int)y, (int)width, (int)width, null, false);
				byte[] bytes = ImageUtils.compressBitmap2Bytes(raw);
				if(!raw.isRecycled()){
					raw.recycle();
				}
				Log.d(TAG, "bytes size:"+bytes.length);
				// The id of the stored entry becomes the task's result, and the source path is
				// saved along with the bytes.
				fileIdInDb = FileDbManager.getInstance(CropPictureActivity.this).saveFile(bytes, mUrl);
			}
			
			return fileIdInDb;
        }
		
		@Override
		protected void onPostExecute(Long fileIdInDb) {
			mDialog.dismiss();
			// On failure the activity stays open so the user can reposition and retry; on success
			// it returns the id and source path with RESULT_OK.
			if (fileIdInDb <=  0) {
				Toast.makeText(CropPictureActivity.this, "剪切失败，请移动图片重试一次", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent = intent.putExtra("fileIdInDb", fileIdInDb).putExtra("mUrl", mUrl);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The progress dialog is indeterminate and cancelable, and onPostExecute dismisses it.
			mDialog = ProgressDialog.show(CropPictureActivity.this,
					null, "正在剪切图片", true, true);
		}
	}
}
