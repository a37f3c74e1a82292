/*
 * Turns an ICal tree back into iCalendar text, either printed straight to a PrintStream by output
 * or collected in sb by build and read back with getString. Both walk the tree the same way: a
 * BEGIN line, an optional METHOD line, the element lines from fillValues, each child recursively,
 * then an END line.
 */
package com.calralia.tools.ical;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * @title ICalWriter
 * @description IcAL Writer class
 */
public class ICalWriter {
	
	
	ICal ical;
	StringBuffer sb;
	/**
	 * When true, the default, each value starts on its own line after a single space, which the
	 * parser unfolds back to KEY:value.
	 */
	boolean linebreak;
	
	/**
	 * setICal
	 * @param ICal ical
	 * @return void
	 */
	public void setICal(ICal ical) {
		this.ical = ical;
		// sb is only cleared here, so calling build twice without a new setICal appends the text a
		// second time.
		sb.setLength(0);
	}
	
	public void setLinebreak (boolean linebreak) {
		this.linebreak = linebreak;
	}
	
	
	public void output (PrintStream ps) {
		output (ical, ps);
	}
	
	private final void output (ICal ical, PrintStream ps) {
		try {
			StringBuffer sb = new StringBuffer();
			ArrayList al;

			ps.print((new StringBuffer("BEGIN:").append(ical.getType()).append("\r\n")).toString());
			ps.flush();
			
			if (ical.getMethod() != null) {
				ps.print((new StringBuffer("METHOD:").append(ical.getMethod()).append("\r\n")).toString());
				ps.flush();
			}
			
			ps.print(fillValues(ical));
			ps.flush();
			al = ical.getChildObjects();

			for (int a = 0; a < al.size(); a++)
				output ( (ICal)al.get(a), ps);
			
			ps.print((new StringBuffer("END:").append(ical.getType()).append("\r\n")).toString());
			ps.flush();
		} catch (Exception exc) {
			System.out.println ((new StringBuffer("ERROR: ICalWriter.build: ").append(exc)).toString());
			exc.printStackTrace();
		}
	}
	
	/**
	 * build
	 * @return void
	 */
	public void build() throws Exception {
		String key = null;
		String parameters = null;
		String value = null;
		sb.append(build(ical));
	}
	
	/**
	 * Same sequence as output, but each child's text is appended to its parent's buffer and
	 * returned.
	 */
	private final String build (ICal ical) {
		StringBuffer sb = new StringBuffer();

		sb.append((new StringBuffer("BEGIN:").append(ical.getType()).append("\r\n")).toString());
		
		if (ical.getMethod() != null)
			sb.append((new StringBuffer("METHOD:").append(ical.getMethod()).append("\r\n")).toString());		
		
		sb.append(fillValues(ical));
		
		ArrayList al = ical.getChildObjects();

		for (int a = 0; a < al.size(); a++)
			sb.append (build ((ICal)al.get(a)));

		sb.append((new StringBuffer("END:").append(ical.getType()).append("\r\n")).toString());

		return sb.toString();
		
	}
	
	/**
	 * Writes all elements of the given object, folding values at 70 characters
	 * @param ICal ical
	 * @return String
	 */
	private final String fillValues(ICal ical) {
		StringBuffer sb = new StringBuffer();
		StringBuffer sb_tmp;
		String key = null;
		String parameters = null;
		String value = null;
		ArrayList al = ical.getElementNames();
		
		for (int a = 0; a < al.size(); a++) {			
			key = al.get(a).toString();
			// Element names and elements are read by the same index a.
			parameters = ical.getElement(a).getParameters();
			value = ical.getElement(a).getValue();

			if (linebreak) {
			 sb.append(new StringBuffer().append(key).append(parameters).append(":\r\n").toString());
			 sb.append(" ");
			} else sb.append((new StringBuffer().append(key).append(parameters).append(':')).toString());
			sb_tmp = new StringBuffer();
			// Each pass emits 70 characters and a CRLF and prefixes the rest with a space: a
			// 150-character value gives two lines of 70 (the second starting with the space) and a
			// last line of 12 characters, space included.
			while (value.length() > 70) {
				sb_tmp.append(new StringBuffer().append(value.substring(0,70)).append("\r\n").toString());
				value = new StringBuffer(" ").append(value.substring(70, value.length())).toString();
			}
			sb_tmp.append(value);
			sb.append(new StringBuffer().append(sb_tmp.toString()).append("\r\n").toString());
		}
		return sb.toString();
	}


	/**
	 * getString
	 * @return String
	 */
	public String getString() throws Exception  {
		// Empty until build has run.
		return sb.toString();
	}
	
	private final void init () {
		ical = null;
		sb = new StringBuffer();
		linebreak = true;
	}
	
	/**
	 * Constructor
	 * @return void
	 */
	public ICalWriter () {init();}
	
	
	/**
	 * Constructor
	 * @param ICal ical
	 * @return void
	 */
	public ICalWriter (ICal ical) {
	    init();
		this.ical = ical;
	}

}
