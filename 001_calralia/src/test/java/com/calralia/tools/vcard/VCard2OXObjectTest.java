package com.calralia.tools.vcard;

import static org.junit.Assert.*;

import com.calralia.TestSessions;
import com.calralia.api.OXContact;
import com.calralia.groupware.nasObjectWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * A contact (of a logged-in demo session) to a vCard and back.
 */
public class VCard2OXObjectTest extends TestSessions {

	private nasObjectWrapper alice;

	@Before
	public void setUp() throws Exception {
		alice = login("alice");
	}

	/**
	 * The keys line up with the values below, except birthday, which is set on its own.
	 */
	private static final String[] keys = { "last_name", "first_name", "title", "company", "department", "note",
		"phone_business", "mobile1", "fax_business", "street", "city", "state", "postal_code", "country", "url",
		"email1", "phone_home", "fax_home", "birthday" };

	@Test
	public void contactToVCardAndBack() throws Exception {
		OXContact c = OXContact.createOXContact(alice);
		String[] values = { "Doe", "Jane", "Dr", "Acme", "Sales", "met at the fair", "+49 1", "+49 2", "+49 3",
			"Main St 1", "Springfield", "IL", "12345", "US", "http://acme.example/", "jane@acme.example",
			"+49 4", "+49 5" }; // the home phone and fax were not written
		for (int i = 0; i < values.length; i++)
			c.set(keys[i], values[i]);
		Calendar day = Calendar.getInstance();
		// clear() drops the time of day and the milliseconds, so the date compares equal after
		// reading.
		day.clear();
		day.set(1970, 0, 31);
		// the birthday was written as 19700131 and read only as 1970-01-31
		c.setBirthday(day.getTime());
		c.set("last_modified", new Date(1893492000000L));

		VCard2OXObject converter = new VCard2OXObject();
		VCard v = (VCard) converter.getObjectFromOXContact(c);
		assertEquals("VCARD", v.getType());
		int tel = v.getElementNames().indexOf("TEL");
		assertEquals("+49 1", v.getElement(tel).getValue());
		// The order of WORK and VOICE is not fixed, so it is brought to one order before
		// comparing.
		assertEquals(";WORK;VOICE", v.getElement(tel).getParameters().replace(";VOICE;WORK", ";WORK;VOICE"));
		// The birthday is written in the extended form.
		assertEquals("1970-01-31", v.getElement(v.getElementNames().indexOf("BDAY")).getValue());
		// the basic form 19700131 was not read
		VCard basic = new VCard();
		VCardElement bday = new VCardElement();
		bday.addValue("19700131");
		basic.addElement("BDAY", bday);
		OXContact b = OXContact.createOXContact(alice);
		converter.putObject2OXObject(basic, b);
		assertEquals(day.getTime(), b.get("birthday"));

		OXContact back = OXContact.createOXContact(alice);
		assertNull(converter.putObject2OXObject(v, back));
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], c.get(keys[i]), back.get(keys[i]));
		// The display name is built from the first and last name.
		assertEquals("Jane Doe", back.get("displayname"));

		// a value with '=' or a line break is written quoted-printable, a plain one as it is;
		// the bare QUOTED-PRINTABLE of vCard 2.1 was not decoded when read back
		c = contact();
		c.set("note", "2+2=4\nzweite Zeile");
		c.set("url", "http://acme.example/");
		v = converter.getVCardFromOXContact(c);
		VCardElement note = v.getElement(v.getElementNames().indexOf("NOTE"));
		// '=' becomes =3D and the line feed becomes =0A, while '+' stays as it is.
		assertEquals("2+2=3D4=0Azweite Zeile", note.getValues().get(0));
		assertEquals(";QUOTED-PRINTABLE", note.getParameters());
		// The URL is written with the WORK parameter.
		assertEquals(";WORK", v.getElement(v.getElementNames().indexOf("URL")).getParameters());
		assertEquals("2+2=4\nzweite Zeile", back(c).get("note"));
	}

	private OXContact contact() {
		OXContact c = OXContact.createOXContact(alice);
		c.set("last_modified", new Date());
		return c;
	}

	/** the contact to a vCard and back into a new one */
	private OXContact back(OXContact c) throws Exception {
		OXContact b = OXContact.createOXContact(alice);
		new VCard2OXObject().putObject2OXObject(new VCard2OXObject().getVCardFromOXContact(c), b);
		return b;
	}

	@Test
	public void titleIsThePosition() throws Exception {
		// TITLE, written from the position, was read into title (the prefix of N)
		OXContact c = contact();
		c.set("title", "Dr");
		c.set("position", "Engineer");
		OXContact b = back(c);
		assertEquals("Dr", b.get("title"));
		assertEquals("Engineer", b.get("position"));
	}

	@Test
	public void nonAsciiTextIsWrittenAsUtf8() throws Exception {
		// on a UTF-8 platform no CHARSET was written and the euro sign became '?'
		OXContact c = contact();
		c.set("note", "5 \u20ac per piece");
		assertEquals("5 \u20ac per piece", back(c).get("note"));
	}

	@Test
	public void revIsInUtcWithHoursFrom0() throws Exception {
		// 00:30 was written 24:30, and the time was local though it ends in Z
		OXContact c = contact();
		c.set("last_modified", new Date(1893457800000L)); // 2030-01-01 00:30 UTC
		TimeZone zone = TimeZone.getDefault();
		// In January Berlin is one hour ahead of UTC, so a local time would read 01:30.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		VCard v;
		try {
			v = new VCard2OXObject().getVCardFromOXContact(c);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("2030-01-01T00:30:00Z", v.getElement(v.getElementNames().indexOf("REV")).getValue());
	}
}
