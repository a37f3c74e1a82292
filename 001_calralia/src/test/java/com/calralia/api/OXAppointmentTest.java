/*
 * Exercises OXAppointment against the database through demo sessions from TestSessions.login,
 * whose connections are closed after each test. Helpers build appointments (app, fill, insert),
 * reload them (load), turn query results into maps of object id to field values (rows, list,
 * search), and read or write tables directly through raw SQL (sql, value). Each test puts uniq
 * into its titles so that rows from earlier runs in the same database don't match its queries.
 * Tests that add folder permissions by SQL drop folder 10 from InitWorker.oxfolderpool before and
 * after, so the folder is read again, and restore the table in finally.
 */
package com.calralia.api;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.TestSessions;
import com.calralia.groupware.InitWorker;
import com.calralia.groupware.nasObjectWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * OXAppointment with logged-in demo sessions (stubs/directory/folders.sql:
 * calendar folders alice 10, bob 13, public folder 20 "Team calendar").
 */
public class OXAppointmentTest extends TestSessions {

	/**
	 * JUnit 4 creates a new instance for each test method, so every test gets its own nanoTime
	 * suffix; the leading space keeps it apart from the title word.
	 */
	private final String uniq = " " + System.nanoTime();

	/** 2030-01-01 00:00 UTC plus hours */
	private static Date at(double hours) {
		// The hours are multiplied out as a double and then truncated to whole milliseconds, so
		// fractions work: at(11.5) adds 41,400,000 ms and at(154.25) adds 555,300,000 ms to the
		// fixed base.
		return new Date(1893456000000L + (long) (hours * 3600000));
	}

	/**
	 * An id of 0 leaves object_id unset, which is how the tests create new appointments; any other
	 * id makes the object address an existing row for load, save or delete.
	 */
	private static OXAppointment app(nasObjectWrapper no, int id) throws Exception {
		OXAppointment a = OXAppointment.createOXAppointment(no);
		if (id != 0)
			a.set("object_id", new Integer(id));
		return a;
	}

	/**
	 * Sets exactly the folder and the three fields that save reports as mandatory (start_date,
	 * end_date, title), so a filled appointment passes those checks.
	 */
	private static void fill(OXAppointment a, int folder, String title, Date start, Date end) {
		a.setFolderID(folder);
		a.set("title", title);
		a.set("start_date", start);
		a.set("end_date", end);
	}

	/**
	 * A one-hour appointment starting the given number of hours after the base, with at most one
	 * extra user, whose confirm status starts at 0; the id is read back from object_id, which save
	 * sets on the object.
	 */
	private static int insert(nasObjectWrapper no, int folder, String title, double start, String participant) throws Exception {
		OXAppointment a = app(no, 0);
		fill(a, folder, title, at(start), at(start + 1));
		if (participant != null)
			a.addParticipantUser(participant, 0);
		a.save();
		return ((Integer) a.get("object_id")).intValue();
	}

	/**
	 * With folder 0 the load runs without a folder id; any other folder must hold the appointment
	 * for this user, or the load throws "object not found" (see bob and folder 20 in the first
	 * test).
	 */
	private static OXAppointment load(nasObjectWrapper no, int id, int folder) throws Exception {
		OXAppointment a = app(no, id);
		if (folder != 0)
			a.setFolderID(folder);
		a.load();
		return a;
	}

	/**
	 * Maps each participant user to its confirm status, so comparing with an expected HashMap
	 * checks names and statuses together, independent of order.
	 */
	private static HashMap users(OXAppointment a) {
		HashMap users = new HashMap();
		for (Iterator it = a.getParticipantUsers(); it.hasNext();) {
			String u = (String) it.next();
			users.put(u, new Integer(a.getParticipantConfirm(u)));
		}
		return users;
	}

	/** the rows of a query: id to its values */
	private static HashMap rows(OXAppointment a) throws Exception {
		// A copy of data is kept per row; keys are object ids, so a repeated id keeps only its
		// last row.
		HashMap rows = new HashMap();
		while (a.getNext())
			rows.put(a.get("object_id"), new HashMap(a.data));
		return rows;
	}

