/*
 * Drives UserGroupCorrect over two temp maps of HTMLUserGroupSelect, one for the read page and one
 * for the write page, set up for alice against a test directory. Each correction takes the current
 * group right ("s", "g" or "a") and returns the right that follows from the selections. The tests
 * check both that result and the selections left in each map. Steps within a test run on the same
 * maps, so each assertion depends on what the earlier steps left there.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.TestSessions;
import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UserGroupCorrectTest extends TestSessions {

	/**
	 * The handle is created in setUp and closed in tearDown.
	 */
	private UserGroupHandle ugh;
	private UserGroupCorrect ugc;
	private HashMap read = new HashMap();
	private HashMap write = new HashMap();

	@Before
	public void setUp() throws Exception {
		// The directory is started before the handle that reads from it is created.
		TestDirectory.start();
		ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(new HashMap()));
		// "All" is the name of the all-group in every correction.
		ugc = new UserGroupCorrect(ugh, "All");
		HTMLUserGroupSelect ugs = new HTMLUserGroupSelect(ugh);
		ugs.initiateTempData("alice", read);
		ugs.initiateTempData("alice", write);
	}

	@After
	public void tearDown() {
		ugh.close();
	}

	private static HashSet set(String[] values) {
		return new HashSet(Arrays.asList(values));
	}

	/** The selected groups and the selected users (uid=name) of a temp map. */
	private static String selected(HashMap h) {
		// Sorting makes the text stable, for example "[sales, staff] {bob=Baker, Bob}".
		return new TreeSet(HTMLUserGroupSelect.getSelectedGroups(h)) + " " + new TreeMap(HTMLUserGroupSelect.getSelectedFSUsers(h));
	}

	@Test
	public void correctsTheWriteAndReadPages() {
		ugc.addAllString(read);
		assertTrue(HTMLUserGroupSelect.getUnselectedGroups(read).contains("All"));

		// who may write may read: bob is added to read, with his name from the directory
		HTMLUserGroupSelect.setSelectedGroups(read, set(new String[] { "staff" }));
		HTMLUserGroupSelect.setSelectedGroups(write, set(new String[] { "sales" }));
		// The instance form takes uids and fills in the display names through the handle, which is
		// how bob gets "Baker, Bob".
		new HTMLUserGroupSelect(ugh).setSelectedUsers(write, set(new String[] { "bob" }));
		// Whoever may write is copied into read, giving sales beside staff plus bob, and the right
		// rises from "s" to "g".
		assertEquals("g", ugc.correctUserGroupOnWritePage(read, write, "s"));
		assertEquals("[sales, staff] {bob=Baker, Bob}", selected(read));

		// read cut down to staff and bob: write keeps only what read has
		HTMLUserGroupSelect.setSelectedGroups(read, set(new String[] { "staff" }));
		// Write loses sales, which read no longer has, but keeps bob.
		assertEquals("g", ugc.correctUserGroupOnReadPage(read, write, "s"));
		assertEquals("[] {bob=Baker, Bob}", selected(write));

		// All on read stands alone and raises s to g; All on write: All on both
		HTMLUserGroupSelect.setSelectedGroups(read, set(new String[] { "All", "sales" }));
		// All beside sales on read leaves All alone and raises "s" to "g".
		assertEquals("g", ugc.correctUserGroupOnReadPage(read, write, "s"));
		assertEquals("[All] {}", selected(read));
		HTMLUserGroupSelect.setSelectedGroups(read, new HashSet());
		HTMLUserGroupSelect.setSelectedGroups(write, set(new String[] { "All", "staff" }));
		assertEquals("a", ugc.correctUserGroupOnWritePage(read, write, "g"));
		assertEquals("[All] {}", selected(read));
		assertEquals("[All] {}", selected(write));
		// The draft page correction is static and is given the all-group name directly.
		assertEquals("a", UserGroupCorrect.correctUserGroupOnDraftPage(read, write, "s", "All"));

		// read emptied while write has All: nobody but the owner
		HTMLUserGroupSelect.setSelectedGroups(read, new HashSet());
		// Emptying read clears write and drops the right to "s" on every page.
		assertEquals("s", ugc.correctUserGroupOnReadPage(read, write, "a"));
		assertEquals("[] {}", selected(write));
		assertEquals("s", ugc.correctUserGroupOnWritePage(read, write, "a"));
		assertEquals("s", UserGroupCorrect.correctUserGroupOnDraftPage(read, write, "g", "All"));
	}

	@Test
	public void switchesTheGroupRight() throws Exception {
		HTMLUserGroupSelect.setSelectedGroups(read, set(new String[] { "staff" }));
		HTMLUserGroupSelect.setSelectedUsers(write, new HashMap(ugh.getFSUsersInGroup("sales")));
		// Arguments are the old right and then the new one. A switch to "a" sets All on both maps.
		// From "a" to "g" keeps "a" while All stays selected, and "a" to "s" clears read. From
		// "s", "g" stays "s" with read empty, while "a" is reached. Keeping "g" returns "g".
		assertEquals("a", ugc.correctUserGroupOnDataPage("g", "a", read, write));
		assertEquals("[All] {}", selected(read));
		assertEquals("[All] {}", selected(write));
		assertEquals("a", ugc.correctUserGroupOnDataPage("a", "g", read, write));
		assertEquals("[All] {}", selected(read));
		assertEquals("s", ugc.correctUserGroupOnDataPage("a", "s", read, write));
		assertEquals("[] {}", selected(read));
		assertEquals("s", ugc.correctUserGroupOnDataPage("s", "g", read, write));
		assertEquals("a", ugc.correctUserGroupOnDataPage("s", "a", read, write));
		assertEquals("g", ugc.correctUserGroupOnDataPage("g", "g", read, write));

		// All chosen on read beside other groups: read takes write's selection, only on a choosing
		// request (its values in a page's no.user)
		HTMLUserGroupSelect.setSelectedGroups(write, set(new String[] { "sales" }));
		HTMLUserGroupSelect.setSelectedUsers(write, new HashMap(ugh.getFSUsersInGroup("developers")));
		nasObjectWrapper no = login("alice");
		// A request with only the choosing button leaves All on read.
		no.user.put("hugsgroupstoselected", "Select");
		ugc.testRemoveAllRead(read, write, no.user, "All");
		assertEquals("[All] {}", selected(read));
		no.user.put("hugsgroup", "All");
		// Once "hugsgroup" is "All", read takes write's groups (sales) and users (alice, from the
		// developers group).
		ugc.testRemoveAllRead(read, write, no.user, "All");
		assertEquals("[sales] {alice=Adams, Alice}", selected(read));
		HTMLUserGroupSelect.setSelectedGroups(write, set(new String[] { "All" }));
		// All is removed from write while its users stay.
		ugc.testRemoveAllWrite(write, no.user);
		assertEquals("[] {alice=Adams, Alice}", selected(write));
	}
}
