/*
 * Adds two drawing extras to ViewPager: with fade on, the pages either side of the scroll point
 * get alphas from the scroll fraction, and with outline on, a 2-pixel rectangle is drawn round
 * every child on top of the pages. Pages are found through objects the adapter registers by
 * position, matched to children with the adapter's isViewFromObject.
 */
package com.brilarix.jahl.view;

import java.util.HashMap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.brilarix.jahl.R;

/**
 * ViewPager with page transition effects. The adapter registers each page with setObjectForPosition
 * so the effect can find the pages beside the scroll position. Attributes (R.styleable.JazzyViewPager):
 * style (index into TransitionEffect), fadeJazzEnabled (pages fade as they slide), outlineEnabled and
 * outlineColor (a line around each page).
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard
	}

	private TransitionEffect mEffect = TransitionEffect.Standard;
	private boolean mFadeEnabled;
	private boolean mOutlineEnabled;
	private final Paint mOutlinePaint = new Paint();
	/**
	 * Position to page object, filled by setObjectForPosition; entries are only replaced here,
	 * never removed.
	 */
	private final HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		this(context, null);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.JazzyViewPager);
		// The style value is used as an index into TransitionEffect, so it must be 0, its only
		// constant.
		mEffect = TransitionEffect.values()[ta.getInt(R.styleable.JazzyViewPager_style, 0)];
		mFadeEnabled = ta.getBoolean(R.styleable.JazzyViewPager_fadeJazzEnabled, false);
		mOutlineEnabled = ta.getBoolean(R.styleable.JazzyViewPager_outlineEnabled, false);
		mOutlinePaint.setColor(ta.getColor(R.styleable.JazzyViewPager_outlineColor, 0xFFFFFFFF));
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(2);
		ta.recycle();
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(Integer.valueOf(position), obj);
	}

	private View findViewFromObject(int position) {
		// Null when nothing was registered for the position or no attached child matches its
		// object.
		Object o = mObjs.get(Integer.valueOf(position));
		for (int i = 0; o != null && i < getChildCount(); i++) {
			if (getAdapter().isViewFromObject(getChildAt(i), o)) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		// The two alphas always sum to 1: at offset 0.25 the left page is 0.75 opaque and the
		// right one 0.25.
		if (mFadeEnabled) {
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (left != null) {
				left.setAlpha(1 - offset);
			}
			if (right != null) {
				right.setAlpha(offset);
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after super.dispatchDraw so the outlines lie on top of the pages.
		if (mOutlineEnabled) {
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				canvas.drawRect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), mOutlinePaint);
			}
		}
	}
}
