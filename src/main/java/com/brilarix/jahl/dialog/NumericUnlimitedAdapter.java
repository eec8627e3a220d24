/*
 * Puts an extra first item, 不限, before the values of NumericAdapter. getCurrentValue maps a wheel
 * position back to a value when NumericRangePickerDialog commits.
 */
package com.brilarix.jahl.dialog;

import android.content.Context;

/**
 * Like NumericAdapter with a first item "不限" (value -1); item k >= 1 stands for minValue + k - 1.
 */
class NumericUnlimitedAdapter extends NumericAdapter {

	public NumericUnlimitedAdapter(Context context, int minValue, int maxValue) {
		super(context, minValue, maxValue);
	}

	public int getCurrentValue(int item) {
		return item == 0 ? -1 : minValue + item - 1;
	}

	@Override
	public int getItemsCount() {
		// One more item than NumericAdapter for the leading 不限; e.g. 25..30 gives 7 items.
		return maxValue - minValue + 2;
	}

	@Override
	public CharSequence getItemText(int index) {
		return index == 0 ? "不限" : getData(getCurrentValue(index));
	}

}
