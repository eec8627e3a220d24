/*
 * Draws one outlined circle per page of a bound ViewPager and a filled circle for the current
 * page, along the chosen orientation. setViewPager makes this view the pager's page listener, so
 * the pager's scroll and selection callbacks update mCurrentPage, mSnapPage and mPageOffset and
 * trigger redraws, and are then passed on to the listener from setOnPageChangeListener. Drawing
 * and measuring both read the page count from the pager's adapter, so nothing is drawn before a
 * pager is bound.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarix.jahl.R;

/**
 * One circle per page of a ViewPager, the current page's circle filled. Follows the pager while it
 * scrolls (or jumps to the selected page when snap is set) and forwards the pager's events to the
 * listener given to setOnPageChangeListener. Attributes: R.styleable.CirclePageIndicator.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Circle radius in pixels; neighbouring circle centres are 3 radii apart in onDraw.
	 */
	private float mRadius;
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * mCurrentPage follows every scroll step, while mSnapPage changes only when a page is selected
	 * and is what the filled circle shows when snap is set.
	 */
	private int mCurrentPage;
	private int mSnapPage;
	/**
	 * Fraction from 0 to 1 of the way from mCurrentPage to the next page, used to slide the filled
	 * circle when snap is off.
	 */
	private float mPageOffset;
	/**
	 * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so a selection before any scroll is shown
	 * at once.
	 */
	private int mScrollState;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		// Each attribute falls back to the default_circle_indicator resource of the same kind when
		// the layout leaves it out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, res.getBoolean(R.bool.default_circle_indicator_snap));
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		// The TypedArray is recycled only after every attribute has been read; no call on it may
		// follow.
		a.recycle();
	}

	/**
	 * Zero when no pager is bound or it has no adapter, which makes onDraw draw nothing and
	 * onMeasure size for no circles.
	 */
	private int pageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) {
			return;
		}
		// If pages were removed, the pager is moved to the last page and this draw is skipped;
		// setCurrentItem invalidates, so the next pass draws with a valid page.
		if (mCurrentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}
		// "Long" is the axis the circles run along and "short" the axis across it.
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int longSize = horizontal ? getWidth() : getHeight();
		int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();
		float threeRadius = mRadius * 3;
		float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		// Centres the row in the padded length, e.g. width 100, no padding, radius 4 and 5 pages
		// give longOffset 4 + 50 - 30 = 24, so centres at 24, 36, 48, 60 and 72.
		if (mCentered) {
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
		}
		// With radius 4 and a stroke 2 wide, the page colour fills radius 3, so the fill ends
		// where the stroke begins; a zero width leaves the radius equal and skips the stroke
		// circle below.
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float x = horizontal ? drawLong : shortOffset;
			float y = horizontal ? shortOffset : drawLong;
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(x, y, pageFillRadius, mPaintPageFill);
			}
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(x, y, mRadius, mPaintStroke);
			}
		}
		// The filled circle sits at its page's slot, plus the scroll fraction when snap is off:
		// page 1 at offset 0.5 with radius 4 lands 12 + 6 = 18 past longOffset.
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		float x = horizontal ? longOffset + cx : shortOffset;
		float y = horizontal ? shortOffset : longOffset + cx;
		canvas.drawCircle(x, y, mRadius, mPaintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing; a new one must already have an adapter.
		if (mViewPager == view) {
			return;
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// This replaces any listener already on the pager, so other code must listen through
		// setOnPageChangeListener instead.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mSnapPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// With snap off and the pager moving, onPageScrolled already tracks the position, so
		// selection waits to avoid a jump; with snap on the selected page is shown at once.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int count = pageCount();
		// Length is count diameters plus count - 1 one-radius gaps plus 1 pixel, e.g. 5 pages of
		// radius 4 give 40 + 16 + 1 = 57 before padding; the cross size is one diameter plus 1.
		int longSize = (int) (count * 2 * mRadius + (count - 1) * mRadius + 1)
				+ (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
		int shortSize = (int) (2 * mRadius + 1)
				+ (horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight());
		setMeasuredDimension(resolveSize(horizontal ? longSize : shortSize, widthMeasureSpec),
				resolveSize(horizontal ? shortSize : longSize, heightMeasureSpec));
	}
}
