// Stand-in for kankan.wheel.widget.WheelView (android-wheel library, not served by any registry): a
// vertical wheel that draws its adapter's item views, scrolls by touch drag and fling, settles on one
// item and reports changes and scrolling to its listeners.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	private static final int JUSTIFY_DURATION = 200;
	private static final int FRAME_DELAY = 16;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = 5;
	private int itemHeight;
	/** Pixels the items are shifted down from the rest position of currentItem. */
	private int scrollingOffset;
	private boolean scrolling;
	private boolean justifying;
	private float lastTouchY;
	private int lastScrollerY;
	private final Scroller scroller;
	private final Handler handler = new Handler();
	private VelocityTracker velocity;
	private View scratchView;
	private final Paint linePaint = new Paint();

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollerY);
			lastScrollerY = y;
			if (more && !scroller.isFinished()) {
				handler.postDelayed(this, FRAME_DELAY);
			} else if (!justifying) {
				justify();
			} else {
				justifying = false;
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(WheelView.this);
				}
				invalidate();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		linePaint.setColor(0xFF888888);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		scratchView = null;
		itemHeight = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Ignored without an adapter or outside its items. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= itemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		scrollingOffset = 0;
		for (OnWheelChangedListener l : changingListeners) {
			l.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private View itemView(int index) {
		View v = viewAdapter.getItem(index, scratchView, null);
		scratchView = v;
		if (v.getLayoutParams() == null) {
			// a detached TextView needs layout params once its text is set again
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		int w = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(w, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v;
	}

	private int getItemHeight() {
		if (itemHeight == 0 && itemsCount() > 0) {
			itemHeight = itemView(0).getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (int i = 0; i < itemsCount(); i++) {
			width = Math.max(width, itemView(i).getMeasuredWidth());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		itemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getItemHeight();
		int top = (getHeight() - h) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= itemsCount()) {
				continue;
			}
			View v = itemView(i);
			v.layout(0, 0, getWidth(), h);
			canvas.save();
			canvas.translate(0, top + (i - currentItem) * h + scrollingOffset);
			v.draw(canvas);
			canvas.restore();
		}
		// Two grey lines around the center row are all this stub draws for the selection, unlike
		// the android-wheel WheelView, which also paints top and bottom shadow gradients and a
		// center drawable.
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
	}

	/** Shifts the items by delta pixels, moving currentItem one item per itemHeight. */
	private void doScroll(int delta) {
		int h = getItemHeight();
		scrollingOffset += delta;
		int count = scrollingOffset / h;
		int pos = currentItem - count;
		int n = itemsCount();
		if (pos < 0) {
			count = currentItem;
			pos = 0;
		} else if (pos >= n) {
			count = currentItem - n + 1;
			pos = n - 1;
		}
		int offset = scrollingOffset;
		setCurrentItem(pos);
		scrollingOffset = offset - count * h;
		if (Math.abs(scrollingOffset) > h) {
			// past an end of the list: hold there and stop a fling
			scrollingOffset = scrollingOffset > 0 ? h : -h;
			if (!justifying) {
				scroller.forceFinished(true);
			}
		}
		invalidate();
	}

	/** Animates to the nearest item: back to 0, or on to the next item past half an item. */
	private void justify() {
		justifying = true;
		int h = getItemHeight();
		int target = 0;
		if (scrollingOffset > h / 2 && currentItem > 0) {
			target = h;
		} else if (scrollingOffset < -h / 2 && currentItem < itemsCount() - 1) {
			target = -h;
		}
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, target - scrollingOffset, JUSTIFY_DURATION);
		handler.post(animator);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (itemsCount() == 0) {
			return true;
		}
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			scroller.forceFinished(true);
			handler.removeCallbacks(animator);
			justifying = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int d = (int) (event.getY() - lastTouchY);
			if (d != 0) {
				if (!scrolling) {
					scrolling = true;
					for (OnWheelScrollListener l : scrollingListeners) {
						l.onScrollingStarted(this);
					}
				}
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				lastTouchY += d;
				doScroll(d);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocity.computeCurrentVelocity(1000);
			int vy = (int) velocity.getYVelocity();
			velocity.recycle();
			velocity = null;
			if (scrolling) {
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, vy, 0, 0, -0x3fffffff, 0x3fffffff);
				handler.post(animator);
			}
			break;
		}
		return true;
	}
}
