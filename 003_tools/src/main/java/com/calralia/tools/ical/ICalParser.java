/*
 * Reads iCalendar text from a file or reader one VCALENDAR block at a time and turns it into a
 * tree of ICal objects. hasNext copies the next block into the shared buffer sb and unfolds
 * continuation lines. getNext splits that buffer into lines and builds the component tree.
 * getNextObject hands out the children of each calendar one by one, so callers see a flat stream
 * of components across all calendars.
 */
package com.calralia.tools.ical;

import com.calralia.tools.DefaultTextObject;
import com.calralia.tools.DefaultTextObjectParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * @title ICalParser
 * @description IcAL Parser Class
 */
public class ICalParser extends DefaultTextObjectParser {
        
	File file;
    InputStream is;
    FileInputStream fis;
    Reader reader;
    BufferedReader br;
	
	StringBuffer sb;
	
	/**
	 * Index of the next child to hand out from icalChildren; reset to 0 whenever a new calendar is
	 * read.
	 */
	private int counter;
	private ArrayList icalChildren;
	
	/**
	 * hasNext
	 * @return boolean
	 */
	private final boolean hasNext() throws Exception {
		boolean hasnext = false;
		boolean read = true;
		String line = null;
		sb.setLength(0);
		
		// Reads until an END:VCALENDAR line; hasnext becomes true only once a BEGIN:VCALENDAR line
		// has been seen, so input without one yields false.
		while ((line = br.readLine()) != null) {		
			if (line.equals("BEGIN:VCALENDAR")) {
				read = true;
				hasnext = true;
			} else if (line.equals("END:VCALENDAR")) {
				read = false;
				sb.append(new StringBuffer().append(line).append('\n').toString());
				break;
			}
			
			if (read) {
				// A line starting with a space continues the previous one: the newline just
				// appended is removed and the line is added without its leading space, so
				// "SUMMARY:" followed by " Team" becomes "SUMMARY:Team".
				if ( line.startsWith(" ") ) {
					sb.delete(sb.toString().length()-1, sb.toString().length());
					line = line.substring(1,line.length());
				}
				sb.append(new StringBuffer().append(line).append('\n').toString());
			}
		}
		// line is null only when the loop ran out of input rather than breaking at END:VCALENDAR.
		if (line == null && fis != null) {
			// a file read to its end is closed; later calls find no more input
			fis.close();
			fis = null;
			br = new BufferedReader(new StringReader(""));
		}
		return hasnext;
	}
	
	
	/**
	 * Returns the children of each calendar one at a time, reading the next calendar once the
	 * current list is used up (a calendar without children is skipped); null when input ends.
	 */
	public DefaultTextObject getNextObject() throws Exception {
		while ( icalChildren == null || icalChildren.isEmpty() ) {
			ICal next = getNext();
			if ( next == null) {
				return null;
			}
			
			icalChildren = next.getChildObjects();
			counter = 0;	
		}
		
		// The current index is read and counter then moves on; once counter reaches the list size
		// the list is dropped, so the next call reads a new calendar.
		ICal retval = (ICal)icalChildren.get( counter++) ;
	
		if ( counter >= icalChildren.size() ) {
			icalChildren = null;
		}
		
		return retval;
	}
	
	
	/**
	 * getNext
	 * @return ICal
	 */
	public ICal getNext() throws Exception {
		if ( reader == null ) throw new Exception("Nothing to parse");
		
		if ( ! hasNext() ) {
			return null;
		}

		// Stack of open components indexed by depth: al_child.get(d-1) is the component opened at
		// depth d, and its size equals ebene.
		ArrayList al_child = new ArrayList();
		
		// Untyped root that is only the parent of the first component opened.
		ICal ical = new ICal();
		ICal ical_parent = null;
		ICalElement element = null;
		
		StringTokenizer st = new StringTokenizer(sb.toString(), "\n");
		StringTokenizer st_tmp = null;
		
		String tmp = null;
		String key = null;
		String parameters = null;
		String value = null;
		
		String type = "VCALENDAR";
		String s = null;
		int ebene = 0;
		
		
		while ( st.hasMoreTokens() ) {
			tmp = st.nextToken();
			
			if ( tmp.startsWith("BEGIN:")) {
				ical_parent = ical;
				type = tmp.substring(tmp.indexOf(":")+1,tmp.length());
				ical = new ICal(type);
				al_child.add(ical);
				ebene++;			
			} else if ( tmp.startsWith("END:")) {
				ebene--;			
				al_child.remove(ebene);		
				if (ical_parent != null)
					ical_parent.addChildObject(ical);
				if (ebene >= 2) {
					ical = (ICal)al_child.get(ebene-1);
					ical_parent = (ICal)al_child.get(ebene-2);
				} else if ( ebene >= 1 ) {
					ical = (ICal)al_child.get(0);
					ical_parent = null;
				}
			} else if ( tmp.indexOf(":") != -1 ) {
				key = null;
				value = null;
				parameters = null;
				
				// Splits at the first colon: "SUMMARY;LANGUAGE=en:Team meeting" gives key SUMMARY,
				// parameter text LANGUAGE=en and value Team meeting.
				key = tmp.substring(0, tmp.indexOf(":"));
				value = tmp.substring(tmp.indexOf(":")+1, tmp.length());
				
				if (key.indexOf(";") != -1) {
					parameters = key.substring(key.indexOf(";")+1,key.length());					
					key = key.substring(0, key.indexOf(";"));
				}
				
				element = new ICalElement();
				// Semicolons in the value make separate entries, which ICalElement.getValue joins
				// again with ';'.
				st_tmp = new StringTokenizer (value, ";");
				while (st_tmp.hasMoreTokens())
					element.addValue( st_tmp.nextToken() );
				if (parameters != null) {
					st_tmp = new StringTokenizer (parameters,";");
					while (st_tmp.hasMoreTokens()) {
						s = st_tmp.nextToken();
						// A parameter without '=' is stored with an empty value, which
						// getParameters writes back as the bare name.
						if (s.indexOf("=") != -1 )
							element.addParameter(s.substring(0,s.indexOf("=")),s.substring(s.indexOf("=")+1,s.length()));	
						else
							element.addParameter(s, "");
					}
				}
				ical.setElement(key, element);
			}
		}
		return ical;
	}
	
	
	/**
	 * Methods Init
	 * @return void
	 */
	private  final void init () {
		file = null;
		is = null;
		fis = null;
		reader = null;
		br = null;
		sb = new StringBuffer();
		icalChildren = null;
	}
	

	/**
	 * Constructor
	 * @param File file
	 * @return void
	 */
	public ICalParser (File file) throws Exception {
	    init();
		this.file = file;
		fis = new FileInputStream(file);
		// File input is decoded as UTF-8.
		reader = new InputStreamReader(fis, "UTF-8");
		br = new BufferedReader(reader);
	}

	
	/**
	 * Constructor
	 * @param Reader reader
	 * @return void
	 */
	public ICalParser (Reader reader) throws Exception {
	    init();
		this.reader = reader;
		br = new BufferedReader(reader);
	}

}
