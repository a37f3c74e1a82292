package com.calralia.groupware;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CalendarBaseTest {

	@Test
	public void theZoneAtSetCalendarGovernsTheFormattedValue() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// as OXFolder and OXAppointment compute "since" in GMT
			CalendarBase cal = new CalendarBase();
			cal.setTimeZone("GMT");
			cal.setCalendar(new Date(0));
			// The value set under GMT stays at midnight after switching back; only a later
			// setCalendar shows New York, five hours behind GMT in January 1970, as 19:00.
			cal.setDefaultTimeZone();
			assertEquals("1970-01-01 00:00:00", cal.getFormatedValue("yyyy-MM-dd HH:mm:ss"));
			// later values are taken in the default zone again
			cal.setCalendar(new Date(0));
			assertEquals("1969-12-31 19:00", cal.getFormatedValue("yyyy-MM-dd HH:mm"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
