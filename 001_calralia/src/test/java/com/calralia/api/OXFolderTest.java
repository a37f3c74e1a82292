/*
 * Exercises OXFolder listing, loading, saving and deleting against the demo folder tree with
 * logged-in sessions. Helpers wrap the OXFolder calls (list through setSimpleQuery, load and
 * delete by id and parent, create through a Permission built from rows), while exists and insert
 * work on the tables directly with SQL. Permission rows hold the entity, the role, then the
 * folder, object read, object write and object delete levels, in that order. Tests whose later
 * steps may fail remove the folders they created in finally blocks.
 */
package com.calralia.api;

import static org.junit.Assert.*;

import com.calralia.TestSessions;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.OXFolderTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

/**
 * OXFolder with logged-in demo sessions (stubs/directory/folders.sql: system
 * folders 1-7, standard folders of alice 10-12, bob 13-15, carol 16-18, public folder 20).
 */
public class OXFolderTest extends TestSessions {

	/** the rows of a listing: object id to the folder (its values) */
	private static HashMap rows(OXFolder f) throws Exception {
		// Each row is copied out of data and keyed by object_id, so a repeated id keeps only its
		// last row.
		HashMap rows = new HashMap();
		while (f.getNext()) {
			Object id = f.get("object_id");
			rows.put(id, new HashMap(f.data));
		}
		return rows;
	}

	/**
	 * type picks the kind of folders listed (PRIVATE, PUBLIC, SHARED, GLOBALADDRESSBOOK,
	 * INTERNALUSERS); 9 is refused with a conflict.
	 */
	private static HashMap list(nasObjectWrapper no, Date since, int type) throws Exception {
		OXFolder f = OXFolder.createOXFolder(no);
		f.setSimpleQuery(since, type);
		return rows(f);
	}

	/**
	 * parent must be the direct parent of the folder: asking for 10 under 2 is refused with a
	 * conflict.
	 */
	private static OXFolder load(nasObjectWrapper no, int id, int parent) throws Exception {
		OXFolder f = OXFolder.createOXFolder(no);
		f.set("object_id", new Integer(id));
		f.setFolderID(parent);
		f.load();
		return f;
	}

	/** a new subfolder through save(); rows: entity, role, fp, orp, owp, odp */
	private static int create(nasObjectWrapper no, int parent, String title, int module, int type, Object[][] rows) throws Exception {
		OXFolder f = OXFolder.createOXFolder(no);
		OXFolder.Permission p = f.new Permission();
		for (int i = 0; i < rows.length; i++)
			p.add((String) rows[i][0], ((Integer) rows[i][1]).intValue(), ((Integer) rows[i][2]).intValue(), ((Integer) rows[i][3]).intValue(),
				((Integer) rows[i][4]).intValue(), ((Integer) rows[i][5]).intValue());
		f.setFolderID(parent);
		f.setTitle(title);
		f.setModule(module);
		f.setType(type);
		f.setPermission(p);
		f.save();
		return ((Integer) f.get("object_id")).intValue();
	}

	private static Object[] row(String entity, int role, int fp, int orp, int owp, int odp) {
		return new Object[] { entity, new Integer(role), new Integer(fp), new Integer(orp), new Integer(owp), new Integer(odp) };
	}

	private static final int ADMIN = OXFolder.Permission.ADMIN_USER;

	private static void delete(nasObjectWrapper no, int id, int parent) throws Exception {
		OXFolder f = OXFolder.createOXFolder(no);
		f.set("object_id", new Integer(id));
		f.setFolderID(parent);
		f.delete();
	}

