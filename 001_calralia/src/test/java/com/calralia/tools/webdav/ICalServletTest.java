/*
 * Runs the web application in Jetty through TestWebApp and checks the iCalendar servlet end to
 * end. GET exports a VCALENDAR whose components the helpers index by UID, and PUT imports a body
 * and answers with a status and a count of saved objects. Objects are created or read as bob
 * through the API. Every title carries the unique suffix uniq, so rows left by earlier runs in the
 * same database do not match. export() asserts the content type and VERSION, so every export is
 * also a format check.
 */
package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.api.OXAppointment;
import com.calralia.api.OXTask;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.ical.ICal;
import com.calralia.tools.ical.ICalElement;
import com.calralia.tools.ical.ICalParser;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Export and import: GET and PUT of /servlet/webdav.ical in Jetty, logged in as a
 * demo user (bob: calendar folder 13, task folder 14; carol may use neither module).
 */
public class ICalServletTest {

	private final TestWebApp app = new TestWebApp();

	/**
	 * A leading space and nanoTime, appended to each title; titled() finds the imported components
	 * by it.
	 */
	private final String uniq = " " + System.nanoTime();

	private nasObjectWrapper bob;

	@Before
	public void start() throws Exception {
		// null drops no setting; bob logs in directly to create objects on his own connection,
		// which stop() closes.
		app.start(null);
		bob = TestDirectory.login("bob");
	}

	@After
	public void stop() throws Exception {
		app.stop();
		bob.con.close();
	}

	/** the text of the answer, of an error too */
	private static String text(HttpURLConnection c) throws Exception {
		// HttpURLConnection gives no input stream for error codes, so codes of 400 and above read
		// the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8").trim();
	}

	/** GET as the user: the components of the calendar by UID */
	private HashMap export(String user) throws Exception {
		HttpURLConnection c = app.request("GET", user + ":secret", null, null);
		assertEquals(200, c.getResponseCode());
		// Case and spaces are removed before comparing, so "text/calendar; charset=UTF-8" matches.
		assertEquals("text/calendar;charset=utf-8", c.getContentType().toLowerCase().replace(" ", ""));
		ICal calendar = new ICalParser(new StringReader(text(c))).getNext();
		assertEquals("2.0", calendar.getElementByName("VERSION").getValue());
		HashMap byuid = new HashMap();
		ArrayList children = calendar.getChildObjects();
		for (int i = 0; i < children.size(); i++) {
			ICal o = (ICal) children.get(i);
			// A later component with the same UID replaces an earlier one in the map.
			byuid.put(o.getElementByName("UID").getValue(), o);
		}
		return byuid;
	}

	/** the components whose SUMMARY starts with the text */
	private static ArrayList titled(HashMap byuid, String title) {
		ArrayList l = new ArrayList();
		for (java.util.Iterator it = byuid.values().iterator(); it.hasNext();) {
			ICal o = (ICal) it.next();
			// Components without a SUMMARY are skipped instead of failing on null.
			if (o.getElementByName("SUMMARY") != null && o.getElementByName("SUMMARY").getValue().startsWith(title))
				l.add(o);
		}
		return l;
	}

	private static String value(Object component, String name) {
		return ((ICal) component).getElementByName(name).getValue();
	}

	/** PUT as the user: the answer's status and text */
	private String put(String user, String body) throws Exception {
		HttpURLConnection c = app.request("PUT", user + ":secret", null, body);
		return c.getResponseCode() + " " + text(c);
	}

	@Test
	public void exportHasTheSavedAppointmentsAndTasks() throws Exception {
		OXAppointment a = OXAppointment.createOXAppointment(bob);
		a.setFolderID(OXAppointment.DEFAULTFOLDER);
		a.setTitle("Export" + uniq);
		a.setLocation("Room 2");
		a.setStart(new Date(1894010400000L)); // monday 2030-01-07 10:00 UTC
		a.setEnd(new Date(1894014000000L));
		a.setWeeklyRecurrence(1, 2);
		// The until date appears in the RRULE as a date only, UNTIL=20300121.
		a.set("until", new Date(1895184000000L));
		a.addParticipantUser("alice");
		a.save();
		OXTask t = OXTask.createOXTask(bob);
		t.setFolderID(OXTask.DEFAULTFOLDER);
		t.setTitle("Export task" + uniq);
		t.setPriority(OXTask.LOW);
		t.setStatus(OXTask.DONE);
		t.save();

		HashMap byuid = export("bob");
		// The exported UID is the object id of the saved appointment.
		ICal event = (ICal) byuid.get(a.get("object_id").toString());
		assertEquals("VEVENT", event.getType());
		assertEquals("Export" + uniq, value(event, "SUMMARY"));
		assertEquals("Room 2", value(event, "LOCATION"));
		assertEquals("20300107T100000Z", value(event, "DTSTART"));
		assertEquals("FREQ=WEEKLY;UNTIL=20300121;INTERVAL=1;BYDAY=MO", value(event, "RRULE"));
		ICalElement[] attendees = event.getElementsByName("ATTENDEE");
		assertEquals(2, attendees.length);
		// The saving user is listed as an attendee too, so of the two ATTENDEE values the one that
		// is not bob must be alice.
		assertEquals("MAILTO:alice", attendees[0].getValue().equals("MAILTO:bob") ? attendees[1].getValue() : attendees[0].getValue());
		ICal todo = (ICal) byuid.get(t.get("object_id").toString());
		assertEquals("VTODO", todo.getType());
		assertEquals("Export task" + uniq, value(todo, "SUMMARY"));
		// The LOW task priority is exported as 9, and DONE as COMPLETED.
		assertEquals("9", value(todo, "PRIORITY"));
		assertEquals("COMPLETED", value(todo, "STATUS"));

		// carol may use neither module
		assertEquals(0, export("carol").size());
	}

