/*
 * Tests HTMLNoticeList, which renders a paged, sortable table of the notes that belong to one
 * object. setUp reserves a new object id sid and inserts 27 notes for it. The page helper puts the
 * object's vkn, a session and a back site into no.user, adds the given pairs, and renders the
 * noticelist template into a byte buffer. The request names hnlsort, hnlentriesonsite and
 * hnlskipentries choose the sort, the page size and the first entry shown.
 */
package com.calralia.tools;

import static org.junit.Assert.*;

import com.calralia.TestDirectory;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTMLNoticeListTest {

	private nasObjectWrapper no;
	private String sid;

	/** 25 notes of a new object that alice may read, 2 that she may not. */
	@Before
	public void setUp() throws Exception {
		no = TestDirectory.login("alice");
		no.url = "/servlet/pages";
		NasResultSet nr = new NasResultSet(no.con);
		// The note ids are drawn right after this one with no other use of the sequence in
		// between, so note i gets id sid + i.
		sid = nr.getNextSequenceNumber("serial_id");
		PreparedStatement ps = no.con.prepareStatement("INSERT INTO prg_notes VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		for (int i = 1; i <= 27; i++) {
			ps.setString(1, nr.getNextSequenceNumber("serial_id"));
			ps.setString(2, sid);
			// Even notes give bob in this column and odd notes give alice; the table below shows
			// alice for note 5.
			ps.setString(3, i % 2 == 0 ? "bob" : "alice");
			// Padding below 10 makes title order match number order: "Note 05" sorts before "Note
			// 10".
			ps.setString(4, (i < 10 ? "Note 0" : "Note ") + i);
			// Note 3 carries an ampersand and a text longer than the cut, to check escaping and
			// shortening.
			ps.setString(5, i == 3 ? "Fish & chips: a description longer than forty characters" : "Text " + i);
			// The day of the month equals i, so date order matches number order.
			ps.setString(6, "2024-03-" + (i < 10 ? "0" : "") + i + " 10:00:00");
			ps.setString(7, i > 25 ? "bob" : "alice");
			// Notes 26 and 27 belong to bob with right "s" and are the two alice cannot read;
			// notes 5, 10 and so on also have "s" but are hers.
			ps.setString(8, i > 25 || i % 5 == 0 ? "s" : "a");
			ps.executeUpdate();
		}
		ps.close();
	}

	@After
	public void tearDown() throws Exception {
		no.con.close();
	}

	private String page(HTMLNoticeList hnl, String[] values) throws Exception {
		no.user = new Hashtable();
		no.user.put("NAS_ID", "s1");
		no.user.put("vkn", sid);
		no.user.put("SITE", "projects/projects_show");
		for (int i = 0; i < values.length; i += 2)
			no.user.put(values[i], values[i + 1]);
		no.out = new ByteArrayOutputStream();
		hnl.putNoticePage(no, new File(GlobalConfig.getParameter("HTMLPATH"), "en/noticelist.html"));
		return ((ByteArrayOutputStream) no.out).toString("UTF-8");
	}

	@Test
	public void listsAPageOfNotes() throws Exception {
		// At 10 a page, 25 notes make 3 pages, and skipping 20 gives the third one. Its previous
		// link sets hnlskipentries back to 10.
		String page = page(new HTMLNoticeList("alice", sid), new String[] { "hnlsort", "titledesc", "hnlentriesonsite", "10", "hnlskipentries", "20" });
		assertTrue(page.contains("<input type=\"hidden\" name=\"hnlskipentries\" value=\"20\">\n<input type=\"hidden\" name=\"hnlsort\" value=\"titledesc\">"));
		assertTrue(page.contains("<p>25 notes, page 3 of 3 <a href=\"javascript:document.forms[0].hnlskipentries.value='10';document.forms[0].submit();\">"
			+ "<img src=\"/images/preview.png\" border=\"0\" align=\"middle\"></a> "));
		assertTrue(page.contains("<option value=\"10\" selected>10 entries</option>"));
		assertTrue(page.contains("<a href=\"/servlet/pages?sessionID=s1&NAS_ID=s1&SITE=notice/notice_newedit&vkn=" + sid + "&BACKSITE=projects/projects_show\">"));
		// the rows 21 to 25 by title, descending, in the two repeats by turns
		String rows = page.substring(page.indexOf("</th></tr>\n") + 11, page.indexOf("</table>"));
		// Each split gives one more piece than there are rows of that class, so both counts lose
		// one.
		assertEquals(5, rows.split("<tr class=\"row1\">").length - 1 + rows.split("<tr class=\"row2\">").length - 1);
		// The first row is note 5, and its link uses id sid + 5.
		assertTrue(rows.startsWith("<tr class=\"row1\"><td><a href=\"/servlet/pages?sessionID=s1&NAS_ID=s1&SITE=notice/notice_show&vkn=" + sid
			+ "&BACKSITE=projects/projects_show&noticevkn=" + (Long.parseLong(sid) + 5) + "\">Note 05</a></td><td>Text 5</td><td>alice</td><td>Mar 5, 2024</td></tr>\n"
			+ "<tr class=\"row2\"><td><a href="));
		// The text of note 3 is cut to 37 characters and given "...", 40 in all, and only then is
		// it escaped.
		assertTrue(rows.indexOf(">Note 04<") < rows.indexOf(">Note 03</a></td><td>Fish &amp; chips: a description longer th...</td><td>alice</td>"));
		// The last row is followed by one more newline before the end of the table.
		assertTrue(rows.endsWith(">Note 01</a></td><td>Text 1</td><td>alice</td><td>Mar 1, 2024</td></tr>\n\n"));
		assertFalse(page.contains("[repeat") || page.contains("[hnl"));
		// The object counts as linked because it has notes.
		assertTrue(HTMLNoticeList.isLinked(no.con, Long.parseLong(sid)));
	}

	@Test
	public void keepsThePageWithinTheNotes() throws Exception {
		// 25 notes at 5 a page: the last page starts at 20
		String page = page(new HTMLNoticeList("alice", sid), new String[] { "hnlsort", "dateasc", "hnlentriesonsite", "5", "hnlskipentries", "25" });
		assertTrue(page.contains("<p>25 notes, page 5 of 5 "));
		assertTrue(page.contains(">Note 21</a>") && page.contains(">Note 25</a>") && !page.contains(">Note 20</a>"));

		HTMLNoticeList hnl = new HTMLNoticeList("alice", sid);
		// A skip that is not a number sets the error and falls back to the first page, which is
		// page 1 of 3 at the default size.
		page = page(hnl, new String[] { "hnlskipentries", "x" });
		assertEquals("The page asked for is not valid.", hnl.getError());
		assertTrue(page.contains("<p>25 notes, page 1 of 3 "));
	}
}
