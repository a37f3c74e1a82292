package com.calralia.tools.oxfolder;

import com.calralia.api.OXFolder;
import com.calralia.groupware.InitWorker;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes folders: oxfolder_tree and their permission rows in oxfolder_permissions. A deleted
 * folder moves to del_oxfolder_tree. Each change is one transaction (unless the connection is in
 * one already) and drops the changed folders from InitWorker.oxfolderpool.
 */
public class OXFolderAction {

	/**
	 * Used in the INSERT and the SELECT of deleteFolder in the same order, so every column here
	 * must exist in both tables.
	 */
	private static final String columns = "fuid, parent, fname, module, type, default_flag, creator, owner, created_from, creating_date";

	/**
	 * Creates a folder below parent with the permission rows of p. The caller checks the rights
	 * (memberingroups and allgroupsandusers are not needed here).
	 *
	 * @param module task, calendar, contact or unbound
	 * @param type private or public
	 * @return the new folder's id
	 */
	public int createFolder(int parent, String title, String module, String type, String createdfrom, String owner, String creator,
			String memberingroups, String allgroupsandusers, Connection con, OXFolder.Permission p) throws SQLException {
		// Only a transaction started here is committed or rolled back here; a caller's own
		// transaction is left for the caller to end.
		boolean autocommit = begin(con);
		try {
			// The id is taken before the insert so the permission rows can refer to it.
			int id = Integer.parseInt(new NasResultSet(con).getNextSequenceNumber("serial_id"));
			PreparedStatement ps = con.prepareStatement("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, creator, owner, created_from, creating_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, now() AT TIME ZONE 'UTC')");
			ps.setInt(1, id);
			ps.setInt(2, parent);
			ps.setString(3, title);
			ps.setString(4, module);
			ps.setString(5, type);
			ps.setString(6, creator);
			ps.setString(7, owner);
			ps.setString(8, createdfrom);
			ps.executeUpdate();
			ps.close();
			// The permissions are written in the same transaction, so a failure leaves neither the
			// folder nor any of its rows.
			writePermissions(id, p, con);
			commit(con, autocommit);
			return id;
		} catch (SQLException e) {
			rollback(con, autocommit);
			throw e;
		}
	}

	/**
	 * Renames a folder and replaces its permission rows by those of p. The caller checks the
	 * rights. Owner and creator stay as they are (owner, creator, memberingroups and
	 * allgroupsandusers are not needed here).
	 */
	public void updateFolder(int id, String title, String changedfrom, String owner, String creator, String memberingroups,
			String allgroupsandusers, Connection con, OXFolder.Permission p) throws SQLException {
		boolean autocommit = begin(con);
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE oxfolder_tree SET fname = ?, changed_from = ?, changing_date = now() AT TIME ZONE 'UTC' WHERE fuid = ?");
			ps.setString(1, title);
			ps.setString(2, changedfrom);
			ps.setInt(3, id);
			ps.executeUpdate();
			ps.close();
			// All rows are deleted, then p is written, so an entity missing from p loses its
			// access to the folder.
			ps = con.prepareStatement("DELETE FROM oxfolder_permissions WHERE pid = ?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			writePermissions(id, p, con);
			commit(con, autocommit);
		} catch (SQLException e) {
			rollback(con, autocommit);
			throw e;
		}
		// The pool entry is dropped only after a commit; a failure rethrows before reaching this.
		InitWorker.oxfolderpool.removeOXFolderObject("" + id);
	}

	/**
	 * Moves a folder below target. The user must be admin of the folder and may create
	 * subfolders in target; target must exist and lie outside the folder.
	 */
	public void moveFolder(String id, String target, nasObject no) throws SQLException, OXFolderPermissionException, OXFolderLogicException {
		Connection con = no.con;
		if (OXFolderTools.getOxFolderObjectFromMap(OXFolderTools.setSelectedFolderInfo(no.global, target, con)) == null)
			throw new OXFolderLogicException("target folder not found: " + target);
		HashSet above = new HashSet();
		// Walks up from target, collecting target and its ancestors, until it reaches 0 or a
		// folder already seen. Example: 7 under 5 under 1 under 0 gives {7, 5, 1}, so moving 5
		// into 7 is refused.
		for (int f = Integer.parseInt(target); f != 0 && above.add(new Integer(f));)
			f = getParent(f, con);
		// target itself is in the set, so moving a folder into itself is refused too.
		if (above.contains(new Integer(Integer.parseInt(id))))
			throw new OXFolderLogicException("a folder can not be moved below itself: " + id);
		if (getPermission(id, no.getUser(), no.getMemberInGroups(), no).getRole() < OXFolder.Permission.ADMIN_USER)
			throw new OXFolderPermissionException("no permission to move folder " + id);
		if (!getPermission(target, no.getUser(), no.getMemberInGroups(), no).canCreateSubfolders())
			throw new OXFolderPermissionException("no permission to create subfolder in " + target);

		// A single update with no transaction of its own.
		PreparedStatement ps = con.prepareStatement("UPDATE oxfolder_tree SET parent = ?, changed_from = ?, changing_date = now() AT TIME ZONE 'UTC' WHERE fuid = ?");
		ps.setInt(1, Integer.parseInt(target));
		ps.setString(2, no.getUser());
		ps.setInt(3, Integer.parseInt(id));
		ps.executeUpdate();
		ps.close();
		// Only the moved folder's pool entry is dropped.
		InitWorker.oxfolderpool.removeOXFolderObject(id);
	}

