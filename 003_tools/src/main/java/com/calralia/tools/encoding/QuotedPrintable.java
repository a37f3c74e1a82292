package com.calralia.tools.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.net.QuotedPrintableCodec;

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
		// ISO-8859-1 maps each char from 0 to 255 to one byte, so "=E4" becomes the byte 0xE4 and
		// later the char U+00E4.
		InputStream in = MimeUtility.decode(new ByteArrayInputStream(value.getBytes("ISO-8859-1")), "quoted-printable");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[512];
		int k;
		// Reads until the end of the stream; 512 only limits the size of each read.
		while ((k = in.read(buff)) != -1)
			baos.write(buff, 0, k);
		// The same charset both ways means one decoded byte becomes one char, and
		// decode(encode(s)) gives s back for chars 0 to 255.
		return new String(baos.toByteArray(), "ISO-8859-1");
	}

	/**
	 * encode
	 * @param value text, one char per byte
	 * @return the value with '=', control characters (line breaks too) and bytes above 126 written
	 * as =XX, on one line; the value itself when it has none of these
	 */
	public static String encode(String value) throws Exception {
		return new QuotedPrintableCodec(StandardCharsets.ISO_8859_1).encode(value);
	}
}
