package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The confirmations of the members of an appointment or task (member tables: object_id,
 * member_uid, confirm, reason).
 */
public class HTMLConfirmation {

	// don't instantiate
	private HTMLConfirmation() {
	}

	/**
	 * @param confirm null (none), "t" (accepted) or "f" (declined)
	 * @return false if the member is no member of the object
	 */
	public static boolean storeConfirmation(Connection con, String table, String id, String member, String confirm, String reason) throws SQLException {
		// The table name cannot be a bind parameter, so it goes into the statement text.
		PreparedStatement ps = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append(" SET confirm = ?, reason = ? WHERE object_id = ? AND member_uid = ?").toString());
		ps.setString(1, confirm);
		ps.setString(2, reason);
		// id must parse as a long, or NumberFormatException is thrown.
		ps.setLong(3, Long.parseLong(id));
		ps.setString(4, member);
		int rows = ps.executeUpdate();
		ps.close();
		// No updated row means the member has no row for this object.
		return rows > 0;
	}
}
