package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/***
Class that represents handling for user, group and all rights in a global class.
*/

public class RightsHandle{

	/***
	Method that generates a SQL statement for object level rights based regarding to user and
	groups. By giving the parameter compare, the SQL statement can be generated in different ways.
	@param compare In some cases it is better, if the intfield01 is used for select groups and
	userrights from rights table instead of intfield06. In this case it is possible to give here the
	name of intfield as String.
	@param uid The user id from the session object
	@param table The table that holds the user, group and all rights
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static String getObjectSQLRights(String compare, String uid, String table, String groups){
		// Only uid is escaped. compare, table and groups are inserted into the SQL text as they
		// are. groups must already be a quoted, comma separated list such as 'a','b', as returned
		// by convertGroups.
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		buf.append(compare);
		buf.append(" in (select \"object_id\" from \"");
		buf.append(table);
		buf.append("\" where object_id = ");
		buf.append(compare);
		buf.append(" and ((\"user_right\" like '");
		buf.append(escapeLiteral(uid));
		buf.append("') or (\"group_right\" in (");
		buf.append(groups);
		// A row with both rights null is the all row written by insertAll, and it grants access to
		// everyone.
		buf.append(")) or ((\"user_right\" is null) and (\"group_right\" is null)))))");
		return buf.toString();		
	}
	
	/***
	Method that generates a SQL statement for object level rights based regarding to user and
	groups. 
	@param uid The user id from the session object
	@param table The table that holds the user, group and all rights
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static String getObjectSQLRights(String uid, String table, String groups){
		StringBuffer buf = new StringBuffer();
		// Returns only the subquery, with intfield06 fixed. The caller has to put a column and
		// "in" in front of it.
		buf.append("(select \"object_id\" from \"");
		buf.append(table);
		buf.append("\" where object_id = intfield06 and ((\"user_right\" like '");
		buf.append(escapeLiteral(uid));
		buf.append("') or (\"group_right\" in (");
		buf.append(groups);
		buf.append(")) or ((\"user_right\" is null) and (\"group_right\" is null))))");
		return buf.toString();		
	}
	
	
	/***
	Method that inserts the given rights for the given uniqueID to table. It inserts only
	the users and not the groups into the table. It uses batch processing.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id that is related to the user and the group rights.
	@param user HashSet with users. Each user id is added to the the user rights for the given
	unique id.
	*/
	public static int[] insertUser(Connection con, String table, String uniqueID, HashSet user) throws SQLException{
		// Positional insert: column 2 receives the group right and column 3 the user right. The
		// table's column order must match this, and the same holds in every three-value insert
		// here.
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ?, ?)").toString());
		for(Iterator it = user.iterator();it.hasNext();){
			try{
				stmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe){
				System.out.println("Error parsing uniqueID to long.");
				stmt.setString(1, uniqueID);
			}
			stmt.setNull(2, Types.VARCHAR);
			stmt.setString(3, (String)it.next());
			// An empty set adds no entries, so the batch inserts nothing and the returned array is
			// empty.
			stmt.addBatch();
		}
		int[] rows;
		try{
			con.setAutoCommit(false);		
			rows = stmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
		}catch(SQLException se){
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			throw se;
		}
		stmt.close();
		return rows;
	}
	
	/***
	Method to update the data in the database. It deletes single entries and inserts the new one.
	To delete entries it uses batch processing and inserts the data as prepared statement using
	batch processing, too.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id that is related to the user and the group rights.	
	@param user The new user rights.
	*/
	public static int[] updateUser(Connection con, String table, String uniqueID, HashSet user) throws SQLException{
		PreparedStatement sstmt = con.prepareStatement(new StringBuffer("select user_right from \"").append(table).append("\" where object_id = ?").toString());
		setObjectID(sstmt, 1, uniqueID);
		ResultSet rs = sstmt.executeQuery();
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("delete from \"").append(table).append("\" where (object_id = ?) and (user_right like ?)").toString());
		String uid;
		while (rs.next()){
			// Rows that hold only a group right give null here. Binding null to the like below
			// matches no row, so those rows survive this update.
			uid = rs.getString(1);
			// Removes the id from the caller's set. After the call, the set passed in holds only
			// the ids that were newly inserted.
			if (user.contains(uid)){
				user.remove(uid);
			}else{
				setObjectID(stmt, 1, uniqueID);
				stmt.setString(2, uid);
				stmt.addBatch();
			}
		}
		rs.close();
		sstmt.close();
		PreparedStatement pstmt = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ? ,?)").toString());
		for(Iterator it = user.iterator();it.hasNext();){
			try{
				pstmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe){
				System.out.println("Error parsing uniqueID to long.");
				pstmt.setString(1, uniqueID);
			}
			pstmt.setNull(2, Types.VARCHAR);
			pstmt.setString(3, (String)it.next());
			pstmt.addBatch();
		}		
		int[] rows;
		int[] rrows;
		try{
			// The delete batch and the insert batch run in one transaction, so either both are
			// applied or neither is. The select above runs before it. Auto-commit is switched back
			// on in both the success and failure paths.
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			// Delete counts come first, then insert counts. For example, 2 deletes and 3 inserts
			// give an array of 5, whose first 2 entries belong to the deletes.
			rrows = new int[rows.length+prows.length];		
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se){
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	}
	
	/***
	Method to delete the complete rights data for the given uniqueID.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id that is related to the user and the group rights.	
	*/
	public static int deleteRights(Connection con, String table, String uniqueID) throws SQLException{
		// Removes every row for the id, including user, group and all rows, in auto-commit mode.
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("delete from \"").append(table).append("\" where (object_id = ?)").toString());
		setObjectID(stmt, 1, uniqueID);
		int rows = stmt.executeUpdate();
		stmt.close();
		return rows;
	}
	
	/***
	Method that inserts the given rights for the given uniqueID to table. It inserts only
	the groups and not the users into the table. It uses batch processing.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id that is related to the user and the group rights.
	@param group HashSet with groups. Each group id is added to the the group rights for the given
	unique id.
	*/
	
	public static int[] insertGroups(Connection con, String table, String uniqueID, HashSet group) throws SQLException{
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ?, ?)").toString());
		for(Iterator it = group.iterator();it.hasNext();){
			try{
				stmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe){
				System.out.println("Error parsing uniqueID to long.");
				stmt.setString(1, uniqueID);
			}
			// Column 2 gets the group id and column 3 is null, the reverse of insertUser.
			stmt.setString(2, (String)it.next());
			stmt.setNull(3, Types.VARCHAR);
			stmt.addBatch();
		}		
		int[] rows;
		try{
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
		}catch(SQLException se){
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			throw se;
		}
		stmt.close();
		return rows;
	}
	
	/***
	Method to update the data in the database. It deletes single entries and inserts the new one.
	To delete entries it uses batch processing and inserts the data as prepared statement using
	batch processing, too.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id that is related to the user and the group rights.	
	@param group The new group rights.
	*/
	public static int[] updateGroups(Connection con, String table, String uniqueID, HashSet group) throws SQLException{
		PreparedStatement sstmt = con.prepareStatement(new StringBuffer("select group_right from \"").append(table).append("\" where object_id = ?").toString());
		setObjectID(sstmt, 1, uniqueID);
		ResultSet rs = sstmt.executeQuery();
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("delete from \"").append(table).append("\" where (object_id = ?) and (group_right like ?)").toString());
		String gid;
		while (rs.next()){
			gid = rs.getString(1);
			if (group.contains(gid)){
				group.remove(gid);
			}else{
				setObjectID(stmt, 1, uniqueID);
				stmt.setString(2, gid);
				stmt.addBatch();
			}
		}
		rs.close();
		sstmt.close();
		PreparedStatement pstmt = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ?, ?)").toString());
		for(Iterator it = group.iterator();it.hasNext();){
			try{
				pstmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe){
				System.out.println("Error parsing uniqueID to long.");
				pstmt.setString(1, uniqueID);
			}
			pstmt.setString(2, (String)it.next());
			pstmt.setNull(3, Types.VARCHAR);
			pstmt.addBatch();
		}		
		int[] rows;
		int[] rrows;
		try{
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			rrows = new int[rows.length+prows.length];		
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se){
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	}
	
	/***
	Method that synchronizes the members stored for the given uniqueID with the given members.
	Members that are no longer given are deleted, new members are inserted. It uses batch processing.
	@param con The database connection.
	@param table The table that holds the members.
	@param uniqueID The unique id that is related to the members.
	@param origUser HashMap with member ids mapped to member names. It is not modified.
	*/
	public static int[] insertMembers(Connection con, String table, String uniqueID, HashMap origUser) throws SQLException{
		// Works on a copy so that removing the members already stored leaves the caller's map
		// unchanged.
		HashMap user = new HashMap(origUser);
		PreparedStatement sstmt = con.prepareStatement(new StringBuffer("select member_uid from \"").append(table).append("\" where object_id = ?").toString());
		setObjectID(sstmt, 1, uniqueID);
		ResultSet rs = sstmt.executeQuery();
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("delete from \"").append(table).append("\" where (object_id = ?) and (member_uid like ?)").toString());
		String memberuid;
		while (rs.next()){
			memberuid = rs.getString(1);
			// Members already stored are left untouched, and their names are not updated from the
			// map.
			if (user.containsKey(memberuid))
				user.remove(memberuid);
			else{
				setObjectID(stmt, 1, uniqueID);
				stmt.setString(2, memberuid);
				stmt.addBatch();
			}
		}
		rs.close();
		sstmt.close();
		// New members start with confirm and reason null.
		PreparedStatement pstmt = con.prepareStatement(new StringBuffer("insert into   \"").append(table).append("\" (object_id, member_uid, member_name, confirm, reason) values (?, ?, ?, ?, ?)").toString());
		for(Iterator it = user.keySet().iterator();it.hasNext();){
			memberuid = (String)it.next();
			try{
				pstmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe){
				System.out.println("Error parsing uniqueID to long.");
				pstmt.setString(1, uniqueID);
			}
    		pstmt.setString(2, memberuid);
    		pstmt.setString(3, (String)user.get(memberuid));    		
    		pstmt.setNull(4, Types.VARCHAR);
    		pstmt.setNull(5, Types.VARCHAR);			
			pstmt.addBatch();
		}
		int[] rows;
		int[] rrows;
		try{
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			rrows = new int[rows.length+prows.length];		
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se){
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	}		

	public static void updateNotification(Connection con, String table, String uniqueID, String memberuid, String time) throws SQLException{
    StringBuffer buf;
    	PreparedStatement stmt = con.prepareStatement(new StringBuffer("delete from \"").append(table).append("\" where (object_id = ?) and (member_uid like ?)").toString());
    	buf = new StringBuffer("select object_id from \"");
    	buf.append(table).append("\" where (object_id = ?) and (member_uid LIKE ?)");
    	String sql = buf.toString();
    	PreparedStatement sstmt = con.prepareStatement(sql);
    	setObjectID(sstmt, 1, uniqueID);
    	sstmt.setString(2, memberuid);
    	ResultSet rs = sstmt.executeQuery();
    	// An existing row is updated when a time is given and deleted when time is null. With no
    	// row, a row is inserted only when a time is given, and a null time changes nothing.
    	if (rs.next()){    		
    		if (time != null){
        	buf = new StringBuffer("update \"");
        	buf.append(table).append("\" set notification = ? where (object_id = ?) and (member_uid like ?)");
      		// The update runs at once under the current auto-commit setting, outside the
      		// transaction opened below.
      		PreparedStatement stmtu = con.prepareStatement(buf.toString());    				
      		stmtu.setString(1, time);
      		setObjectID(stmtu, 2, uniqueID);
      		stmtu.setString(3, memberuid);
      		stmtu.executeUpdate();
      		stmtu.close();    			
     		}else{
        	setObjectID(stmt, 1, uniqueID);
        	stmt.setString(2, memberuid);
        	stmt.addBatch();
    		}
    	}else{
    		if (time != null){            	
      		// Positional insert of object id, member uid and time, so this table's first three
      		// columns must be in that order.
      		PreparedStatement stmti = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ?, ?)").toString());
      		try{
      			stmti.setLong(1, Long.parseLong(uniqueID));
      		}catch(NumberFormatException nfe){
      			System.out.println("Error parsing uniqueID to long.");
      			stmti.setString(1, uniqueID);
      		}
      		stmti.setString(2, memberuid);
      		stmti.setString(3, time);
      		stmti.executeUpdate();
      		stmti.close();
        }
    	}
    	rs.close();
    	sstmt.close();
    	// The batch holds at most the single delete queued above and may be empty, in which case
    	// only the commit happens.
    	try{
      	con.setAutoCommit(false);
      	stmt.executeBatch();
      	con.commit();
      	con.setAutoCommit(true);
    	}catch(SQLException se){
      	con.rollback();
      	con.setAutoCommit(true);
      	stmt.close();
      	throw se;
    	}			
    	stmt.close();
	}
	
	public static String getNotification(Connection con, String table, String uniqueID, String memberuid) throws SQLException{
		// Returns "" both when no row matches and when the stored notification is null. If several
		// rows match, the first one wins.
		String time = "";		
		String sql = new StringBuffer("select notification from \"").append(table).append("\" where (object_id = ?) and (member_uid LIKE ?)").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		stmt.setString(2, memberuid);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()){
			time = rs.getString(1);
			if (rs.wasNull())
				time = "";
		}
		rs.close();
		stmt.close();
		return time;
	}
	
	/***
	Method to fetch all users that have a direct user right on the data with the given uniqueID
	from the database.
	@param con The database connection.
	@param table The table where the user rights should be fetched.
	@param uniqueID The unique id of the object where the rights should be returned for.
	@return HashSet with the user id for all user rights.
	*/
	public static HashSet getUsers(Connection con, String table, String uniqueID) throws SQLException{
		// Only the keys are used. The values of the four-argument variant are always "".
		return new HashSet(getUsers(con, table, uniqueID, "").keySet());
	}
	
	/***
	Method to fetch all users that have a direct user right on the data with the given uniqueID
	from the database.
	@param con The database connection.
	@param table The table where the user rights should be fetched.
	@param uniqueID The unique id of the object where the rights should be returned for.
	@param nix Unused.
	@return HashMap with the user id mapped to an empty String for all user rights.
	*/
	public static HashMap getUsers(Connection con, String table, String uniqueID, String nix) throws SQLException{
		// nix is never read. It only makes this signature differ from the HashSet variant.
		HashMap retVal = new HashMap();
		String sql = new StringBuffer("select user_right from \"").append(table).append("\" where ((object_id = ?) AND (user_right IS NOT null))").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()){
			retVal.put(rs.getString(1), "");
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
	public static HashSet getMembers(Connection con, String table, String uniqueID) throws SQLException{
		HashSet retVal = new HashSet();
		String sql = new StringBuffer("select member_uid from \"").append(table).append("\" where object_id = ?").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()){
			retVal.add(rs.getString(1));
		}
		rs.close();
		stmt.close();
		return retVal;
	}

	public static HashMap getFSMembers(Connection con, String table, String uniqueID) throws SQLException{
		HashMap retVal = new HashMap();
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("select member_uid, member_name from \"").append(table).append("\" where object_id = ?").toString());
		setObjectID(stmt, 1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		String muid,mname;
		while (rs.next()){
      // Rows with a null member_uid are skipped, and a null name is replaced by the fixed text. If
      // a uid appears twice, the later row overwrites the earlier one.
      muid = rs.getString(1);
      if (!rs.wasNull()){
		    mname = rs.getString(2);
        if (rs.wasNull())
		      mname = "no name available";
	  	  retVal.put(muid,mname);
      }
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
	/***
	Method to fetch all user groups that have access to the data with the given uniqueID from the
	database.
	@param con The database connection.
	@param table The table where the group rights should be fetched.
	@param uniqueID The unique id of the object where the rights should be returned for.
	@return HashSet with the group id for all user groups with rights to the corrseponding object id.
	*/
	public static HashSet getGroups(Connection con, String table, String uniqueID) throws SQLException{
		HashSet retVal = new HashSet();
		String sql = new StringBuffer("select group_right from \"").append(table).append("\" where ((object_id = ?) AND (group_right IS NOT null))").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()){
			retVal.add(rs.getString(1));
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
	/***
	Method that checks if all groups have access to the given uid.
	@param con The database connection
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object (f.e. activedate)
	@return true if at the given uid all masks are null.
	*/
	public static boolean isAllSet(Connection con, String table, String uniqueID) throws SQLException{
		boolean retval = false;
		String sql = new StringBuffer("select object_id from \"").append(table).append("\" where ((object_id = ?) and (group_right is null) and (user_right is null))").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		// True only if a row exists for the id with both rights null, even when other right rows
		// exist beside it.
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;
	}
	
	/**
	Method to insert an entry with all values set to null in the rights table for the given uniqueID. This means, that all groups have all rights at the given uniqueID.
	@param con The database connection.
	@param table The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object
	*/
	public static int insertAll(Connection con, String table, String uniqueID) throws SQLException{
		// Both rights are bound as null, which writes the all row that isAllSet and
		// getObjectSQLRights look for.
		PreparedStatement stmt = con.prepareStatement(new StringBuffer("insert into \"").append(table).append("\" values (?, ?, ?)").toString());
		try{
			stmt.setLong(1, Long.parseLong(uniqueID));
		}catch(NumberFormatException nfe){
			System.out.println("Error parsing uniqueID to long.");
			stmt.setString(1, uniqueID);
		}
		stmt.setNull(2, Types.VARCHAR);
		stmt.setNull(3, Types.VARCHAR);
		int rows = stmt.executeUpdate();
		stmt.close();
		return rows;
	}
	
	/***
	Method that checks wehthere the user have access to the given uid.
	@param con The database connection
	@param table The table that holds the data (f.e. prg_dates)
	@param rightTable The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object (f.e. activedate id)	
	@param user The user id from the current session object.
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static boolean hasAccess(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException{
		boolean retval = false;
		// Access is granted by a matching user_right on the data row itself, by group_right 'a' on
		// that row, or by the rights table looked up through intfield06. The user is bound here as
		// a parameter but escaped into the subquery text, and groups goes into the subquery text
		// as given.
		String sql = new StringBuffer("select \"intfield01\" from \"").append(table).append("\" where (intfield01 = ?) and ((user_right like ?) or (group_right like 'a') or ").append(getObjectSQLRights("intfield06", user, rightTable, groups)).append(')').toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;			
	}

	/***
	Method that checks wehthere the user have access to the given uid.
	@param con The database connection
	@param table The table that holds the data (f.e. prg_dates)
	@param rightTable The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object (f.e. activedate id)
	@param user The user id from the current session object.
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static boolean hasAccessNonConsolidation(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException{
		boolean retval = false;
		// Same test as hasAccess, but the rights table is matched on intfield01 instead of
		// intfield06.
		String sql = new StringBuffer("select \"intfield01\" from \"").append(table).append("\" where (intfield01 = ?) and ((user_right like ?) or (group_right like 'a') or ").append(getObjectSQLRights("intfield01", user, rightTable, groups)).append(')').toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;			
	}
	
	/***
	Method that checks wehthere the user have permission to delete the given uid.
	@param con The database connection
	@param table The table that holds the data (f.e. prg_dates)
	@param rightTable The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object (f.e. activedate id)	
	@param user The user id from the current session object.
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static boolean hasDeleteAccess(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException{
		boolean retval = false;
		// A direct user_right match always grants delete. Group 'a' and the rights table count
		// only when tid is null.
		String sql = new StringBuffer("select \"intfield01\" from \"").append(table).append("\" where (intfield01 = ?) and ((user_right like ?) or (group_right like 'a' and tid is null) or (tid is null and ").append(getObjectSQLRights("intfield06", user, rightTable, groups)).append("))").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;			
	}	

	/***
	Method that checks wehthere the user have permission to delete the given uid.
	@param con The database connection
	@param table The table that holds the data (f.e. prg_dates)
	@param rightTable The table that holds the user, group and all rights.
	@param uniqueID The unique id of the data object (f.e. activedate id)	
	@param user The user id from the current session object.
	@param groups The groups of the user as a SQL capable String of quoted, comma separated ids.
	*/
	public static boolean hasDeleteAccessNonConsolidation(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException{
		boolean retval = false;
		// Same test as hasDeleteAccess, with the rights table matched on intfield01.
		String sql = new StringBuffer("select \"intfield01\" from \"").append(table).append("\" where (intfield01 = ?) and ((user_right like ?) or (group_right like 'a' and tid is null) or (tid is null and ").append(getObjectSQLRights("intfield01", user, rightTable, groups)).append("))").toString();
		PreparedStatement stmt = con.prepareStatement(sql);
		setObjectID(stmt, 1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;			
	}
	
	/***
	Method to write the correct rights depending on user and groups in the table.
	@param con The database connection.
	@param righttable The table where the rights should be written in.
	@param vkn The id of the dataset (f.e. apointment id).
	@param groups The HashSet with groups the given object should be readable for. If it contains all, all rights are inserted as null.
	@param user The HashSet with users the given object should be readable for.
	@param all Here you can give the string off all, which is in case of an entry as groupright the same as to check that all users should be able to read the object.
	*/
	public static int insertGroupsAndUser(Connection con, String righttable, String vkn, HashSet groups, HashSet user, String all) throws SQLException{
		int retval = 0;
		// When groups contains all, the user set is ignored and only the single all row is
		// written.
		if (!groups.contains(all)){
			int[] rows = insertGroups(con, righttable, vkn, groups);
			// Sums the per-entry batch counts. An entry reported as Statement.SUCCESS_NO_INFO (-2)
			// is added as it is, so the total equals the row count only when the driver reports
			// exact counts.
			for (int i=0;i<rows.length;i++)
				retval += rows[i];
			// Groups and users commit in separate transactions, so a failing user batch leaves the
			// group rows already written.
			rows = insertUser(con, righttable, vkn, user);
			for (int i=0;i<rows.length;i++)
				retval += rows[i];
		}else{
			int rows = insertAll(con, righttable, vkn);
			if (rows != 1)
				System.out.println(new StringBuffer("Strangely inserted ").append(String.valueOf(rows)).append(" rows into ").append(righttable).append('.').toString());
			retval += rows;	
		}
		return retval;
	}

	/***
	Method to write the correct read and modify rights depending on user and groups in the tables.
	@param con The database connection.
	@param readtable The table where the readrights should be written in.
	@param modtable The table where the modifyrights should be written in.
	@param vkn The id of the dataset (f.e. apointment id).
	@param rgroups The HashSet with groups the given object should be readable for. If it contains all, all rights are inserted as null.
	@param ruser The HashSet with users the given object should be readable for.
	@param mgroups The HashSet with groups the given object should be modifieable for. If it contains all, all rights are inserted as null.
	@param muser The HashSet with users the given object should be modifieable for.
	@param all Here you can give the string off all, which is in case of an entry as groupright the same as to check that all users should be able to read the object.
	*/
	public static int insertRWGroupsAndUser(Connection con, String readtable, String modtable, String vkn, HashSet rgroups, HashSet ruser, HashSet mgroups, HashSet muser, String all) throws SQLException{
		int retval = 0;		
		// Read rights are written before modify rights, each in its own transactions, so a failure
		// on the modify table leaves the read rights in place.
		retval += insertGroupsAndUser(con, readtable, vkn, rgroups, ruser, all);
		retval += insertGroupsAndUser(con, modtable, vkn, mgroups, muser, all);
		return retval;
	}
	
	
	/***
	Method to write the correct rights depending on user and groups in the table.
	@param con The database connection.
	@param righttable The table where the rights should be written in.
	@param vkn The id of the dataset (f.e. apointment id).
	@param groups The HashSet with groups the given object should be readable for. If it contains all, all rights are stored as null.
	@param user The HashSet with users the given object should be readable for.
	@param all Here you can give the string off all, which is in case of an entry as groupright the same as to check that all users should be able to read the object.
	*/
	public static int updateGroupsAndUser(Connection con, String righttable, String vkn, HashSet groups, HashSet user, String all) throws SQLException{
		int retval = 0;
		if (!groups.contains(all)){
			// The all row has both rights null. updateGroups and updateUser never delete it,
			// because its null value is compared with like, which matches no row. So it has to be
			// removed here, or everyone would keep access.
			if (isAllSet(con, righttable, vkn))
				retval += deleteRights(con, righttable, vkn);
			int[] rows = updateGroups(con, righttable, vkn, groups);
			for (int i=0;i<rows.length;i++)
				retval += rows[i];
			rows = updateUser(con, righttable, vkn, user);
			for (int i=0;i<rows.length;i++)
				retval += rows[i];
		}else{
			// If the object is already all-set, nothing is written and 0 is added to the result.
			if (!isAllSet(con, righttable, vkn)){				
				retval += deleteRights(con, righttable, vkn);
				int rows = insertAll(con, righttable, vkn);
				if (rows != 1)
					System.out.println(new StringBuffer("Strangely inserted ").append(String.valueOf(rows)).append(" rows into ").append(righttable).append('.').toString());
				retval += rows;	
			}
		}
		return retval;
	}
	
	/***
	Method to write the correct rights depending on user and groups in the table. If the given
	identifier group_right is not set to "g", the read and write rights will be deleted.
	@param con The database connection.
	@param group_right The String easily indicating which rythem to write in $type_right for one identifier
	@param readtable The table where the readrights should be written in.
	@param modtable The table where the modifyrights should be written in.
	@param vkn The id of the dataset (f.e. apointment id).
	@param rgroups The HashSet with groups the given object should be readable for. If it contains all, all rights are stored as null.
	@param ruser The HashSet with users the given object should be readable for.
	@param mgroups The HashSet with groups the given object should be modifieable for. If it contains all, all rights are stored as null.
	@param muser The HashSet with users the given object should be modifieable for.
	@param all Here you can give the string off all, which is in case of an entry as groupright the same as to check that all users should be able to read the object.
	*/
	public static int updateRWGroupsAndUser(Connection con, String group_right, String readtable, String modtable, String vkn, HashSet rgroups, HashSet ruser, HashSet mgroups, HashSet muser, String all) throws SQLException{
		int retval = 0;
		// group_right must not be null, since equals is called on it. Any value other than "g"
		// removes the rights from both tables.
		if (group_right.equals("g")){
			retval += updateGroupsAndUser(con, readtable, vkn, rgroups, ruser, all);
			retval += updateGroupsAndUser(con, modtable, vkn, mgroups, muser, all);
		}else{
			retval += deleteRights(con, readtable, vkn);
			retval += deleteRights(con, modtable, vkn);
		}
		return retval;
	}
	
	/***
	Method that converts a Set with several groups inside to a SQL capable String.
	*/
	public static String convertGroups(Set groups){
		// Builds, for example, 'a','b' from {a, b}. An element containing a quote, such as x'y,
		// becomes 'x''y'. A null element becomes the text null, quoted.
		StringBuffer sb = new StringBuffer();
		for (Iterator it = groups.iterator();it.hasNext();){
			sb.append("'");
			sb.append(escapeLiteral(String.valueOf(it.next())));
			sb.append("',");
		}
		// Drops the trailing comma. An empty set gives "", which produces "in ()" when passed to
		// getObjectSQLRights.
		if (sb.length() > 0)
			sb.delete(sb.length()-1, sb.length());
		return sb.toString();
	}
	
	/**
	 * Binds the id as a number when it parses as a long and as text otherwise. For example, "42"
	 * is bound as 42L, while "a7" or " 42" (Long.parseLong rejects the space) is bound as a
	 * string.
	 */
	private static void setObjectID(PreparedStatement stmt, int index, String uniqueID) throws SQLException{
		try{
			stmt.setLong(index, Long.parseLong(uniqueID));
		}catch(NumberFormatException nfe){
			stmt.setString(index, uniqueID);
		}
	}
	
	/**
	 * Doubles every single quote so a value can sit inside a quoted SQL literal, e.g. a'b becomes
	 * a''b. A null value is returned as null and is then appended as the text null.
	 */
	private static String escapeLiteral(String value){
		if (value == null)
			return null;
		return value.replaceAll("'", "''");
	}
	
}
