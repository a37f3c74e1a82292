package com.calralia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A folder permission: one row of oxfolder_permissions (loadPermissions), or the permission of a
 * user merged over the rows of a folder that name the user, the user's groups or all users
 * (OXFolderTools.getMergedPermissionsFromMap).
 *
 * role: 256 user, 512 group, 1024 the folder is shared with the entity, 2048 shared with a group,
 * 32768 admin, 65536 admin group.
 * Folder level (fp): 0 none, 2 see the folder, 4 create objects in it, 8 create subfolders,
 * 128 folder admin.
 * Object levels (read orp, write owp, delete odp): 0 none, 2 own objects, 4 all objects,
 * 128 admin.
 */
public class OCLPermission {

	/**
	 * A permission built by the merging constructor keeps puid 0, as it stands for no single row.
	 */
	private int puid = 0;

	private String entity = null;

	private int role = 0;

	private int fp = 0;

	private int orp = 0;

	private int owp = 0;

	private int odp = 0;

	public OCLPermission() {
	}

	/**
	 * A merged permission of an entity.
	 */
	public OCLPermission(String entity, int role, int fp, int orp, int owp, int odp) {
		this.entity = entity;
		this.role = role;
		this.fp = fp;
		this.orp = orp;
		this.owp = owp;
		this.odp = odp;
	}

	/**
	 * Loads the row puid of oxfolder_permissions into this object; a missing row leaves no right.
	 */
	public void loadPermissions(Connection con, int puid) throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT entity, role, fp, orp, owp, odp FROM oxfolder_permissions WHERE puid = ?");
		ps.setInt(1, puid);
		ResultSet rs = ps.executeQuery();
		// puid is set even when no row is found, so getPuid still reports the id that was asked
		// for.
		this.puid = puid;
		if (rs.next()) {
			entity = rs.getString(1);
			role = rs.getInt(2);
			fp = rs.getInt(3);
			orp = rs.getInt(4);
			owp = rs.getInt(5);
			odp = rs.getInt(6);
		} else {
			entity = null;
			// A missing row clears every field, so a reused object keeps nothing of an earlier
			// load.
			role = fp = orp = owp = odp = 0;
		}
		rs.close();
		ps.close();
	}

	public int getPuid() {
		return puid;
	}

	public String getEntity() {
		return entity;
	}

	public int getRole() {
		return role;
	}

	public int getFolderPermission() {
		return fp;
	}

	public int getReadPermission() {
		return orp;
	}

	public int getWritePermission() {
		return owp;
	}

	public int getDeletePermission() {
		return odp;
	}

	public boolean isFolderVisible() {
		// The checks use >=, so each level includes the lower ones. 128 (admin) passes every
		// check.
		return fp >= 2;
	}

	public boolean canCreateObjects() {
		return fp >= 4;
	}

	public boolean canCreateSubfolders() {
		return fp >= 8;
	}

	public boolean canReadOwnObjects() {
		return orp >= 2;
	}

	public boolean canReadAllObjects() {
		return orp >= 4;
	}

	public boolean canWriteOwnObjects() {
		return owp >= 2;
	}

	public boolean canWriteAllObjects() {
		return owp >= 4;
	}

	public boolean canDeleteOwnObjects() {
		return odp >= 2;
	}

	public boolean canDeleteAllObjects() {
		return odp >= 4;
	}
}