	/**
	 * Picks one of four query setters: deleted with folder 0 calls setDeleteQuery(since), deleted
	 * with a folder calls setDeleteQuery(since, folder), and the same split applies to
	 * setSimpleQuery; e.g. list(bob, since, 13, true) calls setDeleteQuery(since, 13).
	 */
	private static HashMap list(nasObjectWrapper no, Date since, int folder, boolean deleted) throws Exception {
		OXAppointment a = app(no, 0);
		if (deleted && folder == 0)
			a.setDeleteQuery(since);
		else if (deleted)
			a.setDeleteQuery(since, folder);
		else if (folder == 0)
			a.setSimpleQuery(since);
		else
			a.setSimpleQuery(since, folder);
		return rows(a);
	}

	/**
	 * Runs on the session's own connection, so the change is visible to the OXAppointment calls of
	 * that session.
	 */
	private static void sql(nasObjectWrapper no, String sql) throws Exception {
		no.con.createStatement().executeUpdate(sql);
	}

	/**
	 * Only the first column of the first row is returned, as a string; no row gives null, while
	 * count(*) always returns a row and so gives "0".
	 */
	private static String value(nasObjectWrapper no, String sql) throws Exception {
		ResultSet rs = no.con.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * The exception class must match exactly, not a subclass, and the message word for word; fail
	 * throws an AssertionError, which is not an Exception, so a save that succeeds is not
	 * swallowed by this catch.
	 */
	private static void fails(OXAppointment a, Class type, String message) throws Exception {
		try {
			a.save();
			fail("saved: " + message);
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	private static Integer i(int i) {
		return new Integer(i);
	}

	@Test
	public void savesAndLoadsAnAppointmentWithParticipantsResourcesAndAlarm() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		OXAppointment a = app(alice, 0);
		fill(a, OXAppointment.DEFAULTFOLDER, "Review" + uniq, at(10), at(11.5));
		a.setLocation("Room 1");
		a.set("note", "bring notes");
		a.setShownAs(OXAppointment.ABSENT);
		a.setFullTime(true);
		a.set("alarm", i(15));
		a.addParticipantUser("bob", 0);
		// a group takes part through its users (bob, carol)
		a.addParticipantGroup("sales");
		a.addParticipantResource("room1");
		a.save();
		int id = ((Integer) a.get("object_id")).intValue();

		OXAppointment l = load(alice, id, 0);
		assertEquals("Review" + uniq, l.get("title"));
		assertEquals("Room 1", l.getLocation());
		assertEquals("bring notes", l.get("note"));
		assertEquals(at(10), l.get("start_date"));
		assertEquals(at(11.5), l.get("end_date"));
		assertEquals(OXAppointment.ABSENT, l.getShownAs());
		assertTrue(l.isFullTime());
		// private was never set, so it is read back as FALSE.
		assertEquals(Boolean.FALSE, l.get("private"));
		assertEquals("alice", l.get("created_by"));
		assertEquals(i(10), l.get("folder_id"));
		assertEquals(i(10), l.get("personal_folder_id"));
		assertEquals(i(15), l.get("alarm"));
		assertEquals(i(0), l.get("recurrence_type"));
		assertEquals(Boolean.TRUE, l.get("participants"));
		HashMap users = new HashMap();
		users.put("alice", i(0));
		users.put("bob", i(0));
		users.put("carol", i(0));
		assertEquals(users, users(l));
		assertTrue(l.getParticipantResources().next().equals("room1"));

		// bob sees it in his standard folder, without alice's alarm
		OXAppointment b = load(bob, id, 0);
		// For bob the appointment is filed under his own calendar folder 13 while folder_id would
		// still be alice's 10; his alarm is 0 because the alarm of 15 was set by alice.
		assertEquals(i(13), b.get("personal_folder_id"));
		assertEquals(i(0), b.get("alarm"));
		// carol joins only through the group, yet she gets a member row of her own, filed under
		// her calendar folder 16.
		assertEquals("16", value(alice, "SELECT pfid FROM prg_dates_members WHERE member_uid = 'carol' AND object_id = " + id));
		assertEquals("Review" + uniq, load(bob, id, 13).get("title"));
		try {
			load(bob, id, 20);
			fail("loaded from a folder it is not in");
		} catch (OXConflictException expected) {
			assertEquals("object not found", expected.getMessage());
		}
	}

	@Test
	public void updatesMovesAndChecksFieldsAndRights() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int id = insert(alice, 10, "Plan" + uniq, 20, "bob");

		// an update of the loaded appointment keeps its participants and alarm
		OXAppointment u = load(alice, id, 0);
		u.set("title", "Plan B" + uniq);
		// A null location is part of the update and the save still succeeds.
		u.set("location", null);
		u.save();
		OXAppointment l = load(alice, id, 10);
		assertEquals("Plan B" + uniq, l.get("title"));
		assertEquals(new HashSet(Arrays.asList(new String[] { "alice", "bob" })), users(l).keySet());

		// a participant edits it in his own folder (folder_id is the appointment's)
		u = load(bob, id, 13);
		// Loaded by bob, folder_id still reports alice's folder 10; the next line sets his folder
		// 13 so the save runs as a participant's edit.
		assertEquals(i(10), u.get("folder_id"));
		u.setFolderID(13);
		u.set("title", "Plan C" + uniq);
		u.save();
		assertEquals("Plan C" + uniq, load(alice, id, 10).get("title"));

		// a move to the public folder: it shows there for every member
		u = load(alice, id, 10);
		u.setFolderID(20);
		u.save();
		assertEquals(i(20), load(alice, id, 0).get("folder_id"));
		assertEquals(i(20), load(bob, id, 0).get("personal_folder_id"));
		// After the move the appointment is no longer found in alice's private folder 10.
		assertFalse(com.calralia.tools.OXFolderTools.existsObjectInCalendarFolder("" + id, "10", alice.con));

		// there bob may change only his own appointments
		u = load(bob, id, 20);
		u.set("title", "Bob's");
		fails(u, OXPermissionException.class, "no permission to edit this object");

		u = load(alice, id, 20);
		u.set("creation_time", new Date());
		u.set("private", Boolean.TRUE);
		// The refused fields are listed joined by commas in the order shown; creation_time and
		// private both count as not writable for this update.
		fails(u, OXPermissionException.class, "no permission to write fields: creation_time,private");

		OXAppointment n = app(bob, 0);
		fill(n, 10, "In alice's folder", at(1), at(2));
		fails(n, OXPermissionException.class, "no permission to create object");
		n.setFolderID(14);
		// 14 is one of bob's standard folders, but not his calendar, so the folder exists and the
		// type check refuses it.
		fails(n, OXConflictException.class, "wrong folder type");

		// The checks fire in this order: folder_id missing, start_date missing, start_date not a
		// Date, end_date missing, title missing, shown_as outside 1 to 4, then folder_id not an
		// Integer; each step fixes one field to reach the next.
		n = app(alice, 0);
		fails(n, OXConflictException.class, "missing field: folder_id");
		n.setFolderID(10);
		fails(n, OXMandatoryFieldException.class, "missing field: start_date");
		n.set("start_date", "today");
		fails(n, OXConflictException.class, "start_date is not a java.util.Date");
		n.set("start_date", at(1));
		fails(n, OXMandatoryFieldException.class, "missing field: end_date");
		n.set("end_date", at(2));
		fails(n, OXMandatoryFieldException.class, "missing field: title");
		n.set("title", "x");
		n.setShownAs(7);
		fails(n, OXConflictException.class, "shown_as is not between 1 and 4");
		// The string "10" replaces the Integer set by setFolderID, so only the type of folder_id
		// is wrong now.
		n.set("folder_id", "10");
		fails(n, OXConflictException.class, "folder_id is not an integer");

		try {
			app(alice, 0).load();
			fail("loaded without id");
		} catch (OXMandatoryFieldException expected) {
		}
		try {
			// carol has no calendar right, so even creating the object for her session throws
			// before any field is set.
			OXAppointment.createOXAppointment(login("carol"));
			fail("carol has no calendar right");
		} catch (OXPermissionException expected) {
		}
	}

	@Test
	public void savesASeriesAndChangesItsOccurrences() throws Exception {
		nasObjectWrapper alice = login("alice");
		// monday 2030-01-07 10:00 UTC, on mondays and wednesdays up to 2030-01-31
		OXAppointment a = app(alice, 0);
		// at(154) is 6 days and 10 hours after the base; until at(720) is 30 days after it.
		fill(a, 10, "Standup" + uniq, at(154), at(154.25));
		a.set("recurrence_type", i(2));
		a.set("interval", i(1));
		// days is a bit mask; 2 + 8 sets two day bits, and the load below reads back the sum 10.
		a.set("days", i(2 + 8));
		a.set("until", at(720));
		a.save();
		int id = ((Integer) a.get("object_id")).intValue();
		// Right after save, recurrence_id holds the id as a String, while the loaded appointment
		// returns it as an Integer.
		assertEquals("" + id, a.get("recurrence_id"));

		OXAppointment l = load(alice, id, 0);
		assertEquals(i(2), l.get("recurrence_type"));
		assertEquals(i(10), l.get("days"));
		assertEquals(i(1), l.get("interval"));
		assertEquals(at(720), l.get("until"));
		assertEquals(i(0), l.get("recurrence_position"));
		assertEquals(i(id), l.get("recurrence_id"));
		// saving the saved series again escaped as a ClassCastException
		fails(a, OXConflictException.class, "recurrence_type is not an integer");

		// the occurrence of wednesday 2030-01-09 (position 2) moves to 14:00, then changes again
		OXAppointment u = app(alice, id);
		fill(u, 10, "Standup moved" + uniq, at(206), at(206.25));
		u.set("recurrence_position", i(2));
		u.save();
		u = app(alice, id);
		fill(u, 10, "Standup moved again" + uniq, at(206), at(206.5));
		// The second change picks the same occurrence by its original start in milliseconds:
		// at(202) is 154 + 48 hours, the series start two days later.
		u.data.put("recurrence_date_position", new Long(at(202).getTime()));
		u.save();
		// string_agg joins every title with position 2 for the series; getting one title, the
		// latest one, shows that the second change updated the exception row instead of adding
		// another.
		assertEquals("Standup moved again" + uniq, value(alice, "SELECT string_agg(field01, ',') FROM prg_dates WHERE intfield02 = " + id + " AND intfield05 = 2"));
		l = load(alice, id, 0);
		assertEquals("Standup" + uniq, l.get("title"));
		assertEquals(at(154), l.get("start_date"));
		// The series keeps its own title and start, and records the changed occurrence by its
		// original date at(202), not the moved one at(206).
		assertArrayEquals(new Date[] { at(202) }, l.getRecurrenceChangeExceptions());

		// position 0 is the series itself
		u = app(alice, id);
		fill(u, 10, "Standup" + uniq, at(154), at(155));
		u.set("recurrence_position", i(0));
		fails(u, OXConflictException.class, "unknown conflict");
	}

	@Test
	public void deletesOneOccurrenceOrTheWholeSeries() throws Exception {
		// the series delete paths never ran, so deleting one occurrence deleted the series
		nasObjectWrapper alice = login("alice");
		OXAppointment a = app(alice, 0);
		fill(a, 10, "Daily" + uniq, at(154), at(155));
		a.set("recurrence_type", i(1));
		a.set("interval", i(1));
		a.save();
		int id = ((Integer) a.get("object_id")).intValue();
		a = app(alice, id);
		fill(a, 10, "Daily changed" + uniq, at(180), at(181));
		a.set("recurrence_position", i(2));
		a.save();
		// The changed occurrence is a row of its own: intfield02 holds the series id and
		// intfield05 its position.
		int changed = Integer.parseInt(value(alice, "SELECT intfield01 FROM prg_dates WHERE intfield02 = " + id + " AND intfield05 = 2"));

		a = app(alice, id);
		a.set("recurrence_position", i(3));
		// An appointment with the series id and a recurrence_position deletes only that
		// occurrence.
		a.delete();
		load(alice, changed, 0).delete();
		// field07 of the series collects the deleted positions in delete order: 3 first, then 2
		// from deleting the changed occurrence.
		assertEquals("3,2", value(alice, "SELECT field07 FROM prg_dates WHERE intfield01 = " + id));
		assertEquals(null, value(alice, "SELECT intfield01 FROM prg_dates WHERE intfield01 = " + changed));
		assertEquals(2, load(alice, id, 0).getRecurrenceDeleteExceptions().length);

		load(alice, id, 0).delete();
		// Deleting the series by its id leaves no row, neither the series (intfield01) nor any
		// changed occurrence pointing to it (intfield02).
		assertEquals("0", value(alice, "SELECT count(*) FROM prg_dates WHERE intfield01 = " + id + " OR intfield02 = " + id));
	}

	@Test
	public void theDefaultFolderHoldsTheUsersOwnAppointmentsAndParticipations() throws Exception {
		// with the default folder, any appointment id was loaded and deleted under the rights
		// of the user's own folder; a save into an own folder moved another's appointment
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int shared = insert(alice, 10, "Shared" + uniq, 80, "bob");
		int other = insert(alice, 10, "Alone" + uniq, 81, null);
		assertEquals("Shared" + uniq, load(alice, shared, OXAppointment.DEFAULTFOLDER).get("title"));
		assertEquals("Shared" + uniq, load(bob, shared, OXAppointment.DEFAULTFOLDER).get("title"));
		OXAppointment b = app(bob, other);
		b.setFolderID(OXAppointment.DEFAULTFOLDER);
		// The same refusal is checked for both actions: n 0 loads, n 1 deletes, and both must
		// throw "object not found".
		for (int n = 0; n < 2; n++) {
			try {
				if (n == 0)
					b.load();
				else
					b.delete();
				fail("reached alice's appointment through bob's folder");
			} catch (OXConflictException expected) {
				assertEquals("object not found", expected.getMessage());
			}
		}
		b = app(bob, other);
		fill(b, 13, "Taken", at(81), at(82));
		fails(b, OXPermissionException.class, "no permission to edit this object");
		// The refused save left the appointment in alice's folder 10.
		assertEquals("10", value(alice, "SELECT fid FROM prg_dates WHERE field01 = 'Alone" + uniq + "'"));

		OXAppointment d = app(alice, other);
		d.setFolderID(OXAppointment.DEFAULTFOLDER);
		d.delete();
		// Through the default folder alice may delete her own appointment, which no longer has a
		// row afterwards.
		assertEquals(null, value(alice, "SELECT intfield01 FROM prg_dates WHERE intfield01 = " + other));
	}

	@Test
	public void movesASeriesWithItsChangedOccurrences() throws Exception {
		nasObjectWrapper alice = login("alice");
		// since lies 2 seconds before the saves below, so the listings by folder contain the rows
		// this test writes.
		Date since = new Date(System.currentTimeMillis() - 2000);
		OXAppointment a = app(alice, 0);
		fill(a, 10, "Weekly" + uniq, at(154), at(155));
		a.set("recurrence_type", i(2));
		a.set("interval", i(1));
		a.save();
		int id = ((Integer) a.get("object_id")).intValue();
		a = app(alice, id);
		// Position 2 of a weekly series starting at 154 hours falls at 154 + 168 = 322 hours; the
		// change moves it one hour later, to 323.
		fill(a, 10, "Weekly changed" + uniq, at(323), at(324));
		a.set("recurrence_position", i(2));
		a.save();
		a = app(alice, id);
		// Saving the series with folder 20 moves it; the checks below show the changed occurrence
		// moved with it.
		fill(a, 20, "Weekly" + uniq, at(154), at(155));
		a.save();
		Integer changed = new Integer(value(alice, "SELECT intfield01 FROM prg_dates WHERE intfield02 = " + id + " AND intfield05 = 2"));
		assertFalse(list(alice, since, 10, false).containsKey(changed));
		assertTrue(list(alice, since, 20, false).containsKey(changed));
	}

	@Test
	public void listsChangedAndDeletedAppointmentsOfTheFolders() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		Date since = new Date(System.currentTimeMillis() - 2000);
		int mine = insert(alice, 10, "Mine" + uniq, 30, "bob");
		int secret = insert(alice, 10, "Secret" + uniq, 31, null);
		// group_right 's' marks the appointment as private, which later hides it from bob even
		// where he can read alice's folder.
		sql(alice, "UPDATE prg_dates SET group_right = 's' WHERE intfield01 = " + secret);
		int team = insert(alice, 20, "Team" + uniq, 32, null);

		HashMap rows = list(alice, since, 0, false);
		assertTrue(rows.keySet().containsAll(Arrays.asList(new Integer[] { i(mine), i(secret), i(team) })));
		rows = list(bob, since, 0, false);
		assertTrue(rows.containsKey(i(mine)));
		// Without a folder the listing holds the user's own appointments and participations; the
		// team appointment in the public folder is not among bob's, though he lists it through
		// folder 20 below.
		assertFalse(rows.containsKey(i(team)));
		// A since one minute ahead excludes every row written so far, so the listing is empty.
		assertEquals(0, list(alice, new Date(System.currentTimeMillis() + 60000), 0, false).size());

		rows = list(bob, since, OXAppointment.DEFAULTFOLDER, false);
		assertEquals(i(13), ((HashMap) rows.get(i(mine))).get("personal_folder_id"));
		assertFalse(rows.containsKey(i(secret)));
		assertFalse(list(alice, since, 10, false).containsKey(i(team)));
		assertTrue(list(bob, since, 20, false).containsKey(i(team)));

		// a public folder: bob reads his own, alice (through her group) all
		int fid = Integer.parseInt(value(alice, "SELECT nextval('serial_id')"));
		sql(alice, "INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, creator, owner) VALUES (" + fid + ", 2, 'Board', 'calendar', 'public', 'carol', 'carol')");
		// The developers row has object read 4 and the all-users row 2; the assertions below show
		// 4 reads every appointment there, while 2 reads only one's own.
		sql(alice, "INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (" + fid + ", 'developers', 512, 4, 4, 2, 2), ("
			+ fid + ", 'all_ox_users_and_ox_groups', 512, 4, 2, 2, 2)");
		int a = insert(alice, fid, "Board A" + uniq, 33, null);
		int b = insert(bob, fid, "Board B" + uniq, 34, null);
		assertEquals(new HashSet(Arrays.asList(new Integer[] { i(a), i(b) })), list(alice, since, fid, false).keySet());
		assertEquals(new HashSet(Arrays.asList(new Integer[] { i(b) })), list(bob, since, fid, false).keySet());

		// alice's folder shared with bob: her appointments there but the private one
		try {
			// bob gets object read 4 on alice's folder 10; the cached folder is dropped so the new
			// row takes effect.
			sql(alice, "INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (10, 'bob', 1024, 2, 4, 0, 0)");
			InitWorker.oxfolderpool.removeOXFolderObject("10");
			rows = list(bob, since, 10, false);
			assertTrue(rows.containsKey(i(mine)));
			assertFalse(rows.containsKey(i(secret)));
		} finally {
			sql(alice, "DELETE FROM oxfolder_permissions WHERE pid = 10 AND entity = 'bob'");
			InitWorker.oxfolderpool.removeOXFolderObject("10");
		}

		OXAppointment d = app(alice, mine);
		d.delete();
		assertTrue(list(alice, since, 0, true).containsKey(i(mine)));
		// The deleted appointment shows in bob's deleted listing of his folder 13, because he was
		// a participant.
		assertTrue(list(bob, since, 13, true).containsKey(i(mine)));
		assertFalse(list(bob, since, 0, false).containsKey(i(mine)));

		try {
			// Folder 1 is a system folder, not a calendar, so the listing refuses it as unknown.
			list(alice, since, 1, false);
			fail("listed a system folder");
		} catch (OXConflictException expected) {
			assertEquals("unknown folder", expected.getMessage());
		}
	}

