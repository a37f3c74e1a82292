package com.calralia.tools.ical;

import static org.junit.Assert.*;

import com.calralia.TestSessions;
import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXTask;
import com.calralia.groupware.nasObjectWrapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

/**
 * Appointments and tasks (of a logged-in demo session, not saved) to iCal text and back,
 * as the iCal servlet writes and reads them.
 */
public class ICal2OXObjectTest extends TestSessions {

	private nasObjectWrapper alice;

	/**
	 * One converter serves every helper and test.
	 */
	private final ICal2OXObject converter = new ICal2OXObject();

	@Before
	public void setUp() throws Exception {
		alice = login("alice");
	}

	/** a time of the default zone, month from 1 */
	private static Date local(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// Clearing zeroes seconds and milliseconds, so these dates equal the ones read back from
		// iCal text.
		c.clear();
		// Calendar months count from 0.
		c.set(year, month - 1, day, hour, 0);
		return c.getTime();
	}

	/** the calendar as text and read back: its first component */
	private static ICal text(ICal root) throws Exception {
		// The written text is parsed again, so the text itself is tested and not just the object.
		return (ICal) new ICalParser(new StringReader(root.getText())).getNextObject();
	}

	/** a component of text lines read into a new appointment */
	private OXAppointment read(String lines) throws Exception {
		// The smallest calendar around one VEVENT. Several lines are joined with \n.
		String text = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\n" + lines + "\nEND:VEVENT\nEND:VCALENDAR\n";
		OXAppointment a = OXAppointment.createOXAppointment(alice);
		converter.putObject2OXObject(new ICalParser(new StringReader(text)).getNextObject(), a);
		return a;
	}

	/** the appointment as text and back into a new one */
	private OXAppointment back(OXAppointment a) throws Exception {
		OXAppointment b = OXAppointment.createOXAppointment(alice);
		converter.putObject2OXObject(text(converter.getICalFromOXAppointment(a)), b);
		return b;
	}

	private static ArrayList participants(OXCalendar o) {
		ArrayList l = new ArrayList();
		for (Iterator it = o.getParticipantUsers(); it.hasNext();)
			l.add(it.next());
		Collections.sort(l);
		return l;
	}

	@Test
	public void appointmentAndTaskToICalAndBack() throws Exception {
		OXAppointment a = OXAppointment.createOXAppointment(alice);
		a.setObjectID(42);
		a.setTitle("Review, part 1\nand 2");
		a.setNote("bring notes");
		a.setLocation("Room 1");
		a.setStart(new Date(1893492000000L)); // 2030-01-01 10:00 UTC
		// One hour (3,600,000 ms) after the start.
		a.setEnd(new Date(1893495600000L));
		// 36,000,000 ms (10 h) before the start: 2030-01-01 00:00 UTC, written as DTSTAMP.
		a.set("creation_time", new Date(1893456000000L));
		// The alarm is in minutes: 30 becomes "-PT30M".
		a.set("alarm", new Integer(30));
		a.addParticipantUser("bob", 1);

		ICal event = converter.getICalFromOXAppointment(a).getChildObject("VEVENT");
		assertEquals("20300101T000000Z", event.getElementByName("DTSTAMP").getValue());
		// Comma and newline are escaped in iCalendar text values.
		assertEquals("Review\\, part 1\\nand 2", event.getElementByName("SUMMARY").getValue());
		// the trigger was "-P15M" for any alarm, and a VALARM read back set no alarm
		assertEquals("-PT30M", event.getElementByName("TRIGGER").getValue());

		OXAppointment b = OXAppointment.createOXAppointment(alice);
		ICal parsed = text(converter.getICalFromOXAppointment(a));
		// The alarm is written as a VALARM child, the first child of the event.
		assertEquals("VALARM", ((ICal) parsed.getChildObjects().get(0)).getType());
		// The UID is read back as the object id and returned as a string.
		assertEquals("42", converter.putObject2OXObject(parsed, b));
		assertEquals(42, b.getObjectID());
		assertEquals(30, b.getAlarm());
		assertEquals("Review, part 1\nand 2", b.getTitle());
		assertEquals("bring notes", b.getNote());
		assertEquals("Room 1", b.getLocation());
		assertEquals(a.getStart(), b.getStart());
		assertEquals(a.getEnd(), b.getEnd());
		assertFalse(b.isFullTime());
		assertEquals(0, b.getRecurrenceType());
		assertEquals(Arrays.asList(new String[] { "bob" }), participants(b));

		OXTask t = OXTask.createOXTask(alice);
		t.setObjectID(43);
		t.setTitle("Report");
		t.setStart(new Date(1893492000000L));
		// One day (86,400,000 ms) after the start: DUE 20300102T100000Z.
		t.setEnd(new Date(1893578400000L));
		t.setPriority(OXTask.HIGH);
		t.setStatus(OXTask.IN_PROGRESS);
		t.setPercentComplete(40);
		ICal todo = text(converter.getICalFromOXTask(t));
		assertEquals("VTODO", todo.getType());
		// HIGH is written as PRIORITY 1.
		assertEquals("1", todo.getElementByName("PRIORITY").getValue());
		assertEquals("20300102T100000Z", todo.getElementByName("DUE").getValue());
		OXTask u = OXTask.createOXTask(alice);
		assertEquals("43", converter.putObject2OXObject(todo, u));
		assertEquals("Report", u.getTitle());
		assertEquals(t.getStart(), u.getStart());
		assertEquals(t.getEnd(), u.getEnd());
		assertEquals(OXTask.HIGH, u.getPriority());
		assertEquals(OXTask.IN_PROGRESS, u.getStatus());
		assertEquals(40, u.getPercentComplete());
	}

