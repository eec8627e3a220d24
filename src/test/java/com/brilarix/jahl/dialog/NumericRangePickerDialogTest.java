/*
 * Drives the range picker the same way as the single picker: build it on a new activity, preset a
 * minimum and maximum, press commit and read back what the callback stored. One test uses an
 * ordinary pair inside 18..60, and the other uses a maximum of -1, which means no upper limit.
 */
package com.brilarix.jahl.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brilarix.jahl.R;

/** The match-condition range picker: values in setDefault and select, max -1 for 不限. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumericRangePickerDialogTest {

	/**
	 * Written by the callback and returned by commit as a two-element array {min, max}.
	 */
	private int selectedMin;
	private int selectedMax;

	private int[] commit(int min, int max) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NumericRangePickerDialog picker = new NumericRangePickerDialog(activity, "年龄", 18, 60, "岁",
				new NumericRangePickerDialog.NumericRangeCallback() {
					public void select(int min, int max) {
						selectedMin = min;
						selectedMax = max;
					}
				});
		picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		picker.show();
		// Both arguments are values in the 18..60 range, or -1 for the maximum, not wheel
		// positions.
		picker.setDefault(min, max);
		picker.findViewById(R.id.bt_commit).performClick();
		return new int[] { selectedMin, selectedMax };
	}

	@Test
	public void commitReportsTheDefaultValues() {
		int[] got = commit(22, 30);
		assertEquals(22, got[0]);
		assertEquals(30, got[1]);
	}

	@Test
	public void unlimitedMaxIsMinusOne() {
		int[] got = commit(25, -1);
		assertEquals(25, got[0]);
		assertEquals(-1, got[1]);
	}
}
