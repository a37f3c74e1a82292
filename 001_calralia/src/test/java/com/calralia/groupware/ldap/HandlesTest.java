/*
 * Checks the LDAP handles that Factory builds against the directory TestDirectory.start brings up
 * before each test. The user and group handle answers membership, existence, search and name
 * lookups, and the resources handle answers group, resource and availability lookups. Two tests
 * lower SIZELIMIT in ComfireConfig.properties to show that isSizeLimit describes only the most
 * recent search. The last test stops the global LDAP pool to show that handles then return empty
 * results instead of throwing. Each test closes every handle it opens.
 */
package com.calralia.groupware.ldap;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.server.ComfireConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class HandlesTest {

	/**
	 * Built from an empty map in setUp and passed to every handle a test opens.
	 */
	private ComfireUserLdapValues values;

	@Before
	public void setUp() throws Exception {
		// The directory has to be up before any handle is made, because every lookup below
		// searches it.
		TestDirectory.start();
		values = new ComfireUserLdapValues(new HashMap());
	}

	/**
	 * A sorted set equals any Set with the same elements, so results compare equal whatever order
	 * the handle returns them in.
	 */
	private static TreeSet set(String[] values) {
		return new TreeSet(Arrays.asList(values));
	}

	@Test
	public void usersAndGroups() {
		UserGroupHandle ugh = Factory.newUserGroupHandle(values);
		assertEquals(set(new String[] { "developers", "staff" }), ugh.getGroupsForUser("alice"));
		assertEquals(set(new String[] { "developers", "sales", "staff" }), ugh.getGroups());
		// "ale" lies inside "sales" but does not start it, so group search matches anywhere in the
		// name.
		assertEquals(set(new String[] { "sales" }), ugh.searchGroups("ale"));
		assertTrue(ugh.existsGroup("sales"));
		// existsGroup needs the whole name: "sal" starts "sales" but is not found.
		assertFalse(ugh.existsGroup("sal"));
		assertTrue(ugh.existsUser("bob"));
		assertFalse(ugh.existsUser("bo"));
		assertEquals(set(new String[] { "bob", "carol" }), ugh.getUsersInGroup("sales"));
		Map sales = new TreeMap();
		sales.put("bob", "Baker, Bob");
		sales.put("carol", "Clark, Carol");
		// Each uid maps to its display name, surname first and then forename after a comma.
		assertEquals(sales, ugh.getFSUsersInGroup("sales"));
		// An unknown group gives an empty map, not null.
		assertTrue(ugh.getFSUsersInGroup("nosuchgroup").isEmpty());
		assertEquals(set(new String[] { "carol" }), ugh.searchFSUidUsers("ar").keySet());
		// An empty search string matches every user, which is three in this directory.
		assertEquals(3, ugh.searchFSUidUsers("").size());
		// A search string that holds filter syntax such as ")(" finds no user.
		assertTrue(ugh.searchFSUidUsers("a*)(uid=*").isEmpty());
		// getForeSureName returns forename then surname, which is the reverse of the display name
		// order above.
		assertArrayEquals(new String[] { "Bob", "Baker" }, ugh.getForeSureName("bob"));
		// An unknown uid gives two empty strings, not null.
		assertArrayEquals(new String[] { "", "" }, ugh.getForeSureName("nobody"));
		assertFalse(ugh.isSizeLimit());
		ugh.close();
	}

	@Test
	public void resourcesAndResourceGroups() {
		ResourcesHandle rh = Factory.newResourcesHandle(values);
		assertEquals(set(new String[] { "archive", "media", "rooms" }), rh.getGroups());
		assertEquals(set(new String[] { "rooms" }), rh.searchGroups("oo"));
		assertEquals(set(new String[] { "room1", "room2" }), rh.searchResources("room"));
		assertEquals(set(new String[] { "room1", "room2" }), rh.getResourcesInGroup("rooms"));
		assertTrue(rh.isResGroupNotAvailable("archive"));
		assertFalse(rh.isResGroupNotAvailable("rooms"));
		rh.close();
	}

	@Test
	public void searchesStopAtTheSizeLimit() {
		// With the limit at 2, the empty user search, which finds 3 users above, stops at 2 and
		// raises the flag.
		ComfireConfig.properties.setProperty("SIZELIMIT", "2");
		UserGroupHandle ugh = Factory.newUserGroupHandle(values);
		assertEquals(2, ugh.searchFSUidUsers("").size());
		assertTrue(ugh.isSizeLimit());
		// The next search finds one group, which is under the limit, so the flag drops again.
		assertEquals(1, ugh.searchGroups("dev").size());
		assertFalse(ugh.isSizeLimit());
		ugh.close();
	}

	@Test
	public void theSizeLimitTellsOfTheLastSearch() {
		ComfireConfig.properties.setProperty("SIZELIMIT", "1");
		ResourcesHandle rh = Factory.newResourcesHandle(values);
		// The three resource groups are cut to one.
		assertEquals(1, rh.getGroups().size());
		// Both members of rooms come back even with the limit at 1, and the flag stays false.
		assertEquals(set(new String[] { "room1", "room2" }), rh.getResourcesInGroup("rooms"));
		assertFalse(rh.isSizeLimit());
		rh.close();
		// A new handle has its own flag: alice's two groups are cut to one, and this search raises
		// it.
		UserGroupHandle ugh = Factory.newUserGroupHandle(values);
		assertEquals(1, ugh.getGroupsForUser("alice").size());
		assertTrue(ugh.isSizeLimit());
		ugh.close();
	}

	@Test
	public void handlesWithoutDirectoryFindNothing() throws Exception {
		// Once the pool is stopped, getContext returns null, and the handles below report nothing
		// found without throwing.
		GlobalLdapPool.stopLdapPool();
		assertNull(GlobalLdapPool.getContext());
		UserGroupHandle ugh = Factory.newUserGroupHandle(values);
		assertTrue(ugh.getGroupsForUser("alice").isEmpty());
		assertFalse(ugh.existsUser("alice"));
		ugh.close();
		ResourcesHandle rh = Factory.newResourcesHandle(values);
		assertTrue(rh.getGroups().isEmpty());
		rh.close();
	}
}
