/*
 * Shows the single-value picker on a fresh activity, presets 172 and presses commit, then checks
 * the callback value. The range starts at 140, so a wheel position would have been 32: getting 172
 * shows that both setDefault and the callback use the value itself.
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

/** The height picker: setDefault takes a value and the commit reports a value. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumericPickerDialogTest {

	private int selected;

	@Test
	public void commitReportsTheDefaultValue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NumericPickerDialog picker = new NumericPickerDialog(activity, "身高", 140, 199, "cm",
				new NumericPickerDialog.NumericCallback() {
					public void select(int value) {
						selected = value;
					}
				});
		// The window feature has to be requested before show, because Android refuses feature
		// requests once content has been added.
		picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		picker.show();
		picker.setDefault(172);
		picker.findViewById(R.id.bt_commit).performClick();
		assertEquals(172, selected);
	}
}
