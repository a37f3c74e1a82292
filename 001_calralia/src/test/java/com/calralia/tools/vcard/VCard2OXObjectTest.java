package com.calralia.tools.vcard;

import static org.junit.Assert.*;

import com.calralia.TestSessions;
import com.calralia.api.OXContact;
import com.calralia.groupware.nasObjectWrapper;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * Job V1: a contact (of a logged-in demo session) to a vCard and back.
 */
public class VCard2OXObjectTest extends TestSessions {

	private nasObjectWrapper alice;

	@Before
	public void setUp() throws Exception {
		alice = login("alice");
	}

	private static final String[] keys = { "last_name", "first_name", "title", "company", "department", "note",
		"phone_business", "mobile1", "fax_business", "street", "city", "state", "postal_code", "country", "url",
		"email1", "birthday" };

	@Test
	public void contactToVCardAndBack() throws Exception {
		OXContact c = OXContact.createOXContact(alice);
		String[] values = { "Doe", "Jane", "Dr", "Acme", "Sales", "met at the fair", "+49 1", "+49 2", "+49 3",
			"Main St 1", "Springfield", "IL", "12345", "US", "http://acme.example/", "jane@acme.example" };
		for (int i = 0; i < values.length; i++)
			c.set(keys[i], values[i]);
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(1970, 0, 31);
		// slip: the birthday was written as 19700131 and read only as 1970-01-31
		c.setBirthday(day.getTime());
		c.set("last_modified", new Date(1893492000000L));

		VCard2OXObject converter = new VCard2OXObject();
		VCard v = (VCard) converter.getObjectFromOXContact(c);
		assertEquals("VCARD", v.getType());
		int tel = v.getElementNames().indexOf("TEL");
		assertEquals("+49 1", v.getElement(tel).getValue());
		assertEquals(";WORK;VOICE", v.getElement(tel).getParameters().replace(";VOICE;WORK", ";WORK;VOICE"));
		assertEquals("1970-01-31", v.getElement(v.getElementNames().indexOf("BDAY")).getValue());

		OXContact back = OXContact.createOXContact(alice);
		assertNull(converter.putObject2OXObject(v, back));
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], c.get(keys[i]), back.get(keys[i]));
		assertEquals("Jane Doe", back.get("displayname"));

		// a value with '=' is written quoted-printable, a plain one as it is
		c = OXContact.createOXContact(alice);
		c.set("last_modified", new Date());
		c.set("note", "2+2=4");
		c.set("url", "http://acme.example/");
		v = converter.getVCardFromOXContact(c);
		VCardElement note = v.getElement(v.getElementNames().indexOf("NOTE"));
		assertEquals("2+2=3D4", note.getValue());
		assertEquals(";QUOTED-PRINTABLE", note.getParameters());
		assertEquals(";WORK", v.getElement(v.getElementNames().indexOf("URL")).getParameters());
	}
}
