/*
 * Drives HTMLMagicSelect, which offers a select of the user's own entry, directory groups and a
 * user search, and keeps the chosen users in a map. prefillObject reads the request from no.user
 * and returns the chosen users for the module named by its third argument, here "calendar".
 * writeMagicSelect and writeMagicSelected write their HTML into no.value. The second test shows
 * that a directory that cannot be opened leaves the map and the output untouched.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.thread.nasObject;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTMLMagicSelectTest {

	private nasObjectWrapper no;
	private HTMLMagicSelect ms = new HTMLMagicSelect();

	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
	}

	@After
	public void tearDown() throws Exception {
		no.con.close();
	}

	/**
	 * Replaces the whole request; names missing from values are absent, not kept from before.
	 */
	private void request(String[] values) {
		no.user = new Hashtable();
		for (int i = 0; i < values.length; i += 2)
			no.user.put(values[i], values[i + 1]);
	}

	@Test
	public void picksUsersByGroupAndSearch() throws Exception {
		HashMap gsm = new HashMap();
		request(new String[] { "magicselect", "sales", "show_ldap_user", "1" });
		// Choosing a group while show_ldap_user is set turns on show_calendar in no.global.
		gsm = ms.prefillObject(no, gsm, "calendar");
		assertEquals("true", no.global.get("show_calendar"));
		// Lines added this way come first in the select, ahead of the user's own entry, the clear
		// entry and the sorted groups.
		ms.addLine("mine", "My appointments");
		ms.writeMagicSelect(no);
		assertEquals("<select name=\"magicselect\" onChange=\"this.form.submit();\" class=\"select-magic\">\n"
			+ "<option value=\"mine\">My appointments</option>\n<option value=\"\">Alice Adams</option>\n"
			+ "<option value=\"---DELETE---\">--- Clear  ---</option>\n<option value=\"developers\" >developers</option>\n"
			+ "<option value=\"sales\" selected>sales</option>\n<option value=\"staff\" >staff</option>\n</select>\n", no.value);

		request(new String[] { "ldap_search", "ali" });
		// The search for "ali" adds alice to bob and carol, who were chosen with sales, so all
		// three are shown.
		gsm = ms.prefillObject(no, gsm, "calendar");
		ms.writeMagicSelected(no, gsm);
		assertEquals("<select name=\"magicselected\" class=\"select-magic\">\n<option value=\"\">Selected users</option>\n"
			+ "<option value=\"alice\" style=\"color:#b3b3b3\" disabled>Adams, Alice</option>\n"
			+ "<option value=\"bob\" style=\"color:#b3b3b3\" disabled>Baker, Bob</option>\n"
			+ "<option value=\"carol\" style=\"color:#b3b3b3\" disabled>Clark, Carol</option>\n</select>\n", no.value);

		// the search is remembered while the select stays on it, and forgotten without a choice
		ms.writeMagicSelect(no);
		request(new String[] { "magicselect", ".ldap_search." });
		ms.writeMagicSelect(no);
		// The remembered search is listed under the value .ldap_search. with its text "ali" as
		// label.
		assertTrue(no.value.contains("<option value=\".ldap_search.\" selected>ali</option>\n<option value=\"\">--- Clear ---</option>\n"));
		request(new String[0]);
		ms.writeMagicSelect(no);
		assertFalse(no.value.contains("ldap_search"));

		request(new String[] { "magicselect", "---DELETE---" });
		no.global.put("show_calendar", "true");
		// ---DELETE--- returns a new empty map and leaves gsm with its three users, and it also
		// removes show_calendar.
		assertTrue(ms.prefillObject(no, gsm, "calendar").isEmpty());
		assertEquals(3, gsm.size());
		assertFalse(no.global.containsKey("show_calendar"));
	}

	@Test
	public void keepsTheSelectionWhenTheDirectoryCannotBeOpened() {
		// A nasObject whose getLDAP throws stands for a directory that cannot be reached.
		nasObject down = new nasObject() {
			public ComfireUserLdapValues getLDAP() {
				throw new IllegalStateException("directory down");
			}
		};
		HashMap gsm = new HashMap();
		// The same map object comes back, not a copy.
		assertSame(gsm, new HTMLMagicSelect().prefillObject(down, gsm, "calendar"));
		new HTMLMagicSelect().writeMagicSelect(down);
		// Nothing is written, so value stays null.
		assertNull(down.value);
	}
}
