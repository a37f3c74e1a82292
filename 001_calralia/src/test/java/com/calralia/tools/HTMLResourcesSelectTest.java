/*
 * Tests HTMLResourcesSelect, which lets the user pick resources and resource groups from lists, a
 * search and a tree on one form. setUp opens a ResourcesHandle from the logged-in user's LDAP
 * values and starts the temp data in h. Each request replaces no.user and passes it to
 * updateTempData, and putHTML renders the form from the resourcesselect template. The static
 * getters read the selections back out of h.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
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

public class HTMLResourcesSelectTest {

	private nasObjectWrapper no;
	private ResourcesHandle rh;
	private HTMLResourcesSelect hrs;
	private HashMap h = new HashMap();

	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
		rh = Factory.newResourcesHandle(no.getLDAP());
		hrs = new HTMLResourcesSelect(rh);
		hrs.initiateTempData(no, h);
	}

	@After
	public void tearDown() throws Exception {
		// Tests lower SIZELIMIT in the shared properties, so it is set back to 50 here before the
		// next test starts.
		ComfireConfig.properties.setProperty("SIZELIMIT", "50");
		rh.close();
		no.con.close();
	}

	private void request(String[] values) {
		no.user = new Hashtable();
		for (int i = 0; i < values.length; i += 2)
			no.user.put(values[i], values[i + 1]);
		hrs.updateTempData(no, h);
	}

	private static HashSet set(String[] values) {
		return new HashSet(Arrays.asList(values));
	}

	@Test
	public void picksResourcesOnThePage() throws Exception {
		// the unavailable group archive is not taken
		request(new String[] { "hrsgroupstoselected", "Select", "hrsgroup", "archive", "hrsgroup0", "rooms" });
		// Show lists the members of media and rooms, which are beamer, room1 and room2, in the
		// resource list.
		request(new String[] { "hrsgroupshowres", "Show", "hrsgroup", "media", "hrsgroup0", "rooms" });
		// hrsdir names the group whose branch is open in the tree; this request opens rooms.
		request(new String[] { "hrsrestoselected", "Select", "hrsres", "room2", "hrsdir", "rooms" });
		// A resource ticked in the tree is added to the selected resources.
		request(new String[] { "hrstoselected", "Select", "hrsdirres", "beamer" });
		assertEquals(set(new String[] { "rooms" }), HTMLResourcesSelect.getSelectedGroups(h));
		assertEquals(set(new String[] { "beamer", "room2" }), HTMLResourcesSelect.getSelectedResources(h));
		assertNull(hrs.getError());

		no.user = new Hashtable();
		no.out = new ByteArrayOutputStream();
		hrs.putHTML(no, h, new File(GlobalConfig.getParameter("HTMLPATH"), "en/resourcesselect.html"));
		String page = ((ByteArrayOutputStream) no.out).toString("UTF-8");
		// The unavailable group is still listed, but in grey.
		assertTrue(page.contains("<select name=\"hrsgroup\" multiple size=\"6\">\n<option value=\"archive\" style=\"color:#b3b3b3\">archive</option>\n"
			+ "<option value=\"media\">media</option>\n<option value=\"rooms\">rooms</option>"));
		assertTrue(page.contains("<select name=\"hrsres\" multiple size=\"6\">\n<option value=\"beamer\">beamer</option>\n"
			+ "<option value=\"room1\">room1</option>\n<option value=\"room2\">room2</option>"));
		assertTrue(page.contains("<select name=\"hrsresselected\" multiple size=\"4\">\n<option value=\"beamer\">beamer</option>\n"
			+ "<option value=\"room2\">room2</option>"));
		// In the tree the unavailable group's checkbox is disabled, and its member count still
		// shows.
		assertTrue(page.contains("value=\"archive\" align=\"middle\" disabled>&nbsp;archive (1)</td></tr>"));
		// rooms is the open branch: a minus sign, its count of 2, and its members listed under it.
		assertTrue(page.contains("<img src=\"/images/directory/menu_minus_end.png\" border=\"0\" align=\"absmiddle\"></a><input type=\"checkbox\" "
			+ "name=\"hrsdirgrp\" value=\"rooms\" align=\"middle\">&nbsp;rooms (2)</td></tr>\n<tr><td nowrap><img src=\"/images/directory/empty.png\" "
			+ "align=\"absmiddle\"><img src=\"/images/directory/menu_tline.png\" border=\"0\" align=\"absmiddle\"><input type=\"checkbox\" "
			+ "name=\"hrsdirres\" value=\"room1\" align=\"middle\">&nbsp;room1</td></tr>\n"));
		// beamer is only a member of media, which stays closed, so it has no tree checkbox.
		assertFalse(page.contains("LANG-ERR") || page.contains("value=\"beamer\" align"));

		ComfireConfig.properties.setProperty("SIZELIMIT", "2");
		// An empty search with the limit at 2 hits the limit and sets this message.
		request(new String[] { "hrssearchsubmit", "Search", "hrsressearch", "" });
		assertEquals("Too many found: only the first ones are shown.", hrs.getError());
	}

	@Test
	public void treeTakesEveryTickAndQuotesNames() throws Exception {
		// a group and a resource ticked at the same index are both taken
		request(new String[] { "hrstoselected", "Select", "hrsdirgrp0", "rooms", "hrsdirres0", "beamer", "hrsdirgrp1", "media", "hrsdirres1", "room1" });
		assertEquals(set(new String[] { "rooms", "media" }), HTMLResourcesSelect.getSelectedGroups(h));
		assertEquals(set(new String[] { "beamer", "room1" }), HTMLResourcesSelect.getSelectedResources(h));

		// a group name with an apostrophe stays one string in the script of its link
		LDAPConnection ldap = new LDAPConnection("localhost", TestDirectory.port());
		ldap.add("dn: cn=O'Brien team,ou=resourcegroups,dc=calralia,dc=example", "objectClass: groupOfNames", "cn: O'Brien team",
			"member: cn=beamer,ou=resources,dc=calralia,dc=example");
		try {
			no.user = new Hashtable();
			no.out = new ByteArrayOutputStream();
			hrs.putHTML(no, h, new File(GlobalConfig.getParameter("HTMLPATH"), "en/resourcesselect.html"));
			String page = ((ByteArrayOutputStream) no.out).toString("UTF-8");
			// Inside the script string, the apostrophe is escaped with a backslash.
			assertTrue(page.contains("<a href=\"javascript:document.forms[0].hrsdir.value='O\\'Brien team';document.forms[0].submit();\">"));
			// In the checkbox value, the apostrophe becomes &#39;, and the label shows it as
			// typed.
			assertTrue(page.contains("name=\"hrsdirgrp\" value=\"O&#39;Brien team\" align=\"middle\">&nbsp;O'Brien team (1)"));
		} finally {
			ldap.delete("cn=O'Brien team,ou=resourcegroups,dc=calralia,dc=example");
			ldap.close();
		}
	}
}
