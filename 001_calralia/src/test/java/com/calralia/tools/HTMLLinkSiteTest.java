/*
 * Exercises HTMLLinkSite, which links database objects to one another and renders an object's link
 * page from two template files. Each test logs alice in through TestDirectory and inserts rows
 * straight into the object tables. The request helper puts form values into no.user and passes
 * them to updateTempData. The page helper renders the link page into a byte buffer and returns it
 * as UTF-8 text. The map h carries temporary state between requests and renders, so an object
 * activated through one HTMLLinkSite is seen by another one that shares h.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.api.OXTask;
import com.calralia.groupware.links.AttachmentsDBSupport;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTMLLinkSiteTest {

	private nasObjectWrapper no;
	/**
	 * Temp data shared by every HTMLLinkSite in a test; the activated object travels from one
	 * instance to the next through it.
	 */
	private HashMap h = new HashMap();

	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
		// Base URL that the expected hrefs below are built from.
		no.url = "/servlet/pages";
	}

	@After
	public void tearDown() throws Exception {
		no.con.close();
	}

	/** A new object in the table, and its read rights row if group or user is given. */
	private int object(String table, String owner, String groupright, String name, String readtable, String group, String user) throws Exception {
		// Ids come from the serial_id sequence for every table, so objects in different tables get
		// different ids here.
		int id = Integer.parseInt(new NasResultSet(no.con).getNextSequenceNumber("serial_id"));
		PreparedStatement ps = no.con.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?)");
		ps.setInt(1, id);
		ps.setInt(2, id);
		ps.setString(3, owner);
		ps.setString(4, groupright);
		ps.setString(5, name);
		ps.executeUpdate();
		ps.close();
		// Both group and user may be null; then no rights row is written and only the owner and
		// group right count.
		if (group != null || user != null) {
			ps = no.con.prepareStatement("INSERT INTO " + readtable + " VALUES (?, ?, ?)");
			ps.setInt(1, id);
			ps.setString(2, group);
			ps.setString(3, user);
			ps.executeUpdate();
			ps.close();
		}
		return id;
	}

	/**
	 * values holds name, value pairs and must have an even length; NAS_ID "s1" reappears as
	 * sessionID and NAS_ID in every generated link.
	 */
	private boolean request(HTMLLinkSite hls, String[] values) {
		no.user = new Hashtable();
		no.user.put("NAS_ID", "s1");
		for (int i = 0; i < values.length; i += 2)
			no.user.put(values[i], values[i + 1]);
		// The result is true exactly when the assertions below also find a message in getError.
		return hls.updateTempData(no, h);
	}

	private String page(int id, String table) throws Exception {
		no.out = new ByteArrayOutputStream();
		// Both templates come from the English directory under HTMLPATH.
		File dir = new File(GlobalConfig.getParameter("HTMLPATH"), "en");
		new HTMLLinkSite(String.valueOf(id), table, "field01", "alice").putLinkSite(no, h, new File(dir, "linksite.html"), new File(dir, "linksite_active.html"));
		return ((ByteArrayOutputStream) no.out).toString("UTF-8");
	}

	@Test
	public void linksObjectsOnThePage() throws Exception {
		// The angle brackets in the name let the page show that names are HTML-escaped.
		int project = object("prg_projects", "alice", "s", "Website <relaunch>", null, null, null);
		int document = object("prg_documents", "bob", "a", "Spec", null, null, null);
		// secret has no rights row and bob as owner, so alice cannot see it; howto is readable
		// through the group developers, and forum through alice by name.
		int secret = object("prg_knowledge", "bob", "g", "Secret", null, null, null);
		int howto = object("prg_knowledge", "bob", "g", "Howto", "prg_knowledge_read", "developers", null);
		int forum = object("prg_forums", "bob", "g", "Talk", "prg_forum_read", null, "alice");

		// activate the project on its page, link the document to it on the document's page
		assertFalse(request(new HTMLLinkSite(String.valueOf(project), "prg_projects", "field01", "alice"), new String[] { "hlsactivate", "Activate" }));
		HTMLLinkSite hls = new HTMLLinkSite(String.valueOf(document), "prg_documents", "field01", "alice");
		assertFalse(request(hls, new String[] { "hlscreatelink", "Link", "hlsactselect", String.valueOf(project) }));
		// links that others made to the document
		new AttachmentsDBSupport().createAttachment(no.con, secret, "prg_knowledge", document, "prg_documents");
		new AttachmentsDBSupport().createAttachment(no.con, howto, "prg_knowledge", document, "prg_documents");
		// Here the document is the second object, so the page must also find links stored in this
		// direction.
		new AttachmentsDBSupport().createAttachment(no.con, document, "prg_documents", forum, "prg_forums");

		String page = page(document, "prg_documents");
		assertTrue(page.contains("<h3>Links of the document: Spec</h3>"));
		// sorted by table, the knowledge article bob keeps to himself left out
		String list = page.substring(page.indexOf("<table>"), page.indexOf("</table>"));
		assertFalse(list.contains("Secret"));
		// Rows alternate between the classes row1 and row2, and Forum sorts before Knowledge.
		assertTrue(list.indexOf("<tr class=\"row1\"><td><input type=\"checkbox\" name=\"hlsselect\" value=\"" + forum + "\"></td><td>Forum</td>")
			< list.indexOf("<tr class=\"row2\"><td><input type=\"checkbox\" name=\"hlsselect\" value=\"" + howto + "\"></td><td>Knowledge</td>"));
		// Each link loads three frames, and the last one shows the object through vkn set to its
		// id; the name is escaped inside the anchor.
		assertTrue(list.contains("<tr class=\"row1\"><td><input type=\"checkbox\" name=\"hlsselect\" value=\"" + project + "\"></td><td>Project</td><td>"
			+ "<a href=\"javascript:loadPage('/servlet/pages?sessionID=s1&SITE=top&NAS_ID=s1&SPO_headerType=projects',"
			+ "'/servlet/pages?sessionID=s1&SITE=topArea&NAS_ID=s1&SPO_headerType=projects',"
			+ "'/servlet/pages?sessionID=s1&SITE=projects/projects_show&NAS_ID=s1&vkn=" + project + "', 'null');\">Website &lt;relaunch&gt;</a></td></tr>"));
		// the activated project, linked already: no box to tick
		assertTrue(page.contains("<h4>Activated</h4>\n<table>\n<tr class=\"row1\"><td>&nbsp;</td><td>Project</td><td>Website &lt;relaunch&gt;</td></tr>\n"));
		assertFalse(page.contains("[repeat") || page.contains("[hls"));

		// the same link again; remove it, twice
		assertTrue(request(hls, new String[] { "hlscreatelink", "Link", "hlsactselect", String.valueOf(project) }));
		assertEquals("The link could not be made.", hls.getError());
		hls = new HTMLLinkSite(String.valueOf(document), "prg_documents", "field01", "alice");
		// Both hlsselect and hlsselect0 are read, so several ticked boxes arrive under numbered
		// names; the project link and the forum link are both removed.
		assertFalse(request(hls, new String[] { "hlsdellink", "Remove", "hlsselect", String.valueOf(project), "hlsselect0", String.valueOf(forum) }));
		// A link that is already gone cannot be removed again.
		assertTrue(request(hls, new String[] { "hlsdellink", "Remove", "hlsselect", String.valueOf(project) }));
		assertEquals("The link could not be removed.", hls.getError());
		// isLinked reports whether the object still takes part in any link: the project has lost
		// its only link, and howto keeps its link.
		assertFalse(HTMLLinkSite.isLinked(no.con, "prg_projects", project));
		assertTrue(HTMLLinkSite.isLinked(no.con, "prg_knowledge", howto));

		// linking ended: the page without the activated objects
		assertFalse(request(hls, new String[] { "hlsend", "End" }));
		page = page(document, "prg_documents");
		assertTrue(page.contains("value=\"Activate for linking\">") && !page.contains("Activated") && !page.contains("Talk"));
		assertTrue(page.contains("value=\"" + howto + "\"></td><td>Knowledge</td>"));
	}

	@Test
	public void linksTasksAndContacts() throws Exception {
		int document = object("prg_documents", "alice", "s", "Spec", null, null, null);
		int contact = object("prg_contacts", "alice", "s", "Carl", null, null, null);
		// The task goes through OXTask instead of object, so its id comes from object_id after
		// save.
		OXTask task = OXTask.createOXTask(no);
		task.setFolderID(11);
		task.set("title", "Plan");
		task.save();
		new AttachmentsDBSupport().createAttachment(no.con, document, "prg_documents", ((Integer) task.get("object_id")).intValue(), "prg_tasks");
		new AttachmentsDBSupport().createAttachment(no.con, document, "prg_documents", contact, "prg_contacts");
		String page = page(document, "prg_documents");
		// Contact and task titles both appear as link text, so these tables are resolved to names
		// as well.
		assertTrue(page.contains("'null');\">Carl</a>") && page.contains("'null');\">Plan</a>"));
	}
}
