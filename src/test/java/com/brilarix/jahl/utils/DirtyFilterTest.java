/*
 * Checks that a DirtyFilter built from the application context returns the matched keyword for a
 * text and null for clean or null text. It also checks that keywords added later with addKeywords
 * are matched.
 */
package com.brilarix.jahl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirtyFilterTest {

	@Test
	public void findsListedAndAddedWords() {
		DirtyFilter filter = new DirtyFilter(RuntimeEnvironment.getApplication());
		assertEquals("赌博", filter.isDirty("周末一起去赌博吗"));
		assertNull(filter.isDirty("周末一起去爬山吗"));
		assertNull(filter.isDirty(null));
		filter.addKeywords(Arrays.asList("红娘"));
		assertEquals("红娘", filter.isDirty("我是红娘小王"));
	}
}
