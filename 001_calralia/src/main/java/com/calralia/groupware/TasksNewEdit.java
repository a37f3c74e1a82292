package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Inserts and updates tasks (prg_tasks) with their members (prg_tasks_members) and the alarm of
 * the user (prg_tasks_notification) from a TasksDataObject, as OXTask.save fills it.
 *
 * The server keeps creating_date, created_from, changing_date, changed_from, intfield01 (the id),
 * intfield06, intfield07 and user_right (the user who inserts it); the other columns are taken from
 * the data object. The members are the participants (on insert also the user); in a private folder
 * also the folder's owner. Each member's pfid is the folder the task shows in for the member: in a
 * private folder the folder itself for its owner and for the others their former pfid or their
 * standard task folder; 0 in a public folder.
 */
public class TasksNewEdit {

	/**
	 * This prefix starts every key of the task's columns in the data object.
	 */
	private static final String prefix = "rs1.prg_tasks.";

	/** the columns taken from the data object */
	private static final String[] columns = { "timestampfield01", "timestampfield02", "timestampfield03", "intfield02", "intfield03",
		"intfield04", "intfield05", "field01", "field02", "field03", "field04", "field05", "field06", "field08", "field09", "field10",
		"field11", "field12", "field13", "field14", "field15", "group_right" };

	private nasObject no;

	private boolean privatefolder = false;

	private String owner = null;

	public TasksNewEdit(nasObject no) {
		this.no = no;
	}

	/**
	 * Takes the values of the edit that the request holds (the keys of no.user under the name
	 * NAS_REF_RS_NAME, e.g. rs1.prg_tasks.field01) into the data object.
	 */
	public void initTdo(TasksDataObject tdo) {
		// The dot keeps a name like rs1 from matching keys of rs10. A missing NAS_REF_RS_NAME
		// throws NullPointerException.
		String ref = new StringBuffer((String) no.user.get("NAS_REF_RS_NAME")).append('.').toString();
		for (Iterator it = no.user.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			// Null values are skipped, so they never overwrite data already set.
			if (key.toString().startsWith(ref) && no.user.get(key) != null)
				tdo.updateData(key.toString(), no.user.get(key).toString());
		}
	}

