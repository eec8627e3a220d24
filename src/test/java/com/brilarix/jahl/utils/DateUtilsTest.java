/*
 * Tests DateUtils: converting between epoch millis and yyyyMMddHHmmss longs, counting days per
 * month, building a five-year window, and wording recent times.
 */
package com.brilarix.jahl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void readableTimeRoundTrips() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds left by getInstance, so mills matches a value rebuilt
		// from whole seconds.
		c.clear();
		c.set(2014, Calendar.MARCH, 5, 12, 30, 15);
		long mills = c.getTimeInMillis();
		assertEquals(20140305123015L, DateUtils.mills2ReadableTime(mills));
		// mills2ReadableTime must recognise a value that is already in yyyyMMddHHmmss form and
		// return it unchanged.
		assertEquals(20140305123015L, DateUtils.mills2ReadableTime(20140305123015L));
		assertEquals(mills, DateUtils.readableTimeToMills(20140305123015L));
		// set overwrites every field down to seconds, and the cleared milliseconds stay 0, so
		// reusing c stays exact.
		c.set(2026, Calendar.DECEMBER, 16, 8, 0, 0);
		assertEquals(c.getTimeInMillis(), DateUtils.readableTimeToMills(20261216080000L));
	}

	@Test
	public void daysOfMonthFollowTheLeapRule() {
		assertEquals(29, DateUtils.byMonthAndYearForDays(2000, 2).length);
		// 1900 is divisible by 100 but not by 400, so February has 28 days. 2000 is divisible by
		// 400, so it has 29. Month 13 yields an empty array.
		assertEquals(28, DateUtils.byMonthAndYearForDays(1900, 2).length);
		assertEquals(30, DateUtils.byMonthAndYearForDays(2013, 4).length);
		assertEquals(0, DateUtils.byMonthAndYearForDays(2013, 13).length);
	}

	@Test
	public void yearsAroundAGivenYearAreSorted() {
		// getYear spans two years on each side, so 2014 gives 2012 to 2016 in ascending order.
		assertArrayEquals(new String[] {"2012", "2013", "2014", "2015", "2016"}, DateUtils.getYear("2014"));
	}

	@Test
	public void recentTimesReadAsMinutesAgo() {
		assertEquals("刚刚", DateUtils.formatDateTime0(System.currentTimeMillis()));
		// Subtracting 10 ms more than five minutes keeps the difference past the five-minute mark,
		// so the text reads 5分钟前.
		assertEquals("5分钟前", DateUtils.formatDateTime0(System.currentTimeMillis() - 5 * 60 * 1000 - 10));
	}
}
