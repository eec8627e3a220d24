/*
 * Checks Tag's bit mask of labels: the two registration tags set bits 0 and 1, label indices come
 * back in bit order padded to six with -1, and label text depends on the constructor argument,
 * with only indices 0 to 26 giving a label.
 */
package com.brilarix.jahl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TagTest {

	@Test
	public void registrationTagsSetTheirBits() {
		Tag tag = new Tag(1);
		tag.addHighDegreeTag();
		tag.addHighIncomeTag();
		assertEquals(2, tag.getTagNumber());
		assertEquals("高学历", tag.getTagValue(0));
		assertEquals("高收入", tag.getTagValue(1));
		// Bits 0 and 1 together give 1 + 2 = 3.
		assertEquals(3L, tag.getCurrTagValue());
	}

	@Test
	public void indicesListTheChosenLabelsAtMostSix() {
		Tag tag = new Tag(0);
		tag.setCurrTagValue((1L << 3) | (1L << 26));
		assertArrayEquals(new int[] { 3, 26, -1, -1, -1, -1 }, tag.getTagIndice());
		assertArrayEquals(new int[] { 3, 26 }, tag.getValidTagIndice());
		tag.minusTag(1L << 3);
		assertArrayEquals(new int[] { 26 }, tag.getValidTagIndice());

		// Bits 0 to 7 are set, yet only the first six indices are returned.
		tag.setCurrTagValue((1L << 8) - 1); // 8 labels set by the server
		assertEquals(6, tag.getTagIndice().length);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, tag.getValidTagIndice());
	}

	@Test
	public void labelsDifferByGenderAndInvalidIndexIsNull() {
		assertNotNull(new Tag(0).getTagValue(26));
		assertEquals(false, new Tag(0).getTagValue(2).equals(new Tag(1).getTagValue(2)));
		assertNull(new Tag(1).getTagValue(27));
		assertNull(new Tag(1).getTagValue(-1));
	}
}
