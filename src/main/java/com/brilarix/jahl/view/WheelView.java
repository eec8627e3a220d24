/*
 * Adds only the two standard view constructors to the library's wheel widget, so all scrolling and
 * drawing come from the superclass; the nested WheelAdapter is an interface declared here for
 * adapters of string items.
 */
package com.brilarix.jahl.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's wheel view; it scrolls and settles like kankan.wheel.widget.WheelView, which it extends.
 * WheelAdapter is the older form of wheel adapter (items as strings), used by adapter.ArrayAdapter.
 */
public class WheelView extends kankan.wheel.widget.WheelView {

	public interface WheelAdapter {
		String getItem(int index);

		int getItemsCount();

		/** Length of the longest item, or -1 when unknown. */
		int getMaximumLength();
	}

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