	/**
	 * Reads the table directly, so the result doesn't depend on the session's folder rights.
	 */
	private static boolean exists(nasObjectWrapper no, int id) throws Exception {
		PreparedStatement ps = no.con.prepareStatement("SELECT fuid FROM oxfolder_tree WHERE fuid = ?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		boolean found = rs.next();
		ps.close();
		return found;
	}

	/**
	 * The value must be an Integer; a missing name throws a NullPointerException.
	 */
	private static int intValue(HashMap row, String name) {
		return ((Integer) row.get(name)).intValue();
	}

	@Test
	public void listsPrivatePublicSystemAndDeletedFoldersSinceADate() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper carol = login("carol");
		// With since at 0 every folder is newer, so all folders visible to the user are listed.
		Date epoch = new Date(0);

		HashMap own = list(alice, epoch, OXFolder.PRIVATE);
		assertTrue(own.keySet().containsAll(java.util.Arrays.asList(new Integer[] { new Integer(10), new Integer(11), new Integer(12) })));
		assertFalse(own.containsKey(new Integer(13)));
		assertFalse(own.containsKey(new Integer(20)));
		HashMap calendar = (HashMap) own.get(new Integer(10));
		assertEquals("Calendar", calendar.get("title"));
		assertEquals(OXFolder.CALENDAR, intValue(calendar, "module"));
		assertEquals(OXFolder.PRIVATE, intValue(calendar, "type"));
		// A standard folder's folder_id is its parent, system folder 1.
		assertEquals(1, intValue(calendar, "folder_id"));
		assertEquals(Boolean.TRUE, calendar.get("defaultfolder"));
		assertEquals(OXFolder.TASK, intValue((HashMap) own.get(new Integer(11)), "module"));
		assertEquals(OXFolder.CONTACT, intValue((HashMap) own.get(new Integer(12)), "module"));
		// An hour ahead no folder has changed, so the listing is empty.
		assertEquals(0, list(alice, new Date(System.currentTimeMillis() + 3600000), OXFolder.PRIVATE).size());

		// the public folder reaches carol through the all-users row
		HashMap pub = list(carol, epoch, OXFolder.PUBLIC);
		assertEquals(OXFolder.PUBLIC, intValue((HashMap) pub.get(new Integer(20)), "type"));
		// System folder 2, the parent of the public folders, is not itself in the listing.
		assertFalse(pub.containsKey(new Integer(2)));

		HashMap global = list(carol, epoch, OXFolder.GLOBALADDRESSBOOK);
		assertEquals(1, global.size());
		assertEquals(OXFolder.GLOBALADDRESSBOOK, intValue((HashMap) global.get(new Integer(5)), "type"));
		HashMap ldap = list(carol, epoch, OXFolder.INTERNALUSERS);
		assertEquals(OXFolder.INTERNALUSERS, intValue((HashMap) ldap.get(new Integer(6)), "type"));

		try {
			list(carol, epoch, 9);
			fail("unknown type listed");
		} catch (OXConflictException expected) {
		}

		// a deleted folder is listed by setDeleteQuery from the time of its delete
		Date before = new Date(System.currentTimeMillis() - 2000);
		int id = create(alice, 10, "Old", OXFolder.CALENDAR, OXFolder.PRIVATE, new Object[][] { row("alice", ADMIN, 128, 128, 128, 128) });
		delete(alice, id, 10);
		OXFolder deleted = OXFolder.createOXFolder(alice);
		deleted.setDeleteQuery(before);
		HashMap gone = rows(deleted);
		assertEquals("Old", ((HashMap) gone.get(new Integer(id))).get("title"));
		assertFalse(list(alice, epoch, OXFolder.PRIVATE).containsKey(new Integer(id)));
	}

	@Test
	public void loadGivesTheFolderWithItsPermissionsAndTheUsersRights() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");

		OXFolder f = load(alice, 10, 1);
		assertEquals("Calendar", f.getTitle());
		assertEquals(OXFolder.CALENDAR, f.getModule());
		assertEquals(OXFolder.PRIVATE, f.getType());
		assertEquals(1, f.getFolderID());
		assertTrue(f.isDefaultFolder());
		OXFolder.Permission p = f.getPermission();
		// The only row of alice's calendar folder is alice's own admin row with folder level 128.
		assertEquals(1, p.size());
		p.load("alice");
		assertEquals(ADMIN, p.getRole());
		assertEquals(128, p.getFolderPermission());
		assertTrue(f.canRead());
		assertTrue(f.canWrite());
		// Although alice administers it, the standard folder can't be deleted, matching the
		// refused delete at the end of the file.
		assertFalse(f.canDelete());

		// bob has no row in alice's folder
		OXFolder other = load(bob, 10, 1);
		assertFalse(other.canRead());
		assertFalse(other.canWrite());

		// the public folder: bob sees it through the all-users row, only alice administers it
		OXFolder pub = load(bob, 20, 2);
		assertEquals(OXFolder.PUBLIC, pub.getType());
		assertFalse(pub.isDefaultFolder());
		// The public folder has two rows, alice's admin row and the all-users row, and only the
		// latter applies to bob.
		assertEquals(2, pub.getPermission().size());
		assertTrue(pub.canRead());
		assertFalse(pub.canWrite());
		assertTrue(load(alice, 20, 2).canWrite());