	@Test
	public void searchesByPatternFolderSubfoldersAndRange() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int sub = Integer.parseInt(value(alice, "SELECT nextval('serial_id')"));
		sql(alice, "INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, creator, owner) VALUES (" + sub + ", 10, 'Sub', 'calendar', 'private', 'alice', 'alice')");
		sql(alice, "INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (" + sub + ", 'alice', 32768, 128, 128, 128, 128)");
		// 2031-03-10 and 2031-04-20
		int march = insert(alice, 10, "Zebra" + uniq, 10392, null);
		// 10392 hours is 433 days after the base and 11376 is 474 days; the second appointment
		// lies in the subfolder and its title has a suffix.
		int april = insert(alice, sub, "zebra" + uniq + " late", 11376, null);
		insert(alice, 10, "Lion" + uniq, 10392, null);

		// Matching ignores case; without subfolders the appointment in Sub is not searched, and
		// Lion never matches.
		assertEquals(set(march), search(alice, "ZEBRA" + uniq, i(10), false, null, null));
		assertEquals(set(march, april), search(alice, "zeb*" + uniq, i(10), true, null, null));
		// The range runs from 10920 to 11616 hours after the base, so it holds the appointment at
		// 11376 but not the one at 10392.
		assertEquals(set(april), search(alice, "zebra" + uniq, i(10), true, new Date(1932768000000L), new Date(1935273600000L)));
		assertEquals(set(march, april), search(alice, "zebra" + uniq, null, false, null, null));
		// bob has no right on alice's folders, so a search over all folders finds nothing of hers.
		assertEquals(set(), search(bob, "zebra" + uniq, null, false, null, null));
	}

	@Test
	public void searchesASharedFolderAsItsListingShows() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int open = insert(alice, 10, "Okapi" + uniq, 70, null);
		int secret = insert(alice, 10, "Okapi" + uniq, 71, null);
		sql(alice, "UPDATE prg_dates SET group_right = 's' WHERE intfield01 = " + secret);
		try {
			sql(alice, "INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (10, 'bob', 1024, 2, 4, 0, 0)");
			InitWorker.oxfolderpool.removeOXFolderObject("10");
			// With the same sharing row as in the listing test, the search omits the private
			// appointment just as the listing does.
			assertEquals(set(open), search(bob, "okapi" + uniq, i(10), false, null, null));
		} finally {
			sql(alice, "DELETE FROM oxfolder_permissions WHERE pid = 10 AND entity = 'bob'");
			InitWorker.oxfolderpool.removeOXFolderObject("10");
		}
	}

	@Test
	public void searchesByAllItsParticipantsAndResources() throws Exception {
		nasObjectWrapper alice = login("alice");
		OXAppointment a = app(alice, 0);
		fill(a, 10, "Tiger" + uniq, at(60), at(61));
		a.addParticipantUser("bob", 0);
		a.addParticipantResource("room1");
		a.save();
		// This one has bob but no room, and the next has the room but not bob, so the search
		// returns only the first, which has both.
		insert(alice, 10, "Tiger" + uniq, 62, "bob");
		OXAppointment room = app(alice, 0);
		fill(room, 10, "Tiger" + uniq, at(63), at(64));
		room.addParticipantResource("room1");
		room.save();
		OXAppointment s = app(alice, 0);
		// getSearchQuery returns a type that is cast to OXAppointment.SearchQuery; the filters are
		// set on it before createQuery runs the search.
		OXAppointment.SearchQuery q = (OXAppointment.SearchQuery) s.getSearchQuery();
		q.setSearchPattern("Tiger" + uniq);
		q.addParticipant("bob");
		q.addResource("room1");
		s.createQuery(q);
		assertEquals(set(((Integer) a.get("object_id")).intValue()), new HashSet(rows(s).keySet()));
	}

	private static HashSet set(int[] ids) {
		HashSet s = new HashSet();
		for (int n = 0; n < ids.length; n++)
			s.add(i(ids[n]));
		return s;
	}

	private static HashSet set() {
		return set(new int[0]);
	}

	private static HashSet set(int a) {
		return set(new int[] { a });
	}

	private static HashSet set(int a, int b) {
		return set(new int[] { a, b });
	}

	/**
	 * A null folder searches without a folder id and a null from skips the range; to is only used
	 * together with from.
	 */
	private static HashSet search(nasObjectWrapper no, String pattern, Integer folder, boolean subfolders, Date from, Date to) throws Exception {
		OXAppointment a = app(no, 0);
		OXAppointment.SearchQuery q = (OXAppointment.SearchQuery) a.getSearchQuery();
		q.setSearchPattern(pattern);
		if (folder != null)
			q.setFolderID(folder.intValue());
		q.setSubfolderSearch(subfolders);
		if (from != null)
			q.setRange(from, to);
		a.createQuery(q);
		return new HashSet(rows(a).keySet());
	}

	@Test
	public void deleteMailsTheParticipantsAndMovesTheRows() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		OXAppointment a = app(alice, 0);
		fill(a, 20, "Retro" + uniq, at(40), at(41));
		a.setLocation("Cellar");
		a.addParticipantUser("bob", 0);
		a.save();
		int id = ((Integer) a.get("object_id")).intValue();

		try {
			// bob is a participant but not the creator, so in the public folder he may not delete
			// it.
			app(bob, id).delete();
			fail("bob deleted alice's appointment in the public folder");
		} catch (OXPermissionException expected) {
		}

		OXAppointment d = app(alice, id);
		d.setFolderID(20);
		d.delete();
		ArrayList to = new ArrayList();
		MimeMessage[] mails = TestDirectory.mail().getReceivedMessages();
		for (int n = 0; n < mails.length; n++) {
			// Other tests send mails too, so only mails with this test's subject are counted.
			if (mails[n].getSubject().equals("Appointment deleted: Retro" + uniq)) {
				to.add(mails[n].getAllRecipients()[0].toString());
				assertTrue(((String) mails[n].getContent()).indexOf("Location: Cellar") != -1);
				assertEquals("alice@calralia.example", mails[n].getFrom()[0].toString());
			}
		}
		// Only bob gets a mail; alice, who deleted it, gets none.
		assertEquals(Arrays.asList(new String[] { "bob@calralia.example" }), to);
		assertEquals(null, value(alice, "SELECT intfield01 FROM prg_dates WHERE intfield01 = " + id));
		assertEquals("Retro" + uniq, value(alice, "SELECT field01 FROM del_dates WHERE intfield01 = " + id));
		// The deleted appointment's rows move to del_dates and del_dates_members, with one member
		// row each for alice and bob.
		assertEquals("2", value(alice, "SELECT count(*) FROM del_dates_members WHERE object_id = " + id));
		try {
			load(alice, id, 0);
			fail("loaded a deleted appointment");
		} catch (OXConflictException expected) {
			assertEquals("object not found", expected.getMessage());
		}
	}

	@Test
	public void confirmsForOneselfAndWithTheWriteRightForOthers() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int id = insert(alice, 20, "Party" + uniq, 50, "bob");

		try {
			// Confirming needs a loaded appointment; an object with only an id is refused with a
			// conflict.
			app(bob, id).saveConfirm(1);
			fail("confirmed without load");
		} catch (OXConflictException expected) {
		}
		OXAppointment b = load(bob, id, 0);
		b.saveConfirm(1);
		assertEquals(i(1), users(load(alice, id, 0)).get("bob"));
		try {
			b.saveConfirm("alice", 2);
			fail("bob confirmed for alice");
		} catch (OXPermissionException expected) {
		}

		// Loaded through folder 20, where she has the write right, alice may set another member's
		// status, and can set it back to 0.
		OXAppointment a = load(alice, id, 20);
		a.saveConfirm("bob", 2);
		assertEquals(i(2), users(load(bob, id, 0)).get("bob"));
		a.saveConfirm("bob", 0);
		assertEquals(i(0), users(load(bob, id, 0)).get("bob"));
		try {
			a.saveConfirm("carol", 1);
			fail("confirmed for a non-member");
		} catch (OXConflictException expected) {
			// carol is neither a participant nor in a group here, so there is no member row to
			// confirm.
			assertEquals("can not confirm user: carol", expected.getMessage());
		}
	}
}
