/*
 * Renders an HTML page for linking one database object (identified by vkn in table, displayed
 * through field) with other objects, and applies the user's link edits. updateTempData reads
 * request keys from no.user and does one of four things: adds the current object to a caller-held
 * map of activated objects, clears that map, or creates or deletes sys_linkage attachments between
 * the current object and selected ones. getData fills exlinks with the objects already linked in
 * either direction that the user may read. putLinkSite then picks one of two templates, and the
 * parser calls back into replace for each tag, which expands row repeats and per-link values. Both
 * list tags reuse one shared argument array whose third slot holds the link currently being
 * rendered.
 */
package com.calralia.tools;

import com.calralia.groupware.ComfireConflictException;
import com.calralia.groupware.links.AttachmentsDBSupport;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as the tag filler for TemplateParser: the parser hands each tag found in the template to
 * replace, and the returned text is inserted.
 */
public class HTMLLinkSite extends TagFillerAdapter {
	
	/**
	 * Holds the code text of the most recent failure from updateTempData or getData; a later
	 * success does not clear it, so read it only after a true return.
	 */
	private String error;
	
	/**
	 * Id of the current object as a string; putLinkSite rejects "0", and updateTempData parses it
	 * as the int source id of new attachments.
	 */
	private String vkn;
	private String table;
	private String field;
	
	private String user;
	
	/**
	 * Already linked objects keyed by their id; getData fills it and drops entries the user may
	 * not read, and replace reads it for the hlslist rows and the hlsactcheck test.
	 */
	private HashMap exlinks;
	/**
	 * Maps a table name to the SITE path used for the detail frame in hlsurl; filled in the
	 * constructor.
	 */
	private HashMap urls;
	/**
	 * Maps a table name to the SPO_headerType value used for both header frames in hlsurl.
	 */
	private HashMap areas;
	
	/**
	 * Set after the first getData call even when that call failed, so putLinkSite does not query
	 * again.
	 */
	private boolean gotData = false;
	
	/**
	 * Parser of the current putLinkSite call; replace needs it to fetch row repeats, so list tags
	 * only work while putLinkSite is parsing.
	 */
	private TemplateParser tp = null;
	
	Vector row1;
	Vector row2;
	Vector actrow1;
	Vector actrow2;
	
    public String getError(){
    	return this.error;
    }
    
	/**
	 * Counts the entries of any map, such as the activated-links map the caller keeps.
	 */
	public static int getLinkCount(HashMap h) {
		return h.size();
	}
    
