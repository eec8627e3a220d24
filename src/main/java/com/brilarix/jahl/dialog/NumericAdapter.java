/*
 * Shows a run of consecutive integers as text items on a wheel for the picker dialogs of this
 * package. Subclasses reuse minValue, maxValue and getData to add extra items.
 */
package com.brilarix.jahl.dialog;

import android.content.Context;

import com.brilarix.jahl.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Wheel adapter over the values minValue..maxValue; item i shows getData(minValue + i).
 */
class NumericAdapter extends AbstractWheelTextAdapter {

	protected int minValue;
	protected int maxValue;

	/**
	 * Years are shown as they are; other values get two digits, e.g. month 8 shows "08".
	 */
	private boolean isYear = false;

	public NumericAdapter(Context context, int minValue, int maxValue) {
		// Same item layout as the province wheel of AreaDialog.
		super(context, R.layout.brilarix_country_layout, R.id.country_name);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public void setYearAdapter(boolean isYear) {
		this.isYear = isYear;
	}

	protected String getData(int value) {
		// e.g. 8 becomes "08", while 1990 stays "1990" with isYear set; a value of three or more
		// digits prints in full either way.
		return isYear ? String.valueOf(value) : String.format("%02d", value);
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		return getData(minValue + index);
	}

}
