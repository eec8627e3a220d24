/*
 * Builds the photo adapter over two names, the first carrying Constants.AUDIT_FAIL_PREFIX, and
 * checks that the cell for that name shows the checking_fail view while the other cell hides it.
 */
package com.brilarix.jahl.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.R;

/** Photo cells: a photo that failed the audit carries the mark, the others do not. */
@RunWith(RobolectricTestRunner.class)
public class UserPhotoAdapterTest {

	@Test
	public void failedAuditPhotoIsMarked() {
		UserPhotoAdapter a = new UserPhotoAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<String>(Arrays.asList(Constants.AUDIT_FAIL_PREFIX + "p1.png", "p2.png")));
		GridView parent = new GridView(RuntimeEnvironment.getApplication());
		// With no view to reuse, getView must build a new cell, inflated against the GridView
		// parent.
		assertEquals(View.VISIBLE, a.getView(0, null, parent).findViewById(R.id.checking_fail).getVisibility());
		assertEquals(View.GONE, a.getView(1, null, parent).findViewById(R.id.checking_fail).getVisibility());
	}
}
