/*
 * Tests CalendarEdit.getDateFromSequencePosition in both directions on series rows inserted into
 * prg_dates. With toDate true, a 1-based position becomes the start of that occurrence in
 * milliseconds; with false, a yyyy-MM-dd date becomes its position. One connection is opened on
 * first use and closed after each test. Values that match no occurrence must throw
 * ComfireConflictException.
 */
package com.calralia.groupware;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.thread.nasObject;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * The positions of the occurrences of a series (the recurrence format: schema.sql, prg_dates).
 */
public class CalendarEditTest {

	/**
	 * JUnit creates a fresh instance for each test, so each test gets its own connection holder,
	 * which close shuts.
	 */
	private nasObject no = new nasObject();

	private CalendarEdit ce = new CalendarEdit();

	@After
	public void close() throws Exception {
		if (no.con != null)
			no.con.close();
	}

	/** a series from monday 2030-01-07 10:00 UTC; its id */
	private String series(String recurrence) throws Exception {
		if (no.con == null)
			no.con = TestDatabase.connect();
		// The nanoTime id keeps rows from repeated runs apart. The same id goes into intfield02 to
		// mark the row as a series, while a null recurrence leaves it null, which the final case
		// expects to be refused as mandatory.
		long id = System.nanoTime();
		PreparedStatement ps = no.con.prepareStatement("INSERT INTO prg_dates (intfield01, intfield02, intfield05, timestampfield01, field06) VALUES (?, ?, 0, ?, ?)");
		ps.setLong(1, id);
		ps.setObject(2, recurrence == null ? null : new Long(id), java.sql.Types.BIGINT);
		ps.setTimestamp(3, new java.sql.Timestamp(1894010400000L));
		ps.setString(4, recurrence);
		ps.executeUpdate();
		ps.close();
		return "" + id;
	}

	/** the start of the occurrence at each position (from 1) */
	private void assertOccurrences(String recurrence, String[] starts) throws Exception {
		String id = series(recurrence);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (int i = 0; i < starts.length; i++) {
			// The position's milliseconds are formatted in GMT, and the date part of the expected
			// start must map back to the same position.
			String ms = ce.getDateFromSequencePosition(no, id, "" + (i + 1), true);
			assertEquals(recurrence, starts[i], sdf.format(new Date(Long.parseLong(ms))));
			assertEquals(recurrence, "" + (i + 1), ce.getDateFromSequencePosition(no, id, starts[i].substring(0, 10), false));
		}
	}

	private void assertNone(String recurrence, String value, boolean toDate) throws Exception {
		try {
			ce.getDateFromSequencePosition(no, series(recurrence), value, toDate);
			fail(recurrence + ": " + value);
		} catch (ComfireConflictException expected) {
		}
	}

	@Test
	public void numbersTheOccurrencesOfEachKindOfSeries() throws Exception {
		assertOccurrences("daily;interval=3", new String[] { "2030-01-07 10:00", "2030-01-10 10:00", "2030-01-13 10:00" });
		// 2030-01-09 lies between the first two occurrences of the three-day series.
		assertNone("daily;interval=3", "2030-01-09", false);
		// tuesdays and thursdays of every other week
		assertOccurrences("weekly;interval=2;days=20", new String[] { "2030-01-08 10:00", "2030-01-10 10:00", "2030-01-22 10:00", "2030-01-24 10:00" });
		// The 15th is the tuesday of the skipped week.
		assertNone("weekly;interval=2;days=20", "2030-01-15", false);
		// the 31st, where a month has one
		assertOccurrences("monthly;interval=1;days=127;day_in_month=31", new String[] { "2030-01-31 10:00", "2030-03-31 10:00", "2030-05-31 10:00" });
		// the second tuesday; the last friday
		assertOccurrences("monthly;days=4;day_in_month=2", new String[] { "2030-01-08 10:00", "2030-02-12 10:00" });
		assertOccurrences("monthly;days=32;day_in_month=5", new String[] { "2030-01-25 10:00", "2030-02-22 10:00", "2030-03-29 10:00" });
		assertOccurrences("yearly;interval=2;days=127;day_in_month=5;month=3", new String[] { "2030-03-05 10:00", "2032-03-05 10:00" });
		// mondays up to the last day 2030-01-21
		assertOccurrences("weekly;days=2;until=1895184000000", new String[] { "2030-01-07 10:00", "2030-01-14 10:00", "2030-01-21 10:00" });
		// The until date ends the series after three occurrences, so position 4 has no date;
		// positions start at 1, so 0 has none either.
		assertNone("weekly;days=2;until=1895184000000", "4", true);
		assertNone("weekly;days=2", "0", true);
		try {
			ce.getDateFromSequencePosition(no, series(null), "1", true);
			fail("an appointment without series has positions");
		} catch (ComfireMandatoryException expected) {
		}
	}
}
