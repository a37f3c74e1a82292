package com.calralia.tools;

import com.calralia.server.OCLPermission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Folders of oxfolder_tree and their permissions (oxfolder_permissions).
 *
 * The folder map (setSelectedFolderInfo, kept by OXFolderPool) holds under "cu.folder" the
 * folder's row (column name to value; absent if there is no such folder), under
 * "cu.permissions" an ArrayList with an OCLPermission per permission row of the folder, and
 * under "cu.timer" the time it was read (ms).
 */
public class OXFolderTools {

	/** the entity of the permission rows that stand for all users and groups */
	private static final String allgroupsandusers = "all_ox_users_and_ox_groups";

	/** the names of the system folders, in the order of getSystemFolders' flags */
	private static final String[] systemfolders = { "private", "public", "shared", "system", "global", "ldap", "unbound" };

	// don't instantiate
	private OXFolderTools() {
	}

	/**
	 * @return the id of the user's standard calendar folder, or "-99" if there is none
	 */
	public static String getCalendarStandardFolder(String user, Connection con) throws SQLException {
		// -99 is the "no folder" answer of all three standard-folder lookups.
		return getStandardFolder("calendar", user, con);
	}

	/**
	 * @return the id of the user's standard task folder, or "-99" if there is none
	 */
	public static String getTaskStandardFolder(String user, Connection con) throws SQLException {
		return getStandardFolder("task", user, con);
	}

	/**
	 * @return the id of the user's standard contact folder, or "-99" if there is none
	 */
	public static String getContactStandardFolder(String user, Connection con) throws SQLException {
		return getStandardFolder("contact", user, con);
	}

	private static String getStandardFolder(String module, String user, Connection con) throws SQLException {
		// If a user has several default folders for a module, the lowest fuid is taken.
		PreparedStatement ps = con.prepareStatement("SELECT fuid FROM oxfolder_tree WHERE module = ? AND creator = ? AND default_flag ORDER BY fuid");
		ps.setString(1, module);
		ps.setString(2, user);
		ResultSet rs = ps.executeQuery();
		String retval = rs.next() ? rs.getString(1) : "-99";
		rs.close();
		ps.close();
		return retval;
	}