	@Test
	public void importInsertsAndThenUpdatesByUid() throws Exception {
		String body = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1@client.example\r\nSUMMARY:Caf\u00e9" + uniq
			+ "\r\nDTSTART:20300201T090000Z\r\nDTEND:20300201T100000Z\r\nATTENDEE;RSVP=TRUE:MAILTO:alice\r\nEND:VEVENT\r\n"
			+ "BEGIN:VJOURNAL\r\nSUMMARY:Caf\u00e9" + uniq + "\r\nEND:VJOURNAL\r\n"
			+ "BEGIN:VTODO\r\nUID:999999999\r\nSUMMARY:Caf\u00e9 task" + uniq + "\r\nDUE:20300202T090000Z\r\nPRIORITY:1\r\nEND:VTODO\r\n"
			+ "END:VCALENDAR\r\n";
		assertEquals("200 2 saved", put("bob", body));

		HashMap byuid = export("bob");
		ArrayList imported = titled(byuid, "Caf\u00e9" + uniq);
		imported.addAll(titled(byuid, "Caf\u00e9 task" + uniq));
		assertEquals(2, imported.size());
		ICal event = (ICal) imported.get(0);
		ICal todo = (ICal) imported.get(1);
		assertEquals("VEVENT", event.getType());
		assertEquals("20300201T090000Z", value(event, "DTSTART"));
		// The imported attendee alice plus bob make two ATTENDEE entries.
		assertEquals(2, event.getElementsByName("ATTENDEE").length);
		assertEquals("VTODO", todo.getType());
		assertEquals("20300202T090000Z", value(todo, "DUE"));
		assertEquals("1", value(todo, "PRIORITY"));
		// The client's UID 999999999 is not kept; the task is stored under an id of its own.
		assertFalse("999999999".equals(value(todo, "UID")));

		// the exported components, changed and put again, update the stored objects
		ICal root = new ICal();
		// The exported components keep their UIDs, which are the stored object ids, so putting
		// them back updates instead of inserting.
		event.getElementByName("SUMMARY").setValue("Changed" + uniq);
		todo.getElementByName("SUMMARY").setValue("Changed task" + uniq);
		root.addChildObject(event);
		root.addChildObject(todo);
		assertEquals("200 2 saved", put("bob", root.getText()));
		HashMap again = export("bob");
		// The number of components is the same as before the second PUT, so nothing new was
		// inserted.
		assertEquals(byuid.size(), again.size());
		assertEquals("Changed" + uniq, value(again.get(value(event, "UID")), "SUMMARY"));
		assertEquals("Changed task" + uniq, value(again.get(value(todo, "UID")), "SUMMARY"));
		OXTask t = OXTask.createOXTask(bob);
		// Loading the task by its UID as an object id shows the change reached the stored object.
		t.setObjectID(Integer.parseInt(value(todo, "UID")));
		t.load();
		assertEquals("Changed task" + uniq, t.getTitle());
	}

	@Test
	public void importErrors() throws Exception {
		// A body that is no calendar is accepted with nothing saved.
		assertEquals("200 0 saved", put("bob", "no calendar\r\n"));
		// An event without DTSTART gives 409; the answer names the saved count before the
		// exception naming start_date.
		assertEquals("409 0 saved, then: com.calralia.api.OXMandatoryFieldException: missing field: start_date",
			put("bob", "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:No start\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
		// A user without the task module gets 403.
		assertEquals("403 0 saved, then: com.calralia.api.OXPermissionException: no permission to access task modul",
			put("carol", "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nSUMMARY:Not hers\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"));
	}
}
