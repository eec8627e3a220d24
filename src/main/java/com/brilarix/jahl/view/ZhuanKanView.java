/*
 * Lays out up to three equal-width pages side by side, with a middle page and slim edges of a left
 * and a right page showing, and lets the user drag them horizontally. The drag offset is tracked
 * in move and clamped to 0..MAXMOVE. Drag beyond either end is stored as left or right excess,
 * which is scrolled back on release. Touches pass from onInterceptTouchEvent to onTouchEvent and
 * then to a GestureDetector. Its onFling starts a Scroller, and computeScroll applies that
 * animation frame by frame.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.Utils;

public class ZhuanKanView extends ViewGroup implements GestureDetector.OnGestureListener {

	private static final String TAG = ZhuanKanView.class.getSimpleName();
	// 无操作
	private static final int NONE = 0;
	// 拖动
	private static final int DRAG = 1;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	// 用于计算马上就要开始滚动的距离
	private int mTouchSlop;
	// 布局的Padding,转换成像素之后的
	private int mMiddleMargin = 0;
	private int mSidePadding = 0;
	// 中间布局的宽度
	private int mMidScreenWidth = 0;
	private Scroller mScroller;
	private GestureDetector mDetector;
	private Context mContext;
	// 当前的模式
	private int mode = NONE;
	// 当前拖动到的位置,和开始时的位置
	private float mLastMotionX, mStartPointX;
	// 是否是滚动
	private int mTouchState = TOUCH_STATE_REST;

	public ZhuanKanView(Context context) {
		super(context);
		mContext = context;
		mMiddleMargin = Utils.dipToPixels(mContext, 30);
		mSidePadding = Utils.dipToPixels(mContext, 15);

		// init the middle's screen width
		mMidScreenWidth = Utils.getDisplayWidth() - (mMiddleMargin) * 2;

		mScroller = new Scroller(context);
		mDetector = new GestureDetector(this);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();

		init();

	}

	public ZhuanKanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMiddleMargin = Utils.dipToPixels(mContext, 30);
		mSidePadding = Utils.dipToPixels(mContext, 15);
		mMidScreenWidth = Utils.getDisplayWidth() - (mMiddleMargin) * 2;
		mScroller = new Scroller(context);
		mDetector = new GestureDetector(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		init();
	}

	private void init() {
		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.brilarix_activity_zhuan_kan_view, null);
		// Leaves the group with one child, which getMiddleView returns while the count is one.
		addView(v);
	}

	/**
	 * 为左中右布局设置布局
	 * */
	public void setLeftView(View v) {
		// Keeps the count at three by dropping the old left view before inserting at index 0.
		if (getChildCount() >= 3) {
			removeViewAt(0);
		}
		addView(v, 0);
	}

	public void setRightView(View v) {
		if (getChildCount() >= 3) {
			removeViewAt(2);
		}
		// Appended: it follows the middle view alone, or takes index 2 after the removal above.
		addView(v);
	}

	public void setMiddleView(View v) {
		if (getChildCount() == 0) {
			addView(v);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.i(TAG, "onMeasure");
		// 设置整个的宽度和高度
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		// 下面的是设置子View的宽度和高度
		final int width = getChildMeasureSpec(widthMeasureSpec, 0,
				Math.min(mMidScreenWidth, w));
		final int height = getChildMeasureSpec(heightMeasureSpec, 0, h);
		int count = getChildCount();
		Log.i(TAG, "onMeasure " + count + "");
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "onLayout");
		// 位置的基准线
		int left, top, bottom, width;
		// 三个View
		View left_view = getLeftView();
		View middle_view = getMiddleView();
		View right_view = getRightView();
		if (left_view != null) {
			int height = left_view.getMeasuredHeight();
			width = left_view.getMeasuredWidth();
			// The left page ends mSidePadding into the group: with width 900 and padding 45 it
			// spans -855 to 45, so only 45 px shows.
			left = 0 + mSidePadding - width;
			top = 0;
			bottom = top + height;
			left_view.layout(left, top, left + width, bottom);
		}
		if (middle_view != null) {
			int height = middle_view.getMeasuredHeight();
			width = middle_view.getMeasuredWidth();
			left = mMiddleMargin;
			top = 0;
			bottom = top + height;
			middle_view.layout(left, top, left + width, bottom);
		}
		if (right_view != null) {
			int height = right_view.getMeasuredHeight();
			width = right_view.getMeasuredWidth();
			// Starts after the middle page plus a padding gap: margin 90, width 900 and padding 45
			// put it at 1035 to 1935, so 45 px shows on a 1080 px display.
			left = mMiddleMargin + width + mSidePadding;
			top = 0;
			bottom = top + height;
			right_view.layout(left, top, left + width, bottom);
		}
	}

	/**
	 * Children map by count: one child is the middle page; two are middle then right; three are
	 * left, middle, right.
	 */
	private View getRightView() {
		int count = getChildCount();
		if (count <= 1) {
			return null;
		} else if (count == 2) {
			return getChildAt(1);
		} else {
			return getChildAt(2);
		}
	}

	private View getMiddleView() {
		int count = getChildCount();
		if (count == 3) {
			return getChildAt(1);
		} else {
			if (count > 0 && count < 3) {
				return getChildAt(0);
			} else {
				return null;
			}
		}
	}

	private View getLeftView() {
		int count = getChildCount();
		if (count == 3) {
			return getChildAt(0);
		} else {
			return null;
		}
	}

	/**
	 * 这个函数是用来处理各种形式非用户手势起起作用的滑动
	 * **/
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// 设置mScroller的滚动偏移量
			scrollTo(mScroller.getCurrX(), 0);
			// Requests another frame, so computeScroll runs again until the Scroller finishes.
			postInvalidate();// 刷新
		}

	}

	/**
	 * Scroll offset from drags and flings; the drag code clamps it to 0..MAXMOVE.
	 */
	int move = 0;
	/**
	 * Upper bound in pixels for move; drag past it adds to right_excess_move instead.
	 */
	int MAXMOVE = 850;
	// 当移动到最右边
	int right_excess_move = 0;
	int left_excess_move = 0;

	int Fling_move = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mStartPointX = x;
			mode = DRAG;
			// A down during a running fling already counts as scrolling, so the group takes the
			// gesture from its children at once.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			boolean xMoved = xDiff > mTouchSlop;

			// Once the finger is farther than the touch slop from the down position, the gesture
			// is intercepted and later events go to onTouchEvent.
			if (xMoved) {
				// Scroll if the user moved far enough along the X axis
				mTouchState = TOUCH_STATE_SCROLLING;
			}

			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	/**
	 * 当手指接触到屏幕的时候
	 * **/
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running fling and resynchronises move with the position where it stopped.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				move = mScroller.getCurrX();
			}
			mLastMotionX = x;
			mStartPointX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1) {
				// Positive when the finger moves left, which raises the scroll offset. The last x
				// is updated on every event, so deltaX covers one event only.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				Log.d("move", "" + move);
				if (deltaX < 0) {
					if (right_excess_move == 0) { // 未越过最右边

						if (move > 0) {
							// Clamps at 0: with move 10 and deltaX -25, move_this is -10, move
							// ends at 0, and the rest of this event's drag is dropped.
							int move_this = Math.max(-move, deltaX);
							move = move + move_this;
							scrollBy(move_this, 0);
						} else if (move == 0) {
							Log.d("left_excess_move", "" + left_excess_move);
							// At the left end the drag goes into left_excess_move, which grows
							// because deltaX is negative, and the view still scrolls past the
							// edge.
							left_excess_move = left_excess_move - deltaX;
							scrollBy(deltaX, 0);
						}
					} else if (right_excess_move > 0) { // 到达了最右边

						if (right_excess_move >= -deltaX) {
							right_excess_move = right_excess_move + deltaX;
							scrollBy(deltaX, 0);
						} else {
							// When the drag is larger than the excess, only the excess is scrolled
							// back, and the remainder of the drag is dropped.
							scrollBy(-right_excess_move, 0);// 将前面倾斜复位
							right_excess_move = 0;
						}
					}
				} else if (deltaX > 0) {
					if (left_excess_move == 0) { // 未越过最左边
						if (MAXMOVE - move > 0) {
							// Clamps at MAXMOVE: with move 840 and deltaX 25, move_this is 10 and
							// move becomes 850.
							int move_this = Math.min(MAXMOVE - move, deltaX);
							move = move + move_this;
							scrollBy(move_this, 0);
						} else if (MAXMOVE - move == 0) {
							// The limit is checked before adding, so the excess can pass 100 by
							// one event: 95 plus a deltaX of 30 gives 125, after which further
							// drag is ignored.
							if (right_excess_move <= 100) {
								right_excess_move = right_excess_move + deltaX;
								scrollBy(deltaX,
										0);
							}
						}
					} else if (left_excess_move > 0) { // 到达了最左边
						if (left_excess_move >= deltaX) {
							left_excess_move = left_excess_move - deltaX;
							scrollBy(deltaX, 0);
						} else {
							scrollBy(left_excess_move, 0);// 将前面倾斜复位
							left_excess_move = 0;
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (right_excess_move == 0 && left_excess_move == 0
					&& move <= Utils.getDisplayWidth() / 3) {
				// With no excess and move at most a third of the display width, the release
				// scrolls by the finger's net travel since the down. This undoes that gesture's
				// drag when it was not clamped: down at 500 and up at 300 scroll by -200.
				scrollBy((int) (x - mStartPointX), 0);
				move = move + (int) (x - mStartPointX);
				invalidate();
			} else {
				if (right_excess_move > 0) {
					scrollBy(-right_excess_move, 0);
					invalidate();
					right_excess_move = 0;
				}
				if (left_excess_move > 0) {
					scrollBy(left_excess_move, 0);
					invalidate();
					left_excess_move = 0;
				}
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// After the release above has settled move, so a fling starts from there.
		mDetector.onTouchEvent(ev);
		return true;
	}

	private void scroll(float x) {
		Log.d(TAG, "scroll " + x);
		View childView = null;
		if ((childView = getLeftView()) != null) {
			childView.scrollBy((int) x, 0);
		}
		if ((childView = getMiddleView()) != null) {
			childView.scrollBy((int) x, 0);
		}
		if ((childView = getRightView()) != null) {
			childView.scrollBy((int) x, 0);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (right_excess_move == 0 && left_excess_move == 0) {
			// The scroll offset moves opposite to the finger, so the velocity is negated and
			// damped: velocityX -2000 gives 1500.
			int slow = (-(int) velocityX) * 3 / 4;
			mScroller.fling(move, 0, slow, 0, 0, MAXMOVE, 0, 0);
			// move is set to the fling's end position at once, and computeScroll applies the first
			// frame straight away.
			move = mScroller.getFinalX();
			computeScroll();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
