package com.calralia.tools.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fills a template file: copies it to an output stream and writes, in place of each tag, the
 * text that a TagFillerAdapter gives for it.
 *
 * The template syntax:
 * <ul>
 * <li>A tag is a name in square brackets, e.g. <code>[hnltitel]</code>. The name starts with a
 * letter and has letters, digits and underscores only; anything else in brackets, e.g.
 * <code>forms[0]</code>, is plain text. A tag stands within one line.</li>
 * <li>A repeat is a named block of lines that the normal output leaves out. readRepeats keeps
 * its lines (getRepeat), and a filler writes them, e.g. once per row, where one of its tags
 * stands, by parse(filler, line[, data]) for each line:
 * <pre>
 * [repeat hnllistrow1]
 * &lt;tr&gt;&lt;td&gt;[hnltitel]&lt;/td&gt;&lt;/tr&gt;
 * [/repeat]
 * </pre>
 * The two marker lines stand on lines of their own (blanks around them do not count).</li>
 * </ul>
 *
 * The output is written as it is made: the text before a tag is written before the filler is
 * asked for the tag, so what the filler writes itself (a nested parse on this parser) lands at
 * the tag's place. close() flushes the output stream but does not close it: it is the caller's.
 */
public class TemplateParser {

	private String outEnc;

	private BufferedReader reader;

	private OutputStream out;

	/** the lines of the template outside the repeats, each with its "\n" */
	private ArrayList lines;

	/** name -> ArrayList of its lines, each with its "\n" */
	private HashMap repeats;

	/**
	 * @param inEnc the encoding of the template
	 * @param outEnc the encoding of the output
	 */
	public TemplateParser(String inEnc, String outEnc, File template, OutputStream out) throws IOException {
		this.outEnc = outEnc;
		this.out = out;
		// The template is opened here and closed by readRepeats or close.
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(template), inEnc));
	}

	/**
	 * Reads the template and takes its repeats out of the normal output. parse does it if it
	 * was not done before.
	 */
	public void readRepeats() throws IOException {
		lines = new ArrayList();
		repeats = new HashMap();
		ArrayList repeat = null;
		String line;
		// This reads the reader to its end and then closes it, so it can run only once per parser.
		// A later readLine on the closed reader throws.
		while ((line = reader.readLine()) != null) {
			String trimmed = line.trim();
			// Markers count only outside a repeat, so repeats do not nest: a "[repeat x]" inside
			// one becomes a line of it. A repeat that is never closed takes every line up to the
			// end of the file.
			if (repeat == null && trimmed.startsWith("[repeat ") && trimmed.endsWith("]")) {
				repeat = new ArrayList();
				// The name lies between "[repeat " (8 chars) and the final ']', trimmed, so
				// "[repeat  row ]" gives "row". A second repeat with the same name replaces the
				// first.
				repeats.put(trimmed.substring(8, trimmed.length() - 1).trim(), repeat);
			} else if (repeat != null && trimmed.equals("[/repeat]"))
				repeat = null;
			else if (repeat != null)
				repeat.add(line + "\n");
			else
				lines.add(line + "\n");
		}
		reader.close();
	}

	/**
	 * @return the lines (Strings) of the repeat, an empty list if the template has none of that
	 * name
	 */
	public List getRepeat(String name) {
		// Before readRepeats, or for an unknown name, this returns a new empty list. Otherwise it
		// returns the stored list itself, so changes to it show in later calls.
		if (repeats == null || !repeats.containsKey(name))
			return new ArrayList();
		return (List) repeats.get(name);
	}

	/** Writes the template, with filler.replace(tag) for each tag. */
	public void parse(TagFillerAdapter filler) throws IOException {
		parseTemplate(filler, null, false);
	}

	/**
	 * Writes the template, with filler.replace(tag, data) for each tag. Data of the static type
	 * String calls parse(filler, text) instead.
	 */
	public void parse(TagFillerAdapter filler, Object data) throws IOException {
		parseTemplate(filler, data, true);
	}

	/** Writes the text (e.g. a line of a repeat), with filler.replace(tag) for each tag. */
	public void parse(TagFillerAdapter filler, String text) throws IOException {
		parseText(filler, text, null, false);
	}

	/** Writes the text (e.g. a line of a repeat), with filler.replace(tag, data) for each tag. */
	public void parse(TagFillerAdapter filler, String text, Object data) throws IOException {
		parseText(filler, text, data, true);
	}

	/** Closes the template and flushes the output stream. */
	public void close() throws IOException {
		// After readRepeats the reader is already closed; closing a BufferedReader again has no
		// effect.
		reader.close();
		out.flush();
	}

	private void parseTemplate(TagFillerAdapter filler, Object data, boolean withData) throws IOException {
		// parse reads the template on first use; after that, the lines are reused.
		if (lines == null)
			readRepeats();
		for (int i = 0; i < lines.size(); i++)
			parseText(filler, (String) lines.get(i), data, withData);
		out.flush();
	}

	private void parseText(TagFillerAdapter filler, String text, Object data, boolean withData) throws IOException {
		// start: the first character not written yet
		int start = 0;
		int open = text.indexOf('[');
		while (open >= 0) {
			int end = open + 1;
			// Digits and underscores count only after the first character (end > open + 1). So
			// "forms[0]" stops at '0' and stays text. isLetter also accepts letters outside ASCII.
			while (end < text.length() && (Character.isLetter(text.charAt(end))
				|| end > open + 1 && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '_')))
				end++;
			// Needs at least one name char with ']' right after it. Otherwise the search goes on
			// from the next '[', so "[[a]" finds the tag "a" at the second bracket.
			if (end > open + 1 && end < text.length() && text.charAt(end) == ']') {
				// The text before the tag is written before the filler is called, so what the
				// filler writes through this parser lands at the tag's place.
				write(text.substring(start, open));
				String tag = text.substring(open + 1, end);
				// String.valueOf writes a null from the filler as "null".
				write(String.valueOf(withData ? filler.replace(tag, data) : filler.replace(tag)));
				start = end + 1;
				// The search resumes after the ']', so the filler's text is never scanned for
				// tags.
				open = text.indexOf('[', start);
			} else
				open = text.indexOf('[', open + 1);
		}
		// The rest after the last tag, or the whole text when it has no tag.
		write(text.substring(start));
	}

	private void write(String text) throws IOException {
		// An unknown outEnc throws UnsupportedEncodingException, which is an IOException.
		out.write(text.getBytes(outEnc));
	}
}
