/*
 * Shifts a yyyy-MM-dd date by a number of days, so Calendar carries the count over month and year
 * ends.
 */
package com.talrenex.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SpecifiedDate {
	/**
	 * The date n days after the given one, both as yyyy-MM-dd: ("2026-12-31", 1) gives
	 * "2027-01-01". Text that is no such date gives null.
	 */
	public static String getSpecifiedDayAfter(String specifiedDay, int n) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(specifiedDay));
		} catch (ParseException e) {
			return null;
		}
		// A negative n moves back, and the carry works the same way in that direction.
		c.add(Calendar.DATE, n);
		return sdf.format(c.getTime());
	}
}
