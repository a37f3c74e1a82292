/*
 * Tests the paging, counting, page-index HTML and rights checks of NasResultSet on the connection
 * of a logged-in demo user. ROWS yields the 25 integers 1 to 25, so pages and counts have known
 * values. The rights tests insert rows under a fresh serial_id into the date tables and check them
 * as alice, bob and carol.
 */
package com.calralia.tools.sql;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.nasObjectWrapper;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NasResultSetTest {

	private static final String ROWS = "SELECT g FROM generate_series(1, 25) g ORDER BY g";

	private nasObjectWrapper no;
	private NasResultSet nr;

	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
		nr = new NasResultSet(no.con);
	}

	@After
	public void tearDown() throws Exception {
		no.con.close();
	}

	@Test
	public void pagesAndCountsResults() throws Exception {
		// Start 11 with 5 rows gives 11 to 15, so the start counts rows from 1.
		ResultSet page = nr.getResultSet(ROWS, 11, 5);
		StringBuffer values = new StringBuffer();
		while (page.next())
			values.append(page.getInt(1)).append(' ');
		assertEquals("11 12 13 14 15 ", values.toString());

		ResultSet limited = nr.getResultSet(ROWS, 3);
		// With a limit of 3, the count is that of the limited result set, not of the whole query.
		assertEquals(3, nr.getResultSetCount(limited));
		// A limit of 0 does not mean no rows: the set still has a first row.
		assertTrue(nr.getResultSet(ROWS, 0).next());
		assertEquals(25, nr.getResultSetCount(ROWS));

		// Counting an open result set keeps its position: after two next() calls and the count,
		// the cursor is still on the value 2.
		ResultSet all = nr.getResultSet(ROWS);
		all.next();
		all.next();
		assertEquals(25, nr.getResultSetCount(all));
		assertEquals(2, all.getInt(1));
	}

	@Test
	public void indexShowsSitesOfTheResults() {
		// With 25 results and 10 per page, the second element is 3 pages; with 5 results it is 1.
		assertArrayEquals(new String[] { "2", "3" }, nr.getSitePosition(25, 0, 10, 10));
		assertArrayEquals(new String[] { "1", "2" }, nr.getSitePosition(25, 15, 10, 0));
		assertArrayEquals(new String[] { "1", "1" }, nr.getSitePosition(5, 0, 10, 0));
		// Page 2 of 3 is shown bold between the linked numbers 1 and 3, with the separator between
		// numbers and two non-breaking spaces before the linked right arrow.
		String index = nr.getHTMLIndexString(25, 0, "nas?x=1", "list", "", "en", "rs", " | ", 10, 10, "l.gif", "r.gif");
		assertTrue(index.startsWith("<a href=\"nas?x=1&SITE=list&NAS_PREV=rs&SPO_ResultSet_Counterrsen/list="));
		assertTrue(index.contains(">1</a> | <b>2</b> | <a "));
		assertTrue(index.contains(">3</a>&nbsp;&nbsp;<a "));
		assertTrue(index.endsWith("\"><img src=\"r.gif\" border=\"0\" align=\"absmiddle\"></a>"));
		// On the last page the right arrow image is shown without a link.
		String last = nr.getHTMLIndexString(25, 0, "nas?x=1", "list", "", "en", "rs", " | ", 10, 20, "l.gif", "r.gif");
		assertTrue(last.endsWith("<b>3</b>&nbsp;&nbsp;<img src=\"r.gif\" border=\"0\" align=\"absmiddle\">"));
	}

	@Test
	public void checksRightsMembersAndOwners() throws Exception {
		String id = nr.getNextSequenceNumber("serial_id");
		// Two calls in a row give consecutive values, so the sequence advances once per call.
		assertEquals(Long.parseLong(id) + 1, Long.parseLong(nr.getNextSequenceNumber("serial_id")));
		no.con.createStatement().executeUpdate("INSERT INTO prg_dates (intfield01, intfield06, user_right, group_right) VALUES (" + id + ", " + id + ", 'bob', 'g')");
		no.con.createStatement().executeUpdate("INSERT INTO prg_date_read VALUES (" + id + ", 'developers', NULL)");
		no.con.createStatement().executeUpdate("INSERT INTO prg_dates_members (object_id, member_uid) VALUES (" + id + ", 'alice')");

		// Alice may visit: the same wrapper comes back and its site stays null.
		assertSame(no, nr.canUserVisitSite(id, "prg_dates", "prg_date_read", no));
		assertNull(no.site);
		assertTrue(nr.isUserMember(id, "prg_dates_members", "alice"));
		assertFalse(nr.isUserMember(id, "prg_dates_members", "bob"));

		nasObjectWrapper carol = TestDirectory.login("carol");
		// Carol has no right, so the check sends her to the logout site and marks the session to
		// end.
		nr.canUserVisitSite(id, "prg_dates", "prg_date_read", carol);
		assertEquals("en/logout", carol.site);
		assertEquals("true", carol.user.get("NAS_END_SESSION"));
		carol.con.close();

		no.con.createStatement().executeUpdate("INSERT INTO prg_date_mod VALUES (" + id + ", NULL, 'bob')");
		// The owner is taken from the mod table row, where bob was inserted in the third column.
		assertTrue(nr.isUserObjectOwner(id, "prg_date_mod", "bob"));
		assertFalse(nr.isUserObjectOwner(id, "prg_date_mod", "alice"));
	}

	@Test
	public void aFailedRightsCheckLogsOut() throws Exception {
		nasObjectWrapper bob = TestDirectory.login("bob");
		// With its connection closed the check fails, and the failure logs bob out just as a
		// denial would.
		bob.con.close();
		nr.canUserVisitSite("1", "prg_dates", "prg_date_read", bob);
		assertEquals("en/logout", bob.site);
		assertEquals("true", bob.user.get("NAS_END_SESSION"));
	}

	@Test
	public void checksEditRights() throws Exception {
		String id = nr.getNextSequenceNumber("serial_id");
		no.con.createStatement().executeUpdate("INSERT INTO prg_date_mod VALUES (" + id + ", 'developers', NULL)");
		// The group list is a quoted, comma-separated string; alice's groups include developers,
		// named in the mod row, while staff and sales do not.
		assertTrue(nr.isUserAllowedToEdit(id, "prg_date_mod", "alice", no.getMemberInGroups()));
		assertFalse(nr.isUserAllowedToEdit(id, "prg_date_mod", "carol", "'staff','sales'"));
	}
}