	/**
	 * Puts the stored columns of the task into the data object; timestamps as epoch ms. Nothing if
	 * there is no such task.
	 */
	public void fillDataObject(TasksDataObject tdo, String oid) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("SELECT * FROM prg_tasks WHERE intfield01 = ?");
		ps.setLong(1, Long.parseLong(oid));
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String value = rs.getString(i);
				// Timestamps are stored as epoch ms, a form toTimestamp reads back.
				if (value != null && md.getColumnType(i) == Types.TIMESTAMP)
					value = String.valueOf(rs.getTimestamp(i).getTime());
				if (value != null)
					tdo.updateData(prefix + md.getColumnName(i), value);
			}
		}
		rs.close();
		ps.close();
	}

	/**
	 * Puts the stored members of the task into the data object (getMembers).
	 */
	public void fillParticipantObject(TasksDataObject tdo, String oid) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("SELECT member_uid, confirm, reason, pfid FROM prg_tasks_members WHERE object_id = ?");
		ps.setLong(1, Long.parseLong(oid));
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			tdo.getMembers().put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), String.valueOf(rs.getInt(4)) });
		rs.close();
		ps.close();
	}

	/**
	 * Reads the folder the task is saved into (tdo.folderID): whether it is private, and its owner.
	 */
	public void createFolderDeps(TasksDataObject tdo) throws SQLException {
		if (tdo.folderID == null)
			tdo.folderID = (String) no.global.get("oxfolder_id");
		Map oxfm = OXFolderTools.getOxFolderObjectFromMap(InitWorker.oxfolderpool.requestOXFolderObject(no.global, tdo.folderID, no.con));
		privatefolder = OXFolderTools.isFolderPrivate(oxfm);
		// owner is only meaningful for a private folder; every use of it checks privatefolder
		// first.
		owner = privatefolder ? OXFolderTools.getOwner(oxfm) : null;
	}

	/**
	 * The user is the one who changes the task, and its creator if it has none yet. A task without
	 * priority is normal (2), one without status not started (1): OXTask reads a missing one as 0,
	 * which it does not save.
	 */
	public void initPropertyValues(TasksDataObject tdo) {
		// changed_from is always the user, even if the data already names someone else.
		tdo.updateData(prefix + "changed_from", no.getUser());
		if (tdo.getData(prefix + "created_from") == null)
			tdo.updateData(prefix + "created_from", no.getUser());
		if (tdo.getData(prefix + "field04") == null)
			tdo.updateData(prefix + "field04", "2");
		if (tdo.getData(prefix + "field12") == null)
			tdo.updateData(prefix + "field12", "1");
	}

	/**
	 * @return the id of the new task (also left in no.user under rs1.prg_tasks.intfield01)
	 */
	public String insertTask(TasksDataObject tdo) throws SQLException, ParseException, ComfireMandatoryException {
		mandatory(tdo);
		String id = new NasResultSet(no.con).getNextSequenceNumber("serial_id");
		StringBuffer sql = new StringBuffer("INSERT INTO prg_tasks (intfield01, fid, created_from, changed_from, user_right, creating_date, changing_date");
		// Parameters 1 to 5 are the fixed columns, so the data columns start at 6.
		StringBuffer values = new StringBuffer(") VALUES (?, ?, ?, ?, ?, now() AT TIME ZONE 'UTC', now() AT TIME ZONE 'UTC'");
		for (int i = 0; i < columns.length; i++) {
			sql.append(", ").append(columns[i]);
			values.append(", ?");
		}
		HashSet members = new HashSet();
		if (tdo.getParticipants().get(Participants.USERS) != null)
			members.addAll((Collection) tdo.getParticipants().get(Participants.USERS));
		// The user who inserts the task is always a member.
		members.add(no.getUser());

		boolean autocommit = no.con.getAutoCommit();
		no.con.setAutoCommit(false);
		try {
			PreparedStatement ps = no.con.prepareStatement(sql.append(values).append(')').toString());
			ps.setLong(1, Long.parseLong(id));
			ps.setInt(2, Integer.parseInt(tdo.folderID));
			ps.setString(3, tdo.getData(prefix + "created_from"));
			ps.setString(4, tdo.getData(prefix + "changed_from"));
			ps.setString(5, no.getUser());
			setColumns(ps, 6, tdo);
			ps.executeUpdate();
			ps.close();
			// Members are written in the same transaction, so a failure takes the task row back
			// out too.
			writeMembers(tdo, Long.parseLong(id), members);
			no.con.commit();
		} catch (Exception e) {
			no.con.rollback();
			throw e;
		} finally {
			no.con.setAutoCommit(autocommit);
		}
		// The id is published only after the commit succeeds.
		no.user.put(prefix + "intfield01", id);
		return id;
	}

	/**
	 * Updates the task; its members are replaced if participants are given. Leaves the id in
	 * no.user under rs1.prg_tasks.intfield01.
	 */
	public void updateTask(TasksDataObject tdo, String oid) throws SQLException, ParseException, ComfireMandatoryException, ComfireConflictException {
		mandatory(tdo);
		long id = Long.parseLong(oid);
		StringBuffer sql = new StringBuffer("UPDATE prg_tasks SET fid = ?, changed_from = ?, changing_date = now() AT TIME ZONE 'UTC'");
		for (int i = 0; i < columns.length; i++)
			sql.append(", ").append(columns[i]).append(" = ?");
		sql.append(" WHERE intfield01 = ?");
		// Without participants, the stored members stay. fillParticipantObject must therefore have
		// run first, or there are none to keep.
		Collection members = (Collection) tdo.getParticipants().get(Participants.USERS);
		if (members == null)
			members = tdo.getMembers().keySet();

		boolean autocommit = no.con.getAutoCommit();
		no.con.setAutoCommit(false);
		try {
			PreparedStatement ps = no.con.prepareStatement(sql.toString());
			ps.setInt(1, Integer.parseInt(tdo.folderID));
			ps.setString(2, tdo.getData(prefix + "changed_from"));
			setColumns(ps, 3, tdo);
			// The id follows all the columns: 3 + 22 = 25.
			ps.setLong(3 + columns.length, id);
			int rows = ps.executeUpdate();
			ps.close();
			// Zero rows means no task has the id; the exception rolls the update back.
			if (rows == 0)
				throw new ComfireConflictException(new StringBuffer("no task ").append(oid).toString());
			// The copy matters because writeMembers adds the owner, and a map's keySet does not
			// accept additions.
			writeMembers(tdo, id, new HashSet(members));
			no.con.commit();
		} catch (Exception e) {
			no.con.rollback();
			throw e;
		} finally {
			no.con.setAutoCommit(autocommit);
		}
		no.user.put(prefix + "intfield01", oid);
	}

	private void mandatory(TasksDataObject tdo) throws ComfireMandatoryException {
		// The title (field01) is the only required value.
		if (tdo.getData(prefix + "field01") == null)
			throw new ComfireMandatoryException("missing field: title");
	}

	/**
	 * The value of a column: the stored recurrence for field11 if one is given, 's' (private) or
	 * 'a' for a Boolean in group_right.
	 */
	private static String value(TasksDataObject tdo, String column) {
		String value = tdo.getData(prefix + column);
		// A given recurrence replaces field11.
		if (column.equals("field11") && tdo.getData("recurrence") != null)
			value = tdo.getData("recurrence");
		if (column.equals("group_right") && value != null) {
			// Values other than "true" and "false" are stored unchanged.
			if (value.equals("true"))
				value = "s";
			else if (value.equals("false"))
				value = "a";
		}
		return value;
	}

	private static void setColumns(PreparedStatement ps, int first, TasksDataObject tdo) throws SQLException, ParseException {
		for (int i = 0; i < columns.length; i++) {
			String value = value(tdo, columns[i]);
			if (columns[i].startsWith("timestamp")) {
				if (value == null)
					ps.setNull(first + i, Types.TIMESTAMP);
				else
					ps.setTimestamp(first + i, toTimestamp(value));
			} else if (columns[i].startsWith("intfield")) {
				if (value == null)
					ps.setNull(first + i, Types.REAL);
				else
					ps.setFloat(first + i, Float.parseFloat(value));
			} else {
				ps.setString(first + i, value);
			}
		}
	}

	/**
	 * @param value epoch ms, or a java.util.Date or java.sql.Timestamp as text (toString)
	 */
	private static Timestamp toTimestamp(String value) throws ParseException {
		// This branch handles epoch ms, including negative values, e.g. "0" is the epoch itself.
		if (value.matches("-?[0-9]+"))
			return new Timestamp(Long.parseLong(value));
		// This branch handles java.sql.Timestamp text, which Timestamp.valueOf expects as
		// yyyy-mm-dd hh:mm:ss[.f...].
		if (value.matches("[0-9]{4}-.*"))
			return Timestamp.valueOf(value);
		// This branch handles Date.toString text. Locale.US makes the day and month names parse as
		// English whatever the default locale is.
		return new Timestamp(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value).getTime());
	}

	/**
	 * Makes the members of the task the given users (in a private folder with its owner), keeping
	 * the confirmation of those who stay; and stores the user's alarm if one is given.
	 */
	private void writeMembers(TasksDataObject tdo, long id, HashSet users) throws SQLException {
		// users is a set, so an owner who is already a participant is not added twice.
		if (privatefolder)
			users.add(owner);
		HashMap stored = tdo.getMembers();
		// Stored members missing from the new set are removed.
		ArrayList gone = new ArrayList(stored.keySet());
		gone.removeAll(users);
		for (int i = 0; i < gone.size(); i++) {
			PreparedStatement ps = no.con.prepareStatement("DELETE FROM prg_tasks_members WHERE object_id = ? AND member_uid = ?");
			ps.setLong(1, id);
			ps.setString(2, (String) gone.get(i));
			ps.executeUpdate();
			ps.close();
		}
		for (Iterator it = users.iterator(); it.hasNext();) {
			String uid = (String) it.next();
			PreparedStatement ps;
			// Members who stay keep their confirm and reason; only pfid changes.
			if (stored.containsKey(uid))
				ps = no.con.prepareStatement("UPDATE prg_tasks_members SET pfid = ? WHERE object_id = ? AND member_uid = ?");
			else
				ps = no.con.prepareStatement("INSERT INTO prg_tasks_members (pfid, object_id, member_uid) VALUES (?, ?, ?)");
			ps.setInt(1, getPersonalFolder(tdo, uid));
			ps.setLong(2, id);
			ps.setString(3, uid);
			ps.executeUpdate();
			ps.close();
		}
		// Only the user's own alarm row is replaced. Without a notification, the stored alarm is
		// left as it is.
		if (tdo.getData("notification") != null) {
			PreparedStatement ps = no.con.prepareStatement("DELETE FROM prg_tasks_notification WHERE object_id = ? AND member_uid = ?");
			ps.setLong(1, id);
			ps.setString(2, no.getUser());
			ps.executeUpdate();
			ps.close();
			ps = no.con.prepareStatement("INSERT INTO prg_tasks_notification (object_id, member_uid, notification) VALUES (?, ?, ?)");
			ps.setLong(1, id);
			ps.setString(2, no.getUser());
			ps.setInt(3, Integer.parseInt(tdo.getData("notification")));
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * @return the pfid of a member
	 */
	private int getPersonalFolder(TasksDataObject tdo, String uid) throws SQLException {
		if (!privatefolder)
			return 0;
		if (uid.equals(owner))
			return Integer.parseInt(tdo.folderID);
		String[] stored = (String[]) tdo.getMembers().get(uid);
		// A stored pfid above 0 is kept; 0 counts as no folder.
		if (stored != null && Integer.parseInt(stored[2]) > 0)
			return Integer.parseInt(stored[2]);
		int fid = Integer.parseInt(OXFolderTools.getTaskStandardFolder(uid, no.con));
		// A result of -99 is stored as 0.
		return fid == -99 ? 0 : fid;
	}
}
