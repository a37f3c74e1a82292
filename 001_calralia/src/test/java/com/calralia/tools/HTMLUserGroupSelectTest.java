/*
 * Tests HTMLUserGroupSelect, which lets the user pick users and groups through a search, group
 * lists and a directory tree, and which may offer a choice of who may delete the object. setUp
 * opens a UserGroupHandle from the logged-in user's LDAP values, binds the select to the
 * connection and "data_r", and starts the temp data in h. Each request replaces no.user and calls
 * updateTempData, and page renders the usergroupselect template with an empty request. Static
 * getters read the selected and unselected users and groups out of h, and setOwner sets the
 * object's owner in it.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.tools.conf.GlobalConfig;

import com.unboundid.ldap.sdk.LDAPConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTMLUserGroupSelectTest {

	private nasObjectWrapper no;
	private UserGroupHandle ugh;
	private HTMLUserGroupSelect ugs;
	private HashMap h = new HashMap();

	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
		ugh = Factory.newUserGroupHandle(no.getLDAP());
		ugs = new HTMLUserGroupSelect(ugh, no.con, "data_r");
		ugs.initiateTempData(no, h);
	}

	@After
	public void tearDown() throws Exception {
		// Restores the shared SIZELIMIT so a lowered value does not reach other tests.
		ComfireConfig.properties.setProperty("SIZELIMIT", "50");
		ugh.close();
		no.con.close();
	}

	/** One request: the values in no.user, then the temp data updated. */
	private void request(String[] values) {
		no.user = new Hashtable();
		for (int i = 0; i < values.length; i += 2)
			no.user.put(values[i], values[i + 1]);
		ugs.updateTempData(no, h);
	}

	private String page() throws Exception {
		no.user = new Hashtable();
		no.out = new ByteArrayOutputStream();
		ugs.putHTML(no, h, new File(GlobalConfig.getParameter("HTMLPATH"), "en/usergroupselect.html"));
		return ((ByteArrayOutputStream) no.out).toString("UTF-8");
	}

	@Test
	public void picksUsersAndGroupsOnThePage() throws Exception {
		// Right after initiateTempData, the unselected groups are the groups alice belongs to.
		assertEquals(new HashSet(Arrays.asList(new String[] { "developers", "staff" })), HTMLUserGroupSelect.getUnselectedGroups(h));
		// An empty search lists every user.
		request(new String[] { "hugssearchsubmit", "Search", "hugsusersearch", "" });
		// hugsuser and hugsuser0 are both read, so bob and carol are both selected.
		request(new String[] { "hugsusertoselected", "Select", "hugsuser", "bob", "hugsuser0", "carol" });
		// hugsdir opens developers in the tree while staff moves to the selected groups.
		request(new String[] { "hugsgroupstoselected", "Select", "hugsgroup", "staff", "hugsdir", "developers" });
		assertNull(ugs.getError());
		HashMap users = new HashMap();
		users.put("bob", "Baker, Bob");
		users.put("carol", "Clark, Carol");
		// Selected users map uid to display name, surname first.
		assertEquals(users, HTMLUserGroupSelect.getSelectedFSUsers(h));

		String page = page();
		assertTrue(page.contains("<select name=\"hugsuser\" multiple size=\"6\">\n<option value=\"alice\">Adams, Alice</option>\n"
			+ "<option value=\"bob\">Baker, Bob</option>\n<option value=\"\" style=\"color:#b3b3b3\" disabled>Clark, Carol</option>"));
		assertTrue(page.contains("<select name=\"hugsgroupselected\" multiple size=\"4\">\n<option value=\"staff\">staff</option>"));
		assertTrue(page.contains("<select name=\"hugsuserselected\" multiple size=\"4\">\n<option value=\"bob\">Baker, Bob</option>\n"
			+ "<option value=\"carol\">Clark, Carol</option>"));
		// the repeat "loeschen" is written at its tag (no owner yet), and only there
		assertTrue(page.contains("<input type=\"submit\" name=\"hugsdeleteuser\" value=\"Remove\"></td></tr>\n"
			+ "<tr><td colspan=\"2\">May delete: <select name=\"hugsdeleteselected\">\n"
			+ "<option value=\"deletelikewrite0123456789\" selected>(as write)</option>\n<option value=\"alice\">"));
		// The first and last positions match, so the text occurs only once.
		assertEquals(page.indexOf("May delete"), page.lastIndexOf("May delete"));
		assertFalse(page.contains("[repeat") || page.contains("[/repeat]") || page.contains("LANG-ERR"));
		// the directory: developers open with its member, the others closed, sorted
		assertTrue(page.contains("<a href=\"javascript:document.forms[0].hugsdir.value='developers';document.forms[0].submit();\">"
			+ "<img src=\"/images/directory/menu_minus.png\" border=\"0\" align=\"absmiddle\"></a><input type=\"checkbox\" name=\"hugsdirgrp\" "
			+ "value=\"developers\" align=\"middle\">&nbsp;developers (1)</td></tr>\n<tr><td nowrap><img src=\"/images/directory/menu_line.png\" "
			+ "align=\"absmiddle\"><img src=\"/images/directory/menu_lline.png\" border=\"0\" align=\"absmiddle\"><input type=\"checkbox\" "
			+ "name=\"hugsdirusr\" value=\"alice\" align=\"middle\">&nbsp;Adams, Alice</td></tr>\n"));
		// Groups are sorted, and staff comes last and closed, so it gets the plus-end image.
		assertTrue(page.indexOf("&nbsp;sales (2)") < page.indexOf("<img src=\"/images/directory/menu_plus_end.png\" border=\"0\" "
			+ "align=\"absmiddle\"></a><input type=\"checkbox\" name=\"hugsdirgrp\" value=\"staff\" align=\"middle\">&nbsp;staff (3)"));

		// bob owns the object: alice may not change who may delete it
		HTMLUserGroupSelect.setOwner(h, "bob");
		assertFalse(page().contains("May delete"));
	}

	@Test
	public void limitsSearchesAndSkipsTheAllGroup() throws Exception {
		// An empty search with the limit at 2 hits the limit.
		ComfireConfig.properties.setProperty("SIZELIMIT", "2");
		request(new String[] { "hugssearchsubmit", "Search", "hugsusersearch", "" });
		assertEquals("Too many found: only the first ones are shown.", ugs.getError());
		// Raised again so the member listing below is not cut.
		ComfireConfig.properties.setProperty("SIZELIMIT", "50");

		// the members of the groups chosen, the group All (which has none) left out wherever it stands
		request(new String[] { "hugsgroupshowuser", "Show", "hugsgroup", "sales", "hugsgroup0", "All", "hugsgroup1", "developers" });
		assertEquals(new HashSet(Arrays.asList(new String[] { "alice", "bob", "carol" })), HTMLUserGroupSelect.getUnselectedFSUsers(h).keySet());
	}

	@Test
	public void treeTakesEveryTickAndQuotesNames() throws Exception {
		// a group and a user ticked at the same index are both taken
		request(new String[] { "hugstoselected", "Select", "hugsdirgrp0", "sales", "hugsdirusr0", "bob", "hugsdirgrp1", "developers", "hugsdirusr1", "carol" });
		assertEquals(new HashSet(Arrays.asList(new String[] { "sales", "developers" })), HTMLUserGroupSelect.getSelectedGroups(h));
		assertEquals(new HashSet(Arrays.asList(new String[] { "bob", "carol" })), HTMLUserGroupSelect.getSelectedUsers(h));

		// a group name with an apostrophe and quotes stays one value in its checkbox and one string in its link
		LDAPConnection ldap = new LDAPConnection("localhost", TestDirectory.port());
		// In the DN the quotes are escaped with backslashes, while the cn value holds them
		// plainly.
		ldap.add("dn: cn=O'Brien \\\"team\\\",ou=groups,dc=calralia,dc=example", "objectClass: groupOfNames", "cn: O'Brien \"team\"",
			"member: uid=alice,ou=users,dc=calralia,dc=example");
		try {
			String page = page();
			// In the link, the apostrophe gets a backslash and the quotes become &quot;.
			assertTrue(page.contains("<a href=\"javascript:document.forms[0].hugsdir.value='O\\'Brien &quot;team&quot;';document.forms[0].submit();\">"));
			// In the checkbox value and label, the quotes become &quot; and the apostrophe stays
			// as it is.
			assertTrue(page.contains("name=\"hugsdirgrp\" value=\"O'Brien &quot;team&quot;\" align=\"middle\">&nbsp;O'Brien &quot;team&quot; (1)"));
		} finally {
			ldap.delete("cn=O'Brien \\\"team\\\",ou=groups,dc=calralia,dc=example");
			ldap.close();
		}
	}
}
