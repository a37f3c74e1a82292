/*
 * Builds SQL fragments that test whether a user may reach an object, and runs JDBC statements that
 * maintain and query rows of rights, membership and notification tables keyed by an object id. In
 * the rights tables a row carries either a group id or a user name, and a row with both null
 * grants access to everyone. The update methods read the current rows, queue deletes for entries
 * no longer wanted and inserts for new ones, then run both batches in one transaction. The access
 * checks embed the subquery from getObjectSQLRights, and the combined insert and update helpers
 * call the single-table methods in sequence.
 */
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

/**
 * Holds no state; every method is static, and the caller owns the Connection. The methods that run
 * a transaction switch autocommit off and set it back to true on both the success and the failure
 * path.
 */
public class RightsHandle {
	/**
	 * Gibt einen String zurueck, mit dem abgefragt wird, ob der User Zugriffsrechte auf das Objekt hat.
	 * @param compare Spaltenname, dessen Wert mit der object_id verglichen wird
	 * @param username User, dessen Rechte geprüft werden sollen
	 * @param righttable Tabelle mit den Rechten
	 * @param groups Ids der Gruppe des Users mit ',' separiert
	 * @return Sql-String
	 */
	public static String getObjectSQLRights(String compare,String username,String righttable,String groups) {
		// Returns a parenthesized predicate "compare in (subquery)" whose subquery is correlated
		// on object_id = compare. It matches when user_right is LIKE the user name, when
		// group_right is in the group list, or when the row is the all-access marker with both
		// rights null. For example, username "o'neil" becomes like 'o''neil' through
		// escapeLiteral. The groups string is inserted verbatim, so it must already be a SQL value
		// list such as the output of convertGroups.
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(compare);
		sb.append(" in (select \"object_id\" from \"");
		sb.append(righttable);
		sb.append("\" where object_id = ");
		sb.append(compare);
		sb.append(" and ((\"user_right\" like '");
		sb.append(escapeLiteral(username));
		sb.append("') or (\"group_right\" in (");
		sb.append(groups);
		sb.append(")) or ((\"user_right\" is null) and (\"group_right\" is null)))))");
		return sb.toString();
	}
	
	/**
	 * Gibt einen String zurueck, mit dem abgefragt wird, ob der User Zugriffsrechte auf das Objekt (intfield06) hat.
	 * @param username User, dessen Rechte geprüft werden sollen
	 * @param righttable Tabelle mit den Rechten
	 * @param groups Ids der Gruppe des Users mit ',' separiert
	 * @return Sql-String
	 */	
	public static String getObjectSQLRights(String username,String righttable,String groups) {
		// Returns only the parenthesized subquery, correlated on the fixed column intfield06,
		// without the "compare in" wrapper, so the caller must supply the outer comparison.
		StringBuffer sb = new StringBuffer();
		sb.append("(select \"object_id\" from \"");
		sb.append(righttable);
		sb.append("\" where object_id = intfield06 and ((\"user_right\" like '");
		sb.append(escapeLiteral(username));
		sb.append("') or (\"group_right\" in (");
		sb.append(groups);
		sb.append(")) or ((\"user_right\" is null) and (\"group_right\" is null))))");
		return sb.toString();
	}
	
