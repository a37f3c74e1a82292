/*
 * Checks that VCardImport.getVCARD turns a .vcf file into a list with one HashMap per
 * BEGIN:VCARD…END:VCARD block. Properties land under fixed keys such as lastname, phone or
 * privatestreet, and the work address, company and URL go in a nested map under "ADR". A second
 * test checks that a quoted-printable note declared as UTF-8 comes back as the right characters.
 */
package com.calralia.tools.webdav;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class VCardImportTest {

	@Test
	public void readsOneMapPerCard() throws Exception {
		File file = File.createTempFile("cards", ".vcf");
		// The file is removed when the JVM exits, so each run leaves no cards behind.
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// The first card covers every property mapped. Its TEL parameters choose the key:
		// WORK;VOICE gives phone, CELL gives mobile, WORK;FAX gives fax and HOME gives
		// privatephone. The second card has no TEL or ADR, and its NOTE is folded onto an indented
		// continuation line.
		out.write(("BEGIN:VCARD\nVERSION:2.1\nN:Doe;John;;Dr.\nORG:ACME;Sales\n"
			+ "TEL;WORK;VOICE:111\nTEL;CELL:222\nTEL;WORK;FAX:333\nTEL;HOME:444\n"
			+ "EMAIL;INTERNET:john@example.org\nTITLE:Boss\nBDAY:1970-01-31\n"
			+ "ADR;WORK:;;Main St 1;Town;State;12345;Land\nADR;HOME:;;Home Rd;Village;;999;\n"
			+ "URL:http://example.org\nNOTE;QUOTED-PRINTABLE:K=E4se\nEND:VCARD\n"
			+ "BEGIN:VCARD\nN:Roe;Jane\nNOTE:first\n  line\nEND:VCARD\n").getBytes("UTF-8"));
		out.close();

		ArrayList cards = new VCardImport().getVCARD(file);
		assertEquals(2, cards.size());
		HashMap john = (HashMap) cards.get(0);
		assertEquals("Doe", john.get("lastname"));
		assertEquals("John", john.get("firstname"));
		// N holds last;first;middle;prefix, and the prefix "Dr." is expected as salutation.
		assertEquals("Dr.", john.get("salutation"));
		// The second ORG part becomes department, while the first part goes to the ADR map's
		// company.
		assertEquals("Sales", john.get("department"));
		assertEquals("111", john.get("phone"));
		assertEquals("222", john.get("mobile"));
		assertEquals("333", john.get("fax"));
		assertEquals("444", john.get("privatephone"));
		assertEquals("john@example.org", john.get("email"));
		assertEquals("Boss", john.get("position"));
		assertEquals("Käse", john.get("comment"));
		assertEquals("Home Rd", john.get("privatestreet"));
		assertEquals("999", john.get("privatezipcode"));
		java.util.Calendar bday = java.util.Calendar.getInstance();
		// The birthday is kept as a string of epoch milliseconds, so it is read back through
		// Calendar and only the day and month are compared.
		bday.setTimeInMillis(Long.parseLong((String) john.get("birthday")));
		assertEquals(31, bday.get(java.util.Calendar.DAY_OF_MONTH));
		assertEquals(java.util.Calendar.JANUARY, bday.get(java.util.Calendar.MONTH));
		// The work ADR fields, the first ORG part and URL sit in the nested map; the home ADR
		// fields are top-level private* keys.
		HashMap addr = (HashMap) john.get("ADR");
		assertEquals("ACME", addr.get("company"));
		assertEquals("Main St 1", addr.get("street"));
		assertEquals("Town", addr.get("city"));
		assertEquals("State", addr.get("state"));
		assertEquals("12345", addr.get("zipcode"));
		assertEquals("Land", addr.get("country"));
		assertEquals("http://example.org", addr.get("url"));

		HashMap jane = (HashMap) cards.get(1);
		assertEquals("Roe", jane.get("lastname"));
		// The folded continuation is joined to "first" with its leading spaces dropped and no
		// space added.
		assertEquals("firstline", jane.get("comment"));
		assertNull(jane.get("phone"));
		// A card without ADR still has an ADR entry, just empty.
		assertTrue(((HashMap) jane.get("ADR")).isEmpty());
	}

	@Test
	public void utf8InQuotedPrintableIsReadAsUtf8() throws Exception {
		// the decoded bytes were encoded again in the platform charset (UTF-8 here)
		File file = File.createTempFile("card", ".vcf");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("BEGIN:VCARD\nNOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Gr=C3=BC=C3=9Fe aus Stuttgart\nEND:VCARD\n".getBytes("UTF-8"));
		out.close();
		assertEquals("Gr\u00fc\u00dfe aus Stuttgart", ((HashMap) new VCardImport().getVCARD(file).get(0)).get("comment"));
	}
}
