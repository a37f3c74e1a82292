package com.calralia.groupware.links;

import com.calralia.groupware.ComfireConflictException;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The links between objects (table sys_linkage). A link joins a source object to a target
 * object, each given by its id (intfield01 of its table) and its table; src_field and trg_field
 * name the column that shows the object, which HTMLLinkSite reads back.
 */
public class AttachmentsDBSupport {

	/** the column that names an object, the same in every table that can be linked */
	private static final String field = "field01";

	private nasObject no;

	public void setnasObject(nasObject no) {
		this.no = no;
	}

	/**
	 * Links two objects.
	 * @return the id of the new link (from the sequence serial_id)
	 * @throws ComfireConflictException if the two are linked already, in either direction
	 */
	public int createAttachment(Connection con, int sourceId, String srcTable, int targetId, String trgTable)
		throws ComfireConflictException, SQLException {
		// Both directions are checked, so a link from A to B also blocks a link from B to A. Only
		// ids are compared, not tables.
		PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM sys_linkage WHERE (source_id = ? AND target_id = ?) OR (source_id = ? AND target_id = ?)");
		ps.setInt(1, sourceId);
		ps.setInt(2, targetId);
		ps.setInt(3, targetId);
		ps.setInt(4, sourceId);
		ResultSet rs = ps.executeQuery();
		boolean linked = rs.next();
		rs.close();
		ps.close();
		if (linked)
			throw new ComfireConflictException(new StringBuffer("The objects ").append(sourceId).append(" and ").append(targetId)
				.append(" are linked already.").toString());

		// The id is drawn from serial_id through the configured sequence query before the insert.
		// That query must return one row.
		ps = con.prepareStatement(GlobalConfig.getSequenceString("serial_id"));
		rs = ps.executeQuery();
		rs.next();
		int id = rs.getInt(1);
		rs.close();
		ps.close();

		ps = con.prepareStatement("INSERT INTO sys_linkage (intfield01, source_id, src_table, src_field, target_id, trg_table, trg_field) VALUES (?, ?, ?, ?, ?, ?, ?)");
		ps.setInt(1, id);
		ps.setInt(2, sourceId);
		ps.setString(3, srcTable);
		// Source and target both name field01, the naming column shared by the linked tables.
		ps.setString(4, field);
		ps.setInt(5, targetId);
		ps.setString(6, trgTable);
		ps.setString(7, field);
		ps.executeUpdate();
		ps.close();
		return id;
	}

	/**
	 * Removes the link between two objects, in whichever direction it was made.
	 * @throws ComfireConflictException if they are not linked
	 */
	public void deleteAttachment(Connection con, int sourceId, int targetId) throws ComfireConflictException, SQLException {
		// One statement removes the link in either direction. The count can exceed 1 if both
		// directions were stored.
		PreparedStatement ps = con.prepareStatement("DELETE FROM sys_linkage WHERE (source_id = ? AND target_id = ?) OR (source_id = ? AND target_id = ?)");
		ps.setInt(1, sourceId);
		ps.setInt(2, targetId);
		ps.setInt(3, targetId);
		ps.setInt(4, sourceId);
		int deleted = ps.executeUpdate();
		ps.close();
		// Zero deleted rows means the two were not linked.
		if (deleted == 0)
			throw new ComfireConflictException(new StringBuffer("The objects ").append(sourceId).append(" and ").append(targetId)
				.append(" are not linked.").toString());
	}
}
