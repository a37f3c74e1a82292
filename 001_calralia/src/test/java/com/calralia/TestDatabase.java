package com.calralia;

import com.calralia.server.ComfireConfig;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The shipped settings and the database that scripts/db.sh starts ($CALRALIA_DB names another
 * database than calralia).
 */
public class TestDatabase {

	/**
	 * The database name is swapped only where the URL contains exactly "/calralia?"; any other URL
	 * stays as it is.
	 */
	public static final String PROPFILE = "src/main/webapp/WEB-INF/openexchange.properties";

	public static void loadSettings() {
		GlobalConfig.loadConf(PROPFILE);
		String db = System.getenv("CALRALIA_DB");
		if (db != null)
			ComfireConfig.properties.setProperty("db_connection",
				GlobalConfig.getParameter("db_connection").replace("/calralia?", "/" + db + "?"));
	}

	/** A connection by the current settings (the shipped ones if none are loaded). */
	public static Connection connect() throws SQLException {
		// Settings that are already loaded are kept, including overrides set after loading. Only
		// an empty configuration loads the shipped file.
		if (GlobalConfig.getParameter("db_connection") == null)
			loadSettings();
		return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"),
			GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
	}
}