	/**
	 * Deletes a folder with all folders below it: they move to del_oxfolder_tree, their
	 * permission rows are removed. The user must be admin of each; none may be a standard folder.
	 *
	 * @param user the user, or "" for the session's user
	 */
	public void deleteFolder(String id, String user, String memberingroups, nasObject no) throws SQLException, OXFolderPermissionException, OXFolderLogicException {
		Connection con = no.con;
		if (user == null || user.length() == 0)
			user = no.getUser();
		ArrayList folders = new ArrayList();
		folders.add(id);
		// The list grows while it is walked: each folder's children are appended, and the loop
		// ends when a pass adds none. The parent links must form no loop, or this never ends.
		for (int i = 0; i < folders.size(); i++) {
			PreparedStatement ps = con.prepareStatement("SELECT fuid FROM oxfolder_tree WHERE parent = ?");
			ps.setInt(1, Integer.parseInt((String) folders.get(i)));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				folders.add(rs.getString(1));
			rs.close();
			ps.close();
		}
		// Every folder is checked before any write, so one refusal deletes nothing.
		for (int i = 0; i < folders.size(); i++) {
			String fid = (String) folders.get(i);
			Map folder = OXFolderTools.getOxFolderObjectFromMap(OXFolderTools.setSelectedFolderInfo(no.global, fid, con));
			if (folder == null)
				throw new OXFolderLogicException("folder not found: " + fid);
			// Only a Boolean TRUE counts as a standard folder.
			if (Boolean.TRUE.equals(folder.get("default_flag")))
				throw new OXFolderLogicException("a standard folder can not be deleted: " + fid);
			if (getPermission(fid, user, memberingroups, no).getRole() < OXFolder.Permission.ADMIN_USER)
				throw new OXFolderPermissionException("no permission to delete folder " + fid);
		}

		boolean autocommit = begin(con);
		try {
			// Each row is copied to del_oxfolder_tree before it is deleted. The whole subtree goes
			// in one transaction.
			for (int i = 0; i < folders.size(); i++) {
				int fid = Integer.parseInt((String) folders.get(i));
				// The copy keeps the listed columns and records the deleting user and the UTC
				// time.
				PreparedStatement ps = con.prepareStatement("INSERT INTO del_oxfolder_tree (" + columns + ", changed_from, changing_date) SELECT "
						+ columns + ", ?, now() AT TIME ZONE 'UTC' FROM oxfolder_tree WHERE fuid = ?");
				ps.setString(1, user);
				ps.setInt(2, fid);
				ps.executeUpdate();
				ps.close();
				// Permission rows are removed, not copied.
				ps = con.prepareStatement("DELETE FROM oxfolder_permissions WHERE pid = ?");
				ps.setInt(1, fid);
				ps.executeUpdate();
				ps.close();
				ps = con.prepareStatement("DELETE FROM oxfolder_tree WHERE fuid = ?");
				ps.setInt(1, fid);
				ps.executeUpdate();
				ps.close();
			}
			commit(con, autocommit);
		} catch (SQLException e) {
			rollback(con, autocommit);
			throw e;
		}
		// Pool entries are dropped only after the commit.
		for (int i = 0; i < folders.size(); i++)
			InitWorker.oxfolderpool.removeOXFolderObject((String) folders.get(i));
	}

	private static OCLPermission getPermission(String fid, String user, String memberingroups, nasObject no) throws SQLException {
		// The user's right merged with those of the groups in memberingroups.
		return OXFolderTools.getMergedPermissionsFromMap(OXFolderTools.setSelectedFolderInfo(no.global, fid, no.con), user, memberingroups, no.con);
	}

	/**
	 * @return the parent of a folder, 0 if there is no such folder
	 */
	private static int getParent(int fid, Connection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT parent FROM oxfolder_tree WHERE fuid = ?");
		ps.setInt(1, fid);
		ResultSet rs = ps.executeQuery();
		// moveFolder's walk stops at this 0.
		int parent = rs.next() ? rs.getInt(1) : 0;
		rs.close();
		ps.close();
		return parent;
	}

	private static void writePermissions(int id, OXFolder.Permission p, Connection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement("INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp) VALUES (?, ?, ?, ?, ?, ?, ?)");
		// One row per entity of p. load(entity) comes before the getters that fill the row.
		for (Iterator it = p.getPermissions(); it.hasNext();) {
			String entity = (String) it.next();
			p.load(entity);
			ps.setInt(1, id);
			ps.setString(2, entity);
			ps.setInt(3, p.getRole());
			ps.setInt(4, p.getFolderPermission());
			ps.setInt(5, p.getObjectReadPermission());
			ps.setInt(6, p.getObjectWritePermission());
			ps.setInt(7, p.getObjectDeletePermission());
			ps.executeUpdate();
		}
		// One statement serves all rows; a p with no entities writes none.
		ps.close();
	}

	/**
	 * Starts a transaction unless the connection is in one.
	 *
	 * @return true if it started one
	 */
	private static boolean begin(Connection con) throws SQLException {
		// When autocommit is on, no transaction is open yet; turning it off starts one.
		boolean autocommit = con.getAutoCommit();
		if (autocommit)
			con.setAutoCommit(false);
		return autocommit;
	}

	private static void commit(Connection con, boolean started) throws SQLException {
		if (started) {
			con.commit();
			// Autocommit is switched back on only where begin switched it off.
			con.setAutoCommit(true);
		}
	}

	private static void rollback(Connection con, boolean started) throws SQLException {
		if (started) {
			con.rollback();
			con.setAutoCommit(true);
		}
	}
}
