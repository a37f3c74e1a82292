package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.tools.conf.GlobalConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The WHERE clauses of OXTask's task listings, each the text that follows
 * "SELECT &lt;columns&gt; FROM &lt;task table&gt; ". They name the columns of the task table but not
 * the table, since one clause runs against prg_tasks and against del_tasks; the member table is
 * set (prg_tasks_members or del_tasks_members). Each lists the tasks created or changed since the
 * time set, which is compared as a GMT wall-clock time (the database keeps UTC).
 */
public class TasksSQL {

	/** the entity of the permission rows that stand for all users and groups */
	private static final String allgroupsandusers = "all_ox_users_and_ox_groups";

	/**
	 * The participant id that the member sub-selects and the permission checks are matched
	 * against. It is quoted as an SQL string, so setUser must be called before any listing.
	 */
	private String user = null;

	/**
	 * Set this to del_tasks_members when the clause runs against del_tasks, so that the member
	 * rows come from the same side as the tasks.
	 */
	private String membertable = "prg_tasks_members";

	/**
	 * The default of 0 is the epoch, so without setSince every task matches the time condition.
	 */
	private long since = 0;

	private String folder = null;

	/**
	 * @param user the participant id (uid) the listing is for
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public void setSQLMemberTable(String membertable) {
		this.membertable = membertable;
	}

	/**
	 * @param since epoch ms
	 */
	public void setSince(long since) {
		this.since = since;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * @return the tasks the user is a member of
	 */
	public StringBuffer getAllPrivateFolderTasksSince() {
		return where().append(" AND (intfield01 IN (SELECT object_id FROM ").append(membertable)
			.append(" WHERE member_uid = ").append(quote(user)).append("))");
	}

	/**
	 * @return the tasks that show in the folder (a private folder) for the user: the member row of
	 * the user has the folder as its pfid
	 */
	public StringBuffer getPrivateFolderTasks() {
		return where().append(" AND (intfield01 IN (SELECT object_id FROM ").append(membertable)
			.append(" WHERE member_uid = ").append(quote(user)).append(" AND pfid = ").append(Integer.parseInt(folder)).append("))");
	}

	/**
	 * @return the tasks of the folder (a public folder) that the user may read: all of them with
	 * the right to read all objects, the user's own (created_from) with the right to read own ones,
	 * by the folder's permission rows of the user, the user's groups and all users
	 */
	public StringBuffer getReadablePublicFolderTasks() {
		String entities = entities();
		// The folder must be a decimal integer string. Anything else makes parseInt throw
		// NumberFormatException before any SQL is built.
		int fid = Integer.parseInt(folder);
		// These are the OCLPermission read levels. A row with orp >= 4 opens every task of the
		// folder. A row with orp >= 2 opens only the tasks whose created_from is the user.
		return where().append(" AND (fid = ").append(fid).append(") AND ((fid IN (SELECT pid FROM oxfolder_permissions WHERE (orp >= 4) AND (entity IN (")
			.append(entities).append(")))) OR ((created_from = ").append(quote(user))
			.append(") AND (fid IN (SELECT pid FROM oxfolder_permissions WHERE (orp >= 2) AND (entity IN (").append(entities).append("))))))");
	}

	private StringBuffer where() {
		CalendarBase cal = new CalendarBase();
		// The time is written as a GMT wall-clock time so that it compares with the UTC values the
		// database keeps.
		cal.setTimeZone("GMT");
		cal.setCalendar(new Date(since));
		cal.setDefaultTimeZone();
		// Seconds are appended to the DATABASE pattern.
		String s = cal.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE") + ":ss");
		return new StringBuffer("WHERE (creating_date >= '").append(s).append("' OR changing_date >= '").append(s).append("')");
	}

	/**
	 * @return the user, all users and the user's groups (from the directory) as a quoted SQL list
	 */
	private String entities() {
		// The list always holds at least two entries, the user and the all-users entity, even for
		// a user in no group.
		StringBuffer sb = new StringBuffer(quote(user)).append(',').append(quote(allgroupsandusers));
		UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(new HashMap()));
		try {
			for (Iterator it = ugh.getGroupsForUser(user).iterator(); it.hasNext();)
				sb.append(',').append(quote((String) it.next()));
		} finally {
			// The handle is closed in finally, so its pooled context goes back even when the group
			// lookup throws.
			ugh.close();
		}
		return sb.toString();
	}

	private static String quote(String value) {
		// Single quotes are doubled, so O'Neil becomes 'O''Neil'.
		return new StringBuffer("'").append(value.replace("'", "''")).append('\'').toString();
	}
}
