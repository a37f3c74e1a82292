package com.calralia.tools.tag;

/**
 * Makes user data safe to put into an HTML page.
 */
public class TagConvert {

	// don't instantiate
	private TagConvert() {
	}

	/**
	 * @return the text with &amp; &lt; &gt; and &quot; written as entities, so it neither makes
	 * tags nor ends an attribute value; "" for null
	 */
	public static String removeSpecialTags(String text) {
		if (text == null)
			return "";
		// The capacity is the input length; entities grow the buffer as needed.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each input char is looked at once, so the '&' of an entity written here is never
			// escaped again: "a<b" gives "a&lt;b".
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
