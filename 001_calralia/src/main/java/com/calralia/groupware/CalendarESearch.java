package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.html.Participants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The condition of the extended search of appointments (prg_dates), from the values of the
 * search form:
 * search-pattern (found in title, location or note, * any text), selected-folder ("00000001" all
 * folders, else a folder id), search-subfolders ("yes": the folders below it too), search-begin and
 * search-end (days, GlobalConfig.getDatePattern("DATABASE")): the appointments that touch these
 * days; Participants.USERS and Participants.RESOURCES (HashSets): the appointments that have all
 * of them.
 */
public class CalendarESearch {

	private String user = null;

	private String memberingroups = null;

	public void init(nasObject no) {
		user = no.getPUID();
		memberingroups = no.getMemberInGroups();
	}

	/**
	 * @param readable true: only the appointments the user may read (the user is a member, or the
	 * public folder lets the user read them, or they show in a private folder whose owner lets the
	 * user read all of it, but the private ones)
	 * @return the condition (without WHERE)
	 */
	public String createSQL(HashMap extmap, boolean readable) {
		StringBuffer sb = new StringBuffer("intfield01 IS NOT NULL");
		String value = (String) extmap.get("search-pattern");
		if (value != null && value.length() > 0) {
			// Backslash is escaped first, so the backslashes added for % and _ are not doubled. *
			// becomes % only afterwards, so it stays a wildcard. Example: a*b_c becomes %a%b\_c%.
			String pattern = CalendarSql.quote("%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%') + "%");
			sb.append(" AND (field01 ILIKE ").append(pattern).append(" OR field02 ILIKE ").append(pattern).append(" OR field04 ILIKE ").append(pattern).append(')');
		}
		value = (String) extmap.get("selected-folder");
		// "00000001" adds no folder condition.
		if (value != null && !value.equals("00000001")) {
			// parseInt only lets a number into the SQL text; anything else throws
			// NumberFormatException.
			String folders = "" + Integer.parseInt(value);
			if ("yes".equals(extmap.get("search-subfolders")))
				folders = "WITH RECURSIVE f (fuid) AS (SELECT " + folders + " UNION SELECT t.fuid FROM oxfolder_tree t, f WHERE t.parent = f.fuid) SELECT fuid FROM f";
			// An appointment counts as in the folder by its fid or by a member's pfid.
			sb.append(" AND (fid IN (").append(folders).append(") OR intfield01 IN (SELECT object_id FROM prg_dates_members WHERE pfid IN (")
				.append(folders).append(")))");
		}
		if (extmap.get("search-begin") != null)
			sb.append(" AND timestampfield02 >= CAST(").append(CalendarSql.quote((String) extmap.get("search-begin"))).append(" AS date)");
		if (extmap.get("search-end") != null)
			sb.append(" AND timestampfield01 < CAST(").append(CalendarSql.quote((String) extmap.get("search-end"))).append(" AS date) + 1");
		// Each value adds its own IN, so every user and resource given must take part.
		all(sb, extmap.get(Participants.USERS), "SELECT object_id FROM prg_dates_members WHERE member_uid = ");
		all(sb, extmap.get(Participants.RESOURCES), "SELECT object_id FROM prg_date_resources WHERE user_right = ");
		if (readable) {
			String folders = "SELECT fuid FROM oxfolder_tree WHERE type = 'public' AND ";
			// Four alternatives: the user is a member, a readable public folder, the user's own
			// appointment in a public folder, or a member's readable private folder. The last
			// leaves out group_right 's'; NULL counts as not 's'.
			sb.append(" AND (intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ").append(CalendarSql.quote(user))
				.append(") OR fid IN (").append(folders).append(CalendarSql.readable("fuid", 4, user, memberingroups))
				.append(") OR (created_from = ").append(CalendarSql.quote(user)).append(" AND fid IN (").append(folders)
				.append(CalendarSql.readable("fuid", 2, user, memberingroups))
				.append(")) OR ((group_right IS NULL OR group_right <> 's') AND intfield01 IN (SELECT object_id FROM prg_dates_members, oxfolder_tree WHERE pfid = fuid AND member_uid = owner AND type = 'private' AND ")
				.append(CalendarSql.readable("fuid", 4, user, memberingroups)).append(")))");
		}
		return sb.toString();
	}

	/**
	 * Adds the condition that the appointment is in the select (ending in "= ") with each value.
	 */
	private static void all(StringBuffer sb, Object values, String select) {
		if (values == null)
			return;
		// values must be a HashSet of Strings.
		for (Iterator it = ((HashSet) values).iterator(); it.hasNext();)
			sb.append(" AND intfield01 IN (").append(select).append(CalendarSql.quote((String) it.next())).append(')');
	}
}