	/**
	 * Reads a folder and its permission rows into a new folder map.
	 *
	 * @param info the session store (no.global)
	 * @param fid the folder id
	 */
	public static Map setSelectedFolderInfo(Map info, String fid, Connection con) throws SQLException {
		HashMap r = new HashMap();
		// fid must parse as an int.
		int id = Integer.parseInt(fid);
		PreparedStatement ps = con.prepareStatement("SELECT * FROM oxfolder_tree WHERE fuid = ?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		// With no folder row, "cu.folder" stays absent, but the permission rows are still read.
		if (rs.next()) {
			HashMap folder = new HashMap();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				folder.put(md.getColumnName(i), rs.getObject(i));
			r.put("cu.folder", folder);
		}
		rs.close();
		ps.close();

		ArrayList permissions = new ArrayList();
		// puid order keeps the permission list in the same order on every read.
		ps = con.prepareStatement("SELECT puid FROM oxfolder_permissions WHERE pid = ? ORDER BY puid");
		ps.setInt(1, id);
		rs = ps.executeQuery();
		while (rs.next()) {
			OCLPermission p = new OCLPermission();
			// One further query per permission row, run on the same connection while this result
			// set is still open.
			p.loadPermissions(con, rs.getInt(1));
			permissions.add(p);
		}
		rs.close();
		ps.close();
		r.put("cu.permissions", permissions);
		// The read time lets the holder of the map judge how old it is.
		r.put("cu.timer", new Long(System.currentTimeMillis()));
		return r;
	}

	/**
	 * @param oxfolderobject a folder map
	 * @return the folder's row, or null if there is no such folder
	 */
	public static Map getOxFolderObjectFromMap(Map oxfolderobject) {
		if (oxfolderobject == null)
			return null;
		return (Map) oxfolderobject.get("cu.folder");
	}

	/**
	 * The permission of a user in a folder: for each level the highest of the permission rows
	 * whose entity is the user, one of the user's groups or all users. No such row gives no right.
	 *
	 * @param oxfolderobject a folder map
	 * @param memberingroups the user's groups as a quoted, comma separated SQL list
	 */
	public static OCLPermission getMergedPermissionsFromMap(Map oxfolderobject, String user, String memberingroups, Connection con) {
		ArrayList entities = getEntities(user, memberingroups);
		int role = 0;
		int fp = 0;
		int orp = 0;
		int owp = 0;
		int odp = 0;
		// A null map, or no permissions, gives 0 at every level.
		ArrayList permissions = oxfolderobject == null ? null : (ArrayList) oxfolderobject.get("cu.permissions");
		for (int i = 0; permissions != null && i < permissions.size(); i++) {
			OCLPermission p = (OCLPermission) permissions.get(i);
			if (entities.contains(p.getEntity())) {
				// Each level takes its maximum on its own. A row with read 2 and write 0 and a row
				// with read 0 and write 4 give read 2 and write 4, a mix no single row grants.
				role = Math.max(role, p.getRole());
				fp = Math.max(fp, p.getFolderPermission());
				orp = Math.max(orp, p.getReadPermission());
				owp = Math.max(owp, p.getWritePermission());
				odp = Math.max(odp, p.getDeletePermission());
			}
		}
		return new OCLPermission(user, role, fp, orp, owp, odp);
	}

	/**
	 * @return the user, the user's groups (from the quoted SQL list) and the all-users entity
	 */
	private static ArrayList getEntities(String user, String memberingroups) {
		ArrayList entities = new ArrayList();
		entities.add(user);
		// The all-users entity is always included, so rows for everybody apply to every user.
		entities.add(allgroupsandusers);
		// With no group list, the user and the all-users entity remain.
		if (memberingroups == null)
			return entities;
		// Only text between single quotes is taken; commas and spaces outside quotes are skipped.
		// "'staff', 'o''neil'" gives staff and o'neil. A quote left open at the end is dropped.
		StringBuffer sb = null;
		for (int i = 0; i < memberingroups.length(); i++) {
			char c = memberingroups.charAt(i);
			if (c == '\'') {
				if (sb == null) {
					sb = new StringBuffer();
				} else if (i + 1 < memberingroups.length() && memberingroups.charAt(i + 1) == '\'') {
					sb.append(c);
					i++;
				} else {
					// An empty name ('') is skipped.
					if (sb.length() > 0)
						entities.add(sb.toString());
					sb = null;
				}
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return entities;
	}

	/**
	 * @return true if the appointment is in the calendar folder: its folder (prg_dates.fid) or the
	 * folder it shows in for one of its members (prg_dates_members.pfid)
	 */
	public static boolean existsObjectInCalendarFolder(String oid, String fid, Connection con) throws SQLException {
		return existsObjectInFolder("prg_dates", "prg_dates_members", oid, fid, con);
	}

	/**
	 * @return the folder the appointment shows in for the user (the user's member row), else its
	 * folder; -1 if there is no such appointment
	 */
	public static int getFolderFromAppointmentID(String oid, String user, Connection con) throws SQLException {
		return getFolderFromObjectID("prg_dates", "prg_dates_members", oid, user, con);
	}

	/**
	 * @param oxfm a folder's row (getOxFolderObjectFromMap)
	 */
	public static boolean isFolderPublic(Map oxfm) {
		return oxfm != null && "public".equals(oxfm.get("type"));
	}

	public static boolean isFolderPrivate(Map oxfm) {
		return oxfm != null && "private".equals(oxfm.get("type"));
	}

	public static boolean isFolderCalendar(Map oxfm) {
		return oxfm != null && "calendar".equals(oxfm.get("module"));
	}

	public static boolean isFolderTask(Map oxfm) {
		return oxfm != null && "task".equals(oxfm.get("module"));
	}

	/**
	 * @return the uid of the folder's owner
	 */
	public static String getOwner(Map oxfm) {
		return (String) oxfm.get("owner");
	}

	/**
	 * @return true if child is a folder directly below parent
	 */
	public static boolean isSubfolderOf(String child, String parent, Connection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT fuid FROM oxfolder_tree WHERE fuid = ? AND parent = ?");
		ps.setInt(1, Integer.parseInt(child));
		ps.setInt(2, Integer.parseInt(parent));
		ResultSet rs = ps.executeQuery();
		boolean retval = rs.next();
		rs.close();
		ps.close();
		return retval;
	}

	/**
	 * The ids of the system folders (type system) asked for that the user may see, under the keys
	 * system_private, system_public, system_shared, system_system, system_global (the global
	 * address book), system_ldap (the internal users) and system_unbound.
	 */
	public static Map getSystemFolders(boolean privatefolder, boolean publicfolder, boolean sharedfolder, boolean systemfolder,
			boolean globalfolder, boolean ldapfolder, boolean unboundfolder, String user, String memberingroups, Connection con) throws SQLException {
		boolean[] wanted = { privatefolder, publicfolder, sharedfolder, systemfolder, globalfolder, ldapfolder, unboundfolder };
		ArrayList entities = getEntities(user, memberingroups);
		// A folder is listed if any matching row has folder permission 2 or higher. The entities
		// are bound as parameters, and there are always at least two, so the IN list is never
		// empty.
		StringBuffer sql = new StringBuffer("SELECT fuid, fname FROM oxfolder_tree WHERE type = 'system' AND fuid IN (SELECT pid FROM oxfolder_permissions WHERE fp >= 2 AND entity IN (");
		for (int i = 0; i < entities.size(); i++)
			sql.append(i == 0 ? "?" : ",?");
		sql.append("))");
		PreparedStatement ps = con.prepareStatement(sql.toString());
		for (int i = 0; i < entities.size(); i++)
			ps.setString(i + 1, (String) entities.get(i));
		ResultSet rs = ps.executeQuery();
		HashMap retval = new HashMap();
		while (rs.next()) {
			// Position i of wanted matches position i of systemfolders, so both lists must keep
			// the same order. Names not in the list are ignored.
			for (int i = 0; i < systemfolders.length; i++) {
				if (wanted[i] && systemfolders[i].equals(rs.getString(2)))
					retval.put("system_" + systemfolders[i], new Integer(rs.getInt(1)));
			}
		}
		rs.close();
		ps.close();
		return retval;
	}

	/**
	 * @return true if the task shows in the folder: it is the task's folder (prg_tasks.fid) or the
	 * personal folder (pfid) of one of its members
	 */
	public static boolean existsObjectInTaskFolder(String oid, String fid, Connection con) throws SQLException {
		return existsObjectInFolder("prg_tasks", "prg_tasks_members", oid, fid, con);
	}

	/**
	 * @return the folder the task shows in for the user: the personal folder (pfid) of the user's
	 * member row, else the task's folder (fid); -1 if there is no such task
	 */
	public static int getFolderFromTaskID(String oid, String user, Connection con) throws SQLException {
		return getFolderFromObjectID("prg_tasks", "prg_tasks_members", oid, user, con);
	}

	/**
	 * @return true if the object (id intfield01) is in the folder: its fid, or the pfid of one of
	 * its members
	 */
	private static boolean existsObjectInFolder(String table, String membertable, String oid, String fid, Connection con) throws SQLException {
		// The object is in the folder if it is its fid or any member's pfid.
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT intfield01 FROM ").append(table)
			.append(" WHERE intfield01 = ? AND (fid = ? OR intfield01 IN (SELECT object_id FROM ").append(membertable)
			.append(" WHERE pfid = ?))").toString());
		// oid must parse as a long and fid as an int.
		ps.setLong(1, Long.parseLong(oid));
		ps.setInt(2, Integer.parseInt(fid));
		ps.setInt(3, Integer.parseInt(fid));
		ResultSet rs = ps.executeQuery();
		boolean retval = rs.next();
		rs.close();
		ps.close();
		return retval;
	}

	/**
	 * @return the pfid (above 0) of the user's member row of the object, else the object's fid; -1
	 * if there is no such object
	 */
	private static int getFolderFromObjectID(String table, String membertable, String oid, String user, Connection con) throws SQLException {
		// Only member rows with pfid above 0 count, and LIMIT 1 picks one if there are several.
		// Otherwise COALESCE falls back to fid, so a member row with pfid 0 gives fid.
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT COALESCE((SELECT pfid FROM ").append(membertable)
			.append(" WHERE object_id = intfield01 AND member_uid = ? AND pfid > 0 LIMIT 1), fid) FROM ").append(table)
			.append(" WHERE intfield01 = ?").toString());
		ps.setString(1, user);
		ps.setLong(2, Long.parseLong(oid));
		ResultSet rs = ps.executeQuery();
		// -1 means no such object; a NULL result reads as 0.
		int retval = rs.next() ? rs.getInt(1) : -1;
		rs.close();
		ps.close();
		return retval;
	}
}
