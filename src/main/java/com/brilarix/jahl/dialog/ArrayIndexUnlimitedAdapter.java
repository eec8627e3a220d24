package com.brilarix.jahl.dialog;

import android.content.Context;

/**
 * Same as ArrayIndexAdapter but built on NumericUnlimitedAdapter: it passes currentIndex and the
 * last array index up, and getData reads the array.
 */
class ArrayIndexUnlimitedAdapter extends NumericUnlimitedAdapter {

	private String[] data;

	public ArrayIndexUnlimitedAdapter(Context context, String[] conditions,
			int currentIndex) {
		super(context, currentIndex, conditions.length - 1);
		this.data = conditions;
	}

	@Override
	protected String getData(int index) {
		return data[index];
	}

}
