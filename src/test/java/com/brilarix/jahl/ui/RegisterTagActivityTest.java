/*
 * Drives RegisterTagActivity under Robolectric with the signed-in gender set to 1 before each
 * test. open() launches it through an intent that carries a long bit mask of preselected tags
 * under one of two extra keys, and the key picks the mode: personal labels or match labels. The
 * tests read the heading and the chosen-tag slots, tap tag buttons to hit the empty and six-item
 * limits shown as toasts, and finally read the mask returned in the result intent.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;

/** Choosing own tags (man: 男 labels) or partner tags (woman's labels). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTagActivityTest {

	/**
	 * Index i of this array is bit i of the mask; for example 1L << 2 preselects TAGS[2], the
	 * third button, which is why tapping tag3 later clears it.
	 */
	private static final int[] TAGS = { R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5, R.id.tag6, R.id.tag7,
			R.id.tag8, R.id.tag9, R.id.tag10 };

	/**
	 * Runs before every test because the label set the activity shows is chosen from the stored
	 * gender.
	 */
	@Before
	public void man() {
		JApi.sharedAPI().setMyGender(1);
	}

	/**
	 * setup() runs create, start and resume, so the preselected slots are already filled when the
	 * activity is returned.
	 */
	private static RegisterTagActivity open(String extra, long bits) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisterTagActivity.class).putExtra(extra, bits);
		return Robolectric.buildActivity(RegisterTagActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void ownTagsAreCappedAtSixAndReturned() {
		RegisterTagActivity tags = open("systemLabelBit", 1L << 2); // 有房
		assertEquals("个人标签", text(tags, R.id.tag_cata));
		assertEquals("有房", text(tags, R.id.person_tag1));
		assertEquals(View.VISIBLE, tags.findViewById(R.id.person_tag1).getVisibility());

		// Clearing the only preselected tag leaves nothing chosen, so the next tap is refused with
		// a toast instead of finishing.
		tags.findViewById(R.id.tag3).performClick(); // 有房 off
		tags.findViewById(R.id.brilarix_reg3_next).performClick();
		assertEquals("请至少选择一个标签", ShadowToast.getTextOfLatestToast());

		// i from 3 to 9 taps seven buttons, tag4 to tag10; six fill the slots and the seventh is
		// refused with the limit toast.
		for (int i = 3; i < 10; i++) tags.findViewById(TAGS[i]).performClick(); // the 7th is refused
		assertEquals("最多选择六项", ShadowToast.getTextOfLatestToast());
		assertEquals("顾家", text(tags, R.id.person_tag6));
		tags.findViewById(R.id.brilarix_reg3_next).performClick();
		assertTrue(tags.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
		// Bits 3 to 8 are 0x8 + 0x10 + 0x20 + 0x40 + 0x80 + 0x100 = 0x1F8; bit 9 is missing
		// because the tap on tag10 was refused.
		assertEquals(0x1F8L, shadowOf(tags).getResultIntent().getLongExtra("tag", 0)); // bits 3..8
	}

	@Test
	public void partnerTagsShowTheOtherGendersLabels() {
		// Same mask as the first test, but under the match key: bit 2 now shows a different label,
		// both in the first slot and on the tag3 button.
		RegisterTagActivity tags = open("matchLabelBit", 1L << 2);
		assertEquals("择偶标签", text(tags, R.id.tag_cata));
		assertEquals("温柔", text(tags, R.id.person_tag1));
		assertEquals("温柔", text(tags, R.id.tag3));
	}
}
