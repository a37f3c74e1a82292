/*
 * Reads and writes iCalendar text with ICalParser, ICal and ICalElement. getNext returns whole
 * calendars, and getNextObject returns their components one by one across calendars until null.
 * Reading unfolds continuation lines and splits parameters and multiple values. Writing uses CRLF,
 * folds lines to at most 71 characters and reads back unchanged. An element decodes its value by
 * its ENCODING and CHARSET parameters.
 */
package com.calralia.tools.ical;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class ICalTest {

	/**
	 * The first calendar is empty. The second holds a VEVENT with a nested VALARM, and a VTODO.
	 * The third has a VEVENT but no VERSION. " Brot" is a folded continuation line.
	 */
	private static final String TWO_CALENDARS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n"
		+ "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
		+ "BEGIN:VEVENT\r\nSUMMARY;LANGUAGE=de:Käse\r\n Brot\r\nCATEGORIES:a;;b\r\n"
		+ "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n"
		+ "BEGIN:VTODO\r\nSUMMARY:todo\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"
		+ "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:3\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	@Test
	public void readsCalendarWithUnfoldedLinesParametersAndNestedComponents() throws Exception {
		ICalParser parser = new ICalParser(new StringReader(TWO_CALENDARS));
		assertTrue(parser.getNext().getChildObjects().isEmpty());
		ICal cal = parser.getNext();
		assertEquals(ICal.VCALENDAR, cal.getType());
		assertEquals("2.0", cal.getElementByName("VERSION").getValue());
		ICal event = cal.getChildObject(ICal.VEVENT);
		ICalElement summary = event.getElementByName("SUMMARY");
		// Unfolding drops the CRLF and the single leading space, joining "Käse" and "Brot".
		assertEquals("KäseBrot", summary.getValue());
		assertEquals("de", summary.getParameter("LANGUAGE"));
		// "a;;b" gives two values, so the empty one between the separators is not counted.
		assertEquals(2, event.getElementByName("CATEGORIES").getValues().size());
		assertEquals("-PT15M", event.getChildObject("VALARM").getElementByName("TRIGGER").getValue());
		assertEquals("todo", cal.getChildObject(ICal.VTODO).getElementByName("SUMMARY").getValue());
	}

	@Test
	public void nextObjectSkipsEmptyCalendarsAndEndsWithNull() throws Exception {
		ICalParser parser = new ICalParser(new StringReader(TWO_CALENDARS));
		// The empty first calendar yields nothing, and the VALARM is not returned on its own.
		// After the VTODO comes the VEVENT of the third calendar, then null.
		assertEquals(ICal.VEVENT, parser.getNextObject().getType());
		assertEquals(ICal.VTODO, parser.getNextObject().getType());
		ICal last = (ICal) parser.getNextObject();
		assertEquals("3", last.getElementByName("UID").getValue());
		assertNull(parser.getNextObject());
	}

	@Test
	public void writesFoldedTextWithCrlfThatReadsBack() throws Exception {
		// Fifteen copies of the 10-character "Käse-Brot " make 150 characters, too long for one
		// line.
		StringBuffer longValue = new StringBuffer();
		for (int i = 0; i < 15; i++)
			longValue.append("Käse-Brot ");
		ICal cal = new ICal();
		cal.setMethod("PUBLISH");
		ICal event = new ICal(ICal.VEVENT);
		ICalElement summary = new ICalElement();
		summary.setValue(longValue.toString());
		summary.addParameter("LANGUAGE", "de");
		event.addElement("SUMMARY", summary);
		cal.addChildObject(event);

		String text = cal.getText();
		// The value starts on a continuation line right after the colon.
		assertTrue(text.startsWith("BEGIN:VCALENDAR\r\nMETHOD:PUBLISH\r\nBEGIN:VEVENT\r\nSUMMARY;LANGUAGE=de:\r\n "));
		assertTrue(text.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"));
		String[] lines = text.split("\r\n");
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], lines[i].length() <= 71);
		// Once the CRLF pairs are removed no "\n" remains, so no bare LF is written.
		assertFalse(text.replace("\r\n", "").contains("\n"));

		ICal back = new ICalParser(new StringReader(text)).getNext();
		// The folded lines join back into the exact value, trailing space included.
		assertEquals(longValue.toString(), back.getChildObject(ICal.VEVENT).getElementByName("SUMMARY").getValue());

		// With line breaks off, the value follows the colon on the property line.
		cal.setLinebreak(false);
		assertTrue(cal.getText().contains("\r\nSUMMARY;LANGUAGE=de:Käse-Brot"));
	}

	@Test
	public void valueIsDecodedByEncodingAndCharset() throws Exception {
		ICalElement e = new ICalElement();
		// With quoted-printable and ISO-8859-1, "=E4" is the byte for "ä".
		e.setValue("K=E4se");
		e.addParameter("ENCODING", "QUOTED-PRINTABLE");
		e.addParameter("CHARSET", "ISO-8859-1");
		assertEquals("Käse", e.getValue());
		// setParameter replaces the ENCODING given above, so the value is now read as base64.
		e.setParameter("ENCODING", "BASE64");
		e.setValue("S8Okc2U=");
		assertEquals("Käse", e.getValue());
		// an encoding the decoder does not know threw a NullPointerException
		e.setParameter("ENCODING", "X-UNKNOWN");
		e.setValue("Käse");
		assertEquals("Käse", e.getValue());
	}
}