    /**
     * Applies one request: only the first matching branch among activate, end, create link and
     * delete link runs. The result is true when any step failed, with error holding the code of
     * the last failure. h is the caller's map of activated objects, kept between requests.
     */
    public boolean updateTempData(nasObject no, HashMap h) {
    	boolean retval = false;
    	
    	String sql = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	String id = "";
    	int source_id = 0;
    	int target_id = 0;
    	
    	LinkObject l = null;
    	
    	AttachmentsDBSupport attachments;
    	
        // activate links
        if (no.user.containsKey("hlsactivate")) {
        	// Adds the current object to the activated map under its own id; a missing row leaves
        	// its value null, and a SQL null becomes an empty string.
        	l = this.new LinkObject(vkn, table, field);
			h.put(vkn, l);
			// get the link data from database
			try {
				// Reads the display field by intfield01, the column used as the object id
				// throughout this class.
				sql = new StringBuffer().append("select ").append(l.field).append(" from " ).append(l.table).append(" where intfield01 = ?").toString();
				stmt = no.con.prepareStatement(sql);
				stmt.setString(1, l.vkn);
				rs = stmt.executeQuery();
				if( rs.next() ) {
		        	l.value = rs.getString(1);
		        	if( rs.wasNull() ) {
		        		System.out.println(new StringBuffer().append("Empty field \"").append(l.field).append("\" in table \"").append(l.table).append("\" in database.").toString());
		        		l.value = "";
		        	}
		        }
		        else
		        	System.out.println(new StringBuffer("No Object in database found. SQL: ").append(sql).toString());
				rs.close();
				
		        stmt.close();
			} catch (SQLException se) {
				System.out.println("Error while getting linkage data from database.");
				System.out.println(se.getMessage());
    			retval = true;
				error = no.getCode("hlserr002");
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException se2) {
				}
			}
        }
        else if (no.user.containsKey("hlsend")) {
        	// Ends the activation by dropping every activated object at once.
        	h.clear();
        }
        else if (no.user.containsKey("hlscreatelink") && ( no.user.containsKey("hlsactselect") || no.user.containsKey("hlsselect") ) ) {
        	// The plain hlsactselect key carries one id from the activated map; the indexed keys
        	// handled in the loop below carry further ids.
        	if (no.user.containsKey("hlsactselect")) {
	        	id = (String)no.user.get("hlsactselect");
	        	l = (LinkObject)h.get(id);
	        	
	        	attachments = new AttachmentsDBSupport();
	        	attachments.setnasObject(no);
	        	try {
	        		// Both ids must parse as int; a non-numeric id goes to the
	        		// NumberFormatException branch and marks the request as failed.
	        		source_id = Integer.parseInt(vkn);
					target_id = Integer.parseInt(l.vkn);
					int object_id = attachments.createAttachment(no.con, source_id, table, target_id, l.table);
					// A returned object id of zero or less counts as a failed insert.
					if (object_id <=0 ) {
						retval = true;
						error = no.getCode("hlserr003");
					}
				} catch(NumberFormatException nfexc) {
	        		System.out.println("source_id or target_id is not a number.");
	        		retval = true;
					error = no.getCode("hlserr003");
				} catch (ComfireConflictException ccexc) {
					System.out.println("Error while inserting a link into database.");
					System.out.println(ccexc.getMessage());
	    			retval = true;
					error = no.getCode("hlserr003");
				} catch (SQLException se) {
					System.out.println("Error while inserting a link into database.");
					System.out.println(se.getMessage());
	    			retval = true;
					error = no.getCode("hlserr003");
				}
        	}
	        // create all links
	       	for(int i=0; no.user.containsKey(new StringBuffer("hlsactselect").append(String.valueOf(i)).toString()) || no.user.containsKey(new StringBuffer("hlsselect").append(String.valueOf(i)).toString()); i++) {
	        	
	        		if (no.user.containsKey(new StringBuffer("hlsactselect").append(String.valueOf(i)).toString())) {
	        			id = (String)no.user.get(new StringBuffer("hlsactselect").append(String.valueOf(i)).toString());
	        			l = (LinkObject)h.get(id);
	        			
	        			attachments = new AttachmentsDBSupport();
	        			try {
	        				source_id = Integer.parseInt(vkn);
							target_id = Integer.parseInt(l.vkn);
							int object_id = attachments.createAttachment(no.con, source_id, table, target_id, l.table);
							if (object_id <=0 ) {
								retval = true;
								error = no.getCode("hlserr003");
							}
						} catch(NumberFormatException nfexc) {
        	        		System.out.println("source_id or target_id is not a number.");
        	        		retval = true;
        					error = no.getCode("hlserr003");
						} catch (ComfireConflictException ccexc) {
							System.out.println("Error while inserting a link into database.");
							System.out.println(ccexc.getMessage());
	        				retval = true;
	    					error = no.getCode("hlserr003");
						} catch (SQLException se) {
							System.out.println("Error while inserting a link into database.");
							System.out.println(se.getMessage());
	        				retval = true;
	    					error = no.getCode("hlserr003");
						}
	        		}
        	}
        }
        else if (no.user.containsKey("hlsdellink") && (no.user.containsKey("hlsactselect") || no.user.containsKey("hlsselect"))) {
        	// Deletion takes its ids from hlsselect, the checkboxes of the existing-links list,
        	// not from the activated map; the indexed hlsactselect keys below only keep the loop
        	// running.
        	if (no.user.containsKey("hlsselect")) {
	        	id = (String)no.user.get("hlsselect");
	        	
	        	attachments = new AttachmentsDBSupport();
	        	try {
	        		source_id = Integer.parseInt(vkn);
					target_id = Integer.parseInt(id);
					// Removes the attachment between the current object and the selected one.
					attachments.deleteAttachment(no.con, source_id, target_id);
				} catch(NumberFormatException nfexc) {
	        		System.out.println("source_id or target_id is not a number.");
	        		retval = true;
					error = no.getCode("hlserr004");
				} catch (ComfireConflictException ccexc) {
					System.out.println("Error while deleting a link from database.");
					System.out.println(ccexc.getMessage());
	    			retval = true;
					error = no.getCode("hlserr004");
				} catch (SQLException se) {
					System.out.println("Error while deleting a link from database.");
					System.out.println(se.getMessage());
	    			retval = true;
					error = no.getCode("hlserr004");
				}
        	}
        	for(int i=0; no.user.containsKey(new StringBuffer("hlsactselect").append(String.valueOf(i)).toString()) || no.user.containsKey(new StringBuffer("hlsselect").append(String.valueOf(i)).toString()); i++) {
	            if (no.user.containsKey(new StringBuffer("hlsselect").append(String.valueOf(i)).toString())) {
	            	id = (String)no.user.get(new StringBuffer("hlsselect").append(String.valueOf(i)).toString());
	            	
	            	attachments = new AttachmentsDBSupport();
	            	try {
	        			source_id = Integer.parseInt(vkn);
						target_id = Integer.parseInt(id);
						attachments.deleteAttachment(no.con, source_id, target_id);
	        		} catch(NumberFormatException nfexc) {
	        			System.out.println("source_id or target_id is not a number.");
	        			retval = true;
						error = no.getCode("hlserr004");
	        		} catch (ComfireConflictException ccexc) {
						System.out.println("Error while deleting a link from database.");
						System.out.println(ccexc.getMessage());
	        			retval = true;
						error = no.getCode("hlserr004");
					} catch (SQLException se) {
						System.out.println("Error while deleting a link from database.");
						System.out.println(se.getMessage());
	        			retval = true;
						error = no.getCode("hlserr004");
					}
	        	}
        	}
        }
        return retval;
    }

    /**
     * Collects links in both directions, then keeps only those the user may read, each with its
     * display value. Returns true on a SQL failure; links gathered before the failure stay in
     * exlinks.
     */
    public boolean getData(nasObject no) {
    	boolean retval = false;
    	
        String sql = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
		
		// get information from database
		try {
			// get the right linkages
			sql = new StringBuffer("select source_id, src_table, src_field from sys_linkage where target_id = ?").toString();
			// Rows where the current object is the target give the source as the other end of the
			// link.
			stmt = no.con.prepareStatement(sql);
			stmt.setString(1, vkn);
			rs = stmt.executeQuery();
			while(rs.next()) {
				LinkObject l = this.new LinkObject(String.valueOf(rs.getLong(1)), rs.getString(2), rs.getString(3));
				// Keyed by id, so an object linked in both directions appears once, keeping the
				// table and field from the later query.
				exlinks.put(l.vkn, l);
			}
			rs.close();
			stmt.close();

			// get the left linkages
			sql = new StringBuffer("select target_id, trg_table, trg_field from sys_linkage where source_id = ?").toString();
			// Rows where the current object is the source give the target as the other end.
			stmt = no.con.prepareStatement(sql);
			stmt.setString(1, vkn);
			rs = stmt.executeQuery();
			while(rs.next()) {
				LinkObject l = this.new LinkObject(String.valueOf(rs.getLong(1)), rs.getString(2), rs.getString(3));
				exlinks.put(l.vkn, l);
			}
			rs.close();
			stmt.close();
			
			// get the name and right information for all links
			Object[] links = exlinks.values().toArray();				

			// Iterates over an array copy of the values, so entries can be removed from exlinks
			// inside the loop.
			for (int i=0;i<links.length;i++) {
				LinkObject l = (LinkObject)links[i];
				
				// Builds the read check: the row passes when user_right matches the user, when
				// group_right is 'a', or when the RightsHandle condition on intfield06 holds; the
				// closing parenthesis is appended after the branch below.
				sql = new StringBuffer().append("select ").append(l.field).append(" from ").append(l.table).append(" where (intfield01 = ?) and ((user_right").append(" like ?) or (group_right like 'a') or ").toString();
				// For prg_dates and prg_forums the rights key uses the table name without its last
				// letter, so prg_dates gives prg_date_read, while prg_tasks gives prg_tasks_read.
				if(l.table.equals("prg_dates")){
					String singular = l.table.substring(0,l.table.length()-1);
					sql += RightsHandle.getObjectSQLRights("intfield06", user, new StringBuffer().append(singular).append("_read").toString(),(String)no.global.get("memberingroups"));
				} else if(l.table.equals("prg_forums")){
					String singular = l.table.substring(0,l.table.length()-1);
					sql += RightsHandle.getObjectSQLRights("intfield06", user, new StringBuffer().append(singular).append("_read").toString(),(String)no.global.get("memberingroups"));
				} else {
					sql += RightsHandle.getObjectSQLRights("intfield06", user, new StringBuffer().append(l.table).append("_read").toString(),(String)no.global.get("memberingroups"));
				}
				sql += ")";
				
				stmt = no.con.prepareStatement(sql);
				stmt.setString(1, l.vkn);
				stmt.setString(2, user);
				rs = stmt.executeQuery();
				// No row means the object either does not exist or fails the read check; in both
				// cases it leaves the list.
				if( !rs.next() ) {
					// the user has no rights on this object
		            exlinks.remove(l.vkn);
				}
				else {
					l.value = rs.getString(1);
		        	if( rs.wasNull() ) {
		        		System.out.println(new StringBuffer().append("Empty field \"").append(l.field).append("\" in table \"").append(l.table).append("\" in database.").toString());
		        		// A SQL null value is replaced by the text of code hlserr001, so the row
		        		// still shows a label.
		        		l.value = no.getCode("hlserr001");
		        	}
				}
				rs.close();
				stmt.close();
			}
		}
		catch (SQLException se) {
			System.out.println("Error while getting linkage data from database.");
			System.out.println(se.getMessage());
			retval = true;
			error = no.getCode("hlserr002");
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException se2) {
			}
		}
		
		// Set even after an error, so putLinkSite does not retry a failed load.
		gotData = true;
    	return retval;
    }

    /**
     * Writes the link page to no.out: act is used when the activated map h has entries, deact when
     * it is empty. Template errors are printed rather than thrown; only an id of "0" throws.
     */
    public void putLinkSite (nasObject no, HashMap h, File deact, File act) throws IOException {
        // Check, if we have a valid vkn!
        if (vkn.equals("0")) {
            throw (new IOException("Got no valid vkn."));
        }

        if (!gotData)
        	getData(no);
        
        // Parse the right template
        File f;
        
        if (h.size() != 0)
        	f = act;
        else
        	f = deact;
        
        try {
        	// Slot 0 holds the request object and slot 1 the activated map; slot 2 stays null
        	// until replace walks a list and stores the link being rendered there.
        	Object[] objs = new Object[3];
        	objs[0] = no;
        	objs[1] = h;
        	objs[2] = null;
            tp = new TemplateParser("UTF-8", "UTF-8", f, no.out);
    		// Repeats must be read before parse, so that replace can look up the row templates by
    		// name.
    		tp.readRepeats();
    		tp.parse(this, objs);
            tp.close();
        } catch (IOException ie) {
            System.out.println("Error while reading linkage template!");
            System.out.println(ie.getMessage());
        }
    }

	 /**
	  * Returns the text for one tag. The list tags render their row repeats through the same
	  * parser and the same array, so the nested per-link tags read their link from slot 2; those
	  * tags need a list around them to have a link.
	  */
	 public String replace(String tag, Object data) {
		 Object[] objs = (Object[])data;
		 nasObject no = (nasObject)objs[0];
		 HashMap h = (HashMap)objs[1];
		 LinkObject l = (LinkObject)objs[2];
		 StringBuffer sb = new StringBuffer();
	 	
		 if (tag.equals("hlsactlist")) {
			// put all activated links
			 Object[] links = h.values().toArray();
			 // Sorts by table, then by display value ignoring case, through LinkObject.compareTo.
			 Arrays.sort(links);
			 Iterator it;
			 for (int j = 0; j < links.length; j++) {
				objs[2] = links[j];
				// Even positions use row1 and odd ones use row2, so the first, third and fifth
				// links get hlsactlistrow1 and the second and fourth get hlsactlistrow2.
				if (j%2 == 0) {
					it = tp.getRepeat("hlsactlistrow1").iterator();
					while (it.hasNext()) {
						try {
							tp.parse(this, (String)it.next(), objs);
						} catch (IOException ie) {
							System.out.println("Error while reading linkage template!");
							System.out.println(ie.getMessage());
						}
					}
				} else {
					it = tp.getRepeat("hlsactlistrow2").iterator();
					while (it.hasNext()) {
						try {
							tp.parse(this, (String)it.next(), objs);
						} catch (IOException ie) {
							System.out.println("Error while reading linkage template!");
							System.out.println(ie.getMessage());
						}
					}
				}
			 }
		 } else if (tag.equals("hlslist")) {
			// put all links
			 Object[] links = exlinks.values().toArray();
			 // Same alternating row pattern as the activated list, but over the existing links
			 // loaded by getData.
			 Arrays.sort(links);
			 Iterator it;
			 for (int j = 0; j < links.length; j++) {
				objs[2] = links[j];
				if (j%2 == 0) {
					it = tp.getRepeat("hlslistrow1").iterator();
					while (it.hasNext()) {
						try {
							tp.parse(this, (String)it.next(), objs);
						} catch (IOException ie) {
							System.out.println("Error while reading linkage template!");
							System.out.println(ie.getMessage());
						}
					}
				} else {
					it = tp.getRepeat("hlslistrow2").iterator();
					while (it.hasNext()) {
						try {
							tp.parse(this, (String)it.next(), objs);
						} catch (IOException ie) {
							System.out.println("Error while reading linkage template!");
							System.out.println(ie.getMessage());
						}
					}
				}
			 }
		 } else if (tag.equals("hlsactbereich")) {
		 	// Looks up the code named hls plus the table, for example hlsprg_tasks, as the area
		 	// label.
		 	sb.append(no.getCode(new StringBuffer("hls").append(l.table).toString()));
		 	
		 } else if (tag.equals("hlsbereich")) {
		 	sb.append(no.getCode(new StringBuffer("hls").append(l.table).toString()));
		 	
		 } else if (tag.equals("hlsactfield")) {
            // Shows the stored display value after passing it through
            // TagConvert.removeSpecialTags.
            sb.append(TagConvert.removeSpecialTags(l.value));
		 	
		 } else if (tag.equals("hlsfield")) {
            sb.append(TagConvert.removeSpecialTags(l.value));

		 }  else if (tag.equals("hlsactcheck")) {
            // The current object itself and objects already in exlinks get a blank cell instead of
            // a checkbox, so they cannot be selected for linking.
            if( l.vkn.equals(vkn) || exlinks.containsKey(l.vkn) )
            	sb.append("&nbsp;");
            else {
            	sb.append("<input type=\"checkbox\" name=\"hlsactselect\" value=\"");
            	sb.append(l.vkn);
            	sb.append("\">");
            }
			
		 } else if (tag.equals("hlsid")) {			  
		 	sb.append(l.vkn);

		 } else if (tag.equals("hlsurl")) {			  
            // Builds a loadPage call with three URLs: the top frame and the top area, both with
            // the table's header type from areas, and the detail page from urls with the link's
            // id. A table absent from these maps appends the text null.
            sb.append("javascript:loadPage('");
            sb.append(no.getUrl());
            sb.append("?sessionID=");
            sb.append(no.getId());
            sb.append("&SITE=top&NAS_ID=");
            sb.append(no.getId());
			sb.append("&SPO_headerType=");
			sb.append(areas.get(l.table));
            sb.append("','");
            sb.append(no.getUrl());
            sb.append("?sessionID=");
            sb.append(no.getId());
            sb.append("&SITE=topArea&NAS_ID=");
            sb.append(no.getId());
			sb.append("&SPO_headerType=");
			sb.append(areas.get(l.table));
            sb.append("','");
            sb.append(no.getUrl());
            sb.append("?sessionID=");
            sb.append(no.getId());
            sb.append("&SITE=");
            sb.append(urls.get(l.table));
            sb.append("&NAS_ID=");
            sb.append(no.getId());
            sb.append("&vkn=");
            sb.append(l.vkn);
            sb.append("', 'null');");
			
		 } else if (tag.equals("hlslinktit")) {			  
            // Uses the title code for the current object's table, for example hlstitprg_tasks.
            sb.append(no.getCode(new StringBuffer("hlstit").append(table).toString()));

		 } else if (tag.equals("hlsobj")) {			  
		    String objectname = "";
		 	String sql = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        
	        try {
				// get the name of the current object
				sql = new StringBuffer().append("select ").append(field).append(" from " ).append(table).append(" where intfield01 = ?").toString();
				// Reads the current object's own display field; a missing row, a SQL null or a SQL
				// error leaves an empty name.
				stmt = no.con.prepareStatement(sql);
				stmt.setString(1, vkn);
				rs = stmt.executeQuery();
				if( rs.next() ) {
		            objectname = rs.getString(1);
		        	if( rs.wasNull() ) {
		        		System.out.println(new StringBuffer().append("Empty field \"").append(field).append("\" in table \"").append(table).append("\" in database.").toString());
		        		objectname = "";
		        	}
		        }
		        else
		        	System.out.println(new StringBuffer("No Object in database found. SQL: ").append(sql).toString());
				rs.close();
				
		        stmt.close();
			} catch (SQLException se) {
				System.out.println("Error while getting linkage data from database.");
				System.out.println(se.getMessage());
			}
            sb.append(TagConvert.removeSpecialTags(objectname));

		 } else if (tag.equals("rightSearchUrl")) {			  
            // Search URL for the right area frame, passing the same id as both NAS_ID and
            // sessionID.
            sb.append(no.getUrl());
			sb.append("?SITE=rightArea&NAS_ID=");
			sb.append(no.getId());
            sb.append("&sessionID=");
            sb.append(no.getId());

	    } else {
            // Returns unknown tags as the tag name in brackets, for example [foo], so they stay
            // visible in the page.
            sb.append(new StringBuffer().append("[").append(tag).append("]").toString());	    	
	    }
			
		return sb.toString();
	 }

	private void write(OutputStream os, String text) throws IOException {
		os.write(text.getBytes("UTF-8"));
	}

    /**
     * Reports whether any sys_linkage row involves this id on either side with a table matching
     * the LIKE pattern; setMaxRows(1) limits the fetch to a single row.
     */
    public static boolean isLinked (Connection con, String table, long vkn) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT source_id FROM sys_linkage WHERE (src_table like ? AND source_id = ?) OR (trg_table like ? AND target_id = ?)");
		ps.setString(1, table);
		ps.setLong(2, vkn);
		ps.setString(3, table);
		ps.setLong(4, vkn);
        ps.setMaxRows(1);
		ResultSet rs = ps.executeQuery();
        boolean retval = (rs.next());
        rs.close();
        ps.close();
        return retval;
    }

	/**
	 * Creates the site for one object; no database access happens until updateTempData, getData or
	 * putLinkSite is called.
	 */
	public HTMLLinkSite(String vkn, String table, String field, String user) {
		this.vkn = vkn;
		this.table = table;
		this.field = field;
		this.user = user;

		exlinks = new HashMap();
		urls = new HashMap();
		areas = new HashMap();
		
		// the table names are hard-coded
		urls.put("prg_dates", "calendar/calendar_detail");			
		areas.put("prg_dates", "calendar");			
		
		urls.put("prg_tasks", "tasks/tasks_show");			
		areas.put("prg_tasks", "tasks");			
		
		urls.put("prg_contacts", "contacts/contact_show");
		areas.put("prg_contacts", "addresses");			
		
		urls.put("prg_projects", "projects/projects_show");	
		areas.put("prg_projects", "projects");		
		
		urls.put("prg_documents", "documents/document_show");		
		areas.put("prg_documents", "documents");		
		
	    urls.put("prg_knowledge", "knowledge/knowledge_show");
        areas.put("prg_knowledge", "knowledge");
	    
	    urls.put("prg_bookmarks", "bookmarks/bookmarks_show");
        areas.put("prg_bookmarks", "bookmarks");
	    
	    urls.put("prg_forums", "forum/forum_show");
        areas.put("prg_forums", "forum");
	}
	
	/**
	 * One object at the other end of a link; value is its display text, set after a database read.
	 */
	private class LinkObject implements Comparable {
		String vkn;
		String table;
		String field;
		String value;
    	
		/**
		 * Orders links by table name, then by value ignoring case; when either value is null, two
		 * links of the same table compare as equal.
		 */
		public int compareTo(Object o) throws ClassCastException {
			LinkObject other = (LinkObject)o;
			int firstsort = this.table.compareTo(other.table);
			int secondsort = 0;
			if (firstsort == 0) {
				if ((this.value == null) || (other.value == null) )
					secondsort = 0;
				else
					secondsort = this.value.toLowerCase().compareTo(other.value.toLowerCase());
			}
			return firstsort != 0 ? firstsort : secondsort;
		}
		
		
		LinkObject(){}
		
		/**
		 * An id that does not parse as an int, such as "12a", is stored as "0".
		 */
		LinkObject(String vkn, String table, String field) {
			this.vkn = vkn;
			this.table = table;
			this.field = field;
			try {
				Integer.parseInt(vkn);
			} catch (NumberFormatException nfe) {
				System.out.println("VKN is not a number!");
				this.vkn = "0";
			}
		}
	}
}
