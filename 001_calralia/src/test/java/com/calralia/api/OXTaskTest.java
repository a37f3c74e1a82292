/*
 * Exercises OXTask end to end against the logged-in demo sessions: tasks are built with a folder
 * and title, saved, then loaded back by id or listed by query and compared field by field. Helpers
 * wrap the common steps. save returns the object_id that saving assigns, ids drains a query
 * through getNext, and column reads a stored value straight from the database through the
 * session's connection wherever the API shows no such field. refused runs one operation picked by
 * a string and demands exactly the given exception class. Titles carry System.nanoTime so each
 * run's tasks can be told apart from those already stored.
 */
package com.calralia.api;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.TestSessions;
import com.calralia.groupware.InitWorker;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.OXFolderTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * OXTask with logged-in demo sessions (task folders: alice 11, bob 14, carol
 * 17; public task folder 21 of stubs/directory/tasks.sql: alice admin, the group sales of bob
 * and carol creates and reads its own; carol has no task right).
 */
public class OXTaskTest extends TestSessions {

	private static String unique(String title) {
		return title + " " + System.nanoTime();
	}

	/**
	 * Builds an unsaved task. With no object_id set, save creates a new task; setting one, as the
	 * move and update cases do, makes save act on the stored task.
	 */
	private static OXTask task(nasObjectWrapper no, int folder, String title) throws Exception {
		OXTask t = OXTask.createOXTask(no);
		t.setFolderID(folder);
		t.set("title", title);
		return t;
	}

	/**
	 * The cast assumes save has set object_id to an Integer; for a new task that is the id just
	 * assigned.
	 */
	private static int save(OXTask t) throws Exception {
		t.save();
		return ((Integer) t.get("object_id")).intValue();
	}

	/**
	 * A folder of 0 means none is set; the first test shows that load then still reports the
	 * stored folder, 11 for alice's default folder.
	 */
	private static OXTask load(nasObjectWrapper no, int id, int folder) throws Exception {
		OXTask t = OXTask.createOXTask(no);
		t.set("object_id", new Integer(id));
		if (folder != 0)
			t.setFolderID(folder);
		t.load();
		return t;
	}

	/**
	 * Each getNext call moves to the next row of the query set up before and fills the task's
	 * fields from it, so the loop collects every returned object_id as an Integer.
	 */
	private static HashSet ids(OXTask t) throws Exception {
		HashSet ids = new HashSet();
		while (t.getNext())
			ids.add(t.get("object_id"));
		return ids;
	}

	/**
	 * Folder 0 picks the form of setSimpleQuery without a folder; since bounds which tasks come
	 * back, as the hour-ahead case in the list test shows.
	 */
	private static HashSet list(nasObjectWrapper no, Date since, int folder) throws Exception {
		OXTask t = OXTask.createOXTask(no);
		if (folder == 0)
			t.setSimpleQuery(since);
		else
			t.setSimpleQuery(since, folder);
		return ids(t);
	}

	private static Integer id(int id) {
		return new Integer(id);
	}

	/**
	 * Binds the id to the single placeholder of sql and returns the first column of the first row,
	 * or null when no row matches, which the delete checks rely on; closing the statement also
	 * closes its result set.
	 */
	private static String column(nasObjectWrapper no, String sql, int id) throws Exception {
		PreparedStatement ps = no.con.prepareStatement(sql);
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		String value = rs.next() ? rs.getString(1) : null;
		ps.close();
		return value;
	}

	/**
	 * fail throws an AssertionError, which is not an Exception, so it passes the catch and fails
	 * the test; the catch compares classes exactly, so a subclass of expected doesn't count.
	 */
	private static void refused(OXTask t, Class expected, String how) throws Exception {
		try {
			// load, save and delete name the operation; any other word is the participant whose
			// confirmation saveConfirm sets to 1.
			if (how.equals("load"))
				t.load();
			else if (how.equals("save"))
				t.save();
			else if (how.equals("delete"))
				t.delete();
			else
				t.saveConfirm(how, 1);
			fail(how + " did not throw " + expected.getName());
		} catch (Exception e) {
			assertEquals(e.toString(), expected, e.getClass());
		}
	}

