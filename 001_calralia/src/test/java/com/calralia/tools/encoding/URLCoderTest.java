/*
 * Checks that URLCoder.decode reads %C3%A4 as UTF-8 "ä" and %20 as a space, and leaves "+" as it
 * is.
 */
package com.calralia.tools.encoding;

import static org.junit.Assert.*;

import org.junit.Test;

public class URLCoderTest {

	@Test
	public void decodesAPathAsUtf8AndKeepsThePlus() throws Exception {
		assertEquals("/K\u00e4se 1+1", URLCoder.decode("/K%C3%A4se%201+1"));
	}
}
