/*
 * Reads the folder table and its four rights tables to give a client each folder's data plus who
 * may read and modify the folder and its objects. getFolderStructure loads all readable folders in
 * one query and indexes them by parent id. It gathers the four rights tables in bulk, then nests
 * the folders from root 0 into Vectors. In each Vector the first element is a folder's data map
 * and the rest are its child Vectors. The other public methods serve change sync from a start
 * time: flat lists of new or changed readable folders, ids of changed or deleted folders, and, for
 * each updated readable folder, its nested path from the root. Apart from getCompleteFolderList,
 * they print SQL errors and return what they gathered so far.
 */
package com.calralia.tools.folder;

import com.calralia.groupware.CalendarBase;
import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.tools.FolderTools;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Has no fields, so one instance can serve any number of calls; each method works on the
 * Connection it is given and leaves that connection open.
 */
public class FolderStructure { 
	
	/**
	 * username and memberingroups pick the readable folders; all is the value put into a groups
	 * set to mark a grant to everyone, and global is the LDAP settings table handed to the
	 * user/group handle. Returns one Vector per top-level readable folder, shaped [data map, child
	 * Vector, child Vector, ...]; empty when no readable folder has parent 0.
	 */
	public Vector getFolderStructure(String username,String memberingroups,String all,Connection con, Hashtable global){
		Vector retval = new Vector();
		// Keys are folder ids; the value for each id becomes the object_read_access entry of that
		// folder's map.
		HashMap readableFoldersInPath = new FolderTools().getReadableFolders(username,memberingroups,con);
		HashMap folderData = new HashMap();
		HashMap folderDependencies = new HashMap();
		// Fills both maps: folderData by id, folderDependencies from parent id to child ids in
		// field01 order.
		getFolderData(folderData,folderDependencies,readableFoldersInPath,con);
		// The two folder tables fall back on each folder's group_right when it has no rights rows,
		// while the two object tables (flag true) fall back to an empty selection.
		HashMap read = getFolderRights("sys_folder_read",readableFoldersInPath,folderData,false,all,global,con);
		HashMap mod = getFolderRights("sys_folder_mod",readableFoldersInPath,folderData,false,all,global,con);
		HashMap object_read = getFolderRights("sys_folder_object_read",readableFoldersInPath,folderData,true,all,global,con);
		HashMap object_mod = getFolderRights("sys_folder_object_mod",readableFoldersInPath,folderData,true,all,global,con);
		// Must run after the object rights are built and before the tree is walked, since it
		// writes the object_group_right that createDataMap reads from folderData; getFolderData
		// sets none.
		getObjectGroupRights(folderData,object_read,object_mod,all);
		
		// Only children of sid 0 start trees, so folders whose parent is unreadable, or whose null
		// sid was stored under the key "", are never reached.
		if(folderDependencies.containsKey("0")){
			String id = "";
			HashMap data = null;
			Vector folders = (Vector)folderDependencies.get("0");
			Vector substructure = null;
			Enumeration e = folders.elements();
			while(e.hasMoreElements()){
				id = (String)e.nextElement();
				data = (HashMap) folderData.get(id);
				substructure = new Vector();
				// Top-level entries get root_id "0" literally, while deeper entries take sid from
				// their row.
				substructure.add(createDataMap((String)data.get("intfield01"),(String)data.get("field01"),(String)data.get("field02"),(String)data.get("user_right"),(String)data.get("group_right"),(String)data.get("object_group_right"),(Date)data.get("creating_date"),(String)data.get("created_from"),(Date)data.get("changing_date"),(String)data.get("changed_from"),(HashMap)read.get((String)data.get("intfield01")),(HashMap)mod.get((String)data.get("intfield01")),(HashMap)object_read.get((String)data.get("intfield01")),(HashMap)object_mod.get((String)data.get("intfield01")),(String)data.get("tid"),"0",(String)readableFoldersInPath.get((String)data.get("intfield01"))));
				// getSubfolders only reassigns its own copies of e and folders, so this loop's
				// enumeration keeps its place.
				getSubfolders(id,data,e,folders,readableFoldersInPath,folderData,folderDependencies,read,mod,object_read,object_mod,substructure);
				retval.add(substructure);
			}
		} 
		return retval;
	} 
	
