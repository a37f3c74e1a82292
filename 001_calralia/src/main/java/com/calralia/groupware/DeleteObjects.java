/*
 * Deletes appointments and tasks in one transaction: the rows matching the where clause are first
 * collected by id, copied into the del_ table and stamped there with the delete time and the user;
 * then each row's members are copied to the del_ members table and its rows in the members and
 * other tables are deleted by object_id, and the main rows go last; any SQLException rolls all of
 * it back, and the former auto-commit mode is restored either way.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Deletes appointments and tasks: their rows and their members move to the del_ tables (with
 * changing_date the time of the delete, as the delete listings read it); what else belongs to
 * them is removed.
 */
public class DeleteObjects {

	private nasObject no;

	public DeleteObjects(nasObject no) {
		this.no = no;
	}

	/**
	 * Deletes an appointment; a series goes with its exceptions.
	 */
	public void delAppointment(String id) throws SQLException {
		delete(id, "(intfield01 = ? OR intfield02 = ?)", "prg_dates", "del_dates", "prg_dates_members", "del_dates_members",
			new String[] { "prg_date_resources", "prg_date_notification" });
	}

	public void delTask(String id) throws SQLException {
		delete(id, "intfield01 = ?", "prg_tasks", "del_tasks", "prg_tasks_members", "del_tasks_members",
			new String[] { "prg_tasks_notification" });
	}

	private PreparedStatement prepare(String sql, String where, long id) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement(sql + " WHERE " + where);
		// Binds the id to every placeholder: split with limit -1 keeps the trailing empty piece,
		// so "(intfield01 = ? OR intfield02 = ?)" gives 3 pieces and sets parameters 1 and 2.
		for (int i = 1, n = where.split("\\?", -1).length; i < n; i++)
			ps.setLong(i, id);
		return ps;
	}

	/**
	 * @param where the rows to delete, with the id as each of its parameters
	 */
	private void delete(String id, String where, String table, String deltable, String members, String delmembers, String[] others) throws SQLException {
		long oid = Long.parseLong(id);
		boolean autocommit = no.con.getAutoCommit();
		no.con.setAutoCommit(false);
		try {
			// The ids are read first because the main rows are deleted only at the end; the
			// per-row steps below need them.
			PreparedStatement ps = prepare("SELECT intfield01 FROM " + table, where, oid);
			ResultSet rs = ps.executeQuery();
			ArrayList ids = new ArrayList();
			while (rs.next())
				ids.add(new Long(rs.getLong(1)));
			rs.close();
			ps.close();

			ps = prepare("INSERT INTO " + deltable + " SELECT * FROM " + table, where, oid);
			ps.executeUpdate();
			ps.close();
			// The copied rows keep the old changing_date until this update sets it.
			ps = no.con.prepareStatement("UPDATE " + deltable + " SET changing_date = now() AT TIME ZONE 'UTC', changed_from = ? WHERE intfield01 = ?");
			for (int i = 0; i < ids.size(); i++) {
				ps.setString(1, no.getUser());
				ps.setLong(2, ((Long) ids.get(i)).longValue());
				ps.executeUpdate();
			}
			ps.close();

			for (int i = 0; i < ids.size(); i++) {
				long rowid = ((Long) ids.get(i)).longValue();
				// Members are copied before the loop below deletes them.
				ps = no.con.prepareStatement("INSERT INTO " + delmembers + " SELECT * FROM " + members + " WHERE object_id = ?");
				ps.setLong(1, rowid);
				ps.executeUpdate();
				ps.close();
				String[] tables = new String[others.length + 1];
				tables[0] = members;
				System.arraycopy(others, 0, tables, 1, others.length);
				for (int t = 0; t < tables.length; t++) {
					ps = no.con.prepareStatement("DELETE FROM " + tables[t] + " WHERE object_id = ?");
					ps.setLong(1, rowid);
					ps.executeUpdate();
					ps.close();
				}
			}

			ps = prepare("DELETE FROM " + table, where, oid);
			ps.executeUpdate();
			ps.close();
			no.con.commit();
		} catch (SQLException se) {
			no.con.rollback();
			throw se;
		} finally {
			no.con.setAutoCommit(autocommit);
		}
	}
}