	@Test
	public void savesAndLoadsATaskWithItsParticipantsAlarmAndRecurrence() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		String title = unique("Plan");
		OXTask t = task(alice, OXTask.DEFAULTFOLDER, title);
		t.set("note", "first draft");
		// End lies one day after start (1000086400000 - 1000000000000 = 86400000 ms), and
		// date_completed falls between them.
		t.set("start_date", new Date(1000000000000L));
		t.set("end_date", new Date(1000086400000L));
		t.set("date_completed", new Date(1000050000000L));
		t.setPriority(OXTask.HIGH);
		t.setStatus(OXTask.IN_PROGRESS);
		t.setPercentComplete(50);
		t.setTargetCosts(1.5f);
		t.setActualDuration(2);
		// Two hours come back as 120 with type M below, so the duration is read in minutes.
		t.setDurationType("H");
		t.set("private", Boolean.TRUE);
		t.set("alarm", new Integer(15));
		// Type 2 with interval 2 is stored as the recurrence text weekly;interval=2, checked in
		// prg_tasks below.
		t.set("recurrence_type", new Integer(2));
		t.set("interval", new Integer(2));
		t.addParticipantUser("bob", 0);
		// The group sales adds bob and carol, so together with the creator the participants are
		// exactly alice, bob and carol.
		t.addParticipantGroup("sales");
		int id = save(t);

