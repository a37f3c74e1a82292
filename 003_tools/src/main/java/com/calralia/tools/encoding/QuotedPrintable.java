package com.calralia.tools.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.mail.internet.MimeUtility;

/**
 * Quoted-printable (RFC 2045) text, one char per byte (ISO-8859-1).
 */
public class QuotedPrintable {

	// don't instantiate
	private QuotedPrintable() {
	}

	/**
	 * decode
	 * @param value quoted-printable text, e.g. "K=E4se"
	 * @return the decoded bytes, one char each
	 */
	public static String decode(String value) throws Exception {
		InputStream in = MimeUtility.decode(new ByteArrayInputStream(value.getBytes("ISO-8859-1")), "quoted-printable");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[512];
		int k;
		while ((k = in.read(buff)) != -1)
			baos.write(buff, 0, k);
		return new String(baos.toByteArray(), "ISO-8859-1");
	}
}
