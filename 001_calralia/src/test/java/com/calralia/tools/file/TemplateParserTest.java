/*
 * Writes a UTF-8 template to a temporary file and parses it into an ISO-8859-1 stream. "[name]" is
 * filled, other bracketed text stays as written, and the "[repeat row]" block is left out of the
 * output but kept for getRepeat. At "[rows]" a nested parse of that block with "Bob" writes
 * "<li>Bob</li>" before the "!" the tag returns, and "grüße" is re-encoded for the output charset.
 */
package com.calralia.tools.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class TemplateParserTest {

	@Test
	public void fillsTagsAndKeepsRepeatsOut() throws Exception {
		File template = File.createTempFile("template", ".html");
		template.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(template);
		fos.write(("[name] <a href=\"javascript:document.forms[0].submit()\">[x y] [] [nix]</a> for [name]\n"
			+ "  [repeat row]  \n<li>[name]</li>\n[/repeat]\n<ul>[rows]</ul>\ngrüße\n").getBytes("UTF-8"));
		fos.close();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The arguments give UTF-8 as the charset of the file and ISO-8859-1 as the charset of the
		// output.
		final TemplateParser tp = new TemplateParser("UTF-8", "ISO-8859-1", template, out);
		tp.parse(new TagFillerAdapter() {
			public String replace(String tag, Object data) {
				if (!tag.equals("rows"))
					return tag.equals("name") ? data.toString() : super.replace(tag, data);
				try {
					// what a nested parse writes lands at the tag, before the text after it
					tp.parse(this, (String) tp.getRepeat("row").get(0), new StringBuffer("Bob"));
					assertTrue(tp.getRepeat("none").isEmpty());
				} catch (Exception e) {
					fail(e.toString());
				}
				return "!";
			}
		}, new StringBuffer("Alice"));
		tp.close();
		out.write('.');
		assertEquals("Alice <a href=\"javascript:document.forms[0].submit()\">[x y] [] [nix]</a> for Alice\n<ul><li>Bob</li>\n!</ul>\ngrüße\n.",
			out.toString("ISO-8859-1"));
	}
}