	/**
	 * Inserts the users as rights of an object into the table.
	 * @param uniqueID uniqueId
	 * @throws java.sql.SQLException
	 * @return update counts of the executed batch
	 */
	public static int[] insertUser(Connection con, String table, String uniqueID, HashSet user) throws SQLException {
		// Adds one row per user name, with the group position bound to null, and commits all of
		// them in a single transaction.
		PreparedStatement stmt = con.prepareStatement("insert into \""+table+"\" values (?, ?, ?)");
		
		Iterator it = user.iterator();
		while( it.hasNext() ) {
			try {
				// The id is parsed on every pass, so a non-numeric id is bound as a string and the
				// message is printed once per user.
				stmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe) {
				System.out.println("Error parsing uniqueID to long.");
				stmt.setString(1, uniqueID);
			}
			stmt.setNull(2, Types.VARCHAR);
			// Set elements are cast to String; any other element type throws ClassCastException
			// while the batch is being built.
			stmt.setString(3, (String) it.next() );
			stmt.addBatch();
		}
		int[] rows = null;
		try {
			// With autocommit off, the whole batch commits or rolls back together; on failure the
			// statement is closed and the exception is rethrown after autocommit is set back to
			// true.
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
		}catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			throw se;
		}
		stmt.close();
		return rows;
	} // end of insertUser()
	
	/**
	 * Updates the users in the table.
	 */
	public static int[] updateUser(Connection con, String table, String uniqueID, HashSet user) throws SQLException {
		// Makes the user rows of the object equal to the given set. Each existing name also found
		// in the set is removed from the caller's set, so afterwards the set holds only the names
		// that were inserted. Example: stored {a,b} and set {b,c} delete a, insert c, and leave
		// the set as {c}.
		PreparedStatement sel = con.prepareStatement("select user_right from \""+table+"\" where object_id = ?");
		sel.setString(1, uniqueID);
		ResultSet rs = sel.executeQuery();
		PreparedStatement stmt = con.prepareStatement("delete from \""+table+"\" where (object_id = ?) and (user_right like ?)");
		while (rs.next()) {
			// Group rows of the same object come back null here; unless the set holds null they
			// are queued for deletion with a null pattern, which a SQL LIKE never matches, so they
			// stay.
			String uid = rs.getString(1);
			if (user.contains(uid))
				user.remove(uid);
			else {
				stmt.setString(1, uniqueID);
				stmt.setString(2, uid);
				stmt.addBatch();
			}
		}
		rs.close();
		sel.close();
		
		PreparedStatement pstmt = con.prepareStatement("insert into \""+table+"\" values (?, ? ,?)");
		Iterator it = user.iterator();
		while( it.hasNext() ) {
				try {
					pstmt.setLong(1, Long.parseLong(uniqueID));
				}catch(NumberFormatException nfe) {
					System.out.println("Error parsing uniqueID to long.");
					pstmt.setString(1, uniqueID);
				}
				pstmt.setNull(2, Types.VARCHAR);
				pstmt.setString(3, (String) it.next() );
				pstmt.addBatch();
		}
		int[] rrows = null;
		try {
			con.setAutoCommit(false);
			// Deletes run before inserts inside one transaction. The result lists the delete
			// counts first and then the insert counts, so the example above yields [1,1].
			int[] rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			rrows = new int[rows.length+prows.length];
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	} // end of updateUser()
	
	/**
	 * Deletes all related rights from the table
	 */
	public static int deleteRights(Connection con, String table, String uniqueID) throws SQLException {
		// Removes every row of the object, including the all-access marker, and runs in whatever
		// autocommit mode the connection is already in.
		PreparedStatement stmt = con.prepareStatement("delete from \""+table+"\" where (object_id = ?)");
		stmt.setString(1, uniqueID);
		int rows =  stmt.executeUpdate();
		stmt.close();
		return rows;
	}	
	
		
	/**
	 * Inserts the groups as rights of an object into the table.
	 * @param uniqueID uniqueId
	 * @throws java.sql.SQLException
	 * @return update counts of the executed batch
	 */
	public static int[] insertGroups(Connection con, String table, String uniqueID, HashSet group) throws SQLException {
		// Mirrors insertUser with the positions swapped: the group id goes to the second value and
		// the user position is null.
		PreparedStatement stmt = con.prepareStatement("insert into \""+table+"\" values (?, ?, ?)");
		Iterator it = group.iterator();
		while( it.hasNext() ) {
			try {
				stmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe) {
				System.out.println("Error parsing uniqueID to long.");
				stmt.setString(1, uniqueID);
			}
			stmt.setString(2, (String) it.next() );
			stmt.setNull(3, Types.VARCHAR);
			stmt.addBatch();
		}
		int[] rows = null;
		try {
			con.setAutoCommit(false);
			rows = stmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
		}catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			throw se;
		}
		stmt.close();
		return rows;
	} // end of insertGroups()
	
	/**
	 * Updates Groups into the table.
	 */
	public static int[] updateGroups(Connection con, String table, String uniqueID, HashSet group) throws SQLException {
		// Same read, delete and insert diff as updateUser, applied to group_right. User rows come
		// back null here and are handled as described there, and the caller's set is trimmed to
		// the groups that were inserted.
		PreparedStatement sel = con.prepareStatement("select group_right from \""+table+"\" where object_id = ?");
		sel.setString(1, uniqueID);
		ResultSet rs = sel.executeQuery();
		PreparedStatement stmt = con.prepareStatement("delete from \""+table+"\" where (object_id = ?) and (group_right like ?)");
		while (rs.next()) {
			String gid = rs.getString(1);
			if (group.contains(gid))
				group.remove(gid);
			else {
				stmt.setString(1, uniqueID);
				stmt.setString(2, gid);
				stmt.addBatch();
			}
		}
		rs.close();
		sel.close();
		
		PreparedStatement pstmt = con.prepareStatement("insert into \""+table+"\" values (?, ?, ?)");
		Iterator it = group.iterator();
		while( it.hasNext() ) {
				try {
					pstmt.setLong(1, Long.parseLong(uniqueID));
				}catch(NumberFormatException nfe) {
					System.out.println("Error parsing uniqueID to long.");
					pstmt.setString(1, uniqueID);
				}
				pstmt.setString(2, (String) it.next() );
				pstmt.setNull(3, Types.VARCHAR);
				pstmt.addBatch();
		}
		int[] rrows = null;
		try {
			con.setAutoCommit(false);
			int[] rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			rrows = new int[rows.length+prows.length];
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	} // end of updateGroups()
	
	/**
	 * Insert members into the defined table.
	 */
	public static int[] insertMembers(Connection con, String table, String uniqueID, HashMap origUser) throws SQLException {
		// Syncs the member rows of the object to the keys of the map and copies the map first, so
		// the caller's map is left unchanged. A member already stored keeps its stored name; only
		// new uids are inserted with the name from the map, and confirm and reason are bound to
		// null.
		HashMap user = new HashMap(origUser);
		
		PreparedStatement sel = con.prepareStatement("select member_uid from \""+table+"\" where object_id = ?");
		sel.setString(1, uniqueID);
		ResultSet rs = sel.executeQuery();
		PreparedStatement stmt = con.prepareStatement("delete from \""+table+"\" where (object_id = ?) and (member_uid like ?)");
		while (rs.next()) {
			String memberuid = rs.getString(1);			
			if (user.containsKey(memberuid))
				user.remove(memberuid);
			else {
				stmt.setString(1, uniqueID);
				stmt.setString(2, memberuid);
				stmt.addBatch();
			}
		}
		rs.close();
		sel.close();
		
		PreparedStatement pstmt = con.prepareStatement("insert into   \""+table+"\" (object_id, member_uid, member_name, confirm, reason) values (?, ?, ?, ?, ?)");
		Iterator it = user.keySet().iterator();
		while( it.hasNext() ) {
			String memberuid = (String)it.next();
			try {
				pstmt.setLong(1, Long.parseLong(uniqueID));
			}catch(NumberFormatException nfe) {
				System.out.println("Error parsing uniqueID to long.");
				pstmt.setString(1, uniqueID);
			}
			pstmt.setString(2, memberuid);
			
			// Map values are cast to String; a missing or null name is bound as SQL null.
			pstmt.setString(3, (String)user.get(memberuid));
			pstmt.setNull(4, Types.VARCHAR);
			pstmt.setNull(5, Types.VARCHAR);
			pstmt.addBatch();
		}
		int[] rrows = null;
		try {
			con.setAutoCommit(false);
			int[] rows = stmt.executeBatch();
			int[] prows = pstmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);  
			rrows = new int[rows.length+prows.length];
			System.arraycopy(rows, 0, rrows, 0, rows.length);
			System.arraycopy(prows, 0, rrows, rows.length, prows.length);
		}catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			pstmt.close();
			throw se;
		}
		stmt.close();
		pstmt.close();
		return rrows;
	} // end of insertMembers()
	
	/**
	 * A non-null time updates the existing member row, or inserts one if none exists; both run at
	 * once in the connection's current autocommit mode. A null time queues a delete of an existing
	 * row and does nothing when there is none. Only that queued delete runs inside the later
	 * transaction, whose batch may be empty.
	 */
	public static void updateNotification(Connection con, String table, String uniqueID, String memberuid, String time) throws SQLException {
		PreparedStatement sel = con.prepareStatement("select object_id from \""+table+"\" where (object_id = ?) and (member_uid LIKE ?)");
		sel.setString(1, uniqueID);
		sel.setString(2, memberuid);
		ResultSet rs = sel.executeQuery();
		PreparedStatement stmt = con.prepareStatement("delete from \""+table+"\" where (object_id = ?) and (member_uid like ?)");
		if (rs.next()) {
			if (time != null) {
				PreparedStatement stmtu = con.prepareStatement("update \""+table+"\" set notification = ? where (object_id = ?) and (member_uid like ?)");
				stmtu.setString(1, time);
				stmtu.setString(2, uniqueID);
				stmtu.setString(3, memberuid);
				stmtu.executeUpdate();
				stmtu.close();
			}
			else {
				stmt.setString(1, uniqueID);
				stmt.setString(2, memberuid);
				stmt.addBatch();
			}
		}
		else {
			if (time != null) {
				// The three positional values assume the table's columns run object id, member
				// uid, then notification time.
				PreparedStatement stmti = con.prepareStatement("insert into \""+table+"\" values (?, ?, ?)");
				try {
						stmti.setLong(1, Long.parseLong(uniqueID));
				}catch(NumberFormatException nfe) {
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
		sel.close();
		try {
			con.setAutoCommit(false);
			stmt.executeBatch();
			con.commit();
			con.setAutoCommit(true);
			} 
		catch(SQLException se) {
			con.rollback();
			con.setAutoCommit(true);
			stmt.close();
			throw se;
		}
		stmt.close();		
	}
	
	/**
	 * Reads the first matching row only and returns an empty string both when no row exists and
	 * when its notification is SQL null, so callers cannot tell the two cases apart.
	 */
	public static String getNotification(Connection con, String table, String uniqueID, String memberuid) throws SQLException {
		String time = "";
		PreparedStatement stmt = con.prepareStatement("select notification from \""+table+"\" where (object_id = ?) and (member_uid LIKE ?)");
		stmt.setString(1, uniqueID);
		stmt.setString(2, memberuid);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
				time = rs.getString(1);
				if (rs.wasNull())
					time = "";
		}
		rs.close();
		stmt.close();
		return time;
	}
		
	public static HashSet getUsers(Connection con, String table, String uniqueID) throws SQLException {		
		// The map overload puts an empty string as every value, so its keys are all that is kept
		// here.
		return new HashSet(getUsers(con,table,uniqueID,"").keySet());
	} //end of getUsers
	
	/**
	 * Keys are the non-null user names of the object's rows; duplicate names collapse into one
	 * key.
	 */
	public static HashMap getUsers(Connection con, String table, String uniqueID, String nix) throws SQLException {		
		HashMap retVal = new HashMap();
		PreparedStatement stmt = con.prepareStatement("select user_right from \""+table+"\" where ((object_id = ?) AND (user_right IS NOT null))");
		stmt.setString(1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			retVal.put(rs.getString(1),"");
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
	/**
	 * Unlike getFSMembers, a row with a null member_uid adds null to the set.
	 */
	public static HashSet getMembers(Connection con, String table, String uniqueID) throws SQLException {		
		HashSet retVal = new HashSet();
		PreparedStatement stmt = con.prepareStatement("select member_uid from \""+table+"\" where object_id = ?");
		stmt.setString(1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			retVal.add(rs.getString(1));
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
       /**
        * Skips rows whose uid is null and substitutes a fixed placeholder for a null name. When a
        * uid repeats, the later row overwrites the earlier one.
        */
       public static HashMap getFSMembers(Connection con, String table, String uniqueID) throws SQLException {	
                HashMap retVal = new HashMap();
                PreparedStatement stmt = con.prepareStatement("select member_uid, member_name from \""+table+"\" where object_id = ?");
                stmt.setString(1, uniqueID);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                        String muid = rs.getString(1);
                        if (!rs.wasNull()) {
                        	String mname = rs.getString(2);
                        	if (rs.wasNull())
                        		mname = "no name available";
                        	retVal.put(muid, mname);
                        }
                }
                rs.close();
		stmt.close();
                return retVal;
    }
	
	public static HashSet getGroups(Connection con, String table, String uniqueID) throws SQLException {		
		HashSet retVal = new HashSet();
		PreparedStatement stmt = con.prepareStatement("select group_right from \""+table+"\" where ((object_id = ?) AND (group_right IS NOT null))");
		stmt.setString(1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			retVal.add(rs.getString(1));
		}
		rs.close();
		stmt.close();
		return retVal;
	}
	
	/**
	 * Returns true if at least one row of the object is the all-access marker written by
	 * insertAll.
	 */
	public static boolean isAllSet(Connection con, String table, String uniqueID) throws SQLException {
		boolean retval = false;
		PreparedStatement stmt = con.prepareStatement("select object_id from \""+table+"\" where ((object_id = ?) and (group_right is null) and (user_right is null))");
		stmt.setString(1, uniqueID);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) 
			retval = true;
			
		rs.close();
		stmt.close();
		return retval;
	}
	
	/**
	 * Writes the single all-access marker row, with both rights bound to null.
	 */
	public static int insertAll(Connection con, String table, String uniqueID) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("insert into \""+table+"\" values (?, ?, ?)");
		try {
			stmt.setLong(1, Long.parseLong(uniqueID));
		}catch(NumberFormatException nfe) {
			System.out.println("Error parsing uniqueID to long.");
			stmt.setString(1, uniqueID);
		}
		stmt.setNull(2, Types.VARCHAR);
		stmt.setNull(3, Types.VARCHAR);
		int rows = stmt.executeUpdate();
		stmt.close();
		return rows;
	} // end of insertAll()
	
	/**
	 * True when some row of table has intfield01 equal to the id and one of three tests passes:
	 * its own user_right matches the user by LIKE, its group_right is 'a', or the rights subquery
	 * on rightTable, correlated on the row's intfield06, matches. The user is bound as a parameter
	 * here and inlined with escaping inside the subquery.
	 */
	public static boolean hasAccess(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException {
		boolean retval = false;
		String sql = "select \"intfield01\" from \""+table+"\" where (intfield01 = ?) and " +
					 "((user_right like ?) or (group_right like 'a') or "+
					 getObjectSQLRights("intfield06",user,rightTable,groups)+")";
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		
		rs.close();
		stmt.close();
		return retval;
	} // end of hasAccess

	/**
	 * Same as hasAccess except that the rights subquery is correlated on intfield01, the row's own
	 * id, instead of intfield06.
	 */
	public static boolean hasAccessNonConsolidation(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException {
		boolean retval = false;
		String sql = "select \"intfield01\" from \""+table+"\" where (intfield01 = ?) and " +
					 "((user_right like ?) or (group_right like 'a') or "+
					 getObjectSQLRights("intfield01",user,rightTable,groups)+")";
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;
	} // end of hasAccessNonConsolidation

	
	/**
	 * A match on user_right alone is enough; the 'a' group and the rights-table paths count only
	 * when tid is null.
	 */
	public static boolean hasDeleteAccess(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException {
		boolean retval = false;
		String sql = "select \"intfield01\" from \""+table+"\" where (intfield01 = ?) and " +
					 "((user_right like ?) or (group_right like 'a' and tid is null) or (tid is null and "+
					 getObjectSQLRights("intfield06",user,rightTable,groups)+"))";
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;
	} // end of hasDeleteAccess

	/**
	 * Delete check with the same tid conditions as hasDeleteAccess, but with the rights subquery
	 * correlated on intfield01.
	 */
	public static boolean hasDeleteAccessNonConsolidation(Connection con, String table, String rightTable, String uniqueID, String user, String groups) throws SQLException {
		boolean retval = false;
		String sql = "select \"intfield01\" from \""+table+"\" where (intfield01 = ?) and " +
					 "((user_right like ?) or (group_right like 'a' and tid is null) or (tid is null and "+
					 getObjectSQLRights("intfield01",user,rightTable,groups)+"))";
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, uniqueID);
		stmt.setString(2, user);
		ResultSet rs = stmt.executeQuery();
		retval = rs.next();
		rs.close();
		stmt.close();
		return retval;
	} // end of hasDeleteAccessNonConsolidation

	/**
	 * Inserts either the groups and users or the all-access into the defined rights-table.
	 */
	public static int insertGroupsAndUser(Connection con, String righttable, String vkn, HashSet groups, HashSet user, String all) throws SQLException {
		// When the groups set contains the value passed as all, only the marker row is written and
		// the user set is ignored. Otherwise groups and then users are inserted, each batch in its
		// own commit, so a failure while inserting users leaves the group rows committed. Update
		// counts are summed.
		int retval = 0;
		if (!groups.contains(all)) {
			int[] rows = insertGroups(con,righttable,vkn,groups);
			for (int i = 0; i<rows.length; i++)
				retval += rows[i];
			rows = insertUser(con,righttable,vkn,user);
			for (int i = 0; i<rows.length; i++)
				retval += rows[i];
		}
		else {
			int rows = insertAll(con,righttable,vkn);
			// Anything other than one inserted row only prints a message; the count is still
			// added.
			if (rows!=1) {
				System.out.println("Strangely inserted "+ String.valueOf(rows)+" rows into "+ righttable+".");
			}
			retval += rows;
		}
		return retval;
	} // end of insertGroupsAndUser()
	
	/**
	 * Inserts both the read-groups and users and the write-groups and users into the right table.
	 */
	public static int insertRWGroupsAndUser(Connection con, String readtable, String modtable,
							String vkn, HashSet rgroups, HashSet ruser, HashSet mgroups, HashSet muser, String all) throws SQLException {
		int retval = 0;
		// The read table is written before the modify table, as two independent calls with no
		// shared transaction.
		retval += insertGroupsAndUser(con,readtable,vkn,rgroups,ruser,all);
		retval += insertGroupsAndUser(con,modtable,vkn,mgroups,muser,all);
		return retval;
	} // end of insertRWGroupsAndUser()
	
	/**
	 * Updates the Rights and the users in the rights table.
	 */
	public static int updateGroupsAndUser(Connection con, String righttable, String vkn, HashSet groups, HashSet user, String all) throws SQLException {
		// When the marker is present, every row is deleted first, so the following diffs find
		// nothing stored and insert all groups and users. Example: marker stored, groups {1},
		// users {u} give 1 delete plus 2 inserts, so 3 is returned. Both sets passed in are
		// trimmed by updateGroups and updateUser.
		int retval = 0;
		if (!groups.contains(all)) {
			if (RightsHandle.isAllSet(con,righttable,vkn))
				retval += deleteRights(con,righttable,vkn);
			int[] rows = updateGroups(con,righttable,vkn,groups);
			for (int i = 0; i<rows.length; i++) 
				retval += rows[i];
			rows = updateUser(con,righttable,vkn,user);
			for (int i = 0; i<rows.length; i++) 
				retval += rows[i];
		}
		else {
			// When all is requested and the marker already exists, nothing changes and 0 is added;
			// otherwise all rows are replaced by the marker.
			if (!RightsHandle.isAllSet(con,righttable,vkn)) {
				retval += deleteRights(con,righttable,vkn);
				int rows = insertAll(con,righttable,vkn);
				if (rows!=1) {
					System.out.println("Strangely inserted "+ String.valueOf(rows)+" rows into "+ righttable+".");
				}
				retval += rows;
			}	
		}
		return retval;
	} // end of updateGroupsAndUser()
	
	/**
	 * Updates complete Tables of rights (both read and write).
	 */
	public static int updateRWGroupsAndUser(Connection con, String group_right, String readtable, String modtable,
							String vkn, HashSet rgroups, HashSet ruser, HashSet mgroups, HashSet muser, String all) throws SQLException {
		int retval = 0;
		// Only the exact string "g" keeps per-table rights. Any other value clears both tables and
		// writes no marker, and a null group_right throws NullPointerException.
		if (group_right.equals("g")) {
			retval += updateGroupsAndUser(con,readtable,vkn,rgroups,ruser,all);
			retval += updateGroupsAndUser(con,modtable,vkn,mgroups,muser,all);
		}
		else {
			retval += deleteRights(con,readtable,vkn);
			retval += deleteRights(con,modtable,vkn);
		}
		return retval;
	} // end of updateRWGroupsAndUser()
	
	/**
	 * Joins all the ids of the Set into a ','-separated list of quoted strings (suitable for Sql).
	 */
	public static String convertGroups(Set groups) {
		// Quotes each element, doubles any embedded single quotes and joins with commas in the
		// set's iteration order. Example: {"1","o'x"} becomes '1','o''x'. An empty set yields an
		// empty string, and a null element becomes 'null' through String.valueOf.
		StringBuffer sb = new StringBuffer();
		Iterator it = groups.iterator();
		while (it.hasNext()) {
			sb.append("'");
			sb.append(escapeLiteral(String.valueOf(it.next())));
			sb.append("',");
		}
		if (sb.length() > 0)
			sb.delete(sb.length()-1, sb.length());
		return sb.toString();
	}

	/**
	 * Doubles each single quote, the standard SQL way to keep a quote inside a string literal. A
	 * null input is returned as null, which StringBuffer.append then writes as the text null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'')
				sb.append('\'');
			sb.append(c);
		}
		return sb.toString();
	}
}