		// A new folder that was never loaded grants no read right.
		assertFalse(OXFolder.createOXFolder(alice).canRead());
	}

	@Test
	public void createRenameMoveAndDeleteASubfolder() throws Exception {
		nasObjectWrapper alice = login("alice");
		int id = create(alice, 10, "Projects", OXFolder.CALENDAR, OXFolder.PRIVATE,
			new Object[][] { row("alice", ADMIN, 128, 128, 128, 128), row("developers", OXFolder.Permission.GROUP, 2, 4, 0, 0) });

		OXFolder f = load(alice, id, 10);
		assertEquals("Projects", f.getTitle());
		assertEquals(OXFolder.CALENDAR, f.getModule());
		assertFalse(f.isDefaultFolder());
		OXFolder.Permission p = f.getPermission();
		assertEquals(2, p.size());
		p.load("developers");
		assertEquals(OXFolder.Permission.GROUP, p.getRole());
		assertEquals(4, p.getObjectReadPermission());

		// rename, and bob gets a row of his own
		f.setTitle("Projects 2");
		// Adding bob to the loaded Permission and saving it keeps the two earlier rows, so three
		// rows are read back.
		p.add("bob", OXFolder.Permission.USER, 2, 2, 2, 0);
		f.setPermission(p);
		f.save();
		f = load(alice, id, 10);
		assertEquals("Projects 2", f.getTitle());
		assertTrue(f.getPermission().contains("bob"));
		assertEquals(3, f.getPermission().size());
		assertTrue(load(login("bob"), id, 10).canRead());

		// move below the public folder, where alice is admin
		f.setFolderID(20);
		f.save();
		assertTrue(OXFolderTools.isSubfolderOf("" + id, "20", alice.con));
		assertFalse(OXFolderTools.isSubfolderOf("" + id, "10", alice.con));
		assertEquals("Projects 2", load(alice, id, 20).getTitle());

		f.delete();
		assertFalse(exists(alice, id));
	}

	@Test
	public void sharedFoldersReachTheUsersOfTheGroupOrTheUserTheyAreSharedWith() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");
		nasObjectWrapper carol = login("carol");
		// bob shares a folder with the developers (alice) and one with carol herself
		int dev = create(bob, 13, "For developers", OXFolder.CALENDAR, OXFolder.PRIVATE,
			new Object[][] { row("bob", ADMIN, 128, 128, 128, 128), row("developers", OXFolder.Permission.SHARE_USER, 2, 4, 2, 0) });
		int toCarol = create(bob, 13, "For carol", OXFolder.TASK, OXFolder.PRIVATE,
			new Object[][] { row("bob", ADMIN, 128, 128, 128, 128), row("carol", OXFolder.Permission.SHARE_USER, 2, 4, 0, 0) });
		try {
			HashMap shared = list(alice, new Date(0), OXFolder.SHARED);
			assertTrue(shared.containsKey(new Integer(dev)));
			assertFalse(shared.containsKey(new Integer(toCarol)));
			// The owner doesn't get his own folders in the SHARED listing.
			assertFalse(list(bob, new Date(0), OXFolder.SHARED).containsKey(new Integer(dev)));

			HashMap carols = list(carol, new Date(0), OXFolder.SHARED);
			assertFalse(carols.containsKey(new Integer(dev)));
			HashMap row = (HashMap) carols.get(new Integer(toCarol));
			assertEquals(OXFolder.SHARED, intValue(row, "type"));
			// A shared folder reports SHARED as its type and also as its folder_id, not bob's
			// folder 13.
			assertEquals(OXFolder.SHARED, intValue(row, "folder_id"));

			OXFolder f = load(alice, dev, 13);
			assertTrue(f.canRead());
			// Folder level 2 on the developers row lets alice read the folder but not write it.
			assertFalse(f.canWrite());
			assertFalse(load(carol, dev, 13).canRead());
		} finally {
			delete(bob, dev, 13);
			delete(bob, toCarol, 13);
		}
	}

	/**
	 * how picks load, save or delete; the class must match exactly, and e.toString() is the
	 * message shown when it doesn't.
	 */
	private static void refused(OXFolder f, Class expected, String how) throws Exception {
		try {
			if (how.equals("load"))
				f.load();
			else if (how.equals("save"))
				f.save();
			else
				f.delete();
			fail(how + " did not throw " + expected.getName());
		} catch (Exception e) {
			assertEquals(e.toString(), expected, e.getClass());
		}
	}

	@Test
	public void missingIdsOtherParentsAndMissingRightsAreRefused() throws Exception {
		nasObjectWrapper alice = login("alice");
		nasObjectWrapper bob = login("bob");

		// Without object_id, load and delete are refused as missing a mandatory field.
		OXFolder f = OXFolder.createOXFolder(alice);
		f.setFolderID(1);
		refused(f, OXMandatoryFieldException.class, "load");
		refused(f, OXMandatoryFieldException.class, "delete");
		// This one has an id but no parent, which load and save also refuse as a missing field.
		f = OXFolder.createOXFolder(alice);
		f.set("object_id", new Integer(10));
		refused(f, OXMandatoryFieldException.class, "load");
		refused(f, OXMandatoryFieldException.class, "save");
		// 10 is no direct subfolder of 2, nor of 4
		f.setFolderID(2);
		refused(f, OXConflictException.class, "load");
		f.setFolderID(4);
		refused(f, OXConflictException.class, "delete");

		// bob may neither create nor change nor delete in alice's folders
		try {
			create(bob, 10, "Intruder", OXFolder.CALENDAR, OXFolder.PRIVATE, new Object[][] { row("bob", ADMIN, 128, 128, 128, 128) });
			fail("bob created a folder in alice's calendar");
		} catch (OXPermissionException expected) {
		}
		// bob has a plain user row with folder level 2, enough to load the folder but not to
		// rename, move or delete it.
		int id = create(alice, 10, "Mine", OXFolder.CALENDAR, OXFolder.PRIVATE,
			new Object[][] { row("alice", ADMIN, 128, 128, 128, 128), row("bob", OXFolder.Permission.USER, 2, 4, 0, 0) });
		try {
			f = load(bob, id, 10);
			f.setTitle("Renamed");
			refused(f, OXPermissionException.class, "save");
			refused(load(bob, id, 10), OXPermissionException.class, "delete");
			f = load(bob, id, 10);
			f.setFolderID(20);
			refused(f, OXPermissionException.class, "save");
			// and no folder goes below itself
			int sub = create(alice, id, "Sub", OXFolder.CALENDAR, OXFolder.PRIVATE, new Object[][] { row("alice", ADMIN, 128, 128, 128, 128) });
			f = load(alice, id, 10);
			// The folder's own subfolder as new parent would make a cycle, so the save is refused
			// with a conflict.
			f.setFolderID(sub);
			refused(f, OXConflictException.class, "save");
			// nor a type or module out of range into a new folder
			try {
				// The empty row array shows that the type check refuses the folder before any
				// permission is needed.
				create(alice, 10, "Bad", OXFolder.CALENDAR, 3, new Object[0][]);
				fail("type 3 saved");
			} catch (OXConflictException expected) {
			}
		} finally {
			delete(alice, id, 10);
		}
		assertFalse(exists(alice, id));
	}

	/** a folder below alice's calendar written straight into the tables, its rows in this order */
	private static int insert(nasObjectWrapper no, String module, Object[][] rows) throws Exception {
		ResultSet rs = no.con.createStatement().executeQuery("SELECT nextval('serial_id')");
		rs.next();
		int id = rs.getInt(1);
		PreparedStatement ps = no.con.prepareStatement("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, creator, owner, created_from, creating_date) "
			+ "VALUES (?, 10, 'Raw', ?, 'private', 'alice', 'alice', 'alice', now())");
		ps.setInt(1, id);
		ps.setString(2, module);
		ps.executeUpdate();
		ps = no.con.prepareStatement("INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (?, ?, ?, ?, ?, ?, ?)");
		for (int i = 0; i < rows.length; i++) {
			ps.setInt(1, id);
			for (int j = 0; j < 6; j++)
				ps.setObject(j + 2, rows[i][j]);
			ps.executeUpdate();
		}
		ps.close();
		return id;
	}

	@Test
	public void aFolderWithoutModuleIsUnbound() throws Exception {
		nasObjectWrapper alice = login("alice");
		int id = insert(alice, null, new Object[][] { row("alice", ADMIN, 128, 128, 128, 128) });
		try {
			// A folder whose module is null loads with the module UNBOUND.
			assertEquals(OXFolder.UNBOUND, load(alice, id, 10).getModule());
		} finally {
			delete(alice, id, 10);
		}
	}

	@Test
	public void canReadAndCanWriteJudgeTheUserNotTheLastPermissionRow() throws Exception {
		nasObjectWrapper alice = login("alice");
		// alice's admin row comes first and bob's user row last, so alice's write and carol's
		// missing read must come from each user's own row.
		int id = insert(alice, "calendar", new Object[][] { row("alice", ADMIN, 128, 128, 128, 128), row("bob", OXFolder.Permission.USER, 2, 4, 0, 0) });
		try {
			assertTrue(load(alice, id, 10).canWrite());
			assertFalse(load(login("carol"), id, 10).canRead());
		} finally {
			delete(alice, id, 10);
		}
	}

	@Test
	public void aFailedDeleteIsReported() throws Exception {
		nasObjectWrapper alice = login("alice");
		// a standard folder can't be deleted
		refused(load(alice, 10, 1), OXConflictException.class, "delete");
		// The refused delete left the standard folder's row in place.
		assertTrue(exists(alice, 10));
	}
}
