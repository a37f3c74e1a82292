package com.calralia.groupware;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a point in time in a time zone.
 *
 * setCalendar takes the time in the zone set at that moment (by default the default zone);
 * getFormatedValue formats it in that zone, even when setDefaultTimeZone has set the helper back
 * to the default zone in between.
 */
public class CalendarBase {

	private TimeZone timezone = TimeZone.getDefault();

	private Calendar calendar = null;

	/**
	 * @param id a time zone id, e.g. GMT
	 */
	public void setTimeZone(String id) {
		// An id that TimeZone does not know gives GMT.
		timezone = TimeZone.getTimeZone(id);
	}

	/**
	 * Sets the zone of the following setCalendar calls back to the default zone.
	 */
	public void setDefaultTimeZone() {
		timezone = TimeZone.getDefault();
	}

	public void setCalendar(Date date) {
		// The calendar carries the zone current at this call; a later setTimeZone affects only
		// later setCalendar calls.
		calendar = Calendar.getInstance(timezone);
		calendar.setTime(date);
	}

	/**
	 * @param pattern a SimpleDateFormat pattern
	 * @return the time given to setCalendar in that pattern
	 */
	public String getFormatedValue(String pattern) {
		// setCalendar must have been called first. The pattern is not kept between calls.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Uses the calendar's zone, not the timezone field; this keeps the zone that was current
		// at setCalendar.
		sdf.setTimeZone(calendar.getTimeZone());
		return sdf.format(calendar.getTime());
	}
}
