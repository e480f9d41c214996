/*
 * Checks Common helpers: keyed encryption must round-trip yet give different output on each call,
 * day intervals must go negative across a year boundary, and long parsing must work beyond the int
 * range.
 */
package com.garvatro.bbs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void encryptedTextDecryptsAndDiffersEachTime() {
		String one = Common.encrypt("alice123", "hello");
		assertNotEquals(one, Common.encrypt("alice123", "hello"));
		assertEquals("hello", Common.decrypt("alice123", one));
	}

	@Test
	public void daysBackIntoAnEarlierYearAreNegative() throws Exception {
		// 2024 is a leap year, so 2024-01-01 to 2025-01-01 is 366 days, plus 1 day makes 367. The
		// result is negative because the second date is earlier.
		assertEquals(-367, Common.getDaysInterval("2025-01-02", "2024-01-01"));
	}

	@Test
	public void longsPastTheIntRangeParse() {
		assertEquals(1718000000000L, Common.stringToLong("1718000000000"));
	}
}