	/**
	 * Appends one Vector per child of rootid to rootstructure, depth first, in the order held in
	 * folderDependencies; the data, e and folders parameters only serve as local variables.
	 * Recursion stops at a folder with no entry in folderDependencies. Example: with 0 -> [4] and
	 * 4 -> [9, 11], and no children under 9 or 11, the top Vector becomes [map4, [map9], [map11]].
	 */
	private final void getSubfolders(String rootid,HashMap data,Enumeration e,Vector folders,HashMap readableFoldersInPath,HashMap folderData,HashMap folderDependencies,HashMap read,HashMap mod,HashMap object_read,HashMap object_mod,Vector rootstructure){
		if(folderDependencies.containsKey(rootid)){
			String id;
			folders = (Vector)folderDependencies.get(rootid);
			Vector substructure = null;
			e = folders.elements();
			while(e.hasMoreElements()){
				id = (String)e.nextElement();
				// Child ids come from folderDependencies, which getFolderData filled from the same
				// rows as folderData, so each id has data here.
				data = (HashMap) folderData.get(id); 
				substructure = new Vector();
				substructure.add(createDataMap((String)data.get("intfield01"),(String)data.get("field01"),(String)data.get("field02"),(String)data.get("user_right"),(String)data.get("group_right"),(String)data.get("object_group_right"),(Date)data.get("creating_date"),(String)data.get("created_from"),(Date)data.get("changing_date"),(String)data.get("changed_from"),(HashMap)read.get((String)data.get("intfield01")),(HashMap)mod.get((String)data.get("intfield01")),(HashMap)object_read.get((String)data.get("intfield01")),(HashMap)object_mod.get((String)data.get("intfield01")),(String)data.get("tid"),(String)data.get("sid"),(String)readableFoldersInPath.get((String)data.get("intfield01"))));
				getSubfolders(id,data,e,folders,readableFoldersInPath,folderData,folderDependencies,read,mod,object_read,object_mod,substructure);
				rootstructure.add(substructure);
			}
		}
		
	}
	