	@Test
	public void aTaskWithoutPriorityOrStatusIsWritten() throws Exception {
		// the value of the property before (a date) was written as PRIORITY and STATUS, or
		// without one a NullPointerException was thrown
		OXTask t = OXTask.createOXTask(alice);
		t.setStart(new Date(1893492000000L));
		// With no priority and status WAITUNG, neither PRIORITY nor STATUS is written.
		t.setStatus(OXTask.WAITUNG);
		ICal todo = converter.getICalFromOXTask(t).getChildObject("VTODO");
		assertNull(todo.getElementByName("PRIORITY"));
		assertNull(todo.getElementByName("STATUS"));
		todo = converter.getICalFromOXTask(OXTask.createOXTask(alice)).getChildObject("VTODO");
		// A new task is still written with PERCENT-COMPLETE 0.
		assertEquals("0", todo.getElementByName("PERCENT-COMPLETE").getValue());
	}

	@Test
	public void fullTimeUtcAndLocalDatesAndAttendees() throws Exception {
		OXAppointment a = OXAppointment.createOXAppointment(alice);
		a.setStart(local(2030, 3, 5, 0));
		a.setEnd(local(2030, 3, 6, 0));
		a.setFullTime(true);
		ICal event = text(converter.getICalFromOXAppointment(a));
		// A full-time appointment is written date only, with VALUE=DATE, and read back at local
		// midnight.
		assertEquals("20300305", event.getElementByName("DTSTART").getValue());
		assertEquals("DATE", event.getElementByName("DTEND").getParameter("VALUE"));
		OXAppointment b = OXAppointment.createOXAppointment(alice);
		converter.putObject2OXObject(event, b);
		assertTrue(b.isFullTime());
		assertEquals(local(2030, 3, 5, 0), b.getStart());
		assertEquals(local(2030, 3, 6, 0), b.getEnd());

		// without a Z the time is local; a missing end is the start
		b = read("DTSTART:20300305T100000\nATTENDEE;RSVP=TRUE;ROLE=REQ-PARTICIPANT:MAILTO:carol\nATTENDEE:dave");
		assertEquals(local(2030, 3, 5, 10), b.getStart());
		assertEquals(b.getStart(), b.getEnd());
		assertFalse(b.isFullTime());
		assertNull(b.getTitle());
		assertEquals(Arrays.asList(new String[] { "carol", "dave" }), participants(b));
		// Given only an end, the start is taken from it.
		assertEquals(new Date(1893492000000L), read("DTEND:20300101T100000Z").getStart());
	}

