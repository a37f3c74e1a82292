/*
 * Checks the multipart/form-data parser by feeding it request bodies built in memory and pulling
 * parts one at a time with readNextPart until it returns null. The helper part() builds each
 * section from a dash-prefixed boundary line, the header lines, a blank line and the content. A
 * test body is these sections followed by the closing boundary with its two trailing dashes. The
 * tests cover parameter and file parts, skipping an unread file body, raw byte values, ending at
 * the closing boundary, and refusal of wrong content types and headers.
 */
package com.calralia.tools.servlet.multipart;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MultiPartParserTest {

	private static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

	/**
	 * The body is encoded as ISO-8859-1, so each char below 256 becomes exactly one byte and a
	 * test can place a precise byte sequence in the stream.
	 */
	private static MultiPartParser parser(String body) throws IOException {
		return new MultiPartParser(new ByteArrayInputStream(body.getBytes("ISO-8859-1")),
			"multipart/form-data; boundary=" + BOUNDARY);
	}

	/**
	 * Each part ends in CRLF before the next boundary line; the asserted values show that this
	 * CRLF is not part of a value.
	 */
	private static String part(String headers, String content) {
		return "--" + BOUNDARY + "\r\n" + headers + "\r\n\r\n" + content + "\r\n";
	}

	@Test
	public void readsParametersAndFiles() throws Exception {
		StringBuffer big = new StringBuffer();
		// A value of 1500 characters (300 times five) checks that a long parameter following a
		// file part comes back whole.
		for (int i = 0; i < 300; i++)
			big.append("data-");
		// The filename holds a Windows path and the Content-Type is mixed case; the asserts below
		// expect the name cut after the last backslash, the full path kept and the type
		// lowercased.
		MultiPartParser parser = parser(part("Content-Disposition: form-data; name=\"title\"", "ab-\u00e9")
			+ part("Content-Disposition: form-data; name=\"upload\"; filename=\"C:\\dir\\a.txt\"\r\nContent-Type: Text/Plain", "hello file")
			+ part("Content-Disposition: form-data; name=\"after\"", big.toString())
			+ "--" + BOUNDARY + "--\r\n");

		ParamPart title = (ParamPart) parser.readNextPart();
		assertTrue(title.isParam());
		assertEquals("title", title.getName());
		assertEquals("ab-\u00e9", title.getValue());

		FilePart file = (FilePart) parser.readNextPart();
		assertTrue(file.isFile());
		assertFalse(file.isParam());
		assertEquals("upload", file.getName());
		assertEquals("a.txt", file.getFileName());
		assertEquals("C:\\dir\\a.txt", file.getFilePath());
		assertEquals("text/plain", file.getContentType());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// A four-byte buffer forces several reads, so the part's stream must hand out the ten
		// bytes piecewise and then report -1 at the boundary.
		byte[] buf = new byte[4];
		int n;
		while ((n = file.getInputStream().read(buf)) != -1)
			content.write(buf, 0, n);
		assertEquals("hello file", content.toString("ISO-8859-1"));

		ParamPart after = (ParamPart) parser.readNextPart();
		assertEquals(big.toString(), after.getValue());
		// null marks the closing boundary; no further part follows.
		assertNull(parser.readNextPart());
	}

	@Test
	public void skipsUnreadFileBodyAndKeepsEmptyFileName() throws Exception {
		StringBuffer big = new StringBuffer();
		// The 5000 bytes of file content are never read by the test, so readNextPart must skip
		// them to reach part p.
		for (int i = 0; i < 500; i++)
			big.append("0123456789");
		MultiPartParser parser = parser(part("Content-Disposition: form-data; name=\"f\"; filename=\"\"", big.toString())
			+ part("Content-Disposition: form-data; name=\"p\"", "v") + "--" + BOUNDARY + "--\r\n");
		FilePart file = (FilePart) parser.readNextPart();
		// An empty filename attribute gives null from getFileName, while the part is still
		// returned as a FilePart.
		assertNull(file.getFileName());
		assertTrue(parser.hasMoreParts());
		assertEquals("v", ((ParamPart) parser.readNextPart()).getValue());
	}

	@Test
	public void valueAsByteArrayIsTheBytesSent() throws Exception {
		// they were encoded in the platform charset, on UTF-8 each byte above 127 as two
		ParamPart p = (ParamPart) parser(part("Content-Disposition: form-data; name=\"m\"", "M\u00c3\u00a4r")
			+ "--" + BOUNDARY + "--\r\n").readNextPart();
		// The raw bytes come back unchanged: 0xC3 and 0xA4 each stay one byte, as the ISO-8859-1
		// body encoding put them.
		assertArrayEquals(new byte[] { 0x4D, (byte) 0xC3, (byte) 0xA4, 0x72 }, p.getValueAsByteArray());
	}

	@Test
	public void partsEndAtTheClosingBoundaryWhateverIsAvailable() throws Exception {
		// the end was guessed from available(), which a request's stream may report as 0
		String body = part("Content-Disposition: form-data; name=\"a\"", "1")
			+ part("Content-Disposition: form-data; name=\"b\"", "2") + "--" + BOUNDARY + "--\r\n";
		// An anonymous stream whose available() always returns 0; the parts must still end at the
		// boundaries found in the data.
		MultiPartParser parser = new MultiPartParser(new ByteArrayInputStream(body.getBytes("ISO-8859-1")) {
			public int available() {
				return 0;
			}
		}, "multipart/form-data; boundary=" + BOUNDARY);
		assertEquals("1", ((ParamPart) parser.readNextPart()).getValue());
		assertEquals("2", ((ParamPart) parser.readNextPart()).getValue());
		assertNull(parser.readNextPart());
	}

	@Test
	public void refusesWhatIsNoFormData() throws Exception {
		try {
			// A content type other than multipart/form-data is refused already in the constructor.
			new MultiPartParser(new ByteArrayInputStream(new byte[0]), "text/plain");
			fail();
		} catch (IOException expected) {
		}
		try {
			// multipart/form-data without a boundary parameter is refused as well.
			new MultiPartParser(new ByteArrayInputStream(new byte[0]), "multipart/form-data");
			fail();
		} catch (IOException expected) {
		}
		try {
			// An extra X-Other header makes readNextPart fail, with a message starting "Unknown
			// header line".
			parser(part("Content-Disposition: form-data; name=\"p\"\r\nX-Other: 1", "v")
				+ "--" + BOUNDARY + "--\r\n").readNextPart();
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().startsWith("Unknown header line"));
		}
		try {
			// A disposition type other than form-data is refused.
			parser(part("Content-Disposition: attachment; name=\"p\"", "v") + "--" + BOUNDARY + "--\r\n").readNextPart();
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid content disposition"));
		}
	}
}
