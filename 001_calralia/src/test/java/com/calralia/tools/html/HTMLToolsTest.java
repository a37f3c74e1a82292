/*
 * Tests the paging helpers of HTMLTools, the page index markup with form or URL links, the
 * row-size options taken from configuration, and the A–Z link table. tearDown reloads the test
 * settings because one test loads a configuration file that does not exist.
 */
package com.calralia.tools.html;

import static org.junit.Assert.*;

import com.calralia.TestDatabase;
import com.calralia.tools.conf.GlobalConfig;

import org.junit.After;
import org.junit.Test;

public class HTMLToolsTest {

	@After
	public void tearDown() {
		TestDatabase.loadSettings();
	}

	@Test
	public void countsPagesAndCorrectsSkip() {
		// 25 entries at 10 per page give 3 pages. No entries, or a page size of 0, still give 1
		// page. Skip 20 at size 10 is page 3.
		assertEquals(3, HTMLTools.getTotalSites(25, 10));
		assertEquals(1, HTMLTools.getTotalSites(0, 10));
		assertEquals(1, HTMLTools.getTotalSites(25, 0));
		assertEquals(3, HTMLTools.getActSite(20, 10));
		// 17 moves to 20. 47, past the 45 entries, moves to 40, the start of the last page. 40
		// with exactly 40 entries moves back to 30, since a page starting at 40 would be empty.
		assertEquals(20, HTMLTools.correctSkipEntries(17, 10, 45));
		assertEquals(40, HTMLTools.correctSkipEntries(47, 10, 45));
		assertEquals(30, HTMLTools.correctSkipEntries(40, 10, 40));
	}

	@Test
	public void indexLinksPagesAroundTheCurrentOne() {
		// With skip 10, size 10 and 35 entries, page 2 is bold, previous goes to skip 0, next goes
		// to skip 20, and the last link is page 4 at skip 30.
		String index = HTMLTools.getHTMLIndexString("f", "skip", "prev.gif", "next.gif", "|", 10, 10, 35);
		assertTrue(index.startsWith("<a href=\"javascript:document.f.skip.value='0';document.f.submit();\"><img src=\"prev.gif\""));
		assertTrue(index.contains("<b>2</b> | "));
		assertTrue(index.contains("document.f.skip.value='30';document.f.submit();\">4</a> <a href"));
		assertFalse(index.contains(">5<"));
		assertTrue(index.endsWith("document.f.skip.value='20';document.f.submit();\"><img src=\"next.gif\" border=\"0\" align=\"middle\"></a>"));

		String last = HTMLTools.getHTMLIndexString("f", "skip", "prev.gif", "next.gif", "|", 30, 10, 35);
		assertTrue(last.contains("<b>4</b> <img src=\"next.gif\""));

		// With a null previous image the first page gets no previous link.
		String url = HTMLTools.getHTMLUrlIndexString("list?a=1", "c", "skip", null, "n.gif", "|", 0, 10, 15);
		assertEquals("<b>1</b> <b>|</b> <a href=\"list?a=1&skip=10\" class=\"c\">2</a> <a href=\"list?a=1&skip=10\" class=\"c\"><img src=\"n.gif\" border=\"0\" align=\"middle\"></a>", url);

		// a skip more than five pages past the last page lists no page and cuts no markup
		assertEquals("<img src=\"n.gif\" border=\"0\" align=\"middle\">", HTMLTools.getHTMLUrlIndexString("list?a=1", "c", "skip", null, "n.gif", "|", 100, 10, 15));
		assertEquals("<a href=\"javascript:document.f.skip.value='90';document.f.submit();\"><img src=\"prev.gif\" border=\"0\" align=\"middle\"></a> "
			+ "<img src=\"next.gif\" border=\"0\" align=\"middle\">", HTMLTools.getHTMLIndexString("f", "skip", "prev.gif", "next.gif", "|", 100, 10, 15));
	}

	@Test
	public void offersConfiguredPageSizes() {
		TestDatabase.loadSettings();
		// The test settings offer 10, 25, 50 and 100 rows and mark the given size as selected.
		assertEquals("<option value=\"10\">10 rows</option><option value=\"25\" selected>25 rows</option>"
			+ "<option value=\"50\">50 rows</option><option value=\"100\">100 rows</option>", HTMLTools.getRowSelection(25, "rows"));
		// Without a configuration file, a size of 150 still appears as the selected last option.
		GlobalConfig.loadConf("no-such-file");
		assertTrue(HTMLTools.getRowSelection(150, "rows").endsWith("<option value=\"150\" selected>150 rows</option>"));
	}

	@Test
	public void abcLinksEveryLetter() {
		// "[ABC]" in the URL is replaced by each letter. The second argument is the link for
		// "All", and Z's cell carries the end class.
		String abc = HTMLTools.getHTMLABCString("list?l=[ABC]&x=1", "list", "All");
		assertTrue(abc.contains("href=\"list\">All</a>"));
		assertTrue(abc.contains("href=\"list?l=A&x=1\">A</a>"));
		assertTrue(abc.contains("<td class=\"td-address-box-green-end\" align=\"center\">\n<a class=\"address-box-green-link\" target=\"_self\" href=\"list?l=Z&x=1\">Z</a>"));
	}
}