	private static void assertRecurrence(OXCalendar o, int type, int days, int day_in_month, int month) {
		assertEquals(type, o.getRecurrenceType());
		assertEquals(days, o.getRecurrenceDays());
		assertEquals(day_in_month, o.getRecurrenceDayInMonth());
		assertEquals(month, o.getRecurrenceMonth());
	}

	/** the RRULE written for the appointment; the appointment read back from it */
	private OXAppointment rule(OXAppointment a, String rrule) throws Exception {
		ICal event = converter.getICalFromOXAppointment(a).getChildObject("VEVENT");
		assertEquals(rrule, event.getElementByName("RRULE").getValue());
		OXAppointment b = back(a);
		assertEquals(a.getInterval(), b.getInterval());
		assertEquals(a.getUntil(), b.getUntil());
		return b;
	}

	@Test
	public void eachKindOfRecurrenceIsWrittenAndRead() throws Exception {
		OXAppointment a = OXAppointment.createOXAppointment(alice);
		a.setStart(local(2030, 3, 12, 10)); // a tuesday
		// The end of the series is written date only, as UNTIL=20301231.
		a.set("until", local(2030, 12, 31, 0));
		a.setDailyRecurrence(2);
		assertRecurrence(rule(a, "FREQ=DAILY;UNTIL=20301231;INTERVAL=2"), 1, 0, 0, 0);
		// Days 2 + 8 = 10 are written as WE,MO and read back as 10.
		a.setWeeklyRecurrence(1, 2 + 8);
		assertRecurrence(rule(a, "FREQ=WEEKLY;UNTIL=20301231;INTERVAL=1;BYDAY=WE,MO"), 2, 10, 0, 0);
		// by the day of the month: read back from the start
		a.setMonthlyRecurrence(3, 12);
		// By day of month: read back with days 127 and day 12 from the start.
		assertRecurrence(rule(a, "FREQ=MONTHLY;UNTIL=20301231;INTERVAL=3;BYMONTHDAY=12"), 3, 127, 12, 0);
		a.setMonthlyRecurrence(1, 4, 2);
		// Days 4, the second occurrence: BYDAY=2TU.
		assertRecurrence(rule(a, "FREQ=MONTHLY;UNTIL=20301231;INTERVAL=1;BYDAY=2TU"), 3, 4, 2, 0);
		a.setYearlyRecurrence(1, 12, 3);
		assertRecurrence(rule(a, "FREQ=YEARLY;UNTIL=20301231;INTERVAL=1;BYMONTH=3"), 4, 127, 12, 3);
		// a yearly rule by weekday was written without BYDAY
		a.setYearlyRecurrence(1, 4, 2, 3);
		assertRecurrence(rule(a, "FREQ=YEARLY;UNTIL=20301231;INTERVAL=1;BYMONTH=3;BYDAY=2TU"), 4, 4, 2, 3);

		// a yearly rule by weekday fell on a sunday; without INTERVAL it was -1
		OXAppointment b = read("DTSTART:20300312T100000Z\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=2TU");
		assertRecurrence(b, 4, 4, 2, 3);
		assertEquals(1, b.getInterval());
		// the last weekday (-1, here 5) could not be read, and was written 5FR
		a.setMonthlyRecurrence(1, 32, 5);
		assertRecurrence(rule(a, "FREQ=MONTHLY;UNTIL=20301231;INTERVAL=1;BYDAY=-1FR"), 3, 32, 5, 0);
		assertRecurrence(read("DTSTART:20300329T100000Z\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1FR"), 4, 32, 5, 3);

		// a series without end could not be written
		a = OXAppointment.createOXAppointment(alice);
		a.setStart(local(2030, 3, 12, 10));
		a.setDailyRecurrence(1);
		// With no end, the rule has no UNTIL and the appointment read back has none.
		assertNull(rule(a, "FREQ=DAILY;INTERVAL=1").getUntil());
	}
}
