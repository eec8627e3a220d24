/*
 * Wheel adapter that passes currentIndex and the array's last index to NumericAdapter, and takes
 * each item's text from the array.
 */
package com.brilarix.jahl.dialog;

import android.content.Context;

class ArrayIndexAdapter extends NumericAdapter {

	private String[] data;
	
	public ArrayIndexAdapter(Context context, String[] conditions, int currentIndex) {
		super(context, currentIndex, conditions.length - 1);
		this.data = conditions;
	}

	@Override
	protected String getData(int index) {
		return data[index];
	}
	
}
