/*
 * Adds pinch zoom to a Gallery once enableZoom has created a ScaleGestureDetector; before that
 * every touch goes to Gallery unchanged. One scale value is applied to the selected child view, a
 * gesture with a second finger is kept from the Gallery, and while zoomed, one-finger moves pan
 * that view.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

/**
 * Picture Gallery. After enableZoom(), two fingers zoom the selected picture (1x to 3x); while it is
 * zoomed, one finger moves it instead of flinging to the next picture.
 */
public class PictuerGallery extends Gallery {

	private static final float MAX_SCALE = 3f;

	private ScaleGestureDetector mScaleDetector;
	private float mScale = 1f;
	private boolean mScaling;
	private float mLastX, mLastY;

	public PictuerGallery(Context context) {
		super(context);
	}

	public PictuerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableZoom() {
		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Each step multiplies the scale and clamps it: 2.5 times 1.5 gives 3.75,
						// stored as 3; back at 1 the pan is cleared so the picture sits centred
						// again.
						mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
						View v = getSelectedView();
						if (v != null) {
							v.setScaleX(mScale);
							v.setScaleY(mScale);
							if (mScale == 1f) {
								v.setTranslationX(0);
								v.setTranslationY(0);
							}
						}
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScaleDetector == null) {
			return super.onTouchEvent(event);
		}
		// The detector sees every event, including those later passed to the gallery.
		mScaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mScaling = false;
			mLastX = event.getX();
			mLastY = event.getY();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			mScaling = true;
		}
		if (mScaling) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// the gallery saw the first finger go down: let it settle back on the selected picture
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		// Consuming every event while zoomed keeps the gallery from flinging to another picture;
		// the last point is updated on each event so the next move adds only its own delta.
		if (mScale > 1f) {
			View v = getSelectedView();
			if (action == MotionEvent.ACTION_MOVE && v != null) {
				v.setTranslationX(v.getTranslationX() + event.getX() - mLastX);
				v.setTranslationY(v.getTranslationY() + event.getY() - mLastY);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
