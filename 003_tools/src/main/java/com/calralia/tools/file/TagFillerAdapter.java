package com.calralia.tools.file;

/**
 * The filler of a TemplateParser: gives the text that stands in place of a tag. Override
 * replace(String) or, to get the data given to parse, replace(String, Object).
 */
public class TagFillerAdapter {

	public TagFillerAdapter() {
	}

	/**
	 * @return the text for the tag; here the tag as it stands in the template, "[tag]"
	 */
	public String replace(String tag) {
		// An unknown tag is written back as it stood, so a filler can handle some tags and leave
		// the rest untouched.
		return new StringBuffer("[").append(tag).append("]").toString();
	}

	/**
	 * @param data what the caller gave to parse, unchanged
	 * @return the text for the tag; here replace(tag)
	 */
	public String replace(String tag, Object data) {
		// A filler that ignores the data only needs to override replace(String).
		return replace(tag);
	}
}
