package com.calralia.tools.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Paths of URLs.
 */
public class URLCoder {

	// don't instantiate
	private URLCoder() {
	}

	/**
	 * decode
	 * @param path a path of a URL, %-escaped UTF-8; a '+' stays a '+'
	 * @return the decoded path
	 */
	public static String decode(String path) throws UnsupportedEncodingException {
		// URLDecoder reads '+' as a blank, as in form data. Turning it into %2B first keeps it, so
		// "a+b%20c" gives "a+b c".
		return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
	}
}
