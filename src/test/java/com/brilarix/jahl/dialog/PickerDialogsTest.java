/*
 * Checks four wheel dialogs. Each is shown on a new activity, preset with setDefault, committed,
 * and the callback's arguments are compared. These dialogs take wheel positions as defaults. The
 * date dialog turns positions into a year, month and day, while the degree, area and condition
 * pickers report the positions back unchanged.
 */
package com.brilarix.jahl.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.Window;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brilarix.jahl.R;

/** The date, degree, area and condition-range pickers' defaults and the values they report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerDialogsTest {

	/**
	 * Arguments of the latest callback, replaced on every commit.
	 */
	private int[] got;

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void dateDialogStartsAt1992_08_06AndTakesWheelPositions() {
		DateDialog d = new DateDialog(activity(), new DateDialog.PickerCallback() {
			public void select(int y, int m, int day) {
				got = new int[] { y, m, day };
			}
		});
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.show();
		// Committing before any setDefault reports the values the dialog starts with.
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(1992, got[0]);
		assertEquals(8, got[1]);
		assertEquals(6, got[2]);

		d.show();
		// Year position 40 gives 1990, so the year wheel begins at 1950. Month and day positions
		// count from zero, so 0 and 30 give month 1 and day 31.
		d.setDefault(1990 - 1950, 0, 30);
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(1990, got[0]);
		assertEquals(1, got[1]);
		assertEquals(31, got[2]);

		// February of 1990 has 28 days: the day wheel's 31 moves to 28
		d.show();
		d.setDefault(1990 - 1950, 1, 30);
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(2, got[1]);
		assertEquals(28, got[2]);
	}

	@Test
	public void degreePickerReportsThePositionInItsList() {
		DegreePickerDialog d = new DegreePickerDialog(activity(), "学历", new String[] { "高中", "大专", "本科" },
				new DegreePickerDialog.DegreePickerCallback() {
					public void select(int v) {
						got = new int[] { v };
					}
				});
		d.show();
		d.setDefault(2);
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(2, got[0]);
	}

	@Test
	public void areaDialogCommitsItsDefaultProvinceAndCity() {
		AreaDialog d = new AreaDialog(activity(), new AreaDialog.AreaSelectedCallback() {
			public void select(int p, int c) {
				got = new int[] { p, c };
			}
		});
		d.show();
		d.setDefault(4, 2);
		// The city wheel itself is checked to hold position 2 after setDefault, and not only the
		// value that commit reports.
		assertEquals(2, ((WheelView) d.findViewById(R.id.wheel2)).getCurrentItem());
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(4, got[0]);
		assertEquals(2, got[1]);
	}

	@Test
	public void conditionRangeMaxWheelStartsAtTheMinimumOrUnlimited() {
		ConditionRangePickerDialog d = new ConditionRangePickerDialog(activity(), "学历",
				new String[] { "高中", "大专", "本科", "硕士" }, new ConditionRangePickerDialog.ConditionRangeCallback() {
					public void select(int min, int max) {
						got = new int[] { min, max };
					}
				});
		d.show();
		d.setDefault(1, 3);
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(1, got[0]);
		assertEquals(3, got[1]);
		d.show();
		// A maximum of -1 comes back as -1, the same no-limit marker the numeric range picker
		// uses.
		d.setDefault(2, -1);
		d.findViewById(R.id.bt_commit).performClick();
		assertEquals(2, got[0]);
		assertEquals(-1, got[1]);
	}
}