	/**
	 * Returns a flat Vector of data maps, one per readable folder whose changing_date is after
	 * startDate (milliseconds since the epoch), with no nesting; never-changed folders, whose
	 * changing_date is null, are left to getUnstrucuredNewFolders.
	 */
	public Vector getUnstrucuredUpdatedFolders(long startDate,String username,String memberingroups,String all,Connection con,Hashtable ldap){
		Vector retval = new Vector();
		
		Date ds = new Date();
		ds.setTime(startDate);
		// The instant is loaded into a CalendarBase under the UTC zone and formatted below with
		// the database date-time pattern plus ":ss", giving the string that the SQL compares with
		// the date columns.
		CalendarBase cs = new CalendarBase();
		cs.setTimeZone("UTC");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		
		try{
			// One map is reused for every row; getFolderResults overwrites each key it sets,
			// including sid since edit is true, and createDataMap puts the values into a new map
			// per row.
			HashMap temp = new HashMap();
						
			ResultSet rs = getUnstrucUpdatedFoldersResultSet(cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString()),username,memberingroups,con);
			
			while(rs.next()){
				temp = getFolderResults(temp, rs,con,true);
				// Rights are looked up per folder here, four getUsersAndGroups calls per row, each
				// opening its own user/group handle, instead of in bulk as getFolderStructure
				// does; object_read_access is set to "true" for each row, as the query already
				// applied the read rules.
				retval.add(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"true"));
			}
			// Closing the statement behind the result set also closes that result set.
			rs.getStatement().close();
		}catch(SQLException se){
			System.out.println("Error while getting updated folders in getUnstrucuredUpdatedFolders.");
			System.out.println(se.getMessage());
		}
		
		return retval;
	}
	
	/**
	 * Same as getUnstrucuredUpdatedFolders but selects readable folders created after startDate
	 * and never changed, so the two lists never share a folder.
	 */
	public Vector getUnstrucuredNewFolders(long startDate,String username,String memberingroups,String all,Connection con,Hashtable ldap){
		Vector retval = new Vector();
		
		Date ds = new Date();
		ds.setTime(startDate);
		CalendarBase cs = new CalendarBase();
		cs.setTimeZone("UTC");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		
		try{
			HashMap temp = new HashMap();
						
			ResultSet rs = getUnstrucNewFoldersResultSet(cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString()),username,memberingroups,con);
			
			while(rs.next()){
				temp = getFolderResults(temp, rs,con,true);
				retval.add(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"true"));
			}
			rs.getStatement().close();
		}catch(SQLException se){
			System.out.println("Error while getting new folders in getUnstrucuredNewFolders.");
			System.out.println(se.getMessage());
		}
		
		return retval;
	} 
	
	/**
	 * Lists ids from del_folder whose changing_date is after startDate, as decimal strings, with
	 * no rights filter; null ids are skipped through wasNull, since getInt reports them as 0.
	 */
	public Vector getAllDeletedFolderIds(long startDate,Connection con){
		Vector retval = new Vector();
		
		Date ds = new Date();
		ds.setTime(startDate);
		CalendarBase cs = new CalendarBase();
		cs.setTimeZone("UTC");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		
		try{
			ResultSet rs = getDeletedFoldersResultSet(cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString()),con);
			int temp = 0;
			while(rs.next()){
				temp = rs.getInt(1);
				if(!rs.wasNull())
					retval.add(String.valueOf(temp));
			}
			rs.getStatement().close();
		}catch(SQLException se){
			System.out.println("Error while getting all deleted folder ids in getAllDeletedFolderIds.");
			System.out.println(se.getMessage());
		}
		return retval;
	}
	
	/**
	 * Lists every sys_folder id changed after startDate, whoever may read it; folders only
	 * created, with changing_date null, are not included.
	 */
	public Vector getAllUpdatedFolderIds(long startDate,Connection con){
		Vector retval = new Vector();
		
		Date ds = new Date();
		ds.setTime(startDate);
		CalendarBase cs = new CalendarBase();
		cs.setTimeZone("UTC");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		
		try{
			ResultSet rs = getAllUpdatedFolderIDsResultSet(cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString()),con);
			int temp = 0;
			while(rs.next()){
				temp = rs.getInt(1);
				if(!rs.wasNull())
					retval.add(String.valueOf(temp));
			}
			rs.getStatement().close();
		}catch(SQLException se){
			System.out.println("Error while getting all updated folder ids in getAllUpdatedFolderIds.");
			System.out.println(se.getMessage());
		}
		return retval;
	} 
	
	/**
	 * For each readable folder created after startDate and never changed, or changed after it,
	 * adds the nested path that getStructure builds from the top down to that folder. Two updated
	 * folders with shared ancestors each get their own full path, so those ancestors repeat across
	 * entries.
	 */
	public Vector getUpdatedFolders(long startDate,String username,String memberingroups,String all,Connection con,Hashtable ldap){
		Vector retval = new Vector();
		Date ds = new Date();
		ds.setTime(startDate);
		CalendarBase cs = new CalendarBase();
		cs.setTimeZone("UTC");
		cs.setCalendar(ds);
		cs.setDefaultTimeZone();
		String updatedFolder = null;
		try{
			new RightsHandle();
			new HashMap();
			ResultSet rs = getUpdatedFoldersResultSet(cs.getFormatedValue(new StringBuffer().append(GlobalConfig.getDateTimePattern("DATABASE")).append(":ss").toString()),username,memberingroups,con);
			while(rs.next()){
				updatedFolder = String.valueOf(rs.getInt(1));
				// An SQLException from getStructure ends the whole loop, keeping only the paths
				// already built.
				retval.add(getStructure(updatedFolder,username,memberingroups,all,ldap,con));
			}
			rs.getStatement().close();
		}catch(SQLException se){
			System.out.println("Error while getting updated folders in getFolderStructure.");
			System.out.println(se.getMessage());
		}
		return retval;
	}
	
	/**
	 * Adds the id of each descendant of folderID to data, depth first, and returns that same set;
	 * folderID itself is not added. Each level opens its own PreparedStatement while the parent
	 * level's result set is still open. An SQLException goes to the caller.
	 */
	public HashSet getCompleteFolderList(String folderID,HashSet data,Connection con) throws SQLException{
		PreparedStatement ps = con.prepareStatement("select intfield01 from sys_folder where (sid like ?) order by field01 asc");
		ps.setString(1,folderID);
		ResultSet rs = ps.executeQuery();
		String temp;
		while(rs.next()){
			temp = rs.getString(1);
			if(!rs.wasNull()){
				data.add(temp);
				getCompleteFolderList(temp,data,con);
			}
		}
		ps.close();
		return data;
	}
	
	
	private final ResultSet getFolderResultSet(String rootId,String username,String memberingroups,Connection con) throws SQLException{
		return con.createStatement().executeQuery(new StringBuffer("select intfield01, field01, field02, user_right, group_right, creating_date, created_from, changing_date, changed_from, tid from sys_folder where (sid like '").append(rootId).append("') order by field01 asc").toString());
	}
	
	/**
	 * Keeps the ids of readable folders created after startDate and unchanged since, or changed
	 * after startDate; only the id column is selected.
	 */
	private final ResultSet getUpdatedFoldersResultSet(String startDate,String username,String memberingroups,Connection con) throws SQLException{
		HashMap readebleFoldersInPath = new FolderTools().getReadableFolders(username,memberingroups,con);
		StringBuffer where = new StringBuffer();
		
		Iterator it = readebleFoldersInPath.keySet().iterator();
		
		while(it.hasNext()){
			// An empty buffer marks the first id, which gets no leading OR: ids 3 and 7 give
			// "(intfield01 = 3) OR (intfield01 = 7)".
			if(where.length()<=0)
				where.append(new StringBuffer("(intfield01 = ").append((String)it.next()).append(')').toString());
			else
				where.append(new StringBuffer(" OR (intfield01 = ").append((String)it.next()).append(')').toString());
		}
		
		return con.createStatement().executeQuery(new StringBuffer("select intfield01 from sys_folder where ((").append(where.toString()).append(") AND (((creating_date > '").append(startDate).append("') AND (changing_date is null)) OR (changing_date > '").append(startDate).append("')))").toString());
	}
	
	/**
	 * Selects one folder row with eleven columns, sid last, in the order getFolderResults reads
	 * them when edit is true.
	 */
	private final ResultSet getUpdatedFoldersDataResultSet(String intfield,Connection con) throws SQLException{
		return con.createStatement().executeQuery(new StringBuffer("select intfield01, field01, field02, user_right, group_right, creating_date, created_from, changing_date, changed_from, tid, sid from sys_folder where intfield01 = ").append(intfield).toString());
	}
	
	/**
	 * Selects full rows of readable folders changed after startDate that also pass the read rules.
	 * The rules are that user_right matches username, or group_right is 'a', or group_right is 'g'
	 * and sys_folder_read holds a row with both rights null or a row naming the user or one of
	 * memberingroups. memberingroups goes verbatim inside IN ( ), so it must already be a
	 * comma-separated SQL list.
	 */
	private final ResultSet getUnstrucUpdatedFoldersResultSet(String startDate,String username,String memberingroups,Connection con) throws SQLException{
		HashMap readebleFoldersInPath = new FolderTools().getReadableFolders(username,memberingroups,con);
		StringBuffer where = new StringBuffer();
		
		Iterator it = readebleFoldersInPath.keySet().iterator();
		
		while(it.hasNext()){
			if(where.length()<=0)
				where.append(new StringBuffer("(intfield01 = ").append((String)it.next()).append(')').toString());
			else
				where.append(new StringBuffer(" OR (intfield01 = ").append((String)it.next()).append(')').toString());
		}
		
		PreparedStatement ps = con.prepareStatement(
																			 new StringBuffer("select intfield01, field01, field02, user_right, group_right, creating_date, created_from, changing_date, changed_from, tid, sid from sys_folder where (")
																			 .append("(")
																			 .append(where.toString())
																			 .append(")")
																			 .append(" AND (changing_date > '")
																			 .append(startDate)
																			 .append("') AND (((user_right LIKE ?")
																			 .append(") OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield01 IN (SELECT object_id FROM sys_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g' AND intfield01 IN (SELECT object_id FROM sys_folder_read WHERE (((user_right LIKE ?")
																			 .append(") OR (group_right IN (")
																			 .append(memberingroups)
																			 .append(")))))))))")
																			 .toString()
																	 );
		// Both placeholders take username, bound as a parameter rather than pasted into the text.
		ps.setString(1,username);
		ps.setString(2,username);
		return ps.executeQuery();
	}
	
	/**
	 * Uses the same read rules as getUnstrucUpdatedFoldersResultSet, but keeps folders created
	 * after startDate whose changing_date is null.
	 */
	private final ResultSet getUnstrucNewFoldersResultSet(String startDate,String username,String memberingroups,Connection con) throws SQLException{
		HashMap readebleFoldersInPath = new FolderTools().getReadableFolders(username,memberingroups,con);
		StringBuffer where = new StringBuffer();
		
		Iterator it = readebleFoldersInPath.keySet().iterator();
		
		while(it.hasNext()){
			if(where.length()<=0)
				where.append(new StringBuffer("(intfield01 = ").append((String)it.next()).append(')').toString());
			else
				where.append(new StringBuffer(" OR (intfield01 = ").append((String)it.next()).append(')').toString());
		}
		
		PreparedStatement ps = con.prepareStatement(new 
																			StringBuffer("select intfield01, field01, field02, user_right, group_right, creating_date, created_from, changing_date, changed_from, tid, sid from sys_folder where (")
																			.append("(")
																			.append(where.toString())
																			.append(")")
																			.append(" AND ((creating_date > '")
																			.append(startDate)
																			.append("') AND (changing_date is null))")
																			.append(" AND (((user_right LIKE ?")
																			.append(") OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield01 IN (SELECT object_id FROM sys_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g' AND intfield01 IN (SELECT object_id FROM sys_folder_read WHERE (((user_right LIKE ?")
																			.append(") OR (group_right IN (")
																			.append(memberingroups)
																			.append(")))))))))")
																			.toString()
																	);
		ps.setString(1,username);
		ps.setString(2,username);
		return ps.executeQuery();
	} 
	 
	private final ResultSet getDeletedFoldersResultSet(String startDate,Connection con) throws SQLException{
		return con.createStatement().executeQuery(new StringBuffer("select intfield01 from del_folder where (changing_date > '").append(startDate).append("')").toString());
	}
	
	private final ResultSet getAllUpdatedFolderIDsResultSet(String startDate,Connection con) throws SQLException{
		return con.createStatement().executeQuery(new StringBuffer("select intfield01 from sys_folder where (changing_date > '").append(startDate).append("')").toString());
	}
	
	/**
	 * Reads columns 1 to 10, plus sid from column 11 when edit is true, into temp and returns it.
	 * A null text column or null id becomes "", and a null date becomes the current time, so a
	 * folder never changed shows now as its changing_date. object_group_right comes from extra
	 * queries on the rights tables, not from the row.
	 */
	private final HashMap getFolderResults(HashMap temp,ResultSet rs,Connection con,boolean edit)throws SQLException{
		temp.put("intfield01",String.valueOf(rs.getInt(1)));
		// getInt and getString give 0 or null for SQL NULL, so wasNull is checked right after each
		// read, before the next column is fetched.
		if(rs.wasNull()) temp.put("intfield01","");
		temp.put("field01",rs.getString(2));
		if(rs.wasNull()) temp.put("field01","");
		temp.put("field02",rs.getString(3));
		if(rs.wasNull()) temp.put("field02","");
		temp.put("user_right",rs.getString(4));
		if(rs.wasNull()) temp.put("user_right","");
		temp.put("group_right",rs.getString(5));
		if(rs.wasNull()) temp.put("group_right","");
		// Placed after group_right's wasNull check, since wasNull reports only the last column
		// read from rs; the id used is its string form, "" when the id was null.
		temp.put("object_group_right",getObjectGroupRight((String)temp.get("intfield01"),con));
		temp.put("creating_date",rs.getTimestamp(6));
		if(rs.wasNull()) temp.put("creating_date",new Date());
		temp.put("created_from",rs.getString(7));
		if(rs.wasNull()) temp.put("created_from","");
		temp.put("changing_date",rs.getTimestamp(8));
		if(rs.wasNull()) temp.put("changing_date",new Date());
		temp.put("changed_from",rs.getString(9));
		if(rs.wasNull()) temp.put("changed_from","");
		temp.put("tid",rs.getString(10));
		if(rs.wasNull()) temp.put("tid","");
		
		if(edit){
			temp.put("sid",rs.getString(11));
			if(rs.wasNull()) temp.put("sid","");
		}

		return temp;
	} 
	
	/**
	 * Gives "a" when RightsHandle.isAllSet holds for id in both sys_folder_object_read and
	 * sys_folder_object_mod, "s" when both tables list no users and no groups for it, and "g"
	 * otherwise. An SQLException leaves "". Unlike getObjectGroupRights, it queries RightsHandle
	 * per folder instead of using preloaded maps.
	 */
	private final String getObjectGroupRight(String id,Connection con){
		String retval="";
		
		try{
			if(RightsHandle.isAllSet(con,"sys_folder_object_read",id) && RightsHandle.isAllSet(con,"sys_folder_object_mod",id))
				retval="a";
			else if(RightsHandle.getUsers(con,"sys_folder_object_read",id).isEmpty() && RightsHandle.getGroups(con,"sys_folder_object_read",id).isEmpty() && RightsHandle.getUsers(con,"sys_folder_object_mod",id).isEmpty() && RightsHandle.getGroups(con,"sys_folder_object_mod",id).isEmpty())
				retval="s";
			else
				retval="g";
		}catch(SQLException se){
			System.out.println(new StringBuffer("Error while trying to set the group_right for folder ").append(id).append(" in getFolderStructure.").toString());
			System.out.println(se.getMessage());
		}
		
		return retval;
	}
	
	/**
	 * Builds the selection map for one folder and one rights table, starting from
	 * HTMLUserGroupSelect.initiateTempData for username. If the table is set for all on this
	 * folder, or groupRight is "a", groups holds only all; otherwise groups and users come from
	 * RightsHandle. For the object tables callers pass object_group_right as groupRight. The
	 * handle opened here is closed before returning, also after an SQLException, which leaves the
	 * map as far as it was filled.
	 */
	private final HashMap getUsersAndGroups(String id,String groupRight,String tableName,String username,String all,Connection con,Hashtable global){
		HashMap retval = new HashMap();
		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(global));
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
		hugs.initiateTempData(username,retval);
		try{
			if (RightsHandle.isAllSet(con, tableName, id) || groupRight.equals("a")){
				HashSet rights = new HashSet();
				rights.add(all);
				HTMLUserGroupSelect.setSelectedGroups(retval,rights);
			} else {
				HTMLUserGroupSelect.setSelectedGroups(retval,RightsHandle.getGroups(con,tableName,id));
				hugs.setSelectedUsers(retval,RightsHandle.getUsers(con,tableName,id));
			}
		}catch(SQLException se){
			System.out.println(new StringBuffer("Error while setting rights for folder ").append(id).append(" in getFolderStructure.").toString());
			System.out.println(se.getMessage());
		}
		ugh.close();
		return retval;
	}
	
	/**
	 * Packs one folder into a new map under the keys clients read; callers pass the id as
	 * folderid, field01 as foldername, field02 as foldertype, tid as del_right and sid as root_id.
	 * The four rights maps are stored as given, not copied.
	 */
	private final HashMap createDataMap(String folderid,String foldername,String foldertype,String user_right,String group_right,String object_group_right,Date creating_date,String created_from,Date changing_date,String changed_from,HashMap read,HashMap mod,HashMap object_read,HashMap object_mod,String del_right,String root_id,String object_read_access){
		HashMap retval = new HashMap();
		retval.put("folderid",folderid);
		retval.put("foldername",foldername);
		retval.put("foldertype",foldertype);
		retval.put("user_right",user_right);
		retval.put("group_right",group_right);
		retval.put("object_group_right",object_group_right);
		retval.put("creating_date",creating_date);
		retval.put("created_from",created_from);
		retval.put("changing_date",changing_date);
		retval.put("changed_from",changed_from);
		retval.put("read",read);
		retval.put("mod",mod);
		retval.put("object_read",object_read);
		retval.put("object_mod",object_mod);
		retval.put("del_right",del_right);
		retval.put("root_id",root_id);
		retval.put("object_read_access",object_read_access);
		return retval;
	} 
	
	/**
	 * Walks sid links upward from intfield, one query per step, putting each parent at the front
	 * of tree, so tree runs from the top folder under root 0 down to intfield. It then nests the
	 * levels: for tree [5, 12, 30] the result is [map5, [map12, [map30]]]. A found folder without
	 * read access per hasAccessNonConsolidation gets object_read_access "false", so unreadable
	 * ancestors still appear.
	 */
	private final Vector getStructure(String intfield,String username,String memberingroups,String all,Hashtable ldap,Connection con) throws SQLException{
		Vector tree = new Vector();
		tree.add(intfield);
		String sid = intfield; 
		
		
		ResultSet rs;
		
		// The loop is left only through the return below, once a sid of 0 is reached.
		while(true){
			rs=con.createStatement().executeQuery(new StringBuffer("select sid from sys_folder where intfield01 = ").append(sid).toString());
			// no row, or a null sid (read as 0), ends the path at the root as sid 0 does
			sid = rs.next() ? String.valueOf(rs.getInt(1)) : "0";
			rs.getStatement().close();
					if(sid.equals("0")){
						// main_rights is one selection with groups set to all; the same map object
						// fills all four rights of every placeholder entry.
						HashMap temp = new HashMap();
						new RightsHandle();
						HashMap main_rights = new HashMap();
						UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(ldap));
						HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
						hugs.initiateTempData(username,main_rights);
						HashSet main_rights_group = new HashSet();
						main_rights_group.add(all);
						HTMLUserGroupSelect.setSelectedGroups(main_rights,main_rights_group);
						// One Vector per level; newVec[i] will hold level i's map at index 0,
						// followed by the Vector of level i+1.
						Vector[] newVec = new Vector[tree.size()];
						for(int j=0;j<tree.size();j++){
							newVec[j]=new Vector();
						}
						String tempId = "";
						// Runs from the deepest level up, so each Vector is complete before it is
						// added to its parent's Vector.
						for(int i=tree.size()-1;i>=0;i--){
							tempId = (String)tree.elementAt(i);
							if(i==0){
								ResultSet dataRs = getUpdatedFoldersDataResultSet(tempId,con);
								if(dataRs.next()){
									temp = getFolderResults(temp, dataRs,con,true);
									
									if(RightsHandle.hasAccessNonConsolidation(con,"sys_folder","sys_folder_read",tempId,username,memberingroups)){
										newVec[i].insertElementAt(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"true"),0);
									} else {
										newVec[i].insertElementAt(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"false"),0);
									}
								}else{
									// A folder whose row is not found is shown as a placeholder
									// with empty fields, current dates and the everyone rights.
									newVec[i].insertElementAt(createDataMap("","","","","","",new Date(),"",new Date(),"",main_rights,main_rights,main_rights,main_rights,"","","true"),0);
								}
								dataRs.getStatement().close();
							}else{
								ResultSet dataRs = getUpdatedFoldersDataResultSet(tempId,con);
								if(dataRs.next()){
									temp = getFolderResults(temp, dataRs,con,true);
									if(RightsHandle.hasAccessNonConsolidation(con,"sys_folder","sys_folder_read",tempId,username,memberingroups)){
										newVec[i].insertElementAt(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"true"),0);
									}else{
										newVec[i].insertElementAt(createDataMap((String)temp.get("intfield01"),(String)temp.get("field01"),(String)temp.get("field02"),(String)temp.get("user_right"),(String)temp.get("group_right"),(String)temp.get("object_group_right"),(Date)temp.get("creating_date"),(String)temp.get("created_from"),(Date)temp.get("changing_date"),(String)temp.get("changed_from"),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("group_right"),"sys_folder_mod",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_read",username,all,con,ldap),getUsersAndGroups((String)temp.get("intfield01"),(String)temp.get("object_group_right"),"sys_folder_object_mod",username,all,con,ldap),(String)temp.get("tid"),(String)temp.get("sid"),"false"),0);
									}
								}else{
									newVec[i].insertElementAt(createDataMap("","","","","","",new Date(),"",new Date(),"",main_rights,main_rights,main_rights,main_rights,"","","true"),0);
								}
								dataRs.getStatement().close();
								// Attaches this level under its parent; level 0 has no parent, so
								// the i == 0 branch skips this step.
								newVec[i-1].add(newVec[i]);
							}
						}
						
						ugh.close();
						
						// newVec[0] holds the whole nested path, top folder first.
						return newVec[0];
					}else{
						tree.insertElementAt(sid,0);
					}
		}		
	}	
	
	/**
	 * Loads every readable folder in one query, ordered by field01, into folderData (id to row
	 * map, nulls replaced as in getFolderResults) and folderDependencies (sid to a Vector of child
	 * ids). With no readable folders no query runs and both maps stay empty. Errors are printed
	 * and leave the maps as far as they were filled.
	 */
	private final void getFolderData(HashMap folderData,HashMap folderDependencies,HashMap readebleFoldersInPath,Connection con){
		StringBuffer where = new StringBuffer();
		if(readebleFoldersInPath.size()>0){
			where.append(" where");
			Iterator it = readebleFoldersInPath.keySet().iterator();
			while(it.hasNext()){
				// The buffer holds just " where" (6 characters) before the first id, which opens
				// the double parenthesis that the final ")" closes: ids 3 and 7 give " where
				// ((intfield01 = 3) OR (intfield01 = 7))".
				if(where.length() == 6)
					where.append(new StringBuffer(" ((intfield01 = ").append((String)it.next()).append(')').toString());
				else
					where.append(new StringBuffer(" OR (intfield01 = ").append((String)it.next()).append(')').toString());
			}
			where.append(")");
			try{
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(new StringBuffer("select intfield01,field01,field02,user_right,group_right,creating_date,created_from,changing_date,changed_from,tid,sid from sys_folder").append(where.toString()).append(" ORDER BY field01 ASC").toString());
				Vector temp;
				HashMap data;
				while(rs.next()){
					data = new HashMap();
					
					data.put("intfield01",String.valueOf(rs.getInt(1)));
					if(rs.wasNull()) data.put("intfield01","");
					data.put("field01",rs.getString(2));
					if(rs.wasNull()) data.put("field01","");
					data.put("field02",rs.getString(3));
					if(rs.wasNull()) data.put("field02","");
					data.put("user_right",rs.getString(4));
					if(rs.wasNull()) data.put("user_right","");
					data.put("group_right",rs.getString(5));
					if(rs.wasNull()) data.put("group_right","");
					data.put("creating_date",rs.getTimestamp(6));
					if(rs.wasNull()) data.put("creating_date",new Date());
					data.put("created_from",rs.getString(7));
					if(rs.wasNull()) data.put("created_from","");
					data.put("changing_date",rs.getTimestamp(8));
					if(rs.wasNull()) data.put("changing_date",new Date());
					data.put("changed_from",rs.getString(9));
					if(rs.wasNull()) data.put("changed_from","");
					data.put("tid",rs.getString(10));
					if(rs.wasNull()) data.put("tid","");
					data.put("sid",rs.getString(11));
					if(rs.wasNull()) data.put("sid","");
					
					// Rows arrive in field01 order, so each parent's child list is in name order;
					// a null sid is stored under the key "".
					if(folderDependencies.containsKey((String)data.get("sid")))
						temp = (Vector)folderDependencies.get((String)data.get("sid"));
					else
						temp = new Vector();
					temp.add((String)data.get("intfield01"));
					folderDependencies.put((String)data.get("sid"),temp);
					
					folderData.put((String)data.get("intfield01"),data);
				}
				rs.close();
				stmt.close();
			}catch(SQLException se){
				System.out.println("Error while getting folder data in de.comfire.tools.folder.FolderStructure");
				se.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a map from id to selection (a groups set and a users map) for one rights table. Rows
	 * come from the table for the readable ids, or every row when none are readable; readable ids
	 * without rows get fallbacks afterwards. The where clause is built as in getFolderData, on
	 * object_id.
	 */
	private final HashMap getFolderRights(String table,HashMap readableFoldersInPath,HashMap folderData,boolean isObjectRight,String all,Hashtable ldap,Connection con){
		HashMap retval = new HashMap();
		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(ldap));
		new HTMLUserGroupSelect(ugh);
		
		HashSet allGroupsAndUsers = new HashSet();
		allGroupsAndUsers.add(all);

		StringBuffer where = new StringBuffer();
		if(readableFoldersInPath.size()>0){
			where.append(" where");
			Iterator it = readableFoldersInPath.keySet().iterator();
			while(it.hasNext()){
				if(where.length() == 6)
					where.append(new StringBuffer(" ((object_id = ").append((String)it.next()).append(')').toString());
				else
					where.append(new StringBuffer(" OR (object_id = ").append((String)it.next()).append(')').toString());
			}
			where.append(")");
		}
		  
		// Copy of the readable ids; each id seen in a row is removed, leaving those with no rights
		// rows for the fallback loop.
		HashMap allAndPrivate = new HashMap(readableFoldersInPath);
		
		try{
			String id = "";
			String user="";
			String group="";
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(new StringBuffer("select object_id, user_right, group_right from ").append(table).append(where.toString()).toString());
			HashMap temp;
			while(rs.next()){
				id = String.valueOf(rs.getInt(1));
				if(allAndPrivate.containsKey(id))
					allAndPrivate.remove(id);
				
				if(retval.containsKey(id)){
					temp= (HashMap) retval.get(id);
				}else{
					temp = new HashMap();
					initiateTempData(temp);
				}
				
				// Example, rows as (user_right, group_right): (alice, null) then (null, staff)
				// give users {alice} and groups {staff}; a later (null, null) row replaces both
				// with groups {all}, and rows after it for that id are skipped.
				if(!((HashSet)temp.get("groups")).contains(all)){
					user = rs.getString(2);
					if(rs.wasNull()) user = null;
					
					group = rs.getString(3); 
					if(rs.wasNull()) group = null;  
					
					if(user == null && group == null) 
					{
						temp = new HashMap();
						initiateTempData(temp);
						HTMLUserGroupSelect.setSelectedGroups(temp, allGroupsAndUsers);
					} else {
						// users is keyed by name with "" values, so a user or group listed twice
						// stays once.
						if(user!=null)((HashMap)temp.get("users")).put(user,"");
						if(group!=null)((HashSet)temp.get("groups")).add(group);
					}  
				}
				retval.put(id,temp);
			}
			rs.close();
			stmt.close();
		}catch(SQLException se){
			System.out.println(new StringBuffer("Error on getting rights for table ").append(table).append(" in de.comfire.tools.folder.FolderStructure").toString());
			se.printStackTrace();
		}  
		// Fallbacks run even after an SQLException and apply only to ids other than "0" that are
		// in folderData. For the folder tables a group_right of "a" gives groups {all}, and "s" or
		// any other value gives an empty selection; object tables always get an empty selection.
		String id = "";
		HashMap data,temp;
		
		Iterator itOther = allAndPrivate.keySet().iterator();
		
		while(itOther.hasNext()){
			id = (String)itOther.next();
			if(!id.equals("0") && !retval.containsKey(id) && folderData.containsKey(id)){
				data = (HashMap)folderData.get(id);
				if(!isObjectRight){
					if( ((String)data.get("group_right")).equals("a") ){
						temp = new HashMap();
						initiateTempData(temp);
						HTMLUserGroupSelect.setSelectedGroups(temp, allGroupsAndUsers);
					}else if( ((String)data.get("group_right")).equals("s") ){
						temp = new HashMap();
						initiateTempData(temp);
					}else{
						temp = new HashMap();
						initiateTempData(temp);
					}
				}else{
					temp = new HashMap();
					initiateTempData(temp);
				}
				retval.put(id,temp);
			}
		} 
		ugh.close();
		return retval;
	}
	
	/**
	 * Writes object_group_right into each folderData entry from the object read and modify
	 * selections built by getFolderRights. Each folderData id needs an entry in both maps, since
	 * read and mod are used below without a null check.
	 */
	private final void getObjectGroupRights(HashMap folderData,HashMap object_read,HashMap object_mod,String all){
		String id = "";
		HashMap read;
		HashMap mod;
		Iterator it = folderData.keySet().iterator();
		
		while(it.hasNext()){
			id = (String)it.next();
			read = (HashMap)object_read.get(id);
			mod = (HashMap)object_mod.get(id); 
			// "a" when everyone may read and modify objects, "s" when nobody is listed, "g" otherwise
			if(((HashSet)read.get("groups")).contains(all) && ((HashSet)mod.get("groups")).contains(all))
				 ((HashMap)folderData.get(id)).put("object_group_right","a");
			else if(((HashSet)read.get("groups")).isEmpty() && ((HashSet)mod.get("groups")).isEmpty() && ((HashMap)read.get("users")).isEmpty() && ((HashMap)mod.get("users")).isEmpty()){
				 ((HashMap)folderData.get(id)).put("object_group_right","s");
			}else
				 ((HashMap)folderData.get(id)).put("object_group_right","g");
		}
	}
	
	/**
	 * Puts an empty selection into h: group sets groups and groupu, user maps users and useru, an
	 * opendir set, and null oldowner and selectedowner. getFolderRights and getObjectGroupRights
	 * rely on groups being a HashSet and users a HashMap.
	 */
	private final void initiateTempData(HashMap h){
		HashSet groups = new HashSet();
		HashSet groupu = new HashSet();
		HashMap users = new HashMap();
		HashMap useru = new HashMap();
		HashSet opendir = new HashSet();
		h.put("groups",groups);
		h.put("groupu",groupu);
		h.put("users",users);
		h.put("useru",useru);
		h.put("opendir",opendir);
		h.put("oldowner",null);
		h.put("selectedowner",null);
	}
}
