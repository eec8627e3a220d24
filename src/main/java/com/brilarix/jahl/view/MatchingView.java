/*
 * Keeps one floating icon image as a window overlay for the whole process. getCreatView builds the
 * single instance on its first call and inflates the icon from a layout. setLocation gives the
 * screen offsets and setImageResourceId the picture. drawnOnScreen adds the icon to the
 * WindowManager on its first call and moves it on later calls, and detach removes it. setLocation
 * must come before drawnOnScreen, which reads the stored array.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brilarix.jahl.R;

public class  MatchingView {

	private static final String Tag = "MatchingView";

	/**窗口管理*/
	private WindowManager mWm;

	/**填充视图*/
	private LayoutInflater mInflater;

	/**提示气泡布局*/
	private ImageView mImageView;

	private  static MatchingView  mCreatView;

	private Context mContext;
	/**否悬浮显示的标识*/
	private boolean isShown = false;

	private int mIconWidth;
	private int mIconHeight;

	/** 显示位置 x,y */
	private int[] location;

	private WindowManager.LayoutParams layoutParams;

	private MatchingView(Context context) {
		super();
		this.mContext = context;

		// 获取WindowManager服务
		mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		// 获得实例
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutParams = new WindowManager.LayoutParams();

		mImageView = (ImageView) createNewView();

		isShown = false;

	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored and the same instance is
	 * returned.
	 */
	public synchronized static MatchingView getCreatView(Context context) {

		Log.d(Tag, "getCreatView");

		if (mCreatView == null) {
			mCreatView = new MatchingView(context);
		}

		return mCreatView;
	}

	public void setLocation(int[] location) {

		Log.d(Tag, "setLocation");

		this.location = location;
	}

	/***
	 * 创建浮动视图
	 */
	private View createNewView() {

		Log.d(Tag, "createNewView");

		 ImageView icon = (ImageView) mInflater.inflate(
				 R.layout.brilarix_match_favorite_icon, null);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// 设置虚拟按钮的宽高
		icon.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs after each layout pass of the icon, so these fields hold the size
						// from the last pass.
						mIconWidth = icon.getMeasuredWidth();
						mIconHeight = icon.getMeasuredHeight();
					}
				});

		return icon;
	}

	public void setImageResourceId( int rscId) {
		Log.d(Tag, "setImageResourceId");

		mImageView.setImageResource(rscId);
	}


	public void drawnOnScreen() {

		Log.d(Tag, "drawnOnScreen");

		WindowManager.LayoutParams layoutParams = this.layoutParams;

		// Top-left gravity makes x and y pixel offsets from the top-left of the screen.
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		layoutParams.x = location[0];
		layoutParams.y = location[1];

		// A fixed 150 by 150 pixel window, whatever the icon's own size.
		layoutParams.width = 150;
		layoutParams.height = 150;
		layoutParams.alpha = 1;

		// isShown stops a second addView of a view the WindowManager already holds; later calls
		// reposition it with the same LayoutParams object.
		if (!isShown) {

			Log.d(Tag, "addView");

			mWm.addView(mImageView, layoutParams);
			isShown = true;
		}else {

			Log.d(Tag, "updateViewLayout");

			//update the current view
			mWm.updateViewLayout(mImageView, layoutParams);

		}

	}

	public void detach(){

		Log.d(Tag, "detach");

		if(isShown){

			Log.d(Tag, "removeViewImmediate");

			// Removes the view synchronously, and resetting isShown lets the next drawnOnScreen
			// add it again.
			mWm.removeViewImmediate(mImageView);
			isShown = false;
		}

	}

}
