/*
 * Tests RightsHandle against the test database, with a fresh connection opened before each test
 * and closed after it. Appointment rows are inserted straight into prg_dates under new ids from
 * the serial_id sequence. Rights, member and notification rows are then written through
 * RightsHandle and read back through its getters and access checks. The group lists passed to the
 * access checks are SQL text of quoted names, in the form that convertGroups produces.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RightsHandleTest {

	/**
	 * Each test opens its own connection and tearDown only closes it. Written rows are never
	 * deleted, so new sequence ids keep each run's rows apart.
	 */
	private Connection con;

	@Before
	public void setUp() throws Exception {
		con = TestDatabase.connect();
	}

	@After
	public void tearDown() throws Exception {
		con.close();
	}

	/**
	 * The query returns a single row, and next() must move onto it before getString can read the
	 * value.
	 */
	private String newId() throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SELECT nextval('serial_id')");
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Sets let the results of RightsHandle be compared without regard to order.
	 */
	private static HashSet set(String[] values) {
		return new HashSet(Arrays.asList(values));
	}

	/**
	 * The new id is stored both as intfield01 and as intfield06. The owner goes to user_right, and
	 * the group right ("g" or "a" here) goes to group_right. The id is returned as a string
	 * because RightsHandle takes string ids.
	 */
	private String newAppointment(String owner, String groupRight, String tid) throws Exception {
		String id = newId();
		PreparedStatement ps = con.prepareStatement("INSERT INTO prg_dates (intfield01, intfield06, user_right, group_right, tid) VALUES (?, ?, ?, ?, ?)");
		ps.setLong(1, Long.parseLong(id));
		ps.setLong(2, Long.parseLong(id));
		ps.setString(3, owner);
		ps.setString(4, groupRight);
		ps.setString(5, tid);
		ps.executeUpdate();
		ps.close();
		return id;
	}

	@Test
	public void grantsAccessByOwnerGroupUserOrAll() throws Exception {
		String id = newAppointment("owner", "g", "owner");
		// The result is 3 for the two group rows plus the one user row. The name "o'brien" checks
		// that a quote survives storage. Since no set holds the all-group name "all", isAllSet
		// stays false.
		assertEquals(3, RightsHandle.insertGroupsAndUser(con, "prg_date_read", id, set(new String[] { "staff", "o'brien" }), set(new String[] { "reader" }), "all"));
		assertEquals(set(new String[] { "staff", "o'brien" }), RightsHandle.getGroups(con, "prg_date_read", id));
		assertEquals(set(new String[] { "reader" }), RightsHandle.getUsers(con, "prg_date_read", id));
		assertFalse(RightsHandle.isAllSet(con, "prg_date_read", id));

		// The owner is granted access through the appointment row even with only the group 'none'.
		// The reader is granted access through its user row, and someone is granted access through
		// 'staff' or through 'o''brien', whose doubled quote matches the stored o'brien. With the
		// group 'x' alone, someone gets no access.
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", id, "owner", "'none'"));
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", id, "reader", "'none'"));
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", id, "someone", "'x','staff'"));
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", id, "someone", "'o''brien'"));
		assertFalse(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", id, "someone", "'x'"));
		assertTrue(RightsHandle.hasAccessNonConsolidation(con, "prg_dates", "prg_date_read", id, "reader", "'x'"));
		// Delete access is given to the owner but not to a plain reader.
		assertFalse(RightsHandle.hasDeleteAccess(con, "prg_dates", "prg_date_read", id, "reader", "'x'"));
		assertTrue(RightsHandle.hasDeleteAccess(con, "prg_dates", "prg_date_read", id, "owner", "'x'"));

		// Once "all" is among the groups, isAllSet is true and any user gets both read and delete
		// access.
		String open = newAppointment("owner", "g", null);
		RightsHandle.insertGroupsAndUser(con, "prg_date_read", open, set(new String[] { "all" }), new HashSet(), "all");
		assertTrue(RightsHandle.isAllSet(con, "prg_date_read", open));
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", open, "anybody", "'x'"));
		assertTrue(RightsHandle.hasDeleteAccess(con, "prg_dates", "prg_date_read", open, "anybody", "'x'"));

		// Group right "a" grants access with no rights rows at all.
		String everyone = newAppointment("owner", "a", null);
		assertTrue(RightsHandle.hasAccess(con, "prg_dates", "prg_date_read", everyone, "anybody", "'x'"));
	}

	@Test
	public void updatesReadAndModifyRowsToTheGivenSets() throws Exception {
		String id = newAppointment("owner", "g", null);
		// The read sets go to prg_date_read and the modify sets go to prg_date_mod. Here the
		// modify group is "all".
		RightsHandle.insertRWGroupsAndUser(con, "prg_date_read", "prg_date_mod", id,
			set(new String[] { "a1", "a2" }), set(new String[] { "u1" }), set(new String[] { "all" }), new HashSet(), "all");
		assertTrue(RightsHandle.isAllSet(con, "prg_date_mod", id));

		// An update replaces the rows with the given sets. For read, a1 goes and a3 comes in; for
		// modify, "all" is replaced by m1.
		RightsHandle.updateRWGroupsAndUser(con, "g", "prg_date_read", "prg_date_mod", id,
			set(new String[] { "a2", "a3" }), set(new String[] { "u2" }), set(new String[] { "m1" }), new HashSet(), "all");
		assertEquals(set(new String[] { "a2", "a3" }), RightsHandle.getGroups(con, "prg_date_read", id));
		assertEquals(set(new String[] { "u2" }), RightsHandle.getUsers(con, "prg_date_read", id));
		assertFalse(RightsHandle.isAllSet(con, "prg_date_mod", id));
		assertEquals(set(new String[] { "m1" }), RightsHandle.getGroups(con, "prg_date_mod", id));

		// With group right "s" and null sets, both tables end up with no groups and no users for
		// the id.
		RightsHandle.updateRWGroupsAndUser(con, "s", "prg_date_read", "prg_date_mod", id, null, null, null, null, "all");
		assertTrue(RightsHandle.getGroups(con, "prg_date_read", id).isEmpty());
		assertTrue(RightsHandle.getUsers(con, "prg_date_mod", id).isEmpty());
	}

	@Test
	public void convertsGroupsToAnSqlList() {
		// Each name is quoted with its inner quotes doubled, and an empty set gives an empty
		// string.
		assertEquals("'o''brien'", RightsHandle.convertGroups(set(new String[] { "o'brien" })));
		assertEquals("", RightsHandle.convertGroups(new HashSet()));
	}

	@Test
	public void keepsMembersAndNotifications() throws Exception {
		// Members are stored under an id alone, without any appointment row.
		String id = newId();
		HashMap members = new HashMap();
		members.put("u1", "User One");
		members.put("u2", null);
		RightsHandle.insertMembers(con, "prg_dates_members", id, members);
		members.remove("u1");
		members.put("u3", "User Three");
		// The second call replaces the first set, so u1 is gone and u3 is added. A null name reads
		// back as "no name available".
		RightsHandle.insertMembers(con, "prg_dates_members", id, members);
		assertEquals(set(new String[] { "u2", "u3" }), RightsHandle.getMembers(con, "prg_dates_members", id));
		HashMap names = RightsHandle.getFSMembers(con, "prg_dates_members", id);
		assertEquals("no name available", names.get("u2"));
		assertEquals("User Three", names.get("u3"));

		// A missing notification reads as "". The second update overwrites 15 with 30, and null
		// removes the value, so it reads as "" again.
		assertEquals("", RightsHandle.getNotification(con, "prg_date_notification", id, "u2"));
		RightsHandle.updateNotification(con, "prg_date_notification", id, "u2", "15");
		RightsHandle.updateNotification(con, "prg_date_notification", id, "u2", "30");
		assertEquals("30", RightsHandle.getNotification(con, "prg_date_notification", id, "u2"));
		RightsHandle.updateNotification(con, "prg_date_notification", id, "u2", null);
		assertEquals("", RightsHandle.getNotification(con, "prg_date_notification", id, "u2"));
	}
}
