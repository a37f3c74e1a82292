/*
 * Checks getValue on plain non-ASCII text, on a quoted-printable value marked by ENCODING, and on
 * an unknown ENCODING, which returns the text undecoded.
 */
package com.calralia.tools.vcard;

import static org.junit.Assert.*;

import org.junit.Test;

public class VCardElementTest {

	@Test
	public void valueKeepsNonAsciiTextAndDecodesQuotedPrintable() {
		VCardElement e = new VCardElement();
		e.setValue("Müller");
		assertEquals("Müller", e.getValue());
		e.setValue("M=C3=BCller");
		// Under QUOTED-PRINTABLE, the =C3=BC escapes are decoded as the UTF-8 bytes of ü.
		e.addParameter("ENCODING", "QUOTED-PRINTABLE");
		assertEquals("Müller", e.getValue());
		// an encoding the decoder does not know threw a NullPointerException
		e.addParameter("ENCODING", "X-UNKNOWN");
		assertEquals("M=C3=BCller", e.getValue());
	}
}
