package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Deletes a series of appointments, or one occurrence of it (see the comment of prg_dates in
 * schema.sql).
 */
public class CalendarDelete {

	private nasObject no;

	public CalendarDelete(nasObject no) {
		this.no = no;
	}

	/**
	 * Deletes the series with its changed occurrences.
	 */
	public void deleteSequence(String id) throws SQLException {
		new DeleteObjects(no).delAppointment(id);
	}

	/**
	 * Deletes one occurrence: its position joins the deleted positions of the series, and a changed
	 * occurrence at that position is deleted.
	 */
	public void deleteSingleSequence(String id, String position) throws SQLException {
		// field07 is the comma-separated list of deleted positions, e.g. "3", then "3,5" after
		// deleting position 5.
		PreparedStatement ps = no.con.prepareStatement("UPDATE prg_dates SET field07 = CASE WHEN field07 IS NULL OR field07 = '' THEN ? ELSE field07 || ',' || ? END, changing_date = now() AT TIME ZONE 'UTC', changed_from = ? WHERE intfield01 = ?");
		ps.setString(1, position);
		ps.setString(2, position);
		ps.setString(3, no.getUser());
		ps.setLong(4, Long.parseLong(id));
		ps.executeUpdate();
		ps.close();
		// A changed occurrence is a row that has the series id in intfield02 and the position in
		// intfield05. The series row itself, whose intfield02 is its own id, is left out.
		ps = no.con.prepareStatement("SELECT intfield01 FROM prg_dates WHERE intfield02 = ? AND intfield05 = ? AND intfield01 <> intfield02");
		ps.setLong(1, Long.parseLong(id));
		ps.setInt(2, Integer.parseInt(position));
		ResultSet rs = ps.executeQuery();
		// Only the first row found is deleted.
		String changed = rs.next() ? rs.getString(1) : null;
		rs.close();
		ps.close();
		if (changed != null)
			new DeleteObjects(no).delAppointment(changed);
	}
}