		// Loaded without a folder, the task reports folder 11, where alice's DEFAULTFOLDER put it.
		OXTask l = load(alice, id, 0);
		assertEquals(id(11), l.get("folder_id"));
		assertEquals(title, l.get("title"));
		assertEquals("first draft", l.get("note"));
		assertEquals(1000000000000L, ((Date) l.get("start_date")).getTime());
		assertEquals(1000086400000L, ((Date) l.get("end_date")).getTime());
		assertEquals(1000050000000L, l.getDateCompleted().getTime());
		assertEquals(OXTask.HIGH, l.getPriority());
		assertEquals(OXTask.IN_PROGRESS, l.getStatus());
		assertEquals(50, l.getPercentComplete());
		assertEquals(1.5f, l.getTargetCosts(), 0);
		assertEquals(120f, l.getActualDuration(), 0);
		assertEquals("M", l.getDurationType());
		assertEquals(Boolean.TRUE, l.get("private"));
		assertEquals(id(15), l.get("alarm"));
		assertEquals("alice", l.get("created_by"));
		assertEquals("11", l.get("personal_folder_id"));
		assertEquals(Boolean.TRUE, l.get("participants"));
		HashSet users = new HashSet();
		for (java.util.Iterator it = l.getParticipantUsers(); it.hasNext();)
			users.add(it.next());
		assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "alice", "bob", "carol" })), users);
		assertEquals("weekly;interval=2", column(alice, "SELECT field11 FROM prg_tasks WHERE intfield01 = ?", id));

		// each participant finds it in the own standard folder
		assertEquals("14", load(bob, id, 14).get("personal_folder_id"));
		// Carol can't create an OXTask without a task right, so her folder 17 is read from her
		// member row instead.
		assertEquals("17", column(alice, "SELECT pfid FROM prg_tasks_members WHERE member_uid = 'carol' AND object_id = ?", id));
		// The alarm of 15 belongs to alice's copy; bob's reads 0.
		assertEquals(0, ((Integer) load(bob, id, 14).get("alarm")).intValue());
	}

	@Test
	public void aLoadedTaskSavesAgain() throws Exception {
		// save() refused the recurrence_type 0 that next() puts into every loaded task
		nasObjectWrapper alice = login("alice");
		OXTask t = task(alice, 11, unique("Again"));
		t.set("recurrence_type", new Integer(1));
		t.set("date_completed", new Date(1000050000000L));
		t.set("private", Boolean.TRUE);
		int id = save(t);
		OXTask l = load(alice, id, 11);
		assertEquals(id(0), l.get("recurrence_type"));
		l.set("title", "renamed");
		// The loaded task carries recurrence_type 0, and this save must still keep the stored
		// daily recurrence, the completion date and the private flag.
		l.save();
		l = load(alice, id, 11);
		assertEquals("renamed", l.get("title"));
		assertEquals(1000050000000L, l.getDateCompleted().getTime());
		assertEquals(Boolean.TRUE, l.get("private"));
		assertEquals("daily", column(alice, "SELECT field11 FROM prg_tasks WHERE intfield01 = ?", id));
	}

	@Test
	public void aTaskThatIsNotPrivateReadsBackAsNotPrivate() throws Exception {
		// any stored group_right read as private
		nasObjectWrapper alice = login("alice");
		OXTask t = task(alice, 11, unique("Open"));
		t.set("private", Boolean.FALSE);
		assertEquals(Boolean.FALSE, load(alice, save(t), 11).get("private"));
	}

	@Test
	public void movesAndUpdatesTasksWithinTheRightsOfTheFolders() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		int id = save(task(alice, 11, unique("Move")));

		// A task built for folder 21 with alice's existing object_id moves that task: the id
		// stays, folder 21 replaces 11, and a public folder gives no personal_folder_id.
		OXTask m = task(alice, 21, "moved");
		m.set("object_id", id(id));
		m.save();
		assertEquals(id, ((Integer) m.get("object_id")).intValue());
		assertEquals(21, OXFolderTools.getFolderFromTaskID("" + id, "alice", alice.con));
		assertFalse(OXFolderTools.existsObjectInTaskFolder("" + id, "11", alice.con));
		assertNull(load(alice, id, 21).get("personal_folder_id"));
		assertEquals("moved", load(alice, id, 21).get("title"));

		// bob (group sales) may create in the public folder and change his own tasks only
		OXTask own = task(bob, 21, unique("Bob's"));
		int bobs = save(own);
		own = load(bob, bobs, 21);
		own.setPercentComplete(10);
		own.save();
		assertEquals(10, load(bob, bobs, 21).getPercentComplete());
		// Bob may write in folder 21 but not to alice's task there, and may not create anything in
		// alice's folder 11; the title stays as alice left it.
		OXTask other = task(bob, 21, "taken");
		other.set("object_id", id(id));
		refused(other, OXPermissionException.class, "save");
		refused(task(bob, 11, "into alice's"), OXPermissionException.class, "save");
		assertEquals("moved", load(alice, id, 21).get("title"));

		// an update keeps the members unless participants are given
		OXTask u = task(alice, 11, "back");
		u.set("object_id", id(id));
		// Naming bob as participant on the update puts the task into his folder 14; the next
		// update names nobody and leaves him there.
		u.addParticipantUser("bob", 0);
		u.save();
		assertEquals("14", load(bob, id, 14).get("personal_folder_id"));
		u = task(alice, 11, "again");
		u.set("object_id", id(id));
		u.save();
		assertEquals("14", load(bob, id, 14).get("personal_folder_id"));
	}

	@Test
	public void refusesWrongFoldersFieldsAndValues() throws Exception {
		nasObjectWrapper alice = login("alice");
		try {
			// Without the task right, carol is refused as soon as the task object is created,
			// before any save.
			OXTask.createOXTask(login("carol"));
			fail("carol has no task right");
		} catch (OXPermissionException expected) {
		}
		OXTask t = OXTask.createOXTask(alice);
		t.set("title", "no folder");
		// A task with no folder and one in folder 10, which is none of the task folders listed
		// above, both end in a conflict; a null title is a missing mandatory field.
		refused(t, OXConflictException.class, "save");
		refused(task(alice, 10, "calendar"), OXConflictException.class, "save");
		refused(task(alice, 11, null), OXMandatoryFieldException.class, "save");
		t = task(alice, 11, "field");
		// creation_time is not the caller's to set, so saving it is a permission error.
		t.set("creation_time", new Date());
		refused(t, OXPermissionException.class, "save");

		// names and values pair up by index. Each value is out of range or of the wrong type:
		// percent -1 and 101 sit around the 100 accepted below, and strings are given for status,
		// start_date and alarm.
		String[] names = { OXTask.PERCENT_COMPLETE, OXTask.PERCENT_COMPLETE, OXTask.STATUS, OXTask.STATUS, OXTask.PRIORITY, OXTask.PRIORITY,
			"recurrence_type", OXTask.STATUS, "start_date", "alarm" };
		Object[] values = { id(-1), id(101), id(0), id(6), id(0), id(4), id(5), "1", "today", "soon" };
		for (int i = 0; i < names.length; i++) {
			t = task(alice, 11, "range");
			t.set(names[i], values[i]);
			refused(t, OXConflictException.class, "save");
		}
		t = task(alice, 11, unique("Edges"));
		// The highest percent and the DEFERRED and LOW constants must pass save and come back
		// unchanged.
		t.setPercentComplete(100);
		t.setStatus(OXTask.DEFERRED);
		t.setPriority(OXTask.LOW);
		OXTask l = load(alice, save(t), 11);
		assertEquals(100, l.getPercentComplete());
		assertEquals(OXTask.DEFERRED, l.getStatus());
		assertEquals(OXTask.LOW, l.getPriority());

		// saving a saved series again escaped as a ClassCastException
		t = task(alice, 11, unique("Twice"));
		t.set("recurrence_type", id(1));
		save(t);
		// The saved series still holds its object_id, so this second save is an update, and it
		// must end in a conflict.
		refused(t, OXConflictException.class, "save");

		// Load needs an object_id. With one but no folder, and again with folder 11, task 1 is
		// refused as a conflict.
		refused(OXTask.createOXTask(alice), OXMandatoryFieldException.class, "load");
		t = OXTask.createOXTask(alice);
		t.set("object_id", id(1));
		refused(t, OXConflictException.class, "load");
		t.setFolderID(11);
		refused(t, OXConflictException.class, "load");
	}

	@Test
	public void theDefaultFolderHoldsTheUsersOwnTasksAndParticipations() throws Exception {
		// with the default folder, any task id was loaded and deleted under the rights of the
		// user's own folder; a save into an own folder moved another's task
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		String title = unique("Alice's");
		int other = save(task(alice, 11, title));
		// Bob asks through his DEFAULTFOLDER for alice's task, in which he has no part, so both
		// load and delete must be refused.
		OXTask t = OXTask.createOXTask(bob);
		t.set("object_id", id(other));
		t.setFolderID(OXTask.DEFAULTFOLDER);
		refused(t, OXConflictException.class, "load");
		refused(t, OXConflictException.class, "delete");
		// Saving alice's task into bob's folder 14 is refused, and the task stays in her folder
		// 11.
		t = task(bob, 14, "taken");
		t.set("object_id", id(other));
		refused(t, OXPermissionException.class, "save");
		assertEquals(11, OXFolderTools.getFolderFromTaskID("" + other, "alice", alice.con));

		// Alice herself may load and delete her task through DEFAULTFOLDER; afterwards its row is
		// gone.
		assertEquals(title, load(alice, other, OXTask.DEFAULTFOLDER).get("title"));
		t = OXTask.createOXTask(alice);
		t.set("object_id", id(other));
		t.setFolderID(OXTask.DEFAULTFOLDER);
		t.delete();
		assertNull(column(alice, "SELECT field01 FROM prg_tasks WHERE intfield01 = ?", other));
	}

	@Test
	public void listsTasksByMembershipFolderAndRights() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		// a is alice's task with bob as participant; b is bob's and c is alice's, both in the
		// public folder 21.
		OXTask t = task(alice, 11, unique("Private"));
		t.addParticipantUser("bob", 0);
		Integer a = id(save(t));
		Integer b = id(save(task(bob, 21, unique("Bob's public"))));
		Integer c = id(save(task(alice, 21, unique("Alice's public"))));
		Date epoch = new Date(0);

		// Without a folder, alice gets a and c but not bob's b; DEFAULTFOLDER gives her own folder
		// only, without c.
		HashSet all = list(alice, epoch, 0);
		assertTrue(all.contains(a) && all.contains(c) && !all.contains(b));
		HashSet own = list(alice, epoch, OXTask.DEFAULTFOLDER);
		assertTrue(own.contains(a) && !own.contains(c));
		// As participant, bob finds a in his own folder 14.
		assertTrue(list(bob, epoch, 14).contains(a));
		// As admin of folder 21, alice sees both public tasks there; bob sees only his own.
		HashSet pub = list(alice, epoch, 21);
		assertTrue(pub.contains(b) && pub.contains(c) && !pub.contains(a));
		pub = list(bob, epoch, 21);
		assertTrue(pub.contains(b) && !pub.contains(c));
		// Until alice shares folder 11, bob listing it doesn't get a.
		assertFalse(list(bob, epoch, 11).contains(a));
		// A since set one hour ahead leaves out the task just saved.
		assertFalse(list(alice, new Date(System.currentTimeMillis() + 3600000), 0).contains(a));

		// alice shares her task folder with bob: he sees what shows in it for her
		PreparedStatement ps = alice.con.prepareStatement("INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp) VALUES (11, 'bob', 1024, 2, 4)");
		ps.executeUpdate();
		ps.close();
		InitWorker.oxfolderpool.removeOXFolderObject("11");
		try {
			assertTrue(list(bob, epoch, 11).contains(a));
		} finally {
			// The share is undone and the cache dropped again even when the assertion fails, so
			// later tests see folder 11 with its original rights.
			ps = alice.con.prepareStatement("DELETE FROM oxfolder_permissions WHERE pid = 11 AND entity = 'bob'");
			ps.executeUpdate();
			ps.close();
			InitWorker.oxfolderpool.removeOXFolderObject("11");
		}
	}

	@Test
	public void deleteMailsTheParticipantsAndListsTheDeletedTask() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		// The title holds &, < and >, which the mail subject must carry unchanged.
		String title = unique("R&D <Report>");
		OXTask t = task(alice, 11, title);
		t.set("note", "quarterly");
		t.addParticipantUser("bob", 0);
		int id = save(t);
		// Taken one minute before the delete, so the delete query below takes in this task.
		Date before = new Date(System.currentTimeMillis() - 60000);

		t = OXTask.createOXTask(alice);
		t.set("object_id", id(id));
		// Alice deletes by id alone, with no folder set.
		t.delete();

		MimeMessage mail = null;
		MimeMessage[] received = TestDirectory.mail().getReceivedMessages();
		// A second mail with this subject trips the assertNull, so exactly one must match.
		for (int i = 0; i < received.length; i++) {
			if (received[i].getSubject().equals("Task deleted: " + title)) {
				assertNull("one mail only, to bob", mail);
				mail = received[i];
			}
		}
		assertNotNull(mail);
		// The mail goes to bob, comes from alice, and names both the note and who deleted the
		// task.
		assertEquals("bob@calralia.example", mail.getAllRecipients()[0].toString());
		assertEquals("alice@calralia.example", mail.getFrom()[0].toString());
		String body = mail.getContent().toString();
		assertTrue(body, body.indexOf("quarterly") != -1 && body.indexOf("deleted by alice@calralia.example") != -1);

		// Both the task row and its member rows are gone.
		assertNull(column(alice, "SELECT field01 FROM prg_tasks WHERE intfield01 = ?", id));
		assertNull(column(alice, "SELECT member_uid FROM prg_tasks_members WHERE object_id = ?", id));
		// The delete query lists the task for alice in folder 11 and for bob without a folder,
		// while the normal query no longer does.
		OXTask d = OXTask.createOXTask(alice);
		d.setDeleteQuery(before, 11);
		assertTrue(ids(d).contains(id(id)));
		d = OXTask.createOXTask(bob);
		d.setDeleteQuery(before);
		assertTrue(ids(d).contains(id(id)));
		d = OXTask.createOXTask(alice);
		d.setSimpleQuery(before, 11);
		assertFalse(ids(d).contains(id(id)));

		// bob may delete only his own tasks in the public folder; an id is needed
		int other = save(task(alice, 21, unique("Keep")));
		t = OXTask.createOXTask(bob);
		t.set("object_id", id(other));
		t.setFolderID(21);
		// Bob is refused deleting alice's public task, whose row remains, and a delete with no
		// object_id is a missing mandatory field.
		refused(t, OXPermissionException.class, "delete");
		assertNotNull(column(alice, "SELECT field01 FROM prg_tasks WHERE intfield01 = ?", other));
		refused(OXTask.createOXTask(bob), OXMandatoryFieldException.class, "delete");
	}

	@Test
	public void confirmsForTheUserAndWithWriteRightForOthers() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		OXTask t = task(alice, 11, unique("Confirm"));
		t.addParticipantUser("bob", 0);
		int id = save(t);

		// Bob loads the task through his DEFAULTFOLDER and confirms it for himself with 1; alice
		// then sees his value.
		load(bob, id, OXTask.DEFAULTFOLDER).saveConfirm(1);
		assertEquals(1, load(alice, id, 11).getParticipantConfirm("bob"));
		// Alice, with write right on her own task, sets bob's confirmation to 2, which bob reads
		// back.
		load(alice, id, 11).saveConfirm("bob", 2);
		assertEquals(2, load(bob, id, 14).getParticipantConfirm("bob"));

		// Here the word is the participant: a task never loaded is a conflict, and so is carol,
		// who takes no part in this task.
		refused(OXTask.createOXTask(alice), OXConflictException.class, "bob");
		refused(load(alice, id, 11), OXConflictException.class, "carol");
		int pub = save(task(alice, 21, unique("Public")));
		// Bob takes no part in this public task of alice's, so confirming it for himself is a
		// permission error.
		refused(load(bob, pub, 21), OXPermissionException.class, "bob");
	}
}
