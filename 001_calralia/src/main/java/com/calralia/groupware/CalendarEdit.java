package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Writes appointments: the row of prg_dates, its members (prg_dates_members), resources
 * (prg_date_resources) and the alarm of the saving user (prg_date_notification), from a
 * CalendarDataObject. Series and their positions: see the comment of prg_dates in schema.sql.
 * A new appointment is the saving user's (created_from, user_right) and not private (group_right
 * 'a'). mailtomembers is not acted on: the only mail template of appointments is the one of their
 * delete.
 *
 * Each write is one transaction that it commits; auto-commit is left off (the caller sets it back).
 * The id of the row written, and for a series its series id, are left in the session's request
 * values under rs1.prg_dates.intfield01 and rs1.prg_dates.intfield02.
 */
public class CalendarEdit {

	/**
	 * The same prefix is used for the data object keys and the session's request values.
	 */
	private static final String prefix = "rs1.prg_dates.";

	/** the text columns written as they are in the data object */
	private static final String[] textcolumns = { "field01", "field02", "field03", "field04", "field10" };

	/** a series without an end is looked at for this many days from its start */
	private static final int horizon = 36525;

	/**
	 * 24 * 60 * 60 * 1000 ms.
	 */
	private static final long day = 86400000L;

	/**
	 * Forgets what a former write left in the session's request values.
	 */
	public void cleanUser(nasObject no) {
		// The keys are copied first, because removing while iterating keySet would throw
		// ConcurrentModificationException.
		ArrayList keys = new ArrayList(no.user.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).toString();
			if (key.startsWith(prefix) || key.equals("spu"))
				no.user.remove(key);
		}
	}

	/**
	 * Reads the stored row of an appointment into the data object (rs1.prg_dates.&lt;column&gt;;
	 * timestamps in epoch ms; a NULL column removes its key).
	 */
	public void fillValuesForUpdate(nasObject no, CalendarDataObject cdo, String id) throws ComfireConflictException, SQLException {
		PreparedStatement ps = no.con.prepareStatement("SELECT * FROM prg_dates WHERE intfield01 = ?");
		ps.setLong(1, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		try {
			// No row with that id throws a conflict.
			if (!rs.next())
				throw new ComfireConflictException("object not found");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String value = rs.getString(i);
				// Timestamps become epoch ms, like startDate and endDate. The null check comes
				// before getTimestamp.
				if (md.getColumnType(i) == Types.TIMESTAMP && value != null)
					value = "" + rs.getTimestamp(i).getTime();
				// A NULL column removes the key, so a value from earlier does not survive.
				if (value == null)
					cdo.deleteData(prefix + md.getColumnName(i));
				else
					cdo.updateData(prefix + md.getColumnName(i), value);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * @return the id of the new appointment (element 0)
	 */
	public Vector insertAppointment(nasObject no, CalendarDataObject cdo) throws SQLException, ComfireMandatoryException {
		String folder = mandatory(cdo, "oxfolder_id");
		long id = Long.parseLong(new NasResultSet(no.con).getNextSequenceNumber("serial_id"));
		// A series row has its own id as series id (intfield02).
		Long series = cdo.getData("recurrence") == null ? null : new Long(id);
		begin(no.con);
		try {
			// Only the columns fixed at creation are inserted here; writeRow fills in the rest.
			PreparedStatement ps = no.con.prepareStatement("INSERT INTO prg_dates (intfield01, created_from, user_right, group_right, intfield07, creating_date) VALUES (?, ?, ?, 'a', 0, now() AT TIME ZONE 'UTC')");
			ps.setLong(1, id);
			ps.setString(2, no.getUser());
			ps.setString(3, no.getUser());
			ps.executeUpdate();
			ps.close();
			// Position 0 marks the series row itself; occurrences count from 1.
			writeRow(no, cdo, id, Integer.parseInt(folder), series, series == null ? null : new Integer(0), (String) cdo.getData("recurrence"), null, null);
			writeMembers(no, cdo, id, Integer.parseInt(folder), no.getUser(), true);
			no.con.commit();
		} catch (SQLException se) {
			no.con.rollback();
			throw se;
		}
		// Runs after the commit, so the session holds only ids of committed rows.
		done(no, id, series);
		Vector v = new Vector();
		v.add("" + id);
		return v;
	}

	/**
	 * Writes the appointment read by fillValuesForUpdate: with recpos a changed occurrence of the
	 * series (a new row, its position added to the changed positions of the series), otherwise the
	 * row itself (the whole series if it is one). An oxfolder_id the appointment is not in moves it
	 * there (a series with its changed occurrences).
	 */
	public void updateAppointment(nasObject no, CalendarDataObject cdo) throws SQLException, ComfireMandatoryException, ComfireConflictException {
		long id = Long.parseLong(mandatory(cdo, prefix + "intfield01"));
		String folder = (String) cdo.getData("oxfolder_id");
		// A move happens only when oxfolder_id is given and the appointment is not already in that
		// folder.
		boolean move = folder != null && !OXFolderTools.existsObjectInCalendarFolder("" + id, folder, no.con);
		// On a move this is the target folder; otherwise it is the stored fid.
		int fid = Integer.parseInt(move ? folder : mandatory(cdo, prefix + "fid"));
		String creator = mandatory(cdo, prefix + "created_from");
		Long series = cdo.getData(prefix + "intfield02") == null ? null : new Long(cdo.getData(prefix + "intfield02").toString());
		Integer position = cdo.getData(prefix + "intfield05") == null ? null : new Integer(cdo.getData(prefix + "intfield05").toString());
		String recpos = (String) cdo.getData("recpos");
		begin(no.con);
		try {
			if (recpos != null) {
				// Only a row belonging to a series can be changed at one position.
				if (series == null)
					throw new ComfireConflictException("no series: " + id);
				// master is the series id, even when the row read is itself an occurrence.
				long master = series.longValue();
				id = Long.parseLong(new NasResultSet(no.con).getNextSequenceNumber("serial_id"));
				// The new occurrence row copies creator and rights from the series row.
				PreparedStatement ps = no.con.prepareStatement("INSERT INTO prg_dates (intfield01, created_from, user_right, group_right, intfield07, creating_date) SELECT ?, created_from, user_right, group_right, 0, now() AT TIME ZONE 'UTC' FROM prg_dates WHERE intfield01 = ?");
				ps.setLong(1, id);
				ps.setLong(2, master);
				ps.executeUpdate();
				ps.close();
				// field08 lists the changed positions comma-separated, e.g. "2", then "2,7".
				ps = no.con.prepareStatement("UPDATE prg_dates SET field08 = CASE WHEN field08 IS NULL OR field08 = '' THEN ? ELSE field08 || ',' || ? END, changing_date = now() AT TIME ZONE 'UTC', changed_from = ? WHERE intfield01 = ?");
				ps.setString(1, recpos);
				ps.setString(2, recpos);
				ps.setString(3, no.getUser());
				ps.setLong(4, master);
				ps.executeUpdate();
				ps.close();
				// The occurrence keeps the series id and takes recpos as its position, with no
				// recurrence and no deleted or changed lists. recpos must be numeric.
				writeRow(no, cdo, id, fid, series, new Integer(recpos), null, null, null);
			} else {
				String recurrence = null;
				// Only a single appointment or the series row (position 0) carries a recurrence; a
				// changed occurrence keeps none.
				if (position == null || position.intValue() == 0) {
					recurrence = (String) cdo.getData("recurrence");
					// Without a new recurrence, the stored one is kept.
					if (recurrence == null)
						recurrence = (String) cdo.getData(prefix + "field06");
					// A single appointment given a recurrence becomes a series of its own, at
					// position 0.
					if (recurrence != null && series == null) {
						series = new Long(id);
						position = new Integer(0);
					}
				}
				// The deleted and changed lists are written back as they were read, so an update
				// keeps them.
				writeRow(no, cdo, id, fid, series, position, recurrence, (String) cdo.getData(prefix + "field07"), (String) cdo.getData(prefix + "field08"));
			}
			// creator comes from the stored row, not the saving user. After recpos, id is the new
			// occurrence row.
			writeMembers(no, cdo, id, fid, creator, move);
			// Only when the series row itself moved do its changed occurrences follow it.
			if (move && series != null && series.longValue() == id)
				moveOccurrences(no, id, fid);
			no.con.commit();
		} catch (SQLException se) {
			no.con.rollback();
			throw se;
		}
		done(no, id, series);
	}

	/**
	 * The date of an occurrence of a series, or the position of the occurrence on a date.
	 *
	 * @param id the series, or a row of it (prg_dates, else del_dates)
	 * @param value a position (from 1), or with toDate false a date yyyy-MM-dd (GMT)
	 * @param toDate true: position to its start (epoch ms); false: date to position
	 */
	public String getDateFromSequencePosition(nasObject no, String id, String value, boolean toDate) throws ComfireConflictException, ComfireMandatoryException, SQLException {
		String select = "SELECT timestampfield01, field06 FROM %t WHERE intfield01 = (SELECT intfield02 FROM %t WHERE intfield01 = ?)";
		// del_dates is searched too, so a deleted series still resolves; the first row found is
		// used. Parameters 1 and 2 feed the two subqueries.
		PreparedStatement ps = no.con.prepareStatement(select.replaceAll("%t", "prg_dates") + " UNION ALL " + select.replaceAll("%t", "del_dates"));
		ps.setLong(1, Long.parseLong(id));
		ps.setLong(2, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		long start = 0;
		String recurrence = null;
		if (rs.next()) {
			start = rs.getTimestamp(1).getTime();
			recurrence = rs.getString(2);
		}
		rs.close();
		ps.close();
		// No row found also ends up here.
		if (recurrence == null)
			throw new ComfireMandatoryException("no recurrence of series: " + id);
		HashMap r = new HashMap();
		StringTokenizer st = new StringTokenizer(recurrence, ";");
		// The first token is the type; every value, until included, is read as a Long.
		r.put("type", st.nextToken());
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			r.put(pair.substring(0, pair.indexOf('=')), new Long(pair.substring(pair.indexOf('=') + 1)));
		}

		Calendar first = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// start is cut to GMT midnight, and its time of day is added back to the result. Example:
		// start 1 day + 9 h gives first = 86400000, and each result is that day + 32400000.
		first.setTimeInMillis(start - (start % day));
		Calendar c = (Calendar) first.clone();
		// Without until, the walk stops after 36525 days, which is 100 years of 365.25 days.
		long until = r.get("until") == null ? first.getTimeInMillis() + horizon * day : ((Long) r.get("until")).longValue();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(first.getTimeZone());
		// With toDate false, position stays 1 and only keeps the loop running.
		int position = toDate ? Integer.parseInt(value) : 1;
		// Steps one day at a time up to until, so the cost grows with the length of the series.
		for (int n = 0; position > 0 && c.getTimeInMillis() <= until; c.add(Calendar.DAY_OF_MONTH, 1)) {
			String date = sdf.format(c.getTime());
			// yyyy-MM-dd strings compare in date order, so once the walk passes the date it stops.
			if (!toDate && date.compareTo(value) > 0)
				break;
			if (matches(r, first, c)) {
				n++;
				if (toDate && n == position)
					return "" + (c.getTimeInMillis() + start % day);
				// A date that is not an occurrence is passed by and ends in the conflict below.
				if (!toDate && date.equals(value))
					return "" + n;
			}
		}
		throw new ComfireConflictException("no occurrence " + value + " in series: " + id);
	}

	/**
	 * @return true if the day (GMT, midnight) is one of the series that starts on the day first
	 */
	private static boolean matches(HashMap r, Calendar first, Calendar c) {
		String type = (String) r.get("type");
		// An interval below 1 counts as 1.
		int interval = Math.max(1, get(r, "interval", 1));
		// Exact, because both days are GMT midnights and GMT has no daylight saving.
		int days = (int) ((c.getTimeInMillis() - first.getTimeInMillis()) / day);
		// The same bits as the days mask: DAY_OF_WEEK Sunday 1 gives 1, Saturday 7 gives 64.
		int weekday = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);
		if (type.equals("daily"))
			return days % interval == 0;
		if (type.equals("weekly")) {
			// the weeks begin on monday
			int weeks = (days + (first.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7;
			// Without days, only the weekday of the first day matches.
			return weeks % interval == 0 && (get(r, "days", 1 << (first.get(Calendar.DAY_OF_WEEK) - 1)) & weekday) != 0;
		}
		if (type.equals("monthly")) {
			// The month distance, e.g. first in November and c in the February after: 12 + 1 - 10
			// = 3.
			if (((c.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - first.get(Calendar.MONTH)) % interval != 0)
				return false;
		} else if (type.equals("yearly")) {
			// month is 1-12 while Calendar.MONTH is 0-11. The default is the month of the first
			// day.
			if ((c.get(Calendar.YEAR) - first.get(Calendar.YEAR)) % interval != 0 || c.get(Calendar.MONTH) + 1 != get(r, "month", first.get(Calendar.MONTH) + 1))
				return false;
		} else {
			// An unknown type never matches, so a lookup ends in a conflict.
			return false;
		}
		int mask = get(r, "days", 127);
		int dim = get(r, "day_in_month", first.get(Calendar.DAY_OF_MONTH));
		int dom = c.get(Calendar.DAY_OF_MONTH);
		if (mask == 127)
			return dom == dim;
		// the dim-th of the weekdays in the month, 5 the last
		return (mask & weekday) != 0 && ((dom - 1) / 7 + 1 == dim || (dim >= 5 && dom + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	private static int get(HashMap r, String key, int def) {
		// Values are the Longs parsed from the recurrence; intValue keeps the low 32 bits.
		return r.get(key) == null ? def : ((Long) r.get(key)).intValue();
	}

	private static String mandatory(CalendarDataObject cdo, String key) throws ComfireMandatoryException {
		// An absent key and a null value both throw.
		if (cdo.getData(key) == null)
			throw new ComfireMandatoryException("missing field: " + key);
		return cdo.getData(key).toString();
	}

	private static void begin(Connection con) throws SQLException {
		// Auto-commit stays off after the write; the caller sets it back.
		con.setAutoCommit(false);
	}

	private static void done(nasObject no, long id, Long series) {
		no.user.put(prefix + "intfield01", "" + id);
		if (series != null)
			no.user.put(prefix + "intfield02", series.toString());
	}

	/**
	 * Writes the values of the row (but the ones fixed at its creation).
	 */
	private static void writeRow(nasObject no, CalendarDataObject cdo, long id, int fid, Long series, Integer position, String recurrence, String deleted, String changed) throws SQLException, ComfireMandatoryException {
		// Columns fixed at creation (created_from, user_right, group_right, creating_date) are not
		// touched here.
		StringBuffer sql = new StringBuffer("UPDATE prg_dates SET changing_date = now() AT TIME ZONE 'UTC', changed_from = ?, fid = ?, timestampfield01 = ?, timestampfield02 = ?, intfield02 = ?, intfield05 = ?, field05 = ?, field06 = ?, field07 = ?, field08 = ?");
		for (int i = 0; i < textcolumns.length; i++)
			sql.append(", ").append(textcolumns[i]).append(" = ?");
		PreparedStatement ps = no.con.prepareStatement(sql.append(" WHERE intfield01 = ?").toString());
		ps.setString(1, no.getUser());
		ps.setInt(2, fid);
		// startDate and endDate are epoch ms and required; a missing one throws inside the open
		// transaction.
		ps.setTimestamp(3, new Timestamp(Long.parseLong(mandatory(cdo, "startDate"))));
		ps.setTimestamp(4, new Timestamp(Long.parseLong(mandatory(cdo, "endDate"))));
		// setObject with a type, so that null writes SQL NULL.
		ps.setObject(5, series, Types.BIGINT);
		ps.setObject(6, position, Types.INTEGER);
		// Only "yes" or NULL is ever stored.
		ps.setString(7, "yes".equals(cdo.getData("gtz")) ? "yes" : null);
		ps.setString(8, recurrence);
		ps.setString(9, deleted);
		ps.setString(10, changed);
		// Ten fixed parameters, then the text columns from 11, and id last at 11 + 5 = 16.
		for (int i = 0; i < textcolumns.length; i++)
			ps.setString(11 + i, (String) cdo.getData(prefix + textcolumns[i]));
		ps.setLong(11 + textcolumns.length, id);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Writes the members (the creator, the owner of a private folder and the participants), the
	 * resources and the saving user's alarm. Members kept keep their confirmation and, unless the
	 * appointment moved, their folder.
	 */
	private static void writeMembers(nasObject no, CalendarDataObject cdo, long id, int fid, String creator, boolean move) throws SQLException {
		Map folder = OXFolderTools.getOxFolderObjectFromMap(InitWorker.oxfolderpool.requestOXFolderObject(no.global, "" + fid, no.con));
		// The stored members are read before the delete, so their confirmation, reason and pfid
		// can be carried over.
		HashMap stored = new HashMap();
		PreparedStatement ps = no.con.prepareStatement("SELECT member_uid, confirm, reason, pfid FROM prg_dates_members WHERE object_id = ?");
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			stored.put(rs.getString(1), new Object[] { rs.getString(2), rs.getString(3), rs.getObject(4) });
		rs.close();
		ps.close();

		// A set, so a creator or owner who is also a participant is written once.
		HashSet members = new HashSet();
		members.add(creator);
		if (OXFolderTools.isFolderPrivate(folder))
			members.add(OXFolderTools.getOwner(folder));
		if (cdo.getMembers().get(Participants.USERS) != null)
			members.addAll((HashSet) cdo.getMembers().get(Participants.USERS));

		// Delete then insert: members no longer in the list are dropped.
		delete(no.con, "prg_dates_members", id, null);
		ps = no.con.prepareStatement("INSERT INTO prg_dates_members (object_id, member_uid, confirm, reason, pfid) VALUES (?, ?, ?, ?, ?)");
		for (Iterator it = members.iterator(); it.hasNext();) {
			String member = (String) it.next();
			Object[] old = (Object[]) stored.get(member);
			Object pfid = null;
			// pfid in order of precedence: a kept member's old folder unless moved; fid for a
			// public folder or its owner; else the member's standard calendar folder. "-99" there
			// leaves it NULL.
			if (old != null && !move)
				pfid = old[2];
			else if (OXFolderTools.isFolderPublic(folder) || member.equals(OXFolderTools.getOwner(folder)))
				pfid = new Integer(fid);
			else if (!OXFolderTools.getCalendarStandardFolder(member, no.con).equals("-99"))
				pfid = new Integer(OXFolderTools.getCalendarStandardFolder(member, no.con));
			ps.setLong(1, id);
			ps.setString(2, member);
			// The confirmation given in the data object, else the stored one, else NULL; the
			// reason in the next line follows the same rule.
			ps.setString(3, cdo.hasConfirmation(member) ? cdo.getConfirmation(member) : old == null ? null : (String) old[0]);
			ps.setString(4, cdo.getReason(member) != null ? cdo.getReason(member) : old == null ? null : (String) old[1]);
			ps.setObject(5, pfid, Types.INTEGER);
			ps.executeUpdate();
		}
		ps.close();

		// Resources are replaced entirely; none given removes them all.
		delete(no.con, "prg_date_resources", id, null);
		if (cdo.getMembers().get(Participants.RESOURCES) != null) {
			ps = no.con.prepareStatement("INSERT INTO prg_date_resources (object_id, user_right) VALUES (?, ?)");
			for (Iterator it = ((HashSet) cdo.getMembers().get(Participants.RESOURCES)).iterator(); it.hasNext();) {
				ps.setLong(1, id);
				ps.setString(2, (String) it.next());
				ps.executeUpdate();
			}
			ps.close();
		}

		// Only the saving user's alarm row is touched, so other members keep theirs. Without
		// mresponse, the user's alarm is removed.
		delete(no.con, "prg_date_notification", id, no.getUser());
		if (cdo.getData("mresponse") != null) {
			ps = no.con.prepareStatement("INSERT INTO prg_date_notification (object_id, member_uid, notification) VALUES (?, ?, ?)");
			ps.setLong(1, id);
			ps.setString(2, no.getUser());
			ps.setInt(3, Integer.parseInt(cdo.getData("mresponse").toString()));
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * Moves the changed occurrences with their series into its folder; their members show them
	 * in the folders that the same members of the series have.
	 */
	private static void moveOccurrences(nasObject no, long series, int fid) throws SQLException {
		// The changed occurrences: rows with this series id, except the series row itself.
		PreparedStatement ps = no.con.prepareStatement("UPDATE prg_dates SET fid = ?, changing_date = now() AT TIME ZONE 'UTC', changed_from = ? WHERE intfield02 = ? AND intfield01 <> ?");
		ps.setInt(1, fid);
		ps.setString(2, no.getUser());
		ps.setLong(3, series);
		ps.setLong(4, series);
		ps.executeUpdate();
		ps.close();
		// Each occurrence member takes the pfid the same member has on the series row. This must
		// run after writeMembers has written that row; members absent from the series keep their
		// pfid.
		ps = no.con.prepareStatement("UPDATE prg_dates_members m SET pfid = s.pfid FROM prg_dates_members s, prg_dates d WHERE s.object_id = ? AND s.member_uid = m.member_uid AND m.object_id = d.intfield01 AND d.intfield02 = ? AND d.intfield01 <> ?");
		ps.setLong(1, series);
		ps.setLong(2, series);
		ps.setLong(3, series);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Deletes the rows of the appointment in the table, only the member's if one is given.
	 */
	private static void delete(Connection con, String table, long id, String member) throws SQLException {
		// The table name is joined into the SQL text; every caller passes a constant.
		PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE object_id = ?" + (member == null ? "" : " AND member_uid = ?"));
		ps.setLong(1, id);
		if (member != null)
			ps.setString(2, member);
		ps.executeUpdate();
		ps.close();
	}
}
