package com.calralia.tools.webdav;

import com.calralia.groupware.nasObjectWrapper;

import java.sql.SQLException;

/**
 * A cached login: the session object of one user, how many requests use it now and when it was
 * last used. SessionTimeoutThread ends it when idle.
 */
public class Session {

	private nasObjectWrapper no;

	/** requests using this login now */
	private int users = 0;

	/** time of the last use (ms) */
	private long lastaccess;

	public Session(nasObjectWrapper no) {
		this.no = no;
		// Counts from creation, so a new login is not ended before its first idle period runs out.
		lastaccess = System.currentTimeMillis();
	}

	public nasObjectWrapper getNO() {
		return no;
	}

	public synchronized void incUser() {
		users++;
	}

	public synchronized void decUser() {
		users--;
	}

	public synchronized int getUsers() {
		return users;
	}

	public synchronized void resetIdle() {
		lastaccess = System.currentTimeMillis();
	}

	/**
	 * @return ms since the last use
	 */
	public synchronized long getIdle() {
		return System.currentTimeMillis() - lastaccess;
	}

	/**
	 * Ends the login: closes a database connection the session object still holds. May be called
	 * more than once.
	 */
	public synchronized void finalize() {
		// Overrides Object.finalize, so the garbage collector may call it too; clearing con below
		// makes any later call do nothing.
		if (no.con != null) {
			try {
				no.con.close();
			} catch (SQLException se) {
				// closed anyway
			}
			no.con = null;
		}
	}
}
