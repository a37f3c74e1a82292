package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;

import java.util.Date;

/**
 * The WHERE clauses of the appointment listings (prg_dates or del_dates) of the appointments
 * created or changed since a time: a user's appointments are the ones the user is a member of
 * (the member table, by default prg_dates_members), in a folder the ones whose member row has
 * that folder as pfid; a public folder lists what its permission rows let the user read.
 */
public class CalendarSql {

	private String membertable = "prg_dates_members";

	private String since = null;

	private String user = null;

	private String folder = null;

	private String memberingroups = null;

	public void setSubSelectTableName(String membertable) {
		this.membertable = membertable;
	}

	/**
	 * @param since epoch ms
	 */
	public void setSince(long since) {
		CalendarBase cb = new CalendarBase();
		// The instant is formatted in GMT, the zone the saves and deletes write their dates in
		// (now() AT TIME ZONE 'UTC').
		cb.setTimeZone("GMT");
		cb.setCalendar(new Date(since));
		cb.setDefaultTimeZone();
		// ':ss' adds the seconds to the database pattern.
		this.since = cb.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE") + ":ss");
	}

	/**
	 * @param user the participant id of the user whose appointments are listed
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param memberingroups the user's groups as a quoted, comma separated SQL list
	 */
	public void setFolder(String folder, String memberingroups) {
		this.folder = folder;
		this.memberingroups = memberingroups;
	}

	/**
	 * The appointments of the user.
	 */
	public StringBuffer getNEWCHANGEDAppointmentsWHERE() {
		// setSince and setUser must have run first, since quote fails on a null value.
		return where().append(" AND intfield01 IN (SELECT object_id FROM ").append(membertable).append(" WHERE member_uid = ").append(quote(user)).append(')');
	}

	/**
	 * The appointments of the user in the folder.
	 */
	public StringBuffer getNEWCHANGEDPrivateSpecificFolderAppointmentsWHERE() {
		// Parsing the folder as an int lets only a number into the SQL; a null or non-numeric
		// folder throws NumberFormatException.
		return where().append(" AND intfield01 IN (SELECT object_id FROM ").append(membertable).append(" WHERE member_uid = ").append(quote(user))
			.append(" AND pfid = ").append(Integer.parseInt(folder)).append(')');
	}

	/**
	 * The appointments of another user (setUser) in that user's folder, but the private ones.
	 */
	public StringBuffer getNEWCHANGEDSharedAppointmentsWHERE() {
		// 's' marks a private appointment. The NULL test is explicit because NULL <> 's' is not
		// true in SQL, so those rows would drop out.
		return getNEWCHANGEDPrivateSpecificFolderAppointmentsWHERE().append(" AND (group_right IS NULL OR group_right <> 's')");
	}

	/**
	 * The appointments in the public folder that the user may read: all, or the own ones, by the
	 * folder's permission rows of the user, the user's groups and all users.
	 */
	public StringBuffer getReadablePublicFolderAppointmentsWHERE() {
		int fid = Integer.parseInt(folder);
		// Level 4 reads all appointments; level 2 reads only those the user created.
		return where().append(" AND fid = ").append(fid).append(" AND (").append(readable("" + fid, 4, user, memberingroups)).append(" OR (created_from = ")
			.append(quote(user)).append(" AND ").append(readable("" + fid, 2, user, memberingroups)).append("))");
	}

	/**
	 * @param pid the folder (SQL)
	 * @return the condition that a permission row of the folder for the user gives a read level
	 */
	static StringBuffer readable(String pid, int level, String user, String memberingroups) {
		// pid and memberingroups go into the SQL as given, so they must already be a number and a
		// quoted list. A null or empty group list adds no entry.
		return new StringBuffer("EXISTS (SELECT 1 FROM oxfolder_permissions WHERE pid = ").append(pid).append(" AND orp >= ").append(level)
			.append(" AND entity IN (").append(quote(user)).append(", 'all_ox_users_and_ox_groups'")
			.append(memberingroups == null || memberingroups.length() == 0 ? "" : ", " + memberingroups).append("))");
	}

	private StringBuffer where() {
		// The brackets keep the AND conditions that callers append from binding into the OR.
		return new StringBuffer("WHERE (creating_date >= ").append(quote(since)).append(" OR changing_date >= ").append(quote(since)).append(')');
	}

	/**
	 * @return the value as an SQL string literal
	 */
	static String quote(String value) {
		// Doubling single quotes keeps the value one literal, e.g. it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}
}
